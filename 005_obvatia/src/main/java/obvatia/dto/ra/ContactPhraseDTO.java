package obvatia.dto.ra;

import java.io.Serializable;

public class ContactPhraseDTO implements Serializable {

    private long contactPhrase_ID;

    public void setContactPhrase_ID(long contactPhrase_ID) {
        this.contactPhrase_ID = contactPhrase_ID;
    }
}
