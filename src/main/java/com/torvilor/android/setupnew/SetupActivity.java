/*
 * Runs the device setup wizard as a stack of SetupFlow objects, with each page shown as a fragment
 * named by its flow class and page tag. onCreate builds a SetupSessionModel shared with the flows
 * and calls onNext. onNext shows the top flow's next page and pops exhausted flows; once the stack
 * is empty it asks getNextSetupFlow for a follow-up to the flow just finished, or exits. onBack
 * walks the fragment back stack to restore an earlier page into the session and the flow stack.
 * Calls to onNext while stopped are replayed in onResume, and exiting may open the service plan
 * screen, refresh devices or set a result.
 */
package com.torvilor.android.setupnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.devices.DeviceUtils;
import com.torvilor.android.devices.doorbell.DoorbellInfo;
import com.torvilor.android.logger.Log;
import com.torvilor.android.setup.Setup4Service;
import com.torvilor.android.setupnew.enums.ProductType;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.flow.ArloBabyChangeNetworkFlow;
import com.torvilor.android.setupnew.flow.ArloBabySetupFlow;
import com.torvilor.android.setupnew.flow.ArloGoSetupFlow;
import com.torvilor.android.setupnew.flow.ArloQChangeNetworkFlow;
import com.torvilor.android.setupnew.flow.ArloQSetupFlow;
import com.torvilor.android.setupnew.flow.ArloSmartGen5PromotionFlow;
import com.torvilor.android.setupnew.flow.BaseSelectionSetupFlow;
import com.torvilor.android.setupnew.flow.BaseStationSetupFlow;
import com.torvilor.android.setupnew.flow.BaseStationUpdateFlow;
import com.torvilor.android.setupnew.flow.BridgeChangeNetworkFlow;
import com.torvilor.android.setupnew.flow.BridgeSetupFlow;
import com.torvilor.android.setupnew.flow.BridgeUpdateFlow;
import com.torvilor.android.setupnew.flow.CameraSetupFlow;
import com.torvilor.android.setupnew.flow.ChangeApnFlow;
import com.torvilor.android.setupnew.flow.ChimeSetupFlow;
import com.torvilor.android.setupnew.flow.DoorbellSetupFlow;
import com.torvilor.android.setupnew.flow.LightBridgeSelectionFlow;
import com.torvilor.android.setupnew.flow.LightSetupFlow;
import com.torvilor.android.setupnew.flow.LocationSetupFlow;
import com.torvilor.android.setupnew.flow.M1SetupFlow;
import com.torvilor.android.setupnew.flow.MepUnlockFlow;
import com.torvilor.android.setupnew.flow.OperationCallback;
import com.torvilor.android.setupnew.flow.OrbiSetupFlow;
import com.torvilor.android.setupnew.flow.PrecedingProductSetupFlow;
import com.torvilor.android.setupnew.flow.ProductSelectionSetupFlow;
import com.torvilor.android.setupnew.flow.SetupFlow;
import com.torvilor.android.setupnew.flow.SetupFlowHandler;
import com.torvilor.android.setupnew.flow.SetupFlowProvider;
import com.torvilor.android.setupnew.fragments.SetupNewBaseFragment;
import com.torvilor.android.setupnew.models.SetupSessionModel;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.utils.Constants;
import com.torvilor.android.utils.QRMManager;
import com.torvilor.android.utils.VuezoneModel;
import com.torvilor.android.utils.alert.AlertCreator;
import com.torvilor.android.utils.alert.AlertModel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Stack;

/**
 * Hosts the pages and implements the callbacks that flows and fragments call. Each flow receives
 * this activity as its handler when it is built, and ArloGoSetupFlow receives it a second time as
 * its ArloGoSetupHandler.
 */
public class SetupActivity extends RequestPermissionsCompatActivity implements SetupFlowHandler, SetupFlowProvider, ArloGoSetupFlow.ArloGoSetupHandler {

    /**
     * Fast-forward codes passed through fastForward; getNextSetupFlow uses them to pick the first
     * flow instead of product selection. MANAGE_PAIRED_DOORBELLS has no branch there, so it falls
     * through to the same checks as a missing code (0).
     */
    public static final int MEP_UNLOCK = 1;
    public static final int ATNT_ONBOARDING = 2;
    public static final int CHIME_ONBOARDING = 3;
    public static final int CHANGE_NETWORK = 4;
    public static final int MANAGE_PAIRED_DOORBELLS = 5;
    public static final int CAMERA_ONBOARDING = 6;
    public static final int TRADITIONAL_CHIME_ONBOARDING = 7;
    public static final int CHANGE_APN = 8;
    public static final int DOORBELL_ONBOARDING = 9;
    public static final int BRIDGE_NETWORK_CHANGE = 101;

    /**
     * Source-only IntDef, so lint flags any int passed as a fast-forward code outside these
     * values; nothing of it is kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value ={
        MEP_UNLOCK, ATNT_ONBOARDING, CHIME_ONBOARDING, CHANGE_NETWORK, MANAGE_PAIRED_DOORBELLS, CAMERA_ONBOARDING,TRADITIONAL_CHIME_ONBOARDING, CHANGE_APN, DOORBELL_ONBOARDING, BRIDGE_NETWORK_CHANGE
    })
    public @interface FastForward{}
    private static final String TAG = "SetupActivity";

    /**
     * Intent extra key holding the fast-forward code; it is private, so callers set it only
     * through fastForward.
     */
    private static final String FAST_FORWARD = SetupActivity.class.getSimpleName() + ".FAST_FORWARD";
    /**
     * Extra read in onCreate, onNewIntent and finish; when it is true, finish also brings
     * MainScreenActivity back.
     */
    public static final String FROM_ACCOUNT_CREATION = SetupActivity.class.getSimpleName() + ".FROM_ACCOUNT_CREATION";
    /**
     * Active flows, with the top one supplying pages. A flow pushed by startNewFlow sits above the
     * one that launched it; when it runs out of pages, onNext pops it and resumes the flow below.
     */
    Stack<SetupFlow> setupFlows = new Stack<>();

    /**
     * Created in onCreate and handed to each flow; it carries the current flow, the product type
     * and the first-device and account-creation flags that the whole session reads.
     */
    @Nullable
    private SetupSessionModel setupSessionModel = null;
    /**
     * Set in onStop and cleared in onStart. While it is true, onNext only records an interruption
     * instead of committing fragment transactions, since commit() throws once the activity state
     * has been saved.
     */
    private boolean isActivityStopped;
    /**
     * Set when onNext was skipped while stopped; onResume clears it and replays onNext.
     */
    private boolean isSetupFlowInterrupted;
    /**
     * Fast-forward code from the launching intent, 0 when absent. It is compared only while the
     * session has no flow yet, so it only affects the first flow.
     */
    private int mFastForward;
    /**
     * When set, back presses go to this listener and onBack is not called.
     */
    private OnActivityBackPressListener onActivityBackPressListener;

    /**
     * Builds the launch intent: the code goes under FAST_FORWARD and any extras in data are merged
     * in. getNextSetupFlow later reads keys such as the camera id, base station or unique id from
     * these extras. A null data adds nothing.
     */
    public static Intent fastForward(@FastForward int setup, @NonNull Context context, Bundle data) {
        Intent intent = new Intent(context, SetupActivity.class);
        intent.putExtra(FAST_FORWARD, setup);
        if (data != null) {
            intent.putExtras(data);
        }
        return intent;
    }

    /**
     * Called when the running activity is relaunched. getIntent is not replaced here, so finish
     * still reads FROM_ACCOUNT_CREATION from the original intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An incoming account-creation intent marks the session and advances the current flow by
        // one page.
        if (intent.getBooleanExtra(FROM_ACCOUNT_CREATION, false)) {
            setupSessionModel.setFromAccountCreation(true);
            onNext();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(null); //setup always restarts from scratch, saved state is ignored
        setContentView(R.layout.activity_setup);
        // Without the extra, mFastForward stays 0, which matches no code.
        if (getIntent().hasExtra(FAST_FORWARD)) {
            //noinspection ResourceType
            mFastForward = getIntent().getIntExtra(FAST_FORWARD, 0);
        }
        // A fresh session model is made on each creation. getNextSetupFlow sees it with no flow,
        // so the first choice depends on mFastForward.
        setupSessionModel = new SetupSessionModel(null);
        setupSessionModel.setFromAccountCreation(getIntent().getBooleanExtra(FROM_ACCOUNT_CREATION, false));
        // The first-device flag is true when no ArloSmartDevice is owned yet.
        setupSessionModel.setFirstDevice(DeviceUtils.getInstance().getOwnedDevices(ArloSmartDevice.class).isEmpty());
        // With an empty flow stack, onNext goes straight to goToNextSetupFlow to pick the first
        // flow.
        onNext();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared here, before onResume, so the replay in onResume is not deferred again.
        isActivityStopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replays a single onNext, however many calls were deferred while stopped.
        if (isSetupFlowInterrupted) {
            isSetupFlowInterrupted = false;
            onNext();
        }
    }

    /**
     * Drops every stacked flow and picks a follow-up from the session's current flow, which stays
     * set after the clear. The fragment back stack is left as it is, so back navigation can still
     * reach earlier pages.
     */
    public void onFinishFlow() {
        setupFlows.clear();
        goToNextSetupFlow();
    }

    /**
     * Pushes the follow-up flow chosen from the session's current flow and shows its first page;
     * when no flow follows, the session ends through exit.
     */
    private void goToNextSetupFlow() {
        SetupFlow nextSetupFlow = getNextSetupFlow();
        if (nextSetupFlow != null) {
            setupFlows.push(nextSetupFlow);
            setupSessionModel.setSetupFlow(nextSetupFlow);
            onNext();
        } else {
            exit();
        }
    }

    @Override
    public void onBack() {
        // Searches the fragment back stack from the entry below the top downwards for the first
        // page not skipped by isPreviousFragmentShouldBeIgnored. With one or no entries, or with
        // all of them skipped, the activity finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            for (int backStackIndex = getSupportFragmentManager().getBackStackEntryCount() - 2; backStackIndex >= 0; backStackIndex--) {
                String transactionTag = getSupportFragmentManager().getBackStackEntryAt(backStackIndex).getName();
                SetupNewBaseFragment previousFragment = (SetupNewBaseFragment) getSupportFragmentManager().findFragmentByTag(transactionTag);
                if (previousFragment != null && !isPreviousFragmentShouldBeIgnored(previousFragment)) {
                    // The session and the flow's current page are rewound to the found fragment
                    // before popping, so the next onNext continues from that page.
                    setupSessionModel.setSetupFlow(previousFragment.getSetupFlow());
                    setupSessionModel.getSetupFlow().setCurrentSetupPageModel(previousFragment.getSetupPageModel());
                    // Reconciles the flow stack. With stack [A, B] and the found page belonging to
                    // A, B is popped and A is already on top. If the page belongs to a flow C that
                    // is no longer stacked, as after onFinishFlow cleared it, the top is popped
                    // and C is pushed.
                    if (!previousFragment.getSetupFlow().equals(setupFlows.peek())) {
                        setupFlows.pop();
                        if (setupFlows.isEmpty() || !setupFlows.peek().equals(previousFragment.getSetupFlow())) {
                            setupFlows.push(previousFragment.getSetupFlow());
                        }
                    }
                    // Flag 0 pops the entries above the named one but keeps it, so the found page
                    // becomes visible again.
                    getSupportFragmentManager().popBackStackImmediate(getFragmentTransactionTag(previousFragment.getSetupFlow(), previousFragment.getSetupPageModel()), 0);
                    return;
                }
            }
        }
        finish();
    }

    /**
     * First skips pages of a different flow that is marked to be ignored in the stack, whatever
     * the page's own back-stack setting. Otherwise the page-level rule below applies, which lets
     * back from a help page land on a page that is normally skipped.
     */
    private boolean isPreviousFragmentShouldBeIgnored(@NonNull SetupNewBaseFragment previousFragment) {
        boolean isPreviousSetupFlowDifferentAndIgnoring = !previousFragment.getSetupFlow().equals(setupSessionModel.getSetupFlow()) && previousFragment.getSetupFlow().isIgnoreSetupFlowInStack();
        if (isPreviousSetupFlowDifferentAndIgnoring) {
            return true;
        }

        // The top entry is the page being left; onBack only calls this with at least two entries,
        // so the index is valid.
        String currentFragmentTransactionTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
        SetupNewBaseFragment currentFragment = (SetupNewBaseFragment) getSupportFragmentManager().findFragmentByTag(currentFragmentTransactionTag);

        // Previous fragment should be ignored when both conditions are met:
        // previous page should not be added to backstack
        // current page should not be help

        return !previousFragment.getSetupPageModel().addToBackStack() &&
                !currentFragment.getSetupPageModel().getSetupPageType().equals(SetupPageType.help);
    }

    /**
     * Deferred while stopped. Otherwise it shows the next page of the top flow. A flow with no
     * next page is popped, the fragment back stack is rewound to the current page of the flow
     * below, and the method recurses so that flow is asked for its next page. The recursion stops
     * at a page or, once the stack is empty, at goToNextSetupFlow.
     */
    @Override
    public void onNext() {
        if (isActivityStopped) {
            isSetupFlowInterrupted = true;
            return;
        }
        if (!setupFlows.empty()) {
            SetupPageModel nextSetupPage = setupFlows.peek().getNextSetupPageModel();
            if (nextSetupPage == null) {
                setupFlows.pop();
                if (!setupFlows.isEmpty()) {
                    SetupFlow setupFlow = setupFlows.peek();
                    setupSessionModel.setSetupFlow(setupFlow);
                    // The tag names the outer flow's current page, so that page is back on screen
                    // before the outer flow is asked for the next one.
                    getSupportFragmentManager().popBackStackImmediate(getFragmentTransactionTag(setupFlow, setupFlow.getCurrentSetupPageModel()), 0);
                }
                //we got to the last step of this setup so continue
                onNext();
            } else {
                startNewFragment(nextSetupPage);
            }
        } else {
            Log.d(TAG, "Finished with current setup flow");
            goToNextSetupFlow();
        }
    }

    /**
     * Chooses the flow that follows, based on the session's current flow: the flow that just
     * ended, or null at startup. The fast-forward branches need a null flow, so they only decide
     * the first flow; later choices chain by the finished flow's class. Returning null makes
     * goToNextSetupFlow call exit.
     */
    protected SetupFlow getNextSetupFlow() {
        if(setupSessionModel.getSetupFlow() == null && mFastForward == CHANGE_APN) {
            return new ChangeApnFlow(getResources(), setupSessionModel, this, getIntent().getStringExtra("com.torvilor.android.CAMERA_ID"));
        } else if (setupSessionModel.getSetupFlow() == null && mFastForward == MEP_UNLOCK) {
            return new MepUnlockFlow(getResources(), setupSessionModel, this, getIntent().getStringExtra("com.torvilor.android.BASESTATION"), getIntent().getStringExtra("com.torvilor.android.MEP_CODE"));
        } else if (setupSessionModel.getSetupFlow() == null &&  mFastForward == ATNT_ONBOARDING) {
            // The ICCID is the one saved by startATnTActivation in the same preferences file;
            // without it no flow starts and the session exits at once.
            SharedPreferences phoenixSharedPref = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
            String iccid = phoenixSharedPref.getString(Constants.PREFERENCES_NAMES.atnt_setup_iccid.name(), null);
            if (iccid != null) {
                return new ArloGoSetupFlow(getResources(), setupSessionModel, this, this, iccid);
            } else {
                return null;
            }
        } else if (setupSessionModel.getSetupFlow() == null && mFastForward == CHIME_ONBOARDING) {
            // The product type is stored before the flow is built, so the session already carries
            // it.
            setupSessionModel.setProductType(ProductType.chime);
            return new ChimeSetupFlow(getResources(), setupSessionModel, this, getIntent().getStringExtra("com.torvilor.android.BASESTATION"));
        } else if (setupSessionModel.getSetupFlow() == null && mFastForward == DOORBELL_ONBOARDING) {
            setupSessionModel.setProductType(ProductType.doorbell);
            return new DoorbellSetupFlow(getResources(), setupSessionModel, this, getIntent().getStringExtra("com.torvilor.android.BASESTATION"));
        } else if (setupSessionModel.getSetupFlow() == null && mFastForward == CHANGE_NETWORK) {
            // Serialized enum extras deserialize to the same constant, so reference comparison
            // works here; any other product type yields null and an immediate exit.
            if (getIntent().getSerializableExtra("com.torvilor.android.PRODUCT_TYPE") == ProductType.arloq) {
                return new ArloQChangeNetworkFlow(getResources(), setupSessionModel, this, getIntent().getStringExtra("com.torvilor.android.CAMERA_ID"));
            } else if (getIntent().getSerializableExtra("com.torvilor.android.PRODUCT_TYPE") == ProductType.arlobaby) {
                return new ArloBabyChangeNetworkFlow(getResources(), setupSessionModel, this, getIntent().getStringExtra("com.torvilor.android.CAMERA_ID"));
	        } else {
                return null;
            }
        } else if (setupSessionModel.getSetupFlow() == null && mFastForward == CAMERA_ONBOARDING) {
            return new CameraSetupFlow(getResources(), setupSessionModel, this, getIntent().getStringExtra("com.torvilor.android.BASESTATION"));
        } else if (setupSessionModel.getSetupFlow() == null && mFastForward == TRADITIONAL_CHIME_ONBOARDING) {
            // The doorbell is looked up by its unique id. Its flow is built on the doorbell's
            // parent base station and starts at the traditional chime step instead of the
            // beginning.
            String uniqueId = getIntent().getStringExtra("com.torvilor.android.UNIQUE_ID");
            DoorbellInfo info = DeviceUtils.getInstance().getDeviceByUniqueId(uniqueId, DoorbellInfo.class);
            DoorbellSetupFlow doorbellSetupFlow = new DoorbellSetupFlow(getResources(), setupSessionModel, this, info.getParentBasestation().getDeviceId());
            doorbellSetupFlow.setDoorbellInfo(info);
            doorbellSetupFlow.setStartFrom(DoorbellSetupFlow.StartFromEnum.TRADITIONAL_CHIME);
            return doorbellSetupFlow;
        } else if(setupSessionModel.getSetupFlow() == null && mFastForward == BRIDGE_NETWORK_CHANGE){
            return new BridgeChangeNetworkFlow(getResources(), setupSessionModel, this);
        } else if (setupSessionModel.getSetupFlow() == null && setupSessionModel.getSetupLocation() == null) {
            return new ProductSelectionSetupFlow(getResources(), setupSessionModel, this);
        } else if (setupSessionModel.getSetupFlow() != null && (setupSessionModel.getSetupFlow() == null || !(setupSessionModel.getSetupFlow() instanceof LocationSetupFlow))) {
            // A finished bridge network change ends the session; exit then returns its success
            // result.
            if (setupSessionModel.getSetupFlow() != null && setupSessionModel.getSetupFlow() instanceof BridgeChangeNetworkFlow) {
                return null;
            } else if (setupSessionModel.getSetupFlow() != null && setupSessionModel.getSetupFlow() instanceof BridgeSetupFlow) {
                // Bridge setup always continues with a bridge update for the same serial. If it
                // came from lights, that update then leads on to LightSetupFlow in the next
                // branch.
                String serialNumber = ((BridgeSetupFlow) getSetupFlow()).getSerialNumber();
                boolean fromLights = ((BridgeSetupFlow) getSetupFlow()).isFromLightsFlow();
                return new BridgeUpdateFlow(getResources(), setupSessionModel, this, serialNumber, fromLights);
            } else if (setupSessionModel.getSetupFlow() != null && setupSessionModel.getSetupFlow() instanceof BridgeUpdateFlow && ((BridgeUpdateFlow) setupSessionModel.getSetupFlow()).isFromLightsFlow()) {
                String serialNumber = ((BridgeUpdateFlow) getSetupFlow()).getSerialNumber();
                return new LightSetupFlow(getResources(), setupSessionModel, this, serialNumber);
            } else if (setupSessionModel.getSetupFlow() != null && setupSessionModel.getSetupFlow() instanceof LightBridgeSelectionFlow) {
                // With a bridge chosen (serial set), that bridge is updated; with none, a bridge
                // is set up first, and both are marked as coming from lights. For example, lights
                // with one existing bridge run LightBridgeSelectionFlow, then BridgeUpdateFlow,
                // then LightSetupFlow.
                LightBridgeSelectionFlow lightBridgeSelectionFlow = (LightBridgeSelectionFlow) setupSessionModel.getSetupFlow();
                String serialNumber = lightBridgeSelectionFlow.getSerialNumber();
                if(serialNumber != null) {
                    return new BridgeUpdateFlow(getResources(), setupSessionModel, this, serialNumber, true);
                }else{
                    return new BridgeSetupFlow(getResources(), setupSessionModel, this, true);
                }
            } else if (setupSessionModel.getSetupFlow() != null && setupSessionModel.getSetupFlow() instanceof BaseStationUpdateFlow){
                BaseStationUpdateFlow baseStationUpdateFlow = (BaseStationUpdateFlow) setupSessionModel.getSetupFlow();
                ProductType resultFollowingProduct = baseStationUpdateFlow.getResultFollowingProductType();
                // Continues with the product the update was run for; other types, including none,
                // end the session.
                switch (resultFollowingProduct) {
                    case chime:
                        return new ChimeSetupFlow(getResources(), setupSessionModel, this, baseStationUpdateFlow.getSelectedDeviceId());

                    case doorbell:
                        return new DoorbellSetupFlow(getResources(), setupSessionModel, this, baseStationUpdateFlow.getSelectedDeviceId());

                    case gen5Camera:
                    case cameras:
                        // Both camera types resume on the base station just updated. The devices
                        // it discovered are carried over, base station update checks are switched
                        // off and the camera type is cleared.
                        CameraSetupFlow cameraSetupFlow = new CameraSetupFlow(getResources(), setupSessionModel, this, baseStationUpdateFlow.getSelectedDeviceId());
                        cameraSetupFlow.setCheckBaseStationUpdates(false);
                        cameraSetupFlow.setDiscoveredDevices(baseStationUpdateFlow.getDiscoveredDevices());
                        cameraSetupFlow.setSelectedDeviceId(baseStationUpdateFlow.getSelectedDeviceId());
                        cameraSetupFlow.setCameraType(null);
                        return cameraSetupFlow;

                    default:
                        return null;
                }
            } else if (setupSessionModel.getSetupFlow() != null && (setupSessionModel.getSetupFlow() instanceof BaseStationSetupFlow || setupSessionModel.getSetupFlow() instanceof M1SetupFlow || setupSessionModel.getSetupFlow() instanceof OrbiSetupFlow)) {
                // The cast requires each of the three flow classes to be a
                // PrecedingProductSetupFlow; otherwise a ClassCastException follows.
                PrecedingProductSetupFlow precedingProductSetupFlow = (PrecedingProductSetupFlow) setupSessionModel.getSetupFlow();
                ProductType resultFollowingProduct = precedingProductSetupFlow.getResultFollowingProductType();
                // product types that continue with a base station update
                switch (resultFollowingProduct) {
                    // For example, a new base station set up for cameras goes on to
                    // BaseStationUpdateFlow(cameras), then to CameraSetupFlow through the branch
                    // above; gen5Camera and other types end here.
                    case none:
                    case cameras:
                    case doorbell:
                    case chime:
                        return new BaseStationUpdateFlow(getResources(), setupSessionModel, this, precedingProductSetupFlow.getSelectedDeviceId(), resultFollowingProduct);
                    default:
                        return null;
                }
            } else if (setupSessionModel.getSetupFlow() != null && setupSessionModel.getSetupFlow() instanceof DoorbellSetupFlow) {
                // Doorbell and chime flows can hand over to each other on the same selected device
                // when the finished flow reports it; otherwise the session ends.
                DoorbellSetupFlow doorbellSetupFlow = (DoorbellSetupFlow) setupSessionModel.getSetupFlow();
                if (doorbellSetupFlow.isChimeFlowShouldBeStarted()) {
                    return new ChimeSetupFlow(getResources(), setupSessionModel, this, doorbellSetupFlow.getSelectedDeviceId());
                } else {
                    return null;
                }
            } else if (setupSessionModel.getSetupFlow() != null && setupSessionModel.getSetupFlow() instanceof ChimeSetupFlow) {
                ChimeSetupFlow chimeSetupFlow = (ChimeSetupFlow) setupSessionModel.getSetupFlow();
                if (chimeSetupFlow.isDoorBellFlowShouldBeStarted()) {
                    return new DoorbellSetupFlow(getResources(), setupSessionModel, this, chimeSetupFlow.getSelectedDeviceId());
                } else {
                    return null;
                }
            } else if (setupSessionModel.getSetupFlow() != null && setupSessionModel.getSetupFlow() instanceof BaseSelectionSetupFlow) {
                BaseSelectionSetupFlow baseSelectionSetupFlow = (BaseSelectionSetupFlow) setupSessionModel.getSetupFlow();
                ProductType resultFollowingProductType = baseSelectionSetupFlow.getResultFollowingProductType();
                // A new base station is set up first and passes on the follow-up product; it is
                // updated afterwards through the PrecedingProductSetupFlow branch. An existing
                // base station goes straight to the update for the same product types.
                if(baseSelectionSetupFlow.isNewBaseStation()){
                    return new BaseStationSetupFlow(getResources(), setupSessionModel, this, resultFollowingProductType);
                }else{
                    // product types that continue with a base station update
                    switch (resultFollowingProductType) {
                        case none:
                        case cameras:
                        case doorbell:
                        case chime:
                            return new BaseStationUpdateFlow(getResources(), setupSessionModel, this, baseSelectionSetupFlow.getSelectedDeviceId(), resultFollowingProductType);
                        default:
                            return null;
                    }
                }
            } else if (setupSessionModel.getSetupFlow() != null && setupSessionModel.getSetupFlow() instanceof CameraSetupFlow) {
                CameraSetupFlow cameraSetupFlow = (CameraSetupFlow) setupSessionModel.getSetupFlow();
                // A camera flow that needs base station updates goes to BaseStationUpdateFlow with
                // its camera type. Otherwise a gen5Camera leads to ArloSmartGen5PromotionFlow,
                // which carries the camera flow's service flow type.
                if (cameraSetupFlow.requiresBaseStationUpdates()) {
                    return new BaseStationUpdateFlow(getResources(), setupSessionModel, this, cameraSetupFlow.getSelectedDeviceId(), cameraSetupFlow.getCameraType());
                } else if (cameraSetupFlow.getCameraType() == ProductType.gen5Camera) {
                    return new ArloSmartGen5PromotionFlow(getResources(), setupSessionModel, this, setupSessionModel.getSetupFlow().getServiceFlowType());
                } else {
                    return null;
                }
            }
            // Any other finished flow ends the session.
            return null;
        } else {
            return new ProductSelectionSetupFlow(getResources(), setupSessionModel, this);
        }
    }

    /**
     * Shows the current flow's help page on top of the page stack; a flow with no help page leaves
     * the screen unchanged.
     */
    @Override
    public void onHelp() {
        SetupPageModel helpSetupPage = setupSessionModel.getSetupFlow().getHelpSetupPageModel();
        if (helpSetupPage != null) {
            startNewFragment(helpSetupPage);
        }
    }

    /**
     * Shows the flow's secondary page. When the flow has none, all stacked flows are dropped and
     * the follow-up flow starts.
     */
    @Override
    public void onSecondaryAction() {
        SetupPageModel secondaryActionSetupPage = setupSessionModel.getSetupFlow().getSecondaryActionSetupPageModel();
        if (secondaryActionSetupPage != null) {
            startNewFragment(secondaryActionSetupPage);
        } else {
            onFinishFlow();
        }
    }

    /**
     * There are three ways out. A flow with a service flow type leads to the plan check. A session
     * started from the add-device screen refreshes devices before finishing. Otherwise, unlock and
     * bridge network change flows report their outcome as the activity result.
     */
    @Override
    public void exit() {
        if (needStartServiceFlow()) {
            startServiceFlowAndFinish();
        } else {
            //Standard exit flow:
            if(VuezoneModel.isStartedAddDevice()) {
                // The flag is reset before the request so a later exit does not repeat this path;
                // finish resets it too.
                VuezoneModel.setStartedAddDevice(false);
                //the flow comes from add device screen, do some additional checks (check pending qr notification, get service plan level)
                AppSingleton.getInstance().startWaitDialog(this);
                // The callback ignores success, so the activity finishes after the reply whether
                // or not the device refresh worked. The plan level and smart feature requests are
                // sent without waiting for their replies.
                HttpApi.getInstance().getDevices(this, true, (success, response, devices) -> {
                    AppSingleton.getInstance().stopWaitDialog();
                    //check for pending qr codes
                    QRMManager.checkAndInit();
                    HttpApi.getInstance().getCurrentServicePlanLevel(null);
                    HttpApi.getInstance().getArloSmartFeatures(null);
                    finish();
                });
            } else {
                // Only these two flow types set a result; others finish with no result set.
                if(setupSessionModel.getSetupFlow() != null && setupSessionModel.getSetupFlow() instanceof MepUnlockFlow) {
                    Intent intent = new Intent();
                    intent.putExtra("com.torvilor.android.SUCCESS", ((MepUnlockFlow)setupSessionModel.getSetupFlow()).isSuccess());
                    intent.putExtra("com.torvilor.android.CANCELLED", ((MepUnlockFlow)setupSessionModel.getSetupFlow()).isCancelled());
                    setResult(Activity.RESULT_OK, intent);
                }
                if(setupSessionModel.getSetupFlow() != null && setupSessionModel.getSetupFlow() instanceof BridgeChangeNetworkFlow) {
                    Intent intent = new Intent();
                    intent.putExtra("com.torvilor.android.SUCCESS", ((BridgeChangeNetworkFlow)setupSessionModel.getSetupFlow()).isSuccess());
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        }
    }

    /**
     * Shows a page of the current flow without consulting the flow stack; the page becomes that
     * flow's current page.
     */
    @Override
    public void startPage(SetupPageModel setupPage) {
        //The setup page is part of the current flow:
        startNewFragment(setupPage);
    }

    /**
     * Leaves the top flow early and drops the cameras a camera flow had discovered. onNext then
     * resumes the flow below or, with none left, chains from the session's flow, which is still
     * the exited one.
     */
    @Override
    public void exitFlow() {
        if(getSetupFlow() instanceof CameraSetupFlow) {
            ((CameraSetupFlow) getSetupFlow()).getDiscoveredCameras().clear();
        }
        if(!setupFlows.isEmpty()){
            setupFlows.pop();
        }
        onNext();
    }

    /**
     * True when the current flow names a service flow type.
     */
    private boolean needStartServiceFlow() {
        return getSetupFlow() != null && getSetupFlow().getServiceFlowType() != null;
    }

    /**
     * Shows a wait dialog while asking whether service plans are offered. If they are,
     * Setup4Service is started for the flow's type; otherwise the activity just finishes.
     */
    private void startServiceFlowAndFinish() {
        AppSingleton.getInstance().startWaitDialog(this);
        HttpApi.getInstance().getServicePlansAvailable(plansAvailable -> {
            AppSingleton.getInstance().stopWaitDialog();
            if (plansAvailable) {
                startServiceFlowActivity(getSetupFlow().getServiceFlowType());
            } else {
                finish();
            }
        });
    }

    private void startServiceFlowActivity(Setup4Service.PAYMENT_FLOW_TYPE serviceFlowType) {
        // Sets the was-in-setup flag in VuezoneModel before opening Setup4Service.
        VuezoneModel.setWasInSetup(true);
        Intent intent = new Intent(this, Setup4Service.class);
        if (serviceFlowType != null) {
            intent.putExtra("com.torvilor.android.PAYMENT_FLOW_TYPE", serviceFlowType);
        }
        startActivity(intent);
    }

    /**
     * Replaces the whole flow stack with the flow for the chosen product. If no flow exists for
     * it, as for bridge without BLE, nothing changes.
     */
    @Override
    public void startFlow(ProductType productType) {
        SetupFlow setupFlow = getSetupFlow(productType);
        if (setupFlow == null) {
            return;
        }
        setupFlows.clear();
        setupFlows.push(setupFlow);
        setupSessionModel.setSetupFlow(setupFlow);
        setupSessionModel.setProductType(productType);
        onNext();
    }

    /**
     * Stacks the new flow above the current one instead of replacing it, and clears its current
     * page before asking for the next one. When it runs out of pages, onNext returns to the flow
     * below.
     */
    @Override
    public void startNewFlow(ProductType productType){
        SetupFlow setupFlow = getSetupFlow(productType);
        if (setupFlow == null) {
            return;
        }
        setupFlows.push(setupFlow);
        setupFlow.setCurrentSetupPageModel(null);
        setupSessionModel.setSetupFlow(setupFlow);
        setupSessionModel.setProductType(productType);
        onNext();
    }

    /**
     * Maps a product to its starting flow. cameras, doorbell and chime begin with base station
     * selection. lights without any bridge for light setup begin with BridgeSetupFlow in lights
     * mode, otherwise with bridge selection. bridge needs BLE; without it a dialog is shown and
     * null is returned through the break.
     */
    private SetupFlow getSetupFlow(ProductType productType) {
        switch (productType) {
            case cameras:
            case doorbell:
            case chime:
                return BaseSelectionSetupFlow.createInstance(getResources(), setupSessionModel, this, productType);
	        case arloq:
                return new ArloQSetupFlow(getResources(), setupSessionModel, this);
	        case arlobaby:
		        return new ArloBabySetupFlow(getResources(), setupSessionModel, this);
            case basestation:
                return new BaseStationSetupFlow(getResources(), setupSessionModel, this, null);
            case routerM1:
                return new M1SetupFlow(getResources(), setupSessionModel, this, null);
            case routerOrbi:
                return new OrbiSetupFlow(getResources(), setupSessionModel, this, null);
            case lights:
                if(DeviceUtils.getInstance().getBridgesForLightSetup().count() == 0){
                    return new BridgeSetupFlow(getResources(), setupSessionModel, this, true);
                }else {
                    return new LightBridgeSelectionFlow(getResources(), setupSessionModel, this);
                }
            case bridge:
                if(hasBLE()){
                    return new BridgeSetupFlow(getResources(), setupSessionModel, this, false);
                }
                break;
            case go:
                return new ArloGoSetupFlow(getResources(), setupSessionModel, this, this);
	        default:
                return null;
        }
        return null;
    }

    @Nullable
    @Override
    public SetupSessionModel getSetupSessionModel() {
        return setupSessionModel;
    }

    /**
     * Shortcut to the session's current flow. It can still be a flow already popped from
     * setupFlows, as after exitFlow or when the stack empties.
     */
    @Nullable
    @Override
    public SetupFlow getSetupFlow() {
        return setupSessionModel.getSetupFlow();
    }

    /**
     * Reports loading, then requests the activation URL. On success it saves ICCID and IMEI to the
     * Phoenix preferences, where the ATNT_ONBOARDING fast-forward reads the ICCID, and opens the
     * URL with both values as query parameters through ACTION_VIEW. The callback always receives
     * loading off and the success flag, with a null second argument.
     */
    @Override
    public void startATnTActivation(String iccid, String imei, @Nullable final OperationCallback operationCallback) {
        if (operationCallback != null) {
            operationCallback.onLoading(true);
        }
        HttpApi.getInstance().getATnTActivationUrl((success, responseCode, result) -> {
            if (success) {
                SharedPreferences phoenixSharedPref = AppSingleton.getInstance().getSharedPreferences("Phoenix", Context.MODE_PRIVATE);
                phoenixSharedPref.edit().putString(Constants.PREFERENCES_NAMES.atnt_setup_iccid.name(), iccid).putString(Constants.PREFERENCES_NAMES.atnt_setup_imei.name(), imei).apply();
                Uri uri = Uri.parse(result).buildUpon().appendQueryParameter("ICCID", iccid).appendQueryParameter("IMEI", imei).build();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            }

            if (operationCallback != null) {
                operationCallback.onLoading(false);
                operationCallback.onComplete(success, null);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A page that registered a listener takes over back presses; otherwise back goes through
        // the back-stack walk in onBack.
        if (onActivityBackPressListener != null) {
            onActivityBackPressListener.onActivityBackPressed();
        } else {
            onBack();
        }
    }

    /**
     * Creates the page's fragment through its no-argument constructor; if that fails, the error is
     * printed and nothing is shown. The fragment receives the page model and the flow's arguments.
     * The page is made the current flow's current page before the transaction.
     */
    public void startNewFragment(@NonNull SetupPageModel setupPage) {
        SetupNewBaseFragment fragment;
        try {
            fragment = (SetupNewBaseFragment) setupPage.getFragmentKlass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            return;
        }
        // 1 is only the initial capacity; putAll grows the bundle as needed.
        Bundle fragArgs = new Bundle(1);
        fragArgs.putSerializable("com.torvilor.android.SETUP_PAGE_MODEL", setupPage);
        if (setupPage.getSetupFlowArgs() != null) {
            fragArgs.putAll(setupPage.getSetupFlowArgs().generateBundle());
        }
        fragment.setArguments(fragArgs);
        setupSessionModel.getSetupFlow().setCurrentSetupPageModel(setupPage);

        FragmentManager fragmentManager = getSupportFragmentManager();
        String transactionTag = getFragmentTransactionTag(setupSessionModel.getSetupFlow(), setupPage);

        //only if the flag clear stack top is enable and the screen is already in the stack do the clear and replace of the top one
        if (setupPage.isClearStackTop() && fragmentManager.findFragmentByTag(transactionTag) != null) {
            // Popping with flag 0 keeps the existing entry and removes those above it, so the
            // fragment created above is discarded.
            fragmentManager.popBackStackImmediate(transactionTag, 0);
        } else {
            // The back-stack entry and the fragment share the tag, which lets onBack find the
            // fragment from an entry name.
            fragmentManager.beginTransaction().replace(R.id.activity_setup_fragment_container_frame_layout, fragment, transactionTag).addToBackStack(transactionTag).commit();
        }
    }

    /**
     * Joins the flow class name, an underscore and the page tag: a page tagged T in
     * CameraSetupFlow gives "CameraSetupFlow_T". Two instances of the same flow class therefore
     * produce the same tags.
     */
    private String getFragmentTransactionTag(SetupFlow setupFlow, SetupPageModel setupPage) {
        return setupFlow.getClass().getSimpleName() + '_' + setupPage.getTag();
    }

    public void setOnActivityBackPressListener(OnActivityBackPressListener onActivityBackPressListener) {
        this.onActivityBackPressListener = onActivityBackPressListener;
    }

    /**
     * Returns false when the device lacks Bluetooth LE, after showing a cancelable dialog that
     * explains this; its dismiss button only closes it.
     */
    private boolean hasBLE() {
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.lights_setup_ble_dialog_title));
            builder.setCancelable(true);
            builder.setNegativeButton( getString(R.string.system_sd_storage_notification_dialog_button_title_dismiss),
                    (dialog, id) -> {
                    }
            );
            builder.setMessage(getString(R.string.lights_setup_ble_dialog_text));
            AlertDialog dialog = builder.create();
            dialog.show();
            // The theme is applied after show(), on the created dialog.
            VuezoneModel.setArloTheme(dialog);
            return false;
        }
        return true;
    }


    @Override
    public Stack<SetupFlow> getSetupFlows() {
        return setupFlows;
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on this window; the flag stays in effect until it is
     * cleared.
     */
    @Override
    public void disableScreenTimeout(boolean disable) {
        if (disable) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Builds the alert from the model and shows it on this activity.
     */
    @Override
    public void showDialog(AlertModel model) {
        new AlertCreator(model).createAndShowAlert(this);
    }

    /**
     * Every finish, including the one from onBack, clears the add-device flag. A session started
     * from account creation also starts MainScreenActivity with CLEAR_TOP, so activities above it
     * in the task are closed.
     */
    @Override
    public void finish() {
        VuezoneModel.setStartedAddDevice(false);
        if(getIntent() != null && getIntent().getBooleanExtra(FROM_ACCOUNT_CREATION, false)) {
            Intent backToMainIntent = new Intent(this, MainScreenActivity.class);
            backToMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(backToMainIntent);
        }
        super.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks the activity stopped, so onNext defers further page changes until onResume.
        isActivityStopped = true;
    }
}
