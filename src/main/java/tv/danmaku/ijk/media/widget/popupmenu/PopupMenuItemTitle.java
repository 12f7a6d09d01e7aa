package tv.danmaku.ijk.media.widget.popupmenu;

/**
 * A section title row; it can never be clicked.
 */
public class PopupMenuItemTitle extends PopupMenuItem {

    public PopupMenuItemTitle(String title) {
        super(title);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
