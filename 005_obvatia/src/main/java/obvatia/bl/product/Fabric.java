/*
 * A described fabric record with a code, a display background string and an emblem switch, built
 * the same way as Color.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

public class Fabric extends PersistentObjectDesc {

    private String code;
    /**
     * Kept as a String exactly as given.
     */
    private String displayBackground;
    private boolean usedForEmblem;

    public Fabric() {
        this(-1);
    }

    public Fabric(long id) {
        super(id);
    }

    /**
     * Sets the id first through this(id), as Java requires, then stores the code and hands the
     * description to the inherited addDescription.
     */
    public Fabric(long id, String code, DescriptionObject description) {
        this(id);
        this.code = code;
        addDescription(description);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDisplayBackground() {
        return displayBackground;
    }

    public void setDisplayBackground(String displayBackground) {
        this.displayBackground = displayBackground;
    }

    public boolean isUsedForEmblem() {
        return usedForEmblem;
    }

    public void setUsedForEmblem(boolean usedForEmblem) {
        this.usedForEmblem = usedForEmblem;
    }
}
