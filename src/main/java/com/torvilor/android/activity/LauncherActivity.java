/*
 * Decides where the app starts and, when no cameras are known, runs the welcome screen. Off the
 * cloud, it restores saved cameras. With none, it changes the network mode and builds the intro
 * view. With some, it sets networking for the current mode and opens MainScreenActivity. On the
 * cloud it sets the CLOUD app mode and sets no layout. The intro view wires login, sign-up,
 * password reset and local streaming. showEducational swaps the welcome pane for a four-page
 * educational pager, and both panes share one Lottie view whose animation follows the selected
 * page.
 */
package com.torvilor.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.torvilor.android.R;
import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.local.DeviceMessaging;
import com.torvilor.android.communication.local.LocalServiceDiscoveryListener;
import com.torvilor.android.communication.local.LocalServiceInfo;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.network.NetworkUtils;
import com.torvilor.android.setup.EditTextVerified;
import com.torvilor.android.setup.SetupPasswordReset;
import com.torvilor.android.utils.AppModeManager;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.ConnectionStatus;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.utils.RequestPermissionsActivity;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.widget.ArloTextView;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONObject;

import java.util.Locale;

import tv.danmaku.ijk.media.widget.RecordingViewPager;

public class LauncherActivity extends RequestPermissionsActivity {

    /**
     * Used only in the logs written when no Wi-Fi settings screen can be opened.
     */
    private final String TAG = LauncherActivity.class.getName();

    /**
     * These three views are assigned only in displayIntroView. In the cloud and saved-camera
     * branches they stay null.
     */
    private EditTextVerified mEditEmail;
    private EditTextVerified mEditPassword;
    private LottieAnimationView mLottieAnimationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Follows the sensor between both landscape orientations, never portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        if (!AppModeManager.getInstance().isClientOnCloud()) {
            // Runs before the camera check below, so anything it restores counts toward deciding
            // intro versus main screen.
            DeviceUtils.getInstance().restoreLolaCamerasFromDB();
            if (DeviceUtils.getInstance().getDevices(CameraInfo.class).isEmpty()) {
                AppModeManager.getInstance().changeNetworkMode(AppSingleton.getInstance(),true);
                displayIntroView();
            } else {
                AppModeManager.getInstance().changeNetworkModeForCurrentMode(AppSingleton.getInstance(), false, null);
                startActivity(new Intent(this, MainScreenActivity.class));
            }
        } else {
            // This branch calls no setContentView, which is why onBackPressed has to cope with a
            // missing layout.
            AppModeManager.getInstance().setAppMode(this, AppModeManager.AppMode.CLOUD, true, false);
        }


    }

    private void displayIntroView() {
        setContentView(R.layout.activity_launcher);
        setupUI(findViewById(android.R.id.content));

        LinearLayout textLayout = (LinearLayout) findViewById(R.id.welcome_text_layout);
        TextView tvTitle = (TextView) textLayout.findViewById(R.id.title);
        tvTitle.setText(getString(R.string.welcome_title));
        tvTitle.setTypeface(OpenSans.BOLD);

        ((TextView) textLayout.findViewById(R.id.subtitle)).setText(getString(R.string.welcome_label_subtitle));

        TextView textLearnMore = (TextView) findViewById(R.id.welcome_text_learn_more);
        SpannableString str = new SpannableString(textLearnMore.getText());
        // A flag value of 0 with span bounds 0 to length underlines the whole link text.
        str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
        textLearnMore.setText(str);
        textLearnMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showEducational(true);
            }
        });

        VuezoneModel.createUIError(getApplicationContext());

        mEditEmail = (EditTextVerified) findViewById(R.id.welcome_edittext_email);
        mEditPassword = (EditTextVerified) findViewById(R.id.welcome_edittext_password);

        findViewById(R.id.welcome_btn_log_in).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The && short-circuits, so the password field is checked only once the email
                // passes and at most one field error appears per tap.
                if (AppSingleton.getInstance().CheckFieldForNullAndDisplayError(LauncherActivity.this, mEditEmail, null)
                        && AppSingleton.getInstance().CheckFieldForNullAndDisplayError(LauncherActivity.this, mEditPassword, null)) {

                    // When offline, the Wi-Fi settings screen opens and the login stops. If the
                    // device has no such screen, the error is logged and the login goes ahead
                    // anyway.
                    if (AppSingleton.getInstance().getConnectionStatus().isNoConnectivity() || !NetworkUtils.getInstance().isNetworkAvailable()) {
                        try {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            return;
                        } catch (Exception e) {
                            Log.e(TAG, "Activity not found for ACTION_WIFI_SETTINGS");
                            e.printStackTrace();
                        }
                    }

                    hideSoftKeyboard(LauncherActivity.this);
                    // Records that the last login used a password rather than Touch ID.
                    VuezoneModel.setTouchIDLoginUsedLast(false);
                    Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
                    // Locale.ROOT keeps lowercasing independent of the device language. For
                    // example, a Turkish locale would otherwise turn "I" into a dotless i. The
                    // password is passed exactly as typed.
                    intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", mEditEmail.getText().toString().toLowerCase(Locale.ROOT));
                    intent.putExtra("com.torvilor.android.ACCOUNT_PASSWORD", mEditPassword.getText().toString());
                    intent.putExtra("com.torvilor.android.FILL_IN_ACCOUNT_CREDENTIALS", true);
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.welcome_btn_new_to_arlo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ConnectionStatus connectionStatus = AppSingleton.getInstance().getConnectionStatus();
                if (connectionStatus.isNoConnectivity() || !NetworkUtils.getInstance().isNetworkAvailable()) {
                    // Only LOLA builds try the Wi-Fi settings screen. Other builds, or a LOLA
                    // build where that screen is missing, report the no-internet error and return
                    // before setup starts.
                    if (VuezoneModel.LOLA_BUILD) {
                        try {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            return;
                        } catch (Exception e) {
                            Log.e(TAG, "Activity not found for ACTION_WIFI_SETTINGS");
                            e.printStackTrace();
                        }
                    }

                    VuezoneModel.reportUIError(null, getString(R.string.error_no_internet_connection));
                    return;
                }

                // Lookups are created before setup starts, on every path that gets past the
                // connectivity check.
                VuezoneModel.CreateLookups();
                VuezoneModel.startNewSystemSetup(LauncherActivity.this);
            }
        });


        TextView help = (TextView) findViewById(R.id.welcome_text_forgot);
        help.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a login is running, so a reset screen cannot open over it.
                if(VuezoneModel.getLoggingIn())
                    return;
                Intent intent = new Intent();
                intent.setClass(LauncherActivity.this, SetupPasswordReset.class);
                // The fallback email comes from the "Phoenix" preferences file.
                String PREFS_NAME = "Phoenix";
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                String emailDef = settings.getString(Constants.PREFERENCES_NAMES.email.name(),null);
                intent.putExtra("com.torvilor.android.ACCOUNT_EMAIL", !mEditEmail.getText().toString().trim().isEmpty()?mEditEmail.getText().toString().trim():emailDef);
                startActivity(intent);
            }
        });

        mLottieAnimationView = (LottieAnimationView) findViewById(R.id.launcher_activity_welcome_animation_view);
        // The welcome animation is loaded as a JSON object from a raw resource and played once.
        // showEducational replaces it later.
        mLottieAnimationView.setAnimation(AppSingleton.getInstance().getJSONFromRawResourceId(R.raw.anim_welcome_screen));
        mLottieAnimationView.playAnimation();

        Button buttonCreateAccount = (Button) findViewById(R.id.intro_btn_create_account);
        buttonCreateAccount.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button is visible only in the educational pane, so tapping it returns to
                // the welcome and login pane.
                showEducational(false);
            }
        });


        final ArloTextView textViewStartStreaming = (ArloTextView) findViewById(R.id.intro_text_start_streaming);
        SpannableString string = new SpannableString(textViewStartStreaming.getText());
        string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
        textViewStartStreaming.setText(string);
        textViewStartStreaming.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the link blocks a second discovery while one is running. Only the
                // failure callback below enables it again.
                textViewStartStreaming.setEnabled(false);
                AppSingleton.getInstance().startWaitDialog(LauncherActivity.this);
                // The app is put into TRAVEL mode before discovery begins, so the search runs
                // under local networking.
                AppModeManager.getInstance().setAppMode(LauncherActivity.this, AppModeManager.AppMode.TRAVEL, false, false);
                DeviceMessaging.getInstance().discoverCameras(new LocalServiceDiscoveryListener() {
                    @Override
                    public void onServiceDiscovered(LocalServiceInfo serviceInfo) {
                        //phoenix is not supposed to handle this
                    }

                    // Of the two discovery callbacks, only this one acts. It closes the wait
                    // dialog, then shows a toast if no cameras are known or opens the main screen
                    // if there are some.
                    @Override
                    public void onServiceDiscoveryFailed() {
                        AppSingleton.getInstance().stopWaitDialog();
                        if (DeviceUtils.getInstance().getDevices(CameraInfo.class).isEmpty()) {
                            Toast.makeText(LauncherActivity.this, getString(R.string.welcome_activity_no_cameras_found), Toast.LENGTH_LONG).show();
                        } else {
                            startActivity(new Intent(LauncherActivity.this, MainScreenActivity.class));
                        }
                        // Posting to the view runs setEnabled on the UI thread, whichever thread
                        // delivers this callback.
                        textViewStartStreaming.post(new Runnable() {
                            @Override
                            public void run() {
                                textViewStartStreaming.setEnabled(true);
                            }
                        });
                    }
                });


            }
        });
    }


    /**
     * Passing true hides the welcome title, learn-more link and login block, and shows the
     * educational pager and the create-account button. Passing false does the reverse.
     * mLottieAnimationView must already be set by displayIntroView, so this may run only after the
     * intro layout exists. Each call first resets the shared animation to the welcome one with
     * looping off. The show path then switches looping back on and loads page 0's animation.
     */
    private void showEducational(boolean show) {
        findViewById(R.id.welcome_text_layout).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.welcome_text_learn_more).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.welcome_layout_login).setVisibility(show ? View.GONE : View.VISIBLE);

        findViewById(R.id.welcome_educational_layout).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.intro_btn_create_account).setVisibility(show ? View.VISIBLE : View.GONE);

        mLottieAnimationView.setAnimation(AppSingleton.getInstance().getJSONFromRawResourceId(R.raw.anim_welcome_screen));
        mLottieAnimationView.loop(false);

        if (show) {
            RecordingViewPager viewPager = (RecordingViewPager) findViewById(R.id.welcome_educational_viewpager);
            viewPager.setHeightAsMaxChildHeight(true);
            // A new adapter with exactly four pages is attached on each show.
            viewPager.setAdapter(new PagerAdapter() {
                @Override public int getCount() {
                    return 4;
                }
                @Override public boolean isViewFromObject(View view, Object object) {
                    // Each page object is its own view, as returned by instantiateItem, so
                    // equality is enough to match them.
                    return view.equals(object);
                }
                @Override public void destroyItem(ViewGroup container, int position, Object object) {
                    ((RecordingViewPager) container).removeView((View) object);
                }
                @Override public Object instantiateItem(ViewGroup view, int i) {
                    // The layout is inflated with no parent and added to the pager by hand below,
                    // so the XML root's layout parameters are not applied.
                    LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(LauncherActivity.this).inflate(R.layout.lola_educational_item_layout, null);

                    String title = null;
                    String subtitle = null;
                    // The index ranges from 0 to 3 because getCount returns 4. Any other index
                    // would leave both texts null.
                    switch (i) {
                        case 0:
                            title = getString(R.string.lola_educational_title_1);
                            subtitle = getString(R.string.lola_educational_subtitle_1);
                            break;
                        case 1:
                            title = getString(R.string.lola_educational_title_2);
                            subtitle = getString(R.string.lola_educational_subtitle_2);
                            break;
                        case 2:
                            title = getString(R.string.lola_educational_title_3);
                            subtitle = getString(R.string.lola_educational_subtitle_3);
                            break;
                        case 3:
                            title = getString(R.string.lola_educational_title_4);
                            subtitle = getString(R.string.lola_educational_subtitle_4);
                            break;
                    }

                    TextView tvTitle = (TextView) linearLayout.findViewById(R.id.title);
                    tvTitle.setText(title);
                    tvTitle.setTypeface(OpenSans.BOLD);

                    ((TextView) linearLayout.findViewById(R.id.subtitle)).setText(subtitle);

                    view.addView(linearLayout);
                    return linearLayout;
                }
            });

            ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
                // The four page animations are cached in this listener, so each raw resource is
                // parsed at most once per show, on the first selection of its page.
                JSONObject animation1;
                JSONObject animation2;
                JSONObject animation3;
                JSONObject animation4;
                @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
                @Override public void onPageSelected(int position) {
                    switch (position) {
                        case 0:
                            if (animation1 == null)
                                animation1 = AppSingleton.getInstance().getJSONFromRawResourceId(R.raw.animation_lola_educational_1);
                            mLottieAnimationView.setAnimation(animation1);
                            break;
                        case 1:
                            if (animation2 == null)
                                animation2 = AppSingleton.getInstance().getJSONFromRawResourceId(R.raw.animation_lola_educational_2);
                            mLottieAnimationView.setAnimation(animation2);
                            break;
                        case 2:
                            if (animation3 == null)
                                animation3 = AppSingleton.getInstance().getJSONFromRawResourceId(R.raw.animation_lola_educational_3);
                            mLottieAnimationView.setAnimation(animation3);
                            break;
                        case 3:
                            if (animation4 == null)
                                animation4 = AppSingleton.getInstance().getJSONFromRawResourceId(R.raw.animation_lola_educational_4);
                            mLottieAnimationView.setAnimation(animation4);
                            break;
                    }
                    // Every selection replaces the animation and restarts it, so it plays from the
                    // start for that page.
                    mLottieAnimationView.playAnimation();
                }
                @Override public void onPageScrollStateChanged(int state) {
                }
            };
            viewPager.addOnPageChangeListener(onPageChangeListener);

            // Alpha depends on where the page sits. Pages leaving to the left stay opaque, and the
            // page coming in from the right fades with distance. For example, at position 0.25 its
            // alpha is 1 - 0.25 = 0.75, and beyond 1 on either side it is 0.
            viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View page, float position) {
                    if (position < -1) { // [-Infinity,-1)
                        // This page is way off-screen to the left.
                        page.setAlpha(0);
                    } else if (position <= 0) { // [-1,0]
                        page.setAlpha(1);
                    } else if (position <= 1) { // (0,1]
                        // Fade the page out.
                        page.setAlpha(1 - position);
                    } else { // (1,+Infinity]
                        // This page is way off-screen to the right.
                        page.setAlpha(0);
                    }
                }
            });

            CirclePageIndicator cpIndicator = (CirclePageIndicator) findViewById(R.id.welcome_educational_viewpager_indicator);
            cpIndicator.setFillColor(getResources().getColor(R.color.arlo_green));
            cpIndicator.setPageColor(getResources().getColor(R.color.arlo_gray));
            cpIndicator.setStrokeWidth(0);
            // Converts 5 dp to pixels, so the indicator dots are the same physical size on every
            // screen density.
            cpIndicator.setRadius(AppSingleton.getInstance().getPixelsForDp(5));
            cpIndicator.setRecordingViewPager(viewPager);

            // Turns looping back on after the reset to false at the top of this method.
            mLottieAnimationView.loop(true);
            // Calling the listener directly loads and plays page 0's animation without waiting for
            // the pager to report a selection.
            onPageChangeListener.onPageSelected(0);
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * From the educational view, back returns to the welcome view. Otherwise back leaves the
     * activity, as it does by default.
     */
    @Override
    public void onBackPressed() {
        try {
            // findViewById returns null when no intro layout was set, as in the cloud and
            // saved-camera branches. The resulting exception is caught and back goes on to the
            // default.
            if (findViewById(R.id.welcome_educational_layout).getVisibility() == View.VISIBLE) {
                showEducational(false);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }
}
