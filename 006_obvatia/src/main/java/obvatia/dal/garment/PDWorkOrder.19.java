package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Locale;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

	public long findWOByNumberForAxapta(long woNumber, String plantCode) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			stmt = con.prepareStatement(
					"select workorder_id " +
					"	from workorder wo, businessunit b, plant p " +
					"	where wo.businessunit_id = b.businessunit_id and " +
					"				b.plant_id = p.plant_id and " +
					"				wo.workordernumber = ? and p.code = ?");
			
			stmt.setLong(1, woNumber);
			stmt.setString(2, plantCode);

			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				// no row found
				throw new SQLException("", "", 1403);
			}

			long id = rs.getLong(1);
			
			if (rs.next()) {
				// more than one row found
				throw new SQLException("", "", 1422);
			}
			
			return id;

		} catch (Exception e) {
			if (e instanceof SQLException && ((SQLException)e).getErrorCode() == 1403) {
				return -1;
			} else if (e instanceof SQLException && ((SQLException)e).getErrorCode() == 1422) {
				return -999;
			} else {
				ExceptionHandlerServer.handle(e);
				return 0;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public long findWOByNumberAndBusinessUnit(long woNumber, long businessUnitID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long id = -1;
		
		try {
			stmt = con.prepareStatement(
					"SELECT T.WORKORDER_ID FROM WORKORDER T \n"	+
					"WHERE T.WORKORDERNUMBER = ? AND T.BUSINESSUNIT_ID = ?");
			
			stmt.setLong(1, woNumber);
			stmt.setLong(2, businessUnitID);

			rs = stmt.executeQuery();
			
			if (rs.next()) {
				id = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			id = -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return id;
	}

	public ArrayList getWorkOrderInfoToExportToAxapta(long workOrderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList woInfo = null;
		ArrayList woLines = null;
		
		boolean first = true;
		
		try {
			String sqlStatement = 
					"select wo.workordernumber,  plant.code, rc.code, c.customernumber, c.name, r.routenumber, sv.code, " +
					"				(select pd.code " +
					"					from weareremployment we, distributionpoint dip, department dep, plantdepartment pd " +
					"					where wo.weareremployment_link_id = we.weareremployment_id and " +
					"								we.distributionpoint_id = dip.distributionpoint_id and " +
					"								dip.department_id = dep.department_id and " +
					"								dep.plantdepartment_id = pd.plantdepartment_id " +
					"				union  " +
					"				select pd.code " +
					"					from distributionpoint dip, department dep, plantdepartment pd " +
					"					where wo.distributionpoint_link_id = dip.distributionpoint_id and " +
					"								dip.department_id = dep.department_id and " +
					"								dep.plantdepartment_id = pd.plantdepartment_id) PlantDepDepartemnt,  " +
					"				pd.code PlantDepCustomer, p.code, s.code, "  +
					"       coalesce((select m.code " +
					"					from workorderlinemodification wolm, modification m  " +
					"					where wolm.modification_id = m.modification_id and " +
					"								wolm.sequencenumber = 3 and " +
					"								wol.workorderline_id = wolm.workorderline_id), '0'), " +
					"				sum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) " +
					"	from workorder wo left outer join (customer c left outer join plantdepartment pd  " +
					"																														on c.plantdepartment_id = pd.plantdepartment_id) " +
					"																														on wo.customer_link_id = c.customer_id  " +
					"										left outer join route r on wo.route_id = r.route_id " +
					"                  left outer join serviceteam sv on sv.serviceteam_id = c.serviceteam_id,  " + 
					"				workorderline wol, businessunit b, plant, product p, sizedefinition s, reasoncode rc " +
					"	where wo.workorder_id = wol.workorder_id and " +
					"				wo.businessunit_id = b.businessunit_id and " +
					"				b.plant_id = plant.plant_id and " +
					"				wol.product_link_id = p.product_id and " +
					"				wol.sizedefinition_link_id = s.sizedefinition_id and " +
					"				wol.reasoncode_id = rc.reasoncode_id and " +
					"				wo.workorder_id = ? " +
					"	group by wo.workordernumber, plant.code, rc.code, c.customernumber, c.name, r.routenumber, sv.code, pd.code, " +
					"				p.code, s.code, wol.workorderline_id, wo.weareremployment_link_id, wo.distributionpoint_link_id " +
					" order by p.code, s.code "  ;
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			
			rs = stmt.executeQuery();
			
			woInfo = new ArrayList(9);
			
			while (rs.next()) {
				
				if (first) {
					
					first = false;
					
					woInfo.add(0, String.valueOf(rs.getLong(1)));
					woInfo.add(1, rs.getString(2));
					woInfo.add(2, rs.getString(3));
					long customerNo = rs.getLong(4);
					if (rs.wasNull()) {
						woInfo.add(3, "");
						woInfo.add(4, "");
					} else {
						woInfo.add(3, String.valueOf(customerNo));
						woInfo.add(4, rs.getString(5));
					}
					long routeNo = rs.getLong(6);
					if (rs.wasNull()) {
						woInfo.add(5, "");
					} else {
						woInfo.add(5, String.valueOf(routeNo));
					}
					
					String serviceTeamCode = rs.getString(7);
					if (rs.wasNull()) {
						woInfo.add(6, "");
					} else {
						woInfo.add(6, serviceTeamCode);
					}
					
					String plantDep = rs.getString(8);
					if (rs.wasNull()) {
						plantDep = rs.getString(9);
						if (rs.wasNull()) {
							plantDep = "";
						}
					}
					
					woInfo.add(7, plantDep);
					
					woLines = new ArrayList();
					woInfo.add(8, woLines);
				}
				
				ArrayList woLineInfo = new ArrayList(4);
				woLineInfo.add(0, rs.getString(10));
				woLineInfo.add(1, rs.getString(11));
				woLineInfo.add(2, rs.getString(12));
				woLineInfo.add(3, String.valueOf(rs.getInt(13)));
				
				woLines.add(woLineInfo);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return woInfo;
	}

	public void updateWorkOrderAfterExportToAxapta(WorkOrder wo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			stmt = con.prepareStatement(
					"update workorder  " +
					"set exported = ?, exportdate = ?, systemuser_id = ?, timestamp = ? " +
					(wo.getDeliverFrom() == 2 ? ", deliverfrom = ? " : "") +
					" where workorder_id = ?");
			
			int i=1;
			stmt.setString(i++, "Y");
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			
			if (wo.getDeliverFrom() == 2) {
				stmt.setLong(i++, 1);
			}
			stmt.setLong(i++, wo.getID());
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(stmt); } catch (Exception e1) {ExceptionHandlerServer.handle(e1);}
		}
	}	
	
	public void fillPlantDepartment(Department dep) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select B.CODE,B.DESCRIPTION from DEPARTMENT A, PLANTDEPARTMENT B where A.DEPARTMENT_ID = ? " +
			"AND A.PLANTDEPARTMENT_ID = B.PLANTDEPARTMENT_ID ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dep.getID());
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				dep.setPlantDepartment(new PlantDepartment());
				dep.getPlantDepartment().setCode(rs.getString(1));
				dep.getPlantDepartment().setDescription(rs.getString(2));
			}
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public void fillPlantDepartment(Customer cust) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select B.CODE,B.DESCRIPTION from CUSTOMER A, PLANTDEPARTMENT B where A.CUSTOMER_ID = ? " +
			"AND A.PLANTDEPARTMENT_ID = B.PLANTDEPARTMENT_ID ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, cust.getID());
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				cust.setPlantDepartment(new PlantDepartment());
				cust.getPlantDepartment().setCode(rs.getString(1));
				cust.getPlantDepartment().setDescription(rs.getString(2));
			}
		
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * @param expectedCompletedDate if null then do not update
	 */
	public int updateWorkOrderFromAxapta(long woID, String woAxaptaVKONr, Date slaDeliveryDate,
			Date expectedCompletedDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int rows = 0;
		
		try {
			stmt = con.prepareStatement(
					"update workorder  " +
					"set axaptavkonr = ?, sladeliverydate = ?, " +
					(expectedCompletedDate != null ? "expectedcompletedate = ?, " : "") +
					"     systemuser_id = ?, timestamp = ?  " +
					"where workorder_id = ?");
			
			int i=1;
			stmt.setString(i++, woAxaptaVKONr);
			stmt.setDate(i++, slaDeliveryDate);
			if (expectedCompletedDate != null) {
				stmt.setDate(i++, expectedCompletedDate);
			}
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(i++, woID);
			rows = stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(stmt); } catch (Exception e1) {ExceptionHandlerServer.handle(e1);}
		}
		
		return rows;
	}	

	/**
	 * Returns the numbers of the wearer's work orders that hold the given item and are neither completed nor cancelled.
	 */
	public ArrayList getOutstandingWO(
			long wempID, long productID, long sizeDefinitionID, long finMethodID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String statusInClause = "" + appServerCache.getStatusID("WO",
					"30", getSession().getLocale());
			
			statusInClause = statusInClause + "," +
					appServerCache.getStatusID("WO",
							"40", getSession().getLocale());
			
			String sqlStatement = "select wo.workordernumber from workorder wo, workorderline wol " +
					"where wo.weareremployment_link_id = ? and wo.workorder_id = wol.workorder_id " +
					"and wol.product_link_id = ? and wol.sizedefinition_link_id = ? and ";
			
			if (finMethodID != -1) {
				sqlStatement = sqlStatement + "wol.finishingmethod_id = ? and ";
			}
			
			sqlStatement = sqlStatement + 
					"wo.status_id not in (" + statusInClause + ")";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wempID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			if (finMethodID != -1) {
				stmt.setLong(4, finMethodID);
			}
			rs = stmt.executeQuery();

			ArrayList result = new ArrayList();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}

			return result;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}	

	public PlantDepartment getPlantDepartmentIDForWebWorkOrder(long businessUnitID, long workstationID)
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			
			String sqlStatement = 
					"select pd.plantdepartment_id from plantdepartment pd, businessunit bu " +
					"where pd.plant_id = bu.plant_id " +
					"      and bu.businessunit_id = ? " +
					"      and pd.UseOnInternetWorkOrder = 'Y' ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, businessUnitID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return new PlantDepartment(rs.getLong(1));
			}
			
			DbUtils.close(rs, stmt);
			
			sqlStatement = 
					"select pd.plantdepartment_id from workstation ws, plantdepartment pd, businessunit bu " +
					"where ws.workstation_id = ? " +
					"      and ws.plantdepartment_id = pd.plantdepartment_id " +
					"      and pd.plant_id = bu.plant_id " +
					"      and bu.businessunit_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			stmt.setLong(idx++, workstationID);
			stmt.setLong(idx++, businessUnitID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return new PlantDepartment(rs.getLong(1));
			}
			
			return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}
	
	/**
	 * Loads the reason code, replacement flag, rent start and inventory trigger of a work order.
	 */
	public WorkOrder getMinimumInfoForReplacement(long woID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrder wo = null;
		
		try {
			String sqlStatement = 
					"select wo.reasoncode_id, wo.activatereplacementflag, wo.startrentfrom, " + 
					"       rc.inventorytrigger from workorder wo, reasoncode rc " +
					"where wo.workorder_id = ? " +
					"      and wo.reasoncode_id = rc.reasoncode_id";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, woID);
			
			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;
				wo = new WorkOrder(woID);
				wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				wo.setActivateReplacementFlag(rs.getInt(idx++));
				wo.setStartRentFrom(rs.getInt(idx++));
				wo.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return wo;
	}	

	public void updateRouteForMovedRouteStop(
			long fromRouteID, long toRouteID, long customerID, Date startDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			
			String sqlStatement = 
					" update workorder " + 
					"   set route_id = ?, systemuser_id = ?, timestamp = ? " +
					" where status_id not in (?, ?) "  +
					"   and route_id = ? " +
					"   and customer_link_id = ? " +
					"   and neededdate >= ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int i=1;
			stmt.setLong(i++, toRouteID);
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(i++, appServerCache.getStatusID("WO",
					"30", getSession().getLocale()));
			stmt.setLong(i++, appServerCache.getStatusID("WO",
					"40", getSession().getLocale()));
			stmt.setLong(i++, fromRouteID);
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, startDate);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {DbUtils.close(stmt); } catch (Exception e1) {ExceptionHandlerServer.handle(e1);}
		}
	}	

	/**
	 * @return true if there is at least one open WO
	 */
	public boolean existsOpenWorkOrdersForEmployment(long wearerEmploymentID)
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			
			String sqlStatement = 
					"select sum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) \n" + 
					" from workorder wo, status s, workorderline wol, reasoncode rc \n" + 
					" where wo.workorder_id = wol.workorder_id \n" + 
					"       and wo.status_id = s.status_id \n" + 
					"       and s.code <> ? and s.code <> ? \n" +
					"       and wo.weareremployment_link_id = ? \n" +
					"       and wol.reasoncode_id = rc.reasoncode_id \n " ;
					
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setString(idx++, "40");
			stmt.setString(idx++, "30");
			stmt.setLong(idx++, wearerEmploymentID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getDouble(1) > 0;
			}
			
			return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}	
	

	public boolean existsOpenWorkOrders(long wearerEmploymentID, long productID, long sizeID, long finMethID)
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long woCancelledStatusID = appServerCache.getStatusID(
				"WO", "40",
				Locale.getDefault());
		
		long woCompletedStatusID = appServerCache.getStatusID(
				"WO", "30",
				Locale.getDefault());
		
		try {
			String sqlStatement = getSQLSelectForOpenWorkOrders() +
					"      and rc.inventorytrigger != ? ";
					
			stmt = con.prepareStatement(sqlStatement);
			int idx=1;
			stmt.setLong(idx++, woCancelledStatusID);
			stmt.setLong(idx++, woCompletedStatusID);
			stmt.setLong(idx++, wearerEmploymentID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, finMethID);
			stmt.setInt(idx++, 5); 

			rs = stmt.executeQuery();

			if (rs.next()) {
				return rs.getDouble(1) > 0;
			}
			
			return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}	
	
}
