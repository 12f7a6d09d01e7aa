package com.torvilor.android.setupnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvilor.android.R;
import com.torvilor.android.activity.MainScreenActivity;
import com.torvilor.android.main.MainActivity;
import com.torvilor.android.setup.DeviceSupport;
import com.torvilor.android.setup.Setup4Service;
import com.torvilor.android.setup.SetupE911LocationActivity;
import com.torvilor.android.setupnew.enums.SetupPageType;
import com.torvilor.android.setupnew.fragments.SetupNewBaseFragment;
import com.torvilor.android.setupnew.fragments.SetupScanQRCodeFragment;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.AppSingleton;
import com.torvilor.android.widget.EditTextHintMaterial;
import com.torvilor.android.widget.device.add.AddDeviceWidget;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.cloud.CloudStub;

/** Adding a device from the main screen's add button, through the setup screens. */
public class AddDeviceTest extends CloudTestBase {

    /** The setup page the user sees. */
    private static SetupNewBaseFragment page(Activity setup) {
        List<Fragment> all = ((FragmentActivity) setup).getSupportFragmentManager().getFragments();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i) instanceof SetupNewBaseFragment && all.get(i).isVisible()) {
                return (SetupNewBaseFragment) all.get(i);
            }
        }
        return null;
    }

    /**
     * Waits until the condition holds, the test clock following real time so that the setup's
     * timed steps run while the base station's answers come in before the program's waits for them
     * end (frames, paused, do not push the clock on).
     */
    private static void pass(String what, Callable<Boolean> condition) throws Exception {
        long start = System.currentTimeMillis();
        for (long last = start, now; !condition.call(); last = now) {
            assertTrue("timed out waiting for " + what, last - start < 60000);
            Thread.sleep(20);
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
        }
    }

    /** waitForStarted once the screen is started, the clock following real time (with frames paused, a pending layout holds the network's answers back until the clock moves). */
    private static Intent started(Activity from, Class<? extends Activity> screen) throws Exception {
        pass(screen.getSimpleName() + " started", () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && (new ComponentName(from, screen).equals(next.getComponent()) || shadowOf(from).getNextStartedActivity() == null);
        });
        return waitForStarted(from, screen);
    }

    /** Taps the view once the page is laid out (with frames paused, as the clock moves on). */
    private static void press(View view) throws Exception {
        pass("the page laid out", () -> view.getWidth() > 0 && !view.isLayoutRequested());
        tap(view);
    }

    private static void waitForPage(Activity setup, SetupPageType type) throws Exception {
        pass(type.name(), () -> page(setup) != null && page(setup).getSetupPageModel().getSetupPageType() == type);
    }

    private static void next(Activity setup, SetupPageType type) throws Exception {
        press(setup.findViewById(R.id.setup_fragment_button_continue));
        waitForPage(setup, type);
    }

    /** The phone on Wi-Fi, as setup asks; then the add button of the main screen. */
    private static SetupActivity openSetup() throws Exception {
        return openSetup(signInToMainScreen());
    }

    private static SetupActivity openSetup(MainScreenActivity main) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) AppSingleton.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The grid makes a new add tile each time the devices refresh: the user taps the one shown then.
        pass("the add tile tapped", () -> {
            AddDeviceWidget tile = findView(main.getWindow().getDecorView(), AddDeviceWidget.class, View::isShown);
            return tile != null && tile.getWidth() > 0 && !tile.isLayoutRequested() && tapUnlessReplaced(tile);
        });
        Intent started = waitForStarted(main, SetupActivity.class);
        ShadowChoreographer.setPaused(true);
        SetupActivity setup = open(SetupActivity.class, started);
        waitForPage(setup, SetupPageType.productSelection);
        return setup;
    }

    /** The row of the product page that shows the product's name tapped; the page it leads to shown. */
    private static void pick(SetupActivity setup, int product, SetupPageType next) throws Exception {
        String name = setup.getString(product);
        View[] row = new View[1];
        pass(name + " listed", () -> {
            row[0] = findView(page(setup).getView(), View.class, shown -> shown.getParent() instanceof RecyclerView
                    && findView(shown, TextView.class, text -> name.equals(text.getText().toString())) != null);
            RecyclerView list = findView(page(setup).getView(), RecyclerView.class, View::isShown);
            if (row[0] == null && list != null) {
                // the user swipes the list up to the rows below
                list.scrollBy(0, list.getHeight() / 2);
            }
            return row[0] != null;
        });
        press(row[0]);
        waitForPage(setup, next);
    }

    /** Setup opened and the product tapped. */
    private static SetupActivity addDevice(int product, SetupPageType first) throws Exception {
        SetupActivity setup = openSetup();
        pick(setup, product, first);
        return setup;
    }

    /** Setup of a device that joins a gateway: the gateway found, its update check passed, the device's first page shown. */
    private static SetupActivity addAfterUpdateCheck(int product, SetupPageType detected, SetupPageType first) throws Exception {
        SetupActivity setup = addDevice(product, detected);
        next(setup, SetupPageType.firmwareUpToDate);
        waitForPage(setup, first);
        return setup;
    }

    /** The name typed on the name page and sent. */
    private static void name(Activity setup, String name) throws Exception {
        ((EditTextHintMaterial) setup.findViewById(R.id.etDeviceName)).setText(name);
        press(setup.findViewById(R.id.setup_fragment_btn_continue));
    }

    /** The LED page, the base station finding the device, and the device named. */
    private static void foundAndNamed(SetupActivity setup, String name) throws Exception {
        next(setup, SetupPageType.ledLight);
        next(setup, SetupPageType.doorbellDiscovery);
        waitForPage(setup, SetupPageType.nameDevice);
        name(setup, name);
    }

    /** The phone on the home network, which it may name (location permission). */
    private static void onHomeNet() {
        WifiInfo network = ShadowWifiInfo.newInstance();
        shadowOf(network).setSSID("HomeNet");
        shadowOf((WifiManager) AppSingleton.getInstance().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(network);
        shadowOf(AppSingleton.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** At home on Wi-Fi, the Q camera picked and set up over Wi-Fi, up to its password page. */
    private static SetupActivity qCameraAtWiFiPassword() throws Exception {
        onHomeNet();
        SetupActivity setup = addDevice(R.string.cw_q_qplus, SetupPageType.connectionType);
        press(setup.findViewById(R.id.setup_connection_type_wifi_item));
        waitForPage(setup, SetupPageType.powerDevice);
        next(setup, SetupPageType.wifiPassword);
        return setup;
    }

    /** The Wi-Fi password typed and sent, the sync page, and the QR code shown: what it says. */
    private static String codeShownAfterPassword(SetupActivity setup) throws Exception {
        return codeShownAfterPassword(setup, "secret");
    }

    private static String codeShownAfterPassword(SetupActivity setup, String password) throws Exception {
        ((EditTextHintMaterial) setup.findViewById(R.id.wifi_password_edittext)).setText(password);
        press(setup.findViewById(R.id.fragment_button_wifi_password_continue));
        waitForPage(setup, SetupPageType.pressSync);
        return codeShown(setup);
    }

    /** From the sync page, the QR code shown: what it says, read as the whole image of one code (zxing's search for a code in a photo misses about 1 in 100 of these drawn codes). */
    private static String codeShown(SetupActivity setup) throws Exception {
        next(setup, SetupPageType.showQRCode);
        ImageView shown = setup.findViewById(R.id.setup_display_qr_code_imageview);
        pass("QR code", () -> shown.getDrawable() != null);
        Bitmap code = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))), Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    /** A device that comes on line, waiting to be claimed. */
    private static JSONObject unclaimed(String id, String model, String type) throws Exception {
        return new JSONObject().put("_id", "XC-" + id).put("hardwareId", id).put("registrationToken", "reg-" + id).put("model", model).put("deviceType", type);
    }

    /** The search for the device runs its full time with no answer. */
    private static void searchEndsEmpty(SetupActivity setup) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        waitForPage(setup, SetupPageType.discoveryFailed);
    }

    private static void secondary(Activity setup, SetupPageType type) throws Exception {
        press(setup.findViewById(R.id.setup_fragment_text_secondary_action));
        waitForPage(setup, type);
    }

    /** The phone's camera reads a code (no camera opens here): the scan page gets it as its scanner hands it on. */
    private static void scan(SetupActivity setup, String code) {
        ((SetupScanQRCodeFragment) page(setup)).barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
    }

    /** A new account, the data file's owning no devices yet, signed in: its main screen offers only to add one. */
    private MainScreenActivity signInWithNoDevices() throws Exception {
        return signInWith(dataFile().put("devices", new JSONArray()));
    }

    private static JSONObject dataFile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(CloudStub.DEFAULT_DATA)), StandardCharsets.UTF_8));
    }

    /** The stand-in restarted with the given data, and its account signed in up to the main screen's add tile. */
    private MainScreenActivity signInWith(JSONObject data) throws Exception {
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        cloud.stop();
        pointAt(CloudStub.start(0, file));
        MainActivity logIn = openLogInScreen(EMAIL, PASSWORD);
        tap(logIn.findViewById(R.id.buttonSignIn));
        MainScreenActivity main = open(MainScreenActivity.class, waitForStarted(logIn, MainScreenActivity.class));
        waitFor("the add device tile", () -> findView(main.getWindow().getDecorView(), AddDeviceWidget.class, View::isShown) != null);
        return main;
    }

    /** The base station offers an update: it is installed before the camera is synced to it. */
    @Test
    public void aCameraIsSyncedToTheBaseStationAfterItsDueUpdate() throws Exception {
        SetupActivity setup = openSetup();
        cloud.changeCamera("4R01SB0000001", new JSONObject().put("updateAvailable", new JSONObject().put("version", "1.12.5")));
        pick(setup, R.string.common_word_wire_free, SetupPageType.gatewayDetected);
        next(setup, SetupPageType.firmwareUpgrading);
        waitForPage(setup, SetupPageType.firmwareUpgradeSuccess);
        next(setup, SetupPageType.cameraSelection);
        pick(setup, R.string.cw_arlo_pro_pro_2, SetupPageType.addBattery);
        next(setup, SetupPageType.cameraPressSync);
        next(setup, SetupPageType.nameCamera);
        name(setup, "Garden");
        waitForPage(setup, SetupPageType.multipleCameras);
        pass("camera named in the list", () -> shownTexts(setup).contains("Garden"));
        press(setup.findViewById(R.id.setup_fragment_button_continue));
        pass("setup closed", setup::isFinishing);
        assertEquals("Garden", cloud.storedDevice("4R02CA0000003").getString("deviceName"));
        assertEquals("4R01SB0000001", cloud.storedDevice("4R02CA0000003").getString("parentId"));
        assertEquals("1.12.5", cloud.storedDevice("4R01SB0000001").getJSONObject("properties").getString("swVersion"));
    }

    /** The battery page of a camera's setup offers the help article that the device support names for inserting batteries. */
    @Test
    public void aCamerasBatteryPageOpensTheInsertBatteriesArticle() throws Exception {
        JSONObject data = dataFile();
        data.getJSONObject("devicesupport").getJSONObject("v3").getJSONObject("devices").getJSONObject("camera")
                .put("kbArticles", new JSONObject().put("insertBatteries", "https://127.0.0.1/kb/insert-batteries"));
        // The device support is fetched once a process: the phone, in a fresh one, fetches this data.
        Field loaded = DeviceSupport.class.getDeclaredField("mInstance");
        loaded.setAccessible(true);
        loaded.set(null, null);
        SetupActivity setup = openSetup(signInWith(data));
        pick(setup, R.string.common_word_wire_free, SetupPageType.gatewayDetected);
        next(setup, SetupPageType.firmwareUpToDate);
        waitForPage(setup, SetupPageType.cameraSelection);
        pick(setup, R.string.cw_arlo_pro_pro_2, SetupPageType.addBattery);
        press(setup.findViewById(R.id.setup_image_help));
        waitForPage(setup, SetupPageType.help);
        WebView article = findView(page(setup).getView(), WebView.class, View::isShown);
        pass("the article loaded", () -> "https://127.0.0.1/kb/insert-batteries".equals(shadowOf(article).getLastLoadedUrl()));
    }

    /** The base station announces the doorbell it paired with; named, it is paired with a camera and goes without the old chime. */
    @Test
    public void aDoorbellIsSyncedToTheBaseStation() throws Exception {
        SetupActivity setup = addAfterUpdateCheck(R.string.cw_doorbell, SetupPageType.gatewayDetected, SetupPageType.addBattery);
        foundAndNamed(setup, "Front Door");
        waitForPage(setup, SetupPageType.cameraSelection);
        pass("cameras listed", () -> shownTexts(setup).contains("Front Yard"));
        ListView cameras = setup.findViewById(R.id.setup_select_camera_listview);
        press(cameras.getChildAt(((ArrayAdapter<String>) cameras.getAdapter()).getPosition("Front Yard") - cameras.getFirstVisiblePosition()));
        waitForPage(setup, SetupPageType.chimeUseExisting);
        secondary(setup, SetupPageType.backplateSecure);
        next(setup, SetupPageType.doorbellSecure);
        next(setup, SetupPageType.finish);
        assertTrue(shownTexts(setup).contains(setup.getString(R.string.db_setup_title_db_now_active)));
        assertEquals("Front Door", cloud.storedDevice("4R03DB0000002").getString("deviceName"));
        JSONArray groups = cloud.storedDevice("4R01SB0000001").getJSONObject("properties").getJSONArray("groups");
        assertEquals("4R03DB0000002", groups.getJSONObject(1).getString("doorbell"));
        assertEquals("4R02CA0000001", groups.getJSONObject(1).getString("camera"));
    }

    /** The base station announces the chime it paired with; named, it joins the one doorbell's chimes. */
    @Test
    public void aChimeIsSyncedToTheBaseStationAndPairedWithTheDoorbell() throws Exception {
        SetupActivity setup = addAfterUpdateCheck(R.string.cw_chime, SetupPageType.gatewayDetected, SetupPageType.powerDevice);
        foundAndNamed(setup, "Kitchen Chime");
        waitForPage(setup, SetupPageType.settingUp);
        next(setup, SetupPageType.finish);
        assertTrue(shownTexts(setup).contains(setup.getString(R.string.chime_setup_tittle_chime_is_now_active)));
        assertEquals("Kitchen Chime", cloud.storedDevice("4R04CH0000002").getString("deviceName"));
        pass("chime paired", () -> cloud.storedDevice("4R01SB0000001").getJSONObject("properties").getJSONArray("groups")
                .getJSONObject(0).getJSONArray("chimes").toString().contains("4R04CH0000002"));
    }

    @Test
    public void aQCameraTakesTheNetworkFromTheShownQrCodeAndIsClaimed() throws Exception {
        SetupActivity setup = qCameraAtWiFiPassword();
        assertEquals("WIFI:S:HomeNet;P:secret;", codeShownAfterPassword(setup));
        next(setup, SetupPageType.nameDevice);
        name(setup, "Nursery");
        pass("setup closed", setup::isFinishing);
        assertEquals("Nursery", cloud.storedDevice("4R10AQ0000001").getString("deviceName"));
    }

    /** A Wi-Fi password with a semicolon in it reaches the camera whole: the code shown escapes it. */
    @Test
    public void aWiFiPasswordWithASemicolonIsEscapedInTheShownQrCode() throws Exception {
        SetupActivity setup = qCameraAtWiFiPassword();
        assertEquals("WIFI:S:HomeNet;P:sec\\;ret;", codeShownAfterPassword(setup, "sec;ret"));
    }

    /** Listed among the products, the baby camera takes the network from the code shown and comes on line to be claimed. */
    @Test
    public void aBabyCameraTakesTheNetworkFromTheShownQrCodeAndIsClaimed() throws Exception {
        onHomeNet();
        SetupActivity setup = openSetup();
        pass("baby camera listed", () -> shownTexts(setup).contains(setup.getString(R.string.cw_baby)));
        pick(setup, R.string.cw_baby, SetupPageType.keepCordsAway);
        next(setup, SetupPageType.powerDevice);
        next(setup, SetupPageType.wifiPassword);
        assertEquals("WIFI:S:HomeNet;P:secret;", codeShownAfterPassword(setup));
        cloud.addUnclaimed(unclaimed("4R10BC0000002", "ABC1000", "camera"));
        next(setup, SetupPageType.nameDevice);
        name(setup, "Playroom");
        waitForPage(setup, SetupPageType.finish);
        assertTrue(shownTexts(setup).contains(setup.getString(R.string.setup_cam_title_arlo_cam_activated)));
        assertEquals("Playroom", cloud.storedDevice("4R10BC0000002").getString("deviceName"));
    }

    @Test
    public void aMobileCameraPassesItsSimCheckReachesTheNetworkWithTheApnAndGoesOnToThePlans() throws Exception {
        SetupActivity setup = addDevice(R.string.tmw_go, SetupPageType.scanQr);
        next(setup, SetupPageType.go_verifyModel);
        ((Spinner) setup.findViewById(R.id.setup_arlogo_model_spinner)).setSelection(0);
        ((EditTextHintMaterial) setup.findViewById(R.id.setup_arlogo_model_imei_edittext)).setText("359000000000001");
        ((EditTextHintMaterial) setup.findViewById(R.id.setup_arlogo_model_iccid_edittext)).setText("89011000000000000002");
        next(setup, SetupPageType.go_wirelessPlan);
        next(setup, SetupPageType.pressSync);
        codeShown(setup);
        next(setup, SetupPageType.discovery);
        // no camera comes on line with the carrier's default settings: the search ends empty
        searchEndsEmpty(setup);
        secondary(setup, SetupPageType.go_editAPN);
        ((EditTextHintMaterial) setup.findViewById(R.id.setup_edit_apn_apn_edittext)).setText("broadband");
        next(setup, SetupPageType.pressSync);
        String code = codeShown(setup);
        assertTrue(code, code.contains("APN:broadband;"));
        cloud.addUnclaimed(unclaimed("4R11LC0000001", "VML4030", "lteCamera").put("discoveryData", "carrier:AM"));
        next(setup, SetupPageType.nameDevice);
        name(setup, "Boat");
        Intent plans = started(setup, Setup4Service.class);
        assertEquals(Setup4Service.PAYMENT_FLOW_TYPE.addMobileFlow, plans.getSerializableExtra("com.torvilor.android.PAYMENT_FLOW_TYPE"));
        assertEquals("Boat", cloud.storedDevice("4R11LC0000001").getString("deviceName"));
    }

    /** Adds a bridge on a phone with Bluetooth LE, from its code up to the Bluetooth search for it. */
    static SetupActivity bridgeToItsBluetoothSearch() throws Exception {
        shadowOf(AppSingleton.getInstance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(AppSingleton.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        SetupActivity setup = addDevice(R.string.system_devices_section_bridges, SetupPageType.ble_enable);
        next(setup, SetupPageType.scanQr);
        scan(setup, "AB&SN=4R12BR0000001&BSK=00112233445566778899aabbccddeeff");
        waitForPage(setup, SetupPageType.powerDevice);
        next(setup, SetupPageType.pressSync);
        next(setup, SetupPageType.discovery);
        return setup;
    }

    @Test
    public void aBridgeIsLookedForOverBluetoothWhereNoneCanAnswer() throws Exception {
        SetupActivity setup = bridgeToItsBluetoothSearch();
        // the Bluetooth scan for the bridge runs its full time with no answer
        searchEndsEmpty(setup);
        assertTrue(shownTexts(setup).contains(setup.getString(R.string.setup_bs_title_no_arlo_found)));
    }

    /** A bridge whose name the phone has not cached advertises it only as its local name, beside its serial. */
    @Test
    public void aBridgeNamedOnlyInItsAdvertisementIsFoundOverBluetooth() throws Exception {
        SetupActivity setup = bridgeToItsBluetoothSearch();
        BluetoothAdapter adapter = ((BluetoothManager) setup.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice bridge = adapter.getRemoteDevice("00:11:22:33:44:55");
        byte[] advertised = ("\u0008\u0009ABB1000" + "\u0011\u00ff\u0000\u0000\u00004R12BR0000001").getBytes(StandardCharsets.ISO_8859_1);
        ScanResult result = new ScanResult(bridge, ScanRecord.parseFromBytes(advertised), -50, 0);
        for (ScanCallback scanning : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scanning.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        assertEquals(1, shadowOf(bridge).getBluetoothGatts().size());
    }

    @Test
    public void aLightJoinsTheBridgeAfterItsUpdateCheck() throws Exception {
        SetupActivity setup = addAfterUpdateCheck(R.string.lights_setup_info_security_light, SetupPageType.bridgeDetected, SetupPageType.scanQr);
        scan(setup, "AL&deviceId=5L1GHT000001&uuid=AL1101&authCode=4711");
        waitForPage(setup, SetupPageType.addBattery);
        next(setup, SetupPageType.pressSync);
        next(setup, SetupPageType.nameDevice);
        name(setup, "Garage Light");
        waitForPage(setup, SetupPageType.finish);
        assertEquals("Garage Light", cloud.storedDevice("5L1GHT000001").getString("deviceName"));
        assertEquals("4R06BR0000001", cloud.storedDevice("5L1GHT000001").getString("parentId"));
    }

    /** The user goes back from a light's read code and scans the bridge's, which is no light's: the scan page asks to try again. */
    @Test
    public void aCodeThatIsNoLightsIsRefusedAfterALightsCode() throws Exception {
        SetupActivity setup = addAfterUpdateCheck(R.string.lights_setup_info_security_light, SetupPageType.bridgeDetected, SetupPageType.scanQr);
        scan(setup, "AL&deviceId=5L1GHT000001&uuid=AL1101&authCode=4711");
        waitForPage(setup, SetupPageType.addBattery);
        setup.onBackPressed();
        waitForPage(setup, SetupPageType.scanQr);
        scan(setup, "AB&SN=4R12BR0000001&BSK=00112233445566778899aabbccddeeff");
        pass("asked to try again", () -> shownTexts(setup).contains(setup.getString(R.string.setup_arlo_go_qr_code_info_please_try_again)));
        assertEquals(SetupPageType.scanQr, page(setup).getSetupPageModel().getSetupPageType());
    }

    /** The plans opened with the intent setup gives; the plan with emergency calls taken: its emergency location page, the phone's location off. */
    private SetupE911LocationActivity emergencyLocationPage(Intent intent) throws Exception {
        ShadowChoreographer.setPaused(true);
        Setup4Service plans = open(Setup4Service.class, intent);
        WebView page = plans.findViewById(R.id.webViewOffers);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(cloud.baseUrl().replace("hmsweb", "account") + "/v3/#/plans/mobile?token="));
        // the account's web pages take the plan with emergency calls and hand back to the program
        cloud.setServicePlan(new JSONObject().put("planId", "premier").put("planName", "Premier").put("e911", true).put("addonsAdded", new JSONArray()));
        shadowOf(page).getWebViewClient().onPageFinished(page, url + "&returnToApp");
        SetupE911LocationActivity e911 = open(SetupE911LocationActivity.class, started(plans, SetupE911LocationActivity.class));
        waitForPage(e911, SetupPageType.e911Enable);
        tapShown(e911.findViewById(R.id.setup_fragment_button_continue));
        waitForPage(e911, SetupPageType.e911Location);
        return e911;
    }

    /** The user taps the view once the page shows it (with frames paused, a new page is laid out as the clock moves on). */
    private static void tapShown(View view) throws Exception {
        pass("the page shown", () -> view.isShown() && view.getWidth() > 0);
        tap(view);
    }

    /** The user taps the field and types the text; the page looks it up once the typing pauses. */
    private static void type(Activity setup, int field, String text) throws Exception {
        EditText edit = setup.findViewById(field).findViewById(R.id.edittext);
        tapShown(edit);
        edit.setText(text);
        pass("the lookup", () -> !setup.findViewById(R.id.setup_e911_progress_bar).isShown());
    }

    /** The address suggested under the address field: the text of the popup shown over the page, if one is. */
    private static TextView suggestion() {
        for (String window : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(window);
            if (root.isShown() && ((WindowManager.LayoutParams) root.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL) {
                return findView(root, TextView.class, text -> true);
            }
        }
        return null;
    }

    /** The mesh router found is claimed and comes on line; its firmware checked, setup goes on to the cameras that join it. */
    @Test
    public void aMeshRouterFoundIsClaimedAndItsFirmwareChecked() throws Exception {
        SetupActivity setup = addDevice(R.string.cw_orbi, SetupPageType.connectWiFi);
        next(setup, SetupPageType.bs_discoverySuccess);
        assertTrue(shownTexts(setup).contains(setup.getString(R.string.setup_orbi_title_orbi_found)));
        waitForPage(setup, SetupPageType.firmwareCheck);
        waitForPage(setup, SetupPageType.firmwareUpToDate);
        waitForPage(setup, SetupPageType.cameraSelection);
        assertEquals("orbi", cloud.storedDevice("4R13OR0000001").getString("deviceType"));
    }

    /**
     * A first base station claimed and named comes on line; its firmware checked, setup goes on to the
     * plans, and the plan with emergency calls to its emergency location: the address typed is stored.
     */
    @Test
    public void aFirstBaseStationIsClaimedAndThePlanWithEmergencyCallsStoresItsLocation() throws Exception {
        SetupActivity setup = openSetup(signInWithNoDevices());
        pick(setup, R.string.base_station_settings_label_title, SetupPageType.connectEthernet);
        next(setup, SetupPageType.powerDevice);
        next(setup, SetupPageType.nameDevice);
        name(setup, "Garage");
        waitForPage(setup, SetupPageType.gatewayAdded);
        assertTrue(shownTexts(setup).contains(setup.getString(R.string.setup_bs_title_bs_activated)));
        next(setup, SetupPageType.firmwareCheck);
        waitForPage(setup, SetupPageType.firmwareUpToDate);
        Intent plans = started(setup, Setup4Service.class);
        assertEquals(Setup4Service.PAYMENT_FLOW_TYPE.defaultFlow, plans.getSerializableExtra("com.torvilor.android.PAYMENT_FLOW_TYPE"));
        assertEquals("Garage", cloud.storedDevice("4R09SB0000009").getString("deviceName"));

        SetupE911LocationActivity e911 = emergencyLocationPage(plans);
        type(e911, R.id.setup_e911_phone_edittext, "2075550123");
        type(e911, R.id.setup_e911_address_edittext, "77 Harbor Road, Portland, ME 04101");
        pass("the address suggested", () -> suggestion() != null);
        assertEquals("77 Harbor Rd, Portland, ME 04101, US", suggestion().getText().toString());
        tap(suggestion());
        tap(e911.findViewById(R.id.setup_fragment_button_continue));
        pass("setup closed", e911::isFinishing);
        JSONArray stored = cloud.storedList("emergencyLocations");
        JSONObject harbor = stored.getJSONObject(stored.length() - 1);
        assertEquals("77 Harbor Rd", harbor.getString("address1"));
        assertEquals("Portland", harbor.getString("city"));
        assertEquals("ME", harbor.getString("state"));
        assertEquals("04101", harbor.getString("postalCode"));
        assertEquals("2075550123", harbor.getString("phoneNumber"));
    }

    @Test
    public void anAddressTheGeocoderDoesNotKnowLeavesContinueDisabled() throws Exception {
        signInToMainScreen();
        SetupE911LocationActivity e911 = emergencyLocationPage(new Intent(AppSingleton.getInstance(), Setup4Service.class)
                .putExtra("com.torvilor.android.PAYMENT_FLOW_TYPE", Setup4Service.PAYMENT_FLOW_TYPE.defaultFlow));
        type(e911, R.id.setup_e911_phone_edittext, "2075550123");
        type(e911, R.id.setup_e911_address_edittext, "12 Nowhere Lane, Atlantis");
        assertEquals(null, suggestion());
        assertFalse(e911.findViewById(R.id.setup_fragment_button_continue).isEnabled());
    }
}
