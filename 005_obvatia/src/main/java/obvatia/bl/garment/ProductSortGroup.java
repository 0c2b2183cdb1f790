/*
 * Persistent product sort group entity with no fields of its own beyond the id it passes to
 * PersistentObject.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class ProductSortGroup extends PersistentObject {

    public ProductSortGroup() {
        this(-1);
    }

    public ProductSortGroup(long id) {
        super(id);
    }
}
