/*
 * Persistent washing process with a code, a color and a sort code, plus the descriptions kept by
 * PersistentObjectDesc.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

public class WashingProcess extends PersistentObjectDesc {

    private String code;
    private String color;
    /**
     * Text, so order follows characters rather than numeric value.
     */
    private String sortCode;

    public WashingProcess() {
        this(-1);
    }

    public WashingProcess(long id) {
        super(id);
    }

    /**
     * Sets the code after this(id), then adds the single description; color and sortCode stay
     * null.
     */
    public WashingProcess(long id, String code, DescriptionObject description) {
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

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getSortCode() {
        return sortCode;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }
}
