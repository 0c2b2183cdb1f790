/*
 * Maps ContactPersonFunction objects to the CONTACTPERSONFUNCTION table and keeps their
 * descriptions in step through DescriptionObjectPDHelper. The helper is initialized with
 * CONTACTPERSONFUNCTION_DESC once the bean is built, and create, store and load each call it after
 * the main row work. Statements are bound and listed with BillingSql helpers, which take values in
 * the placeholder order of CREATE and STORE.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ContactPersonFunction;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The functions a contact person can have at a customer, with their descriptions.
 */
@Repository
public class PDContactPersonFunction extends PersistenceDelegate<ContactPersonFunction> {

	/**
	 * Loads and stores the descriptions keyed by the function's ID; it is set up in postConstruct.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDContactPersonFunction(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		TABLE_FIELDS = "CONTACTPERSONFUNCTION_ID, CODE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into CONTACTPERSONFUNCTION (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CONTACTPERSONFUNCTION where CONTACTPERSONFUNCTION_ID = ?";
		STORE = "update CONTACTPERSONFUNCTION set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTPERSONFUNCTION_ID = ?";
		REMOVE = "delete from CONTACTPERSONFUNCTION where CONTACTPERSONFUNCTION_ID = ?";
		TABLENAME = "CONTACTPERSONFUNCTION";
	}

	/**
	 * Runs after injection, so the helper is pointed at its description table before the bean is
	 * handed out for use.
	 */
	@PostConstruct
	public void postConstruct() {
		pdDescriptionObject.initialize("CONTACTPERSONFUNCTION_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, ContactPersonFunction obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "CONTACTPERSONFUNCTION"));
		// Values follow the CREATE placeholders: ID, CODE, user, then the current time.
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), sysUserID, PDRowSupport.now());
		stmt.execute();
		// Descriptions are saved only after the row is inserted, using the ID just set.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContactPersonFunction obj, long sysUserID) throws Exception {
		// For STORE the ID comes last, matching its where clause.
		BillingSql.bind(stmt, obj.getCode(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
		// If no row was updated the exception above ends the call before any description is
		// written.
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContactPersonFunction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		}
	}

	private ContactPersonFunction read(ResultSet rs, ContactPersonFunction obj) throws SQLException {
		obj.setID(rs.getLong(1));
		obj.setCode(rs.getString(2));
		obj.setSystemUserID(rs.getLong(3));
		obj.setTimestamp(rs.getTimestamp(4));
		// Each row read also loads its descriptions, so getCollection makes one more lookup per
		// function.
		obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
		return obj;
	}

	/**
	 * All contact person functions by code; the criteria are not used.
	 */
	@Override
	public ArrayList<ContactPersonFunction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return BillingSql.list("select " + TABLE_FIELDS + " from CONTACTPERSONFUNCTION order by CODE",
				rs -> read(rs, new ContactPersonFunction()));
	}
}
