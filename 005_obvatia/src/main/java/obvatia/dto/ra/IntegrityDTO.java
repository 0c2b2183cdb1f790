package obvatia.dto.ra;

import java.io.Serializable;

public class IntegrityDTO implements Serializable {

}
