/*
 * Persists predefined contact notes as PREDEFINEDCONTACTNOTES rows and keeps their texts through a
 * DescriptionObjectPDHelper, which postConstruct binds to the PREDEFINEDCONTACTNOTES_DESC table.
 * create and store write the row first and then the descriptions under the same ID. read fills a
 * note from a result row and loads its descriptions, so every note read costs one more lookup,
 * including each note of the plant list.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The predefined phrases a driver can pick for a contact note, with their descriptions, linked to
 * the plants that use them.
 */
@Repository
public class PDPredefinedContactNotes extends PersistenceDelegate<PredefinedContactNotes> {

	/**
	 * Shared helper for the description texts, initialized in postConstruct before any description
	 * is stored or loaded.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDPredefinedContactNotes(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		TABLE_FIELDS = "PREDEFINEDCONTACTNOTES_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PREDEFINEDCONTACTNOTES (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PREDEFINEDCONTACTNOTES where PREDEFINEDCONTACTNOTES_ID = ?";
		STORE = "update PREDEFINEDCONTACTNOTES set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PREDEFINEDCONTACTNOTES_ID = ?";
		REMOVE = "delete from PREDEFINEDCONTACTNOTES where PREDEFINEDCONTACTNOTES_ID = ?";
		TABLENAME = "PREDEFINEDCONTACTNOTES";
	}

	@PostConstruct
	public void postConstruct() {
		pdDescriptionObject.initialize("PREDEFINEDCONTACTNOTES_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, PredefinedContactNotes obj, long sysUserID) throws Exception {
		// The ID comes from the table's counter and is set on the object before binding, because
		// it is the first value of CREATE and the descriptions are stored under it.
		obj.setID(getTableNextID(Transaction.getConnection(), "PREDEFINEDCONTACTNOTES"));
		BillingSql.bind(stmt, obj.getID(), obj.getSequenceNumber(), sysUserID, PDRowSupport.now());
		stmt.execute();
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PredefinedContactNotes obj, long sysUserID) throws Exception {
		// Values follow the STORE placeholders, with the ID last for the where clause.
		BillingSql.bind(stmt, obj.getSequenceNumber(), sysUserID, PDRowSupport.now(), obj.getID());
		// No row updated means the note no longer exists, and this is reported as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PredefinedContactNotes obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row is reported as an SQLException rather than leaving the object
			// unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		}
	}

	private PredefinedContactNotes read(ResultSet rs, PredefinedContactNotes obj) throws SQLException {
		// Columns are read by position in TABLE_FIELDS order: ID, sequence number, user,
		// timestamp.
		obj.setID(rs.getLong(1));
		obj.setSequenceNumber(rs.getInt(2));
		obj.setSystemUserID(rs.getLong(3));
		obj.setTimestamp(rs.getTimestamp(4));
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
		return obj;
	}

	/**
	 * The predefined contact notes linked to the plant, by sequence number.
	 */
	public List<PredefinedContactNotes> getLinkedPredefinedContactNotes(long plantID) throws ServerArchipelException {
		return BillingSql.list("select " + getTableFields("P") + " from PREDEFINEDCONTACTNOTES P"
				+ " join PREDEFINEDCONTACTNOTESPLANT PP on PP.PREDEFINEDCONTACTNOTES_ID = P.PREDEFINEDCONTACTNOTES_ID"
				+ " where PP.PLANT_ID = ? order by P.SEQUENCENUMBER", rs -> read(rs, new PredefinedContactNotes()), plantID);
	}
}
