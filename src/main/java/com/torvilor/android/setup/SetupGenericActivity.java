/*
 * A setup screen reporting that no base station was found, with a link into base station
 * onboarding. onCreate binds the layout's views and fixes the screen type to its single enum
 * value. It then fills title, subtitle, icon and footer from that type. The footer text and footer
 * image both launch SetupInformational at the base station plug-in page. Back presses from the
 * action bar and from the system both go through onBackPressed, which swallows any error.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.setup.lights.SetupLightsTutorialActivity;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloTextView;

public class SetupGenericActivity extends SetupBase
{
    public final static String TAG = SetupLightsTutorialActivity.class.getName();
    private ArloTextView tvGenericTitle;
    private ArloTextView tvGenericSubtitle;
    private ArloTextView tvGenericInstructions;
    private ArloTextView tvFooter;
    private ImageView ivGenericImage;
    private ImageView ivGenericFooterImage;
    /**
     * Selects which content onCreate fills in; it has one value, so the switch below has one
     * branch.
     */
    public enum GenericScreenType{ ADD_WIRE_FREE_NO_BASESTATIONS, };

    /**
     * Public, but onCreate assigns it before the switch reads it, so any value set earlier is
     * replaced on each create.
     */
    public GenericScreenType currentType;

    private Button btnContinue;

    @Override
    public SetupScreen getSetupScreen()
    {
        // Passes only the layout resource and an empty field array; all visible text is filled in
        // from code in onCreate.
        return new SetupScreen(null, null, null, null, R.layout.activity_setup_generic_layout, null, new SetupField[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar bar = getActionBar();
        // The action bar title is left blank; the message is shown in tvGenericTitle instead.
        setActionBarTitleCentered(bar, "");
        AppSingleton.getInstance().sendViewGA("Setup_Generic_Screen");

        currentType = GenericScreenType.ADD_WIRE_FREE_NO_BASESTATIONS;

        tvGenericTitle = (ArloTextView) findViewById(R.id.tvGenericTitle);
        tvGenericSubtitle = (ArloTextView) findViewById(R.id.tvGenericSubTtitle);
        tvGenericInstructions = (ArloTextView) findViewById(R.id.tvGenericInstructions);
        ivGenericImage = (ImageView) findViewById(R.id.iv_setup_generic_image);
        ivGenericFooterImage = (ImageView) findViewById(R.id.iv_setup_generic_footer_image);
        tvFooter = (ArloTextView) findViewById(R.id.footer);
        // ORs in the underline flag so the footer reads like a link, keeping any paint flags
        // already set.
        tvFooter.setPaintFlags(tvFooter.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        btnContinue = (Button) findViewById(R.id.setup_generic_btn_continue);
        btnContinue.setEnabled(true);

        switch (currentType)
        {
            case ADD_WIRE_FREE_NO_BASESTATIONS:
                tvGenericTitle.setText(getString(R.string.base_station_label_no_bs_found));
                tvGenericSubtitle.setText(getString(R.string.system_setup_cam_body_powered_on_correctly));
                // Instructions and the continue button are hidden for this type, leaving the
                // footer link as the way forward.
                tvGenericInstructions.setVisibility(View.GONE);
                btnContinue.setVisibility(View.GONE);
                ivGenericImage.setImageResource(R.drawable.ic_red_circle_with_x);
                tvFooter.setVisibility(View.VISIBLE);
                tvFooter.setText(getString(R.string.system_setup_cam_button_add_new_base_station));
                break;
        }

        // Runs after the switch, so the continue button stays hidden for every type, including any
        // the switch does not handle.
        btnContinue.setVisibility(View.GONE);

        // Text and image share one handler, so a tap on either starts onboarding.
        tvFooter.setOnClickListener(v -> gotoBaseStationOnboarding());
        ivGenericFooterImage.setOnClickListener(v -> gotoBaseStationOnboarding());
    }

    /**
     * Opens SetupInformational on the base station plug-in page. The page type and page go both
     * into intent extras and into SetupInformational's static fields before startActivity, so
     * either source gives the same values. The static fields stay set after this screen is left.
     */
    public void gotoBaseStationOnboarding()
    {
        Intent intent = new Intent(this, SetupInformational.class);
        intent.putExtra("currentPageType", SetupInformational.SetupType.basestation);
        intent.putExtra("currentPage", SetupInformational.SetupPages.bs_plugin);
        SetupInformational.currentPageType = SetupInformational.SetupType.basestation;
        SetupInformational.currentPage = SetupInformational.SetupPages.bs_plugin;
        startActivity(intent);  
    }

    @Override
    public void onBack(View v)
    {
        // Routes the action bar back control through onBackPressed, so both back paths share its
        // error handling.
        onBackPressed();
    }

    /**
     * Errors thrown while navigating back are logged and ignored.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            // Throwable is caught, so even an Error from the superclass's back handling is only
            // logged at debug level with an empty tag.
            super.onBackPressed();
        }
        catch (Throwable t)
        {
            Log.d("", "Error going back in fragment page");
        }
    }
}
