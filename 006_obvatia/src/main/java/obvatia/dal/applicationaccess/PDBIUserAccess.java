package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.BIUserAccess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * The users of the business intelligence tool (BIUSERACCESS) and the system user each is linked
 * to.
 */
@Repository
public class PDBIUserAccess implements IPersistenceDelegateBasic {

	/**
	 * The BI user with this name, null when there is none.
	 */
	public BIUserAccess findBIUser(String userName) throws ServerArchipelException {
		return SqlRunner.first("select BIUSERNAME, BISYSTEMUSER_ID from BIUSERACCESS where BIUSERNAME = ?", rs -> {
			BIUserAccess access = new BIUserAccess();
			access.setBiUserName(rs.getString(1));
			long systemUserID = rs.getLong(2);
			// getLong returns 0 for SQL NULL, so wasNull is what tells an unlinked BI user (null
			// system user) from one linked to ID 0.
			access.setBiSystemUser(rs.wasNull() ? null : new SysUserProfile(systemUserID));
			return access;
		}, userName);
	}

	public boolean existsRecordForSystemUser(long systemUserID) throws ServerArchipelException {
		return SqlRunner.exists("select 1 from BIUSERACCESS where BISYSTEMUSER_ID = ?", systemUserID);
	}

	public void removeAllBIUserAccessRecords(long systemUserID) throws ServerArchipelException {
		SqlRunner.update("delete from BIUSERACCESS where BISYSTEMUSER_ID = ?", systemUserID);
	}

	/**
	 * A new BI user for the system user.
	 */
	public void create(BIUserAccess access) throws ServerArchipelException {
		// The linked system user's ID also fills SYSTEMUSER_ID, the recorded writer; a BI user
		// without a system user throws a NullPointerException here.
		SqlRunner.update("insert into BIUSERACCESS (BIUSERNAME, BISYSTEMUSER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				access.getBiUserName(), access.getBiSystemUser().getID(), access.getBiSystemUser().getID(), Timestamp.valueOf(LocalDateTime.now()));
	}

	/**
	 * Links the existing BI user to the system user.
	 */
	public void store(BIUserAccess access) throws ServerArchipelException {
		// Matched by name, so a name not in the table updates nothing and raises no error.
		SqlRunner.update("update BIUSERACCESS set BISYSTEMUSER_ID = ?, TIMESTAMP = ? where BIUSERNAME = ?", access.getBiSystemUser().getID(),
				Timestamp.valueOf(LocalDateTime.now()), access.getBiUserName());
	}
}
