/*
 * Shows a teaching tooltip as a full-screen translucent dialog that dims the activity behind it
 * and holds a title, a message, an image, a "don't show again" checkbox and an OK button.
 * newInstance fills the fields directly, onCreateDialog builds the views and wires OK, onStart
 * stretches and dims the window, and onResume calls positionEducationalLayer. That method waits
 * for the next layout pass and then moves the image, the content panel and the two pointer arrows
 * to match the anchor view's place on screen. Closing by OK or by cancel marks the item if the box
 * is checked, clears shown and informs clickListener.
 */
package com.torvilor.android.educational;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvilor.android.R;
import com.torvilor.android.fragment.CameraViewFragment;
import com.torvilor.android.logger.Log;
import com.torvilor.android.modes.ModeViewFragment;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppTypeface;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloCheckBox;
import com.torvilor.android.widget.ArloTextView;

public class EducationalLayerFragment extends DialogFragment {

    private EducationalLayerItem mEducationalLayerItem;
    private ArloCheckBox mDontShowAgainCheckBox;
    private IEducationalLayerClickListener clickListener;
    private boolean bCheckBoxChecked;
    private ImageView mTopPointerView;
    private ImageView mBottomPointerView;
    /**
     * View the layer points at. When null, the layer is centred and both pointer arrows are
     * hidden.
     */
    private View anchorView;
    /**
     * True puts the content panel below the image with the top pointer. False puts it above the
     * image with the bottom pointer.
     */
    private boolean showBelow;
    private View contentView;
    private View parentView;
    private ImageView mEducationalImage;
    /**
     * Set in onCreateDialog. isLandscape, by contrast, is read again on every
     * positionEducationalLayer call.
     */
    private boolean isTablet = false;
    private boolean isLandscape = false;
    private Drawable playerControlsTabletLandscape = null;
    private int contentViewOriginalWidth = 0;
    private float contentViewOriginalX = 0;
    private boolean bContentWidthSaved = false;
    private LinearLayout.LayoutParams layoutParamsSaved = null;
    /**
     * True from positionEducationalLayer until the OK button is clicked or the layer is cancelled.
     */
    public boolean shown = false;
    /**
     * Host fragment. Whether it is a CameraViewFragment or a ModeViewFragment picks which tablet
     * layout case positionEducationalLayer applies.
     */
    private Fragment frag = null;

    /**
     * The item, anchor, listener and host are stored only in fields, not in the arguments bundle,
     * so a system-recreated instance has none of them; onCreate handles that case.
     */
    public static EducationalLayerFragment newInstance(EducationalLayerItem item, View view, boolean showBelow, IEducationalLayerClickListener clickListener, boolean bCheckBoxChecked, Fragment frag) {
        EducationalLayerFragment fragment = new EducationalLayerFragment();
        fragment.mEducationalLayerItem = item;
        fragment.anchorView = view;
        fragment.showBelow = showBelow;
        fragment.clickListener = clickListener;
        fragment.bCheckBoxChecked = bCheckBoxChecked;
        fragment.frag = frag;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (rotation, process restore) with the empty constructor, the
        // layer has no item, anchor or listener: it is removed, and its screen shows it again.
        if (mEducationalLayerItem == null) {
            // Turning off dialog mode keeps onCreateDialog from running, since it reads the
            // missing item straight away.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        isTablet = AppSingleton.getInstance().isTablet();
        // The translucent theme lets the dimmed activity show around the panel. onStart later
        // resizes the window to fill the screen.
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        parentView = inflater.inflate(R.layout.educational_layer_layout, null);
        contentView = parentView.findViewById(R.id.llEducationalLayerDialog);

        mTopPointerView = (ImageView) parentView.findViewById(R.id.tooltip_pointer_up);
        mBottomPointerView = (ImageView) parentView.findViewById(R.id.tooltip_pointer_down);
        mEducationalImage = (ImageView) parentView.findViewById(R.id.ivEducationalImage);
        if (mEducationalLayerItem.getEducationalImage() != null) {
            mEducationalImage.setImageDrawable(mEducationalLayerItem.getEducationalImage());
        }

        dialog.getWindow().setContentView(parentView);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;

        // Outside touches do not dismiss. The OK button and a cancel report to clickListener
        // and clear shown.
        dialog.setCanceledOnTouchOutside(false);

        ArloTextView titleEducation = (ArloTextView) parentView.findViewById(R.id.educational_dialog_tv_title);
        titleEducation.setText(mEducationalLayerItem.getTitle());
        ArloTextView messageEducation = (ArloTextView) parentView.findViewById(R.id.educational_dialog_tv_message);
        messageEducation.setText(mEducationalLayerItem.getMessage());
        mDontShowAgainCheckBox = (ArloCheckBox) parentView.findViewById(R.id.educational_dialog_checkbox_dont_show_again);
        // The checkbox starts in the state the caller passed. Its state at close time is what is
        // stored and reported.
        mDontShowAgainCheckBox.setChecked(bCheckBoxChecked);
        mDontShowAgainCheckBox.setButtonDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.selector_educational_checkbox));
        ArloButton closeButton = (ArloButton) parentView.findViewById(R.id.educational_dialog_ok_button);
        closeButton.setTypeface(AppTypeface.BOLD);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not cancel the dialog, so onCancel is not reached from this path
                // and the listener is told exactly once per OK.
                if (mDontShowAgainCheckBox.isChecked()) {
                    mEducationalLayerItem.setDontShowAgain();
                }
                dialog.dismiss();
                shown = false;
                if (clickListener != null) {
                    clickListener.onEducationalLayerClickListener(mEducationalLayerItem, mDontShowAgainCheckBox.isChecked());
                }
            }
        });

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancel (for example the back key, since outside touches are ignored) mirrors the OK
        // handler: it marks the item, clears shown and reports the checkbox state.
        if (mDontShowAgainCheckBox.isChecked()) {
            mEducationalLayerItem.setDontShowAgain();
        }
        shown = false;
        if (clickListener != null) {
            clickListener.onEducationalLayerClickListener(mEducationalLayerItem, mDontShowAgainCheckBox.isChecked());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();

        // The window covers the whole screen, and the activity behind it is dimmed by 0.75 on the
        // 0 to 1 dim scale.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        windowParams.dimAmount = 0.75f;
        window.setAttributes(windowParams);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the layer is placed again after the fragment returns to the
        // foreground.
        positionEducationalLayer();
    }

    /**
     * Needs the views from onCreateDialog. Sizes are only known after layout, so the work runs in
     * a one-shot global layout listener. The listener removes itself first, so each call places
     * the layer once.
     */
    public void positionEducationalLayer() {
        isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        shown = true;

        if (anchorView == null) {   // if there's no anchorView, center the EducationalLayerFragment and hide the pointer views
            mTopPointerView.setVisibility(View.GONE);
            mBottomPointerView.setVisibility(View.GONE);

            // On phones without an anchor, the layout's own centring is kept and only the pointers
            // are hidden.
            if (isTablet) {
                ViewTreeObserver vto = contentView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        if (isLandscape) {
                            Log.d("EducationalLayerFragment", "APD - setting for Tablet Landscape");
                            Display display = getDialog().getWindow().getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            int width = size.x;
                            // Half the screen less 20dp on each side, centred. Example: 1600 px
                            // wide at density 2 gives (1600 - 80) / 2 = 760 px, with x = (1600 -
                            // 760) / 2 = 420.
                            int contentWidth = (width - dpToPx(40))/2;

                            contentView.getLayoutParams().width = contentWidth;
                            contentView.setX((width - contentWidth)/2);
                            contentView.requestLayout();
                        } else {
                            Display display = getDialog().getWindow().getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            int width = size.x;
                            Log.d("EducationalLayerFragment", "APD - setting for Tablet Portrait: " + width);
                            // Portrait fills the width less 20dp margins. Example: 800 px at
                            // density 2 gives x = 40 and width 720.
                            contentView.setX(dpToPx(20));
                            contentView.getLayoutParams().width = width - dpToPx(40);
                            contentView.requestLayout();
                        }
                    }
                });
            }
        } else {
            if (mEducationalImage != null) {
                ViewTreeObserver vto = mEducationalImage.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mEducationalImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        int[] location = new int[2];
                        // The anchor's screen position is shifted by the item's own offsets, which
                        // are given in dp.
                        anchorView.getLocationOnScreen(location);
                        float anchorViewX = location[0] + dpToPx(mEducationalLayerItem.getOffsetX());    // distance from left
                        float anchorViewY = location[1]+ dpToPx(mEducationalLayerItem.getOffsetY());     // distance from top
                        Log.d("EducationalLayerFragment", "APD - anchorView coord: " + anchorViewX + " " + anchorViewY);

                        if (showBelow) { // if the layer needs to show below the anchor view

                            mEducationalImage.setX(anchorViewX);
                            // The image's top goes one anchor-height above anchorViewY. Example:
                            // an anchor at y = 300 that is 100 px tall puts the image at y = 200.
                            mEducationalImage.setY(anchorViewY - anchorView.getHeight());
                            Log.d("EducationalLayerFragment", "APD - mEducationalImage coord: " + mEducationalImage.getX() + " " +
                                    mEducationalImage.getY() + " " + mEducationalImage.getWidth() + " " + mEducationalImage.getHeight());

                            // content goes below the image, leaving room for the pointer
                            contentView.setY(mEducationalImage.getY()+mEducationalImage.getHeight() + mTopPointerView.getHeight());
                            // anchor view is within 15dp of the right side of the content view, so line pointer up with right edge of contentview - 15dp
                            if (anchorViewX > contentView.getX()+contentView.getWidth() - mTopPointerView.getWidth() - dpToPx(15)) {
                                // Clamps the pointer inside the panel. Example: panel x = 40,
                                // width 720, pointer 30 px and 15dp = 30 px give a limit of 700,
                                // so an anchor at x = 710 gets a pointer at x = 700.
                                mTopPointerView.setX(contentView.getX()+contentView.getWidth() - mTopPointerView.getWidth() - dpToPx(15));
                            } else {    // otherwise, place the pointer slightly left of the image's center
                                mTopPointerView.setX(mEducationalImage.getX() + mEducationalImage.getWidth()/2 - mTopPointerView.getWidth());
                            }
                            // The pointer's bottom edge meets the panel's top edge.
                            mTopPointerView.setY(contentView.getY() - mTopPointerView.getHeight());

                        } else {        // the layer needs to show above the anchor view

                            // PlayerControls on a tablet in portrait: center the image over the anchor view
                            if (mEducationalLayerItem.itemType == EducationalLayerItem.EducationalLayerItemType.PlayerControls && isTablet && !isLandscape && frag != null && frag instanceof CameraViewFragment) {
                                // Centres the image on the anchor. Example: a 400 px anchor and a
                                // 200 px image shift the image 100 px right of anchorViewX.
                                mEducationalImage.setX(anchorViewX + (anchorView.getWidth() - mEducationalImage.getWidth())/2);
                            } else if (mEducationalLayerItem.itemType == EducationalLayerItem.EducationalLayerItemType.PlayerControls && isTablet && isLandscape && frag != null && frag instanceof CameraViewFragment) {
                                mEducationalImage.setX(anchorViewX);
                                // In this case the image is also stretched to the anchor's width.
                                mEducationalImage.getLayoutParams().width = anchorView.getWidth();
                                mEducationalImage.requestLayout();
                            } else {
                                mEducationalImage.setX(anchorViewX);
                            }

                            // The bottom of the image lines up with the bottom of the shifted
                            // anchor.
                            mEducationalImage.setY(anchorViewY + anchorView.getHeight()-mEducationalImage.getHeight());

                            // content goes above the image, with the pointer between them
                            if (isTablet && isLandscape) {
                                // Only tablet landscape leaves a gap the height of the pointer
                                // between the panel and the image. Elsewhere the panel's bottom
                                // meets the image's top.
                                contentView.setY(mEducationalImage.getY() - contentView.getHeight() - mBottomPointerView.getHeight());
                            } else {
                                contentView.setY(mEducationalImage.getY() - contentView.getHeight());
                            }
                            // The left edge of the pointer sits at the image's horizontal centre,
                            // just under the panel.
                            mBottomPointerView.setX(mEducationalImage.getX() + mEducationalImage.getWidth() / 2);
                            mBottomPointerView.setY(contentView.getY()+contentView.getHeight());
                        }
                        // Visibility follows showBelow alone. The tablet cases below may still
                        // move the panel and pointers after this.
                        mTopPointerView.setVisibility(showBelow? View.VISIBLE: View.GONE);
                        mBottomPointerView.setVisibility(showBelow? View.GONE: View.VISIBLE);

                        Log.d("EducationalLayerFragment", "APD isTablet: " + isTablet + " isLandscape: " + isLandscape + " Fragment: " + ((frag!=null)? frag.getClass().getName():"Frag is NULL"));

                        // Tablet cases adjust the placement above, chosen by host fragment class,
                        // orientation and item type. Only the first matching branch runs, so the
                        // camera landscape case wins over the generic landscape one.
                        if (isTablet && isLandscape && frag != null && frag instanceof CameraViewFragment) {
                            Display display = getDialog().getWindow().getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            int width = size.x;
                            int contentWidth = (width - dpToPx(40))/2;
                            int xOffset = dpToPx(20);

                            // Unlike the other landscape cases, the half-width panel is pinned
                            // 20dp from the left instead of centred.
                            contentView.setX(xOffset);
                            contentView.getLayoutParams().width = contentWidth;
                            contentView.requestLayout();
                        } else if (isTablet && frag != null && frag instanceof ModeViewFragment && mEducationalLayerItem.itemType == EducationalLayerItem.EducationalLayerItemType.EditMode) {
                            // Top of the panel, in dp: 170 in landscape and 210 in portrait.
                            int dpHeight = 170;

                            Display display = getDialog().getWindow().getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            int width = size.x;
                            int contentWidth = (width - dpToPx(40))/2;
                            int xOffset = dpToPx(10);

                            if (!isLandscape) {
                                contentWidth = width - dpToPx(40);
                                dpHeight = 210;
                            }
                            contentView.getLayoutParams().width = contentWidth;
                            // Right-aligned with a 10dp margin. Example: 1600 px at density 2
                            // gives width 760 and x = 1600 - 760 - 20 = 820, with y = 340.
                            contentView.setX(width - contentWidth - xOffset);
                            contentView.setY(dpToPx(dpHeight));
                            contentView.requestLayout();

                            Log.d("EducationalLayerFragment", "APD contentView coords: " + contentView.getX() + " " + contentView.getY());
                            mEducationalImage.setX(width - mEducationalImage.getWidth() - xOffset);
                            // getY reads the value just set, so the image sits above the panel,
                            // leaving room for the top pointer between them.
                            mEducationalImage.setY(contentView.getY() - mTopPointerView.getHeight() - mEducationalImage.getHeight());

                            // The pointer is placed from the screen's right edge, about under the
                            // centre of the right-aligned image.
                            mTopPointerView.setX(width - mEducationalImage.getWidth()/2 - dpToPx(25));
                            mTopPointerView.setY(contentView.getY() - mTopPointerView.getHeight());
                        } else if (isTablet && frag != null && frag instanceof ModeViewFragment && mEducationalLayerItem.itemType == EducationalLayerItem.EducationalLayerItemType.GeofencingModeInfo) {
                            // Top of the panel, in dp: 60 in landscape and 100 in portrait. The
                            // panel is centred horizontally.
                            int dpHeight = 60;

                            Display display = getDialog().getWindow().getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            int width = size.x;
                            int contentWidth = (width - dpToPx(40))/2;

                            if (!isLandscape) {
                                contentWidth = width - dpToPx(40);
                                dpHeight = 100;
                            }
                            contentView.getLayoutParams().width = contentWidth;
                            contentView.setX((width - contentWidth)/2);
                            contentView.setY(dpToPx(dpHeight));
                            contentView.requestLayout();

                            Log.d("EducationalLayerFragment", "APD contentView coords: " + contentView.getX() + " " + contentView.getY());
                            mEducationalImage.setX((width - mEducationalImage.getWidth())/2);
                            // The image goes below the panel, with a gap of twice the bottom
                            // pointer's height.
                            mEducationalImage.setY(contentView.getY() + mBottomPointerView.getHeight()*2 + contentView.getHeight());

                            // This reduces to about the screen centre less half the pointer.
                            // Example: width 1600 and a 30 px pointer give 785.
                            mBottomPointerView.setX((width - contentView.getWidth())/2 + contentView.getWidth()/2 - mBottomPointerView.getWidth()/2);
                            mBottomPointerView.setY(contentView.getY() + contentView.getHeight());
                        } else if (isTablet && isLandscape) {

                            Display display = getDialog().getWindow().getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            int width = size.x;
                            int contentWidth = (width - dpToPx(40))/2;

                            contentView.getLayoutParams().width = contentWidth;
                            Log.d("EducationalLayerFragment", "APD width: " + width + " contentView X set to: " + (width - contentView.getWidth())/2);
                            // The same centred half-width formula as the no-anchor tablet
                            // landscape case.
                            contentView.setX((width - contentWidth)/2);
                            contentView.requestLayout();
                            Log.d("EducationalLayerFragment", "APD contentView X set to: " + contentView.getX());
                        } else if (isTablet && !isLandscape) {
                            Log.d("EducationalLayerFragment", "APD setting contentView to: " + contentViewOriginalWidth + " X: " + contentViewOriginalX);
                            Display display = getDialog().getWindow().getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            int width = size.x;
                            // Full width less 20dp on each side, matching the no-anchor portrait
                            // case.
                            contentView.setX(dpToPx(20));
                            contentView.getLayoutParams().width = width - dpToPx(40);
                            contentView.requestLayout();
                        }
                    }
                });
            }
        }
    }

    public EducationalLayerItem getEducationalLayerItem() {
        return mEducationalLayerItem;
    }

    /**
     * Null until onCreateDialog has run.
     */
    public ArloCheckBox getDontShowAgainCheckBox() {
        return mDontShowAgainCheckBox;
    }

    /**
     * Returns 0 when the fragment has no activity, so every dp margin and offset then becomes 0.
     * The cast truncates: 15dp at density 2.625 is 39.375, which gives 39 px.
     */
    public int dpToPx(float dp) {
        if (getActivity() == null) {
            return 0;
        }

        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getActivity().getResources().getDisplayMetrics()
        );
    }
}
