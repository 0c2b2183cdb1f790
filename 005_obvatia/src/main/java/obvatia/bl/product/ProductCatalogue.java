/*
 * Holds a catalogue record that has only its inherited id and a one-character database flag, and
 * is declared as an IPOChild.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ProductCatalogue extends PersistentObject implements IPOChild {

    /**
     * Starts as 'X'; only setDbFlag changes it, and nothing in this class reads it.
     */
    private char dbFlag = 'X';

    public ProductCatalogue() {
        this(-1);
    }

    public ProductCatalogue(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
