package obvatia.dal.product;

import obvatia.bl.product.ProductFinishingMethod;
import obvatia.dal.PDPOChild;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductFinishingMethod extends PDPOChild<ProductFinishingMethod> {
}
