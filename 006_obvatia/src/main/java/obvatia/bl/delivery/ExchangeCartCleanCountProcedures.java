/*
 * Builds the count list for a clean return of an exchange cart. Each cycle row returned for the
 * cart's container gives one entry, which carries the cycle's ID, product, size and finishing
 * method, a scanned count of zero and whether the customer codes that product uniquely.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDExchangeCartCycle;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Clean return of an exchange cart: the products of its current cycle (delivered, not picked up
 * yet), each to be counted when scanned back clean.
 */
@Service
@Scope("prototype")
public class ExchangeCartCleanCountProcedures implements MethodObject {

	private PDExchangeCartCycle pdExchangeCartCycle;

	public List<MultiReadExchangeCartCleanReturn> getProductsForExchangeCartCleanReturn(long containerID, long customerID) throws ServerArchipelException {
		List<MultiReadExchangeCartCleanReturn> products = new ArrayList<>();
		for (ExchangeCartCycle cycle : pdExchangeCartCycle.getProductsLinkedToExchangeCart(containerID)) {
			MultiReadExchangeCartCleanReturn product = new MultiReadExchangeCartCleanReturn(cycle.getID());
			product.setProduct(cycle.getProduct());
			product.setSizeDefinition(cycle.getSizeDefinition());
			product.setFinishingMethod(cycle.getFinishingMethod());
			product.setScanned(0);
			// This is true as soon as any row of the customer's product list for the product has
			// CODEUNIQUELY 'Y', whatever its active dates. One query runs per cycle row.
			product.setCodeUniquely(BillingSql.exists("select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and CODEUNIQUELY = 'Y'",
					customerID, cycle.getProduct().getID()));
			products.add(product);
		}
		return products;
	}
}
