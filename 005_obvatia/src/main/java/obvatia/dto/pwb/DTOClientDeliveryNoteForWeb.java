package obvatia.dto.pwb;

import java.io.Serializable;
import java.sql.Date;

public class DTOClientDeliveryNoteForWeb implements Serializable {

    private Date deliveryDate;
    private double grossWeight;
    private long noteNumber;
    private int quantityOut;
    private String remark;
    private double tareWeight;
    private String weightSequenceNumber;

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public void setGrossWeight(double grossWeight) {
        this.grossWeight = grossWeight;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public void setQuantityOut(int quantityOut) {
        this.quantityOut = quantityOut;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTareWeight(double tareWeight) {
        this.tareWeight = tareWeight;
    }

    public void setWeightSequenceNumber(String weightSequenceNumber) {
        this.weightSequenceNumber = weightSequenceNumber;
    }
}
