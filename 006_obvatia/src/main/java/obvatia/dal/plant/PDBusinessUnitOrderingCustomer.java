package obvatia.dal.plant;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The business unit that takes the orders of a customer, and the contact person there.
 */
@Repository
public class PDBusinessUnitOrderingCustomer implements IPersistenceDelegateBasic {

	/**
	 * The email address of the contact person of the business unit that takes the customer's
	 * orders; null when there is none.
	 */
	public String getContactPersonEmailforBuOrdering(long customerID) throws ServerArchipelException {
		// The inner join means a customer whose ordering row has no contact person yields no row.
		// A NULL email is returned as null.
		return SqlRunner.first("select CP.EMAIL from BUSINESSUNITORDERINGCUSTOMER O join CONTACTPERSON CP on CP.CONTACTPERSON_ID = O.CONTACTPERSON_ID "
				+ "where O.CUSTOMER_ID = ?", rs -> rs.getString(1), customerID);
	}
}
