/*
 * Reads and writes the finishing method codes a client has chosen per product, as child rows of a
 * client, and runs the queries that move, copy, count or clean up those choices for a client or
 * customer. The constructor hands the insert, update and delete statements to the PDPOChild base
 * and sets LOAD, REMOVE_ALL and TABLENAME itself. create and store bind values in the column order
 * of those statements, and readDataIntoObject reads the FIELDS columns in their listed order. The
 * private inTargetList holds the shared query behind both moved-client filters, which differ only
 * in NOT EXISTS and an extra product list condition.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientProdFinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The finishing method codes chosen for a product per client (parent CLIENT_ID).
 */
@Repository
public class PDClientProdFinishingMethod extends PDPOChild<ClientProdFinishingMethod> {

	/**
	 * Column list shared by LOAD and loadAll; readDataIntoObject reads these five columns in
	 * exactly this order, so they must change together. CLIENT_ID is not among them, so objects
	 * read through it carry no client.
	 */
	private static final String FIELDS = "CLIENTPRODFINISHINGMETHOD_ID, CODE, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * The insert has six placeholders for six columns; CLIENT_ID is the second, filled from the
	 * parent ID that create receives.
	 */
	public PDClientProdFinishingMethod() {
		super("insert into CLIENTPRODFINISHINGMETHOD (CLIENTPRODFINISHINGMETHOD_ID, CLIENT_ID, CODE, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
				"update CLIENTPRODFINISHINGMETHOD set CODE = ?, PRODUCT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTPRODFINISHINGMETHOD_ID = ?",
				"delete from CLIENTPRODFINISHINGMETHOD where CLIENTPRODFINISHINGMETHOD_ID = ?");
		// The next three statements are set on fields after super returns, unlike the three passed
		// into the constructor above.
		LOAD = "select " + FIELDS + " from CLIENTPRODFINISHINGMETHOD where CLIENTPRODFINISHINGMETHOD_ID = ?";
		// Removes every choice of one client by parent ID, not by row ID.
		REMOVE_ALL = "delete from CLIENTPRODFINISHINGMETHOD where CLIENT_ID = ?";
		TABLENAME = "CLIENTPRODFINISHINGMETHOD";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ClientProdFinishingMethod obj, long sysUserID) throws Exception {
		// The new ID comes from getTableNextID on the transaction's connection, so the insert
		// joins the current transaction. It is only returned to the caller; obj's ID is not set
		// here.
		long id = getTableNextID(Transaction.getConnection(), "CLIENTPRODFINISHINGMETHOD");
		// Bound in insert column order: ID, parent as CLIENT_ID, code, product ID, user, current
		// time.
		BillingSql.bind(stmt, id, parentID, obj.getCode(), PDRowSupport.id(obj.getProduct()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ClientProdFinishingMethod obj, long sysUserID) throws Exception {
		// Bound in SET order, with the row ID last for the WHERE clause.
		BillingSql.bind(stmt, obj.getCode(), PDRowSupport.id(obj.getProduct()), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that touches no row means the ID no longer exists. That becomes an
		// SQLException with vendor code 1403, the same one loadRow raises.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(ClientProdFinishingMethod obj) throws ServerArchipelException {
		// The connection belongs to the transaction and is not closed here; only the statement is,
		// in the finally block.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(LOAD);
			loadRow(stmt, obj);
		} catch (Exception e) {
			// Any failure, including a missing row, goes to ExceptionHandlerServer instead of
			// reaching the caller as an SQLException.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private void loadRow(PreparedStatement stmt, ClientProdFinishingMethod obj) throws Exception {
		// The single placeholder of LOAD is the row ID already set on obj.
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// No matching row raises vendor code 1403 instead of leaving obj unchanged.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public ArrayList<ClientProdFinishingMethod> loadAll(long parentID) throws ServerArchipelException {
		// Ordered by ID, so the choices come back in the order they were created.
		return BillingSql.list("select " + FIELDS + " from CLIENTPRODFINISHINGMETHOD where CLIENT_ID = ? order by CLIENTPRODFINISHINGMETHOD_ID", rs -> {
			ClientProdFinishingMethod obj = new ClientProdFinishingMethod();
			readDataIntoObject(rs, obj, 1);
			return obj;
		}, parentID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Takes the parent ID from the object's client, so the client must be set before this is
		// called.
		return ((ClientProdFinishingMethod) po).getClient().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "ClientProdFinishingMethod " + po.getID();
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ClientProdFinishingMethod obj, int idx) throws SQLException {
		// Reads five columns starting at idx and returns the index after them. From 1 it returns
		// 6, which inTargetList uses to read the product code.
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The finishing method choices of the client (with product code) the product list (plus star size) of the customer has active, or not when notInList. */
	private ArrayList<ClientProdFinishingMethod> inTargetList(long clientID, long customerID, boolean notInList, String plpcCondition) throws ServerArchipelException {
		// plpcCondition is appended inside the EXISTS subquery, after the finishing method code
		// match, so it must start with a space and " and". With notInList the test becomes NOT
		// EXISTS. A choice matches when the customer's product list has the same product with a
		// finishing method whose code equals the chosen code.
		return BillingSql.list("select CPFM.CLIENTPRODFINISHINGMETHOD_ID, CPFM.CODE, CPFM.PRODUCT_ID, CPFM.SYSTEMUSER_ID, CPFM.TIMESTAMP, P.CODE from CLIENTPRODFINISHINGMETHOD CPFM"
				+ " join PRODUCT P on P.PRODUCT_ID = CPFM.PRODUCT_ID where CPFM.CLIENT_ID = ? and " + (notInList ? "not " : "") + "exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC"
				+ " join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = CPFM.PRODUCT_ID"
				+ " and FM.CODE = CPFM.CODE" + plpcCondition + ") order by CPFM.CLIENTPRODFINISHINGMETHOD_ID", rs -> {
					ClientProdFinishingMethod cpfm = new ClientProdFinishingMethod();
					int idx = readDataIntoObject(rs, cpfm, 1);
					// Column 6 is P.CODE, right after the five read into the object, and it is put
					// on the product reference that readDataIntoObject created.
					cpfm.getProduct().setCode(rs.getString(idx));
					// The client is not among the selected columns, so it is rebuilt from the
					// clientID argument.
					cpfm.setClient(new Client(clientID));
					return cpfm;
				}, clientID, customerID);
	}

	/** The client's choices whose product and finishing method the target customer's product list lacks (they go when the client moves). */
	public ArrayList<ClientProdFinishingMethod> getMovedClientFilterNotInTargetPLPC(long fromClientID, long toCustomerID) throws ServerArchipelException {
		// Empty condition with NOT EXISTS: choices with no matching product list entry at all for
		// the target customer.
		return inTargetList(fromClientID, toCustomerID, true, "");
	}

	/** The client's choices that are the standard of the target customer's product list (they are not needed when the client moves). */
	public ArrayList<ClientProdFinishingMethod> getMovedClientFilterStandardInTargetPLPC(long fromClientID, long toCustomerID) throws ServerArchipelException {
		// EXISTS with the standard flag: only choices whose matching product list entry has
		// CLIENTFILTERSTANDARD 'Y'.
		return inTargetList(fromClientID, toCustomerID, false, " and PLPC.CLIENTFILTERSTANDARD = 'Y'");
	}

	/** The choices of the client to copy to the other client (those it has not made yet), as new choices of the other client. */
	public List<ClientProdFinishingMethod> getClientProductFinishingMethodToCopy(long fromClientID, long toClientID) throws ServerArchipelException {
		// Pairs of product and code the target client already has are skipped by NOT EXISTS. If
		// both clients chose code A for product 5, that pair is not returned.
		return BillingSql.list("select CPFM.CODE, CPFM.PRODUCT_ID from CLIENTPRODFINISHINGMETHOD CPFM where CPFM.CLIENT_ID = ? and not exists (select 1"
				+ " from CLIENTPRODFINISHINGMETHOD T where T.CLIENT_ID = ? and T.PRODUCT_ID = CPFM.PRODUCT_ID and T.CODE = CPFM.CODE) order by CPFM.CLIENTPRODFINISHINGMETHOD_ID",
				rs -> {
					// The results have no ID, so storing them creates new rows. They carry the
					// target client, so getParentID resolves to toClientID.
					ClientProdFinishingMethod cpfm = new ClientProdFinishingMethod();
					cpfm.setCode(rs.getString(1));
					cpfm.setProduct(new Product(rs.getLong(2)));
					cpfm.setClient(new Client(toClientID));
					return cpfm;
				}, fromClientID, toClientID);
	}

	/**
	 * Shared FROM and WHERE fragment with one placeholder for the customer. Every query built on
	 * it binds customerID first and adds more conditions with " and".
	 */
	private static final String OF_CUSTOMER = " from CLIENTPRODFINISHINGMETHOD CPFM join CLIENT C on C.CLIENT_ID = CPFM.CLIENT_ID where C.CUSTOMER_ID = ?";

	/** Removes the choices of the customer's clients for the product and finishing method. */
	public void removeAllForPLPC(long customerID, long productID, long finishingMethodID) throws ServerArchipelException {
		BillingSql.update("delete from CLIENTPRODFINISHINGMETHOD where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ? and CLIENT_ID in (select CLIENT_ID from CLIENT where CUSTOMER_ID = ?)",
				productID, finishingMethodID, customerID);
	}

	/** The customer's clients that chose the finishing method for the product. */
	public ArrayList<Long> getALLClientProductFinishingMethodFilter(long customerID, long productID, long finishingMethodID) throws ServerArchipelException {
		return BillingSql.list("select distinct CPFM.CLIENT_ID" + OF_CUSTOMER + " and CPFM.PRODUCT_ID = ? and CPFM.FINISHINGMETHOD_ID = ?", rs -> rs.getLong(1),
				customerID, productID, finishingMethodID);
	}

	/**
	 * Moves the client's items of the product still on the finishing method that is removed to the
	 * replacing finishing method.
	 */
	public void updateURIBeforeRemove(long clientID, long productID, long removedFinishingMethodID, long finishingMethodID) throws ServerArchipelException {
		// Binds the replacing finishing method first for the SET clause, then product, removed
		// method and client for the WHERE clause. Only items whose unique residential item belongs
		// to the client change.
		BillingSql.update("update UNIQUERESIDENTIALITEMPRODUCT set FINISHINGMETHOD_ID = ? where PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?"
				+ " and UNIQUERESIDENTIALITEM_ID in (select UNIQUERESIDENTIALITEM_ID from UNIQUERESIDENTIALITEM where CLIENT_ID = ?)",
				finishingMethodID, productID, removedFinishingMethodID, clientID);
	}

	/** The finishing methods the client chose for the product, in the web language. */
	public List<FinishingMethod> getFinishingMethodsPerProductFMFilter(long customerID, long productID, WebLanguagesDTO webLanguages, long clientID) throws ServerArchipelException {
		return BillingSql.list("select distinct FM.FINISHINGMETHOD_ID, FM.CODE, " + getCFsDescriptionSubSelectForWeb("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
				+ " from CLIENTPRODFINISHINGMETHOD CPFM join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = CPFM.FINISHINGMETHOD_ID"
				+ " join CLIENT C on C.CLIENT_ID = CPFM.CLIENT_ID where CPFM.CLIENT_ID = ? and C.CUSTOMER_ID = ? and CPFM.PRODUCT_ID = ? order by FM.CODE", rs -> {
					FinishingMethod fm = new FinishingMethod(rs.getLong(1));
					fm.setCode(rs.getString(2));
					fm.setDescription(rs.getString(3));
					return fm;
				}, webLanguages.getWebUserLanguageID(), webLanguages.getWebUserPlantLanguageID(), clientID, customerID, productID);
	}

	/** @return the number of clients of the customer with a product finishing method filter */
	public long getClientWithProductFinishingMethodFilter(long customerID) throws ServerArchipelException {
		// Counts distinct clients, so a client with several choices counts once; 0 when the
		// customer has none.
		return BillingSql.longValue("select count(distinct CPFM.CLIENT_ID)" + OF_CUSTOMER, customerID);
	}

	/** The customer's clients (other than clientID) with product finishing methods. */
	public List<Client> getClientsWithProductFinishingMethodForCustomer(long customerID, long clientID) throws ServerArchipelException {
		// Binds customerID for the fragment first, then clientID to leave out the calling client.
		return BillingSql.list("select distinct C.CLIENT_ID, C.CLIENTNUMBER, C.NAME" + OF_CUSTOMER + " and C.CLIENT_ID <> ? order by C.CLIENTNUMBER", rs -> {
			Client client = new Client(rs.getLong(1));
			client.setClientNumber(rs.getLong(2));
			client.setName(rs.getString(3));
			return client;
		}, customerID, clientID);
	}

	public int getNumberOfClientProductFinishingMethodsForPLPC(long customerID, long productID, long finishingMethodID) throws ServerArchipelException {
		return (int) BillingSql.longValue("select count(*)" + OF_CUSTOMER + " and CPFM.PRODUCT_ID = ? and CPFM.FINISHINGMETHOD_ID = ?", customerID, productID, finishingMethodID);
	}
}
