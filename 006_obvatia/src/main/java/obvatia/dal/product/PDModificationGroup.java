/*
 * Persists modification groups in MODIFICATIONGROUP, storing their repair type,
 * customer-owned-goods repair type and unconfirmed flag as references by ID. create takes a new ID
 * from getTableNextID, while store and loadInfo work through the inherited statements.
 * readDataIntoObject turns each reference column into an object of the matching type. loadDetails
 * fills a group's modifications through PDModification, and getAllModificationGroupsForRA runs it
 * for every group.
 */
package obvatia.dal.product;

import obvatia.bl.garment.Flag;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDModificationGroup extends PersistenceDelegate<ModificationGroup> {

	/**
	 * Source of the modifications that loadDetails attaches to a group.
	 */
	private PDModification pdModification;

	public PDModificationGroup() {
		TABLE_FIELDS = "MODIFICATIONGROUP_ID, CODE, REPAIRTYPE_ID, REPAIRTYPECOG_ID, UNCONFIRMEDFLAG_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into MODIFICATIONGROUP (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		LOAD = "select " + TABLE_FIELDS + " from MODIFICATIONGROUP where MODIFICATIONGROUP_ID = ?";
		STORE = "update MODIFICATIONGROUP set CODE = ?, REPAIRTYPE_ID = ?, REPAIRTYPECOG_ID = ?, UNCONFIRMEDFLAG_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MODIFICATIONGROUP_ID = ?";
		REMOVE = "delete from MODIFICATIONGROUP where MODIFICATIONGROUP_ID = ?";
		TABLENAME = "MODIFICATIONGROUP";
	}

	@Override
	public long create(PreparedStatement stmt, ModificationGroup obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "MODIFICATIONGROUP"));
		// References are written as their IDs through PDRowSupport.id, in the column order of
		// TABLE_FIELDS.
		BillingSql.bind(stmt, obj.getID(), obj.getCode(), PDRowSupport.id(obj.getRepairType()), PDRowSupport.id(obj.getRepairTypeCOG()), PDRowSupport.id(obj.getUnconfirmedFlag()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ModificationGroup obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getCode(), PDRowSupport.id(obj.getRepairType()), PDRowSupport.id(obj.getRepairTypeCOG()), PDRowSupport.id(obj.getUnconfirmedFlag()), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means the group is gone; the call then raises vendor code 1403 rather
		// than doing nothing.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ModificationGroup obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ModificationGroup obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		// PDRowSupport.ref builds the referenced object from one column with the given
		// constructor, so each reference takes exactly one index.
		obj.setRepairType(PDRowSupport.ref(rs, idx++, RepairType::new));
		obj.setRepairTypeCOG(PDRowSupport.ref(rs, idx++, RepairType::new));
		obj.setUnconfirmedFlag(PDRowSupport.ref(rs, idx++, Flag::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<ModificationGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria mean no where clause, so all groups are returned ordered by ID.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<ModificationGroup> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from MODIFICATIONGROUP" + (where == null ? "" : " where " + where) + " order by MODIFICATIONGROUP_ID");
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					ModificationGroup obj = new ModificationGroup();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	/** Loads the group's modifications. */
	@Override
	public void loadDetails(ModificationGroup obj) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Restricts the modifications to those whose MODIFICATIONGROUP_ID equals this group's ID.
		sc.addCondition("MODIFICATIONGROUP_ID", 1, obj.getID(), 9);
		obj.setModifications(pdModification.getCollection(sc));
	}

	/** All groups with their modifications, for the route assistant. */
	public List<ModificationGroup> getAllModificationGroupsForRA() throws ServerArchipelException {
		// Passing null reaches the unfiltered query of getCollection; each group then costs one
		// more query for its modifications.
		ArrayList<ModificationGroup> groups = getCollection(null);
		for (ModificationGroup group : groups) {
			loadDetails(group);
		}
		return groups;
	}
}
