package com.torvilor.android.utils.mvp;

/**
 * Binder pattern
 * <p>
 * Each binder binds e.g. array adapter and view in case of complex UI.
 * In case of BaseView(MPV) we don't necessarily need to use binder as it is used only for complex UI,
 * but we can use the binder as subroutine to keep the activity code simpler and a bit modularized
 *
 * @param <V> view that is used in binder
 */
public abstract class Binder<V extends BaseView> {

    private V view;

    /**
     * Bind the view and binder
     *
     * @param view where refresh is called
     */
    public void bind(V view) {
        // The view is stored before refresh runs, so refresh can use getView. Each later bind
        // replaces the view and refreshes again.
        this.view = view;
        refresh();
    }

    /**
     * @return view that should be used for binding the UI
     */
    protected V getView() {
        return view;
    }

    /**
     * Here binder should bind data to UI
     */
    public abstract void refresh();
}
