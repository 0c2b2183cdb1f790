package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceHeader extends PDGenericInvoiceHeader implements IOpenAmountARTransaction {

    /**
     * Builds the invoice line query for one invoice header. The only bind parameter is the header
     * id. languageId and routeTransactionTypeSelection are pasted into the SQL text, so they must
     * already be valid SQL: a language id literal and a comma-separated id list that is not empty.
     * The select list is read by position. Its order and count must stay in step with
     * getSqlRTWithNoInvoiceLine and with whatever maps these rows.
     */
    private static String getSqlInvoiceLines(String languageId, String routeTransactionTypeSelection, String routeTransactionTypeDescrSelect
            , boolean showTaxLines) {
        // Correlated subselect used as the fallback wearer name. It must return at most one row
        // per invoice line, or Oracle raises an error for the whole query.
        String salesWearerName = " (select SW.NAME from GARMENTSALESHISTORY GSH, SALESWEARER SW"
                + "    where GSH.INVOICELINE_ID = IL.INVOICELINE_ID"
                + "      and GSH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID"
                + "      and SW.SALESWEARER_ID = GSH.SALESWEARER_ID) ";
        // The null in the second column keeps the layout aligned with getSqlRTWithNoInvoiceLine,
        // which puts NUMBERVALUE9 first and the RT id second.
        String str = "select IL.INVOICELINE_ID"
                + ", null"
                + ", IL.INVOICEHEADER_ID"
                + ", IL.LINENUMBER"
                + ", IL.ADJUSTMENTREASON_ID"
                // WI
                + ", (select WI.WEARERINVENTORY_ID"
                + "           from WEARERINVENTORY WI"
                + "          where WI.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID"
                + "            and ILP.PRODUCT_LINK_ID = WI.PRODUCT_ID"
                + "            and ILP.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID"
                + "            and ILP.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID) WEARERINVENTORY_ID"
                + ", (select WE.WEARER_ID"
                + "           from WEAREREMPLOYMENT WE"
                + "          where WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID) WEARER_ID"
                + ", ILP.WEARERNUMBER"
                + ", ILP.WEARERLOCKER"
                // Wearer name from the invoice line product, or else via the GarmentSalesHistory record
                + ", nvl(ILP.WEARERNAME, " + salesWearerName + ")"
                + ", IL.DESCRIPTION"
                // IL Type
                + ", IL.INVOICELINETYPE_ID"
                + "," + getCFsDescriptionSubSelect("IL.INVOICELINETYPE_ID", "INVOICELINETYPE", languageId)
                + ", IL.CODE"
                + ", PD.DESCRIPTION" // Product description
                + ", ILP.SIZECODE"
                + ", ILP.FINISHINGMETHODCODE"
                // Sub type on top of invoice line type
                + ", NVL((select ILS_D.DESCRIPTION"
                + "              from INVOICELINESUBTYPE_DESC ILS_D, INVOICELINESUBTYPE ILS"
                + "             where ILS_D.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID"
                + "               and ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID"
                + "               and ILS.SUBTYPE = IL.INVOICELINESUBTYPE"
                + "               and ILS_D.LANGUAGE_ID = " + languageId + "),"
                + "            (select ILS.FACTORYDESCRIPTION"
                + "               from INVOICELINESUBTYPE ILS"
                + "              where ILS.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID"
                + "                and ILS.SUBTYPE = IL.INVOICELINESUBTYPE)) SUB_TYPE_DESC"
                + ", IL.PRICE"
                + ", IL.BILLEDQTY"
                + ", IL.AMOUNT"
                // Delivered quantity
                + ", ILP.DELIVEREDQTY"
                + ", IL.EXTEND"
                // Type of the latest adjustment RT
                + ", RT_ADJ_ON_TOP.ROUTETRANSACTIONTYPE_ID"
                // RT types (descriptions)
                + ", (select LISTAGG(" + routeTransactionTypeDescrSelect + ", ',')"
                + "           from ROUTETRANSACTION RT"
                + "           join ROUTETRANSACTIONTYPE RTT"
                + "             on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID"
                + "          where RT.INVOICELINE_ID = IL.INVOICELINE_ID"
                + "            and RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")) as RTTYPE"
                + "    , (select RT.REASONCODE_ID\r\n"
                + "          from ROUTETRANSACTION RT\r\n"
                + "           where RT.INVOICELINE_ID = IL.INVOICELINE_ID\r\n"
                + "           and rownum=1\r\n"
                + "           and RT.ROUTETRANSACTIONTYPE_ID in (701, 702)) as RTREASONID"
                // There might be multiple RT's linked to invoice line, so list them all
                + ", (select LISTAGG(RCD.DESCRIPTION, ',')"
                + "           from REASONCODE_DESC RCD"
                + "           join ROUTETRANSACTION RT"
                + "             on RCD.REASONCODE_ID = RT.REASONCODE_ID"
                + "            and LANGUAGE_ID = " + languageId
                + "          where RT.INVOICELINE_ID = IL.INVOICELINE_ID"
                + "            and RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")) as RTREASONCODE"
                // Calculated values per invoice line
                + ", RT_INVOICE_SUM.ADJQTY as ADJQTY"
                + ", RT_INVOICE_SUM.ADJVALUE as ADJVALUE"
                + ", RT_INVOICE_SUM.ADJDELQTY ADJDELQTY"
                + ", RT_ADJ_ON_TOP.STRINGVALUE10 as REBILL"
                // Whether the adjustment of this invoice line type is re-billed
                + ", (select ILT.REBILLADJUSTMENT"
                + "          from INVOICELINETYPE ILT"
                + "         where ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID) as REBILLADJUSTMENT"
                // Latest RT ID of an adjustment flagged for re-bill
                + ",(select MAX(RT.ROUTETRANSACTION_ID)"
                + "         from ROUTETRANSACTION RT"
                + "        where RT.INVOICELINE_ID = IL.INVOICELINE_ID"
                + "          and RT.ROUTETRANSACTIONTYPE_ID in (701, 704)"
                + "          and RT.STRINGVALUE10 = 'Y') as RT_REBILL_ID"
                + ", RT_ADJ_ON_TOP.DOUBLEVALUE11 as ORIGADJAMN"
                + ", RT_ADJ_ON_TOP.NUMBERVALUE11 as ORIGADJQTY"
                + ", RT_ADJ_ON_TOP.NUMBERVALUE12 as ORIGADJDELQTY"
                + ", IL.SYSTEMUSER_ID"
                + ", IL.TIMESTAMP"
                // RT_ID of adjustment (just one of adjustments if many)
                + ", RT_ADJ_ON_TOP.ROUTETRANSACTION_ID"
                + ", null as APPROVALSTATUSNEWLINE"
                + ", (select LISTAGG(TO_CHAR(RT.APPROVALSTATUS), ',')"
                + "          from ROUTETRANSACTION RT"
                + "         where RT.INVOICELINE_ID = IL.INVOICELINE_ID\r\n"
                + "           and RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")) as APPROVALSTATUS"
                + ", IL.SUBJECTTOMINIMUM"
                + ", RT_ADJ_ON_TOP.MOBILEDEVICE_ID"
                // Main invoice lines
                + "   from INVOICELINE IL"

                // Product data
                + "   left join INVOICELINEPRODUCT ILP"
                + "     on ILP.INVOICELINE_ID = IL.INVOICELINE_ID"
                + "   left join PRODUCT_DESC PD"
                + "     on ILP.PRODUCT_LINK_ID = PD.PRODUCT_ID"
                + "    and PD.LANGUAGE_ID = " + languageId

                // Sum of calculated values of adjustments of the selected RT types per invoice line
                + "   left join (select RT.INVOICELINE_ID, sum(RT.NUMBERVALUE1) ADJQTY"
                + ", sum(RT.DOUBLEVALUE1) ADJVALUE, sum(RT.NUMBERVALUE2) ADJDELQTY"
                + "                from ROUTETRANSACTION RT"
                + "               where RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")"
                + "               group by RT.INVOICELINE_ID) RT_INVOICE_SUM"
                + "     on RT_INVOICE_SUM.INVOICELINE_ID = IL.INVOICELINE_ID"

                // Latest RT of the selected types for the invoice line
                + "   left join (select RT.ROUTETRANSACTION_ID, RT.ROUTETRANSACTIONTYPE_ID, RT.INVOICELINE_ID"
                + ", MOBILEDEVICE_ID"
                + ", RT.STRINGVALUE10, RT.DOUBLEVALUE11, RT.NUMBERVALUE11, RT.NUMBERVALUE12"
                + ", ROW_NUMBER() OVER(partition by RT.INVOICELINE_ID order by RT.DEVICETRANSACTION_ID desc) as SEQNUM"
                + "                from ROUTETRANSACTION RT"
                + "               where RT.ROUTETRANSACTIONTYPE_ID in (" + routeTransactionTypeSelection + ")) RT_ADJ_ON_TOP"
                + "     on RT_ADJ_ON_TOP.INVOICELINE_ID = IL.INVOICELINE_ID"
                + "    and RT_ADJ_ON_TOP.SEQNUM = 1"
                + "  where IL.INVOICEHEADER_ID = ? "
                + (showTaxLines ? "" : "and IL.INVOICELINETYPE_ID <> 18");

        // The where clause ends in "? " with a trailing space, so the optional tax-line filter can
        // be appended without a separator. When showTaxLines is true nothing is appended, and
        // lines of every type are returned.
        return str;
    }
    /**
     * Builds the rows for route transactions of types 703, 705 and 706 on this invoice header that
     * have no invoice line. It returns the same columns in the same order as getSqlInvoiceLines,
     * so both result sets can be read the same way. It has two bind parameters, both the invoice
     * header id: first the RT_ADJ_ON_TOP join, then the main where clause.
     */
    private static String getSqlRTWithNoInvoiceLine(String languageId, String routeTransactionTypeDescrSelect) {
        // Pasted into the RT_ADJ_ON_TOP join condition. It limits which transactions can be joined
        // as an adjustment on top of an unlinked one.
        String possibleExtraRTTypeIds = "701, 702, 704";
        // Subtype derived from the RT type. Types other than 705, 706 and 703 give null, so the
        // subtype description lookup finds nothing and SUB_TYPE_DESC is null. For 703 the value
        // comes from any one RT of the same stop and wearer inventory with a type from 300 to 399
        // (rownum = 1, no ordering). If there is no such RT the result is null. If its type is not
        // one of those listed, 39 is used.
        String subTypeId = "(case RT.ROUTETRANSACTIONTYPE_ID"
                + "          when 705 then 48"
                + "          when 706 then 40"
                + "          when 703 then"
                + "           (select (case RT1.ROUTETRANSACTIONTYPE_ID"
                + "                     when 301 then 35"
                + "                     when 303 then 34"
                + "                     when 304 then 36"
                + "                     when 305 then 36"
                + "                     when 306 then 39"
                + "                     else 39"
                + "                   end)"
                + "              from ROUTETRANSACTION RT1"
                + "             where RT1.STOP_ID = RT.STOP_ID"
                + "               and RT1.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID"
                + "               and RT1.ROUTETRANSACTIONTYPE_ID >= 300"
                + "               and RT1.ROUTETRANSACTIONTYPE_ID < 400"
                + "               and rownum = 1)"
                + "        end) ";
        // NUMBERVALUE9 takes the first column, where the invoice line query has the line id, and
        // the RT id takes the second. The later 'Y' sits in the EXTEND position.
        String sql = "select RT.NUMBERVALUE9"
                + ", RT.ROUTETRANSACTION_ID"
                + ", RT.INVOICEHEADER_ID"
                + ", null"
                + ", null"
                + ", RT.WEARERINVENTORY_ID"
                + ", RT.WEARER_ID"
                + ", (select W.WEARERNUMBER"
                + "           from WEARER W"
                + "          where W.WEARER_ID = RT.WEARER_ID)"
                // Get any locker of the wearer
                + ", (select L.LOCKER"
                + "           from WEARER W"
                + "           join WEAREREMPLOYMENT WE"
                + "             on WE.WEARER_ID = W.WEARER_ID"
                + "           join LOCKER L "
                + "            on L.LOCKER_ID = WE.LOCKER_ID"
                + "          where W.WEARER_ID = RT.WEARER_ID and rownum = 1)"
                + ", RT.STRINGVALUE3"
                + ", RT.STRINGVALUE2"
                // IL Type derived from the RT type
                + ", (case RT.ROUTETRANSACTIONTYPE_ID"
                + "          when 705 then 10"
                + "          else 9"
                + "        end)"
                + ", (select D.DESCRIPTION"
                + "           from INVOICELINETYPE_DESC D"
                + "          where D.INVOICELINETYPE_ID = (case RT.ROUTETRANSACTIONTYPE_ID"
                + "                  when 705 then 10"
                + "                  else 9"
                + "                end)"
                + "            and D.LANGUAGE_ID = " + languageId
                + " )"
                + ", RT.STRINGVALUE1"
                + ", (select PD.DESCRIPTION"
                + "           from WEARERINVENTORY WI"
                + "           join PRODUCT_DESC PD on WI.PRODUCT_ID = PD.PRODUCT_ID"
                + "          where WI.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID"
                + "          and LANGUAGE_ID = " + languageId + ")"
                + ", (select distinct SD.CODE"
                + "           from WEARERINVENTORY WI"
                + "           join SIZEDEFINITION SD on WI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID"
                + "          where WI.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID)"
                + ", (select distinct FM.CODE"
                + "           from WEARERINVENTORY WI"
                + "           join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID"
                + "          where WI.WEARERINVENTORY_ID = RT.WEARERINVENTORY_ID)"
                + ", NVL((select ILS_D.DESCRIPTION"
                + "              from INVOICELINESUBTYPE_DESC ILS_D, INVOICELINESUBTYPE ILS"
                + "             where ILS_D.INVOICELINESUBTYPE_ID = ILS.INVOICELINESUBTYPE_ID"
                + "               and ILS.INVOICELINETYPE_ID = (case RT.ROUTETRANSACTIONTYPE_ID"
                + "                     when 705 then 10"
                + "                     else 9"
                + "                   end)"
                + "               and ILS.SUBTYPE = " + subTypeId
                + "               and ILS_D.LANGUAGE_ID = " + languageId + "),"
                + "            (select ILS.FACTORYDESCRIPTION"
                + "               from INVOICELINESUBTYPE ILS"
                + "              where ILS.INVOICELINETYPE_ID = (case RT.ROUTETRANSACTIONTYPE_ID"
                + "                      when 705 then 10"
                + "                      else 9"
                + "                    end)"
                + "                and ILS.SUBTYPE = " + subTypeId + ")) SUB_TYPE_DESC"
                + ", RT.DOUBLEVALUE3"
                + ", RT.NUMBERVALUE1"
                + ", RT.DOUBLEVALUE1"
                + ", RT.NUMBERVALUE2"
                + ", 'Y'"
                + ", RT.ROUTETRANSACTIONTYPE_ID"
                + ", " + routeTransactionTypeDescrSelect + " as RTTYPE"
                + ", "
                + "   RT.Reasoncode_Id as RTREASONID"
                // Reason Codes
                + ", (select RCD.DESCRIPTION"
                + "          from REASONCODE_DESC RCD"
                + "         where RCD.REASONCODE_ID = RT.REASONCODE_ID"
                + "           and LANGUAGE_ID = " + languageId + ") as RTREASONCODE"
                + ", NVL(RT_ADJ_ON_TOP.NUMBERVALUE1, 0) as ADJQTY"
                + ", NVL(RT_ADJ_ON_TOP.DOUBLEVALUE1, 0) as ADJVALUE"
                + ", NVL(RT_ADJ_ON_TOP.NUMBERVALUE2, 0) as ADJDELQTY"
                + ", RT.STRINGVALUE10 as REBILL"
                + ", 'N'" // re-bill adjustment
                + ", (case when RT.STRINGVALUE10='Y' and RT.ROUTETRANSACTIONTYPE_ID in (701, 704) then RT.ROUTETRANSACTION_ID end) as RT_REBILL_ID"
                + ", RT.DOUBLEVALUE11 as ORIGADJAMN, RT.NUMBERVALUE11 as ORIGADJQTY, RT.NUMBERVALUE12 as ORIGADJDELQTY"
                + ", RT.SYSTEMUSER_ID"
                + ", RT.TIMESTAMP"
                + ", RT_ADJ_ON_TOP.ROUTETRANSACTION_ID"
                + ", RT.APPROVALSTATUS APPROVALSTATUSNEWLINE"
                + ", TO_CHAR(RT_ADJ_ON_TOP.APPROVALSTATUS)"
                + ", nvl(ILT.INCLUDEINMINIMUMCALC, 'N')" // subject to minimum
                + ", RT.MOBILEDEVICE_ID"
                + "   from ROUTETRANSACTION RT"
                + "   left join ROUTETRANSACTIONTYPE RTT on RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID"
                + "   left join ROUTETRANSACTION RT_ADJ_ON_TOP"
                + "     on RT_ADJ_ON_TOP.NUMBERVALUE9 = RT.NUMBERVALUE9"
                + "    and RT_ADJ_ON_TOP.INVOICEHEADER_ID = ?"
                + "    and RT_ADJ_ON_TOP.NUMBERVALUE9 <> 0"
                + "    and RT_ADJ_ON_TOP.ROUTETRANSACTIONTYPE_ID in (" + possibleExtraRTTypeIds + ")"
                + "    left join INVOICELINETYPE ILT "
                + "     on ILT.INVOICELINETYPE_ID = RT.NUMBERVALUE10"
                + "  where RT.INVOICELINE_ID is null and RT.INVOICEHEADER_ID = ?"
                + "    and RT.ROUTETRANSACTIONTYPE_ID in (703, 705, 706)";
        // In the RT_ADJ_ON_TOP join, NUMBERVALUE9 <> 0 keeps rows with zero from being paired with
        // every other zero row. Without it, one unlinked RT could fan out into many rows. Several
        // matching adjustments still produce one row each.
        return sql;
    }

    /**
     * Updates the totals on one invoice header and stamps the current user and time. Two columns
     * are optional: the adjustment reason is written only when strAdjustmentReasonID is not null,
     * and cash collected only when cashCollected is not -1. Any other value, including 0, is
     * written.
     */
    public void updateInvoiceHeaderAmounts(double payThisAmount, double totalAmoutExclVAT
            , double totalMinusAdjustments, double totalPlusAdjustments, long invoiceHeaderID
            , String strAdjustmentReasonID, double cashCollected) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        
        try {
            // Placeholders are added to the text under the same conditions that bind them below.
            // Both texts must change together, or the parameters shift onto the wrong columns.
            // With both optional columns present there are 9 parameters; with neither there are 7.
            String sqlStatement = "update INVOICEHEADER IH\r\n"
                    + "   set IH.PAYTHISAMOUNT        = ?,\n"
                    + "       IH.TOTALAMOUNTEXCLVAT   = ?,\n"
                    + "       IH.TOTALMINUSADJUSTMENT = ?,\n"
                    + "       IH.TOTALPLUSADJUSTMENT  = ?,\n"
                    + ((strAdjustmentReasonID != null) ? "       IH.ADJUSTMENTREASON_ID  = ?, \n"
                    : "")
                    + ((cashCollected != -1) ? "       IH.CASHCOLLECTED  = ?, \n"
                    : "")
                    + "       IH.SYSTEMUSER_ID        = ?,\n"
                    + "       IH.TIMESTAMP            = ?\n"
                    + " where IH.INVOICEHEADER_ID = ?";
            // The optional placeholders leave the final index variable. The header id is always
            // bound last, at the position that follows them.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDouble(index++, payThisAmount);
            stmt.setDouble(index++, totalAmoutExclVAT);
            stmt.setDouble(index++, totalMinusAdjustments);
            stmt.setDouble(index++, totalPlusAdjustments);
            if (strAdjustmentReasonID != null) {
                // A string that is not a number makes parseLong throw NumberFormatException. The
                // broad catch below hands it to ExceptionHandlerServer, and no update runs.
                long adjustmentReasonID = Long.parseLong(strAdjustmentReasonID);
                // Zero or a negative reason id clears the column to null instead of storing the
                // number.
                if (adjustmentReasonID <= 0) {
                    stmt.setString(index++, null);
                } else {
                    stmt.setLong(index++, adjustmentReasonID);
                }
            }
            if (cashCollected != -1) {
                stmt.setDouble(index++, cashCollected);
            }
            // The user and timestamp are set on every call, even when the amounts are unchanged.
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, invoiceHeaderID);
            stmt.executeUpdate();
        } catch (Exception e) {
            // Every failure, including SQLException and parse errors, goes through
            // ExceptionHandlerServer.handle. What the caller sees depends on that handler.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    /**
     * Generate Re-Bill invoice lines with a single insert-select statement using the invoice id.
     * @param invoiceID
     * @throws ServerArchipelException 
     */
    public void generateReBillGeneratedOrManualAdjustmentLines(long invoiceID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtInsertInto = null;
        try {
            String sqlInsertInto = "insert into INVOICELINEREBILL (ROUTETRANSACTION_ID, ADJUSTEDINVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + "        select max(rt.ROUTETRANSACTION_ID), rt.INVOICELINE_ID, ?, ? "
                    + "          from ROUTETRANSACTION rt "
                    + "          join INVOICELINE il on il.INVOICELINE_ID = rt.INVOICELINE_ID "
                    + "          join INVOICEHEADER ih on ih.INVOICEHEADER_ID = rt.INVOICEHEADER_ID "
                    + "         where rt.INVOICEHEADER_ID = ? " // invoiceID
                    + "           and ih.INVOICETYPE in (2, 1) "
                    + "           and rt.ROUTETRANSACTIONTYPE_ID in (701, 704) "
                    + "           and rt.APPROVALSTATUS = 1"
                    + "          and rt.STRINGVALUE10 = 'Y'"
                    + "          and rt.DOUBLEVALUE1 < 0"
                    + "      group by rt.INVOICELINE_ID";

            // The bind order must follow the order of the ? markers in sqlInsertInto: user and
            // timestamp in the select list come before the invoice id in the where clause.
            stmtInsertInto = con.prepareStatement(sqlInsertInto);
            int idx = 1;
            stmtInsertInto.setLong(idx++, getSysUserID());
            stmtInsertInto.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmtInsertInto.setLong(idx++, invoiceID);
            stmtInsertInto.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmtInsertInto);
        }
    }

    /**
     * Sets the re-bill flag to true on the given headers that match either query branch. Headers
     * that do not match are left as they were; this method never sets the flag to false.
     */
    public void flagInvoicesForReBill(List<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
        List<Long> invoicesToReBill = new ArrayList<>();
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            List<Long> invoiceHeaderIDList = invoiceHeaders.stream().map(ih -> ih.getID()).collect(Collectors.toList());
            // The condition text is built from the ids themselves, not bind parameters, and is
            // inserted into both union branches. It refers to the alias IL, which both branches
            // define; unquoted identifiers in Oracle ignore case, so "il" in the first branch also
            // matches.
            String invoiceHeaderIdsSqlString = prepareConditionsForSqlInSplitted("IL.INVOICEHEADER_ID", invoiceHeaderIDList, invoiceHeaderIDList.size());
            // Find generated invoice lines which might be re-billed
            String sqlString = "select distinct IH.INVOICEHEADER_ID" // Generated invoice lines
                    + "                 from INVOICEHEADER IH"
                    + "                 join INVOICELINE il on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
                    + "                 join INVOICELINEREBILL ILRB on ILRB.ADJUSTEDINVOICELINE_ID = IL.INVOICELINE_ID"
                    + "                where " + invoiceHeaderIdsSqlString
                    + "                       and IH.INVOICETYPE in (2, 1)"
                    + "               union"
                    // Select Manual adjustment (Factory) lines which might be re-billed
                    + "               select distinct IH.INVOICEHEADER_ID" // Manual adjustment lines
                    + "                 from INVOICEHEADER IH"
                    + "                 join INVOICELINE IL on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
                    + "                 join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID"
                    + "                 join ROUTETRANSACTION RT on RT.INVOICELINE_ID = IL.INVOICELINE_ID"
                    + "                   and RT.ROUTETRANSACTIONTYPE_ID = 701"
                    + "                   and RT.STRINGVALUE10 = 'Y' " // Re-bill on
                    + "                   and RT.APPROVALSTATUS = 1" // approval status
                    + "                   and RT.DOUBLEVALUE1 < 0 \t\t\t" // adjustment value is negative
                    + "          where " + invoiceHeaderIdsSqlString
                    + "                       and IH.INVOICETYPE = 4";
            // The statement has no bind parameters, because the id conditions are already part of
            // the text.
            stmt = conn.prepareStatement(sqlString);
            rs = stmt.executeQuery();
            // Union removes duplicate header ids between the two branches, so each id appears at
            // most once here.
            while (rs.next()) {
                invoicesToReBill.add(rs.getLong(1));
            }
            // contains on a List checks every element in turn. The work grows with headers times
            // matched ids: 1000 headers with 500 matches is up to 500,000 comparisons.
            if (!invoicesToReBill.isEmpty()) {
                invoiceHeaders.stream().
                        filter(ih -> invoicesToReBill.contains(ih.getID())).
                        forEach(ih -> ih.setToReBill(true));
            }
        } catch (SQLException e) {
            // Only SQLException is caught here. Runtime errors, such as a null element in
            // invoiceHeaders, reach the caller directly.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
