package obvatia.dal.product;

import obvatia.bl.product.ProductWashingProcess;
import obvatia.dal.PDPOChild;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductWashingProcess extends PDPOChild<ProductWashingProcess> {
}
