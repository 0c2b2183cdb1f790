/*
 * Holds a persistent legal entity identified by a code string; construction resets the code to an
 * empty string, so getCode returns "" rather than null until setCode is called.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class LegalEntity extends PersistentObject {
    private String code;

    public LegalEntity() {
        this(-1);
    }

    public LegalEntity(long id) {
        super(id);
        fillDefaultValues();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void fillDefaultValues() {
        code = "";
    }
}
