package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDStockRoomServicingBU;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;

import org.springframework.stereotype.Service;

/**
 * Expected dates of order lines with the extended customer service: from the later of today and the
 * minimum future date, the stock room servicing the business unit needs its logistical days (per
 * weekday of the start) and, to deliver, its service days; garments prewashed for a customer that
 * has prewash for garments need the plant's prewash days more. Work order lines delivered by a
 * purchase order expect the garments on the date the supplier confirmed.
 */
@Service
public class ExpectedDeliveryDateHelper {

	private PDStockRoomServicingBU pdStockRoomServicingBU;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDWorkOrder pdWorkOrder;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * The expected delivery date for the customer from the stock room servicing the business unit;
	 * with prewash (1) the prewash is done by the processing business unit. Internal customers
	 * (customerType 1) get no prewash days.
	 */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerService(long stockRoomID, long customerID, long wearerID, long businessUnitID,
			long minimumFutureDate, boolean onlyShipping, long processingBusinessUnitID, int prewash, long departmentID, int typeOfMerchandise, int customerType)
			throws ServerArchipelException {
		// Prewash days apply only for prewash exactly 1 and customer types other than 1. Service
		// days apply unless onlyShipping is set.
		return calculate(stockRoomID, customerID, businessUnitID, minimumFutureDate, !onlyShipping, prewash == 1 && customerType != 1);
	}

	/** The date the stock room ships the garments to the business unit: only its logistical days. */
	public DTOWorkOrderDelivery calculateInternalShippingDateForExtendedCustomerService(long stockRoomID, long customerID, long businessUnitID, long minimumFutureDate,
			int prewash) throws ServerArchipelException {
		return calculate(stockRoomID, customerID, businessUnitID, minimumFutureDate, false, false);
	}

	/** The expected delivery date of the product for the customer (prewashed by the business unit renting it). */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(long stockRoomID, long customerID, long productID, long wearerID,
			long businessUnitID, long minimumFutureDate, int prewash, long departmentID, int typeOfMerchandise) throws ServerArchipelException {
		// There is no customer type check here, so internal customers can get prewash days.
		return calculate(stockRoomID, customerID, businessUnitID, minimumFutureDate, true, prewash == 1);
	}

	/**
	 * The open work order lines of customers delivered by the purchase order line (directly or
	 * through WORKORDERLINEPURCHORDLINE) expect the garments on its confirmed date; with advanced
	 * purchasing the stored line updates them (updateExpectedDateForPOLConfirmationAdvancedPurchasing).
	 */
	public void updateExpectedDateForPOLConfirmation(PurchaseOrderLine pol) throws ServerArchipelException {
		if (!systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)) {
			pdWorkOrderLine.updateExpectedDate(pol.getID(), pol.getConfirmedDate(), 0);
		}
	}

	/**
	 * With advanced purchasing: the open work order lines of customers whose back orders the purchase
	 * order line executes expect the garments on its confirmed date, and their work orders are
	 * expected complete accordingly.
	 */
	public void updateExpectedDateForPOLConfirmationAdvancedPurchasing(PurchaseOrderLine pol) throws ServerArchipelException {
		for (WorkOrderLine wol : pdWorkOrderLine.getWOLInfoForPOConfirmationForAdvancedPurchasing(pol.getID(), 0)) {
			pdWorkOrderLine.updateExpectedDateForAdvancedPurchasing(wol.getID(), pol.getConfirmedDate());
		}
		// This runs once, after all lines are updated, not once per line.
		pdWorkOrder.updateExpectedDateAfterPOConfirmationForAdvancedPurchasing(pol.getID(), 0);
	}

	private DTOWorkOrderDelivery calculate(long stockRoomID, long customerID, long businessUnitID, long minimumFutureDate, boolean withServiceDays, boolean withPrewash)
			throws ServerArchipelException {
		// The start is today, or minimumFutureDate when that is later. A value of 0 or below means
		// no minimum. Example: today Wednesday and minimum Friday give a Friday start.
		LocalDate start = LocalDate.now();
		if (minimumFutureDate > 0) {
			LocalDate minimum = ABSDateUtils.fromLongToLocalDate(minimumFutureDate);
			if (minimum.isAfter(start)) {
				start = minimum;
			}
		}
		// The ISO weekday of the start (1 Monday to 7 Sunday), not of today, chooses the
		// logistical days.
		int dayNo = start.getDayOfWeek().getValue();
		StockRoomServicingBU srbu = pdStockRoomServicingBU.loadSRBU(stockRoomID, businessUnitID);
		// Without a servicing row, logistical days, service days and delivery term are all 0, but
		// prewash days can still apply.
		int logisticalDays = srbu == null ? 0 : logisticalDays(srbu, dayNo);
		int serviceDays = srbu == null || !withServiceDays ? 0 : srbu.getServiceDays();
		// A null PREWASHFORGARMENTS reads as 0, meaning no prewash.
		int custPrewash = (int) BillingSql.longValue("select coalesce(PREWASHFORGARMENTS, 0) from CUSTOMER where CUSTOMER_ID = ?", customerID);
		// A negative setting is clamped to 0, so prewash never moves the date earlier.
		int prewashDays = withPrewash && custPrewash == 1 ? Math.max(0, systemSettingsAndModulesMgr.getIntSettingValue("NUMBEROFPREWASHDAYS")) : 0;
		// Summed as long. Example: start Friday with day-5 logistics 2, service 1 and prewash 3
		// gives Friday plus 6 days, the following Thursday.
		Date date = Date.valueOf(start.plusDays((long) logisticalDays + serviceDays + prewashDays));
		// The parts are returned as well as the date. custPrewash is returned even when prewash
		// days were not counted.
		return new DTOWorkOrderDelivery(-1, date, srbu == null ? 0 : srbu.getPoDeliveryTerm(), serviceDays, custPrewash, prewashDays, dayNo, logisticalDays);
	}

	private static int logisticalDays(StockRoomServicingBU srbu, int dayNo) {
		switch (dayNo) {
		case 1:
			return srbu.getLogicalDaysDay1();
		case 2:
			return srbu.getLogicalDaysDay2();
		case 3:
			return srbu.getLogicalDaysDay3();
		case 4:
			return srbu.getLogicalDaysDay4();
		case 5:
			return srbu.getLogicalDaysDay5();
		case 6:
			return srbu.getLogicalDaysDay6();
		// Only 7 (Sunday) reaches the default, because getDayOfWeek values run 1 to 7.
		default:
			return srbu.getLogicalDaysDay7();
		}
	}
}
