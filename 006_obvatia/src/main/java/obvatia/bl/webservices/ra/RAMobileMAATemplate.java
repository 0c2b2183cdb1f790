/*
 * Exports the mobile app access template headers and detail lines for a set of customers. Both
 * queries keep only the header IDs found in those customers' CUSTOMEREXTRAINFO rows, through one
 * shared subquery with the customer IDs bound as its parameters.
 */
package obvatia.bl.webservices.ra;

import obvatia.dal.billing.BillingSql;
import obvatia.dto.ra.MAATDetailDTO;
import obvatia.dto.ra.MAATHeaderDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The mobile app access templates of the customers a Route Assistant downloads.
 */
@Service
@Scope("prototype")
public class RAMobileMAATemplate extends RouteAssistantMobileBasicWS {

	/**
	 * Left open on purpose: the caller appends one placeholder per customer and then closes both
	 * this parenthesis and its own with "))".
	 */
	private static final String OF_CUSTOMERS = "select CEI.RAATEMPLATEHEADER_ID from CUSTOMEREXTRAINFO CEI where CEI.CUSTOMER_ID in (";

	public List<MAATHeaderDTO> exportAllMAATHeaders(List<Long> customerIDs) throws ServerArchipelException {
		// No customers means no templates; returning early also keeps an in-list without
		// placeholders out of the SQL.
		if (customerIDs == null || customerIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// Columns map by position, 1 to 3, and the customer IDs bind in list order to the
		// placeholders.
		return BillingSql.list("select H.MAATEMPLATEHEADER_ID, H.CODE, H.DESCRIPTION from MAATEMPLATEHEADER H where H.MAATEMPLATEHEADER_ID in ("
				+ OF_CUSTOMERS + BillingSql.marks(customerIDs) + "))", rs -> {
					MAATHeaderDTO header = new MAATHeaderDTO();
					header.setId(rs.getLong(1));
					header.setCode(rs.getString(2));
					header.setDescription(rs.getString(3));
					return header;
				}, customerIDs.toArray());
	}

	public List<MAATDetailDTO> exportAllMAATDetail(List<Long> customerIDs) throws ServerArchipelException {
		if (customerIDs == null || customerIDs.isEmpty()) {
			return new ArrayList<>();
		}
		return BillingSql.list("select D.MAATEMPLATEDETAIL_ID, D.MAATEMPLATEHEADER_ID, D.ATTRIBUTE, D.ACCESSLEVEL from MAATEMPLATEDETAIL D"
				+ " where D.MAATEMPLATEHEADER_ID in (" + OF_CUSTOMERS + BillingSql.marks(customerIDs) + "))", rs -> {
					MAATDetailDTO detail = new MAATDetailDTO();
					detail.setId(rs.getLong(1));
					detail.setHeaderID(rs.getLong(2));
					detail.setAttribute(rs.getString(3));
					detail.setAccessLevel(rs.getInt(4));
					return detail;
				}, customerIDs.toArray());
	}
}
