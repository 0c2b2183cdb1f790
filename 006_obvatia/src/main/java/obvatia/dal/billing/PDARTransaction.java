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
}
