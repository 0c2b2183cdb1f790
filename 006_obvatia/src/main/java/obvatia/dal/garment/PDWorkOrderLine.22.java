package obvatia.dal.garment;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderLine extends PDPOChild<WorkOrderLine> {

   /**
    * Returns the highest POL sequence number of the work order lines matching
    * the given line, or 0 if there is none.
    * @param wol
    * @return
    * @throws ServerArchipelException
    */
   public int getMaxPolSeq(WorkOrderLine wol) throws ServerArchipelException {
      // MAX over no rows yields a single SQL NULL row, and getInt maps that to 0. So the next
      // sequence starts at 1 when no matching line exists yet.
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int index = 1;
      String sqlStatement = " SELECT MAX(WOL.POLSEQUENCENUMBER)\r\n" + 
            "  FROM WORKORDERLINE WOL\r\n" + 
            " WHERE WOL.WORKORDER_ID = ?\r\n" + 
            "   AND WOL.PRODUCT_LINK_ID = ?\r\n" + 
            "   AND WOL.SIZEDEFINITION_LINK_ID = ?\r\n" + 
            "   AND WOL.REQUESTEDGRADE_ID = ?\r\n" + 
            "   AND WOL.REASONCODE_ID = ?\r\n" + 
            "   AND WOL.CODEUNIQUELY = ? ";

      int replSeq = 0;

      try {
         stmt = con.prepareStatement(sqlStatement);

         // Every referenced object must be set on wol, including the reason code, or this throws
         // before the query runs. That exception is then passed to the handler, and replSeq stays
         // 0.
         stmt.setLong(index++, wol.getWorkOrder().getID());
         stmt.setLong(index++, wol.getProduct().getID());
         stmt.setLong(index++, wol.getSizeDefinition().getID());
         stmt.setLong(index++, wol.getRequestedGrade().getID());
         stmt.setLong(index++, wol.getReasonCode().getID());
         stmt.setString(index++, wol.isCodeUniquely() ? "Y" : "N");

         rs = stmt.executeQuery();
         if (rs.next()) {
            replSeq = rs.getInt(1);
         }

      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);

      } finally {
         DbUtils.close(rs, stmt);
      }

      return replSeq;
   }

   /**
    * Loads the work order line for this work order, product and size that has not been used by any
    * back order requisition or back order purchase order. If several qualify, the one with the
    * highest replenishment sequence number is returned. Returns null when none qualify.
    */
   public WorkOrderLine loadWOLForReplenishment(long workOrderID, long productID, long sizeID) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmtLoad = null;
      ResultSet rs = null;
      int i;
      WorkOrderLine workorderline = null;

      String sqlStatement = "SELECT A.WORKORDERLINE_ID, A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, A.REQUESTEDGRADE_ID, "
            + " A.QUANTITYORDERED, A.QUANTITYFILLED, A.QUANTITYCANCELLED, A.REPLENISHMENTSEQUENCENUMBER, "
            + " A.SYSTEMUSER_ID, A.TIMESTAMP "
            + " FROM WORKORDERLINE A "
            + " WHERE NOT EXISTS\n" +
            " (SELECT 1\n" +
            "          FROM BACKORDERREQUISITIONWOL BR,\n" +
            "               BACKORDEREXECUTIONWOL   BOE,\n" +
            "               BACKORDERWOL            BW\n" +
            "         WHERE BR.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\r\n" +
            "           AND BOE.BACKORDERWOL_ID = BW.BACKORDERWOL_ID\n" +
            "           AND BW.WORKORDERLINE_ID = A.WORKORDERLINE_ID)\n" +
            "   AND NOT EXISTS\n" +
            " (SELECT 1\n" +
            "          FROM BACKORDERPURCHASEORDERWOL BP,\n" +
            "               BACKORDEREXECUTIONWOL     BOE,\n" +
            "               BACKORDERWOL              BW\n" +
            "         WHERE BP.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n" +
            "           AND BOE.BACKORDERWOL_ID = BW.BACKORDERWOL_ID\n" +
            "           AND BW.WORKORDERLINE_ID = A.WORKORDERLINE_ID)\n" +
            " AND A.PRODUCT_LINK_ID = ? "
            + " AND A.SIZEDEFINITION_LINK_ID = ? "
            + " AND A.WORKORDER_ID = ? "
            + "\tORDER BY A.REPLENISHMENTSEQUENCENUMBER DESC";

      try {
         stmtLoad = con.prepareStatement(sqlStatement);

         i = 1;
         stmtLoad.setLong(i++, productID);
         stmtLoad.setLong(i++, sizeID);
         stmtLoad.setLong(i++, workOrderID);

         rs = stmtLoad.executeQuery();

         // Only the first row is read. Because of the descending ORDER BY, this is the highest
         // REPLENISHMENTSEQUENCENUMBER.
         if (rs.next()) {
            int idx = 1;
            long workOrderLineID = rs.getLong(idx++);
            workorderline = new WorkOrderLine(workOrderLineID);

            workorderline.setProduct(new Product(rs.getLong(idx++)));
            workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
            workorderline.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));

            workorderline.setQuantityOrdered(rs.getInt(idx++));
            workorderline.setQuantityFilled(rs.getInt(idx++));
            workorderline.setQuantityCancelled(rs.getInt(idx++));

            workorderline.setReplenishmentSequenceNumber(rs.getInt(idx++));

            workorderline.setSystemUserID(rs.getLong(idx++));
            workorderline.setTimestamp(rs.getTimestamp(idx++));

         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         try {
            DbUtils.close(rs);
            if (stmtLoad != null) stmtLoad.close();
         } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
         }
      }

      return workorderline;
   }

   /**
    * Adds the given quantity to the quantity ordered of the workOrderLine.
    *
    * @param workOrderLineID
    * @param quantity
    * @throws ServerArchipelException
    */
   public void updateQuantityOrdered(long workOrderLineID, int quantity) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;

      try {

         // Adds quantity to the current stored value in a single statement instead of overwriting
         // it, so a negative quantity reduces the amount ordered.
         String sqlStatement = " UPDATE WORKORDERLINE SET WORKORDERLINE.QUANTITYORDERED = WORKORDERLINE.QUANTITYORDERED + ?, "
               + " WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ? "
               + " WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";

         stmt = con.prepareStatement(sqlStatement);
         stmt.setInt(1, quantity);
         // The audit timestamp comes from the application server clock, while the user ID comes
         // from the current session profile.
         stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
         stmt.setLong(3, getSession().getSysUserProfile().getID());
         stmt.setLong(4, workOrderLineID);
         stmt.execute();

      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         try {
            DbUtils.close(stmt);
         } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
         }
      }
   }

	/**
	 * Creates workOrder Line modifications for the given ID
	 *
	 * @param woID
	 * @param wolID
	 * @param modification1ID
	 * @param modification2ID
	 * @param modification3ID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean createWorkOrderLineModifications(long woID, long wolID, long modification1ID, long modification2ID, long modification3ID)
			throws ServerArchipelException {
		boolean result = true;

		try {
			// Modifications are collected in slot order 1, 2 and 3. An ID of zero or below leaves
			// that slot empty.
			ArrayList modifications = new ArrayList();
			if (modification1ID > 0) {
				Object modification = new WorkOrderLineModification(modification1ID);
				((WorkOrderLineModification) modification).setSequenceNumber((short) 1);
				modifications.add(modification);
			}
			if (modification2ID > 0) {
				Object modification = new WorkOrderLineModification(modification2ID);
				((WorkOrderLineModification) modification).setSequenceNumber((short) 2);
				// A later slot is skipped if contains() reports an equal modification is already
				// in the list. Whether a repeated ID counts as equal depends on
				// WorkOrderLineModification.equals. When it does, only the lowest slot for that ID
				// is kept.
				if (!modifications.contains(modification)) {
					modifications.add(modification);
				}
			}
			if (modification3ID > 0) {
				Object modification = new WorkOrderLineModification(modification3ID);
				((WorkOrderLineModification) modification).setSequenceNumber((short) 3);
				if (!modifications.contains(modification)) {
					modifications.add(modification);
				}
			}

			// Nothing is stored when all three IDs are zero or below. The method still returns
			// true in that case.
			if (!modifications.isEmpty()) {
				storeAllModifications(wolID, modifications);
			}

		} catch (Exception ex) {
			// Failures are reported through the return value after the handler has run, rather
			// than being propagated by this method.
			result = false;
			ExceptionHandlerServer.handle(ex, " ");
		}

		return result;
	}

/**
    * This method is used to create a work order line specifically for an
    * internal PO.
    *
    *
    * @param woID
    * @param prodID
    * @param sizeID
    * @param fmID
    * @param reqGradeID
    * @param reasonCodeID
    * @param uniqueItem
    * @param qrtOrdered
    * @return
    * @throws ServerArchipelException
    */
   public WorkOrderLine createWOLForInternalPO(long woID,
         long prodID, long sizeID, long fmID,
         long reqGradeID, long reasonCodeID, String uniqueItem,
         int qrtOrdered, String instructions, int prewash) throws ServerArchipelException {

      WorkOrderLine wol = new WorkOrderLine();
      wol.setWorkOrder(new WorkOrder(woID));
      wol.setProduct(new Product(prodID));
      wol.setSizeDefinition(new SizeDefinition(sizeID));
      wol.setFinishingMethod(new FinishingMethod(fmID));
      wol.setRequestedGrade(new QualityGrade(reqGradeID));
      // -1 means no reason code, and the field is left unset. Note that getMaxPolSeq then reads
      // getReasonCode() on this line.
      if (reasonCodeID != -1) {
         wol.setReasonCode(new ReasonCode(reasonCodeID));
      }

      wol.setCodeUniquely("Y".equals(uniqueItem));
      // Completion date starts at the maximum date. It is replaced when
      // updateQuantityFilledAndCompletionDate closes the line.
      wol.setCompletionDate(ABSDateUtils.getABSMaxDate());
      wol.setQuantityOrdered(qrtOrdered);
      wol.setInstructions(instructions);
      wol.setPrewash(prewash);
      
      // The new line gets the next POL sequence within its work order, product, size, grade,
      // reason code and unique flag group. Example: an existing maximum of 4 gives 5. This has to
      // run after all those fields are set, because getMaxPolSeq reads them from wol.
      int maxPolSeq = getMaxPolSeq(wol);
      wol.setPolSequenceNumber(maxPolSeq + 1);

      wol.setID(create(wol));

      return wol;
   }
   
/**
    * This method gets the workOrderLine with given workOrderID, finMethodID,
    * reasonCodeID and pol.
    *
    * @param workOrderID
    * @param finMethodID
    * @param reasonCodeID
    * @param pol
    * @return
    * @throws ServerArchipelException
    */
   public WorkOrderLine getWorkOrderLineForPOL(long workOrderID, long finMethodID, long reasonCodeID, PurchaseOrderLine pol)
         throws ServerArchipelException {

      Connection con = Transaction.getConnection();
      PreparedStatement stmtLoad = null;
      ResultSet rs = null;
      WorkOrderLine workorderline = null;

      StringBuffer sqlStatement = new StringBuffer("SELECT WOL.WORKORDERLINE_ID, WOL.QUANTITYORDERED "
            + "\n  FROM WORKORDERLINE WOL \n WHERE WOL.WORKORDER_ID = ? "
            + "\n   AND WOL.PRODUCT_LINK_ID = ? \n   AND WOL.SIZEDEFINITION_LINK_ID = ? "
            + "\n   AND WOL.FINISHINGMETHOD_ID = ? \n   AND WOL.REQUESTEDGRADE_ID = ? "
            + "\n   AND WOL.REASONCODE_ID = ? \n   AND WOL.CODEUNIQUELY = ? \n   "
            + "AND WOL.PREWASH = ? \n   AND WOL.RENTALQTYADJUSTMENT_ID IS NULL "
            + "\n   AND WOL.REPLENISHMENTSEQUENCENUMBER IS NULL \n");

      // With no modifications on the purchase order line, only work order lines that have no
      // modification rows at all match. Otherwise each non-null modification must exist at the
      // same slot (1, 2 or 3). Slots left null on the line are not checked, so a work order line
      // with extra modifications in those slots can still match.
      if (pol.getModification1() == null && pol.getModification2() == null
            && pol.getModification3() == null) {
         sqlStatement.append(" AND NOT EXISTS (SELECT 1 \n             FROM WORKORDERLINEMODIFICATION WOLM \n"
                   + "            WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID) \n");
      } else {
         if (pol.getModification1() != null) {
            sqlStatement.append(" AND EXISTS (SELECT 1 \n           FROM WORKORDERLINEMODIFICATION WOLM \n"
                  + "          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n"
                  + "            AND WOLM.MODIFICATION_ID = ? \n            AND WOLM.SEQUENCENUMBER = 1) \n");
         }
         if (pol.getModification2() != null) {
            sqlStatement.append(" AND EXISTS (SELECT 1 \n           FROM WORKORDERLINEMODIFICATION WOLM \n"
                  + "          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n"
                  + "            AND WOLM.MODIFICATION_ID = ? \n            AND WOLM.SEQUENCENUMBER = 2) \n");
         }
         if (pol.getModification3() != null) {
            sqlStatement.append(" AND EXISTS (SELECT 1 \n           FROM WORKORDERLINEMODIFICATION WOLM \n"
                  + "          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n"
                  + "            AND WOLM.MODIFICATION_ID = ? \n            AND WOLM.SEQUENCENUMBER = 3) \n");
         }
      }

      try {
         stmtLoad = con.prepareStatement(sqlStatement.toString());

         int index = 1;
         stmtLoad.setLong(index++, workOrderID);
         stmtLoad.setLong(index++, pol.getProduct().getID());
         stmtLoad.setLong(index++, pol.getSizeDefinition().getID());
         stmtLoad.setLong(index++, finMethodID);
         stmtLoad.setLong(index++, pol.getQualityGrade().getID());
         stmtLoad.setLong(index++, reasonCodeID);
         // The flag is stored as "Y"/"N" text, matching how CODEUNIQUELY is written elsewhere in
         // this class.
         stmtLoad.setString(index++, pol.isUniqueitem() ? "Y" : "N");
         stmtLoad.setInt(index++, pol.getPrewashBySupplier());
         
         // The modification parameters are bound in the same order and under the same null checks
         // as the EXISTS clauses appended above. Any change to one must be mirrored in the other,
         // or the placeholders shift.
         if (pol.getModification1() != null) {
            stmtLoad.setLong(index++, pol.getModification1().getID());
         }
         if (pol.getModification2() != null) {
            stmtLoad.setLong(index++, pol.getModification2().getID());
         }
         if (pol.getModification3() != null) {
            stmtLoad.setLong(index++, pol.getModification3().getID());
         }

         rs = stmtLoad.executeQuery();

         // Only the first matching row is used, and there is no ORDER BY, so which line is picked
         // among several matches is up to the database. It returns null when nothing matches or
         // when the query fails after the error is handled.
         if (rs.next()) {
            int idx = 1;
            long workOrderLineID = rs.getLong(idx++);
            workorderline = new WorkOrderLine(workOrderLineID);

            // idx already points at column 2 after the post-increment on the ID, so this reads
            // QUANTITYORDERED.
            workorderline.setQuantityOrdered(rs.getInt(idx));
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmtLoad);
      }

      return workorderline;
   }

   /**
    * Adds the given quantity to the quantity filled and sets the completion
    * date once nothing remains open.
    *
    * @param workOrderLineID
    * @param quantity
    * @throws ServerArchipelException
    */
   public void updateQuantityFilledAndCompletionDate(long workOrderLineID, int quantity) throws ServerArchipelException {
      // Adds quantity to QUANTITYFILLED and stamps COMPLETIONDATE with the database SYSDATE once
      // ordered minus filled (including this quantity) minus cancelled reaches zero or below.
      // Example: ordered 10, filled 6, cancelled 1, quantity 3 gives 10 - 6 - 3 - 1 = 0, so the
      // line is completed. Otherwise the existing completion date is kept.
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;

      try {

         String sqlStatement = "update workorderline wol\r\n" 
               + "   set wol.quantityfilled = wol.quantityfilled + ?,\r\n"
               + "       wol.completiondate = case\r\n"
               + "                              when wol.quantityordered - wol.quantityfilled - ? -\r\n"
               + "                                   wol.quantitycancelled <= 0 then\r\n"
               + "                               sysdate\r\n"
               + "                              else\r\n"
               + "                               wol.completiondate\r\n"
               + "                            end,\r\n"
               + "       wol.systemuser_id  = ?,\r\n"
               + "       wol.timestamp      = ? \r\n"
               + " where wol.workorderline_id = ? ";

         stmt = con.prepareStatement(sqlStatement);
         int index = 1;
         stmt.setInt(index++, quantity);
         // The same quantity is bound twice: once for the increment and once for the CASE test.
         // The CASE reads the pre-update QUANTITYFILLED, so the new quantity has to be subtracted
         // again there. Both bindings must stay equal.
         stmt.setInt(index++, quantity);
         stmt.setLong(index++, getSession().getSysUserProfile().getID());
         stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
         stmt.setLong(index++, workOrderLineID);
         stmt.execute();

      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         try {
            DbUtils.close(stmt);
         } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
         }
      }
   }

   public void updateExpectedDateForAdvancedPurchasing(long workOrderLineID, Date expectedDeliveryDate) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;

      try {

         String sqlStatement = " UPDATE WORKORDERLINE WOL \n" + 
               "   SET WOL.EXPECTEDDATE = ?, WOL.TIMESTAMP = ?, WOL.SYSTEMUSER_ID = ? \n" + 
               " WHERE WOL.WORKORDERLINE_ID = ? ";

         stmt = con.prepareStatement(sqlStatement);
         int index = 1;
         stmt.setDate(index++, expectedDeliveryDate);
         stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
         stmt.setLong(index++, getSession().getSysUserProfile().getID());
         stmt.setLong(index++, workOrderLineID);
         stmt.execute();

      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
      } finally {
         try {
            DbUtils.close(stmt);
         } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
         }
      }
   }
}
