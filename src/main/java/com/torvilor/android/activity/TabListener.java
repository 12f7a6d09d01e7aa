/*
 * Manages the fragment for one action-bar tab. The first selection instantiates the class given to
 * the constructor and adds it to android.R.id.content under the tag. Later selections show and
 * hide that same instance and call the ArloFragment onTabSelected and onTabUnselected hooks, and a
 * fragment implementing IRefreshTab is refreshed with the tab position on every selection. All
 * callbacks run under the static syncTabs lock, are skipped entirely while isActive is false, and
 * log and swallow any Throwable raised during select or unselect.
 */
package com.torvilor.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.util.Log;

import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.IRefreshTab;

public class TabListener<T extends ArloFragment> implements ActionBar.TabListener
{

	private static final String TAG_LOG = TabListener.class.getName();
	
	private Fragment mFragment;
	private final Activity mActivity;
	private final String mTag;
	private final Class<T> mClass;

	// when false, the tab callbacks are ignored
	public boolean isActive = true;

    /**
     * Static, so it serializes the callbacks of every TabListener together, along with any other
     * code that locks it.
     */
    public static final Object syncTabs = new Object();

	public TabListener(Activity activity, String tag, Class<T> clz)
	{
		mActivity = activity;
		mTag = tag;
		mClass = clz;
	}

	/* The following methods are provided by ActionBar.TabListener */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		if(isActive)
		{
            synchronized (syncTabs)
            {
                try
                {
                    // The fragment is created at most once per listener and reused for the
                    // listener's lifetime.
                    if (mFragment == null) {
                        // If not, instantiate and add it to the activity
                        mFragment = Fragment.instantiate(mActivity, mClass.getName());
                        Log.d(TabListener.class.getSimpleName(), mTag + " instantiated and added");
                        ft.add(android.R.id.content, mFragment, mTag);
                    } else {
                        // If it exists, simply show it
                        ft.show(mFragment);
                        ((ArloFragment) mFragment).onTabSelected();
                    }

                    // Also runs on the first selection, right after the add is queued on the
                    // transaction.
                    if(mFragment instanceof IRefreshTab){
                        ((IRefreshTab) mFragment).refresh(tab.getPosition());
                    }
                }
                catch (Throwable th)
                {
                    if (th.getLocalizedMessage() != null)
                        Log.d(TAG_LOG, th.getLocalizedMessage());
                    th.printStackTrace();
                }
            }
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if(isActive)
		{
            synchronized (syncTabs)
            {
                try
                {
                    // Null when this tab was never selected while active, in which case there is
                    // nothing to hide.
                    if (mFragment != null) {
                        // Hide the fragment, because another one is being shown
                        ft.hide(mFragment);
                        ((ArloFragment)mFragment).onTabUnselected();
                    }
                }
                catch (Throwable th)
                {
                    if (th.getLocalizedMessage() != null)
                        Log.d(TAG_LOG, th.getLocalizedMessage());
                    th.printStackTrace();
                }
            }
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Reselection takes the lock but performs no action, IRefreshTab fragments included.
		if(isActive)
		{
            synchronized (syncTabs)
            {
                // User selected the already selected tab. Usually do nothing.
                if(mFragment!=null)
                {
                    if(mFragment instanceof IRefreshTab )
                    {
                    }
                }
            }
		}
	}

	/**
	 * Returns null until the tab is first selected while active.
	 */
	public Fragment getFragmentInstance()
	{
		return mFragment;
	}

	/**
	 * Has the same effect as writing isActive directly; neither path is synchronized.
	 */
	public void setActive(boolean active)
	{
		this.isActive = active;
	}
}
