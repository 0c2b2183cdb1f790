package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDExchangeCart;
import obvatia.dal.delivery.PDExchangeCartReplacement;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Checks on a scanned container used as (or for) an exchange cart; a failed check throws with the
 * reason.
 */
@Service
@Scope("prototype")
public class ValidateExchangeCart implements MethodObject {

	/** validateExchangeCartFromDeliveryNote results. */
	public static final int VALID = 0;
	/**
	 * These are returned, not thrown, and only by validateExchangeCartFromDeliveryNote. The checks
	 * run in the constants' order, and the first failing one decides the result.
	 */
	public static final int NOT_AN_EXCHANGE_CART = 1;
	public static final int OTHER_DISTRIBUTION_POINT = 2;
	public static final int ON_OTHER_NOTE = 3;

	private PDExchangeCart pdExchangeCart;
	private PDExchangeCartReplacement pdExchangeCartReplacement;

	/** The container is an active exchange cart with a schedule (the dialog only names the screen that asks). */
	public void validateExchangeCart(long containerID, Date date, String dialogName) throws ServerArchipelException {
		checkIsExchangeCart(containerID);
		// Only a DATEINACTIVE strictly after the date keeps the cart active. Null means it never
		// becomes inactive.
		if (!BillingSql.exists("select 1 from CONTAINER where CONTAINER_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > ?)", containerID, date)) {
			throw new ServerArchipelException("The exchange cart is not active on " + date + ".", dialogName);
		}
		if (!BillingSql.exists("select 1 from EXCHANGECARTSCHEDULE where EXCHANGECART_ID = ?", containerID)) {
			throw new ServerArchipelException("The exchange cart has no schedule.", dialogName);
		}
	}

	/** The exchange cart must have been delivered (a current cycle) to come back clean. */
	public void validateExchangeCartForCleanReturn(long containerID) throws ServerArchipelException {
		checkIsExchangeCart(containerID);
		// A cycle without a pickup date is the current one. A cart whose cycles all have a pickup
		// date fails.
		if (!BillingSql.exists("select 1 from EXCHANGECARTCYCLE where EXCHANGECART_ID = ? and PICKUPDATE is null", containerID)) {
			throw new ServerArchipelException("The exchange cart has not been delivered; it cannot be returned clean.", "");
		}
	}

	/** A container replacing the exchange cart must not be an exchange cart or replace another one already. */
	public void validateExchangeCartForReplacement(long containerID, long exchangeCartID) throws ServerArchipelException {
		if (pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID)) {
			throw new ServerArchipelException("The container is an exchange cart itself.", "");
		}
		// Any result above 0 means the container already replaces a cart.
		if (pdExchangeCartReplacement.getExchangeCartReplacement(containerID, 0) > 0) {
			throw new ServerArchipelException("The container already replaces an exchange cart.", "");
		}
		// The container is checked before the exchange cart, so the container's messages win when
		// both checks fail.
		checkIsExchangeCart(exchangeCartID);
	}

	/** Swapping back: the container must be the one replacing the exchange cart. */
	public void validateExchangeCartForSwapBack(long containerID, long exchangeCartID) throws ServerArchipelException {
		// Only replacements with STATUS 0 count.
		if (!BillingSql.exists("select 1 from EXCHANGECARTREPLACEMENT where CONTAINER_ID = ? and EXCHANGECART_ID = ? and STATUS = 0", containerID, exchangeCartID)) {
			throw new ServerArchipelException("The container does not replace this exchange cart.", "");
		}
	}

	/** Whether the container can go on the delivery note as its exchange cart; see the result constants. */
	public int validateExchangeCartFromDeliveryNote(PackingNote packingNote, Container container) throws ServerArchipelException {
		if (!pdExchangeCart.alreadyExistsExchangeCartForContainer(container.getID())) {
			return NOT_AN_EXCHANGE_CART;
		}
		long distributionPointID = BillingSql.longValue("select DISTRIBUTIONPOINT_ID from EXCHANGECART where EXCHANGECART_ID = ?", container.getID());
		// A note without a distribution point accepts a cart of any distribution point.
		if (packingNote.getDistributionPoint() != null && distributionPointID != packingNote.getDistributionPoint().getID()) {
			return OTHER_DISTRIBUTION_POINT;
		}
		// Only notes in status 10, 20 or 25 hold the cart. The note being checked is excluded, so
		// validating it again still returns VALID.
		if (BillingSql.exists("select 1 from PACKINGNOTEEXCHANGECART X, PACKINGNOTE PN, STATUS S where X.EXCHANGECART_ID = ? and PN.PACKINGNOTE_ID = X.PACKINGNOTE_ID"
				+ " and PN.PACKINGNOTE_ID <> ? and S.STATUS_ID = PN.STATUS_ID and S.CODE in ('10', '20', '25')", container.getID(), packingNote.getID())) {
			return ON_OTHER_NOTE;
		}
		return VALID;
	}

	private void checkIsExchangeCart(long containerID) throws ServerArchipelException {
		if (!pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID)) {
			throw new ServerArchipelException("The container is not an exchange cart.", "");
		}
	}
}
