package obvatia.bl.customer;

import java.io.Serializable;

public class CustomerProductContractModel implements Serializable {
}
