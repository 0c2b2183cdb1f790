package obvatia.dal.scan;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.InterfaceIndaut;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem>
{
    /**
     * Sentinel returned when no return date can be determined. Callers get this fixed 1900 value
     * instead of null.
     */
    private static final Timestamp DEFAULT_TIMESTAMP = Timestamp.valueOf("1900-01-01 12:00:00");

    /**
     * Creates and stores the item's web service transaction only if the owning customer's internet
     * options have ordergarments = 'Y'. Returns the generated key from genericCreate. Returns -1
     * when no customer row allows it, or when an exception has been passed to the handler.
     */
    public long createWebServiceTransaction(UniqueItem uniqueItem, String action, long scanID) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            con = Transaction.getConnection();

            String sqlStatement = "";

            // Without a customer on the item, the customer is found from the database. Non-pool
            // items go through wearer employment and wearer. Pool items go through distribution
            // point and department.
            if (uniqueItem.getCustomer() == null)
            {
                if (uniqueItem instanceof UniqueItemNonPool)
                {
                    sqlStatement = "select cio.ordergarments from customerinternetoptions cio, uniqueitemnonpool uip, weareremployment we, wearer w " +
                            "where we.weareremployment_id=uip.weareremployment_id and we.wearer_id=w.wearer_id and cio.customer_id=w.customer_id " +
                            "and uip.uniqueitem_id = ?";

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, uniqueItem.getID());
                    rs = stmt.executeQuery();
                }
                else if (uniqueItem instanceof UniqueItemPool)
                {
                    sqlStatement = "select cio.ordergarments from customerinternetoptions cio, uniqueitem ui, distributionpoint dip, department dept " +
                            "where ui.distributionpoint_id=dip.distributionpoint_id and dip.department_id=dept.department_id and dept.customer_id=cio.customer_id " +
                            "and ui.uniqueitem_id = ?";

                    stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, uniqueItem.getID());
                    rs = stmt.executeQuery();

                    // This fallback applies only to pool items. If the distribution point chain
                    // yields no row, the item's relatedcustomer_id is used instead.
                    if (!rs.next())
                    {
                        // The first statement is closed before the variable is reassigned, so it
                        // is not left open. Its result set closes with it.
                        DbUtils.close(stmt);

                        sqlStatement = "select cio.ordergarments from customerinternetoptions cio, uniqueitem ui " +
                                "where ui.relatedcustomer_id=cio.customer_id and ui.uniqueitem_id = ?";

                        stmt = con.prepareStatement(sqlStatement);
                        stmt.setLong(1, uniqueItem.getID());
                        rs = stmt.executeQuery();
                    }
                    else
                    {
                        // the check above consumed the first row, so read the result again from the start
                        rs = stmt.executeQuery();
                    }
                }
            }
            else
            {
                // A customer already set on the item takes precedence over any database lookup.
                sqlStatement = "select cio.ordergarments from customerinternetoptions cio where cio.customer_id= ?";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, uniqueItem.getCustomer().getID());
                rs = stmt.executeQuery();
            }

            // a transaction is only created when a customer row allows ordering garments
            while ((rs != null) && (rs.next()))
            {
                if ("Y".equals(rs.getString(1)))
                {
                    uniqueItem.createWebServiceTransaction(action, scanID);
                    return genericCreate(uniqueItem.getWebServiceTransaction());
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // The caller cannot tell from this value alone whether the customer does not order
        // garments or an error was handled.
        return -1;
    }

    

    /**
     * Counts the modifications linked to the item. When checkOnStockWithStandardSize is true, only
     * modifications with stockwithstandardsize = 'N' are counted. Returns 0 when nothing matches
     * or an error is handled.
     */
    public int getNumberOfModifications(long uniqueItemID, boolean checkOnStockWithStandardSize) throws ServerArchipelException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int numberOfModifications = 0;

        try
        {
            con = Transaction.getConnection();

            String sqlStatement = "select count(*) from uniqueitemmodification uim, modification m " +
                    "where uim.uniqueitem_id = ? " +
                    "      and m.modification_id = uim.modification_id " +
                    (checkOnStockWithStandardSize ? " and m.stockwithstandardsize = 'N' " : " ") +
                    " ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();

            if (rs.next())
            {
                numberOfModifications = rs.getInt(1);

                // Guards against a null count so the method always returns a number, never a
                // driver default.
                if (rs.wasNull())
                {
                    numberOfModifications = 0;
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return numberOfModifications;
    }

    /**
     * Reads the values saved in the session before the current scan. If the old last scan and the
     * old last in-scan fall on the same date, that in-scan timestamp is the return date. Otherwise
     * the saved returnFromCustomerDateOld is used, or DEFAULT_TIMESTAMP if none is stored.
     */
    private Timestamp getReturnFromCustomerDate() {
        Timestamp lastScanDateOld = (Timestamp)getSessionVariable("lastScanDateOld");
        Timestamp lastInScanDateOld = (Timestamp)getSessionVariable("lastInScanDateOld");

        // If the previous last scan date and the previous last in-scan date are the same day,
        // the last in-scan date is used as return date.
        if (lastScanDateOld != null && lastInScanDateOld != null)
        {
            if (ABSDateUtils.compareSQLDates(lastScanDateOld, lastInScanDateOld) == 0)
            {
                return lastInScanDateOld;
            }
        }

        Timestamp returnFromCustomerDateOld = (Timestamp) getSessionVariable("returnFromCustomerDateOld", DEFAULT_TIMESTAMP);

        return returnFromCustomerDateOld;
    }

    /**
     * Finds the latest route driving date strictly before statusChangeDateOld. Only stops of the
     * wearer's customer in the listed statuses count. The route stop's delivery point must be
     * absent or match the distribution point's. The route's driving day must be a customer
     * delivery day of merchandise type 2 that is not also a delivery day of the department.
     */
    private Timestamp getReturnFromCustomerDateOld(long uniqueitemId, Timestamp statusChangeDateOld) throws ServerArchipelException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            conn = Transaction.getConnection();

            String statement = "select max(RC.DRIVINGDATE) \n" +
                "  from ROUTECONTROL RC, UNIQUEITEMNONPOOL U, DISTRIBUTIONPOINT DIS, STOP S \n" +
                "  left outer join ROUTESTOP RS \n" +
                "    on S.ROUTESTOP_ID = RS.ROUTESTOP_ID, WEAREREMPLOYMENT WE, WEARER W \n" +
                " where U.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \n" +
                "   and WE.WEARER_ID = W.WEARER_ID \n" +
                "   and W.CUSTOMER_ID = S.CUSTOMER_LINK_ID \n" +
                "   and S.STATUS in (0,3,4) \n" +
                "   and WE.DISTRIBUTIONPOINT_ID = DIS.DISTRIBUTIONPOINT_ID \n" +
                "   and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID \n" +
                "   and (nvl(S.ROUTESTOP_ID, 0) = 0 or nvl(RS.DELIVERYPOINT_ID, 0) = 0" +
                " or DIS.DELIVERYPOINT_ID = RS.DELIVERYPOINT_ID) \n" +
                "   and (select R.DRIVINGDAY_ID from ROUTE R where R.ROUTE_ID = RS.ROUTE_ID) in \n" +
                "       ((select CDD.DAY_ID \n" +
                "           from CUSTOMERDELIVERYDAY CDD \n" +
                "          where CDD.CUSTOMER_ID = S.CUSTOMER_LINK_ID \n" +
                "            and CDD.TYPEOFMERCHADISE = 2) minus \n" +
                "        (select DD.DAY_ID \n" +
                "           from DELIVERYDAY DD \n" +
                "          where DD.DEPARTMENT_ID = DIS.DEPARTMENT_ID)) \n" +
                "   and U.UNIQUEITEM_ID = ? \n" +
                "   and RC.DRIVINGDATE < ? ";
            stmt = conn.prepareStatement(statement);
            // Parameter order follows the placeholders: the item id first, then the upper bound on
            // the driving date.
            int idx = 1;
            stmt.setLong(idx++, uniqueitemId);
            stmt.setTimestamp(idx++, statusChangeDateOld);
            rs = stmt.executeQuery();

            // max() always returns one row, so a null value (no matching stop) falls back to
            // DEFAULT_TIMESTAMP.
            if (rs.next())
                return (rs.getTimestamp(1)!= null ? rs.getTimestamp(1) : DEFAULT_TIMESTAMP);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return DEFAULT_TIMESTAMP;
    }
    
    /**
     * Writes one export line per unique item of businessunits in the given plant. specialSizeId is
     * the size used when no customer product list entry exists for the item's own size. Returns
     * the number of lines written. On an error this is the count up to that point, since the
     * exception is only logged.
     */
    public long getUniqueItemsForExportToIndaut(long plantId, long specialSizeId, OutputStreamWriter osw)
        throws ServerArchipelException, IOException
    {
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        ResultSet rs3 = null;
        long count = 0;
	UniqueItemNonPool ui = null;
        WearerEmployment we = null;
        Wearer w = null;
        UniqueItemFixedInfo uif = null;
        Product pr = null;
        SizeDefinition sz = null;
        QualityGrade qg = null;
        Stay sy = null;
        Status st = null;
        Locker l = null;
        Scan sc = null;
        WashingProcess wp = null;
        // Computed once, so every row and every flag lookup in this export uses the same day, even
        // if the run crosses midnight.
        Date date = Date.valueOf(LocalDate.now());

        try
        {
            Connection con = Transaction.getConnection();

            String sqlStatement =
                    "select u.uniqueitem_id,u.primaryid ,coalesce(cu.customernumber,cu2.customernumber), w.wearernumber," +
                    "\t\t\t\tuif.purchasedate, uif.firstissuedate, uif.lastissuedate, pr.code, sz.code, \n" +
                    "        (select m.code\n" +
                    "           from uniqueitemmodification um, modification m\n" +
                    "           where um.uniqueitem_id=u.uniqueitem_id\n" +
                    "                 and um.modification_id=m.modification_id\n" +
                    "                 and um.sequencenumber = (select max(uniqueitemmodification.sequencenumber)\n" +
                    "                                           from uniqueitemmodification \n" +
                    "                                           where uniqueitemmodification.uniqueitem_id=u.uniqueitem_id)),\n" +
                    "        u.customerowned, uif.lastonstockdate, un.washesthisissue,\n" +
                    "\t\t\t\t (select wash2.code\n" +
                    "         from washingprocess wash2\n" +
                    "         where wash2.washingprocess_id =  pr.washingprocess_id),\n" +
                    "        coalesce((select wash.code\n" +
                    "           from productlistpercustomer plpc,washingprocess wash\n" +
                    "           where plpc.washingprocess_id=wash.washingprocess_id \n" +
                    "                 and plpc.product_id=u.product_id \n" +
                    "                 and plpc.sizedefinition_id=u.sizedefinition_id \n" +
                    "\t\t\t\t\t\t\t\t\tand plpc.finishingmethod_id = u.finishingmethod_id \n" +
                    "                 and plpc.dateactive <= ? \n" +
                    "                 and plpc.dateinactive > ? \n" +
                    "                 and (plpc.customer_id=cu.customer_id or plpc.customer_id=cu2.customer_id)), \n" +
                    "           (select wash.code\n" +
                    "           from productlistpercustomer plpc,washingprocess wash\n" +
                    "           where plpc.washingprocess_id=wash.washingprocess_id \n" +
                    "                 and plpc.product_id=u.product_id \n" +
                    "                 and plpc.sizedefinition_id= ? \n" +
                    "                 and plpc.finishingmethod_id = u.finishingmethod_id \n" +
                    "                 and plpc.dateactive <= ? \n" +
                    "                 and plpc.dateinactive > ? \n" +
                    "                 and (plpc.customer_id=cu.customer_id or plpc.customer_id=cu2.customer_id))), \n" +
                    "        un.repairsthisissue, u.repairstotal, u.washestotal+un.washesthisissue ,\n" +
                    "        u.rewashtotal+un.rewashthisissue, qg.code, sy.staynr, st.code,\n" +
                    "        u.lastinscandate,u.lastscandate,\n" +
                    "        uif.enddatefullrent, l.bank, l.locker, u.timestamp," +
                    "case  \n" +
                    "                                                             when nvl(u.relatedcustomer_id, 0) = 0 then 'N'\n" +
                    "                                                             else 'Y'\n" +
                    "                                                           end,\n" +
                    "        coalesce(dep.departmentnumber,dep2.departmentnumber)" +
                    "                                                     \n" +
                    "from uniqueitem u left outer join (uniqueitemnonpool un left outer join (weareremployment we \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tjoin wearer w on w.wearer_id=we.wearer_id \n" +
                    "                                                                   join  distributionpoint dp on we.distributionpoint_id=dp.distributionpoint_id\n" +
                    "                                                                   left outer join locker l on l.locker_id=we.locker_id\n" +
                    "                                                                   join  department dep on dp.department_id=dep.department_id\n" +
                    "                                                                   join  customer cu on dep.customer_id=cu.customer_id)\n" +
                    "                                 on we.weareremployment_id=un.weareremployment_id)\n" +
                    "                      on un.uniqueitem_id=u.uniqueitem_id\n" +
                    "                   left outer join (distributionpoint dp2 join  department dep2 on dp2.department_id=dep2.department_id\n" +
                    "                                                          join  customer cu2 on dep2.customer_id=cu2.customer_id)\n" +
                    "                      on u.distributionpoint_id=dp2.distributionpoint_id\n" +
                    "                   left outer join uniqueitemfixedinfo uif left outer join qualitygrade qg on uif.qualitygrade_id=qg.qualitygrade_id\n" +
                    "                      on uif.uniqueitem_id=u.uniqueitem_id," +
                    "\n" +
                    "      product pr, sizedefinition sz, stay sy, status st, businessunit bu\n" +
                    "where u.product_id=pr.product_id\n" +
                    "  and u.sizedefinition_id=sz.sizedefinition_id\n" +
                    "  and u.stay_id= sy.stay_id\n" +
                    "  and u.status_id=st.status_id\n" +
                    "  and u.businessunit_id=bu.businessunit_id\n" +
                    "  and bu.plant_id = ?";

            String sqlScan = "select sc.scantimestamp\n" +
                    "from scan sc, uniqueitem u\n" +
                    "where sc.primaryid =u.primaryid\n" +
                    "and sc.transactiontype_id = ? \n" +     
                    "and u.uniqueitem_id = ?\n" +
                    "order by sc.scantimestamp desc";
            
            String sqlFlag = "select f.code\n" + 
                    "           from uniqueitemflag uf,flag f\n" + 
                    "           where uf.uniqueitem_id= ?  \n" + 
                    "                and f.flag_id=uf.flag_id\n" + 
                    "                and uf.startdate <= ? \n" + 
                    "            order by f.priority ,f.code";            

            stmt = con.prepareStatement(sqlStatement);
            stmt2 = con.prepareStatement(sqlScan);
            stmt3= con.prepareStatement(sqlFlag);

            // Bind order mirrors the placeholders. Parameters 1 and 2 set the active window for
            // the item's own size. Parameter 3 is the fallback size, and 4 and 5 set its active
            // window. Parameter 6 is the plant.
            stmt.setDate(1, date);
            stmt.setDate(2, date);
            stmt.setLong(3, specialSizeId);
            stmt.setDate(4, date);
            stmt.setDate(5, date);
            stmt.setLong(6, plantId);

            rs = stmt.executeQuery();
            String lineUniqueitem;

            while (rs.next())
            {
		int idx = 1;
                // Columns are read strictly by position. Adding or moving a select column shifts
                // every later read.
                ui=new UniqueItemNonPool(rs.getLong(idx++));
                ui.setPrimaryID(rs.getString(idx++));
                ui.setResidualValue(rs.getLong(idx++)); // watch out: carries the customer number
                we=new WearerEmployment();
                w=new Wearer();
                w.setWearerNumber(rs.getLong(idx++));
                we.setWearer(w);
                uif=new UniqueItemFixedInfo();
                uif.setPurchaseDate(rs.getDate(idx++));
                uif.setFirstIssueDate(rs.getDate(idx++));
                uif.setLastIssueDate(rs.getDate(idx++));
                pr=new Product();
                pr.setCode(rs.getString(idx++));
                sz=new SizeDefinition();
                sz.setCode(rs.getString(idx++));
                // Holds the code of the item's modification with the highest sequence number.
                ui.setBatchNumber(rs.getString(idx++));
                ui.setCustomerOwned("Y".equals(rs.getString(idx++)));
                uif.setLastOnStockDate(rs.getDate(idx++));
                ui.setWashesThisIssue(rs.getInt(idx++));
                wp = new WashingProcess();
                // The product's own washing process code. It is kept for the fallback below.
                String washingProcessCode = rs.getString(idx++);
                wp.setCode(washingProcessCode);
                pr.setWashingProcess(wp);
                // The customer-specific washing code takes precedence. When neither product list
                // lookup yields one, the product's washing code is used instead.
                ui.setSecondaryID(rs.getString(idx++)); 
                if (rs.wasNull()) {
                    ui.setSecondaryID(washingProcessCode);
                }
                ui.setRepairsThisIssue(rs.getInt(idx++));
                ui.setRepairsTotal(rs.getInt(idx++));
                // Holds total washes including the current issue, summed in SQL. The next column
                // likewise adds the current-issue rewashes.
                ui.setWashesTotal(rs.getInt(idx++));
                ui.setRewashTotal(rs.getInt(idx++));
                qg=new QualityGrade();
                qg.setCode(rs.getString(idx++));
                uif.setQualityGrade(qg);
                sy=new Stay();
                sy.setStayNr(rs.getInt(idx++));
                ui.setStay(sy);
                st=new Status();
                st.setCode(rs.getString(idx++));

                ui.setStatus(st);
                ui.setLastInScanDate(rs.getTimestamp(idx++));
                ui.setLastScanDate(rs.getTimestamp(idx++));
                uif.setEndDateFullRent(rs.getDate(idx++));
                l = new Locker();
                l.setBank(rs.getString(idx++));
                l.setLocker(rs.getString(idx++));
                we.setLocker(l);
                ui.setTimestamp(rs.getTimestamp(idx++));
                // Holds the 'Y'/'N' flag for whether the item has a related customer.
                uif.setRemark(rs.getString(idx++));
                // Holds the department number, taken from the wearer's department or else the
                // item's distribution point department.
                uif.setWearerInventoryCreditID(rs.getLong(idx++));

                ui.setWearerEmployment(we);
                ui.setSizeDefinition(sz);
                ui.setProduct(pr);
                ui.setUniqueItemFixedInfo(uif);
                
                // Parameter 1 is the fixed transaction type id the scans are filtered on, and
                // parameter 2 is the item. Both statements are prepared once and rebound for every
                // item.
                stmt2.setLong(1, 2L);
                stmt2.setLong(2, ui.getID());

                rs2 = stmt2.executeQuery();

                // Filling the Emblem array (only the 5 most recent scans).

                ArrayList scans = new ArrayList();
                int i = 0;
                // The query is ordered newest first, so the list holds at most the five latest
                // scan timestamps. rs2.next() runs before the count check, so one extra row is
                // read and discarded once five are collected.
                while (rs2.next() && i < 5)
                {
                    sc= new Scan();
                    sc.setScanTimestamp(rs2.getTimestamp(1));
                    i++;
                    scans.add(sc);
                }
                ui.setAllEmblems(scans);
                
                // the first active flag code is stored as deposit stock location
                stmt3.setLong(1,ui.getID());
                stmt3.setDate(2, date);
                rs3=stmt3.executeQuery();
                if (rs3.next()){
                    ui.setDepositStockLocation(rs3.getString(1));
                }
                
                lineUniqueitem=InterfaceIndaut.getLineFromUniqueItem(ui);
                
                // Each record ends with CRLF. Flushing per line means lines already written stay
                // in the stream if a later row fails.
                osw.write(lineUniqueitem+"\r\n");
                osw.flush();
                
                count++;
            }
        }
        catch (Exception e)
        {
             // Errors are logged only, not rethrown. The partial count is still returned and the
             // partial file stays as written.
             ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        finally
        {
            // Only the last result sets of stmt2 and stmt3 are closed here. Earlier ones are
            // replaced when their statement is re-executed.
            DbUtils.close(rs, stmt);
            DbUtils.close(rs2, stmt2);    
            DbUtils.close(rs3, stmt3);           
        }

        return count;
    }

    /**
     * Returns the status code of the item. Returns an empty string when the item does not exist or
     * an error is logged.
     */
    public String getStatusForUniqueItem(long id) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            Connection con = Transaction.getConnection();

                String sqlStatement =
                " select s.code\n" +
                "from uniqueitem u,status s\n" +
                "where u.status_id=s.status_id\n" +
                "and u.uniqueitem_id =  ? ";

                stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, id);
                    rs = stmt.executeQuery();

                if (!rs.next())
                    return "";
                return rs.getString(1);

        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return "";
    }
    
}
