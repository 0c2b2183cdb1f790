package obvatia.dal.billing;

import java.util.List;
import java.util.ArrayList;
import obvatia.util.ABSMobileUtils;
import obvatia.proxy.MobileAppCode;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dto.ra.StatementDTO;
import org.springframework.stereotype.Repository;

/**
 * Statements sent to the route assistant. The statement lines of the mobile data are added with the route assistant's
 * statement DTO.
 */
@Repository
public class PDStatement {

	/**
	 * The statements of the customers: invoice headers with statement lines, newest first.
	 */
	public List<StatementDTO> getStatemens(List<Long> customerIDs, double raVersion) throws ServerArchipelException {
		// A null or empty list returns an empty list without a query. An empty IN () list would
		// not be valid SQL.
		if (customerIDs == null || customerIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// One marker per customer ID, bound from the array. Only invoice headers with at least one
		// statement line are given, newest first.
		return BillingSql.list("select IH.INVOICEHEADER_ID, IH.DELTOCUSTOMER_LINK_ID, IH.INVOICENUMBER, IH.INVOICEDATE, IH.PAYTHISAMOUNT from INVOICEHEADER IH"
				+ " where IH.DELTOCUSTOMER_LINK_ID in (" + BillingSql.marks(customerIDs) + ")"
				+ " and exists (select 1 from STATEMENTLINE SL where SL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID) order by IH.INVOICEDATE desc", rs -> {
					StatementDTO statement = new StatementDTO();
					statement.setId(rs.getLong(1));
					statement.setCustomerID(rs.getLong(2));
					statement.setStatementNumber(rs.getLong(3));
					// The date is turned into the number form the route assistant of that version
					// expects.
					statement.setStatementDate(ABSMobileUtils.fromDateToLongForMobile(rs.getDate(4), MobileAppCode.RA, raVersion));
					statement.setAmount(rs.getDouble(5));
					return statement;
				}, customerIDs.toArray());
	}
}
