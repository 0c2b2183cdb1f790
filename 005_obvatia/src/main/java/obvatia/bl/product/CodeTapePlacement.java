/*
 * A described record with a single code string; the no-argument constructor gives id -1, and code
 * stays null until set.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

public class CodeTapePlacement extends PersistentObjectDesc {

    private String code;

    public CodeTapePlacement() {
        this(-1);
    }

    public CodeTapePlacement(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
