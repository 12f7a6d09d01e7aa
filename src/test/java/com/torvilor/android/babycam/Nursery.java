package com.torvilor.android.babycam;

import android.app.Activity;

import com.torvilor.android.fragment.CamerasTabTest;

import tv.danmaku.ijk.media.widget.VideoViewLayout;

/** The data file's baby camera ("Nursery") and its tile on the main screen's Cameras tab. */
public final class Nursery {

    public static final String ID = "4R10BC0000001";

    private Nursery() {
    }

    /** The baby camera's live view among the tiles that the Cameras tab shows. */
    public static VideoViewLayout liveView(Activity mainScreen) {
        return CamerasTabTest.tile(mainScreen.getWindow().getDecorView(), ID);
    }
}
