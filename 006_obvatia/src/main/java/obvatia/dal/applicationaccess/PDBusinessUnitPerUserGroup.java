/*
 * Persists the links between user groups and business units in BUSINESSUNITPERUSERGROUP as
 * children of a user group. It hands its insert, update and delete statements to PDPOChild and
 * sets REMOVE_ALL to clear a whole group. Every full read goes through SELECT, which joins
 * BUSINESSUNIT so that read can fill each link with the unit's code, description and plant ID.
 * create draws the next ID from the table counter and records the parent group on the link; store
 * rewrites a row by link ID and fails when none matched. The remaining methods count, check or
 * delete links by group and unit with direct SQL.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.BusinessUnitPerUserGroup;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The business units the users of a user group may work in.
 */
@Repository
public class PDBusinessUnitPerUserGroup extends PDPOChild<BusinessUnitPerUserGroup> {

	/**
	 * The column order here fixes the positions 1 to 8 that read uses, so adding or moving a
	 * column means shifting every index in read.
	 */
	private static final String SELECT = "select G.BUSINESSUNITPERUSERGROUP_ID, G.USERGROUP_ID, G.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, "
			+ "B.PLANT_ID, G.SYSTEMUSER_ID, G.TIMESTAMP from BUSINESSUNITPERUSERGROUP G join BUSINESSUNIT B on B.BUSINESSUNIT_ID = G.BUSINESSUNIT_ID";

	public PDBusinessUnitPerUserGroup() {
		super("insert into BUSINESSUNITPERUSERGROUP (BUSINESSUNITPERUSERGROUP_ID, USERGROUP_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (?, ?, ?, ?, ?)",
				"update BUSINESSUNITPERUSERGROUP set USERGROUP_ID = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where BUSINESSUNITPERUSERGROUP_ID = ?",
				"delete from BUSINESSUNITPERUSERGROUP where BUSINESSUNITPERUSERGROUP_ID = ?");
		// Removes every link of one user group by USERGROUP_ID, where the delete statement above
		// removes a single link by its own ID.
		REMOVE_ALL = "delete from BUSINESSUNITPERUSERGROUP where USERGROUP_ID = ?";
	}

	/**
	 * Fills the given link from one row of SELECT and returns it, so load can fill the caller's
	 * object while the list queries pass a fresh one. The business unit carries only ID, code,
	 * description and a Plant holding just its ID. The blank DB flag marks the link as matching
	 * its row.
	 */
	private static BusinessUnitPerUserGroup read(ResultSet rs, BusinessUnitPerUserGroup link) throws SQLException {
		link.setID(rs.getLong(1));
		link.setUserGroupID(rs.getLong(2));
		BusinessUnit bu = new BusinessUnit(rs.getLong(3));
		bu.setCode(rs.getString(4));
		bu.setDescription(rs.getString(5));
		bu.setPlant(new Plant(rs.getLong(6)));
		link.setBusinessUnit(bu);
		link.setSystemUserID(rs.getLong(7));
		link.setTimestamp(rs.getTimestamp(8));
		link.setDbFlag(' ');
		return link;
	}

	@Override
	public void load(BusinessUnitPerUserGroup link) throws ServerArchipelException {
		// When no row has the link's ID, an SQLException with vendor code 1403 is passed to the
		// exception handler instead of returning a link left unfilled.
		if (SqlRunner.first(SELECT + " where G.BUSINESSUNITPERUSERGROUP_ID = ?", rs -> read(rs, link), link.getID()) == null) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	@Override
	public List<BusinessUnitPerUserGroup> loadAll(long userGroupID) throws ServerArchipelException {
		// Links come sorted by business unit code, not by link ID.
		return SqlRunner.list(SELECT + " where G.USERGROUP_ID = ? order by B.CODE", rs -> read(rs, new BusinessUnitPerUserGroup()), userGroupID);
	}

	/**
	 * The links of the group with the ID and code of the business unit only.
	 */
	public List<BusinessUnitPerUserGroup> loadMinimalInfo(long userGroupID) throws ServerArchipelException {
		return loadAll(userGroupID);
	}

	public ArrayList<Long> getAllBusinessUnitIdsForUserGroup(long userGroupID) throws ServerArchipelException {
		// Only the unit IDs are read, without the join, and copied into an ArrayList to match the
		// declared return type.
		return new ArrayList<>(SqlRunner.list("select BUSINESSUNIT_ID from BUSINESSUNITPERUSERGROUP where USERGROUP_ID = ?", rs -> rs.getLong(1),
				userGroupID));
	}

	public void removeBusinessUnitPerUserGroup(long userGroupID, long businessUnitID) throws ServerArchipelException {
		SqlRunner.update("delete from BUSINESSUNITPERUSERGROUP where USERGROUP_ID = ? and BUSINESSUNIT_ID = ?", userGroupID, businessUnitID);
	}

	public int getNrOfBUPerUserGroup(long userGroupID) throws ServerArchipelException {
		// count(*) always yields exactly one row, so a group without links gives 0; the long is
		// narrowed to int.
		return (int) SqlRunner.firstLong("select count(*) from BUSINESSUNITPERUSERGROUP where USERGROUP_ID = ?", 0, userGroupID);
	}

	/**
	 * The business unit (lowest code) the user may work in through the user group; null when
	 * there is none.
	 */
	public BusinessUnit getFirstBusinessUnitForSystemUser(long sysUserID) throws ServerArchipelException {
		// The user's group is found through SYSTEMUSER.USERGROUP_ID and sorting by unit code puts
		// the wanted unit first; a user whose group has no units, or who has no group, yields no
		// row and so null.
		BusinessUnitPerUserGroup link = SqlRunner.first(SELECT + " join SYSTEMUSER U on U.USERGROUP_ID = G.USERGROUP_ID "
				+ "where U.SYSTEMUSER_ID = ? order by B.CODE", rs -> read(rs, new BusinessUnitPerUserGroup()), sysUserID);
		return link == null ? null : link.getBusinessUnit();
	}

	public boolean isExistingRecord(long businessUnitID, long userGroupID) throws ServerArchipelException {
		return SqlRunner.exists("select 1 from BUSINESSUNITPERUSERGROUP where BUSINESSUNIT_ID = ? and USERGROUP_ID = ?", businessUnitID,
				userGroupID);
	}

	public boolean existsBusinessUnitDefinedForUserGroup(long userGroupID, String businessUnitCode) throws ServerArchipelException {
		return SqlRunner.exists("select 1 from BUSINESSUNITPERUSERGROUP G join BUSINESSUNIT B on B.BUSINESSUNIT_ID = G.BUSINESSUNIT_ID "
				+ "where G.USERGROUP_ID = ? and B.CODE = ?", userGroupID, businessUnitCode);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, BusinessUnitPerUserGroup link, long sysUserID) throws Exception {
		// The ID comes from the table counter on the transaction's connection and is written back
		// into the link, together with the parent group, so the caller holds the stored values.
		long id = getTableNextID(Transaction.getConnection(), "BUSINESSUNITPERUSERGROUP");
		link.setID(id);
		link.setUserGroupID(parentID);
		stmt.setLong(1, id);
		stmt.setLong(2, parentID);
		stmt.setLong(3, link.getBusinessUnit().getID());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, BusinessUnitPerUserGroup link, long sysUserID) throws Exception {
		stmt.setLong(1, parentID);
		stmt.setLong(2, link.getBusinessUnit().getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(5, link.getID());
		// Zero updated rows means the link ID is not in the table; this raises an SQLException
		// with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// A link's parent is its user group.
		return ((BusinessUnitPerUserGroup) po).getUserGroupID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		BusinessUnitPerUserGroup link = (BusinessUnitPerUserGroup) po;
		// The unit code is appended only when a unit is set, e.g. ID 17 with unit code BU01 gives
		// "BusinessUnitPerUserGroup 17 BU01".
		return "BusinessUnitPerUserGroup " + link.getID() + (link.getBusinessUnit() == null ? "" : " " + link.getBusinessUnit().getCode());
	}
}
