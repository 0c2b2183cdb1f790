/*
 * Gives a client a wearer's contact phone number and whether one is mandatory. The flag can only
 * be set, while the number can also be read back; Jackson sends both through field access. An
 * unset flag is sent as false.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WearerContactInfoResponseDTO implements Serializable {

    private boolean contactPhoneNumberMandatory;
    private String contactPhoneNumber;

    public void setContactPhoneNumberMandatory(boolean contactPhoneNumberMandatory) {
        this.contactPhoneNumberMandatory = contactPhoneNumberMandatory;
    }

    public String getContactPhoneNumber() {
        return contactPhoneNumber;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }
}
