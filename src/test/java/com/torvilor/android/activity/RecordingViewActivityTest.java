package com.torvilor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import android.support.v4.view.ViewPager;

import com.torvilor.android.R;
import com.torvilor.android.devices.DevicesTest;
import com.torvilor.android.testing.CloudTestBase;

import org.junit.Test;
import tv.danmaku.ijk.media.widget.RecordingViewPagerAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class RecordingViewActivityTest extends CloudTestBase {

    @Test
    public void aClipOfTheDayOpensOnItsOwnPage() throws Exception {
        DevicesTest.logInAndLoadDevices();
        long dayStart = new SimpleDateFormat("yyyyMMdd", Locale.US).parse("20261212").getTime();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordingViewActivity.class)
                .putExtra("com.torvilor.android.RECORDING_START_TIME", dayStart)
                .putExtra("com.torvilor.android.RECORDING_UNIQUE_ID", "3CA7X-100-20000001_4R02CA00000011797063300000");
        ActivityController<RecordingViewActivity> controller = Robolectric.buildActivity(RecordingViewActivity.class, intent).setup();
        RecordingViewActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.recording_view_pager);
        waitFor("clips on the pager", () -> pager.getAdapter() != null);
        assertFalse(activity.isFinishing());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("3CA7X-100-20000001_4R02CA00000011797063300000",
                ((RecordingViewPagerAdapter) pager.getAdapter()).getDayRecordingItem(pager.getCurrentItem()).getRecordingUniqueId());
        controller.pause().stop().destroy();
    }
}
