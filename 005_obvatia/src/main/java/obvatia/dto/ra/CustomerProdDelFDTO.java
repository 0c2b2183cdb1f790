package obvatia.dto.ra;

import java.io.Serializable;

public class CustomerProdDelFDTO implements Serializable {

}
