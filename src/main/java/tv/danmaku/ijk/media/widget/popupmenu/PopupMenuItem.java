package tv.danmaku.ijk.media.widget.popupmenu;

/**
 * A row of an options popup menu. Only enabled rows can be clicked.
 */
public abstract class PopupMenuItem {

    private final String title;

    protected PopupMenuItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return true;
    }
}
