/*
 * Holds one view from bind until unbind; getView is null outside that span, and both visibility
 * hooks are empty for subclasses to override.
 */
package com.torvilor.android.utils.mvp;

import android.support.annotation.CallSuper;

public abstract class BasePresenter<V extends BaseView> {

    private V view;

    @CallSuper
    public void bind(V view) {
        this. view = view;

    }

    public void unbind() {
        view = null;
    }

    public V getView() {
        return view;
    }

    public void onViewVisible(){}

    public void onViewInvisible(){}
}
