package obvatia.dal.garment;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment>
{

// Connects the first employment of every active wearer without dispenser and locker to the given dispenser
public void connectNotConnectedWearers(long customerID, long garmentDispenserID)
                                                       throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    GarmentDispenser gd = new GarmentDispenser(garmentDispenserID);
    genericLoadInfo(gd);
    Date currentDate = new Date(System.currentTimeMillis());
    try
    {
        // Picks employments with neither dispenser nor locker, for wearers active today whose
        // employments all lack a dispenser. The wearerfunction join is outer so employments
        // without a function are still returned, with columns 9, 13 and 14 null.
        String sqlStatement = "select w.wearer_id,we.weareremployment_id,w.wearernumber," +
                "w.fullname,w.dateactive,w.dateinactive,de.departmentnumber," +
                "w.sex,we.wearerfunction_id,w.dummyforpool, we.cardnumber,we.dispensecredit," +
                " wf.exportgdcode,wf.code," +
                "w.customeremployeenumber, w.mygender " +
                "from wearer w " +
                //optional join with wearerfunction
                "      ,weareremployment we " +
                "              left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id " +
                "       , distributionpoint di, department de where w.customer_id = ? " +
                "and w.wearer_id = we.wearer_id and not( w.dateinactive < ? or w.dateactive > ? ) " +
                "and we.distributionpoint_id = di.distributionpoint_id and di.department_id = de.department_id " +
                "and nvl(we.garmentdispenser_id, 0) = 0 " +
                "and nvl(we.locker_id, 0) = 0 " +
                "and not exists (select a.weareremployment_id from weareremployment a " +
                "where a.wearer_id = w.wearer_id and a.garmentdispenser_id is not null) " +
                "order by w.wearer_id";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, customerID);
        // The same current date is bound twice: a wearer is active when the inactive date is not
        // before today and the active date is not after today. A null date makes that comparison
        // unknown, so such a wearer is left out.
        stmt.setDate(2, currentDate);
        stmt.setDate(3, currentDate);
        rs = stmt.executeQuery();

        long id;
        long wf_id;
        long prevID = 0;
        String sqlWhere = "";
        Wearer w;
        WearerEmployment we;
        ArrayList employments = new ArrayList();

        while (rs.next())
        {
            id = rs.getLong(1);
            // Rows come ordered by wearer_id, so only the first row per wearer is taken; later
            // employments of the same wearer are skipped and never connected.
            if (id != prevID)
            {
                prevID = id;
                if (!"".equals(sqlWhere))
                    sqlWhere += ",";
                sqlWhere += (String.valueOf(rs.getLong(2)));
                we = new WearerEmployment(rs.getLong(2));
                w = new Wearer(id);
                w.setWearerNumber(rs.getLong(3));
                w.setFullName(rs.getString(4));
                w.setDateActive(rs.getDate(5));
                w.setDateInactive(rs.getDate(6));
                we.setDistributionPoint(new DistributionPoint());
                we.getDistributionPoint().setDepartment(new Department());
                we.getDistributionPoint().getDepartment().setNumber(rs.getInt(7));
                // Takes the first character of sex, so a null or empty value throws and the whole
                // call ends in the exception handler before anything is updated.
                w.setSex(rs.getString(8).charAt(0));

                wf_id = rs.getLong(9);
                // wasNull refers to the column just read, so it must directly follow getLong(9); a
                // null function leaves the employment without one instead of with id 0.
                if (rs.wasNull())
                    we.setWearerFunction(null);
                else
                {
                    we.setWearerFunction(new WearerFunction(wf_id));
                    we.getWearerFunction().setExportGDCode(rs.getString(13));
                    we.getWearerFunction().setCode(rs.getString(14));
                }

                w.setDummyForPool("Y".equals(rs.getString(10)));
                we.setCardNumber(rs.getString(11));
                we.setDispenseCredit(rs.getInt(12));
                w.setCustomer(new Customer(customerID));
                w.setCustomerEmployeeNumber(rs.getString(15));
                w.setMyGender(rs.getString(16));
                we.setWearer(w);
                // Every collected employment gets the same dispenser object, loaded once above, to
                // match the update that sets garmentdispenser_id and clears deliverypoint_id.
                we.setGarmentDispenser(gd);
                we.setDeliveryPoint(null);
                employments.add(we);
            }
        }
        // Closed here so the same variables can hold the update statement; the finally block
        // closes again, whichever objects are current then.
        DbUtils.close(rs, stmt);

        // No matching wearer means nothing to update and no dispenser transactions to create.
        if ("".equals(sqlWhere))
            return;

        sqlStatement = "update weareremployment set garmentdispenser_id = ?, " +
                "deliverypoint_id = null, " +
                "systemuser_id = ?, " +
                "timestamp = ? where weareremployment_id in ";
        // The id list is built from numbers read from the database, never from caller text, and is
        // joined into the statement because an IN list cannot take a variable number of
        // parameters. A very large customer gives one very long IN list.
        sqlStatement += "(" + sqlWhere + ")";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, garmentDispenserID);
        stmt.setLong(2, getSession().getSysUserProfile().getID());
        stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        stmt.executeUpdate();

//		update the GD Transactions
        Iterator it = employments.iterator();
        while (it.hasNext())
        {
            we = (WearerEmployment)it.next();
            setWearer(we.getWearer());
            createGDTransactionsForInsert(we, false);

            createGDTransactionsProductWearerInventory(we, false);

            createGDTransactionsIssueUniqueItems(we);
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
}

/**
 * Returns all employments of one wearer in sequence order, each with distribution point,
 * department, cost center and optional function, dispenser and locker. Returns null if the query
 * fails before the list is created.
 */
public ArrayList getCollectionForWEB(long wearerID)
                                      throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try
    {
        String sqlStatement = "select WE.WEAREREMPLOYMENT_ID, " +
                "WE.SEQUENCENUMBER, " +
                "WE.DISTRIBUTIONPOINT_ID, " +
                "DIP.DISTRIBUTIONPOINTNUMBER, " +
                "DIP.DESCRIPTION, " +
                "DIP.DEPARTMENT_ID, " +
                "DEP.DEPARTMENTNUMBER, " +
                "DEP.DESCRIPTION, " +
                "WE.WEARERFUNCTION_ID, " +
                "WF.CODE, " +
                "WF.DESCRIPTION, " +
                "WE.GARMENTDISPENSER_ID, " +
                "L.LOCKER_ID, " +
                "L.DELIVERYPOINT_ID, " +
                "DIP.COSTCENTER_ID " +
                "from WEAREREMPLOYMENT WE " +
                "LEFT OUTER JOIN WEARERFUNCTION WF ON WE.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID " +
                "LEFT OUTER JOIN LOCKER L ON WE.LOCKER_ID = L.LOCKER_ID, " +
                "DISTRIBUTIONPOINT DIP, " +
                "DEPARTMENT DEP " +
                "where WE.WEARER_ID = ? " +
                "and WE.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                "order by WE.SEQUENCENUMBER ";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, wearerID);

        WearerEmployment wemp;
        DistributionPoint dp;
        Department dep;
        Wearer wearer;
        long id;

        rs = stmt.executeQuery();
        // The fetch size is only a starting capacity for the list; the list grows as rows are
        // added.
        al = new ArrayList(rs.getFetchSize());
        while (rs.next())
        {
            wemp = new WearerEmployment(rs.getLong(1));
            wemp.setSequenceNumber(rs.getShort(2));

            dp = new DistributionPoint(rs.getLong(3));
            dp.setDistributionPointNumber(rs.getLong(4));
            dp.setDescription(rs.getString(5));

            dep = new Department(rs.getLong(6));
            dep.setNumber(rs.getLong(7));
            dep.setDescription(rs.getString(8));

            dp.setDepartment(dep);
            wemp.setDistributionPoint(dp);

            // A new wearer is built and loaded for every row, so the same wearer is loaded once
            // per employment.
            wearer = new Wearer(wearerID);
            genericLoadInfo(wearer);
            wemp.setWearer(wearer);

            id = rs.getLong(9);
            if (!rs.wasNull())
            {
                wemp.setWearerFunction(new WearerFunction(id));
                wemp.getWearerFunction().setCode(rs.getString(10));
                wemp.getWearerFunction().setDescription(rs.getString(11));
            }
            // Each wasNull check follows its own getLong, so a missing function, dispenser or
            // locker leaves that field unset.
            id = rs.getLong(12);
            if (!rs.wasNull())
            {
                wemp.setGarmentDispenser(new GarmentDispenser(id));
                genericLoadInfo(wemp.getGarmentDispenser());
                genericLoad(wemp.getGarmentDispenser().getDeliveryPoint());
            }
            id = rs.getLong(13);
            if (!rs.wasNull())
            {
                wemp.setLocker(new Locker(id));
                // The locker's delivery point comes from the outer-joined locker row; a locker
                // without one gets id 0.
                wemp.getLocker().setDeliveryPoint(new DeliveryPoint(rs.getLong(14)));
                genericLoad(wemp.getLocker().getDeliveryPoint());
            }

            // The cost center is read without a null check, so a distribution point with no cost
            // center gets id 0.
            id = rs.getLong(15);
            wemp.getDistributionPoint().setCostCenter(new CostCenter(id));
            genericLoad(wemp.getDistributionPoint().getCostCenter());

            al.add(wemp);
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
    return al;
}

// Closes the gap in the sequence numbers after the employment with the given sequence number
public void renumberEmployments(long wearerID, short sequenceNumber) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
        String sqlStatement = "update weareremployment  " +
                "set sequencenumber = sequencenumber - 1, " +
                "SYSTEMUSER_ID = ? , " +
                "TIMESTAMP = ? " +
                "where wearer_id = ? and sequencenumber > ?";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, getSysUserID());
        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(3, wearerID);
        stmt.setShort(4, sequenceNumber);
        stmt.executeUpdate();
        // Closed by hand because the variable is reused for the second statement; finally closes
        // only the last one.
        stmt.close();

        sqlStatement = "update weareremployment_link wel " +
                "set wel.sequencenumber = wel.sequencenumber - 1, " +
                "wel.SYSTEMUSER_ID = ? , " +
                "wel.TIMESTAMP = ? " +
                "where exists " +
                "   (select 1 " +
                "   from weareremployment we " +
                "   where wel.weareremployment_id = we.weareremployment_id " +
                "    and we.wearer_id = ? " +
                "    and we.sequencenumber > ?)";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, getSysUserID());
        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(3, wearerID);
        stmt.setShort(4, sequenceNumber);
        stmt.executeUpdate();
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(stmt);
    }
}

/**
 * Frees a locker: every employment using it loses the locker and gets its distribution point's
 * delivery point back.
 */
public void updateInfoForSetLockerToFree(long lockerID) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
        String sqlStatement = "UPDATE WEAREREMPLOYMENT " +
                "SET LOCKER_ID = NULL, " +
                "DELIVERYPOINT_ID = " +
                "(SELECT DISTRIBUTIONPOINT.DELIVERYPOINT_ID " +
                "FROM DISTRIBUTIONPOINT " +
                "WHERE DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID), " +
                "SYSTEMUSER_ID = ? , " +
                "TIMESTAMP = ? " +
                "WHERE LOCKER_ID = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, getSysUserID());
        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(3, lockerID);
        stmt.executeUpdate();
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(stmt);
    }
}

/**
 * The same id is bound to both LOCKER_ID and EXTERNALLOCKER_ID, so an employment holding it in
 * either column is freed, and both columns are cleared on every matched row.
 */
public void updateInfoForSetExternalLockerToFree(long externalLockerID) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
        String sqlStatement = "UPDATE WEAREREMPLOYMENT " +
                "SET LOCKER_ID = NULL, " +
                "EXTERNALLOCKER_ID = NULL, " +
                "DELIVERYPOINT_ID = " +
                "(SELECT DISTRIBUTIONPOINT.DELIVERYPOINT_ID " +
                "FROM DISTRIBUTIONPOINT " +
                "WHERE DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID), " +
                "SYSTEMUSER_ID = ? , " +
                "TIMESTAMP = ? " +
                "WHERE LOCKER_ID = ? OR EXTERNALLOCKER_ID = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, getSysUserID());
        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(3, externalLockerID);
        stmt.setLong(4, externalLockerID);
        stmt.executeUpdate();
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(stmt);
    }
}

// True only if the wearer has no inventory line flagged 'Y' and at least one flagged 'N'
public boolean isAllInvetoryLinesWithPersonalizedGarments(long custNr, long wearerNr) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
        String sqlStatement = "select count(*) from wearerinventory wi " +
                "where wi.weareremployment_id in " +
                "       (select we.weareremployment_id from weareremployment we, wearer w, customer c " +
                "              where we.wearer_id = w.wearer_id " +
                "              and w.customer_id = c.customer_id " +
                "              and c.customernumber = ? and w.wearernumber = ?) " +
                "      and wi.personalizedgarment = 'Y' ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, custNr);
        stmt.setLong(2, wearerNr);
        rs = stmt.executeQuery();
        if (rs.next())
        {
            int welN = rs.getInt(1);
            // Any line flagged 'Y' ends the check at once with false.
            if (welN > 0)
                return false;
        }
        DbUtils.close(rs, stmt);

        sqlStatement = "select count(*) from wearerinventory wi " +
                "where wi.weareremployment_id in " +
                "       (select we.weareremployment_id from weareremployment we, wearer w, customer c " +
                "              where we.wearer_id = w.wearer_id " +
                "              and w.customer_id = c.customer_id " +
                "              and c.customernumber = ? and w.wearernumber = ?) " +
                "      and wi.personalizedgarment = 'N' ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, custNr);
        stmt.setLong(2, wearerNr);
        rs = stmt.executeQuery();
        int welY = 0;
        if (rs.next())
        {
            welY = rs.getInt(1);
            if (welY == 0)
                return false;
        }
        // Also covers an empty result set, where welY stays 0.
        if (welY <= 0)
            return false;
        return true;
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
        // A query failure is passed to the exception handler and reported as false.
        return false;
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
}

/**
 * Returns null if the employment does not exist or if the query fails.
 */
public Date getWearerDateInactive(long wearerEmploymentID) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
        String sqlStatement = "select w.dateinactive " +
                "from weareremployment we, wearer w " +
                "where we.weareremployment_id = ? " +
                "and we.wearer_id = w.wearer_id ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, wearerEmploymentID);
        rs = stmt.executeQuery();
        if (!rs.next())
            return null;
        return rs.getDate(1);
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
        return null;
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
}

/**
 * Returns the first employment of the customer by wearer number then sequence number, or the last
 * when min is false; null if the customer has none. Only ascending or descending is ever joined
 * into the statement.
 */
public WearerEmployment getMinOrMaxWearerEmployment(long customerID, boolean min) throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WearerEmployment we = null;
    String orderBy = min ? "asc" : "desc";

    try
    {
        stmt = con.prepareStatement("select we.weareremployment_id, w.wearer_id, we.sequencenumber, " +
                "       w.wearernumber, w.searchname, w.fullname " +
                " from weareremployment we, wearer w " +
                " where we.wearer_id = w.wearer_id and w.customer_id = ? " +
                " order by w.wearernumber " + orderBy + ", we.sequencenumber " + orderBy);
        stmt.setLong(1, customerID);
        rs = stmt.executeQuery();
        if (rs.next())
        {
            we = new WearerEmployment(rs.getLong(1));
            we.setWearer(new Wearer(rs.getLong(2)));
            // Read as int and narrowed to short, as sequence numbers are stored elsewhere.
            we.setSequenceNumber((short) rs.getInt(3));
            we.getWearer().setWearerNumber(rs.getLong(4));
            we.getWearer().setSearchName(rs.getString(5));
            we.getWearer().setFullName(rs.getString(6));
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
    return we;
}

public WearerEmployment getWearerEmploymentForMovingUniqueItems(long wearerEmploymentID)
                                                   throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WearerEmployment we = new WearerEmployment(wearerEmploymentID);

    try
    {
        // The employment must be loaded first, because the following loads use the distribution
        // point and optional references it sets; distribution point and department are loaded
        // without a null check.
        loadInfo(we);
        genericLoadInfo(we.getDistributionPoint());
        genericLoadInfo(we.getDistributionPoint().getDepartment());
        if (we.getWearerFunction() != null)
            genericLoadInfo(we.getWearerFunction());
        if (we.getDeliveryPoint() != null)
            genericLoadInfo(we.getDeliveryPoint());
        if (we.getLocker() != null)
            genericLoadInfo(we.getLocker());
        if (we.getGarmentDispenser() != null)
            genericLoadInfo(we.getGarmentDispenser());

        String sqlStatement = " select w.wearer_id, w.wearernumber, w.fullname, \n" +
                "        c.customer_id, c.customerrelated, c.customernumber, c.name, w.dummyforpool, \n" +
                " \t\t\t w.customeremployeenumber \n" +
                "      , (SELECT count(1) FROM uniqueitemnonpool uin \n" +
                "        WHERE uin.weareremployment_id = WEMP.Weareremployment_Id)\n" +
                "     , (SELECT count(1) FROM nonuniqueitem nui, wearerinventory wi \n" +
                "        WHERE nui.wearerinventory_id = wi.wearerinventory_id \n" +
                "              AND wi.weareremployment_id = WEMP.Weareremployment_Id) \n" +
                " from WEAREREMPLOYMENT WEMP, wearer w, customer c \n" +
                "  where WEMP.WEAREREMPLOYMENT_ID = ? and WEMP.wearer_id = w.wearer_id and w.customer_id = c.customer_id ";
        stmt = con.prepareStatement(sqlStatement);
        int idx = 1;
        stmt.setLong(idx++, we.getID());
        rs = stmt.executeQuery();
        if (rs.next())
        {
            idx = 1;
            we.setWearer(new Wearer(rs.getLong(idx++)));
            we.getWearer().setWearerNumber(rs.getLong(idx++));
            we.getWearer().setFullName(rs.getString(idx++));
            we.getWearer().setCustomer(new Customer(rs.getLong(idx++)));
            we.getWearer().getCustomer().setCustomerRelated(rs.getInt(idx++));
            we.getWearer().getCustomer().setNumber(rs.getLong(idx++));
            we.getWearer().getCustomer().setName(rs.getString(idx++));
            we.getWearer().setDummyForPool("Y".equals(rs.getString(idx++)));
            we.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
            long noOfUniqueItems = rs.getLong(idx++);
            // The counts come from scalar subqueries; null is treated as zero.
            if (rs.wasNull())
                noOfUniqueItems = 0;
            long noOfNonUniqueItems = rs.getLong(idx++);
            if (rs.wasNull())
                noOfNonUniqueItems = 0;
            // Set when the employment holds any non-pool unique item or any non-unique item.
            we.setExistUniqueItemNonPool(noOfUniqueItems > 0 || noOfNonUniqueItems > 0);
        }
    }
    catch (SQLException e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
    return we;
}

/**
 * Defaults to checking business unit per user group.
 */
public ArrayList getAllWearersForExtendedSearch(SelectionCriteria sc) throws ServerArchipelException
{
    return getAllWearersForExtendedSearch(sc, true);
}

public ArrayList getAllWearersForExtendedSearch(SelectionCriteria sc, boolean checkBusinessUnitPerUserGroup)
                                                   throws ServerArchipelException
{
    // The third argument defaults to false.
    return getAllWearersForExtendedSearch(sc, checkBusinessUnitPerUserGroup, false);
}

}
