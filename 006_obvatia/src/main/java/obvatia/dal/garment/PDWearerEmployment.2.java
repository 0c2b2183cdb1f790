package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> {

	private PDWearerInventory pdWearerInventory;
	private PDWearerEmpPrice pdWearerEmpPrice;

	private PDCustomerGarmentDispenser pdCustomerGarmentDispenser;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void loadDetails(PersistentObject po, boolean wearerInventories) throws ServerArchipelException {

		WearerEmployment weareremployment = (WearerEmployment) po;

		// Load related objects
		genericLoadInfo(weareremployment.getDistributionPoint());
		genericLoadInfo(weareremployment.getDistributionPoint().getDepartment());

		if (weareremployment.getWearerFunction() != null) {
			genericLoadInfo(weareremployment.getWearerFunction());

			if (weareremployment.getWearerFunction().getSpecialMinimumGrade() != null)
				genericLoadInfo(weareremployment.getWearerFunction().getSpecialMinimumGrade());

			if (weareremployment.getWearerFunction().getSpecialMaximumGrade() != null)
				genericLoadInfo(weareremployment.getWearerFunction().getSpecialMaximumGrade());
		}

		if (weareremployment.getFlag() != null)
			genericLoadInfo(weareremployment.getFlag());

		if (weareremployment.getDeliveryPoint() != null)
			genericLoadInfo(weareremployment.getDeliveryPoint());

		if (weareremployment.getLocker() != null)
			genericLoadInfo(weareremployment.getLocker());

		if (weareremployment.getGarmentDispenser() != null)
			genericLoadInfo(weareremployment.getGarmentDispenser());

		if (wearerInventories) {
			weareremployment.setWearerInventories(pdWearerInventory.getInfoWearerInventory(weareremployment.getID()));
			weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(weareremployment.getID()));
			weareremployment.setDefaultPrices(genericLoadAll(weareremployment.getID(), WearerEmpPrice.class));
		}

		// Budget fields are filled only when the wearer garments budget module is active; if no
		// budget row comes back the object keeps its own values.
		if (hasWearerGarmentsBudget()) {
			WearerEmployment we = loadWEBudgetInfo(weareremployment.getID());
			if (we != null) {
				weareremployment.setActualBudget(we.getActualBudget());
				weareremployment.setReservedBudget(we.getReservedBudget());
				weareremployment.setAnnualBudgetIncrease(we.getAnnualBudgetIncrease());
				weareremployment.setAnnualBudgetDueDate(we.getAnnualBudgetDueDate());
			}
		}
	}

	private boolean hasWearerGarmentsBudget() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
	}

	/**
	 * Loads every employment of one wearer ordered by sequence number, with related objects,
	 * inventories and prices. Returns null when an exception was handled before the list was
	 * created.
	 */
	public ArrayList loadEveryting(long wearerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection(); // Get a database
																// connection
																// from the
																// Transaction
		PreparedStatement stmt = null;

		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = "SELECT WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, WEARERFUNCTION_ID, FLAG_ID, DELIVERYPOINT_ID, LOCKER_ID, "
										+ "GARMENTDISPENSER_ID, DISPENSECREDIT, FLAGSTARTDATE, SYSTEMUSER_ID, " +
										"TIMESTAMP, CARDNUMBER, GARMENTSBUDGETCHANGEDATE, EMBROIDERYLETTERINGLINE1, " +
										"EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3 " +
										"FROM WEAREREMPLOYMENT WHERE WEARER_ID = ? order by sequencenumber ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);

			rs = stmt.executeQuery();

			// The fetch size is only a capacity hint; the list grows as rows are read.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				long id = rs.getLong(1);
				WearerEmployment weareremployment = new WearerEmployment(id);

				weareremployment.setDbFlag('X');
				weareremployment.setWearer(new Wearer(rs.getLong(2)));
				weareremployment.setSequenceNumber(rs.getShort(3));

				weareremployment.setDistributionPoint(new DistributionPoint(rs.getLong(4)));

				// A zero ID, which getLong also returns for SQL NULL, is mapped to a null
				// reference for optional relations.
				if (rs.getLong(5) == 0)
					weareremployment.setWearerFunction(null);
				else
					weareremployment.setWearerFunction(new WearerFunction(rs.getLong(5)));

				if (rs.getLong(6) == 0)
					weareremployment.setFlag(null);
				else
					weareremployment.setFlag(new Flag(rs.getLong(6)));

				if (rs.getLong(7) == 0)
					weareremployment.setDeliveryPoint(null);
				else
					weareremployment.setDeliveryPoint(new DeliveryPoint(rs.getLong(7)));

				if (rs.getLong(8) == 0)
					weareremployment.setLocker(null);
				else
					weareremployment.setLocker(new Locker(rs.getLong(8)));

				if (rs.getLong(9) == 0) {
					weareremployment.setGarmentDispenser(null);
				} else {
					weareremployment.setGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
					// The previous dispenser is recorded so that actionsAfterStore can detect a
					// dispenser change.
					weareremployment.setPrevGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
				}

				weareremployment.setDispenseCredit(rs.getInt(10));

				Date date = rs.getDate(11);
				// wasNull is checked so that a missing flag start date stays null.
				if (rs.wasNull())
					weareremployment.setFlagStartDate(null);
				else
					weareremployment.setFlagStartDate(date);

				weareremployment.setSystemUserID(rs.getLong(12));
				weareremployment.setTimestamp(rs.getTimestamp(13));

				weareremployment.setCardNumber(rs.getString(14));
				// The previous card number is kept alongside the current one for change detection.
				weareremployment.setPrevCardNumber(rs.getString(14));

				weareremployment.setGarmentsBudgetChangeDate(rs.getDate(15));
				
				weareremployment.setEmbroideryLetteringLine1(rs.getString(16));
				weareremployment.setEmbroideryLetteringLine2(rs.getString(17));
				weareremployment.setEmbroideryLetteringLine3(rs.getString(18));


				// load related objects
				genericLoadInfo(weareremployment.getDistributionPoint());
				// The department of the distribution point is loaded after the distribution point
				// itself, since it is reached through it.
				genericLoadInfo(weareremployment.getDistributionPoint().getDepartment());

				if (weareremployment.getWearerFunction() != null)
					genericLoadInfo(weareremployment.getWearerFunction());

				if (weareremployment.getFlag() != null)
					genericLoadInfo(weareremployment.getFlag());

				if (weareremployment.getDeliveryPoint() != null)
					genericLoadInfo(weareremployment.getDeliveryPoint());

				if (weareremployment.getLocker() != null){
					genericLoadInfo(weareremployment.getLocker());
					
					// The locker's delivery point can only be loaded once the locker itself has
					// been loaded.
					if(weareremployment.getLocker().getDeliveryPoint() != null){
						genericLoadInfo(weareremployment.getLocker().getDeliveryPoint());
					}
				}

				if (weareremployment.getGarmentDispenser() != null)
					genericLoadInfo(weareremployment.getGarmentDispenser());

				// Load another objects
				weareremployment.setWearerInventories(genericLoadAll(weareremployment.getID(), WearerInventory.class));
				weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(weareremployment.getID()));
				weareremployment.setDefaultPrices(genericLoadAll(weareremployment.getID(), WearerEmpPrice.class));
				al.add(weareremployment);

			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public long create(PreparedStatement stmt, WearerEmployment po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, WearerEmployment po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Binds all columns in a fixed order shared by insert and update. On create the new ID is
	 * bound first and set on the object; on update the ID is bound last. Returns the new ID on
	 * create and 0 on update.
	 */
	public long createOrStore(PreparedStatement stmt, WearerEmployment po, long sysUserID, boolean createOperation) throws SQLException {

		long id = 0;
		WearerEmployment weareremployment = po;

		int idx = 1;

		if (createOperation) {
			try {
				// Failure to obtain a new ID is rethrown as an SQLException with a localized
				// message so callers only deal with SQLException.
				id = getTableNextID(Transaction.getConnection(), "WEAREREMPLOYMENT");
			}
			catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}

			stmt.setLong(idx++, id);
			po.setID(id);
		}

		stmt.setLong(idx++, weareremployment.getWearer().getID());
		stmt.setShort(idx++, weareremployment.getSequenceNumber());
		stmt.setLong(idx++, weareremployment.getDistributionPoint().getID());

		if (weareremployment.getWearerFunction() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(idx++, weareremployment.getWearerFunction().getID());

		if (weareremployment.getFlag() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(idx++, weareremployment.getFlag().getID());

		if (weareremployment.getDeliveryPoint() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(idx++, weareremployment.getDeliveryPoint().getID());

		if (weareremployment.getLocker() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(idx++, weareremployment.getLocker().getID());

		if (weareremployment.getGarmentDispenser() == null)
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(idx++, weareremployment.getGarmentDispenser().getID());

		stmt.setInt(idx++, weareremployment.getDispenseCredit());

		if (weareremployment.getFlagStartDate() == null)
			stmt.setNull(idx++, java.sql.Types.DATE);
		else
			stmt.setDate(idx++, weareremployment.getFlagStartDate());

		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

		stmt.setString(idx++, weareremployment.getCardNumber());

		stmt.setDate(idx++, weareremployment.getGarmentsBudgetChangeDate());

		stmt.setString(idx++, weareremployment.getEmbroideryLetteringLine1());
		stmt.setString(idx++, weareremployment.getEmbroideryLetteringLine2());
		stmt.setString(idx++, weareremployment.getEmbroideryLetteringLine3());


		// External locker and function subtype are written as NULL unless set with a positive ID.
		if (weareremployment.getExternalLocker() != null && weareremployment.getExternalLocker().getID() > 0)
			stmt.setLong(idx++, weareremployment.getExternalLocker().getID());
		else
			stmt.setNull(idx++, java.sql.Types.NUMERIC);


		if (weareremployment.getWearerFunctionSubtype() != null && weareremployment.getWearerFunctionSubtype().getID() > 0)
			stmt.setLong(idx++, weareremployment.getWearerFunctionSubtype().getID());
		else
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		
		// On update the row ID binds last, after every column, so it fills the WHERE placeholder
		// of the caller's update statement; the caller's SQL must list its columns in exactly this
		// bind order.
		if (!createOperation)
			stmt.setLong(idx++, po.getID());


		int rows = stmt.executeUpdate();

		// An update that matched no row is reported as an SQLException with vendor code 1403, so a
		// missing row surfaces as an error instead of passing silently.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		
		PreparedStatement stmtLink = null;

		try {
			// The link row is written with the same connection as the main statement, so both take
			// part in one transaction.
			if (createOperation) {
				// WEAREREMPLOYMENT_LINK
				stmtLink = stmt.getConnection().prepareStatement(
					"insert into weareremployment_link ( "
					+ "	weareremployment_link_id,"
					+ " 	weareremployment_id, "
					+ "	distributionpoint_link_id, "
					+ "	sequencenumber, "
					+ "	wearernumber, "
					+ "	wearername, "
					+ "	wearersearchname, "
					+ "	systemuser_id, "
					+ "	timestamp"
					+ ") values ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) "
				);

				createLink(stmtLink, weareremployment, sysUserID);
			}
			else {
				stmtLink = stmt.getConnection().prepareStatement(
					"update weareremployment_link "
					+ " set distributionpoint_link_id = ? , "
					+ "	  	sequencenumber = ? , "
					+ "     	wearernumber = ? , "
					+ "      	wearername = ? , "
					+ "      	wearersearchname = ? , "
					+ "      	SYSTEMUSER_ID = ? , "
					+ "     	TIMESTAMP = ?  "
					+ "	where weareremployment_id = ? "
				);

				storeLink(stmtLink, weareremployment, sysUserID);
			}
		}
		finally {
			DbUtils.close(stmtLink);
		}

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID) throws SQLException {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID) throws SQLException {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	protected void actionsAfterStore(WearerEmployment obj) throws ServerArchipelException {
		WearerEmployment wearerEmployment = obj;
		
		// Runs only when the garment dispenser changed: one side is set and either the other is
		// null or the IDs differ. Reassigning the same dispenser ID does nothing here.
		if ((wearerEmployment.getPrevGarmentDispenser() != null || wearerEmployment.getGarmentDispenser() != null)
				&& (wearerEmployment.getPrevGarmentDispenser() == null
						|| wearerEmployment.getGarmentDispenser() == null
						|| wearerEmployment.getPrevGarmentDispenser().getID() != wearerEmployment.getGarmentDispenser().getID())) {
			
			genericLoadInfo(wearerEmployment.getDistributionPoint());
			genericLoadInfo(wearerEmployment.getDistributionPoint().getDepartment());
			genericLoadInfo(wearerEmployment.getDistributionPoint().getDepartment().getCostCenter());
			
			// Garment dispenser types 5 and 6 use the standard interface
			boolean isGDStandardInterface = pdCustomerGarmentDispenser.existsCGDForCustomer(wearerEmployment.getWearer().getCustomer().getID(),
																															5)
						|| pdCustomerGarmentDispenser.existsCGDForCustomer(wearerEmployment.getWearer().getCustomer().getID(), 
																															6);

			// Removal from the previous dispenser is queued before the insert for the new one, so
			// a move between dispensers is recorded as disconnect then connect.
			if (wearerEmployment.getPrevGarmentDispenser() != null){
				// Remove the wearer from the previous garment dispenser
				genericLoadInfo(wearerEmployment.getPrevGarmentDispenser());
				setWearer(wearerEmployment.getWearer());
				
				createGDTransactionsRagOrDisconnectUniqueItems(wearerEmployment, !isGDStandardInterface);
				createGDTransactionsForDeleteOrDisconnect(wearerEmployment, !isGDStandardInterface);

				createGDTransactionsProductWearerInventory(wearerEmployment, !isGDStandardInterface);
			}
			if (wearerEmployment.getGarmentDispenser() != null){
				// Add the wearer to the new garment dispenser
				setWearer(wearerEmployment.getWearer());
				createGDTransactionsForInsert(wearerEmployment, !isGDStandardInterface);
				// The inventory transactions for the new dispenser take isGDStandardInterface,
				// while the other calls in this block take its negation.
				createGDTransactionsProductWearerInventory(wearerEmployment, isGDStandardInterface);
				createGDTransactionsIssueUniqueItems(wearerEmployment);
			}
			updatePersonalizedGarmentsWI(wearerEmployment);
		}
		
		// Child inventories and default prices are stored after the dispenser handling, so
		// personalized-garment flags set by updatePersonalizedGarmentsWI are persisted in the same
		// call.
		genericStoreAll(obj.getID(), wearerEmployment.getWearerInventories());
		genericStoreAll(wearerEmployment.getID(), wearerEmployment.getDefaultPrices());
	}

	private void updatePersonalizedGarmentsWI(WearerEmployment wearerEmployment) {
		
		// Dispenser removed: each garment becomes personalized for an employed wearer and
		// non-personalized for the pool dummy wearer.
		if (wearerEmployment.getPrevGarmentDispenser() != null && wearerEmployment.getGarmentDispenser() == null){
			if (wearerEmployment.getWearerInventories() != null){
				// Garment dispenser removed: the wearer's garments become personalized unless the wearer is the pool dummy.
				Iterator it = wearerEmployment.getWearerInventories().iterator();
				while (it.hasNext()){
					WearerInventory wi = (WearerInventory) it.next();
					wi.setPersonalizedGarment(!wearerEmployment.getWearer().isDummyForPool());		//only dummy Wearer has false, only employed Wearer (is not dummyforpool) has true.
					
					// Rows flagged for insert or delete keep their flag; any other row is marked
					// for update so the changed flag gets written.
					if (wi.getDbFlag() != 'I' && wi.getDbFlag() != 'D')
						wi.setDbFlag('U');
				}
			}
		}
		else if (wearerEmployment.getWearer() != null && wearerEmployment.getWearer().isDummyForPool() 
				&& wearerEmployment.getPrevGarmentDispenser() == null && wearerEmployment.getGarmentDispenser() != null){
			if (wearerEmployment.getWearerInventories() != null){
				// Pool wearer connected to a garment dispenser: its garments are not personalized.
				Iterator it = wearerEmployment.getWearerInventories().iterator();
				while (it.hasNext()){
					WearerInventory wi = (WearerInventory) it.next();
					wi.setPersonalizedGarment(false);		//false in the "else if" expression above (wearerEmployment.getWearer().isDummyForPool() == true).
					
					if (wi.getDbFlag() != 'I' && wi.getDbFlag() != 'D')
						wi.setDbFlag('U');
				}
			}
		}
	}

	public void storeLink(WearerEmployment wearerEmployment) throws ServerArchipelException {
		storeLink(Transaction.getConnection(), wearerEmployment, getSysUserID());
	}

	public void storeLink(Connection con, WearerEmployment wearerEmployment, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(
				"update weareremployment_link "
				+ " set distributionpoint_link_id = ? , "
				+ "	  	sequencenumber = ? , "
				+ "     	wearernumber = ? , "
				+ "      	wearername = ? , "
				+ "      	wearersearchname = ? , "
				+ "      	SYSTEMUSER_ID = ? , "
				+ "     	TIMESTAMP = ?  "
				+ "	where weareremployment_id = ? "
			);

			storeLink(stmt, wearerEmployment, sysUserID);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Updates the denormalized wearer number, name and search name in the link row. Closes the
	 * given statement itself, so it must not be reused afterwards.
	 */
	public void storeLink(PreparedStatement stmt, WearerEmployment wearerEmployment, long sysUserID) throws SQLException {
		stmt.setLong(1, wearerEmployment.getDistributionPoint().getID());
		stmt.setShort(2, wearerEmployment.getSequenceNumber());
		stmt.setLong(3, wearerEmployment.getWearer().getWearerNumber());
		stmt.setString(4, wearerEmployment.getWearer().getFullName());
		stmt.setString(5, wearerEmployment.getWearer().getSearchName());
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(8, wearerEmployment.getID());

		stmt.executeUpdate();
		stmt.close();
	}

	@Override
	protected void actionsAfterCreate(WearerEmployment obj) throws ServerArchipelException {
		WearerEmployment wearerEmployment = obj;
		// On create there is no previous dispenser, so only insert transactions are needed, always
		// with the same second argument.
		if (wearerEmployment.getGarmentDispenser() != null)
			createGDTransactionsForInsert(wearerEmployment, true);
		
		updatePersonalizedGarmentsWI(wearerEmployment);

		genericStoreAll(obj.getID(), wearerEmployment.getWearerInventories());
		genericStoreAll(wearerEmployment.getID(), wearerEmployment.getDefaultPrices());
	}

	/**
	 * Writes a budget transaction that brings the actual budget to the function's initial budget.
	 * Example: initial 500 and current 320 give an adjustment of 180. Without a wearer function
	 * both amounts are 0.
	 */
	public void storeGarmentBudgetTransaction(WearerEmployment obj) throws ServerArchipelException {
		WearerBudgetTransaction wbt = new WearerBudgetTransaction();
		if (obj.getWearerFunction() != null)
			genericLoadInfo(obj.getWearerFunction());

		long[] budget = getWearerActualBudget(obj.getID(), new java.sql.Date(System.currentTimeMillis()), new java.sql.Date(System.currentTimeMillis()));

		// Index 1 of the budget array holds the actual budget; when no budget could be read it
		// counts as 0.
		int prevActualBudget = budget != null ? (int) budget[1] : 0;

		wbt.setWearerEmployment(obj);
		wbt.setTransactionDate(new Date(new java.util.Date().getTime()));
		wbt.setBudgetAdjustment(obj.getWearerFunction() == null ? 0 : obj.getWearerFunction().getInitialWearerBudget() - prevActualBudget);
		wbt.setActualBudget(obj.getWearerFunction() == null ? 0 : obj.getWearerFunction().getInitialWearerBudget() - prevActualBudget);
		wbt.setReservedAdjustment(0);
		wbt.setActualReserved(0);
		wbt.setOrigin((byte) 1);

		if (obj.getWebUserID() > 0)
			wbt.setWebUser(new WEBUser(obj.getWebUserID()));

		genericCreate(wbt, true);
	}

	/**
	 * Creates a budget transaction that clears the actual budget of a quitting wearer.
	 * @param obj
	 * @param webUserID
	 * @throws ServerArchipelException
	 */
	public void storeGarmentBudgetTransactionForQuitWearer(WearerEmployment obj, long webUserID) throws ServerArchipelException {
		WearerBudgetTransaction wbt = new WearerBudgetTransaction();

		long[] budget = getWearerActualBudget(obj.getID(), new java.sql.Date(System.currentTimeMillis()), new java.sql.Date(System.currentTimeMillis()));

		int prevActualBudget = budget != null ? (int) budget[1] : 0;
		// Index 2 holds the reserved budget, which is carried over unchanged while the actual
		// budget drops to 0. Example: actual 250 gives an adjustment of -250.
		int prevReservedBudget = budget != null ? (int) budget[2] : 0;

		wbt.setWearerEmployment(obj);
		wbt.setTransactionDate(new Date(new java.util.Date().getTime()));
		wbt.setBudgetAdjustment(-prevActualBudget);
		wbt.setActualBudget(0);
		wbt.setReservedAdjustment(0);
		wbt.setActualReserved(prevReservedBudget);
		wbt.setOrigin((byte) 9);

		if (webUserID > 0)
			wbt.setWebUser(new WEBUser(webUserID));

		genericCreate(wbt, true);
	}

	/**
	 * Calls a database function returning a four-attribute struct and copies each attribute into a
	 * long. Returns null when there is no row or on any error, which is logged only, so callers
	 * must handle null.
	 */
	public long[] getWearerActualBudget(long wearerEmploymentID, java.sql.Date refDateMin, java.sql.Date refDateMax) {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long[] result = new long[4];
		try {
			String sqlStatement = "select getactualwearerbudget(?, ?, ?) from dual";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			stmt.setDate(2, refDateMin);
			stmt.setDate(3, refDateMax);
			rs = stmt.executeQuery();
			if (rs != null && rs.next()) {
				Struct jdbcStruct = (Struct) rs.getObject(1);
				Object[] obj = (jdbcStruct).getAttributes();
				// Attributes are parsed from their string form, so a null attribute raises an
				// exception and the whole result becomes null.
				result[0] = Long.parseLong(obj[0].toString());
				result[1] = Long.parseLong(obj[1].toString());
				result[2] = Long.parseLong(obj[2].toString());
				result[3] = Long.parseLong(obj[3].toString());
			}
			else
				result = null;
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			result = null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

}
