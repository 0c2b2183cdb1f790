package obvatia.dto.mua.response;

import java.io.Serializable;

public class WearerContactInfoResponseDTO implements Serializable {

    private boolean contactPhoneNumberMandatory;

    public void setContactPhoneNumberMandatory(boolean contactPhoneNumberMandatory) {
        this.contactPhoneNumberMandatory = contactPhoneNumberMandatory;
    }
}
