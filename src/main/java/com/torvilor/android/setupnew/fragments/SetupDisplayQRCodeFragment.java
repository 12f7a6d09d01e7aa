/*
 * Shows a set of QR code bitmaps one at a time. The flow produces them asynchronously through a
 * callback, and a progress bar is shown meanwhile. Each next click moves to the following image.
 * Only after the last image does the base next handling run, and the index is reset to the first
 * image.
 */
package com.torvilor.android.setupnew.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvilor.android.R;
import com.torvilor.android.setupnew.flow.IShowQRCodeFlow;
import com.torvilor.android.setupnew.flow.QRCodeCallback;

import java.util.List;

public class SetupDisplayQRCodeFragment extends SetupSimpleFragment implements QRCodeCallback {

    /**
     * Kept on the fragment, so a view recreated on the same instance reuses the bitmaps instead of
     * requesting them again.
     */
    private List<Bitmap> mBitmapList;
    private int mCurrentIndex = 0;
    private ImageView mImageView;
    private View mProgressBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout contentMiddle = (LinearLayout) contentView.findViewById(R.id.setup_fragment_main_content_container);
        contentMiddle.setGravity(Gravity.CENTER);
        View mainContentView = inflater.inflate(R.layout.setup_display_qr_code_layout, null);
        setMainContentView(mainContentView);
        mImageView = (ImageView) mainContentView.findViewById(R.id.setup_display_qr_code_imageview);
        mProgressBar = mainContentView.findViewById(R.id.setup_display_qr_code_progressbar);

        // A cached image is shown when the index is valid. Otherwise a flow implementing
        // IShowQRCodeFlow is asked for codes, and any other flow shows nothing.
        if (mBitmapList != null && mBitmapList.size() > mCurrentIndex) {
            mImageView.setImageBitmap(mBitmapList.get(mCurrentIndex));
        } else if (setupFlow instanceof IShowQRCodeFlow) {
            setLoading(true);
            ((IShowQRCodeFlow) setupFlow).getQRCode(this);
        }

        return contentView;
    }

    @Override
    public void onQRCodeReady(List<Bitmap> bitmapList) {
        mBitmapList = bitmapList;
        mCurrentIndex = 0;
        if (mBitmapList != null && mBitmapList.size() > mCurrentIndex) {
            // Posting to the view runs the image update on the UI thread, whatever thread delivers
            // the callback.
            mImageView.post(() -> mImageView.setImageBitmap(mBitmapList.get(mCurrentIndex)));
        }
        setLoading(false);
    }

    @Override
    protected void onNextClick() {
        // Example with three bitmaps: clicks move the index from 0 to 1 and from 1 to 2. The third
        // click resets it to 0 and runs the base next handling.
        if (mBitmapList != null && mCurrentIndex < mBitmapList.size() - 1) {
            mCurrentIndex++;
            mImageView.post(() -> mImageView.setImageBitmap(mBitmapList.get(mCurrentIndex)));
        } else {
            mCurrentIndex = 0;
            super.onNextClick();
        }
    }

    private void setLoading(boolean isLoading) {
        mProgressBar.post(() -> mProgressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE));
        mImageView.post(() -> mImageView.setVisibility(isLoading ? View.GONE: View.VISIBLE));
        // Next stays disabled until the codes arrive.
        setNextButtonEnabled(!isLoading);
    }
}
