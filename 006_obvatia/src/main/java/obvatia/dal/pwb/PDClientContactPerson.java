/*
 * Reads and writes the rows of CLIENTCONTACTPERSON, the contact persons belonging to one client.
 * The constructor hands the insert, update and delete statements to the PDPOChild base, which
 * calls create and store with a prepared statement and the parent client ID. load, loadAll and the
 * lookup queries all map rows through readDataIntoObject. FIELDS leaves out CLIENT_ID, so the
 * client of a person loaded by a list query is set from the query argument rather than read from
 * the row. Every write stamps the system user and the current time.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The contact persons of a client (parent CLIENT_ID).
 */
@Repository
public class PDClientContactPerson extends PDPOChild<ClientContactPerson> {

	/**
	 * readDataIntoObject reads these columns by index in this order, so adding a column means
	 * changing both places; CLIENT_ID is deliberately not among them.
	 */
	private static final String FIELDS = "CLIENTCONTACTPERSON_ID, ADDRESS_ID, EMAIL, FAX, NAME, PHONE, SENDINVOICEBY, CONTACTPERSONNUMBER, CONTACTTYPE, SYSTEMUSER_ID, TIMESTAMP";

	public PDClientContactPerson() {
		// The insert lists 12 columns with CLIENT_ID second, and create binds its values in
		// exactly that order; the update puts CLIENTCONTACTPERSON_ID last to fill its where
		// clause.
		super("insert into CLIENTCONTACTPERSON (CLIENTCONTACTPERSON_ID, CLIENT_ID, ADDRESS_ID, EMAIL, FAX, NAME, PHONE, SENDINVOICEBY, CONTACTPERSONNUMBER, CONTACTTYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")",
				"update CLIENTCONTACTPERSON set ADDRESS_ID = ?, EMAIL = ?, FAX = ?, NAME = ?, PHONE = ?, SENDINVOICEBY = ?, CONTACTPERSONNUMBER = ?, CONTACTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTCONTACTPERSON_ID = ?",
				"delete from CLIENTCONTACTPERSON where CLIENTCONTACTPERSON_ID = ?");
		LOAD = "select " + FIELDS + " from CLIENTCONTACTPERSON where CLIENTCONTACTPERSON_ID = ?";
		// REMOVE_ALL deletes every person of one client at once by the parent key.
		REMOVE_ALL = "delete from CLIENTCONTACTPERSON where CLIENT_ID = ?";
		TABLENAME = "CLIENTCONTACTPERSON";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ClientContactPerson obj, long sysUserID) throws Exception {
		// The new ID is returned to the caller; this method does not put it on obj.
		long id = getTableNextID(Transaction.getConnection(), "CLIENTCONTACTPERSON");
		BillingSql.bind(stmt, id, parentID, PDRowSupport.id(obj.getAddress()), obj.getEmail(), obj.getFax(), obj.getName(), obj.getPhone(), obj.getSendInvoiceBy(), obj.getContactPersonNumber(), obj.getContactType(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ClientContactPerson obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getAddress()), obj.getEmail(), obj.getFax(), obj.getName(), obj.getPhone(), obj.getSendInvoiceBy(), obj.getContactPersonNumber(), obj.getContactType(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means the ID no longer exists, and an SQLException is raised instead
		// of silently dropping the write.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(ClientContactPerson obj) throws ServerArchipelException {
		// Failures from preparing or reading go to ExceptionHandlerServer, and the statement is
		// closed in every case.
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

	private void loadRow(PreparedStatement stmt, ClientContactPerson obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row raises an SQLException rather than leaving obj unfilled.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public ArrayList<ClientContactPerson> loadAll(long parentID) throws ServerArchipelException {
		// Rows come in ID order, and the client ID is set from parentID because the selected
		// columns do not include it.
		return BillingSql.list("select " + FIELDS + " from CLIENTCONTACTPERSON where CLIENT_ID = ? order by CLIENTCONTACTPERSON_ID", rs -> {
			ClientContactPerson obj = new ClientContactPerson();
			readDataIntoObject(rs, obj, 1);
			obj.setClientID(parentID);
			return obj;
		}, parentID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((ClientContactPerson) po).getClientID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "ClientContactPerson " + po.getID();
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ClientContactPerson obj, int idx) throws SQLException {
		// Reads 11 columns from idx on; starting at 1 it returns 12, the position of the next
		// column for callers that select more.
		obj.setID(rs.getLong(idx++));
		obj.setAddress(PDRowSupport.ref(rs, idx++, Address::new));
		obj.setEmail(rs.getString(idx++));
		obj.setFax(rs.getString(idx++));
		obj.setName(rs.getString(idx++));
		obj.setPhone(rs.getString(idx++));
		obj.setSendInvoiceBy(rs.getInt(idx++));
		obj.setContactPersonNumber(rs.getLong(idx++));
		obj.setContactType(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	public long getMaxCPNumber(long clientID) throws ServerArchipelException {
		// Takes the maximum over all of the client's rows; how a client without persons is
		// reported is left to BillingSql.longValue.
		return BillingSql.longValue("select max(CONTACTPERSONNUMBER) from CLIENTCONTACTPERSON where CLIENT_ID = ?", clientID);
	}

	/** The client's first contact person of the type (any type when -1), or null. */
	public ClientContactPerson getContactPersonForType(long clientID, int contactType) throws ServerArchipelException {
		// contactType is bound twice. With -1 the first test is true and every type matches; with
		// 2 the condition reads (2 = -1 or CONTACTTYPE = 2). Ordering by CONTACTPERSONNUMBER makes
		// the lowest-numbered match the one returned.
		return BillingSql.first("select " + FIELDS + " from CLIENTCONTACTPERSON where CLIENT_ID = ? and (? = -1 or CONTACTTYPE = ?) order by CONTACTPERSONNUMBER", rs -> {
			ClientContactPerson person = new ClientContactPerson();
			readDataIntoObject(rs, person, 1);
			person.setClientID(clientID);
			return person;
		}, clientID, contactType, contactType);
	}

	/** The contact person the client's invoices are sent to (send invoice by set), or null. */
	public ClientContactPerson getInvoiceContactPerson(long clientID) throws ServerArchipelException {
		// Any positive SENDINVOICEBY counts; when several persons qualify, the one with the lowest
		// contact person number is returned.
		return BillingSql.first("select " + FIELDS + " from CLIENTCONTACTPERSON where CLIENT_ID = ? and SENDINVOICEBY > 0 order by CONTACTPERSONNUMBER", rs -> {
			ClientContactPerson person = new ClientContactPerson();
			readDataIntoObject(rs, person, 1);
			person.setClientID(clientID);
			return person;
		}, clientID);
	}
}
