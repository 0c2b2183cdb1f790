/*
 * Holds, for one quality grade of a StockDefinitionPerItem, the stock, reserved and ordered
 * quantities. These are split into unique, unique-with-modifications and non-unique items, with
 * separate direct-issue order figures and two sums. It also keeps a first location and a list of
 * stock quantities. No field is derived from another, so callers must keep these figures in step.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

public class StockReservationPerGrade extends PersistentObject {

    /**
     * A raw ArrayList, so the compiler fixes no element type, and code reading it must cast each
     * element. The setter stores the caller's list itself rather than a copy.
     */
    private ArrayList allStockQuantities;
    /**
     * Set separately from the list above. Nothing here checks that it matches the location of any
     * element.
     */
    private StockRoomLocation firstLocation;
    /**
     * Every quantity field is long, reads 0 until set, and takes negative values without
     * complaint.
     */
    private long qtyNonUnique;
    private long qtyNonUniqueOrdered;
    /**
     * Direct-issue order quantities sit beside the plain ordered ones, and no code here adds
     * either into the other.
     */
    private long qtyNonUniqueOrderedDirectIssue;
    private long qtyNonUniqueReserved;
    private long qtyUniqueOrdered;
    private long qtyUniqueOrderedDirectIssue;
    private long qtyUniqueReserved;
    private long qtyUniqueWithModifReserved;
    private QualityGrade qualityGrade;
    /**
     * Back reference to the stock definition, which carries the product, size, stock room and
     * limits that this grade's figures belong to.
     */
    private StockDefinitionPerItem stockDefinitionPerItem;
    /**
     * The sums are stored values, not totals. For example, if allStockQuantities holds entries
     * with qtyUnique 3 and 4, getSumQtyUnique still returns what setSumQtyUnique last stored, or 0
     * if it was never called, not 7.
     */
    private long sumQtyNonUnique;
    private long sumQtyUnique;

    public StockReservationPerGrade() {
        this(-1);
    }

    public StockReservationPerGrade(long id) {
        super(id);
    }

    public ArrayList getAllStockQuantities() {
        return allStockQuantities;
    }

    public void setAllStockQuantities(ArrayList allStockQuantities) {
        this.allStockQuantities = allStockQuantities;
    }

    public StockRoomLocation getFirstLocation() {
        return firstLocation;
    }

    public void setFirstLocation(StockRoomLocation firstLocation) {
        this.firstLocation = firstLocation;
    }

    public long getQtyNonUnique() {
        return qtyNonUnique;
    }

    public void setQtyNonUnique(long qtyNonUnique) {
        this.qtyNonUnique = qtyNonUnique;
    }

    public long getQtyNonUniqueOrdered() {
        return qtyNonUniqueOrdered;
    }

    public void setQtyNonUniqueOrdered(long qtyNonUniqueOrdered) {
        this.qtyNonUniqueOrdered = qtyNonUniqueOrdered;
    }

    public long getQtyNonUniqueOrderedDirectIssue() {
        return qtyNonUniqueOrderedDirectIssue;
    }

    public void setQtyNonUniqueOrderedDirectIssue(long qtyNonUniqueOrderedDirectIssue) {
        this.qtyNonUniqueOrderedDirectIssue = qtyNonUniqueOrderedDirectIssue;
    }

    public long getQtyNonUniqueReserved() {
        return qtyNonUniqueReserved;
    }

    public void setQtyNonUniqueReserved(long qtyNonUniqueReserved) {
        this.qtyNonUniqueReserved = qtyNonUniqueReserved;
    }

    public long getQtyUniqueOrdered() {
        return qtyUniqueOrdered;
    }

    public void setQtyUniqueOrdered(long qtyUniqueOrdered) {
        this.qtyUniqueOrdered = qtyUniqueOrdered;
    }

    public long getQtyUniqueOrderedDirectIssue() {
        return qtyUniqueOrderedDirectIssue;
    }

    public void setQtyUniqueOrderedDirectIssue(long qtyUniqueOrderedDirectIssue) {
        this.qtyUniqueOrderedDirectIssue = qtyUniqueOrderedDirectIssue;
    }

    public long getQtyUniqueReserved() {
        return qtyUniqueReserved;
    }

    public void setQtyUniqueReserved(long qtyUniqueReserved) {
        this.qtyUniqueReserved = qtyUniqueReserved;
    }

    public long getQtyUniqueWithModifReserved() {
        return qtyUniqueWithModifReserved;
    }

    public void setQtyUniqueWithModifReserved(long qtyUniqueWithModifReserved) {
        this.qtyUniqueWithModifReserved = qtyUniqueWithModifReserved;
    }

    public QualityGrade getQualityGrade() {
        return qualityGrade;
    }

    public void setQualityGrade(QualityGrade qualityGrade) {
        this.qualityGrade = qualityGrade;
    }

    public StockDefinitionPerItem getStockDefinitionPerItem() {
        return stockDefinitionPerItem;
    }

    public void setStockDefinitionPerItem(StockDefinitionPerItem stockDefinitionPerItem) {
        this.stockDefinitionPerItem = stockDefinitionPerItem;
    }

    public long getSumQtyNonUnique() {
        return sumQtyNonUnique;
    }

    public void setSumQtyNonUnique(long sumQtyNonUnique) {
        this.sumQtyNonUnique = sumQtyNonUnique;
    }

    public long getSumQtyUnique() {
        return sumQtyUnique;
    }

    public void setSumQtyUnique(long sumQtyUnique) {
        this.sumQtyUnique = sumQtyUnique;
    }
}
