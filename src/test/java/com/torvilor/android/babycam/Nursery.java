package com.torvilor.android.babycam;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import tv.danmaku.ijk.media.widget.VideoViewLayout;

/** The data file's baby camera ("Nursery") and its tile on the main screen's Cameras tab. */
public final class Nursery {

    public static final String ID = "4R10BC0000001";

    private Nursery() {
    }

    /** The baby camera's live view among the tiles that the Cameras tab shows. */
    public static VideoViewLayout liveView(Activity mainScreen) {
        return find(mainScreen.getWindow().getDecorView());
    }

    private static VideoViewLayout find(View view) {
        if (view instanceof VideoViewLayout && ID.equals(((VideoViewLayout) view).getCameraInfo().getDeviceId())) {
            return (VideoViewLayout) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VideoViewLayout found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
