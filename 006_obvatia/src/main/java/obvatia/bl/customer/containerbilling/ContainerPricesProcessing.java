package obvatia.bl.customer.containerbilling;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.GenericPrice;
import obvatia.dal.customer.containerbilling.PDContainerBillPerCustomer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.stereotype.Service;

/**
 * Looks up the prices of container billing.
 */
@Service
public class ContainerPricesProcessing implements MethodObject {

	private PDContainerBillPerCustomer pdContainerBillPerCustomer;

	/**
	 * The price of the type (13 rent, 14 delivery charge, 15 return fee) of the container billing
	 * setting in force on the date, or null when none is defined.
	 */
	public GenericPrice getCurrentContainerPriceForType(ContainerBillPerCustomer containerBillPerCustomer, Date date, int priceType) throws ServerArchipelException {
		// The setting must not be null. The price types are the PRICE_ constants of
		// ContainerBillPerCustomerProcessing.
		return pdContainerBillPerCustomer.getCurrentPrice(containerBillPerCustomer.getID(), date, priceType);
	}
}
