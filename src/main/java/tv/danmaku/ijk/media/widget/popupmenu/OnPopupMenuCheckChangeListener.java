package tv.danmaku.ijk.media.widget.popupmenu;

/**
 * Told when the switch of a popup menu row is flipped.
 */
public interface OnPopupMenuCheckChangeListener {
    void onPopupMenuCheckChanged(PopupMenuItemCheck item);
}
