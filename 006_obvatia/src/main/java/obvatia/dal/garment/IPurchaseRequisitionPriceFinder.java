package obvatia.dal.garment;

import obvatia.bl.product.DTOSupplierOrderingTerm;
import obvatia.exceptions.ServerArchipelException;

/** Finds the purchase price of aggregated purchase requisitions for supplier ordering terms. */
public interface IPurchaseRequisitionPriceFinder {

	/** Sets the supplier's current price of the object of the terms level (1 model, 2 product, 3 product size). */
	void fillDefaultPrice(DTOSupplierOrderingTerm dto, int termsLevel, long id) throws ServerArchipelException;

	/** Sets the volume price of the terms' price level for the aggregated quantity, when one applies. */
	void fillPrice(DTOSupplierOrderingTerm dto, int quantity) throws ServerArchipelException;
}
