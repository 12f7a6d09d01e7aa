/*
 * Holds what one navigation step needs: a fragment class to instantiate, the argument Bundle to
 * attach, and optionally an IHttpRunner. The activity's nextFragment reads the class and arguments
 * to build and show the next screen, while the runner is only stored and returned here.
 */
package com.torvilor.android.settings.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torvilor.android.communication.IHttpRunner;

public class SupportFragmentKlassBundle {
    private Bundle args;
    /**
     * Package-private, unlike the other fields, so same-package code can read it without the
     * getter; nextFragment skips navigation when it is null.
     */
    Class<? extends Fragment> klass;
    private IHttpRunner httpGetRunner;

    public SupportFragmentKlassBundle(Bundle args, Class<? extends Fragment> fragmentClass) {
        this.args = args;
        this.klass = fragmentClass;
    }

    public SupportFragmentKlassBundle(Bundle args, Class<? extends Fragment> fragmentClass, IHttpRunner httpRunner){
        this(args, fragmentClass);
        this.httpGetRunner = httpRunner;
    }

    public Bundle getArgs() {
        return this.args;
    }

    public void setArgs(Bundle args) {
        this.args = args;
    }

    public Class<? extends Fragment> getFragmentKlass() {
        return klass;
    }

    public void setFragmentKlass(Class<? extends Fragment> klass) {
        this.klass = klass;
    }

    public IHttpRunner getHttpGetRunner() {
        return this.httpGetRunner;
    }

    public void setHttpGetRunner(IHttpRunner httpGetRunner) {
        this.httpGetRunner = httpGetRunner;
    }
}
