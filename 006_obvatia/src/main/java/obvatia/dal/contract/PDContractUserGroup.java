/*
 * Reads and writes rows of CONTRACTUSERGROUP, each pairing a contract with a user group. A row has
 * no id of its own, so every statement keys it by the parent contract id together with the object
 * id, which is the user group id. Writes go through the SQL handed to the PDPOChild constructor,
 * while reads join USERGROUP to fill in the name and description. The static select serves both
 * the single-contract loadAll and the batch loadAllByContractIds, and it groups the rows by
 * contract id.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractUserGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * The user groups a contract is restricted to (CONTRACTUSERGROUP); a row is keyed by contract
 * and user group, the object id is the user group id.
 */
@Repository
public class PDContractUserGroup extends PDPOChild<ContractUserGroup> {

	/**
	 * The column order is fixed. Column 1, the user group id, goes to the constructor in select,
	 * and read fills the object from columns 2 to 4.
	 */
	private static final String SELECT = "select UG.USERGROUP_ID, CUG.CONTRACT_ID, UG.GROUPNAME, UG.DESCRIPTION from CONTRACTUSERGROUP CUG "
			+ " join USERGROUP UG on UG.USERGROUP_ID = CUG.USERGROUP_ID ";

	public PDContractUserGroup() {
		// create, store and remove bind their parameters in the placeholder order of these three
		// statements.
		super("insert into CONTRACTUSERGROUP (CONTRACT_ID, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				"update CONTRACTUSERGROUP set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ? and USERGROUP_ID = ?",
				"delete from CONTRACTUSERGROUP where CONTRACT_ID = ? and USERGROUP_ID = ?");
		LOAD = SELECT + " where CUG.CONTRACT_ID = ? and CUG.USERGROUP_ID = ?";
		REMOVE_ALL = "delete from CONTRACTUSERGROUP where CONTRACT_ID = ?";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ContractUserGroup obj, long sysUserID) throws Exception {
		// The parent id is the contract id and the object id is the user group id. Together they
		// form the row's key.
		stmt.setLong(1, parentID);
		stmt.setLong(2, obj.getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The contract id is set on the object only after the insert has run.
		obj.setContractID(parentID);
		return obj.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ContractUserGroup obj, long sysUserID) throws Exception {
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, parentID);
		stmt.setLong(4, obj.getID());
		// A zero row count means there is no link row for this contract and group, and it is
		// reported as an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, ContractUserGroup po) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void load(ContractUserGroup obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			// Before loading, the object must already carry both its contract id and its group id,
			// because together they select the row.
			stmt.setLong(1, obj.getContractID());
			stmt.setLong(2, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList<ContractUserGroup> loadAll(long parentID) throws ServerArchipelException {
		Map<Long, List<ContractUserGroup>> groups = select(" where CUG.CONTRACT_ID = ?", List.of(parentID));
		// A contract with no groups has no entry in the map, so an empty list is returned in its
		// place.
		return new ArrayList<>(groups.getOrDefault(parentID, new ArrayList<>()));
	}

	/**
	 * The user groups of each of the contracts, by contract id.
	 */
	public static Map<Long, List<ContractUserGroup>> loadAllByContractIds(Collection<Long> contractIDs) throws ServerArchipelException {
		// An empty collection returns at once, before an "in ()" clause with no placeholders could
		// be built.
		if (contractIDs == null || contractIDs.isEmpty()) {
			return new LinkedHashMap<>();
		}
		StringBuilder in = new StringBuilder();
		// Adds one placeholder per id, separated by commas: three ids give "?, ?, ?". select then
		// binds the ids in the collection's iteration order.
		for (int i = 0; i < contractIDs.size(); i++) {
			in.append(i == 0 ? "?" : ", ?");
		}
		return select(" where CUG.CONTRACT_ID in (" + in + ")", contractIDs);
	}

	private static Map<Long, List<ContractUserGroup>> select(String where, Collection<Long> ids) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, List<ContractUserGroup>> result = new LinkedHashMap<>();
		try {
			// The where text must hold exactly as many placeholders as there are ids, because each
			// id is bound in turn from index 1.
			stmt = con.prepareStatement(SELECT + where + " order by CUG.CONTRACT_ID, UG.GROUPNAME");
			int idx = 1;
			for (Long id : ids) {
				stmt.setLong(idx++, id);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ContractUserGroup group = new ContractUserGroup(rs.getLong(1));
				read(rs, group);
				// The rows are sorted by contract id, so the LinkedHashMap keys come out in
				// ascending contract order, and each list is sorted by group name.
				result.computeIfAbsent(group.getContractID(), k -> new ArrayList<>()).add(group);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private static void read(ResultSet rs, ContractUserGroup group) throws SQLException {
		// Column 1 is not read here, because the caller already set the id from it or already knew
		// it.
		group.setContractID(rs.getLong(2));
		group.setGroupName(rs.getString(3));
		group.setDescription(rs.getString(4));
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The contract id serves as the parent key.
		return ((ContractUserGroup) po).getContractID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return ((ContractUserGroup) po).getGroupName();
	}
}
