package obvatia.dal.product;

import obvatia.bl.product.ProductSize;
import obvatia.dal.PDPOChild;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductSize extends PDPOChild<ProductSize> {
}
