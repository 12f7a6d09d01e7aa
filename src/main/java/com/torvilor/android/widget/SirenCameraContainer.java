/*
 * Stacks an optional siren widget above an optional video view in a vertical LinearLayout centred
 * inside this widget. Refresh, resize, max-width and orientation calls are forwarded to whichever
 * of the two children is present. In landscape, when a stub is requested and no siren widget is
 * set, an empty view of the small siren height is placed at index 0 instead. Changing either
 * child, refreshing, reorienting or changing the allowance re-runs updateSirenBigWidget. That
 * method lets the siren widget take its big form only when there is no video view.
 */
package com.torvilor.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torvilor.android.R;

import tv.danmaku.ijk.media.widget.VideoViewLayout;

public class SirenCameraContainer extends BaseDeviceWidget {

    private VideoViewLayout mVideoViewLayout;
    private SirenWidget mSirenWidget;
    private LinearLayout mContainer;
    private View mSirenStubView;
    /**
     * Read only on landscape orientation changes; setting it adds or removes no stub by itself.
     */
    private boolean isSirenStubNeeded = false;
    private boolean isBigSirenWidgetAllowed = false;

    public SirenCameraContainer(Context context) {
        super(context);
        setup();
    }

    public SirenCameraContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public void setSirenStubNeeded(boolean stubNeeded) {
        isSirenStubNeeded = stubNeeded;
    }

    /**
     * The inner container is WRAP_CONTENT and centred, so the stacked children determine its size.
     */
    private void setup() {
        mContainer = new LinearLayout(getContext());
        mContainer.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mContainer, params);
    }

    /**
     * Removes the previous siren widget first, so passing null just clears it. Inserting at index
     * 0 places the widget above any video view; the plain addView covers an empty container.
     */
    public void setSirenWidget(SirenWidget sirenWidget) {
        if(mSirenWidget != null) {
            mContainer.removeView(mSirenWidget);
        }
        mSirenWidget = sirenWidget;

        if(sirenWidget != null) {
            if(mContainer.getChildAt(0) == null) {
                mContainer.addView(mSirenWidget);
            } else {
                mContainer.addView(mSirenWidget, 0);
            }
        }


        updateSirenBigWidget();
    }


    /**
     * Replaces the video view; a new one is appended after the siren widget, and one already in
     * the container is left where it is.
     */
    public void setVideoViewLayout(VideoViewLayout videoView) {
        if(mVideoViewLayout != null) {
            mContainer.removeView(mVideoViewLayout);
        }
        mVideoViewLayout = videoView;

        // a view can have only one parent, so detach it from its previous parent first
        if (mVideoViewLayout != null && mVideoViewLayout.getParent() != mContainer) {
            if (mVideoViewLayout.getParent() != null) {
                ((ViewGroup) mVideoViewLayout.getParent()).removeView(mVideoViewLayout);
            }
            mContainer.addView(mVideoViewLayout);
        }

        updateSirenBigWidget();
    }

    @Override
    public void refresh() {
        if(mSirenWidget != null) {
            mSirenWidget.refresh();
        }

        if(mVideoViewLayout != null) {
            mVideoViewLayout.refresh();
        }

        updateSirenBigWidget();
    }


    public VideoViewLayout getVideoViewLayout() {
        return mVideoViewLayout;
    }

    public SirenWidget getSirenWidget() {
        return mSirenWidget;
    }


    /**
     * Detaches both children but keeps the references, so the getters still return them; a stub
     * view, if present, stays in the container.
     */
    public void removeChildren() {

        if(mSirenWidget != null) {
            mContainer.removeView(mSirenWidget);
        }

        if(mVideoViewLayout != null) {
            mContainer.removeView(mVideoViewLayout);
        }
    }



    /**
     * Requires GridLayout.LayoutParams, because the cast fails for any other type; the width
     * becomes WRAP_CONTENT so the content drives it.
     */
    @Override
    public void resetWidth() {
        GridLayout.LayoutParams params = (GridLayout.LayoutParams)getLayoutParams();
        if(params != null) {
            params.width = GridLayout.LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);
        }
    }

    /**
     * Both size hooks return the fixed value -20 whatever the argument.
     */
    @Override
    protected int getHeightForWidth(int width) {
        return -20;
    }

    @Override
    protected int getWidthForHeight(int height) {
        return -20;
    }

    /**
     * Updates the big flag before forwarding, so the siren widget's own onOrientationChanged reads
     * the current size mode. Portrait then drops any stub. Landscape adds the stub once at index
     * 0, but only when one is requested and no siren widget exists; otherwise it removes the stub.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        updateSirenBigWidget();

        if(mSirenWidget != null) {
            mSirenWidget.onOrientationChanged(orientation);
        }

        if(mVideoViewLayout != null) {
            mVideoViewLayout.onOrientationChanged(orientation);
        }

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if(mSirenStubView != null) {
                    mContainer.removeView(mSirenStubView);
                    mSirenStubView = null;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if(isSirenStubNeeded && mSirenWidget == null) {
                    if(mSirenStubView == null) {
                        mSirenStubView = new View(getContext());
                        // stub takes the height of a small siren widget
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, getResources().getDimensionPixelSize(R.dimen.siren_widget_small_height));
                        params.setMargins(0,0,0,0);
                        mSirenStubView.setLayoutParams(params);
                        mContainer.addView(mSirenStubView, 0);
                    }
                } else {
                    if(mSirenStubView != null) {
                        mContainer.removeView(mSirenStubView);
                        mSirenStubView = null;
                    }
                }
                break;
        }
    }

    /**
     * The big form is used only when it is allowed and there is no video view; for example,
     * allowed with a video present gives false.
     */
    private void updateSirenBigWidget() {
        if(mSirenWidget != null) {
            mSirenWidget.setBigWidget(mVideoViewLayout == null && isBigSirenWidgetAllowed);
        }
    }

    public boolean isBigSirenWidgetAllowed() {
        return isBigSirenWidgetAllowed;
    }

    public void setBigSirenWidgetAllowed(boolean bigSirenWidgetAllowed) {
        this.isBigSirenWidgetAllowed = bigSirenWidgetAllowed;
        updateSirenBigWidget();
    }

    /**
     * Runs the base resize first, then each present child's resize; setMaxWidth below follows the
     * same order.
     */
    @Override
    public void onResize() {
        super.onResize();
        if(mSirenWidget != null) {
            mSirenWidget.onResize();
        }

        if(mVideoViewLayout != null) {
            mVideoViewLayout.onResize();
        }
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        super.setMaxWidth(maxWidth);
        if(mSirenWidget != null) {
            mSirenWidget.setMaxWidth(maxWidth);
        }

        if(mVideoViewLayout != null) {
            mVideoViewLayout.setMaxWidth(maxWidth);
        }
    }
}
