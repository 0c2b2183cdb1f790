/*
 * addZeroLines and addAverageOrders both walk the standard delivery lines of the date and
 * distribution point, and both store through createVariation, which persists the variation and
 * sets its ID. copyDeliveryStandards reads the open rows directly and stores copies itself.
 * getBusinessUnitsForDV only reads and writes nothing. A result message goes through report only
 * when a callback is given.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Manual delivery variations of a distribution point: zero lines for the articles delivering on
 * a date, copies of a date's variations to another date, average orders, and the business units a
 * variation of a customer's product belongs to.
 */
@Service
public class ManualDeliveryVariationsService extends GenericService {

	/** Origin of manually entered delivery variations. */
	static final int ORIGIN_MANUAL = 2;

	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDDeliveryVariations pdDeliveryVariations;

	/** A variation of 0 for every article delivering on the date that has no open variation yet. */
	public List<DeliveryVariations> addZeroLines(CallbackObject callback, DTOStandardDelivery dto, boolean isCalledFromDashboard) throws ServerArchipelException {
		List<DeliveryVariations> created = new ArrayList<>();
		// The trailing 0 is passed as it stands to the same loader that addAverageOrders uses.
		for (StandardDeliveryLine line : pdStandardDeliveryLine.getLinesForAddAverageOrders(dto.getDeliveryDate(), dto.getDistributionPointID(), 0)) {
			ProductListPerDistributionPoint plpd = line.getProductListPerDistrPoint();
			// An existing unprocessed variation for the article and date is skipped, so calling
			// this again does not add duplicate zero lines.
			if (plpd == null || plpd.getProduct() == null || hasOpenVariation(dto.getDistributionPointID(), dto.getDeliveryDate(), plpd)) {
				continue;
			}
			// Zero lines carry no reason code, and their reference is "dashboard" only when called
			// from the dashboard, otherwise null.
			created.add(createVariation(dto.getDistributionPointID(), dto.getDeliveryDate(), plpd, 0, null, isCalledFromDashboard ? "dashboard" : null));
		}
		report(callback, created.size() + " zero lines added");
		return created;
	}

	/** The open variations of the delivery date are copied to the destination date. */
	public List<DeliveryVariations> copyDeliveryStandards(CallbackObject callback, DTOStandardDelivery dto, boolean isCalledFromDashboard)
			throws ServerArchipelException {
		// Only unprocessed rows of the source date are copied, in ID order. Product, size,
		// finishing method, amount and reference are kept, while the date becomes the destination
		// date and the origin becomes manual, whatever it was before. The nvl -1 for a missing
		// finishing method becomes null again.
		List<DeliveryVariations> copies = BillingSql.list("select PRODUCT_ID, SIZEDEFINITION_ID, nvl(FINISHINGMETHOD_ID, -1), AMOUNT, REFERENCE from DELIVERYVARIATIONS"
				+ " where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and PROCESSED = 'N' order by DELIVERYVARIATIONS_ID", rs -> {
					DeliveryVariations copy = new DeliveryVariations();
					copy.setDistributionPoint(new DistributionPoint(dto.getDistributionPointID()));
					copy.setProduct(new obvatia.bl.product.Product(rs.getLong(1)));
					copy.setSizeDefinition(new obvatia.bl.product.SizeDefinition(rs.getLong(2)));
					long fm = rs.getLong(3);
					copy.setFinishingMethod(fm > 0 ? new obvatia.bl.product.FinishingMethod(fm) : null);
					copy.setAmount(rs.getInt(4));
					copy.setReference(rs.getString(5));
					copy.setDeliveryDate(dto.getDestinationDate());
					copy.setOrigin(ORIGIN_MANUAL);
					copy.setProcessed(false);
					return copy;
				}, dto.getDistributionPointID(), dto.getDeliveryDate());
		for (DeliveryVariations copy : copies) {
			// The ID returned by create is stored on each copy, so the caller gets persisted
			// objects.
			copy.setID(pdDeliveryVariations.create(copy));
		}
		report(callback, copies.size() + " delivery variations copied to " + dto.getDestinationDate() + (isCalledFromDashboard ? " (dashboard)" : ""));
		return copies;
	}

	/** Per article delivering on the date a variation of its average delivered quantity (last four weeks) times multiply percent. */
	public List<DeliveryVariations> addAverageOrders(CallbackObject callback, ManualDeliveryVariation dto) throws ServerArchipelException {
		List<DeliveryVariations> created = new ArrayList<>();
		// The window runs from four weeks before the delivery date up to the day before it,
		// because the query uses >= start and < delivery date.
		Date fourWeeksBack = Date.valueOf(dto.getDeliveryDate().toLocalDate().minusWeeks(4));
		for (StandardDeliveryLine line : pdStandardDeliveryLine.getLinesForAddAverageOrders(dto.getDeliveryDate(), dto.getDistributionPointID(), 0)) {
			ProductListPerDistributionPoint plpd = line.getProductListPerDistrPoint();
			// The size is needed as a query parameter, so lines without one are skipped here,
			// unlike in addZeroLines.
			if (plpd == null || plpd.getProduct() == null || plpd.getSizeDefinition() == null) {
				continue;
			}
			// The sum is divided by 4 to give a weekly average; nvl makes it 0 when nothing was
			// delivered.
			double average = BillingSql.doubleValue("select nvl(sum(L.DELIVEREDAMOUNT), 0) / 4 from PACKINGNOTELINE L join PACKINGNOTE PN on PN.PACKINGNOTE_ID = L.PACKINGNOTE_ID"
					+ " where PN.DISTRIBUTIONPOINT_ID = ? and L.PRODUCT_ID = ? and L.SIZEDEFINITION_ID = ? and PN.DELIVERYDATE >= ? and PN.DELIVERYDATE < ?",
					dto.getDistributionPointID(), plpd.getProduct().getID(), plpd.getSizeDefinition().getID(), fourWeeksBack, dto.getDeliveryDate());
			// A multiply of zero or less counts as 100 percent. E.g. 50 delivered gives an average
			// of 12.5; with 120 that is 12.5 * 120 / 100 = 15, and with 0 Math.round(12.5) gives
			// 13.
			int amount = (int) Math.round(average * (dto.getMultiply() <= 0 ? 100 : dto.getMultiply()) / 100d);
			// An average that rounds to zero creates no variation.
			if (amount != 0) {
				created.add(createVariation(dto.getDistributionPointID(), dto.getDeliveryDate(), plpd, amount, dto.getReasonCode(), dto.getReference()));
			}
		}
		report(callback, created.size() + " average orders added");
		return created;
	}

	/** The processing ("PROCESSING"), internal ("INTERNAL") and invoice ("INVOICE") business units of the customer's activity of the product. */
	public Map<String, BusinessUnit> getBusinessUnitsForDV(long customerID, long productID) throws ServerArchipelException {
		Map<String, BusinessUnit> units = new HashMap<>();
		// Only the first matching row is used, and ids is null when the customer has no activity
		// for the product's group, which leaves the map empty. Missing internal and invoice units
		// come back as -1.
		long[] ids = BillingSql.first("select CA.PROCESSBUSINESSUNIT_ID, nvl(CA.INTERNALPROCESSINGBU_ID, -1), nvl(CA.INVOICEBUSINESSUNIT_ID, -1) from CUSTOMERACTIVITIES CA"
				+ " join PRODUCTGROUP PG on PG.ACTIVITY_ID = CA.ACTIVITY_ID join PRODUCT P on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID where CA.CUSTOMER_ID = ? and P.PRODUCT_ID = ?",
				rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) }, customerID, productID);
		if (ids != null) {
			// The processing unit is always added when a row exists; the other two keys are
			// present only when set.
			units.put("PROCESSING", new BusinessUnit(ids[0]));
			if (ids[1] > 0) {
				units.put("INTERNAL", new BusinessUnit(ids[1]));
			}
			if (ids[2] > 0) {
				units.put("INVOICE", new BusinessUnit(ids[2]));
			}
		}
		return units;
	}

	private boolean hasOpenVariation(long distributionPointID, Date date, ProductListPerDistributionPoint plpd) throws ServerArchipelException {
		// A missing size is sent as -1, so only rows stored with size -1 match in that case.
		return BillingSql.exists("select 1 from DELIVERYVARIATIONS where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
				+ " and PROCESSED = 'N'", distributionPointID, date, plpd.getProduct().getID(), plpd.getSizeDefinition() == null ? -1 : plpd.getSizeDefinition().getID());
	}

	/**
	 * Product, size and finishing method are taken over from the product list entry as they are;
	 * the ID comes from create.
	 */
	private DeliveryVariations createVariation(long distributionPointID, Date date, ProductListPerDistributionPoint plpd, int amount,
			obvatia.bl.garment.ReasonCode reasonCode, String reference) throws ServerArchipelException {
		DeliveryVariations variation = new DeliveryVariations();
		variation.setDistributionPoint(new DistributionPoint(distributionPointID));
		variation.setProduct(plpd.getProduct());
		variation.setSizeDefinition(plpd.getSizeDefinition());
		variation.setFinishingMethod(plpd.getFinishingMethod());
		variation.setDeliveryDate(date);
		variation.setAmount(amount);
		variation.setReasonCode(reasonCode);
		variation.setReference(reference);
		variation.setOrigin(ORIGIN_MANUAL);
		variation.setProcessed(false);
		variation.setID(pdDeliveryVariations.create(variation));
		return variation;
	}

	/**
	 * With a null callback the message is dropped. Otherwise a new listener is made just to send
	 * this one message, without start or end.
	 */
	private static void report(CallbackObject callback, String message) {
		if (callback != null) {
			new ProxyCallbackProgressListener(callback).setMessage(message);
		}
	}
}
