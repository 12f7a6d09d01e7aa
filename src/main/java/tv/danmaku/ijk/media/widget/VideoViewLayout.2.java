package tv.danmaku.ijk.media.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.torvilor.android.R;
import com.torvilor.android.babycam.BabycamWidgetControls;
import com.torvilor.android.camera.BaseStation;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.capabilities.DeviceCapabilities;
import com.torvilor.android.capabilities.OnDeviceCapabilitiesReadyListener;
import com.torvilor.android.geo.OnGeoNotificationDismissListener;
import com.torvilor.android.soundplayer.SoundPlayerActionListener;
import com.torvilor.android.soundplayer.SoundPlayerWidget;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.AppseeUtils;
import com.torvilor.android.utils.ZoomController;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.BaseDeviceWidget;
import com.torvilor.android.widget.PixelUtil;
import com.torvilor.android.widget.ZoomLocationView;

import tv.danmaku.ijk.media.player.IjkPlayerSession;
import tv.danmaku.ijk.media.widget.popupmenu.OnPopupMenuCheckChangeListener;

/**
 * Live-view tile for one camera, built entirely in code. The class has no (Context, AttributeSet)
 * constructor, so it cannot be inflated from XML, and the lint check for that is suppressed.
 */
@SuppressLint("ViewConstructor")
public class VideoViewLayout extends BaseDeviceWidget implements OnDeviceCapabilitiesReadyListener,
        SoundPlayerActionListener, HeaderBar.OnHeaderBarButtonClickedListener,
        OnPopupMenuCheckChangeListener, IjkPlayerSession.OnPlayerSessionChangeListener,
        VideoView.PinchToZoomActionListener, VideoView.OnVideoViewSurfaceChangedListener,
        PlayerBottomBar.ActionListener, PlayerBottomBar.OnInterceptTouchEventListener,
        PlayerHeaderBar.ActionListener, PlayerHeaderBar.OnInterceptTouchEventListener,
        SessionSurfaceView {

    CombinedZoomVideoView mCombinedZoomVideoView;
    private IjkPlayerController controller;

    RelativeLayout view;
    private CameraInfo camera;

    FrameLayout mFrameLayout;
    View viewForeground;
    ArloTextView mTextOffline;
    ArloTextView mTextZoomValue;
    PlayerBottomBar mPlayerBottomBar;
    PlayerHeaderBar mPlayerHeaderBar;
    HeaderBar mHeaderBar;
    LinearLayout bufferingIndicator;
    private Button buttonActivate = null;
    private ArloTextView buttonSideAction = null;
    private boolean isPositionMode = false;
    private boolean bActivityZonesCVRChargerNotificationRequired = false;
    private boolean bActivityZonesNotSetUpNotificationRequired = false;


    View btnPlay;
    ImageView imagePlay;
    /**
     * A field initializer runs after super(context), so getResources() is usable here. This height
     * becomes the top margin of the babycam controls and the sound player, keeping them clear of
     * the header strip.
     */
    private final int playerHeaderBarHeight = getResources().getDimensionPixelSize(R.dimen.device_widget_bottom_bar_height);
    private ArloTextView statusMessage;
    private ImageView alertImageView;
    public boolean bShowTimeline;
    ImageView lastImage;
    private boolean canBeActivated = false;
    private boolean isUseCardView = false;
    private boolean isCardViewInFullScreen = false;
    private CardView cardView;
    private HidePlayButtonTimer mHidePlayButtonTimer = new HidePlayButtonTimer(2000,2000);
    private View mSirenEnabledView;
    private LinearLayout mMessageContainer;
    private Context mContext;

    /**
     * Read once at construction. A later change in the device class is not picked up by an
     * existing tile.
     */
    private boolean isTablet = AppSingleton.getInstance().isTablet();
    private LinearLayout mLeftBottomContainer;

    private ZoomLocationView mZoomLocationView;
    private DeviceCapabilities mDeviceCapabilities;
    private DeviceCapabilities mParentDeviceCapabilities;

    private LinearLayout mActionButtonContainer;

    private ImageView btnUSBStorageAction1;
    private ImageView btnUSBStorageAction2;
    private ImageView btnSDCardStorageAction;
    private ImageView mButtonChargeNotification;
    private ImageView mButtonActivityZonesNotSetUp;

    private View mBottomNotificationView;
    private TextView mBottomNotificationText;
    private ImageView mBottomNotificationImage;
    private OnGeoNotificationDismissListener onGeoNotificationDismissListener;

    private BabycamWidgetControls mBabycamControls;

    private SoundPlayerWidget mSoundPlayerWidget;

    private View mDismissibleNotificationView;
    private ArloTextView mDismissibleNotificationText;

    private ZoomController mZoomController;

    private int bar_height_px;

    @SuppressLint("NewApi")
    public VideoViewLayout(Context context, CameraInfo camera,
                           boolean positionMode, boolean playbackMode,
                           boolean canBeActivated, boolean isUseCardView) {
        super(context);
        // The bottom bar only gets space in plain live mode. If either positionMode or
        // playbackMode is true, bar_height_px is 0 and every padding or margin built from it
        // collapses to nothing.
        bar_height_px = ((!positionMode && !playbackMode) ? barHeight : 0);
        this.canBeActivated = canBeActivated;
        this.bShowTimeline = playbackMode;
        this.isUseCardView = isUseCardView;
        this.isCardViewInFullScreen = false;
        this.camera = camera;
        if (camera != null) {
            mDeviceCapabilities = camera.getDeviceCapabilities();
            BaseStation parentBase = camera.getParentBasestation();
            // When the camera has no parent base station, mParentDeviceCapabilities stays null.
            if (parentBase != null) {
                mParentDeviceCapabilities = parentBase.getDeviceCapabilities();
            }
            setCameraId(camera.getCameraSerial());
        }
        isPositionMode = positionMode;

         mContext = context;

        setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams cc = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // In card mode the content RelativeLayout is nested inside a CardView with 10dp margins, a
        // 10dp corner radius and 5dp elevation. Otherwise the RelativeLayout is added directly
        // with the same MATCH_PARENT params but no margins.
        if (isUseCardView) {
            cardView = new CardView(context);
            cardView.setRadius(PixelUtil.dpToPx(context, 10));
            cardView.setElevation(PixelUtil.dpToPx(context, 5));

            // With false, CardView adds no inner padding to keep content off the rounded corners,
            // so the black video area runs into them.
            cardView.setPreventCornerOverlap(false);

            int margin = PixelUtil.dpToPx(context, 10);

            cc.setMargins(margin, margin, margin, margin);

            addView(cardView, cc);

            // content
           view = new RelativeLayout(context);
           view.setBackgroundResource(android.R.color.black);
           FrameLayout.LayoutParams cardLinearLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
           view.setLayoutParams(cardLinearLayoutParams);

           cardView.addView(view);
        } else {
             view = new RelativeLayout(context);
             view.setBackgroundResource(android.R.color.black);
             view.setLayoutParams(cc);

             addView(view);
        }

        mCombinedZoomVideoView = new CombinedZoomVideoView(context);
        mCombinedZoomVideoView.setMediaControlsVisibilityListener(mMediaControlsVisibilityListener);
        mCombinedZoomVideoView.setPinchToZoomActionListener(this);
        // Pinch-to-zoom starts disabled; the view only receives the listener here.
        mCombinedZoomVideoView.setPinchToZoomEnabled(false);
        mCombinedZoomVideoView.getVideoView().setOnSurfaceChangedListener(this);

        //Header Bar
        mHeaderBar = new HeaderBar(camera, context, positionMode);
        mHeaderBar.setOnHeaderBarButtonClickedListener(this);

        mPlayerHeaderBar = new PlayerHeaderBar(context);
        mPlayerHeaderBar.setOnInterceptTouchEventListener(this);
        mPlayerHeaderBar.setActionListener(this);
        mPlayerHeaderBar.setVisibility(GONE);
        mPlayerHeaderBar.setIsTimeline(playbackMode);

        //BottonBar
        mPlayerBottomBar = new PlayerBottomBar(context);
        mPlayerBottomBar.setOnInterceptTouchEventListener(this);
        mPlayerBottomBar.setActionListener(this);

        updateBottomContainers(false);

        if (playbackMode) {
            mHeaderBar.setAlpha(0.8f);
            mHeaderBar.setVisibility(GONE);
        }

        //Buffering indicator
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the root layout params from the XML. That is why
        // explicit params are assigned further down before the view is added.
        bufferingIndicator = (LinearLayout)li.inflate(R.layout.buffering_indicator_layout, null);
        statusMessage = (ArloTextView)bufferingIndicator.findViewById(R.id.buffering_msg);

        AppSingleton.getInstance().makeTag(mCombinedZoomVideoView.getVideoView(), AppSingleton.Prefix.buffering, camera.getDisplayOrder());

        RelativeLayout.LayoutParams fl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mFrameLayout = new FrameLayout(mContext);
        // Bottom padding keeps the video and its overlays above the bottom bar. In position or
        // playback mode it is 0.
        mFrameLayout.setPadding(0, 0, 0, bar_height_px);
        addViewToCard(mFrameLayout, fl);

        // This one LayoutParams instance is shared by the video view and lastImage. Changing it
        // for one changes it for the other.
        FrameLayout.LayoutParams fl1 = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mCombinedZoomVideoView.setLayoutParams(fl1);
        // FrameLayout draws later children on top, so the add order is the stacking order. From
        // bottom to top: video, last image, 60% black foreground, siren strip, zoom label,
        // bottom-left container, buffering indicator.
        mFrameLayout.addView(mCombinedZoomVideoView);

        // last image
        lastImage = new ImageView(mContext);
        AppseeUtils.markViewAsSensitive(lastImage);
        lastImage.setLayoutParams(fl1);
        mFrameLayout.addView(lastImage);

        //View foreground
        viewForeground = new View(mContext);
        viewForeground.setBackgroundColor(ContextCompat.getColor(mContext, R.color.arlo_black));
        viewForeground.setAlpha(0.6f);
        mFrameLayout.addView(viewForeground);

        // The strip height is 6 raw pixels, not dp, so it looks thinner on denser screens.
        FrameLayout.LayoutParams lp_siren_enabled = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 6);
        lp_siren_enabled.gravity = Gravity.BOTTOM;

        mSirenEnabledView = new View(mContext);
        mSirenEnabledView.setLayoutParams(lp_siren_enabled);
        mSirenEnabledView.setBackgroundResource(R.color.arlo_alert_red);
        mSirenEnabledView.setVisibility(GONE);
        mFrameLayout.addView(mSirenEnabledView);

        RelativeLayout.LayoutParams layoutParamsRel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        layoutParamsRel.addRule(RelativeLayout.CENTER_IN_PARENT);

        mMessageContainer = new LinearLayout(mContext);
        mMessageContainer.setGravity(Gravity.CENTER);
        mMessageContainer.setOrientation(LinearLayout.VERTICAL);
        mMessageContainer.setLayoutParams(layoutParamsRel);
        // In timeline mode the message block is centred over the full height. Otherwise it is
        // lifted by the bar height.
        mMessageContainer.setPadding(0, 0, 0, (bShowTimeline) ? 0 : bar_height_px);

        //play button
        btnPlay = inflate(mContext, R.layout.play_live_button_layout, null);
        imagePlay = (ImageView) btnPlay.findViewById(R.id.button_play_live_imageview);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        AppSingleton.getInstance().makeTag(btnPlay, AppSingleton.Prefix.startstream, camera.getDisplayOrder());

        btnPlay.setVisibility(GONE);
        // The geo notification is always dismissed first. If playing, the hide timer is cancelled
        // and a running spotlight is switched off before pausing. The analytics event is sent even
        // when there is no controller.
        btnPlay.setOnClickListener(v -> {
            if (onGeoNotificationDismissListener != null) {
                onGeoNotificationDismissListener.onGeoNotificationDismiss(camera.getDeviceId());
            }
            if (controller != null) {
                if (controller.isPlaying()) {
                    if(mHidePlayButtonTimer != null)
                        mHidePlayButtonTimer.cancel();
                    if (this.camera != null && this.camera.getPropertiesData() != null && this.camera.getPropertiesData().isSpotlightRunning())
                        controller.enableSpotlight(false, null);
                    controller.onPauseClicked();
                } else {
                    controller.onPlayClicked();
                }
            }

            AppSingleton.getInstance().sendEventGA("Devices", "Play", "camera<" + camera.getDisplayOrder() + ">");
        });
        btnPlay.setLayoutParams(params1);
        mMessageContainer.addView(btnPlay);

        //error image
        alertImageView = new ImageView(mContext);
        alertImageView.setImageResource(R.drawable.ic_devices_error);
        alertImageView.setVisibility(GONE);
        final int errorViewPadding = mContext.getResources().getDimensionPixelOffset(R.dimen.device_widget_alert_icon_padding);
        alertImageView.setPadding(errorViewPadding, errorViewPadding, errorViewPadding, errorViewPadding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mContext.getResources().getDimensionPixelSize(R.dimen.device_widget_alert_icon_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mMessageContainer.addView(alertImageView, params);

        //offline message layout
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout ll = new LinearLayout(mContext);
        ll.setGravity(Gravity.CENTER);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        // With weightSum 1 and a 0-width, weight-1 child, mTextOffline takes the whole row width,
        // so long status text wraps instead of overflowing.
        ll.setWeightSum(1);
        mMessageContainer.addView(ll, lp2);

        //offline message
        mTextOffline = new ArloTextView(mContext);

        AppSingleton.getInstance().makeTag(mTextOffline, AppSingleton.Prefix.offline, camera.getDisplayOrder());
        mTextOffline.setSingleLine(false);
        mTextOffline.setText(mContext.getString(R.string.status_label_getting_status));
        mTextOffline.setTextColor(ContextCompat.getColor(mContext, R.color.errorWhiteText));
        mTextOffline.setPadding(0, 20, 0, 30);
        mTextOffline.setGravity(Gravity.CENTER);
        // LinkMovementMethod makes links in the status text tappable. Without it, link spans
        // render but ignore taps.
        mTextOffline.setMovementMethod(LinkMovementMethod.getInstance());
        mTextOffline.setLinkTextColor(getResources().getColor(R.color.arlo_green));

        LinearLayout.LayoutParams ltp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        ltp.weight = 1;
        ll.addView(mTextOffline, ltp);

        if (buttonActivate == null) {
            buttonActivate = new Button(mContext);
            buttonActivate.setText(getResources().getString(R.string.activity_activate));
            buttonActivate.setVisibility(GONE);
            buttonActivate.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
            buttonActivate.setBackgroundResource(R.drawable.selector_button_green_rounded);
            mMessageContainer.addView(buttonActivate);
        }

        if (buttonSideAction == null) {
            buttonSideAction = new ArloTextView(mContext);
            buttonSideAction.setVisibility(GONE);
            buttonSideAction.setTextColor(Color.WHITE);
            mMessageContainer.addView(buttonSideAction);
        }

        // Only rl.leftMargin is read afterwards. It equals offset: 10dp on phones, 20dp on
        // tablets.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        int offset = PixelUtil.dpToPx(getContext(), isTablet ? 20 : 10);
        rl.setMargins(offset, 0, 0, offset + (bShowTimeline ? 0 : bar_height_px));
        //end message layout

        setCameraInfo(camera);
        addViewToCard(mMessageContainer);

        mTextZoomValue = new ArloTextView(mContext);
        if(isTablet) {
            mTextZoomValue.setTextAppearance(mContext, android.R.style.TextAppearance_Holo_Large_Inverse);
        } else {
            mTextZoomValue.setTextAppearance(mContext, android.R.style.TextAppearance_Holo_Medium_Inverse);
        }
        mTextZoomValue.setTextColor(getResources().getColor(android.R.color.white));
        mTextZoomValue.setShadowLayer(1, 1, 1, getResources().getColor(android.R.color.black));
        FrameLayout.LayoutParams fl2 = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        mTextZoomValue.setBackgroundResource(R.drawable.rectangle_gray_rounded_background);
        int padding = PixelUtil.dpToPx(context, 5);
        mTextZoomValue.setPadding(padding, padding, padding, padding);
        mTextZoomValue.setLayoutParams(fl2);
        // Alpha 0.01 rather than GONE or INVISIBLE keeps the zoom label measured and laid out
        // while it is practically invisible.
        mTextZoomValue.setAlpha(0.01f);

        mFrameLayout.addView(mTextZoomValue);

        FrameLayout.LayoutParams leftBottomContainerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftBottomContainerParams.gravity = Gravity.BOTTOM;

        mLeftBottomContainer = new LinearLayout(context);
        mLeftBottomContainer.setOrientation(LinearLayout.HORIZONTAL);
        mLeftBottomContainer.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout.LayoutParams bottomLeftContainerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomLeftContainerParams.gravity = Gravity.BOTTOM;

        int leftMargin = PixelUtil.dpToPx(getContext(), isTablet ? 10 : 5);
        bottomLeftContainerParams.leftMargin = leftMargin;
        // The bottom margin is rl.leftMargin, the same offset. On a phone that gives leftMargin
        // 5dp and bottomMargin 10dp.
        bottomLeftContainerParams.bottomMargin = rl.leftMargin;

        mFrameLayout.addView(mLeftBottomContainer, bottomLeftContainerParams);

        // update the layout params for the bottom left container
        updateBottomLeftContainerLayoutParams();

        mZoomLocationView = new ZoomLocationView(getContext());
        mZoomLocationView.setVisibility(GONE);

        // The zoom location preview is fixed at 75dp wide, with its height wrapped.
        mLeftBottomContainer.addView(mZoomLocationView, new LinearLayout.LayoutParams(PixelUtil.dpToPx(getContext(), 75), LinearLayout.LayoutParams.WRAP_CONTENT));

        mActionButtonContainer = (LinearLayout)inflate(context, R.layout.video_view_layout_action_button_container, null);
        RelativeLayout.LayoutParams actionButtonContLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionButtonContLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        actionButtonContLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        final int margin = PixelUtil.dpToPx(getContext(), isTablet ? 10 : 5);
        actionButtonContLP.rightMargin = margin;
        // This uses barHeight, not bar_height_px, so the action buttons stay lifted by the full
        // bar height in every mode. On a phone the bottom margin is barHeight + 5dp.
        actionButtonContLP.bottomMargin = barHeight + margin;

        mActionButtonContainer.setGravity(Gravity.RIGHT);
        addViewToCard(mActionButtonContainer, actionButtonContLP);

        btnUSBStorageAction1 = (ImageView)mActionButtonContainer.findViewById(R.id.action_button_usb1);
        btnUSBStorageAction1.setVisibility(GONE);

        btnUSBStorageAction2 = (ImageView)mActionButtonContainer.findViewById(R.id.action_button_usb2);
        btnUSBStorageAction2.setVisibility(GONE);

        btnSDCardStorageAction = (ImageView)mActionButtonContainer.findViewById(R.id.action_button_sd_card);
        btnSDCardStorageAction.setVisibility(GONE);

        mButtonChargeNotification = mActionButtonContainer.findViewById(R.id.action_button_pro2_charge);
        mButtonChargeNotification.setColorFilter(ContextCompat.getColor(mContext, android.R.color.white));
        mButtonChargeNotification.setVisibility(GONE);

        mButtonActivityZonesNotSetUp = mActionButtonContainer.findViewById(R.id.action_button_activity_zones_not_set_up);
        mButtonActivityZonesNotSetUp.setColorFilter(ContextCompat.getColor(mContext, android.R.color.white));
        mButtonActivityZonesNotSetUp.setVisibility(GONE);

        updateSDStorageButtonImages();
        updateUSBStorageButtonImages();

        btnUSBStorageAction1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSingleton.getInstance().sendEventGA("Devices", "StorageEvent", "camera<" + camera.getDisplayOrder() + ">");
                displayUSBAlert(1);
            }
        });

        btnUSBStorageAction2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSingleton.getInstance().sendEventGA("Devices", "StorageEvent", "camera<" + camera.getDisplayOrder() + ">");
                displayUSBAlert(2);
            }
        });

        btnSDCardStorageAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSingleton.getInstance().sendEventGA("Devices", "StorageEvent", "camera<" + camera.getDisplayOrder() + ">");
                displaySDCardAlert();
            }
        });

        mButtonChargeNotification.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before refresh() so that refresh already runs with it true.
                bActivityZonesCVRChargerNotificationRequired = true;

                refresh();
            }
        });

        mButtonActivityZonesNotSetUp.setOnClickListener(v -> {
            // The flag is set before refresh() so that refresh already runs with it true.
            bActivityZonesNotSetUpNotificationRequired = true;

            refresh();
        });

        FrameLayout.LayoutParams bufferingIndicatorParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bufferingIndicatorParams.gravity = Gravity.CENTER;
        bufferingIndicator.setLayoutParams(bufferingIndicatorParams);

        mFrameLayout.addView(bufferingIndicator);

        mBottomNotificationView = inflate(mContext, R.layout.video_view_geo_notification, null);
        // Tapping the bottom notification only forwards the device id to the dismiss listener.
        // With no listener set, the tap does nothing.
        mBottomNotificationView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onGeoNotificationDismissListener != null) {
                    onGeoNotificationDismissListener.onGeoNotificationDismiss(camera.getDeviceId());
                }
            }
        });

        mBottomNotificationText = (TextView)mBottomNotificationView.findViewById(R.id.notification_text);
        mBottomNotificationImage = (ImageView)mBottomNotificationView.findViewById(R.id.notification_image);

        RelativeLayout.LayoutParams geonotificationParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        geonotificationParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mBottomNotificationView.setLayoutParams(geonotificationParams);
        mBottomNotificationView.setVisibility(GONE);
        addViewToCard(mBottomNotificationView);

        if(!isPositionMode) {
            // Sound player widget
            if("ABC1000".equalsIgnoreCase(camera.getModelId()) && !playbackMode) {
                mBabycamControls = new BabycamWidgetControls(mContext, camera);

                RelativeLayout.LayoutParams bwcLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                bwcLP.topMargin = playerHeaderBarHeight;
                addViewToCard(mBabycamControls, bwcLP);
                mBabycamControls.setVisibility(VISIBLE);

                mSoundPlayerWidget = new SoundPlayerWidget(mContext);
                // INVISIBLE rather than GONE keeps the widget laid out, so showing it later does
                // not re-flow siblings.
                mSoundPlayerWidget.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rlp.topMargin = playerHeaderBarHeight;
                addViewToCard(mSoundPlayerWidget, rlp);
            }
        }

        mDismissibleNotificationView = inflate(mContext, R.layout.dismissible_notification_layout, null);

        View closeButton = mDismissibleNotificationView.findViewById(R.id.imageview_dismissible_notification_dismiss);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDismissibleNotification();
            }
        });

        mDismissibleNotificationText = (ArloTextView) mDismissibleNotificationView.findViewById(R.id.textview_dismissible_notification);

        mDismissibleNotificationView.setVisibility(GONE);
        // Tapping the notification body clears focus from its text. Only the close button hides
        // it.
        mDismissibleNotificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDismissibleNotificationText.clearFocus();
            }
        });
        // The notification overlay covers the whole card. In live mode its bottom margin keeps the
        // bottom bar uncovered and reachable.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (!bShowTimeline) {
            layoutParams.bottomMargin = bar_height_px;
        }
        mDismissibleNotificationView.setLayoutParams(layoutParams);
        addViewToCard(mDismissibleNotificationView);

        // refresh() runs only after every child view and listener above exists.
        refresh();

        if (isPositionMode) {
            // Position mode shows its modal notification straight away, after the first refresh.
            updateModalNotification();
        }

        // The zoom controller is created last. Its callbacks can only fire once mZoomLocationView
        // and the buffering indicator exist.
        mZoomController = new ZoomController(camera, mCombinedZoomVideoView, this);
        mZoomController.setOnZoomListener(new ZoomController.OnZoomListener() {
                                              @Override
                                              public void onZoomChanged(RectF newZoom) {
                                                  // The new area is stored before
                                                  // updateZoomLocationView() reads it.
                                                  mZoomLocationView.setArea(newZoom);
                                                  updateZoomLocationView();
                                              }

                                              @Override
                                              public void onZoomProgress(boolean done) {
                                                  // post() queues the update on this view's UI-thread
                                                  // message queue, so the buffering indicator is
                                                  // touched on the main thread whatever thread reports
                                                  // progress.
                                                  post(() -> updateBufferingIndicator());
                                              }

                                              @Override
                                              public void onSmartZoomInitialized() {

                                              }
                                          }
        );
    }

}
