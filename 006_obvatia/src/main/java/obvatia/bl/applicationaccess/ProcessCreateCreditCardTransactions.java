/*
 * Creates pending credit card transactions for the plant's open invoices whose bill-to customer is
 * charged today. The query returns each unpaid invoice that has a billing profile number and no
 * transaction yet, ordered by customer and then invoice number. Because the rows are grouped by
 * customer, the charge-day check runs once per customer and its result is reused for that
 * customer's remaining invoices. Each transaction is created in its own try, so one failure does
 * not stop the rest, and the log file is closed in finally.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process: on the charge day of a credit card customer's charge schedule, creates a
 * credit card transaction (status 0, origin 6 for this process) for each of the customer's open
 * final invoices of the plant that has none yet, so the next credit card run charges it.
 * Ends with status 2, or 6/3 when some/all could not be created.
 */
@Service
@Scope("prototype")
public class ProcessCreateCreditCardTransactions implements MethodObject {

	private static final int ORIGIN_SCHEDULED_PROCESS = 6;

	private BillingService billingService;
	private PDCreditCardTransaction pdCreditCardTransaction;

	public void doProcess(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ProcessCreateCreditCardTransactions");
		try {
			Date today = Date.valueOf(LocalDate.now());
			Date yesterday = Date.valueOf(LocalDate.now().minusDays(1));
			// The open amount is PAYTHISAMOUNT minus PAIDAMOUNT, with a null paid amount counted
			// as 0, and only positive amounts are picked. For example, 100 payable with 40 paid
			// gives 60 to charge. The row array holds: 0 invoice ID, 1 invoice number, 2 customer,
			// 3 open amount, 4 business unit, 5 profile number, 6 merchant ID.
			List<Object[]> invoices = SqlRunner.list("select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.BILLTOCUSTOMER_LINK_ID, "
					+ "IH.PAYTHISAMOUNT - nvl(IH.PAIDAMOUNT, 0), IH.INVOICEBUSINESSUNIT_ID, CBI.PROFILENUMBER, BU.MERCHANTID from INVOICEHEADER IH "
					+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID "
					+ "join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID "
					+ "join STATUS S on S.STATUS_ID = IH.STATUS_ID "
					+ "where BU.PLANT_ID = ? and S.STATUSTYPE = 'IN' and S.CODE = '2' and CBI.PROFILENUMBER is not null "
					+ "and IH.PAYTHISAMOUNT - nvl(IH.PAIDAMOUNT, 0) > 0 "
					+ "and not exists (select 1 from CREDITCARDTRANSACTION CCT where CCT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID) "
					+ "order by IH.BILLTOCUSTOMER_LINK_ID, IH.INVOICENUMBER",
					rs -> new Object[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getDouble(4), rs.getLong(5), rs.getString(6), rs.getString(7) },
					plantProcess.getPlant().getID());
			int created = 0;
			int failed = 0;
			// The starting value of -1 makes the first row begin a new customer group, so the
			// charge-day check runs for it.
			long customerID = -1;
			boolean chargeDay = false;
			for (Object[] invoice : invoices) {
				if ((Long) invoice[2] != customerID) {
					customerID = (Long) invoice[2];
					// Today is a charge day when it is the next charge date after yesterday.
					long next = billingService.getNextCreditCardPaymentDateForStopDTO(yesterday, customerID, -1);
					// A result of -1 means there is no next date and is never a charge day.
					// Otherwise the long date must equal today's date converted by the same
					// ABSDateUtils method.
					chargeDay = next != -1 && next == ABSDateUtils.fromDateToLong(today);
				}
				// Invoices of a customer who is not charged today are skipped without being
				// counted as failures.
				if (!chargeDay) {
					continue;
				}
				try {
					CreditCardTransaction cct = new CreditCardTransaction();
					cct.setCreationDate(today);
					cct.setBusinessUnit(new BusinessUnit((Long) invoice[4]));
					cct.setOrigin(ORIGIN_SCHEDULED_PROCESS);
					cct.setInvoiceHeader(new InvoiceHeader((Long) invoice[0]));
					cct.setCustomer(new Customer(customerID));
					cct.setAmount((Double) invoice[3]);
					cct.setProfileNumber((String) invoice[5]);
					cct.setMerchantID((String) invoice[6]);
					cct.setStatus(0);
					pdCreditCardTransaction.create(cct);
					created++;
					log.addMessageLinePlusNewLine("Credit card transaction created for invoice " + invoice[1] + " (" + invoice[3] + ")");
				} catch (Exception e) {
					failed++;
					ExceptionHandlerServer.handleWithLogOnly(e, "No credit card transaction for invoice " + invoice[1]);
					log.addMessageLinePlusNewLine("No credit card transaction for invoice " + invoice[1] + ": " + e.getMessage(), 3);
				}
			}
			log.addMessageLinePlusNewLine(created + " credit card transactions created");
			// Status is 2 when none failed, 6 when some were created and some failed, and 3 when
			// all failed. With no charge day, both counts stay 0 and the status is 2.
			plantProcess.setStatus(failed == 0 ? 2 : (created > 0 ? 6 : 3));
		} finally {
			ScheduledProcessLogFile.close(log);
		}
	}
}
