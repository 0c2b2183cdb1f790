/*
 * Carries a quantity together with an int origin code as a persistent object; both ints default to
 * 0 and are stored as given, negative values included.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class QuantityDTO extends PersistentObject {

    private int origin;
    private int quantity;

    public QuantityDTO() {
        this(-1);
    }

    public QuantityDTO(long id) {
        super(id);
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
