package obvatia.dal.scan;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> {

	public void setDeliveryScansToProcess(long businessUnitID, long distributionPointID, long deliveryPointID,
			long routeControlID, long packingNoteID, long plantDepartmentID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt1 = null;
		PreparedStatement stmt2 = null;
		try {

			List<PackingNoteLine> pnl = this.genericLoadAll(packingNoteID, PackingNoteLine.class);
			// With no lines nothing is updated; a null or empty list is not an error.
			if (!(pnl == null || pnl.isEmpty())) {
				String sqlStatement1 = " update /*+ index(deliveryscan, XSPDELIVERYSCAN) */ deliveryscan "
						+ " set packingnote_id = ?, "
						+ "     timestamp = ?, "
						+ "     SYSTEMUSER_ID = ? "
						+ " where businessunit_id = ? "
						+ " and nvl(packingnote_id, 0) = 0 and distributionpoint_link_id = ? "
						+ " and deliverypoint_link_id = ? "
						+ " and product_link_id = ? "
						+ " and sizedefinition_link_id = ? "
						+ " and finishingmethod_id = ? ";
				if (plantDepartmentID > 0) {
					sqlStatement1 += "and plantdepartment_id = ? ";
				}
				if (routeControlID > 0) {
					sqlStatement1 += "and routecontrol_id = ? ";
				}
				// -2 restricts to scans without a route control; it adds no placeholder, so the
				// bind order below is unaffected. Other values of 0 or less add no route filter.
				if (routeControlID == -2) {
					sqlStatement1 += "and nvl(routecontrol_id, 0) = 0 ";
				}
				if (date != null) {
					// Scans whose unique item is planned for delivery after the given date are
					// left unassigned.
					sqlStatement1 += " and not exists(select 1 from uniqueitem ui where ui.uniqueitem_id = uniqueitem_link_id and ui.planneddeliverydate > ?) ";
				}

				String sqlStatement2 = " update /*+ index(deliveryscan, XSPDELIVERYSCAN) */ deliveryscan "
						+ " set packingnote_id = ?, "
						+ "     timestamp = ?, "
						+ "     SYSTEMUSER_ID = ?, "
						+ "     chargewashing = ? "
						+ " where businessunit_id = ? "
						+ " and nvl(packingnote_id, 0) = 0 and distributionpoint_link_id = ? "
						+ " and deliverypoint_link_id = ? "
						+ " and product_link_id = ? "
						+ " and sizedefinition_link_id = ? "
						+ " and finishingmethod_id = ? ";
				if (plantDepartmentID > 0) {
					sqlStatement2 += "and plantdepartment_id = ? ";
				}
				if (routeControlID > 0) {
					sqlStatement2 += "and routecontrol_id = ? ";
				}
				if (routeControlID == -2) {
					sqlStatement2 += "and nvl(routecontrol_id, 0) = 0 ";
				}
				if (date != null) {
					sqlStatement2 += " and not exists(select 1 from uniqueitem ui where ui.uniqueitem_id = uniqueitem_link_id and ui.planneddeliverydate > ?) ";
				}

				stmt1 = con.prepareStatement(sqlStatement1);
				stmt2 = con.prepareStatement(sqlStatement2);
				PackingNoteLine pl = null;
				// Each line's scans are matched independently, so a scan fitting two lines is
				// claimed by the first one that reaches it.
				for (Iterator<PackingNoteLine> it = pnl.iterator(); it.hasNext();) {
					pl = it.next();
					// lines with any free-of-charge quantity are marked as not charged for washing
					if (pl.getNoChargeActiveSeason() > 0 || pl.getNoChargeFirstIssue() > 0
							|| pl.getNoChargeFirstIssueCog() > 0) {
						stmt2.setLong(1, packingNoteID);
						stmt2.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
						stmt2.setLong(3, this.getSysUserID());
						stmt2.setString(4, "N");
						stmt2.setLong(5, businessUnitID);
						stmt2.setLong(6, distributionPointID);
						stmt2.setLong(7, deliveryPointID);
						stmt2.setLong(8, pl.getProduct().getID());
						stmt2.setLong(9, pl.getSizeDefinition().getID());
						stmt2.setLong(10, pl.getFinishingMethod().getID());
						// Placeholders after the fixed ten are appended in the same order as the
						// SQL clauses: plant department, route control, date. With all three
						// present they take 11, 12 and 13.
						int idx = 11;
						if (plantDepartmentID > 0) {
							stmt2.setLong(idx++, plantDepartmentID);
						}
						if (routeControlID > 0) {
							stmt2.setLong(idx++, routeControlID);
						}
						if (date != null) {
							stmt2.setDate(idx++, date);
						}
						stmt2.executeUpdate();
					}
					else {
						stmt1.setLong(1, packingNoteID);
						stmt1.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
						stmt1.setLong(3, this.getSysUserID());
						stmt1.setLong(4, businessUnitID);
						stmt1.setLong(5, distributionPointID);
						stmt1.setLong(6, deliveryPointID);
						stmt1.setLong(7, pl.getProduct().getID());
						stmt1.setLong(8, pl.getSizeDefinition().getID());
						stmt1.setLong(9, pl.getFinishingMethod().getID());
						// Same optional order as the charged-washing branch, starting one lower
						// because this statement has no chargewashing column.
						int idx = 10;
						if (plantDepartmentID > 0) {
							stmt1.setLong(idx++, plantDepartmentID);
						}
						if (routeControlID > 0) {
							stmt1.setLong(idx++, routeControlID);
						}
						if (date != null) {
							stmt1.setDate(idx++, date);
						}
						stmt1.executeUpdate();
					}
				}
			}
		} catch (Exception e) {
			// Failures are passed to the handler rather than rethrown; statements are still closed
			// below.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmt1 != null) {
					stmt1.close();
				}
				if (stmt2 != null) {
					stmt2.close();
				}
			} catch (Exception e2) {
				ExceptionHandlerServer.handle(e2);
			}
		}
	}

}
