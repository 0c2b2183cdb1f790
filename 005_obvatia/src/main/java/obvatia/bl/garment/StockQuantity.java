package obvatia.bl.garment;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class StockQuantity extends PersistentObject {

    private Timestamp dateCounted;
    private long lastCountUserID;
    private long qtyCounted;
    private long qtyNonUnique;
    private long qtyUnique;
    private long qtyUniqueWithModifications;
    private long stockDifference;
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

    public long getLastCountUserID() {
        return lastCountUserID;
    }

    public void setLastCountUserID(long lastCountUserID) {
        this.lastCountUserID = lastCountUserID;
    }

    public long getQtyCounted() {
        return qtyCounted;
    }

    public void setQtyCounted(long qtyCounted) {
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

    public long getStockDifference() {
        return stockDifference;
    }

    public void setStockDifference(long stockDifference) {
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
