package obvatia.dto.ra;

import java.io.Serializable;

public class DeliveryPointImageDTO implements Serializable {

}
