package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerActivities extends PersistenceDelegate<CustomerActivities> {

    private PDWorkstation pdWorkstation;


    public List<Activity> getAllCustomerActivitiesForWeb(List<Long> customerIDs, WebLanguagesDTO languages) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         List<Activity> al = new ArrayList<Activity>();

         try {
            // The IN list has one placeholder per customer ID, so an empty list gives "in ()",
            // which the database rejects; the SQLException is handled and an empty list is
            // returned.
            String sqlStatement = "select DISTINCT A.ACTIVITY_ID, B.CODE, \n" +
                    getCFsDescriptionSubSelectForWeb("A.ACTIVITY_ID", "ACTIVITY") +
                    " \n" +
                    "from CUSTOMERACTIVITIES A, ACTIVITY B \n" +
                    "where A.ACTIVITY_ID = B.ACTIVITY_ID \n" +
                    "      AND A.CUSTOMER_ID in (" + getParams(customerIDs.size()) + ") \n" +
                    "ORDER BY B.CODE ";
            stmt = con.prepareStatement(sqlStatement);

             int idx = 1;
             // The description sub-select carries two placeholders, user language then plant
             // language, so they are bound before the customer IDs. Reordering them or the SQL
             // text shifts every parameter.
             stmt.setLong(idx++, languages.getWebUserLanguageID());
             stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
             for (long id : customerIDs) {
                 stmt.setLong(idx++, id);
             }
            rs = stmt.executeQuery();

            while (rs.next()) {
                Activity activity = new Activity(rs.getLong(1));
                activity.setCode(rs.getString(2));
                String description = rs.getString(3);
                // The description comes from the web language sub-select and is attached with the
                // marker 'X' and no language object.
                activity.addDescription(new DescriptionObject('X',null,description));

                al.add(activity);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    public List<CustomerActivities> getAllCustomerActivitiesProcessedByPlantId(long customerId, long plantId) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CustomerActivities> al = new ArrayList<>();
		try {
			String sqlStatement = "select distinct CA.ACTIVITY_ID, CA.PROCESSBUSINESSUNIT_ID \n " +
					" from CUSTOMERACTIVITIES CA, BUSINESSUNIT BU \n" +
					" where CA.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID \n " +
					"  and CA.CUSTOMER_ID = ? \n " +
					"  and BU.PLANT_ID = ? \n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);
			stmt.setLong(2, plantId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				CustomerActivities custAct = new CustomerActivities();
				Customer cust = new Customer(customerId);
				custAct.setCustomer(cust);

				custAct.setActivity(new Activity(rs.getLong(idx++)));
				BusinessUnit processedBU = new BusinessUnit();
				processedBU.setID(rs.getLong(idx));
				custAct.setProcessBusinessUnit(processedBU);
				al.add(custAct);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After a failure the partly filled list is discarded and an empty list is returned,
			// so callers never see partial results.
			al = new ArrayList<>();
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
    }

    /**
     * Matches a row when the given unit either processes the activity or handles it as the
     * internal processing unit. Returns null after a handled exception, unlike the web variant,
     * which returns an empty list.
     */
    public List<CustomerActivities> getAllCustomerActivities(long customerID, long currentBUID) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         List<CustomerActivities> al = null;

         try {
            String sqlStatement = "select A.ACTIVITY_ID, A.PROCESSBUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PLANT_ID, " +
                     "     A.INTERNALPROCESSINGBU_ID, D.CODE, D.DESCRIPTION, D.PLANT_ID " +
                     " from CUSTOMERACTIVITIES A  " +
                     " left outer join BUSINESSUNIT D on A.INTERNALPROCESSINGBU_ID = D.BUSINESSUNIT_ID  " +
                     " , BUSINESSUNIT B where A.PROCESSBUSINESSUNIT_ID = B.BUSINESSUNIT_ID AND A.CUSTOMER_ID = ? AND (A.PROCESSBUSINESSUNIT_ID = ? OR A.INTERNALPROCESSINGBU_ID = ?) ORDER BY B.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,customerID);
            stmt.setLong(2,currentBUID);
			stmt.setLong(3, currentBUID);
            rs = stmt.executeQuery();

            // getFetchSize is a driver hint, not the row count, and is only used as the initial
            // capacity.
            al = new ArrayList<CustomerActivities>(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                CustomerActivities custAct = new CustomerActivities();
				Customer cust = new Customer(customerID);
                // The customer is reloaded for every row; this query does not fill it.
                genericLoadInfo(cust);
                custAct.setCustomer(cust);

                Activity activity = new Activity();
                activity.setID(rs.getLong(idx++));
                genericLoad(activity);
                custAct.setActivity(activity);

                BusinessUnit processedBU = new BusinessUnit();
                processedBU.setID(rs.getLong(idx++));
                processedBU.setCode(rs.getString(idx++));
                processedBU.setDescription(rs.getString(idx++));
                custAct.setProcessBusinessUnit(processedBU);
                custAct.getProcessBusinessUnit().setPlant(new Plant(rs.getLong(idx++)));

                // The internal processing unit comes from a left outer join, so it may be null.
                // wasNull must be checked right after this read, before any other column is read.
                long internalProcessingBUID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    BusinessUnit internalProcessingBU = new BusinessUnit(internalProcessingBUID);
                    internalProcessingBU.setCode(rs.getString(idx++));
                    internalProcessingBU.setDescription(rs.getString(idx++));
                    custAct.setInternalProcessingBU(internalProcessingBU);
                    custAct.getInternalProcessingBU().setPlant(new Plant(rs.getLong(idx++)));
                }
                else {
                    // skip the internal processing BU's code, description and plant columns
                    idx++;
                    idx++;
                    idx++;
                }

                al.add(custAct);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            al = null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    public ArrayList getAllCustomerActivitiesExtraInfo(long customerID) throws ServerArchipelException {
        return getAllCustomerActivitiesExtraInfo(customerID, -1, false);
    }

    /**
     * Returns CustomerActivities rows on success and null when any exception was handled, so
     * callers must check for null.
     */
    public ArrayList getAllCustomerActivitiesExtraInfo(long customerID, long activityID, boolean checkDefaultBU) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         ArrayList al = null;
         long currentBUID = getSession().getCurrentBusinessUnit().getID();

         try {
            // The description sub-select is placed before the customer placeholder, so its
            // language parameter must be bound first, at index 1.
            String sqlStatement = "select A.ACTIVITY_ID, B.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect( "A.ACTIVITY_ID","ACTIVITY") + ", A.PROCESSBUSINESSUNIT_ID, A.INVOICEBUSINESSUNIT_ID, A.INTERNALPROCESSINGBU_ID, BU.CODE as BUCODE, BU.DESCRIPTION, " +
                                  "(SELECT B.CODE FROM BUSINESSUNIT B WHERE A.INTERNALPROCESSINGBU_ID = B.BUSINESSUNIT_ID) INTERNALBUCODE " +
                                  ",(SELECT B.DESCRIPTION FROM BUSINESSUNIT B WHERE A.INTERNALPROCESSINGBU_ID = B.BUSINESSUNIT_ID) INTERNALBUDESC, " +
                                  "(SELECT B.CODE FROM BUSINESSUNIT B WHERE A.INVOICEBUSINESSUNIT_ID = B.BUSINESSUNIT_ID) INVOICEBUCODE " +
                                  "from CUSTOMERACTIVITIES A, ACTIVITY B, BUSINESSUNIT BU where A.ACTIVITY_ID = B.ACTIVITY_ID and A.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and A.CUSTOMER_ID = ? " +
                                  (activityID > 0 ? " and A.ACTIVITY_ID = ? " : "") +
                                  (checkDefaultBU ?
                                      " and (a.processbusinessunit_id = ? or a.internalprocessingbu_id = ? or a.invoicebusinessunit_id = ?) "
                                      : "") +
                                  "ORDER BY B.CODE ";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++,customerID);
             // Only a positive activity ID adds the activity filter; -1 from the one-argument
             // overload returns every activity of the customer.
             if (activityID > 0) {
                 stmt.setLong(idx++,activityID);
             }
             // The current business unit is bound three times to match the three alternatives in
             // the OR clause; the count and order must follow the SQL text.
             if (checkDefaultBU) {
                 stmt.setLong(idx++,currentBUID);
                 stmt.setLong(idx++,currentBUID);
                 stmt.setLong(idx++,currentBUID);
             }
            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                CustomerActivities custActivity = new CustomerActivities();
                Activity activity = new Activity(rs.getLong(1));
                activity.setCode(rs.getString(2));
                activity.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
                 custActivity.setActivity(activity);
                 custActivity.setProcessBusinessUnit(new BusinessUnit(rs.getLong(4)));
                 custActivity.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(5)));
                 // The value is read once only so that wasNull tells whether
                 // INTERNALPROCESSINGBU_ID is null; getLong alone would give 0 for null.
                 rs.getLong(6);
                 if (!rs.wasNull()) custActivity.setInternalProcessingBU(new BusinessUnit(rs.getLong(6)));
                 else custActivity.setInternalProcessingBU(null);
                 custActivity.getProcessBusinessUnit().setCode(rs.getString(7));
                 custActivity.getProcessBusinessUnit().setDescription(rs.getString(8));
                 // Internal code and description are read only when an internal unit exists; for
                 // null they are left unread.
                 if (custActivity.getInternalProcessingBU() != null) {
                     custActivity.getInternalProcessingBU().setCode(rs.getString(9));
                     custActivity.getInternalProcessingBU().setDescription(rs.getString(10));
                 }
                 custActivity.getInvoiceBusinessUnit().setCode(rs.getString(11));


                al.add(custActivity);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            al = null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    public long getProcessBUForProduct(long customerID, long productID) throws ServerArchipelException {

        long processingBUId = -1;

        // The key combines class, customer and product, so cached values from other lookups in
        // cache 5 do not collide with it. A cache failure is only logged, and the database query
        // is run instead.
        Object cacheKey = "#" + PDCustomerActivities.class + "#" + customerID + "#" + productID + "#";
        try {
            if (Transaction.isCaching())
                if (ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).isCached(cacheKey)) {
                    processingBUId = (Long)ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).get(cacheKey);
                    return processingBUId;
                }
        }  catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex,"");
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Workstation workstation = getSession().getWorkstation();
            // A workstation with a non-empty code is reloaded through pdWorkstation, because the
            // session copy may not carry its business unit.
            if (workstation != null && !"".equals(getSession().getWorkstation().getCode())) {
                workstation = (Workstation) pdWorkstation.getWorkstation(getSession().getWorkstation().getCode());
            }
            // rows processed by the workstation's (or session's) business unit are ordered first
            String sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID, (case when CA.PROCESSBUSINESSUNIT_ID = ? then 1 else 2 end) T from PRODUCT P, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PG.ACTIVITY_ID = CA.ACTIVITY_ID and CA.CUSTOMER_ID = ? and P.PRODUCT_ID = ? order by T";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The preferred unit is the workstation's business unit, or the session's current unit
            // when there is none. It drives the ordering sort key.
            stmt.setLong(index++, workstation != null && workstation.getBusinessUnit() != null ? workstation.getBusinessUnit().getID() : getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, customerID);
            stmt.setLong(index, productID);
            rs = stmt.executeQuery();

            // Only the first row is used, so a matching preferred unit wins over any other
            // processing unit. With no rows, -1 is returned and cached.
            if (rs.next()) {
                processingBUId = rs.getLong(1);
            }
            try {
                if (Transaction.isCaching())
                    ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).addToCache(cacheKey, processingBUId);
            }  catch (Exception ex) {
                ExceptionHandlerServer.writeExceptionToLog(ex,"");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On a query error, -1 is returned and nothing is cached, because the cache write
            // happens inside the try block after the query succeeds.
            processingBUId = -1;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return processingBUId;
    }

    public long getProcessBUForPWBProduct(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long productID = -1;

        try {
            String sqlStatement = "select MIN(p.product_id) \n" +
                                  "from productlistpercustomer plpc, product p \n" +
                                  "where plpc.product_id = p.product_id \n" +
                                  "      and p.typeofmerchandise = ? \n" +
                                  "      and plpc.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            // The product type filter is fixed to 5. MIN picks the lowest product ID, so the
            // result is stable when several products match.
            stmt.setInt(1, 5);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                productID = rs.getLong(1);
                // MIN returns one row with NULL when nothing matches, so wasNull rather than
                // rs.next decides that there is no product.
                if (rs.wasNull())
                    productID = -1;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            productID = -1;
        } finally {
            DbUtils.close(rs, stmt);
        }

        // A negative product ID means none was found or the query failed; both cases give -1
        // without looking up a business unit.
        if (productID < 0) return -1;
        return getProcessBUForProduct(customerID,productID);
    }

    public ArrayList getActivitiesNotProcessedByNewBU(long customerID, long fromBUID, long toBUID) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         ResultSet rs = null;
         ArrayList al = null;

         try {
            // Lists the activities the customer has processed by the source unit that the target
            // unit is not set up for in BUSINESSUNITACTIVITIES. The result holds Activity objects,
            // not CustomerActivities.
            String sqlStatement = "select fromCA.ACTIVITY_ID, B.CODE, " + getCFsDescriptionSubSelect( "fromCA.ACTIVITY_ID","ACTIVITY") +
                                  " from CUSTOMERACTIVITIES fromCA, ACTIVITY B where fromCA.ACTIVITY_ID = B.ACTIVITY_ID AND fromCA.CUSTOMER_ID = ? and  fromCA.PROCESSBUSINESSUNIT_ID = ? " +
                                  "AND fromCA.ACTIVITY_ID not in (select toBUA.ACTIVITY_ID from BUSINESSUNITACTIVITIES toBUA  where  toBUA.BUSINESSUNIT_ID = ?)  order by B.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, fromBUID);
            stmt.setLong(index++, toBUID);
            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Activity activity = new Activity(rs.getLong(1));
                activity.setCode(rs.getString(2));
                activity.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
                al.add(activity);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            al = null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public ArrayList getActivitiesNotInvoicedYet(long customerID,long fromBUID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        // The cut-off bound is today minus seven days, e.g. on the 10th, rows with CUTOFFDATE on
        // or before the 3rd are returned.
        Date oneWeekAgo = ABSDateUtils.getDatePlusDays(java.sql.Date.valueOf(LocalDate.now()), -7);

        try {
            String sqlStatement = "select CA.ACTIVITY_ID, B.CODE, " + getCFsDescriptionSubSelect( "CA.ACTIVITY_ID","ACTIVITY") +
                                  ", CA.CUTOFFDATE from CUSTOMERACTIVITIES CA, ACTIVITY B where CA.ACTIVITY_ID = B.ACTIVITY_ID AND CA.CUSTOMER_ID = ? and  CA.INVOICEBUSINESSUNIT_ID = ? " +
                                  "AND CA.CUTOFFDATE <= ? order by B.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, fromBUID);
            stmt.setDate(index++, oneWeekAgo);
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
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            al = null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public void updateInvoiceBU(long customerID, long fromBUID, long toBUID) throws ServerArchipelException {
         Connection con = Transaction.getConnection();
         PreparedStatement stmt = null;
         try {
            // Every row of the customer invoiced by fromBUID is moved to toBUID, and the editing
            // user and current time are stamped on each. No rows matching is not an error.
            String sqlStatement = "update CUSTOMERACTIVITIES set INVOICEBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?,  TIMESTAMP = ? where CUSTOMER_ID = ? and INVOICEBUSINESSUNIT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, toBUID);
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, fromBUID);
            stmt.executeUpdate();
         } catch (Exception e) {
             ExceptionHandlerServer.handle(e);
         } finally {
             DbUtils.close(stmt);
         }
    }

}
