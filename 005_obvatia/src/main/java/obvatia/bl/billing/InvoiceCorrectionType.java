/*
 * Persistent record that holds one code string; each constructor passes its id (or -1) to
 * PersistentObject, then fillDefaultValues resets the code to empty.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class InvoiceCorrectionType extends PersistentObject {
    private String code;

    public InvoiceCorrectionType() {
        this(-1);
    }

    public InvoiceCorrectionType(long id) {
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
