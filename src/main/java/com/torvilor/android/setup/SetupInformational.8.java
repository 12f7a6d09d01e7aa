package com.torvilor.android.setup;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.torvilor.android.R;
import com.torvilor.android.activity.WebFrameActivity;
import com.torvilor.android.communication.INotificationListener;
import com.torvilor.android.utils.DataModelEventClassListener;
import com.torvilor.android.utils.LocaleChangeReceiver;
import com.torvilor.android.widget.ArloTextView;

/**
 * A single setup screen whose footer link and buttons are configured per page of the setup flow,
 * using the static currentPage and currentPageType.
 */
public class SetupInformational extends SetupBase implements DataModelEventClassListener, View.OnClickListener, INotificationListener {

    public static final String TAG_LOG = SetupInformational.class.getName();

    /**
     * These values travel in Intent extras and Bundles as Serializable. Java serializes enum
     * constants by name, so renaming a constant breaks any intent that still carries the old name.
     */
    public enum SetupType{
        DeviceSelection,
        basestation,
        arloq,
        router,
        arloq_settings,
        arloqs_settings,
        arloqs,
        lteCamera,
        lteCamera_settings,
        arlobaby,
        arlobaby_settings,
        routerM1,
        arloBridgeAndTracker,
        arloTracker,
        arlobaby_lcd,
        arloLights,
        arloBridge,
        arloBridgeAndLights,
        routerOrbi,
        arloBridgeWiFi
    }

    /**
     * This is static, shared state for the whole setup flow. Every SetupInformational instance
     * reads and writes the same pair, and the flow starts at device selection.
     */
    public static SetupType currentPageType = SetupType.DeviceSelection;
    public static SetupPages currentPage = SetupPages.deviceselection;

    /**
     * Shows, labels and wires the footer link for the given page. Pages with no case here get no
     * footer.
     */
    void HideFooterByPage(final SetupPages setupPage) {
        ArloTextView tvFooter = (ArloTextView) findViewById(R.id.footer);
        if(tvFooter != null) {
            // The text and colour are reset on every call because the same footer view is reused
            // across pages. A page whose case sets nothing therefore shows an empty black footer,
            // which the default then hides.
            tvFooter.setText("");
            tvFooter.setTextColor(getResources().getColor(R.color.arlo_black));
            boolean bEnable = false;
            switch (setupPage) {
                case lte_connection_failed:
                    // This footer link appears only for the LTE camera flow. For any other type,
                    // bEnable stays false and the footer is hidden.
                    if ( currentPageType == SetupType.lteCamera) {
                        bEnable = true;
                        // The string holds markup, so it is rendered as styled text and not shown
                        // as literal tags.
                        tvFooter.setText(Html.fromHtml(getString(R.string.system_setup_lte_mvno_discovery_failed_pg_link_edit_apn_info)));
                        tvFooter.setTextColor(ContextCompat.getColor(this, R.color.arlo_gray_section_name));
                        tvFooter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent newIntent = new Intent(SetupInformational.this, SetupStubActivity.class);
                                Bundle bundle = new Bundle();
                                // These extras use the prefixed key names, not the
                                // "currentPageType"/"currentPage" keys used by the self-launches
                                // below. The APN flag asks the LTE setup page for APN entry.
                                bundle.putSerializable("com.torvilor.android.SETUP_CURRENT_PAGE_TYPE", SetupType.lteCamera);
                                bundle.putSerializable("com.torvilor.android.SETUP_CURRENT_PAGE", SetupPages.lte_setup);
                                bundle.putBoolean("com.torvilor.android.SETUP_REQUEST_APN", true);
                                newIntent.putExtras(bundle);
                                // With CLEAR_TOP, if a SetupStubActivity is already on the back
                                // stack, the activities above it are finished instead of a new
                                // copy being stacked.
                                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(newIntent);
                            }
                        });
                    }
                    break;
                case arlobaby_press_sync:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_bbc_plugin_cam_info_help_me_understand));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This opens another SetupInformational on top of this one. It keeps
                            // the current static type and passes the target page as an extra.
                            Intent newIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            newIntent.putExtra("currentPageType", currentPageType);
                            newIntent.putExtra("currentPage", SetupPages.arlobaby_troubleshoot);
                            startActivity(newIntent);
                        }
                    });
                    break;
                case arlobaby_connection_failed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_activity_get_community_help));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommunityHelp();
                        }
                    });
                    break;
                case routerM1_connection_failed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_label_info_camera_telling_me));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent newIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            newIntent.putExtra("currentPageType", currentPageType);
                            newIntent.putExtra("currentPage", SetupPages.routerM1_help);
                            startActivity(newIntent);
                        }
                    });
                    break;
                case arloBridge_plugin:
                // Both plugin variants, with and without LED, offer the same LED help link.
                case arloBridge_pluginNoLED:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.lights_setup_link_what_led_mean));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent newIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            newIntent.putExtra("currentPageType", currentPageType);
                            newIntent.putExtra("currentPage", SetupPages.arloBridge_troubleshoot);
                            startActivity(newIntent);
                        }
                    });
                    break;
                case arloBridge_connectionFailed:
                // A connection failure and a Wi-Fi error share the same footer, which opens
                // community help.
                case arloBridge_wifiError:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_label_info_camera_telling_me));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommunityHelp();
                        }
                    });
                    break;
                case arloBridge_updateError:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.setup_firmware_link_try_again_later));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This exits setup with the flag set to false, the same as on
                            // bs_reset, while the router "add later" links pass true.
                            exitSetup(SetupInformational.this, false);
                        }
                    });
                    break;
                case bs_connection_failed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_activity_get_community_help));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommunityHelp();
                        }
                    });
                    break;
                case bs_reset:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_factory_reset_activity_exit_setup));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitSetup(SetupInformational.this, false);
                        }
                    });
                    break;
                case routerOrbi_connectionFailed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_label_info_camera_telling_me));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent newIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            newIntent.putExtra("currentPageType", currentPageType);
                            newIntent.putExtra("currentPage", SetupPages.routerOrbi_help);
                            startActivity(newIntent);
                        }
                    });
                    break;
                case routerOrbi_pairingFailed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_label_info_camera_telling_me));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommunityNeedHelp();
                        }
                    });
                    break;
                case routerM1_pairingFailed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_label_info_camera_telling_me));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommunityNeedHelp();
                        }
                    });
                    break;
                // On both router sync pages, the footer exits setup with the flag set to true.
                case routerOrbi_sync1:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.orbi_cam_setup_link_add_cam_later));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitSetup(SetupInformational.this, true);
                        }
                    });
                    break;
                case routerM1_sync1:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.orbi_cam_setup_link_add_cam_later));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitSetup(SetupInformational.this, true);
                        }
                    });
                    break;
                // "Add another" restarts the Orbi flow at its first sync page, with the current
                // type.
                case routerOrbi_syncComplete:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.orbi_cam_setup_link_add_another));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent newIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            newIntent.putExtra("currentPageType", currentPageType);
                            newIntent.putExtra("currentPage", SetupPages.routerOrbi_sync1);
                            startActivity(newIntent);
                        }
                    });
                    break;
                // "Add another" restarts the M1 flow at its first sync page, with the current
                // type.
                case routerM1_syncComplete:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.orbi_cam_setup_link_add_another));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent newIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            newIntent.putExtra("currentPageType", currentPageType);
                            newIntent.putExtra("currentPage", SetupPages.routerM1_sync1);
                            startActivity(newIntent);
                        }
                    });
                    break;
                case arloLights_plugin:
                    // The "add light later" link belongs only to the two light flows. For any
                    // other type, the break leaves bEnable false and the footer hidden.
                    if(currentPageType != SetupType.arloBridgeAndLights && currentPageType != SetupType.arloLights) break;
                    bEnable = true;
                    tvFooter.setText(getString(R.string.lights_setup_link_add_light_later));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    // The underline is added to the existing paint flags, not set in their place.
                    tvFooter.setPaintFlags(tvFooter.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    // Unlike the other exits, this one goes through exitSetupFromFooter, which
                    // catches any exception thrown by exitSetup.
                    tvFooter.setOnClickListener(v -> exitSetupFromFooter(SetupInformational.this, v));
                    break;
                case arloLights_sync_complete:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.lights_setup_link_add_another_light));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setPaintFlags(tvFooter.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The static page is switched before the QR scanner starts, so
                            // anything reading currentPage afterwards sees the light QR how-to
                            // page.
                            currentPage = SetupPages.arloLights_qr_how_to;
                            startActivity(new Intent(SetupInformational.this, SetupScanQRCodeActivity.class));
                        }
                    });
                    break;
                case arloLights_press_sync:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.lights_setup_link_what_led_mean));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent newIntent = new Intent(SetupInformational.this, SetupInformational.class);
                            newIntent.putExtra("currentPageType", currentPageType);
                            newIntent.putExtra("currentPage", SetupPages.arloLights_troubleshoot);
                            startActivity(newIntent);
                        }
                    });
                    break;
                // This page has no footer, which gives the same result as the default.
                case arloLights_add_battery:
                    break;
                case arloLights_connectionFailed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_label_info_camera_telling_me));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommunityHelp();
                        }
                    });
                    break;
                case arloTracker_connectionFailed:
                    bEnable = true;
                    tvFooter.setText(getString(R.string.system_setup_powered_cam_label_info_camera_telling_me));
                    tvFooter.setTextColor(getResources().getColor(R.color.arlo_green));
                    tvFooter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCommunityHelp();
                        }
                    });
                    break;
                default:
                    bEnable = false;
                    break;
            }
            // These three calls keep enabled, visibility and clickability in step. A footer
            // without an action for this page is removed from the layout (GONE), not left as blank
            // space.
            tvFooter.setEnabled(bEnable);
            tvFooter.setVisibility(bEnable ? View.VISIBLE : View.GONE);
            tvFooter.setClickable(bEnable);
        }
    }

    /**
     * This static helper exits setup on the given screen and logs any exception instead of letting
     * it propagate out of the click handler.
     */
    static void exitSetupFromFooter(SetupInformational reference, View v){
        try {
            reference.exitSetup(reference, true);
        } catch (Exception ex) {
            Log.d(TAG_LOG, ex.getMessage());
        }
    }

    private Button bSecondary;

    /**
     * Sets the label and visibility of the continue and secondary buttons for the given page. If
     * the continue button is missing from the layout, only the secondary button is hidden.
     */
    void HideContinueButtonByPage(final SetupPages setupPage){

        //Continue button
        Button bContinue = (Button) findViewById(R.id.setup_informational_btn_continue);

        // bSecondary is dereferenced before the null check on the continue button, so it must be
        // assigned before this method runs. It is hidden first so that a page without a secondary
        // action never keeps the one from the previous page.
        bSecondary.setVisibility(View.GONE);

        if(bContinue != null) {
            // Continue is shown by default and the secondary button is hidden by default. Only
            // pages listed below change either, so a new page that needs no continue button must
            // be added with bEnable = false.
            boolean bEnable = true;
            boolean bSecondaryEnable = false;
            // The label is reset to "Continue" before the switch so that a page-specific label set
            // for an earlier page does not carry over.
            bContinue.setText(R.string.activity_continue);
            switch (setupPage) {
                case deviceselection:
                    bEnable = false;
                    break;
                case pc_connection:
                case bs_connection:
                    //scanning
                case arlobaby_connection:
                case router_connectionInProgress:
                    bEnable = false;
                    break;
                case selectBasestation:
                    //invisible
                    bEnable = false;
                    break;
                case addDevice:
                    //invisible
                    bEnable = false;
                    break;
                case pc_connection_failed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case bs_connection_failed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    // This page also offers the factory reset path as the secondary button.
                    bSecondary.setText(R.string.system_setup_discovery_activity_button_try_factory_reset);
                    bSecondaryEnable = true;
                    break;
                case bs_reset:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case pc_troubleshoot:
                    bContinue.setText(R.string.system_setup_powered_cam_activity_get_community_help);
                    break;
                case bs_troubleshoot:
                case bs_troubleshootBS:
                    bContinue.setText(R.string.system_setup_powered_cam_activity_get_community_help);
                    break;
                case router_troubleshoot:
                    bContinue.setText(R.string.system_setup_powered_cam_activity_get_community_help);
                    break;
                case arloLights_troubleshoot:
                case arloLights_connectionFailed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case arloqs_connection:
                case arloqs_resetdevice:
                    //scanning
                    bEnable = false;
                    break;
                case arloqs_ethernetSetup:
                    break;
                case arloqs_connection_failed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case arloqs_plugin:
                    break;
                case arloqs_connectiontype:
                    bEnable = false;
                    break;
                case lte_how_to:
                    //next step
                    break;
                // This is listed only to state that the page keeps the visible continue button,
                // the same as the default.
                case lte_setup:
                    bEnable = true;
                    break;
                case arloBridge_bleAndroid:
                case arloLights_ble_AND:
                    bEnable = true;
                    bContinue.setText(getString(R.string.lights_setup_cta_turn_bluetooth_on));
                    break;
                case lte_reset_howto:
                    bContinue.setText(getString(R.string.system_setup_arlo_go_factory_reset_activity_button_show_me_qr_code));
                    break;
                case lte_reset_complete:
                    bContinue.setText(R.string.system_setup_factory_reset_activity_button_try_setup_again);
                    // After an LTE reset, the primary button retries setup and the secondary
                    // button exits.
                    bSecondary.setText(R.string.system_setup_factory_reset_activity_exit_setup);
                    bSecondaryEnable = true;
                    break;
                case lte_connecting:
                    //scanning
                    bEnable = false;
                    break;
                case lte_troubleshoot:
                    bContinue.setText(R.string.system_setup_powered_cam_activity_get_community_help);
                    break;
                case lte_sync:
                    bContinue.setText(R.string.system_setup_lte_title_finish);
                    break;
                case lte_connection_failed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case arlobaby_troubleshoot:
                    bContinue.setText(getString(R.string.system_setup_powered_cam_activity_get_community_help));
                    break;
                case routerM1_troubleshoot:
                // The router help pages hide continue.
                case routerOrbi_troubleshoot:
                    bEnable = false;
                    break;
                case arlobaby_connection_failed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    bSecondary.setText(R.string.system_setup_discovery_activity_button_try_factory_reset);
                    bSecondaryEnable = true;
                    break;
                case arlobaby_reset:
                    bEnable = false;
                    break;
                case routerM1_plugin:
                    bContinue.setText(R.string.activity_next);
                    break;
                case pc_reset:
                    bEnable = false;
                    break;
                case routerM1_connection_failed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case routerM1_connection_in_progress:
                case routerM1_pairing:
                case arloBridge_press_sync:
                    bEnable = false;
                    break;
                case arlobaby_turnBluetoothOn:
                    bContinue.setText("Turn Bluetooth On");
                    break;
                case arloBridge_plugin:
                    bEnable = true;
                    bContinue.setText(getString(R.string.lights_setup_activity_blinking_amber));
                    break;
                case arloBridge_unplugQR:
                    break;
                case arloBridge_troubleshoot:
                    bContinue.setText(getString(R.string.bbc_player_playlist_add_sound_from_recording_button_text_try_again));
                    break;
                case arlobaby_warning:
                    bContinue.setText(R.string.system_setup_bbc_activity_i_understand);
                    break;
                case arloBridge_connectionFailed:
                case arloBridge_wifiError:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    // The button backgrounds are set only for these two pages. No other case sets
                    // them.
                    bContinue.setBackgroundResource(R.drawable.selector_button_green_rounded);
                    bSecondary.setText(R.string.system_setup_discovery_activity_button_try_factory_reset);
                    bSecondary.setBackgroundResource(R.drawable.selector_button_black_rounded);
                    bSecondaryEnable=true;
                    break;
                case arloBridge_resetDevice:
                    bContinue.setText(getString(R.string.bbc_player_playlist_add_sound_from_recording_button_text_try_again));
                    break;
                case arloBridge_updateCheck:
                    bEnable = false;
                    break;
                case arloBridge_updateCheckFailed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case arloBridge_updateAvailable:
                    bContinue.setText(R.string.setup_firmware_cta_update_firmware);
                    break;
                case arloBridge_updateInProgress:
                    bEnable = false;
                    break;
                case arloBridge_updateError:
                    //offers try again
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case arloBridge_updateComplete:
                    break;
                case arloLights_press_sync:
                    bContinue.setText(getString(R.string.lights_setup_activity_blinking_blue));
                    break;
                case arloLights_connectionInProgress:
                case arloBridge_connectionInProgress:
                case arloTracker_connectionInProgress:
                    bEnable = false;
                case arloLights_select_lights:
                    bEnable = false;
                    break;
                case routerOrbi_connectionInProgress:
                    bEnable = false;
                    break;
                case routerOrbi_connectionFailed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case routerOrbi_help:
                    bContinue.setText(R.string.orbi_cta_go_to_orbi);
                    break;
                case routerM1_help:
                    bContinue.setText(R.string.mr_cta_go_to_m1);
                    break;
                case routerOrbi_pairing:
                    bEnable = false;
                    break;
                case routerM1_pairingFailed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case routerOrbi_pairingFailed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;

                case arloTracker_connectionFailed:
                    bContinue.setText(R.string.system_setup_cam_activity_button_search_again);
                    break;
                case arloTracker_syncComplete:
                    bContinue.setText(getString(R.string.system_setup_lte_title_finish).toUpperCase());
                    break;
                case arloTracker_plugin:
                case arloTracker_pairing:
                    bEnable = false;
                    break;
                default:
                    break;
            }
            // Continue is visible only while it is enabled. The secondary button is shown only
            // when its case set bSecondaryEnable.
            bContinue.setEnabled(bEnable);
            bContinue.setVisibility(bEnable ? View.VISIBLE : View.GONE);
            bSecondary.setVisibility((bSecondaryEnable) ? View.VISIBLE : View.GONE);
        }
    }

    public void openCommunityHelp(){
        Intent newIntentCommunityHelp = new Intent(this, WebFrameActivity.class);
        // The current language code is appended directly to the community help address. No
        // separator is added here, so the string resource must end where the language code fits.
        newIntentCommunityHelp.putExtra ("URL", getString(R.string.get_community_help) + LocaleChangeReceiver.getLanguage());
        startActivity(newIntentCommunityHelp);
    }

    void GetQRCodeForFactoryReset(){
    }
}
