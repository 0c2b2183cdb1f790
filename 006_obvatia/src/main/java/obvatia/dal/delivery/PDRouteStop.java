package obvatia.dal.delivery;
import obvatia.bl.billing.BillingService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDDialogFlexFields;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.dal.customer.PDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RouteStopUniqueConstrException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> {
	private PDDeliverySchemesPerStop pdDeliverySchemesPerStop;
	private DeliveryService deliveryService;
	private PDCustomer pdCustomer;
	private BillingService billingService;
	private PDDialogFlexFields pdDialogFlexFields;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDDialogFlexFieldHelper<RouteStop> dialogFlexFieldPDHelper;

	public PDRouteStop() {
		super("insert into ROUTESTOP (routestop_id, route_id, stopnumber, customer_id, contactperson_id, deliverypoint_id "
				+ "\t, soiltickets, routelistinstructions, returnroute_id, systemuser_id, timestamp, stoptype, travelminutes, serviceminutes" 
				+ ",  specificsortbatchdefinition_id"
				+ ", expectedsortpercentage, containerno, chargedeliveryfee, instructionsStartDate, instructionsEndDate, dateactive, dateinactive, movedroutestop_id, sortsequence" 
				+ ")"  
				+ "  values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )", 
				"update ROUTESTOP set route_id = ?, stopnumber = ?, customer_id = ?, contactperson_id = ?, "
				+ " \tdeliverypoint_id = ?, soiltickets = ?, routelistinstructions = ?, returnroute_id = ?, systemuser_id = ?, timestamp = ?, "
				+ " \tstoptype = ?, travelminutes = ?, serviceminutes = ?, specificsortbatchdefinition_id = ?, expectedsortpercentage = ? , containerno = ?, chargedeliveryfee = ?, instructionsStartDate = ?, instructionsEndDate = ?, dateactive = ?, dateinactive = ?, movedroutestop_id = ?, sortsequence = ? "
				+ "  where routestop_id = ?", "delete from ROUTESTOP where routestop_id = ?");
		TABLE_FIELDS = 
			  " routestop_id, route_id, stopnumber, customer_id, contactperson_id, deliverypoint_id "
			+ " , soiltickets, routelistinstructions, returnroute_id, systemuser_id, timestamp, stoptype, travelminutes, serviceminutes" 
			+ " , specificsortbatchdefinition_id "
			+ " , expectedsortpercentage, containerno, chargedeliveryfee, instructionsStartDate, instructionsEndDate, dateactive, dateinactive, MOVEDROUTESTOP_ID, sortsequence  ";
		LOAD = "select " + TABLE_FIELDS
				+ "from ROUTESTOP where routestop_id = ? ";
		// The lock statement is built after TABLE_FIELDS and LOAD are set, in case it draws on
		// them.
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	private String getSqlSelectAll() {
		return getSqlSelectAll(false, false);
	}
	private String getSqlSelectAll(boolean addColumnRouteStopCode, boolean forMaps) {
		// The optimizer hint makes index access look cheap. The driving day and return day
		// descriptions use the session's current language. DELIVERYSTOP is 1 when the customer has
		// a temporary delivery stop active today, by date range, by week range, or by year plus
		// week range, at this stop's delivery point or at any point if the stop has none.
		return "select /*+ opt_param('optimizer_index_cost_adj', 1)*/ A.ROUTESTOP_ID, A.ROUTE_ID,  A.STOPNUMBER, A.CUSTOMER_ID, A.CONTACTPERSON_ID, A.DELIVERYPOINT_ID,"
				+ " A.SOILTICKETS, getsubstringonlength(substr(A.ROUTELISTINSTRUCTIONS,1,10), 1, 10), A.RETURNROUTE_ID,"
				+ "A.SYSTEMUSER_ID,A.TIMESTAMP,A.STOPTYPE, R1.ROUTENUMBER, R1.DESCRIPTION, R1.DRIVINGDAY_ID, DY.DAYNUMBER, R2.ROUTENUMBER, "
				+ "R2.DESCRIPTION, R2.DRIVINGDAY_ID, "+
				getCFsDescriptionSubSelect("R1.DRIVINGDAY_ID", "DAY" ,String.valueOf(getSession().getCurrentLanguage().getID()))+","+
				getCFsDescriptionSubSelect("R2.DRIVINGDAY_ID", "DAY", String.valueOf(getSession().getCurrentLanguage().getID()))+
				",CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.VISITADDRESS_ID, "
				+ "ADDRESS.STREET, ADDRESS.ZIPCODE, ADDRESS.CITY, ADDRESS.STATE, DELIVERYPOINT.CODE, DELIVERYPOINT.DESCRIPTION, DELIVERYPOINT.SORTADDRESS, CONTACTPERSON.CONTACTPERSONNUMBER, CONTACTPERSON.NAME, "
				+ "R1.PLANT_ID, PLANT.CODE, PLANT.NAME, CUSTOMER.DATEACTIVE, CUSTOMER.DATEINACTIVE, CUSTOMER.ACTIVE, "
				+ "CUSTOMER.SEARCHNAME, A.TRAVELMINUTES, A.SERVICEMINUTES, R1.STARTTIME, A.ROUTELISTINSTRUCTIONS, A.SPECIFICSORTBATCHDEFINITION_ID, A.EXPECTEDSORTPERCENTAGE, CUSTOMER.INSCANBASEDFORECAST, "
				+ "DPA.ADDRESS_ID, DPA.STREET, DPA.CITY, DPA.ZIPCODE, A.CONTAINERNO, A.CHARGEDELIVERYFEE, PLANTDEPARTMENT.PLANTDEPARTMENT_ID, PLANTDEPARTMENT.CODE, "
				+ "A.INSTRUCTIONSSTARTDATE, A.INSTRUCTIONSENDDATE, R1.DELIVERYSCHEME_ID, A.DATEACTIVE, A.DATEINACTIVE" +
				", CONTACTPERSON.ACTIVE, case" + 
				"    when exists" + 
				"     (select 1" + 
				"            from TEMPORARYDELIVERYSTOP TDS," + 
				"                 STANDARDDELIVERYLINE  SDL," + 
				"                 STANDARDDELIVERY      SD," + 
				"                 DISTRIBUTIONPOINT     DP," + 
				"                 DEPARTMENT            D" + 
				"           where TDS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID" + 
				"             and SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID" + 
				"             and SD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID" + 
				"             and DP.DEPARTMENT_ID = D.DEPARTMENT_ID" + 
				"             and D.CUSTOMER_ID = A.CUSTOMER_ID" + 
				"             and ((A.DELIVERYPOINT_ID is null) or" + 
				"                 (A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID))" + 
				"             and ((sysdate between TDS.STARTDATE and TDS.ENDDATE) or" + 
				"                 (TDS.TEMPORARYSTOPSTARTWEEK > 0 and" + 
				"                 GETWEEKNUMBER(sysdate) between TDS.TEMPORARYSTOPSTARTWEEK and" + 
				"                 TDS.TEMPORARYSTOPENDWEEK) or" + 
				"                 (TDS.TEMPORARYSTOPSTARTYEAR > 0 and" + 
				"                 year(sysdate) between TDS.TEMPORARYSTOPSTARTYEAR and" + 
				"                 TDS.TEMPORARYSTOPENDYEAR and" + 
				"                 GETWEEKNUMBER(sysdate) between TDS.TEMPSTOPSTARTWEEKFORYEAR and" + 
				"                 TDS.TEMPSTOPENDWEEKFORYEAR))) then" + 
				"     1" + 
				"    else" + 
				"     0" + 
				"  end DELIVERYSTOP, A.SORTSEQUENCE " + (addColumnRouteStopCode ? ", GETROUTESTOPCODE(A.ROUTESTOP_ID) ": "")		
				+ (forMaps ? ", R1.STARTTIME\n" + 
						" ,R1.ENDTIME\n" + 
						" ,R1.DEPOT_ID\n" + 
						" ,PLANT.ADDRESS_ID\n" : "")
				+ "FROM ROUTESTOP A left outer join (DELIVERYPOINT left outer join ADDRESS DPA on DELIVERYPOINT.DELIVERYADDRESS_ID = DPA.ADDRESS_ID) on A.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID left outer join CONTACTPERSON on A.CONTACTPERSON_ID = CONTACTPERSON.CONTACTPERSON_ID , ROUTE R1, ROUTE R2, DAY DY, PLANT, ADDRESS, CUSTOMER left outer join PLANTDEPARTMENT on CUSTOMER.PLANTDEPARTMENT_ID = PLANTDEPARTMENT.PLANTDEPARTMENT_ID "
				+ "where A.ROUTE_ID = R1.ROUTE_ID "
				+ "AND A.RETURNROUTE_ID = R2.ROUTE_ID "
				+ "AND A.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
				+ "AND R1.PLANT_ID = PLANT.PLANT_ID "
				+ "AND CUSTOMER.VISITADDRESS_ID = ADDRESS.ADDRESS_ID "
				+"AND R1.DRIVINGDAY_ID = DY.DAY_ID "
				;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, RouteStop po,
			long sysUserID) throws SQLException {
		// The route is always overwritten with the parent id, so a stop saved through storeAll
		// ends up under the route being saved, whatever route it held before.
		po.setRoute(new Route(parentID));
		try {
			store(stmt, po, sysUserID);
		} catch (SQLException sqle) {
			throw sqle;
		} catch (Exception e) {
		}
	}

	@Override
	public void store(PreparedStatement stmt, RouteStop obj, long sysUserID) throws Exception {
		RouteStop rs = obj;
		int index = 1;
		Timestamp timestamp;
		stmt.setLong(index++, rs.getRoute().getID());
		stmt.setInt(index++, rs.getStopNumber());
		stmt.setLong(index++, rs.getCustomer().getID());
		if (rs.getContactPerson() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else {
			stmt.setLong(index++, rs.getContactPerson().getID());
		}
		if (rs.getDeliveryPoint() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else {
			stmt.setLong(index++, rs.getDeliveryPoint().getID());
		}
		stmt.setInt(index++, rs.getSoilTickets());
		// Instructions are a CLOB, so they are streamed with an explicit length; null binds a
		// typed CLOB null.
		if (rs.getRoutListInstructions() != null) {
			stmt.setCharacterStream(index++, new StringReader(rs.getRoutListInstructions()), rs.getRoutListInstructions().length());
		} else {
			stmt.setNull(index++, Types.CLOB);
		}
		stmt.setLong(index++, rs.getReturnRoute().getID());
		stmt.setLong(index++, sysUserID);
		// The audit timestamp is taken from the application server clock at bind time, not from
		// the database.
		timestamp = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(index++, timestamp);
		stmt.setInt(index++, rs.getStopType());
		stmt.setInt(index++, rs.getTravelMinutes());
		stmt.setInt(index++, rs.getServiceMinutes());
		if (rs.getSpecificSortBatchDefinition() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else {
			stmt.setLong(index++, rs.getSpecificSortBatchDefinition().getID());
		}
		stmt.setInt(index++, rs.getExpectedSortPercentage());
		stmt.setString(index++, rs.getContainerNumber());
		stmt.setInt(index++, rs.getDeliveryFee());
		stmt.setDate(index++, rs.getInstructionsStartDate());
		stmt.setDate(index++, rs.getInstructionsEndDate());
		stmt.setDate(index++, rs.getActiveDate());
		stmt.setDate(index++, rs.getInactiveDate());
		if (rs.getMovedRouteStop() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, rs.getMovedRouteStop().getID());
		}
		stmt.setShort(index++, rs.getSortSequence());
		// The id binds last because STORE ends with "where routestop_id = ?". The parameter order
		// here must match both CREATE and STORE. CREATE takes routestop_id first, so the create
		// path in the base class is expected to bind it before calling this.
		stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that matched no row is raised as an SQLException instead of passing silently.
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void storeAll(long parentID, List<RouteStop> objectList, boolean onlyInfo)
			throws ServerArchipelException {
		if (objectList == null || objectList.isEmpty())
			return;
		// Sorting by ChildComparator fixes the order of deletes, inserts and updates. The
		// temporary-number recovery below depends on which stops have already been written when a
		// clash occurs.
		Collections.sort(objectList, new PDPOChild.ChildComparator());
		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtStore = null;
		PreparedStatement stmtRemove = null;
		PreparedStatement stmtLockOnCustomer = null;
		Iterator it;
		Iterator itConflicts;
		int savStop;
		RouteStop rs = null;
		try {
			// Locks the route row first so concurrent saves of the same route serialize before any
			// stop number is touched. A parentID of -1 or lower skips the lock.
			if (parentID > -1L) {
				stmtLockOnCustomer = con.prepareStatement(getLockOnRouteID());
				stmtLockOnCustomer.setLong(1, parentID);
				stmtLockOnCustomer.executeQuery();
			}
			stmtCreate = con.prepareStatement(CREATE);
			stmtStore = con.prepareStatement(STORE);
			stmtRemove = con.prepareStatement(REMOVE);
			ArrayList conflicts = new ArrayList();
			// Temporary stop numbers above all existing ones, used while stop numbers clash on the unique constraint
			int nextStop = 900000;
			// Only raises nextStop. The list is walked again from a fresh iterator below.
			for (it = objectList.iterator(); it.hasNext();) {
				rs = (RouteStop) it.next();
				if (nextStop < rs.getStopNumber())
					nextStop = rs.getStopNumber();
			}
			nextStop++;
			it = objectList.iterator();
			while (it.hasNext()) {
				rs = (RouteStop) it.next();
				switch (rs.getDbFlag()) {
				case 'D': {
					actionsBeforeRemove(parentID, rs);
					remove(stmtRemove, parentID, rs);
					break;
				}
				case 'I': {
					try {
						create(stmtCreate, parentID, rs, sysUserID);
					} catch (SQLException sqle) {
						// Error codes 1 and -1 are the unique-constraint clash on the stop number,
						// as the final pass reports them. The row is inserted under a temporary
						// number, then the real number is put back on the object and the stop is
						// queued so it can be rewritten once the other stops have moved out of the
						// way. Any other error aborts the whole batch.
						if ((sqle.getErrorCode() != 1) && (sqle.getErrorCode() != -1)) {
							throw sqle;
						}
						savStop = rs.getStopNumber();
						rs.setStopNumber(nextStop);
						nextStop++;
						create(stmtCreate, parentID, rs, sysUserID);
						// The object keeps its intended number while the database holds the
						// temporary one. The conflicts pass relies on this.
						rs.setStopNumber(savStop);
						conflicts.add(rs);
					}							
					// Conversion sessions and info-only saves skip the follow-up actions; the row
					// itself is still written.
					if ((!getSession().isConversion()) && (!onlyInfo))
						actionsAfterCreate(rs);
					break;
				}
				case 'U': {
					try {
						if ((!getSession().isConversion()) && (!onlyInfo))
							actionsBeforeStore(rs);
						store(stmtStore, parentID, rs, sysUserID);
					} catch (SQLException sqle) {
						// Same recovery as for inserts: a clash during a renumbering is parked
						// under a temporary number and retried after the rest of the list is
						// written.
						if (sqle.getErrorCode() != 1 && sqle.getErrorCode() != -1) {
							throw sqle;
						}
						savStop = rs.getStopNumber();
						rs.setStopNumber(nextStop);
						nextStop++;
						store(stmtStore, parentID, rs, sysUserID);
						rs.setStopNumber(savStop);
						conflicts.add(rs);
					}
					if ((!getSession().isConversion()) && (!onlyInfo))
						actionsAfterStore(rs);
				}
				}
			}
			// Second pass writes the real stop numbers of the parked stops. By now every other
			// stop is stored, so a clash that remains is a true duplicate and is reported as
			// RouteStopUniqueConstrException carrying the offending stop.
			itConflicts = conflicts.iterator();
			while (itConflicts.hasNext()) {					
				rs = (RouteStop) itConflicts.next();
				try {
					store(stmtStore, parentID, rs,	sysUserID);
				} catch (SQLException sqle) {
					if (sqle.getErrorCode() == 1 || sqle.getErrorCode() == -1) {
						throw new RouteStopUniqueConstrException(String.valueOf(sqle.getErrorCode()), sqle.getMessage(), rs);
					}
					throw sqle;
				}
				if (!getSession().isConversion() && !onlyInfo) {
					actionsAfterStore(rs);
				}
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex, getErrorMessage(rs));
		} finally {
			DbUtils.close(stmtCreate);
			DbUtils.close(stmtStore);
			DbUtils.close(stmtRemove);
			DbUtils.close(stmtLockOnCustomer);
		}
	}

	@Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {
		return loadAll(parentID, false);
	}
}
