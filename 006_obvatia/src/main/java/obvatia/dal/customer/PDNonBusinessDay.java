/*
 * Reads and writes NONBUSINESSDAY rows. Each row is a dated entry tied to a plant, customer,
 * department or stockroom, with a close status and a move-day count. create, store and loadInfo
 * fill statements built from the constructor's SQL; the other methods prepare their own queries on
 * Transaction's connection and mostly pass failures to ExceptionHandlerServer. Many lookups layer
 * three levels: plant rows reached through a customer's default business unit, then customer rows,
 * then department rows. An unset narrower column (NULL, or also 0 in nvl tests) marks the broader
 * level. fillNonBusinessDay maps rows into objects that storeAllNonBusinessDays skips until their
 * flag changes.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access class for non-business days
 */

@Repository
public class PDNonBusinessDay extends PersistenceDelegate<NonBusinessDay>
{
    /**
     * Resolves a customer's plant through its default business unit for getDepartmentCollection
     * and getNonBusinessDaysForCustomerPlantAndDepartment. Both dereference it directly, so it
     * must be set before either runs.
     */
    private PDCustomer pdCustomer;

	/**
	 * Fills the inherited statement strings. CREATE lists ten columns in the order create binds
	 * them. STORE ends with the id in its WHERE clause, so store binds the id last, at position
	 * ten. LOAD reads department before customer, which is the order loadInfo follows; it differs
	 * from the order fillNonBusinessDay expects.
	 */
	public PDNonBusinessDay() {
        super();
        CREATE = "insert into NONBUSINESSDAY (nonbusinessday_id, nonbusinessday, department_id, customer_id, plant_id, closestatus "
                + "\t, movedays, stockroom_id, systemuser_id, timestamp) values (" + getParams(10) + ")";

        LOAD = "select nonbusinessday_id, nonbusinessday, department_id, customer_id, plant_id, closestatus "
                + "\t, movedays, stockroom_id, systemuser_id, timestamp from NONBUSINESSDAY where nonbusinessday_id = ? ";
		
        STORE = "update NONBUSINESSDAY set nonbusinessday = ?, department_id = ?, customer_id = ?, plant_id = ?, "
                + "\tclosestatus = ?, movedays = ?, stockroom_id = ?, systemuser_id = ?, timestamp = ?  where nonbusinessday_id = ? ";
		
        REMOVE = "delete from NONBUSINESSDAY where nonbusinessday_id = ? ";
	}
	
	/**
	 * Binds STORE's nine SET values, then the id. Each optional reference (department, customer,
	 * plant, stockroom) is written as SQL NULL when absent. index is advanced after the if/else so
	 * that both branches fill the same slot. The session user and a fresh server-clock timestamp
	 * replace whatever the object held.
	 */
	@Override
	public void store(final PreparedStatement stmt, final NonBusinessDay obj, final long sysUserID) throws Exception {
        NonBusinessDay bd = obj;
		int index = 1;
        stmt.setDate(index++, bd.getNonBusinessDay());
        if (bd.getDepartment() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
            stmt.setLong(index, bd.getDepartment().getID());
		}
		index++;
        if (bd.getCustomer() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
            stmt.setLong(index, bd.getCustomer().getID());
		}
		index++;
        if (bd.getPlant() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
            stmt.setLong(index, bd.getPlant().getID());
		}
		index++;
        stmt.setInt(index++, bd.getCloseStatus());
        stmt.setInt(index++, bd.getMoveDays());
        if (bd.getStockroom() == null) {
			stmt.setNull(index, java.sql.Types.NUMERIC);
		} else {
            stmt.setLong(index, bd.getStockroom().getID());
		}
		index++;
		stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		// The id goes last because it fills the WHERE placeholder at position ten of STORE.
		stmt.setLong(index++, obj.getID());

        int rows = stmt.executeUpdate();

        // Zero updated rows means no row has this id. The SQLException with vendor code 1403
        // reports that to the caller instead of returning quietly.
        if (rows == 0) {
			throw new SQLException("", "", 1403);
		}
	}
	
	@Override
	public ArrayList getCollection(final SelectionCriteria obj) throws ServerArchipelException {
		throw new UnsupportedOperationException("Method getCollection() not yet implemented.");
	}

	/**
	 * Only customer and department are loaded further, through genericLoadInfo. Plant and
	 * stockroom stay as whatever objects the NonBusinessDay already holds; after loadInfo these
	 * carry just an id.
	 */
	@Override
	public void loadDetails(final NonBusinessDay obj) throws ServerArchipelException {
        NonBusinessDay bd = obj;
        if (bd.getCustomer() != null)
            genericLoadInfo(bd.getCustomer());

        if (bd.getDepartment() != null)
            genericLoadInfo(bd.getDepartment());
}
	
	/**
	 * Binds the id and reads one row in LOAD's column order. A single index counter serves both
	 * the parameter and the columns: binding the id moves it to 2, so reading starts at column 2
	 * and skips nonbusinessday_id, which the object already has. Example: id bound at 1, then date
	 * from column 2, department 3, customer 4, plant 5, closestatus 6, movedays 7, stockroom 8,
	 * user 9, timestamp 10.
	 */
	@Override
	public void loadInfo(final PreparedStatement stmt, final NonBusinessDay obj) throws Exception {
		ResultSet rs = null;
		int index = 1;
        long id;
		try {
			NonBusinessDay bd = obj;

			stmt.setLong(index++, bd.getID());
			rs = stmt.executeQuery();
			// A missing row raises the same vendor code 1403 as store, so callers get one
			// not-found signal for both paths.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
            }

            bd.setNonBusinessDay(rs.getDate(index++));

            // getLong returns 0 for SQL NULL, so wasNull is what decides whether the reference is
            // cleared or rebuilt as an id-only object.
            id = rs.getLong(index++);
            if (rs.wasNull()) {
                bd.setDepartment(null);
            } else {
                bd.setDepartment(new Department(id));
            }

            id = rs.getLong(index++);
            if (rs.wasNull()) {
                bd.setCustomer(null);
            } else {
                bd.setCustomer(new Customer(id));
            }

            id = rs.getLong(index++);
            if (rs.wasNull()) {
                bd.setPlant(null);
            } else {
                bd.setPlant(new Plant(id));
            }

            bd.setCloseStatus(rs.getInt(index++));
            bd.setMoveDays(rs.getInt(index++));

            id = rs.getLong(index++);
            if (rs.wasNull()) {
                bd.setStockroom(null);
            } else {
                bd.setStockroom(new StockRoom(id));
            }

            bd.setSystemUserID(rs.getLong(index++));
            bd.setTimestamp(rs.getTimestamp(index++));
        } finally {
			DbUtils.close(rs);
		}
	}
	
	/**
	 * Takes the next id from getTableNextID, binds it first and stores it on the object, so the
	 * caller sees the new id. The remaining nine values follow CREATE's column order, with NULL
	 * for absent references and the server clock as timestamp. Returns the id used.
	 */
	@Override
	public long create(final PreparedStatement stmt, final NonBusinessDay obj, final long sysUserID) throws Exception {
        NonBusinessDay bd = obj;
		long id = 0;
		int index = 1;

        id = getTableNextID(Transaction.getConnection(), "NONBUSINESSDAY");

        stmt.setLong(index++, id);

        // Set before the insert executes, so from here on the object holds the new id.
        obj.setID(id);

        stmt.setDate(index++, bd.getNonBusinessDay());
        if (bd.getDepartment() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, bd.getDepartment().getID());
        }
        index++;
        if (bd.getCustomer() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, bd.getCustomer().getID());
        }
        index++;
        if (bd.getPlant() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, bd.getPlant().getID());
        }
        index++;
        stmt.setInt(index++, bd.getCloseStatus());
        stmt.setInt(index++, bd.getMoveDays());
        if (bd.getStockroom() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, bd.getStockroom().getID());
        }
        index++;
		stmt.setLong(index++, sysUserID);
        // The timestamp always comes from the application server clock, not from the object.
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		// The result of execute is not inspected; a failing insert reaches the caller as an
		// exception.
		stmt.execute();
		return id;
	}
 
	/**
	 * Loads every row with this plant id, whatever its customer or department. It then keeps only
	 * rows whose getYear equals year, so all years are fetched and filtered in Java. The selected
	 * columns follow fillNonBusinessDay's order. If ExceptionHandlerServer.handle returns instead
	 * of throwing, the rows gathered so far are returned.
	 */
	public ArrayList getPlantCollection(long plantID, int year) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        ArrayList all = new ArrayList();
        try {
            sqlStatement = "select A.NONBUSINESSDAY_ID, A.NONBUSINESSDAY, A.CUSTOMER_ID, A.DEPARTMENT_ID, A.PLANT_ID, A.STOCKROOM_ID, A.CLOSESTATUS,"
                    + " A.MOVEDAYS ,A.SYSTEMUSER_ID, A.TIMESTAMP "
                    + " from NONBUSINESSDAY A "
					+ " WHERE A.PLANT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                NonBusinessDay nbd = new NonBusinessDay();
                fillNonBusinessDay(nbd, rs);
                if (nbd.getYear() == year) {
                    all.add(nbd);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Unions two sources. The first is plant rows of the plant behind the customer's default
     * business unit that carry no customer and no department. The second is the customer's own
     * rows without a department. nvl(x, 0) = 0 treats NULL and 0 alike as unset. UNION drops rows
     * repeated across both halves, and the year is again filtered in Java.
     */
    public ArrayList getCustomerCollection(long customerID, int year) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        ArrayList all = new ArrayList();
        try {
            sqlStatement = "select A.NONBUSINESSDAY_ID, A.NONBUSINESSDAY, A.CUSTOMER_ID, A.DEPARTMENT_ID, A.PLANT_ID, A.STOCKROOM_ID, A.CLOSESTATUS, A.MOVEDAYS, A.SYSTEMUSER_ID, A.TIMESTAMP "
                    + " from NONBUSINESSDAY A,CUSTOMER B ,BUSINESSUNIT C "
                    + " WHERE B.CUSTOMER_ID = ? AND B.DEFAULTBUSINESSUNIT_ID = C.BUSINESSUNIT_ID AND "
                    + " A.PLANT_ID = C.PLANT_ID AND nvl(A.CUSTOMER_ID, 0) = 0 and nvl(A.DEPARTMENT_ID, 0) = 0 "
                    + " UNION "
                    + " select A.NONBUSINESSDAY_ID, A.NONBUSINESSDAY, A.CUSTOMER_ID, A.DEPARTMENT_ID, A.PLANT_ID, A.STOCKROOM_ID, "
                    + " A.CLOSESTATUS, A.MOVEDAYS, A.SYSTEMUSER_ID, A.TIMESTAMP "
                    + " from NONBUSINESSDAY A "
                    + " WHERE A.CUSTOMER_ID = ? AND nvl(DEPARTMENT_ID, 0) = 0 ";

            stmt = con.prepareStatement(sqlStatement);
            // The same customer id fills the placeholder of both halves.
            stmt.setLong(1, customerID);
            stmt.setLong(2, customerID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                NonBusinessDay nbd = new NonBusinessDay();
                fillNonBusinessDay(nbd, rs);
                if (nbd.getYear() == year) {
                    all.add(nbd);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }


 	/** gets all the not business days for a customer */
    public ArrayList getNonBusinessDatesForCustomer(long customerID, int year, Date date) throws ServerArchipelException {
        return getNonBusinessDatesForCustomer(customerID, year, date, -1);
    }

    /**
     * Returns only dates, ascending, from up to four UNION branches. The first is plant-level days
     * of the customer's default-business-unit plant, guarded by a NOT EXISTS over the customer's
     * own close-status-3 rows. The second is the customer's department-free days with close status
     * 1 or 2. The third, present when plantID is not -1, is plant days with status 1 or 2 reached
     * through the same business unit. Years are compared with >=, so later years are included, and
     * a non-null date adds a lower bound to every branch.
     */
    public ArrayList getNonBusinessDatesForCustomer(long customerID, int year, Date date, long plantID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        ArrayList all = new ArrayList();
        try {
            sqlStatement = "select A.NONBUSINESSDAY from NONBUSINESSDAY A,CUSTOMER B ,BUSINESSUNIT C "
                    + "WHERE B.CUSTOMER_ID = ? AND B.DEFAULTBUSINESSUNIT_ID = C.BUSINESSUNIT_ID AND "
                    + "A.PLANT_ID = C.PLANT_ID AND nvl(A.CUSTOMER_ID, 0) = 0 and nvl(A.DEPARTMENT_ID, 0) = 0 AND "
                    + " extract(year from A.NONBUSINESSDAY) >= ? AND "
                    + ((date != null) ? " A.NONBUSINESSDAY >= ? AND " : "")
                    + "NOT EXISTS (select NONBUSINESSDAY_ID from NONBUSINESSDAY "
                    + " WHERE CUSTOMER_ID = ? AND nvl(DEPARTMENT_ID, 0) = 0 AND "
                    + " extract(year from A.NONBUSINESSDAY) >= ? AND "
                    + ((date != null) ? " A.NONBUSINESSDAY >= ? AND " : "") + "CLOSESTATUS = 3) "
                    + "UNION "
                    + "select  A.NONBUSINESSDAY from NONBUSINESSDAY A "
                    + "WHERE A.CUSTOMER_ID = ? AND nvl(DEPARTMENT_ID, 0) = 0 AND "
                    + " extract(year from A.NONBUSINESSDAY) >= ? AND "
                    + ((date != null) ? " A.NONBUSINESSDAY >= ? AND " : "") + "(A.CLOSESTATUS = 1 OR A.CLOSESTATUS = 2) ";
            // plantID only switches this branch on; the branch reaches the plant through the
            // customer's business unit and binds the customer id, not plantID.
            if (plantID != -1) {
                sqlStatement += " UNION "
                        + " select A.NONBUSINESSDAY   from NONBUSINESSDAY A, customer c, businessunit bu "
                        + " WHERE c.defaultbusinessunit_id = bu.businessunit_id "
                        + "   and a.plant_id = bu.plant_id "
                        + "   and c.CUSTOMER_ID = ? AND "
                        + " extract( year from A.NONBUSINESSDAY) >= ? AND "
                        + ((date != null) ? " A.NONBUSINESSDAY >= ? AND " : "") + "( A.CLOSESTATUS = 1 OR A.CLOSESTATUS = 2) ";
            }
            // ORDER BY 1 sorts the whole union by its single date column; UNION has already
            // removed duplicate dates.
            sqlStatement += " ORDER BY 1 ";

            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are bound in text order, and each branch contributes customer, year and
            // an optional date. Example: with a date and plantID not -1 there are 4 × 3 = 12
            // parameters; without a date and with plantID -1 there are 3 × 2 = 6. These if-blocks
            // must mirror the conditional SQL fragments above, or every later position shifts.
            int i = 1;
            stmt.setLong(i++, customerID);
            stmt.setInt(i++, year);
            if (date != null) {
                stmt.setDate(i++, date);
            }
            stmt.setLong(i++, customerID);
            stmt.setInt(i++, year);
            if (date != null) {
                stmt.setDate(i++, date);
            }
            stmt.setLong(i++, customerID);
            stmt.setInt(i++, year);
            if (date != null) {
                stmt.setDate(i++, date);
            }
            if (plantID != -1) {
                stmt.setLong(i++, customerID);
                stmt.setInt(i++, year);
                if (date != null) {
                    stmt.setDate(i++, date);
                }
            }
            
            rs = stmt.executeQuery();

            while (rs.next()) {
                all.add(rs.getDate(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * gets all the not business days for customer from startDate to endDate
     */
    public ArrayList getClosedDaysForCustomer(long customerID, Date startDate, Date endDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        ArrayList all = new ArrayList();
        try {
            sqlStatement = "select NONBUSINESSDAY from NONBUSINESSDAY, CUSTOMER, BUSINESSUNIT where "
                    + "CUSTOMER.CUSTOMER_ID = ? and CUSTOMER.DEFAULTBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID and "
                    + "NONBUSINESSDAY.PLANT_ID = BUSINESSUNIT.PLANT_ID and nvl(NONBUSINESSDAY.CUSTOMER_ID, 0) = 0 "
                    + "and nvl(NONBUSINESSDAY.DEPARTMENT_ID, 0) = 0 and CLOSESTATUS = 1 and MOVEDAYS = 0 and "
                    + "NONBUSINESSDAY >= ? and NONBUSINESSDAY <= ? and not exists (select NONBUSINESSDAY from NONBUSINESSDAY NBD1 "
                    + "where NBD1.CUSTOMER_ID = ? and nvl(NBD1.DEPARTMENT_ID, 0) = 0 and NBD1.NONBUSINESSDAY = NONBUSINESSDAY.NONBUSINESSDAY)"
                    + " union select NONBUSINESSDAY from NONBUSINESSDAY where CUSTOMER_ID = ? and nvl(DEPARTMENT_ID, 0) = 0 and "
                    + "CLOSESTATUS = 1 and MOVEDAYS = 0 and NONBUSINESSDAY >= ? and NONBUSINESSDAY <= ? ";

            stmt = con.prepareStatement(sqlStatement);

            // Offsets from i give positions 1 to 7. The plant branch takes customer, start and
            // end; the NOT EXISTS takes customer; the customer branch takes customer, start and
            // end.
            int i = 1;
            stmt.setLong(i, customerID);
            stmt.setDate(i + 1, startDate);
            stmt.setDate(i + 2, endDate);
            stmt.setLong(i + 3, customerID);
            stmt.setLong(i + 4, customerID);
            stmt.setDate(i + 5, startDate);
            stmt.setDate(i + 6, endDate);

            rs = stmt.executeQuery();

            while (rs.next()) {
                all.add(rs.getDate(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return all;

    }

     /** gets all the not business days for a customer or department */
    public List<NonBusinessDay> getDepartmentCollection(long customerID, long departmentID, int year) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        List<NonBusinessDay> all = new ArrayList<NonBusinessDay>();
		
		// get the plant id of the customer
		long plantID = pdCustomer.getCustomerPlantForDefaultBU(customerID);

        try {
            sqlStatement = "select A.NONBUSINESSDAY_ID, A.NONBUSINESSDAY, A.CUSTOMER_ID, A.DEPARTMENT_ID, A.PLANT_ID, A.STOCKROOM_ID, A.CLOSESTATUS, A.MOVEDAYS, A.SYSTEMUSER_ID, A.TIMESTAMP "
                    + " from NONBUSINESSDAY A  "
                    + " WHERE A.PLANT_ID = ? AND A.CUSTOMER_ID is null and A.DEPARTMENT_ID is null "
					+ " UNION "
					+ " select A.NONBUSINESSDAY_ID, A.NONBUSINESSDAY, A.CUSTOMER_ID, A.DEPARTMENT_ID, A.PLANT_ID, A.STOCKROOM_ID, A.CLOSESTATUS, A.MOVEDAYS, A.SYSTEMUSER_ID, A.TIMESTAMP "
                    + " from NONBUSINESSDAY A "
                    + " WHERE A.CUSTOMER_ID = ? AND A.DEPARTMENT_ID is null "
					+ " UNION "
					+ " select A.NONBUSINESSDAY_ID, A.NONBUSINESSDAY, A.CUSTOMER_ID, A.DEPARTMENT_ID, A.PLANT_ID, A.STOCKROOM_ID, "
                    + " A.CLOSESTATUS, A.MOVEDAYS, A.SYSTEMUSER_ID, A.TIMESTAMP "
                    + " from NONBUSINESSDAY A "
                    + " WHERE A.DEPARTMENT_ID = ?"
					+ " order by 2 ASC";
					
            stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, plantID);
			stmt.setLong(2, customerID);

            stmt.setLong(3, departmentID);
			
            rs = stmt.executeQuery();

            while (rs.next()) {
                NonBusinessDay nbd = new NonBusinessDay();
                fillNonBusinessDay(nbd, rs);
                
                if(nbd.getYear() == year)
                    all.add(nbd);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Writes a batch according to each object's DbFlag: 'I' inserts via create, 'U' updates via
     * store, and 'D' deletes through the inherited remove by id. Any other flag, such as the 'X'
     * that fillNonBusinessDay sets, is skipped. One prepared statement per kind is reused for all
     * objects. The first failure ends the loop and goes to ExceptionHandlerServer; objects
     * processed before it are not undone here. Null or empty input returns at once.
     */
    public void storeAllNonBusinessDays(ArrayList objectList) throws ServerArchipelException {
        if (objectList == null || objectList.size() < 1) {
            return;
        }
        NonBusinessDay currentpo = null;
        Connection con = Transaction.getConnection();
        // Fetched once, so every row written in the batch carries the same user id.
        long sysUserID = getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;

        try {
            stmtCreate = con.prepareStatement(CREATE);
            stmtStore = con.prepareStatement(STORE);
            stmtRemove = con.prepareStatement(REMOVE);

            Iterator it = objectList.iterator();
            while (it.hasNext()) {
                NonBusinessDay po = (NonBusinessDay) it.next();
                currentpo = po;
                switch (po.getDbFlag()) {
                    case 'I': {
                        create(stmtCreate, po, sysUserID);
                        break;
                    }
                    case 'U': {
                        store(stmtStore, po, sysUserID);
                        break;
                    }
                    case 'D': {
                        remove(po.getID());
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            // Close failures are only logged, not rethrown, so they do not replace an error
            // already handled from the loop.
            try {
                if (stmtCreate != null) {
                    stmtCreate.close();
                }
                if (stmtStore != null) {
                    stmtStore.close();
                }
                if (stmtRemove != null) {
                    stmtRemove.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
    }

    /**
     * Looks first for the customer's own department-free row on the date and returns its close
     * status. Only when none exists does it fall back to the plant-level row of the plant behind
     * the customer's default business unit. Returns 0 when neither level has a row, so 0 is what
     * callers see for a date with no entry.
     */
    public int getCloseStatusForCustomer(long customerID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        try {
            sqlStatement = "select CLOSESTATUS from NONBUSINESSDAY where NONBUSINESSDAY = ? and CUSTOMER_ID = ? and nvl(DEPARTMENT_ID, 0) = 0";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, date);
            stmt.setLong(2, customerID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            } else {

                // second lookup, joined over the customer's default business unit
                DbUtils.close(rs, stmt);

                sqlStatement = "select CLOSESTATUS from CUSTOMER, NONBUSINESSDAY, BUSINESSUNIT where "
                        + "CUSTOMER.CUSTOMER_ID = ? and CUSTOMER.DEFAULTBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID and "
                        + "BUSINESSUNIT.PLANT_ID = NONBUSINESSDAY.PLANT_ID and nvl(NONBUSINESSDAY.CUSTOMER_ID, 0) = 0 "
                        + "and nvl(NONBUSINESSDAY.DEPARTMENT_ID, 0) = 0 "
                        + "and NONBUSINESSDAY.NONBUSINESSDAY = ?";

                stmt = con.prepareStatement(sqlStatement);

                stmt.setLong(1, customerID);
                stmt.setDate(2, date);

                rs = stmt.executeQuery();

                if (!rs.next()) {
                    return 0;
                } else {
                    return rs.getInt(1);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // Reached only when ExceptionHandlerServer.handle returns after an error instead of
        // throwing.
        return 0;
    }

    /**
     * Reads only the department's own row for the date, with no fallback to customer or plant
     * rows. Gives 0 when there is no row, or when the handler returns after an error.
     */
    public int getCloseStatusForDepartment(long departmentID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        try {
            sqlStatement = "select CLOSESTATUS from NONBUSINESSDAY where NONBUSINESSDAY = ? and DEPARTMENT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, date);
            stmt.setLong(2, departmentID);

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return 0;
            } else {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }
    
    /**
     * Resolves the row that governs a department on one date by trying three levels in turn. First
     * the department's own row, then the owning customer's department-free row, then the
     * plant-level row of the customer's default-business-unit plant. The first level with a row
     * wins, and its first row becomes an object through fillNonBusinessDay. null means no level
     * has a row. dep must carry its customer, since both fallbacks read dep.getCustomer().getID().
     */
    public NonBusinessDay getDepartmentNonBusinessDay(Department dep, Date date) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        try {
            Connection con = Transaction.getConnection();
            sqlStatement = "select NBD.NONBUSINESSDAY_ID, NBD.NONBUSINESSDAY, NBD.CUSTOMER_ID, NBD.DEPARTMENT_ID, NBD.PLANT_ID, "
                    + "NBD.STOCKROOM_ID, NBD.CLOSESTATUS, NBD.MOVEDAYS, NBD.SYSTEMUSER_ID, NBD.TIMESTAMP "
                    + "from NONBUSINESSDAY NBD where NBD.NONBUSINESSDAY = ? and NBD.DEPARTMENT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, date);
            stmt.setLong(2, dep.getID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                // Closed explicitly before reassignment, because the finally block closes only the
                // last result set and statement.
                rs.close();
                stmt.close();
                sqlStatement = "select NBD.NONBUSINESSDAY_ID, NBD.NONBUSINESSDAY, NBD.CUSTOMER_ID, NBD.DEPARTMENT_ID, NBD.PLANT_ID,"
                        + " NBD.STOCKROOM_ID,NBD.CLOSESTATUS, NBD.MOVEDAYS, NBD.SYSTEMUSER_ID, NBD.TIMESTAMP "
                        + "from NONBUSINESSDAY NBD where NBD.NONBUSINESSDAY = ? and NBD.CUSTOMER_ID = ? and nvl(NBD.DEPARTMENT_ID, 0) = 0 ";

                stmt = con.prepareStatement(sqlStatement);

                stmt.setDate(1, date);
                stmt.setLong(2, dep.getCustomer().getID());

                rs = stmt.executeQuery();

                if (!rs.next()) {
                    rs.close();
                    stmt.close();
                    sqlStatement = "select NBD.NONBUSINESSDAY_ID, NBD.NONBUSINESSDAY, NBD.CUSTOMER_ID, NBD.DEPARTMENT_ID, NBD.PLANT_ID,"
                            + " NBD.STOCKROOM_ID,NBD.CLOSESTATUS, NBD.MOVEDAYS, NBD.SYSTEMUSER_ID, NBD.TIMESTAMP "
                            + "from NONBUSINESSDAY NBD, CUSTOMER CUST, BUSINESSUNIT BU where NBD.NONBUSINESSDAY = ? "
                            + "and CUST.CUSTOMER_ID = ? and CUST.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and "
                            + "BU.PLANT_ID = NBD.PLANT_ID and nvl(NBD.CUSTOMER_ID, 0) = 0 and nvl(NBD.DEPARTMENT_ID, 0) = 0";

                    stmt = con.prepareStatement(sqlStatement);

                    stmt.setDate(1, date);
                    stmt.setLong(2, dep.getCustomer().getID());

                    rs = stmt.executeQuery();

                    if (!rs.next()) {
                        return null;
                    }
                }
            }
            // Whichever query matched, rs is positioned on its first row here, and all three
            // queries select columns in fillNonBusinessDay's order.
            NonBusinessDay nbd = new NonBusinessDay();
            this.fillNonBusinessDay(nbd, rs);
            return nbd;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

     /** checks if a date is a delivery date moved from some department area */
    public boolean isDateAMovedDeliveryDate(Department dep, Date date) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        try {
            Connection con = Transaction.getConnection();
            sqlStatement = "select NBD.NONBUSINESSDAY_ID from NONBUSINESSDAY NBD where NBD.DEPARTMENT_ID = ? "
                    + "and NBD.NONBUSINESSDAY + NBD.MOVEDAYS = ? "
                    + "union all select NBD.NONBUSINESSDAY_ID from NONBUSINESSDAY NBD where NBD.CUSTOMER_ID = ? "
                    + "and nvl(NBD.DEPARTMENT_ID, 0) = 0 and NBD.NONBUSINESSDAY + NBD.MOVEDAYS = ? "
                    + "and not exists (select * from NONBUSINESSDAY NBD1 "
                    + "where NBD1.NONBUSINESSDAY = NBD.NONBUSINESSDAY and NBD1.DEPARTMENT_ID = ? )";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, dep.getID());
            stmt.setDate(2, date);
            // Positions 1 and 5 both carry the department id. The first selects its rows; the last
            // feeds the NOT EXISTS that lets a department row override the customer row.
            stmt.setLong(3, dep.getCustomer().getID());
            stmt.setDate(4, date);
            stmt.setLong(5, dep.getID());

            rs = stmt.executeQuery();

            if (!rs.next()) {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // An error yields false once the handler returns, so a failed lookup reads as not
            // moved.
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return true;
    }

     /**
      * Maps the current row in the fixed order id, date, customer, department, plant, stockroom,
      * closestatus, movedays, user, timestamp. Every query in this class that calls it selects in
      * that order. Nullable ids become null references; the others become id-only objects. 'X' is
      * not one of the flags storeAllNonBusinessDays acts on, so loaded objects are skipped there
      * until a caller changes the flag.
      */
     private void fillNonBusinessDay(NonBusinessDay nbd, ResultSet rs) throws SQLException {
        int index = 1;
        nbd.setID(rs.getLong(index++));
        nbd.setNonBusinessDay(rs.getDate(index++));

        long customer_id = rs.getLong(index++);
        if (rs.wasNull()) {
            nbd.setCustomer(null);
        } else {
            nbd.setCustomer(new Customer(customer_id));
        }

        long department_id = rs.getLong(index++);
        if (rs.wasNull()) {
            nbd.setDepartment(null);
        } else {
            nbd.setDepartment(new Department(department_id));
        }

        long plant_id = rs.getLong(index++);
        if (rs.wasNull()) {
            nbd.setPlant(null);
        } else {
            nbd.setPlant(new Plant(plant_id));
        }

        long stockroom_id = rs.getLong(index++);
        if (rs.wasNull()) {
            nbd.setStockroom(null);
        } else {
            nbd.setStockroom(new StockRoom(stockroom_id));
        }

        nbd.setCloseStatus(rs.getInt(index++));

        nbd.setMoveDays(rs.getInt(index++));
        nbd.setSystemUserID(rs.getLong(index++));
        nbd.setTimestamp(rs.getTimestamp(index++));

        nbd.setDbFlag('X');
    }

   
    /** checks if a list of dates are not business days for a customer.
     * Used in actual information query */
    public ArrayList<Date> areDatesNonBusinessDatesForCustomer(long customerID, ArrayList<Date> dates) throws ServerArchipelException {
        if (dates == null || dates.isEmpty()) {
            return null;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        ArrayList<Date> all = new ArrayList<Date>();

        // Builds one placeholder per date; for example three dates give "(?,?,?)". The same text
        // is spliced into all three IN conditions, so no date value enters the SQL string itself.
        String inClause = "(";
        Iterator<Date> it = dates.iterator();
        boolean first = true;
        StringBuilder builder = new StringBuilder(inClause);
        Date dt = null;
        while (it.hasNext()) {
            dt = it.next();
            if (!first) {
                ABSStringUtils.concatenateStringsToStringBuilder(builder, ",");
            }
            ABSStringUtils.concatenateStringsToStringBuilder(builder, "?");
            first = false;
        }
        ABSStringUtils.concatenateStringsToStringBuilder(builder, ")");
        inClause = builder.toString();

        try {
            sqlStatement = "select A.NONBUSINESSDAY from NONBUSINESSDAY A,CUSTOMER B ,BUSINESSUNIT C "
                    + "WHERE B.CUSTOMER_ID = ? AND B.DEFAULTBUSINESSUNIT_ID = C.BUSINESSUNIT_ID AND "
                    + "A.PLANT_ID = C.PLANT_ID AND nvl(A.CUSTOMER_ID, 0) = 0 and nvl(A.DEPARTMENT_ID, 0) = 0 AND A.NONBUSINESSDAY in " + inClause + " "
                    + "AND NOT EXISTS (select NONBUSINESSDAY_ID from NONBUSINESSDAY "
                    + " WHERE CUSTOMER_ID = ? AND nvl(DEPARTMENT_ID, 0) = 0 AND NONBUSINESSDAY in " + inClause + " AND CLOSESTATUS = 3) "
                    + "UNION "
                    + "select  A.NONBUSINESSDAY from NONBUSINESSDAY A "
                    + "WHERE A.CUSTOMER_ID = ? AND nvl(DEPARTMENT_ID, 0) = 0 AND A.NONBUSINESSDAY in " + inClause + " "
                    + "AND (A.CLOSESTATUS = 1 OR A.CLOSESTATUS = 2) ";

            stmt = con.prepareStatement(sqlStatement);
            // i walks the placeholders in text order: the customer and then each date, repeated
            // three times, giving 3n + 3 parameters. Example with two dates: customer at 1, dates
            // at 2 and 3, customer at 4, dates at 5 and 6, customer at 7, dates at 8 and 9.
            int i = 1;
            stmt.setLong(i, customerID);
            it = dates.iterator();
            while (it.hasNext()) {
                i++;
                dt = it.next();
                stmt.setDate(i, dt);
            }
            i++;
            stmt.setLong(i, customerID);
            it = dates.iterator();
            while (it.hasNext()) {
                i++;
                dt = it.next();
                stmt.setDate(i, dt);
            }
            i++;
            stmt.setLong(i, customerID);
            it = dates.iterator();
            while (it.hasNext()) {
                i++;
                dt = it.next();
                stmt.setDate(i, dt);
            }
            
            rs = stmt.executeQuery();

            while (rs.next()) {
                all.add(rs.getDate(1));
            }

            // Returned from inside the try; the finally block still closes the result set and
            // statement before the list reaches the caller.
            return all;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null; // null if an exception occurs
    }

    /** checks if a date is not business day for a customer. Used in actual information query */
    public boolean isDateNonBusinessDateForCustomer(long customerID, Date date) throws ServerArchipelException {
        if(date == null) {
            return false;
        }
        
        ArrayList<Date> dates = new ArrayList<Date>(1);
        dates.add(date);

        ArrayList<Date> nbd = null;
        nbd = areDatesNonBusinessDatesForCustomer(customerID, dates);

        if (nbd != null && !nbd.isEmpty()) {
            if (ABSServerUtils.containsDate(nbd, date)) {
                return true;
            }
        }
        return false;
    }

    /** get not business days for a customer that need to be invoiced */
    public ArrayList getClosedDayForCustomerToInvoice(long customerID, Date startDate, Date endDate, int closeStatus) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        ArrayList nonBusinessDaysInfo = new ArrayList();
        try {
            sqlStatement = "select NONBUSINESSDAY from NONBUSINESSDAY where CUSTOMER_ID = ? and nvl(DEPARTMENT_ID, 0) = 0 and CLOSESTATUS = ? and MOVEDAYS = 0 and NONBUSINESSDAY >= ? and NONBUSINESSDAY <= ? order by 1";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setInt(2, closeStatus);
            stmt.setDate(3, startDate);
            stmt.setDate(4, endDate);

            rs = stmt.executeQuery();
            int i = 0;
            int noOfNonBusinessDays = 0;
            Date auxDate = null;
            ArrayList<Date> allNonBusinessDates = new ArrayList<Date>();
            while (rs.next()) {
                allNonBusinessDates.add(rs.getDate(1));
                if (i == 0) {
                    // The parameters startDate and endDate are reused to hold the first and last
                    // row; ORDER BY 1 makes these the earliest and the latest date.
                    startDate = rs.getDate(1);
                }
                endDate = rs.getDate(1);
                i++;
            }

            // With no rows the input dates are not echoed back, and the list stays empty.
            if (i > 0) {
                nonBusinessDaysInfo.add(startDate);
                nonBusinessDaysInfo.add(endDate);
                nonBusinessDaysInfo.add(Integer.valueOf(i));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return nonBusinessDaysInfo;
    }

    /** Check if there are any deliveries for a customer or department or business unit for a certain interval.
     * 
     * @param level 1 - business unit, 2 - customer, 3 - department
     * @param parentId the id of processing bu, customer or department
     * @param startDate
     * @param endDate
     * @return true if any deliveries are found
     * @throws ServerArchipelException
     */
    public boolean hasDeliveriesForNonBusinessDays(int level, long parentId, Date startDate, Date endDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        boolean ret = false;
        try {
            int idx = 1;
            sqlStatement = "";
            switch (level) {
                case 1:
                    // business unit
                    sqlStatement = "SELECT 1 \n"
                            // routes of the plant driving in the interval
                            + "FROM routecontrol rc \n"
                            + "WHERE rc.plant_id = ? \n" // processing bu parameter
                            + "      AND rc.drivingdate >= ? AND rc.drivingdate <= ? \n"
                            // packing notes that belong to processing bu, and a delivery date on one of the non-business days
                            + "UNION \n"
                            + "SELECT 1 \n"
                            + "FROM packingnote pn, businessunit bu \n"
                            + "WHERE pn.processbusinessunit_id = bu.businessunit_id \n"
                            + "      AND bu.plant_id = ? \n"
                            + "      AND pn.status_id <> ? \n"
                            + "      AND pn.deliverydate >= ? AND pn.deliverydate <= ? \n"
                            // deliveryscans that belong to processing bu
                            // the route date must be taken into account
                            + "UNION \n"
                            + "SELECT 1 \n"
                            + "FROM deliveryscan ds, businessunit bu, routecontrol rc \n"
                            + "WHERE ds.businessunit_id = bu.businessunit_id \n"
                            + "      AND bu.plant_id = ? \n"
                            + "      AND ds.routecontrol_id = rc.routecontrol_id \n"
                            + "      AND rc.drivingdate >= ? AND rc.drivingdate <= ?";

                    stmt = con.prepareStatement(sqlStatement);
                    // Ten parameters: plant, start and end for routes; plant, excluded status,
                    // start and end for packing notes; plant, start and end for delivery scans.
                    idx = 1;
                    // routes
                    stmt.setLong(idx++, parentId);
                    stmt.setDate(idx++, startDate);
                    stmt.setDate(idx++, endDate);
                    // packing notes
                    stmt.setLong(idx++, parentId);
                    stmt.setLong(idx++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
                    stmt.setDate(idx++, startDate);
                    stmt.setDate(idx++, endDate);
                    // delivery scans
                    stmt.setLong(idx++, parentId);
                    stmt.setDate(idx++, startDate);
                    stmt.setDate(idx++, endDate);

                    rs = stmt.executeQuery();

                    ret = rs.next();
                    break;
                case 2:
                    // customer
                    sqlStatement = "SELECT 1 \n"
                            // stops that belong to the processing bu (link) and a stop date on one of the non-business days
                            + "FROM STOP s, routecontrol rc \n"
                            + "WHERE s.routecontrol_id = rc.routecontrol_id \n"
                            + "      AND s.customer_link_id = ? \n"
                            + "      AND s.status <> ? \n"
                            + "      AND s.status <> ? \n"
                            + "      AND rc.drivingdate >= ? AND rc.drivingdate <= ? \n"
                            // packing notes for customer are to be checked
                            + "UNION \n"
                            + "SELECT 1 \n"
                            + "FROM packingnote pn, distributionpoint dp, department d \n"
							+ "WHERE pn.distributionpoint_id = dp.distributionpoint_id \n"
							+ "      AND dp.department_id = d.department_id \n"
                            + "      AND d.customer_id = ? \n"
                            + "      AND pn.status_id <> ? \n"
                            + "      AND pn.deliverydate >= ? AND pn.deliverydate <= ? \n"
                            // deliveryscans for customer are to be checked
                            // the route date must be taken into account
                            + "UNION \n"
                            + "SELECT 1 \n"
                            + "FROM deliveryscan ds, routecontrol rc \n"
                            + "WHERE ds.customer_link_id = ? \n"
                            + "      AND ds.routecontrol_id = rc.routecontrol_id \n"
                            + "      AND rc.drivingdate >= ? AND rc.drivingdate <= ?";
                    stmt = con.prepareStatement(sqlStatement);
                    // Twelve parameters: customer link, the two ignored stop statuses, start and
                    // end for stops; customer, excluded status, start and end for packing notes;
                    // customer link, start and end for delivery scans.
                    idx = 1;
                    // stops
                    stmt.setLong(idx++, parentId);
                    // stops with status 1 or 2 are ignored
                    stmt.setInt(idx++, 1);
                    stmt.setInt(idx++, 2);
                    stmt.setDate(idx++, startDate);
                    stmt.setDate(idx++, endDate);
                    // packing notes
                    stmt.setLong(idx++, parentId);
                    stmt.setLong(idx++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
                    stmt.setDate(idx++, startDate);
                    stmt.setDate(idx++, endDate);
                    // delivery scans for customer are to be checked
                    stmt.setLong(idx++, parentId);
                    stmt.setDate(idx++, startDate);
                    stmt.setDate(idx++, endDate);
                    rs = stmt.executeQuery();

                    ret = rs.next();
                    break;
                case 3:
                    // department
                    sqlStatement = "SELECT 1 \n"
                            // packing notes for department are to be checked
                            + "FROM packingnote pn, distributionpoint dp \n"
							+ "WHERE pn.distributionpoint_id = dp.distributionpoint_id \n"
							+ "      AND dp.department_id = ? \n"
                            + "      AND pn.status_id <> ? \n"
                            + "      AND pn.deliverydate >= ? AND pn.deliverydate <= ? \n"
                            // deliveryscans for department are to be checked
                            // the route date must be taken into account
                            + "UNION \n"
                            + "SELECT 1 \n"
                            + "FROM deliveryscan ds, distributionpoint dp, routecontrol rc \n"
                            + "WHERE ds.distributionpoint_link_id = dp.distributionpoint_id \n"
                            + "      AND dp.department_id = ? \n"
                            + "      AND ds.routecontrol_id = rc.routecontrol_id \n"
                            + "      AND rc.drivingdate >= ? AND rc.drivingdate <= ?";
                    stmt = con.prepareStatement(sqlStatement);
                    // Seven parameters: department, excluded packing-note status, start and end
                    // for packing notes; department, start and end for delivery scans.
                    idx = 1;
                    // packing notes
                    stmt.setLong(idx++, parentId);
                    stmt.setLong(idx++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
                    stmt.setDate(idx++, startDate);
                    stmt.setDate(idx++, endDate);
                    // delivery scans for department are to be checked
                    stmt.setLong(idx++, parentId);
                    stmt.setDate(idx++, startDate);
                    stmt.setDate(idx++, endDate);
                    rs = stmt.executeQuery();

                    ret = rs.next();
                    break;
                default:
                    throw new IllegalArgumentException("invalid value for 'level' parameter: " + level + "!");
            }
        } catch (SQLException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    /** Check if the given date is a non-business day for a processing bu, customer or department.
     *
     * @param level 1 - business unit, 2 - customer, 3 - department
     * @param parentId the id of processing bu, customer or department
     * @param date the date to be checked
     * @return true if the given date is not a business date
     * @throws ServerArchipelException
     */
    public boolean isNonBusinessDay(int level, long parentId, Date date) throws ServerArchipelException {
        // Looks only at rows of the requested level on the exact date, ignoring close status 3.
        // Level 1 needs a plant row with no customer and no department, level 2 a customer row
        // without department, and level 3 any row of the department. There is no fallback between
        // levels, so a customer with only plant-level rows gets false at level 2. An invalid level
        // throws IllegalArgumentException past the SQLException catch.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        boolean ret = false;
        try {
            int idx = 1;
            sqlStatement = "";
            switch (level) {
                case 1:
                    // business unit
                    sqlStatement = "SELECT nb.nonbusinessday_id \n"
                            + "FROM nonbusinessday nb \n"
                            + "WHERE nb.plant_id = ? \n"
                            + "      AND nvl(nb.CUSTOMER_ID, 0) = 0 \n"
                            + "      AND nvl(nb.DEPARTMENT_ID, 0) = 0 \n"
                            + "      AND nb.nonbusinessday = ? \n"
                            + "      AND nb.closestatus <> ? ";
                    stmt = con.prepareStatement(sqlStatement);
                    idx = 1;
                    stmt.setLong(idx++, parentId);
                    stmt.setDate(idx++, date);
                    stmt.setInt(idx++, 3);
                    rs = stmt.executeQuery();
                    ret = rs.next();
                    break;
                case 2:
                    // customer
                    sqlStatement = "SELECT nb.nonbusinessday_id \n"
                            + "FROM nonbusinessday nb \n"
                            + "WHERE nb.customer_id = ? \n"
                            + "      AND nvl(nb.DEPARTMENT_ID, 0) = 0 \n"
                            + "      AND nb.nonbusinessday = ? \n"
                            + "      AND nb.closestatus <> ?";
                    stmt = con.prepareStatement(sqlStatement);
                    idx = 1;
                    stmt.setLong(idx++, parentId);
                    stmt.setDate(idx++, date);
                    stmt.setInt(idx++, 3);
                    rs = stmt.executeQuery();
                    ret = rs.next();
                    break;
                case 3:
                    // department
                    sqlStatement = "SELECT nb.nonbusinessday_id \n"
                            + "FROM nonbusinessday nb \n"
                            + "WHERE nb.department_id = ? \n"
                            + "      AND nb.nonbusinessday = ? \n"
                            + "      AND nb.closestatus <> ?";
                    stmt = con.prepareStatement(sqlStatement);
                    idx = 1;
                    stmt.setLong(idx++, parentId);
                    stmt.setDate(idx++, date);
                    stmt.setInt(idx++, 3);
                    rs = stmt.executeQuery();
                    ret = rs.next();
                    break;
                default:
                    throw new IllegalArgumentException("invalid value for 'level' parameter: " + level + "!");
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    /**
     * Uses the same filter as getClosedDayForCustomerToInvoice: the customer's department-free,
     * unmoved days with this close status in the inclusive range. It returns every date in
     * ascending order instead of a summary.
     */
    public ArrayList getAllClosedDaysForCustomer(long customerID, Date startDate, Date endDate, int closeStatus) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        ArrayList all = new ArrayList();
        try {
            sqlStatement = "select NONBUSINESSDAY from NONBUSINESSDAY where CUSTOMER_ID = ? and nvl(DEPARTMENT_ID, 0) = 0 and CLOSESTATUS = ? and MOVEDAYS = 0 and NONBUSINESSDAY >= ? and NONBUSINESSDAY <= ? order by 1";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setInt(2, closeStatus);
            stmt.setDate(3, startDate);
            stmt.setDate(4, endDate);
            rs = stmt.executeQuery();

            while (rs.next()) {
                all.add(rs.getDate(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Overload that returns the customer's own department-free days in the inclusive range,
     * ascending, with any close status except 3 and any MOVEDAYS value. Plant-level days are not
     * included.
     */
    public ArrayList<Date> getAllClosedDaysForCustomer(long customerID, Date startDate, Date endDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        ArrayList<Date> all = new ArrayList<Date>();
        try {
            sqlStatement = "SELECT nbd.nonbusinessday \n"
                    + "FROM nonbusinessday nbd \n"
                    + "WHERE nbd.customer_id = ? \n"
                    + "      AND NVL(nbd.department_id, 0) = 0 \n"
                    + "      AND nbd.closestatus <> ? \n"
                    + "      AND nbd.nonbusinessday >= ? \n"
                    + "      AND nbd.nonbusinessday <= ? \n"
                    + "ORDER BY nbd.nonbusinessday \n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setInt(idx++, 3);
            stmt.setDate(idx++, startDate);
            stmt.setDate(idx++, endDate);
            rs = stmt.executeQuery();

            while (rs.next()) {
                all.add(rs.getDate(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * A positive departmentID selects that department's rows; otherwise the customer's
     * department-free rows are selected. A closeStatus above 0 keeps only that status, -3 excludes
     * status 3 as a literal in the SQL with no parameter, and any other value applies no status
     * filter. Each row yields a light NonBusinessDay holding only id, date, close status and the
     * customer or department numbers from the outer joins.
     */
    public ArrayList<NonBusinessDay> getNonBusinessDaysForCustomer(long customerID, long departmentID, int closeStatus, Date startDate, Date endDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        ArrayList<NonBusinessDay> all = new ArrayList<NonBusinessDay>();
        try {
            sqlStatement = "SELECT n.nonbusinessday_id, n.nonbusinessday, n.closestatus \n"
                    + "       , c.customer_id, c.customernumber \n"
                    + "       , d.department_id, d.departmentnumber, dc.customer_id, dc.customernumber \n"
                    + "FROM nonbusinessday n \n"
                    + "     LEFT OUTER JOIN customer c ON n.customer_id = c.customer_id \n"
                    + "     LEFT OUTER JOIN (department d JOIN customer dc ON dc.customer_id = d.customer_id) ON n.department_id = d.department_id \n"
                    + "WHERE n.nonbusinessday >= ? \n"
                    + "      AND n.nonbusinessday <= ? \n"
                    + ((departmentID > 0) ? "      AND n.department_id = ? " : "      AND n.customer_id = ? AND n.department_id IS NULL ") + "\n"
                    + ((closeStatus > 0) ? "      AND n.closestatus = ? \n" : "")
                    + ((closeStatus == -3) ? "      AND n.closestatus != 3 \n" : "")
                    + "ORDER BY n.nonbusinessday \n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, startDate);
            stmt.setDate(idx++, endDate);
            if (departmentID > 0) {
                stmt.setLong(idx++, departmentID);
            } else {
                stmt.setLong(idx++, customerID);
            }
            if (closeStatus > 0) {
                stmt.setInt(idx++, closeStatus);
            }
            rs = stmt.executeQuery();

            NonBusinessDay n = null;
            // Nine columns: 1 id, 2 date, 3 status, 4-5 customer id and number, 6-7 department id
            // and number, 8-9 the department's customer id and number. Skipped groups still
            // advance idx so later reads stay aligned. Example: a department row has NULL at
            // column 4, so idx moves from 5 to 6 before the department is read.
            while (rs.next()) {
                idx = 1;
                n = new NonBusinessDay(rs.getLong(idx++));
                n.setNonBusinessDay(rs.getDate(idx++));
                n.setCloseStatus(rs.getInt(idx++));
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    n.setCustomer(new Customer(id));
                    n.getCustomer().setNumber(rs.getLong(idx++));
                } else {
                    idx++;
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    n.setDepartment(new Department(id));
                    n.getDepartment().setNumber(rs.getLong(idx++));
                    // The department's customer comes from the inner join with customer, so it is
                    // present whenever the department is.
                    n.getDepartment().setCustomer(new Customer(rs.getLong(idx++)));
                    n.getDepartment().getCustomer().setNumber(rs.getLong(idx++));
                } else {
                    idx++;
                    idx++;
                    idx++;
                }
                all.add(n);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Writes closeStatus as the new value, not as a filter, to every row in the inclusive range.
     * That is the department's rows when departmentID > 0, otherwise the customer's
     * department-free rows. Each row is stamped with the session user and the current server time.
     * The update count is not checked, so a range without rows passes silently.
     */
    public void updateNonBusinessDaysForCustomer(long customerID, long departmentID, int closeStatus, Date startDate, Date endDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        
        String sqlStatement = "";
        try {
            sqlStatement = "UPDATE nonbusinessday n \n"
                    + "SET n.closestatus = ?, n.systemuser_id = ?, n.timestamp = ? \n"
                    + "WHERE n.nonbusinessday >= ? \n"
                    + "      AND n.nonbusinessday <= ? \n"
                    + ((departmentID > 0) ? "      AND n.department_id = ? " : "      AND n.customer_id = ? AND n.department_id IS NULL ") + "\n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, closeStatus);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setDate(idx++, startDate);
            stmt.setDate(idx++, endDate);
            if (departmentID > 0) {
                stmt.setLong(idx++, departmentID);
            } else {
                stmt.setLong(idx++, customerID);
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Deletes rows in the inclusive range, choosing department or customer the same way as the
     * update. A positive closeStatus limits the delete to that status; 0 or less removes rows of
     * every status. This includes -3, which here has no special meaning, unlike in
     * getNonBusinessDaysForCustomer.
     */
    public void deleteNonBusinessDaysForCustomer(long customerID, long departmentID, int closeStatus, Date startDate, Date endDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        
        String sqlStatement = "";
        try {
            sqlStatement = "DELETE nonbusinessday n \n"
                    + "WHERE n.nonbusinessday >= ? \n"
                    + "      AND n.nonbusinessday <= ? \n"
                    + ((departmentID > 0) ? "      AND n.department_id = ? " : "      AND n.customer_id = ? AND n.department_id IS NULL ") + "\n"
                    + ((closeStatus > 0) ? "      AND n.closestatus = ? \n" : "");

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, startDate);
            stmt.setDate(idx++, endDate);
            if (departmentID > 0) {
                stmt.setLong(idx++, departmentID);
            } else {
                stmt.setLong(idx++, customerID);
            }
            // Bound only when the matching SQL fragment was added, so the parameter count follows
            // the same closeStatus > 0 test.
            if (closeStatus > 0) {
                stmt.setInt(idx++, closeStatus);
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Finds the id of an existing row with the same date and the same customer, department and
     * plant as the object. Returns -1 for a null object, for no match, or after a handled error.
     * An unset reference adds no condition, so with no customer set, rows for any customer on that
     * date can match. The id of the first returned row is used.
     */
    @Override
    public long getUnique(final NonBusinessDay po) throws ServerArchipelException {
        NonBusinessDay nbd = po;
        if (nbd == null) {
            return -1L;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        String sqlStatement = "";
        try {
            sqlStatement = "SELECT n.nonbusinessday_id \n"
                    + "FROM nonbusinessday n \n"
                    + "WHERE n.nonbusinessday = ? \n"
                    + ((nbd.getCustomer() != null) ? "      AND n.customer_id = ? \n" : "")
                    + ((nbd.getDepartment() != null) ? "      AND n.department_id = ? \n" : "")
                    + ((nbd.getPlant() != null) ? "      AND n.plant_id = ? \n" : "");

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setDate(idx++, nbd.getNonBusinessDay());
            if (nbd.getCustomer() != null) {
                stmt.setLong(idx++, nbd.getCustomer().getID());
            }
            if (nbd.getDepartment() != null) {
                stmt.setLong(idx++, nbd.getDepartment().getID());
            }
            if (nbd.getPlant() != null) {
                stmt.setLong(idx++, nbd.getPlant().getID());
            }
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return -1L;
            }

            return rs.getLong(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return -1L;
    }
 
	/**
	 * Loads all rows of the stockroom and keeps those whose getYear equals year. With no ORDER BY,
	 * they come in the order the database returns them.
	 */
	public ArrayList getStockroomCollection(long stockroomID, int year) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        ArrayList all = new ArrayList();
        try {
            sqlStatement = " select A.NONBUSINESSDAY_ID, A.NONBUSINESSDAY, A.CUSTOMER_ID, A.DEPARTMENT_ID, A.PLANT_ID, A.STOCKROOM_ID, "
                    + " A.CLOSESTATUS, A.MOVEDAYS ,A.SYSTEMUSER_ID, A.TIMESTAMP "
                    + " from NONBUSINESSDAY A "
                    + " WHERE A.STOCKROOM_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockroomID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                NonBusinessDay nbd = new NonBusinessDay();
                fillNonBusinessDay(nbd, rs);
                if (nbd.getYear() == year) {
                    all.add(nbd);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * Gets all the non business dates for a stockroom.
     * <p>
     * All parameters are mandatory.
     * <p>
     * All the dates are greater or equal to the given date parameter (e.g. greater or equal to currentDate).
     * <p>
     * The year parameter is used to improve the correctness of the query.
     * @param stockroomID stockroom id
     * @param year used to improve the correctness of the query
     * @param date all returned dates are greater or equal to the given date (e.g. currentDate)
     * @return the dates for non business days of the given stockroom
     * @throws ServerArchipelException
     */
    public ArrayList<Date> getNonBusinessDatesForStockroom(long stockroomID, int year, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
		
        ArrayList<Date> nonBusinessDays = new ArrayList<>();
		try {
			String sqlStatement = " SELECT NBD.NONBUSINESSDAY "
                    + " FROM NONBUSINESSDAY NBD "
                    + " WHERE NBD.STOCKROOM_ID = ? "
                    + " AND EXTRACT(YEAR FROM NBD.NONBUSINESSDAY) >= ? "
                    + " AND NBD.NONBUSINESSDAY >= ? "
                    + " ORDER BY NBD.NONBUSINESSDAY ASC";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, stockroomID);
			stmt.setInt(index++, year);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				nonBusinessDays.add(rs.getDate(1));
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return nonBusinessDays;
    }

    /** Gets all the non business dates for a plant.
     *
     * @param plantID
     * @param year
     * @param date
     * @return
     * @throws ServerArchipelException
     */
    public ArrayList<Date> getNonBusinessDatesForPlant(long plantID, int year, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList<Date> nonBusinessDays = new ArrayList<>();
        try {
            String sqlStatement = " SELECT NBD.NONBUSINESSDAY "
                    + " FROM NONBUSINESSDAY NBD "
                    + " WHERE NBD.PLANT_ID = ? "
                    + " AND NBD.CUSTOMER_ID IS NULL "
                    + " AND EXTRACT(YEAR FROM NBD.NONBUSINESSDAY) >= ? "
                    + " AND NBD.NONBUSINESSDAY >= ? "
                    + " ORDER BY NBD.NONBUSINESSDAY ASC";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, plantID);
            stmt.setInt(index++, year);
            stmt.setDate(index++, date);

            rs = stmt.executeQuery();

            while (rs.next()) {
                nonBusinessDays.add(rs.getDate(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return nonBusinessDays;
    }

    /**
     * Counts the non business days of the stockroom that shift the date
     * minimumFutureDate plus addDays.
     * @param addDays the number of days to be added
     * @param stockroomID to be used in getNonBusinessDatesForStockroom() method
     * @param minimumFutureDate the date that is the minimum requirement for the proposed date 
     * @return the number of non business days 
     * @throws ServerArchipelException
     */
    public int addNonBusinessDaysForStockroom(int addDays, long stockroomID, Date minimumFutureDate) throws ServerArchipelException {
        int nonBusinessDays = 0;
        ArrayList<Date> dates = null;
        try {
            // The year of minimumFutureDate together with the date bound restricts the fetch to
            // dates from minimumFutureDate onward.
            dates = getNonBusinessDatesForStockroom(stockroomID, ABSDateUtils.getYearNumber(minimumFutureDate), minimumFutureDate);
            Date calculatedDate = ABSDateUtils.getDatePlusDays(minimumFutureDate, addDays);
            Iterator<Date> itDates = dates.iterator();
            Date currentNonBusinessDate = null;
            while (itDates.hasNext()) {
                currentNonBusinessDate = itDates.next();
                if (ABSDateUtils.compareSQLDates(calculatedDate, currentNonBusinessDate) < 0) {
                    return nonBusinessDays;
                } else {
                    calculatedDate = ABSDateUtils.getDatePlusDays(calculatedDate, 1);
                    nonBusinessDays++;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        return nonBusinessDays;
    }

    /** Counts the non-business days of a processing plant that shift the date
     * minimumFutureDate plus addDays.
     *
     * @param addDays
     * @param plantID
     * @param minimumFutureDate
     * @return the number of non business days
     * @throws ServerArchipelException
     */
    public int addNonBusinessDaysForProcessingBU(int addDays, long plantID, Date minimumFutureDate) throws ServerArchipelException {
        // Performs the same walk as addNonBusinessDaysForStockroom over the plant's customer-free
        // dates; with no dates at all it returns 0.
        int nonBusinessDays = 0;
        ArrayList<Date> dates = null;
        try {
            dates = getNonBusinessDatesForPlant(plantID, ABSDateUtils.getYearNumber(minimumFutureDate), minimumFutureDate);
            Date calculatedDate = ABSDateUtils.getDatePlusDays(minimumFutureDate, addDays);
            Iterator<Date> itDates = dates.iterator();
            Date currentNonBusinessDate = null;
            while (itDates.hasNext()) {
                currentNonBusinessDate = itDates.next();
                if (ABSDateUtils.compareSQLDates(calculatedDate, currentNonBusinessDate) < 0) {
                    return nonBusinessDays;
                } else {
                    calculatedDate = ABSDateUtils.getDatePlusDays(calculatedDate, 1);
                    nonBusinessDays++;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        return nonBusinessDays;
    }

    /** Gets the next business date for the stockroom.
     *
     * @param stockroomID
     * @param date the minimum date
     * @return the first business date after the given date
     * @throws ServerArchipelException
     */
    public Date getFirstBusinessDateForStockroom(long stockroomID, Date date) throws ServerArchipelException {
        // The candidate starts the day after date, while the query reads from date itself, so a
        // row on date is fetched but falls behind the candidate. Example: date the 10th, rows
        // 10th, 11th, 12th, 15th. The candidate is the 11th; the 10th passes, the 11th and 12th
        // push it to the 13th, and the 15th lies after it, so the 13th is returned. Running out of
        // rows also returns the current candidate.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Date businessDay = ABSDateUtils.getDatePlusDays(date, 1);
        try {
            String sqlStatement = " SELECT NBD.NONBUSINESSDAY "
                    + " FROM NONBUSINESSDAY NBD "
                    + " WHERE NBD.STOCKROOM_ID = ? "
                    + " AND NBD.NONBUSINESSDAY >= ? "
                    + " ORDER BY NBD.NONBUSINESSDAY ASC";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, stockroomID);
            stmt.setDate(index++, date);

            rs = stmt.executeQuery();
            Date currentNonBusinessDate = null;
            while (rs.next()) {
                currentNonBusinessDate = rs.getDate(1);
                // Relies on ascending order. Each blocking day steps the candidate forward by one.
                // Days before the candidate are skipped.
                if (ABSDateUtils.compareSQLDates(businessDay, currentNonBusinessDate) < 0) {
                    return businessDay;
                } else if (ABSDateUtils.compareSQLDates(businessDay, currentNonBusinessDate) == 0) {
                    businessDay = ABSDateUtils.getDatePlusDays(businessDay, 1);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return businessDay;
    }
    
/**
 * Returns the distinct dates, ascending, from one calendar month before today up to today
 * inclusive. A date is included when the customer's default-business-unit plant, the customer or
 * the department has a row on it with close status other than 3. TRUNC drops any time part of the
 * bound date, and ADD_MONTHS(…, -1) moves it back one month. Plant rows need both CUSTOMER_ID and
 * DEPARTMENT_ID null here.
 */
public List<Date> getNonBusinessDaysForCustomerPlantAndDepartment(long customerID, long departmentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<Date> nonBusinessDaysList = new ArrayList<>();

		long plantID = pdCustomer.getCustomerPlantForDefaultBU(customerID);

                //get the current date
        Date currentDate = Date.valueOf(LocalDate.now());

        try {

String sqlStatement = "select distinct A.NONBUSINESSDAY\n" +
                      "  from NONBUSINESSDAY A\n" +
                      " where A.PLANT_ID = ?\n" +
                      "   and A.CUSTOMER_ID is null\n" +
                      "   and A.DEPARTMENT_ID is null\n" +
                      "   and A.CLOSESTATUS <> ?\n" +
                      "   and A.NONBUSINESSDAY between ADD_MONTHS(TRUNC(?), -1) and TRUNC(?)\n" +
                      "union\n" +
                      "select distinct A.NONBUSINESSDAY\n" +
                      "  from NONBUSINESSDAY A\n" +
                      " where A.CUSTOMER_ID = ?\n" +
                      "   and A.DEPARTMENT_ID is null\n" +
                      "   and A.CLOSESTATUS <> ?\n" +
                      "   and A.NONBUSINESSDAY between ADD_MONTHS(TRUNC(?), -1) and TRUNC(?)\n" +
                      "union\n" +
                      "select distinct A.NONBUSINESSDAY\n" +
                      "  from NONBUSINESSDAY A\n" +
                      " where A.DEPARTMENT_ID = ?\n" +
                      "   and A.CLOSESTATUS <> ?\n" +
                      "   and A.NONBUSINESSDAY between ADD_MONTHS(TRUNC(?), -1) and TRUNC(?)\n" +
                      " order by 1 asc";

                stmt = con.prepareStatement(sqlStatement);
                int index = 1;

                // Twelve parameters, four per branch: the level id, the excluded status 3, and
                // today twice for the lower and upper end of the window.
                stmt.setLong(index++, plantID); 
                stmt.setLong(index++, 3L); 
                stmt.setDate(index++, currentDate); 
                stmt.setDate(index++, currentDate); 
                stmt.setLong(index++, customerID); 
                stmt.setLong(index++, 3L); 
                stmt.setDate(index++, currentDate); 
                stmt.setDate(index++, currentDate); 
                stmt.setLong(index++, departmentID); 
                stmt.setLong(index++, 3L); 
                stmt.setDate(index++, currentDate); 
                stmt.setDate(index, currentDate); 

                rs = stmt.executeQuery();

                while (rs.next()) {
                    nonBusinessDaysList.add(rs.getDate(1));
                }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

return nonBusinessDaysList;
    }
}
