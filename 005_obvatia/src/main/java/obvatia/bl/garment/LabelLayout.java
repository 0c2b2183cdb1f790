/*
 * Describes a label layout as a PersistentObject bean with a code, a description, an int layout
 * type and two flags.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class LabelLayout extends PersistentObject {

    private String code;
    private String description;
    private int labelLayoutType;
    /**
     * This is only a flag here, and nothing stops several layouts from having it set.
     */
    private boolean defaultLayout;
    private boolean sterile;

    public LabelLayout() {
        this(-1);
    }

    public LabelLayout(long id) {
        super(id);
    }

    /**
     * Chains through this(id) so the PersistentObject id is set first; the layout type stays 0 and
     * both flags stay false until their setters run.
     */
    public LabelLayout(long id, String code, String description) {
        this(id);
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getLabelLayoutType() {
        return labelLayoutType;
    }

    public void setLabelLayoutType(int labelLayoutType) {
        this.labelLayoutType = labelLayoutType;
    }

    public boolean isDefaultLayout() {
        return defaultLayout;
    }

    public void setDefaultLayout(boolean defaultLayout) {
        this.defaultLayout = defaultLayout;
    }

    public boolean isSterile() {
        return sterile;
    }

    public void setSterile(boolean sterile) {
        this.sterile = sterile;
    }

    /** The type of the label layout (LABELLAYOUTTYPE). */
    public int getLabelType() {
        // Returns the same field as getLabelLayoutType, so the two always agree and
        // setLabelLayoutType changes both.
        return labelLayoutType;
    }
}
