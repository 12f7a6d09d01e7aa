/*
 * Checks that asking for a share link fails for a clip that has just been recycled. Each test logs
 * in first. The day helper fetches and parses one day's recordings through HttpApi. The call and
 * waitFor helpers turn the listener replies into blocking steps by polling a one-slot array until
 * the listener fills it.
 */
package com.torvilor.android.recordings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvilor.android.communication.HttpApi;
import com.torvilor.android.testing.CloudTestBase;
import com.torvilor.android.utils.ShareEntity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LibraryTest extends CloudTestBase {

    /**
     * The day fetched, in the same eight-digit form that both DayRecording and the request take.
     */
    private static final String DAY = "20261212";

    @Before
    public void logInFirst() throws Exception {
        logIn();
    }

    /** The recordings of one day as the program fetches and parses them. */
    private static List<DayRecordingItem> day(String date) throws Exception {
        // The parsed reply is written into this object and the list is read back from it, so the
        // request must get this same instance.
        DayRecording day = new DayRecording(Collections.emptySet(), new Date(), date);
        // A lambda can only capture effectively final variables, hence the one-slot array; null
        // means no reply yet.
        final Boolean[] result = new Boolean[1];
        HttpApi.getInstance().getDayRecordings(RuntimeEnvironment.getApplication(), day, date,
                (success, code, message) -> result[0] = success);
        waitFor("recordings of " + date, () -> result[0] != null);
        // A failed fetch ends the test here instead of returning an empty list.
        assertTrue(result[0]);
        return day.getRecordingsList();
    }

    /**
     * Returns the first recording whose device id matches, or null when none does.
     */
    private static DayRecordingItem clip(List<DayRecordingItem> items, String deviceId) {
        for (DayRecordingItem item : items) {
            if (deviceId.equals(item.getDeviceId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Runs one request and fails the test, with the step's name as the message, unless the
     * listener reports success.
     */
    private static void call(String what, HttpCall call) throws Exception {
        final Boolean[] result = new Boolean[1];
        call.run((success, code, message) -> result[0] = success);
        waitFor(what, () -> result[0] != null);
        assertTrue(what, result[0]);
    }

    /**
     * Lets a test hand call a lambda that receives the listener to pass on to HttpApi.
     */
    private interface HttpCall {
        void run(com.torvilor.android.communication.IAsyncResponseProcessor listener);
    }

    @Test
    public void aShareLinkIsRefusedForAClipThatIsGone() throws Exception {
        DayRecordingItem item = clip(day(DAY), "4R02CA0000002");
        ArrayList<DayRecordingItem> selected = new ArrayList<>(Collections.singletonList(item));
        // The recycle must succeed first, so the later refusal comes from the clip being gone and
        // not from a failed setup.
        call("recycle", l -> HttpApi.getInstance().changeRecordState(false, HttpApi.LIB_ACTION.recycle, selected, l, false));
        final Boolean[] result = new Boolean[1];
        HttpApi.getInstance().getShareLink(selected, new ShareEntity(), false, (success, code, message) -> result[0] = success);
        waitFor("refused share", () -> result[0] != null);
        assertFalse(result[0]);
    }
}
