/*
 * Persistent quality test type identified by a code string and marked active or not.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class QualityTestType extends PersistentObject {
    private String code;
    /**
     * Defaults to false, so a new instance counts as inactive until setActive(true).
     */
    private boolean active;

    public QualityTestType() {
        this(-1);
    }

    public QualityTestType(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
