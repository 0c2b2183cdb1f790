/*
 * Persisted definition of a safety check with a code, a description and an integer frequency; the
 * constructors leave both strings empty and the frequency at zero.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class SafetyCheck extends PersistentObject {
    private String code;
    private String description;
    private int frequency;

    public SafetyCheck() {
        this(-1);
    }

    public SafetyCheck(long id) {
        super(id);
        fillDefaultValues();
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

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        // Stored as given with no range check, so zero or negative values are kept.
        this.frequency = frequency;
    }

    public void fillDefaultValues() {
        code = "";
        description = "";
        frequency = 0;
    }
}
