package obvatia.bl.product;

import java.util.List;
import obvatia.bl.PersistentObjectDesc;

public class BundleProduct extends PersistentObjectDesc {

    private List<ProductSize> allProductSizes;
    private String code;
    private boolean pack;
    private String shortDescription;

    public BundleProduct() {
        this(-1);
    }

    public BundleProduct(long id) {
        super(id);
    }

    public List<ProductSize> getAllProductSizes() {
        return allProductSizes;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isPack() {
        return pack;
    }

    public void setPack(boolean pack) {
        this.pack = pack;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }
}
