/*
 * Abstract base for QR-code scanning pages. It inflates the subclass's layout, wires the title,
 * action buttons and navigation icons, and starts a single-shot barcode decode once camera
 * permission is granted. Decoded text is handed to an IScanQRCodeFlow. The page then shows the
 * outcome through the border color and description, and after a failure it restarts decoding after
 * a delay. Subclasses supply the layout and can change the image or button views.
 */
package com.torvilor.android.setupnew.fragments;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.torvilor.android.R;
import com.torvilor.android.setupnew.RequestPermissionsCompatActivity;
import com.torvilor.android.setupnew.flow.IScanQRCodeFlow;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloTextView;

import java.util.List;

public abstract class SetupScanQRCodeFragment extends SetupNewBaseFragment implements BarcodeCallback {

    /**
     * Milliseconds to wait after a failed scan result before decoding starts again.
     */
    private static final int SCANNING_RESTART_DELAY = 2000;

    private View scanBorderRectangle;
    private ArloTextView descriptionTextView;
    private ArloTextView primaryActionTextView;
    private ArloTextView secondaryActionTextView;

    private CompoundBarcodeView mBarcodeView;
    private View qrProgressBar;
    /**
     * Set when camera permission is refused. Nothing here resets it, so afterwards onResume no
     * longer requests permission or starts decoding for this fragment instance.
     */
    private boolean isPermissionDenied;
    private ImageView findQRCode;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The subclass layout must contain every id looked up below, because the results are used
        // without null checks.
        View v = inflater.inflate(getLayoutResource(), null);
        ArloTextView title = v.findViewById(R.id.setup_text_title);
        title.setTypeface(AppTypeface.BOLD);
        title.setText(setupPageModel.getTitle());

        descriptionTextView = v.findViewById(R.id.setup_text_description);

        primaryActionTextView = v.findViewById(R.id.setup_fragment_button_continue);
        primaryActionTextView.setOnClickListener(view -> onNextClick());
        primaryActionTextView.setTypeface(AppTypeface.BOLD);

        secondaryActionTextView = v.findViewById(R.id.setup_fragment_text_secondary_action);
        secondaryActionTextView.setOnClickListener(view -> onSecondaryActionClick());
        secondaryActionTextView.setTypeface(AppTypeface.MEDIUM);

        ImageView leftNavigationImageView = v.findViewById(R.id.setup_image_back);
        leftNavigationImageView.setColorFilter(Color.WHITE);
        leftNavigationImageView.setOnClickListener(view -> onBackClick());
        leftNavigationImageView.setVisibility(setupPageModel.isBackNavigationAvailable() ? View.VISIBLE : View.GONE);

        ImageView rightNavigationImageView = v.findViewById(R.id.setup_image_help);
        rightNavigationImageView.setColorFilter(Color.WHITE);
        rightNavigationImageView.setOnClickListener(view -> onHelpClick());
        rightNavigationImageView.setVisibility(setupPageModel.isHelpVisible() ? View.VISIBLE : View.GONE);
        findQRCode = v.findViewById(R.id.ivFindQRCode);

        scanBorderRectangle = v.findViewById(R.id.setup_qr_rectangle);
        mBarcodeView = v.findViewById(R.id.zxing_barcode_scanner);

        qrProgressBar = v.findViewById(R.id.setup_qr_progressbar);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets the border to white (null) and the description to the model's text,
        // clearing the shown result of any earlier scan.
        mBarcodeView.resume();
        setScanBorderSuccess(null);
        setDescription(setupPageModel.getDescription());
        if (!isPermissionDenied) {
            isPermissionDenied = false;
            // The helper runs decodeSingle only when CAMERA is granted and calls
            // onPermissionDenied otherwise. If the host is not a RequestPermissionsCompatActivity,
            // decoding never starts.
            if (getActivity() instanceof RequestPermissionsCompatActivity) {
                ((RequestPermissionsCompatActivity) getActivity()).checkPermissionsAndRun(getString(R.string.system_setup_bridge_scan_qr_code_permissions_text),
                        () -> mBarcodeView.decodeSingle(this), this::onPermissionDenied, Manifest.permission.CAMERA);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mBarcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // decodeSingle stops after one barcode. If the flow is not an IScanQRCodeFlow, the result
        // is ignored and scanning does not resume.
        if (setupFlow instanceof IScanQRCodeFlow) {
            setLoading(true);
            ((IScanQRCodeFlow) setupFlow).onQRCodeScanned(result.getText(), (isSuccess, message) -> {
                setLoading(false);
                setScanBorderSuccess(isSuccess);
                setDescription(message);

                // Only a failed result restarts decoding, after SCANNING_RESTART_DELAY (2000 ms).
                // After a success the scanner stays idle, leaving the flow to move on.
                if (!isSuccess) {
                    mBarcodeView.postDelayed(() -> mBarcodeView.decodeSingle(this), SCANNING_RESTART_DELAY);
                }
            });
        }
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
        //don't handle
    }

    public void onPermissionDenied() {
        isPermissionDenied = true;
        // Leaves the page 500 ms later through onBackClick, which still obeys the page's
        // back-navigation flag.
        new Handler().postDelayed(this::onBackClick, 500);
    }

    private void setLoading(boolean isLoading) {
        // Changes are posted to each view's queue, so they run on the UI thread whichever thread
        // calls this. The progress bar and the description are shown one at a time: loading shows
        // the bar and hides the text.
        qrProgressBar.post(() -> qrProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE));
        descriptionTextView.post(() -> descriptionTextView.setVisibility(isLoading ? View.GONE : View.VISIBLE));
    }

    private void setScanBorderSuccess(Boolean isSuccess) {
        // null gives the neutral white border, true gives green and false gives red.
        scanBorderRectangle.post(() -> {
            if (isSuccess == null) {
                scanBorderRectangle.setBackgroundResource(R.drawable.rectangle_qr_scanner_white);
            } else if (isSuccess) {
                scanBorderRectangle.setBackgroundResource(R.drawable.rectangle_qr_scanner_green);
            } else {
                scanBorderRectangle.setBackgroundResource(R.drawable.rectangle_qr_scanner_red);
            }
        });
    }

    protected void setDescription(@Nullable String description) {
        // A null or empty message hides the description instead of showing blank text.
        if (description != null && !description.isEmpty()) {
            descriptionTextView.post(() -> {
                descriptionTextView.setText(description);
                descriptionTextView.setVisibility(View.VISIBLE);
            });
        } else {
            descriptionTextView.post(() -> descriptionTextView.setVisibility(View.GONE));
        }
    }

    protected void onNextClick() {
        setupFlow.getFlowHandler().onNext();
    }

    protected void onHelpClick() {
        setupFlow.getFlowHandler().onHelp();
    }

    protected void onSecondaryActionClick() {
        setupFlow.getFlowHandler().onSecondaryAction();
    }

    protected ArloTextView getPrimaryActionTextView() {
        return primaryActionTextView;
    }

    protected ArloTextView getSecondaryActionTextView() {
        return secondaryActionTextView;
    }

    protected void setImage(int resourceId) {
        findQRCode.setImageResource(resourceId);
    }

    /**
     * Layout used in onCreateView. It must hold the title, buttons, navigation icons, QR image,
     * border, scanner and progress bar ids.
     */
    @LayoutRes
    protected abstract int getLayoutResource();
}
