/*
 * Holds one check-in monitor row: grade, product and size as codes, the quantities in check-in, to
 * issue and to put away, a stock reservation per grade id, the user id, a timestamp and the
 * merchandise type. Every field has a plain getter and setter with no checks, and the class uses
 * Java serialization rather than Jackson annotations.
 */
package obvatia.dto.garment;

import obvatia.dto.DTOCode;

import java.io.Serializable;
import java.sql.Timestamp;

public class DTOCheckinMonitor implements Serializable {

    private DTOCode grade;
    private DTOCode product;
    /**
     * The three quantities are independent ints; nothing here makes them add up or keeps them
     * non-negative.
     */
    private int quantityInCheckIn;
    private int quantityToIssue;
    private int quantityToPutAway;
    private DTOCode size;
    private long stockReservationPerGradeID;
    private long systemUserID;
    private Timestamp timestamp;
    /**
     * An int here, while GAProductDTO holds merchandise type as a long.
     */
    private int typeOfMerchandise;

    public DTOCode getGrade() {
        return grade;
    }

    public void setGrade(DTOCode grade) {
        this.grade = grade;
    }

    public DTOCode getProduct() {
        return product;
    }

    public void setProduct(DTOCode product) {
        this.product = product;
    }

    public int getQuantityInCheckIn() {
        return quantityInCheckIn;
    }

    public void setQuantityInCheckIn(int quantityInCheckIn) {
        this.quantityInCheckIn = quantityInCheckIn;
    }

    public int getQuantityToIssue() {
        return quantityToIssue;
    }

    public void setQuantityToIssue(int quantityToIssue) {
        this.quantityToIssue = quantityToIssue;
    }

    public int getQuantityToPutAway() {
        return quantityToPutAway;
    }

    public void setQuantityToPutAway(int quantityToPutAway) {
        this.quantityToPutAway = quantityToPutAway;
    }

    public DTOCode getSize() {
        return size;
    }

    public void setSize(DTOCode size) {
        this.size = size;
    }

    public long getStockReservationPerGradeID() {
        return stockReservationPerGradeID;
    }

    public void setStockReservationPerGradeID(long stockReservationPerGradeID) {
        this.stockReservationPerGradeID = stockReservationPerGradeID;
    }

    public long getSystemUserID() {
        return systemUserID;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    /**
     * Stores the caller's Timestamp itself; since java.sql.Timestamp is mutable, later changes by
     * the caller show through getTimestamp.
     */
    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public int getTypeOfMerchandise() {
        return typeOfMerchandise;
    }

    public void setTypeOfMerchandise(int typeOfMerchandise) {
        this.typeOfMerchandise = typeOfMerchandise;
    }
}
