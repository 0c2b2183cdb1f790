package obvatia.bl.garment;

import java.io.Serializable;

public class QuantityOrderedDTO implements Serializable {
}
