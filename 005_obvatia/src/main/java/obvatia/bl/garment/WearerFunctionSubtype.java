/*
 * Code and description pair that implements IPOChild, with a dbFlag that starts as 'X'. All three
 * fields are stored and returned exactly as set.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class WearerFunctionSubtype extends PersistentObject implements IPOChild {

    private char dbFlag = 'X';
    /**
     * No uniqueness or format check is made on the code.
     */
    private String code;
    private String description;

    /**
     * Passes -1 as the id.
     */
    public WearerFunctionSubtype() {
        this(-1);
    }

    public WearerFunctionSubtype(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
