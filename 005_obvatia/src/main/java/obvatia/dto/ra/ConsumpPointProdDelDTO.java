package obvatia.dto.ra;

import java.io.Serializable;

public class ConsumpPointProdDelDTO implements Serializable {

    private int day_id;
    private int quantity;

    public void setDay_id(int day_id) {
        this.day_id = day_id;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
