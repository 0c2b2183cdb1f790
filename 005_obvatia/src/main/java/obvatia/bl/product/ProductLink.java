package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * Ties a code to a Product; code and product are set separately and either may stay null.
 */
public class ProductLink extends PersistentObjectDesc {

    private String code;
    private Product product;

    public ProductLink() {
        this(-1);
    }

    public ProductLink(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
