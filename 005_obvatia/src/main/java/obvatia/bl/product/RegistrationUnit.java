/*
 * Persistent registration unit with a code, a count of decimals and the descriptions kept by
 * PersistentObjectDesc.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

public class RegistrationUnit extends PersistentObjectDesc {

    private String code;
    /**
     * Reads 0 until set; the setter checks no range.
     */
    private int decimals;

    public RegistrationUnit() {
        this(-1);
    }

    public RegistrationUnit(long id) {
        super(id);
    }

    /**
     * Sets the code after this(id) and then adds the one description through addDescription;
     * decimals stays 0.
     */
    public RegistrationUnit(long id, String code, DescriptionObject description) {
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

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }
}
