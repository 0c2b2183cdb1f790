package obvatia.dal.billing;

import obvatia.dto.billing.DTOCashInSummary;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Fills the cash-in summary of one route control: what its driver collected from cash-on-delivery
 * customers, what was collected from charge customers, and the cash settled on its invoices.
 */
@Repository
public class PDCashInSummary {

	/**
	 * The COD total is read from the route control row as stored, not summed here.
	 */
	public void loadDTOCashInSummaryForCOD(DTOCashInSummary dto) throws ServerArchipelException {
		dto.setAmountCOD(BillingSql.doubleValue("select TOTALCASHCOLLECTED from ROUTECONTROL where ROUTECONTROL_ID = ?",
				dto.getRouteControlID()));
	}

	public void loadDTOCashInSummaryForCharge(DTOCashInSummary dto) throws ServerArchipelException {
		dto.setAmountCharge(BillingSql.doubleValue("select TOTALCHARGECOLLECTIONS from ROUTECONTROL where ROUTECONTROL_ID = ?",
				dto.getRouteControlID()));
	}

	public void loadDTOCashInSummaryForTotalSettled(DTOCashInSummary dto) throws ServerArchipelException {
		// Unlike the two totals above, this one is summed over the route control's invoices each
		// time it is loaded.
		dto.setAmountTotalSettled(BillingSql.doubleValue("select sum(CASHCOLLECTED) from INVOICEHEADER where ROUTECONTROL_ID = ?",
				dto.getRouteControlID()));
	}
}
