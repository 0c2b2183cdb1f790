/*
 * Persists client invoice categories of a customer in CLIENTINVOICECATEGORY and runs lookups over
 * them. The constructor builds the SQL that the inherited machinery prepares. create and store
 * bind fifteen values in TABLE_FIELDS order, and readDataIntoObject maps them back, turning 'Y'
 * flags into booleans. Queries list the clients assigned to a category through CLIENTBILLINGINFO,
 * list a customer's categories, and check whether a default category exists.
 */
package obvatia.dal.pwb;

import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Invoice categories of a customer's clients.
 */
@Repository
public class PDClientInvoiceCategory extends PersistenceDelegate<ClientInvoiceCategory> {

	public PDClientInvoiceCategory() {
		// Fifteen columns. Their order is shared by CREATE, STORE, both bind calls and
		// readDataIntoObject.
		TABLE_FIELDS = "CLIENTINVOICECATEGORY_ID, INVOICETO, MINIMUMINVOICEWEIGHT, INVOICELABELS, MININVOICEAMOUNT, PAYMENTTERMS_ID, CODE, DESCRIPTION, CUSTOMER_ID, DEFAULTCATEGORY, CREDITSQUEEZEPERC, INVOICEWEIGHT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into CLIENTINVOICECATEGORY (" + TABLE_FIELDS + ") values (" + getParams(15) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CLIENTINVOICECATEGORY where CLIENTINVOICECATEGORY_ID = ?";
		STORE = "update CLIENTINVOICECATEGORY set INVOICETO = ?, MINIMUMINVOICEWEIGHT = ?, INVOICELABELS = ?, MININVOICEAMOUNT = ?, PAYMENTTERMS_ID = ?, CODE = ?, DESCRIPTION = ?, CUSTOMER_ID = ?, DEFAULTCATEGORY = ?, CREDITSQUEEZEPERC = ?, INVOICEWEIGHT = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTINVOICECATEGORY_ID = ?";
		REMOVE = "delete from CLIENTINVOICECATEGORY where CLIENTINVOICECATEGORY_ID = ?";
		TABLENAME = "CLIENTINVOICECATEGORY";
	}

	/**
	 * The next table ID is set on the object before binding, so the caller sees it; the timestamp
	 * is taken at insert time.
	 */
	@Override
	public long create(PreparedStatement stmt, ClientInvoiceCategory obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "CLIENTINVOICECATEGORY"));
		BillingSql.bind(stmt, obj.getID(), obj.getInvoiceTo(), obj.getMinimumInvoiceWeight(), obj.getInvoiceLabels(), obj.getMinInvoiceAmount(), PDRowSupport.id(obj.getPaymentTerms()), obj.getCode(), obj.getDescription(), obj.getCustomerID(), obj.isDefaultCategory(), obj.getCreditSqueezePerc(), obj.getInvoiceWeight(), obj.isActive(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	/**
	 * The ID is bound last for the where clause; an update that changes no row is raised as an
	 * SQLException.
	 */
	@Override
	public void store(PreparedStatement stmt, ClientInvoiceCategory obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getInvoiceTo(), obj.getMinimumInvoiceWeight(), obj.getInvoiceLabels(), obj.getMinInvoiceAmount(), PDRowSupport.id(obj.getPaymentTerms()), obj.getCode(), obj.getDescription(), obj.getCustomerID(), obj.isDefaultCategory(), obj.getCreditSqueezePerc(), obj.getInvoiceWeight(), obj.isActive(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	/**
	 * Fills the given object from the row with its ID; a missing row raises an SQLException.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ClientInvoiceCategory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * Reads fifteen columns from idx and returns the index after them.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, ClientInvoiceCategory obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setInvoiceTo(rs.getInt(idx++));
		obj.setMinimumInvoiceWeight(rs.getDouble(idx++));
		obj.setInvoiceLabels(rs.getInt(idx++));
		obj.setMinInvoiceAmount(rs.getDouble(idx++));
		obj.setPaymentTerms(PDRowSupport.ref(rs, idx++, PaymentTerms::new));
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setCustomerID(rs.getLong(idx++));
		// Only the exact string 'Y' gives true; any other value or null gives false. ACTIVE below
		// is read the same way.
		obj.setDefaultCategory("Y".equals(rs.getString(idx++)));
		obj.setCreditSqueezePerc(rs.getDouble(idx++));
		obj.setInvoiceWeight(rs.getDouble(idx++));
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The clients of the customer in the invoice category. */
	public ArrayList<Client> getAllClientsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
		// Clients are found through their CLIENTBILLINGINFO row, so a client without one is never
		// listed. Results are sorted by client number.
		return BillingSql.list("select C.CLIENT_ID, C.CLIENTNUMBER, C.NAME from CLIENT C join CLIENTBILLINGINFO CBI on CBI.CLIENT_ID = C.CLIENT_ID"
				+ " where C.CUSTOMER_ID = ? and CBI.CLIENTINVOICECATEGORY_ID = ? order by C.CLIENTNUMBER", rs -> {
					// A partial Client with only ID, number and name set.
					Client client = new Client(rs.getLong(1));
					client.setClientNumber(rs.getLong(2));
					client.setName(rs.getString(3));
					return client;
				}, customerID, clientInvoiceCategoryID);
	}

	/** The categories of the customer (only the default one when onlyDefault). */
	public ArrayList<ClientInvoiceCategory> getAllClientInvoiceCategoryForWeb(long customerID, boolean onlyDefault) throws ServerArchipelException {
		// onlyDefault adds a literal filter with nothing extra to bind. With onlyDefault and no
		// default category, the list is empty. Results are sorted by code.
		return BillingSql.list("select " + TABLE_FIELDS + " from CLIENTINVOICECATEGORY where CUSTOMER_ID = ?" + (onlyDefault ? " and DEFAULTCATEGORY = 'Y'" : "")
				+ " order by CODE", rs -> {
					ClientInvoiceCategory category = new ClientInvoiceCategory();
					readDataIntoObject(rs, category, 1);
					return category;
				}, customerID);
	}

	public boolean hasDefaultCategory(long customerID) throws ServerArchipelException {
		// True when at least one default category exists for the customer; it does not check that
		// there is only one.
		return BillingSql.exists("select 1 from CLIENTINVOICECATEGORY where CUSTOMER_ID = ? and DEFAULTCATEGORY = 'Y'", customerID);
	}
}
