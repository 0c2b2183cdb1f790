package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WearerInvoiceCategory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.product.DTOPhaseOutWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * The garments a wearer employment has per product, size and finishing method (WEARERINVENTORY): maximum, free of charge and circulating inventory, changes per week, quantities still to be returned and the loss charge; with its modifications (WEARERINVENTORYMODIFICATION).
 */
@Repository
public class PDWearerInventory extends PDPOChild<WearerInventory> {

	/**
	 * FIELDS has 33 columns with WEAREREMPLOYMENT_ID last, unlike the insert, where it is second.
	 * readDataIntoObject follows this order.
	 */
	private static final String FIELDS = "WEARERINVENTORY_ID, MAXINVENTORY, MAXFREEOFCHARGE, FREEOFCHARGEQTY, CIRCINVENTORY, CHANGESPERWEEK, PRODUCT_ID, FINISHINGMETHOD_ID, SIZEDEFINITION_ID, SPECIALGRADE_ID, EMBLEMTEMPLATE_ID, SWINGSUITSTATUS, SEASON_ID, RETURNEDQTY, QTYTOBERETURNEDREPLACEMENT, QTYTOBERETURNEDDECREASEMAX, REMARK, DISPENSECREDIT, PERSONALIZEDGARMENT, LOSSCHARGEINVOICELINE_ID, LOSSCHARGEMAXINVOICELINE_ID, ISSUEDQUIT, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID, WEARERINVOICECATEGORY_ID, OLD_CHANGESPERWEEK, REPL_STILLTOBECHARGED, TEMPORARYMAXINVENTORY, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP, WEAREREMPLOYMENT_ID";

	private PDAutomaticFlag pdAutomaticFlag;
	private PDUniqueItem pdUniqueItem;
	private PDNonUniqueItem pdNonUniqueItem;

	public PDWearerInventory() {
		// The 33 insert parameters run ID, employment, the 29 data columns, user, timestamp.
		// create binds them in exactly this order.
		super("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, MAXINVENTORY, MAXFREEOFCHARGE, FREEOFCHARGEQTY, CIRCINVENTORY, CHANGESPERWEEK, PRODUCT_ID, FINISHINGMETHOD_ID, SIZEDEFINITION_ID, SPECIALGRADE_ID, EMBLEMTEMPLATE_ID, SWINGSUITSTATUS, SEASON_ID, RETURNEDQTY, QTYTOBERETURNEDREPLACEMENT, QTYTOBERETURNEDDECREASEMAX, REMARK, DISPENSECREDIT, PERSONALIZEDGARMENT, LOSSCHARGEINVOICELINE_ID, LOSSCHARGEMAXINVOICELINE_ID, ISSUEDQUIT, CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDERLINE_ID, WEARERINVOICECATEGORY_ID, OLD_CHANGESPERWEEK, REPL_STILLTOBECHARGED, TEMPORARYMAXINVENTORY, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(33) + ")",
				"update WEARERINVENTORY set MAXINVENTORY = ?, MAXFREEOFCHARGE = ?, FREEOFCHARGEQTY = ?, CIRCINVENTORY = ?, CHANGESPERWEEK = ?, PRODUCT_ID = ?, FINISHINGMETHOD_ID = ?, SIZEDEFINITION_ID = ?, SPECIALGRADE_ID = ?, EMBLEMTEMPLATE_ID = ?, SWINGSUITSTATUS = ?, SEASON_ID = ?, RETURNEDQTY = ?, QTYTOBERETURNEDREPLACEMENT = ?, QTYTOBERETURNEDDECREASEMAX = ?, REMARK = ?, DISPENSECREDIT = ?, PERSONALIZEDGARMENT = ?, LOSSCHARGEINVOICELINE_ID = ?, LOSSCHARGEMAXINVOICELINE_ID = ?, ISSUEDQUIT = ?, CONTRACTPURCHASEORDER_ID = ?, CONTRACTPURCHASEORDERLINE_ID = ?, WEARERINVOICECATEGORY_ID = ?, OLD_CHANGESPERWEEK = ?, REPL_STILLTOBECHARGED = ?, TEMPORARYMAXINVENTORY = ?, DATEACTIVE = ?, DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?",
				"delete from WEARERINVENTORY where WEARERINVENTORY_ID = ?");
		LOAD = "select " + FIELDS + " from WEARERINVENTORY where WEARERINVENTORY_ID = ?";
		REMOVE_ALL = "delete from WEARERINVENTORY where WEAREREMPLOYMENT_ID = ?";
		TABLENAME = "WEARERINVENTORY";
		// The select takes a row lock that holds until the transaction ends, while reading who
		// changed the row last and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEARERINVENTORY where WEARERINVENTORY_ID = ? for update";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WearerInventory obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WEARERINVENTORY");
		// Each argument must line up with its insert column. Adding a column means changing the
		// insert, FIELDS, the update, both binds and readDataIntoObject together.
		BillingSql.bind(stmt, id, parentID, obj.getMaxInventory(), obj.getMaxFreeOfCharge(), obj.getFreeOfChargeQty(), obj.getCircInventory(), obj.getChangesPerWeek(), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getSpecialGrade()), PDRowSupport.id(obj.getEmblemTemplate()), obj.getSwingSuitStatus(), PDRowSupport.id(obj.getSeason()), obj.getReturnedQty(), obj.getQtyToBeReturnedReplacement(), obj.getQtyToBeReturnedDecreaseMax(), obj.getRemark(), obj.getDispensecredit(), obj.isPersonalizedGarment(), PDRowSupport.id(obj.getLossChargeInvoiceLine()), PDRowSupport.id(obj.getLossChargeMaxInvoiceLine()), obj.getIssuedQuit(), PDRowSupport.id(obj.getContractPurchaseOrder()), PDRowSupport.id(obj.getContractPurchaseOrderLine()), PDRowSupport.id(obj.getWearerInvoiceCategory()), obj.getOldChangesPerWeek(), obj.getReplStillToBeCharged(), obj.getTemporaryMaxInv(), obj.getDateActive(), obj.getDateInActive(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WearerInventory obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getMaxInventory(), obj.getMaxFreeOfCharge(), obj.getFreeOfChargeQty(), obj.getCircInventory(), obj.getChangesPerWeek(), PDRowSupport.id(obj.getProduct()), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getSpecialGrade()), PDRowSupport.id(obj.getEmblemTemplate()), obj.getSwingSuitStatus(), PDRowSupport.id(obj.getSeason()), obj.getReturnedQty(), obj.getQtyToBeReturnedReplacement(), obj.getQtyToBeReturnedDecreaseMax(), obj.getRemark(), obj.getDispensecredit(), obj.isPersonalizedGarment(), PDRowSupport.id(obj.getLossChargeInvoiceLine()), PDRowSupport.id(obj.getLossChargeMaxInvoiceLine()), obj.getIssuedQuit(), PDRowSupport.id(obj.getContractPurchaseOrder()), PDRowSupport.id(obj.getContractPurchaseOrderLine()), PDRowSupport.id(obj.getWearerInvoiceCategory()), obj.getOldChangesPerWeek(), obj.getReplStillToBeCharged(), obj.getTemporaryMaxInv(), obj.getDateActive(), obj.getDateInActive(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(WearerInventory obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(LOAD);
			loadRow(stmt, obj);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private void loadRow(PreparedStatement stmt, WearerInventory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public ArrayList<WearerInventory> loadAll(long parentID) throws ServerArchipelException {
		return BillingSql.list("select " + FIELDS + " from WEARERINVENTORY where WEAREREMPLOYMENT_ID = ? order by WEARERINVENTORY_ID", rs -> {
			WearerInventory obj = new WearerInventory();
			readDataIntoObject(rs, obj, 1);
			return obj;
		}, parentID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((WearerInventory) po).getWearerEmployment().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "WearerInventory " + po.getID();
	}

	@Override
	public int readDataIntoObject(ResultSet rs, WearerInventory obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// getInt returns 0 for SQL null, so a missing quantity reads as 0.
		obj.setMaxInventory(rs.getInt(idx++));
		obj.setMaxFreeOfCharge(rs.getInt(idx++));
		obj.setFreeOfChargeQty(rs.getInt(idx++));
		obj.setCircInventory(rs.getInt(idx++));
		obj.setChangesPerWeek(rs.getInt(idx++));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setFinishingMethod(PDRowSupport.ref(rs, idx++, FinishingMethod::new));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setSpecialGrade(PDRowSupport.ref(rs, idx++, QualityGrade::new));
		obj.setEmblemTemplate(PDRowSupport.ref(rs, idx++, EmblemTemplate::new));
		obj.setSwingSuitStatus(rs.getShort(idx++));
		obj.setSeason(PDRowSupport.ref(rs, idx++, Season::new));
		obj.setReturnedQty(rs.getInt(idx++));
		obj.setQtyToBeReturnedReplacement(rs.getInt(idx++));
		obj.setQtyToBeReturnedDecreaseMax(rs.getInt(idx++));
		obj.setRemark(rs.getString(idx++));
		obj.setDispensecredit(rs.getInt(idx++));
		// Only the string 'Y' reads as a personalized garment; null or anything else reads as
		// false.
		obj.setPersonalizedGarment("Y".equals(rs.getString(idx++)));
		obj.setLossChargeInvoiceLine(PDRowSupport.ref(rs, idx++, InvoiceLineProduct::new));
		obj.setLossChargeMaxInvoiceLine(PDRowSupport.ref(rs, idx++, InvoiceLineProduct::new));
		obj.setIssuedQuit(rs.getLong(idx++));
		obj.setContractPurchaseOrder(PDRowSupport.ref(rs, idx++, ContractPurchaseOrder::new));
		obj.setContractPurchaseOrderLine(PDRowSupport.ref(rs, idx++, ContractPurchaseOrderLine::new));
		obj.setWearerInvoiceCategory(PDRowSupport.ref(rs, idx++, WearerInvoiceCategory::new));
		obj.setOldChangesPerWeek(rs.getInt(idx++));
		obj.setReplStillToBeCharged(rs.getString(idx++));
		obj.setTemporaryMaxInv(rs.getInt(idx++));
		obj.setDateActive(rs.getDate(idx++));
		obj.setDateInActive(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// The employment is read last because FIELDS lists it last. The returned index lets
		// getWearerInventoryForBudgetProtection read one extra column after FIELDS.
		obj.setWearerEmployment(PDRowSupport.ref(rs, idx++, WearerEmployment::new));
		return idx;
	}

	@Override
	public ArrayList<WearerInventory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria gives no where clause and selects every inventory.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<WearerInventory> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + FIELDS + " from WEARERINVENTORY" + (where == null ? "" : " where " + where) + " order by WEARERINVENTORY_ID");
			// Variables are bound only when there is a where clause that has placeholders.
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					WearerInventory obj = new WearerInventory();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	/** Automatic flags put on garments the wearer has to return: for a replacement, for a decrease of the maximum inventory, for a quit wearer. */
	private static final long FLAG_REPLACEMENT = 4L;
	private static final long FLAG_DECREASE_MAX = 7L;
	private static final long FLAG_QUIT = 8L;

	/**
	 * Queries built on FROM_CUSTOMER must use the aliases WI, WE and W; the customer and the
	 * wearer number come from W.
	 */
	private static final String FROM_CUSTOMER = " from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
			+ " join WEARER W on W.WEARER_ID = WE.WEARER_ID";
	/**
	 * The same date is bound twice. An inventory counts when active on or before the date and not
	 * ended before it, so one ending on the date itself still counts.
	 */
	private static final String ACTIVE_ON = " and WI.DATEACTIVE <= ? and (WI.DATEINACTIVE is null or WI.DATEINACTIVE >= ?)";
	/** The unique garments of a wearer inventory in circulation (item status 20). */
	private static final String ITEMS_IN_CIRCULATION = " from UNIQUEITEMNONPOOL UINP join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID"
			+ " join STATUS ST on ST.STATUS_ID = UI.STATUS_ID and ST.STATUSTYPE = 'UI' and ST.CODE = '20' where UINP.WEARERINVENTORY_ID = ?";
	/** The wearer inventories of the lines of an invoice (by employment, product and size). */
	private static final String OF_INVOICE = "select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI join INVOICELINEPRODUCT ILP on ILP.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID"
			+ " and ILP.PRODUCT_LINK_ID = WI.PRODUCT_ID and ILP.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID join INVOICELINE IL on IL.INVOICELINE_ID = ILP.INVOICELINE_ID";

	/**
	 * SQL yielding 'Y' when the customer's product list has the product (of the table of the alias,
	 * else bound) active on a date; with the size in the size or star size, with the finishing method.
	 * Binds: customer, [product], [size, star size], [finishing method], date, date.
	 */
	public static String getExistPLPCForWearerInventory(String productAlias, boolean withSize, boolean withFinishingMethod) {
		// With a product alias the product is correlated and not bound. Otherwise the binds follow
		// the javadoc order exactly, and each optional part adds or drops its binds.
		return "case when exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = "
				+ (productAlias == null ? "?" : productAlias + ".PRODUCT_ID") + (withSize ? " and PLPC.SIZEDEFINITION_ID in (?, ?)" : "")
				+ (withFinishingMethod ? " and PLPC.FINISHINGMETHOD_ID = ?" : "")
				+ " and PLPC.DATEACTIVE <= ? and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE >= ?)) then 'Y' else 'N' end";
	}

	private static String wiFields() {
		// Each column gets the WI. prefix by replacing every ", ", so FIELDS must keep exactly
		// comma-space separators; "A, B" becomes "WI.A, WI.B". The prefix is needed because the
		// joined tables share names such as WEAREREMPLOYMENT_ID, SYSTEMUSER_ID and TIMESTAMP.
		return "WI." + FIELDS.replace(", ", ", WI.");
	}

	private ArrayList<WearerInventory> select(String fromWhere, Object... params) throws ServerArchipelException {
		// fromWhere must start with " from" and name the inventory table WI.
		return BillingSql.list("select " + wiFields() + fromWhere, this::read, params);
	}

	private WearerInventory read(ResultSet rs) throws SQLException {
		WearerInventory wi = new WearerInventory();
		readDataIntoObject(rs, wi, 1);
		return wi;
	}

	private static List<Long> ids(List<?> inventories) {
		List<Long> ids = new ArrayList<>();
		if (inventories != null) {
			for (Object o : inventories) {
				// Elements may be inventories or numeric IDs. A null list gives an empty list,
				// while a null or other element throws.
				ids.add(o instanceof WearerInventory ? ((WearerInventory) o).getID() : ((Number) o).longValue());
			}
		}
		return ids;
	}

	private void set(String assignments, long wearerInventoryID, Object... values) throws ServerArchipelException {
		List<Object> params = new ArrayList<>(Arrays.asList(values));
		// User, timestamp and ID are added after the values, so the placeholders in assignments
		// come first and in the order of values. Every change made through set also stamps the
		// user and time.
		params.addAll(List.of(getSysUserID(), PDRowSupport.now(), wearerInventoryID));
		BillingSql.update("update WEARERINVENTORY set " + assignments + ", SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?", params.toArray());
	}

	// ---- reading -----------------------------------------------------------------------------

	/** The inventories of the employment with their products, sizes and finishing methods. */
	public ArrayList<WearerInventory> getInfoWearerInventory(long wearerEmploymentID) throws ServerArchipelException {
		return select(" from WEARERINVENTORY WI where WI.WEAREREMPLOYMENT_ID = ? order by WI.WEARERINVENTORY_ID", wearerEmploymentID);
	}

	/** The inventories of the employment with their modifications (only the active ones unless withInactive). */
	public ArrayList<WearerInventory> getInfoCollectionExtended(long wearerEmploymentID, long customerID, boolean withInactive) throws ServerArchipelException {
		Date today = Date.valueOf(LocalDate.now());
		// Without withInactive, inventories ended before today are left out, but one ending today
		// is still listed. Only the inactive filter binds today.
		ArrayList<WearerInventory> list = select(FROM_CUSTOMER + " where WI.WEAREREMPLOYMENT_ID = ? and W.CUSTOMER_ID = ?"
				+ (withInactive ? "" : " and (WI.DATEINACTIVE is null or WI.DATEINACTIVE >= ?)") + " order by WI.WEARERINVENTORY_ID",
				withInactive ? new Object[] { wearerEmploymentID, customerID } : new Object[] { wearerEmploymentID, customerID, today });
		for (WearerInventory wi : list) {
			// Each inventory costs one extra query for its modifications.
			wi.setAllModifications(loadAllModifications(wi.getID()));
		}
		return list;
	}

	/** The employment's inventory of the same product, size and finishing method, or -1. */
	@Override
	public long getUnique(WearerInventory wi) throws ServerArchipelException {
		// The employment, product and size must be set. A missing finishing method is passed as 0,
		// which loadInfoOutscanWearerInventory treats as any finishing method.
		WearerInventory found = loadInfoOutscanWearerInventory(wi.getWearerEmployment().getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID(),
				wi.getFinishingMethod() == null ? 0 : wi.getFinishingMethod().getID());
		return found == null ? -1 : found.getID();
	}

	/**
	 * Lists the customer's inventories of the function, product and finishing method that have not
	 * ended before today.
	 */
	public ArrayList<WearerInventory> getWearerInventoriesForPriceUpdate(long customerID, long wearerFunctionID, long productID, long finishingMethodID)
			throws ServerArchipelException {
		return select(FROM_CUSTOMER + " where W.CUSTOMER_ID = ? and WE.WEARERFUNCTION_ID = ? and WI.PRODUCT_ID = ? and WI.FINISHINGMETHOD_ID = ?"
				+ " and (WI.DATEINACTIVE is null or WI.DATEINACTIVE >= ?)", customerID, wearerFunctionID, productID, finishingMethodID, Date.valueOf(LocalDate.now()));
	}

	/** The inventories of the customer of the product, size (-1 any) and finishing method, of the employment when given (not -1). */
	public ArrayList<WearerInventory> getAllInventoriesForProductConversion(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			long wearerEmploymentID) throws ServerArchipelException {
		// Each "? <= 0 or" test is bound twice: a size or employment of 0 or below lifts that
		// filter. The finishing method must always match, so rows without one never match.
		return select(FROM_CUSTOMER + " where W.CUSTOMER_ID = ? and WI.PRODUCT_ID = ? and (? <= 0 or WI.SIZEDEFINITION_ID = ?) and WI.FINISHINGMETHOD_ID = ?"
				+ " and (? <= 0 or WI.WEAREREMPLOYMENT_ID = ?) and (WI.DATEINACTIVE is null or WI.DATEINACTIVE >= ?) order by WI.WEARERINVENTORY_ID", customerID, productID,
				sizeDefinitionID, sizeDefinitionID, finishingMethodID, wearerEmploymentID, wearerEmploymentID, Date.valueOf(LocalDate.now()));
	}

	/** The employment's inventory of the product and size, or null. */
	public WearerInventory getWearerInventory(long wearerEmploymentID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		// If several rows match, the one without DATEINACTIVE comes first, then the one ending
		// latest.
		return BillingSql.first("select " + wiFields() + " from WEARERINVENTORY WI where WI.WEAREREMPLOYMENT_ID = ? and WI.PRODUCT_ID = ? and WI.SIZEDEFINITION_ID = ?"
				+ " order by WI.DATEINACTIVE desc nulls first", this::read, wearerEmploymentID, productID, sizeDefinitionID);
	}

	/**
	 * Returns -1 when the employment has no inventory of the product and size.
	 */
	public long getWearerInventoryID(long wearerEmploymentID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		WearerInventory wi = getWearerInventory(wearerEmploymentID, productID, sizeDefinitionID);
		return wi == null ? -1 : wi.getID();
	}

	/** The employment's inventory of the product, size and finishing method (0 any) an outscanned item belongs to, or null. */
	public WearerInventory loadInfoOutscanWearerInventory(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		// A finishing method of 0 or below matches any. The still-open or latest-ending row wins,
		// as in getWearerInventory.
		return BillingSql.first("select " + wiFields() + " from WEARERINVENTORY WI where WI.WEAREREMPLOYMENT_ID = ? and WI.PRODUCT_ID = ? and WI.SIZEDEFINITION_ID = ?"
				+ " and (? <= 0 or WI.FINISHINGMETHOD_ID = ?) order by WI.DATEINACTIVE desc nulls first", this::read, wearerEmploymentID, productID, sizeDefinitionID,
				finishingMethodID, finishingMethodID);
	}

	/** The first inventory of the product and size of the wearer's employments, or null. */
	public WearerInventory getFirstWearerInventory(long wearerID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		// All of the wearer's employments are searched, lowest employment sequence first and then
		// lowest inventory ID.
		return BillingSql.first("select " + wiFields() + FROM_CUSTOMER + " where W.WEARER_ID = ? and WI.PRODUCT_ID = ? and WI.SIZEDEFINITION_ID = ?"
				+ " order by WE.SEQUENCENUMBER, WI.WEARERINVENTORY_ID", this::read, wearerID, productID, sizeDefinitionID);
	}

	/** The employment's inventory of the product and size (null when none). */
	public WearerInventory hasAlreadyWearerInventory(long productID, long sizeDefinitionID, long wearerEmploymentID) throws ServerArchipelException {
		return getWearerInventory(wearerEmploymentID, productID, sizeDefinitionID);
	}

	/** The inventory of the unique item with the ID code, or -1. */
	public long getWearerInventoryForUniqueItem(String idCode) throws ServerArchipelException {
		// The match is on PRIMARYID alone, across business units; if several items match, the
		// first row returned is taken.
		Long id = BillingSql.first("select UINP.WEARERINVENTORY_ID from UNIQUEITEMNONPOOL UINP join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID"
				+ " where UI.PRIMARYID = ?", rs -> rs.getLong(1), idCode);
		return id == null ? -1 : id;
	}

	/** Fills the product, size and finishing method (IDs) of the inventory. */
	public void loadProdSizeFmIDs(WearerInventory wi) throws ServerArchipelException {
		BillingSql.first("select PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID from WEARERINVENTORY where WEARERINVENTORY_ID = ?", rs -> {
			// Product and size are read with getLong, so a null column gives an object with ID 0.
			wi.setProduct(new Product(rs.getLong(1)));
			wi.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
			wi.setFinishingMethod(PDRowSupport.ref(rs, 3, FinishingMethod::new));
			return wi;
		}, wi.getID());
	}

	/** The business unit of the first inventory line of the wearer (that of the product list of its customer; -1 when that names none), or null. */
	public BusinessUnit getBUOfFirstInventoryLine(long wearerID) throws ServerArchipelException {
		// The coalesce returns BusinessUnit(-1) when the matching product list row has no rent
		// business unit, while null means no matching row at all.
		return BillingSql.first("select coalesce(PLPC.RENTBUSINESSUNIT_ID, -1)" + FROM_CUSTOMER + " join PRODUCTLISTPERCUSTOMER PLPC on PLPC.CUSTOMER_ID = W.CUSTOMER_ID"
				+ " and PLPC.PRODUCT_ID = WI.PRODUCT_ID and PLPC.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID where W.WEARER_ID = ?"
				+ " order by WI.WEARERINVENTORY_ID", rs -> new BusinessUnit(rs.getLong(1)), wearerID);
	}

	/** The business unit renting the product to the customer (of its product list), or -1. */
	public long getProcessingBUForWI(long productID, long customerID) throws ServerArchipelException {
		// Only product list rows that name a rent business unit count; with several, the first row
		// returned is taken.
		Long id = BillingSql.first("select RENTBUSINESSUNIT_ID from PRODUCTLISTPERCUSTOMER where PRODUCT_ID = ? and CUSTOMER_ID = ? and RENTBUSINESSUNIT_ID is not null",
				rs -> rs.getLong(1), productID, customerID);
		return id == null ? -1 : id;
	}

	/**
	 * Sums the maximum inventory of the employment's inventories that have not ended before today,
	 * or 0 when there are none.
	 */
	public long getInventoryQtyPerWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
		return BillingSql.longValue("select coalesce(sum(MAXINVENTORY), 0) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = ? and (DATEINACTIVE is null or DATEINACTIVE >= ?)",
				wearerEmploymentID, Date.valueOf(LocalDate.now()));
	}

	/** Whether the employment has inventory bought by the customer (circulating items charged as customer owned goods). */
	public boolean existsCOGQuantity(long wearerEmploymentID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from UNIQUEITEMNONPOOL UINP join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID where UINP.WEAREREMPLOYMENT_ID = ?"
				+ " and UI.CUSTOMEROWNED = 'Y'", wearerEmploymentID);
	}

	/** The products of the wearer function not in the inventory of the wearer's employment. */
	public int getNoOfNotAddedProducts(long wearerFunctionID, long wearerID, short sequenceNumber) throws ServerArchipelException {
		// Counts the function's products with no inventory row in the employment with that
		// sequence number, whatever the size or dates.
		return (int) BillingSql.longValue("select count(*) from WEARERFUNCTIONPRODUCT WFP where WFP.WEARERFUNCTION_ID = ? and not exists (select 1 from WEARERINVENTORY WI"
				+ " join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID where WE.WEARER_ID = ? and WE.SEQUENCENUMBER = ? and WI.PRODUCT_ID = WFP.PRODUCT_ID)",
				wearerFunctionID, wearerID, sequenceNumber);
	}

	/** Whether the employment has all products of the wearer function in its inventory. */
	public boolean isWearerInventoryWFComplete(long wearerEmploymentID, long wearerFunctionID) throws ServerArchipelException {
		// A wearer function without products counts as complete.
		return !BillingSql.exists("select 1 from WEARERFUNCTIONPRODUCT WFP where WFP.WEARERFUNCTION_ID = ? and not exists (select 1 from WEARERINVENTORY WI"
				+ " where WI.WEAREREMPLOYMENT_ID = ? and WI.PRODUCT_ID = WFP.PRODUCT_ID)", wearerFunctionID, wearerEmploymentID);
	}

	/**
	 * Counts the employment's inventories with at least one garment in circulation.
	 */
	public int countWearerInventoryWithCircInventory(long wearerEmploymentID) throws ServerArchipelException {
		return (int) BillingSql.longValue("select count(*) from WEARERINVENTORY where WEAREREMPLOYMENT_ID = ? and CIRCINVENTORY > 0", wearerEmploymentID);
	}

	public boolean existsItemsInCirculationForWearerInventory(long wearerEmploymentID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from WEARERINVENTORY WI where WI.WEAREREMPLOYMENT_ID = ? and WI.PRODUCT_ID = ? and WI.SIZEDEFINITION_ID = ? and WI.CIRCINVENTORY > 0",
				wearerEmploymentID, productID, sizeDefinitionID);
	}

	/**
	 * Tells whether any unique item is linked to the inventory, whatever its status.
	 */
	public boolean hasUniqueItemsLinked(long wearerInventoryID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ?", wearerInventoryID);
	}

	/** Whether garments of the inventory are expected back on the route date: in circulation or flagged to return. */
	public boolean checkItemsExpectedForReturnOnWearerInventory(long wearerInventoryID, Date routeDate) throws ServerArchipelException {
		// An ended inventory counts once its inactive date is on or before the route date, even
		// with nothing in circulation.
		return BillingSql.exists("select 1 from WEARERINVENTORY WI where WI.WEARERINVENTORY_ID = ? and (WI.CIRCINVENTORY > 0 or WI.QTYTOBERETURNEDREPLACEMENT > 0"
				+ " or WI.QTYTOBERETURNEDDECREASEMAX > 0 or (WI.DATEINACTIVE is not null and WI.DATEINACTIVE <= ?))", wearerInventoryID, routeDate);
	}

	/** The not completed work order lines (IDs) of the employment's orders for the product, size and finishing method. */
	public ArrayList<Long> getAllNotCompletedWorkOrderLinesForWearerInventory(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		// The open quantity is ordered minus cancelled minus filled; for example 5 − 1 − 3 = 1 is
		// still open. The finishing method must match exactly.
		return BillingSql.list("select WOL.WORKORDERLINE_ID from WORKORDERLINE WOL join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID where WO.WEAREREMPLOYMENT_ID = ?"
				+ " and WOL.PRODUCT_LINK_ID = ? and WOL.SIZEDEFINITION_LINK_ID = ? and WOL.FINISHINGMETHOD_ID = ?"
				+ " and WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - WOL.QUANTITYFILLED > 0", rs -> rs.getLong(1), wearerEmploymentID, productID, sizeDefinitionID,
				finishingMethodID);
	}

	/** Whether the reason code books the issue as a sale (its inventory trigger is a sale) for the inventory. */
	public boolean isSales(long reasonCodeID, long wearerInventoryID) throws ServerArchipelException {
		// The reason code is checked first, and the product list is queried only when it is not a
		// sales reason. Any product list row of the customer for the product with AUTOMATICSALES =
		// 'Y' is enough, whatever its size or dates.
		return BillingSql.exists("select 1 from REASONCODE where REASONCODE_ID = ? and SALES = 'Y'", reasonCodeID)
				|| BillingSql.exists("select 1 from WEARERINVENTORY WI" + " join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID join WEARER W"
						+ " on W.WEARER_ID = WE.WEARER_ID join PRODUCTLISTPERCUSTOMER PLPC on PLPC.CUSTOMER_ID = W.CUSTOMER_ID and PLPC.PRODUCT_ID = WI.PRODUCT_ID"
						+ " where WI.WEARERINVENTORY_ID = ? and PLPC.AUTOMATICSALES = 'Y'", wearerInventoryID);
	}

	public int getNumberOfSubstitutesForWearerInventory(long wearerInventoryID) throws ServerArchipelException {
		// A substitute is a linked unique item whose product differs from the inventory's own
		// product.
		return (int) BillingSql.longValue("select count(*) from UNIQUEITEMNONPOOL UINP join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID"
				+ " where UINP.WEARERINVENTORY_ID = ? and UI.PRODUCT_ID <> (select PRODUCT_ID from WEARERINVENTORY where WEARERINVENTORY_ID = ?)", wearerInventoryID,
				wearerInventoryID);
	}

	/** Per inventory: the garments in circulation, the maximum inventory and what is ordered and not delivered yet. */
	public HashMap<WearerInventory, QuantityOrderedDTO> getOrderedQtyForWearerInventory(List<WearerInventory> inventories) throws ServerArchipelException {
		HashMap<WearerInventory, QuantityOrderedDTO> result = new HashMap<>();
		for (WearerInventory wi : inventories) {
			// This runs one query per inventory. The open quantity sums over the employment's
			// order lines of the product and size, whatever the finishing method.
			QuantityOrderedDTO dto = BillingSql.first("select WI.CIRCINVENTORY, WI.MAXINVENTORY, (select coalesce(sum(WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - WOL.QUANTITYFILLED), 0)"
					+ " from WORKORDERLINE WOL join WORKORDER WO on WO.WORKORDER_ID = WOL.WORKORDER_ID where WO.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
					+ " and WOL.PRODUCT_LINK_ID = WI.PRODUCT_ID and WOL.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID) from WEARERINVENTORY WI where WI.WEARERINVENTORY_ID = ?",
					rs -> {
						QuantityOrderedDTO q = new QuantityOrderedDTO();
						q.setQuantityInCirculation(rs.getInt(1));
						q.setMaxInventory(rs.getInt(2));
						// Over-filled lines can make the sum negative, so it is clamped to 0; for
						// example 2 ordered and 3 filled gives −1, shown as 0.
						q.setQuantityOrdered(Math.max(0, rs.getInt(3)));
						return q;
					}, wi.getID());
			// An inventory whose row no longer exists is left out of the map.
			if (dto != null) {
				result.put(wi, dto);
			}
		}
		return result;
	}

	/** The loss-charged garments of the inventory (unique and non-unique), of those not settled yet when onlyOpen. */
	public int loadLossChargedQty(long wearerInventoryID, boolean onlyOpen) throws ServerArchipelException {
		// onlyOpen narrows only the count of non-unique items; unique items are counted either
		// way.
		String open = onlyOpen ? " and LOSSCHARGEINVOICELINE_ID is not null" : "";
		return (int) (BillingSql.longValue("select count(*) from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ? and CHARGEDFORLOSS = 'Y'", wearerInventoryID)
				+ BillingSql.longValue("select count(*) from NONUNIQUEITEM where WEARERINVENTORY_ID = ? and CHARGEDFORLOSS = 'Y'" + open, wearerInventoryID));
	}

	// ---- modifications -----------------------------------------------------------------------

	/** The modifications of the inventory (ID of the modification, code, sequence). */
	public ArrayList<WearerInventoryModification> loadAllModifications(long wearerInventoryID) throws ServerArchipelException {
		// Modifications come back in their sequence order.
		return BillingSql.list("select WIM.MODIFICATION_ID, M.CODE, WIM.SEQUENCENUMBER, M.STOCKWITHSTANDARDSIZE from WEARERINVENTORYMODIFICATION WIM"
				+ " join MODIFICATION M on M.MODIFICATION_ID = WIM.MODIFICATION_ID where WIM.WEARERINVENTORY_ID = ? order by WIM.SEQUENCENUMBER", rs -> {
					WearerInventoryModification wim = new WearerInventoryModification(rs.getLong(1));
					wim.setCode(rs.getString(2));
					wim.setSequenceNumber(rs.getShort(3));
					wim.setStockWithStandardSize("Y".equals(rs.getString(4)));
					return wim;
				}, wearerInventoryID);
	}

	/** The codes of the inventory's modifications, for the route assistant. */
	public List<String> getAllModificationsPerWearerInvForRA(long wearerInventoryID) throws ServerArchipelException {
		return BillingSql.list("select M.CODE from WEARERINVENTORYMODIFICATION WIM join MODIFICATION M on M.MODIFICATION_ID = WIM.MODIFICATION_ID"
				+ " where WIM.WEARERINVENTORY_ID = ? order by WIM.SEQUENCENUMBER", rs -> rs.getString(1), wearerInventoryID);
	}

	/** The modification at the sequence of the inventory, or null. */
	public WearerInventoryModification getUniqueWearerInventoryModification(long wearerInventoryID, short sequenceNumber) throws ServerArchipelException {
		// All modifications are loaded and filtered in memory; the result is null when none has
		// that sequence.
		return loadAllModifications(wearerInventoryID).stream().filter(m -> m.getSequenceNumber() == sequenceNumber).findFirst().orElse(null);
	}

	/**
	 * Removes only the modification at that sequence of the inventory.
	 */
	public void deleteWearerInventoryModification(long wearerInventoryID, short sequenceNumber) throws ServerArchipelException {
		BillingSql.update("delete from WEARERINVENTORYMODIFICATION where WEARERINVENTORY_ID = ? and SEQUENCENUMBER = ?", wearerInventoryID, sequenceNumber);
	}

	/**
	 * Replaces the modification at that sequence, keeping the sequence number.
	 */
	public void updateWearerInventoryModification(long wearerInventoryID, short sequenceNumber, long modificationID) throws ServerArchipelException {
		BillingSql.update("update WEARERINVENTORYMODIFICATION set MODIFICATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ? and SEQUENCENUMBER = ?",
				modificationID, getSysUserID(), PDRowSupport.now(), wearerInventoryID, sequenceNumber);
	}

	/**
	 * No ID is generated here; the row is keyed by inventory and sequence, so the caller must pick
	 * a sequence not in use.
	 */
	public void createWearerInventoryModification(long wearerInventoryID, short sequenceNumber, long modificationID) throws ServerArchipelException {
		BillingSql.update("insert into WEARERINVENTORYMODIFICATION (WEARERINVENTORY_ID, SEQUENCENUMBER, MODIFICATION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
				wearerInventoryID, sequenceNumber, modificationID, getSysUserID(), PDRowSupport.now());
	}

	// ---- creating and removing ------------------------------------------------------------------

	/** Removes the inventory with its modifications. */
	public void deleteWearerInventory(long wearerInventoryID) throws ServerArchipelException {
		// The modification rows point at the inventory, so they are removed before it.
		BillingSql.update("delete from WEARERINVENTORYMODIFICATION where WEARERINVENTORY_ID = ?", wearerInventoryID);
		remove(wearerInventoryID);
	}

	/** Creates the inventory a product conversion phases in and, when asked, records it as the phase-in of the phased-out inventory. */
	public long addWearerInventoryWithProductConversion(WearerInventory destWi, DTOPhaseOutWearerInventory dtoPhaseOut, boolean createPhaseIn)
			throws ServerArchipelException {
		// The new inventory is created first, because the phase-in row needs its ID. That row is
		// written only when asked and when a phased-out inventory is given.
		long id = create(destWi);
		if (createPhaseIn && dtoPhaseOut != null && dtoPhaseOut.getPhaseOutWearerInventory() != null) {
			BillingSql.update("insert into PHASEOUTWEARERINVENTORY (PHASEOUTWEARERINVENTORY_ID, PHASEINWEARERINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
					dtoPhaseOut.getPhaseOutWearerInventory().getID(), id, getSysUserID(), PDRowSupport.now());
		}
		return id;
	}

	/**
	 * Books a garment transaction of the LCT interface on the employment's inventory of the
	 * product, size and finishing method (made when missing): an issue ("I") raises the maximum and
	 * circulating inventory, a return ("R") lowers them.
	 */
	public void createOrUpdateWearerInventoryForLctTransaction(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID,
			String transactionCode, Date deliveryDate) throws ServerArchipelException {
		// Only "R", in any case, is a return. Every other code, null included, is an issue.
		int delta = "R".equalsIgnoreCase(transactionCode) ? -1 : 1;
		// For an existing inventory, both the maximum and the circulating count move by delta,
		// each kept at 0 or above.
		WearerInventory wi = loadInfoOutscanWearerInventory(wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID);
		if (wi == null) {
			// A return with no inventory has nothing to lower and is ignored.
			if (delta < 0) {
				return;
			}
			wi = new WearerInventory();
			wi.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
			wi.setProduct(new Product(productID));
			wi.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
			// A finishing method of 0 or below leaves the new inventory without one.
			wi.setFinishingMethod(finishingMethodID > 0 ? new FinishingMethod(finishingMethodID) : null);
			wi.setDateActive(deliveryDate);
			// The new inventory starts with one garment, as maximum and in circulation, active
			// from the delivery date.
			wi.setMaxInventory(1);
			wi.setCircInventory(1);
			create(wi);
			return;
		}
		set("MAXINVENTORY = greatest(MAXINVENTORY + ?, 0), CIRCINVENTORY = greatest(CIRCINVENTORY + ?, 0)", wi.getID(), delta, delta);
	}

	/** Moves an issue bag's garment (by ID code) to the inventory: its circulating inventory goes up by one. */
	public void updateWearerInventoryForIssuebagContentsScan(long businessUnitID, String idCode, WearerInventory wi) throws ServerArchipelException {
		// The garment is matched by primary ID within the business unit. The subquery must yield
		// at most one item, or the update fails.
		BillingSql.update("update UNIQUEITEMNONPOOL set WEARERINVENTORY_ID = ?, WEAREREMPLOYMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID ="
				+ " (select UNIQUEITEM_ID from UNIQUEITEM where PRIMARYID = ? and BUSINESSUNIT_ID = ?)", wi.getID(), PDRowSupport.id(wi.getWearerEmployment()), getSysUserID(),
				PDRowSupport.now(), idCode, businessUnitID);
		set("CIRCINVENTORY = CIRCINVENTORY + 1", wi.getID());
	}

	/** The issue bag's garment leaves its former inventory: one less in circulation. */
	public void removeWearerInventoryForIssuebagContentsScan(WearerInventory wi) throws ServerArchipelException {
		set("CIRCINVENTORY = greatest(CIRCINVENTORY - 1, 0)", wi.getID());
	}

	// ---- issue and return ---------------------------------------------------------------------

	/**
	 * Books the issue of the quantity for the work order line: in circulation (and free of charge
	 * when free), a swing suit is charged on the next invoice; a replacement lowers what is still to
	 * be returned for it.
	 */
	public void updateWearerInventoryForIssueWO(long wearerInventoryID, int quantity, boolean freeOfCharge, boolean swingSuit, long workOrderLineID, Date requestDate,
			boolean replacement, boolean increaseCirculation, boolean workOrderLineCompleted) throws ServerArchipelException {
		set("CIRCINVENTORY = CIRCINVENTORY + ?, FREEOFCHARGEQTY = FREEOFCHARGEQTY + ?, SWINGSUITSTATUS = case when ? = 'Y' then ? else SWINGSUITSTATUS end,"
				+ " QTYTOBERETURNEDREPLACEMENT = case when ? = 'Y' then greatest(QTYTOBERETURNEDREPLACEMENT - ?, 0) else QTYTOBERETURNEDREPLACEMENT end",
				wearerInventoryID, increaseCirculation ? quantity : 0, freeOfCharge ? quantity : 0, swingSuit, WearerInventory.SWING_SUIT_CHARGE_NEXT_INVOICE, replacement,
				quantity);
	}

	/** Lowers what is still to be returned of the old inventory by the quantity issued for the line replacing it. */
	public void updateQtyToBeReturnedDecreaseMaxForOldWI(long wearerInventoryID, WorkOrderLine wol, int quantity) throws ServerArchipelException {
		set("QTYTOBERETURNEDDECREASEMAX = greatest(QTYTOBERETURNEDDECREASEMAX - ?, 0)", wearerInventoryID, quantity);
	}

	/**
	 * Books the return to stock of the unique item on its inventory: one less in circulation, one
	 * less still to return for its replacement or decrease flag, the maximum lowered for the
	 * automatic decrease; a rag return (action 2) counts as returned.
	 */
	public void updateWearerInventoryForReturnToStock(long uniqueItemID, boolean replacementFlag, boolean decreaseFlag, boolean autoDecreaseFlag, boolean ragReturn)
			throws ServerArchipelException {
		// An item not linked to any inventory changes nothing.
		Long wiID = BillingSql.first("select WEARERINVENTORY_ID from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ? and WEARERINVENTORY_ID is not null", rs -> rs.getLong(1),
				uniqueItemID);
		if (wiID != null) {
			// One unique item maps to one item, no free one, one replaced when flagged; ragReturn
			// counts it as returned, decreaseFlag lowers the decrease quantity, autoDecreaseFlag
			// lowers the maximum.
			updateWearerInventoryForReturnToStockNonUnique(wiID, 0, 1, replacementFlag ? 1 : 0, ragReturn, decreaseFlag, autoDecreaseFlag);
		}
	}

	/**
	 * Books the return to stock of garments of the inventory: the items (of which the free ones and
	 * the replaced ones) leave circulation; returned ones are counted when incrementReturn; a
	 * decrease of the maximum lowers what is still to return for it, and lowers the maximum itself
	 * when decreaseMax.
	 */
	public void updateWearerInventoryForReturnToStockNonUnique(long wearerInventoryID, int freeItems, int items, int replaced, boolean incrementReturn,
			boolean returnDecreaseMax, boolean decreaseMax) throws ServerArchipelException {
		set("CIRCINVENTORY = greatest(CIRCINVENTORY - ?, 0), FREEOFCHARGEQTY = greatest(FREEOFCHARGEQTY - ?, 0),"
				+ " QTYTOBERETURNEDREPLACEMENT = greatest(QTYTOBERETURNEDREPLACEMENT - ?, 0), RETURNEDQTY = RETURNEDQTY + ?,"
				+ " QTYTOBERETURNEDDECREASEMAX = greatest(QTYTOBERETURNEDDECREASEMAX - ?, 0), MAXINVENTORY = greatest(MAXINVENTORY - ?, 0)", wearerInventoryID, items, freeItems,
				replaced, incrementReturn ? items : 0, returnDecreaseMax ? items : 0, decreaseMax ? items : 0);
	}

	/** One garment less in circulation for the route return; returns the rows changed (0 when none was in circulation). */
	public int updateWearerInventoryCircInventory(long wearerInventoryID) throws ServerArchipelException {
		// The CIRCINVENTORY > 0 guard keeps the count from going negative, and the returned row
		// count tells whether one was taken off.
		return BillingSql.update("update WEARERINVENTORY set CIRCINVENTORY = CIRCINVENTORY - 1, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ? and CIRCINVENTORY > 0",
				getSysUserID(), PDRowSupport.now(), wearerInventoryID);
	}

	/** Adds the garments returned of the customer's inventories of the product, size (-1 any) and finishing method to their returned quantity (the circulating ones). */
	public void updateWearerInventoryReturnedQty(long customerID, long productID, long sizeDefinitionID, long plpcSizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		BillingSql.update("update WEARERINVENTORY WI set RETURNEDQTY = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WI.PRODUCT_ID = ? and (? <= 0 or WI.SIZEDEFINITION_ID = ?)"
				+ " and WI.FINISHINGMETHOD_ID = ? and WI.WEAREREMPLOYMENT_ID in (select WE.WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT WE join WEARER W on W.WEARER_ID = WE.WEARER_ID"
				+ " where W.CUSTOMER_ID = ?)", getSysUserID(), PDRowSupport.now(), productID, sizeDefinitionID, sizeDefinitionID, finishingMethodID, customerID);
	}

	// ---- flags ----------------------------------------------------------------------------------

	/**
	 * Puts the return flag on the unique garments in circulation of the inventory (of the wearer's
	 * inventories when no inventory is given) that have to be returned, or removes it (remove): the
	 * flag of a decrease of the maximum (free of charge ones when forFree) for as many garments as
	 * are still to be returned.
	 */
	public void attachOrRemoveFlagUniqueItem(WearerInventory wi, boolean remove, Boolean forFree, Wearer wearer) throws ServerArchipelException {
		// Without a flag linked to the automatic decrease flag, nothing happens, not even removal.
		long flagID = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(FLAG_DECREASE_MAX);
		if (flagID <= 0) {
			return;
		}
		// Without an inventory, all of the wearer's inventories are taken; a null wearer binds -1.
		List<Long> inventories = wi != null ? List.of(wi.getID())
				: BillingSql.list("select WI.WEARERINVENTORY_ID" + FROM_CUSTOMER + " where W.WEARER_ID = ?", rs -> rs.getLong(1), wearer == null ? -1L : wearer.getID());
		for (long wiID : inventories) {
			if (remove) {
				// Removal deletes the flag from every item linked to the inventory, not only the
				// ones in circulation.
				BillingSql.update("delete from UNIQUEITEMFLAG where FLAG_ID = ? and UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ?)",
						flagID, wiID);
				continue;
			}
			// Without a given inventory the quantity is 0, so over the wearer's inventories only
			// removal has an effect.
			int toReturn = wi != null && Boolean.TRUE.equals(forFree) ? wi.getQtyToBeReturnedDecreaseFree() : wi != null ? wi.getQtyToBeReturnedDecreaseMax() : 0;
			flagItems(wiID, flagID, toReturn, Boolean.TRUE.equals(forFree), "UI.LASTSCANDATE");
		}
	}

	/** Flags non-unique garments of the inventory to be returned for the decrease of the maximum, up to the quantity. */
	public void attachDecreaseFlagNonUniqueItem(long wearerInventoryID, int quantity) throws ServerArchipelException {
		long flagID = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(FLAG_DECREASE_MAX);
		if (flagID <= 0 || quantity <= 0) {
			return;
		}
		// Only unflagged items are taken, oldest issue first.
		List<Long> items = BillingSql.list("select NONUNIQUEITEM_ID from NONUNIQUEITEM where WEARERINVENTORY_ID = ? and FLAG_ID is null order by ISSUEDATE",
				rs -> rs.getLong(1), wearerInventoryID);
		// The quantity is capped at the items found; asking for 3 with 2 unflagged flags both.
		for (Long id : items.subList(0, Math.min(quantity, items.size()))) {
			pdNonUniqueItem.updateFlag(id, flagID, Date.valueOf(LocalDate.now()));
		}
	}

	/** Flags the oldest garments of the inventory (the free of charge ones when forFree) still to be returned for the decrease of the maximum. */
	public void attachReturnFlagOldestNewestItems(WearerInventory wi, boolean forFree) throws ServerArchipelException {
		long flagID = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(FLAG_DECREASE_MAX);
		if (flagID > 0) {
			// NEWEST_ITEMS flags the latest first issues first; any other choice flags the oldest
			// first.
			flagItems(wi.getID(), flagID, forFree ? wi.getQtyToBeReturnedDecreaseFree() : wi.getQtyToBeReturnedDecreaseMax(), forFree,
					wi.getSelectFlagReturn() == WearerInventory.NEWEST_ITEMS ? "UIFI.FIRSTISSUEDATE desc" : "UIFI.FIRSTISSUEDATE");
		}
	}

	/** Puts the quit flag (from the quit date) on the inventory's garments in circulation, unique and (when withNonUnique) non-unique. */
	public void putAutomaticFlagQuitWearerInventory(Date quitDate, long wearerInventoryID, boolean withNonUnique) throws ServerArchipelException {
		long flagID = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(FLAG_QUIT);
		if (flagID <= 0) {
			return;
		}
		// The in-circulation status ID ("UI", "20") is looked up through appServerCache with the
		// session locale.
		pdUniqueItem.putFlagForWInvInCirculationGarments(wearerInventoryID, appServerCache.getStatusID("UI", "20", getSession().getLocale()), flagID, quitDate);
		if (withNonUnique) {
			pdNonUniqueItem.updateNonUniqueItemFlagWhenUpdWearerInv(flagID, -1, quitDate, wearerInventoryID, false, false);
		}
	}

	private void flagItems(long wearerInventoryID, long flagID, int quantity, boolean onlyFree, String order) throws ServerArchipelException {
		// A quantity of 0 or below flags nothing and skips the query.
		if (quantity <= 0) {
			return;
		}
		// Only in-circulation items of the free or non-free kind that lack this flag are picked,
		// so repeating a call does not flag an item twice. The order string is put into the SQL as
		// it stands.
		List<Long> items = BillingSql.list("select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID"
				+ " join UNIQUEITEMFIXEDINFO UIFI on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID join STATUS ST on ST.STATUS_ID = UI.STATUS_ID and ST.STATUSTYPE = 'UI' and ST.CODE = '20'"
				+ " where UINP.WEARERINVENTORY_ID = ? and UINP.FREEEXTRAGARMENT = ? and not exists (select 1 from UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " and F.FLAG_ID = ?) order by " + order, rs -> rs.getLong(1), wearerInventoryID, onlyFree, flagID);
		// Each flag is a separate insert starting today.
		for (Long uniqueItemID : items.subList(0, Math.min(quantity, items.size()))) {
			BillingSql.update("insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)", uniqueItemID, flagID,
					Date.valueOf(LocalDate.now()), getSysUserID(), PDRowSupport.now());
		}
	}

	// ---- dates ----------------------------------------------------------------------------------

	/** The inventories of the wearer end on the wearer's inactive date (are active again without one). */
	public void updateWearerInventoriesEndDate(long wearerID, Date dateInactive) throws ServerArchipelException {
		// This covers every employment of the wearer and overwrites any earlier inactive date;
		// null makes them all active again.
		BillingSql.update("update WEARERINVENTORY set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_ID in (select WEAREREMPLOYMENT_ID"
				+ " from WEAREREMPLOYMENT where WEARER_ID = ?)", dateInactive, getSysUserID(), PDRowSupport.now(), wearerID);
	}

	/** Reactivates the wearer's inventories that ended with the wearer on its former inactive date. */
	public void reactivateWearerInventory(long wearerID, Date formerDateInactive) throws ServerArchipelException {
		// Only rows ending exactly on the former date are reopened, so inventories ended on other
		// dates stay ended. A null former date matches no row.
		BillingSql.update("update WEARERINVENTORY set DATEINACTIVE = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DATEINACTIVE = ? and WEAREREMPLOYMENT_ID in"
				+ " (select WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT where WEARER_ID = ?)", getSysUserID(), PDRowSupport.now(), formerDateInactive, wearerID);
	}

	/** The inventories (IDs) end on the date. */
	public void updateWearerInventoriesDateInactive(List<Long> wearerInventoryIDs, Date dateInactive) throws ServerArchipelException {
		// The early return also avoids building an empty "in ()" list.
		if (wearerInventoryIDs == null || wearerInventoryIDs.isEmpty()) {
			return;
		}
		// The in list gets one placeholder per ID.
		BillingSql.update("update WEARERINVENTORY set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID in (" + BillingSql.marks(wearerInventoryIDs) + ")",
				BillingSql.params(wearerInventoryIDs, dateInactive, getSysUserID(), PDRowSupport.now()));
	}

	/** The inventories of the wearer (by number) of the customer end on the date. */
	public void updateWearerInventoriesDateInactive(long wearerNumber, long customerID, Date dateInactive) throws ServerArchipelException {
		// This applies to every wearer of the customer with that number.
		BillingSql.update("update WEARERINVENTORY set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_ID in (select WE.WEAREREMPLOYMENT_ID"
				+ " from WEAREREMPLOYMENT WE join WEARER W on W.WEARER_ID = WE.WEARER_ID where W.WEARERNUMBER = ? and W.CUSTOMER_ID = ?)", dateInactive, getSysUserID(),
				PDRowSupport.now(), wearerNumber, customerID);
	}

	/**
	 * Ends the single inventory on the invoice date.
	 */
	public void updateWearerInventoryDateInactiveForFinalizeInvoice(long wearerInventoryID, Date invoiceDate) throws ServerArchipelException {
		set("DATEINACTIVE = ?", wearerInventoryID, invoiceDate);
	}

	/**
	 * Ends the inventories of the customer's inactive wearers on the wearers' inactive date, with the garments issued after quitting counted.
	 * @return the IDs of the inventories ended
	 */
	public List<Long> updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(long customerID) throws ServerArchipelException {
		// A wearer counts as inactive once DATEINACTIVE is set, even if that date lies in the
		// future.
		String ofInactiveWearers = " where WI.WEAREREMPLOYMENT_ID in (select WE.WEAREREMPLOYMENT_ID from WEAREREMPLOYMENT WE join WEARER W on W.WEARER_ID = WE.WEARER_ID"
				+ " where W.CUSTOMER_ID = ? and W.DATEINACTIVE is not null)";
		// IDs are read with the same condition as the update, so the returned list names the rows
		// about to change.
		List<Long> ids = BillingSql.list("select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI" + ofInactiveWearers, rs -> rs.getLong(1), customerID);
		// ISSUEDQUIT takes the current circulating count and DATEINACTIVE copies the wearer's
		// date; running again overwrites both.
		BillingSql.update("update WEARERINVENTORY WI set DATEINACTIVE = (select W.DATEINACTIVE from WEAREREMPLOYMENT WE join WEARER W on W.WEARER_ID = WE.WEARER_ID"
				+ " where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID), ISSUEDQUIT = CIRCINVENTORY, SYSTEMUSER_ID = ?, TIMESTAMP = ?" + ofInactiveWearers,
				getSysUserID(), PDRowSupport.now(), customerID);
		return ids;
	}

	public boolean isWearerInventoryEndDatedBeforeInvoice(long wearerInventoryID, Date invoiceDate) throws ServerArchipelException {
		// The test is strictly before: an inventory ending on the invoice date does not count.
		return BillingSql.exists("select 1 from WEARERINVENTORY where WEARERINVENTORY_ID = ? and DATEINACTIVE is not null and DATEINACTIVE < ?", wearerInventoryID,
				invoiceDate);
	}

	/** Whether the wearer has another employment with an inventory active in the period (of a rent stop). */
	public boolean existsOtherWearerInvEmployment(long wearerEmploymentID, Date invoiceDate, Date startDate, Date endDate) throws ServerArchipelException {
		// Binds run employment, employment, end, start, invoice date. The inventory must start by
		// the period's end, not end before its start, and have started by the invoice date.
		return BillingSql.exists("select 1 from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID where WE.WEARER_ID ="
				+ " (select WEARER_ID from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = ?) and WE.WEAREREMPLOYMENT_ID <> ? and WI.DATEACTIVE <= ?"
				+ " and (WI.DATEINACTIVE is null or WI.DATEINACTIVE >= ?) and WI.DATEACTIVE <= ?", wearerEmploymentID, wearerEmploymentID, endDate, startDate, invoiceDate);
	}

	// ---- invoicing ------------------------------------------------------------------------------

	/** The swing suits of the inventories (in the status from) get the next status (charged). */
	public void updateSwingSuitSetCharged(List<?> inventories, short fromStatus, short toStatus) throws ServerArchipelException {
		// Inventories may be given as objects or as IDs; an empty list runs no update.
		List<Long> ids = ids(inventories);
		if (!ids.isEmpty()) {
			// Only swing suits still in fromStatus change, so repeating the call changes nothing
			// more.
			BillingSql.update("update WEARERINVENTORY set SWINGSUITSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SWINGSUITSTATUS = ? and WEARERINVENTORY_ID in ("
					+ BillingSql.marks(ids) + ")", BillingSql.params(ids, toStatus, getSysUserID(), PDRowSupport.now(), fromStatus));
		}
	}

	/** The swing suits charged on the cancelled invoice are charged on the next one again. */
	public void updateWearerInventoryForSwingSuitInvoicing(long invoiceHeaderID) throws ServerArchipelException {
		// OF_INVOICE matches invoice lines to inventories by the line's employment, product and
		// size link IDs. Only charged swing suits return to charge-next-invoice.
		BillingSql.update("update WEARERINVENTORY set SWINGSUITSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SWINGSUITSTATUS = ? and WEARERINVENTORY_ID in (" + OF_INVOICE
				+ " where IL.INVOICEHEADER_ID = ?)", WearerInventory.SWING_SUIT_CHARGE_NEXT_INVOICE, getSysUserID(), PDRowSupport.now(), WearerInventory.SWING_SUIT_CHARGED,
				invoiceHeaderID);
	}

	/** The replacements of the inventories are charged ('N' still to be charged). */
	public void updateReplStillToBeCharged(List<?> inventories) throws ServerArchipelException {
		List<Long> ids = ids(inventories);
		if (!ids.isEmpty()) {
			// Only rows still marked 'Y' change.
			BillingSql.update("update WEARERINVENTORY set REPL_STILLTOBECHARGED = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? where REPL_STILLTOBECHARGED = 'Y' and WEARERINVENTORY_ID in ("
					+ BillingSql.marks(ids) + ")", BillingSql.params(ids, getSysUserID(), PDRowSupport.now()));
		}
	}

	public void updateLossInvoiceLine(List<WearerInventory> inventories) throws ServerArchipelException {
		updateLossInvoiceLine(inventories, false);
	}

	/** Stores the loss charge line (the one based on the maximum inventory when basedOnMax) and loss charge date of the inventories. */
	public void updateLossInvoiceLine(List<WearerInventory> inventories, boolean basedOnMax) throws ServerArchipelException {
		if (inventories == null) {
			return;
		}
		for (WearerInventory wi : inventories) {
			// The coalesce keeps the stored loss charge date when the inventory carries none.
			InvoiceLineProduct line = basedOnMax ? wi.getLossChargeMaxInvoiceLine() : wi.getLossChargeInvoiceLine();
			set((basedOnMax ? "LOSSCHARGEMAXINVOICELINE_ID" : "LOSSCHARGEINVOICELINE_ID") + " = ?, LOSSCHARGEDATE = coalesce(?, LOSSCHARGEDATE)", wi.getID(),
					PDRowSupport.id(line), wi.getLossChargeDate());
		}
	}

	/** The loss charge date of the inventories charged on the line. */
	public void updateLossChargeDate(long invoiceLineID, Date invoiceDate) throws ServerArchipelException {
		// The invoice line may be stored in either loss column, so both are matched.
		BillingSql.update("update WEARERINVENTORY set LOSSCHARGEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LOSSCHARGEINVOICELINE_ID = ? or LOSSCHARGEMAXINVOICELINE_ID = ?",
				invoiceDate, getSysUserID(), PDRowSupport.now(), invoiceLineID, invoiceLineID);
	}

	/** The quantity billed on a loss line is still to be returned (for a replacement line, subtype 36) or no longer (for a decrease). */
	public void updateQtytoBeReturned(long wearerInventoryID, boolean replacement, double billedQty) throws ServerArchipelException {
		set(replacement ? "QTYTOBERETURNEDREPLACEMENT = greatest(QTYTOBERETURNEDREPLACEMENT - ?, 0)" : "QTYTOBERETURNEDDECREASEMAX = greatest(QTYTOBERETURNEDDECREASEMAX - ?, 0)",
				wearerInventoryID, (int) billedQty);
	}

	/** The inventories charged for loss on the line. */
	public List<WearerInventory> getLossChargeInvoiceLineWearerInventories(InvoiceLineProduct invoiceLine) throws ServerArchipelException {
		return select(" from WEARERINVENTORY WI where WI.LOSSCHARGEINVOICELINE_ID = ? or WI.LOSSCHARGEMAXINVOICELINE_ID = ?", invoiceLine.getID(), invoiceLine.getID());
	}

	/** The open credits (of the inventory returns) are credited on the invoice. */
	public void updateOpenCredits(List<?> credits, long invoiceHeaderID) throws ServerArchipelException {
		for (Object o : credits) {
			// Each element must be a WearerInventoryCredit. A credit already on an invoice keeps
			// its invoice.
			BillingSql.update("update WEARERINVENTORYCREDIT set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORYCREDIT_ID = ? and INVOICEHEADER_ID is null",
					invoiceHeaderID, getSysUserID(), PDRowSupport.now(), ((WearerInventoryCredit) o).getID());
		}
	}

	/** The customer's inventories with credits not credited yet. */
	public ArrayList<WearerInventory> getAllWearerInventoriesWithCredits(long customerID) throws ServerArchipelException {
		return select(FROM_CUSTOMER + " where W.CUSTOMER_ID = ? and exists (select 1 from WEARERINVENTORYCREDIT WIC where WIC.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID"
				+ " and WIC.INVOICEHEADER_ID is null)", customerID);
	}

	/**
	 * The same as the full form without charged ones, activities or the stay rule.
	 */
	public ArrayList<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice(long customerID, Date date, int weeksWarnLossCharge) throws ServerArchipelException {
		return getOldWearerInvOrWithReplacedItemsToInvoice(customerID, date, weeksWarnLossCharge, false, null, false);
	}

	/**
	 * The customer's inventories to charge for loss on the date: ended (or with garments still to
	 * return for a replacement or decrease) for longer than the weeks of warning, and not charged
	 * yet (also charged ones when withCharged); of the activities when given. With
	 * chargeLossBasedOnStay only garments not back in the laundry count.
	 */
	public ArrayList<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice(long customerID, Date date, int weeksWarnLossCharge, boolean withCharged,
			List<?> customerActivities, boolean chargeLossBasedOnStay) throws ServerArchipelException {
		// The limit lies weeksWarnLossCharge weeks before the date; 2 weeks looks back 14 days.
		// Only the ended-inventory test uses it.
		Date limit = Date.valueOf(date.toLocalDate().minusWeeks(weeksWarnLossCharge));
		// params starts with customer and limit, because activityCondition adds its values after
		// them, in placeholder order.
		List<Object> params = new ArrayList<>(List.of(customerID, limit));
		String activities = SQProcessHelper.activityCondition("WI.PRODUCT_ID", customerActivities, params);
		// The replace turns the bound inventory placeholder into a correlation, so it needs no
		// bind. Garments still to be returned count however recent.
		return select(FROM_CUSTOMER + " where W.CUSTOMER_ID = ? and ((WI.DATEINACTIVE is not null and WI.DATEINACTIVE <= ? and WI.CIRCINVENTORY > 0)"
				+ " or WI.QTYTOBERETURNEDREPLACEMENT > 0 or WI.QTYTOBERETURNEDDECREASEMAX > 0)" + (withCharged ? "" : " and WI.LOSSCHARGEINVOICELINE_ID is null")
				+ (chargeLossBasedOnStay ? " and exists (select 1" + ITEMS_IN_CIRCULATION.replace("UINP.WEARERINVENTORY_ID = ?", "UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID") + ")" : "")
				+ activities + " order by W.WEARERNUMBER, WI.WEARERINVENTORY_ID", params.toArray());
	}

	/**
	 * neededForRent is passed as !withCharged, so without charged ones only inventories with a
	 * positive maximum are taken.
	 */
	public ArrayList<WearerInventory> getWearerInvToInvoice(long customerID, Date date, boolean onlyInactivePLPC, List<?> customerActivities, boolean withCharged)
			throws ServerArchipelException {
		// No driving date, not for WMU, no sample, no stay rule and no ID list.
		return getWearerInvToInvoice(customerID, date, onlyInactivePLPC, null, false, customerActivities, false, false, null, !withCharged);
	}

	/**
	 * The customer's inventories to invoice on the date: active ones (for rent), or (onlyInactivePLPC)
	 * those whose product is no longer active on the customer's product list; of the activities
	 * when given; for the wearers of the driving date's route when given (WMU); sample invoices
	 * take all. With chargeLossBasedOnStay only inventories with garments in circulation count.
	 */
	public ArrayList<WearerInventory> getWearerInvToInvoice(long customerID, Date date, boolean onlyInactivePLPC, Date drivingDate, boolean forWMU,
			List<?> customerActivities, boolean sampleInvoice, boolean chargeLossBasedOnStay, List<?> wearerInventoryIDs, boolean neededForRent)
			throws ServerArchipelException {
		List<Object> params = new ArrayList<>(List.of(customerID));
		StringBuilder where = new StringBuilder(FROM_CUSTOMER + " where W.CUSTOMER_ID = ?");
		// Either option binds the date twice. A sample invoice without onlyInactivePLPC has no
		// date filter at all.
		if (onlyInactivePLPC) {
			where.append(" and not exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = W.CUSTOMER_ID and PLPC.PRODUCT_ID = WI.PRODUCT_ID"
					+ " and PLPC.DATEACTIVE <= ? and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE >= ?)) and WI.CIRCINVENTORY > 0");
			params.addAll(List.of(date, date));
		} else if (!sampleInvoice) {
			where.append(ACTIVE_ON);
			params.addAll(List.of(date, date));
		}
		// The driving date only keeps out wearers who ended before it.
		if (forWMU && drivingDate != null) {
			where.append(" and (W.DATEINACTIVE is null or W.DATEINACTIVE >= ?)");
			params.add(drivingDate);
		}
		if (chargeLossBasedOnStay) {
			where.append(" and WI.CIRCINVENTORY > 0");
		}
		if (neededForRent) {
			where.append(" and WI.MAXINVENTORY > 0");
		}
		// Each appended clause adds its params right then, so the bind order follows the where
		// string.
		List<Long> ids = ids(wearerInventoryIDs);
		if (!ids.isEmpty()) {
			where.append(" and WI.WEARERINVENTORY_ID in (").append(BillingSql.marks(ids)).append(")");
			params.addAll(ids);
		}
		where.append(SQProcessHelper.activityCondition("WI.PRODUCT_ID", customerActivities, params)).append(" order by W.WEARERNUMBER, WI.WEARERINVENTORY_ID");
		// Ordered by wearer number, then by inventory.
		return select(where.toString(), params.toArray());
	}

	/** The customer's active inventories on the date to invoice washes of leased garments (with garments delivered when deliveredQty). */
	public ArrayList<WearerInventory> getWearerInvForLeaseWashToInvoice(long customerID, Date date, boolean deliveredQty) throws ServerArchipelException {
		// Ordered by wearer number only.
		return select(FROM_CUSTOMER + " where W.CUSTOMER_ID = ?" + ACTIVE_ON + (deliveredQty ? " and WI.CIRCINVENTORY > 0" : "")
				+ " and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = W.CUSTOMER_ID and PLPC.PRODUCT_ID = WI.PRODUCT_ID and PLPC.BILLINGMETHOD = 2)"
				+ " order by W.WEARERNUMBER", customerID, date, date);
	}

	/** The customer's inventories whose replacement is still to be charged. */
	public ArrayList<WearerInventory> getReplacedWearerInvStillToBeCharged(long customerID) throws ServerArchipelException {
		return select(FROM_CUSTOMER + " where W.CUSTOMER_ID = ? and WI.REPL_STILLTOBECHARGED = 'Y'", customerID);
	}

	/** The inventory of the same employment that replaces the inventory (another product or size), or -1; only one still to be charged when stillToBeCharged. */
	public long getReplacementWearerInventoryID(long wearerInventoryID, boolean stillToBeCharged) throws ServerArchipelException {
		// This follows the phase-out link from the old inventory to the new one; with several
		// links, the first row returned is taken.
		Long id = BillingSql.first("select R.WEARERINVENTORY_ID from WEARERINVENTORY R join PHASEOUTWEARERINVENTORY P on P.PHASEINWEARERINVENTORY_ID = R.WEARERINVENTORY_ID"
				+ " join WEARERINVENTORY O on O.WEARERINVENTORY_ID = P.PHASEOUTWEARERINVENTORY_ID where O.WEARERINVENTORY_ID = ?"
				+ (stillToBeCharged ? " and O.REPL_STILLTOBECHARGED = 'Y'" : ""), rs -> rs.getLong(1), wearerInventoryID);
		return id == null ? -1 : id;
	}

	/** Whether the inventory is replaced by another inventory of the same employment (a product conversion). */
	public boolean isReplacementOnSameWearerInventory(WearerInventory wi) throws ServerArchipelException {
		// A null inventory gives false without a query.
		return wi != null && BillingSql.exists("select 1 from PHASEOUTWEARERINVENTORY P join WEARERINVENTORY I on I.WEARERINVENTORY_ID = P.PHASEINWEARERINVENTORY_ID"
				+ " join WEARERINVENTORY O on O.WEARERINVENTORY_ID = P.PHASEOUTWEARERINVENTORY_ID where O.WEARERINVENTORY_ID = ? and I.WEAREREMPLOYMENT_ID = O.WEAREREMPLOYMENT_ID",
				wi.getID());
	}

	/**
	 * The inventory needs a circulating item not charged for loss and not a free extra (null
	 * counts as not free), and must be active on the date. The second query runs only when the
	 * first finds one.
	 */
	public boolean hasInvoicableItemsInCirculation(long wearerInventoryID, Date date) throws ServerArchipelException {
		return BillingSql.exists("select 1" + ITEMS_IN_CIRCULATION + " and UINP.CHARGEDFORLOSS = 'N' and (UINP.FREEEXTRAGARMENT is null or UINP.FREEEXTRAGARMENT = 'N')",
				wearerInventoryID) && BillingSql.exists("select 1 from WEARERINVENTORY WI where WI.WEARERINVENTORY_ID = ?" + ACTIVE_ON, wearerInventoryID, date, date);
	}

	/** The customer's inventories in circulation per product, size and finishing method on the date. */
	public ArrayList<CustomerProdSizeFM> getInCircInventoryPerPSFM(long customerID, Date date) throws ServerArchipelException {
		return perPSFM("CIRCINVENTORY", customerID, date);
	}

	/** The customer's maximum inventories per product, size and finishing method on the date. */
	public ArrayList<CustomerProdSizeFM> getMaxInventoryPerPSFM(long customerID, Date date) throws ServerArchipelException {
		return perPSFM("MAXINVENTORY", customerID, date);
	}

	/**
	 * Sums the garments in circulation of the customer's inventories active on the date.
	 */
	public int getInCircInventory(long customerID, Date date) throws ServerArchipelException {
		return (int) BillingSql.longValue("select coalesce(sum(WI.CIRCINVENTORY), 0)" + FROM_CUSTOMER + " where W.CUSTOMER_ID = ?" + ACTIVE_ON, customerID, date, date);
	}

	/**
	 * Sums the maximum inventories of the customer's inventories active on the date.
	 */
	public int getMaxInventory(long customerID, Date date) throws ServerArchipelException {
		return (int) BillingSql.longValue("select coalesce(sum(WI.MAXINVENTORY), 0)" + FROM_CUSTOMER + " where W.CUSTOMER_ID = ?" + ACTIVE_ON, customerID, date, date);
	}

	private ArrayList<CustomerProdSizeFM> perPSFM(String column, long customerID, Date date) throws ServerArchipelException {
		// column is put into the SQL as it stands and comes only from the two callers. Groups
		// summing to 0 are left out.
		return BillingSql.list("select WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID, sum(WI." + column + ")" + FROM_CUSTOMER + " where W.CUSTOMER_ID = ?" + ACTIVE_ON
				+ " group by WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID having sum(WI." + column + ") > 0", rs -> {
					CustomerProdSizeFM psfm = new CustomerProdSizeFM();
					psfm.setCustomer(new Customer(customerID));
					psfm.setProduct(new Product(rs.getLong(1)));
					psfm.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
					psfm.setFinishingMethod(PDRowSupport.ref(rs, 3, FinishingMethod::new));
					psfm.setQty(rs.getInt(4));
					return psfm;
				}, customerID, date, date);
	}

	/**
	 * The customer's inventory of the product, size and finishing method on the date: the maximum
	 * (basedOnMax) or circulating inventory; only of active wearers when activeOnly; of the wearer
	 * with number j when j > 0.
	 */
	public int getInventoryForCustomerProductSizeFM(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean basedOnMax,
			boolean activeOnly, int wearerNumber) throws ServerArchipelException {
		// Without activeOnly, "? is not null" still takes the third date, so there are always nine
		// binds. A wearer number of 0 or below means all wearers.
		return (int) BillingSql.longValue("select coalesce(sum(WI." + (basedOnMax ? "MAXINVENTORY" : "CIRCINVENTORY") + "), 0)" + FROM_CUSTOMER + " where W.CUSTOMER_ID = ?"
				+ " and WI.PRODUCT_ID = ? and WI.SIZEDEFINITION_ID = ? and WI.FINISHINGMETHOD_ID = ?" + ACTIVE_ON
				+ (activeOnly ? " and (W.DATEINACTIVE is null or W.DATEINACTIVE >= ?)" : " and ? is not null") + " and (? <= 0 or W.WEARERNUMBER = ?)", customerID, productID,
				sizeDefinitionID, finishingMethodID, date, date, date, wearerNumber, wearerNumber);
	}

	/** As getInventoryForCustomerProductSizeFM for image care: the maximum (basedOnMax) or circulating inventory of the active wearers. */
	public int getInventoryForCustomerProductSizeFMForImageCare(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date,
			boolean basedOnMax) throws ServerArchipelException {
		return getInventoryForCustomerProductSizeFM(customerID, productID, sizeDefinitionID, finishingMethodID, date, basedOnMax, true, 0);
	}

	/**
	 * Per inventory of the customer's product, size and finishing method on the date (of the
	 * wearer with number j when j > 0): the maximum (basedOnMax) or circulating inventory; a
	 * credit invoice (creditInvoice) counts the returned garments; with chargeReplacedProduct the
	 * replaced inventories still to be charged count too.
	 */
	public Map<WearerInventory, Integer> getWearerInventoryForBudgetProtection(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date date,
			int wearerNumber, boolean basedOnMax, boolean creditInvoice, boolean chargeReplacedProduct) throws ServerArchipelException {
		Map<WearerInventory, Integer> result = new LinkedHashMap<>();
		// creditInvoice wins over basedOnMax.
		String quantity = creditInvoice ? "WI.RETURNEDQTY" : basedOnMax ? "WI.MAXINVENTORY" : "WI.CIRCINVENTORY";
		List<Object[]> rows = BillingSql.list("select " + wiFields() + ", " + quantity + FROM_CUSTOMER + " where W.CUSTOMER_ID = ? and WI.PRODUCT_ID = ?"
				+ " and WI.SIZEDEFINITION_ID = ? and WI.FINISHINGMETHOD_ID = ? and (? <= 0 or W.WEARERNUMBER = ?) and ((WI.DATEACTIVE <= ? and (WI.DATEINACTIVE is null"
				+ " or WI.DATEINACTIVE >= ?))" + (chargeReplacedProduct ? " or WI.REPL_STILLTOBECHARGED = 'Y'" : "") + ") order by W.WEARERNUMBER", rs -> {
					WearerInventory wi = new WearerInventory();
					// The extra quantity sits in column 34, the index readDataIntoObject returns
					// after the 33 FIELDS.
					int idx = readDataIntoObject(rs, wi, 1);
					return new Object[] { wi, rs.getInt(idx) };
				}, customerID, productID, sizeDefinitionID, finishingMethodID, wearerNumber, wearerNumber, date, date);
		for (Object[] row : rows) {
			// Inventories with quantity 0 are left out; the LinkedHashMap keeps wearer-number
			// order.
			if ((Integer) row[1] != 0) {
				result.put((WearerInventory) row[0], (Integer) row[1]);
			}
		}
		return result;
	}

	/** Of the inventories, those whose loss is charged by the depreciation scheme (their garments issued within the scheme's weeks before the date). */
	public List<WearerInventory> getWearerInventoryToInvoiceDepreciationLoss(List<WearerInventory> inventories, Date date, long depreciationLossSchemeID,
			ProductListPerCustomer plpc) throws ServerArchipelException {
		// Both forms run the same check on the list given.
		return depreciated(inventories, date, depreciationLossSchemeID);
	}

	/** As getWearerInventoryToInvoiceDepreciationLoss for the inventories of a product no longer on the product list. */
	public List<WearerInventory> getWearerInvToInvoiceDepreciationLossInactivePLPC(List<WearerInventory> inventories, Date date, long depreciationLossSchemeID,
			long productID) throws ServerArchipelException {
		return depreciated(inventories, date, depreciationLossSchemeID);
	}

	private ArrayList<WearerInventory> depreciated(List<WearerInventory> inventories, Date date, long depreciationLossSchemeID) throws ServerArchipelException {
		ArrayList<WearerInventory> result = new ArrayList<>();
		// The scheme's longest NUMBEROFWEEKS sets the window. A scheme without lines gives 0
		// weeks, so the window starts on the date itself.
		int weeks = (int) BillingSql.longValue("select coalesce(max(NUMBEROFWEEKS), 0) from DEPRECIATIONLOSSSCHEMELINE where DEPRECIATIONLOSSSCHEME_ID = ?",
				depreciationLossSchemeID);
		Date from = Date.valueOf(date.toLocalDate().minusWeeks(weeks));
		for (WearerInventory wi : inventories) {
			// One unique item first issued on or after the window start is enough; this runs one
			// query per inventory.
			if (BillingSql.exists("select 1 from UNIQUEITEMNONPOOL UINP join UNIQUEITEMFIXEDINFO UIFI on UIFI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID where UINP.WEARERINVENTORY_ID = ?"
					+ " and UIFI.FIRSTISSUEDATE >= ?", wi.getID(), from)) {
				result.add(wi);
			}
		}
		return result;
	}

	/** The plant's inventories ended before the date whose garments were not returned within the grace period (to make them rags). */
	public ArrayList<WearerInventory> getAllWInvForRagAfterGracePeriod(Date lossChargeDateTill, long plantID) throws ServerArchipelException {
		// The plant is reached through the customer's default business unit.
		return select(FROM_CUSTOMER + " join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID where BU.PLANT_ID = ? and WI.LOSSCHARGEDATE is not null and WI.LOSSCHARGEDATE <= ?"
				+ " and WI.CIRCINVENTORY > 0 order by WI.WEARERINVENTORY_ID", plantID, lossChargeDateTill);
	}

	/**
	 * The wearer inventories taken over in a settlement end today (DATEINACTIVE); the list is
	 * updated in parts of 1000.
	 */
	public void updateWearerInventoriesDateInactiveInSettlement(List<Long> wearerInventoryIDs) throws ServerArchipelException {
		if (wearerInventoryIDs == null) {
			return;
		}
		Date today = Date.valueOf(LocalDate.now());
		// Parts keep each in list at 1000 placeholders or fewer; for example 2500 IDs go as 1000,
		// 1000 and 500. An empty list runs nothing.
		for (int from = 0; from < wearerInventoryIDs.size(); from += 1000) {
			List<Long> part = wearerInventoryIDs.subList(from, Math.min(from + 1000, wearerInventoryIDs.size()));
			BillingSql.update("update WEARERINVENTORY set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORY_ID in (" + BillingSql.marks(part) + ")",
					BillingSql.params(part, today, getSysUserID(), PDRowSupport.now()));
		}
	}
}
