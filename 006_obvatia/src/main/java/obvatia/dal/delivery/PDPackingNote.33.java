package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Getting PrePackingNotes according to given selection criteria for Linen Smoothener
     * @param sc - SelectionCriteria
     */
    public ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOPackingNote> notes = null;
        boolean hasINWATECCLEANPACKING = systemSettingsAndModulesMgr.hasModule(ABSModules.INWATECCLEANPACKING);
        try {
            String sqlStatement = "select A.PACKINGNOTE_ID, A.NOTENUMBER, A.DELIVERYDATE, A.REDUCEFACTOR, " +
                    "A.STOPNUMBER, A.DEADLINE, A.SYSTEMUSER_ID, A.TIMESTAMP " +
                    ",D.DISTRIBUTIONPOINTNUMBER, D.DESCRIPTION, C.DEPARTMENTNUMBER, C.DESCRIPTION, " +
                    "B.CUSTOMERNUMBER, B.NAME, E.ROUTENUMBER, E.DESCRIPTION" +
                    ", DP.CODE, DP.DESCRIPTION" +
                    ", (select PN.NOTENUMBER from PACKINGNOTE PN where PN.PACKINGNOTE_ID = A.BULKPACKINGNOTE_ID) BULKPACKINGNOTE, A.BULKPACKINGNOTE_ID from PACKINGNOTE A left outer join ROUTE E on A.ROUTE_ID = E.ROUTE_ID, CUSTOMER B, " +
                    "DEPARTMENT C, DISTRIBUTIONPOINT D, STATUS S, DELIVERYPOINT DP ";
            // PLANTDEPARTMENT is added to FROM only when a plantDepartment condition exists, so
            // the generated WHERE can refer to alias I. The FROM entry and its join condition must
            // be added or left out together.
            boolean hasSpecificPlantDepartment = sc.getConditionForField("plantDepartment") != null;
            if (hasSpecificPlantDepartment) {
                sqlStatement += ", PLANTDEPARTMENT I ";
            }
            sqlStatement += " where A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = C.DEPARTMENT_ID and C.CUSTOMER_ID = B.CUSTOMER_ID and A.STATUS_ID = S.STATUS_ID and A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID ";
            if (hasSpecificPlantDepartment) {
                sqlStatement += " and A.PLANTDEPARTMENT_ID = I.PLANTDEPARTMENT_ID ";
            }
            // The processORInternalBU condition is turned into literal SQL and removed from sc
            // before getSQLWhere, so it does not also produce a bind variable. This removes it
            // from the caller's criteria too.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("processORInternalBU");
            if (co != null) {
                sqlStatement += " and ( A.PROCESSBUSINESSUNIT_ID = " + getSession().getCurrentBusinessUnit().getID() +
                        " or A.INTERNALPROCESSINGBU_ID = " + getSession().getCurrentBusinessUnit().getID() + " ) ";
                sc.removeCondition(co);
            }
            // With this module, exported notes and notes with a non-zero external packing status
            // are left out.
            if (hasINWATECCLEANPACKING) {
                sqlStatement += " and A.EXPORTED = 'N' and A.EXTERNALPACKINGSTATUS = 0 ";
            }
            String sqlWhere = getSQLWhere(sc);
            sqlStatement = addSqlWhereToStatement(sqlStatement, sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when getSQLWhere produced a clause. The business unit ID
            // above is inlined and needs no bind.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            notes = new ArrayList<DTOPackingNote>();
            while (rs.next()) {
                // Columns are read by position, so this order must match the select list exactly.
                int index = 1;
                DTOPackingNote packingNote = new DTOPackingNote(rs.getLong(index++));
                packingNote.setNoteNumber(rs.getLong(index++));
                packingNote.setDeliveryDate(rs.getDate(index++));
                // The REDUCEFACTOR column is stored in the consNoteEmailStatus field.
                packingNote.setConsNoteEmailStatus(rs.getInt(index++));
                packingNote.setStopNumber(rs.getInt(index++));
                packingNote.setDeadline(rs.getTime(index++));
                packingNote.setSystemUserID(rs.getLong(index++));
                packingNote.setTimestamp(rs.getTimestamp(index++));
                // Distribution point
                packingNote.setDistributionPointNumber(rs.getLong(index++));
                packingNote.setDistributionPointDescription(rs.getString(index++));
                // Department
                packingNote.setDepartmentNumber(rs.getLong(index++));
                packingNote.setDepartmentDescription(rs.getString(index++));
                // Customer
                packingNote.setCustomerNumber(rs.getLong(index++));
                packingNote.setCustomerName(rs.getString(index++));
                // Route
                packingNote.setRouteNumber(rs.getInt(index++));
                // Column 16 is E.DESCRIPTION, the route description, and it goes into
                // freeOfChargeReasonCode.
                packingNote.setFreeOfChargeReasonCode(rs.getString(index++));
                // Delivery Point
                packingNote.setDeliveryPointCode(rs.getString(index++));
                packingNote.setDeliveryPointDescription(rs.getString(index++));
                // Bulk packing note number and ID
                long bulkNote = rs.getLong(index++);
                if (!rs.wasNull()) {
                    packingNote.setCorrectedNoteNumber(bulkNote);
                }
                // BULKPACKINGNOTE_ID is stored in maxInvoiceNumber, and only when it is not NULL.
                bulkNote = rs.getLong(index++);
                if(!rs.wasNull()){
                    packingNote.setMaxInvoiceNumber(bulkNote);
                }

                notes.add(packingNote);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is null, not an empty list, if ExceptionHandlerServer.handle returns instead of
        // throwing.
        return notes;
    }

    /**
     * Get quantities to reduce for given prepackingnotes split by details.
     * @param packingNotesIDs - prePackingNoteIDs for which to return details for reducing amounts
     * @return ArrayList with reduce quantities grouped by product/size
     */
    public ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(ArrayList<Long> packingNotesIDs, SelectionCriteria parentSc) throws ServerArchipelException{
        // With no IDs, the IN condition would have no placeholders, so this returns an empty list
        // without querying.
        if (ABSCollectionsUtils.isEmpty(packingNotesIDs)) {
            return new ArrayList<DTOLinenSmoothenerQuantities>();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOLinenSmoothenerQuantities> quantities = null;
        String conditionForInternalCalc = "";
        try {
            long languageID = getSession().getCurrentLanguage().getID();
            // Conditions are removed from the caller's parentSc itself, so the caller's criteria
            // change after this call. The remaining conditions are rendered into the
            // TOTAL_ORDERED_QTY subselect.
            if(parentSc != null) {
                // remove condition for prepacking note status
                parentSc.removeCondition("statuscode", 1, "60", 9);
                // the process or internal business unit condition is handled separately in conditionForInternalCalc
                SelectionCriteria.ConditionObject co = parentSc.getConditionForField("processORInternalBU");
                if (co != null) {
                    // The business unit ID is concatenated into the SQL rather than bound, so it
                    // adds no placeholder to the bind count below.
                    conditionForInternalCalc = " AND ( A.PROCESSBUSINESSUNIT_ID = " + getSession().getCurrentBusinessUnit().getID() +
                            " OR A.INTERNALPROCESSINGBU_ID = " + getSession().getCurrentBusinessUnit().getID() + " ) ";
                    parentSc.removeCondition(co);
                }
            }
            String sqlStatement =
                    "SELECT PNL.PRODUCT_ID, " +
                    "       P.CODE, " + getCFsDescriptionSubSelect("PNL.PRODUCT_ID", "PRODUCT") + ", " +
                    "\t\t\t\tPNL.SIZEDEFINITION_ID, " +
                    "       SD.CODE, " + getCFsDescriptionSubSelect("PNL.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
                    "       SUM(PNL.TOBEDELIVEREDAMOUNT) QTY_TO_DELIVER, " +
                    "       (SELECT SUM(PNL2.TOBEDELIVEREDAMOUNT) " +
                    "          FROM PACKINGNOTELINE PNL2, " +
                    "                PACKINGNOTE PN2 " +
                    "         WHERE PNL2.PRODUCT_ID = PNL.PRODUCT_ID " +
                    "           AND PNL2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID " +
                    "           AND PN2.PACKINGNOTE_ID = PNL2.PACKINGNOTE_ID " +
                    "           AND " + prepareConditionsForSqlInSplitted("PN2.PACKINGNOTE_ID", packingNotesIDs.size()) +
                    "            AND PN2.REDUCEFACTOR = ?) QTY_NOT_REDUCIBLE, " +
                    "       (SELECT SUM(PNL2.TOBEDELIVEREDAMOUNT) " +
                    "          FROM PACKINGNOTELINE PNL2, " +
                    "                PACKINGNOTE A left outer join ROUTE E on A.ROUTE_ID = E.ROUTE_ID, " +
                    "\t\t\t\t\t\t\t\tCUSTOMER B, DEPARTMENT C, DISTRIBUTIONPOINT D, STATUS S, DELIVERYPOINT DP, PLANTDEPARTMENT I " +
                    "\t\t\t\t\tWHERE A.DISTRIBUTIONPOINT_ID = D.DISTRIBUTIONPOINT_ID " +
                    "\t\t\t\t\t\tAND D.DEPARTMENT_ID = C.DEPARTMENT_ID " +
                    "\t\t\t\t\t\tAND C.CUSTOMER_ID = B.CUSTOMER_ID " +
                    "\t\t\t\t\t\tAND A.STATUS_ID = S.STATUS_ID " +
                    "\t\t\t\t\t\tAND A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID " +
                    "         \tAND PNL2.PRODUCT_ID = PNL.PRODUCT_ID " +
                    "           AND PNL2.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID " +
                    "           AND A.PACKINGNOTE_ID = PNL2.PACKINGNOTE_ID " +
                    "\t\t\t\t\t\tand A.PLANTDEPARTMENT_ID = I.PLANTDEPARTMENT_ID " + conditionForInternalCalc +
                    " \t\t\t\t\tAND " + getSQLWhere(parentSc) +
                    "            AND A.STATUS_ID <> ? " +
                    "           AND A.STATUS_ID <> ?) TOTAL_ORDERED_QTY " +
                    "  FROM PACKINGNOTELINE PNL, " +
                    "        PACKINGNOTE PN, " +
                    "        PRODUCT P, " +
                    "        SIZEDEFINITION SD " +
                    " WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " +
                    "   AND " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", packingNotesIDs.size()) +
                    "    AND PNL.PRODUCT_ID = P.PRODUCT_ID " +
                    "   AND PNL.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID " +
                    " GROUP BY PNL.PRODUCT_ID, P.CODE, PNL.SIZEDEFINITION_ID, SD.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The first two placeholders come from getCFsDescriptionSubSelect for the product and
            // size descriptions, which come first in the select list.
            stmt.setLong(index++, languageID);// for each product description
            stmt.setLong(index++, languageID);// for each size description
            for(Long id: packingNotesIDs){
                stmt.setLong(index++, id);
            }
            // Binds the QTY_NOT_REDUCIBLE reduce factor, which sits after the first ID list in the
            // SQL text but must be bound here. Placeholders are numbered by their textual
            // position: two language IDs, the first subselect's IDs, this value, the parentSc
            // values, two status IDs, then the outer IDs.
            stmt.setInt(index++, 0);
            // The parentSc values fill the placeholders of getSQLWhere(parentSc) inside
            // TOTAL_ORDERED_QTY. index is advanced by the condition count, so each condition must
            // bind exactly one placeholder or the later status and ID binds shift.
            if (parentSc != null && parentSc.getNoConditions() > 0) {
                doBindVariables(index, stmt, parentSc);
                index += parentSc.getNoConditions();
            }
            stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
            stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
            // The packing note IDs are bound a second time for the outer WHERE, which comes last
            // in the SQL text. With 3 IDs and 2 conditions the placeholders are 2 + 3 + 1 + 2 + 2
            // + 3 = 13.
            for(Long id: packingNotesIDs){
                stmt.setLong(index++, id);
            }
            rs = stmt.executeQuery();
            quantities = new ArrayList<DTOLinenSmoothenerQuantities>();
            while(rs.next()){
                index = 1;
                DTOLinenSmoothenerQuantities dto = new DTOLinenSmoothenerQuantities();
                dto.setProductID(rs.getLong(index++));
                dto.setProductCode(rs.getString(index++));
                dto.setProductDescription(rs.getString(index++));
                dto.setSizeID(rs.getLong(index++));
                dto.setSizeCode(rs.getString(index++));
                dto.setSizeDescription(rs.getString(index++));
                dto.setQtyToDeliver(rs.getInt(index++));
                dto.setQtyNotReducible(rs.getInt(index++));
                dto.setTotalOrderedQty(rs.getInt(index++));
                quantities.add(dto);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is null if handle returns after an SQLException.
        return quantities;
    }

    /**
     * If any of the given packingnotes has a customer or note reduce factor that does not fit the
     * system setting default reduce factor, return the customernumber of the first one resulting from the query
     */
    public String getCustomerWithWrongReduceFactor(List<Long> packingNotesIDs, int ssDefaultReduceFactor) throws ServerArchipelException {
        // With no IDs, no customer can mismatch, so this returns null without querying.
        if (ABSCollectionsUtils.isEmpty(packingNotesIDs)) {
            return null;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "SELECT C.CUSTOMERNUMBER\r\n" +
                            "  FROM CUSTOMER C, DEPARTMENT DEP, DISTRIBUTIONPOINT DP, PACKINGNOTE PN\r\n" +
                            " WHERE PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" +
                            "   AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n" +
                            "   AND DEP.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
                            "   AND " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", packingNotesIDs.size()) + "\r\n" +
                            (ssDefaultReduceFactor <= 4 ? "   AND (C.LINENREDUCEFACTOR > ? OR PN.REDUCEFACTOR = ?)\r\n" : "   AND (C.LINENREDUCEFACTOR <= ? OR PN.REDUCEFACTOR NOT IN (?, ?))\r\n");
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            for(Long id: packingNotesIDs){
                stmt.setLong(index++, id);
            }
            // bind query params depending on system setting reduce factor
            if (ssDefaultReduceFactor <= 4) {
                stmt.setInt(index++, 4);
                stmt.setInt(index++, 4);
            } else {
                stmt.setInt(index++, 4);
                stmt.setInt(index++, 0);
                stmt.setInt(index++, 4);
            }
            rs = stmt.executeQuery();
            // Only the first returned row is used, and the query has no ORDER BY, so which
            // customer is reported among several is not fixed.
            if(rs.next()){
                return rs.getString(1);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Update given packingnotes to prepackingnotes
     */
    public void updatePrePackingNotes(List<Long> packingNotesIDs) throws ServerArchipelException{
        // With no IDs there is nothing to update. This also avoids building an IN condition with
        // no placeholders.
        if (ABSCollectionsUtils.isEmpty(packingNotesIDs)) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmtUpdate = null;
        // The status looked up is PN code "10". The other methods treat code "60" as the
        // pre-packing-note status.
        long statusID = appServerCache.getStatusID("PN", "10", getSession().getLocale() );
        try{
            String sqlUpdate =
                "update PACKINGNOTE " +
                		"\t\t set STATUS_ID = ?, " +
                		"\t\t\t\t SYSTEMUSER_ID = ?, " +
                		"\t\t\t\t TIMESTAMP = ? " +
                "  where " + prepareConditionsForSqlInSplitted("PACKINGNOTE_ID", packingNotesIDs.size());
            stmtUpdate = con.prepareStatement(sqlUpdate);
            int idx = 1;
            stmtUpdate.setLong(idx++, statusID);
            stmtUpdate.setLong(idx++, getSysUserID());
            // The timestamp is the application server's local time, not the database time.
            stmtUpdate.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            for(Long id : packingNotesIDs){
                stmtUpdate.setLong(idx++, id);
            }
            stmtUpdate.executeUpdate();
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try{
                if (stmtUpdate != null) stmtUpdate.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Check whether given packingNote is a prepackingnote
     * @throws ServerArchipelException
     */
    public boolean isPrePackingNote(long packingNoteID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        String sqlStatement = null;
        // A note counts as a pre-packing note only if its status ID equals the one for PN code
        // "60" in the session locale.
        long statusIDPREPACKINGNOTE = appServerCache.getStatusID("PN", "60", getSession().getLocale() );
        try {
            sqlStatement = "select 1 " +
                    "  \tfrom PACKINGNOTE PN " +
                    "  \twhere PN.PACKINGNOTE_ID = ? " +
                    "  \t\t\t\tand PN.STATUS_ID  = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);
            stmt.setLong(2, statusIDPREPACKINGNOTE);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Get concatenated comma separated notenumbers based on packingnote ids.
     * @throws ServerArchipelException
     */
    public String getNoteNumbers(List<Long> packingNotesIDs) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(packingNotesIDs)) {
            return "";
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuilder sb = new StringBuilder();
        try {
            String sqlStatement =
                "SELECT PN.NOTENUMBER " +
                "  FROM PACKINGNOTE PN " +
                "  WHERE " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", packingNotesIDs.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            for(Long id: packingNotesIDs){
                stmt.setLong(index++, id);
            }
            rs = stmt.executeQuery();
            while(rs.next()){
                // The order of the note numbers is whatever the database returns, since there is
                // no ORDER BY. IDs with no row are skipped silently.
                sb.append(rs.getString(1)).append(", ");
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        String result = sb.toString();
        // Strips the trailing ", ". When no rows are found the result stays "".
        if(result.length() > 2){
            result = result.substring(0, result.length()-2);
        }
        return result;
    }

    /**
     * Returns the bulk notes of the given notes. A bulk note is one whose BULKPACKINGNOTE_ID
     * points to itself. Notes that are themselves bulk notes are left out, and DISTINCT gives each
     * bulk note once, as (ID, note number).
     */
    public List<DTONumber> getBulkPackingNotes(List<Long> packingNotesIDs) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(packingNotesIDs)) {
            return Collections.emptyList();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTONumber> bulkNotesIDs = new ArrayList<>();
        try {
            String sqlStatement =
                "SELECT DISTINCT BULK_PN.PACKINGNOTE_ID, BULK_PN.NOTENUMBER\r\n" +
                "  FROM PACKINGNOTE BULK_PN, PACKINGNOTE PN\r\n" +
                " WHERE BULK_PN.PACKINGNOTE_ID = PN.BULKPACKINGNOTE_ID\r\n" +
                "   AND BULK_PN.PACKINGNOTE_ID = BULK_PN.BULKPACKINGNOTE_ID\r\n" +
                "   AND PN.PACKINGNOTE_ID <> PN.BULKPACKINGNOTE_ID\r\n" +
                "   AND " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", packingNotesIDs.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            for(Long id: packingNotesIDs){
                stmt.setLong(index++, id);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                bulkNotesIDs.add(new DTONumber(rs.getLong(1), rs.getLong(2)));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return bulkNotesIDs;
    }

    /**
     * The input and output are note numbers, not IDs. Given bulk note numbers, it returns the note
     * numbers of the child notes, excluding the bulk notes themselves.
     */
    public List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkNotes) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(bulkNotes)) {
            return Collections.emptyList();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Long> childNotes = new ArrayList<>();
        try {
            String sqlStatement =
                    "SELECT PN.NOTENUMBER\r\n" +
                    "  FROM PACKINGNOTE PN, PACKINGNOTE BULK_PN\r\n" +
                    " WHERE PN.BULKPACKINGNOTE_ID = BULK_PN.PACKINGNOTE_ID\r\n" +
                    "   AND PN.BULKPACKINGNOTE_ID <> PN.PACKINGNOTE_ID\r\n" +
                    "   AND " + prepareConditionsForSqlInSplitted("BULK_PN.NOTENUMBER", bulkNotes.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Each value is a note number and is matched against BULK_PN.NOTENUMBER.
            for(Long noteNumber: bulkNotes){
                stmt.setLong(index++, noteNumber);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                childNotes.add(rs.getLong(1));
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return childNotes;
    }

    /**
     * Links one note to a bulk note. Passing the note's own ID as bulkPackingNoteID marks it as a
     * bulk note, as getBulkPackingNotes expects. Zero rows are updated without error when the ID
     * does not exist.
     */
    public void updatePackingNoteWithBulkPackingNote(long packingNoteID, long bulkPackingNoteID) throws ServerArchipelException {
      String sql =
          " update PACKINGNOTE PN\n" +
          "    set PN.BULKPACKINGNOTE_ID = ?,\n" +
          "        PN.SYSTEMUSER_ID      = ?,\n" +
          "        PN.TIMESTAMP          = ?\n" +
          "  where PN.PACKINGNOTE_ID = ?";
      Connection con = Transaction.getConnection();
      try(PreparedStatement stmt = con.prepareStatement(sql)) {
        int index = 1;
        stmt.setLong(index++, bulkPackingNoteID);
        stmt.setLong(index++, getSysUserID());
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
        stmt.setLong(index, packingNoteID);
        stmt.executeUpdate();
      } catch (SQLException e) {
        ExceptionHandlerServer.handle(e);
      }
    }
}
