/*
 * A FrameLayout that, once inflated from XML, adds a top-centred bar holding alarm, call-friend
 * and e911 buttons, a minimize arrow, and an actions panel. The bar stays GONE until
 * setBarVisible(true). Collapsing slides the bar up by the panel's height, and expanding slides it
 * back to zero. Vertical swipes on the layout (through onInterceptTouchEvent) or flings on the
 * arrow toggle the panel, and a user collapse is saved to Preferences. Action taps go to the
 * registered SmartActionsLayoutListener, and refresh() uses the static availability checks to
 * decide which buttons show.
 */
package com.torvilor.android.smartanalytics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.sip.SipManager;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.R;
import com.torvilor.android.camera.SirenInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.e911.E911CallManager;
import com.torvilor.android.e911.E911LocationStorage;
import com.torvilor.android.e911.FriendContact;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Dialer;
import com.torvilor.android.utils.FeatureAvailability;
import com.torvilor.android.utils.Preferences;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.PixelUtil;

import java.util.List;

public class SmartActionsLayout extends FrameLayout implements View.OnClickListener {

    private View bar;
    private View layoutActions;
    private ArloButton btnCallFriend;
    private ImageView btnMinimize;
    private ArloButton btnAlarm;
    private ArloButton btnCallE911;

    private SmartActionsLayoutListener listener;

    /**
     * Field initializers run after the FrameLayout constructor, so getContext() is already usable
     * here.
     */
    private final float MIN_FLING_Y_SIZE = PixelUtil.dpToPx(getContext(),15);
    private final float MAX_DOWN_FLING_START_VALUE = PixelUtil.dpToPx(getContext(),50);
    private final float MAX_UP_FLING_START_VALUE = PixelUtil.dpToPx(getContext(),75);

    private boolean isActionsVisible = false;
    private boolean isBarVisible = false;

    private static final long ANIMATION_DURATION = 200;

    /**
     * Fed only from onInterceptTouchEvent while the bar is visible; the Y coordinates it compares
     * are relative to this layout's top.
     */
    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false leaves the down event with the children, so taps on the buttons
            // still reach them.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent from, MotionEvent to, float distanceX, float distanceY) {
            // Called repeatedly during a drag; once the state flips, isActionsVisible equals
            // endsDown and later calls stop toggling.
            return onBarMove(to, from);
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY) {
            return onBarMove(to, from);
        }

        // Example while collapsed: a drag from y=30dp to y=60dp gives diffY=30dp, above 15dp, ends
        // down, and starts at or below 50dp, so the panel expands and the gesture is intercepted.
        // While expanded, an upward drag must start inside the bar's height to collapse it.
        private boolean onBarMove(MotionEvent to, MotionEvent from) {
            if (to == null || from == null) return false;

            float diffY = to.getY() - from.getY();
            float diffX = to.getX() - from.getX();

            boolean endsDown = to.getY() > from.getY(); //end is down from start
            boolean result = false;

            //vertical move that should change the state
            if (Math.abs(diffY) > MIN_FLING_Y_SIZE && Math.abs(diffY) > Math.abs(diffX)
                    && isActionsVisible != endsDown
                    //make sure only up and down fling is allowed from reasonable starts
                    && ((endsDown && from.getY() <= MAX_DOWN_FLING_START_VALUE) ||
                    (!endsDown && from.getY() <= (isActionsVisible ? bar.getHeight() : MAX_UP_FLING_START_VALUE)))) {
                onChangeActionsVisibilityUIEvent(!isActionsVisible);
                result = true;
            } else if (isActionsVisible && from.getY() > bar.getHeight()) {
                //move started below the bar - collapse actions
                onChangeActionsVisibilityUIEvent(false);
            }
            return result;
        }
    });

    /**
     * setup() runs only from onFinishInflate, so a layout built with these constructors alone has
     * no bar, and refresh or the setters would fail.
     */
    public SmartActionsLayout(Context context) {
        super(context);
    }

    public SmartActionsLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartActionsLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("MissingDefaultResource")
    private void setup() {

        // Inflated with no parent, then added with explicit params, so the width and gravity come
        // from this code rather than the XML root.
        bar = LayoutInflater.from(getContext()).inflate(R.layout.smart_actions_layout, null, false);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        try {
            width = getResources().getDimensionPixelSize(R.dimen.smart_actions_layout_width);
        } catch (Resources.NotFoundException ignored){
            //screen is not marked as large - screen is smaller
            //layout is match parent by default
        }
        LayoutParams layoutParams = new LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        addView(bar, layoutParams);

        bar.setVisibility(View.GONE);

        // These lookups search this layout's children, which now include the bar just added.
        layoutActions = findViewById(R.id.smart_actions_layout);

        //set listeners to buttons
        btnAlarm = findViewById(R.id.smart_actions_button_alarm);
        btnAlarm.setOnClickListener(this);

        btnCallFriend = findViewById(R.id.smart_actions_button_call_friend);
        btnCallFriend.setOnClickListener(this);

        btnCallE911 = findViewById(R.id.smart_actions_button_call_e911);
        btnCallE911.setOnClickListener(this);

        btnMinimize = findViewById(R.id.smart_actions_button_minimize);
        btnMinimize.setOnClickListener(this);

        //enlarge touch area of the minimize button to make it easy to click
        post(() -> {
            float newArea = PixelUtil.dpToPx(getContext(), 50);
            Rect rect = new Rect();
            btnMinimize.getHitRect(rect);
            rect.left -= newArea;
            rect.right += newArea;
            rect.top -= newArea/2;
            rect.bottom += newArea;
            setTouchDelegate(new TouchDelegate(rect, btnMinimize));
        });

        GestureDetector minimizeGestureDetector;
        minimizeGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY) {
                float diffY = to.getY() - from.getY();
                float diffX = to.getX() - from.getX();


                boolean result = false;
                //vertical
                if (Math.abs(diffY) > MIN_FLING_Y_SIZE && Math.abs(diffY) > Math.abs(diffX)) {
                    if ((!isActionsVisible && diffY > 0) ||
                            (isActionsVisible && diffY < 0) ) {
                            onChangeActionsVisibilityUIEvent(!isActionsVisible);
                            result = true;
                    }

                }

                return result;
            }
        });

        // Consumes the touch only while the bar is visible and a qualifying fling was detected;
        // otherwise the click listener still sees it.
        btnMinimize.setOnTouchListener((v, event) -> isBarVisible &&  minimizeGestureDetector.onTouchEvent(event));

        updateBarVisibility();
        refresh();

        //initially actions layout is empty, that's why it needs to be hidden for measurements,
        //then updated correctly when it is filled with actions views
        //this is done once, after first layout has been done
        layoutActions.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Fires on the first transition from zero to non-zero height. Before that,
                // collapsing would translate the bar by 0 and leave the panel showing.
                if (bottom - top > 0 && oldBottom - oldTop == 0) { //first layout change happened
                    layoutActions.removeOnLayoutChangeListener(this);
                    updateActionsVisibility(false);
                }
            }
        });

    }

    /**
     * Call after siren, contact, e911 location or session state changes; the alarm button turns
     * orange while any siren is on, and e911 is disabled while a session is active.
     */
    public void refresh() {
        btnAlarm.setVisibility(isAlarmAvailable() ? View.VISIBLE : View.GONE);
        btnAlarm.setBackgroundResource(isAnySirenOn() ?
                R.drawable.selector_button_orange_rounded : R.drawable.selector_button_black_rounded);

        btnCallFriend.setVisibility(isCallFriendAvailable() ? View.VISIBLE : View.GONE);
        btnCallE911.setVisibility(isE911Available() ? View.VISIBLE : View.GONE);
        btnCallE911.setEnabled(E911CallManager.getInstance().getActiveE911Session() == null);
    }

    /**
     * Forces display if the user has not collapsed the layout, or while a siren sounds.
     */
    public boolean shouldForceLayoutDisplaying() {
        return Preferences.canShowSmartActionsLayout() || isAnySirenOn();
    }

    private boolean isAnySirenOn() {
        return DeviceUtils.getInstance()
                .getSirensForArloSmart()
                .anyMatch(SirenInfo::isOn);
    }

    private void updateActionsVisibility(boolean animated) {
        // INVISIBLE rather than GONE keeps the panel's measured height, which the collapse
        // translation depends on.
        if (!isActionsVisible) {
            if (animated) {
                // Setting a new listener replaces any earlier one on the bar's animator, so only
                // the latest transition's end callback runs.
                bar.animate()
                        .translationY(-layoutActions.getHeight())
                        .setDuration(ANIMATION_DURATION)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                layoutActions.setVisibility(View.INVISIBLE);
                                // Re-applied at the end in case the panel height changed while
                                // animating.
                                bar.setTranslationY(-layoutActions.getHeight());
                            }
                        });
            } else {
                layoutActions.setVisibility(View.INVISIBLE);
                bar.setTranslationY(-layoutActions.getHeight());
            }

            btnMinimize.setImageResource(R.drawable.ic_keyboard_arrow_down_black_48dp);
        } else {
            // Made visible before the slide so the panel is seen coming down.
            layoutActions.setVisibility(View.VISIBLE);
            if (animated) {
                bar.animate()
                        .translationY(0)
                        .setDuration(ANIMATION_DURATION)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                bar.setTranslationY(0);
                            }
                        });
            } else {
                bar.setTranslationY(0);
            }
            btnMinimize.setImageResource(R.drawable.ic_keyboard_arrow_up_black_48dp);
        }
    }

    /**
     * Programmatic change: animates but does not touch the stored preference, unlike user
     * gestures.
     */
    public void setActionsVisible(boolean isActionsVisible) {
        if (this.isActionsVisible != isActionsVisible) {
            this.isActionsVisible = isActionsVisible;
            updateActionsVisibility(true);
        }
    }

    private void updateBarVisibility() {
        bar.setVisibility(isBarVisible ? View.VISIBLE : View.GONE);
    }

    public void setBarVisible(boolean isBarVisible) {
        if (this.isBarVisible != isBarVisible) {
            this.isBarVisible = isBarVisible;
            updateBarVisibility();
        }
    }

    @Override
    public void onClick(View v) {
        // Action buttons are ignored when no listener is set; the minimize button toggles the
        // panel directly.
        switch (v.getId()) {
            case R.id.smart_actions_button_alarm:
                if (listener != null) listener.onAlarmClicked();
                break;
            case R.id.smart_actions_button_call_e911:
                if (listener != null) listener.onCallE911Clicked();
                break;

            case R.id.smart_actions_button_call_friend:
                if (listener != null) listener.onCallFriendClicked();
                break;

            case R.id.smart_actions_button_minimize:
                onChangeActionsVisibilityUIEvent(!isActionsVisible);
                break;
        }
    }

    public void setSmartActionsLayoutListener(SmartActionsLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true steals the rest of the gesture from the children once a qualifying
        // vertical move is seen.
        if (isBarVisible && gestureDetector.onTouchEvent(ev)) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * True if at least one of the three actions would be shown by refresh().
     */
    public static boolean hasSmartActionsAvailable() {
        return isAlarmAvailable() || isCallFriendAvailable() || isE911Available();
    }

    public static boolean isE911Available() {
        // Needs both a stored emergency location and platform SIP support.
        return E911LocationStorage.getInstance().getActiveEmergencyLocation() != null
                && SipManager.isApiSupported(AppSingleton.getInstance());
    }

    public static boolean isCallFriendAvailable() {
        // Checked first so the database is not opened when the device cannot call.
        if (!Dialer.canMakeCall(AppSingleton.getInstance())) {
            return false;
        }

        DatabaseModelController databaseModelController = new DatabaseModelController();
        List<FriendContact> friendsContacts = databaseModelController.getFriendsContacts();
        // The database is closed before the emptiness check, so the returned list is used after
        // closing.
        databaseModelController.CloseDatabase();

        return !friendsContacts.isEmpty();
    }

    public static boolean isAlarmAvailable() {
        // Requires the feature flag and at least one non-null siren among gateways and cameras.
        return FeatureAvailability.isAlarmSmartActionEnabled()
                && DeviceUtils.getInstance().getSirensForGatewayAndCameras().withoutNulls().count() > 0;
    }

    /**
     * Path for every user-driven toggle (swipe, fling, arrow tap); only collapsing writes the
     * preference, and expanding does not restore it.
     */
    private void onChangeActionsVisibilityUIEvent(boolean visible) {
        if (!visible) {
            //store that smart layout has been collapsed by user
            Preferences.setShowSmartActionsLayout(false);
        }
        setActionsVisible(visible);
    }

    /**
     * Children from XML exist only after this point, so setup() adds the bar and wires listeners
     * here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setup();
    }
}
