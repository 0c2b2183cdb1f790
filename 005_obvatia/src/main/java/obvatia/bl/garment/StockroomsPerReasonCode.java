/*
 * Assigns a default stockroom, a fixed-stockroom flag and a business unit to one entry and
 * implements IPOChild; each field is a plain stored value.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class StockroomsPerReasonCode extends PersistentObject implements IPOChild {

    private StockRoom defaultStockRoom;
    private boolean fixedStockRoom;
    /**
     * Every instance starts with 'X', because this initializer runs after the PersistentObject
     * constructor in both constructors; it stays 'X' until setDbFlag changes it, and the class
     * gives the letter no meaning.
     */
    private char dbFlag = 'X';
    private BusinessUnit businessUnit;

    public StockroomsPerReasonCode() {
        this(-1);
    }

    public StockroomsPerReasonCode(long id) {
        super(id);
    }

    public StockRoom getDefaultStockRoom() {
        return defaultStockRoom;
    }

    public void setDefaultStockRoom(StockRoom defaultStockRoom) {
        this.defaultStockRoom = defaultStockRoom;
    }

    public boolean isFixedStockRoom() {
        return fixedStockRoom;
    }

    public void setFixedStockRoom(boolean fixedStockRoom) {
        this.fixedStockRoom = fixedStockRoom;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }
}
