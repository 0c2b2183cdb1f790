/*
 * Carries a customer ID and a flag named tooManyWearers. Code can read the ID through getId, but
 * only Jackson's field access can read the flag.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CustomerDTO implements Serializable {

    private long id;
    private boolean tooManyWearers;

    public long getId() {
        return id;
    }

    public void setTooManyWearers(boolean tooManyWearers) {
        this.tooManyWearers = tooManyWearers;
    }

    public void setId(long id) {
        this.id = id;
    }
}
