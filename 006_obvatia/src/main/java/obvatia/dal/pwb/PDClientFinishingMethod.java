/*
 * Records which finishing methods a client has, as child rows of a client in
 * CLIENTFINISHINGMETHOD, and answers lookups over them. The PDPOChild base receives the insert,
 * update and delete SQL and calls create and store with the parent client ID. Rows read back hold
 * only their own ID, the finishing method and audit fields, not the client. Extra queries count
 * the clients of a customer that use the filter and list a client's finishing methods that the
 * customer's product list also carries.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.pwb.ClientFinishingMethod;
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
 * The finishing methods chosen for a client (parent CLIENT_ID).
 */
@Repository
public class PDClientFinishingMethod extends PDPOChild<ClientFinishingMethod> {

	/**
	 * Select list for LOAD and loadAll. It leaves out CLIENT_ID and must match the four columns
	 * readDataIntoObject reads.
	 */
	private static final String FIELDS = "CLIENTFINISHINGMETHOD_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDClientFinishingMethod() {
		// The insert has five parameters, including CLIENT_ID. The update leaves CLIENT_ID
		// untouched, so store never moves a row to another client.
		super("insert into CLIENTFINISHINGMETHOD (CLIENTFINISHINGMETHOD_ID, CLIENT_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")",
				"update CLIENTFINISHINGMETHOD set FINISHINGMETHOD_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTFINISHINGMETHOD_ID = ?",
				"delete from CLIENTFINISHINGMETHOD where CLIENTFINISHINGMETHOD_ID = ?");
		LOAD = "select " + FIELDS + " from CLIENTFINISHINGMETHOD where CLIENTFINISHINGMETHOD_ID = ?";
		// REMOVE_ALL deletes every row of one client.
		REMOVE_ALL = "delete from CLIENTFINISHINGMETHOD where CLIENT_ID = ?";
		TABLENAME = "CLIENTFINISHINGMETHOD";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ClientFinishingMethod obj, long sysUserID) throws Exception {
		// The new ID is returned, not set on obj.
		long id = getTableNextID(Transaction.getConnection(), "CLIENTFINISHINGMETHOD");
		BillingSql.bind(stmt, id, parentID, PDRowSupport.id(obj.getFinishingMethod()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ClientFinishingMethod obj, long sysUserID) throws Exception {
		// The ID is bound last for the where clause; an update that changes no row is raised as an
		// SQLException.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getFinishingMethod()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	/**
	 * Runs LOAD on a statement of its own. Any failure, including a missing row, goes to
	 * ExceptionHandlerServer.handle, and the statement is closed in finally either way.
	 */
	@Override
	public void load(ClientFinishingMethod obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(LOAD);
			loadRow(stmt, obj);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Binds the object's ID and fills the object from the first row; no row raises an
	 * SQLException.
	 */
	private void loadRow(PreparedStatement stmt, ClientFinishingMethod obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * All finishing methods of the client in ID order, each mapped from column 1.
	 */
	@Override
	public ArrayList<ClientFinishingMethod> loadAll(long parentID) throws ServerArchipelException {
		return BillingSql.list("select " + FIELDS + " from CLIENTFINISHINGMETHOD where CLIENT_ID = ? order by CLIENTFINISHINGMETHOD_ID", rs -> {
			ClientFinishingMethod obj = new ClientFinishingMethod();
			readDataIntoObject(rs, obj, 1);
			return obj;
		}, parentID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The object does not hold its parent; storeAll passes the parent ID.
		return -1;
	}

	/**
	 * Names the row by ID only, since the object carries no client.
	 */
	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "ClientFinishingMethod " + po.getID();
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ClientFinishingMethod obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setFinishingMethod(PDRowSupport.ref(rs, idx++, FinishingMethod::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Deletes by client and finishing method rather than by row ID, so zero or several rows may
	 * go.
	 */
	public void removeClientFinishingMethod(long clientID, long finishingMethodID) throws ServerArchipelException {
		BillingSql.update("delete from CLIENTFINISHINGMETHOD where CLIENT_ID = ? and FINISHINGMETHOD_ID = ?", clientID, finishingMethodID);
	}

	/** @return the number of clients of the customer with a finishing method filter */
	public long getClientWithFinishingMethodFilter(long customerID) throws ServerArchipelException {
		// Counts distinct clients, so a client with several finishing methods counts once.
		return BillingSql.longValue("select count(distinct CFM.CLIENT_ID) from CLIENTFINISHINGMETHOD CFM join CLIENT C on C.CLIENT_ID = CFM.CLIENT_ID where C.CUSTOMER_ID = ?",
				customerID);
	}

	/**
	 * The finishing methods of the client that the customer uses for the product, with their code
	 * and description in the web language.
	 */
	public List<FinishingMethod> getFinishingMethodsPerClient(long customerID, long productID, WebLanguagesDTO webLanguages, long clientID) throws ServerArchipelException {
		// The description sub-select sits before the where clause, so its two language IDs are
		// bound ahead of the client, customer and product IDs. Changing the select part means
		// keeping that order. distinct collapses a method that appears in several product list
		// rows.
		return BillingSql.list("select distinct FM.FINISHINGMETHOD_ID, FM.CODE, " + getCFsDescriptionSubSelectForWeb("FM.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
				+ " from CLIENTFINISHINGMETHOD CFM join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = CFM.FINISHINGMETHOD_ID"
				+ " join PRODUCTLISTPERCUSTOMER PLPC on PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID"
				+ " where CFM.CLIENT_ID = ? and PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? order by FM.CODE", rs -> {
					// Only ID, code and description are set; column 3 is the description from the
					// sub-select.
					FinishingMethod fm = new FinishingMethod(rs.getLong(1));
					fm.setCode(rs.getString(2));
					fm.setDescription(rs.getString(3));
					return fm;
				}, webLanguages.getWebUserLanguageID(), webLanguages.getWebUserPlantLanguageID(), clientID, customerID, productID);
	}
}
