/*
 * A wearer's profile: name, email, badge, PIN, contact phone, the languages to choose from and the
 * default language ID. Name, email and default language can only be set, and Jackson writes every
 * field through field access.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WearerProfileResponseDTO implements Serializable {

    /**
     * The LanguageDTO list is kept by reference, and defaultLanguageID is a separate long. Nothing
     * here checks that the default matches one of the listed IDs, and if unset it is 0.
     */
    private List<LanguageDTO> languagesDTO;
    private long defaultLanguageID;
    private String wearerName;
    private String email;
    private String badge;
    private String pin;
    private String contactPhoneNumber;

    public List<LanguageDTO> getLanguagesDTO() {
        return languagesDTO;
    }

    public void setLanguagesDTO(List<LanguageDTO> languagesDTO) {
        this.languagesDTO = languagesDTO;
    }

    public void setDefaultLanguageID(long defaultLanguageID) {
        this.defaultLanguageID = defaultLanguageID;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }
}
