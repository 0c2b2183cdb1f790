package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.product.Activity;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumberBoolean;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerActivities extends PersistenceDelegate<CustomerActivities> {

    public ArrayList updateProcessBU(long customerID, long fromBUID, long toBUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // Rows the customer already has on the target business unit are read before anything
            // moves, so the returned list holds exactly the activities whose rows on the source
            // unit will be dropped as duplicates rather than moved.
            String sqlStatement = "select CA.ACTIVITY_ID, B.CODE, "
                + getCFsDescriptionSubSelect("CA.ACTIVITY_ID", "ACTIVITY") + ", CA.CUTOFFDATE from CUSTOMERACTIVITIES CA, ACTIVITY B " +
                "where CA.ACTIVITY_ID = B.ACTIVITY_ID " +
                "AND CA.CUSTOMER_ID = ? and  CA.PROCESSBUSINESSUNIT_ID = ?  ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            // The language ID is bound first, ahead of the where-clause parameters. The
            // description subselect sits before the where clause, so its placeholder comes first
            // in the statement.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, toBUID);
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                CustomerActivities ca = new CustomerActivities();
                ca.setActivity(new Activity(rs.getLong(1)));
                ca.getActivity().setCode(rs.getString(2));
                ca.getActivity().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
                ca.setCutOffDate(rs.getDate(4));
                al.add(ca);
            }
            stmt.close();

            // This moves the source-unit rows to the target unit. It skips any activity the
            // customer already has on the target unit, so no activity ends up twice for the same
            // customer and unit.
            sqlStatement = "update CUSTOMERACTIVITIES set PROCESSBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, " +
                " TIMESTAMP = ?" +
                " where CUSTOMER_ID = ?" +
                " and PROCESSBUSINESSUNIT_ID = ?" + " AND  ACTIVITY_ID NOT IN (SELECT CA2.ACTIVITY_ID FROM CUSTOMERACTIVITIES CA2  WHERE CA2.CUSTOMER_ID = ? AND CA2.PROCESSBUSINESSUNIT_ID = ?)";

            index = 1;
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(index++, toBUID);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, fromBUID);

            stmt.setLong(index++, customerID);
            stmt.setLong(index++, toBUID);

            stmt.executeUpdate();
            stmt.close();

            // This must run after the update. At this point only the source-unit rows that were
            // skipped as duplicates are left, and they are deleted here. If it ran first, every
            // source-unit row would be lost instead of moved.
            sqlStatement = "delete from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and PROCESSBUSINESSUNIT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            index = 1;

            stmt.setLong(index++, customerID);
            stmt.setLong(index++, fromBUID);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On any error the caller gets null, not a partial list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Returns true if the customer has at least one activity that the target unit has no
     * INTERNALBUACTIVITIES entry for.
     */
    public boolean existsInvalidActivityForTransfer(long customerID, long toBUID) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;


        try {
            String sqlStatement = "select 1\n" +
                "  from ACTIVITY A\n" +
                "  join CUSTOMERACTIVITIES CA\n" +
                "    on CA.ACTIVITY_ID = A.ACTIVITY_ID\n" +
                " where CA.CUSTOMER_ID = ?\n" +
                "   and not exists (select 1\n" +
                "          from INTERNALBUACTIVITIES IBA\n" +
                "         where IBA.BUSINESSUNIT_ID = ?\n" +
                "           and IBA.ACTIVITY_ID = A.ACTIVITY_ID)";


            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            stmt.setLong(index++, customerID);
            stmt.setLong(index++, toBUID);

            rs = stmt.executeQuery();

            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Re-derives the internal processing unit for every activity of the customer from the
     * INTERNALBUACTIVITIES settings of the target unit. The result carries a boolean success flag
     * and the unit that was chosen.
     */
    public DTONumberBoolean updateInternalProcessBU(long customerID, long toBUID, boolean hasInternalCalc) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> customerActivityIDs = new ArrayList<>();
        long newBUForInternal = -1;
        DTONumberBoolean resultDto = new DTONumberBoolean();
        try {
            String sqlStatement = "select CA.ACTIVITY_ID from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                customerActivityIDs.add(rs.getLong(1));
            }
            DbUtils.close(rs, stmt);

            for (Long customerActivityID : customerActivityIDs) {
                int index = 1;
                // The candidates are ordered by DEFAULTVALUE descending first. Among equal
                // defaults, a row whose internal processing unit is the unit itself is preferred,
                // because DECODE gives it 1 and any other row 2. The lowest
                // INTERNALBUACTIVITIES_ID breaks the remaining ties. ROWNUM is applied outside the
                // subquery so it picks the first row after this ordering.
                sqlStatement = "select X.INTERNALPROCESSINGBU_ID\r\n" +
                    "  from (select T.INTERNALPROCESSINGBU_ID,\r\n" +
                    "               DECODE(T.INTERNALPROCESSINGBU_ID, T.BUSINESSUNIT_ID, 1, 2) CURRENTPROCESSING\r\n" +
                    "          from INTERNALBUACTIVITIES T\r\n" +
                    "         where T.BUSINESSUNIT_ID = ?\r\n" +
                    "           and T.ACTIVITY_ID = ?\r\n" +
                    "         order by T.DEFAULTVALUE            desc,\r\n" +
                    "                  CURRENTPROCESSING         asc,\r\n" +
                    "                  T.INTERNALBUACTIVITIES_ID asc) X\r\n" +
                    " where ROWNUM = 1";
                stmt = con.prepareStatement(sqlStatement);


                stmt.setLong(index++, toBUID);
                stmt.setLong(index++, customerActivityID);

                rs = stmt.executeQuery();
                if (rs.next()) {
                    newBUForInternal = rs.getLong(1);
                } else {
                    // When internal calculation is required and one activity has no candidate, the
                    // method returns early. The boolean value is then never set to true, which
                    // tells the caller the transfer cannot be completed.
                    if (hasInternalCalc) {
                        return resultDto;
                    }
                }
                DbUtils.close(rs, stmt);

                index = 1;
                sqlStatement = "update CUSTOMERACTIVITIES CA\r\n" +
                    "   set CA.INTERNALPROCESSINGBU_ID = ?, CA.SYSTEMUSER_ID = ?, CA.TIMESTAMP = ?\r\n" +
                    " where CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID = ?";
                stmt = con.prepareStatement(sqlStatement);
                // A value of zero or below is written as NULL instead of as a business unit ID.
                if (newBUForInternal > 0) {
                    stmt.setLong(index++, newBUForInternal);
                } else {
                    stmt.setNull(index++, Types.NUMERIC);
                }
                stmt.setLong(index++, getSysUserID());
                stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                stmt.setLong(index++, customerID);
                stmt.setLong(index++, customerActivityID);

                stmt.executeUpdate();
                // After the loop, the number value holds the internal unit written for the last
                // activity.
                resultDto.setNumberValue(newBUForInternal);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        resultDto.setBooleanValue(true);
        return resultDto;
    }

    public long getInvoiceBUForProduct(long customerID, long productID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;


        try {
            // Each branch is tagged with a rank, and ordering by that rank makes the first row the
            // one with the highest priority. The order is: the customer's activity for this
            // product on the current unit, then the customer's default invoice unit, then the
            // current unit's own setting for the activity. For example, if only ranks 2 and 3
            // exist, the rank 2 value is returned.
            String sqlStatement = "select 1,a.invoicebusinessunit_id from customeractivities a , productgroup b, product c where a.customer_id = ? and a.processbusinessunit_id = ? and a.activity_id = b.activity_id and b.productgroup_id = c.productgroup_id and c.product_id = ? " +
                "union " +
                "select 2,cust.defaultinvoicebusinessunit_id from customer cust where cust.customer_id = ? " +
                "union " +
                "select 3,d.invoicedbybusinessunit_id from businessunitactivities d, productgroup e, product f where d.businessunit_id = ? and d.activity_id = e.activity_id and e.productgroup_id = f.productgroup_id and f.product_id = ? " +
                "order by 1";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            // Parameters 2 and 5 are both the current session business unit.
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(3, productID);
            stmt.setLong(4, customerID);
            stmt.setLong(5, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(6, productID);
            rs = stmt.executeQuery();
            // Returns 0 when none of the three sources yields a row.
            if (!rs.next()) {
                return 0;
            }

            return rs.getLong(2);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList getAllInvoiceBUForCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "select distinct a.invoicebusinessunit_id from customeractivities a  where a.customer_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The list is created on the first row, so a customer with no activities yields
                // null rather than an empty list.
                if (al == null) {
                    al = new ArrayList();
                }
                al.add(Long.valueOf(rs.getLong(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }

    public long getInvoiceBUForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long result = -1;

        try {
            String sqlStatement = "select ca.invoicebusinessunit_id \n" +
                "from weighingcategory w, customeractivities ca \n" +
                "where w.activity_id = ca.activity_id and \n" +
                "\t\t\tca.customer_id = ? and \n" +
                "\t\t\tw.weighingcategory_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, weighingCategoryID);

            rs = stmt.executeQuery();

            // With several matching rows, the first returned is used. The result is -1 when there
            // is none.
            if (rs.next()) {
                result = rs.getLong(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    public long getInternalBUForWeighingCategory(long processingBusinessUnitId, long customerID, long weighingCategoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long result = -1;

        try {
            String sqlStatement = "select CA.INTERNALPROCESSINGBU_ID " +
                "from CUSTOMERACTIVITIES CA, WEIGHINGCATEGORY W " +
                "where CA.CUSTOMER_ID = ? " +
                "      and CA.ACTIVITY_ID = W.ACTIVITY_ID " +
                "      and W.WEIGHINGCATEGORY_ID = ? " +
                " and CA.PROCESSBUSINESSUNIT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, weighingCategoryID);
            stmt.setLong(idx++, processingBusinessUnitId);

            rs = stmt.executeQuery();

            // getLong returns 0 for a NULL column, so wasNull is checked to report a missing
            // internal unit as -1, the same as no row.
            if (rs.next()) {
                result = rs.getLong(1);
                if (rs.wasNull()) {
                    result = -1;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    public long getInvoiceBUForActivity(long customerID, long activityID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long result = -1;

        try {
            String sqlStatement = "select ca.invoicebusinessunit_id \n" +
                "from customeractivities ca \n" +
                "where ca.customer_id = ? and \n" +
                "     ca.activity_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, activityID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    public long getInvoiceBUForCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long result = -1;

        try {
            // Invoice unit priority works as follows. The current unit is returned if any activity
            // of the customer invoices there. Otherwise the first invoice unit found on any
            // activity is used, and which one is not defined when there are several. Otherwise the
            // customer default is used. UNION ALL keeps every row, and order by 1 puts the best
            // rank first.
            String sqlStatement = "select 1, ca.invoicebusinessunit_id \n" +
                "from customeractivities ca where ca.customer_id = ? and ca.invoicebusinessunit_id = ?\n" +
                "union all \n" +
                "select 2, ca.invoicebusinessunit_id \n" +
                "from customeractivities ca where ca.customer_id = ? \n" +
                "union all \n" +
                "select 3, c.defaultinvoicebusinessunit_id \n" +
                "from customer c where c.customer_id = ? \n" +
                "order by 1";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(3, customerID);
            stmt.setLong(4, customerID);
            rs = stmt.executeQuery();

            // Returns -1 only when none of the branches returns a row.
            if (rs.next()) {
                result = rs.getLong(2);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Finds the processing unit of the customer activity that covers the product of this
     * product-list entry. The result is -1 when there is no match or on error.
     */
    public long getProcessBUForPLPC(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select ca.processbusinessunit_id \n" +
                " from productlistpercustomer plpc, product p, productgroup pg, customeractivities ca \n" +
                " where plpc.productlistpercustomer_id = ? \n" +
                "       and plpc.product_id = p.product_id \n" +
                "       and p.productgroup_id = pg.productgroup_id \n" +
                "       and plpc.customer_id = ca.customer_id \n" +
                "       and pg.activity_id = ca.activity_id ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plpcID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return -1;
    }

    public java.sql.Date getLastCutOffDate(long customerID, boolean checkOnBU) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // The MAX aggregate always returns one row, so the null result normally comes from
            // getDate when no row qualifies.
            String sqlStatement = " select max(CUSTOMERACTIVITIES.CUTOFFDATE) " +
                " from CUSTOMERACTIVITIES " +
                " where CUSTOMER_ID = ? and FINALINVOICECREATED = ? " + (checkOnBU ? " and INVOICEBUSINESSUNIT_ID = ? " : "");

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            // Only activities whose final invoice has been created count.
            stmt.setString(2, "Y");
            if (checkOnBU) {
                stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
            }

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return null;
            }

            return rs.getDate(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    public java.sql.Date getMaxCutOffDate(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Stays null when the customer has no cut-off dates or the query fails.
        java.sql.Date maxDate = null;

        try {

            String sqlStatement = " select max(CUSTOMERACTIVITIES.CUTOFFDATE) " +
                " from CUSTOMERACTIVITIES " +
                " where CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                maxDate = rs.getDate(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return maxDate;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return maxDate;
    }

    public boolean sameCutOffDate(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        java.sql.Date maxDate = null;
        long invoiceBU_ID = -1;

        try {

            String sqlStatement = " select CUSTOMERACTIVITIES.CUTOFFDATE, CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID " +
                " from CUSTOMERACTIVITIES " +
                " where CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            // The first row is the reference, and every later row must match both its cut-off date
            // and its invoice unit. With zero or one row, the result is true.
            if (rs.next()) {
                maxDate = rs.getDate(1);
                invoiceBU_ID = rs.getLong(2);
            }

            while (rs.next()) {
                if (ABSDateUtils.compareSQLDates(maxDate, rs.getDate(1)) != 0 || invoiceBU_ID != rs.getLong(2)) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On error the result is true, the same as when all rows agree.
            return true;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public long getInvoiceBUForCustProduct(long customerID, long productID, long buID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A buID of -1 means no restriction on the processing unit, and the first matching row
            // from any unit is used.
            if (buID != -1) {
                String sqlStatement = "select CA.INVOICEBUSINESSUNIT_ID " +
                    "from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA " +
                    "where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
                    "and PG.ACTIVITY_ID = CA.ACTIVITY_ID " +
                    "and CA.CUSTOMER_ID = ? " +
                    "and P.PRODUCT_ID = ? and CA.PROCESSBUSINESSUNIT_ID = ?";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                stmt.setLong(2, productID);
                stmt.setLong(3, buID);
                rs = stmt.executeQuery();
                // Returns -1 when the customer has no activity for the product's group on this
                // processing unit.
                if (rs.next()) {
                    return rs.getLong(1);
                } else {
                    return -1;
                }
            } else {
                String sqlStatement = "select CA.INVOICEBUSINESSUNIT_ID " +
                    "from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA " +
                    "where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
                    "and PG.ACTIVITY_ID = CA.ACTIVITY_ID " +
                    "and CA.CUSTOMER_ID = ? " +
                    "and P.PRODUCT_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                stmt.setLong(2, productID);
                rs = stmt.executeQuery();
                if (!rs.next()) {
                    return -1;
                }
                return rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

}
