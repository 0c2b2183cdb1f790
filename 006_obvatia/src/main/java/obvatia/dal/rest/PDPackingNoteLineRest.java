/*
 * Reads packing note lines for the REST layer with plain JDBC on the connection from Transaction.
 * getPackingNoteLines pages through the lines of one packing note using a keyset cursor of (line
 * timestamp, line ID), with descriptions in the session user's language. To get the next page, the
 * caller passes back the timestamp and cursor from the previous PaginableList.
 * getExistingPackingNoteLine finds the ID of a line by its product, size and finishing method
 * codes within a note. Both methods close their statement and result set, leave the connection to
 * Transaction, and pass any exception to ExceptionHandlerServer.
 */
package obvatia.dal.rest;

import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.PackingNoteLineDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLineRest extends PersistenceDelegate<PackingNoteLine> {

    @Override
    public ArrayList<PackingNoteLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        return new ArrayList<PackingNoteLine>();
    }

    @Override
    public long create(PreparedStatement stmt, PackingNoteLine obj, long sysUserID) throws Exception {
        return 0;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, PackingNoteLine obj) throws Exception {

    }

    @Override
    public void store(PreparedStatement stmt, PackingNoteLine obj, long sysUserID) throws Exception {

    }

    /**
     * Returns at most getNrRecords() line DTOs of the note numbered noteNumber, optionally
     * narrowed to one product code, ordered by line timestamp and then line ID. The PaginableList
     * carries the last row's ID as the next cursor only when a further row exists, and 0
     * otherwise. It also carries the last row's timestamp as LocalDateTime.toString text, which
     * stays null when the page is empty.
     */
    public PaginableList<PackingNoteLineDTO> getPackingNoteLines(PaginationRequestParamDTO paginationRequestParam, Long noteNumber, Long productCode) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PackingNoteLineDTO> packingNoteLineList = new ArrayList<PackingNoteLineDTO>();
        long lineID = 0;
        String timestamp = null;
        boolean hasNextPage=false;

        try {
            con = Transaction.getConnection();
            // The WHERE clause keeps only rows strictly after (lastTimestamp, cursor) in the ORDER
            // BY order. For example, with lastTimestamp T and cursor 42, a line at T with ID 43
            // qualifies, as does any line after T, but the line at T with ID 42 does not. The
            // description tables are inner-joined, so a line with no description in the session
            // language is not returned. Every returned row passes the TIMESTAMP comparison, so its
            // TIMESTAMP is non-null and the second column equals it.
            String sqlStatement = "SELECT PNL.PACKINGNOTELINE_ID,\n" +
                    "       GREATEST(NVL(PNL.TIMESTAMP, ?), PNL.TIMESTAMP),\r\n" +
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
                    "  FROM PACKINGNOTELINE PNL\n" +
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
                    "  join PACKINGNOTE PN\r\n" +
                    "    on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\r\n" +
                    "  where (PNL.TIMESTAMP > ? or\r\n" +
                    "        (PNL.TIMESTAMP = ? and PNL.PACKINGNOTELINE_ID > ?))\r\n" +
                    (productCode != null ? " and P.CODE = ?\r\n" : "") +
                    "  and PN.NOTENUMBER = ?\r\n" +
                    " order by PNL.TIMESTAMP, PNL.PACKINGNOTELINE_ID asc\r\n" +
                    " fetch next ? ROWS only";

            stmt = con.prepareStatement(sqlStatement);

            // Binds must follow the placeholders in text order: the minimum date for NVL, three
            // language IDs, the timestamp twice, the cursor, the optional product code, the note
            // number and the row limit. Adding or moving a SQL clause means moving its bind here
            // as well.
            int index = 1;
            stmt.setDate(index++, ABSDateUtils.getABSMinDate());
            stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
            stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
            stmt.setLong(index++, getSession().getSysUserProfile().getLanguage().getID());
            stmt.setTimestamp(index++, paginationRequestParam.getLastTimestamp());
            stmt.setTimestamp(index++, paginationRequestParam.getLastTimestamp());
            stmt.setLong(index++, paginationRequestParam.getCursor());
            // This is bound only when the P.CODE clause was appended, and doing so shifts every
            // later parameter index by one.
            if (productCode != null) stmt.setLong(index++, productCode);
            stmt.setLong(index++, noteNumber);
            // one extra row is fetched to detect whether a next page exists
            stmt.setInt(index, paginationRequestParam.getNrRecords() + 1);

            rs = stmt.executeQuery();

            // The size check comes before rs.next(), so the loop stops without consuming the extra
            // row. For example, with nrRecords 20 and 21 rows fetched, twenty rows are read and
            // row 21 is left for the hasNextPage check below.
            while (packingNoteLineList.size() < paginationRequestParam.getNrRecords() && rs.next()) {
                index=1;
                // lineID and timestamp are overwritten on every row, so after the loop they hold
                // the last row read, which becomes the next request's cursor.
                lineID = rs.getLong(index++);

                timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();

                PackingNoteLineDTO packingNoteLineDTO = new PackingNoteLineDTO();
                packingNoteLineDTO.setProductCode(rs.getString(index++));
                packingNoteLineDTO.setSizeCode(rs.getString(index++));
                packingNoteLineDTO.setFinishingMethodCode(rs.getString(index++));
                packingNoteLineDTO.setQuantity(rs.getInt(index++));
                packingNoteLineDTO.setLocation(rs.getString(index++));
                packingNoteLineDTO.setPackInstructions(rs.getString(index++));
                packingNoteLineDTO.setPackSequence(rs.getInt(index++));
                packingNoteLineDTO.setQtyToBeDelivered(rs.getInt(index++));
                packingNoteLineDTO.setQtyDeliveredCOG(rs.getInt(index++));
                packingNoteLineDTO.setProdDescription(rs.getString(index++));
                packingNoteLineDTO.setSizeDescription(rs.getString(index++));
                packingNoteLineDTO.setFmDescription(rs.getString(index));

                packingNoteLineList.add(packingNoteLineDTO);

            }

            // This is true only when the extra (nrRecords + 1)th row was returned.
            hasNextPage = rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed here; the connection obtained from
            // Transaction is left open.
            DbUtils.close(rs, stmt);
        }

        return new PaginableList<PackingNoteLineDTO>(packingNoteLineList, hasNextPage ? lineID : 0, timestamp);
    }

    /**
     * Looks up the line of note noteNumber whose product, size and finishing method codes all
     * match. It returns a PackingNoteLine built from the line ID alone, or null when no row
     * matches. The query has no ORDER BY, so if several lines match, the query does not fix which
     * one is returned.
     */
    public PackingNoteLine getExistingPackingNoteLine(String productCode, String sizeCode, String finishingMethodCode, long noteNumber) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PackingNoteLine packingNoteLine = null;

        try {
            con = Transaction.getConnection();
            String sqlStatement = "select PNL.PACKINGNOTELINE_ID\r\n" +
                    "  FROM PACKINGNOTELINE PNL\n" +
                    "  join PRODUCT P\r\n" +
                    "    on P.PRODUCT_ID = PNL.PRODUCT_ID\r\n" +
                    "  join SIZEDEFINITION SD\r\n" +
                    "    on SD.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" +
                    "  join FINISHINGMETHOD FM\r\n" +
                    "    on FM.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID\r\n" +
                    "  join PACKINGNOTE PN\r\n" +
                    "    on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\r\n" +
                    "  where P.CODE = ?\r\n" +
                    "  and SD.CODE = ?\r\n" +
                    "  and FM.CODE = ?\r\n" +
                    "  and PN.NOTENUMBER = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, productCode);
            stmt.setString(2, sizeCode);
            stmt.setString(3, finishingMethodCode);
            stmt.setLong(4, noteNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {
                packingNoteLine = new PackingNoteLine(rs.getLong(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return packingNoteLine;
    }
}
