/*
 * An emblem font record with an active switch and a description string, both plain fields with
 * getters and setters.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class EmblemFont extends PersistentObject {

    /**
     * Starts false, so a new font is inactive until setActive(true) is called.
     */
    private boolean active;
    private String description;

    public EmblemFont() {
        this(-1);
    }

    public EmblemFont(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
