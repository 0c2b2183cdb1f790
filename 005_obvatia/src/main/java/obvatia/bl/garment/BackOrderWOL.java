/*
 * Carries only an id for the superclass; the no-argument constructor passes -1.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class BackOrderWOL extends PersistentObject {

    public BackOrderWOL() {
        this(-1);
    }

    public BackOrderWOL(long id) {
        super(id);
    }
}
