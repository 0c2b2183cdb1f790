/*
 * Reads and writes reason codes in the REASONCODE table, mapping each row to a ReasonCode whose
 * flags are stored as 'Y'/'N' and whose numeric codes are stored as integers. Inserts and updates
 * share one binding routine, so its parameter order must follow the CREATE and STORE column lists.
 * The create, store and remove hooks keep several single-holder flags on one row by clearing them
 * on the other rows. getCollection builds its query from control conditions that it pulls out of
 * the SelectionCriteria before the generic WHERE is built. The other finders answer narrow lookups
 * and return an id, a shell holding only an id, -1, 0 or null when nothing matches.
 */
package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.ExtStockTransType;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReasonLinkToRagReason;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockroomsPerReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDReasonCode extends PersistenceDelegate<ReasonCode> {
	/**
	 * Number of columns in the CREATE insert, from reasoncode_id through SERVICEEXCEPTIONFOC;
	 * getParams turns it into the placeholder list. Adding a column means raising this count and
	 * adding a bind in createOrStore at the same position. STORE uses the same count: 57 SET
	 * values plus the id.
	 */
	public static final int NO_OF_COLUMNS = 58;

	/**
	 * Handles the REASONCODE_DESC description rows by reason code id. It must be initialized by
	 * postConstruct before any load or store of descriptions.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	/**
	 * Reads and writes a reason code's sort address. Used by loadDetails, by the PLPC collection
	 * and by both after-save hooks.
	 */
	private PDSortAddressReasonCode pdSortAddressReasonCode;

	/**
	 * Loads and maintains the link from a reason code to a rag reason. Consulted only when the
	 * AUSCUSTOM module is active.
	 */
	private PDReasonLinkToRagReason pdReasonLinkToRagReason;

	/**
	 * Answers the module checks (ADVANCEDPURCHASING, AUSCUSTOM) and string settings such as
	 * REASONCODEFORCEPICKING, which switch parts of the queries and hooks on or off.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Injects the description helper and fills the inherited SQL templates. LOAD takes two
	 * parameters: the language for the order-priority description first and the reason code id
	 * second, the order loadInfo binds them in. STORE takes the same values as CREATE minus the
	 * id, with reasoncode_id last for its WHERE.
	 */
	@Autowired
	public PDReasonCode(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;

		// The column order here is the bind order in createOrStore. reasoncode_id comes first and
		// is bound only on create.
		CREATE = "insert into REASONCODE (reasoncode_id, code, internetselectable, allowprepcharges, garmentreason, linenreason , exporttohandheld, cancelinvoice, affectsnextinvoice, affectscurrentinvoice, invoiceadjustment, firstissue , inventorytrigger, systemuser_id, timestamp, chargeresidualvalue, chargerestockingfee, REASONMAKECOGUNIQUEITEM, processlostitems, invoiceCategory, customerundelivered , sampleissue, extstocktranstype_id, regphysicalstocktrans, reasonGroup, driverSales, calculaterentonstock , servicetruck, orpackreason, defaultreasonforlabeling, defaultreasonundoreceivepo, defaultreceivesdopush, CHARGEMODIFICATION, excludeExcessCharge, adjustCircFromFixedDelivery, residentialReason, stockinventorytransaction,reasonformainorder, excludescrutinycheck, chargeemblem, purchaseorderpriority_id, cancelorpackdelnote, chargeresidualinsurance, reasonforapo, phaseinoutproducts, correctdeliveryhistory, stockreplenishmentreason, adjustLoss, adjustReturned, moveClientAdjustRent, multireadrewash, specialsizecharge, bypassinsuranceonra, chargembyo, chargeexchangecharge, creditinvoice, NOSCANDELIVERY, SERVICEEXCEPTIONFOC ) values (" + getParams(NO_OF_COLUMNS)
				+ ")";
		STORE = "update REASONCODE set code = ?, internetselectable = ?, allowprepcharges = ?, garmentreason = ?,  linenreason = ?, exporttohandheld = ?, cancelinvoice = ?, affectsnextinvoice = ?, affectscurrentinvoice = ?, invoiceadjustment = ?,  firstissue = ?, inventorytrigger = ?, systemuser_id = ?, timestamp = ?, chargeresidualvalue = ?, chargerestockingfee = ?, REASONMAKECOGUNIQUEITEM = ?, processlostitems = ?, invoiceCategory = ? , customerundelivered = ? ,sampleissue = ?, extstocktranstype_id = ?, regphysicalstocktrans = ?,reasonGroup = ?, driverSales = ?, calculaterentonstock = ?, servicetruck = ?, orpackreason = ?, defaultreasonforlabeling = ?, defaultreasonundoreceivepo = ?, defaultreceivesdopush = ?, CHARGEMODIFICATION = ?, excludeExcessCharge = ?, adjustCircFromFixedDelivery = ? , residentialReason = ?, stockinventorytransaction = ?,reasonformainorder = ?, excludescrutinycheck = ?, chargeemblem = ?, purchaseorderpriority_id = ?, cancelorpackdelnote = ?, chargeresidualinsurance = ?, reasonforapo = ?, phaseinoutproducts = ?, correctdeliveryhistory = ?, stockreplenishmentreason = ?, adjustLoss = ?, adjustReturned = ?, moveClientAdjustRent = ?, multireadrewash = ?, specialsizecharge = ?, bypassinsuranceonra = ?, chargembyo = ?, chargeexchangecharge = ?, creditinvoice = ?, NOSCANDELIVERY = ?, SERVICEEXCEPTIONFOC = ?  where reasoncode_id = ? ";
		// Outer joins keep codes that have no purchase order priority; for those rows the five
		// priority columns come back NULL and loadInfoFromResultSet skips them. The select list
		// order must stay in step with loadInfoFromResultSet and with the query in
		// getCollectionByReasonCodeIds.
		LOAD = "select r.reasoncode_id, r.code, r.internetselectable, r.allowprepcharges, r.garmentreason, r.linenreason , r.exporttohandheld, r.cancelinvoice, r.affectsnextinvoice, r.affectscurrentinvoice, r.invoiceadjustment, r.firstissue , r.inventorytrigger, r.systemuser_id, r.timestamp, r.chargeresidualvalue, r.chargerestockingfee, r.REASONMAKECOGUNIQUEITEM, r.processlostitems, r.invoiceCategory, r.customerundelivered , r.sampleissue, r.extstocktranstype_id, r.regphysicalstocktrans, r.reasonGroup, r.driverSales, r.calculaterentonstock , r.servicetruck, r.orpackreason, r.defaultreasonforlabeling, r.defaultreasonundoreceivepo, r.defaultreceivesdopush, R.CHARGEMODIFICATION, r.excludeExcessCharge, r.adjustCircFromFixedDelivery, r.residentialReason,  r.stockinventorytransaction,r.reasonformainorder, r.excludescrutinycheck, r.chargeemblem, r.cancelorpackdelnote, r.chargeresidualinsurance, r.reasonforapo, r.phaseinoutproducts,  r.purchaseorderpriority_id, o.sequencenumber, o.prioritycode, od.description, o.active, o.prioritycolor, r.correctdeliveryhistory, r.stockreplenishmentreason,  r.adjustLoss, r.adjustReturned, r.moveClientAdjustRent, r.multireadrewash, r.specialsizecharge, r.bypassinsuranceonra, r.chargembyo, r.chargeexchangecharge, r.creditinvoice, r.NOSCANDELIVERY,  R.SERVICEEXCEPTIONFOC  from REASONCODE r  left outer join orderpriority o on r.purchaseorderpriority_id = o.orderpriority_id  left outer join orderpriority_desc od on o.orderpriority_id = od.orderpriority_id and od.language_id = ?  where reasoncode_id = ? ";
		REMOVE = "delete from REASONCODE where reasoncode_id = ?";
	}

	@PostConstruct
	public void postConstruct() {
		// Binds the description helper to REASONCODE_DESC after injection. Every description load
		// or store in this class relies on this having run.
		pdDescriptionObject.initialize("REASONCODE_DESC");
	}

	/**
	 * Builds one SELECT over REASONCODE R whose columns, joins and filters depend on control
	 * conditions in sc, then maps each row to a ReasonCode. Control conditions are read and
	 * removed first, so only ordinary column conditions remain for getSQLWhere. Their bind values
	 * come first, then the dialog code and customer id placeholders. A null sc returns every code
	 * except phase-in/out ones, and except stock replenishment ones when advanced purchasing is
	 * off.
	 */
	@Override
	public ArrayList<ReasonCode> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ReasonCode> al = null;

		// Set by the extstocktranstype control condition. Only then is each row's
		// ExtStockTransType loaded in full.
		boolean loadExtStockTransType = false;

		// Set by needsOrderPriority. It adds the five order priority columns and their two outer
		// joins.
		boolean needsOrderPriority = false;

		long customer_id = -1;
		long product_id = -1;
		long sizedefinition_id = -1;
		long finishingmethod_id = -1;
		boolean hasAdvancedPurchasing = false;
		boolean hasAUSCustom = false;

		// Set when the caller passes allowReasonCodeForPhaseInOutProducts. Without it,
		// phase-in/out codes are filtered out.
		boolean allowReasonCodeForPhaseInOutProducts = false;

		// Together with customerIDReasonCode, restricts the result to codes linked to that
		// customer through CUSTOMERREASONCODE.
		boolean filterForCustomerReasonCode = false;

		// Restricts the result to codes with inventory trigger 5, or to trigger 0 codes with
		// SERVICEEXCEPTIONFOC = 'Y'.
		boolean filterForFreeOfChargeReason = false;

		long customerIDReasonCode = -1;

		// Module checks are made once per call, before the query is built. They decide whether
		// stock replenishment codes are filtered out and whether rag reason links are joined.
		hasAdvancedPurchasing = systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
		hasAUSCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
		try {
			boolean forCentralStockRoom = false;

			// True loads all descriptions per row through the helper. False, set by
			// doNotLoadDescriptions, takes one description in the session language from a
			// sub-select in the same query.
			boolean loadDescriptions = true;
			boolean filterForDialog = false;
			boolean doNotLoadSortAddress = false;

			String dialogCode = null;

			// Each control condition is a pseudo-field. Removing it keeps it out of getSQLWhere
			// and out of getNoConditions, which fixes where the extra placeholders start.
			if (sc != null && sc.getConditionForField("forCentralStockRoom") != null) {
				forCentralStockRoom = true;
				sc.removeCondition(sc.getConditionForField("forCentralStockRoom"));
			}

			if (sc != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("doNotLoadDescriptions");
				// Only a Boolean true turns off full description loading. Any other value leaves
				// it on, and the condition is removed in every case.
				if (co != null && co.getValue() instanceof Boolean && ((Boolean) co.getValue()).booleanValue())
					loadDescriptions = false;
				sc.removeCondition(co);
			}

			if (sc != null && sc.getConditionForField("filterForDialog") != null) {
				filterForDialog = true;
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForDialog");
				// The dialog code is bound later to the D.CODE placeholder, so the value must be a
				// String.
				dialogCode = (String) co.getValue();
				sc.removeCondition(sc.getConditionForField("filterForDialog"));
			}

			if (sc != null && sc.getConditionForField("filterForCustomerReasonCode") != null) {
				filterForCustomerReasonCode = true;
				SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForCustomerReasonCode");
				// The cast unboxes the value, so it must be a Long. A null or another numeric type
				// throws before the query runs.
				customerIDReasonCode = (long) co.getValue();
				sc.removeCondition(sc.getConditionForField("filterForCustomerReasonCode"));

			}

			// Nothing below reads it.
			if (sc != null && sc.getConditionForField("doNotLoadSortAdress") != null) {

				doNotLoadSortAddress = true;
				SelectionCriteria.ConditionObject co = sc.getConditionForField("doNotLoadSortAdress");
				// The value must be a Boolean, and it replaces the true set just above, so a false
				// value clears the flag again.
				doNotLoadSortAddress = (boolean) co.getValue();
				sc.removeCondition(sc.getConditionForField("doNotLoadSortAdress"));

			}

			// Only the presence of this condition matters; its value is not read.
			if (sc != null && sc.getConditionForField("filterForFreeOfChargeReason") != null) {
				filterForFreeOfChargeReason = true;
				sc.getConditionForField("filterForFreeOfChargeReason");
				sc.removeCondition(sc.getConditionForField("filterForFreeOfChargeReason"));

			}

			// The sort address sub-select embeds the current business unit's plant id as a literal
			// rather than a placeholder, so it adds nothing to the bind count. It must return at
			// most one row per code for that plant. The column order here is the read order in the
			// row loop below.
			String sqlStatement = "SELECT R.REASONCODE_ID,R.CODE,R.INTERNETSELECTABLE,R.ALLOWPREPCHARGES,R.GARMENTREASON,R.LINENREASON,R.RESIDENTIALREASON, R.EXPORTTOHANDHELD,R.CANCELINVOICE,R.AFFECTSNEXTINVOICE,R.AFFECTSCURRENTINVOICE,R.INVOICEADJUSTMENT,R.FIRSTISSUE,R.REASONFORAPO,R.INVENTORYTRIGGER,R.SYSTEMUSER_ID,R.TIMESTAMP,R.CHARGERESIDUALVALUE, R.CHARGERESTOCKINGFEE, R.REASONMAKECOGUNIQUEITEM, R.PROCESSLOSTITEMS, R.INVOICECATEGORY, R.CUSTOMERUNDELIVERED, R.SAMPLEISSUE, R.EXTSTOCKTRANSTYPE_ID, R.REGPHYSICALSTOCKTRANS, R.REASONGROUP, R.DRIVERSALES, R.CALCULATERENTONSTOCK, R.SERVICETRUCK, R.ORPACKREASON, R.stockinventorytransaction, R.chargeresidualinsurance, R.bypassinsuranceonra, R.creditinvoice, R.NOSCANDELIVERY, DEFAULTREASONFORLABELING, DEFAULTREASONUNDORECEIVEPO, DEFAULTRECEIVESDOPUSH, CHARGEMODIFICATION, EXCLUDEEXCESSCHARGE,R.REASONFORMAINORDER, R.EXCLUDESCRUTINYCHECK, R.STOCKREPLENISHMENTREASON, R.adjustLoss, R.adjustReturned, R.moveClientAdjustRent, R.multireadrewash, R.specialsizecharge, (SELECT SARC.SORTADDRESS FROM SORTADDRESSPERREASONCODE SARC WHERE SARC.REASONCODE_ID = R.REASONCODE_ID AND SARC.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + ") ";

			// Five central stockroom columns, read right after the sort address. SPR and S are
			// supplied by the outer join added further down.
			if (forCentralStockRoom)
				sqlStatement = sqlStatement + ", SPR.STOCKROOMSPERREASONCODE_ID, SPR.DEFAULTSTOCKROOM_ID, S.CODE, S.NAME, SPR.FIXEDSTOCKROOM ";

			// The sub-select is left out when full descriptions are loaded, so the row loop reads
			// a description column only in the other case.
			sqlStatement += (loadDescriptions ? " " : " , " + getCFsDescriptionSubSelect("R.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID())));

			sqlStatement += ", R.CHARGEEMBLEM ";

			// needsOrderPriority is consumed here rather than with the other control conditions,
			// but still before getSQLWhere runs, so it never reaches the generic WHERE.
			if (sc != null && sc.getConditionForField("needsOrderPriority") != null) {
				sc.removeCondition(sc.getConditionForField("needsOrderPriority"));
				needsOrderPriority = true;
				sqlStatement = sqlStatement + ", O.SEQUENCENUMBER, O.PRIORITYCODE, OD.DESCRIPTION, O.ACTIVE, O.PRIORITYCOLOR  ";
			}

			// With AUSCUSTOM, the rag reason id column sits after the priority columns and before
			// SERVICEEXCEPTIONFOC, which is appended last in every case.
			if (hasAUSCustom)
				sqlStatement = sqlStatement + ", LINKRAG.RAGREASON_ID ";

			sqlStatement += ", R.SERVICEEXCEPTIONFOC ";

			sqlStatement += " FROM REASONCODE R ";

			// The outer join keeps codes without a rag link. A code with several link rows yields
			// one result row per link.
			if (hasAUSCustom)
				sqlStatement += " LEFT OUTER JOIN reasonlinktoragreason LINKRAG on r.reasoncode_id = LINKRAG.REASONCODE_ID ";
			// The language id is concatenated as a literal, so this join adds no placeholder.
			if (needsOrderPriority)
				sqlStatement += "LEFT OUTER JOIN ORDERPRIORITY O ON R.PURCHASEORDERPRIORITY_ID = O.ORDERPRIORITY_ID LEFT OUTER JOIN ORDERPRIORITY_DESC OD ON O.ORDERPRIORITY_ID = OD.ORDERPRIORITY_ID AND OD.LANGUAGE_ID = " + getSession().getCurrentLanguage().getID();

			// Inside the parentheses an SPR row counts only when its default stockroom exists. The
			// outer join keeps codes without any SPR row for the current business unit; those rows
			// return NULLs that the row loop steps over. Each matching SPR row yields its own
			// ReasonCode object.
			if (forCentralStockRoom)
				sqlStatement += " LEFT OUTER JOIN (STOCKROOMSPERREASONCODE SPR JOIN STOCKROOM S ON S.STOCKROOM_ID = SPR.DEFAULTSTOCKROOM_ID) \tON SPR.REASONCODE_ID = R.REASONCODE_ID AND SPR.BUSINESSUNIT_ID =  " + getSession().getCurrentBusinessUnit().getID();
			// Comma joins are appended after the ANSI joins. Their join conditions and the D.CODE
			// placeholder are added to the WHERE part further down.
			if (filterForDialog)
				sqlStatement += ", REASONCODEDIALOGS RCD, DIALOGS D ";

			if (filterForCustomerReasonCode)
				sqlStatement += ", CUSTOMERREASONCODE CRC ";

			// WHERE 0=0 lets every later filter begin with AND, whether or not anything comes
			// before it.
			sqlStatement += " WHERE 0=0 ";

			// Holds at most one of the flag filters below, because each later match overwrites an
			// earlier one. With both garmentORlinen and creditinvoice present, only
			// R.CREDITINVOICE = 'Y' is applied, but both conditions are removed from sc.
			String sqlAddCondition = "";

			if (sc != null && sc.getConditionForField("investmentReport") != null) {
				sqlAddCondition = " (R.INVOICEADJUSTMENT <> 1 AND (R.LINENREASON = 'Y' OR R.GARMENTREASON = 'Y')) ";
				sc.removeCondition(sc.getConditionForField("investmentReport"));
			}
			if (sc != null && sc.getConditionForField("exporttoRA") != null) {
				sqlAddCondition = "(R.CUSTOMERUNDELIVERED = 'Y' OR R.GARMENTREASON = 'Y') ";
				sc.removeCondition(sc.getConditionForField("exporttoRA"));
			}

			if (sc != null && sc.getConditionForField("garmentORlinen") != null) {
				sqlAddCondition = "(R.LINENREASON = 'Y' OR R.GARMENTREASON = 'Y') ";
				sc.removeCondition(sc.getConditionForField("garmentORlinen"));
			}

			if (sc != null && sc.getConditionForField("multireadrewash") != null) {
				sqlAddCondition = "(R.MULTIREADREWASH = 'Y') ";
				sc.removeCondition(sc.getConditionForField("multireadrewash"));
			}

			if (sc != null && sc.getConditionForField("specialsizecharge") != null) {
				sqlAddCondition = "(R.SPECIALSIZECHARGE = 'Y') ";
				sc.removeCondition(sc.getConditionForField("specialsizecharge"));
			}

			// extstocktranstype adds no filter. It only turns on loading of the external stock
			// transaction type.
			if (sc != null && sc.getConditionForField("extstocktranstype") != null) {
				loadExtStockTransType = true;
				sc.removeCondition(sc.getConditionForField("extstocktranstype"));
			}

			if (sc != null && sc.getConditionForField("creditinvoice") != null) {
				sqlAddCondition = "(R.CREDITINVOICE = 'Y') ";
				sc.removeCondition(sc.getConditionForField("creditinvoice"));
			}

			if (sc != null && sc.getConditionForField("NOSCANDELIVERY") != null) {
				sqlAddCondition = "(R.NOSCANDELIVERY = 'Y') ";
				sc.removeCondition(sc.getConditionForField("NOSCANDELIVERY"));
			}

			// These four ids are consumed only as a set. If any one is missing, all four stay in
			// sc and reach getSQLWhere as ordinary conditions.
			if (sc != null && sc.getConditionForField("customer_id") != null && sc.getConditionForField("product_id") != null && sc.getConditionForField("sizedefinition_id") != null && sc.getConditionForField("finishingmethod_id") != null) {
				SelectionCriteria.ConditionObject co = sc.getConditionForField("customer_id");
				customer_id = (long) co.getValue();
				sc.removeCondition(co);

				co = sc.getConditionForField("product_id");
				product_id = (long) co.getValue();
				sc.removeCondition(co);

				co = sc.getConditionForField("sizedefinition_id");
				sizedefinition_id = (long) co.getValue();
				sc.removeCondition(co);

				co = sc.getConditionForField("finishingmethod_id");
				finishingmethod_id = (long) co.getValue();
				sc.removeCondition(co);
			}

			// getAndRemoveCondition tests and removes the condition in one step.
			if (sc != null && sc.getAndRemoveCondition("allowReasonCodeForPhaseInOutProducts") != null) {
				allowReasonCodeForPhaseInOutProducts = true;
			}

			// Built after every control condition has been removed, so only column conditions
			// remain. Null means there are none, and then no AND is added.
			String sqlWhereConditions = getSQLWhere(sc);

			if (sqlWhereConditions != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhereConditions);

			if (!"".equals(sqlAddCondition))
				sqlStatement += " AND " + sqlAddCondition;

			// The free-of-charge filter comes after the generic and flag conditions, which leave a
			// trailing space before the AND.
			if (filterForFreeOfChargeReason) {
				sqlStatement = sqlStatement + "AND (R.INVENTORYTRIGGER = 5 OR (R.INVENTORYTRIGGER = 0 AND R.SERVICEEXCEPTIONFOC = 'Y')) ";
			}

			// Links REASONCODEDIALOGS and DIALOGS to the reason code and keeps only entries marked
			// selectable for the given dialog code.
			if (filterForDialog)
				sqlStatement = sqlStatement.concat(" AND RCD.REASONCODE_ID = R.REASONCODE_ID AND D.DIALOG_ID = RCD.DIALOG_ID AND RCD.SELECTABLE = 'Y' AND D.CODE = ? ");
			if (filterForCustomerReasonCode)
				sqlStatement = sqlStatement.concat("AND R.REASONCODE_ID = CRC.REASONCODE_ID  AND CRC.CUSTOMER_ID = ? ");

			// Default filter: phase-in/out codes stay hidden unless explicitly allowed.
			if (!allowReasonCodeForPhaseInOutProducts)
				sqlStatement = sqlStatement + " AND R.PHASEINOUTPRODUCTS = 'N' ";

			// Without the advanced purchasing module, stock replenishment codes are never
			// returned.
			if (!hasAdvancedPurchasing)
				sqlStatement = sqlStatement + "AND R.STOCKREPLENISHMENTREASON = 'N' ";

			sqlStatement = sqlStatement.concat(" ORDER BY R.CODE");
			stmt = con.prepareStatement(sqlStatement);

			// doBindVariables fills the leading placeholders for the conditions left in sc. It is
			// skipped when getSQLWhere produced nothing.
			if (sqlWhereConditions != null)
				doBindVariables(stmt, sc);

			// The extra placeholders follow those of the criteria. With two remaining conditions
			// and both filters on, the dialog code goes to 3 and the customer id to 4. This order
			// must match the order in which the SQL text was appended.
			int idx = (sc != null ? sc.getNoConditions() : 0) + 1;
			if (filterForDialog) {
				stmt.setString(idx++, dialogCode);
			}
			if (filterForCustomerReasonCode) {
				stmt.setLong(idx++, customerIDReasonCode);
			}

			rs = stmt.executeQuery();

			// getFetchSize is the driver's fetch hint, not the row count, so it only sets the
			// initial capacity.
			al = new ArrayList<ReasonCode>(rs.getFetchSize());

			while (rs.next()) {
				// Column 1 is the id, so field reads start at 2 and advance by one per column in
				// select-list order. Every optional column block must therefore be read or skipped
				// in the same order it was appended to the SQL.
				int index = 2;
				long id = rs.getLong(1);
				ReasonCode reasoncode = new ReasonCode(id);
				reasoncode.setCode(rs.getString(index++));
				reasoncode.setInternetSelectable("Y".equals(rs.getString(index++)));
				reasoncode.setAllowPrepCharges("Y".equals(rs.getString(index++)));
				reasoncode.setGarmentReason("Y".equals(rs.getString(index++)));
				reasoncode.setLinenReason("Y".equals(rs.getString(index++)));
				reasoncode.setResidentialReason("Y".equals(rs.getString(index++)));
				reasoncode.setExportToHandHeld("Y".equals(rs.getString(index++)));
				// Cancel invoice and invoice adjustment are numeric codes read with getInt, so a
				// NULL reads as 0.
				reasoncode.setCancelInvoice(rs.getInt(index++));
				reasoncode.setAffectNextInvoice("Y".equals(rs.getString(index++)));
				reasoncode.setAffectCurrentInvoice("Y".equals(rs.getString(index++)));
				reasoncode.setInvoiceAdjustment(rs.getInt(index++));
				reasoncode.setFirstIssue("Y".equals(rs.getString(index++)));
				reasoncode.setReasonForAPO("Y".equals(rs.getString(index++)));
				reasoncode.setInventoryTrigger(rs.getInt(index++));
				reasoncode.setSystemUserID(rs.getLong(index++));
				reasoncode.setTimestamp(rs.getTimestamp(index++));
				reasoncode.setChargeResidualValue("Y".equals(rs.getString(index++)));
				reasoncode.setChargeRestockingFee("Y".equals(rs.getString(index++)));
				reasoncode.setReasonMakeCOGUniqueItem("Y".equals(rs.getString(index++)));
				reasoncode.setProcessLostItems("Y".equals(rs.getString(index++)));
				reasoncode.setInvoiceCategory(rs.getInt(index++));
				reasoncode.setCustomerUndelivered("Y".equals(rs.getString(index++)));
				reasoncode.setSampleIssue("Y".equals(rs.getString(index++)));
				// wasNull must be checked straight after this getLong. A NULL id leaves the
				// external type unset.
				long idExt = rs.getLong(index++);
				if (!rs.wasNull() && loadExtStockTransType) {
					reasoncode.setExtStockTransType(new ExtStockTransType(idExt));
					genericLoadInfo(reasoncode.getExtStockTransType());
				}
				reasoncode.setRegPhysicalStockTrans("Y".equals(rs.getString(index++)));
				reasoncode.setReasonGroup(rs.getString(index++));
				reasoncode.setDriverSales("Y".equals(rs.getString(index++)));
				reasoncode.setCalculateRentOnStock("Y".equals(rs.getString(index++)));
				// This flag alone is compared without regard to case, so 'y' also counts as true
				// here.
				reasoncode.setServiceTruck("Y".equalsIgnoreCase(rs.getString(index++)));
				reasoncode.setPackReason("Y".equals(rs.getString(index++)));
				reasoncode.setStockInventoryTransaction("Y".equals(rs.getString(index++)));
				reasoncode.setChargeResidualInsurance(rs.getInt(index++));
				reasoncode.setBypassInsuranceOnRA("Y".equals(rs.getString(index++)));
				reasoncode.setReasonForCrediting("Y".equals(rs.getString(index++)));
				reasoncode.setNoScanDelivery("Y".equals(rs.getString(index++)));
				reasoncode.setDefaultReasonForLabeling("Y".equals(rs.getString(index++)));
				reasoncode.setDefaultReasonUndoReceivePO("Y".equals(rs.getString(index++)));
				reasoncode.setDefaultReceiveSDOPush("Y".equals(rs.getString(index++)));
				reasoncode.setChargeModification("Y".equals(rs.getString(index++)));
				reasoncode.setExcludeExcessCharge("Y".equals(rs.getString(index++)));
				reasoncode.setReasonForMainOrder("Y".equals(rs.getString(index++)));
				reasoncode.setExcludeScrutinyCheck("Y".equals(rs.getString(index++)));
				reasoncode.setStockReplenishmentReason("Y".equals(rs.getString(index++)));
				reasoncode.setAdjustLoss("Y".equals(rs.getString(index++)));
				reasoncode.setAdjustReturned("Y".equals(rs.getString(index++)));
				reasoncode.setMoveClientAdjustRent("Y".equals(rs.getString(index++)));
				reasoncode.setMultiReadRewash("Y".equals(rs.getString(index++)));
				reasoncode.setSpecialSizeCharge("Y".equals(rs.getString(index++)));

				// The sort address stays unset when there is no row for the current plant.
				String sortAddress = rs.getString(index++);
				if (!rs.wasNull())
					reasoncode.setSortAddress(sortAddress);

				/* for centralstockroom */
				if (forCentralStockRoom) {
					long stockRoomsRCID = rs.getLong(index++);
					// A NULL SPR id means the outer join found no stockroom row for this code and
					// business unit. The else branch then steps past the default stockroom id,
					// code, name and fixed flag columns, so the later reads stay aligned.
					if (!rs.wasNull()) {
						StockroomsPerReasonCode spr = new StockroomsPerReasonCode(stockRoomsRCID);

						long defaultStockRoomID = rs.getLong(index++);
						if (!rs.wasNull()) {
							spr.setDefaultStockRoom(new StockRoom(defaultStockRoomID));
							spr.getDefaultStockRoom().setCode(rs.getString(index++));
							spr.getDefaultStockRoom().setName(rs.getString(index++));
						} else {
							// Code and name are skipped so that the fixed-stockroom flag is read
							// from its own column.
							spr.setDefaultStockRoom(null);
							index++; // code
							index++; // name
						}

						// The business unit is the session's current one, matching the
						// SPR.BUSINESSUNIT_ID join condition.
						spr.setBusinessUnit(getSession().getCurrentBusinessUnit());
						spr.setFixedStockRoom("Y".equals(rs.getString(index++)));

						if (spr.getDefaultStockRoom() != null) {
							// Copies the fixed flag onto the stockroom object as well, so callers
							// that hold only the stockroom see it.
							spr.getDefaultStockRoom().setFixedStockroom(spr.isFixedStockRoom());
						}

						reasoncode.addStockRoomsPerReasonCode(spr);
					} else {
						// no spr rows attached - all values are null
						index++; // spr
						index++; // stockroom
						index++; // code
						index++; // name
					}
				}
				/* for centralstockroom */

				if (loadDescriptions)
					reasoncode.setAllDescriptions(pdDescriptionObject.loadDescriptions(reasoncode.getID()));
				else {
					// Without full loading the row carries one description in the session language
					// from the sub-select, so the list has a single entry.
					ArrayList<DescriptionObject> allDescriptions = new ArrayList<DescriptionObject>();
					allDescriptions.add(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
					reasoncode.setAllDescriptions(allDescriptions);
				}

				reasoncode.setChargeEmblem("Y".equals(rs.getString(index++)));

				if (needsOrderPriority) {
					reasoncode.setSequenceNumber(rs.getInt(index++));
					reasoncode.setPriorityCode(rs.getString(index++));
					reasoncode.setPriorityDescription(rs.getString(index++));
					// Only 'Y' marks the priority as active; any other value, NULL included, reads
					// as inactive.
					String s = rs.getString(index++);
					if ("Y".equals(s))
						reasoncode.setPriorityActive(true);
					else
						reasoncode.setPriorityActive(false);
					reasoncode.setPriorityColor(rs.getString(index++));
				}

				if (hasAUSCustom) {
					// The rag reason id is read with getInt and widened to long. NULL becomes -1,
					// and only ids above zero produce a link object keyed by the reason code id.
					long ragReasonId = rs.getInt(index++);
					if (rs.wasNull())
						ragReasonId = -1;
					if (ragReasonId > 0) {
						ReasonLinkToRagReason reasonLinkToRagReason = new ReasonLinkToRagReason(reasoncode.getID());
						reasonLinkToRagReason.setRagReasonID(ragReasonId);
						reasoncode.setReasonLinkToRagReason(reasonLinkToRagReason);
					}
				}

				// SERVICEEXCEPTIONFOC is the last column whichever optional blocks came before it,
				// so it must remain the final read.
				reasoncode.setServiceExceptionFOC("Y".equals(rs.getString(index++)));

				al.add(reasoncode);

			}
		} catch (SQLException e) {
			// If the handler returns instead of throwing, al may be null or may hold only the rows
			// read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Returns garment or linen codes that charge residual value and are not phase-in/out codes,
	 * sorted by code. Each row costs two extra lookups, one for the sort address and one for all
	 * descriptions. Only the fields of the 22 selected columns are set; other flags are not
	 * filled.
	 */
	public ArrayList<ReasonCode> getCollectionForPLPCPerReasonCode() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ReasonCode> al = null;
		try {

			// The select list has no RESIDENTIALREASON, so EXPORTTOHANDHELD directly follows
			// LINENREASON. The read order therefore differs from getCollection.
			String sqlStatement = "SELECT REASONCODE_ID,CODE,INTERNETSELECTABLE,ALLOWPREPCHARGES,GARMENTREASON,LINENREASON,EXPORTTOHANDHELD,CANCELINVOICE,AFFECTSNEXTINVOICE,AFFECTSCURRENTINVOICE,INVOICEADJUSTMENT,FIRSTISSUE,REASONFORAPO,INVENTORYTRIGGER,SYSTEMUSER_ID,TIMESTAMP,CHARGERESIDUALVALUE, CHARGERESTOCKINGFEE, REASONMAKECOGUNIQUEITEM, PROCESSLOSTITEMS, invoiceCategory, chargeresidualinsurance FROM REASONCODE WHERE (GARMENTREASON = 'Y' OR LINENREASON = 'Y') AND CHARGERESIDUALVALUE = 'Y' AND PHASEINOUTPRODUCTS = 'N' " + "ORDER BY REASONCODE.CODE";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			al = new ArrayList<ReasonCode>(rs.getFetchSize());
			while (rs.next()) {
				int index = 2;
				long id = rs.getLong(1);
				ReasonCode reasoncode = new ReasonCode(id);
				index = 2;
				reasoncode.setCode(rs.getString(index++));

				// Fetched per row through the sort address delegate. This call does not move the
				// column index.
				reasoncode.setSortAddress(pdSortAddressReasonCode.getSortAddress(id));

				reasoncode.setInternetSelectable("Y".equals(rs.getString(index++)));
				reasoncode.setAllowPrepCharges("Y".equals(rs.getString(index++)));
				reasoncode.setGarmentReason("Y".equals(rs.getString(index++)));
				reasoncode.setLinenReason("Y".equals(rs.getString(index++)));
				reasoncode.setExportToHandHeld("Y".equals(rs.getString(index++)));
				reasoncode.setCancelInvoice(rs.getInt(index++));
				reasoncode.setAffectNextInvoice("Y".equals(rs.getString(index++)));
				reasoncode.setAffectCurrentInvoice("Y".equals(rs.getString(index++)));
				reasoncode.setInvoiceAdjustment(rs.getInt(index++));
				reasoncode.setFirstIssue("Y".equals(rs.getString(index++)));
				reasoncode.setReasonForAPO("Y".equals(rs.getString(index++)));
				reasoncode.setInventoryTrigger(rs.getInt(index++));
				reasoncode.setSystemUserID(rs.getLong(index++));
				reasoncode.setTimestamp(rs.getTimestamp(index++));
				reasoncode.setChargeResidualValue("Y".equals(rs.getString(index++)));
				reasoncode.setChargeRestockingFee("Y".equals(rs.getString(index++)));
				reasoncode.setReasonMakeCOGUniqueItem("Y".equals(rs.getString(index++)));
				reasoncode.setProcessLostItems("Y".equals(rs.getString(index++)));
				reasoncode.setInvoiceCategory(rs.getInt(index++));
				reasoncode.setChargeResidualInsurance(rs.getInt(index++));

				reasoncode.setAllDescriptions(pdDescriptionObject.loadDescriptions(reasoncode.getID()));

				al.add(reasoncode);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Lists internet-selectable garment codes whose invoice adjustment is not 1, each with one
	 * description. replacement takes precedence over sales: it keeps only trigger 6. Otherwise
	 * triggers 4, 7 and 8 are excluded, and 9 as well unless sales is true. Exceptions go to the
	 * handler, so a null list is possible if the handler returns.
	 */
	public ArrayList<ReasonCode> getGarmReasonCodesForWEB(WebLanguagesDTO webLanguagesDTO, boolean sales, boolean replacement) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ReasonCode> al = null;

		try {

			String sqlStatement = "select REASONCODE_ID, CODE, " + getCFsDescriptionSubSelectForWeb("REASONCODE.REASONCODE_ID", "REASONCODE") + " from REASONCODE where INTERNETSELECTABLE = 'Y' and GARMENTREASON = 'Y' and INVOICEADJUSTMENT <> 1 and ";
			if (replacement)
				sqlStatement = sqlStatement.concat("INVENTORYTRIGGER = 6 ");
			else if (!sales)
				sqlStatement = sqlStatement.concat("INVENTORYTRIGGER not in (4, 7, 8, 9)");
			else
				sqlStatement = sqlStatement.concat("INVENTORYTRIGGER not in (4, 7, 8)");
			sqlStatement = sqlStatement.concat(" ORDER BY REASONCODE.CODE");

			stmt = con.prepareStatement(sqlStatement);
			// The only placeholders are in the description sub-select: the web user's language
			// first and the plant language second.
			stmt.setLong(1, webLanguagesDTO.getWebUserLanguageID());
			stmt.setLong(2, webLanguagesDTO.getWebUserPlantLanguageID());
			rs = stmt.executeQuery();

			al = new ArrayList<ReasonCode>(rs.getFetchSize());
			while (rs.next()) {
				ReasonCode reasoncode = new ReasonCode(rs.getLong(1));
				reasoncode.setCode(rs.getString(2));

				String description = rs.getString(3);
				// Falls back to the code when the sub-select yields NULL, so every entry has
				// display text.
				if (description == null)
					description = reasoncode.getCode();
				// The description is created with no language attached.
				reasoncode.addDescription(new DescriptionObject('X', null, description));

				al.add(reasoncode);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Loads full rows for the given ids in one query and returns them keyed by id. An empty list
	 * returns an empty map without touching the database. Ids with no row are absent, and
	 * duplicate ids map to a single entry. Descriptions are loaded per row, but unlike loadDetails
	 * no sort address, rag link or full ExtStockTransType is loaded.
	 */
	public Map<Long, ReasonCode> getCollectionByReasonCodeIds(List<Long> reasonCodeIds) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(reasonCodeIds))
			return new HashMap<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, ReasonCode> result = new HashMap<Long, ReasonCode>();

		try {
			// The select list must keep the LOAD order because loadInfoFromResultSet reads both.
			// prepareConditionsForSqlInSplitted builds the id condition with one placeholder per
			// id.
			String sqlString = "select r.reasoncode_id, r.code, r.internetselectable, r.allowprepcharges, r.garmentreason, r.linenreason , r.exporttohandheld, r.cancelinvoice, r.affectsnextinvoice, r.affectscurrentinvoice, r.invoiceadjustment, r.firstissue , r.inventorytrigger, r.systemuser_id, r.timestamp, r.chargeresidualvalue, r.chargerestockingfee, r.REASONMAKECOGUNIQUEITEM, r.processlostitems, r.invoiceCategory, r.customerundelivered, r.sampleissue, r.extstocktranstype_id, r.regphysicalstocktrans, r.reasonGroup, r.driverSales, r.calculaterentonstock, r.servicetruck, r.orpackreason, r.defaultreasonforlabeling, r.defaultreasonundoreceivepo, r.defaultreceivesdopush, R.CHARGEMODIFICATION, r.excludeExcessCharge, r.adjustCircFromFixedDelivery, r.residentialReason, r.stockinventorytransaction,r.reasonformainorder, r.excludescrutinycheck, r.chargeemblem, r.cancelorpackdelnote, r.chargeresidualinsurance, r.reasonforapo, r.phaseinoutproducts, r.purchaseorderpriority_id, o.sequencenumber, o.prioritycode, od.description, o.active, o.prioritycolor, r.correctdeliveryhistory, r.stockreplenishmentreason, r.adjustLoss, r.adjustReturned, r.moveClientAdjustRent, r.multireadrewash, r.specialsizecharge, r.bypassinsuranceonra, r.chargembyo, r.chargeexchangecharge, r.creditinvoice, r.noscandelivery, r.serviceexceptionfoc  from REASONCODE r left outer join orderpriority o on r.purchaseorderpriority_id = o.orderpriority_id  left outer join orderpriority_desc od on o.orderpriority_id = od.orderpriority_id and od.language_id = ?  where " + prepareConditionsForSqlInSplitted("r.reasoncode_id", reasonCodeIds.size());
			stmt = con.prepareStatement(sqlString);
			int index = 1;
			// The language goes to placeholder 1 for the order-priority description join. The ids
			// follow from 2 in list order.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());

			for (Long id : reasonCodeIds)
				stmt.setLong(index++, id);

			rs = stmt.executeQuery();

			while (rs.next()) {
				long id = rs.getLong(1);
				ReasonCode reasoncode = new ReasonCode(id);
				loadInfoFromResultSet(reasoncode, rs);
				result.put(id, reasoncode);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReasonCode po) throws Exception {
		ReasonCode reasoncode = po;

		stmt.setLong(1, getSession().getCurrentLanguage().getID());
		stmt.setLong(2, reasoncode.getID());

		ResultSet rs = null;

		try {
			rs = stmt.executeQuery();

			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}

			loadInfoFromResultSet(reasoncode, rs);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Maps a row laid out like LOAD, starting at column 2 because column 1 is the id.
	 * ExtStockTransType gets only its id; loadDetails loads the rest. Callers must position the
	 * result set on a row first.
	 */
	private void loadInfoFromResultSet(ReasonCode reasoncode, ResultSet rs) throws SQLException {
		int index = 2;

		reasoncode.setCode(rs.getString(index++));
		reasoncode.setInternetSelectable("Y".equals(rs.getString(index++)));
		reasoncode.setAllowPrepCharges("Y".equals(rs.getString(index++)));
		reasoncode.setGarmentReason("Y".equals(rs.getString(index++)));
		reasoncode.setLinenReason("Y".equals(rs.getString(index++)));
		reasoncode.setExportToHandHeld("Y".equals(rs.getString(index++)));
		reasoncode.setCancelInvoice(rs.getInt(index++));
		reasoncode.setAffectNextInvoice("Y".equals(rs.getString(index++)));
		reasoncode.setAffectCurrentInvoice("Y".equals(rs.getString(index++)));
		reasoncode.setInvoiceAdjustment(rs.getInt(index++));
		reasoncode.setFirstIssue("Y".equals(rs.getString(index++)));
		reasoncode.setInventoryTrigger(rs.getInt(index++));
		reasoncode.setSystemUserID(rs.getLong(index++));
		reasoncode.setTimestamp(rs.getTimestamp(index++));
		reasoncode.setChargeResidualValue("Y".equals(rs.getString(index++)));
		reasoncode.setChargeRestockingFee("Y".equals(rs.getString(index++)));
		reasoncode.setReasonMakeCOGUniqueItem("Y".equals(rs.getString(index++)));
		reasoncode.setProcessLostItems("Y".equals(rs.getString(index++)));
		reasoncode.setInvoiceCategory(rs.getInt(index++));
		// Descriptions come from a separate query through the helper. The call does not advance
		// index.
		reasoncode.setAllDescriptions(pdDescriptionObject.loadDescriptions(reasoncode.getID()));
		reasoncode.setCustomerUndelivered("Y".equals(rs.getString(index++)));
		reasoncode.setSampleIssue("Y".equals(rs.getString(index++)));
		long idExt = rs.getLong(index++);
		if (!rs.wasNull())
			reasoncode.setExtStockTransType(new ExtStockTransType(idExt));
		reasoncode.setRegPhysicalStockTrans("Y".equals(rs.getString(index++)));
		reasoncode.setReasonGroup(rs.getString(index++));
		reasoncode.setDriverSales("Y".equals(rs.getString(index++)));
		reasoncode.setCalculateRentOnStock("Y".equals(rs.getString(index++)));
		reasoncode.setServiceTruck("Y".equals(rs.getString(index++)));
		reasoncode.setPackReason("Y".equals(rs.getString(index++)));
		reasoncode.setDefaultReasonForLabeling("Y".equals(rs.getString(index++)));
		reasoncode.setDefaultReasonUndoReceivePO("Y".equals(rs.getString(index++)));
		reasoncode.setDefaultReceiveSDOPush("Y".equals(rs.getString(index++)));
		reasoncode.setChargeModification("Y".equals(rs.getString(index++)));
		reasoncode.setExcludeExcessCharge("Y".equals(rs.getString(index++)));
		reasoncode.setAdjustCircFromFixedDelivery("Y".equals(rs.getString(index++)));
		reasoncode.setResidentialReason("Y".equals(rs.getString(index++)));
		reasoncode.setStockInventoryTransaction("Y".equals(rs.getString(index++)));
		reasoncode.setReasonForMainOrder("Y".equals(rs.getString(index++)));
		reasoncode.setExcludeScrutinyCheck("Y".equals(rs.getString(index++)));
		reasoncode.setChargeEmblem("Y".equals(rs.getString(index++)));
		reasoncode.setCancelORPackDelNote("Y".equals(rs.getString(index++)));
		reasoncode.setChargeResidualInsurance(rs.getInt(index++));
		reasoncode.setReasonForAPO("Y".equals(rs.getString(index++)));
		reasoncode.setPhaseInOutProducts("Y".equals(rs.getString(index++)));

		// When the priority id is NULL, index += 5 skips sequence, code, description, active and
		// color. For example, a NULL in column 45 makes the next read column 51,
		// correctdeliveryhistory.
		long purchaseorderpriority_id = rs.getLong(index++);
		if (!rs.wasNull()) {
			reasoncode.setPurchaseOrderPriority(new OrderPriority(purchaseorderpriority_id));
			reasoncode.setSequenceNumber(rs.getInt(index++));
			reasoncode.setPriorityCode(rs.getString(index++));
			reasoncode.setPriorityDescription(rs.getString(index++));
			reasoncode.setPriorityActive("Y".equals(rs.getString(index++)));
			reasoncode.setPriorityColor(rs.getString(index++));
		} else {
			index += 5;
		}
		reasoncode.setCorrectDeliveryHistory("Y".equals(rs.getString(index++)));

		reasoncode.setStockReplenishmentReason("Y".equals(rs.getString(index++)));

		reasoncode.setAdjustLoss("Y".equals(rs.getString(index++)));
		reasoncode.setAdjustReturned("Y".equals(rs.getString(index++)));

		reasoncode.setMoveClientAdjustRent("Y".equals(rs.getString(index++)));
		reasoncode.setMultiReadRewash("Y".equals(rs.getString(index++)));

		reasoncode.setSpecialSizeCharge("Y".equals(rs.getString(index++)));

		reasoncode.setBypassInsuranceOnRA("Y".equals(rs.getString(index++)));

		reasoncode.setChargeMBYO("Y".equals(rs.getString(index++)));

		reasoncode.setChargeExchangeCharge("Y".equals(rs.getString(index++)));

		reasoncode.setReasonForCrediting("Y".equals(rs.getString(index++)));
		reasoncode.setNoScanDelivery("Y".equals(rs.getString(index++)));
		reasoncode.setServiceExceptionFOC("Y".equals(rs.getString(index++)));
	}

	@Override
	public void loadDetails(ReasonCode po) throws ServerArchipelException {
		ReasonCode reasoncode = po;

		reasoncode.setSortAddress(pdSortAddressReasonCode.getSortAddress(reasoncode.getID()));
		if (reasoncode.getExtStockTransType() != null)
			genericLoadInfo(reasoncode.getExtStockTransType());
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM)) {
			ReasonLinkToRagReason reasonLinkToRagReason = new ReasonLinkToRagReason(reasoncode.getID());
			pdReasonLinkToRagReason.loadInfo(reasonLinkToRagReason);
			if (reasonLinkToRagReason.getID() > 0)
				reasoncode.setReasonLinkToRagReason(reasonLinkToRagReason);
		}
	}

	/**
	 * Binds every column of CREATE (createOperation true) or STORE (false) and executes the
	 * statement. On create, the next table id is fetched, bound as parameter 1 and written into po
	 * before the other values. On store, the existing id is bound last for the WHERE. The
	 * timestamp is the current time and the user is sysUserID, not the object's own values.
	 * Returns the new id on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		ReasonCode reasoncode = (ReasonCode) po;

		if (createOperation) {
			// The id is taken before the insert so that the descriptions and the after-create
			// hooks can use it through po.
			id = getTableNextID(Transaction.getConnection(), "REASONCODE");
			stmt.setLong(index++, id);
			po.setID(id);
		}

		stmt.setString(index++, reasoncode.getCode());
		stmt.setString(index++, (reasoncode.isInternetSelectable() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isAllowPrepCharges() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isGarmentReason() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isLinenReason() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isExportToHandHeld() ? "Y" : "N"));
		stmt.setInt(index++, reasoncode.getCancelInvoice());
		stmt.setString(index++, (reasoncode.isAffectNextInvoice() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isAffectCurrentInvoice() ? "Y" : "N"));
		stmt.setInt(index++, reasoncode.getInvoiceAdjustment());
		stmt.setString(index++, (reasoncode.isFirstIssue() ? "Y" : "N"));
		stmt.setInt(index++, reasoncode.getInventoryTrigger());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, (reasoncode.isChargeResidualValue() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isChargeRestockingFee() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isReasonMakeCOGUniqueItem() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isProcessLostItems() ? "Y" : "N"));
		stmt.setInt(index++, reasoncode.getInvoiceCategory());
		stmt.setString(index++, (reasoncode.isCustomerUndelivered() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isSampleIssue() ? "Y" : "N"));
		// index advances after the if/else rather than inside it, so both branches fill the same
		// position: 23 on create, 22 on store.
		if (reasoncode.getExtStockTransType() == null)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, reasoncode.getExtStockTransType().getID());
		index++;
		stmt.setString(index++, (reasoncode.isRegPhysicalStockTrans() ? "Y" : "N"));
		stmt.setString(index++, reasoncode.getReasonGroup());
		stmt.setString(index++, (reasoncode.isDriverSales() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isCalculateRentOnStock() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isServiceTruck() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isPackReason() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isDefaultReasonForLabeling() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isDefaultReasonUndoReceivePO() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isDefaultReceiveSDOPush() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isChargeModification() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isExcludeExcessCharge() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isAdjustCircFromFixedDelivery() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isResidentialReason() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isStockInventoryTransaction() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isReasonForMainOrder() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isExcludeScrutinyCheck() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isChargeEmblem() ? "Y" : "N"));
		// A missing priority is written as a NULL string into purchaseorderpriority_id.
		if (reasoncode.getPurchaseOrderPriority() != null)
			stmt.setLong(index++, reasoncode.getPurchaseOrderPriority().getID());
		else
			stmt.setString(index++, null);
		stmt.setString(index++, (reasoncode.isCancelORPackDelNote() ? "Y" : "N"));
		stmt.setInt(index++, reasoncode.getChargeResidualInsurance());
		stmt.setString(index++, (reasoncode.isReasonForAPO() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isPhaseInOutProducts() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isCorrectDeliveryHistory() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isStockReplenishmentReason() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isAdjustLoss() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isAdjustReturned() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isMoveClientAdjustRent() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isMultiReadRewash() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isSpecialSizeCharge() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isBypassInsuranceOnRA() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isChargeMBYO() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isChargeExchangeCharge() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isReasonForCrediting() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isNoScanDelivery() ? "Y" : "N"));
		stmt.setString(index++, (reasoncode.isServiceExceptionFOC() ? "Y" : "N"));

		// On store this is placeholder 58, the WHERE reasoncode_id.
		if (!createOperation)
			stmt.setLong(index++, po.getID());

		int rows = stmt.executeUpdate();
		// An update that touches no row is reported as SQLException with vendor code 1403, the
		// same signal loadInfo uses for a missing id. The insert count is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);

		// Descriptions are written only after the row exists, under the new id on create and under
		// the object's id on store.
		if (createOperation)
			pdDescriptionObject.storeDescriptions(id, sysUserID, reasoncode.getAllDescriptions());
		else
			pdDescriptionObject.storeDescriptions(reasoncode.getID(), sysUserID, reasoncode.getAllDescriptions());

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, ReasonCode po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ReasonCode po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("code"))
			return "R.CODE";

		if (property.equals("internetSelectable"))
			return "R.INTERNETSELECTABLE";

		if (property.equals("allowPrepCharges"))
			return "R.ALLOWPREPCHARGES";

		if (property.equals("garmentReason"))
			return "R.GARMENTREASON";

		if (property.equals("linenReason"))
			return "R.LINENREASON";

		if (property.equals("exportToHandHeld"))
			return "R.EXPORTTOHANDHELD";

		if (property.equals("cancelInvoice"))
			return "R.CANCELINVOICE";

		if (property.equals("affectsNextInvoice"))
			return "R.AFFECTSNEXTINVOICE";

		if (property.equals("affectsCurrentInvoice"))
			return "R.AFFECTSCURRENTINVOICE";

		if (property.equals("invoiceAdjustment"))
			return "R.INVOICEADJUSTMENT";

		if (property.equals("firstIssue"))
			return "R.FIRSTISSUE";

		if (property.equals("inventoryTrigger"))
			return "R.INVENTORYTRIGGER";

		if (property.equals("chargeRestockingFee"))
			return "R.CHARGERESTOCKINGFEE";

		if (property.equals("reasonMakeCOGUniqueItem"))
			return "R.REASONMAKECOGUNIQUEITEM";

		if (property.equals("processlostitems"))
			return "R.PROCESSLOSTITEMS";

		if (property.equals("invoiceCategory"))
			return "R.INVOICECATEGORY";

		if (property.equals("chargeResidualValue"))
			return "R.CHARGERESIDUALVALUE";

		if (property.equals("customerundelivered"))
			return "R.CUSTOMERUNDELIVERED";

		if (property.equals("reasongroup"))
			return "R.REASONGROUP";

		if ("id".equals(property))
			return "R.REASONCODE_ID";

		if (property.equals("driversales"))
			return "R.DRIVERSALES";

		if (property.equals("serviceTruck"))
			return "R.SERVICETRUCK";

		if (property.equals("orpackreason"))
			return "R.ORPACKREASON";

		if (property.equals("defaultreasonundoreceivepo"))
			return "R.DEFAULTREASONUNDORECEIVEPO";

		if (property.equals("excludeExcessCharge"))
			return "R.EXCLUDEEXCESSCHARGE";

		if (property.equals("adjustCircFromFixedDelivery"))
			return "R.ADJUSTCIRCFROMFIXEDDELIVERY";

		if (property.equals("stockinventorytransaction"))
			return "R.STOCKINVENTORYTRANSACTION";

		if (property.equals("mainorder"))
			return "R.REASONFORMAINORDER";

		if (property.equals("sampleissue"))
			return "R.SAMPLEISSUE";

		if (property.equals("PURCHASEORDERPRIORITY_ID"))
			return "R.PURCHASEORDERPRIORITY_ID";

		if (property.equals("REASONFORAPO"))
			return "R.REASONFORAPO";

		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Runs after both create and store. When this code has process-lost-items set, it collects
	 * codes through getCollection with an id condition built from this code's id. Each returned
	 * code that still carries the flag is reloaded and stored with the flag cleared.
	 * getCollection's default filters apply, so phase-in/out codes, and stock replenishment codes
	 * without advanced purchasing, are never visited.
	 */
	private void updateProcessLost(PersistentObject obj) throws ServerArchipelException {
		ReasonCode rc = (ReasonCode) obj;

		if (!rc.isProcessLostItems())
			return;

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("id", 2, Long.valueOf(rc.getID()), 9);

		ArrayList<ReasonCode> restReasons = getCollection(sc);

		if (restReasons == null || restReasons.isEmpty())
			return;

		Iterator<ReasonCode> it = restReasons.iterator();

		while (it.hasNext()) {
			ReasonCode r = it.next();

			if (r.isProcessLostItems()) {
				// Reloaded in full because getCollection leaves fields such as chargeMBYO unset.
				// The store then writes their current values instead of defaults.
				loadInfo(r);
				r.setProcessLostItems(false);
				store(r);
			}
		}
	}

	/**
	 * Calls PACK_UTILITIES.InsertReasonCodeDialogs with the code id, its garment, linen, pack and
	 * residential flags as 'Y'/'N', and the session user id. SQL errors are logged and rethrown as
	 * ServerArchipelException with the driver message; other exceptions go to the general handler.
	 * Only the statement is closed, because the connection belongs to the transaction.
	 */
	private void insertReasonCodeDialogs(ReasonCode obj) throws ServerArchipelException {
		Connection conn = null;
		CallableStatement stmt = null;
		try {

			String sqlStr = "{call PACK_UTILITIES.InsertReasonCodeDialogs(?, ?, ?, ?, ?, ?)} ";
			conn = Transaction.getConnection();

			stmt = conn.prepareCall(sqlStr);

			stmt.setLong(1, obj.getID());
			stmt.setString(2, (obj.isGarmentReason() ? "Y" : "N"));
			stmt.setString(3, (obj.isLinenReason() ? "Y" : "N"));
			stmt.setString(4, (obj.isPackReason() ? "Y" : "N"));
			stmt.setString(5, (obj.isResidentialReason() ? "Y" : "N"));
			stmt.setLong(6, getSession().getSysUserProfile().getID());

			stmt.execute();
		} catch (SQLException ex) {
			// handle any errors
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			throw new ServerArchipelException("", ex.getMessage(), ex);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	protected void actionsAfterStorePO(ReasonCode obj) throws ServerArchipelException {
		super.actionsAfterStorePO(obj);

		updateProcessLost(obj);

		updateDefaultReasonForLabeling(obj);

		updateDefaultReasonUndoReceivePO(obj);

		updateDefaultReceiveSDOPush(obj);

		updateMoveClientAdjustRent(obj);

		pdSortAddressReasonCode.storeSortAddress(obj.getID(), obj.getSortAddress());

		genericStoreAll(obj.getID(), obj.getStockRoomsPerReasonCode());

		updateReasonCodesNotCancelForORPackDelNote(obj);

		updateReasonCodesPhaseInOutProducts(obj);

		insertReasonCodeDialogs(obj);

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM))
			pdReasonLinkToRagReason.createUpdateDelete(obj.getID(), obj.getReasonLinkToRagReason());
	}

	@Override
	protected void actionsAfterCreatePO(ReasonCode obj) throws ServerArchipelException {
		super.actionsAfterCreatePO(obj);

		updateProcessLost(obj);

		updateDefaultReasonUndoReceivePO(obj);

		updateDefaultReceiveSDOPush(obj);

		updateMoveClientAdjustRent(obj);

		pdSortAddressReasonCode.storeSortAddress(obj.getID(), obj.getSortAddress());

		genericStoreAll(obj.getID(), obj.getStockRoomsPerReasonCode());

		updateReasonCodesNotCancelForORPackDelNote(obj);

		updateReasonCodesPhaseInOutProducts(obj);

		insertReasonCodeDialogs(obj);

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM))
			pdReasonLinkToRagReason.createUpdateDelete(obj.getID(), obj.getReasonLinkToRagReason());

	}

	/**
	 * Picks the reason for an issue from a delivery note in three steps. The first two are
	 * accepted only when the loaded code has inventory trigger 9: the single delivery variation
	 * for the packing note line, then the code named by the REASONCODEFORCEPICKING setting.
	 * getReasonCodeForDeliveryNote is the last step, and its result is returned without that
	 * check. For example, a variation reason with trigger 5 is dropped and the setting is tried
	 * next.
	 */
	public ReasonCode getReasonCodeForIssueFromDeliveryNote(long packingNoteLineId) throws ServerArchipelException {

		ReasonCode rc = getReasonCodeForIssueFromDeliveryNoteFromDeliveryVariations(packingNoteLineId);
		if (rc != null) {
			loadInfo(rc);
			if (rc.getInventoryTrigger() != 9)
				rc = null;
		}
		if (rc != null)
			return rc;

		long rcId = 0;
		try {
			// A blank or missing setting skips this step. Lookup failures are only logged, so the
			// method falls through to the default.
			String rcCode = systemSettingsAndModulesMgr.getStringSettingValue("REASONCODEFORCEPICKING");
			if (rcCode != null && !"".equals(rcCode.trim())) {
				rcId = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", rcCode);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		if (rcId > 0) {
			rc = new ReasonCode(rcId);
			loadInfo(rc);
			if (rc.getInventoryTrigger() != 9)
				rc = null;
		}
		if (rc != null)
			return rc;

		return getReasonCodeForDeliveryNote();
	}

	/**
	 * Returns a shell with the id only when exactly one delivery variation matches the line's
	 * packing note, product, size and finishing method, and that variation carries a reason.
	 * coalesce makes the adjustment reason win over the plain reason. Two variations for the line
	 * give a count of 2 and no result, even if both carry reasons.
	 */
	private ReasonCode getReasonCodeForIssueFromDeliveryNoteFromDeliveryVariations(long packingNoteLineId) throws ServerArchipelException {
		ReasonCode reasonCode = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT coalesce(dv.adjustmentreason_id, dv.reasoncode_id) \n  FROM deliveryvariations dv, packingnoteline pnl \n WHERE dv.packingnote_id = pnl.packingnote_id \n   AND dv.product_id = pnl.product_id \n   AND dv.sizedefinition_id = pnl.sizedefinition_id \n   AND dv.finishingmethod_id = pnl.finishingmethod_id \n   AND (dv.adjustmentreason_id IS NOT NULL or dv.reasoncode_id IS NOT NULL) \n   AND pnl.packingnoteline_id = ? \n   AND ((SELECT COUNT(dv.deliveryvariations_id) \n           FROM deliveryvariations dv, packingnoteline pnl \n          WHERE dv.packingnote_id = pnl.packingnote_id \n            AND dv.product_id = pnl.product_id \n            AND dv.sizedefinition_id = pnl.sizedefinition_id \n            AND dv.finishingmethod_id = pnl.finishingmethod_id \n            AND pnl.packingnoteline_id = ? \n          GROUP BY pnl.packingnoteline_id) = 1) ";
			stmt = con.prepareStatement(sqlStatement);
			// Both placeholders take the same line id: one for the outer row and one for the
			// counting sub-select.
			stmt.setLong(1, packingNoteLineId);
			stmt.setLong(2, packingNoteLineId);
			rs = stmt.executeQuery();

			if (rs.next()) {
				long id = rs.getLong(1);
				if (!rs.wasNull()) {
					reasonCode = new ReasonCode(id);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return reasonCode;
	}

	/**
	 * Returns only the id of the first row of the tiered union, or null when the table is empty.
	 * Rows are ordered by tier and then by code, so within a tier the lowest code wins. A code can
	 * appear in several tiers, but only the first row is used.
	 */
	public ReasonCode getReasonCodeForDeliveryNote() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// linen reason codes with inventorytrigger 9 come first, then other linen reason codes, then all the rest
			String sqlStatement = "select 1,a.reasoncode_id, a.code from reasoncode a where a.inventorytrigger = 9 and a.linenreason = 'Y' union select 2,a.reasoncode_id, a.code from reasoncode a where a.linenreason = 'Y' union select 3,a.reasoncode_id, a.code from reasoncode a order by 1,3";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			ReasonCode reasoncode = new ReasonCode(rs.getLong(2));

			return reasoncode;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns the distinct non-blank reason groups. NVL maps NULL to a blank, so both NULL and
	 * single-space groups are excluded. There is no ORDER BY, so the combo shows them in whatever
	 * order the database returns.
	 */
	public ArrayList<String> getReasonGroupsForCombo() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<String> ar = new ArrayList<String>();
		try {

			String sqlStatement = "select distinct reasongroup from reasoncode where not (nvl(reasongroup, ' ') = ' ') ";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			while (rs.next()) {
				ar.add(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ar;
	}

	/**
	 * Prefers the code '-'. Without it, falls back to the lowest id, and returns null only when
	 * the table is empty. The first statement is closed before the variables are reused, and
	 * finally closes whichever pair is current.
	 */
	public ReasonCode getReasonCodeForImportShuttleProcess() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = "SELECT REASONCODE_ID FROM REASONCODE WHERE CODE = '-' ";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			if (rs.next()) {
				return new ReasonCode(rs.getLong(1));
			}
			DbUtils.close(rs, stmt);

			sqlStatement = "SELECT REASONCODE_ID FROM REASONCODE ORDER BY REASONCODE_ID ";

			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			ReasonCode reasoncode = new ReasonCode(rs.getLong(1));

			return reasoncode;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Exact code match. Returns a shell with the id only, or null when the code is absent or when
	 * the handler returns after an error.
	 */
	public ReasonCode getReasonCodeForCode(String code) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = "SELECT REASONCODE_ID FROM REASONCODE WHERE CODE = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, code);
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			ReasonCode reasoncode = new ReasonCode(rs.getLong(1));

			return reasoncode;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Oracle's rownum = 1 returns any one flagged row. updateReasonCodesNotCancelForORPackDelNote
	 * clears the flag elsewhere whenever a code saved here takes it. When loadInfo is true, the
	 * full row is filled before the code is returned.
	 */
	public ReasonCode getReasonCodeForCancelORPacksForDN(boolean loadInfo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			String sqlStatement = "SELECT REASONCODE_ID FROM REASONCODE WHERE CancelORPackDelNote = ?  and rownum = 1";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "Y");
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;

			long reasoncodeID = rs.getLong(1);
			ReasonCode rc = new ReasonCode(reasoncodeID);

			if (loadInfo)
				loadInfo(rc);

			return rc;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * When rc holds the labeling default, clears it on every other row. rc's own row is untouched,
	 * so rc should be stored with the flag. Errors from the update and from closing the statement
	 * both go to the handler.
	 */
	public void updateDefaultReasonForLabeling(ReasonCode rc) throws ServerArchipelException {

		if (!rc.isDefaultReasonForLabeling())
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = " UPDATE REASONCODE RC SET RC.DEFAULTREASONFORLABELING='N' WHERE RC.REASONCODE_ID <> ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, rc.getID());

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * When rc holds the move-client-adjust-rent flag, clears it on every other row so that only rc
	 * keeps it. Does nothing when rc's flag is off.
	 */
	public void updateMoveClientAdjustRent(ReasonCode rc) throws ServerArchipelException {

		if (!rc.isMoveClientAdjustRent())
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = " UPDATE REASONCODE RC SET RC.MOVECLIENTADJUSTRENT='N' WHERE RC.REASONCODE_ID <> ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, rc.getID());

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Returns the id of a code flagged as labeling default, or -1. selectOneColumnGeneric adds the
	 * flag condition to a base query that ends in WHERE 0 = 0. The value passes through
	 * ABSNumberUtils.toInt with -1 as its fallback, so it is read as an int.
	 */
	public long getDefaultReasonForLabeling() throws ServerArchipelException {
		long id = -1;

		String sqlString = " SELECT RC.REASONCODE_ID " + " FROM REASONCODE RC WHERE 0 = 0";

		SelectionCriteria sc = new SelectionCriteria();

		sc.addCondition("RC.DEFAULTREASONFORLABELING", 1, String.valueOf("Y"), 9);

		id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);

		return id;
	}

	/**
	 * min() gives the lowest garment reason id. With no garment reason the aggregate is NULL, and
	 * -1 is toInt's fallback value.
	 */
	public long getDefaultReasonForGarment() throws ServerArchipelException {
		long id = -1;

		String sqlString = " SELECT min(RC.REASONCODE_ID) " + " FROM REASONCODE RC WHERE 0 = 0 ";

		SelectionCriteria sc = new SelectionCriteria();

		sc.addCondition("RC.GARMENTREASON", 1, String.valueOf("Y"), 9);

		id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);

		return id;
	}

	/**
	 * Same pattern for the receive-SDO-push default: its id, or -1 through the toInt fallback.
	 */
	public long getDefaultReasonForSDOPush() throws ServerArchipelException {
		long id = -1;

		String sqlString = " SELECT RC.REASONCODE_ID " + " FROM REASONCODE RC WHERE 0 = 0";

		SelectionCriteria sc = new SelectionCriteria();

		sc.addCondition("RC.DEFAULTRECEIVESDOPUSH", 1, String.valueOf("Y"), 9);

		id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);

		return id;
	}

	@Override
	protected void actionsBeforeCreatePO(ReasonCode obj) throws ServerArchipelException {
		ReasonCode reasonCode = obj;

		String sql = "SELECT COUNT(*) FROM REASONCODE C WHERE 1 = 1 ";
		int count = ABSNumberUtils.toInt(selectOneColumnGeneric(sql), 0);

		if (count == 0)
			reasonCode.setDefaultReasonUndoReceivePO(true);

		if (reasonCode.isServiceExceptionFOC())
			updateServiceExceptionFOCtoN();
	}

	@Override
	protected void actionsBeforeStorePO(ReasonCode rc) throws ServerArchipelException {

		if (rc.isServiceExceptionFOC())
			updateServiceExceptionFOCtoN();
	}

	/**
	 * When this code is the undo-receive-PO default, clears the flag on all other rows. Runs after
	 * create and store.
	 */
	protected void updateDefaultReasonUndoReceivePO(PersistentObject obj) throws ServerArchipelException {
		ReasonCode reasonCode = (ReasonCode) obj;
		if (!reasonCode.isDefaultReasonUndoReceivePO())
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = " UPDATE REASONCODE RC SET RC.defaultreasonundoreceivepo='N' WHERE RC.REASONCODE_ID <> ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, reasonCode.getID());

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * When this code is the receive-SDO-push default, clears the flag on all other rows. Runs
	 * after create and store.
	 */
	protected void updateDefaultReceiveSDOPush(PersistentObject obj) throws ServerArchipelException {
		ReasonCode reasonCode = (ReasonCode) obj;
		if (!reasonCode.isDefaultReceiveSDOPush())
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = " UPDATE REASONCODE RC SET RC.DEFAULTRECEIVESDOPUSH='N' WHERE RC.REASONCODE_ID <> ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, reasonCode.getID());

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * When this code cancels OR pack delivery notes, clears that flag on all other rows, so
	 * getReasonCodeForCancelORPacksForDN has one candidate.
	 */
	protected void updateReasonCodesNotCancelForORPackDelNote(PersistentObject obj) throws ServerArchipelException {
		ReasonCode reasonCode = (ReasonCode) obj;
		if (!reasonCode.isCancelORPackDelNote())
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = " UPDATE REASONCODE RC SET RC.CANCELORPACKDELNOTE = 'N' WHERE RC.REASONCODE_ID <> ? ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, reasonCode.getID());

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Only rows still set to 'Y' are updated, which limits the rows touched to those that actually
	 * change.
	 */
	protected void updateReasonCodesPhaseInOutProducts(PersistentObject obj) throws ServerArchipelException {
		ReasonCode reasonCode = (ReasonCode) obj;

		if (!reasonCode.isPhaseInOutProducts())
			return;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = " UPDATE REASONCODE RC " + " SET RC.PHASEINOUTPRODUCTS = 'N' " + "WHERE RC.REASONCODE_ID <> ? " + " AND RC.PHASEINOUTPRODUCTS = 'Y'";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, reasonCode.getID());

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * When the default undo-receive-PO reason is removed, the flag is moved to the first row that
	 * getCollection returns, sorted by code, so that a default remains. The row being deleted is
	 * skipped.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		ReasonCode reasonCode = new ReasonCode(id);
		loadInfo(reasonCode);

		if (!reasonCode.isDefaultReasonUndoReceivePO())
			return;

		// getCollection(null) applies its default filters, so phase-in/out codes, and stock
		// replenishment codes without advanced purchasing, cannot inherit the flag.
		ArrayList<ReasonCode> rest = getCollection(null);

		if (rest == null || rest.isEmpty())
			return;

		Iterator<ReasonCode> it = rest.iterator();
		while (it.hasNext()) {
			ReasonCode rc = it.next();
			if (rc.getID() == id)
				continue;
			// Reloaded in full so that storeInfo writes every column. The SDO push default is
			// handed over too, but only when the removed code held it, and this point is reached
			// only when the removed code also held the undo default.
			loadInfo(rc);
			// we give priority to it if TRUE
			rc.setDefaultReasonUndoReceivePO(reasonCode.isDefaultReasonUndoReceivePO() ? true : rc.isDefaultReasonUndoReceivePO());
			// we give priority to it if TRUE
			rc.setDefaultReceiveSDOPush(reasonCode.isDefaultReceiveSDOPush() ? true : rc.isDefaultReceiveSDOPush());
			// storeInfo followed by break means only the first eligible code receives the flags.
			// For example, with codes A, B and C where B is removed, A gets them.
			storeInfo(rc);
			break;
		}
	}

	/**
	 * Finds an internet-selectable code with this code and inventory trigger. Returns a shell with
	 * the id for the first match, or null.
	 */
	public ReasonCode getReasonCodeForWebService(String code, int inventoryTrigger) throws ServerArchipelException {
		ReasonCode reasonCode = null;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlString = "select RC.REASONCODE_ID\r\n" + "  from REASONCODE RC\r\n" + " where RC.CODE = ?\r\n" + "   and RC.INVENTORYTRIGGER = ?\r\n" + "   and RC.INTERNETSELECTABLE = ?";

			stmt = con.prepareStatement(sqlString);
			int idx = 1;
			stmt.setString(idx++, code);
			stmt.setInt(idx++, inventoryTrigger);
			stmt.setString(idx++, "Y");

			rs = stmt.executeQuery();

			if (rs.next()) {
				idx = 1;
				reasonCode = new ReasonCode(rs.getLong(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return reasonCode;
	}

	/**
	 * Returns the first code flagged to adjust circulation from fixed delivery, with id and code
	 * set, or null when none is flagged.
	 */
	public ReasonCode getFixedDeliveryAdjustCircRC() throws ServerArchipelException {
		ReasonCode reasonCode = null;

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlString = " SELECT RC.REASONCODE_ID, RC.CODE " + " FROM REASONCODE RC WHERE RC.ADJUSTCIRCFROMFIXEDDELIVERY = 'Y' ";
		try {
			stmt = con.prepareStatement(sqlString);
			rs = stmt.executeQuery();

			if (rs.next()) {
				reasonCode = new ReasonCode(rs.getLong(1));
				reasonCode.setCode(rs.getString(2));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return reasonCode;
	}

	/**
	 * Returns distinct garment, internet-selectable codes with inventory trigger 0. Each
	 * description is tagged with the web user's language. Placeholders 1 and 2 belong to the
	 * description sub-select.
	 */
	public ArrayList<ReasonCode> getReasonCodesForWebMoveToEmployment(WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
		ArrayList<ReasonCode> allReasonCodes = new ArrayList<ReasonCode>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlString = "select distinct rc.reasoncode_id, rc.code, \n" + getCFsDescriptionSubSelectForWeb("rc.reasoncode_id", "REASONCODE")

				+ " from reasoncode rc \nwhere rc.garmentreason = 'Y' \nand rc.internetselectable = 'Y' \nand rc.inventorytrigger = 0";
		try {
			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, webLanguagesDTO.getWebUserLanguageID());
			stmt.setLong(2, webLanguagesDTO.getWebUserPlantLanguageID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				ReasonCode reasonCode = new ReasonCode(rs.getLong(idx++));
				reasonCode.setCode(rs.getString(idx++));

				reasonCode.addDescription(new DescriptionObject('X', new Language(webLanguagesDTO.getWebUserLanguageID()), rs.getString(idx++)));

				allReasonCodes.add(reasonCode);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return allReasonCodes;
	}

	/**
	 * Sorting orpackreason descending puts 'Y' before 'N', so a pack reason is preferred over the
	 * code '-', and codes are sorted within each group. Returns null when neither exists.
	 */
	public ReasonCode getFirstReasonCodeForORS() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ReasonCode ret = null;
		try {

			String sqlStatement = "select reasoncode_id \n" + "from reasoncode \n" + "where orpackreason = 'Y' \n" + "      or code = '-' \n" + "order by orpackreason desc, code asc";

			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			if (rs.next())
				ret = new ReasonCode(rs.getLong(1));

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}

	/**
	 * Always returns an object carrying the id. Code and description are set only when the row
	 * exists, and the description is NULL when there is none in the session language.
	 */
	public ReasonCode getReasonCodeAndDesc(long reasonCodeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ReasonCode rc = new ReasonCode(reasonCodeID);
		try {
			String sqlStatement = "select rc.code," + "(select rcd.description from reasoncode_desc rcd where rcd.reasoncode_id = rc.reasoncode_id\n" + "           and rcd.language_id = ? )\n" + "from reasoncode rc\n" + "where rc.reasoncode_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, reasonCodeID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				idx = 1;
				rc.setCode(rs.getString(idx++));
				rc.addDescription(new DescriptionObject('X', new Language(getSession().getCurrentLanguage().getID()), rs.getString(idx++)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return rc;
	}

	/**
	 * Makes the same choice as getFirstReasonCodeForORS but returns the id, or -1 when none. It
	 * declares SQLException and has no catch, so errors reach the caller directly instead of the
	 * handler.
	 */
	public long getReasonCodeIDForPrintLabels() throws SQLException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlString = null;
		long reasonCodeID = -1;
		try {

			sqlString = "select reasoncode_id from reasoncode where orpackreason = 'Y' or code  = '-' order by orpackreason desc, code";
			stmt = con.prepareStatement(sqlString);
			rs = stmt.executeQuery();

			if (rs.next()) {
				reasonCodeID = rs.getLong(1);
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
		return reasonCodeID;
	}

	/**
	 * Returns -1 when no code is flagged as the stock replenishment reason. With several flagged,
	 * it returns whichever row comes first.
	 */
	public long getReasonCodeIDForStockReplenishment() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlString = null;
		long reasonCodeID = -1;
		try {

			sqlString = "select RC.REASONCODE_ID from REASONCODE RC where RC.STOCKREPLENISHMENTREASON = 'Y'";
			stmt = con.prepareStatement(sqlString);
			rs = stmt.executeQuery();

			if (rs.next()) {
				reasonCodeID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return reasonCodeID;
	}

	/**
	 * Clears ADJUSTLOSS on every row, with no condition and no exception for any code.
	 */
	public void updateReasonsAdjustLossToN() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = " UPDATE REASONCODE RC SET RC.ADJUSTLOSS = 'N' ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Clears SERVICEEXCEPTIONFOC on every row. The before-create and before-store hooks call it so
	 * that only the code being saved ends up flagged.
	 */
	public void updateServiceExceptionFOCtoN() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = " UPDATE REASONCODE RC SET RC.SERVICEEXCEPTIONFOC = 'N' ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Clears ADJUSTRETURNED on every row, with no condition.
	 */
	public void updateReasonsAdjustReturnedToN() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {

			String sqlStatement = " UPDATE REASONCODE RC SET RC.ADJUSTRETURNED = 'N' ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Loads every code with a reduced set of fields, plus all of its descriptions fetched per row.
	 * The description load sits between column reads but does not move index. The last column is
	 * read without advancing it.
	 */
	public List<ReasonCode> getAllReasonCodesForPDA() throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<ReasonCode> reasonCodeList = new ArrayList<ReasonCode>();
		try {
			String sqlString = "select R.REASONCODE_ID,\n" + "\t\t\t\tR.CODE,\n" + "\t\t\t\tR.CUSTOMERUNDELIVERED,\n" + "       R.GARMENTREASON,\n" + "       R.LINENREASON,\n" + " \t\t\tR.AFFECTSCURRENTINVOICE,\n" + "\t\t\t\tR.INVENTORYTRIGGER,\n" + "\t\t\t\tR.INVOICEADJUSTMENT,\n" + "\t\t\t\tR.CANCELINVOICE,\n" + "       R.FIRSTISSUE,\n" + "       R.BYPASSINSURANCEONRA,\n" + "       R.NOSCANDELIVERY\n" + "  from REASONCODE R";

			stmt = con.prepareStatement(sqlString);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ReasonCode rc = new ReasonCode(rs.getLong(index++));
				rc.setCode(rs.getString(index++));
				rc.setCustomerUndelivered("Y".equals(rs.getString(index++)));
				rc.setGarmentReason("Y".equals(rs.getString(index++)));
				rc.setLinenReason("Y".equals(rs.getString(index++)));
				rc.setAffectCurrentInvoice("Y".equals(rs.getString(index++)));
				rc.setInventoryTrigger(rs.getInt(index++));
				rc.setInvoiceAdjustment(rs.getInt(index++));
				rc.setCancelInvoice(rs.getInt(index++));
				rc.setFirstIssue("Y".equals(rs.getString(index++)));
				rc.setAllDescriptions(pdDescriptionObject.loadDescriptions(rc.getID()));
				rc.setBypassInsuranceOnRA("Y".equals(rs.getString(index++)));
				rc.setNoScanDelivery("Y".equals(rs.getString(index)));
				reasonCodeList.add(rc);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return reasonCodeList;
	}

	/**
	 * Returns -1 when no code is flagged for stock inventory transactions. With several flagged,
	 * it returns the first row.
	 */
	public long getReasonCodeIDForStockInventoryTransaction() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long reasonCodeID = -1;

		try {
			String sqlStatement = " select RC.REASONCODE_ID \n  from REASONCODE RC \n where RC.STOCKINVENTORYTRANSACTION = 'Y'\n";

			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			if (rs.next())
				reasonCodeID = rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return reasonCodeID;
	}

	/**
	 * Returns -1 when no code is flagged for driver sales. With several flagged, it returns the
	 * first row.
	 */
	public long getReasonCodeIDForDriverSales() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long reasonCodeID = -1;
		try {
			String sqlStatement = " select RC.REASONCODE_ID \n  from REASONCODE RC \n where RC.DRIVERSALES = 'Y'\n";

			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			if (rs.next())
				reasonCodeID = rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return reasonCodeID;
	}

	/**
	 * Returns -1 when no code carries the move-client-adjust-rent flag. updateMoveClientAdjustRent
	 * clears it on other rows when a code takes it.
	 */
	public long getReasonCodeIDForMoveClientAdjustRent() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long reasonCodeID = -1;

		try {
			String sqlStatement = " select RC.REASONCODE_ID \n  from REASONCODE RC \n where RC.MOVECLIENTADJUSTRENT = 'Y'\n";

			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			if (rs.next())
				reasonCodeID = rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return reasonCodeID;
	}

	/**
	 * Returns -1 when the id does not exist. A NULL trigger reads as 0 through getInt, so 0 and
	 * NULL cannot be told apart here.
	 */
	public int getInventoryTrigger(long reasonCodeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int inventoryTrigger = -1;

		try {
			String sqlStatement = " select RC.INVENTORYTRIGGER " + "   from REASONCODE RC " + "  where RC.REASONCODE_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, reasonCodeID);

			rs = stmt.executeQuery();

			if (rs.next())
				inventoryTrigger = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return inventoryTrigger;
	}

	/**
	 * Returns codes with invoice adjustment 2 that have a description in the session language; the
	 * inner join drops those without one. Results are sorted by description, column 4.
	 */
	public ArrayList<ReasonCode> getBillingAdjustmentReasonCodes() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ReasonCode> reasonCodeList = new ArrayList<ReasonCode>();
		try {
			String sqlString = "select RC.REASONCODE_ID, RC.CODE, RC.INVOICEADJUSTMENT, RCD.DESCRIPTION\n" + "  from REASONCODE RC, REASONCODE_DESC RCD\n" + " where RC.REASONCODE_ID = RCD.REASONCODE_ID\n" + "   and RC.INVOICEADJUSTMENT = ?\n" + "   and RCD.LANGUAGE_ID = ?\n" + " order by 4";

			stmt = con.prepareStatement(sqlString);
			int index = 1;
			stmt.setLong(index++, 2L);
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				ReasonCode rc = new ReasonCode(rs.getLong(index++));
				rc.setCode(rs.getString(index++));
				rc.setInvoiceAdjustment(rs.getInt(index++));
				rc.setDescription(rs.getString(index));
				reasonCodeList.add(rc);

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return reasonCodeList;
	}

	/**
	 * Groups codes by route transaction type. Each list keeps SEQUENCENUMBER order because rows
	 * are appended in result order. Types with no codes are absent from the map, and codes without
	 * a description in the session language are dropped by the inner join.
	 */
	public Map<Long, List<ReasonCode>> getReasonCodesForSpecificRouteTransactionTypes(List<Long> routeTransactionTypeIDList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, List<ReasonCode>> reasonCodesByRouteTransTypeMap = new HashMap<Long, List<ReasonCode>>();

		try {
			// The language is placeholder 1, followed by one placeholder per type id from
			// getParams, bound in list order.
			String sqlStmt = "select RTR.ROUTETRANSACTIONTYPE_ID,\n" + "       RC.REASONCODE_ID,\n" + "       RC.CODE,\n" + "       RCD.DESCRIPTION\n" + "  from ROUTETRANSTYPEREASONCODE RTR\n" + "  join REASONCODE RC\n" + "    on RTR.REASONCODE_ID = RC.REASONCODE_ID\n" + "  join REASONCODE_DESC RCD\n" + "    on RCD.REASONCODE_ID = RC.REASONCODE_ID\n" + " where RCD.LANGUAGE_ID = ?\n" + "   and RTR.ROUTETRANSACTIONTYPE_ID in (" + getParams(routeTransactionTypeIDList.size()) + ") \n" + "order by RTR.SEQUENCENUMBER";

			stmt = con.prepareStatement(sqlStmt);

			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());

			for (Long routeTransactionTypeID : routeTransactionTypeIDList) {
				stmt.setLong(index++, routeTransactionTypeID);
			}
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				Long routetransactiontypeId = rs.getLong(index++);
				ReasonCode reasoncode = new ReasonCode(rs.getLong(index++));
				reasoncode.setCode(rs.getString(index++));
				reasoncode.setDescription(rs.getString(index));

				// The first row of a type creates its list; later rows append to the same list.
				List<ReasonCode> reasonCodeList = reasonCodesByRouteTransTypeMap.get(routetransactiontypeId);
				if (reasonCodeList == null) {
					reasonCodeList = new ArrayList<ReasonCode>();
					reasonCodesByRouteTransTypeMap.put(routetransactiontypeId, reasonCodeList);
				}
				reasonCodeList.add(reasoncode);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return reasonCodesByRouteTransTypeMap;
	}

	/**
	 * Returns adjustment codes (invoice adjustment 2) reached through route transaction types.
	 * filterTransaction limits them to type 701. Without the filter, a code linked to several
	 * types appears once per link.
	 */
	public List<ReasonCode> getAdjustmentReasonCodes(boolean filterTransaction) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ReasonCode> adjustmentReasonCodesList = new ArrayList<ReasonCode>();

		try {
			String sqlString = "select RC.REASONCODE_ID, RC.CODE, RCD.DESCRIPTION\n" + "  from ROUTETRANSTYPEREASONCODE RTR\n" + "  join REASONCODE RC\n" + "    on RTR.REASONCODE_ID = RC.REASONCODE_ID\n" + "  join REASONCODE_DESC RCD\n" + "    on RCD.REASONCODE_ID = RC.REASONCODE_ID\n" + " where " + (filterTransaction ? " RTR.ROUTETRANSACTIONTYPE_ID = 701 and " : "") + "   RC.INVOICEADJUSTMENT = 2 " + "  and RCD.LANGUAGE_ID = ?\n" + " order by RTR.SEQUENCENUMBER";

			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;
				ReasonCode rc = new ReasonCode(rs.getLong(index++));
				rc.setCode(rs.getString(index++));
				rc.setDescription(rs.getString(index)); // description
				adjustmentReasonCodesList.add(rc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return adjustmentReasonCodesList;
	}

	/**
	 * Returns garment codes marked selectable for the dialog with this code, each with its
	 * session-language description. There is no ORDER BY.
	 */
	public List<ReasonCode> getSelectableGarmentReasonCodesForDlg(String dlgName) throws ServerArchipelException {
		List<ReasonCode> allReasonCodes = new ArrayList<ReasonCode>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlString = "select RC.REASONCODE_ID,\r\n" + "                RC.CODE,\r\n" + getCFsDescriptionSubSelect("RC.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID())) + " from REASONCODE RC\r\n" + "  join REASONCODEDIALOGS RCD\r\n" + "    on RCD.REASONCODE_ID = RC.REASONCODE_ID\r\n" + "   and RCD.SELECTABLE = 'Y'\r\n" + "  join DIALOGS D\r\n" + "    on D.DIALOG_ID = RCD.DIALOG_ID\r\n" + "   and D.CODE = ? \r\n" + " where RC.GARMENTREASON = 'Y' ";
		try {
			stmt = con.prepareStatement(sqlString);
			stmt.setString(1, dlgName);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				ReasonCode reasonCode = new ReasonCode(rs.getLong(idx++));
				reasonCode.setCode(rs.getString(idx++));
				reasonCode.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx)));
				allReasonCodes.add(reasonCode);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return allReasonCodes;
	}

	/**
	 * Only an exact 'N' matches, so codes with a NULL flag are not listed.
	 */
	public List<Long> getReasonCodeIDListForNotChargeModification() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> rcIDList = new ArrayList<Long>();

		try {
			stmt = con.prepareStatement("select RC.REASONCODE_ID from REASONCODE RC where RC.CHARGEMODIFICATION = 'N'");

			rs = stmt.executeQuery();

			while (rs.next()) {
				rcIDList.add(rs.getLong(1));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rcIDList;
	}

	/**
	 * Returns 0 when no internet-selectable code has this code; otherwise the first matching id.
	 */
	public long getReasonCodeIDInternetSelectable(String code) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long result = 0;
		try {
			String sqlString = "select RS.REASONCODE_ID\r\n" + "  from REASONCODE RS\r\n" + " where RS.INTERNETSELECTABLE = ?\r\n" + "   and RS.CODE = ?";

			stmt = con.prepareStatement(sqlString);
			stmt.setString(1, "Y");
			stmt.setString(2, code);
			rs = stmt.executeQuery();

			if (!rs.next())
				return result;

			result = rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The code must be internet-selectable and a garment reason. Returns 0 both when nothing
	 * matches and when the handler returns after an error.
	 */
	public long getAndValidateReasonCodeIDForGenerateWO(String code) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlString = "\tselect RS.REASONCODE_ID\n" + "    \t\t\t\t   from REASONCODE RS\n" + "    \t\t\t\t  where RS.INTERNETSELECTABLE = ? and RS.GARMENTREASON = ? and RS.CODE = ?\n";

			stmt = con.prepareStatement(sqlString);
			int index = 1;
			stmt.setString(index++, "Y");
			stmt.setString(index++, "Y");
			stmt.setString(index, code);

			rs = stmt.executeQuery();

			if (!rs.next())
				return 0;

			return rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Returns codes flagged as both garment and linen reasons. The result is null if an error is
	 * handled before the list is created.
	 */
	public ArrayList<ReasonCode> getCollectionForReasonCodeForRag() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<ReasonCode> reasonCodeForRagList = null;

		try {
			String sqlStatement = "SELECT RC.REASONCODE_ID, RC.CODE,\n" + getCFsDescriptionSubSelect("RC.REASONCODE_ID", "REASONCODE", String.valueOf(getSession().getCurrentLanguage().getID())) + " FROM REASONCODE RC \n" + " WHERE RC.GARMENTREASON = ? AND RC.LINENREASON = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "Y");
			stmt.setString(2, "Y");
			rs = stmt.executeQuery();

			reasonCodeForRagList = new ArrayList<ReasonCode>(rs.getFetchSize());

			while (rs.next()) {
				int idx = 1;
				ReasonCode reasonCode = new ReasonCode(rs.getLong(idx++));
				reasonCode.setCode(rs.getString(idx++));
				reasonCode.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx)));
				reasonCodeForRagList.add(reasonCode);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return reasonCodeForRagList;
	}

	/**
	 * Returns the first flagged row, or null. The before-create and before-store hooks clear the
	 * flag elsewhere whenever a code takes it.
	 */
	public ReasonCode getServiceExceptionFoCReasonCode() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ReasonCode serviceExceptionFoCReasonCode = null;

		try {
			String sqlStatement = "select RC.REASONCODE_ID\n" + "  from REASONCODE RC\n" + " where RC.SERVICEEXCEPTIONFOC = 'Y'\n";

			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();

			if (rs.next()) {
				serviceExceptionFoCReasonCode = new ReasonCode(rs.getLong(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return serviceExceptionFoCReasonCode;
	}
}
