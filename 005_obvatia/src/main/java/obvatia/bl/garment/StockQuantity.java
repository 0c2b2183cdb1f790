/*
 * Holds the quantities at one StockRoomLocation for one StockReservationPerGrade: unique,
 * non-unique and unique-with-modifications amounts. It also holds the result of a count, with its
 * time, the counting user's id and a stock difference. Nothing is computed here, and every value
 * comes from a setter.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

public class StockQuantity extends PersistentObject {

    /**
     * The count fields use nullable types. dateCounted, lastCountUserID, qtyCounted and
     * stockDifference stay null until set, so a null can be told apart from a value of 0.
     */
    private Timestamp dateCounted;
    private Long lastCountUserID;
    private Long qtyCounted;
    private long qtyNonUnique;
    /**
     * Unlike the count fields, these are primitive longs that read 0 until set.
     */
    private long qtyUnique;
    private long qtyUniqueWithModifications;
    /**
     * Not computed here from qtyCounted and the stored quantities. A caller sets it.
     */
    private Long stockDifference;
    private StockReservationPerGrade stockReservationPerGrade;
    private StockRoomLocation stockRoomLocation;

    public StockQuantity() {
        this(-1);
    }

    public StockQuantity(long id) {
        super(id);
    }

    public Timestamp getDateCounted() {
        return dateCounted;
    }

    public void setDateCounted(Timestamp dateCounted) {
        this.dateCounted = dateCounted;
    }

    public Long getLastCountUserID() {
        return lastCountUserID;
    }

    public void setLastCountUserID(Long lastCountUserID) {
        this.lastCountUserID = lastCountUserID;
    }

    /**
     * May return null. Assigning the result to a long unboxes it and throws NullPointerException
     * when no count is stored.
     */
    public Long getQtyCounted() {
        return qtyCounted;
    }

    public void setQtyCounted(Long qtyCounted) {
        this.qtyCounted = qtyCounted;
    }

    public long getQtyNonUnique() {
        return qtyNonUnique;
    }

    public void setQtyNonUnique(long qtyNonUnique) {
        this.qtyNonUnique = qtyNonUnique;
    }

    public long getQtyUnique() {
        return qtyUnique;
    }

    public void setQtyUnique(long qtyUnique) {
        this.qtyUnique = qtyUnique;
    }

    public long getQtyUniqueWithModifications() {
        return qtyUniqueWithModifications;
    }

    public void setQtyUniqueWithModifications(long qtyUniqueWithModifications) {
        this.qtyUniqueWithModifications = qtyUniqueWithModifications;
    }

    public Long getStockDifference() {
        return stockDifference;
    }

    public void setStockDifference(Long stockDifference) {
        this.stockDifference = stockDifference;
    }

    public StockReservationPerGrade getStockReservationPerGrade() {
        return stockReservationPerGrade;
    }

    public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
        this.stockReservationPerGrade = stockReservationPerGrade;
    }

    public StockRoomLocation getStockRoomLocation() {
        return stockRoomLocation;
    }

    public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
        this.stockRoomLocation = stockRoomLocation;
    }
}
