/*
 * A persistent record holding a single code string, null until setCode is called.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class MRPCode extends PersistentObject {

    private String code;

    public MRPCode() {
        this(-1);
    }

    public MRPCode(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
