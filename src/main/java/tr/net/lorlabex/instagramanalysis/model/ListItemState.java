package tr.net.lorlabex.instagramanalysis.model;

/**
 * A row of a search result: label, caption and detail texts, the picture URL (primaryText), the
 * user's pk (secondaryText), whether the account is private (enabled) and already followed
 * (visible).
 */
public class ListItemState {

    private String label;
    private String caption;
    private String detail;
    private String primaryText;
    private String secondaryText;
    private boolean enabled;
    private boolean visible;

    public ListItemState() {
    }

    public ListItemState(String label, String caption, String detail) {
        this.label = label;
        this.caption = caption;
        this.detail = detail;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getPrimaryText() {
        return primaryText;
    }

    public void setPrimaryText(String primaryText) {
        this.primaryText = primaryText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The text the plain list adapters show. */
    @Override
    public String toString() {
        return label;
    }
}
