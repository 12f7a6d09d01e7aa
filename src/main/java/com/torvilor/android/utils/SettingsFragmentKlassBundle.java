package com.torvilor.android.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torvilor.android.settings.model.SupportFragmentKlassBundle;

/**
 * The fragment class to open next and its optional arguments, under the name the setup-style
 * screens use. It is a SupportFragmentKlassBundle, so the activities' nextFragment takes it too.
 */
public class SettingsFragmentKlassBundle extends SupportFragmentKlassBundle {

    public SettingsFragmentKlassBundle(Bundle args, Class<? extends Fragment> fragmentClass) {
        super(args, fragmentClass);
    }

    public Class<? extends Fragment> getKlassSetupBaseFragment() {
        return getFragmentKlass();
    }
}
