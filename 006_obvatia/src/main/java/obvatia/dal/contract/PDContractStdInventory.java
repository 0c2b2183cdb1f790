/*
 * Reads and writes CONTRACTSTDINVENTORY rows, each tied to a contract wearer function, and maps
 * their columns onto ContractStdInventory objects. loadAll reads every row of one parent, and load
 * reads one row by ID. A NULL emblem template, season or finishing method column becomes a null
 * reference, and each referenced object is filled through genericLoadInfo. Insert and update share
 * createOrStore, which binds the same twelve values and differs only in where the ID goes. After a
 * create or store the default prices are written, and two helpers query customer product lists and
 * delete CONTRACTSTDINVENTORYCUST rows.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractDefWearInvPrice;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractStdInventory;
import obvatia.bl.contract.ContractWearerFunction;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * PDContractStdInventory.<br>
 * Extends the {@link PDPOChild} class
 *
 */
@Repository
public class PDContractStdInventory extends PDPOChild<ContractStdInventory> {

	//*	################################################
	//* statements to load the objects
	//*  ###############################################
	/**
	 * load sql statement
	 */
	private static final String LOAD = getSQLSelectOneRecord();
	
	/**
	 * reference to {@link PDContractDefWearInvPrice} to load the actual price of the ContractStdInventory.
	 */
    private PDContractDefWearInvPrice pdContractDefWearInvPrice;

	//*	################################################
	//* constructor and needed methods
	//*  ###############################################
	/**
	 * Empty constructor.
	 */
	public PDContractStdInventory() {
		// The insert and update statements each take 13 parameters, and their placeholder order
		// must match the binding order in createOrStore.
		super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
	}
	
	//*	################################################
	//* load all the objects
	//*  ###############################################
	/**
	 * Method used to load the ContractStdInventory list of objects for a contract wearer function
	 * @param parentID contract wearer function identifier
	 * @return an {@link ArrayList} of ContractStdInventory
	 * @throws ServerArchipelException
	 */
	@Override
	public ArrayList<ContractStdInventory> loadAll(long parentID) throws ServerArchipelException {
		// The connection comes from the current Transaction and is not closed here; only the
		// result set and statement are released in the finally block.
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<ContractStdInventory> list = null;
		try {
			String loadAll = getSQLSelectAll();

			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();

			list = new ArrayList<>();
			// Columns are read strictly by position, so index must follow the select list of
			// getSQLSelectAll: ID at 1, wearer function at 2, product at 3, and so on up to
			// TIMESTAMP at 13.
			while (rs.next()) {
				int index = 1;
				ContractStdInventory contractStdInventory = new ContractStdInventory(rs.getLong(index++));

				//* contract wearer function
				contractStdInventory.setContractWearerFunction(new ContractWearerFunction(rs.getLong(index++)));

				//* contract product
				contractStdInventory.setProduct(new Product(rs.getLong(index++)));
				// Only the product ID comes from the row; genericLoadInfo fills the rest of the
				// Product, which adds one more lookup per row.
				genericLoadInfo(contractStdInventory.getProduct());
				
				//* emblem template 
				long contractEmbTempID = rs.getLong(index++);
				// wasNull must be checked right after getLong, because getLong returns 0 for a
				// NULL column and that 0 would otherwise become the ID of a ContractEmbTemp.
				if (rs.wasNull()) {
					contractStdInventory.setContractEmbTemp(null);
				} else {
					contractStdInventory.setContractEmbTemp(new ContractEmbTemp(contractEmbTempID));
					genericLoadInfo(contractStdInventory.getContractEmbTemp());
				}
				contractStdInventory.setPutInUse(rs.getInt(index++));
				contractStdInventory.setChangesPerWeek(rs.getShort(index++));
				contractStdInventory.setDispenseCredit(rs.getInt(index++));

				//* season
				long seasonID = rs.getLong(index++);
				// A NULL season leaves the reference null, but the season change mode in the next
				// column is still read.
				if (rs.wasNull()) {
					contractStdInventory.setSeason(null);
				} else {
					contractStdInventory.setSeason(new Season(seasonID));
					genericLoadInfo(contractStdInventory.getSeason());
				}
				contractStdInventory.setSeasonChangeMode(rs.getInt(index++));

				//* finishing method
				long finishingMethodID = rs.getLong(index++);
				if (rs.wasNull()) {
					contractStdInventory.setFinishingMethod(null);
				} else {
					contractStdInventory.setFinishingMethod(new FinishingMethod(finishingMethodID));
					genericLoadInfo(contractStdInventory.getFinishingMethod());
				}
				contractStdInventory.setFmChangeMode(rs.getInt(index++));

				contractStdInventory.setSystemUserID(rs.getLong(index++));
				contractStdInventory.setTimestamp(rs.getTimestamp(index++));
				
				// Each row triggers one more lookup through pdContractDefWearInvPrice, keyed by
				// the inventory ID just read; the default price list itself is not loaded here but
				// through loadPrices.
				contractStdInventory.setActualPrice(pdContractDefWearInvPrice.getActualPrice(contractStdInventory.getID()));

				list.add(contractStdInventory);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Be sure to release the ResultSet
			DbUtils.close(rs, stmtLoadAll);
		}
		return list;
	}

	//*	################################################
	//* load method
	//*  ###############################################
	@Override
	public void load(ContractStdInventory contractStdInventory) throws ServerArchipelException {
		int index = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = LOAD;
						
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractStdInventory.getID());

			rs = stmt.executeQuery();
			if (rs.next()) {
				// The ID column is skipped rather than read, because it was the query parameter
				// and the object already holds it; the remaining reads mirror loadAll from column
				// 2 on.
				index = 2; // id is not loaded as this is used as predicate

				//* contract wearer function
				contractStdInventory.setContractWearerFunction(new ContractWearerFunction(rs.getLong(index++)));

				//* contract product
				contractStdInventory.setProduct(new Product(rs.getLong(index++)));
				genericLoadInfo(contractStdInventory.getProduct());
				
				//* emblem template 
				long contractEmbTempID = rs.getLong(index++);
				if (rs.wasNull()) {
					contractStdInventory.setContractEmbTemp(null);
				} else {
					contractStdInventory.setContractEmbTemp(new ContractEmbTemp(contractEmbTempID));
					genericLoadInfo(contractStdInventory.getContractEmbTemp());
				}
				contractStdInventory.setPutInUse(rs.getInt(index++));
				contractStdInventory.setChangesPerWeek(rs.getShort(index++));
				contractStdInventory.setDispenseCredit(rs.getInt(index++));

				//* season
				long seasonID = rs.getLong(index++);
				if (rs.wasNull()) {
					contractStdInventory.setSeason(null);
				} else {
					contractStdInventory.setSeason(new Season(seasonID));
					genericLoadInfo(contractStdInventory.getSeason());
				}
				contractStdInventory.setSeasonChangeMode(rs.getInt(index++));

				//* finishing method
				long finishingMethodID = rs.getLong(index++);
				if (rs.wasNull()) {
					contractStdInventory.setFinishingMethod(null);
				} else {
					contractStdInventory.setFinishingMethod(new FinishingMethod(finishingMethodID));
					genericLoadInfo(contractStdInventory.getFinishingMethod());
				}
				contractStdInventory.setFmChangeMode(rs.getInt(index++));

				// Unlike loadAll, no actual price is set on the object here.
				contractStdInventory.setSystemUserID(rs.getLong(index++));
				contractStdInventory.setTimestamp(rs.getTimestamp(index++));
			}
			else {
				// A missing row is reported as an SQLException with empty message and state and
				// vendor code 1403, which the catch passes to the exception handler like any other
				// failure.
				throw new SQLException("","",1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	//*	################################################
	//* create or store methods
	//*  ###############################################
	/**
	 * Generic method to handle both, create and store operations.
	 * @param stmt Statement to be used in the create/update operation
	 * @param parentID Identifier of the contract wearer function
	 * @param contractStdInventory Contract standard inventory to be added/updated
	 * @param sysUserID system user identifier
	 * @param createOperation true to create, false to update
	 * @return new identifier in case of a creation
	 * @throws SQLException
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, ContractStdInventory contractStdInventory, long sysUserID, boolean createOperation) throws SQLException {
		// The method returns the new ID on create and 0 on store, so the value returned by a store
		// is not an ID.
		long id = 0;
		int index = 1;

		//* set default for identifiers
		if (createOperation) {
			try {
				// The ID is taken before the insert and written back into the object, so the
				// object already holds it even if executeUpdate later fails.
				id = getTableNextID("CONTRACTSTDINVENTORY");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			contractStdInventory.setID(id);
			// Create order: ID at 1, parentID at 2, product at 3, emblem template at 4, up to the
			// timestamp at 13. Store binds the same values from 1 to 12 and the ID at 13 as the
			// WHERE value.
			stmt.setLong(index++, contractStdInventory.getID());
		}

		//* contract-wearer function identifier
		stmt.setLong(index++, parentID);

		//* contract product
		stmt.setLong(index++, contractStdInventory.getProduct().getID());

		//* emblem template
		if (contractStdInventory.getContractEmbTemp() == null) {
			// Types.NUMERIC is used for each of the three optional foreign keys, which load turns
			// back into null references through wasNull.
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, contractStdInventory.getContractEmbTemp().getID());
		}
		stmt.setInt(index++, contractStdInventory.getPutInUse());
		stmt.setShort(index++, contractStdInventory.getChangesPerWeek());
		stmt.setInt(index++, contractStdInventory.getDispenseCredit());

		//* season
		if (contractStdInventory.getSeason() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, contractStdInventory.getSeason().getID());
		}
		stmt.setInt(index++, contractStdInventory.getSeasonChangeMode());

		//* finishing method
		if (contractStdInventory.getFinishingMethod() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, contractStdInventory.getFinishingMethod().getID());
		}
		stmt.setInt(index++, contractStdInventory.getFmChangeMode());

		stmt.setLong(index++, sysUserID);
		// The timestamp written is the time of this call, not the object's own timestamp, and the
		// object is not given the new value.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		// predicate in case of update
		if (!createOperation) {
			stmt.setLong(index++, contractStdInventory.getID());
		}

		int rows = stmt.executeUpdate();
		// On store, zero affected rows means no row has that ID, which is reported with the same
		// vendor code 1403 that load uses; the row count of an insert is not checked.
		if(!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}

		return id;
	}

	/**
	 * Delegates with createOperation true, so stmt must be the insert statement, whose first
	 * placeholder is the ID.
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, ContractStdInventory contractStdInventory, long sysUserID)
			throws SQLException {
		return createOrStore(stmt, parentID, contractStdInventory, sysUserID, true);
	}
	
	/**
	 * Delegates with createOperation false, so stmt must be the update statement, whose last
	 * placeholder is the ID.
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID, ContractStdInventory contractStdInventory, long sysUserID)
			throws SQLException {
		createOrStore(stmt, parentID, contractStdInventory, sysUserID, false);
	}
	
	//*	################################################
	//* parent and utility methods 
	//*  ###############################################
	@Override
	public long getParentID(PersistentObject po) {
		// The cast throws ClassCastException for any other PersistentObject, and a missing wearer
		// function makes the next line throw NullPointerException.
		ContractStdInventory contractStdInventory = (ContractStdInventory) po;
		return contractStdInventory.getContractWearerFunction().getID();
	}
	
	@Override
	public String getErrorMessage(PersistentObject po) {
		ContractStdInventory contractStdInventory = (ContractStdInventory) po;
		return contractStdInventory.toString();
	}
	
	//*	################################################
	//* Statements methods
	//*  ###############################################
	private static String getSQLSelectAll() {
		// This column order is the read order in loadAll and load, so moving a column means
		// shifting every positional read in both methods.
		return " select CONTRACTSTDINVENTORY_ID, CONTRACTWEARERFUNCTION_ID, PRODUCT_ID, CONTRACTEMBTEMP_ID, PUTINUSE, CHANGESPERWEEK, DISPENSECREDIT, SEASON_ID, SEASONCHANGEMODE, FINISHINGMETHOD_ID, FMCHANGEMODE, SYSTEMUSER_ID, TIMESTAMP " +
		       " from CONTRACTSTDINVENTORY " +
		       " where CONTRACTWEARERFUNCTION_ID = ? ";
	}

	private static String getSQLSelectOneRecord() {
		return " select CONTRACTSTDINVENTORY_ID, CONTRACTWEARERFUNCTION_ID, PRODUCT_ID, CONTRACTEMBTEMP_ID, PUTINUSE, CHANGESPERWEEK, DISPENSECREDIT, SEASON_ID, SEASONCHANGEMODE, FINISHINGMETHOD_ID, FMCHANGEMODE, SYSTEMUSER_ID, TIMESTAMP " +
		       " from CONTRACTSTDINVENTORY " +
		       " where CONTRACTSTDINVENTORY_ID = ? ";
	}

	/**
	 * The 13 passed to getParams equals the number of listed columns and must change with that
	 * list.
	 */
	private static String getSQLInsert() {
		return " insert into CONTRACTSTDINVENTORY " +
				" (CONTRACTSTDINVENTORY_ID, CONTRACTWEARERFUNCTION_ID, PRODUCT_ID, CONTRACTEMBTEMP_ID, PUTINUSE, CHANGESPERWEEK, DISPENSECREDIT, SEASON_ID, SEASONCHANGEMODE, FINISHINGMETHOD_ID, FMCHANGEMODE, SYSTEMUSER_ID, TIMESTAMP ) " +
				" values ( " + getParams(13) + " )";
	}

	/**
	 * The ID is left out of the SET list and bound last as the WHERE value, which gives 12
	 * assignments plus one predicate.
	 */
	private static String getSQLUpdate() {
		return " update CONTRACTSTDINVENTORY " +
				" set " +
				" CONTRACTWEARERFUNCTION_ID = ?, PRODUCT_ID = ?, CONTRACTEMBTEMP_ID = ?, PUTINUSE = ?, CHANGESPERWEEK = ?, DISPENSECREDIT = ?, SEASON_ID = ?, SEASONCHANGEMODE = ?, FINISHINGMETHOD_ID = ?, FMCHANGEMODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				" where CONTRACTSTDINVENTORY_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from CONTRACTSTDINVENTORY where CONTRACTSTDINVENTORY_ID = ? ";
	}
	
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTSTDINVENTORY where CONTRACTSTDINVENTORY_ID = ? for update ";
	}
	
	@Override
	protected void actionsAfterCreate(ContractStdInventory obj) throws ServerArchipelException {
		// The assignment compiles because ContractStdInventory is a StandardInventory; the prices
		// are stored under the object's ID, which createOrStore assigns during a create.
		StandardInventory standardInventory = obj;
		genericStoreAll(standardInventory.getID(), standardInventory.getDefaultPrices());
	}
		
	@Override
	protected void actionsAfterStore(ContractStdInventory obj) throws ServerArchipelException {
		// A store writes the current default price list again under the existing inventory ID.
		StandardInventory standardInventory = obj;
		genericStoreAll(standardInventory.getID(), standardInventory.getDefaultPrices());
	}
		
	public void loadPrices(ContractStdInventory contractStdInventory) throws ServerArchipelException {
		// Neither load nor loadAll fills the default prices, so callers that need them call this
		// method, which loads ContractDefWearInvPrice rows by the inventory ID.
		contractStdInventory.setDefaultPrices(genericLoadAll(contractStdInventory.getID(), ContractDefWearInvPrice.class));
	}
	
	public boolean existsPLPC(long customerID, ContractStdInventory contractStdInventory) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			// The finishing method filter is added only when the inventory has one, so an
			// inventory without a finishing method matches any product list row for that customer
			// and product.
			String sqlStatement = 
					  "select count(1) "
					+ "  from PRODUCTLISTPERCUSTOMER PLPC "
					+ " where PLPC.CUSTOMER_ID = ? "
					+ "   and PLPC.PRODUCT_ID = ? "
					+ (contractStdInventory.getFinishingMethod()!= null ? "   and PLPC.FINISHINGMETHOD_ID = ? " : "");
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2,  contractStdInventory.getProduct().getID());
			// This null check must agree with the one that built the SQL, or the third placeholder
			// would be missing or left unbound.
			if (contractStdInventory.getFinishingMethod() != null)
				stmt.setLong(3, contractStdInventory.getFinishingMethod().getID());
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				// count(1) without grouping returns exactly one row, and any count above zero
				// yields true.
				result = rs.getInt(1) > 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Method used to remove the CONTRACTSTDINVENTORYCUST rows of a contract and a customer.
	 * @param contractID Contract identifier
	 * @param customerID Customer identifier
	 * @throws ServerArchipelException
	 */
	public void removeContractCustomerStandardInventory(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// Each clause requires a contract-side match in CONTRACTSTDINVENTORY and a
			// customer-side match in STANDARDINVENTORY with the same template and wearer function
			// pattern; the clauses are joined by OR.
			String removeStatement = 
					  "delete from CONTRACTSTDINVENTORYCUST   "
					+ 
					// This situation happens when an inventory IS NOT related to an emblem template, but its wearer function IS related to the contract
					  " where "
					+ getStatementRemoveContractCustomerStandardInventory(true, false) + "      or "
					+ 
					// This situation happens when an inventory IS related to an emblem template, but its wearer function IS NOT related to the contract
					   getStatementRemoveContractCustomerStandardInventory(false, true) + "      or "
					+ 
					// This situation happens when an inventory IS related to an emblem template and its wearer function IS related to the contract
					   getStatementRemoveContractCustomerStandardInventory(false, false)
					;
			stmt = con.prepareStatement(removeStatement);
			
			// same parameters for all statements
			int idx = 1;
			// Each clause has four placeholders, so idx moves from 1 to 5, from 5 to 9 and from 9
			// to 13, binding 12 parameters in all.
			idx = setParametersStatementRemoveContractCustomerStandardInventory(stmt, idx, contractID, customerID);
			idx = setParametersStatementRemoveContractCustomerStandardInventory(stmt, idx, contractID, customerID);
			setParametersStatementRemoveContractCustomerStandardInventory(stmt, idx, contractID, customerID);
			
			// The number of deleted rows is not checked, so deleting nothing is not treated as a
			// failure.
			stmt.executeUpdate();
				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the statement is closed, because the connection belongs to the transaction.
			DbUtils.close(stmt);
		}
	}

	/**
	 * Auxilliary method for removeContractCustomerStandardInventory(long, long)
	 * @param notExistsEmblemTemplates true to select inventories without emblem template (left join, is null), false to select those with one
	 * @param notExistsWearerFunctions true to select inventories without wearer function (left join, is null), false to select those with one
	 * @return String statement
	 */
	private String getStatementRemoveContractCustomerStandardInventory(boolean notExistsEmblemTemplates, boolean notExistsWearerFunctions) {
		// For (true, false) the emblem template join becomes a left join filtered on "is null".
		// That keeps inventories whose template is absent or belongs to another contract. The
		// wearer function stays an inner join with "is not null", which requires a wearer function
		// of this contract. A false flag adds an empty string, so that join stays inner.
		String statementStr = 
				  "     CONTRACTSTDINVENTORY_ID in "
				+ "         (select CSI.CONTRACTSTDINVENTORY_ID "
				+ "            from CONTRACTSTDINVENTORY CSI "
				+ (notExistsEmblemTemplates ? "left" : "")
				+ "            join CONTRACTEMBTEMP CET on CET.CONTRACTEMBTEMP_ID = CSI.CONTRACTEMBTEMP_ID and CET.CONTRACT_ID = ? "
				+ (notExistsWearerFunctions ? "left" : "")  
				+ "            join CONTRACTWEARERFUNCTION CWF on CWF.CONTRACTWEARERFUNCTION_ID = CSI.CONTRACTWEARERFUNCTION_ID and CWF.CONTRACT_ID = ? "
				+ "           where cet.CONTRACTEMBTEMP_ID is " + (!notExistsEmblemTemplates ? "not" : "")  + " null "
				+ "             and CWF.CONTRACTWEARERFUNCTION_ID is " + (!notExistsWearerFunctions ? "not" : "")  + " null) "
				+ " and STANDARDINVENTORY_ID in "
				+ "         (select SI.STANDARDINVENTORY_ID "
				+ "            from STANDARDINVENTORY SI "
				+ (notExistsEmblemTemplates ? "left" : "")
				+ "            join EMBLEMTEMPLATE ET on ET.EMBLEMTEMPLATE_ID = SI.EMBLEMTEMPLATE_ID and ET.CUSTOMER_ID = ? "
				+ (notExistsWearerFunctions ? "left" : "")   
				+ "            join WEARERFUNCTION WF on WF.WEARERFUNCTION_ID = SI.WEARERFUNCTION_ID and WF.CUSTOMER_ID = ? "
				+ "           where ET.EMBLEMTEMPLATE_ID is " + (!notExistsEmblemTemplates ? "not" : "") + " null "
				+ "             and WF.WEARERFUNCTION_ID is " + (!notExistsWearerFunctions ? "not" : "")  + " null)"
				;
		
		// The parentheses keep each pair of AND conditions together once the three clauses are
		// joined with OR.
		return "(" + statementStr + ")";
	}
	
	private int setParametersStatementRemoveContractCustomerStandardInventory(PreparedStatement stmt, int idx, long contractID, long customerID) throws SQLException {
		// The binding order matches the placeholders in
		// getStatementRemoveContractCustomerStandardInventory: the CET contract, the CWF contract,
		// the ET customer and the WF customer.
		stmt.setLong(idx++, contractID);
		stmt.setLong(idx++, contractID);
		stmt.setLong(idx++, customerID);
		stmt.setLong(idx++, customerID);
		// Returns the next free index so that the caller can chain the three clauses.
		return idx;
	}
}
