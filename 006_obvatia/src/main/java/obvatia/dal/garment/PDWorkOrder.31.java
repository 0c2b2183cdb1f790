package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public ArrayList<DTONumber> getWorkOrdersForPrintPickOrdersProcess(long plantID, Timestamp maxCreationTimestamp) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTONumber> data = null;
		try {
			String sqlStatement =
				"SELECT w.workorder_id, w.workordernumber \n" + 
				"FROM workorder w, status s \n" +
				"WHERE w.status_id = s.status_id \n" + 
				"      AND w.processingstockroom_id IN (SELECT sr.stockroom_id FROM businessunit bu, stockroom sr \n" + 
				"                                       WHERE sr.managedbybu_id = bu.businessunit_id AND bu.plant_id = ?) \n" + 
				"      AND w.origin <> ? AND w.origin <> ? \n" + 
				"      AND s.code IN (?, ?, ?, ?) AND s.statustype = ? \n" + 
				"      AND w.creationtimestamp <= ? \n"+ 
				"      AND w.externalprinttimestamp IS NULL \n" + 
				"      AND (w.origin= ? or (? <> COALESCE( (SELECT cr.ranking FROM customer cu, customerranking cr \n" + 
				"                           WHERE cu.customer_id = w.customer_link_id AND cu.customerranking_id = cr.customerranking_id) \n" + 
				"                         , '-')) \n" + 
				"          ) \n" + 
				"ORDER BY w.workordernumber";
			stmt = con.prepareStatement(sqlStatement);
			// Bind variables.
			int idx = 1;
			stmt.setLong(idx++, plantID);
			// origins to exclude
			stmt.setInt(idx++, 7);
			stmt.setInt(idx++, 11);
			// status codes
			stmt.setString(idx++, "10");
			stmt.setString(idx++, "05");
			stmt.setString(idx++, "20");
			stmt.setString(idx++, "25");
			stmt.setString(idx++, "WO");
			stmt.setTimestamp(idx++, maxCreationTimestamp);
			stmt.setInt(idx++, 6);
			stmt.setString(idx++, "ITM");
			// Execute sql query.
			rs = stmt.executeQuery();
			data = new ArrayList<DTONumber>();
			while (rs.next()) {
				idx = 1;
				data.add(new DTONumber(rs.getLong(idx++), rs.getLong(idx++)));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return data;
	}


	public ArrayList getPickedLocationsForWorkOrder(long workOrderID, int origin) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList locationList = null;
		try {
			String sqlStatement =
				" SELECT PLLO.STOCKROOMLOCATION_ID " +
				"  FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINELOCATION PLLO " +
				"  WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID " +
				"    AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID " +
				"    AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' " +
				"    AND PLO.BASELINETYPE = ? " +
				"    AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
				"    AND PLLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID " +
				"    AND WOL.WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setInt(idx++, origin);
			stmt.setLong(idx++, workOrderID);

			rs = stmt.executeQuery();
			locationList = new ArrayList();
			while (rs.next()) {
				idx = 1;
				locationList.add(Long.valueOf(rs.getString(idx++)));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return locationList;
	}


	public WorkOrder getWorkOrderForPushOrder(long workorderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"SELECT WO.WORKORDERNUMBER, WO.BUSINESSUNIT_ID, WO.PROCESSINGSTOCKROOM_ID, " +
				"       C.DEFAULTBUSINESSUNIT_ID, C.ORDERINGSTOCKROOM_ID, " +
				"       WO.REASONCODE_ID, C.CUSTOMER_ID, WO.STATUS_ID, WO.EXPECTEDCOMPLETEDATE " +
				"FROM WORKORDER WO, CUSTOMER C " +
				"WHERE WO.CUSTOMER_LINK_ID=C.CUSTOMER_ID AND WO.WORKORDER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workorderID);
			rs = stmt.executeQuery();
			if (rs.next() == false) {
				return null;
			}
			else {
				int idx = 1;
				WorkOrder wo = new WorkOrder(workorderID);
				wo.setWorkOrderNumber(rs.getLong(idx++));
				wo.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				long idStock = rs.getLong(idx++);
				if (rs.wasNull()) {
					wo.setProcessingStockRoom(null);
				}
				else {
					wo.setProcessingStockRoom(new StockRoom(idStock));
				}
				wo.setCustomer(new Customer());
				wo.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
				idStock = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wo.getCustomer().setOrderingStockRoom(new StockRoom(idStock));
				}
				wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				wo.getCustomer().setID(rs.getLong(idx++));
				wo.setStatus(new obvatia.bl.delivery.Status(rs.getLong(idx++)));

				wo.setExpectedCompleteDate(rs.getDate(idx++));

				return wo;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	public long getCustomerNumberForWO(long workOrderID) throws ServerArchipelException {
		long customerNo = -1;
		String sqlString =
			" SELECT C.CUSTOMERNUMBER FROM WORKORDER WO, CUSTOMER C WHERE WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("WO.WORKORDER_ID", 1, Long.valueOf(workOrderID), 9);
		customerNo =
			ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc),
				-1);

		return customerNo;
	}


	/**
	 * Does ABS have InternalCalc module?
	 */
	public boolean hasInternalCalc() {
		boolean hasInternalCalc = false;

		try {
			hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		}
		catch (Exception e) {
			hasInternalCalc = false;
		}

		return hasInternalCalc;
	}

	/**
	 * Returns true if the pick list has been created for the work order.
	 *
	 * @param woID
	 * @throws ServerArchipelException
	 */
	public boolean pickListCreatedForWorkOrder(long woID) throws ServerArchipelException {
		long picklistNumber = -1;
		String sqlString =
			"select " + 
			"(SELECT MAX(PL.PICKLISTNUMBER) \n" + 
			"          FROM PICKLIST           PL, \n" + 
			"                PICKLISTLINE       PLL, \n" + 
			"                PICKLISTLINEORIGIN PLO, \n" + 
			"                WORKORDERLINE      WOL \n" + 
			"          WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID \n" + 
			"            AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID \n" + 
			"            AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' \n" + 
			"            AND PLO.BASELINETYPE = A.ORIGIN \n" + 
			"            AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID \n" + 
			"            AND WOL.WORKORDER_ID = A.WORKORDER_ID) \n" + 
			"   from workorder a \n" + 
			"  where 1 = 1 ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("A.WORKORDER_ID", 1, Long.valueOf(woID), 9);
		picklistNumber =
			ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc),
				-1);

		return picklistNumber > 0;
	}

	public boolean isWOBillToCustomerRelated(long woLineID) throws ServerArchipelException {
		String billToCustomerRelated = null;
		String sqlString =
			" SELECT WO.BILLTOCUSTOMERRELATED FROM WORKORDERLINE WOL, WORKORDER WO " +
			" WHERE WO.WORKORDER_ID=WOL.WORKORDER_ID ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("WOL.WORKORDERLINE_ID", 1, Long.valueOf(woLineID), 9);
		billToCustomerRelated =
			(String) selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);

		return "Y".equals(billToCustomerRelated);
	}

	public boolean hasEmblemAttachedAC(long workorder_id) throws ServerArchipelException {
		boolean ret = false;
		String sqlStatement =
			" SELECT count(*) " +
			" FROM WORKORDER WO, REASONCODE RC, BUSINESSUNIT BU " +
			" WHERE WO.REASONCODE_ID = RC.REASONCODE_ID AND WO.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
			"   AND EXISTS (SELECT 1 " +
			"   FROM WORKORDERLINE WOL " +
			"  WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID " +
			"    AND (COALESCE( (SELECT PPS.FULFILLMENTGROUP " +
			"                    FROM PLANTPRODUCTSETTINGS PPS " +
			"                   WHERE PPS.PLANT_ID = BU.PLANT_ID AND PPS.PRODUCT_ID = WOL.PRODUCT_LINK_ID), " +
			"                  (SELECT P.FULFILLMENTGROUP " +
			"                     FROM PRODUCT P " +
			"                    WHERE P.PRODUCT_ID = WOL.PRODUCT_LINK_ID) " +
			"                  ) IN (1, 3) " +
			"        ) " +
			"    ) ";
		sqlStatement =
			sqlStatement +
			" AND EXISTS (SELECT 1 " +
			"   FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE " +
			"  WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID " +
			"    AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID " +
			"    AND WOLE.ATTACHMENTBY = 2)";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("WO.WORKORDER_ID", 1, Long.valueOf(workorder_id), 9);
		ret =
			ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlStatement, sc),
				0) > 0;

		return ret;
	}

	public void updateWorkOrderTransportCostAndWeight(long woID, double weight, double transportCost)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Prepare sql statement.
			String sqlStatement =
				"update WORKORDER " + "set THEORETICALWEIGHT = ?, TRANSPORTCOSTS = ? " + "where WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			// Bind variables.
			int idx = 1;
			stmt.setDouble(idx++, weight);
			stmt.setDouble(idx++, transportCost);
			stmt.setLong(idx++, woID);

			// Execute sql query.
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Persist web order workorder updated status to APPROVED By Customer
	 *
	 * @param wo                 a valid web-order workorder
	 * @param webUserName        a valid web-user
	 * @throws ServerArchipelException
	 */
	public void updateWOApprovedByWEBSupervisor(WorkOrder wo, String webUserName) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp today = Timestamp.valueOf(LocalDateTime.now());
		try {
			String sqlStatement =
				" update WORKORDER WO " +
				"   set WO.STATUS_ID         = ?, " +
				"       WO.APPROVEDBYCUSTOMER   = ?, " +
				"       WO.WEBORDERAPPROVALUSER = ?, " +
				"       WO.WEBORDERAPPROVALDATE = ?, " +
				"       WO.SYSTEMUSER_ID     = ?, " +
				"       WO.TIMESTAMP         = ? " +
				" where WO.WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, wo.getStatus().getID());
			stmt.setInt(index++, 2);
			stmt.setString(index++, webUserName);
			stmt.setTimestamp(index++, today);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, today);
			stmt.setLong(index++, wo.getID());
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * @return true if it has the Trade module
	 */
	private boolean hasTrade() {
		boolean hasTrade = false;
		try {
			hasTrade = systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return hasTrade;
	}

	public void loadWorkOrderMinimalInfo(WorkOrder wo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"select wo.workordernumber\n" + "from workorder wo\n" + "where wo.workorder_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wo.getID());
			rs = stmt.executeQuery();
			if (rs.next() == true) {
				wo.setWorkOrderNumber(rs.getLong(1));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	public void updateWorkOrdersPickingPool(SelectionCriteria sc, int addedToPickingPool)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement =
				"update workorder a set a.addedtoitempickingpool = ? " +
				(addedToPickingPool == 0 ?
					", a.delfrompickingpooluser_id = ?, a.delfrompickingpooltimestamp = ? " :
					", a.addtopickingpooluser_id = ?, a.addtopickingpooltimestamp = ? ") +
				"where ";

			// Holds where clause to be used for the sc conditions binding, too!
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);

			// bind variables
			int idx = 1;
			stmt.setInt(idx++, addedToPickingPool);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}

			// execute sql statement
			stmt.executeUpdate();
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	public long getOrderedQty(long productId, long sizeDefinitionId, long srOrBuId, int qgPriority, long uiId) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long qty = 0;
		try {
			String statement =
				"select sum(wol.quantityordered - wol.quantitycancelled - wol.quantityfilled) " +
					"  from workorder     wo, " +
					"       workorderline wol, " +
					"       status        s," +
					(uiId > 0 ? " uniqueitem ui, " : "") +
					"       qualitygrade  qg " +
					" where wo.workorder_id = wol.workorder_id " +
					(uiId > 0 ?
						"and wol.product_link_id = ui.product_id and wol.sizedefinition_link_id = ui.sizedefinition_id and ui.uniqueitem_id = ? " :
						" and wol.product_link_id = ? and wol.sizedefinition_link_id = ? ") +
					"   and wol.requestedgrade_id = qg.qualitygrade_id " +
					"   and qg.priority <= ? " +
					(uiId > 0 ?
						"   and wo.processingstockroom_id = ? " : // For unique items the stock room is taken
						"   and wo.businessunit_id in (select ssbu.businessunit_id from stockroom sr, stockroomsservicingbu ssbu where sr.stockroom_id = ssbu.stockroom_id and sr.managedbybu_id = ?) ") + // For non-unique items the business unit is taken
					"   and wo.status_id = s.status_id " +
					"   and s.code in (?, ?, ?, ?) " +
					(uiId > 0 ? "   and (ui.relatedcustomer_id is null or ui.relatedcustomer_id = wo.customer_link_id) " : "");

			stmt = conn.prepareStatement(statement);
			int idx = 1;
			if (uiId > 0) {
				stmt.setLong(idx++, uiId);
			}
			else {
				stmt.setLong(idx++, productId);
				stmt.setLong(idx++, sizeDefinitionId);
			}
			stmt.setInt(idx++, qgPriority);
			stmt.setLong(idx++, srOrBuId);
			stmt.setString(idx++, "10");
			stmt.setString(idx++, "15");
			stmt.setString(idx++, "20");
			stmt.setString(idx++, "25");

			// execute sql statement
			rs = stmt.executeQuery();
			if (rs.next()) {
				qty = rs.getLong(1);
			}
		}
		catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return qty;
	}

	public long getOrderedQtyByReservation(long productId, long sizeDefinitionId, long stockroomId, int qualityGradePriority, long uniqueItemId) throws ServerArchipelException {
		Connection connection = Transaction.getConnection();
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		long quantity = 0;
		try {
			String statement =
				"select sum(srg.qtyuniquereserved + srg.qtyuniquewiithmodifreserved)\n" +
					"  from stockreservationpergrade srg,\n" +
					"       stockdefinitionperitem   sdi,\n" +
					(uniqueItemId > 0 ? "       uniqueitem               ui,\n" : "") +
					"       qualitygrade             qg\n" +
					" where " +
					(uniqueItemId > 0 ? "ui.uniqueitem_id = ? and\n" : "") +
					"   sdi.stockroom_id = ?\n" +
					"   and sdi.product_id = " + (uniqueItemId > 0 ? "ui.product_id\n" : "?\n") +
					"   and sdi.sizedefinition_id = " + (uniqueItemId > 0 ? "ui.sizedefinition_id\n" : "?\n") +
					"   and srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id\n" +
					"   and qg.priority <= ?\n" +
					"   and srg.qualitygrade_id = qg.qualitygrade_id";
			preparedStatement = connection.prepareStatement(statement);
			int index = 1;
			if (uniqueItemId > 0) {
				preparedStatement.setLong(index++, uniqueItemId);
			}
			preparedStatement.setLong(index++, stockroomId);
			if (uniqueItemId <= 0) {
				preparedStatement.setLong(index++, productId);
				preparedStatement.setLong(index++, sizeDefinitionId);
			}
			preparedStatement.setInt(index++, qualityGradePriority);
			resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				quantity = resultSet.getLong(1);
			}
		}
		catch (SQLException sqlException) {
			ExceptionHandlerServer.handle(sqlException);
		}
		finally {
			try {
				if (resultSet != null) resultSet.close();
				if (preparedStatement != null) preparedStatement.close();
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return quantity;
	}

}
