package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderSplit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

	private static final String INSERT_WORKORDERSPLIT;
	static {
		INSERT_WORKORDERSPLIT = "insert into WORKORDERSPLIT("
				+ " WORKORDERSPLIT_ID,"
				+ "PARENTWORKORDER_ID, "
				+ " CHILDWORKORDER_ID,"
				+ " SYSTEMUSER_ID," + "TIMESTAMP" + " ) values ("
				+ getParams(5) + ") ";
	}

	public void deleteWOLReplacementForWO(long woID)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement =
					"DELETE FROM WORKORDERLINEREPLACEMENT WOLR WHERE WOLR.WORKORDERLINE_ID IN "
							+ "      (SELECT WOL.WORKORDERLINE_ID"
							+ "        FROM WORKORDER WO, WORKORDERLINE WOL"
							+ "        WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID"
							+ "\t\t\t\tAND WO.REPLACEMENT = 'Y'"
							+ "        AND WO.WORKORDER_ID = ?)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, woID);

			stmt.executeUpdate();
			stmt.close();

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
	 * Retrieve the processing stockroom of a workorder.
	 * 
	 * @param workorder_id
	 *            the identifier of a workorder
	 * @return the identifier of the procesing stockroom of the workorder or -1
	 *         if the workorder has none
	 * @throws ServerArchipelException
	 */
	public long getProcessingStockroom(long workorder_id)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long result = -1;
		try {
			String sqlStatement = "select W.PROCESSINGSTOCKROOM_ID  from "
					+ " WORKORDER W  where WORKORDER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workorder_id);
			rs = stmt.executeQuery();

			rs.next();
			result = rs.getLong(1);

			if (rs.wasNull()) {
				result = -1;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	public void insertUpdateWorkOrderSplit(PersistentObject po,
			boolean createOperation) throws ServerArchipelException {
		WorkOrderSplit wos = (WorkOrderSplit) po;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection();

			stmt = conn
					.prepareStatement(createOperation ? INSERT_WORKORDERSPLIT
							: "update WORKORDERSPLIT set "
									+ " PARENTWORKORDER_ID=?,"
									+ " CHILDWORKORDER_ID= ?, "
									+ " SYSTEMUSER_ID = ?,"
									+ " TIMESTAMP = ?" + " where "
									+ "WORKORDERSPLIT_ID = ? ");

			long id = 0;
			int i = 1;
			if (createOperation) {
				id = getTableNextID(Transaction.getConnection(),
						"WORKORDERSPLIT");
				stmt.setLong(i++, id);
				po.setID(id);
			} else {
				id = wos.getID();
			}
			long sysUserID = getSysUserID();

			stmt.setLong(i++, wos.getParentWorkOrder().getID());
			stmt.setLong(i++, wos.getChildWorkOrder().getID());
			stmt.setLong(i++, sysUserID);
			stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
			if (!createOperation) {
				stmt.setLong(i++, id);
			}

			stmt.execute();

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void removeWorkOrderSplit(long wosID) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection();

			stmt = conn
					.prepareStatement("delete from WORKORDERSPLIT where WORKORDERSPLIT_ID= ? ");
			stmt.setLong(1, wosID);

			int rows = stmt.executeUpdate();
			if (rows == 0) {
				// nothing deleted: report as not found
				throw new SQLException("", "", 1403);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public ArrayList<WorkOrder> getWOSplitPerWorkOrder(long parentWO_ID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrder> al = new ArrayList<WorkOrder>();
		try {
			String sqlStatement = " SELECT WOSP.WORKORDERSPLIT_ID, "
					+ "WOSP.CHILDWORKORDER_ID CHILD1, "
					+ "W2.CHILDWORKORDER_ID CHILD2 "
					+ " FROM  WORKORDERSPLIT WOSP "
					+ " LEFT OUTER JOIN WORKORDERSPLIT W2 ON W2.PARENTWORKORDER_ID = WOSP.CHILDWORKORDER_ID "
					+ " WHERE  WOSP.PARENTWORKORDER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, parentWO_ID);

			rs = stmt.executeQuery();

			StringBuffer woIDs = new StringBuffer("(");
			long woNoParentID = 0;
			while (rs.next()) {
				woNoParentID = 0;
				woIDs.append(rs.getLong(2) + ",");
				long woID2 = rs.getLong(3);
				if (rs.wasNull()) {

					woNoParentID = rs.getLong(2);
					break;

				} else {
					woNoParentID = woID2;
					woIDs.append(rs.getLong(3) + ",");
				}
				// read next child
				rs.close();
				stmt.setLong(1, woID2);
				rs = stmt.executeQuery();

			}

			if (woIDs.length() > 1) {
				woIDs = woIDs.delete(woIDs.length() - 1, woIDs.length())
						.append(")");
			}

			rs.close();
			stmt.close();

			if (woIDs.length() > 1) {
				sqlStatement = " SELECT A.WORKORDER_ID, A.WORKORDERNUMBER,"
						+ " A.STATUS_ID, A.NEEDEDDATE, A.EXPECTEDCOMPLETEDATE, "
						+ " A.REMARK," + " A.SYSTEMUSER_ID, A.TIMESTAMP, "
						+ PersistenceDelegate.getCFsDescriptionSubSelect(
								"A.STATUS_ID", "STATUS") + " AS STATUSDESC "
						+ "  FROM WORKORDER A " + " WHERE A.WORKORDER_ID IN "
						+ woIDs;

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, getSession().getCurrentLanguage().getID());

				rs = stmt.executeQuery();
				while (rs.next()) {
					int i = 1;
					WorkOrder wo = new WorkOrder(rs.getLong(i));
					wo.setDirectInvoice((rs.getLong(i++) == woNoParentID ? false
							: true));
					wo.setWorkOrderNumber(rs.getLong(i++));
					wo.setStatus(new Status(rs.getLong(i++)));
					wo.setNeededDate(rs.getDate(i++));
					wo.setExpectedCompleteDate(rs.getDate(i++));
					wo.setRemark(rs.getString(i++));
					wo.setSystemUserID(rs.getLong(i++));
					wo.setTimestamp(rs.getTimestamp(i++));

					wo.getStatus().setAllDescriptions(
							getSession().getCurrentLanguage(),
							rs.getString(i++));

					al.add(wo);
				}

			}

			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;

	}

	public WorkOrder splitWorkOrder(WorkOrder woParent, String remark, Date neededDate)
			throws ServerArchipelException {
		WorkOrder woChild = null;
		PreparedStatement stmtEmblem = null;
		PreparedStatement stmtWolr = null;

		Connection con = Transaction.getConnection();
		try {
			long statusNew = appServerCache.getStatusID("WO", "10",
					getSession().getLocale());
			long statusCompleted = appServerCache.getStatusID("WO", "30",
					getSession().getLocale());
			Date currentDate = Date.valueOf(LocalDate.now());

			List<WorkOrderLine> wolParent = ABSCollectionsUtils
					.cloneList(woParent.getAllWorkOrderLines());

			// copy header , no lines
			woChild = (WorkOrder) woParent.makeCopyWithoutLines();

			woChild.setAllWorkOrderLines(null);

			// set new status and remark
			woChild.setStatus(new Status(statusNew));
			woChild.setWorkOrderNumber(-999L);
			woChild.setRemark(remark);
			if (woChild.getBusinessUnit().getCode() == null) {
				genericLoadInfo(woChild.getBusinessUnit());
			}
			woChild.setNeededDate(neededDate);
			ArrayList wolChildL = new ArrayList();
			// go thru lines and set quantities
			if (!wolParent.isEmpty()) { // if heder has lines
				String updateWOLEmblem = "UPDATE WORKORDERLINEEMBLEM WOLE "
						+ "SET WOLE.WORKORDERLINE_ID = ? "
						+ "WHERE WOLE.WORKORDERLINE_ID = ? ";

				String updateWOLReservation = "UPDATE WORKORDERLINERESERVATION WOLR "
						+ "SET WOLR.WORKORDERLINE_ID = ? "
						+ "WHERE WOLR.WORKORDERLINE_ID = ? ";

				stmtEmblem = con.prepareStatement(updateWOLEmblem);
				stmtWolr = con.prepareStatement(updateWOLReservation);

				for (WorkOrderLine wol : wolParent) {
					if (wol.getQuantityOrdered() > (wol.getQuantityCancelled() + wol
							.getQuantityFilled())) { // if statement for parent
						// wo
						// order line

						wol.setQuantityOrdered(wol.getQuantityOrdered()
								- wol.getQuantityCancelled()
								- wol.getQuantityFilled());

						// remove not needed
						// data
						wol.setQuantityCancelled(0);
						wol.setQuantityFilled(0);

						wolChildL.add(wol);
					}

				} // close for wolParent,
			}
			woChild.setID(create(woChild));

			// store children WOL
			if (!wolChildL.isEmpty()) {
				for (Iterator it = wolChildL.iterator(); it.hasNext();) {
					WorkOrderLine wol = (WorkOrderLine) it.next();
					long oldId = wol.getID();
					wol.setWorkOrder(woChild);
					wol.setID(genericCreate(wol));

					long newID = wol.getID();

					stmtEmblem.setLong(1, newID);
					stmtEmblem.setLong(2, oldId);
					stmtEmblem.executeUpdate();

					stmtWolr.setLong(1, newID);
					stmtWolr.setLong(2, oldId);
					stmtWolr.executeUpdate();

				}
			}

			// store parent WOL and WO
			if (wolParent != null) {
				for (Iterator it = woParent.getAllWorkOrderLines().iterator(); it
						.hasNext();) {
					WorkOrderLine wol = (WorkOrderLine) it.next();
					if (wol.getQuantityOrdered() > (wol.getQuantityCancelled() + wol
							.getQuantityFilled())) {
						wol.setQuantityCancelled(wol.getQuantityOrdered()
								- wol.getQuantityFilled());
						wol.setPurchaseOrderLine(null);
						wol.setCompletionDate(currentDate);
						wol.setDbFlag('U');
					} else {
						wol.setDbFlag('X');
					}

				}

			}
			woParent.setStatus(new Status(statusCompleted));
			woParent.setCompletionDate(currentDate);
			woParent.updateSystemUserAndTimestampFromPOUpdateInfo(getPOUpdateInfo(woParent
					.getID()));
			this.store(woParent);

			WorkOrderSplit wos = new WorkOrderSplit();
			wos.setParentWorkOrder(woParent);
			wos.setChildWorkOrder(woChild);
			this.insertUpdateWorkOrderSplit(wos, true);

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			try {
				if (stmtEmblem != null) {
					stmtEmblem.close();
				}
				if (stmtWolr != null) {
					stmtWolr.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return woChild;
	}

	private String getSQLForReplacementWOLs() {

		return "    from WORKORDER WO, WORKORDERLINE WOL, WEARERINVENTORY WI, WEARERINVENTORY OLDWI"
				+ "    where WO.WORKORDER_ID = ? "
				+ "     and WOL.WORKORDER_ID = WO.WORKORDER_ID "
				+ "     and WI.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID "
				+ "     and WI.PRODUCT_ID = WOL.PRODUCT_LINK_ID "
				+ "     and WI.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID "
				+ "     and OLDWI.WEARERINVENTORY_ID = WOL.OLDWEARERINVENTORY_ID ";
	}

	private String getSQLForReplacementWOLsOldWIOnly() {

		return "    from workorder wo, workorderline wol, wearerinventory oldwi"
				+ "    where wo.workorder_id = ? "
				+ "     and wol.workorder_id = wo.workorder_id "
				+ "     and oldwi.wearerinventory_id = wol.oldwearerinventory_id ";
	}

}
