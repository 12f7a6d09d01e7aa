/*
 * Runs one fingerprint authentication at a time and reports the outcome. Success goes to the
 * Callback, while errors, help hints and failed scans are shown in red in the given text view.
 * startListening must come before any result, and stopListening ends the session. The
 * mSelfCancelled flag links the two, so the error raised by a requested cancel is not shown.
 * Platform calls are gated by the USE_FINGERPRINT permission and the VuezoneModel check.
 */
package com.torvilor.android.fingerprint;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.VisibleForTesting;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.VuezoneModel;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * True from stopListening until the next startListening; package-visible for tests.
     */
    @VisibleForTesting
    boolean mSelfCancelled;
    private final FingerprintManager mFingerprintManager;
    /**
     * Null until startListening and again after stopListening; a new signal is made for each
     * session because a cancelled signal stays cancelled.
     */
    private CancellationSignal mCancellationSignal;
    private final Callback mCallback;
    private final TextView mErrorTextView;

    public FingerprintHelper(FingerprintManager fingerprintManager, TextView errorTextView, Callback callback) {
        mFingerprintManager = fingerprintManager;
        mErrorTextView = errorTextView;
        mCallback = callback;
    }

    /**
     * True only when the permission is granted, hardware is present and at least one fingerprint
     * is enrolled; without the permission the hardware checks are not made.
     */
    public boolean isFingerprintAuthAvailable() {
        int checkSelfPermission = ContextCompat.checkSelfPermission(AppSingleton.getInstance(), Manifest.permission.USE_FINGERPRINT);

        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            return mFingerprintManager.isHardwareDetected() && mFingerprintManager.hasEnrolledFingerprints();
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAuthAvailable()) return;

        int checkSelfPermission = ContextCompat.checkSelfPermission(AppSingleton.getInstance(), Manifest.permission.USE_FINGERPRINT);

        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED && VuezoneModel.isFingerprintAPIAvailable()) {
            mCancellationSignal = new CancellationSignal();
            mSelfCancelled = false;

            // Uses flags 0 and a null handler; results come back through the callback methods of
            // this object.
            mFingerprintManager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void stopListening() {
        if (VuezoneModel.isFingerprintAPIAvailable() && mCancellationSignal != null) {
            // Set before cancel so that onAuthenticationError ignores the cancellation error that
            // follows.
            mSelfCancelled = true;

            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        if (!mSelfCancelled) {
            showError(errString);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help hints are shown even after a requested cancel, unlike errors.
        showError(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showError(AppSingleton.getInstance().getResources().getString(R.string.login_info_dialog_fingerprint_label_fingerprint_scan_failed));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        mCallback.onAuthenticated();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void showError(CharSequence error) {
        if (VuezoneModel.isFingerprintAPIAvailable()) {
            mErrorTextView.setVisibility(View.VISIBLE);
            mErrorTextView.setText(error);
            mErrorTextView.setTextColor(AppSingleton.getInstance().getColor(R.color.arlo_alert_red));
        }
    }

    public interface Callback {

        void onAuthenticated();

        void onError();
    }

    /**
     * Holds the manager so helpers can be built later, once the views and callback are ready.
     */
    public static class FingerprintHelperBuilder {
        private final FingerprintManager mFingerPrintManager;

        public FingerprintHelperBuilder(FingerprintManager mFingerPrintManager) {
            super();
            this.mFingerPrintManager = mFingerPrintManager;
        }

        public FingerprintHelper build(ImageView icon, TextView errorTextView,
                                       Callback callback) {
            return new FingerprintHelper(mFingerPrintManager, errorTextView, callback);
        }
    }
}
