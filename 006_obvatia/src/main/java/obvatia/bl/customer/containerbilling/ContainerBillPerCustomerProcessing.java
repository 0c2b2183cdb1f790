package obvatia.bl.customer.containerbilling;

import obvatia.bl.MethodObject;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.dal.customer.containerbilling.PDContainerBillPerCustomer;
import obvatia.dal.customer.containerbilling.PDContainerCharge;
import obvatia.dal.customer.containerbilling.PDContainerRent;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Books what container billing charges for containers delivered to and returned by customers: the
 * rent from delivery to return, a delivery charge per delivery and a return fee per return, each
 * only where the customer's container billing setting for the container type has a price of that
 * kind.
 */
@Service
public class ContainerBillPerCustomerProcessing implements MethodObject {

	/**
	 * Charge types are stored on the charges, while price types are looked up in the billing
	 * setting's prices. The values 13 to 15 must match those documented in
	 * ContainerPricesProcessing.
	 */
	static final int CHARGE_DELIVERY = 1;
	static final int CHARGE_RETURN = 2;
	static final int PRICE_RENT = 13;
	static final int PRICE_DELIVERY = 14;
	static final int PRICE_RETURN = 15;

	private PDContainerBillPerCustomer pdContainerBillPerCustomer;
	private PDContainerCharge pdContainerCharge;
	private PDContainerRent pdContainerRent;

	private ContainerBillPerCustomer getBilling(long distributionPointID, Container container, Date date, int priceType) throws ServerArchipelException {
		// A container without a type cannot have a billing setting, so it is skipped without an
		// error.
		if (container == null || container.getContainerType() == null) {
			return null;
		}
		ContainerBillPerCustomer billing = pdContainerBillPerCustomer.getActiveContainerBillPerCustomerForDistributionPoint(distributionPointID,
				container.getContainerType().getID(), date);
		// A setting that exists but has no price of the asked type counts as no billing at all.
		return billing != null && pdContainerBillPerCustomer.hasPriceOfType(billing.getID(), priceType) ? billing : null;
	}

	/**
	 * Starts (or moves) the rent of each delivered container whose customer pays rent for the
	 * container type.
	 */
	public void createOrUpdateContainerRentAtDelivery(long distributionPointID, Date deliveryDate, List<PackingNoteContainer> packingNoteContainers) throws ServerArchipelException {
		for (PackingNoteContainer packingNoteContainer : packingNoteContainers) {
			Container container = packingNoteContainer.getContainer();
			// The setting and its rent price are checked as of the delivery date, not today.
			ContainerBillPerCustomer billing = getBilling(distributionPointID, container, deliveryDate, PRICE_RENT);
			if (billing != null) {
				ContainerRent rent = new ContainerRent();
				rent.setContainer(container);
				rent.setDeliveryDate(deliveryDate);
				rent.setContainerBillPerCustomer(billing);
				rent.setDistributionPointID(distributionPointID);
				pdContainerRent.createOrUpdateContainerRent(rent);
			}
		}
	}

	/**
	 * Books a delivery charge for each delivered container whose customer pays one for the
	 * container type; a container is charged once per delivery date.
	 */
	public void createOrUpdateContainerChargeAtDelivery(long distributionPointID, Date deliveryDate, List<PackingNoteContainer> packingNoteContainers) throws ServerArchipelException {
		for (PackingNoteContainer packingNoteContainer : packingNoteContainers) {
			Container container = packingNoteContainer.getContainer();
			ContainerBillPerCustomer billing = getBilling(distributionPointID, container, deliveryDate, PRICE_DELIVERY);
			// Checking for an existing charge first keeps repeated calls from double charging. For
			// example, one container on two notes of the same delivery date is charged once.
			if (billing != null && !pdContainerCharge.existsContainerCharge(container.getID(), CHARGE_DELIVERY, deliveryDate)) {
				createCharge(container, CHARGE_DELIVERY, deliveryDate, billing, distributionPointID);
			}
		}
	}

	/**
	 * Ends the open rent of the returned container today.
	 */
	public void updatePreviousContainerRent(long containerID, boolean isFromPackingNote) throws ServerArchipelException {
		ContainerRent rent = pdContainerRent.getPreviousContainerRentWithNoReturnDate(containerID, isFromPackingNote);
		if (rent != null) {
			// The rent ends on the date this runs, not on a date passed in by the caller.
			pdContainerRent.updateContainerRentReturnDate(rent.getID(), Date.valueOf(LocalDate.now()));
		}
	}

	/**
	 * Books a return fee for the returned container when the customer it was last delivered to
	 * pays one for the container type; a container is charged once per day.
	 */
	public void createReturnFeeForPreviousDelivery(long containerID, boolean isFromPackingNote) throws ServerArchipelException {
		ContainerRent rent = pdContainerRent.getLastContainerRent(containerID, isFromPackingNote);
		// Today is taken once, so the duplicate check and the new charge use the same date.
		Date today = Date.valueOf(LocalDate.now());
		// The return fee follows the setting of the container's last rent, which is the customer
		// it was last delivered to. A container without any rent is skipped.
		if (rent == null || !pdContainerBillPerCustomer.hasPriceOfType(rent.getContainerBillPerCustomer().getID(), PRICE_RETURN)
				|| pdContainerCharge.existsContainerCharge(containerID, CHARGE_RETURN, today)) {
			return;
		}
		// The container is built from its ID alone; only the ID is needed for the charge.
		createCharge(new Container(containerID), CHARGE_RETURN, today, rent.getContainerBillPerCustomer(), rent.getDistributionPointID());
	}

	private void createCharge(Container container, int chargeType, Date date, ContainerBillPerCustomer billing, long distributionPointID) throws ServerArchipelException {
		ContainerCharge charge = new ContainerCharge();
		charge.setContainer(container);
		charge.setChargeType(chargeType);
		charge.setChargeCreatedDate(date);
		charge.setContainerBillPerCustomer(billing);
		charge.setDistributionPointID(distributionPointID);
		pdContainerCharge.create(charge);
	}
}
