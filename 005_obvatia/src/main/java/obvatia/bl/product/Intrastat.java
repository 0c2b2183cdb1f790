/*
 * A persistent record with only an id and no fields of its own.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class Intrastat extends PersistentObject {

    public Intrastat() {
        this(-1);
    }

    public Intrastat(long id) {
        super(id);
    }
}
