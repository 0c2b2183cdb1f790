/*
 * Handles database access for application-server registration and for the settings and licence
 * data the server reads when it starts. The CRUD methods work on APPLICATIONSERVER through read
 * and bind, which share one column order with SELECT. The other methods open their own statements
 * on Transaction.getConnection, close them with DbUtils in finally, and pass failures to
 * ExceptionHandlerServer, a few of them only logging. Further methods read single rows of
 * DATABASESETTINGS, ABSSOLUTEDBVERSION, LANGUAGES and PLANT, list workstations and business units
 * for login, and switch PLANT and DIALOGS rows inactive or active from the licence.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.HelperService;
import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.DTODBDatabaseConsistencyCheck;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.PlantInfo;
import obvatia.bl.session.DatabaseSettings;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The registered application servers (APPLICATIONSERVER) and the database-wide settings the
 * servers read at start: DATABASESETTINGS (one row), the database version, the licensed plants,
 * languages and dialogs.
 */
@Repository
public class PDApplicationServer extends PersistenceDelegate<ApplicationServer> {

	/**
	 * Server key of a server registered without a hardware key.
	 */
	public static final String DUMMY_SERVER_KEY = "DUMMY";

	/**
	 * The column order here is the order read maps by position, 1 for the ID through 6 for
	 * TIMESTAMP. Queries built from it append a where, an alias or an order by, so it must end at
	 * the table name.
	 */
	private static final String SELECT = "select APPLICATIONSERVER_ID, SERVERNAME, SERVERPORT, SERVERKEY, SYSTEMUSER_ID, TIMESTAMP from APPLICATIONSERVER";

	public PDApplicationServer() {
		CREATE = "insert into APPLICATIONSERVER (APPLICATIONSERVER_ID, SERVERNAME, SERVERPORT, SERVERKEY, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(6) + ")";
		STORE = "update APPLICATIONSERVER set SERVERNAME = ?, SERVERPORT = ?, SERVERKEY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where APPLICATIONSERVER_ID = ?";
		LOAD = SELECT + " where APPLICATIONSERVER_ID = ?";
		REMOVE = "delete from APPLICATIONSERVER where APPLICATIONSERVER_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ApplicationServer server) throws Exception {
		stmt.setLong(1, server.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// read also sets the ID from the row, so the server keeps the ID of the row it was
			// loaded from.
			read(rs, server);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Maps a row in SELECT's column order onto the server; loadInfo and queryServers both use it,
	 * so both fill the same fields.
	 */
	private static void read(ResultSet rs, ApplicationServer server) throws SQLException {
		server.setID(rs.getLong(1));
		server.setServerName(rs.getString(2));
		server.setServerPort(rs.getInt(3));
		server.setServerKey(rs.getString(4));
		server.setSystemUserID(rs.getLong(5));
		server.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public void loadDetails(ApplicationServer server) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, ApplicationServer server, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "APPLICATIONSERVER");
		server.setID(id);
		stmt.setLong(1, id);
		bind(stmt, server, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ApplicationServer server, long sysUserID) throws Exception {
		// bind starting at 1 fills name at 1, port at 2, key at 3, user at 4 and time at 5, and
		// returns 6, the WHERE APPLICATIONSERVER_ID placeholder; create starts it at 2, after the
		// new ID.
		stmt.setLong(bind(stmt, server, sysUserID, 1), server.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, ApplicationServer server, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, server.getServerName());
		stmt.setInt(index++, server.getServerPort());
		stmt.setString(index++, server.getServerKey());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/**
	 * Runs a SELECT-based query with the values bound in order by setObject (values[0] to
	 * parameter 1) and reads each row through read into a new server. Failures go to
	 * ExceptionHandlerServer.handle, and the statement and result set are closed in every case.
	 */
	private List<ApplicationServer> queryServers(String sql, Object... values) throws ServerArchipelException {
		List<ApplicationServer> servers = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ApplicationServer server = new ApplicationServer();
				read(rs, server);
				servers.add(server);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return servers;
	}

	/**
	 * Reads one column of a row found by field/value pairs (see HelperService).
	 */
	public Object getObjectByCode(String tableName, String resultFieldName, int pairs, String[] fieldNames, Object[] values)
			throws ServerArchipelException {
		return HelperService.getObjectByCode(tableName, resultFieldName, pairs, fieldNames, values);
	}

	public <T> T getObjectByCode(String tableName, String resultFieldName, int pairs, String[] fieldNames, Object[] values,
			Class<T> type) throws ServerArchipelException {
		return HelperService.getObjectByCode(tableName, resultFieldName, pairs, fieldNames, values, type);
	}

	/**
	 * The servers that are in no cluster of the given type yet.
	 */
	public ArrayList<ApplicationServer> getAllAvailableApplicationServersForCluster(int type) throws ServerArchipelException {
		// The alias A follows SELECT directly, so the subquery can correlate on
		// A.APPLICATIONSERVER_ID. A server that is only in a cluster of another type still counts
		// as available; for example, a member of a type 1 cluster is listed for type 2.
		return new ArrayList<>(queryServers(SELECT + " A where not exists (select 1 from APPSERVERCLUSTERCONTENT C "
				+ "join APPSERVERCLUSTER S on S.APPSERVERCLUSTER_ID = C.APPSERVERCLUSTER_ID "
				+ "where C.APPLICATIONSERVER_ID = A.APPLICATIONSERVER_ID and S.CLUSTERTYPE = ?) order by SERVERNAME, SERVERPORT", type));
	}

	/**
	 * The server with this host name (in any case: names are registered upper case) and port, null
	 * when it is not registered; a server put in a cluster comes as its AppServerClusterContent.
	 */
	public ApplicationServer getRegisteredServer(String hostName, int serverPort) throws ServerArchipelException {
		// upper(?) uppercases the given name in the database, so "host1" matches a row stored as
		// HOST1 but not one stored in lower case; only the first row found is used.
		List<ApplicationServer> servers = queryServers(SELECT + " where SERVERNAME = upper(?) and SERVERPORT = ?", hostName, serverPort);
		if (servers.isEmpty()) {
			return null;
		}
		ApplicationServer server = servers.get(0);
		// A server with a membership row is returned as an AppServerClusterContent with the same
		// ID, carrying the cluster and last status from that row; the fields copied below make it
		// otherwise match the plain server.
		AppServerClusterContent content = SqlRunner.first("select APPSERVERCLUSTER_ID, ACTUALSTATUS from APPSERVERCLUSTERCONTENT where APPLICATIONSERVER_ID = ?",
				rs -> {
					AppServerClusterContent inCluster = new AppServerClusterContent(server.getID());
					inCluster.setAppServerCluster(new AppServerCluster(rs.getLong(1)));
					inCluster.setActualStatus(rs.getInt(2));
					return inCluster;
				}, server.getID());
		if (content == null) {
			return server;
		}
		content.setServerName(server.getServerName());
		content.setServerPort(server.getServerPort());
		content.setServerKey(server.getServerKey());
		content.setSystemUserID(server.getSystemUserID());
		content.setTimestamp(server.getTimestamp());
		return content;
	}

	/**
	 * Gives the server the ID of the registered server with its name and port (-1 when there is
	 * none).
	 */
	public void getRegisteredServer(ApplicationServer server) throws ServerArchipelException {
		// A null name skips the lookup and gives ID -1; otherwise the name is uppercased here as
		// well as in the query.
		ApplicationServer registered = server.getServerName() == null ? null
				: getRegisteredServer(server.getServerName().toUpperCase(), server.getServerPort());
		server.setID(registered == null ? -1 : registered.getID());
	}

	/**
	 * Marks the server alive: its timestamp becomes the current time.
	 */
	public void updateServerTimestamp(long applicationServerId) throws ServerArchipelException {
		// Only TIMESTAMP changes; SYSTEMUSER_ID keeps the last writer.
		executeUpdate("update APPLICATIONSERVER set TIMESTAMP = ? where APPLICATIONSERVER_ID = ?", Timestamp.valueOf(LocalDateTime.now()),
				applicationServerId);
	}

	public void updateApplicationServerHardwareKey(long applicationServerID, String hardwareKey) throws ServerArchipelException {
		executeUpdate("update APPLICATIONSERVER set SERVERKEY = ? where APPLICATIONSERVER_ID = ?", hardwareKey, applicationServerID);
	}

	/**
	 * Removes the servers registered without a hardware key.
	 */
	public void deleteAllApplicationServersWithDummyKey() throws ServerArchipelException {
		// Rows with no key at all are removed along with those holding DUMMY_SERVER_KEY.
		executeUpdate("delete from APPLICATIONSERVER where SERVERKEY is null or SERVERKEY = ?", DUMMY_SERVER_KEY);
	}

	/**
	 * The hardware keys of the registered servers (without the dummy key).
	 */
	public List<String> getActiveApplicationServers() throws ServerArchipelException {
		List<String> keys = new ArrayList<>();
		// Several servers may share a hardware key; the list keeps each key once, in the order the
		// rows arrive. For example, the keys K1, K2, K1 give [K1, K2].
		for (ApplicationServer server : queryServers(SELECT + " where SERVERKEY is not null and SERVERKEY <> ?", DUMMY_SERVER_KEY)) {
			if (!keys.contains(server.getServerKey())) {
				keys.add(server.getServerKey());
			}
		}
		return keys;
	}

	/**
	 * Binds the values in order with setObject and returns the affected row count. A call without
	 * values runs the statement as it is, and after an error passed to
	 * ExceptionHandlerServer.handle the method returns 0 if the handler does not throw.
	 */
	private int executeUpdate(String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}

	/**
	 * The version of the database scripts that ran (ABSSOLUTEDBVERSION).
	 */
	public VersionDto fillDatabaseVersion() throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select MAJOR, MINOR, MICRO, PATCHNO from ABSSOLUTEDBVERSION");
			rs = stmt.executeQuery();
			// Only the first row is read; an empty table gives null.
			if (rs.next()) {
				VersionDto version = new VersionDto();
				version.setMajor(rs.getString(1));
				version.setMinor(rs.getString(2));
				version.setMicro(rs.getString(3));
				version.setPatchNo(rs.getString(4));
				version.setVersionType(Version.VER_DB);
				return version;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The version of the database product.
	 */
	public VersionDto fillOracleVersion() throws ServerArchipelException {
		try {
			DatabaseMetaData metaData = Transaction.getConnection().getMetaData();
			VersionDto version = new VersionDto();
			version.setMajor(String.valueOf(metaData.getDatabaseMajorVersion()));
			version.setMinor(String.valueOf(metaData.getDatabaseMinorVersion()));
			// The metadata gives only major and minor numbers, so micro is fixed at "0" and the
			// full product version string goes into other.
			version.setMicro("0");
			version.setOther(metaData.getDatabaseProductVersion());
			return version;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	/**
	 * Fills an empty NLS territory of the database settings with the territory of the database; a
	 * failure is only logged.
	 */
	public void checkDatabaseSettingsNlsTerritory() {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			stmt = con.prepareStatement("select VALUE from NLS_DATABASE_PARAMETERS where PARAMETER = 'NLS_TERRITORY'");
			rs = stmt.executeQuery();
			String territory = rs.next() ? rs.getString(1) : null;
			// The query's result set and statement are closed and the variables cleared before
			// stmt is reused for the update, so finally closes only what is still open, and
			// nothing twice.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = null;
			if (territory != null) {
				// Only a null NLSTERRITORY is filled, so a value already set stays; without a
				// database territory nothing is updated.
				stmt = con.prepareStatement("update DATABASESETTINGS set NLSTERRITORY = ? where NLSTERRITORY is null");
				stmt.setString(1, territory);
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			// Errors are logged, not thrown, so a failed check never stops the caller.
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot check the NLS territory of the database settings");
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Runs a count statement (built by the server) and returns its first column.
	 */
	public long getResult(String sqlCountStatement) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlCountStatement);
			rs = stmt.executeQuery();
			// An empty result gives 0, the same as a count of zero.
			return rs.next() ? rs.getLong(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Plants without a time zone get the given one.
	 */
	public void fillTimezoneInPlantTable(String timezone) throws ServerArchipelException {
		executeUpdate("update PLANT set TIMEZONE = ? where TIMEZONE is null", timezone);
	}

	public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select LOGDBSESSIONAPPSERVER from DATABASESETTINGS");
			rs = stmt.executeQuery();
			if (rs.next()) {
				DatabaseSettingsLoggingInfo info = new DatabaseSettingsLoggingInfo();
				// Only "Y" enables the logging; "N", any other value and NULL all read as false.
				info.setLogDBSessionAppServer("Y".equals(rs.getString(1)));
				return info;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	public void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo dsli) {
		try {
			// There is no where clause, so every DATABASESETTINGS row is changed; a null dsli
			// stores "N".
			executeUpdate("update DATABASESETTINGS set LOGDBSESSIONAPPSERVER = ?", dsli != null && dsli.isLogDBSessionAppServer() ? "Y" : "N");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot store the database logging settings");
		}
	}

	/**
	 * The system user with the lowest ID, who stands for the server in changes it makes on its own.
	 */
	public SysUserProfile getFirstSysUserID() throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The subquery picks the smallest SYSTEMUSER_ID, so the same user comes back as long
			// as that row exists; without any user the result is null.
			stmt = Transaction.getConnection().prepareStatement("select SYSTEMUSER_ID, USERNAME from SYSTEMUSER "
					+ "where SYSTEMUSER_ID = (select min(SYSTEMUSER_ID) from SYSTEMUSER)");
			rs = stmt.executeQuery();
			if (rs.next()) {
				SysUserProfile user = new SysUserProfile(rs.getLong(1));
				user.setName(rs.getString(2));
				return user;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Unlike the other methods, an SQL failure here is thrown to the caller rather than passed to
	 * ExceptionHandlerServer, so the caller learns whether the connection works; the selected
	 * value is ignored.
	 */
	public void testDatabaseConnection() throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select 1 from DUAL");
			rs = stmt.executeQuery();
			rs.next();
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public void updateDatabaseEnvironmentSetting(String environment) {
		try {
			executeUpdate("update DATABASESETTINGS set ENVIRONMENTNAME = ?", environment);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot store the database environment");
		}
	}

	public String getMessageAtLogin() throws ServerArchipelException {
		return (String) selectOneColumnGeneric("select MESSAGEATLOGIN from DATABASESETTINGS");
	}

	public DatabaseSettings getDatabaseSettings() throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select ENVIRONMENTNAME, ENVIRONMENTSTAGE, COMPANYSHORTNAME, CODE, "
					+ "REFERENCEWEEK, REFERENCEYEAR, SCANSEXTRALOGGING, OVERALLUNIQUEGARMENTID, OVERALLUNIQUERESIDENTIALID, USEWEBSERVICES, "
					+ "TABLESPACENAME, DATATABLESPACENAME from DATABASESETTINGS");
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Columns are read in select order through index, from 1 to 12; DATATABLESPACENAME
				// is the twelfth and takes index without an increment. A new column must go into
				// the select and here at the same position.
				int index = 1;
				DatabaseSettings settings = new DatabaseSettings();
				settings.setEnvironmentName(rs.getString(index++));
				settings.setEnvironmentStage(rs.getString(index++));
				settings.setCompanyShortName(rs.getString(index++));
				settings.setDatabaseCode(rs.getString(index++));
				settings.setReferenceWeek(rs.getInt(index++));
				settings.setReferenceYear(rs.getInt(index++));
				// These four flags are true only for "Y"; NULL and every other value read as
				// false.
				settings.setScansExtraloggingEnabled("Y".equals(rs.getString(index++)));
				settings.setOverAllUniqueGarmentID("Y".equals(rs.getString(index++)));
				settings.setOverAllUniqueResidentialID("Y".equals(rs.getString(index++)));
				settings.setUseWebServices("Y".equals(rs.getString(index++)));
				settings.setTablespaceName(rs.getString(index++));
				settings.setDataTablespaceName(rs.getString(index));
				return settings;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The workstation with this code (as the client knows its computer), null when there is none.
	 */
	public Workstation getExistingWorkstation(String description) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The parameter named description is matched against CODE.
			stmt = Transaction.getConnection().prepareStatement("select WORKSTATION_ID from WORKSTATION where CODE = ?");
			stmt.setString(1, description);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return new Workstation(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The business units of the licensed plants, by code.
	 */
	public ArrayList<DTOBusinessUnit> getAllBusinessUnitsForLogin(List<Long> plantIDsInLicense) throws ServerArchipelException {
		ArrayList<DTOBusinessUnit> list = new ArrayList<>();
		// A null or empty list returns an empty list without touching the database.
		if (plantIDsInLicense == null || plantIDsInLicense.isEmpty()) {
			return list;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select BUSINESSUNIT_ID, CODE, DESCRIPTION, STATUSBARCOLOR, PLANT_ID "
					+ "from BUSINESSUNIT where " + prepareConditionsForSqlInSplitted("PLANT_ID", plantIDsInLicense.size()) + " order by CODE");
			int index = 1;
			// The loop binds one plant ID per parameter in list order, so the condition built
			// above must hold exactly plantIDsInLicense.size() placeholders.
			for (Long plantID : plantIDsInLicense) {
				stmt.setLong(index++, plantID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOBusinessUnit bu = new DTOBusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				bu.setStatusBarColor(rs.getInt(4));
				bu.setPlantId(rs.getLong(5));
				list.add(bu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	public ArrayList<DTOCode> getAllWorkstationsForLogin() throws ServerArchipelException {
		ArrayList<DTOCode> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select WORKSTATION_ID, CODE, DESCRIPTION from WORKSTATION order by CODE");
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new DTOCode(rs.getLong(1), rs.getString(2), rs.getString(3)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Plants that the licence does not name become inactive.
	 */
	public void setInactivePlants(LicInfo licInfo) throws ServerArchipelException {
		List<Object> codes = new ArrayList<>();
		for (PlantInfo plantInfo : licInfo.getPlants()) {
			codes.add(plantInfo.getCode());
		}
		// A licence without plants deactivates every plant; otherwise only plants whose code is
		// not listed are deactivated. Listed plants keep their ACTIVE value and are not set to 'Y'
		// here.
		if (codes.isEmpty()) {
			executeUpdate("update PLANT set ACTIVE = 'N'");
		} else {
			executeUpdate("update PLANT set ACTIVE = 'N' where " + prepareConditionsForSqlNotInSplitted("CODE", codes.size(), SELECT_SPLIT_SIZE),
					codes.toArray());
		}
	}

	/**
	 * The language with this code; without a code the first language. Null when there is none.
	 */
	public Language getLanguage(String code) throws ServerArchipelException {
		// With a null code the query has no placeholder and the lowest LANGUAGE_ID comes first.
		return readLanguage(code == null ? "select LANGUAGE_ID, CODE, DESCRIPTION from LANGUAGES order by LANGUAGE_ID"
				: "select LANGUAGE_ID, CODE, DESCRIPTION from LANGUAGES where CODE = ?", code);
	}

	/**
	 * The licence language with this code (the languages the licence may name).
	 */
	public Language getLanguageFromHiddenTable(String code) throws ServerArchipelException {
		return readLanguage("select LICENSE_LANGUAGE_ID, CODE, DESCRIPTION from LICENSE_LANGUAGES where CODE = ?", code);
	}

	private Language readLanguage(String sql, String code) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// A code is bound only when present, so a statement with a placeholder needs a
			// non-null code and one without a placeholder needs null.
			if (code != null) {
				stmt.setString(1, code);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				Language language = new Language(rs.getLong(1));
				language.setCode(rs.getString(2));
				language.setDescription(rs.getString(3));
				return language;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The plant with this code; an unsaved plant (ID -1) with the code when there is none.
	 */
	public Plant getPlant(String code) throws ServerArchipelException {
		// The plant starts with ID -1 and the given code; when a row is found its ID and name
		// replace these, otherwise the name stays unset.
		Plant plant = new Plant(-1);
		plant.setCode(code);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select PLANT_ID, NAME from PLANT where CODE = ?");
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			if (rs.next()) {
				plant.setID(rs.getLong(1));
				plant.setName(rs.getString(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return plant;
	}

	public Object getGlobalSettingsValue(String globalSettingsName) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("NAME", 1, globalSettingsName, 9);
		// 0 = 0 is always true, so only the NAME condition from sc limits the GLOBALSETTINGS rows.
		return selectOneColumnGeneric("select VALUE from GLOBALSETTINGS where 0 = 0", sc);
	}

	/**
	 * Dialogs the licence does not name become inactive, the licensed ones active. The codes come
	 * as a comma-separated list of quoted codes ('A','B'). With the delivery note licensed, its
	 * related dialogs (codes starting with DeliveryNote) stay active too.
	 */
	public void updateWithInactiveDialogsThatDoNotHaveLicense(boolean isDeliveryNote, StringBuilder strCodes) throws ServerArchipelException {
		List<Object> codes = new ArrayList<>();
		// Each comma-separated piece is trimmed and kept only if it is wrapped in single quotes,
		// which are then removed. For example, "'A', 'B',C" gives A and B, C is dropped, and ''
		// gives an empty code.
		for (String code : strCodes.toString().split(",")) {
			String trimmed = code.trim();
			if (trimmed.length() >= 2 && trimmed.startsWith("'") && trimmed.endsWith("'")) {
				codes.add(trimmed.substring(1, trimmed.length() - 1));
			}
		}
		// Without any usable code nothing changes, so a malformed list cannot deactivate every
		// dialog.
		if (codes.isEmpty()) {
			return;
		}
		// The LIKE literal adds no placeholder, so codes.toArray() fits both updates.
		String deliveryNote = isDeliveryNote ? " and CODE not like 'DeliveryNote%'" : "";
		executeUpdate("update DIALOGS set ACTIVE = 'N' where " + prepareConditionsForSqlNotInSplitted("CODE", codes.size(), SELECT_SPLIT_SIZE)
				+ deliveryNote, codes.toArray());
		// This runs after the deactivation, so each listed dialog ends active whatever its earlier
		// state.
		executeUpdate("update DIALOGS set ACTIVE = 'Y' where " + prepareConditionsForSqlInSplitted("CODE", codes.size()), codes.toArray());
	}

	/**
	 * Flag options of inactive dialogs are removed.
	 */
	public void deleteFromFlagOptions() throws ServerArchipelException {
		// Reads the ACTIVE flags as they stand, so when run after
		// updateWithInactiveDialogsThatDoNotHaveLicense it also clears the options of dialogs that
		// update just deactivated.
		executeUpdate("delete from FLAGOPTIONS where DIALOG_ID in (select DIALOG_ID from DIALOGS where ACTIVE = 'N')");
	}

	/**
	 * The database consistency checks with the time and number of errors of their last run.
	 */
	public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck() throws ServerArchipelException {
		ArrayList<DTODBDatabaseConsistencyCheck> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select CHECK_ID, DESCRIPTION, LASTRUN, NUMBEROFERRORS "
					+ "from DBCONSISTENCYCHECK order by CHECK_ID");
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTODBDatabaseConsistencyCheck check = new DTODBDatabaseConsistencyCheck();
				check.setCheckID(rs.getLong(1));
				check.setDescription(rs.getString(2));
				check.setLastRun(rs.getTimestamp(3));
				check.setNumberOfErrors(rs.getLong(4));
				list.add(check);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
