/*
 * Shows one of three tutorial steps for a newly set up light, chosen by an enum passed in the
 * launch intent. Each step fills the same views with its own text and image. Continue starts a
 * fresh instance of this activity for the next step, so the steps stack as separate screens. The
 * last step, or skip on the first, ends setup through exitSetup, and only the last step adds a
 * flag to the bundle it passes.
 */
package com.torvilor.android.setup.lights;

import android.support.v7.app.ActionBar;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.torvilor.android.R;
import com.torvilor.android.setup.SetupBase;
import com.torvilor.android.setup.SetupField;
import com.torvilor.android.setup.SetupScreen;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.ArloTextView;

public class SetupLightsTutorialActivity extends SetupBase {

    public static final String TAG = SetupLightsTutorialActivity.class.getName();

    private ArloTextView tvTutorialTitle;
    private ArloTextView tvTutorialSubtitle;
    private ArloTextView tvTutorialInstructions;
    private ImageView ivTutorialImage;
    private ArloTextView tvSkip;

    /**
     * Starts as the first step and is replaced by the step in the launch intent, if there is one.
     */
    public LightsTutorialType currentType;

    private Button btnContinue;


    @Override
    public SetupScreen getSetupScreen() {
        // All three steps use the same title resource.
        return new SetupScreen(null,
                null,
                null,
                R.string.light_tutorial_title_security_light,
                R.layout.activity_setup_lights_tutorial,
                null,
                new SetupField[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        setActionBarTitleCentered(actionBar, getString(R.string.light_tutorial_title_security_light));
        AppSingleton.getInstance().sendViewGA("Setup_LIGHT_TUTORIAL");

        currentType = LightsTutorialType.LIGHTS_TUTORIAL_1;

        tvTutorialTitle = (ArloTextView) findViewById(R.id.tvTutorialTitle);
        tvTutorialSubtitle = (ArloTextView) findViewById(R.id.tvTutorialSubTtitle);
        tvTutorialInstructions = (ArloTextView) findViewById(R.id.tvTutorialInstructions);

        ivTutorialImage = (ImageView) findViewById(R.id.iv_setup_lights_tutorial_image);
        tvSkip = (ArloTextView) findViewById(R.id.footer);
        // ORing in the underline flag keeps the view's existing paint flags while underlining the
        // skip text.
        tvSkip.setPaintFlags(tvSkip.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

        btnContinue = (Button) findViewById(R.id.setup_tutorial_btn_continue);
        btnContinue.setEnabled(true);

        // keep the first screen when no screen type was passed
        if(getIntent() != null && getIntent().getSerializableExtra("com.netgeatr.android.lights.tutorial.SCREEN_TYPE") != null) {
            // Enum constants are Serializable, so the step travels as a serializable extra under
            // the same key the continue handler writes.
            currentType = (LightsTutorialType) getIntent().getSerializableExtra("com.netgeatr.android.lights.tutorial.SCREEN_TYPE");
        }

        switch (currentType) {
            case LIGHTS_TUTORIAL_1:
                tvTutorialTitle.setText(getString(R.string.light_tutorial_label_ready_to_go));
                tvTutorialSubtitle.setText(getString(R.string.light_tutorial_label_quick_tour));
                tvTutorialInstructions.setText(getString(R.string.light_tutorial_label_your_new_light));
                btnContinue.setText(getString(R.string.activity_continue).toUpperCase());
                ivTutorialImage.setImageResource(R.drawable.ic_lights_tutorial_image_1);
                tvSkip.setVisibility(View.VISIBLE);
                break;
            case LIGHTS_TUTORIAL_2:
                tvTutorialTitle.setText(getString(R.string.light_tutorial_label_works_with_cam));
                // GONE removes the subtitle from the layout, while the skip link is made
                // INVISIBLE, which keeps its space.
                tvTutorialSubtitle.setVisibility(View.GONE);
                tvTutorialInstructions.setText(getString(R.string.light_tutorial_label_trigger_recording));
                btnContinue.setText(getString(R.string.activity_continue).toUpperCase());
                ivTutorialImage.setImageResource(R.drawable.ic_lights_tutorial_image_2);
                tvSkip.setVisibility(View.INVISIBLE);
                break;
            case LIGHTS_TUTORIAL_3:
                tvTutorialTitle.setText(getString(R.string.light_tutorial_label_have_fun));
                tvTutorialSubtitle.setVisibility(View.GONE);
                tvTutorialInstructions.setText(getString(R.string.light_tutorial_label_change_more));
                // Only the last step labels the button with the done text.
                btnContinue.setText(getString(R.string.activity_done).toUpperCase());
                ivTutorialImage.setImageResource(R.drawable.ic_lights_tutorial_image_3);
                tvSkip.setVisibility(View.INVISIBLE);
                break;

        }


        btnContinue.setOnClickListener(v -> {
            // For example, with no extra the screen shows step 1. Its continue starts step 2,
            // whose continue starts step 3, whose button ends setup.
            if(currentType == LightsTutorialType.LIGHTS_TUTORIAL_1) {
                Intent intent = new Intent(this, SetupLightsTutorialActivity.class);
                intent.putExtra("com.netgeatr.android.lights.tutorial.SCREEN_TYPE", LightsTutorialType.LIGHTS_TUTORIAL_2);
                startActivity(intent);
            }else if(currentType == LightsTutorialType.LIGHTS_TUTORIAL_2) {
                Intent intent = new Intent(this, SetupLightsTutorialActivity.class);
                intent.putExtra("com.netgeatr.android.lights.tutorial.SCREEN_TYPE", LightsTutorialType.LIGHTS_TUTORIAL_3);
                startActivity(intent);
            }else if(currentType == LightsTutorialType.LIGHTS_TUTORIAL_3) {
                // Only this path sends the tutorial flag, set to true in a one-entry bundle; skip
                // exits without it.
                Bundle bundle = new Bundle(1);
                bundle.putBoolean("com.netgeatr.android.lights.tutorial.LIGHTS_TUTORIAL", true);
                exitSetup(this, true, bundle);
            }

        });

        tvSkip.setOnClickListener(v -> {
            // Skip exits with no bundle, and it is visible only on step 1.
            exitSetup(this, true);
        });
    }

    /**
     * Lists the tutorial steps in the order they are shown. A new step needs its own case in the
     * switch and in the continue handler; without them it shows no step content and continue does
     * nothing.
     */
    public enum LightsTutorialType {
        LIGHTS_TUTORIAL_1,
        LIGHTS_TUTORIAL_2,
        LIGHTS_TUTORIAL_3,
    }
}
