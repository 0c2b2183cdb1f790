package obvatia.dal.delivery;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public void updateNotProcessedStockCountDeliveryVariation(PersistentObject po) throws ServerArchipelException {

        DeliveryVariations dv = (DeliveryVariations) po;

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // Matches a stock-count variation (origin 2) that is still unprocessed and sits on
            // neither a packing note nor a cause note, keyed on the same point, product, size,
            // finishing method, delivery date and rent flag as dv.
            String sqlStatement =
                    "select DELIVERYVARIATIONS_ID, PRODUCT_ID, DELIVERYDATE, FINISHINGMETHOD_ID, " +
                            "FIXEDAMOUNT,  DISTRIBUTIONPOINT_ID, SIZEDEFINITION_ID,  " +
                            "REFERENCE, AMOUNT, SYSTEMUSER_ID, TIMESTAMP, UPDATERENTQTY, " +
                            "ADJUSTMENTREASON_ID, PLANTDEPARTMENT_ID, OLDPLANTDEPARTMENT_ID " +
                            "from DELIVERYVARIATIONS " +
                            "where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and " +
                            " FINISHINGMETHOD_ID = ? and nvl(PACKINGNOTE_ID, 0) = 0 and PROCESSED = 'N' and " +
                            "DELIVERYDATE = ? and ORIGIN = 2 and nvl(CAUSENOTE_ID, 0) = 0 and UPDATERENTQTY = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, dv.getDistributionPoint().getID());
            stmt.setLong(2, dv.getProduct().getID());
            stmt.setLong(3, dv.getSizeDefinition().getID());
            stmt.setLong(4, dv.getFinishingMethod().getID());
            stmt.setDate(5, dv.getDeliveryDate());
            stmt.setString(6, dv.isUpdateRentQty() ? "Y" : "N");

            rs = stmt.executeQuery(); //throws a SQLException if it is wrong

            // Only the first matching row is used. If nothing matches, the method does nothing:
            // the old row is not marked and dv is not stored.
            if (rs.next()) {

                DeliveryVariations dvu = new DeliveryVariations(rs.getLong(1));
                dvu.setProduct(new Product(rs.getLong(2)));
                dvu.setPackingNote(null);
                dvu.setCauseNote(null);
                dvu.setDeliveryDate(rs.getDate(3));
                dvu.setOrigin(2);
                dvu.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
                dvu.setFixedAmount(("Y".equals(rs.getString(5))));
                dvu.setDistributionPoint(new DistributionPoint(rs.getLong(6)));
                dvu.setSizeDefinition(new SizeDefinition(rs.getLong(7)));
                dvu.setReference(rs.getString(8));
                dvu.setAmount(rs.getInt(9));
                dvu.setSystemUserID(rs.getLong(10));
                dvu.setTimestamp(rs.getTimestamp(11));
                // From here on, the rent flag and the reason and department references are read
                // into dv, the incoming variation, not into dvu.
                dv.setUpdateRentQty("Y".equals(rs.getString(12)));

                long id13 = rs.getLong(13);
                // wasNull is checked right after getLong because getLong gives 0 for a SQL NULL.
                // Without the check a null column would become a reference with ID 0.
                if(rs.wasNull()) {
                    dv.setAdjustmentReason(null);
                } else {
                    dv.setAdjustmentReason(new ReasonCode(id13));
                }

                long idPlantDepartment = rs.getLong(14);
                if (rs.wasNull()) {
                    dv.setPlantDepartment(null);
                } else {
                    dv.setPlantDepartment(new PlantDepartment(idPlantDepartment));
                }

                long idOldPlantDepartment = rs.getLong(15);
                if (rs.wasNull()) {
                    dv.setOldPlantDepartment(null);
                } else {
                    dv.setOldPlantDepartment(new PlantDepartment(idOldPlantDepartment));
                }

                // The matched row is marked processed before dv is stored, so the two never both
                // count as open in the same transaction.
                dvu.setProcessed(true);
                updateProcessedStockCountDeliveryVariation(dvu);

                // The amount is taken before the ID lookup and put back afterwards, so the stored
                // amount is always the one dv arrived with, whatever the lookup does to dv.
                int amnt = dv.getAmount();

                // dv takes the ID returned by getDeliveryVariationID before store, so store acts
                // on that row.
                long id = getDeliveryVariationID(dv);
                dv.setID(id);
                dv.setAmount(amnt);
                store(dv);
            }
        } catch(Exception ex) {
        	// Exceptions are handed to the server handler here and are not rethrown in this
        	// method.
        	ExceptionHandlerServer.handle(ex);
        } finally{
        	DbUtils.close(rs, stmt);
        }
    }

    /**
     * Get the list of non-processed delivery variations not part of a packing note (and, when settlement
     * is not active, those on open packing notes with a positive amount).
     *
     * @param populateShowOption 0 - All, 1 - except Inventory count, 2 - only sales, 3 - Inventory count only
     * @return list of delivery variations
     */
    public ArrayList getFutureAdjustments(long distributionPointID,
                                          long productID,
                                          long sizeDefinitionID,
                                          long finishingMethodID,
                                          int populateShowOption) throws ServerArchipelException {


        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        String additionalWhere = "";

        ArrayList all = new ArrayList();

        try {
            String sqlStatement =
                            "select DV.DELIVERYVARIATIONS_ID, DV.DELIVERYDATE, DV.ADJUSTMENTREASON_ID, " +
                                "DV.AMOUNT, DV.REFERENCE, DV.ORIGIN," +
                                "DV.PACKINGNOTE_ID, PN.NOTENUMBER, DV.SYSTEMUSER_ID, DV.TIMESTAMP, " +
                                "DV.CHARGESTARTDATE, RCS.SAMPLEISSUE " +
                            "FROM DELIVERYVARIATIONS DV " +
                                "LEFT OUTER JOIN REASONCODE RCS ON RCS.REASONCODE_ID = DV.REASONCODE_ID "  +
                                " left outer join (PACKINGNOTE PN" +
                                " left outer join STATUS on PN.STATUS_ID = STATUS.STATUS_ID)" +
                                " on DV.PACKINGNOTE_ID = PN.PACKINGNOTE_ID" +
                                ((populateShowOption == 2) ? ", REASONCODE RC " : "") +
                            " WHERE DV.DISTRIBUTIONPOINT_ID = ? AND DV.PRODUCT_ID = ? AND DV.SIZEDEFINITION_ID = ? AND " +
                                "DV.FINISHINGMETHOD_ID = ? AND DV.UPDATERENTQTY = 'Y' AND DV.ADDTOEXISTINGPN = 'N' AND " +
                                        "((nvl(DV.PACKINGNOTE_ID, 0) = 0 AND DV.PROCESSED = 'N') ";

            // When settlement is off, variations on packing notes with status code other than 30
            // or 40 and a positive amount also count as future adjustments.
            if (!systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE")){
                sqlStatement += " OR (DV.PACKINGNOTE_ID IS NOT NULL AND STATUS.CODE <> '30' AND STATUS.CODE <> '40' AND DV.AMOUNT > 0)";
            }

            // This closes the bracket opened at the end of the base WHERE. It must come after the
            // optional OR so that branch stays inside the bracket.
            sqlStatement +=  ")";

            // Any option other than 1, 2 or 3, including 0, adds no filter and returns all rows.
            switch (populateShowOption){
                case 1:
                    sqlStatement += " AND NOT EXISTS (SELECT 1 FROM REASONCODE RC WHERE RC.REASONCODE_ID = DV.ADJUSTMENTREASON_ID AND RC.INVENTORYTRIGGER = 3)";
                    break;
                case 2:
                    sqlStatement += " AND DV.ENDDATE IS NULL AND DV.ADJUSTMENTREASON_ID = RC.REASONCODE_ID AND RC.SAMPLEISSUE = 'N' ";
                    break;
                case 3:
                    sqlStatement += " AND EXISTS (SELECT 1 FROM REASONCODE RC WHERE RC.REASONCODE_ID = DV.ADJUSTMENTREASON_ID AND RC.INVENTORYTRIGGER = 3) ";
                    break;
            }

            sqlStatement += " ORDER BY DV.DELIVERYDATE";

            stmt = con.prepareStatement(sqlStatement);

            // The appended clauses have no placeholders, so these four positions stay fixed
            // whatever the option.
            stmt.setLong(1, distributionPointID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setLong(4, finishingMethodID);

            rs = stmt.executeQuery();

            while(rs.next()){

                DeliveryVariations dv = new DeliveryVariations(rs.getLong(1));
                dv.setDeliveryDate(rs.getDate(2));
                // A null reason column reads as 0, so every row gets a ReasonCode, possibly with
                // ID 0, before genericLoadInfo runs.
                dv.setAdjustmentReason(new ReasonCode(rs.getLong(3)));
                dv.setAmount(rs.getInt(4));
                dv.setReference(rs.getString(5));
                dv.setOrigin(rs.getInt(6));

                long id6 = rs.getLong(7);
                if(rs.wasNull()) {
                    dv.setPackingNote(null);
                }
                else {
                    dv.setPackingNote(new PackingNote(id6));
                    dv.getPackingNote().setNoteNumber(rs.getLong(8));
                }

                dv.setSystemUserID(rs.getLong(9));
                dv.setTimestamp(rs.getTimestamp(10));
                dv.setChargeStartDate(rs.getDate(11));
                genericLoadInfo(dv.getAdjustmentReason());

                // SAMPLEISSUE is null when the reason code outer join found no row. In that case
                // the variation's reason code is left unset.
                String sampleItem = rs.getString(12);
                if(!rs.wasNull()) {
                    dv.setReasonCode(new ReasonCode());
                    dv.getReasonCode().setSampleIssue("Y".equals(sampleItem));
                }

                all.add(dv);

            }

        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return all;

    }



    /**
     * This is used for complete settlement using stock count - returns the first delivery variation
     * found meeting these criteria. If nothing found then it returns an empty arraylist,
     * otherwise, an arraylist with two objects. First one is the delivery variations id (Long)
     * and second the amount (Integer)
     *
     */
    public ArrayList getDeliveryVariationsQtyForCompleteSettlement(long dipID,
                                                                   long productID,
                                                                   long sizeID,
                                                                   long finishingID,
                                                                   Date deliveryDate,
                                                                   int origin,
                                                                   boolean updRentQty) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        int qty = 0;
        long id = 0;

        ArrayList al = new ArrayList(2);

        try{

            String sqlStatement =
                    "select x.deliveryvariations_id, x.amount " +
                            " from deliveryvariations x " +
                            " where x.distributionpoint_id = ? " +
                            "   and x.product_id = ? " +
                            "   and x.sizedefinition_id = ? " +
                            "   and x.finishingmethod_id = ? " +
                            "   and x.deliverydate = ? " +
                            "   and x.origin = ? " +
                            "   and x.updaterentqty = ? " +
                            "   and x.processed = 'N' "+
                            "and nvl(x.packingnote_id, 0) = 0 "+
                            "and nvl(x.causenote_id, 0) = 0" ;

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++ , dipID);
            stmt.setLong(idx++ , productID);
            stmt.setLong(idx++ , sizeID);
            stmt.setLong(idx++ , finishingID);
            stmt.setDate(idx++ , deliveryDate);
            stmt.setInt(idx++ , origin);
            stmt.setString(idx , updRentQty ? "Y" : "N");

            rs = stmt.executeQuery();

            // No match returns the empty list created above. A caller can test the list size
            // instead of checking for null.
            if (!rs.next()) return al;

            // On a match the list holds exactly two items: the ID as a Long, then the amount as an
            // Integer.
            al = new ArrayList(2);

            id = rs.getLong(1);
            qty = rs.getInt(2);

            al.add(id);
            al.add(qty);

        } catch (Exception e){
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;

    }

    @Override
	public String getDBColumnByProperty(String property) {
		// Properties are lowercased first, so matching ignores case. Any name not listed throws
		// IllegalArgumentException.
		property = property.toLowerCase();

		// CriteriaTypes
		if ("distributionpoint_id".equals(property)) {
			// Some columns carry the DV alias and others don't. The returned text must match how
			// the calling query names the table.
			return "DV.DISTRIBUTIONPOINT_ID";
		}
		if ("origin".equals(property)) {
			return "ORIGIN";
		}
		if ("packingnote_id".equals(property)) {
			return "PACKINGNOTE_ID";
		}
		if ("causenote_id".equals(property)) {
			return "CAUSENOTE_ID";
		}
		if ("processed".equals(property)) {
			return "PROCESSED";
		}
		if ("dv.processed".equals(property)) {
			return "DV.PROCESSED";
		}

		// SortCriteria
		if ("deliverydate".equals(property)) {
			return "DELIVERYDATE";
		}
		if ("amount".equals(property)) {
			return "AMOUNT";
		}

		if (property.equals("updateRentQty".toLowerCase())) return "DV.UPDATERENTQTY";

		if (property.equals("product".toLowerCase())) return "DV.PRODUCT_ID";

		if (property.equals("finishingMethod".toLowerCase())) return "DV.FINISHINGMETHOD_ID";

		if (property.equals("sizeDefinition".toLowerCase())) return "DV.SIZEDEFINITION_ID";

		throw new IllegalArgumentException("Wrong property : " + property);
	}

    public int getQuantityOutstandingDeliveryVariations(long customerID,
                                                     long productID,
                                                     long sizeID,
                                                     long finishingID,
                                                     Date startDate,
                                                     Date endDate,
                                                     long excludingID) throws ServerArchipelException {

        // Origin -1 is not positive, so the origin filter is dropped.
        return getQuantityOutstandingDeliveryVariations(customerID, productID, sizeID, finishingID, startDate, endDate, excludingID, -1);

    }

    /**
     * Get the outstanding delivery variations for the given customer ID and product etc.
     *
     * @param excludingID Any delivery variations ID to be excluded. If not needed, -1.
     * @param origin origin to filter on; ignored if not positive
     * @return the summed amount of the outstanding delivery variations
     */
    public int getQuantityOutstandingDeliveryVariations(long customerID,
                                                        long productID,
                                                        long sizeID,
                                                        long finishingID,
                                                        Date startDate,
                                                        Date endDate,
                                                        long excludingID,
                                                        int origin) throws ServerArchipelException{

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{

            String sqlStatement =
                    "select sum(dv.amount)  " +
                    "from deliveryvariations dv,distributionpoint b ,department c " +
                    " where dv.distributionpoint_id = b.distributionpoint_id " +
                    " and b.department_id = c.department_id " +
                    " and c.customer_id = ? " +
                    " and dv.product_id = ? " +
                    " and dv.sizedefinition_id = ? " +
                    " and dv.finishingmethod_id = ? " +
                    " and dv.deliverydate >= ? " +
                    " and dv.deliverydate <= ? " +
                    " and dv.processed = 'N' " +
                    "and nvl(dv.packingnote_id, 0) = 0 ";

            // Optional placeholders are appended in the same order that they are bound below.
            // Excluding comes before origin, and swapping them would bind each value to the wrong
            // column.
            if (excludingID > 0) sqlStatement += " and dv.deliveryvariations_id <> ? ";

            if (origin > 0) sqlStatement += " and dv.origin = ? ";

            int i = 1;
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(i++ , customerID);
            stmt.setLong(i++ , productID);
            stmt.setLong(i++ , sizeID);
            stmt.setLong(i++ , finishingID);
            stmt.setDate(i++ , startDate);
            stmt.setDate(i++ , endDate);
            if (excludingID > 0) stmt.setLong(i++ , excludingID);

            // The int origin is bound with setLong, which the column accepts as a number.
            if (origin > 0) stmt.setLong(i++ , origin);

            rs = stmt.executeQuery(); //throws a SQLException if it is wrong

            // SUM over no rows yields one row holding NULL, and getInt turns that into 0. Either
            // way the result for no matches is 0.
            if (rs.next()) {
                return rs.getInt(1);
            }
            else{
                // When the handler does not rethrow, an error also ends in 0, so a caller cannot
                // tell an error apart from no outstanding quantity.
                return 0;
            }
        } catch (Exception e){
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
		return 0;
    }


    /**
     * Returns true if there are outstanding delivery variations
     */
    public boolean existsOutstandingDeliveryVariations(long customerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{

            String sqlStatement =
                    "select count(*) " +
                            "from DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
                            "where DV.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                            "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                            "and DEP.CUSTOMER_ID = ? " +
                            "and DV.PROCESSED = 'N' ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery(); //throws a SQLException if it is wrong

            // COUNT(*) always returns one row, so the exhausted-result branch is not expected to
            // run.
            if (rs.next()){
                // Only unprocessed rows are counted, whether or not they are on a packing note.
                return rs.getInt(1) != 0;
            }
            else{
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

        } catch (Exception e){
        	ExceptionHandlerServer.handle(e);
        } finally {

            DbUtils.close(rs, stmt);

        }

		return false;
    }

    private static String getLockAndGetUpdateInfo() {
        return "select systemuser_id, timestamp from DELIVERYVARIATIONS where deliveryvariations_id = ? for update";
    }

    // Change the finishing method for delivery variations; returns the counts of updated and not updated rows
    public ArrayList changeFinishingMethod(long dipID,
                                           long productID,
                                           long sizeID,
                                           long sourceFinMethID,
                                           long destinationFinMethID,
                                           long sizeStarID) throws ServerArchipelException{

        Connection conn = Transaction.getConnection();

        PreparedStatement stmt = null;
        PreparedStatement stmtUpd = null;

        ResultSet rs = null;

        int countUpdated = 0;
        int countNotUpdated = 0;
        ArrayList result = null;

        try{

            //get the delivery variations not on a packing note
            stmt =  conn.prepareStatement(
                    "select d.deliveryvariations_id " +
                    "	from deliveryvariations d " +
                    "	where d.distributionpoint_id = ? and " +
                    "				d.product_id = ? and " +
                    ((sizeID != sizeStarID) ? "				d.sizedefinition_id = ? and " : "") +
                    "				d.finishingmethod_id = ? and " +
                    "       nvl(d.packingnote_id, 0) = 0");

           // The update statement is prepared once and reused for each selected row.
           stmtUpd = conn.prepareStatement(
                    "update deliveryvariations " +
                    "	set finishingmethod_id = ?, systemuser_id = ?, timestamp = ? " +
                    "	where deliveryvariations_id = ?");

            int i = 1;
            stmt.setLong(i++, dipID);
            stmt.setLong(i++, productID);
            if (sizeID != sizeStarID) stmt.setLong(i++, sizeID);
            stmt.setLong(i++, sourceFinMethID);

            rs = stmt.executeQuery();

            //to each delivery variations do the upd
            while(rs.next()){

            	try {

            		stmtUpd.setLong(1, destinationFinMethID);
                    stmtUpd.setLong(2, getSession().getSysUserProfile().getID());
                    // Each row gets its own current timestamp and the session user as the last
                    // editor.
                    stmtUpd.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
                    stmtUpd.setLong(4, rs.getLong(1));

                    stmtUpd.executeUpdate();
                    countUpdated++;

                }catch (Exception ex) {

                    // error code 1: unique constraint violated, the row is counted as not updated
                    if (ex instanceof java.sql.SQLException && ((SQLException)ex).getErrorCode() == 1) {
                        countNotUpdated++;
                    }else{
                        // For any other error the statements are closed before rethrowing. The
                        // finally block then closes them again through DbUtils.
                        DbUtils.close(rs, stmt);
                        if(stmtUpd != null) stmtUpd.close();
                        throw ex;
                    }

                }
            }

            result = new ArrayList(2);
            // The result list holds the updated count first and the not-updated count second.
            result.add(countUpdated); result.add(countNotUpdated);

        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally{
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtUpd);
        }

		// The result stays null if an exception reached the handler without being rethrown.
		return result;
    }

    public int getNumberOfDeliveries(DeliveryVariations dv) throws ServerArchipelException{

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{

            //to determine the number of distinct delivery days for the given dip in the period up to the delivery date
            String sqlStatement =
                    "select count(distinct a.deliverydate) from deliveryhistory a " +
                            "where a.distributionpoint_link_id = ? " +
                            "and a.deliverydate >= ? - 24*7 and a.deliverydate <= ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dv.getDistributionPoint().getID());
            stmt.setDate(2, dv.getDeliveryDate());
            stmt.setDate(3, dv.getDeliveryDate());

            rs = stmt.executeQuery(); //throws a SQLException if it is wrong

            if (rs.next()){
                // Distinct dates are counted, so several deliveries on one day count once.
                return rs.getInt(1);
            }

        } catch (Exception ex){
        	ExceptionHandlerServer.handle(ex);
        } finally {

            DbUtils.close(rs, stmt);

        }

        return 0;
    }

    public int getDeliveredQty(DeliveryVariations dv) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement =
                    "select sum(a.amountdelivered) from deliveryhistory a " +
                            "where a.distributionpoint_link_id = ? " +
                            "and a.deliverydate >= ? - 24*7 and a.deliverydate <= ? " +
                            "and a.product_link_id = ? " +
                            "and a.sizedefinition_link_id = ? and a.finishingmethod_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, dv.getDistributionPoint().getID());
            stmt.setDate(2, dv.getDeliveryDate());
            stmt.setDate(3, dv.getDeliveryDate());
            stmt.setLong(4, dv.getProduct().getID());
            stmt.setLong(5, dv.getSizeDefinition().getID());
            stmt.setLong(6, dv.getFinishingMethod().getID());

            rs = stmt.executeQuery(); //throws a SQLException if it is wrong


            if (rs.next()){
                // With no delivery history the sum is NULL, and getInt returns 0.
                return rs.getInt(1);
            }

        } catch (Exception ex){
        	ExceptionHandlerServer.handle(ex);
        } finally {

            DbUtils.close(rs, stmt);

        }

        return 0;

    }



}
