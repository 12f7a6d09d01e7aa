/*
 * Contract for a view that shows a player session: attach it, detach it, and capture its current
 * frame as a Bitmap.
 */
package tv.danmaku.ijk.media.widget;

import android.graphics.Bitmap;

import com.torvilor.android.stream.base.BasePlayerSession;

public interface SessionSurfaceView {

    void bindPlayerSession(BasePlayerSession session);

    void unbindPlayerSession();

    Bitmap getCurrentImage();
}
