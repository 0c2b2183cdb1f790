package obvatia.dto.ra;

import java.io.Serializable;

public class CustomerProdChngDTO implements Serializable {

}
