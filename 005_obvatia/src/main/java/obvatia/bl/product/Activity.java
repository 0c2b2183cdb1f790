package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class Activity extends PersistentObjectDesc {

    private boolean active;
    private String code;

    public Activity() {
        this(-1);
    }

    public Activity(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
