/*
 * Stores Employee rows in the EMPLOYEE table and answers many employee lookups through JDBC on the
 * connection returned by Transaction.getConnection(). The constructor fills the inherited CREATE,
 * LOAD, STORE and REMOVE strings. create, store and loadInfo receive a prepared statement and bind
 * or read columns with a running index, so each column list and its index order must change
 * together. Collection queries start from fixed SQL and add the clause that getSQLWhere builds
 * from a SelectionCriteria; before that, several pseudo-conditions are read and removed from the
 * criteria, so callers get their criteria back altered. When an employee-number search finds
 * nothing, the two search-field methods run extra queries and throw a WarningException that
 * explains why. Most methods pass exceptions to ExceptionHandlerServer.handle and close their
 * result set and statement in finally.
 */
package obvatia.dal.plant;

import obvatia.bl.customer.Language;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.plant.DTOEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.rest.client.dtos.EmployeeAllowedInDialogDTO;
import obvatia.util.ABSCripto;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository for Employee rows. It relies on PersistenceDelegate helpers such as
 * getTableNextID, getSQLWhere, doBindVariables and genericLoadInfo.
 */
@Repository
public class PDEmployee extends PersistenceDelegate<Employee> {

	/**
	 * Sentinel written, encrypted, into POAPPROVALPINCODE when an employee has no pincode. Every
	 * reader in this class that decrypts the column turns this exact text back into null, so a
	 * real pincode equal to it also reads back as null.
	 */
	public static final String NULL_PASSWORD = "EMPTY";

	/**
	 * Sets only the SQL text. The statements are prepared outside this class and handed to create,
	 * store, loadInfo and the inherited remove logic.
	 */
	public PDEmployee() {
		// 20 columns and 20 placeholders: 7 + 6 + 7 question marks. create binds exactly 20 values
		// in this column order, starting with the new employee_id.
		CREATE = 	"insert into EMPLOYEE (employee_id, plant_id, employeenumber, name, searchname, dateactive " + "	"
				+ ", systemuser_id, dateinactive, timestamp, pdanumber, mobiledevice_id, WORKSPOT, EMPLOYEEFUNCTION_ID "
				+ ", PHONENO, MOBILENO, FAXNO, EMAIL, REMARK, POAPPROVALPINCODE, RELIEFDRIVER ) "
				+ "values (?, ?, ?, ?, ?, ?, ?,"
				+ " ?, ?, ?, ?, ?, ?,"
				+ " ?, ?, ?, ?, ?, ?, ?)";

		// employee_id is column 1 but is already known. loadInfo starts reading at column 2
		// (plant_id) and runs through column 20 (RELIEFDRIVER) in this order.
		LOAD = 	"select employee_id, plant_id, employeenumber, name, searchname, dateactive " + "	"
				+ ", systemuser_id, dateinactive, timestamp, pdanumber, mobiledevice_id, WORKSPOT, EMPLOYEEFUNCTION_ID "
				+ ", PHONENO, MOBILENO, FAXNO, EMAIL, REMARK, POAPPROVALPINCODE, RELIEFDRIVER "
				+ "from EMPLOYEE where employee_id = ? ";

		// 19 SET placeholders followed by the WHERE key, 20 in total. store binds employee_id last
		// for that reason.
		STORE = "update EMPLOYEE "
				+ "set plant_id = ?, employeenumber = ?, " +
				"name = ?, searchname = ?,  "
				+ "	dateactive = ?, systemuser_id = ?, dateinactive = ?, timestamp = ?, pdanumber = ? "
				+ ", mobiledevice_id = ? "
				+ " , WORKSPOT = ?, EMPLOYEEFUNCTION_ID = ? "
				+ " , PHONENO = ?, MOBILENO = ?, FAXNO = ?, EMAIL = ?, REMARK = ?, POAPPROVALPINCODE = ?, RELIEFDRIVER = ? "
				+ "  where employee_id = ?";

		// Deletes by primary key only; no dependent rows are touched here.
		REMOVE = "delete from EMPLOYEE where employee_id = ?";
	}
 
	/**
	 * Inserts one employee. The key comes from getTableNextID, then all 20 placeholders are bound
	 * and the statement runs, and the new key is returned to the caller. Plant and
	 * EmployeeFunction must be set, because their getID is called without a null check; the mobile
	 * device may be null.
	 */
	@Override
	public long create(PreparedStatement stmt, Employee obj, long sysUserID) throws Exception {
		Employee empl = obj;
		long id  = 0;
		// The key is fetched on the transaction's connection before any binding, so the returned
		// id is the one actually written into employee_id.
		id = getTableNextID(Transaction.getConnection(), "EMPLOYEE");
 
		int idx = 1;
		stmt.setLong(idx++, id);
		stmt.setLong(idx++, empl.getPlant().getID());
		stmt.setLong(idx++, empl.getEmployeeNumber());
		stmt.setString(idx++, empl.getName());
		stmt.setString(idx++, empl.getSearchName());
		stmt.setDate(idx++, empl.getDateActive()); 

		// The audit user is the sysUserID argument, not any value held on the Employee object.
		stmt.setLong(idx++, sysUserID); 
 		stmt.setDate(idx++, empl.getDateInactive());
		// The row timestamp is always the application's current time at insert, not the value on
		// the object.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(idx++, empl.getPDANumber());
		// A missing device becomes SQL NULL typed NUMERIC. Both branches advance idx, so the
		// workspot and later values stay at their positions.
		if (empl.getMobileDevice() != null)
  			stmt.setLong(idx++, empl.getMobileDevice().getID());
		else 
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setInt(idx++, empl.getWorkspot());
		stmt.setLong(idx++, empl.getEmployeeFunction().getID());
		stmt.setString(idx++, empl.getPhoneNo());
		stmt.setString(idx++, empl.getMobileNo());
		stmt.setString(idx++, empl.getFaxNo());
		stmt.setString(idx++, empl.getEmail());
		stmt.setString(idx++, empl.getRemark());
		// An empty or null pincode is replaced on the caller's Employee itself. After create
		// returns, that object's getPoApprovalPincode yields NULL_PASSWORD rather than null.
		if (empl.getPoApprovalPincode() == null || "".equals(empl.getPoApprovalPincode())) {
			empl.setPoApprovalPincode(NULL_PASSWORD);
		}
		// The column holds the output of ABSCripto.encryptPassword, and every reader in this class
		// calls decryptPassword on it.
		stmt.setString(idx++, ABSCripto.encryptPassword(empl.getPoApprovalPincode()));
		// The boolean is stored as a one-character flag; loadInfo reads it back with a
		// case-insensitive "Y" test.
		stmt.setString(idx++, empl.isReliefDriver() ? "Y" : "N");
	 
		stmt.execute();

		return id;
	}
 
	/**
	 * Updates the row whose employee_id is obj.getID(). Values are bound in STORE order and the
	 * key goes last. The same rules as create apply: required plant and function, optional device,
	 * fresh timestamp, and the pincode sentinel written back onto the object.
	 */
	@Override
	public void store(PreparedStatement stmt, Employee obj, long sysUserID)
			throws Exception {
		Employee empl = obj;
		int idx = 1;
 		stmt.setLong(idx++, empl.getPlant().getID());
		stmt.setLong(idx++, empl.getEmployeeNumber());
		stmt.setString(idx++, empl.getName());
		stmt.setString(idx++, empl.getSearchName());
		stmt.setDate(idx++, empl.getDateActive());
		stmt.setLong(idx++, sysUserID);
		stmt.setDate(idx++, empl.getDateInactive());
		// The timestamp is refreshed on every update, regardless of what the object carries.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(idx++, empl.getPDANumber());
		if (empl.getMobileDevice() != null)
 			stmt.setLong(idx++, empl.getMobileDevice().getID());
		else 
			stmt.setNull(idx++, Types.NUMERIC);
 		stmt.setInt(idx++, empl.getWorkspot());
		stmt.setLong(idx++, empl.getEmployeeFunction().getID());
		stmt.setString(idx++, empl.getPhoneNo());
		stmt.setString(idx++, empl.getMobileNo());
		stmt.setString(idx++, empl.getFaxNo());
		stmt.setString(idx++, empl.getEmail());
		stmt.setString(idx++, empl.getRemark() );
		if (empl.getPoApprovalPincode() == null || "".equals(empl.getPoApprovalPincode())) {
			empl.setPoApprovalPincode(NULL_PASSWORD);
		}
		stmt.setString(idx++, ABSCripto.encryptPassword(empl.getPoApprovalPincode()));
		stmt.setString(idx++, empl.isReliefDriver() ? "Y" : "N");
 
		// The WHERE key is the 20th placeholder, so it must be bound after all 19 SET values.
		stmt.setLong(idx++, obj.getID());
		// Zero affected rows means no row has this id. This raises a SQLException with vendor code
		// 1403, the same code loadInfo uses when its row is missing.
		int rows = stmt.executeUpdate();
		if (rows == 0) {
			throw new SQLException("","",1403);
		}
 	}

	/**
	 * Runs the base loadDetails first, then fills the id-only Plant, EmployeeFunction and optional
	 * MobileDevice stubs that loadInfo created. Plant and function must be non-null here; loadInfo
	 * always sets both when a row is found.
	 */
	@Override
	public void loadDetails(Employee obj) throws ServerArchipelException {
		super.loadDetails(obj);
		Employee e = obj;
   		genericLoadInfo(e.getPlant());
  		genericLoadInfo(e.getEmployeeFunction());
  		MobileDevice mobileDevice = e.getMobileDevice();
  		// A device is loaded only when present, since loadInfo stores null for a NULL
  		// MOBILEDEVICE_ID.
  		if (mobileDevice != null) {
  			genericLoadInfo(mobileDevice);
  		}
	}
	 
	/**
	 * Loads one employee by id with the LOAD statement. Scalar fields are copied onto the given
	 * object, and related objects are created as stubs holding only their ids. A missing row
	 * raises SQLException 1403.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, Employee obj) throws Exception { 
		Employee empl = obj;
		int idx = 1;
		// Binding moves idx from 1 to 2, so the reads below start at column 2 and skip
		// employee_id, which the object already has.
		stmt.setLong(idx++, empl.getID());

		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				empl.setPlant(new Plant(rs.getLong(idx++)));
				empl.setEmployeeNumber(rs.getLong(idx++));
				empl.setName(rs.getString(idx++));
				empl.setSearchName(rs.getString(idx++));
				empl.setDateActive(rs.getDate(idx++));
				empl.setSystemUserID(rs.getLong(idx++));
				
				empl.setDateInactive(rs.getDate(idx++));
				empl.setTimestamp(rs.getTimestamp(idx++));
				empl.setPDANumber(rs.getInt(idx++));
				
				// getLong gives 0 for a NULL column, so wasNull is what separates "no device" from
				// a device id of 0.
				long id = rs.getLong(idx++);
				if (!rs.wasNull())
					empl.setMobileDevice(new MobileDevice(id));
				else
					empl.setMobileDevice(null);
				
				empl.setWorkspot(rs.getInt(idx++));
				empl.setEmployeeFunction(new EmployeeFunction(rs.getLong(idx++)));
				
				empl.setPhoneNo(rs.getString(idx++));
				empl.setMobileNo(rs.getString(idx++));
				empl.setFaxNo(rs.getString(idx++));
				empl.setEmail(rs.getString(idx++));
				empl.setRemark(rs.getString(idx++));
				// Decryption comes first, then the sentinel check. A stored NULL_PASSWORD becomes
				// null on the Employee.
				String poApprovalPincode = ABSCripto.decryptPassword(rs.getString(idx++));
				if (NULL_PASSWORD.equals(poApprovalPincode))
					poApprovalPincode = null;
				empl.setPoApprovalPincode(poApprovalPincode);
				// equalsIgnoreCase accepts "Y" or "y"; a NULL column gives false.
				empl.setReliefDriver("Y".equalsIgnoreCase(rs.getString(idx++)));
			} else {
				throw new SQLException("","",1403);
			}
		} finally {
			// Only the result set is closed here; the statement is left to whoever prepared it.
			DbUtils.close(rs);
		}
	}
	 
    /**
     * Wraps a single plant_id condition in fresh criteria and delegates to getCollection. The
     * result is therefore only employees whose own plant matches, not workspot employees of other
     * plants.
     */
    public ArrayList getAllEmployeesForPlant(long plantID) throws ServerArchipelException {
    	SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("plant_id", 1, Long.valueOf(plantID), 9);
  
		return getCollection(sc);    	
    }
 
    /**
     * Passes caller-built criteria straight through; the pseudo-conditions handled in
     * getCollection are removed from that same object.
     */
    public ArrayList getAllEmployeesForPlant(SelectionCriteria sc) throws ServerArchipelException {
  		return getCollection(sc);    	
    }

    /**
     * Default collection query with none of the optional CUSTOMERBILLINGINFO or ROUTE joins.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
  		return getCollection(sc, false, false, false);
    }

	/**
	 * Builds one query from fixed text, optional joins, pseudo-conditions and the criteria's own
	 * where clause. It then maps each row to a fully filled Employee with its function, device and
	 * plant code and name. The three flags narrow the result to employees referenced as collection
	 * responsible, route driver or route manager.
	 */
	public ArrayList getCollection(SelectionCriteria sc, boolean collectionResponsibles, boolean drivers, boolean routeManagers) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt=null;
		ResultSet rs=null;
		ArrayList al = null;  
 
		// These initial objects are replaced for every row; they are never added to the list
		// themselves.
		Employee empl = new Employee();
		Plant plant = new Plant();
 
		try {   
			// 26 columns read strictly by position below: MD.CODE and MD.DESCRIPTION are 16 and
			// 17, PLANT.CODE is 18 and RELIEFDRIVER is 26. The left outer join keeps employees
			// without a device. DISTINCT collapses the repeats produced when an employee matches
			// several billing-info or route rows.
			String sqlStatement = "select distinct EMPLOYEE.EMPLOYEE_ID, EMPLOYEE.PLANT_ID, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,"+
									" EMPLOYEE.SEARCHNAME, " + 
									" EMPLOYEE.DATEACTIVE, EMPLOYEE.DATEINACTIVE, EMPLOYEE.SYSTEMUSER_ID, EMPLOYEE.TIMESTAMP,  EMPLOYEE.WORKSPOT," + 
									" EMPLOYEE.EMPLOYEEFUNCTION_ID, EMPLOYEEFUNCTION.CODE, EMPLOYEEFUNCTION.DESCRIPTION, " +
									" EMPLOYEE.PDANUMBER, EMPLOYEE.MOBILEDEVICE_ID, " + 
									" MD.CODE, MD.DESCRIPTION, " + 
									" PLANT.CODE, PLANT.NAME, " +
									" EMPLOYEE.PHONENO, EMPLOYEE.MOBILENO, EMPLOYEE.FAXNO, EMPLOYEE.EMAIL, EMPLOYEE.REMARK, EMPLOYEE.POAPPROVALPINCODE, EMPLOYEE.RELIEFDRIVER "+
									" from EMPLOYEE " +								
									" left outer join MOBILEDEVICE MD on EMPLOYEE.MOBILEDEVICE_ID = MD.MOBILEDEVICE_ID," +		
									" EMPLOYEEFUNCTION, PLANT ";
 			// Each optional table is added to FROM here, and its join predicate is added after the
 			// criteria clause further down.
 			sqlStatement = sqlStatement + (collectionResponsibles ? ", CUSTOMERBILLINGINFO " : ""); 
 			sqlStatement = sqlStatement + (drivers ? ", ROUTE " : ""); 
 			sqlStatement = sqlStatement + (routeManagers ? ", ROUTE " : "");
 			// Inner joins to function and plant mean an employee whose function or plant row is
 			// missing is not returned.
 			sqlStatement = sqlStatement + " where EMPLOYEE.EMPLOYEEFUNCTION_ID = EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID " +
									  	   "   and EMPLOYEE.PLANT_ID = PLANT.PLANT_ID ";
   
			SelectionCriteria.ConditionObject co = null;
			// -1 means no plant filter. Only a value above 0 adds the plant-or-workspot clause.
			long plantID = -1;
 
			// Find the plant condition
			if (sc != null)
				co = sc.getConditionForField("plantOrAllWorkspots");
			// The value must be a Long. The condition is removed so getSQLWhere never turns it
			// into a column test; it is applied as literal SQL instead.
			if (co != null) {
				plantID = ((Long) co.getValue()).longValue();
				sc.removeCondition(co);
			}
  
 			// Find the sterilizerEmployees condition
			boolean onlySterilizerEmployees = isOnlySterilizerEmployees(sc);
			
			// Find the recallEmployees condition
			boolean onlyRecallEmployees = isOnlyRecallEmployees(sc);
 
 			// A null result means no remaining conditions. In that case no " and " is appended and
 			// no variables are bound.
 			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" and " + sqlWhere);
			sqlStatement = sqlStatement + (collectionResponsibles ? " and CUSTOMERBILLINGINFO.COLLECTIONRESPONSIBLE_ID = EMPLOYEE_ID " : "");
			sqlStatement = sqlStatement + (drivers ? " and ROUTE.DRIVER_ID = EMPLOYEE_ID " : "");
			sqlStatement = sqlStatement + (routeManagers ? " and ROUTE.ROUTEMANAGER_ID = EMPLOYEE_ID " : "");
			// Example: a plantOrAllWorkspots value of 5 appends " and (EMPLOYEE.PLANT_ID = 5 or
			// EMPLOYEE.WORKSPOT = 1 ) ". Employees of plant 5 and every employee with WORKSPOT 1
			// then qualify.
			sqlStatement = sqlStatement + ((plantID > 0) ? " and (EMPLOYEE.PLANT_ID = " + plantID + " or EMPLOYEE.WORKSPOT = 1 ) " : "");
			// EXISTS keeps one row per employee no matter how many sterilization runs reference
			// them.
			sqlStatement = sqlStatement + (onlySterilizerEmployees ? " and EXISTS (select 1 from STERILIZATIONRUN SR where SR.EMPLOYEE_ID = EMPLOYEE.EMPLOYEE_ID)" : "");
			sqlStatement = sqlStatement + (onlyRecallEmployees ? " and EXISTS (select 1 from STERILIZATIONRUN SR where SR.RECALLEMPLOYEE_ID = EMPLOYEE.EMPLOYEE_ID)" : "");
			
			sqlStatement = sqlStatement.concat(" order by EMPLOYEE.PLANT_ID, EMPLOYEE.EMPLOYEENUMBER");

			stmt = con.prepareStatement(sqlStatement);

			// Only getSQLWhere's text contains placeholders; everything else here is literal, so
			// binding is skipped when it returned null.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
 
			// The fetch size only sets the list's starting capacity; it does not limit how many
			// rows are read.
			al = new ArrayList(rs.getFetchSize());
			while ( rs.next() ) {
				int idx = 1;
				
  				empl = new Employee(rs.getLong(idx++));

				plant = new Plant(rs.getLong(idx++));
				empl.setPlant(plant);
				empl.setEmployeeNumber(rs.getLong(idx++));
				empl.setName(rs.getString(idx++));
				empl.setSearchName(rs.getString(idx++));
				empl.setDateActive(rs.getDate(idx++));
				empl.setDateInactive(rs.getDate(idx++));
				empl.setSystemUserID(rs.getLong(idx++));
				empl.setTimestamp(rs.getTimestamp(idx++));
				empl.setWorkspot(rs.getInt(idx++));
				empl.setEmployeeFunction(new EmployeeFunction(rs.getLong(idx++)));
				empl.getEmployeeFunction().setCode(rs.getString(idx++));
				empl.getEmployeeFunction().setDescription(rs.getString(idx++));
				empl.setPDANumber(rs.getInt(idx++));
				
			    // When MOBILEDEVICE_ID is NULL, the two device columns are skipped by bumping idx
			    // twice. This keeps PLANT.CODE read from column 18 in both branches.
			    long idMD = rs.getLong(idx++);
				if (!rs.wasNull()) {
			    	empl.setMobileDevice(new MobileDevice(idMD));
					empl.getMobileDevice().setCode(rs.getString(idx++));
					empl.getMobileDevice().setDescription(rs.getString(idx++));
			    } else {
			    	empl.setMobileDevice(null);
			    	idx++;
			    	idx++;
			    }
				
				empl.getPlant().setCode(rs.getString(idx++));
				empl.getPlant().setName(rs.getString(idx++));
				
				empl.setPhoneNo 	(rs.getString(idx++));
				empl.setMobileNo 	(rs.getString(idx++));
				empl.setFaxNo		(rs.getString(idx++));
				empl.setEmail 		(rs.getString(idx++));
				empl.setRemark		(rs.getString(idx++));
				String poApprovalPincode = ABSCripto.decryptPassword(rs.getString(idx++));
				if (NULL_PASSWORD.equals(poApprovalPincode))
					poApprovalPincode = null;
				empl.setPoApprovalPincode(poApprovalPincode);
				empl.setReliefDriver("Y".equalsIgnoreCase(rs.getString(idx++)));
				
				al.add(empl);
				
			} 
		} catch (Exception e) {
			// If handle returns normally and the failure happened before the list was created, the
			// method returns null rather than an empty list.
			ExceptionHandlerServer.handle(e);
		} finally {
            DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Reads the optional Boolean "sterilizerEmployees" condition and removes it from the criteria.
	 * It returns false when the criteria or the condition is absent; a present condition holding
	 * false also gives false.
	 */
	private boolean isOnlySterilizerEmployees(SelectionCriteria sc) {
		boolean onlySterilizerEmployees = false;
		if (sc != null) {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("sterilizerEmployees");
			if (co != null) {
				onlySterilizerEmployees = ((Boolean) co.getValue()).booleanValue();
				sc.removeCondition(co);
			}
		}
		return onlySterilizerEmployees;
	}

	/**
	 * Same pattern for "recallEmployees": it consumes the condition and defaults to false.
	 */
	private boolean isOnlyRecallEmployees(SelectionCriteria sc) {
		boolean onlyRecallEmployees = false;
		if (sc != null) {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("recallEmployees");
			if (co != null) {
				onlyRecallEmployees = ((Boolean) co.getValue()).booleanValue();
				sc.removeCondition(co);
			}
		}
		return onlyRecallEmployees;
	}

	/**
	 * Employee lookup whose select list is produced by persistenceDelegateHelper.prepareDynamicSql
	 * from fixedColumns and the criteria. It supports count selects, a first-row-only mode, caller
	 * ordering, an active-plant-and-date filter and a dialog-permission filter. When
	 * justFirstRecord finds nothing, or AllPlants is set and nothing is found, and the search was
	 * by employee number, it queries why and throws a WarningException carrying a reason code.
	 */
	public ArrayList dynamicGetCollection(SelectionCriteria sc, String dialogCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt=null, stmt2 = null;
		ResultSet rs=null, rs2 = null;
		ArrayList al = null; 
 
		try {   
			Employee empl = null;
			Plant plant = null;
 
			SelectionCriteria.ConditionObject co = null;
  
			boolean justFirstRecord = false;
			boolean allPlants = false;
			String orderByColumn = null;

			// sc is used without a null check here, so callers must always pass criteria.
			co = sc.getConditionForField("justFirstRecord");
			if (co != null) {
				justFirstRecord = (Boolean) co.getValue();
				sc.removeCondition(co);
			}

			// Only the presence of "AllPlants" matters; its value is ignored and the condition is
			// consumed.
			if (sc.getAndRemoveCondition("AllPlants") != null)
				allPlants = true;
			
			// Example: orderByColumnName "NAME" with orderType "DESC" gives "NAME DESC". This is
			// placed ahead of the default plant-code and employee-number ordering.
			co = sc.getConditionForField("orderByColumnName");
			if (co != null) {
				orderByColumn = (String) co.getValue();
				sc.removeCondition(co);
				co = sc.getConditionForField("orderType");
				if (co != null) {
					orderByColumn += " " + (String) co.getValue();
					sc.removeCondition(co);
				}
			}
			
			boolean filterForActivePlantAndDialog = false;
			long plantID1 = -1;
			Date date1 = null;
			String dialogCode1 = null;
			// The condition's value is a list of three: plant id as Long, date as a Long converted
			// by ABSDateUtils, and a dialog code. The flag is set whenever the condition exists;
			// with any other list size, plantID1 stays -1 and date1 stays null, and those are what
			// get bound.
			co = sc.getConditionForField("filterForActivePlantAndDialog");
			if (co != null) {
				filterForActivePlantAndDialog = true;
				ArrayList values = (ArrayList) co.getValue();
				if (values != null && values.size() == 3) {
					plantID1 = (Long) values.get(0);
					date1 = ABSDateUtils.fromLongToDate((Long) values.get(1));
					dialogCode1 = (String) values.get(2);
				}
				sc.removeCondition(co);
			}
			
	// Only FROM and WHERE are written here. The SELECT list comes from fixedColumns when
	// prepareDynamicSql assembles the final statement.
	String sqlStatement =
"FROM employee, EMPLOYEEFUNCTION, PLANT \n" + 
"WHERE employee.plant_id = PLANT.plant_id \n" +
"      and employee.EMPLOYEEFUNCTION_ID = EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID \n";
 
	// These four placeholders are appended before the criteria clause and bound first, so
	// doBindVariables must start after them.
	if (filterForActivePlantAndDialog) {
			sqlStatement +=		" and (employee.plant_id = ? or employee.workspot = ?)  and (employee.dateactive <= ? and employee.dateinactive > ?) ";						
	}
 	// Rows are read by position in this order: plant_id, PCODE, employee_id, employeenumber,
 	// searchname, name, dateactive, dateinactive, function id, ECODE, DESCRIPTION.
 	String fixedColumns = "PLANT.plant_id, PLANT.code PCODE" + "       , employee.employee_id, employee.employeenumber, employee.searchname, employee.name " + 
			"       , employee.dateactive, employee.dateinactive " +
			"       , EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID, EMPLOYEEFUNCTION.CODE ECODE, EMPLOYEEFUNCTION.DESCRIPTION ";
	
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
			// An employee qualifies when their function has a selectable link to the dialog, or
			// has no link to it at all. The dialogCode argument takes precedence over the one from
			// the filter condition. It is inserted verbatim inside "in( )", so it must already be
			// SQL literal text, such as quoted codes.
			if ((dialogCode != null) || (dialogCode1 != null)) {
				sqlStatement += 
" AND (  EXISTS(         (select efd.EMPLOYEEFUNCTION_ID from EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n" +
"         where EFD.EMPLOYEEFUNCTION_ID = employee.EMPLOYEEFUNCTION_ID \n" +
"         AND efd.dialog_id = d.dialog_id and d.code in( "  + ((dialogCode == null) ? dialogCode1 : dialogCode) + ") and efd.SELECTABLE = 'Y') \n" +
"       ) \n" +
"   OR  NOT EXISTS (        (select efd.EMPLOYEEFUNCTION_ID from EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n" +
"         where EFD.EMPLOYEEFUNCTION_ID = employee.EMPLOYEEFUNCTION_ID \n" +
"         AND efd.dialog_id = d.dialog_id and d.code in( "  + ((dialogCode == null) ? dialogCode1 : dialogCode) + ")) \n" +
"            )    )";
			}
			
			// Any caller ordering comes first; plant code and employee number always follow as
			// tie-breakers.
			sqlStatement +=
" ORDER BY " + ((orderByColumn != null) ? orderByColumn + ", " : "")                                   + 
			" PLANT.CODE ASC, EMPLOYEE.EMPLOYEENUMBER ASC "; 
			
			// Clears the criteria's ordered columns so that ordering comes only from the ORDER BY
			// text built above.
			sc.setOrderedColumns(null);
			
			// employee.employee_id is passed as the key column, together with this delegate, for
			// the helper to build the executable statement.
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "employee.employee_id", this);
			
			stmt = con.prepareStatement(sqlToExecute);
	   		int idx = 1;

			// Binds plant id, the literal 1 for workspot, and the same date twice. With date D, an
			// employee is active when dateactive <= D and dateinactive > D, so the inactive date
			// itself is excluded.
			if (filterForActivePlantAndDialog) {
				stmt.setLong(idx++, plantID1);
				stmt.setInt(idx++, 1);
				stmt.setDate(idx++, date1); 
				stmt.setDate(idx++, date1); 
			}
			
			// idx is 5 after the filter's four values, or 1 without it, so the criteria's
			// placeholders continue the numbering.
			if (sqlWhere != null)
				doBindVariables(idx, stmt, sc);
			
			doBindRowLoadVariables(stmt, sc);
			
			rs = stmt.executeQuery();
 
			al = new ArrayList(rs.getFetchSize());
			// For a count select, the single value in column 1 is returned as the only list
			// element. If no row comes back, execution falls through to the normal loop.
			if (isCountSelect(sc))
				if (rs.next()) {
					al.add(Long.valueOf(rs.getLong(1)));
					return al;
				}
			
 			while (rs.next()) {
 
	   			idx = 1;
 
 				plant = new Plant(rs.getLong(idx++));
				plant.setCode(rs.getString(idx++));
 
				empl = new Employee(rs.getLong(idx++));
		 		empl.setPlant(plant);
		 		empl.setEmployeeNumber(rs.getLong(idx++));
		 		empl.setSearchName(rs.getString(idx++));
		 		empl.setName(rs.getString(idx++));
		 		empl.setDateActive(rs.getDate(idx++));
		 		empl.setDateInactive(rs.getDate(idx++));
 
		 		empl.setEmployeeFunction(new EmployeeFunction(rs.getLong(idx++)));
		 		empl.getEmployeeFunction().setCode(rs.getString(idx++));
		 		empl.getEmployeeFunction().setDescription(rs.getString(idx++));

  				al.add(empl);
	        
  				// In first-record mode, the first mapped row ends the method at once.
  				if (justFirstRecord)
					return al;
			} 

			// Diagnostics run only when justFirstRecord found no row, or AllPlants is set and the
			// list is empty; every other case returns the rows.
			if (!justFirstRecord && (!allPlants || !(al.isEmpty()))) {
 				return al;
 			}
			
			// This relies on getSQLWhere's exact text for an employee-number condition. Searches
			// not made by number return the empty list without explanation.
			if (sqlWhere.indexOf("EMPLOYEE.EMPLOYEENUMBER = ?") < 0) {
				return al;
			}
			
			// At this point there were no records found with the condition of justFirstRecord or allPlants selected
			int reasonNotFound = 0;
 			String errorMsg = "";
			Object employeeNumberToSearchFor = null;
 	    	String sql1 = " SELECT PLANT.CODE ";
 	    	String sql2 = " FROM EMPLOYEE, PLANT ";
 	    	String sql3 = " WHERE EMPLOYEE.PLANT_ID = PLANT.PLANT_ID ";
 
 	    	int noOfCond = sc.getNoConditions();

			// Selects PLANT.CODE plus the column of every condition except "number", whose value
			// becomes the search key. Example: conditions [plant_id, number, dateactive] give
			// "SELECT PLANT.CODE, EMPLOYEE.PLANT_ID, EMPLOYEE.DATEACTIVE".
			StringBuilder sb = new StringBuilder(sql1);
			for (int i = 0; i < noOfCond; i++) {
 		    	if(sc.getField(i).equals("number")) {
 		    		employeeNumberToSearchFor = (sc.getConditionForField((sc.getField(i))).getValue());
  
 		    	} else {
 		    		sb.append(", "+ getDBColumnByProperty(sc.getField(i)));
 		    	}
  	 		}
			sql1 = String.valueOf(sb);
 			
 	    	// The function table is joined only when one of its code or description columns was
 	    	// selected; otherwise those column names would not resolve.
 	    	if (sql1.indexOf("EMPLOYEEFUNCTION.CODE") > -1 || sql1.indexOf("EMPLOYEEFUNCTION.DESCRIPTION") > -1) {
 	    		sql2 += ", EMPLOYEEFUNCTION ";
 	    		sql3 += " and EMPLOYEE.EMPLOYEEFUNCTION_ID = EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID ";
 	    	}
 
 	    	String newestSql = sql1 + " \n" 
 	    					         + sql2 + " \n"
 	    					         + sql3 + " \n"
	                                 + " and " + getDBColumnByProperty("number") + " = ? ";
 	        

 	        // The first statement is closed before its variables are reused for the diagnostic
 	        // query.
 	        DbUtils.close(rs, stmt);

 	        stmt = con.prepareStatement(newestSql);
			stmt.setObject(1, employeeNumberToSearchFor);
 			rs = stmt.executeQuery(); 
 			// Only the first employee with this number is compared; other plants' rows with the
 			// same number are not examined.
 			if ( rs.next() ) {// an employee with this number exists
 				
 				// Column 1 is PLANT.CODE, so compared values start at 2. This position advances
 				// once per non-"number" condition, matching the order the select list was built
 				// in.
 				int posToTakeObject = 2;
 
 				for (int i = 0; i < noOfCond; i++) {

 		    		if (sc.getField(i).equals("number")) {
 		    			continue;
 		    		}
 		    		
 					Object dbObj = rs.getObject(posToTakeObject);
 					Object wantedObg = sc.getValue(i);
 	 	    		// A plant mismatch adds the message plus the employee's actual plant code from
 	 	    		// column 1; it does not change reasonNotFound.
 	 	    		if (sc.getField(i).equals("plant_id")) {
 	 	    			long dbPlantID = rs.getLong(posToTakeObject);
 	 	    			if (dbPlantID != ((Long)wantedObg).longValue()) {
	 
 	 	    				errorMsg += "\n - " + 
 	 	    					getResourceBundle().getString("msgPDEmployee4") + " " + 
	 	    					rs.getString(1);
 	 	    			}
 	 	    		} else if (sc.getField(i).equals("dateactive")) {
 	 	    				Date dbDate = rs.getDate(posToTakeObject);
	 					if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {
	 	 	    				errorMsg += "\n - " + 
	 	    					getResourceBundle().getString("msgPDEmployee2") + " " + 
	 	    					dbDate;
	 					}
	 	    		} else if (sc.getField(i).equals("dateinactive")) {
				    	Date dbDate = rs.getDate(posToTakeObject);
				    	if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {
				    		errorMsg += "\n - " + 
 	    					getResourceBundle().getString("msgPDEmployee3") + " " + 
	    					dbDate;
				    	}
	  	    		}
	 					
	 	    		// Function id, code and description are compared with equals on the driver's
	 	    		// object, so the wanted value's type must match what getObject returns.
	 	    		if (sc.getField(i).equals("FUNCTION")) {
	 		    		if (!wantedObg.equals(dbObj)) {
	 		    			errorMsg += "\n - " + 
	 		    					getResourceBundle().getString("msgPDEmployee5") + " " + 
	 	    					dbObj;
	 		    		}
	 	    		} else if (sc.getField(i).equals("FUNCTIONCODE")) {
		    			if (!wantedObg.equals(dbObj)) {
		    				errorMsg += "\n - " + 
		    					getResourceBundle().getString("msgPDEmployee6") + " " + 
	    					dbObj;
		    			}
	  	    		}
	 		    		
	 		    	if (sc.getField(i).equals("FUNCTIONDESC")) {
	 			    	if (!wantedObg.equals(dbObj)) {
				    			errorMsg += "\n - " + 
				    					getResourceBundle().getString("msgPDEmployee7") + " " + 
				    			dbObj;
				    		}
	 	    			} else if (sc.getField(i).equals("WORKSPOT")) {
			    			if (!wantedObg.equals(dbObj)) {
			    				errorMsg += "\n - " + 
			    				getResourceBundle().getString("msgPDEmployee8") + " '" + 
			    				(((Integer) wantedObg).intValue()==0 ? getResourceBundle().getString("msgPDEmployee10") : getResourceBundle().getString("msgPDEmployee9")) + 
			    				"'"; 
			    			}
		    			}
		    		// The position advances even for fields that have no check, such as name, so
		    		// later comparisons read the right column.
		    		posToTakeObject++;
  	    		}	    	

  				// Repeats the active-plant-and-date filter for the first row with this number. The
  				// plant fails only when the plant differs and WORKSPOT is not 1. The date check
  				// compares date1 with the employee's dateactive and dateinactive.
  				if (filterForActivePlantAndDialog) {
	   				String newSql = " select e.plant_id, e.workspot, e.dateactive, e.dateinactive " 
		    					         + " from employee e "
		    					         + " where e.employeenumber = ? ";					            		
		    	        
	  				stmt2 = con.prepareStatement(newSql);
	  				stmt2.setObject(1, employeeNumberToSearchFor);
	  				rs2 = stmt2.executeQuery();
	 				if ( rs2.next() ) {
	 					long p1 = rs2.getLong(1);
	  					
	  					// test also if the employee is workspot!
	  					int w1 = rs2.getInt(2);
	  					
	 					Date da1= rs2.getDate(3);
	 					Date di1= rs2.getDate(4);
 						
		 				if (p1 != plantID1 && w1 != 1) {
		 					errorMsg += "\n - " + 
	    					getResourceBundle().getString("msgPDEmployee12"); 
		 					reasonNotFound = 3;
		 				}
		 				if (ABSDateUtils.compareSQLDates(date1, da1) < 0  || 
		 						ABSDateUtils.compareSQLDates(date1, di1) >= 0) {
		 					errorMsg += "\n - " + 
	    					getResourceBundle().getString("msgPDEmployee13"); 
		 					reasonNotFound = 2;
		 				}
		 			}
 				}
	 				
 				// Looks up SELECTABLE for this one dialog code. Here the code follows "d.code ="
 				// directly, so it must be a single SQL literal. Only an explicit "N" sets reason
 				// 4; a missing link adds nothing.
 				if ((dialogCode != null) || (dialogCode1 != null)) {
	 	    		String newSql = "    select efd.SELECTABLE from EMPLOYEE, EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n" +
		    								   "   where EFD.EMPLOYEEFUNCTION_ID = EMPLOYEE.EMPLOYEEFUNCTION_ID \n" +
		    								   "         AND efd.dialog_id = d.dialog_id and d.code = " 
		    								       + ((dialogCode == null) ? dialogCode1 : dialogCode) +
		    								   "          AND EMPLOYEE.EMPLOYEENUMBER = ? ";					            		

	 	    		// The statement from the plant check, if any, is closed before a new one is
	 	    		// prepared in its place.
	 	    		if (stmt2 != null)
	 	    			stmt2.close();
	 	    		stmt2 = con.prepareStatement(newSql);
	 	    		stmt2.setObject(1, employeeNumberToSearchFor);
	 	    		rs2 = stmt2.executeQuery();
	 	    		if ( rs2.next() ) {
	 	    			String s = rs2.getString(1);

		 				if ("N".equals(s)) {
		 					errorMsg += "\n - " + 
	    					getResourceBundle().getString("msgPDEmployee11"); 
		 					reasonNotFound = 4;
		 				}
	 	    		} 
 	 	    	}		 	        
 	        
	 	        
 			} else {// no employee with this number
				// Assignment, not append: when no employee has the number, this is the whole
				// message.
				errorMsg = "\n - " + getResourceBundle().getString("msgPDEmployee1");
 				reasonNotFound = 1;
			}
 			// Every path that reaches here throws. The catch below hands the WarningException to
 			// ExceptionHandlerServer.handle, which decides what the caller finally sees.
 			throw new WarningException(errorMsg, "", reasonNotFound);
 
 		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally { 
			// Both statement and result-set pairs are closed; failures while closing also go to
			// the handler.
			try {
		        DbUtils.close(rs, stmt);
				if (rs2 != null)
					rs2.close();
				if (stmt2 != null)
					stmt2.close();
		    } catch (Exception e) {
		        ExceptionHandlerServer.handle(e);
		    } 
		}
		return al;
	}

	/**
	 * Same search and not-found diagnostics as dynamicGetCollection, but the full SELECT is
	 * written inline and prepared directly. There is no prepareDynamicSql, no count select and no
	 * row-load binding. A plant mismatch reports msgPDEmployeeDriverBelongsToDifferentPlant
	 * without the plant code.
	 */
	public ArrayList getCollectionForSearchField(SelectionCriteria sc, String dialogCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null, stmt2 = null;
		ResultSet rs = null, rs2 = null;
		ArrayList al = null; 
 
 		try {   
			Employee empl = null;
			Plant plant = null;
 
			SelectionCriteria.ConditionObject co = null;
  
			boolean justFirstRecord = false;
			boolean allPlants = false;
			String orderByColumn = null;

			// As above, sc must not be null, and each pseudo-condition is removed from it once
			// read.
			co = sc.getConditionForField("justFirstRecord");
			if (co != null) {
				justFirstRecord = ((Boolean) co.getValue());
				sc.removeCondition(co);
			}

			if  (sc.getAndRemoveCondition("AllPlants") != null) 
				allPlants = true;
  			
			co = sc.getConditionForField("orderByColumnName");
			if (co != null) {
				orderByColumn = (String) co.getValue();
				sc.removeCondition(co);
				co = sc.getConditionForField("orderType");
				if (co != null) {
					orderByColumn += " " + (String) co.getValue();
					sc.removeCondition(co);
				}
			}
			
			boolean filterForActivePlantAndDialog = false;
			long plantID1 = -1;
			Date date1 = null;
			String dialogCode1 = null;
			// The value is the three-element list of plant id, date as Long, and dialog code; with
			// any other size, -1 and null are bound.
			co = sc.getConditionForField("filterForActivePlantAndDialog");
			if (co != null) {
				filterForActivePlantAndDialog = true;
				ArrayList values = (ArrayList) co.getValue();
				if (values != null && values.size() == 3) {
					plantID1 = ((Long) values.get(0)).longValue();
					date1 = ABSDateUtils.fromLongToDate((Long) values.get(1));
					dialogCode1 = (String) values.get(2);
				}
				sc.removeCondition(co);
			}
			
			// Eleven columns, read by position in the loop below: plant id and code, then employee
			// fields, then function id, code and description.
			String sqlStatement =
"SELECT PLANT.plant_id, PLANT.code \n" + "       , employee.employee_id, employee.employeenumber, employee.searchname, employee.name \n" +
"       , employee.dateactive, employee.dateinactive \n" +
"       , EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID, EMPLOYEEFUNCTION.CODE, EMPLOYEEFUNCTION.DESCRIPTION \n" +
"FROM employee, EMPLOYEEFUNCTION, PLANT \n" +
"WHERE employee.plant_id = PLANT.plant_id \n" +
"      and employee.EMPLOYEEFUNCTION_ID = EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID \n";

    	       // Appended before the criteria text so these four placeholders take positions 1 to
    	       // 4.
    	       if (filterForActivePlantAndDialog) {
		    		sqlStatement +=
    						" and (employee.plant_id = ? or employee.workspot = ?)  and (employee.dateactive <= ? and employee.dateinactive > ?) ";
	           }
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
			// The same selectable-or-unlinked dialog filter, with the code inserted as literal
			// list text.
			if ((dialogCode != null) || (dialogCode1 != null)) {
				sqlStatement += 
" AND (  EXISTS(         (select efd.EMPLOYEEFUNCTION_ID from EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n" +
"         where EFD.EMPLOYEEFUNCTION_ID = employee.EMPLOYEEFUNCTION_ID \n" +
"         AND efd.dialog_id = d.dialog_id and d.code in( "  + ((dialogCode == null) ? dialogCode1 : dialogCode) + ") and efd.SELECTABLE = 'Y') \n" +
"       ) \n" +
"   OR  NOT EXISTS (        (select efd.EMPLOYEEFUNCTION_ID from EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n" +
"         where EFD.EMPLOYEEFUNCTION_ID = employee.EMPLOYEEFUNCTION_ID \n" +
"         AND efd.dialog_id = d.dialog_id and d.code in( "  + ((dialogCode == null) ? dialogCode1 : dialogCode) + ")) \n" +
"            )    )";
			}
			
			sqlStatement +=
" ORDER BY " + ((orderByColumn != null) ? orderByColumn + ", " : "")                                   + 
			" PLANT.CODE ASC, EMPLOYEE.EMPLOYEENUMBER ASC "; 
 
		   stmt = con.prepareStatement(sqlStatement);
           int idx = 1;

	       if (filterForActivePlantAndDialog) {
				stmt.setLong(idx++, plantID1);
				stmt.setInt(idx++, 1);
				stmt.setDate(idx++, date1); 
				stmt.setDate(idx++, date1); 
	       }
		   
			
			// Criteria placeholders start at idx: 5 with the active filter, 1 without.
			if (sqlWhere != null)
				doBindVariables(idx, stmt, sc);
			
			rs = stmt.executeQuery();
 	        
	        al = new ArrayList(rs.getFetchSize());
	        while (rs.next())  {
 
	        	idx = 1;
  
 				plant = new Plant(rs.getLong(idx++));
				plant.setCode(rs.getString(idx++));
 
				empl = new Employee(rs.getLong(idx++));
		 		empl.setPlant(plant);
		 		empl.setEmployeeNumber(rs.getLong(idx++));
		 		empl.setSearchName(rs.getString(idx++));
		 		empl.setName(rs.getString(idx++));
		 		empl.setDateActive(rs.getDate(idx++));
		 		empl.setDateInactive(rs.getDate(idx++));

		 		empl.setEmployeeFunction(new EmployeeFunction(rs.getLong(idx++)));
		 		empl.getEmployeeFunction().setCode(rs.getString(idx++));
		 		empl.getEmployeeFunction().setDescription(rs.getString(idx++));

  				al.add(empl);
	        
  				// First-record mode returns the list as soon as it holds one employee.
  				if (justFirstRecord)
					return al;
			} 

			// Only an empty first-record search, or an empty AllPlants search, continues to the
			// diagnostics.
			if (!justFirstRecord && (!allPlants || !(al.isEmpty()))) {
 				return al;
 			}
			
			// Diagnostics require an employee-number condition in the generated where text.
			if (sqlWhere.indexOf("EMPLOYEE.EMPLOYEENUMBER = ?") < 0) {
				return al;
			}
			
			// At this point there were no records found with the condition of justFirstRecord or allPlants selected
			int reasonNotFound = 0;
 			String errorMsg = "";
			Object employeeNumberToSearchFor = null;
 	    	String sql1 = " SELECT PLANT.CODE ";
 	    	String sql2 = " FROM EMPLOYEE, PLANT ";
 	    	String sql3 = " WHERE EMPLOYEE.PLANT_ID = PLANT.PLANT_ID ";
 
 	    	int noOfCond = sc.getNoConditions();

			// Builds "SELECT PLANT.CODE" followed by one column per non-number condition, in
			// condition order, and captures the number value as the search key.
			StringBuilder sb = new StringBuilder(sql1);
			for (int i = 0; i < noOfCond; i++) {
 		    	if(sc.getField(i).equals("number")) {
 		    		employeeNumberToSearchFor = (sc.getConditionForField((sc.getField(i))).getValue());
  
 		    	} else {
 		    		sb.append(", "+ getDBColumnByProperty(sc.getField(i)));
 		    	}
  	 		}
			sql1 = String.valueOf(sb);
 			
 	    	if (sql1.indexOf("EMPLOYEEFUNCTION.CODE") > -1 || sql1.indexOf("EMPLOYEEFUNCTION.DESCRIPTION") > -1) {
 	    		sql2 += ", EMPLOYEEFUNCTION ";
 	    		sql3 += " and EMPLOYEE.EMPLOYEEFUNCTION_ID = EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID ";
 	    	}
 
 	    	String newestSql = sql1 + " \n" 
 	    					         + sql2 + " \n"
 	    					         + sql3 + " \n"
	                                 + " and " + getDBColumnByProperty("number") + " = ? ";
 	        

 	        // Closes the main query before preparing the diagnostic one on the same variables.
 	        DbUtils.close(rs, stmt);

 	        stmt = con.prepareStatement(newestSql);
			stmt.setObject(1, employeeNumberToSearchFor);
 			rs = stmt.executeQuery(); 
 			if ( rs.next() ) {// an employee with this number exists
 
 				// Compared values start at column 2 because column 1 is the plant code.
 				int posToTakeObject = 2;
 
 				for (int i = 0; i < noOfCond; i++) {
 		    		if (sc.getField(i).equals("number")) {
 		    			continue;
 		    		}
 					Object dbObj = rs.getObject(posToTakeObject);
 					Object wantedObg = sc.getValue(i);
 	 	    		if (sc.getField(i).equals("plant_id")) {
 	 	    			long dbPlantID = rs.getLong(posToTakeObject);
 	 	    			if (dbPlantID != ((Long)wantedObg).longValue()) {
 	 	    			 // Unlike dynamicGetCollection, this plant message carries no plant code
 	 	    			 // and leaves the reason code unchanged.
 	 	    			 errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployeeDriverBelongsToDifferentPlant");
  	 	    		}
 	 	    		} else if (sc.getField(i).equals("dateactive")) {
	 					Date dbDate = rs.getDate(posToTakeObject);
					 if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {
							errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee2") + " " + dbDate;
	 	    			}
	 	    		} else if (sc.getField(i).equals("dateinactive")) {
				    	Date dbDate = rs.getDate(posToTakeObject);
				    	if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate)) {
				    		errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee3") + " " + dbDate;
 	    				}
				    }
				    if (sc.getField(i).equals("FUNCTION")) {
	 		    		if (!wantedObg.equals(dbObj)) {
	 		    			errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee5") + " " + dbObj;
	 		    		}
	 	    		} else if (sc.getField(i).equals("FUNCTIONCODE")) {
		    			if (!wantedObg.equals(dbObj)) {
		    				errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee6") + " " + dbObj;
 		    			}
	  	    		}
	 		    		
	 		    	if (sc.getField(i).equals("FUNCTIONDESC")) {
	 			    	if (!wantedObg.equals(dbObj)) {
	 			    		errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee7") + " " + dbObj;
 			    		}
	 	    			} else if (sc.getField(i).equals("WORKSPOT")) {
			    			if (!wantedObg.equals(dbObj)) {
			    				errorMsg += "\n - " +getResourceBundle().getString("msgPDEmployee8") + " '" + 
			    				(((Integer) wantedObg).intValue() == 0 ? getResourceBundle().getString("msgPDEmployee10") : getResourceBundle().getString("msgPDEmployee9")) + 
			    				"'"; 
 			    			}
		    			}
		    		// Advances for every compared or unchecked field so the next condition reads
		    		// its own column.
		    		posToTakeObject++;
  	    		}	    	

  				// Checks plant-or-workspot and the active-date window for the first employee with
  				// the number, setting reasons 3 and 2.
  				if (filterForActivePlantAndDialog) {
	   				String newSql = " select e.plant_id, e.workspot, e.dateactive, e.dateinactive " 
		    					         + " from employee e "
		    					         + " where e.employeenumber = ? ";					            		
		    	        
	  				// Any earlier diagnostic statement is closed before stmt2 is reassigned.
	  				if (stmt2 != null)
	  					stmt2.close();
	  				stmt2 = con.prepareStatement(newSql);
	  				stmt2.setObject(1, employeeNumberToSearchFor);
	  				rs2 = stmt2.executeQuery();
	 				if ( rs2.next() ) {
	 					long p1 = rs2.getLong(1);
	  					
	  					// test also if the employee is workspot!
	  					int w1 = rs2.getInt(2);
	  					
	 					Date da1= rs2.getDate(3);
	 					Date di1= rs2.getDate(4);
 						
		 				if (p1 != plantID1 && w1 != 1) {
		 					errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee12"); 
		 					reasonNotFound = 3;
		 				}
		 				if (ABSDateUtils.compareSQLDates(date1, da1) < 0  || 
		 						ABSDateUtils.compareSQLDates(date1, di1) >= 0) {
		 					errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee13"); 
		 					reasonNotFound = 2;
		 				}
		 			}
 				}
	 				
 				// Reads the dialog link's SELECTABLE flag; "N" sets reason 4 and adds
 				// msgPDEmployee11.
 				if ((dialogCode != null) || (dialogCode1 != null)) {
	 	    		String newSql = "    select efd.SELECTABLE from EMPLOYEE, EMPLOYEEFUNCTIONDIALOG efd, DIALOGS d \n" +
 	    								   "   where EFD.EMPLOYEEFUNCTION_ID = EMPLOYEE.EMPLOYEEFUNCTION_ID \n" +
 	    								   "         AND efd.dialog_id = d.dialog_id and d.code = " 
 	    								       + ((dialogCode == null) ? dialogCode1 : dialogCode) +
 	    								   "          AND EMPLOYEE.EMPLOYEENUMBER = ? ";					            		

	 	    		if (stmt2 != null)
	 	    			stmt2.close();
	 	    		stmt2 = con.prepareStatement(newSql);
	 	    		stmt2.setObject(1, employeeNumberToSearchFor);
	 	    		rs2 = stmt2.executeQuery();
	 	    		if ( rs2.next() ) {
	 	    			String s = rs2.getString(1);
	 	    			
 		 				if ("N".equals(s)) {
 		 					errorMsg += "\n - " + getResourceBundle().getString("msgPDEmployee11"); 
 		 					reasonNotFound = 4;
 		 				}
	 	    		} 
 	 	    	}		 	        
 	        
	 	        
 			} else {// no employee with this number
				    // No employee with this number: the message is replaced rather than appended,
				    // and the reason is 1.
				    errorMsg = "\n - " + getResourceBundle().getString("msgPDEmployee1");
				 reasonNotFound = 1;
			}
 			// The warning is always thrown from here and then passed to the handler in the catch.
 			throw new WarningException(errorMsg, "", reasonNotFound);
 
 		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally { 
			try {
		        DbUtils.close(rs, stmt);
				if (rs2 != null)
					rs2.close();
				if (stmt2 != null)
					stmt2.close();
		    } catch (Exception e) {
		        ExceptionHandlerServer.handle(e);
		    } 
		}
		return al;
	}

	/**
	 * Convenience overload that includes employees with a mobile device.
	 */
	public ArrayList getRCDrivers(long plantID) throws ServerArchipelException {
		return getRCDrivers(plantID, true);
	}
	
	/**
	 * Employees of the plant whose number appears as DRIVERNUMBER on that plant's ROUTECONTROL
	 * rows. DISTINCT collapses drivers who have several route controls. When
	 * includeWebServiceTransfer is false, nvl treats a NULL device id as 0, so only employees with
	 * no device, or device id 0, remain. Only the ten selected columns are set on each Employee.
	 */
	public ArrayList getRCDrivers(long plantID, boolean includeWebServiceTransfer) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt=null;
		ResultSet rs=null;
		ArrayList al = null;  
  
		try {   
			String sqlStatement = 
					"select distinct EMPLOYEE_ID, EMPLOYEE.PLANT_ID, EMPLOYEENUMBER, NAME, SEARCHNAME, DATEACTIVE, DATEINACTIVE, " +
					"EMPLOYEE.SYSTEMUSER_ID, EMPLOYEE.TIMESTAMP, EMPLOYEE.PDANUMBER from EMPLOYEE, ROUTECONTROL " +
					"where EMPLOYEE.PLANT_ID = ? and EMPLOYEE.PLANT_ID = ROUTECONTROL.PLANT_ID and EMPLOYEE.EMPLOYEENUMBER = ROUTECONTROL.DRIVERNUMBER " +
					(includeWebServiceTransfer ? " " : " AND nvl(EMPLOYEE.MOBILEDEVICE_ID, 0) = 0 ") + " ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);

			rs = stmt.executeQuery();
 
			al = new ArrayList(rs.getFetchSize());
			while ( rs.next() ) { 
				Employee empl = new Employee(rs.getLong(1));
				empl.setPlant(new Plant(rs.getLong(2)));
				empl.setEmployeeNumber(rs.getLong(3));
				empl.setName(rs.getString(4));
				empl.setSearchName(rs.getString(5));
				empl.setDateActive(rs.getDate(6));
				empl.setDateInactive(rs.getDate(7));
				empl.setSystemUserID(rs.getLong(8));
				empl.setTimestamp(rs.getTimestamp(9));
				empl.setPDANumber(rs.getInt(10));
			
				al.add(empl);
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
            DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Driver of one route control, matched by plant and driver number, on the caller's connection.
	 * The first row wins; null is returned when none matches or after a handled exception.
	 */
	public Employee getRCDriver(Connection con, long rcID) throws ServerArchipelException {
 		PreparedStatement stmt=null;
		ResultSet rs=null;
		Employee driver = null;
  
		try {   
		
			String sqlStatement = 
			"select EMPLOYEE_ID, EMPLOYEE.PLANT_ID, EMPLOYEENUMBER, NAME, SEARCHNAME, DATEACTIVE,"+
						"         DATEINACTIVE, EMPLOYEE.SYSTEMUSER_ID, EMPLOYEE.TIMESTAMP, EMPLOYEE.PDANUMBER " +							
					" from EMPLOYEE, ROUTECONTROL " +
					" where ROUTECONTROL.ROUTECONTROL_ID = ? and" +
					"       EMPLOYEE.PLANT_ID = ROUTECONTROL.PLANT_ID and" + 
					"       EMPLOYEE.EMPLOYEENUMBER = ROUTECONTROL.DRIVERNUMBER ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, rcID);

			rs = stmt.executeQuery();
 			if (rs.next()) {
 				driver = new Employee(rs.getLong(1));
				driver.setPlant(new Plant(rs.getLong(2)));
				driver.setEmployeeNumber(rs.getLong(3));
				driver.setName(rs.getString(4));
				driver.setSearchName(rs.getString(5));
				driver.setDateActive(rs.getDate(6));
				driver.setDateInactive(rs.getDate(7));
				driver.setSystemUserID(rs.getLong(8));
				driver.setTimestamp(rs.getTimestamp(9));
				driver.setPDANumber(rs.getInt(10));
			} 
		} 
 		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
            DbUtils.close(rs, stmt);
		}

		return driver;
	} 

	/**
	 * Same lookup on the transaction's connection.
	 */
	public Employee getRCDriver(long rcID) throws ServerArchipelException {
 		return getRCDriver(Transaction.getConnection(), rcID);
	} 

	/**
	 * Maps criteria property names to SQL column expressions with case-sensitive comparisons. Any
	 * unknown name throws IllegalArgumentException, and a null property fails at the first equals
	 * call. "mobileDeviceCode" maps to the MD alias, which only the getCollection query defines.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("EMPLOYEE_ID")) { 
				return "EMPLOYEE.EMPLOYEE_ID"; 
		}
		if (property.equals("plant_id")) { 
				return "EMPLOYEE.PLANT_ID"; 
		}
		if (property.equals("mobiledevice_id")) { 
			return "EMPLOYEE.MOBILEDEVICE_ID"; 
		}
		if (property.equals("number")) { 
				return "EMPLOYEE.EMPLOYEENUMBER"; 
		}
		if (property.equals("name")) { 
				return "EMPLOYEE.NAME"; 
		}
		if (property.equals("searchname")) { 
				return "EMPLOYEE.SEARCHNAME"; 
		}
		if (property.equals("dateactive")) { 
				return "EMPLOYEE.DATEACTIVE"; 
		}
		if (property.equals("dateinactive")) { 
				return "EMPLOYEE.DATEINACTIVE"; 
		}
		if (property.equals("FUNCTION")) { 
				return "EMPLOYEEFUNCTION.EMPLOYEEFUNCTION_ID"; 
		}
		if (property.equals("FUNCTIONCODE")) { 
				return "EMPLOYEEFUNCTION.CODE"; 
		}
		if (property.equals("FUNCTIONDESC")) { 
				return "EMPLOYEEFUNCTION.DESCRIPTION"; 
		} 
		if (property.equals("WORKSPOT")) { 
			return "EMPLOYEE.WORKSPOT"; 
		}
		
		if (property.equals("EMPL_PHONENO")) { 
			return "EMPLOYEE.PHONENO"; 
		}
		if (property.equals("EMPL_MOBILENO")) { 
			return "EMPLOYEE.MOBILENO"; 
		}
		if (property.equals("EMPL_FAXNO")) { 
			return "EMPLOYEE.FAXNO"; 
		}
		if (property.equals("EMPL_EMAIL")) { 
			return "EMPLOYEE.EMAIL"; 
		}
		if (property.equals("EMPL_REMARK")) { 
			return "EMPLOYEE.REMARK"; 
		}
		if (property.equals("EMPL_POAPPROVALPINCODE")) { 
			return "EMPLOYEE.POAPPROVALPINCODE"; 
		}

		if ("systemuser".equals(property)) {
			return "EMPLOYEE.SYSTEMUSER"; 
		}
		if ("timestamp".equals(property)) {
			return "EMPLOYEE.TIMESTAMP"; 
		}
		if ("mobileDeviceCode".equals(property)) {
			return "MD.CODE"; 
		}
		if ("pdanumber".equals(property)) {
			return "EMPLOYEE.PDANUMBER";
		}
		throw new IllegalArgumentException("Wrong property : " + property); 
	}
 
    /**
     * Finds the plant of another employee with the same number, excluding employeeID itself. A
     * plantID above 0 restricts to that plant, and a workspotType of 0 restricts to WORKSPOT 1.
     * Placeholders are appended and bound under the same conditions, so their order always
     * matches. Example: plantID 0 and workspotType 0 bind number, employeeID, then 1. Returns the
     * first match's plant or null.
     */
    public Plant getPlantForEmployeeAndWorkspot(long plantID, long employeeNumber, int workspotType, long employeeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Plant plant = null;
        try {
        	String sqlStatement =
"select p.plant_id, p.code, p.name \n" + 
"from employee e, plant p \n" +
"where e.employeenumber = ? \n" +
"and e.plant_id=p.plant_id \n" +
" and e.employee_id <> ? \n" +
" " + ((plantID > 0) ? "      and e.plant_id = ? \n" : "") +
		((workspotType == 0) ? "      and e.workspot = ? " : "");
        	
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
        	stmt.setLong(idx++, employeeNumber);
        	stmt.setLong(idx++, employeeID);
        	if (plantID > 0)
        		stmt.setLong(idx++, plantID);
        	if (workspotType == 0)
            	stmt.setInt(idx++, 1);
 
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                plant = new Plant(rs.getLong(idx++));
                plant.setCode(rs.getString(idx++));
                plant.setName(rs.getString(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close(rs, stmt);
        }
        return plant;
    }
 
    /**
     * Existence check without the active-date window.
     */
    public boolean existsEmployeeForNumberAndPlant(long employeeNumber, long plantID) throws ServerArchipelException {
    	return existsEmployeeForNumberAndPlant(employeeNumber, plantID, false);
    }
    
    /**
     * True when at least one employee has this number in this plant. With checkActive, today's
     * date D must satisfy dateactive <= D and dateinactive > D. A handled exception yields false.
     */
    public boolean existsEmployeeForNumberAndPlant(long employeeNumber, long plantID, boolean checkActive) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Plant plant = null;
        try {
        	String sqlStatement =
" select 1 " + 
"   from employee e " +
" where e.employeenumber = ? " +
"    and e.plant_id = ? ";
            if (checkActive) {
            	sqlStatement += " and e.dateactive <= ? and e.dateinactive > ? ";
            }
            
        	stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
        	stmt.setLong(idx++, employeeNumber);
        	stmt.setLong(idx++, plantID);
            if (checkActive) {
            	// The same current date is bound to both bounds of the active window.
            	java.sql.Date sysDate = Date.valueOf(LocalDate.now());
        		stmt.setDate(idx++, sysDate);
        		stmt.setDate(idx++, sysDate);
            }
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        }finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Looks up an employee number across all plants but prefers the business unit's plant. decode
     * gives 0 for that plant and 1 for any other, and ORDER BY column 6 puts those rows first. The
     * first row is returned with id, number, name, decrypted pincode and function stub; null when
     * nothing matches.
     */
    public Employee getEmployeeForNumberAndPlantOfBU(long employeeNumber, long businessUnitID, boolean checkActive) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
 		Employee empl = null;
        try {
        	BusinessUnit bu = new BusinessUnit(businessUnitID);
 			// The business unit is loaded first because its plant id is the first bound value.
 			genericLoadInfo(bu);

        	String sqlStatement =
" select e.employee_id, e.employeenumber, e.name, e.poapprovalpincode, e.employeefunction_id, decode(e.plant_id, ?, 0, 1) a " + 
"   from employee e " +
"  where e.employeenumber = ? ";
            if (checkActive) {
            	sqlStatement += " and e.dateactive <= ? and e.dateinactive > ? ";
            }
            sqlStatement += " order by 6 ";
            
        	stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
        	stmt.setLong(idx++, bu.getPlant().getID());
        	stmt.setLong(idx++, employeeNumber);
        	
            if (checkActive) {
            	java.sql.Date sysDate = Date.valueOf(LocalDate.now());
        		stmt.setDate(idx++, sysDate);
        		stmt.setDate(idx++, sysDate);
            }
            
            rs = stmt.executeQuery();
            if (rs.next()) {
            	empl = new Employee(rs.getLong(1));
            	empl.setEmployeeNumber(rs.getLong(2));
            	empl.setName(rs.getString(3));
            	// The stored pincode is decrypted, and the sentinel maps back to null as in
            	// loadInfo.
            	String poApprovalPincode = ABSCripto.decryptPassword(rs.getString(4));
     			if (PDEmployee.NULL_PASSWORD.equals(poApprovalPincode))
     				poApprovalPincode = null;
    			empl.setPoApprovalPincode(poApprovalPincode);
    			empl.setEmployeeFunction(new EmployeeFunction(rs.getLong(5)));
            } 
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
         }finally {
            DbUtils.close(rs, stmt);
        }
        return empl;
    }
    
    /**
     * Returns an Employee carrying the given id even when no row exists; then number, name and
     * dates keep their defaults.
     */
    public Employee getEmployeeNameNumberDate(long employeeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
 		Employee empl = new Employee(employeeID);
        try {
        	String sqlStatement =
" select e.employeenumber, e.name, e.dateactive, e.dateinactive " + 
"   from employee e " +
"  where e.employee_id = ? ";
            
        	stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
        	stmt.setLong(idx++, employeeID);
            rs = stmt.executeQuery();
            if (rs.next()) {
            	empl.setEmployeeNumber(rs.getLong(1));
            	empl.setName(rs.getString(2));
            	empl.setDateActive(rs.getDate(3));
            	empl.setDateInactive(rs.getDate(4));
            } 
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
         }finally {
            DbUtils.close(rs, stmt);
        }
        return empl;
    }
     
    /**
     * Returns an employee id, or a negative code. It scans every employee with the number,
     * skipping rows whose plant differs and whose WORKSPOT is not 1. The first remaining row gives
     * -3 when theDate is outside its active dates, -4 when its dialog link is explicitly not
     * selectable, and otherwise its employee_id. -1 means no employee has the number, and -2 means
     * all were skipped. A handled exception also gives -1.
     */
    public long checkEmployeeDialog(String employeeNumber, long plantId, Date theDate, String dialogCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
    	ResultSet rs = null;
    	boolean atLeastOne = false;
    	try {
    		String sqlStatement =
" select e.employee_id, e.plant_id, e.workspot, e.dateactive, e.dateinactive , " +
"   ( case when 'N' = " + 
"        ( select efd.selectable " +
"         from employeefunctiondialog efd, dialogs d " +
"         where efd.employeefunction_id = e.employeefunction_id " +
"         and d.code = ? and d.dialog_id = efd.dialog_id " +
"       ) " +
"      then 0 else 1 end " +
"   ) " + 
" from employee e " +
" where e.employeenumber = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, dialogCode);
			// The employee number is bound as text here, unlike the numeric binds elsewhere in
			// this class.
			stmt.setString(2, employeeNumber);
			rs = stmt.executeQuery();
			while ( rs.next() ) { 
 				atLeastOne = true;
				if (rs.getLong(2) != plantId && rs.getLong(3) != 1)
					continue;
				if (ABSDateUtils.compareSQLDates(theDate, rs.getDate(4)) < 0  || 
						ABSDateUtils.compareSQLDates(theDate, rs.getDate(5)) >= 0) {
					return -3;
				}
				if (rs.getInt(6) == 0)
					return -4;
				else
				  return rs.getLong(1);
			}
			if (!atLeastOne)
				return -1;
			return -2;
	 	} catch (Exception e) {
	 		ExceptionHandlerServer.handle(e);
		}finally {
	              DbUtils.close(rs, stmt);
	    }
		return -1;
    }
    
    /**
     * This method supposed that the employee has only one language for all plants
     */
    public Language getEmployeeLanguage(long employeeID) throws ServerArchipelException {
    	long langID = -1;
    	
    	String sqlString =	
" SELECT P.LANGUAGE_ID  FROM EMPLOYEE EMP, PLANT P  WHERE EMP.PLANT_ID = P.PLANT_ID ";
    	
    	SelectionCriteria sc = new SelectionCriteria();
    	// The criteria names the aliased column directly and supplies the employee id, so the
    	// shared query is narrowed to that employee.
    	sc.addCondition("EMP.EMPLOYEE_ID", 1, Long.valueOf(employeeID), 9);
    	
    	// The first column value is converted with -1 as the fallback; -1 then produces a null
    	// Language.
    	langID = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
    	
    	return (langID != -1 ? new Language(langID) : null);
    }

    /**
     * This method return a String with the email address of the employee with the employeeNumber 
     * and the plantID
     */
	public String getEmployeeEmailAddressForEmpNumberAndPlant(
			long employeeNumber, long plantID) throws ServerArchipelException {
        // Returns the email of the first employee matching number and plant, or null when none
        // matches or after a handled exception.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String mailAddress = null;
        try {
        	String sqlStatement =
" select e.email\n" +
"  from employee e\n" +
" where e.employeenumber = ?\n" +
"   and e.plant_id = ?\n ";
            
        	stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
        	stmt.setLong(idx++, employeeNumber);
        	stmt.setLong(idx++, plantID);
            rs = stmt.executeQuery();
            if (rs.next()) {
            	mailAddress = rs.getString(1);
            } 
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return mailAddress;
         }finally {
            DbUtils.close(rs, stmt);
        }
        return mailAddress;
	}

	/**
	 * Returns a collection of employees who are registered as a
	 * SalesPerson for the given plant id and which are in the commissions
	 * view and within the date range
	 */
	public ArrayList<Employee> getAllEmployeeForCommissionReport(long plantID,
			String languageCode, Date minDate, Date maxDate) throws ServerArchipelException 
	{
        // Each Employee carries only number and name; no id is set. Both date bounds are
        // inclusive.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs=null;	
        ArrayList employeeList = new ArrayList();
        
        try{
	        String sqlStatement = 
		"SELECT DISTINCT V_COMM.EMPLOYEENUMBER,\n" +
		"                V_COMM.EMPLOYEENAME\n" +
		"  FROM V_COMMISSIONBYSALESPERSON V_COMM\n" +
		" WHERE ((V_COMM.PLANT_ID = ?))\n" +
		"   AND ((V_COMM.LANGUAGE_CODE = ?))\n" +
		"   AND ((V_COMM.ARTRANSACTIONDATE >= ?) AND (V_COMM.ARTRANSACTIONDATE <= ?))\n";
	        
	        stmt = con.prepareStatement(sqlStatement);
	        int idx = 1;
	        
	        // PLANT_ID
	        stmt.setLong(idx++, plantID);
	        
	        //LANGUAGE_CODE
	        stmt.setString(idx++, languageCode);
	        
	        //ARTRANSACTIONDATE >=
	        stmt.setDate(idx++, minDate);
	        
	        //ARTRANSACTIONDATE <=
	        stmt.setDate(idx++, maxDate);
	        
	        
	        rs=stmt.executeQuery();
	        while(rs.next())
	        {
	        	Employee empl = new Employee();
	        	empl.setEmployeeNumber(rs.getLong(1)); 
	        	empl.setName(rs.getString(2));
	        	employeeList.add(empl);
	        }
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return employeeList;
        }finally {
            DbUtils.close(rs, stmt);
        }
        
        return employeeList;
	}

	/**
	 * Uses today's date for the active window.
	 */
	public List<Employee> getAllReliefDriversForExportToPDA(Plant plant) throws SQLException
	{
		return getAllReliefDriversForExportToPDA(plant.getID(), Date.valueOf(LocalDate.now()));
	}

	/**
	 * @return all employees which are marked as relief drivers and active
	 */
	private List<Employee> getAllReliefDriversForExportToPDA(long plantID, Date date) throws SQLException
	{
		// No catch here: SQLException reaches the caller, while the finally block still closes
		// result set and statement.
		List<Employee> employees = new ArrayList();
        Connection con = Transaction.getConnection();
		
		// Relief drivers of the plant, plus all relief drivers with WORKSPOT 1, who are active on
		// the date: dateactive <= date and dateinactive > date.
		String sql = "select e.employee_id, e.employeenumber, e.name\n" +
	    "  from employee e\n" +
	    " where ((e.plant_id = ?) or\n" +
	    "       (e.workspot = 1))\n" +
	    "   and e.reliefdriver = 'Y'\n" +
	    "   and e.dateactive <= ?\n" +
	    "   and e.dateinactive > ?";    
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Employee emp = null;
   	try
      {
        stmt = con.prepareStatement(sql);
        stmt.setLong(1, plantID);
        stmt.setDate(2, date);
        stmt.setDate(3, date);
        rs = stmt.executeQuery();
        while (rs.next())
        {
          emp = new Employee(rs.getLong(1));
          emp.setEmployeeNumber(rs.getLong(2));
          emp.setName(rs.getString(3));
          employees.add(emp);
       	}       	
      }
      finally
      {
        DbUtils.close(rs, stmt);
      }
		return employees;
	}
	
	/**
	 * Employee linked from a SYSTEMUSER row, with id, number, name and email; null when there is
	 * no such user or link.
	 */
	public Employee getEmployeeForSystemUser(long systemUserID) throws ServerArchipelException 
	{
 		Employee employee = null;
		Connection con = Transaction.getConnection();
		String sql = 
		" select EM.EMPLOYEE_ID, EM.EMPLOYEENUMBER, EM.NAME, EM.EMAIL \n" +
		"  from EMPLOYEE EM, SYSTEMUSER SU \n" +
		" where EM.EMPLOYEE_ID = SU.EMPLOYEE_ID \n" +
		"   and SU.SYSTEMUSER_ID = ? ";
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, systemUserID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				int index = 1;
				employee = new Employee(rs.getLong(index++));
				employee.setEmployeeNumber(rs.getLong(index++));
				employee.setName(rs.getString(index++));
				// index is already 4 after three post-increments, so email is read from column 4.
				employee.setEmail(rs.getString(index));
			}
		}
		catch (Exception e)
		{

			ExceptionHandlerServer.handle(e);
 
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return employee;

	}

	/**
	 * Returns an Employee object which is the driver of the given route
	 */
	public Employee getDriverForRoute(long routeID) throws ServerArchipelException 
	{
		// The join also requires the employee's plant to equal the route's plant, so a driver from
		// another plant yields null.
		Connection con = Transaction.getConnection();

		PreparedStatement stmt=null;
		ResultSet rs=null;
		Employee driver = null;
  
		try 
		{   
			String sqlStatement =
		"select E.EMPLOYEE_ID, E.PLANT_ID, E.EMPLOYEENUMBER, E.NAME, E.SEARCHNAME " +
		"from EMPLOYEE E, ROUTE R " +
		"where R.ROUTE_ID = ? and " +
		"      E.PLANT_ID = R.PLANT_ID and " +
		"      E.EMPLOYEE_ID = R.DRIVER_ID";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeID);
 
			rs = stmt.executeQuery();
 			if (rs.next()) 
 			{
 				driver = new Employee( rs.getLong(1));
				driver.setPlant(  new Plant ( rs.getLong(2) ));
				driver.setEmployeeNumber ( rs.getLong(3) );
				driver.setName( rs.getString(4) );
				driver.setSearchName( rs.getString(5)); 
			} 
		} 
 		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		}
		finally 
		{
            DbUtils.close(rs, stmt);
		}

		return driver; 
	}
	
	/**
	 * Updates the employee identified by the given employeeID to inactive
	 */
	public void updateEmployeeToInactive(long employeeID) throws ServerArchipelException 
	{
	// Sets DATEINACTIVE to the database's sysdate while TIMESTAMP uses the application clock. The
	// audit user comes from getSysUserID. An id that matches no row updates nothing and raises no
	// error.
	Connection con = Transaction.getConnection();
	
		PreparedStatement stmt=null;

		try 
		{   
			String sqlStatement =
		"update EMPLOYEE\r\n" +
		"   set DATEINACTIVE = sysdate, TIMESTAMP = ?, SYSTEMUSER_ID = ?\r\n" +
		" where EMPLOYEE_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, getSysUserID());
			stmt.setLong(idx++, employeeID);
			
			stmt.executeUpdate();
		} 
 		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		}
		finally 
		{
            DbUtils.close(stmt);
		}
	}
	
	/**
	 * Service employee of one customer, found through a scalar subquery on CUSTOMER; null when the
	 * customer or its service employee is missing.
	 */
	public Employee getServiceEmployeeForCustomer (long customerID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
     	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	
        Employee empl = null;
        try {
    		
    		String sqlStatement = 
    				" select E.EMPLOYEE_ID, E.EMAIL, E.NAME " + 
    				" from EMPLOYEE E" +
    				" where E.EMPLOYEE_ID = (select C.SERVICEEMPLOYEE_ID from CUSTOMER C" +
    				                                                         " where C.CUSTOMER_ID = ?)";
 
    		stmt = con.prepareStatement(sqlStatement);  
    		stmt.setLong(1, customerID);
    		rs = stmt.executeQuery();
    		
    		if ( rs.next() ) {
    			empl = new Employee( rs.getLong(1) );
     			empl.setEmail(rs.getString(2));
    			empl.setName(rs.getString(3));
    		}

	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    }finally{
            DbUtils.close(rs, stmt);
		}
	    return empl;
	}
	
	/**
	 * Get the list of employees which contains a part of the name in their name
	 */
	public ArrayList<DTOEmployee> getEmployeesByName(String partialName) throws ServerArchipelException {
		// The stored name is upper-cased but the argument is bound as given. Letters in
		// partialName therefore match only when the caller passes them in upper case. Function
		// description and plant name come from scalar subqueries, so either is null when its row
		// is absent.
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	ArrayList<DTOEmployee> result = new ArrayList();
    	
    	try
    	{
    		String sqlStatement = 
    				"select E.EMPLOYEE_ID, " +
    				"       E.EMPLOYEENUMBER, " +
    				"       E.NAME, " +
    				"       (select EF.DESCRIPTION " +
    				"          from EMPLOYEEFUNCTION EF " + 
    				"         where EF.EMPLOYEEFUNCTION_ID = E.EMPLOYEEFUNCTION_ID), " +
    				"       (select P.NAME from PLANT P where P.PLANT_ID = E.PLANT_ID) " +
    				"  from EMPLOYEE E " +
    				" where UPPER(E.NAME) like '%'||?||'%'";
    		
    		stmt = con.prepareStatement(sqlStatement);
    		stmt.setString(1, partialName);
    		rs = stmt.executeQuery();
    		while (rs.next())
    		{
    			int index = 1;
    			DTOEmployee employee = new DTOEmployee(rs.getLong(index++));
    			employee.setNumber(rs.getLong(index++));
    			employee.setName(rs.getString(index++));
    			employee.setFunctionDesc(rs.getString(index++));
    			employee.setPlantName(rs.getString(index++));
    			result.add(employee);
    		}
     	}
    	catch (Exception e)
    	{
    		ExceptionHandlerServer.handle(e);
    	}
    	finally
    	{
    		DbUtils.close(rs, stmt);
    	}
    	
		return result;
	}

	/**
	 * Requires a route control ID and returns the ID of the employee who is associated
	 * If no employee could be found represented by -1
	 */
	public long getEmployeeIDFromRouteControl(long routeControlID) throws ServerArchipelException
	{
		// The join through ROUTETRANSACTION means a route control with no transactions yields -1
		// even when its driver exists.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long employeeID = -1;

		String sqlStatement = 
				"select distinct EM.EMPLOYEE_ID " +
				"  from ROUTETRANSACTION RT, ROUTECONTROL RC, EMPLOYEE EM " +
				" where RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
				"   and RC.DRIVERNUMBER = EM.EMPLOYEENUMBER " +
				"   and RC.PLANT_ID = EM.PLANT_ID " +
				"   and RC.ROUTECONTROL_ID = ? ";
		try
		{
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				employeeID = rs.getLong(1);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return employeeID;
	}
	
	public Employee getMinEmployee() throws ServerArchipelException
	{
		// Lowest employee id in the session's current plant whose DATEACTIVE is before today and
		// DATEINACTIVE on or after today. MIN without GROUP BY always returns one row, so with no
		// matching employee the NULL reads as 0 and an Employee with id 0 is returned, not null.
		Connection con = Transaction.getConnection();
	   		PreparedStatement stmt = null;
 	   		
	   		ResultSet rs = null;
	   		int
	   		index = 1;
		   	try {
				String sqlStatement = "select min(E.EMPLOYEE_ID)\r\n" +
				"  from EMPLOYEE E\r\n" +
				" where E.PLANT_ID = ?\r\n" +
		   		"   and E.DATEACTIVE < ?\r\n" +
		   		"   and E.DATEINACTIVE >= ?";
				stmt = con.prepareStatement(sqlStatement);
	   			stmt.setLong(index++, getSession().getCurrentPlantID()); 
	   			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
	   			stmt.setDate(index, Date.valueOf(LocalDate.now()));
	   			rs = stmt.executeQuery();
	   			if (rs.next())
	   			{
	   				return new Employee  (rs.getLong(1));
	   			}
	   		} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
	   		} finally {
				DbUtils.close(rs, stmt);
	   		}
		   	return null;
		}

	/**
	 * Returns the employee number of the service employee for the bill to customer
	 * of the given customer
	 */
	public String getServiceEmployeeNumberForBillToCustomer(long customerID) throws ServerArchipelException
	{
		// Follows the customer's DEBTOR_ID to the bill-to customer and returns its service
		// employee's number. It returns an empty string when nothing matches or after a handled
		// exception.
		Connection con = Transaction.getConnection();
	   		PreparedStatement stmt = null;
 	   		
	   		ResultSet rs = null;
		   	try {
				String sqlStatement = 
				"select E.EMPLOYEENUMBER\r\n" +
				"  from EMPLOYEE E, CUSTOMER C\r\n" +
				" where E.EMPLOYEE_ID = C.SERVICEEMPLOYEE_ID\r\n" +
				"   and C.CUSTOMER_ID =\r\n" +
				"       (select CU.DEBTOR_ID from CUSTOMER CU where CU.CUSTOMER_ID = ?)";
	   			stmt = con.prepareStatement(sqlStatement);
	   			stmt.setLong(1, customerID); 
	   			rs = stmt.executeQuery();
	   			if (rs.next())
	   			{
	   				return rs.getString(1);
	   			}
	   		} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
	   		} finally {
				DbUtils.close(rs, stmt);
	   		}
		   	return "";
	}

	/**
	 * Checks if the given employee is linked to a route control which is not fully settled
	 * that is settlementstatus !=3.
	 */
	public boolean isDriverForUnsettledRoute(long employeeID) throws ServerArchipelException
	{
		// Non-positive ids short-circuit to false without touching the database.
		if (employeeID <= 0)
		{
			return false;
		}
		
		Connection
		con = Transaction.getConnection();
		PreparedStatement
		stmt = null;
		ResultSet
		rs = null;
		
		try
		{
			// The match is on driver number alone, without comparing plants. ROWNUM = 1 stops
			// after the first hit, since only existence is needed.
			String
			sqlString =
			"select 1\r\n" +
			"  from ROUTECONTROL RC, EMPLOYEE E\r\n" +
			" where RC.SETTLEMENTSTATUS !=3\r\n" +
			"   and E.EMPLOYEE_ID = ?\r\n" +
			"   and RC.DRIVERNUMBER = E.EMPLOYEENUMBER\r\n" +
			"   and ROWNUM = 1";
			
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, employeeID);
			rs = stmt.executeQuery();
			return rs.next();
		
	   	} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
   		} finally {
			DbUtils.close(rs, stmt);
   		}
	   	
		return false;
	   	
	}

	/**
	 * This method should return with a single query all the needed employee data needed
	 * for allowing the operation of some dialogs.
	 * @return employee data needed for allowing the operation of specific dialogs
	 */
	public EmployeeAllowedInDialogDTO getEmployeeForNumberAndDialogCode(long employeeNumber, String dialogCode) throws ServerArchipelException
	{
		// The DTO is created up front and returned even when no employee matches, so callers get
		// default fields rather than null.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		EmployeeAllowedInDialogDTO employee = new EmployeeAllowedInDialogDTO();
		try
		{
			// The scalar subquery yields 1 when the employee's function is linked to the dialog
			// code and NULL otherwise. It ignores SELECTABLE, so any link counts.
			String sqlStatement = 
			"select E.EMPLOYEE_ID,\n" +
			"       E.DATEACTIVE,\n" +
			"       E.DATEINACTIVE,\n" +
			"       E.PLANT_ID,\n" +
			"       E.WORKSPOT,\n" +
			"       EF.ACTIVE,\n" +
			"       (select 1\n" +
			"          from EMPLOYEEFUNCTIONDIALOG EFD\n" +
			"          join DIALOGS D\n" +
			"            on EFD.DIALOG_ID = D.DIALOG_ID\n" +
			"           and EF.EMPLOYEEFUNCTION_ID = EFD.EMPLOYEEFUNCTION_ID\n" +
			"           and D.CODE = ?)\n" +
			"  from EMPLOYEE E\n" +
			"  join EMPLOYEEFUNCTION EF\n" +
			"    on E.EMPLOYEEFUNCTION_ID = EF.EMPLOYEEFUNCTION_ID\n" +
			" where E.EMPLOYEENUMBER = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, dialogCode);
			stmt.setLong(idx, employeeNumber);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				idx = 1;
				employee.setEmployeeID(rs.getLong(idx++));
				// Dates are converted to long values with ABSDateUtils.fromDateToLong before they
				// go into the DTO.
				employee.setEmployeeDateActive(ABSDateUtils.fromDateToLong(rs.getDate(idx++)));
				employee.setEmployeeDateInactive(ABSDateUtils.fromDateToLong(rs.getDate(idx++)));
				employee.setPlantID(rs.getLong(idx++));
				employee.setWorkspot(rs.getInt(idx++));
				employee.setEmployeeFunctionActive("Y".equalsIgnoreCase(rs.getString(idx++)));
				// getInt reads a NULL as 0, so a missing dialog link gives allowed = false.
				employee.setAllowedInDialog(rs.getInt(idx) > 0); 
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		} 
		return employee;
	}
	
}
