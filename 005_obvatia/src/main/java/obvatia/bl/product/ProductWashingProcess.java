package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ProductWashingProcess extends PersistentObject implements IPOChild {

    public ProductWashingProcess() {
        this(-1);
    }

    public ProductWashingProcess(long id) {
        super(id);
    }
}
