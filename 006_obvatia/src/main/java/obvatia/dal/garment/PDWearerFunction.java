/*
 * Stores wearer functions of a customer in the WEARERFUNCTION table, loads them with their
 * dependent data, and gathers data for contract compliancy checks. The CREATE, STORE, LOAD and
 * REMOVE statements set in the constructor are filled by createOrStore and read by loadInfo, while
 * loadDetails and the actionsAfter hooks load or store the dependent inventories, prices and
 * subtypes through other delegates and, for garment-dispenser customers, create GD transactions.
 * Several list queries build WearerFunction objects or DTOs straight from joins, adding contract
 * columns only when the contract management module is enabled. The collectCompliancyEntity methods
 * form a chain: the wearer-function result feeds the price and standard-inventory collectors, and
 * the inventory result feeds the inventory-price collector, each producing maps of PO and contract
 * value pairs; updateCompliancyForWearerFunction then writes contract values back.
 */
package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractCompliancyHelper;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerFunctionSubtype;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.WearerFunctionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for WearerFunction; it depends on the delegate fields below for the child
 * rows, prices and garment-dispenser checks, and on the module manager to decide whether contract
 * columns are read.
 */
@Repository
public class PDWearerFunction extends PersistenceDelegate<WearerFunction> {

	/**
	 * Loads default inventories in loadDetails and loadInventoriesAndPrices, and creates the GD
	 * transactions after create and store.
	 */
	private PDStandardInventory pdStandardInventory;

	/**
	 * Supplies the actual price of a wearer function in getCollection, loadDetails and
	 * loadInventoriesAndPrices.
	 */
	private PDDefaultWearerPrice pdDefaultWearerPrice;

	/**
	 * Used only by shouldCreateGDTransactionsForWearer to check the customer's garment-dispenser
	 * entries.
	 */
	private PDCustomerGarmentDispenser pdCustomerGarmentDispenser;

	/**
	 * Asked whether the contract management module is present; getCollection and loadInfo read
	 * contract data only when it is.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Loads the wearer function subtypes in loadDetails.
	 */
	private PDWearerFunctionSubtype pdWearerFunctionSubtype;

	/**
	 * The column lists of CREATE, STORE and LOAD follow the same order, which createOrStore and
	 * loadInfo rely on when binding and reading by position.
	 */
	public PDWearerFunction() {
		// Eighteen placeholders: the new ID first, then the seventeen data columns in the order
		// createOrStore binds them.
		CREATE = "insert into WEARERFUNCTION (wearerfunction_id, customer_id, code, description, defaultdispensecredit, " +
				"specialminimumgrade_id " +
				"\t, specialmaximumgrade_id, codelabellayout_id, namelabellayout_id, systemuser_id, " +
				"timestamp, exportgdcode " +
				"\t, eannumber, dummyforpoolwearer_id, initialWearerBudget, annualWearerBudget, addAnnualBudget, " +
				"keepWearerBudget) values (" + getParams(18) + ") ";

		// Seventeen data placeholders followed by the ID in the where clause, so createOrStore
		// binds the ID last for a store.
		STORE = "update WEARERFUNCTION set customer_id = ?, code = ?, description = ?, " +
				"defaultdispensecredit = ?, " +
				"\tspecialminimumgrade_id = ?, specialmaximumgrade_id = ?, codelabellayout_id = ?, " +
				"namelabellayout_id = ?, systemuser_id = ?, timestamp = ?, " +
				"\texportgdcode = ?, eannumber = ?, dummyforpoolwearer_id = ?, initialWearerBudget = ?, " +
				"annualWearerBudget = ?, addAnnualBudget = ?, keepWearerBudget = ? where wearerfunction_id = ? ";

		// Column 1 is the ID the caller already knows, so loadInfo starts reading at column 2.
		LOAD = "select wearerfunction_id, customer_id, code, description, defaultdispensecredit," +
				"specialminimumgrade_id " +
				"\t, specialmaximumgrade_id, codelabellayout_id, namelabellayout_id, systemuser_id, " +
				"timestamp, exportgdcode " +
				"\t, eannumber , dummyforpoolwearer_id, initialWearerBudget, annualWearerBudget, " +
				"addAnnualBudget, keepWearerBudget from WEARERFUNCTION where wearerfunction_id = ? ";

		REMOVE = "delete from WEARERFUNCTION where wearerfunction_id = ? ";
	}

	/**
	 * Full load: grades, label layouts and prices are fetched for every row.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, true);
	}

	/**
	 * Short load: only the columns of the joined query are used, with no extra queries per row.
	 */
	public ArrayList<WearerFunction> getShortCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, false);
	}

	/**
	 * Runs one query for all matching wearer functions and maps each row by position; with
	 * bGetAdditionalInfo it also issues further loads per row for grades, label layouts and
	 * prices. If ExceptionHandlerServer.handle returns instead of throwing, the method returns the
	 * list built so far, or null if the failure came before the list was created.
	 */
	public ArrayList getCollection(SelectionCriteria sc, boolean bGetAdditionalInfo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		// Checked once per call; the same flag decides both the extra select columns and whether
		// the row loop reads them, so the two stay in step.
		boolean hasContractManagement = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);

		try {
			// Column positions: 1 to 14 are the wearer function fields up to
			// DUMMYFORPOOLWEARER_ID, 15 and 16 the pool wearer number and name, 17 to 20 the
			// budget fields, and 21 to 24 the contract fields when the module is on.
			String sqlStatement = "SELECT WF.WEARERFUNCTION_ID, WF.CUSTOMER_ID, WF.CODE, WF.DESCRIPTION, " +
					"WF.DEFAULTDISPENSECREDIT, WF.SPECIALMINIMUMGRADE_ID, WF.SPECIALMAXIMUMGRADE_ID, " +
					"WF.CODELABELLAYOUT_ID, WF.NAMELABELLAYOUT_ID, WF.SYSTEMUSER_ID, WF.TIMESTAMP, " +
					"WF.EXPORTGDCODE, WF.EANNUMBER, WF.DUMMYFORPOOLWEARER_ID, W.WEARERNUMBER , W.FULLNAME, " +
					"WF.INITIALWEARERBUDGET, WF.ANNUALWEARERBUDGET, WF.ADDANNUALBUDGET, WF.KEEPWEARERBUDGET " +
					(hasContractManagement ? ", C.CODE, C.DESCRIPTION, C.CONTRACT_ID, CWF.COMPLIANCYRULE \n "
							: " ") +
					"FROM WEARERFUNCTION WF " +
					"left outer join WEARER W on W.WEARER_ID = WF.DUMMYFORPOOLWEARER_ID";
			// Outer joins keep wearer functions that have no contract link; their contract columns
			// come back as SQL NULL.
			if (hasContractManagement) {
				sqlStatement = sqlStatement +
						" left outer join CONTRACTWEARERFUNCCUST CWFC on CWFC.WEARERFUNCTION_ID  = WF.WEARERFUNCTION_ID " +
						"           left outer join CONTRACTWEARERFUNCTION CWF on CWF.CONTRACTWEARERFUNCTION_ID = CWFC.CONTRACTWEARERFUNCTION_ID " +
						"           left outer join CONTRACT C on C.CONTRACT_ID = CWF.CONTRACT_ID ";
			}

			// A null where clause means no filter, and then no variables are bound.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();

			WearerFunction wearerfunction = null;
			// The fetch size only sets the starting capacity; the list grows as rows are added.
			al = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {

				int index = 1;
				long id = rs.getLong(index++);
				wearerfunction = new WearerFunction(id);
				wearerfunction.setCustomer(new Customer(rs.getLong(index++)));
				wearerfunction.setCode(rs.getString(index++));
				wearerfunction.setDescription(rs.getString(index++));
				wearerfunction.setDefaultDispenseCredit(rs.getInt(index++));

				// getLong returns 0 for SQL NULL, so wasNull is what tells a missing grade apart
				// from ID 0; a missing grade is stored as null rather than as a QualityGrade with
				// ID 0.
				long minGradeId = rs.getLong(index++);
				if (rs.wasNull())
					wearerfunction.setSpecialMinimumGrade(null);
				else {
					wearerfunction.setSpecialMinimumGrade(new QualityGrade(minGradeId));
					// Grades are completed with genericLoad, while the label layouts below use
					// genericLoadInfo.
					if (bGetAdditionalInfo)
						genericLoad(wearerfunction.getSpecialMinimumGrade());
				}

				long maxGradeId = rs.getLong(index++);
				if (rs.wasNull())
					wearerfunction.setSpecialMaximumGrade(null);
				else {
					wearerfunction.setSpecialMaximumGrade(new QualityGrade(maxGradeId));
					if (bGetAdditionalInfo)
						genericLoad(wearerfunction.getSpecialMaximumGrade());
				}

				long codeLabelLayoutId = rs.getLong(index++);
				if (rs.wasNull())
					wearerfunction.setCodeLabelLayout(null);
				else {
					wearerfunction.setCodeLabelLayout(new LabelLayout(codeLabelLayoutId));
					if (bGetAdditionalInfo)
						genericLoadInfo(wearerfunction.getCodeLabelLayout());
				}

				long nameLabelLayoutId = rs.getLong(index++);
				if (rs.wasNull())
					wearerfunction.setNameLabelLayout(null);
				else {
					wearerfunction.setNameLabelLayout(new LabelLayout(nameLabelLayoutId));
					if (bGetAdditionalInfo)
						genericLoadInfo(wearerfunction.getNameLabelLayout());
				}

				wearerfunction.setSystemUserID(rs.getLong(index++));

				wearerfunction.setTimestamp(rs.getTimestamp(index++));

				wearerfunction.setExportGDCode(rs.getString(index++));

				// A NULL EAN becomes -999, the same value createOrStore turns back into SQL NULL
				// on writing.
				long eanNumber = rs.getLong(index++);
				if (!rs.wasNull())
					wearerfunction.setEANNumber(eanNumber);
				else
					wearerfunction.setEANNumber(-999L);

				// These two extra loads run once per row, so a full collection costs several
				// queries per wearer function.
				if (bGetAdditionalInfo) {
					wearerfunction.setWearerPrices(genericLoadAll(wearerfunction.getID(), DefaultWearerPrice.class));
				}
				if (bGetAdditionalInfo) {
					wearerfunction.setActualPrice(pdDefaultWearerPrice.getActualPrice(wearerfunction.getID()));
				}
				// When the pool wearer ID is present, columns 15 and 16 are read. Otherwise the
				// index skips them: for example it stands at 15 after reading the ID, and adding 2
				// moves it to 17, the initial budget.
				long dummyWearerId = rs.getLong(index++);
				if (!rs.wasNull()) {
					Wearer w = new Wearer(dummyWearerId);
					w.setWearerNumber(rs.getLong(index++));
					w.setFullName(rs.getString(index++));
					wearerfunction.setDummyForPoolWearer(w);
				} else
					index = index + 2;	//increase index if we've not entered in the if branch

				wearerfunction.setInitialWearerBudget(rs.getInt(index++));
				wearerfunction.setAnnualWearerBudget(rs.getInt(index++));
				wearerfunction.setAddAnnualBudget(rs.getInt(index++));

				// Only the exact string "Y" gives true; "N", any other value and NULL give false.
				wearerfunction.setKeepWearerBudget("Y".equals(rs.getString(index++)));

				// The contract columns are the last ones, so skipping the remaining index steps on
				// a NULL contract code does not shift any other read.
				if (hasContractManagement) {
					String contractCode = rs.getString(index++);
					if (!rs.wasNull()) {
						wearerfunction.setContractCode(contractCode);
						wearerfunction.setContractDescription(rs.getString(index++));
						wearerfunction.setContractConnectedID(rs.getLong(index++));
						wearerfunction.setContractCompliancyRule(rs.getInt(index++));
					} else {
						// With no linked contract the compliancy rule is set to 999, the same
						// value setContractForWearerFunction uses for a NULL rule; code,
						// description and contract ID stay unset.
						wearerfunction.setContractCompliancyRule(999);
					}
				}
				al.add(wearerfunction);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Light list of ID, customer, code and description for the given customers, ordered by code,
	 * with one placeholder bound per customer ID in list order.
	 */
	public ArrayList<WearerFunction> getCollectionForWeb(ArrayList<Long> customerIds) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WearerFunction> al = null;
		try {
			String sqlStatement = "SELECT WF.WEARERFUNCTION_ID, WF.CUSTOMER_ID, WF.CODE, WF.DESCRIPTION " +
					"\nFROM WEARERFUNCTION WF " +
					"\nWHERE WF.CUSTOMER_ID in ( " +
					getParams(customerIds.size()) + ") " +
					"\nORDER BY WF.CODE ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			for (Long id : customerIds)
				stmt.setLong(idx++, id);

			rs = stmt.executeQuery();

			WearerFunction wearerfunction = null;
			al = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {
				// The index is reset per row because the same variable was used for binding the
				// customer IDs above.
				idx = 1;
				wearerfunction = new WearerFunction(rs.getLong(idx++));
				wearerfunction.setCustomer(new Customer(rs.getLong(idx++)));
				wearerfunction.setCode(rs.getString(idx++));
				wearerfunction.setDescription(rs.getString(idx++));
				al.add(wearerfunction);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Fills an existing WearerFunction from the LOAD statement prepared by the caller. Only the
	 * code label layout is completed with genericLoadInfo; grades, the name label layout and the
	 * pool wearer are left as objects holding just their IDs. Only the result set is closed here,
	 * since the statement belongs to the caller.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, WearerFunction po) throws Exception {
		WearerFunction wearerfunction = po;
		// The single placeholder of LOAD is the wearer function ID.
		stmt.setLong(1, wearerfunction.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 is the ID already set on the object, so reading starts at column 2.
				int index = 2;
				wearerfunction.setCustomer(new Customer(rs.getLong(index++)));
				wearerfunction.setCode(rs.getString(index++));
				wearerfunction.setDescription(rs.getString(index++));
				// The loaded description is kept as the previous description; actionsAfterStorePO
				// compares the two to detect a changed description.
				wearerfunction.setPrevDescription(wearerfunction.getDescription());
				wearerfunction.setDefaultDispenseCredit(rs.getInt(index++));

				long minGradeId = rs.getLong(index++);
				if (rs.wasNull())
					wearerfunction.setSpecialMinimumGrade(null);
				else
					wearerfunction.setSpecialMinimumGrade(new QualityGrade(minGradeId));

				long maxGradeId = rs.getLong(index++);
				if (rs.wasNull())
					wearerfunction.setSpecialMaximumGrade(null);
				else
					wearerfunction.setSpecialMaximumGrade(new QualityGrade(maxGradeId));

				long codeLabelLayoutId = rs.getLong(index++);
				if (rs.wasNull())
					wearerfunction.setCodeLabelLayout(null);
				else {
					LabelLayout codeLabelLayout = new LabelLayout(codeLabelLayoutId);
					wearerfunction.setCodeLabelLayout(codeLabelLayout);
					genericLoadInfo(wearerfunction.getCodeLabelLayout());
				}

				long nameLabelLayoutId = rs.getLong(index++);
				if (rs.wasNull()) {
					wearerfunction.setNameLabelLayout(null);
				} else {
					wearerfunction.setNameLabelLayout(new LabelLayout(nameLabelLayoutId));
				}
				wearerfunction.setSystemUserID(rs.getLong(index++));
				wearerfunction.setTimestamp(rs.getTimestamp(index++));
				wearerfunction.setExportGDCode(rs.getString(index++));
				// EAN is read first and then replaced by -999 when the column was NULL, matching
				// the convention of getCollection and createOrStore.
				wearerfunction.setEANNumber(rs.getLong(index++));
				if (rs.wasNull())
					wearerfunction.setEANNumber(-999L);

				long dummyWearerId = rs.getLong(index++);

				if (rs.wasNull())
					wearerfunction.setDummyForPoolWearer(null);
				else
					wearerfunction.setDummyForPoolWearer(new Wearer(dummyWearerId));

				wearerfunction.setInitialWearerBudget(rs.getInt(index++));
				wearerfunction.setAnnualWearerBudget(rs.getInt(index++));
				wearerfunction.setAddAnnualBudget(rs.getInt(index++));
				// As in getCollection, only "Y" maps to true.
				wearerfunction.setKeepWearerBudget("Y".equals(rs.getString(index++)));

				//modules
				boolean hasContractManagement = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
				if (hasContractManagement)
					setContractForWearerFunction(wearerfunction);
			} else
				throw new SQLException("", "", 1403);

		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Sets the contract linked to the wearer function.
	 * 
	 * @param wearerfunction
	 * @throws ServerArchipelException
	 */
	private void setContractForWearerFunction(WearerFunction wearerfunction)
			throws ServerArchipelException {
		// Reads only the first matching contract row; when there is none, the contract fields of
		// the wearer function are left as they were.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select C.CODE, C.DESCRIPTION, C.CONTRACT_ID, CWF.COMPLIANCYRULE\n"
					+ "          from CONTRACT C, CONTRACTWEARERFUNCTION CWF, CONTRACTWEARERFUNCCUST CWFC\n"
					+ "          where C.CONTRACT_ID = CWF.CONTRACT_ID\n"
					+ "          and CWF.CONTRACTWEARERFUNCTION_ID = CWFC.CONTRACTWEARERFUNCTION_ID\n"
					+ "          and CWFC.WEARERFUNCTION_ID = ?";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, wearerfunction.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				wearerfunction.setContractCode(rs.getString(index++));
				wearerfunction.setContractDescription(rs.getString(index++));
				wearerfunction.setContractConnectedID(rs.getLong(index++));
				
				int contractCompliancyRule = rs.getInt(index++);
				// A NULL compliancy rule is stored as 999, matching the no-contract case in
				// getCollection.
				if (!rs.wasNull()) {
					wearerfunction.setContractCompliancyRule(contractCompliancyRule);
				}
				else {
					wearerfunction.setContractCompliancyRule(999);
				}
			}
		}
		catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} 
		finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Default detail load with full standard inventory info.
	 */
	@Override
	public void loadDetails(WearerFunction po) throws ServerArchipelException {
		loadDetails(po, false);
	}

	/**
	 * Completes the customer and its currency, then replaces inventories, prices, actual price and
	 * subtypes with freshly loaded ones. The customer must already be set, as loadInfo does, since
	 * its ID is needed to load it.
	 */
	public void loadDetails(WearerFunction po, boolean minimalInfoStandardInventory) throws ServerArchipelException {
		WearerFunction wearerfunction = po;
		genericLoadInfo(wearerfunction.getCustomer());
		genericLoadInfo(wearerfunction.getCustomer().getCurrency());
		wearerfunction.setDefaultInventories(pdStandardInventory.loadAll(wearerfunction.getID(),
				minimalInfoStandardInventory));
		wearerfunction.setWearerPrices(genericLoadAll(wearerfunction.getID(), DefaultWearerPrice.class));
		wearerfunction.setActualPrice(pdDefaultWearerPrice.getActualPrice(wearerfunction.getID()));
		wearerfunction.setWearerFunctionSubtypes(pdWearerFunctionSubtype.loadAll(wearerfunction.getID()));
	}

	/**
	 * Lighter than loadDetails: inventories come from getStdInventories, and customer info and
	 * subtypes are not loaded. The object passed in is filled and returned; it must be a
	 * WearerFunction or the cast fails.
	 */
	public PersistentObject loadInventoriesAndPrices(PersistentObject po) throws ServerArchipelException {
		WearerFunction wearerfunction = (WearerFunction) po;
		wearerfunction.setDefaultInventories(pdStandardInventory.getStdInventories(wearerfunction.getID()));
		wearerfunction.setWearerPrices(genericLoadAll(wearerfunction.getID(), DefaultWearerPrice.class));
		wearerfunction.setActualPrice(pdDefaultWearerPrice.getActualPrice(wearerfunction.getID()));
		return wearerfunction;
	}

	/**
	 * Binds all columns of CREATE or STORE by position and runs the update. For a create it takes
	 * the next table ID, binds it first and writes it into the object; for a store the existing ID
	 * is bound last for the where clause. It returns the new ID on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		WearerFunction wearerfunction = (WearerFunction) po;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "WEARERFUNCTION");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		stmt.setLong(index++, wearerfunction.getCustomer().getID());
		stmt.setString(index++, wearerfunction.getCode());
		stmt.setString(index++, wearerfunction.getDescription());
		stmt.setInt(index++, wearerfunction.getDefaultDispenseCredit());
		// Each optional reference is written as NUMERIC NULL when absent, which the loaders turn
		// back into null by checking wasNull.
		if (wearerfunction.getSpecialMinimumGrade() != null)
			stmt.setLong(index++, wearerfunction.getSpecialMinimumGrade().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (wearerfunction.getSpecialMaximumGrade() != null)
			stmt.setLong(index++, wearerfunction.getSpecialMaximumGrade().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (wearerfunction.getCodeLabelLayout() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, wearerfunction.getCodeLabelLayout().getID());
		if (wearerfunction.getNameLabelLayout() == null)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, wearerfunction.getNameLabelLayout().getID());
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the current time of this call; the timestamp held by the object
		// is not written.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, wearerfunction.getExportGDCode());
		// The -999 EAN set by the loaders for a missing value is written back as SQL NULL.
		if (wearerfunction.getEANNumber() == -999)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setLong(index++, wearerfunction.getEANNumber());

		if (wearerfunction.getDummyForPoolWearer() != null)
			stmt.setLong(index++, wearerfunction.getDummyForPoolWearer().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);

		stmt.setInt(index++, wearerfunction.getInitialWearerBudget());
		stmt.setInt(index++, wearerfunction.getAnnualWearerBudget());
		stmt.setInt(index++, wearerfunction.getAddAnnualBudget());
		// Stored as "Y" or "N", the form the loaders compare against.
		stmt.setString(index++, wearerfunction.isKeepWearerBudget() ? "Y" : "N");

		if (!createOperation)
			stmt.setLong(index++, po.getID());

		int rows = stmt.executeUpdate();
		// A store that touches no row, for example because the ID was deleted, raises SQLException
		// with vendor code 1403; a create does not check the count.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);

		return id;
	}

	/**
	 * After the wearer function row is inserted, stores its children and, for garment-dispenser
	 * customers, creates GD transactions. If the customer has no dispenser, or it has one and
	 * default inventories exist, the code continues to the final three stores of inventories,
	 * prices and subtypes.
	 */
	@Override
	protected void actionsAfterCreatePO(WearerFunction obj) throws ServerArchipelException {
		WearerFunction wf = obj;
		
		// For garment-dispenser customers the GD transactions use code 40 on create. With no
		// default inventories, the prices and subtypes are stored and the method returns early.
		if (wf.getCustomer().isUsesGarmentDispenser()) {
			List inventories = wf.getDefaultInventories();
			// Without inventories only prices and subtypes are stored and exactly one GD
			// transaction call is made, with an empty StandardInventory, before returning.
			if (inventories == null || inventories.isEmpty()) {
				genericStoreAll(wf.getID(), wf.getWearerPrices(), DefaultWearerPrice.class);
				genericStoreAll(wf.getID(), wf.getWearerFunctionSubtypes(), WearerFunctionSubtype.class);
				// The pool-wearer variant is chosen only when a pool wearer is set and the
				// customer has a matching dispenser entry; otherwise the plain variant is used.
				if (wf.getDummyForPoolWearer() != null
						&& shouldCreateGDTransactionsForWearer(wf)) {
					pdStandardInventory.createGDTransactionsForWearerFunctionUNIMAT(wf.getCustomer().getID(),
							wf.getCode(), wf.getDummyForPoolWearer().getID(), 40,
							new StandardInventory());
					return;
				} else {
					pdStandardInventory.createGDTransactionsForWearerFunction(new StandardInventory(),
							wf.getCustomer().getID(), wf.getCode(), 40);
					return;
				}
			} else {
				// With inventories present, the pool-wearer GD call is made only under the same
				// condition; there is no plain-variant call in this branch before the children are
				// stored.
				if (wf.getDummyForPoolWearer() != null && shouldCreateGDTransactionsForWearer(wf))
					pdStandardInventory.createGDTransactionsForWearerFunctionUNIMAT(wf.getCustomer().getID(),
							wf.getCode(), wf.getDummyForPoolWearer().getID(), 40,
							new StandardInventory());
			}
		}
		genericStoreAll(wf.getID(), wf.getDefaultInventories(), StandardInventory.class);
		genericStoreAll(wf.getID(), wf.getWearerPrices(), DefaultWearerPrice.class);
		genericStoreAll(wf.getID(), wf.getWearerFunctionSubtypes(), WearerFunctionSubtype.class);
	}

	/**
	 * 
	 * @param wf
	 * @return boolean to indicate if GD transctions should  be created 
	 * @throws ServerArchipelException
	 */
	private boolean shouldCreateGDTransactionsForWearer(WearerFunction wf) throws ServerArchipelException {
		// True when the customer has a garment dispenser entry for type 3 or for type 4; the
		// second lookup runs only when the first finds none.
		return pdCustomerGarmentDispenser.existsCGDForCustomer(wf.getCustomer().getID(), 3) || pdCustomerGarmentDispenser.existsCGDForCustomer(wf.getCustomer().getID(), 4);
	}

    /**
     * After an update, stores inventories and prices (subtypes are not stored here) and, for
     * garment-dispenser customers whose description differs from the one read by loadInfo, creates
     * GD transactions with code 41.
     */
    @Override
    protected void actionsAfterStorePO(WearerFunction obj) throws ServerArchipelException {
        WearerFunction wf = obj;
        genericStoreAll(wf.getID(), wf.getDefaultInventories());
        genericStoreAll(wf.getID(), wf.getWearerPrices());
        // The comparison calls equals on the previous description, which loadInfo sets when the
        // row is read.
        if (wf.getCustomer().isUsesGarmentDispenser() && !wf.getPrevDescription().equals(wf.getDescription())) {
            // Inventories are reloaded from the database after being stored above, so the GD
            // transactions see the saved state.
            List<StandardInventory> inventories = genericLoadAll(wf.getID(), StandardInventory.class);
            if (inventories == null || inventories.isEmpty()) {
                // With no inventories one call is made with an empty StandardInventory; otherwise
                // one call per inventory, each with code 41.
                pdStandardInventory.createGDTransactionsForWearerFunction(new StandardInventory(), wf.getCustomer().getID(),
                        wf.getCode(), 41);
            } else {
                Iterator<StandardInventory> it = inventories.iterator();
                while (it.hasNext()) {
                    StandardInventory si = it.next();
                    pdStandardInventory.createGDTransactionsForWearerFunction(si, wf.getCustomer().getID(), wf.getCode(),
                            41);
                }
            }
        }
    }

    @Override
    public long create(PreparedStatement stmt, WearerFunction po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, WearerFunction po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Maps selection properties to columns: "customer_id" and "customer" give the customer column,
     * "code" gives the code column, and any other property throws IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (("customer_id").equals(property) || property.equals("customer"))
            return "WF.CUSTOMER_ID";
        else if (property.equals("code"))
            return "WF.CODE";
        else
            throw new IllegalArgumentException("Wrong property : " + property);

    }

    /**
     * Returns the wearerFunctionID for the code, if it exists and is related to
     * the customer
     * 
     * @param customerID
     * @param code
     * @return the wearerFunctionID, -1 otherwise
     * @throws ServerArchipelException
     */
    public long getWearerFunctionIDForCode(long customerID, String code) throws ServerArchipelException {
        // A match on exportgdcode wins over a match on code; for example, if one function has the
        // given value as export code and another has it as code, the ID of the first is returned.
        // When neither matches, coalesce yields NULL, and wasNull turns that into -1.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select coalesce(\n" +
                    "(select wf.wearerfunction_id\n" +
                    "from wearerfunction wf\n" +
                    "where wf.customer_id = ?\n" +
                    "and wf.exportgdcode = ?),\n" +
                    "(select wf.wearerfunction_id\n" +
                    "from wearerfunction wf\n" +
                    "where wf.customer_id = ?\n" +
                    "and wf.code = ?))\n" +
                    "from dual";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setString(2, code);

            stmt.setLong(3, customerID);
            stmt.setString(4, code);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long functionID = rs.getLong(1);
                if (!rs.wasNull()) {
                    return functionID;
                }
            }
            return -1;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the description of the first row matching the code and customer, or null when there
     * is none.
     */
    public String getWearerFunctionDescriptionForCustomer(long customerID, String wfDode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement = "select wf.description\n" +
                    "  from wearerfunction wf\n" +
                    " where wf.code = ?\n" +
                    "   and wf.customer_id = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, wfDode);
            stmt.setLong(2, customerID);

            rs = stmt.executeQuery();
            if (rs.next())
                return rs.getString(1);
            return null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Joins wearer functions with their standard inventories and products, so a function appears
     * once per inventory line. The product code is placed in the export GD code field and the
     * inventory dispense credit in the default dispense credit. Functions without inventories are
     * not returned, and the result is null when there are no rows.
     */
    public ArrayList<WearerFunction> getWearerFunctionsForWNCInitialExport(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WearerFunction> wFunctions = null;
        try {
            String sqlStatement = "select wf.wearerfunction_id, wf.code, wf.description, p.code, si.dispensecredit\n" +
                    "  from wearerfunction wf, standardinventory si, product p\n" +
                    " where wf.customer_id = ?\n" +
                    "   and si.wearerfunction_id = wf.wearerfunction_id\n" +
                    "   and p.product_id = si.product_id\n" +
                    " order by wf.code, p.code";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                WearerFunction wf = new WearerFunction(rs.getLong(idx++));
                // A NULL ID stops reading and returns what has been collected so far.
                if (rs.wasNull())
                    return wFunctions;
                if (wFunctions == null)
                    wFunctions = new ArrayList<>();
                wf.setCode(rs.getString(idx++));
                wf.setDescription(rs.getString(idx++));
                wf.setExportGDCode(rs.getString(idx++));
                wf.setDefaultDispenseCredit(rs.getInt(idx++));
                wFunctions.add(wf);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wFunctions;
    }

    /**
     * Builds RA DTOs for the given customers; a null or empty list returns null without querying.
     */
    public List<WearerFunctionDTO> getAllWearerFunctionsForRA(List<Long> customerIDList) throws ServerArchipelException {
        if (customerIDList == null || customerIDList.isEmpty())
            return null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WearerFunctionDTO> list = null;

        String sqlStatement = null;
        try {
            // Nothing is bound after preparing this statement, so the condition built by
            // prepareConditionsForSqlInSplitted must carry the customer IDs itself.
            sqlStatement = "select F.WEARERFUNCTION_ID,\r\n"
                    + "       F.CUSTOMER_ID,\r\n"
                    + "       F.CODE,\r\n"
                    + "       F.DESCRIPTION,\r\n"
                    + "       F.SPECIALMINIMUMGRADE_ID,\r\n"
                    + "       F.SPECIALMAXIMUMGRADE_ID\r\n"
                    + "  from WEARERFUNCTION F\r\n"
                    + "where "
                    + prepareConditionsForSqlInSplitted("F.CUSTOMER_ID", customerIDList, customerIDList.size());
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();

            list = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                WearerFunctionDTO wfDTO = new WearerFunctionDTO();
                wfDTO.setId(rs.getLong(1));
                wfDTO.setCustomer_id(rs.getLong(2));
                wfDTO.setFunctionCode(rs.getString(3));
                wfDTO.setFunctionDescription(rs.getString(4));
                // getLong gives 0 for a NULL grade ID, so a DTO shows 0 when no special grade is
                // set.
                wfDTO.setSpecialMinGradeId(rs.getLong(5));
                wfDTO.setSpecialMaxGradeId(rs.getLong(6));
                list.add(wfDTO);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    /**
     * Loads the info and the details, with minimal standard inventory info.
     */
    public void loadForDisplay(PersistentObject persistentObject) throws ServerArchipelException {
        loadInfo((WearerFunction) persistentObject);
        loadDetails((WearerFunction) persistentObject, true);
    }

    /**
     * Looks up the wearer function by customer and code.
     */
    @Override
    public long getUnique(WearerFunction po) throws ServerArchipelException {
        WearerFunction wf = po;
        if (wf == null || wf.getCustomer() == null || wf.getCode() == null)
            return -1;

        long wearerFunctionID = -1;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = "select WF.WEARERFUNCTION_ID " +
                    "  from WEARERFUNCTION WF " +
                    " where WF.CUSTOMER_ID = ? " +
                    "   and WF.CODE = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wf.getCustomer().getID());
            stmt.setString(2, wf.getCode());
            rs = stmt.executeQuery();
            if (rs.next())
                wearerFunctionID = rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearerFunctionID;
    }

    /**************************************************************************
     * CONTRACT MANAGEMENT METHODS
     *************************************************************************/

    /**
     * returns all WearerFunction lines for the customer involved in a
     * contract, that have symmetric fields with its contract (contract
     * compliancy helper).
     * 
     * @param contractID
     *            The contract identifaction key
     * @param customerIds
     *            The customers list, euivalent to the contract
     * @return Map<Long, List<Map<String, ContractPair>>> (customerID, List<
     * Map<WEARERFUNCTION, Map<ContractCompliancyHelper.ContractPair>>> ) . For
     *         each customer, a list of wearer functions
     * @throws ServerArchipelException
     */
    public Map<Long, List<Map<String, ContractCompliancyHelper.ContractPair>>> collectCompliancyEntityWearerFunction(long contractID, List<Long> customerIds) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(customerIds))
            return new HashMap<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        Map<Long, List<Map<String, ContractCompliancyHelper.ContractPair>>> result = new HashMap<>();
        List<String> wfColumnList = getSymmetricContractColumns(ContractCompliancyHelper.Entity.WEARERFUNCTION);
        try {
            sqlStatement = "select wf.CUSTOMER_ID, wf.WEARERFUNCTION_ID, cwf.CONTRACTWEARERFUNCTION_ID, ";
            // Each symmetric column is selected twice, once from the wearer function and once from
            // the contract wearer function under a synonym alias, so the row loop can read both by
            // name.
            for (String columnName : wfColumnList)
                sqlStatement += "    wf." + columnName + ",                 cwf."
                        + columnName + " as " + ContractCompliancyHelper.synonimAsContract(columnName)
                        + ", ";
            sqlStatement = ContractCompliancyHelper.removeLastCharSqlStatement(sqlStatement);

            sqlStatement += " from WEARERFUNCTION wf              join CONTRACTWEARERFUNCCUST cwfc on cwfc.WEARERFUNCTION_ID = wf.WEARERFUNCTION_ID              join CONTRACTWEARERFUNCTION cwf on cwf.CONTRACTWEARERFUNCTION_ID = cwfc.CONTRACTWEARERFUNCTION_ID             where cwf.CONTRACT_ID = ? and "
                    + prepareConditionsForSqlInSplitted("wf.CUSTOMER_ID", customerIds.size());
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, contractID);
            for (Long id : customerIds) {
                stmt.setLong(index++, id);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                long customerId = rs.getLong(1);
                // Rows are grouped by customer ID; computeIfAbsent creates the list the first time
                // a customer appears.
                List<Map<String, ContractCompliancyHelper.ContractPair>> wfList = result.computeIfAbsent(customerId, c -> new ArrayList<>());
                Map<String, ContractCompliancyHelper.ContractPair> wfMap = new HashMap<>();
                wfMap.put(ContractCompliancyHelper.WEARERFUNCTION, new ContractCompliancyHelper.ContractPair<>(rs.getLong(2), rs.getLong(3)));
                for (String columnName : wfColumnList) {
                    // Values are read by column name and synonym alias rather than by position, so
                    // the order of the symmetric column list does not matter here.
                    Object columnValue = ContractCompliancyHelper.castColumnValue(columnName, rs.getObject(columnName));
                    Object columnContractValue = ContractCompliancyHelper.castColumnValue(columnName, rs.getObject(ContractCompliancyHelper.synonimAsContract(columnName)));
                    wfMap.put(columnName, new ContractCompliancyHelper.ContractPair<>(columnValue, columnContractValue));
                }
                wfList.add(wfMap);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * check symmetric fields between DeaultWearerPrice and
     * ContractDefaultWearerPrice
     * 
     * @param wfList
     *            : list of PO of WearerFunction and contract, ojtained from
     *            collectCompliancyEntityWearerFunction
     * @return list of map with DefaultWearerPrice for PO and contract fields
     * @throws ServerArchipelException
     */
    public List<Map<String, ContractCompliancyHelper.ContractPair>> collectCompliancyEntityDefaultWearerPrice(List<Map<String, ContractCompliancyHelper.ContractPair>> wfList) throws ServerArchipelException {
        List<Map<String, ContractCompliancyHelper.ContractPair>> dwpList = new ArrayList<>();
        List<String> dwpColumnList = getSymmetricContractColumns(ContractCompliancyHelper.Entity.DEFAULTWEARERPRICE);
        // retrieve dwp to check
        for (Map<String, ContractCompliancyHelper.ContractPair> wf : wfList) {
            Map<String, ContractCompliancyHelper.ContractPair> dwpMap = new HashMap<>();
            ContractCompliancyHelper.linkToParentEntity(ContractCompliancyHelper.ComponentGroup.WF, dwpMap, wf);
            // The pair stored under WEARERFUNCTION gives the PO ID as value and the contract
            // wearer function ID as contract value.
            long wfID = (Long) wf.get(ContractCompliancyHelper.WEARERFUNCTION).getValue();
            long wfContractID = (Long) wf.get(ContractCompliancyHelper.WEARERFUNCTION).getContractValue();
            Map<String, List> columnMap = mapColumnToValueList(dwpColumnList,
                "from DEFAULTWEARERPRICE dwp where dwp.WEARERFUNCTION_ID = ? order by dwp.STARTDATE", wfID);
            Map<String, List> columnMapContract = mapColumnToValueList(dwpColumnList,
                "from CONTRACTDEFWEARERPRICE cdwp where cdwp.CONTRACTWEARERFUNCTION_ID = ? order by cdwp.STARTDATE", wfContractID);

            for (String columnName : dwpColumnList) {
                dwpMap.put(columnName, new ContractCompliancyHelper.ContractPair<>(columnMap.get(columnName), columnMapContract.get(columnName)));
            }
            dwpList.add(dwpMap);
        }
        return dwpList;
    }

    /**
     * Retrieve the StandardInventory of the customer and their contractual
     * information
     * 
     * @param wfList
     *            list of wearer functions to check
     * @return list of maps with the StandardInventory for PO and contract fields
     * @throws ServerArchipelException
     */
    public List<Map<String, ContractCompliancyHelper.ContractPair>> collectCompliancyEntityStandardInventory(List<Map<String, ContractCompliancyHelper.ContractPair>> wfList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        List<Map<String, ContractCompliancyHelper.ContractPair>> sdiList = new ArrayList<>();
        List<String> sdiColumnList = getSymmetricContractColumns(ContractCompliancyHelper.Entity.STANDARDINVENTORY);
        // a StdInv belong to 3 categories: stdInv and contract exists / only
        // stdInv exists / only contract exists
        sqlStatement = "select sdi.STANDARDINVENTORY_ID, csdi.CONTRACTSTDINVENTORY_ID, ";
        for (String columnName : sdiColumnList)
            sqlStatement += "    sdi." + columnName + ",                 csdi."
                    + columnName + " as " + ContractCompliancyHelper.synonimAsContract(columnName) + ", ";
        sqlStatement = ContractCompliancyHelper.removeLastCharSqlStatement(sqlStatement);
        // The emblem template columns are added by hand after the symmetric ones: the PO side is
        // the highest contract emblem template ID linked to the inventory's emblem template.
        sqlStatement += " ,    (select max(cet.CONTRACTEMBTEMP_ID)                      from CONTRACTEMBTEMPCUST cet                     where cet.EMBLEMTEMPLATE_ID = sdi.EMBLEMTEMPLATE_ID) EMBTEMP_ID,                   csdi.CONTRACTEMBTEMP_ID as C_EMBTEMP_              from CONTRACTSTDINVENTORYCUST csdic              join STANDARDINVENTORY sdi on csdic.STANDARDINVENTORY_ID = sdi.STANDARDINVENTORY_ID              join CONTRACTSTDINVENTORY csdi on csdic.CONTRACTSTDINVENTORY_ID = csdi.CONTRACTSTDINVENTORY_ID             where sdi.WEARERFUNCTION_ID = ?               and csdi.CONTRACTWEARERFUNCTION_ID = ? ";
        String sqlStatementSdiNotCsd = "select sdi.STANDARDINVENTORY_ID, -1, ";
        for (String columnName : sdiColumnList)
            sqlStatementSdiNotCsd += "sdi." + columnName + ",                      null as "
                    + ContractCompliancyHelper.synonimAsContract(columnName) + ", ";
        sqlStatementSdiNotCsd = ContractCompliancyHelper.removeLastCharSqlStatement(sqlStatementSdiNotCsd);

        sqlStatementSdiNotCsd += " ,(select max(cet.CONTRACTEMBTEMP_ID)                           from CONTRACTEMBTEMPCUST cet                          where cet.EMBLEMTEMPLATE_ID = sdi.EMBLEMTEMPLATE_ID) EMBTEMP_ID,                        null as C_EMBTEMP_                   from STANDARDINVENTORY sdi                  where sdi.WEARERFUNCTION_ID = ?                    and not exists (select 1                                     from CONTRACTSTDINVENTORY csd                                      join CONTRACTSTDINVENTORYCUST csdic on csdic.CONTRACTSTDINVENTORY_ID = csd.CONTRACTSTDINVENTORY_ID                                     where csdic.STANDARDINVENTORY_ID = sdi.STANDARDINVENTORY_ID                                      and csd.CONTRACTWEARERFUNCTION_ID = ?) ";

        // UNION also drops duplicate rows across the three parts.
        sqlStatement += " union " + sqlStatementSdiNotCsd;

        String sqlStatementCsdNotSdi = "select -1, csdi.CONTRACTSTDINVENTORY_ID, ";
        for (String columnName : sdiColumnList)
            sqlStatementCsdNotSdi += "           null,                                 csdi."
                    + columnName
                    + " as "
                    + ContractCompliancyHelper.synonimAsContract(columnName) + ", ";
        sqlStatementCsdNotSdi = ContractCompliancyHelper.removeLastCharSqlStatement(sqlStatementCsdNotSdi);

        sqlStatementCsdNotSdi += " ,           null as EMBTEMP_ID,                                     csdi.CONTRACTEMBTEMP_ID as C_EMBTEMP_                                from CONTRACTSTDINVENTORY csdi                               where csdi.CONTRACTWEARERFUNCTION_ID = ?                                 and not exists (select 1                                                  from STANDARDINVENTORY sdi                                                  join CONTRACTSTDINVENTORYCUST csdic on csdic.STANDARDINVENTORY_ID = sdi.STANDARDINVENTORY_ID                                                 where csdic.CONTRACTSTDINVENTORY_ID = csdi.CONTRACTSTDINVENTORY_ID                                                   and sdi.WEARERFUNCTION_ID = ?)";

        sqlStatement += " union " + sqlStatementCsdNotSdi;

        // Sorting by the second column groups rows by contract standard inventory ID, with -1 for
        // PO-only inventories first.
        sqlStatement += " order by 2 ";

        // EMBTEMP_ID is added to the column list only after the SQL has been built, so it is not
        // selected twice, yet the row loop reads it and its contract counterpart through the same
        // synonym lookup as the other columns.
        sdiColumnList.add("EMBTEMP_ID");
        for (Map<String, ContractCompliancyHelper.ContractPair> wf : wfList) {
            long wfID = (Long) wf.get(ContractCompliancyHelper.WEARERFUNCTION).getValue();
            long wfContractID = (Long) wf.get(ContractCompliancyHelper.WEARERFUNCTION).getContractValue();
            try {
                stmt = con.prepareStatement(sqlStatement);
                // Bind order follows the three parts: wearer function then contract ID for the
                // first two, contract ID then wearer function for the third.
                stmt.setLong(1, wfID);
                stmt.setLong(2, wfContractID);
                stmt.setLong(3, wfID);
                stmt.setLong(4, wfContractID);
                stmt.setLong(5, wfContractID);
                stmt.setLong(6, wfID);

                rs = stmt.executeQuery();
                // for each STDINV, retrieve symmetrical fields
                while (rs.next()) {
                    Map<String, ContractCompliancyHelper.ContractPair> sdiMap = new HashMap<>();
                    sdiMap.put(ContractCompliancyHelper.STANDARDINVENTORY, new ContractCompliancyHelper.ContractPair<>(rs.getLong(1), rs.getLong(2)));
                    ContractCompliancyHelper.linkToParentEntity(ContractCompliancyHelper.ComponentGroup.WF, sdiMap, wf);
                    for (String columnName : sdiColumnList) {
                        Object columnValue = ContractCompliancyHelper.castColumnValue(columnName, rs.getObject(columnName));
                        Object columnContractValue = ContractCompliancyHelper.castColumnValue(columnName, rs.getObject(ContractCompliancyHelper.synonimAsContract(columnName)));
                        sdiMap.put(columnName, new ContractCompliancyHelper.ContractPair<>(columnValue, columnContractValue));
                    }
                    sdiList.add(sdiMap);
                }
                DbUtils.close(rs, stmt);

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
        return sdiList;
    }

    /**
     * returns all fields of default wearer invenotry price lines (symmetric
     * price liens for PO and the contract)
     * 
     * @param sdiList
     *            list of standard inventories, obtained from
     *            collectCompliancyEntityStandardInventory
     * @return list of map with DefaultWearerInvPrice for PO and contract fields
     * @throws ServerArchipelException
     */
    public List<Map<String, ContractCompliancyHelper.ContractPair>> collectCompliancyEntityDefaultWearerInvPrice(List<Map<String, ContractCompliancyHelper.ContractPair>> sdiList) throws ServerArchipelException {

        List<Map<String, ContractCompliancyHelper.ContractPair>> dwipList = new ArrayList<>();
        List<String> dwipColumnList = getSymmetricContractColumns(ContractCompliancyHelper.Entity.DEFAULTWEARERINVPRICE);
        for (Map<String, ContractCompliancyHelper.ContractPair> sdi : sdiList) {
            Map<String, ContractCompliancyHelper.ContractPair> dwipMap = new HashMap<>();
            ContractCompliancyHelper.linkToParentEntityLine(ContractCompliancyHelper.ComponentGroup.WF, dwipMap, sdi);
            long sdiID = (Long) sdi.get(ContractCompliancyHelper.STANDARDINVENTORY).getValue();
            long sdiContractID = (Long) sdi.get(ContractCompliancyHelper.STANDARDINVENTORY).getContractValue();
            Map<String, List> columnMap = mapColumnToValueList(dwipColumnList,
                "from DEFAULTWEARERINVPRICE dwip where dwip.STANDARDINVENTORY_ID = ? order by dwip.STARTDATE", sdiID);
            Map<String, List> columnMapContract = mapColumnToValueList(dwipColumnList,
                "from CONTRACTDEFWEARINVPRICE cdwip where cdwip.CONTRACTSTDINVENTORY_ID = ? order by cdwip.STARTDATE",
                sdiContractID);

            for (String columnName : dwipColumnList) {
                dwipMap.put(columnName, new ContractCompliancyHelper.ContractPair<>(columnMap.get(columnName), columnMapContract.get(columnName)));
            }
            dwipList.add(dwipMap);
        }
        return dwipList;
    }

    /**
     * For each wearer function map, builds and runs an update that sets every column except the
     * WEARERFUNCTION key to its contract value. A null contract value is written as a literal
     * NULL; other values are bound as strings from toString, in the same map iteration that built
     * the placeholders, so bind order matches column order.
     */
    public void updateCompliancyForWearerFunction(List<Map<String, ContractCompliancyHelper.ContractPair>> wfList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int updatedRowCount = 0;
        try {
            for (Map<String, ContractCompliancyHelper.ContractPair> etMap : wfList) {

                String sqlUpdateStatement = "update WEARERFUNCTION et set ";
                List<String> contractValues = new ArrayList<>();
                // 1. define contract value
                long wfID = (Long) etMap.get(ContractCompliancyHelper.WEARERFUNCTION).getValue();
                for (Map.Entry<String, ContractCompliancyHelper.ContractPair> entry : etMap.entrySet()) {
                    if (!entry.getKey().equals(ContractCompliancyHelper.WEARERFUNCTION)) {
                        Object contractValue = entry.getValue().getContractValue();
                        sqlUpdateStatement += entry.getKey() + " = "
                                + (contractValue != null ? "? " : "null")
                                + " , ";
                        if (contractValue != null)
                            contractValues.add(contractValue.toString());
                    }
                }

                // 2. define where
                sqlUpdateStatement = ContractCompliancyHelper.removeLastCharSqlStatement(sqlUpdateStatement);
                sqlUpdateStatement += " where et.WEARERFUNCTION_ID = ? ";
                stmt = con.prepareStatement(sqlUpdateStatement);
                int index = 1;
                for (String contractValue : contractValues)
                    stmt.setString(index++, contractValue);
                // The wearer function ID is bound after the last contract value, matching the
                // trailing where clause.
                stmt.setLong(index, wfID);

                updatedRowCount = stmt.executeUpdate();
                DbUtils.close(stmt);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * remove CONTRACTWEARERFUNCCUST links where customer_id is one of customers of the contractwearerfunction PO-contract relation
     * 
     * @param contractID
     * @param customerID
     * @throws ServerArchipelException
     */
    public void removeContractCustomerWearerFunctions(long contractID, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String removeStatement = "delete from CONTRACTWEARERFUNCCUST    where CONTRACTWEARERFUNCTION_ID in          (select CONTRACTWEARERFUNCTION_ID from CONTRACTWEARERFUNCTION where CONTRACT_ID = ?)      and WEARERFUNCTION_ID in          (select WEARERFUNCTION_ID from WEARERFUNCTION where CUSTOMER_ID = ?)";
            stmt = con.prepareStatement(removeStatement);
            stmt.setLong(1, contractID);
            stmt.setLong(2, customerID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

}
