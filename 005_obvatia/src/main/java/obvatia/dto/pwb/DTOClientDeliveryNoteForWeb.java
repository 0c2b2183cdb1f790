/*
 * Holds a delivery note row as shown on the web: note number, delivery date, quantity out, gross
 * and tare weight, a weight sequence number and a remark. The id is kept in the PersistentObject
 * base.
 */
package obvatia.dto.pwb;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOClientDeliveryNoteForWeb extends PersistentObject {

    private Date deliveryDate;
    private double grossWeight;
    /**
     * The note number is a long, while the weight sequence number below is a String, so that one
     * may hold non-digit text and compares as text.
     */
    private long noteNumber;
    /**
     * Quantity out is an int that starts at 0 and is not range-checked.
     */
    private int quantityOut;
    private String remark;
    private double tareWeight;
    private String weightSequenceNumber;

    /**
     * The default id passed to the base is -1.
     */
    public DTOClientDeliveryNoteForWeb() {
        this(-1);
    }

    public DTOClientDeliveryNoteForWeb(long id) {
        super(id);
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public double getGrossWeight() {
        return grossWeight;
    }

    public void setGrossWeight(double grossWeight) {
        this.grossWeight = grossWeight;
    }

    public long getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public int getQuantityOut() {
        return quantityOut;
    }

    public void setQuantityOut(int quantityOut) {
        this.quantityOut = quantityOut;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public double getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(double tareWeight) {
        this.tareWeight = tareWeight;
    }

    public String getWeightSequenceNumber() {
        return weightSequenceNumber;
    }

    public void setWeightSequenceNumber(String weightSequenceNumber) {
        this.weightSequenceNumber = weightSequenceNumber;
    }
}
