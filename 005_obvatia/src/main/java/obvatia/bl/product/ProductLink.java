package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class ProductLink extends PersistentObjectDesc {

    private String code;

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
}
