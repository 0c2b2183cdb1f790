package obvatia.dal.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQWearer;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class StatusQuoScheduledProcess implements MethodObject {
    ABSResourceBundle res;
    private Session session;
    private PDSQWearer pdSQWearer;     
    private boolean checkInvoicedBU = true;
    private AppServerCache appServerCache;    
    
    private void createSQWearer(StatusQuoHeader sqHeader, int chargeLockersInUse) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();

        PreparedStatement stmtCustomer = null, stmtDip = null, stmtWearer = null, stmtLockerManagement = null;
        ResultSet rsCustomer = null, rsDip = null, rsWearer = null, rsLockerMagement = null;

        long customerID = 0;
        long dipID = 0;
        long wearerFunctionID = 0;
        ArrayList sqWearerList = new ArrayList();
               
        SQWearer auxSQWearer = new SQWearer();
        DistributionPoint auxDip = new DistributionPoint();
        WearerFunction auxWearerFunction = new WearerFunction();
        auxSQWearer.setDistributionPoint(auxDip);
        
        boolean firstWearerOfCustomer = true;
        long wearerID = 0, prevWearerID = -1;
        
        long lockerID = 0;

        Date dateActive = null;
        Date dateInactive = null;        
             
        boolean weHasGarments = true;
        
        long[] lockersPerWearer = new long[5];
        // The in-circulation status ID is looked up once and reused for every customer.
        long statusInCirculationID  = appServerCache.getStatusID("UI", "20", session.getLocale());
        
        int countItemsInCirc = 0 ;
        int custLockerMgChargeRent = 0;
        try {
            // Picks one row per customer: its lowest activity, and the lowest process business
            // unit within that activity. The invoice business unit filter is added only when
            // checkInvoicedBU is set; the second parameter on line 112 must stay in step with it.
            stmtCustomer = conn.prepareStatement("select ca.customer_id, min(ca.processbusinessunit_id), min(ca.invoicebusinessunit_id) " +
                                                 "\tfrom wearer w, customeractivities ca " +
                                                 "\twhere w.customer_id = ca.customer_id and " +
                                                 "\t\t\t\tca.processbusinessunit_id = ? " + (checkInvoicedBU ? " and ca.invoicebusinessunit_id = ? " : "") +
                                                 "\tgroup by ca.customer_id, ca.activity_id, ca.processbusinessunit_id " +
                                                 "\thaving ca.activity_id = (select min(cx.activity_id) " +
                                                 "                           from customeractivities cx " +
                                                 "\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere cx.customer_id = ca.customer_id) and " +
                                                 "\t\t\t\t\tca.processbusinessunit_id = (select min(cy.processbusinessunit_id) " +
                                                 "                                       from customeractivities cy " +
                                                 "\t\t\t\t\t\t\t\t\t\t\t\t\t\t            where cy.customer_id = ca.customer_id and " +
                                                 "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t            cy.activity_id = ca.activity_id)");                                                                                                      
            // One bucket per distinct pair of distribution point and wearer function used by the
            // customer's employments. Its counters are filled from the wearer rows.
            stmtDip = conn.prepareStatement("select distinct we.distributionpoint_id, dip.department_id, we.wearerfunction_id " +
                                            "\tfrom wearer w, weareremployment we, distributionpoint dip " +
                                            "\twhere w.wearer_id = we.wearer_id and " + 
                                            "       we.distributionpoint_id = dip.distributionpoint_id and " + 
                                            "       w.customer_id = ?"); 
                                                                        
           stmtWearer = conn.prepareStatement("select we.distributionpoint_id, we.weareremployment_id, w.wearer_id, " +
                                        "\t\t\t\tw.dateactive, w.dateinactive, l.locker_id, " +
                                        "\t\t\t\tcoalesce((select sum( case wi.circinventory+wi.freeofchargeqty when 0 then 0 else 1 end ) " +
                                        "\t\t\t\t\tfrom wearerinventory wi where wi.weareremployment_id = we.weareremployment_id), 0), " +                                  
                                        "\t\t\t\twe.wearerfunction_id " +
                                        "\t\t\t\t, (select count(nui.nonuniqueitem_id) from nonuniqueitem nui, wearerinventory wi " +
                                        "\t\t\t\t\t  where we.locker_id is not null and  " +
                                        "\t\t\t\t\t\t  \t\tnui.wearerinventory_id = wi.wearerinventory_id and  " +
                                        "\t\t\t\t\t\t\t  \twi.weareremployment_id = we.weareremployment_id) countNUI, " +
                                        "\t\t\t\t  (select count(ui.uniqueitem_id) from uniqueitem ui, uniqueitemnonpool uinp " +
                                        "\t\t\t\t\t  where we.locker_id is not null and " +
                                        "\t\t\t\t\t\t  \t\tui.uniqueitem_id = uinp.uniqueitem_id and " +
                                        "\t\t\t\t\t\t\t  \tuinp.weareremployment_id = we.weareremployment_id and " +
                                        "\t\t\t\t\t\t\t\t  ui.status_id = ?) countUI " +                                            
                                        "\tfrom weareremployment we left outer join locker l on we.locker_id = l.locker_id " + 
                                        "       , wearer w " +                                        
                                        "\twhere we.wearer_id = w.wearer_id and  " +
                                        "\t\t\t\tw.customer_id = ? " +
                                        "\torder by w.wearer_id, we.sequencenumber");
                                                    
             // The first row is used. A customer with no row keeps chargerent 0.
             stmtLockerManagement = conn.prepareStatement("select clm.chargerent from customerlockermanagement clm where clm.customer_id = ?");
                                        
            stmtCustomer.setLong(1, sqHeader.getProcessBusinessUnit().getID());
            if (checkInvoicedBU)
                stmtCustomer.setLong(2, sqHeader.getInvoiceBusinessUnit().getID());
            
            rsCustomer = stmtCustomer.executeQuery();
            while (rsCustomer.next()) { //customer
                firstWearerOfCustomer = true;
                // The list is cleared per customer, so buckets saved for one customer never carry
                // into the next.
                sqWearerList.clear();
                customerID = rsCustomer.getLong(1);                
                custLockerMgChargeRent = 0;
                stmtLockerManagement.setLong(1,customerID);
                rsLockerMagement = stmtLockerManagement.executeQuery();
                if (rsLockerMagement.next()) 
                     custLockerMgChargeRent = rsLockerMagement.getInt(1);//if custLockerMgChargeRent == 3  chargeLockersInUse= number of items
                                
                stmtDip.setLong(1, customerID);
                rsDip = stmtDip.executeQuery();                                
                                
                while (rsDip.next()) { //distribution point
                    SQWearer sqWearer = new SQWearer();
                    sqWearer.setCustomer(new Customer(customerID));
                    sqWearer.setDistributionPoint(new DistributionPoint(rsDip.getLong(1)));
                    sqWearer.setDepartment(new Department(rsDip.getLong(2)));
                    wearerFunctionID = rsDip.getLong(3);
                    // wasNull refers to the getLong just before it, so a null function leaves the
                    // wearer function unset rather than ID 0.
                    if (!rsDip.wasNull())
                        sqWearer.setWearerFunction(new WearerFunction(rsDip.getLong(3)));                        
                    sqWearer.setStatusQuoHeader(sqHeader);
                    sqWearerList.add(sqWearer);
                }                

                Collections.sort(sqWearerList, new SQWearerComparator());
 
                // The parameter order follows the query text: the status in the subquery comes
                // before the customer ID.
                int idx = 1;               
                stmtWearer.setLong(idx++,statusInCirculationID);
                stmtWearer.setLong(idx++, customerID);
                
                rsWearer = stmtWearer.executeQuery();                
                while (rsWearer.next()) { //wearer
                    dipID = rsWearer.getLong(1);
                    rsWearer.getLong(2);
                    wearerID = rsWearer.getLong(3);
                    dateActive = rsWearer.getDate(4);
                    dateInactive = rsWearer.getDate(5);
                    lockerID = rsWearer.getLong(6);
                    // Column 7 counts inventory lines with non-zero circulating or free-of-charge
                    // quantity; above 0 means the employment has garments.
                    weHasGarments = (rsWearer.getLong(7) > 0);
                    wearerFunctionID = rsWearer.getLong(8);
                    // Columns 9 and 10 are the counts of non-unique and unique items on the
                    // employment; both subqueries give 0 when the employment has no locker.
                    // Otherwise the count is forced to 1 so every locker counts once.
                    if(chargeLockersInUse == 1 || custLockerMgChargeRent ==3 )//number of lockers in use
                        countItemsInCirc = (rsWearer.getInt(9) + rsWearer.getInt(10));
                    else countItemsInCirc=1;  
                    // The query orders rows by wearer_id, then sequencenumber, so all employments
                    // of one wearer arrive together; the locker list is reset only when a new
                    // wearer starts, so a locker shared by several employments of one wearer is
                    // counted once.
                    if (prevWearerID != wearerID){
                        for( int i = 0;i < lockersPerWearer.length; i++)
                             lockersPerWearer[i] = -1;
                    }
                    // Active means dateactive <= status quo date <= dateinactive, both ends
                    // included.
                    boolean activeWearer = ((ABSDateUtils.compareSQLDates(dateActive, sqHeader.getStatusQuoDate()) <= 0) && (ABSDateUtils.compareSQLDates(sqHeader.getStatusQuoDate(), dateInactive) <= 0));
                    
                    auxDip.setID(dipID);                 
                    // A null wearerfunction_id reads as 0, so values below 1 search for the bucket
                    // with no function, matching line 135 which leaves the function unset on null.
                    if (wearerFunctionID < 1) 
                        auxSQWearer.setWearerFunction(null);
                    else {
                      auxWearerFunction.setID(wearerFunctionID);
                      auxSQWearer.setWearerFunction(auxWearerFunction);                      
                    }
                    // The list was sorted with the same comparator on line 141; binarySearch needs
                    // that order, and auxSQWearer shares auxDip and auxWearerFunction, so only
                    // their IDs change per row. A row whose distribution point and function pair
                    // has no bucket is skipped.
                    int index = Collections.binarySearch(sqWearerList, auxSQWearer, new SQWearerComparator());
                    if (index < 0) continue;
                    SQWearer sq = (SQWearer) sqWearerList.get(index);                    
                                        
                    // Wearer counters rise once per wearer (first row of the customer or a new
                    // wearer_id), while the employment counters below rise once per row. Example:
                    // a wearer with three active employments adds 1 to active wearers and 3 to
                    // active employments.
                    if (firstWearerOfCustomer || wearerID != prevWearerID) {                        
                        if (activeWearer) sq.setActiveWearers(1 + sq.getActiveWearers());
                        if (!activeWearer) sq.setInactiveWearers(1 + sq.getInactiveWearers());
                        if (activeWearer && weHasGarments) sq.setActiveWearersWithGarments(1 + sq.getActiveWearersWithGarments());                        
                    }
                    if (activeWearer) sq.setActiveEmployments(1 + sq.getActiveEmployments());                    
                    if (activeWearer && weHasGarments) sq.setActiveEmploymentsWithGarments(1 + sq.getActiveEmploymentsWithGarments());
                    if (!activeWearer) sq.setInactiveEmployments(1 + sq.getInactiveEmployments());
                    // Counted only when the row's function equals the bucket's. Because the search
                    // already matches on function, this holds for every active row that has a
                    // function.
                    if (activeWearer && sq.getWearerFunction() != null &&
                        sq.getWearerFunction().getID() == wearerFunctionID) sq.setActiveWearersWithFunction(1 + sq.getActiveWearersWithFunction());

                   // getLong returns 0 when the left outer join finds no locker, so 0 means no
                   // locker.
                   if (lockerID > 0) { //means it has a locker
                        if(countItemsInCirc > 0){//only check if lockersinUse if the countItems has value...
                        int ind = -1;
                        for( int i = 0;i < lockersPerWearer.length; i++)
                                    if(lockersPerWearer[i] == lockerID){
                                        ind = i;                                      
                                        break;
                                    }
                            // The slot array holds five lockers per wearer; a sixth distinct
                            // locker finds no free slot and is not stored, but it is still added
                            // to lockers in use below.
                            if(ind ==-1){    
                                for( int i = 0;i < lockersPerWearer.length; i++)
                                    if(lockersPerWearer[i] == -1){
                                        lockersPerWearer[i] = lockerID;
                                        break;
                                    }                    
                             // With chargerent 3 the increment is the item count from columns 9
                             // and 10, not one locker. Example: 4 non-unique plus 2 unique items
                             // in circulation adds 6.
                             if(custLockerMgChargeRent ==3)  
                                sq.setLockersInUse(sq.getLockersInUse() + countItemsInCirc); 
                            else   
                             sq.setLockersInUse(sq.getLockersInUse() + 1);
                            }                                                        
                        }                    
                    }
                    firstWearerOfCustomer = false;
                    prevWearerID = wearerID;                   
                }
                // Every bucket is saved, even one that got no wearer rows and kept zero counters.
                if (sqWearerList != null && !sqWearerList.isEmpty()) { //null safety
                  for(Iterator it = sqWearerList.iterator(); it.hasNext();) {
                    SQWearer currentSQWearer = (SQWearer) it.next();
                    // A failed save logs the bucket, closes the statements and rethrows. The outer
                    // catch hands the error to the handler, which ends processing of all later
                    // customers.
                    try {
                        pdSQWearer.createInfo(currentSQWearer);
                    } 
                    catch (Exception e) {
                       ExceptionHandlerServer.addToLog("Fail to create sqWearer " + currentSQWearer);
                       if (stmtCustomer != null)
                            stmtCustomer.close();          
                       if (stmtDip != null)
                            stmtDip.close();  
                       if (stmtWearer != null)
                            stmtWearer.close();    
                       if (stmtLockerManagement != null)
                            stmtLockerManagement.close();                                             
                      throw e;
                    }                   
                  }
                }
            }                    
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Close errors are swallowed so that one failing close does not hide the original
            // error.
            try {
                if (rsCustomer != null)
                     rsCustomer.close();
                if (rsDip != null)
                     rsDip.close();        
                if (rsWearer != null)
                     rsWearer.close();
                if(rsLockerMagement != null)
                   rsLockerMagement.close();
                if (stmtCustomer != null)
                    stmtCustomer.close();
                if (stmtLockerManagement != null)
                    stmtLockerManagement.close();
                if (stmtDip != null)
                    stmtDip.close();
                if (stmtWearer != null)
                    stmtWearer.close();
            
            } catch (Exception e) { }
        }
    }

   
    private void writeLogSQItemsInCirculation(long plantID, int sqType, Date sqDate, ScheduledProcessLogFile logOk) 
                                                                                            throws ServerArchipelException {        
        Connection conn = Transaction.getConnection(); 
        PreparedStatement stmt = null;
        PreparedStatement stmtAux = null;
        ResultSet rs = null, rsAux = null;
        long auxQtyBeyondLifeTime = 0, auxVariationQtyBeyondLifeTime = 0;        
        try {
            // Sums the beyond-lifetime quantities only for lines charged after depreciation. They
            // are added to the rented-per-piece row on line 305.
            stmtAux = conn.prepareStatement("select coalesce(sum(beyondlifetimecirc), 0), coalesce(sum(variationbeyondlifetimecirc), 0) " +
                                             "\tfrom statusquoheader a, sqitemincirculation b, businessunit c " +
                                             "\twhere a.statusquoheader_id = b.statusquoheader_id and " +
                                             "\t\t\t\ta.processbusinessunit_id = c.businessunit_id and " +
                                             "\t\t\t\tc.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? and " +
                                             "       b.beyondlifetimecirc > 0 and b.chargeafterdepreciation = 'Y' ");
            stmtAux.setLong(1, plantID);
            stmtAux.setInt(2, sqType);
            stmtAux.setDate(3, sqDate);
            rsAux = stmtAux.executeQuery();
            // An aggregate query without group by always returns exactly one row, and coalesce
            // turns empty sums into 0.
            rsAux.next();
            auxQtyBeyondLifeTime = rsAux.getLong(1);
            auxVariationQtyBeyondLifeTime = rsAux.getLong(2);

            // With no matching rows the sums are SQL null, and getLong reads them as 0.
            stmt = conn.prepareStatement("select sum(maxinv), sum(totalcircinv), sum(qtyrentedperpiece), sum(qtyrentedother), " +
                                         "\t\t\t\tsum(freeissuedcircinv), sum(cogcircinv), sum(freeseasoncircinv), sum(beyondlifetimecirc), " +
                                         "\t\t\t\tsum(variationmaxinv), sum(variationtotalcircinv), sum(variationrentedperpiece), sum(variationrentedother), " +
                                         "\t\t\t\tsum(variationfreeissuedcircinv), sum(variationcogcircinv), sum(variationfreeseasoncircinv), " +
                                         "       sum(variationbeyondlifetimecirc), " +
                                         "       sum(qtycustomerrentstop), sum(qtyrentstop), " +
                                         "       sum(variationqtycustomerrentstop), sum(variationqtyrentstop), " +
                                         "       sum(qtyrentemblem), sum(variationqtyrentemblem), " +
                                         "       sum(qtyreplacement), sum(variationqtyreplacement), " +
                                         "       sum(qtyassigned), sum(variationqtyassigned), " +
                                         "       sum(qtyrenteddepositstock), sum(variationrenteddepositstock), " +
                                         "       sum(qtysubstitute), sum(variationqtysubstitute) " + 
                                         "\tfrom statusquoheader a, sqitemincirculation b, businessunit c " +
                                         "\twhere a.statusquoheader_id = b.statusquoheader_id and " +
                                         "\t\t\t\ta.processbusinessunit_id = c.businessunit_id and " +
                                         "\t\t\t\tc.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
            stmt.setLong(1, plantID);
            stmt.setInt(2, sqType);
            stmt.setDate(3, sqDate);
            rs = stmt.executeQuery();
            rs.next();
            // Each log line pairs a current column with its variation column. The index pairs are
            // not always n and n+8; for example, lines 315 and 316 print columns 27/28 before
            // 25/26.
            logOk.addLineSQ("", res.getString("msgColCurrent"), res.getString("msgColVariation"));
            logOk.addLineSQ(res.getString("msgSQ_3"), String.valueOf(rs.getLong(1)), String.valueOf(rs.getLong(9))); 
            logOk.addLineSQ(res.getString("msgSQ_4"), String.valueOf(rs.getLong(2)), String.valueOf(rs.getLong(10))); 
            // Rented per piece includes the beyond-lifetime quantity charged after depreciation,
            // taken from the query on line 267.
            logOk.addLineSQ(res.getString("msgSQ_5"), String.valueOf(rs.getLong(3) + auxQtyBeyondLifeTime), String.valueOf(rs.getLong(11) + auxVariationQtyBeyondLifeTime));
            logOk.addLineSQ(res.getString("msgSQ_6"), String.valueOf(rs.getLong(4)), String.valueOf(rs.getLong(12))); 
            logOk.addLineSQ(res.getString("msgSQ_7"), String.valueOf(rs.getLong(5)), String.valueOf(rs.getLong(13))); 
            logOk.addLineSQ(res.getString("msgSQ_8"), String.valueOf(rs.getLong(6)), String.valueOf(rs.getLong(14))); 
            logOk.addLineSQ(res.getString("msgSQ_9"), String.valueOf(rs.getLong(7)), String.valueOf(rs.getLong(15))); 
            logOk.addLineSQ(res.getString("msgSQ_10"), String.valueOf(rs.getLong(8)), String.valueOf(rs.getLong(16))); 
            logOk.addLineSQ(res.getString("msgSQ_101"), String.valueOf(rs.getLong(17)), String.valueOf(rs.getLong(19))); 
            logOk.addLineSQ(res.getString("msgSQ_102"), String.valueOf(rs.getLong(18)), String.valueOf(rs.getLong(20))); 
            logOk.addLineSQ(res.getString("msgSQ_103"), String.valueOf(rs.getLong(21)), String.valueOf(rs.getLong(22))); 
            logOk.addLineSQ(res.getString("msgSQ_104"), String.valueOf(rs.getLong(23)), String.valueOf(rs.getLong(24))); 
            logOk.addLineSQ(res.getString("msgSQ_115"), String.valueOf(rs.getLong(27)), String.valueOf(rs.getLong(28))); 
            logOk.addLineSQ(res.getString("msgSQ_114"), String.valueOf(rs.getLong(25)), String.valueOf(rs.getLong(26))); 
            logOk.addLineSQ(res.getString("msgSQ_116"), String.valueOf(rs.getLong(29)), String.valueOf(rs.getLong(30))); 
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Only the first close failure is handled; any close after it in the block is skipped.
            try {
               DbUtils.close(rs);
               if (rsAux != null) rsAux.close();
               DbUtils.close(stmt);
               if (stmtAux != null) stmtAux.close();
                 
            } catch (Exception e) {
                 ExceptionHandlerServer.handle(e);
            }
        }
    }

    
}
