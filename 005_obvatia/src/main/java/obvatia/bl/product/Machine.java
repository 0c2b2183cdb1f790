/*
 * A machine record holding a single description string, with id -1 from the no-argument
 * constructor and the description null until set.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class Machine extends PersistentObject {

    private String description;

    public Machine() {
        this(-1);
    }

    public Machine(long id) {
        super(id);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
