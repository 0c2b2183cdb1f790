/*
 * A persistent record holding one code string; the two-argument constructor sets the id through
 * this(id) and then the code in one call.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class MISProduct extends PersistentObject {

    private String code;

    public MISProduct() {
        this(-1);
    }

    public MISProduct(long id) {
        super(id);
    }

    public MISProduct(long id, String code) {
        this(id);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
