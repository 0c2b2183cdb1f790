package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductDetailMicross extends PersistentObject {

    private double amberWeight;
    private int cleanLine;
    private int dryProgram;
    private int overFlowLine;
    private int overFlowLine2;
    private double overWeight;
    private double redWeight;
    private int storageLine;

    /**
     * Passes -1 as the id to the long constructor; a later fillValues call overwrites it with the
     * product's id.
     */
    public ProductDetailMicross() {
        this(-1);
    }

    public ProductDetailMicross(long id) {
        super(id);
    }

    public double getAmberWeight() {
        return amberWeight;
    }

    public void setAmberWeight(double amberWeight) {
        this.amberWeight = amberWeight;
    }

    public int getCleanLine() {
        return cleanLine;
    }

    public void setCleanLine(int cleanLine) {
        this.cleanLine = cleanLine;
    }

    public int getDryProgram() {
        return dryProgram;
    }

    public void setDryProgram(int dryProgram) {
        this.dryProgram = dryProgram;
    }

    public int getOverFlowLine() {
        return overFlowLine;
    }

    public void setOverFlowLine(int overFlowLine) {
        this.overFlowLine = overFlowLine;
    }

    public int getOverFlowLine2() {
        return overFlowLine2;
    }

    public void setOverFlowLine2(int overFlowLine2) {
        this.overFlowLine2 = overFlowLine2;
    }

    public double getOverWeight() {
        return overWeight;
    }

    public void setOverWeight(double overWeight) {
        this.overWeight = overWeight;
    }

    public double getRedWeight() {
        return redWeight;
    }

    public void setRedWeight(double redWeight) {
        this.redWeight = redWeight;
    }

    public int getStorageLine() {
        return storageLine;
    }

    public void setStorageLine(int storageLine) {
        this.storageLine = storageLine;
    }

    /**
     * Sets the id and all eight fields in one call, with no range or consistency checks. The
     * parameter order is not the field declaration order, and the int and double parameters share
     * types, so swapped arguments compile silently; for example, passing cleanLine in the
     * storageLine slot stores it as the storage line.
     */
    public void fillValues(long productID, int storageLine, int overFlowLine, int overFlowLine2, int cleanLine, double amberWeight,
            double redWeight, double overWeight, int dryProgram) {
        // The product's id becomes this record's id through the inherited setID, before any field
        // is assigned.
        setID(productID);
        this.storageLine = storageLine;
        this.overFlowLine = overFlowLine;
        this.overFlowLine2 = overFlowLine2;
        this.cleanLine = cleanLine;
        this.amberWeight = amberWeight;
        this.redWeight = redWeight;
        this.overWeight = overWeight;
        this.dryProgram = dryProgram;
    }
}
