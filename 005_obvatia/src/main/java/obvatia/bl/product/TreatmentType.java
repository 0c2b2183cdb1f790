/*
 * Persistent treatment type with a code, a separate sort code and an active flag.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class TreatmentType extends PersistentObject {

    private String code;
    /**
     * Stored as text, so sorting by it orders characters, not numbers: "10" comes before "9".
     */
    private String sortcode;
    /**
     * False for a new instance.
     */
    private boolean active;

    public TreatmentType() {
        this(-1);
    }

    public TreatmentType(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSortcode() {
        return sortcode;
    }

    public void setSortcode(String sortcode) {
        this.sortcode = sortcode;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
