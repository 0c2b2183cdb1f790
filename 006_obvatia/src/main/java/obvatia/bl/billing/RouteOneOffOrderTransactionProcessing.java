/*
 * Turns each approved one-off order transaction of a route control into a delivery variation and
 * marks the transaction processed or in error. processOneOffOrderTransactions loads the
 * transactions, advances the progress bar and records each outcome. processOneOffOrderTransaction
 * builds and stores one variation and reports success as the empty PROCESS_OK string, or failure
 * as a message.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

/**
 * Settles the approved one-off order transactions (type 360) of a route control: each becomes a
 * delivery variation of the ordered product, size and finishing method for the distribution point,
 * delivered on the customer's next delivery date after the driving date.
 */
@Service
@Scope("prototype")
public class RouteOneOffOrderTransactionProcessing implements MethodObject {

	/**
	 * An empty string marks success, so any non-empty message counts as an error. It is also the
	 * log text when the whole run fails.
	 */
	private static final String PROCESS_OK = "";
	/** Origin of delivery variations created from route transactions. */
	private static final int ORIGIN_ROUTE_TRANSACTION = 6;

	private PDRouteTransaction pdRouteTransaction;
	private PDDeliveryVariations pdDeliveryVariations;

	public void processOneOffOrderTransactions(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl rc) {
		try {
			List<RouteTransaction> transactions = pdRouteTransaction.getApprovedOneOffTransactions(rc.getID());
			// One subunit more than there are transactions; e.g. 3 transactions set 4 subunits, of
			// which the loop increments 3.
			proxyPL.setNoOfSubunitsBar(transactions.size() + 1);
			for (RouteTransaction routeTransaction : transactions) {
				proxyPL.incrementSubUnitsBar();
				// Each status is written right after its transaction, so a failed transaction does
				// not stop the others. Only an exception escaping the loop, e.g. from a status
				// update, ends the run in the catch below and leaves later transactions untouched.
				String msgError = processOneOffOrderTransaction(routeTransaction);
				if (PROCESS_OK.equals(msgError)) {
					pdRouteTransaction.updateRouteTransactionStatusAsProcessed(routeTransaction.getID());
				} else {
					proxyPL.setErrorMessage("\t\t" + msgError);
					pdRouteTransaction.updateRouteTransactionStatusAsError(routeTransaction.getID(), msgError);
				}
			}
		} catch (Exception e) {
			proxyPL.setErrorMessage("\t\t" + e.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(e, PROCESS_OK);
		}
	}

	private String processOneOffOrderTransaction(RouteTransaction routeTransaction) {
		try {
			DeliveryVariations dv = new DeliveryVariations();
			// Number value 12 holds the distribution point, 3 the product, 4 the size, 5 the
			// finishing method and 1 the amount, which the cast narrows to int.
			dv.setDistributionPoint(new DistributionPoint(routeTransaction.getNumberValue12()));
			dv.setProduct(new Product(routeTransaction.getNumberValue3()));
			dv.setSizeDefinition(new SizeDefinition(routeTransaction.getNumberValue4()));
			dv.setFinishingMethod(new FinishingMethod(routeTransaction.getNumberValue5()));
			dv.setAmount((int) routeTransaction.getNumberValue1());
			dv.setOrigin(ORIGIN_ROUTE_TRANSACTION);
			// The search starts the day after the driving date, so the driving date itself can
			// never be chosen.
			Date nextDeliveryDate = Main.getBean(DeliverySchemeProcedures.class).getNextDeliveryDate(
					ABSDateUtils.getDatePlusDays(routeTransaction.getRouteControl().getDrivingDate(), 1),
					routeTransaction.getCustomerLink().getID(), -1L, 0, false, false);
			// Without a next delivery date no variation is stored, and this text becomes the
			// transaction's error.
			if (nextDeliveryDate == null) {
				return "No delivery date after " + routeTransaction.getRouteControl().getDrivingDate() + " for customer "
						+ routeTransaction.getCustomerLink().getCustomerNumber();
			}
			dv.setDeliveryDate(nextDeliveryDate);
			pdDeliveryVariations.createOrStoreDV(dv, false);
			return PROCESS_OK;
		} catch (ServerArchipelException e) {
			// Falls back to toString, which always names the exception class, so the result is
			// never empty and cannot read as PROCESS_OK. Exceptions other than
			// ServerArchipelException reach the caller's catch instead.
			return e.getMessage() == null ? e.toString() : e.getMessage();
		}
	}
}
