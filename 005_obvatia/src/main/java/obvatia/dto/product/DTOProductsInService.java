package obvatia.dto.product;

import java.io.Serializable;

public class DTOProductsInService implements Serializable {
}
