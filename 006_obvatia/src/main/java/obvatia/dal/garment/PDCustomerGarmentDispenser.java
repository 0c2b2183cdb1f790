/*
 * Maps rows of the CUSTOMERGARMENTDISPENSER table to CustomerGarmentDispenser objects and back, as
 * a Spring repository built on PersistenceDelegate. The constructor fills the inherited CREATE,
 * STORE, LOAD and REMOVE statements. create and store bind them through createOrStore, which on
 * create draws the next sequence number from the table. load, loadInfo, getCollection and
 * getAllDispensersForCustomer read rows column by column in one fixed order, and loadDetails and
 * actionsAfterStorePO call PDCustomer and PDProductListPerCustomer for customer data and product
 * list flags. The other methods are single queries on the current Transaction's connection: flag
 * checks, customer lists for import and export, and departments and distribution points changed
 * since the last export.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.scan.RagReason;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Every keyed statement finds a row by the triple customer_id, interface and SEQUENCENUMBER. The
 * ID of a CustomerGarmentDispenser holds the customer id rather than a row id of its own, so one
 * customer can own several objects with the same ID that differ in interface or sequence number.
 */
@Repository
public class PDCustomerGarmentDispenser extends PersistenceDelegate<CustomerGarmentDispenser> {
	/**
	 * Used by loadDetails to replace the placeholder Customer with its minimal info and its visit
	 * address.
	 */
	private PDCustomer pdCustomer;
	/**
	 * Used only by actionsAfterStorePO to pick and flag product list rows of enhanced dispensers.
	 */
	private PDProductListPerCustomer pdProductListPerCustomer;
	
	public PDCustomerGarmentDispenser() {

		// Lists 30 columns, which must match getParams(30) and the binding order in createOrStore:
		// customer_id first, SEQUENCENUMBER last. Adding or moving a column here means changing
		// createOrStore and every reader that counts columns by index.
		CREATE = "insert into CUSTOMERGARMENTDISPENSER (" + 
		"customer_id, " +
		"usedispenserobligated, " +
		"interface, " +
		"startinterface, " +
		"numbertransexported, " +
		"numbertransimported " +
		"\t, numbererrors, " +
		"lastimport, " +
		"lastexport, " +
		"systemuser_id, " +
		"timestamp, " +
		
		"processtrans2asoutscan " +
		" , processasinscan" +

		", IMPORTWEARERTRANS" +
		", IMPORTGARMENTTRANS" +
		", IMPORTIDCODELENGTH" +
		", IMPORTREASONCODE_ID " +
		" " +
		", IMPORTRAGREASON_ID" +
		", REMARK" +
		", CUSTOMERRELATEDPOOL" +
		", GENERALPOOL" +
		", GENERALPOOLORDERING" +
		", ENHANCED" +
		", EXPORTTOGD" +
		", USEWEARERIDFIELD " +
		" " +
		", NOREGULAROUTSCAN" +
		", NOREGULAROUTSCANGENPOOL" +
		", NOREGULAROUTSCANCUSTPOOL" +
		", TEMPASSIGNMENTTOWEARER" +
		", SEQUENCENUMBER) values (" + getParams(30) + " )";
		
		// Has 29 set clauses (every column but customer_id) and 3 key parameters, so createOrStore
		// binds 32 values on store. interface and SEQUENCENUMBER are set from the same object
		// values the where clause uses, so an update rewrites them unchanged and never moves a row
		// to another key.
		STORE = "update CUSTOMERGARMENTDISPENSER set " +
		"usedispenserobligated = ?, " +
		"interface = ?, " +
		"startinterface = ?, " +
		"numbertransexported = ?,  " +
		"\tnumbertransimported = ?, " +
		"numbererrors = ?, " +
		"lastimport = ?, " +
		"lastexport = ?, " +
		"systemuser_id = ?, " +
		"timestamp = ?,  " +
		"processtrans2asoutscan = ?, " +
		"processasinscan = ?, " +
		"IMPORTWEARERTRANS = ?, " +
		"IMPORTGARMENTTRANS = ?,  " +
		"IMPORTIDCODELENGTH = ?, " +
		"IMPORTREASONCODE_ID = ?, " +
		"IMPORTRAGREASON_ID = ? , " +
		"REMARK = ?, " +
		"CUSTOMERRELATEDPOOL = ?,  " +
		"GENERALPOOL = ?, " +
		"GENERALPOOLORDERING = ?, " +
		"ENHANCED = ?, " +
		"EXPORTTOGD = ?, " +
		"USEWEARERIDFIELD = ?, " +
		"NOREGULAROUTSCAN = ?, " +
		"NOREGULAROUTSCANGENPOOL = ?, " +
		"NOREGULAROUTSCANCUSTPOOL = ?,  " +
		"TEMPASSIGNMENTTOWEARER = ?, " +
		"SEQUENCENUMBER = ?" +
		" where customer_id = ? AND interface = ? AND SEQUENCENUMBER = ? ";

		// Column 1 is customer_id, which the readers skip by starting at index 2. The remaining
		// columns follow the order of CREATE, which load and loadInfo rely on when they read by
		// position.
		LOAD = "select customer_id, " +
		"usedispenserobligated, " +
		"interface, " +
		"startinterface, " +
		"numbertransexported, " +
		"numbertransimported " +
		"\t, numbererrors, " +
		"lastimport, " +
		"lastexport, " +
		"systemuser_id, " +
		"timestamp, " +

		"processtrans2asoutscan, " +
		"processasinscan " +

		" , IMPORTWEARERTRANS" +
		", IMPORTGARMENTTRANS" +
		", IMPORTIDCODELENGTH" +
		", IMPORTREASONCODE_ID" +
		", IMPORTRAGREASON_ID" +

		", REMARK, " +
		"  " +
		"CUSTOMERRELATEDPOOL" +
		", GENERALPOOL" +
		", GENERALPOOLORDERING" +
		", ENHANCED" +
		", EXPORTTOGD" +
		", USEWEARERIDFIELD" +

		", NOREGULAROUTSCAN" +
		", NOREGULAROUTSCANGENPOOL" +
		", NOREGULAROUTSCANCUSTPOOL" +
		", TEMPASSIGNMENTTOWEARER" +
		", SEQUENCENUMBER " +
		" from CUSTOMERGARMENTDISPENSER where customer_id = ? AND interface = ? AND SEQUENCENUMBER = ? ";
		
		// Deletes exactly one key triple; removeAllCGDForCustomer deletes by customer only.
		REMOVE = "delete from CUSTOMERGARMENTDISPENSER where customer_id = ? AND interface = ? AND SEQUENCENUMBER = ? ";

	}
	
	/**
	 * Returns one object per existing dispenser row, plus one default object for each
	 * dispenser-using customer that has no row yet. Only customers tied to the session's current
	 * business unit are included, either through their default business unit or through
	 * CUSTOMERACTIVITIES. Each object also carries the customer's number, name and visit address.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerGarmentDispenser> al = null;
		
		try {

			// The two UNION branches must keep the same 31 columns in the same order. The first
			// returns stored rows flagged 1. The second builds rows flagged 0 for customers
			// without any row, with defaults: obligated 'N', interface 1, system user -1, no
			// dates, no reason codes, and sequence number 1.
			String sqlStatement = "SELECT " +
			"1,A.CUSTOMER_ID,A.USEDISPENSEROBLIGATED,A.INTERFACE," +
			"A.STARTINTERFACE,A.NUMBERTRANSEXPORTED,A.NUMBERTRANSIMPORTED,A.NUMBERERRORS,A.LASTIMPORT," +
			"A.LASTEXPORT,A.SYSTEMUSER_ID,A.TIMESTAMP, b.customernumber,b.name," +
			"c.address_id,c.street,c.zipcode,c.city, A.processtrans2asoutscan, A.processasinscan " +
			", A.IMPORTWEARERTRANS, A.IMPORTGARMENTTRANS, A.IMPORTIDCODELENGTH, A.IMPORTREASONCODE_ID, " +
			"A.IMPORTRAGREASON_ID " +
			", A.REMARK" +
			", A.NOREGULAROUTSCAN, NOREGULAROUTSCANGENPOOL, NOREGULAROUTSCANCUSTPOOL, TEMPASSIGNMENTTOWEARER, SEQUENCENUMBER " +
			"FROM CUSTOMERGARMENTDISPENSER A " +
			",CUSTOMER B, ADDRESS C WHERE A.CUSTOMER_ID = B.CUSTOMER_ID and c.address_id = b.visitaddress_id " +
			"AND B.usesgarmentdispenser = 'Y' " +
			"and (B.defaultbusinessunit_id =  " + String.valueOf(getSession().getCurrentBusinessUnit().getID()) +
			"or exists (select customer_id from CUSTOMERACTIVITIES where CUSTOMER_ID = b.customer_id and PROCESSBUSINESSUNIT_ID = "
			+ String.valueOf(getSession().getCurrentBusinessUnit().getID()) + ")" +
			")" +
			"union " +
			"select " +
			"0,b.customer_id,'N',1,null,0,0,0,null,null,-1,null, b.customernumber,b.name,c.address_id,c.street,c.zipcode,c.city," +
			"'N','N' " + 
			", 'N', 'N', 0, null, null, null" +
			", 0, 0, 0, 'N', 1 " +
			"from customer b, address c " +
			"WHERE c.address_id = b.visitaddress_id and b.usesgarmentdispenser = 'Y' " +
			"and not exists (select customer_id from customergarmentdispenser where customer_id = b.customer_id) " +
			"and (b.defaultbusinessunit_id = " + String.valueOf(getSession().getCurrentBusinessUnit().getID()) +
			"or exists (select customer_id from CUSTOMERACTIVITIES where CUSTOMER_ID = b.customer_id and PROCESSBUSINESSUNIT_ID = "
			+ String.valueOf(getSession().getCurrentBusinessUnit().getID()) + "))";
			
			// Any extra criteria filter the rows of both UNION branches, the whole statement being
			// selected from. Their bind variables are only set when a where clause was produced.
			String sqlWhere = getSQLWhere(sc);

			if(sqlWhere != null) sqlStatement = "select * from (" + sqlStatement + ") where " + sqlWhere;
			
			stmt = con.prepareStatement(sqlStatement);
			
			if(sqlWhere != null) doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			
			// The fetch size is only a capacity hint; the list grows as rows are added.
			al = new ArrayList(rs.getFetchSize());
			
			while(rs.next()) {
				
				int index = 1;
				
				// 1 marks a stored row and 0 a default row from the second branch, so callers can
				// tell whether a save must create or update.
				boolean existsCGD = rs.getInt(index++) > 0;
				// Holds the customer id at first; the variable is reused further down for the
				// reason code and rag reason ids.
				long id = rs.getLong(index++);
								
				CustomerGarmentDispenser customergarmentdispenser = new CustomerGarmentDispenser(id);
				customergarmentdispenser.setExistsRecordInDB(existsCGD);
				// Columns 13 to 18 fill this Customer and its visit address, which the
				// single-table queries in load and loadInfo do not provide.
				customergarmentdispenser.setCustomer(new Customer(id));

				customergarmentdispenser.setUseDispenserObligated("Y".equals(rs.getString(index++)));
				customergarmentdispenser.setInterfaceI(rs.getInt(index++));
				customergarmentdispenser.setStartInterface( rs.getDate(index++) );
				customergarmentdispenser.setNumberTransExported(rs.getInt(index++));
				customergarmentdispenser.setNumberTransImported(rs.getInt(index++));
				customergarmentdispenser.setNumberErrors(rs.getInt(index++));
				customergarmentdispenser.setLastImport(rs.getDate(index++));
				customergarmentdispenser.setLastExport(rs.getDate(index++));
				customergarmentdispenser.setSystemUserID(rs.getLong(index++));
				customergarmentdispenser.setTimestamp(rs.getTimestamp(index++));

				customergarmentdispenser.getCustomer().setNumber(rs.getLong(index++));
				customergarmentdispenser.getCustomer().setName(rs.getString(index++));
				customergarmentdispenser.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
				customergarmentdispenser.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
				customergarmentdispenser.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
				customergarmentdispenser.getCustomer().getVisitAddress().setCity(rs.getString(index++));
				
				customergarmentdispenser.setProcessOutscan("Y".equals(rs.getString(index++)));
				customergarmentdispenser.setProcessInscan("Y".equals(rs.getString(index++)));

				customergarmentdispenser.setImportWearerTrans("Y".equals(rs.getString(index++)));
				customergarmentdispenser.setImportGarmTrans("Y".equals(rs.getString(index++)));
				customergarmentdispenser.setImportIDCodeLength(rs.getInt(index++));
				// getLong yields 0 for SQL NULL, so wasNull is the only way to tell a missing
				// reason code from id 0. Default rows always take the null branch.
				id = rs.getLong(index++);
				if(rs.wasNull()) {
					customergarmentdispenser.setImportReasonCode(null);
				} else {
					customergarmentdispenser.setImportReasonCode(new ReasonCode(id));
					genericLoadInfo(customergarmentdispenser.getImportReasonCode());
				}
				
				id = rs.getLong(index++);
				if(rs.wasNull()) {
					customergarmentdispenser.setImportRagReason(null);
				} else {
					customergarmentdispenser.setImportRagReason(new RagReason(id));
					genericLoadInfo(customergarmentdispenser.getImportRagReason());
				}

				// CUSTOMERRELATEDPOOL, GENERALPOOL, GENERALPOOLORDERING, ENHANCED, EXPORTTOGD and
				// USEWEARERIDFIELD are not selected here, so those properties keep whatever the
				// constructor gives them.
				customergarmentdispenser.setRemark(rs.getString(index++));

				customergarmentdispenser.setNoRegularOutscan(rs.getInt(index++));
				customergarmentdispenser.setNoRegularOutscanGenPool(rs.getInt(index++));
				customergarmentdispenser.setNoRegularOutscanCustPool(rs.getInt(index++));
				customergarmentdispenser.setTempAssignmentToWearer("Y".equals(rs.getString(index++)));
				// The last column is read without incrementing the index, since nothing follows
				// it.
				customergarmentdispenser.setSequenceNumber(rs.getInt(index));
	
				al.add(customergarmentdispenser);
			}
		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		// The list is created only after the query runs, so null comes back if the handler returns
		// after an SQLException raised earlier.
		return al;
	}
	
	/**
	 * Reads one row by its full key into a new object whose ID is customerID, then completes it
	 * through loadDetails with customer data and reason details.
	 */
	public CustomerGarmentDispenser load(long customerID, int interfaceI, int sequenceNo) throws ServerArchipelException {
		int index = 1;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		CustomerGarmentDispenser customergarmentdispenser = new CustomerGarmentDispenser(customerID);

		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);
			stmt.setLong(1, customerID);
			stmt.setInt(2, interfaceI);
			stmt.setInt(3, sequenceNo);
			index++;
			rs = stmt.executeQuery();
			
			if(rs.next()) {
				// Reading begins at column 2 because column 1 repeats the customer id already in
				// the object.
				index = 2;
			}else {
				// No matching row raises an SQLException with vendor code 1403, which the catch
				// below passes to ExceptionHandlerServer. If the handler returns, the method
				// returns an object that holds only its ID.
				throw(new SQLException("","",1403));
			}

			// This placeholder is replaced by loadDetails once every column has been read.
			customergarmentdispenser.setCustomer(new Customer(customergarmentdispenser.getID()));

			customergarmentdispenser.setUseDispenserObligated("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setInterfaceI(rs.getInt(index++));
			customergarmentdispenser.setStartInterface( rs.getDate(index++) );
			customergarmentdispenser.setNumberTransExported(rs.getInt(index++));
			customergarmentdispenser.setNumberTransImported(rs.getInt(index++));
			customergarmentdispenser.setNumberErrors(rs.getInt(index++));
			customergarmentdispenser.setLastImport(rs.getDate(index++));
			customergarmentdispenser.setLastExport(rs.getDate(index++));
			customergarmentdispenser.setSystemUserID(rs.getLong(index++));
			customergarmentdispenser.setTimestamp(rs.getTimestamp(index++));

			customergarmentdispenser.setProcessOutscan("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setProcessInscan("Y".equals(rs.getString(index++)));
			
			customergarmentdispenser.setImportWearerTrans("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setImportGarmTrans("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setImportIDCodeLength(rs.getInt(index++));
			// wasNull tells a NULL reference from id 0. Only the id is set here; loadDetails fills
			// in the rest.
			long id = rs.getLong(index++);
			if(rs.wasNull()) {
				customergarmentdispenser.setImportReasonCode(null); 
			} else {
				customergarmentdispenser.setImportReasonCode(new ReasonCode(id)); 
			}
			
			id = rs.getLong(index++);
			if(rs.wasNull()) {
				customergarmentdispenser.setImportRagReason(null); 
			} else {
				customergarmentdispenser.setImportRagReason(new RagReason(id)); 
			}
			
			customergarmentdispenser.setRemark(rs.getString(index++));

			customergarmentdispenser.setCustomerRelatedPool("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setGeneralPool("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setGeneralPoolOrdering(rs.getInt(index++));
			customergarmentdispenser.setEnhanced("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setExportToGD("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setUseWearerIDField(rs.getInt(index++));
			customergarmentdispenser.setNoRegularOutscan(rs.getInt(index++));
			customergarmentdispenser.setNoRegularOutscanGenPool(rs.getInt(index++));
			customergarmentdispenser.setNoRegularOutscanCustPool(rs.getInt(index++));
			customergarmentdispenser.setTempAssignmentToWearer("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setSequenceNumber(rs.getInt(index));

			// Runs inside the try block, so an SQLException raised while loading details also goes
			// to the handler.
			loadDetails(customergarmentdispenser);		
			
		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return customergarmentdispenser;
	}

	/**
	 * Fills po from a statement prepared by the caller, which must use LOAD's three key parameters
	 * and column order. It closes only the ResultSet, leaving the statement to the caller. It has
	 * no catch, so a missing row (vendor code 1403) and any SQL error propagate. Reason codes get
	 * ids only, and the customer is a bare placeholder unless loadDetails runs afterwards.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerGarmentDispenser po) throws Exception {
		int index = 1;
		
		CustomerGarmentDispenser customergarmentdispenser = po;
		
		stmt.setLong(1, customergarmentdispenser.getID());
		stmt.setInt(2, customergarmentdispenser.getInterfaceI());
		stmt.setInt(3, customergarmentdispenser.getSequenceNumber());
		index++;
		ResultSet rs = null;
		
		try {
			rs = stmt.executeQuery();
			
			if(rs.next()) {
				index = 2;
			}else {
				throw(new SQLException("","",1403));
			}

			customergarmentdispenser.setCustomer(new Customer(customergarmentdispenser.getID()));

			customergarmentdispenser.setUseDispenserObligated("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setInterfaceI(rs.getInt(index++));
			customergarmentdispenser.setStartInterface( rs.getDate(index++) );
			customergarmentdispenser.setNumberTransExported(rs.getInt(index++));
			customergarmentdispenser.setNumberTransImported(rs.getInt(index++));
			customergarmentdispenser.setNumberErrors(rs.getInt(index++));
			customergarmentdispenser.setLastImport(rs.getDate(index++));
			customergarmentdispenser.setLastExport(rs.getDate(index++));
			customergarmentdispenser.setSystemUserID(rs.getLong(index++));
			customergarmentdispenser.setTimestamp(rs.getTimestamp(index++));
			
			customergarmentdispenser.setProcessOutscan("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setProcessInscan("Y".equals(rs.getString(index++)));
			
			customergarmentdispenser.setImportWearerTrans("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setImportGarmTrans("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setImportIDCodeLength(rs.getInt(index++));
			
			long id = rs.getLong(index++);
			if(rs.wasNull()) {
				customergarmentdispenser.setImportReasonCode(null); 
			} else {
				customergarmentdispenser.setImportReasonCode(new ReasonCode(id)); 
			}
			
			id = rs.getLong(index++);
			if(rs.wasNull()) {
				customergarmentdispenser.setImportRagReason(null); 
			} else {
				customergarmentdispenser.setImportRagReason(new RagReason(id)); 
			}
			
			customergarmentdispenser.setRemark(rs.getString(index++));

			customergarmentdispenser.setCustomerRelatedPool("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setGeneralPool("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setGeneralPoolOrdering(rs.getInt(index++));
			customergarmentdispenser.setEnhanced("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setExportToGD("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setUseWearerIDField(rs.getInt(index++));
			customergarmentdispenser.setNoRegularOutscan(rs.getInt(index++));
			customergarmentdispenser.setNoRegularOutscanGenPool(rs.getInt(index++));
			customergarmentdispenser.setNoRegularOutscanCustPool(rs.getInt(index++));
			customergarmentdispenser.setTempAssignmentToWearer("Y".equals(rs.getString(index++)));
			customergarmentdispenser.setSequenceNumber(rs.getInt(index));

		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Replaces the customer with PDCustomer's minimal info and visit address for the object's ID,
	 * then loads full data for the reason code and rag reason only when they are set. It expects
	 * those ids to have been filled by load, loadInfo or another reader beforehand.
	 */
	@Override
	public void loadDetails(CustomerGarmentDispenser po) throws ServerArchipelException {
		CustomerGarmentDispenser customergarmentdispenser = po;
		customergarmentdispenser.setCustomer(pdCustomer.getCustomerMinimalInfo(customergarmentdispenser.getID()));		
		customergarmentdispenser.getCustomer().setVisitAddress(pdCustomer.getVisitAddress(customergarmentdispenser.getID()));
		
		if(customergarmentdispenser.getImportReasonCode() != null) genericLoadInfo(customergarmentdispenser.getImportReasonCode());
		if(customergarmentdispenser.getImportRagReason() != null) genericLoadInfo(customergarmentdispenser.getImportRagReason());
	}

	/**
	 * Binds one object to CREATE (createOperation true) or STORE (false) and executes it. Both
	 * statements share the same order for the 29 value columns; CREATE adds customer_id in front,
	 * STORE adds the three key parameters at the end. Returns the customer id.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		int index = 1;
		CustomerGarmentDispenser customergarmentdispenser = (CustomerGarmentDispenser) po;
		
		// customer_id is a value column only in CREATE; in STORE it appears only in the where
		// clause.
		if(createOperation) stmt.setLong(index++, customergarmentdispenser.getID());
		stmt.setString(index++, customergarmentdispenser.isUseDispenserObligated() ? "Y" : "N");
		stmt.setInt(index++, customergarmentdispenser.getInterfaceI());
		stmt.setDate(index++, customergarmentdispenser.getStartInterface() );
		stmt.setInt(index++, customergarmentdispenser.getNumberTransExported());
		stmt.setInt(index++, customergarmentdispenser.getNumberTransImported());
		stmt.setInt(index++, customergarmentdispenser.getNumberErrors());
		stmt.setDate(index++, customergarmentdispenser.getLastImport());
		stmt.setDate(index++, customergarmentdispenser.getLastExport());
		stmt.setLong(index++, sysUserID);
		// The object's timestamp is never written: each write stores the current time, and the
		// object is not updated with it.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		
		stmt.setString(index++, customergarmentdispenser.isProcessOutscan() ? "Y" : "N");
		stmt.setString(index++, customergarmentdispenser.isProcessInscan() ? "Y" : "N");
		
		stmt.setString(index++, customergarmentdispenser.isImportWearerTrans() ? "Y" : "N");
		stmt.setString(index++, customergarmentdispenser.isImportGarmTrans() ? "Y" : "N");
		stmt.setInt(index++, customergarmentdispenser.getImportIDCodeLength());
		
		// A missing reason reference is stored as NUMERIC NULL, which the readers turn back into
		// null through wasNull.
		if(customergarmentdispenser.getImportReasonCode() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, customergarmentdispenser.getImportReasonCode().getID());
		}

		if(customergarmentdispenser.getImportRagReason() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, customergarmentdispenser.getImportRagReason().getID());
		}

		stmt.setString(index++, customergarmentdispenser.getRemark());

		stmt.setString(index++, customergarmentdispenser.isCustomerRelatedPool() ? "Y" : "N");
		stmt.setString(index++, customergarmentdispenser.isGeneralPool() ? "Y" : "N");
		stmt.setInt(index++, customergarmentdispenser.getGeneralPoolOrdering());
		stmt.setString(index++, customergarmentdispenser.isEnhanced() ? "Y" : "N");
		stmt.setString(index++, customergarmentdispenser.isExportToGD() ? "Y" : "N");
		stmt.setInt(index++, customergarmentdispenser.getUseWearerIDField());
		stmt.setInt(index++, customergarmentdispenser.getNoRegularOutscan());
		stmt.setInt(index++, customergarmentdispenser.getNoRegularOutscanGenPool());
		stmt.setInt(index++, customergarmentdispenser.getNoRegularOutscanCustPool());
		
		stmt.setString(index++, customergarmentdispenser.isTempAssignmentToWearer() ? "Y" : "N");
		
		// On create the sequence number is computed from the database, and the object's own value
		// is replaced. It is written back to the object, so the caller sees which
		// number was used.
		if(createOperation) {
			customergarmentdispenser.setSequenceNumber(geNextSequenceNumber(customergarmentdispenser.getID(), customergarmentdispenser.getInterfaceI()));
			stmt.setInt(index++, customergarmentdispenser.getSequenceNumber());
		}else {
			stmt.setInt(index++, customergarmentdispenser.getSequenceNumber());
		}
		
		// On store, the key parameters 30 to 32 come from the object itself. Example: customer 5,
		// interface 2, sequence 3 updates only the row (5, 2, 3).
		if(!createOperation) {
			stmt.setLong(index++, po.getID());
			stmt.setInt(index++, customergarmentdispenser.getInterfaceI());
			stmt.setInt(index, customergarmentdispenser.getSequenceNumber());
		}

		int rows = stmt.executeUpdate();
		
		// A store that matches no row is reported as an SQLException with vendor code 1403. A
		// create is never checked this way.
		if(!createOperation & rows == 0) {
			throw(new SQLException("","",1403));
		}
		
		return customergarmentdispenser.getID();
	}
	
	/**
	 * Returns the largest SEQUENCENUMBER for the customer and interface plus one. Example:
	 * existing numbers 1, 2 and 4 give 5. It runs on the current transaction's connection, before
	 * the insert it numbers.
	 */
	private int geNextSequenceNumber(long customerID, int interfaceI) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null; 

		try {
			sqlStatement = 	"select max(CGD.SEQUENCENUMBER)\r\n" + 
							"  from CUSTOMERGARMENTDISPENSER CGD\r\n" + 
							" where CGD.CUSTOMER_ID = ?\r\n" + 
							"   and CGD.INTERFACE = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong (1, customerID);
			stmt.setInt (2, interfaceI);
			rs = stmt.executeQuery();
			
			if(rs.next()) {
				// MAX over no rows still returns one row holding NULL, which getInt reads as 0, so
				// the first dispenser of a customer and interface gets 1.
				return rs.getInt(1) + 1;				
			} else {
				return 1;
			}
			 
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Reached only when the handler returns after an exception; the number then falls back to
		// 1.
		return 1;
	}
	
	/**
	 * Delegates to createOrStore, which also writes the computed sequence number into po.
	 */
	@Override
	public long create(PreparedStatement stmt, CustomerGarmentDispenser po, long sysUserID) throws Exception {		
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * Delegates to createOrStore. A missing row is reported through the SQLException it throws.
	 */
	@Override
	public void store(PreparedStatement stmt, CustomerGarmentDispenser po, long sysUserID) throws Exception {		
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Runs only for enhanced dispensers. It takes the customer's active product list rows that
	 * PDProductListPerCustomer reports as relevant for garment dispenser import, keeps those for
	 * which isPLPCTheOnlyRowActive returns true, and passes the survivors to
	 * markPLPCsGDImportRelevant.
	 */
	@Override
	protected void actionsAfterStorePO(CustomerGarmentDispenser cgd) throws ServerArchipelException {
		if(!cgd.isEnhanced()) return;
		
		ArrayList<ProductListPerCustomer> listPLPC = pdProductListPerCustomer.getActivePLPCGarmentsForGDImportRelevant(cgd.getCustomer().getID());

		Iterator<ProductListPerCustomer> it = listPLPC.iterator();
		while(it.hasNext()) {
			// Removal goes through the iterator, because removing from listPLPC directly inside
			// this loop would break the iteration.
			if(!pdProductListPerCustomer.isPLPCTheOnlyRowActive(Transaction.getConnection(), it.next(), false))
				it.remove();
		}
		
		// Called even when every row was removed, so the PDProductListPerCustomer method receives
		// a possibly empty list.
		pdProductListPerCustomer.markPLPCsGDImportRelevant(listPLPC);
	}

	/**
	 * Lists customers of a plant that use the dispenser and have a row whose interface lies
	 * between gdInterfaceMin and gdInterfaceMax, both inclusive. It returns null if the handler
	 * returns after a failure.
	 */
	public ArrayList getCustomersToExport(long plantID, int gdInterfaceMin, int gdInterfaceMax) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			ArrayList result = new ArrayList();			
						
			// A customer belongs to the plant through its default business unit or through any
			// processing business unit in CUSTOMERACTIVITIES. DISTINCT collapses repeats from
			// those joins, but a customer still appears once per distinct interface and start
			// date. Results are sorted by customer number (column 2).
			sqlStatement = "select distinct a.customer_id, a.customernumber, a.searchname, b.interface, b.startinterface " +
							" from customer a,customergarmentdispenser b,businessunit c " +
							"where a.customer_id = b.customer_id and (a.defaultbusinessunit_id = c.businessunit_id or " +
							"exists (select customer_id from CUSTOMERACTIVITIES where CUSTOMER_ID = a.customer_id and PROCESSBUSINESSUNIT_ID = c.businessunit_id))" +
							"and c.plant_id = ? and a.usesgarmentdispenser = 'Y' and b.interface >= ? and b.interface <= ? " +
							" order by 2 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			stmt.setInt(2, gdInterfaceMin);
			stmt.setInt(3, gdInterfaceMax);
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				Customer customer = new Customer(rs.getLong(1));
				customer.setNumber(rs.getLong(2));
				customer.setSearchName(rs.getString(3));
				// The Customer carries the dispenser row's interface in its association type and
				// the interface start date in its active date.
				customer.setAssociationType(rs.getInt(4));
				customer.setDateActive(rs.getDate(5));
				result.add(customer);
			}

			return result;			
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;		
	}
	
	/**
	 * Lists customers of the plant, by customer number, that use the dispenser and have a row for
	 * interfaceType that has already started. It returns null if the handler returns after a
	 * failure.
	 */
	public ArrayList<Customer> getCustomersForImportingGarmentDispenser(int interfaceType, long plantId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			ArrayList result = new ArrayList();			
						
			// Unlike getCustomersToExport, only the default business unit counts here. The check
			// startinterface <= sysdate excludes rows with a future or NULL start date, since a
			// comparison with NULL is never true.
			sqlStatement = "select c.customer_id, c.customernumber\r\n" + 
							"  from customer c, businessunit bu\r\n" + 
							" where c.usesgarmentdispenser = 'Y'\r\n" + 
							"   AND c.DEFAULTBUSINESSUNIT_ID = bu.businessunit_id\r\n" + 
							"   AND bu.plant_id = ?\r\n" + 
							"   and exists (select 1\r\n" + 
							"          from customergarmentdispenser cgd\r\n" + 
							"         where cgd.customer_id = c.customer_id\r\n" + 
							"           and cgd.interface = ? and cgd.startinterface <= sysdate)\r\n" + 
							" order by c.customernumber";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantId);
			stmt.setInt(2, interfaceType);
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				Customer customer = new Customer(rs.getLong(1));
				customer.setNumber(rs.getLong(2));
				result.add(customer);
			}

			return result;			
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;		
	}

	/**
	 * True when any employment of the wearer points to a garment dispenser. The dispenser table of
	 * this class is not consulted, and a failure yields false if the handler returns.
	 */
	public boolean existsGarmentDispenserForWearer(long wearerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {						
			sqlStatement = "select 1\r\n" + 
							"  from WEAREREMPLOYMENT WEMP\r\n" + 
							" where WEMP.WEARER_ID = ?\r\n" + 
							"   and WEMP.GARMENTDISPENSER_ID is not null";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			
			return (rs.next());
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;		
	}

	/**
	 * True only when the row with this key exists and its CUSTOMERRELATEDPOOL is 'Y'. A missing
	 * row, any other value or a handled failure gives false.
	 */
	public boolean isRelatedPoolCustomerGarmentDispenser(long customerID, int interfaceI, int sequenceNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {									
			sqlStatement = "select cgd.customerrelatedpool from customergarmentdispenser cgd where cgd.customer_id = ? and cgd.interface = ? and cgd.SEQUENCENUMBER = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong (1, customerID);
			stmt.setInt (2, interfaceI);
			stmt.setInt (3, sequenceNumber);
			rs = stmt.executeQuery();
			
			if (!rs.next() || !"Y".equals(rs.getString(1))) {
				return false;
			}
			
			return true;
			 
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;		
	}
	
	/**
	 * Same pattern as isRelatedPoolCustomerGarmentDispenser, but tests GENERALPOOL: a missing row
	 * or any value other than 'Y' gives false.
	 */
	public boolean isGeneralPoolCustomerGarmentDispenser(long customerID, int interfaceI, int sequenceNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {									
			sqlStatement = "select cgd.GENERALPOOL from customergarmentdispenser cgd where cgd.customer_id = ? and cgd.interface = ? and cgd.SEQUENCENUMBER = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong (1, customerID);
			stmt.setInt (2, interfaceI);
			stmt.setInt (3, sequenceNumber);
			rs = stmt.executeQuery();
			
			if (!rs.next() || !"Y".equals(rs.getString(1))) {
				return false;
			}
			
			return true;
			 
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;		
	}
	
	/**
	 * @param gdInterface - optional, use 0 for all interfaceTypes
	 */
	public boolean existsCGDForCustomer(long customerID, int gdInterface) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {									
			if (gdInterface > 0) {
				sqlStatement = "select 1 from customergarmentdispenser cgd where cgd.customer_id = ? and cgd.interface = ?\n"; 
			} else {
				sqlStatement = "select 1 from customergarmentdispenser cgd where cgd.customer_id = ?\n"; 
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong (1, customerID);
			if (gdInterface > 0) {
				stmt.setInt (2, gdInterface);	
			}
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			}
			
			return true;
			 
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;		
	}	
	
	/**
	 * Returns one entry per row in no fixed order, so an interface with several sequence numbers
	 * appears several times. The list is empty when the customer has no rows or the query fails
	 * and the handler returns.
	 */
	public List<Integer> getLinkedInterfaceTypeForCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Integer> res = new ArrayList<Integer>();
		String sqlStatement = null; 

		try {
			sqlStatement = "select CGD.INTERFACE from CUSTOMERGARMENTDISPENSER CGD where CGD.CUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong (1, customerID);
			rs = stmt.executeQuery();
			
			while(rs.next()){
				res.add(rs.getInt(1));				
			} 
			 
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return res;
	}	

	/**
	 * Checks only interface 6, which is bound below. It returns that interface value when such a
	 * row exists, and -1 when none does or when the handler returns after a failure.
	 */
	public int hasCGDInterfaceWalkNCloset(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null; 

		try {
			sqlStatement = "select cgd.interface\n" + 
							"  from customergarmentdispenser cgd\n" + 
							" where cgd.customer_id = ? and cgd.INTERFACE = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong (1, customerID);
			stmt.setInt (2, 6);
			rs = stmt.executeQuery();
			
			if(!rs.next()){
				return -1;
			} 
			
			return rs.getInt(1);
			 
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return -1;
	}
	
	/**
	 * Returns the interface of the first row the query yields, or -1 when there is none. With no
	 * ORDER BY, which row comes first is not defined when the customer has several.
	 */
	public int getCGD(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null; 

		try {
			sqlStatement = "select cgd.interface\n" + 
							"  from customergarmentdispenser cgd\n" + 
							" where cgd.customer_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong (1, customerID);
			rs = stmt.executeQuery();
			
			if(!rs.next()){
				return -1;
			} 
			
			return rs.getInt(1);
			 
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return -1;
	}

	/**
	 * Collects the customer's departments changed after the dispenser's last export, or all of
	 * them if it was never exported, plus linked departments not yet tied to a real department.
	 * Both placeholders take the same customer id.
	 */
	public ArrayList<Department> getDepartmentsNotExported(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Department> result = new ArrayList<Department>();
		
		try {			
			// The join pairs each department with every dispenser row of the customer, so a
			// department qualifies if any row's lastexport is null or older than the department's
			// timestamp. DISTINCT and UNION remove the resulting duplicates.
			String sqlStatement = 	"select distinct d.departmentnumber, d.description, d.active " +
									"  from department d, " +
									"\t\t\t  customergarmentdispenser cgd" +
									" where d.customer_id = cgd.customer_id " +
									" and (cgd.lastexport is null or d.timestamp > cgd.lastexport) " +
									" and cgd.customer_id = ? " +
									"union " +
									"select distinct d_link.departmentnumber, d_link.description, 'N' " +
									"  from department_link d_link, " +
									"       customergarmentdispenser cgd " +
									"where d_link.customer_link_id = cgd.customer_id " +
									" and (cgd.lastexport is null or d_link.timestamp > cgd.lastexport) " +
									" and d_link.department_id is null " +  
									" and cgd.customer_id = ?";

			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, customerID);
			stmt.setLong(2, customerID);
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int idx = 1;
				Department dep = new Department();
				dep.setNumber( rs.getLong(idx++) );
				dep.setDescription( rs.getString(idx++) );
				// Rows from the linked branch always carry 'N' and so come back inactive.
				dep.setActive("Y".equals( rs.getString(idx++) ));
				result.add(dep);
			}
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs,stmt);
		}		

		return result;
	}	

	/**
	 * Like getDepartmentsNotExported, but for distribution points, each with its department
	 * number, cost center and delivery point.
	 */
	public ArrayList<DistributionPoint> getDistributionPointsNotExported(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DistributionPoint> result = new ArrayList<DistributionPoint>();
		
		try {			
			// The first branch uses inner joins, so a distribution point without a cost center or
			// delivery point is never listed there. The linked branch returns empty literals for
			// those four values and 'N' for active.
			String sqlStatement = 	"select distinct d.departmentnumber, dp.distributionpointnumber, " +
									"dp.description, " +
									"cc.code, cc.description, delp.code, delp.description, dp.active " +
									"  from distributionpoint dp, " +
									"\t\t\t\tdepartment d, " +
									"\t\t\t\tcostcenter cc, " +
									"\t\t\t\tdeliverypoint delp, " +
									"\t\t\t\tcustomergarmentdispenser cgd " +
									"where dp.department_id = d.department_id " +
									"\t and dp.costcenter_id = cc.costcenter_id " +
									"\t and dp.deliverypoint_id = delp.deliverypoint_id " +
									"\t and d.customer_id = cgd.customer_id " +
									"\t and (cgd.lastexport is null or dp.timestamp > cgd.lastexport) " +
									"\t and cgd.customer_id = ? " +
									"union " +
									"select distinct d_link.departmentnumber, dp_link.distributionpointnumber, " +
									"dp_link.description, '', '', '', '', 'N' " +
									"  from distributionpoint_link dp_link, " +
									"\t\t\t\tdepartment_link d_link, " +
									"\t\t\t\tcustomergarmentdispenser cgd " +
									"where dp_link.department_link_id = d_link.department_link_id " +
									"  and d_link.customer_link_id = cgd.customer_id " +
									"\t and (cgd.lastexport is null or dp_link.timestamp > cgd.lastexport) " +
									"  and dp_link.distributionpoint_id is null " +
									"  and cgd.customer_id = ?";
									
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, customerID);
			stmt.setLong(2, customerID);
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int idx = 1;
				DistributionPoint dp = new DistributionPoint();
				Department dep = new Department();
				
				dep.setNumber( rs.getLong(idx++) );
				dp.setDepartment(dep);
				dp.setDistributionPointNumber( rs.getLong(idx++) );
				dp.setDescription(rs.getString(idx++));

				CostCenter cc = new CostCenter();
				// nvl maps a null code or description to an empty string, so the object never
				// holds null here, however the database returns the empty literals.
				cc.setCode( nvl(rs.getString(idx++)) );
				cc.setDescription( nvl(rs.getString(idx++)) );
				dp.setCostCenter(cc);

				DeliveryPoint delp = new DeliveryPoint();
				delp.setCode( nvl(rs.getString(idx++)) );
				delp.setDescription( nvl(rs.getString(idx++)) );
				dp.setDeliveryPoint(delp);
				
				dp.setActive("Y".equals( rs.getString(idx++) ));
				
				result.add(dp);
			}
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs,stmt);
		}		

		return result;
	}	
	
	/**
	 * Returns "" for null and the argument itself otherwise.
	 */
	private static String nvl(String aStr){
		return (aStr == null ? "" : aStr);
	}
	
	/**
	 * True when the wearer employment uses a dispenser, its wearer is a pool dummy, and the
	 * customer's dispenser row with the same interface and sequence number has
	 * PROCESSTRANS2ASOUTSCAN 'Y' and NOREGULAROUTSCAN 1. A handled failure gives false.
	 */
	public boolean isNoRegularOutscan(long weareremploymentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "SELECT 1 FROM CUSTOMERGARMENTDISPENSER CGD, WEAREREMPLOYMENT WE, GARMENTDISPENSER GD, WEARER W " + 
							"WHERE WE.WEAREREMPLOYMENT_ID = ? AND WE.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID " +
							"AND GD.CUSTOMER_ID = CGD.CUSTOMER_ID AND WE.WEARER_ID = W.WEARER_ID " + 
							"AND W.DUMMYFORPOOL = 'Y' AND CGD.PROCESSTRANS2ASOUTSCAN = 'Y' " +
							"AND CGD.NOREGULAROUTSCAN = 1 AND GD.INTERFACE = CGD.INTERFACE AND GD.SEQUENCENUMBER = CGD.SEQUENCENUMBER ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, weareremploymentID);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			}			
			
			return true;
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs,stmt);
		}		
		
		return false;
	}
	
	/**
	 * True when the customer has a pool dispenser at the delivery point whose matching customer
	 * row (same interface and sequence number) processes transactions as outscans and sets the
	 * no-regular-outscan value to 1 for an enabled customer-related or general pool.
	 */
	public boolean isNoRegularOutscanPool(long customerID, long deliveryPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = 
			"select 1 " + "\n" +
			"  from GARMENTDISPENSER GD, CUSTOMERGARMENTDISPENSER CGD " + "\n" +
			" where GD.CUSTOMER_ID = ? " + "\n" +
			"   and GD.DELIVERYPOINT_ID = ? " + "\n" +
			"   and GD.USEDFORPOOL = ? " + "\n" +
			"    and CGD.CUSTOMER_ID = GD.CUSTOMER_ID " + "\n" +
			"   and CGD.PROCESSTRANS2ASOUTSCAN = ? " + "\n" +
			"   and ((CGD.CUSTOMERRELATEDPOOL = ? and CGD.NOREGULAROUTSCANCUSTPOOL = ?) or " + "\n" + // in case of CustomerRelatedPool
			"       (CGD.GENERALPOOL = ? and CGD.NOREGULAROUTSCANGENPOOL = ?)) " + // in case of GeneralPool 	
			"   and GD.INTERFACE = CGD.INTERFACE " + 
			"   and GD.SEQUENCENUMBER = CGD.SEQUENCENUMBER ";
			
			stmt = con.prepareStatement(sqlStatement);
			// The binds follow the placeholders: customer, delivery point, USEDFORPOOL 'Y',
			// PROCESSTRANS2ASOUTSCAN 'Y', then 'Y' and 1 for the customer pool pair and 'Y' and 1
			// for the general pool pair.
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, deliveryPointID);
			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			stmt.setInt(index++, 1);
			stmt.setString(index++, "Y");
			stmt.setInt(index++, 1);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			}			
			
			return true;
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs,stmt);
		}		
		
		return false;
	}
	
	/**
	 * True when any of the customer's dispenser rows has a customer-related or a general pool.
	 */
	public boolean isGarmentDispenserForPoolDefined(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 	"select 1\r\n" + 
									"  from CUSTOMERGARMENTDISPENSER CGD\r\n" + 
									" where CGD.CUSTOMER_ID = ?\r\n" + 
									"   and (CGD.CUSTOMERRELATEDPOOL = 'Y' or CGD.GENERALPOOL = 'Y')\r\n";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, customerID);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) {
				return false;
			}			
			
			return true;
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs,stmt);
		}		
		
		return false;
	}

	/**
	 * Reads every row of the customer, or only those of one interface. Reason codes carry ids only
	 * and the customer is a bare placeholder, as no details are loaded. The list stays null if the
	 * handler returns after an SQLException raised before it was created.
	 */
	public List<CustomerGarmentDispenser> getAllDispensersForCustomer(long customerId, int interfaceI) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CustomerGarmentDispenser> al = null;
		
		try {

			int index = 1;
		
			// Any interfaceI of 0 or more filters, so 0 selects interface 0, unlike
			// existsCGDForCustomer where 0 means all. A negative value returns every interface,
			// and parameter 2 is then not bound.
			String sqlStatement = "select CUSTOMER_ID, USEDISPENSEROBLIGATED, INTERFACE, STARTINTERFACE, NUMBERTRANSEXPORTED, NUMBERTRANSIMPORTED, " + 
					" NUMBERERRORS, LASTIMPORT, LASTEXPORT, SYSTEMUSER_ID, TIMESTAMP, " + 
					"PROCESSTRANS2ASOUTSCAN, PROCESSASINSCAN, " + 
					" IMPORTWEARERTRANS, IMPORTGARMENTTRANS, IMPORTIDCODELENGTH, IMPORTREASONCODE_ID, IMPORTRAGREASON_ID, " + 
					"REMARK, " + 
					" CUSTOMERRELATEDPOOL, GENERALPOOL, GENERALPOOLORDERING, ENHANCED, EXPORTTOGD, USEWEARERIDFIELD, " + 
					"NOREGULAROUTSCAN, NOREGULAROUTSCANGENPOOL, NOREGULAROUTSCANCUSTPOOL, TEMPASSIGNMENTTOWEARER, SEQUENCENUMBER " + 
					" from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? " + 
					(interfaceI >= 0 ? " and INTERFACE = ? " : " ");

			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, customerId);
			
			if(interfaceI >= 0) stmt.setInt(2, interfaceI);
			
			rs = stmt.executeQuery();
			
			al = new ArrayList<CustomerGarmentDispenser>();
			
			while(rs.next()) {
				
				// Reset for each row so reading starts at column 2, skipping customer_id, which
				// the object already has from customerId.
				index = 2;
				
				CustomerGarmentDispenser customergarmentdispenser = new CustomerGarmentDispenser(customerId);

				customergarmentdispenser.setCustomer(new Customer(customergarmentdispenser.getID()));

				customergarmentdispenser.setUseDispenserObligated("Y".equals(rs.getString(index++)));
				customergarmentdispenser.setInterfaceI(rs.getInt(index++));
				customergarmentdispenser.setStartInterface( rs.getDate(index++) );
				customergarmentdispenser.setNumberTransExported(rs.getInt(index++));
				customergarmentdispenser.setNumberTransImported(rs.getInt(index++));
				customergarmentdispenser.setNumberErrors(rs.getInt(index++));
				customergarmentdispenser.setLastImport(rs.getDate(index++));
				customergarmentdispenser.setLastExport(rs.getDate(index++));
				customergarmentdispenser.setSystemUserID(rs.getLong(index++));
				customergarmentdispenser.setTimestamp(rs.getTimestamp(index++));

				customergarmentdispenser.setProcessOutscan("Y".equals(rs.getString(index++)));
				customergarmentdispenser.setProcessInscan("Y".equals(rs.getString(index++)));
				
				customergarmentdispenser.setImportWearerTrans("Y".equals(rs.getString(index++)));
				customergarmentdispenser.setImportGarmTrans("Y".equals(rs.getString(index++)));
				customergarmentdispenser.setImportIDCodeLength(rs.getInt(index++));
				
				// wasNull separates a NULL reference from id 0.
				long id = rs.getLong(index++);
				if(rs.wasNull()) {
					customergarmentdispenser.setImportReasonCode(null); 
				} else {
					customergarmentdispenser.setImportReasonCode(new ReasonCode(id)); 
				}
				
				id = rs.getLong(index++);
				if(rs.wasNull()) {
					customergarmentdispenser.setImportRagReason(null); 
				} else {
					customergarmentdispenser.setImportRagReason(new RagReason(id)); 
				}
				
				customergarmentdispenser.setRemark(rs.getString(index++));

				customergarmentdispenser.setCustomerRelatedPool("Y".equals(rs.getString(index++)));
				customergarmentdispenser.setGeneralPool("Y".equals(rs.getString(index++)));
				customergarmentdispenser.setGeneralPoolOrdering(rs.getInt(index++));
				customergarmentdispenser.setEnhanced("Y".equals(rs.getString(index++)));
				customergarmentdispenser.setExportToGD("Y".equals(rs.getString(index++)));
				customergarmentdispenser.setUseWearerIDField(rs.getInt(index++));
				customergarmentdispenser.setNoRegularOutscan(rs.getInt(index++));
				customergarmentdispenser.setNoRegularOutscanGenPool(rs.getInt(index++));
				customergarmentdispenser.setNoRegularOutscanCustPool(rs.getInt(index++));
				customergarmentdispenser.setTempAssignmentToWearer("Y".equals(rs.getString(index++)));
				customergarmentdispenser.setSequenceNumber(rs.getInt(index));

				al.add(customergarmentdispenser);
			}
		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return al;
	}
	
	/**
	 * Deletes the single row with this key through REMOVE.
	 */
	public void remove(long id, int interfaceI, int sequenceNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			int idx = 1;
			stmt = con.prepareStatement(REMOVE);
			stmt.setLong(idx++, id);
			stmt.setInt(idx++, interfaceI);
			stmt.setInt(idx, sequenceNumber);
			// The number of affected rows is ignored, so removing a row that does not exist goes
			// unnoticed.
			stmt.executeUpdate();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Lists the sequence numbers in use for the customer and interface, in no fixed order. The
	 * list is empty when there are none or when the handler returns after a failure.
	 */
	public List<Integer> getLinkedSeqNumbersForCustomer(long customerID, int interfaceType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Integer> res = new ArrayList<Integer>();
		String sqlStatement = null; 

		try {
			sqlStatement = "select CGD.SEQUENCENUMBER from CUSTOMERGARMENTDISPENSER CGD where CGD.CUSTOMER_ID = ? and CGD.INTERFACE = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong (1, customerID);
			stmt.setLong (2, interfaceType);
			rs = stmt.executeQuery();
			
			while(rs.next()){
				res.add(rs.getInt(1));				
			} 
			 
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return res;
	}
	
	/**
	 * Deletes every dispenser row of the customer across all interfaces and sequence numbers. The
	 * affected row count is not checked.
	 */
	public void removeAllCGDForCustomer(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		String sqlStatement = "delete from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ?";

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			stmt.executeUpdate();
		} catch(SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
