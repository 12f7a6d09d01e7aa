/*
 * Hosts the Modes tab, showing one screen at a time in mode_tab_frame_layout and pushing each one
 * onto the back stack of getFragmentManager(). onResume installs the location picker once per
 * created view, and picking a location swaps in ModeViewFragment. nextFragment swaps in a setup
 * screen built from a class object. Back-stack ids, saved from commit() or passed in through
 * setters, let clearBackStack, onModeWizardFinished and onGeoModeWizardFinished pop back
 * inclusively to a stored point. onStart ends the mode wizard when AppSingleton's flag asks for
 * it, unless the top fragment is a SteadyWizard that wants to stay.
 */
package com.torvilor.android.modes;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.automation.ArloLocation;
import com.torvilor.android.camera.ArloFragment;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.SettingsFragmentKlassBundle;

import java.lang.reflect.Field;
import java.util.List;

public class ModeTabFragment extends ArloFragment implements ILocationItemClicked{

    public static final String TAG = "com.torvilor.android.modes.ModeTabFragment";

    /**
     * Screen last placed by onResume or onLocationClicked; nextFragment does not update it, so
     * after a setup screen it still names the earlier one, which onBackPressed and onTabSelected
     * then inspect.
     */
    Fragment currentFragment;

    private boolean isInit = false;

    /**
     * Back-stack id returned by committing the ModeViewFragment transaction; -1 means none is
     * stored and clearBackStack does nothing.
     */
    private int id_select_basestation_transaction = -1;

    /**
     * Ids set from outside through the setters below; -1 means there is nothing to pop, and each
     * is reset to -1 after its pop.
     */
    private int id_add_mode_transaction = -1;
    private int id_geo_mode_transaction = -1;
    /**
     * True from onStop until the next onStart; while true, onGeoModeWizardFinished leaves the back
     * stack alone.
     */
    private boolean isFragmentStopped;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mode_tab_layout, parent, false);

        // Reset for every new view so the next onResume installs the picker into the freshly
        // inflated frame.
        isInit = false;

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume after onCreateView installs the picker; later resumes keep
        // whatever screen is on top.
        if(!isInit){

            try {
                currentFragment = new ModeViewSelectBasestationFragment();

                // The picker is itself a back-stack entry, and onBackPressed pops only when more
                // than one entry exists, so this entry stays when it is alone.
                getFragmentManager().beginTransaction()
                        .replace(R.id.mode_tab_frame_layout, currentFragment)
                        .addToBackStack(ModeViewSelectBasestationFragment.TAG)
                        .commit();

                // Set only after commit succeeds; if commit throws, isInit stays false and the
                // next onResume tries again.
                isInit = true;
            } catch (Throwable e) {
                Log.e("fragment error", "Error committing fragment");
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();
        isFragmentStopped = false;

        boolean keepWizard = false;
        // getFragmentManager() is null when detached; the last fragment in its list is treated as
        // the top screen.
        if (getFragmentManager() != null) {
            List<Fragment> fragments = getFragmentManager().getFragments();
            if (!fragments.isEmpty()) {
                if (fragments.get(fragments.size()-1) instanceof SteadyWizard){
                    SteadyWizard wizard = (SteadyWizard)fragments.get(fragments.size()-1);
                    keepWizard = wizard.shouldKeepWizardOnReturn();
                }
            }
        }

        // Ends the mode wizard unless the top fragment asks to keep it.
        if (isInit && AppSingleton.getInstance().shouldEndModeWizard() && !keepWizard)
        {
            onModeWizardFinished();
            // The flag is cleared only when the wizard is actually ended here; if the SteadyWizard
            // keeps it, the flag stays set for a later onStart.
            AppSingleton.getInstance().setShouldEndModeWizard(false);
        }
    }

    // Clears the child fragment manager via reflection.
    @Override
    public void onDetach(){
        super.onDetach();

        // Runs only on API 17 and above, after super.onDetach; a missing field or refused access
        // is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
                childFragmentManager.setAccessible(true);
                childFragmentManager.set(this, null);

            } catch (NoSuchFieldException e) {
                Log.e(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.getMessage());
            }
        }

    }

    @Override
    public void onLocationClicked(BaseLocation clickedLocation){
        // Puts exactly one location key into the arguments, using the same keys that
        // ModeWizardBaseFragment and ModeWizardArguments read.
        try {
            currentFragment = new ModeViewFragment();
            Bundle b = new Bundle();
            if (clickedLocation instanceof BaseStation){
                b.putString("com.torvilor.android.BASESTATION", clickedLocation.getLocationGatewayDeviceId());
            } else {
                // Any location that is not a BaseStation is cast to ArloLocation; another subtype
                // throws ClassCastException, which the catch below logs without navigating.
                b.putString("com.torvilor.android.ARLO_LOCATION", ((ArloLocation)clickedLocation).getLocationInfo().getLocationId());
            }

            currentFragment.setArguments(b);

            // Saves the id from commit() so onSettingsClicked can pop back to the picker, removing
            // this screen and everything above it.
            id_select_basestation_transaction = getFragmentManager().beginTransaction()
                    .replace(R.id.mode_tab_frame_layout, currentFragment)
                    .addToBackStack(ModeViewFragment.TAG)
                    .commit();

        } catch (Throwable e) {
            Log.e(TAG, "Caught throwable on BS item click: " +e.getMessage());
        }
    }


    /**
     * This function shows a setup fragment from bundle
     */
    public void nextFragment(SettingsFragmentKlassBundle settingsFragmentKlassBundle) {

        Class klass = settingsFragmentKlassBundle.getKlassSetupBaseFragment();

        // A bundle without a class is a no-op.
        if (klass == null) {
            return;
        }

        Bundle b = settingsFragmentKlassBundle.getArgs();

        String tag = klass.getName();

        SetupBaseFragment fragment = null;
        try {
            // Needs a public no-argument constructor and a SetupBaseFragment subclass; any
            // failure, including the cast, prints the trace and returns without navigating.
            fragment = (SetupBaseFragment) klass.newInstance();

        } catch (Throwable e) {
            e.printStackTrace();

            return;
        }

        if (b != null) {
            fragment.setArguments(b);
        }

        try {
            getFragmentManager().beginTransaction()
                    .replace(R.id.mode_tab_frame_layout, fragment)
                    .addToBackStack(tag)
                    .commit();

        } catch (Throwable e) {
            Log.e("fragment error", "Error committing fragment");
            e.printStackTrace();
        }
    }

    public Fragment getCurrentFragment(){
        return currentFragment;
    }

    public void onSettingsClicked(){
        clearBackStack();
    }

    /**
     * Gives a ModeViewFragment the first chance to consume back, then pops one entry. It returns
     * false when only one entry is left, for example just the picker, so the caller handles back
     * itself; a throwable is logged and the result so far is returned.
     */
    public boolean onBackPressed(){
        boolean handled = false;
        try {
            if(currentFragment instanceof ModeViewFragment){
                ModeViewFragment currentModeViewFragment = (ModeViewFragment)currentFragment;
                handled = currentModeViewFragment.onBackPressed();
            }
            if (!handled && getFragmentManager().getBackStackEntryCount() > 1) {
                getFragmentManager().popBackStack();
                handled = true;
            }
        } catch (Throwable e) {
            Log.e(TAG, "Throwable caught in ModeTabFragment onBackPressed: " + e.getMessage());
        }
        return handled;
    }

    private void clearBackStack(){
        // Requires a stored id and more than one entry. POP_BACK_STACK_INCLUSIVE removes that
        // ModeViewFragment entry and all above it, leaving the picker.
        if (id_select_basestation_transaction != -1 && getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack(id_select_basestation_transaction, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            id_select_basestation_transaction = -1;
        }
    }

    public void setIdAddModeTransaction(int id_add_mode_transaction) {
        this.id_add_mode_transaction = id_add_mode_transaction;
    }

    public void onModeWizardFinished()
    {
        // Needs more than two entries. For example, picker, mode view and add-mode entry make
        // three, and popping the add-mode id inclusively returns to the mode view.
        if (id_add_mode_transaction != -1 && getFragmentManager().getBackStackEntryCount() > 2) {
            getFragmentManager().popBackStack(id_add_mode_transaction, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            id_add_mode_transaction = -1;
        }
    }

    public void setIdGeoModeTransaction(int id_geo_mode_transaction) {
        this.id_geo_mode_transaction = id_geo_mode_transaction;
    }

    public void onGeoModeWizardFinished()
    {
        // Skipped while stopped; the id is kept so a later call after onStart can still pop.
        if (id_geo_mode_transaction != -1 && !isFragmentStopped) {
            getFragmentManager().popBackStack(id_geo_mode_transaction, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            id_geo_mode_transaction = -1;
        }
    }

    @Override
    public void onTabSelected(){
        super.onTabSelected();
        AppSingleton.getInstance().sendViewGA("Modes");

        try {
            // Auto-selection is tried only while the picker is the current screen.
            if (currentFragment instanceof ModeViewSelectBasestationFragment) {
                ((ModeViewSelectBasestationFragment) currentFragment).autoSelectIfOneBsAndFirstLaunch();
            }
        }catch (Exception e){ e.printStackTrace(); }

    }

    @Override
    public void onStop()
    {
        super.onStop();
        
        isFragmentStopped = true;
    }
}
