/*
 * Persists container rental periods in the CONTAINERRENT table. Each row stores one container's
 * delivery date, return date, per-customer container bill, distribution point, and the user and
 * timestamp of its last change. Generic load, insert and update go through the inherited statement
 * templates set in the constructor, which loadInfo and createOrStore bind. Dedicated SQL methods
 * open, close, move or delete rents as packing notes, route controls and on-site containers
 * change. An open rent carries ABSDateUtils.getABSMaxDate() as its return date, and the merges,
 * lookups and closing update all match on that value. For invoicing, weeks of use per rent are
 * computed in SQL and expanded into week-number lists, and charged weeks are written to
 * CONTAINERRENTDETAILS.
 */
package obvatia.dal.customer.containerbilling;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomer;
import obvatia.bl.customer.containerbilling.ContainerRent;
import obvatia.bl.customer.containerbilling.ContainerRentDetails;
import obvatia.bl.customer.containerbilling.ContainerRentInfoForInvoiceDTO;
import obvatia.bl.delivery.Container;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.stereotype.Repository;

/**
 * Extends PersistenceDelegate, which supplies the members used here without a declaration: the
 * statement template fields, getTableNextID, getParams, getSysUserID, getResourceBundle,
 * getSession and appServerCache.
 */
@Repository
public class PDContainerRent extends PersistenceDelegate<ContainerRent> {

	/**
	 * Source of the BDE module flag and the CONTAINERRENTSTARTRULE setting; both feed only the
	 * invoice week calculation.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Fills the inherited SQL templates. The create template expects the ID as its first
	 * parameter, and the store template expects it as its last; createOrStore binds both shapes.
	 * LOCK_AND_GET_UPD_INFO selects the row's last user and timestamp with for update, so the row
	 * stays locked for the rest of the transaction.
	 */
	public PDContainerRent() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = "delete from CONTAINERRENT where CONTAINERRENT_ID = ?";
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTAINERRENT where CONTAINERRENT_ID = ? for update";
	}

	/**
	 * Builds the query from the select-all text plus an optional criteria clause, and maps each
	 * row into a ContainerRent. Container and bill are created with only their IDs set. The result
	 * list is created just before iterating, so an empty table yields an empty list.
	 */
	@SuppressWarnings("null")
	@Override
	public ArrayList<ContainerRent>getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContainerRent> al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// The base query already ends in "where 0 = 0", so the criteria can always be
				// attached with AND.
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when a where clause was added, because without it the
			// statement has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			al = new ArrayList<>();
			while (rs.next()) {
				int index = 1;
				// Columns are read in the order of getSQLSelectAll: ID, container, delivery,
				// return, bill, distribution point, user, timestamp.
				ContainerRent containerRent = new ContainerRent(rs.getLong(index++));
				containerRent.setContainer(new Container(rs.getLong(index++)));
				containerRent.setDeliveryDate(rs.getDate(index++));
				containerRent.setReturnDate(rs.getDate(index++));
				containerRent.setContainerBillPerCustomer(new ContainerBillPerCustomer(rs.getLong(index++)));
				containerRent.setDistributionPointID(rs.getLong(index++));
				containerRent.setSystemUserID(rs.getLong(index++));
				containerRent.setTimestamp(rs.getTimestamp(index));
				al.add(containerRent);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}



	/**
	 * Binds the rent's ID into the LOAD statement and copies the other columns onto the same
	 * object. It throws an SQLException with code 1403 when no row has that ID.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ContainerRent containerRent) throws SQLException {
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(index++, containerRent.getID());

			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);

			// index is 2 after binding the ID, so reading starts at column 2 (CONTAINER_ID) and
			// skips the ID in column 1, which the object already holds.
			containerRent.setContainer(new Container(rs.getLong(index++)));
			containerRent.setDeliveryDate(rs.getDate(index++));
			containerRent.setReturnDate(rs.getDate(index++));
			containerRent.setContainerBillPerCustomer(new ContainerBillPerCustomer(rs.getLong(index++)));
			containerRent.setDistributionPointID(rs.getLong(index++));
			containerRent.setSystemUserID(rs.getLong(index++));
			containerRent.setTimestamp(rs.getTimestamp(index));
		} finally {
			DbUtils.close(rs);
		}
	}

	

	

	/**
	 * Shared body of create and store, binding the rent's fields into the insert or update
	 * template. On create it draws a new ID and writes it onto the rent before executing. On store
	 * it checks the updated row count. It returns the new ID on create and the unchanged one on
	 * store.
	 */
	public long createOrStore(PreparedStatement stmt, ContainerRent containerRent, long sysUserID,
			boolean createOperation) throws SQLException {
		long id = containerRent.getID();
		int index = 1;

		if (createOperation) {
			try {
				// Any failure to obtain the next ID is wrapped in an SQLException carrying the
				// localized message, so callers see a single exception type.
				id = getTableNextID("CONTAINERRENT");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}

			containerRent.setID(id);
			// The insert template puts CONTAINERRENT_ID first, so on create every later field
			// shifts one position to the right: container is 2 and timestamp is 8.
			stmt.setLong(index++, containerRent.getID());
		}

		stmt.setLong(index++, containerRent.getContainer().getID());
		stmt.setDate(index++, containerRent.getDeliveryDate());
		stmt.setDate(index++, containerRent.getReturnDate());
		stmt.setLong(index++, containerRent.getContainerBillPerCustomer().getID());
		stmt.setLong(index++, containerRent.getDistributionPointID());
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the current time and never the value held by the rent object.
		stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
		// On store, the seven set-columns occupy positions 1 to 7, so index is moved to 8 for the
		// where CONTAINERRENT_ID placeholder.
		if (!createOperation) {
			index++;
			stmt.setLong(index, containerRent.getID());
		}

		int rows = stmt.executeUpdate();

		// An update that touches no row means the ID no longer exists, and it is reported with
		// code 1403, as loadInfo does.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}

		return id;
	}

	/**
	 * create and store only select the mode of createOrStore; the statement passed in must be the
	 * matching template.
	 */
	@Override
	public long create(PreparedStatement stmt, ContainerRent containerRent, long sysUserID) throws SQLException {
		return createOrStore(stmt, containerRent, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ContainerRent containerRent, long sysUserID) throws SQLException {
		createOrStore(stmt, containerRent, sysUserID, false);
	}

	
	
	  /**
	   * Upserts the open rent of a container in one MERGE. Does nothing for a null rent.
	   */
	  public void createOrUpdateContainerRent(ContainerRent containerRent) throws ServerArchipelException {
  		if (containerRent == null) {
  			return;
  		}
  
  		Connection con = Transaction.getConnection();
  		PreparedStatement stmt = null;
  		String sqlStatement = null;
  
  		try {
  			// Matches on the same container with an open return date. A matched row is updated
  			// only when its delivery date is today or later, so a rent already running from an
  			// earlier day stays unchanged. When nothing matches, a new open row is inserted with
  			// an ID from GET_TABLE_NEXT_ID_FOR_MERGE_CASE. The insert lists no columns, so its
  			// values must follow the table's column order.
  			sqlStatement = "merge into CONTAINERRENT CR\n" + 
					  		"using (select ? as CONT_ID,\n" + 
					  		"              ? as DELIVERY_DATE,\n" + 
					  		"              ? as RETURN_DATE,\n" + 
					  		"              ? as CONT_BILL_PER_CUSTOMER_ID,\n" + 
					  		"              ? as DISTR_POINT_ID\n" + 
					  		"         from DUAL) P\n" + 
					  		"on (P.CONT_ID = CR.CONTAINER_ID and CR.RETURNDATE = P.RETURN_DATE)\n" + 
					  		"when matched then\n" + 
					  		"  update\n" + 
					  		"     set CR.DELIVERYDATE                = P.DELIVERY_DATE,\n" + 
					  		"         CR.CONTAINERBILLPERCUSTOMER_ID = P.CONT_BILL_PER_CUSTOMER_ID,\n" + 
					  		"         CR.DISTRIBUTIONPOINT_LINK_ID   = P.DISTR_POINT_ID,\n" + 
					  		"         CR.SYSTEMUSER_ID               = ?,\n" + 
					  		"         CR.TIMESTAMP                   = ?\n" + 
					  		"   where CR.DELIVERYDATE >= ?\n" + 
					  		"when not matched then\n" + 
					  		"  insert\n" + 
					  		"  values\n" + 
					  		"    (GET_TABLE_NEXT_ID_FOR_MERGE_CASE('SEQ_CONTAINERRENT'),\n" + 
					  		"     P.CONT_ID,\n" + 
					  		"     P.DELIVERY_DATE,\n" + 
					  		"     P.RETURN_DATE,\n" + 
					  		"     P.CONT_BILL_PER_CUSTOMER_ID,\n" + 
					  		"     P.DISTR_POINT_ID,\n" + 
					  		"     ?,\n" + 
					  		"     ?)";
  			stmt = con.prepareStatement(sqlStatement);
  
  			// Bind order follows the placeholders in the text: five USING values, then the
  			// update's user and timestamp, then the delivery-date floor, then the insert's user
  			// and timestamp.
  			int index = 1;
  			stmt.setLong(index++, containerRent.getContainer().getID());
  			stmt.setDate(index++, containerRent.getDeliveryDate());
  			// The return date is always the max date here, whatever the rent object holds, so the
  			// row is created or kept open.
  			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
  			stmt.setLong(index++, containerRent.getContainerBillPerCustomer().getID());
  			stmt.setLong(index++, containerRent.getDistributionPointID());
  			stmt.setLong(index++, getSysUserID());
  			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
  			// Today's date is the lower bound of the update's where clause on CR.DELIVERYDATE.
  			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
  			stmt.setLong(index++, getSysUserID());
  			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
  
  			stmt.executeUpdate();
  
  		} catch (SQLException e) {
  			ExceptionHandlerServer.handle(e);
  		} finally {
  			DbUtils.close(stmt);
  		}
  	}
	 

	/**
	 * Finds a rent of the container that is still open, with the max date as return date, and that
	 * was delivered before today, or up to today when isFromPackingNote is false. Only the first
	 * row returned is used. The result carries the rent ID, delivery date, bill ID and the bill's
	 * customer ID; it has no container or return date set.
	 */
	public ContainerRent getPreviousContainerRentWithNoReturnDate(long containerID, boolean isFromPackingNote) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The join to CONTAINERBILLPERCUSTOMER exists only to fetch the customer of the bill.
			String sqlStatement = "select CR.CONTAINERRENT_ID,\n" + 
								  "       CR.DELIVERYDATE,\n" + 
								  "       CR.CONTAINERBILLPERCUSTOMER_ID,\n" + 
								  "       CBPC.CUSTOMER_ID\n" + 
								  "  from CONTAINERRENT CR\n" + 
								  "  join CONTAINERBILLPERCUSTOMER CBPC\n" + 
								  "    on CR.CONTAINERBILLPERCUSTOMER_ID = CBPC.CONTAINERBILLPERCUSTOMER_ID\n" + 
								  " where CR.CONTAINER_ID = ?\n" + 
								 (isFromPackingNote ? "and CR.DELIVERYDATE < ?\n" : "and CR.DELIVERYDATE <= ?\n") +
								  "   and CR.RETURNDATE = ?\n";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, containerID);
			// The second and third placeholders are today and the open-rent marker date, in that
			// order.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index, ABSDateUtils.getABSMaxDate());

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}

			// index is reset to 1 because column numbering starts over after the bind positions.
			index = 1;
			ContainerRent containerRent = new ContainerRent(rs.getLong(index++));
			containerRent.setDeliveryDate(rs.getDate(index++));
			containerRent.setContainerBillPerCustomer(new ContainerBillPerCustomer(rs.getLong(index++)));
			containerRent.getContainerBillPerCustomer().setCustomer(new Customer(rs.getLong(index)));
 

			return containerRent;

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {

			DbUtils.close(rs, stmt);
		}
	}



	
	/**
	 * The latest rent of the container delivered before today (isFromPackingNote) or up to
	 * today, returned or not; null when it was never rented.
	 */
	public ContainerRent getLastContainerRent(long containerID, boolean isFromPackingNote) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Descending delivery date puts the most recent rent in the first row; later rows are
			// ignored.
			stmt = con.prepareStatement("select CR.CONTAINERRENT_ID, CR.DELIVERYDATE, CR.RETURNDATE, CR.CONTAINERBILLPERCUSTOMER_ID, CR.DISTRIBUTIONPOINT_LINK_ID "
					+ "  from CONTAINERRENT CR where CR.CONTAINER_ID = ? and CR.DELIVERYDATE " + (isFromPackingNote ? "<" : "<=") + " ? "
					+ " order by CR.DELIVERYDATE desc");
			stmt.setLong(1, containerID);
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			// Container, user and timestamp are not selected, so those fields stay unset on the
			// returned object.
			ContainerRent containerRent = new ContainerRent(rs.getLong(1));
			containerRent.setDeliveryDate(rs.getDate(2));
			containerRent.setReturnDate(rs.getDate(3));
			containerRent.setContainerBillPerCustomer(new ContainerBillPerCustomer(rs.getLong(4)));
			containerRent.setDistributionPointID(rs.getLong(5));
			return containerRent;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Closes or changes a rent by setting its return date, and stamps the current user and time.
	 * The updated row count is not checked, so an unknown ID passes silently.
	 */
	public void updateContainerRentReturnDate(long containerRentID, Date returnDate) throws ServerArchipelException {
			
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			String sqlStatement = null;
	
			try {
				sqlStatement = "update CONTAINERRENT CR\n" + 
							   "   set CR.RETURNDATE = ?, CR.SYSTEMUSER_ID = ?, CR.TIMESTAMP = ?\n" + 
							   " where CR.CONTAINERRENT_ID = ?";
				stmt = con.prepareStatement(sqlStatement);
	
				int index = 1;
				stmt.setDate(index++, returnDate);
				stmt.setLong(index++, getSysUserID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(index, containerRentID);
	
				stmt.executeUpdate();
	
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(stmt);
			}
		}

	
	
	/**
	 * Removes the container's rents that share the packing note's delivery date and distribution
	 * point.
	 */
	public void deleteContainerRentForPackingNoteContainer(long containerID, long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = "delete from CONTAINERRENT CR\n" + 
								  " where CR.CONTAINER_ID = ?\n" + 
								  "   and CR.DELIVERYDATE = (select PN.DELIVERYDATE\n" + 
								  "                            from PACKINGNOTE PN\n" + 
								  "                           where PN.PACKINGNOTE_ID = ?)\n" + 
								  "   and CR.DISTRIBUTIONPOINT_LINK_ID = (select PN.DISTRIBUTIONPOINT_ID\n" + 
								  "                                         from PACKINGNOTE PN\n" + 
								  "                                        where PN.PACKINGNOTE_ID = ?)\n";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, containerID);
			// The note ID is bound twice, once for each subquery. If the note does not exist, both
			// subqueries yield null, the comparisons are never true, and nothing is deleted.
			stmt.setLong(index++, packingNoteID);
			stmt.setLong(index, packingNoteID);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	

	/**
	 * Moves rents of the listed containers at one distribution point from the old delivery date to
	 * the new one.
	 */
	public void updateContainerRentDeliveryDate(List<Long> containerIDList, Date newDeliveryDate, Date oldDeliveryDate, long distributionPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			// getParams builds as many placeholders as the list has entries, the same way
			// getSQLInsert uses it for eight values.
			sqlStatement = "update CONTAINERRENT CR\n" + 
						   "   set CR.DELIVERYDATE = ?, CR.SYSTEMUSER_ID = ?, CR.TIMESTAMP = ?\n" + 
						   " where CR.DELIVERYDATE = ?\n" + 
						   "   and CR.DISTRIBUTIONPOINT_LINK_ID = ?\n" + 
					 	   "    and CR.CONTAINER_ID in ("+ getParams(containerIDList.size()) + ")\n";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setDate(index++, newDeliveryDate);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setDate(index++, oldDeliveryDate);
			stmt.setLong(index++, distributionPointID);

			// Container IDs fill positions 6 onward. For three containers they take positions 6, 7
			// and 8.
			for (int i = 0; i < containerIDList.size(); i++) {
				stmt.setLong(index++, containerIDList.get(i));
			}

			stmt.executeUpdate();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * The trailing "where 0 = 0" lets getCollection append criteria with AND.
	 */
	private static String getSQLSelectAll() {
		return " select CONTAINERRENT_ID, CONTAINER_ID, DELIVERYDATE, RETURNDATE, CONTAINERBILLPERCUSTOMER_ID, DISTRIBUTIONPOINT_LINK_ID, SYSTEMUSER_ID, TIMESTAMP  from CONTAINERRENT  where 0 = 0 ";
	}

	private static String getSQLSelectOneRecord() {
		return " select CONTAINERRENT_ID, CONTAINER_ID, DELIVERYDATE, RETURNDATE, CONTAINERBILLPERCUSTOMER_ID, DISTRIBUTIONPOINT_LINK_ID, SYSTEMUSER_ID, TIMESTAMP  from CONTAINERRENT  where CONTAINERRENT_ID = ? ";
	}

	/**
	 * getParams(8) provides one placeholder for each of the eight listed columns, ID first.
	 */
	private static String getSQLInsert() {
		return " insert into CONTAINERRENT  (CONTAINERRENT_ID, CONTAINER_ID, DELIVERYDATE, RETURNDATE, CONTAINERBILLPERCUSTOMER_ID, DISTRIBUTIONPOINT_LINK_ID, SYSTEMUSER_ID, TIMESTAMP )  values ( "
				+ getParams(8) + " )";
	}

	private static String getSQLUpdate() {
		return " update CONTAINERRENT  set  CONTAINER_ID = ?, DELIVERYDATE = ?, RETURNDATE = ?, CONTAINERBILLPERCUSTOMER_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CONTAINERRENT_ID = ? ";
	}
	
	/**
	 * Builds, for each rent of the bill that overlaps the invoice period, the list of week numbers
	 * of use that fall in the period. Week counting is done in SQL on ISO weeks (TRUNC with IW).
	 * Example: rent start in week 0 and invoicing start three weeks later gives 3 weeks before the
	 * period. A period spanning four ISO weeks gives (3 weeks difference) + 1 = 4. The resulting
	 * list is 4 to 7.
	 */
	public Map<ContainerRentInfoForInvoiceDTO, List<Integer>> getContainerRentPerWeekForInvoice (long containerBillPerCustomerID, Date startInvoiceDate, Date endInvoiceDate) throws ServerArchipelException {
	/* This method returns a map with key the ContainerRent record and value a list with numbers. Each of these numbers is the week number 
	 * when this container will be rented
	 * The list is good to be checked against the WEEKSINUSE field of the CONTAINERRENTDETAILS table...to find exactly the weeks now charged 
	 */	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		HashMap<ContainerRentInfoForInvoiceDTO, List<Integer>> containerRentInfoMap = new HashMap<>();
		
		try {
			// The BDE flag shifts the effective period edges below. The DATE_RANGE filter further
			// down still receives the unshifted start date.
			boolean isBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
			sqlStatement = getSQLForContainerRentDateRange();
			
			// The main select follows the DATE_RANGE clause. Column 4 is whole weeks from rent
			// start to invoicing start, and column 5 is the number of ISO weeks in the invoiced
			// span. Rows whose span ends before it starts are dropped. A rent is kept when no
			// packing note matches it or when the matching note has the status looked up below.
			sqlStatement = sqlStatement +
					"select distinct CR.CONTAINERRENT_ID, DATERANGE.RENT_START_DATE, DATERANGE.RETURNDATE, \n" + 
					" (TRUNC(DATERANGE.INVOICING_START_DATE, 'IW') - TRUNC(DATERANGE.RENT_START_DATE, 'IW')) / 7,\n" + 
					" (TRUNC(DATERANGE.INVOICING_END_DATE, 'IW') - TRUNC(DATERANGE.INVOICING_START_DATE, 'IW')) / 7 + 1\n" + 
					" from CONTAINERRENT CR join DATE_RANGE DATERANGE on CR.CONTAINERRENT_ID = DATERANGE.CONTAINERRENT_ID\n" + 
					" left outer join(PACKINGNOTE PN \n" + 
					"                   join PACKINGNOTECONTAINER PNC \n" + 
					"                   on PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID) \n" + 
					"              on (PN.DELIVERYDATE = CR.DELIVERYDATE and PN.DISTRIBUTIONPOINT_ID = CR.DISTRIBUTIONPOINT_LINK_ID and PNC.CONTAINER_ID = CR.CONTAINER_ID)\n" + 
					" where TRUNC(DATERANGE.INVOICING_END_DATE, 'IW') - TRUNC(DATERANGE.INVOICING_START_DATE, 'IW') >= 0 " +
					"\tand (PN.PACKINGNOTE_ID is null or PN.STATUS_ID = ?)";
			
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// in case of BDE module and in case the invoice starts in Friday, Saturday, Sunday we need to add one week to the invoicingStartDate. 
			if (isBDE && startInvoiceDate.toLocalDate().getDayOfWeek().getValue() > 4) {
				stmt.setDate(index++, ABSDateUtils.getDatePlusDays(startInvoiceDate, 7));
			} else {
				stmt.setDate(index++, startInvoiceDate);
			}
			// in case of BDE module and in case the invoice ends in Monday, Tuesday or Wednesday we need to subtract one week from the invoicingEndDate.
			if (isBDE && endInvoiceDate.toLocalDate().getDayOfWeek().getValue() < 4) {
				stmt.setDate(index++, ABSDateUtils.getDatePlusDays(endInvoiceDate, -7));
			} else {
				stmt.setDate(index++, endInvoiceDate);
			}
			// Positions 1 and 2 are the possibly shifted invoicing start and end inside
			// DATE_RANGE. Position 3 is the raw start, used to skip rents returned before its ISO
			// week. Then come the bill ID and the packing note status.
			stmt.setDate(index++, startInvoiceDate);
			stmt.setLong(index++, containerBillPerCustomerID);
			// The status ID is resolved from the packing note status code through the cache in the
			// session locale.
			stmt.setLong(index, appServerCache.getStatusID("PN", "30", getSession().getLocale()));			

			rs = stmt.executeQuery();			
			
			while (rs.next()) {			
				 index = 1;
					ContainerRentInfoForInvoiceDTO containerRentInfo = new ContainerRentInfoForInvoiceDTO(rs.getLong(index++));
					containerRentInfo.setFirstChargeDate(rs.getDate(index++));
					containerRentInfo.setReturnDate(rs.getDate(index++));
					int weeksInUseAtInvoicingStartDate = rs.getInt(index++);
					int weeksInUseDuringInvoicingDateRange = rs.getInt(index);
					
					// Week numbers run from one after the weeks already used up to that count plus
					// the weeks in the period. With 3 and 4, this is rangeClosed(4, 7).
					containerRentInfoMap.put(containerRentInfo, 
							IntStream.rangeClosed(1 + weeksInUseAtInvoicingStartDate, 
									weeksInUseAtInvoicingStartDate + weeksInUseDuringInvoicingDateRange)
									.boxed().collect(Collectors.toList()));
			}			

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return containerRentInfoMap;
	}
	
	
	/**
	 * Produces the DATE_RANGE WITH clause used by getContainerRentPerWeekForInvoice. Its four
	 * placeholders are invoice start, invoice end, the start again for the return filter, and the
	 * bill ID.
	 */
	private String getSQLForContainerRentDateRange() {
		int containerRentStartRule = 0;
		try {
			// If the setting cannot be read, the failure is only logged and rule 0 applies.
			containerRentStartRule = systemSettingsAndModulesMgr.getIntSettingValue("CONTAINERRENTSTARTRULE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		// With rule 1, charging starts seven days after delivery; any other value starts on the
		// delivery day.
		String rentStartDateSql = "CR.DELIVERYDATE " + (containerRentStartRule == 1 ? " + 7 " : ""); 
		
		// Invoicing start is the later of rent start and invoice start, and invoicing end is the
		// earlier of return and invoice end. RENT_START_DATE is the earliest charge date already
		// recorded for the rent, or the rule-based start when none exists, so week numbering stays
		// anchored to the first charge.
		return "with DATE_RANGE as\n" + 
  		         " (select greatest(" + rentStartDateSql + ", ?) INVOICING_START_DATE,\n" + 
  		         "        least (CR.RETURNDATE, ?) INVOICING_END_DATE,\n" + 
  		         "        CR.CONTAINERRENT_ID,\n" + 
  		         "        CR.RETURNDATE,\n" + 
  		         "        NVL((select min(CRD.CHARGEDATE)\n" + 
  		         "               from CONTAINERRENTDETAILS CRD\n" + 
  		         "              where CRD.CONTAINERRENT_ID = CR.CONTAINERRENT_ID),\n" +  rentStartDateSql + ") RENT_START_DATE" +
  		         "    from CONTAINERRENT CR\n" + 
  		         "   where CR.RETURNDATE > TRUNC(?, 'IW')\n" + 
  		         "     and CR.CONTAINERBILLPERCUSTOMER_ID = ?)";
		}
	
	
	/**
	 * Inserts one CONTAINERRENTDETAILS row per entry, tagged with the invoice header and the
	 * current user and time. A single prepared statement is rebound and executed for each entry.
	 */
	public void createContainerRentDetails(List<ContainerRentDetails> containerRentDetailsList, long invoiceHeaderID) throws ServerArchipelException {
  		Connection con = Transaction.getConnection();
  		PreparedStatement stmt = null;
  		
  		String sqlStatement = " insert into CONTAINERRENTDETAILS  (CONTAINERRENT_ID, CHARGEDATE, WEEKSINUSE, FREEOFCHARGEWEEK, INVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP)  values ( "
  				+ getParams(7) + " )";    
  		
  		try {
  			stmt = con.prepareStatement(sqlStatement);  		
  			
  			for (ContainerRentDetails crd : containerRentDetailsList) {
  				
  				// Entries whose rent ID and charge date already exist in the table are skipped, so
  				// charging the same weeks again adds no rows.
  				if (!existContainerRentDetails(crd.getContainerRentID(), crd.getChargeDate())) {
  					int index = 1;
  					stmt.setLong(index++, crd.getContainerRentID());
  					stmt.setDate(index++, crd.getChargeDate());
  					stmt.setInt(index++, crd.getWeeksInUse());
  					// The free-of-charge flag is stored as the string Y or N.
  					stmt.setString(index++, crd.isFreeOfChargeWeek() ? "Y" : "N");
  					stmt.setLong(index++, invoiceHeaderID);
  					stmt.setLong(index++, getSysUserID());
  					stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
  					  		
  					stmt.executeUpdate();
  				}  				
  			}  			
  			
  		} catch (SQLException e) {
  			ExceptionHandlerServer.handle(e);
  		} finally {
  			DbUtils.close(stmt);
  		}
  
  	}
	
	/**
	 * Reports whether any rent references the bill. The query stops at the first row.
	 */
	public boolean existContainerRentForContainerBillPerCustomer(long containerBillPerCustomerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = " select 1 from CONTAINERRENT CR where CR.CONTAINERBILLPERCUSTOMER_ID = ? fetch first row only";
				
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, containerBillPerCustomerID);
			rs = stmt.executeQuery();			
					
			// rs.next() is true exactly when a row was found.
			return rs.next();	
						
		} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}   
	
	/**
	 * Deletes every rent of the container delivered today, compared with an exact date match.
	 */
	public void deleteLastRecordFromTodayForContainer(long containerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sql = "delete from CONTAINERRENT CR where CR.CONTAINER_ID = ? and CR.DELIVERYDATE = ?";
			stmt = con.prepareStatement(sql);

			int index = 1;
			stmt.setLong(index++, containerID);
			stmt.setDate(index, Date.valueOf(LocalDate.now()));

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	
	/**
	 * Deletes the container's rents that match any packing note of the route control on both
	 * delivery date and distribution point.
	 */
	public void deleteContainerRentsForRouteControlAndContainer(long routeControlID, long containerID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// The inner select pairs each of the route's packing notes with the container's rents.
			// Only the IDs of matching rents reach the outer delete.
			String sqlStatement = "delete from CONTAINERRENT CR\r\n" + 
								  " where CR.CONTAINERRENT_ID in\r\n" + 
								  "       (select CR2.CONTAINERRENT_ID\r\n" + 
								  "          from (select PN.DELIVERYDATE, PN.DISTRIBUTIONPOINT_ID\r\n" + 
								  "                  from PACKINGNOTE PN\r\n" + 
								  "                 where PN.ROUTECONTROL_ID = ?) PNS,\r\n" + 
								  "               CONTAINERRENT CR2\r\n" + 
								  "         where CR2.DELIVERYDATE = PNS.DELIVERYDATE\r\n" + 
								  "           and CR2.DISTRIBUTIONPOINT_LINK_ID = PNS.DISTRIBUTIONPOINT_ID\r\n" + 
								  "           and CR2.CONTAINER_ID = ?)\r\n";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, containerID);
			
			stmt.executeUpdate();		
			
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(stmt);
		}
	}


	/**
	 * Ensures every container of the bill's type that is on site and active at the bill's customer
	 * has an open rent on this bill. The rent start is delivered no earlier than today minus the
	 * bill's rent delay.
	 */
	public void startRentForContainersOnSite(ContainerBillPerCustomer containerBillPerCustomer) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			  // For each active container, the rent start is the later of its delivery date and
			  // the start date, or the start date alone when the delivery date is null. A rent of
			  // the same container, bill and start day is reopened by setting its return date to
			  // the max date. Otherwise a new open rent is inserted at the container's
			  // distribution point.
			  String sqlStatement = " merge into CONTAINERRENT CR\n" +
			  		 				" using (" + getSQLForRetrievingActiveContainersOnSiteAtCustomer() + ") ACTIVECONTAINER\n" + 
			  		 				" on (ACTIVECONTAINER.CONTAINER_ID = CR.CONTAINER_ID and CR.CONTAINERBILLPERCUSTOMER_ID = ? and"
			  		 				+ " TRUNC(CR.DELIVERYDATE) = TRUNC(COALESCE(GREATEST(ACTIVECONTAINER.DELIVERYDATE, ?), ?)))\n" +
			  		 				" when matched then\n" +
			  		 				"  update\n" +
			  		 				"     set CR.RETURNDATE    = ?,\n" +
			  		 				"         CR.SYSTEMUSER_ID = ?,\n" +
			  		 				"         CR.TIMESTAMP     = ?\n" +
			  		 				" when not matched then\n" +
			  		 				"  insert\n" +
			  		 				"    (CR.CONTAINERRENT_ID,\n" +
			  		 				"     CR.CONTAINER_ID,\n" +
			  		 				"     CR.DELIVERYDATE,\n" +
			  		 				"     CR.RETURNDATE,\n" +
			  		 				"     CR.CONTAINERBILLPERCUSTOMER_ID,\n" +
			  		 				"     CR.DISTRIBUTIONPOINT_LINK_ID,\n" +
			  		 				"     CR.SYSTEMUSER_ID,\n" +
			  		 				"     CR.TIMESTAMP)\n" +
			  		 				"  values\n" +
			  		 				"    (GET_TABLE_NEXT_ID_FOR_MERGE_CASE('SEQ_CONTAINERRENT'),\n" +
			  		 				"     ACTIVECONTAINER.CONTAINER_ID,\n" +
			  		 				"     COALESCE(GREATEST(ACTIVECONTAINER.DELIVERYDATE, ?), ?),\n" +
			  		 				"     ?,\n" +
			  		 				"     ?,\n" +
			  		 				"     ACTIVECONTAINER.DISTRIBUTIONPOINT_ID,\n" +
			  		 				"     ?,\n" + 
			  		 				"     ?)" ;
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			// The USING subquery comes first in the text, so its six parameters are bound first;
			// the helper returns 7 as the next position.
			index = bindVariablesForRetrievingActiveContainersOnSiteAtCustomer(containerBillPerCustomer, stmt, index);
			
			stmt.setLong(index++, containerBillPerCustomer.getID());
			// The delay is in weeks. A delay of 2 gives a start date 14 days before today, and a
			// delay of 0 gives today.
			Date containerRentStartDate = ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), (-7 * containerBillPerCustomer.getRentPeriodDelayWeeks()));
			// The start date is bound twice because GREATEST and the COALESCE fallback each need a
			// copy.
			stmt.setDate(index++, containerRentStartDate);
			stmt.setDate(index++, containerRentStartDate);
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			// The insert repeats the ON-clause expression so the new row's delivery date equals
			// the date it was matched on.
			stmt.setDate(index++, containerRentStartDate);
			stmt.setDate(index++, containerRentStartDate);
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			stmt.setLong(index++, containerBillPerCustomer.getID());
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
			
			stmt.executeUpdate();
			
		} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
		} finally {
				DbUtils.close(stmt);
		}
	}
	
	
	/**
	 * Closes the bill's open rents by setting return date equal to delivery date, and stamps the
	 * current user and time.
	 */
	public void updateContainerRentWhenStartingRentForOnSiteContainers(ContainerBillPerCustomer containerBillPerCustomer)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {			
			// The exists subquery checks only that some container of the bill's type is on site
			// and active at the customer. It does not refer to CR, so the test gives the same
			// answer for all of the bill's open rents.
			String sqlStatement = "update CONTAINERRENT CR\n" + 
					  "   set CR.RETURNDATE    = CR.DELIVERYDATE,\n" + 
					  "       CR.SYSTEMUSER_ID = ?,\n" + 
					  "       CR.TIMESTAMP     = ?\n" + 
					  " where TRUNC(CR.RETURNDATE) = ?\n" + 
					  "   and CR.CONTAINERBILLPERCUSTOMER_ID = ?\n" + 
					  "   and exists (select 1\n" + 
					  "          from CONTAINER C\n" + 
					  "          join DISTRIBUTIONPOINT DP\n" + 
					  "            on C.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" + 
					  "          join DEPARTMENT D\n" + 
					  "            on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" + 
					  "         where C.CONTAINERTYPE_ID = ?\n" + 
					  "           and D.CUSTOMER_ID = ?\n" + 
					  "           and C.STAY_ID in (?, ?)\n" + 
					  "           and C.DATEACTIVE <= ?\n" + 
					  "           and C.DATEINACTIVE > ?)\n";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++,  Timestamp.valueOf(LocalDateTime.now()));
			// TRUNC on RETURNDATE lets a stored max date with a time part still match the
			// open-rent marker.
			stmt.setDate(index++,  ABSDateUtils.getABSMaxDate());
			stmt.setLong(index++, containerBillPerCustomer.getID());
			
			// The helper binds the exists subquery's six placeholders starting at position 5. They
			// appear in the same order as in getSQLForRetrievingActiveContainersOnSiteAtCustomer.
			bindVariablesForRetrievingActiveContainersOnSiteAtCustomer(containerBillPerCustomer, stmt, index);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Binds, in order: container type, customer, the two stay IDs, then today twice. It returns
	 * the next free position, which is index plus six.
	 */
	private int bindVariablesForRetrievingActiveContainersOnSiteAtCustomer(
			ContainerBillPerCustomer containerBillPerCustomer, PreparedStatement stmt, int index)
			throws SQLException, ServerArchipelException {
		
		stmt.setLong(index++, containerBillPerCustomer.getContainerType().getID());
		stmt.setLong(index++, containerBillPerCustomer.getCustomer().getID());
		// the two on-site stay codes of the container
		stmt.setLong(index++, appServerCache.getStayID(2, 20, Locale.getDefault()));
		stmt.setLong(index++, appServerCache.getStayID(2, 21, Locale.getDefault()));
		// Both dates are today, so the container must be active on or before today and become
		// inactive only after today.
		stmt.setDate(index++, Date.valueOf(LocalDate.now()));
		stmt.setDate(index++, Date.valueOf(LocalDate.now()));
		return index;
	}
	
	/**
	 * Lists the customer's active on-site containers of one type with their distribution point and
	 * delivery date. The left join picks the packing note whose number equals the container's last
	 * note number.
	 */
	private String getSQLForRetrievingActiveContainersOnSiteAtCustomer() {
		// GREATEST returns null if either date is null, so COALESCE falls back to whichever of the
		// last out-scan date and the note's delivery date exists. It yields null only when both
		// are missing.
		return "select C.CONTAINER_ID,\n" + 
		       "       C.DISTRIBUTIONPOINT_ID,\n" + 
		       "       COALESCE(GREATEST(C.LASTOUTSCANDATE, PN.DELIVERYDATE),\n" + 
		       "                C.LASTOUTSCANDATE,\n" + 
		       "                PN.DELIVERYDATE) DELIVERYDATE\n" + 
		       "  from CONTAINER C\n" + 
		       "  join DISTRIBUTIONPOINT DP\n" + 
		       "    on C.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" + 
		       "  join DEPARTMENT D\n" + 
		       "    on DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" + 
		       "  left outer join(PACKINGNOTECONTAINER PNC join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID)\n" + 
		       "    on (PNC.CONTAINER_ID = C.CONTAINER_ID and PN.NOTENUMBER = C.LASTNOTENUMBER)\n" + 
		       " where C.CONTAINERTYPE_ID = ?\n" + 
		       "   and D.CUSTOMER_ID = ?\n" + 
		       "   and C.STAY_ID in (?, ?)\n" + 
		       "   and C.DATEACTIVE <= ?\n" + 
		       "   and C.DATEINACTIVE > ?" ;
	}

	/**
	 * Returns true if a row exists with CONTAINERRENT_ID=containerRentID AND CHARGEDATE=chargeDate 
	 */
	public boolean existContainerRentDetails(long containerRentID, Date chargeDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The charge date is compared with exact equality, so two dates on the same day but with
		// different stored times do not count as the same entry.
		String sqlStatement = " SELECT 1 FROM CONTAINERRENTDETAILS CRD WHERE CRD.CONTAINERRENT_ID=? AND CRD.CHARGEDATE=?";
				
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, containerRentID);
			stmt.setDate(2, chargeDate);
			rs = stmt.executeQuery();			
					
			return rs.next();	
						
		} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}
}
