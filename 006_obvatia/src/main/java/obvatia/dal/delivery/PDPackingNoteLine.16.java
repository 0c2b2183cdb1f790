package obvatia.dal.delivery;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.ExchangeCartCycle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine>
{
	private DeliveryService deliveryService;

	/**
	 * Rewrites each line of the bulk packing note with totals summed from its sub packing notes,
	 * matched on product, size definition and finishing method.
	 */
	public void updateBulkPNLForLinenSmoothener(long bulkPNID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		// sums the quantities of the sub packing notes into the bulk packing note lines
		final String sqlUpdate =

"update PACKINGNOTELINE PNL\n" +
"   set PNL.REDUCEQUANTITY      = (select sum(L.REDUCEQUANTITY)\n" +
"                                    from PACKINGNOTELINE L, PACKINGNOTE P\n" +
"                                   where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID\n" +
"                                     and P.BULKPACKINGNOTE_ID = ?\n" +
"                                     and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID\n" + // consider only sub-pns not the bpn itself
"                                     and L.PRODUCT_ID = PNL.PRODUCT_ID\n" +
"                                     and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n" +
"									and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID),\n" +
"       PNL.TOBEDELIVEREDAMOUNT = (select sum(L.TOBEDELIVEREDAMOUNT)\n" +
"                                    from PACKINGNOTELINE L, PACKINGNOTE P\n" +
"                                   where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID\n" +
"                                     and P.BULKPACKINGNOTE_ID = ?\n" +
"                                     and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID\n" + // consider only sub-pns not the bpn itself
"                                     and L.PRODUCT_ID = PNL.PRODUCT_ID\n" +
"                                     and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n" +
"									and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID),\n" +
"       PNL.DELIVEREDAMOUNT = (case\n" +
"                           when PNL.DELIVEREDAMOUNT <> 0 then\n" +
"                            (select sum(L.DELIVEREDAMOUNT)  \n" +
"   		        						from PACKINGNOTELINE L, PACKINGNOTE P  \n" +
"  		        					   where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID  \n" +
"  		        					     and P.BULKPACKINGNOTE_ID = ?  \n" +
"    		        					 and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID  \n" + // consider only sub-pns not the bpn itself
"									     and L.PRODUCT_ID = PNL.PRODUCT_ID  \n" +
"									     and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n" +
"										 and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)\n" +
"                           else\n" +
"                            0\n" +
"                         end),\n" +
"       PNL.ACTUALDELIVERY = (case\n" +
"                           when PNL.ACTUALDELIVERY <> 0 then\n" +
"                            (select sum(L.ACTUALDELIVERY)  \n" +
"   		        						from PACKINGNOTELINE L, PACKINGNOTE P  \n" +
"  		        					   where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID  \n" +
"  		        					     and P.BULKPACKINGNOTE_ID = ?  \n" +
"    		        					 and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID  \n" + // consider only sub-pns not the bpn itself
"									     and L.PRODUCT_ID = PNL.PRODUCT_ID  \n" +
"									     and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n" +
"										 and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)\n" +
"                           else\n" +
"                            0\n" +
"                         end),\n" +
"       PNL.DELIVEREDCOGQTY = (case\n" +
"                           when PNL.DELIVEREDCOGQTY <> 0 then\n" +
"                            (select sum(L.DELIVEREDCOGQTY)  \n" +
"   		        						from PACKINGNOTELINE L, PACKINGNOTE P  \n" +
"  		        					   where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID  \n" +
"  		        					     and P.BULKPACKINGNOTE_ID = ?  \n" +
"    		        					 and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID  \n" + // consider only sub-pns not the bpn itself
"									     and L.PRODUCT_ID = PNL.PRODUCT_ID  \n" +
"									     and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\n" +
"										 and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)\n" +
"                           else\n" +
"                            0\n" +
"                         end),\n" +
"       PNL.SYSTEMUSER_ID       = ?,\n" +
"       PNL.TIMESTAMP           = ?\n" +
" where PNL.PACKINGNOTE_ID = ?";
		
		// Binds must follow placeholder order: five bulk IDs for the five subqueries, then user,
		// then timestamp, then the bulk ID for the outer where clause.
		PreparedStatement stmtUpdate = null;
		ResultSet rs = null;
		try {
			stmtUpdate = con.prepareStatement(sqlUpdate);
	// format the values	
			int idx = 1;
			stmtUpdate.setLong(idx++, bulkPNID);
			stmtUpdate.setLong(idx++, bulkPNID);
			stmtUpdate.setLong(idx++, bulkPNID);
			stmtUpdate.setLong(idx++, bulkPNID);
			stmtUpdate.setLong(idx++, bulkPNID);
			stmtUpdate.setLong(idx++, getSysUserID());
			stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			// This last bind selects the bulk note's own lines as the rows to update.
			stmtUpdate.setLong(idx++, bulkPNID);
			stmtUpdate.executeUpdate();
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer.handle instead of propagating directly from
			// here.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmtUpdate != null) {
					stmtUpdate.close();
				}
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}

	/**
	 * Calls the incidental inventory procedure with seven arguments when exporting to a folder,
	 * and eight otherwise. The placeholder count built into the call text must match the number of
	 * binds below.
	 */
	public void sendIncidentalInventory(long fromCustomerNo, long toCustomerNo, long emailReceiverID, int sortOrder, long absLogProcessJobID, boolean exportToFolder)
		throws SQLException {
		Connection conn = null;
		CallableStatement stmt = null;
		conn = Transaction.getConnection();
		try {
			stmt = conn.prepareCall("{call pack_incidentalinventory.send_incidental_inv(?, ?, ?, ?, ?, ?, ?"
			// the last parameter is only passed when not exporting to a folder
					+ (exportToFolder ? ")}" : ", ?)}"));
			int idx = 1;
			stmt.setLong(idx++, fromCustomerNo);
			stmt.setLong(idx++, toCustomerNo);
			stmt.setLong(idx++, emailReceiverID);
			stmt.setInt(idx++, sortOrder);
			stmt.setLong(idx++, absLogProcessJobID);
			// Business unit and user come from the current session, not from the caller.
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			if (!exportToFolder) // not exporting to a folder, pass null for the path
				stmt.setNull(idx++, java.sql.Types.VARCHAR);
			stmt.execute();
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Removes every line of the given packing note, whatever its content. Callers use this to
	 * clear a bulk note before rebuilding it.
	 */
	public void deleteLinesOnBulkPackingNote(PackingNote bulkPackingNote) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sql = "DELETE FROM PACKINGNOTELINE PNL WHERE PNL.PACKINGNOTE_ID = ?";
			stmt = con.prepareStatement(sql);		
			stmt.setLong(1, bulkPackingNote.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}		
	}
	
	/**
	 * Sets delivered to ordered only for lines whose product and finishing method are on the
	 * customer's product list, active today (DATEACTIVE <= today < DATEINACTIVE) and not uniquely
	 * coded. The size must match exactly, or the line's size code must be '*'.
	 */
	public void updateDeliveredWithOrderedAllPackingNoteLines(PackingNote packingNote) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sql = "UPDATE PACKINGNOTELINE PNL\n" +
						 "   SET PNL.DELIVEREDAMOUNT = PNL.TOBEDELIVEREDAMOUNT\n" +
						 " WHERE PNL.PACKINGNOTELINE_ID IN\n" +
						 "       (SELECT PNL.PACKINGNOTELINE_ID\n" +
						 "          FROM PACKINGNOTELINE        PNL,\n" +
						 "               PRODUCTLISTPERCUSTOMER PLPC,\n" +
						 "               PACKINGNOTE            PN,\n" +
						 "               DISTRIBUTIONPOINT      DP,\n" +
						 "               DEPARTMENT             D,\n" +
						 "               SIZEDEFINITION         SD\n" +
						 "         WHERE PNL.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
						 "           AND PNL.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
						 "           AND PNL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
						 "           AND PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
						 "           AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" +
						 "           AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
						 "           AND D.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
						 "           AND (PNL.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID OR\n" +
						 "               SD.CODE = '*')\n" +
						 "           AND PLPC.DATEACTIVE <= ?\n" +
						 "           AND PLPC.DATEINACTIVE > ?\n" +
						 "           AND PLPC.CODEUNIQUELY = 'N'\n" +
						 "           AND PNL.PACKINGNOTE_ID = ?)\n" +
						 "";
			stmt = con.prepareStatement(sql);
			// Both date binds use the same day, so the line must fall inside the product list
			// validity window on that day.
			stmt.setDate(1, Date.valueOf(LocalDate.now()));
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			stmt.setLong(3, packingNote.getID());
			stmt.executeUpdate();			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * VARIATIONAMOUNT is derived from the new quantity minus the stored standard amount. For
	 * example, quantity 12 with standard 10 gives variation 2 and to-be-delivered 12.
	 */
	public void updateOrderedQuantitiesOnPNL(int quantity, long pnlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "UPDATE PACKINGNOTELINE PNL "
					+ "   SET PNL.VARIATIONAMOUNT     = ? - PNL.STANDARDAMOUNT, "
					+ "      PNL.TOBEDELIVEREDAMOUNT = ?, "
					+ "      PNL.TIMESTAMP           = ?, "
					+ "      PNL.SYSTEMUSER_ID       = ? "
					+ " WHERE PNL.PACKINGNOTELINE_ID = ? "
					+ "";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The quantity is bound twice, once for the variation and once for the to-be-delivered
			// amount.
			stmt.setInt(index++, quantity);
			stmt.setInt(index++, quantity);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index++, pnlID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Loads only the two no-charge pool quantities. With no matching row, the returned line is
	 * empty and its ID is unset.
	 */
	public PackingNoteLine getNoChargeGDDeliveryForPool(long pnlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		PackingNoteLine pnl = new PackingNoteLine();
		try {
			String sqlStatement = " select PNL.PACKINGNOTELINE_ID, PNL.NOCHARGEGDDELIVERYFORPOOL, PNL.NOCHARGEGDDELIVERYFORPOOLCOG \n" + 
								  "   from PACKINGNOTELINE PNL \n" + 
								  "  where PNL.PACKINGNOTELINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, pnlID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				int index = 1;
				pnl.setID(rs.getLong(index++));
				pnl.setNoChargeGDDeliveryForPool(rs.getInt(index++));
				pnl.setNoChargeGDDeliveryForPoolCOG(rs.getInt(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return pnl;
	}
	
	/**
	 * Returns lines in packing order. Ties are broken by product description, then product size
	 * sequence (0 when no PRODUCTSIZE row exists, via the outer join), then size and finishing
	 * descriptions.
	 */
	public ArrayList<PackingNoteLine> getLinesForExchangeCartPacking(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingNoteLine> lines = null;
		try {
			String sqlStatement = "select PNL.PACKINGNOTELINE_ID, " +
								  		getCFsDescriptionSubSelect("PNL.PRODUCT_ID", "PRODUCT") + " prodDesc, " +
								  		getCFsDescriptionSubSelect("PNL.SIZEDEFINITION_ID", "SIZEDEFINITION") + " sizeDesc, " +
								  		getCFsDescriptionSubSelect("PNL.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + " fmDesc, " +
								  "       PNL.CLEANLOADQTY, " +
								  "       PNL.TOBEDELIVEREDAMOUNT, " +
								  "       PNL.SHORTPICKINGQTY " +
								  "   from PACKINGNOTELINE      PNL " +
								  "   left outer join PRODUCTSIZE PS " +
								  "     on PS.PRODUCT_ID = PNL.PRODUCT_ID " +
								  "    and PS.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID " +
								  " where PNL.PACKINGNOTE_ID = ? " +
								  " order by PNL.PACKINGSEQUENCE, " +
								  "          prodDesc, " +
								  "          NVL(PS.SEQUENCENUMBER, 0), " +
								  "          sizeDesc, " +
								  "          fmDesc" +
								  "";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The three language binds serve the three description subselects, which come before
			// the packing note placeholder in the statement.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, packingNoteID);
			rs = stmt.executeQuery();
			// The list is created only after the query succeeds. If the handler returns without
			// throwing, the caller can receive null rather than an empty list.
			lines = new ArrayList<PackingNoteLine>();
			while(rs.next()) {
				index = 1;
				PackingNoteLine pnl = new PackingNoteLine(rs.getLong(index++));
				pnl.setProduct(new Product());
				pnl.getProduct().setDescription(rs.getString(index++));
				pnl.setSizeDefinition(new SizeDefinition());
				pnl.getSizeDefinition().setDescription(rs.getString(index++));
				pnl.setFinishingMethod(new FinishingMethod());
				pnl.getFinishingMethod().setDescription(rs.getString(index++));
				pnl.setCleanLoadQty(rs.getInt(index++));
				pnl.setToBeDeliveredAmount(rs.getInt(index++));
				pnl.setShortPickingQty(rs.getInt(index++));
				lines.add(pnl);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs,stmt);
		}
		return lines;
	}
	
	/**
	 * Sets the clean load quantity to scanned-in plus counted-in. The "? > 0" condition skips the
	 * update when that total is zero or negative. Returns the line's to-be-delivered amount, or -1
	 * when no line was updated or an error was handled.
	 */
	public long updatePackingNoteLineForExchangeCartCycle(ExchangeCartCycle exchangeCartCycle, long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "UPDATE PACKINGNOTELINE PNL "
					+ "   SET PNL.CLEANLOADQTY = ?, "
					+ "       PNL.TIMESTAMP           = ?, "
					+ "      PNL.SYSTEMUSER_ID       = ? "
					+ " WHERE PNL.PACKINGNOTE_ID = ? AND PNL.PRODUCT_ID = ? AND PNL.SIZEDEFINITION_ID = ? AND PNL.FINISHINGMETHOD_ID = ? AND ? > 0 "
					+ "";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The same total is bound again for the "? > 0" guard, so both expressions must stay
			// identical.
			stmt.setInt(index++, exchangeCartCycle.getCalculatedScannedIn() + exchangeCartCycle.getCountedIn());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, getSysUserID());
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index++, exchangeCartCycle.getProduct().getID());
			stmt.setLong(index++, exchangeCartCycle.getSizeDefinition().getID());
			stmt.setLong(index++, exchangeCartCycle.getFinishingMethod().getID());
			stmt.setInt(index++, exchangeCartCycle.getCalculatedScannedIn() + exchangeCartCycle.getCountedIn());
			int rows = stmt.executeUpdate();
			// Zero rows means no matching line exists or the total was not positive.
			if(rows <= 0) {
				return -1;
			}
			//return the to-be-delivered amount of the updated line
			return getPNLForExchangeCartCycle(exchangeCartCycle, packingNoteID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return -1;
	}
	
	/**
	 * Looks up the same product, size and finishing line on the note. Returns -1 when there is
	 * none.
	 */
	private long getPNLForExchangeCartCycle(ExchangeCartCycle exchangeCartCycle, long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select PNL.TOBEDELIVEREDAMOUNT " + 
								  "  from PACKINGNOTELINE PNL " + 
								  " WHERE PNL.PACKINGNOTE_ID = ? AND PNL.PRODUCT_ID = ? AND PNL.SIZEDEFINITION_ID = ? AND PNL.FINISHINGMETHOD_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index++, exchangeCartCycle.getProduct().getID());
			stmt.setLong(index++, exchangeCartCycle.getSizeDefinition().getID());
			stmt.setLong(index++, exchangeCartCycle.getFinishingMethod().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Picks one sub packing note line of the given bulk note for a pool item. It prefers the
	 * lowest delivered-to-actual ratio, then the largest actual delivery. Returns 0 when no line
	 * qualifies.
	 */
	public long getLinkedCustomerPackingNoteLineForPoolItem(long customerPackingNoteID, long productID, long sizeDefintionID, long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long packingNoteLineID = 0;
		final String sqlStatement = "select PNL.PACKINGNOTELINE_ID\n" + 
							  	    "  from PACKINGNOTE PN, PACKINGNOTELINE PNL\n" + 
							  	    " where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" + 
							  	    "   and PN.BULKPACKINGNOTE_ID <> PN.PACKINGNOTE_ID\n" + 
							  	    "   and PN.BULKPACKINGNOTE_ID = ?\n" + 
							  	    "   and PNL.PRODUCT_ID = ?\n" + 
							  	    "   and PNL.SIZEDEFINITION_ID = ?\n" + 
							  	    "   and PNL.FINISHINGMETHOD_ID = ?\n" + 
							  	    "   and PN.STATUS_ID <> ?\n" + 
							  	    " order by PNL.DELIVEREDAMOUNT / PNL.ACTUALDELIVERY ASC, PNL.ACTUALDELIVERY DESC\n";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerPackingNoteID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefintionID);
			stmt.setLong(index++, finishingMethodID);
			// Lines on notes whose status is the one returned for ("PN", "40") are left out.
			stmt.setLong(index++, deliveryService.getStatus("PN", "40").getID());
			rs = stmt.executeQuery();
			if(rs.next()) {
				packingNoteLineID = rs.getLong(1);
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return packingNoteLineID;
	}
}
