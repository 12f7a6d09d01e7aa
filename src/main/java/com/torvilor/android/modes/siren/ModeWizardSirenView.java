/*
 * Contract between the siren screen and its presenters. The presenter registers listeners and a
 * term stringifier, supplies each list of allowed values before selecting from it, and reads the
 * chosen timeout and volume back as values, not bar positions.
 */
package com.torvilor.android.modes.siren;

import com.torvilor.android.settings.base.view.SettingsView;
import com.torvilor.android.utils.Stringifier;

import java.util.List;

public interface ModeWizardSirenView extends SettingsView {

    interface OnVolumeChangeListener {
        void onVolumeChanged(int volume);
    }

    interface OnTimeoutChangeListener {
        void onTimeoutChanged(int timeout);
    }

    void setOnTimeoutChangeListener(OnTimeoutChangeListener timeoutListener);

    void setOnVolumeChangeListener(OnVolumeChangeListener volumeListener);

    void setNotifyTermStringifier(Stringifier<Boolean> stringifier);

    void setVolume(int volume);

    int getVolume();

    void setVolumeValues(List<Integer> list);

    void setVolumeVisible(boolean visible);

    void setTimeout(int timeout);

    int getTimeout();

    void setTimeoutValues(List<Integer> list);
}
