/*
 * Runs a chain of dialogs that tells the user a base station's devices are disabled and can ask
 * for a router MAC address to re-enable them. start() sets two flags from the station's model id
 * and device type, then opens the first screen. showDialog swaps in a new dialog for each screen,
 * and setupDialog wires that screen's views. On the MAC screen the entered text goes to HttpApi; a
 * successful response leads to the finish screen, while a failure shows a toast. The flags, the
 * station and the current dialog are shared by every screen and listener.
 */
package com.torvilor.android.rma;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.torvilor.android.R;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.communication.IAsyncResponseProcessor;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;

/**
 * Class handles flow of RMA dialog. 3 possible views:
 *      1. Alert that camera is disabled because of BS
 *      2. Edit text for entering routers mac id
 *      3. user get notification that his device were re-enabled after RMA
 *
 *  In case of VML4030 the 2nd option to enter MAC id is not shown
 */
public class RMASecurityWizard implements DialogInterface.OnDismissListener {
    /**
     * Picks between two text variants on the alert and MAC screens; it stays false until start()
     * runs.
     */
    private boolean showTextForBuiltInCamera = false;

    private Context mContext;
    private BaseStation mBaseStation;

    /**
     * When false, the alert screen hides its link, so the MAC screen cannot be reached.
     */
    private boolean showEnterMACOption = false;

    /**
     * Holds the only dialog the wizard keeps; each showDialog call replaces it, and the async MAC
     * callback reads whichever dialog is current when the response arrives.
     */
    private Dialog mCurrentDialog;
    private SCREEN mCurrentScreen;

    /**
     * Each constant binds a layout that showDialog inflates, and setupDialog expects the view ids
     * of that layout for the matching case.
     */
    public enum SCREEN {
        CAMERAS_DISABLED_BS(R.layout.rma_dialog_cameras_disabled_bs),
        ENTER_ROUTER_MAC_ID(R.layout.rma_dialog_enter_mac_id),
        FINISH(R.layout.rma_dialog_finish);

        private int layoutResource;

        SCREEN(int layoutResource) {
            this.layoutResource = layoutResource;
        }

        public int getLayoutResource() {
            return layoutResource;
        }
    }

    /**
     * Only stores references; nothing is shown until start() is called.
     */
    public RMASecurityWizard(Context context, BaseStation baseStation) {
        mContext = context;
        mBaseStation = baseStation;
    }

    /**
     * Shows dialog for given SCREEN flow, dismiss previous one if it was showed
     * @param screen For example SCREEN.FINISH will pop up finish dialog
     */
    private void showDialog(final SCREEN screen) {
        // Clearing the listener before dismissing means closing the old dialog during a screen
        // change never runs onDismiss; only closing the current dialog does.
        if (mCurrentDialog != null) {
            mCurrentDialog.setOnDismissListener(null);
            mCurrentDialog.dismiss();
        }

        mCurrentScreen = screen;

        mCurrentDialog = new Dialog(mContext);
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        mCurrentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCurrentDialog.setContentView(screen.getLayoutResource());

        setupDialog(screen, mCurrentDialog);

        mCurrentDialog.setOnDismissListener(this);
        mCurrentDialog.show();
    }

    /**
     * Assumes the dialog's content view is the layout of this screen; otherwise findViewById
     * returns views missing the cast types or null.
     */
    private void setupDialog(final SCREEN screen, final Dialog dialog) {
        switch (screen) {
            case CAMERAS_DISABLED_BS:
                ((ImageView) dialog.findViewById(R.id.rma_dialog_alert_image_view)).setColorFilter(ContextCompat.getColor(mContext, R.color.arlo_bbc_orange));

                final ArloTextView mainTextView = (ArloTextView) dialog.findViewById(R.id.rma_dialog_text_view);

                String cameraNameString = "";
                // If reading the name or formatting the string throws, the trace is printed and
                // the text view keeps its layout default.
                try {
                    final String nameBaseStation = mBaseStation.getDeviceName();
                    // The station name fills the format argument, and the result is parsed as HTML
                    // so the resource can carry markup.
                    cameraNameString = mContext.getString(showTextForBuiltInCamera ? R.string.camera_state_rma_dialog_label_cam_disabled
                            : R.string.camera_state_rma_dialog_label_bs_disabled, nameBaseStation);
                    mainTextView.setText(Html.fromHtml(cameraNameString));
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                final ArloTextView dontHaveAccessTextView = (ArloTextView) dialog.findViewById(R.id.rma_dialog_dont_have_access_text_view);
                if (showEnterMACOption) {
                    dontHaveAccessTextView.setTypeface(AppTypeface.BOLD);

                    String dontHaveAccessString = "";
                    dontHaveAccessString = mContext.getString(showTextForBuiltInCamera ?
                            R.string.camera_state_rma_dialog_ask_dont_have_access
                            : R.string.camera_state_rma_dialog_info_dont_have_bs);

                    dontHaveAccessTextView.setText(Html.fromHtml(dontHaveAccessString));

                    // Tapping the link replaces this dialog with the MAC screen through
                    // showDialog, which suppresses onDismiss for this one.
                    dontHaveAccessTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDialog(SCREEN.ENTER_ROUTER_MAC_ID);
                        }
                    });
                } else {
                    dontHaveAccessTextView.setVisibility(View.GONE);
                }

                dialog.findViewById(R.id.rma_dialog_got_it_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dialog.dismiss();
                    }
                });
                break;

            case ENTER_ROUTER_MAC_ID:
                ((ArloTextView) dialog.findViewById(R.id.rma_dialog_text_view)).setText(mContext.getString(showTextForBuiltInCamera ?
                        R.string.camera_state_rma_dialog_label_if_you_are_not_near : R.string.camera_state_rma_dialog_label_not_near_bs));

                final EditTextVerified macEditText = (EditTextVerified) dialog.findViewById(R.id.rma_dialog_mac_id_edit_text);
                final ArloButton macNextButton = (ArloButton) dialog.findViewById(R.id.rma_dialog_next_button);
                // The button starts disabled and is enabled only by the TextWatcher once the input
                // matches the MAC pattern.
                macNextButton.setEnabled(false);
                macNextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabling the button and cancelling stops a second request and stops
                        // back or outside touches from closing the dialog while the request is
                        // pending.
                        macNextButton.setEnabled(false);
                        mCurrentDialog.setCancelable(false);

                        final String macAddress = macEditText.getText().toString();
                        HttpApi.getInstance().reenableDeviceWithMacId(mBaseStation, macAddress, new IAsyncResponseProcessor() {
                            @Override
                            public void onHttpFinished(final boolean success, final int responseCode, final String responseMessage) {
                                // Both are restored before branching, so a failed attempt leaves
                                // the dialog ready for another try.
                                mCurrentDialog.setCancelable(true);
                                macNextButton.setEnabled(true);

                                if (success) {
                                    // On success showDialog dismisses this dialog and opens the
                                    // finish screen.
                                    showDialog(SCREEN.FINISH);
                                } else {
                                    String toastMsg = responseMessage;
                                    // A server message is shown as it is; null or "" falls back to
                                    // the generic failure string, so an empty response still
                                    // produces a readable toast.
                                    if (responseMessage == null || responseMessage.isEmpty()) {
                                        toastMsg = mContext.getString(R.string.error_operation_failed);
                                    }

                                    Toast.makeText(mContext, toastMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });

                // The validation pattern comes from a string resource and is set before any
                // typing, so isInputValid has a pattern on the first change.
                macEditText.setRegExp(mContext.getString(R.string.regexpr_mac_address));
                macEditText.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Validity is rechecked on every change, so deleting a character from a
                        // valid address disables the button again.
                        macNextButton.setEnabled(macEditText.isInputValid());
                    }
                });

                // Reminding later only closes the dialog and sends no request.
                dialog.findViewById(R.id.rma_dialog_remind_later_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dialog.dismiss();
                    }
                });
                break;

            case FINISH:
                // The finish screen's single button just closes the dialog, which ends the wizard.
                dialog.findViewById(R.id.rma_dialog_got_it_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dialog.dismiss();
                    }
                });
                break;
        }
    }

    public void start() {
        // Comparisons below call equalsIgnoreCase on the literal, so a null model id matches
        // neither model and leaves the MAC option shown.
        final String modelId = mBaseStation.getModelId();

        // Devices with a built-in camera get camera-specific texts
        showTextForBuiltInCamera = "ABC1000".equalsIgnoreCase(modelId) || "VML4030".equalsIgnoreCase(modelId)
                || mBaseStation.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloq
                || mBaseStation.getDeviceType() == ArloSmartDevice.DEVICE_TYPE.arloqs;

        // VML4030 gets no option to enter the router's mac address
        showEnterMACOption = !"VML4030".equalsIgnoreCase(modelId);

        // The alert screen is always the entry point.
        showDialog(SCREEN.CAMERAS_DISABLED_BS);
    }

    /**
     * Closing the current dialog runs this empty body, so dismissal triggers no further step.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
    }
}
