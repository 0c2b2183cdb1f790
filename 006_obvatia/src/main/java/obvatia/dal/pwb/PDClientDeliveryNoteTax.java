/*
 * Persists the tax lines of client delivery notes in CLIENTDELIVERYNOTETAX. The constructor builds
 * the SQL used by the inherited machinery. create and store bind values in TABLE_FIELDS order, and
 * loadInfo with readDataIntoObject maps one row back. The tax group is held as an object, but the
 * note is held as a plain ID.
 */
package obvatia.dal.pwb;

import obvatia.bl.billing.TaxGroup;
import obvatia.bl.pwb.ClientDeliveryNoteTax;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDClientDeliveryNoteTax extends PersistenceDelegate<ClientDeliveryNoteTax> {

	/**
	 * Eight columns. The CREATE parameter count, STORE, both bind calls and readDataIntoObject
	 * must all follow this order.
	 */
	public PDClientDeliveryNoteTax() {
		TABLE_FIELDS = "CLIENTDELIVERYNOTETAX_ID, OVERAMOUNT, TAXPERCENTAGE, TAXAMOUNT, TAXGROUP_ID, CLIENTDELIVERYNOTE_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into CLIENTDELIVERYNOTETAX (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CLIENTDELIVERYNOTETAX where CLIENTDELIVERYNOTETAX_ID = ?";
		STORE = "update CLIENTDELIVERYNOTETAX set OVERAMOUNT = ?, TAXPERCENTAGE = ?, TAXAMOUNT = ?, TAXGROUP_ID = ?, CLIENTDELIVERYNOTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTETAX_ID = ?";
		REMOVE = "delete from CLIENTDELIVERYNOTETAX where CLIENTDELIVERYNOTETAX_ID = ?";
		TABLENAME = "CLIENTDELIVERYNOTETAX";
	}

	/**
	 * The next table ID is set on the object before binding, so the caller sees it; the timestamp
	 * is taken at insert time.
	 */
	@Override
	public long create(PreparedStatement stmt, ClientDeliveryNoteTax obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "CLIENTDELIVERYNOTETAX"));
		BillingSql.bind(stmt, obj.getID(), obj.getOveramount(), obj.getTaxpercentage(), obj.getTaxamount(), PDRowSupport.id(obj.getTaxgroup()), obj.getClientDeliveryNoteID(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	/**
	 * The ID is bound last for the where clause. An update that changes no row is raised as an
	 * SQLException.
	 */
	@Override
	public void store(PreparedStatement stmt, ClientDeliveryNoteTax obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getOveramount(), obj.getTaxpercentage(), obj.getTaxamount(), PDRowSupport.id(obj.getTaxgroup()), obj.getClientDeliveryNoteID(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	/**
	 * Fills the given object from the row with its ID; a missing row raises an SQLException.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ClientDeliveryNoteTax obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	/**
	 * Reads the eight columns from idx and returns the index after them.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, ClientDeliveryNoteTax obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setOveramount(rs.getDouble(idx++));
		obj.setTaxpercentage(rs.getDouble(idx++));
		obj.setTaxamount(rs.getDouble(idx++));
		obj.setTaxgroup(PDRowSupport.ref(rs, idx++, TaxGroup::new));
		obj.setClientDeliveryNoteID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Removes every tax line of the note in one statement; a note without tax lines is not an
	 * error.
	 */
	public void deleteAll(long clientDeliveryNoteID) throws ServerArchipelException {
		BillingSql.update("delete from CLIENTDELIVERYNOTETAX where CLIENTDELIVERYNOTE_ID = ?", clientDeliveryNoteID);
	}
}
