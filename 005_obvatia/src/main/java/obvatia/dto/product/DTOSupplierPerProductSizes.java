package obvatia.dto.product;

import java.io.Serializable;

public class DTOSupplierPerProductSizes implements Serializable {
}
