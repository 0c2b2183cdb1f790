package obvatia.dal.billing;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.BillingService;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientLink;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ITableRowHelper;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.ARTransactionExtendedInfo;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.GLExport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransactionDetail;
import obvatia.bl.customer.WEBUser;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.DTOActivityPerInvoice;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Day;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.billing.DTOInvoiceHeaderForCustomerFinancialDetails;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.delivery.DTORoute;
import java.util.List;
import obvatia.bl.billing.CashApplication;
import java.util.Iterator;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.exceptions.ReversePaymentException;
import java.util.HashMap;
import obvatia.bl.billing.ARTransLedgerAccounts;
import obvatia.bl.billing.LedgerAccount;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.util.ABSNumberUtils;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ContactPerson;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.billing.AllARTransactionTableRowHelper;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.dto.ra.OpenInvoiceDTO;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSMobileUtils;
import java.time.LocalDate;
import java.time.LocalDateTime;
import obvatia.bl.billing.ProcessCreditCardTransactionElectronicPayment;
import obvatia.util.ABSDateUtils;
import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.Map;

//PersistentDelegate(PD) Pattern
@Repository
public class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IOpenAmountARTransaction {
	private PDCustomer pdCustomer;
	private PDARTransactionType pdARTransactionType;
	private PDCustomerBillingInfo pdCustomerBillingInfo;
    private PDCreditCardTransaction pdCreditCardTrans;
	private PDCashApplication pdCashApplication;
    private final DescriptionObjectPDHelper pdDescriptionObject;
	private BillingService billingService;
	private PDBusinessUnit pdBusinessUnit;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDWEBUser pdWebUser;
	private static final String CREDIT = "C";
    private static final String YES = "Y";

    @Autowired
    public PDARTransaction(final DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		// The 32 placeholders follow this column order; the binding code must set parameters in
		// the same order.
		CREATE = "insert into ARTRANSACTION (artransaction_id, businessunit_id, billtocustomer_link_id," +
				" deltocustomer_link_id, artransactiondate, debitcredit " +
				"	, artransactiontype_id, currency_id, amount, route_id," +
				" paymenttype, remitidentification " +
				"	, invoicenumber,  remark, remitbatch_id " +
				"	, invoiceheader_id, systemuser_id, timestamp, exportstatus, arbalance_id," +
				" parentartransaction_id 	, COMMISSIONCALCULATED, processbusinessunit_id, CLIENT_LINK_ID" +
				", originaltransaction_id, origin, totalappliedamount, isopen_yn, exchangeRateDate " +
				" , exchangeRate, plantCountryCurrency_id, paymentReference) " +
				"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
				"	, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? " +
				"	, ?, ?, ?, ?, ?, ?, ?, ?)";

		// artransaction_id is the last placeholder, after the 31 column values.
		STORE = "update ARTRANSACTION set businessunit_id = ?, billtocustomer_link_id = ?, " +
				"deltocustomer_link_id = ?, artransactiondate = ?,  " +
				"	debitcredit = ?, artransactiontype_id = ?, " +
				"currency_id = ?, amount = ?, route_id = ?, paymenttype = ?,  " +
				"	remitidentification = ?, invoicenumber = ?,  remark = ?,  " +
				"remitbatch_id = ?,  " +
				"	invoiceheader_id = ?, " +
				"systemuser_id = ?, timestamp = ?, exportstatus = ?, arbalance_id = ?,  " +
				"	parentartransaction_id = ?, " +
				"COMMISSIONCALCULATED = ? ,  " +
				"processbusinessunit_id = ?, CLIENT_LINK_ID = ?, originaltransaction_id = ?," +
				" origin = ?, totalappliedamount = ?, isopen_yn = ?," +
				" exchangeRateDate = ?, exchangeRate = ?, plantCountryCurrency_id = ?, paymentReference = ? " +
				" where artransaction_id = ?";

		// LOAD also selects glexport_id, which CREATE and STORE never write, so its position
		// shifts every following column by one compared with the insert list.
		LOAD = "select businessunit_id, billtocustomer_link_id, " +
				"deltocustomer_link_id, artransactiondate, debitcredit " +
				"	, artransactiontype_id, currency_id, amount, route_id, " +
				"paymenttype, remitidentification " +
				"	, invoicenumber, remark, remitbatch_id " +
				"	, invoiceheader_id, systemuser_id, timestamp, exportstatus, " +
				"arbalance_id, parentartransaction_id " +
				"	, COMMISSIONCALCULATED, processbusinessunit_id, CLIENT_LINK_ID, " +
				"glexport_id, originaltransaction_id, origin  " +
				", totalappliedamount, isopen_yn, exchangeRateDate, exchangeRate, plantCountryCurrency_id, paymentReference " +
				"from ARTRANSACTION where artransaction_id = ? ";

		REMOVE = "delete from ARTRANSACTION where artransaction_id = ?";
	}

    @PostConstruct
	public void postConstruct() {
        // The description helper is set up only after construction, once the injected bean is
        // available.
        pdDescriptionObject.initialize("ARTRANSACTIONTYPE_DESC");
    }

    /**
     * Loads a reduced set of columns for one transaction type, ordered by transaction date, with
     * bill-to, deliver-to and currency details filled in from the joined tables.
     */
    public ArrayList getSimpleCollection(final SelectionCriteria sc, final long arTransactionTypeID) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "SELECT A.ARTRANSACTION_ID, A.BUSINESSUNIT_ID, A.BILLTOCUSTOMER_LINK_ID, A.DELTOCUSTOMER_LINK_ID," +
									" A.ARTRANSACTIONDATE, A.CURRENCY_ID, A.AMOUNT, A.PAYMENTTYPE, A.INVOICENUMBER, A.SYSTEMUSER_ID, " +
									"A.TIMESTAMP,  CL2.CUSTOMERNUMBER, CL2.NAME, CURRENCY.CODE, CL1.CUSTOMERNUMBER, CL1.NAME," +
									" A.PROCESSBUSINESSUNIT_ID, A.CLIENT_LINK_ID, A.originaltransaction_id " +
									"FROM ARTRANSACTION A left outer join CUSTOMER_LINK CL2 on A.DELTOCUSTOMER_LINK_ID = CL2.CUSTOMER_LINK_ID " +
									" , CUSTOMER_LINK CL1, CURRENCY " +
									"WHERE A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID AND  A.CURRENCY_ID = CURRENCY.CURRENCY_ID AND " +
									" A.ARTRANSACTIONTYPE_ID = ? ";
			// A null where-clause means no extra filter; only the transaction type and the joins
			// restrict the rows then.
			final String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			sqlStatement = sqlStatement.concat(" order by A.ARTRANSACTIONDATE ");

			stmt = con.prepareStatement(sqlStatement);

			// The transaction type is always the first placeholder; the criteria's own bind
			// variables start at index 2, after it.
			int index = 1;
			stmt.setLong(index++, arTransactionTypeID);
			if (sqlWhere != null)
				doBindVariables(index, stmt, sc);

			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint for the list; the row count is not known
			// until the loop finishes.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				// Columns are read strictly in select-list order, so any column added to the query
				// must be read at the matching position here.
				index = 1;

				// A null id column would read as 0 here; the select list puts the primary key
				// first.
				final long id = rs.getLong(index++);
				final ARTransaction artransaction = new ARTransaction(id);

				artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(index++)));
				final long id4 = rs.getLong(index++);
				// wasNull must be read straight after getLong, because getLong returns 0 for SQL
				// NULL; a missing deliver-to link becomes null here rather than a link with id 0.
				artransaction.setDelToCustomerLink(rs.wasNull() ? null : new CustomerLink(id4));
				artransaction.setArtransactionDate(rs.getDate(index++));
				artransaction.setCurrency(new Currency(rs.getLong(index++)));
				artransaction.setAmount(rs.getDouble(index++));
				artransaction.setPaymenttype(rs.getInt(index++));
				artransaction.setInvoiceNumber(rs.getLong(index++));
                artransaction.setSystemUserID(rs.getLong(index++));
                artransaction.setTimestamp(rs.getTimestamp(index++));
				if (artransaction.getDelToCustomerLink() != null) {
					((CustomerLink)artransaction.getDelToCustomerLink()).setCustomerNumber(rs.getLong(index++));
					((CustomerLink)artransaction.getDelToCustomerLink()).setName(rs.getString(index++));
				} else
                    index += 2;
                artransaction.getCurrency().setCode(rs.getString(index++));
				((CustomerLink)artransaction.getBillToCustomerLinK()).setCustomerNumber(rs.getLong(index++));
				((CustomerLink)artransaction.getBillToCustomerLinK()).setName(rs.getString(index++));
                artransaction.setProcessBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				final long clientLinkId = rs.getLong(index++);
				// Same rule as the deliver-to link: a NULL CLIENT_LINK_ID is kept as a null client
				// link, not a link with id 0.
				if (rs.wasNull()) {
                artransaction.setClientLink(null);
				} else
					artransaction.setClientLink(new ClientLink(clientLinkId));
				artransaction.setOriginalArtransaction(rs.getLong(index++));
				al.add(artransaction);
			}
		} catch (SQLException e) {
            // On SQLException the list may hold only the rows read so far, or stay null if the
            // query failed before it was created.
            ExceptionHandlerServer.handle(e);
		} finally {
            // Closes the result set and statement only; the connection belongs to the surrounding
            // transaction and stays open.
            DbUtils.close(rs, stmt);
		}

		return al;
	}

    @Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getArTransCollection(sc, false);
	}

    public ArrayList getArTransCollection(final SelectionCriteria sc, final boolean isCashApplication) throws ServerArchipelException {
        return getCollection(sc, isCashApplication, null);
	}

	public ArrayList getCollection(final SelectionCriteria sc, final boolean isCashApplication,
								   final ITableRowHelper tableRowHelper) throws ServerArchipelException {
        // The final two flags select the full column set here, and only the total amount column in
        // getOnlyTotalAmountColumn below.
        return getArTransBuCollection(sc, isCashApplication, tableRowHelper, true, false);
	}

    public ArrayList getOnlyTotalAmountColumn(final SelectionCriteria sc) throws ServerArchipelException {
        return getArTransBuCollection(sc, false, null, true, true);
    }

    /**
     * The same applied amount is bound twice, once to add it and once to test it, so the first two
     * parameters must get equal values. The open flag switches to its closed value only when the
     * new total equals the amount exactly, compared as stored numbers.
     */
    private static final String UPDATE_ARTRANSACTION_TOTAL_AMOUNT = "update ARTRANSACTION ART\n" +
            "   set ART.TOTALAPPLIEDAMOUNT = ART.TOTALAPPLIEDAMOUNT + ?,\n" +
            "       ART.ISOPEN_YN = case\n" +
            "                         when ART.TOTALAPPLIEDAMOUNT + ? = ART.AMOUNT then ?\n" +
            "                         else ?\n" +
            "                       end,\n" +
            "       ART.TIMESTAMP = ?,\n" +
            "       ART.SYSTEMUSER_ID = ?\n";

	// Builds the AR transaction query for the selection criteria, binds its parameters and maps
	// each result row onto an ARTransaction (or onto table rows when a row helper is given).
	public ArrayList getArTransBuCollection(	SelectionCriteria selCrit, boolean forCashApplication, ITableRowHelper thr, boolean allBu, boolean onlyTotalAmountColumn) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ARTransaction> al = null;
		boolean unapplied = false;
		boolean useDellToCustomer = false;
		// -1 means there is no current business unit. The query is then not restricted to one
		// unit, the same as when allBu is set.
		long businessUnitId = getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1;
		long billToOrPayByCust_ID = -1;
		boolean hasInvoiceCurrency = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY);
		
		// Pseudo-conditions are removed from the criteria before getSQLWhere runs, so they never
		// become column filters. With this one, the customer join uses the delivery customer and
		// falls back to the bill-to customer.
		if (selCrit!=null && selCrit.getConditionForField("use_dell_to_customer") != null) {
			useDellToCustomer = true;
			selCrit.removeCondition("use_dell_to_customer", 1, "true", 9);
		}
		if (selCrit != null) {
			// The value is expected to be a Long; any other type fails with a ClassCastException.
			// When present it adds the CustomerBillingInfo table and three bound parameters.
			SelectionCriteria.ConditionObject co = selCrit.getConditionForField("debtorOrPayByCust");
			if (co != null) {
				billToOrPayByCust_ID = ((Long)co.getValue()).longValue();
				selCrit.removeCondition(co);
			}
		}
		try {
			
			logger.debug("SelectionCriteria for ARTRANSACTION: {}", selCrit);
			String sqlStatement = null;
			String sqlColumns =  null;
			// In total-only mode just the id and the amount are selected. Mapping then reads only
			// the amount, and the language parameter is not bound.
			if (!onlyTotalAmountColumn) 	{
				sqlColumns = "SELECT" +
							 "  A.ARTRANSACTION_ID, A.BUSINESSUNIT_ID, A.BILLTOCUSTOMER_LINK_ID, A.DELTOCUSTOMER_LINK_ID, A.ARTRANSACTIONDATE, " +
							 "A.DEBITCREDIT, A.ARTRANSACTIONTYPE_ID, A.CURRENCY_ID, " +
							 "A.AMOUNT, A.ROUTE_ID, A.PAYMENTTYPE, A.REMITIDENTIFICATION, A.INVOICENUMBER, A.REMARK, " +
							 " A.REMITBATCH_ID, A.INVOICEHEADER_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.PAYMENTREFERENCE, " +
								getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", " ? ") + " DESCR, " +
							 	"CL2.CUSTOMERNUMBER,CL2.NAME,CURRENCY.CODE,CURRENCY.INVOICEAMOUNTDECIMALS,"+
							 	"ROUTE.ROUTENUMBER,  CL1.CUSTOMERNUMBER,CL1.NAME, A.EXPORTSTATUS, A.ARBALANCE_ID, A.PARENTARTRANSACTION_ID , " +
							 	"A.COMMISSIONCALCULATED, A.INVOICEHEADER_ID, " +

							 	 "  (case when CC.CLUSTER_ID is null then (select CUSTOMERCLUSTER.CLUSTER_ID \n" +
								 "                                         from CUSTOMERSPERCLUSTER, CUSTOMERCLUSTER \n" +
								 "                                         where CUSTOMERSPERCLUSTER.CLUSTER_ID =CUSTOMERCLUSTER.CLUSTER_ID  and \n" +
								 "                                               CUSTOMERCLUSTER.INVOICEFREQUENCY_ID = H.INVOICEFREQUENCY_ID and \n" +
								 "                                               CUSTOMERSPERCLUSTER.CUSTOMER_ID = C1.CUSTOMER_ID) \n" +
								 "                                   else CC.CLUSTER_ID end), " +				
								"  (case when CC.CLUSTER_ID is null then (select CUSTOMERCLUSTER.CODE\n" +
								 "                                        from CUSTOMERSPERCLUSTER, CUSTOMERCLUSTER \n" +
								 "                                       where CUSTOMERSPERCLUSTER.CLUSTER_ID =CUSTOMERCLUSTER.CLUSTER_ID  and\n" +
								 "                                             CUSTOMERCLUSTER.INVOICEFREQUENCY_ID = H.INVOICEFREQUENCY_ID and\n" +
								 "                                             CUSTOMERSPERCLUSTER.CUSTOMER_ID = C1.CUSTOMER_ID)" +
								"                                   else CC.CODE end), " + 
								" A.PROCESSBUSINESSUNIT_ID, " +
								 " A.CLIENT_LINK_ID   , IHC.CLIENT_LINK_ID, IHC.CLIENTNUMBER, IHC.NAME, IHC.ROOMNUMBER, " +
								 "IHC.SENDINVOICETO, IHC.CLIENTTYPE, cbi.debtornumber , H.TOTALAMOUNTEXCLVAT, H.PREBILLAMOUNT \n" +
								 ", VDELTOCUST.MACCUSTID, VDELTOCUST.MACCUSTNR, VDELTOCUST.MACCUSTNAME \n" +
								 ", INVBU.CODE, INVBU.DESCRIPTION\n" +
								 ", A.PROCESSBUSINESSUNIT_ID, PROCBU.CODE, PROCBU.DESCRIPTION\n" +
								 ", VDELTOCUST.CHAIN_ID, VDELTOCUST.CHCODE, VDELTOCUST.CHNAME\n" +
								 ", VDELTOCUST.COMMONCUSTID, VDELTOCUST.COMMONCUSTNR, VDELTOCUST.COMMONCUSTNAME\n" +
								 ", VPAYBY.CUSTOMER_ID, VPAYBY.CUSTOMERNUMBER, VPAYBY.NAME " +	
								 ", IHEXTR.PAYMENTDISCOUNT, IHEXTR.DISCOUNTDAYS" +	
								 ", A.GLEXPORT_ID " +		
								 ", H.PAYTHISAMOUNT, H.INVOICEDATE, H.NETPAYMENTDAYS " +	
								 ", IHEXTR.PAYMENTTERMSDUEDATE, IHEXTR.PAYMENTTYPE " +	
								 ", PLANT.Code, PLANT.Name  " +
								 ", C.TYPENUMBER " +
 							     (forCashApplication ?
								 ", (case " + 
								 "   when (select MIN(s.statementline_id) " + 
								 "           from statementline s " + 
								 "          where s.artransaction_id = a.artransaction_id) > 0 then " + 
								 "    (select MIN(s.statementline_id) " + 
								 "       from statementline s, invoiceheaderextrainfo ihei " + 
								 "      where s.artransaction_id = a.artransaction_id " + 
								 "        and ihei.invoiceheader_id = a.invoiceheader_id " + 
								 "        and getdatediff(?, (select min(i.invoicedate)                            from invoiceheader i                           where i.invoiceheader_id = s.invoiceheader_id)) <= ihei.discountdays) " + 
								 "   else " + 
								 "    -1 " + 
								 " end) " : "") +												
							 	" ,A.originaltransaction_id " +
							 	" , (select max(ca.applydate)\n" +
								"       from cashapplication ca\n" +
								"       where ca.creditartransaction_id=a.artransaction_id\n" +
								"       and ca.unapplied_yn='N') lastApplyDate \n" +
								"  , A.ISOPEN_YN, A.exchangeRateDate, A.exchangeRate " +
							 	(hasInvoiceCurrency ? ", A.plantCountryCurrency_id, PLANTCOUNTRYCURRENCY.code, PLANTCOUNTRYCURRENCY.invoiceAmountDecimals " + 
							 	", (select sum(detail.amountInPlantCurrency) " + 
								"     from arTransactionDetail detail" + 
								"     where detail.artransaction_id = A.artransaction_id) ": "" ) +  
							 "  , A.TOTALAPPLIEDAMOUNT " + 
							 "  , CASE \n" +					 
									"             WHEN (SELECT COUNT(CCT.CREDITCARDTRANSACTION_ID) \n" +
									"                     FROM CREDITCARDTRANSACTION CCT \n" +
									"                    WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID \n" +
									"                      AND CCT.STATUS IN (1, 3)) > 0 THEN \n" +
									"              'Y' \n" +
									"             ELSE \n" +
									"              'N' \n" +
									"       END existcreditcardtransaction, \n" +
									"        (select max(CCT.STATUS) " +
									"           from CREDITCARDTRANSACTION CCT " +
									"          where CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID) creditCardTransactionStatus, " +																	
								 " VDELTOCUST.legacycustomernumber deltoLegacy, C1.legacycustomernumber billtoLegacy"	;
			}
			else	{
				sqlColumns = "select A.ARTRANSACTION_ID, A.AMOUNT ";
			}
					
			// The PLANTCOUNTRYCURRENCY join is added only with the invoice currency module, and
			// only on the full column path, which is the only one that reads its columns.
			String stringForInvoiceCurrency = hasInvoiceCurrency ?	
								"  LEFT OUTER JOIN CURRENCY PLANTCOUNTRYCURRENCY ON PLANTCOUNTRYCURRENCY.CURRENCY_ID = A.CURRENCY_ID " : 	"";
			
			String sqlTables = " FROM ARTRANSACTION A " + 
				(!onlyTotalAmountColumn ?
							"    left outer join CUSTOMER_LINK CL2 on A.DELTOCUSTOMER_LINK_ID = CL2.CUSTOMER_LINK_ID " +
							"     left outer join ROUTE on A.ROUTE_ID = ROUTE.ROUTE_ID " + 
							" LEFT OUTER JOIN \n" + 							 
							"         (SELECT DELTO.CUSTOMER_ID CUST_ID, DELTO.CUSTOMERNUMBER, DELTO.SEARCHNAME, \n" +
							"                 DELTO.CHAIN_ID, CH.CODE CHCODE, CH.NAME CHNAME,\n" +
							"                 MAC.CUSTOMER_ID MACCUSTID, MAC.CUSTOMERNUMBER MACCUSTNR, MAC.NAME MACCUSTNAME, MAC.SEARCHNAME MACSEARCHNAME,\n" +
							"                 COMMONCUST.CUSTOMER_ID COMMONCUSTID, COMMONCUST.CUSTOMERNUMBER COMMONCUSTNR, COMMONCUST.NAME COMMONCUSTNAME,\n" + 
							"                 COMMONCUST.SEARCHNAME COMMONSEARCHNAME, DELTO.legacycustomernumber \n" +
							"          FROM CUSTOMER DELTO \n" +	
							"               LEFT OUTER JOIN CUSTOMeR MAC ON DELTO.MASTERACCOUNT_ID = MAC.CUSTOMER_ID\n" + 
							"               LEFT OUTER JOIN CHAIN CH ON DELTO.CHAIN_ID = CH.CHAIN_ID\n" + 
							"               LEFT OUTER JOIN CUSTOMER COMMONCUST ON COMMONCUST.CUSTOMER_ID = DELTO.COMMONCUSTOMER_ID\n" + 
							"         ) VDELTOCUST\n" + 
							"    ON A.DELTOCUSTOMER_LINK_ID = VDELTOCUST.CUST_ID     " +									
							"left outer join ((INVOICEHEADER H                              " +
							"left outer join CUSTOMERCLUSTER CC on H.CLUSTER_ID = CC.CLUSTER_ID                              " + 
							"left outer join (INVOICEHEADERCLIENT ihc                                    " +
							"left outer join CLIENTBILLINGINFO cbi on ihc.client_link_id = cbi.client_id)                              " +
							"on H.INVOICEHEADER_ID = IHC.INVOICEHEADER_ID))      " +
							"on A.INVOICEHEADER_ID = H.INVOICEHEADER_ID      " +
							"left outer join CUSTOMER C1 on A.BILLTOCUSTOMER_LINK_ID = C1.CUSTOMER_ID      " +
							"LEFT OUTER JOIN INVOICEHEADEREXTRAINFO IHEXTR     " +
							"ON IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID            " +
							"LEFT   OUTER JOIN \n" + 
							"                      (SELECT PB.CUSTOMER_ID, \n" + 
							"                       PB.CUSTOMERNUMBER,  \n" + 
							"                       PB.NAME,    \n" + 
							"                         PB.SEARCHNAME  \n" +
							"                 FROM   CUSTOMER PB) VPAYBY ON IHEXTR.PAYBYCUSTOMER_LINK_ID = VPAYBY.CUSTOMER_ID \n"  
							+ stringForInvoiceCurrency : "") +
							", ARTRANSACTIONTYPE C" + ", CUSTOMER_LINK CL1, CURRENCY, BUSINESSUNIT PROCBU, BUSINESSUNIT INVBU, PLANT "
							+ (billToOrPayByCust_ID > -1 ? ", CUSTOMERBILLINGINFO CustBI ": " ");
			String sqlWhereCond = 
				" WHERE A.ARTRANSACTIONTYPE_ID = C.ARTRANSACTIONTYPE_ID AND " 
				+ (useDellToCustomer ? "COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = CL1.CUSTOMER_LINK_ID AND " : "A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID AND ")
				+ "A.CURRENCY_ID = CURRENCY.CURRENCY_ID  AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID " +
						"AND PROCBU.Plant_Id = PLANT.Plant_Id \n" + 
						" AND A.BUSINESSUNIT_ID = INVBU.BUSINESSUNIT_ID " +
					(!allBu && businessUnitId != -1? " AND A.BUSINESSUNIT_ID =  ? " : " " )+
					(billToOrPayByCust_ID > -1 ?	
					" AND CL1.CUSTOMER_LINK_ID = CustBI.Customer_Id\n"+
					" AND (CL1.CUSTOMER_ID = ? or ( A.Invoiceheader_Id is not null and VPAYBY.Customer_Id = ?  ) or ( A.Invoiceheader_Id is null and CustBI.Paybycustomer_Link_Id = ?  ) ) ": " "); 

			sqlStatement = sqlColumns + sqlTables + sqlWhereCond;

			// A cluster filter needs the customer cluster join, so the query is rebuilt for it
			String clusterWhere = "";
			// When a cluster filter is present, the statement built above is replaced. Cluster
			// values then come from the joined C2 rows rather than correlated subqueries, so both
			// CC.CODE and C2.CODE can be tested. The pay-by-customer filter is not part of this
			// variant.
			SelectionCriteria.ConditionObject co = selCrit != null ? selCrit.getConditionForField("cluster") : null;
			if (co != null) {
				// This column list must match the positions read in the mapping loop. With the
				// invoice currency module, the plant currency code and decimals are selected as
				// null here, and the plant currency amount is not selected at all.
				if (!onlyTotalAmountColumn) 	{
					sqlStatement = "SELECT" +
						 "  A.ARTRANSACTION_ID, A.BUSINESSUNIT_ID, A.BILLTOCUSTOMER_LINK_ID, A.DELTOCUSTOMER_LINK_ID, A.ARTRANSACTIONDATE, " +
						 "A.DEBITCREDIT, A.ARTRANSACTIONTYPE_ID, A.CURRENCY_ID, " +
						 "A.AMOUNT, A.ROUTE_ID, A.PAYMENTTYPE, A.REMITIDENTIFICATION, A.INVOICENUMBER, A.REMARK, " +
						 " A.REMITBATCH_ID, A.INVOICEHEADER_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.PAYMENTREFERENCE, " +
							getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", " ? ") + " DESCR, " +
						 	 "CL2.CUSTOMERNUMBER,CL2.NAME,CURRENCY.CODE,CURRENCY.INVOICEAMOUNTDECIMALS,"+
						 "ROUTE.ROUTENUMBER,  CL1.CUSTOMERNUMBER,CL1.NAME, A.EXPORTSTATUS, A.ARBALANCE_ID, A.PARENTARTRANSACTION_ID , " +
						 "A.COMMISSIONCALCULATED, A.INVOICEHEADER_ID, " +

						 "  (case when CC.CLUSTER_ID is null then C2.CLUSTER_ID else CC.CLUSTER_ID end), " +				
						 "  (case when CC.CLUSTER_ID is null then C2.CODE else CC.CODE end), " + 
						 " A.PROCESSBUSINESSUNIT_ID, " +
						 " A.CLIENT_LINK_ID   , IHC.CLIENT_LINK_ID, IHC.CLIENTNUMBER, IHC.NAME, IHC.ROOMNUMBER, " +
						 "IHC.SENDINVOICETO, IHC.CLIENTTYPE, cbi.debtornumber , H.TOTALAMOUNTEXCLVAT, H.PREBILLAMOUNT\n" +
						 ", VDELTOCUST.MACCUSTID, VDELTOCUST.MACCUSTNR, VDELTOCUST.MACCUSTNAME \n" +
						 ", INVBU.CODE, INVBU.DESCRIPTION\n" +
					 	 ", A.PROCESSBUSINESSUNIT_ID, PROCBU.CODE, PROCBU.DESCRIPTION\n" +
						 ", VDELTOCUST.CHAIN_ID, VDELTOCUST.CHCODE, VDELTOCUST.CHNAME\n" +
						 ", VDELTOCUST.COMMONCUSTID, VDELTOCUST.COMMONCUSTNR, VDELTOCUST.COMMONCUSTNAME\n" +
						 ", VPAYBY.CUSTOMER_ID, VPAYBY.CUSTOMERNUMBER, VPAYBY.NAME "	+
						 ", IHEXTR.PAYMENTDISCOUNT, IHEXTR.DISCOUNTDAYS" +	
						 ", A.GLEXPORT_ID " +
						 ", H.PAYTHISAMOUNT, H.INVOICEDATE, H.NETPAYMENTDAYS " +
							",(  SELECT IHE.PAYMENTTERMSDUEDATE  " +
							"FROM INVOICEHEADEREXTRAINFO IHE " +
							"WHERE H.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID ) " +
						 ",(  SELECT IHE.PAYMENTTYPE " + 
							" FROM INVOICEHEADEREXTRAINFO IHE " + 
							"WHERE H.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID ) " +
	 					 ", PLANT.Code, PLANT.Name  " +
 						", C.TYPENUMBER " +
 						(forCashApplication ?
						 ", (case " + 
						 "   when (select MIN(s.statementline_id) " + 
						 "           from statementline s " + 
						 "          where s.artransaction_id = a.artransaction_id) > 0 then " + 
						 "    (select MIN(s.statementline_id) " + 
						 "       from statementline s, invoiceheaderextrainfo ihei " + 
						 "      where s.artransaction_id = a.artransaction_id " + 
						 "        and ihei.invoiceheader_id = a.invoiceheader_id " + 
						 "        and getdatediff(?, (select min(i.invoicedate)                            from invoiceheader i                           where i.invoiceheader_id = s.invoiceheader_id)) <= ihei.discountdays) " + 
						 "   else " + 
						 "    -1 " + 
						 " end) " : "") +
						 " , A.originaltransaction_id  , (select max(ca.applydate)\n" +
						 "       from cashapplication ca\n" +
						 "       where ca.creditartransaction_id=a.artransaction_id\n" +
						 "       and ca.unapplied_yn='N') lastApplyDate " +
						 "  , A.ISOPEN_YN, A.exchangeRateDate, A.exchangeRate " +
					 	(hasInvoiceCurrency ? ", A.plantCountryCurrency_id, null , null , null" : "" ) + 
					 	  "  , A.TOTALAPPLIEDAMOUNT " + 
					 	  "  , CASE\n" +
					 	  		"             WHEN (SELECT COUNT(CCT.CREDITCARDTRANSACTION_ID) \n" +
					 	  		"                     FROM CREDITCARDTRANSACTION CCT \n" +
					 	  		"                    WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID \n" +
					 	  		"                      AND CCT.STATUS IN (1, 3)) > 0 THEN \n" +
					 	  		"              'Y' \n" +
					 	  		"             ELSE \n" +
					 	  		"              'N' \n" +
					 	  		"       END existcreditcardtransaction,  \n" +
					 	  		"        (SELECT max(CCT.STATUS)\n" +
					 	  		"         FROM CREDITCARDTRANSACTION CCT\n" +
					 	  		"         WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID) creditCardTransactionStatus, " +
					 	 	  	"VDELTOCUST.legacycustomernumber deltoLegacy, C1.legacycustomernumber billtoLegacy "; 
				}
				else	{
					sqlStatement = "select A.ARTRANSACTION_ID, A.AMOUNT ";
				}
				sqlStatement +=  
							" FROM ARTRANSACTION A " + 
							(!onlyTotalAmountColumn ?
							"    left outer join CUSTOMER_LINK CL2 on A.DELTOCUSTOMER_LINK_ID = CL2.CUSTOMER_LINK_ID " +
							"     left outer join ROUTE on A.ROUTE_ID = ROUTE.ROUTE_ID " +	
							" LEFT OUTER JOIN \n" + 							 
							"         (SELECT DELTO.CUSTOMER_ID CUST_ID, DELTO.CUSTOMERNUMBER, DELTO.SEARCHNAME, \n" +
							"                 DELTO.CHAIN_ID, CH.CODE CHCODE, CH.NAME CHNAME,\n" +
							"                 MAC.CUSTOMER_ID MACCUSTID, MAC.CUSTOMERNUMBER MACCUSTNR, MAC.NAME MACCUSTNAME, MAC.SEARCHNAME MACSEARCHNAME,\n" +
							"                 COMMONCUST.CUSTOMER_ID COMMONCUSTID, COMMONCUST.CUSTOMERNUMBER COMMONCUSTNR, COMMONCUST.NAME COMMONCUSTNAME,\n" + 
							"                 COMMONCUST.SEARCHNAME COMMONSEARCHNAME, DELTO.legacycustomernumber\n" +
							"          FROM CUSTOMER DELTO \n" +	
							"               LEFT OUTER JOIN CUSTOMeR MAC ON DELTO.MASTERACCOUNT_ID = MAC.CUSTOMER_ID\n" + 
							"               LEFT OUTER JOIN CHAIN CH ON DELTO.CHAIN_ID = CH.CHAIN_ID\n" + 
							"               LEFT OUTER JOIN CUSTOMER COMMONCUST ON COMMONCUST.CUSTOMER_ID = DELTO.COMMONCUSTOMER_ID\n" + 
							"         ) VDELTOCUST\n" + 
							"    ON A.DELTOCUSTOMER_LINK_ID = VDELTOCUST.CUST_ID     " +								
							"left outer join ((INVOICEHEADER H                              " +
							"left outer join CUSTOMERCLUSTER CC on H.CLUSTER_ID = CC.CLUSTER_ID                              " + 
							"left outer join (INVOICEHEADERCLIENT ihc                                    " +
							"left outer join CLIENTBILLINGINFO cbi on ihc.client_link_id = cbi.client_id)                              " +
							"on H.INVOICEHEADER_ID = IHC.INVOICEHEADER_ID))      " +
							"on A.INVOICEHEADER_ID = H.INVOICEHEADER_ID      " +
							"left outer join CUSTOMER C1 on A.BILLTOCUSTOMER_LINK_ID = C1.CUSTOMER_ID      " +
							"left outer join (select CUSTOMERCLUSTER.CLUSTER_ID, CUSTOMERCLUSTER.CODE, CUSTOMERSPERCLUSTER.CUSTOMER_ID, CUSTOMERCLUSTER.INVOICEFREQUENCY_ID\n" +
							"                     from CUSTOMERSPERCLUSTER, CUSTOMERCLUSTER \n" +
							"                     where CUSTOMERSPERCLUSTER.CLUSTER_ID =CUSTOMERCLUSTER.CLUSTER_ID ) C2  " + 
							"on C2.CUSTOMER_ID = C1.CUSTOMER_ID     " +
							"LEFT OUTER JOIN (SELECT IEX.INVOICEHEADER_ID, IEX.Paymentdiscount, IEX.Discountdays, IEX.PAYBYCUSTOMER_LINK_ID     " +
							"FROM INVOICEHEADEREXTRAINFO IEX) IHEXTR     " +
							"ON IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID            " + 
							"LEFT   OUTER JOIN \n" + 
							"                      (SELECT PB.CUSTOMER_ID, \n" + 
							"                       PB.CUSTOMERNUMBER,  \n" + 
							"                       PB.NAME,    \n" + 
							"                         PB.SEARCHNAME  \n" +
							"                 FROM   CUSTOMER PB) VPAYBY ON IHEXTR.PAYBYCUSTOMER_LINK_ID = VPAYBY.CUSTOMER_ID \n"  
							: "") +

							", ARTRANSACTIONTYPE C" + ", CUSTOMER_LINK CL1, CURRENCY, BUSINESSUNIT PROCBU, BUSINESSUNIT INVBU, PLANT ";
				sqlStatement +=  "WHERE A.ARTRANSACTIONTYPE_ID = C.ARTRANSACTIONTYPE_ID AND "  
					 + (useDellToCustomer ? "COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = CL1.CUSTOMER_LINK_ID AND " : "A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID AND ")
					 + "A.CURRENCY_ID = CURRENCY.CURRENCY_ID  AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID \n" +
					 " AND A.BUSINESSUNIT_ID = INVBU.BUSINESSUNIT_ID \n" +
					 " AND PROCBU.Plant_Id = PLANT.Plant_Id \n" + 
					 " AND C2.INVOICEFREQUENCY_ID = H.INVOICEFREQUENCY_ID " +								   
					(!allBu && businessUnitId != -1 ? " AND A.BUSINESSUNIT_ID =  ?" : "" );	

				// the cluster code is written into a quoted literal, so its quotes are doubled
				String clusterValue = co.getValue().toString().replace("'", "''");
				// Operator 12 wraps the value in % on both sides and 11 adds a trailing %. For
				// operator 12 the code appends the trailing % twice, so "AB" becomes '%AB%%'.
				clusterWhere = " AND ( "+
						getOneWhereClause("cluster", "CC.CODE", co.getRelOperator(),"'"+(co.getRelOperator() == 12 ? "%":"")+clusterValue+(co.getRelOperator() == 11 ? "%":"")+ (co.getRelOperator() == 12 ? "%":"")+"'"); 
				// Operators 13 and 14 require both the header cluster and the customer cluster to
				// match. Every other operator accepts a match on either one.
				if ( co.getRelOperator() == 13 || co.getRelOperator() == 14  )
					clusterWhere += " AND "; 
				else clusterWhere += " OR ";
				
				clusterWhere += getOneWhereClause("ARTRANSACTION.CLUSTER", "C2.CODE", co.getRelOperator(),"'"+(co.getRelOperator() == 12 ? "%":"")+clusterValue+(co.getRelOperator() == 11 ? "%":"")+ (co.getRelOperator() == 12 ? "%":"")+"'")	
					+ " ) ";
				selCrit.removeCondition(co);
				sqlStatement += clusterWhere;
			}

			// These flags are recognised only as the first field of the criteria. Each is removed
			// afterwards so that getSQLWhere does not see it.
			if ( selCrit != null && "open".equals(selCrit.getField(0))) {
				sqlStatement += " and A.isopen_yn = 'Y' ";
				selCrit.removeCondition("open", 1,"null", 9);
			}
			
			// "unapplied" adds nothing to the SQL. Closed transactions are dropped later in the
			// loop, and only when no row helper is given.
			if ( selCrit != null && "unapplied".equals(selCrit.getField(0))) {
				unapplied = true;
				selCrit.removeCondition("unapplied", 1,"null", 9);
			}
			if ( selCrit != null && "closed".equals(selCrit.getField(0))) {
				sqlStatement +=  " and A.isopen_yn = 'N' " ;
				selCrit.removeCondition("closed", 1,"null", 9);
			}
			
			if ( selCrit != null && "remit_null".equals(selCrit.getField(0))) {
				sqlStatement +=  " and nvl(A.REMITIDENTIFICATION, ' ') = ' ' " ;
				selCrit.removeCondition("remit_null", 1,"null", 9);
			}

			if (selCrit != null && selCrit.getConditionForField("not_child_consolid") != null) {
				sqlStatement +=  " and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID) ";
				selCrit.removeCondition("not_child_consolid", 1,"null", 9);
			}
			
			co = selCrit != null ? selCrit.getConditionForField("extendedInvoiceType") : null;
			if (selCrit!=null && co!= null) {
				// Value 2 keeps invoices with a next period start date. Value 1 keeps those
				// without one, using the year-0001 date as a null sentinel.
				if (((Integer)co.getValue()).intValue() == 2)
					sqlStatement +=  " and H.NEXTPERIODSTARTDATE IS NOT NULL " ;
				if (((Integer)co.getValue()).intValue() == 1)
					sqlStatement +=  " and nvl(H.NEXTPERIODSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') " ;
				
				selCrit.removeCondition(co);
			}			
			if (selCrit != null && selCrit.getConditionForField("refundTransaction") != null) {
				sqlStatement +=  " and ( (A.DEBITCREDIT = 'C' AND (C.TYPENUMBER = 5" + getOrArTransactionType2Check("C") + ")) " +
								"\t\t OR (A.DEBITCREDIT = 'D' and (C.USAGE in (2, 3)" + getOrArTransactionType2Check("C") +
								")) ) " ;
				selCrit.removeCondition("refundTransaction", 1,"null", 9);
			}
			
			// Remaining conditions are appended last, so their bind values come after all the
			// fixed parameters.
			String sqlWhere = getSQLWhere(selCrit);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
			if (!onlyTotalAmountColumn) 	{			
				sqlStatement = sqlStatement.concat(" order by A.ARTRANSACTIONDATE ");
			}	
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Placeholders are bound in the order they appear in the SQL: the language id of the
			// description subselect, then the date for cash application, then the business unit,
			// then the three customer ids, then the selection criteria values. Any new "?" must
			// keep this order.
			if (!onlyTotalAmountColumn)
				stmt.setString(index++, String.valueOf(getSession().getCurrentLanguage().getID()));
			
			if (forCashApplication) {
				// Today's date is the first argument of getdatediff, compared with the invoice
				// date against the discount days.
				stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
			}

			if (!allBu && businessUnitId != -1) {
				stmt.setLong(index++, businessUnitId);
			}
			
			// The same customer id fills all three alternatives: bill-to customer, pay-by customer
			// on the invoice, and pay-by from the customer billing info when there is no invoice.
			if (billToOrPayByCust_ID > -1) {
				stmt.setLong(index++, billToOrPayByCust_ID);
				stmt.setLong(index++, billToOrPayByCust_ID);			
				stmt.setLong(index++, billToOrPayByCust_ID);
			}
			
			if (sqlWhere != null)
				doBindVariables(index, stmt, selCrit);
			rs = stmt.executeQuery();
			ARTransaction artransaction = null;
			al = new ArrayList<ARTransaction>();
			while(rs.next()) {
				// Columns are read strictly by position, so idx must advance by exactly one per
				// selected column on every branch. Each "else idx += n" skips the columns a null
				// parent would have filled; changing the column list in either SELECT means
				// updating these skips.
				int idx=1;
				artransaction = new ARTransaction(rs.getLong(idx++), null);
				if (!onlyTotalAmountColumn) 	{
					artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
					artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
					long customerId = rs.getLong(idx++);
					if (rs.wasNull()) {
						artransaction.setDelToCustomerLink(null);
					}else {
						artransaction.setDelToCustomerLink(new CustomerLink(customerId, -1));
					}
					artransaction.setArtransactionDate(rs.getDate(idx++));
					artransaction.setDebitCredit(rs.getString(idx++));
					artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
					artransaction.setCurrency(new Currency(rs.getLong(idx++), false));
					artransaction.setAmount(rs.getDouble(idx++));
					long routeId = rs.getLong(idx++);
					if (rs.wasNull()) {
						artransaction.setRoute(null);
					}
					else {
						artransaction.setRoute(new Route(routeId, false));
					}
					artransaction.setPaymenttype(rs.getInt(idx++));
					artransaction.setRemitIdentification(rs.getString(idx++));
					artransaction.setInvoiceNumber(rs.getLong(idx++));
					artransaction.setRemark(rs.getString(idx++));
					long remitBatchId = rs.getLong(idx++);
					if (rs.wasNull()) {
						artransaction.setRemitBatch(null);
					}
					else
						artransaction.setRemitBatch(new RemitBatch(remitBatchId, false));
					long invoiceHeaderId = rs.getLong(idx++);
					if (rs.wasNull())
						artransaction.setInvoiceHeader(null);
					else
						artransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId, false));
					artransaction.setSystemUserID(rs.getLong(idx++));
					artransaction.setTimestamp(rs.getTimestamp(idx++));
					artransaction.setPaymentReference(rs.getString(idx++));
					ArrayList allDescriptions = new ArrayList();
					allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
					artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
		
					if (artransaction.getDelToCustomerLink() != null) {
						((CustomerLink)artransaction.getDelToCustomerLink()).setCustomerNumber(rs.getLong(idx++));
						((CustomerLink)artransaction.getDelToCustomerLink()).setName(rs.getString(idx++));
					} else idx += 2;
					artransaction.getCurrency().setCode(rs.getString(idx++));
					artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
					if (artransaction.getRoute()!=null)
						((Route)artransaction.getRoute()).setRouteNumber(rs.getInt(idx++));
					else
						idx++;
					((CustomerLink)artransaction.getBillToCustomerLinK()).setCustomerNumber(rs.getLong(idx++));
					((CustomerLink)artransaction.getBillToCustomerLinK()).setName(rs.getString(idx++)); 
					artransaction.setExportStatus(rs.getInt(idx++));
					
					long arBalanceId = rs.getLong(idx++);
					
					if (rs.wasNull()) artransaction.setARBalance(null);
					else artransaction.setARBalance(new ARBalance(arBalanceId, false));
					
					long parentARTransactionId = rs.getLong(idx++);
					if (rs.wasNull()) artransaction.setParentARTransaction(null);
					else  artransaction.setParentARTransaction(new ARTransaction(parentARTransactionId, null));
					artransaction.setCommissionCalculated("Y".equals( rs.getString(idx++)));
					
					long invoiceheaderID = rs.getLong(idx++);	
					if (!rs.wasNull() ) {
						InvoiceHeader h = new InvoiceHeader(invoiceheaderID,false);
						long clusterID = rs.getLong(idx++);	
					
						if (!rs.wasNull() ) {
							Cluster c = new Cluster(clusterID);
							c.setCode(rs.getString(idx++));
							h.setCluster(c);
						}
						else 	idx++;
						artransaction.setInvoiceHeader(h);
					}
					else {
						artransaction.setInvoiceHeader(null);
						// Without an invoice header the cluster id and cluster code columns are
						// skipped together, 2 columns.
						idx += 2; 
					}
					artransaction.setProcessBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
					
					long clientLinkId = rs.getLong(idx++);
					if (rs.wasNull()) artransaction.setClientLink(null);
					else artransaction.setClientLink(new ClientLink(clientLinkId, false));
					if (artransaction.getInvoiceHeader() != null) 	{
						long clientLinkIDfromIH = rs.getLong(idx++);
						if (rs.wasNull()) {
							((InvoiceHeader)artransaction.getInvoiceHeader()).setInvoiceHeaderClient(null);
							// After a null client link id on the invoice header, the client
							// number, name, room number, send-to, client type and debtor number
							// columns remain, 6 columns.
							idx += 6;
						}
						else	{
							((InvoiceHeader)artransaction.getInvoiceHeader()).setInvoiceHeaderClient(new InvoiceHeaderClient(artransaction.getInvoiceHeader().getID(), false));
							((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().setClient(new Client(clientLinkIDfromIH, false));
							((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().getClient().setClientNumber(rs.getLong(idx++));
							((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().getClient().setName(rs.getString(idx++));	
							((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().setRoomNumber(rs.getString(idx++));	
							((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().setSendInvoiceTo(rs.getInt(idx++));		
							((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().setClientType(rs.getInt(idx++));
							// wasNull here refers to the client type column just read, not to a
							// debtor number. When it is null the debtor number column is not read
							// and idx is not advanced for it, so the later columns are read one
							// position early.
							if (rs.wasNull()) {
								((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().getClient().setBillingInfo(null);
							}else {
								((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().getClient().setBillingInfo(new ClientBillingInfo());
								((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceHeaderClient().getClient().getBillingInfo().setDebtorNr(rs.getLong(idx++));
							}	
						}
					}
					else idx += 7;
					if (artransaction.getInvoiceHeader() != null) 	{
						((InvoiceHeader)artransaction.getInvoiceHeader()).setTotalAmountExclVAT(rs.getDouble(idx++));
						((InvoiceHeader)artransaction.getInvoiceHeader()).setPreBilledAmount(rs.getDouble(idx++));
					}
					else idx += 2;
				
					artransaction.setARTransactionExtendedInfo(new ARTransactionExtendedInfo(-1,false));
					long macID = rs.getLong(idx++);	
					if (!rs.wasNull() ) {
						artransaction.getARTransactionExtendedInfo().setDelToMasterAccountNumber(rs.getLong(idx++));
						artransaction.getARTransactionExtendedInfo().setDelToMasterAccountName(rs.getString(idx++));						
					} else idx += 2;
					if (artransaction.getBusinessUnit() == null) artransaction.setBusinessUnit(new BusinessUnit(-1, ""));
					((BusinessUnit)artransaction.getBusinessUnit()).setCode(rs.getString(idx++));
					((BusinessUnit)artransaction.getBusinessUnit()).setDescription(rs.getString(idx++));
					
					BusinessUnit ff = new BusinessUnit(rs.getLong(idx++), "");
					
					artransaction.setProcessBusinessUnit(ff);
					ff.setCode(rs.getString(idx++));  // procbu
					ff.setDescription(rs.getString(idx++));    //procbuDescription
					
					macID = rs.getLong(idx++);	
					if (!rs.wasNull() ) {
						artransaction.getARTransactionExtendedInfo().setDelToChainCode(rs.getString(idx++));
						artransaction.getARTransactionExtendedInfo().setDelToChainName(rs.getString(idx++));						
					} else idx += 2;
					macID = rs.getLong(idx++);	
					if (!rs.wasNull() ) {
						artransaction.getARTransactionExtendedInfo().setDelToCommonCustomerNumber(rs.getLong(idx++));
						artransaction.getARTransactionExtendedInfo().setDelToCommonCustomerName(rs.getString(idx++));
					} else idx += 2;
					
					if (artransaction.getInvoiceHeader() != null) 	{
						macID = rs.getLong(idx++);
						if (!rs.wasNull() ) {
							((InvoiceHeader)artransaction.getInvoiceHeader()).setPayByCustomer(new Customer(macID,0));
							((InvoiceHeader)artransaction.getInvoiceHeader()).getPayByCustomer().setNumber(rs.getLong(idx++));
							((InvoiceHeader)artransaction.getInvoiceHeader()).getPayByCustomer().setName(rs.getString(idx++));
						} else idx += 2;
					}
					else idx += 3;
					if (artransaction.getInvoiceHeader() != null) 	{
						((InvoiceHeader)artransaction.getInvoiceHeader()).setPaymentDiscount(rs.getDouble(idx++));
						((InvoiceHeader)artransaction.getInvoiceHeader()).setPaymentDiscountDays(rs.getInt(idx++));
					} else idx += 2;
					
					macID = rs.getLong(idx++);
					if (rs.wasNull()) artransaction.setGlexport(null);
					else artransaction.setGlexport(new GLExport(macID));
					double paythisamount = rs.getDouble(idx++);
					if (!rs.wasNull() && artransaction.getInvoiceHeader() != null)
						((InvoiceHeader)artransaction.getInvoiceHeader()).setPayThisAmount(paythisamount);
					Date invoiceDate = rs.getDate(idx++);
					if (!rs.wasNull() && artransaction.getInvoiceHeader() != null)
						((InvoiceHeader)artransaction.getInvoiceHeader()).setInvoiceDate(invoiceDate);

					int netPaymentDays = rs.getInt(idx++);
					if (!rs.wasNull() && artransaction.getInvoiceHeader() != null)
						((InvoiceHeader)artransaction.getInvoiceHeader()).setNetPaymentDays(netPaymentDays);
					
					Date dueDate = rs.getDate(idx++);
					if (!rs.wasNull() && artransaction.getInvoiceHeader() != null)
						((InvoiceHeader)artransaction.getInvoiceHeader()).setPaymentTermsDueDate(dueDate);
					
					int iPaymentType = rs.getInt(idx++);
					if (!rs.wasNull() && artransaction.getInvoiceHeader() != null)
						((InvoiceHeader)artransaction.getInvoiceHeader()).setPaymentType(iPaymentType);
					ff.setPlant(new Plant());
					ff.getPlant().setCode(rs.getString(idx++));
					ff.getPlant().setName(rs.getString(idx++));
					
					artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
					
					if (forCashApplication) {
						long statementlineID = rs.getLong(idx++);	
						// The subquery yields -1 when the transaction has no statement line, and
						// the flag is set only in that case. When a statement line exists, the
						// subquery returns its minimum id, or null outside the discount days,
						// which getLong reads as 0; neither value sets the flag.
						artransaction.setInvoiceInEarlyPaymentTerm(statementlineID == -1);					
					}
					artransaction.setOriginalArtransaction(rs.getLong(idx++));
					
					artransaction.setLastApplyDate(rs.getDate(idx++));
					artransaction.setIsOpen_YN("Y".equalsIgnoreCase((rs.getString(idx++))));
					artransaction.setExchangeRateDate(rs.getDate(idx++));
					artransaction.setExchangeRate(rs.getDouble(idx++));
					if (hasInvoiceCurrency) {
						long id = rs.getLong(idx++);
						if (rs.wasNull()) { 
							artransaction.setPlantCountryCurrency(null);
							// The plant currency code and decimals are skipped, but the summed
							// amount in plant currency that follows is still read for every row.
							idx+=2;
						} else {
							artransaction.setPlantCountryCurrency(new Currency(id));
							artransaction.getPlantCountryCurrency().setCode(rs.getString(idx++));
							artransaction.getPlantCountryCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
						}
						artransaction.setAmountPlantCurrency(rs.getDouble(idx++));
					}
					
					artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
					artransaction.setExistcreditcardtransaction("Y".equalsIgnoreCase((rs.getString(idx++))));
					artransaction.setCreditCardTransactionStatus(rs.getInt(idx++));
					
					if (artransaction.getDelToCustomerLink() != null) {
						((CustomerLink)artransaction.getDelToCustomerLink()).setLegacyCustomerNumber(rs.getString(idx++));
					} else idx++;
					if (artransaction.getBillToCustomerLinK() != null) {
						((CustomerLink)artransaction.getBillToCustomerLinK()).setLegacyCustomerNumber(rs.getString(idx++));
					} else idx++;
				}
				else {										
				  artransaction.setAmount(rs.getDouble(idx++));
				}
				// Failures from lockAndGetUpdateInfo are ignored, so the row is still returned.
				try {
					lockAndGetUpdateInfo(artransaction);
				} catch (ServerArchipelException e) {

				}

				// With a row helper, its mapped rows are returned instead of ARTransaction
				// objects, and the unapplied filter is not applied.
				if (thr != null) {
					al.addAll(thr.mapObjectToRow(artransaction));
					artransaction = null;
				} else {
					if (unapplied) {
						if (artransaction.isIsOpen_YN())
							al.add(artransaction);
					}	else
						al.add(artransaction);
				}
			}

		}
		catch (SQLException ex) {
				ExceptionHandlerServer.handle(ex);
		}
		finally {
			// The result set and statement are closed here. The connection comes from the
			// Transaction and is not closed by this method.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    /**
     * When switched off, the lock-and-update-info query is cleared; when on, the row is selected
     * for update so the user and timestamp are read under a row lock.
     */
    public void setLockAndGetUpdateInfo(boolean notNull) {
        if (!notNull) {
            LOCK_AND_GET_UPD_INFO = null;
        } else {
            LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from artransaction where artransaction_id  = ? for update ";
        }
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ARTransaction po) throws Exception {
        ResultSet rs = null;
        try {
            ARTransaction artransaction = po;

            // execute sql and get result set
            stmt.setLong(1, artransaction.getID());
            rs = stmt.executeQuery();
            // No row for the ID raises SQLException with vendor code 1403, the same code store
            // raises when an update touches no rows, so callers can treat both as "not found".
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // Columns are read strictly by position, so the select bound to this statement must
            // list them in exactly this order; inserting a column shifts every later read.
            int idx = 1;

            // load attributes
            artransaction.setBusinessUnit(pdBusinessUnit.getBusinessUnitCodeAndDesc(rs.getLong(idx++)));
            artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
            // getLong returns 0 for a SQL NULL, so wasNull right after the read is the only way to
            // tell a missing link from ID 0. Each wasNull check must stay directly after its own
            // getLong.
            long delToCustomerLinkID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setDelToCustomerLink(null);
            } else {
                artransaction.setDelToCustomerLink(new CustomerLink(delToCustomerLinkID));
            }
            artransaction.setArtransactionDate(rs.getDate(idx++));
            artransaction.setDebitCredit(rs.getString(idx++));
            artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
            artransaction.setCurrency(new Currency(rs.getLong(idx++)));
            artransaction.setAmount(rs.getDouble(idx++));
            long routeID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setRoute(null);
            } else {
                artransaction.setRoute(new Route(routeID));
            }
            artransaction.setPaymenttype(rs.getInt(idx++));
            artransaction.setRemitIdentification(rs.getString(idx++));
            artransaction.setInvoiceNumber(rs.getLong(idx++));
            artransaction.setRemark(rs.getString(idx++));
            long remitBatchID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setRemitBatch(null);
            } else {
                artransaction.setRemitBatch(new RemitBatch(remitBatchID));
            }
            long invoiceHeaderID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setInvoiceHeader(null);
            } else {
                artransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
            }
            artransaction.setSystemUserID(rs.getLong(idx++));
            artransaction.setTimestamp(rs.getTimestamp(idx++));
            artransaction.setExportStatus(rs.getInt(idx++));
            long arBalanceID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setARBalance(null);
            } else {
                artransaction.setARBalance(new ARBalance(arBalanceID));
            }
            // The child amount is only loaded when a parent ID is present, so records without a
            // parent keep whatever default amountChildRecords has. It runs a second query on the
            // current connection while this result set is still open.
            long parentArTransactionID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setParentARTransaction(null);
            } else {
                artransaction.setParentARTransaction(new ARTransaction(parentArTransactionID));
                // Load the amount of the children records.
                artransaction.setAmountChildRecords(getAmountChildRecords(Transaction.getConnection(), artransaction.getID()));
            }
            // Only an exact uppercase "Y" counts as calculated; isOpen below compares ignoring
            // case, so "y" is true there but false here.
            artransaction.setCommissionCalculated("Y".equals(rs.getString(idx++)));

            artransaction.setProcessBusinessUnit(pdBusinessUnit.getBusinessUnitCodeAndDesc(rs.getLong(idx++)));

            long clientLinkID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setClientLink(null);
            } else {
                artransaction.setClientLink(new ClientLink(clientLinkID));
            }

            long glExportID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setGlexport(null);
            } else {
                artransaction.setGlexport(new GLExport(glExportID));
            }

            // Read without a wasNull check, so a NULL original transaction comes back as 0, which
            // createOrStore writes back as NULL again.
            artransaction.setOriginalArtransaction(rs.getLong(idx++));
            artransaction.setOrigin(rs.getInt(idx++));
            artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
            artransaction.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
            artransaction.setExchangeRateDate(rs.getDate(idx++));
            artransaction.setExchangeRate(rs.getDouble(idx++));

            long plantCountryCurrencyID = rs.getLong(idx++);
            if (rs.wasNull()) {
                artransaction.setPlantCountryCurrency(null);
            } else {
                artransaction.setPlantCountryCurrency(new Currency(plantCountryCurrencyID));
            }
            
            artransaction.setPaymentReference(rs.getString(idx++));
            
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(ARTransaction po) throws ServerArchipelException {
        ARTransaction artransaction = po;

        //currency
        genericLoadInfo(artransaction.getCurrency());
        
        Customer customer = pdCustomer.getCustomerMinimalInfo(artransaction.getBillToCustomerLinK().getID());
        ((CustomerLink) artransaction.getBillToCustomerLinK()).setCustomerNumber(customer.getNumber());
        ((CustomerLink) artransaction.getBillToCustomerLinK()).setName(customer.getName());
        if (artransaction.getDelToCustomerLink() != null) {
            // The bill-to customer is reused when both links point to the same ID, saving a second
            // lookup; the customer variable is only replaced when the IDs differ.
            if(artransaction.getBillToCustomerLinK().getID() != artransaction.getDelToCustomerLink().getID())
                customer = pdCustomer.getCustomerMinimalInfo(artransaction.getDelToCustomerLink().getID());
            ((CustomerLink) artransaction.getDelToCustomerLink()).setCustomerNumber(customer.getNumber());
            ((CustomerLink) artransaction.getDelToCustomerLink()).setName(customer.getName());
        }

        if (artransaction.getClientLink() != null) {
            loadAdditionalPwbMinimalInfo(artransaction);
        }

        //artransactiontype
        genericLoadInfo(artransaction.getARTransactionType());

        artransaction.setAllARTransactionDetails(genericLoadAll(artransaction.getID(), ARTransactionDetail.class));
    }

    /**
     * Shared by create and store. The parameter order must match the insert or update statement
     * exactly: on create the new ID is parameter 1, on store the record ID is the last parameter
     * for the where clause. Returns the new ID on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        // stores the possibly created ID (will be filled by this method) 
        long id = 0;
        // get PO
        ARTransaction artransaction = (ARTransaction) po;

        // init next position in statement (= param number)
        int idx = 1;

        // If create is called ID won't be set automatically to the ID of db
        // so needs to de done manual
        if (createOperation) {
            // retrieve next unique ID
            id = getTableNextID(Transaction.getConnection(), "ARTRANSACTION");
            // set it on statement now as long as this is first param ;-) 
            stmt.setLong(idx++, id);
            // return generated ID. Import until after retrieval (nextval) set is
            // called (see above), otherwise casted object.getID() from caller 
            // would return 0, although one could examine it <==> object has not
            // NULL id so, the PO is persistent :-( 
            po.setID(id);
        }

        // set parameters
        stmt.setLong(idx++, artransaction.getBusinessUnit().getID());
        stmt.setLong(idx++, artransaction.getBillToCustomerLinK().getID());
        if (artransaction.getDelToCustomerLink() != null) {
            stmt.setLong(idx++, artransaction.getDelToCustomerLink().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setDate(idx++, artransaction.getArtransactionDate());
        stmt.setString(idx++, artransaction.getDebitCredit());
        stmt.setLong(idx++, artransaction.getARTransactionType().getID());
        stmt.setLong(idx++, artransaction.getCurrency().getID());
        stmt.setDouble(idx++, artransaction.getAmount());

        if (artransaction.getRoute() != null) {
            stmt.setLong(idx++, artransaction.getRoute().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setInt(idx++, artransaction.getPaymenttype());
        stmt.setString(idx++, artransaction.getRemitIdentification());
        stmt.setLong(idx++, artransaction.getInvoiceNumber());
        stmt.setString(idx++, artransaction.getRemark());
        if (artransaction.getRemitBatch() != null) {
            stmt.setLong(idx++, artransaction.getRemitBatch().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        if (artransaction.getInvoiceHeader() != null) {
            stmt.setLong(idx++, artransaction.getInvoiceHeader().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        // The caller's user and the current time are always written, whatever the object holds, so
        // every create or store stamps who changed the row and when.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(idx++, artransaction.getExportStatus());
        if (artransaction.getARBalance() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, artransaction.getARBalance().getID());
        }

        if (artransaction.getParentARTransaction() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, artransaction.getParentARTransaction().getID());
        }
        stmt.setString(idx++, artransaction.isCommissionCalculated() ? "Y" : "N");

        // Never null here, because actionsBeforeCreatePO and actionsBeforeStorePO fill it from the
        // business unit when it is missing.
        stmt.setLong(idx++, artransaction.getProcessBusinessUnit().getID());

        if (artransaction.getClientLink() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, artransaction.getClientLink().getID());
        }

        // 0 means no original transaction and is written as NULL; -1 means the row is its own
        // original, so the freshly assigned ID of this record is written instead. Any other value
        // is stored as given.
        if (artransaction.getOriginalArtransaction() == 0) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            // On create the ID used here comes from po.setID(id) earlier in this method, so the
            // self-reference only works because that assignment comes before this point.
            if (artransaction.getOriginalArtransaction() == -1) {
                stmt.setLong(idx++, po.getID());
            } else {
                stmt.setLong(idx++, artransaction.getOriginalArtransaction());
            }
        }

        stmt.setInt(idx++, artransaction.getOrigin());
        stmt.setDouble(idx++, artransaction.getTotalAppliedAmount()); 
        stmt.setString(idx++, artransaction.isIsOpen_YN() ? "Y" : "N");
        stmt.setDate(idx++, artransaction.getExchangeRateDate());
        stmt.setDouble(idx++, artransaction.getExchangeRate());
        if (artransaction.getPlantCountryCurrency() != null) {
            stmt.setLong(idx++, artransaction.getPlantCountryCurrency().getID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setString(idx++, artransaction.getPaymentReference());
        // Only the update form has the trailing ID parameter; idx is not advanced since nothing is
        // bound after it.
        if (!createOperation) {
            stmt.setLong(idx, po.getID());
        }

        // update DB
        int rows = stmt.executeUpdate();
        // A store that matches no row fails with 1403 rather than silently doing nothing; a create
        // is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return (id);
    }

    @Override
    public long create(PreparedStatement stmt, ARTransaction po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, ARTransaction po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    protected void actionsAfterCreatePO(ARTransaction obj) throws ServerArchipelException {
        actionsAfterStorePO(obj);
    }

    @Override
    protected void actionsAfterStorePO(ARTransaction obj) throws ServerArchipelException {
        ARTransaction artrans = obj;
        genericStoreAll(artrans.getID(), artrans.getAllARTransactionDetails());
    }

    @Override
    protected void actionsBeforeCreatePO(ARTransaction obj) throws ServerArchipelException {
        // Defaults the processing business unit to the owning business unit, using only its ID.
        if (obj.getProcessBusinessUnit() == null) {
            obj.setProcessBusinessUnit(new BusinessUnit(obj.getBusinessUnit().getID()));
        }
    }

    @Override
    protected void actionsBeforeStorePO(ARTransaction obj) throws ServerArchipelException {
        actionsBeforeCreatePO(obj);
    }

    private String getSqlForInvoicesTabFromCustFinDetail(java.sql.Date fromDate,
            java.sql.Date toDate, long businessUnitID, boolean selectOnlyInvoiceTransactions,
            boolean includePwbTransactions, boolean isCustomerDebtor, long webUserID) throws ServerArchipelException {
    	
        WEBUser webUser = null;
        
        if(webUserID > 0) {
            webUser = pdWebUser.getWebUserLanguages(webUserID);
        }

        
        // -1 when no web user is given; the bill-to or del-to query then leaves out the activity
        // description columns entirely.
        long webUserLanguageID = webUser != null ? webUser.getLanguage().getID() : -1;
        long webUserPlantLanguageID = webUser != null ? webUser.getPlant().getLanguage().getID() : -1;
    	
        // The two queries are joined by plain concatenation, so any separator between them must
        // come from the second string.
        String sqlStatement = getSqlForInvoicesTabFromCustFinDetailForBillToOrDellToCust(fromDate, toDate,
				businessUnitID, selectOnlyInvoiceTransactions, includePwbTransactions, isCustomerDebtor,
				webUserLanguageID, webUserPlantLanguageID)
				+ getSqlForInvoicesTabFromCustFinDetailForPayByCust(fromDate, toDate, businessUnitID,
						selectOnlyInvoiceTransactions, includePwbTransactions, isCustomerDebtor, webUserLanguageID, webUserPlantLanguageID);

        return sqlStatement;
    }

	private String getSqlForInvoicesTabFromCustFinDetailForBillToOrDellToCust(java.sql.Date fromDate, java.sql.Date toDate,
			long businessUnitID, boolean selectOnlyInvoiceTransactions, boolean includePwbTransactions,
			boolean isCustomerDebtor, long webUserLanguageID, long webUserPlantLanguageID) {
		
        String sqlStatement = "select A.ARTRANSACTION_ID, A.INVOICENUMBER, A.TOTALAPPLIEDAMOUNT, A.AMOUNT, " +
                "A.BUSINESSUNIT_ID, " +
                "A.BILLTOCUSTOMER_LINK_ID, " +
                "A.DELTOCUSTOMER_LINK_ID, " +
                "A.ARTRANSACTIONDATE, " +
                "A.DEBITCREDIT, " +
                "A.ARTRANSACTIONTYPE_ID, " +
                "A.CURRENCY_ID, " +
                "A.ROUTE_ID, " +
                "A.PAYMENTTYPE, " +
                "A.REMITIDENTIFICATION, " +
                "null, " +
                "A.REMARK, " +
                "null, " +
                "A.TIMESTAMP, " +
                "A.SYSTEMUSER_ID, " +
                "A.REMITBATCH_ID, " +
                "A.INVOICEHEADER_ID, " +
                "IH.PARENTINVOICEHEADER_ID, " +
                "IH.SPLITUPCODE, " +
                "IH.SPLITUPDESCRIPTION, " +
                "IH.DELTOCITY, " +
                "A1.TYPENUMBER, " +
        		(getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID","ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID()))+" DESCR, ");

                // The activity subqueries below use ROWNUM = 1 to return at most one description
                // per invoice and language.
                sqlStatement += " (select C.CUSTOMERNUMBER  from CUSTOMER C where C.CUSTOMER_ID = A.DELTOCUSTOMER_LINK_ID), " +
                                " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = A.DELTOCUSTOMER_LINK_ID), " +
                                " (select C.INVOICEAMOUNTDECIMALS from CURRENCY C where A.CURRENCY_ID = C.CURRENCY_ID) INVOICEAMOUNTDECIMALS, " +
                                " (select C.DEBTOR_ID from CUSTOMER C where C.CUSTOMER_ID = A.DELTOCUSTOMER_LINK_ID) NEWDEBTORID,   (" +
                                " select IFG.INVOICEFREQUENCYNUMBER " +
                                " from INVOICEFREQUENCY IFG " +
                                " where IFG.INVOICEFREQUENCY_ID = IH.INVOICEFREQUENCY_ID) INVOICEFREQUENCYNUMBER, " +
                                " (select IHE.PAYMENTTERMSDUEDATE " +
                                " from INVOICEHEADEREXTRAINFO IHE " +
                                " where IHE.INVOICEHEADER_ID = IH.INVOICEHEADER_ID), " +
                " (select R.ROUTENUMBER||'*'||R.DRIVINGDAY_ID||'*'||R.DESCRIPTION from ROUTE R where R.ROUTE_ID = A.ROUTE_ID) ROUTEINFO, " +
                " (select BILLTO.CUSTOMERNUMBER from CUSTOMER_LINK BILLTO where BILLTO.CUSTOMER_LINK_ID = A.BILLTOCUSTOMER_LINK_ID) BILLTOCUSTOMERNUMBER, " +
                " (select BILLTO.NAME from CUSTOMER_LINK BILLTO where BILLTO.CUSTOMER_LINK_ID = A.BILLTOCUSTOMER_LINK_ID) BILLTONAME, " +
                " (select P.CODE " + // Plantcode
                " from  BUSINESSUNIT PROCESSEDBU, PLANT P " +
                " where PROCESSEDBU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID " +
                "   and  PROCESSEDBU.PLANT_ID = P.PLANT_ID) PLANTCODE, " +
                " (select P.NAME " + // Plant name
                " from BUSINESSUNIT PROCESSEDBU, PLANT P " +
                " where PROCESSEDBU.BUSINESSUNIT_ID = A.PROCESSBUSINESSUNIT_ID " +
                "   and PROCESSEDBU.PLANT_ID = P.PLANT_ID) PLANTNAME, " +
                " (select SUM(AC.AMOUNT) " +
                "    from CASHAPPLICATION C, ARTRANSACTION AC " +
                "  where AC.ARTRANSACTIONTYPE_ID = ? " +
                "    and AC.ARTRANSACTION_ID = C.CREDITARTRANSACTION_ID " +
                "    and C.DEBITARTRANSACTION_ID = A.ARTRANSACTION_ID " +
                // only cash applications that are still applied count as discount
                "   and C.UNAPPLIED_YN = 'N' " +
                ") DISCOUNT, " +
                " A.ISOPEN_YN, " +
                " CASE (select COUNT(CA.CASHAPPLICATION_ID) " +
                "         from CASHAPPLICATION CA " +
                "        where CA.DEBITARTRANSACTION_ID = A.ARTRANSACTION_ID " +
                "          and CA.UNAPPLIED_YN = 'N')  " +
                " WHEN 0 then 'N' else 'Y' END, " +
                " IH.DOCUMENTTYPE, " +
                " IH.BILLTOCUSTOMER_LINK_ID, " +
                " (select IHE.TAXSTATUS from INVOICEHEADEREXTRAINFO IHE where IHE.INVOICEHEADER_ID = IH.INVOICEHEADER_ID) " + 
                
                (webUserLanguageID > 0 ? 
                		",			  (select ACTIVITY_DESC.LONGDESCRIPTION "
                		+ "         from ACTIVITY_DESC, ACTIVITYPERINVOICE API "
                		+ "        where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID "
                		+ "          and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID "
                		+ "          and LANGUAGE_ID = " + webUserLanguageID
                		+ "          and ROWNUM = 1), "
                		+"       (select ACTIVITY_DESC.LONGDESCRIPTION "
                		+ "         from ACTIVITY_DESC, ACTIVITYPERINVOICE API "
                		+ "        where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID "
                		+ "          and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID "
                		+ "          and LANGUAGE_ID = " + webUserPlantLanguageID
                		+ "          and ROWNUM = 1), "
                		+"       (select DESCRIPTION "
                		+ "         from ACTIVITY_DESC, ACTIVITYPERINVOICE API "
                		+ "        where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID "
                		+ "          and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID "
                		+ "          and LANGUAGE_ID = " + webUserLanguageID
                		+ "          and ROWNUM = 1), "
                		+"       (select DESCRIPTION "
                		+ "         from ACTIVITY_DESC, ACTIVITYPERINVOICE API "
                		+ "        where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID "
                		+ "          and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID "
                		+ "          and LANGUAGE_ID = " + webUserPlantLanguageID
                		+ "          and ROWNUM = 1),"
                		+ "			 (select count(API.ACTIVITY_ID) "
                		+ "         from ACTIVITYPERINVOICE API "
                		+ "        where API.INVOICEHEADER_ID = A.INVOICEHEADER_ID "
                		+ "        group by A.INVOICEHEADER_ID) NUMBEROFACTIVITIES "		
                		: "")

                + " from ARTRANSACTION A " + 
                " left outer join INVOICEHEADER IH on IH.INVOICEHEADER_ID = A.INVOICEHEADER_ID, " +
                " ARTRANSACTIONTYPE A1";

        // Every optional condition ends with "and", so the fixed conditions that follow always
        // complete the where clause. Bind order is: fromDate, toDate, customer link, business
        // unit, each only when present.
        sqlStatement += " where ";

        if (fromDate != null) {
            sqlStatement += "A.ARTRANSACTIONDATE >= ? and ";
        }
        if (toDate != null) {
            sqlStatement += "A.ARTRANSACTIONDATE <= ? and ";
        }

        // Without any date limit only open transactions are returned.
        if (fromDate == null && toDate == null) {
            sqlStatement += "A.ISOPEN_YN = 'Y' and ";
        }

        // A debtor customer is matched on the bill-to link, anyone else on the del-to link.
        if (isCustomerDebtor) {
            sqlStatement += "A.BILLTOCUSTOMER_LINK_ID = ? and ";
        } else {
            sqlStatement += "A.DELTOCUSTOMER_LINK_ID = ? and ";
        }

        // -1 means all business units, and then no business unit parameter is bound.
        if (businessUnitID != -1) {
            sqlStatement += "A.BUSINESSUNIT_ID = ? and ";
        }
        // Only debit rows are listed, and only top-level rows: those with no parent or that are
        // their own parent.
        sqlStatement += "A.ARTRANSACTIONTYPE_ID = A1.ARTRANSACTIONTYPE_ID and " +
                "A.DEBITCREDIT = 'D' and " +
                (selectOnlyInvoiceTransactions ? "A1.TYPENUMBER = 1 and " : "A1.TYPENUMBER <> 4 " + getAndArTransactionType2Check("A1") + " and ") +
                " (A.PARENTARTRANSACTION_ID is null or A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)  ";

        // Normally only rows that are their own original transaction are shown; with hasUNFCUSTOM,
        // rows of type number 2 are also let through.
        sqlStatement += hasUNFCUSTOM() ? " and (A1.TYPENUMBER = 2 or A.ORIGINALTRANSACTION_ID = A.ARTRANSACTION_ID) " : " and A.ORIGINALTRANSACTION_ID = A.ARTRANSACTION_ID ";
        if (!includePwbTransactions) {
            // PWB-invoices will be excluded if client_link_id is filled.
            sqlStatement += " and A.CLIENT_LINK_ID is null ";
        }
		return sqlStatement;
	}

    
    /**
     * Builds the second branch of a UNION, starting with " union ", so callers append it directly
     * after the first select. Its parameter markers come in the same order
     * bindVariablesCustomerFinancialDetails binds them: discount type id in the select list, then
     * the optional from date, the optional to date, the pay-by customer link id and the optional
     * business unit.
     */
    private String getSqlForInvoicesTabFromCustFinDetailForPayByCust(Date fromDate, Date toDate, long businessUnitID, 
                                                                     boolean selectOnlyInvoiceTransactions,
                                                                     boolean includePwbTransactions,
                                                                     boolean isCustomerDebtor,
                                                                     long webUserLanguageID, long webUserPlantLanguageID){
        // Returns an empty string for a customer that is not a debtor, so that customer's query
        // has no union branch and binds only one set of parameters.
        if (!isCustomerDebtor)
            return "";
        String sqlStatement = " union ";
        sqlStatement = sqlStatement + 
        "select a.artransaction_id, a.invoicenumber, a.totalappliedamount, a.amount, a.businessunit_id, a.billtocustomer_link_id, " + 
        " a.deltocustomer_link_id, a.artransactiondate, a.debitcredit, " + 
        " a.artransactiontype_id, a.currency_id, " + 
        " a.route_id, a.paymenttype, a.remitidentification, null, a.remark, null, a.timestamp, a.systemuser_id, a.remitbatch_id, a.invoiceheader_id, ih.parentinvoiceheader_id, ih.splitupcode, ih.splitupdescription, ih.deltocity, a1.typenumber, " +
        getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID","ARTRANSACTIONTYPE",
                                   String.valueOf(this.getSession().getCurrentLanguage().getID()))+" DESCR, " +
         " (select C.CUSTOMERNUMBER from CUSTOMER C  where C.CUSTOMER_ID = A.DELTOCUSTOMER_LINK_ID),\n"
        + " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = A.DELTOCUSTOMER_LINK_ID), (select c.invoiceamountdecimals from currency c where a.currency_id = c.currency_id) invoiceamountdecimals ";
        // The select list has to keep the same column count and order as the first branch of the
        // union. getDebitARTransactions reads it by position, so inserting a column shifts every
        // later index.
        sqlStatement = sqlStatement + ", (select c.debtor_id from customer c where c.customer_id = a.deltocustomer_link_id) " +
           "newDebtorID, (select ifg.invoicefrequencynumber from invoicefrequency ifg where ifg.invoicefrequency_id = ih.invoicefrequency_id) invoicefrequencynumber " +
               ", ihe.paymenttermsduedate "+
               ",(select r.Routenumber||'*'||r.drivingday_id||'*'||r.description from route r where r.route_id = a.route_id) routeinfo, " +
               "(select billTo.Customernumber from customer_link billTo where billTo.customer_link_id = a.billtocustomer_link_id) billToCustomernumber, " +
               " (select billTo.Name from customer_link billTo where billTo.customer_link_id = a.billtocustomer_link_id) billToName,\n"+
               " (select p.code from  businessunit processedBU, plant p where processedBU.businessunit_id = a.processbusinessunit_id \n"+
               "                                                            and  processedBU.Plant_Id = p.plant_id) plantCode, " + 
               "(select p.name from businessunit processedBU, plant p where processedBU.businessunit_id = a.processbusinessunit_id \n"+
               "                                                            and processedBU.Plant_Id = p.plant_id) plantName \n" +
               "       ,(select sum(ac.amount) \n" +
               "         from cashapplication c, artransaction ac, artransactiontype art \n" + 
               "         where ac.artransactiontype_id = ?\n" +
               "         and ac.artransaction_id = c.creditartransaction_id\n" +
               "         and c.debitartransaction_id = a.artransaction_id \n" +
               "         and c.unapplied_yn = 'N' ) discount," +
               "           a.isopen_yn, case (select count(ca.cashapplication_id)\n" + 
               "              from cashapplication ca\n" + 
               "             where ca.debitartransaction_id = a.artransaction_id\n" + 
               "               and ca.unapplied_yn = 'N') when 0 then 'N'\n" + 
               "               else 'Y' end, ih.documenttype,\n"+
               " IH.BILLTOCUSTOMER_LINK_ID, ihe.taxstatus "+
               //the following is for being able to retrieve the activities for reporting purposes
               //if there are more than one activities, I retrieve the first one 
               ( webUserLanguageID > 0 ? 
               ", \t\t\t\t(select ACTIVITY_DESC.LONGDESCRIPTION\r\n" +
               "          from ACTIVITY_DESC, ACTIVITYPERINVOICE API\r\n" + 
               "         where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID\r\n" + 
               "           and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID\r\n" + 
               "           and LANGUAGE_ID = " + webUserLanguageID + "\r\n" + 
               "           and ROWNUM = 1),\r\n" + 
               "       (select ACTIVITY_DESC.LONGDESCRIPTION\r\n" + 
               "          from ACTIVITY_DESC, ACTIVITYPERINVOICE API\r\n" + 
               "         where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID\r\n" + 
               "           and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID\r\n" + 
               "           and LANGUAGE_ID = " + webUserPlantLanguageID + "\r\n" + 
               "           and ROWNUM = 1),\r\n" + 
               "       (select DESCRIPTION\r\n" + 
               "          from ACTIVITY_DESC, ACTIVITYPERINVOICE API\r\n" + 
               "         where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID\r\n" + 
               "           and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID\r\n" + 
               "           and LANGUAGE_ID = " + webUserLanguageID + "\r\n" + 
               "           and ROWNUM = 1),\r\n" + 
               "       (select DESCRIPTION\r\n" + 
               "          from ACTIVITY_DESC, ACTIVITYPERINVOICE API\r\n" + 
               "         where ACTIVITY_DESC.ACTIVITY_ID = API.ACTIVITY_ID\r\n" + 
               "           and API.INVOICEHEADER_ID = A.INVOICEHEADER_ID\r\n" + 
               "           and LANGUAGE_ID = " + webUserPlantLanguageID + "\r\n" + 
               "           and ROWNUM = 1), " +
               "\t\t\t\t(select count(API.ACTIVITY_ID)\r\n" + 
               "          from ACTIVITYPERINVOICE API\r\n" + 
               "         where API.INVOICEHEADER_ID = A.INVOICEHEADER_ID\r\n" + 
               "         group by A.INVOICEHEADER_ID) NUMBEROFACTIVITIES "
               : "");
        sqlStatement = sqlStatement + 
        " from ARTRANSACTION A," +
        "        INVOICEHEADER IH,\n" + 
        "       INVOICEHEADEREXTRAINFO IHE,\n" + 
        "       ARTRANSACTIONTYPE A1";
        
        // Every optional condition ends in "and", so the fixed join conditions after it always
        // complete the where clause.
        sqlStatement = sqlStatement + " where ";
        if (fromDate != null)
            sqlStatement = sqlStatement + " a.artransactiondate >= ? and  "; 
        if (toDate != null)
            sqlStatement = sqlStatement +  " a.artransactiondate <= ? and  "; 
        // With no date range at all, only open transactions are returned. With either date given,
        // open and closed ones in the range are returned.
        if (fromDate == null && toDate == null)
            sqlStatement = sqlStatement + " a.isopen_yn = 'Y' and ";
        sqlStatement = sqlStatement + 
                  " ih.invoiceheader_id = a.invoiceheader_id  and " +
                  "ihe.invoiceheader_id = ih.invoiceheader_id  and " + 
                  "ihe.paybycustomer_link_id = ? and ";       
        // A value of -1 means all business units. The same sentinel decides whether
        // bindVariablesCustomerFinancialDetails binds the business unit parameter, so the two
        // checks must stay identical.
        if (businessUnitID != -1) 
           sqlStatement = sqlStatement + " a.businessunit_id = ? and  ";
        
        sqlStatement = sqlStatement + " a.artransactiontype_id = a1.artransactiontype_id and  a.debitcredit = 'D' and " +
               (
               selectOnlyInvoiceTransactions ? 
                        " a1.typenumber = 1 and " 
                                             : 
                        " a1.typenumber <> 4 " + getAndArTransactionType2Check("A1") + " and "
               )
               + 
                          " (a.parentartransaction_id is null or a.parentartransaction_id = a.artransaction_id)  ";
        sqlStatement = sqlStatement +    " and  a.originaltransaction_id = a.artransaction_id ";
        
        if (!includePwbTransactions) {
            sqlStatement = sqlStatement + " and a.client_link_id IS NULL ";
        }
        
        
        return sqlStatement;
    }

    /**
     * Returns debit transactions for the customer, plus those paid by this customer when it is a
     * debtor. The list is empty if a SQLException is handed to the exception handler without
     * rethrowing. With improvePerf set, rows are filled with lightweight DTOs instead of business
     * objects. The matching getters (DTO versus non-DTO) must then be used later in the loop.
     */
    public ArrayList getDebitARTransactions(long customerID, Date fromDate, Date toDate, 
                                            boolean allBusinessUnits, 
                                            boolean improvePerf,
                                            boolean selectOnlyInvoiceTransactions,
                                            boolean includePwbTransactions, 
                                            long    webUserID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
          boolean isCustomerDebtor = pdCustomer.isCustDebtor(customerID);
          // A value of -1 is the "all business units" sentinel used by both the SQL builder and
          // the binder.
          long businessUnitID = allBusinessUnits ? -1 : getSession().getCurrentBusinessUnit().getID();           
          String sqlStatement = getSqlForInvoicesTabFromCustFinDetail(fromDate, toDate, businessUnitID, 
              selectOnlyInvoiceTransactions, includePwbTransactions, isCustomerDebtor, webUserID);
          stmt = con.prepareStatement(sqlStatement);
          // This id fills the first parameter of each branch, which is the discount sum subselect
          // in the select list. That is why it is bound before the where clause parameters.
          long arTransactionTypeID = pdARTransactionType.getARTransactionTypeID( "C", 4 ); //discount     
          int idx = 1; 
          idx = bindVariablesCustomerFinancialDetails(stmt, customerID, fromDate, toDate, 
            businessUnitID, arTransactionTypeID, idx);
          // The union branch repeats the same parameter pattern, so it is bound a second time,
          // continuing from the index the first pass returned. For example, with both dates and
          // one business unit, the first pass binds 1 to 5 and this pass binds 6 to 10.
          if (isCustomerDebtor) {
                idx = bindVariablesCustomerFinancialDetails(stmt, customerID, fromDate, toDate, 
                    businessUnitID, arTransactionTypeID, idx);
          }           
          rs = stmt.executeQuery();
          long id = -1;            
          ARTransaction artrans = new ARTransaction(-1);
          ARTransaction artransaction = null;
          while(rs.next()){
              // Columns are read by position. Columns 15 and 17 are nulls in the union select and
              // are skipped here.
              artransaction = new ARTransaction(rs.getLong(1), null);
              artransaction.setInvoiceNumber(rs.getLong(2));
              artransaction.setTotalAppliedAmount(rs.getDouble(3));
              artransaction.setAmount(rs.getDouble(4));
              if (improvePerf)
                  artransaction.setBusinessUnit(new DTOCodeDesc(rs.getLong(5), ""));
              else
                  artransaction.setBusinessUnit (new BusinessUnit( rs.getLong(5) ));
              if (improvePerf) 
                  artransaction.setBillToCustomerLinK(new DTOCustomer((rs.getLong(6))));
              else
                  artransaction.setBillToCustomerLinK( new CustomerLink(rs.getLong(6)));
             
              // getLong returns 0 for SQL NULL, so wasNull is what tells a missing delivery
              // customer from id 0. The same pattern is used for route, remit batch and invoice
              // header below.
              id = rs.getLong(7);
              if (!rs.wasNull() )
                if (improvePerf)
                    artransaction.setDelToCustomerLink(new DTOCustomer(id));
                else
                    artransaction.setDelToCustomerLink( new CustomerLink(id) );
              artransaction.setArtransactionDate(rs.getDate(8));
              artransaction.setDebitCredit(rs.getString(9));
              artransaction.setARTransactionType(new ARTransactionType(rs.getLong(10)));
              artransaction.setCurrency(new Currency(rs.getLong(11)));
              id = rs.getLong(12);
              if (!rs.wasNull())
                if (improvePerf)
                    artransaction.setRoute(new DTORoute(id, 0));
                else
                    artransaction.setRoute(new Route(id));
              artransaction.setPaymenttype(rs.getInt(13));
              artransaction.setRemitIdentification(rs.getString(14));
              artransaction.setRemark( rs.getString(16) );
              artransaction.setTimestamp(rs.getTimestamp(18));
              artransaction.setSystemUserID(rs.getLong(19));
              id = rs.getLong(20);
              if (!rs.wasNull())
                artransaction.setRemitBatch(new RemitBatch(id));
              id = rs.getLong(21);
              if (!rs.wasNull()) {
                  if (improvePerf) {
                      DTOInvoiceHeaderForCustomerFinancialDetails invoiceHeader = 
                          new DTOInvoiceHeaderForCustomerFinancialDetails(id);
                      id = rs.getLong(22);
                      // A parent invoice header id of -1 stands for "no parent".
                      if (rs.wasNull())
                          invoiceHeader.setParentInvoiceHeaderID(-1);
                      else
                          invoiceHeader.setParentInvoiceHeaderID(id);
                      invoiceHeader.setSplitUpCode(rs.getString(23));
                      invoiceHeader.setSplitUpDesc(rs.getString(24));  
                      invoiceHeader.setCityAddress(rs.getString(25));
                      artransaction.setInvoiceHeader(invoiceHeader);
                  }
                  else {
                    artransaction.setInvoiceHeader(new InvoiceHeader(id));
                    id = rs.getLong(22);
                    if (rs.wasNull())
                        ((InvoiceHeader)artransaction.getInvoiceHeader()).setParentInvoiceHeaderID(-1);//parentinvoiceheaderid
                    else
                        ((InvoiceHeader)artransaction.getInvoiceHeader()).setParentInvoiceHeaderID(id);//parentinvoiceheaderid
                    ((InvoiceHeader)artransaction.getInvoiceHeader()).setSplitUpCode(rs.getString(23));
                    ((InvoiceHeader)artransaction.getInvoiceHeader()).setSplitUpDesc(rs.getString(24));
                    ((InvoiceHeader)artransaction.getInvoiceHeader()).setDeliveryAddress(new Address());
                    ((InvoiceHeader)artransaction.getInvoiceHeader()).getDeliveryAddress().setCity(rs.getString(25));
                  }
              }  
              artransaction.getARTransactionType().setTypeNumber(rs.getInt(26));
              List<DescriptionObject> allDescriptions = new ArrayList<DescriptionObject>();
              allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(27)));
              artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
              
              if (improvePerf) {
                  // Number and name are set only when column 7 was not null. Otherwise the
                  // delivery customer link does not exist.
                  if (artransaction.getDTODelToCustomerLink()!=null) {
                      artransaction.getDTODelToCustomerLink().setNumber(rs.getLong(28));//delToCustomer
                      artransaction.getDTODelToCustomerLink().setName(rs.getString(29));
                  }
              }
              else {
                  if (artransaction.getDelToCustomerLink()!=null) {
                      ((CustomerLink)artransaction.getDelToCustomerLink()).setCustomerNumber(rs.getLong(28));//delToCustomer
                      ((CustomerLink)artransaction.getDelToCustomerLink()).setName(rs.getString(29));
                      // The new debtor id is read only on the non-DTO path. -999 marks a delivery
                      // customer that has no debtor.
                      id = rs.getLong(31);
                      if (rs.wasNull()){
                        artransaction.setNewDebtorID(-999);
                      }else{
                        artransaction.setNewDebtorID(id);    
                      }   
                  }
              }
              
              int noOfDecimals = rs.getInt(30);
              artransaction.getCurrency().setInvoiceAmountDecimals(noOfDecimals);

              // route info is "number*drivingDayId*description"
              if (improvePerf) {
                  if (artransaction.getDTORoute()!=null) {
                      // The route subselect concatenates number, driving day id and description
                      // with '*', for example "12*3*North loop". That gives number 12, day 3 and
                      // description "North loop". This is read only when column 12 gave a route,
                      // so the string is present. The description keeps any further '*'
                      // characters, because only the first two are split on.
                      String s = rs.getString(34);                      
                      int firstpoz = s.indexOf('*');
                      int secondpoz = s.indexOf('*', firstpoz + 1);
                      artransaction.getDTORoute().setNumber(Integer.parseInt(s.substring(0, firstpoz)));   
                      artransaction.getDTORoute().setDrivingDay(new DTOCodeDesc(Long.parseLong(s.substring(firstpoz+1,secondpoz)), ""));
                      artransaction.getDTORoute().setDescription(s.substring(secondpoz+1, s.length()));
                  }   
              }
              else {
                  if (artransaction.getRoute()!=null) {
                      String s = rs.getString(34);                      
                      int firstpoz = s.indexOf('*');
                      int secondpoz = s.indexOf('*', firstpoz + 1);
                      ((Route)artransaction.getRoute()).setRouteNumber(Integer.parseInt(s.substring(0, firstpoz)));   
                      ((Route)artransaction.getRoute()).setDrivingDay(new Day(Long.parseLong(s.substring(firstpoz+1,secondpoz))));
                      ((Route)artransaction.getRoute()).setDescription(s.substring(secondpoz+1, s.length()));
                  }
              }
              // Bill-to number and name are columns 35 and 36 only when the bill-to link is set.
              // It always is, because it is created unconditionally above. The plant code, plant
              // name and discount that follow at 37 to 39 depend on idx having advanced past both
              // columns.
              idx = 35;
              if (improvePerf) {
                  if (artransaction.getDTOBillToCustomerLinK() != null){
                      artransaction.getDTOBillToCustomerLinK().setNumber(rs.getLong(idx++));
                      artransaction.getDTOBillToCustomerLinK().setName(rs.getString(idx++));
                  }
              }
              else {
                  if (artransaction.getBillToCustomerLinK() != null){
                      ((CustomerLink)artransaction.getBillToCustomerLinK()).setCustomerNumber(rs.getLong(idx++));
                      ((CustomerLink)artransaction.getBillToCustomerLinK()).setName(rs.getString(idx++));
                  }
              }
              BusinessUnit processBusinessUnit = new BusinessUnit();
              artransaction.setProcessBusinessUnit(processBusinessUnit);
              processBusinessUnit.setPlant(new Plant());
              processBusinessUnit.getPlant().setCode(rs.getString(idx++));
              processBusinessUnit.getPlant().setName(rs.getString(idx++));

              // This reads column 39. The same value is set again from column 39 below.
              artransaction.setDiscount(rs.getDouble(idx++));
              artrans = artransaction;
              if (improvePerf) {
                  if (artrans.getDTOInvoiceHeader() != null) {
                      artrans.getDTOInvoiceHeader().setInvoiceFrequency(rs.getInt(32));
                      artrans.getDTOInvoiceHeader().setPaymentTermsDueDate(rs.getDate(33));
                      artrans.getDTOInvoiceHeader().setDocumentType(rs.getInt(42));
                      artrans.getDTOInvoiceHeader().setBillToCustomerID(rs.getLong(43));
                      artrans.getDTOInvoiceHeader().setTaxStatus(rs.getInt(44));
                  }
              }
              else {
                  if (artrans.getInvoiceHeader() != null) {
                      ((InvoiceHeader)artransaction.getInvoiceHeader()).setInvoiceFrequency(new InvoiceFrequency());
                      ((InvoiceHeader)artransaction.getInvoiceHeader()).getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(32));
                      ((InvoiceHeader)artransaction.getInvoiceHeader()).setPaymentTermsDueDate(rs.getDate(33));
                      ((InvoiceHeader)artransaction.getInvoiceHeader()).setDocumentType(rs.getInt(42));
                      ((InvoiceHeader)artransaction.getInvoiceHeader()).setBillToCustomer(new Customer(rs.getLong(43)));
                      ((InvoiceHeader)artransaction.getInvoiceHeader()).setTaxStatus(rs.getInt(44));
                  }
              }
              // Column 39 is the sum of the non-unapplied discount credits applied to this debit.
              // A NULL sum, meaning no discount, reads as 0.
              artrans.setDiscount(rs.getDouble(39));
              // Column 41 is 'Y' when at least one cash application against this debit has not
              // been unapplied.
              artrans.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(40)));
              artrans.setAppliedArtransaction("Y".equalsIgnoreCase(rs.getString(41)));
              if (webUserID > 0) {
                  DTOActivityPerInvoice activityPerInvoice = new DTOActivityPerInvoice();
                  //take the first non-empty activity description: long description in the user's language,
                  //then in the plant's language, then the short description in the user's language,
                  //then in the plant's language
                  if (rs.getString(45)!=null && !rs.getString(45).isEmpty())
                      activityPerInvoice.setActivityDesc(rs.getString(45));
                  else
                      if (rs.getString(46)!=null && !rs.getString(46).isEmpty())
                          activityPerInvoice.setActivityDesc(rs.getString(46));
                      else
                          if (rs.getString(47)!=null && !rs.getString(47).isEmpty())
                              activityPerInvoice.setActivityDesc(rs.getString(47));
                          else
                              if (rs.getString(48)!=null && !rs.getString(48).isEmpty())
                                  activityPerInvoice.setActivityDesc(rs.getString(48));
                  // The count subselect yields NULL when the invoice has no activities, and that
                  // reads as 0.
                  activityPerInvoice.setNumberOfActivities(rs.getInt(49));
                  artrans.setActivityPerInvoice(activityPerInvoice);
              }
              al.add(artrans);
          }
        }catch(SQLException e){
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // Only the result set and statement are closed. The connection belongs to the
            // surrounding Transaction.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Binds one branch's parameters in the order the SQL text places them and returns the next
     * free index, so a second call can continue for the union branch. The conditions on fromDate,
     * toDate and -1 must mirror the SQL builder exactly, or the parameters shift.
     */
    private int bindVariablesCustomerFinancialDetails(PreparedStatement stmt, long customerID, Date fromDate,
                                                      Date toDate, long businessUnitID,
                                                      long arTransactionTypeID, int idx) throws SQLException {
        stmt.setLong(idx++, arTransactionTypeID); //AC.ARTRANSACTIONTYPE_ID = ? to get the discount
        if (fromDate != null)
          stmt.setDate(idx++, fromDate); //A.ARTRANSACTIONDATE >= ?
        if (toDate != null)
          stmt.setDate(idx++, toDate); //A.ARTRANSACTIONDATE <= ?
        stmt.setLong(idx++, customerID); //customer link id = ?
        if (businessUnitID != -1)
          stmt.setLong(idx++, businessUnitID); //A.BUSINESSUNIT_ID = ?   
        return idx;
    }

    /**
     * Returns credit ('C') AR transactions for one bill-to customer link, optionally limited to
     * the current business unit and a date range; null dates leave that side of the range open.
     * The improvePerf flag fills the transaction with lightweight DTOs instead of business
     * objects. On a SQL error the handler is called and the returned list may be null.
     */
    public ArrayList getCreditARTransactions(long customerLinkID,
                                             Date fromDate,
                                             Date toDate,
                                             boolean allBusinessUnits,
                                             boolean improvePerf)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        // -1 marks "no business unit filter"; the BUSINESSUNIT_ID condition and its parameter are
        // added only when a concrete unit is used.
        long businessUnitID = allBusinessUnits ? -1 : this.getSession().getCurrentBusinessUnit().getID();
        try {
            String sqlStatement = "select A.ARTRANSACTION_ID, A.INVOICENUMBER," +
                    "        A.TOTALAPPLIEDAMOUNT, A.AMOUNT," +
                    "        A.BUSINESSUNIT_ID, A.BILLTOCUSTOMER_LINK_ID," +
                    "        A.DELTOCUSTOMER_LINK_ID, A.ARTRANSACTIONDATE, A.DEBITCREDIT," +
                    "        A.ARTRANSACTIONTYPE_ID, A.CURRENCY_ID, " +
                    "        A.ROUTE_ID, A.PAYMENTTYPE, A.REMITIDENTIFICATION," +
                    "        A.REMARK, A.TIMESTAMP, A.SYSTEMUSER_ID," +
                    "        A.REMITBATCH_ID, A.INVOICEHEADER_ID, " +
                    getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", "" + this.getSession().getCurrentLanguage().getID()) +
                    "       DESCR," +
                    "        CC.INVOICEAMOUNTDECIMALS, REMITBATCH.BATCHNUMBER," +
                    "        A.ISOPEN_YN, A.PAYMENTREFERENCE" +
                    "   from ARTRANSACTION A" +
                    "   left outer join REMITBATCH on A.REMITBATCH_ID = REMITBATCH.REMITBATCH_ID" +
                    "   join ARTRANSACTIONTYPE A1 on A.ARTRANSACTIONTYPE_ID = A1.ARTRANSACTIONTYPE_ID " +
                    " join CURRENCY CC on CC.CURRENCY_ID = A.CURRENCY_ID" +
                    " where A.DEBITCREDIT = 'C'" +
                    "    and A.BILLTOCUSTOMER_LINK_ID = ?" +
                    "    and (A1.TYPENUMBER = 5 " + getOrArTransactionType2Check("A1") + " or A1.PREDEFINED = 'N') " +
                    getOriginalTransactionIDCheck();
            if (businessUnitID != -1)
                sqlStatement += " and A.BUSINESSUNIT_ID = ?   ";

            if (fromDate != null)
                sqlStatement += " and A.ARTRANSACTIONDATE >= ? ";

            if (toDate != null)
                sqlStatement += " and A.ARTRANSACTIONDATE <= ? ";

            // Rows come back ordered by transaction ID and, within one ID, by type number from
            // highest to lowest.
            sqlStatement += "order by A.ARTRANSACTION_ID, A1.TYPENUMBER desc ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerLinkID);
            if (businessUnitID != -1)
                stmt.setLong(idx++, businessUnitID);

            if (fromDate != null)
                stmt.setDate(idx++, fromDate);

            if (toDate != null)
                stmt.setDate(idx, toDate);

            rs = stmt.executeQuery();
            result = new ArrayList();
            long idd = -1;
            while (rs.next()) {
                // Columns are read by a running index in select-list order; any column added to or
                // moved in the statement must be mirrored here in the same position.
                idx = 1;
                ARTransaction artransaction = new ARTransaction(rs.getLong(idx++));
                artransaction.setInvoiceNumber(rs.getLong(idx++));
                artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
                artransaction.setAmount(rs.getDouble(idx++));
                if (improvePerf) artransaction.setBusinessUnit(new DTOCodeDesc(rs.getLong(idx++), ""));
                else artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                if (improvePerf) artransaction.setBillToCustomerLinK(new DTOCustomer(rs.getLong(idx++)));
                else artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
                // DELTOCUSTOMER_LINK_ID is nullable; wasNull is checked right after getLong
                // because getLong returns 0 for SQL NULL, so no delivery link is set for a null
                // column.
                idd = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    if (improvePerf) artransaction.setDelToCustomerLink(new DTOCustomer(idd));
                    else artransaction.setDelToCustomerLink(new CustomerLink(idd));
                }
                artransaction.setArtransactionDate(rs.getDate(idx++));
                artransaction.setDebitCredit(rs.getString(idx++));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
                artransaction.setCurrency(new Currency(rs.getLong(idx++), false));
                // ROUTE_ID may be NULL; a route object is created only when the column holds a
                // value.
                idd = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    if (improvePerf) artransaction.setRoute(new DTORoute(idd, 0));
                    else artransaction.setRoute(new Route(idd));
                }
                artransaction.setPaymenttype(rs.getInt(idx++));
                artransaction.setRemitIdentification(rs.getString(idx++));
                artransaction.setRemark(rs.getString(idx++));
                artransaction.setTimestamp(rs.getTimestamp(idx++));
                artransaction.setSystemUserID(rs.getLong(idx++));
                idd = rs.getLong(idx++);
                if (!rs.wasNull())
                    artransaction.setRemitBatch(new RemitBatch(idd, false));
                idd = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    if (improvePerf) artransaction.setInvoiceHeader(new DTOInvoiceHeaderForCustomerFinancialDetails(idd));
                    else artransaction.setInvoiceHeader(new InvoiceHeader(idd));
                }
                // The description sub-select returns the type description in the session language
                // only, so the list holds exactly one entry for that language.
                List<DescriptionObject> allDescriptions = new ArrayList<DescriptionObject>();
                allDescriptions.add(new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(idx++)));
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                // BATCHNUMBER is read only when a remit batch was attached, but idx is advanced
                // below in either case so the later columns stay aligned with the select list.
                if (artransaction.getRemitBatch() != null)
                    artransaction.getRemitBatch().setBatchNumber(rs.getLong(idx));
                idx++;
                artransaction.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
                artransaction.setPaymentReference(rs.getString(idx++));
                result.add(artransaction);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns the open debit transactions shown on the invoices tab of the customer financial
     * details. Columns are read by fixed position, so the numbers used below must match the select
     * built by getSqlForInvoicesTabFromCustFinDetail. On a SQL error the handler is called and the
     * returned list may be null.
     */
    public ArrayList getOpenDebitARTransactions(long customerID, boolean allBusinessUnits, boolean improvePerf,
                                                boolean selectOnlyInvoiceTransactions, boolean includePwbTransactions,
                                                long webUserID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        try {
            boolean isCustomerDebtor = pdCustomer.isCustDebtor(customerID);
            long businessUnitID = allBusinessUnits ? -1 : this.getSession().getCurrentBusinessUnit().getID();
            String sqlStatement = getSqlForInvoicesTabFromCustFinDetail(null, null, businessUnitID, selectOnlyInvoiceTransactions, includePwbTransactions, isCustomerDebtor, webUserID);
            stmt = con.prepareStatement(sqlStatement);

            // The same type ID is bound into each block of the statement.
            long arTransactionTypeID = pdARTransactionType.getARTransactionTypeID("C", 4);
            int indx = 1;
            stmt.setLong(indx++, arTransactionTypeID);
            stmt.setLong(indx++, customerID);
            if (businessUnitID != -1)
                stmt.setLong(indx++, businessUnitID);
            // For a debtor customer the statement holds a second block with the same three
            // parameters, so they are bound again in the same order.
            if (isCustomerDebtor) {
                stmt.setLong(indx++, arTransactionTypeID);
                stmt.setLong(indx++, customerID);
                if (businessUnitID != -1)
                    stmt.setLong(indx++, businessUnitID);
            }
            rs = stmt.executeQuery();
            result = new ArrayList();
            long id = -1;
            ARTransaction artrans = new ARTransaction(-1);
            while (rs.next()) {
                ARTransaction artransaction = new ARTransaction(rs.getLong(1));
                artransaction.setInvoiceNumber(rs.getLong(2));
                artransaction.setTotalAppliedAmount(rs.getDouble(3));
                artransaction.setAmount(rs.getDouble(4));
                if (improvePerf) artransaction.setBusinessUnit(new DTOCodeDesc(rs.getLong(5), ""));
                else artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
                if (improvePerf) artransaction.setBillToCustomerLinK(new DTOCustomer(rs.getLong(6)));
                else artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(6)));
                id = rs.getLong(7);
                if (!rs.wasNull()) {
                    if (improvePerf) artransaction.setDelToCustomerLink(new DTOCustomer(id));
                    else artransaction.setDelToCustomerLink(new CustomerLink(id));
                }
                artransaction.setArtransactionDate(rs.getDate(8));
                artransaction.setDebitCredit(rs.getString(9));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(10)));
                artransaction.setCurrency(new Currency(rs.getLong(11), false));
                id = rs.getLong(12);
                if (!rs.wasNull()) {
                    if (improvePerf) artransaction.setRoute(new DTORoute(id, 0));
                    else artransaction.setRoute(new Route(id));
                }
                artransaction.setPaymenttype(rs.getInt(13));
                // Columns 15 and 17 are part of the result set but are not read here.
                artransaction.setRemitIdentification(rs.getString(14));

                artransaction.setRemark(rs.getString(16));
                artransaction.setTimestamp(rs.getTimestamp(18));
                artransaction.setSystemUserID(rs.getLong(19));
                id = rs.getLong(20);
                if (!rs.wasNull())
                    artransaction.setRemitBatch(new RemitBatch(id, false));

                id = rs.getLong(21);
                if (!rs.wasNull()) {
                    if (improvePerf) {
                        DTOInvoiceHeaderForCustomerFinancialDetails invoiceHeader = new DTOInvoiceHeaderForCustomerFinancialDetails(id);
                        id = rs.getLong(22);
                        // -1 stands for "no parent invoice header" when the column is NULL.
                        if (rs.wasNull()) invoiceHeader.setParentInvoiceHeaderID(-1);
                        else invoiceHeader.setParentInvoiceHeaderID(id);
                        invoiceHeader.setSplitUpCode(rs.getString(23));
                        invoiceHeader.setSplitUpDesc(rs.getString(24));
                        invoiceHeader.setCityAddress(rs.getString(25));
                        artransaction.setInvoiceHeader(invoiceHeader);
                    } else {
                        artransaction.setInvoiceHeader(new InvoiceHeader(id));
                        id = rs.getLong(22);
                        if (rs.wasNull()) ((InvoiceHeader) artransaction.getInvoiceHeader()).setParentInvoiceHeaderID(-1);
                        else ((InvoiceHeader) artransaction.getInvoiceHeader()).setParentInvoiceHeaderID(id);
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setSplitUpCode(rs.getString(23));
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setSplitUpDesc(rs.getString(24));
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setDeliveryAddress(new Address(-1, false));
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).getDeliveryAddress().setCity(rs.getString(25));
                    }
                }

                artransaction.getARTransactionType().setTypeNumber(rs.getInt(26));
                List<DescriptionObject> allDescriptions = new ArrayList<DescriptionObject>();
                allDescriptions.add(new DescriptionObject('U', this.getSession().getCurrentLanguage(), rs.getString(27)));
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                if (improvePerf) {
                    if (artransaction.getDTODelToCustomerLink() != null) {
                        artransaction.getDTODelToCustomerLink().setNumber(rs.getLong(28));
                        artransaction.getDTODelToCustomerLink().setName(rs.getString(29));
                    }
                } else {
                    if (artransaction.getDelToCustomerLink() != null) {
                        ((CustomerLink) artransaction.getDelToCustomerLink()).setCustomerNumber(rs.getLong(28));
                        ((CustomerLink) artransaction.getDelToCustomerLink()).setName(rs.getString(29));
                    }
                }
                artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(30));
                // The new debtor ID is read only for transactions that have a delivery-to link;
                // -999 records that the column was NULL.
                if (artransaction.getDelToCustomerLink() != null) {
                    id = rs.getLong(31);
                    if (rs.wasNull())
                        artransaction.setNewDebtorID(-999);
                    else
                        artransaction.setNewDebtorID(id);
                }
                if (artransaction.getInvoiceHeader() != null)
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).setPaymentTermsDueDate(rs.getDate(33));
                // route column is "number*drivingDayID*description"
                if (improvePerf) {
                    if (artransaction.getDTORoute() != null) {
                        String s = rs.getString(34);
                        int firstpoz = s.indexOf('*');
                        int secondpoz = s.indexOf('*', firstpoz + 1);
                        artransaction.getDTORoute().setNumber(Integer.parseInt(s.substring(0, firstpoz)));
                        artransaction.getDTORoute().setDrivingDay(new DTOCodeDesc(Long.parseLong(s.substring(firstpoz + 1, secondpoz)), ""));
                        artransaction.getDTORoute().setDescription(s.substring(secondpoz + 1, s.length()));
                    }
                } else {
                    if (artransaction.getRoute() != null) {
                        String s = rs.getString(34);
                        int firstpoz = s.indexOf('*');
                        int secondpoz = s.indexOf('*', firstpoz + 1);
                        ((Route) artransaction.getRoute()).setRouteNumber(Integer.parseInt(s.substring(0, firstpoz)));
                        ((Route) artransaction.getRoute()).setDrivingDay(new Day(Long.parseLong(s.substring(firstpoz + 1, secondpoz))));
                        ((Route) artransaction.getRoute()).setDescription(s.substring(secondpoz + 1, s.length()));
                    }
                }

                // The bill-to number and name take columns 35 and 36 only when a bill-to link
                // exists. If none exists, idx stays at 35 and the plant code and name are read
                // from 35 and 36 rather than 37 and 38.
                int idx = 35;
                if (improvePerf) {
                    if (artransaction.getDTOBillToCustomerLinK() != null) {
                        artransaction.getDTOBillToCustomerLinK().setNumber(rs.getLong(idx++));
                        artransaction.getDTOBillToCustomerLinK().setName(rs.getString(idx++));
                    }
                } else {
                    if (artransaction.getBillToCustomerLinK() != null) {
                        ((CustomerLink) artransaction.getBillToCustomerLinK()).setCustomerNumber(rs.getLong(idx++));
                        ((CustomerLink) artransaction.getBillToCustomerLinK()).setName(rs.getString(idx++));
                    }
                }
                // The process business unit only carries the plant code and name from this row; no
                // ID is loaded.
                BusinessUnit processBusinessUnit = new BusinessUnit();
                artransaction.setProcessBusinessUnit(processBusinessUnit);
                processBusinessUnit.setPlant(new Plant());
                processBusinessUnit.getPlant().setCode(rs.getString(idx++));
                processBusinessUnit.getPlant().setName(rs.getString(idx++));
                // artrans always refers to the row just built; it is the same object as
                // artransaction.
                artrans = artransaction;
                if (improvePerf) {
                    if (artrans.getDTOInvoiceHeader() != null) {
                        // Column 33 has already been stored for the business-object path above;
                        // here it is stored again on the DTO header.
                        artrans.getDTOInvoiceHeader().setInvoiceFrequency(rs.getInt(32));
                        artrans.getDTOInvoiceHeader().setPaymentTermsDueDate(rs.getDate(33));
                        artrans.getDTOInvoiceHeader().setDocumentType(rs.getInt(42));
                        artrans.getDTOInvoiceHeader().setBillToCustomerID(rs.getLong(43));
                        artrans.getDTOInvoiceHeader().setTaxStatus(rs.getInt(44));
                    }
                } else {
                    if (artrans.getInvoiceHeader() != null) {
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setInvoiceFrequency(new InvoiceFrequency());
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(32));
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setPaymentTermsDueDate(rs.getDate(33));
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setDocumentType(rs.getInt(42));
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setBillToCustomer(new Customer(rs.getLong(43)));
                        ((InvoiceHeader) artransaction.getInvoiceHeader()).setTaxStatus(rs.getInt(44));
                    }
                }
                artrans.setDiscount(rs.getDouble(39));
                artrans.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(40)));
                artrans.setAppliedArtransaction("Y".equalsIgnoreCase(rs.getString(41)));
                // Activity data is loaded only for a web user. The description is the first
                // non-empty value of columns 44 to 47. Column 44 is also read above as the tax
                // status.
                if (webUserID > 0) {

                    DTOActivityPerInvoice activityPerInvoice = new DTOActivityPerInvoice();
                    // The column is fetched twice per test; all four columns being empty leaves
                    // the description unset.
                    if (rs.getString(44) != null && !rs.getString(44).isEmpty()) {
                        activityPerInvoice.setActivityDesc(rs.getString(44));
                    } else if (rs.getString(45) != null && !rs.getString(45).isEmpty()) {
                        activityPerInvoice.setActivityDesc(rs.getString(45));
                    } else if (rs.getString(46) != null && !rs.getString(46).isEmpty()) {
                        activityPerInvoice.setActivityDesc(rs.getString(46));
                    } else if (rs.getString(47) != null && !rs.getString(47).isEmpty()) {
                        activityPerInvoice.setActivityDesc(rs.getString(47));
                    }
                    activityPerInvoice.setNumberOfActivities(rs.getInt(48));
                    artrans.setActivityPerInvoice(activityPerInvoice);
                }
                result.add(artrans);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public ArrayList getOpenDebitARTransactionsForASCIIReport(long invoiceNumber)
            throws ServerArchipelException {
        final Connection con = Transaction.getConnection();;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            final String sqlStatement = "select a.invoicenumber, a.totalappliedamount, a.amount,"
                + "          a.artransaction_id, "
                + "        a.artransactiondate, a.debitcredit, "
                + "  			  a.artransactiontype_id, "
                + " 			  a.route_id, a.paymenttype, a.remitidentification, "
                + " 			  a.isopen_yn, "
                + " 			  null, a.invoiceheader_id, a1.typenumber "
                + "from artransaction a, artransactiontype a1, INVOICEHEADER H "
                + "where a.debitcredit = 'D' and "
                + "   		a.billtocustomer_link_id = H.BILLTOCUSTOMER_LINK_ID and "
                + "   		a.businessunit_id = H.INVOICEBUSINESSUNIT_ID and " +
                "        (nvl(a.parentartransaction_id, 0) = 0 or a.parentartransaction_id = a.artransaction_id) and "
                + " 			 a.artransactiontype_id = a1.artransactiontype_id and "
                + " 			 (" +
                "				((nvl(a.closingtransaction_id, 0) = 0)"
                + "           and "
                + "            a.artransactiontype_id in (select artransactiontype_id "
                + " from artransactiontype "
                + "                                    where typenumber = 1 or typenumber = 2 and debitcredit = 'D') "
                + " 			) or "
                + "          (a.closingtransaction_id is not null and "    +
				"				a.invoicenumber in ("
                + " select b.invoicenumber from artransaction b "
                + "								 where b.debitcredit = 'D' and "
                + "   									   b.billtocustomer_link_id = H.BILLTOCUSTOMER_LINK_ID and "
                + "   									   			                   b.businessunit_id = H.INVOICEBUSINESSUNIT_ID and "
                + "    "
                + "							  nvl(b.closingtransaction_id, 0) = 0 and "
                + "							  b.artransactiontype_id in "
                + " 								(select d.artransactiontype_id from artransactiontype d "
                + " 								                                where d.typenumber = 1 or d.typenumber = 2" +
                                                                           "                                        and d.debitcredit = 'D') "
                + "  "
                + "						) and "
                + " 						a.artransactiontype_id in "
                + " 							(select artransactiontype_id from artransactiontype "
                + " 							where (typenumber = 1 or typenumber = 2 or typenumber > 4 and debitcredit = 'D') or" +
                "                                   (typenumber = 4 and debitcredit = 'C')) "
                + " 			      ) " +
                "         )" +  "         AND H.INVOICEHEADER_ID = A.INVOICEHEADER_ID " +
                "         and H.invoicenumber = ? order by a.invoicenumber, a1.typenumber ";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, invoiceNumber);
            rs = stmt.executeQuery();
            al = new ArrayList();
            // Rows arrive ordered by invoice number, so all rows for one invoice are adjacent and
            // are folded into a single ARTransaction; -1 marks that no invoice has been seen yet.
            long no = -1;
            long id = - 1;
            double amount = 0;
            int typeNo = 0;
            ARTransaction artransaction;
            // Placeholder with ID -1 so that an empty result set adds nothing at the end: the
            // final add only happens when the ID is greater than zero.
            ARTransaction artrans = new ARTransaction(-1);
            while (rs.next())
            {
                id = rs.getLong(1);
                // A change of invoice number closes the previous group; the first row of the group
                // seeds the object and later rows of the same invoice only adjust it.
                if (no != id)
                {
                    // Skipped on the very first row, when the placeholder is still current and
                    // must not be added.
                    if (no != -1)
                    {
                    	al.add(artrans);
                    }

                    // add next debit row

                    no = id;
                    artransaction = new ARTransaction(-1);
                    artransaction.setInvoiceNumber(id);
                    artransaction.setTotalAppliedAmount(rs.getDouble(2));
                    artransaction.setAmount(rs.getDouble(3));

                    artransaction.setID(rs.getLong(4));
                    artransaction.setArtransactionDate(rs.getDate(5));
                    artransaction.setDebitCredit(rs.getString(6));
                    artransaction.setARTransactionType(new ARTransactionType(rs.getLong(7)));

                    // The ID variable is reused for the nullable route column; wasNull
                    // distinguishes a NULL route from a value of 0, which getLong also returns for
                    // NULL.
                    id = rs.getLong(8);

                    if (rs.wasNull())
                    {
                        artransaction.setRoute(null);
                    }
                    else
                    {
                        artransaction.setRoute(new Route(id));

                    }

                    artransaction.setPaymenttype(rs.getInt(9));
                    artransaction.setRemitIdentification(rs.getString(10));
                    artransaction.setIsOpen_YN("Y".equals(rs.getString(11)));

                    // Column 12 is a literal null in the select and is never read; column 13 holds
                    // the invoice header ID.
                    id = rs.getLong(13);

                    if (rs.wasNull())
                    {
                        artransaction.setInvoiceHeader(null);
                    }
                    else
                    {
                        artransaction.setInvoiceHeader(new InvoiceHeader(id));

                    }

                    // Discount starts at zero and is built up from the TOTALAPPLIEDAMOUNT of the
                    // non-type-1 rows of the same invoice.
                    artransaction.setDiscount(0);
                    artransaction.getARTransactionType().setTypeNumber(rs.getInt(14));
                	
                    artrans = artransaction;
                }
                else
                {
                    typeNo = rs.getInt(14);
                    amount = rs.getDouble(3);

                    // Within one invoice the largest amount wins, and the ID follows that row, so
                    // the returned ID belongs to the largest transaction in the group. For
                    // example, rows with amounts 100 and 120 leave amount 120 and the second row's
                    // ID.
                    if (artrans.getAmount() < amount)
                    {
                        artrans.setAmount(amount);
                        artrans.setID(rs.getLong(4));
                    }

                    // Only a type 1 row overwrites the date; every other type adds its applied
                    // amount to the discount. Because rows are ordered by type number, a type 1
                    // row, if present, comes before the others.
                    if (typeNo == 1)
                    {
                        artrans.setArtransactionDate(rs.getDate(5));
                    }
                    else
                    {
                        artrans.setDiscount(artrans.getDiscount() + rs.getDouble(2));
                    }
                }
            }

            // last one

            if (artrans.getID() > 0)
            {
            	al.add(artrans);
            }
        }
        catch (SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

                // Returns null rather than an empty list when an SQLException is passed to the
                // handler and that handler returns normally.
                return al;
    }

    /**
     * This function gets all open credit transactions for a particular customer
     *
     * @param customerLinkID : this parameter is the customer link for which you need to get all open credit transactions
     *
     * @return List containing the open credit transactions for particular customer
     */
    public List<ARTransaction> getOpenCreditARTransactions(long customerLinkID, boolean allBusinessUnits)
		throws ServerArchipelException
		{

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ARTransaction> result = null;
		try
		{

			// Open credits are rows with debit/credit 'C' and ISOPEN_YN = 'Y' whose type number is
			// 5, or type 2 when that check is added, or any type that is not predefined. The DESCR
			// column is the type description in the session language.
			final String sqlStatement =
			  "select A.INVOICENUMBER, A.TOTALAPPLIEDAMOUNT, A.AMOUNT, A.ARTRANSACTION_ID, A.BUSINESSUNIT_ID, "
			+ "       A.BILLTOCUSTOMER_LINK_ID, A.DELTOCUSTOMER_LINK_ID, A.ARTRANSACTIONDATE, A.DEBITCREDIT, A.ARTRANSACTIONTYPE_ID, "
			+ "       A.CURRENCY_ID, A.ROUTE_ID, A.PAYMENTTYPE, A.REMITIDENTIFICATION, A.REMARK, "
			+ "       A.TIMESTAMP, A.SYSTEMUSER_ID, A.REMITBATCH_ID, A.INVOICEHEADER_ID, "
			+ getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID()))
			+ "      DESCR, "
			+ "       REMITBATCH.BATCHNUMBER, CURRENCY.INVOICEAMOUNTDECIMALS, A.PAYMENTREFERENCE "
			+ "  from ARTRANSACTION A "
			+ "  left outer join REMITBATCH "
			+ "    on A.REMITBATCH_ID = REMITBATCH.REMITBATCH_ID "
			+ "  join ARTRANSACTIONTYPE A1 on A.ARTRANSACTIONTYPE_ID = A1.ARTRANSACTIONTYPE_ID "
			+ " join CURRENCY CURRENCY on CURRENCY.CURRENCY_ID = A.CURRENCY_ID "
			+ "where A.DEBITCREDIT = 'C' "
			+ "   and A.BILLTOCUSTOMER_LINK_ID = ? "
			+ (!allBusinessUnits ? " and A.BUSINESSUNIT_ID = ? " : " ")
			+ "   and (A1.TYPENUMBER = 5 " + getOrArTransactionType2Check("A1") + " or A1.PREDEFINED = 'N') " + getOriginalTransactionIDCheck()
			+ "   and A.ISOPEN_YN = 'Y' "
			+ " order by A.ARTRANSACTION_ID ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerLinkID);
			if ( ! allBusinessUnits )
			  stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();

			result = new ArrayList<ARTransaction>();

			// The same variable is reused for each nullable ID column; each read is followed by
			// wasNull so that NULL leaves the reference unset instead of creating an object with
			// ID 0.
			long idd = -1;
			while (rs.next())
			{
				// Column reads follow the select list order through idx; adding or moving a column
				// in the SQL means shifting every read after it.
				idx = 1;
				final ARTransaction artransaction = new ARTransaction(-1, null);
				artransaction.setInvoiceNumber(rs.getLong(idx++));

				artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
				artransaction.setAmount(rs.getDouble(idx++));
				artransaction.setID(rs.getLong(idx++));
				artransaction.setBusinessUnit(new DTOCodeDesc(rs.getLong(idx++), ""));

				artransaction.setBillToCustomerLinK(new DTOCustomer(rs.getLong(idx++)));
				idd = rs.getLong(idx++);

				if ( ! rs.wasNull() )
					artransaction.setDelToCustomerLink(new DTOCustomer(idd));

				artransaction.setArtransactionDate(rs.getDate(idx++));

				artransaction.setDebitCredit(rs.getString(idx++));
				idd = rs.getLong(idx++);
				artransaction.setARTransactionType(new ARTransactionType(idd));

				artransaction.setCurrency(new Currency(rs.getLong(idx++), false));
				idd = rs.getLong(idx++);
				if ( ! rs.wasNull() )
					artransaction.setRoute(new DTORoute(idd, 0));

				artransaction.setPaymenttype(rs.getInt(idx++));
				artransaction.setRemitIdentification(rs.getString(idx++));
				artransaction.setRemark(rs.getString(idx++));
				artransaction.setTimestamp(rs.getTimestamp(idx++));
				artransaction.setSystemUserID(rs.getLong(idx++));

				idd = rs.getLong(idx++);

				if ( ! rs.wasNull() )
					artransaction.setRemitBatch(new RemitBatch(idd, false));

				idd = rs.getLong(idx++);
				if ( ! rs.wasNull() )
					artransaction.setInvoiceHeader(new DTOInvoiceHeaderForCustomerFinancialDetails(idd));

				final List<DescriptionObject> allDescriptions = new ArrayList<DescriptionObject>();
				allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
				// The batch number is set only when a remit batch exists, but idx is still
				// advanced so that later columns stay aligned with the select list.
				if (artransaction.getRemitBatch() != null)
					artransaction.getRemitBatch().setBatchNumber(rs.getLong(idx));
				idx++;


				artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));

				artransaction.setPaymentReference(rs.getString(idx++));

				result.add(artransaction);
			}
		}
		catch (final SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return result;

    }

    /**
     * This function gets the cash applications, with their credit transactions, applied to a debit transaction
     *
     * @param arTransactionID: this parameter is the id of the debit transaction
     *
     * @return List containing the cash applications
     */
    public List<CashApplication> getCreditsForDebit(long arTransactionID) throws ServerArchipelException
    {
    	// Uses the session's current language for the transaction type description.
    	return getCreditsForDebit(arTransactionID, getSession().getCurrentLanguage().getID());
    }
    public List<CashApplication> getCreditsForDebit(long arTransactionID, long languageID)
            throws ServerArchipelException
    {

    	final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CashApplication> al = null;

        try
        {
        	// Returns one row per cash application whose debit side is the given transaction.
        	// Columns 15 and 17 are literal nulls that keep positions fixed and are never read.
        	final String sqlStatement = " select a.invoicenumber,\n" + "       a.totalappliedamount ,\n" +
                    "       a.amount,\n" + "       a.artransaction_id,\n" + "       a.businessunit_id,\n" +
                    "       a.billtocustomer_link_id,\n" + "       a.deltocustomer_link_id,\n" +
                    "       a.artransactiondate,\n" + "       a.debitcredit,\n" + "       a.artransactiontype_id,\n" +
                    "       a.currency_id,\n" + "       a.route_id,\n" + "       a.paymenttype,\n" +
                    "       a.remitidentification,\n" + "       null,\n" + "       a.remark,\n" + "       null,\n" +
                    "       a.timestamp,\n" + "       a.systemuser_id,\n" + "       a.remitbatch_id,\n" +
                    "       a.invoiceheader_id,\n" + "       a1.typenumber,\n" +
                    getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(languageID)) +
                    " DESCR, a1.factorydescription" + "        ,c.customernumber,\n" + "       c.name," +

            //  put cash application fields
                    "        ca.cashapplication_id, ca.applydate,\n" + "       ca.amount,\n" +
                    "       ca.unapplied_yn,       ca.applytimestamp,\n" + "       ca.applysystemuser_id,\n" +
                    "       ca.unapplydate,\n" + "       ca.unapplysystemuser_id,\n" + "       ca.unapplytimestamp,\n" +
                    "       ca.origin \n" + "  from artransaction a \n" +
                    "  left outer join customer_link c on c.customer_link_id =\n" +
                    "                                     a.billtocustomer_link_id,\n" +
                    " artransactiontype a1, cashapplication ca\n" + " where a.debitcredit = 'C'\n" +
                    "   and a.artransactiontype_id = a1.artransactiontype_id\n" +
                    "   and a.artransaction_id = ca.creditartransaction_id" + "   and ca.debitartransaction_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, arTransactionID);
            rs = stmt.executeQuery();
            // Returns an empty list when nothing is applied to the debit, and null when an
            // SQLException is handled without being rethrown.
            al = new ArrayList<CashApplication>();

            long idd = -1;
            ARTransaction artransaction = null;

            while (rs.next())
            {
            	final CashApplication ca = new CashApplication(-1);
                artransaction = new ARTransaction(-1);
                artransaction.setInvoiceNumber(rs.getLong(1));
                artransaction.setAmount(rs.getDouble(3));
                artransaction.setTotalAppliedAmount(rs.getDouble(2));
                idd = rs.getLong(4);
                artransaction.setID(idd);
                artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
                artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(6)));

                idd = rs.getLong(7);

                if (rs.wasNull())
                {
                    artransaction.setDelToCustomerLink(null);
                }
                else
                {
                    artransaction.setDelToCustomerLink(new CustomerLink(idd));
                }

                artransaction.setArtransactionDate(rs.getDate(8));
                artransaction.setDebitCredit(rs.getString(9));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(10)));
                artransaction.setCurrency(new Currency(rs.getLong(11)));
                idd = rs.getLong(12);

                if (rs.wasNull())
                {
                    artransaction.setRoute(null);
                }
                else
                {
                    artransaction.setRoute(new Route(idd));
                }

                artransaction.setPaymenttype(rs.getInt(13));
                artransaction.setRemitIdentification(rs.getString(14));
                artransaction.setRemark(rs.getString(16));
                artransaction.setTimestamp(rs.getTimestamp(18));
                artransaction.setSystemUserID(rs.getLong(19));

                idd = rs.getLong(20);

                if (rs.wasNull())
                {
                    artransaction.setRemitBatch(null);
                }
                else
                {
                    artransaction.setRemitBatch(new RemitBatch(idd));
                }

                idd = rs.getLong(21);

                if (rs.wasNull())
                {
                    artransaction.setInvoiceHeader(null);
                }
                else
                {
                    artransaction.setInvoiceHeader(new InvoiceHeader(idd));
                }

                artransaction.setDiscount(0);

               final ArrayList allDescriptions = new ArrayList();
                allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(23)));
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                artransaction.getARTransactionType().setFactoryDescription(rs.getString(24));

                ((CustomerLink) (artransaction.getBillToCustomerLinK())).setCustomerNumber(rs.getLong(25));
                ((CustomerLink) (artransaction.getBillToCustomerLinK())).setName(rs.getString(26));

                // Cash application fields start after the 26 credit transaction columns.
                int idx = 27;
                ca.setID(rs.getLong(idx++));
                ca.setApplyDate(rs.getDate(idx++));
                ca.setAmount(rs.getDouble(idx++));
                // Only a 'Y', in either case, marks the application as unapplied; NULL or any
                // other value reads as applied.
                ca.setUnapplied_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
                ca.setApplyTimestamp(rs.getTimestamp(idx++));
                ca.setApplySystemUserID(rs.getLong(idx++));
                ca.setUnapplyDate(rs.getDate(idx++));
                ca.setUnapplySystemUserID(rs.getLong(idx++));
                ca.setUnapplyTimestamp(rs.getTimestamp(idx++));
                ca.setOrigin(rs.getByte(idx++));

                ca.setCreditARTransaction(artransaction);

                al.add(ca);
            }
        }
        catch (final SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

                return al;
    }

    /**
     * This function gets the debits for a credit in the current business unit
     *
     * @param paymentID: this is the id of the payment
     * @param custID: this is the customer id
     *
     * @return List of type CashApplication
     */
    public List<CashApplication> getDebitsForCredit(long paymentID, long custID, String remitID, Date date)
        throws ServerArchipelException
    {
      // Narrows the lookup to the session's current business unit.
      return getDebitsForCredit(paymentID, custID, remitID, date, getSession().getCurrentBusinessUnit().getID());
    }

	@Override
	/**
	 * Get all debit ARTransactions which are applied to the credit
	 * ARTransaction paymentID, optionally restricted to a business unit
	 * (businessUnitID -1 means no restriction).
	 */
	public List<CashApplication> getDebitsForCredit(long paymentID, long custID, String remitID, Date date, long businessUnitID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CashApplication> al = null;
		try {
			
			// Only debit transactions linked through cash applications still applied count; the
			// type description is selected in the session's current language, so the result
			// depends on who calls.
			String sqlStatement = ""
					+ "select A.ARTRANSACTION_ID,\n"
					+ "       A.INVOICENUMBER,\n"
					+ "       A.TOTALAPPLIEDAMOUNT,\n"
					+ "       A.AMOUNT,\n"
					+ "       A.BUSINESSUNIT_ID,\n"
					+ "       A.BILLTOCUSTOMER_LINK_ID,\n"
					+ "       A.DELTOCUSTOMER_LINK_ID,\n"
					+ "       C.CUSTOMERNUMBER,\n"
					+ "       C.NAME,\n"
					+ "       A.ARTRANSACTIONDATE,\n"
					+ "       A.DEBITCREDIT,\n"
					+ "       A.CURRENCY_ID,\n"
					+ "       A.ROUTE_ID,\n"
					+ "       A.PAYMENTTYPE,\n"
					+ "       A.REMITIDENTIFICATION,\n"
					+ "       A.REMARK,\n"
					+ "       A.TIMESTAMP,\n"
					+ "       A.SYSTEMUSER_ID,\n"
					+ "       A.REMITBATCH_ID,\n"
					+ "       A.INVOICEHEADER_ID,\n"
					+ "       IH.PARENTINVOICEHEADER_ID,\n"
					+ "       A.ARTRANSACTIONTYPE_ID,\n"
					+ "       A1.TYPENUMBER,\n"
					+ getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID()))
					+ " DESCR,"
					+ "        A.ISOPEN_YN,\n"
					+ "       CA.CASHAPPLICATION_ID,\n"
					+ "       CA.APPLYDATE,\n"
					+ "       CA.AMOUNT,\n"
					+ "       CA.UNAPPLIED_YN,\n"
					+ "       CA.APPLYTIMESTAMP,\n"
					+ "       CA.APPLYSYSTEMUSER_ID,\n"
					+ "       CA.UNAPPLYDATE,\n"
					+ "       CA.UNAPPLYSYSTEMUSER_ID,\n"
					+ "       CA.UNAPPLYTIMESTAMP,\n"
					+ "       CA.ORIGIN\n"
					+ "    from ARTRANSACTION A\n"
					+ "  left outer join CUSTOMER_LINK C\n"
					+ "    on C.CUSTOMER_LINK_ID = A.DELTOCUSTOMER_LINK_ID\n"
					+ "  left outer join INVOICEHEADER IH\n"
					+ "    on IH.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n"
					+ "  join ARTRANSACTIONTYPE A1\n"
					+ "    on A.ARTRANSACTIONTYPE_ID = A1.ARTRANSACTIONTYPE_ID\n"
					+ "  join CASHAPPLICATION CA\n"
					+ "    on A.ARTRANSACTION_ID = CA.DEBITARTRANSACTION_ID\n"
					+ " where A.DEBITCREDIT = 'D'\n"
					+ "   and CA.UNAPPLIED_YN = 'N'\n"
					+ "   and CA.CREDITARTRANSACTION_ID = ? "
					+ ((businessUnitID != -1) ? " and A.BUSINESSUNIT_ID = ? " : "")
					+ " order by A.INVOICENUMBER, A1.TYPENUMBER ";
			
			
			// Parameters are bound in clause order: the payment ID first, then the business unit
			// only when the filter was appended to the SQL.
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, paymentID);
			if (businessUnitID != -1) {
				stmt.setLong(idx++, businessUnitID);	
			}
			
			rs = stmt.executeQuery();
			al = new ArrayList<CashApplication>();
			while (rs.next()) {
				idx = 1;
				ARTransaction artransaction = new ARTransaction(rs.getLong(idx++));
				artransaction.setInvoiceNumber(rs.getLong(idx++));
				artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
				artransaction.setAmount(rs.getDouble(idx++));
				artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
				// Because of the outer join, the deliver-to link can be null; its customer number
				// and name are then skipped too, so the next read lands on the transaction date
				// column.
				long id = rs.getLong(idx++);
				if( !rs.wasNull() )
				{
					artransaction.setDelToCustomerLink(new CustomerLink(id));
					((CustomerLink)artransaction.getDelToCustomerLink()).setCustomerNumber(rs.getLong(idx++));
					((CustomerLink)artransaction.getDelToCustomerLink()).setName(rs.getString(idx++));
				}else
				{
					// Skips the customer number and name columns, which are not read when there is
					// no deliver-to link.
					idx += 2;
				}
				artransaction.setArtransactionDate(rs.getDate(idx++));
				artransaction.setDebitCredit(rs.getString(idx++));
				artransaction.setCurrency(new Currency(rs.getLong(idx++)));
				id = rs.getLong(idx++);
				if( !rs.wasNull() )
				{
					artransaction.setRoute(new Route(id));
				}
				artransaction.setPaymenttype(rs.getInt(idx++));
				artransaction.setRemitIdentification(rs.getString(idx++));
				artransaction.setRemark(rs.getString(idx++));
				artransaction.setTimestamp(rs.getTimestamp(idx++));
				artransaction.setSystemUserID(rs.getLong(idx++));
				id = rs.getLong(idx++);
				if( !rs.wasNull() )
				{
					artransaction.setRemitBatch(new RemitBatch(id));
				}
				// The parent invoice header is only read when an invoice header exists; otherwise
				// its column is skipped so the index stays aligned.
				id = rs.getLong(idx++);
				if( !rs.wasNull() )
				{
					artransaction.setInvoiceHeader(new InvoiceHeader(id));
					// A null parent invoice header is stored as -1.
					id = rs.getLong(idx++);
					((InvoiceHeader)artransaction.getInvoiceHeader()).setParentInvoiceHeaderID(rs.wasNull() ? -1 : id);
				}else
				{
					++idx;
				}
				artransaction.setARTransactionType( new ARTransactionType(rs.getLong(idx++)));
				artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
				ArrayList allDescriptions = new ArrayList();
				allDescriptions.add( new DescriptionObject('U',getSession().getCurrentLanguage(), rs.getString(idx++)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
				artransaction.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
				CashApplication ca = new CashApplication(rs.getLong(idx++));
				ca.setApplyDate(rs.getDate(idx++));
				ca.setAmount(rs.getDouble(idx++));
				ca.setUnapplied_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
				ca.setApplyTimestamp(rs.getTimestamp(idx++));
				ca.setApplySystemUserID(rs.getLong(idx++));
				ca.setUnapplyDate(rs.getDate(idx++));
				ca.setUnapplySystemUserID(rs.getLong(idx++));
				ca.setUnapplyTimestamp(rs.getTimestamp(idx++));
				ca.setOrigin(rs.getByte(idx++));
				ca.setDebitARTransaction(artransaction);
				al.add(ca);
			}
		}
		catch (SQLException e) {
			// On SQL errors the handler is called and the method goes on; the returned list may
			// then be null if the failure came before it was created.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	* Purpose: Gets write Off Transaction.
	* 
	*/
	public ArrayList getWriteOffTransaction(long artransactionID, boolean findDebitTrans) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ARTransaction artransaction = null;
		ArrayList ar = new ArrayList();
		try {
			// Write-offs are credits or debits (per findDebitTrans) applied to the given debit, of
			// a non-predefined type, and not being their own original transaction.
			String sqlStatement = " SELECT WRITEOFF.ARTRANSACTION_ID \n"
							    + "          FROM CASHAPPLICATION   CA, \n"
							    + "                ARTRANSACTION     WRITEOFF, \n"
							    + "                ARTRANSACTIONTYPE ARTYPE  \n"
							    + "          WHERE WRITEOFF.ARTRANSACTION_ID = CA.CREDITARTRANSACTION_ID  \n"
							    + "            AND CA.UNAPPLIED_YN = 'N'  \n"
							    + "            AND ARTYPE.ARTRANSACTIONTYPE_ID = WRITEOFF.ARTRANSACTIONTYPE_ID  \n"
							    + "            AND ARTYPE.PREDEFINED = 'N'  \n"
							    + "            AND WRITEOFF.ARTRANSACTION_ID <> WRITEOFF.ORIGINALTRANSACTION_ID  \n"
							    + "            AND CA.DEBITARTRANSACTION_ID = ?  \n"
							    + "            AND WRITEOFF.DEBITCREDIT = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artransactionID);
			stmt.setString(2, (findDebitTrans ? "D" : "C"));
			rs = stmt.executeQuery();

			while (rs.next()) {
				artransaction = new ARTransaction(rs.getLong(1));
				// Each hit is fully loaded with a separate query, one per row.
				load(artransaction);
				ar.add(artransaction);
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return ar;
	}
	
	
	/**
	* Purpose: Gets the debit transactions applied to the given credit
	* transaction, with the apply date and applied amount.
	* 
	*/
	public ArrayList getAppliedDebits(long artransactionID, long remitbatchID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		try {
			// Without the newline, the amount column runs straight into the FROM keyword, so the
			// leading spaces of the next string are what keep the SQL valid.
			String sqlStatement = "SELECT D.ARTRANSACTION_ID \n"
				+ ",CA.APPLYDATE "
				+ ",CA.AMOUNT"
				+ "              FROM ARTRANSACTION   D, \n"
				+ "                 CASHAPPLICATION CA \n"
				+ "           WHERE D.ARTRANSACTION_ID = CA.DEBITARTRANSACTION_ID\n"
				+ "             AND CA.CREDITARTRANSACTION_ID = ? \n"
				+ "             AND CA.UNAPPLIED_YN = 'N' \n";	
			// A remit batch ID of zero or less means no batch filter; the same check decides below
			// whether a second parameter is bound.
			if (remitbatchID > 0){
				sqlStatement += " AND D.REMITBATCH_ID = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artransactionID);
			if (remitbatchID > 0){
				stmt.setLong(2, remitbatchID);
			}
			rs = stmt.executeQuery();
			data = new ArrayList();
			while (rs.next()) {
				ARTransaction artransaction = new ARTransaction(rs.getLong(1));
				// The loaded transaction is then given the apply date and amount of this
				// particular cash application, which load does not provide.
				load(artransaction);
				artransaction.setLastApplyDate(rs.getDate(2));
				artransaction.setAppliedAmount(rs.getDouble(3));
				data.add(artransaction);
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}
@Override
	public ArrayList getAllOpenTransactions(long billToCustomerLinkID, Date cutOffDate) throws ServerArchipelException {
		return getAllOpenTransactions(billToCustomerLinkID, cutOffDate, false, false);
	}

	/**
	 * Passing -1 as the deliver-to ID means no deliver-to filter.
	 */
	public ArrayList getAllOpenTransactions(long billToCustomerLinkID, Date cutOffDate, boolean isAmm, boolean isStatementGeneration) throws ServerArchipelException {
		return getAllOpenTransactions(billToCustomerLinkID, -1, cutOffDate, isAmm, isStatementGeneration);
	}

	public ArrayList getAllOpenTransactions(long billToCustomerLinkID, long delTocustomerLinkID, Date cutOffDate, boolean isAmm, boolean isStatementGeneration) throws ServerArchipelException {
		return getAllOpenTransactions(billToCustomerLinkID, delTocustomerLinkID, cutOffDate, isAmm, false, isStatementGeneration);
	}
	
	/**
	 * The cutOffDate can be null if we do not want to use it in the select statement.
	 */
	@Override
	public ArrayList getAllOpenTransactions(long billToCustomerLinkID, long delTocustomerLinkID, Date cutOffDate, boolean isAmm, boolean hasPeriodStatment, boolean isStatementGeneration) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		try {
			
			// The billing info table is joined only when a period statement or statement
			// generation needs it; type number 2 is excluded, and only top-level or self-parented
			// transactions are returned.
			String sqlStatement = "select a.artransaction_id, a.debitcredit, a.artransactiontype_id, a.artransactiondate,        a.remitidentification, a.invoicenumber, a.deltocustomer_link_id, a.amount,       ihex.invoiceheader_id, ihex.paymenttermsduedate, a.totalappliedamount from  " +
					
			((hasPeriodStatment || isStatementGeneration)? "customerbillinginfo cbi , " :  " ") +
					" artransaction a    " +
					" left outer join invoiceheaderextrainfo ihex on a.invoiceheader_id = ihex.invoiceheader_id, " +
					" ARTRANSACTIONTYPE ARTYPE" +
					" where a.isOpen_yn = 'Y' and a.ARTRANSACTIONTYPE_ID = ARTYPE.ARTRANSACTIONTYPE_ID and ARTYPE.typenumber <> 2 and " +
					
					(isStatementGeneration ? "cbi.sendstatement <> 4 and cbi.customer_id = ? and " : " ") +
			 		"(nvl(a.parentartransaction_id, 0) = 0 or a.parentartransaction_id = a.artransaction_id) ";
			
			// For AMM the single customer parameter filters on the deliver-to link; otherwise it
			// filters on the bill-to link, with an optional deliver-to filter.
			sqlStatement += addCheckBillToDelToCustumer(delTocustomerLinkID, isAmm);

			if (cutOffDate != null) sqlStatement += "and a.artransactiondate <= ? ";
			
			if (hasPeriodStatment) sqlStatement += "and a.artransactiondate > cbi.statementcutoffdate and  a.billtocustomer_link_id = cbi.customer_id and a.debitcredit = 'D'";
				
			// Binding order must match the appended clauses: customer, optional deliver-to,
			// statement customer, cut-off date. The period statement clause adds no parameter.
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			// With isAmm set, this bill-to ID is compared against the deliver-to column.
			stmt.setLong(idx++, billToCustomerLinkID);
			// Must stay in step with the condition in addCheckBillToDelToCustumer. With isAmm and
			// a positive deliver-to ID, a parameter is bound that the SQL does not contain.
			if (delTocustomerLinkID > 0) {
				stmt.setLong(idx++, delTocustomerLinkID);
			}
			if (isStatementGeneration) stmt.setLong(idx++, billToCustomerLinkID);
			if (cutOffDate != null) stmt.setDate(idx++, cutOffDate);
			
			
			rs = stmt.executeQuery();
			data = new ArrayList();
			long id = -1;
			while (rs.next()) {
				idx = 1;
				ARTransaction artransaction = new ARTransaction(rs.getLong(idx++));
				artransaction.setDebitCredit(rs.getString(idx++));
				artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
				artransaction.setArtransactionDate(rs.getDate(idx++));
				artransaction.setRemitIdentification(rs.getString(idx++));
				artransaction.setInvoiceNumber(rs.getLong(idx++));
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					artransaction.setDelToCustomerLink(null);
				}
				else {
					artransaction.setDelToCustomerLink(new CustomerLink(id));
				}
				artransaction.setAmount(rs.getDouble(idx++));
				long invoiceHeaderId = rs.getLong(idx++);
				// Without an invoice header, its due date column is skipped so the applied amount
				// is read from the last column.
				if (rs.wasNull()) {
					artransaction.setInvoiceHeader(null);
					idx++;
				}
				else {
					artransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId));
					((InvoiceHeader)artransaction.getInvoiceHeader()).setPaymentTermsDueDate(rs.getDate(idx++));
				}
				artransaction.setTotalAppliedAmount(rs.getDouble(idx));
				data.add(artransaction);
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}
	
	/**
	 * Returns the customer filter that decides how many customer parameters the caller must bind:
	 * one for AMM, one or two otherwise.
	 */
	private String addCheckBillToDelToCustumer(long delTocustomerLinkID, boolean isAmm){
		String sqlStatement = "";
		if (isAmm) {
			sqlStatement = sqlStatement + "and a.deltocustomer_link_id = ? ";
		} else {
			sqlStatement = sqlStatement + "and a.billtocustomer_link_id = ? ";
			if (delTocustomerLinkID > 0) sqlStatement = sqlStatement + "and a.deltocustomer_link_id = ? ";
		}
		return sqlStatement;
	}
	
	@Override
	/**
	 * Returns the transactions of the bill-to customer whose invoices were
	 * finalized between the two given dates and that are not yet on a statement.
	 */
	public ArrayList<ARTransaction> getAllTransactionsPreviousMonth(long billToCustomerLinkID, Date prevMonthFirstDay, Date currentMonthFirstDay) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ARTransaction> transactions = new ArrayList<ARTransaction>();
		try {
			// The date range is half-open: finalized on or after the first day of the previous
			// month and before the first day of the current month. Rows already on a statement
			// line are left out.
			String sqlStatement = ""
					+ "select a.artransaction_id, "
					+ "a.debitcredit, "
					+ "a.artransactiontype_id, "
					+ "a.artransactiondate, "
					+ "a.remitidentification, "
					+ "a.invoicenumber, "
					+ "a.deltocustomer_link_id, "
					+ "a.amount, "
					+ "a.totalappliedamount "
					+ "from   invoiceheader ih "
					+ "     inner join artransaction a on ih.invoiceheader_id = a.invoiceheader_id, "
					+ " customerbillinginfo cbi "
					+ "where ih.documentType = 1 "
					+ "and ih.finalizationTimestamp >= ? "
					+ "and ih.finalizationTimestamp < ? "
					+ "and cbi.sendstatement = 4 "
					+ "and cbi.customer_id = ? "
					+ "and a.billtocustomer_link_id = ? "
					+ "and NOT EXISTS (select stl.statementline_id from statementline stl where stl.artransaction_id = a.artransaction_id) ";
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			// The billing info customer and the bill-to link get the same ID, so the statement
			// setting checked is that customer's own.
			stmt.setDate(idx++, prevMonthFirstDay);
			stmt.setDate(idx++, currentMonthFirstDay);
			stmt.setLong(idx++, billToCustomerLinkID);
			stmt.setLong(idx, billToCustomerLinkID);
			rs = stmt.executeQuery();
			
			long id = -1;
			while (rs.next()) {
				idx = 1;
				ARTransaction artransaction = new ARTransaction(rs.getLong(idx++));
				artransaction.setDebitCredit(rs.getString(idx++));
				artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
				artransaction.setArtransactionDate(rs.getDate(idx++));
				artransaction.setRemitIdentification(rs.getString(idx++));
				artransaction.setInvoiceNumber(rs.getLong(idx++));
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					artransaction.setDelToCustomerLink(null);
				}
				else {
					artransaction.setDelToCustomerLink(new CustomerLink(id));
				}
				artransaction.setAmount(rs.getDouble(idx++));
				artransaction.setTotalAppliedAmount(rs.getDouble(idx));
				transactions.add(artransaction);
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return transactions;
	}
	
	@Override
	/**
	 * Closes the given AR transactions: each becomes its own closing
	 * transaction and is linked to the given invoice header.
	 */
	public void closeTransactions(ArrayList arTransactions, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// One timestamp is shared by every row in this call.
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		
		try {
			// Null or empty input returns before any statement is prepared.
			if (arTransactions == null || arTransactions.isEmpty())
			{
				return;
			}
			// Setting the closing transaction to the row's own ID marks each transaction as closed
			// by itself.
			String sqlStatement = "update ARTRANSACTION set CLOSINGTRANSACTION_ID = ARTRANSACTION_ID, INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARTRANSACTION_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			
			Iterator it = arTransactions.iterator();
			while (it.hasNext()) {
				ARTransaction arTrans = (ARTransaction)it.next();
				// invoiceHeader must not be null once there is at least one transaction.
				stmt.setLong(1, invoiceHeader.getID());
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, arTrans.getID());
				// One update runs per transaction, with no batching; a failure stops the loop, and
				// rows already updated are left to the surrounding transaction.
				stmt.executeUpdate();
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

    /**
     * On SQLException the handler is called and, if it returns, the rows read so far are returned;
     * an empty list means no open items were found.
     */
    public ArrayList<ARTransaction> getOutstandCashDelayTransactions(long billToCustomerLinkID, long dellToCustomerLinkID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ARTransaction> data = new ArrayList<ARTransaction>();
        boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
        try {
            // Returns open credits of type 1 or 5 and open debits of type 1 whose applied total
            // still differs from the amount. The rows are locked with FOR UPDATE, so the caller's
            // transaction holds them until commit or rollback.
            String sqlStatement =
                    "select AR.ARTRANSACTION_ID, AR.INVOICENUMBER, AR.AMOUNT, " +
                    "AR.ARTRANSACTIONDATE, ARTYPE.CODE, AR.DEBITCREDIT, AR.TOTALAPPLIEDAMOUNT , (select IH.REALCOLLECTIONTYPE from INVOICEHEADER IH where IH.INVOICEHEADER_ID = AR.INVOICEHEADER_ID)" +
                    "from ARTRANSACTION AR, ARTRANSACTIONTYPE ARTYPE " +
                    "where (" +
                    "(" + (hasUNFCUSTOM ? " AR.DELTOCUSTOMER_LINK_ID = ?" : " AR.BILLTOCUSTOMER_LINK_ID = ?") + "and ARTYPE.DEBITCREDIT = 'C' and " +
                    "(ARTYPE.TYPENUMBER = 1  or (ARTYPE.TYPENUMBER = 5 ))) or " +
                    "(AR.DELTOCUSTOMER_LINK_ID = ? and ARTYPE.DEBITCREDIT = 'D' and " +
                    "(ARTYPE.TYPENUMBER = 1 ))) " +
                    "and AR.BUSINESSUNIT_ID = ? " +
                    "and AR.ARTRANSACTIONTYPE_ID = ARTYPE.ARTRANSACTIONTYPE_ID " +
                    "and " +
                    " (AR.ISOPEN_YN = 'Y' " +
                    "and AR.TOTALAPPLIEDAMOUNT != AR.AMOUNT) " +
                    "for update of AR.ARTRANSACTION_ID";
            stmt = con.prepareStatement(sqlStatement);
            // With UNFCUSTOM the credit half of the filter matches on the delivery-to link instead
            // of the bill-to link, so the first parameter must follow the same flag as the SQL
            // text built above; swapping only one of them would bind the wrong customer.
            stmt.setLong(1, (hasUNFCUSTOM ? dellToCustomerLinkID : billToCustomerLinkID));
            stmt.setLong(2, dellToCustomerLinkID);
            stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
            // The scalar subquery yields SQL NULL when the transaction has no invoice header, and
            // getInt then reads that as 0 for the real collection type.
            rs = stmt.executeQuery();

            while (rs.next()) {
                ARTransaction arTrans = new ARTransaction(rs.getLong(1));
                arTrans.setInvoiceNumber(rs.getLong(2));
                arTrans.setAmount(rs.getDouble(3));
                arTrans.setArtransactionDate(rs.getDate(4));
                arTrans.setARTransactionType(new ARTransactionType());
                arTrans.getARTransactionType().setCode(rs.getString(5));
                arTrans.setDebitCredit(rs.getString(6));
                arTrans.setTotalAppliedAmount(rs.getDouble(7));
                arTrans.setInvoiceHeader(new InvoiceHeader());
                ((InvoiceHeader) arTrans.getInvoiceHeader()).setRealCollectionType(rs.getInt(8));

                data.add(arTrans);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;
    }

    public boolean isPaymentReversed(long arTransactionID) throws ServerArchipelException {
        boolean isPaymentReversed = false;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    " SELECT CA.CASHAPPLICATION_ID \n" +
                    "  FROM CASHAPPLICATION   CA, \n" +
                    "       ARTRANSACTION     AR, \n" +
                    "       ARTRANSACTIONTYPE ARTYPE \n" +
                    " WHERE AR.ARTRANSACTIONTYPE_ID = ARTYPE.ARTRANSACTIONTYPE_ID \n" +
                    "   AND ARTYPE.USAGE = ? \n" +
                    "   AND CA.CREDITARTRANSACTION_ID = ? \n" +
                    "   AND CA.UNAPPLIED_YN = 'N' \n" +
                    "   AND CA.DEBITARTRANSACTION_ID = AR.ARTRANSACTION_ID \n" +
                    "   AND AR.DEBITCREDIT = 'D' ";
            stmt = con.prepareStatement(sqlStatement);

            // Usage 4 picks the debit transaction type that neutralizes a payment. A still-applied
            // cash application from the payment to such a debit means the payment has already been
            // reversed.
            stmt.setInt(1, 4);
            stmt.setLong(2, arTransactionID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                long id = rs.getLong(1);
                // Only the first matching row is checked, and an ID of 0 or below counts as not
                // reversed.
                if (!rs.wasNull()) {
                    isPaymentReversed = (id > 0);
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return isPaymentReversed;
    }

    /**
     * Creates a new debit of the given type for the full payment amount, dated today, then applies
     * the payment to it. The debit is stored first so that its generated ID exists before the cash
     * application refers to it.
     */
    public void reversePayment(long artransactionID, long transactionTypeID, boolean recordNsfFee, String remark) throws ServerArchipelException {

        ARTransaction cat = new ARTransaction(artransactionID);
        loadInfo(cat);

        Date cDate = new Date(System.currentTimeMillis());

        ARTransaction undoTrans = new ARTransaction();
        undoTrans.setBusinessUnit(cat.getBusinessUnit());
        undoTrans.setBillToCustomerLinK(cat.getBillToCustomerLinK());
        undoTrans.setDelToCustomerLink(null);
        undoTrans.setArtransactionDate(cDate);
        undoTrans.setDebitCredit("D");
        undoTrans.setARTransactionType(new ARTransactionType(transactionTypeID));
        undoTrans.setCurrency(cat.getCurrency());
        undoTrans.setAmount(cat.getAmount());
        undoTrans.setRoute(null);
        undoTrans.setPaymenttype(cat.getPaymenttype());
        undoTrans.setRemitIdentification(cat.getRemitIdentification());
        undoTrans.setInvoiceNumber(0);
        undoTrans.setRemark(remark);
        undoTrans.setRemitBatch(null);
        undoTrans.setInvoiceHeader(null);
        undoTrans.setExportStatus(0);
        undoTrans.setARBalance(null);
        undoTrans.setParentARTransaction(null);
        undoTrans.setClientLink(null);
        undoTrans.setCommissionCalculated(false);
        undoTrans.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
        undoTrans.setOriginalArtransaction(cat.getOriginalArtransaction());
        // Origin 6 marks this debit as created by a payment reversal.
        undoTrans.setOrigin(6);

        long id = create(undoTrans);
        undoTrans.setID(id);

        reversePayment(cat, undoTrans, cDate, recordNsfFee, remark, true);
    }

    public void reversePayment(long artransactionID, ARTransaction neutralizingARTrans, Date cDate) throws ServerArchipelException {
        try {
            ARTransaction cat = new ARTransaction(artransactionID);
            loadInfo(cat);

            // The neutralizing debit takes the payment's full amount, so the cash application
            // created later clears the payment exactly.
            neutralizingARTrans.setAmount(cat.getAmount());
            store(neutralizingARTrans);

            reversePayment(cat, neutralizingARTrans, cDate, false, null, false);
        } catch (Exception e) {
            if (e instanceof ReversePaymentException) {
                throw (ReversePaymentException) e;
            } else {//normal catch from all other exceptions
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * The order matters: every existing application of the payment is unapplied first, and only
     * then is the payment applied in full to the neutralizing debit. Reversing these steps would
     * leave the payment over-applied.
     */
    public void reversePayment(ARTransaction payment, ARTransaction neutralizingARTrans, Date cDate,
            boolean recordNsfFee, String remark, boolean calledFromCashApp) throws ServerArchipelException {
        // Stays -1 unless a duplicate NSF fee is found. The exception is thrown only after the
        // credit card status has been updated, so the reversal itself is still completed.
        int throwReversePaymentExceptionType = -1;// 1 means an nsf fee invoice already exists
        try {
            unapplyPayment(payment.getID(), remark);

            Timestamp timestampcDate = new Timestamp(cDate.getTime());
            long currentSystemUserID = getSession().getSysUserProfile().getID();
            CashApplication caUndo = new CashApplication();
            caUndo.setCreditARTransaction(payment);
            caUndo.setDebitARTransaction(neutralizingARTrans);
            caUndo.setApplyDate(cDate);
            caUndo.setApplyTimestamp(timestampcDate);
            caUndo.setApplySystemUserID(currentSystemUserID);
            // The amount equals the whole payment amount, not the amount that was previously
            // applied.
            caUndo.setAmount(payment.getAmount());
            caUndo.setUnapplyDate(null);
            caUndo.setUnapplyTimestamp(null);
            caUndo.setUnapplySystemUserID(-1L);
            caUndo.setUnapplied_YN(false);
            caUndo.setOrigin((byte) 1);
            genericCreate(caUndo);

            if (recordNsfFee) {//create nsf fee
                ARTransactionType nsfFeeTransType = pdARTransactionType.getARTransactionTypeForUsage(5, null, -1L);

                // A missing NSFFEE setting gives a fee of 0 rather than an error, so an NSF fee
                // debit with amount 0 is still created.
                Float f = systemSettingsAndModulesMgr.getFloatSettingValue("NSFFEE");
                float nsfFeeSysSetting = (f == null ? 0.0f : f.floatValue());

                ARTransaction nsfFee = new ARTransaction();
                nsfFee.setBusinessUnit(getSession().getCurrentBusinessUnit());
                nsfFee.setBillToCustomerLinK(payment.getBillToCustomerLinK());
                nsfFee.setDelToCustomerLink(null);
                nsfFee.setArtransactionDate(cDate);
                nsfFee.setDebitCredit("D");
                nsfFee.setARTransactionType(nsfFeeTransType);
                nsfFee.setCurrency(payment.getCurrency());
                nsfFee.setAmount(nsfFeeSysSetting);
                nsfFee.setRoute(null);
                nsfFee.setPaymenttype(payment.getPaymenttype());
                nsfFee.setRemitIdentification(payment.getRemitIdentification());
                nsfFee.setInvoiceNumber(0);
                nsfFee.setRemark(remark);
                nsfFee.setRemitBatch(null);
                nsfFee.setInvoiceHeader(null);
                nsfFee.setExportStatus(0);
                nsfFee.setARBalance(null);
                nsfFee.setParentARTransaction(null);
                nsfFee.setClientLink(null);
                nsfFee.setCommissionCalculated(false);
                nsfFee.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
                nsfFee.setIsOpen_YN(true);

                // getUnique looks for an existing fee with the same attributes. When one is found,
                // no second fee is created and the caller gets ReversePaymentException type 1.
                long existingNsfFeeID = getUnique(nsfFee);

                if (existingNsfFeeID > 0) {
                    throwReversePaymentExceptionType = 1;
                } else {
                    long id = create(nsfFee);
                    nsfFee.setID(id);
                }
            }

            CreditCardTransaction cct = null;
            if (hasCreditCardInterface()) {
                try {
                    // A lookup failure is only logged, so a reversal never fails because of the
                    // card gateway; in that case cct stays null and the status update is skipped.
                    cct = billingService.findCreditCardTransaction(payment.getID());
                } catch (ServerArchipelException e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }

                if (cct != null) {
                    // Payment types 12 and 13 reset the card transaction to status 0 with a
                    // reversal note. For other types, only statuses 0 and 3 move to 4.
                    if (payment.getPaymenttype() == 13 || payment.getPaymenttype() == 12) {
                        pdCreditCardTrans.updateCreditCardTransactionStatus(cct.getID(), 0, null, "Successful Transaction Reversed", 0.0);
                    } else if (cct.getStatus() == 0 || cct.getStatus() == 3) {
                        pdCreditCardTrans.updateCreditCardTransactionStatus(cct.getID(), 4);
                    }
                }
            }

            if (throwReversePaymentExceptionType > 0) {
                throw new ReversePaymentException(throwReversePaymentExceptionType);
            }
        } catch (Exception e) {
            // ReversePaymentException is rethrown unchanged so the caller can read its type. Every
            // other exception goes to the central handler.
            if (e instanceof ReversePaymentException) {
                throw (ReversePaymentException) e;
            } else {//normal catch from all other exceptions
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    /**
     * @param artransactionID
     * @param debitTransWithNeutralizingWriteOffs A map of debit transaction ID to a map with a credit write-off
     * ARTransaction as key and the ARTransactionType to be used for its neutralizing debit as value.
     * @throws ServerArchipelException
     */
    public void unapplyPayment(long artransactionID, HashMap debitTransWithNeutralizingWriteOffs) throws ServerArchipelException {
        unapplyPayment(artransactionID, null, debitTransWithNeutralizingWriteOffs);
    }

    /**
     * @param artransactionID
     * @param newRemark
     * @throws Exception
     */
    public void unapplyPayment(long artransactionID, String newRemark) throws Exception {
        unapplyPayment(artransactionID, newRemark, null);
    }

    /**
     * Unapplies all cash applications of the given payment and neutralizes the listed write-offs.
     * @param artransactionID
     * @throws ServerArchipelException
     */
    private void unapplyPayment(long artransactionID, String newRemark, HashMap debitTransWithNeutralizingWriteOffs) throws ServerArchipelException {
        ARTransaction artrans = new ARTransaction(artransactionID);
        loadInfo(artrans);
                
        // A null or blank remark keeps the stored remark.
        if (newRemark != null && !"".equals(newRemark.trim())) {
            artrans.setRemark(newRemark);
        }

        artrans.setOrigin(getOriginValue(artrans));
        // For a credit of type ID 6 paid with payment type 14, the delivery-to link is cleared
        // before the payment is stored.
        if (("C".equals(artrans.getDebitCredit()) &&
                (artrans.getARTransactionType().getID() == 6L))) {
            if (artrans.getPaymenttype() == 14) {
                artrans.setDelToCustomerLink(null);
            }
        }

        store(artrans);
        
        ArrayList appliedCashApplications = pdCashApplication.getAppliedCashApplications(artransactionID);

        Date applyDateToday = null;
        Timestamp applyTimestampToday = null;
        long currentSystemUserID = 0;
        double am = 0.0;
        CashApplication ca;
        ARTransaction at;
        Iterator it = appliedCashApplications.iterator();
        while (it.hasNext()) {
            ca = (CashApplication) it.next();
            am = 0.0;
            at = ca.getDebitARTransaction();
            // The debit is loaded for each application because its type decides the discount
            // compensation and the remit-batch reset below.
            load(at);
            applyDateToday = new Date(System.currentTimeMillis());
            applyTimestampToday = new Timestamp(System.currentTimeMillis());
            currentSystemUserID = getSession().getSysUserProfile().getID();

            ca.setUnapplied_YN(true);
            ca.setUnapplyDate(applyDateToday);
            ca.setUnapplyTimestamp(applyTimestampToday);
            ca.setUnapplySystemUserID(currentSystemUserID);
            genericStore(ca);

            // am is reset for each application, so the write-offs neutralized for one debit only
            // feed that debit's credit discount compensation.
            am += checkWriteOffTransAndNeutralizeThem(debitTransWithNeutralizingWriteOffs, at.getID());
            compensateCreditDiscount(at, am, 4);

            // Type 4 debits also get their debit discount compensated.
            if (at.getARTransactionType().getTypeNumber() == 4) {
                compensateDebitDiscount(at, 4);
            }
            
            // clear the remit batch of the debit transaction
            if (at.getARTransactionType().getTypeNumber() == 1) {
                // The full info is reloaded before storing so that clearing the remit batch does
                // not write back the partly loaded state.
                loadInfo(at);
                at.setRemitBatch(null);
                store(at);
            }
        }

        // update creditcard transaction status
        if (systemSettingsAndModulesMgr.getIntSettingValue("CREDITCARDGATEWAY") == 2) {
            pdCreditCardTrans.updateCreditCardTransactionStatusForTransaction(artransactionID, true);
        }
    }

    /**
     *
     * @param debitTransWithNeutralizingWriteOffs
     * @param at_ID the ID of the debit transaction whose payment is being reversed
     * @return total
     * @throws ServerArchipelException
     */
    private double checkWriteOffTransAndNeutralizeThem(HashMap debitTransWithNeutralizingWriteOffs, long at_ID) throws ServerArchipelException {
        // A null map means there are no write-offs to neutralize, so the total is 0.
        if (debitTransWithNeutralizingWriteOffs == null) {
            return 0.0;
        }
        double amount = 0;

        if (debitTransWithNeutralizingWriteOffs.containsKey(at_ID)) {

            HashMap neutralizingWriteOffARTrans = (HashMap) debitTransWithNeutralizingWriteOffs.get(at_ID);
            // A debit that is present in the map but has a null or empty inner map adds nothing.
            if (neutralizingWriteOffARTrans == null || neutralizingWriteOffARTrans.isEmpty()) {
                return amount;
            }

            Iterator ithm = neutralizingWriteOffARTrans.keySet().iterator();
            CashApplication ca;
            ARTransaction artNeu;
            ARTransactionType neutralizingArTransType;
            Date dateToday;
            Timestamp timestampToday;
            long currentSystemUserID;
            while (ithm.hasNext()) {
                ARTransaction writeOffRTrans = (ARTransaction) ithm.next();
                neutralizingArTransType = (ARTransactionType) neutralizingWriteOffARTrans.get(writeOffRTrans);
                loadInfo(writeOffRTrans);

                // The neutralizing debit starts as a copy of the write-off with the same ID, then
                // gets a new sign, type and amount before create. This relies on create issuing a
                // new row rather than overwriting the loaded ID.
                artNeu = new ARTransaction(writeOffRTrans.getID());
                loadInfo(artNeu);

                // only credit write-offs are neutralized
                if ("C".equals(writeOffRTrans.getDebitCredit())) {
                    ca = pdCashApplication.getWriteOffCashApplicationTransaction(at_ID, writeOffRTrans.getID(), true);

                    // Without an active write-off application to this debit, nothing is created.
                    // The amount below is still added to the total.
                    if (ca != null) {
                        artNeu.setDebitCredit("D");
                        artNeu.setAmount(writeOffRTrans.getAmount());
                        artNeu.setARTransactionType(neutralizingArTransType);
                        artNeu.setInvoiceNumber(0);
                        artNeu.setInvoiceHeader(null);
                        artNeu.setOriginalArtransaction(-1);
                        artNeu.setTotalAppliedAmount(0);
                        artNeu.setIsOpen_YN(true);

                        create(artNeu);

                        dateToday = new Date(System.currentTimeMillis());
                        timestampToday = new Timestamp(System.currentTimeMillis());
                        currentSystemUserID = getSession().getSysUserProfile().getID();

                        ca.setUnapplied_YN(true);
                        ca.setUnapplyDate(dateToday);
                        ca.setUnapplySystemUserID(currentSystemUserID);
                        ca.setUnapplyTimestamp(timestampToday);
                        genericStore(ca);

                        CashApplication caNew = new CashApplication();
                        caNew.setCreditARTransaction(writeOffRTrans);
                        caNew.setDebitARTransaction(artNeu);
                        caNew.setApplyDate(dateToday);
                        caNew.setApplyTimestamp(timestampToday);
                        caNew.setApplySystemUserID(currentSystemUserID);
                        caNew.setAmount(artNeu.getAmount());
                        caNew.setUnapplyDate(null);
                        caNew.setUnapplyTimestamp(null);
                        caNew.setUnapplySystemUserID(-1L);
                        caNew.setUnapplied_YN(false);
                        caNew.setOrigin((byte) 1);
                        genericCreate(caNew);

                        // The write-off points to itself as the original transaction and drops its
                        // invoice link, so it is no longer tied to the reopened invoice.
                        writeOffRTrans.setOriginalArtransaction(writeOffRTrans.getID());
                        writeOffRTrans.setInvoiceNumber(0);
                        writeOffRTrans.setInvoiceHeader(null);
                        store(writeOffRTrans);
                    }
                }
                // Every write-off listed for the debit is summed, including debit ones and ones
                // that were skipped. For example, credit write-offs of 5.00 and 2.50 return 7.50.
                amount += writeOffRTrans.getAmount();
            }
        }
        return amount;
    }

    /**
     * Unapplies the selected payment; cashApplicationID restricts the change to the selected cash application.
     * @param artransactionID
     * @param paymentID
     * @param debitTransWithNeutralizingWriteOffs
     * @param cashApplicationID
     * @throws ServerArchipelException
     */
    public void unapplySelectedPayment(long artransactionID, long paymentID, HashMap debitTransWithNeutralizingWriteOffs,
            long cashApplicationID) throws ServerArchipelException {

        // Unlike unapplyPayment, this method unapplies only the applications between this debit
        // and this payment, narrowed further by cashApplicationID.
        ARTransaction arDebit = getMinInfo(artransactionID);
        ARTransaction payment = new ARTransaction(paymentID);
        loadInfo(payment);
   
        List<CashApplication> cashApplications = new ArrayList<CashApplication>();
        try {
            cashApplications = pdCashApplication.getCashApplicationsForSelectedPayment(artransactionID, paymentID,
                    cashApplicationID);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }

        CashApplication ca;
        // All applications unapplied in one call share a single date, timestamp and user.
        Date applyDateToday = new Date(System.currentTimeMillis());
        Timestamp applyTimestampToday = new Timestamp(System.currentTimeMillis());
        long currentSystemUserID = getSession().getSysUserProfile().getID();

        if (cashApplications != null && !cashApplications.isEmpty()) {

            for (Iterator it = cashApplications.iterator(); it.hasNext();) {
                ca = (CashApplication) it.next();
                ca.setUnapplied_YN(true);
                ca.setUnapplyDate(applyDateToday);
                ca.setUnapplyTimestamp(applyTimestampToday);
                ca.setUnapplySystemUserID(currentSystemUserID);
                genericStore(ca);
            }
        }

        // The write-off total from this debit feeds the credit discount compensation. If
        // neutralizing fails, the handler is called and 0 is used.
        double am = 0;
        try {
            am += checkWriteOffTransAndNeutralizeThem(debitTransWithNeutralizingWriteOffs, artransactionID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        //reverse discount
        compensateCreditDiscount(arDebit, am, 4);
        //check if there are any discount/debit cash applications
        CashApplication debitDiscount = null;
        try {
            // At most one discount debit application is fetched for the payment; it is compensated
            // and then unapplied with the same timestamp.
            debitDiscount = pdCashApplication.getDiscountDebit(paymentID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        if (debitDiscount != null) {
            ARTransaction atDD = debitDiscount.getDebitARTransaction();
            load(atDD);

            //reverse discount
            compensateDebitDiscount(atDD, 4);

            debitDiscount.setUnapplied_YN(true);
            debitDiscount.setUnapplyDate(applyDateToday);
            debitDiscount.setUnapplyTimestamp(applyTimestampToday);
            debitDiscount.setUnapplySystemUserID(currentSystemUserID);
            genericStore(debitDiscount);
        }

        // clear the remit batch of the debit transaction
        if (arDebit.getARTransactionType().getTypeNumber() == 1) {
            loadInfo(arDebit);
            arDebit.setRemitBatch(null);
            store(arDebit);
        }

        // update creditcard transaction status
        if (systemSettingsAndModulesMgr.getIntSettingValue("CREDITCARDGATEWAY") == 2) {
            // Passes false where unapplyPayment passes true.
            pdCreditCardTrans.updateCreditCardTransactionStatusForTransaction(artransactionID, false);
        }
    }

	/**
	 * Compense a credit and a discount on debtor side
	 * @param at ARTransaction
	 * @param typeNo type number of the transaction
	 * @throws ServerArchipelException
	 */
	public void compensateDebitDiscount(ARTransaction at, int typeNo) throws ServerArchipelException {
		// Only debit transactions of type number 4 get a compensating discount credit; others are
		// left untouched.
		if ("D".equals(at.getDebitCredit())
				&& at.getARTransactionType().getTypeNumber() == 4) {
			ARTransaction atDC = new ARTransaction();
			atDC.setDebitCredit("C");
			atDC.setARTransactionType(pdARTransactionType.getARTransactionType("C", typeNo));
			atDC.setAmount(at.getAmount());
			atDC.setInvoiceNumber(0L);
			atDC.setInvoiceHeader(null);
			atDC.setBusinessUnit(at.getBusinessUnit());
			atDC.setBillToCustomerLinK(at.getBillToCustomerLinK());
			atDC.setCurrency(at.getCurrency());
			atDC.setArtransactionDate(at.getArtransactionDate());
			atDC.setPaymenttype(4);
			atDC.setExportStatus(0);

			// A matching credit for the same unit, date, customer, type, invoice 0, remit id and
			// side is reused instead of creating a duplicate.
			long otherArTransactionSimilarWithArDebitID = verifyIfAnyOtherTransactionExist(atDC.getBusinessUnit().getID(),
					atDC.getArtransactionDate(), atDC.getBillToCustomerLinK().getID(), atDC.getARTransactionType().getID(),
					atDC.getInvoiceNumber(), atDC.getRemitIdentification(), atDC.getDebitCredit());

			if (otherArTransactionSimilarWithArDebitID == -1L) {
				// First credit discount. Creating a new discount credit.
				create(atDC);
			} else {
				// A similar discount credit exists already. Add this amount to the existing one.
				atDC.setID(otherArTransactionSimilarWithArDebitID);
				ArrayList ar = new ArrayList();
				ar.add(Long.valueOf(otherArTransactionSimilarWithArDebitID));
				// Adds this debit's amount to the existing credit's open difference.
				updateAmountForOpenDiference(atDC.getAmount(), ar);
			}

			// creating cash application between discount transactions
			List<CashApplication> cashApplications = new ArrayList<CashApplication>();
			try {
				// The lookup uses atDC's id, which must already be set by create or setID above.
				cashApplications = pdCashApplication.getCashApplicationsForSelectedPayment(at.getID(), atDC.getID(), -1L);
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handle(e);
			}

			// The application is created only once per debit/credit pair, so repeated calls don't
			// double-apply. If the lookup failed, the list stays empty and an application is still
			// created.
			if (cashApplications.isEmpty()) {
				Date dateToday = new Date(System.currentTimeMillis());
				Timestamp timestampToday = new Timestamp(System.currentTimeMillis());
				long currentSystemUserID = getSession().getSysUserProfile().getID();

				CashApplication caDC = new CashApplication();
				caDC.setCreditARTransaction(atDC);
				caDC.setDebitARTransaction(at);
				caDC.setApplyDate(dateToday);
				caDC.setApplyTimestamp(timestampToday);
				caDC.setApplySystemUserID(currentSystemUserID);
				caDC.setAmount(at.getAmount());
				caDC.setUnapplyDate(null);
				caDC.setUnapplyTimestamp(null);
				caDC.setUnapplySystemUserID(-1L);
				caDC.setUnapplied_YN(false);
				caDC.setOrigin((byte) 1);
				genericCreate(caDC);
			}
		}
	}

	/**
	 * Compense a discount and a debit on debtor side
	 * @param at ARTransaction
	 * @param am amount
	 * @param typeNo type number of the transaction
	 * @throws ServerArchipelException
	 */
	public void compensateCreditDiscount(ARTransaction at, double am, int typeNo) throws ServerArchipelException {
		// Proceeds only if the open amount still covers am. Example: amount 100, applied 60, am 40
		// gives 0 and passes; am 41 is skipped.
		if (at.getAmount() - at.getTotalAppliedAmount() - am >= 0.0) {
			CashApplication ca = null;
			try {
				ca = pdCashApplication.getDiscountCredit(at.getID());
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handle(e);
			}
			if (ca != null) {
				// load the discount credit applied to the specified transaction
				ARTransaction atDC = ca.getCreditARTransaction();
				load(atDC);

				ARTransaction atDD = new ARTransaction();
				atDD.setDebitCredit("D");
				atDD.setARTransactionType(pdARTransactionType.getARTransactionType("D", typeNo));
				atDD.setAmount(atDC.getAmount());
				atDD.setInvoiceNumber(0L);
				atDD.setInvoiceHeader(null);
				atDD.setBusinessUnit(atDC.getBusinessUnit());
				atDD.setBillToCustomerLinK(atDC.getBillToCustomerLinK());
				atDD.setCurrency(atDC.getCurrency());
				atDD.setArtransactionDate(atDC.getArtransactionDate());
				atDD.setPaymenttype(4);
				atDD.setExportStatus(0);

				// The new debit must be created before caDD refers to it.
				create(atDD);

				Date dateToday = new Date(System.currentTimeMillis());
				Timestamp timestampToday = new Timestamp(System.currentTimeMillis());
				long currentSystemUserID = getSession().getSysUserProfile().getID();

				// The old discount application is unapplied, not deleted, so its history stays. A
				// new debit then takes over the full discount credit amount.
				ca.setUnapplied_YN(true);
				ca.setUnapplyDate(dateToday);
				ca.setUnapplySystemUserID(currentSystemUserID);
				ca.setUnapplyTimestamp(timestampToday);
				genericStore(ca);

				CashApplication caDD = new CashApplication();
				caDD.setCreditARTransaction(atDC);
				caDD.setDebitARTransaction(atDD);
				caDD.setApplyDate(dateToday);
				caDD.setApplyTimestamp(timestampToday);
				caDD.setApplySystemUserID(currentSystemUserID);
				caDD.setAmount(atDC.getAmount());
				caDD.setUnapplyDate(null);
				caDD.setUnapplyTimestamp(null);
				caDD.setUnapplySystemUserID(-1L);
				caDD.setUnapplied_YN(false);
				caDD.setOrigin((byte) 1);
				genericCreate(caDD);

				// the discount credit becomes its own original transaction
				atDC.setOriginalArtransaction(atDC.getID());

				store(atDC);
			}
		}
	}

	/**
	 * Returns the transaction's own origin for origin 20 with payment type 14, otherwise 1
	 * @param writeOffRTrans
	 */
	private static byte getOriginValue(ARTransaction writeOffRTrans) {
		// Origin 20 with payment type 14 keeps its own origin; everything else maps to 1.
		return (writeOffRTrans.getOrigin() == 20 &&
				writeOffRTrans.getPaymenttype() == 14 ? Integer.valueOf(writeOffRTrans.getOrigin()).byteValue()
						: (byte) 1);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps UI/filter property names to SQL column expressions of the list query. Aliases such
		// as A, C, CL1, CL2, H, IHC and VDELTOCUST must exist in that query. Unknown names throw
		// IllegalArgumentException.
		if (property.equals("ARTransactionID")) {
			return "A.ARTRANSACTION_ID";
		} else if (property.equals("BillToCustomerLinK")) {
			return "A.BILLTOCUSTOMER_LINK_ID";
		} else if (property.equals("DelToCustomerLink")) {
			return "A.DELTOCUSTOMER_LINK_ID";
		} else if ("customer".equals(property)) {
			return "CL1.CUSTOMER_ID";
		}  else if (property.equals("deltocustomer_number")) {
			return "CL2.CUSTOMERNUMBER";
		} else if (property.equals("deltocustomer_name")) {
			return "CL2.NAME";
		} else if (property.equals("currency_code")) {
			return "CURRENCY.CODE";
		} else if ("route_number".equals(property)) {
			return "ROUTE.ROUTENUMBER";
		} else if ("closingtrans_remit".equals(property)) {
			return "B.REMITIDENTIFICATION";
		} else if (property.equals("ArtransactionDate")) {
			return "A.ARTRANSACTIONDATE";
		} else if (property.equals("DebitCredit")) {
			return "A.DEBITCREDIT";
		} else if (property.equals("Amount")) {
			return "A.AMOUNT";
		} else if (property.equals("OpenAmount")) {
			// The open amount is computed in SQL as amount minus total applied.
			return "A.AMOUNT - A.TOTALAPPLIEDAMOUNT";
		} else if (property.equals("RemitIdentification")) {
			return "A.REMITIDENTIFICATION";
		} else if (property.equals("Paymenttype")) {
			return "A.PAYMENTTYPE";
		} else if (property.equals("InvoiceNumber")) {
			return "A.INVOICENUMBER";
		} else if (property.equals("Remark")) {
			return "A.REMARK";
		} else if (property.equals("ARTransactionType")) {
			return "C.TYPENUMBER";
		} else if (property.equals("RemitBatch")) {
			return "A.REMITBATCH_ID";
		} else if (property.equals("BusinessUnit")) {
			return "A.BUSINESSUNIT_ID";
		} else if ("type_predefined".equals(property)) {
			return "C.PREDEFINED";
		} else if ("id".equals(property)) {
			return "A.ARTRANSACTION_ID";
		} else if (property.equals("exportStatus")) {
			return "A.EXPORTSTATUS";
		} else if (property.equals("ArtransactionDate_trunc")) {
			return "TRUNC(A.ARTRANSACTIONDATE)";
		} else if (property.equals("billtocustomer_number")) {
			return "CL1.CUSTOMERNUMBER";
		} else if (property.equals("billtocustomer_name")) {
			return "CL1.NAME";
		} else if (property.equals("cluster")) {
			return "CC.CODE";
		} else if (property.equals("CLIENT_NR")) {
			return "IHC.CLIENTNUMBER";
		} else if (property.equals("CLIENT_NAME")) {
			return "IHC.NAME";
		} else if (property.equals("CLIENT_ROOM")) {
			return "IHC.ROOMNUMBER";
		} else if (property.equals("CLIENT_TYPE")) {
			return "IHC.CLIENTTYPE";
		} else if (property.equals("CLIENT_DEBITOR_NR")) {
			return "CBI.DEBTORNUMBER";
		} else if (property.equals("dueDate")) {
			return "(SELECT IHE.PAYMENTTERMSDUEDATE\n"
					+ "         FROM INVOICEHEADEREXTRAINFO IHE\n"
					+ "         WHERE H.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID)";
		} else if (property.equals("DaysPastDue")) {
			// Days past due is the absolute day difference between today and the invoice due date,
			// minus 1.
			return "abs(getDateDiff(sysdate, (SELECT IHE.PAYMENTTERMSDUEDATE\n"
					+ "         FROM INVOICEHEADEREXTRAINFO IHE\n"
					+ "         WHERE H.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID))-1)";
		} else if (property.equals("EXTENDED_DELTO_NUMBER")) {
			return "CL2.CUSTOMERNUMBER";
		} else if (property.equals("EXTENDED_DELTO_SEARCHANAME")) {
			return "VDELTOCUST.SEARCHNAME";
		} else if (property.equals("EXTENDED_BILLTO_NUMBER")) {
			return "CL1.CUSTOMERNUMBER";
		} else if (property.equals("EXTENDED_BILLTO_SEARCHANAME")) {
			return "(SELECT BILLTOCUST.SEARCHNAME FROM CUSTOMER BILLTOCUST WHERE BILLTOCUST.CUSTOMER_ID = A.BILLTOCUSTOMER_LINK_ID)";
		} else if (property.equals("EXTENDED_PAYBY_NUMBER")) {
			return "VPAYBY.CUSTOMERNUMBER";
		} else if (property.equals("EXTENDED_PAYBY_SEARCHANAME")) {
			return "VPAYBY.SEARCHNAME";
		} else if (property.equals("EXTENDED_COMMON_NUMBER")) {
			return "VDELTOCUST.COMMONCUSTNR";
		} else if (property.equals("EXTENDED_COMMON_SEARCHANAME")) {
			return "VDELTOCUST.COMMONSEARCHNAME";
		} else if (property.equals("EXTENDED_MASTERACC_NUMBER")) {
			return "VDELTOCUST.MACCUSTNR";
		} else if (property.equals("EXTENDED_MASTERACC_SEARCHANAME")) {
			return "VDELTOCUST.MACSEARCHNAME";
		} else if (property.equals("EXTENDED_CHAIN_CODE")) {
			return "VDELTOCUST.CHCODE";
		} else if (property.equals("EXTENDED_INVOICE_FREQUENCY")) {
			return "H.INVOICEFREQUENCY_ID";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Get the amount distributed to the tax-groups for a specified ARTransaction
	 * @param artrans
	 * @throws ServerArchipelException
	 */
	public double getTaxAmount(ARTransaction artrans) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		double taxAmount = 0.0;

		artrans.getCurrency().getInvoiceAmountDecimals();
		String sqlStatement = null;
		try {
			// Sums detail amounts whose turnover group appears in any tax group. DISTINCT keeps a
			// turnover group used by several tax groups from being counted more than once.
			sqlStatement = "SELECT sum(AD.AMOUNT) FROM ARTRANSACTIONDETAIL AD, (select distinct taxgroup.turnovergroup_id from taxgroup) tg "
					+ "WHERE AD.TURNOVERGROUP_ID = tg.turnovergroup_id and AD.ARTRANSACTION_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artrans.getID());
			rs = stmt.executeQuery();
			// An aggregate query always returns one row. When no detail matches, the SUM is NULL,
			// getDouble yields 0.0, and the else branch is not reached.
			if (rs.next()) {
				taxAmount = rs.getDouble(1);
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return taxAmount;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return taxAmount;
	}

	/**
	 * Distribute an ARTransaction to the ledger-accounts as defined in [TURNOVERGROUP -> LEDGERACCOUNT]
	 * and add some records in ARTRANSLEDGERACCOUNTS
	 * @param artrans
	 * @throws ServerArchipelException
	 */
	public double processTransaction(ARTransaction artrans) throws ServerArchipelException {
		double retValue = 0.0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList arTransLedgerAccounts = new ArrayList();
		long previousTournoverGroup = -1L;
		double amountPerTournoverGroup = 0.0;
		double amount = 0.0;

		int noOfDecimals = artrans.getCurrency().getInvoiceAmountDecimals();
		String sqlStatement = null;
		// verify if for each tournoverGroup from arTransDet has at least one ledgeraccount defined
		try {
			// Lists turnover group codes of the transaction's details that have neither a generic
			// ledger account nor a country/market-segment specific link for the delivery customer.
			// Any hit aborts processing before anything is written.
			sqlStatement = "select t.code \n"
					+ "from artransactiondetail a, turnovergroup t\n"
					+ "where a.turnovergroup_id = t.turnovergroup_id and\n"
					+ "			a.artransaction_id = ? and\n"
					+ "			not exists (select l.turnovergroup_id from LEDGERACCTSPERTURNOVERGROUP l\n"
					+ "						where l.turnovergroup_id = a.turnovergroup_id  ";

			sqlStatement += "						union all\n"
					+ "						select s.turnovergroup_id from SPECIFICLEDGERACCOUNTLINK s, customer c, artransaction aa\n"
					+ "						where s.turnovergroup_id = a.turnovergroup_id and\n"
					+ "									a.artransaction_id = aa.artransaction_id and\n"
					+ "									aa.deltocustomer_link_id = c.customer_id and\n"
					+ "									s.country_id = c.country_id and\n"
					+ "									s.marketsegment_id = c.marketsegment_id)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artrans.getID());
			rs = stmt.executeQuery();
			StringBuilder msgSB = new StringBuilder();
			while (rs.next()) {
				msgSB.append(rs.getString(1) + ", ");
			}
			stmt.close();

			String msg = msgSB.toString();

			// The message ends with ", " after each code, and the last two characters are cut off
			// before reporting.
			if (msg.length() > 0) {
				throw new ServerArchipelException(getResourceBundle().getString("msgNo_LedgerAccounts_are_defined")
						+ " " + msg.substring(0, msg.length() - 2) + "!", "");
			}
			// The tax amount is rounded to the currency's invoice decimals and stored on the
			// transaction before the distribution.
			artrans.setTaxAmount(ABSNumberUtils.round(getTaxAmount(artrans), noOfDecimals));

			// Generic ledger accounts are used only when no specific link exists for the delivery
			// customer's country and market segment. The second branch supplies the specific ones,
			// so each detail is distributed by exactly one of the two sources.
			sqlStatement = "SELECT AD.ARTRANSACTION_ID, AD.TURNOVERGROUP_ID turnoverGroupID, AD.AMOUNT, LA.LEDGERACCOUNTS_ID,"
					+ " LA.PERCENTAGE, AD.BUSINESSUNIT_ID \n"
					+ "FROM ARTRANSACTIONDETAIL AD, LEDGERACCTSPERTURNOVERGROUP LA  , ARTRANSACTION AT "
					+ "left outer join CUSTOMER C on C.CUSTOMER_ID = AT.DELTOCUSTOMER_LINK_ID \n"
					+ "WHERE AD.TURNOVERGROUP_ID = LA.TURNOVERGROUP_ID AND \n"
					+ "        AD.ARTRANSACTION_ID = ? and\n"
					+ "        AD.ARTRANSACTION_ID = AT.ARTRANSACTION_ID and\n"
					+ "        NOT EXISTS (SELECT SLA.LEDGERACCOUNTS_ID FROM SPECIFICLEDGERACCOUNTLINK SLA "
					+ "WHERE  SLA.TURNOVERGROUP_ID = AD.TURNOVERGROUP_ID AND SLA.COUNTRY_ID = C.COUNTRY_ID AND  SLA.MARKETSEGMENT_ID = C.MARKETSEGMENT_ID) "
					+ " ";

			sqlStatement += " UNION ALL \n"
					+ "SELECT AD.ARTRANSACTION_ID, AD.TURNOVERGROUP_ID turnoverGroupID, AD.AMOUNT, SLA.LEDGERACCOUNTS_ID, SLA.PERCENTAGE, AD.BUSINESSUNIT_ID \n"
					+ "FROM ARTRANSACTIONDETAIL AD, SPECIFICLEDGERACCOUNTLINK SLA , ARTRANSACTION AT, CUSTOMER C \n"
					+ "WHERE AD.TURNOVERGROUP_ID = SLA.TURNOVERGROUP_ID AND \n"
					+ "        AD.ARTRANSACTION_ID = ? and\n"
					+ "        AD.ARTRANSACTION_ID = AT.ARTRANSACTION_ID and C.CUSTOMER_ID = AT.DELTOCUSTOMER_LINK_ID and\n"
					+ "        SLA.COUNTRY_ID = C.COUNTRY_ID AND SLA.MARKETSEGMENT_ID = C.MARKETSEGMENT_ID "
					+ "ORDER BY turnoverGroupID  ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, artrans.getID());
			// The same transaction id is bound once for each branch of the UNION.
			stmt.setLong(2, artrans.getID());

			rs = stmt.executeQuery();
			double X = 0.0;
			double percX = 100.0;

			while (rs.next()) {

				long tournoverGroup = rs.getLong(2);
				amount = rs.getDouble(3);
				long ledgerAccId = rs.getLong(4);
				double percentage = rs.getDouble(5);
				long buID = rs.getInt(6);
				ARTransLedgerAccounts tla = new ARTransLedgerAccounts();
				boolean bExist = false;
				Iterator it = arTransLedgerAccounts.iterator();

				while (it.hasNext()) {
					ARTransLedgerAccounts tlacc = (ARTransLedgerAccounts) it.next();

					// Rows for the same ledger account and business unit are merged into one
					// ARTransLedgerAccounts entry, so one record is written per account/unit pair
					// across all turnover groups.
					if (tlacc.getLedgerAccount().getID() == ledgerAccId && tlacc.getBusinessUnit().getID() == buID) {
						tla = tlacc;
						bExist = true;
						break;
					}
				}
				if (!bExist) {
					tla.setArtransaction(artrans);
					tla.setLedgerAccount(new LedgerAccount(ledgerAccId));
					tla.setBusinessUnit(new BusinessUnit(buID));
					arTransLedgerAccounts.add(tla);
				}

				tla.setDbFlag('I');
				// Each share is rounded to the invoice decimals. Example: amount 100.00 split
				// 33.33% / 33.33% / 33.34% gives 33.33, 33.33 and then 33.34 from the remainder,
				// so the group's shares sum exactly to its detail amount.
				double lX = ABSNumberUtils.round(amount * percentage/100.0,noOfDecimals);
				// Rows arrive ordered by turnover group, so a change of group id resets the
				// remainder X and the remaining percentage. This only works while the UNION keeps
				// its ORDER BY turnoverGroupID.
				if (tournoverGroup != previousTournoverGroup) {
					percX = 100.0;
					X = amount;
				} else {
					// the last share of a turnover group takes the remaining amount
					if ((percX - percentage) == 0.0)
						lX = X;
				}
				// Accumulated amounts are held at 6 decimals regardless of the currency's invoice
				// decimals.
				tla.setAmount(ABSNumberUtils.round(tla.getAmount() + lX, 6));
				X = X - lX;
				percX = percX - percentage;

				previousTournoverGroup = tournoverGroup;
			}

			// save the accounts distribution
			Iterator it = arTransLedgerAccounts.iterator();
			while (it.hasNext()) {
				ARTransLedgerAccounts tlacc = (ARTransLedgerAccounts) it.next();
				genericCreate(tlacc);
				retValue = ABSNumberUtils.round(retValue + tlacc.getAmount(), 6);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return retValue;

		} finally {
			DbUtils.close(rs, stmt);
		}

		return retValue;

	}

	/**
	 * Remove the distribution to ledger accounts for an ARTransaction and reset its export status
	 * @param transactions
	 * @throws ServerArchipelException
	 */
	public void resetProcessedFlag(ArrayList transactions) throws ServerArchipelException {

		// Both statements are reused for every transaction in the list. Deleting the ledger
		// distribution and resetting exportstatus to 0 lets processTransaction run again. SQL
		// errors go to the handler and are not rethrown.
		String sqlDel = "DELETE FROM artransledgeraccounts WHERE artransaction_id = ?";
		String sqlUpd = "UPDATE artransaction SET exportstatus = 0 WHERE  artransaction_id = ? ";

		Connection con = Transaction.getConnection();
		try (PreparedStatement stmtDel = con.prepareStatement(sqlDel); PreparedStatement stmtUpd = con.prepareStatement(sqlUpd)) {

			Iterator it = transactions.iterator();
			while (it.hasNext()) {
				ARTransaction at = (ARTransaction) it.next();
				stmtDel.setLong(1, at.getID());
				stmtDel.execute();

				stmtUpd.setLong(1, at.getID());
				stmtUpd.execute();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Remove the EXPORTSTATUS from transactions
	 * @param transactions
	 * @param updateStatusToProcessed
	 * @throws ServerArchipelException
	 */
	public void resetExportedFlag(ArrayList transactions, boolean updateStatusToProcessed) throws ServerArchipelException {

		int bookKeepingSystem = systemSettingsAndModulesMgr.getIntSettingValue("BOOKKEEPINGSYSTEM");

		// Bookkeeping systems 2 and 3 use the Fibu reset; all others use the generic path, which
		// honours updateStatusToProcessed.
		if ((bookKeepingSystem == 2) || (bookKeepingSystem == 3)) {
			resetExportedFlagFibu(transactions);
		} else {
			resetExportedFlagOther(transactions, bookKeepingSystem, updateStatusToProcessed);
		}
	}

	/**
	 * Sets exportstatus to 1 for each given transaction and for the transactions of its child
	 * invoices. Both statements run per element, so each transaction costs two round trips. The
	 * row counts are not checked, so an unknown ID passes silently.
	 */
	private void resetExportedFlagFibu(ArrayList transactions) throws ServerArchipelException {
		PreparedStatement stmt = null;
		PreparedStatement stmtChild = null;

		try {
			Connection con = Transaction.getConnection();

			// Marks as exported only a transaction whose invoice is not a child of a consolidated
			// invoice, meaning its invoice header is its own parent or it has no invoice header at
			// all. A child transaction passed in directly is skipped here.
			String updateStmt = "UPDATE artransaction " + " SET exportstatus = " + String.valueOf(1)
					+ " WHERE artransaction_id = ? " + "\t\t\t  and not exists (select ar.artransaction_id"
					+ "                        from artransaction ar, invoiceheader ih      "
					+ "\t\t\t\t\t\t\t\t\twhere ar.artransaction_id = artransaction.artransaction_id and      "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tar.invoiceheader_id = ih.invoiceheader_id and      "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tih.invoiceheader_id != ih.parentinvoiceheader_id)";
			stmt = con.prepareStatement(updateStmt);

			// For the given parent transaction, marks every transaction booked on a child invoice
			// (header different from its parent header) of that parent's invoice header. A
			// non-consolidated transaction matches no rows.
			String updateChildStmt = "UPDATE artransaction  " + " SET exportstatus = " + String.valueOf(1)
					+ " where exists (select arc.artransaction_id "
					+ "\t\t\t\t\t\t\t\t\tfrom artransaction ar, invoiceheader ih, artransaction arc "
					+ "\t\t\t\t\t\t\t\t\twhere ar.artransaction_id = ? and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tar.invoiceheader_id = ih.parentinvoiceheader_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tih.invoiceheader_id != ih.parentinvoiceheader_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tih.invoiceheader_id = arc.invoiceheader_id and "
					+ "\t\t\t\t\t\t\t\t\t\t\t\tarc.artransaction_id = artransaction.artransaction_id)";

			stmtChild = con.prepareStatement(updateChildStmt);
			Iterator it = transactions.iterator();
			int rows = 0;
			while (it.hasNext()) {
				ARTransaction at = (ARTransaction) it.next();

				// set parameters in the statement
				stmt.setLong(1, at.getID());

				// execute the statement
				rows = stmt.executeUpdate();

				// handles the child transactions
				stmtChild.setLong(1, at.getID());
				rows = stmtChild.executeUpdate();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
			DbUtils.close(stmtChild);
		}
	}

	public void resetExportedFlagOther(ArrayList transactions, int bookKeepingSystem) throws ServerArchipelException {
		resetExportedFlagOther(transactions, bookKeepingSystem, false);
	}

	/**
	 * When updateStatusToProcessed is true, or the system is neither 7 nor 8, only exportstatus is
	 * set to 1. Otherwise the user and timestamp are stamped as well, and the parameter order
	 * shifts.
	 */
	public void resetExportedFlagOther(ArrayList transactions, int bookKeepingSystem, boolean updateStatusToProcessed)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			Connection con = Transaction.getConnection();

			String updateStmt = "UPDATE artransaction SET exportstatus = ? "
					+ ((bookKeepingSystem == 7 || bookKeepingSystem == 8)
							&& !updateStatusToProcessed ? ", systemuser_id = ?, timestamp = ? " : "")
					+ "WHERE  artransaction_id = ? ";

			stmt = con.prepareStatement(updateStmt);
			// The position of the ID parameter depends on the SQL built above. It is 2 with the
			// short form and 4 when systemuser_id and timestamp are included. The condition below
			// must stay identical to the one in the SQL.
			int idx = 2;
			if ((bookKeepingSystem == 7 || bookKeepingSystem == 8)
					&& !updateStatusToProcessed) {
				// bookkeeping systems 7 and 8 get their own negative export status
				stmt.setInt(1, bookKeepingSystem == 7 ? -2 : -1);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				idx = 4;
			} else
				stmt.setInt(1, 1);

			// A null list is allowed and updates nothing. The statement is still prepared and
			// closed.
			if (transactions != null) {
				Iterator it = transactions.iterator();
				while (it.hasNext()) {
					ARTransaction at = (ARTransaction) it.next();
					// set parameters in the statement
					stmt.setLong(idx, at.getID());
					stmt.execute();
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Sums the open debits of a customer with payment type 0 and either of the two transaction
	 * types. Rows with a null closing transaction count as open through nvl.
	 */
	public double getSumOfCashDelays(long customerID, long arTypeD1, long arTypeD2) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		double amount = 0.0;

		try {
			stmt = con.prepareStatement("select sum(amount) " + "\tfrom artransaction a "
					+ "\twhere a.billtocustomer_link_id = ? and " + "\t\t\t\ta.debitcredit = 'D' and "
					+ "\t\t\t\t(a.artransactiontype_id = ? or a.artransactiontype_id = ?) and "
					+ "\t\t\t\ta.paymenttype = 0 and "
					+ "\t\t\t\tnvl(a.closingtransaction_id, 0) = 0");
			stmt.setLong(1, customerID);
			stmt.setLong(2, arTypeD1);
			stmt.setLong(3, arTypeD2);

			rs = stmt.executeQuery();
			// An aggregate without GROUP BY always returns one row. When nothing matches, the sum
			// is SQL NULL, which getDouble reads as 0.0, so the else branch is not reached in
			// practice.
			if (rs.next()) {
				amount = rs.getDouble(1);
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return amount;
	}

	/**
	 * Fills cashDelays with the other open cash-delay debits of the customer, leaving out
	 * debitTransID. It returns true when their outstanding total equals amount, compared through
	 * compareDoubles rather than ==. For example, open debits of 100 with 40 applied and 50 with 0
	 * applied give 110. cashDelays is appended to even when false is returned, so the caller owns
	 * the list.
	 */
	public boolean canCloseCashDelaysTransactions(long customerID, long arTypeD1, double amount, long debitTransID,
			List<ARTransaction> cashDelays) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(" select artransaction_id, amount, totalAppliedAmount  \n" + " from artransaction  \n"
					+ "\twhere billtocustomer_link_id = ? and " + "\t\t\t\tdebitcredit = 'D' and "
					+ "\t\t\t\tartransactiontype_id = ? and "
					+ "\t\t\t\tisOpen_yn = 'Y' and        artransaction_id <> ? and        paymentType = 0 ");
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, arTypeD1);
			stmt.setLong(idx++, debitTransID);

			rs = stmt.executeQuery();
			double remainingValueToPay = 0.0;
			while (rs.next()) {
				ARTransaction ar = new ARTransaction();
				ar.setID(rs.getLong(1));
				ar.setAmount(rs.getDouble(2));
				ar.setTotalAppliedAmount(rs.getDouble(3));

				// The outstanding part of each debit is amount minus the total already applied.
				remainingValueToPay += ar.getAmount() - ar.getTotalAppliedAmount();
				cashDelays.add(ar);
			}

			return ABSNumberUtils.compareDoubles(remainingValueToPay, amount) == 0;

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}

	/**
	 * True when the ledger account belongs to a turnover group that has at least one tax group.
	 */
	public boolean isVATLineFIBU(long atLedgerAccID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			stmt = con.prepareStatement(
					"select taxgroup.taxgroup_id from taxgroup \n" + "where taxgroup.turnovergroup_id in \n"
							+ "(select ledgeracctsperturnovergroup.turnovergroup_id \n"
							+ "from ledgeraccounts, ledgeracctsperturnovergroup \n"
							+ "where ledgeraccounts.ledgeraccounts_id = ledgeracctsperturnovergroup.ledgeraccounts_id \n"
							+ "and ledgeraccounts.ledgeraccounts_id = ?)");
			stmt.setLong(1, atLedgerAccID);
			rs = stmt.executeQuery();
			if (rs.next())
				result = true;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Returns [export code, tax rate, isVATLine] from the first matching row, or an empty list
	 * when nothing matches. When the ledger account has a tax group and the customer's country
	 * differs from that tax group's country, the export code and rate come from the tax group with
	 * the same code in the customer's country. A missing export code is replaced by "0".
	 */
	public ArrayList getTaxInfo(long arTransactionId, long ledgerAccountId, boolean isConsolidated)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList taxInfo = new ArrayList();

		String sqlStatement = "select la.taxgroup_id,       c.country_id,       tg1.exportcode,       tg1.taxrate,       tg1.country_id,"
				+ "       (select tg2.exportcode          from taxgroup tg2         where tg2.code = tg1.code           and tg2.country_id = c.country_id) foreign_cust_tgCode,"
				+ "       (select tg2.taxrate          from taxgroup tg2         where tg2.code = tg1.code           and tg2.country_id = c.country_id) foreign_cust_tgRate,"
				+ "        (select 1          from taxgroup tg3, ledgeracctsperturnovergroup latg          where latg.ledgeraccounts_id = la.ledgeraccounts_id            and latg.turnovergroup_id = tg3.turnovergroup_id and rownum = 1) isVATLine"
				+ "     from artransaction         ar,       artransledgeraccounts atla,       customer              c,       ledgeraccounts        la"
				+ "  left outer join taxgroup tg1 on tg1.taxgroup_id = la.taxgroup_id where ar.artransaction_id = atla.artransaction_id   and atla.ledgeraccounts_id = la.ledgeraccounts_id   and ar.billtocustomer_link_id = c.customer_id"
				+ (isConsolidated
								? "   and ar.parentartransaction_id = ?"
								: " and ar.artransaction_id = ?")
				+ "   and la.ledgeraccounts_id = ?";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, arTransactionId);
			stmt.setLong(2, ledgerAccountId);
			rs = stmt.executeQuery();

			if (rs.next()) {
				long taxId = rs.getLong(1);
				// A null or 0 tax group means no foreign lookup is possible, so the tax group's
				// own values are used.
				if (!rs.wasNull() && taxId != 0 && rs.getLong(2) != rs.getLong(5)) {
					String exportCode = rs.getString(6);
					if (rs.wasNull())
						taxInfo.add("0");
					else
						taxInfo.add(exportCode);
					// A missing foreign tax group gives a rate of 0.0, because getDouble maps NULL
					// to 0.
					taxInfo.add(rs.getDouble(7));

				} else {
					String exportCode = rs.getString(3);
					if (rs.wasNull())
						taxInfo.add("0");
					else
						taxInfo.add(exportCode);

					taxInfo.add(rs.getDouble(4));
				}
				// isVATLine is 1 when the subquery finds a row. If it is null, getInt returns 0.
				taxInfo.add(rs.getInt(8));
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return taxInfo;
	}

	/**
	 * Returns [export code, rate] of the tax group assigned directly to the ledger account, or
	 * null when it has none.
	 */
	public ArrayList getTaxInfoLedgerAccount(ARTransLedgerAccounts atLedgerAcc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = " select " + " taxgroup.exportcode," + " taxgroup.taxrate" + " from taxgroup";

		sqlStatement = sqlStatement + ", ledgeraccounts "
				+ "where ledgeraccounts.ledgeraccounts_id = ? and ledgeraccounts.taxgroup_id = taxgroup.taxgroup_id ";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, atLedgerAcc.getLedgerAccount().getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				ArrayList taxInfo = new ArrayList(2);
				String code = rs.getString(1);
				double rate = rs.getDouble(2);

				taxInfo.add(0, code);
				taxInfo.add(1, Double.valueOf(rate));

				return taxInfo;
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Same result shape as getTaxInfoLedgerAccount, but resolved through the account's turnover
	 * groups. When several tax groups match, the first row returned wins, because the query has no
	 * ORDER BY.
	 */
	public ArrayList getTaxInfoViaTurnoverGroup(ARTransLedgerAccounts atLedgerAcc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = " select tx.exportcode, tx.taxrate  from taxgroup tx "
				+ " where tx.turnovergroup_id in " + "       (select lat.turnovergroup_id "
				+ "           from ledgeracctsperturnovergroup lat " + "          where lat.ledgeraccounts_id = ?)";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, atLedgerAcc.getLedgerAccount().getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				ArrayList taxInfo = new ArrayList(2);
				String code = rs.getString(1);
				double rate = rs.getDouble(2);

				taxInfo.add(0, code);
				taxInfo.add(1, Double.valueOf(rate));

				return taxInfo;
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}

	/**
	 * Returns the transaction amount minus the sum of its details when they differ by more than
	 * 1e-7. Returns 0 when they balance or when there are no details, because the join then yields
	 * no group.
	 */
	public double getNotInBalanceAmount(long arTransactionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		double result = 0;

		try {
			stmt = con.prepareStatement("select a.amount - sum(ad.amount) "
					+ "\tfrom artransaction a, artransactiondetail ad "
					+ "\twhere a.artransaction_id = ad.artransaction_id and        a.artransaction_id = ? "
					+ "\tgroup by a.artransaction_id, a.amount "
					+ "\thaving abs(a.amount - sum(ad.amount)) > 0.0000001");
			stmt.setLong(1, arTransactionID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getDouble(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Sums the amounts of the children of the given parent, leaving out the parent row itself.
	 * Returns 0.0 when there are no children. The caller supplies the connection.
	 */
	public double getAmountChildRecords(Connection con, long arTransactionID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		double result = 0;

		try {
			stmt = con.prepareStatement("select sum(a.amount) " + "\tfrom artransaction a "
					+ "\twhere a.parentartransaction_id <> a.artransaction_id and  a.parentartransaction_id = ? ");
			stmt.setLong(1, arTransactionID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getDouble(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	public ArrayList getARTransactionsforChildInvoiceOfConsolidatedInvoice(long parentARTransactionID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;
		try {
			// FOR UPDATE locks the child transactions until the surrounding transaction ends.
			String sqlStatement = "select ar.artransaction_id " + "\tfrom artransaction arp, invoiceheader ih, artransaction ar "
					+ "\twhere arp.invoiceheader_id = ih.parentinvoiceheader_id and " + "\t\t\t\tih.parentinvoiceheader_id != ih.invoiceheader_id and "
					+ "\t\t\t\tih.invoiceheader_id = ar.invoiceheader_id and " + "\t\t\t\tarp.artransaction_id = ? for update of ar.artransaction_id";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, parentARTransactionID);
			rs = stmt.executeQuery();
			data = new ArrayList<ARTransaction>();
			while (rs.next()) {
				ARTransaction arTrans = new ARTransaction(rs.getLong(1));
				data.add(arTrans);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return data;
	}

	/**
	 * Unclosed transactions of one debit/credit side linked through statement lines of the invoice
	 * header, oldest transaction date first. Each one is fully loaded, at one extra load per row.
	 */
	public ArrayList getAllForCreditCardTransaction(long invoiceHeaderID, String creditDebit)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;

		try {
			String sqlStatement = "select a.artransaction_id from artransaction a, statementline b where b.invoiceheader_id = ? and "
					+ "b.artransaction_id = a.artransaction_id and nvl(a.closingtransaction_id, 0) = 0 and "
					+ "a.debitcredit = ? order by b.transactiondate asc ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			stmt.setString(2, creditDebit);

			rs = stmt.executeQuery();
			data = new ArrayList<ARTransaction>();
			while (rs.next()) {
				ARTransaction artransaction = new ARTransaction(rs.getLong(1));
				loadInfo(artransaction);
				data.add(artransaction);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return data;

	}

	public ArrayList getAllOpenForInvoiceHeader(long invoiceHeaderID, String creditDebit) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = null;

		try {
			String sqlStatement = "select a.artransaction_id from artransaction a where a.invoiceheader_id = ? and "
					+ "nvl(a.closingtransaction_id, 0) = 0 and " + "a.debitcredit = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			stmt.setString(2, creditDebit);

			rs = stmt.executeQuery();
			data = new ArrayList<ARTransaction>();
			while (rs.next()) {
				ARTransaction artransaction = new ARTransaction(rs.getLong(1));
				loadInfo(artransaction);
				data.add(artransaction);
			}

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return data;

	}

	/**
	 * True only when the customer in the business unit has an open credit of transaction type
	 * number 5 and at least one open transaction of any kind. SQL errors yield false.
	 */
	public boolean existsOpenCreditsDebits(long customerID, long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT AR.ARTRANSACTION_ID FROM  ARTRANSACTION AR, ARTRANSACTIONTYPE ART "
					+ "WHERE AR.BILLTOCUSTOMER_LINK_ID = ? AND AR.BUSINESSUNIT_ID = ? " + "AND AR.DEBITCREDIT = 'C' "
					+ "AND AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID " + "AND ART.TYPENUMBER = ? " + "AND ART.DEBITCREDIT = 'C' "
					+ "AND AR.ISOPEN_YN = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, buID);
			stmt.setInt(3, 5);
			rs = stmt.executeQuery();

			// no open credit of the requested type
			if (!rs.next() || rs.getLong(1) <= 0) {
				return false;
			}

			// Closing the first statement also closes its result set, so rs can be reassigned. The
			// finally block only closes the second pair.
			stmt.close();
			sqlStatement = "SELECT AR.ARTRANSACTION_ID FROM  ARTRANSACTION AR "
					+ " WHERE AR.BILLTOCUSTOMER_LINK_ID = ? AND AR.BUSINESSUNIT_ID = ? " + " AND AR.ISOPEN_YN = 'Y' ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, buID);
			rs = stmt.executeQuery();

			if (!rs.next() || rs.getLong(1) <= 0) {
				return false;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return true;
	}

    /**
     * TODO: domain logic (type referentie), niet in DAL.
     *
     * @param customerID
     * @return Lijst van alle openstaande creditboekingen
     * @exception ServerArchipelException
     */
    public List<ARTransaction> getOpenCreditARTransactions(long customerID, long buID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The subselect yields the transaction type description in the session's current
            // language, read as the last column.
            String sqlStatement = "SELECT AR.ARTRANSACTION_ID, AR.ARTRANSACTIONDATE, AR.AMOUNT, " +
                    "AR.PAYMENTTYPE, AR.REMITIDENTIFICATION, ARTRANSACTIONTYPE_ID," +
                    getCFsDescriptionSubSelect("AR.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE",
                            String.valueOf(getSession().getCurrentLanguage().getID())) +
                    " DESCR FROM " +
                    " ARTRANSACTION AR " +
                    " WHERE AR.BILLTOCUSTOMER_LINK_ID = ?" +
                    " AND AR.BUSINESSUNIT_ID = ? " +
                    " AND AR.ISOPEN_YN = 'Y' ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, buID);
            rs = stmt.executeQuery();

            List<ARTransaction> al = new ArrayList<ARTransaction>();
            ARTransaction artransaction = null;
            while (rs.next()) {
                int idx = 1;
                long arTransactionID = rs.getLong(idx++);
                artransaction = new ARTransaction(arTransactionID);
                artransaction.setArtransactionDate(rs.getDate(idx++));
                artransaction.setAmount(rs.getDouble(idx++));
                artransaction.setPaymenttype(rs.getInt(idx++));
                artransaction.setRemitIdentification(rs.getString(idx++));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
                java.util.ArrayList allDescriptions = new java.util.ArrayList();
                DescriptionObject aDesc = null;
                // Only a single description, in the current language, is attached to the type, not
                // all of its language variants.
                aDesc = new DescriptionObject('U', getSession().
                        getCurrentLanguage(), rs.getString(idx));
                allDescriptions.add(aDesc);
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                al.add(artransaction);
            }
            return al;
        } catch (SQLException e) {
            // On SQL errors the exception is passed to the handler; if the handler returns, the
            // method returns an empty list.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after a handled SQLException; the normal path returns inside the try.
        return Collections.emptyList();
    }

    /**
     * Convenience overload; the isWMU flag is not used in the query.
     */
    public ARTransaction getLastCollectedARTransaction(long customerID) throws ServerArchipelException {
        return getLastCollectedARTransaction(customerID, false);
    }

    public ARTransaction getLastCollectedARTransaction(long customerID, boolean isWMU) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Matches credit transactions of type number 5 for any link of the customer. The sort
            // picks the newest date, with the highest ID breaking ties between transactions on the
            // same day.
            String sqlStatement =
                    "select a.artransaction_id from artransaction a,artransactiontype b,customer_link cl where a.billtocustomer_link_id = cl.customer_link_id and" +
                            " cl.customer_id = ?" +
                            " and a.artransactiontype_id = b.artransactiontype_id" +
                            " and  b.typenumber = 5" +
                            " and  a.debitcredit = 'C' ";
            sqlStatement = sqlStatement + " order by a.artransactiondate desc, a.artransaction_id desc ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();
            // Returns null when the customer has no such transaction.
            if (!rs.next())
                return null;
            long artransaction_id = rs.getLong(1);
            ARTransaction artrans = new ARTransaction(artransaction_id);
            // Only the ID is read from the query; the remaining fields come from loadInfo.
            loadInfo(artrans);
            return artrans;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Exporteert alle openstaande debetboekingen van een vestiging naar een Axapta-bestand.
     *
     * @param plantprocess
     */
    public void exportInvoicesToAxapta(PlantProcess plantprocess) throws ServerArchipelException {

        Connection conn = null;
        PreparedStatement stmt = null,
                stmtUpdate = null;
        ResultSet rs = null;
        ScheduledProcessLogFile logOk = null,
                logFailed = null;
        File exportFile = null;
        BufferedWriter buf = null;
        String msgError = "";
        int explines = 0;
        try {
            conn = Transaction.getConnection();
            logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
                    ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), "_Ok",
                    3,
                    ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
            logFailed = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
                    ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), "_Failed",
                    3,
                    ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
            // The "_Ok" log starts with an empty line; its count line is added only after all rows
            // are written.
            logOk.addMessageLine("");

            String exportDirName = null;
            try {
                exportDirName = systemSettingsAndModulesMgr.getStringSettingValue(plantprocess.getPlant(), "FINEXPORTDIRECTORY");
            } catch (ServerArchipelException ex) {
                logFailed.addMessageLine(getResourceBundle().getString("msgError_getting_system") +
                        " FINEXPORTDIRECTORY");
                ExceptionHandlerServer.handle(ex, " ");
                // When the export directory setting cannot be read, the run stops before any file
                // or query; the finally block still ends both logs.
                return;
            }

            // The pattern uses "hh", a 12-hour clock without an AM/PM marker, so runs twelve hours
            // apart on the same day get the same time part in the file name.
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd_hhmmss");
            String exportFileName = "INV_" + plantprocess.getPlant().getCode() +
                    "_" + sdf1.format(new Timestamp(System.currentTimeMillis()))
                    + ".csv";
            File dir = new File(exportDirName);
            // The result of mkdirs is not checked; if the directory cannot be created, opening the
            // writer fails and the run ends through the IOException branch.
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
            exportFile = new File(dir.getPath() +
                    File.separatorChar + exportFileName);
            try {
                buf = new BufferedWriter(new FileEncodingWriter(exportFile));
            } catch (IOException ex) {
                logFailed.addMessageLine(getResourceBundle().getString("msgFail_to_create_export_file")
                        + " " + exportFile.getPath());
                ExceptionHandlerServer.handle(ex, " ");
                return;
            }
            // Selects debit rows of this plant with exportstatus 1 dated up to today, skipping
            // zero amounts and child rows (only rows without a parent, or that are their own
            // parent, are exported). The invoice header date is preferred; the transaction date is
            // used when there is no header.
            stmt = conn.prepareStatement("select distinct bu.code, a.artransaction_id, a.billtocustomer_link_id, " +
                    " COALESCE( (SELECT h.invoicedate FROM invoiceheader h WHERE h.invoiceheader_id = a.invoiceheader_id), A.ARTRANSACTIONDATE)" +
                    "  , a.invoicenumber, a.amount, p.code , c.customernumber " +
                    "   from artransaction a, plantprocess pp, businessunit bu , plant p, customer c " +
                    "  where p.plant_id = pp.plant_id and pp.plant_id = bu.plant_id and  bu.businessunit_id = a.businessunit_id and  a.debitcredit = ? and  a.exportstatus = 1 and pp.plant_id = ? and a.artransactiondate <= ? and  c.customer_id = a.billtocustomer_link_id  and ( nvl(a.parentartransaction_id, 0) = 0 OR a.parentartransaction_id = a.artransaction_id)   and a.amount <> 0");

            stmt.setString(1, "D");
            stmt.setLong(2, plantprocess.getPlant().getID());
            // Both the query and the update compare against today's date, so transactions dated in
            // the future stay unexported until their date is reached.
            stmt.setDate(3, new Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            while (rs.next()) {
                // The message is set per row so that a write failure is logged with the file path;
                // before the first row it is still empty.
                msgError = getResourceBundle().getString("msgFailToWriteInExpToAxapta") + " " + exportFile.getPath();
                String line = "";
                // The amount is formatted with two decimals and a comma separator, for example
                // 1234.5 becomes "1234,50". Fields are separated by ';' in the order customer
                // number, invoice number, amount, date, plant code.
                String strDouble = ABSStringUtils.getDouble(rs.getDouble(6), '.', 2);
                strDouble = strDouble.replace('.', ',');
                line = line + rs.getLong(8) + ";" + rs.getLong(5) + ";" + strDouble + ";" + sdf.format(rs.getDate(4)) + ";" + rs.getLong(7);
                buf.write(line);
                buf.newLine();
                explines++;
            }
            buf.flush();

            logOk.addMessageLine(getResourceBundle().getString("msgExportInvLines")
                    + explines);
            // The status update runs only when at least one line was written, so an empty run
            // leaves every candidate row at exportstatus 1.
            if (explines > 0) {
                msgError = getResourceBundle().getString("msgFailToUpdateARTransaction");
                // The update repeats the debit, status and date criteria of the export query but
                // not its parent and non-zero amount filters, so child rows and zero-amount rows
                // of the same plant are also set to exportstatus 2 without being written to the
                // file.
                stmtUpdate = conn.prepareStatement("update artransaction set exportstatus = 2 , " +
                        " systemuser_id = ?, timestamp = ? " +
                        " where  debitcredit = ? and artransactiondate <= ? and exportstatus =1 and businessunit_id in (select b.businessunit_id from " +
                        " plant p, plantprocess pp, businessunit b where  p.plant_id = pp.plant_id and p.plant_id = b.plant_id and p.plant_id = ?)");

                stmtUpdate.setLong(1, getSysUserID());
                stmtUpdate.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                stmtUpdate.setString(3, "D");
                stmtUpdate.setDate(4, new Date(System.currentTimeMillis()));
                stmtUpdate.setLong(5, plantprocess.getPlant().getID());
                stmtUpdate.execute();
            }
        } catch (SQLException | IOException ex) {
            // SQL and write errors are logged to the "_Failed" log and handled here rather than
            // rethrown, so the caller sees a normal return.
            logFailed.addMessageLine(msgError);
            ExceptionHandlerServer.handle(ex, " ");
        } finally {
            try {
                if (buf != null) {
                    buf.close();
                }
                // An export with no lines, or one that fails before the first line is written,
                // leaves no empty file behind; a failure after some lines keeps the partial file.
                if (explines == 0 && exportFile != null) {
                    exportFile.delete();
                }
                DbUtils.close(rs, stmt);
                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
                // Both logs are ended on every path, including the early returns, since they are
                // created before the first return.
                if (logFailed != null) {
                    logFailed.end();
                }
                if (logOk != null) {
                    logOk.end();
                }
            } catch (SQLException | IOException ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
        }

    }


    /**
     * @param parentID
     * @param status - exportstatus dat gebruikt wordt als criterium; bij -1 wordt niet op exportstatus gefilterd
     */
    public ArrayList getAllChildTransactions(long parentID, int status)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allChilds = new ArrayList();

        try {
            String sqlStatement = "SELECT a.artransaction_id FROM artransaction a " +
                    "WHERE a.parentartransaction_id = ? ";
            // A status of -1 leaves out the exportstatus filter and its parameter, so parameter
            // positions shift; idx keeps the binding in step with the SQL text.
            if (status != -1) {
                sqlStatement += " and a.exportstatus = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, parentID);
            if (status != -1) {
                stmt.setLong(idx++, status);
            }

            long artransaction_id = -1;

            rs = stmt.executeQuery();

            while (rs.next()) {
                artransaction_id = rs.getLong(1);
                ARTransaction artrans = new ARTransaction(artransaction_id);
                // Each child is fully loaded, one load per row.
                load(artrans);
                allChilds.add(artrans);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return allChilds;
    }

    private void loadAdditionalPwbMinimalInfo(ARTransaction artransaction) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Nothing is queried when the transaction has neither a client link nor an invoice
            // header.
            if (artransaction.getClientLink() == null && artransaction.getInvoiceHeader() == null)
                return;
            String sqlStatement = "";
            int idx = 1;
            if (artransaction.getClientLink() != null) {
                sqlStatement =
                        "select cl.clientnumber, cl.name from client_link cl" +
                                " where cl.client_link_id = ? ";
                stmt = con.prepareStatement(sqlStatement);
                idx = 1;
                stmt.setLong(idx++, artransaction.getClientLink().getID());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    idx = 1;
                    artransaction.getClientLink().setClientNumber(rs.getLong(idx++));
                    artransaction.getClientLink().setClientName(rs.getString(idx++));
                }
                // The first result set and statement are closed before the second query reuses the
                // same variables. The finally block closes them again.
                DbUtils.close(rs, stmt);
            }

            if (artransaction.getInvoiceHeader() != null) {
                sqlStatement =
                        "select ihc.CLIENT_LINK_ID, ihc.CLIENTNUMBER, ihc.NAME, ihc.SENDINVOICETO, ihc.CLIENTTYPE, ih.contactpersonname" +
                                " from INVOICEHEADERCLIENT ihc, invoiceheader ih where ihc.INVOICEHEADER_ID = ih.invoiceheader_id and ih.invoiceheader_id = ? ";
                stmt = con.prepareStatement(sqlStatement);
                idx = 1;
                stmt.setLong(idx++, artransaction.getInvoiceHeader().getID());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    idx = 1;
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).
                            setInvoiceHeaderClient(new InvoiceHeaderClient(artransaction.getInvoiceHeader().getID()));
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).getInvoiceHeaderClient().
                            setClient(new Client(rs.getLong(idx++)));
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).getInvoiceHeaderClient().
                            getClient().setClientNumber(rs.getLong(idx++));
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).getInvoiceHeaderClient().
                            getClient().setName(rs.getString(idx++));
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).getInvoiceHeaderClient().
                            setSendInvoiceTo(rs.getInt(idx++));
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).getInvoiceHeaderClient().
                            setClientType(rs.getInt(idx++));
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).setContactPerson(new ContactPerson());
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).getContactPerson().
                            setName(rs.getString(idx++));
                }
                DbUtils.close(rs, stmt);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * @param transDate
     * @param debtorID , is  link ID
     * @param ref
     * @param type1
     * @param type2
     * @throws ServerArchipelException
     */

    public ArrayList getCreditTransactionsForPosImport(Date transDate, long debtorID, String ref, long type1, long type2)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        try {
            // When ref is null, only rows with an empty or null remit identification match, and no
            // parameter is bound for it; the bind order below must follow this text. Rows are
            // sorted by type number descending, then closing transaction ID descending.
            String sqlStatement = " select a.artransaction_id, bu.plant_id, p.code, bu.code \n" +
                    " from artransaction a, artransactiontype t, businessunit bu, plant p \n" +
                    " where a.artransactiontype_id = t.artransactiontype_id and a.artransactiontype_id in (?, ?) and \n" +
                    "       a.businessunit_id = bu.businessunit_id and bu.plant_id = p.plant_id and \n" +
                    "       a.debitcredit = 'C' and \n" +
                    "       a.invoicenumber = 0 and \n" +
                    "       a.artransactiondate = ? and \n " +
                    ((ref == null) ? "      nvl(a.remitidentification, ' ') = ' ' and \n " : "      a.remitidentification = ? and \n ") +
                    "      a.billtocustomer_link_id = ? \n" +
                    " order by t.typenumber desc, a.closingtransaction_id desc ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, type1);
            stmt.setLong(idx++, type2);
            stmt.setDate(idx++, transDate);
            if (ref != null) {
                stmt.setString(idx++, ref);
            }
            stmt.setLong(idx++, debtorID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ARTransaction artrans = new ARTransaction(rs.getLong(1));
                loadInfo(artrans);
                ((BusinessUnit) artrans.getBusinessUnit()).setPlant(new Plant(rs.getLong(2)));
                ((BusinessUnit) artrans.getBusinessUnit()).getPlant().setCode(rs.getString(3));
                ((BusinessUnit) artrans.getBusinessUnit()).setCode(rs.getString(4));
                all.add(artrans);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }


    public ArrayList getDebitTransactionsForPosImport(long debtorID, long invoiceNr,
                                                      long type1, long type2) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        try {
            // Type number ascending puts the lower-numbered type first, the reverse of the credit
            // lookup.
            String sqlStatement = " select a.artransaction_id, bu.plant_id, p.code, bu.code \n" +
                    " from artransaction a, artransactiontype t, businessunit bu, plant p \n" +
                    " where a.artransactiontype_id = t.artransactiontype_id and \n" +
                    "       a.businessunit_id = bu.businessunit_id and bu.plant_id = p.plant_id and \n" +
                    "       a.artransactiontype_id in (?, ?) and \n" +
                    "       a.debitcredit = 'D' and \n" +
                    "       a.invoicenumber = ? and \n" +
                    "       a.billtocustomer_link_id = ? \n" +
                    " order by t.typenumber asc, a.closingtransaction_id desc ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, type1);
            stmt.setLong(idx++, type2);
            stmt.setLong(idx++, invoiceNr);
            stmt.setLong(idx++, debtorID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                ARTransaction artrans = new ARTransaction(rs.getLong(1));
                loadInfo(artrans);
                ((BusinessUnit) artrans.getBusinessUnit()).setPlant(new Plant(rs.getLong(2)));
                ((BusinessUnit) artrans.getBusinessUnit()).getPlant().setCode(rs.getString(3));
                ((BusinessUnit) artrans.getBusinessUnit()).setCode(rs.getString(4));
                all.add(artrans);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Moves the given AR transactions to the new bill-to debtor and sets the pay-by customer of
     * the given invoice headers to the new debtor's pay-by customer. Either id list may be null or
     * empty, in which case its update is skipped. Returns the new debtor or null.
     */
    public Customer updateForTransferBillTo(List<Long> arTransactionIDs, long newDebtorID, List<Long> invoiceHeaderIDs) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Customer cust = null;
        Customer c = null;
       
        long paybyCustOfNewDebtor_id = -1;
        try {
            /*
             * first check if the new debtor exists and load its pay-by customer
             */

            String sqlStatement = " select c.customernumber, c.name, cbi.paybycustomer_link_id \n" +
                                         "  from customer c, customerbillinginfo cbi \n" +
                                         " where c.customer_id = ? \n" +
                                     "   and c.customer_id = cbi.customer_id ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, newDebtorID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                cust = new Customer(newDebtorID);
                idx = 1;
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                paybyCustOfNewDebtor_id = rs.getLong(idx++);
            }

            // Without a customer row for the new debtor nothing is updated and null is returned.
            if (cust == null) {
                return null;  // no customer -> stop process
            }
            
            String artransactionIDList = "(";
           
            if (arTransactionIDs != null && !arTransactionIDs.isEmpty()) {
                DbUtils.close(rs, stmt);
                /*
                 * update the ARTransactions if any - for all found arTransactionIDs
                 */
                 Iterator it = arTransactionIDs.iterator();
                StringBuilder artransactionIDListSB = new StringBuilder();

                 while (it.hasNext()) {
                      artransactionIDListSB.append(((Long) it.next()).toString() + ",");
                  }
                 artransactionIDList += artransactionIDListSB.toString();
                 // Drops the trailing comma and closes the list, e.g. "(5,7," becomes "(5,7)".
                 // Only reached with a non-empty list, so there is always a comma to drop.
                 artransactionIDList = artransactionIDList.substring(0, artransactionIDList.length() -1) + ")";

                 // The ids are joined into the IN list as text; only the three values before it
                 // are bound. For ids 5 and 7 the list becomes "(5,7)".
                 sqlStatement = "update artransaction set billtocustomer_link_id = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?" +
                                               " where artransaction_id in " + artransactionIDList;

             
                 stmt = con.prepareStatement(sqlStatement);
                 idx = 1;

                 stmt.setLong(idx++, newDebtorID);
                 stmt.setLong(idx++, getSysUserID()); 
                 stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

                 stmt.executeUpdate();
             }

             /*
              * update all invoiceheaderextrainfo too!!!
              */
           StringBuilder ihIDList = new StringBuilder("(");
             
           if (invoiceHeaderIDs != null && !invoiceHeaderIDs.isEmpty()) {
                DbUtils.close(rs, stmt);
                /*
                 * update the InvoiceHeader if any
                 */
                 Iterator it = invoiceHeaderIDs.iterator();

                 while (it.hasNext()) {
                     ABSStringUtils.concatenateStringsToStringBuilder(ihIDList, new String[]{((Long) it.next()).toString(), ","});
                 }
                 // Same trimming as for the AR list: "(12,13," becomes "(12,13)".
                 String ihIDListString = ihIDList.toString().substring(0, ihIDList.toString().length() -1) + ")";

               sqlStatement = "   update invoiceheaderextrainfo ihe \n      set ihe.paybycustomer_link_id = ? " +
                    "    where ihe.invoiceheader_id in " + ihIDListString;
               
                 stmt = con.prepareStatement(sqlStatement);

                 // A pay-by link of 0 or less, including the -1 kept when no row set it and the 0
                 // getLong gives for a null column, is written as NULL.
                 if (paybyCustOfNewDebtor_id <= 0) {
                     stmt.setNull(1, Types.NUMERIC);
                 } else {
                     stmt.setLong(1, paybyCustOfNewDebtor_id);
                 }             
                 
                 stmt.executeUpdate();
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            // c is never assigned, so a handled SQLException always returns null.
            return c;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cust;
    }

    /**
     * Each customer gets its billing info and currency loaded. The reference number is compared as
     * text against REMITIDENTIFICATION.
     */
    public ArrayList getARTransactionViaReferenceNumber(long referenceNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        /**
         * Returns a list of Customers who are corresponding with an
         * artransaction which has the given reference number. Filter for
         * current business unit.
         */
        ArrayList all = new ArrayList();

        try {
            long bu_ID = getSession().getCurrentBusinessUnit().getID();

            String sqlStatement =
                    " select distinct(a.billtocustomer_link_id) " +
                    "  from artransaction a where a.businessunit_id = " + bu_ID + " and a.remitidentification = ? "
                    + "   order by a.billtocustomer_link_id ";


            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, "" + referenceNumber);

            rs = stmt.executeQuery();

            while (rs.next()) {
                long billtocustomer_link_id = rs.getLong(1);

                Customer cust = new Customer(billtocustomer_link_id);
                genericLoadInfo(cust);

                CustomerBillingInfo cbi = new CustomerBillingInfo(cust.getID());
                genericLoadInfo(cbi);
                cust.setCustomerBillingInfo(cbi);

                genericLoadInfo(cust.getCurrency());

                all.add(cust);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return all;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Counts only AR transactions with delivery customer equal to customerID and export status 0
     * or 1.
     */
    public boolean existsARTransactionsForCustomer(long customerID) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       boolean result = false;
       String sqlStatement =  "  select count(1)" +
                              "     from artransaction art" +
                              "    where art.deltocustomer_link_id = ?" +
                              "      and art.exportstatus >= 0 and art.exportstatus < 2 ";
       try {
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, customerID);

          rs = stmt.executeQuery();
          if (rs.next()) {
              result = rs.getLong(1) > 0;
          }
      } catch (SQLException e) {
          ExceptionHandlerServer.handle(e);
          return result;
      } finally {
          DbUtils.close(rs, stmt);
      }
      return result;
    }



    /**
     * Returns the number of open AR transactions billed to the customer; 0 also when an
     * SQLException is handled.
     */
    public int checkOpenARTransactionsForCustomer(long customerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       int result = 0;
       String sqlStatement =  "select count(1) "+
                              " from ARTRANSACTION AR " +
                              "where AR.ISOPEN_YN = 'Y' " +
                              "  and AR.BILLTOCUSTOMER_LINK_ID = ?";
       try {
          stmt = con.prepareStatement(sqlStatement);
           int i = 1;
          stmt.setLong(i++, customerID);
          rs = stmt.executeQuery();
          if (rs.next()) {
              result = rs.getInt(1);
          }
      } catch (SQLException e) {
          ExceptionHandlerServer.handle(e);
          return result;
      } finally {
          DbUtils.close(rs, stmt);
      }
      return result;


    }

    public List<ARTransaction> getOpenARTransactionsIdList(long customerID)throws ServerArchipelException {

      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      List<ARTransaction> openARTransactionsList = new ArrayList<ARTransaction>();

      String sqlStatement =  "select AR.ARTRANSACTION_ID, " +
                                    "      AR.INVOICEHEADER_ID, " +
                                    "      AR.INVOICENUMBER, " +
                                    "      AR.AMOUNT " +
                                   " from ARTRANSACTION AR " +
                                   "where AR.ISOPEN_YN = 'Y' " +
                                   "  and AR.BILLTOCUSTOMER_LINK_ID = ?";
        try {
          stmt = con.prepareStatement(sqlStatement);
           int i = 1;
          stmt.setLong(i++, customerID);

          rs = stmt.executeQuery();
          while (rs.next()) {
            int index = 1;
            ARTransaction openARTransaction = new ARTransaction(rs.getLong(index++));
            long invoiceHeaderID = rs.getLong(index++);
            // A null invoice header id is kept as no invoice header rather than an id of 0.
            if (!rs.wasNull()) {
              openARTransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
            } else {
                openARTransaction.setInvoiceHeader(null);
            }
            openARTransaction.setInvoiceNumber(rs.getLong(index++));
            openARTransaction.setAmount(rs.getDouble(index++));

            openARTransactionsList.add(openARTransaction);
          }
      } catch (SQLException e) {
          ExceptionHandlerServer.handle(e);
          return openARTransactionsList;
      } finally {
          DbUtils.close(rs, stmt);
      }

      return openARTransactionsList;


    }

    /**
     * True when the AR transaction is on no statement line, or when it is on one whose earliest
     * invoice date lies within the invoice's discount days of today.
     */
    private boolean invoiceInEarlyPaymentTerm(long artransactionID, long invoiceheaderID) throws ServerArchipelException {
          Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       boolean result = false;

       String sqlStatement = "select s.statementline_id " +
                              " from statementline  s, artransaction a " +
                              " where a.artransaction_id = ? and s.artransaction_id = a.artransaction_id ";

       //not on statement yet -> in early paymentterm
       try {
           stmt = con.prepareStatement(sqlStatement);
           int i = 1;
           stmt.setLong(i++, artransactionID);
           
           rs = stmt.executeQuery();

          if (!rs.next()) {
              result = true;
          } else {

              // Closed before the statement variable is reused, so the finally block only closes
              // the second query's objects.
              rs.close();
              stmt.close();

              /* on a statement: early term when the days between today and the
              first invoice date of the statement are within the discount days
              */
              sqlStatement = "select s.statementline_id " +
                              " from statementline  s, artransaction a, invoiceheaderextrainfo ihei " +
                              " where a.artransaction_id = ? and a.invoiceheader_id = ?" +
                              " and s.artransaction_id = a.artransaction_id" +
                              " and ihei.invoiceheader_id = a.invoiceheader_id" +
                              " and getdatediff(?, (select min(i.invoicedate) from invoiceheader i "+
                                  "  where i.invoiceheader_id = s.invoiceheader_id) )"+
                                " <= ihei.discountdays";
              
              stmt = con.prepareStatement(sqlStatement);
              i = 1;
              stmt.setLong(i++, artransactionID);
              stmt.setLong(i++, invoiceheaderID);
              stmt.setDate(i++, new Date(System.currentTimeMillis()));
              rs = stmt.executeQuery();

              if (rs.next()) {
                // Statement line ids are taken to be positive, so any row found means within the
                // discount days.
                result = rs.getLong(1) > 0;
              }
          }
      } catch (SQLException e) {
          ExceptionHandlerServer.handle(e);
          return result;
      } finally {
          DbUtils.close(rs, stmt);
      }


      return result;
    }

  

  
    /**
     * returns id if arTransaction filled exists in the database
     * , -1 if not found
     */
    @Override
    public long getUnique(ARTransaction po) throws ServerArchipelException
    {
        ARTransaction ar = po;
        if(ar == null){
           return  -1;
        }

        long id = -1;

        Connection con = Transaction.getConnection();
        PreparedStatement  stmt = null;
        ResultSet rs = null;
        try {
                        String sqlStatement = "SELECT A.ARTRANSACTION_ID \n"
                                    + "FROM ARTRANSACTION A \n"
                                    + "WHERE A.BUSINESSUNIT_ID = ? \n"
                                    + "      AND A.BILLTOCUSTOMER_LINK_ID = ? \n"
                                    + "      AND A.ARTRANSACTIONDATE = ? \n"
                                    + "      AND A.DEBITCREDIT = ? \n"
                                    + "      AND A.ARTRANSACTIONTYPE_ID = ? \n"
                                    + "      AND A.REMITIDENTIFICATION = ? \n"
                                    + "      AND A.INVOICENUMBER = ? \n";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // Every key field must be set; a null business unit, customer or type would fail here
            // before the query runs.
            stmt.setLong(idx++, ar.getBusinessUnit().getID());
            stmt.setLong(idx++, ar.getBillToCustomerLinK().getID());
            stmt.setDate(idx++, ar.getArtransactionDate());
            stmt.setString(idx++, ar.getDebitCredit());
            stmt.setLong(idx++, ar.getARTransactionType().getID());
            stmt.setString(idx++, ar.getRemitIdentification());
            stmt.setLong(idx++, ar.getInvoiceNumber());

            rs = stmt.executeQuery();
            if (rs.next()) {
                id = rs.getLong(1);
                // A null id counts as not found, the same as no row.
                if(rs.wasNull()){
                    id = -1;
                }

            }
        } catch (SQLException ex) {
              ExceptionHandlerServer.handle(ex);
              return id;
        } finally {
                DbUtils.close(rs, stmt);
        }

        return id;
    }

  

    /**
     * Used when a payment is entered: finds the invoice header for the given
     * invoice number and document type, together with its open AR transaction,
     * its debtor and pay-by customer. With filterForBU 0 only invoices of the
     * business units of the current user's group are found.
     */

    public ARTransaction getInvoiceHeaderFromARTransactionForRemittance(long invoiceNr, int documentType, long buID, boolean loadArtrans, int filterForBU)      throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InvoiceHeader ih = null;
        ARTransaction ar = null;
        boolean isPayByCust = true;

        // Open debit AR rows of this type are left out of the outer join below.
        long arTransactionTypeID = pdARTransactionType.getARTransactionTypeID("D", 2);

        try {
            String sqlStatement = " SELECT IH.INVOICEHEADER_ID, \n"
                                    + "       IH.INVOICEBUSINESSUNIT_ID,\n"
                                    + "       COALESCE((AR.AMOUNT - AR.TOTALAPPLIEDAMOUNT), IH.PAYTHISAMOUNT),\n"
                                    + "       IHE.PAYBYCUSTOMER_LINK_ID,\n"
                                    + "       CU.CUSTOMER_ID,\n"
                                    + "       CU.defaultbusinessunit_id,\n"
                                    + "       ih.deltocustomer_link_id delto,\n"
                                    + "       DELTO.defaultbusinessunit_id,\n"
                                    + "       AR.ARTRANSACTION_ID,\n"
                                    + "       IH.PREBILLAMOUNT ,\n"
                                    + "       IHE.DISCOUNTDAYS,\n"
                                    + "       IHE.PAYMENTDISCOUNT,"
                                    + "       AR.ISOPEN_YN ,      \n"      // existing and open AR
                                    + "   (CASE\n"
                                    + "             WHEN (SELECT COUNT(SL.ARTRANSACTION_ID)\n"
                                    + "                     FROM STATEMENTLINE SL,\n"
                                    + "                          ARTRANSACTION AR_STATEMENTLINE\n"
                                    + "                    WHERE SL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n"
                                    + "                      AND AR_STATEMENTLINE.ARTRANSACTION_ID = SL.ARTRANSACTION_ID\n"
                                    + "                      AND AR_STATEMENTLINE.ISOPEN_YN = 'Y'\n"
                                    + "                      AND AR_STATEMENTLINE.DEBITCREDIT = 'D'\n"
                                    + "                      AND AR.ARTRANSACTION_ID IS NULL) > 0 THEN\n"
                                    + "              'Y'\n"
                                    + "             ELSE\n"
                                    + "              'N'\n"
                                    + "       END) isOpenArOnStatementLine \n"
                                    + "   FROM INVOICEHEADER IH\n"
                                    + "         LEFT OUTER JOIN ARTRANSACTION AR on (AR.INVOICEHEADER_ID = IH.INVOICEHEADER_ID AND AR.ISOPEN_YN = 'Y' AND AR.DEBITCREDIT = 'D' AND AR.ARTRANSACTIONTYPE_ID <> "+arTransactionTypeID+" ) \n"
                                    + "         LEFT OUTER JOIN customer DELTO on ih.deltocustomer_link_id = DELTO.customer_id\n"
                                    + "        , CUSTOMER CU, CUSTOMERBILLINGINFO CBI\n"
                                    + "        , INVOICEHEADEREXTRAINFO IHE  \n" ;

                // The user group subquery adds one parameter ahead of the invoice number; the same
                // filterForBU check must guard the extra setLong further down, or every later
                // index shifts.
                if (filterForBU == 0) {
                    sqlStatement += " ,  (SELECT BUPUG.BUSINESSUNIT_ID\n" +
                                    "                               FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n" +
                                    "                                    USERGROUP                 UG,\n" +
                                    "                                    SYSTEMUSER                SU\n" +
                                    "                              WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n" +
                                    "                                AND SU.USERGROUP_ID = UG.USERGROUP_ID\n" +
                                    "                                AND SU.SYSTEMUSER_ID = ?) BUFORCURRENTUSER ";
                }

                            sqlStatement += " WHERE IH.BILLTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID\n" +
                                    "     AND IHE.INVOICEHEADER_ID = IH.INVOICEHEADER_ID \n" +
                                    "     AND CU.CUSTOMER_ID = CBI.CUSTOMER_ID\n" +
                                    "     AND IH.INVOICENUMBER = ? \n" +
                                    "     AND IH.DOCUMENTTYPE = ?  \n";

                            // An invoice is visible when its business unit, its bill-to customer's
                            // default business unit, or the pay-by customer's default business
                            // unit is one of the business units of the current user's group.
                            if (filterForBU == 0) {
                                sqlStatement += "  AND (IH.INVOICEBUSINESSUNIT_ID = BUFORCURRENTUSER.BUSINESSUNIT_ID OR CU.DEFAULTBUSINESSUNIT_ID = BUFORCURRENTUSER.BUSINESSUNIT_ID OR\n" +
                                        "       (SELECT CC.DEFAULTBUSINESSUNIT_ID\n" +
                                        "           FROM CUSTOMER CC\n" +
                                        "          WHERE CC.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) = BUFORCURRENTUSER.BUSINESSUNIT_ID)";
                            }

                            // With several matching headers only the first row is read, so the
                            // highest invoice header id wins.
                            sqlStatement += "   order by IH.Invoiceheader_Id desc ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            /*
            * filter on the current businessunit(s) of the current user!
            *
            */
           if (filterForBU == 0) {
               stmt.setLong(idx++, getSession().getSysUserProfile().getID());
           }
            stmt.setLong(idx++, invoiceNr);
            stmt.setInt(idx++, documentType);
            rs = stmt.executeQuery();

            if (rs.next()) {
                long id = rs.getLong(1);
                if (rs.wasNull() == false) {
                    // Reading restarts at column 2 because column 1 held the invoice header id;
                    // from here on idx must follow the select list exactly, one step per column,
                    // in both branches.
                    idx = 2;
                    ih = new InvoiceHeader(id);
                    long invBU = rs.getLong(idx++);
                    if (rs.wasNull() == false) {
                        ih.setInvoiceBusinessUnit(new BusinessUnit(invBU));
                    }
                    ih.setPayThisAmount(rs.getDouble(idx++));
                    long payBy_id = rs.getLong(idx++);
                    long debtor_id = -1;

                    // The debtor id is read from the CUSTOMER_ID column either way; the null check
                    // only records whether a pay-by customer exists, so the later pay-by lookup
                    // runs only when IHE.PAYBYCUSTOMER_LINK_ID was not null.
                    if (rs.wasNull()) {
                        debtor_id = rs.getLong(idx++);
                        isPayByCust = false;
                    } else {
                        debtor_id = rs.getLong(idx++);
                    }

                    ih.setDebtor(new Debtor(debtor_id));
                    //set default bu of the debtor/customer
                    ih.getDebtor().setDefaultBU(new BusinessUnit(rs.getLong(idx++))); 
                    
                    long delto_id = rs.getLong(idx++);
                    if (rs.wasNull() == false) {
                        ih.setCustomer(new Customer(delto_id));
                        //set default bu of the customer
                         ih.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                    }else{
                        // Skips the delivery customer's default business unit column when there is
                        // no delivery customer, so the AR transaction id stays at the right index.
                        idx++;
                    }
                    long arTransactionID = rs.getLong(idx++);
                    
                    if ( documentType == 1) {
                        // This wasNull refers to ARTRANSACTION_ID just read; with the outer join,
                        // no open debit AR row for the invoice means the invoice counts as already
                        // paid.
                        if (rs.wasNull()) {
                            ih.setAlreadyPaid(true); //paid
                        } else {
                            ih.setAlreadyPaid(false);
                        }
                    } else if (documentType == 2) {
                        checkStatementForApply(ih);
                    }

                    ih.setPreBilledAmount(rs.getDouble(idx++));
                    ih.setPaymentDiscountDays(rs.getInt(idx++));
                    ih.setPaymentDiscount(rs.getInt(idx++));
                    ih.setDocumentType(documentType);

                    // getLong returns 0 for a null ARTRANSACTION_ID, so 0 here means no open AR
                    // transaction was joined; the early term check and load only run for a real
                    // row.
                    if (arTransactionID != 0) {
                        boolean isInvoiceInEarlyPaymentTerm = invoiceInEarlyPaymentTerm(arTransactionID, ih.getID());
                        ih.setNotLastFinalInvoice(isInvoiceInEarlyPaymentTerm);
                    }

                    // aggregate to return
                    ar = new ARTransaction(arTransactionID);

                    if (arTransactionID != 0 && loadArtrans) { //'loadign of this arTransaction ONLY required when artransactionID set
                        load(ar);
                    }

                    //is now set, through the complexity above
                    ar.setInvoiceHeader(ih);


                    //add current status of AR for the Invoice
                    ar.setIsOpen_YN("Y".equalsIgnoreCase(rs.getString(idx++)));
                    ar.setIsOpenArOnStatementLine("Y".equalsIgnoreCase(rs.getString(idx++)));

                    // Both customer lookups below reuse the connection, so this result set and
                    // statement are closed before the statement is prepared again.
                    DbUtils.close(rs, stmt);

                    /**
                     * get the customers info
                     */
                            String sqlStatementForDebtor = "SELECT CU.CUSTOMER_ID, CU.CUSTOMERNUMBER, CU.NAME, CUR.CURRENCY_ID, CUR.INVOICEAMOUNTDECIMALS, CU.PAYMENTTYPE, CU.defaultbusinessunit_id " +
                                                    "  FROM CUSTOMER CU , CURRENCY CUR" +
                                                    " WHERE CU.CUSTOMER_ID = ? " +
                                                    "   AND CU.CURRENCY_ID = CUR.CURRENCY_ID";
                            
                            stmt = con.prepareStatement(sqlStatementForDebtor);
                    
                             // When there is a pay-by customer the same statement runs twice,
                             // first for the pay-by customer and then for the debtor.
                             if (isPayByCust) {
                                stmt.setLong(1, payBy_id);
                                idx = 1;
                                rs = stmt.executeQuery();

                                if (rs.next()) {
                                    ih.setPayByCustomer(new Customer(rs.getLong(idx++)));
                                    ih.getPayByCustomer().setNumber(rs.getLong(idx++));
                                    ih.getPayByCustomer().setName(rs.getString(idx++));
                                    ih.getPayByCustomer().setCurrency(new Currency(rs.getLong(idx++)));
                                    ih.getPayByCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                                    ih.getPayByCustomer().setPaymentType(rs.getInt(idx++));
                                    ih.getPayByCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                                }
                            }

                            //set debtor data as well that we possibly have if paybycust is linked
                            stmt.setLong(1, debtor_id);
                            idx = 1;
                            rs = stmt.executeQuery();

                            if (rs.next()) {
                                ih.setDebtor(new Debtor(rs.getLong(idx++)));
                                ih.getDebtor().setNumber(rs.getLong(idx++));
                                ih.getDebtor().setName(rs.getString(idx++));
                                ih.getDebtor().setCurrency(new Currency(rs.getLong(idx++)));
                                ih.getDebtor().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                                ih.getDebtor().setPaymentType(rs.getInt(idx++));
                                ih.getDebtor().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                            }

                            // the debtor is its own debtor when it has customer billing info
                            ih.getDebtor().setOwnDebtor(pdCustomerBillingInfo.existsCBIForCustomer(ih.getDebtor().getID()));

                            //sluit statements
                                DbUtils.close(rs, stmt);

                if (documentType == 2 && loadArtrans) {  //documenttype equals statement
                        ar.setArTansactionsForPayments(findPaymentsForStatement(invoiceNr));
                    }

                    return ar;
                }

            } else {
                // No invoice header matches this number and document type.
                return null; //to ensure an update is not possible (see any actionOnTransaction)

            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            return ar;
        } finally {
            DbUtils.close(rs, stmt);
           
        }
        
        // Reached when the first column held a null invoice header id, or after an SQLException
        // was handled; ar is still null unless the exception came after it was built.
        return ar;  // return null
    }

    /**
     * Sets two flags on the given invoice: statementGenerated, and alreadyPaid only when no
     * statement was generated. Nothing is returned; SQL errors go to the server exception handler.
     */
    public void checkStatementForApply(InvoiceHeader ih) throws ServerArchipelException {
        PreparedStatement stmtLine = null;
        ResultSet rsStmt = null;
        PreparedStatement stmtLine2 = null;
        ResultSet rsStmt2 = null;
        try {
            Connection con = Transaction.getConnection();

            /* statement counts as generated if any statementline of the invoice is a credit */
            String sqlStatementLine = " select count(stl.debitcredit)\n" +
                    "  from statementline stl \n" +
                    " where stl.invoiceheader_id = ? \n" +
                    "and stl.debitcredit = 'C' ";
            
            stmtLine = con.prepareStatement(sqlStatementLine);
            stmtLine.setLong(1, ih.getID());
            
            rsStmt = stmtLine.executeQuery();
            if (rsStmt.next()) {
                // With count(), the query always returns exactly one row, so this branch always
                // runs; a count of zero sets the flag to false.
                ih.setStatementGenerated(rsStmt.getInt(1) >= 1);
            }
            
            if (!ih.isStatementGenerated()) {
                
                /* invoice counts as already paid if any transaction of its statementlines is closed */
                sqlStatementLine = "select count(a.artransaction_id) \n" +
                        "  from statementline stl, artransaction a\n" +
                        " where stl.invoiceheader_id = ? \n" +
                        "   and a.artransaction_id = stl.artransaction_id   \n" +
                        "   and a.Isopen_Yn = 'N' ";

                stmtLine2 = con.prepareStatement(sqlStatementLine);
                stmtLine2.setLong(1, ih.getID());
                rsStmt2 = stmtLine2.executeQuery();
                if(rsStmt2.next()) {
                    ih.setAlreadyPaid(rsStmt2.getInt(1) >= 1);
                }
            }
            return;
        }
        catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            return;
        }
        finally {
            // Both pairs are closed even if the second query never ran; in that case they are
            // still null when closed.
            DbUtils.close(rsStmt, stmtLine);
            DbUtils.close(rsStmt2, stmtLine2);
        }
    }
    
    /**
     * find all debit transactions from statement for this invoicenr not payed
     * @param invoiceNr
     * @return
     * @throws ServerArchipelException
     */
    public List<ARTransaction> findPaymentsForStatement(long invoiceNr) throws ServerArchipelException {

        // Stays null until the first row is read, so an invoice with no open debit statementlines
        // yields null rather than an empty list. Callers must check for null.
        List<ARTransaction> payments = null;
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlDebits = "select sl.artransaction_id, sl.amount \n" +
                   "from invoiceheader ih , statementline sl, artransaction ar\n" +
                   "where sl.invoiceheader_id = ih.invoiceheader_id\n" +
                   "and ar.debitcredit = 'D'\n" +
                   "and sl.artransaction_id  = ar.artransaction_id\n" +
                   "and ar.Isopen_Yn = 'Y' \n" +
                   "and ih.invoicenumber = ?";
            stmt = con.prepareStatement(sqlDebits);
            stmt.setLong(1, invoiceNr);

            rs = stmt.executeQuery();
            while (rs.next()) {
                ARTransaction arDebit = new ARTransaction(rs.getLong(1));
                // load fills the rest of the transaction from its id. The applied amount is set
                // after it so the statementline amount is not overwritten by loaded values.
                load(arDebit);
                arDebit.setAppliedAmount(rs.getDouble(2)); //This is the amount taken from statement.
                if (payments == null) {
                    payments = new ArrayList<ARTransaction>();
                }
                payments.add(arDebit);
            }

            return payments;
        }
        catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            // On an SQL error the rows collected so far, or null, are returned after the handler
            // runs.
            return payments;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    
    /**
     * Lists the open debit transactions that a credit transaction is still applied to, one per
     * cash application not yet unapplied. The description is in the session language, and the
     * query also appends the original-transaction check.
     */
    public ArrayList getPaymentForUnapply(long arTransactionID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList ar = new ArrayList();
        try {
            String sqlStatement = "select distinct A.ARTRANSACTION_ID,\n" +
                    "                A.ORIGINALTRANSACTION_ID,\n" +
                    "                ART.ARTRANSACTIONTYPE_ID,\n" + "                ART.TYPENUMBER,\n" +
                    "                ARTD.DESCRIPTION,\n" + "                ART.PREDEFINED,\n" +
                    "                A.INVOICENUMBER,\n" + "                A.ARTRANSACTIONDATE,\n" +
                    "                CU.CUSTOMER_ID,\n" + "                CU.CUSTOMERNUMBER,\n" +
                    "                CU.NAME,\n" + "                R.ROUTE_ID,\n" +
                    "                R.ROUTENUMBER,\n" + "                A.AMOUNT,\n" +
                    "                A.DEBITCREDIT,\n" + "                CA.AMOUNT,\n" +
                    "                CA.APPLYDATE,\n" + "                CA.CASHAPPLICATION_ID\n" +
                    "  from ARTRANSACTION A\n" +
                    "  left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID\n" +
                    "  left outer join ARTRANSACTIONTYPE_DESC ARTD on ARTD.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n" +
                    "                                             and ARTD.LANGUAGE_ID = ?\n" +
                    "  join ARTRANSACTIONTYPE ART on A.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID\n" +
                    "  join CUSTOMER CU on A.BILLTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID\n" +
                    "  join CASHAPPLICATION CA on CA.DEBITARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
                    " where CA.CREDITARTRANSACTION_ID = ? \n" + " and CA.UNAPPLIED_YN = 'N' \n" +
                    " and A.DEBITCREDIT = 'D' \n";
            // The appended fragment must end with whitespace or a newline, since "order by" is
            // concatenated straight after it.
            sqlStatement = sqlStatement + getOriginalTransactionIDCheck();
            sqlStatement =
                    sqlStatement + "order by A.ORIGINALTRANSACTION_ID, ART.ARTRANSACTIONTYPE_ID, A.ARTRANSACTION_ID";
            stmt = con.prepareStatement(sqlStatement);

            // Parameter order follows the placeholders: the language id for the outer join on
            // descriptions comes first, then the credit transaction id.
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, arTransactionID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;
                ARTransaction arTrans = new ARTransaction(rs.getLong(idx++));
                arTrans.setOriginalArtransaction(rs.getLong(idx++));
                ARTransactionType arTransType = new ARTransactionType(rs.getLong(idx++));
                arTransType.setTypeNumber(rs.getInt(idx++));
                arTransType.setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                arTransType.setPredefined("Y".equals(rs.getString(idx++)));

                arTrans.setARTransactionType(arTransType);
                arTrans.setInvoiceNumber(rs.getLong(idx++));
                arTrans.setArtransactionDate(rs.getDate(idx++));
                CustomerLink cu = new CustomerLink(rs.getLong(idx++));
                arTrans.setBillToCustomerLinK(cu);
                cu.setCustomerNumber(rs.getLong(idx++));
                cu.setName(rs.getString(idx++));
                // Route id and route number are read in that order into the DTO. wasNull refers to
                // the route number column, so a transaction without a route keeps no route object,
                // even though one was built.
                DTORoute route = new DTORoute(rs.getLong(idx++), rs.getInt(idx++));
                if (!rs.wasNull()) {
                    arTrans.setRoute(route);
                }

                arTrans.setAmount(rs.getDouble(idx++));

                arTrans.setDebitCredit(rs.getString(idx++));
                arTrans.setAppliedAmount(rs.getDouble(idx++));
                arTrans.setLastApplyDate(rs.getDate(idx++));
                arTrans.setCashApplicationID(rs.getLong(idx++));

                ar.add(arTrans);

            }

        }  catch (SQLException ex) {
             // Returns null on an SQL error, not an empty list, so callers must tell failure apart
             // from "no rows".
             ExceptionHandlerServer.handle(ex); return null;
        }finally {
            DbUtils.close(rs, stmt);
        }
        
        return ar;
    }
    
    /**
     * Adds invAmount to the amount of every given transaction (ARTransaction or Long id).
     */
    public void updateAmountForOpenDiference(double invAmount, ArrayList openDiffs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    "update artransaction \n" + "set artransaction.amount = artransaction.amount + ?\n" +
                    "where artransaction.artransaction_id in (?";
            // The first iteration only counts elements to build one "?" per id. The opening "(?"
            // already covers the first, so an empty list runs no statement at all.
            Iterator itVar = openDiffs.iterator();
            if (!itVar.hasNext()) {
            } else {
                itVar.next();
                StringBuilder sqlStatementSB = new StringBuilder();
                while (itVar.hasNext()) {
                    itVar.next();
                    sqlStatementSB.append(",?");
                }
                sqlStatement = sqlStatement + sqlStatementSB.toString() + ")";

                stmt = con.prepareStatement(sqlStatement);
                Iterator itValue = openDiffs.iterator();

                // Parameter 1 is the amount. Ids start at 2, so for three ids the statement is "in
                // (?,?,?)" with parameters 2 to 4.
                stmt.setDouble(1, invAmount);
                int i = 2;
                while (itValue.hasNext()) {
                    Object o1 = itValue.next();
                    // Elements that are neither ARTransaction nor Long are bound as -1, so they
                    // match no row but still take a placeholder.
                    long arId = -1;
                    if (o1 instanceof ARTransaction) {
                        arId = ((ARTransaction)o1).getID();
                    } else if (o1 instanceof Long) {
                        arId = ((Long)o1).longValue();
                    }
                    stmt.setLong(i, arId);
                    ++i;
                }

                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    
 /**
  * Returns the id of a transaction with the same details, otherwise -1;
  * the remit identification is only compared when one is given.
  * @param buID
  * @param transDate
  * @param custID
  * @param transTypeID
  * @param invoiceNR
  * @param remit
  * @param debCred
  * @return
  * @throws ServerArchipelException
  */
    public long verifyIfAnyOtherTransactionExist(long buID, Date transDate, long custID,
                                                 long transTypeID, long invoiceNR, String remit,
                                                 String debCred) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "select a.artransaction_id\n" + "from artransaction a\n" + "where a.businessunit_id = ?\n" +
                    "and a.artransactiondate = ?\n" + "and a.billtocustomer_link_id = ?\n"
                    + "and a.debitcredit = ? \n" + "and a.artransactiontype_id = ?\n" +
                    "and a.invoicenumber = ?\n";
                 // The remit condition and its binding must use the same test. Otherwise the
                 // placeholder count and the bound values drift apart. A null or empty remit
                 // leaves the remit out of the comparison.
                 if(remit!=null && !"".equals(remit)){
                sqlStatement += "and (a.remitidentification = ? )\n";
            }
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, buID);
            stmt.setDate(index++, transDate);
            stmt.setLong(index++, custID);
            stmt.setString(index++, debCred);
            stmt.setLong(index++, transTypeID);
            stmt.setLong(index++, invoiceNR);
             if(remit!=null && !"".equals(remit))
                 stmt.setString(index++, remit);

            rs = stmt.executeQuery();
            // Only the first matching id is returned. If there are duplicates, which one comes
            // back is not fixed, because there is no order by.
            if (!rs.next()) {
                return -1;
            } else {
                return rs.getLong(1);
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally  {
            DbUtils.close(rs, stmt);
        }
    }
    
    
    /***
     * Verify if exists any other transaction with the same details and return the id, otherwise return -1;
     * @param buID
     * @param transTypeID
     * @param debCred
     * @param originalTrans_ID
     * @return
     * @throws ServerArchipelException 
     */
    public long verifyIfAnyOtherTransactionExist(long buID, 
                                                 long transTypeID,
                                                 String debCred, long originalTrans_ID) throws ServerArchipelException {
        // Matches on original transaction instead of date, customer and invoice. Returns -1 both
        // when nothing matches and after an SQL error.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = " select a.artransaction_id\n" + "    from artransaction a\n" +
                    "   where a.businessunit_id = ?\n" + "     and a.debitcredit = ?\n" +
                    "     and a.artransactiontype_id = ?\n" + 
                    "     and a.originaltransaction_id = ? ";
            
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, buID);
            stmt.setString(index++, debCred);
            stmt.setLong(index++, transTypeID);
            stmt.setLong(index++, originalTrans_ID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            } else {
                return rs.getLong(1);
            }

        }  catch (SQLException e) {
            ExceptionHandlerServer.handle(e); return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }




 /**
  * Builds the AR transaction list from the criteria. Some named conditions are turned into fixed
  * SQL and removed from sc before the generic where clause is generated, so they are not bound
  * twice.
  */
 public ArrayList getARTransSimpleCollection(
                                    SelectionCriteria sc
                                    ) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        ArrayList al = null;
        
        long billToOrPayByCustID = -1;
        boolean isUsedForDelToCustomer = false;
        
        try
        {
           if (sc != null) {
                // getAndRemove takes the customer id out of the criteria because it is
                // concatenated into the SQL as a number, not bound. The DelToCustomerLink
                // condition stays in sc and is bound later.
                SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("debtorOrPayByCust");
                if (co != null) {
                    // The condition value must be a Long, otherwise the cast throws.
                    billToOrPayByCustID = (Long)co.getValue();
                }
                
                SelectionCriteria.ConditionObject delToCustomer = sc.getConditionForField("DelToCustomerLink");
                if (delToCustomer != null) {
                    isUsedForDelToCustomer = true;
                }
                
            }
            
            String sqlStatement = 
            "SELECT A.ARTRANSACTION_ID,\n" + 
            "       A.BUSINESSUNIT_ID,\n" +
            "       A.PROCESSBUSINESSUNIT_ID,\n" +
            "       A.ARTRANSACTIONDATE,\n" +
            "       A.REMITIDENTIFICATION,\n" +
            "       A.BILLTOCUSTOMER_LINK_ID,\n" +
            "       A.DELTOCUSTOMER_LINK_ID,\n" +
            "       A.AMOUNT,\n" + 
            "       A.TOTALAPPLIEDAMOUNT, \n" + 
            "       A.PAYMENTTYPE,\n" + 
            "       A.INVOICENUMBER,\n" +
            "       A.Debitcredit,\n" + 
            "       A.ARTRANSACTIONTYPE_ID,\n" +
            "       C.TYPENUMBER,\n" + 
            "       A.Arbalance_Id,        A.REMARK,   \n" +
            "       A.SYSTEMUSER_ID,\n" + 
            "       A.TIMESTAMP, \n" +

            getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID())) + 
            " DESCR, \n" +

            "       (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID=A.BUSINESSUNIT_ID),\n" +
            "       (SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID=A.BUSINESSUNIT_ID), \n" +
           "      A.ORIGINALTRANSACTION_ID ,                    \n"+
           " CASE\n" +
           "             WHEN (A.DEBITCREDIT = 'C' AND\n" +
           "                  (SELECT COUNT(CA.CASHAPPLICATION_ID)\n" +
           "                      FROM CASHAPPLICATION CA\n" +
           "                     WHERE CA.CREDITARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
           "                       AND CA.UNAPPLIED_YN = 'N') > 0) THEN\n" +
           "              'Y'\n" +
           "             WHEN (A.DEBITCREDIT = 'D' AND\n" +
           "                  (SELECT COUNT(CA.CASHAPPLICATION_ID)\n" +
           "                      FROM CASHAPPLICATION CA\n" +
           "                     WHERE CA.DEBITARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
           "                       AND CA.UNAPPLIED_YN = 'N') > 0) THEN\n" +
           "              'Y'\n" +
           "             ELSE\n" +
           "              'N'\n" +
           "       END existsAppliedCashApplication       , CASE \n" +
           "             WHEN (SELECT COUNT(CCT.CREDITCARDTRANSACTION_ID) \n" +
           "                     FROM CREDITCARDTRANSACTION CCT \n" +
           "                    WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID \n" +
           "                      AND CCT.STATUS IN (1, 3)) > 0 THEN \n" +
           "              'Y' \n" +
           "             ELSE \n" +
           "              'N' \n" +
           "       END existcreditcardtransaction   "+       
            "FROM ARTRANSACTION A     "+
             "  ,ARTRANSACTIONTYPE C "+
                    ((billToOrPayByCustID > -1) ? (" ,CUSTOMER_LINK CL1 left outer join CUSTOMERBILLINGINFO CUSTBI on CL1.CUSTOMER_LINK_ID = CUSTBI.CUSTOMER_ID ") : " ") + 
            " WHERE A.ARTRANSACTIONTYPE_ID = C.ARTRANSACTIONTYPE_ID \n" +              
                    (billToOrPayByCustID > -1 ? "  AND A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID   AND (CL1.CUSTOMER_ID = " + billToOrPayByCustID + " or ( A.Invoiceheader_Id is null " : " ");
            
            // These branches close the "(CL1.CUSTOMER_ID = x or ( A.Invoiceheader_Id is null"
            // opened above. With a delivery-to condition, the inner group holds only the
            // null-invoice test. Otherwise it also requires the pay-by customer, e.g. id 42 gives
            // "... is null and CustBI.Paybycustomer_Link_Id = 42 ) )".
            if (isUsedForDelToCustomer && billToOrPayByCustID > -1) {
                   sqlStatement += " ) )";    
            } else if (billToOrPayByCustID > -1) {
                   sqlStatement = sqlStatement + " and CustBI.Paybycustomer_Link_Id = " + billToOrPayByCustID + " ) ) ";    
            }
            
            if(sc!=null){
                // Only field 0 is examined. Each of these shortcuts applies only when it is the
                // first condition in sc, and after removal the next condition moves up and may
                // match a later check.
                if(("open").equals(sc.getField(0))){
                  sqlStatement += " and A.ISOPEN_YN='Y' ";
                  sc.removeCondition("open", 1, "null", 9);
                }
            }
            if(sc!=null){
                if(("closed").equals(sc.getField(0))){
                  sqlStatement += " and A.ISOPEN_YN='N' ";
                  sc.removeCondition("closed", 1, "null", 9);
                }
            }
            
            if(sc!=null){
                if(("applied_payments").equals(sc.getField(0))){
                  // Applied payments are original credits that are not type 2 and are either
                  // non-predefined or predefined type 5, plus the specific type-2 credit
                  // combination that follows.
                  sqlStatement += " and ((A.DEBITCREDIT = 'C' and\r\n" + 
                  "       A.ORIGINALTRANSACTION_ID = A.ARTRANSACTION_ID and\r\n" + 
                  "       C.TYPENUMBER != 2 and\r\n" + 
                  "       (C.PREDEFINED <> 'Y' or (C.PREDEFINED = 'Y' and C.TYPENUMBER = 5))) or\r\n" + 
                  "       (C.TYPENUMBER = 2 and A.ORIGIN = 20 and A.DEBITCREDIT = 'C' and\r\n" + 
                  "       A.PAYMENTTYPE = 14 and A.ARTRANSACTIONTYPE_ID = 6 ))";
                  sc.removeCondition("applied_payments", 1, "null", 9);
                }
            }
            
            if(sc!=null){
                if(("exists_cash_application").equals(sc.getField(0))){
                  sqlStatement += " and exists (select 1\r\n" + 
                  "                  from CASHAPPLICATION CA\r\n" + 
                  "                 where CA.CREDITARTRANSACTION_ID = A.ARTRANSACTION_ID\r\n" + 
                  "                   and CA.UNAPPLIED_YN = 'N') ";
                  sc.removeCondition("exists_cash_application", 1, "null", 9);
                }
            }

            // getSQLWhere runs on the criteria left after the removals. Binding starts at 1
            // because every value added earlier is inlined, not bound.
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null )
                sqlStatement = sqlStatement.concat(" AND " +sqlWhere);
            
             sqlStatement = sqlStatement.concat(" order by A.ARTRANSACTIONDATE ");

            stmt = con.prepareStatement(sqlStatement);
            
            if( sqlWhere != null)
                doBindVariables(1, stmt, sc);

            rs = stmt.executeQuery(); 

            // The list is created only after the query succeeds, so an SQL error before this point
            // returns null from the catch.
            al = new ArrayList();
            ARTransaction artransaction = null;
            int idx=1;
            
            while (rs.next()){
                idx = 1;
                long id = rs.getLong(idx++);
                
                artransaction = new ARTransaction(id); 
                artransaction.setBusinessUnit(new DTOCodeDesc(rs.getLong(idx++)));
                artransaction.setProcessBusinessUnit(new DTOCodeDesc(rs.getLong(idx++)));
                artransaction.setArtransactionDate(rs.getDate(idx++));
                artransaction.setRemitIdentification(rs.getString(idx++));
                artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
                long delToCustomerId = rs.getLong(idx++);
                // A null delivery-to link gives no CustomerLink instead of one with id 0.
                artransaction.setDelToCustomerLink(!rs.wasNull() ? new CustomerLink(delToCustomerId) : null);
                artransaction.setAmount(rs.getDouble(idx++));
                artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
                artransaction.setPaymenttype(rs.getInt(idx++));
                artransaction.setInvoiceNumber(rs.getLong(idx++));
                artransaction.setDebitCredit(rs.getString(idx++));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
                artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
                
                long arBalanceID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    artransaction.setARBalance(new ARBalance(arBalanceID));
                }
                artransaction.setRemark(rs.getString(idx++));
                artransaction.setSystemUserID(rs.getLong(idx++));
                artransaction.setTimestamp(rs.getTimestamp(idx++));
                
                ArrayList allDescriptions = new ArrayList(); 
                // The read order must match the select list. This column is the description
                // subselect, followed by the business unit code and description, then the original
                // id and the two Y/N flags.
                allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                // These columns carry no open difference. The fields are reset so that no stale
                // value remains on the object.
                artransaction.setOpenDifference(null);
                artransaction.setAmountOpenDifference(0.0);
                artransaction.getDTOBusinessUnit().setCode(rs.getString(idx++));
                artransaction.getDTOBusinessUnit().setDescription(rs.getString(idx++));
                artransaction.setOriginalArtransaction(rs.getLong(idx++));
                // The applied flag is 'Y' when a credit has an active cash application as the
                // credit side, or a debit has one as the debit side.
                artransaction.setAppliedArtransaction("Y".equalsIgnoreCase(rs.getString(idx++)));
                // The credit card flag is 'Y' when at least one linked card transaction has status
                // 1 or 3.
                artransaction.setExistcreditcardtransaction("Y".equalsIgnoreCase(rs.getString(idx++)));
                
                al.add(artransaction);

            }
        }
        catch(SQLException e) 
        { 
            ExceptionHandlerServer.handle(e); return al;
        } 
        finally  {
            DbUtils.close(rs, stmt);
        }

        return al;    
    }

    public ArrayList getARTransForAragingControl(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        // -1 means "no filter". Any id of 0 or more adds a CUSTOMER_LINK join and placeholders to
        // the query.
        long billToOrPayByCustID = -1;
        long custID = -1;
        boolean useDellToCustomer = false;
        try {
            // see if pay by is included
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("debtorOrPayByCust");
                if (co != null) {
                    // The value is cast to Long, so a condition holding any other type throws
                    // ClassCastException.
                    billToOrPayByCustID = ((Long) co.getValue()).longValue();
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("customer");
                if (co != null) {
                    custID = ((Long) co.getValue()).longValue();
                    sc.removeCondition(co);
                }
            }

            // use_dell_to_customer case
            if (sc != null && sc.getConditionForField("use_dell_to_customer") != null) {
                useDellToCustomer = true;
                sc.removeCondition("use_dell_to_customer", 1, "true", 9);
            }

            String sqlStmtDateNull = "";
            String sqlStmtDateNotNull = "";
            String sqlStmtBillToOrPayByCust = "";

            String sqlStatement =
                    "SELECT A.ARTRANSACTION_ID, "
                            + "       A.BUSINESSUNIT_ID, "
                            + "       A.ARTRANSACTIONDATE, "
                            + "       A.BILLTOCUSTOMER_LINK_ID, "
                            + "       A.AMOUNT, "
                            + "       A.TOTALAPPLIEDAMOUNT, "
                            + "       A.PAYMENTTYPE, "
                            + "       A.INVOICEHEADER_ID, "
                            + "       A.INVOICENUMBER, "
                            + "       A.Debitcredit, "
                            + "       A.ARTRANSACTIONTYPE_ID, ";
            // This branch covers transactions with an invoice header, and its due date comes from
            // INVOICEHEADEREXTRAINFO. The open parenthesis from
            // buildSqlConditionForUseDelToCustomer1 is closed by the literal " or
            // IHE.PAYBYCUSTOMER_LINK_ID = ?) ".
            sqlStmtDateNotNull = sqlStatement +
                    "       IHE.PAYMENTTERMSDUEDATE PAYTERMSDUEDATE, "
                    + "       A.SYSTEMUSER_ID, "
                    + "       A.TIMESTAMP"
                    + "   FROM ARTRANSACTION A, INVOICEHEADEREXTRAINFO IHE,  ARTRANSACTIONTYPE ART "
                    + (custID > -1 ? " ,CUSTOMER_LINK CL1 " : "")
                    + "  WHERE IHE.INVOICEHEADER_ID = A.INVOICEHEADER_ID and   ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID "
                    + getAndArTransactionType2Check("ART")
                    + getOriginalTransactionIDCheck()
                    + (billToOrPayByCustID > -1 ? buildSqlConditionForUseDelToCustomer1(useDellToCustomer) + " or IHE.PAYBYCUSTOMER_LINK_ID = ?) " : "")
                    + (custID > -1 ? buildSqlConditionForUseDelToCustomer2(useDellToCustomer) + " and CL1.CUSTOMER_ID = ? " : "");
            // This branch covers transactions without an invoice, so it selects a null due date to
            // keep the column list union-compatible with the invoiced branch.
            sqlStmtDateNull = sqlStatement +
                    "       null PAYTERMSDUEDATE, "
                    + "       A.SYSTEMUSER_ID, "
                    + "       A.TIMESTAMP"
                    + "   FROM ARTRANSACTION A , ARTRANSACTIONTYPE ART, CUSTOMERBILLINGINFO CUSTBI"
                    + (custID > -1 ? " ,CUSTOMER_LINK CL1 " : "")
                    + "  WHERE A.INVOICEHEADER_ID IS NULL and "
                    + "        ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID "
                    + getAndArTransactionType2Check("ART")
                    + getOriginalTransactionIDCheck()
                    + "    and A.BILLTOCUSTOMER_LINK_ID = CUSTBI.CUSTOMER_ID"
                    + (billToOrPayByCustID > -1 ? " AND A.BILLTOCUSTOMER_LINK_ID = ? " : "")
                    + (custID > -1 ? " and (A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID OR CUSTBI.PAYBYCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID or A.DELTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID) and CL1.CUSTOMER_ID = ? " : "");
            // This extra branch adds uninvoiced transactions whose customer billing info names the
            // requested customer as pay-by customer.
            if (billToOrPayByCustID > -1) {
                sqlStmtBillToOrPayByCust = " union " +
                        sqlStatement +
                        "       NULL PAYTERMSDUEDATE," +
                        "       A.SYSTEMUSER_ID," +
                        "       A.TIMESTAMP" +
                        "  FROM ARTRANSACTION" +
                        "       A," +
                        "       ARTRANSACTIONTYPE" +
                        "   ART," +
                        "       CUSTOMERBILLINGINFO" +
                        " CUSTBI" +
                        " WHERE A.INVOICEHEADER_ID IS NULL" +
                        "   AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID" +
                        getAndArTransactionType2Check("ART") +
                        getOriginalTransactionIDCheck() +
                        "   AND A.BILLTOCUSTOMER_LINK_ID = CUSTBI.CUSTOMER_ID" +
                        "   AND CUSTBI.PAYBYCUSTOMER_LINK_ID = ?  ";
            } else {
                sqlStmtBillToOrPayByCust = "";
            }
            // From here on, sqlStatement is reused to collect the trailing filters that are
            // appended to every branch.
            sqlStatement = "";

            // Only the condition at position 0 is checked, so "open" or "closed" is recognised
            // only when it is the first field.
            if (sc != null && "open".equals(sc.getField(0))) {
                sqlStatement += " and A.ISOPEN_YN = 'Y' ";
                sc.removeCondition("open", 1, "null", 9);
            }
            if (sc != null && "closed".equals(sc.getField(0))) {
                sqlStatement += " and A.ISOPEN_YN = 'N' ";
                sc.removeCondition("closed", 1, "null", 9);
            }
            // avoid children of a consolidated entries
            if (sc != null && sc.getConditionForField("not_child_consolid") != null) {
                sqlStatement +=
                        " and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 " +
                                "OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID) ";
                sc.removeCondition("not_child_consolid", 1, "null", 9);
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            sqlStmtDateNotNull += sqlStatement;
            sqlStmtDateNull += sqlStatement;
            if (billToOrPayByCustID > -1)
                sqlStmtBillToOrPayByCust += sqlStatement;
            // Each branch of the union gets the same open, closed, consolidation and criteria
            // filters, so their placeholders are repeated once per branch and must be bound once
            // per branch.
            sqlStatement = (sqlStmtDateNotNull + "\n union \n" + sqlStmtDateNull +
                    sqlStmtBillToOrPayByCust).concat(" order by ARTRANSACTIONDATE ");


            stmt = con.prepareStatement(sqlStatement);

            // Placeholders are bound in the order they appear in the final text. The first branch
            // takes bill-to and pay-by, then the customer id, then the criteria values. Later
            // branches repeat their customer ids and criteria in the same pattern.
            int idx = 1;
            int condNo = 0;
            // Conditions with relational operator 13 or 14 are not counted here, so they are taken
            // to bind no value. condNo is how far idx has to move past the first branch's criteria
            // values.
            if (sc != null && sc.getNoConditions() > 0) {
                for (int i = 0; i < sc.getNoConditions(); ++i) {
                    if (sc.getRelOperator(i) != 14 &&
                            sc.getRelOperator(i) != 13)
                        condNo++;
                }
            }

            // Both values go to the first branch's "(bill-to = ? or pay-by = ?)" condition from
            // buildSqlConditionForUseDelToCustomer1.
            if (billToOrPayByCustID > -1) {
                stmt.setLong(idx++, billToOrPayByCustID);
                stmt.setLong(idx++, billToOrPayByCustID);
            }
            if (custID > -1)
                stmt.setLong(idx++, custID);
            if (condNo > 0)
                doBindVariables(idx, stmt, sc);
            // doBindVariables takes idx by value, so idx is moved forward here by the number of
            // values it bound.
            idx += condNo;
            if (billToOrPayByCustID > -1) {
                stmt.setLong(idx++, billToOrPayByCustID);
            }

            if (custID > -1)
                stmt.setLong(idx++, custID);

            if (billToOrPayByCustID > -1) {
                stmt.setLong(idx++, billToOrPayByCustID);
            }

            if (condNo > 0)
                doBindVariables(idx, stmt, sc);

            rs = stmt.executeQuery();
            al = getArrayListFromRS(rs);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * When hasUNFCUSTOM() is true, the filter on original transactions is left out and reversal or
     * derived rows are included.
     */
    private String getOriginalTransactionIDCheck() {
        return hasUNFCUSTOM() ? "" : " and A.ORIGINALTRANSACTION_ID = A.ARTRANSACTION_ID ";
    }

    /**
     * When hasUNFCUSTOM() is true, type number 2 is not excluded.
     */
    private String getAndArTransactionType2Check(String arTransactionTypeAlias) {
        return hasUNFCUSTOM() ? "" : (" and " + arTransactionTypeAlias + ".TYPENUMBER <> 2 ");
    }

    private String getOrArTransactionType2Check(String arTransactionTypeAlias) {
        return hasUNFCUSTOM() ? (" or " + arTransactionTypeAlias + ".TYPENUMBER = 2 ") : "";
    }

    /**
     * The returned fragment leaves a parenthesis open. The caller has to close it after appending
     * the pay-by alternative.
     */
    private String buildSqlConditionForUseDelToCustomer1(boolean useDellToCustomer) {
        if (useDellToCustomer) {
            return " and (COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = ? ";
        } else {
            return " and (A.BILLTOCUSTOMER_LINK_ID = ? ";
        }
    }

    /**
     * Without the flag, a customer matches on bill-to, pay-by or delivery-to. With the flag, it
     * matches only on delivery-to, falling back to bill-to.
     */
    private String buildSqlConditionForUseDelToCustomer2(boolean useDellToCustomer) {
        if (useDellToCustomer) {
            return " and COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = CL1.CUSTOMER_LINK_ID ";
        } else {
            return " and (A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID or IHE.PAYBYCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID or A.DELTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID) ";
        }
    }

    /**
     * Columns are read by position, so the SELECT lists of every query that feeds this method must
     * keep this exact column order: 13 columns.
     */
    private static ArrayList getArrayListFromRS(ResultSet rs) throws SQLException {
        ArrayList result = new ArrayList();
        while (rs.next()) {
            int idx = 1;
            long id = rs.getLong(idx++);
            ARTransaction artransaction = new ARTransaction(id);
            artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
            artransaction.setArtransactionDate(rs.getDate(idx++));
            artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
            artransaction.setAmount(rs.getDouble(idx++));
            artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
            artransaction.setPaymenttype(rs.getInt(idx++));
            // wasNull tells a missing invoice header apart from id 0. getLong returns 0 for SQL
            // NULL.
            long invoiceHeaderId = rs.getLong(idx++);
            if (!rs.wasNull())
                artransaction.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId));
            artransaction.setInvoiceNumber(rs.getLong(idx++));
            artransaction.setDebitCredit(rs.getString(idx++));
            artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
            // read some other fields
            if (artransaction.getInvoiceHeader() != null)
                ((InvoiceHeader) artransaction.getInvoiceHeader()).setPaymentTermsDueDate(rs.getDate(idx++));
            else
                idx++;
            artransaction.setSystemUserID(rs.getLong(idx++));
            artransaction.setTimestamp(rs.getTimestamp(idx));
            result.add(artransaction);
        }
        return result;
    }

    /**
     * This variant always restricts the result to open, non-child transactions, and it matches
     * customers on delivery-to first.
     */
    public List<ARTransaction> getARTransForAragingControlForWebRCI(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        long custID = -1;
        List<ARTransaction> al = new ArrayList<ARTransaction>();
        PreparedStatement stmt = null;
        try {
            // see if customer is included
            if (sc != null) {
                SelectionCriteria.ConditionObject co = sc.getConditionForField("customer");
                if (co != null) {
                    custID = ((Long) co.getValue()).longValue();
                    sc.removeCondition(co);
                }
            }
            // webrci case
            String sqlStatement = getSqlStmtForARTransForAragingControlForWebRCI(sc, custID);

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            int condNo = 0;
            if (sc != null && sc.getNoConditions() > 0) {
                for (int i = 0; i < sc.getNoConditions(); ++i) {
                    if (sc.getRelOperator(i) != 14 && sc.getRelOperator(i) != 13)
                        condNo++;
                }
            }

            // Two values are bound in order: the first branch's COALESCE(delivery-to, bill-to)
            // placeholder, then its CUSTOMER_ID placeholder.
            if (custID > -1) {
                stmt.setLong(idx++, custID);
                stmt.setLong(idx++, custID);
            }

            if (condNo > 0) {
                doBindVariables(idx, stmt, sc);
            }
            idx += condNo;
            // This fills the second branch's CUSTOMER_ID placeholder, which comes before that
            // branch's criteria values.
            if (custID > -1) {
                stmt.setLong(idx++, custID);
            }
            if (condNo > 0) {
                doBindVariables(idx, stmt, sc);
            }

            rs = stmt.executeQuery();
            al = getArrayListFromRS(rs);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * The text between the SELECT and FROM clauses must keep the column order that
     * getArrayListFromRS expects.
     */
    private String getSqlStmtForARTransForAragingControlForWebRCI(SelectionCriteria sc, long custID) {
        String beginSqlStatement =
                "SELECT A.ARTRANSACTION_ID, "
                        + "       A.BUSINESSUNIT_ID, "
                        + "       A.ARTRANSACTIONDATE, "
                        + "       A.BILLTOCUSTOMER_LINK_ID, "
                        + "       A.AMOUNT, "
                        + "       A.TOTALAPPLIEDAMOUNT, "
                        + "       A.PAYMENTTYPE, "
                        + "       A.INVOICEHEADER_ID, "
                        + "       A.INVOICENUMBER, "
                        + "       A.Debitcredit, "
                        + "       A.ARTRANSACTIONTYPE_ID, ";
        String sqlStmtDateNotNull = beginSqlStatement +
                "       IHE.PAYMENTTERMSDUEDATE PAYTERMSDUEDATE, "
                + "       A.SYSTEMUSER_ID, "
                + "       A.TIMESTAMP"
                + "  from ARTRANSACTION A, INVOICEHEADEREXTRAINFO IHE,  ARTRANSACTIONTYPE ART "
                + (custID > -1 ? " ,CUSTOMER_LINK CL1 " : "")
                + " where IHE.INVOICEHEADER_ID = A.INVOICEHEADER_ID and ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID "
                + getAndArTransactionType2Check("ART")
                + getOriginalTransactionIDCheck()
                + " and COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = ? "
                + (custID > -1 ? " and COALESCE(A.DELTOCUSTOMER_LINK_ID, A.BILLTOCUSTOMER_LINK_ID) = CL1.CUSTOMER_LINK_ID   and CL1.CUSTOMER_ID = ? " : "");
        String sqlStmtDateNull = beginSqlStatement +
                "       null PAYTERMSDUEDATE, "
                + "       A.SYSTEMUSER_ID, "
                + "       A.TIMESTAMP"
                + "  from ARTRANSACTION A , ARTRANSACTIONTYPE ART "
                + (custID > -1 ? " ,CUSTOMER_LINK CL1 " : "")
                + " where A.INVOICEHEADER_ID IS NULL and ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID "
                + getAndArTransactionType2Check("ART")
                + getOriginalTransactionIDCheck()
                + (custID > -1 ? " and A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID and CL1.CUSTOMER_ID = ? " : "");
        // The open and consolidation filters are fixed here rather than taken from sc. Both
        // branches share this tail, so the criteria values appear twice.
        String endSqlStatement = " and A.ISOPEN_YN = 'Y' and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID) ";
        String sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null) endSqlStatement = endSqlStatement.concat(" and " + sqlWhere);

        sqlStmtDateNotNull += endSqlStatement;
        sqlStmtDateNull += endSqlStatement;

        return sqlStmtDateNotNull + "\n union \n" + sqlStmtDateNull +
                " order by ARTRANSACTIONDATE ";
    }

    /**
     * Checks whether any AR transaction matches the given criteria.
     */
    public boolean existsARTransactions(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        // This query only tests whether a count is above zero. A result with no rows leaves the
        // method returning false.
        String sqlStatement = " SELECT count(*) FROM ARTRANSACTION A WHERE ";
        try {
            // remit_null case
            if (sc != null && sc.getConditionForField("remit_null") != null) {
                // nvl maps both NULL and a single blank to ' ', so either one counts as having no
                // remittance identification.
                sqlStatement += "nvl(A.REMITIDENTIFICATION, ' ') = ' ' ";
                sc.removeCondition("remit_null", 1, "null", 9);
                sqlStatement += " AND ";
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) sqlStatement = sqlStatement.concat(sqlWhere);

            stmt = con.prepareStatement(sqlStatement);
            // The remit_null clause has no placeholder, so the criteria values are bound starting
            // at position 1.
            if (sqlWhere != null) {
                doBindVariables(1, stmt, sc);
            }

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = (rs.getLong(1) > 0);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }


	@Override
	public ArrayList getARTransactionsForCustomerFinancialDetails (SelectionCriteria sc, boolean allBusinessUnits, Language language)  throws ServerArchipelException  {

	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	ArrayList al = null;
	int idx;
	try {
	    AllARTransactionTableRowHelper tableRowHelper = new AllARTransactionTableRowHelper(appServerCache, language);

	    // This must run before the SQL is built, because it removes the "debtorOrPayByCust"
	    // condition from sc so getSQLWhere does not render it a second time.
	    long billToOrPayByCustId = getBillToOrPayByCustIdForARTransactionsForCustomerFinancialDetails(sc);

	    stmt = getStmtForARTransactionsForCustomerFinancialDetails(sc, allBusinessUnits, con, billToOrPayByCustId);

	    rs = stmt.executeQuery();
	    al = new ArrayList();
	    ARTransaction artransaction = null;
	    while (rs.next()) {
		idx = 1;
		long artransID = rs.getLong(idx++);
		artransaction = new ARTransaction(artransID);
		artransaction.setBusinessUnit(new DTOCodeDesc(rs.getLong(idx++)));

		BusinessUnit processBusinessUnit = new BusinessUnit(rs.getLong(idx++));
		artransaction.setProcessBusinessUnit(processBusinessUnit);
		artransaction.setArtransactionDate(rs.getDate(idx++));
		artransaction.setRemitIdentification(rs.getString(idx++));
		artransaction.setAmount(rs.getDouble(idx++));
		artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
		artransaction.setPaymenttype(rs.getInt(idx++));

		artransaction.setInvoiceNumber(rs.getLong(idx++));

		artransaction.setDebitCredit(rs.getString(idx++));

		artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
		artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));

		// wasNull here checks the type number just read, not an ARBalance column; when the type
		// number is null the balance column is not read, so every later read lands one column
		// early.
		if(!rs.wasNull()) {
		    artransaction.setARBalance(new ARBalance(rs.getLong(idx++)));
		}
		artransaction.setRemark(rs.getString(idx++));
		artransaction.setSystemUserID(rs.getLong(idx++));
		artransaction.setTimestamp(rs.getTimestamp(idx++));

		List<DescriptionObject> allDescriptions = new ArrayList<>();
		// The description is tagged with the session language, the same language used to build the
		// DESCR subselect.
		allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));

		artransaction.getARTransactionType().setAllDescriptions(allDescriptions);

		artransaction.setCurrency(new Currency());
		artransaction.getCurrency().setCode(rs.getString(idx++));
		artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));

		long id = rs.getLong(idx++);
		// Route id and route number are read as a pair; when the id is null the number column is
		// skipped so the index stays on the bill-to customer id.
		if(rs.wasNull()) {
		    idx++;
		} else {
		    artransaction.setRoute(new DTORoute(id, rs.getInt(idx++)));
		}

		artransaction.setBillToCustomerLinK(new DTOCustomer(rs.getLong(idx++)));
		artransaction.getDTOBillToCustomerLinK().setNumber(rs.getLong(idx++));
		artransaction.getDTOBillToCustomerLinK().setName(rs.getString(idx++));

		id = rs.getLong(idx++);
		// A null deliver-to id skips its customer number and name columns, keeping idx in step
		// with the select list.
		if(rs.wasNull()) {
		    idx += 2;
		} else {
		    artransaction.setDelToCustomerLink(new DTOCustomer(id));
		    artransaction.getDTODelToCustomerLink().setNumber(rs.getLong(idx++));
		    artransaction.getDTODelToCustomerLink().setName(rs.getString(idx++));
		}

		processBusinessUnit.setCode(rs.getString(idx++));
		processBusinessUnit.setDescription(rs.getString(idx++));
		processBusinessUnit.setPlant(new Plant());
		processBusinessUnit.getPlant().setCode(rs.getString(idx++));
		processBusinessUnit.getPlant().setName(rs.getString(idx++));

		Date dueDate = rs.getDate(idx++);
		// An invoice header holder with id -1 is created only to carry the payment terms due date
		// from INVOICEHEADEREXTRAINFO.
		if(!rs.wasNull()) {
		    artransaction.setInvoiceHeader(new DTOInvoiceHeaderForCustomerFinancialDetails(-1L));
		    artransaction.getDTOInvoiceHeader().setPaymentTermsDueDate(dueDate);
		}

		long originalArTransID = rs.getLong(idx++);
		// When the original transaction id is null, idx is not advanced past the original date and
		// description columns, so remit batch and payment reference are read from the wrong
		// columns. The inner join on ORIGINALTRANSACTION_ID only returns rows where that id
		// matches a transaction.
		if(!rs.wasNull()) {
		    // A transaction that is its own original gets no original date or type description;
		    // both columns are still stepped over.
		    if( originalArTransID != artransID) {
			artransaction.setOriginalArtransactionDate(rs.getDate(idx++));
			artransaction.setOriginalArtransTypeDesc(rs.getString(idx++));
		    } else {
			artransaction.setOriginalArtransactionDate(null);
			artransaction.setOriginalArtransTypeDesc(null);
			idx++;
			idx++;
		    }
		}
		long remitBatchNo = rs.getLong(idx++);
		if(!rs.wasNull()) {
		    artransaction.setRemitBatch(new RemitBatch());
		    artransaction.getRemitBatch().setBatchNumber(remitBatchNo);
		}

		artransaction.setPaymentReference(rs.getString(idx++));

		al.add(tableRowHelper.mapObjectToRow(artransaction));
	    }

	} catch (SQLException e) {
	    // After the handler returns, al is still null if the failure came before the list was
	    // created; the caller must accept a null result.
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return al;
    }

    private PreparedStatement getStmtForARTransactionsForCustomerFinancialDetails(SelectionCriteria sc, boolean allBusinessUnits, Connection con, long billToOrPayByCustId)
	    throws SQLException {
	// -1 means no business unit filter, and then no placeholder is added for it.
	long businessUnitId = allBusinessUnits ? -1 : getSession().getCurrentBusinessUnit().getID();
	String sqlStatement = getSqlStmForARTransactionsForCustomerFinancialDetails(sc, billToOrPayByCustId, businessUnitId);
	String sqlWhere = getSQLWhere(sc);
	if(sqlWhere != null) {
	    sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
	}
	sqlStatement = sqlStatement.concat(" order by A.ARTRANSACTIONDATE ");
	PreparedStatement stmt = con.prepareStatement(sqlStatement);

	bindVariablesCustomerFinancialDetails(sc, stmt, billToOrPayByCustId, businessUnitId, sqlWhere);
	return stmt;
    }

    /**
     * Placeholder order must follow the SQL text: business unit, then customer, then the generic
     * where clause. A customer id of 0 or more adds a placeholder.
     */
    private void bindVariablesCustomerFinancialDetails(SelectionCriteria sc, PreparedStatement stmt, long billToOrPayByCustId, long businessUnitId, String sqlWhere)
	    throws SQLException {
	int idx = 1;
	if(businessUnitId != -1) {
	    stmt.setLong(idx++, businessUnitId);
	}

	if(billToOrPayByCustId > -1) {
	   stmt.setLong(idx++, billToOrPayByCustId);
	}

	if(sqlWhere != null)
	    doBindVariables(idx, stmt, sc);
    }

    /**
     * Returns -1 when sc is null or has no "debtorOrPayByCust" condition. The condition value must
     * be a Long, or the cast fails.
     */
    private long getBillToOrPayByCustIdForARTransactionsForCustomerFinancialDetails(SelectionCriteria sc) {
	long billToOrPayByCustId = -1;
	if(sc != null) {
	    SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition ("debtorOrPayByCust");
	    if(co != null)
		billToOrPayByCustId = ((Long) co.getValue()).longValue();
	}
	return billToOrPayByCustId;
    }

    /**
     * Only field 0 of sc is checked for "open", "closed" and "applied_payments"; each marker
     * condition is removed once it is turned into SQL so getSQLWhere does not see it. If the first
     * field is something else, the ISOPEN filter is left out.
     */
    private String getSqlStmForARTransactionsForCustomerFinancialDetails(SelectionCriteria sc, long billToOrPayByCustId, long businessUnitId) {
	boolean isOpenSet = false;
	boolean isOpen = true;
	if (sc != null){
	    if("open".equals(sc.getField(0))){
		isOpen = true;
		isOpenSet = true;
		sc.removeCondition("open", 1, "null", 9);
	    }
	    if("closed".equals(sc.getField(0))){
		isOpen = false;
		isOpenSet = true;
		sc.removeCondition("closed", 1, "null", 9);
	    }
	}
	String isOpenSqlConditionString = isOpen? "'Y'" : "'N'";
	// The open or closed filter is added only inside the three customer subqueries, so it has no
	// effect when no customer is selected.
	String isOpenSetSqlConditionString = isOpenSet ? "       and A.ISOPEN_YN = " + isOpenSqlConditionString : " ";

	// With a selected customer, subquery X collects the transactions billed to or paid by that customer
	String sqlStatement =
		"SELECT A.ARTRANSACTION_ID,\n" +
		"       A.BUSINESSUNIT_ID,\n" +
		"       A.PROCESSBUSINESSUNIT_ID,\n" +
		"       A.ARTRANSACTIONDATE,\n" +
		"       A.REMITIDENTIFICATION,\n" +
		"       A.AMOUNT,\n" +
		"       A.TOTALAPPLIEDAMOUNT, \n" +
		"       A.PAYMENTTYPE,\n" +
		"       A.INVOICENUMBER,\n" +
		"       A.Debitcredit,\n" +
		"       A.ARTRANSACTIONTYPE_ID,\n" +
		"       C.TYPENUMBER,\n" +
		 "       A.Arbalance_Id,        A.REMARK,   \n" +
		"       A.SYSTEMUSER_ID,\n" +
		"       A.TIMESTAMP, \n" +
		     getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCR," +
		"        CURRENCY.CODE,\n" +
		"       CURRENCY.INVOICEAMOUNTDECIMALS," +
		"        A.ROUTE_ID, \n" +
		"       ROUTE.ROUTENUMBER,\n" +
		"       A.BILLTOCUSTOMER_LINK_ID, \n" +
		"       CL1.CUSTOMERNUMBER,\n" +
		"       CL1.NAME,\n" +
		"       A.DELTOCUSTOMER_LINK_ID,\n" +
		"       CL2.CUSTOMERNUMBER,\n" +
		"       CL2.NAME,\n" +
		"       PROCBU.CODE,\n" +
		"       PROCBU.DESCRIPTION,\n" +
		"       PLANT.Code,\n" +
		"       PLANT.Name," +
		"      " + "(SELECT IHE.PAYMENTTERMSDUEDATE " +
		" FROM INVOICEHEADEREXTRAINFO IHE" +
		" WHERE A.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID" + " )" + ", " +
		"       originalArTrans.artransaction_id, originalArTrans.ARTRANSACTIONDATE,"+
		getCFsDescriptionSubSelect("originalArTrans.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE", String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCR  , remitbatch.batchnumber, A.PAYMENTREFERENCE \n" +
		"  FROM ARTRANSACTION A \n" +
		"  left outer join CUSTOMER_LINK CL2 on A.DELTOCUSTOMER_LINK_ID = CL2.CUSTOMER_LINK_ID \n" +
		"  left outer join ROUTE on A.ROUTE_ID = ROUTE.ROUTE_ID \n" +
		"   left outer join remitbatch on a.remitbatch_id = remitbatch.remitbatch_id\n"+
		(billToOrPayByCustId  > -1 ?
			"    ,(select a.artransaction_id, a.billtocustomer_link_id as selected_customer_id\n" +
			"      from artransaction a\n" +
			"     where (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +
			isOpenSetSqlConditionString +
			"\n" +
			"    union\n" +
			"    select a.artransaction_id, c.paybycustomer_link_id as selected_customer_id\n" +
			"      from artransaction a, customerbillinginfo c\n" +
			"     where a.billtocustomer_link_id = c.customer_id\n" +
			"       and c.customer_id <> c.paybycustomer_link_id\n" +
			"       and a.invoiceheader_id is null\n" +
			"       and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +
			isOpenSetSqlConditionString +
			"\n" +
			"    union\n" +
			"    select a.artransaction_id, ihe.paybycustomer_link_id as selected_customer_id\n" +
			"      from artransaction a, invoiceheaderextrainfo ihe\n" +
			"     where a.invoiceheader_id = ihe.invoiceheader_id \n" +
			"       and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +
			isOpenSetSqlConditionString +
			"\n" +
			"    ) X" : " ") +
		 ", CUSTOMER_LINK CL1, ARTRANSACTIONTYPE C, CURRENCY, BUSINESSUNIT PROCBU, ARTRANSACTION originalArTrans, PLANT \n " +
		(billToOrPayByCustId > -1 ? " ,CUSTOMERBILLINGINFO CustBI " : " ") +
		" WHERE A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID\n" +
		"   AND A.ARTRANSACTIONTYPE_ID = C.ARTRANSACTIONTYPE_ID\n" +
		"   AND A.CURRENCY_ID = CURRENCY.CURRENCY_ID " +
		"  AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID " +
		"   AND A.ORIGINALTRANSACTION_ID = originalArTrans.Artransaction_Id \n" +
		"   AND PROCBU.Plant_Id = PLANT.Plant_Id \n" +
			getAndArTransactionType2Check("C") +
		(businessUnitId != -1 ? " AND A.BUSINESSUNIT_ID =  ? " : " ") +
		(billToOrPayByCustId > -1 ?
				 "  AND CL1.CUSTOMER_LINK_ID = CustBI.Customer_Id\n" +
				 "  AND A.ARTRANSACTION_ID = X.ARTRANSACTION_ID\n" +
				 "  AND x.selected_customer_id = ?  " : " ") ;


	if (sc != null){
	    if("applied_payments".equals(sc.getField(0))){
		// Keeps credit rows whose type is not predefined, plus predefined type number 5.
		sqlStatement = sqlStatement + " AND A.DEBITCREDIT = 'C' AND (C.PREDEFINED <> 'Y' OR (C.PREDEFINED = 'Y' and C.TYPENUMBER = 5 ) ) \n";
		sc.removeCondition("applied_payments", 1, "null", 9);
	    }

	    if(sc.getConditionForField("not_child_consolid")!=null){
		// Keeps top-level rows and consolidation parents, which are their own parent; child rows
		// are dropped.
		sqlStatement = sqlStatement + " and (nvl(A.PARENTARTRANSACTION_ID, 0) = 0 OR A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID) ";
		sc.removeCondition("not_child_consolid", 1, "null", 9);
	    }


	}
	return sqlStatement;
    }

     /**
      * ar is dereferenced only when sc holds a "remitIdentificationORinvoiceNo" condition; any
      * other debit/credit value still appends " AND ", so a where clause from sc must follow.
      */
     public boolean existsARTransactions(SelectionCriteria sc, ARTransaction ar) throws ServerArchipelException {

	Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	boolean result = false;
	String sqlStatement = " SELECT count(*) FROM ARTRANSACTION A WHERE ";
	boolean remitIdentificationORinvoiceNo = false;
	try {
	    if ( sc!= null && sc.getConditionForField("remitIdentificationORinvoiceNo") != null ) {
	    	if("C".equals(ar.getDebitCredit())) {
	    	    // nvl2 maps a null remit identification to a single space, and the bind below
	    	    // sends a space for null or empty, so empty values on both sides compare equal.
	    	    sqlStatement = sqlStatement + " nvl2(A.REMITIDENTIFICATION , A.REMITIDENTIFICATION, ' ') = ? AND A.DEBITCREDIT = 'C' ";
	    	} else if("D".equals(ar.getDebitCredit())) {
	    	    // A missing invoice header is compared as -1 on both sides of the equation.
	    	    sqlStatement = sqlStatement + " nvl2(A.INVOICEHEADER_ID, A.INVOICEHEADER_ID, -1) = ? AND A.INVOICENUMBER = ? AND A.DEBITCREDIT = 'D' ";
	    	}
	    	remitIdentificationORinvoiceNo = true;
	    	sc.removeCondition("remitIdentificationORinvoiceNo", 1, "null", 9);
	        sqlStatement  = sqlStatement.concat(" AND ");
	    }

	    String sqlWhere = getSQLWhere(sc);
	    if (sqlWhere != null)
	    	sqlStatement = sqlStatement.concat(sqlWhere);

	    stmt = con.prepareStatement(sqlStatement);
	    int index = 1;
	    if( remitIdentificationORinvoiceNo ) {
	    	if("C".equals(ar.getDebitCredit())) {

	    	    stmt.setString(1,  (ar.getRemitIdentification()!= null && !"".equals(ar.getRemitIdentification())) ? ar.getRemitIdentification():" ");
	    	    index ++;
	    	} else if("D".equals(ar.getDebitCredit())) {
	    	    stmt.setLong(1, (ar.getInvoiceHeader() == null ? -1: ar.getInvoiceHeader().getID()));
	    	    stmt.setLong(2, ar.getInvoiceNumber());
	    	    // The invoice branch binds two placeholders, so generic binding starts at 3.
	    	    index = 3;
	    	}
	    }
	    if (sqlWhere != null)
     	    	doBindVariables(index, stmt, sc);

	    rs = stmt.executeQuery();
	    // True when at least one matching row exists.
	    if (rs.next()) {
	        result = rs.getLong(1) > 0;
	    }
	}catch (SQLException e) {
	    ExceptionHandlerServer.handle(e);
	} finally {
	    DbUtils.close(rs, stmt);
	}
	return result;

    }

    @Override
    public ARTransaction getMinInfo(long artransactionID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
	PreparedStatement stmt = null;
	ResultSet rs = null;
	int idx;

	try {
	    String sqlStatement = "" +
		    "  select b.artransaction_id,\n" +
		    "       b.amount,\n" +
		    "       b.DEBITCREDIT,\n" +
		    "       b.businessunit_id,\n" +
		    "       b.billtocustomer_link_id,\n" +
		    "       b.artransactiondate," +
		      "       b.currency_id,\n" +
		    "       b.invoiceheader_id, b.invoicenumber," +
		      "       ARTYPE.ARTRANSACTIONTYPE_ID,\n" +
		    "  \n" +
		    "       ARTYPE.Typenumber,\n" +
		    "       ARTYPE.Predefined, \n" +
		    "       b.originaltransaction_id, \n" +
		    "       b.totalappliedamount  " +
		    " from ARTRANSACTION B, ARTRANSACTIONTYPE ARTYPE\n" +
		    " where B.ARTRANSACTION_ID = ? \n" +
		    "   and B.ARTRANSACTIONTYPE_ID = ARTYPE.ARTRANSACTIONTYPE_ID\n" +
		    " order by b.artransaction_id desc\n ";

	    idx = 1;
	    stmt = con.prepareStatement(sqlStatement);
	    stmt.setLong(1, artransactionID);

	    long id = -1;
	    rs = stmt.executeQuery();
	    if (!rs.next()) return null;

	    ARTransaction at = new ARTransaction(rs.getLong(idx++));
	    at.setAmount( rs.getDouble(idx++));
	    at.setDebitCredit(rs.getString(idx++));
	    id = rs.getLong(idx++);
	    if (!rs.wasNull())
		at.setBusinessUnit(new BusinessUnit(id));
	    else
		at.setBusinessUnit(null);
	    id = rs.getLong(idx++);
	    if (!rs.wasNull())
		at.setBillToCustomerLinK(new CustomerLink(id));
	    else
		at.setBillToCustomerLinK(null);
	    at.setArtransactionDate(rs.getDate(idx++));
	    at.setCurrency(new Currency(rs.getLong(idx++)));

	    // The invoice number is read only together with a non-null invoice header; otherwise its
	    // column is skipped and the transaction keeps no invoice number.
	    id = rs.getLong(idx++);
	    if (!rs.wasNull()) {
		at.setInvoiceHeader(new InvoiceHeader(id));
		id = rs.getLong(idx++);
		((InvoiceHeader) at.getInvoiceHeader()).setInvoiceNumber(id);
		at.setInvoiceNumber(id);
	    }
	    else {
		at.setInvoiceHeader(null);
		idx++;
	    }
	    at.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
	    at.getARTransactionType().setTypeNumber(rs.getInt(idx++));
	    at.getARTransactionType().setPredefined("Y".equals(rs.getString(idx++)));
	    // A null original transaction id comes back from getLong as 0.
	    at.setOriginalArtransaction(rs.getLong(idx++));
	    at.setTotalAppliedAmount( rs.getDouble(idx++));

            return at;
	}
	catch (SQLException e) {
	    ExceptionHandlerServer.handle(e);
	    return null;
	} finally {
	    DbUtils.close(rs, stmt);
	}
    }
    /**
     * For use in apply cash.
     * Get all open charges of a customer and get all info needed to show these charges on apply cash screen.
     * Input is a SelectionCriteria object with the customer id under "custToApply" and optionally
     * an invoice header id under "creditCardPortalInvHeaderID".
     */
    public List<ARTransaction> getARTransactionsForOpenChargesInApplyCash(SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ARTransaction> result = null;
        long customerId = -1;
        long invoiceHeaderID = -1;

        try {
            if (sc != null) {
                // The customer id is taken out of the criteria so getSQLWhere does not turn it
                // into a generic condition; it is bound explicitly in every part of the statement
                // instead.
                SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("custToApply");
                if (co != null) {
                    customerId = (Long) co.getValue();
                }
                co = sc.getConditionForField("creditCardPortalInvHeaderID");
                if (co != null) {
                    invoiceHeaderID = (Long) co.getValue();
                    // Removed for the same reason as the customer id. It stays -1 when absent, and
                    // bindVariables then binds no invoice parameter.
                    sc.removeCondition(co);
                }
            }
            String sqlWhere = getSQLWhere(sc);
            String sqlStatement = getSqlARTransactionsForOpenChargesInApplyCash(invoiceHeaderID, sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

//            the statement repeats the same conditions in several parts, so the variables are bound once per part
            idx = bindVariables(sc, stmt, customerId, invoiceHeaderID, sqlWhere, idx);
            // Each call must bind exactly the placeholders of one part of the statement and in the
            // same order, or every later index shifts.
            idx = bindVariables(sc, stmt, customerId, invoiceHeaderID, sqlWhere, idx);
            idx = bindVariables(sc, stmt, customerId, invoiceHeaderID, sqlWhere, idx);

            // This lone customer id sits between the third and fourth repeated parts of the
            // statement, so it must stay at this position in the binding sequence.
            stmt.setLong(idx++, customerId);

            idx = bindVariables(sc, stmt, customerId, invoiceHeaderID, sqlWhere, idx);
            rs = stmt.executeQuery();

            result = new ArrayList<>();
            while (rs.next()) {

                ARTransaction artransaction = readFromRsARTransactionsForOpenChargesInApplyCash(rs);

                result.add(artransaction);
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    private int bindVariables(SelectionCriteria sc, PreparedStatement stmt, long customerId, long invoiceHeaderID,
            String sqlWhere, int idx) throws SQLException {
        stmt.setLong(idx++, customerId);
        // Only positive ids are bound, matching the statement built with the same invoiceHeaderID;
        // -1 means no extra placeholder.
        if (invoiceHeaderID > 0) {
            stmt.setLong(idx++, invoiceHeaderID);
        }
        if (sqlWhere != null) {
            doBindVariables(idx, stmt, sc);
            // doBindVariables does not return the next index, so the index is advanced by the
            // number of conditions it bound.
            idx += sc.getNoOfConditionsUsedToBindVariables();
        }
        return idx;
    }

    /**
     * Columns are read strictly by position. Every branch that skips a nullable group still
     * advances idx past that group's columns, so later reads stay aligned with the select list.
     */
    private ARTransaction readFromRsARTransactionsForOpenChargesInApplyCash(ResultSet rs) throws SQLException {
        int idx = 1;
        ARTransaction artransaction = new ARTransaction(rs.getLong(idx++));
        artransaction.setArtransactionDate(rs.getDate(idx++));
        artransaction.setDebitCredit(rs.getString(idx++));
        artransaction.setCurrency(new Currency(rs.getLong(idx++)));
        artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
        int noOfDecimals = artransaction.getCurrency().getInvoiceAmountDecimals();
        // Amounts are rounded to the currency's invoice decimals read just above, so the currency
        // columns must precede the amount columns.
        artransaction.setAmount(ABSNumberUtils.round(rs.getDouble(idx++), noOfDecimals));
        artransaction.setInvoiceNumber(rs.getLong(idx++));
        artransaction.setTotalAppliedAmount(ABSNumberUtils.round(rs.getDouble(idx++), noOfDecimals));

        artransaction.setIsOpen_YN("Y".equals(rs.getString(idx++)));
        artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
        artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
        ArrayList allDescriptions = new ArrayList();
        allDescriptions.add(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
        artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
//            delivery to customer  
        long id = rs.getLong(idx++);
        if (rs.wasNull()) {
            artransaction.setDelToCustomerLink(null);
            // Skips customer number and name, the two columns that are only read when a delivery
            // customer exists.
            idx++;
            idx++;
        } else {
            artransaction.setDelToCustomerLink(new CustomerLink(id));
            ((CustomerLink) artransaction.getDelToCustomerLink()).setCustomerNumber(rs.getLong(idx++));
            ((CustomerLink) artransaction.getDelToCustomerLink()).setName(rs.getString(idx++));
        }
        id = rs.getLong(idx++);
        if (rs.wasNull()) {
            artransaction.setRoute(null);
            // Skips the route's second column.
            idx++;
        } else {
            artransaction.setRoute(new DTORoute(id, rs.getInt(idx++)));
        }
//            bill to customer        
        artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
        ((CustomerLink) artransaction.getBillToCustomerLinK()).setCustomerNumber(rs.getLong(idx++));
        ((CustomerLink) artransaction.getBillToCustomerLinK()).setName(rs.getString(idx++));

        id = rs.getLong(idx++);
        DTOInvoiceHeaderForCustomerFinancialDetails invoiceHeader = null;
        // The invoice header is only set when its id column is not null; otherwise the transaction
        // keeps no invoice header.
        if (!rs.wasNull()) {
            invoiceHeader = new DTOInvoiceHeaderForCustomerFinancialDetails(id);
            artransaction.setInvoiceHeader(invoiceHeader);
        }
//            invoiceheader payment discount
        if (invoiceHeader != null) {
            invoiceHeader.setPaymentDiscount(rs.getDouble(idx++));
            invoiceHeader.setPaymentDiscountDays(rs.getInt(idx++));
        } else {
            // Skips payment discount and discount days.
            idx++;
            idx++;
        }

//            payby customer
        if (invoiceHeader != null) {
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                invoiceHeader.setPayByCustomerID(id);
                invoiceHeader.setPayByCustomerNumber(rs.getLong(idx++));
                invoiceHeader.setPayByCustomerName(rs.getString(idx++));
            } else {
                idx++;
                idx++;
            }
        } else {
            // Without an invoice header, all three pay-by columns (id, number, name) are skipped.
            idx++;
            idx++;
            idx++;
        }
//            process business unit
        DTOCodeDesc processBusinessUnit = new DTOCodeDesc(rs.getLong(idx++));
        artransaction.setProcessBusinessUnit(processBusinessUnit);
        processBusinessUnit.setCode(rs.getString(idx++));
        processBusinessUnit.setDescription(rs.getString(idx++));

//            businessunit
        artransaction.setBusinessUnit(new DTOCodeDesc(rs.getLong(idx++)));
//            statementline exists  ?
        long statementlineID = rs.getLong(idx++);
        // A null statement line id or -1 both count as being in the early payment term; any other
        // id means it is not.
        artransaction.setInvoiceInEarlyPaymentTerm((rs.wasNull() ? true : (statementlineID == -1)));
        artransaction.setOriginalArtransaction(rs.getLong(idx++));
        artransaction.setPaymenttype(rs.getInt(idx++));

        // The applied amount is preset to the open remainder, for example 100.00 charged minus
        // 40.00 already applied gives 60.00.
        artransaction.setAppliedAmount(artransaction.getAmount() - artransaction.getTotalAppliedAmount());
        return artransaction;
    }

    /**
     * Builds the SQL that lists open debit AR transactions for one customer, for use when applying
     * cash. The query is the UNION of four parts. Parts 1 and 1.1 cover transactions linked to an
     * invoice header: part 1 matches the invoice's pay-by customer and part 1.1 matches the
     * bill-to customer. Parts 2 and 3 cover transactions with no invoice header: part 2 is for
     * bill-to customers whose debtor differs from the customer, and part 3 joins customer billing
     * info and matches either the bill-to or the pay-by customer. The method only returns text,
     * and the caller binds the parameters.
     */
    private String getSqlARTransactionsForOpenChargesInApplyCash(final long invoiceHeaderID, final String sqlWhere) {
        // The same sqlAnd is appended to all four parts, so any placeholders it carries appear
        // four times. The caller binds per part, in text order: that part's own customer
        // placeholders first, then sqlAnd's. With invoiceHeaderID > 0 and no other placeholders,
        // the order is customer, header, customer, header, customer, header, customer, customer,
        // header. That is nine values: five customer values, because part 3 has two, and four
        // header values. With invoiceHeaderID <= 0 it is only the five customer values.
        String sqlAnd =
                getAndArTransactionType2Check("ART") +
                (invoiceHeaderID > 0 ? " AND A.INVOICEHEADER_ID = ? " : "") +
                (sqlWhere != null ? " AND " + sqlWhere : "");

        // The language id is written into the SQL text as a number, not bound as a parameter, so
        // it adds no placeholder to the bind order. As a long it needs no quoting. The SQL text
        // therefore differs per session language.
        long len = this.getSession().getCurrentLanguage().getID();
        // UNION matches columns by position, not by name. Every part must list the same number of
        // columns, in the same order, with compatible types. The outer SELECT * and the ORDER BY
        // on X.ARTRANSACTIONDATE rely on the names from part 1. When adding or moving a column,
        // change all four parts together.
        String sql =
                          " SELECT *\n" +
                          "  FROM (\n" +
                          "        -- PART 1 TRANSACTIONS WITH LINK TO INVOICEHEADER\n" +
                          "        SELECT /*+INDEX(A XIE4ARTRANSACTION)*/\n" +
                          "         A.ARTRANSACTION_ID,\n" +
                          "          A.ARTRANSACTIONDATE,\n" +
                          "          A.DEBITCREDIT,\n" +
                          "          A.CURRENCY_ID,\n" +
                          "          (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n" +
                          "             FROM CURRENCY\n" +
                          "            WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n" +
                          "          A.AMOUNT,\n" +
                          "          A.INVOICENUMBER,\n" +
                          "          A.TOTALAPPLIEDAMOUNT,\n" +
                          "          A.ISOPEN_YN,\n" +
                          "          A.ARTRANSACTIONTYPE_ID,\n" +
                          "          ART.TYPENUMBER,\n" +
                          "          (SELECT DESCRIPTION\n" +
                          "             FROM ARTRANSACTIONTYPE_DESC\n" +
                          "            WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n" +
                          "                  A.ARTRANSACTIONTYPE_ID\n" +
                          "              AND LANGUAGE_ID = " + len + ") DESCR,\n" +
                          "          DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n" +
                          "          DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n" +
                          "          DCL.NAME DEL_TO_CUSTOMER_NAME,\n" +
                          "          A.ROUTE_ID,\n" +
                          "          (SELECT ROUTE.ROUTENUMBER\n" +
                          "             FROM ROUTE\n" +
                          "            WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n" +
                          "          BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n" +
                          "          BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n" +
                          "          BCL.NAME BILL_TO_CUSTOMER_NAME,\n" +
                          "          A.INVOICEHEADER_ID,\n" +
                          "          IHEXTR.PAYMENTDISCOUNT,\n" +
                          "          IHEXTR.DISCOUNTDAYS,\n" +
                          "          IHEXTR.PAYBYCUSTOMER_LINK_ID PAYBY_CUSTOMER_ID,\n" +
                          "          (SELECT PB.CUSTOMERNUMBER\n" +
                          "             FROM CUSTOMER_LINK PB\n" +
                          "            WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_CUSTOMERNUMBER,\n" +
                          "          (SELECT PB.NAME\n" +
                          "             FROM CUSTOMER_LINK PB\n" +
                          "            WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_NAME,\n" +
                          "          A.PROCESSBUSINESSUNIT_ID,\n" +
                          "          (SELECT PL.CODE FROM PLANT PL WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n" +
                          "          (SELECT PL.NAME FROM PLANT PL WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n" +
                          "          A.BUSINESSUNIT_ID,\n" +
                          "          (CASE\n" +
                          "            WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                    FROM STATEMENTLINE S\n" +
                          "                   WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n" +
                          "             (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n" +
                          "               WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
                          "                 AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n" +
                          "                 AND GETDATEDIFF(SYSDATE,\n" +
                          "                                 (SELECT MIN(I.INVOICEDATE)\n" +
                          "                                    FROM INVOICEHEADER I\n" +
                          "                                   WHERE I.INVOICEHEADER_ID = S.INVOICEHEADER_ID)) >\n" +
                          "                     IHEI.DISCOUNTDAYS)\n" +
                          "            ELSE\n" +
                          "             -1\n" +
                          "          END) INVOICEINEARLPPAYMENTTERM,\n" +
                          "          A.ORIGINALTRANSACTION_ID,\n" +
                          "          A.PAYMENTTYPE\n" +
                          "          FROM ARTRANSACTION A\n" +
                          "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n" +
                          "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID, CUSTOMER_LINK BCL,\n" +
                          "         BUSINESSUNIT PROCBU,\n" +
                          "         INVOICEHEADEREXTRAINFO IHEXTR, ARTRANSACTIONTYPE ART\n" +
                          "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n" +
                          "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n" +
                          "           AND IHEXTR.PAYBYCUSTOMER_LINK_ID = ? -- SELECT INVOICES OF THAT HAVE THIS CUSTOMER AS PAY BY\n" +
                          "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n" +
                          "           AND A.INVOICEHEADER_ID IS NOT NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITH LINK TO INVOICE\n" +
                          "           AND IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n" +
                          "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n" +
                          "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +
                          "           AND A.DEBITCREDIT = 'D'\n" +
                          "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n" +
                          sqlAnd +
                          "        UNION\n" +
                          "        -- PART 1.1 TRANSACTIONS WITH LINK TO INVOICEHEADER\n" +
                          "        SELECT A.ARTRANSACTION_ID,\n" +
                          "               A.ARTRANSACTIONDATE,\n" +
                          "               A.DEBITCREDIT,\n" +
                          "               A.CURRENCY_ID,\n" +
                          "               (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n" +
                          "                  FROM CURRENCY\n" +
                          "                 WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n" +
                          "               A.AMOUNT,\n" +
                          "               A.INVOICENUMBER,\n" +
                          "               A.TOTALAPPLIEDAMOUNT,\n" +
                          "               A.ISOPEN_YN,\n" +
                          "               A.ARTRANSACTIONTYPE_ID,\n" +
                          "               ART.TYPENUMBER,\n" +
                          "               (SELECT DESCRIPTION\n" +
                          "                  FROM ARTRANSACTIONTYPE_DESC\n" +
                          "                 WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n" +
                          "                       A.ARTRANSACTIONTYPE_ID\n" +
                          "                   AND LANGUAGE_ID = " + len + ") DESCR,\n" +
                          "               DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n" +
                          "               DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n" +
                          "               DCL.NAME DEL_TO_CUSTOMER_NAME,\n" +
                          "               A.ROUTE_ID,\n" +
                          "               (SELECT ROUTE.ROUTENUMBER\n" +
                          "                  FROM ROUTE\n" +
                          "                 WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n" +
                          "               BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n" +
                          "               BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n" +
                          "               BCL.NAME BILL_TO_CUSTOMER_NAME,\n" +
                          "               A.INVOICEHEADER_ID,\n" +
                          "               IHEXTR.PAYMENTDISCOUNT,\n" +
                          "               IHEXTR.DISCOUNTDAYS,\n" +
                          "               IHEXTR.PAYBYCUSTOMER_LINK_ID PAYBY_CUSTOMER_ID,\n" +
                          "               (SELECT PB.CUSTOMERNUMBER\n" +
                          "                  FROM CUSTOMER_LINK PB\n" +
                          "                 WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_CUSTOMERNUMBER,\n" +
                          "               (SELECT PB.NAME\n" +
                          "                  FROM CUSTOMER_LINK PB\n" +
                          "                 WHERE PB.CUSTOMER_ID = IHEXTR.PAYBYCUSTOMER_LINK_ID) PAYBY_NAME,\n" +
                          "               A.PROCESSBUSINESSUNIT_ID,\n" +
                          "               (SELECT PL.CODE\n" +
                          "                  FROM PLANT PL\n" +
                          "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n" +
                          "               (SELECT PL.NAME\n" +
                          "                  FROM PLANT PL\n" +
                          "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n" +
                          "               A.BUSINESSUNIT_ID,\n" +
                          "               (CASE\n" +
                          "                 WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                         FROM STATEMENTLINE S\n" +
                          "                        WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n" +
                          "                  (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                     FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n" +
                          "                    WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
                          "                      AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n" +
                          "                      AND GETDATEDIFF(SYSDATE,\n" +
                          "                                      (SELECT MIN(I.INVOICEDATE)\n" +
                          "                                         FROM INVOICEHEADER I\n" +
                          "                                        WHERE I.INVOICEHEADER_ID =\n" +
                          "                                              S.INVOICEHEADER_ID)) >\n" +
                          "                          IHEI.DISCOUNTDAYS)\n" +
                          "                 ELSE\n" +
                          "                  -1\n" +
                          "               END) INVOICEINEARLPPAYMENTTERM,\n" +
                          "               A.ORIGINALTRANSACTION_ID,\n" +
                          "               A.PAYMENTTYPE\n" +
                          "          FROM ARTRANSACTION A\n" +
                          "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n" +
                          "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID, CUSTOMER_LINK BCL,\n" +
                          "         BUSINESSUNIT PROCBU,\n" +
                          "         INVOICEHEADEREXTRAINFO IHEXTR, ARTRANSACTIONTYPE ART\n" +
                          "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n" +
                          "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n" +
                          "           AND BCL.CUSTOMER_ID = ?            -- SELECT INVOICES OF THIS BILL TO CUSTOMER OR\n" +
                          "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n" +
                          "           AND A.INVOICEHEADER_ID IS NOT NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITH LINK TO INVOICE\n" +
                          "           AND IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n" +
                          "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n" +
                          "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +
                          "           AND A.DEBITCREDIT = 'D'\n" +
                          "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n" +
                          sqlAnd +
                          "        UNION\n" +
                          "        -- PART 2 TRANSACTIONS WITHOUT LINK TO INVOICEHEADER, CUSTOMER IS NOT A BILL TO\n" +
                          "        SELECT A.ARTRANSACTION_ID,\n" +
                          "               A.ARTRANSACTIONDATE,\n" +
                          "               A.DEBITCREDIT,\n" +
                          "               A.CURRENCY_ID,\n" +
                          "               (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n" +
                          "                  FROM CURRENCY\n" +
                          "                 WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n" +
                          "               A.AMOUNT,\n" +
                          "               A.INVOICENUMBER,\n" +
                          "               A.TOTALAPPLIEDAMOUNT,\n" +
                          "               A.ISOPEN_YN,\n" +
                          "               A.ARTRANSACTIONTYPE_ID,\n" +
                          "               ART.TYPENUMBER,\n" +
                          "               (SELECT DESCRIPTION\n" +
                          "                  FROM ARTRANSACTIONTYPE_DESC\n" +
                          "                 WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n" +
                          "                       A.ARTRANSACTIONTYPE_ID\n" +
                          "                   AND LANGUAGE_ID = " + len + ") DESCR,\n" +
                          "               DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n" +
                          "               DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n" +
                          "               DCL.NAME DEL_TO_CUSTOMER_NAME,\n" +
                          "               A.ROUTE_ID,\n" +
                          "               (SELECT ROUTE.ROUTENUMBER\n" +
                          "                  FROM ROUTE\n" +
                          "                 WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n" +
                          "               BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n" +
                          "               BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n" +
                          "               BCL.NAME BILL_TO_CUSTOMER_NAME,\n" +
                          "               A.INVOICEHEADER_ID,\n" +
                          "               0 PAYMENTDISCOUNT,\n" +
                          "               0 DISCOUNTDAYS,\n" +
                          "               NULL PAYBY_CUSTOMER_ID,\n" +
                          "               NULL PAYBY_CUSTOMERNUMBER,\n" +
                          "               NULL PAYBY_NAME,\n" +
                          "               A.PROCESSBUSINESSUNIT_ID,\n" +
                          "               (SELECT PL.CODE\n" +
                          "                  FROM PLANT PL\n" +
                          "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n" +
                          "               (SELECT PL.NAME\n" +
                          "                  FROM PLANT PL\n" +
                          "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n" +
                          "               A.BUSINESSUNIT_ID,\n" +
                          "               (CASE\n" +
                          "                 WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                         FROM STATEMENTLINE S\n" +
                          "                        WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n" +
                          "                  (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                     FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n" +
                          "                    WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
                          "                      AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n" +
                          "                      AND GETDATEDIFF(SYSDATE,\n" +
                          "                                      (SELECT MIN(I.INVOICEDATE)\n" +
                          "                                         FROM INVOICEHEADER I\n" +
                          "                                        WHERE I.INVOICEHEADER_ID =\n" +
                          "                                              S.INVOICEHEADER_ID)) >\n" +
                          "                          IHEI.DISCOUNTDAYS)\n" +
                          "                 ELSE\n" +
                          "                  -1\n" +
                          "               END) INVOICEINEARLPPAYMENTTERM,\n" +
                          "               A.ORIGINALTRANSACTION_ID,\n" +
                          "               A.PAYMENTTYPE\n" +
                          "          FROM ARTRANSACTION A\n" +
                          "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n" +
                          "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID, CUSTOMER_LINK BCL,\n" +
                          "         CUSTOMER BC,\n" +
                          "         BUSINESSUNIT PROCBU,\n" +
                          "         ARTRANSACTIONTYPE ART\n" +
                          "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n" +
                          "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n" +
                          "           AND BCL.CUSTOMER_ID = ? -- SELECT FROM THIS BILL TO CUSTOMER\n" +
                          "           AND BC.CUSTOMER_ID = BCL.CUSTOMER_LINK_ID\n" +
                          "           AND BC.DEBTOR_ID <> BC.CUSTOMER_ID -- NOT A BILL TO\n" +
                          "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n" +
                          "           AND A.INVOICEHEADER_ID IS NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITHOUT LINK TO INVOICE\n" +
                          "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n" +
                          "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +
                          "           AND A.DEBITCREDIT = 'D'\n" +
                          "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n" +
                          sqlAnd +
                          "        UNION\n" +
                          "        -- PART 3 TRANSACTIONS WITHOUT LINK TO INVOICEHEADER,  CUSTOMER IS A BILL TO\n" +
                          "        SELECT A.ARTRANSACTION_ID,\n" +
                          "               A.ARTRANSACTIONDATE,\n" +
                          "               A.DEBITCREDIT,\n" +
                          "               A.CURRENCY_ID,\n" +
                          "               (SELECT CURRENCY.INVOICEAMOUNTDECIMALS\n" +
                          "                  FROM CURRENCY\n" +
                          "                 WHERE CURRENCY.CURRENCY_ID = A.CURRENCY_ID) INVOICEAMOUNTDECIMALS,\n" +
                          "               A.AMOUNT,\n" +
                          "               A.INVOICENUMBER,\n" +
                          "               A.TOTALAPPLIEDAMOUNT,\n" +
                          "               A.ISOPEN_YN,\n" +
                          "               A.ARTRANSACTIONTYPE_ID,\n" +
                          "               ART.TYPENUMBER,\n" +
                          "               (SELECT DESCRIPTION\n" +
                          "                  FROM ARTRANSACTIONTYPE_DESC\n" +
                          "                 WHERE ARTRANSACTIONTYPE_DESC.ARTRANSACTIONTYPE_ID =\n" +
                          "                       A.ARTRANSACTIONTYPE_ID\n" +
                          "                   AND LANGUAGE_ID = " + len + ") DESCR,\n" +
                          "               DCL.CUSTOMER_ID DEL_TO_CUSTOMER_ID,\n" +
                          "               DCL.CUSTOMERNUMBER DEL_TO_CUSTOMER_NR,\n" +
                          "               DCL.NAME DEL_TO_CUSTOMER_NAME,\n" +
                          "               A.ROUTE_ID,\n" +
                          "               (SELECT ROUTE.ROUTENUMBER\n" +
                          "                  FROM ROUTE\n" +
                          "                 WHERE ROUTE.ROUTE_ID = A.ROUTE_ID) ROUTENUMBER,\n" +
                          "               BCL.CUSTOMER_ID BILL_TO_CUSTOMER_ID,\n" +
                          "               BCL.CUSTOMERNUMBER BILL_TO_CUSTOMER_NR,\n" +
                          "               BCL.NAME BILL_TO_CUSTOMER_NAME,\n" +
                          "               A.INVOICEHEADER_ID,\n" +
                          "               0 PAYMENTDISCOUNT,\n" +
                          "               0 DISCOUNTDAYS,\n" +
                          "               CBI.PAYBYCUSTOMER_LINK_ID PAYBY_CUSTOMER_ID,\n" +
                          "               (SELECT PB.CUSTOMERNUMBER\n" +
                          "                  FROM CUSTOMER_LINK PB\n" +
                          "                 WHERE PB.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) PAYBY_CUSTOMERNUMBER,\n" +
                          "               (SELECT PB.NAME\n" +
                          "                  FROM CUSTOMER_LINK PB\n" +
                          "                 WHERE PB.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) PAYBY_NAME,\n" +
                          "               A.PROCESSBUSINESSUNIT_ID,\n" +
                          "               (SELECT PL.CODE\n" +
                          "                  FROM PLANT PL\n" +
                          "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_CODE,\n" +
                          "               (SELECT PL.NAME\n" +
                          "                  FROM PLANT PL\n" +
                          "                 WHERE PL.PLANT_ID = PROCBU.PLANT_ID) PLANT_NAME,\n" +
                          "               A.BUSINESSUNIT_ID,\n" +
                          "               (CASE\n" +
                          "                 WHEN (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                         FROM STATEMENTLINE S\n" +
                          "                        WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID) > 0 THEN\n" +
                          "                  (SELECT MIN(S.STATEMENTLINE_ID)\n" +
                          "                     FROM STATEMENTLINE S, INVOICEHEADEREXTRAINFO IHEI\n" +
                          "                    WHERE S.ARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
                          "                      AND IHEI.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n" +
                          "                      AND GETDATEDIFF(SYSDATE,\n" +
                          "                                      (SELECT MIN(I.INVOICEDATE)\n" +
                          "                                         FROM INVOICEHEADER I\n" +
                          "                                        WHERE I.INVOICEHEADER_ID =\n" +
                          "                                              S.INVOICEHEADER_ID)) >\n" +
                          "                          IHEI.DISCOUNTDAYS)\n" +
                          "                 ELSE\n" +
                          "                  -1\n" +
                          "               END) INVOICEINEARLPPAYMENTTERM,\n" +
                          "               A.ORIGINALTRANSACTION_ID,\n" +
                          "               A.PAYMENTTYPE\n" +
                          "          FROM ARTRANSACTION A\n" +
                          "          LEFT OUTER JOIN CUSTOMER_LINK DCL\n" +
                          "            ON A.DELTOCUSTOMER_LINK_ID = DCL.CUSTOMER_LINK_ID,\n" +
                          "         CUSTOMERBILLINGINFO CBI, CUSTOMER_LINK BCL,\n" +
                          "         BUSINESSUNIT PROCBU,\n" +
                          "         ARTRANSACTIONTYPE ART\n" +
                          "         WHERE A.BILLTOCUSTOMER_LINK_ID = BCL.CUSTOMER_LINK_ID\n" +
                          "           AND A.PROCESSBUSINESSUNIT_ID = PROCBU.BUSINESSUNIT_ID\n" +
                          "           AND A.BILLTOCUSTOMER_LINK_ID = CBI.CUSTOMER_ID -- INNER JOIN WITH CUSTOMER BILLING INFO\n" +
                          "           AND (BCL.CUSTOMER_ID = ? OR -- SELECT FROM THIS BILL TO CUSTOMER\n" +
                          "               CBI.PAYBYCUSTOMER_LINK_ID = ?) -- SELECT ROWS FOR PAY BY\n" +
                          "           AND A.ISOPEN_YN = 'Y' -- ONLY OPEN TRANSACTIONS\n" +
                          "           AND A.INVOICEHEADER_ID IS NULL -- THIS PART OF THE UNION ONLY SELECT TRANSACTIONS WITHOUT LINK TO INVOICE\n" +
                          "           AND (NVL(A.PARENTARTRANSACTION_ID, 0) = 0 OR\n" +
                          "               A.PARENTARTRANSACTION_ID = A.ARTRANSACTION_ID)\n" +
                          "           AND A.DEBITCREDIT = 'D'\n" +
                          "           AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n" +
                          sqlAnd +
                          ") X\n" +
                          " ORDER BY X.ARTRANSACTIONDATE\n"
                          ;

        // The returned text has no trailing semicolon and ends after the ORDER BY clause, so it is
        // ready to be prepared as a single statement.
        return sql;
    }

    /**
     * Loads the AR transaction of the given invoice together with its invoice header,
     * bill-to and delivery customer, currency and payment terms.
     *
     * @param invoiceID the invoice header id
     * @return a list holding at most one AR transaction
     * @throws ServerArchipelException _
     */
    public ArrayList getRevenueInvoices(long invoiceID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = new ArrayList();
        InvoiceHeader ih = null;
        ARTransaction ar = null;
        boolean isClient = false;
        int idx = 1;
        int settingInternalBU = 0;

        // A failure reading the setting is only logged and treated as 0, so the query is built
        // without the sales area join instead of aborting the load.
        try {
            settingInternalBU = systemSettingsAndModulesMgr.getIntSettingValue("INTERNALBUSINESSUNIT");
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting INTERNALBUSINESSUNIT");
            settingInternalBU = 0;
        }        
        try {
            // The three settingInternalBU checks below must stay in step: the select adds two
            // columns, the from adds salesarea and a delivery customer alias, and the where adds
            // their joins.
            String sqlStatement = "select ar.artransaction_id,\n" + 
            "       ar.artransactiondate,\n" + 
            "       ar.client_link_id,\n" + 
            "(select bu.code from businessunit bu where bu.businessunit_id = ar.processbusinessunit_id), " + 
            "       ih.billtocustomer_link_id,\n" + 
            "       ih.billtocustomernumber,\n" + 
            "       ih.deltocustomer_link_id,\n" + 
            "       ih.deltocustomernumber,\n" + 
            "       (select bu.code\n" + 
            "          from businessunit bu\n" + 
            "         where bu.businessunit_id = ar.businessunit_id),\n" + 
            "       clientbi.debtornumber,\n" + 
            "       debtor.legacycustomernumber,\n" + 
            "       debtor.taxable,\n" + 
            "       debtor.country_id,\n" + 
            "       ih.invoicedate,\n" + 
            "       ih.paythisamount,\n" + 
            "       cc.code,\n" + 
            "       cc.invoiceamountdecimals,\n" + 
            "       payterm.paymentterms_id,\n" + 
            "       payterm.code,\n" + 
            "       (case\n" + 
            "         when ar.client_link_id is not null and cat.creditsqueezeperc > 0 then\n" + 
            "          cat.creditsqueezeperc\n" + 
            "         else\n" + 
            "          (case\n" + 
            "         when cbi.creditsqueezeperc > 0 then\n" + 
            "          cbi.creditsqueezeperc\n" + 
            "         else\n" + 
            "          payterm.paymentdiscount\n" + 
            "       end) end),\n" + 
            "       p.discountdays,\n" + 
            "       p.discountdays2,\n" + 
            "       p.netpaymentdays,\n" +
            "       payterm.discountdays,\n" + 
            "       payterm.discountdays2,\n" + 
            "       payterm.netpaymentdays,\n" +  
            "       (case\n" + 
            "         when cat.invoiceto <> 0 and ar.client_link_id is not null then\n" + 
            "          clientbi.paymenttype\n" + 
            "         else\n" + 
            "          debtor.paymenttype\n" + 
            "       end),\n" + 
            "       ih.splitupcode,\n" + 
            "       ih.splitupdescription,\n" + 
            "       ih.startdate,\n" + 
            "       ih.enddate,\n" + 
            "       ih.invoicetype,\n" + 
            "       (select b.code\n" + 
            "          from businessunit b\n" + 
            "         where b.businessunit_id =\n" + 
            "               (select cust.defaultbusinessunit_id\n" + 
            "                  from customer cust\n" + 
            "                 where cust.customer_id = ih.deltocustomer_link_id))\n" +
            (settingInternalBU == 1? 
                ", sa.salesarea_id, sa.code " : 
                ""
            ) +
            "  from invoiceheader       ih,\n" + 
            (settingInternalBU == 1? 
                " salesarea sa, customer            delto, " : 
                ""
            ) +
            "       currency            cc,\n" + 
            "       customer            debtor,\n" + 
            "       customerbillinginfo cbi,\n" + 
            "       paymentterms        payterm,\n" + 
            "       artransaction       ar\n" + 
            "  left outer join clientbillinginfo clientbi on clientbi.client_id =\n" + 
            "                                                ar.client_link_id\n" + 
            "  left outer join clientinvoicecategory cat on cat.clientinvoicecategory_id =\n" + 
            "                                               clientbi.clientinvoicecategory_id\n" + 
            "  left outer join paymentterms p on p.paymentterms_id = cat.paymentterms_id\n" + 
            " where ar.invoiceheader_id = ih.invoiceheader_id\n" + 
            "   and ih.billtocustomer_link_id = debtor.customer_id\n" + 
            "   and cbi.customer_id = debtor.customer_id\n" + 
            "   and cc.currency_id = ih.currency_id\n" + 
            "   and payterm.paymentterms_id = cbi.paymentterms_id\n" +
            (settingInternalBU == 1? 
                "  and ih.deltocustomer_link_id = delto.customer_id\n" + 
                "  and delto.salesarea_id = sa.salesarea_id " : 
                ""
            ) +
            "   and ih.invoiceheader_id = ? \n";
            
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, invoiceID);

            rs = stmt.executeQuery();

            // The query joins one invoice header by id, so at most one row is read; a second row,
            // if any, is ignored.
            if (rs.next()) // max 1 record, either normal debtor either client
            {
                idx = 1;
                ih = new InvoiceHeader(invoiceID);
                // ARTransaction
                ar = new ARTransaction(rs.getLong(idx++));
                ar.setArtransactionDate(rs.getDate(idx++));
                // A null client_link_id marks a normal debtor invoice; a non-null one makes this a
                // client invoice and switches on the client-only columns read below.
                long clientID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    ar.setClientLink(new ClientLink(clientID));
                    isClient = true;
                    ih.setInvoiceHeaderClient(new InvoiceHeaderClient());
                    ih.getInvoiceHeaderClient().setClient(new Client(clientID));
                }
                // process business unit code
                ar.setProcessBusinessUnit(new BusinessUnit(-1L, rs.getString(idx++)));
                // customer bill to
                Customer debtor = new Customer(rs.getLong(idx++));
                debtor.setNumber(rs.getLong(idx++));
                ih.setBillToCustomer(debtor);

                Customer customer = new Customer(rs.getLong(idx++));
                customer.setNumber(rs.getLong(idx++));
                ih.setCustomer(customer);

                // reporting business unit
                ar.setBusinessUnit(new BusinessUnit());
                ((BusinessUnit) ar.getBusinessUnit()).setCode(rs.getString(idx++));

                // Column order is fixed by the select list; when a branch skips a value it still
                // advances idx so later columns stay aligned with their positions.
                if (isClient) {
                    ClientBillingInfo clientBI = new ClientBillingInfo();
                    clientBI.setDebtorNr(rs.getLong(idx++));
                    ih.getInvoiceHeaderClient().getClient().setBillingInfo(clientBI);
                } else {
                    // Skip clientbi.debtornumber: without a client link the left join yields no
                    // billing info row, and the column must still be consumed.
                    idx++;
                }
                debtor.setLegacyCustomerNumber(rs.getString(idx++));

                debtor.setTaxable("Y".equals(rs.getString(idx++)));
                debtor.setCountry(new Country(rs.getLong(idx++)));

                ih.setInvoiceDate(rs.getDate(idx++));
                ih.setPayThisAmount(rs.getDouble(idx++));
                Currency currency = new Currency();
                ih.setCurrency(currency);
                ih.getCurrency().setCode(rs.getString(idx++));
                ih.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));

                // customer billing info for payment terms
                debtor.setCustomerBillingInfo(new CustomerBillingInfo());
                debtor.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
                debtor.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));
                // This value is already resolved by the SQL case: the client category's squeeze
                // percent when the transaction has a client and it is above zero, else the
                // customer billing info's when above zero, else the payment terms' payment
                // discount.
                debtor.getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(idx++));

                if (isClient) {
                    ih.getInvoiceHeaderClient().getClient().getBillingInfo().setInvoiceCategory(
                            new ClientInvoiceCategory());
                    ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().setPaymentTerms(
                            new PaymentTerms());
                    ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getPaymentTerms().setDiscountDays(
                            rs.getInt(idx++));
                    ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getPaymentTerms().setDiscountDays2(
                        rs.getInt(idx++));
                    ih.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getPaymentTerms().setNetPaymentDays(
                            rs.getInt(idx++));
                } else {
                    // Skip the three client category payment-term columns (discountdays,
                    // discountdays2, netpaymentdays), which only come from the left-joined terms
                    // for a client.
                    idx++;
                    idx++;
                    idx++;
                }
                debtor.getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(idx++));
                debtor.getCustomerBillingInfo().getPaymentTerms().setDiscountDays2(rs.getInt(idx++));
                debtor.getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(
                        rs.getInt(idx++));

                // The SQL takes the client billing payment type when the category invoices to
                // something other than 0 and a client is linked, otherwise the debtor's.
                debtor.setPaymentType(rs.getInt(idx++));

                // Splitupcode
                ih.setSplitUpCode(rs.getString(idx++));
                // Splitupdescription
                ih.setSplitUpDesc(rs.getString(idx++));
                // invoice start/enddate
                ih.setStartDate(rs.getDate(idx++));
                ih.setEndDate(rs.getDate(idx++));
                // invoicetype
                ih.setInvoiceType(rs.getInt(idx++));
                //default business unit
                ih.getCustomer().setDefaultBU(new BusinessUnit());
                ih.getCustomer().getDefaultBU().setCode(rs.getString(idx++));

                // Sales area columns exist only when INTERNALBUSINESSUNIT is 1, matching the extra
                // select columns, tables and join conditions added to the query; reading them
                // otherwise would run past the last column.
                if (settingInternalBU == 1) {
                    SalesArea sa = new SalesArea(rs.getLong(idx++));
                    sa.setCode(rs.getString(idx++));
                    customer.setSalesArea(sa);
                }
                
                // set Invoiceheader in artransaction
                ar.setInvoiceHeader(ih);

                all.add(ar);
            }
        } catch (SQLException e) {
            // SQL errors go to the central handler; the list returned is whatever was collected,
            // empty if no row was read.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }


        return all;
    }

    private boolean hasCreditCardInterface() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CREDITCARDINTERFACE);
    }

    private boolean hasUNFCUSTOM() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
    }


    /**
     * When remark is null the remark column is left out of the set clause and its parameter is not
     * bound, so the parameter positions shift by one.
     */
    public void updateARTransWithClosingInfo(long arTrans_ID, String remark)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                    "update ARTRANSACTION \n" + "set "
                            + (remark != null ? "    ARTRANSACTION.REMARK = ?,  \n" : " ")
                            + "    ARTRANSACTION.TIMESTAMP = ?, ARTRANSACTION.SYSTEMUSER_ID = ? where ARTRANSACTION.ARTRANSACTION_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            if (remark != null) {
                stmt.setString(idx++, remark);
            }
            // Every update stamps the current time and the session's system user alongside the
            // changed column.
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, getSysUserID());
            stmt.setLong(idx++, arTrans_ID);

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void updateRemitBatchForARTrans(long arTransId, long remitbatchId)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                    " update ARTRANSACTION \n" + "    set REMITBATCH_ID = ?,         TIMESTAMP = ?, SYSTEMUSER_ID = ?    where ARTRANSACTION_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // A remit batch id of -1 clears the link by writing NULL instead of a value.
            if (remitbatchId == -1) {
                stmt.setNull(idx++, Types.NUMERIC);
            } else {
                stmt.setLong(idx++, remitbatchId);
            }
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, getSysUserID());
            stmt.setLong(idx++, arTransId);

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Same as the two-argument form with isStatement false, selecting by invoice header.
     */
    public List<ARTransaction> getOpenDebitArtransForCCTAcceptPayment(long invoiceHeader_ID)
            throws ServerArchipelException {
        return getOpenDebitArtransForCCTAcceptPayment(invoiceHeader_ID, false);
    }

    /**
     * Loads open transactions for an invoice header, or, when isStatement is true, the open debit
     * transactions linked through statement lines of that header, ordered by ascending amount.
     */
    public List<ARTransaction> getOpenDebitArtransForCCTAcceptPayment(long invoiceHeader_ID,
                                                                      boolean isStatement)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays the immutable empty list if the query fails before the result list is created.
        List<ARTransaction> al = Collections.emptyList();
        try {

            String sqlStatement =
                    " SELECT A.ARTRANSACTION_ID,\n" + "       A.ARTRANSACTIONDATE,\n" + "       A.DEBITCREDIT,\n" + "       A.CURRENCY_ID,\n" +
                            "       CURRENCY.INVOICEAMOUNTDECIMALS,\n" + "       A.AMOUNT,\n" + "       A.INVOICENUMBER,\n" + "       A.ARTRANSACTIONTYPE_ID,\n" + "       art.typenumber,\n" +
                            getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID", "ARTRANSACTIONTYPE",
                                    String.valueOf(getSession().getCurrentLanguage().getID())) + " DESCR," +
                            "        A.ROUTE_ID,\n" + "       A.INVOICEHEADER_ID,\n" + "       IHEXTR.PAYMENTDISCOUNT,\n" + "       IHEXTR.DISCOUNTDAYS,\n" + "       A.PROCESSBUSINESSUNIT_ID,\n" + "       A.BUSINESSUNIT_ID,\n" + "       A.originaltransaction_id,\n" +
                            "       A.paymenttype," +
                            "        (CASE\n" + "         WHEN (SELECT MIN(s.statementline_id)\n" + "                 FROM statementline s\n" + "                WHERE s.artransaction_id = a.artransaction_id) > 0 THEN\n" + "          (SELECT MIN(s.statementline_id)\n" + "             FROM statementline s, invoiceheaderextrainfo ihei\n" + "            WHERE s.artransaction_id = a.artransaction_id\n" + "              AND ihei.invoiceheader_id = a.invoiceheader_id\n" + "              AND getdatediff(SYSDATE,\n" +
                            "                              (SELECT MIN(i.invoicedate)\n" + "                                 FROM invoiceheader i\n" + "                                WHERE i.invoiceheader_id = s.invoiceheader_id)) >\n" +
                            "                  ihei.discountdays)\n" + "         ELSE -1\n" + "       END) invoiceInEarlPpaymentterm, \n" +
                            "      A.TOTALAPPLIEDAMOUNT, A.BILLTOCUSTOMER_LINK_ID, A.DELTOCUSTOMER_LINK_ID \n" + "  FROM ARTRANSACTION          A,\n" + "       CURRENCY,\n" + "       INVOICEHEADEREXTRAINFO IHEXTR,\n" + "       ARTRANSACTIONTYPE      ART\n" + (isStatement ? " ,STATEMENTLINE SL " : " ") +
                            " WHERE A.CURRENCY_ID = CURRENCY.CURRENCY_ID\n" +
                            "   AND A.ISOPEN_YN='Y' \n" +
                            "   AND IHEXTR.INVOICEHEADER_ID = A.INVOICEHEADER_ID\n" +
                            "   AND ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n " ;
			
			// Without a statement, only positive debit amounts are taken; with a statement the
			// debit check is on the statement line, and the amount filter is not applied.
			if (!isStatement) {
                sqlStatement +=
                        " AND A.INVOICEHEADER_ID =  ? and A.AMOUNT > 0 \n" + " AND A.DEBITCREDIT = 'D' \n ";
            } else {
                sqlStatement +=
                        " AND SL.INVOICEHEADER_ID = ? \n AND SL.ARTRANSACTION_ID = A.ARTRANSACTION_ID  AND SL.DEBITCREDIT = 'D' ";
                sqlStatement += " order by A.AMOUNT ASC ";
            }

            stmt = con.prepareStatement(sqlStatement);

            // Both branches leave exactly one parameter, the invoice header id.
            stmt.setLong(1, invoiceHeader_ID);

            rs = stmt.executeQuery();

            al = new ArrayList();

            ARTransaction artransaction = null;
            int idx = 1;
            while (rs.next()) {
                idx = 1;
                long artrans_id = rs.getLong(idx++);
                artransaction = new ARTransaction(artrans_id);
                artransaction.setArtransactionDate(rs.getDate(idx++));
                artransaction.setDebitCredit(rs.getString(idx++));
                artransaction.setCurrency(new Currency(rs.getLong(idx++)));
                artransaction.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                artransaction.setAmount(rs.getDouble(idx++));
                artransaction.setInvoiceNumber(rs.getLong(idx++));
                artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
                artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
                ArrayList allDescriptions = new ArrayList();
                // getting the description
                allDescriptions.add(
                    new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
                artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                long id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    artransaction.setRoute(null);
                } else {
                    artransaction.setRoute(new Route(id, false));
                }
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    artransaction.setInvoiceHeader(null);
                } else {
                    artransaction.setInvoiceHeader(new InvoiceHeader(id));
                }
                // Discount columns come from the inner-joined extra info; they are only stored
                // when an invoice header id is present, but are always consumed to keep idx
                // aligned.
                if (artransaction.getInvoiceHeader() != null) {
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).setPaymentDiscount(rs.getDouble(idx++));
                    ((InvoiceHeader) artransaction.getInvoiceHeader()).setPaymentDiscountDays(rs.getInt(idx++));
                } else {
                    idx++;
                    idx++;
                }
                artransaction.setProcessBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                artransaction.setOriginalArtransaction(rs.getLong(idx++));
                artransaction.setPaymenttype(rs.getInt(idx++));
                // The SQL yields -1 when the transaction has no statement line, or when no line
                // exists with the invoice older than the extra info discount days; null or -1 both
                // count as still within the early payment term.
                long statementlineID = rs.getLong(idx++);
                artransaction.setInvoiceInEarlyPaymentTerm(
                    rs.wasNull() || statementlineID == -1);
                double totalAppliedAmount = rs.getDouble(idx++);
                // Applied amount here holds the amount still open, for example 100 with 30 already
                // applied gives 70, while the applied total is kept separately.
                artransaction.setAppliedAmount(artransaction.getAmount() - totalAppliedAmount);
                artransaction.setTotalAppliedAmount(totalAppliedAmount);
                long billToCustID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    artransaction.setBillToCustomerLinK(new CustomerLink(billToCustID));
                } else {
                    artransaction.setBillToCustomerLinK(null);
                }
                long delToCustID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    artransaction.setDelToCustomerLink(new CustomerLink(delToCustID));
                } else {
                    artransaction.setDelToCustomerLink(null);
                }

                al.add(artransaction);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Despite the parameter name, the value is matched against CREDITCARDTRANSACTION_ID, and only
     * applications not marked unapplied are returned.
     */
    public ArrayList getARTransactionForComboBox(long cct_artransID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {

            String sqlStatement =
                    " SELECT CA.DEBITARTRANSACTION_ID,\n" + "             AR.INVOICENUMBER,\n" + "             AR.INVOICEHEADER_ID,\n" +
                            "             AR.ARTRANSACTIONTYPE_ID,\n" + "             CA.AMOUNT \n" +
                            "              FROM CASHAPPLICATION CA,\n" + "             ARTRANSACTION AR, CREDITCARDTRANSACTION CCT \n" +
                            "             WHERE CA.DEBITARTRANSACTION_ID = AR.ARTRANSACTION_ID\n" + "                  AND CA.CREDITARTRANSACTION_ID = CCT.ARTRANSACTION_ID\n" +
                            "                  AND CCT.CREDITCARDTRANSACTION_ID = ?\n" + "                  AND CA.UNAPPLIED_YN = 'N'";


            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, cct_artransID);

            rs = stmt.executeQuery();

            al = new ArrayList();
            ARTransaction artransaction = null;
            int i = 0;
            while (rs.next()) {
                i = 1;
                artransaction = new ARTransaction(rs.getLong(i++));
                artransaction.setInvoiceNumber(rs.getLong(i++));
                long invID = rs.getLong(i++);
                if (!rs.wasNull()) {
                    artransaction.setInvoiceHeader(new InvoiceHeader(invID));
                }
                long artransType_id = rs.getLong(i++);
                artransaction.setARTransactionType(new ARTransactionType(artransType_id));
                // Descriptions are loaded per row with a separate lookup for each transaction
                // type.
                artransaction.getARTransactionType().setAllDescriptions(
                        pdDescriptionObject.loadDescriptions(artransType_id));
                // The applied amount is the cash application amount for this debit, not the
                // transaction's own amount.
                artransaction.setAppliedAmount(rs.getDouble(i++));
                al.add(artransaction);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Returns null only if the query fails before the list is created and the handler does not
        // throw.
        return al;
    }

	/**
	 * Returns -1 for a null or empty list, and for a failed query, so callers cannot tell these
	 * cases apart. MAX over no matching rows yields SQL NULL, which getLong reads as 0.
	 */
	public long getMaxInvNumberForDebitsInApplyCash(List<Long> arDebitIDs) throws ServerArchipelException {
		if (arDebitIDs == null || arDebitIDs.isEmpty()) {
			return -1;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The ID list is written as literal text inside the IN clause rather than bound, so
			// every element ends up in the statement text.
			String debitArtransactionIDs = "";
			StringBuilder builder = new StringBuilder("(");
			for (int i = 0; i < arDebitIDs.size(); i++) {
				ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{" ",
						String.valueOf(arDebitIDs.get(i)), i == arDebitIDs.size() - 1 ? "" : ", "});
				debitArtransactionIDs = builder.toString();
				debitArtransactionIDs = debitArtransactionIDs.substring(0, debitArtransactionIDs.length() - 1) + ")";
			}


			String sqlStatement = " SELECT MAX(AR.INVOICENUMBER)\n"
					+ " FROM ARTRANSACTION AR\n"
					+ " WHERE AR.ARTRANSACTION_ID IN " + debitArtransactionIDs;

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Returns -1 when the route has no commission-payable driver. The join with invoiceheader
	 * returns one row per invoice on the route, but only the first is read.
	 */
	public long getDriverForInvoiceHeaderRoute(long routeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long driverID = -1;
		try {
			String sqlStatement = " select r.driver_id\n"
					+ "  from route r, invoiceheader ih\n"
					+ " where r.route_id = ih.route_id\n"
					+ "   and r.commissionpayabledriver = 'Y'\n"
					+ "   and ih.route_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				driverID = rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return driverID;
	}

	/**
	 * Only drivers of commission-payable routes are returned. The stop must be active on the date,
	 * within a window that includes dateactive and excludes dateinactive. When several routes
	 * match, the first row wins, and -1 means no match.
	 */
	public long getDriverForRoute(long delToCustomerID, Date arTransactionDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long driverID = -1;
		try {
			String sqlStatement = " select r.driver_id\n"
					+ "  from route r, routestop rs\n"
					+ " where r.route_id = rs.route_id\n"
					+ "   and r.commissionpayabledriver = 'Y'\n"
					+ "   and rs.customer_id = ?\n"
					+ "   and rs.dateactive <= ?\n"
					+ "   and rs.dateinactive > ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, delToCustomerID);
			stmt.setDate(2, arTransactionDate);
			stmt.setDate(3, arTransactionDate);

			rs = stmt.executeQuery();
			if (rs.next()) {
				driverID = rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return driverID;
	}

	/**
	 * Returns null when the customer has no external balance row. The 120-day and over-120 buckets
	 * are merged into Amount120, and open_balance is reported as the unapplied amount.
	 */
	public ARAgingControlDTO getAgingAmountsForAUS(long debtorID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ARAgingControlDTO arAgingDTO = null;
		try {
			String sqlStatement = " select earb.current_balance,\n"
					+ "       earb.\"30DAYS\",\n"
					+ "       earb.\"60DAYS\",\n"
					+ "       earb.\"90DAYS\",\n"
					+ "        earb.\"120DAYS\" + earb.\"120DAYSPLUS\",\n"
					+ "       earb.open_balance \n"
					+ "  from external_ar_balances earb\n"
					+ " where earb.customer_id = ? ";


			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, debtorID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				arAgingDTO = new ARAgingControlDTO();
				arAgingDTO.setAmountCurrent(rs.getDouble(1));
				arAgingDTO.setAmount30(rs.getDouble(2));
				arAgingDTO.setAmount60(rs.getDouble(3));
				arAgingDTO.setAmount90(rs.getDouble(4));
				arAgingDTO.setAmount120(rs.getDouble(5));
				arAgingDTO.setAmountUnapplied(rs.getDouble(6));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return arAgingDTO;
	}

	public void updateAfterCreateCashApplication(ARTransaction arTrans, CashApplication cashApplication) throws ServerArchipelException {
		loadInfo(arTrans);
		genericLoadInfo(arTrans.getCurrency());
		// With 2 decimals, an applied total of 99.999999 rounds to 100.00 and closes a transaction
		// of 100.
		int noOfDecimals = arTrans.getCurrency().getInvoiceAmountDecimals();
		double totalAppliedAmount = ABSNumberUtils.round((arTrans.getTotalAppliedAmount()
				+ cashApplication.getAmount()), noOfDecimals);

		arTrans.setIsOpen_YN(ABSNumberUtils.round(arTrans.getAmount(), noOfDecimals)
				!= totalAppliedAmount);
		arTrans.setTotalAppliedAmount(totalAppliedAmount);

		arTrans.setTimestamp(cashApplication.getApplyTimestamp());
		arTrans.setSystemUserID(cashApplication.getApplySystemUserID());
		// The invoice header is updated before store, so both carry the new applied state within
		// the same transaction.
		arTrans.updateInvoiceHeader();

		store(arTrans);
	}

	public void updateAfterDeleteCashApplication(ARTransaction arTrans, CashApplication cashApplication) throws ServerArchipelException {
		loadInfo(arTrans);
		int noOfDecimals = arTrans.getCurrency().getInvoiceAmountDecimals();
		double totalAppliedAmount = ABSNumberUtils.round((arTrans.getTotalAppliedAmount()
				+ cashApplication.getAmount()), noOfDecimals);

		arTrans.setIsOpen_YN(ABSNumberUtils.round(arTrans.getAmount(), noOfDecimals)
				!= totalAppliedAmount);
		arTrans.setTotalAppliedAmount(totalAppliedAmount);
		arTrans.setTimestamp(new Timestamp(System.currentTimeMillis()));
		store(arTrans);
	}

	public void updateAfterStoreCashApplication(ARTransaction arTrans, CashApplication newCashApplication, CashApplication oldCashApplication) throws ServerArchipelException {
		loadInfo(arTrans);
		genericLoadInfo(arTrans.getCurrency());
		int noOfDecimals = arTrans.getCurrency().getInvoiceAmountDecimals();
		double totalAppliedAmount = 0;

		// Totals are rounded to the currency's invoice decimals before comparison, so
		// floating-point residue does not keep a settled transaction open. Each branch also stamps
		// the user and time of the matching apply or unapply event.
		if (!oldCashApplication.isUnapplied_YN() && !newCashApplication.isUnapplied_YN()) {
			// applied -> applied: replace the old amount with the new one
			totalAppliedAmount = ABSNumberUtils.round((arTrans.getTotalAppliedAmount()
					- oldCashApplication.getAmount() + newCashApplication.getAmount()), noOfDecimals);
			arTrans.setIsOpen_YN(ABSNumberUtils.round(arTrans.getAmount(), noOfDecimals)
					!= totalAppliedAmount);
			arTrans.setTotalAppliedAmount(totalAppliedAmount);
			arTrans.setTimestamp(newCashApplication.getApplyTimestamp());
			arTrans.setSystemUserID(newCashApplication.getApplySystemUserID());
		} else if (!oldCashApplication.isUnapplied_YN() && newCashApplication.isUnapplied_YN()) {
			// applied -> unapplied: remove the old amount
			totalAppliedAmount = ABSNumberUtils.round((arTrans.getTotalAppliedAmount()
					- oldCashApplication.getAmount()), noOfDecimals);

			// A transaction whose rounded amount is 0 stays open after an unapply. Otherwise it
			// closes only when the remaining applied total equals the amount. For example, with
			// amount 100, applied 150 and 50 unapplied, the remaining total is 100, so it closes.
			boolean arTransClose = (ABSNumberUtils.round(arTrans.getAmount(), noOfDecimals) != 0)
					&& ABSNumberUtils.round(arTrans.getAmount(), noOfDecimals) == totalAppliedAmount;
			arTrans.setIsOpen_YN(!arTransClose);
			arTrans.setTotalAppliedAmount(totalAppliedAmount);
			arTrans.setTimestamp(newCashApplication.getUnapplyTimestamp());
			arTrans.setSystemUserID(newCashApplication.getUnapplySystemUserID());
		} else {
			// otherwise: add the new amount
			totalAppliedAmount = ABSNumberUtils.round((arTrans.getTotalAppliedAmount()
					+ newCashApplication.getAmount()), noOfDecimals);
			arTrans.setIsOpen_YN(ABSNumberUtils.round(arTrans.getAmount(), noOfDecimals)
					!= totalAppliedAmount);
			arTrans.setTotalAppliedAmount(totalAppliedAmount);
			arTrans.setTimestamp(newCashApplication.getApplyTimestamp());
			arTrans.setSystemUserID(newCashApplication.getApplySystemUserID());
		}
		store(arTrans);
	}

	public ARTransaction getArTransactionForCreditCardPortal(long buID, long billToCustID, Date arTransDate,
			String debitCredit, long arTransTypeID, String remitIdent, boolean isSetAlreadyPaid) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select ar.artransaction_id "
					+ "  from artransaction ar, remitbatch rb "
					+ " where ar.businessunit_id = ? "
					+ "   and ar.billtocustomer_link_id = ? "
					+ "   and ar.artransactiondate = ? "
					+ "   and ar.debitcredit = ? "
					+ "   and ar.artransactiontype_id = ? "
					+ "   and rb.remitbatch_id = ar.remitbatch_id "
					+ "   and rb.status_id = ? ";

			if (remitIdent != null) {
				sqlStatement += "   and ar.remitidentification = ? ";
			} else {
				// A null remitIdent matches only rows with no identification, because "= null"
				// would match nothing.
				sqlStatement += "   and ar.remitidentification is null ";
			}

			// In already-paid mode, only open transactions in a completed batch are searched.
			// Otherwise the search is limited to in-progress batches, whatever their open flag.
			if (isSetAlreadyPaid) {
				sqlStatement += "   and ar.isopen_yn = 'Y' ";
			}

			// Binding order follows the SQL text. The status placeholder comes before the optional
			// remit identification, which is bound only when the SQL contains its placeholder.
			// Reordering the appended clauses would shift the indexes.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, buID);
			stmt.setLong(index++, billToCustID);
			stmt.setDate(index++, arTransDate);
			stmt.setString(index++, debitCredit);
			stmt.setLong(index++, arTransTypeID);
			if (isSetAlreadyPaid) {
				long statusCompletedID = appServerCache.getStatusID("RB", "2", (getSession().getLocale()));
				stmt.setLong(index++, statusCompletedID);
			} else {
				long statusInProgressID = appServerCache.getStatusID("RB", "1", (getSession().getLocale()));
				stmt.setLong(index++, statusInProgressID);
			}
			if (remitIdent != null) {
				stmt.setString(index++, remitIdent);
			}

			rs = stmt.executeQuery();
			// Only the first matching row is loaded when several match.
			if (!rs.next()) {
				return null;
			}
			ARTransaction arTrans = new ARTransaction(rs.getLong(1));
			load(arTrans);
			return arTrans;

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;

	}

	/**
	 * Returns -1 when no transaction has this invoice number. When several do, the first row's
	 * customer is returned.
	 */
	public long getARTransBillToCustID(long invoicenr) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT ar.billtocustomer_link_id "
					+ "FROM artransaction ar "
					+ "WHERE ar.invoicenumber = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoicenr);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return -1;
			}
			return rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Only credit transactions with type number 5 are returned, loaded with the ID, date, remit
	 * identification and amount alone.
	 */
	public List<ARTransaction> getAllArTransactionForCustomerForRa(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ARTransaction> arTransactionList = new ArrayList<>();
		try {
			String sqlStatement = "select AT.ARTRANSACTION_ID,\n"
					+ "					AT.ARTRANSACTIONDATE,\n"
					+ "					AT.REMITIDENTIFICATION,\n"
					+ "					AT.AMOUNT\n"
					+ " from ARTRANSACTION AT, ARTRANSACTIONTYPE ATT\n"
					+ " where AT.ARTRANSACTIONTYPE_ID = ATT.ARTRANSACTIONTYPE_ID\n"
					+ " and AT.BILLTOCUSTOMER_LINK_ID = ?\n"
					+ " and ATT.TYPENUMBER = 5\n"
					+ " and AT.DEBITCREDIT = 'C'";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				ARTransaction arTransaction = new ARTransaction(rs.getLong(index++));
				arTransaction.setArtransactionDate(rs.getDate(index++));
				arTransaction.setRemitIdentification(rs.getString(index++));
				arTransaction.setAmount(rs.getDouble(index++));
				arTransactionList.add(arTransaction);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return arTransactionList;
	}

	@Override
	public List<OpenInvoiceDTO> getOpenedInvoices(List<Long> customerIDList, double raVersion) throws ServerArchipelException {
		if (customerIDList == null || customerIDList.isEmpty()) {
			return new ArrayList<>();
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<OpenInvoiceDTO> openInvoiceDTOList = new ArrayList<>();
		try {
			String sqlStatement =
					"select A.ARTRANSACTION_ID,\n"
							+ "       A.BILLTOCUSTOMER_LINK_ID,\n"
							+ "       NVL(A.DELTOCUSTOMER_LINK_ID, IH.DELTOCUSTOMER_LINK_ID) as DELTOCUSTOMERID,\n"
							+ "       NVL(TO_CHAR(A.INVOICENUMBER), ART.CODE) as DESCRIPTION,\n"
							+ "       A.ARTRANSACTIONDATE,\n"
							+ "       A.DEBITCREDIT,\n"
							+ "       case\n"
							+ "         when A.DEBITCREDIT = ? then\n"
							+ "          (A.AMOUNT - A.TOTALAPPLIEDAMOUNT) * -1\n"
							+ "         else\n"
							+ "          A.AMOUNT - A.TOTALAPPLIEDAMOUNT\n"
							+ "       end as OPENAMOUNT,\n"
							+ "       case\n"
							+ "         when ART.TYPENUMBER = ? then\n"
							+ "          'Y'\n"
							+ "         else\n"
							+ "          'N'\n"
							+ "       end as INVOICEYN, "
							+ "      A.ARTRANSACTIONTYPE_ID, "
							+ "      A.ORIGIN, "
							+ "      A.PAYMENTTYPE\n"
							+ "  from ARTRANSACTION A\n"
							+ "  join ARTRANSACTIONTYPE ART\n"
							+ "    on A.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID\n"
							+ "  left outer join INVOICEHEADER IH\n"
							+ "    on A.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n"
							+ " where A.ISOPEN_YN = ?\n"
							+ "   and " + prepareConditionsForSqlInSplitted("A.BILLTOCUSTOMER_LINK_ID", customerIDList, customerIDList.size());
			stmt = con.prepareStatement(sqlStatement);

			// The three bound values must follow the order of the placeholders: the debit/credit
			// test in the first CASE, the type number in the second CASE, then ISOPEN_YN. The
			// customer ID condition adds none of its own here.
			stmt.setString(1, "C");
			stmt.setInt(2, 1/*invoice*/);
			stmt.setString(3, "Y");

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				OpenInvoiceDTO openInvoiceDTO = new OpenInvoiceDTO();
				openInvoiceDTO.setId(rs.getLong(index++));
				openInvoiceDTO.setCustomerID(rs.getLong(index++));
				// A null DELTOCUSTOMERID reads as 0, not -1.
				openInvoiceDTO.setDelToCustomerID(rs.getLong(index++));
				openInvoiceDTO.setDescription(rs.getString(index++));
				openInvoiceDTO.setTransactionDate(ABSMobileUtils.fromLocalDateToLongForMobile(
						rs.getObject(index++, LocalDate.class),
						MobileAppCode.RA,
						raVersion));
				openInvoiceDTO.setDebitCredit(rs.getString(index++));
				openInvoiceDTO.setOpenAmount(rs.getDouble(index++));
				openInvoiceDTO.setInvoiceYN("Y".equalsIgnoreCase(rs.getString(index++)));
				boolean isARTransactionTypePayment = rs.getInt(index++) == 9/*payment*/;
				// Both values are 9 by coincidence, not the same code. The type ID column is
				// compared directly to 9, while the payment type column (read below) is compared
				// separately.
				int origin = rs.getInt(index++);
				boolean isOriginForUNFCUSTOM = origin == 3
						|| origin == 17;
				// This marks an over-payment only for payment-type rows. Without the UNFCUSTOM
				// module, every payment qualifies. With it, only origins 3 and 17 qualify.
				openInvoiceDTO.setOverPayment(isARTransactionTypePayment
						&& (!systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM)
						|| isOriginForUNFCUSTOM));
				int arTransactionPaymentType = rs.getInt(index);
				// A row counts as miscellaneous only when it is a debit and its payment type is 9.
				// Credits never qualify.
				openInvoiceDTO.setMiscellaneousTransaction("D".equalsIgnoreCase(openInvoiceDTO.getDebitCredit())
						&& arTransactionPaymentType == 9);
				openInvoiceDTOList.add(openInvoiceDTO);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return openInvoiceDTOList;
	}


	/**
	 * Only the ID is set on the returned object, and no other fields are loaded. The result is
	 * null when the row does not exist.
	 */
	@Override
	public ARTransaction getARTransactionByID(long aRTransactionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ARTransaction arTransaction = null;
		try {
			String sqlStatement = "select A.ARTRANSACTION_ID from ARTRANSACTION A where A.ARTRANSACTION_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, aRTransactionID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				arTransaction = new ARTransaction();
				arTransaction.setID(aRTransactionID);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return arTransaction;
	}

	@Override
	public void updateARTransactionTotalAmount(long arTransactionID, double openAmount) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "update ARTRANSACTION ART\n"
					+ "   set ART.TOTALAPPLIEDAMOUNT = ART.TOTALAPPLIEDAMOUNT + ?,\n"
					+ "       ART.ISOPEN_YN = case\n"
					+ "                         when ART.TOTALAPPLIEDAMOUNT + ? = ART.AMOUNT then ?\n"
					+ "                         else ?\n"
					+ "                       end,\n"
					+ "       ART.TIMESTAMP = ?,\n"
					+ "       ART.SYSTEMUSER_ID = ?\n"
					+ " where ART.ARTRANSACTION_ID = ?\n";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The amount is bound twice, because the SET expression and the CASE test each need
			// their own placeholder.
			stmt.setDouble(index++, openAmount);
			stmt.setDouble(index++, openAmount);
			stmt.setString(index++, "N");
			stmt.setString(index++, "Y");
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index++, arTransactionID);

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns 0, not -1, when no transaction references the invoice header.
	 */
	@Override
	public long getARTransactionIDByInvoiceHeaderId(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long arTransactionID = 0;
		try {
			String sqlStatement = "select ART.ARTRANSACTION_ID\n"
					+ "  from ARTRANSACTION ART\n"
					+ " where ART.INVOICEHEADER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, invoiceHeaderID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				arTransactionID = rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return arTransactionID;
	}

	/**
	 * Only originating transactions count, where the ID equals ORIGINALTRANSACTION_ID, so
	 * follow-up rows that point to an original are not added a second time.
	 */
	public double getOpenCreditAmount(long billToCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		double openCredit = 0;
		try {
			//@formatter:off
			String sqlStatement = "select sum(AR.AMOUNT - AR.TOTALAPPLIEDAMOUNT)\n"
								+ "  from ARTRANSACTION AR, ARTRANSACTIONTYPE ART\n"
								+ " where AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID\n"
								+ " and AR.ARTRANSACTION_ID = AR.ORIGINALTRANSACTION_ID\n"
								+ " and AR.BILLTOCUSTOMER_LINK_ID = ?\n"
								+ " and AR.DEBITCREDIT = ?\n"
								+ " and AR.ISOPEN_YN = ?\n"
								+ "	and (ART.TYPENUMBER = ? or ART.PREDEFINED = ?)";
			//@formatter:on		
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in the order their placeholders appear, so reordering the where
			// clause means reordering these calls.
			int i = 1;
			stmt.setLong(i++, billToCustomerID);
			stmt.setString(i++, "C");
			stmt.setString(i++, "Y");
			// Credits qualify when the type number is 5 or the type is not predefined. The SQL
			// must keep this or inside parentheses, or it would bind looser than the and
			// conditions.
			stmt.setInt(i++, 5);
			stmt.setString(i++, "N");
			rs = stmt.executeQuery();
			// The query has no group by, so sum always returns one row. With no matching credits
			// the sum is SQL null, which getDouble reads as 0.
			rs.next();
			openCredit = rs.getDouble(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return openCredit;
	}

	@Override
	public String getColumnsForOpenAmountForInvoice() {
		return "select DEBIT_AR.AMOUNT - DEBIT_AR.TOTALAPPLIEDAMOUNT, DEBIT_AR.AMOUNT ";
	}

	public Map<ProcessCreditCardTransactionElectronicPayment.Amount, Double> getOpenDebitAmountPerInvoice(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<ProcessCreditCardTransactionElectronicPayment.Amount, Double> result = new EnumMap<>(ProcessCreditCardTransactionElectronicPayment.Amount.class);
		// Both keys start at 0.0, so callers get a full map even when the invoice has no row or
		// the query fails.
		result.put(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE, 0.0);
		result.put(ProcessCreditCardTransactionElectronicPayment.Amount.TOTAL, 0.0);
		try {
			// The invoice query comes from the shared base SQL with "?" as its single placeholder.
			// The columns returned by getColumnsForOpenAmountForInvoice set CHARGE from the open
			// amount and TOTAL from the full amount.
			stmt = con.prepareStatement(getSQLForOpenAmountForInvoice("?"));
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				result.put(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE, rs.getDouble(index++));
				result.put(ProcessCreditCardTransactionElectronicPayment.Amount.TOTAL, rs.getDouble(index++));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public double getDiscountAmount(List<Long> arTransactionIDList) throws ServerArchipelException {
		double discountAmount = 0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The setting is narrowed to float before widening back to double, so the cap carries
			// float precision.
			double maxDiscountCahsAppl = systemSettingsAndModulesMgr.getFloatSettingValue("MAXDISCOUNTCASHAPPL").floatValue();

			//@formatter:off
			String sqlStatement = "select sum(case when ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100 > ? then ?\n"
								+ "           else ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100\n"
								+ "           end)\n"
								+ "  from ARTRANSACTION ART, INVOICEHEADEREXTRAINFO IHE\n"
								+ " where ART.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\n"
								+ "   and IHE.PAYMENTTERMSDUEDATE > ?\n"
								+ "   and NVL(ART.TOTALAPPLIEDAMOUNT, 0) = ?  "
								+ " and ART.ARTRANSACTION_ID in ";
			//@formatter:on				
			StringBuilder arTransactionIDStr = new StringBuilder("(");
			// Each ID is appended with a trailing comma, which gives "(12,13,", and the next step
			// turns the last comma into ")" to get "(12,13)". The IDs are long values, so they
			// cannot break out of the SQL text.
			for (long artID : arTransactionIDList) {
				ABSStringUtils.concatenateStringsToStringBuilder(arTransactionIDStr, new String[] { artID + "," });
			}
			// An empty list leaves only "(" with no comma, so lastIndexOf returns -1 and replace
			// throws StringIndexOutOfBoundsException. Callers must pass at least one ID.
			arTransactionIDStr = arTransactionIDStr.replace(arTransactionIDStr.lastIndexOf(","), arTransactionIDStr.lastIndexOf(",") + 1, ")");

			sqlStatement += arTransactionIDStr.toString();
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The same cap is bound twice, once as the comparison limit and once as the value
			// returned when the limit is exceeded. For example, with an amount of 500, a discount
			// of 3 and a cap of 10, 15 is above 10, so 10 is counted.
			stmt.setDouble(idx++, maxDiscountCahsAppl);
			stmt.setDouble(idx++, maxDiscountCahsAppl);
			// The due date must be strictly after today, so an invoice due today gets no discount.
			stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now()));
			// Only transactions with nothing applied yet qualify, and NVL in the query treats a
			// null applied amount as 0.
			stmt.setDouble(idx++, 0);
			rs = stmt.executeQuery();
			if (rs.next()) {
				discountAmount = rs.getDouble(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return discountAmount;
	}

	public List<ARTransaction> getOpenCreditARTransactionList(long billToCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ARTransaction> openCreditTransactionList = new ArrayList<>();
		try {
			//@formatter:off
			String sqlStatement = "select AR.ARTRANSACTION_ID, AR.AMOUNT, AR.TOTALAPPLIEDAMOUNT\n"
								+ "  from ARTRANSACTION AR, ARTRANSACTIONTYPE ART\n"
								+ " where AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID\n"
								+ " and AR.ARTRANSACTION_ID = AR.ORIGINALTRANSACTION_ID\n"
								+ " and AR.BILLTOCUSTOMER_LINK_ID = ?\n"
								+ " and AR.DEBITCREDIT = ?\n"
								+ " and AR.ISOPEN_YN = ?\n"
								+ "	and (ART.TYPENUMBER = ? or ART.PREDEFINED = ?)\n"
								+ " order by AR.ARTRANSACTIONDATE";
			//@formatter:on
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, billToCustomerID);
			stmt.setString(i++, "C");
			stmt.setString(i++, "Y");
			stmt.setInt(i++, 5);
			stmt.setString(i++, "N");
			rs = stmt.executeQuery();
			// The index is reset for each row because the setup loop above used the same counter
			// for parameters.
			while (rs.next()) {
				i = 1;
				ARTransaction art = new ARTransaction(rs.getLong(i++));
				art.setAmount(rs.getDouble(i++));
				art.setTotalAppliedAmount(rs.getDouble(i));
				art.setIsOpen_YN(true);
				openCreditTransactionList.add(art);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return openCreditTransactionList;
	}

	public double getDiscountAmountART(long arTransactionID) throws ServerArchipelException {
		double discountAmount = 0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			double maxDiscountCahsAppl = systemSettingsAndModulesMgr.getFloatSettingValue("MAXDISCOUNTCASHAPPL").floatValue();
			//@formatter:off
			String sqlStatement = "select case when ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100 > ? then ?\n"
								+ "           else ART.AMOUNT * IHE.PAYMENTDISCOUNT / 100\n"
								+ "           end\n"
								+ "  from ARTRANSACTION ART, INVOICEHEADEREXTRAINFO IHE\n"
								+ " where ART.INVOICEHEADER_ID = IHE.INVOICEHEADER_ID\n"
								+ "   and IHE.PAYMENTTERMSDUEDATE > ?\n"
								+ "   and ART.ARTRANSACTION_ID = ? ";
			//@formatter:on				
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setDouble(i++, maxDiscountCahsAppl);
			stmt.setDouble(i++, maxDiscountCahsAppl);
			stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(i, arTransactionID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				discountAmount = rs.getDouble(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return discountAmount;
	}

	public double getRemainingBalance(long arTransactionID) throws ServerArchipelException {
		double remainingBalance = 0;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select AR.AMOUNT - AR.TOTALAPPLIEDAMOUNT as REMAININGBALANCE \n" + "  from ARTRANSACTION AR \n" + " where AR.ARTRANSACTION_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index, arTransactionID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				remainingBalance = rs.getDouble(1);
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return remainingBalance;
	}

	public void updateARTransactionTotalAmountForInvoiceHeader(long invoiceHeaderID, double amountToApply) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// @formatter:off
			String sqlStatement = "update ARTRANSACTION ART\n" + "   set ART.TOTALAPPLIEDAMOUNT = ART.TOTALAPPLIEDAMOUNT + ?,\n"
					+ "       ART.ISOPEN_YN = case\n" + "                         when ART.TOTALAPPLIEDAMOUNT + ? = ART.AMOUNT then ?\n" + "                         else ?\n"
					+ "                       end,\n" + "       ART.TIMESTAMP = ?,\n" + "       ART.SYSTEMUSER_ID = ?\n" + " where ART.INVOICEHEADER_ID = ?";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDouble(index++, amountToApply);
			stmt.setDouble(index++, amountToApply);
			// The value 'N' goes with the "then" branch, which closes the row, and 'Y' goes with
			// the "else" branch, which keeps it open.
			stmt.setString(index++, "N");
			stmt.setString(index++, "Y");
			stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index, invoiceHeaderID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public ARTransaction getPaymentARTransactionfromRouteTransaction(int invoiceTransactionApplyPayment, long routeControlId, long customerId, long invoiceHeaderID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			try {
				String sqlStatement = "select RT.NUMBERVALUE16 " + "  from ROUTETRANSACTION RT " + " where RT.ROUTETRANSACTIONTYPE_ID = ? " + "   and RT.ROUTECONTROL_ID = ? "
						+ "   and RT.NUMBERVALUE15 = ? " + "   and RT.INVOICEHEADER_ID = ? " + "   and RT.NUMBERVALUE16 is not null";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setInt(index++, invoiceTransactionApplyPayment);
				stmt.setLong(index++, routeControlId);
				stmt.setLong(index++, customerId);
				stmt.setLong(index++, invoiceHeaderID);
				rs = stmt.executeQuery();
				// The value -1 marks "not found". Only positive IDs are loaded, so a zero value
				// stored in NUMBERVALUE16 also returns null.
				long arTransId = -1;
				if (rs.next()) {
					arTransId = rs.getLong(1);
				}
				ARTransaction paymentTransaction = null;
				if (arTransId > 0) {
					paymentTransaction = new ARTransaction(arTransId);
					this.loadInfo(paymentTransaction);
				}
				return paymentTransaction;
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This return is reached only after an SQLException has been handled without being thrown
		// again.
		return null;
	}

	public boolean hasIssuedTransactions(long customerID, String cardNumber) throws ServerArchipelException {
		// single quotes are doubled so the card number stays inside the SQL literal
		String sqlStatement = "select count(ART.ARTRANSACTION_ID) from ARTRANSACTION ART where ART.BILLTOCUSTOMER_LINK_ID = " + customerID
				+ " and ART.REMITIDENTIFICATION = '" + String.valueOf(cardNumber).replace("'", "''") + "'";
		Object cardIssuedTransactionCounter = selectOneColumnGeneric(Transaction.getConnection(), sqlStatement);
		// The count arrives as a number of the driver's type (BigDecimal on Oracle, Long on H2).
		return ((Number) cardIssuedTransactionCounter).intValue() > 0;
	}

	public void storeDetailsInProcessBCI(ARTransaction artrans) throws ServerArchipelException {
		genericStoreAll(artrans.getID(), artrans.getAllARTransactionDetails());
	}

	public Map<ProcessCreditCardTransactionElectronicPayment.Amount, Double> getOpenDebitAmountPerStatement(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<ProcessCreditCardTransactionElectronicPayment.Amount, Double> result = new EnumMap<>(ProcessCreditCardTransactionElectronicPayment.Amount.class);
		result.put(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE, 0.0);
		result.put(ProcessCreditCardTransactionElectronicPayment.Amount.TOTAL, 0.0);
		try {
			stmt = con.prepareStatement(getSQLForOpenAmountForStatement("?"));
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Only CHARGE is read for statements, so TOTAL stays 0.0.
				result.put(ProcessCreditCardTransactionElectronicPayment.Amount.CHARGE, rs.getDouble(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public boolean hasCustomerOpenPayments(long customerID) throws ServerArchipelException {
		return !getOpenPaymentsARTransactionListForCustomerID(customerID).isEmpty();
	}

	public List<ARTransaction> getOpenPaymentsARTransactionListForCustomerID(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ARTransaction> openPaymentsTransactionList = new ArrayList<>();
		// With the UNFCUSTOM module, open payments are matched by delivery customer instead of
		// bill-to customer.
		boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
		try {
			//@formatter:off
			String sqlStatement = "select A.ARTRANSACTION_ID,\n"
							+ "       A.INVOICENUMBER,\n"
							+ "       A.ARTRANSACTIONDATE,\n"
							+ "       A.DEBITCREDIT,\n"
							+ "       A.AMOUNT,\n"
							+ "       A.TOTALAPPLIEDAMOUNT,\n"
							+ "       A.AMOUNT - A.TOTALAPPLIEDAMOUNT as OPENAMOUNT\n"
							+ "  from ARTRANSACTION          A,\n"
							+ "       ARTRANSACTIONTYPE      ART\n"
							+ " where ART.ARTRANSACTIONTYPE_ID = A.ARTRANSACTIONTYPE_ID\n"
							+ "   and "+ (hasUNFCUSTOM ? " A.DELTOCUSTOMER_LINK_ID = ?" : " A.BILLTOCUSTOMER_LINK_ID = ?")
							+ "   and A.ISOPEN_YN = ?\n"
							+ "   and ART.TYPENUMBER = ?\n"
							+ "   and A.ORIGIN in (?, ?)\n"
							+ " order by A.ARTRANSACTIONDATE";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setString(2, "Y");
			stmt.setInt(3, 5);
			// The ORIGIN values 3 and 17 are bound here as the two allowed origins.
			stmt.setInt(4, 3);
			stmt.setInt(5, 17);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ARTransaction art = new ARTransaction(rs.getLong(1));
				art.setInvoiceNumber(rs.getLong(2));
				art.setArtransactionDate(rs.getDate(3));
				art.setDebitCredit(rs.getString(4));
				art.setAmount(rs.getDouble(5));
				art.setTotalAppliedAmount(rs.getDouble(6));
				art.setAmountOpenDifference(rs.getDouble(7));
				art.setIsOpen_YN(true);
				openPaymentsTransactionList.add(art);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return openPaymentsTransactionList;
	}

	public void updateInvoiceHeaderOnARTransaction(long arTransactionID, long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// @formatter:off
			String sqlStatement = " update ARTRANSACTION\n" + "    set INVOICEHEADER_ID = ?,\n" + "        TIMESTAMP = ?,\n" + "        SYSTEMUSER_ID = ?\n"
					+ "  where ARTRANSACTION_ID = ?";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, invoiceHeaderID);
			stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx, arTransactionID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public boolean isArTransHugeDebtorWithActiveDelCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isArTransHugeDebtorWithActiveDelCustomer = false;
		//@formatter:off
		String sqlStatement = "select count(ARTRANSACTION_ID) "
				+ " from ARTRANSACTION "
				+ "where BILLTOCUSTOMER_LINK_ID = ? "
				+ "  and ((select count(CUSTOMER_ID) "
				+ "          from CUSTOMER "
				+ "         where DEBTOR_ID = ARTRANSACTION.BILLTOCUSTOMER_LINK_ID "
				+ "           and ACTIVE = 'Y' "
				+ "           and ? between DATEACTIVE and DATEINACTIVE) > 1) "
				+ "  and ARTRANSACTIONDATE >= ? "
				+ "  and ARTRANSACTIONDATE < ?";
		//@formatter:on
		try {
			int idx = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(idx++, customerID);
			// The window runs from three months before today up to, but not including, today. The
			// nested count also requires more than one delivery customer under this debtor that is
			// active today.
			Date currDate = java.sql.Date.valueOf(LocalDate.now());
			stmt.setDate(idx++, currDate);
			stmt.setDate(idx++, ABSDateUtils.getDatePlusMonths(currDate, -3));
			stmt.setDate(idx++, currDate);
			rs = stmt.executeQuery();				
			if (rs.next()) {
				// The result is true only when there are more than 1000 transactions in that
				// window.
				isArTransHugeDebtorWithActiveDelCustomer = rs.getInt(1) > 1000;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return isArTransHugeDebtorWithActiveDelCustomer;
	}

	public boolean hasNegativeTotalForUnappliedCredits(long customerID) throws ServerArchipelException {
		boolean result = false;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			//@formatter:off
			String sqlStatement = "select sum(AMOUNT - TOTALAPPLIEDAMOUNT) " + 
								  "                   from ARTRANSACTION " + 
								  "                  where DEBITCREDIT = 'C' " + 
								  "                    and ISOPEN_YN = 'Y' " + 
								  "                    and BILLTOCUSTOMER_LINK_ID = ?";
			//@formatter:on
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The sum covers every open credit row, with no filter on original transactions or
				// types. An empty set sums to null, which reads as 0, so the result is false.
				result = rs.getDouble(1) < 0;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** @return the open debits of the invoice (ID, amount and applied amount), oldest first */
	public List<ARTransaction> getOpenDebitARTransactionsForInvoice(long invoiceHeaderID) throws ServerArchipelException {
		return BillingSql.list("select DEBIT_AR.ARTRANSACTION_ID, DEBIT_AR.AMOUNT, DEBIT_AR.TOTALAPPLIEDAMOUNT from ARTRANSACTION DEBIT_AR "
				+ "where DEBIT_AR.INVOICEHEADER_ID = ? and DEBIT_AR.DEBITCREDIT = 'D' and DEBIT_AR.ISOPEN_YN = 'Y' order by DEBIT_AR.ARTRANSACTION_ID",
				rs -> {
					ARTransaction debit = new ARTransaction(rs.getLong(1));
					debit.setAmount(rs.getDouble(2));
					debit.setTotalAppliedAmount(rs.getDouble(3));
					debit.setDebitCredit("D");
					debit.setIsOpen_YN(true);
					return debit;
				}, invoiceHeaderID);
	}
}
