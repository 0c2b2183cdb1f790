package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Timestamp;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.WearerFunctionSubtype;

public class DTOWearerEmploymentSmall implements Serializable {

    private String cardNumber;
    private LabelLayout codeLabelLayout;
    private DTOWearer DTOWearer;
    private int dispenseCredit;
    private Flag flag;
    private LabelLayout nameLabelLayout;
    private short sequenceNumber;
    private long systemUserID;
    private Timestamp timestamp;
    private WearerFunctionSubtype wearerFunctionSubtype;

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCodeLabelLayout(LabelLayout codeLabelLayout) {
        this.codeLabelLayout = codeLabelLayout;
    }

    public void setDTOWearer(DTOWearer DTOWearer) {
        this.DTOWearer = DTOWearer;
    }

    public void setDispenseCredit(int dispenseCredit) {
        this.dispenseCredit = dispenseCredit;
    }

    public void setFlag(Flag flag) {
        this.flag = flag;
    }

    public void setNameLabelLayout(LabelLayout nameLabelLayout) {
        this.nameLabelLayout = nameLabelLayout;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public void setWearerFunctionSubtype(WearerFunctionSubtype wearerFunctionSubtype) {
        this.wearerFunctionSubtype = wearerFunctionSubtype;
    }
}
