package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Date;

public class DTOWoReplacementInfo implements Serializable {

    private Date LRequestedDate;
    private long reasonCodeID;
    private String reference;
    private String remark;
    private boolean sendEmail;

    public Date getLRequestedDate() {
        return LRequestedDate;
    }

    public long getReasonCodeID() {
        return reasonCodeID;
    }

    public String getReference() {
        return reference;
    }

    public String getRemark() {
        return remark;
    }

    public boolean isSendEmail() {
        return sendEmail;
    }
}
