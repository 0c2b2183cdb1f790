/*
 * Holds the inputs of a replacement request as a mutable Serializable bean, with one getter and
 * setter pair for each value.
 */
package obvatia.dto.garment;

import java.io.Serializable;

public class DTOWoReplacementInfo implements Serializable {

    /**
     * A primitive long, so a request built without calling the setter carries 0; this class fixes
     * no unit or epoch for it.
     */
    private long LRequestedDate;
    private long reasonCodeID;
    private String reference;
    private String remark;
    /**
     * False until setSendEmail(true) is called.
     */
    private boolean sendEmail;

    public long getLRequestedDate() {
        return LRequestedDate;
    }

    public void setLRequestedDate(long LRequestedDate) {
        this.LRequestedDate = LRequestedDate;
    }

    public long getReasonCodeID() {
        return reasonCodeID;
    }

    public void setReasonCodeID(long reasonCodeID) {
        this.reasonCodeID = reasonCodeID;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isSendEmail() {
        return sendEmail;
    }

    public void setSendEmail(boolean sendEmail) {
        this.sendEmail = sendEmail;
    }
}
