/*
 * Updates the expected complete date of a work order reference for one customer in
 * WORKORDERREFERENCECUSTOMER.
 */
package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.util.Date;

import org.springframework.stereotype.Repository;

/** Work order reference numbers per customer (WORKORDERREFERENCECUSTOMER) with their expected complete date. */
@Repository
public class PDWorkOrderReferenceCustomer implements IPersistenceDelegateBasic {

	/**
	 * Matches on both reference and customer, so rows of other customers for the same reference
	 * keep their date; the current system user and time are stamped as well.
	 */
	public void updateExpectedCompleteDateForReference(Date expectedCompleteDate, long workOrderReferenceNumberID, long customerID) throws ServerArchipelException {
		BillingSql.update("update WORKORDERREFERENCECUSTOMER set EXPECTEDCOMPLETEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERREFERENCENUMBER_ID = ? and CUSTOMER_ID = ?",
				expectedCompleteDate, PDRowSupport.sysUserID(), PDRowSupport.now(), workOrderReferenceNumberID, customerID);
	}
}
