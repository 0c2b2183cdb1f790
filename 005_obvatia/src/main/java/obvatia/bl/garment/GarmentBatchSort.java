package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;

public class GarmentBatchSort extends PersistentObject {

    private long boxNumber;
    private CustomerLink customerLink;
    private GarmentBatch garmentBatch;
    private String sortString;

    public GarmentBatchSort() {
        this(-1);
    }

    public GarmentBatchSort(long id) {
        super(id);
    }

    public void setBoxNumber(long boxNumber) {
        this.boxNumber = boxNumber;
    }

    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }

    public void setGarmentBatch(GarmentBatch garmentBatch) {
        this.garmentBatch = garmentBatch;
    }

    public void setSortString(String sortString) {
        this.sortString = sortString;
    }
}
