package obvatia.dal.delivery;

import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {
	
   
    private PDSizeDefinition pdSizeDefinition;
    
    private DatabaseSettingsCache databaseSettingsCache;
    
    
    public ArrayList getNotInvoicedNotes(long customerID, long statusID, long invoiceBU, Date fromDate, Date toDate, boolean checkStraightEvenReturn, boolean straightEvenReturn, int invoiceType, boolean tgForecastGen, boolean addCorrectionTickets, ArrayList customerActivities) throws ServerArchipelException {

    	
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtc = null;
        ResultSet rs = null;
        ResultSet rsc = null;
        
        // A null or empty activity list turns off every per-activity filter. In that case no
        // activity placeholders are generated or bound in any of the three queries.
        boolean isInvoicedPerActivity = (customerActivities != null && !customerActivities.isEmpty());
        
        String companyName = databaseSettingsCache.getCompanyShortName();
       
        // For the LTS company, the substitute-product join is left out and two null columns take
        // its place. This keeps the column positions the same for the reader.
        boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(companyName);
        
        Date currentDate = Date.valueOf(LocalDate.now());

        try {
            // The select list order is a contract with getNotInvoicedNotesAllFromRS. All three
            // queries must produce the same columns in the same positions.
            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, " +
                    "PN.FREEOFCHARGEREASON_ID, PN.ORIGIN, PACKINGNOTELINE.PACKINGNOTELINE_ID, PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, " +
                    " PACKINGNOTELINE.DELIVEREDAMOUNT, PACKINGNOTELINE.REPLACEMENTQTY, PACKINGNOTELINE.AUTOREPLACEMENTQTY, PACKINGNOTELINE.NOCHARGEFIRSTISSUE, PACKINGNOTELINE.NOCHARGEACTIVESEASON, " +
                    "PACKINGNOTELINE.DELIVEREDCOGQTY, PACKINGNOTELINE.NOCHARGEFIRSTISSUECOG , PNLC.PRODUCT_ID, PNLC.SIZEDEFINITION_ID, PNLC.FINISHINGMETHOD_ID, PNLC.QUANTITY, " +
                    "PNC.PACKINGNOTECONTAINER_ID, PNC.SEQUENCENUMBER, PNC.CONTAINERTYPE_ID, PNC.CONTAINER_ID, PNC.WEIGHINGCATEGORY_ID, PNC.TAREWEIGHT, PNC.GROSSWEIGHT, PNC.SOILPORTION, " +
                    "PNC.WEIGHTDECIMALS, PNC.WEIGHINGSEQUENCENR, PNC.WEIGHINGTIMESTAMP, PNC.AMOUNT, PNC.PRICE, PNC.TAXGROUPCODE, PACKINGNOTELINE.NODELIVERYAMOUNT," +
                    "PACKINGNOTELINE.NOCHARGEPREVREJECTED, PACKINGNOTELINE.NOCHARGEPREVSHORTAGE,  " +
                    (!isLTS ? 
                    "       first_value(SUBST.SUBSTITUTEFORPRODUCT_ID) over(partition by SUBST.SUBSTITUTEFORPRODUCT_ID order by SUBST.ASSIGNDATE desc) SUBSTITUTEFORPRODUCT_ID,\r\n" +
                    "       first_value(SUBST.SUBSTITUTEFORSIZEDEFINITION_ID) over(partition by SUBST.SUBSTITUTEFORSIZEDEFINITION_ID order by SUBST.ASSIGNDATE desc) SUBSTITUTEFORSIZEDEFINITION_ID,\r\n" +
                    "     PN.PROCESSBUSINESSUNIT_ID " 
                    : 
                    "  null, null, PN.PROCESSBUSINESSUNIT_ID ") 
                    + ", PACKINGNOTELINE.DELIVEREDEXCLEXCESSQTY, PACKINGNOTELINE.HEAVYSOILQTY " + 
                    ((hasTextileControlling()) ? 
                    ",( select 1\n" + 
                    "from  NOBUDGETDEPARTMENT NB, PRODUCTLISTPERCUSTOMER PLPC\n" + 
                    "where DIP.DEPARTMENT_ID = NB.DEPARTMENT_ID \n" + 
                    "and NB.CUSTOMERBUDGETDEFINITION_ID = PLPC.CUSTOMERBUDGETDEFINITION_ID\n" + 
                    "and PLPC.PRODUCT_ID = PACKINGNOTELINE.PRODUCT_ID\n" + 
                    "and PLPC.FINISHINGMETHOD_ID = PACKINGNOTELINE.FINISHINGMETHOD_ID\n" + 
                    "and PLPC.CUSTOMER_ID = ?\n" + 
                    "and (PLPC.SIZEDEFINITION_ID = PACKINGNOTELINE.SIZEDEFINITION_ID or PLPC.SIZEDEFINITION_ID = ?)" + 
                    "and PLPC.DATEACTIVE <= ?\n" + 
                    "and PLPC.DATEINACTIVE > ?\n" + 
                    " )" 
                    : ",0 ") + 
                    ", PACKINGNOTELINE.QTYSOLD, PACKINGNOTELINE.QTYFREECLEANCHANGE, PACKINGNOTELINE.NODELIVERYAMOUNTCOG, PACKINGNOTELINE.NOCHARGEGDDELIVERYFORPOOL, " +
                    "PACKINGNOTELINE.NOCHARGEGDDELIVERYFORPOOLCOG , PACKINGNOTELINE.CLEANLOADQTY, PN.REFERENCENUMBER " +
                    "from PACKINGNOTE PN left outer join PACKINGNOTECONTAINER PNC on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID and nvl(PNC.INVOICEHEADER_ID, 0) = 0 " +
                    ((isInvoicedPerActivity) ? "and exists (select 1 from WEIGHINGCATEGORY WC where PNC.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID and WC.ACTIVITY_ID in " +
                    addMarksInSQLStatement(customerActivities.size()) + " )" : " ");
            sqlStatement = sqlStatement + " left outer join PACKINGNOTELINE on PACKINGNOTELINE.PACKINGNOTE_ID = PN.PACKINGNOTE_ID   ";
            
            // When forecasting, lines already attached to an invoice header are kept, and the row
            // lock below is skipped. The query becomes a read-only view.
            if(!tgForecastGen) {
            	sqlStatement = sqlStatement + " and nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0  ";
            }
             
        	sqlStatement = sqlStatement +  " left outer join PACKINGNOTELINECONTENT PNLC on PACKINGNOTELINE.PACKINGNOTELINE_ID = PNLC.PACKINGNOTELINE_ID \n " + 
                    (!isLTS ? 
                        " left outer join (select decode(I.SUBSTITUTEFORPRODUCT_ID, DS.PRODUCT_LINK_ID, null, I.SUBSTITUTEFORPRODUCT_ID) SUBSTITUTEFORPRODUCT_ID,\r\n" + 
                        "          decode(I.SUBSTITUTEFORSIZEDEFINITION_ID, DS.SIZEDEFINITION_LINK_ID, null, I.SUBSTITUTEFORSIZEDEFINITION_ID) SUBSTITUTEFORSIZEDEFINITION_ID,\r\n" + 
                        "          I.ASSIGNDATE, DS.PACKINGNOTE_ID, DS.PRODUCT_LINK_ID, DS.SIZEDEFINITION_LINK_ID, DS.FINISHINGMETHOD_ID\r\n" + 
                        "     from DELIVERYSCAN DS, ISSUEHISTORY I\r\n" + 
                        "    where I.UNIQUEITEM_LINK_ID = DS.UNIQUEITEM_LINK_ID\r\n" + 
                        "      and I.CUSTOMER_LINK_ID = DS.CUSTOMER_LINK_ID\r\n" + 
                        "      and (I.SUBSTITUTEFORPRODUCT_ID != DS.PRODUCT_LINK_ID or I.SUBSTITUTEFORSIZEDEFINITION_ID != DS.SIZEDEFINITION_LINK_ID)\r\n" + 
                        "      and exists (select 1 from UNIQUEITEM_LINK UI where DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_LINK_ID)) SUBST\r\n" + 
                        "    \t on (PACKINGNOTELINE.PACKINGNOTE_ID = SUBST.PACKINGNOTE_ID and\r\n" + 
                        "      PACKINGNOTELINE.PRODUCT_ID = SUBST.PRODUCT_LINK_ID and\r\n" + 
                        "      PACKINGNOTELINE.SIZEDEFINITION_ID = SUBST.SIZEDEFINITION_LINK_ID and\r\n" + 
                        "      PACKINGNOTELINE.FINISHINGMETHOD_ID = SUBST.FINISHINGMETHOD_ID and\r\n" + 
                        "      SUBST.ASSIGNDATE <= PACKINGNOTELINE.CREATIONTIMESTAMP) "
                        :"");
            
            
            // PRODUCT and PRODUCTGROUP are joined only when filtering by activity. Their join
            // conditions are added in the where clause at the end.
            sqlStatement = sqlStatement + (isInvoicedPerActivity ? " ,PRODUCT P ," + "PRODUCTGROUP PG " : " ");
            
            sqlStatement = sqlStatement + ", DISTRIBUTIONPOINT DIP where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and exists (select 1 from DEPARTMENT D where D.DEPARTMENT_ID = DIP.DEPARTMENT_ID and D.CUSTOMER_ID = ?) and PN.STATUS_ID = ? and ";
            sqlStatement = sqlStatement + (invoiceBU > 0 ? "PN.INVOICEBUSINESSUNIT_ID = ? and " : "") + "PN.DELIVERYDATE >= ? and PN.DELIVERYDATE <= ? and ";
            sqlStatement = sqlStatement + "PN.ORIGIN not in (?, ?, ?, ?, ?) ";
            // The straight-even-return filter only applies when checkStraightEvenReturn is set.
            // For invoice type 1 the flag must match exactly. Other types also accept notes with
            // no route control, or whose route control has INVOICESGENERATED = 3.
            if (checkStraightEvenReturn)
                if (invoiceType == 1) {
                    sqlStatement = sqlStatement + " and PN.STRAIGHTEVENRETURN = ? ";
                } else {
                    sqlStatement = sqlStatement + " and (PN.STRAIGHTEVENRETURN = ? or nvl(PN.ROUTECONTROL_ID, 0) = 0 or exists (select * from ROUTECONTROL RC where RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID and RC.INVOICESGENERATED = 3)) ";
                }
            if (isInvoicedPerActivity) {
                sqlStatement = sqlStatement + " and PACKINGNOTELINE.PRODUCT_ID  = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and \n" +
                        "PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size());
            }
            sqlStatement = sqlStatement + " order by PN.PACKINGNOTE_ID, PACKINGNOTELINE.PACKINGNOTELINE_ID ";

            // Without forecasting, the selected packing notes are locked until the surrounding
            // transaction ends, so concurrent invoicing cannot pick up the same notes.
            if(!tgForecastGen) {
            	sqlStatement = sqlStatement + " for update of PN.PACKINGNOTE_ID"; 
            }
            			
            stmt = con.prepareStatement(sqlStatement); 
            
            // parameters are bound in the order their placeholders appear in the statement
            int index = 1;
            if(hasTextileControlling()) {
	            // Placeholders are bound strictly in textual order, so this block must come first:
	            // the textile-controlling subquery sits in the select list, ahead of every
	            // placeholder in the from and where clauses. It binds customer, size star, and the
	            // current date twice, for DATEACTIVE and DATEINACTIVE.
	            stmt.setLong(index++, customerID);
	            stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
	            stmt.setDate(index++, currentDate);
	            stmt.setDate(index++, currentDate);
            }
            // The first set of activity IDs fills the weighing-category filter inside the
            // PACKINGNOTECONTAINER join condition. That join comes before the where clause, so
            // these values must be bound before the customer and status placeholders.
            if (isInvoicedPerActivity) {
                Iterator cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                }
            }
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, statusID);
            if (invoiceBU > 0) {
                stmt.setLong(index++, invoiceBU);
            }
            stmt.setDate(index++, fromDate);
            stmt.setDate(index++, toDate);
                  
           
            // These five values fill the "PN.ORIGIN not in (?, ?, ?, ?, ?)" list. Changing how
            // many are bound here without changing the list shifts every placeholder after it.
            stmt.setInt(index++, 5);
            stmt.setInt(index++, 6);
            stmt.setInt(index++, 11);
            stmt.setInt(index++, 12);
            stmt.setInt(index++, 13);
           
            if (checkStraightEvenReturn){
                // The flag is stored as "Y" or "N". This is its only placeholder, and it sits just
                // before the trailing activity filter.
                stmt.setString(index++, straightEvenReturn ? "Y" : "N");
            }
            // The same activity IDs are bound a second time for the product-group filter at the
            // end of the where clause. A customer with 3 activities therefore uses 6 placeholders
            // in this statement.
            if (isInvoicedPerActivity){
                Iterator cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                }
            }
            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();
            al = getNotInvoicedNotesAllFromRS(rs);
            rs.close();
            stmt.close();
              
            // The second query returns note-level and container-level rows only. Line, content and
            // substitute columns are padded with null or 0 so its column layout matches the first
            // query's select list position by position. The same reader,
            // getNotInvoicedNotesAllFromRS, parses both results, so any column added to the first
            // query needs a matching filler here.
            sqlStatement = "select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, " +
                    "PN.FREEOFCHARGEREASON_ID, PN.ORIGIN, null, null, null, null,  0, 0, 0, 0, 0, 0, 0 , null, null, null, 0, PNC.PACKINGNOTECONTAINER_ID, PNC.SEQUENCENUMBER, PNC.CONTAINERTYPE_ID, " +
                    "PNC.CONTAINER_ID, PNC.WEIGHINGCATEGORY_ID, PNC.TAREWEIGHT, PNC.GROSSWEIGHT, PNC.SOILPORTION, " +
                    "PNC.WEIGHTDECIMALS, PNC.WEIGHINGSEQUENCENR, PNC.WEIGHINGTIMESTAMP, PNC.AMOUNT, PNC.PRICE, PNC.TAXGROUPCODE, 0,0, 0, null, null, PN.PROCESSBUSINESSUNIT_ID, 0, 0 ,0, 0, 0, 0, 0, 0, 0, 0, null from PACKINGNOTE PN left outer join PACKINGNOTECONTAINER PNC on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID";
            sqlStatement = sqlStatement + ", DISTRIBUTIONPOINT DIP where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and exists (select 1 from DEPARTMENT D where D.DEPARTMENT_ID = DIP.DEPARTMENT_ID and D.CUSTOMER_ID = ?) and PN.STATUS_ID = ? and ";
            sqlStatement = sqlStatement + (invoiceBU > 0 ? " PN.INVOICEBUSINESSUNIT_ID = ? and " : "") + "PN.DELIVERYDATE >= ? and PN.DELIVERYDATE <= ? and ";
            if(!tgForecastGen) {
            	sqlStatement = sqlStatement + " nvl(PNC.INVOICEHEADER_ID, 0) = 0 and ";
            }
            // This query excludes only origins 5, 6 and 13, while the first query also excludes 11
            // and 12. Notes of origin 11 or 12 can therefore still arrive through their
            // containers.
            sqlStatement = sqlStatement + "PN.ORIGIN != 5 and PN.ORIGIN != 6 and PN.ORIGIN != 13 ";
            if (checkStraightEvenReturn)
                if (invoiceType == 1)
                    sqlStatement = sqlStatement + " and PN.STRAIGHTEVENRETURN = ? ";
                else
                    sqlStatement = sqlStatement + " and (PN.STRAIGHTEVENRETURN = ? or nvl(PN.ROUTECONTROL_ID, 0) = 0 or exists (select * from ROUTECONTROL RC where RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID and RC.INVOICESGENERATED = 3)) ";

            sqlStatement = sqlStatement +  ((isInvoicedPerActivity) ? " and exists ( select 1 \n from WEIGHINGCATEGORY WC \n" +
                    "   where PNC.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID and  \n" +
                    "         WC.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) + " )" : " ");
            sqlStatement = sqlStatement + " order by PN.PACKINGNOTE_ID ";
            if(!tgForecastGen) {
            	sqlStatement = sqlStatement + "for update of PN.PACKINGNOTE_ID"; 
            }     
            stmt = con.prepareStatement(sqlStatement);

            // This statement has no textile-controlling placeholders. Binding restarts with
            // customer and status, and the activity IDs are bound once, for the container filter
            // near the end.
            index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, statusID);
           
                       
            if (invoiceBU > 0) {
                stmt.setLong(index++, invoiceBU);
            }
            stmt.setDate(index++, fromDate);
            stmt.setDate(index++, toDate);
           
            if (checkStraightEvenReturn){
                stmt.setString(index++, straightEvenReturn ? "Y" : "N" );
            }
            if (isInvoicedPerActivity){
                Iterator cua = customerActivities.iterator();
                while (cua.hasNext()) {
                    stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                }
            }
            rs = stmt.executeQuery();
            // Rows from the container-only query are added to those of the first query. Duplicates
            // are removed only at the end.
            al.addAll(getNotInvoicedNotesAllFromRS(rs));
            // A failure while closing here is logged but does not abort the lookup. The finally
            // block closes rs and stmt again.
            try {
            	DbUtils.close(rs, stmt);
            } catch (Exception exc) {
            	ExceptionHandlerServer.handleWithLogOnly(exc, exc.getMessage());
            }

            if (addCorrectionTickets) {
                // The correction-ticket query picks up notes of origin 3, bound below, whose
                // delivery date is before fromDate. Uninvoiced corrections from earlier periods
                // are thus included. Its select list must keep the same column order as the first
                // query.
                sqlStatement = "select /*+index(PN XSPEEDPACKINGNOTE)*/ PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID, DIP.COSTCENTER_ID, PN.NOTENUMBER, PN.NUMBEROFGARMENTSINLOCKER, PN.NUMBEROFLOCKERS, " +
                        "PN.FREEOFCHARGEREASON_ID, PN.ORIGIN, PACKINGNOTELINE.PACKINGNOTELINE_ID, PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, " +
                        " PACKINGNOTELINE.DELIVEREDAMOUNT, PACKINGNOTELINE.REPLACEMENTQTY, PACKINGNOTELINE.AUTOREPLACEMENTQTY, PACKINGNOTELINE.NOCHARGEFIRSTISSUE, PACKINGNOTELINE.NOCHARGEACTIVESEASON, " +
                        "PACKINGNOTELINE.deliveredCogQty, PACKINGNOTELINE.NOCHARGEFIRSTISSUECOG , PNLC.PRODUCT_ID, PNLC.SIZEDEFINITION_ID, PNLC.FINISHINGMETHOD_ID, PNLC.QUANTITY, " +
                        "PNC.PACKINGNOTECONTAINER_ID, PNC.SEQUENCENUMBER, PNC.CONTAINERTYPE_ID, PNC.CONTAINER_ID, PNC.WEIGHINGCATEGORY_ID, PNC.TAREWEIGHT, PNC.GROSSWEIGHT, PNC.SOILPORTION, " +
                        "PNC.WEIGHTDECIMALS, PNC.WEIGHINGSEQUENCENR, PNC.WEIGHINGTIMESTAMP, PNC.AMOUNT, PNC.PRICE, PNC.TAXGROUPCODE, PACKINGNOTELINE.NODELIVERYAMOUNT," +
                        "PACKINGNOTELINE.NOCHARGEPREVREJECTED, PACKINGNOTELINE.NOCHARGEPREVSHORTAGE, null, null, PN.PROCESSBUSINESSUNIT_ID, PACKINGNOTELINE.DELIVEREDEXCLEXCESSQTY, PACKINGNOTELINE.HEAVYSOILQTY " + 
                        ((hasTextileControlling()) ? 
                        ",( select 1\n" + 
                        "from  nobudgetdepartment nb, productlistpercustomer plpc\n" + 
                        "where DEP.department_id = nb.department_id \n" + 
                        "and nb.customerbudgetdefinition_id = plpc.customerbudgetdefinition_id\n" + 
                        "and plpc.product_id = PACKINGNOTELINE.product_id\n" + 
                        "and plpc.finishingmethod_id = PACKINGNOTELINE.finishingmethod_id\n" + 
                        "and plpc.customer_id = DEP.CUSTOMER_ID\n" + 
                        "and (plpc.sizedefinition_id = PACKINGNOTELINE.sizedefinition_id or plpc.sizedefinition_id = ? )" + 
                        "and plpc.DATEACTIVE <= ?\n" + 
                        "and plpc.DATEINACTIVE > ?\n" + 
                        " )" 
                        : ",0 ") + 
                        ", PACKINGNOTELINE.QTYSOLD, PACKINGNOTELINE.QTYFREECLEANCHANGE, PACKINGNOTELINE.NODELIVERYAMOUNTCOG, PACKINGNOTELINE.NOCHARGEGDDELIVERYFORPOOL, " +
                        "PACKINGNOTELINE.NOCHARGEGDDELIVERYFORPOOLCOG , PACKINGNOTELINE.CLEANLOADQTY, PN.REFERENCENUMBER " +
                        "from PACKINGNOTE PN left outer join PACKINGNOTECONTAINER PNC on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID, " +
                        "DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, " +
                        ((isInvoicedPerActivity) ? " PRODUCT P, PRODUCTGROUP PG, " : " ") +
                        " PACKINGNOTELINE left outer join PACKINGNOTELINECONTENT PNLC on PACKINGNOTELINE.Packingnoteline_Id = PNLC.PACKINGNOTELINE_ID " +
                        "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ? and PN.STATUS_ID = ? and " +
                        ((invoiceBU > 0) ? "PN.INVOICEBUSINESSUNIT_ID = ? and " : "") +
                        "PN.ORIGIN = ? and PN.DELIVERYDATE < ? and nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0 and nvl(PNC.INVOICEHEADER_ID, 0) = 0 and PN.ORIGIN != 5 and PN.ORIGIN != " +
                        "6 and PN.ORIGIN != 13 " +
                        ((isInvoicedPerActivity) ? " and PACKINGNOTELINE.PRODUCT_ID  = P.PRODUCT_ID and" +
                                " PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and \n" +
                                "PG.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) : " ") +
                        " and PACKINGNOTELINE.PACKINGNOTE_ID = PN.Packingnote_Id order by PN.PACKINGNOTE_ID, PACKINGNOTELINE.Packingnoteline_Id for update of PN.PACKINGNOTE_ID";
                stmtc = con.prepareStatement(sqlStatement);
                index = 1;
                // Unlike the first query, this block binds no customer ID because the subquery
                // reads DEP.CUSTOMER_ID. The order is size star, date, date, then the where
                // clause.
                if(hasTextileControlling()) {
	                stmtc.setLong(index++, pdSizeDefinition.getSizeStarID());
		            stmtc.setDate(index++, currentDate);
		            stmtc.setDate(index++, currentDate);
                }
                stmtc.setLong(index++, customerID);
                stmtc.setLong(index++, statusID);
                if (invoiceBU > 0) {
                    stmtc.setLong(index++, invoiceBU);
                }
                // This 3 fills "PN.ORIGIN = ?". fromDate is then bound to "PN.DELIVERYDATE < ?",
                // so the lookup runs strictly before the requested range.
                stmtc.setInt(index++, 3);
                stmtc.setDate(index++, fromDate);
                if (isInvoicedPerActivity) {
                    Iterator cua = customerActivities.iterator();
                    while (cua.hasNext()) {
                        stmtc.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
                    }
                }

                rsc = stmtc.executeQuery();
                al.addAll(getNotInvoicedNotesAllFromRS(rsc));
            }
            // remove duplicate notes collected by the separate queries
            HashSet hs = new HashSet();
            hs.addAll(al);
            al.clear();
            al.addAll(hs);
            return al;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // Everything is closed in finally so the cursors are released on every path. The
            // connection belongs to the surrounding Transaction and stays open.
            try {
                DbUtils.close(rs);
                if(rsc!=null) {
                	rsc.close();
                }
                DbUtils.close(stmt);
                if(stmtc!=null) {
                	stmtc.close();
                }
                
            } catch (Exception e) {
            	ExceptionHandlerServer.handle(e);
            }
        }
    }
}
