/*
 * Persistent record holding a single integer type, which reads 0 until setType is called.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductUniqueItemService extends PersistentObject {

    private int type;

    /**
     * Passes -1 on as the id.
     */
    public ProductUniqueItemService() {
        this(-1);
    }

    public ProductUniqueItemService(long id) {
        super(id);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
