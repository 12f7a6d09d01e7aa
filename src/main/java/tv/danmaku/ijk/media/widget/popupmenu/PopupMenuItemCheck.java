/*
 * Holds the switch state beside the title. setChecked only stores the value and tells no listener.
 */
package tv.danmaku.ijk.media.widget.popupmenu;

/**
 * A row with a switch.
 */
public class PopupMenuItemCheck extends PopupMenuItem {

    private boolean isChecked;

    public PopupMenuItemCheck(String title, boolean isChecked) {
        super(title);
        this.isChecked = isChecked;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
