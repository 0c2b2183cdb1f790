package obvatia.dto.eca;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ECACountLineDTO implements Serializable {

    private long plpdID;

    public long getPlpdID() {
        return plpdID;
    }
}
