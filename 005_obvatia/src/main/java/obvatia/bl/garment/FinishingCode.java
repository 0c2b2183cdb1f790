/*
 * Persistent finishing code with an active switch. The two-argument constructor sets only the code
 * and leaves active false, so callers must set it separately.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class FinishingCode extends PersistentObject {

    private boolean active;
    private String code;

    public FinishingCode() {
        this(-1);
    }

    public FinishingCode(long id) {
        super(id);
    }

    public FinishingCode(long id, String code) {
        this(id);
        // The code is stored as given; null or empty strings are not rejected.
        this.code = code;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
