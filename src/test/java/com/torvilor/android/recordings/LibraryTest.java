package com.torvilor.android.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.camera.CameraInfo;
import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.ShareEntity;
import com.torvilor.android.utils.VuezoneModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LibraryTest extends CloudTestBase {

    private static final String DAY = "20261212";

    @Before
    public void logInFirst() throws Exception {
        logIn();
    }

    /** The recordings of one day as the program fetches and parses them. */
    private static List<DayRecordingItem> day(String date) throws Exception {
        DayRecording day = new DayRecording(Collections.emptySet(), new Date(), date);
        final Boolean[] result = new Boolean[1];
        HttpApi.getInstance().getDayRecordings(RuntimeEnvironment.getApplication(), day, date,
                (success, code, message) -> result[0] = success);
        waitFor("recordings of " + date, () -> result[0] != null);
        assertTrue(result[0]);
        return day.getRecordingsList();
    }

    private static DayRecordingItem clip(List<DayRecordingItem> items, String deviceId) {
        for (DayRecordingItem item : items) {
            if (deviceId.equals(item.getDeviceId())) {
                return item;
            }
        }
        return null;
    }

    private static void call(String what, HttpCall call) throws Exception {
        final Boolean[] result = new Boolean[1];
        call.run((success, code, message) -> result[0] = success);
        waitFor(what, () -> result[0] != null);
        assertTrue(what, result[0]);
    }

    private interface HttpCall {
        void run(com.torvilor.android.communication.IAsyncResponseProcessor listener);
    }

    @Test
    public void aClipIsFavouredThenRecycledAndTheDayReadBackShowsIt() throws Exception {
        DayRecordingItem item = clip(day(DAY), "4R02CA0000001");
        assertEquals(DayRecordingItem.RECORDING_STATE.NEW, item.getCurrentState());
        ArrayList<DayRecordingItem> selected = new ArrayList<>(Collections.singletonList(item));

        call("favourite", l -> HttpApi.getInstance().changeRecordState(false, HttpApi.LIB_ACTION.favorite, selected, l, false));
        assertEquals(DayRecordingItem.RECORDING_STATE.FAVORITE, clip(day(DAY), "4R02CA0000001").getCurrentState());

        VuezoneModel.getLibrary().setDayInSync(DAY, true);
        call("recycle", l -> HttpApi.getInstance().changeRecordState(true, HttpApi.LIB_ACTION.recycle, selected, l, false));
        assertFalse("the changed day is fetched again", VuezoneModel.getLibrary().isDayInSync(DAY));
        List<DayRecordingItem> after = day(DAY);
        assertEquals(1, after.size());
        assertEquals(null, clip(after, "4R02CA0000001"));
    }

    @Test
    public void aShareLinkIsMadeForAClipAndRefusedForOneThatIsGone() throws Exception {
        DayRecordingItem item = clip(day(DAY), "4R02CA0000002");
        ArrayList<DayRecordingItem> selected = new ArrayList<>(Collections.singletonList(item));
        ShareEntity share = new ShareEntity();
        call("share", l -> HttpApi.getInstance().getShareLink(selected, share, false, l));
        assertTrue(String.valueOf(share.getCopyLink()), share.getCopyLink().contains("/shared/"));

        call("recycle", l -> HttpApi.getInstance().changeRecordState(false, HttpApi.LIB_ACTION.recycle, selected, l, false));
        final Boolean[] result = new Boolean[1];
        HttpApi.getInstance().getShareLink(selected, new ShareEntity(), false, (success, code, message) -> result[0] = success);
        waitFor("refused share", () -> result[0] != null);
        assertFalse(result[0]);
    }

    @Test
    public void smartClipFeedbackIsStoredAndReadBack() throws Exception {
        DayRecordingItem item = clip(day(DAY), "4R02CA0000001");
        call("feedback", l -> HttpApi.getInstance().sendVAFeedback(item, CameraInfo.ANALYTICS_OBJECT.vehicle, l));
        assertEquals(CameraInfo.ANALYTICS_OBJECT.vehicle, item.getSmartObject());
        assertEquals(CameraInfo.ANALYTICS_OBJECT.vehicle, clip(day(DAY), "4R02CA0000001").getSmartObject());
    }
}
