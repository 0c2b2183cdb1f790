/*
 * Holds one phrase text with its ID and a sequence number. Jackson writes the fields under their
 * exact Java names, so JSON consumers see the all-lowercase key sequencenumber.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ContactPhraseDTO implements Serializable {

    private long contactPhrase_ID;
    private int sequencenumber;
    private String phrase;

    public void setContactPhrase_ID(long contactPhrase_ID) {
        this.contactPhrase_ID = contactPhrase_ID;
    }

    public void setSequencenumber(int sequencenumber) {
        this.sequencenumber = sequencenumber;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }
}
