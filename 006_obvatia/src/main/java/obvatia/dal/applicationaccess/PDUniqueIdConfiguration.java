package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;
import obvatia.dto.ra.UniqueIdConfigurationDTO;

/**
 * The ID code ranges of the business units per package type (1 unique items, 2 active stock locations, 3
 * containers): their format, length and range, whether the server generates codes in the range, whether they
 * are primary or secondary IDs, and whether items received on external purchase orders use them.
 */
@Repository
public class PDUniqueIdConfiguration extends PersistenceDelegate<UniqueIdConfiguration> {

	private static final String SELECT = "select UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, TYPE, FORMAT, LENGTH, MINIMUMRANGE, MAXIMUMRANGE, GENERATE, PRIMARYID, EXTERNALPO, SYSTEMUSER_ID, TIMESTAMP from UNIQUEIDCONFIGURATION";

	public PDUniqueIdConfiguration() {
		CREATE = "insert into UNIQUEIDCONFIGURATION (UNIQUEIDCONFIGURATION_ID, BUSINESSUNIT_ID, PACKAGETYPE, TYPE, FORMAT, LENGTH, MINIMUMRANGE, MAXIMUMRANGE, GENERATE, PRIMARYID, EXTERNALPO, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(13) + ")";
		STORE = "update UNIQUEIDCONFIGURATION set BUSINESSUNIT_ID = ?, PACKAGETYPE = ?, TYPE = ?, FORMAT = ?, LENGTH = ?, MINIMUMRANGE = ?, MAXIMUMRANGE = ?, GENERATE = ?, PRIMARYID = ?, EXTERNALPO = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEIDCONFIGURATION_ID = ?";
		LOAD = SELECT + " where UNIQUEIDCONFIGURATION_ID = ?";
		REMOVE = "delete from UNIQUEIDCONFIGURATION where UNIQUEIDCONFIGURATION_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueIdConfiguration obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, UniqueIdConfiguration obj) throws SQLException {
		int index = 2;
		obj.setBusinessUnit(readID(rs, index++) > 0 ? new BusinessUnit(rs.getLong(index - 1)) : null);
		obj.setPackageType(rs.getInt(index++));
		obj.setType(rs.getInt(index++));
		obj.setFormat(rs.getString(index++));
		obj.setLength(rs.getInt(index++));
		obj.setMinimumRange(rs.getString(index++));
		obj.setMaximumRange(rs.getString(index++));
		obj.setGenerate("Y".equals(rs.getString(index++)));
		obj.setPrimaryId("Y".equals(rs.getString(index++)));
		obj.setExternalPO("Y".equals(rs.getString(index++)));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(UniqueIdConfiguration obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, UniqueIdConfiguration obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "UNIQUEIDCONFIGURATION");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueIdConfiguration obj, long sysUserID) throws Exception {
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, UniqueIdConfiguration obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getBusinessUnit() == null ? -1 : obj.getBusinessUnit().getID());
		stmt.setInt(index++, obj.getPackageType());
		stmt.setInt(index++, obj.getType());
		stmt.setString(index++, obj.getFormat());
		stmt.setInt(index++, obj.getLength());
		stmt.setString(index++, obj.getMinimumRange());
		stmt.setString(index++, obj.getMaximumRange());
		stmt.setString(index++, obj.isGenerate() ? "Y" : "N");
		stmt.setString(index++, obj.isPrimaryId() ? "Y" : "N");
		stmt.setString(index++, obj.isExternalPO() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<UniqueIdConfiguration> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "UNIQUEIDCONFIGURATION_ID");
	}

	/**
	 * The column of the business unit criterion; the other criteria (packageType, primaryID) name
	 * their columns.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		return "businessUnit".equals(property) ? "BUSINESSUNIT_ID" : null;
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<UniqueIdConfiguration> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<UniqueIdConfiguration> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueIdConfiguration obj = new UniqueIdConfiguration(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Package type of containers.
	 */
	private static final int PACKAGETYPE_CONTAINER = 3;

	private List<UniqueIdConfiguration> configurations(String where, Object... values) throws ServerArchipelException {
		return SqlRunner.list(SELECT + " where " + where + " order by UNIQUEIDCONFIGURATION_ID", rs -> {
			UniqueIdConfiguration configuration = new UniqueIdConfiguration(rs.getLong(1));
			read(rs, configuration);
			return configuration;
		}, values);
	}

	/**
	 * Whether the code has the format of the configuration and lies in its range.
	 */
	private static boolean matches(UniqueIdConfiguration configuration, String idCode) {
		if (!configuration.doesMatchConfiguration(configuration.getFormat(), idCode)) {
			return false;
		}
		return (configuration.getMinimumRange() == null || idCode.compareTo(configuration.getMinimumRange()) >= 0)
				&& (configuration.getMaximumRange() == null || idCode.compareTo(configuration.getMaximumRange()) <= 0);
	}

	/**
	 * The generating configuration of the package type for the session's business unit, else any
	 * one of the package type; null when there is none.
	 */
	public UniqueIdConfiguration getGenerateConfiguration(int packageType) throws ServerArchipelException {
		UniqueIdConfiguration configuration = getGenerateConfigurationBU(packageType, getSession().getCurrentBusinessUnit().getID());
		if (configuration != null) {
			return configuration;
		}
		List<UniqueIdConfiguration> any = configurations("PACKAGETYPE = ? and GENERATE = 'Y'", packageType);
		return any.isEmpty() ? null : any.get(0);
	}

	public UniqueIdConfiguration getGenerateConfigurationBU(int packageType, long businessUnitID) throws ServerArchipelException {
		List<UniqueIdConfiguration> found = configurations("PACKAGETYPE = ? and GENERATE = 'Y' and BUSINESSUNIT_ID = ?", packageType, businessUnitID);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The lengths of the codes of the package type in the business units of the plant.
	 */
	public ArrayList<Integer> getAllDistinctIDLengths(long plantID, int packageType) throws ServerArchipelException {
		return new ArrayList<>(SqlRunner.list("select distinct C.LENGTH from UNIQUEIDCONFIGURATION C join BUSINESSUNIT B on B.BUSINESSUNIT_ID = C.BUSINESSUNIT_ID "
				+ "where B.PLANT_ID = ? and C.PACKAGETYPE = ? order by 1", rs -> rs.getInt(1), plantID, packageType));
	}

	/**
	 * Whether a range the server does not generate in (of primary or of secondary IDs) holds the
	 * code.
	 */
	public boolean hasMatchingNonGenerateIDCodeRangeConfiguration(String idCode, boolean primaryId) throws ServerArchipelException {
		return configurations("GENERATE = 'N' and PRIMARYID = ?", primaryId ? "Y" : "N").stream().anyMatch(c -> matches(c, idCode));
	}

	/**
	 * Whether a range for external purchase orders (of unique items or of other packages) holds the
	 * code.
	 */
	public boolean hasMatchingNonGenerateIDCodeRangeConfigurationExternalPO(String idCode, boolean isUniqueItem) throws ServerArchipelException {
		return configurations("GENERATE = 'N' and EXTERNALPO = 'Y' and " + (isUniqueItem ? "PACKAGETYPE = 1" : "PACKAGETYPE <> 1")).stream()
				.anyMatch(c -> matches(c, idCode));
	}

	public boolean existsConfigurationForContainers() throws ServerArchipelException {
		return SqlRunner.exists("select 1 from UNIQUEIDCONFIGURATION where PACKAGETYPE = ?", PACKAGETYPE_CONTAINER);
	}

	/**
	 * Whether a range of secondary IDs of the package type exists (within the criteria).
	 */
	public boolean isSecondaryIdCodeConfigured(int packageType, SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		if (where == null) {
			return SqlRunner.exists("select 1 from UNIQUEIDCONFIGURATION where PACKAGETYPE = ? and PRIMARYID = 'N'", packageType);
		}
		return getCollection(sc).stream().anyMatch(c -> c.getPackageType() == packageType && !c.isPrimaryId());
	}

	/**
	 * The range of the business unit and package type that holds the code, null when there is
	 * none.
	 */
	public UniqueIdConfiguration getMatchedConfigurationForIDCode(long businessUnitID, int packageType, String idCode) throws ServerArchipelException {
		return configurations("BUSINESSUNIT_ID = ? and PACKAGETYPE = ?", businessUnitID, packageType).stream().filter(c -> matches(c, idCode)).findFirst()
				.orElse(null);
	}

	/**
	 * The check of the assign chip scan for the business unit and package type: 1 when a secondary
	 * ID is configured (the item must carry a secondary ID equal to its primary ID), 2 when only
	 * primary IDs are configured (a secondary ID, if set, must equal the primary ID), 0 when
	 * nothing is configured (no check).
	 */
	public int getModeForAssignChipScan(long businessUnitID, int packageType) throws ServerArchipelException {
		if (SqlRunner.exists("select 1 from UNIQUEIDCONFIGURATION where BUSINESSUNIT_ID = ? and PACKAGETYPE = ? and PRIMARYID = 'N'", businessUnitID, packageType)) {
			return 1;
		}
		return SqlRunner.exists("select 1 from UNIQUEIDCONFIGURATION where BUSINESSUNIT_ID = ? and PACKAGETYPE = ?", businessUnitID, packageType) ? 2 : 0;
	}

	public boolean existConfigurationForPrimaryIdChipCode(long businessUnitID, int packageType, int type, boolean primaryId) throws ServerArchipelException {
		return SqlRunner.exists("select 1 from UNIQUEIDCONFIGURATION where BUSINESSUNIT_ID = ? and PACKAGETYPE = ? and TYPE = ? and PRIMARYID = ?",
				businessUnitID, packageType, type, primaryId ? "Y" : "N");
	}

	/**
	 * The ID configurations of the package type for the business units of the session's plant.
	 */
	public List<UniqueIdConfigurationDTO> getConfigurationsForPlantAndPackType(int packageType) throws ServerArchipelException {
		return new ArrayList<>(SqlRunner.list("select C.UNIQUEIDCONFIGURATION_ID, B.CODE, C.PACKAGETYPE, C.TYPE, C.FORMAT, C.LENGTH, C.MINIMUMRANGE, "
				+ "C.MAXIMUMRANGE from UNIQUEIDCONFIGURATION C join BUSINESSUNIT B on B.BUSINESSUNIT_ID = C.BUSINESSUNIT_ID where B.PLANT_ID = ? "
				+ "and C.PACKAGETYPE = ? order by C.UNIQUEIDCONFIGURATION_ID", rs -> new UniqueIdConfigurationDTO(rs.getLong(1), rs.getString(2),
						rs.getInt(3), rs.getInt(4), rs.getString(5), rs.getInt(6), rs.getLong(7), rs.getLong(8)),
				getSession().getCurrentPlantID(), packageType));
	}
}
