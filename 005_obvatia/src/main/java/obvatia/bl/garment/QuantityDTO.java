package obvatia.bl.garment;

import java.io.Serializable;

public class QuantityDTO implements Serializable {

    private int origin;
    private int quantity;

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
