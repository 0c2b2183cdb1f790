/*
 * A SizeDefinition that also carries a dbFlag character, starting at 'X', and serves as the
 * element type of SizeType's size lists.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;

public class SizeTypeSizeDefinition extends SizeDefinition implements IPOChild {

    private char dbFlag = 'X';

    public SizeTypeSizeDefinition() {
        this(-1);
    }

    public SizeTypeSizeDefinition(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
