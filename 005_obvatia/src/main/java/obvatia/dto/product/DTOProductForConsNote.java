package obvatia.dto.product;

import java.io.Serializable;

public class DTOProductForConsNote implements Serializable {
}
