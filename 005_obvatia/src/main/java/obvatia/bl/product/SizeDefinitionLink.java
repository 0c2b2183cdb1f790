package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class SizeDefinitionLink extends PersistentObjectDesc {

    private String code;

    public SizeDefinitionLink() {
        this(-1);
    }

    public SizeDefinitionLink(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
