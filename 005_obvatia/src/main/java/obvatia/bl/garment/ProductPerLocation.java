/*
 * Persistent record that holds a single product code string, null until set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class ProductPerLocation extends PersistentObject {

    /**
     * Kept as a code string, not as a Product reference, so no product lookup happens here.
     */
    private String productCode;

    public ProductPerLocation() {
        this(-1);
    }

    public ProductPerLocation(long id) {
        super(id);
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }
}
