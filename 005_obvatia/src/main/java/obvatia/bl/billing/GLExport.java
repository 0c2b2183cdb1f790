/*
 * A persistent entity with no fields of its own; both constructors pass the id on, the no-arg one
 * using -1.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class GLExport extends PersistentObject {
    public GLExport() {
        this(-1);
    }

    public GLExport(long id) {
        super(id);
        fillDefaultValues();
    }

    public void fillDefaultValues() {
    }
}
