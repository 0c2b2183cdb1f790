package obvatia.dto.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ActiveCustomerAndGeneralUserInstructionsDTO implements Serializable {

}
