package obvatia.bl.garment;

import obvatia.bl.product.SupplierProduct;
import obvatia.dal.product.PDSupplierProduct;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/** Purchase requests to suppliers: the supplier's product to buy for a product size. */
@Service
public class PurchaseRequestGenerator {

	private PDSupplierProduct pdSupplierProduct;

	/** The supplier's active product to purchase the product size with, or null. */
	public SupplierProduct getSupplierProduct(long supplierID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		// All three keys are passed on unchanged, with no check or default here.
		return pdSupplierProduct.getSupplierProductForPurchasing(supplierID, productID, sizeDefinitionID);
	}
}
