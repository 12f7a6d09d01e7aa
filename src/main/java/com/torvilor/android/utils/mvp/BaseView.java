/*
 * Lists the view calls presenters rely on: finishing, resources and posting runnables.
 */
package com.torvilor.android.utils.mvp;

import android.content.res.Resources;
import android.support.annotation.NonNull;

public interface BaseView {
    void finish();
    Resources getResources();
    void post(@NonNull Runnable action);
}
