package obvatia.dal.customer;

import obvatia.dal.billing.BillingSql;
import obvatia.dto.ra.CustomerSmartBarcodeHistoryDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The route numbers and sort sequences customers had (CUSTOMERSMARTBARCODEHISTORY), by which older
 * smart barcodes are read.
 */
@Repository
public class PDCustomerSmartBarcodeHistory {

	/**
	 * The history of the customers on the routes that started within the last reuseDays days (a
	 * sort sequence is only given to another customer after that many days).
	 */
	public List<CustomerSmartBarcodeHistoryDTO> getCustomerSmartBarcodeHistoryForRA(List<Long> routeIDs, int reuseDays) throws ServerArchipelException {
		// An empty list would produce an empty "in ()" clause, which is not valid SQL, so no query
		// runs.
		if (routeIDs == null || routeIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// Rows started on or after today minus reuseDays count. With reuseDays 30, the day exactly
		// 30 back is included. Today follows the server's default time zone.
		Date fromDate = Date.valueOf(LocalDate.now().minusDays(reuseDays));
		// distinct collapses the repeated rows the ROUTESTOP join produces when a customer has
		// several stops on the listed routes.
		return BillingSql.list("select distinct H.CUSTOMER_ID, H.ROUTEDAY, H.ROUTENUMBER, H.SORTSEQUENCE, H.STARTDATE"
				+ " from CUSTOMERSMARTBARCODEHISTORY H join ROUTESTOP RS on RS.CUSTOMER_ID = H.CUSTOMER_ID"
				+ " where H.STARTDATE >= ? and RS.ROUTE_ID in (" + BillingSql.marks(routeIDs) + ")"
				+ " order by H.CUSTOMER_ID, H.STARTDATE", rs -> {
					CustomerSmartBarcodeHistoryDTO dto = new CustomerSmartBarcodeHistoryDTO();
					dto.setCustomerID(rs.getLong(1));
					dto.setRouteDay(rs.getLong(2));
					dto.setRouteNumber(rs.getLong(3));
					dto.setSortSequence(rs.getLong(4));
					dto.setStartDate(ABSDateUtils.fromDateToLong(rs.getDate(5)));
					return dto;
				}, BillingSql.params(routeIDs, fromDate));
	}
}
