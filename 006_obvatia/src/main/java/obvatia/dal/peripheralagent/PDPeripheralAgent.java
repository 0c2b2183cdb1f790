/*
 * Maps the PERIPHERALAGENT table to PeripheralAgent objects and reads the device setup a
 * workstation gets from its peripheral agent. The constructor fills the inherited statement texts
 * (CREATE, STORE, REMOVE, LOAD, LOCK_AND_GET_UPD_INFO). loadInfo, create and store receive a
 * PreparedStatement and bind parameters in the same column order those texts list. getCollection
 * and the other query methods prepare their own statements on Transaction.getConnection(), map
 * each row by column position, close the result set and statement in finally, and pass any
 * exception to ExceptionHandlerServer. getUhfDevicesForWorkstation calls the two private helpers
 * once per reader row to attach antennas and frequencies.
 */
package obvatia.dal.peripheralagent;

import obvatia.bl.peripheralagent.LinkedWorkstationDTO;
import obvatia.bl.peripheralagent.PeripheralAgent;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.peripheralagent.PeripheralAgentDTO;
import obvatia.rest.client.dtos.peripheralagent.PeripheralAgentWorkstationDTO;
import obvatia.rest.client.dtos.peripheralagent.SerialDeviceDTO;
import obvatia.rest.client.dtos.peripheralagent.TCPDeviceDTO;
import obvatia.rest.client.dtos.peripheralagent.UHFAntennaDTO;
import obvatia.rest.client.dtos.peripheralagent.UHFDeviceDTO;
import obvatia.rest.client.dtos.peripheralagent.UHFFrequencyDTO;
import obvatia.rest.client.dtos.peripheralagent.UHFRegionDTO;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPeripheralAgent extends PersistenceDelegate<PeripheralAgent> {

	/**
	 * Builds the statement texts once per instance; REMOVE and LOCK_AND_GET_UPD_INFO take the
	 * agent ID as their only parameter.
	 */
	public PDPeripheralAgent() {

		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = " delete from PERIPHERALAGENT where PERIPHERALAGENT_ID = ? ";
		LOAD = getSQLSelectOneRecord();
		// The for update clause locks the selected row until the surrounding transaction ends, so
		// the SYSTEMUSER_ID and TIMESTAMP read here cannot be changed by a concurrent writer
		// before the caller acts on them.
		LOCK_AND_GET_UPD_INFO = " select SYSTEMUSER_ID, TIMESTAMP from PERIPHERALAGENT where PERIPHERALAGENT_ID = ? for update ";

	}

	@Override
	public ArrayList<PeripheralAgent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PeripheralAgent> al = null;

		try {
			String sqlStatement = getSQLSelectAll();

			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				// The base query ends in where 0 = 0, so the criteria can always be joined with
				// AND without checking whether a WHERE clause already exists.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			// Variables are bound only when criteria text was appended, because the bare select
			// has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

			// getFetchSize is only a driver hint used as the initial capacity; the list still
			// grows with each row added.
			al = new ArrayList<PeripheralAgent>(rs.getFetchSize());

			while (rs.next()) {

				int index = 1;

				// Column 1 is PERIPHERALAGENT_ID; the plant is built from its ID alone, so its
				// code and name stay unset here.
				PeripheralAgent peripheralAgent = new PeripheralAgent(rs.getLong(index++));

				peripheralAgent.setPlant(new Plant(rs.getLong(index++)));

				peripheralAgent.setCode(rs.getString(index++));

				peripheralAgent.setDescription(rs.getString(index++));

				peripheralAgent.setHostName(rs.getString(index++));

				peripheralAgent.setPortNumber(rs.getInt(index++));

				peripheralAgent.setConnectionTimeout(rs.getInt(index++));

				peripheralAgent.setTimestamp(rs.getTimestamp(index++));

				// SYSTEMUSER_ID is column 9, the last one, so the final read uses index without
				// ++.
				peripheralAgent.setSystemUserID(rs.getLong(index));

				al.add(peripheralAgent);

			}
		} catch (Exception e) {
			// Any failure, including one from getSQLWhere or from binding, goes to the handler;
			// the finally block still closes the result set and statement.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PeripheralAgent peripheralAgent) throws SQLException {
		int index = 1;
		ResultSet rs = null;
		try {
			// After this bind index is 2, and it is then reused as the column position. Column 1
			// of LOAD is PERIPHERALAGENT_ID, which is already known, so reading starts at PLANT_ID
			// in column 2 and ends at SYSTEMUSER_ID in column 9.
			stmt.setLong(index++, peripheralAgent.getID());

			rs = stmt.executeQuery();

			if (!rs.next()) {
				// A missing row is reported as an SQLException with empty reason and SQL state and
				// vendor code 1403, the same form createOrStore uses when a store changes nothing.
				throw new SQLException("", "", 1403);
			} else {

				peripheralAgent.setPlant(new Plant(rs.getLong(index++)));

				peripheralAgent.setCode(rs.getString(index++));

				peripheralAgent.setDescription(rs.getString(index++));

				peripheralAgent.setHostName(rs.getString(index++));

				peripheralAgent.setPortNumber(rs.getInt(index++));

				peripheralAgent.setConnectionTimeout(rs.getInt(index++));

				peripheralAgent.setTimestamp(rs.getTimestamp(index++));

				peripheralAgent.setSystemUserID(rs.getLong(index));

			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds one agent to either the CREATE or the STORE statement and executes it; the caller must
	 * pass the statement that matches createOperation, because the parameter positions differ
	 * between the two.
	 */
	public long createOrStore(PreparedStatement stmt, PeripheralAgent peripheralAgent, long sysUserID,
			boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;

		if (createOperation) {
			try {
				// A fresh ID comes from getTableNextID and is written into the agent before
				// binding, so the caller's object carries the new key; a failed lookup is rethrown
				// as SQLException with the localized message.
				id = getTableNextID("PERIPHERALAGENT");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}

			peripheralAgent.setID(id);

			// On create the ID takes position 1 and the remaining eight values run through
			// position 9, matching the column list of getSQLInsert.
			stmt.setLong(index++, peripheralAgent.getID());

		}

		// getPlant() must be non-null or this line throws NullPointerException. On store this is
		// position 1, because the update's set list starts at PLANT_ID.
		stmt.setLong(index++, peripheralAgent.getPlant().getID());

		stmt.setString(index++, peripheralAgent.getCode());

		stmt.setString(index++, peripheralAgent.getDescription());

		stmt.setString(index++, peripheralAgent.getHostName());

		stmt.setInt(index++, peripheralAgent.getPortNumber());

		stmt.setInt(index++, peripheralAgent.getConnectionTimeout());

		// TIMESTAMP is always the current server time rather than a value from the agent, so every
		// create and store refreshes it.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		stmt.setLong(index++, sysUserID);

		if (!createOperation) {
			// For store, index reaches 9 after the eight set values, which is the where
			// PERIPHERALAGENT_ID placeholder: PLANT_ID 1, CODE 2, DESCRIPTION 3, HOSTNAME 4,
			// PORTNUMBER 5, CONNECTIONTIMEOUTTIME 6, TIMESTAMP 7, SYSTEMUSER_ID 8, ID 9.
			stmt.setLong(index, peripheralAgent.getID());
		}
		int rows = 0;
		// Zero affected rows is an error only on store, where it means no row has that ID; on
		// create the row count is not checked.
		if ((rows = stmt.executeUpdate()) == 0 && !createOperation) {
			throw new SQLException("", "", 1403);
		}

		// Returns the new ID on create and 0 on store.
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, PeripheralAgent peripheralAgent, long sysUserID) throws SQLException {
		// Passes createOperation true, so stmt must be prepared from CREATE.
		return createOrStore(stmt, peripheralAgent, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PeripheralAgent peripheralAgent, long sysUserID) throws SQLException {
		// Passes createOperation false, so stmt must be prepared from STORE; the returned 0 is
		// dropped.
		createOrStore(stmt, peripheralAgent, sysUserID, false);
	}

	/**
	 * The trailing where 0 = 0 is always true and lets getCollection append AND conditions.
	 */
	private static String getSQLSelectAll() {

		return " select PERIPHERALAGENT_ID, PLANT_ID, CODE, DESCRIPTION, HOSTNAME, PORTNUMBER, CONNECTIONTIMEOUTTIME, TIMESTAMP, SYSTEMUSER_ID "
				+ " from PERIPHERALAGENT " + " where 0 = 0 ";

	}

	/**
	 * Same column order as getSQLSelectAll, so loadInfo and getCollection read every column after
	 * the ID at the same positions.
	 */
	private static String getSQLSelectOneRecord() {

		return " select PERIPHERALAGENT_ID, PLANT_ID, CODE, DESCRIPTION, HOSTNAME, PORTNUMBER, CONNECTIONTIMEOUTTIME, TIMESTAMP, SYSTEMUSER_ID "
				+ " from PERIPHERALAGENT " + " where PERIPHERALAGENT_ID = ? ";

	}

	private static String getSQLInsert() {
		// getParams(9) supplies the values part for the nine listed columns; that count has to
		// change together with the column list and with the binding order in createOrStore.
		return " insert into PERIPHERALAGENT " + " (PERIPHERALAGENT_ID, PLANT_ID, CODE, DESCRIPTION, HOSTNAME, PORTNUMBER, CONNECTIONTIMEOUTTIME, TIMESTAMP, SYSTEMUSER_ID ) "
				+ " values ( " + getParams(9) + " )";
	}

	private static String getSQLUpdate() {
		// PERIPHERALAGENT_ID appears only in the where clause, not in the set list, so a store
		// never changes the key.
		return " update PERIPHERALAGENT " + " set  PLANT_ID = ?, CODE = ?, DESCRIPTION = ?, HOSTNAME = ?, PORTNUMBER = ?, CONNECTIONTIMEOUTTIME = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? "
				+ " where PERIPHERALAGENT_ID = ? ";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("plant_id")) {
			return "plant_id";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Retrieves the workstations that are linked to the specified peripheral agent.
	 *
	 * @param peripheralAgentID The ID of the peripheral agent whose workstations are to be retrieved.
	 * @return A list of {@link LinkedWorkstationDTO} objects representing the workstations linked to the specified
	 *         peripheral agent.
	 * @throws ServerArchipelException if a database access error or any other exception occurs during the retrieval process.
	 */
	public List<LinkedWorkstationDTO> getWorkstationsInUseByPeripheralAgent(long peripheralAgentID) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<LinkedWorkstationDTO> workstationsList = new ArrayList<LinkedWorkstationDTO>();

	    // The \r escapes in the text block add a carriage return before each line break, which the
	    // database reads as whitespace.
	    String sqlStatement = """
	    		select W.WORKSTATION_ID, W.CODE, W.DESCRIPTION\r
	    		   from WORKSTATION W\r
	    		  where W.PERIPHERALAGENT_ID = ?""";

	    try {
	        stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, peripheralAgentID);

	        rs = stmt.executeQuery();

	        // An agent with no linked workstations yields an empty list rather than null, because
	        // the list exists before the query runs.
	        while (rs.next()) {
	            int index = 1;
	            LinkedWorkstationDTO workstationLinked = new LinkedWorkstationDTO();
	            workstationLinked.setWorkstationID(rs.getLong(index++));
	            workstationLinked.setCode(rs.getString(index++));
	            workstationLinked.setDescription(rs.getString(index));	            
	            workstationsList.add(workstationLinked);
	        }
	    } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	    } finally {
	        DbUtils.close(rs, stmt);
	    }

	    return workstationsList;
	}


	/**
	 * Lists every agent together with its plant's code and name in one query, instead of the plant
	 * holding only an ID as in getCollection.
	 */
	public List<PeripheralAgent> getPeripheralAgentsWithPlantDetails() throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList<PeripheralAgent> paList = new ArrayList<PeripheralAgent>();

	    // The inner join drops any agent whose PLANT_ID has no PLANT row. The column order differs
	    // from getSQLSelectAll: PLANT_ID is moved to position 9, after SYSTEMUSER_ID.
	    String sqlStatement = """
	        select PA.PERIPHERALAGENT_ID,\r
	               PA.CODE,\r
	               PA.DESCRIPTION,\r
	               PA.HOSTNAME,\r
	               PA.PORTNUMBER,\r
	               PA.CONNECTIONTIMEOUTTIME,\r
	               PA.TIMESTAMP,\r
	               PA.SYSTEMUSER_ID,\r
	               PA.PLANT_ID,\r
	               P.CODE,\r
	               P.NAME\r
	          from PERIPHERALAGENT PA\r
	          join PLANT P\r
	            on PA.PLANT_ID = P.PLANT_ID""";

	    try {
	        stmt = con.prepareStatement(sqlStatement);

	        rs = stmt.executeQuery();

	        while (rs.next()) {
	            int index = 1;
	            PeripheralAgent pa = new PeripheralAgent(rs.getLong(index++));
	            pa.setCode(rs.getString(index++));
	            pa.setDescription(rs.getString(index++));
	            pa.setHostName(rs.getString(index++));
	            pa.setPortNumber(rs.getInt(index++));
	            pa.setConnectionTimeout(rs.getInt(index++));
	            pa.setTimestamp(rs.getTimestamp(index++));
	            pa.setSystemUserID(rs.getLong(index++));
	                        
	            // PLANT_ID is column 9, followed by P.CODE in 10 and P.NAME in 11; both tables
	            // have a CODE column, so the values are read by position, not by name.
	            Plant plant = new Plant(rs.getLong(index++));
	            plant.setCode(rs.getString(index++));
	            plant.setName(rs.getString(index));
	            
	            pa.setPlant(plant);
	            
	            paList.add(pa);
	        }
	    } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	    } finally {
	        DbUtils.close(rs, stmt);
	    }

	    return paList;
	}

	
	/**
	 * Lists the agents a workstation may use: the one attached to the workstation itself and those
	 * attached to workstations it is linked to through REMOTEPERIPHERALAGENTUSE.
	 */
	public List<PeripheralAgentDTO> getPeripheralAgentsForWorkstation(long workstationID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PeripheralAgentDTO> peripheralAgents = new ArrayList<>();

		// VALIDWORKSTATIONS unions the given workstation, when it has an agent, with each
		// FROMWORKSTATION_ID that has an agent and whose BYWORKSTATION_ID is the given one.
		// Example: workstation 10 has an agent and link rows exist from 20 and from 30 by 10,
		// where 30 has no agent; the result has rows for 10 and 20. Union all keeps duplicates, so
		// a from-workstation listed twice yields two rows.
		String sqlStatement = """
				with VALIDWORKSTATIONS as
				 (select W1.WORKSTATION_ID
				    from WORKSTATION W1
				   where W1.WORKSTATION_ID = ?
				     and W1.PERIPHERALAGENT_ID is not null -- itself
				  union all
				  select RPAU.FROMWORKSTATION_ID
				    from REMOTEPERIPHERALAGENTUSE RPAU -- or a linked one
				    join WORKSTATION W2
				      on W2.WORKSTATION_ID = RPAU.FROMWORKSTATION_ID
				   where RPAU.BYWORKSTATION_ID = ?
				     and W2.PERIPHERALAGENT_ID is not null)
				select PA.PLANT_ID,
				       PA.CODE,
				       PA.DESCRIPTION,
				       PA.HOSTNAME,
				       PA.PORTNUMBER,
				       PA.CONNECTIONTIMEOUTTIME,
				       W.WORKSTATION_ID,
				       W.CODE,
				       W.DESCRIPTION,
				       W.MULTIREADSCANNERATTACHED
				  from VALIDWORKSTATIONS VW
				  join WORKSTATION W
				    on W.WORKSTATION_ID = VW.WORKSTATION_ID
				  join PERIPHERALAGENT PA
				    on PA.PERIPHERALAGENT_ID = W.PERIPHERALAGENT_ID""";

		try {
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The same workstation ID fills both placeholders, one for each branch of the union.
			stmt.setLong(index++, workstationID);
			stmt.setLong(index, workstationID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				// The query returns no PERIPHERALAGENT_ID, so the DTO holds only the plant ID and
				// connection settings plus the workstation set below.
				PeripheralAgentDTO peripheralAgent = new PeripheralAgentDTO();
				peripheralAgent.setPlantID(rs.getLong(index++));
				peripheralAgent.setCode(rs.getString(index++));
				peripheralAgent.setDescription(rs.getString(index++));
				peripheralAgent.setHostname(rs.getString(index++));
				// PORTNUMBER and CONNECTIONTIMEOUTTIME are read as long here, while the entity
				// mapping above reads them as int.
				peripheralAgent.setPortNumber(rs.getLong(index++));
				peripheralAgent.setConnectionTimeoutTime(rs.getLong(index++));

				PeripheralAgentWorkstationDTO workstation = new PeripheralAgentWorkstationDTO();
				workstation.setWorkstationID(rs.getLong(index++));
				workstation.setWorkstationCode(rs.getString(index++));
				workstation.setWorkstationDescription(rs.getString(index++));
				// Only the stored value Y counts as true; any other value and SQL NULL give false.
				workstation.setMultiReadScannerAttached("Y".equals(rs.getString(index)));

				peripheralAgent.setWorkstation(workstation);
				peripheralAgents.add(peripheralAgent);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return peripheralAgents;
	}

	/**
	 * Returns one entry per COMPORTCONFIGURATION row of the workstation, joined to the serial
	 * device settings for that port.
	 */
	public List<SerialDeviceDTO> getSerialDevicesForWorkstation(long workstationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SerialDeviceDTO> serialDevices = new ArrayList<>();

		String sqlStatement = """
				select CC.COMPORT,
				       SD.DEVICETYPE,
				       SD.BRANDTYPE,
				       SD.NAME,
				       SD.BAUDRATE,
				       SD.DATABITS,
				       SD.PARITY,
				       SD.STOPBITS,
				       SD.INITSTRING,
				       SD.INITCHAR1,
				       SD.INITCHAR2,
				       SD.INITCHAR3,
				       SD.VERIFYSTRING,
				       SD.VERIFYPOSITION,
				       SD.WEIGHTPOSITION,
				       SD.WEIGHTSTRINGSIZE,
				       SD.WEIGHTDECIMALS,
				       SD.ENDCHARACTER1,
				       SD.ENDCHARACTER2
				  from COMPORTCONFIGURATION CC
				  join SERIALDEVICE SD
				    on SD.SERIALDEVICE_ID = CC.SERIALDEVICE_ID
				 where CC.WORKSTATION_ID = ?""";

		try {
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, workstationID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				SerialDeviceDTO serialDevice = new SerialDeviceDTO();
				serialDevice.setComPort(rs.getInt(index++));
				// valueOf needs DEVICETYPE to match an enum constant name exactly. An unknown
				// value throws IllegalArgumentException and NULL throws NullPointerException;
				// either one ends the loop and goes to the handler below.
				serialDevice.setDeviceType(SerialDeviceDTO.SerialDeviceType.valueOf(rs.getString(index++)));
				serialDevice.setBrand(rs.getString(index++));
				serialDevice.setName(rs.getString(index++));
				serialDevice.setBaudRate(rs.getInt(index++));
				serialDevice.setDataBits(rs.getInt(index++));
				serialDevice.setParity(rs.getString(index++));
				serialDevice.setStopBits(rs.getInt(index++));
				serialDevice.setInitString(rs.getString(index++));
				// getInt returns 0 for SQL NULL, so a missing init or end character arrives as 0
				// rather than null.
				serialDevice.setInitChar1(rs.getInt(index++));
				serialDevice.setInitChar2(rs.getInt(index++));
				serialDevice.setInitChar3(rs.getInt(index++));
				serialDevice.setVerifyString(rs.getString(index++));
				serialDevice.setVerifyPosition(rs.getInt(index++));
				serialDevice.setWeightPosition(rs.getInt(index++));
				serialDevice.setWeightStringSize(rs.getInt(index++));
				serialDevice.setWeightDecimals(rs.getInt(index++));
				serialDevice.setEndChar1(rs.getInt(index++));
				serialDevice.setEndChar2(rs.getInt(index));
				serialDevices.add(serialDevice);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return serialDevices;
	}

	/**
	 * Reads the workstation's own TCP endpoint together with any HF reader configuration attached
	 * to it.
	 */
	public List<TCPDeviceDTO> getTcpDevicesForWorkstation(long workstationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TCPDeviceDTO> tcpDevices = new ArrayList<>();

		// The left outer join keeps the workstation row even when it has no HFREADERCONFIGURATION;
		// the reader columns are then NULL, which gives null strings and sensor false. A
		// workstation with several reader configurations yields one row, and one DTO, for each of
		// them.
		String sqlStatement = """
				select W.IPADDRESS,
				       W.PORTNUMBER,
				       W.SOCKETPROTOCOL,
				       HRC.READERID,
				       HRC.USERNAME,
				       HRC.PASSWORD,
				       HRC.SENSOR
				  from WORKSTATION W
				  left outer join HFREADERCONFIGURATION HRC
				    on HRC.WORKSTATION_ID = W.WORKSTATION_ID
				 where W.WORKSTATION_ID = ?""";

		try {
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, workstationID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				TCPDeviceDTO tcpDevice = new TCPDeviceDTO();
				tcpDevice.setIpAddress(rs.getString(index++));

				// wasNull refers to the column read last, so this check must stay directly after
				// the IPADDRESS read; a workstation with no IP address yields an empty list.
				if (rs.wasNull()) {
					continue; // skip rows without an IP address
				}

				tcpDevice.setPortNumber(rs.getLong(index++));
				tcpDevice.setSocketProtocol(TCPDeviceDTO.SocketProtocol.getValue(rs.getInt(index++)));
				tcpDevice.setReaderID(rs.getString(index++));
				tcpDevice.setUsername(rs.getString(index++));
				tcpDevice.setPassword(rs.getString(index++));
				tcpDevice.setSensor("Y".equals(rs.getString(index)));
				tcpDevices.add(tcpDevice);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return tcpDevices;
	}

	/**
	 * Returns each UHF reader configuration assigned to the workstation through
	 * WORKSTATIONUHFREADER, with its brand, model and region, and fills in antennas and
	 * frequencies with two further queries per reader.
	 */
	public List<UHFDeviceDTO> getUhfDevicesForWorkstation(long workstationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UHFDeviceDTO> uhfDevices = new ArrayList<>();

		// The inner joins drop a configuration that lacks a region, model or brand row. UHFREGION
		// and UHFREADERCONFIGURATION both have MAXPOWER: the region's value is column 10 and is
		// read as double, the configuration's is column 19 and is read as int.
		String sqlStatement = """
				select URC.UHFREADERCONFIGURATION_ID,
				       URC.IPADDRESS,
				       URC.PORTNUMBER,
				       URC.SINGLEMULTI,
				       URC.DESCRIPTION,
				       URB.BRANDNUMBER,
				       URB.NAME,
				       URM.NAME,
				       UR.NAME,
				       UR.MAXPOWER,
				       UR.MAXTOTALPOWER,
				       UR.DISABLEFIXEDFREQMODE,
				       URC.FREQAUTOSET,
				       URC.MAXNUMBERANTENNAS,
				       URC.READERMODE,
				       URC.SEARCHMODE,
				       URC.SESSIONNUMBER,
				       URC.MINPOWER,
				       URC.MAXPOWER,
				       URC.INCREMENTPOWER,
				       URC.TIMEOUTPERIOD,
				       URC.READERSTARTSTOPCONTROL,
				       URC.LDCEMPTYFIELDTIMEOUT,
				       URC.LDCFIELDPINGINTERVAL,
				       URC.ANTENNAHUB
				  from WORKSTATIONUHFREADER WUR
				  join UHFREADERCONFIGURATION URC
				    on URC.UHFREADERCONFIGURATION_ID = WUR.UHFREADERCONFIGURATION_ID
				  join UHFREGION UR
				    on UR.UHFREGION_ID = URC.UHFREGION_ID
				  join UHFREADERMODEL URM
				    on URM.UHFREADERMODEL_ID = URC.UHFREADERMODEL_ID
				  join UHFREADERBRAND URB
				    on URB.UHFREADERBRAND_ID = URM.UHFREADERBRAND_ID
				 where WUR.WORKSTATION_ID = ?""";

		try {
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, workstationID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				UHFDeviceDTO uhfDevice = new UHFDeviceDTO();
				uhfDevice.setUhfReaderConfigurationID(rs.getLong(index++));
				uhfDevice.setIpAddress(rs.getString(index++));
				uhfDevice.setPortNumber(rs.getInt(index++));
				uhfDevice.setUhfDeviceType(UHFDeviceDTO.UHFDeviceType.getValue(rs.getString(index++)));
				uhfDevice.setDescription(rs.getString(index++));

				uhfDevice.setBrandNumber(rs.getInt(index++));
				uhfDevice.setBrandName(rs.getString(index++));
				uhfDevice.setModel(rs.getString(index++));

				UHFRegionDTO region = new UHFRegionDTO();
				region.setName(rs.getString(index++));
				region.setMaxPower(rs.getDouble(index++));
				region.setMaxTotalPower(rs.getDouble(index++));
				region.setDisableFixedFreqMode("Y".equals(rs.getString(index++)));

				uhfDevice.setRegion(region);

				uhfDevice.setFreqAutoSet(rs.getInt(index++));
				uhfDevice.setMaxNumberOfAntennas(rs.getInt(index++));
				uhfDevice.setReaderMode(rs.getInt(index++));
				uhfDevice.setSearchMode(rs.getInt(index++));
				uhfDevice.setSessionNumber(rs.getInt(index++));
				uhfDevice.setMinPower(rs.getInt(index++));
				uhfDevice.setMaxPower(rs.getInt(index++));
				uhfDevice.setIncrementPower(rs.getDouble(index++));
				uhfDevice.setTimeoutPeriod(rs.getInt(index++));
				uhfDevice.setReaderStartStopControl(rs.getInt(index++));
				uhfDevice.setLdcEmptyFieldTimeout(rs.getLong(index++));
				uhfDevice.setLdcFieldPingInterval(rs.getLong(index++));
				uhfDevice.setAntennaHub("Y".equals(rs.getString(index)));

				// Both helpers run their own query while this result set is still open, so a
				// workstation with n readers costs 1 + 2n queries; for example, 3 readers take 7.
				uhfDevice.setUhfAntennas(getAntennasForUhfDevice(uhfDevice.getUhfReaderConfigurationID()));

				uhfDevice.setUhfFrequencies(getFrequenciesForUhfDevice(uhfDevice.getUhfReaderConfigurationID()));

				uhfDevices.add(uhfDevice);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return uhfDevices;
	}

	/**
	 * Loads the antenna settings stored for one reader configuration; an ID with no rows gives an
	 * empty list.
	 */
	private static List<UHFAntennaDTO> getAntennasForUhfDevice(long uhfReaderConfigurationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UHFAntennaDTO> uhfAntennas = new ArrayList<>();

		String sqlStatement = """
				select UAC.ANTENNANUMBER,
				       UAC.ACTIVE,
				       UAC.TXPOWERACTUAL,
				       UAC.TXPOWERCALCULATED,
				       UAC.TXPOWERINDEX,
				       UAC.RXSENSITIVITY,
				       UAC.RXSENSITIVITYINDEX,
				       UAC.CABLELOSS
				  from UHFANTENNACONFIGURATION UAC
				 where UAC.UHFREADERCONFIGURATION_ID = ?""";

		try {
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, uhfReaderConfigurationID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				UHFAntennaDTO uhfAntenna = new UHFAntennaDTO();
				uhfAntenna.setAntennaNumber(rs.getInt(index++));
				// ACTIVE is true only for Y; NULL or any other value gives false.
				uhfAntenna.setActive("Y".equals(rs.getString(index++)));
				uhfAntenna.setTxPowerActual(rs.getInt(index++));
				uhfAntenna.setTxPowerCalculated(rs.getInt(index++));
				uhfAntenna.setTxPowerIndex(rs.getInt(index++));
				uhfAntenna.setRxSensitivity(rs.getInt(index++));
				uhfAntenna.setRxSensitivityIndex(rs.getInt(index++));
				uhfAntenna.setCableLoss(rs.getInt(index));
				uhfAntennas.add(uhfAntenna);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return uhfAntennas;
	}

	/**
	 * Loads the channel entries of one reader configuration in whatever order the database returns
	 * them, because the query has no order by.
	 */
	private static List<UHFFrequencyDTO> getFrequenciesForUhfDevice(long uhfReaderConfigurationID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UHFFrequencyDTO> uhfFrequencies = new ArrayList<>();

		String sqlStatement = """
				select URF.CHANNELINDEX, URF.ACTIVE, URF.HOPTABLEID
				  from UHFREADERFREQUENCY URF
				 where URF.UHFREADERCONFIGURATION_ID = ?""";

		try {
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, uhfReaderConfigurationID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				UHFFrequencyDTO uhfFrequency = new UHFFrequencyDTO();
				uhfFrequency.setChannelIndex(rs.getInt(index++));
				uhfFrequency.setActive("Y".equals(rs.getString(index++)));
				// A NULL HOPTABLEID arrives as 0 through getInt, the same as a NULL CHANNELINDEX.
				uhfFrequency.setHopTableID(rs.getInt(index));
				uhfFrequencies.add(uhfFrequency);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return uhfFrequencies;
	}
}
