/*
 * Persists card payment transactions in the CREDITCARDTRANSACTION table and runs the status
 * changes and queues of the electronic payment flow. readDataIntoObject and createOrStore share
 * TABLE_FIELDS' column order. loadInfo also reads an extra subselect column, the invoice's bill-to
 * customer link, and uses it to fill a missing bill-to link and customer. The other methods issue
 * direct SQL through BillingSql: they list a plant's status 0 transactions that have an invoice,
 * singly or grouped per bill-to link, move given ones to status 1 and list that status, and change
 * statuses and gateway results, each stamping the system user and current time.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.ws.freedompay.dto.FreedomPayCCTransactionsInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDCreditCardTransaction extends PersistenceDelegate<CreditCardTransaction> {

	/**
	 * Looks up the bill-to customer's number and name for loadDetails.
	 */
	private PDCustomer pdCustomer;

	/**
	 * TABLE_FIELDS holds 26 columns with the ID first. LOAD appends a 27th, the bill-to link of
	 * the transaction's invoice, which the scalar subselect yields as NULL when there is no
	 * invoice or the invoice names none.
	 */
	public PDCreditCardTransaction() {
		TABLE_FIELDS = "CREDITCARDTRANSACTION_ID, ARTRANSACTION_ID, INVOICEHEADER_ID, CUSTOMER_ID, BILLTOCUSTOMER_LINK_ID, BUSINESSUNIT_ID, WEBUSER_ID, AMOUNT, APPROVALSTATUS, STATUS, ORIGIN, CREATIONDATE, AUTHORIZATIONCODE, CARDBRAND, MERCHANTID, PROCSTATUSMESSAGE, PROFILENUMBER, PROFILEPROCSTATUS, PROFILEPROCSTATUSMSG, RESPCODEMESSAGE, RESPDATETIME, TXREFNUM, RETRYTRACE, LASTEXPORTTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "CREDITCARDTRANSACTION";
		TABLENAME_ID = "CREDITCARDTRANSACTION_ID";
		LOAD = "select " + TABLE_FIELDS + ", (select IH.BILLTOCUSTOMER_LINK_ID from INVOICEHEADER IH where IH.INVOICEHEADER_ID = CREDITCARDTRANSACTION.INVOICEHEADER_ID) "
				+ "from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = ?";
		CREATE = "insert into CREDITCARDTRANSACTION (" + TABLE_FIELDS + ") values (" + getParams(26) + ")";
		STORE = "update CREDITCARDTRANSACTION set ARTRANSACTION_ID = ?, INVOICEHEADER_ID = ?, CUSTOMER_ID = ?, BILLTOCUSTOMER_LINK_ID = ?, BUSINESSUNIT_ID = ?, WEBUSER_ID = ?, AMOUNT = ?, APPROVALSTATUS = ?, STATUS = ?, ORIGIN = ?, CREATIONDATE = ?, AUTHORIZATIONCODE = ?, CARDBRAND = ?, MERCHANTID = ?, PROCSTATUSMESSAGE = ?, PROFILENUMBER = ?, PROFILEPROCSTATUS = ?, PROFILEPROCSTATUSMSG = ?, RESPCODEMESSAGE = ?, RESPDATETIME = ?, TXREFNUM = ?, RETRYTRACE = ?, LASTEXPORTTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CREDITCARDTRANSACTION_ID = ?";
		REMOVE = "delete from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CREDITCARDTRANSACTION where CREDITCARDTRANSACTION_ID = ? for update";
	}

	/**
	 * Throws an SQLException with vendor code 1403 when the ID has no row.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CreditCardTransaction po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// readDataIntoObject returns 27, the subselect column, and the wasNull below tests
			// that column. Example: a row with no customer and no bill-to link, whose invoice has
			// link 77, ends with a bill-to link 77 and a Customer built from ID 77. A transaction
			// that names its own link keeps it.
			long invoiceBillToCustomerLinkID = rs.getLong(readDataIntoObject(rs, po, 2));
			// The settlement and the statements make a transaction for an invoice without naming its bill-to customer: it is the invoice's,
			// and the customer of a transaction is its bill-to customer unless it names one.
			if (po.getBillToCustomerLink() == null && !rs.wasNull()) {
				po.setBillToCustomerLink(new CustomerLink(invoiceBillToCustomerLinkID));
			}
			if (po.getCustomer() == null && po.getBillToCustomerLink() != null) {
				po.setCustomer(new Customer(po.getBillToCustomerLink().getID()));
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The bill-to customer's number and name. */
	@Override
	public void loadDetails(CreditCardTransaction po) throws ServerArchipelException {
		// Without a bill-to link nothing is looked up; with one, the link object itself receives
		// the number and name read through pdCustomer.
		if (po.getBillToCustomerLink() != null) {
			Customer customer = pdCustomer.getCustomerMinimalInfo(po.getBillToCustomerLink().getID());
			po.getBillToCustomerLink().setCustomerNumber(customer.getNumber());
			po.getBillToCustomerLink().setName(customer.getName());
		}
	}

	/**
	 * loadAll changes nothing; both variants read the same 25 columns.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, CreditCardTransaction po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, CreditCardTransaction po, int idx) throws SQLException {
		// Link columns go through wasNull because getLong returns 0 for SQL NULL; the numeric
		// columns after them are not tested, so a NULL AMOUNT or RETRYTRACE reads as 0.
		long artransactionID = rs.getLong(idx++);
		po.setArtransaction(rs.wasNull() ? null : new ARTransaction(artransactionID));
		long invoiceHeaderID = rs.getLong(idx++);
		po.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
		long customerID = rs.getLong(idx++);
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long billToCustomerLinkID = rs.getLong(idx++);
		po.setBillToCustomerLink(rs.wasNull() ? null : new CustomerLink(billToCustomerLinkID));
		long businessUnitID = rs.getLong(idx++);
		po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
		long webUserID = rs.getLong(idx++);
		po.setWebUser(rs.wasNull() ? null : new WEBUser(webUserID));
		po.setAmount(rs.getDouble(idx++));
		po.setApprovalStatus(rs.getInt(idx++));
		po.setStatus(rs.getInt(idx++));
		po.setOrigin(rs.getInt(idx++));
		po.setCreationDate(rs.getDate(idx++));
		po.setAuthorizationCode(rs.getString(idx++));
		po.setCardBrand(rs.getString(idx++));
		po.setMerchantID(rs.getString(idx++));
		po.setProcStatusMessage(rs.getString(idx++));
		po.setProfileNumber(rs.getString(idx++));
		po.setProfileProcStatus(rs.getString(idx++));
		po.setProfileProcStatusMsg(rs.getString(idx++));
		po.setRespCodeMessage(rs.getString(idx++));
		po.setRespDateTime(rs.getTimestamp(idx++));
		po.setTxRefNum(rs.getString(idx++));
		po.setRetryTrace(rs.getLong(idx++));
		po.setLastExportTimestamp(rs.getTimestamp(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// From 2, the 25 columns end at 26, so 27 is returned.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, CreditCardTransaction po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID goes into po before the insert runs, so po keeps it even if the insert
			// fails.
			id = getTableNextID(Transaction.getConnection(), "CREDITCARDTRANSACTION");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		if (po.getArtransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getArtransaction().getID());
		}
		if (po.getInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceHeader().getID());
		}
		if (po.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCustomer().getID());
		}
		if (po.getBillToCustomerLink() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getBillToCustomerLink().getID());
		}
		if (po.getBusinessUnit() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getBusinessUnit().getID());
		}
		if (po.getWebUser() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getWebUser().getID());
		}
		stmt.setDouble(idx++, po.getAmount());
		stmt.setInt(idx++, po.getApprovalStatus());
		stmt.setInt(idx++, po.getStatus());
		stmt.setInt(idx++, po.getOrigin());
		stmt.setDate(idx++, po.getCreationDate());
		stmt.setString(idx++, po.getAuthorizationCode());
		stmt.setString(idx++, po.getCardBrand());
		stmt.setString(idx++, po.getMerchantID());
		stmt.setString(idx++, po.getProcStatusMessage());
		stmt.setString(idx++, po.getProfileNumber());
		stmt.setString(idx++, po.getProfileProcStatus());
		stmt.setString(idx++, po.getProfileProcStatusMsg());
		stmt.setString(idx++, po.getRespCodeMessage());
		stmt.setTimestamp(idx++, po.getRespDateTime());
		stmt.setString(idx++, po.getTxRefNum());
		stmt.setLong(idx++, po.getRetryTrace());
		stmt.setTimestamp(idx++, po.getLastExportTimestamp());
		stmt.setLong(idx++, sysUserID);
		// The timestamp written is the current time; po's own timestamp isn't used.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// STORE takes the ID as its 26th marker, in the WHERE clause.
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row fails with vendor code 1403; store ignores the returned 0.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	/**
	 * Maps property names to columns; names not listed, such as the ID, system user or timestamp,
	 * give null.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "artransaction":
			return "ARTRANSACTION_ID";
		case "invoiceHeader":
			return "INVOICEHEADER_ID";
		case "customer":
			return "CUSTOMER_ID";
		case "billToCustomerLink":
			return "BILLTOCUSTOMER_LINK_ID";
		case "businessUnit":
			return "BUSINESSUNIT_ID";
		case "webUser":
			return "WEBUSER_ID";
		case "amount":
			return "AMOUNT";
		case "approvalStatus":
			return "APPROVALSTATUS";
		case "status":
			return "STATUS";
		case "origin":
			return "ORIGIN";
		case "creationDate":
			return "CREATIONDATE";
		case "authorizationCode":
			return "AUTHORIZATIONCODE";
		case "cardBrand":
			return "CARDBRAND";
		case "merchantID":
			return "MERCHANTID";
		case "procStatusMessage":
			return "PROCSTATUSMESSAGE";
		case "profileNumber":
			return "PROFILENUMBER";
		case "profileProcStatus":
			return "PROFILEPROCSTATUS";
		case "profileProcStatusMsg":
			return "PROFILEPROCSTATUSMSG";
		case "respCodeMessage":
			return "RESPCODEMESSAGE";
		case "respDateTime":
			return "RESPDATETIME";
		case "txRefNum":
			return "TXREFNUM";
		case "retryTrace":
			return "RETRYTRACE";
		case "lastExportTimestamp":
			return "LASTEXPORTTIMESTAMP";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, CreditCardTransaction po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CreditCardTransaction po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	public void updateCreditCardTransactionStatus(long creditCardTransactionID, int status) throws ServerArchipelException {
		// Sets only STATUS and the audit columns, taking the user from getSysUserID and the time
		// from the clock.
		BillingSql.update("update CREDITCARDTRANSACTION set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CREDITCARDTRANSACTION_ID = ?",
				status, getSysUserID(), new Timestamp(System.currentTimeMillis()), creditCardTransactionID);
	}

	/** Sets the status together with the gateway's authorization code, response message and amount. */
	public void updateCreditCardTransactionStatus(long creditCardTransactionID, int status, String authorizationCode, String respCodeMessage,
			double amount) throws ServerArchipelException {
		BillingSql.update("update CREDITCARDTRANSACTION set STATUS = ?, AUTHORIZATIONCODE = ?, RESPCODEMESSAGE = ?, AMOUNT = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where CREDITCARDTRANSACTION_ID = ?",
				status, authorizationCode, respCodeMessage, amount, getSysUserID(), new Timestamp(System.currentTimeMillis()), creditCardTransactionID);
	}

	/**
	 * Marks the successful card transactions paying the AR transaction as reversed (status 4) when
	 * the payment is unapplied, or back to successful (status 0) when it is applied again.
	 */
	public void updateCreditCardTransactionStatusForTransaction(long arTransactionID, boolean reversed) throws ServerArchipelException {
		// Only rows in the opposite status change, so a second call with the same flag changes
		// nothing more. For example, reversed=true binds 4 as the new status and 0 as the filter.
		BillingSql.update("update CREDITCARDTRANSACTION set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTION_ID = ? and STATUS = ?",
				reversed ? 4 : 0, getSysUserID(), new Timestamp(System.currentTimeMillis()), arTransactionID, reversed ? 0 : 4);
	}

	/** Stores the gateway's approval of the transaction: statuses, reference, authorization, response time and card brand. */
	public void updateCreditCardTransactionWhenSuccess(CreditCardTransaction cct) throws ServerArchipelException {
		// Rows are matched by the transaction's own ID; AMOUNT, MERCHANTID and the other unlisted
		// columns keep their stored values.
		BillingSql.update("update CREDITCARDTRANSACTION set APPROVALSTATUS = ?, STATUS = ?, TXREFNUM = ?, AUTHORIZATIONCODE = ?, RESPDATETIME = ?, "
				+ "CARDBRAND = ?, PROFILEPROCSTATUS = ?, PROCSTATUSMESSAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CREDITCARDTRANSACTION_ID = ?",
				cct.getApprovalStatus(), cct.getStatus(), cct.getTxRefNum(), cct.getAuthorizationCode(), cct.getRespDateTime(), cct.getCardBrand(),
				cct.getProfileProcStatus(), cct.getProcStatusMessage(), getSysUserID(), new Timestamp(System.currentTimeMillis()), cct.getID());
	}

	/**
	 * Sets status, approval status (unless -1), processor message and response code of the transaction and of the other transactions
	 * given (grouped payments).
	 */
	public void updateCreditCardTransactionStatuses(long creditCardTransactionID, int status, int approvalStatus, String procStatusMessage,
			String respCodeMessage, List<CreditCardTransaction> creditCardTransactions) throws ServerArchipelException {
		// The given ID comes first and duplicates are skipped, so the in-list has at least one
		// entry even when the list is null or empty. For example, ID 5 with transactions 5, 8 and
		// 8 gives 5 and 8.
		List<Long> ids = new ArrayList<>();
		ids.add(creditCardTransactionID);
		if (creditCardTransactions != null) {
			for (CreditCardTransaction cct : creditCardTransactions) {
				if (!ids.contains(cct.getID())) {
					ids.add(cct.getID());
				}
			}
		}
		// approvalStatus is bound twice, once for the -1 test and once as the new value. The set
		// clause's values must precede the IDs, as in the marker order.
		BillingSql.update("update CREDITCARDTRANSACTION set STATUS = ?, APPROVALSTATUS = case when ? = -1 then APPROVALSTATUS else ? end, "
				+ "PROCSTATUSMESSAGE = ?, RESPCODEMESSAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CREDITCARDTRANSACTION_ID in (" + BillingSql.marks(ids) + ")",
				BillingSql.params(ids, status, approvalStatus, approvalStatus, procStatusMessage, respCodeMessage, getSysUserID(),
						new Timestamp(System.currentTimeMillis())));
	}

	/**
	 * Shared from-and-where tail of the payment queries, with one marker for the plant. The inner
	 * join drops transactions without a business unit, and the trailing space lets callers append
	 * the order by.
	 */
	private static final String TO_TAKE_ELECTRONIC_PAYMENT = " from CREDITCARDTRANSACTION CCT join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CCT.BUSINESSUNIT_ID "
			+ "join INVOICEHEADER IH on IH.INVOICEHEADER_ID = CCT.INVOICEHEADER_ID where BU.PLANT_ID = ? and CCT.STATUS = 0 and CCT.INVOICEHEADER_ID is not null ";

	/** @return the transactions of the plant waiting for their electronic payment (status 0, with an invoice), oldest first */
	public List<Long> getCollectionForTakeElectronicPaymentFreedomPay(long plantID) throws ServerArchipelException {
		return BillingSql.list("select CCT.CREDITCARDTRANSACTION_ID" + TO_TAKE_ELECTRONIC_PAYMENT + "order by CCT.CREDITCARDTRANSACTION_ID",
				rs -> rs.getLong(1), plantID);
	}

	/**
	 * @return the transactions of the plant waiting for their electronic payment grouped per bill-to customer (one payment per group), the
	 *         invoice's when the transaction names none (as loadInfo gives it)
	 */
	public List<FreedomPayCCTransactionsInfo> getGroupedCollectionForTakeElectronicPaymentFreedomPay(long plantID) throws ServerArchipelException {
		// LinkedHashMap keeps the groups in query order, ascending by bill-to link. A row where
		// neither the transaction nor its invoice names a link reads as 0 through getLong, so all
		// such rows share group 0.
		Map<Long, FreedomPayCCTransactionsInfo> groups = new LinkedHashMap<>();
		BillingSql.list("select nvl(CCT.BILLTOCUSTOMER_LINK_ID, IH.BILLTOCUSTOMER_LINK_ID), CCT.CREDITCARDTRANSACTION_ID, CCT.AMOUNT" + TO_TAKE_ELECTRONIC_PAYMENT
				+ "order by 1, CCT.CREDITCARDTRANSACTION_ID", rs -> {
					// Example: rows (77, 10, 25.0), (77, 11, 15.5) and (80, 12, 9.0) give two
					// groups: IDs 10 and 11 totalling 40.5, and ID 12 with 9.0.
					FreedomPayCCTransactionsInfo info = groups.computeIfAbsent(rs.getLong(1), k -> new FreedomPayCCTransactionsInfo());
					info.getCreditCardTransactionIds().add(rs.getLong(2));
					info.setAmount(info.getAmount() + rs.getDouble(3));
					// The list BillingSql builds from these returns is discarded; the map holds
					// the result.
					return info;
				}, plantID);
		return new ArrayList<>(groups.values());
	}

	/** Marks the transactions as sent to the gateway (status 1) with the export time. */
	public void markExported(List<Long> creditCardTransactionIDs) throws ServerArchipelException {
		// An empty list returns at once, so no update with an empty in-list is run.
		if (creditCardTransactionIDs.isEmpty()) {
			return;
		}
		// One instant serves as both the export time and the audit timestamp.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		BillingSql.update("update CREDITCARDTRANSACTION set STATUS = 1, LASTEXPORTTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CREDITCARDTRANSACTION_ID in (" + BillingSql.marks(creditCardTransactionIDs) + ")",
				BillingSql.params(creditCardTransactionIDs, now, getSysUserID(), now));
	}

	/** @return the transactions of the plant sent to the gateway and waiting for its answer (status 1) */
	public List<Long> getCollectionExportedToGateway(long plantID) throws ServerArchipelException {
		// Unlike the payment queries, this one doesn't join INVOICEHEADER, so exported rows
		// without an invoice are included too.
		return BillingSql.list("select CCT.CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION CCT join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CCT.BUSINESSUNIT_ID "
				+ "where BU.PLANT_ID = ? and CCT.STATUS = 1 order by CCT.CREDITCARDTRANSACTION_ID", rs -> rs.getLong(1), plantID);
	}
}
