package obvatia.dal.customer;

import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.stereotype.Repository;

/**
 * The survey types of customers (CUSTOMERSURVEYTYPE).
 */
@Repository
public class PDCustomerSurveyType {

	/**
	 * Whether the customer has a survey type; with checkValidity only one valid on the date
	 * (started on or before it and not ended before it).
	 */
	public boolean hasCustSurveyTypeforCustomer(long customerID, Date date, boolean checkValidity) throws ServerArchipelException {
		// Without checkValidity the date is not used.
		if (!checkValidity) {
			return BillingSql.exists("select 1 from CUSTOMERSURVEYTYPE where CUSTOMER_ID = ?", customerID);
		}
		// A null STARTDATE or ENDDATE leaves that side open. Both bounds include the date itself,
		// so date is bound twice.
		return BillingSql.exists("select 1 from CUSTOMERSURVEYTYPE where CUSTOMER_ID = ? and (STARTDATE is null or STARTDATE <= ?)"
				+ " and (ENDDATE is null or ENDDATE >= ?)", customerID, date, date);
	}
}
