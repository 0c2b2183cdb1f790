/*
 * Maps UNRELATEDLOAN rows to and from UnrelatedLoan objects, always over the connection held by
 * Transaction. The constructor sets the single-row insert, update, load and delete statements that
 * the PersistenceDelegate base drives through create, store and loadInfo. The remaining methods
 * run their own SQL: list queries that build partly filled loans, per-customer sums of outstanding
 * quantity, and bulk updates or deletes keyed on customer, start date and reference. A loan counts
 * as outstanding while its delivered quantity exceeds returned plus corrected returned plus
 * billed-for-loss quantity, a test repeated across several queries. Most methods pass exceptions
 * to ExceptionHandlerServer and close statements and result sets with DbUtils in finally blocks.
 */
package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 *
 * The persistence delegate for the UnrelatedLoan class
 *
 **/
@Repository
public class PDUnrelatedLoan extends PersistenceDelegate<UnrelatedLoan> {

	/**
	 * Read only by getCollectionForSoilTicket, to look up the SPLITSOILTICKETS setting for the
	 * current plant.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public PDUnrelatedLoan() {
		// CREATE binds the id first and then the columns in the exact order createOrStore sets
		// them, so adding a column means changing both places together.
		this.CREATE = "insert into UNRELATEDLOAN (unrelatedloan_id, customer_id, product_id, sizedefinition_id, startdate, referencenumber " +
		"	, deliveredqty, expectedreturndate, returndate, returnedqty, billedforlossqty, correctedreturnedqty " +
		"	, packingnoteline_id, systemuser_id, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// STORE binds the same columns as CREATE but without the leading id, and takes the id last
		// for its where clause, which is why createOrStore binds the id at the end on updates.
		this.STORE = "update UNRELATEDLOAN set customer_id = ?, product_id = ?, sizedefinition_id = ?, startdate = ?, " +
		" \treferencenumber = ?, deliveredqty = ?, expectedreturndate = ?, returndate = ?, returnedqty = ?, billedforlossqty = ?, " +
		" \tcorrectedreturnedqty = ?, packingnoteline_id = ?, systemuser_id = ?, timestamp = ?  " +
		" where unrelatedloan_id = ?";
		// The id is selected as column 1 even though the caller already knows it, so loadInfo
		// starts reading the data at column 2.
		this.LOAD = "select unrelatedloan_id, customer_id, product_id, sizedefinition_id, startdate, referencenumber " +
		"	, deliveredqty, expectedreturndate, returndate, returnedqty, billedforlossqty, correctedreturnedqty " +
		"	, packingnoteline_id, systemuser_id, timestamp from UNRELATEDLOAN where unrelatedloan_id = ? ";
		this.REMOVE = "delete from UNRELATEDLOAN where unrelatedloan_id = ?";
		
    }

	/**
	 * Lists complete loans that match the selection criteria, one object per row, with customer,
	 * product and size set as id-only references.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			// The clause 0=0 is always true, so an optional condition can be appended with a
			// leading AND whether or not any criteria were given.
			String sqlStatement = "SELECT unrelatedloan_id, customer_id, product_id, sizedefinition_id, startdate, referencenumber, " +
				   "       deliveredqty, expectedreturndate, returndate, returnedqty, billedforlossqty, " +
				   "       correctedreturnedqty, packingnoteline_id, systemuser_id, timestamp FROM UNRELATEDLOAN WHERE 0=0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when getSQLWhere produced a clause, so empty criteria run
			// the plain select with no parameters.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size is used only as an initial capacity hint; the list grows as rows are
			// added.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				int index = 1;
				// Moves past column 1, which was already read as the id, so the next read starts
				// at customer_id.
				index++; //id
				UnrelatedLoan unrelatedloan = new UnrelatedLoan(id);
				
				long customerID = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing customer
				// apart from id 0; a NULL foreign key leaves a null reference instead of an object
				// with id 0.
				if (rs.wasNull()) {
					unrelatedloan.setCustomer(null);
				} else {
					Customer customer = new Customer(customerID);
					unrelatedloan.setCustomer(customer);
				}
				
				long productID = rs.getLong(index++);
				if (rs.wasNull()) {
					unrelatedloan.setProduct(null);
				} else {
					Product product = new Product(productID);
					unrelatedloan.setProduct(product);
				}
				
				long sizeID = rs.getLong(index++);
				if (rs.wasNull()) {
					unrelatedloan.setSizeDefinition(null);
				} else {
					unrelatedloan.setSizeDefinition(new SizeDefinition(sizeID));
				}
				unrelatedloan.setStartDate(rs.getDate(index++));
				unrelatedloan.setReferenceNumber(rs.getString(index++));
				unrelatedloan.setDeliveredQty(rs.getInt(index++));
				unrelatedloan.setExpectedReturnDate(rs.getDate(index++));
				unrelatedloan.setReturnDate(rs.getDate(index++));
				unrelatedloan.setReturnedQty(rs.getInt(index++));
				unrelatedloan.setBilledForLossQty(rs.getInt(index++));
				unrelatedloan.setCorrectedReturnedQty(rs.getInt(index++));
				// The packing note line id is kept as a nullable value, set to null when the
				// column is NULL.
				long pack_id = rs.getLong(index++);
				if (!rs.wasNull()) {
					unrelatedloan.setPackingNoteLineID(pack_id);
				} else {
					unrelatedloan.setPackingNoteLineID(null);
				}
				unrelatedloan.setSystemUserID(rs.getLong(index++));
				unrelatedloan.setTimestamp(rs.getTimestamp(index++));

				al.add(unrelatedloan);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If an exception is thrown before the list is created and the handler returns, the caller
		// gets null rather than an empty list.
		return al;
	}
    
    /**
     * Lists one customer's loans with the product code and description, size code and packing note
     * number joined in; outstandingOnly, fromDate and reference each add an optional filter.
     */
    public ArrayList getCollection(long customerID, boolean outstandingOnly, 
    	java.sql.Date fromDate, String reference) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// A single Customer object is built once and shared by every loan in the result.
		Customer customer = new Customer(customerID);
		try {
			String sqlStatement = "select U.UNRELATEDLOAN_ID, U.PRODUCT_ID, P.CODE, " +
				getCFsDescriptionSubSelect("U.PRODUCT_ID", "PRODUCT") +
				", U.SIZEDEFINITION_ID, S.CODE, U.STARTDATE, U.REFERENCENUMBER, U.DELIVEREDQTY, U.EXPECTEDRETURNDATE," +
				" U.RETURNDATE, U.RETURNEDQTY, U.BILLEDFORLOSSQTY, U.CORRECTEDRETURNEDQTY, U.PACKINGNOTELINE_ID," +
				" PN.NOTENUMBER, U.SYSTEMUSER_ID, U.TIMESTAMP from UNRELATEDLOAN U " + 
				"     left outer join PACKINGNOTELINE PNL on U.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID " +
				"     left outer join PACKINGNOTE PN on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID, " +
				"    PRODUCT P, SIZEDEFINITION S " +
				"where U.CUSTOMER_ID = ? and U.PRODUCT_ID = P.PRODUCT_ID and " +
				"U.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID ";
			// The outstanding filter is plain SQL with no placeholder, so it does not shift the
			// binding positions.
			if (outstandingOnly) {
				sqlStatement += " and U.DELIVEREDQTY > " + 
					"(U.RETURNEDQTY + U.CORRECTEDRETURNEDQTY + U.BILLEDFORLOSSQTY) ";
			}
			if (fromDate != null) {
				sqlStatement += " and U.STARTDATE >= ? ";
			}
			if (reference != null) {
				sqlStatement += " and U.REFERENCENUMBER = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			// The current language id is bound as parameter 1, ahead of the customer id at 2;
			// optional parameters follow from 3 in the order they were appended, for example with
			// only a reference given, the reference goes to 3.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			stmt.setLong(2, customerID);
			int index = 3;
			if (fromDate != null) {
				stmt.setDate(index, fromDate);
				index++;
			}
			if (reference != null) {
				stmt.setString(index, reference);
				index++;
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				index = 1;
				UnrelatedLoan unrelatedloan = new UnrelatedLoan(rs.getLong(index++));
				unrelatedloan.setCustomer(customer);
				unrelatedloan.setProduct(new Product(rs.getLong(index++)));
				unrelatedloan.getProduct().setCode(rs.getString(index++));
				unrelatedloan.getProduct().addDescription(new DescriptionObject('X', 
					getSession().getCurrentLanguage(), rs.getString(index++)));
				unrelatedloan.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				unrelatedloan.getSizeDefinition().setCode(rs.getString(index++));
				unrelatedloan.setStartDate(rs.getDate(index++));
				unrelatedloan.setReferenceNumber(rs.getString(index++));
				unrelatedloan.setDeliveredQty(rs.getInt(index++));
				unrelatedloan.setExpectedReturnDate(rs.getDate(index++));
				unrelatedloan.setReturnDate(rs.getDate(index++));
				unrelatedloan.setReturnedQty(rs.getInt(index++));
				unrelatedloan.setBilledForLossQty(rs.getInt(index++));
				unrelatedloan.setCorrectedReturnedQty(rs.getInt(index++));
				// A packing note line comes from a left outer join, so it may be NULL; in that
				// case the note number column is skipped by advancing index and the note number is
				// set to -1, keeping the user and timestamp reads aligned.
				long pack_id = rs.getLong(index++);
				if (!rs.wasNull()) {
					unrelatedloan.setPackingNoteLineID(pack_id);
					unrelatedloan.setNoteNumber(rs.getLong(index++));
				} else {
					unrelatedloan.setPackingNoteLineID(null);
					index++;
					unrelatedloan.setNoteNumber(-1L);
				}
				unrelatedloan.setSystemUserID(rs.getLong(index++));
				unrelatedloan.setTimestamp(rs.getTimestamp(index++));
				al.add(unrelatedloan);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
    }
    
	/**
	 * Builds one aggregate loan per product and size group for a customer, carrying the summed
	 * outstanding quantity in deliveredQty and no id. The SPLITSOILTICKETS setting adds the soil
	 * receiving plant department of the product group, and calledFromCleanroomBatch adds the
	 * washing process, parent product code and description, and a theoretical weight.
	 */
	public List<UnrelatedLoan> getCollectionForSoilTicket(long customerID, java.sql.Date toDate, 
    	boolean calledFromCleanroomBatch) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UnrelatedLoan> al = null;
		try {
			// The setting is read for the plant of the session's current business unit, so the
			// same customer can give different columns depending on the session.
			boolean splitSoilTickets = systemSettingsAndModulesMgr.getBooleanSettingValue(
				getSession().getCurrentBusinessUnit().getPlant(), "SPLITSOILTICKETS");
			String sqlStatement = "select U.PRODUCT_ID, U.SIZEDEFINITION_ID, P.CODE, " + 
					"P.PRODUCTGROUP_ID, PG.CODE, " +
				 "sum(U.DELIVEREDQTY - (U.RETURNEDQTY + U.CORRECTEDRETURNEDQTY + U.BILLEDFORLOSSQTY)) " +
				 (splitSoilTickets ? ", (select SOILRECEIVEPLANTDEPARTMENT_ID from PACKINGDEPARTMENTDEFINITION " +
					"where PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and PLANT_ID = ?) SRPLANTDEP\n" : "") +
					(calledFromCleanroomBatch ? ", P.WASHINGPROCESS_ID, " +
						"  P.PARENTPRODUCT_ID, " +
						"(select PARENT_PROD.CODE" +
						" from PRODUCT PARENT_PROD where PARENT_PROD.PRODUCT_ID = P.PARENTPRODUCT_ID), " + 
						getCFsDescriptionSubSelect("P.PARENTPRODUCT_ID", "PRODUCT")  + 
						 ", " +
						" (select PS.THEORETICALWEIGHT " + 
						"    from PRODUCTSIZE PS " + 
						"   where PS.PRODUCT_ID = U.PRODUCT_ID " + 
						"     and PS.SIZEDEFINITION_ID = U.SIZEDEFINITION_ID), " +
						" P.THEORETICALWEIGHT " : "") +
				 "from UNRELATEDLOAN U, PRODUCT P, PRODUCTGROUP PG where U.CUSTOMER_ID = ? " +
				 "and U.DELIVEREDQTY > U.RETURNEDQTY + " +
				 "U.CORRECTEDRETURNEDQTY + U.BILLEDFORLOSSQTY " +
				 "and U.PRODUCT_ID = P.PRODUCT_ID " +
				 "and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
				 "group by U.PRODUCT_ID, U.SIZEDEFINITION_ID, P.CODE, P.PRODUCTGROUP_ID, PG.CODE, P.WASHINGPROCESS_ID, " +
				 "P.PARENTPRODUCT_ID, " +
				 "P.THEORETICALWEIGHT ";
			 stmt = con.prepareStatement(sqlStatement);
			 int index = 1;
			 // bind in the order the placeholders appear in the statement
			 if (splitSoilTickets) {
				// The plant placeholder sits in the department sub-select, which comes before the
				// optional language placeholder and the customer placeholder in the statement
				// text.
				stmt.setLong(index++, getSession().getCurrentPlantID());
			 }
			 if (calledFromCleanroomBatch) {
				stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			 }
			 stmt.setLong(index++, customerID);
			 rs = stmt.executeQuery();
			 // Each row reads product, size, product code, product group id and code, and the
			 // outstanding sum in that order before any optional columns.
			 al = new ArrayList<>(rs.getFetchSize());
			 while (rs.next()) {
				index = 1;
				UnrelatedLoan unrelatedloan = new UnrelatedLoan();
				unrelatedloan.setProduct(new Product(rs.getLong(index++)));
				unrelatedloan.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				unrelatedloan.getProduct().setCode(rs.getString(index++));
				unrelatedloan.getProduct().setProductGroup(new ProductGroup(rs.getLong(index++)));
				unrelatedloan.getProduct().getProductGroup().setCode(rs.getString(index++));
				//consider Unaccounted Qty
				unrelatedloan.setDeliveredQty(rs.getInt(index++));
				// The department column exists only when the sub-select was added; a NULL
				// department leaves the product group's soil receiving department unset.
				if (splitSoilTickets) {
					long plantDepId = rs.getLong(index++);
					if (!rs.wasNull()) {
						unrelatedloan.getProduct().getProductGroup().setSoilReceivingPlantDepartment(
							new PlantDepartment(plantDepId));
					}
				}
				//provide Product Theoretical Weight and Washing Process
				if (calledFromCleanroomBatch) {
					// These columns exist only for the cleanroom variant, in the order of the
					// select list: washing process, parent product id, parent code, parent
					// description, size weight, product weight.
					unrelatedloan.getProduct().setWashingProcess(new WashingProcess(rs.getLong(index++)));
					//Parent Article
					unrelatedloan.getProduct().setParentProduct(new Product(rs.getLong(index++)));
					unrelatedloan.getProduct().getParentProduct().setCode(rs.getString(index++));
					unrelatedloan.getProduct().getParentProduct().addDescription(new DescriptionObject('X', 
						getSession().getCurrentLanguage(), rs.getString(index++)));
					//use the size weight if present otherwise the product weight
					double productSizeWeight = rs.getDouble(index++);
					// A product size weight of 0 or NULL (getDouble gives 0 for NULL) falls back
					// to the product weight in the last column; for example, size weight NULL and
					// product weight 1.5 set 1.5. index is not advanced because that column is the
					// last one read.
					if (productSizeWeight != 0) {
						unrelatedloan.getProduct().setTheoreticalWeight(productSizeWeight);
					} else {
						unrelatedloan.getProduct().setTheoreticalWeight(rs.getDouble(index));
					}
				}
				al.add(unrelatedloan);
			 }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
    }
	
	/**
	 * Sums outstanding quantity per product, size and start date for a customer's loans whose
	 * expected return date is on or before toDate; each result holds the sum in deliveredQty and
	 * has no id.
	 */
	public ArrayList getCollectionForLossCharges(long customerID, java.sql.Date toDate) 
		throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select U.PRODUCT_ID, U.SIZEDEFINITION_ID, U.STARTDATE, " +
				 "sum(U.DELIVEREDQTY - (U.RETURNEDQTY + U.CORRECTEDRETURNEDQTY + U.BILLEDFORLOSSQTY)) " +
				 "from UNRELATEDLOAN U where U.CUSTOMER_ID = ? and U.EXPECTEDRETURNDATE <= ? " +
				 "and U.DELIVEREDQTY > U.RETURNEDQTY + " +
				 "U.CORRECTEDRETURNEDQTY + U.BILLEDFORLOSSQTY " +
				 "group by U.PRODUCT_ID, U.SIZEDEFINITION_ID, U.STARTDATE ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, toDate);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				UnrelatedLoan unrelatedloan = new UnrelatedLoan();
				unrelatedloan.setProduct(new Product(rs.getLong(index++)));
				unrelatedloan.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				unrelatedloan.setStartDate(rs.getDate(index++));
				//consider Unaccounted Qty
				unrelatedloan.setDeliveredQty(rs.getInt(index++));
				al.add(unrelatedloan);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
    }

    
    
    /**
     * Fills the given loan from the LOAD statement using its own id; when no row matches, an
     * SQLException with vendor code 1403 is thrown, and NULL foreign keys become null references.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, UnrelatedLoan po) throws Exception {
		int index = 1;
		ResultSet rs = null;
		try {
			UnrelatedLoan unrelatedloan = po;
			stmt.setLong(1, unrelatedloan.getID());
			index++;
			rs = stmt.executeQuery();
			if(!rs.next()) {
				throw new SQLException("", "", 1403);
			} else {
				// Column 1 is the id the object already has, so reading restarts at column 2.
				index = 2;
				long customerID = rs.getLong(index++);
				if (rs.wasNull()) {
					unrelatedloan.setCustomer(null);
				} else {
					Customer customer = new Customer(customerID);
					unrelatedloan.setCustomer(customer);
				}
				
				long productID = rs.getLong(index++);
				if (rs.wasNull()) {
					unrelatedloan.setProduct(null);
				} else {
					Product product = new Product(productID);
					unrelatedloan.setProduct(product);
				}
				
				long sizeID = rs.getLong(index++);
				if (rs.wasNull()) {
					unrelatedloan.setSizeDefinition(null);
				} else {
					SizeDefinition sizeDefinition = new SizeDefinition(sizeID);
					unrelatedloan.setSizeDefinition(sizeDefinition);
				}
				unrelatedloan.setStartDate(rs.getDate(index++));
				unrelatedloan.setReferenceNumber(rs.getString(index++));
				unrelatedloan.setDeliveredQty(rs.getInt(index++));
				unrelatedloan.setExpectedReturnDate(rs.getDate(index++));
				unrelatedloan.setReturnDate(rs.getDate(index++));
				unrelatedloan.setReturnedQty(rs.getInt(index++));
				unrelatedloan.setBilledForLossQty(rs.getInt(index++));
				unrelatedloan.setCorrectedReturnedQty(rs.getInt(index++));
				long pack_id = rs.getLong(index++);
				if (!rs.wasNull()) {
					unrelatedloan.setPackingNoteLineID(pack_id);
				} else {
					unrelatedloan.setPackingNoteLineID(null);
				}
				unrelatedloan.setSystemUserID(rs.getLong(index++));
				unrelatedloan.setTimestamp(rs.getTimestamp(index++));
			}
		} finally {
			DbUtils.close(rs);
		}
    }


    /**
     * Binds every column for either CREATE or STORE, because both statements list the columns in
     * the same order and differ only in where the id goes.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
    	long id = 0;
		int index = 1;
		UnrelatedLoan unrelatedloan = (UnrelatedLoan)po;
		if (createOperation) {
			// A new id is taken from getTableNextID and set on the object before the insert runs,
			// so the object carries that id even if executeUpdate then fails.
			id = getTableNextID(Transaction.getConnection(), "UNRELATEDLOAN");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		
		// Missing customer, product or size references are written as NUMERIC NULLs; index is
		// advanced after each if/else so both branches use the same position.
		if (unrelatedloan.getCustomer() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, unrelatedloan.getCustomer().getID());
		}
		index++;
		if (unrelatedloan.getProduct() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, unrelatedloan.getProduct().getID());
		}
		index++;
		
		if (unrelatedloan.getSizeDefinition() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, unrelatedloan.getSizeDefinition().getID());
		}
		index++;
		stmt.setDate(index++, unrelatedloan.getStartDate());
		stmt.setString(index++, unrelatedloan.getReferenceNumber());
		stmt.setInt(index++, unrelatedloan.getDeliveredQty());
		stmt.setDate(index++, unrelatedloan.getExpectedReturnDate());
		stmt.setDate(index++, unrelatedloan.getReturnDate());
		stmt.setInt(index++, unrelatedloan.getReturnedQty());
		stmt.setInt(index++, unrelatedloan.getBilledForLossQty());
		stmt.setInt(index++, unrelatedloan.getCorrectedReturnedQty());
		if (unrelatedloan.getPackingNoteLineID() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, unrelatedloan.getPackingNoteLineID());
		}
		
		stmt.setLong(index++, sysUserID);
		// The timestamp written is always the current time, not the object's own timestamp, and
		// the object is not updated with it.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		// On an update the id is bound last to match the where clause of STORE.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row means the id no longer exists, reported with the same 1403
		// code that loadInfo uses.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// For an update no id is generated, so 0 is returned.
		return id;
    }

    /**
     * Delegates to createOrStore in insert mode and returns the generated id.
     */
    @Override
    public long create(PreparedStatement stmt, UnrelatedLoan po, long sysUserID) throws Exception {
    	return createOrStore(stmt, (PersistentObject)po, sysUserID, true);
    }

	/**
	 * Delegates to createOrStore in update mode; the generated-id result is ignored.
	 */
	@Override
	public void store(PreparedStatement stmt, UnrelatedLoan po, long sysUserID) throws Exception {
    	createOrStore(stmt, (PersistentObject)po, sysUserID, false);
    }
    
    /**
     * Returns the first loan linked to the given packing note line, or null when none is found.
     */
    public PersistentObject getUnrelatedLoanForPackingNoteLine(long packingNoteLineID)  
    	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UnrelatedLoan ul = null;
		try {
			String sqlStatement = "select u.unrelatedloan_id, u.customer_id, u.product_id, u.sizedefinition_id, u.startdate, " +
				"u.referencenumber, u.deliveredqty, u.expectedreturndate, u.returndate, u.returnedqty, u.billedforlossqty, " + 
				"u.correctedreturnedqty, u.packingnoteline_id, u.systemuser_id, u.timestamp from unrelatedloan u " +
				"where u.packingnoteline_id = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, packingNoteLineID);
				rs = stmt.executeQuery();
				// Only the first row is read, and here getLong is not followed by wasNull, so NULL
				// columns become references with id 0 rather than nulls.
				if (rs.next()) {
					ul = new UnrelatedLoan(rs.getLong(1));
					ul.setCustomer(new Customer(rs.getLong(2)));
					ul.setProduct(new Product(rs.getLong(3)));
					ul.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
					ul.setStartDate(rs.getDate(5));
					ul.setReferenceNumber(rs.getString(6));
					ul.setDeliveredQty(rs.getInt(7));
					ul.setExpectedReturnDate(rs.getDate(8));
					ul.setReturnDate(rs.getDate(9));
					ul.setReturnedQty(rs.getInt(10));
					ul.setBilledForLossQty(rs.getInt(11));
					ul.setCorrectedReturnedQty(rs.getInt(12));
					ul.setPackingNoteLineID(rs.getLong(13));
					ul.setSystemUserID(rs.getLong(14));
					ul.setTimestamp(rs.getTimestamp(15));
				}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On a handled exception null is returned, the same value as when no row is found.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ul;
    }
    
	/**
	* Function to process an unrelated loan.
	* Returns the Qty left to process unrelated
	**/
	public double processUnrelatedLoan(long customerID, long productID, long sizeID, 
    	double qty, String referenceNumber, String toBeUpdatedQtyColumn, 
    	boolean checkReferenceNumber) throws ServerArchipelException {
		// Passes a null return date, so the returndate column is left unchanged by this overload.
		return processUnrelatedLoan(customerID, productID, sizeID, qty, referenceNumber, toBeUpdatedQtyColumn,
			checkReferenceNumber, null);
	}

    
	/**
	* Function to process an unrelated loan.
	* Returns the Qty left to process unrelated
	**/
   public double processUnrelatedLoan(long customerID, long productID, long sizeID, 
    	double qty, String referenceNumber, String toBeUpdatedQtyColumn, 
    	boolean checkReferenceNumber, java.sql.Date returnDate) throws ServerArchipelException {

	    // Spreads qty over the customer's open loans for one product and size, oldest start date
	    // first, adding each share to the named quantity column. When a reference check is
	    // requested and quantity is left over, a second pass runs without the reference condition.
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    PreparedStatement stmtUpd = null;
	    ResultSet rs = null;
	    // restQty starts at the full quantity and is decreased by each loan's share; whatever is
	    // left is returned.
	    double restQty = qty;
	    try {
	        //update unrelated loan
	        stmtUpd = con.prepareStatement("update unrelatedloan set " + toBeUpdatedQtyColumn + 
	            " = " + toBeUpdatedQtyColumn + " + ?, " + (returnDate != null ? "returndate = ?, " : "") + "systemuser_id = ?, timestamp = ? " +
	            "where unrelatedloan_id = ?");
	        //get all unrelated loans for the same customer + same product + same size: oldest unrelated loans first
	        String sqlStatement = "select a.unrelatedloan_id, a.deliveredqty - a.returnedqty - a.correctedreturnedqty - a.billedforlossqty " +
	        	"from unrelatedloan a, packingnoteline b, packingnote c, invoiceheader d " +
	        	"where " +
	        	"       a.customer_id = ? and " +
	        	" 			a.product_id = ? and " +
	        	" 			a.sizedefinition_id = ? and " +
	        	" 			a.packingnoteline_id = b.packingnoteline_id and " +
	        	" 			b.packingnote_id = c.packingnote_id and " +
	        	" 			b.invoiceheader_id = d.invoiceheader_id and " +
	        	" 			d.status_id = ? and " +
	        	" 			a.deliveredqty - a.returnedqty - a.correctedreturnedqty - a.billedforlossqty > 0 " + 
	        	((checkReferenceNumber) ? " and " + 
	        		(referenceNumber != null ? "a.referencenumber = ?" : "nvl(a.referencenumber, ' ') = ' '") : "") +
	        	"	order by a.startdate";
	    	// Only loans reached through a packing note line whose invoice header has the
	    	// looked-up status qualify. With the reference check and a null reference, only loans
	    	// whose reference is NULL or a single space match.
	    	stmt = con.prepareStatement(sqlStatement);
	        stmt.setLong(1, customerID);
	        stmt.setLong(2, productID);
	        stmt.setLong(3, sizeID);
	        // The status id is resolved through appServerCache from a fixed code pair and the
	        // session locale.
	        stmt.setLong(4, appServerCache.getStatusID("IN", "2", getSession().getLocale()));
	        // Parameter 5 exists only when the reference condition with a placeholder was
	        // appended.
	        if (checkReferenceNumber && referenceNumber != null) {
	            stmt.setString(5, referenceNumber);
	        }
	        rs = stmt.executeQuery();
	        // Each loan takes the smaller of its open quantity and what is left. For example, qty
	        // 10 against open loans of 4 then 8 gives shares 4 and 6, leaving 0, and the loop
	        // stops before any further loan.
	        while (rs.next() && restQty > 0) {
	            long unrelatedLoanID = rs.getLong(1);
	            double diffQty = rs.getDouble(2);
	            if (restQty < diffQty) {
	                diffQty = restQty;
	            }
	            restQty -= diffQty;
	            int i = 1;
	            stmtUpd.setDouble(i++, diffQty);
	            // The return date placeholder is present only when a date was given, so it moves
	            // the user, timestamp and id bindings one position later.
	            if (returnDate != null) {
	            	stmtUpd.setDate(i++, returnDate);
	            }
	            stmtUpd.setLong(i++, this.getSysUserID());
	            stmtUpd.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
	            stmtUpd.setLong(i++, unrelatedLoanID);
	            stmtUpd.executeUpdate();
	        } 
	        //if after processing with a reference the quantity to process is still not zero
	        //then process the remaining quantity without a reference.
	        if (checkReferenceNumber) {
	        	// The follow-up pass uses the seven-argument overload with checkReferenceNumber
	        	// false, so it adds no reference condition, does not recurse again, and passes no
	        	// return date.
	        	if (restQty > 0) {
	        		restQty = processUnrelatedLoan(customerID, productID, sizeID, restQty, null,  
	            		toBeUpdatedQtyColumn, 
	            		false);
	        	}
	        } 
	    } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	    } finally {
	    	DbUtils.close(rs, stmt);
	    	DbUtils.close(stmtUpd);
	    }
	    // If an exception is handled part way through, the amount still unallocated at that point
	    // is returned.
	    return restQty;
	}    

	/**
	 * Moves every loan of a customer that has the old start date and old reference to the new
	 * start date, expected return date and reference, stamping the current user and time.
	 */
	public void moveUnrelatedLoans(java.sql.Date returnDateLoan, java.sql.Date deliveryDate, String referenceNumber, 
		 java.sql.Date oldDeliveryDate, String oldReferenceNumber, long customerID) throws ServerArchipelException {
		 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The match uses plain equality, so under SQL NULL rules a null old date or old
			// reference selects no rows.
			stmt = con.prepareStatement("UPDATE UNRELATEDLOAN SET STARTDATE = ?, " +
				"EXPECTEDRETURNDATE = ?, REFERENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"WHERE CUSTOMER_ID = ? AND STARTDATE = ? AND REFERENCENUMBER = ? ");
			stmt.setDate(1, deliveryDate);
			stmt.setDate(2, returnDateLoan);
			stmt.setString(3, referenceNumber);
			stmt.setLong(4, this.getSysUserID());
			stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(6, customerID);
			stmt.setDate(7, oldDeliveryDate);
			stmt.setString(8, oldReferenceNumber);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
    }  

	/**
	 * Deletes every loan of the customer with the given start date and reference; equality
	 * matching means null arguments select no rows.
	 */
	public void deleteUnrelatedLoans(java.sql.Date deliveryDate, String referenceNumber, long customerID) 
		 throws ServerArchipelException {
		 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("DELETE UNRELATEDLOAN " +
				"where STARTDATE = ? and REFERENCENUMBER = ? and CUSTOMER_ID = ?");
			stmt.setDate(1, deliveryDate);
			stmt.setString(2, referenceNumber);
			stmt.setLong(3, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
    }  
	
	/**
	 * Tells whether the customer has at least one loan with quantity still outstanding.
	 */
	public boolean existsOutstandingUnrelatedLoans(long customerID) 
		throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(*) from UNRELATEDLOAN U where U.CUSTOMER_ID = ? " +
			"and U.DELIVEREDQTY > U.RETURNEDQTY + " +
				"U.CORRECTEDRETURNEDQTY + U.BILLEDFORLOSSQTY ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// count(*) always gives exactly one row, and any nonzero count means at least one
			// outstanding loan.
			if (rs.next()) {
				return (rs.getInt(1) != 0);
			} else {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after a handled exception, in which case false is returned.
		return false;
	}
	
	  /**
	   * Check if an UnrelatedLoan exists with the given parameters
	   */
		public boolean existUnrelatedLoan(long customerID, long productID, long sizeIdD, java.sql.Date date, String referenceNum) {

		  	// Checks for a loan with the same customer, product, size and start date; a null
		  	// reference drops the reference condition so any reference matches. Errors, including
		  	// those from closing, are only logged, and false is returned.
		  	Connection con = Transaction.getConnection();
		  	PreparedStatement stmt = null;
		  	ResultSet rs = null;
		  	try {
				  	String sqlStatement = "select 1\n" +
				  	                      "from unrelatedloan ur\n" +
				  	                      "where ur.customer_id = ? \n" +
				  	                      "and ur.product_id = ? \n" +
				  	                      "and ur.sizedefinition_id = ? \n" +
				  	                      "and ur.startdate = ? \n" +
				  	                      (referenceNum != null ? "and ur.referencenumber = ? \n" : " ");

					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, customerID);
					stmt.setLong(2, productID);
					stmt.setLong(3, sizeIdD);
					stmt.setDate(4, date);
					if (referenceNum != null) {
					   	stmt.setString(5, referenceNum);
				  	}
				  	rs = stmt.executeQuery();
					if(rs.next()) {
						return true;
					}	
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			  	}finally{
			  	    try{
			  	      DbUtils.close(rs,stmt);
				    }catch(Exception e){
				  	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				    }
		  		}
		  		return false;
			}

}
