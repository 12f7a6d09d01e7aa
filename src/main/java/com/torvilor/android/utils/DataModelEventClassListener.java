package com.torvilor.android.utils;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Receives data model changes fired through VuezoneModel.TriggerDataModelEvent. The event is a
 * DataModelEventClass.
 */
public interface DataModelEventClassListener extends EventListener {
    void handleDataModelChange(EventObject event);
}
