package obvatia.dal.billing;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Language;
import obvatia.dto.ra.OpenInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Open amounts of the debit AR transactions of an invoice or a statement, shared by the delegates that
 * read them. The AR transaction queries are answered only by the AR transaction delegate.
 */
public interface IOpenAmountARTransaction {

	/** Select list of the open-amount query; the default selects the open amount only. */
	default String getColumnsForOpenAmountForInvoice() {
		// Implementors override this to select more columns before the open amount. For example,
		// an amount of 100 with 30 applied gives 70.
		return "select DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT ";
	}

	/**
	 * Query over the debit AR transaction of an invoice; invoiceHeaderIDExpression is the SQL placed in the
	 * WHERE clause for the invoice ID (a column of the outer query or a "?" placeholder).
	 */
	default String getSQLForOpenAmountForInvoice(String invoiceHeaderIDExpression) {
		// There is no sum, so an invoice with several debit rows yields one row per debit.
		return getColumnsForOpenAmountForInvoice()
				+ "  from ARTRANSACTION DEBIT_AR "
				+ " where DEBIT_AR.INVOICEHEADER_ID = " + invoiceHeaderIDExpression
				+ "   and DEBIT_AR.DEBITCREDIT = 'D' ";
	}

	/** Open amount of the debit AR transactions listed on a statement (the statement's header ID in the expression). */
	default String getSQLForOpenAmountForStatement(String statementHeaderIDExpression) {
		// coalesce makes the result 0 rather than NULL when the statement lists no debit, so there
		// is always exactly one row.
		return "select coalesce(sum(DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT), 0) "
				+ "  from STATEMENTLINE SL "
				+ "  join ARTRANSACTION DEBIT_AR on DEBIT_AR.ARTRANSACTION_ID = SL.ARTRANSACTION_ID "
				+ " where SL.INVOICEHEADER_ID = " + statementHeaderIDExpression
				+ "   and DEBIT_AR.DEBITCREDIT = 'D' ";
	}

	default List<CashApplication> getDebitsForCredit(long paymentID, long custID, String remitID, Date date, long businessUnitID)
			throws ServerArchipelException {
		// Delegates that only need the SQL builders above can implement this interface without
		// these methods. Calling one throws.
		throw new UnsupportedOperationException("Only the AR transaction delegate reads AR transactions");
	}

	default ArrayList getAllOpenTransactions(long billToCustomerLinkID, Date cutOffDate) throws ServerArchipelException {
		throw new UnsupportedOperationException("Only the AR transaction delegate reads AR transactions");
	}

	default ArrayList getAllOpenTransactions(long billToCustomerLinkID, long delTocustomerLinkID, Date cutOffDate, boolean isAmm,
			boolean hasPeriodStatment, boolean isStatementGeneration) throws ServerArchipelException {
		throw new UnsupportedOperationException("Only the AR transaction delegate reads AR transactions");
	}

	default ArrayList<ARTransaction> getAllTransactionsPreviousMonth(long billToCustomerLinkID, Date prevMonthFirstDay,
			Date currentMonthFirstDay) throws ServerArchipelException {
		throw new UnsupportedOperationException("Only the AR transaction delegate reads AR transactions");
	}

	default void closeTransactions(ArrayList arTransactions, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		throw new UnsupportedOperationException("Only the AR transaction delegate closes AR transactions");
	}

	default ArrayList getARTransactionsForCustomerFinancialDetails(SelectionCriteria sc, boolean allBusinessUnits, Language language)
			throws ServerArchipelException {
		throw new UnsupportedOperationException("Only the AR transaction delegate reads AR transactions");
	}

	default ARTransaction getMinInfo(long artransactionID) throws ServerArchipelException {
		throw new UnsupportedOperationException("Only the AR transaction delegate reads AR transactions");
	}

	default List<OpenInvoiceDTO> getOpenedInvoices(List<Long> customerIDList, double raVersion) throws ServerArchipelException {
		throw new UnsupportedOperationException("Only the AR transaction delegate reads AR transactions");
	}

	default ARTransaction getARTransactionByID(long aRTransactionID) throws ServerArchipelException {
		throw new UnsupportedOperationException("Only the AR transaction delegate reads AR transactions");
	}

	default void updateARTransactionTotalAmount(long arTransactionID, double openAmount) throws ServerArchipelException {
		throw new UnsupportedOperationException("Only the AR transaction delegate updates AR transactions");
	}

	default long getARTransactionIDByInvoiceHeaderId(long invoiceHeaderID) throws ServerArchipelException {
		throw new UnsupportedOperationException("Only the AR transaction delegate reads AR transactions");
	}
}
