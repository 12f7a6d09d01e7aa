package com.torvilor.android.utils;

import android.os.Bundle;

/**
 * What nextFragment needs to open a setup-style screen: the fragment class to instantiate and its
 * optional arguments.
 */
public class SettingsFragmentKlassBundle {
    private Bundle args;
    private Class<?> klass;

    public SettingsFragmentKlassBundle(Bundle args, Class<?> fragmentClass) {
        this.args = args;
        this.klass = fragmentClass;
    }

    public Bundle getArgs() {
        return args;
    }

    public Class<?> getKlassSetupBaseFragment() {
        return klass;
    }
}
