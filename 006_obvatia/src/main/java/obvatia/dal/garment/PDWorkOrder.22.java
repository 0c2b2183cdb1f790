package obvatia.dal.garment;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for WorkOrder
 * 
 * @see PersistenceDelegate
 */
@SuppressWarnings("unchecked")
@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {
	
	private PDStockQuantity pdStockQuantity;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Check all the work order with status 'WAiting for mounting' to see if the
	 * quantity on stock is now sufficient. If it is sufficient set the status
	 * to new and make the reservations
	 * 
	 * @param plantProcess
	 *            to know the current plant
	 * @throws obvatia.exceptions.ServerArchipelException
	 * 
	 */
	public void checkMountOrderAvailability(PlantProcess plantProcess)
			throws ServerArchipelException {
		// Attempt to obtain a connection. Since this is code you will
		// run on an application server, the connection will probably
		// be from a data source. Note that this is from the obvatia.dal.Transaction
		// class, not java.sql.
		Connection con = Transaction.getConnection();

		// Create a statement. You should use a prepared statement
		// because there may be parameter arguments. Again, note that
		// this is a java.sql interface.
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int checkMAdvance = 0;

		DeliverySchemeProcedures dsp = Main
				.getBean(DeliverySchemeProcedures.class);
		logger
				.debug(
						"checkMountOrderAvailability: getSession().getCurrentBusinessUnit().getID() = {}",
						getSession().getCurrentBusinessUnit().getID());

		ScheduledProcessLogFile log = new ScheduledProcessLogFile(
				getServerResourceBundle().getString("processCheckMOAvailability"),
				ABSStringUtils.getTimestampToString(Timestamp
						.valueOf(LocalDateTime.now())), "", 3,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess
						.getPlant()));

		try {
			// Get system setting CHECKMOUNTINGINADVANCE to know how many days advance to check
			try {

				checkMAdvance = systemSettingsAndModulesMgr
						.getIntSettingValue(
								plantProcess.getPlant(),
								"CHECKMOUNTINGINADVANCE");

			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			// We link to the STOCKROOM of V_WAITINGMOUNTINGORDER so that only
			// orders whose processing stockroom is managed by a business unit
			// of the current plant are checked
			String selectStr;

			selectStr = "SELECT V.WORKORDER_ID, V.STATUS_ID, V.WORKORDERNUMBER, V.DELIVERFROM, V.CODESTATUS, "
					+ " V.CUSTOMER_LINK_ID, V.DISTRIBUTIONPOINT_LINK_ID, V.BILLTOCUSTOMERRELATED, V.PROCESSINGSTOCKROOM_ID, "
					+ " V.BUSINESSUNIT_ID "
					+ " FROM V_WAITINGMOUNTINGORDER V, STOCKROOM S "
					+ " WHERE V.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID "
					+ " AND S.MANAGEDBYBU_ID IN (SELECT BU.BUSINESSUNIT_ID FROM BUSINESSUNIT BU WHERE BU.PLANT_ID = ?) "
					+ "AND V.NEEDEDDATE <= (SELECT ? + ? FROM DUAL) "
					+ " ORDER BY V.WORKORDERNUMBER ASC ";

			stmt = con.prepareStatement(selectStr);
			stmt.setLong(1, plantProcess.getPlant().getID());
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			stmt.setInt(3, checkMAdvance);

			// Execute the statement
			rs = stmt.executeQuery();

			// Get the status id from the application cache.
			long statusWaitingId = appServerCache.getStatusID("MO", "05",
					getSession().getLocale());

			long statusNotAvailableId = appServerCache.getStatusID("MO", "12",
					getSession().getLocale());
			
			long statusNewId = appServerCache.getStatusID("MO", "10",
					getSession().getLocale());

			ReserveProductSizeGradeOnStock reserveProduct = Main
					.getBean(ReserveProductSizeGradeOnStock.class);
			reserveProduct.initialize(getSession().getCurrentBusinessUnit()
					.getPlant());

			String msg = "";

			// For each mounting order check if sufficient quantity is available
			// on the mounting order stockroom
			while (rs.next()) {
				long woId = rs.getLong(1);
				WorkOrder wo = new WorkOrder(woId);

				wo.setWorkOrderNumber(rs.getLong(3));
				wo.setStatus(new Status(rs.getLong(2)));
				wo.setDeliverFrom(rs.getLong(4));
				wo.getStatus().setCode(rs.getString(5));

				wo.setCustomer(new Customer(rs.getLong(6)));
				wo.setDistributionPoint(new DistributionPoint(rs.getLong(7)));
				wo
						.setBillToCustomerRelated(("Y".equals(rs.getString(8))));
				
				long mountingOrderStockroomId = rs.getLong(9);
				wo.setProcessingStockRoom(new StockRoom(mountingOrderStockroomId));
				
				long idBusinessUnit = rs.getLong(10);
				if (!rs.wasNull()) {
					wo.setBusinessUnit(new BusinessUnit(idBusinessUnit));
				}
				
				log.addMessageLine("");
				log.addMessageLine(getServerResourceBundle().getString(
						"msgAvailabilityMO") + " " + wo.getWorkOrderNumber() + " "
						+ getServerResourceBundle().getString("msgCheceked"));

				// Load the distributionpoint as not all info is retrieved here
				genericLoadInfo(wo.getDistributionPoint());

				// load the ordered lines to check availability on stock
				List l = genericLoadAll(woId, WorkOrderLine.class);

				if (l != null) {
					Iterator it = l.iterator();
					boolean available = true;
					// for each order line check if sufficient quantity
					// available
					while (it.hasNext()) {
						WorkOrderLine wol = (WorkOrderLine) it.next();

						if (wol.getProduct().isRecordPassiveStock()
								&& wol.getProduct().getDeliverFromOnPickListRSCMO() == 1) {
							// Check if the stockquantity is sufficient
							int qty = pdStockQuantity
									.getAvailableStockQuantityForMounting(wol
											.getProduct().getID(), wol
											.getSizeDefinition().getID(), wol
											.getRequestedGrade().getPriority(), wo
											.isCustomerOwned(),
											(wo.getCustomer() != null ? wo
													.getCustomer().getID() : -1),
											wo.isBillToCustomerRelated(),
											mountingOrderStockroomId);

							logger
									.debug(
											"checkMountOrderAvailability: pdStockQuantity.getAvailableStockQuantityForMounting()={}",
											qty);

							if (qty < wol.getQuantityOrdered()) {
								available = false;
								break;
							}

						}
					}
					msg = getServerResourceBundle().getString("msgStatusMO") + " "
							+ wo.getWorkOrderNumber() + " "
							+ getServerResourceBundle().getString("msgSet") + " ";

					// If it is available, set status on new and make the
					// reservations
					if (available) {
						updateMountingOrderStatus(wo.getID(), statusNewId);

						wo.setStatus(new Status(statusNewId));
						wo.getStatus().setCode("10");

						it = l.iterator();

						while (it.hasNext()) {
							WorkOrderLine wol = (WorkOrderLine) it.next();

							// Check if p.d. stock
							if (wol.getProduct().isRecordPassiveStock()
									&& wol.getProduct().getDeliverFromOnPickListRSCMO() == 1) {
								try {
									reserveProduct.makeWorkOrderLineReservation(
											wol, wo);
								} catch (Exception ex) {

									log.addMessageLine("error " + ex
											.getMessage());
								}
							}
						}

						log.addMessageLine(msg
								+ getServerResourceBundle().getString("msgNew")
								+ getServerResourceBundle().getString("msgReservations"));

						// Reload the order to get its route
						
						load(wo);

							// if no route get the route for the customer based
							// on the
							// neededdate and the delivery point.
							if (wo.getRoute() == null) {

								RouteStop rst = dsp
										.getRouteStopForCustomer(wo
												.getNeededDate(), wo
												.getCustomer().getID(), wo
												.getDistributionPoint()
												.getDeliveryPoint().getID());

								if (rst != null) {
									wo.setRouteStop(rst);
									wo.setRoute(rst.getRoute());

									store(wo);

									msg = getServerResourceBundle().getString(
											"msgMountingOrderRoute")
											+ " "
											+ rst.getRoute().getRouteNumber()
											+ ", "
											+ getServerResourceBundle().getString(
													"Stop")
											+ " "
											+ rst.getStopNumber();
									log.addMessageLine(msg);

								} else {
									msg = getServerResourceBundle().getString(
											"msgMountingOrderNoRoute");
									log.addMessageLine(msg);
								}

							}
					} else {
						// Not available: an order that is waiting is set
						// to not available
						if (wo.getStatus().getID() == statusWaitingId) {
							updateMountingOrderStatus(wo.getID(),
									statusNotAvailableId);
						}
						log.addMessageLine(msg
								+ getServerResourceBundle().getString(
										"msgNotAvailable"));
					}
				}
			}

		} catch (Exception e) {

			log.addMessageLine("error " + e.getMessage());
			ExceptionHandlerServer.handle(e);

		} finally {
			try {
				log.end();
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Remove the link between the given stop and its cancelled work orders
	 * 
	 * @param stopID
	 * @throws obvatia.exceptions.ServerArchipelException
	 * 
	 */
	public void unlinkCancelledWOFromStop(long stopID)
			throws ServerArchipelException {
		// Attempt to obtain a connection. Since this is code you will
		// run on an application server, the connection will probably
		// be from a data source. Note that this is from the
		// obvatia.dal.Transaction
		// class, not java.sql.
		Connection con = Transaction.getConnection();

		// Create a statement. You should use a prepared statement
		// because there may be parameter arguments. Again, note that
		// this is a java.sql interface.
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long woStatusID = appServerCache.getStatusID("WO", "40", getSession()
				.getLocale());

		try {
			String sqlStatement = " UPDATE WORKORDER "
					+ "    SET STOP_ID = NULL, "
					+ "        SYSTEMUSER_ID = ?, "
					+ "        TIMESTAMP = ? "
					+ "  WHERE STOP_ID = ? AND STATUS_ID = ? ";

			// Set the arguments
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++,
					Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, stopID);
			stmt.setLong(idx++, woStatusID);
			// Execute the statement
			rs = stmt.executeQuery();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Set the status of the mounting order
	 * 
	 * @param workOrderID
	 * @param StatusID
	 * @throws obvatia.exceptions.ServerArchipelException
	 * 
	 */
	public void updateMountingOrderStatus(long workOrderID, long StatusID)
			throws ServerArchipelException {
		// Attempt to obtain a connection. Since this is code you will
		// run on an application server, the connection will probably
		// be from a data source. Note that this is from the obvatia.dal.Transaction
		// class, not java.sql.
		Connection con = Transaction.getConnection();

		// Create a statement. You should use a prepared statement
		// because there may be parameter arguments. Again, note that
		// this is a java.sql interface.
		PreparedStatement stmt = null;

		try {
			String sqlStatement = " UPDATE WORKORDER SET STATUS_ID  = ?, "
					+ " TIMESTAMP = ?, SYSTEMUSER_ID = ? "
					+ " WHERE WORKORDER_ID = ?  ";

			// Set the arguments
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, StatusID);
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setLong(4, workOrderID);

			// Execute the statement
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Update orders for a move to a new wearer employment: the route of the
	 * order is cleared and the emblem templates of its lines are removed.
	 * 
	 * @param workOrders
	 * @param newWE
	 * @throws obvatia.exceptions.ServerArchipelException
	 * 
	 */
	public void updateWorkOrdersForMoveWearerEmployment(
			ArrayList workOrders, WearerEmployment newWE)
			throws ServerArchipelException {

		// Attempt to obtain a connection. Since this is code you will
		// run on an application server, the connection will probably
		// be from a data source. Note that this is from the obvatia.dal.Transaction
		// class, not java.sql.
		Connection con = Transaction.getConnection();

		// Create a statement. You should use a prepared statement
		// because there may be parameter arguments. Again, note that
		// this is a java.sql interface.
		PreparedStatement stmt = null;
		PreparedStatement stmtUpdateWorkOrderLine = null;
		
		WorkOrder wo = null;
		Iterator it = workOrders.iterator();
		try {
			
			String sqlStatementUpdateWorkOrderLine = "update workorderline wol\n"
				+ "   set wol.emblemtemplate_id = null\n"
				+ " where wol.emblemtemplate_id is not null\n"
				+ "   and wol.workorder_id = ?";
			
			stmtUpdateWorkOrderLine = con.prepareStatement(sqlStatementUpdateWorkOrderLine);

			while (it.hasNext()) {
				wo = (WorkOrder) it.next();
				String sqlStatement = " update workorder wo\n" + "   set wo.movedweareremploymentlink_id = wo.weareremployment_link_id,\n"
						+ "       wo.route_id                     = null";
				if (newWE.getID() != -1) { // -1: no new wearer employment to link
					sqlStatement +=
								",\n       wo.weareremployment_link_id     = ?";
					// In case the work order is a customer order
					if (wo.getCustomer() != null) {
						sqlStatement += ",\n       wo.customer_link_id     = ?";
					}
				}

				sqlStatement += "\n where wo.workorder_id = ? ";

				stmt = con.prepareStatement(sqlStatement);
				
				
				int idx = 1;
				if (newWE.getID() != -1) {
					stmt.setLong(idx++, newWE.getID());
					// In case the work order is a customer order
					if (wo.getCustomer() != null) {
						stmt.setLong(idx++, newWE.getWearer().getCustomer().getID());
					}
				}
				stmt.setLong(idx++, wo.getID());
				
				stmt.execute();
				
				// close the statement before preparing the next one
				DbUtils.close(stmt);
				
				stmtUpdateWorkOrderLine.setLong(1, wo.getID());
				
				stmtUpdateWorkOrderLine.execute();
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
			DbUtils.close(stmtUpdateWorkOrderLine);
		}

	}

	/**
	 * Get the current status of a work order related to its number and  the mailcenter Origin the order. If no Status found
returns the code of the stockoom on the idStockRoom from parameter.
	 * 
	 * @param workOrderNumber
	 * @param origin
	 * @param stockRoomID
	 * @return Status
	 * @throws obvatia.exceptions.ServerArchipelException
	 * 
	 */
	public Status getWOStatusPerNoOrigin(long workOrderNumber, int origin, long stockRoomID)
			throws ServerArchipelException {
		// Attempt to obtain a connection. Since this is code you will
		// run on an application server, the connection will probably
		// be from a data source. Note that this is from the obvatia.dal.Transaction
		// class, not java.sql.
		Connection con = Transaction.getConnection();

		// Create a statement. You should use a prepared statement
		// because there may be parameter arguments. Again, note that
		// this is a java.sql interface.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			
			String sqlStatement = " SELECT A.STATUS_ID, B.CODE, A.WORKORDERNUMBER , S.CODE "
				+ "\tFROM WORKORDER A, STATUS B, STOCKROOM S "
				+ " WHERE A.STATUS_ID = B.STATUS_ID "
				+ " AND A.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID "
				+ "\tAND A.BUSINESSUNIT_ID = S.MANAGEDBYBU_ID "
				+ " AND A.REFERENCENUMBER = ? "
				+ " AND A.ORIGIN = ? "
				+ " AND A.PROCESSINGSTOCKROOM_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, String.valueOf(workOrderNumber));
			stmt.setInt(2, origin);
			stmt.setLong(3, stockRoomID);
			// Execute the statement
			rs = stmt.executeQuery();

			Status status = null;
			if (rs.next()) {
				status = new Status(rs.getLong(1));
				status.setCode(rs.getString(2));
				status.setLegacyStatusCode(String.valueOf(rs.getLong(3)));
				status.setFactoryDescription(rs.getString(4));
			} else {
				if (stockRoomID != 0) {
					rs.close();
					stmt.close();
					sqlStatement = " SELECT S.CODE FROM STOCKROOM S WHERE S.STOCKROOM_ID  = ? ";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, stockRoomID);
					// Execute the statement
					rs = stmt.executeQuery();
					if (rs.next()) {
						status = new Status(-1);
						status.setFactoryDescription(rs.getString(1));
					}
				}
			}
			return status;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * With given ArrayList of route control ids , get all orders linked to these route controls which are to be printed for the given origin
	 * 
	 * @param routeControlIds
	 * @param woOrigin
	 * @return ArrayList
	 * @throws obvatia.exceptions.ServerArchipelException
	 * 
	 */
	public ArrayList<Long> getAllOrdersToPrintForRouteStatusControls(
			ArrayList routeControlIds, int woOrigin)
			throws ServerArchipelException {
		ArrayList<Long> data = new ArrayList<>();
		if (routeControlIds != null && !routeControlIds.isEmpty()) {
			// Attempt to obtain a connection. Since this is code you will
			// run on an application server, the connection will probably
			// be from a data source. Note that this is from the obvatia.dal.Transaction
			// class, not java.sql.
			Connection con = Transaction.getConnection();

			// Create a statement. You should use a prepared statement
			// because there may be parameter arguments. Again, note that
			// this is a java.sql interface.

			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				// build the list of parameters
				StringBuffer sqlIn = new StringBuffer();
				for (int i = 0; i < routeControlIds.size(); i++) {
					sqlIn.append(
							(Long) routeControlIds.get(i) +
							((i < routeControlIds.size() - 1) ? ", " : " "));
				}

				String sqlStatement = "select distinct wo.workorder_id \n" +
						"from workorder wo, routecontrol rc, route r , distributionpoint dp, stop s\n" +
						"where wo.routecontrol_id = rc.routecontrol_id \n" +
						"      and rc.route_id = r.route_id \n" +
						"      and rc.routecontrol_id in (" + sqlIn
						+ ") \n" + "      and wo.distributionpoint_link_id = dp.distributionpoint_id\n"
						+ "      and ( (nvl(s.deliverypoint_id, 0) = 0) or  dp.deliverypoint_id = s.deliverypoint_id)\n"
						+ "      and s.routecontrol_id = rc.routecontrol_id \n";

				switch (woOrigin) {
					case 6:	sqlStatement += " and wo.origin = 6 and r.printsalesnotes = 'Y' and wo.driversales = 'N' and wo.mountingordersales = 'N' " ;
					break;
					case 10: sqlStatement += " and wo.origin = 10 and r.printmountingorder = 'Y' " ; 
					break;
					case 11: sqlStatement += " and wo.origin = 11 and r.printdismountingorder = 'Y' " ; 
					break;
					default:
				}
				stmt = con.prepareStatement(sqlStatement);
				rs = stmt.executeQuery();
				while (rs.next()) {
					data.add(rs.getLong(1));
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			} finally {
		        DbUtils.close(rs, stmt);
		    }
  
		}
		return data;

	}
	
	/**
	 * With customer delivery point & route ID & needed date, 
	 * get all mounting orders, dismounting orders and orders of origin 6 with status new
	 * which are not linked to a route control and not added to the item picking pool
	 * 
	 * @param customerID
	 * @param deliverypointID
	 * @param routeID
	 * @param drivingDate
	 * 
	 * @return ArrayList of the orders found
	 * @throws obvatia.exceptions.ServerArchipelException
	 * 
	 */
	public ArrayList getAllOrdersToLinkToRouteStatusControl(
			long customerID, long deliverypointID, long routeID, Date drivingDate)
			throws ServerArchipelException {
		// Attempt to obtain a connection. Since this is code you will
		// run on an application server, the connection will probably
		// be from a data source. Note that this is from the
		// obvatia.dal.Transaction
		// class, not java.sql.
		Connection con = Transaction.getConnection();

		// Create a statement. You should use a prepared statement
		// because there may be parameter arguments. Again, note that
		// this is a java.sql interface.

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList data = new ArrayList<>();
		try {
			String sqlStatement = "select wo.workorder_id \n" +
					"from workorder wo, status st, distributionpoint dp, department d \n" +
					"where wo.Origin in (10, 11) \n" +
					"      and nvl(wo.routecontrol_id, 0) = 0\n" +
					"      and wo.status_id = st.status_id and st.statustype = 'MO' and st.code = '10' \n" +
					"      and wo.distributionpoint_link_id = dp.distributionpoint_id \n" +
					"      and dp.department_id = d.department_id \n" +
					"      and d.customer_id = ? \n" +
					(deliverypointID > 0 ? "      and dp.deliverypoint_id = ? \n"	: "") +
					"      and wo.route_id = ? \n" +
					"      and wo.NEEDEDDATE = ? \n" +
					"      and wo.addedtoitempickingpool = ? \n"+
					"union all \n" +
					"select wo.workorder_id \n" +
					"from workorder wo, status st, distributionpoint dp, department d \n" +
					"where wo.Origin = 6 \n" +
					"      and nvl(wo.routecontrol_id, 0) = 0 \n" +
					"      and wo.status_id = st.status_id and st.statustype = 'WO' and st.code = '10' \n" +
					"      and wo.distributionpoint_link_id = dp.distributionpoint_id \n" +
					"      and dp.department_id = d.department_id \n" +
					"      and d.customer_id = ? \n" +
					(deliverypointID > 0 ? "      and dp.deliverypoint_id = ? \n"
							: "") +
					"      and wo.route_id = ? \n" +
					"      and wo.neededdate = ? \n" +
					"      and wo.driversales = 'N' \n" +
					"      and wo.mountingordersales = 'N' "+
					"      and wo.addedtoitempickingpool = ? \n";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, customerID);
			if (deliverypointID > 0)
				stmt.setLong(idx++, deliverypointID);
			stmt.setLong(idx++, routeID);
			stmt.setDate(idx++, drivingDate);
			stmt.setInt(idx++, 0);
			stmt.setLong(idx++, customerID);
			if (deliverypointID > 0)
				stmt.setLong(idx++, deliverypointID);
			stmt.setLong(idx++, routeID);
			stmt.setDate(idx++, drivingDate);
			stmt.setInt(idx++, 0);
			rs = stmt.executeQuery();

			WorkOrder wo = null;
			while (rs.next()) {
				wo = new WorkOrder(rs.getLong(1));
				loadInfo(wo);
				data.add(wo);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
	        DbUtils.close(rs, stmt);
	    }
		return data;
	}

}
