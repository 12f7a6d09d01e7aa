/*
 * Callback that receives a format string when a split view is clicked.
 */
package tv.danmaku.ijk.media.widget;

public interface OnSplitViewClickListener {
    void onSplitViewClick(String format);
}
