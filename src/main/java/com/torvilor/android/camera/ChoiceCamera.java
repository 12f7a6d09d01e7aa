/*
 * Setup screen that shows a single-choice list built from fragment arguments and reports the
 * picked entry through AppSingleton.onChoiceDone. onCreateView reads the base station key, the
 * choices, the current choice, the title, the choice id and the section from the Bundle and passes
 * them to ListViewChoice. setupHeader builds a back/title/save bar with this fragment as its
 * command handler. On save, onTextCmdClick forwards the active choice, translating a device name
 * to a camera unique id for choice ids 0 and 1, and every command then navigates back.
 */
package com.torvilor.android.camera;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.setup.SetupBaseFragment;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.setup.SetupScreens;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ListViewChoice;
import com.torvilor.android.utils.ThreeActionsBar;
import com.torvilor.android.utils.VuezoneModel;

import java.util.ArrayList;
import java.util.Set;

public class ChoiceCamera extends SetupBaseFragment
{
    private static String TAG_LOG = ChoiceCamera.class.getName();

    protected ThreeActionsBar bar = new ThreeActionsBar();
    protected ListViewChoice choice = new ListViewChoice();

    BaseStation bs;
    String title;

    /**
     * Sent back unchanged with the result so the receiver knows which choice was made. It also
     * decides whether the name-to-id mapping runs.
     */
    Integer id = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View vAll = super.onCreateView(inflater, container, savedInstanceState);

        Bundle b = getArguments();
        // Arguments are required because every field below comes from them.
        if(b==null)
            throw new RuntimeException("Must initialize Bundle arguments");


        // depends on the passed params, populate fields and setup screen
        bs = AppSingleton.getInstance().getBaseStationInfo().getBaseStation(getArguments().getString("com.torvilor.android.BASESTATION"));
        ArrayList<String> choices = b.getStringArrayList("com.torvilor.android.CHOICES");
        String choice_current = b.getString("com.torvilor.android.CHOICES_CURRENT");
        this.title = b.getString("com.torvilor.android.CHOICES_TITLE");
        // getInt returns 0 when the key is absent, which puts the screen into the name-to-id
        // mapping branch on save.
        this.id = b.getInt("com.torvilor.android.CHOICES_ID");
        String section = b.getString("com.torvilor.android.CHOICES_SECTION");

        this.choice.setup(getActivity(), vAll, choices, choice_current, section, false);

        return vAll;
    }

    /**
     * Any command, including back, ends by leaving the screen. Only the save command reports a
     * result first.
     */
    @Override
    public void onTextCmdClick(String id)
    {
        if(id.equals(getSaveString()))
        {
            Log.d(TAG_LOG, "Choosen camera:" + this.choice.getActiveChoice());
            // relay chosen camera to AppSingleton
            String result = this.choice.getActiveChoice();
            // for choice ids 0 and 1, map the chosen device name to the camera's unique id
            if(this.id.intValue() == 0 || this.id.intValue() == 1)
            {
                Set<CameraInfo> cameras = VuezoneModel.getProvisionedCameras();
                String deviceName = this.choice.getActiveChoice();
                // Cameras are matched by exact display name, and the first match wins. If none
                // matches, the raw name is reported instead of an id.
                for (CameraInfo camera : cameras)
                {
                    if (camera.getDeviceName().equals(deviceName))
                    {
                        result = camera.getUniqueId();
                        break;
                    }
                }
            }
            AppSingleton.getInstance().onChoiceDone(this.id, result);
        }
        // return back
        if(activity!=null)
        {
            activity.onBackPressed();
        }
        else
        {
            // Falls back to activityMain when the fragment has no setup activity.
            activityMain.onBackPressed();
        }
    }

    @Override
    public SetupScreen getSetupScreen()
    {
        // Fixed index into SetupScreens.screens that identifies this screen.
        return SetupScreens.screens[23];
    }

    @Override
    public void setupHeader(View parent)
    {
        View vHead = parent.findViewById(R.id.settings_bar_fragment_camera_choice);
        // The header is built only if the layout contains the choice bar view. Its middle label is
        // the title taken from the arguments.
        if(vHead!=null)
        {
            String[] t = {getBackString(), this.title, getSaveString()};
            this.bar.setup(vHead, t, null, this);
        }
    }
}
