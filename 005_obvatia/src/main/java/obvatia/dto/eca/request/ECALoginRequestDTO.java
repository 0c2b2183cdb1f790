package obvatia.dto.eca.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ECALoginRequestDTO implements Serializable {

    private String workstationCode;

    public String getWorkstationCode() {
        return workstationCode;
    }
}
