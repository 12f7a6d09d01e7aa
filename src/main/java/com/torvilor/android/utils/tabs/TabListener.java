package com.torvilor.android.utils.tabs;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.IRefreshTab;

/**
 * Keeps one lazily created fragment per tab. It is hidden rather than removed on unselect, so its
 * state survives tab switches.
 */
public class TabListener<T extends ArloFragment> implements TabLayoutFragmentListener.TabListener {

    private static final String TAG_LOG = TabListener.class.getCanonicalName();

    private final Activity mActivity;
    private final String mTag;
    private final Class<T> mClass;
    private Fragment mFragment; // fragment instance, null until first selected

    @IdRes private int containerId = 0;
    /**
     * While false, all three callbacks return without touching the transaction.
     */
    public boolean isActive = true;
    public TabListener(Activity activity, String tag, Class<T> clz, @IdRes int containerId) {
        mActivity = activity;
        mTag = tag;
        mClass = clz;
        this.containerId = containerId;
    }

    public Fragment getFragmentInstance(){
        return mFragment;
    }

    public void setActive(boolean isActive){
        this.isActive = isActive;
    }

    /**
     * Called when a tab enters the selected state.
     *
     * @param tab         current tab
     * @param ft A {@link FragmentTransaction} that can be used to operate on fragments
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab, FragmentTransaction ft) {
        if(!isActive){
            return;
        }
        try {
            if (mFragment == null) {
                // If not created yet, instantiate the fragment
                // and add it to the container.
                mFragment = Fragment.instantiate(mActivity, mClass.getName());
                Log.d(TabListener.class.getSimpleName(), mTag + " instantiated and added");
                ft.add(containerId, mFragment, mTag);
            } else {
                // If it already exists, simply show it.
                ft.show(mFragment);
                ((ArloFragment)mFragment).onTabSelected();
            }
            // Runs on every selection, including the first, and passes the tab's position.
            if (mFragment instanceof IRefreshTab) {
                ((IRefreshTab) mFragment).refresh(tab.getPosition());
            }
        } catch (Throwable t) {
            if(t.getLocalizedMessage() != null){
                Log.d(TAG_LOG, t.getLocalizedMessage());
            }
            t.printStackTrace();
        }
    }

    /**
     * Called when a tab exits the selected state.
     *
     * @param tab tab that exits selected state
     * @param ft  A {@link FragmentTransaction} that can be used to operate on fragments
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab, FragmentTransaction ft) {
        if(!isActive){
            return;
        }
        try {
            if (mFragment != null) {
                // Hide the fragment, because another one is being shown
                ft.hide(mFragment);
                ((ArloFragment)mFragment).onTabUnselected();
            }
        } catch (Throwable t) {
            if(t.getLocalizedMessage() != null){
                Log.d(TAG_LOG, t.getLocalizedMessage());
            }
            t.printStackTrace();
        }
    }

    /**
     * Called when a tab that is already selected is chosen again by the user. Some applications may use this action to return to the top level of a category.
     *
     * @param tab current tab
     * @param ft  A {@link FragmentTransaction} that can be used to operate on fragments
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab, FragmentTransaction ft) {
        if(!isActive){
            return;
        }
        if (mFragment != null) {
            boolean isRefreshTab = mFragment instanceof IRefreshTab;
        }
    }
}
