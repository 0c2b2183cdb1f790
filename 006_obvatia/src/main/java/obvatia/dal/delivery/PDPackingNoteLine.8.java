package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@SuppressWarnings("serial")
@Repository
public class PDPackingNoteLine extends PDPOChild<PackingNoteLine> {

	/**
	 * Adds the given amounts to the line of the given packing note with this
	 * product, size and finishing method.
	 */
	public void updateBulkPackingNoteLine(long packingNoteID, long productID, long sizeID, long finMethID, int toBeDeliveredAmount, int varAmount, int standardAmount)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {

			String sqlStatement = "update PACKINGNOTELINE set " + "TOBEDELIVEREDAMOUNT = TOBEDELIVEREDAMOUNT + ?, "
					+ "VARIATIONAMOUNT = VARIATIONAMOUNT + ?, " + "STANDARDAMOUNT = STANDARDAMOUNT + ?, "
					+ "ACTUALDELIVERY = ACTUALDELIVERY + ?, " + "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ? "
					+ "where PACKINGNOTE_ID = ? and " + "PRODUCT_ID = ? and " + "SIZEDEFINITION_ID = ? and "
					+ "FINISHINGMETHOD_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// These placeholder positions must follow the order of the SQL text above: three
			// amounts, the same amount again for ACTUALDELIVERY, then user, time and the four
			// keys.
			stmt.setInt(index++, toBeDeliveredAmount);
			stmt.setInt(index++, varAmount);
			stmt.setInt(index++, standardAmount);
			stmt.setInt(index++, toBeDeliveredAmount);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(java.time.LocalDateTime.now()));
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, finMethID);
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * 
	 * @return ID of the bulknote linked to this packing note line
	 */
	public long getBulkNoteID(long packingnotelineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = "select b.bulkpackingnote_id " + "from " + "packingnoteline a,"
					+ "packingnote b "
					+ "where "
					+ "a.packingnote_id = b.packingnote_id and "
					+ "a.packingnoteline_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingnotelineID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return 0L;
			} else {
				return rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0L;
	}

	/**
	 * 
	 * @return flag if a pnl exists on this bulk note with this product, size
	 *         and finishing method
	 */
	public boolean existLineInBulkNote(long bulkNoteID, long productID, long sizeID, long finishingMethodID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			String sqlStatement = "select a.packingnoteline_id " + "from "
					+ "packingnoteline a "
					+ "where "
					+ "a.packingnote_id = ? and "
					+ "a.product_id = ? and "
					+ "a.sizedefinition_id = ? and "
					+ "a.finishingmethod_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, bulkNoteID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finishingMethodID);

			rs = stmt.executeQuery();

			if (!rs.next()) {
				return false;
			} else {
				return true;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * When adding or modifying bin note lines then the lines that exist on the
	 * proper bulk note listing must be calculated.
	 * 
	 * DELIVEREDAMOUNT of the bulk note is updated by the sum of generated bin
	 * notes with the same product/size/finishingmethod_id and that are not in a
	 * specific state
	 * 
	 * When the lines exist then update the existing row otherwise create a new
	 * bulk note line.
	 */
	public void synchronizeBulkPackingNoteLineAdd(long bulkNoteID, PackingNoteLine pnlBin) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		long productID = pnlBin.getProduct().getID();
		long sizeID = pnlBin.getSizeDefinition().getID();
		long finishingMethodID = pnlBin.getFinishingMethod().getID();

		try {

			// Rows of the bulk note itself are left out of the sum so the bulk line never counts
			// itself. COALESCE turns an empty sum into 0 instead of NULL. Bin notes with the
			// status looked up below are not counted.
			String sqlStatement = "update PACKINGNOTELINE PNL\n" + 
					"   set PNL.DELIVEREDAMOUNT = COALESCE((select sum(A.DELIVEREDAMOUNT)\n" + 
					"                                        from PACKINGNOTELINE A, PACKINGNOTE B\n" + 
					"                                       where A.PACKINGNOTE_ID = B.PACKINGNOTE_ID\n" + 
					"                                         and B.BULKPACKINGNOTE_ID = ?\n" + 
					"                                         and B.PACKINGNOTE_ID <> B.BULKPACKINGNOTE_ID\n" + 
					"                                         and B.STATUS_ID <> ?\n" + 
					"                                         and A.PRODUCT_ID = ?\n" + 
					"                                         and A.SIZEDEFINITION_ID = ?\n" + 
					"                                         and A.FINISHINGMETHOD_ID = ?),\n" + 
					"                                      0),\n" + 
					"       PNL.SYSTEMUSER_ID   = ?,\n" + 
					"       PNL.TIMESTAMP       = ?\n" + 
					" where PNL.PACKINGNOTE_ID = ?\n" + 
					"   and PNL.PRODUCT_ID = ?\n" + 
					"   and PNL.SIZEDEFINITION_ID = ?\n" + 
					"   and PNL.FINISHINGMETHOD_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, bulkNoteID);
			stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(java.time.LocalDateTime.now()));
			// The bulk note ID is bound twice: once for the bin-note sum and once to select the
			// bulk line to update.
			stmt.setLong(index++, bulkNoteID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index, finishingMethodID);
			
			int linesUpdated = stmt.executeUpdate();
			// No bulk line exists yet for this product, size and finishing method. It is created
			// as a copy of the bin line moved onto the bulk note, so it starts with the bin line's
			// amounts.
			if (linesUpdated == 0) {
				PackingNoteLine pnlBulk = (PackingNoteLine) pnlBin.makeCopy();
				pnlBulk.setPackingNote(new PackingNote(bulkNoteID));
				pnlBulk.setID(create(pnlBulk));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * When deleting a bin note line or changing a amounts of a bin note line
	 * (update) then the DELIVEREDAMOUNT on the corresponding bulk note line
	 * must be updated according the following algorithm:
	 * 
	 * If there are any other bin notes existing on this bulk note with the
	 * given product/size/finishingmethod then update the line otherwise delete
	 * the line since there are no more bin notes existing
	 */
	public void synchronizeBulkPackingNoteLineRemove(long bulkNoteID, PackingNoteLine pnlBin) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

        long productID = pnlBin.getProduct().getID();
        long sizeID = pnlBin.getSizeDefinition().getID();
        long finishingMethodID = pnlBin.getFinishingMethod().getID();

        try {

            // This returns the bulk line only when no other note on this bulk note, apart from the
            // current bin note and notes with origin 6, has the same product, size and finishing
            // method.
            String sqlStatement = "SELECT pnlBulk.packingnoteline_id \n" +
                    "  FROM packingnoteline pnlBulk \n" +
                    " WHERE pnlBulk.Packingnote_Id = ? \n" +
                    "   AND pnlBulk.product_id = ? \n" +
                    "   AND pnlBulk.sizedefinition_id = ? \n" +
                    "   AND pnlBulk.finishingmethod_id = ? \n" +
                    "   AND NOT EXISTS (SELECT 1 FROM packingnoteline pnl, packingnote pn \n" +
                    " WHERE pnl.packingnote_id = pn.packingnote_id \n" +
                    "   AND pn.bulkpackingnote_id = pnlBulk.Packingnote_Id \n" +
                    "   AND pnl.product_id = pnlBulk.Product_Id \n" +
                    "   AND pnl.sizedefinition_id = pnlBulk.Sizedefinition_Id \n" +
                    "   AND pnl.finishingmethod_id = pnlBulk.Finishingmethod_Id \n" +
                    "   AND pn.packingnote_id <> ? \n" +
                    "   AND pn.origin <> ?) \n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, bulkNoteID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finishingMethodID);
            stmt.setLong(idx++, pnlBin.getPackingNote().getID());
            stmt.setInt(idx++, 6);


            rs = stmt.executeQuery();

            // Nothing else feeds this bulk line, so it is removed as a whole instead of being
            // reduced.
            if (rs.next()) {
                //Remove the bulk pnl
                PackingNoteLine pnlBulk = new PackingNoteLine(rs.getLong(1));
                pnlBulk.setPackingNote(new PackingNote(bulkNoteID));
                remove(pnlBulk);
            } else {
                //Update the bulk pnl
                stmt.close();

                // Subtracts this bin line's delivered amount. For example, a bulk line at 8 with a
                // bin line of 3 becomes 5.
                sqlStatement = "update packingnoteline " +
                        "set " +
                        "deliveredamount = (deliveredamount - ?)," +
                        "systemuser_id = ?, " +
                        "timestamp = ? " +
                        "where " +
                        "packingnote_id = ? and " +
                        "product_id = ? and " +
                        "sizedefinition_id = ? and " +
                        "finishingmethod_id = ? ";
                stmt = con.prepareStatement(sqlStatement);
                idx = 1;
                stmt.setInt(idx++, pnlBin.getDeliveredAmount());
                stmt.setLong(idx++, getSysUserID());
                stmt.setTimestamp(idx++, Timestamp.valueOf(java.time.LocalDateTime.now()));
                stmt.setLong(idx++, bulkNoteID);
                stmt.setLong(idx++, productID);
                stmt.setLong(idx++, sizeID);
                stmt.setLong(idx++, finishingMethodID);

                stmt.executeUpdate();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    protected void actionsBeforeRemove(long parentID, PackingNoteLine po) throws ServerArchipelException {
        actionsBeforeRemovePO(po.getID());
    }

    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        // Reloads the line because only the ID is known here. Product, size, finishing method,
        // packing note and delivered amount are needed for the bulk synchronisation. This must run
        // while the row still exists, since getBulkNoteID reads it through a join.
        PackingNoteLine pnl = new PackingNoteLine(id);
        loadInfo(pnl);

        if (isBinPackingNoteLine(pnl.getID())) {
			long bulkNoteID = getBulkNoteID(pnl.getID());
			synchronizeBulkPackingNoteLineRemove(bulkNoteID, pnl);
		}
	}

	/**
	 * Remove all lines of the packing note where all amounts are zero.
	 * 
	 * Also remove the matching rows from the activestockdelivery table
	 * 
	 */
	public void removeLinesWithDeliveredAmountZero(long packingnoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// first remove rows from activestockdelivery for the list of note
			// lines
			stmt = con.prepareStatement("delete from activestockdelivery where exists (select pnl.packingnoteline_id from packingnoteline pnl "
					+ "\t\t\t\t\t\t\twhere pnl.packingnoteline_id = activestockdelivery.packingnoteline_id and "
					+ "\t\t\t\t\t\t\t\t\t\tpnl.packingnote_id = ? and "
					+ "\t\t\t\t\t\t\t\t\t\tpnl.deliveredamount = 0 and pnl.standardamount = 0 and pnl.variationamount = 0 and pnl.autoreplacementqty = 0 and pnl.noDeliveryAmount = 0 and nvl(pnl.nodeliveryamountcog,0) = 0) ");
			stmt.setLong(1, packingnoteID);
			stmt.executeUpdate();
			stmt.close();
			
			// If there is at least one processed deliveryvariations record with amount < 0 then leave the line
			stmt = con.prepareStatement("delete from PACKINGNOTELINE pnl " +
                    "where pnl.PACKINGNOTE_ID = ? " +
                    "and pnl.DELIVEREDAMOUNT = 0 " +
                    "AND pnl.STANDARDAMOUNT = 0 " +
                    "AND pnl.VARIATIONAMOUNT = 0 " +
                    "AND pnl.AUTOREPLACEMENTQTY = 0 " +
                    "AND pnl.NODELIVERYAMOUNT = 0 " +
                    "AND NVL(NODELIVERYAMOUNTCOG,0) = 0 " +
                    "and not exists (select 1 from deliveryvariations dv where dv.packingnote_id = pnl.packingnote_id and dv.product_id = pnl.product_id and dv.sizedefinition_id = pnl.sizedefinition_id and dv.finishingmethod_id = pnl.finishingmethod_id and dv.processed = ? and dv.amount < 0)");

			stmt.setLong(1, packingnoteID);
			stmt.setString(2, "Y");
			long rowsDeleted = stmt.executeUpdate();

			logger.debug("removeLinesWithDeliveredAmountZero, rowsDeleted: " + rowsDeleted);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Find the origin of a packing note
	 * 
	 */
	public int getOriginPackingNote(long packingnoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select "
					+ "origin "
					+ "from "
					+ "packingnote "
					+ "where "
					+ "packingnote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingnoteID);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return 0;
			} else {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Returns the lines of the packing notes on the given route with status
	 * code 10 or 20 whose product is stored in an active stock location.
	 */
	public ArrayList<PackingNoteLine> getLinesForActiveStockDelivery(long routeControlID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select " +
                    "b.packingnoteline_id," +
                    "a.packingnote_id," +
                    "a.distributionpoint_id," +
                    "e.department_id," +
                    " f.customer_id,f.customerrelated," +
                    " f.debtor_id," +
                    " f.masteraccount_id," +
                    " f.commoncustomer_id," +
                    " f.othercustomer_id," +
					" b.product_id, b.sizedefinition_id, b.finishingmethod_id, " +
					"b.standardamount, b.variationamount, b.putuptype, c.typeofmerchandise, c.uniquepoolitem, a.stopnumber," +
                    "f.customernumber, f.name, " +
                    "c.code," +
                    getCFsDescriptionSubSelect("b.product_id", "product") + "," +
                    "g.code," +
                    getCFsDescriptionSubSelect("b.sizedefinition_id", "sizedefinition") + "," +
                    "a.notenumber " +
					"from packingnote a, " +
					"packingnoteline b, " +
					"product c ," +
					"distributionpoint d," +
					"department e," +
					"customer f, " +
					"sizedefinition g, " +
					"status s " +
					"where a.routecontrol_id = ? " +
					"and a.packingnote_id = b.packingnote_id " +
					"and b.product_id = c.product_id " +
					"and b.sizedefinition_id = g.sizedefinition_id " +
					"and c.storeactivestocklocation = 'Y' " +
					"and a.distributionpoint_id = d.distributionpoint_id " +
					"and d.department_id = e.department_id " +
					"and e.customer_id = f.customer_id " +
					"and a.status_id = s.status_id " +
					"and (s.code = ? or " +
					"s.code = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, getSession().getCurrentLanguage().getID());
			stmt.setLong(3, routeControlID);
			stmt.setString(4, "10");
			stmt.setString(5, "20");

			ArrayList<PackingNoteLine> al = new ArrayList<>();
			rs = stmt.executeQuery();
			// Column indexes 1 to 26 follow the select list exactly. The customer fields sit at 20
			// and 21 and the descriptions at 23 and 25.
			while (rs.next()) {
				PackingNoteLine pnl = new PackingNoteLine(rs.getLong(1));
				pnl.setPackingNote(new PackingNote(rs.getLong(2)));
				pnl.getPackingNote().setDistributionPoint(new DistributionPoint(rs.getLong(3)));
				pnl.getPackingNote().getDistributionPoint().setDepartment(new Department(rs.getLong(4)));
				pnl.getPackingNote().getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(5)));
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setCustomerRelated(rs.getInt(6));
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setDebtor(new Debtor(rs.getLong(7)));
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setMasterAccount(new MasterAccount(rs.getLong(8)));
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setCommonCustomer(new Customer(rs.getLong(9)));
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setOtherCustomer(new Customer(rs.getLong(10)));
				pnl.setProduct(new Product(rs.getLong(11)));
				pnl.setSizeDefinition(new SizeDefinition(rs.getLong(12)));
				pnl.setFinishingMethod(new FinishingMethod(rs.getLong(13)));
				pnl.setStandardAmount(rs.getInt(14));
				pnl.setVariationAmount(rs.getInt(15));
				pnl.setPutUpType(rs.getInt(16));
				pnl.getProduct().setTypeOfMerchandise(rs.getInt(17));
				// Only "Y" marks a unique pool item; null or any other value gives false.
				pnl.getProduct().setUniquePoolItem("Y".equals(rs.getString(18)));
				pnl.getPackingNote().setStopNumber(rs.getInt(19));

				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(20));
				pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(21));
				pnl.getProduct().setCode(rs.getString(22));
                pnl.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(23)));
                pnl.getSizeDefinition().setCode(rs.getString(24));
                pnl.getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(25)));

                pnl.getPackingNote().setNoteNumber(rs.getLong(26));
				al.add(pnl);
			}
			return al;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<>();
	}

    /**
     * Returns the lines with put-up type 4 of the packing notes on the given
     * route with status code 10 or 20.
     */
    public ArrayList<PackingNoteLine> getLinesForOutscanPerRoute(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select " +
                    "b.packingnoteline_id," +
                    "a.packingnote_id," +
                    "b.product_id, b.sizedefinition_id, b.finishingmethod_id, b.standardamount, b.variationamount," +
                    "c.code," +
                    getCFsDescriptionSubSelect("b.product_id", "product") + "," +
                    "g.code," +
                    getCFsDescriptionSubSelect("b.sizedefinition_id", "sizedefinition") + "," +
                    "s.code " +
                    " from packingnote a, " +
                    "packingnoteline b, " +
                    "product c, " +
                    "sizedefinition g, " +
                    "status s " +
                    "where a.routecontrol_id = ? " +
                    "and a.packingnote_id = b.packingnote_id " +
                    "and b.product_id = c.product_id " +
                    "and b.sizedefinition_id = g.sizedefinition_id " +
                    "and b.putuptype = 4 " +
                    "and a.status_id = s.status_id " +
                    "and (s.code = ? or " +
                    "s.code = ?) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, routeControlID);
            stmt.setString(4, "10");
            stmt.setString(5, "20");

            ArrayList<PackingNoteLine> al = new ArrayList<>();
            rs = stmt.executeQuery();
            while (rs.next()) {
                PackingNoteLine pnl = new PackingNoteLine(rs.getLong(1));
                pnl.setPackingNote(new PackingNote(rs.getLong(2)));
                pnl.setProduct(new Product(rs.getLong(3)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
                pnl.setStandardAmount(rs.getInt(6));
                pnl.setVariationAmount(rs.getInt(7));

                pnl.getProduct().setCode(rs.getString(8));
                pnl.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(9)));
                pnl.getSizeDefinition().setCode(rs.getString(10));
                pnl.getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(11)));
                // Only the status code is filled in; the Status object carries no ID.
                pnl.getPackingNote().setStatus(new Status());
                pnl.getPackingNote().getStatus().setCode(rs.getString(12));
                al.add(pnl);
            }
            return al;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new ArrayList<>();
    }

	/**
	 * Returns null both when the note does not exist and when its reason column is NULL. wasNull
	 * is needed because getLong returns 0 for NULL.
	 */
	public ReasonCode getFreeOfChargeReason(long packingnoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select " +
                    "freeofchargereason_id " +
                    "from " +
                    "packingnote " +
                    "where " +
                    "packingnote_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingnoteID);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			} else {
				long id = rs.getLong(1);
				// Without this check a NULL reason would become a ReasonCode with ID 0.
				if (rs.wasNull()) {
					return null;
				}
				return new ReasonCode(id);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	private static String getLockAndGetUpdateInfo() {
		String sqlStatement = "select systemuser_id, timestamp from PACKINGNOTELINE where packingnoteline_id = ? for update";
		return sqlStatement;
	} 

	@Override
	protected void actionsBeforeCreate(PackingNoteLine obj) throws ServerArchipelException {
		actionsBeforeCreatePO(obj);
	}
	
	@Override
	protected void actionsBeforeCreatePO(PackingNoteLine po) throws ServerArchipelException {
		// Runs the parent's create hook first, then fills in the custom code and description. They
		// are set only when both are empty; if either one is set, both are left as given.
		super.actionsBeforeCreate(po);

		PackingNoteLine pnl = po;

		// Set custom code and description when neither is filled in
		if ((pnl.getCustomCode() == null || 
             "".equals(pnl.getCustomCode())) && 
             (pnl.getCustomDesc() == null || 
             "".equals(pnl.getCustomDesc()))) {
			setCustomCodeAndDesc(po);
		}
		// Plant product settings need the distribution point of the packing note, so they are
		// skipped when the note or its point is missing.
		if (pnl.isDetPlantProductSettings() && pnl.getPackingNote() != null && pnl.getPackingNote().getDistributionPoint() != null) {
			pnl = getProductPlantSettings(pnl, pnl.getPackingNote().getDistributionPoint().getID());
		}
	}

	@Override
	protected void actionsBeforeStore(PackingNoteLine obj) throws ServerArchipelException {
		actionsBeforeStorePO(obj);
	}
}
