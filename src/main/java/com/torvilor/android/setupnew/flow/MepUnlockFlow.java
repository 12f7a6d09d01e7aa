/*
 * Walks a short unlock sequence: a sync-button page, a page showing a QR code built from the MEP
 * code, then either a finish page or a failure page. getNextSetupPageModel answers the primary
 * button and getSecondaryActionSetupPageModel the secondary one. Both switch on the page type that
 * the base class holds in currentSetupPageModel. Reaching the finish page sets isSuccess, and the
 * secondary action on the failure page sets isCancelled and asks the handler to exit, so the two
 * flags tell how the flow ended.
 */
package com.torvilor.android.setupnew.flow;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.torvilor.android.R;
import com.torvilor.android.setupnew.SetupPageModel;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupDisplayQRCodeFragment;
import com.torvilor.android.setupnew.fragments.SetupInformationalFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.setupnew.widgets.SetupAnimationPosition;
import com.torvilor.android.utils.QRCodeGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MepUnlockFlow extends SetupFlow implements IShowQRCodeFlow {

    private static final int TIMEOUT_DISCOVERY_MINUTES = 2;

    private String deviceId;
    /**
     * The only variable value in the QR payload built by getQRCode.
     */
    private String mepCode;

    /**
     * Both flags start false and are only ever set to true, so once raised they stay raised for
     * the life of this flow object.
     */
    private boolean isSuccess = false;
    private boolean isCancelled = false;

    public MepUnlockFlow(Resources resources, SetupSessionModel setupSessionModel, SetupFlowHandler flowHandler, String deviceId, String mepCode) {
        super(resources, setupSessionModel, flowHandler);

        this.deviceId = deviceId;
        this.mepCode = mepCode;
    }

    @Override
    public SetupPageModel getNextSetupPageModel() {
        // With no current page the switch is skipped and the base class returns the initial sync
        // page. Page types without a case also reach the base call, which returns null because a
        // current page exists.
        if (currentSetupPageModel != null) {
            switch (currentSetupPageModel.getSetupPageType()) {
                case pressSync:
                    return new SetupPageModel.Builder(SetupPageType.showQRCode, SetupDisplayQRCodeFragment.class)
                            .setTitle(resources.getString(R.string.setup_cam_tittle_hold_qr_code_front_camera))
                            .setDescription(resources.getString(R.string.setup_lte_att_info_point_mep))
                            .setButtonText(resources.getString(R.string.system_setup_lte_activity_button_yes_i_heard_a_chime))
                            .setSecondaryActionText(resources.getString(R.string.activity_i_didnt_hear_chime))
                            .create();

                case showQRCode:
                    // Set here, while the finish page is being built, so success is recorded as
                    // soon as the user confirms from the QR page.
                    isSuccess = true;
                    return new SetupPageModel.Builder(SetupPageType.finish, SetupInformationalFragment.class)
                            .setTitle(resources.getString(R.string.setup_lte_att_title_cam_is_unlocked))
                            .setDescription(resources.getString(R.string.setup_cam_info_give_us_min_apply_settings_reboot))
                            .setButtonText(resources.getString(R.string.activity_ok_got_it))
                            .setImageResourceId(R.drawable.img_onboarding_confirm)
                            .setBackNavigationAvailable(false)
                            .create();

                // Both end pages have no following page, so their primary button yields null.
                case finish:
                case discoveryFailed:
                    return null;
            }
        }

        return super.getNextSetupPageModel();
    }

    @Override
    public SetupPageModel getSecondaryActionSetupPageModel() {
        if (currentSetupPageModel != null) {
            switch (currentSetupPageModel.getSetupPageType()) {
                // The secondary text on the QR page is the no-chime option, and it leads to the
                // failure page. On that page the primary button returns null through
                // getNextSetupPageModel and the secondary button cancels.
                case showQRCode:
                    return new SetupPageModel.Builder(SetupPageType.discoveryFailed, SetupInformationalFragment.class)
                            .setBackNavigationAvailable(false)
                            .setTitle(resources.getString(R.string.setup_lte_att_title_failed_to_unlock))
                            .setDescription(resources.getString(R.string.setup_lte_att_info_make_sure))
                            .setAnimationResourceId(R.raw.anim_search_negative)
                            .setButtonText(resources.getString(R.string.bbc_player_playlist_add_sound_from_recording_button_text_try_again))
                            .setSecondaryActionText(resources.getString(R.string.activity_cancel))
                            .create();

                case discoveryFailed:
                    // The flag is set before exit() so it already reads true during the handler's
                    // exit call; after the break the base class returns null.
                    isCancelled = true;
                    getFlowHandler().exit();
                    break;
            }
        }

        return super.getSecondaryActionSetupPageModel();
    }

    @Override
    public ProductType getProductType() {
        return ProductType.go;
    }

    @NonNull
    @Override
    protected SetupPageModel getInitialSetupPageModel() {
        return new SetupPageModel.Builder(SetupPageType.pressSync, SetupInformationalFragment.class)
                .setTitle(resources.getString(R.string.bridge_setup_title_hold_sync_button))
                .setDescription(resources.getString(R.string.setup_lte_att_info_press_and_hold))
                .setButtonText(resources.getString(R.string.activity_continue))
                .setImageResourceId(R.drawable.img_onboarding_arlogo_topside)
                .setAnimationResourceId(R.raw.anim_pulse)
                .setAnimationPosition(new SetupAnimationPosition(0.374f, 0.375f))
                .create();
    }

    @Override
    public void getQRCode(@NonNull final QRCodeCallback callback) {
        // Payload keys: V carries the constant 1 and MEP carries the code given to the
        // constructor; HashMap stores a null mepCode as is.
        Map<String, String> map = new HashMap<>();
        map.put("V", "1");
        map.put("MEP", mepCode);

        // The prefix, the map and the number 80 go straight to QRCodeGenerator. Each outcome is
        // turned into a list, so the callback gets one shape whether one code, several codes or
        // none came back.
        QRCodeGenerator.generateQRCodes("LTE", map, 80, new QRCodeGenerator.QRCodeGeneratorCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                callback.onQRCodeReady(Collections.singletonList(bitmap));
            }

            @Override
            public void onSuccess(Bitmap[] bitmaps) {
                callback.onQRCodeReady(Arrays.asList(bitmaps));
            }

            @Override
            public void onFail() {
                // Failure arrives as an empty list rather than a separate call, so an empty list
                // is the only sign of failure the callback gets.
                callback.onQRCodeReady(new ArrayList<Bitmap>());
            }
        });
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public boolean isCancelled() {
        return isCancelled;
    }
}
