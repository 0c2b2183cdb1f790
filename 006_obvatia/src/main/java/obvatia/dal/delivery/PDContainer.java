/*
 * Reads and writes CONTAINER rows and their SECONDARYCONTAINER id codes over the JDBC connection
 * of the current Transaction, and turns them into Container objects or into the DTOs several
 * callers need. The overrides of PersistenceDelegate share one set of column orders. createOrStore
 * binds the insert and update statements built in the constructor. loadInfo and loadDetails fill a
 * Container from the single-row select. The create and store hooks keep a MatCarryUnit row and a
 * ContainerScan in step with the container's mat-carry flag. getCollection and
 * dynamicGetCollection turn SelectionCriteria into grid lists; the dynamic one reads a varying set
 * of columns described by getDBColumnNameByIndex and additionalColumnsByRowNum. The other methods
 * are single queries or updates keyed by container id, id code, packing note, stop or route
 * control, and they take stay and status ids from appServerCache.
 */
package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.ContainerTruckLoadDetailsDTO;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.MatCarryUnit;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dto.delivery.DTOContainer;
import obvatia.dto.pa.PAContainerDTO;
import obvatia.dto.ra.ContainerDTO;
import obvatia.dto.tla.TLAContainerDTO;
import obvatia.dto.tla.TLAContainerDeliveryDTO;
import obvatia.dto.tla.TLARouteStopOrderLineDTO;
import obvatia.dto.tla.TLAScannedContainersDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.SoilScannedContainerDTO;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDContainer extends PersistenceDelegate<Container> {

	/**
	 * Used by getCollection and getContainersDifferenceForDeliveryNote to turn a customer id into
	 * the id of that customer's container owner.
	 */
	private PDCustomer pdCustomer;
	
	/**
	 * Used by loadDetails to load the current distribution point, or the link variant for the last
	 * distribution point.
	 */
	private PDDistributionPoint pdDistributionPoint;
	
	/**
	 * Used by the store and create hooks to check, create and remove the MatCarryUnit row that
	 * follows the container's mat-carry flag.
	 */
	private PDMatCarryUnit pdMatCarryUnit;
	
	/**
	 * Stores the ContainerScan records written when a mat-carry unit is created (type 570) or
	 * removed (type 571).
	 */
	private PDContainerScan pdContainerScan;
	
	/**
	 * Supplies the route control's truck loading status. getContainersForRouteControlTLA uses it
	 * to force the to-do counts to zero.
	 */
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	
	/**
	 * Answers the hasModule checks that switch the MATTRANSPORT hooks and the TRUCKLOADASSISTANT
	 * truck details on or off.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


/*construction*/

	public PDContainer() {
	
		// The five statement texts are built once per instance. The bind order in createOrStore
		// and addContainersInBatch, and the read order in loadInfo, depend on the column lists in
		// these builders. A column added to one builder must therefore be added to its binder or
		// reader in the same position.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();	
		// This statement locks the row with select ... for update and returns its last writer and
		// timestamp.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();	
		
		// Each entry lists the dynamic column indexes from getDBColumnNameByIndex that its
		// trailing SQL expression helps to fill. For example, OWNERBUSINESSUNIT_ID is tagged with
		// 17, the column shown as nvl(ownerBU.DESCRIPTION, ownerCust.NAME). The position of an
		// entry matters: dynamicGetCollection reads extraColumns[0] to extraColumns[31] in exactly
		// this order, so entry 0 is the owner business unit id and entry 31 is actualSTAY.STAYNR.
		// Inserting or reordering entries shifts every later read.
		additionalColumnsByRowNum = new Object[][] {
								
			{17,"CONTAINER.OWNERBUSINESSUNIT_ID"}, {17,"ownerBU.CODE"}, {17,"ownerBU.DESCRIPTION"},
			{17,"CONTAINER.OWNERCUSTOMER_ID"}, {17,"ownerCust.NAME"},
			{18,19,28,29,"CONTAINER.LASTDISTRIBUTIONPOINT_LINK_ID"},
			{18,19,28,29,"DEPARTMENT_LINK.DEPARTMENT_LINK_ID"},
			{18,19,"CUSTOMER_LINK.CUSTOMER_LINK_ID"}, {18,"CUSTOMER_LINK.NAME"},
			{19,"CUSTOMER_LINK.CUSTOMERNUMBER"},
			{20,21,"CONTAINER.LASTBUSINESSUNIT_ID"},
			{20,"prevBU.CODE"}, {21,"prevBU.DESCRIPTION"},
			{22,23,30,31,"CONTAINER.DISTRIBUTIONPOINT_ID"},
			{22,23,30,31,"DISTRIBUTIONPOINT.DEPARTMENT_ID"},
			{22,23,"DEPARTMENT.CUSTOMER_ID"},
			{22,"CUSTOMER.NAME"}, {23,"CUSTOMER.CUSTOMERNUMBER"},
			{24,25,"BU.BUSINESSUNIT_ID"}, {24,"BU.CODE"}, {25,"BU.DESCRIPTION"},
			{26,"CONTAINER.PREVSTAY_ID"}, {26,"prevSTAY.FACTORYDESCRIPTION"},
			{27,"CONTAINER.STAY_ID"}, {27,"STAY.FACTORYDESCRIPTION"}, {27,"STAY_DESC.DESCRIPTION"},
			{28,"DEPARTMENT_LINK.DEPARTMENTNUMBER"}, {29,"DEPARTMENT_LINK.DESCRIPTION"},
			{30,"DEPARTMENT.DEPARTMENTNUMBER"}, {31,"DEPARTMENT.DESCRIPTION"},
			{16,"CONTAINER.CONTAINERTYPE_ID"}, {32,"actualSTAY.STAYNR"} 				
		};
		
	}		

	/**
	 * return all containers as ArrayList
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Runs getSQLSelectAll with optional criteria and maps each row to a Container with its
		// related codes, names and descriptions filled in. Columns are read by fixed positions 1
		// to 57, so the select list and these reads must stay in the same order.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = getSQLSelectAll();	
			long ownerCustomerID = 0;
			// The ownercustomer criterion is not a plain column filter. The given customer id is
			// replaced by the container owner that pdCustomer returns for it. The condition is
			// then removed from sc, which is the caller's object, so getSQLWhere does not render
			// it.
			if (sc != null && sc.getConditionForField("ownercustomer") != null) {
				long customerID = ((Long) sc.getConditionForField("ownercustomer").getValue()).longValue();
				ownerCustomerID = pdCustomer.getCustomerContainerOwner(customerID);
				sc.removeCondition(sc.getConditionForField("ownercustomer"));
			}
			
			// getSQLWhere gives null when there is nothing to filter. The base query already ends
			// inside a where clause, so any extra conditions are joined with AND.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			// An owner id of 0 or less adds no owner filter. A customer without a container owner
			// therefore gets results that are not filtered by owner at all.
			if (ownerCustomerID > 0) {
				sqlStatement = sqlStatement + " AND OWNERCUSTOMER_ID = " + ownerCustomerID;
			}
			// The owner id was appended as a number literal, so it takes no bind slot and does not
			// shift the parameter numbering below.
			stmt = con.prepareStatement(sqlStatement);
			// The literal text of getSQLSelectAll contains no placeholders, so the first two come
			// from its two getCFsDescription joins and take the session language. Criteria values
			// start at parameter 3.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());	
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null) {
				doBindVariables(3, stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity. It does not limit the rows
			// read.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Container container = new Container(rs.getLong(1));
				container.setPrimaryID(rs.getString(2));
				container.setContainerType(new ContainerType(rs.getLong(3)));
				container.setTareWeight(rs.getDouble(4));
				
				// getLong returns 0 for SQL NULL, so wasNull decides between a null reference and
				// a stub object that holds only the id. The same pattern repeats for every
				// nullable foreign key below.
				long ownerCustomerId = rs.getLong(5);
				if (rs.wasNull()) {
					container.setOwnerCustomer(null);
				} else {
					container.setOwnerCustomer(new Customer(ownerCustomerId));
				}
				
				long ownerBusinessUnitId = rs.getLong(6);
				if (rs.wasNull()) {
					container.setOwnerBusinessUnit(null);
				} else {
					container.setOwnerBusinessUnit(new BusinessUnit(ownerBusinessUnitId));
				}
				
				// USEDBYOTHERBU is a Y/N column. Anything other than "Y", including null, reads as
				// false.
				container.setUsedByOtherBU("Y".equals(rs.getString(7)));  
				// The stay needs no null check here. The trailing comma joins with STAY and
				// CONTAINERTYPE, together with their where conditions, drop containers that lack
				// either.
				container.setStay(new Stay(rs.getLong(8))); 
				
				long distributionPointId = rs.getLong(9);  
				if (rs.wasNull()) {
					container.setDistributionPoint(null);
				} else {
					container.setDistributionPoint(new DistributionPoint(distributionPointId));
				}
				
				long businessUnitId = rs.getLong(10);
				if (rs.wasNull()) {
					container.setBusinessUnit(null);
				} else {
					container.setBusinessUnit(new BusinessUnit(businessUnitId));
				}
				
				long prevStayId = rs.getLong(11); 
				if (rs.wasNull()) {
					container.setPrevStay(null);
				} else {
					container.setPrevStay(new Stay(prevStayId));
				}
				
				// Dates and timestamps come back as null when the column is empty, so no wasNull
				// check is needed for them.
				container.setStayChangeDate(rs.getTimestamp(12));
				container.setLastInScanDate(rs.getTimestamp(13));
				container.setLastOutScanDate(rs.getTimestamp(14));
				container.setLastDisinfectionDate(rs.getTimestamp(15));
				
				long lastDistributionPointId = rs.getLong(16); 
				if (rs.wasNull()) {
					container.setLastDistributionPoint(null);
				} else {
					container.setLastDistributionPoint(new DistributionPointLink(lastDistributionPointId));
				}
				
				long lastBusinessUnitId = rs.getLong(17);
				if (rs.wasNull()) {
					container.setLastBusinessUnit(null);
				} else {
					container.setLastBusinessUnit(new BusinessUnit(lastBusinessUnitId));
				}
				
				// Counters are read with getLong, so a null count becomes 0 on the object.
				container.setLastNoteNumber(rs.getLong(18));
				container.setNumberOfDesinfections(rs.getLong(19));
				container.setNumberOfShipments(rs.getLong(20));  
				container.setNumberOfDaysAtCustPrev(rs.getLong(21));
				container.setDateActive(rs.getDate(22));
				container.setDateInactive(rs.getDate(23));
				container.setSystemUserID(rs.getLong(24));
				container.setTimestamp(rs.getTimestamp(25)); 
				container.setSecondaryID(rs.getString(26));
				// Code and description go onto the ContainerType created from column 3. That
				// object always exists, for the same join reason as the stay.
				container.getContainerType().setCode(rs.getString(27));
				// The description is stored as a DescriptionObject under the session language,
				// alongside the code just set.
				container.getContainerType().addDescription(
						new DescriptionObject(' ' , getSession().getCurrentLanguage(), 
						rs.getString(28)));
				// Names and numbers of a related row are copied only when that relation's id
				// column was non-null above. For a missing relation the outer-joined columns are
				// null and are skipped.
				if (container.getOwnerCustomer() != null) {
					container.getOwnerCustomer().setNumber(rs.getLong(29));
					container.getOwnerCustomer().setName(rs.getString(30));
				}	
				if (container.getOwnerBusinessUnit() != null) {
					container.getOwnerBusinessUnit().setCode(rs.getString(31));
					container.getOwnerBusinessUnit().setDescription(rs.getString(32));
				}
				container.getStay().setFactoryDescription(rs.getString(33));
				container.getStay().addDescription(
						new DescriptionObject(' ' , getSession().getCurrentLanguage(), 
						rs.getString(34)));
				// The distribution point gets a Department and that department's Customer from
				// columns 37 to 42. This builds the chain container, distribution point,
				// department, customer from the DEPARTMENT and CUSTOMER outer joins.
				if (container.getDistributionPoint() != null) {
					container.getDistributionPoint().setDistributionPointNumber(rs.getLong(35));
					container.getDistributionPoint().setDescription(rs.getString(36));
					
					container.getDistributionPoint().setDepartment(new Department(rs.getLong(37)));
					container.getDistributionPoint().getDepartment().setNumber(rs.getLong(38));
					container.getDistributionPoint().getDepartment().setDescription(rs.getString(39));
					container.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(40)));
					container.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(41));
					container.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(42));
				}
				if (container.getPrevStay() != null) {
					container.getPrevStay().setFactoryDescription(rs.getString(43));
				}
				// The last distribution point is a link object. Columns 44 to 51 give it its own
				// DepartmentLink and CustomerLink chain from the *_LINK tables.
				if (container.getLastDistributionPoint() != null) {
					container.getLastDistributionPoint().setDistributionPointNumber(rs.getLong(44));
					container.getLastDistributionPoint().setDescription(rs.getString(45));
					container.getLastDistributionPoint().setDepartmentLink(new DepartmentLink(rs.getLong(46)));
					container.getLastDistributionPoint().getDepartmentLink().setDepartmentNumber(rs.getLong(47));
					container.getLastDistributionPoint().getDepartmentLink().setDescription(rs.getString(48));
					container.getLastDistributionPoint().getDepartmentLink().setCustomerLink(new CustomerLink(rs.getLong(49)));
					container.getLastDistributionPoint().getDepartmentLink()
								.getCustomerLink().setCustomerNumber(rs.getLong(50));
					container.getLastDistributionPoint().getDepartmentLink()
								.getCustomerLink().setName(rs.getString(51));
				}
				if (container.getBusinessUnit() != null) {
					container.getBusinessUnit().setCode(rs.getString(52));
					container.getBusinessUnit().setDescription(rs.getString(53));
				}
				if (container.getLastBusinessUnit() != null) {
					container.getLastBusinessUnit().setCode(rs.getString(54));
					container.getLastBusinessUnit().setDescription(rs.getString(55));
				}	
				// Packing status and mat-carry flag are the last two columns, 56 and 57.
				container.setPackingStatus(rs.getInt(56));
				container.setMatCarryAllowed(rs.getInt(57));
				al.add(container);
			}		
		} catch (SQLException e) {
			// SQL errors go to ExceptionHandlerServer.handle. If that returns normally, the method
			// returns the list as built so far, or null if the failure came before the list was
			// created.
			ExceptionHandlerServer.handle(e);
		} finally {
			// The finally block closes the result set and statement on every path. The connection
			// belongs to the Transaction and is not closed here.
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	@Override
	public String getDBColumnNameByIndex(int index) {
		// Maps a dynamic grid column index from 0 to 36 to the SQL expression selected for it.
		// dynamicGetCollection asks getVisibleColumns for 37 flags, one per case. Indexes 17 and
		// 27 show combined text through nvl, 33 and 34 are correlated counts that become booleans,
		// and any other index yields an empty string.
		switch(index) {
			case 0: return "CONTAINER.PRIMARYID";
			case 1: return "CONTAINER.TAREWEIGHT";
			case 2: return "CONTAINER.USEDBYOTHERBU";
			case 3: return "CONTAINER.STAYCHANGEDATE";
			case 4: return "CONTAINER.LASTINSCANDATE";
			case 5: return "CONTAINER.LASTOUTSCANDATE";
			case 6: return "CONTAINER.LASTDISINFECTIONDATE";
			case 7: return "CONTAINER.LASTNOTENUMBER";
			case 8: return "CONTAINER.NUMBEROFDISINFECTIONS";
			case 9: return "CONTAINER.NUMBEROFSHIPMENTS";
			case 10: return "CONTAINER.NUMBEROFDAYSATCUSTPREV";
			case 11: return "CONTAINER.DATEACTIVE";
			case 12: return "CONTAINER.DATEINACTIVE";
			case 13: return "SECONDARYCONTAINER.SECONDARYID";
			case 14: return "CONTAINER.SYSTEMUSER_ID";
			case 15: return "CONTAINER.TIMESTAMP";
			case 16: return "CONTAINERTYPE.CODE";
			case 17: return "nvl(ownerBU.DESCRIPTION, ownerCust.NAME)";
			case 18: return "CUSTOMER_LINK.NAME";
			case 19: return "CUSTOMER_LINK.CUSTOMERNUMBER";
			case 20: return "prevBU.CODE";
			case 21: return "prevBU.DESCRIPTION";
			case 22: return "CUSTOMER.NAME";
			case 23: return "CUSTOMER.CUSTOMERNUMBER";
			case 24: return "BU.CODE";
			case 25: return "BU.DESCRIPTION";
			case 26: return "prevSTAY.FACTORYDESCRIPTION";
			case 27: return "nvl(STAY_DESC.DESCRIPTION, STAY.FACTORYDESCRIPTION)";
			case 28: return "DEPARTMENT_LINK.DEPARTMENTNUMBER";
			case 29: return "DEPARTMENT_LINK.DESCRIPTION";
			case 30: return "DEPARTMENT.DEPARTMENTNUMBER";
			case 31: return "DEPARTMENT.DESCRIPTION";
			case 32: return "actualSTAY.STAYNR";
			// Counts the exchange-cart rows that have this container's id. dynamicGetCollection
			// treats a count above 0 as true, and the next case does the same for replacements.
			case 33: return "(select count(1) from EXCHANGECART EC where EC.EXCHANGECART_ID = CONTAINER.CONTAINER_ID)";
			case 34: return "(select count(1) from EXCHANGECARTREPLACEMENT ECR where ECR.CONTAINER_ID = CONTAINER.CONTAINER_ID)";
			case 35: return "CONTAINER.MATCARRYALLOWED";
			// MCU is the MATCARRYUNIT alias, which is outer-joined only in the FROM clause of
			// dynamicGetCollection.
			case 36: return "MCU.LOADSTATUS";
			default: return "";
		}
	}	

	/**
	 * return the selected containers as DTOs
	 */
	@Override
	public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Builds the FROM and WHERE text, then lets persistenceDelegateHelper.prepareDynamicSql
		// produce the statement that is run. Each row is mapped to a DTOContainer. When sc asks
		// for a count, the method instead returns a one-element list holding that count.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Container container = new Container();
		try {
			// Uses the same joins as getSQLSelectAll, plus actualSTAY, a second alias of STAY for
			// the stay number column, and MCU for the mat-carry load status. These aliases must
			// match the expressions in getDBColumnNameByIndex and additionalColumnsByRowNum.
			String sqlStatement = 
					" from CONTAINER " +
					" left outer join SECONDARYCONTAINER on (SECONDARYCONTAINER.CONTAINER_ID = CONTAINER.CONTAINER_ID) " +
					getCFsDescription("CONTAINER.STAY_ID", "STAY") +
					getCFsDescription("CONTAINER.CONTAINERTYPE_ID", "CONTAINERTYPE") +
					"left outer join CUSTOMER ownerCust ON (ownerCust.CUSTOMER_ID = CONTAINER.OWNERCUSTOMER_ID) " + 
					"left outer join BUSINESSUNIT ownerBU ON (ownerBU.BUSINESSUNIT_ID = CONTAINER.OWNERBUSINESSUNIT_ID) " +
					"left outer join DISTRIBUTIONPOINT_LINK ON (CONTAINER.LASTDISTRIBUTIONPOINT_LINK_ID = DISTRIBUTIONPOINT_LINK.DISTRIBUTIONPOINT_LINK_ID) " +
					" left outer join DEPARTMENT_LINK ON (DISTRIBUTIONPOINT_LINK.DEPARTMENT_LINK_ID = DEPARTMENT_LINK.DEPARTMENT_LINK_ID) " +
					"left outer join CUSTOMER_LINK ON (DEPARTMENT_LINK.CUSTOMER_LINK_ID = CUSTOMER_LINK.CUSTOMER_LINK_ID) " +
					"left outer join DISTRIBUTIONPOINT ON (CONTAINER.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID) " +
					" left outer join DEPARTMENT ON (DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID) " +
					"left outer join CUSTOMER ON (DEPARTMENT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) " +
					"left outer join STAY prevSTAY on (prevSTAY.STAY_ID = CONTAINER.PREVSTAY_ID)  " +
					"left outer join STAY actualSTAY on (actualSTAY.STAY_ID = CONTAINER.STAY_ID) " +
					"left outer join BUSINESSUNIT BU ON (BU.BUSINESSUNIT_ID = CONTAINER.BUSINESSUNIT_ID) " +
					"left outer join BUSINESSUNIT prevBU ON (prevBU.BUSINESSUNIT_ID = CONTAINER.LASTBUSINESSUNIT_ID) " + 
					"left outer join MATCARRYUNIT MCU on MCU.CONTAINER_ID = CONTAINER.CONTAINER_ID " +
					", STAY, CONTAINERTYPE " +
					" where CONTAINER.STAY_ID = STAY.STAY_ID and CONTAINER.CONTAINERTYPE_ID = CONTAINERTYPE.CONTAINERTYPE_ID ";

			String whereClause = getSQLWhere(sc);
			if (whereClause != null) {
				sqlStatement = sqlStatement + " and " + whereClause;
			}
			// columns holds one flag per getDBColumnNameByIndex case. extraColumns holds one flag
			// per additionalColumnsByRowNum entry, in entry order.
			boolean[] columns = getVisibleColumns(sc, 37);
			boolean[] extraColumns = getVisibleAdditionalColumns(sc);
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, "CONTAINER.CONTAINER_ID", "CONTAINER.CONTAINER_ID", 
					this);
			// The select list of the statement prepared here decides which columns the reads below
			// find, so the read order has to follow what prepareDynamicSql puts in it.
			stmt = con.prepareStatement(sqlToExecute);
			// The two language ids for the getCFsDescription joins come first. Criteria values
			// follow from position 3, and doBindRowLoadVariables binds whatever it needs after
			// that.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());	
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			if (whereClause != null) {
				doBindVariables(3, stmt, sc);
			}
			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			// In count mode the first column of the first row is the total; for example, 240
			// matching containers give the list [240]. If no row comes back, the loop below finds
			// nothing and an empty list is returned.
			if (isCountSelect(sc)) {
				if (rs.next()) {
					al.add(Long.valueOf(rs.getLong(1)));
					return al;
				}
			}
			// Columns are consumed in a fixed order: the container id, then every visible extra
			// entry in entry order, then every visible regular column in index order. Each block
			// advances idx even when the value is not stored, so later reads stay aligned.
			while (rs.next()) {
				int idx = 1;
				long id = rs.getLong(idx++);
				container = new Container(id);
				// An entry that holds an id decides whether the related object exists. A null id
				// leaves the relation null, and the code or name entries that follow then skip
				// their value but still advance idx.
				if (extraColumns[0]) {
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						container.setOwnerBusinessUnit(new BusinessUnit(id));	
					} else {
						container.setOwnerBusinessUnit(null);
					}
				}
				// The code is stored only when the owner business unit exists, but idx still moves
				// on so the next column is read from the right place.
				if (extraColumns[1]) {
					if (container.getOwnerBusinessUnit() != null) {
						container.getOwnerBusinessUnit().setCode(rs.getString(idx));
					}
					idx++;
				}
				if (extraColumns[2]) {
					if (container.getOwnerBusinessUnit() != null) {
						container.getOwnerBusinessUnit().setDescription(rs.getString(idx));
					}
					idx++;
				}
				if (extraColumns[3]) {
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						container.setOwnerCustomer(new Customer(id));
					} else {
						container.setOwnerCustomer(null);
					}
				}
				if (extraColumns[4]) {
					if (container.getOwnerCustomer() != null) {
						container.getOwnerCustomer().setName(rs.getString(idx));
					}
					idx++;
				}
				if (extraColumns[5]) {
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						container.setLastDistributionPoint(new DistributionPointLink(id));
					} else {
						container.setLastDistributionPoint(null);
					}
				}
				// The department link id is attached only when a last distribution point was read.
				// A null id clears the link.
				if (extraColumns[6]) {
					id = rs.getLong(idx++);
					if (container.getLastDistributionPoint() != null) {
						if (!rs.wasNull()) {
							container.getLastDistributionPoint().setDepartmentLink(new DepartmentLink(id));
						} else {
							container.getLastDistributionPoint().setDepartmentLink(null);
						}
					}
				}
				// Child values are attached only when every parent in the chain exists; otherwise
				// the column is stepped over.
				if (extraColumns[7]) {
					if (container.getLastDistributionPoint() != null &&
							container.getLastDistributionPoint().getDepartmentLink() != null) {
						container.getLastDistributionPoint().getDepartmentLink().setCustomerLink(
								new CustomerLink(rs.getLong(idx)));
					}	
					idx++;
				}
				if (extraColumns[8]) {
					if (container.getLastDistributionPoint() != null &&
							container.getLastDistributionPoint().getDepartmentLink() != null &&
							container.getLastDistributionPoint().getDepartmentLink().getCustomerLink() != null) {
						container.getLastDistributionPoint().getDepartmentLink().getCustomerLink().setName(rs.getString(idx));
					}	
					idx++;
				}
				if (extraColumns[9]) {
					if (container.getLastDistributionPoint() != null &&
							container.getLastDistributionPoint().getDepartmentLink() != null &&
							container.getLastDistributionPoint().getDepartmentLink().getCustomerLink() != null) {
						container.getLastDistributionPoint().getDepartmentLink().getCustomerLink().setCustomerNumber(rs.getLong(idx));
					}
					idx++;
				}
				// Entries 10 to 12 fill the last business unit, which is the prevBU alias, in the
				// same way as the owner business unit.
				if (extraColumns[10]) {
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						container.setLastBusinessUnit(new BusinessUnit(id));
					} else {
						container.setLastBusinessUnit(null);
					}
				}
				if (extraColumns[11]) {
					if (container.getLastBusinessUnit() != null) {
						container.getLastBusinessUnit().setCode(rs.getString(idx));
					}
					idx++;
				}
				if (extraColumns[12]) {
					if (container.getLastBusinessUnit() != null) {
						container.getLastBusinessUnit().setDescription(rs.getString(idx));
					}
					idx++;
				}
				// Entries 13 to 17 rebuild the current distribution point chain in order: point,
				// department, customer, customer name and customer number.
				if (extraColumns[13]) {
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						container.setDistributionPoint(new DistributionPoint(id));
					} else {
						container.setDistributionPoint(null);
					}
				}
				if (extraColumns[14]) {
					if (container.getDistributionPoint() != null) {
						container.getDistributionPoint().setDepartment(new Department(rs.getLong(idx)));
					}
					idx++;
				}
				if (extraColumns[15]) {
					if (container.getDistributionPoint() != null &&
							container.getDistributionPoint().getDepartment() != null) {
						container.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(idx)));
					}	
					idx++;
				}
				if (extraColumns[16]) {
					if (container.getDistributionPoint() != null &&
							container.getDistributionPoint().getDepartment() != null &&
							container.getDistributionPoint().getDepartment().getCustomer() != null) {
						container.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(idx));
					}
					idx++;
				}
				if (extraColumns[17]) {
					if (container.getDistributionPoint() != null &&
							container.getDistributionPoint().getDepartment() != null &&
							container.getDistributionPoint().getDepartment().getCustomer() != null) {
						container.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(idx));
					}	
					idx++;
				}
				// Entries 18 to 20 fill the current business unit, which is the BU alias.
				if (extraColumns[18]) {
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						container.setBusinessUnit(new BusinessUnit(id));
					} else {
						container.setBusinessUnit(null);
					}
				}
				if (extraColumns[19]) {
					if (container.getBusinessUnit() != null) {
						container.getBusinessUnit().setCode(rs.getString(idx));
					}
					idx++;
				}
				if (extraColumns[20]) {
					if (container.getBusinessUnit() != null) {
						container.getBusinessUnit().setDescription(rs.getString(idx));
					}
					idx++;
				}
				// Entries 21 and 22 give the previous stay. Entries 23 to 25 give the current stay
				// with its factory description and its description in the session language.
				if (extraColumns[21]) {
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						container.setPrevStay(new Stay(id));
					} else {
						container.setPrevStay(null);
					}
				}
				if (extraColumns[22]) {
					if (container.getPrevStay() != null) {
						container.getPrevStay().setFactoryDescription(rs.getString(idx));
					}
					idx++;
				}
				if (extraColumns[23]) {
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						container.setStay(new Stay(id));
					} else {
						container.setStay(null);
					}
				}
				if (extraColumns[24]) {
					if (container.getStay() != null) {
						container.getStay().setFactoryDescription(rs.getString(idx));
					}
					idx++;
				}
				if (extraColumns[25]) {
					if (container.getStay() != null) {
						container.getStay().addDescription(
								new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(idx)));
					}
					idx++;
				}
				// Entries 26 to 29 add numbers and descriptions to the department link and the
				// department created by entries 6 and 14.
				if (extraColumns[26]) {
					if (container.getLastDistributionPoint() != null &&
							container.getLastDistributionPoint().getDepartmentLink() != null) {
						container.getLastDistributionPoint().getDepartmentLink().setDepartmentNumber(rs.getLong(idx));
					}
					idx++;
				}
				if (extraColumns[27]) {
					if (container.getLastDistributionPoint() != null &&
							container.getLastDistributionPoint().getDepartmentLink() != null) {
						container.getLastDistributionPoint().getDepartmentLink().setDescription(rs.getString(idx));
					}
					idx++;
				}
				if (extraColumns[28]) {
					if (container.getDistributionPoint() != null &&
							container.getDistributionPoint().getDepartment() != null) {
							container.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx));
					}
					idx++;
				}
				if (extraColumns[29]) {
					if (container.getDistributionPoint() != null &&
							container.getDistributionPoint().getDepartment() != null) {
							container.getDistributionPoint().getDepartment().setDescription(rs.getString(idx));
					}
					idx++;
				}
				if (extraColumns[30]) {
					// Entry 30 replaces the container type with a stub holding only the id. The
					// code from column 16 is then set on that stub further down.
					container.setContainerType(new ContainerType(rs.getLong(idx++)));
				}
				
				// The stay number comes from actualSTAY. If entry 23 left no Stay object, a new
				// Stay is created just to hold the number.
				if (extraColumns[31]) {
					int stayNr = rs.getInt(idx++);
					if (container.getStay() == null) {
						Stay st = new Stay();
						st.setStayNr(stayNr);
						container.setStay(st);
					} else {
						container.getStay().setStayNr(stayNr);
					}
				}
				
				// Regular columns 0 to 16 are copied one by one in index order.
				if (columns[0]) { 
					container.setPrimaryID(rs.getString(idx++));
				}
				if (columns[1]) { 
					container.setTareWeight(rs.getDouble(idx++));
				}
				if (columns[2]) { 
					container.setUsedByOtherBU("Y".equals(rs.getString(idx++)));
				}
				if (columns[3]) { 
					container.setStayChangeDate(rs.getTimestamp(idx++));
				}
				if (columns[4]) { 
					container.setLastInScanDate(rs.getTimestamp(idx++));
				}
				if (columns[5]) { 
					container.setLastOutScanDate(rs.getTimestamp(idx++));
				}
				if (columns[6]) { 
					container.setLastDisinfectionDate(rs.getTimestamp(idx++));
				}
				if (columns[7]) { 
					container.setLastNoteNumber(rs.getLong(idx++));
				}
				if (columns[8]) { 
					container.setNumberOfDesinfections(rs.getLong(idx++));
				}
				if (columns[9]) { 					 
					container.setNumberOfShipments(rs.getLong(idx++));
				}
				if (columns[10]) { 
					container.setNumberOfDaysAtCustPrev(rs.getLong(idx++));
				}
				if (columns[11]) { 
					container.setDateActive(rs.getDate(idx++));
				}
				if (columns[12]) { 
					container.setDateInactive(rs.getDate(idx++));
				}
				if (columns[13]) { 
					container.setSecondaryID(rs.getString(idx++));
				}
				if (columns[14]) { 
					container.setSystemUserID(rs.getLong(idx++));
				}
				if (columns[15]) { 
					container.setTimestamp(rs.getTimestamp(idx++)); 
				}
				// Column 16 writes its code onto the ContainerType created from extra entry 30.
				if (columns[16]) { 
					container.getContainerType().setCode(rs.getString(idx++));
				}
				// Columns 17 to 32 were already filled through the extra entries tagged with their
				// index, so here idx only steps over them. Example with columns 0, 17 and 35
				// visible and extras 0 to 4: idx 1 is the id, 2 to 6 are the owner extras, 7 is
				// the primary id, 8 is column 17 (skipped) and 9 is the mat-carry flag.
				for (int i = 17; i < 33; i++) {
					if (columns[i]) {
						idx++;
					}
				}
				// The exchange-cart counts become flags: any count above 0 means true.
				if (columns[33]) {
					container.setExchangeCart(rs.getInt(idx++) > 0);
				}
				if (columns[34]) {
					container.setExchangeCartReplacement(rs.getInt(idx++) > 0);
				}
				if (columns[35]) {
					container.setMatCarryAllowed(rs.getInt(idx++));
				}
				if (columns[36]) {
					// This is the last column read, so idx needs no further increment.
					container.setMatCarryLoadStatus(rs.getInt(idx));
				}
				// Each row is converted into a DTO in the session language rather than returned as
				// a Container.
				al.add(DTOContainer.fromContainerToDTO(container, getSession().getCurrentLanguage()));
			}		
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}	
	
	/**
	 * read a container from db
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, Container po) throws Exception {
		// Binds the container id into LOAD and fills the passed Container in place. The columns
		// are read in exactly the order of getSQLSelectOneRecord.
		int index = 1;
		ResultSet rs = null;
		try {
			Container container = po;
			stmt.setLong(index, container.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Reading starts at column 2 because column 1 is CONTAINER_ID, which the object
				// already holds.
				index = 2;
				container.setPrimaryID(rs.getString(index++));
				long containerTypeId = rs.getLong(index++);
				// LOAD has no join on CONTAINERTYPE or STAY, so both ids can come back null here
				// and are checked.
				if (rs.wasNull()) {
					container.setContainerType(null);
				} else {
					container.setContainerType(new ContainerType(containerTypeId));
				}
				container.setTareWeight(rs.getDouble(index++));
				long ownerCustomerId = rs.getLong(index++);
				if (rs.wasNull()) {
					container.setOwnerCustomer(null);
				} else {
					container.setOwnerCustomer(new Customer(ownerCustomerId));
				}
				
				long ownerBusinessUnitId = rs.getLong(index++);
				if (rs.wasNull()) {
					container.setOwnerBusinessUnit(null);
				} else {
					container.setOwnerBusinessUnit(new BusinessUnit(ownerBusinessUnitId));
				}
				container.setUsedByOtherBU("Y".equals(rs.getString(index++)));	
				long stayId = rs.getLong(index++); 
				if (rs.wasNull()) {
					container.setStay(null);
				} else {
					container.setStay(new Stay(stayId));
				}
				
				long distributionPointId = rs.getLong(index++);
				if (rs.wasNull()) {
					container.setDistributionPoint(null);
				} else {
					container.setDistributionPoint(new DistributionPoint(distributionPointId));
				}
				
				long businessUnitId = rs.getLong(index++);
				if (rs.wasNull()) {
					container.setBusinessUnit(null);
				} else {
					container.setBusinessUnit(new BusinessUnit(businessUnitId));
				}
				
				long prevStayId = rs.getLong(index++);
				if (rs.wasNull()) {
					container.setPrevStay(null);
				} else {
					container.setPrevStay(new Stay(prevStayId));
				}
				
				container.setStayChangeDate(rs.getTimestamp(index++));
				container.setLastInScanDate(rs.getTimestamp(index++));
				container.setLastOutScanDate(rs.getTimestamp(index++));
				container.setLastDisinfectionDate(rs.getTimestamp(index++));
				
				long lastDistributionPointId = rs.getLong(index++);
				if (rs.wasNull()) {
					container.setLastDistributionPoint(null);
				} else {
					container.setLastDistributionPoint(new DistributionPointLink(lastDistributionPointId));
				}
				
				long lastBusinessUnitId = rs.getLong(index++);
				if (rs.wasNull()) {
					container.setLastBusinessUnit(null);
				} else {
					container.setLastBusinessUnit(new BusinessUnit(lastBusinessUnitId));
				}
				container.setLastNoteNumber(rs.getLong(index++));
				container.setNumberOfDesinfections(rs.getLong(index++));
				container.setNumberOfShipments(rs.getLong(index++));
				container.setNumberOfDaysAtCustPrev(rs.getLong(index++));
				container.setDateActive(rs.getDate(index++));
				container.setDateInactive(rs.getDate(index++));
				// In this select the packing status and mat-carry flag come before SYSTEMUSER_ID
				// and TIMESTAMP. In getSQLSelectAll they come at the end instead.
				container.setPackingStatus(rs.getInt(index++));
				container.setMatCarryAllowed(rs.getInt(index++));
				container.setSystemUserID(rs.getLong(index++));
				container.setTimestamp(rs.getTimestamp(index++)); 
			} else {
				// A missing row raises NoDataFoundException, so the method either fills the object
				// or throws. It never leaves the object half empty.
				throw new NoDataFoundException("No data found while searching in table CONTAINER for id " + container.getID(), "");
			}
		} finally {
			// Only the result set is closed. The statement belongs to the caller that passed it
			// in.
			if (rs != null) rs.close();	
		}
	}
	
	/**
	 * load info recursively from other persistent delegates
	 * @throws ServerArchipelException 
	 */
	@Override
	public void loadDetails(Container po) throws ServerArchipelException {
		// Fills in everything LOAD left as bare ids. It reads the secondary id from
		// SECONDARYCONTAINER and loads each related object through genericLoadInfo or
		// pdDistributionPoint. With the TRUCKLOADASSISTANT module it also adds the truck of the
		// container's newest scan.
		Container container = po;
		container.setSecondaryID(getSecondaryID(container.getID()));
		if (container.getOwnerCustomer() != null) {
			genericLoadInfo(container.getOwnerCustomer());
		}
		if (container.getOwnerBusinessUnit() != null) {
			genericLoadInfo(container.getOwnerBusinessUnit());
		}
		if (container.getBusinessUnit() != null) {
			genericLoadInfo(container.getBusinessUnit());
		}
		if (container.getLastBusinessUnit() != null) {
			genericLoadInfo(container.getLastBusinessUnit());
		}
		if (container.getDistributionPoint() != null) {
			pdDistributionPoint.loadRelatedInfo(container.getDistributionPoint());
		}
		if (container.getLastDistributionPoint() != null) {
			pdDistributionPoint.loadRelatedInfoLink(container.getLastDistributionPoint());
		}
		genericLoadInfo(container.getStay());
		if (container.getPrevStay() != null) {
			genericLoadInfo(container.getPrevStay());
		}
		genericLoadInfo(container.getContainerType());
		// getContainerTruckLoadDetailsByContainerID returns null unless the newest scan has the
		// transaction type it checks. The details can therefore stay null even when the module is
		// present.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.TRUCKLOADASSISTANT)) {
			container.setContainerTruckLoadDetailsDTO(getContainerTruckLoadDetailsByContainerID(container.getID()));
		}
	}

	
	/**
	 * used internally both for create and store operations
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		// Shared binder for CREATE and STORE. Both statements list the same 26 data columns in the
		// same order, so one sequence of binds serves both. Create puts the new CONTAINER_ID first
		// and store puts the container id last for the where clause, so each uses 27 parameters.
		long id = 0;
		int index = 1;
		Container container = (Container) po;
		
		if (createOperation) {
			try {
				// The new id comes from getTableNextID and is written back to the object before
				// binding, so the caller sees the id that was inserted. A failure there is
				// rethrown as an SQLException with a localized message and the original cause.
				id = getTableNextID(Transaction.getConnection(), "CONTAINER");	
			} catch(Exception ex) { 
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			container.setID(id);
			stmt.setLong(index, container.getID());
			index++;
		}
		stmt.setString(index++, container.getPrimaryID());
		
		// Each optional reference is bound as a NUMERIC null when it is missing, otherwise as its
		// id. index is advanced after the if/else so both branches use the same slot.
		if (container.getContainerType() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, container.getContainerType().getID());
		}
		index++;
		
		stmt.setDouble(index++, container.getTareWeight());
		
		if (container.getOwnerCustomer() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, container.getOwnerCustomer().getID());
		}
		index++;
		
		if (container.getOwnerBusinessUnit() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, container.getOwnerBusinessUnit().getID());
		}
		index++;
		
		// The boolean is stored as the Y/N text that the readers compare with "Y".
		stmt.setString(index++, container.isUsedByOtherBU() ? "Y" : "N");
		
		if (container.getStay() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, container.getStay().getID());
		}
		index++;
		
		if (container.getDistributionPoint() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, container.getDistributionPoint().getID());
		}
		index++;
		
		if (container.getBusinessUnit() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, container.getBusinessUnit().getID());
		}
		index++;
		
		if (container.getPrevStay() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, container.getPrevStay().getID());
		}
		index++;
		
		stmt.setTimestamp(index++, container.getStayChangeDate());
		stmt.setTimestamp(index++, container.getLastInScanDate());
		
		stmt.setTimestamp(index++, container.getLastOutScanDate());
		stmt.setTimestamp(index++, container.getLastDisinfectionDate());
		
		if (container.getLastDistributionPoint() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, container.getLastDistributionPoint().getID());
		}
		index++;
		
		if (container.getLastBusinessUnit() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, container.getLastBusinessUnit().getID());
		}
		index++;
		
		stmt.setLong(index++, container.getLastNoteNumber());
		stmt.setLong(index++, container.getNumberOfDesinfections());
		stmt.setLong(index++, container.getNumberOfShipments());
		stmt.setLong(index++, container.getNumberOfDaysAtCustPrev());
		stmt.setDate(index++, container.getDateActive());
		stmt.setDate(index++, container.getDateInactive());
		stmt.setInt(index++, container.getPackingStatus());
		stmt.setInt(index++, container.getMatCarryAllowed());
		// SYSTEMUSER_ID and TIMESTAMP come from the caller's user id and the current time, not
		// from the object.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		
		// Only store binds the trailing where parameter. On create, index already points past the
		// last column.
		if (!createOperation) {
			stmt.setLong(index, po.getID());
		}
		stmt.execute();
		// Returns the new id on create and 0 on store.
		return id;
	}
	
	/**
	 * override PersistenceDelegate method create() because before performing create operation
	 * we must set the nextID of the table in the container object
	 */
	@Override
	public long create(PreparedStatement stmt, Container po, long sysUserID) throws Exception {
		// Delegates with createOperation true. The returned id is the same one already set on po.
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	/**
	 * store the container
	 */
	@Override
	public void store(PreparedStatement stmt, Container po, long sysUserID) throws Exception {
		// Delegates with createOperation false, so the update targets po.getID().
		createOrStore(stmt, po, sysUserID, false);
	}
	
	@Override
	protected void actionsBeforeStorePO(Container container) throws ServerArchipelException {
		// With the MATTRANSPORT module, the flag on the object is compared with the stored flag
		// read by getMatCarryAllowedForContainer. When the stored value is 1 and the object's
		// value is 0, the stay is replaced by the one the cache returns for 2 and 10. Example:
		// stored 1 and object 0 replaces the stay; stored 0, or object 1, leaves it unchanged.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.MATTRANSPORT)) {
			if (container.getMatCarryAllowed() == 0 && getMatCarryAllowedForContainer(container.getID()) == 1) {
				container.setStay(new Stay(appServerCache.getStayID(2, 10, Locale.getDefault())));
			}
		}
	}
	
	@Override
	protected void actionsAfterStorePO(Container container) throws ServerArchipelException {
		// Keeps the MatCarryUnit row in step with the stored flag. Flag 1 without a unit creates
		// one and records a scan of transaction type 570. Flag 0 with a unit removes it and
		// records type 571. When flag and unit already agree nothing happens, so repeated stores
		// write no duplicate units or scans.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.MATTRANSPORT)) {
			boolean existsMatCarryUnit = pdMatCarryUnit.existsMatCarryUnitForContainerID(container.getID());
			
			if (container.getMatCarryAllowed() == 1 && !existsMatCarryUnit) {
				createMatCarryUnit(container);
				createContainerScan(container, 570);
			}
			if (container.getMatCarryAllowed() == 0 && existsMatCarryUnit) {
				pdMatCarryUnit.remove(container.getID());
				createContainerScan(container, 571);
			}
		}
	}
	
	@Override
	protected void actionsAfterCreatePO(Container container) throws ServerArchipelException {
		// A new container has no unit yet, so flag 1 directly creates the unit and the 570 scan.
		// This hook makes no module check.
		if (container.getMatCarryAllowed() == 1) {
			createMatCarryUnit(container);
			createContainerScan(container, 570);
		}
	}
	
	private void createMatCarryUnit(Container container) throws ServerArchipelException {
		// The unit takes the container's id and starts with usage and usedByApp both at 0.
		MatCarryUnit matCarryUnit = new MatCarryUnit(container.getID());
		matCarryUnit.setUsage(0);
		matCarryUnit.setUsedByApp(0);
		pdMatCarryUnit.create(matCarryUnit);
	}
	
	private void createContainerScan(Container container, long transactionType) throws ServerArchipelException {
		// The container builds the scan itself from the current user session and the given
		// transaction type; pdContainerScan then stores it.
		ContainerScan containerScan = container.makeScan(getSession().toUserSession(), transactionType);
		pdContainerScan.create(containerScan);
	}
	
	private static String getSQLSelectAll() {
		// Returns 57 columns whose positions getCollection reads one by one. The outer joins bring
		// in names and descriptions for optional relations. The trailing comma joins with STAY and
		// CONTAINERTYPE, with their where conditions, make those two required. The text ends
		// inside a where clause, so callers append further conditions with AND.
		return "select CONTAINER.CONTAINER_ID, " +
				"PRIMARYID, CONTAINER.CONTAINERTYPE_ID, TAREWEIGHT, " + 
				" OWNERCUSTOMER_ID, " +  
				"OWNERBUSINESSUNIT_ID, " +
				"USEDBYOTHERBU, CONTAINER.STAY_ID, " + 
				" CONTAINER.DISTRIBUTIONPOINT_ID, CONTAINER.BUSINESSUNIT_ID, CONTAINER.PREVSTAY_ID, " +
				"STAYCHANGEDATE, " + 
				" LASTINSCANDATE, LASTOUTSCANDATE, LASTDISINFECTIONDATE, " +
				"LASTDISTRIBUTIONPOINT_LINK_ID, " +
				" LASTBUSINESSUNIT_ID, LASTNOTENUMBER, NUMBEROFDISINFECTIONS, NUMBEROFSHIPMENTS, " + 
				" NUMBEROFDAYSATCUSTPREV, " +
				"CONTAINER.DATEACTIVE, CONTAINER.DATEINACTIVE, CONTAINER.SYSTEMUSER_ID, " + 
				" CONTAINER.TIMESTAMP, SECONDARYID, " + 
				" CONTAINERTYPE.CODE, CONTAINERTYPE_DESC.DESCRIPTION, " +
				" ownerCust.CUSTOMERNUMBER, ownerCust.NAME, " + 
				" ownerBU.CODE, ownerBU.DESCRIPTION, " +
				" STAY.FACTORYDESCRIPTION, STAY_DESC.DESCRIPTION, " +
				" DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER, DISTRIBUTIONPOINT.DESCRIPTION, " +
				" DEPARTMENT.DEPARTMENT_ID, DEPARTMENT.DEPARTMENTNUMBER, DEPARTMENT.DESCRIPTION, " +
				" CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, " +
				" prevSTAY.FACTORYDESCRIPTION, " + 
				" DISTRIBUTIONPOINT_LINK.DISTRIBUTIONPOINTNUMBER, DISTRIBUTIONPOINT_LINK.DESCRIPTION, " +
				" DEPARTMENT_LINK.DEPARTMENT_LINK_ID, DEPARTMENT_LINK.DEPARTMENTNUMBER, " +
				"DEPARTMENT_LINK.DESCRIPTION, " +
				" CUSTOMER_LINK.CUSTOMER_LINK_ID, CUSTOMER_LINK.CUSTOMERNUMBER, CUSTOMER_LINK.NAME," +
				" BU.CODE, BU.DESCRIPTION, " +
				" prevBU.CODE, prevBU.DESCRIPTION, CONTAINER.PACKINGSTATUS, CONTAINER.MATCARRYALLOWED " +
				"from CONTAINER " +
				" left outer join SECONDARYCONTAINER on (SECONDARYCONTAINER.CONTAINER_ID = CONTAINER.CONTAINER_ID) " +
				getCFsDescription("CONTAINER.STAY_ID", "STAY") +
				getCFsDescription("CONTAINER.CONTAINERTYPE_ID", "CONTAINERTYPE") +
				"left outer join CUSTOMER ownerCust ON (ownerCust.CUSTOMER_ID = CONTAINER.OWNERCUSTOMER_ID) " + 
				"left outer join BUSINESSUNIT ownerBU ON (ownerBU.BUSINESSUNIT_ID = CONTAINER.OWNERBUSINESSUNIT_ID) " +
				"left outer join DISTRIBUTIONPOINT_LINK ON (CONTAINER.LASTDISTRIBUTIONPOINT_LINK_ID = DISTRIBUTIONPOINT_LINK.DISTRIBUTIONPOINT_LINK_ID) " +
				" left outer join DEPARTMENT_LINK ON (DISTRIBUTIONPOINT_LINK.DEPARTMENT_LINK_ID = DEPARTMENT_LINK.DEPARTMENT_LINK_ID) " +
				"left outer join CUSTOMER_LINK ON (DEPARTMENT_LINK.CUSTOMER_LINK_ID = CUSTOMER_LINK.CUSTOMER_LINK_ID) " +
				"left outer join DISTRIBUTIONPOINT ON (CONTAINER.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID) " +
				" left outer join DEPARTMENT ON (DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID) " +
				"left outer join CUSTOMER ON (DEPARTMENT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) " +
				"left outer join STAY prevSTAY on (prevSTAY.STAY_ID = CONTAINER.PREVSTAY_ID) " +
				"left outer join BUSINESSUNIT BU ON (BU.BUSINESSUNIT_ID = CONTAINER.BUSINESSUNIT_ID) " +
				"left outer join BUSINESSUNIT prevBU ON (prevBU.BUSINESSUNIT_ID = CONTAINER.LASTBUSINESSUNIT_ID) " +
				", STAY, CONTAINERTYPE " +
				" where CONTAINER.STAY_ID = STAY.STAY_ID and CONTAINER.CONTAINERTYPE_ID = CONTAINERTYPE.CONTAINERTYPE_ID ";
	}
	
	private static String getSQLSelectOneRecord() {
		// Select list for LOAD. Its order, ending with PACKINGSTATUS, MATCARRYALLOWED,
		// SYSTEMUSER_ID and TIMESTAMP, is what loadInfo reads, and its single placeholder is the
		// container id.
		return "select CONTAINER_ID, " +
				"PRIMARYID, CONTAINERTYPE_ID, TAREWEIGHT, OWNERCUSTOMER_ID, " +
				"OWNERBUSINESSUNIT_ID, USEDBYOTHERBU, STAY_ID, " +
				"DISTRIBUTIONPOINT_ID, BUSINESSUNIT_ID, PREVSTAY_ID, STAYCHANGEDATE, " +
				"LASTINSCANDATE, LASTOUTSCANDATE, LASTDISINFECTIONDATE, LASTDISTRIBUTIONPOINT_LINK_ID, " +
				"LASTBUSINESSUNIT_ID, LASTNOTENUMBER, NUMBEROFDISINFECTIONS, NUMBEROFSHIPMENTS, " +
				"NUMBEROFDAYSATCUSTPREV, DATEACTIVE, DATEINACTIVE, PACKINGSTATUS, MATCARRYALLOWED, SYSTEMUSER_ID, " +  
				" TIMESTAMP from CONTAINER where CONTAINER_ID = ?";
	}
	
	private static String getSQLInsert() {
		// The column order here sets the bind order in createOrStore and addContainersInBatch.
		// getParams(27) matches the 27 columns listed.
		return "insert into CONTAINER (CONTAINER_ID, PRIMARYID, CONTAINERTYPE_ID, " + 
			"TAREWEIGHT, OWNERCUSTOMER_ID, OWNERBUSINESSUNIT_ID, USEDBYOTHERBU, STAY_ID, " + 
			"DISTRIBUTIONPOINT_ID, BUSINESSUNIT_ID, PREVSTAY_ID, STAYCHANGEDATE, " +
			"LASTINSCANDATE, LASTOUTSCANDATE, LASTDISINFECTIONDATE, " +
			"LASTDISTRIBUTIONPOINT_LINK_ID, LASTBUSINESSUNIT_ID, " +
			"LASTNOTENUMBER, NUMBEROFDISINFECTIONS, NUMBEROFSHIPMENTS, " +
			"NUMBEROFDAYSATCUSTPREV, DATEACTIVE, DATEINACTIVE, PACKINGSTATUS, MATCARRYALLOWED, SYSTEMUSER_ID, TIMESTAMP ) values ( " + 
			getParams(27) + " )";
	}
	
	private static String getSQLUpdate() {
		// Uses the same data columns in the same order as the insert, without CONTAINER_ID. The
		// container id is the 27th parameter, in the where clause.
		return "update CONTAINER set PRIMARYID = ?, CONTAINERTYPE_ID = ?, TAREWEIGHT = ?, " + 
		"OWNERCUSTOMER_ID = ?, OWNERBUSINESSUNIT_ID = ?, USEDBYOTHERBU = ?, " + 
		"STAY_ID = ?, DISTRIBUTIONPOINT_ID = ?, BUSINESSUNIT_ID = ?, PREVSTAY_ID = ?, " + 
		"STAYCHANGEDATE = ?, LASTINSCANDATE = ?, LASTOUTSCANDATE = ?, " + 
		"LASTDISINFECTIONDATE = ?, LASTDISTRIBUTIONPOINT_LINK_ID = ?, LASTBUSINESSUNIT_ID = ?, " + 
		"LASTNOTENUMBER = ?, NUMBEROFDISINFECTIONS = ?, NUMBEROFSHIPMENTS = ?, " +
		"NUMBEROFDAYSATCUSTPREV = ?, DATEACTIVE = ?, DATEINACTIVE = ?, PACKINGSTATUS = ?, MATCARRYALLOWED = ?, SYSTEMUSER_ID = ?, " +
		"TIMESTAMP = ? " + 
		" where CONTAINER_ID = ? ";
	}
	
	private static String getSQLDelete() {
		return "delete from CONTAINER where CONTAINER_ID = ? "; 
	}
	
	private static String getLockAndGetUpdateInfo() {
		// Locks the row with for update while returning its last writer and timestamp.
		return "select SYSTEMUSER_ID, TIMESTAMP from CONTAINER where CONTAINER_ID = ? for update ";
	}
	
	
	/*complex methods*/
	
	/**
	 * get a container by id code
	 */
	public PersistentObject getContainer(String idCode) throws ServerArchipelException {
		// Looks the code up as a primary id first and only then as a secondary id. The container
		// is returned fully loaded through load, or null when neither table has the code.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			//we search first in table CONTAINER
			String sqlStatement = "select container_id from container where primaryid = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, idCode);	
			rs = stmt.executeQuery();
			if (rs.next()) {
				Container container = new Container(rs.getLong(1));	
				load(container);
				return container;
			} else {
				// The first result set and statement are closed before the variables are reused,
				// because the finally block only closes the last pair.
				DbUtils.close(rs, stmt);
				//we search in table SECONDARYCONTAINER
				sqlStatement = "select container_id from secondarycontainer where " +
							   "secondaryid = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setString(1, idCode);	
				rs = stmt.executeQuery();
				if (rs.next()) {
					Container container = new Container(rs.getLong(1));	
					load(container);
					return container;
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * get the secondary id of the container
	 */
	public String getSecondaryID(long id) throws ServerArchipelException {
		// Returns the first SECONDARYID found for the container, or null when it has none.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("SELECT SECONDARYID FROM SECONDARYCONTAINER WHERE CONTAINER_ID = ?");
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch  (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * change the idCode of the container
	 */
	public void changeIDCode(long id, String newIDCode, boolean isPrimary) throws ServerArchipelException {
		// isPrimary picks the table: true rewrites CONTAINER.PRIMARYID and false rewrites the
		// existing SECONDARYCONTAINER row. A container without a secondary row is left unchanged,
		// because the update matches nothing. Both variants record the session user and the
		// current time.
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = "";
			if (isPrimary) {
				sqlStatement = "UPDATE CONTAINER SET PRIMARYID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE CONTAINER_ID = ? ";
			} else {
				sqlStatement = "UPDATE SECONDARYCONTAINER SET SECONDARYID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE CONTAINER_ID = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, newIDCode);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4,id);
			stmt.execute();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns null when no container has the id.
	 */
	public String getPrimaryID(long id) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = "SELECT PRIMARYID FROM CONTAINER WHERE CONTAINER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			} 
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * add a secondary id to the container 
	 */
	public void addSecondaryID(long id, String newIDCode) throws ServerArchipelException {
		// Inserts a new SECONDARYCONTAINER row stamped with the session user and time.
		// changeIDCode is the path for changing an existing row.
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = " insert into SECONDARYCONTAINER (CONTAINER_ID, SECONDARYID, " +
								  "SYSTEMUSER_ID, TIMESTAMP) values ( ?, ?, ?, ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,id);
			stmt.setString(2,newIDCode);
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
			stmt.execute();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public String getDBColumnByProperty(String property) {
		// Translates criteria property names into columns for getSQLWhere. Matching is exact and
		// case-sensitive ("matcarryallowed" is lower case, "matCarryLoadStatus" is camel case),
		// and unknown names give null. "customer" filters on the customer reached through the
		// current distribution point; "lastcustomer" filters on the one reached through the last
		// distribution point link.
		if (property.equals("businessUnit")) 					return "CONTAINER.BUSINESSUNIT_ID";
		if (property.equals("ownerBusinessUnit")) 				return "CONTAINER.OWNERBUSINESSUNIT_ID";
		if (property.equals("stay")) 							return "CONTAINER.STAY_ID";
		if (property.equals("secondaryID")) 					return "SECONDARYCONTAINER.SECONDARYID";		
		if (property.equals("tareWeight")) 						return "CONTAINER.TAREWEIGHT";
		if (property.equals("primaryID")) 						return "CONTAINER.PRIMARYID";
		if (property.equals("customer")) 						return "CUSTOMER.CUSTOMER_ID";
		if (property.equals("usedByOtherBU")) 					return "CONTAINER.USEDBYOTHERBU";
		if (property.equals("lastInScanDate")) 					return "CONTAINER.LASTINSCANDATE";
		if (property.equals("lastOutScanDate")) 				return "CONTAINER.LASTOUTSCANDATE";
		if (property.equals("lastDisinfectionDate")) 			return "CONTAINER.LASTDISINFECTIONDATE";
		if (property.equals("numberOfDesinfections")) 			return "CONTAINER.NUMBEROFDISINFECTIONS";
		if (property.equals("numberOfShipments")) 				return "CONTAINER.NUMBEROFSHIPMENTS";
		if (property.equals("numberOfDaysAtCustPrev")) 			return "CONTAINER.NUMBEROFDAYSATCUSTPREV";
		if (property.equals("dateActive")) 						return "CONTAINER.DATEACTIVE";
		if (property.equals("dateInactive")) 					return "CONTAINER.DATEINACTIVE";
		if (property.equals("lastDistributionPoint")) 			return "CONTAINER.LASTDISTRIBUTIONPOINT_LINK_ID";
		if (property.equals("stayNr")) 							return "STAY.STAYNR";
		if (property.equals("lastcustomer")) 					return "CUSTOMER_LINK.CUSTOMER_LINK_ID";
		if (property.equals("matcarryallowed")) 				return "CONTAINER.MATCARRYALLOWED";
		if (property.equals("matCarryLoadStatus")) 				return "MCU.LOADSTATUS";
		return null;
	}
	
	public long getContainerID(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// where 0 = 0 lets every optional condition below start with AND.
			String sqlStatement = "SELECT CONTAINER.CONTAINER_ID FROM " + 
								    "CONTAINER LEFT OUTER JOIN SECONDARYCONTAINER ON " +
								    "CONTAINER.CONTAINER_ID = SECONDARYCONTAINER.CONTAINER_ID WHERE 0 = 0 ";
			// primaryORsecondaryID is a pseudo-field handled here. Its value is bound twice, once
			// for each id table. It is removed from sc, which is the caller's object, so
			// getSQLWhere does not try to map it.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("primaryORsecondaryID");
			String idCode = null;
			if (co != null) {
				idCode = (String) co.getValue();
				sc.removeCondition(co);
				sqlStatement = sqlStatement + " AND (CONTAINER.PRIMARYID = ? OR " + 
								" SECONDARYCONTAINER.SECONDARYID = ? ) ";
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// Example: an id code plus one stay criterion binds the code at 1 and 2 and the stay
			// value at 3.
			if (co != null) {
				stmt.setString(1, idCode);
				stmt.setString(2, idCode);
			}
			if (sqlWhere != null) {
				// the id code parameters take the first two places
				doBindVariables(co != null ? 3 : 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			// Returns the first matching id, or -1 when nothing matches.
			if (rs.next()) {
				return rs.getLong(1); 
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}
	
	/**
	 * count the active containers at the distribution points linked to the given customer,
	 * leaving out the excluded containers; the first count is for containers without owner
	 * customer, the second for containers owned by the customer's container owner.
	 */
	public ArrayList getContainersDifferenceForDeliveryNote(long customerID, ArrayList excludeContainers) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all;
		int count_1 = 0;
		int count_2 = 0;
		try {
			// The owner id is the customer's container owner. It is used below to count owned
			// containers alongside unowned ones.
			long ownerCustomerID = pdCustomer.getCustomerContainerOwner(customerID);
			con = Transaction.getConnection();
			String additWhere = "";			
			List<String> excludedIDs = new ArrayList<String>();
		
			// Builds one placeholder per excluded container; for example, three entries give " and
			// a.primaryid not in (?,?,?)". Their string forms are kept to be bound after the six
			// fixed parameters.
			if (excludeContainers != null && !excludeContainers.isEmpty()) {
				Iterator it = excludeContainers.iterator();
				while (it.hasNext()) {
					if ("".equals(additWhere)) {
						additWhere = " and a.primaryid not in (";
					} else {
						additWhere = additWhere + ",";
					}
					additWhere = additWhere + "?";
					excludedIDs.add(it.next().toString());
				}		
				additWhere = additWhere + ")";		
			}	
			
			// Counts containers that are active today, have no owner business unit, and are owned
			// by the owner id or by nobody. Their last distribution point link must belong to the
			// given customer link, and their stay must have type 2 and a number other than 20.
			// Rows are grouped by owner.
			String sqlStatement = "select count(*),a.ownercustomer_id from container a, stay b, department_link c, distributionpoint_link d " +
								  "where a.dateactive <= ? and a.dateinactive >= ? " +
								  "and nvl(a.ownerbusinessunit_id, 0) = 0 " + 
								  "and (a.ownercustomer_id = ? or nvl(a.ownercustomer_id, 0) = 0) " +
								  "and a.lastdistributionpoint_link_id = d.distributionpoint_link_id and " +
								  "d.department_link_id = c.department_link_id " +
								  "and c.customer_link_id = ? and a.stay_id = b.stay_id and " +
								  "b.staytype = ? and b.staynr <> ? " + 
								  additWhere + " group by a.ownercustomer_id ";
			stmt = con.prepareStatement(sqlStatement);
			// Both date bounds are today, so active means dateactive <= today <= dateinactive.
			stmt.setDate(1, Date.valueOf(LocalDate.now()));
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			stmt.setLong(3,ownerCustomerID);
			stmt.setLong(4,customerID);
			stmt.setInt(5, 2);
			stmt.setInt(6, 20);
			// The excluded primary ids take parameters 7 onward, in list order.
			int paramIndex = 7;
			for (String excludedID : excludedIDs) {
				stmt.setString(paramIndex++, excludedID);
			}
			rs = stmt.executeQuery();
			// A group with a null owner goes to the first count and any other group goes to the
			// second. Example: 3 unowned and 5 owned containers give [3, 5]. With no matches both
			// counts stay 0 and [0, 0] is returned.
			while (rs.next()) {
				int count = rs.getInt(1);
				// Column 2 is read only so that wasNull can tell the groups apart; its value is
				// not needed.
				rs.getLong(2);
				if (rs.wasNull()) {
					count_1 = count;
				} else {
					count_2 = count;
				}
			}
			all = new ArrayList();
			all.add(Integer.valueOf(count_1));
			all.add(Integer.valueOf(count_2));
			return all;
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	public boolean hasMoreBU() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// count(*) always yields one row, so the result is true only when more than one
			// business unit exists.
			String sqlStatement = "select count(*) from businessunit";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int count = rs.getInt(1);
				if (count > 1) {
					return true;
				}
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	public boolean checkOwnedCustomerForPackingAssistant(long packingNoteID, long customerOwnedID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Adds three counts for the packing note's customer, which is reached through
			// distribution point and department. The first checks that the customer itself is the
			// given id, the second its debtor and the third its master account.
			String sqlStatement = 
				"select (select count(0) " +
					"from PACKINGNOTE       PN, " + 
					"     DISTRIBUTIONPOINT DP, " +
					"     DEPARTMENT        DEP, " +
					"     CUSTOMER          C " + 
					"where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +  
					"  AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
					"  AND DEP.CUSTOMER_ID = C.CUSTOMER_ID " + 
					"  and pn.packingnote_id = ? " +
					"  and c.customer_id = ?) + " +
					
					"(select count(0) " +
					"  from PACKINGNOTE       PN, " + 
					"       DISTRIBUTIONPOINT DP, " +
					"       DEPARTMENT        DEP, " +
					"       CUSTOMER          C, " +
					"       Customer          D " + 
					" where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +  
					"   AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
					"   AND DEP.CUSTOMER_ID = C.CUSTOMER_ID " + 
					"   and pn.packingnote_id = ? " +
					"   and d.customer_id = ? " +
					"   and c.debtor_id = d.customer_id) +" +
					
					" (select count(0) " +
					"  from PACKINGNOTE       PN, " +
					"       DISTRIBUTIONPOINT DP, " +
					"       DEPARTMENT        DEP, " +
					"       CUSTOMER          C, " +
					"       Customer          M " +
					" where PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
					"   AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
					"   AND DEP.CUSTOMER_ID = C.CUSTOMER_ID " +
					"   and pn.packingnote_id = ? " +
					"   and m.customer_id = ? " +
					"   and c.masteraccount_id = m.customer_id)   from dual ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, packingNoteID);
			stmt.setLong(idx++, customerOwnedID);
			stmt.setLong(idx++, packingNoteID);
			stmt.setLong(idx++, customerOwnedID);
			stmt.setLong(idx++, packingNoteID);
			stmt.setLong(idx++, customerOwnedID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int count = rs.getInt(1);
				// A total above 0 means at least one of the three checks matched.
				if (count > 0) {
					return true;
				}
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * get the containers at the customers of the stops of the given route control
	 */
	public ArrayList<ContainerDTO> getContainersForRAExport(long routeControlID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContainerDTO> containers = new ArrayList<ContainerDTO>();
		try {
			con = Transaction.getConnection();
			// The union lists each container once under its primary id and, when it has one, again
			// under its secondary id. Each row is tied to the customer of the container's current
			// distribution point. Only customers that are stops of the route control are included,
			// and rows are ordered by customer and container type.
			String sqlStatement = 
				"select d.customer_id, \n"	+ 
				       "c.containertype_id,\n" +
				       "c.primaryid containerID\n" +
				  "from container c, \n"	+ 
				       "distributionpoint dp, \n" + 
				       "department d\n" + 
				 "where dp.distributionpoint_id = c.distributionpoint_id\n" + 
				   "and d.department_id = dp.department_id\n" + 
				   "and d.customer_id in\n (select s.customer_link_id \n" + 
				   "from stop s\n" +  
				   "where s.routecontrol_id = ?) \n" + 
				 "union all\n" +  				 
				 "select d.customer_id, \n" + 
				 		"c.containertype_id,\n" +
				 		"sc.secondaryid containerID\n" +
				   "from container c, \n" + 
				   		"secondarycontainer sc,\n" + 
				   		"distributionpoint dp, \n" + 
				   		"department d\n" + 
				   "where dp.distributionpoint_id = c.distributionpoint_id\n" + 
				    "and d.department_id = dp.department_id\n" + 
				    "and sc.container_id = c.container_id\n" + 
				    "and d.customer_id in\n (select s.customer_link_id \n" + 
				"	from stop s\n" +  
				   "where s.routecontrol_id = ?) \n" + 
				 "order by customer_id, \n" + 
				 		   "containertype_id  \n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, routeControlID);
			rs = stmt.executeQuery();
			ContainerDTO cont = null;
			while (rs.next()) {
				cont = new ContainerDTO();
				cont.setCustomerID(rs.getLong(1));
				cont.setContainerTypeID(rs.getLong(2));
				cont.setIDCode(rs.getString(3));
				containers.add(cont);
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
			// On a handled SQL error the method returns null instead of a partial list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return containers;
	}
	
	/**
	 * update packing status
	 */
	public void updatePackingStatus(long containerID, int status) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = "";
			// Besides the status, the update stamps the session user and the current time.
			sqlStatement = "UPDATE CONTAINER SET PACKINGSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE CONTAINER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, status);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4,containerID);
			stmt.execute();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * get the PA container by container PrimaryId
	 * @param containerPrimaryID
	 * @return paContainerDTO
	 * @throws ServerArchipelException
	 * 
	 */
	public PAContainerDTO getContainerForPA(String containerPrimaryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PAContainerDTO paContainerDTO = null;
		try {
			// Finds the container by primary id and joins the packing note whose note number
			// equals the container's last note number. It also joins that note's status code and
			// the employee who parked it, and the outer joins leave these null when absent.
			// Returns null when the primary id is unknown.
			String sqlStatement1 = "select C.PRIMARYID,\r\n" + 
					"       C.LASTNOTENUMBER,\r\n" + 
					"       S.CODE,\r\n" + 
					"       C.DATEACTIVE,\r\n" + 
					"       C.DATEINACTIVE,\r\n" + 
					"       PN.PLANTDEPARTMENT_ID,\r\n" + 
					"       PN.TIMESTAMP,\r\n" + 
					"       E.NAME\r\n" + 
					"  from CONTAINER C\r\n" + 
					"  left outer join PACKINGNOTE PN\r\n" + 
					"    on C.LASTNOTENUMBER = PN.NOTENUMBER\r\n" + 
					"  left outer join STATUS S\r\n" + 
					"    on S.STATUS_ID = PN.STATUS_ID\r\n" + 
					"  left outer join EMPLOYEE E\r\n" + 
					"    on PN.PARKEDBYEMPLOYEE_ID = E.EMPLOYEE_ID\r\n" + 
					" where C.PRIMARYID = ? ";
			
			stmt = con.prepareStatement(sqlStatement1);
			int index = 1;
			stmt.setString(index++, containerPrimaryID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				paContainerDTO = new PAContainerDTO();
				paContainerDTO.setPrimaryID(rs.getString(index++));
				paContainerDTO.setLastNoteNumber(rs.getLong(index++));
				paContainerDTO.setPnStatus(rs.getString(index++));
				paContainerDTO.setDateActive(rs.getDate(index++));
				paContainerDTO.setDateInactive(rs.getDate(index++));
				paContainerDTO.setPNPlantDepartmentID(rs.getLong(index++));
				// ABSDateUtils converts the packing note's timestamp to a long.
				paContainerDTO.setDnTimestamp(ABSDateUtils.fromTimestampToLong(rs.getTimestamp(index++)));
				paContainerDTO.setEmployeeName(rs.getString(index++));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return paContainerDTO;
	}
	
	/**
	 * get the TLA container by container PrimaryId or SecondaryId
	 * @param idCode
	 * @return tlaContainerDTO
	 * @throws ServerArchipelException
	 * 
	 */
	public TLAContainerDTO getContainerForTLA(String idCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		TLAContainerDTO tlaContainerDTO = null;
		// packing notes statuses
		long statusPacked = appServerCache.getStatusID("PN", "25", getSession().getLocale());
		long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		
		try {
			// A container matches by primary or secondary id only if at least one of its packing
			// notes has one of the two statuses and an origin other than 3, 6 and 12. Otherwise
			// null is returned.
			String sqlStatement = "select C.CONTAINER_ID,"
								+ "        C.DATEACTIVE,"
								+ "        C.DATEINACTIVE,"
								+ "        S.STAYNR"
								+ "   from CONTAINER C, STAY S"
								+ "  where (C.PRIMARYID = ? or"
								+ "        C.CONTAINER_ID ="
								+ "        (select SC.CONTAINER_ID"
								+ "            from SECONDARYCONTAINER SC"
								+ "           where SC.SECONDARYID = ?))"
								+ "    and C.STAY_ID = S.STAY_ID\r\n" 
								+ "   and exists (select 1\r\n" 
								+ "          from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN\r\n" 
								+ "         where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n"
								+ "           and PNC.CONTAINER_ID = C.CONTAINER_ID\r\n"
								+ "   				and PN.STATUS_ID in (?, ?)\r\n" 
								+ "            and PN.ORIGIN not in (?, ?, ?))\r\n";
			
			// Placeholders in text order: the code twice, the two statuses, then the three
			// origins.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, idCode);
			stmt.setString(index++, idCode);
			stmt.setLong(index++, statusPacked);
			stmt.setLong(index++, statusProcessed);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 6);
			stmt.setInt(index, 12);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				tlaContainerDTO = new TLAContainerDTO();
				tlaContainerDTO.setContainerID(rs.getLong(index++));
				tlaContainerDTO.setDateActive(rs.getDate(index++));
				tlaContainerDTO.setDateInactive(rs.getDate(index++));
				tlaContainerDTO.setStayNr(rs.getInt(index++));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return tlaContainerDTO;
	}
	
	/**
	 * get the TruckLoadDetails by container ID
	 * @param containerID
	 * @return ContainerTruckLoadDetailsDTO
	 * @throws ServerArchipelException
	 * 
	 */

	public ContainerTruckLoadDetailsDTO getContainerTruckLoadDetailsByContainerID(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContainerTruckLoadDetailsDTO containerTruckLoadDetailsDTO = null;
		try {
			// Takes the container's newest scan, the one with the highest CONTAINERSCAN_ID; ROWNUM
			// is applied after the inner order by. It returns that scan's truck: the truck named
			// on the route control when set, otherwise the truck of the route.
			String sqlStatement = "select TRANSACTIONTYPE_ID, TRUCKCODE, TRUCKDESC "
								+ "  from (select CS.TRANSACTIONTYPE_ID,"
								+ "               RC.ROUTECONTROL_ID,"
								+ "               case"
								+ "                 when RC.TRUCKCODE is not null then"
								+ "                  T2.CODE"
								+ "                 else"
								+ "                  T1.CODE"
								+ "               end TRUCKCODE,"
								+ "               case"
								+ "                 when RC.TRUCKCODE is not null then"
								+ "                  T2.DESCRIPTION"
								+ "                 else"
								+ "                  T1.DESCRIPTION"
								+ "               end TRUCKDESC"
								+ "          from CONTAINERSCAN CS"
								+ "          left outer join ROUTECONTROL RC"
								+ "            on CS.ROUTECONTROL_ID = RC.ROUTECONTROL_ID"
								+ "          left outer join TRUCK T2"
								+ "            on RC.TRUCKCODE = T2.CODE"
								+ "          left outer join ROUTE R"
								+ "            on RC.ROUTE_ID = R.ROUTE_ID"
								+ "          left outer join TRUCK T1"
								+ "            on R.TRUCK_ID = T1.TRUCK_ID"
								+ "         where CS.CONTAINER_ID = ?"
								+ "         order by CS.CONTAINERSCAN_ID desc)"
								+ " where ROWNUM = 1 ";
								
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, containerID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				// transaction type of the last scan of the container
				if (rs.getInt(index++) == 1034L) {
					containerTruckLoadDetailsDTO = new ContainerTruckLoadDetailsDTO();
					containerTruckLoadDetailsDTO.setTruckCode(rs.getString(index++));
					containerTruckLoadDetailsDTO.setTruckDescription(rs.getString(index++));
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return containerTruckLoadDetailsDTO;
	}
	
	/**
	 * get the container by container PrimaryID or SecondaryID
	 * @param idCode
	 * @return container
	 * @throws ServerArchipelException
	 * 
	 */

	public Container getContainerByIDCode(String idCode) throws ServerArchipelException {
		// Same lookup without the content weight.
		return getContainerByIDCode(idCode, false);
	}
	
	/**
	 * Looks the code up as a primary or secondary id and builds the container with its type, stay,
	 * references and, when asked, its total weight. The select list changes with
	 * loadContainerTotalWeight, so the same flag is passed on to the reader.
	 */
	public Container getContainerByIDCode(String idCode, boolean loadContainerTotalWeight) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Container container = null;
		try {
			// The optional subquery sums quantity times weight over the container's bundles, using
			// the size weight and falling back to the product weight when the size weight is 0.
			// Example: 10 pieces with size weight 0 and product weight 0.5, plus 4 with size
			// weight 1.2, give 9.8.
			String sqlStatement = "select C.CONTAINER_ID,\n" + 
								  "       C.PRIMARYID,\n" + 
								  "       SC.SECONDARYID,\n" + 
								  "       C.CONTAINERTYPE_ID,\n" + 
								  "       CT.CODE,\n" +
								  "       CT.ACTIVE,\n" + 
								  getCFsDescriptionSubSelect("CT.CONTAINERTYPE_ID","CONTAINERTYPE",String.valueOf(getSession().getCurrentLanguage().getID())) + " ,\n" +					
								  "       CT.DEFAULTTARAWEIGHT,\n" + 
								  "       CT.MAXTHEORETICALWEIGHT,\n" + 
								  "       CT.SYSTEMUSER_ID,\n" + 
								  "       CT.TIMESTAMP,\n" + 
								  "       C.TAREWEIGHT,\n" + 
								  (loadContainerTotalWeight ? ("       (select sum(UB.QUANTITY *\n" + 
								  "                   DECODE(PS.THEORETICALWEIGHT,\n" + 
								  "                          0,\n" + 
								  "                          P.THEORETICALWEIGHT,\n" + 
								  "                          PS.THEORETICALWEIGHT))\n" + 
								  "              from CONTAINERCONTENTBUNDLE CCB\n" + 
								  "              join UNIQUEBUNDLE UB\n" + 
								  "                on CCB.UNIQUEBUNDLE_ID = UB.UNIQUEBUNDLE_ID\n" + 
								  "              join PRODUCT P\n" + 
								  "                on P.PRODUCT_ID = UB.PRODUCT_LINK_ID\n" + 
								  "              join PRODUCTSIZE PS\n" + 
								  "                on PS.PRODUCT_ID = UB.PRODUCT_LINK_ID\n" + 
								  "               and PS.SIZEDEFINITION_ID = UB.SIZEDEFINITION_LINK_ID\n" + 
								  "             where CCB.CONTAINER_ID = C.CONTAINER_ID) CONTAINERTOTALWEIGHT,\n") : ("")) +  
								  "       C.STAY_ID,\n" + 
								  "       S.STAYTYPE,\n" + 
								  "       S.STAYNR,\n" + 
								  getCFsDescriptionSubSelect("C.STAY_ID","STAY",String.valueOf(getSession().getCurrentLanguage().getID())) + " ,\n" +						  
								  "       C.USEDBYOTHERBU,\n" + 
								  "       C.BUSINESSUNIT_ID,\n" + 
								  "       C.OWNERBUSINESSUNIT_ID,\n" + 
								  "       C.OWNERCUSTOMER_ID,\n" + 
								  "       C.DATEACTIVE,\n" + 
								  "       C.DATEINACTIVE,\n" + 
								  "       C.DISTRIBUTIONPOINT_ID,\n" + 
								  "       DP.DEPARTMENT_ID," + 
								  "       C.SYSTEMUSER_ID,\n" + 
								  "       C.TIMESTAMP\n" + 
								  "  from CONTAINER C\n" + 
								  "  join STAY S\n" + 
								  "    on C.STAY_ID = S.STAY_ID\n" + 
								  "  join CONTAINERTYPE CT\n" +
								  "    on CT.CONTAINERTYPE_ID = C.CONTAINERTYPE_ID\n" +
								  "  left outer join SECONDARYCONTAINER SC\n" + 
								  "    on SC.CONTAINER_ID = C.CONTAINER_ID\n" + 
								  "  left outer join DISTRIBUTIONPOINT DP\n" + 
								  "    on DP.DISTRIBUTIONPOINT_ID = C.DISTRIBUTIONPOINT_ID\n" + 
								  " where C.PRIMARYID = ?\n" + 
								  "    or SC.SECONDARYID = ?";						
			
			stmt = con.prepareStatement(sqlStatement);
			// The code is bound twice, once for the primary match and once for the secondary
			// match.
			stmt.setString(1, idCode);
			stmt.setString(2, idCode);
			
			rs = stmt.executeQuery();
			
			container = retrieveContainerFromResultSet(rs, loadContainerTotalWeight);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return container;
	}


	/**
	 * Reads only the first row of a getContainerByIDCode result, in that query's column order.
	 * Returns null when there is no row.
	 */
	private Container retrieveContainerFromResultSet(ResultSet rs, boolean loadContainerTotalWeight) throws SQLException {
		
		if (!rs.next()) {
			return null;
		}
		
		int index = 1;
		Container container = new Container(rs.getLong(index++)); //CONTAINER_ID
		// Primary and secondary ids are set only when their columns are not null.
		String idcode = rs.getString(index++);
		if(!rs.wasNull()) {
			container.setPrimaryID(idcode); //PRIMARYID
		}
		idcode = rs.getString(index++);
		if(!rs.wasNull()) {
			container.setSecondaryID(idcode); //SECONDARYID
		}
				
		ContainerType containerType = new ContainerType(rs.getLong(index++)); //CONTAINERTYPE_ID
		containerType.setCode(rs.getString(index++)); //CODE
 		containerType.setActive("Y".equals(rs.getString(index++))); //CONTAINERTYPE.ACTIVE
		
 		// The description subselect gives one text, which setAllDescriptions stores for the
 		// session language.
 		containerType.setAllDescriptions(getSession().getCurrentLanguage(),rs.getString(index++)); //DESCRIPTION
 		
 		containerType.setDefaultTareWeight(rs.getDouble(index++)); //DEFAULTTARAWEIGHT
 		containerType.setMaxTheoreticalWeight(rs.getDouble(index++)); //MAXTHEORETICALWEIGHT
 		containerType.setSystemUserID(rs.getLong(index++)); //SYSTEMUSER_ID
 		containerType.setTimestamp(rs.getTimestamp(index++)); //TIMESTAMP
 		
 		container.setContainerType(containerType);
		
		container.setTareWeight(rs.getDouble(index++)); //TAREWEIGHT
		
		if (loadContainerTotalWeight) {
			// getDouble returns 0 for a null sum, so an empty container's total equals its tare.
			// Example: tare 12.5 and contents 30 give 42.5.
			double containerContentWeight = rs.getDouble(index++); 
			container.setTotalWeight(containerContentWeight + container.getTareWeight()); //CONTAINERCONTENTWEIGHT + CONTAINER.TAREWEIGHT
		}
		
		// The stay needs no null check because the query inner-joins STAY.
		container.setStay(new Stay(rs.getLong(index++))); //STAY_ID
		container.getStay().setStayType(rs.getShort(index++)); //STAY.STAYTYPE
		container.getStay().setStayNr(rs.getInt(index++)); //STAY.STAYNR
		container.getStay().setDescription(rs.getString(index++)); //STAY DESCRIPTION
		
		container.setUsedByOtherBU("Y".equals(rs.getString(index++))); //USEDBYOTHERBU
		long id = rs.getLong(index++);
		if(!rs.wasNull()) {
			container.setBusinessUnit(new BusinessUnit(id)); //BUSINESSUNIT
		} else {
			container.setBusinessUnit(null);
		}
		id = rs.getLong(index++);
		if(!rs.wasNull()) {
			container.setOwnerBusinessUnit(new BusinessUnit(id)); //OWNERBUSINESSUNIT_ID
		} else {
			container.setOwnerBusinessUnit(null);
		}
		id = rs.getLong(index++); 
		if(!rs.wasNull()) {
			container.setOwnerCustomer(new Customer(id));
		} else {
			container.setOwnerCustomer(null);
		}
		container.setDateActive(rs.getDate(index++)); //DATEACTIVE
		container.setDateInactive(rs.getDate(index++)); //DATEINACTIVE
		
		id = rs.getLong(index++); //DISTRIBUTIONPOINT_ID
		if(!rs.wasNull()) {
			container.setDistributionPoint(new DistributionPoint(id));
		}
		
		// DEPARTMENT_ID comes from the outer join on DISTRIBUTIONPOINT. It is non-null only when
		// the container's distribution point exists, and that point was set just above.
		id = rs.getLong(index++);
		if(!rs.wasNull()) {
			container.getDistributionPoint().setDepartment(new Department(id));
		}
		
		container.setSystemUserID(rs.getLong(index++)); //SYSTEMUSER_ID
		container.setTimestamp(rs.getTimestamp(index)); //TIMESTAMP
		
		return container;
	}
	
	/**
	 * get the container by container PrimaryID or SecondaryID
	 * @param idCode
	 * @return container
	 * @throws ServerArchipelException
	 * 
	 */
	public Container getContainerByIDCodeForBPA(String idCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Container container = null;
		int index = 1;
		try {
			// Returns a light container (ids, dates, stay number, used-by-other flag, owner
			// business unit, type) for the first row matched by primary or secondary id, or null.
			String sqlStatement = "select C.CONTAINER_ID,\r\n" + 
					"       C.PRIMARYID,\r\n" + 
					"       C.DATEACTIVE,\r\n" + 
					"       C.DATEINACTIVE,\r\n" + 
					"       C.STAY_ID,\r\n" + 
					"       S.STAYNR,\r\n" + 
					"       C.USEDBYOTHERBU,\r\n" + 
					"       C.OWNERBUSINESSUNIT_ID,\r\n" + 
					"				C.CONTAINERTYPE_ID\r\n" + 
					"  from CONTAINER C\r\n" + 
					"  left join SECONDARYCONTAINER SC\r\n" + 
					"    on SC.CONTAINER_ID = C.CONTAINER_ID\r\n" + 
					"  left join STAY S\r\n" + 
					"    on C.STAY_ID = S.STAY_ID\r\n" + 
					" where C.PRIMARYID = ?\r\n" + 
					"    or SC.SECONDARYID = ?";						

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(index++, idCode);
			stmt.setString(index++, idCode);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				index = 1;
				container = new Container(rs.getLong(index++));
				container.setPrimaryID(rs.getString(index++));
				container.setDateActive(rs.getDate(index++));
				container.setDateInactive(rs.getDate(index++));
				container.setStay(new Stay(rs.getLong(index++)));
				container.getStay().setStayNr(rs.getInt(index++));
				// USEDBYOTHERBU is stored as "Y"/"N" and compared with "Y".
				container.setUsedByOtherBU("Y".equals(rs.getString(index++)));
				container.setOwnerBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				container.setContainerType(new ContainerType(rs.getLong(index)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return container;
	}
	
	/**
	 * get the containers and transport articles of a route control, grouped by type,
	 * with the total and the number still to load
	 * @param routeControlID
	 * @return containerDeliveryDTOs
	 * @throws ServerArchipelException
	 * 
	 */
	public List<TLAContainerDeliveryDTO> getContainersForRouteControlTLA(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TLAContainerDeliveryDTO> containers = new ArrayList<TLAContainerDeliveryDTO>();
		// The stay and the two packing note statuses are resolved once and bound into both halves
		// of the query.
		long stayID = appServerCache.getStayID(2, 61, getSession().getLocale());  // Stay LoadedInTruck
		long statusPacked = appServerCache.getStatusID("PN", "25", getSession().getLocale());
		long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		// The status is read before the query runs. Values 3 and 4 below force every to-do count
		// to 0.
		int truckLoadingStatus = pdRouteControlExtraInfo.getRouteControlTruckLoadingStatus(routeControlID);
		int index = 1;
		try {
			String sqlStatement = getContainersForRouteControlTLAQuery();
			
			stmt = con.prepareStatement(sqlStatement);
			// Parameters 1 to 9 fill the container half of the union: language, plant, stay, two
			// statuses, three origins and route control. Parameters 10 to 17 fill the transport
			// article half: language, plant, route control, two statuses and three origins. Both
			// follow the order in which the placeholders appear.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(index++, stayID);
			stmt.setLong(index++, statusPacked);
			stmt.setLong(index++, statusProcessed);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 6);
			stmt.setInt(index++, 12);
			stmt.setLong(index++, routeControlID);
			
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, statusPacked);
			stmt.setLong(index++, statusProcessed);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 6);
			stmt.setInt(index, 12);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				TLAContainerDeliveryDTO containerDeliveryDTO = new TLAContainerDeliveryDTO();
				containerDeliveryDTO.setTransportArticle(rs.getString(index++));
				containerDeliveryDTO.setTotal(rs.getLong(index++));
				// To-do is total minus done; for example, 8 containers of a type with 5 loaded
				// leave 3. When the loading status is 3 or 4 it is 0 regardless. The fourth
				// column, the type id, is not read.
				containerDeliveryDTO.setToDo(
						truckLoadingStatus == 3
						|| truckLoadingStatus == 4
						? 0 : containerDeliveryDTO.getTotal() - rs.getLong(index));
				containers.add(containerDeliveryDTO);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return containers;
	}
	
	/**
	 * Descriptions use COALESCE to fall back from the session language to the plant's language and
	 * then to the type or article code. Rows are ordered by total, largest first.
	 */
	public String getContainersForRouteControlTLAQuery() {
		// The first half counts, per container type and stay, the distinct containers on the route
		// control's packing notes; DONE equals the count only for the bound stay. The second half
		// counts the colli of the route's packing notes that have no container, and its DONE
		// counts the colli of notes already truck-loaded. The outer query sums both per type and
		// description. Example: 5 containers of a type in the bound stay and 3 elsewhere give rows
		// (5,5) and (3,0), summed to TOTAL 8, DONE 5.
		return "select CONTAINERS.DESCRIPTION,\r\n" + 
				"       sum(CONTAINERS.TOTAL) TOTAL,\r\n" + 
				"       sum(CONTAINERS.DONE) DONE,\r\n" + 
				"       CONTAINERS.CONTAINERTYPE\r\n" + 
				"  from (select C.CONTAINERTYPE_ID CONTAINERTYPE,\r\n" + 
				"               COALESCE((select CTD.DESCRIPTION\r\n" + 
				"                          from CONTAINERTYPE_DESC CTD\r\n" + 
				"                         where CTD.CONTAINERTYPE_ID = C.CONTAINERTYPE_ID\r\n" + 
				"                           and CTD.LANGUAGE_ID = ?),\r\n" + 
				"                        (select CTD.DESCRIPTION\r\n" + 
				"                           from CONTAINERTYPE_DESC CTD\r\n" + 
				"                          where CTD.CONTAINERTYPE_ID = C.CONTAINERTYPE_ID\r\n" + 
				"                            and CTD.LANGUAGE_ID =\r\n" + 
				"                                (select P.LANGUAGE_ID\r\n" + 
				"                                   from PLANT P\r\n" + 
				"                                  where P.PLANT_ID = ?)),\r\n" + 
				"                        CT.CODE) DESCRIPTION,\r\n" + 
				"               sum(1) TOTAL,\r\n" + 
				"               case\r\n" + 
				"                 when C.STAY_ID = ? then\r\n" + 
				"                  sum(1)\r\n" + 	
				"                 else\r\n" + 
				"                  sum(0)\r\n" + 
				"               end DONE\r\n" + 
				"          from CONTAINER C, CONTAINERTYPE CT\r\n" + 
				"         where C.CONTAINER_ID in\r\n" + 
				"               (select distinct PNC.CONTAINER_ID\r\n" + 
				"                  from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN\r\n" + 
				"                 where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
				"                   and PNC.CONTAINER_ID is not null\r\n" + 
				"                   and (PN.STATUS_ID = ? or PN.STATUS_ID = ?)\r\n" + 
				"   								 and PN.ORIGIN not in (?, ?, ?)\r\n" + 
				"                   and PN.ROUTECONTROL_ID = ?)\r\n" + 
				"           and C.CONTAINERTYPE_ID = CT.CONTAINERTYPE_ID\r\n" + 
				"         group by C.CONTAINERTYPE_ID, C.STAY_ID, CT.CODE\r\n" + 
				"        \r\n" + 
				"        union all\r\n" + 
				"        \r\n" + 
				"        select PN.TRANSPORTARTICLE_ID CONTAINERTYPE,\r\n" + 
				"               COALESCE((select TAD.DESCRIPTION\r\n" + 
				"                          from TRANSPORTARTICLE_DESC TAD\r\n" + 
				"                         where PN.TRANSPORTARTICLE_ID =\r\n" + 
				"                               TAD.TRANSPORTARTICLE_ID\r\n" + 
				"                           and TAD.LANGUAGE_ID = ?),\r\n" + 
				"                        (select TAD.DESCRIPTION\r\n" + 
				"                           from TRANSPORTARTICLE_DESC TAD\r\n" + 
				"                          where PN.TRANSPORTARTICLE_ID =\r\n" + 
				"                                TAD.TRANSPORTARTICLE_ID\r\n" + 
				"                            and TAD.LANGUAGE_ID =\r\n" + 
				"                                (select P.LANGUAGE_ID\r\n" + 
				"                                   from PLANT P\r\n" + 
				"                                  where P.PLANT_ID = ?)),\r\n" + 
				"                        TA.CODE) DESCRIPTION,\r\n" + 
				"               sum(PN.NUMBEROFCOLLI) TOTAL,\r\n" + 
				"               sum((case\r\n" + 
				"                     when PN.TRUCKLOADTIMESTAMP is not null then\r\n" + 
				"                      PN.NUMBEROFCOLLI\r\n" + 
				"                     else\r\n" + 
				"                      0\r\n" + 
				"                   end)) DONE\r\n" + 
				"          from PACKINGNOTE PN, TRANSPORTARTICLE TA\r\n" + 
				"         where PN.ROUTECONTROL_ID = ?\r\n" + 
				"           and (PN.STATUS_ID = ? or PN.STATUS_ID = ?)\r\n" + 
				"   				 and PN.ORIGIN not in (?, ?, ?)\r\n" + 
				"           and not exists\r\n" + 
				"         (select 1\r\n" + 
				"                  from PACKINGNOTECONTAINER PNC\r\n" + 
				"                 where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
				"                   and PNC.CONTAINER_ID is not null)\r\n" + 
				"           and TA.TRANSPORTARTICLE_ID = PN.TRANSPORTARTICLE_ID\r\n" + 
				"         group by PN.TRANSPORTARTICLE_ID, TA.CODE) CONTAINERS\r\n" + 
				" group by CONTAINERS.CONTAINERTYPE, CONTAINERS.DESCRIPTION\r\n" + 
				" order by 2 desc\r\n";
	}
	
	/**
	 * get list of containers linked to packing notes
	 * @param packingNoteID
	 * @return containers
	 * @throws ServerArchipelException
	 * 
	 */
	public List<Container> getContainersAttachedToPackingNote(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Container> containers = new ArrayList<Container>();
		int index = 1;	
		try {
			// Returns only id and primary id for the note's containers whose stay is one of the
			// two bound below.
			String sqlStatement = "select C.CONTAINER_ID, C.PRIMARYID" + 
					"   from PACKINGNOTECONTAINER PNC, CONTAINER C" + 
					"  where PNC.CONTAINER_ID = C.CONTAINER_ID" + 
					"    and PNC.PACKINGNOTE_ID = ?" + 
					"    and PNC.CONTAINER_ID is not null" +
					"    and (C.STAY_ID = ? or C.STAY_ID = ? )";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index++, appServerCache.getStayID(2, 20, getSession().getLocale())); // Container at customer
			stmt.setLong(index++, appServerCache.getStayID(2, 70, getSession().getLocale())); // Expedition Zone
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				Container container = new Container(rs.getLong(index++));
				container.setPrimaryID(rs.getString(index++));
				containers.add(container);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return containers;
	}
	
	public TLAScannedContainersDTO getContainersByStatusesForRouteControlID(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		TLAScannedContainersDTO scannedContainersDTO = new TLAScannedContainersDTO();
		long loadedInTruckStayID = appServerCache.getStayID(2, 61, getSession().getLocale());  // Stay LoadedInTruck
		long statusPacked = appServerCache.getStatusID("PN", "25", getSession().getLocale());
		long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		int index = 1;
		try {
			// Counts the route control's containers per current stay, using the same status and
			// origin filter as getContainersForRouteControlTLA.
			String sqlStatement = 
				"select C.STAY_ID, count(1)\r\n" + 
				"  from CONTAINER C\r\n" + 
				" where C.CONTAINER_ID in\r\n" + 
				"       (select distinct PNC.CONTAINER_ID\r\n" + 
				"          from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN\r\n" + 
				"         where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
				"           and PNC.CONTAINER_ID is not null\r\n" + 
				"						and (PN.STATUS_ID = ? or PN.STATUS_ID = ?)\r\n" + 
				"   				and PN.ORIGIN not in (?, ?, ?)\r\n" + 
				"           and PN.ROUTECONTROL_ID = ?)\r\n" + 
				"           group by C.STAY_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, statusPacked);
			stmt.setLong(index++, statusProcessed);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 6);
			stmt.setInt(index++, 12);
			stmt.setLong(index, routeControlID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				// The loaded-in-truck group sets the scanned count, and every other stay is added
				// to the left-to-scan count. Example: groups loaded 6, A 4 and B 2 give scanned 6,
				// with 6 added to left to scan.
				if (rs.getLong(index++) == loadedInTruckStayID) {
					scannedContainersDTO.setScannedContainers(rs.getInt(index++));
					continue;
				}
				
				scannedContainersDTO.setLeftToScanContainers(
						scannedContainersDTO.getLeftToScanContainers() + rs.getInt(index++));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return scannedContainersDTO;
	}
	
	/**
	 * get per stop and container type the number of containers of the route control
	 * and how many of them are loaded in the truck
	 * @param routeControlID
	 * @return loadOrderLineDTOs
	 * @throws ServerArchipelException
	 * 
	 */
	public List<TLARouteStopOrderLineDTO> getContainerListForStopOrder(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<TLARouteStopOrderLineDTO> loadOrderLineDTOs = new ArrayList<TLARouteStopOrderLineDTO>();
		long stayID = appServerCache.getStayID(2, 61, getSession().getLocale());  // Stay LoadedInTruck
		long statusCancelledID = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		
		int index = 1;	
		try {
			// The inner distinct keeps each container once per stop, type description and stay.
			// count(STAY_ID) is then the number of containers per stop and type, and the case sum
			// counts those in the bound stay. Notes in the cancelled status, or with origin 3, 6
			// or 12, are left out.
			String sqlStatement = "select CUSTOMER_LINK_ID,\r\n" + 
					"       CUSTOMERNAME,\r\n" + 
					"       STOPNUMBER,\r\n" + 
					"       DESCRIPTION,\r\n" + 
					"       STOP_ID,\r\n" + 
					"       count(STAY_ID),\r\n" + 
					"       sum(case when STAY_ID = ? then 1 else 0 end)\r\n" + 
					"  from (select distinct S.CUSTOMER_LINK_ID,\r\n" + 
					"                        (select CUST.CUSTOMERNUMBER || ' ' || CUST.NAME CUSTOMERNAME\r\n" + 
					"                           from CUSTOMER CUST\r\n" + 
					"                          where CUST.CUSTOMER_ID = S.CUSTOMER_LINK_ID) CUSTOMERNAME,\r\n" + 
					"                        COALESCE((select CTD.DESCRIPTION\r\n" + 
					"                                   from CONTAINERTYPE_DESC CTD\r\n" + 
					"                                  where CTD.CONTAINERTYPE_ID =\r\n" + 
					"                                        C.CONTAINERTYPE_ID\r\n" + 
					"                                    and CTD.LANGUAGE_ID = ?),\r\n" + 
					"                                 (select CTD.DESCRIPTION\r\n" + 
					"                                    from CONTAINERTYPE_DESC CTD\r\n" + 
					"                                   where CTD.CONTAINERTYPE_ID =\r\n" + 
					"                                         C.CONTAINERTYPE_ID\r\n" + 
					"                                     and CTD.LANGUAGE_ID =\r\n" + 
					"                                         (select P.LANGUAGE_ID\r\n" + 
					"                                            from PLANT P\r\n" + 
					"                                           where P.PLANT_ID = ?)),\r\n" + 
					"                                 CT.CODE) DESCRIPTION,\r\n" + 
					"                        S.STOP_ID,\r\n" + 
					"                        PN.STOPNUMBER,\r\n" + 
					"                        C.STAY_ID,\r\n" + 
					"                        C.CONTAINER_ID\r\n" + 
					"          from PACKINGNOTE          PN,\r\n" + 
					"               PACKINGNOTECONTAINER PNC,\r\n" + 
					"               STOP                 S,\r\n" + 
					"               CONTAINER            C,\r\n" + 
					"               CONTAINERTYPE        CT\r\n" + 
					"         where PN.ROUTECONTROL_ID = ?\r\n" + 
					"           and S.ROUTECONTROL_ID = PN.ROUTECONTROL_ID\r\n" + 
					"           and PN.STATUS_ID <> ?\r\n" + 
					"   				and PN.ORIGIN not in (?, ?, ?)\r\n" + 
					"           and PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + 
					"           and PNC.CONTAINER_ID = C.CONTAINER_ID\r\n" + 
					"           and PN.STOP_ID = S.STOP_ID\r\n" + 
					"           and CT.CONTAINERTYPE_ID = C.CONTAINERTYPE_ID)\r\n" + 
					" group by CUSTOMER_LINK_ID,\r\n" + 
					"          CUSTOMERNAME,\r\n" + 
					"          CUSTOMERNAME,\r\n" + 
					"          STOPNUMBER,\r\n" + 
					"          DESCRIPTION,\r\n" + 
					"          STOP_ID";
			
			stmt = con.prepareStatement(sqlStatement);
			// The stay goes first because its placeholder is in the outer sum, which comes first
			// in the text.
			stmt.setLong(index++, stayID);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, statusCancelledID);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 6);
			stmt.setInt(index, 12);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				TLARouteStopOrderLineDTO tlaRouteStopOrderLineDTO = new TLARouteStopOrderLineDTO();
				tlaRouteStopOrderLineDTO.setCustomerID(rs.getLong(index++));
				tlaRouteStopOrderLineDTO.setName(rs.getString(index++));
				tlaRouteStopOrderLineDTO.setStopNumber(rs.getLong(index++));
				tlaRouteStopOrderLineDTO.setContainerDescription(rs.getString(index++));
				tlaRouteStopOrderLineDTO.setStopID(rs.getLong(index++));
				tlaRouteStopOrderLineDTO.setTotal(rs.getInt(index++));
				tlaRouteStopOrderLineDTO.setDone(rs.getInt(index));
				loadOrderLineDTOs.add(tlaRouteStopOrderLineDTO);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return loadOrderLineDTOs;
	}
	
	public long getLastRouteControlIDByContainerID(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection(); 
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Takes the route control of the container's newest scan by scan time. Returns 0 when
			// there is no scan, and also when that scan has no route control, because getLong maps
			// NULL to 0.
			String sqlStatement = 
				"select ROUTECONTROL_ID\r\n" + 
				"  from (select CS.ROUTECONTROL_ID\r\n" + 
				"          from CONTAINERSCAN CS\r\n" + 
				"         where CS.CONTAINER_ID = ?\r\n" + 
				"         order by CS.SCANTIMESTAMP desc)\r\n" + 
				" where ROWNUM <= 1";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, containerID);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return 0;
			}
			
			return rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	public Container getContainerInfoForInwatec(String primaryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Returns id, type and tare for an exact primary id match, or null when the id is
			// unknown.
			String sqlStatement = 
				" select C.CONTAINER_ID, C.CONTAINERTYPE_ID, C.TAREWEIGHT \n" + 
				"    from CONTAINER C \n" + 
				"   where C.PRIMARYID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, primaryID);
			rs = stmt.executeQuery();
			int index = 1;
			if (!rs.next()) {
				return null;
			}
			Container c = new Container(rs.getLong(index++));
			c.setContainerType(new ContainerType(rs.getLong(index++)));
			c.setTareWeight(rs.getDouble(index));
			return c;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	public int getNumberOfContainersForRouteControl(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Counts distinct containers on the route control's packing notes whose status is not
			// the one with code 40. A count query returns one row, so 0 here only means none.
			String sqlStatement = "select count(distinct PNC.CONTAINER_ID)\r\n" + 
				"  from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN\r\n" + 
				" where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
				"   and PNC.CONTAINER_ID is not null" +
				"   and PN.ROUTECONTROL_ID = ?" +
				"		and PN.STATUS_ID <> ?"; 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			stmt.setLong(2, appServerCache.getStatusID("PN", "40", 
					ServerSessionMgr.getCurrentSession().getLocale()));
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			
			return rs.getInt(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	/**
	 * get if a container is allowed for mat carry unit
	 * @param containerID
	 * @return int matCarryAllowed
	 */
	public int getMatCarryAllowedForContainer(long containerID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;	
		try {
			con = Transaction.getConnection();
			// Reads the stored flag, or returns 0 for an unknown container. actionsBeforeStorePO
			// compares this value with the flag on the object.
			String sqlStatement = "select C.MATCARRYALLOWED from CONTAINER C where C.CONTAINER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, containerID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			}
			return rs.getInt(1);
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	/**
	 * get container by its primary or secondary id code
	 * @param matCarryUnitIDCode
	 * @return container
	 * @throws ServerArchipelException
	 * 
	 */

	public Container getContainerForPAL(String matCarryUnitIDCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Container container = null;
		int index = 1;
		try {
			// The language id fills the description join, and the code is bound twice, once for
			// each id table.
			String sqlStatement = getContainerForPALQuery();
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setString(index++, matCarryUnitIDCode);
			stmt.setString(index, matCarryUnitIDCode);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				container = new Container(rs.getLong(index++));
				container.setPrimaryID(rs.getString(index++));
				container.setSecondaryID(rs.getString(index++));
				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					container.setStay(new Stay(id));
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					container.setPrevStay(new Stay(id));
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					container.setOwnerCustomer(new Customer(id));
				}
				container.setTareWeight(rs.getDouble(index++));
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					container.setDistributionPoint(new DistributionPoint(id));
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					container.setLastDistributionPoint(new DistributionPointLink(id));
				}
				container.setUsedByOtherBU("Y".equals(rs.getString(index++)));
				container.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				container.setDateActive(rs.getDate(index++));
				container.setDateInactive(rs.getDate(index++));
				container.setContainerType(new ContainerType(rs.getLong(index++)));
				container.getContainerType().setCode(rs.getString(index++));
				// The description comes from an outer join, so it is null when the type has no
				// text in the session language.
				container.getContainerType().setDescription(rs.getString(index));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return container;
	}

	private String getContainerForPALQuery() {
		// The column order here is the read order of getContainerForPAL.
		return "select C.CONTAINER_ID,\r\n" + 
				"       C.PRIMARYID,\r\n" + 
				"       SC.SECONDARYID,\r\n" + 
				"       C.STAY_ID,\r\n" + 
				"       C.PREVSTAY_ID,\r\n" + 
				"       C.OWNERCUSTOMER_ID,\r\n" + 
				"       C.TAREWEIGHT,\r\n" + 
				"       C.DISTRIBUTIONPOINT_ID,\r\n" + 
				"       C.LASTDISTRIBUTIONPOINT_LINK_ID,\r\n" + 
				"       C.USEDBYOTHERBU,\r\n" + 
				"       C.BUSINESSUNIT_ID,\r\n" + 
				"       C.DATEACTIVE,\r\n" + 
				"       C.DATEINACTIVE,\r\n" + 
				"       C.CONTAINERTYPE_ID,\r\n" + 
				"       CT.CODE,\r\n" + 
				"       CTD.DESCRIPTION\r\n" + 
				"  from CONTAINER C\r\n" + 
				"  left outer join SECONDARYCONTAINER SC\r\n" + 
				"    on SC.CONTAINER_ID = C.CONTAINER_ID\r\n" + 
				"  join CONTAINERTYPE CT\r\n" + 
				"    on CT.CONTAINERTYPE_ID = C.CONTAINERTYPE_ID\r\n" + 
				"  left outer join CONTAINERTYPE_DESC CTD\r\n" + 
				"    on (CTD.CONTAINERTYPE_ID = CT.CONTAINERTYPE_ID and CTD.LANGUAGE_ID = ?)\r\n" + 
				" where C.PRIMARYID = ?\r\n" + 
				"    or SC.SECONDARYID = ?";
	}
	
	/**
	 * update container stay
	 * @param containerID
	 * @param stayNumber
	 * @param stayChangeDate
	 * 
	 */
	public void updateContainerStay(long containerID, int stayNumber, Timestamp stayChangeDate) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		int index = 1;
		try {
			con = Transaction.getConnection();
			// SET expressions read the row's values from before the update, so PREVSTAY_ID
			// receives the old STAY_ID while STAY_ID takes the new one. Example: a container in
			// stay A moved to B ends with previous stay A and stay B.
			String sqlStatement = "update CONTAINER C\r\n" + 
					"   set C.PREVSTAY_ID    = C.STAY_ID,\r\n" + 
					"       C.STAY_ID        = ?,\r\n" + 
					"       C.STAYCHANGEDATE = ?,\r\n" + 
					"       C.SYSTEMUSER_ID  = ?,\r\n" + 
					"       C.TIMESTAMP      = ?\r\n" + 
					" where C.CONTAINER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			Timestamp now = Timestamp.valueOf(LocalDateTime.now());
			// The stay id is resolved from the cache with 2 and the given number, in the default
			// locale.
			stmt.setLong(index++,  appServerCache.getStayID(2, stayNumber, Locale.getDefault()));
			// A null change date means now, and the same now value also stamps TIMESTAMP.
			stmt.setTimestamp(index++, (stayChangeDate != null ? stayChangeDate : now));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, now);
			stmt.setLong(index, containerID);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * update container business unit
	 * @param containerID
	 * @param buID
	 * 
	 */
	public void updateContainerBusinessUnit(long containerID, long buID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		int index = 1;
		try {
			con = Transaction.getConnection();
			// Changes only the business unit, stamped with the session user and the current time;
			// LASTBUSINESSUNIT_ID is left as it is.
			String sqlStatement = "update CONTAINER C\r\n" + 
					"   set C.BUSINESSUNIT_ID = ?,\r\n" + 
					"       C.SYSTEMUSER_ID  = ?,\r\n" + 
					"       C.TIMESTAMP      = ?\r\n" + 
					" where C.CONTAINER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++,  buID);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, containerID);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * get container info by idCode for mat carry unit
	 * @param idCode
	 * @return container
	 * @throws ServerArchipelException
	 * 
	 */
	public Container getContainerInfoForMatCarryUnitByIDCode(String idCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Container container = null;
		int index = 1;
		try {
			// Returns id, dates, type id and both id codes for the first match by primary or
			// secondary id, or null.
			String sqlStatement = "select C.CONTAINER_ID,\r\n" + 
					"       C.DATEACTIVE,\r\n" + 
					"       C.DATEINACTIVE,\r\n" + 
					"       C.CONTAINERTYPE_ID,\r\n" + 
					"       C.PRIMARYID,\r\n" + 
					"       SC.SECONDARYID\r\n" + 
					"  from CONTAINER C\r\n" + 
					"  left join SECONDARYCONTAINER SC\r\n" + 
					"    on SC.CONTAINER_ID = C.CONTAINER_ID\r\n" + 
					"  left join STAY S\r\n" + 
					"    on C.STAY_ID = S.STAY_ID\r\n" + 
					" where C.PRIMARYID = ?\r\n" + 
					"    or SC.SECONDARYID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(index++, idCode);
			stmt.setString(index, idCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				container = new Container(rs.getLong(index++));
				container.setDateActive(rs.getDate(index++));
				container.setDateInactive(rs.getDate(index++));
				container.setContainerType(new ContainerType(rs.getLong(index++)));
				container.setPrimaryID(rs.getString(index++));
				container.setSecondaryID(rs.getString(index));
			}
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return container;
	}
	
	/**
	 * get a container and all its relevant data for MSL assistant
	 * @param idCode primaryID or secondaryID
	 * @return container
	 * @throws ServerArchipelException
	 * 
	 */
	public Container getcontainerForMSL(String idCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Container container = null;
		try {
			// Returns ids, stays, business unit and dates for the first match by primary or
			// secondary id. Stay and previous stay are set only when present.
			String sqlStatement = "select C.CONTAINER_ID,\r\n" + 
					"       C.PRIMARYID,\r\n" + 
					"       SC.SECONDARYID,\r\n" + 
					"       C.STAY_ID,\r\n" + 
					"       C.PREVSTAY_ID,\r\n" + 
					"       C.USEDBYOTHERBU,\r\n" + 
					"       C.BUSINESSUNIT_ID,\r\n" + 
					"       C.DATEACTIVE,\r\n" + 
					"       C.DATEINACTIVE\r\n" + 
					"  from CONTAINER C\r\n" + 
					"  left outer join SECONDARYCONTAINER SC\r\n" + 
					"    on SC.CONTAINER_ID = C.CONTAINER_ID\r\n" + 
					" where C.PRIMARYID = ?\r\n" + 
					"    or SC.SECONDARYID = ?";							
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, idCode);
			stmt.setString(index, idCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				container = new Container(rs.getLong(index++));
				container.setPrimaryID(rs.getString(index++));
				container.setSecondaryID(rs.getString(index++));
				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					container.setStay(new Stay(id));
				}
				id = rs.getLong(index++);
				if (!rs.wasNull()) {
					container.setPrevStay(new Stay(id));
				}
				container.setUsedByOtherBU("Y".equals(rs.getString(index++)));
				container.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				container.setDateActive(rs.getDate(index++));
				container.setDateInactive(rs.getDate(index));
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return container;
	}

	/**
	 * update container stay and businessUnit
	 * @param containerID
	 * @param stayNumber
	 * @param businessUnitID
	 * 
	 */
	public void updateContainerstayAndBusinessUnit(long containerID, int stayNumber, long businessUnitID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		int index = 1;
		try {
			con = Transaction.getConnection();
			// As in updateContainerStay, the old STAY_ID moves to PREVSTAY_ID. Here the change
			// date is always now, and the business unit is replaced in the same statement.
			String sqlStatement = "update CONTAINER C\r\n" + 
					"   set C.PREVSTAY_ID     = C.STAY_ID,\r\n" + 
					"       C.STAY_ID         = ?,\r\n" + 
					"       C.STAYCHANGEDATE  = ?,\r\n" + 
					"       C.BUSINESSUNIT_ID = ?,\r\n" + 
					"       C.SYSTEMUSER_ID   = ?,\r\n" + 
					"       C.TIMESTAMP       = ?\r\n" + 
					" where C.CONTAINER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			Timestamp now = Timestamp.valueOf(LocalDateTime.now());
			stmt.setLong(index++, appServerCache.getStayID(2, stayNumber, Locale.getDefault()));
			stmt.setTimestamp(index++, now);
			stmt.setLong(index++, businessUnitID);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, now);
			stmt.setLong(index, containerID);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	
	/**
	 * get number of active containers for a container type at a customer
	 * @param customerID
	 * @param containerTypeID
	 * @return number of containers
	 * @throws ServerArchipelException
	 * 
	 */
	public int getCountOfActiveContainersOnSiteAtCustomerForContainerType(long customerID, long containerTypeID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
	
		try {
			// Counts containers of the type whose current distribution point belongs to the
			// customer and whose stay is one of the two bound. They must also be active today:
			// started on or before today and ending strictly after today.
			String sqlStatement = 
					"select count(1)\n" + 
					"  from CONTAINER C\n" + 
					"  join DISTRIBUTIONPOINT DP\n" + 
					"    on C.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" + 
					"  join DEPARTMENT D\n" + 
					"    on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" + 
					" where C.CONTAINERTYPE_ID = ?\n" + 
					"   and D.CUSTOMER_ID = ?\n" + 
					"   and C.STAY_ID in (?, ?)\n" + 
					"   and C.DATEACTIVE <= ?\n" + 
					"   and C.DATEINACTIVE > ?\n";

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, containerTypeID);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, appServerCache.getStayID(2, 20, Locale.getDefault()));
			stmt.setLong(index++, appServerCache.getStayID(2, 21, Locale.getDefault()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index, Date.valueOf(LocalDate.now()));
			
			rs = stmt.executeQuery();

			// A count query always returns one row, so the result of next() is not checked.
			rs.next();
			return rs.getInt(1);

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return 0;
	}
	
	/**
	 * get the container by container PrimaryID or SecondaryID for EC
	 * @param idCode
	 * @return container
	 * @throws ServerArchipelException
	 * 
	 */

	public Container getContainerByIDCodeForECA(String idCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Container container = null;
		try {
			// Inner-joins STAY and outer-joins business unit and secondary container. Returns the
			// first match by primary or secondary id, or null.
			String sqlStatement = "select C.CONTAINER_ID,\r\n" + 
					"       C.PRIMARYID,\r\n" +
					"       SC.SECONDARYID,\r\n" +  
					"       C.CONTAINERTYPE_ID,\r\n" + 
					"       C.OWNERCUSTOMER_ID,\r\n" + 
					"       C.TAREWEIGHT,\r\n" + 
					"       S.STAY_ID,\r\n" + 
					"       S.STAYNR,\r\n" + 
					"       S.STAYTYPE,\r\n" + 
					"       C.DATEACTIVE,\r\n" + 
					"       C.DATEINACTIVE,\r\n" + 
					"       C.DISTRIBUTIONPOINT_ID,\r\n" + 
					"       C.LASTDISTRIBUTIONPOINT_LINK_ID,\r\n" + 
					"       BU.BUSINESSUNIT_ID,\r\n" + 
					"       BU.CODE\r\n" + 
					"  from CONTAINER C\r\n" + 
					"  join STAY S\r\n" + 
					"    on C.STAY_ID = S.STAY_ID\r\n" + 
					"  left outer join BUSINESSUNIT BU\r\n" + 
					"    on BU.BUSINESSUNIT_ID = C.BUSINESSUNIT_ID\r\n" + 
					"  left outer join SECONDARYCONTAINER SC\r\n" + 
					"    on SC.CONTAINER_ID = C.CONTAINER_ID\r\n" + 
					" where (C.PRIMARYID = ? or SC.SECONDARYID = ?)";						
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, idCode);
			stmt.setString(index, idCode);
			rs = stmt.executeQuery();
			
			
			if (rs.next()) {
				index = 1;
				container = new Container(rs.getLong(index++)); //CONTAINER_ID 
				container.setPrimaryID(rs.getString(index++)); //PRIMARYID
				container.setSecondaryID(rs.getString(index++)); //SECONDARYID
				container.setContainerType(new ContainerType(rs.getLong(index++))); //CONTAINERTYPE_ID
				
				long id = rs.getLong(index++);
				if (!rs.wasNull()) {
					container.setOwnerCustomer(new Customer(id)); //OWNERCUSTOMER_ID
				}
				
				container.setTareWeight(rs.getDouble(index++)); //TAREWEIGHT
				container.setStay(new Stay(rs.getLong(index++))); //STAY_ID
				container.getStay().setStayNr(rs.getInt(index++)); //STAYNR
				container.getStay().setStayType(rs.getShort(index++)); //STAYTYPE
				container.setDateActive(rs.getDate(index++)); //DATEACTIVE
				container.setDateInactive(rs.getDate(index++)); //DATEINACTIVE
				
				id = rs.getLong(index++); //DISTRIBUTIONPOINT_ID 
				if (!rs.wasNull()) {
					container.setDistributionPoint(new DistributionPoint(id));
				}
				
				id = rs.getLong(index++); //LASTDISTRIBUTIONPOINT_LINK_ID
				if (!rs.wasNull()) {
					container.setLastDistributionPoint(new DistributionPointLink(id));
				}
				
				// The code is read only when the business unit id is present. It is the last
				// column, so skipping it shifts nothing.
				id = rs.getLong(index++); //BUSINESSUNIT_ID 
				if (!rs.wasNull()) {
					container.setBusinessUnit(new BusinessUnit(id));
					container.getBusinessUnit().setCode(rs.getString(index++)); //CODE
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return container;
	}
	
	/**
	 * get the container by container ID for ECA
	 * @param containerID
	 * @return container
	 * @throws ServerArchipelException
	 * 
	 */

	public Container getContainerByIDForECA(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Container container = null;
		try {
			// Both the current and the last distribution point are joined to DISTRIBUTIONPOINT to
			// fetch their delivery points. Returns null for an unknown id.
			String sqlStatement = "select C.CONTAINERTYPE_ID,\r\n" + 
					"       C.TAREWEIGHT,\r\n" + 
					"       C.DISTRIBUTIONPOINT_ID,\r\n" + 
					"       DP.DELIVERYPOINT_ID,\r\n" + 
					"       C.LASTDISTRIBUTIONPOINT_LINK_ID,\r\n" + 
					"       DP2.DELIVERYPOINT_ID\r\n" + 
					"  from CONTAINER C\r\n" + 
					"  left outer join DISTRIBUTIONPOINT DP\r\n" + 
					"    on DP.DISTRIBUTIONPOINT_ID = C.DISTRIBUTIONPOINT_ID\r\n" + 
					"  left outer join DISTRIBUTIONPOINT DP2\r\n" + 
					"    on DP2.DISTRIBUTIONPOINT_ID = C.LASTDISTRIBUTIONPOINT_LINK_ID\r\n" + 
					" where C.CONTAINER_ID = ?";						
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, containerID);
			rs = stmt.executeQuery();
			
			
			if (rs.next()) {
				int index = 1;
				container = new Container(containerID); //CONTAINER_ID
				container.setContainerType(new ContainerType(rs.getLong(index++))); //CONTAINERTYPE_ID
				container.setTareWeight(rs.getLong(index++));
				
				// When there is no current distribution point, its delivery point column is
				// skipped, so the last distribution point is read from column 5.
				long id = rs.getLong(index++); //DISTRIBUTIONPOINT_ID
				if (!rs.wasNull()) {
					container.setDistributionPoint(new DistributionPoint(id));
					container.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(index++))); //DELIVERYPOINT_ID
				} else {
					index++;
				}
				
				id = rs.getLong(index++); //LASTDISTRIBUTIONPOINT_LINK_ID
				if (!rs.wasNull()) {
					container.setLastDistributionPoint(new DistributionPointLink(id));
					container.getLastDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(index++))); //DELIVERYPOINT_ID
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return container;
	}
	
	
	/**
	 * Add containers for the given list with id codes
	 * @param lstContainerIds
	 * @param containerType
	 * @param stay
	 * @return the created containers
	 * @throws ServerArchipelException
	 * 
	 */
	public List<Container> addContainersInBatch(List<String> lstContainerIds, ContainerType containerType, Stay stay) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		List<Container> lstContainers = new ArrayList<Container>();
		try {
				
			//creation of containers
			stmt = con.prepareStatement(CREATE);
			int index = 1;
			long sysUserID = getSysUserID();
			Connection conn = Transaction.getConnection();
			for (String containerPrimaryId: lstContainerIds) {
				// Each id is drawn before the batch runs, so the returned objects already carry
				// their ids.
				long containerId = getTableNextID(conn, "CONTAINER");
				Container container = new Container(containerId);
				container.setPrimaryID(containerPrimaryId);
				container.setContainerType(containerType);
				// The returned objects hold only id, primary id and type.
				lstContainers.add(container);
				
				index = 1;
				// Binds follow the getSQLInsert column order. Owner customer is null; the session
				// business unit is both owner and current unit; USEDBYOTHERBU is Y; the stay is
				// the given one. Distribution point and previous stay are null, and stay change
				// and last in-scan are now. Out-scan, disinfection, last distribution point and
				// last unit are null. The four counters are 0, the container is active from today
				// to ABSDateUtils.getABSMaxDate, and packing status and mat-carry flag are 0.
				stmt.setLong(index++, containerId);
				stmt.setString(index++, containerPrimaryId);
				stmt.setLong(index++, containerType.getID());
				stmt.setDouble(index++, containerType.getDefaultTareWeight());
				stmt.setNull(index++, Types.NUMERIC);
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				stmt.setString(index++, "Y");
				stmt.setLong(index++, stay.getID());
				stmt.setNull(index++, Types.NUMERIC);
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				stmt.setNull(index++, Types.NUMERIC);
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setNull(index++, Types.DATE);
				stmt.setNull(index++, Types.DATE);
				stmt.setNull(index++, Types.NUMERIC);
				stmt.setNull(index++, Types.NUMERIC);
				stmt.setLong(index++, 0);
				stmt.setLong(index++, 0);
				stmt.setLong(index++, 0);
				stmt.setLong(index++, 0);
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));
				stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
				stmt.setLong(index++, 0);
				stmt.setLong(index++, 0);
				stmt.setLong(index++, sysUserID);
				stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
				// Rows go straight through CREATE, so the create hooks of this class do not run.
				// With the flag at 0 they would create nothing anyway.
				stmt.addBatch();
			}
			
			stmt.executeBatch();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return lstContainers;
	}
	
	/**
	 * get customer for container by container ID
	 * @param containerID
	 * @return customer
	 * @throws ServerArchipelException
	 */
	public Customer getContainerCustomer(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// Returns the customer reached through the container's current distribution point and
			// its department, or null when the container has none.
			String sqlStatement = "select CU.CUSTOMER_ID, CU.NAME, CU.CUSTOMERNUMBER\r\n" + 
					"  from CUSTOMER CU, DEPARTMENT DE, CONTAINER C, DISTRIBUTIONPOINT DP\r\n" + 
					" where CU.CUSTOMER_ID = DE.CUSTOMER_ID\r\n" + 
					"   and DE.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" + 
					"   and DP.DISTRIBUTIONPOINT_ID = C.DISTRIBUTIONPOINT_ID\r\n" + 
					"   and C.CONTAINER_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, containerID);

			rs = stmt.executeQuery();
			
			if (rs.next()) {
				int index = 1;
				Customer customer = new Customer(rs.getLong(index++));
				customer.setName(rs.getString(index++));
				customer.setNumber(rs.getLong(index));
				return customer;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}
	
	/**
	 * get the container of unique bundle
	 * @param uniqueBundleID
	 * @return container
	 * @throws ServerArchipelException
	 * 
	 */

	public Container getContainerLinkedToUniqueBundle(long uniqueBundleID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Container container = null;
		try {
			// Only bundle links created today count, because TRUNC drops the time of day from both
			// the creation timestamp and now. The stay description is in the session language and
			// is null when missing.
			String sqlStatement = "select C.CONTAINER_ID,\r\n" + 
					"       S.STAY_ID,\r\n" + 
					"       S.STAYTYPE,\r\n" + 
					"       S.STAYNR,\r\n" + 
					"       SD.DESCRIPTION\r\n" + 
					"  from CONTAINERCONTENTBUNDLE CCB\r\n" + 
					"  join CONTAINER C\r\n" + 
					"    on C.CONTAINER_ID = CCB.CONTAINER_ID\r\n" + 
					"  join STAY S\r\n" + 
					"    on S.STAY_ID = C.STAY_ID\r\n" + 
					"  left outer join STAY_DESC SD\r\n" + 
					"    on SD.STAY_ID = S.STAY_ID\r\n" + 
					"   and SD.LANGUAGE_ID = ?\r\n" + 
					" where CCB.UNIQUEBUNDLE_ID = ?\r\n" + 
					"   and TRUNC(CCB.CREATIONTIMESTAMP) = TRUNC(?)";						
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, uniqueBundleID);
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				container = new Container(rs.getLong(index++));
				container.setStay(new Stay(rs.getLong(index++)));
				container.getStay().setStayType(rs.getShort(index++));
				container.getStay().setStayNr(rs.getInt(index++));
				container.getStay().setDescription(rs.getString(index));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return container;
	}
	
	/**
	 * update the stay, last out scan date
	 * @param pn
	 * @throws ServerArchipelException
	 * 
	 */
	public void updateContainerStayOutscanForPackingNote(PackingNote pn) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		int index = 1;
		try {
			con = Transaction.getConnection();
			// Moves every container of the packing note to the stay resolved with 2 and 20
			// (container at customer). It stamps change and out-scan times, adds one shipment and
			// records the note number. All SET expressions see the old row values.
			String sqlStatement = 
					"update CONTAINER C\n" + 
					"set C.PREVSTAY_ID                   = C.STAY_ID,\n" + 
					"    C.STAY_ID                       = ?,\n" + 
					"    C.STAYCHANGEDATE                = ?,\n" + 
					"    C.LASTOUTSCANDATE               = ?,\n" + 
					"    C.NUMBEROFSHIPMENTS             = C.NUMBEROFSHIPMENTS + 1,\n" + 
					"    C.LASTNOTENUMBER                = ?,\n" + 
					"    C.LASTBUSINESSUNIT_ID           = decode(C.BUSINESSUNIT_ID, ?, C.LASTBUSINESSUNIT_ID, C.BUSINESSUNIT_ID),\n" + 
					"    C.BUSINESSUNIT_ID               = ?,\n" + 
					"    C.LASTDISTRIBUTIONPOINT_LINK_ID = decode(C.DISTRIBUTIONPOINT_ID, ?, C.LASTDISTRIBUTIONPOINT_LINK_ID, C.DISTRIBUTIONPOINT_ID),\n" + 
					"    C.DISTRIBUTIONPOINT_ID          = ?,\n" + 
					"    C.TIMESTAMP                     = ?,\n" + 
					"    C.SYSTEMUSER_ID                 = ?\n" + 
					"where C.CONTAINER_ID in (select PNC.CONTAINER_ID from PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = ?)\n";
			stmt = con.prepareStatement(sqlStatement);
			Timestamp now = Timestamp.valueOf(LocalDateTime.now());
			stmt.setLong(index++,  appServerCache.getStayID(2, 20, Locale.getDefault())); // Container at customer
			stmt.setTimestamp(index++, now);
			stmt.setTimestamp(index++, now);
			stmt.setLong(index++, pn.getNoteNumber());
			// The session business unit is bound twice. DECODE keeps LASTBUSINESSUNIT_ID when the
			// container is already in that unit, and otherwise saves the old unit there;
			// BUSINESSUNIT_ID then takes the session unit. Example: moving from unit 7 with
			// session unit 9 gives last 7 and current 9; a container already in 9 keeps its last
			// unit.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			// The distribution point follows the same rule, using the packing note's distribution
			// point.
			stmt.setLong(index++, pn.getDistributionPoint().getID());
			stmt.setLong(index++, pn.getDistributionPoint().getID());
			stmt.setTimestamp(index++, now);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index, pn.getID());
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * get the customer of the packing note the container is linked to, when the container
	 * is in the expedition zone or at the customer
	 * @param containerID
	 * @param stayId
	 * @return customer
	 * @throws ServerArchipelException
	 */
	public Customer getCustomerForContainerInExpeditionZone(long containerID, long stayId) throws ServerArchipelException {
		// Only the expedition zone and at-customer stays are looked up. Any other stay returns
		// null without running a query.
		long stayExpeditionZoneID = appServerCache.getStayID(2, 70, getSession().getLocale());
		long stayOutscanAtCustomerID = appServerCache.getStayID(2, 20, getSession().getLocale());
		
		if (stayId != stayExpeditionZoneID && stayId != stayOutscanAtCustomerID) {
			return null;
		}
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// The status ids are written into the SQL as number literals. Only the container id and
		// today's date are bound.
		long statusNewID = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusInProgressID = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusPackedID = appServerCache.getStatusID("PN", "25", getSession().getLocale());
		long statusProcessedID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		try {
			//the packing note must be processed with a delivery date from today on,
			//or, for the expedition zone, be new, in progress or packed
			String sqlStatement = "select CUST.CUSTOMERNUMBER, CUST.NAME\n" + 
									"  from CONTAINER C\n" + 
									"  join PACKINGNOTECONTAINER PNC\n" + 
									"    on PNC.CONTAINER_ID = C.CONTAINER_ID\n" + 
									"  join PACKINGNOTE PN\n" + 
									"    on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\n" + 
									"  join DISTRIBUTIONPOINT DP\n" + 
									"    on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\n" + 
									"  join DEPARTMENT DEP\n" + 
									"    on DEP.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" + 
									"  join CUSTOMER CUST\n" + 
									"    on CUST.CUSTOMER_ID = DEP.CUSTOMER_ID\n" + 
									" where C.CONTAINER_ID = ?" +
									"  and ((PN.STATUS_ID = " + statusProcessedID + " and PN.DELIVERYDATE >= ?)" +
									(stayId == stayExpeditionZoneID ? (" or " +
									"(PN.STATUS_ID in (" + statusNewID 
									+ ", " + statusInProgressID + ", " + statusPackedID + ")))") : ")") +
									" order by PNC.TIMESTAMP desc";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, containerID);
			stmt.setDate(index, Date.valueOf(LocalDate.now()));

			rs = stmt.executeQuery();
			
			// Only the newest link by PNC.TIMESTAMP is used.
			if (!rs.next()) {
				return null;
			}
			
			// The query selects only number and name, and -1 fills the first constructor argument.
			return new Customer(-1, rs.getLong(1), rs.getString(2));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
	}


	/**
	 * check if a container is linked to a delivery note
	 * @param containerID
	 * @param expeditionZoneStay
	 * @return true/false
	 * @throws ServerArchipelException
	 */
	public boolean isContainerLinkedToDeliveryNote(long containerID, boolean expeditionZoneStay) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// Uses the same status rule as getCustomerForContainerInExpeditionZone, with the
		// expedition-zone branch chosen by the flag. Returns true as soon as one row exists.
		long statusNewID = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusInProgressID = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusPackedID = appServerCache.getStatusID("PN", "25", getSession().getLocale());
		long statusProcessedID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		try {
			//the packing note must be processed with a delivery date from today on,
			//or, for the expedition zone, be new, in progress or packed
			String sqlStatement = 
					"select 1\n" + 
					"  from CONTAINER C \n" + 
					"  join PACKINGNOTECONTAINER PNC\n" + 
					"    on PNC.CONTAINER_ID = C.CONTAINER_ID\n" + 
					"  join PACKINGNOTE PN\n" + 
					"    on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\n" + 
					" where C.CONTAINER_ID = ?\n" + 
					"   and ((PN.STATUS_ID = " + statusProcessedID + " and PN.DELIVERYDATE >= ?)\n" + 
					(expeditionZoneStay ? ("    or (PN.STATUS_ID in (" + statusNewID + ", " + statusInProgressID + ", " + statusPackedID + ")))") : ")") + 
					" order by PNC.TIMESTAMP desc";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, containerID);
			stmt.setDate(index, Date.valueOf(LocalDate.now()));

			rs = stmt.executeQuery();
			
			return rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}
	
	/**
	 * check if a packing note of the given stop has containers loaded in the truck
	 * as well as containers not loaded yet
	 * @param stopID
	 * @return true/false
	 * @throws ServerArchipelException
	 */
	public boolean isNoteLoadingIncomplete(long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long stayLoadedInTruckID = appServerCache.getStayID(2, 61, getSession().getLocale());  // Stay LoadedInTruck
		int index = 1;
		try {
			// True when one packing note of the stop has at least one container in the
			// loaded-in-truck stay and at least one container in another stay; notes with origin
			// 3, 6 or 12 are excluded. Example: a note with containers loaded, loaded and not
			// loaded gives true; a note with all or none loaded does not.
			String sqlStatement = 
				"select 1\r\n" + 
				"  from STOP S, PACKINGNOTE PN\r\n" + 
				" where S.STOP_ID = PN.STOP_ID\r\n" + 
				"   and exists (select 1\r\n" + 
				"          from PACKINGNOTECONTAINER PNC, CONTAINER C\r\n" + 
				"         where C.CONTAINER_ID = PNC.CONTAINER_ID\r\n" + 
				"           and PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
				"           and C.STAY_ID = ?)\r\n" + 
				"   and exists (select 1\r\n" + 
				"          from PACKINGNOTECONTAINER PNC2, CONTAINER C2\r\n" + 
				"         where C2.CONTAINER_ID = PNC2.CONTAINER_ID\r\n" + 
				"           and PNC2.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
				"           and C2.STAY_ID <> ?)\r\n" + 
				"   and S.STOP_ID = ?\r\n" +
				"   and PN.ORIGIN not in (?, ?, ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, stayLoadedInTruckID);
			stmt.setLong(index++, stayLoadedInTruckID);
			stmt.setLong(index++, stopID);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 6);
			stmt.setInt(index, 12);
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			}
			
			return true;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}
	
	/**
	 * check if the container belongs to the given route
	 * @param containerID
	 * @param routeControlID
	 * @return true/false
	 * @throws ServerArchipelException
	 */
	public boolean checkContainerBelongsRouteControl(long containerID, long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		try {
			// True when any packing note of the route control lists the container.
			String sqlStatement = 
				"select 1\r\n" + 
				"  from CONTAINER C, PACKINGNOTE PN, PACKINGNOTECONTAINER PNC\r\n" + 
				" where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + 
				"   and PNC.CONTAINER_ID = C.CONTAINER_ID\r\n" + 
				"   and PN.ROUTECONTROL_ID = ?\r\n" + 
				"   and C.CONTAINER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, containerID);
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			}
			
			return true;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * find the route control with the latest driving date among the packed or processed
	 * packing notes of the container that are not loaded in a truck yet
	 * 
	 * @param containerID
	 * @throws ServerArchipelException
	 */
	public long getRouteControlIDOfContainer(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			long statusPackedID = appServerCache.getStatusID("PN", "25", getSession().getLocale());
			long statusProcessedID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
			// Only packing notes not yet truck-loaded and in one of the two statuses count. The
			// route control with the latest driving date wins, and -1 means none was found.
			String sqlStatement = " select RC.ROUTECONTROL_ID\r\n" + 
					"  from PACKINGNOTE PN, STATUS S, PACKINGNOTECONTAINER PNC, ROUTECONTROL RC\r\n" + 
					" where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + 
					"   and PNC.CONTAINER_ID = ?\r\n" + 
					"   and PN.TRUCKLOADTIMESTAMP is null\r\n" + 
					"   and PN.STATUS_ID = S.STATUS_ID\r\n" + 
					"   and (S.STATUS_ID = ? or S.STATUS_ID = ?)\r\n" +
					"   and PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
					"  order by RC.DRIVINGDATE desc\r\n" + 
					"  fetch first row only";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, containerID);
			stmt.setLong(index++, statusPackedID);
			stmt.setLong(index, statusProcessedID);
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return -1;
			}
			
			return rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * return a map with the <routecontrolid> and the number of containers for that route control 
	 * 
	 * @param containerIDCodes
	 * @throws ServerArchipelException
	 */
	public Map<Long, Integer> getRouteControlsContainers(List<String> containerIDCodes) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Integer> rcContainers = new HashMap<Long, Integer>();
		try {
			// First finds packing notes that hold any of the given codes and are not truck-loaded.
			// These notes must also have status code 30 or 25, an allowed origin and a delivery
			// date from seven days ago onward. It then counts all distinct primary ids on those
			// notes per route control, including containers not in the list. Example: codes A and
			// B on one note of route control 5 that also holds C give {5=3}.
			String sqlStatement = " select PN.ROUTECONTROL_ID, count(distinct C.PRIMARYID)\r\n" + 
					"  from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC, CONTAINER C\r\n" + 
					" where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + 
					"   and PNC.CONTAINER_ID = C.CONTAINER_ID\r\n" + 
					"   and PN.PACKINGNOTE_ID in\r\n" + 
					"       (select PN2.PACKINGNOTE_ID\r\n" + 
					"          from PACKINGNOTE          PN2,\r\n" + 
					"               PACKINGNOTECONTAINER PNC2,\r\n" + 
					"               CONTAINER            C2,\r\n" + 
					"               STATUS               S\r\n" + 
					"         where PN2.PACKINGNOTE_ID = PNC2.PACKINGNOTE_ID\r\n" + 
					"           and PNC2.CONTAINER_ID = C2.CONTAINER_ID\r\n" + 
					"           and PN2.STATUS_ID = S.STATUS_ID\r\n" + 
					"           and " + prepareConditionsForSqlInSplitted("C2.PRIMARYID", containerIDCodes, containerIDCodes.size()) +
					"           and PN2.TRUCKLOADTIMESTAMP is null\r\n" + 
					"           and (S.CODE = ? or S.CODE = ?)\r\n" +
					"           and PN2.ORIGIN not in (?, ?, ?)\r\n" +
					"           and PN2.DELIVERYDATE >= (? - 7))\r\n" + 
					" group by PN.ROUTECONTROL_ID";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Binding starts at 1 with the status codes, so the IN condition from
			// prepareConditionsForSqlInSplitted adds no placeholders. Statuses are compared here
			// by code, not by cached id.
			stmt.setString(index++, "30");
			stmt.setString(index++, "25");
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 6);
			stmt.setInt(index++, 12);
			// ? - 7 subtracts seven days from today's date in the database.
			stmt.setDate(index, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();

			while (rs.next()) {
				rcContainers.put(rs.getLong(1), rs.getInt(2));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rcContainers;
	}
	
	/**
	 * get the container linked to the given packing note 
	 * @param noteNumber
	 * @throws ServerArchipelException
	 */
	public String getContainerLinkedToPackingNote(String noteNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Returns the primary id of the first container found on a note with this number, or
			// null. The note number is bound as text.
			String sqlStatement = "select C.PRIMARYID\r\n" + 
					"  from PACKINGNOTE PN\r\n" + 
					"  join PACKINGNOTECONTAINER PNC\r\n" + 
					"    on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
					"  join CONTAINER C\r\n" + 
					"    on C.CONTAINER_ID = PNC.CONTAINER_ID\r\n" + 
					" where PN.NOTENUMBER = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, noteNumber);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			
			return rs.getString(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * check if a container is attached to the given route control
	 * @param containerID
	 * @param routeControlID
	 * @throws ServerArchipelException
	 */
	public boolean isContainerAttachedToRouteControl(long containerID, long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			// Performs the same test as checkContainerBelongsRouteControl without joining
			// CONTAINER. Any exception, not only SQLException, goes to the handler.
			sqlStatement = "select 1\r\n" + 
					"  from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC\r\n" + 
					" where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + 
					"   and PNC.CONTAINER_ID = ?\r\n" + 
					"   and PN.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, containerID);
			stmt.setLong(2, routeControlID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}
	
	/**
	 * check if the given container and the packing notes that contain it are loaded on other route
	 * @param routeControlID
	 * @param containerID
	 * @return true/false
	 * @throws ServerArchipelException
	 */
	public boolean isContainerOrPnLoadedOnAnotherRoute(long routeControlID, long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		long stayID = appServerCache.getStayID(2, 61, getSession().getLocale());  // Stay LoadedInTruck
		try {
			// True when a packing note on another route control, already truck-loaded, holds a
			// container in the loaded-in-truck stay. That note must share its note number with a
			// note of the given container, and the given container must be on no note of the given
			// route control. The route and load conditions inside the subquery refer to the outer
			// PN.
			sqlStatement = 
				" select 1\r\n" + 
				"   from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC, CONTAINER C\r\n" + 
				"  where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + 
				"    and PNC.CONTAINER_ID = C.CONTAINER_ID\r\n" + 
				"    and C.STAY_ID = ?\r\n" + 
				"    and PN.NOTENUMBER in\r\n" + 
				"        (select PN2.NOTENUMBER\r\n" + 
				"           from PACKINGNOTE PN2, PACKINGNOTECONTAINER PNC2, CONTAINER C2\r\n" + 
				"          where PN2.PACKINGNOTE_ID = PNC2.PACKINGNOTE_ID\r\n" + 
				"            and PNC2.CONTAINER_ID = C2.CONTAINER_ID\r\n" + 
				"            and C2.CONTAINER_ID = ?\r\n" + 
				"            and PN.ROUTECONTROL_ID != ?\r\n" + 
				"            and PN.TRUCKLOADTIMESTAMP is not null)\r\n" + 
				"    and not exists (select 1\r\n" + 
				"           from PACKINGNOTECONTAINER PNC3, PACKINGNOTE PN3\r\n" + 
				"          where PNC3.PACKINGNOTE_ID = PN3.PACKINGNOTE_ID\r\n" + 
				"            and PN3.ROUTECONTROL_ID = ?\r\n" + 
				"            and PNC3.CONTAINER_ID = ?)";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Parameters follow the text: stay, container, route control, route control,
			// container.
			stmt.setLong(index++, stayID);
			stmt.setLong(index++, containerID);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, containerID);

			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			}
			
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}
	
	/**
	 * check if a container is linked to more than one delivery point through packing notes
	 * of other route controls that are not loaded in a truck yet
	 * @param containerID
	 * @param routeControlID
	 * @return true/false
	 * @throws ServerArchipelException
	 */
	public boolean isContainerLinkedToMultipleCustomers(long containerID, long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			// Counts the distinct delivery points of the container's packing notes that are not
			// truck-loaded, belong to other route controls and have a delivery date after seven
			// days ago. More than one means true.
			sqlStatement = 
					" select count(distinct DP.DELIVERYPOINT_ID)\r\n" + 
					"  from PACKINGNOTE          PN,\r\n" + 
					"       PACKINGNOTECONTAINER PNC,\r\n" + 
					"       CONTAINER            C,\r\n" + 
					"       DELIVERYPOINT        DP\r\n" + 
					" where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + 
					"   and PNC.CONTAINER_ID = C.CONTAINER_ID\r\n" + 
					"   and C.CONTAINER_ID = ?\r\n" + 
					"   and DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID\r\n" + 
					"   and PN.TRUCKLOADTIMESTAMP is null\r\n" +
					"   and PN.DELIVERYDATE > (? - 7)\r\n" + 
					"   and PN.ROUTECONTROL_ID != ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, containerID);
			stmt.setDate(index++, new Date(System.currentTimeMillis()));
			stmt.setLong(index, routeControlID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			
			return rs.getInt(1) > 1;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}
	
	/**
	 * get soil scanned container
	 * @param containerID
	 * @throws ServerArchipelException
	 */
	public SoilScannedContainerDTO getSoilScannedContainer(long containerID) throws ServerArchipelException {
		// The DTO is returned even when nothing is found, so callers get its default values
		// instead of null.
		SoilScannedContainerDTO soilScannedContainer = new SoilScannedContainerDTO();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long stayExpeditionZoneID = appServerCache.getStayID(2, 70, getSession().getLocale());
		long stayOutscanAtCustomerID = appServerCache.getStayID(2, 20, getSession().getLocale());
		long statusPackingNoteInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusPackingNoteProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		try {
			// Returns one row per previous stay number and workstation link. LINKEDTOPACKINGNOTE
			// counts distinct notes that are in progress while the container is in the expedition
			// zone, or processed while it is at the customer. FUTUREDELIVERYDATE counts processed
			// notes with a delivery date from today onward while the container is at the customer.
			// The outer joins keep the container even when it has no notes.
			String sqlStatement = 
					"select S.STAYNR as PREVIOUSSTAYNR,\n" + 
					"       WC.WORKSTATIONCONTAINER_ID,\n" + 
					"       count(distinct case\n" + 
					"               when C.STAY_ID = ? and P.STATUS_ID = ? then\n" + 
					"                PNC.PACKINGNOTE_ID\n" + 
					"               when C.STAY_ID = ? and P.STATUS_ID = ? then\n" + 
					"                PNC.PACKINGNOTE_ID\n" + 
					"               else\n" + 
					"                null\n" + 
					"             end) as LINKEDTOPACKINGNOTE,\n" + 
					"       count(distinct case\n" + 
					"               when P.STATUS_ID = ? and C.STAY_ID = ? and\n" + 
					"                    P.DELIVERYDATE >= ? then\n" + 
					"                PNC.PACKINGNOTE_ID\n" + 
					"               else\n" + 
					"                null\n" + 
					"             end) as FUTUREDELIVERYDATE\n" + 
					"  from CONTAINER C\n" + 
					"  left outer join STAY S\n" + 
					"    on C.PREVSTAY_ID = S.STAY_ID\n" + 
					"  left outer join PACKINGNOTECONTAINER PNC\n" + 
					"    on C.CONTAINER_ID = PNC.CONTAINER_ID\n" + 
					"  left outer join PACKINGNOTE P\n" + 
					"    on PNC.PACKINGNOTE_ID = P.PACKINGNOTE_ID\n" + 
					"  left outer join WORKSTATIONCONTAINER WC\n" + 
					"    on C.CONTAINER_ID = WC.CONTAINER_ID\n" + 
					" where C.CONTAINER_ID = ?\n" + 
					" group by S.STAYNR, WC.WORKSTATIONCONTAINER_ID";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			
			int index = 1;
			// Binds in text order: expedition stay and in-progress status, at-customer stay and
			// processed status, then processed status, at-customer stay and today for the future
			// count, and finally the container id.
			stmt.setLong(index++, stayExpeditionZoneID);
			stmt.setLong(index++, statusPackingNoteInProgress);
			stmt.setLong(index++, stayOutscanAtCustomerID);
			stmt.setLong(index++, statusPackingNoteProcessed);
			stmt.setLong(index++, statusPackingNoteProcessed);
			stmt.setLong(index++, stayOutscanAtCustomerID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index, containerID);

			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return soilScannedContainer;
			}
			
			index = 1;
			// A non-zero count or workstation id becomes true. A null workstation id reads as 0
			// and so becomes false.
			soilScannedContainer.setPreviousStayNumber(rs.getLong(index++));
			soilScannedContainer.setContainerLinkedToWorkstation(rs.getLong(index++) != 0l);
			soilScannedContainer.setLinkedToPackingNote(rs.getLong(index++) != 0l);
			soilScannedContainer.setLinkedToPackingNoteWithFutureDeliveryDate(rs.getLong(index) != 0l);

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return soilScannedContainer;
	}
	
	/**
	 * check if a container is already linked to a packing note in status packed
	 * @param containerID
	 * @return true/false
	 * @throws ServerArchipelException
	 */
	public boolean isContainerAlreadyPacked(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			// True when any packing note of the container has the status with code 25, resolved in
			// the default locale.
			sqlStatement = 
					"select 1\n" + 
					"  from PACKINGNOTECONTAINER PNC\n" + 
					"  join PACKINGNOTE PN\n" + 
					"    on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\n" + 
					" where PNC.CONTAINER_ID = ?\n" + 
					"   and PN.STATUS_ID = ?\n" + 
					" fetch first row only\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, containerID);
			stmt.setLong(index, appServerCache.getStatusID("PN", "25", Locale.getDefault()));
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
	 * set the distribution point and the note number of the last packing note of the container,
	 * keeping the previous distribution point as last distribution point
	 * @param containerID
	 * @param packingNoteNumber
	 * @param distributionPointID
	 * @throws ServerArchipelException
	 */
	public void updateContainerLastPackingNoteInfo(long containerID, long packingNoteNumber, long distributionPointID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// The SET reads the old DISTRIBUTIONPOINT_ID, so the current point becomes the last
			// point before the new one is stored. Example: moving from point 4 to point 9 gives
			// last 4 and current 9.
			String sqlStatement = "update CONTAINER C\n" + 
					"  set C.LASTDISTRIBUTIONPOINT_LINK_ID = C.DISTRIBUTIONPOINT_ID,\n" + 
					"      C.DISTRIBUTIONPOINT_ID          = ?,\n" + 
					"      C.LASTNOTENUMBER                = ?,\n" + 
					"      C.SYSTEMUSER_ID                 = ?,\n" + 
					"      C.TIMESTAMP                     = ?\n" + 
					"where C.CONTAINER_ID = ?\n";
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, distributionPointID);
			stmt.setLong(index++, packingNoteNumber);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, containerID);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
