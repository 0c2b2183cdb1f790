package obvatia.dto.ra;

import java.io.Serializable;

public class ReliefDriverDTO implements Serializable {

}
