/*
 * Reads packing notes together with their lines for the REST layer using plain JDBC on the
 * Transaction connection. getPackingNoteList runs one joined query that yields a row per line and
 * groups the rows by packing note ID into header DTOs, each holding its line DTOs. It pages over
 * notes with a keyset cursor of (note timestamp, note ID), which the PaginableList returns for the
 * next call. getMaxCustomerCutOffDate returns the latest cut-off date recorded for a customer.
 * Both queries close their statement and result set, leave the connection to Transaction, and pass
 * exceptions to ExceptionHandlerServer.
 */
package obvatia.dal.rest;

import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.GetPackingNoteDTO;
import obvatia.rest.gateway.dtos.PackingNoteDTO;
import obvatia.rest.gateway.dtos.PackingNoteInfoRequestDTO;
import obvatia.rest.gateway.dtos.PackingNoteLineDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteRest extends PersistenceDelegate<PackingNote> {


    @Override
    public ArrayList<PackingNote> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        return null;
    }

    @Override
    public long create(PreparedStatement stmt, PackingNote obj, long sysUserID) throws Exception {
        return 0;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, PackingNote obj) throws Exception {

    }

    @Override
    public void store(PreparedStatement stmt, PackingNote obj, long sysUserID) throws Exception {

    }

    /**
     * Returns the notes that pass the request filters, ordered by note timestamp and then note ID,
     * each with all of its lines. Department number, delivery date and status filter only when
     * non-null. The last filter is the note number, or the customer number when the note number is
     * null. The page size nrRecords counts joined rows, meaning lines rather than notes, and a
     * page can run past it so that the last note is complete.
     */
    public PaginableList<PackingNoteDTO> getPackingNoteList(PaginationRequestParamDTO paginationRequestParam, PackingNoteInfoRequestDTO request) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // A LinkedHashMap keeps insertion order, which follows the result order, so notes come out
        // in the query's sort order.
        Map<Long,GetPackingNoteDTO> packingNoteMap = new LinkedHashMap<>();
        String timestamp = null;
        boolean hasNextPage=false;
        long lastPackingNoteID=-1;

        try {
            con = Transaction.getConnection();
            // Each line row repeats its note's header in columns 3 to 12, and the line's own
            // columns start at 13. FETCH WITH TIES also returns rows that share the ORDER BY key
            // of the last counted row. All lines of a note share that note's timestamp and ID, so
            // every line of the last note arrives. The cursor condition compares the note's
            // timestamp and ID, so the next page starts after a note returned in full.
            String sqlStatement= "select PN.PACKINGNOTE_ID,\r\n" +
                    "       GREATEST(NVL(PN.TIMESTAMP, ?), PN.TIMESTAMP),\r\n" +
                    "       C.CUSTOMERNUMBER,\r\n" +
                    "       D.DEPARTMENTNUMBER,\r\n" +
                    "       DLV.CODE,\r\n" +
                    "       DP.DISTRIBUTIONPOINTNUMBER,\r\n" +
                    "       PN.DELIVERYDATE,\r\n" +
                    "       BU.CODE,\r\n" +
                    "       PLD.CODE,\r\n" +
                    "       TA.CODE,\r\n" +
                    "       PN.REMARK,\r\n" +
                    "       PN.REFERENCENUMBER,\r\n" +
                    "       P.CODE,\r\n" +
                    "       SD.CODE,\r\n" +
                    "       FM.CODE,\r\n" +
                    "       PNL.DELIVEREDAMOUNT,\r\n" +
                    "       PNL.LOCATION,\r\n" +
                    "       PNL.REMARKFORPACKINGINSTRUCTIONS,\r\n" +
                    "       PNL.PACKINGSEQUENCE,\r\n" +
                    "       PNL.TOBEDELIVEREDAMOUNT,\r\n" +
                    "       PNL.DELIVEREDCOGQTY,\r\n" +
                    "       PD.DESCRIPTION,\r\n" +
                    "       SDD.DESCRIPTION,\r\n" +
                    "       FMD.DESCRIPTION\r\n" +
                    "  from PACKINGNOTE PN\r\n" +
                    "  join DISTRIBUTIONPOINT DP\r\n" +
                    "    on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" +
                    "  join DELIVERYPOINT DLV\r\n" +
                    "    on PN.DELIVERYPOINT_ID = DLV.DELIVERYPOINT_ID\r\n" +
                    "  join BUSINESSUNIT BU\r\n" +
                    "    on PN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" +
                    "  join TRANSPORTARTICLE TA\r\n" +
                    "    on PN.TRANSPORTARTICLE_ID = TA.TRANSPORTARTICLE_ID\r\n" +
                    "  join PLANTDEPARTMENT PLD\r\n" +
                    "    on PN.PLANTDEPARTMENT_ID = PLD.PLANTDEPARTMENT_ID\r\n" +
                    "  join CUSTOMER C\r\n" +
                    "    on C.CUSTOMER_ID = DLV.CUSTOMER_ID\r\n" +
                    "  join DEPARTMENT D\r\n" +
                    "    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" +
                    "  join PACKINGNOTELINE PNL\r\n" +
                    "    on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\r\n" +
                    "  join PRODUCT P\r\n" +
                    "    on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
                    "  join SIZEDEFINITION SD\r\n" +
                    "    on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" +
                    "  join FINISHINGMETHOD FM\r\n" +
                    "    on FM.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
                    "  join PRODUCT_DESC PD\r\n" +
                    "    on (PD.PRODUCT_ID = PNL.PRODUCT_ID and\r\n" +
                    "       PD.LANGUAGE_ID = ?)\r\n" +
                    "  join SIZEDEFINITION_DESC SDD\r\n" +
                    "    on (SDD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID and\r\n" +
                    "       SDD.LANGUAGE_ID = ?)\r\n" +
                    "  join FINISHINGMETHOD_DESC FMD\r\n" +
                    "    on (FMD.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID and\r\n" +
                    "       FMD.LANGUAGE_ID = ?)\r\n" +
                    "  where (PN.TIMESTAMP > ? or\r\n" +
                    "        (PN.TIMESTAMP = ? and PN.PACKINGNOTE_ID > ?))\r\n" +
                    (request.getDepartmentNumber() != null ? " and D.DEPARTMENTNUMBER = ?\r\n" : "") +
                    (request.getDeliveryDate() != null ? " and PN.DELIVERYDATE = ?\r\n" : "") +
                    (request.getStatus() != null ? " and PN.STATUS_ID = ?\r\n" : "") +
                    (request.getNoteNumber() != null ? " AND PN.NOTENUMBER = ?\r\n" : " and C.CUSTOMERNUMBER = ?\r\n") +
                    " order by PN.TIMESTAMP, PN.PACKINGNOTE_ID asc\r\n" +
                    " fetch next ? ROWS with ties";

            stmt = con.prepareStatement(sqlStatement);

            // Binds follow the placeholder order. Each optional filter is bound only when its
            // clause was appended, and exactly one of note number or customer number is bound,
            // matching the final conditional clause.
            int index=1;
            stmt.setDate(index++, ABSDateUtils.getABSMinDate());
            stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
            stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
            stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
            stmt.setTimestamp(index++, paginationRequestParam.getLastTimestamp());
            stmt.setTimestamp(index++, paginationRequestParam.getLastTimestamp());
            stmt.setLong(index++, paginationRequestParam.getCursor());
            if(request.getDepartmentNumber() != null) stmt.setLong(index++, request.getDepartmentNumber());
            if(request.getDeliveryDate() != null) stmt.setDate(index++, request.getDeliveryDate());
            if(request.getStatus() != null) stmt.setString(index++, request.getStatus());
            // When getNoteNumber() is null, the customer number is bound instead, matching the
            // C.CUSTOMERNUMBER clause.
            if(request.getNoteNumber() != null) stmt.setLong(index++, request.getNoteNumber());
            else stmt.setLong(index++, request.getCustomerNumber());
            stmt.setInt(index, paginationRequestParam.getNrRecords() + 1);

            rs = stmt.executeQuery();

            int rowCount = 0;
            while (rs.next()) {
                index=1;
                long currentPackingNoteID=rs.getLong(index++);
                // A row after a full page means another page may follow. The further rows of the
                // note in progress (fetched as ties) are still read, so no note is split over two
                // pages; a row of a further note ends the page.
                if (rowCount++ >= paginationRequestParam.getNrRecords()) {
                    hasNextPage = true;
                    // Example: with nrRecords 3, note A has three lines and note B has one, so the
                    // query returns A1 A2 A3 B1. The loop adds A's lines, reads B1 as the fourth
                    // row, sets hasNextPage and breaks because B differs from A. The cursor is
                    // then A's ID.
                    if (currentPackingNoteID != lastPackingNoteID) break;
                }
                // The timestamp is read only after the break check, so it stays that of the last
                // row added and pairs with lastPackingNoteID as the next cursor.
                timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();

                GetPackingNoteDTO packingNoteDTO = packingNoteMap.get(currentPackingNoteID);

                // Header columns are read only on a note's first row; later rows of the same note
                // reuse the stored DTO.
                if (!packingNoteMap.containsKey(currentPackingNoteID)) {
                    packingNoteDTO=new GetPackingNoteDTO();
                    packingNoteDTO.setCustomerNumber(rs.getLong(index++));
                    packingNoteDTO.setDepartmentNumber(rs.getLong(index++));
                    packingNoteDTO.setDeliveryPointCode(rs.getString(index++));
                    packingNoteDTO.setDistributionPointNumber(rs.getLong(index++));
                    packingNoteDTO.setDeliveryDate(rs.getDate(index++));
                    packingNoteDTO.setBusinessUnitCode(rs.getString(index++));
                    packingNoteDTO.setPlantDepartmentCode(rs.getString(index++));
                    packingNoteDTO.setTransportArticleCode(rs.getString(index++));
                    packingNoteDTO.setRemark(rs.getString(index++));
                    packingNoteDTO.setReferenceNumber(rs.getString(index++));
                    packingNoteDTO.setPackingNoteLines(new ArrayList<>());

                    packingNoteMap.put(currentPackingNoteID,packingNoteDTO);
                } else {
                    // skip the packing note header columns already read for this note
                    index += 10;
                }

                // After either branch, index is 13, the position of P.CODE.
                GetPackingNoteDTO packingNote = packingNoteMap.get(currentPackingNoteID);

                PackingNoteLineDTO lineDTO = new PackingNoteLineDTO();
                lineDTO.setProductCode(rs.getString(index++));
                lineDTO.setSizeCode(rs.getString(index++));
                lineDTO.setFinishingMethodCode(rs.getString(index++));
                lineDTO.setQuantity(rs.getInt(index++));
                lineDTO.setLocation(rs.getString(index++));
                lineDTO.setPackInstructions(rs.getString(index++));
                lineDTO.setPackSequence(rs.getInt(index++));
                lineDTO.setQtyToBeDelivered(rs.getInt(index++));
                lineDTO.setQtyDeliveredCOG(rs.getInt(index++));
                lineDTO.setProdDescription(rs.getString(index++));
                lineDTO.setSizeDescription(rs.getString(index++));
                lineDTO.setFmDescription(rs.getString(index));

                packingNote.getPackingNoteLines().add(lineDTO);

                // This is updated on every row so the break check above can tell when a row starts
                // a different note.
                lastPackingNoteID=currentPackingNoteID;

            }

            // hasNextPage is set in the loop when a row beyond the page is read.

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close ( rs, stmt);
        }

        // The GetPackingNoteDTO values from the map are assignable to PackingNoteDTO. The cursor
        // is the ID of the last note added when hasNextPage is set, and 0 otherwise.
        return new PaginableList<PackingNoteDTO>(new ArrayList<PackingNoteDTO>(packingNoteMap.values()),hasNextPage?lastPackingNoteID:0,timestamp);
    }

    /**
     * Returns MAX(CUTOFFDATE) over the activity rows matched on CUSTOMER_ID. An aggregate without
     * GROUP BY yields one row even when nothing matches, holding NULL, so the result is null for a
     * customer with no activities.
     */
    public Date getMaxCustomerCutOffDate(long custID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date maxCutoffDate = null;

        try {
            con = Transaction.getConnection();
            String sqlStatement = "select max(CUTOFFDATE)\r\n" +
                    "from CUSTOMERACTIVITIES\r\n" +
                    "where CUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);

            rs=stmt.executeQuery();
            if(rs.next()) maxCutoffDate=rs.getDate(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally {
            DbUtils.close(rs, stmt);
        }

        return maxCutoffDate;
    }
}
