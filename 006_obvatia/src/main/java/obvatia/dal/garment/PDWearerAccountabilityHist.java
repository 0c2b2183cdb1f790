/*
 * Reads and writes the wearer accountability history table, where each row holds an inventory
 * item, a delivery date, in and out quantities, a customer, and the user and time of the last
 * write. The generic CRUD hooks bind parameters by position, so they must match the column order
 * of the SQL strings built once into the final fields. One query groups rows by delivery date for
 * the RA mobile app, and two MERGE statements recompute one route's quantity in from scans and
 * quantity out from delivery scans, inserting rows that are missing. Every method takes its
 * connection from Transaction and closes only its own statements and result sets.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WearerAccountabilityHist;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.DeliveryDateDTO;
import obvatia.dto.ra.WearerAccountabilityDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSMobileUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerAccountabilityHist extends PersistenceDelegate<WearerAccountabilityHist> {

    /**
     * Each string is built once per instance by the static builders below; reordering columns in a
     * builder means changing the matching positional binds in loadInfo or createOrStore.
     */
    public final String STORE = getSQLUpdate();
    public final String REMOVE = getSQLDelete();
    public final String LOAD = getSQLSelectOneRecord();
    public final String LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    public final String CREATE = getSQLInsert();

    @Override
    public ArrayList<WearerAccountabilityHist> getCollection(
            SelectionCriteria sc) throws ServerArchipelException {
        // The connection belongs to the current Transaction, so the finally block closes only the
        // result set and statement.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WearerAccountabilityHist> al = null;

        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);

            // The base query already ends in " where 0=0", so criteria can always be appended with
            // AND; parameters are bound only when criteria exist.
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity hint; the list grows as rows are added.
            al = new ArrayList<WearerAccountabilityHist>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                // Column 1 is the ID read above, so reading starts at column 2; for example the
                // inventory ID is column 2 and the timestamp is column 8.
                int index = 1;
                index++;

                WearerAccountabilityHist weareraccountabilityhist = new WearerAccountabilityHist(id);

                // Related objects are created with their ID only; their other fields are not
                // loaded here.
                weareraccountabilityhist.setWearerInventory(new WearerInventory(rs.getLong(index++))); // WEARERINVENTORY_ID
                weareraccountabilityhist.setDeliveryDate(rs.getDate(index++));		// DELIVERYDATE
                weareraccountabilityhist.setQuantityIn(rs.getInt(index++)); // QUANTITYIN
                weareraccountabilityhist.setQuantityOut(rs.getInt(index++)); // QUANTITYOUT
                weareraccountabilityhist.setCustomer(new Customer(rs.getLong(index++))); // CUSTOMER_ID
                weareraccountabilityhist.setSystemUserID(rs.getLong(index++)); // SYSTEMUSER_ID
                weareraccountabilityhist.setTimestamp(rs.getTimestamp(index++)); // TIMESTAMP

                al.add(weareraccountabilityhist);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, WearerAccountabilityHist weareraccountabilityhist)
            throws Exception {
        int index = 1;
        ResultSet rs = null;

        try {
            // Binds the only placeholder of the single-record select.
            stmt.setLong(1, weareraccountabilityhist.getID());

            rs = stmt.executeQuery();

            // A missing row raises an SQLException with an empty message and state and vendor code
            // 1403, the same code createOrStore uses when an update matches nothing.
            if (!rs.next()) {
                throw (new SQLException("", "", 1403));
            }

            // Column 1 repeats the ID that is already bound, so the fields start at column 2.
            index = 2;

            weareraccountabilityhist.setWearerInventory(new WearerInventory(rs.getLong(index++))); // WEARERINVENTORY_ID
            weareraccountabilityhist.setDeliveryDate(rs.getDate(index++));	// DELIVERYDATE
            weareraccountabilityhist.setQuantityIn(rs.getInt(index++)); // QUANTITYIN
            weareraccountabilityhist.setQuantityOut(rs.getInt(index++)); // QUANTITYOUT
            weareraccountabilityhist.setCustomer(new Customer(rs.getLong(index++))); // CUSTOMER_ID
            weareraccountabilityhist.setSystemUserID(rs.getLong(index++)); // SYSTEMUSER_ID
            weareraccountabilityhist.setTimestamp(rs.getTimestamp(index++)); // TIMESTAMP
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Shared by create and store; the flag picks the placeholder layout. On create, the new ID
     * goes into position 1 and the fields into 2 to 8, matching the insert. On store, the fields
     * go into 1 to 7 and the ID into 8 for the WHERE clause. Store always returns 0.
     */
    public long createOrStore(PreparedStatement stmt, WearerAccountabilityHist weareraccountabilityhist, long sysUserID,
            boolean createOperation) throws Exception {

        long id = 0;
        int index = 1;
        int rows;

        if (createOperation) {
            // The new ID is written back to the entity before binding, so the caller's object
            // holds the key that was inserted.
            id = getTableNextID("WEARERACCOUNTABILITYHIST");
            weareraccountabilityhist.setID(id);
            stmt.setLong(1, weareraccountabilityhist.getID());
            index++;
        }

        // The inventory and the customer must be set, since their IDs are read directly; the user
        // ID comes from the parameter, not from the entity.
        stmt.setLong(index++, weareraccountabilityhist.getWearerInventory().getID()); // WEARERINVENTORY_ID
        stmt.setDate(index++, weareraccountabilityhist.getDeliveryDate());		// DELIVERYDATE
        stmt.setInt(index++, weareraccountabilityhist.getQuantityIn()); // QUANTITYIN
        stmt.setInt(index++, weareraccountabilityhist.getQuantityOut()); // QUANTITYOUT
        stmt.setLong(index++, weareraccountabilityhist.getCustomer().getID()); // CUSTOMER_ID
        stmt.setLong(index++, sysUserID); // SYSTEMUSER_ID
        // The stored timestamp is always the server clock at write time, whatever value the entity
        // holds.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis())); // TIMESTAMP

        if (!createOperation) {
            stmt.setLong(index++, weareraccountabilityhist.getID());
        }
        rows = stmt.executeUpdate();
		
		// Only an update that touches no row is treated as an error; the row count of an insert is
		// not checked.
		if (!createOperation && rows == 0) {
			throw (new SQLException("", "", 1403));
		}

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, WearerAccountabilityHist weareraccountabilityhist, long sysUserID)
            throws Exception {
        return createOrStore(stmt, weareraccountabilityhist, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, WearerAccountabilityHist weareraccountabilityhist, long sysUserID)
            throws Exception {
        createOrStore(stmt, weareraccountabilityhist, sysUserID, false);
    }


    // SQL Statements
    private static String getSQLSelectAll() {
        // The always-true condition lets getCollection append any filter with a leading AND.
        StringBuilder sb = new StringBuilder();
        sb.append(" select WEARERACCOUNTABILITYHIST_ID, WEARERINVENTORY_ID, DELIVERYDATE, QUANTITYIN, QUANTITYOUT, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP ");
        sb.append(" from WEARERACCOUNTABILITYHIST ");
        sb.append(" where 0=0");

        return sb.toString();
    }

    private static String getSQLSelectOneRecord() {
        StringBuilder sb = new StringBuilder();
        sb.append(" select WEARERACCOUNTABILITYHIST_ID, WEARERINVENTORY_ID, DELIVERYDATE, QUANTITYIN, QUANTITYOUT, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP ");
        sb.append(" from WEARERACCOUNTABILITYHIST ");
        sb.append(" where WEARERACCOUNTABILITYHIST_ID = ? ");

        return sb.toString();
    }

    private static String getSQLInsert() {
        StringBuilder sb = new StringBuilder();
        sb.append(" insert into WEARERACCOUNTABILITYHIST ");
        sb.append(" (WEARERACCOUNTABILITYHIST_ID, WEARERINVENTORY_ID, DELIVERYDATE, QUANTITYIN, QUANTITYOUT, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP ) ");
        // The eight listed columns must line up with the eight values createOrStore binds in
        // create mode.
        sb.append(" values ( " + getParams(8) + " )");

        return sb.toString();
    }

    private static String getSQLUpdate() {
        StringBuilder sb = new StringBuilder();
        sb.append(" update WEARERACCOUNTABILITYHIST ");
        // The SET order is the bind order in store mode, with the ID bound last for the WHERE
        // clause.
        sb.append(" set  WEARERINVENTORY_ID = ?, DELIVERYDATE = ?, QUANTITYIN = ?, QUANTITYOUT = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? ");
        sb.append(" where WEARERACCOUNTABILITYHIST_ID = ? ");

        return sb.toString();
    }

    private static String getSQLDelete() {
        StringBuilder sb = new StringBuilder();
        sb.append(" delete from WEARERACCOUNTABILITYHIST where WEARERACCOUNTABILITYHIST_ID = ? ");

        return sb.toString();
    }

    private static String getLockAndGetUpdateInfo() {
        StringBuilder sb = new StringBuilder();
        // FOR UPDATE locks the row until the transaction ends and returns its last writer and
        // write time.
        sb.append(" select SYSTEMUSER_ID, TIMESTAMP from WEARERACCOUNTABILITYHIST where WEARERACCOUNTABILITYHIST_ID = ? for update ");
        return sb.toString();
    }
    
    /**
     * Returns delivery-date groups, each holding the item counts for that date, in ascending date
     * order, covering dates from drivingDate minus raShowAccForLastXDays onward for the given
     * customers.
     */
    public List<DeliveryDateDTO> getWearerAccoutabilityHistForRa(List<Long> customerIDList, int raShowAccForLastXDays,
    														 Date drivingDate, double raVersion) throws ServerArchipelException {

        // A null or empty customer list returns an empty list without running a query.
        if(customerIDList == null || customerIDList.isEmpty()) {
        	
        	return new ArrayList<>();
        }

    	String sqlStatement;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DeliveryDateDTO> wearerAccountabilityDTOList = new ArrayList<>();
        
        try {
            // Only the driving date and the day count are placeholders, so the customer condition
            // text must carry no placeholders of its own. Ordering by delivery date is required
            // because the loop groups consecutive rows only.
            sqlStatement = "select WAH.DELIVERYDATE,\r\n" + 
            		"        WAH.WEARERINVENTORY_ID,\r\n" + 
            		"        WAH.QUANTITYIN,\r\n" + 
            		"        WAH.QUANTITYOUT\r\n" + 
            		" from WEARERACCOUNTABILITYHIST WAH\r\n" + 
            		" where WAH.DELIVERYDATE >= (? - ?)\r\n" + 
            		"   and " + prepareConditionsForSqlInSplitted("WAH.CUSTOMER_ID", customerIDList, customerIDList.size()) +
            		"\r\n order by WAH.DELIVERYDATE";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, drivingDate);
            stmt.setInt(2, raShowAccForLastXDays);
            rs = stmt.executeQuery();
            
            DeliveryDateDTO previousDeliveryDate = null;
            
            while (rs.next()) {
            	int index = 1;

                // The date is read as a LocalDate and turned into the long the RA app expects for
                // this version; groups are compared on this converted value.
                long currentDeliveryDate = ABSMobileUtils.fromLocalDateToLongForMobile(rs.getObject(index++, LocalDate.class), MobileAppCode.RA, raVersion);

                // A new group starts on the first row and whenever the converted date changes; the
                // finished group is added to the result first. For example, dates D1, D1, D2 give
                // two groups: D1 with two items and D2 with one.
                if(previousDeliveryDate == null || previousDeliveryDate.getDeliveryDate() != currentDeliveryDate) {
                	
                	if(previousDeliveryDate != null) {
                		
                		wearerAccountabilityDTOList.add(previousDeliveryDate);
                	}
                	
                	// Start a new group for this delivery date.
                	DeliveryDateDTO deliveryDate = new DeliveryDateDTO();
                	deliveryDate.setDeliveryDate(currentDeliveryDate);
                    previousDeliveryDate = deliveryDate;
                    // The new group's list is set before any item is added; the add further down
                    // relies on it.
                    deliveryDate.setWearerAccountabilityList(new ArrayList<>());
                }
                
                WearerAccountabilityDTO wearerAccountabilityDTO = new WearerAccountabilityDTO();
                
                wearerAccountabilityDTO.setWearerInventoryID(rs.getLong(index++));
                wearerAccountabilityDTO.setQtyIn(rs.getInt(index++));
                wearerAccountabilityDTO.setQtyOut(rs.getInt(index++));

                previousDeliveryDate.getWearerAccountabilityList().add(wearerAccountabilityDTO);
            }

        	// The loop adds a group only when the next date begins, so the last group is added
        	// here.
        	if(previousDeliveryDate != null) {
        		
        		wearerAccountabilityDTOList.add(previousDeliveryDate);
        	}
        	
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // After a handled error the list holds only groups completed before the failure; a
            // group still being built is dropped.
            return wearerAccountabilityDTOList;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearerAccountabilityDTOList;
    }

	/**
	 * Counts scans per inventory item and customer whose scan day falls between the two driving
	 * dates, inclusive. It keeps only customers with a stop on this route whose status is not 1 or
	 * 2, and business units of the route's plant. It stores each count as quantity in on the row
	 * keyed by inventory item and current driving date. Matched rows change only quantity in; new
	 * rows get quantity out 0 and an ID from the sequence.
	 */
	public void fillWearerAccountabilityQtyInForRouteControlID(long routeControlID, java.sql.Date previousDrivingDate, java.sql.Date currentDrivingDate) throws ServerArchipelException {
		
		String sqlStatement;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long rows;
		
		try {
			sqlStatement = 	"\tmerge into weareraccountabilityhist wah" + 
							" using (select wi.wearerinventory_id wahWearerInventoryID," + 
							"               s.customer_link_id wahCustomerLinkID," + 
							"               ? wahDeliveryDate," + 
							"               count(*) wahQtyIn," + 
							"               0 wahQtyOut" + 
							"          from scan s" + 
							"          join wearerinventory wi" + 
							"            on wi.weareremployment_id = s.weareremployment_link_id" + 
							"           and wi.product_id = s.product_link_id" + 
							"           and wi.sizedefinition_id = s.sizedefinition_link_id" + 
							"         where trunc(s.scantimestamp) between ? and ?" + 
							"           and s.transactiontype_id = ?" + 
							"           and s.customer_link_id in" + 
							"               (select s.customer_link_id" + 
							"                  from stop s" + 
							"                 where s.routecontrol_id = ?" + 
							"                   and s.status not in (?, ?)" + 
							"                 group by s.customer_link_id)" + 
							"           and s.businessunit_id in" + 
							"               (select b.businessunit_id" + 
							"                  from businessunit b, routecontrol rc" + 
							"                 where b.plant_id = rc.plant_id" + 
							"                   and rc.routecontrol_id = ?)" + 
							"         group by wi.wearerinventory_id, s.customer_link_id) merge_query" + 
							" on (wah.wearerinventory_id = merge_query.wahWearerInventoryID and wah.deliverydate = merge_query.wahDeliverydate)" + 
							" when matched then" + 
							"   update" + 
							"      set wah.quantityin    = merge_query.wahQtyIn," + 
							"          wah.systemuser_id = ?," + 
							"          wah.timestamp     = ?" + 
							" when not matched then" + 
							"   insert" + 
							"     (WearerAccountabilityHist_ID," + 
							"      WearerInventory_ID," + 
							"      DeliveryDate," + 
							"      QuantityIn," + 
							"      QuantityOut," + 
							"      Customer_ID," + 
							"      SystemUser_ID," + 
							"      TimeStamp)" + 
							"   values" + 
							"     (SEQ_WEARERACCOUNTABILITYHIST.nextval," + 
							"      merge_query.wahWearerInventoryID," + 
							"      merge_query.wahDeliverydate," + 
							"      merge_query.wahQtyIn," + 
							"      merge_query.wahQtyOut," + 
							"      merge_query.wahCustomerLinkID," + 
							"      ?," + 
							"      ?) ";
			
			// Twelve placeholders, bound in text order below.
			stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            
            // Position 1 is the delivery date in the select list; positions 2 and 3 are the scan
            // day range, previous date first.
            stmt.setDate(index++, currentDrivingDate);
            stmt.setDate(index++, previousDrivingDate);
            stmt.setDate(index++, currentDrivingDate);
            // Fixed values: scan transaction type 1, then route control, excluded stop statuses 1
            // and 2, and route control again for the plant lookup.
            stmt.setLong(index++, 1);
            stmt.setLong(index++, routeControlID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setLong(index++, routeControlID);
            // Positions 9 and 10 serve the update branch, 11 and 12 the insert branch; each takes
            // its own timestamp, so the two may differ by milliseconds.
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            
            // The count covers both updated and inserted rows.
            rows = stmt.executeUpdate();
            logger.debug("fillWearerAccountabilityQtyInForRouteControlID - rows updated = " + rows);
        } catch (Exception e) {
            // Failures are only logged, so the caller gets no signal that the quantities were not
            // refreshed.
            ExceptionHandlerServer.handleWithLogOnly(e, "fillWearerAccountabilityQtyInForRouteControlID: " + e.getMessage());
        } finally {
            DbUtils.close(stmt);
        }
	}

	/**
	 * Counts delivery scans per inventory item and customer for one route control and stores the
	 * count as quantity out, dated with the route's driving date. Matched rows, keyed by inventory
	 * item and date, change only quantity out; inserted rows start with quantity in 0. As with the
	 * scan-in merge, errors are only logged.
	 */
	public void fillWearerAccountabilityQtyOutForRouteControlID(long routeControlID) throws ServerArchipelException {
	
		String sqlStatement;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long rows;
		
		try {
			sqlStatement = 	"merge into weareraccountabilityhist wah" + 
					" using (select wi.wearerinventory_id wahWearerInventoryID," + 
					"               ds.customer_link_id wahCustomerLinkID," + 
					"               rc.drivingdate wahDeliveryDate," + 
					"               0 wahQtyIn," + 
					"               count(1) wahQtyOut" + 
					"          from deliveryscan ds" + 
					"          join wearerinventory wi" + 
					"            on wi.weareremployment_id = ds.weareremployment_link_id" + 
					"           and wi.product_id = ds.product_link_id" + 
					"           and wi.sizedefinition_id = ds.sizedefinition_link_id" + 
					"          join routecontrol rc" + 
					"            on rc.routecontrol_id = ds.routecontrol_id" + 
					"         where rc.routecontrol_id = ?" + 
					"         group by wi.wearerinventory_id, ds.customer_link_id, rc.drivingdate) merge_query" + 
					" on (wah.wearerinventory_id = merge_query.wahWearerInventoryID and wah.deliverydate = merge_query.wahDeliveryDate)" + 
					" when matched then" + 
					"   update" + 
					"      set wah.quantityout   = merge_query.wahQtyOut," + 
					"          wah.systemuser_id = ?," + 
					"          wah.timestamp     = ?" + 
					" when not matched then" + 
					"   insert" + 
					"     (WearerAccountabilityHist_ID," + 
					"      WearerInventory_ID," + 
					"      DeliveryDate," + 
					"      QuantityIn," + 
					"      QuantityOut," + 
					"      Customer_ID," + 
					"      SystemUser_ID," + 
					"      TimeStamp)" + 
					"   values" + 
					"     (SEQ_WEARERACCOUNTABILITYHIST.nextval," + 
					"      merge_query.wahWearerInventoryID," + 
					"      merge_query.wahDeliveryDate," + 
					"      merge_query.wahQtyIn," + 
					"      merge_query.wahQtyOut," + 
					"      merge_query.wahCustomerLinkID," + 
					"      ?," + 
					"      ?) ";
			
			// Five placeholders: the route control, then user and time for the update branch, then
			// user and time for the insert branch.
			stmt = con.prepareStatement(sqlStatement);
	        int index = 1;
	        
	        stmt.setLong(index++, routeControlID);
	        stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            
            rows = stmt.executeUpdate();
            logger.debug("fillWearerAccountabilityQtyOutForRouteControlID - rows updated = " + rows);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "fillWearerAccountabilityQtyOutForRouteControlID: " + e.getMessage());
        } finally {
            DbUtils.close(stmt);
        }
	}
}
