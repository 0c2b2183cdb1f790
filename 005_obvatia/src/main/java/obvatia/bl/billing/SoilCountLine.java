/*
 * One line of a SoilCount. It takes the product counters from SoilLine and adds customer, batch,
 * rejected and shortage counts, processed totals, a weight and a ProductListPerCustomer entry. The
 * soilCount field points back to the owning header, but nothing here adds the line to that
 * header's allSoilLines list. Every number starts at zero.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.ProductListPerCustomer;

public class SoilCountLine extends SoilLine {
    private int circulatingInventory;
    private int countCustomer;
    private int countInCurrentBatchQty;
    private int countRejected;
    private int countShortage;
    /**
     * Null until set; no lookup is done here.
     */
    private ProductListPerCustomer plpc;
    private int processedCleanReturn;
    private int processedHeavySoil;
    private int processedSoilCount;
    /**
     * Back-reference to the header. Setting it does not put this line into the header's
     * allSoilLines, so both sides must be set by the caller.
     */
    private SoilCount soilCount;
    /**
     * The only fractional figure on the line; the counts beside it are whole numbers.
     */
    private double soilWeight;

    public SoilCountLine() {
        this(-1);
    }

    /**
     * Runs after SoilLine's constructor, which applies no defaults, so this call is what sets the
     * inherited dbFlag to 'I'.
     */
    public SoilCountLine(long id) {
        super(id);
        fillDefaultValues();
    }

    public int getCirculatingInventory() {
        return circulatingInventory;
    }

    public void setCirculatingInventory(int circulatingInventory) {
        this.circulatingInventory = circulatingInventory;
    }

    public int getCountCustomer() {
        return countCustomer;
    }

    public void setCountCustomer(int countCustomer) {
        this.countCustomer = countCustomer;
    }

    public int getCountInCurrentBatchQty() {
        return countInCurrentBatchQty;
    }

    public void setCountInCurrentBatchQty(int countInCurrentBatchQty) {
        this.countInCurrentBatchQty = countInCurrentBatchQty;
    }

    public int getCountRejected() {
        return countRejected;
    }

    public void setCountRejected(int countRejected) {
        this.countRejected = countRejected;
    }

    public int getCountShortage() {
        return countShortage;
    }

    public void setCountShortage(int countShortage) {
        this.countShortage = countShortage;
    }

    public ProductListPerCustomer getPlpc() {
        return plpc;
    }

    public void setPlpc(ProductListPerCustomer plpc) {
        this.plpc = plpc;
    }

    public int getProcessedCleanReturn() {
        return processedCleanReturn;
    }

    public void setProcessedCleanReturn(int processedCleanReturn) {
        this.processedCleanReturn = processedCleanReturn;
    }

    public int getProcessedHeavySoil() {
        return processedHeavySoil;
    }

    public void setProcessedHeavySoil(int processedHeavySoil) {
        this.processedHeavySoil = processedHeavySoil;
    }

    public int getProcessedSoilCount() {
        return processedSoilCount;
    }

    public void setProcessedSoilCount(int processedSoilCount) {
        this.processedSoilCount = processedSoilCount;
    }

    public SoilCount getSoilCount() {
        return soilCount;
    }

    public void setSoilCount(SoilCount soilCount) {
        this.soilCount = soilCount;
    }

    public double getSoilWeight() {
        return soilWeight;
    }

    public void setSoilWeight(double soilWeight) {
        this.soilWeight = soilWeight;
    }

    /**
     * Resets the SoilLine counters first, then the fields declared here. Calling it on a used line
     * wipes every count and both references.
     */
    public void fillDefaultValues() {
        super.fillDefaultValues();
        circulatingInventory = 0;
        countCustomer = 0;
        countInCurrentBatchQty = 0;
        countRejected = 0;
        countShortage = 0;
        plpc = null;
        processedCleanReturn = 0;
        processedHeavySoil = 0;
        processedSoilCount = 0;
        soilCount = null;
        soilWeight = 0;
    }
}
