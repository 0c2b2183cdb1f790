package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WearerContactInfoResponseDTO implements Serializable {

    private boolean contactPhoneNumberMandatory;

    public void setContactPhoneNumberMandatory(boolean contactPhoneNumberMandatory) {
        this.contactPhoneNumberMandatory = contactPhoneNumberMandatory;
    }
}
