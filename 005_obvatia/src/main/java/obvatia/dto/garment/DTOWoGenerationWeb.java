/*
 * Holds a web user ID and a flag for sending work orders by e-mail as serializable state; the ID
 * is 0 and the flag false until set.
 */
package obvatia.dto.garment;

import java.io.Serializable;

public class DTOWoGenerationWeb implements Serializable {

    private boolean sendWorkOrdersViaEMail;
    private long webUserID;

    public boolean isSendWorkOrdersViaEMail() {
        return sendWorkOrdersViaEMail;
    }

    public void setSendWorkOrdersViaEMail(boolean sendWorkOrdersViaEMail) {
        this.sendWorkOrdersViaEMail = sendWorkOrdersViaEMail;
    }

    public long getWebUserID() {
        return webUserID;
    }

    public void setWebUserID(long webUserID) {
        this.webUserID = webUserID;
    }
}
