/*
 * Links one unique item to its parent lease line with a residual value and a one-character flag,
 * all held in plain fields with unchecked setters.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItem;

public class SQLeaseDetail extends PersistentObject implements IPOChild {

    private double residualValue;
    /**
     * The field shares its name with the SQLease type: in expressions the name means this field,
     * and in type positions it means the class.
     */
    private SQLease SQLease;
    private UniqueItem uniqueItem;
    /**
     * Starts as 'X' on each new object and changes only through setDbFlag.
     */
    private char dbFlag = 'X';

    public SQLeaseDetail() {
        this(-1);
    }

    public SQLeaseDetail(long id) {
        super(id);
    }

    public double getResidualValue() {
        return residualValue;
    }

    public void setResidualValue(double residualValue) {
        this.residualValue = residualValue;
    }

    public SQLease getSQLease() {
        return SQLease;
    }

    public void setSQLease(SQLease SQLease) {
        this.SQLease = SQLease;
    }

    public UniqueItem getUniqueItem() {
        return uniqueItem;
    }

    public void setUniqueItem(UniqueItem uniqueItem) {
        this.uniqueItem = uniqueItem;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
