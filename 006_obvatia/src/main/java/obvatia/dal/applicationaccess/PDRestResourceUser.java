/*
 * Reads and writes per-user REST resource permission rows in RESTRESOURCEUSER, each holding four
 * flags (retrieve, create, update, delete) plus the editing user and a timestamp. The constructor
 * hands the base PersistenceDelegate its insert, update, delete, single-row select and lock
 * statements, and the create, store and loadInfo callbacks bind parameters in the column order of
 * those statements. getCollection joins to SYSTEMUSER and RESTRESOURCE with an optional filter
 * from SelectionCriteria. getRestResourcesPerSystemUser lists every resource for one user, fills
 * missing permissions with defaults and drops resources whose module is not licensed.
 * getSessionWorkstation maps a workstation code to its ids and plant code.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.RestResourceUser;
import obvatia.bl.applicationaccess.SystemUserDTO;
import obvatia.bl.rest.RestResource;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.RestModulesDTO;
import obvatia.rest.gateway.dtos.GatewaySessionWorkstationDTO;
import obvatia.rest.gateway.dtos.WorkstationPlantDTO;
import obvatia.server.SystemSettingsAndModulesMgr;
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
public class PDRestResourceUser extends PersistenceDelegate<RestResourceUser>
{
	/**
	 * Queried only by getRestResourcesPerSystemUser, one hasModule call per module flag, so it
	 * must be set before that method runs.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	
	/**
	 * The base class's SQL fields are filled once here. createOrStore and loadInfo bind and read
	 * by position, so changing a column order in one of these strings means changing that binding
	 * or reading order too.
	 */
	public PDRestResourceUser()
	{
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	
	@Override
	public ArrayList<RestResourceUser> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		RestResourceUser restResourceUser;
		RestResource restResource;
		SystemUserDTO restSystemUser;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<RestResourceUser> al = null;
		
		try 
		{
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if(sqlWhere != null)
			{
				// The base select ends in "where 0 = 0", so the clause can always be joined with "
				// and ". For example, a criteria clause "RU.ALLOWCREATE = ?" yields "... where 0 =
				// 0  and RU.ALLOWCREATE = ?".
				sqlStatement = sqlStatement.concat(" and " + sqlWhere);
			}
				
			stmt = con.prepareStatement(sqlStatement);
			// Bind values are only set when a where clause was added, because without one the
			// statement has no placeholders.
			if(sqlWhere != null)
			{
				doBindVariables(stmt, sc);
			}
				
			rs = stmt.executeQuery();
			// The fetch size is only a driver hint and serves here as the initial capacity; a
			// value of 0 just gives an empty list that grows.
			al = new ArrayList<RestResourceUser>(rs.getFetchSize());
			while(rs.next())
			{
				// Reads columns 1 to 13 in the order of getSQLSelectAll: the row id, resource id
				// and name, user id, username, password, language, the four flags, the editing
				// user and the timestamp.
				int index = 1;
				restResourceUser = new RestResourceUser(rs.getLong(index++));
				
				restResource = new RestResource(rs.getLong(index++));
				restResource.setResourceName(rs.getString(index++));
				restResourceUser.setRestResource(restResource);
				
				restSystemUser = new SystemUserDTO(rs.getLong(index++));
				
				restSystemUser.setUserName(rs.getString(index++));
				restSystemUser.setPassword(rs.getString(index++));
				restSystemUser.setLanguageId(rs.getLong(index++));
				restResourceUser.setRestSystemUser(restSystemUser);
				
				restResourceUser.setAllowRetrieve(rs.getInt(index++));
				restResourceUser.setAllowCreate(rs.getInt(index++));
				restResourceUser.setAllowUpdate(rs.getInt(index++));
				restResourceUser.setAllowDelete(rs.getInt(index++));
				
				// SYSTEMUSER_ID is the user who last wrote the row, set from sysUserID in
				// createOrStore. It is distinct from RESTSYSTEMUSER_ID, the user the permission
				// belongs to.
				restResourceUser.setSystemUserID(rs.getLong(index++));
				restResourceUser.setTimestamp(rs.getTimestamp(index));
				
				al.add(restResourceUser);
			}
		}
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			// If handle returns instead of throwing, the caller gets null when the failure came
			// before the list was created, and otherwise gets the rows read so far.
			return al;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	
	@Override
	public void loadInfo(PreparedStatement stmt, RestResourceUser restResourceUser)	throws SQLException
	{
		int index = 1;
		ResultSet rs = null;
		
		try
		{
			// The post-increment leaves index at 2, so reading starts at column 2 and skips
			// RESTRESOURCEUSER_ID, which the object already holds.
			stmt.setLong(index++,restResourceUser.getID());
			rs = stmt.executeQuery();
			
			// 1403: "no data found"
			if (!rs.next())
				throw new SQLException("", "", 1403);

			// Only the ids of the resource and the user are filled here; the resource name and the
			// user details stay unset, unlike in getCollection.
			restResourceUser.setRestResource(new RestResource(rs.getLong(index++)));
			restResourceUser.setRestSystemUser(new SystemUserDTO(rs.getLong(index++)));
			restResourceUser.setAllowRetrieve(rs.getInt(index++));
			restResourceUser.setAllowCreate(rs.getInt(index++));
			restResourceUser.setAllowUpdate(rs.getInt(index++));
			restResourceUser.setAllowDelete(rs.getInt(index++));
			restResourceUser.setSystemUserID(rs.getLong(index++));
			restResourceUser.setTimestamp(rs.getTimestamp(index));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	
	/**
	 * Shared binder for the insert and update statements. On create, position 1 takes a new ID and
	 * positions 2 to 9 take the resource, the user, the four flags, the editor and the timestamp.
	 * On store, those same eight values take positions 1 to 8 and the row ID goes to position 9
	 * for the where clause.
	 */
	public long createOrStore(PreparedStatement stmt, RestResourceUser restResourceUser, long sysUserID, boolean createOperation) throws SQLException
	{
		long ID = 0;
		int index = 1;

		if (createOperation)
		{
			// The new id is written back to the object before execution, so the return at the end
			// yields it to create's caller.
			ID = getTableNextID(Transaction.getConnection(), "RESTRESOURCEUSER");
			stmt.setLong(index++, ID);
			restResourceUser.setID(ID);
		}
		
		stmt.setLong(index++, restResourceUser.getRestResource().getID());
		stmt.setLong(index++, restResourceUser.getRestSystemUser().getId());
		
		stmt.setInt(index++, restResourceUser.getAllowRetrieve());
        stmt.setInt(index++, restResourceUser.getAllowCreate());
        stmt.setInt(index++, restResourceUser.getAllowUpdate());
        stmt.setInt(index++, restResourceUser.getAllowDelete());
		
		stmt.setLong(index++, sysUserID);
		// The timestamp comes from the application server's clock at bind time, not from the
		// database clock.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		
		if (!createOperation)
		{
			stmt.setLong(index, restResourceUser.getID());
		}

		int rows = stmt.executeUpdate();
		// an update that touched no row is reported as "no data found"
		if (!createOperation && rows == 0)
		{
			throw new SQLException("", "", 1403);
		}

		return restResourceUser.getID();
	}

	
	@Override
	public long create(PreparedStatement stmt, RestResourceUser restResourceUser, long sysUserID) throws SQLException
	{
		return createOrStore(stmt, restResourceUser, sysUserID, true);
	}

	
	@Override
	public void store(PreparedStatement stmt, RestResourceUser restResourceUser, long sysUserID) throws SQLException
	{
		createOrStore(stmt, restResourceUser, sysUserID, false);
	}
	
	
	/**
	 * Module flags are gathered once into a DTO before the query, so the per-row filter does not
	 * call the manager for each row. On SQLException the handler is called and the rows collected
	 * so far are returned.
	 */
	public List<RestResourceUser> getRestResourcesPerSystemUser(long restSystemUserID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RestModulesDTO restModules = new RestModulesDTO();
		restModules.setRestCustomerModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_CUSTOMER));
		restModules.setRestRouteModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_ROUTE));
		restModules.setRestWearerModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_WEARER));
		restModules.setRestFlagGarmentModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_GARMENTFLAG));
		restModules.setRestSystemUserModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_SYSTEMUSER));
		restModules.setRestPurchaseOrderModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_PURCHASEORDER));
		restModules.setRestSalesNoteModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_SALESNOTE));
		restModules.setRestProductListsPerCustomer(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_PLPC));
		restModules.setRestAbssoluteStructures(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_ABSSOLUTESTRUCTURES));
		restModules.setRestCreditCardPortalModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_CREDITCARDPORTAL));
		restModules.setRestFullPaymentOnDeliveryModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_FULLPAYMENTONDELIVERY));
		restModules.setRestContactModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_CONTACT));
		restModules.setRestSurveyModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_SURVEY));
		restModules.setRestNonBusinessDayModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_NONBUSINESSDAY));
		restModules.setRestPriceListsModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_PRICELISTS));
		restModules.setRestCustomerSpecialChargeModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_CUSTOMERSPECIALCHARGE));
		restModules.setRestFlexFieldsModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_FLEXFIELDS));
		restModules.setRestPrintReportModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_PRINTREPORT));
		restModules.setUNFCustomModule(systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM));
		restModules.setInwatecCleanPacking(systemSettingsAndModulesMgr.hasModule(ABSModules.INWATECCLEANPACKING));
		restModules.setRestRouteControlDocumentsModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_ROUTECONTROLDOCUMENTS));
		restModules.setRestPackingNote(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_DV_PACKINGNOTE));
		restModules.setRestDeliveryVariation(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_DV_PACKINGNOTE));
		restModules.setRestContractModule(systemSettingsAndModulesMgr.hasModule(ABSModules.REST_CUSTOMERCONTRACTS));

	
		
		List<RestResourceUser> restResourceUserList = new ArrayList<>();
		
		
		try
		{
			// The user filter sits in the ON clause rather than in WHERE, so the right outer join
			// keeps every RESTRESOURCE row even when this user has no permission row. With no
			// match, NVL turns the ids into -1, the flags and the editor into 0, and leaves the
			// timestamp null.
			String sqlStatement = "select RR.RESTRESOURCE_ID,\n" +
					"       RR.RESOURCENAME,\n" +
					"       RR.ALLOWUSAGE,\n" +
					"       NVL(RRU.RESTRESOURCEUSER_ID, -1),\n" +
					"       NVL(RRU.RESTSYSTEMUSER_ID, -1),\n" +
					"       NVL(RRU.ALLOWRETRIEVE, 0),\n" +
					"       NVL(RRU.ALLOWCREATE, 0),\n" +
					"       NVL(RRU.ALLOWUPDATE, 0),\n" +
					"       NVL(RRU.ALLOWDELETE, 0),\n" +
					"       NVL(RRU.SYSTEMUSER_ID, 0),\n" +
					"       RRU.TIMESTAMP\n" +
					"  from RESTRESOURCEUSER RRU\n" +
					" right outer join RESTRESOURCE RR\n" +
					"    on RRU.RESTRESOURCE_ID = RR.RESTRESOURCE_ID and RRU.RESTSYSTEMUSER_ID =?";

			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index, restSystemUserID);

			rs = stmt.executeQuery();

			while (rs.next())
			{
				index = 1;
				long resourceId = rs.getLong(index++);
				String resourceName = rs.getString(index++);
				// A rejected resource is skipped before its remaining columns are read.
				if (!isResourceAllowed(restModules, resourceName)) {
					continue;
				}

				RestResource rr = new RestResource(resourceId);
				rr.setResourceName(resourceName);
				rr.setAllowUsage(rs.getInt(index++));

				// An id of -1 marks a resource that has no RESTRESOURCEUSER row for this user, so
				// callers can tell new permissions from stored ones. Such a row also gets a user
				// id of -1 and all four flags set to 0.
				RestResourceUser restResourceUser = new RestResourceUser(rs.getLong(index++));
				restResourceUser.setRestResource(rr);
				restResourceUser.setRestSystemUser(new SystemUserDTO(rs.getLong(index++)));
				restResourceUser.setAllowRetrieve(rs.getInt(index++));
				restResourceUser.setAllowCreate(rs.getInt(index++));
				restResourceUser.setAllowUpdate(rs.getInt(index++));
				restResourceUser.setAllowDelete(rs.getInt(index++));
				restResourceUser.setSystemUserID(rs.getLong(index++));
				restResourceUser.setTimestamp(rs.getTimestamp(index));

				restResourceUserList.add(restResourceUser);
			}
		}
		catch (SQLException exception)
		{
			ExceptionHandlerServer.handle(exception);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return restResourceUserList;
		
	}

	/**
	 * Matching on the name is exact and case-sensitive. Any name not listed returns false and is
	 * hidden, while "scans" and "stockrooms" are always shown. A null name throws
	 * NullPointerException from the switch, which the SQLException handler in the caller does not
	 * catch.
	 */
	private static boolean isResourceAllowed(RestModulesDTO restModules, String resourceName) {
		switch (resourceName) {
			case "deliveryPoints":
			case "customers":
			case "departments":
			case "distributionPoints":
			case "costcenters":
				return restModules.isRestCustomerModule();
			case "routeControls":
			case "routeStops":
				return restModules.isRestRouteModule();
			case "wearers":
			case "lockers":
				return restModules.isRestWearerModule();
			case "garments":
				return restModules.isRestFlagGarmentModule();
			case "priceApproval":
			case "startMyDay":
				return restModules.isUNFCustomModule();
			case "purchaseOrders":
				return restModules.isRestPurchaseOrderModule();
			case "productListsPerCustomer":
				return restModules.isRestProductListsPerCustomer();
			case "salesNotes":
				return restModules.isRestSalesNoteModule();
			case "creditCardPortals":
				return restModules.isRestCreditCardPortalModule();
			case "fullPaymentsOnDelivery":
				return restModules.isRestFullPaymentOnDeliveryModule();
			case "products":
			case "turnoverGroups":
			case "sizes":
			case "finishingMethods":
				return restModules.isRestAbssoluteStructures();
			case "systemUsers":
			case "userGroups":
			case "employees":
			case "districts":
			case "plants":
				return restModules.isRestSystemUserModule();
			case "contacts":
				return restModules.isRestContactModule();
			case "generalPriceLists":
			case "priceListsPerCustomer":
				return restModules.isRestPriceListsModule();
			case "customerSpecialCharges":
				return restModules.isRestCustomerSpecialChargeModule();
			case "surveys":
				return restModules.isRestSurveyModule();
			case "nonBusinessDays":
				return restModules.isRestNonBusinessDayModule();
			case "flexFieldTemplates":
			case "flexFieldData":
				return restModules.isRestFlexFieldsModule();
			case "printReport":
				return restModules.isRestPrintReportModule();
			case "inwatec":
				return restModules.isInwatecCleanPacking();
			case "scans":
			case "stockrooms":
				return true; 
			case "automatedRouteDocuments":
				return restModules.isRestRouteControlDocumentsModule();
			case "packingNotes":
				return restModules.isRestPackingNote();
			case "deliveryVariations":
				return restModules.isRestDeliveryVariation();
			case "contractsPerCustomer":
				return restModules.isRestContractModule();
		}

		return false;
	}

	
	/**
	 * The statement is executed without checking the row count, so an id with no row passes
	 * without error, unlike store.
	 */
	@Override
	public void remove(long id) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try 
		{
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(1, id);
			stmt.execute();
		} 
		catch (SQLException e) 
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	
	/**
	 * The select-list order here is the order getCollection reads. The trailing "where 0 = 0" lets
	 * filters be appended with " and ".
	 */
	private static String  getSQLSelectAll()
	{
		return "select RU.RESTRESOURCEUSER_ID, RU.RESTRESOURCE_ID, RR.RESOURCENAME, RU.RESTSYSTEMUSER_ID, SU.USERNAME, " +
		       "SU.PASSWORD, SU.LANGUAGE_ID," +
			   "RU.ALLOWRETRIEVE, RU.ALLOWCREATE, RU.ALLOWUPDATE, RU.ALLOWDELETE, RU.SYSTEMUSER_ID, RU.TIMESTAMP from RESTRESOURCEUSER RU join SYSTEMUSER SU on " +
			   "SU.SYSTEMUSER_ID = RU.RESTSYSTEMUSER_ID join RESTRESOURCE RR on RR.RESTRESOURCE_ID = RU.RESTRESOURCE_ID where 0 = 0 ";
	}
	
	
	/**
	 * The column order matches the reads in loadInfo, which skip column 1.
	 */
	private static String getSQLSelectOneRecord()
	{
		return " select RESTRESOURCEUSER_ID, RESTRESOURCE_ID, RESTSYSTEMUSER_ID, ALLOWRETRIEVE, ALLOWCREATE, ALLOWUPDATE, ALLOWDELETE, SYSTEMUSER_ID, TIMESTAMP "+
				"  from RESTRESOURCEUSER "+
				" where RESTRESOURCEUSER_ID = ? ";
	}
	
	
	/**
	 * getParams(9) supplies the value list for the nine columns, which createOrStore binds in the
	 * listed order.
	 */
	private static String getSQLInsert()
	{
		return " insert into RESTRESOURCEUSER (RESTRESOURCEUSER_ID, RESTRESOURCE_ID, RESTSYSTEMUSER_ID, ALLOWRETRIEVE, ALLOWCREATE, ALLOWUPDATE, ALLOWDELETE, SYSTEMUSER_ID, TIMESTAMP) "+
			   " values ( "+getParams(9)+" )";
	}
	
	
	/**
	 * The row-id placeholder comes last, so createOrStore binds it after the timestamp.
	 */
	private static String getSQLUpdate()
	{
		return " update RESTRESOURCEUSER "+
			   " set RESTRESOURCE_ID = ?, RESTSYSTEMUSER_ID = ?, ALLOWRETRIEVE = ?, ALLOWCREATE = ?, ALLOWUPDATE = ?, ALLOWDELETE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "+
			   " where RESTRESOURCEUSER_ID = ? ";
	}
	
	
	private static String getSQLDelete()
	{
		return " delete from RESTRESOURCEUSER "+
			   " where RESTRESOURCEUSER_ID = ? ";
	}
	
	
	/**
	 * "for update" locks the matched row until the transaction ends and returns its last editor
	 * and timestamp.
	 */
	private static String getLockAndGetUpdateInfo()
	{
		return " select SYSTEMUSER_ID, TIMESTAMP "+
			   " from RESTRESOURCEUSER "+
			   " where RESTRESOURCEUSER_ID = ? for update ";
	}
	
	
	/**
	 * This maps filter or sort property names to columns using the RU alias. Any other property,
	 * including null handling by equals, throws IllegalArgumentException for unknown names.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// A null property fails with NullPointerException from equals before any name is compared.
		// Only these five properties are accepted.
		if (property.equals("restSystemUser"))
			return "RU.RESTSYSTEMUSER_ID";
		if (property.equals("allowRetrieve"))
			return "RU.ALLOWRETRIEVE";
		if (property.equals("allowCreate"))
			return "RU.ALLOWCREATE";
		if (property.equals("allowDelete"))
			return "RU.ALLOWDELETE";
		if (property.equals("allowUpdate"))
			return "RU.ALLOWUPDATE";
		else throw new IllegalArgumentException("Wrong property : "+property);
	}
	
	
	/**
	 * Returns null when no workstation has the code, when its PLANT_ID matches no plant (the WHERE
	 * join is an inner join), or when an SQLException was handled. If several rows match, only the
	 * first is used.
	 */
	public GatewaySessionWorkstationDTO getSessionWorkstation(String workstationCode) throws ServerArchipelException 
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		GatewaySessionWorkstationDTO ws = null;
		
		try
		{
			String sqlStatement = "select WS.WORKSTATION_ID,\r\n" + 
								  "       WS.BUSINESSUNIT_ID,\r\n" + 
								  "       WS.PLANTDEPARTMENT_ID,\r\n" + 
								  "       WS.PLANT_ID,\r\n" + 
								  "       P.CODE\r\n" + 
								  "  from WORKSTATION WS, PLANT P\r\n" + 
								  " where WS.PLANT_ID = P.PLANT_ID\r\n" + 
								  "   and WS.CODE = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setString(index, workstationCode);
			
			rs = stmt.executeQuery();
			if(rs.next()) 
			{
				index = 1;
				ws = new GatewaySessionWorkstationDTO();
				ws.setId(rs.getLong(index++));
				ws.setBusinessUnitID(rs.getLong(index++));
				ws.setPlantDepartmentID(rs.getLong(index++));
				
				ws.setPlant(new WorkstationPlantDTO());
				ws.getPlant().setPlantID(rs.getLong(index++));
				// Column 5, the plant code, is the last one, so index is not incremented.
				ws.getPlant().setCode(rs.getString(index));				
			}
		}
		catch (SQLException exception)
		{
			ExceptionHandlerServer.handle(exception);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		
		return ws;
		
	}

	

}
