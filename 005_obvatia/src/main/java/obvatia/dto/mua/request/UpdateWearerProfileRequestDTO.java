/*
 * Request body with a wearer's new profile values: email, language, contact phone, PIN and five
 * notification switches. Jackson fills the private fields straight from JSON, and the getters are
 * the only access, so nothing here checks the values.
 */
package obvatia.dto.mua.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class UpdateWearerProfileRequestDTO implements Serializable {

    private String email;
    private long wearerID;
    private long languageID;
    private String contactPhoneNumber;
    private String pin;
    /**
     * Each notification switch is a plain boolean. A switch missing from the JSON therefore
     * arrives as false, and code cannot tell it apart from one sent as false.
     */
    private boolean repairCompleted;
    private boolean newGarmentsDelivered;
    private boolean newGarmentsDelayed;
    private boolean garmentsReplacement;
    private boolean sendNotificationToEmail;

    public String getEmail() {
        return email;
    }

    public long getWearerID() {
        return wearerID;
    }

    public long getLanguageID() {
        return languageID;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public String getPin() {
        return pin;
    }

    public boolean isRepairCompleted() {
        return repairCompleted;
    }

    public boolean isNewGarmentsDelivered() {
        return newGarmentsDelivered;
    }

    public boolean isNewGarmentsDelayed() {
        return newGarmentsDelayed;
    }

    public boolean isGarmentsReplacement() {
        return garmentsReplacement;
    }

    public boolean isSendNotificationToEmail() {
        return sendNotificationToEmail;
    }
}
