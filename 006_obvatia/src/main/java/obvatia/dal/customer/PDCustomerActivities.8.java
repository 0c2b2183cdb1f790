package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerActivities
        extends PersistenceDelegate<CustomerActivities>
{
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Returns null, not an empty list, when the customer has no rows or the query fails.
     */
    public List<BusinessUnit> getAllProcessingBUForCustomer(long customerID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BusinessUnit> al = null;
        try
        {
            String sqlStatement = "select distinct CA.PROCESSBUSINESSUNIT_ID\n" + "  from CUSTOMERACTIVITIES CA\n"
                    + " where CA.CUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                // The list is created on the first row only, so a caller can tell "no rows" by a
                // null result.
                if (al == null)
                {
                    al = new ArrayList<BusinessUnit>();
                }
                al.add(new BusinessUnit(Long.valueOf(rs.getLong(1))));
            }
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
        return al;
    }

    /**
     * Returns the activities whose activity matches the curtain's weighing category, restricted to
     * the customer that owns the curtain's department. On failure, any rows read so far are
     * returned.
     */
    public List<CustomerActivities> getCustomerActivitiesForUniqueCurtain(String curtainPrimaryID)
            throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CustomerActivities> customerActivities = new ArrayList<CustomerActivities>();
        try
        {
            String sqlStatement = "select CA.CUSTOMER_ID, CA.INTERNALPROCESSINGBU_ID, CA.INVOICEBUSINESSUNIT_ID\r\n"
                    + "  from CUSTOMERACTIVITIES CA,\r\n" + "       WEIGHINGCATEGORY   WC,\r\n"
                    + "       UNIQUECURTAIN      UC,\r\n" + "       DISTRIBUTIONPOINT  DP,\r\n"
                    + "       DEPARTMENT         DEP\r\n" + " where CA.ACTIVITY_ID = WC.ACTIVITY_ID\r\n"
                    + "   and UC.WEIGHINGCATEGORY_ID = WC.WEIGHINGCATEGORY_ID\r\n"
                    + "   and DP.DISTRIBUTIONPOINT_ID = UC.DISTRIBUTIONPOINT_LINK_ID\r\n"
                    + "   and DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\r\n"
                    + "   and DEP.CUSTOMER_ID = CA.CUSTOMER_ID\r\n" + "   and UC.PRIMARYID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, curtainPrimaryID);
            rs = stmt.executeQuery();

            while (rs.next())
            {
                int index = 1;
                CustomerActivities ca = new CustomerActivities();
                ca.setCustomer(new Customer(rs.getLong(index++)));
                long internalProcessingBU = rs.getLong(index++);
                // wasNull is checked right after each getLong, because getLong returns 0 for SQL
                // NULL. Without the check a missing unit would become a business unit with ID 0.
                if (!rs.wasNull())
                {
                    ca.setInternalProcessingBU(new BusinessUnit(internalProcessingBU));
                }
                long invoiceBusinessUnitId = rs.getLong(index++);
                if (!rs.wasNull())
                {
                    ca.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitId));
                }

                customerActivities.add(ca);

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
        return customerActivities;

    }

    public boolean isCombinationAllowedForSameActivity(long customerID, long activityID, long processingBuID,
            long internalBuID, long prevProcessingBuID, long prevInternalBuID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select INTERNALPROCESSINGBU_ID, \r\n" + "       PROCESSBUSINESSUNIT_ID \r\n"
                    + "  from CUSTOMERACTIVITIES \r\n" + " where CUSTOMER_ID = ? \r\n" + "   and ACTIVITY_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, activityID);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                long dbInternalBuID = rs.getLong(1);
                long dbProcessingBuID = rs.getLong(2);
                // Skips a stored row only when it equals the previous pair in both process and
                // internal unit. A value of -1 for either previous ID means there is no previous
                // value, so every row is checked. Among the remaining rows, one with the same
                // internal unit but a different processing unit makes the combination invalid.
                if ((prevProcessingBuID == -1L || (prevProcessingBuID != dbProcessingBuID || prevInternalBuID == -1L
                        || prevInternalBuID != dbInternalBuID)) && (internalBuID == dbInternalBuID))
                {

                    // Example: a row (internal 7, processing 3) tested with internalBuID 7 and
                    // processingBuID 4 returns false. With processingBuID 3 the loop goes on to
                    // the next row.
                    if (processingBuID != dbProcessingBuID)
                    {
                        return false;
                    }
                }
            }
            // True when no stored row conflicts, which includes a customer and activity with no
            // rows.
            return true;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        // Reached only after the handler returns from an exception, so a failed query counts as
        // allowed.
        return true;
    }

    /**
     * Lists distinct processing units in the given plant that are mapped to the internal unit.
     * Each unit gets the plant ID that was passed in, because the filter guarantees it.
     */
    @SuppressWarnings("resource")
    public List<BusinessUnit> getProcessingBUForInternalCalcAndPlant(long internalBuID, long plantID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BusinessUnit> processingBUs = new ArrayList<BusinessUnit>();
        try
        {
            String sqlStatement = "select distinct CA.PROCESSBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION"
                    + " from CUSTOMERACTIVITIES CA, BUSINESSUNIT BU"
                    + " where CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID"
                    + " and CA.INTERNALPROCESSINGBU_ID = ? and BU.PLANT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, internalBuID);
            stmt.setLong(idx, plantID);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                idx = 1;
                BusinessUnit processingBU = new BusinessUnit(rs.getLong(idx++)); // PROCESSBUSINESSUNIT_ID
                processingBU.setCode(rs.getString(idx++));
                processingBU.setDescription(rs.getString(idx));
                processingBU.setPlant(new Plant(plantID));
                processingBUs.add(processingBU);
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
        return processingBUs;
    }

    /**
     * The product is resolved to its activity through its product group. The subqueries must
     * return at most one row each, or the statement fails and the method returns false.
     */
    public boolean isMultipleInternalBUAllowed(long customerID, long productID, long businessUnitID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = 
                  "select ALLOWALLINTERNALBU\r\n" +
                  "  from CUSTOMERACTIVITIES \r\n" +
                  " where CUSTOMER_ID = ?\r\n" +
                  "   and ACTIVITY_ID =\r\n" +
                  "       (select ACTIVITY_ID\r\n" +
                  "          from PRODUCTGROUP \r\n" +
                  "         where PRODUCTGROUP_ID =\r\n" +
                  "               (select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = ?))\r\n" +
                  "   and PROCESSBUSINESSUNIT_ID = ?\r\n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx, businessUnitID);
            rs = stmt.executeQuery();
            // With no row, or any value other than "Y", multiple internal units are not allowed.
            if (!rs.next())
                return false;
            return "Y".equals(rs.getString(1));
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    public BusinessUnit getProcessingBUForCustomer(long customerID, boolean filterAllowedBUs)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement =
                    "select CA.PROCESSBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION   from CUSTOMERACTIVITIES CA, BUSINESSUNIT BU  where CA.CUSTOMER_ID = ?"
                            + "    and CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " + (filterAllowedBUs ? " and " + getInternalCalcFilterForAllowedSql() : "");
            // The placeholder count depends on filterAllowedBUs. The binds below must follow the
            // same condition as the appended filter.
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, customerID);
            if (filterAllowedBUs)
            {
                // Both placeholders of the appended filter take the session's current business
                // unit as the internal unit.
                stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
            }
            rs = stmt.executeQuery();

            // Only the first matching row is used. The query has no ordering, so with several
            // activities the unit returned is not fixed.
            if (!rs.next())
                return null;
            idx = 1;
            BusinessUnit procBU = new BusinessUnit(rs.getLong(idx++)); // PROCESSBUSINESSUNIT_ID
            procBU.setCode(rs.getString(idx++));
            procBU.setDescription(rs.getString(idx));
            return procBU;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Follows the distribution point through its department to the customer. Only the first
     * activity row is used, and its order is not fixed.
     */
    public BusinessUnit getProcessingBUForDistributionPoint(long distributionPointID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement =
                    "select CA.PROCESSBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION   from DISTRIBUTIONPOINT DP    join DEPARTMENT D"
                            + " on D.DEPARTMENT_ID = DP.DEPARTMENT_ID   join CUSTOMERACTIVITIES CA on CA.CUSTOMER_ID = D.CUSTOMER_ID   join BUSINESSUNIT BU on CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID"
                            + "  where DP.DISTRIBUTIONPOINT_ID = ? ";
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, distributionPointID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return null;
            idx = 1;
            BusinessUnit procBU = new BusinessUnit(rs.getLong(idx++)); // PROCESSBUSINESSUNIT_ID
            procBU.setCode(rs.getString(idx++));
            procBU.setDescription(rs.getString(idx));
            return procBU;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);

        }
        return null;
    }

    /**
     * Returns a bare SQL predicate that refers to the alias CA. It can only be appended to a query
     * that aliases CUSTOMERACTIVITIES as CA.
     */
    public static String getInternalCalcFilterForAllowedSql()
    {
        // This clause has two placeholders. Callers must bind the internal unit ID to both, in
        // this order: first the 'N' case, then the 'Y' case. With 'N' the row's own internal unit
        // must match. With 'Y' any internal unit listed for that processing unit and activity
        // matches.
        return " ((CA.ALLOWALLINTERNALBU = 'N' and CA.INTERNALPROCESSINGBU_ID = ?) or\r\n" +
                "       (CA.ALLOWALLINTERNALBU = 'Y' and\r\n" +
                "       ? in (select IBUA.INTERNALPROCESSINGBU_ID\r\n" +
                "                 from INTERNALBUACTIVITIES IBUA\r\n" +
                "                where IBUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n" +
                "                  and IBUA.ACTIVITY_ID = CA.ACTIVITY_ID))) ";
    }

    /**
     * The invoice unit filter is added only when the system setting is on. The same check decides
     * the extra bind below, so both must stay in step.
     */
    public List<Long> loadCustomerIdsForBM1RentCPWMax(StatusQuoHeader sqHeader, ScheduledProcessLogFile logOk,
            ScheduledProcessLogFile logFailed) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> idsList = new ArrayList<Long>();
        try
        {
            String sql = "select distinct CA.CUSTOMER_ID\r\n" +
                    "  from CUSTOMERACTIVITIES CA, CUSTOMERGARMENTCHARGES CGC\r\n" +
                    " where CA.CUSTOMER_ID = CGC.CUSTOMER_ID\r\n" +
                    "   and CGC.DEFAULTBM1RENTCPWMAX <> 0\r\n" +
                    "   and CA.PROCESSBUSINESSUNIT_ID = ?" +
                    (shouldCheckInvoiceBusinessUnit() ? " and CA.INVOICEBUSINESSUNIT_ID = ?" : "");

            stmt = con.prepareStatement(sql);
            int idx = 1;
            stmt.setLong(idx, sqHeader.getProcessBusinessUnit().getID());
            if (shouldCheckInvoiceBusinessUnit())
            {
                idx++;
                stmt.setLong(idx, sqHeader.getInvoiceBusinessUnit().getID());
            }
            rs = stmt.executeQuery();
            while (rs.next())
            {
                idsList.add(Long.valueOf(rs.getLong(1)));
            }
        }
        catch (Exception ex)
        {
            // The error is written to both the OK and failed logs before handling. The caller then
            // gets an empty list, so nothing is processed.
            logOk.addMessageLinePlusNewLine(ex.getMessage(), 3);
            logFailed.addMessageLinePlusNewLine(ex.getMessage(), 3);
            ExceptionHandlerServer.handle(ex);
            return Collections.emptyList();
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return idsList;
    }

    /**
     * Returns the first matching processing unit, or null when the customer has no activity for
     * the product's group.
     */
    public BusinessUnit getProcessBUInfoForCustomerAndProduct(long customerID, long productID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sql = "select PBU.BUSINESSUNIT_ID, PBU.CODE, PBU.DESCRIPTION\r\n" + 
                    "  from PRODUCT P join PRODUCTGROUP PG on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" + 
                    "  join CUSTOMERACTIVITIES CA on PG.ACTIVITY_ID = CA.ACTIVITY_ID\r\n" + 
                    "  join BUSINESSUNIT PBU on PBU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n" + 
                    " where CA.CUSTOMER_ID = ?\r\n" + 
                    "   and P.PRODUCT_ID = ?";
            stmt = con.prepareStatement(sql);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index, productID);

            rs = stmt.executeQuery();
            if (rs.next())
            {
                index = 1;
                BusinessUnit processingBU = new BusinessUnit(rs.getLong(index++));
                processingBU.setCode(rs.getString(index++));
                processingBU.setDescription(rs.getString(index));
                return processingBU;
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
        return null;
    }

    /**
     * The ordering puts first the row whose processing unit is the customer's default, then the
     * row whose internal unit is the customer's own. Only that top row is read.
     */
    public List<Long> getProcessBUAndInternalBUForCustomerAndProduct(long customerID, long productID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> businessUnitIdsList = new ArrayList<Long>();
        try
        {
            String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID,\n" +
                    "       CA.INTERNALPROCESSINGBU_ID,\n" +
                    "       case\n" +
                    "         when CA.PROCESSBUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID then\n" +
                    "          1\n" +
                    "         else\n" +
                    "          0\n" +
                    "       end PRIO_PROCBU,\n" +
                    "       case\n" +
                    "         when CA.INTERNALPROCESSINGBU_ID = C.INTERNALBUSINESSUNIT_ID then\n" +
                    "          1\n" +
                    "         else\n" +
                    "          0\n" +
                    "       end PRIO_INTBU\n" +
                    "\n" +
                    "  from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA\n" +
                    "  join CUSTOMER C\n" +
                    "    on C.CUSTOMER_ID = CA.CUSTOMER_ID\n" +
                    "\n" +
                    " where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n" +
                    "       and PG.ACTIVITY_ID = CA.ACTIVITY_ID\n" +
                    "       and CA.CUSTOMER_ID = ?\n" +
                    "       and P.PRODUCT_ID = ?\n" +
                    " order by PRIO_PROCBU desc, PRIO_INTBU desc";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index, productID);
            rs = stmt.executeQuery();
            // The result holds exactly two IDs, processing then internal, or is empty when nothing
            // matches. A NULL internal unit is read as 0.
            if (rs.next())
            {
                index = 1;
                businessUnitIdsList.add(Long.valueOf(rs.getLong(index++))); // PROCESSBUSINESSUNIT_ID
                businessUnitIdsList.add(Long.valueOf(rs.getLong(index))); // INTERNALPROCESSINGBU_ID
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
        return businessUnitIdsList;
    }

    /**
     * Any failure reading the setting is logged and treated as off, so queries skip the invoice
     * unit filter.
     */
    private boolean shouldCheckInvoiceBusinessUnit()
    {
        boolean shouldCheckInvoiceBusinessUnit = false;
        try
        {
            shouldCheckInvoiceBusinessUnit = systemSettingsAndModulesMgr
                    .getBooleanSettingValue("CHECKINVOICEBUSINESSUNIT");
        }

        catch (Exception e)
        {
            shouldCheckInvoiceBusinessUnit = false;
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return shouldCheckInvoiceBusinessUnit;
    }

    /**
     * RANK keeps one description per activity. It prefers the user's language, then the plant's
     * language, then any other. If several descriptions share the top rank, the activity can
     * appear more than once.
     */
    public List<CustomerActivities> getCustomerActivitiesForWebContact(WEBUser webUser, long customerID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CustomerActivities> customerActivitiesList = new ArrayList<CustomerActivities>();
        try
        {
            String sqlStatement = "select ACTIVITY_ID, Description, LONGDESCRIPTION, PROCESSBUSINESSUNIT_ID, CODE\r\n" + 
                    " from (select CA.ACTIVITY_ID, AD.Description, AD.LONGDESCRIPTION, CA.PROCESSBUSINESSUNIT_ID, BU.CODE,\r\n" + 
                    "              RANK() OVER(partition by CA.ACTIVITY_ID   \r\n" + 
                    "                              order by case AD.LANGUAGE_ID when ? then 1\r\n" + 
                    "                                                           when ? then 2\r\n" + 
                    "                                                           else 3 end) ROWNUMBER \r\n" + 
                    "  from CUSTOMERACTIVITIES CA, ACTIVITY_DESC AD, BUSINESSUNIT BU\r\n" + 
                    " where CA.ACTIVITY_ID = AD.ACTIVITY_ID\r\n" + 
                    "   and CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" + 
                    "   and CA.CUSTOMER_ID = ?)\r\n" + 
                    "   where ROWNUMBER = 1\r\norder by LONGDESCRIPTION ASC";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // The bind order follows the CASE: the user's language for rank 1, the plant's
            // language for rank 2, then the customer.
            stmt.setLong(index++, webUser.getLanguage().getID());
            stmt.setLong(index++, webUser.getPlant().getLanguage().getID());
            stmt.setLong(index, customerID);
            rs = stmt.executeQuery();

            while (rs.next())
            {
                index = 1;
                CustomerActivities ca = new CustomerActivities();
                ca.setCustomer(new Customer(customerID));
                ca.setActivity(new Activity(rs.getLong(index++)));
                ca.getActivity().setDescription(rs.getString(index++));
                ArrayList<DescriptionObject> longDesc = new ArrayList<DescriptionObject>();
                DescriptionObject descriptionObject = new DescriptionObject();
                descriptionObject.setDescription(rs.getString(index++));
                longDesc.add(descriptionObject);
                ca.getActivity().setLongDescriptions(longDesc);
                ca.setProcessBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                ca.getProcessBusinessUnit().setCode(rs.getString(index));
                customerActivitiesList.add(ca);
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
        return customerActivitiesList;
    }

    /**
     * Returns -1 when the customer has no activity with a processing unit in the plant, and also
     * when the query fails. The first row wins if several match.
     */
    public long getProcessBUForCustomerActivityPlant(long custId, long activityId, long plantID)
            throws ServerArchipelException
    {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID\n" +
                    "  from CUSTOMERACTIVITIES CA\n" +
                    "  join BUSINESSUNIT BU\n" +
                    "    on CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n" +
                    " where CA.CUSTOMER_ID = ?\n" +
                    "   and CA.ACTIVITY_ID = ?\n" +
                    "   and BU.PLANT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, custId);
            stmt.setLong(idx++, activityId);
            stmt.setLong(idx, plantID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return -1L;
            return rs.getLong(1);
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return -1L;

    }
}
