/*
 * Persists customer billing settings in CUSTOMERBILLINGINFO, one row per customer keyed by
 * customer_id, and serves smaller lookups and updates on that table and on the customer, contact
 * person and receivables tables. The constructor sets the CREATE, STORE, LOAD and REMOVE SQL of
 * the PersistenceDelegate base. Create and store both go through createOrStore, whose bind order
 * must match those column lists, and the read order in loadInfo must match them too. The
 * overridden hooks save the invoice address, statement handling prices and contact person flags.
 * JDBC methods take Transaction.getConnection(), so they run on the caller's transaction
 * connection.
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.CustomerCreditHistory;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.SelectionCriteria;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for CustomerBillingInfo. The billing info's ID is used as the customer_id
 * value, so the keyed statements here filter on customer_id with that ID.
 */
@Repository
public class PDCustomerBillingInfo extends PersistenceDelegate<CustomerBillingInfo> {

	/**
	 * Used by the after-save hook to reset and set the invoice and statement contact flags, and by
	 * loadDetails to read those contacts back.
	 */
	private PDContactPerson pdContactPerson;
	/**
	 * Only used to set the invoice header e-mail status to not applicable when sendStatement is 3.
	 */
	private PDInvoiceHeader pdInvoiceHeader;
	/**
	 * Writes single columns of CONTACTPERSON rows in the after-save hook, selected either by
	 * contact ID or by customer ID.
	 */
	private HelperService helperService;
	/**
	 * Read for the BILLINGTAB integer setting, which decides whether statement contact persons are
	 * maintained on save.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public PDCustomerBillingInfo() {
		// Inserts 47 columns with customer_id first; createOrStore binds in the same order when
		// createOperation is true. Adding a column means changing this list, the getParams count,
		// STORE, LOAD, createOrStore and loadInfo together.
		CREATE = "insert into CUSTOMERBILLINGINFO (customer_id, delinquentmarkafter, creditlimit, financechargeputon, financechargedays, statementcopies "
				+ "	, statementpercustomer, attachinvoicecopies, statementfrequency_id, sendstatement, sendstatementbyemail, collectionresponsible_id "
				+ "	, paymentterms_id, statementlayout_id, highestbalance, highestbalancedate, consolidatedinvoice, bankaccount "
				+ "	, systemuser_id, timestamp, creditsqueezeperc, bankinstitution_id, consolidatedreportinv, laundrybankinstitution_id "
				+ "	, ibanno, sendinvoiceby, senddirectinvoicebyemail, consolidatedinvoicelayout_id "
				+ " , paybycustomer, paybycustomer_link_id, printinvoice, DISTRICT, STATEMENTFLAGCODE, sendinvoicebyemail "
				+ " , profilenumber, generatepayment, creditcardinfo, statementcutoffdate "
				+ ", customerrole, sepaauthorizationnumber, sepaenddate, mergePDF "
				+ ", specStatementHandlingPrice, fullPaymentOnDelivery, emailConsolidatedInvoice, statementhandlingstartdate, EMAILDIRECTINVOICETO "
				+ ") values (" + getParams(47) + ")";
		
		// Updates the 46 non-key columns in the same order as CREATE and takes customer_id as the
		// 47th and last parameter, which createOrStore binds only when createOperation is false.
		STORE = "update CUSTOMERBILLINGINFO set "
		        + " delinquentmarkafter = ?, creditlimit = ?, financechargeputon = ?, financechargedays = ? "
				+ " \t, statementcopies = ?, statementpercustomer = ?, attachinvoicecopies = ?, statementfrequency_id = ?, sendstatement = ? "
				+ " \t, sendstatementbyemail = ?, collectionresponsible_id = ?, paymentterms_id = ?, statementlayout_id = ?, highestbalance = ? "
				+ " \t, highestbalancedate = ?, consolidatedinvoice = ?, bankaccount = ?, systemuser_id = ?, timestamp = ?, creditsqueezeperc = ? "
				+ " \t, bankinstitution_id = ?, consolidatedreportinv = ?, laundrybankinstitution_id = ?, ibanno = ? "
				+ " , sendinvoiceby = ?, senddirectinvoicebyemail = ?, consolidatedinvoicelayout_id = ? "
				+ " , paybycustomer = ?, paybycustomer_link_id = ?, printinvoice = ?, DISTRICT = ?, STATEMENTFLAGCODE = ? "
				+ " , sendinvoicebyemail = ?, profilenumber = ?, generatepayment = ?, creditcardinfo = ?, statementcutoffdate = ? "
				+ ", customerrole = ?, sepaauthorizationnumber = ?, sepaenddate = ? "
				+ " , mergePDF = ?, specStatementHandlingPrice = ?, fullPaymentOnDelivery = ?, emailConsolidatedInvoice = ?, statementhandlingstartdate = ? "
				+ ", EMAILDIRECTINVOICETO = ?  "
				+ " where customer_id = ? ";
		
		// Selects customer_id first, so loadInfo, which binds the key at index 1 and then reads
		// from index 2, lines up with the remaining 46 columns.
		LOAD = "select customer_id, delinquentmarkafter, creditlimit, financechargeputon, financechargedays, statementcopies "
				+ " 	, statementpercustomer, attachinvoicecopies, statementfrequency_id, sendstatement, sendstatementbyemail, collectionresponsible_id "
				+ " 	, paymentterms_id, statementlayout_id, highestbalance, highestbalancedate, consolidatedinvoice, bankaccount "
				+ " 	, systemuser_id, timestamp, creditsqueezeperc, bankinstitution_id, consolidatedreportinv, laundrybankinstitution_id "
				+ " 	, ibanno, sendinvoiceby, senddirectinvoicebyemail, consolidatedinvoicelayout_id "
				+ " , paybycustomer, paybycustomer_link_id, printinvoice, DISTRICT, STATEMENTFLAGCODE, sendinvoicebyemail "
				+ " , profilenumber, generatepayment, creditcardinfo, statementcutoffdate, customerrole, sepaauthorizationnumber, sepaenddate, mergePDF "
				+ " , specStatementHandlingPrice, fullPaymentOnDelivery, emailConsolidatedInvoice, statementhandlingstartdate, EMAILDIRECTINVOICETO "
				+ " from CUSTOMERBILLINGINFO where customer_id = ? ";
		REMOVE = "delete from CUSTOMERBILLINGINFO where customer_id = ? ";
	}
	
	/**
	 * Runs after an insert and, through actionsAfterStorePO, after every update. It saves the
	 * statement handling prices under the customer ID, then makes the chosen invoice contact the
	 * only flagged one: the other contacts are unchecked first, then the chosen one gets Y. With
	 * no contact, -1 is passed to the uncheck call and every contact of the customer gets N.
	 */
	@Override
	protected void actionsAfterCreatePO(CustomerBillingInfo cbi) throws ServerArchipelException {
		//store the statement handling prices
		genericStoreAll(cbi.getID(), cbi.getAllStmtHandlingPrices());
		HashMap<String, Object> updateColumns = new HashMap<>();
		pdContactPerson.uncheckAllOtherInvoiceContactPersons(cbi.getID(),cbi.getContactPerson() != null ? cbi.getContactPerson().getID() : -1);
		updateColumns.put("INVOICECONTACTPERSON", cbi.getContactPerson() != null ? "Y" : "N");
		if (cbi.getContactPerson() != null)
			helperService.updateColumns("CONTACTPERSON","CONTACTPERSON_ID",cbi.getContactPerson().getID(),updateColumns);
		else
			helperService.updateColumns("CONTACTPERSON","CUSTOMER_ID",cbi.getID(),updateColumns);		
		
		// Statement contact persons are only maintained when BILLINGTAB is 2. With any other value
		// the STATEMENTCONTACTPERSON flags stay untouched.
		if (systemSettingsAndModulesMgr.getIntSettingValue("BILLINGTAB") == 2) {
			pdContactPerson.uncheckAllOtherStatementContactPersons(cbi.getID(),cbi.getStatementContactPerson() != null ? cbi.getStatementContactPerson().getID() : -1);
			// The map still holds INVOICECONTACTPERSON from above. Clearing it keeps that column
			// from being written again to the statement contact rows.
			updateColumns.clear();
			updateColumns.put("STATEMENTCONTACTPERSON", cbi.getStatementContactPerson() != null ? "Y" : "N");
			if (cbi.getStatementContactPerson() != null)
				helperService.updateColumns("CONTACTPERSON","CONTACTPERSON_ID",cbi.getStatementContactPerson().getID(),updateColumns);
			else
				helperService.updateColumns("CONTACTPERSON","CUSTOMER_ID",cbi.getID(),updateColumns);
		}
		
		// A sendStatement value of 3 sets the invoice header e-mail status of this customer to not
		// applicable. Other values leave that status alone.
		if (cbi.getSendStatement() == 3) {
			pdInvoiceHeader.updateEmailStatusToNotApplicable(cbi.getID());
		}
	}
	
	/**
	 * Store repeats every create follow-up, so prices and contact flags are rewritten on each
	 * save.
	 */
	@Override
	protected void actionsAfterStorePO(CustomerBillingInfo cbi) throws ServerArchipelException{
		actionsAfterCreatePO(cbi);
	}
	
	/**
	 * The invoice address is created before the billing row is inserted.
	 */
	@Override
	protected void actionsBeforeCreatePO(CustomerBillingInfo po) throws ServerArchipelException {
		CustomerBillingInfo cbi = po;
		genericCreate(cbi.getInvoiceAddress());
	}
	
	/**
	 * An address with an ID of zero or less is treated as new and created. Every other case,
	 * including a null address, goes to genericStore.
	 */
	@Override
	protected void actionsBeforeStorePO(CustomerBillingInfo po) throws ServerArchipelException {
		CustomerBillingInfo cbi = po;
		if (cbi.getInvoiceAddress() != null && cbi.getInvoiceAddress().getID() <= 0) {
			genericCreate(cbi.getInvoiceAddress());
		} else {
			genericStore(cbi.getInvoiceAddress());
		}
	}
		
	/**
	 * Returns the paybycustomer value of the debtor's billing row. It returns 0 when no row exists
	 * or the column is NULL; wasNull is checked because getInt also gives 0 for NULL. If the
	 * handler returns after an exception, 0 is returned as well.
	 */
	public int retrievePayByCustomerType(long debtorID) throws ServerArchipelException {
		int payByCustType = 0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT cb.paybycustomer FROM customerbillinginfo cb WHERE cb.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, debtorID);
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				int type = rs.getInt(1);
				if (!rs.wasNull()) {
					payByCustType = type;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return payByCustType;
	}
	
	/**
	 * Lists billing rows matching the selection criteria, filling only the columns in the select
	 * below. Fields such as bank account, IBAN, pay-by customer, profile number and the PDF and
	 * handling flags keep whatever the CustomerBillingInfo constructor sets.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = null;
		try {
			String sqlStatement = "select CUSTOMER_ID, DELINQUENTMARKAFTER, CREDITLIMIT, FINANCECHARGEPUTON, FINANCECHARGEDAYS, STATEMENTCOPIES, STATEMENTPERCUSTOMER, ATTACHINVOICECOPIES, STATEMENTFREQUENCY_ID, 				SENDSTATEMENT, SENDSTATEMENTBYEMAIL, COLLECTIONRESPONSIBLE_ID, PAYMENTTERMS_ID, STATEMENTLAYOUT_ID, HIGHESTBALANCE, HIGHESTBALANCEDATE, SYSTEMUSER_ID, TIMESTAMP, 				CREDITSQUEEZEPERC, BANKINSTITUTION_ID, SENDINVOICEBY, SENDDIRECTINVOICEBYEMAIL, SENDINVOICEBYEMAIL, DISTRICT, STATEMENTFLAGCODE, STATEMENTCUTOFFDATE, CUSTOMERROLE, 				SEPAAUTHORIZATIONNUMBER, SEPAENDDATE "
					+ "	from CUSTOMERBILLINGINFO ";
			// With no where clause from the criteria nothing is bound, and every row of the table
			// is returned.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" where " + sqlWhere);


			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size only sets the initial list capacity; the list grows as rows are
			// added.
			result = new ArrayList<>(rs.getFetchSize()); 
			CustomerBillingInfo cbi;
			long statementFrequencyID;
			long collectionResponsibleID;
			long bankInstitutionID;
			int sendInvoiceBy;
			String sepaAuthorizationNumber;
			Date sepaEndDate;
			while (rs.next()) {
				int idx = 1;
				// The read index restarts at 1 for each row because customer_id is the first
				// selected column here.
				cbi = new CustomerBillingInfo(rs.getLong(idx++));
				cbi.setDelinquentMarkAfter(rs.getInt(idx++));
				cbi.setCreditLimit(rs.getFloat(idx++));
				cbi.setFinanceChargePutOn(rs.getInt(idx++));
				cbi.setFinanceChargeDays(rs.getInt(idx++));
				cbi.setStatementCopies(rs.getInt(idx++));
				cbi.setStatementPerCustomer("Y".equals(rs.getString(idx++)));
				cbi.setAttachInvoiceCopies("Y".equals(rs.getString(idx++)));
				statementFrequencyID = rs.getLong(idx++);
				// getLong returns 0 for NULL, so wasNull, checked right after the read, tells a
				// missing frequency apart from ID 0. The nullable links below follow the same
				// pattern.
				if (rs.wasNull())
					cbi.setStatementFrequency(null);
				else
					cbi.setStatementFrequency(new InvoiceFrequency(statementFrequencyID));
				cbi.setSendStatement(rs.getInt(idx++));
				cbi.setSendStatementByEMail("Y".equals(rs.getString(idx++)));
				collectionResponsibleID = rs.getLong(idx++);
				if (rs.wasNull())
					cbi.setCollectionResponsible(null);
				else
					cbi.setCollectionResponsible(new Employee(collectionResponsibleID));
				// Payment terms and statement layout are wrapped without a NULL check, so a NULL
				// column yields an object with ID 0 rather than null.
				cbi.setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
				cbi.setStatementLayout(new FormLayout(rs.getLong(idx++)));
				cbi.setHighestBalance(rs.getDouble(idx++));
				cbi.setHighestBalanceDate(rs.getDate(idx++));
				cbi.setSystemUserID(rs.getLong(idx++));
				cbi.setTimestamp(rs.getTimestamp(idx++));
				cbi.setCreditSqueezePerc(rs.getDouble(idx++));
				bankInstitutionID = rs.getLong(idx++);
				if (rs.wasNull()) 
					cbi.setBankInstitution(null);
				else {
					cbi.setBankInstitution(new BankInstitution(bankInstitutionID));
				}
				sendInvoiceBy = rs.getInt(idx++);
				cbi.setSendInvoiceBy(sendInvoiceBy);	
				cbi.setSendDirectInvoiceByEmail("Y".equals(rs.getString(idx++)));
				cbi.setSendInvoiceByEmail("Y".equals(rs.getString(idx++)));
				cbi.setDistrict(rs.getInt(idx++));
				cbi.setStatementFlagCode(rs.getInt(idx++));
				cbi.setStatementCutOffDate(rs.getDate(idx++));
				cbi.setCustomerRole(rs.getByte(idx++));
				// SEPA values are set only when present, so a NULL column leaves the object's
				// existing value in place.
				sepaAuthorizationNumber = rs.getString(idx++); 
				if (!rs.wasNull())
					cbi.setSEPAAuthorizationNumber(sepaAuthorizationNumber);
				sepaEndDate = rs.getDate(idx++); 
				if (!rs.wasNull())
					cbi.setSEPAEndDate(sepaEndDate);
				result.add(cbi);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If the handler returns after an exception, this is null when the failure came before the
		// list was created, or the rows read so far when it came later.
		return result;
	}
	
	/**
	 * Binds the customer ID to the LOAD statement and copies the single row into the given object.
	 * When no row exists it throws SQLException with vendor code 1403, which the caller must
	 * handle. The statement is the caller's; only the result set is closed here.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerBillingInfo po) throws Exception {
		ResultSet rs = null;
		try {
			CustomerBillingInfo cbi = po;
			// After the key is bound idx is 2, so the first read skips customer_id and starts at
			// delinquentmarkafter, the second LOAD column.
			int idx = 1;
			
			stmt.setLong(idx++, cbi.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				long statementFrequencyID;
				long collectionResponsibleID;
				long paymentTermsID;
				long statementLayoutID;
				long bankInstitutionID;
				long laundryBankInstitutionID;
				long payByCustomerID;
				long consolidatedInvoiceLayoutID;
				cbi.setDelinquentMarkAfter(rs.getInt(idx++));
				cbi.setCreditLimit(rs.getFloat(idx++));
				cbi.setFinanceChargePutOn(rs.getInt(idx++));
				cbi.setFinanceChargeDays(rs.getInt(idx++));
				cbi.setStatementCopies(rs.getInt(idx++));
				cbi.setStatementPerCustomer("Y".equals(rs.getString(idx++)));
				cbi.setAttachInvoiceCopies("Y".equals(rs.getString(idx++)));
				statementFrequencyID = rs.getLong(idx++);
				if (rs.wasNull())
					cbi.setStatementFrequency(null);
				else
					cbi.setStatementFrequency(new InvoiceFrequency(statementFrequencyID));
				cbi.setSendStatement(rs.getInt(idx++));
				cbi.setSendStatementByEMail("Y".equals(rs.getString(idx++)));
				collectionResponsibleID = rs.getLong(idx++);
				if (rs.wasNull())
					cbi.setCollectionResponsible(null);
				else
					cbi.setCollectionResponsible(new Employee(collectionResponsibleID));
				// Unlike getCollection, payment terms and statement layout become null here when
				// their column is NULL.
				paymentTermsID = rs.getLong(idx++);
				if (rs.wasNull())
					cbi.setPaymentTerms(null);
				else
					cbi.setPaymentTerms(new PaymentTerms(paymentTermsID));
				statementLayoutID = rs.getLong(idx++);
				if (rs.wasNull())
					cbi.setStatementLayout(null);
				else
					cbi.setStatementLayout(new FormLayout(statementLayoutID));
				cbi.setHighestBalance(rs.getDouble(idx++));
				cbi.setHighestBalanceDate(rs.getDate(idx++));
				cbi.setConsolidatedInvoice("Y".equals(rs.getString(idx++)));
				cbi.setBankAccount(rs.getString(idx++));
				cbi.setSystemUserID(rs.getLong(idx++));
				cbi.setTimestamp(rs.getTimestamp(idx++));
				cbi.setCreditSqueezePerc(rs.getDouble(idx++));
				bankInstitutionID = rs.getLong(idx++);
				if (rs.wasNull())
					cbi.setBankInstitution(null);
				else
					cbi.setBankInstitution(new BankInstitution(bankInstitutionID));
				cbi.setConsolidatedReportInv("Y".equals(rs.getString(idx++)));
				laundryBankInstitutionID = rs.getLong(idx++);
				if (rs.wasNull())
					cbi.setLaundryBankInstitution(null);
				else
					cbi.setLaundryBankInstitution(new BankInstitution(laundryBankInstitutionID));
				cbi.setIbanno(rs.getString(idx++));
				int sendInvoiceBy = rs.getInt(idx++);
				cbi.setSendInvoiceBy(sendInvoiceBy);				
				cbi.setSendDirectInvoiceByEmail("Y".equals(rs.getString(idx++)));
				consolidatedInvoiceLayoutID = rs.getLong(idx++);
				if (rs.wasNull())
					cbi.setConsolidatedInvoiceLayout(null);
				else 
					cbi.setConsolidatedInvoiceLayout(new FormLayout(consolidatedInvoiceLayoutID));
				cbi.setPayByCustomerType(rs.getInt(idx++));
				payByCustomerID = rs.getLong(idx++);
				if (rs.wasNull())
					cbi.setPayByCustomer(null);
				else
					cbi.setPayByCustomer(new Customer(payByCustomerID));
				cbi.setPrintInvoice(rs.getInt(idx++));
				cbi.setDistrict(rs.getInt(idx++));
				cbi.setStatementFlagCode(rs.getInt(idx++));
				cbi.setSendInvoiceByEmail("Y".equals(rs.getString(idx++)));
				// The profile number is stored encrypted by createOrStore and decrypted here with
				// the matching ABSCripto call.
				cbi.setProfileNumber(ABSCripto.decryptPassword(rs.getString(idx++)));
				cbi.setGeneratePayment(rs.getInt(idx++));
				// creditcardinfo is read as a character stream, matching the setCharacterStream
				// bind on save.
				cbi.setCreditCardInfo(getStrFromReader(rs.getCharacterStream(idx++)));
				// This extra query runs its own statement on the same connection and does not
				// advance idx. The next read is therefore still statementcutoffdate, column 38.
				cbi.setInvoiceAddress(getInvoiceAddress(Transaction.getConnection(), cbi.getID()));
				cbi.setStatementCutOffDate(rs.getDate(idx++));
				cbi.setCustomerRole(rs.getByte(idx++));
				String sepaAuthorizationNumber = rs.getString(idx++);
				if (!rs.wasNull())
					cbi.setSEPAAuthorizationNumber(sepaAuthorizationNumber);
		        Date sepaEndDate = rs.getDate(idx++);
				if (!rs.wasNull())
					cbi.setSEPAEndDate(sepaEndDate);
				cbi.setMergePDF("Y".equals(rs.getString(idx++)));
				cbi.setSpecStatementHandlingPrice("Y".equals(rs.getString(idx++)));
				cbi.setFullPaymentOnDelivery("Y".equals(rs.getString(idx++)));
				cbi.setEmailConsolidatedInvoice(rs.getInt(idx++));
				cbi.setStatementHandlingStartDate(rs.getDate(idx++));
				// The 47th and last column is read without incrementing idx.
				cbi.setEmailDirectInvoiceTo(rs.getInt(idx));
			} else 
				throw new SQLException("", "", 1403);
		} finally {
			DbUtils.close(rs);
		}
	}
	
	/**
	 * Fills the linked objects after loadInfo: the invoice address, invoice and statement
	 * contacts, payment terms, a trimmed pay-by customer, the collection responsible, the
	 * consolidated invoice layout and the customer's extra names.
	 */
	@Override
	public void loadDetails(CustomerBillingInfo po) throws ServerArchipelException {
		CustomerBillingInfo c = po;
		if (c.getInvoiceAddress() != null) {
			genericLoadInfo(c.getInvoiceAddress());
		}
		// Contacts are looked up by the linked customer's ID when a Customer object is set,
		// otherwise by the billing info ID.
		c.setContactPerson(pdContactPerson.getInvoiceContactPerson(c.getCustomer() != null ? c.getCustomer().getID() : c.getID()));
		c.setStatementContactPerson(pdContactPerson.getStatementContactPerson(c.getCustomer() != null ? c.getCustomer().getID() : c.getID()));
		// Payment terms are loaded without a null check, so loadInfo must have found a payment
		// terms ID.
		genericLoadInfo(c.getPaymentTerms());
		if (c.getPayByCustomer() != null) {
			// The pay-by customer is replaced by a new Customer that carries only the display
			// fields read by getPayByCustomerMinimalInfo.
			c.setPayByCustomer(getPayByCustomerMinimalInfo(c.getPayByCustomer().getID()));
		}
		if (c.getCollectionResponsible() != null) {
			try {
				// Any failure while loading the employee is swallowed, so the billing info still
				// loads, holding an unloaded collection responsible object.
				genericLoad(c.getCollectionResponsible());
			} catch (Exception e) {
			} //the collection responsible could not be retrieved; ignored
		}
		if (c.getConsolidatedInvoiceLayout() != null)
			genericLoad(c.getConsolidatedInvoiceLayout());
		//retrieve extra info from customer
		fillExtranames(Transaction.getConnection(), c);
	}			
	
	/**
	 * Shared bind-and-execute for CREATE and STORE. In create mode customer_id is bound first and
	 * the 46 data columns follow. In store mode the same 46 columns come first and customer_id is
	 * bound 47th for the where clause. Returns the object's own ID, since the key is the customer
	 * ID and nothing is generated here.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = po.getID();
		CustomerBillingInfo cbi = (CustomerBillingInfo)po;
		int index = 1;
		if(createOperation)
			stmt.setLong(index++, cbi.getID());
		stmt.setInt(index++, cbi.getDelinquentMarkAfter());
		stmt.setDouble(index++, cbi.getCreditLimit());
		stmt.setInt(index++, cbi.getFinanceChargePutOn());
		stmt.setInt(index++, cbi.getFinanceChargeDays());
		stmt.setInt(index++, cbi.getStatementCopies());
		stmt.setString(index++, cbi.isStatementPerCustomer() ? "Y" : "N");
		stmt.setString(index++, cbi.isAttachInvoiceCopies() ? "Y" : "N");
		// Missing linked objects are bound with setNull of type NUMERIC, so the row holds NULL
		// rather than 0.
		if (cbi.getStatementFrequency() != null)
			stmt.setLong(index++, cbi.getStatementFrequency().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, cbi.getSendStatement());
		stmt.setString(index++, cbi.isSendStatementByEMail() ? "Y" : "N");
		if (cbi.getCollectionResponsible() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, cbi.getCollectionResponsible().getID());
		// Payment terms and statement layout are dereferenced without a check, so both must be set
		// before saving.
		stmt.setLong(index++, cbi.getPaymentTerms().getID());
		stmt.setLong(index++, cbi.getStatementLayout().getID());
		stmt.setDouble(index++, cbi.getHighestBalance());
		stmt.setDate(index++, cbi.getHighestBalanceDate());
		stmt.setString(index++, cbi.isConsolidatedInvoice() ? "Y" : "N");
		stmt.setString(index++, cbi.getBankAccount());
		// The audit user comes from the caller, and the timestamp is the current server time, not
		// the value the object holds.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setDouble(index++, cbi.getCreditSqueezePerc());
		if (cbi.getBankInstitution() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, cbi.getBankInstitution().getID());
		stmt.setString(index++, cbi.isConsolidatedReportInv() ? "Y" : "N");
		if (cbi.getLaundryBankInstitution() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, cbi.getLaundryBankInstitution().getID());
		stmt.setString(index++, cbi.getIbanno());
		stmt.setInt(index++, cbi.getSendInvoiceBy());		
		stmt.setString(index++, cbi.isSendDirectInvoiceByEmail() ? "Y" : "N");		
		if (cbi.getConsolidatedInvoiceLayout() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, cbi.getConsolidatedInvoiceLayout().getID());
		stmt.setInt(index++, cbi.getPayByCustomerType());
		if (cbi.getPayByCustomer() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else 
			stmt.setLong(index++, cbi.getPayByCustomer().getID());
		stmt.setInt(index++, cbi.getPrintInvoice());
		stmt.setInt(index++, cbi.getDistrict());
		stmt.setInt(index++, cbi.getStatementFlagCode());
		stmt.setString(index++, cbi.isSendInvoiceByEmail() ? "Y" : "N");
		// The profile number is encrypted before it is written; loadInfo decrypts it.
		stmt.setString(index++, ABSCripto.encryptPassword(cbi.getProfileNumber()));
		stmt.setInt(index++, cbi.getGeneratePayment());
		// The text is written as a stream together with its length in characters. A null value
		// writes a CLOB NULL.
		if (cbi.getCreditCardInfo() != null)
			stmt.setCharacterStream(index++, new StringReader(cbi.getCreditCardInfo()), cbi.getCreditCardInfo().length());
		else
			stmt.setNull(index++, Types.CLOB);
		stmt.setDate(index++, cbi.getStatementCutOffDate());
		stmt.setByte(index++, cbi.getCustomerRole());
		stmt.setString(index++, cbi.getSEPAAuthorizationNumber());
		if (cbi.getSEPAEndDate() == null)
			stmt.setNull(index++, Types.DATE);
		else
			stmt.setDate(index++, cbi.getSEPAEndDate());
		stmt.setString(index++, cbi.isMergePDF() ? "Y" : "N");
		stmt.setString(index++, cbi.isSpecStatementHandlingPrice() ? "Y" : "N");
		stmt.setString(index++, cbi.isFullPaymentOnDelivery() ? "Y" : "N");
		stmt.setInt(index++, cbi.getEmailConsolidatedInvoice());
		Date statementHandlingStartDate = cbi.getStatementHandlingStartDate();
		if (statementHandlingStartDate != null)
			stmt.setDate(index++, statementHandlingStartDate);
		else 
			stmt.setNull(index++, Types.DATE);
		stmt.setInt(index++, cbi.getEmailDirectInvoiceTo());
		// Only store binds the key, as the last parameter.
		if(!createOperation)
			stmt.setLong(index++, po.getID());

		int rows = stmt.executeUpdate();	
		// A store that matches no row throws SQLException with vendor code 1403, the same code
		// loadInfo uses for a missing row. An insert's row count is not checked.
		if (!createOperation && rows == 0) 
			throw new SQLException("", "", 1403);
		return id;
	}
	
	@Override
	public long create(PreparedStatement stmt, CustomerBillingInfo po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, CustomerBillingInfo po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}	
	
	/**
	 * Builds a credit history from two separate queries. Either query may leave its fields unset
	 * when the customer has no matching receivable transactions.
	 */
	public CustomerCreditHistory getCustomerCreditHistory(long customerID) throws ServerArchipelException {
		CustomerCreditHistory custCreditHistory = new CustomerCreditHistory(customerID);
		getLastCollectedInformation(customerID,custCreditHistory);
		getOldestOpenInvoice(customerID,custCreditHistory);		
		return custCreditHistory;
	}

	/**
	 * Finds the customer's latest collection, a credit transaction of type number 5, and records
	 * its amount. It then measures how many days that collection lies after the oldest debit it
	 * was applied to.
	 */
	private void getLastCollectedInformation(long customerID, CustomerCreditHistory custCreditHistory) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmt2 = null;
		ResultSet rs2 = null;
		try {
			String sqlStatement = "select A.ARTRANSACTION_ID, A.AMOUNT, A.ARTRANSACTIONDATE\n" +
								"  from ARTRANSACTION A, ARTRANSACTIONTYPE B\n" +
								" where A.BILLTOCUSTOMER_LINK_ID = ?\n" +
								"   and A.ARTRANSACTIONTYPE_ID = B.ARTRANSACTIONTYPE_ID\r\n" + 
								"   and B.TYPENUMBER = 5" + //query for type collection
								"   and A.DEBITCREDIT = 'C'";
			// Newest date first, and the higher transaction ID among rows with the same date, so
			// fetching the first row picks one collection deterministically.
			sqlStatement += " order by A.ARTRANSACTIONDATE desc, A.ARTRANSACTION_ID desc ";
			sqlStatement += " fetch first 1 rows only";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				long artransactionId = rs.getLong(index++);
				custCreditHistory.setLastCollectedAmount(rs.getDouble(index++));
				Date lastCollectedDate = rs.getDate(index);
				// Takes the minimum date over the applied (UNAPPLIED_YN = 'N') cash applications
				// of that credit. An aggregate query always returns one row, holding NULL when
				// nothing matches.
				String sqlStatement2 = "select min(AR.ARTRANSACTIONDATE)\n" +
						  "  from ARTRANSACTION AR, CASHAPPLICATION CA\n" +
						  " where CA.CREDITARTRANSACTION_ID = ?\n" +
						  " and CA.DEBITARTRANSACTION_ID = AR.ARTRANSACTION_ID\n" +
						  " and CA.UNAPPLIED_YN = 'N' ";
				stmt2 = con.prepareStatement(sqlStatement2);
				stmt2.setLong(1, artransactionId);
				rs2 = stmt2.executeQuery();
				if (rs2.next()) {
					Date oldestDate = rs2.getDate(1);
					// Milliseconds divided by 86,400,000 give whole days, truncated. A collection
					// dated 10 days after its oldest applied debit gives 864,000,000 / 86,400,000
					// = 10. With no applied debit the result is 0.
					custCreditHistory.setLastCollectedDays(((oldestDate == null ? 0 : lastCollectedDate.getTime() - oldestDate.getTime())) / 86400000);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// The inner statement is closed first; both may still be null if the failure came
			// early.
			DbUtils.close(rs2, stmt2);
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Records the invoice number, amount and date of the customer's oldest open debit transaction
	 * of type number 1, ordered by transaction date ascending. Nothing is set when no such
	 * transaction is open.
	 */
	private void getOldestOpenInvoice(long customerID, CustomerCreditHistory custCreditHistory) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select A.INVOICENUMBER, A.AMOUNT, A.ARTRANSACTIONDATE\n" + 
								  "  from ARTRANSACTION A, ARTRANSACTIONTYPE B\n" +
								  " where A.BILLTOCUSTOMER_LINK_ID = ?\n" +
								  "   and A.ARTRANSACTIONTYPE_ID = B.ARTRANSACTIONTYPE_ID\n" +
								  "   and B.TYPENUMBER = 1" + //query for type invoice
								  "   and A.DEBITCREDIT = 'D'" +//query for debit transactions 
								  "   and A.ISOPEN_YN = 'Y'\n" + 
				                  " order by A.ARTRANSACTIONDATE asc \n" +
				                  " fetch first 1 rows only ";
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				custCreditHistory.setOldestOpenInvoice(rs.getLong(index++));
				custCreditHistory.setOldestOpenInvoiceAmount(rs.getDouble(index++));
				custCreditHistory.setOldestOpenInvoiceDate(rs.getDate(index));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the customer's invoice address as an Address holding only its ID. It returns null
	 * when the customer is missing, invoiceaddress_id is NULL, or the handler returns after an
	 * exception.
	 */
	public Address getInvoiceAddress(Connection con, long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select invoiceaddress_id from customer where customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The Address is built before wasNull is checked because wasNull only reports on
				// the column last read.
				Address address = new Address(rs.getLong(1));
				if (!rs.wasNull()) {
					return address;
				}
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Copies extraname1 and extraname2 from the customer row whose ID equals the billing info ID.
	 * With no such row the fields are left as they were.
	 */
	public void fillExtranames(Connection con, CustomerBillingInfo cbi) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer cust = null;
		try {
			String sqlStatement = "select extraname1,extraname2 from customer where customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cbi.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				cbi.setExtraname1(rs.getString(1));
				cbi.setExtraname2(rs.getString(2));
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * True as soon as one billing row exists for the customer. False when none exists or the
	 * handler returns after an exception.
	 */
	public boolean existsCBIForCustomer(long customerID) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = " SELECT 1 \n" +
								  " FROM customerbillinginfo cbi \n" +
								  " WHERE cbi.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Lists customers for a combo box, ordered by customer number. Customers with paybycustomer 0
	 * are excluded, and so is customerID itself when it is positive. With sendPayByList, only rows
	 * with paybycustomer 1 or 2 and printinvoice 1 are kept. Each Customer carries a partial
	 * billing info: send-invoice-by, plus payment terms with their description in the session
	 * language.
	 */
	public ArrayList getAllPayByCustomersForCombo (long customerID, boolean sendPayByList)  throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList lines = null;
		try {
			Customer cust = null;
			int idx = 1;
			String sqlStatement = "select c.customer_id, c.name, c.customernumber, c.invoiceaddress_id, c.extraname1, c.extraname2, c.edimethod, cb.sendinvoiceby \n" +
			        "        , cb.paymentterms_id, pt.code, \n" +
			        "        (select ptd.description from paymentterms_desc ptd where ptd.paymentterms_id = pt.paymentterms_id \n" +
			        "                and ptd.language_id = ?)\n" +
					"				,c.active, c.dateactive, c.dateinactive \n" +
			        "        , ia.street, ia.zipcode, ia.city, ia.state, ia.county, ia.street2, ia.housenumber, ia.housenumberext, ia.systemuser_id, ia.timestamp \n" +
			        " from customer c left outer join address ia on ia.address_id = c.invoiceaddress_id, customerbillinginfo cb, paymentterms pt \n" + 
					" where c.customer_id = cb.customer_id \n" + 
			        "       and cb.paymentterms_id = pt.paymentterms_id \n" + 
					"       and cb.paybycustomer <> ? ";
			if (sendPayByList) {
			    sqlStatement += " and cb.paybycustomer in (1,2) \n ";
				sqlStatement += " and cb.printinvoice = 1\n ";
			}
			if (customerID > 0)
			    sqlStatement += " and c.customer_id <> ? ";
			sqlStatement += " order by c.customernumber ";
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			// Binds follow placeholder order: first the language of the description subquery, then
			// 0 for paybycustomer <> ?, then the optional excluded customer.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setInt(idx++, 0);		
			if (customerID > 0)
				stmt.setLong(idx++, customerID);
			rs = stmt.executeQuery();
			lines = new ArrayList();
			while (rs.next()) {
			    idx = 1;
			    cust = new Customer(rs.getLong(idx++));
			    cust.setName(rs.getString(idx++));
			    cust.setNumber(rs.getLong(idx++));
		        // A NULL invoiceaddress_id becomes 0 in getLong, so the Address is dropped again
		        // when wasNull is true.
		        cust.setInvoiceAddress(new Address(rs.getLong(idx++)));
		        if (rs.wasNull())
		            cust.setInvoiceAddress(null);
			    cust.setExtraname1(rs.getString(idx++));
			    cust.setExtraname2(rs.getString(idx++));
			    cust.setEdiMethod(rs.getInt(idx++));
			    cust.setCustomerBillingInfo(new CustomerBillingInfo(cust.getID()));
			    cust.getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(idx++));
			    cust.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
			    cust.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));
			    cust.getCustomerBillingInfo().getPaymentTerms().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
			    cust.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
			    cust.setDateActive(rs.getDate(idx++));
			    cust.setDateInactive(rs.getDate(idx++));
				if (cust.getInvoiceAddress() != null) {
			        cust.getInvoiceAddress().setStreet(rs.getString(idx++));
			        cust.getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
			        cust.getInvoiceAddress().setCity(rs.getString(idx++));
			        cust.getInvoiceAddress().setState(rs.getString(idx++));
			        cust.getInvoiceAddress().setCounty(rs.getString(idx++));
			        cust.getInvoiceAddress().setStreet2(rs.getString(idx++));
			        cust.getInvoiceAddress().setHouseNr(rs.getLong(idx++));
			        cust.getInvoiceAddress().setHouseNrExt(rs.getString(idx++));
			        cust.getInvoiceAddress().setSystemUserID(rs.getLong(idx++));
			        cust.getInvoiceAddress().setTimestamp(rs.getTimestamp(idx++));
				} else {
					// Without an address, the ten address columns, street through timestamp, are
					// skipped to keep idx aligned.
					idx += 10;
				}
			    lines.add(cust);
			}
 		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Null only when the failure came before the list was created and the handler returns.
		return lines;
	}

	/**
	 * Loads a customer with only the fields used for the pay-by display, and loads its invoice
	 * address in full. If no customer with a billing row and payment terms matches, the returned
	 * Customer holds just the ID.
	 */
	private Customer getPayByCustomerMinimalInfo(long custID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Customer c = new Customer(custID);
		try {
			int idx = 1;
			String sqlStatement = "select c.name, c.customernumber, c.invoiceaddress_id, c.extraname1, c.extraname2, c.edimethod, cb.sendinvoiceby \n" +
			        "        , cb.paymentterms_id, pt.code, \n" +
			        "        (select ptd.description from paymentterms_desc ptd where ptd.paymentterms_id = pt.paymentterms_id \n" +
			        "                and ptd.language_id = ?), c.active, c.dateinactive \n" +
			        " from customer c, customerbillinginfo cb, paymentterms pt \n" + 
					" where c.customer_id = cb.customer_id and cb.paymentterms_id = pt.paymentterms_id and c.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders in order: the description language first, then the customer ID.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, custID);
			rs = stmt.executeQuery();
			if (rs.next()) {
			    idx = 1;
			    c.setName(rs.getString(idx++));
			    c.setNumber(rs.getLong(idx++));
			    long idAddress = rs.getLong(idx++);
			    if (!rs.wasNull()) {
			    	c.setInvoiceAddress(new Address(idAddress));
			    	genericLoadInfo(c.getInvoiceAddress());
			    } else {
			    	c.setInvoiceAddress(null);
			    }
			    c.setExtraname1(rs.getString(idx++));
			    c.setExtraname2(rs.getString(idx++));
			    c.setEdiMethod(rs.getInt(idx++));
			    c.setCustomerBillingInfo(new CustomerBillingInfo(custID));
			    c.getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(idx++));
			    c.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
			    c.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));
			    c.getCustomerBillingInfo().getPaymentTerms().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
			    c.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
			    c.setDateInactive(rs.getDate(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return c;
	}

	/**
	 * Returns the same result shape as getAllPayByCustomersForCombo, further limited to customers
	 * whose default business unit code lies between minBUCode and maxBUCode, inclusive and
	 * compared as strings. Here sendPayByList keeps rows with paybycustomer 1 or 2 OR printinvoice
	 * 1 or 2, a wider filter than the other method's AND with printinvoice 1.
	 */
	public ArrayList getAllPayByCustomersForComboPerBU (long customerID, boolean sendPayByList, String minBUCode, String maxBUCode)  throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList lines = null;
		try {
			Customer cust = null;
			int idx = 1;
			String sqlStatement = "select c.customer_id, c.name, c.customernumber, c.invoiceaddress_id, c.extraname1, c.extraname2, c.edimethod, cb.sendinvoiceby \n" +
			        "        , cb.paymentterms_id, pt.code, \n" +
			        "        (select ptd.description from paymentterms_desc ptd where ptd.paymentterms_id = pt.paymentterms_id \n" +
			        "                and ptd.language_id = ?)\n" +
					"       ,c.active, c.dateactive, c.dateinactive \n" +
			        "        , ia.street, ia.zipcode, ia.city, ia.state, ia.county, ia.street2, ia.housenumber, ia.housenumberext, ia.systemuser_id, ia.timestamp \n" +
			        " from customer c left outer join address ia on ia.address_id = c.invoiceaddress_id, customerbillinginfo cb, paymentterms pt, businessunit bu \n" + 
					" where c.customer_id = cb.customer_id \n" + 
			        "       and cb.paymentterms_id = pt.paymentterms_id \n" + 
					"       and cb.paybycustomer <> ? \n" +
					"       and c.defaultbusinessunit_id = bu.businessunit_id \n" + 
					"       and bu.code >= ? \n" +
					"       and bu.code <= ? \n ";
			if (sendPayByList) {
				// The opening parenthesis here and the closing one on the next line keep the OR
				// from reaching past the other where conditions.
				sqlStatement += " and (cb.paybycustomer in (1,2) \n ";
				sqlStatement += " or cb.printinvoice in (1, 2)) \n ";
			}
			if (customerID > 0)
			    sqlStatement += " and c.customer_id <> ? ";
			sqlStatement += " order by c.customernumber ";
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setInt(idx++, 0);		
			// The two business unit bounds follow the language and the pay-by 0, and come before
			// the optional excluded customer.
			stmt.setString(idx++, minBUCode);
			stmt.setString(idx++, maxBUCode);
			if (customerID > 0)
				stmt.setLong(idx++, customerID);
			rs = stmt.executeQuery();
			lines = new ArrayList();
			while (rs.next()) {
			    idx = 1;
			    cust = new Customer(rs.getLong(idx++));
			    cust.setName(rs.getString(idx++));
			    cust.setNumber(rs.getLong(idx++));
		        cust.setInvoiceAddress(new Address(rs.getLong(idx++)));
		        if (rs.wasNull())
		            cust.setInvoiceAddress(null);
			    cust.setExtraname1(rs.getString(idx++));
			    cust.setExtraname2(rs.getString(idx++));
			    cust.setEdiMethod(rs.getInt(idx++));
			    cust.setCustomerBillingInfo(new CustomerBillingInfo(cust.getID()));
			    cust.getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(idx++));
			    cust.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
			    cust.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));
			    cust.getCustomerBillingInfo().getPaymentTerms().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
			    cust.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
			    cust.setDateActive(rs.getDate(idx++));
			    cust.setDateInactive(rs.getDate(idx++));
				if (cust.getInvoiceAddress() != null) {
			        cust.getInvoiceAddress().setStreet(rs.getString(idx++));
			        cust.getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
			        cust.getInvoiceAddress().setCity(rs.getString(idx++));
			        cust.getInvoiceAddress().setState(rs.getString(idx++));
			        cust.getInvoiceAddress().setCounty(rs.getString(idx++));
			        cust.getInvoiceAddress().setStreet2(rs.getString(idx++));
			        cust.getInvoiceAddress().setHouseNr(rs.getLong(idx++));
			        cust.getInvoiceAddress().setHouseNrExt(rs.getString(idx++));
			        cust.getInvoiceAddress().setSystemUserID(rs.getLong(idx++));
			        cust.getInvoiceAddress().setTimestamp(rs.getTimestamp(idx++));
				} else {
					// Skips the ten address columns when there is no invoice address, as in
					// getAllPayByCustomersForCombo.
					idx += 10;
				}
			    lines.add(cust);
			}
 		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lines;
	}

	/**
	 * Sets the payment terms of every billing row whose paybycustomer_link_id equals customerID,
	 * stamping the session user and the current time. When no row matches, nothing changes and no
	 * error is raised.
	 */
	public void updatePaymentTermForTheCustomerPaidBy(long customerID, long paymentTermsID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();

		try {
			String sqlStatement = "update CUSTOMERBILLINGINFO CUBI\n" +
								"set CUBI.PAYMENTTERMS_ID = ?, CUBI.SYSTEMUSER_ID = ? , CUBI.TIMESTAMP = ? \n" +
								"where CUBI.PAYBYCUSTOMER_LINK_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, paymentTermsID);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Sets the statement cut-off date of one customer's billing row and stamps the session user
	 * and the current time. A missing row updates nothing.
	 */
	public void updateStatementCutOffDate(long customerID, Date statementCutOffDate) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();

		try {
			String sqlStatement = "update customerbillinginfo cubi\n" +
								"set cubi.statementCutOffDate = ?, cubi.systemuser_id = ? , cubi.timestamp = ? \n" +
								"where cubi.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, statementCutOffDate);
			stmt.setLong(2,getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3,Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}		
	}

	/**
	 * @return sendInvoiceBy of the debtor of the given customer, or -1 if none is found.
	 */
	public int getSendInvoiceByFromCustomerID(long custID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Reads sendinvoiceby from the billing row of the customer's debtor, reached through
			// customer.debtor_id, not from the customer's own row.
			String sqlStatement = "select cbi.sendinvoiceby\n" +
								  "  from customerbillinginfo cbi, customer c\n" +
								  " where c.debtor_id = cbi.customer_id\n" +
								  "   and c.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return -1;
			// A NULL sendinvoiceby comes back as 0 rather than -1.
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Refreshes only the statement cut-off date and the consolidated invoice flag on the given
	 * object. If no row matches nothing changes; if several did, the last row read would win.
	 */
	public void loadMinimalInfo(PersistentObject po) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			CustomerBillingInfo cbi = (CustomerBillingInfo) po;
			int idx = 1;
			String sqlStatement = "select cbi.statementcutoffdate, cbi.consolidatedinvoice\n" +
							 " from customerbillinginfo cbi\n" +
							 " where cbi.customer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, cbi.getID());
			rs = stmt.executeQuery();			
			while (rs.next()) {
				idx = 1;
				cbi.setStatementCutOffDate(rs.getDate(idx++));
				cbi.setConsolidatedInvoice("Y".equals(rs.getString(idx++)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * True when any billing row uses the given form layout as its statement layout; false when
	 * none does or the handler returns after an exception.
	 */
	public boolean existsCustomerWithStatementLayout(long formLayoutID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = " select 1 " +
								" from CUSTOMERBILLINGINFO CBI " +
								" where CBI.STATEMENTLAYOUT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, formLayoutID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Writes the fullpaymentondelivery flag as Y or N, together with the session user and the
	 * current time.
	 */
	public void updateFullPaymentOnDelivery(long customerID, boolean isFullPayment) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();

		try {
			String sqlStatement = "update customerbillinginfo cubi\n" +
								"set cubi.fullpaymentondelivery = ?, cubi.systemuser_id = ? , cubi.timestamp = ? \n" +
								"where cubi.customer_id = ?";
			stmt = con.prepareStatement(sqlStatement);			
			stmt.setString(1, isFullPayment ? "Y" : "N");
			stmt.setLong(2,getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3,Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}		
	}

	/**
	 * Checks whether the statement layout of the customer charges statement handling ("Y").
	 */
	public boolean isChargeStatementHandlingOnLayout(long customerBillingInfoID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// The inner joins mean that a customer without a statement layout, or whose layout has
			// no FORMLAYOUTSTATEMENT row, yields no row and so false.
			String sqlStatement = "select FLS.CHARGESTATEMENTHANDLING\n" +
								 "from CUSTOMERBILLINGINFO CBI\n" +
								 "join FORMLAYOUT FL on CBI.STATEMENTLAYOUT_ID = FL.FORMLAYOUT_ID\n" +
								 "join FORMLAYOUTSTATEMENT FLS on FLS.FORMLAYOUT_ID = FL.FORMLAYOUT_ID\n" +
								 "where CBI.CUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerBillingInfoID);
			rs = stmt.executeQuery();
			
			if (!rs.next())
				return false;
			
			return "Y".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * True only when SPECSTATEMENTHANDLINGPRICE is exactly Y. A missing row, a NULL or any other
	 * value gives false.
	 */
	public boolean isSpecStatementHandlingPrice(long customerBillingInfoID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
	
		try {
			String sql = "select CBI.SPECSTATEMENTHANDLINGPRICE\n" +
								 "from CUSTOMERBILLINGINFO CBI\n" +								 
								 "where CBI.CUSTOMER_ID = ?";

			stmt = con.prepareStatement(sql);
			stmt.setLong(1, customerBillingInfoID);
			rs = stmt.executeQuery();

			if (!rs.next())
				return false;

			return "Y".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Sets GENERATEPAYMENT to 0. The <> 0 condition skips rows that are already 0, so their user
	 * and timestamp are not touched.
	 */
	public void updateGeneratePaymentToManual(long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();

		try {
			String sqlStatement = "update CUSTOMERBILLINGINFO CBI\n" +
					"   set CBI.GENERATEPAYMENT = ?,\n" +
					"       CBI.SYSTEMUSER_ID   = ?,\n" +
					"       CBI.TIMESTAMP       = ?\n" +
					" where CBI.CUSTOMER_ID = ?\n" + 
					"   and CBI.GENERATEPAYMENT <> ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setInt(idx++, 0);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, customerID);
			stmt.setInt(idx++, 0);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * @return emailDirectInvoiceTo of the debtor of the given customer, or -1 if none is found.
	 */
	public int getSendInvoiceByFromDebtorOfCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The subquery yields the customer's DEBTOR_ID. An unknown customer or a NULL debtor
			// produces no row and so -1.
			String sqlStatement = "select CBI.EMAILDIRECTINVOICETO\n" +  
			              "  from CUSTOMERBILLINGINFO CBI\n" +  
                          " where CBI.CUSTOMER_ID =\n" + 
                          "       (select C.DEBTOR_ID from CUSTOMER C where C.CUSTOMER_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return -1;
			// A NULL column is returned as 0, since getInt maps NULL to 0.
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * @return sendStatement of customerID given, or -1 if none is found.
	 */
	public int getSendStatementByFromCustomerID(long custID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select CBI.SENDSTATEMENT\r\n" +
								  "  from CUSTOMERBILLINGINFO CBI\r\n" +
								  " where CBI.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, custID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return -1;
			// A NULL SENDSTATEMENT is returned as 0, since getInt maps NULL to 0.
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
