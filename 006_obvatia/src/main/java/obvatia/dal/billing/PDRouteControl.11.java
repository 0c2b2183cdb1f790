package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.RouteControlRADownload;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.plant.DTOEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings({ "rawtypes", "unchecked" })
public class PDRouteControl extends PersistenceDelegate<RouteControl> {
	
	private PDSoilTicket pdSoilTicket;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@Override
	@SuppressWarnings({ "all" })
	public List dynamicGetCollection(final SelectionCriteria sc) throws ServerArchipelException {
		ResultSet rs = null;
		ArrayList al = null;
		PreparedStatement stmtRCCollection = null;
		Connection con = Transaction.getConnection();
		String sqlStatement = null;
		String sqlWhere = null;
		boolean dnNotAssign = false;
		boolean shouldGenerateSoilTicketForRouteControl = false;
		boolean isNumberOfContainersColumnVisible = false;
		boolean isNumberOfNotProcessedPNColumnVisible = false;
		boolean isNumberOfEstimatedContainersColumnVisible = false;
		boolean hasKNT = systemSettingsAndModulesMgr.hasModule(ABSModules.KNT);
		boolean ssContainerRecordingActive = systemSettingsAndModulesMgr.getBooleanSettingValue("CONTAINERRECORDINGACTIVE");
		boolean hasCombinedRouteLogistics = systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS);

		try {
			// Columns 81 and 7 are read before the visible-column set is rewritten below. They are
			// not mapped from the main result set; they drive the follow-up lookups after the row
			// loop.
			dnNotAssign = sc.getVisibleColumns().contains(81);
			shouldGenerateSoilTicketForRouteControl = sc.getVisibleColumns().contains(7);
			// The remove and add calls change sc in place. Every later contains check and
			// getVisibleColumns(sc, 113) therefore sees the adjusted set.
			removeSelectionCriteriaVisibleColumns(sc);
			addSelectionCriteriaVisibleColumns(sc);

			// Columns 99, 106 and 107 are taken out of the set so the generic column builder does
			// not emit them. This method appends its own SQL for them through
			// getSQLNumberOfContainers and getSQLNumberOfNotProcessedPackingNotes.
			if (sc.getVisibleColumns().contains(99)) {
				isNumberOfContainersColumnVisible = true;
				sc.getVisibleColumns().remove(Integer.valueOf(99));
			}

			if (sc.getVisibleColumns().contains(106)) {
				isNumberOfNotProcessedPNColumnVisible = true;
				sc.getVisibleColumns().remove(Integer.valueOf(106));
			}
			// Column 107 pulls in the container count, the truck columns and the not-processed
			// packing-note count. All three must stay in step with the reads after the packing
			// status.
			if(sc.getVisibleColumns().contains(107)) {
				isNumberOfEstimatedContainersColumnVisible = true;
				sc.getVisibleColumns().remove(Integer.valueOf(107));
			}
			boolean servicedPlant = false;
			// servicedPlant is a pseudo-condition, not a real column. It is removed from sc so
			// getSQLWhere does not turn it into a predicate. It switches the join to
			// ROUTECONTROLINTERNALBU and selects RBU.PACKINGSTATUS instead of A.PACKINGSTATUS.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("servicedPlant");
			if (co != null) {
				servicedPlant = (boolean)co.getValue();
				sc.removeCondition(co);
			}
			// The optional joins below must be added under exactly the same module flags that
			// decide which select columns and reads appear. A flag that adds columns without its
			// join, or the reverse, breaks the SQL or shifts the column indexes.
			sqlStatement = " FROM ROUTECONTROL A "+
					(servicedPlant ? " join ROUTECONTROLINTERNALBU RBU on RBU.ROUTECONTROL_ID = A.ROUTECONTROL_ID and RBU.INTERNALPROCESSINGBU_ID = ? " : "") +
					" left outer join TRUCK on A.TRUCKCODE = TRUCK.CODE AND A.PLANT_ID = TRUCK.PLANT_ID " +
					" left outer join EMPLOYEE on A.DRIVERNUMBER = EMPLOYEE.EMPLOYEENUMBER AND (A.PLANT_ID = EMPLOYEE.PLANT_ID OR EMPLOYEE.WORKSPOT = 1) "
					+ (!hasBULKPACKINGASSISTANT() && !hasTRUCKLOADASSISTANT() && !hasVertexTax() && !hasCombinedRouteLogistics ? "" :
					" left outer join ROUTECONTROLEXTRAINFO RCEI on RCEI.ROUTECONTROL_ID = A.ROUTECONTROL_ID ") + (hasCombinedRouteLogistics ? "" 
							+ " left outer join ROUTECONTROL MRC on MRC.ROUTECONTROL_ID = RCEI.MAINROUTECONTROL_ID\r\n" + 
							"	left outer join ROUTE RRCEI on RRCEI.ROUTE_ID = MRC.ROUTE_ID " + 
							" left outer join TRUCK TMRC on MRC.TRUCKCODE = TMRC.CODE " + 
							" left outer join EMPLOYEE MRD on MRD.EMPLOYEENUMBER = MRC.DRIVERNUMBER\r\n" + 
							" left outer join MOBILEDEVICE MRDM on MRDM.MOBILEDEVICE_ID = MRD.MOBILEDEVICE_ID\r\n" + 
							" left outer join PLANT MRCP on MRCP.PLANT_ID = RRCEI.PLANT_ID" : "") 
					+ ",    ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID "
					+ "         left outer join EMPLOYEE MNG on ROUTE.ROUTEMANAGER_ID = MNG.EMPLOYEE_ID "
					+ "        left outer join EMPLOYEE REMP on ROUTE.DRIVER_ID = REMP.EMPLOYEE_ID " 
					+ (hasCombinedRouteLogistics 
							? "         left outer join ROUTEEXTRAINFO REI on ROUTE.ROUTE_ID = REI.ROUTE_ID " 
									+ "        left outer join ROUTE RREI on REI.MAINROUTE_ID = RREI.ROUTE_ID " 
									+ "         left outer join TRUCK TREI on RREI.TRUCK_ID = TREI.TRUCK_ID " 
									+ "         left outer join EMPLOYEE EREI on RREI.DRIVER_ID = EREI.EMPLOYEE_ID " 
									+ "         left outer join MOBILEDEVICE MDREI on EREI.MOBILEDEVICE_ID = MDREI.MOBILEDEVICE_ID " 
									+ "         left outer join PLANT MRP on MRP.PLANT_ID = ROUTE.PLANT_ID " : "")
					+ ", DELIVERYSCHEME DS ";
			// This fixed join condition always comes before the user's where clause. Any
			// conditions from getSQLWhere are therefore appended with AND.
			sqlStatement = sqlStatement.concat(" where A.ROUTE_ID = ROUTE.ROUTE_ID "
					+ "	and DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID and A.PLANT_ID = ROUTE.PLANT_ID ");
			sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			// The position of every select item is significant. The row loop reads them by a
			// running index in this exact order. Adding, removing or reordering an item means
			// changing the reads to match.
			String sqlStatement1 =" A.ROUTECONTROL_ID, A.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.SPAREROUTE, "
					+ " ROUTE.PRINTORDERFORM, ROUTE.DELIVERYSCHEME_ID, ROUTE.DEPOT_ID, A.RELIEFDRIVER, ROUTE.DRIVER_ID, "
					+ " REMP.MOBILEDEVICE_ID, A.ROUTELISTPRINTED, A.SOILTICKETSPRINTED, A.INVOICESGENERATED, A.SOILCOUNTSTATUS, "
					+ " A.SETTLEMENTSTATUS ,A.PACKINGDAY_ID, A.PLANT_ID, A.LOADINGDOCK, A.TRUCKRELOADCALCULATED, A.FLAGFORRAERROR, "
					+ " A.BULKPUTUPFIRSTTIMESTAMP, A.BULKPUTUPLASTTIMESTAMP, A.BULKPUTUPSYSTEMUSER_ID, A.SCRUTINYSTATUS, A.OPTIMIZINGSTATUS, "
					+ " A.POCKETPCSTATUS, A.STRAIGHTEVENRETURNSTATUS, "
					+ " EMPLOYEE.EMPLOYEE_ID EMP10, EMPLOYEE.PLANT_ID EMP20, EMPLOYEE.EMPLOYEENUMBER EMP30, "
					+ " EMPLOYEE.NAME EMP40, EMPLOYEE.SEARCHNAME EMP50, EMPLOYEE.DATEACTIVE EMP60, EMPLOYEE.SYSTEMUSER_ID EMP70, EMPLOYEE.DATEINACTIVE EMP80, "
					+ " EMPLOYEE.TIMESTAMP EMP90, EMPLOYEE.PDANUMBER EMP100, EMPLOYEE.MOBILEDEVICE_ID EMP110, EMPLOYEE.WORKSPOT EMP120, EMPLOYEE.EMPLOYEEFUNCTION_ID EMP130, "
					+ " EMPLOYEE.PHONENO EMP140, EMPLOYEE.MOBILENO EMP150, EMPLOYEE.FAXNO EMP160, EMPLOYEE.EMAIL EMP170, EMPLOYEE.REMARK EMP180, "
					+ " EMPLOYEE.POAPPROVALPINCODE EMP190, EMPLOYEE.RELIEFDRIVER EMP200, "
					+ " (select count(1)\r\n" + 
					"   from STOP ST\r\n" + 
					"  where ST.ROUTECONTROL_ID = A.ROUTECONTROL_ID \r\n" + 
					"    and ST.STATUS not in (?, ?, ?)\r\n" + 
					"    and ST.STOPTYPE != ?) "
					+ (hasCombinedRouteLogistics ?
							  ",	(case\r\n" + 
							  "         when exists\r\n" + 
							  "          (select 1\r\n" + 
							  "                 from ROUTECONTROLEXTRAINFO RCEI\r\n" + 
							  "                where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then\r\n" + 
							  "          'Y'\r\n" + 
							  "         else\r\n" + 
							  "          case\r\n" + 
							  "            when exists (select 1\r\n" + 
							  "                    from ROUTEEXTRAINFO REI\r\n" + 
							  "                   where REI.MAINROUTE_ID = A.ROUTE_ID) then\r\n" + 
							  "             'Y'\r\n" + 
							  "            else\r\n" + 
							  "             'N'\r\n" + 
							  "          end\r\n" + 
							  "       end) as MAINROUTECRL10 \r\n" : "")
					+ (!hasBULKPACKINGASSISTANT() && !hasTRUCKLOADASSISTANT() && !hasVertexTax() && !hasCombinedRouteLogistics ? "" : "" + 
							  ",      RCEI.ROUTECONTROL_ID RCEI10,\r\n" + 
							  "       RCEI.BULKPACKINGSTATUS RCEI20,\r\n" + 
							  "       RCEI.BULKPACKINGSTART RCEI30,\r\n" + 
							  "       RCEI.BULKPACKINGEND RCEI40,\r\n" + 
							  "       RCEI.BULKPACKEDSYSTEMUSER_ID RCEI50,\r\n" + 
							  "       RCEI.SYSTEMUSER_ID RCEI60,\r\n" + 
							  "       RCEI.TIMESTAMP RCEI70,\r\n" + 
							  "       RCEI.TRUCKLOADSTATUS RCEI80,\r\n" + 
							  "       RCEI.TRUCKLOADSTARTTIMESTAMP RCEI90,\r\n" + 
							  "       RCEI.TRUCKLOADENDTIMESTAMP RCEI100,\r\n" + 
							  "       RCEI.TRUCKLOADEDSYSTEMUSER_ID RCEI110,\r\n" + 
							  "       RCEI.SOILCOUNTREVIEW RCEI120,\r\n" + 
							  "       RCEI.ARDEBTREVIEW RCEI130,\r\n" + 
							  "       RCEI.INVOICEADJUSTMENTREVIEW RCEI140,\r\n" + 
							  "       RCEI.NEXTROUTEREVIEW RCEI150,\r\n" + 
							  "       RCEI.TAXSTATUS RCEI160,\r\n" + 
							  "       RCEI.VERTEXQUOTEBATCHID RCEI170,\r\n" + 
							  "       RCEI.VERTEXPOSTINGBATCHID RCEI180,\r\n" + 
							  "       (select VBC.BATCHID\r\n" + 
							  "          from VERTEXBATCHCONTROL VBC\r\n" + 
							  "         where VBC.BATCHID = RCEI.VERTEXPOSTINGBATCHID\r\n" + 
							  "           and VBC.BATCHSTATUS != ?) RCEI190, \r\n" + 
							  "       RCEI.MAINROUTECONTROL_ID RCEI200\r\n" ) 
                    ;
			
			// Packing status comes from the business-unit row when filtering by the serviced
			// plant. Either way it is one column, so the read at the packing status stays the
			// same.
			if(!servicedPlant) {
				sqlStatement1 = sqlStatement1.concat(", A.PACKINGSTATUS ");
			}
			else {
				sqlStatement1 = sqlStatement1.concat(", RBU.PACKINGSTATUS ");
			}
					
			// The order of these optional pieces is fixed: containers, truck, not-processed
			// packing notes, tax status, then the combined route logistics block. The reads after
			// the packing status follow this same order.
			sqlStatement1 = sqlStatement1 + ((!isNumberOfContainersColumnVisible && !isNumberOfEstimatedContainersColumnVisible) ? "" : 
				getSQLNumberOfContainers())
					+ (hasKNT && ssContainerRecordingActive || isNumberOfEstimatedContainersColumnVisible ? ", TRUCK.TRUCK_ID, TRUCK.MAXCONTAINERS " : "")
					+ ((!isNumberOfNotProcessedPNColumnVisible && !isNumberOfEstimatedContainersColumnVisible) ? "" : getSQLNumberOfNotProcessedPackingNotes())
					+(hasVertexTax() ? " , RCEI.TAXSTATUS" : "")
					+ (hasCombinedRouteLogistics 
							? ", \t RCEI.MAINROUTECONTROL_ID RCEIMR, " + 
							  "   MRC.DRIVINGDATE, " + 
							  "\t MRC.PLANT_ID MRCPLANTID, " + 
							  "   MRCP.CODE MRPC, " + 
							  " \t RRCEI.ROUTE_ID RRCEIROUTEID, " + 
							  "   RRCEI.STARTTIME RRCEISTARTTIME, " + 
							  "   RRCEI.ENDTIME RRCEIENDTIME, " + 
							  "   TMRC.TRUCK_ID TMRCTRUCKID, " + 
							  "   TMRC.CODE TMRTRUCKCODE, " + 
							  "  MRD.EMPLOYEE_ID MRDE, " + 
							  "   MRD.EMPLOYEENUMBER MRDENR, " + 
							  "   MRD.NAME MRDEN, " + 
							  "  MRDM.MOBILEDEVICE_ID MRDMM, " + 
							  "   MRDM.CODE MRDMC, " + 
							  "   MRDM.DESCRIPTION MRDMD, " + 
							  "\t REI.ROUTE_ID REIROUTEID, " + 
							  "\t REI.MAINROUTE_ID REIMAINROUTEID, " + 
							  "\t REI.MAINROUTESTARTDATE REIMAINROUTESTARTDATE, " + 
							  "   RREI.PLANT_ID RREIPLANTID, " + 
							  "  MRP.CODE MPC, " + 
							  "\t RREI.STARTTIME RREISTARTTIME, " + 
							  "   RREI.ENDTIME RREIENDTIME, " + 
							  " \t TREI.TRUCK_ID TREITRUCKID, " + 
							  " \t TREI.CODE TREICODE, " + 
							  " \t EREI.EMPLOYEE_ID EREIEMPLOYEEID, " + 
							  " \t EREI.EMPLOYEENUMBER EREIEMPLOYEENUMBER, " + 
							  " \t EREI.NAME EREINAME, " + 
							  " \t MDREI.MOBILEDEVICE_ID MDREIMOBILEDEVICEID, " + 
							  "   MDREI.CODE MDREICODE, " + 
							  " \t MDREI.DESCRIPTION MDREIDESCRIPTION, " + 
							  "   (case when exists " + 
							  "          (select 1 " + 
							  "             from ROUTECONTROLEXTRAINFO RCEI " + 
							  "            where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then 'Y' " + 
							  "         else " + 
							  "          case when exists (select 1 " + 
							  "                    \t\t\t\t \tfrom ROUTEEXTRAINFO REI " + 
							  "                   \t\t\t\t\t where REI.MAINROUTE_ID = A.ROUTE_ID and REI.MAINROUTESTARTDATE < A.DRIVINGDATE) then 'Y' else 'N' " + 
							  "          end " + 
							  "    end) as MAINROUTE " 							: "");
							
			// This array holds flags for visible column ids up to 113, indexed by column id. The
			// generic builder selects the matching columns after the fixed ones, in ascending id
			// order, and the reads further down follow that order.
			boolean[] columns = getVisibleColumns(sc, 113);
			final boolean[] extraColumns = getVisibleAdditionalColumns(sc);
			// These optimizer hints are passed through to the dynamic SQL as given.
			String sqlHint = "/*+ opt_param('optimizer_index_cost_adj', 1) INDEX_FFS(DEPOT) INDEX_FFS(ROUTE)*/";
			String myStatement = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlStatement1, "A.ROUTECONTROL_ID", this, null, sqlHint);
			stmtRCCollection = con.prepareStatement(myStatement);
			// Binds run in statement order: select-list placeholders, then the serviced plant,
			// then the where values, then the row-window values.
			int index = 1;
			if (sc.getBeginRow() != 0L) {
				// stop statuses and stop type excluded from the stop count, then the Vertex batch status
				stmtRCCollection.setInt(index++, 1);
				stmtRCCollection.setInt(index++, 2);
				stmtRCCollection.setInt(index++, 4);				
				stmtRCCollection.setInt(index++, 2);
				if (hasBULKPACKINGASSISTANT() || hasTRUCKLOADASSISTANT() || hasVertexTax() || hasCombinedRouteLogistics) {
					stmtRCCollection.setInt(index++, 7);
				}
			}
			if(servicedPlant) {
				// This is bound after the select-list values because the RBU join placeholder sits
				// in the FROM clause.
				stmtRCCollection.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			}
			if (sqlWhere != null) {
				// Where binding starts at the current index, so it must come after every earlier
				// placeholder.
				this.doBindVariables(index, stmtRCCollection, sc);
			}
			this.doBindRowLoadVariables(stmtRCCollection, sc);
			rs = stmtRCCollection.executeQuery();
			al = new ArrayList();
			// For a count query the result is a single-element list holding the count, not route
			// controls.
			if (isCountSelect(sc) && rs.next()) {
				al.add(Long.valueOf(rs.getLong(1)));
				return al;
			}
			// The IDs are collected in row order for the batch lookups that run after the loop.
			final List<Long> routeControlIds = new ArrayList<>();
			while (rs.next()) {
				int i = 1;
				final long id = rs.getLong(i++);
				
				routeControlIds.add(id);
				final RouteControl routecontrol = new RouteControl(id);
				routecontrol.setDTORoute(rs.getLong(i++), rs.getInt(i++), rs.getString(i++), "Y".equals(rs.getString(i++)), rs.getInt(i++), new DeliveryScheme(rs.getLong(i++)));
				routecontrol.setRoute(new Route(routecontrol.getDTORoute().getID()));
				routecontrol.getRoute().setSpareRoute(routecontrol.getDTORoute().isSpareRoute());
				final long idDepot = rs.getLong(i++);			
				// The depot is attached only when column 3 is visible. Its code is read later
				// under the same flag, and that read checks the depot exists.
				if (columns[3] && !rs.wasNull()) {
					routecontrol.getDTORoute().setDepot(new Depot(idDepot));
				}
				routecontrol.setReliefDriver("Y".equalsIgnoreCase(rs.getString(i++)));

				// When the route has no driver, the mobile-device column that follows is skipped
				// so the index stays aligned.
				final long idRouteDriver = rs.getLong(i++);
				if (!rs.wasNull()) {
					routecontrol.getDTORoute().setDriver(new DTOEmployee(idRouteDriver));
					final long deviceID = rs.getLong(i++);
					if (!rs.wasNull()) {
						routecontrol.getDTORoute().getDriver().setDTOMobile(new DTONumber(deviceID));
					}
				} else {
					i++;
				}
				
				routecontrol.setRouteListPrinted("Y".equals(rs.getString(i++)));
				routecontrol.setSoilTicketPrinted("Y".equals(rs.getString(i++)));
				routecontrol.setInvoicesGenStatus(rs.getInt(i++));
				routecontrol.setSoilcountstatus(rs.getInt(i++));
				routecontrol.setSettlementstatus(rs.getInt(i++));
				final long packingDayID = rs.getLong(i++);
				if (!rs.wasNull()) {
					routecontrol.setPackingDay(new Day(packingDayID));
				}
				
				routecontrol.setPlant(new Plant(rs.getLong(i++)));
				routecontrol.setLoadingDock(rs.getString(i++));
				routecontrol.setTruckReloadCalculated("Y".equals(rs.getString(i++)));
				routecontrol.setFlagForRAError(rs.getInt(i++));
				
	            routecontrol.setBulkPutUpFirstTimestamp(rs.getTimestamp(i++));
	            routecontrol.setBulkPutUpLastTimestamp(rs.getTimestamp(i++));
	            routecontrol.setBulkPutUpUserID(rs.getLong(i++));
				routecontrol.setScrutinyStatus(rs.getInt(i++));
				routecontrol.setOptimizingStatus(rs.getInt(i++));
				routecontrol.setPocketPCStatus(rs.getInt(i++));
				routecontrol.setStraightEvenReturnStatus(rs.getInt(i++));

				// The driver block selects EMP10 to EMP200, which is 20 columns. If EMP10 is null,
				// the other 19 are skipped below.
				final long driverID = rs.getLong(i++);
				if (!rs.wasNull()) {
					routecontrol.setDriver(new Employee(driverID));
					routecontrol.getDriver().setPlant(new Plant(rs.getLong(i++)));
					routecontrol.getDriver().setEmployeeNumber(rs.getLong(i++));
					routecontrol.getDriver().setName(rs.getString(i++));
					routecontrol.getDriver().setSearchName(rs.getString(i++));
					routecontrol.getDriver().setDateActive(rs.getDate(i++));
					routecontrol.getDriver().setSystemUserID(rs.getLong(i++));
					routecontrol.getDriver().setDateInactive(rs.getDate(i++));
					routecontrol.getDriver().setTimestamp(rs.getTimestamp(i++));
					routecontrol.getDriver().setPDANumber(rs.getInt(i++));
					final long mobileDeviceID = rs.getLong(i++);
					if (!rs.wasNull()) {
						routecontrol.getDriver().setMobileDevice(new MobileDevice(mobileDeviceID));
					}
					routecontrol.getDriver().setWorkspot(rs.getInt(i++));
					routecontrol.getDriver().setEmployeeFunction(new EmployeeFunction(rs.getLong(i++)));
					routecontrol.getDriver().setPhoneNo(rs.getString(i++));
					routecontrol.getDriver().setMobileNo(rs.getString(i++));
					routecontrol.getDriver().setFaxNo(rs.getString(i++));
					routecontrol.getDriver().setEmail(rs.getString(i++));
					routecontrol.getDriver().setRemark(rs.getString(i++));
					
					// The PO approval pincode is stored encrypted and decrypted here for each row.
					String poApprovalPincode = ABSCripto.decryptPassword(rs.getString(i++));
					// "EMPTY" stands for no pincode
					if("EMPTY".equals(poApprovalPincode)) {
						poApprovalPincode = null;
					}
					routecontrol.getDriver().setPoApprovalPincode(poApprovalPincode);
					
					routecontrol.getDriver().setReliefDriver("Y".equalsIgnoreCase(rs.getString(i++)));
					
					// This DTO carries only the ID and name. The number is filled from column 11
					// further down when that column is visible.
					routecontrol.setDTODriver(new DTOEmployee(routecontrol.getDriver().getID(), 0L, routecontrol.getDriver().getName()));
					if (routecontrol.getDriver().getMobileDevice() != null) {
						routecontrol.getDTODriver().setDTOMobile(new DTONumber(routecontrol.getDriver().getMobileDevice().getID()));
					}
				} else {
					i += 19;
				}
				// This count covers stops outside the excluded statuses and stop type. Zero such
				// stops marks the route control as having only pick stops.
				routecontrol.setHasOnlyPickStops(rs.getInt(i++) == 0);
				
				if (hasCombinedRouteLogistics) {
					routecontrol.setMainRoute("Y".equals(rs.getString(i++)));
				}
				// This RCEI block covers RCEI10 to RCEI200, which is 20 columns. When RCEI10 is
				// null, the remaining 19 are skipped so later reads stay aligned.
				if (hasBULKPACKINGASSISTANT() || hasTRUCKLOADASSISTANT() || hasVertexTax() || hasCombinedRouteLogistics) {
					final long routeControlExtraInfoID = rs.getLong(i++);
					if (!rs.wasNull()) {
						routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo(routeControlExtraInfoID));
						routecontrol.getRouteControlExtraInfo().setBulkPackingStatus(rs.getInt(i++));
						Timestamp bulkPackingStartTimestamp = rs.getTimestamp(i++);
						if (bulkPackingStartTimestamp != null) {
							routecontrol.getRouteControlExtraInfo().setBulkPackingStart(bulkPackingStartTimestamp.toLocalDateTime());
						}
						Timestamp bulkPackingEndTimestamp = rs.getTimestamp(i++);
						if (bulkPackingEndTimestamp != null) {
							routecontrol.getRouteControlExtraInfo().setBulkPackingEnd(bulkPackingEndTimestamp.toLocalDateTime());
						}
						routecontrol.getRouteControlExtraInfo().setBulkPackedSystemUserID(rs.getLong(i++));
						routecontrol.getRouteControlExtraInfo().setSystemUserID(rs.getLong(i++));
						routecontrol.getRouteControlExtraInfo().setTimestamp(rs.getTimestamp(i++));
						routecontrol.getRouteControlExtraInfo().setTruckLoadStatus(rs.getInt(i++));
						Timestamp truckLoadStartTimestamp = rs.getTimestamp(i++);
						if (truckLoadStartTimestamp != null) {
							routecontrol.getRouteControlExtraInfo().setTruckLoadStartTimestamp(truckLoadStartTimestamp.toLocalDateTime());
						}
						Timestamp truckLoadEndTimestamp = rs.getTimestamp(i++);
						if (truckLoadEndTimestamp != null) {
							routecontrol.getRouteControlExtraInfo().setTruckLoadEndTimestamp(truckLoadEndTimestamp.toLocalDateTime());
						}
						routecontrol.getRouteControlExtraInfo().setTruckLoadedSystemUserID(rs.getLong(i++));
						routecontrol.getRouteControlExtraInfo().setSoilCountReview("Y".equals(rs.getString(i++)));
						routecontrol.getRouteControlExtraInfo().setAccountsReceivableReview("Y".equals(rs.getString(i++)));
						routecontrol.getRouteControlExtraInfo().setInvoiceAdjustmentReview("Y".equals(rs.getString(i++)));
						routecontrol.getRouteControlExtraInfo().setNextRoutePreview("Y".equals(rs.getString(i++)));
						routecontrol.getRouteControlExtraInfo().setTaxStatus(rs.getInt(i++));
						routecontrol.getRouteControlExtraInfo().setVertexQuoteBatchId(rs.getLong(i++));
						routecontrol.getRouteControlExtraInfo().setVertexPostingBatchId(rs.getLong(i++));
						// The batch status subquery is read only when a posting batch ID is
						// present. Otherwise its column is skipped.
						if (!rs.wasNull()) {
							routecontrol.getRouteControlExtraInfo().setBatchControlForDistributionStatus(rs.getInt(i++));
						}else {
							i++;
						}
						long mainRouteControlID = rs.getLong(i++);
						if (!rs.wasNull()) {
							routecontrol.getRouteControlExtraInfo().setMainRouteControl(new RouteControl(mainRouteControlID));
						}
					} else {
						i += 19;
					}
				}
			
				// From here on, the reads follow the order of the optional pieces appended after
				// the packing status.
				routecontrol.setPackingstatus(rs.getInt(i++));
				if (isNumberOfContainersColumnVisible || isNumberOfEstimatedContainersColumnVisible) {
					routecontrol.setNumberOfContainers(rs.getLong(i++));
				}
				if ( (hasKNT && ssContainerRecordingActive) || isNumberOfEstimatedContainersColumnVisible) {
					long truckID = rs.getLong(i++);
					if (!rs.wasNull()) {
						routecontrol.setTruck(new Truck(truckID));
						// With no truck joined, the MAXCONTAINERS column is skipped so the index
						// still advances by two.
						routecontrol.getTruck().setMaxContainers(rs.getInt(i++));
					} else {
						i++;
					}
				}
				
				if (isNumberOfNotProcessedPNColumnVisible || isNumberOfEstimatedContainersColumnVisible) {
					routecontrol.setNoOfProcessedPn(rs.getLong(i++));
				}
				
				// With bulk packing active, this replaces any extra-info object built from the
				// RCEI columns above with one keyed by the route control ID.
				if (hasBULKPACKINGASSISTANT()) {
					routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo(routecontrol.getID()));
				}
				if (hasVertexTax()) {
					if (routecontrol.getRouteControlExtraInfo() == null) {
						routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo(routecontrol.getID()));
					}
					// This reads the separate RCEI.TAXSTATUS column appended for Vertex. It comes
					// after the container and packing-note columns.
					routecontrol.getRouteControlExtraInfo().setTaxStatus(rs.getInt(i++));
				}
				
				if(hasCombinedRouteLogistics) {
					// The combined logistics reader returns the next index, so the columns after
					// it stay aligned.
					i = mapResultSetForCombineRouteLogistics(routecontrol, rs, i);
				}
				// These additional columns come before the numbered visible columns.
				if (extraColumns[0]) {
					routecontrol.setDrivingDate(rs.getDate(i++));
				}
				if (extraColumns[1]) {
					routecontrol.setOriginalDrivingDate(rs.getDate(i++));
				}
				
				// Additional columns 2 and 3 share one truck ID and code pair. When the ID is
				// null, the code column is skipped.
				if (extraColumns[2] || extraColumns[3]) {
					final long truckID = rs.getLong(i++);
					if (!rs.wasNull()) {
						routecontrol.setDTOTruck(new DTOCodeDesc(truckID, " ", rs.getString(i++)));
					} else {
						i++;
					}
				}
				
				if (extraColumns[4]) {
					final long managerID = rs.getLong(i++);
					if (!rs.wasNull() && routecontrol.getDTORoute() != null) {
						routecontrol.getDTORoute().setRouteManager(new Employee(managerID));
					}
				}
				
				if (columns[0]) {
					routecontrol.setDrivingDate(rs.getDate(i++));
				}

				// Column 1 is selected but not mapped. It is skipped only to keep the index
				// aligned.
				if (columns[1]) {
					i++;
				}
				// The depot code is read only if a depot was attached from the depot ID. Otherwise
				// the column is skipped.
				if (columns[3]) {
					if (routecontrol.getDTORoute() != null && routecontrol.getDTORoute().getDepot() != null) {
						routecontrol.getDTORoute().getDepot().setCode(rs.getString(i++));
					} else {
						i++;
					}
				}

				
				if (columns[5]) {
					routecontrol.setPackingDeadline(rs.getTime(i++));
				}
				
				if (columns[11]) {
					if (routecontrol.getDTODriver() != null) {
						routecontrol.getDTODriver().setNumber(rs.getLong(i++));
					} else {
						i++;
					}
				}

				if (columns[12]) {
					routecontrol.setStartTime(rs.getTime(i++));
				}
				if (columns[13]) {
					routecontrol.setReturnDate(rs.getDate(i++));
				}
				if (columns[14]) {
					routecontrol.setReturnTime(rs.getTime(i++));
				}
				if (columns[15]) {
					routecontrol.setTotalChargePreBilled(rs.getDouble(i++));
				}
				if (columns[16]) {
					routecontrol.setTotalChargeMinusAdj(rs.getDouble(i++));
				}
				if (columns[17]) {
					routecontrol.setTotalChargePlusAdj(rs.getDouble(i++));
				}
				if (columns[18]) {
					routecontrol.setTotalChargeUndelivered(rs.getDouble(i++));
				}
				if (columns[19]) {
					routecontrol.setTotalChargePayThisAmnt(rs.getDouble(i++));
				}
				if (columns[20]) {
					routecontrol.setTotalChargeCollections(rs.getDouble(i++));
				}
				if (columns[21]) {
					routecontrol.setTotalCodPreBilled(rs.getDouble(i++));
				}
				if (columns[22]) {
					routecontrol.setTotalCodMinusAdj(rs.getDouble(i++));
				}
				if (columns[23]) {
					routecontrol.setTotalCodPlusAdj(rs.getDouble(i++));
				}
				if (columns[24]) {
					routecontrol.setTotalCodUndelivered(rs.getDouble(i++));
				}
				if (columns[25]) {
					routecontrol.setTotalCodPayThisAmnt(rs.getDouble(i++));
				}
				if (columns[26]) {
					routecontrol.setTotalCodDelayed(rs.getDouble(i++));
				}
				if (columns[27]) {
					routecontrol.setTotalCashCollected(rs.getDouble(i++));
				}
				if (columns[28]) {
					routecontrol.setVoucherAmount(rs.getDouble(i++));
				}
				if (columns[29]) {
					routecontrol.setOverageAmount(rs.getDouble(i++));
				}
				if (columns[30]) {
					routecontrol.setOriginalDrivingDate(rs.getDate(i++));
				}
				// Column 31 is selected but not mapped. It is skipped only to keep the index
				// aligned.
				if (columns[31]) {
					i++;
				}
				if (columns[32]) {
					routecontrol.setSystemUserID(rs.getLong(i++));
				}
				if (columns[33]) {
					routecontrol.setTimestamp(rs.getTimestamp(i++));
				}
				if (columns[34]) {
					routecontrol.setStartMileage(rs.getDouble(i++));
				}
				if (columns[35]) {
					routecontrol.setEndMileage(rs.getDouble(i++));
				}
				if (columns[38]) {
					routecontrol.setRouteSettlementPrinted("Y".equals(rs.getString(i++)));
				}
				if (columns[39]) {
					routecontrol.setActiveStockCompleted("Y".equals(rs.getString(i++)));
				}
				if (columns[40]) {
					routecontrol.setExportDate(rs.getDate(i++));
				}
				if (columns[41]) {
					routecontrol.setBulkPutUpRouteCompleted("Y".equals(rs.getString(i++)));
				}
				if (columns[42]) {
					routecontrol.setSafetyRemarks(rs.getString(i++));
				}
				if (columns[43]) {
					if (routecontrol.getDTOTruck() != null) {
						routecontrol.getDTOTruck().setCode(rs.getString(i++));
					} else {
						i++;
					}
				}
				
				if (columns[45]) {
					// When no delivery scheme is present, the column is skipped rather than read,
					// so the index advances either way.
					if (routecontrol.getDTORoute().getDeliveryScheme() != null) {
						routecontrol.getDTORoute().getDeliveryScheme().setCode(rs.getString(i++));
					} else {
						i++;
					}
				}

				if (columns[46]) {
					if (routecontrol.getDTORoute().getDeliveryScheme() != null) {
						routecontrol.getDTORoute().getDeliveryScheme().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(i++)));
					} else {
						i++;
					}
				}
				
				if (columns[47]) {
					routecontrol.setDeliveryNotesPrinted("Y".equals(rs.getString(i++)));
				}
				if (columns[50]) {
					routecontrol.setNumberOfStops(rs.getInt(i++));
				}
				if (columns[51]) {
					routecontrol.setStopsInProgress(rs.getInt(i++));
				}
				if (columns[52]) {
					routecontrol.setPercentage(rs.getInt(i++));
				}
				if (columns[53]) {
					routecontrol.setSortingStatus(rs.getInt(i++));
				}
				if (columns[54]) {
					routecontrol.setUnloadingStatus(rs.getInt(i++));
				}
				if (columns[55]) {
					routecontrol.setSortingStatusBag(rs.getInt(i++));
				}
				if (columns[56]) {
					routecontrol.setNoOfBagsGenerated(rs.getInt(i++));
				}
				if (columns[57]) {
					routecontrol.setNoOfBagsProcessed(rs.getInt(i++));
				}
				// This value is derived and reads no column. For example, 10 bags generated and 4
				// processed give 6 not processed. It depends on columns 56 and 57 being visible as
				// well.
				if (columns[58]) {
					routecontrol.setNoOfBagsNotProcessed(routecontrol.getNoOfBagsGenerated() - routecontrol.getNoOfBagsProcessed());
				}
				if (columns[59]) {
					routecontrol.setNoOfBagsReceived(rs.getInt(i++));
				}
				
				if (columns[60]) {
					routecontrol.setNoOfBagsSorted(rs.getInt(i++));
				}
				if (columns[61]) {
					// This value is derived and reads no column. For example, 12 bags received and
					// 9 sorted give 3 to sort.
					routecontrol.setNoOfBagsToSort(routecontrol.getNoOfBagsReceived() - routecontrol.getNoOfBagsSorted());
				}
				if (columns[62]) {
					routecontrol.setNoOfBagsToBeReturned(rs.getInt(i++));
				}
				if (columns[63]) {
					routecontrol.setNoOfBagsToBeReturnedSorted(rs.getInt(i++));
				}
				if (columns[64]) {
					// This value is derived and reads no column. For example, 5 bags to be
					// returned and 2 sorted give 3 left to sort.
					routecontrol.setNoOfBagsToBeReturnedToSort(routecontrol.getNoOfBagsToBeReturned() - routecontrol.getNoOfBagsToBeReturnedSorted());
				}
				if (columns[65]) {
					if (routecontrol.getDTORoute() != null && routecontrol.getDTORoute().getRouteManager() != null) {
						routecontrol.getDTORoute().getRouteManager().setEmployeeNumber(rs.getLong(i++));
					} else {
						i++;
					}
				}
				if (columns[66]) {
					if (routecontrol.getDTORoute() != null && routecontrol.getDTORoute().getRouteManager() != null) {
						routecontrol.getDTORoute().getRouteManager().setName(rs.getString(i++));
					} else {
						i++;
					}
				}
				if (columns[68]) {
					routecontrol.setPackingNoteGeneration(rs.getInt(i++));
				}
				
				if (columns[71]) {
					routecontrol.setExpenseparking(rs.getDouble(i++));
				}
				if (columns[72]) {
					routecontrol.setExpensetolls(rs.getDouble(i++));
				}
				if (columns[73]) {
					routecontrol.setExpensefuel(rs.getDouble(i++));
				}
				if (columns[74]) {
					routecontrol.setExpenserepair(rs.getDouble(i++));
				}
				if (columns[75]) {
					routecontrol.setExpensefood(rs.getDouble(i++));
				}
				if (columns[76]) {
					routecontrol.setExpenselodging(rs.getDouble(i++));
				}
				if (columns[77]) {
					routecontrol.setVoucherAmount(rs.getDouble(i++));
				}
				if (columns[79]) {
					routecontrol.setRaandroidversion(rs.getInt(i++));
				}
				if (columns[80]) {
					routecontrol.setEmailStatusCNTUsageRPT(rs.getInt(i++));
				}
				if (columns[83]) {
					routecontrol.getDTORoute().setStartTime(rs.getTime(i++));
				}
				if (columns[84]) {
					routecontrol.getDTORoute().setEndTime(rs.getTime(i++));
				}
				// The packing-day code and description are added only when the column is not null.
				// The row must also have a packing day from PACKINGDAY_ID.
				if (columns[86]) {
					final String packingDayCode = rs.getString(i++);
					if (!rs.wasNull()) {
						routecontrol.getPackingDay().addCode(new DescriptionObject('X', getSession().getCurrentLanguage(), packingDayCode));
					}
				}
				if (columns[87]) {
					final String packingDayDesc = rs.getString(i++);
					if (!rs.wasNull()) {
						routecontrol.getPackingDay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), packingDayDesc));
					}
				}
				
				if (columns[89]) {
					routecontrol.getDTORoute().setRouteCode(rs.getString(i++));
				}
				if (columns[90]) {
					routecontrol.setReturnStatus(rs.getInt(i++));
				}
				
				// Columns 91 to 94 are mapped only under the bulk packing module. In that case the
				// extra info was already created above.
				if(hasBULKPACKINGASSISTANT()) {
					if(columns[91]) {
						routecontrol.getRouteControlExtraInfo().setBulkPackingStatus(rs.getInt(i++));
					}
					if(columns[92]) {
						Timestamp t = rs.getTimestamp(i++);
						routecontrol.getRouteControlExtraInfo().setBulkPackingStart(t != null ? t.toLocalDateTime() : null);
					}
					if(columns[93]) {
						Timestamp t = rs.getTimestamp(i++);
						routecontrol.getRouteControlExtraInfo().setBulkPackingEnd(t != null ? t.toLocalDateTime() : null);
					}
					if(columns[94]) {	
						routecontrol.getRouteControlExtraInfo().setBulkPackedSystemUserID(rs.getLong(i++));
					}
				}
				if(hasTRUCKLOADASSISTANT()) {
					// Truck load values need an extra-info object, so one is created when none
					// exists yet.
					if (routecontrol.getRouteControlExtraInfo() == null) {
						routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo(routecontrol.getID()));
					}
					if(columns[95]) {
						final int truckLoadStatus = rs.getInt(i++);
						if(!rs.wasNull()) {
							routecontrol.getRouteControlExtraInfo().setTruckLoadStatus(truckLoadStatus);
						}
					}
					if(columns[96]) {
						Timestamp t = rs.getTimestamp(i++);
						routecontrol.getRouteControlExtraInfo().setTruckLoadStartTimestamp(t != null ? t.toLocalDateTime() : null );
					}
					if(columns[97]) {
						Timestamp t = rs.getTimestamp(i++);
						routecontrol.getRouteControlExtraInfo().setTruckLoadEndTimestamp(t != null ? t.toLocalDateTime() : null);
					}
					if(columns[98]) {
						final long loadedBySystemUserID = rs.getLong(i++);
						if(!rs.wasNull()) {
							routecontrol.getRouteControlExtraInfo().setTruckLoadedSystemUserID(loadedBySystemUserID);
						}
					}
				}
				if (columns[108]) {
					routecontrol.setSettlementOrigin(rs.getInt(i++));
				}
				// The download object is created whenever the route assistant module is active,
				// even if none of its columns are visible.
				if (hasROUTEASSISTANT()) {
					if (routecontrol.getRouteControlRADownload() == null) {
						routecontrol.setRouteControlRADownload(new RouteControlRADownload());
					}
					if (columns[109]) {
						routecontrol.getRouteControlRADownload().setStartDownloadTimestamp(rs.getTimestamp(i++));
					}
					if (columns[110]) {
						routecontrol.getRouteControlRADownload().setEndDownloadTimestamp(rs.getTimestamp(i++));
					}
					if (columns[111]) {
						routecontrol.getRouteControlRADownload().setAttemptsDownload(rs.getByte(i++));
					}
				}
				
				// Column 112 is the last read. It needs an extra-info object, so one is created
				// when missing.
				if(columns[112]) {
					if (routecontrol.getRouteControlExtraInfo() == null) {
						routecontrol.setRouteControlExtraInfo(new RouteControlExtraInfo(routecontrol.getID()));
					}
					routecontrol.getRouteControlExtraInfo().setFinalizationStatus(rs.getInt(i++));
				}
				
				al.add(routecontrol);

			}
			
			// Route controls with no entry in the map get 0 not-assigned delivery notes.
			if(dnNotAssign) {
				final Map<Long, Integer> dnNotAssignedByRouteControlId = getDnNotAssignedForRouteControl(routeControlIds);
				al.stream().forEach(rc -> ((RouteControl)rc).setDnNotAssignedInteger(dnNotAssignedByRouteControlId.getOrDefault(((RouteControl)rc).getID(), 0)));
			}
			
			if (shouldGenerateSoilTicketForRouteControl) {
				// Membership is tested with contains, so it depends on how RouteControl defines
				// equals.
				final List<RouteControl> shouldGenerateSoilTicketForRouteControlList = pdSoilTicket.getMissingSoilTicketRouteControls(routeControlIds);
				al.stream().forEach(rc -> ((RouteControl)rc).setShouldGenerateSoilTickets(shouldGenerateSoilTicketForRouteControlList.contains(rc)));
			}
			// When settlement is inactive, the progression percentage comes from a separate
			// per-plant query. A missing plant condition passes -1. Map entries for route controls
			// not in this page are ignored.
			if(!systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE")) {
				final Map<Long, Double> routeControlPnPercentageList;
				co = sc.getConditionForField("plant");
				final long plantID = (co != null) ? (long)co.getValue() : -1;
				routeControlPnPercentageList = getRouteControlProcessedPNPercetange(plantID, servicedPlant);
					
				for (final Map.Entry<Long, Double> routeControlPnPercentage : routeControlPnPercentageList.entrySet()) {
					final RouteControl rc = (RouteControl)al.stream().filter(route -> routeControlPnPercentage.getKey() == ((RouteControl)route).getID()).findAny().orElse(null);
					if(rc != null) {
					rc.setProgressionPercentage(routeControlPnPercentage.getValue());
					}
				}
			}
		} catch (Exception e) {
			// Exceptions go to the server handler. The list built so far, or null, is still
			// returned after the finally block closes the result set and statement.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtRCCollection);
		}
		return al;
	}
}
