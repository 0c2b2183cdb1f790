package obvatia.bl.invgen.cust;

import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.AbstractInvoiceGenerator;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.billing.PDStop;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * Helpers of the customer invoice generators: the delivery and weighing documents to invoice, billing days and the settings of
 * one invoice run.
 */
@Service
@Scope("prototype")
public class CustomerInvoiceUtillityBean implements MethodObject {

	/** Status code of delivered packing notes and processed weighing tickets, the ones invoiced. */
	private static final String DELIVERED = "30";

	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDWeighingTicket pdWeighingTicket;
	private PDStop pdStop;

	/**
	 * @return per delivery date of the delivery notes (corrections, origin 3, left out) the number of notes the special charges are
	 *         charged for: each note when charged per delivery note (setting 1), else one per date
	 */
	public HashMap<Date, Integer> getDistinctDeliveryDatesNoCorrTickets(ArrayList<PackingNote> deliveryNotes, int ssSpcChargePerDelNot) {
		// A null list gives an empty map.
		HashMap<Date, Integer> dates = new HashMap<>();
		if (deliveryNotes == null) {
			return dates;
		}
		for (PackingNote note : deliveryNotes) {
			if (note.getOrigin() != 3 && note.getDeliveryDate() != null) {
				// Notes without a delivery date are left out. With setting 1, two notes on the
				// same date give 2 for that date. With any other setting the first note sets 1 and
				// later notes keep it.
				dates.merge(note.getDeliveryDate(), 1, (a, b) -> ssSpcChargePerDelNot == 1 ? a + b : a);
			}
		}
		return dates;
	}

	/** @return whether the date is the first garment billing day of its week for the customer */
	public boolean isFirstOfWeekBilledGarmentOnDate(Date date, Customer customer) {
		return isFirstBillingDayOfWeek(date, customer.getGarmentDeliveryDays());
	}

	/** @return whether the date is the first linen billing day of its week for the customer */
	public boolean isFirstOfWeekBilledLinenOnDate(Date date, Customer customer) {
		return isFirstBillingDayOfWeek(date, customer.getLinenDeliveryDays());
	}

	private static boolean isFirstBillingDayOfWeek(Date date, List<DeliveryDay> deliveryDays) {
		if (date == null || deliveryDays == null) {
			return false;
		}
		// When no delivery day has type 'B', first stays Integer.MAX_VALUE and the result is
		// false.
		int first = Integer.MAX_VALUE;
		for (DeliveryDay day : deliveryDays) {
			if (day.getDeliveryType() == 'B' && day.getDayNumber() < first) {
				first = day.getDayNumber();
			}
		}
		// The lowest 'B' day number is compared with ABSDateUtils' day of week, so both must use
		// the same numbering. With 'B' days 2 and 4, only a date on day 2 is the first of its
		// week.
		return first == ABSDateUtils.getABSDayOfWeek(date);
	}

	/** @return how a client delivery note of that origin is named in the log of not processed notes */
	public String getOriginForCDN(int origin) {
		// Every origin other than 3 is logged as "DELIVERY".
		return origin == 3 ? "CORRECTION" : "DELIVERY";
	}

	/**
	 * @return the processed weighing tickets (soil or clean) of the customer not invoiced yet within the period, of the invoice
	 *         business unit when the invoiced business unit is checked, of the activities when invoiced per activity
	 */
	public ArrayList<?> findWeighingTicketsToInvoice(CustomerInvoiceGeneratorPeriodical cig, Customer customer, int invoiceType, boolean soil,
			Date startDate, Date endDate, BusinessUnit invoiceBU, boolean tgForecastGen, ArrayList<CustomerActivities> customerActivities)
			throws ServerArchipelException {
		// Weighing tickets use the same code "30" as packing notes. If the status is missing, -1
		// is passed.
		Status processed = cig.getInvoiceEntities().getStatusWeighingTicket().get(DELIVERED);
		long businessUnitID = cig.getSettingOrModule().isCheckInvoicedBU() && invoiceBU != null ? invoiceBU.getID() : -1;
		return pdWeighingTicket.getNotInvoicedTickets(customer.getID(), processed == null ? -1 : processed.getID(), soil, businessUnitID, startDate, endDate,
				tgForecastGen, customerActivities);
	}

	/** @return the delivered packing notes of the invoice's customer not invoiced yet within its period (with corrections) */
	@SuppressWarnings("unchecked")
	public ArrayList<PackingNote> findDeliveryNotesToInvoice(CustomerInvoiceGeneratorPeriodical cig, InvoiceHeader invoiceHeader,
			ArrayList<CustomerActivities> customerActivities) throws ServerArchipelException {
		InvoiceEntities entities = cig.getInvoiceEntities();
		Status delivered = entities.getStatusPackingNote().get(DELIVERED);
		long businessUnitID = cig.getSettingOrModule().isCheckInvoicedBU() && invoiceHeader.getInvoiceBusinessUnit() != null
				? invoiceHeader.getInvoiceBusinessUnit().getID() : -1;
		// This flag can be true only when the global parameters are periodical invoice parameters.
		boolean tgForecastGen = cig.getGlobalParam() instanceof InvoiceParametersForPeriodicalInvoiceDTO
				&& ((InvoiceParametersForPeriodicalInvoiceDTO) cig.getGlobalParam()).isTgForecastGen();
		return pdPackingNote.getNotInvoicedNotes(invoiceHeader.getCustomer().getID(), delivered == null ? -1 : delivered.getID(), businessUnitID,
				entities.getStartDate(), entities.getEndDate(), false, false, invoiceHeader.getInvoiceType(), tgForecastGen, true,
				customerActivities);
	}

	/**
	 * Loads the lines of the delivery notes and links each line to the product list line of its product, size and finishing method;
	 * with onlyMatched the lines without one are dropped.
	 */
	@SuppressWarnings("unchecked")
	public void prepareDeliveryNoteLines(AbstractCustomerInvoiceGenerator<?> cig, ArrayList<ProductListPerCustomer> plpcLines,
			ArrayList<PackingNote> deliveryNotes, boolean onlyMatched) throws ServerArchipelException {
		// Nothing is loaded for a null or empty list.
		if (deliveryNotes == null || deliveryNotes.isEmpty()) {
			return;
		}
		// The lines of all notes are loaded in one call, before any matching.
		pdPackingNoteLine.fillLinesToInvoice(deliveryNotes);
		for (PackingNote note : deliveryNotes) {
			if (note.getAllPackingNoteLines() == null) {
				continue;
			}
			// removeIf edits each note's line list in place. A line already linked keeps its link.
			// Without onlyMatched, lines that find no match stay on the note with a null link.
			note.getAllPackingNoteLines().removeIf(line -> {
				if (line.getProductListPerCustomer() == null) {
					line.setProductListPerCustomer(findPLPC(plpcLines, line));
				}
				return onlyMatched && line.getProductListPerCustomer() == null;
			});
		}
	}

	/** Takes the lines of the product list line's product, size and finishing method (any size when anySize) off the delivery notes. */
	public void removeMatchingLines(ProductListPerCustomer plpc, ArrayList<PackingNote> deliveryNotes, boolean anySize) {
		for (PackingNote note : deliveryNotes) {
			if (note.getAllPackingNoteLines() != null) {
				// This removes lines from every note. With anySize, lines of every size of the
				// product and finishing method go.
				note.getAllPackingNoteLines().removeIf(line -> same(plpc.getProduct(), line.getProduct())
						&& (anySize || same(plpc.getSizeDefinition(), line.getSizeDefinition())) && same(plpc.getFinishingMethod(), line.getFinishingMethod()));
			}
		}
	}

	private static ProductListPerCustomer findPLPC(Collection<ProductListPerCustomer> plpcLines, PackingNoteLine line) {
		// The first matching product list line in list order wins.
		for (ProductListPerCustomer plpc : plpcLines) {
			if (same(plpc.getProduct(), line.getProduct()) && same(plpc.getSizeDefinition(), line.getSizeDefinition())
					&& same(plpc.getFinishingMethod(), line.getFinishingMethod())) {
				return plpc;
			}
		}
		return null;
	}

	private static boolean same(obvatia.bl.PersistentObject a, obvatia.bl.PersistentObject b) {
		// Two nulls count as the same. Otherwise the IDs are compared, not object identity.
		return a == null ? b == null : b != null && a.getID() == b.getID();
	}

	/** @return the earliest cut-off date (invoiced till) of the activities, null when none has one */
	public Date calculateMinInvoicedTillDate(ArrayList<?> customerActivities) {
		// A null or empty list, or activities without a cut-off date, give null.
		Date min = null;
		if (customerActivities != null) {
			for (Object o : customerActivities) {
				Date cutOff = ((CustomerActivities) o).getCutOffDate();
				if (cutOff != null && (min == null || cutOff.before(min))) {
					min = cutOff;
				}
			}
		}
		return min;
	}

	/** @return the dates the customer was visited within the period */
	public ArrayList<Date> calculateDeliveries(CustomerInvoiceGeneratorPeriodical cig, Customer customer, Date startDate, Date endDate)
			throws ServerArchipelException {
		return pdStop.getVisitDates(customer.getID(), startDate, endDate);
	}

	/** Marks in the run whether the customer's garment rent is stopped on the invoice date. */
	public void setGarmentRentStop(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, AbstractInvoiceGenerator<?> parentInvoiceGenerator)
			throws ServerArchipelException {
		invoiceEntities.setGarmentRentStop(pdStop.isGarmentRentStopped(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate()));
	}

	/**
	 * With the setting that direct invoices charge handling lines only on billing days (DIRECTINVHANDLINGCHARGES 1), the lines of the
	 * merchandise not billed on the invoice date are skipped; all of them when neither garments nor linen are billed that day.
	 */
	public void defineSkipVariables(InvoiceParametersForCustomerDTO param, InvoiceEntities invoiceEntities, InvoiceSettingAndModulesReader settings,
			Date invoiceDate) {
		// Skipping applies only when the setting is exactly 1.
		boolean onBillingDaysOnly = settings.getDirectInvoiceHandlingCharges() == 1;
		Customer customer = param.getCustomer();
		boolean skipGarments = onBillingDaysOnly && !customer.isBilledGarmOnDate(invoiceDate);
		boolean skipLinen = onBillingDaysOnly && !customer.isBilledLinenOnDate(invoiceDate);
		// Example: if garments are billed that day and linen is not, only linen lines are skipped.
		// The residual value, repair and loss credit lines are skipped only when both kinds are
		// skipped.
		boolean skipAll = skipGarments && skipLinen;
		invoiceEntities.setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm(skipGarments);
		invoiceEntities.setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen(skipLinen);
		invoiceEntities.setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipAll);
		invoiceEntities.setSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipAll);
		invoiceEntities.setSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipAll);
		invoiceEntities.setSkipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES(skipAll);
	}
}
