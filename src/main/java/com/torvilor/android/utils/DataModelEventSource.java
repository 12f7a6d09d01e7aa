package com.torvilor.android.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the data model listeners and fires DataModelEventClass events to them on the calling
 * thread. A listener is kept once however often it is added.
 */
public class DataModelEventSource {

    private final List<DataModelEventClassListener> listeners = new ArrayList<>();

    public synchronized void addEventListener(DataModelEventClassListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeEventListener(DataModelEventClassListener listener) {
        listeners.remove(listener);
    }

    public void fireEvent(DataModelEventClass.ChangeType changeType) {
        fireEvent(changeType, null);
    }

    /**
     * Listeners are called on a copy of the list, so a listener may remove itself (or add
     * another) while the event is delivered.
     */
    public void fireEvent(DataModelEventClass.ChangeType changeType, String deviceID) {
        DataModelEventClass event = new DataModelEventClass(this, changeType, deviceID);
        List<DataModelEventClassListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (DataModelEventClassListener listener : copy) {
            listener.handleDataModelChange(event);
        }
    }
}
