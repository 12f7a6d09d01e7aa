package tv.danmaku.ijk.media.widget.popupmenu;

/**
 * A text row, optionally with an image on the left (another one while disabled or not set up),
 * an information image that can be clicked, an arrow, and a subtitle shown while the feature
 * is not set up. Image ids are -1 when there is no image.
 */
public class PopupMenuItemText extends PopupMenuItem {

    private final boolean isArrowVisible;
    private boolean isEnabled = true;
    private boolean isSetup = true;
    private String subtitle;
    private int imageLeftId = -1;
    private int imageLeftDisabledId = -1;
    private int imageInformationId = -1;
    private OnInformationImageClickListener informationImageClick;

    /**
     * A row that opens another screen, so it shows the arrow.
     */
    public PopupMenuItemText(String title) {
        this(title, true);
    }

    public PopupMenuItemText(String title, boolean isArrowVisible) {
        super(title);
        this.isArrowVisible = isArrowVisible;
    }

    public boolean isArrowVisible() {
        return isArrowVisible;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public boolean isSetup() {
        return isSetup;
    }

    public void setSetup(boolean setup) {
        isSetup = setup;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getImageLeftId() {
        return imageLeftId;
    }

    public void setImageLeftId(int imageLeftId) {
        this.imageLeftId = imageLeftId;
    }

    public int getImageLeftDisabledId() {
        return imageLeftDisabledId;
    }

    public void setImageLeftDisabledId(int imageLeftDisabledId) {
        this.imageLeftDisabledId = imageLeftDisabledId;
    }

    public int getImageInformationId() {
        return imageInformationId;
    }

    public void setImageInformationId(int imageInformationId) {
        this.imageInformationId = imageInformationId;
    }

    public OnInformationImageClickListener getInformationImageClick() {
        return informationImageClick;
    }

    public void setInformationImageClick(OnInformationImageClickListener informationImageClick) {
        this.informationImageClick = informationImageClick;
    }

    public interface OnInformationImageClickListener {
        void onClick();
    }
}
