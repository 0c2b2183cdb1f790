package obvatia.bl.scan;

import obvatia.bl.GenericService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import org.springframework.stereotype.Service;

/**
 * Residual value figures of items returned to stock or ragged: the product list line and scheme
 * that apply, the replacement price, the residual value percentage and the age of the item.
 */
@Service
public class ReturnToStockService extends GenericService {

	private PDProductListPerCustomer pdProductListPerCustomer;

	/** Whole weeks from the first issue (or, without one, the purchase) of the item to the date (today when null). */
	public int determineAgeInWeeks(UniqueItem uniqueItem, Date referenceDate, boolean fromFirstIssue) {
		UniqueItemFixedInfo info = uniqueItem.getUniqueItemFixedInfo();
		// Without fixed info, the age is zero weeks.
		if (info == null) {
			return 0;
		}
		// The first issue date is used only when asked for and present; otherwise the purchase
		// date is used.
		Date start = fromFirstIssue && info.getFirstIssueDate() != null ? info.getFirstIssueDate() : info.getPurchaseDate();
		if (start == null) {
			return 0;
		}
		LocalDate end = referenceDate == null ? LocalDate.now() : referenceDate.toLocalDate();
		// Only whole weeks count, so 13 days gives 1. A reference date before the start gives 0.
		return (int) Math.max(0, ChronoUnit.WEEKS.between(start.toLocalDate(), end));
	}

	/** The customer's product list line of the item's article used for its residual value. */
	public ProductListPerCustomer determinePLPCForResidual(UniqueItem uniqueItem, long customerID) throws ServerArchipelException {
		// A missing finishing method is passed as -1, and the line is looked up as of today.
		return pdProductListPerCustomer.getProductListPerCustomerForResValue(Date.valueOf(LocalDate.now()), customerID, uniqueItem.getProduct().getID(),
				uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() == null ? -1L : uniqueItem.getFinishingMethod().getID());
	}

	/** The scheme of the product list line, else the given default. */
	public ResidualValueScheme determineResidualValueScheme(ResidualValueScheme defaultScheme, ProductListPerCustomer plpc) {
		return plpc != null && plpc.getResidualValueScheme() != null ? plpc.getResidualValueScheme() : defaultScheme;
	}

	/** The replacement price of the item on the date as the scan procedures determine it. */
	public double determineReplacementPrice(UniqueItem uniqueItem, ProductListPerCustomer plpc, ResidualValueScheme scheme, Date date) throws ServerArchipelException {
		double price = scanService.getScanProcedures().getReplacementPriceForUI(uniqueItem, date);
		// A positive price from the scan procedures wins. Otherwise the item's own stored price is
		// used when there is a line, and without a line the non-positive price is returned.
		return price > 0 || plpc == null ? price : uniqueItem.getReplacementPrice();
	}

	/** The residual value percentage of the item of the DTO on the date, by the scheme of its product list line. */
	public double determineResidualValuePercentage(DTOUniqueItemReturnToStock dto, Date date) throws ServerArchipelException {
		ResidualValueScheme scheme = determineResidualValueScheme(null, dto.getResidualPlpc());
		if (scheme == null) {
			return 0d;
		}
		ArrayList<Double> values = scanService.getScanProcedures().calculateResidualValueForDate(scheme, dto.getUniqueItem(), dto.getReplacementPrice(), false,
				date == null ? ABSDateUtils.fromLongToDate(System.currentTimeMillis()) : date);
		// With two or more values the second is used, with one the first, and with none zero.
		return values == null || values.isEmpty() ? 0d : values.get(values.size() > 1 ? 1 : 0);
	}

	/**
	 * The age of the item at the date (today when null) as the scheme counts it: 1 weeks in
	 * circulation (days before the last issue plus days since it, rounded up), 2 washes, 3 weeks
	 * since the last issue (rounded up).
	 */
	public int getItemAgeAtDate(ResidualValueScheme scheme, UniqueItem uniqueItem, Date date) {
		// Basis 2 counts washes and ignores the date.
		if (scheme.getCalculationBasis() == 2) {
			return uniqueItem.getWashesTotal();
		}
		UniqueItemFixedInfo info = uniqueItem.getUniqueItemFixedInfo();
		if (info == null || info.getLastIssueDate() == null) {
			return 0;
		}
		Date referenceDate = date != null ? date : Date.valueOf(LocalDate.now());
		// Counts days from the last issue to the date. Basis 1 also adds the stored days in
		// circulation before that issue, taken as positive.
		long days = ABSDateUtils.getDaysBetween(info.getLastIssueDate(), referenceDate);
		if (scheme.getCalculationBasis() == 1) {
			days += Math.abs(info.getDaysInCircPrevIssue());
		}
		// 10 days gives 2 weeks, 14 gives 2 and 15 gives 3. A date up to 6 days before the last
		// issue gives 0.
		return (int) Math.ceil(days / 7d);
	}
}
