/*
 * Reads and writes wearer employment rows and their weareremployment_link companions, and records
 * garment dispenser transactions whenever an employment joins, leaves or changes a dispenser. The
 * parent PDPOChild drives the create, store, load and remove hooks: createOrStore binds the row
 * and then the link on one connection, loadJustInfo and loadDetails rebuild the object, and the
 * actionsAfter and actionsBefore hooks write dispenser transactions and store inventory lines and
 * prices. The transaction builders read the wearer from a session variable, so setWearer must run
 * before them. The other methods are queries that map columns by position into objects, DTOs or id
 * lists.
 */
package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerFunctionSubtype;
import obvatia.bl.scan.RaggedItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDDialogFlexFields;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.ABSModules;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.bl.garment.WearerInventory;
import java.sql.Struct;
import java.sql.Timestamp;
import java.util.Iterator;
import obvatia.bl.customer.Customer;
import obvatia.dto.DTOCode;
import obvatia.dto.garment.DTOWearerSmall;
import java.time.LocalDate;
import obvatia.bl.customer.Address;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmploymentSmall;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import java.util.List;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.exceptions.ExhaustedResultSetException;
import java.util.stream.Collectors;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.product.Product;
import obvatia.bl.scan.UniqueItemNonPool;
import java.time.LocalDateTime;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.ExtendedWearerInventorySearch;
import obvatia.bl.garment.ExtendedWearerSearch;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.util.ABSNumberUtils;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.id.ItemDispenseWearerEmploymentDTO;
import obvatia.dto.id.ItemDispenseWearerInventoryDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import java.util.HashSet;
import java.util.Set;
import obvatia.bl.garment.LockerTrackingIdLink;
import obvatia.dto.garment.DTOWearerEmployment;
import obvatia.dto.garment.DTOWearerInventorySmall;
import obvatia.dto.scan.DTOUniqueItemConvertItemsOwnedProp;

/**
 * Data access for wearer employments and their links.
 */
@Repository
public class PDWearerEmployment extends PDPOChild<WearerEmployment> {

	/**
	 * Used only by getInfoCollection, to load the department of each employment's distribution
	 * point after genericLoadInfo has filled the point itself; the other loaders call
	 * genericLoadInfo on the department instead.
	 */
	private PDDistributionPoint pdDistributionPoint;
	/**
	 * Gives the processing business unit for a customer and product. The rag/disconnect, issue and
	 * wearer-inventory transaction builders call it once per result row, so the transactions of
	 * one wearer can carry different business units depending on their product.
	 */
	private PDCustomerActivities pdCustomerActivities;
	/**
	 * Wearer inventory access. It loads inventory lines for loadDetails and
	 * loadWearerAndEmployments, modification lists for the extended search, the count of function
	 * products not yet added and the pool quantity check, and it books inventory lines for the
	 * import transactions.
	 */
	private PDWearerInventory pdWearerInventory;
	/**
	 * Supplies the actual price of an employment. Every loader that fills prices calls it together
	 * with genericLoadAll for the WearerEmpPrice rows, so the two values are always loaded
	 * together.
	 */
	private PDWearerEmpPrice pdWearerEmpPrice;
	/**
	 * Used only by loadRelatedInfo, as the last fallback when neither the wearer function nor the
	 * customer names a code label layout.
	 */
	private PDLabelLayout pdLabelLayout;
	/**
	 * Used only by the extended search, to give each search row the number of work orders of its
	 * wearer.
	 */
	private PDWorkOrder pdWorkOrder;
	/**
	 * Used only by createWearerEmploymentForLctTransaction, to choose the distribution point of
	 * the employment it creates.
	 */
	private PDCustomer pdCustomer;
	/**
	 * Looks up the product list entry that supplies the size definition and finishing method when
	 * the import transactions book a product on a wearer inventory.
	 */
	private PDProductListPerCustomer pdProductListPerCustomer;
	/**
	 * Used only by fillWearerEmplAndInvData, whose product list check accepts either the
	 * inventory's own size or the size id returned here.
	 */
	private PDSizeDefinition pdSizeDefinition;
	/**
	 * Loads the current dispenser in createGDTransactionsForInsert so that its code can be written
	 * on the transaction.
	 */
	private PDGarmentDispenser pdGarmentDispenser;
	/**
	 * Tells actionsAfterStore whether the wearer's customer has a customer dispenser of type 5 or
	 * 6. That answer flips the insert/connect and rag/disconnect choices made there.
	 */
	private PDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	/**
	 * Resolves the plant of the web user who made a change. This is the first step in choosing the
	 * business unit of an insert or connect transaction.
	 */
	private PDWEBUser pdWebUser;
	/**
	 * Gives the first business unit of a plant. When no web user plant applies, it loads the
	 * customer's default business unit instead.
	 */
	private PDBusinessUnit pdBusinessUnit;
	/**
	 * Loads the wearer's dialog flex fields in loadWearerAndEmployments, only when the flex fields
	 * module is active.
	 */
	private PDDialogFlexFields pdDialogFlexFields;
	/**
	 * Source of the module checks (wearer garments budget, flex fields). It also supplies the
	 * boolean setting that decides whether function subtypes are joined in the short employment
	 * list.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Link insert with nine placeholders, in the order createLink(PreparedStatement, ...) binds
	 * them: link id, employment id, distribution point link id, sequence number, wearer number,
	 * wearer name, search name, system user and timestamp.
	 */
	private static final String CREATELINK = "insert into weareremployment_link (   \tweareremployment_link_id,     weareremployment_id,      distributionpoint_link_id,      sequencenumber,      wearernumber,      wearername,      wearersearchname,      systemuser_id,      timestamp) \tvalues ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) ";
	/**
	 * Link update keyed by weareremployment_id, in the bind order of storeLink(PreparedStatement,
	 * ...): seven set values first, then the employment id as the eighth parameter.
	 */
	private static final String STORELINK = "update weareremployment_link  set distributionpoint_link_id = ? ,       \t\tsequencenumber = ? ,          wearernumber = ? ,           wearername = ? ,           wearersearchname = ? ,           SYSTEMUSER_ID = ? ,          TIMESTAMP = ?   \t\twhere weareremployment_id = ? ";

	/**
	 * Passes the insert, update and delete texts to PDPOChild, which prepares them and hands the
	 * statements to create, store and the remove hooks. The column order written here is the bind
	 * order createOrStore follows, so the texts and that method must change together.
	 */
	public PDWearerEmployment() {
		// The insert names twenty columns, matching the count passed to getParams, and starts with
		// the id. The update sets nineteen columns in the same order without the id, then binds
		// the id twentieth in its where clause.
		super("insert into WEAREREMPLOYMENT (weareremployment_id, wearer_id, sequencenumber, distributionpoint_id, wearerfunction_id, flag_id \t, deliverypoint_id, locker_id, garmentdispenser_id, dispensecredit, flagstartdate, systemuser_id \t, timestamp, cardnumber, garmentsbudgetchangedate , embroideryletteringline1, embroideryletteringline2, embroideryletteringline3, externallocker_id, wearerfunctionsubtype_id ) values ("
				+ getParams(20) + ")",
				"update WEAREREMPLOYMENT set wearer_id = ?, sequencenumber = ?, distributionpoint_id = ?, wearerfunction_id = ?,  \tflag_id = ?, deliverypoint_id = ?, locker_id = ?, garmentdispenser_id = ?, dispensecredit = ?, flagstartdate = ?,  \tsystemuser_id = ?, timestamp = ?, cardnumber = ?, garmentsbudgetchangedate = ?,   embroideryletteringline1 = ?, embroideryletteringline2 = ?, embroideryletteringline3 = ? , externallocker_id = ?, wearerfunctionsubtype_id = ?   where weareremployment_id = ? ",
				"delete from WEAREREMPLOYMENT where weareremployment_id = ?");
		// just the information
		LOAD = "select wearer_id, sequencenumber, distributionpoint_id, wearerfunction_id, flag_id \t"
				+ ", deliverypoint_id, locker_id, garmentdispenser_id, dispensecredit, flagstartdate, systemuser_id \t"
				+ ", timestamp, cardnumber, garmentsbudgetchangedate  , embroideryletteringline1, embroideryletteringline2, embroideryletteringline3, externallocker_id, wearerfunctionsubtype_id "
				+ "from WEAREREMPLOYMENT where weareremployment_id = ? ";
	}

	/**
	 * Returns the status stamped on every new dispenser transaction. It calls getSessionVariable
	 * with the key statusNewGD and a Status for type GD, code 10 as the default value. Any
	 * exception is only logged; the caller then receives null and creates the transaction without
	 * a status.
	 */
	private Status getStatusNewGD() {
		Status statusNewGD = null;
		try {
			// Java evaluates arguments before the call, so the default Status is built first. The
			// status cache lookup by type, code and session locale therefore runs on every call of
			// this method.
			statusNewGD = getSessionVariable("statusNewGD",
					new Status(appServerCache.getStatusID("GD", "10", getSession().getLocale())));
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return statusNewGD;
	}

	/**
	 * Loads the employments selected by the criteria, each joined to its distribution point's
	 * department so the department number, description and rent/sales setting come from the same
	 * row. References, prices and default prices are then loaded per row with further queries, so
	 * large result sets cost many round trips.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			// The fixed text already holds a WHERE with the two join conditions and no
			// placeholders. That is why extra criteria are appended with AND and bound from the
			// first parameter.
			String sqlStatement = (new StringBuilder("SELECT WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID")).append(
					", WEAREREMPLOYMENT.WEARER_ID, WEAREREMPLOYMENT.SEQUENCENUMBER, WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, WEAREREMPLOYMENT.WEARERFUNCTION_ID, WEAREREMPLOYMENT.FLAG_ID, WEAREREMPLOYMENT.DELIVERYPOINT_ID, WEAREREMPLOYMENT.LOCKER_ID, WEAREREMPLOYMENT.GARMENTDISPENSER_ID, WEAREREMPLOYMENT.DISPENSECREDIT, WEAREREMPLOYMENT.FLAGSTARTDATE, WEAREREMPLOYMENT.SYSTEMUSER_ID, WEAREREMPLOYMENT.TIMESTAMP, ").append(
					"DEPARTMENT.DEPARTMENTNUMBER, DEPARTMENT.DESCRIPTION, DEPARTMENT.ONLYRENTORSALESITEMS, WEAREREMPLOYMENT.CARDNUMBER, WEAREREMPLOYMENT.GARMENTSBUDGETCHANGEDATE, WEAREREMPLOYMENT.EMBROIDERYLETTERINGLINE1, WEAREREMPLOYMENT.EMBROIDERYLETTERINGLINE2, WEAREREMPLOYMENT.EMBROIDERYLETTERINGLINE3 ").append(
					"FROM WEAREREMPLOYMENT, DEPARTMENT, DISTRIBUTIONPOINT ").append(
					" WHERE WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and DISTRIBUTIONPOINT.DEPARTMENT_ID  = DEPARTMENT.DEPARTMENT_ID ").toString();

			// getSQLWhere renders the criteria as a where fragment and gives null when there is
			// nothing to add. The same null test then decides whether doBindVariables runs.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// rs.getFetchSize() only sets the starting capacity of the list; it does not limit how
			// many rows are read.
			al = new ArrayList(rs.getFetchSize());

			Date date = null;
			while (rs.next()) {
				long id = rs.getLong(1);
				WearerEmployment weareremployment = new WearerEmployment(id);
				weareremployment.setWearer(new Wearer(rs.getLong(2)));
				weareremployment.setSequenceNumber(rs.getShort(3));
				// Rows read from the database get db flag X, as in loadEveryting,
				// getInfoCollection and loadWearerAndEmployments, which sets them apart from
				// objects created in memory.
				weareremployment.setDbFlag('X');
				DistributionPoint dip = new DistributionPoint(rs.getLong(4));
				// ResultSet.getLong returns 0 for SQL NULL. Testing for 0 therefore treats a
				// missing reference and a stored 0 alike and leaves the reference null in both
				// cases.
				if (rs.getLong(5) == 0) {
					weareremployment.setWearerFunction(null);
				} else {
					weareremployment.setWearerFunction(new WearerFunction(rs.getLong(5)));
				}
				if (rs.getLong(6) == 0) {
					weareremployment.setFlag(null);
				} else {
					weareremployment.setFlag(new Flag(rs.getLong(6)));
				}
				if (rs.getLong(7) == 0) {
					weareremployment.setDeliveryPoint(null);
				} else {
					weareremployment.setDeliveryPoint(new DeliveryPoint(rs.getLong(7)));
				}
				if (rs.getLong(8) == 0) {
					weareremployment.setLocker(null);
				} else {
					weareremployment.setLocker(new Locker(rs.getLong(8)));
				}
				if (rs.getLong(9) == 0) {
					weareremployment.setGarmentDispenser(null);
				} else {
					// The dispenser is stored both as current and as previous value.
					// actionsAfterStore later compares the two to see whether the user added,
					// removed or replaced the dispenser.
					weareremployment.setGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
					weareremployment.setPrevGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
				}
				weareremployment.setDispenseCredit(rs.getInt(10));
				// getDate already returns null for SQL NULL; the wasNull branch gives the same
				// result explicitly.
				date = rs.getDate(11);
				if (rs.wasNull()) {
					weareremployment.setFlagStartDate(null);
				} else {
					weareremployment.setFlagStartDate(date);
				}
				weareremployment.setSystemUserID(rs.getLong(12));
				weareremployment.setTimestamp(rs.getTimestamp(13));
				// genericLoadInfo fills the distribution point. When that gives it a department,
				// the number, description and rent/sales flag read from this row are written onto
				// that department before the point is attached to the employment.
				genericLoadInfo(dip);
				Department dept = dip.getDepartment();
				if (dept != null) {
					dept.setNumber(rs.getLong(14));
					dept.setDescription(rs.getString(15));
					dept.setOnlyRentOrSalesItems(rs.getInt(16));
					dip.setDepartment(dept);
				}
				weareremployment.setDistributionPoint(dip);
				weareremployment.setCardNumber(rs.getString(17));
				// The card number is also kept as previous value, so
				// createGDTransactionsForDeleteOrDisconnect can report the number the old
				// dispenser knew even after the user edits it.
				weareremployment.setPrevCardNumber(rs.getString(17));
				weareremployment.setGarmentsBudgetChangeDate(rs.getDate(18));
				weareremployment.setEmbroideryLetteringLine1(rs.getString(19));
				weareremployment.setEmbroideryLetteringLine2(rs.getString(20));
				weareremployment.setEmbroideryLetteringLine3(rs.getString(21));
				// Related objects are loaded only after all columns of the row have been read, and
				// only for references that were present.
				if (weareremployment.getWearerFunction() != null) {
					genericLoadInfo(weareremployment.getWearerFunction());
				}
				if (weareremployment.getFlag() != null) {
					genericLoadInfo(weareremployment.getFlag());
				}
				if (weareremployment.getDeliveryPoint() != null) {
					genericLoadInfo(weareremployment.getDeliveryPoint());
				}
				if (weareremployment.getLocker() != null) {
					genericLoadInfo(weareremployment.getLocker());
				}
				if (weareremployment.getGarmentDispenser() != null) {
					genericLoadInfo(weareremployment.getGarmentDispenser());
				}
				// Each employment costs two more queries here: its actual price from
				// pdWearerEmpPrice, and all its default price rows through genericLoadAll.
				weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(weareremployment.getID()));
				weareremployment.setDefaultPrices(genericLoadAll(weareremployment.getID(), WearerEmpPrice.class));
				al.add(weareremployment);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Fills the given employment from its own table row only, in LOAD's column order, without
	 * touching related objects. When the id has no row it throws SQLException with vendor code
	 * 1403; load, loadWithoutWearerInventories and actionsBeforeRemovePO turn that into
	 * NoDataFoundException. Callers that need related objects follow up with loadDetails.
	 */
	public void loadJustInfo(PersistentObject po) throws ServerArchipelException, SQLException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(LOAD);
			// po must be a WearerEmployment whose id is already set; for any other
			// PersistentObject the cast fails with ClassCastException.
			WearerEmployment weareremployment = (WearerEmployment) po;
			stmt.setLong(1, weareremployment.getID());
			rs = stmt.executeQuery();

			if (rs.next() == false) {
				// An empty message and state with code 1403 mark the missing row; the callers
				// build their NoDataFoundException text from this code.
				throw new SQLException("", "", 1403);
			}
			// A running index follows LOAD's select order. A column added to LOAD must be read at
			// the same position here, which shifts every later read.
			int idx = 1;
			weareremployment.setWearer(new Wearer(rs.getLong(idx++)));
			weareremployment.setSequenceNumber(rs.getShort(idx++));
			weareremployment.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
			// Unlike getCollection, optional ids are tested with wasNull. A NULL column leaves the
			// reference as the object already had it, while a stored 0 creates a reference with id
			// 0.
			long id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				weareremployment.setWearerFunction(new WearerFunction(id));
			}
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				weareremployment.setFlag(new Flag(id));
			}
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				weareremployment.setDeliveryPoint(new DeliveryPoint(id));
			}
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				weareremployment.setLocker(new Locker(id));
			}
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				weareremployment.setGarmentDispenser(new GarmentDispenser(id));
				// Current and previous dispenser start equal. actionsAfterStore relies on this to
				// detect later changes, and actionsBeforeRemovePO relies on it to address the old
				// dispenser.
				weareremployment.setPrevGarmentDispenser(new GarmentDispenser(id));
			}
			// Dispense credit is read twice from the same column, as current and as previous
			// value, and the index moves on only after the second read. The card number below
			// follows the same pattern.
			weareremployment.setDispenseCredit(rs.getInt(idx));
			weareremployment.setPrevDispenseCredit(rs.getInt(idx++));

			Date date = rs.getDate(idx++);
			if (!rs.wasNull()) {
				weareremployment.setFlagStartDate(date);
			}
			weareremployment.setSystemUserID(rs.getLong(idx++));
			weareremployment.setTimestamp(rs.getTimestamp(idx++));
			weareremployment.setCardNumber(rs.getString(idx));
			weareremployment.setPrevCardNumber(rs.getString(idx++));
			weareremployment.setGarmentsBudgetChangeDate(rs.getDate(idx++));
			weareremployment.setEmbroideryLetteringLine1(rs.getString(idx++));
			weareremployment.setEmbroideryLetteringLine2(rs.getString(idx++));
			weareremployment.setEmbroideryLetteringLine3(rs.getString(idx++));
			// The external locker and function subtype are the last two LOAD columns. The final
			// read uses idx without increment because nothing follows it.
			id = rs.getLong(idx++);
			if (!rs.wasNull()) {
				weareremployment.setExternalLocker(new Locker(id));
			}
			id = rs.getLong(idx);
			if (!rs.wasNull()) {
				weareremployment.setWearerFunctionSubtype(new WearerFunctionSubtype(id));
			}
		} finally {
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Fills the link held by a ragged item from weareremployment_link, outer joined to its
	 * employment so that a link whose employment was deleted still loads. It returns without
	 * changes when the link id has no row. The first eight columns belong to the link; the
	 * employment columns begin at position 9.
	 */
	public void loadInfoLink(RaggedItem rag) throws SQLException, ServerArchipelException {
		String loadLink = "select WELINK.WEAREREMPLOYMENT_ID,\r\n" + "       WELINK.DISTRIBUTIONPOINT_LINK_ID,\r\n"
				+ "       WELINK.WEARERSEARCHNAME,\r\n" + "       WELINK.WEARERNAME,\r\n"
				+ "       WELINK.WEARERNUMBER,\r\n" + "       WELINK.SYSTEMUSER_ID,\r\n"
				+ "       WELINK.TIMESTAMP,\r\n" + "       WELINK.SEQUENCENUMBER,\r\n" + "       WEMP.WEARER_ID,\r\n"
				+ "       WEMP.SEQUENCENUMBER,\r\n" + "       WEMP.DISTRIBUTIONPOINT_ID,\r\n"
				+ "       WEMP.WEARERFUNCTION_ID,\r\n" + "       WEMP.FLAG_ID,\r\n"
				+ "       WEMP.DELIVERYPOINT_ID,\r\n" + "       WEMP.LOCKER_ID,\r\n"
				+ "       WEMP.GARMENTDISPENSER_ID,\r\n" + "       WEMP.DISPENSECREDIT,\r\n"
				+ "       WEMP.FLAGSTARTDATE,\r\n" + "       WEMP.SYSTEMUSER_ID,\r\n"
				+ "       WEMP.TIMESTAMP,\r\n" + "       WEMP.CARDNUMBER,\r\n"
				+ "       WEMP.GARMENTSBUDGETCHANGEDATE,\r\n" + "       WEMP.EMBROIDERYLETTERINGLINE1,\r\n"
				+ "       WEMP.EMBROIDERYLETTERINGLINE2,\r\n" + "       WEMP.EMBROIDERYLETTERINGLINE3,\r\n"
				+ "       WEMP.EXTERNALLOCKER_ID\r\n" + "  from WEAREREMPLOYMENT_LINK WELINK\r\n"
				+ "  left outer join WEAREREMPLOYMENT WEMP\r\n"
				+ "    on WEMP.WEAREREMPLOYMENT_ID = WELINK.WEAREREMPLOYMENT_ID\r\n"
				+ " where WELINK.WEAREREMPLOYMENT_LINK_ID = ? ";

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Transaction.getConnection();
			stmt = conn.prepareStatement(loadLink);
			// The link id comes from the ragged item, so its WearerEmploymentLink must already be
			// set with an id.
			stmt.setLong(1, rag.getWearerEmploymentLink().getID());
			rs = stmt.executeQuery();
			if (rs.next() == false) {
				return;
			}
			int index = 1;
			long id = rs.getLong(index++);
			// A null employment id is what removeLink leaves behind after the employment was
			// deleted. In that case the wearer data copied onto the link is used to build the
			// employment below.
			if(!rs.wasNull())
			{
			rag.getWearerEmploymentLink().setWearerEmployment(new WearerEmployment(id));
			}
			else
			{
				rag.getWearerEmploymentLink().setWearerEmployment(null);
			}
			id = rs.getLong(index++);
			if(!rs.wasNull())
			{
			rag.getWearerEmploymentLink().setDistributionPoint(new DistributionPointLink(id));
			}
			else
			{
				rag.getWearerEmploymentLink().setDistributionPoint(null);
			}
			rag.getWearerEmploymentLink().setWearerSearchName(rs.getString(index++));
			rag.getWearerEmploymentLink().setWearerName(rs.getString(index++));
			rag.getWearerEmploymentLink().setWearerNumber(rs.getLong(index++));
			rag.getWearerEmploymentLink().setSystemUserID(rs.getLong(index++));
			rag.getWearerEmploymentLink().setTimestamp(rs.getTimestamp(index++));
			// After the eight link columns index is 9, the first WEMP column, where
			// loadInfoWearerEmployment continues.
			rag.getWearerEmploymentLink().setSequenceNumber(rs.getLong(index++));
			// With an employment present, its own columns are copied. Without one,
			// loadInfoWearerEmploymentLink rebuilds a wearer from the number and names stored on
			// the link.
			if (rag.getWearerEmploymentLink().getWearerEmployment() != null) {
				loadInfoWearerEmployment(rs, rag, index);
			}
			else
			{
				loadInfoWearerEmploymentLink(rag);
			}
		}

		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Copies the WEMP columns of the link query, from the given index on, into the link's
	 * employment. References use wasNull, so absent ones stay unset on the fresh object. Unlike
	 * loadJustInfo it sets no previous values and no function subtype, because the link query
	 * selects neither.
	 */
	private void loadInfoWearerEmployment(ResultSet rs, RaggedItem rag, int index) throws SQLException {
		rag.getWearerEmploymentLink().getWearerEmployment().setWearer(new Wearer(rs.getLong(index++)));
		rag.getWearerEmploymentLink().getWearerEmployment().setSequenceNumber(rs.getShort(index++));
		rag.getWearerEmploymentLink().getWearerEmployment()
				.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
		long id = rs.getLong(index++);
		if (!rs.wasNull()) {
			rag.getWearerEmploymentLink().getWearerEmployment().setWearerFunction(new WearerFunction(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()) {
			rag.getWearerEmploymentLink().getWearerEmployment().setFlag(new Flag(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()) {
			rag.getWearerEmploymentLink().getWearerEmployment().setDeliveryPoint(new DeliveryPoint(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()) {
			rag.getWearerEmploymentLink().getWearerEmployment().setLocker(new Locker(id));
		}
		id = rs.getLong(index++);
		if (!rs.wasNull()) {
			rag.getWearerEmploymentLink().getWearerEmployment().setGarmentDispenser(new GarmentDispenser(id));
		}
		rag.getWearerEmploymentLink().getWearerEmployment().setDispenseCredit(rs.getInt(index++));
		Date date = rs.getDate(index++);
		if (!rs.wasNull()) {
			rag.getWearerEmploymentLink().getWearerEmployment().setFlagStartDate(date);
		}
		rag.getWearerEmploymentLink().getWearerEmployment().setSystemUserID(rs.getLong(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setTimestamp(rs.getTimestamp(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setCardNumber(rs.getString(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setGarmentsBudgetChangeDate(rs.getDate(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setEmbroideryLetteringLine1(rs.getString(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setEmbroideryLetteringLine2(rs.getString(index++));
		rag.getWearerEmploymentLink().getWearerEmployment().setEmbroideryLetteringLine3(rs.getString(index++));
		id = rs.getLong(index);
		if (!rs.wasNull()) {
			rag.getWearerEmploymentLink().getWearerEmployment().setExternalLocker(new Locker(id));
		}
	}

	/**
	 * Builds an employment and a wearer without ids for a link whose employment no longer exists.
	 * They carry only the wearer number, full name and search name saved on the link row.
	 */
	private void loadInfoWearerEmploymentLink(RaggedItem rag) {
		rag.getWearerEmploymentLink().setWearerEmployment(new WearerEmployment());
		rag.getWearerEmploymentLink().getWearerEmployment().setWearer(new Wearer());
		rag.getWearerEmploymentLink().getWearerEmployment().getWearer().setSearchName(rag.getWearerEmploymentLink().getWearerSearchName());
		rag.getWearerEmploymentLink().getWearerEmployment().getWearer().setWearerNumber(rag.getWearerEmploymentLink().getWearerNumber());
		rag.getWearerEmploymentLink().getWearerEmployment().getWearer().setFullName(rag.getWearerEmploymentLink().getWearerName());
	}

	/**
	 * Same as load, except that loadDetails is told to skip inventories, actual price and default
	 * prices.
	 */
	public void loadWithoutWearerInventories(PersistentObject po) throws ServerArchipelException {
		
		try {
			loadJustInfo(po);
		} catch (SQLException ndfex) {
			// The message puts a newline and the localized database error text before the vendor
			// code. For a missing row it reads: newline, that text, a space, 1403 and a period.
			throw new NoDataFoundException(
					'\n' + getResourceBundle().getString("msgDatabaseError") + ' ' + ndfex.getErrorCode() + '.',
					ndfex.getMessage(), ndfex);
		}
		loadDetails(po, false);
	}

	@Override
	public void load(WearerEmployment po) throws ServerArchipelException {
		try {
			loadJustInfo(po);
		} catch (SQLException ndfex) {
			throw new NoDataFoundException(
					'\n' + getResourceBundle().getString("msgDatabaseError") + ' ' + ndfex.getErrorCode() + '.',
					ndfex.getMessage(), ndfex);
		}
		loadDetails(po, true);
	}

	/**
	 * Loads the related objects of an employment already filled by loadJustInfo. The distribution
	 * point and its department are loaded unconditionally, so both must exist; the other
	 * references load only when present. wearerInventories true also loads inventory lines and
	 * prices, and the budget fields are added when the garments budget module is active.
	 */
	public void loadDetails(PersistentObject po, boolean wearerInventories) throws ServerArchipelException {

		WearerEmployment weareremployment = (WearerEmployment) po;

		// Load related objects
		genericLoadInfo(weareremployment.getDistributionPoint());
		// The department object comes from the distribution point loaded just before, so this line
		// needs that load to have set it.
		genericLoadInfo(weareremployment.getDistributionPoint().getDepartment());

		if (weareremployment.getWearerFunction() != null) {
			genericLoadInfo(weareremployment.getWearerFunction());

			// The special minimum and maximum grades only become available after the function
			// itself has been loaded above.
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
			// Inventory lines come from pdWearerInventory.getInfoWearerInventory here, whereas
			// loadEveryting loads them with genericLoadAll.
			weareremployment.setWearerInventories(pdWearerInventory.getInfoWearerInventory(weareremployment.getID()));
			weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(weareremployment.getID()));
			weareremployment.setDefaultPrices(genericLoadAll(weareremployment.getID(), WearerEmpPrice.class));
		}

		if (hasWearerGarmentsBudget()) {
			// loadWEBudgetInfo yields null when the employment has no function or its wearer is
			// not active today. The budget fields of the object then keep their values.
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
		// True when the wearer garments budget module is enabled in the system settings.
		// getInfoCollection and loadDetails check it before every budget query.
		return systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
	}

	/**
	 * Loads every employment of one wearer in sequence order, with all references, the locker's
	 * delivery point, all inventory rows, the actual price and the default prices. Each employment
	 * triggers several further queries, so this is the heaviest loader in the class.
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
			// The column list matches LOAD except that the external locker and function subtype
			// are not selected, so those two stay unset on the objects built here.
			String sqlStatement = "SELECT WEAREREMPLOYMENT_ID, WEARER_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, WEARERFUNCTION_ID, FLAG_ID, DELIVERYPOINT_ID, LOCKER_ID, "
										+ "GARMENTDISPENSER_ID, DISPENSECREDIT, FLAGSTARTDATE, SYSTEMUSER_ID, " +
										"TIMESTAMP, CARDNUMBER, GARMENTSBUDGETCHANGEDATE, EMBROIDERYLETTERINGLINE1, " +
										"EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3 " +
										"FROM WEAREREMPLOYMENT WHERE WEARER_ID = ? order by sequencenumber ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				long id = rs.getLong(1);
				WearerEmployment weareremployment = new WearerEmployment(id);

				weareremployment.setDbFlag('X');
				weareremployment.setWearer(new Wearer(rs.getLong(2)));
				weareremployment.setSequenceNumber(rs.getShort(3));

				// Every employment has a distribution point, so this id is used without a null
				// test and the point is loaded below unconditionally.
				weareremployment.setDistributionPoint(new DistributionPoint(rs.getLong(4)));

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

				// The dispenser block differs from the others because it also records the previous
				// dispenser for change detection.
				if (rs.getLong(9) == 0) {
					weareremployment.setGarmentDispenser(null);
				} else {
					weareremployment.setGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
					weareremployment.setPrevGarmentDispenser(new GarmentDispenser(rs.getLong(9)));
				}

				weareremployment.setDispenseCredit(rs.getInt(10));

				Date date = rs.getDate(11);
				if (rs.wasNull())
					weareremployment.setFlagStartDate(null);
				else
					weareremployment.setFlagStartDate(date);

				weareremployment.setSystemUserID(rs.getLong(12));
				weareremployment.setTimestamp(rs.getTimestamp(13));

				weareremployment.setCardNumber(rs.getString(14));
				weareremployment.setPrevCardNumber(rs.getString(14));

				weareremployment.setGarmentsBudgetChangeDate(rs.getDate(15));
				
				weareremployment.setEmbroideryLetteringLine1(rs.getString(16));
				weareremployment.setEmbroideryLetteringLine2(rs.getString(17));
				weareremployment.setEmbroideryLetteringLine3(rs.getString(18));


				// load related objects
				genericLoadInfo(weareremployment.getDistributionPoint());
				genericLoadInfo(weareremployment.getDistributionPoint().getDepartment());

				if (weareremployment.getWearerFunction() != null)
					genericLoadInfo(weareremployment.getWearerFunction());

				if (weareremployment.getFlag() != null)
					genericLoadInfo(weareremployment.getFlag());

				if (weareremployment.getDeliveryPoint() != null)
					genericLoadInfo(weareremployment.getDeliveryPoint());

				// The locker's delivery point is only known once the locker itself has been
				// loaded, hence the nested load.
				if (weareremployment.getLocker() != null){
					genericLoadInfo(weareremployment.getLocker());
					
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

	/**
	 * Insert hook called by PDPOChild with the prepared insert statement. The new id is returned
	 * and also set on po.
	 */
	@Override
	public long create(PreparedStatement stmt, WearerEmployment po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * Update hook called by PDPOChild with the prepared update statement; the link row is updated
	 * as well.
	 */
	@Override
	public void store(PreparedStatement stmt, WearerEmployment po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Binds one employment to the parent's insert or update statement, executes it, then writes
	 * the link row on the same connection. On insert the id comes from getTableNextID and is set
	 * on po before binding. On update the id is bound last, and zero affected rows raise
	 * SQLException code 1403. Returns the new id on insert and 0 on update.
	 */
	public long createOrStore(PreparedStatement stmt, WearerEmployment po, long sysUserID, boolean createOperation) throws SQLException {

		long id = 0;
		WearerEmployment weareremployment = po;

		int idx = 1;

		if (createOperation) {
			try {
				// The id is fetched first so the link insert below can reuse it. Any failure is
				// rethrown as SQLException carrying the localized message and the cause.
				id = getTableNextID(Transaction.getConnection(), "WEAREREMPLOYMENT");
			}
			catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}

			stmt.setLong(idx++, id);
			// Setting the id here is what lets createLink bind it as both link id and employment
			// id.
			po.setID(id);
		}

		// Wearer and distribution point are mandatory columns bound without a null test, so both
		// must be set before create or store.
		stmt.setLong(idx++, weareremployment.getWearer().getID());
		stmt.setShort(idx++, weareremployment.getSequenceNumber());
		stmt.setLong(idx++, weareremployment.getDistributionPoint().getID());

		// Each optional reference is written as NUMERIC NULL when absent, keeping the parameter
		// order of the parent's insert and update texts.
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

		// The credit is a primitive and is always written, so 0 is stored when no credit was set.
		stmt.setInt(idx++, weareremployment.getDispenseCredit());

		if (weareremployment.getFlagStartDate() == null)
			stmt.setNull(idx++, java.sql.Types.DATE);
		else
			stmt.setDate(idx++, weareremployment.getFlagStartDate());

		// The user id passed in and a fresh timestamp are written on every insert and update,
		// whatever the object held.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

		stmt.setString(idx++, weareremployment.getCardNumber());

		stmt.setDate(idx++, weareremployment.getGarmentsBudgetChangeDate());

		stmt.setString(idx++, weareremployment.getEmbroideryLetteringLine1());
		stmt.setString(idx++, weareremployment.getEmbroideryLetteringLine2());
		stmt.setString(idx++, weareremployment.getEmbroideryLetteringLine3());


		// External locker and function subtype are written only for positive ids; an object with
		// id 0 or -1 is stored as NULL.
		if (weareremployment.getExternalLocker() != null && weareremployment.getExternalLocker().getID() > 0)
			stmt.setLong(idx++, weareremployment.getExternalLocker().getID());
		else
			stmt.setNull(idx++, java.sql.Types.NUMERIC);


		if (weareremployment.getWearerFunctionSubtype() != null && weareremployment.getWearerFunctionSubtype().getID() > 0)
			stmt.setLong(idx++, weareremployment.getWearerFunctionSubtype().getID());
		else
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		
		// On update the id goes into the twentieth parameter, the where clause of the parent's
		// update text.
		if (!createOperation)
			stmt.setLong(idx++, po.getID());


		int rows = stmt.executeUpdate();

		// An update that changes no row reports vendor code 1403, the same code loadJustInfo uses
		// for a missing row.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		
		PreparedStatement stmtLink = null;

		try {
			// The link statements are prepared on the employment statement's own connection, so
			// the link write belongs to the same transaction as the row itself.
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

				// createLink executes and closes stmtLink, and the finally block closes it again.
				// In JDBC, closing an already closed statement has no effect.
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

				// The link update finds its row by weareremployment_id, so a link whose employment
				// id was cleared by removeLink is not touched.
				storeLink(stmtLink, weareremployment, sysUserID);
			}
		}
		finally {
			DbUtils.close(stmtLink);
		}

		return id;
	}

	/**
	 * Variant of create called with the parent wearer's id; like create, it delegates to
	 * createOrStore.
	 */
	@Override
	public long create(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID) throws SQLException {
		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * Variant of store called with the parent wearer's id; like store, it delegates to
	 * createOrStore.
	 */
	@Override
	public void store(PreparedStatement stmt, long wearerID, WearerEmployment po, long sysUserID) throws SQLException {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Runs after an update. When the dispenser was added, removed or replaced, it writes
	 * transactions for leaving the previous dispenser and joining the new one, and adjusts the
	 * personalized flag of the inventory lines. In every case it then stores the inventory lines
	 * and the default prices.
	 */
	@Override
	protected void actionsAfterStore(WearerEmployment obj) throws ServerArchipelException {
		WearerEmployment wearerEmployment = obj;
		
		// True when at least one of the two dispensers is set and they differ. Example: previous 7
		// and new null gives true; previous null and new 9 gives true; 7 and 9 gives true; 7 and 7
		// gives false; both null gives false.
		if ((wearerEmployment.getPrevGarmentDispenser() != null || wearerEmployment.getGarmentDispenser() != null)
				&& (wearerEmployment.getPrevGarmentDispenser() == null
						|| wearerEmployment.getGarmentDispenser() == null
						|| wearerEmployment.getPrevGarmentDispenser().getID() != wearerEmployment.getGarmentDispenser().getID())) {
			
			// Department and cost center are loaded because the transaction builders copy the
			// department number and the cost center code.
			genericLoadInfo(wearerEmployment.getDistributionPoint());
			genericLoadInfo(wearerEmployment.getDistributionPoint().getDepartment());
			genericLoadInfo(wearerEmployment.getDistributionPoint().getDepartment().getCostCenter());
			
			// Garment dispenser types 5 and 6 use the standard interface
			boolean isGDStandardInterface = pdCustomerGarmentDispenser.existsCGDForCustomer(wearerEmployment.getWearer().getCustomer().getID(),
																															5)
						|| pdCustomerGarmentDispenser.existsCGDForCustomer(wearerEmployment.getWearer().getCustomer().getID(), 
																															6);

			// The negated isGDStandardInterface is passed below. For customers with a type 5 or 6
			// customer dispenser, the unique items get type 23, the wearer type 13, and the
			// product lines type 50 with the new dispenser's code. Otherwise they get 22, 12, and
			// 52 with the previous dispenser's code.
			if (wearerEmployment.getPrevGarmentDispenser() != null){
				// Remove the wearer from the previous garment dispenser
				genericLoadInfo(wearerEmployment.getPrevGarmentDispenser());
				// setWearer puts the wearer in the session.
				// createGDTransactionsForDeleteOrDisconnect reads it only from there, so this call
				// has to come first.
				setWearer(wearerEmployment.getWearer());
				
				createGDTransactionsRagOrDisconnectUniqueItems(wearerEmployment, !isGDStandardInterface);
				createGDTransactionsForDeleteOrDisconnect(wearerEmployment, !isGDStandardInterface);

				createGDTransactionsProductWearerInventory(wearerEmployment, !isGDStandardInterface);
			}
			if (wearerEmployment.getGarmentDispenser() != null){
				// Add the wearer to the new garment dispenser
				setWearer(wearerEmployment.getWearer());
				// For customers with a type 5 or 6 customer dispenser this writes a connect (type
				// 14), and the product lines use type 52 with the previous code. Otherwise it
				// writes an insert (type 10), and the product lines use type 50 with the new code.
				// Issue transactions (type 20) follow for every unique item the wearer holds.
				createGDTransactionsForInsert(wearerEmployment, !isGDStandardInterface);
				createGDTransactionsProductWearerInventory(wearerEmployment, isGDStandardInterface);
				createGDTransactionsIssueUniqueItems(wearerEmployment);
			}
			// The personalized flags are changed before genericStoreAll below, so the modified
			// inventory lines are written by this same store.
			updatePersonalizedGarmentsWI(wearerEmployment);
		}
		
		// Inventory lines and default prices are written on every store, whether the dispenser
		// changed or not.
		genericStoreAll(obj.getID(), wearerEmployment.getWearerInventories());
		genericStoreAll(wearerEmployment.getID(), wearerEmployment.getDefaultPrices());
	}

	private void updatePersonalizedGarmentsWI(WearerEmployment wearerEmployment) {
		
		// Removal case: a previous dispenser existed and none is set now. A missing inventory list
		// is left alone.
		if (wearerEmployment.getPrevGarmentDispenser() != null && wearerEmployment.getGarmentDispenser() == null){
			if (wearerEmployment.getWearerInventories() != null){
				// Garment dispenser removed: the wearer's garments become personalized unless the wearer is the pool dummy.
				Iterator it = wearerEmployment.getWearerInventories().iterator();
				while (it.hasNext()){
					WearerInventory wi = (WearerInventory) it.next();
					wi.setPersonalizedGarment(!wearerEmployment.getWearer().isDummyForPool());		//only dummy Wearer has false, only employed Wearer (is not dummyforpool) has true.
					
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

	/**
	 * Convenience form that updates the link on the current transaction connection with the
	 * session user.
	 */
	public void storeLink(WearerEmployment wearerEmployment) throws ServerArchipelException {
		storeLink(Transaction.getConnection(), wearerEmployment, getSysUserID());
	}

	/**
	 * Prepares the link update on the given connection and delegates the binding. Exceptions are
	 * passed to ExceptionHandlerServer.handle, and the statement is closed in finally.
	 */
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
	 * Binds and runs the link update for one employment, then closes the statement. The
	 * distribution point's own id goes into distributionpoint_link_id. Wearer number, full name
	 * and search name are copied from the employment's wearer, so that wearer must be loaded or
	 * the link gets empty values.
	 */
	public void storeLink(PreparedStatement stmt, WearerEmployment wearerEmployment, long sysUserID) throws SQLException {
		stmt.setLong(1, wearerEmployment.getDistributionPoint().getID());
		stmt.setShort(2, wearerEmployment.getSequenceNumber());
		stmt.setLong(3, wearerEmployment.getWearer().getWearerNumber());
		stmt.setString(4, wearerEmployment.getWearer().getFullName());
		stmt.setString(5, wearerEmployment.getWearer().getSearchName());
		stmt.setLong(6, sysUserID);
		stmt.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
		// The employment id is the key of the update. A link created by createLink carries the
		// same value, so exactly that link is changed.
		stmt.setLong(8, wearerEmployment.getID());

		stmt.executeUpdate();
		stmt.close();
	}

	/**
	 * Runs after an insert. A new employment with a dispenser gets an insert transaction (type 10,
	 * since insert is true), and the personalized flags are adjusted. Inventory lines and default
	 * prices are then stored under the new id, which createOrStore has already set on the object.
	 */
	@Override
	protected void actionsAfterCreate(WearerEmployment obj) throws ServerArchipelException {
		WearerEmployment wearerEmployment = obj;
		if (wearerEmployment.getGarmentDispenser() != null)
			createGDTransactionsForInsert(wearerEmployment, true);
		
		updatePersonalizedGarmentsWI(wearerEmployment);

		genericStoreAll(obj.getID(), wearerEmployment.getWearerInventories());
		genericStoreAll(wearerEmployment.getID(), wearerEmployment.getDefaultPrices());
	}

	/**
	 * Writes a budget transaction of origin 1 for the employment, dated today. Both the adjustment
	 * and the new actual budget are set to the function's initial wearer budget minus the actual
	 * budget read now; without a function both are 0. Example: initial 500 and current 120 give
	 * 380 in both fields.
	 */
	public void storeGarmentBudgetTransaction(WearerEmployment obj) throws ServerArchipelException {
		WearerBudgetTransaction wbt = new WearerBudgetTransaction();
		if (obj.getWearerFunction() != null)
			genericLoadInfo(obj.getWearerFunction());

		// getWearerActualBudget returns four values or null. budget[1] is taken as the current
		// actual budget, and 0 is used when the lookup failed.
		long[] budget = getWearerActualBudget(obj.getID(), new java.sql.Date(System.currentTimeMillis()), new java.sql.Date(System.currentTimeMillis()));

		int prevActualBudget = budget != null ? (int) budget[1] : 0;

		wbt.setWearerEmployment(obj);
		wbt.setTransactionDate(new Date(new java.util.Date().getTime()));
		wbt.setBudgetAdjustment(obj.getWearerFunction() == null ? 0 : obj.getWearerFunction().getInitialWearerBudget() - prevActualBudget);
		wbt.setActualBudget(obj.getWearerFunction() == null ? 0 : obj.getWearerFunction().getInitialWearerBudget() - prevActualBudget);
		wbt.setReservedAdjustment(0);
		wbt.setActualReserved(0);
		wbt.setOrigin((byte) 1);

		// A web user is attached only when the employment carries a positive web user id.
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

		// Example: a current actual budget of 120 with 30 reserved gives adjustment -120, actual 0
		// and reserved 30, with origin 9. A failed lookup gives zeros in every field.
		long[] budget = getWearerActualBudget(obj.getID(), new java.sql.Date(System.currentTimeMillis()), new java.sql.Date(System.currentTimeMillis()));

		int prevActualBudget = budget != null ? (int) budget[1] : 0;
		int prevReservedBudget = budget != null ? (int) budget[2] : 0;

		wbt.setWearerEmployment(obj);
		wbt.setTransactionDate(new Date(new java.util.Date().getTime()));
		wbt.setBudgetAdjustment(-prevActualBudget);
		wbt.setActualBudget(0);
		wbt.setReservedAdjustment(0);
		wbt.setActualReserved(prevReservedBudget);
		wbt.setOrigin((byte) 9);

		// The web user comes from the argument here, not from the employment as in
		// storeGarmentBudgetTransaction.
		if (webUserID > 0)
			wbt.setWebUser(new WEBUser(webUserID));

		genericCreate(wbt, true);
	}

	/**
	 * Calls the database function getactualwearerbudget for the employment and the two reference
	 * dates, and copies the four attributes of the structured value it returns into a long array.
	 * Returns null when no row comes back or anything fails, with the error only logged. An
	 * attribute that is null or not a whole number makes toString or Long.parseLong fail, which
	 * also yields null.
	 */
	public long[] getWearerActualBudget(long wearerEmploymentID, java.sql.Date refDateMin, java.sql.Date refDateMax) {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long[] result = new long[4];
		try {
			// The function is selected from dual, so the query returns exactly one row with one
			// structured column.
			String sqlStatement = "select getactualwearerbudget(?, ?, ?) from dual";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentID);
			stmt.setDate(2, refDateMin);
			stmt.setDate(3, refDateMax);
			rs = stmt.executeQuery();
			if (rs != null && rs.next()) {
				// The object-typed result is read as java.sql.Struct, whose getAttributes returns
				// the fields in declaration order.
				Struct jdbcStruct = (Struct) rs.getObject(1);
				Object[] obj = (jdbcStruct).getAttributes();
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

	/**
	 * Convenience form that inserts the link on the current transaction connection with the
	 * session user.
	 */
	public void createLink(WearerEmployment wearerEmployment) throws ServerArchipelException {
		createLink(Transaction.getConnection(), wearerEmployment,
				getSysUserID()
		);
	}

	/**
	 * Prepares the link insert on the given connection and delegates the binding. Exceptions are
	 * passed to ExceptionHandlerServer.handle, and the statement is closed in finally.
	 */
	public void createLink(Connection con, WearerEmployment wearerEmployment, long sysUserID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("insert into weareremployment_link ("
				+"   \tweareremployment_link_id,  "
				+"   weareremployment_id,   "
				+"   distributionpoint_link_id,   "
				+"   sequencenumber,   "
				+"   wearernumber,   "
				+"   wearername,   "
				+"   wearersearchname,   "
				+"   systemuser_id,   "
				+"   timestamp) "
				+"\tvalues ( ? , ? , ? , ? , ? , ? , ? , ? , ? ) ");
			createLink(stmt, wearerEmployment, sysUserID);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Binds the nine link columns, executes, and closes the statement. The employment id fills
	 * both the link id and the employment id, so a link created here has the same number as its
	 * employment. getWearerEmploymentForWorkOrder and the outstanding work order filter of the
	 * extended search join a link id to an employment id and depend on this.
	 */
	public void createLink(PreparedStatement stmt, WearerEmployment wearerEmployment, long sysUserID) throws SQLException
	{
			int parameterIndex = 1;
			stmt.setLong(parameterIndex++, wearerEmployment.getID());
			stmt.setLong(parameterIndex++, wearerEmployment.getID());
			// The distribution point's own id is stored as the distribution point link id.
			stmt.setLong(parameterIndex++, wearerEmployment.getDistributionPoint().getID());
			stmt.setShort(parameterIndex++, wearerEmployment.getSequenceNumber());
			stmt.setLong(parameterIndex++, wearerEmployment.getWearer().getWearerNumber());
			stmt.setString(parameterIndex++, wearerEmployment.getWearer().getFullName());
			stmt.setString(parameterIndex++, wearerEmployment.getWearer().getSearchName());
			stmt.setLong(parameterIndex++, sysUserID);
			stmt.setTimestamp(parameterIndex++, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
			stmt.close();
	}

    /**
     * Short form without the main customer delivery point and without a customer.
     */
    public ArrayList getInfoCollection(long wearerID) throws ServerArchipelException {
        return getInfoCollection(wearerID, false);
    }

    /**
     * Wraps the id in a new Wearer and passes a null customer, so every employment's wearer ends
     * up with no customer set.
     */
    public ArrayList getInfoCollection(long wearerID, boolean loadMainCustDP) throws ServerArchipelException {
        return getInfoCollection(new Wearer(wearerID), loadMainCustDP, null);
    }

    /**
     * Loads every employment of the wearer in sequence order with references and prices, budget
     * data when enabled, and optionally the main customer delivery point. All employments share
     * the given Wearer object, and customer is assigned to it on each row, so a null argument
     * clears any customer it had.
     */
    public ArrayList getInfoCollection(Wearer wearer, boolean loadMainCustDP, Customer customer) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "SELECT WEAREREMPLOYMENT_ID, SEQUENCENUMBER, DISTRIBUTIONPOINT_ID, WEARERFUNCTION_ID, "
                    + "FLAG_ID, DELIVERYPOINT_ID, LOCKER_ID, GARMENTDISPENSER_ID, DISPENSECREDIT, FLAGSTARTDATE, "
                    + "SYSTEMUSER_ID, TIMESTAMP, CARDNUMBER, GARMENTSBUDGETCHANGEDATE, EMBROIDERYLETTERINGLINE1, "
                    + "EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, EXTERNALLOCKER_ID, "
                    + "WEARERFUNCTIONSUBTYPE_ID FROM WEAREREMPLOYMENT WHERE WEARER_ID = ? order by sequencenumber ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearer.getID());
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            // idVar only holds the external locker id between the read and the wasNull test.
            long idVar = -1;
            while (rs.next()) {
                int index = 1;
                long id = rs.getLong(index++);
                WearerEmployment weareremployment = new WearerEmployment(id);
                weareremployment.setDbFlag('X');
                wearer.setCustomer(customer);
                weareremployment.setSequenceNumber(rs.getShort(index++));
                // The distribution point id is mandatory and is read without a null test.
                DistributionPoint dip = new DistributionPoint(rs.getLong(index++));
                weareremployment.setDistributionPoint(dip);
                // A zero id counts as absent here. getLong was called without the increment, so
                // the absent branch advances index itself and the present branch reads the column
                // again with index++.
                if (rs.getLong(index) == 0) {
                    weareremployment.setWearerFunction(null);
                    index++;
                } else
                    weareremployment.setWearerFunction(new WearerFunction(rs.getLong(index++)));
                if (rs.getLong(index) == 0) {
                    weareremployment.setFlag(null);
                    index++;
                } else
                    weareremployment.setFlag(new Flag(rs.getLong(index++)));
                if (rs.getLong(index) == 0) {
                    weareremployment.setDeliveryPoint(null);
                    index++;
                } else
                    weareremployment.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                if (rs.getLong(index) == 0) {
                    weareremployment.setLocker(null);
                    index++;
                } else
                    weareremployment.setLocker(new Locker(rs.getLong(index++)));
                // The dispenser uses wasNull instead, and also sets the previous dispenser for
                // change detection.
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    weareremployment.setGarmentDispenser(new GarmentDispenser(id));
                    weareremployment.setPrevGarmentDispenser(new GarmentDispenser(id));
                }
                weareremployment.setDispenseCredit(rs.getInt(index++));
                Date date = rs.getDate(index++);
                if (!rs.wasNull())
                    weareremployment.setFlagStartDate(date);
                weareremployment.setSystemUserID(rs.getLong(index++));
                weareremployment.setTimestamp(rs.getTimestamp(index++));
                weareremployment.setCardNumber(rs.getString(index));
                weareremployment.setPrevCardNumber(rs.getString(index++));
                weareremployment.setGarmentsBudgetChangeDate(rs.getDate(index++));
                weareremployment.setEmbroideryLetteringLine1(rs.getString(index++));
                weareremployment.setEmbroideryLetteringLine2(rs.getString(index++));
                weareremployment.setEmbroideryLetteringLine3(rs.getString(index++));
                idVar = rs.getLong(index++);
                if (!rs.wasNull()) {
                    weareremployment.setExternalLocker(new Locker(idVar));
                }
                // The subtype is the last selected column and is read without increment.
                id = rs.getLong(index);
                if (!rs.wasNull()) {
                    weareremployment.setWearerFunctionSubtype(new WearerFunctionSubtype(id));
                }
                // The shared wearer is attached only after all columns are read; every employment
                // in the list refers to this same object.
                weareremployment.setWearer(wearer);
                genericLoadInfo(weareremployment.getDistributionPoint());
                // The department is loaded through pdDistributionPoint here, not through
                // genericLoadInfo as in loadDetails.
                pdDistributionPoint.loadDepartmentInfo(weareremployment.getDistributionPoint());
                if (weareremployment.getWearerFunction() != null)
                    genericLoadInfo(weareremployment.getWearerFunction());
                if (weareremployment.getFlag() != null)
                    genericLoadInfo(weareremployment.getFlag());
                if (weareremployment.getDeliveryPoint() != null)
                    genericLoadInfo(weareremployment.getDeliveryPoint());
                if (weareremployment.getLocker() != null)
                    genericLoadInfo(weareremployment.getLocker());
                if (weareremployment.getGarmentDispenser() != null)
                    genericLoadInfo(weareremployment.getGarmentDispenser());
                // External locker and function subtype are loaded here as well; getCollection and
                // loadEveryting do not select them.
                if (weareremployment.getExternalLocker() != null)
                    genericLoadInfo(weareremployment.getExternalLocker());
                if (weareremployment.getWearerFunctionSubtype() != null)
                    genericLoadInfo(weareremployment.getWearerFunctionSubtype());
                weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(weareremployment.getID()));
                weareremployment.setDefaultPrices(genericLoadAll(weareremployment.getID(), WearerEmpPrice.class));
                if (hasWearerGarmentsBudget()) {
                    WearerEmployment we = loadWEBudgetInfo(weareremployment.getID());
                    if (we != null) {
                        weareremployment.setActualBudget(we.getActualBudget());
                        weareremployment.setReservedBudget(we.getReservedBudget());
                        weareremployment.setAnnualBudgetIncrease(we.getAnnualBudgetIncrease());
                        weareremployment.setAnnualBudgetDueDate(we.getAnnualBudgetDueDate());
                    }
                }
                if (loadMainCustDP) {
                    // getMainCustomerDeliveryPointID returns -1 when nothing applies, and any
                    // non-positive value leaves the field null.
                    long mainCustDelPoint = getMainCustomerDeliveryPointID(weareremployment.getID());
                    if (mainCustDelPoint > 0) {
                        weareremployment.setMainCustDeliveryPoint(new DeliveryPoint(mainCustDelPoint));
                    } else
                        weareremployment.setMainCustDeliveryPoint(null);
                }
                al.add(weareremployment);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Note that this method does not really load all weareremployments,
     * just the ones of this wearer.
     */
    @Override
    public ArrayList loadAll(long wearerID) throws ServerArchipelException {
        // Delegates to getInfoCollection without the main customer delivery point, so the wearer
        // objects have no customer.
        return getInfoCollection(wearerID);
    }

    /**
     * Returns light DTOs of a customer's wearers and employments, or a one-element list with the
     * count when the criteria ask for a count. prepareDynamicSql merges in the column list from
     * getFixedColumnsForShortWearerEmploymentsForCustomer. Parameters are bound in text order:
     * language (not for counts), plant department, four business unit and plant department values,
     * today's date, customer, then the remaining criteria.
     */
    public ArrayList getShortWearerEmploymentsForCustomer(long customerID, boolean onlyActive, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // This setting decides both the optional subtype join and the two subtype columns at the
        // end of the select list, which mapFunctionSubtype reads.
        boolean ssUseWearerFunctionSubtype = systemSettingsAndModulesMgr.getBooleanSettingValue("USEWEARERFUNCTIONSUBTYPE");
        long plantId = -1;
        boolean filterForInternalCalcAndBatchJob = false;
        try {

            // The text starts at FROM; prepareDynamicSql adds the select part. The outer joins
            // keep employments without locker, external locker, dispenser, function, delivery
            // point or flag. The comma-joined tables force wearer, distribution point, department
            // and cost center to belong to the same customer.
            String sqlStatement = " from WEAREREMPLOYMENT          "
                    + "left outer join (LOCKER join DELIVERYPOINT DP2 on LOCKER.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) "
                    + "on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID          "
                    + "left outer join LOCKER EXTERNALLOCKER on EXTERNALLOCKER.LOCKER_ID = WEAREREMPLOYMENT.EXTERNALLOCKER_ID          "
                    + "left outer join (GARMENTDISPENSER left outer join DELIVERYPOINT DP3 on GARMENTDISPENSER.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) "
                    + "on GARMENTDISPENSER.GARMENTDISPENSER_ID = WEAREREMPLOYMENT.GARMENTDISPENSER_ID         "
                    + "left outer join WEARERFUNCTION on WEARERFUNCTION.WEARERFUNCTION_ID = WEAREREMPLOYMENT.WEARERFUNCTION_ID "
                    + (ssUseWearerFunctionSubtype ? "        left outer join WEARERFUNCTIONSUBTYPE WFS on WFS.WEARERFUNCTIONSUBTYPE_ID = WEAREREMPLOYMENT.WEARERFUNCTIONSUBTYPE_ID\n" : "")
                    + "        left outer join DELIVERYPOINT on DELIVERYPOINT.DELIVERYPOINT_ID = WEAREREMPLOYMENT.DELIVERYPOINT_ID         "
                    + "left outer join (FLAG WEFL left outer join AUTOMATICFLAG AUTOFL on WEFL.FLAG_ID = AUTOFL.FLAG_ID)\n"
                    + "                         on WEFL.FLAG_ID = WEAREREMPLOYMENT.FLAG_ID  "
                    + "\n , WEARER left outer join FLAG WEARERFLAG on WEARERFLAG.FLAG_ID = WEARER.FLAG_ID "
                    + ", DEPARTMENT, DISTRIBUTIONPOINT, CUSTOMER, COSTCENTER CC  "
                    + "where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID  "
                    + "and WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID  "
                    + "and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID  "
                    + "and DEPARTMENT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID  "
                    + "and CC.COSTCENTER_ID = DISTRIBUTIONPOINT.COSTCENTER_ID  "
                    + "and WEARER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID  "
                    + "and CC.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";

            if (sc != null) {
                // getAndRemoveCondition takes the plant department condition out of the criteria
                // so getSQLWhere does not render it again; its value is bound later as plantId.
                SelectionCriteria.ConditionObject conditionObject = sc.getAndRemoveCondition("department.plantdepartment");
                if (conditionObject != null) {
                    plantId = (Long) conditionObject.getValue();
                    // coalesce uses the department's plant department when set, otherwise the
                    // customer's.
                    sqlStatement += " and coalesce(DEPARTMENT.PLANTDEPARTMENT_ID, CUSTOMER.PLANTDEPARTMENT_ID) = ?\n";
                } else if (sc.getConditionForField("internalCalcBatchJobCombination") != null) {
                    // When this condition is present it is read and removed. The filter keeps
                    // wearers whose customer has an activity row for the session's business unit
                    // and plant department, provided no department-level row redirects this
                    // department to another plant department. It also keeps wearers with a
                    // department-level row for this department that names that business unit and
                    // plant department.
                    filterForInternalCalcAndBatchJob = (Boolean) sc.getConditionForField("internalCalcBatchJobCombination").getValue();
                    sc.removeCondition(sc.getConditionForField("internalCalcBatchJobCombination"));
                    sqlStatement += "\n and (exists (select 1\n          from PLANTDEPTPERCUSTACT PDCA\n         where PDCA.CUSTOMER_ID = WEARER.CUSTOMER_ID\n           and PDCA.INTERNALPROCESSINGBU_ID = ?\n           and PDCA.PLANTDEPARTMENT_ID = ?\n           and not exists (select 1\n                  from PLANTDEPTPERCUSTACTDEPT PDCAD\n                 where PDCA.CUSTOMER_ID = PDCAD.CUSTOMER_ID\n                   and PDCA.ACTIVITY_ID = PDCAD.ACTIVITY_ID\n                   and PDCA.PROCESSBUSINESSUNIT_ID =\n                       PDCAD.PROCESSBUSINESSUNIT_ID\n                   and PDCA.INTERNALPROCESSINGBU_ID =\n                       PDCAD.INTERNALPROCESSINGBU_ID\n                   and PDCAD.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID\n                   and PDCAD.PLANTDEPARTMENT_ID != PDCA.PLANTDEPARTMENT_ID))\n"
                            + "    or exists (select 1\n          from PLANTDEPTPERCUSTACTDEPT PDCAD\n         where PDCAD.CUSTOMER_ID = WEARER.CUSTOMER_ID\n           and PDCAD.INTERNALPROCESSINGBU_ID = ?\n           and PDCAD.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID\n           and PDCAD.PLANTDEPARTMENT_ID = ?))\n";
                }
            }

            // getOnlyActive adds a date placeholder only when onlyActive is true; the customer
            // placeholder always follows it.
            sqlStatement += getOnlyActive(onlyActive) + "and WEARER.CUSTOMER_ID = ?\n";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null)
                sqlStatement += " and " + sqlWhere;
            sqlStatement = sqlStatement.concat(" order by WEARER.WEARERNUMBER ");
            sc.setOrderedColumns(null);
            sqlStatement = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, getFixedColumnsForShortWearerEmploymentsForCustomer(ssUseWearerFunctionSubtype), "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID", this);
            stmt = con.prepareStatement(sqlStatement);
            // A fetch size of 300 cuts round trips for long customer lists.
            stmt.setFetchSize(300);
            int idx = 1;
            // The language id fills the flag description subselect of the fixed columns; it is not
            // bound for a count select.
            if (!isCountSelect(sc))
                stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            // plantId stays -1 unless the plant department condition was found, so the placeholder
            // and its bind appear together.
            if (plantId > 0) {
                stmt.setLong(idx++, plantId);
            }
            if (filterForInternalCalcAndBatchJob) {
                // The session's business unit and plant department are bound twice, once for each
                // exists branch of the filter.
                long currentBUID = getSession().getCurrentBusinessUnit().getID();
                long currentPlantDeptID = getSession().getCurrentPlantDepartmentID();
                stmt.setLong(idx++, currentBUID);
                stmt.setLong(idx++, currentPlantDeptID);
                stmt.setLong(idx++, currentBUID);
                stmt.setLong(idx++, currentPlantDeptID);
            }
            if (onlyActive)
                stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            stmt.setLong(idx++, customerID);
            // doBindVariables(idx, stmt, sc) continues numbering after the fixed parameters bound
            // above.
            if (sqlWhere != null)
                doBindVariables(idx, stmt, sc);
            doBindRowLoadVariables(stmt, sc);
            rs = stmt.executeQuery();
            idx = 1;
            al = new ArrayList();
            // A count select returns a list holding one Long, the count, and skips the mapping
            // loop.
            if (isCountSelect(sc) && rs.next()) {
                al.add(rs.getLong(idx));
                return al;
            }
            while (rs.next()) {
                idx = 1;
                DTOWearerSmall dtoWearerSmall = new DTOWearerSmall(rs.getLong(idx++));
                dtoWearerSmall.setNumber(rs.getLong(idx++));
                dtoWearerSmall.setSearchName(rs.getString(idx++));
                dtoWearerSmall.setFullName(rs.getString(idx++));
                dtoWearerSmall.setEmblemName(rs.getString(idx++));
                dtoWearerSmall.setCustomerEmployeeNumber(rs.getString(idx++));
                // Sex is taken as the first character of the column, so the column is expected to
                // hold a non-empty value.
                dtoWearerSmall.setSex(rs.getString(idx++).charAt(0));
                dtoWearerSmall.setDummyForPool("Y".equals(rs.getString(idx++)));
                dtoWearerSmall.setDateActive(rs.getDate(idx++));
                dtoWearerSmall.setDateInactive(rs.getDate(idx++));
                dtoWearerSmall.setRemark(rs.getString(idx++));
                dtoWearerSmall.setFirstName(rs.getString(idx++));
                dtoWearerSmall.setMyGender(rs.getString(idx++));
                dtoWearerSmall.setSystemUserID(rs.getLong(idx++));
                dtoWearerSmall.setTimestamp(rs.getTimestamp(idx++));
                // The wearer flag occupies three columns. When its id is absent or not positive,
                // idx jumps over code and description.
                long id = rs.getLong(idx++);
                if (!rs.wasNull() && id > 0) {
                    dtoWearerSmall.setFlag(new DTOCode(id, rs.getString(idx++), rs.getString(idx++)));
                } else {
                    idx += 2;
                }

                // fillWearerEmploymentSmall continues at column 19, the employment id, after the
                // eighteen wearer columns.
                if (!al.add(fillWearerEmploymentSmall(rs, idx, dtoWearerSmall, ssUseWearerFunctionSubtype)))
                    return al;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;

    }
  
  /**
   * Select list of the short employment query. The loop above and fillWearerEmploymentSmall read
   * it purely by position: eighteen wearer columns, then the employment part from column 19. A new
   * column must go at the end, or both readers need matching index changes. The two subtype
   * columns are appended only when the setting is on, matching the optional WFS join.
   */
  private static String getFixedColumnsForShortWearerEmploymentsForCustomer(boolean ssUseWearerFunctionSubtype) {
    return "WEARER.WEARER_ID,\n"
           + "  WEARER.WEARERNUMBER,\n"
           + "  WEARER.SEARCHNAME WEARERSEARCHNAME,\n"
           + "  WEARER.FULLNAME,\n"
           + "  WEARER.EMBLEMNAME,\n"
           + "  WEARER.CUSTOMEREMPLOYEENUMBER,\n"
           + "  WEARER.SEX,\n"
           + "  WEARER.DUMMYFORPOOL,\n"
           + "  WEARER.DATEACTIVE,\n"
           + "  WEARER.DATEINACTIVE,\n"
           + "  WEARER.REMARK,\n"
           + "  WEARER.FIRSTNAME,\n"
           + "  WEARER.MYGENDER,\n"
           + "   WEARER.SYSTEMUSER_ID WEARERSYSTEMUSERID,\n"
           + "  WEARER.TIMESTAMP WEARERTIMESTAMP,\n"
           + "  WEARER.FLAG_ID,\n"
           + "  WEARERFLAG.CODE WEARERFLAGCODE,\n"
           + "  (select FLAG_DESC.DESCRIPTION\n"
           + "     from FLAG_DESC\n"
           + "    where FLAG_DESC.FLAG_ID = WEARER.FLAG_ID\n"
           + "      and FLAG_DESC.LANGUAGE_ID = ?) FLAGDESCRIPTION,\n"
           + "  WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID,\n"
           + "  WEAREREMPLOYMENT.SEQUENCENUMBER,\n"
           + "  DEPARTMENT.DEPARTMENT_ID,\n"
           + "  DEPARTMENT.DEPARTMENTNUMBER,\n"
           + "  DEPARTMENT.DESCRIPTION DEPARTMENTDESCRIPTION,\n"
           + "  LOCKER.LOCKER_ID,\n"
           + "  LOCKER.BANK,\n"
           + "  LOCKER.LOCKER,\n"
           + "  DP2.DELIVERYPOINT_ID DP2DELIVERYPOINT_ID,\n"
           + "  DP2.CODE DP2CODE,\n"
           + "  DP2.DESCRIPTION DP2DESCRIPTION,\n"
           + "  GARMENTDISPENSER.GARMENTDISPENSER_ID,\n"
           + "  GARMENTDISPENSER.CODE GARMENTDISPENSERCODE,\n"
           + "  GARMENTDISPENSER.DESCRIPTION GARMENTDISPENSERDESCRIPTION,\n"
           + "  DP3.DELIVERYPOINT_ID DP3DELIVERYPOINT_ID,\n"
           + "  DP3.CODE DP3CODE,\n"
           + "  DP3.DESCRIPTION DP3DESCRIPTION,\n"
           + "  WEARERFUNCTION.WEARERFUNCTION_ID,\n"
           + "  WEARERFUNCTION.CODE WEARERFUNCTIONCODE,\n"
           + "  WEARERFUNCTION.DESCRIPTION WEARERFUNCTIONDESCRIPTION,\n"
           + "  WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID,\n"
           + "  DISTRIBUTIONPOINT.DISTRIBUTIONPOINTNUMBER,\n"
           + "  DISTRIBUTIONPOINT.DESCRIPTION DISTRIBUTIONPOINTDESCRIPTION,\n"
           + "  WEAREREMPLOYMENT.SYSTEMUSER_ID,\n"
           + "  WEAREREMPLOYMENT.TIMESTAMP,\n"
           + "  WEAREREMPLOYMENT.DELIVERYPOINT_ID,\n"
           + "  DELIVERYPOINT.CODE DELIVERYPOINTCODE,\n"
           + "  DELIVERYPOINT.DESCRIPTION DELIVERYPOINTDESCRIPTION,\n"
           + "  WEAREREMPLOYMENT.DISPENSECREDIT,\n"
           + "  WEAREREMPLOYMENT.CARDNUMBER,\n"
           + "  CC.COSTCENTER_ID CCCOSTCENTER_ID,\n"
           + "  CC.CODE CCCODE,\n"
           + "  CC.DESCRIPTION CCDESCRIPTION,\n"
           + "  WEFL.FLAG_ID  WEFLFLAG_ID,\n"
           + "  WEFL.CODE WEFLCODE,\n"
           + "  WEFL.TRANSFER WEFLTRANSFER,\n"
           + "  AUTOFL.AUTOMATICFLAG_ID,\n"
           + "  AUTOFL.TRANSFERABLE,\n"
           + "  WEAREREMPLOYMENT.EXTERNALLOCKER_ID,\n"
           + "  EXTERNALLOCKER.BANK EXTERNALLOCKERBANK,\n"
           + "  EXTERNALLOCKER.LOCKER EXTERNALLOCKERLOCKER,\n"
           + "  WEARERFUNCTION.CODELABELLAYOUT_ID,\n"
           + "  WEARERFUNCTION.NAMELABELLAYOUT_ID,\n"
           + "  WEAREREMPLOYMENT.WEARERFUNCTIONSUBTYPE_ID\n"
           + (ssUseWearerFunctionSubtype ? ",WFS.CODE, WFS.DESCRIPTION\n" : "");
  }
  
  /**
   * Keeps wearers whose active and inactive dates enclose the bound date, bounds included. The
   * placeholder exists only when onlyActive is true.
   */
  private static String getOnlyActive(boolean onlyActive) {
    return (onlyActive) ? " and ? between WEARER.DATEACTIVE and WEARER.DATEINACTIVE \n" : "";
  }
  
  /**
   * Maps the employment part of one short row into a DTO, with idx starting at the employment id
   * (column 19). Columns are consumed in select order: sequence, department, locker, dispenser,
   * function, distribution point, user, timestamp, delivery point, credit, card, cost center,
   * flag, external locker, layouts, subtype. Example: a row without locker jumps from column 24
   * straight to the dispenser id at 30.
   */
  private DTOWearerEmploymentSmall fillWearerEmploymentSmall(ResultSet rs,
                                                             int idx,
                                                             DTOWearer dtoWearerSmall,
                                                             boolean ssUseWearerFunctionSubtype) throws SQLException,
                                                                                                        ServerArchipelException {
    DTOWearerEmploymentSmall dtoWearerEmploymentSmall =
      new DTOWearerEmploymentSmall(rs.getLong(idx++));
    dtoWearerEmploymentSmall.setSequenceNumber(rs.getShort(idx++));
    dtoWearerEmploymentSmall.setDTOWearer(dtoWearerSmall);
    
    // Each optional block below skips its remaining columns when the id column is empty
    long id = rs.getLong(idx++);
    // The department block tests only wasNull, so a department id of 0 would still build a
    // DTONumber.
    if (!rs.wasNull()) {
      dtoWearerEmploymentSmall.setDTODeptPerDistributionPoint(new DTONumber(id,
                                                                            rs.getLong(idx++),
                                                                            rs.getString(idx++)));
    } else {
      idx += 2;
    }
    
    id = rs.getLong(idx++);
    if (!rs.wasNull() && (id > 0)) {
      dtoWearerEmploymentSmall.setLocker(new DTOCode(id, rs.getString(idx++), rs.getString(idx++)));
      dtoWearerEmploymentSmall.setLockerDeliveryPoint(new DTOCode(rs.getLong(idx++),
                                                                  rs.getString(idx++),
                                                                  rs.getString(idx++)));
    } else {
      idx += 5;
    }
    
    id = rs.getLong(idx++);
    if (!rs.wasNull() && (id > 0)) {
      dtoWearerEmploymentSmall.setGarmentDispenser(new DTOCode(id,
                                                               rs.getString(idx++),
                                                               rs.getString(idx++)));
      dtoWearerEmploymentSmall.setGarmentDispenserDeliveryPoint(new DTOCode(rs.getLong(idx++),
                                                                            rs.getString(idx++),
                                                                            rs.getString(idx++)));
    } else {
      idx += 5;
    }
    
    id = rs.getLong(idx++);
    if (!rs.wasNull() && (id > 0)) {
      dtoWearerEmploymentSmall.setWearerFunction(new DTOCode(id,
                                                             rs.getString(idx++),
                                                             rs.getString(idx++)));
    } else {
      idx += 2;
    }
    
    id = rs.getLong(idx++);
    if (!rs.wasNull()) {
      dtoWearerEmploymentSmall.setDistributionPoint(new DTONumber(id,
                                                                  rs.getLong(idx++),
                                                                  rs.getString(idx++)));
    } else {
      idx += 2;
    }
    
    dtoWearerEmploymentSmall.setSystemUserID(rs.getLong(idx++));
    dtoWearerEmploymentSmall.setTimestamp(rs.getTimestamp(idx++));
    
    id = rs.getLong(idx++);
    if (!rs.wasNull() && (id > 0)) {
      dtoWearerEmploymentSmall.setDeliveryPoint(new DTOCode(id,
                                                            rs.getString(idx++),
                                                            rs.getString(idx++)));
    } else {
      idx += 2;
    }
    dtoWearerEmploymentSmall.setDispenseCredit(rs.getInt(idx++));
    dtoWearerEmploymentSmall.setCardNumber(rs.getString(idx++));
    
    id = rs.getLong(idx++);
    if (!rs.wasNull() && (id > 0)) {
      dtoWearerEmploymentSmall.setDistributionPointCostCenter(new DTOCode(id,
                                                                          rs.getString(idx++),
                                                                          rs.getString(idx++)));
    } else {
      idx += 2;
    }
    
    // The flag object is always created, even without an employment flag; its id is then 0 from
    // the NULL column.
    Flag fl = new Flag(rs.getLong(idx++), rs.getString(idx++));
    fl.setTransfer(rs.getInt(idx++));
    
    // An automatic flag marks the flag as automatic and attaches its transferable setting. idx
    // then moves past the transferable column whether it was read or not.
    long idAutoFlag = rs.getLong(idx++);
    if (!rs.wasNull()) {
      AutomaticFlag autoFl = new AutomaticFlag(idAutoFlag);
      autoFl.setTransferable("Y".equals(rs.getString(idx)));
      fl.setAttachedAutoFlag(autoFl);
      fl.setAutoFlag(true);
    }
    idx++;
    dtoWearerEmploymentSmall.setFlag(fl);
    
    id = rs.getLong(idx++);
    if (!rs.wasNull() && (id > 0)) {
      dtoWearerEmploymentSmall.setExternalLocker(new DTOCode(id,
                                                             rs.getString(idx++),
                                                             rs.getString(idx++)));
    } else {
      idx += 2;
    }
    
    // Java evaluates arguments left to right, so rs.wasNull() runs right after getLong and reports
    // on the layout id just read.
    dtoWearerEmploymentSmall.setCodeLabelLayout(loadLabelLayout(rs.getLong(idx++), rs.wasNull()));
    dtoWearerEmploymentSmall.setNameLabelLayout(loadLabelLayout(rs.getLong(idx++), rs.wasNull()));
    
    // idx now points at the function subtype id column.
    mapFunctionSubtype(rs, idx, ssUseWearerFunctionSubtype, dtoWearerEmploymentSmall);
    
    return dtoWearerEmploymentSmall;
  }
  
  /**
   * Reads the subtype id, code and description when the setting added the WFS columns. With the
   * setting off, the subtype is left unset even though its id column is selected.
   */
  private void mapFunctionSubtype(ResultSet rs,
                                  int idx,
                                  boolean ssUseWearerFunctionSubtype,
                                  DTOWearerEmploymentSmall dtoWearerEmploymentSmall) throws SQLException {
    if (ssUseWearerFunctionSubtype) {
      long id = rs.getLong(idx++);
      if (!rs.wasNull()) {
        WearerFunctionSubtype wearerFunctionSubtype = new WearerFunctionSubtype(id);
        wearerFunctionSubtype.setCode(rs.getString(idx++));
        wearerFunctionSubtype.setDescription(rs.getString(idx));
        dtoWearerEmploymentSmall.setWearerFunctionSubtype(wearerFunctionSubtype);
      }
    }
  }
  
  /**
   * Returns a loaded layout for a non-null positive id, otherwise null. Each call with a valid id
   * costs one more query.
   */
  private LabelLayout loadLabelLayout(long labelLayoutId,
                                      boolean wasNull) throws ServerArchipelException {
    if (!wasNull && (labelLayoutId > 0)) {
      LabelLayout labelLayout = new LabelLayout(labelLayoutId);
      genericLoadInfo(labelLayout);
      return labelLayout;
    } else {
      return null;
    }
  }

  /**
   * Finds employments whose wearer has the given customer employee number and whose customer's
   * default business unit matches, with wearer, customer and visit city filled in. Results are
   * ordered by customer, wearer and sequence. Criteria placeholders are bound first, then business
   * unit and employee number.
   */
  public ArrayList getWearerAdminSearch(String adminnumber, long businessunit_ID,
                                        SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    try {
      // The visit address is an inner join, so customers without one are not found.
      String sqlStatement =
            "select W.WEARER_ID, W.WEARERNUMBER, W.SEARCHNAME, W.FULLNAME,  W.CUSTOMEREMPLOYEENUMBER, W.DATEACTIVE, W.DATEINACTIVE, WEMP.WEAREREMPLOYMENT_ID, WEMP.SEQUENCENUMBER, C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.SEARCHNAME, C.NAME,C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE, C.VISITADDRESS_ID, A.CITY "
            + "from WEAREREMPLOYMENT WEMP, WEARER W, CUSTOMER C, ADDRESS A "
            + " where WEMP.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID = C.CUSTOMER_ID and "
            + "  C.VISITADDRESS_ID = A.ADDRESS_ID ";

      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      sqlStatement = sqlStatement + "AND C.DEFAULTBUSINESSUNIT_ID = ? " + "AND W.CUSTOMEREMPLOYEENUMBER = ? ";
      sqlStatement = sqlStatement.concat(" ORDER BY C.CUSTOMERNUMBER, W.WEARERNUMBER, WEMP.SEQUENCENUMBER ");

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
        // This start position assumes each condition binds exactly one placeholder.
        idx = sc.getNoConditions() + 1;
      }
      stmt.setLong(idx++, businessunit_ID);
      stmt.setString(idx++, adminnumber);

      rs = stmt.executeQuery();

      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        idx = 1;

        long id = rs.getLong(idx++);
        Wearer wearer = new Wearer(id);
        wearer.setWearerNumber(rs.getLong(idx++));
        wearer.setSearchName(rs.getString(idx++));
        wearer.setFullName(rs.getString(idx++));
        wearer.setCustomerEmployeeNumber(rs.getString(idx++));
        wearer.setDateActive(rs.getDate(idx++));
        wearer.setDateInactive(rs.getDate(idx++));

        id = rs.getLong(idx++);
        WearerEmployment we = new WearerEmployment(id);
        we.setSequenceNumber(rs.getShort(idx++));

        id = rs.getLong(idx++);
        Customer cust = new Customer(id);
        cust.setNumber(rs.getLong(idx++));
        cust.setSearchName(rs.getString(idx++));
        cust.setName(rs.getString(idx++));
        cust.setActive("Y".equals(rs.getString(idx++)));
        cust.setDateActive(rs.getDate(idx++));
        cust.setDateInactive(rs.getDate(idx++));
        id = rs.getLong(idx++);
        // Because of the inner join, a missing address never reaches this point; only a stored 0
        // takes the null branch.
        if (id == 0) {
          cust.setVisitAddress(null);
        } else {
          Address address = new Address(id);
          address.setCity(rs.getString(idx));
          cust.setVisitAddress(address);
        }
        wearer.setCustomer(cust);
        we.setWearer(wearer);
        we.setDbFlag('X');

        al.add(we);
      }

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }


  /**
   * Counts the employments of a wearer; returns 0 when there are none.
   */
  public int getNumberOfEmployments(long wearerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int no = 0;
    try {
      String sqlStatement =
        "select count(*)   " + "from WEAREREMPLOYMENT   where WEAREREMPLOYMENT.WEARER_ID = ?  ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wearerID);
      rs = stmt.executeQuery();

      if (rs.next()) {
        no = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return no;
  }

  /**
   * Returns the sequence number following the lowest existing sequence
   * number of the wearer that has no successor, or 1 if there is none.
   */
  public int getFirstAvailableSequence(long wearerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int no = 0;
    try {
      // Example: sequences 1, 2 and 4 give rows 2 and 4, each lacking a successor. The first is 2,
      // so 3 is returned. With no employments, no stays 0 and 1 is returned.
      String sqlStatement =
        "select WE.SEQUENCENUMBER   " + "from WEAREREMPLOYMENT WE   where WE.WEARER_ID = ? " +
        "and  not exists " + "(select WE_next.SEQUENCENUMBER  " +
        "from WEAREREMPLOYMENT WE_next   where WE_next.WEARER_ID = ? " +
        "and WE_next.SEQUENCENUMBER = WE.SEQUENCENUMBER + 1) " +
        "order by WE.SEQUENCENUMBER asc ";

      stmt = con.prepareStatement(sqlStatement);
      // The wearer id is bound twice, once for the outer query and once for the not-exists
      // subquery.
      stmt.setLong(1, wearerID);
      stmt.setLong(2, wearerID);
      rs = stmt.executeQuery();

      if (rs.next()) {
        no = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return no + 1;
  }

  /**
   * Maps a criteria property to the column expression placed in generated where clauses. Plain
   * names use the table names of the list and search queries. The EXTSRCH_ names use the aliases
   * of getAllWearersForExtendedSearch (w, l, dip, cc, wf, c, we), and EWIS_WearerInventory_ID uses
   * its wy alias. The two subtype names need the WFS join. Unknown names raise
   * IllegalArgumentException.
   */
  @Override
  public String getDBColumnByProperty(String property) {
    
    if ("wearer_id".equals(property)) {
      return "WEAREREMPLOYMENT.WEARER_ID";

    } else if (property.equals("wearerNumber")) {
      return "WEARER.WEARERNUMBER";

    } else if (property.equals("searchName")) {
      return "WEARER.SEARCHNAME";

    } else if (property.equals("fullName")) {
      return "WEARER.FULLNAME";

    } else if (property.equals("emblemName")) {
      return "WEARER.EMBLEMNAME";

    } else if ("wearer.customeremployeenumber".equals(property)) {
      return "WEARER.CUSTOMEREMPLOYEENUMBER";

    } else if ("wearer.sex".equals(property)) {
      return "WEARER.SEX";

    } else if (property.equals("myGender")) {
      return "WEARER.MYGENDER";

    } else if ("wearer.dummyforpool".equals(property)) {
      return "WEARER.DUMMYFORPOOL";

    } else if (property.equals("dateActive")) {
      return "WEARER.DATEACTIVE";

    } else if (property.equals("dateInactive")) {
      return "WEARER.DATEINACTIVE";

    } else if ("wearer.remark".equals(property)) {
      return "WEARER.REMARK";

    } else if ("wearer.flag_id".equals(property)) {
      return "WEARER.FLAG_ID";

    } else if ("flag.code".equals(property)) {
      return "FLAG.CODE";

    } else if ("weareremployment_id".equals(property)) {
      return "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID";

    } else if (property.equals("sequenceNumber")) {
      return "WEAREREMPLOYMENT.SEQUENCENUMBER";

    } else if ("department.department_id".equals(property)) {
      return "DEPARTMENT.DEPARTMENT_ID";

    } else if ("department.departmentnumber".equals(property)) {
      return "DEPARTMENT.DEPARTMENTNUMBER";

    } else if ("department.description".equals(property)) {
      return "DEPARTMENT.DESCRIPTION";

    } else if (property.equals("locker_id")) {
      return "LOCKER.LOCKER_ID";

    } else if (property.equals("bank")) {
      return "LOCKER.BANK";

    } else if (property.equals("locker")) {
      return "LOCKER.LOCKER";

    } else if ("garmentdispenser.garmentdispenser_id".equals(property)) {
      return "WEAREREMPLOYMENT.GARMENTDISPENSER_ID";

    } else if ("garmentdispenser.code".equals(property)) {
      return "GARMENTDISPENSER.CODE";

    } else if ("garmentdispenser.description".equals(property)) {
      return "GARMENTDISPENSER.DESCRIPTION";

    } else if ("wearerfunction.wearerfunction_id".equals(property)) {
      return "WEARERFUNCTION.WEARERFUNCTION_ID";

    } else if ("wearerfunction.code".equals(property)) {
      return "WEARERFUNCTION.CODE";

    } else if ("wearerfunction.description".equals(property)) {
      return "WEARERFUNCTION.DESCRIPTION";

    } else if ("weareremployment.distributionpoint_id".equals(property)) {
      return "WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID";

    } else if ("weareremployment.deliverypoint_id".equals(property)) {
      return "WEAREREMPLOYMENT.DELIVERYPOINT_ID";

    } else if ("deliverypoint.code".equals(property)) {
      return "DELIVERYPOINT.Code";

    } else if ("deliverypoint.description".equals(property)) {
      return "DELIVERYPOINT.DESCRIPTION";

    } else if (property.equals("dispenseCredit")) {
      return "WEAREREMPLOYMENT.DISPENSECREDIT";

    } else if (property.equals("customer")) {
      return "WEARER.CUSTOMER_ID";

    } else if (property.equals("customerEmployeeNumber")) {
      return "WEARER.CUSTOMEREMPLOYEENUMBER";

    } else if (property.equals("WEGarmentsBudgetChangeDate")) {
      return "WEAREREMPLOYMENT.GARMENTSBUDGETCHANGEDATE";

    } else if (property.equals("WGarmentsBudgetChangeDate")) {
      return "WEARER.GARMENTSBUDGETCHANGEDATE";

    } else if (property.equals("EXTSRCH_ADMINNUMBER")) {
      return "w.customeremployeenumber";

    } else if (property.equals("EXTSRCH_BANK")) {
      return "l.bank";

    } else if (property.equals("EXTSRCH_CONSPOINTCODE")) {
      return "dip.distributionpointnumber";

    } else if (property.equals("EXTSRCH_CONSPOINTDESC")) {
      return "dip.description";

    } else if (property.equals("EXTSRCH_COSTCENTRE")) {
      return "cc.code";

    } else if (property.equals("EXTSRCH_DATEACTIVE")) {
      return "w.dateactive";

    } else if (property.equals("EXTSRCH_WEARERFULLNAME")) {
      return "w.fullname";

    } else if (property.equals("EXTSRCH_FUNCTIONCODE")) {
      return "wf.code";

    } else if (property.equals("EXTSRCH_FUNCTIONDESC")) {
      return "wf.description";

    } else if (property.equals("EXTSRCH_LOCKER")) {
      return "l.locker";

    } else if (property.equals("EXTSRCH_SEARCHNAME")) {
      return "w.searchname";

    } else if (property.equals("EXTSRCH_SEX")) {
      return "w.sex";

    } else if (property.equals("EXTSRCH_GENDER")) {
      return "w.mygender";

    } else if (property.equals("EXTSRCH_WEARERNUMBER")) {
      return "w.wearernumber";

    } else if (property.equals("EXTSRCH_CUSTOMER_ID")) {
      return "c.customer_id";

    } else if (property.equals("EXTSRCH_WEARER_ID")) {
      return "w.wearer_id";

    } else if (property.equals("EXTSRCH_WEAREREMPLOYMENT_ID")) {
      return "we.weareremployment_id";

    } else if (property.equals("EWIS_WearerInventory_ID")) {
      return "wy.wearerinventory_id";
      
    } else if ("functionsubtype".equals(property)) {
      // WFS exists only in getShortWearerEmploymentsForCustomer with the subtype setting on; other
      // queries cannot use these two properties.
      return "WFS.CODE";

    } else if (("functionsubtypedesc").equals(property)) {
      return "WFS.DESCRIPTION";

    }
      throw new IllegalArgumentException("Wrong property : " + property);
    }

	/**
	 * Message prefix for errors about an employment: the localized WearerEmployment label, a space
	 * and the sequence number, for example the label followed by 2.
	 */
	@Override
	protected String getErrorMessage(PersistentObject po){
		WearerEmployment weareremployment = (WearerEmployment) po;
		return getResourceBundle().getString("WearerEmployment") + " " + weareremployment.getSequenceNumber();
	}

	/**
	 * An employment's parent is its wearer, so the wearer must be set on po.
	 */
	@Override
	protected long getParentID(PersistentObject po){
		WearerEmployment weareremployment = (WearerEmployment) po;
		return weareremployment.getWearer().getID();
	}


	/**
	 * Search behind dynamic lists. It returns a one-element count list, or employments with
	 * wearer, locker and department, and a second query gives each row the wearer's lowest and
	 * highest sequence numbers. When a wearer number search finds nothing, it re-queries by wearer
	 * number, customer and sequence and throws a WarningException listing the other conditions the
	 * existing employment fails.
	 */
	@Override
	public List dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtSeq = null;
		ResultSet rs = null;
		ResultSet rsSeq = null;
		ArrayList al = null;

		getSession().getCurrentLanguage().getID();
		try {
			con = Transaction.getConnection();
			// Only the FROM part is written here; prepareDynamicSql adds the fixed columns below
			// to the select.
			String sqlStatement =
					"  from WEAREREMPLOYMENT" +
					"   left outer join LOCKER"+
					"     on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID," +
					"  WEARER, DISTRIBUTIONPOINT, DEPARTMENT " +
					" where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID " +
					"   and WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = " +
					"       DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
					"   and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID ";
			String fixedColumns =
					" WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID," +
					"        WEAREREMPLOYMENT.WEARER_ID," +
					"        WEARER.WEARERNUMBER," +
					"        WEARER.SEARCHNAME," +
					"        WEARER.FULLNAME," +
					"        WEARER.EMBLEMNAME," +
					"        WEARER.CUSTOMEREMPLOYEENUMBER," +
					"        WEAREREMPLOYMENT.SEQUENCENUMBER," +
					"        WEAREREMPLOYMENT.LOCKER_ID," +
					"        LOCKER.LOCKER," +
					"        LOCKER.BANK," +
					"        WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID," +
					"        DEPARTMENT.DEPARTMENT_ID," +
					"        DEPARTMENT.DESCRIPTION ";

			String sqlWhere = getSQLWhere(sc);
			if( sqlWhere != null ){
				sqlStatement = sqlStatement.concat( " AND " + sqlWhere );
			}

			sqlStatement = sqlStatement.concat( " ORDER BY WEARER.WEARERNUMBER, WEAREREMPLOYMENT.SEQUENCENUMBER" );

			// reset the ordered columns before the dynamic statement is built
			sc.setOrderedColumns(null);
			// The id column is passed as the key column, and the fixed columns define the
			// positions the loop reads.
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID",this);

			stmt = con.prepareStatement( sqlToExecute,
					ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

			// The min/max sequence query is prepared once and run again for every row with that
			// row's wearer id.
			stmtSeq = con.prepareStatement(
					  " SELECT MIN(WEAREREMPLOYMENT.SEQUENCENUMBER), MAX(WEAREREMPLOYMENT.SEQUENCENUMBER)" +
					  "  FROM WEAREREMPLOYMENT" +
					  "  WHERE WEAREREMPLOYMENT.WEARER_ID = ? " );


			if( sqlWhere != null ) {
				 doBindVariables( stmt, sc );
			}

			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			if (isCountSelect(sc) && rs.next()) {
				// getcollection called by countStatement, and one or more rows match the condition
				al.add(Long.valueOf(rs.getLong(1)));
			} else {
				boolean oneRecordFound = false;
				while (rs.next()) {
					oneRecordFound = true;
					WearerEmployment weareremployment = null;

					int index = 1;
					weareremployment = new WearerEmployment(rs.getLong(index++));
					long wearerId = rs.getLong(index++);
					Wearer wearer = new Wearer(wearerId);
					wearer.setWearerNumber(rs.getLong(index++));
					wearer.setSearchName(rs.getString(index++));
					wearer.setFullName(rs.getString(index++));
					wearer.setEmblemName(rs.getString(index++));
					wearer.setCustomerEmployeeNumber(rs.getString(index++));
					weareremployment.setWearer(wearer);
					weareremployment.setSequenceNumber(rs.getShort(index++));
					// A NULL locker skips its two detail columns so the distribution point id is
					// read from the right position.
					long lockerID = rs.getLong(index++);
					// Determine if the column is SQL NULL
					if (rs.wasNull()) { 
						weareremployment.setLocker(null);
						index = index + 2;
					} else {
						Locker locker = new Locker(lockerID);
						locker.setLocker(rs.getString(index++));
						locker.setBank(rs.getString(index++));
						weareremployment.setLocker(locker);
					}
					DistributionPoint dp = new DistributionPoint(rs.getLong(index++));
					Department department = new Department(rs.getLong(index++));
					department.setDescription(rs.getString(index++));					
					dp.setDepartment(department);
										
					weareremployment.setDistributionPoint(dp);
					
					stmtSeq.setLong(1, wearerId);
					// Re-executing stmtSeq closes its previous result set, as JDBC does for any
					// statement, so only the last one is left for the finally block.
					rsSeq = stmtSeq.executeQuery();
					if (rsSeq.next()) {
						weareremployment.getWearer().setMinWearerEmploymentSeq(rsSeq.getInt(1));
						weareremployment.getWearer().setMaxWearerEmploymentSeq(rsSeq.getInt(2));
					}					

					al.add(weareremployment);
				}
				if( ! oneRecordFound ) {
					// The diagnosis runs only when nothing matched and the generated where text
					// contains WEARER.WEARERNUMBER = ?, that is, for a search by wearer number.
					if( sqlWhere != null && sqlWhere.indexOf("WEARER.WEARERNUMBER = ?") >= 0 ) {
						String errorMsg = "";
						String newSql = "SELECT distinct WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID ";
						int noOfCond = sc.getNoConditions();
						int saveIndexWearerNumber = -1;
						int saveIndexCustomerID = -1;
						int saveSequenceNumber = -1;
						StringBuilder builder = new StringBuilder( newSql );
						// Conditions on wearerNumber, customer and sequenceNumber become the fixed
						// where clause. Every other condition adds its column to the select list,
						// in condition order, from position 2 on.
						for( int i=0 ; i<noOfCond ; i++ ) {
							if( sc.getField(i).equals( "wearerNumber" ) ) {
								saveIndexWearerNumber = i;
							} else if( sc.getField(i).equals( "customer" ) ) {
								saveIndexCustomerID = i;
							} else if( sc.getField(i).equals( "sequenceNumber" ) ) {
								saveSequenceNumber = i;
							} else {
								ABSStringUtils.concatenateStringsToStringBuilder( builder, new String[]{ ", ", getDBColumnByProperty( sc.getField(i) ) });
							}
						}
						newSql = builder.toString();

						String newSqlTables = " FROM WEAREREMPLOYMENT, WEARER ";
						String newSqlWhere = " where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and "
								+ " WEARER.WEARERNUMBER = ? and WEARER.CUSTOMER_ID = ? and "
								+ " WEAREREMPLOYMENT.SEQUENCENUMBER = ? ";
						newSql = newSql + newSqlTables + newSqlWhere ;
						DbUtils.close( rs, stmt );
						stmt = con.prepareStatement( newSql );
						// The three saved condition values fill the where clause in the order
						// wearer number, customer, sequence.
						stmt.setObject( 1, sc.getValue( saveIndexWearerNumber ) );
						stmt.setObject( 2, sc.getValue( saveIndexCustomerID ) );
						stmt.setObject(3, sc.getValue(saveSequenceNumber));
						rs = stmt.executeQuery();
						if( rs.next() ) {
							int posToTakeObject = 2;
							// posToTakeObject walks the added columns in the order they were
							// appended. Example: conditions wearerNumber, customer, dateActive,
							// sequenceNumber and wearer.dummyforpool put WEARER.DATEACTIVE at 2
							// and WEARER.DUMMYFORPOOL at 3.
							for( int i=0 ; i<noOfCond ; i++ ) {
								if( ! sc.getField(i).equals( "wearerNumber" ) && ! sc.getField(i).equals( "customer" ) && !sc.getField(i).equals( "sequenceNumber" )  ) {
									// realValueMatchWantedValue checks each condition against the
									// stored value. Dates and the pool flag have their own
									// messages; any other column is reported with its name and
									// value.
									if( sc.getField( i ).equals( "dateActive" ) ) {
										 Date dbObj = rs.getDate( posToTakeObject );
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), dbObj ) ) {
											errorMsg += "\n - " + getResourceBundle().getString("msgPDWearer1") + " " + dbObj;
										}
									} else if( "wearer.dummyforpool".equals( sc.getField( i ) ) ) {
										 String dbObj = rs.getString( posToTakeObject );
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), dbObj ) ) {
											errorMsg += "\n - " + getResourceBundle().getString("msgPDWearer4");
										}
									} else if( sc.getField( i ).equals( "dateInactive" ) ) {
										 Date dbObj = rs.getDate( posToTakeObject );
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), dbObj ) ) {
											errorMsg += "\n - " + getResourceBundle().getString("msgPDWearer5") + " " + dbObj;
										}
									}  else {
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), rs.getObject( posToTakeObject ) ) ) {
											errorMsg += "\n -  " + getResourceBundle().getString( "msgPDCustomer15" ) + " " + getDBColumnByProperty( sc.getField( i ) ) + ":" + rs.getObject( posToTakeObject );
										}
									}
									posToTakeObject++;
								}
							}
						} else {
							// When no employment exists for that wearer number, customer and
							// sequence, the message is a single not-found line.
							errorMsg = "\n - " + getResourceBundle().getString("msgPDWearer3");
						}
						// The warning is raised inside the try, so it reaches the catch
						// (Exception) block below and ExceptionHandlerServer.handle.
						throw new WarningException( errorMsg, "" );
					}
				}
			}
		} catch (ProcessCancelledException pce) {
			// ProcessCancelledException is not an error so do nothing here
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After the handler, null is returned instead of a partial list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
			// The sequence statement and its last result set are closed as well.
			DbUtils.close(rsSeq, stmtSeq);
		}
		// returns the result collection
		return al;
	}

	/**
	 * Returns the wearer employments matching the given criteria.
	 */
	@Override
	public ArrayList getCollectionForSearchField(SelectionCriteria sc) throws ServerArchipelException
	  {
	    // Same search and not-found diagnosis as dynamicGetCollection, but with its own fixed
	    // select list, no count mode and no row load variables. The statement is prepared directly
	    // rather than through prepareDynamicSql.
	    Connection con = null;
	    PreparedStatement stmt = null;
		PreparedStatement stmtSeq = null;
	    ResultSet rs = null;
		ResultSet rsSeq = null;
	    ArrayList al = null;

	    getSession().getCurrentLanguage().getID();
	    try
	    {
	      con = Transaction.getConnection();
	      String sqlStatement = "select WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID," +
	                            "        WEAREREMPLOYMENT.WEARER_ID," +
	                            "        WEARER.WEARERNUMBER," +
	                            "        WEARER.SEARCHNAME," +
	                            "        WEARER.FULLNAME," +
	                            "        WEARER.EMBLEMNAME," +
	                            "        WEARER.CUSTOMEREMPLOYEENUMBER," +
	                            "        WEAREREMPLOYMENT.SEQUENCENUMBER," +
	                            "        WEAREREMPLOYMENT.LOCKER_ID," +
	                            "        LOCKER.LOCKER," +
	                            "        LOCKER.BANK," +
	                            "        WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID," +
	                            "        DEPARTMENT.DEPARTMENT_ID," +
								"        DEPARTMENT.DESCRIPTION " +
	                            "  from WEAREREMPLOYMENT" +
								"   left outer join LOCKER"+
								"     on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID," +
								"  WEARER, DISTRIBUTIONPOINT, DEPARTMENT " +
								" where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID " +
								"   and WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = " +
								"       DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
								"   and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID ";
			String sqlWhere = getSQLWhere(sc);
			if( sqlWhere != null ){
				sqlStatement = sqlStatement.concat( " AND " + sqlWhere );
			}
			sqlStatement = sqlStatement.concat( " ORDER BY WEARER.WEARERNUMBER, WEAREREMPLOYMENT.SEQUENCENUMBER" );
			stmt = con.prepareStatement( sqlStatement,
	                                     ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

			// As in dynamicGetCollection, the min/max query runs once per row with that row's
			// wearer id.
			stmtSeq = con.prepareStatement(
					  " SELECT MIN(WEAREREMPLOYMENT.SEQUENCENUMBER), MAX(WEAREREMPLOYMENT.SEQUENCENUMBER)" +
					  "  FROM WEAREREMPLOYMENT" +
					  "  WHERE WEAREREMPLOYMENT.WEARER_ID = ? " );

			if( sqlWhere != null ) {
				 doBindVariables( stmt, sc );
			}
			rs = stmt.executeQuery();

	      al = new ArrayList(rs.getFetchSize());
	      boolean oneRecordFound = false;
	      while(rs.next())
	      {
				oneRecordFound = true;
	        WearerEmployment weareremployment = null;
	        int index = 1;
	        weareremployment = new WearerEmployment(rs.getLong(index++));
			long wearerId = rs.getLong(index++);
			Wearer wearer = new Wearer(wearerId);
			wearer.setWearerNumber(rs.getLong(index++));
			wearer.setSearchName(rs.getString(index++));
			wearer.setFullName(rs.getString(index++));
			wearer.setEmblemName(rs.getString(index++));
			wearer.setCustomerEmployeeNumber(rs.getString(index++));
			weareremployment.setWearer(wearer);
			weareremployment.setSequenceNumber(rs.getShort(index++));
			long lockerID = rs.getLong(index++);
			// Determine if the column is SQL NULL
			if (rs.wasNull()) { 
				weareremployment.setLocker(null);
				// A NULL locker skips bank and locker so the following positions stay aligned.
				index = index + 2;
			} else {
				Locker locker = new Locker(lockerID);
				locker.setLocker(rs.getString(index++));
				locker.setBank(rs.getString(index++));
				weareremployment.setLocker(locker);
			}
			DistributionPoint dp = new DistributionPoint(rs.getLong(index++));
			Department department = new Department(rs.getLong(index++));
			department.setDescription(rs.getString(index++));					
			dp.setDepartment(department); 
								
			weareremployment.setDistributionPoint(dp);
	       
			stmtSeq.setLong(1, wearerId);
			rsSeq = stmtSeq.executeQuery();
			if (rsSeq.next()) {
				weareremployment.getWearer().setMinWearerEmploymentSeq(rsSeq.getInt(1));
				weareremployment.getWearer().setMaxWearerEmploymentSeq(rsSeq.getInt(2));
			}					

			al.add(weareremployment);
	      }
				if( ! oneRecordFound ) {
					// A wearer number search that found nothing gets the same diagnosis as in
					// dynamicGetCollection, ending in a WarningException.
					if( sqlWhere != null && sqlWhere.indexOf("WEARER.WEARERNUMBER = ?") >= 0 ) {
						String errorMsg = "";
						String newSql = "SELECT distinct WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID ";
						int noOfCond = sc.getNoConditions();
						int saveIndexWearerNumber = -1;
						int saveIndexCustomerID = -1;
						int saveSequenceNumber = -1;
						StringBuilder builder = new StringBuilder( newSql );
						for( int i=0 ; i<noOfCond ; i++ ) {
							if( sc.getField(i).equals( "wearerNumber" ) ) {
								saveIndexWearerNumber = i;
							} else if( sc.getField(i).equals( "customer" ) ) {
								saveIndexCustomerID = i;
							} else if( sc.getField(i).equals( "sequenceNumber" ) ) {
								saveSequenceNumber = i;								
							} else {
								ABSStringUtils.concatenateStringsToStringBuilder( builder, new String[]{ ", ", getDBColumnByProperty( sc.getField(i) ) });
							}
						}
						newSql = builder.toString();

						String newSqlTables = " FROM WEAREREMPLOYMENT, WEARER ";
						String newSqlWhere = " where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and "
								+ " WEARER.WEARERNUMBER = ? and WEARER.CUSTOMER_ID = ? and "
								+ " WEAREREMPLOYMENT.SEQUENCENUMBER = ? ";
						newSql = newSql + newSqlTables + newSqlWhere ;
						DbUtils.close( rs, stmt );
						stmt = con.prepareStatement( newSql );
						stmt.setObject( 1, sc.getValue( saveIndexWearerNumber ) );
						stmt.setObject( 2, sc.getValue( saveIndexCustomerID ) );
						stmt.setObject(3, sc.getValue(saveSequenceNumber));
						rs = stmt.executeQuery();
						if( rs.next() ) {
							int posToTakeObject = 2;
							for( int i=0 ; i<noOfCond ; i++ ) {
								if( ! sc.getField(i).equals( "wearerNumber" ) && ! sc.getField(i).equals( "customer" ) && !sc.getField(i).equals( "sequenceNumber" )  ) {
									if( sc.getField( i ).equals( "dateActive" ) ) {
										 Date dbObj = rs.getDate( posToTakeObject );
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), dbObj ) ) {
											errorMsg += "\n - " + getResourceBundle().getString("msgPDWearer1") + " " + dbObj;
										}
									} else if( "wearer.dummyforpool".equals( sc.getField( i ) ) ) {
										 String dbObj = rs.getString( posToTakeObject );
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), dbObj ) ) {
											errorMsg += "\n - " + getResourceBundle().getString("msgPDWearer4");
										}
									} else if( sc.getField( i ).equals( "dateInactive" ) ) {
										 Date dbObj = rs.getDate( posToTakeObject );
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), dbObj ) ) {
											errorMsg += "\n - " + getResourceBundle().getString("msgPDWearer5") + " " + dbObj;
										}
									}  else {
										if( ! realValueMatchWantedValue( sc.getRelOperator(i), sc.getValue( i ), rs.getObject( posToTakeObject ) ) ) {
											errorMsg += "\n -  " + getResourceBundle().getString( "msgPDCustomer15" ) + " " + getDBColumnByProperty( sc.getField( i ) ) + ":" + rs.getObject( posToTakeObject );
										}
									}
									posToTakeObject++;
								}
							}
						} else {
							errorMsg = "\n - " + getResourceBundle().getString("msgPDWearer3");
						}
						throw new WarningException( errorMsg, "" );
					}
				}
	    }
	    catch (ProcessCancelledException pce) {
	      // ProcessCancelledException is not an error so do nothing here
	    }
	    catch(Exception e){
	      ExceptionHandlerServer.handle(e);
	      return null;
	    }
	    finally {
	      DbUtils.close(rs, stmt);
		  DbUtils.close(rsSeq, stmtSeq);
	    }
	    //returns the result collection
	    return al;
	  }
	/**
	 * feed the wearer employment with related datas
	 * 
	 * @param wemp
	 * @throws ServerArchipelException
	 */
	public void loadRelatedInfo(WearerEmployment wemp) throws ServerArchipelException {
		// Reads one joined row for the employment and copies wearer, distribution point,
		// department, customer, cost centers and the code label layout onto the given object. The
		// delivery point and both cost centers are inner joins, so an employment whose
		// distribution point lacks one finds no row. A missing row throws
		// ExhaustedResultSetException.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Most columns are read by fixed numbers; a running index starts only at 51. A column
			// added in the middle therefore shifts every later number. WEMP.SEQUENCENUMBER is
			// selected at both 22 and 30.
			String sqlStatement = "select"
					+ " WEMP.WEARER_ID,"
					+ " WEARER.WEARERNUMBER,"
					+ " WEARER.FULLNAME,"
					+ " WEMP.DISTRIBUTIONPOINT_ID,"
					+ " DIP.DISTRIBUTIONPOINTNUMBER,"
					+ " DIP.DESCRIPTION,"
					+ " DIP.DEPARTMENT_ID,"
					+ " DEP.DEPARTMENTNUMBER,"
					+ " DEP.DESCRIPTION,"
					+ " DEP.CUSTOMER_ID,"
					+ " CUST.CUSTOMERNUMBER,"
					+ " CUST.NAME,"
					+ " CUST.RETURNGARMENTS,"
					+ " WEMP.FLAG_ID,"
					+ " WEMP.FLAGSTARTDATE,"
					+ " WEARER.FLAG_ID,"
					+ " WEARER.FLAGSTARTDATE,"
					+ " WEARER.REMARK,"
					+ " WEMP.LOCKER_ID,"
					+ " WEMP.GARMENTDISPENSER_ID,"
					+ " WEMP.DELIVERYPOINT_ID,"
					+ " WEMP.SEQUENCENUMBER,"
					+ " CUST.OUTSCANSORT,"
					+ " CUST.CODELABELLAYOUT_ID,"
					+ " LLCUSTCODE.CODE,"
					+ " LLCUSTCODE.DESCRIPTION,"
					+ " LLWFCODE.LABELLAYOUT_ID,"
					+ " LLWFCODE.CODE,"
					+ " LLWFCODE.DESCRIPTION,"
					+ " WEMP.SEQUENCENUMBER,"
					+ " CUST.chargewashfirstissue,"
					+ " CUST.CUSTOMERRELATED,"
					+ " CUST.DEBTOR_ID,"
					+ " CUST.MASTERACCOUNT_ID,"
					+ " CUST.swingsuitdelivery,"
					+ " WEMP.DISPENSECREDIT,"
					+ " WEMP.SYSTEMUSER_ID,"
					+ " WEMP.TIMESTAMP,"
					+ " WEMP.WEARERFUNCTION_ID,"
					+ " CUST.GARMENTINSURANCE,"
					+ " WEARER.DUMMYFORPOOL,"
					+ " DIP.DELIVERYPOINT_ID,"
					+ " DELP.SORTADDRESS,"
					+ " CUST.SERVICETEAM_ID,"
					+ " CUST.DEPOSITSTOCKALLOWED,"
					+ " CUST.OUTSCANCONFIRMWEARERCHNG,"
					+ " CUST.flatratedtypecharge,"
					+ " CUST.CHARGEPRECHARGES,"
					+ " DEP.PLANTDEPARTMENT_ID,"
					+ "CUST.PLANTDEPARTMENT_ID,"
					+ " CC.COSTCENTER_ID,"
					+ " CC.CODE,"
					+ " CC.DESCRIPTION,"
					+ " CC2.COSTCENTER_ID,"
					+ " CC2.CODE,"
					+ " CC2.DESCRIPTION,"
					+ " CUST.VARIABLESERVICES,"
					+ " CUST.defaultbusinessunit_id,"
					+ " WEARER.customeremployeenumber,"
					+ " DELP.CODE,"
					+ " CUST.COMMONCUSTOMER_ID,"
					+ " CUST.OTHERCUSTOMER_ID,"
					+ " CUST.SHOWREASONCODEOUTSCAN,"
					+ " WEARER.DATEINACTIVE,"
					+ " CUST.MARKETSEGMENT_ID"
					+ " from WEARER,"
					+ " DISTRIBUTIONPOINT DIP,"
					+ " DEPARTMENT DEP,"
					+ " COSTCENTER CC,"
					+ " COSTCENTER CC2"
					+ "       , CUSTOMER CUST"
					+ "         left outer join LABELLAYOUT LLCUSTCODE on LLCUSTCODE.LABELLAYOUT_ID = CUST.CODELABELLAYOUT_ID"
					+ "     , WEAREREMPLOYMENT WEMP"
					+ "         left outer join "
					+ "               (WEARERFUNCTION WEARERFUNC left outer join LABELLAYOUT LLWFCODE "
					+ "                      on LLWFCODE.LABELLAYOUT_ID = WEARERFUNC.CODELABELLAYOUT_ID )"
					+ "             on WEARERFUNC.WEARERFUNCTION_ID = WEMP.WEARERFUNCTION_ID "
					+ " , DELIVERYPOINT DELP"
					+ " where WEMP.WEAREREMPLOYMENT_ID = ?"
					+ " and WEMP.WEARER_ID = WEARER.WEARER_ID"
					+ " and WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
					+ " and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
					+ " and DEP.CUSTOMER_ID = CUST.CUSTOMER_ID"
					+ " and DELP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID"
					+ " and CC.COSTCENTER_ID = DEP.COSTCENTER_ID "
					+ " AND CC2.COSTCENTER_ID = DIP.COSTCENTER_ID ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wemp.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				wemp.setWearer(new Wearer(rs.getLong( 1)));
				wemp.getWearer().setWearerNumber(rs.getLong( 2));
				wemp.getWearer().setFullName(rs.getString( 3));
				// The wearer's inactive date is at column 64, near the end of the select.
				wemp.getWearer().setDateInactive(rs.getDate(64));
				wemp.setSequenceNumber(rs.getShort( 30));
				wemp.setDistributionPoint(new DistributionPoint(rs.getLong( 4)));
				wemp.getDistributionPoint().setDistributionPointNumber(rs.getLong( 5));
				wemp.getDistributionPoint().setDescription(rs.getString( 6));
				wemp.getDistributionPoint().setDepartment(new Department(rs.getLong( 7)));
				wemp.getDistributionPoint().getDepartment().setNumber(rs.getLong( 8));
				wemp.getDistributionPoint().getDepartment().setDescription(rs.getString( 9));
				wemp.getDistributionPoint().getDepartment().setCustomer(new Customer(rs.getLong(10)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(11));
				wemp.getDistributionPoint().getDepartment().getCustomer().setName(rs.getString(12));
				wemp.getDistributionPoint().getDepartment().getCustomer().setReturnGarments(rs.getInt(13));
				wemp.getDistributionPoint().getDepartment().getCustomer().setOutScanSort(rs.getInt(23));
				// Wearer and department share one Customer object, so customer fields set later
				// through either path are visible from both.
				wemp.getWearer().setCustomer(wemp.getDistributionPoint().getDepartment().getCustomer());
				long id = rs.getLong(14);
				// Flag and flag start date come from the employment; the wearer's own flag is read
				// from columns 16 and 17 below.
				wemp.setFlag(rs.wasNull() ? null : new Flag(id));
				wemp.setFlagStartDate(rs.getDate(15));
				if (wemp.getFlag() != null) {
					genericLoadInfo(wemp.getFlag());
				}
				wemp.setDispenseCredit(rs.getInt(36));
				wemp.setSystemUserID(rs.getLong(37));
				wemp.setTimestamp(rs.getTimestamp(38));
				id = rs.getLong(39);
				if (rs.wasNull()) {
					wemp.setWearerFunction(null);
				}
				else {
					wemp.setWearerFunction(new WearerFunction(id));
					genericLoadInfo(wemp.getWearerFunction());
				}
				id = rs.getLong(16);
				wemp.getWearer().setFlag(rs.wasNull() ? null : new Flag(id));
				wemp.getWearer().setFlagStartDate(rs.getDate(17));
				wemp.getWearer().setRemark(rs.getString(18));
				id = rs.getLong (19);
				if (!rs.wasNull()) {
					wemp.setLocker(new Locker(id));
				} else {
					wemp.setLocker(null);
				}
				id = rs.getLong(20);
				if (!rs.wasNull()) {
					wemp.setGarmentDispenser(new GarmentDispenser(id));
					// Current and previous dispenser start equal, for later change detection.
					wemp.setPrevGarmentDispenser(new GarmentDispenser(id));
				}
				else {
					wemp.setGarmentDispenser(null);
				}
				id = rs.getLong(21);
				if (!rs.wasNull()) {
					wemp.setDeliveryPoint(new DeliveryPoint(id));
				} else {
					wemp.setDeliveryPoint(null);
				}
				wemp.setSequenceNumber(rs.getShort(22));

				LabelLayout codeLabelLayout = null;
				// The function's code label layout (columns 27 to 29) wins; the customer's (24 to
				// 26) is the fallback.
				id = rs.getLong(27);
				if (!rs.wasNull()) {
					codeLabelLayout = new LabelLayout(id, rs.getString(28), rs.getString(29));
				} else {
					id = rs.getLong(24);
					if (!rs.wasNull()) {
						codeLabelLayout = new LabelLayout(id, rs.getString(25) , rs.getString(26));
					}
				}
				// Recuperation de la zone code par defaut
				if (codeLabelLayout == null) {
					codeLabelLayout = pdLabelLayout.getDefaultLabelLayout(1);
				}
				wemp.getDistributionPoint().getDepartment().getCustomer().setCodeLabelLayout(codeLabelLayout);
				wemp.getDistributionPoint().getDepartment().getCustomer().setChargeWashFirstIssue("Y".equals(rs.getString(31)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setCustomerRelated(rs.getInt(32));
				wemp.getDistributionPoint().getDepartment().getCustomer().setDebtor(new Debtor(rs.getLong(33)));
				// The market segment is read from column 65, the last column, although it is set
				// among the customer fields.
				wemp.getDistributionPoint().getDepartment().getCustomer().setMarketSegment(new MarketSegment(rs.getLong(65)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setMasterAccount(new MasterAccount(rs.getLong(34)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setSwingSuitDelivery("Y".equals(rs.getString(35)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setGarmentInsurance(rs.getInt(40));
				wemp.getWearer().setDummyForPool("Y".equals(rs.getString(41)));
				wemp.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(42)));
				wemp.getDistributionPoint().getDeliveryPoint().setSortAddress(rs.getString(43));
				long id44 = rs.getLong(44);
				if (rs.wasNull()) {
					wemp.getDistributionPoint().getDepartment().getCustomer().setServiceTeam(null);
				} else {
					wemp.getDistributionPoint().getDepartment().getCustomer().setServiceTeam(new ServiceTeam(id44));
				}
				// A dispenser replaces the employment's delivery point with the dispenser's.
				// Without one, a locker's delivery point is used. Otherwise the stored one from
				// column 21 stays.
				if (wemp.getGarmentDispenser() != null) {
					genericLoadInfo(wemp.getGarmentDispenser());
					wemp.setDeliveryPoint(wemp.getGarmentDispenser().getDeliveryPoint());
				}
				else if (wemp.getLocker() != null) {
					genericLoadInfo(wemp.getLocker());
					wemp.setDeliveryPoint(wemp.getLocker().getDeliveryPoint());
				}
				wemp.getDistributionPoint().getDepartment().getCustomer().setDepositStockAllowed("Y".equals(rs.getString(45)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setOutscanconfirmwearerchng("Y".equals(rs.getString(46)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setFlatRatedTypeCharge("Y".equals(rs.getString(47)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setChargePreCharge("Y".equals(rs.getString(48)));
				long id49 = rs.getLong(49);
				if (rs.wasNull()) {
					wemp.getDistributionPoint().getDepartment().setPlantDepartment(null);
				} else {
					wemp.getDistributionPoint().getDepartment().setPlantDepartment(new PlantDepartment(id49));
				}
				long id50 = rs.getLong(50);
				if (rs.wasNull()) {
					wemp.getDistributionPoint().getDepartment().getCustomer().setPlantDepartment(null);
				} else {
					wemp.getDistributionPoint().getDepartment().getCustomer().setPlantDepartment(new PlantDepartment(id50));
				}
				// From column 51 on a running index is used, so these reads follow the select
				// order exactly.
				int idx = 51;
				CostCenter cc = new CostCenter(rs.getLong(idx++));
				cc.setCode(rs.getString(idx++));
				cc.setDescription(rs.getString(idx++));
				wemp.getDistributionPoint().getDepartment().setCostCenter(cc);
				CostCenter cc2 = new CostCenter(rs.getLong(idx++));
				cc2.setCode(rs.getString(idx++));
				cc2.setDescription(rs.getString(idx++));
				wemp.getDistributionPoint().setCostCenter(cc2);
				wemp.getWearer().getCustomer().setVariableServices(rs.getInt(idx++));
				wemp.getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
				wemp.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
				wemp.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(idx++));
				wemp.getDistributionPoint().getDepartment().getCustomer().setCommonCustomer(new Customer(rs.getLong(idx++)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setOtherCustomer(new Customer(rs.getLong(idx++)));
				wemp.getDistributionPoint().getDepartment().getCustomer().setShowReasonCodeOutscan("Y".equalsIgnoreCase(rs.getString(idx++)));
			}
			else {
				// Thrown when the id matches no row, including rows dropped by the inner joins.
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (SQLException e) {	
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	/**
	 * Load the wearer employments in arguments with data needed for printqueue
	 * 
	 * @param wearerEmploymentList
	 * @throws ServerArchipelException
	 */
	public void loadInfoForPrintQueue(List<WearerEmployment> wearerEmploymentList) throws ServerArchipelException {
		// Fills every employment in the list from one query with an IN condition over their ids,
		// matching each row back to its list entry. The delivery address is the first present of
		// the employment's delivery point address, the locker's and the dispenser's. That one
		// Address object is attached to whichever of these delivery points exist.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuffer sqlStatement = new StringBuffer();
			sqlStatement.append("select WEMP.WEAREREMPLOYMENT_ID, WEMP.DISTRIBUTIONPOINT_ID, DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION,"
			    +"\nDIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION,"
			    +"\ncoalesce (DP.DELIVERYADDRESS_ID,"
			    +"\n         (select P.DELIVERYADDRESS_ID from DELIVERYPOINT P where P.DELIVERYPOINT_ID = LOCKER.DELIVERYPOINT_ID),"
			    +"\n         (select P.DELIVERYADDRESS_ID from DELIVERYPOINT P where P.DELIVERYPOINT_ID = GDISP.DELIVERYPOINT_ID)),"
			    +"\nWEMP.DELIVERYPOINT_ID, DP.CODE, DP.DESCRIPTION,"
			    +"\nWEMP.WEARER_ID, WEARER.WEARERNUMBER, WEARER.CUSTOMEREMPLOYEENUMBER,"
			    +"\nWEARER.SEARCHNAME, WEARER.FULLNAME, WEARER.EMBLEMNAME,"
			    +"\nWEMP.SEQUENCENUMBER, WEARER.SEX, WEMP.GARMENTDISPENSER_ID, GDISP.CODE, GDISP.DELIVERYPOINT_ID,"
			    +"\nWEMP.LOCKER_ID, LOCKER.BANK, LOCKER.LOCKER, LOCKER.DELIVERYPOINT_ID,"
			    +"\nWEMP.WEARERFUNCTION_ID, WF.CODE, WF.DESCRIPTION,WF.SPECIALMINIMUMGRADE_ID, QG.CODE,"
			    +"\nWEARER.FIRSTNAME, WEARER.REMARK, DEP.LEGACYDEPARTMENTCODE, WEARER.MYGENDER"
			    +"\nfrom WEAREREMPLOYMENT WEMP join WEARER on WEMP.WEARER_ID = WEARER.WEARER_ID"
			    +"\njoin DISTRIBUTIONPOINT DIP on WEMP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID"
			    +"\njoin DEPARTMENT DEP on DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
			    +"\nleft outer join GARMENTDISPENSER GDISP on WEMP.GARMENTDISPENSER_ID = GDISP.GARMENTDISPENSER_ID"
			    +"\nleft outer join LOCKER on WEMP.LOCKER_ID = LOCKER.LOCKER_ID"
			    +"\nleft outer join DELIVERYPOINT DP on WEMP.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID"
			    +"\nleft outer join (WEARERFUNCTION WF left outer join QUALITYGRADE QG on WF.SPECIALMINIMUMGRADE_ID = QG.QUALITYGRADE_ID)"
			    +"\n     on WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID"
			    +"\nwhere ");
			// prepareConditionsForSqlInSplitted builds the IN condition for the given count; the
			// ids are then bound in list order from the first parameter.
			sqlStatement.append(prepareConditionsForSqlInSplitted("WEMP.WEAREREMPLOYMENT_ID", wearerEmploymentList.size()));
			stmt = con.prepareStatement(sqlStatement.toString());
			int idx=1;
			for (WearerEmployment wearerEmployment:wearerEmploymentList) {
				stmt.setLong(idx++, wearerEmployment.getID() );
			}
			rs = stmt.executeQuery();
			while(rs.next()) {
				idx=1;
				long wempID = rs.getLong (idx++);
				// Each row scans the list for the entry with this id. Rows can only carry ids from
				// the list, so a match exists.
				WearerEmployment wearerEmployment = wearerEmploymentList.stream().filter(wemp->wemp.getID()==wempID).collect(Collectors.toList()).get(0);
				wearerEmployment.setDistributionPoint(new DistributionPoint (rs.getLong (idx++)));
				wearerEmployment.getDistributionPoint().setDepartment(new Department (rs.getLong (idx++)));
				wearerEmployment.getDistributionPoint().getDepartment().setNumber(rs.getLong (idx++));
				wearerEmployment.getDistributionPoint().getDepartment().setDescription(rs.getString (idx++));
				wearerEmployment.getDistributionPoint().setDistributionPointNumber(rs.getLong (idx++));
				wearerEmployment.getDistributionPoint().setDescription(rs.getString (idx++));
				Address address = new Address(rs.getLong (idx++));
				// The address is kept only when the coalesce found one; a NULL leaves it null for
				// all delivery points below.
				if (rs.wasNull()) address = null;
				long deliveryPointID = rs.getLong (idx++);
				if (rs.wasNull()) {
					wearerEmployment.setDeliveryPoint(null);
					// Without a direct delivery point, its code and description columns are
					// skipped.
					idx+=2;
				}
				else {
					wearerEmployment.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
					wearerEmployment.getDeliveryPoint().setCode(rs.getString (idx++));
					wearerEmployment.getDeliveryPoint().setDescription(rs.getString (idx++));
					wearerEmployment.getDeliveryPoint().setDeliveryAddress(address);
				}
				wearerEmployment.setWearer(new Wearer (rs.getLong (idx++)));
				wearerEmployment.getWearer().setWearerNumber(rs.getLong (idx++));
				wearerEmployment.getWearer().setCustomerEmployeeNumber(rs.getString (idx++));
				wearerEmployment.getWearer().setSearchName(rs.getString (idx++));
				wearerEmployment.getWearer().setFullName (rs.getString (idx++));
				wearerEmployment.getWearer().setEmblemName (rs.getString (idx++));
				wearerEmployment.setSequenceNumber (rs.getShort (idx++));
				// Sex is taken as the first character, so the column must hold a value.
				wearerEmployment.getWearer().setSex (rs.getString (idx++).charAt(0));
				long garmentDispenserID = rs.getLong (idx++);
				if (rs.wasNull()) {
					wearerEmployment.setGarmentDispenser(null);
					// Without a dispenser, its code and delivery point id are skipped.
					idx+=2;
				}
				else {
					wearerEmployment.setGarmentDispenser(new GarmentDispenser (garmentDispenserID));
					wearerEmployment.getGarmentDispenser().setCode(rs.getString (idx++));
					wearerEmployment.getGarmentDispenser().setDeliveryPoint(new DeliveryPoint (rs.getLong (idx++)));
					wearerEmployment.setPrevGarmentDispenser(new GarmentDispenser (garmentDispenserID));
					wearerEmployment.getGarmentDispenser().getDeliveryPoint().setDeliveryAddress(address);
				}
				long lockerID= rs.getLong (idx++);
				if (rs.wasNull()) {
					wearerEmployment.setLocker(null);
					// Without a locker, its bank, locker and delivery point id are skipped.
					idx+=3;
				} else {
					wearerEmployment.setLocker(new  Locker (lockerID));
					wearerEmployment.getLocker().setBank(rs.getString (idx++));
					wearerEmployment.getLocker().setLocker (rs.getString (idx++));
					wearerEmployment.getLocker().setDeliveryPoint(new DeliveryPoint (rs.getLong (idx++)));
					wearerEmployment.getLocker().getDeliveryPoint().setDeliveryAddress(address);
				}
				long wearerFunctionID = rs.getLong (idx++);
				if (rs.wasNull()) {
					wearerEmployment.setWearerFunction(null);
					// Without a function, four columns are skipped: code, description, grade id
					// and grade code.
					idx+=4;
				} else {
					wearerEmployment.setWearerFunction(new  WearerFunction (wearerFunctionID));
					wearerEmployment.getWearerFunction().setCode(rs.getString (idx++));
					wearerEmployment.getWearerFunction().setDescription(rs.getString ( idx++));
					long qualityGradeID = rs.getLong (idx++);
					if (rs.wasNull()) {
						wearerEmployment.getWearerFunction().setSpecialMinimumGrade(null);
						// Without a special minimum grade, only its code column is skipped.
						idx+=1;
					}
					else {
						wearerEmployment.getWearerFunction().setSpecialMinimumGrade(new QualityGrade (qualityGradeID));
						wearerEmployment.getWearerFunction().getSpecialMinimumGrade().setCode(rs.getString (idx++));
					}
				}
				wearerEmployment.getWearer().setFirstName (rs.getString (idx++));
				wearerEmployment.getWearer().setRemark(rs.getString (idx++));
				wearerEmployment.getDistributionPoint().getDepartment().setLegacyDepartmentCode(rs.getString (idx++));
				wearerEmployment.getWearer().setMyGender(rs.getString (idx++));
				// Without a direct delivery point, the locker's is used, then the dispenser's (the
				// same priority as the address coalesce), and it is loaded when found.
				if (wearerEmployment.getDeliveryPoint() == null) {
					if (wearerEmployment.getLocker() != null) {
						wearerEmployment.setDeliveryPoint(wearerEmployment.getLocker().getDeliveryPoint());
					} else if (wearerEmployment.getGarmentDispenser() != null) {
						wearerEmployment.setDeliveryPoint(wearerEmployment.getGarmentDispenser().getDeliveryPoint());
					}
					if (wearerEmployment.getDeliveryPoint() != null) {
						genericLoadInfo(wearerEmployment.getDeliveryPoint());
					}
				}
				if (address != null) {
					// The shared address is loaded once, after it has been attached.
					genericLoadInfo(address);
				}
				
			}
		} catch (Exception e) {	
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

    /**
     * Loads the wearer function of the weareremployment and its wearerinventories
     * for the given product, including their special grade
     *
     * @param wearerEmployment
     * @param product_id
     */
    public WearerEmployment loadReplacementInfo(WearerEmployment wearerEmployment, long product_id)
            throws ServerArchipelException {
        // Only inventory lines of this product are read, and they replace the employment's whole
        // inventory list. With no such line the list becomes empty and the function keeps its
        // value, because the function is set only from the first row.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select WE.WEARERFUNCTION_ID, WI.WEARERINVENTORY_ID, WI.SPECIALGRADE_ID"
                    + " from WEAREREMPLOYMENT WE, WEARERINVENTORY WI"
                    + " where WE.WEAREREMPLOYMENT_ID = ?"
                    + " and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
                    + " and WI.PRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, wearerEmployment.getID());
            stmt.setLong(2, product_id);

            rs = stmt.executeQuery();
            ArrayList wearerInventories = new ArrayList<>();
            boolean firsttime = true;
            while (rs.next()) {
                // the wearer function is the same on every row
                if (firsttime) {
                    long functionID = rs.getLong(1);
                    if (rs.wasNull()) {
                        wearerEmployment.setWearerFunction(null);
                    } else {
                        wearerEmployment.setWearerFunction(new WearerFunction(functionID));
                        genericLoadInfo(wearerEmployment.getWearerFunction());
                    }
                    firsttime = false;
                }
                long inventoryID = rs.getLong(2);
                WearerInventory wi = new WearerInventory(inventoryID);
                wi.setProduct(new Product(product_id));
                long specialGradeID = rs.getLong(3);
                if (rs.wasNull()) {
                    wi.setSpecialGrade(null);
                } else {
                    wi.setSpecialGrade(new QualityGrade(specialGradeID));
                    genericLoadInfo(wi.getSpecialGrade());
                }
                wearerInventories.add(wi);
            }
            wearerEmployment.setWearerInventories(wearerInventories);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the employment is returned with whatever had been set before the error.
            return wearerEmployment;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return wearerEmployment;
    }

    /**
     * Stores the wearer under the session key wearer, where the dispenser transaction builders
     * read it. The latest call wins, so callers set it right before each group of builder calls.
     */
    public void setWearer(Wearer w) {
        setSessionVariable("wearer", w);
    }

    /**
     * Returns whatever setWearer last stored in this session, or null.
     */
    public Wearer getWearer() {
        return (Wearer) getSessionVariable("wearer");
    }

    @Override
    protected void actionsBeforeRemove(long parentID, WearerEmployment po) throws ServerArchipelException {
        // The parent's remove hook also passes the parent id; only the employment id is needed
        // here.
        actionsBeforeRemovePO(po.getID());
    }

    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        // Runs before the row is deleted. It reloads the row from the database and, when it has a
        // dispenser, writes the delete transaction (type 12) and product transactions (type 52)
        // for that dispenser. It then clears the employment id on its link rows, so they keep the
        // wearer data after the delete.
        WearerEmployment we = new WearerEmployment(id);
        try {
            loadJustInfo(we);
        } catch (SQLException ndfex) {
            throw new NoDataFoundException(
                    "\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".",
                    ndfex.getMessage(), ndfex);
        }
        // loadJustInfo set the previous dispenser equal to the current one; the delete transaction
        // reads its code from there.
        if (we.getGarmentDispenser() != null) {
            genericLoadInfo(we.getDistributionPoint());
            genericLoadInfo(we.getDistributionPoint().getDepartment());
            if (we.getWearerFunction() != null) {
                genericLoadInfo(we.getWearerFunction());
            }
            genericLoadInfo(we.getDistributionPoint().getDepartment().getCostCenter());
            // The wearer is loaded and put into the session because the delete transaction reads
            // it only from there.
            genericLoadInfo(we.getWearer());
            setWearer(we.getWearer());
            createGDTransactionsForDeleteOrDisconnect(we, true);
            createGDTransactionsProductWearerInventory(we, true);
        }

        removeLink(id);
    }

    /**
     * removes the link records that point to this weareremployment
     *
     * @param id
     * @throws ServerArchipelException
     */
    public void removeLink(long id) throws ServerArchipelException {
        // The links keep their wearer number and names, which loadInfoLink uses once the
        // employment id is null.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update weareremployment_link" + " set weareremployment_id = null"
                    + ", SYSTEMUSER_ID = ? , TIMESTAMP = ?" + " where weareremployment_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, id);

            stmt.executeUpdate();

            stmt.close();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Create the necessary record GarmentDispenserTransaction for each uniqueitem
     * that is assigned to the weareremployment
     *
     * @param we
     * @param rag true for a rag transaction, false for a disconnect transaction
     */
    public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment we, boolean rag)
            throws ServerArchipelException {

        // A null inventory line selects all unique items of the employment.
        createGDTransactionsRagOrDisconnectUniqueItems(we, null, rag);

    }

    /**
     * Create the necessary record GarmentDispenserTransaction for each uniqueitem
     * that is assigned to a wearerinventory
     *
     * @param we
     * @param wi
     * @param rag true for a rag transaction, false for a disconnect transaction
     */
    public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment we, WearerInventory wi, boolean rag)
            throws ServerArchipelException {
        // A null item selects all unique items of the line or employment.
        createGDTransactionsRagOrDisconnectUniqueItems(we, wi, rag, null);
    }

    /**
     * Create the necessary record GarmentDispenserTransaction for each
     * uniqueitemnonpool that is assigned to a wearerinventory or to a
     * weareremployment (as there is a unique id this will result in creating only
     * one transaction)
     *
     *
     * @param we
     * @param wi
     * @param rag true for a rag transaction, false for a disconnect transaction
     * @param ui
     */
    public void createGDTransactionsRagOrDisconnectUniqueItems(WearerEmployment we, WearerInventory wi, boolean rag,
            UniqueItemNonPool ui) throws ServerArchipelException {
        // Reads the unique non-pool items of the employment, of one inventory line or of one item,
        // whose status of type UI has code 30 or 20. It creates one transaction per item: type 22
        // when rag is true, 23 otherwise. Each transaction is addressed to the previous
        // dispenser's code and carries item, product, size and grade data.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // nvl makes the size code the legacy size code when set, else the normal code. Grade
            // and secondary id come from scalar subselects.
            String sqlStatement = "select a.primaryid," + "       c.lastissuedate," + "       p.code,"
                    + "       nvl(s.legacysizecode, s.code),"
                    + "       (select q.code" + "          from qualitygrade q"
                    + "         where c.qualitygrade_id = q.qualitygrade_id)," + "       a.washestotal,"
                    + "       (select su.secondaryid" + "          from secondaryuniqueitem su"
                    + "         where a.uniqueitem_id = su.uniqueitem_id)," + " a.customerowned,"
                    + " a.product_id"
                    + "   from uniqueitem          a,"
                    + "       uniqueitemnonpool   b," + "       uniqueitemfixedinfo c," + "       product             p,"
                    + "       sizedefinition      s" + " where b.uniqueitem_id = a.uniqueitem_id"
                    + "   and c.uniqueitem_id = a.uniqueitem_id"
                    + "   and a.status_id in (select status.status_id" + "                        from status"
                    + "                       where status.code in (?, ?)" + "                         and status.statustype = ?)"
                    + "   and a.product_id = p.product_id"
                    + "   and a.sizedefinition_id = s.sizedefinition_id"
                    + (wi == null ? "   and b.weareremployment_id = ?" : " and b.wearerinventory_id = ? ")
                    + (ui == null ? "" : " and b.uniqueitem_id = ?");

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            // Bind order follows the text: the two status codes, the status type, the employment
            // or line id, then the optional item id.
            stmt.setString(i++, "30");
            stmt.setString(i++, "20");
            stmt.setString(i++, "UI");
            stmt.setLong(i++, wi == null ? we.getID() : wi.getID());
            if (ui != null) {
                stmt.setLong(i++, ui.getID());
            }

            rs = stmt.executeQuery();
            // The session wearer is used, with the employment's wearer as default. Its customer
            // must be loaded because its id and object go into each transaction.
            Wearer wearer = getSessionVariable("wearer", we.getWearer());
            while (rs.next()) {
                GDTransaction gdt = new GDTransaction();
                // The business unit is looked up per item from its product, so items of one wearer
                // can go to different business units.
                long buID = pdCustomerActivities.getProcessBUForProduct(wearer.getCustomer().getID(), rs.getLong(9));
                gdt.setBusinessUnit(new BusinessUnit(buID));
                gdt.setCustomer(wearer.getCustomer());
                gdt.setGdTransactionType(rag ? 22 : 23);
                gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
                gdt.setStatus(getStatusNewGD());
                // The previous dispenser must be set and loaded, as actionsAfterStore does before
                // calling this.
                gdt.setGarmentDispenserCode(we.getPrevGarmentDispenser().getCode());
                gdt.setWearerNumber(wearer.getWearerNumber());

                gdt.setPrimaryID(rs.getString(1));
                gdt.setLastIssueDate(rs.getDate(2));
                gdt.setProductCode(rs.getString(3));
                gdt.setSizeCode(rs.getString(4));
                gdt.setGradeCode(rs.getString(5));
                gdt.setNumberOfWashings(rs.getLong(6));
                gdt.setDummyForPool(wearer.isDummyForPool());
                gdt.setSecondaryID(rs.getString(7));
                gdt.setCustomerOwned("Y".equals(rs.getString(8)));
                gdt.setAdminNr(wearer.getCustomerEmployeeNumber());

                genericCreate(gdt);

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Create the necessary record GarmentDispenserTransaction for a delete or a
     * disconnect of the weareremployment
     *
     * @param we
     * @param delete
     */
    public void createGDTransactionsForDeleteOrDisconnect(WearerEmployment we, boolean delete)
            throws ServerArchipelException {
        // Creates one transaction for the wearer leaving the previous dispenser, type 12 for
        // delete and 13 for disconnect, with wearer and employment data. The wearer is read only
        // from the session, so setWearer must come first, and the previous dispenser must be set.
        genericLoadInfo(we.getPrevGarmentDispenser());
        GDTransaction gdt = new GDTransaction();
        Wearer wearer = (Wearer) getSessionVariable("wearer");
        gdt.setCustomer(wearer.getCustomer());
        // The customer's default business unit is used when present, otherwise the session's
        // current one.
        gdt.setBusinessUnit(wearer.getCustomer().getDefaultBU() != null ? wearer.getCustomer().getDefaultBU()
                : getSession().getCurrentBusinessUnit());
        gdt.setGdTransactionType(delete ? 12 : 13);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(we.getPrevGarmentDispenser().getCode());
        gdt.setWearerNumber(wearer.getWearerNumber());
        gdt.setWearerName(wearer.getFullName());
        gdt.setWearerDateActive(wearer.getDateActive());
        gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
        // Card number and credit are the previous values captured at load time, not the edited
        // ones.
        gdt.setCardNumber(we.getPrevCardNumber());
        gdt.setSex(String.valueOf(wearer.getSex()));
        gdt.setMyGender(wearer.getMyGender());
        if (we.getWearerFunction() != null) {
            // The function's export code is preferred; an empty or null one falls back to the
            // function code.
            if (we.getWearerFunction().getExportGDCode() != null && !"".equals(we.getWearerFunction().getExportGDCode())) {
                gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
            } else {
                gdt.setFunctionCode(we.getWearerFunction().getCode());
            }
        }
        gdt.setWearerDateInactive(wearer.getDateInactive());
        gdt.setCredit(we.getPrevDispenseCredit());
        gdt.setWearerFirstName(wearer.getFirstName());
        gdt.setDummyForPool(wearer.isDummyForPool());
        if (we.getGarmentDispenser() != null) {
            // When a new dispenser is set, its code goes into the old dispenser code field.
            gdt.setOldGDCode(we.getGarmentDispenser().getCode());
        }
        if (wearer.getCustomerEmployeeNumber() != null) {
            gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
        }
        // The cost center code is copied only when the department and cost center objects exist;
        // it is not loaded here.
        if (we.getDistributionPoint().getDepartment() != null
                && we.getDistributionPoint().getDepartment().getCostCenter() != null) {
            gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
        }
        genericCreate(gdt);
    }

    /**
     * Create the necessary record GarmentDispenserTransaction for an insert or a
     * connect of the weareremployment
     *
     * @param we
     * @param insert
     */
    public void createGDTransactionsForInsert(WearerEmployment we, boolean insert) throws ServerArchipelException {
        // Creates one transaction for the wearer joining the current dispenser, type 10 for insert
        // and 14 for connect. The business unit is the first one of the web user's plant when the
        // employment carries a web user with a plant. Otherwise it is the customer's default
        // business unit, which is loaded here.
        GDTransaction gdt = new GDTransaction();
        long webUserId = 0L;
        long webUserPlantId = 0L;
        BusinessUnit webUserBu = null;
        // The session wearer is used, with the employment's wearer as default.
        Wearer wearer = getSessionVariable("wearer", we.getWearer());
        if (we.getWebUserID() > 0) {
            webUserId = we.getWebUserID();

        }
        // Each step runs only when the previous one gave a positive value, so a missing web user
        // or plant falls through to the customer's business unit.
        if (webUserId > 0) {
            webUserPlantId = pdWebUser.getWEBUserPlantID(webUserId);
        }
        if (webUserPlantId > 0) {
            webUserBu = pdBusinessUnit.getFirstBusinessUnitOfPlant(webUserPlantId);
        }
        if (webUserBu != null) {
            gdt.setBusinessUnit(webUserBu);
        } else {
            BusinessUnit customerDefaultBU = wearer.getCustomer().getDefaultBU();
            pdBusinessUnit.loadInfo(customerDefaultBU);
            gdt.setBusinessUnit(customerDefaultBU);
        }
        GarmentDispenser gd = we.getGarmentDispenser();
        // The dispenser is loaded so its code is known. gd is the same object as
        // we.getGarmentDispenser(), so both code assignments give the same value.
        pdGarmentDispenser.loadInfo(gd);

        gdt.setCustomer(wearer.getCustomer());
        gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
        gdt.setGdTransactionType(insert ? 10 : 14);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(gd.getCode());
        gdt.setWearerNumber(wearer.getWearerNumber());
        gdt.setWearerName(wearer.getFullName());
        gdt.setWearerDateActive(wearer.getDateActive());
        gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
        // Card number and credit are the current values, the counterpart of the previous values
        // used for disconnects.
        gdt.setCardNumber(we.getCardNumber());
        gdt.setSex(String.valueOf(wearer.getSex()));
        gdt.setMyGender(wearer.getMyGender());
        if (we.getWearerFunction() != null) {
            if (we.getWearerFunction().getExportGDCode() != null && !"".equals(we.getWearerFunction().getExportGDCode())) {
                gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
            } else {
                gdt.setFunctionCode(we.getWearerFunction().getCode());
            }
        }
        gdt.setWearerDateInactive(wearer.getDateInactive());
        gdt.setCredit(we.getDispenseCredit());
        gdt.setWearerFirstName(wearer.getFirstName());
        gdt.setDummyForPool(wearer.isDummyForPool());
        if (wearer.getCustomerEmployeeNumber() != null) {
            gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
        }
        if (we.getDistributionPoint().getDepartment() != null
                && we.getDistributionPoint().getDepartment().getCostCenter() != null) {
            // The cost center is loaded here before its code is copied, unlike in the disconnect
            // builder.
            genericLoadInfo(we.getDistributionPoint().getDepartment().getCostCenter());
            gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
        }

        genericCreate(gdt);
    }

    /**
     * Create the necessary record GarmentDispenserTransaction for each uniqueitem
     * that is assigned to the weareremployment
     *
     * @param we
     */
    public void createGDTransactionsIssueUniqueItems(WearerEmployment we) throws ServerArchipelException {
        // A null inventory line selects all unique items of the employment.
        createGDTransactionsIssueUniqueItems(we, null);
    }

    /**
     * Create the necessary record GarmentDispenserTransaction for each uniqueitem
     * that is assigned to a wearerinventory
     *
     * @param we
     * @param wi
     */
    public void createGDTransactionsIssueUniqueItems(WearerEmployment we, WearerInventory wi)
            throws ServerArchipelException {
        // A null item selects all unique items of the line or employment.
        createGDTransactionsIssueUniqueItems(we, wi, null);
    }

    /**
     * Create the necessary record GarmentDispenserTransaction for each
     * uniqueitemnonpool that is assigned to a wearerinventory or to a
     * weareremployment (as there is a unique id this will result in creating only
     * one transaction)
     *
     * @param we
     * @param wi
     * @param ui
     */
    public void createGDTransactionsIssueUniqueItems(WearerEmployment we, WearerInventory wi, UniqueItemNonPool ui)
            throws ServerArchipelException {
        // Creates a type 20 transaction, addressed to the current dispenser, for each unique
        // non-pool item whose status code is 30 or 20. The items are those of the employment, of
        // one inventory line, or one item. With an inventory line, its personalized flag is
        // selected as a tenth column and copied to each transaction.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The secondary id is outer joined, while quality grade, size and product are inner
            // joins, so items without a grade are not reported.
            String sqlStatement = "select a.primaryid, "
                    + "c.lastissuedate, "
                    + "p.code, "
                    + "nvl(s.legacysizecode, s.code), "
                    + "q.code, "
                    + "a.washestotal, "
                    + "su.secondaryid, "
                    + "a.customerowned, "
                    + "a.product_id "
                    + (wi != null ? ", wi.personalizedgarment " : "")
                    + "from uniqueitem a "
                    + "left outer join secondaryuniqueitem su on a.uniqueitem_id = su.uniqueitem_id "
                    + ",uniqueitemnonpool b, "
                    + "uniqueitemfixedinfo c, "
                    + "status, "
                    + "product p,"
                    + "sizedefinition s, "
                    + "qualitygrade q "
                    + (wi != null ? ", wearerinventory wi " : "")
                    + "where b.uniqueitem_id = a.uniqueitem_id "
                    + "and c.uniqueitem_id = a.uniqueitem_id "
                    + "and a.status_id = status.status_id "
                    + "and a.product_id = p.product_id "
                    + "and a.sizedefinition_id = s.sizedefinition_id "
                    + "and c.qualitygrade_id = q.qualitygrade_id "
                    + (wi != null ? "and b.wearerinventory_id = wi.wearerinventory_id " : "")
                    + "and " + (wi == null ? " b.weareremployment_id = ? " : " b.wearerinventory_id = ? ")
                    + "and status.code in (?, ?) " + (ui == null ? "" : " and b.uniqueitem_id = ?");

            stmt = con.prepareStatement(sqlStatement);

            // Unlike the rag query, the id comes first here, then the two status codes and the
            // optional item id.
            stmt.setLong(1, wi == null ? we.getID() : wi.getID());
            stmt.setString(2, "30");
            stmt.setString(3, "20");
            if (ui != null) {
                stmt.setLong(4, ui.getID());
            }

            rs = stmt.executeQuery();
            // The wearer comes only from the session, so setWearer must come first.
            Wearer wearer = (Wearer) getSessionVariable("wearer");
            while (rs.next()) {
                int idx = 1;
                GDTransaction gdt = new GDTransaction();
                gdt.setCustomer(wearer.getCustomer());

                gdt.setGdTransactionType(20);
                gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
                gdt.setStatus(getStatusNewGD());
                gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
                gdt.setWearerNumber(wearer.getWearerNumber());
                gdt.setWearerName(wearer.getFullName());

                gdt.setPrimaryID(rs.getString(idx++));
                gdt.setLastIssueDate(rs.getDate(idx++));
                gdt.setProductCode(rs.getString(idx++));
                gdt.setSizeCode(rs.getString(idx++));
                gdt.setGradeCode(rs.getString(idx++));
                gdt.setNumberOfWashings(rs.getLong(idx++));
                gdt.setDummyForPool(wearer.isDummyForPool());
                gdt.setSecondaryID(rs.getString(idx++));
                gdt.setCustomerOwned("Y".equals(rs.getString(idx++)));
                long buID = pdCustomerActivities.getProcessBUForProduct(wearer.getCustomer().getID(), rs.getLong(idx++));
                gdt.setBusinessUnit(new BusinessUnit(buID));
                // Without an inventory line the tenth column does not exist, and the && stops
                // before getString reads it.
                gdt.setPersonalizedItem(wi != null && "Y".equals(rs.getString(idx)));
                gdt.setAdminNr(wearer.getCustomerEmployeeNumber());

                genericCreate(gdt);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * Creates a type 11 transaction with the wearer's current data at the current dispenser. It
     * adds the old admin number when that differs from the current one, and the previous
     * dispenser's code. The wearer is read from the session. The department's cost center must be
     * set; it is loaded only when its code is still empty.
     */
    public void createGDTransactionsForChangeWearer(WearerEmployment we) throws ServerArchipelException {
        GDTransaction gdt = new GDTransaction();
        Wearer wearer = (Wearer) getSessionVariable("wearer");
        gdt.setCustomer(wearer.getCustomer());
        gdt.setBusinessUnit(wearer.getCustomer().getDefaultBU() != null ? wearer.getCustomer().getDefaultBU()
                : getSession().getCurrentBusinessUnit());
        gdt.setGdTransactionType(11);
        gdt.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
        gdt.setWearerNumber(wearer.getWearerNumber());
        gdt.setWearerName(wearer.getFullName());
        gdt.setWearerDateActive(wearer.getDateActive());
        gdt.setDepartmentNumber(we.getDistributionPoint().getDepartment().getNumber());
        gdt.setCardNumber(we.getCardNumber());
        gdt.setSex(String.valueOf(wearer.getSex()));
        gdt.setMyGender(wearer.getMyGender());
        if (we.getWearerFunction() != null) {
            if (we.getWearerFunction().getExportGDCode() != null && !"".equals(we.getWearerFunction().getExportGDCode())) {
                gdt.setFunctionCode(we.getWearerFunction().getExportGDCode());
            } else {
                gdt.setFunctionCode(we.getWearerFunction().getCode());
            }
        }
        gdt.setWearerDateInactive(wearer.getDateInactive());
        gdt.setCredit(we.getDispenseCredit());
        gdt.setWearerFirstName(wearer.getFirstName());
        gdt.setDummyForPool(wearer.isDummyForPool());
        // The old admin number is sent only when a previous one exists and differs from the
        // current one.
        if (wearer.getPrevCustomerEmployeeNumber() != null
                && !wearer.getPrevCustomerEmployeeNumber().equals(wearer.getCustomerEmployeeNumber())) {
            gdt.setOldAdminNumber(wearer.getPrevCustomerEmployeeNumber());
        }
        if (wearer.getCustomerEmployeeNumber() != null) {
            gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
        }
        if (we.getPrevGarmentDispenser() != null) {
            gdt.setOldGDCode(we.getPrevGarmentDispenser().getCode());
        }

        if (we.getDistributionPoint().getDepartment().getCostCenter().getCode() == null
                || "".equals(we.getDistributionPoint().getDepartment().getCostCenter().getCode())) {
            genericLoadInfo(we.getDistributionPoint().getDepartment().getCostCenter());
        }
        gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());

        genericCreate(gdt);
    }
  /**
   * Create GarmentDispenser transaction to return a garment to stock/rag
   * 
   * @param bu
   *          Business unit
   * @param we
   *          Wearer employment
   * @param ui
   *          Unique item
   * @param prevSize
   *          SizeDefinition
   * @param prevQuality
   *          Quality
   * @param rag
   *          To rag or to stock
   * @throws ServerArchipelException
   */
  public void createGDTransactionForReturnToStockOrRag(BusinessUnit bu,
      WearerEmployment we, UniqueItem ui, SizeDefinition prevSize,
      QualityGrade prevQuality, boolean rag) throws ServerArchipelException {
    // Create new garmentdispenser transaction
    GDTransaction gdt = new GDTransaction();
    // Set business unit, customer and status, garmentdispenser info
    gdt.setBusinessUnit(bu);
    // The customer comes from the distribution point's department, so that chain must be loaded.
    // Type 22 sends the item to rag, 21 to stock.
    gdt.setCustomer(we.getDistributionPoint().getDepartment().getCustomer());
    gdt.setGdTransactionType(rag ? 22 : 21);
    gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
    gdt.setStatus(getStatusNewGD());
    // The current dispenser must be set and carry its code.
    gdt.setGarmentDispenserCode(we.getGarmentDispenser().getCode());
    // Wearer info: only the wearer number is sent, the other details are left empty
    gdt.setWearerNumber(we.getWearer().getWearerNumber());
    // Wearer details other than the number are sent empty or null.
    gdt.setWearerName("");
    gdt.setWearerDateActive(null);
    gdt.setDepartmentNumber(0L);
    gdt.setCardNumber("");
    gdt.setMyGender("");
    gdt.setFunctionCode("");
    gdt.setWearerDateInactive(null);
    // Set unique item, product, size and quality grade
    gdt.setPrimaryID(ui.getPrimaryID());
    gdt.setSecondaryID(ui.getSecondaryID());
    gdt.setLastIssueDate(ui.getUniqueItemFixedInfo().getLastIssueDate());
    gdt.setProductCode(ui.getProduct().getCode());
    // The legacy size code of the previous size is preferred over its code.
    gdt.setSizeCode((prevSize.getLegacySizeCode() != null) ? prevSize
        .getLegacySizeCode() : prevSize.getCode());
    if (prevQuality != null) {
      gdt.setGradeCode(prevQuality.getCode());
    }
    gdt.setNumberOfWashings(ui.getWashesTotal());
    gdt.setAdminNr(we.getWearer().getCustomerEmployeeNumber());
    gdt.setDummyForPool(we.getWearer().isDummyForPool());
    gdt.setCustomerOwned(ui.isCustomerOwned());
    genericCreate(gdt);
  }
  /**
   * Lists employments of a customer's wearers active today whose dispenser code lies within
   * minGDCode and maxGDCode, inclusive, and whose dispenser uses the given interface, ordered by
   * wearer number. The objects carry only export fields; distribution point, department and
   * dispenser have no ids.
   */
  public List<WearerEmployment> getEmploymentsWithGarmentDispenser(long customerID, String minGDCode, String maxGDCode, int interfaceI)
  throws ServerArchipelException {
  	Connection con = Transaction.getConnection();
  	PreparedStatement stmt = null;
  	List<WearerEmployment> all = new ArrayList<WearerEmployment>();
  	ResultSet rs = null;
  	try {
  		String sqlStatement = "select a.wearernumber,a.searchname, e.departmentnumber, c.dispensernumber," +
  				"b.cardnumber,a.sex, f.exportgdcode,a.dateinactive,f.code, a.firstname, cs.costcenter_id, " +
  				"cs.code, a.dateactive, b.dispensecredit, b.wearerfunction_id, b.weareremployment_id , c.code , " +
  				"a.fullname, a.customeremployeenumber, a.wearer_id, d.distributionpointnumber, a.mygender  " +
  		    "from    weareremployment b " +
  		    "left outer join wearerfunction f " +
  		    "                             on b.wearerfunction_id = f.wearerfunction_id " +
  		    "  , wearer a, garmentdispenser c ,distributionpoint d, department e, costcenter cs " +
					"where a.customer_id = ? and a.wearer_id = b.wearer_id and b.garmentdispenser_id= c.garmentdispenser_id " +
					"and b.distributionpoint_id = d.distributionpoint_id and cs.costcenter_id = d.costcenter_id and d.department_id = e.department_id and c.code >= ? and c.code <= ? and " +
					"c.interface = ? and a.dateactive <= ? and a.dateinactive >= ? " +
					"order by a.wearernumber";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,customerID);
			stmt.setString(2,minGDCode);
			stmt.setString(3,maxGDCode);
			stmt.setInt(4,interfaceI);
			// Today's date is bound for both bounds, which keeps wearers whose active range
			// contains today.
			stmt.setDate(5,new Date(System.currentTimeMillis()));
			stmt.setDate(6,new Date(System.currentTimeMillis()));
      rs = stmt.executeQuery();
      while (rs.next()) {
      	WearerEmployment we = new WearerEmployment(rs.getLong(16));
      	we.setWearer(new Wearer(rs.getLong(20)));
      	we.getWearer().setWearerNumber(rs.getLong(1));
      	we.getWearer().setSearchName(rs.getString(2));
      	we.getWearer().setFullName(rs.getString(18)); 
      	we.getWearer().setCustomerEmployeeNumber(rs.getString(19));
      	we.setDistributionPoint(new DistributionPoint());
      	we.getDistributionPoint().setDepartment(new Department());
      	we.getDistributionPoint().getDepartment().setNumber(rs.getLong(3));
      	we.setGarmentDispenser(new GarmentDispenser());
      	we.getGarmentDispenser().setDispenserNumber(rs.getInt(4));
      	we.getGarmentDispenser().setCode(rs.getString(17));
      	we.setCardNumber(rs.getString(5));
      	we.getWearer().setSex(rs.getString(6).charAt(0));
      	we.getWearer().setDateInactive(rs.getDate(8));
      	// only set wearerfunction if filled in
      	rs.getLong(15);
      	if (!rs.wasNull()) {
        	// The function object gets code and export code but no id.
        	WearerFunction wf = new WearerFunction();
        	wf.setCode(rs.getString(9));
        	wf.setExportGDCode(rs.getString(7));
        	we.setWearerFunction(wf);
      	} else {
        	we.setWearerFunction(null);
      	}
      	we.getWearer().setFirstName(rs.getString(10));
      	CostCenter cs = new CostCenter(rs.getLong(11));
      	cs.setCode(rs.getString(12));
      	we.getDistributionPoint().setCostCenter(cs);
        we.getWearer().setDateActive(rs.getDate(13));
        we.setDispenseCredit(rs.getInt(14));
        we.getDistributionPoint().setDistributionPointNumber(rs.getLong(21));
        we.getWearer().setMyGender(rs.getString(22));
      	all.add(we);
      }
  	} catch (Exception e) {
  		ExceptionHandlerServer.handle(e);
  	} finally {
  		DbUtils.close(rs,stmt);
  	}
    return all;
  }
  /**
   * Get all unique items in circulation
   * 
   * @param customerID
   * @param minGDCode
   * @param maxGDCode
   * @param fromIssueDate
   * @param toIssueDate
   * @return
   * @throws ServerArchipelException
   */
  public List<UniqueItemNonPool> getGarmentsInCirculation(long customerID,
      String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate)
      throws ServerArchipelException {
    // Same as the full form, without assigned items and with interface 0.
    return getGarmentsInCirculation(customerID, minGDCode, maxGDCode,
        fromIssueDate, toIssueDate, false);
  }
  /**
   * Get all unique items in circulation and possibly also with status ASSIGNED
   * 
   * @param customerID
   * @param minGDCode
   * @param maxGDCode
   * @param fromIssueDate
   * @param toIssueDate
   * @param includeAssigned
   * @return
   * @throws ServerArchipelException
   */
  public List<UniqueItemNonPool> getGarmentsInCirculation(long customerID,
      String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate,
      boolean includeAssigned) throws ServerArchipelException {
    // Interface 0 is used for both the dispenser interface and the customer dispenser interface.
    return getGarmentsInCirculation(customerID, minGDCode, maxGDCode,
        fromIssueDate, toIssueDate, includeAssigned, 0);
  }
  /**
   * Get all unique items in circulation for a specific interface and possibly
   * also with status ASSIGNED
   * 
   * @param customerID
   * @param minGDCode
   * @param maxGDCode
   * @param fromIssueDate
   * @param toIssueDate
   * @param includeAssigned
   * @param interfaceI
   * @return
   * @throws ServerArchipelException
   */
  public List<UniqueItemNonPool> getGarmentsInCirculation(long customerID,
      String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate,
      boolean includeAssigned, int interfaceI) throws ServerArchipelException {
    // Lists unique items issued to employments of the customer's active wearers whose dispenser
    // code is in range and whose dispenser and customer dispenser record both use interfaceI. The
    // status filter is code 20 only, or 20 or 30 with includeAssigned. With an issue date range,
    // the last issue date must lie within it.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    List<UniqueItemNonPool> all = new ArrayList<UniqueItemNonPool>();
    ResultSet rs = null;
    try {
      String sqlStatement = "select e.wearernumber,f.code,a.primaryid,c.lastissuedate,g.code,v.dispensernumber,i.newgarment,a.washestotal,"
          + "s.secondaryid,e.dummyforpool,t.interface, e.searchname, I.CODE QCODE, WI.PERSONALIZEDGARMENT, V.CODE, "
          + " f.LEGACYPRODUCTCODE, g.LEGACYSIZECODE , e.customeremployeenumber, a.customerowned, a.poolitem  "
          + "from uniqueitem a "
          + "  left outer join secondaryuniqueitem s on s.uniqueitem_id = a.uniqueitem_id ,"
          + "uniqueitemnonpool b,uniqueitemfixedinfo c,"
          + "weareremployment d,wearer e,product f,sizedefinition g,status h, qualitygrade i, "
          + "garmentdispenser v, customergarmentdispenser t, WEARERINVENTORY WI "
          + "where a.uniqueitem_id = b.uniqueitem_id and b.uniqueitem_id = c.uniqueitem_id "
          + "and b.weareremployment_id = d.weareremployment_id "
          + "and d.garmentdispenser_id = v.garmentdispenser_id "
          + "and d.wearer_id = e.wearer_id "
          + "and a.product_id = f.product_id "
          + "and a.sizedefinition_id = g.sizedefinition_id "
          + "and a.status_id = h.status_id "
          + "and c.qualitygrade_id = i.qualitygrade_id "
          + "AND WI.WEARERINVENTORY_ID = B.WEARERINVENTORY_ID "
          + "and e.customer_id = ? and t.customer_id = e.customer_id and v.code >= ? and v.code <= ? "
          + "and v.interface = ?  and T.INTERFACE = ? and e.dateactive <= ? and e.dateinactive >= ? ";
      if (fromIssueDate != null) {
        // if includeAssigned: items without an issue date are included too
        if (!includeAssigned) {
          // toIssueDate is bound whenever fromIssueDate is set, so both must be given together.
          sqlStatement += " and h.code = ? and c.lastissuedate >= ? and c.lastissuedate <= ? ";
        } else
          sqlStatement += " and (h.code = ? or  h.code = ?) and ((c.lastissuedate IS NULL) or "
              + "(c.lastissuedate >= ? and c.lastissuedate <= ?)) ";
      } else {
        if (!includeAssigned) {
          sqlStatement += " and h.code = ? ";
        } else
          sqlStatement += " and (h.code = ? or  h.code = ?)";
      }
      sqlStatement += "order by e.wearernumber ";
      stmt = con.prepareStatement(sqlStatement);
      // Bind order follows the text: customer, code range, the interface twice, today twice, then
      // the status codes and the issue dates.
      int idx = 1;
      stmt.setLong(idx++, customerID);
      stmt.setString(idx++, minGDCode);
      stmt.setString(idx++, maxGDCode);
      stmt.setInt(idx++, interfaceI);
      stmt.setInt(idx++, interfaceI);
      stmt.setDate(idx++, new Date(System.currentTimeMillis()));
      stmt.setDate(idx++, new Date(System.currentTimeMillis()));
      if (fromIssueDate != null) {
        if (!includeAssigned) {
          stmt.setString(idx++, "20");
          stmt.setDate(idx++, fromIssueDate);
          stmt.setDate(idx++, toIssueDate);
        } else {
          stmt.setString(idx++, "20");
          stmt.setString(idx++, "30");
          stmt.setDate(idx++, fromIssueDate);
          stmt.setDate(idx++, toIssueDate);
        }
      } else {
        if (!includeAssigned) {
          stmt.setString(idx++, "20");
        } else {
          stmt.setString(idx++, "20");
          stmt.setString(idx++, "30");
        }
      }
      rs = stmt.executeQuery();
      while (rs.next()) {
        UniqueItemNonPool ui = new UniqueItemNonPool();
        ui.setWearerEmployment(new WearerEmployment());
        ui.getWearerEmployment().setWearer(new Wearer());
        ui.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(1));
        ui.getWearerEmployment().getWearer().setDummyForPool(
            "Y".equals(rs.getString(10)));
        ui.getWearerEmployment().getWearer().setSearchName(rs.getString(12));
        ui.getWearerEmployment().getWearer().setCustomerEmployeeNumber(
            rs.getString(18));
        ui.setProduct(new Product());
        ui.setSizeDefinition(new SizeDefinition());
        ui.getProduct().setCode(rs.getString(2));
        ui.setPrimaryID(rs.getString(3));
        ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
        ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(4));
        ui.getSizeDefinition().setCode(rs.getString(5));
        ui.getWearerEmployment().setGarmentDispenser(new GarmentDispenser());
        ui.getWearerEmployment().getGarmentDispenser().setDispenserNumber(
            rs.getInt(6));
        ui.getWearerEmployment().getGarmentDispenser().setCode(rs.getString(15));
        ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade());
        ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment(
            "Y".equals(rs.getString(7)));
        ui.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(13));
        ui.setWashesTotal(rs.getInt(8));
        ui.setSecondaryID(rs.getString(9));
        ui.setGarmentSequenceNumber(rs.getInt(11));
        ui.setWearerInventory(new WearerInventory());
        ui.getWearerInventory().setPersonalizedGarment(
            "Y".equals(rs.getString(14)));
        ui.getProduct().setLegacyProductCode(rs.getString(16));
        ui.getSizeDefinition().setLegacySizeCode(rs.getString(17));
        ui
            .setCustomerOwned("Y".equals(rs
                .getString(19)));
        ui.setPoolItem(rs.getInt(20));
        all.add(ui);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return all;
  }
  /**
   * Get wearer employment id with garment dispenser
   * 
   * @param newWearerID
   * @throws ServerArchipelException 
   */
  public long getWearerEmploymentIDWithGD(long newWearerID) throws ServerArchipelException {
    // Returns the id of one employment of the wearer that has a dispenser, or -1. With several,
    // the first row returned is used, and the query sets no order.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select WE.WEAREREMPLOYMENT_ID"
					 			+ " from WEAREREMPLOYMENT WE "
					 			+ " where  WE.WEARER_ID = ? AND WE.GARMENTDISPENSER_ID is not null";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong ( 1, newWearerID);
      rs = stmt.executeQuery();
      if ( !rs.next()) {
         return -1L;
      }
      return  rs.getLong(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return -1L;
  }
  /***
   * Get wearer employment ID and GarDisp ID
   * @throws ServerArchipelException */
  public WearerEmployment getWearerEmploymentIDAndGarmDispID(long newWearerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The object is created before the query, so the caller always receives an employment,
    // unfilled when the wearer has no employment with a dispenser.
    WearerEmployment wearerEmployment = new WearerEmployment();
    try {
      String sqlStatement = "select WE.WEAREREMPLOYMENT_ID, WE.GARMENTDISPENSER_ID\n "
 		 			+ "from WEAREREMPLOYMENT WE\n "
 		 			+ "where  WE.WEARER_ID = ? and WE.GARMENTDISPENSER_ID is not null";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, newWearerID);
      rs = stmt.executeQuery();
      int index = 1;
      if ( rs.next()) {
            wearerEmployment.setID(rs.getLong(index++));
            wearerEmployment.setGarmentDispenser(new GarmentDispenser(rs.getLong(index)));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return wearerEmployment;
  }
  /**
   * Check if any employments exist for customer with garment dispenser
   * 
   * @param customerID
   * @return
   * @throws ServerArchipelException 
   */
  public boolean existsEmploymentsWithGarmentDispenser(long customerID) throws ServerArchipelException {
    // True when any wearer of the customer has an employment with a dispenser; rownum < 2 stops
    // the query after the first match.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select 1 from wearer a,weareremployment b where "
          + "a.customer_id = ? and a.wearer_id = b.wearer_id and "
          + "b.garmentdispenser_id is not null and rownum < 2 ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,customerID);
      rs = stmt.executeQuery();
      if ( !rs.next()) {
         return false;
      }
      return true;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }
  /**
   * create new gd-transactions based on wearer-inventory
   */
  public void createGDTransactionsProductWearerInventory(WearerEmployment we,
      boolean delete) throws ServerArchipelException {
    // A null inventory line selects all inventory lines of the employment.
    createGDTransactionsProductWearerInventory(we, null, delete);
  }
  /**
   * create new gd-transactions based on wearer-inventory
   */
  public void createGDTransactionsProductWearerInventory(WearerEmployment we,
      WearerInventory wi, boolean delete) throws ServerArchipelException {
    // Creates one product transaction per inventory line of the employment, or for one line: type
    // 52 with the previous dispenser's code when delete is true, otherwise 50 with the current
    // one's. Either code is null when that dispenser is absent. Each transaction carries product,
    // size, credit, changes per week and the personalized flag.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select p.code, nvl(s.legacysizecode, s.code), "
          + "a.dispensecredit,a.changesperweek,a.personalizedgarment, "
          + "a.product_id from wearerinventory a,product p, sizedefinition s where "
          + (wi == null ? " a.weareremployment_id = ? "
              : " a.wearerinventory_id = ? ") + "and "
          + "a.product_id = p.product_id and a.sizedefinition_id = s.sizedefinition_id ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, wi == null ? we.getID() : wi.getID());
      rs = stmt.executeQuery();
      // The session wearer is used, with the employment's wearer as default.
      Wearer wearer = getSessionVariable("wearer", we.getWearer());
      while (rs.next()) {
        // create garmentdispenser-transaction for product/wearerinventory
        GDTransaction gdt = new GDTransaction();
        long buID = pdCustomerActivities.getProcessBUForProduct(wearer.getCustomer().getID(), rs.getLong(6));
        gdt.setBusinessUnit(new BusinessUnit(buID));
        gdt.setCustomer(wearer.getCustomer());
        gdt
            .setGdTransactionType(delete ? 52
                : 50);
        gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
        gdt.setStatus(getStatusNewGD());
        gdt.setGarmentDispenserCode(delete ? getPrevGDCode(we) : getGDCode(we));
        gdt.setWearerNumber(wearer.getWearerNumber());
        gdt.setWearerName(wearer.getFullName());
        gdt.setProductCode(rs.getString(1));
        gdt.setSizeCode(rs.getString(2));
        gdt.setCredit(rs.getInt(3));
        gdt.setChangesPerWeek(rs.getInt(4));
        gdt
            .setPersonalizedItem("Y"
                .equals(rs.getString(5)));
        gdt.setDummyForPool(wearer.isDummyForPool());
        // The cost center code is copied only when the department and its cost center objects
        // exist.
        if (we.getDistributionPoint().getDepartment() != null &&  we.getDistributionPoint().getDepartment().getCostCenter() != null) {
        	gdt.setCostCenterCode(we.getDistributionPoint().getDepartment().getCostCenter().getCode());
        }        
        gdt.setAdminNr(wearer.getCustomerEmployeeNumber());
        genericCreate(gdt);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
  }
  /**
   * Code of the current dispenser, or null when there is none.
   */
  private String getGDCode(WearerEmployment we) {
    return we.getGarmentDispenser() == null ? null : we.getGarmentDispenser()
        .getCode();
  }
  /**
   * Code of the previous dispenser, or null when there is none.
   */
  private String getPrevGDCode(WearerEmployment we) {
    return we.getPrevGarmentDispenser() == null ? null : we
        .getPrevGarmentDispenser().getCode();
  }
  /**
   * Get the cost center code of the wearer with this number at the garment
   * dispenser with this code, or an empty string when none is found
   * @throws ServerArchipelException 
   */
  public String getCostCenterCodeForInitialUpload(long customerID,
      String gdCode, long wearerNumber) throws ServerArchipelException {
    // Only the first matching row is used. A failure also returns the empty string after the
    // handler.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select c.code from weareremployment we, "
          + "garmentdispenser gd, wearer w, distributionpoint dp, costcenter c "
          + "where gd.customer_id = ? and gd.code = ? "
          + "      and we.garmentdispenser_id = gd.garmentdispenser_id "
          + "      and we.wearer_id = w.wearer_id "
          + "      and w.wearernumber = ? "
          + "      and we.distributionpoint_id = dp.distributionpoint_id "
          + "      and c.costcenter_id = dp.costcenter_id";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setString(2, gdCode);
      stmt.setLong(3, wearerNumber);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return "";
      }
      return rs.getString(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return "";
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Distribution point number of the wearer with this number at the dispenser with this code, or 0
   * when none or on failure.
   */
  public long getDistributionPointNumberForExportToGD(long customerID,
      String gdCode, long wearerNumber) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = "select dp.distributionpointnumber from weareremployment we, "
          + "garmentdispenser gd, wearer w, distributionpoint dp "
          + "where gd.customer_id = ? and gd.code = ? "
          + "      and we.garmentdispenser_id = gd.garmentdispenser_id "
          + "      and we.wearer_id = w.wearer_id "
          + "      and w.wearernumber = ? "
          + "      and we.distributionpoint_id = dp.distributionpoint_id";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setString(2, gdCode);
      stmt.setLong(3, wearerNumber);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return 0;
      }
      return rs.getLong(1);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return 0;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

// Connects the first employment of every active wearer without dispenser and locker to the given dispenser
public void connectNotConnectedWearers(long customerID, long garmentDispenserID)
                                                       throws ServerArchipelException
{
    // Selects the customer's wearers active today with an employment that has neither dispenser
    // nor locker, and no employment with a dispenser. It takes the first row per wearer, sets the
    // dispenser on those employments with one update, then writes connect (type 14), product (type
    // 50) and issue transactions for each. Rows are ordered by wearer id only, so which employment
    // of a wearer is chosen is not fixed.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    GarmentDispenser gd = new GarmentDispenser(garmentDispenserID);
    // The dispenser is loaded once because every transaction needs its code.
    genericLoadInfo(gd);
    Date currentDate = new Date(System.currentTimeMillis());
    try
    {
        String sqlStatement = "select w.wearer_id,we.weareremployment_id,w.wearernumber," +
                "w.fullname,w.dateactive,w.dateinactive,de.departmentnumber," +
                "w.sex,we.wearerfunction_id,w.dummyforpool, we.cardnumber,we.dispensecredit," +
                " wf.exportgdcode,wf.code," +
                "w.customeremployeenumber, w.mygender " +
                "from wearer w " +
                //optional join with wearerfunction
                "      ,weareremployment we " +
                "              left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id " +
                "       , distributionpoint di, department de where w.customer_id = ? " +
                "and w.wearer_id = we.wearer_id and not( w.dateinactive < ? or w.dateactive > ? ) " +
                "and we.distributionpoint_id = di.distributionpoint_id and di.department_id = de.department_id " +
                "and nvl(we.garmentdispenser_id, 0) = 0 " +
                "and nvl(we.locker_id, 0) = 0 " +
                "and not exists (select a.weareremployment_id from weareremployment a " +
                "where a.wearer_id = w.wearer_id and a.garmentdispenser_id is not null) " +
                "order by w.wearer_id";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, customerID);
        // not(dateinactive < today or dateactive > today) keeps wearers whose active range
        // contains today, bounds included.
        stmt.setDate(2, currentDate);
        stmt.setDate(3, currentDate);
        rs = stmt.executeQuery();

        long id;
        long wf_id;
        long prevID = 0;
        String sqlWhere = "";
        Wearer w;
        WearerEmployment we;
        ArrayList employments = new ArrayList();

        while (rs.next())
        {
            id = rs.getLong(1);
            // prevID keeps only the first row of each wearer.
            if (id != prevID)
            {
                prevID = id;
                // A comma separates ids after the first; sqlWhere stays empty when no wearer
                // qualifies.
                if (!"".equals(sqlWhere))
                    sqlWhere += ",";
                // The employment ids are collected as text for the IN list of the update below.
                sqlWhere += (String.valueOf(rs.getLong(2)));
                we = new WearerEmployment(rs.getLong(2));
                w = new Wearer(id);
                w.setWearerNumber(rs.getLong(3));
                w.setFullName(rs.getString(4));
                w.setDateActive(rs.getDate(5));
                w.setDateInactive(rs.getDate(6));
                we.setDistributionPoint(new DistributionPoint());
                we.getDistributionPoint().setDepartment(new Department());
                we.getDistributionPoint().getDepartment().setNumber(rs.getInt(7));
                w.setSex(rs.getString(8).charAt(0));

                wf_id = rs.getLong(9);
                if (rs.wasNull())
                    we.setWearerFunction(null);
                else
                {
                    we.setWearerFunction(new WearerFunction(wf_id));
                    we.getWearerFunction().setExportGDCode(rs.getString(13));
                    we.getWearerFunction().setCode(rs.getString(14));
                }

                w.setDummyForPool("Y".equals(rs.getString(10)));
                we.setCardNumber(rs.getString(11));
                we.setDispenseCredit(rs.getInt(12));
                w.setCustomer(new Customer(customerID));
                w.setCustomerEmployeeNumber(rs.getString(15));
                w.setMyGender(rs.getString(16));
                we.setWearer(w);
                we.setGarmentDispenser(gd);
                we.setDeliveryPoint(null);
                employments.add(we);
            }
        }
        // The select is closed early so stmt can be reused for the update.
        DbUtils.close(rs, stmt);

        if ("".equals(sqlWhere))
            return;

        sqlStatement = "update weareremployment set garmentdispenser_id = ?, " +
                "deliverypoint_id = null, " +
                "systemuser_id = ?, " +
                "timestamp = ? where weareremployment_id in ";
        sqlStatement += "(" + sqlWhere + ")";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, garmentDispenserID);
        // The user here comes from the session profile, not from getSysUserID.
        stmt.setLong(2, getSession().getSysUserProfile().getID());
        stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        stmt.executeUpdate();

//		update the GD Transactions
        Iterator it = employments.iterator();
        while (it.hasNext())
        {
            we = (WearerEmployment)it.next();
            // Each employment's wearer is put into the session before its transactions are built.
            setWearer(we.getWearer());
            createGDTransactionsForInsert(we, false);

            createGDTransactionsProductWearerInventory(we, false);

            createGDTransactionsIssueUniqueItems(we);
        }
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
}

/**
 * Loads a wearer's employments in sequence order for web display, with distribution point,
 * department, function code and description, dispenser, locker delivery point and cost center. The
 * wearer is loaded again for every row, and each dispenser, delivery point and cost center costs
 * further queries.
 */
public ArrayList getCollectionForWEB(long wearerID)
                                      throws ServerArchipelException
{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try
    {
        String sqlStatement = "select WE.WEAREREMPLOYMENT_ID, " +
                "WE.SEQUENCENUMBER, " +
                "WE.DISTRIBUTIONPOINT_ID, " +
                "DIP.DISTRIBUTIONPOINTNUMBER, " +
                "DIP.DESCRIPTION, " +
                "DIP.DEPARTMENT_ID, " +
                "DEP.DEPARTMENTNUMBER, " +
                "DEP.DESCRIPTION, " +
                "WE.WEARERFUNCTION_ID, " +
                "WF.CODE, " +
                "WF.DESCRIPTION, " +
                "WE.GARMENTDISPENSER_ID, " +
                "L.LOCKER_ID, " +
                "L.DELIVERYPOINT_ID, " +
                "DIP.COSTCENTER_ID " +
                "from WEAREREMPLOYMENT WE " +
                "LEFT OUTER JOIN WEARERFUNCTION WF ON WE.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID " +
                "LEFT OUTER JOIN LOCKER L ON WE.LOCKER_ID = L.LOCKER_ID, " +
                "DISTRIBUTIONPOINT DIP, " +
                "DEPARTMENT DEP " +
                "where WE.WEARER_ID = ? " +
                "and WE.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                "order by WE.SEQUENCENUMBER ";

        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, wearerID);

        WearerEmployment wemp;
        DistributionPoint dp;
        Department dep;
        Wearer wearer;
        long id;

        rs = stmt.executeQuery();
        al = new ArrayList(rs.getFetchSize());
        while (rs.next())
        {
            wemp = new WearerEmployment(rs.getLong(1));
            wemp.setSequenceNumber(rs.getShort(2));

            dp = new DistributionPoint(rs.getLong(3));
            dp.setDistributionPointNumber(rs.getLong(4));
            dp.setDescription(rs.getString(5));

            dep = new Department(rs.getLong(6));
            dep.setNumber(rs.getLong(7));
            dep.setDescription(rs.getString(8));

            dp.setDepartment(dep);
            wemp.setDistributionPoint(dp);

            wearer = new Wearer(wearerID);
            genericLoadInfo(wearer);
            wemp.setWearer(wearer);

            id = rs.getLong(9);
            if (!rs.wasNull())
            {
                wemp.setWearerFunction(new WearerFunction(id));
                wemp.getWearerFunction().setCode(rs.getString(10));
                wemp.getWearerFunction().setDescription(rs.getString(11));
            }
            id = rs.getLong(12);
            if (!rs.wasNull())
            {
                wemp.setGarmentDispenser(new GarmentDispenser(id));
                genericLoadInfo(wemp.getGarmentDispenser());
                // After the dispenser is loaded, its delivery point is loaded fully with
                // genericLoad.
                genericLoad(wemp.getGarmentDispenser().getDeliveryPoint());
            }
            id = rs.getLong(13);
            if (!rs.wasNull())
            {
                wemp.setLocker(new Locker(id));
                // The locker's delivery point comes from the joined column; the locker itself is
                // not loaded.
                wemp.getLocker().setDeliveryPoint(new DeliveryPoint(rs.getLong(14)));
                genericLoad(wemp.getLocker().getDeliveryPoint());
            }

            id = rs.getLong(15);
            wemp.getDistributionPoint().setCostCenter(new CostCenter(id));
            genericLoad(wemp.getDistributionPoint().getCostCenter());

            al.add(wemp);
        }
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
    return al;
}

// Closes the gap in the sequence numbers after the employment with the given sequence number
public void renumberEmployments(long wearerID, short sequenceNumber) throws ServerArchipelException
{
    // Example: after sequence 2 of a wearer with 1, 2, 3 and 4 has been deleted, calling this with
    // 2 turns 3 and 4 into 2 and 3.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
        String sqlStatement = "update weareremployment  " +
                "set sequencenumber = sequencenumber - 1, " +
                "SYSTEMUSER_ID = ? , " +
                "TIMESTAMP = ? " +
                "where wearer_id = ? and sequencenumber > ?";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, getSysUserID());
        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(3, wearerID);
        stmt.setShort(4, sequenceNumber);
        stmt.executeUpdate();
        // Both statements use stmt. The first is closed before the second is prepared, and the
        // finally block closes the second.
        stmt.close();

        sqlStatement = "update weareremployment_link wel " +
                "set wel.sequencenumber = wel.sequencenumber - 1, " +
                "wel.SYSTEMUSER_ID = ? , " +
                "wel.TIMESTAMP = ? " +
                "where exists " +
                "   (select 1 " +
                "   from weareremployment we " +
                "   where wel.weareremployment_id = we.weareremployment_id " +
                "    and we.wearer_id = ? " +
                "    and we.sequencenumber > ?)";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, getSysUserID());
        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(3, wearerID);
        stmt.setShort(4, sequenceNumber);
        stmt.executeUpdate();
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(stmt);
    }
}

public void updateInfoForSetLockerToFree(long lockerID) throws ServerArchipelException
{
    // Detaches the locker from every employment using it and points each of them back to its
    // distribution point's delivery point.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
        String sqlStatement = "UPDATE WEAREREMPLOYMENT " +
                "SET LOCKER_ID = NULL, " +
                "DELIVERYPOINT_ID = " +
                "(SELECT DISTRIBUTIONPOINT.DELIVERYPOINT_ID " +
                "FROM DISTRIBUTIONPOINT " +
                "WHERE DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID), " +
                "SYSTEMUSER_ID = ? , " +
                "TIMESTAMP = ? " +
                "WHERE LOCKER_ID = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, getSysUserID());
        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(3, lockerID);
        stmt.executeUpdate();
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(stmt);
    }
}

public void updateInfoForSetExternalLockerToFree(long externalLockerID) throws ServerArchipelException
{
    // Same as updateInfoForSetLockerToFree, but it matches the id in either locker column and
    // clears both columns.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    try
    {
        String sqlStatement = "UPDATE WEAREREMPLOYMENT " +
                "SET LOCKER_ID = NULL, " +
                "EXTERNALLOCKER_ID = NULL, " +
                "DELIVERYPOINT_ID = " +
                "(SELECT DISTRIBUTIONPOINT.DELIVERYPOINT_ID " +
                "FROM DISTRIBUTIONPOINT " +
                "WHERE DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID), " +
                "SYSTEMUSER_ID = ? , " +
                "TIMESTAMP = ? " +
                "WHERE LOCKER_ID = ? OR EXTERNALLOCKER_ID = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, getSysUserID());
        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(3, externalLockerID);
        stmt.setLong(4, externalLockerID);
        stmt.executeUpdate();
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(stmt);
    }
}

// True only if the wearer has no inventory line flagged 'Y' and at least one flagged 'N'
public boolean isAllInvetoryLinesWithPersonalizedGarments(long custNr, long wearerNr) throws ServerArchipelException
{
    // Counts are taken over all employments of the wearer found by customer number and wearer
    // number. Example: Y 0 and N 3 give true; Y 1 gives false at once; Y 0 and N 0 give false.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
        String sqlStatement = "select count(*) from wearerinventory wi " +
                "where wi.weareremployment_id in " +
                "       (select we.weareremployment_id from weareremployment we, wearer w, customer c " +
                "              where we.wearer_id = w.wearer_id " +
                "              and w.customer_id = c.customer_id " +
                "              and c.customernumber = ? and w.wearernumber = ?) " +
                "      and wi.personalizedgarment = 'Y' ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, custNr);
        stmt.setLong(2, wearerNr);
        rs = stmt.executeQuery();
        if (rs.next())
        {
            int welN = rs.getInt(1);
            // Any line flagged Y returns false before the second count runs.
            if (welN > 0)
                return false;
        }
        // The first statement is closed before the second is prepared into the same variables.
        DbUtils.close(rs, stmt);

        sqlStatement = "select count(*) from wearerinventory wi " +
                "where wi.weareremployment_id in " +
                "       (select we.weareremployment_id from weareremployment we, wearer w, customer c " +
                "              where we.wearer_id = w.wearer_id " +
                "              and w.customer_id = c.customer_id " +
                "              and c.customernumber = ? and w.wearernumber = ?) " +
                "      and wi.personalizedgarment = 'N' ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, custNr);
        stmt.setLong(2, wearerNr);
        rs = stmt.executeQuery();
        int welY = 0;
        if (rs.next())
        {
            welY = rs.getInt(1);
            if (welY == 0)
                return false;
        }
        if (welY <= 0)
            return false;
        return true;
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
        return false;
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
}

public Date getWearerDateInactive(long wearerEmploymentID) throws ServerArchipelException
{
    // Returns the inactive date of the employment's wearer, or null when no row matches or on
    // failure.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
        String sqlStatement = "select w.dateinactive " +
                "from weareremployment we, wearer w " +
                "where we.weareremployment_id = ? " +
                "and we.wearer_id = w.wearer_id ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, wearerEmploymentID);
        rs = stmt.executeQuery();
        if (!rs.next())
            return null;
        return rs.getDate(1);
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
        return null;
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
}

public WearerEmployment getMinOrMaxWearerEmployment(long customerID, boolean min) throws ServerArchipelException
{
    // Returns the employment of the customer's wearer with the lowest (min) or highest wearer
    // number and, within that wearer, the lowest or highest sequence. Returns null when the
    // customer has none. The direction comes from two fixed literals.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WearerEmployment we = null;
    String orderBy = min ? "asc" : "desc";

    try
    {
        stmt = con.prepareStatement("select we.weareremployment_id, w.wearer_id, we.sequencenumber, " +
                "       w.wearernumber, w.searchname, w.fullname " +
                " from weareremployment we, wearer w " +
                " where we.wearer_id = w.wearer_id and w.customer_id = ? " +
                " order by w.wearernumber " + orderBy + ", we.sequencenumber " + orderBy);
        stmt.setLong(1, customerID);
        rs = stmt.executeQuery();
        if (rs.next())
        {
            we = new WearerEmployment(rs.getLong(1));
            we.setWearer(new Wearer(rs.getLong(2)));
            we.setSequenceNumber((short) rs.getInt(3));
            we.getWearer().setWearerNumber(rs.getLong(4));
            we.getWearer().setSearchName(rs.getString(5));
            we.getWearer().setFullName(rs.getString(6));
        }
    }
    catch (Exception e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
    return we;
}

public WearerEmployment getWearerEmploymentForMovingUniqueItems(long wearerEmploymentID)
                                                   throws ServerArchipelException
{
    // Loads the employment with its references, then fills wearer and customer data. It sets
    // existUniqueItemNonPool when the employment holds any unique non-pool item, or any non-unique
    // item through its inventory lines.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    WearerEmployment we = new WearerEmployment(wearerEmploymentID);

    try
    {
        // loadInfo fills the employment first; the related objects loaded next are taken from it.
        loadInfo(we);
        genericLoadInfo(we.getDistributionPoint());
        genericLoadInfo(we.getDistributionPoint().getDepartment());
        if (we.getWearerFunction() != null)
            genericLoadInfo(we.getWearerFunction());
        if (we.getDeliveryPoint() != null)
            genericLoadInfo(we.getDeliveryPoint());
        if (we.getLocker() != null)
            genericLoadInfo(we.getLocker());
        if (we.getGarmentDispenser() != null)
            genericLoadInfo(we.getGarmentDispenser());

        String sqlStatement = " select w.wearer_id, w.wearernumber, w.fullname, \n" +
                "        c.customer_id, c.customerrelated, c.customernumber, c.name, w.dummyforpool, \n" +
                " \t\t\t w.customeremployeenumber \n" +
                "      , (SELECT count(1) FROM uniqueitemnonpool uin \n" +
                "        WHERE uin.weareremployment_id = WEMP.Weareremployment_Id)\n" +
                "     , (SELECT count(1) FROM nonuniqueitem nui, wearerinventory wi \n" +
                "        WHERE nui.wearerinventory_id = wi.wearerinventory_id \n" +
                "              AND wi.weareremployment_id = WEMP.Weareremployment_Id) \n" +
                " from WEAREREMPLOYMENT WEMP, wearer w, customer c \n" +
                "  where WEMP.WEAREREMPLOYMENT_ID = ? and WEMP.wearer_id = w.wearer_id and w.customer_id = c.customer_id ";
        stmt = con.prepareStatement(sqlStatement);
        int idx = 1;
        stmt.setLong(idx++, we.getID());
        rs = stmt.executeQuery();
        if (rs.next())
        {
            idx = 1;
            we.setWearer(new Wearer(rs.getLong(idx++)));
            we.getWearer().setWearerNumber(rs.getLong(idx++));
            we.getWearer().setFullName(rs.getString(idx++));
            we.getWearer().setCustomer(new Customer(rs.getLong(idx++)));
            we.getWearer().getCustomer().setCustomerRelated(rs.getInt(idx++));
            we.getWearer().getCustomer().setNumber(rs.getLong(idx++));
            we.getWearer().getCustomer().setName(rs.getString(idx++));
            we.getWearer().setDummyForPool("Y".equals(rs.getString(idx++)));
            we.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
            long noOfUniqueItems = rs.getLong(idx++);
            if (rs.wasNull())
                noOfUniqueItems = 0;
            long noOfNonUniqueItems = rs.getLong(idx++);
            if (rs.wasNull())
                noOfNonUniqueItems = 0;
            // Example: 0 unique and 2 non-unique items give true; 0 and 0 give false.
            we.setExistUniqueItemNonPool(noOfUniqueItems > 0 || noOfNonUniqueItems > 0);
        }
    }
    catch (SQLException e)
    {
        ExceptionHandlerServer.handle(e);
    }
    finally
    {
        DbUtils.close(rs, stmt);
    }
    return we;
}

public ArrayList getAllWearersForExtendedSearch(SelectionCriteria sc) throws ServerArchipelException
{
    // Defaults to checking the user's business units.
    return getAllWearersForExtendedSearch(sc, true);
}

public ArrayList getAllWearersForExtendedSearch(SelectionCriteria sc, boolean checkBusinessUnitPerUserGroup)
                                                   throws ServerArchipelException
{
    // Defaults to one row per employment, without inventories.
    return getAllWearersForExtendedSearch(sc, checkBusinessUnitPerUserGroup, false);
}
	

	public ArrayList getAllWearersForExtendedSearch(SelectionCriteria sc, boolean checkBusinessUnitPerUserGroup, boolean loadInventories) throws ServerArchipelException
	{
		// Runs the extended wearer search. EXTSRCH_ conditions are removed from the criteria and
		// turned into hand-built SQL; the rest go through getSQLWhere. Returns one
		// ExtendedWearerSearch per employment, or with loadInventories one
		// ExtendedWearerInventorySearch per inventory line, linked to its employment's row.
		// Ordering by business unit, customer, wearer and sequence keeps each employment's lines
		// together.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt   = null;
		ResultSet         rs     = null;
		String sqlStatement;
		int idx;
		WearerEmployment we = null;
		ExtendedWearerSearch ews = null;
		WearerInventory wearerInventory = null;
		ExtendedWearerInventorySearch ewsWI = null;
		ArrayList<ExtendedWearerSearch> all = new ArrayList<ExtendedWearerSearch>();
		ArrayList<ExtendedWearerInventorySearch> allWI = new ArrayList<ExtendedWearerInventorySearch>();
		SelectionCriteria.ConditionObject co = null;
		
		String sqlSelect, sqlFrom, sqlWhere, sqlOrderBy;
		String sql1;
		long id = -1;

		long prevWearerID = -1;
		long noOfWorkOrdersPerWearer = 0;
		
		Date currentDate = new Date(System.currentTimeMillis());
		
		try
		{
			String sqlSelectWI = "";
			String sqlFromWI = "";
			String sqlWhereWI = "";
			String sqlOrderByWI = ""; 
						
			// The employment part has 49 columns, which is why the inventory part starts at 50.
			// The language id is bound once for each of the two flag description subselects.
			sqlSelect = "select we.weareremployment_id, we.sequencenumber, \n"
					+ "       we.wearerfunction_id, wf.code, wf.description, \n"
					+ "       we.distributionpoint_id, dip.distributionpointnumber, dip.description, \n"
					+ "       dip.department_id, dep.departmentnumber, dep.description, \n"
					+ "       we.flag_id, wef.code, \n"
					+ "       (select flgd.description from flag_desc flgd where flgd.flag_id = wef.flag_id and flgd.language_id = ?), \n"
					+ "       we.locker_id, l.bank, l.locker, \n"
					+ "       we.garmentdispenser_id, gd.code, gd.description, \n"
					+ "       w.wearer_id, w.wearernumber, w.searchname, w.fullname, w.customeremployeenumber, \n"
					+ "       w.dateactive, w.dateinactive, w.dummyforpool, \n"
					+ "       w.flag_id, wflg.code, \n"
					+ "       (select flgd.description from flag_desc flgd where flgd.flag_id = wflg.flag_id and flgd.language_id = ?), \n"
					+ "       c.customer_id, c.customernumber, c.searchname, c.name, \n"
					+ "       c.visitaddress_id, c.active, c.dateactive, c.dateinactive, \n"
					+ "       c.phoneno, c.garmentrentspecification, \n"
					+ "       c.defaultbusinessunit_id, b.code, b.description, \n"
					+ "       p.plant_id, p.code, p.name, \n"
					+ "       we.systemuser_id, we.timestamp \n";

			// first result column of the wearer inventory part
			int COL_START_WEARERiNVENTORY_COLUMNS = 50;
			
			if (checkBusinessUnitPerUserGroup)
			{
				// The optional column follows column 49, so the inventory part moves to 51. It
				// gives the customer's default business unit when a business unit of the current
				// user's group matches it, else NULL.
				sqlSelect = sqlSelect + " , (select min(bu.businessunit_id) from businessunitsperusergroup bu, systemuser sysu \n    where bu.usergroup_id = sysu.usergroup_id \n          and sysu.systemuser_id = " + getSysUserID() + " \n          and bu.businessunit_id = c.defaultbusinessunit_id) ";
				COL_START_WEARERiNVENTORY_COLUMNS++;
			}
			
			sqlFrom = "from weareremployment we left outer join locker l on l.locker_id = we.locker_id \n                         left outer join garmentdispenser gd on gd.garmentdispenser_id = we.garmentdispenser_id \n                         left outer join flag wef on wef.flag_id = we.flag_id \n                         left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id \n     , distributionpoint dip, costcenter cc, department dep \n     , wearer w left outer join flag wflg on wflg.flag_id = w.flag_id \n     , customer c, businessunit b, plant p \n"; 
			sqlWhere = "where we.distributionpoint_id = dip.distributionpoint_id \n      and dip.department_id = dep.department_id \n      and dip.costcenter_id = cc.costcenter_id \n      and we.wearer_id = w.wearer_id \n      and w.customer_id = c.customer_id \n      and c.defaultbusinessunit_id = b.businessunit_id \n      and b.plant_id = p.plant_id \n";
			sqlOrderBy = " order by b.code, c.customernumber, w.wearernumber, we.sequencenumber ";
			
			if (loadInventories)
			{
				// The inventory part has five language subselects, bound right after the two of
				// the employment part.
				sqlSelectWI = "       , wy.wearerinventory_id, wy.maxinventory, wy.maxfreeofcharge \n" + 
							  "       , wy.freeofchargeqty, wy.circinventory, wy.changesperweek \n" +
							  "       , wy.product_id, prod.code \n" +
							  "       , (select prodd.description from product_desc prodd where prodd.product_id = prod.product_id and prodd.language_id = ?) \n" +
							  "       , wy.sizedefinition_id, sdf.code \n" +
							  "       , (select sdfd.description from sizedefinition_desc sdfd where sdfd.sizedefinition_id = sdf.sizedefinition_id and sdfd.language_id = ?) \n" +
							  "       , wy.finishingmethod_id, fm.code \n" +
							  "       , (select fmd.description from finishingmethod_desc fmd where fmd.finishingmethod_id = fm.finishingmethod_id and fmd.language_id = ?) \n" +
							  "       , q.qualitygrade_id, q.code \n" +
							  "       , (select qd.description from qualitygrade_desc qd where qd.qualitygrade_id = q.qualitygrade_id and qd.language_id = ?) \n" +
							  "       , wy.emblemtemplate_id, ebt.code, ebt.description \n" +
							  "       , wy.dateactive, wy.dateinactive \n" +
							  "       , wy.swingsuitstatus \n" + 
							  "       , wy.season_id, season.code \n" +
							  "       , (select sstd.description from seasontype_desc sstd where sstd.seasontype_id = season.seasontype_id and sstd.language_id = ?) \n" +
							  "       , wy.returnedqty \n" +
							  "        , wy.personalizedgarment, wy.remark, wy.dispensecredit \n" +
							  "       , wy.qtytobereturnedreplacement, wy.qtytobereturneddecreasemax \n" +
							  "       , wy.temporaryrentstopstartdate, wy.temporaryrentstopenddate \n" +
							  "       , wy.systemuser_id, wy.timestamp \n " +
							  " \n ";
				
				sqlFromWI = "       , wearerinventory wy \n" + 
				    		"            left outer join qualitygrade q on wy.specialgrade_id = q.qualitygrade_id \n" +
				    		"            left outer join emblemtemplate ebt on wy.emblemtemplate_id = ebt.emblemtemplate_id \n" +
				    		"            left outer join season on wy.season_id = season.season_id \n" + 
				    		"       , product prod, sizedefinition sdf, finishingmethod fm \n ";
				
				sqlWhereWI = "      and we.weareremployment_id = wy.weareremployment_id \n" +
				             "      and wy.product_id = prod.product_id \n" +
				             "       and wy.sizedefinition_id = sdf.sizedefinition_id \n" +
				             "      and wy.finishingmethod_id = fm.finishingmethod_id \n ";
				
				sqlOrderByWI = " , p.code, sdf.code, fm.code ";
			}

			long buID = -1;
			int buFunction = -1;
			
			// A null criteria object is replaced so the condition lookups below work.
			if (sc == null)
				sc = new SelectionCriteria();
			co = sc.getConditionForField("EXTSRCH_BUSINESSUNIT");
			if (co != null)
			{
				// The business unit condition must come together with
				// EXTSRCH_BUSINESSUNIT_FUNCTION; both are removed so getSQLWhere does not render
				// them.
				buID = ((Long)co.getValue()).longValue();
				sc.removeCondition(co);
				
				co = sc.getConditionForField("EXTSRCH_BUSINESSUNIT_FUNCTION");
				buFunction = ((Integer)co.getValue()).intValue();
				sc.removeCondition(co);
				
			}
			
			if (buID > 0)
			{
				sql1 = "";
				// Function 1 keeps customers with an activity processed or invoiced by the
				// business unit, 2 only processed, 3 only invoiced. Any other value adds nothing.
				switch (buFunction)
				{
				case 1:
					sql1 = " and exists(select ca.activity_id " 
							+"     from customeractivities ca where ca.customer_id = c.customer_id and " 
							+"     (ca.processbusinessunit_id = " + buID 
							+ " or ca.invoicebusinessunit_id = " + buID + ")) ";
					break;
				case 2:
					sql1 = " and exists(select ca.activity_id " 
							+"     from customeractivities ca where ca.customer_id = c.customer_id and " 
							+"     ca.processbusinessunit_id = " + buID 
							+") ";
					break;
				case 3:
					sql1 = " and exists(select ca.activity_id " 
							+"     from customeractivities ca where ca.customer_id = c.customer_id and " 
							+"     ca.invoicebusinessunit_id = " + buID 
							+") ";
					break;
				}

				if (sql1 != null)
					sqlWhere += sql1;
			}

			long customerID = -1;
			int customerFunction = -1;
			
			co = sc.getConditionForField("EXTSRCH_CUSTOMER");
			if (co != null)
			{
				customerID = ((Long)co.getValue()).longValue();
				sc.removeCondition(co);
				
				co = sc.getConditionForField("EXTSRCH_CUSTOMER_FUNCTION");
				customerFunction = ((Integer)co.getValue()).intValue();
				sc.removeCondition(co);
				
			}
			
			if (customerID > 0)
			{
				sql1 = "";
				// Function 1 matches the customer itself and allows department and delivery point
				// filters. Functions 2 to 5 match the id against debtor, master account, common
				// customer or other customer.
				switch (customerFunction)
				{
				case 1:
					sql1 += " and c.customer_id = " + customerID + " \n"; 

					co = sc.getConditionForField("EXTSRCH_DEPARTMENT");
					if (co != null)
					{
						long departmentID = ((Long)co.getValue()).longValue();
						sql1 += " and dep.department_id = " + departmentID + " \n";
						sc.removeCondition(co);
					}
					
					co = sc.getConditionForField("EXTSRCH_DELIVERYPOINT");
					if (co != null)
					{
						long deliveryPointID = ((Long)co.getValue()).longValue();
						// The delivery point matches the employment's own, its locker's or its
						// dispenser's.
						sql1 += " and (we.deliverypoint_id = " + deliveryPointID + "  or l.deliverypoint_id = " + deliveryPointID + "  or gd.deliverypoint_id = " + deliveryPointID + ") \n";
						sc.removeCondition(co);
					}
					
					break;
				case 2:
					sql1 = " and c.debtor_id = " + customerID + " \n";
					break;
				case 3:
					sql1 = " and c.masteraccount_id = " + customerID + " \n";
					break;
				case 4:
					sql1 = " and c.commoncustomer_id = " + customerID + " \n";
					break;
				case 5:
					sql1 = " and c.othercustomer_id = " + customerID + " \n";
					break;
				}

				if (sql1 != null)
					sqlWhere += sql1;
			}
			
			boolean filterForActiveWearers = false;
			co = sc.getConditionForField("EXTSRCH_ACTIVEWEARERS");
			if (co != null)
			{
				// Active means an active date not after today and an inactive date strictly after
				// today.
				sql1 = " and w.dateactive <= ? and w.dateinactive > ? \n";
				filterForActiveWearers = true;

				if (sql1 != null)
					sqlWhere += sql1;
				
				sc.removeCondition(co);
			}
			
			boolean filterForWearerFlag = false;
			co = sc.getConditionForField("EXTSRCH_WEARERFLAG");
			if (co != null)
			{
				long flagID = ((Long)co.getValue()).longValue();
				// The flag may sit on the wearer or on the employment, with a start date not after
				// today.
				sql1 = " and ((w.flag_id = " + flagID + " and w.flagstartdate <= ?) " +
					  "      or (we.flag_id = " + flagID + " and we.flagstartdate <= ?)) \n";
				filterForWearerFlag = true;

				if (sql1 != null)
					sqlWhere += sql1;
				
				sc.removeCondition(co);
			}
						
			co = sc.getConditionForField("EXTSRCH_OUTSTANDING_WORKORDERS");
			if (co != null)
			{
				// Work orders point to the link id, which equals the employment id for links
				// created by createLink. Status codes 05, 30 and 40 do not count.
				sql1 = " and exists (select wo.workorder_id from workorder wo, status st \n" + 
				       "            where wo.status_id = st.status_id \n" +
				       "                  and wo.weareremployment_link_id = we.weareremployment_id \n" +
				       "                  and st.code <> '05' " +
				       "                  and st.code <> '30' " +
				       "                  and st.code <> '40') \n";

				if (sql1 != null)
					sqlWhere += sql1;
				sc.removeCondition(co);
			}
			
			// The remaining criteria are rendered after the special conditions have been removed.
			String sqlWhereSc = getSQLWhere(sc);
			if (sqlWhereSc != null)
				sqlWhere = sqlWhere.concat(" AND " + sqlWhereSc);
			
			sqlStatement = sqlSelect + " \n " 
			             + (loadInventories ? sqlSelectWI : "") 
			             + sqlFrom + " \n "
			             + (loadInventories ? sqlFromWI : "")
					     + sqlWhere + " \n "
					     + (loadInventories ? sqlWhereWI : "")
					     + sqlOrderBy + " \n "
					     + (loadInventories ? sqlOrderByWI : "")
					     ;
			stmt = con.prepareStatement(sqlStatement);
			idx = 1;
			// Bind order follows the text: two languages, five more with inventories, two dates
			// for active wearers, two for the flag filter, then the criteria.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			if (loadInventories)
			{
			  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			  stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			}
			if (filterForActiveWearers)
			{
				stmt.setDate(idx++, currentDate);
				stmt.setDate(idx++, currentDate);
			}
				
			if (filterForWearerFlag)
			{
				stmt.setDate(idx++, currentDate);
				stmt.setDate(idx++, currentDate);
			}
			
			if (sqlWhereSc != null)
				doBindVariables(idx, stmt, sc);

			rs = stmt.executeQuery();
			long prevEmployment = -1;
			while (rs.next())
			{
				idx = 1;
				id = rs.getLong(idx++);
				
				// A new employment id starts a new search row. With inventories, the same
				// employment repeats for each line and only the inventory part is read again.
				if (id != prevEmployment)
				{
					prevEmployment = id;
					
				    we = new WearerEmployment(id);
				    we.setSequenceNumber(rs.getShort(idx++));
	
				    // Absent references skip their two detail columns.
				    id = rs.getLong(idx++);
				    if (!rs.wasNull())
				    {
				        we.setWearerFunction(new WearerFunction(id));
				        we.getWearerFunction().setCode(rs.getString(idx++));
				        we.getWearerFunction().setDescription(rs.getString(idx++));
				    }
				    else
				    {
				    	we.setWearerFunction(null);
				    	idx++;
				    	idx++;
				    }
					
				    we.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					we.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
					we.getDistributionPoint().setDescription(rs.getString(idx++));
	
					we.getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
					we.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
					we.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));

					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
				        we.setFlag(new Flag(id));
				        we.getFlag().setCode(rs.getString(idx++));
				        we.getFlag().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
					}
				    else
				    {
				    	we.setFlag(null);
				    	idx++;
				    	idx++;
				    }
					
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
				        we.setLocker(new Locker(id));
				        we.getLocker().setBank(rs.getString(idx++));
				        we.getLocker().setLocker(rs.getString(idx++));
					}
				    else
				    {
				    	we.setLocker(null);
				    	idx++;
				    	idx++;
				    }
					
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
				        we.setGarmentDispenser(new GarmentDispenser(id));
				        we.getGarmentDispenser().setCode(rs.getString(idx++));
				        we.getGarmentDispenser().setDescription(rs.getString(idx++));
					}
				    else
				    {
				    	we.setGarmentDispenser(null);
				    	idx++;
				    	idx++;
				    }
					
					we.setWearer(new Wearer(rs.getLong(idx++)));
					we.getWearer().setWearerNumber(rs.getLong(idx++));
					we.getWearer().setSearchName(rs.getString(idx++));
					we.getWearer().setFullName(rs.getString(idx++));
					we.getWearer().setCustomerEmployeeNumber(rs.getString(idx++));
					we.getWearer().setDateActive(rs.getDate(idx++));
					we.getWearer().setDateInactive(rs.getDate(idx++));
					we.getWearer().setDummyForPool("Y".equals(rs.getString(idx++)));
					
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
						we.getWearer().setFlag(new Flag(id));
						we.getWearer().getFlag().setCode(rs.getString(idx++));
						we.getWearer().getFlag().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
					}
				    else
				    {
						we.getWearer().setFlag(null);
						idx++;
						idx++;
				    }
							
					we.getWearer().setCustomer(new Customer(rs.getLong(idx++)));
					we.getWearer().getCustomer().setNumber(rs.getLong(idx++));
					we.getWearer().getCustomer().setSearchName(rs.getString(idx++));
					we.getWearer().getCustomer().setName(rs.getString(idx++));
	
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
						we.getWearer().getCustomer().setVisitAddress(new Address(id));
						genericLoadInfo (we.getWearer().getCustomer().getVisitAddress());
					}
					else
						we.getWearer().getCustomer().setVisitAddress(new Address(-1L));
					
					we.getWearer().getCustomer().setActive("Y".equals(rs.getString(idx++)));
					we.getWearer().getCustomer().setDateActive(rs.getDate(idx++));
					we.getWearer().getCustomer().setDateInactive(rs.getDate(idx++));
	
					we.getWearer().getCustomer().setPhoneNo(rs.getString(idx++));
					we.getWearer().getCustomer().setGarmentRentSpecification(rs.getInt(idx++));
						
					we.getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
					we.getWearer().getCustomer().getDefaultBU().setCode(rs.getString(idx++));
					we.getWearer().getCustomer().getDefaultBU().setDescription(rs.getString(idx++));
					we.getWearer().getCustomer().getDefaultBU().setPlant(new Plant(rs.getLong(idx++)));
					we.getWearer().getCustomer().getDefaultBU().getPlant().setCode(rs.getString(idx++));
					we.getWearer().getCustomer().getDefaultBU().getPlant().setName(rs.getString(idx++));
						
					we.setSystemUserID(rs.getLong(idx++));
					we.setTimestamp(rs.getTimestamp(idx++));

				    ews = new ExtendedWearerSearch();
				    // The search row copies its values from the filled employment, in the session
				    // language.
				    ews.fillFromWearerEmployment(we, getSession().getCurrentLanguage());
				    
				    if (checkBusinessUnitPerUserGroup)
				    {
				    	// The optional business unit column decides whether the row may be
				    	// changed; without the check, no row is changeable.
				    	id = rs.getLong(idx++);
				    	if ((id > 0) && (!rs.wasNull()))
				    		ews.setChangeAllowed(true);
				    	else
				    		ews.setChangeAllowed(false);
				    }
				    else
				    	ews.setChangeAllowed(false);

				    if (prevWearerID != ews.getWearerID()) 
					    noOfWorkOrdersPerWearer = pdWorkOrder.countWorkOrdersOnWearer(ews.getWearerID());
				    else
				    	prevWearerID = ews.getWearerID(); 
				    
				    // Each search row carries the work order count of its wearer.
				    ews.setNoOfWorkOrdersPerWearer(noOfWorkOrdersPerWearer);
				    				    
				    if (!loadInventories)
				    	all.add(ews);
				}
				
				if (loadInventories)
				{
				    // Inventory columns start at the fixed position, whatever idx the employment
				    // part ended at.
				    idx = COL_START_WEARERiNVENTORY_COLUMNS;
				    wearerInventory = new WearerInventory(rs.getLong(idx++));
				    wearerInventory.setMaxInventory(rs.getInt(idx++));
				    wearerInventory.setMaxFreeOfCharge(rs.getInt(idx++));
				    wearerInventory.setFreeOfChargeQty(rs.getInt(idx++));
				    wearerInventory.setCircInventory(rs.getInt(idx++));
				    wearerInventory.setChangesPerWeek(rs.getInt(idx++));
	
				    wearerInventory.setProduct(new Product(rs.getLong(idx++)));
				    wearerInventory.getProduct().setCode(rs.getString(idx++));
				    wearerInventory.getProduct().addDescription(new DescriptionObject(
				    		'X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	
				    wearerInventory.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				    wearerInventory.getSizeDefinition().setCode(rs.getString(idx++));
				    wearerInventory.getSizeDefinition().addDescription(new DescriptionObject(
				    		'X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	
				    wearerInventory.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				    wearerInventory.getFinishingMethod().setCode(rs.getString(idx++));
				    wearerInventory.getFinishingMethod().addDescription(new DescriptionObject(
				    		'X', getSession().getCurrentLanguage(), rs.getString(idx++)));
	
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
					    wearerInventory.setSpecialGrade(new QualityGrade(id));
					    wearerInventory.getSpecialGrade().setCode(rs.getString(idx++));
						wearerInventory.getSpecialGrade().addDescription(new DescriptionObject(
						    	'X', getSession().getCurrentLanguage(), rs.getString(idx++)));
					}
				    else
				    {
				    	wearerInventory.setSpecialGrade(null);
				    	idx++;
				    	idx++;
				    }
						
					id =  rs.getLong(idx++);
					if (!rs.wasNull())
					{
						wearerInventory.setEmblemTemplate(new EmblemTemplate(id));
						wearerInventory.getEmblemTemplate().setCode(rs.getString(idx++));
						wearerInventory.getEmblemTemplate().setDescription(rs.getString(idx++));
					}
				    else
				    {
				    	wearerInventory.setEmblemTemplate(null);
				    	idx++;
				    	idx++;
				    }
    						
					wearerInventory.setDateActive(rs.getDate(idx++));
					wearerInventory.setDateInActive(rs.getDate(idx++));
					
					wearerInventory.setSwingSuitStatus(rs.getShort(idx++));
	
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
						wearerInventory.setSeason(new Season(id));
						wearerInventory.getSeason().setCode(rs.getString(idx++));
	
						wearerInventory.getSeason().setSeasonType(new SeasonType());
						wearerInventory.getSeason().getSeasonType().addDescription(
								new DescriptionObject('X', getSession().getCurrentLanguage(), 
								rs.getString(idx++)));
					}
				    else
				    {
				    	wearerInventory.setSeason(null);
				    	idx++;
				    	idx++;
				    }
					
					wearerInventory.setReturnedQty(rs.getInt(idx++));
	
					wearerInventory.setPersonalizedGarment("Y".equals(rs.getString(idx++)));
					wearerInventory.setRemark(rs.getString(idx++));
					wearerInventory.setDispenseCredit(rs.getInt(idx++));
					wearerInventory.setQtyToBeReturnedReplacement(rs.getInt(idx++));
					wearerInventory.setQtyToBeReturnedDecreaseMax(rs.getInt(idx++));
					wearerInventory.setTemporaryRentStopStartDate(rs.getDate(idx++));
					wearerInventory.setTemporaryRentStopEndDate(rs.getDate(idx++));
					
					wearerInventory.setSystemUserID(rs.getLong(idx++));
					wearerInventory.setTimestamp(rs.getTimestamp(idx++));
	
					// Add the modifications
					wearerInventory.setAllModifications(pdWearerInventory.loadAllModifications(wearerInventory.getID()));
				
					wearerInventory.setWearerEmployment(we);
	
					ewsWI = new ExtendedWearerInventorySearch();
					ewsWI.fillFromWearerInventory(wearerInventory, getSession().getCurrentLanguage(), false);
					ewsWI.setExtendedWearerSearch(ews);
				    
				    allWI.add(ewsWI);
				}
			}
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return (loadInventories ? allWI : all);
	}

    /**
     * Clears the flag id only; flag start date, user and timestamp stay as they are.
     */
    public void removeWearerEmploymentFlag(long weID) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sql = "update weareremployment we \n" +
                    "set we.flag_id = null\n" +
                    "where we.weareremployment_id = ? ";
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, weID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    //-------------------------------------------------------------------------
    /**
     * Loads the wearer of the given wearer employment together with its customer data
     * and all of its employments.
     * 
     * @throws ServerArchipelException
     */
    public Wearer loadWearerAndEmployments(long wearerEmpID) throws ServerArchipelException{
        // Builds a Wearer from two queries. The first, found through the employment id, gives one
        // row with wearer, flag, customer, dispenser and locker settings, currency and quality
        // grades. The second gives all employments of that wearer in sequence order, each with
        // inventories, prices and the names of its references. Flex fields are loaded when that
        // module is active.
        Connection connection = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList employments = null;    //End result
        Wearer wearer = new Wearer();
        try{
            //Wearer data
            String sqlStatement = "SELECT W.WEARER_ID,\n"
                    + "       W.CUSTOMER_ID,\n"
                    + "       W.WEARERNUMBER,\n"
                    + "       W.FULLNAME,\n"
                    + "       W.SEARCHNAME,\n"
                    + "       W.EMBLEMNAME,\n"
                    + "       W.CUSTOMEREMPLOYEENUMBER,\n"
                    + "       W.SEX,\n"
                    + "       W.MYGENDER,\n"
                    + "       W.DUMMYFORPOOL,\n"
                    + "       W.DATEACTIVE,\n"
                    + "       W.INSTALLDATE,\n"
                    + "       W.CREATIONDATE,\n"
                    + "       W.DATEINACTIVE,\n"
                    + "       W.REMARK,\n"
                    + "       W.FLAG_ID,\n"
                    + "       (select code from flag where flag.flag_id = W.FLAG_ID), "
                    + PDPOChild.getCFsDescriptionSubSelect("W.FLAG_ID", "FLAG", "?")
                    + "  ,   (select min(selectable) from automaticflag where automaticflag.flag_id = W.FLAG_ID),"
                    + "        W.FLAGSTARTDATE,\n"
                    + "       W.SYSTEMUSER_ID,\n"
                    + "       W.TIMESTAMP,\n"
                    + "       W.FIRSTNAME,\n"
                    + "       W.WEBWEARER,\n"
                    + "       W.EMAILADDRESS,\n"
                    + "       W.PASSWORD,\n"
                    + "       W.CONVERTEDPASSWORD,\n"
                    + "       W.LANGUAGE_ID,\n"
                    + "       W.EMAILSTATUS,\n"
                    + "       W.EMBLEMNAMEOPTION,\n"
                    + "       W.EMBLEMNAMELINE2,\n"
                    + "       W.MYGENDER,\n"
                    + "       C.CUSTOMERNUMBER,\n"
                    + "       C.NAME,\n"
                    + "       C.SEARCHNAME,\n"
                    + "       C.USESGARMENTDISPENSER,\n"
                    + "       C.LOCKERMANAGEMENT,\n"
                    + "       C.GARMENTRENTSPECIFICATION,\n"
                    + "       C.ACTIVE,\n"
                    + "       C.DATEACTIVE,\n"
                    + "       C.DATEINACTIVE,\n"
                    + "       CGD.USEDISPENSEROBLIGATED, CGD.INTERFACE, CGD.USEWEARERIDFIELD,\n"
                    + "       CLM.USELOCKEROBLIGATED\n"
                    + ",       C.CURRENCY_ID\n"
                    + ", CC.DECIMALS, CC.INVOICEAMOUNTDECIMALS, CC.CODE,"
                    + "       C.ORDERINGSTOCKROOM_ID, C.DEFAULTBUSINESSUNIT_ID, C.CHARGELOSSCHARGE, C.PHASEDDELIVERYWO,  \t\t\t"
                    + "C.QUALITYGRADE_ID, QG.PRIORITY, QG.CODE,"
                    + "       C.FIRSTISSUEGRADE_ID, QGFIRST.PRIORITY, QGFIRST.CODE, C.SORTCUSTOMER_ID, "
                    + "       C.FIRSTDAYSGRADE_ID, QGFIRSTDAYS.PRIORITY, QGFIRSTDAYS.CODE, C.DAYSSPECIALGRADE"
                    + "   from WEARER W, CUSTOMER C \n"
                    + "  left outer join CUSTOMERGARMENTDISPENSER CGD ON CGD.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + "  left outer join  CUSTOMERLOCKERMANAGEMENT CLM ON CLM.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + "  left outer join  QUALITYGRADE QG ON C.QUALITYGRADE_ID = QG.QUALITYGRADE_ID"
                    + "   left outer join  QUALITYGRADE QGFIRST ON C.FIRSTISSUEGRADE_ID = QGFIRST.QUALITYGRADE_ID"
                    + "   left outer join  QUALITYGRADE QGFIRSTDAYS ON C.FIRSTDAYSGRADE_ID = QGFIRSTDAYS.QUALITYGRADE_ID,"
                    + "  CURRENCY CC"
                    + "  where W.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + " and C.CURRENCY_ID = CC.CURRENCY_ID\n"
                    + " and WEARER_ID = (select WE.WEARER_ID FROM WEAREREMPLOYMENT WE where WE.WEAREREMPLOYMENT_ID = ?)";

            stmt = connection.prepareStatement(sqlStatement);
            // The first placeholder belongs to the flag description subselect, the second to the
            // employment id.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, wearerEmpID);
            rs = stmt.executeQuery();

            int columnIndex = 1;
            if (rs.next()) {
                wearer.setID(rs.getLong(columnIndex++));
                wearer.setCustomer(new Customer(rs.getLong(columnIndex++)));
                wearer.setWearerNumber(rs.getLong(columnIndex++));
                wearer.setFullName(rs.getString(columnIndex++));
                wearer.setSearchName(rs.getString(columnIndex++));
                wearer.setEmblemName(rs.getString(columnIndex++));
                wearer.setCustomerEmployeeNumber(rs.getString(columnIndex++));
                wearer.setSex(rs.getString(columnIndex++).charAt(0));
                wearer.setMyGender(rs.getString(columnIndex++));
                wearer.setDummyForPool("Y".equals(rs.getString(columnIndex++)));  
                // The pool flag is also kept as previous value, so a later change can be detected.
                wearer.setPrevDummyForPool(wearer.isDummyForPool());
                wearer.setDateActive(rs.getDate(columnIndex++));
                wearer.setInstallDate(rs.getDate(columnIndex++));
                wearer.setCreationDate(rs.getDate(columnIndex++));
                wearer.setDateInactive(rs.getDate(columnIndex++));
                wearer.setRemark(rs.getString(columnIndex++));
                //Information flag data
                long idflag = rs.getLong(columnIndex++);
                if (rs.wasNull()) {
                    // skip code, description and automatic flag columns
                    columnIndex += 3;
                } else {
                    wearer.setFlag(new Flag(idflag));
                    wearer.getFlag().setCode(rs.getString(columnIndex++));
                    wearer.getFlag().addDescription(new DescriptionObject('U',
                                                                          getSession().getCurrentLanguage(),
                                                                          rs.getString(columnIndex++)));                    
                    // The flag is automatic when it has an automatic flag row, since
                    // min(selectable) is then not null.
                    wearer.getFlag().setAutoFlag(rs.getString(columnIndex++)!=null);
                }
                wearer.setFlagStartDate(rs.getDate(columnIndex++));
                wearer.setSystemUserID(rs.getLong(columnIndex++));
                wearer.setTimestamp(rs.getTimestamp(columnIndex++));
                wearer.setFirstName(rs.getString(columnIndex++));
                wearer.setWebWearer("Y".equals(rs.getString(columnIndex++)));
                wearer.setEmailAddress(rs.getString(columnIndex++));
                wearer.setPassword(rs.getString(columnIndex++));
                wearer.setConvertedPassword(rs.getString(columnIndex++));
                wearer.setLanguageID(rs.getLong(columnIndex++));
                wearer.setEmailStatus(rs.getInt(columnIndex++));
                wearer.setEmblemNameOption(rs.getInt(columnIndex++));
                wearer.setEmblemNameLine2(rs.getString(columnIndex++));
                wearer.setMyGender(rs.getString(columnIndex++));
                //Customer
                wearer.getCustomer().setNumber(rs.getLong(columnIndex++));
                wearer.getCustomer().setName(rs.getString(columnIndex++));
                wearer.getCustomer().setSearchName(rs.getString(columnIndex++));
                wearer.getCustomer().setUsesGarmentDispenser("Y".equals(rs.getString(columnIndex++)));
                wearer.getCustomer().setLockerManagement("Y".equals(rs.getString(columnIndex++)));
                wearer.getCustomer().setGarmentRentSpecification(rs.getInt(columnIndex++));
                wearer.getCustomer().setActive("Y".equals(rs.getString(columnIndex++)));
                wearer.getCustomer().setDateActive(rs.getDate(columnIndex++));
                wearer.getCustomer().setDateInactive(rs.getDate(columnIndex++));
                wearer.getCustomer().setUseDispenserObligated("Y".equals(rs.getString(columnIndex++)));
                wearer.getCustomer().setChargeRepairs(rs.getInt(columnIndex++));
                if (rs.wasNull()){
                  wearer.getCustomer().setChargeRepairs(-1);
                }
                wearer.getCustomer().setDaysNoPrepCharge(rs.getShort(columnIndex++));
                wearer.getCustomer().setAllowOtherContracts("Y".equals(rs.getString(columnIndex++)));
                wearer.getCustomer().setCurrency(new Currency(rs.getLong(columnIndex++)));
                wearer.getCustomer().getCurrency().setDecimals(rs.getInt(columnIndex++));
                wearer.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(columnIndex++));
                wearer.getCustomer().getCurrency().setCode(rs.getString(columnIndex++));
                long idOrderingStock = rs.getLong(columnIndex++);
                if (!rs.wasNull()){
                  wearer.getCustomer().setOrderingStockRoom(new StockRoom(idOrderingStock));
                }
                long idDefaultBU = rs.getLong(columnIndex++);
                if (!rs.wasNull()){
                  wearer.getCustomer().setDefaultBU(new BusinessUnit(idDefaultBU));
                }
                wearer.getCustomer().setChargeLossCharge("Y".equals(rs.getString(columnIndex++)));
                wearer.getCustomer().setPhasedDeliveryWO(rs.getInt(columnIndex++));
                // An absent quality grade skips its priority and code columns.
                long idQG = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {  
                  wearer.getCustomer().setQualityGrade(new QualityGrade(idQG));
                  wearer.getCustomer().getQualityGrade().setPriority(rs.getInt(columnIndex++));
                  wearer.getCustomer().getQualityGrade().setCode(rs.getString(columnIndex++));
                }
                else{
                  columnIndex+=2;
                }
                idQG = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {  
                  wearer.getCustomer().setFirstIssueGrade(new QualityGrade(idQG));
                  wearer.getCustomer().getFirstIssueGrade().setPriority(rs.getInt(columnIndex++));
                  wearer.getCustomer().getFirstIssueGrade().setCode(rs.getString(columnIndex++));
                }
                else
                  columnIndex+=2;
                long id = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {  
                  wearer.getCustomer().setSortCustomer(new Customer(id));
                }
                idQG = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {  
                  wearer.getCustomer().setFirstDaysGrade(new QualityGrade(idQG));
                  wearer.getCustomer().getFirstDaysGrade().setPriority(rs.getInt(columnIndex++));
                  wearer.getCustomer().getFirstDaysGrade().setCode(rs.getString(columnIndex++));
                }
                else
                  columnIndex+=2;
                wearer.getCustomer().setDaysSpecialGrade(rs.getShort(columnIndex++));
                
            }
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.FLEXFIELDS))
            {
              wearer.setAllDialogFlexFields(pdDialogFlexFields.loadAll(wearer.getID(), "Wearer"));
            }

            // The wearer statement is closed before stmt is reused for the employment query.
            rs.close();
            stmt.close();

            // load employments
            sqlStatement = "select WEMP.WEAREREMPLOYMENT_ID,\n"
                    + "       WEMP.SEQUENCENUMBER,\n"
                    + "       WEMP.DISTRIBUTIONPOINT_ID,\n"
                    + "       WEMP.WEARERFUNCTION_ID,\n"
                    + "       WEMP.FLAG_ID,\n"
                    + "       WEMP.DELIVERYPOINT_ID,\n"
                    + "       WEMP.LOCKER_ID,\n"
                    + "       WEMP.GARMENTDISPENSER_ID,\n"
                    + "       WEMP.DISPENSECREDIT,\n"
                    + "       WEMP.FLAGSTARTDATE,\n"
                    + "       WEMP.SYSTEMUSER_ID,\n"
                    + "       WEMP.TIMESTAMP,\n"
                    + "       WEMP.CARDNUMBER,\n"
                    + "       WEMP.GARMENTSBUDGETCHANGEDATE,\n"
                    + "       WEMP.EMBROIDERYLETTERINGLINE1,\n"
                    + "       WEMP.EMBROIDERYLETTERINGLINE2,\n"
                    + "       WEMP.EMBROIDERYLETTERINGLINE3,\n"
                    + "       DP.DISTRIBUTIONPOINTNUMBER,\n"
                    + "       DP.DESCRIPTION,\n"
                    + "\t\t\t  DP.ACTIVE,"
                    + "        DT.DEPARTMENT_ID,\n"
                    + "       DT.DEPARTMENTNUMBER, DT.ONLYRENTORSALESITEMS,\n"
                    + "       DT.DESCRIPTION,\n"
                    + "\t\t\t  DT.ACTIVE,"
                    + "        CC.COSTCENTER_ID,\n"
                    + "       CC.CODE,\n"
                    + "       CC.DESCRIPTION,\n"
                    + "       CC2.COSTCENTER_ID, \n"
                    + "       CC2.CODE, \n"
                    + "       CC2.DESCRIPTION,"
                    + "         F.FLAGTYPE, F.CODE,\n"
                    + "       DEP.CODE, DEP.ACTIVE,\n"
                    + "       WF.CODE, WF.DESCRIPTION,\n"
                    + "       GD.CODE, GD.DESCRIPTION, GD.DELIVERYPOINT_ID,"
                    + "\t\t\t  DEP1.CODE, DEP1.DESCRIPTION, DEP1.ACTIVE,\n"
                    + "       LL.LOCKER, LL.BANK, LL.DELIVERYPOINT_ID,\n"
                    + "       DEP2.CODE, DEP2.DESCRIPTION, DEP2.ACTIVE,"
                    + "  \t\t\tQG.QUALITYGRADE_ID, QG.PRIORITY,"
                    + " WEMP.EXTERNALLOCKER_ID,"
                    + " (select L.BANK from LOCKER L where L.LOCKER_ID = WEMP.EXTERNALLOCKER_ID)  ,"
                    + " (select L.LOCKER from LOCKER L where L.LOCKER_ID =  WEMP.EXTERNALLOCKER_ID),\n"
                    + "       WF.CODE, WF.DESCRIPTION, WEMP.WEARERFUNCTIONSUBTYPE_ID\n"
                    + " ,  (select WFS.CODE from WEARERFUNCTIONSUBTYPE WFS where WFS.WEARERFUNCTIONSUBTYPE_ID = WEMP.WEARERFUNCTIONSUBTYPE_ID)\n"
                    + " ,  (select WFS.DESCRIPTION from WEARERFUNCTIONSUBTYPE WFS where WFS.WEARERFUNCTIONSUBTYPE_ID = WEMP.WEARERFUNCTIONSUBTYPE_ID)\n"
                    + "  from WEAREREMPLOYMENT  WEMP left outer join FLAG F on F.FLAG_ID = WEMP.FLAG_ID\n"
                    + "       left outer join DELIVERYPOINT DEP on DEP.DELIVERYPOINT_ID = WEMP.DELIVERYPOINT_ID\n"
                    + "       left outer join "
                    + "              (WEARERFUNCTION WF left outer join QUALITYGRADE QG on WF.SPECIALMINIMUMGRADE_ID = QG.QUALITYGRADE_ID )"
                    + " on WEMP.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID"
                    + "        left outer join  \t\t\t\t\t\t"
                    + " (GARMENTDISPENSER GD join DELIVERYPOINT DEP1 on DEP1.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID)"
                    + " on GD.GARMENTDISPENSER_ID = WEMP.GARMENTDISPENSER_ID\n"
                    + "       left outer join\n"
                    + "            (LOCKER LL join DELIVERYPOINT DEP2 on DEP2.DELIVERYPOINT_ID = LL.DELIVERYPOINT_ID) on LL.LOCKER_ID = WEMP.LOCKER_ID,\n"
                    + "       DISTRIBUTIONPOINT DP,\n"
                    + "       DEPARTMENT        DT,\n"
                    + "       COSTCENTER        CC, COSTCENTER CC2\n"
                    + " where WEMP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n"
                    + "   and DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n"
                    + "   and DT.COSTCENTER_ID = CC.COSTCENTER_ID\n"
                    + "   and CC2.COSTCENTER_ID = DP.COSTCENTER_ID \n"
                    + "   and WEMP.WEARER_ID = ?\n"
                    + " order by SEQUENCENUMBER\n"
                    + " ";
            
            stmt = connection.prepareStatement(sqlStatement);
            stmt.setLong(1, wearer.getID());

            rs = stmt.executeQuery();
            employments = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                columnIndex = 1;
                long id = rs.getLong(columnIndex++);
                WearerEmployment weareremployment = new WearerEmployment(id);
                
                weareremployment.setDbFlag('X');
                // Each employment gets its own Wearer object carrying only the id, not the loaded
                // wearer.
                weareremployment.setWearer(new Wearer(wearer.getID()));
                weareremployment.setSequenceNumber(rs.getShort(columnIndex++));
                weareremployment.setDistributionPoint(new DistributionPoint(rs.getLong(columnIndex++)));
                id = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {
                  weareremployment.setWearerFunction(new WearerFunction(id));
                }
                id = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {
                    weareremployment.setFlag(new Flag(id));
                }
                id = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {
                  weareremployment.setDeliveryPoint(new DeliveryPoint(id));
                }   
                id = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {
                  weareremployment.setLocker(new Locker(id));
                }                                
                id = rs.getLong(columnIndex++);
                if (!rs.wasNull()) {
                  weareremployment.setGarmentDispenser(new GarmentDispenser(id));
                  weareremployment.setPrevGarmentDispenser(new GarmentDispenser(id));
                }    
                weareremployment.setDispenseCredit(rs.getInt(columnIndex++));
                Date date = rs.getDate(columnIndex++);
                if (!rs.wasNull()) {
                  weareremployment.setFlagStartDate(date);
                }
                weareremployment.setSystemUserID(rs.getLong(columnIndex++));
                weareremployment.setTimestamp(rs.getTimestamp(columnIndex++));
                weareremployment.setCardNumber(rs.getString(columnIndex));
                weareremployment.setPrevCardNumber(rs.getString(columnIndex++));
                weareremployment.setGarmentsBudgetChangeDate(rs.getDate(columnIndex++));
                // embroidery lettering
                weareremployment.setEmbroideryLetteringLine1(rs.getString(columnIndex++));
                weareremployment.setEmbroideryLetteringLine2(rs.getString(columnIndex++));
                weareremployment.setEmbroideryLetteringLine3(rs.getString(columnIndex++));
                //-------------------------
                weareremployment.getDistributionPoint().setDistributionPointNumber(rs.getLong(columnIndex++));
                weareremployment.getDistributionPoint().setDescription(rs.getString(columnIndex++));   
                weareremployment.getDistributionPoint().setActive("Y".equals(rs.getString(columnIndex++)));
 
                weareremployment.getDistributionPoint().setDepartment(new Department(rs.getLong(columnIndex++)));
                weareremployment.getDistributionPoint().getDepartment().setNumber(rs.getLong(columnIndex++));
                weareremployment.getDistributionPoint().getDepartment().setOnlyRentOrSalesItems(rs.getInt(columnIndex++));
                weareremployment.getDistributionPoint().getDepartment().setDescription(rs.getString(columnIndex++));
                weareremployment.getDistributionPoint().getDepartment().setActive("Y".equals(rs.getString(columnIndex++)));
                weareremployment.getDistributionPoint().getDepartment().setCostCenter(new CostCenter(rs.getLong(columnIndex++)));
                weareremployment.getDistributionPoint().getDepartment().getCostCenter().setCode(rs.getString(columnIndex++));
                weareremployment.getDistributionPoint().getDepartment().getCostCenter().setDescription(rs.getString(columnIndex++));
                weareremployment.getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(columnIndex++)));
                weareremployment.getDistributionPoint().getCostCenter().setCode(rs.getString(columnIndex++));
                weareremployment.getDistributionPoint().getCostCenter().setDescription(rs.getString(columnIndex++));
                // Detail columns of flag, delivery point, function, dispenser and locker are read
                // only when the id was present; otherwise they are skipped by their count: 2, 2,
                // 2, 6 and 6.
                if (weareremployment.getFlag()!=null){
                  weareremployment.getFlag().setFlagType(rs.getShort(columnIndex++));
                  weareremployment.getFlag().setCode(rs.getString(columnIndex++));
                } else {
                  columnIndex += 2;
                }
                if (weareremployment.getDeliveryPoint()!=null){
                  weareremployment.getDeliveryPoint().setCode(rs.getString(columnIndex++));
                  weareremployment.getDeliveryPoint().setActive("Y".equals(rs.getString(columnIndex++)));
                } else {
                  columnIndex += 2;
                } 
                if (weareremployment.getWearerFunction()!=null){
                  weareremployment.getWearerFunction().setCode(rs.getString(columnIndex++));
                  weareremployment.getWearerFunction().setDescription(rs.getString(columnIndex++));
                } else {
                  columnIndex += 2;
                }
                if (weareremployment.getGarmentDispenser()!=null){
                  weareremployment.getGarmentDispenser().setCode(rs.getString(columnIndex++));
                  weareremployment.getGarmentDispenser().setDescription(rs.getString(columnIndex++));
                  weareremployment.getGarmentDispenser().setDeliveryPoint(new DeliveryPoint(rs.getLong(columnIndex++)));
                  weareremployment.getGarmentDispenser().getDeliveryPoint().setCode(rs.getString(columnIndex++));
                  weareremployment.getGarmentDispenser().getDeliveryPoint().setDescription(rs.getString(columnIndex++));
                  weareremployment.getGarmentDispenser().getDeliveryPoint().setActive("Y".equals(rs.getString(columnIndex++)));
                  // For pool dummy wearers, existUniqueItemNonPool records whether the employment
                  // has a customer-owned quantity.
                  if (wearer.isDummyForPool()){
                    weareremployment.setExistUniqueItemNonPool(pdWearerInventory.existsCOGQuantity(weareremployment.getID()));
                  }
                } else {
                  columnIndex += 6;
                }
                if (weareremployment.getLocker()!=null){
                  weareremployment.getLocker().setLocker(rs.getString(columnIndex++));
                  weareremployment.getLocker().setBank(rs.getString(columnIndex++));
                  weareremployment.getLocker().setDeliveryPoint(new DeliveryPoint(rs.getLong(columnIndex++)));
                  weareremployment.getLocker().getDeliveryPoint().setCode(rs.getString(columnIndex++));
                  weareremployment.getLocker().getDeliveryPoint().setDescription(rs.getString(columnIndex++));
                  weareremployment.getLocker().getDeliveryPoint().setActive("Y".equals(rs.getString(columnIndex++)));
                } else {
                  columnIndex += 6;
                }
                
                // --- WEARER INVENTORIES: -----------------------------------
                weareremployment.setWearerInventories(pdWearerInventory.getInfoCollectionExtended(weareremployment.getID(),
                                                                                                wearer.getCustomer().getID(),
                                                                                                false));
                
                //------ PRICE: -----------------------------------------------
                weareremployment.setActualPrice(pdWearerEmpPrice.getActualPrice(weareremployment.getID()));

                // The grade columns are read after these extra queries because the column
                // positions continue from the locker block; the result set stays open meanwhile.
                weareremployment.setDefaultPrices(genericLoadAll(weareremployment.getID(),WearerEmpPrice.class));

                // allStdProductsAdded is true when no product of the function is missing for this
                // wearer and sequence.
                if (weareremployment.getWearerFunction()!=null){
                  // all products added flag:
                  weareremployment.setAllStdProductsAdded(pdWearerInventory.getNoOfNotAddedProducts(weareremployment.getWearerFunction().getID(),
                                                                                                wearer.getID(), weareremployment.getSequenceNumber()) == 0); 
                  long idq = rs.getLong(columnIndex++);
                  if (!rs.wasNull()) {
                    weareremployment.getWearerFunction().setSpecialMinimumGrade(new QualityGrade(idq));
                    weareremployment.getWearerFunction().getSpecialMinimumGrade().setPriority(rs.getInt(columnIndex++));
                  } else
                    columnIndex++;
                }else
                columnIndex+=2;
                  
                // An absent external locker skips bank and locker.
                id = rs.getLong(columnIndex++); // external locker
                if (!rs.wasNull()) {
                    weareremployment.setExternalLocker(new Locker(id));
                    weareremployment.getExternalLocker().setBank(rs.getString(columnIndex++));
                    weareremployment.getExternalLocker().setLocker(rs.getString(columnIndex++));
                }else{
                    columnIndex +=2;
                } 
                if (weareremployment.getWearerFunction()!=null){
                  weareremployment.getWearerFunction().setCode(rs.getString(columnIndex++));
                  weareremployment.getWearerFunction().setDescription(rs.getString(columnIndex++));
                } else {
                  columnIndex += 2;
                }
                
                // The subtype is the last group; its description is read without increment.
                id = rs.getLong(columnIndex++);  
                if (!rs.wasNull()) {
                   weareremployment.setWearerFunctionSubtype(new WearerFunctionSubtype(id));
                   weareremployment.getWearerFunctionSubtype().setCode(rs.getString(columnIndex++));
                   weareremployment.getWearerFunctionSubtype().setDescription(rs.getString(columnIndex));
                }
                
                //--- Main Customer DeliveryPoint data:
                if (wearer.getCustomer().getSortCustomer()!=null){
                  // The main customer delivery point is looked up only for customers that have a
                  // sort customer.
                  long mainCustDelPoint = getMainCustomerDeliveryPointID(weareremployment.getID());
                  if (mainCustDelPoint > 0) {
                      weareremployment.setMainCustDeliveryPoint(new DeliveryPoint(mainCustDelPoint));
                  }
                }
                employments.add(weareremployment);
            }
            wearer.setWearerEmployments(employments);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return wearer;
    }

    /**
     * Returns those emblem template ids that have a line with embroidery lettering Y and emblem
     * type 2. The ids must be Long objects because of the cast.
     */
    public ArrayList checkForEmbroideryLettering(ArrayList IDs) throws ServerArchipelException {
        // check if there are product with embroidery lettering
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();
        try {
            String sqlStatement = "SELECT distinct(etl.emblemtemplate_id)" +
                    " FROM emblemtemplateline etl" +
                    " WHERE etl.emblemtemplate_id IN ( " + getParams(IDs.size()) + " )" +
                    " AND upper(etl.embroiderylettering) = 'Y'" +
                    " AND etl.emblemtype = ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 0;

            for (int i = 0; i < IDs.size(); i++) {
                index++;
                stmt.setLong(index, (Long) IDs.get(i));
            }
            // The emblem type placeholder follows the id list.
            index++;

            stmt.setInt(index, 2);

            rs = stmt.executeQuery();

            while (rs.next()) {
                result.add(rs.getLong(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Creates a wearer employment (sequence number 1) for the wearer and books the product in its wearer inventory.
     *
     *
     * @param customerID
     * @param wearer
     * @param productID
     * @param transactionCode
     * @return true if product found, otherwise a ServerArchipelException is thrown
     */
    public boolean createWearerEmploymentForLctTransaction(long customerID, Wearer wearer, long productID, Date deliveryDate, String transactionCode) throws ServerArchipelException {

        // 1. get Wearer Employment information
        WearerEmployment weareremployment = new WearerEmployment(-1);

        // The new employment gets sequence 1 and the last distribution point of the customer's
        // last department. It gets the customer's dispenser when one exists, otherwise the
        // distribution point's delivery point.
        weareremployment.setWearer(wearer);
        weareremployment.setSequenceNumber((short) 1);

        // set once the product is found in the ProductListPerCustomer
        boolean plpcFound = false;

        long distibutionPointID = pdCustomer.getLastDistibutionOfLastDepartment(customerID);

        weareremployment.setDistributionPoint(new DistributionPoint(distibutionPointID));
        genericLoadInfo(weareremployment.getDistributionPoint());

        // GarmentDispenser and deliveryPoint for wearerEmployment
        // check garmentdisenser
        long gdID = getGarmentDispenserForLctTransaction(customerID);

        if (gdID == -1) {
            // no dispenser: use the delivery point of the distribution point
            weareremployment.setDeliveryPoint(weareremployment.getDistributionPoint().getDeliveryPoint());
        } else {
            weareremployment.setGarmentDispenser(new GarmentDispenser(gdID));
            genericLoadInfo(weareremployment.getGarmentDispenser());
        }

        // create wearerEmployment
        create(weareremployment);

        //2. load ProductListPerCustomer 
        ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCForLctTransaction(customerID, productID);

        // When no product list entry exists, the exception is thrown after the employment has
        // already been created.
        if (plpc != null) {
            // create or update the wearer inventory
            pdWearerInventory.createOrUpdateWearerInventoryForLctTransaction(weareremployment.getID(),
                    productID, plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), transactionCode, deliveryDate);
            plpcFound = true;
        } else {
            throw new ServerArchipelException(getResourceBundle().getString("Not_imported_Reason4"));
        }
        return plpcFound;

    }

    /**
     * Writes the transaction code into the search name of the link of the wearer's sequence-1
     * employment, then books the product on that employment, or creates the employment when there
     * is none. Returns true when the product list entry was found. Failures, including the
     * exception thrown below, go to ExceptionHandlerServer.handle.
     */
    public boolean updateWearerEmploymentForLctTransaction(long customerID, long wearerID, long productID, Date deliveryDate, String transactionCode) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        boolean plpcFound = false;

        try {
            // update wearersearchname, system user and timestamp of the link

            sqlStatement = "UPDATE WEAREREMPLOYMENT_LINK WL" +
                    " SET WL.WEARERSEARCHNAME = ?, WL.SYSTEMUSER_ID = ?, WL.TIMESTAMP = ?" +
                    " WHERE WL.WEAREREMPLOYMENT_ID = " +
                    "(SELECT WE.WEAREREMPLOYMENT_ID" +
                    " FROM WEAREREMPLOYMENT WE, WEARER W" +
                    " WHERE WE.WEARER_ID=W.WEARER_ID AND WE.SEQUENCENUMBER = 1" +
                    " AND W.WEARER_ID = ? )  ";

            stmt = con.prepareStatement(sqlStatement);
            // The transaction code is stored as the link's wearer search name.
            stmt.setString(1, transactionCode);
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, wearerID);

            int nrRows = stmt.executeUpdate();
            logger.debug("updateWearerEmploymentForLctTransaction, updated WEAREREMPLOYMENT_LINK for WEARER_ID=" + wearerID + ". NR rows updated = " + nrRows);

            // get WearerEmploymentID
            String sqlString = "SELECT WE.WEAREREMPLOYMENT_ID" +
                    " FROM WEAREREMPLOYMENT WE, WEARER W" +
                    " WHERE WE.WEARER_ID = W.WEARER_ID" +
                    " AND WE.SEQUENCENUMBER = 1";

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("W.WEARER_ID", 1, wearerID, 9);

            long id = (ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1));

            // -1 means the wearer has no sequence-1 employment, so the wearer is loaded and the
            // create path is taken.
            if (id == -1) {
                Wearer w = new Wearer(wearerID);
                genericLoadInfo(w);
                return createWearerEmploymentForLctTransaction(customerID, w, productID, deliveryDate, transactionCode);
            } else {
                ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCForLctTransaction(customerID, productID);

                if (plpc != null) {
                    // Create OR Update WearerInventory
                    pdWearerInventory.createOrUpdateWearerInventoryForLctTransaction(id,
                            productID, plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), transactionCode, deliveryDate);

                    plpcFound = true;
                } else {
                    throw new ServerArchipelException(getResourceBundle().getString("Not_imported_Reason4"));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

        return plpcFound;
    }

    /**
     * Returns the highest id among the customer's dispensers that have a delivery point, or -1
     * through nvl when there are none. The customer must also have a customer dispenser record for
     * the query to match.
     */
    public long getGarmentDispenserForLctTransaction(long customerID) throws ServerArchipelException {
        long id = -1;

        String sqlString = "SELECT nvl(MAX(GD.GARMENTDISPENSER_ID), -1)" +
                "   FROM CUSTOMER C" +
                "   LEFT OUTER JOIN" +
                "(GARMENTDISPENSER GD" +
                "   JOIN DELIVERYPOINT DEP1 ON DEP1.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID)" +
                " ON GD.CUSTOMER_ID = C.CUSTOMER_ID, CUSTOMERGARMENTDISPENSER CG" +
                "  WHERE C.CUSTOMER_ID = CG.CUSTOMER_ID ";

        SelectionCriteria sc = new SelectionCriteria();

        sc.addCondition("C.CUSTOMER_ID", 1, customerID, 9);

        // get GarmentDispenser
        id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);

        return id;
    }

    /**
     * Reads budget data for an employment that has a function and whose wearer is active today:
     * the annual budget, the change date, the actual and reserved budget from
     * GetActualWearerBudget, and the next due date. Returns null when no row matches.
     */
    public WearerEmployment loadWEBudgetInfo(long wempID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WearerEmployment weareremployment = null;

        try {
            // The due date uses the year getYearOfWeek gives for the change date, or for today
            // when there is none, plus one. With addannualbudget 0 it takes the month and day of
            // the wearer's active date; otherwise the first of January.
            String sqlStatement =
                "select we.weareremployment_id,\n" +
                "       wf.wearerfunction_id,\n" +
                "       wf.annualwearerbudget,\n" +
                "       we.garmentsbudgetchangedate,\n" +
                "       GetActualWearerBudget(we.weareremployment_id, sysdate, sysdate)\n" +
                "       .actualbudget,\n" +
                "       GetActualWearerBudget(we.weareremployment_id, sysdate, sysdate)\n" +
                "       .actualreserved,\n" +
                "       case\n" +
                "         when we.garmentsbudgetchangedate is null then\n" +
                "            (case \n" +
                "              when wf.addannualbudget = 0 then\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(sysdate)) + 1,\n" +
                "                                    getMonthAsVarchar(w.dateactive),\n" +
                "                                    getDayAsVarchar(w.dateactive))\n" +
                "              else\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(sysdate)) + 1,'1','1')\n" +
                "            end)      \n" +
                "         else\n" +
                "           (case \n" +
                "              when wf.addannualbudget = 0 then\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(we.garmentsbudgetchangedate)) + 1,\n" +
                "                                 getMonthAsVarchar(w.dateactive),\n" +
                "                                 getDayAsVarchar(w.dateactive))\n" +
                "              else\n" +
                "                   GetDateForYearMonthDay(to_char(getYearOfWeek(we.garmentsbudgetchangedate)) + 1,'1','1')\n" +
                "            end)\n" +
                "       end duedate\n" +
                "  from wearer w, weareremployment we, wearerfunction wf\n" +
                " where w.wearer_id = we.wearer_id\n" +
                "   and we.wearerfunction_id = wf.wearerfunction_id\n" +
                "   and sysdate between w.dateactive and w.dateinactive\n" +
                "   and we.weareremployment_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wempID);

            rs = stmt.executeQuery();
            int idx = 1;
            if ((rs.next())) {
                long id = rs.getLong(idx++);
                weareremployment = new WearerEmployment(id);

                id = rs.getLong(idx++);

                // check for function
                if (rs.wasNull()) {
                    weareremployment.setWearerFunction(null);

                } else {
                    weareremployment.setWearerFunction(new WearerFunction(id));
                }

                // the annual budget is only read when there is a function
                if (weareremployment.getWearerFunction() != null) {

                    // The annual budget also becomes the annual budget increase.
                    weareremployment.getWearerFunction().setAnnualWearerBudget(rs.getInt(idx++));
                    weareremployment.setAnnualBudgetIncrease(weareremployment.getWearerFunction().getAnnualWearerBudget());
                } else {
                    idx++;
                }

                weareremployment.setGarmentsBudgetChangeDate(rs.getDate(idx++));
                weareremployment.setActualBudget(rs.getInt(idx++));
                weareremployment.setReservedBudget(rs.getInt(idx++));
                weareremployment.setAnnualBudgetDueDate(rs.getDate(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return weareremployment;
    }

    /**
     * Takes the main customer delivery point of the dispenser's delivery point first, then of the
     * employment's own delivery point, then of the locker's. Returns -1 when the case yields NULL
     * or no row exists.
     */
    public long getMainCustomerDeliveryPointID(long wearerEmpID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select \n" +
                    "  (case \n" +
                    "  when w.garmentdispenser_id is not null then \n" +
                    "\n" +
                    "     (select dp.maincustomerdeliverypoint_id from deliverypoint dp, garmentdispenser gd where dp.deliverypoint_id = gd.deliverypoint_id \n" +
                    "            and w.garmentdispenser_id = gd.garmentdispenser_id)\n" +
                    "  when w.deliverypoint_id is not null then \n" +
                    "          (select dp.maincustomerdeliverypoint_id from deliverypoint dp where dp.deliverypoint_id = w.deliverypoint_id )\n" +
                    "  \n" +
                    "  when w.locker_id is not null then\n" +
                    "     (select dp.maincustomerdeliverypoint_id from deliverypoint dp, locker l where l.deliverypoint_id = dp.deliverypoint_id and l.locker_id = w.locker_id)           \n" +
                    "            \n" +
                    "            \n" +
                    "  end )\n" +
                    "from weareremployment w \n" +
                    "where w.weareremployment_id = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx, wearerEmpID);

            rs = stmt.executeQuery();
            if ((rs.next())) {
                long id = rs.getLong(1);

                // no main customer delivery point found
                if (rs.wasNull()) {
                    return -1;
                }

                return id;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return -1;
    }

    public List<Long> getWEForABSStandardInitialUpload(long customerID, String minGD, String maxGD, int selectedInterfaceType,
            int selectedSeqNo) throws ServerArchipelException {
        // Ids of employments of the customer's non-pool wearers active today (inactive date
        // strictly later) whose dispenser code is in range and whose dispenser sequence equals
        // selectedSeqNo. The customer dispenser record must have the given interface and the same
        // sequence. Ordered by wearer number.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> result = new ArrayList<Long>();
        Date currentDate = new Date(System.currentTimeMillis());

        try {
            String sqlStatement = "select we.weareremployment_id \n" +
                    "  from weareremployment we, wearer w, garmentdispenser gd, customergarmentdispenser cgd \n" +
                    " where we.wearer_id = w.wearer_id \n" +
                    "   and w.customer_id = ? \n" +
                    "   and we.garmentdispenser_id is not null \n" +
                    "   and we.garmentdispenser_id = gd.garmentdispenser_id \n" +
                    "   and gd.code >= ? \n" +
                    "   and gd.code <= ?" +
                    "    and w.dateactive <= ? \n" +
                    "   and w.dateinactive > ? \n" +
                    "   and cgd.customer_id = w.customer_id" +
                    "    and cgd.interface = ? and cgd.sequencenumber = ? " +
                    "\t\tand GD.SEQUENCENUMBER = ?" +
                    "    and w.dummyforpool = 'N' " +
                    "order by w.wearernumber ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setString(index++, minGD);
            stmt.setString(index++, maxGD);
            stmt.setDate(index++, currentDate);
            stmt.setDate(index++, currentDate);
            stmt.setInt(index++, selectedInterfaceType);
            stmt.setInt(index++, selectedSeqNo);
            stmt.setInt(index, selectedSeqNo);

            rs = stmt.executeQuery();

            while (rs.next()) {
                result.add(rs.getLong(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    public List<Long> getPoolItemForExportGarments(long customerID, String minGD, String maxGD, Date fromIssueDate,
            Date toIssueDate, int selectedInterfaceType, int selectedSeqNo) throws ServerArchipelException {
        // Ids of pool items of the session business unit whose distribution point belongs to the
        // customer and is used by an employment whose dispenser code is in range. The customer
        // dispenser interface and both sequence numbers must match the arguments. The issue date
        // bounds apply only when given.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> result = new ArrayList<Long>();
        Date currentDate = new Date(System.currentTimeMillis());

        try {
            String sqlStatement = "select ui.uniqueitem_id \n" +
                    "  from uniqueitem          ui, \n" +
                    "       uniqueitemfixedinfo uif, \n" +
                    "       distributionpoint   dp, \n" +
                    "       department          d, \n" +
                    "       weareremployment    we, \n" +
                    "       garmentdispenser    gd, \n" +
                    "\t\t\t\tcustomergarmentdispenser cgd," +
                    "        product p, \n" +
                    "       sizedefinition sd \n" +
                    " where ui.uniqueitem_id = uif.uniqueitem_id \n" +
                    "   and ui.poolitem = ? \n" +
                    "   and ui.distributionpoint_id = dp.distributionpoint_id \n" +
                    "   and dp.department_id = d.department_id \n" +
                    "   and d.customer_id = ?\n" +
                    "   and ui.businessunit_id = ? \n" +
                    "   and we.garmentdispenser_id = gd.garmentdispenser_id \n" +
                    "   and we.distributionpoint_id = dp.distributionpoint_id \n" +
                    "   and gd.code >= ? \n" +
                    "   and gd.code <= ? \n" +

                    (fromIssueDate != null ? "   and uif.lastissuedate >= ? \n" : "") +
                    (toIssueDate != null ? "   and uif.lastissuedate <= ? \n" : "") +
                    "   and cgd.interface = ?" +
                    "    and cgd.sequencenumber = ?" +
                    "    and gd.sequencenumber = ?" +

                    "    and ui.product_id = p.product_id \n" +
                    "   and ui.sizedefinition_id = sd.sizedefinition_id \n" +
                    " order by p.code, sd.code, ui.primaryid";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // 1 is bound for ui.poolitem, which selects pool items.
            stmt.setInt(index++, 1);
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setString(index++, minGD);
            stmt.setString(index++, maxGD);
            if (fromIssueDate != null) {
                stmt.setDate(index++, fromIssueDate);
            }
            if (toIssueDate != null) {
                stmt.setDate(index++, toIssueDate);
            }
            stmt.setInt(index++, selectedInterfaceType);
            stmt.setInt(index++, selectedSeqNo);
            stmt.setInt(index++, selectedSeqNo);

            rs = stmt.executeQuery();

            while (rs.next()) {
                result.add(rs.getLong(1));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    public List<UniqueItemNonPool> getGarmentsInCirculationForABSStandardInitExport(long customerID, String minGDCode,
            String maxGDCode, Date fromIssueDate, Date toIssueDate, boolean includeAssigned, int selectedInterfaceType,
            int selectedSeqNo) throws ServerArchipelException {
        // Same mapping as getGarmentsInCirculation, restricted to the given customer dispenser and
        // dispenser sequence, ordered by product, size and primary id, and adding the dispenser's
        // use-secondary-id flag. Returns null after a handled failure.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = getSqlStatementForGarmentsInCirculationForABSStandardInitExport(fromIssueDate, includeAssigned, selectedSeqNo);

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setString(index++, minGDCode);
            stmt.setString(index++, maxGDCode);
            // Bind order follows the text built below: customer, code range, interface, both
            // sequences, today twice, then statuses and dates.
            stmt.setLong(index++, selectedInterfaceType);
            stmt.setLong(index++, selectedSeqNo);
            stmt.setLong(index++, selectedSeqNo);
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            if (fromIssueDate != null) {
                if (!includeAssigned) {
                    stmt.setString(index++, "20");
                    stmt.setDate(index++, fromIssueDate);
                    stmt.setDate(index++, toIssueDate);
                } else {
                    stmt.setString(index++, "20");
                    stmt.setString(index++, "30");
                    stmt.setDate(index++, fromIssueDate);
                    stmt.setDate(index++, toIssueDate);
                }
            } else if (!includeAssigned) {
                stmt.setString(index++, "20");
            } else {
                stmt.setString(index++, "20");
                stmt.setString(index++, "30");
            }

            rs = stmt.executeQuery();

            List<UniqueItemNonPool> all = new ArrayList<UniqueItemNonPool>();
            UniqueItemNonPool ui;
            while (rs.next()) {
                ui = new UniqueItemNonPool();
                ui.setWearerEmployment(new WearerEmployment());
                ui.getWearerEmployment().setWearer(new Wearer());
                ui.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(1));
                ui.getWearerEmployment().getWearer().setDummyForPool("Y".equals(rs.getString(9)));
                ui.getWearerEmployment().getWearer().setSearchName(rs.getString(11));
                ui.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(16));
                ui.setProduct(new Product());
                ui.setSizeDefinition(new SizeDefinition());
                ui.getProduct().setCode(rs.getString(2));
                ui.setPrimaryID(rs.getString(3));
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
                ui.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(4));
                ui.getSizeDefinition().setCode(rs.getString(5));
                ui.getWearerEmployment().setGarmentDispenser(new GarmentDispenser());
                ui.getWearerEmployment().getGarmentDispenser().setDispenserNumber(rs.getInt(6));
                ui.getWearerEmployment().getGarmentDispenser().setCode(rs.getString(13));
                ui.getWearerEmployment().getGarmentDispenser().setUseSecondaryID("Y".equals(rs.getString(19)));
                ui.setWashesTotal(rs.getInt(7));
                ui.setSecondaryID(rs.getString(8));
                ui.setGarmentSequenceNumber(rs.getInt(10));
                ui.setWearerInventory(new WearerInventory());
                ui.getWearerInventory().setPersonalizedGarment("Y".equals(rs.getString(12)));
                ui.getProduct().setLegacyProductCode(rs.getString(14));
                ui.getSizeDefinition().setLegacySizeCode(rs.getString(15));
                ui.setCustomerOwned("Y".equals(rs.getString(17)));
                ui.setPoolItem(rs.getInt(18));
                all.add(ui);
            }

            return all;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;

    }
	
	/**
	 * The caller reads these columns by fixed numbers, so their order in the select is fixed.
	 */
	private String getSqlStatementForGarmentsInCirculationForABSStandardInitExport(Date fromIssueDate, boolean includeAssigned, int selectedSeqNo) {
		String sqlStatement =
			"select E.WEARERNUMBER,\n" +
			"       F.CODE,\n" +
			"       A.PRIMARYID,\n" +
			"       C.LASTISSUEDATE,\n" +
			"       G.CODE,\n" +
			"       V.DISPENSERNUMBER,\n" +
			"       A.WASHESTOTAL,\n" +
			"       S.SECONDARYID,\n" +
			"       E.DUMMYFORPOOL,\n" +
			"       T.INTERFACE,\n" +
			"       E.SEARCHNAME,\n" +
			"       WI.PERSONALIZEDGARMENT,\n" +
			"       V.CODE,\n" +
			"       F.LEGACYPRODUCTCODE,\n" +
			"       G.LEGACYSIZECODE,\n" +
			"       E.CUSTOMEREMPLOYEENUMBER,\n" +
			"       A.CUSTOMEROWNED,\n" +
			"       A.POOLITEM,\n" +
			"       V.USESECONDARYID\n" +
			"  from UNIQUEITEM A\n" +
			"  left outer join SECONDARYUNIQUEITEM S\n" +
			"    on S.UNIQUEITEM_ID = A.UNIQUEITEM_ID, UNIQUEITEMNONPOOL B,\n" +
			" UNIQUEITEMFIXEDINFO C, WEAREREMPLOYMENT D, WEARER E, PRODUCT F,\n" +
			" SIZEDEFINITION G, STATUS H, GARMENTDISPENSER V,\n" +
			" CUSTOMERGARMENTDISPENSER T, WEARERINVENTORY WI\n" +
			" where A.UNIQUEITEM_ID = B.UNIQUEITEM_ID\n" +
			"   and B.UNIQUEITEM_ID = C.UNIQUEITEM_ID\n" +
			"   and B.WEAREREMPLOYMENT_ID = D.WEAREREMPLOYMENT_ID\n" +
			"   and D.GARMENTDISPENSER_ID = V.GARMENTDISPENSER_ID\n" +
			"   and D.WEARER_ID = E.WEARER_ID\n" +
			"   and A.PRODUCT_ID = F.PRODUCT_ID\n" +
			"   and A.SIZEDEFINITION_ID = G.SIZEDEFINITION_ID\n" +
			"   and A.STATUS_ID = H.STATUS_ID\n" +
			"   and WI.WEARERINVENTORY_ID = B.WEARERINVENTORY_ID\n" +
			"   and E.CUSTOMER_ID = ?\n" +
			"   and T.CUSTOMER_ID = E.CUSTOMER_ID\n" +
			"   and V.CODE >= ?\n" +
			"   and V.CODE <= ?\n" +
			"   and T.INTERFACE = ? and T.sequencenumber = ? and V.sequencenumber = ?\n" +
			"   and E.DATEACTIVE <= ?\n" +
			"   and E.DATEINACTIVE >= ?\n";

		// status filter: one status, or two when assigned items are included
		if (fromIssueDate != null) {
			if (!includeAssigned) {
				sqlStatement += " and H.CODE = ? and C.LASTISSUEDATE >= ? and C.LASTISSUEDATE <= ?" + "\n";
			}
			else {
				sqlStatement += " and (H.CODE = ? or H.CODE = ?) and ((C.LASTISSUEDATE is null) or (C.LASTISSUEDATE >= ? and C.LASTISSUEDATE <= ?))" + "\n";
			}
		}
		else {
			if (!includeAssigned) {
				sqlStatement += " and H.CODE = ?" + "\n";
			}
			else {
				sqlStatement += " and (H.CODE = ? or H.CODE = ?)" + "\n";
			}
		}
		sqlStatement += "order by F.CODE, G.CODE, A.PRIMARYID ";
		return sqlStatement;
	}

	public int getOnlyRentOrSalesItemForDepartment(ArrayList wearerEmpIDs) throws ServerArchipelException {
		// Returns the onlyrentorsalesitems value shared by the departments of the given
		// employments, or 0 for a null or empty list. Example: 2 and 2 give 2; 2 and 1 give -1;
		// ids without any matching rows give -1.
		Connection con = Transaction.getConnection();

		if ((wearerEmpIDs == null) || wearerEmpIDs.isEmpty()) {
			return 0;
		}

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					"select d.onlyrentorsalesitems" + "\n" +
							"from weareremployment we, distributionpoint dp, department d" + "\n" +
							"where we.distributionpoint_id = dp.distributionpoint_id" + "\n" +
							"and dp.department_id = d.department_id" + "\n" +
							"and we.weareremployment_id in " + " (" + getParams(wearerEmpIDs.size()) + ")" + "\n" +
							"order by d.departmentnumber ";
			stmt = con.prepareStatement(sqlStatement);

			for (int i = 0; i < wearerEmpIDs.size(); i++) {
				stmt.setLong(i + 1, (Long)wearerEmpIDs.get(i));
			}
			rs = stmt.executeQuery();
			boolean firstTime = true;
			int onlyRentSalesItems = -1;
			int prevOnlyRentSalesItems = -1;
			while (rs.next()) {
				onlyRentSalesItems = rs.getInt(1);
				if (firstTime){
					prevOnlyRentSalesItems = onlyRentSalesItems;
				}
				// departments with different settings give no single answer
				if (prevOnlyRentSalesItems != onlyRentSalesItems) {
					return -1;
				}
				
				firstTime = false;
			}

			return onlyRentSalesItems;
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return 0;
	}

	public WearerEmployment getFirstWearerEmploymentForWearer(long wearerID) throws ServerArchipelException {
		// Returns the wearer's employment with the lowest id (not the lowest sequence), with
		// wearer number and name; null when there is none.
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment wEmp = null;
		try {
			String sqlStatement = " select min(we.weareremployment_id), w.wearernumber, w.fullname" + "\n"
														+ "  from weareremployment we, wearer w" + "\n"
														+ " where we.wearer_id = w.wearer_id" + "\n"
														+ "   and we.wearer_id = ? " + "\n"
														+ " group by w.wearernumber, w.fullname"; // group by because of
																												// searching for min(we.weareremployment_id)
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, wearerID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				wEmp = new WearerEmployment(rs.getLong(idx++));

				// wearer
				wEmp.setWearer(new Wearer(wearerID));
				wEmp.getWearer().setWearerNumber(rs.getLong(idx++));
				wEmp.getWearer().setFullName(rs.getString(idx++));
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return wEmp;
	}

	public long getFirstSequenceNumberWearerEmploymentForWearer(long wearerID) throws ServerArchipelException {
		// Returns the id of the wearer's sequence-1 employment, or -1.
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		long wEmp = -1;
		try {
			String sqlStatement = " SELECT WE.WEAREREMPLOYMENT_ID" + "\n" 
											+ "  FROM WEAREREMPLOYMENT WE" + "\n" 
											+ " WHERE WE.WEARER_ID = ?" + "\n"
											+ "   AND WE.SEQUENCENUMBER = 1";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerID);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				wEmp = rs.getLong(1);
			}
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return wEmp;
	}

	@SuppressWarnings("unchecked")
	public List<Set<Long>> fillWearerEmplAndInvData(ItemDispenseWebUserDTO webUserDTO, List<Long> distributionPointIds) throws ServerArchipelException {
		// Fills the web user DTO with employments of active pool wearers (dummyforpool Y) on the
		// given distribution points. Each carries its active inventory lines with maximum above 0,
		// an active product and a valid product list entry. Returns the set of product ids, then
		// the set of size ids.
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ItemDispenseWearerEmploymentDTO> wearerEmploymentList = new ArrayList<>();

		// All products and sizes for the list ItemDispenseProductDTO we need for the filling the List of ItemDispenseGarmentTypeDTO
		Set<Long> hsProduct = new HashSet<>();
		Set<Long> hsSize	= new HashSet<>();
		
		List<Set<Long>> resultList = new ArrayList<Set<Long>>();
		
		ItemDispenseWearerEmploymentDTO prevWearer = new ItemDispenseWearerEmploymentDTO();
		prevWearer.setId(-1L);

		try {
			String sqlStatement =
					"select WE.WEAREREMPLOYMENT_ID, \r\n" + 
					"\t\t\t\tW.WEARER_ID, \r\n" + 
					"       W.FULLNAME, \r\n" + 
					"       NVL((select WF.DESCRIPTION \r\n" + 
					"             from WEARERFUNCTION WF \r\n" + 
					"            where WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID), \r\n" + 
					"           ''), \r\n" + 
					"       WE.DISTRIBUTIONPOINT_ID, \r\n" + 
					"       WI.WEARERINVENTORY_ID, \r\n" + 
					"       WI.PRODUCT_ID, \r\n" + 
					"       WI.SIZEDEFINITION_ID, \r\n" + 
					"       WI.MAXINVENTORY \r\n" + 
					"  from WEARER W, WEAREREMPLOYMENT WE, WEARERINVENTORY WI \r\n" + 
					" where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \r\n" + 
					"   and WE.WEARER_ID = W.WEARER_ID \r\n" + 
					"   and WI.MAXINVENTORY > 0 \r\n" + 
					"   and (W.DATEACTIVE <= sysdate and \r\n" + 
					"       (W.DATEINACTIVE is null or W.DATEINACTIVE > sysdate)) \r\n" + 
					"   and (WI.DATEACTIVE <= sysdate and \r\n" + 
					"       (WI.DATEINACTIVE is null or WI.DATEINACTIVE > sysdate)) \r\n" +
					"\t\tand W.DUMMYFORPOOL = ? \r\n" +
					"\t\tand exists (select 1\r\n" + 
					"          from PRODUCT P\r\n" + 
					"         where P.PRODUCT_ID = WI.PRODUCT_ID\r\n" + 
					"           and P.ACTIVE = ?)\r\n" + 
					"   and exists (select 1\r\n" + 
					"          from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
					"         where PLPC.CUSTOMER_ID = W.CUSTOMER_ID\r\n" + 
					"           and PLPC.PRODUCT_ID = WI.PRODUCT_ID\r\n" + 
					"           and (PLPC.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID or\r\n" + 
					"               PLPC.SIZEDEFINITION_ID = ?)\r\n" + 
					"           and PLPC.FINISHINGMETHOD_ID = WI.FINISHINGMETHOD_ID\r\n" + 
					"           and PLPC.DATEINACTIVE > sysdate)   and " + 
					prepareConditionsForSqlInSplitted("WE.DISTRIBUTIONPOINT_ID", distributionPointIds, distributionPointIds.size()) + 
					" order by WE.WEAREREMPLOYMENT_ID \r\n";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;

			stmt.setString(idx++, "Y");
			stmt.setString(idx++, "Y");
			// The product list check accepts the inventory's size or this size star id.
			stmt.setLong(idx, pdSizeDefinition.getSizeStarID());

			rs = stmt.executeQuery();
			while (rs.next()) {
				idx =1;
				long wearerId = rs.getLong(idx++);
				// Rows are ordered by employment id, so a new DTO starts whenever the id changes
				// and later lines join it.
				if (wearerId != prevWearer.getId()) {
					ItemDispenseWearerEmploymentDTO wearer = new ItemDispenseWearerEmploymentDTO();
					wearer.setId(wearerId);
					wearer.setWearerId(rs.getLong(idx++));
					wearer.setWearerName(rs.getString(idx++));
					wearer.setWearerFunction(rs.getString(idx++));
					wearer.setDistributionPointId(rs.getLong(idx++));
					wearerEmploymentList.add(wearer);
					prevWearer = wearer;
				}else {
					// Repeated employments skip their four detail columns.
					idx += 4;
				}
				
				long wearerInventoryID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					ItemDispenseWearerInventoryDTO wi = new ItemDispenseWearerInventoryDTO();
					wi.setId(wearerInventoryID);
					wi.setProductId(rs.getLong(idx++));
					wi.setSizeDefinitionId(rs.getLong(idx++));
					wi.setMaxInventory(rs.getInt(idx++));
					hsProduct.add(wi.getProductId());
					hsSize.add(wi.getSizeDefinitionId());
					prevWearer.getWearerInventories().add(wi);
				}
			}
			
			webUserDTO.setWearerEmploymentList(wearerEmploymentList);
			resultList.add(hsProduct);
			resultList.add(hsSize);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return resultList;
	}
	
	public boolean existChargedLossUniqueItems(long wearerEmploymentID) throws ServerArchipelException {
		// True when any unique non-pool item of the employment is charged for loss on an invoice
		// line of type 9 whose header has the status of type IN and code 1. False otherwise or on
		// failure.
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
				" select 1 \n" + 
				"  from UNIQUEITEMNONPOOL   UINP, \n" + 
				"       UNIQUEITEMFIXEDINFO UIFI, \n" + 
				"       INVOICELINE         IL, \n" + 
				"       INVOICEHEADER       IH, \n" + 
				"       INVOICELINETYPE     ILT \n" + 
				" where UINP.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID \n" + 
				"   and UIFI.LOSSCHARGEINVOICELINE_ID = IL.INVOICELINE_ID \n" + 
				"   and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID \n" + 
				"   and IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID \n" + 
				"   and ILT.TYPE = ? \n" + 
				"   and IH.STATUS_ID = ? \n" + 
				"   and UINP.CHARGEDFORLOSS = ? \n" + 
				"   and UINP.WEAREREMPLOYMENT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, 9);
			stmt.setLong(index++, appServerCache.getStatusID("IN", "1", getSession().getLocale()));
			stmt.setString(index++, "Y");
			stmt.setLong(index++, wearerEmploymentID);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return true;
	}
	
	public boolean existChargedLossNonUniqueItems(long wearerEmploymentID) throws ServerArchipelException {
		// Same check as existChargedLossUniqueItems, for non-unique items reached through the
		// employment's inventory lines.
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
				" select 1 \n" + 
				"  from NONUNIQUEITEM   NUI, \n" + 
				"       WEARERINVENTORY WI, \n" + 
				"       INVOICELINE     IL, \n" + 
				"       INVOICEHEADER   IH, \n" + 
				"       INVOICELINETYPE ILT \n" + 
				" where NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID \n" + 
				"   and NUI.LOSSCHARGEINVOICELINE_ID = IL.INVOICELINE_ID \n" + 
				"   and IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID \n" + 
				"   and IL.INVOICELINETYPE_ID = ILT.INVOICELINETYPE_ID \n" + 
				"   and ILT.TYPE = ? \n" + 
				"   and IH.STATUS_ID = ? \n" + 
				"   and NUI.CHARGEDFORLOSS = ? \n" + 
				"   and WI.WEAREREMPLOYMENT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setInt(index++, 9);
			stmt.setLong(index++, appServerCache.getStatusID("IN", "1", getSession().getLocale()));
			stmt.setString(index++, "Y");
			stmt.setLong(index++, wearerEmploymentID);

			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return true;
	}
	
	public ArrayList getWearerEmploymentsForWearerFunction(long wearerFunctionID, long customerID) throws ServerArchipelException {
		// Employments with the function whose wearer belongs to the customer and is not yet
		// inactive; only ids are filled.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select we.weareremployment_id, wr.wearer_id "
					+ " from wearer wr, weareremployment we "
					+ "where wr.customer_id = ? "
					+ "  and wr.dateinactive > sysdate "
					+ "  and we.wearer_id = wr.wearer_id"
					+ "   and we.wearerfunction_id = ?";
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, wearerFunctionID);
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				idx = 1;
				long wearerEmployemntId = rs.getLong(idx++);
				WearerEmployment we = new WearerEmployment(wearerEmployemntId);

				// wearer
				long wearerId = rs.getLong(idx++);
				Wearer wr = new Wearer(wearerId);
				we.setWearer(wr);
				al.add(we);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	public List<DTOCodeDouble> getWearerEmploymentsForLockerAndProductSortGroup(long customerId, String lockerCodeEnding, String productSortGroupCode, Date routeDate) throws ServerArchipelException {
		// One DTO per wearer and locker where the locker ends with the given characters and the
		// wearer has an inventory line for a product in the sort group. The lowest employment id
		// represents the group. Example: SUBSTR(..., -3) takes the last three characters, so
		// locker A0123 matches the ending 123.
		List<DTOCodeDouble> result = new ArrayList<DTOCodeDouble>();
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
				"select min(WE.WEAREREMPLOYMENT_ID), " +
				"       W.WEARERNUMBER, " +
				"       W.FULLNAME, " +
				"       L.LOCKER " +
				"  from WEARER W " +
				"  join WEAREREMPLOYMENT WE " +
				"    on WE.WEARER_ID = W.WEARER_ID " +
				"  join WEARERINVENTORY WI " + 
				"    on WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " +
				"  join PRODUCT P " +
				"    on WI.PRODUCT_ID = P.PRODUCT_ID " +
				"  join PRODUCTSORTGROUP PS " +
				"    on PS.PRODUCTSORTGROUP_ID = P.PRODUCTSORTGROUP_ID " +
				"  join LOCKER L " +
				"    on L.LOCKER_ID = WE.LOCKER_ID " +
				" where W.CUSTOMER_ID = ? " +
				"   and PS.CODE = ? " +
				"   and SUBSTR(L.LOCKER, -3) = ? " +
				" group by W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, L.LOCKER ";
			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, customerId);
			stmt.setString(index++, productSortGroupCode);
			stmt.setString(index++, lockerCodeEnding);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCodeDouble dto = new DTOCodeDouble(rs.getLong(1), rs.getString(3), rs.getString(4), rs.getLong(2));
				result.add(dto);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	public WearerEmployment getWearerDetailsForTemporaryAssignPoolGarments(long wearerEmploymentID) throws ServerArchipelException {
		// The delivery point code and description come from the first present of the employment's
		// own delivery point, the locker's and the dispenser's. Function, locker and tracking link
		// objects are always created, with id 0 from a NULL column when absent.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment wearerEmployment = null;

		try {
			String sqlStatement =
			"select (case\r\n" + 
			"         when DP1.DELIVERYPOINT_ID is not null then\r\n" + 
			"          DP1.CODE\r\n" + 
			"         when DP2.DELIVERYPOINT_ID is not null then\r\n" + 
			"          DP2.CODE\r\n" + 
			"         when DP3.DELIVERYPOINT_ID is not null then\r\n" + 
			"          DP3.CODE\r\n" + 
			"       end) as DELIVERYPOINT_CODE,\r\n" + 
			"       (case\r\n" + 
			"         when DP1.DELIVERYPOINT_ID is not null then\r\n" + 
			"          DP1.DESCRIPTION\r\n" + 
			"         when DP2.DELIVERYPOINT_ID is not null then\r\n" + 
			"          DP2.DESCRIPTION\r\n" + 
			"         when DP3.DELIVERYPOINT_ID is not null then\r\n" + 
			"          DP3.DESCRIPTION\r\n" + 
			"       end) as DELIVERYPOINT_DESCRIPTION,\r\n" + 
			"       WF.WEARERFUNCTION_ID,\r\n" + 
			"       WF.CODE,\r\n" + 
			"       WF.DESCRIPTION,\r\n" + 
			"       L.LOCKER_ID,\r\n" + 
			"       L.BANK,\r\n" + 
			"       L.LOCKER,\r\n" + 
			"       LTL.LOCKERTRACKINGIDLINK_ID,\r\n" + 
			"       LTL.LOCKERTRACKINGID\r\n" + 
			"  from WEAREREMPLOYMENT WE\r\n" + 
			"  left outer join DELIVERYPOINT DP1\r\n" + 
			"    on DP1.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID\r\n" + 
			"  left outer join(LOCKER L\r\n" + 
			"  join DELIVERYPOINT DP2\r\n" + 
			"    on L.DELIVERYPOINT_ID = DP2.DELIVERYPOINT_ID) on L.LOCKER_ID = WE.LOCKER_ID\r\n" + 
			"  left outer join(GARMENTDISPENSER GD\r\n" + 
			"  join DELIVERYPOINT DP3\r\n" + 
			"    on GD.DELIVERYPOINT_ID = DP3.DELIVERYPOINT_ID) on GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID\r\n" + 
			"  left join WEARERFUNCTION WF\r\n" + 
			"    on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID\r\n" + 
			"  left join LOCKER L\r\n" + 
			"    on L.LOCKER_ID = WE.LOCKER_ID\r\n" + 
			"  left join LOCKERTRACKINGIDLINK LTL\r\n" + 
			"    on L.LOCKERTRACKINGIDLINK_ID = LTL.LOCKERTRACKINGIDLINK_ID\r\n" + 
			" where WE.WEAREREMPLOYMENT_ID = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, wearerEmploymentID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				index = 1;
				wearerEmployment = new WearerEmployment(wearerEmploymentID);
				wearerEmployment.setDeliveryPoint(new DeliveryPoint());
				wearerEmployment.getDeliveryPoint().setCode(rs.getString(index++));
				wearerEmployment.getDeliveryPoint().setDescription(rs.getString(index++));
				wearerEmployment.setWearerFunction(new WearerFunction(rs.getLong(index++)));
				wearerEmployment.getWearerFunction().setCode(rs.getString(index++));
				wearerEmployment.getWearerFunction().setDescription(rs.getString(index++));
				wearerEmployment.setLocker(new Locker(rs.getLong(index++)));
				wearerEmployment.getLocker().setBank(rs.getString(index++));
				wearerEmployment.getLocker().setLocker(rs.getString(index++));
				wearerEmployment.getLocker().setLockerTrackingIdLink(new LockerTrackingIdLink(rs.getLong(index++)));
				wearerEmployment.getLocker().getLockerTrackingIdLink().setLockerTrackingId(rs.getString(index++));
			}
		} 
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		} 
		finally { 
			DbUtils.close(rs, stmt); 
		}
		return wearerEmployment;
	}
	
	public long getCustomerIdForWearerEmployment(long wearerEmploymentId) throws ServerArchipelException {
		// Customer id of the employment's wearer, or -1.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long customerId = -1;
		
		try {
			String sqlStatement = 
			"select W.CUSTOMER_ID " +
			"  from WEAREREMPLOYMENT WE " +
			"  join WEARER W " +
			"    on W.WEARER_ID = WE.WEARER_ID " +
			" where WE.WEAREREMPLOYMENT_ID = ? ";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmploymentId);

			rs = stmt.executeQuery();
			if (rs.next()) {
				customerId = rs.getLong(1);
			}
		}
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		}
		finally { 
			DbUtils.close(rs, stmt); 
		}
		return customerId;
	}
	
	// get the wearer employments for the customer ID and product Ids passed as parameter (distinct when only customer wearer data is wanted)
	public List<DTOWearerEmployment> getWearerEmpsForCustomerAndProducts(long customerId, List<Long> prodIds,
			boolean isWearerDataForCustomerOnly) throws ServerArchipelException {
		// One DTO per inventory line of the customer's employments, optionally limited to the
		// given products. The locker is outer joined with (+), so employments without a locker get
		// a Locker with id 0. With isWearerDataForCustomerOnly, duplicates are dropped through
		// DTOWearerEmployment.equals.
		List<DTOWearerEmployment> dtoWearerEmployments = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select  WE.WEAREREMPLOYMENT_ID, \r\n" + 
			"       WE.SEQUENCENUMBER, \r\n" + 
			"       W.WEARER_ID, \r\n" + 
			"       W.REMARK,\r\n" + 
			"       W.DATEINACTIVE,\r\n" + 
			"       W.WEARERNUMBER,\r\n" + 
			"       W.FULLNAME,\r\n" + 
			"       W.SEARCHNAME,\r\n" + 
			"       W.DATEACTIVE,\r\n" + 
			"       WI.WEARERINVENTORY_ID,\r\n" + 
			"       WI.PRODUCT_ID,\r\n" + 
			"       WI.SIZEDEFINITION_ID,\r\n" + 
			"       WI.FINISHINGMETHOD_ID,\r\n" + 
			"       DISTPOINT.COSTCENTER_ID, \r\n" + 
			"       LL.LOCKER_ID,\r\n" + 
			"       LL.BANK,\r\n" + 
			"       LL.LOCKER,\r\n" + 
			"       LL.LOCKERSTATUS\r\n" + 
			"  from WEARER W, WEAREREMPLOYMENT WE, WEARERINVENTORY WI, DISTRIBUTIONPOINT DISTPOINT, LOCKER LL \r\n" + 
					" where W.CUSTOMER_ID = ? \r\n" + 
					"   and W.WEARER_ID = WE.WEARER_ID \r\n" + 
					"   and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID \r\n" + 
					"   and WE.DISTRIBUTIONPOINT_ID = DISTPOINT.DISTRIBUTIONPOINT_ID \r\n" + 
					"   and WE.LOCKER_ID = LL.LOCKER_ID(+) \r\n";
			
			if (prodIds != null && !prodIds.isEmpty()) {
				sqlStatement += "   and " + prepareConditionsForSqlInSplitted("WI.PRODUCT_ID", prodIds, prodIds.size()) + "\n";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerId);

			rs = stmt.executeQuery();
			
			while (rs.next()) {
				int index = 1;

				DTOWearerEmployment dtoWearerEmp = new DTOWearerEmployment(rs.getLong(index++));
				dtoWearerEmp.setSequenceNumber(rs.getShort(index++));
				dtoWearerEmp.setDTOWearer(new DTOWearer(rs.getLong(index++), rs.getString(index++), rs.getDate(index++),
						rs.getLong(index++), rs.getString(index++), rs.getString(index++), rs.getDate(index++)));
				// add product,sd and fm in wearer in inventory
				DTOWearerInventorySmall dtoWearerInventorySmall = new DTOWearerInventorySmall(rs.getLong(index++));
				dtoWearerInventorySmall.setProduct(new DTOCode(rs.getLong(index++), null));
				dtoWearerInventorySmall.setSizeDefinition(new DTOCode(rs.getLong(index++), null));
				dtoWearerInventorySmall.setFinishingMethod(new DTOCode(rs.getLong(index++), null));
				// create the employment holding the distribution point cost center and set it in the wearer inventory
				// this way we can get the center id from the wearer inventory
				DTOWearerEmploymentSmall dtoWearerEmploymentSmall =  new DTOWearerEmploymentSmall(rs.getLong(1));
				long idCenter = rs.getLong(index++);
				dtoWearerEmploymentSmall.setDistributionPointCostCenter(new DTOCode(idCenter, ""+idCenter));
				dtoWearerInventorySmall.setWearerEmployment(dtoWearerEmploymentSmall);
				dtoWearerEmp.setDtoWearerInventorySmall(dtoWearerInventorySmall);
				// create the locker & set it to DTOWearerEmplyoyment
				Locker locker = new Locker(rs.getLong(index++));
				locker.setBank(rs.getString(index++));
				locker.setLocker(rs.getString(index++));
				locker.setLockerStatus(rs.getShort(index));
				dtoWearerEmp.setLockerObj(locker);
				if (isWearerDataForCustomerOnly && !dtoWearerEmployments.contains(dtoWearerEmp)) {
					dtoWearerEmployments.add(dtoWearerEmp);
				}
				if (!isWearerDataForCustomerOnly) {
					dtoWearerEmployments.add(dtoWearerEmp);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		finally {
			DbUtils.close(rs, stmt);
		}

		return dtoWearerEmployments;
	}

	public WearerEmployment getWearerEmploymentForWearerTempAssignment(long wearerID) throws ServerArchipelException {
		// Returns the wearer's sequence-1 employment when it has a dispenser, else null.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = null;

		try {
			String sqlStatement = "select WEAREREMPLOYMENT_ID, DISTRIBUTIONPOINT_ID, GARMENTDISPENSER_ID\r\n"
					+ "  from WEAREREMPLOYMENT \r\n" 
					+ " where WEARER_ID = ?\r\n" 
					+ "   and GARMENTDISPENSER_ID is not null"
					+ "   and SEQUENCENUMBER = 1 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				we = new WearerEmployment(rs.getLong(index++));
				we.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
				we.setGarmentDispenser(new GarmentDispenser(rs.getLong(index)));
			}
		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		finally {
			DbUtils.close(rs, stmt);
		}
		return we;
	}
	
	public WearerEmployment getWearerEmploymentForWorkOrder(long workOrderID) throws ServerArchipelException {
		// The work order's link id is joined directly to the employment id; this matches because
		// createLink uses the employment id as link id.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WearerEmployment we = null;

		try {
			String sqlStatement = 
				"select WE.WEAREREMPLOYMENT_ID, WE.GARMENTDISPENSER_ID\n" +
				"  from WORKORDER W join WEAREREMPLOYMENT WE on W.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\n" +
				" where W.WORKORDER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i, workOrderID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				// i is 1 here, so the id comes from column 1 and the dispenser from column 2.
				we = new WearerEmployment(rs.getLong(i++));
				long garmentdispenserID = rs.getLong(i);
				if(!rs.wasNull()) {
					we.setGarmentDispenser(new GarmentDispenser(garmentdispenserID));
				}
			}
		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		finally {
			DbUtils.close(rs, stmt);
		}
		return we;
	}
	
	
	public DTOUniqueItemConvertItemsOwnedProp getInfoForUniqueItemConvertOwnedProp(long uniqueItemId) throws ServerArchipelException {
		// The DTO is always returned, unfilled when the item has no employment.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOUniqueItemConvertItemsOwnedProp dtoUniqueItem = new DTOUniqueItemConvertItemsOwnedProp(uniqueItemId);
		
		try {
			String sqlStatement = 
			"select W.WEARERNUMBER, \n" +
			"       W.FULLNAME, \n" +
			"       W.DATEACTIVE, \n" +
			"       W.DATEINACTIVE, \n" +
			"       UINP.WEARERINVENTORY_ID, \n" +
			"       WE.WEAREREMPLOYMENT_ID, \n" +
			"       WI.PRODUCT_ID, \n" +
			"       WI.SIZEDEFINITION_ID, \n" +
			"     WE.DISTRIBUTIONPOINT_ID, \n" +
			"     P.CODE, \n" +
			"       SD.CODE \n" +
			"  from WEAREREMPLOYMENT WE \n" +
			"  join WEARER W \n" +
			"    on W.WEARER_ID = WE.WEARER_ID \n" +
			"  join UNIQUEITEMNONPOOL UINP \n" +
			"    on UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID \n" +
			"  join WEARERINVENTORY WI \n" +
			"    on WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID \n" +
			"  join PRODUCT P \n" +
			"    on P.PRODUCT_ID = WI.PRODUCT_ID \n" +
			"  join SIZEDEFINITION SD \n" +
			"    on SD.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID \n" +
			" where UINP.UNIQUEITEM_ID = ?";
					
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemId);

			rs = stmt.executeQuery();
			if (rs.next()) {
				int idx = 1;
				dtoUniqueItem.setWearerNumber(rs.getLong(idx++));
				dtoUniqueItem.setWearerName(rs.getString(idx++));
				dtoUniqueItem.setDateActive(rs.getDate(idx++));
				dtoUniqueItem.setDateInactive(rs.getDate(idx++));
				dtoUniqueItem.setWearerInventoryId(rs.getLong(idx++));
				dtoUniqueItem.setWearerEmploymentId(rs.getLong(idx++));
				dtoUniqueItem.setProductId(rs.getLong(idx++));
				dtoUniqueItem.setSizeDefinitionId(rs.getLong(idx++));
				dtoUniqueItem.setDistributionPointId(rs.getLong(idx++));
				dtoUniqueItem.setProductCode(rs.getString(idx++));
				dtoUniqueItem.setSizeDefinitionCode(rs.getString(idx));
			}
		}	
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		} 
		finally { 
			DbUtils.close(rs, stmt); 
		}
		return dtoUniqueItem;
	}
	
	public boolean existsUniqueOrNonUniqueItemForWearerEmployment(long wearerEmploymentId) throws ServerArchipelException {
		// True when the employment has any unique non-pool item, or any non-unique item on its
		// inventory lines.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existsItemsForEmployment =  false;
		
		try {
			String sqlStatement = 
			"select WEMP.WEAREREMPLOYMENT_ID, \n" + 
			"       (select count(1) \n" + 
			"          from UNIQUEITEMNONPOOL UIN \n" + 
			"         where UIN.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID), \n" + 
			"       (select count(1) \n" + 
			"          from NONUNIQUEITEM NUI, WEARERINVENTORY WI \n" + 
			"         where NUI.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID \n" + 
			"           and WI.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID) \n" + 
			"  from WEAREREMPLOYMENT WEMP \n" + 
			" where WEMP.WEAREREMPLOYMENT_ID = ?";
					
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, wearerEmploymentId);

			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 2;
				int noOfUniqueItemNonPool = rs.getInt(idx++);
				int noOfNonUniqueItem = rs.getInt(idx);
				existsItemsForEmployment = noOfNonUniqueItem > 0 || noOfUniqueItemNonPool > 0;
			}
		}	
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		} 
		finally { 
			DbUtils.close(rs, stmt); 
		}
		return existsItemsForEmployment;
	}
	
	public boolean existsEmploymentsWithFunction(long wearerFunctionId) throws ServerArchipelException {
		// True when any employment uses the function.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
			"select 1 from WEAREREMPLOYMENT WE where WE.WEARERFUNCTION_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerFunctionId);

			rs = stmt.executeQuery();
			return rs.next();
		}	
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e); 
		} 
		finally { 
			DbUtils.close(rs, stmt); 
		}
		return false;
	}
	
	public long getWearerEmploymentForWearerAndSequence(long wearerID, long sequence) throws ServerArchipelException {
		// Employment id for the given wearer and sequence, or -1.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long wearerEmploymentID = -1;

		try {
			String sqlStatement = "select WE.WEAREREMPLOYMENT_ID\r\n" + 
					"  from WEAREREMPLOYMENT WE, WEARER W\r\n" + 
					" where WE.WEARER_ID = ?\r\n" + 
					"   and WE.SEQUENCENUMBER = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			stmt.setLong(2, sequence);
			

			rs = stmt.executeQuery();
			if (rs.next()) {
				wearerEmploymentID = rs.getLong(1);
			}
		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		finally {
			DbUtils.close(rs, stmt);
		}
		return wearerEmploymentID;
	}
	
	public boolean existsWearerEmploymentSequence(long wearerID , int sequenceNumber) throws ServerArchipelException  {
		// True when the wearer has an employment with this sequence number.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select WE.WEAREREMPLOYMENT_ID\r\n" + 
					"  from WEAREREMPLOYMENT WE\r\n" + 
					" where WE.WEARER_ID = ?\r\n" + 
					"   and WE.SEQUENCENUMBER = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			stmt.setInt(2, sequenceNumber);

			rs = stmt.executeQuery();
			if(rs.next()) {
				return true;
			}
			return false;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	public boolean existsWearerEmploymentAlreadyDefinedWithGarmentDispenser(long wearerID, long wearerEmploymentIDToUpdate)
			throws ServerArchipelException {
		// True when an employment of the wearer other than the given one has a dispenser.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select(1)\r\n" + 
					"  from WEAREREMPLOYMENT WEMP\r\n" + 
					" where WEMP.WEARER_ID = ?\r\n" 
					+ "and WEMP.WEAREREMPLOYMENT_ID <> ?\r\n"
					+ "   and WEMP.GARMENTDISPENSER_ID is not null\r\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			stmt.setLong(2, wearerEmploymentIDToUpdate);

			rs = stmt.executeQuery();
			return rs.next();
		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	public List<Long> getWearerEmploymentsForWearer(long wearerID) throws ServerArchipelException {
		// Ids of all employments of the wearer, in no set order.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> wearerEmploymentIDList = new ArrayList<Long>();

		try {
			String sqlStatement = "\tselect WE.WEAREREMPLOYMENT_ID\n" + 
					"\tfrom WEAREREMPLOYMENT WE\n" + 
					"\twhere WE.WEARER_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();

			while (rs.next()) {
				wearerEmploymentIDList.add(rs.getLong(1));
			}
		}

		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		finally {
			DbUtils.close(rs, stmt);
		}
		return wearerEmploymentIDList;
	}

}
