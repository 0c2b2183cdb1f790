package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class PriceTypeBySSChargeSpecialSize extends PersistentObject {

    public PriceTypeBySSChargeSpecialSize() {
        this(-1);
    }

    public PriceTypeBySSChargeSpecialSize(long id) {
        super(id);
    }
}
