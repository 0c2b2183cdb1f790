package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceHeader extends PDGenericInvoiceHeader implements IOpenAmountARTransaction {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public int updateVertexBatchStatus(List<Long> invoiceNumberList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int rowsUpdated = 0;
        try {
            String sqlStatement =
                "merge into VERTEXBATCHCONTROL VBC\n" +
                "using (select distinct VTL.BATCHID\n" +
                "         from VERTEXTRANSACTIONLOG VTL, VERTEXBATCHCONTROL VBC\n" +
                "        where VTL.BATCHID = VBC.BATCHID\n" +
                "\t\t\t\t\t and " + prepareConditionsForSqlInSplitted("RTRIM(VTL.DOCUMENTNUMBER, 'LD')", invoiceNumberList, invoiceNumberList.size()) + "          and VTL.STATUS = ?\n" +
                "          and VBC.BATCHSTATUS = ?) MERGE_SUBQUERY\n" +
                "on (VBC.BATCHID = MERGE_SUBQUERY.BATCHID)\n" +
                "when matched then\n" +
                "  update set VBC.BATCHSTATUS = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            // Only three placeholders exist, because the invoice number condition is written into
            // the SQL text, so the bind order must follow the SQL: VTL.STATUS, then
            // VBC.BATCHSTATUS, then the new BATCHSTATUS in the update.
            int index = 1;
            stmt.setInt(index++, 0); // select condition
            stmt.setInt(index++, 1); // select condition
            stmt.setInt(index, 6); // update field
            rowsUpdated = stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
        return rowsUpdated;
    }

    /**
     * This method is used to update the customer's First Service Date from the
     * oldest settled invoice date.
     * 
     */
    public void updateFirstServiceDate(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                "update CUSTOMER " +
                "             set FIRSTSERVICEDATE = (" + getSqlOldestSettledInvoiceDate() + "), " +
                "                 SYSTEMUSER_ID = ?, " +
                "                 TIMESTAMP = ? " +
                "           where CUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            // The oldest settled invoice date subquery comes first in the SQL, so its parameters
            // are bound first; the returned index is the next free placeholder, and the three
            // values below must follow it in this order.
            int idx = setStmtOldestSettledInvoiceDate(stmt, invoiceHeader);
            stmt.setLong(idx++, getSysUserID());
            // The timestamp comes from the application server clock, not from the database.
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, invoiceHeader.getCustomer().getID());
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * This method is used to fetch all ERP invoices not yet taxed based on specific plant
     * 
     */
    public List<InvoiceHeader> getAllERPInvoicesNotYetTaxed(Plant plant) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<InvoiceHeader> erpInvoicesNotYetTaxed = new ArrayList<>();
        ResultSet rs = null;
        int index = 1;
        try {
            String sqlStatement = "select IH.INVOICEHEADER_ID\r\n" + 
                    "  from INVOICEHEADER IH\r\n" + 
                    "  join BUSINESSUNIT IBU\r\n" + 
                    "    on IBU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID\r\n" + 
                    "  join PLANT P\r\n" + 
                    "    on IBU.PLANT_ID = P.PLANT_ID\r\n" + 
                    " where IH.INVOICETYPE = 10\r\n" + 
                    "   and P.PLANT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index, plant.getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // index is still 1 here and the query selects a single column, so this reads
                // INVOICEHEADER_ID.
                InvoiceHeader invoiceHeader = new InvoiceHeader(rs.getLong(index));
                load(invoiceHeader);
                erpInvoicesNotYetTaxed.add(invoiceHeader);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return erpInvoicesNotYetTaxed;
    }

    /**
     * Fetch invoice headers for given route control ID 
     */
    public List<DTOInvoiceHeaderForInvoiceAdj> getInvoiceHeaderForInvoiceAdjustementsFromWebX(long routeControlId)
            throws ServerArchipelException {
        List<DTOInvoiceHeaderForInvoiceAdj> list = new ArrayList<DTOInvoiceHeaderForInvoiceAdj>();
        
        // These module flags and the ROUTECODECHECK setting change the shape of the SQL below, so
        // the column reading later must test the same conditions.
        boolean hasVertexTax = systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);
        boolean hasRouteSorting = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);
        boolean hasUNFCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
        int routeCodeCheck = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sqlStatement =
            		"select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.STOP_ID, S.STOPNUMBER, IH.INVOICEDATE, IH.INVOICETYPE, IH.ORIGINALINVOICEDATE, "
        			+ "       IH.INVOICECOMMENTS, IH.DELTOCUSTOMER_LINK_ID, IH.DELTOCUSTOMERNUMBER, IH.DELTOCUSTOMERNAME, IH.BILLTOCUSTOMER_LINK_ID, "
        			+ "       IH.BILLTOCUSTOMERNUMBER, IH.BILLTOCUSTOMERNAME, IH.PREBILLAMOUNT, IH.CASHCOLLECTED, IH.PAYTHISAMOUNT, IH.ROUTE_ID, R.ROUTENUMBER, C.CUSTOMER_ID, "
        			+ "       C.CUSTOMERNUMBER, C.NAME, IH.ROUTECONTROL_ID ,"
        			+ "        case "
        			+ "         when exists (select 1 from ROUTETRANSACTION RT where RT.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
        			+ "                  and RT.NUMBERVALUE10 = 707 and ROWNUM = 1) "
        			+ "         then 'Y' else 'N' end as ISFULLCREDIT "
        			+ (hasRouteSorting && routeCodeCheck == 2 ? " ,GETROUTESTOPCODE((select max(RS.ROUTESTOP_ID) "
        					+ "   from ROUTESTOP RS "
        					+ "   where RS.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
        					+ "   \tand RS.DATEACTIVE <= sysdate   "
        					+ "   and sysdate < RS.DATEINACTIVE)) as ROUTESTOPCODE " : "")
        			+ "  from INVOICEHEADER IH "
        			+ "  join INVOICEHEADEREXTRAINFO IHX "
        			+ "    on IHX.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
        			+ "  join STOP S "
        			+ "    on S.STOP_ID = IH.STOP_ID "
        			+ "  join CUSTOMER C "
        			+ "    on S.CUSTOMER_LINK_ID = C.CUSTOMER_ID "
        			+ "  join ROUTE R "
        			+ "    on R.ROUTE_ID = IH.ROUTE_ID "
        			+ " where IHX.LOCKANDAUTOSETTLEONRA = 'N' "
        			+ "   and IH.STATUS_ID = 1" + 
        			"   and IH.ADJUSTMENTREASON_ID IS NULL " +
        			"   and IH.ROUTECONTROL_ID = ? "
        			+ (hasVertexTax ? " and IHX.TAXSTATUS = 2" : " ") 
        			+ (hasUNFCustom ? " and IH.PREBILLAMOUNT >= 0" : " ")
        			+ " order by S.STOPNUMBER";
            stmt = con.prepareStatement(sqlStatement);

            // The optional filters are written into the SQL text without placeholders, so the
            // route control ID is always the only bound parameter.
            int index = 1;
            stmt.setLong(index, routeControlId);
            rs = stmt.executeQuery();
            while (rs.next()) {
            	// The index is reset for each row and read in select list order, so any column
            	// added to the query must be added here at the same position.
            	index = 1;
            	DTOInvoiceHeaderForInvoiceAdj ih = new DTOInvoiceHeaderForInvoiceAdj(rs.getLong(index++), rs.getLong(index++));
            	ih.setStopID(rs.getLong(index++));
            	ih.setStopNumber(rs.getInt(index++));
            	ih.setInvoiceDate(rs.getDate(index++));
            	ih.setInvoiceType(rs.getInt(index++));
            	ih.setOriginalInvoiceDate(rs.getDate(index++));
            	ih.setInvoiceComments(rs.getString(index++));
            	ih.setDelToCustomerID(rs.getLong(index++));
            	ih.setDelToCustomerNumber(rs.getLong(index++));
            	ih.setDelToCustomerName(rs.getString(index++));
            	ih.setBillToCustomerID(rs.getLong(index++));
            	ih.setBillToCustomerNumber(rs.getLong(index++));
            	ih.setBillToCustomerName(rs.getString(index++));
            	ih.setPrebillAmount(rs.getDouble(index++));
            	ih.setCashCollected(rs.getDouble(index++));
            	ih.setPayThisAmount(rs.getDouble(index++));
            	ih.setRouteID(rs.getLong(index++));
            	ih.setRouteNumber(rs.getInt(index++));
            	ih.setCustomerID(rs.getLong(index++));
            	ih.setCustomerNumber(rs.getLong(index++));
            	ih.setCustomerName(rs.getString(index++));
            	ih.setRouteControlID(rs.getLong(index++));
            	// ISFULLCREDIT is built as 'Y' or 'N' by the CASE expression and turned into a
            	// boolean here.
            	ih.setFullCreditRouteTransactions("Y".equalsIgnoreCase(rs.getString(index++)));
            	// ROUTESTOPCODE is only in the select list when route sorting is on and
            	// ROUTECODECHECK is 2, so it is only read under that same condition, as the last
            	// column.
            	if (hasRouteSorting && routeCodeCheck == 2) {
            		ih.setRouteStopCode(rs.getString(index));
            	}
            	list.add(ih);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return list;
    }
    
    /**
     * Fetch the invoice lines of an invoice header, together with its route
     * transactions that have no invoice line, for invoice adjustments.
     */
    public List<DTOInvoiceLineForInvoiceAdj> getInvoiceLinesForInvoiceAdjustmentsFromWebX(long invoiceHeaderId, boolean showAdjustedLinesOnly, boolean showTaxLines)
            throws ServerArchipelException {
        List<DTOInvoiceLineForInvoiceAdj> list = new ArrayList<DTOInvoiceLineForInvoiceAdj>();
        
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // The language ID is written into the SQL text, not bound, so it adds no placeholder
            // to the bind sequence below.
            String languageId = String.valueOf(getSession().getCurrentLanguage().getID());
            String routeTransactionTypeSelection = "701, 702, 703, 704, 705, 706";
            String routeTransactionTypeDescrSelect = 
            	  "COALESCE((select RTTD.DESCRIPTION  \t\t\t\t" + 
            	  "                                from ROUTETRANSACTIONTYPE_DESC RTTD  \t\t\t\t" + 
            	  "                               where RTTD.ROUTETRANSACTIONTYPE_ID =  \t\t\t\t" + 
            	  "                                     RT.ROUTETRANSACTIONTYPE_ID  \t\t\t\t" + 
            	  "                                 and LANGUAGE_ID = "+languageId+"),  \t\t\t\t" + 
            	  "                              RTT.FACTORYDESCRIPTION) ";

            // SQL for the route transactions without an invoice line
            String sqlRTWithNoInvoiceLine = getSqlRTWithNoInvoiceLine(languageId, routeTransactionTypeDescrSelect);

            // SQL for the invoice lines
            String sqlInvoiceLines = getSqlInvoiceLines(languageId, routeTransactionTypeSelection, routeTransactionTypeDescrSelect, showTaxLines);

            // This condition is appended directly after the invoice line query, so it extends that
            // query's last condition and applies only to the invoice line branch of the union.
            String showAdjustmentCondition = " and RT_ADJ_ON_TOP.ROUTETRANSACTION_ID is not null";
            String sqlStatement =
                sqlInvoiceLines +
                // to show adjusted lines only, filter only the invoice lines with an attached Adjustment Route Transaction
                (showAdjustedLinesOnly ? showAdjustmentCondition + " union all " + sqlRTWithNoInvoiceLine : " union all " + sqlRTWithNoInvoiceLine) +
                // ordered by line number, nulls first
                " order by 4 nulls first";

            // The invoice line query comes before the route transaction query in the union, so its
            // two placeholders are bound before the route transaction placeholder; all three take
            // the same invoice header ID.
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index, invoiceHeaderId); // select for Invoice Lines
            index++;
            stmt.setLong(index, invoiceHeaderId); // select for Invoice Lines
            index++;
            stmt.setLong(index, invoiceHeaderId); // select for Route Transaction

            rs = stmt.executeQuery();
            while (rs.next()) {
            	// Both union branches must return the same columns in this order, since each row
            	// is read by position whichever branch it came from.
            	index = 1;
                DTOInvoiceLineForInvoiceAdj il = new DTOInvoiceLineForInvoiceAdj(rs.getLong(index++));
                il.setParentRouteTransactionId(rs.getLong(index++));
                il.setInvoiceHeaderId(rs.getLong(index++));
                il.setLineNumber(rs.getInt(index++));
                il.setAdjustmentReasonId(rs.getLong(index++));
                il.setWearerInventoryId(rs.getLong(index++));
                il.setWearerId(rs.getLong(index++));
                il.setWearerNumber(rs.getLong(index++));
                il.setWearerLocker(rs.getString(index++));
                il.setWearerName(rs.getString(index++));
                il.setDescription(rs.getString(index++));
                il.setInvoiceLineTypeId(rs.getLong(index++));
                il.setInvoiceLineTypeDesc(rs.getString(index++));
                il.setCode(rs.getString(index++));
                il.setProductDescription(rs.getString(index++));
                il.setProductSizeCode(rs.getString(index++));
                il.setProductFinMetCode(rs.getString(index++));
                il.setSubTypeDescription(rs.getString(index++));
                il.setPrice(rs.getDouble(index++));
                il.setBilledQty(rs.getLong(index++));
                il.setAmount(rs.getDouble(index++));
                il.setDeliveredQty(rs.getLong(index++));
                il.setExtend("Y".equalsIgnoreCase(rs.getString(index++)));
                il.setRtTypeId(rs.getLong(index++));
                il.setRtTypeDescr(rs.getString(index++));
                il.setRtReasonCodeId(rs.getLong(index++));
                il.setRtReasonCodeDescr(rs.getString(index++));
                il.setAdjQty(rs.getLong(index++));
                il.setAdjValue(rs.getDouble(index++));
                il.setAdjDelQty(rs.getLong(index++));
                il.setRebill("Y".equalsIgnoreCase(rs.getString(index++)));
                il.setRebillAdjustment("Y".equalsIgnoreCase(rs.getString(index++)));
                il.setRtRebillId(rs.getLong(index++));
                il.setOrigAdjAmt(rs.getDouble(index++));
                il.setOrigAdjQty(rs.getLong(index++));
                il.setOrigAdjDelQty(rs.getLong(index++));
                il.setSystemUserID(rs.getLong(index++));
                il.setTimestamp(rs.getTimestamp(index++));
                il.setRouteTransactionId(rs.getLong(index++));
                il.setApprovalStatusNewLine(rs.getString(index++));
                il.setApprovalStatus(rs.getString(index++));
                il.setInvoiceLineSubjectToMinimum("Y".equalsIgnoreCase(rs.getString(index++)));
                // This is the last column, so the index is not advanced.
                il.setMobileDeviceId(rs.getLong(index));
                list.add(il);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return list;
    }
}
