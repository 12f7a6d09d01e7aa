/*
 * Shows a setup QR code for a camera to scan, then sends the user to the next setup step. onCreate
 * picks the image source from the static SetupInformational.currentPageType and currentPage plus
 * the "LTEReset" extra: a generated reset code, a stored or freshly generated Wi-Fi code, a
 * Base64-encoded image, or one entry of a bitmap array indexed by the static iQRCodeNum. The
 * continue button either raises iQRCodeNum and starts another instance of this activity for the
 * next code, or opens SetupInformational at a page chosen by setup type. Back lowers iQRCodeNum
 * and rewrites the shared page state before leaving.
 */
package com.torvilor.android.setup;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.appsee.Appsee;
import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.network.WiFiManager;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.QRCodeGenerator;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;

import java.io.ByteArrayInputStream;

public class SetupShowQRCode extends SetupBase {
    ImageView qrCode;
    ProgressBar qrProgressBar;
    /**
     * One-based position in VuezoneModel.getQRCodeBitmapArray(). Being static, it is shared by
     * every stacked instance of this screen, so each new instance shows the next bitmap. It stays
     * null until an LTE screen first sets it.
     */
    static Integer iQRCodeNum = null;
    /**
     * Read from the "LTEReset" intent extra. It is tested before any setup type in the title,
     * image and button logic, so a reset request overrides the current type.
     */
    boolean bLTEReset = false;

    @Override
    public SetupScreen getSetupScreen() {
        // Empty because this screen collects no input.
        SetupField[] SetupFields = {
        };

        return new SetupScreen(MainScreenActivity.class, R.id.setup_informational_btn_continue, null, R.string.getting_started_label_title, R.layout.setup_showqrcode, null, SetupFields);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        String title = getString(R.string.system_setup_title_reading_qr_code);
        // A screen reached from the LTE factory-reset how-to page gets the reset title instead of
        // the default.
        if (SetupInformational.currentPage == SetupInformational.SetupPages.lte_reset_howto) {
            title = getString(R.string.system_setup_cam_title_factory_reset);
        }

        setActionBarTitleCentered(actionBar, title);

        AppSingleton.getInstance().sendViewGA("Setup_QRCode");


        bLTEReset = getIntent().getBooleanExtra("LTEReset", false);
        if (bLTEReset) {
            String sTitle = getString(R.string.system_setup_lte_scan_qr_info);
            ArloTextView atv = findViewById(R.id.qrCodeTitle);
            if (atv != null) atv.setText(sTitle);
        } else if (SetupInformational.SetupType.lteCamera == SetupInformational.currentPageType || SetupInformational.SetupType.lteCamera_settings == SetupInformational.currentPageType) {
            // Only the first LTE screen starts at 1. Later instances keep the value the continue
            // button raised.
            if (iQRCodeNum == null) {
                iQRCodeNum = 1;

            }

            String sTitle = getString(R.string.system_setup_lte_scan_qr_info);
            ArloTextView atv = findViewById(R.id.qrCodeTitle);
            if (atv != null) atv.setText(sTitle);

            // The title is formatted with the current number and the total count. For example,
            // iQRCodeNum 2 with a three-bitmap array passes "2" and "3".
            setActionBarTitleCentered(actionBar, String.format(getString(R.string.system_setup_lte_title_scan_qr_code), String.valueOf(iQRCodeNum), String.valueOf(VuezoneModel.getQRCodeBitmapArray().length)));

        }

        qrCode = findViewById(R.id.qrimage);
        //Keep the QR code out of Appsee recordings
        Appsee.markViewAsSensitive(qrCode);


        qrProgressBar = findViewById(R.id.qr_progressbar);

        if (qrCode != null) {
            if (bLTEReset) {
                try {
                    // The spinner shows until the callback hides it. onFail only logs, so on
                    // failure the spinner stays visible.
                    qrProgressBar.setVisibility(View.VISIBLE);

                    QRCodeGenerator.generateLTEResetQRCode(new QRCodeGenerator.QRCodeGeneratorCallback() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            qrProgressBar.setVisibility(View.GONE);
                            qrCode.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onSuccess(Bitmap[] arrBitmap) {

                        }

                        @Override
                        public void onFail() {
                            Log.e("SetupShowQRCode", "failed generating QR Code");
                        }
                    });
                } catch (Throwable th) {
                    if (th.getMessage() != null)
                        Log.e("Error Getting QR Code from Array:", th.getMessage());
                }
            } else if (SetupInformational.SetupType.lteCamera != SetupInformational.currentPageType && SetupInformational.SetupType.lteCamera_settings != SetupInformational.currentPageType) {

                // The stored Wi-Fi bitmap is used only for the listed types. Other types fall
                // through to the later branches.
                if (VuezoneModel.getQRCodeWifiBitmap() != null && (SetupInformational.currentPageType == SetupInformational.SetupType.arloq ||
                        SetupInformational.currentPageType == SetupInformational.SetupType.arloq_settings
                        || SetupInformational.currentPageType == SetupInformational.SetupType.arloqs
                        || SetupInformational.currentPageType == SetupInformational.SetupType.arloqs_settings
                        || SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby
                        || SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby_settings)) {
                    qrCode.setImageBitmap(VuezoneModel.getQRCodeWifiBitmap());
                } else if(SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby_lcd) {

                    qrProgressBar.setVisibility(View.VISIBLE);
                    //Generate and display WiFi QR code
                    WifiConfiguration apConfiguration = WiFiManager.getWiFiAPConfiguration();
                    QRCodeGenerator.generateWiFiQRCode(apConfiguration.SSID, apConfiguration.preSharedKey, true, new QRCodeGenerator.QRCodeGeneratorCallback() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            qrProgressBar.setVisibility(View.GONE);
                            qrCode.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onSuccess(Bitmap[] arrBitmap) {}

                        @Override
                        public void onFail() {}
                    });
                } else if (VuezoneModel.getQRCodeBitmap() != null) {
                    // The stored QR code is Base64 text of an encoded image, so it is decoded to
                    // bytes and then to a Bitmap before display.
                    byte[] decodedString = Base64.decode(VuezoneModel.getQRCodeBitmap(), Base64.NO_WRAP);
                    final Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedString));


                    qrCode.setImageBitmap(bitmap);
                }
            } else {
                try {
                    // Converts the one-based counter to an array index, so iQRCodeNum 1 reads
                    // element 0. An index past the end throws, the handler below logs it, and the
                    // image stays empty.
                    final Bitmap bitmap = VuezoneModel.getQRCodeBitmapArray()[iQRCodeNum - 1];
                    qrCode.setImageBitmap(bitmap);
                } catch (Throwable th) {
                    if (th.getMessage() != null)
                        Log.e("Error Getting QR Code from Array:", th.getMessage());
                }
            }
        }

        Button bYes = findViewById(R.id.setup_showqrcode_yes);
        bYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset mode jumps straight to the reset-complete page. The listed types continue
                // to a connection page, and arlobaby_lcd records the camera and leaves setup.
                if (bLTEReset) {
                    Intent intent = new Intent(SetupShowQRCode.this, SetupInformational.class);
                    intent.putExtra("currentPageType", SetupInformational.currentPageType);
                    intent.putExtra("currentPage", SetupInformational.SetupPages.lte_reset_complete);
                    startActivity(intent);
                } else if (SetupInformational.currentPageType == SetupInformational.SetupType.arloqs ||
                        SetupInformational.currentPageType == SetupInformational.SetupType.arloq ||
                        SetupInformational.currentPageType == SetupInformational.SetupType.arloqs_settings ||
                        SetupInformational.currentPageType == SetupInformational.SetupType.arloq_settings ||
                        SetupInformational.currentPageType == SetupInformational.SetupType.lteCamera ||
                        SetupInformational.currentPageType == SetupInformational.SetupType.lteCamera_settings ||
                        SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby ||
                        SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby_settings) {
                    Intent intent = new Intent(SetupShowQRCode.this, SetupInformational.class);
                    intent.putExtra("currentPageType", SetupInformational.currentPageType);

                    int SECOND_ACTIVITY_REQUEST_CODE = 0;
                    if (SetupInformational.currentPageType == SetupInformational.SetupType.lteCamera || SetupInformational.currentPageType == SetupInformational.SetupType.lteCamera_settings) {
                        // Example with three bitmaps: on code 1 or 2 the counter rises and a new
                        // instance shows the next code, and the return skips the
                        // SetupInformational launch. On code 3 the counter resets and the flow
                        // moves to lte_connecting.
                        if (iQRCodeNum < VuezoneModel.getQRCodeBitmapArray().length) {
                            iQRCodeNum++;
                            Intent intentQR = new Intent(SetupShowQRCode.this, SetupShowQRCode.class);
                            startActivityForResult(intentQR, SECOND_ACTIVITY_REQUEST_CODE);
                            return;
                        } else {
                            // Resetting to 1 makes a later pass through the LTE flow start at the
                            // first code again.
                            iQRCodeNum = 1;
                            intent.putExtra("currentPage", SetupInformational.SetupPages.lte_connecting);
                        }
                    } else if (SetupInformational.currentPageType == SetupInformational.SetupType.arloqs || SetupInformational.currentPageType == SetupInformational.SetupType.arloqs_settings) {
                        intent.putExtra("currentPage", SetupInformational.SetupPages.arloqs_connection);
                    } else if (SetupInformational.currentPageType == SetupInformational.SetupType.arloq || SetupInformational.currentPageType == SetupInformational.SetupType.arloq_settings) {
                        intent.putExtra("currentPage", SetupInformational.SetupPages.pc_connection);
                    } else if (SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby || SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby_settings) {
                        intent.putExtra("currentPage", SetupInformational.SetupPages.arlobaby_connection);
                    }
                    startActivityForResult(intent, SECOND_ACTIVITY_REQUEST_CODE);
                } else if (SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby_lcd) {
                    // Saves the camera id as both device id and name, then clears it so a second
                    // tap does not store it again before setup exits.
                    if (SetupInformational.cameraId != null) {
                        DatabaseModelController databaseModelController = new DatabaseModelController();
                        CameraInfo camera = new CameraInfo();
                        camera.setDeviceId(SetupInformational.cameraId);
                        camera.setDeviceName(SetupInformational.cameraId);

                        databaseModelController.setLolaCamera(camera);
                        databaseModelController.CloseDatabase();

                        SetupInformational.cameraId = null;
                    }

                    exitSetup(SetupShowQRCode.this, true);
                }
            }
        });

        // In reset mode the screen asks a yes/no question. No acts like back, and the buzz hint is
        // hidden.
        if (bLTEReset) {
            bYes.setText(getString(R.string.activity_yes));
            Button bNo = findViewById(R.id.setup_showqrcode_no);
            bNo.setVisibility(View.VISIBLE);
            bNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   onBackPressed();
                }
            });

            ArloTextView tvBuzz = findViewById(R.id.setup_heardbuzz);
            if (tvBuzz != null)
            tvBuzz.setVisibility(View.GONE);
        }




        ArloTextView textView = findViewById(R.id.whatyoutalkingabout);
        // The span runs from 0 to the text length, so the whole text is clickable.
        // LinkMovementMethod is required for a ClickableSpan to receive taps.
        SpannableString ss = new SpannableString(textView.getText());
        ArloClickableSpan clickableSpan = new ArloClickableSpan() {
            @Override
            public void onClick(View textView) {
                int SECOND_ACTIVITY_REQUEST_CODE = 0;
                Intent intent = new Intent(SetupShowQRCode.this, SetupInformational.class);
                intent.putExtra("currentPageType", SetupInformational.currentPageType);
                // The troubleshooting page matches the setup type: LTE types get the LTE page,
                // baby types the baby page, and every other type the pc page.
                if (SetupInformational.SetupType.lteCamera == SetupInformational.currentPageType || SetupInformational.SetupType.lteCamera_settings == SetupInformational.currentPageType) {
                    intent.putExtra("currentPage", SetupInformational.SetupPages.lte_troubleshoot);
                }
                else if (SetupInformational.SetupType.arlobaby == SetupInformational.currentPageType || SetupInformational.SetupType.arlobaby_settings == SetupInformational.currentPageType) {
                    intent.putExtra("currentPage", SetupInformational.SetupPages.arlobaby_troubleshoot);
                }
                else {
                    intent.putExtra("currentPage", SetupInformational.SetupPages.pc_troubleshoot);
                }
                startActivityForResult(intent, SECOND_ACTIVITY_REQUEST_CODE);

            }
        };
        ss.setSpan(clickableSpan, 0, textView.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Draws bmp onto a larger black canvas offset by borderSize on each side. For example, 100x100
     * with border 4 gives a 108x108 bitmap.
     */
    private Bitmap addBlackBorder(Bitmap bmp, int borderSize) {
        Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize * 2, bmp.getHeight() + borderSize * 2, bmp.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bmp, borderSize, borderSize, null);
        return bmpWithBorder;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBack(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Mirrors the increment on continue and never drops below 1. Going back from code 2 leaves
        // the counter at 1, matching the instance underneath.
        if(iQRCodeNum != null && iQRCodeNum > 1) iQRCodeNum--;
        // Only the non-settings types get a how-to page set here. Settings types leave the shared
        // state as is. Any other type, including arlobaby_lcd, is forced to arloq with
        // pc_qr_how_to.
        if (SetupInformational.currentPageType == SetupInformational.SetupType.lteCamera) {
            SetupInformational.currentPage = SetupInformational.SetupPages.lte_how_to;
        } else if (SetupInformational.currentPageType == SetupInformational.SetupType.arloqs ||
                SetupInformational.currentPageType == SetupInformational.SetupType.arloq) {
            SetupInformational.currentPage = SetupInformational.SetupPages.pc_qr_how_to;
        } else if (SetupInformational.currentPageType == SetupInformational.SetupType.arlobaby) {
            SetupInformational.currentPage = SetupInformational.SetupPages.arlobaby_qr_how_to;
        } else if (SetupInformational.currentPageType != SetupInformational.SetupType.arloq_settings
                && SetupInformational.currentPageType != SetupInformational.SetupType.arloqs_settings
                && SetupInformational.currentPageType != SetupInformational.SetupType.lteCamera_settings
                && SetupInformational.currentPageType != SetupInformational.SetupType.arlobaby_settings) {
            SetupInformational.currentPageType = SetupInformational.SetupType.arloq;
            SetupInformational.currentPage = SetupInformational.SetupPages.pc_qr_how_to;
        }


        // Called last so the shared state is updated before the previous screen resumes.
        super.onBackPressed();
    }

    /**
     * Left empty because the continue action is attached directly to the yes button in onCreate.
     */
    @Override
    public void onContinue(View view) {

    }

    /**
     * Base for the clickable text. It renders green without an underline, and its empty onClick is
     * meant to be overridden by each use.
     */
    public class ArloClickableSpan extends ClickableSpan {

        @Override
        public void onClick(View textView) {

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.arlo_green));
            ds.setUnderlineText(false);
        }
    }
}
