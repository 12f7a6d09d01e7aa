package com.torvilor.android.utils.tabs;

import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;

/**
 * Tab layout tab listener implementation to support Fragmentl Usage: <br>
 * <p>
 * tab1 = tabLayout.newTab() <br>
 * tab1.setCustomView(R.layout.custom_tab_view1) <br>
 * tabLayout.addTab(tab1, true) <br>
 * tabLayoutTabListener.setTabListener(tab1, fragmentTabListener1) <br>
 * <p>
 * tab2 = tabLayout.newTab() <br>
 * tab2.setCustomView(R.layout.custom_tab_view2) <br>
 * tabLayout.addTab(tab2, true) <br>
 * tabLayoutTabListener.setTabListener(tab2, fragmentTabListener2)
 **/

public class TabLayoutFragmentListener implements TabLayout.OnTabSelectedListener {

    /**
     * Tabs without a registered listener are ignored by all three callbacks.
     */
    private FragmentManager fragmentManager;
    private Map<TabLayout.Tab, TabListener> listeners = new HashMap<>();

    public TabLayoutFragmentListener(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Each callback opens its own transaction and lets the tab's listener fill it. The
        // transaction is committed only if the listener added something, and an empty one is
        // dropped.
        TabListener listener = listeners.get(tab);
        if (listener != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            listener.onTabSelected(tab, transaction);
            if (!transaction.isEmpty()) {
                // Allowing state loss keeps a tab switch after onSaveInstanceState from throwing,
                // but that change may not be restored.
                transaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        TabListener listener = listeners.get(tab);
        if (listener != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            listener.onTabUnselected(tab, transaction);
            if (!transaction.isEmpty()) {
                transaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        TabListener listener = listeners.get(tab);
        if (listener != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            listener.onTabReselected(tab, transaction);
            if (!transaction.isEmpty()) {
                transaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * A null listener unregisters the tab. A new listener replaces any earlier one for the same
     * tab.
     */
    public void setTabListener(TabLayout.Tab tab, TabListener listener) {
        if (listener == null) {
            listeners.remove(tab);
        } else {
            listeners.put(tab, listener);
        }
    }

    /**
     * Implementations only add operations to the given transaction and must not commit it. The
     * caller commits it, and a second commit would throw.
     */
    public interface TabListener {
        /**
         * Called when a tab enters the selected state.
         *
         * @param transaction A {@link FragmentTransaction} that can be used to operate on fragments
         */
        void onTabSelected(TabLayout.Tab tab, FragmentTransaction transaction);

        /**
         * Called when a tab exits the selected state.
         *
         * @param transaction A {@link FragmentTransaction} that can be used to operate on fragments
         */
        void onTabUnselected(TabLayout.Tab tab, FragmentTransaction transaction);

        /**
         * Called when a tab that is already selected is chosen again by the user. Some applications may use this action to return to the top level of a category.
         *
         * @param tab         current tab
         * @param transaction A {@link FragmentTransaction} that can be used to operate on fragments
         */
        void onTabReselected(TabLayout.Tab tab, FragmentTransaction transaction);
    }
}
