/*
 * Reads, writes and queries invoice lines and the rows that hang off them, for billing runs,
 * printing, taxes, loss charges and exports. Loading goes through readLines: the sub rows found
 * decide the Java class, readDataIntoObject fills the common fields, and readSubTypeRow then reads
 * the product or various part. Criteria-based reads first collect the matching IDs and then load
 * each line by ID. Writing binds the INVOICELINE row first and then replaces the sub row, and
 * removing a line first clears its child tables in actionsBeforeRemovePO. Most other methods are
 * single statements run through BillingSql with bound markers, and TAX_LINE_TYPE and
 * LOSS_LINE_TYPE pick out the tax and loss lines.
 */
package obvatia.dal.billing;

import obvatia.dto.billing.DTOWearerInventoryForInvoiceLine;
import obvatia.dto.billing.DTOSpecialChargeCodeForInvoiceLine;
import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.bl.Main;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineAddition;
import obvatia.bl.billing.InvoiceLineCurrency;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.InvoiceLineVariousCurrency;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.freedompay.types.Item;
import org.springframework.stereotype.Repository;

/**
 * Invoice lines: the common columns in INVOICELINE, the product part of product lines in
 * INVOICELINEPRODUCT and the various part (special charges, taxes, minimum ...) in
 * INVOICELINEVARIOUS, both under the line's ID. The cost center split, additions and currency
 * amounts of a line are child rows under the same ID. Line type 18 is the tax line.
 */
@Repository
public class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> {

	/**
	 * Tax lines are excluded from the taxable sums, the cost center sums, the item lists and the
	 * print exports built here, and are selected by getSumOfTaxAmounts and
	 * deleteTaxLinesForInvoiceHeader. The value is spliced into the SQL text rather than bound.
	 */
	private static final int TAX_LINE_TYPE = 18;

	/**
	 * This column order is the read order in readSubTypeRow and the bind order in writeSubTypeRow.
	 * The insert puts INVOICELINE_ID in front, hence getParams(20) for these 19 columns.
	 */
	private static final String PRODUCT_FIELDS = "PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, WEAREREMPLOYMENT_LINK_ID, "
			+ "PRODUCTLISTPERCUSTOMER_ID, WEIGHINGCATEGORY_LINK_ID, BILLINGMETHOD, DELIVEREDQTY, INVENTORYQTY, DELIVERYSCHEMECODE, RELATEDPRODUCT, "
			+ "INVOICEQTYCOLUMN, MINIMUMQUANTITY, MINIMUMPERCENTAGE, SOILCOUNTMETHOD, STARTDATE, ENDDATE, REPLACEMENTPRICE, PRICEFACTOR";
	/**
	 * The same rule holds for INVOICELINEVARIOUS: eight columns plus the line ID, hence
	 * getParams(9).
	 */
	private static final String VARIOUS_FIELDS = "PERCENTAGE, OVERAMOUNT, MINIMUMAMOUNT, MAXIMUMAMOUNT, SPECIALCHARGE_ID, TRANSACTIONDATE, "
			+ "TRANSACTIONTYPE, TAXAUTHORITYTYPE";

	public PDInvoiceLine() {
		TABLE_FIELDS = "INVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, INVOICELINESUBTYPE, LINENUMBER, CODE, DESCRIPTION, BILLEDQTY, PRICE, "
				+ "AMOUNT, DISCOUNTPERCENTAGE, EXTEND, GENERATED, SUBJECTTOMINIMUM, ADJUSTMENTREASON_ID, ADJUSTEDAMOUNT, ADJUSTMENTBILLEDQTY, "
				+ "ADJUSTEDPRICE, TURNOVERGROUP_ID, TAXGROUP_ID, TAXGROUPCODE, TAXTYPE, PROCESSINGBUSINESSUNIT_ID, CREDITINVOICELINE_ID, COSTCENTER_ID, "
				+ "BUDGETCODE, REMARK, DELIVERYDATE, PNREFERENCE, TYPEOFMERCHANDISE, SERVICE, ORIGINALAMOUNT, REPAIRPRICEPERMINUTE, LOSSWEEKSTOGO, "
				+ "SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICELINE";
		TABLENAME_ID = "INVOICELINE_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINE where INVOICELINE_ID = ?";
		// Thirty-six placeholders for the 36 columns. readLines expects the two sub-table IDs
		// right after these base columns, at positions count + 1 and count + 2.
		CREATE = "insert into INVOICELINE (" + TABLE_FIELDS + ") values (" + getParams(36) + ")";
		STORE = "update INVOICELINE set INVOICEHEADER_ID = ?, INVOICELINETYPE_ID = ?, INVOICELINESUBTYPE = ?, LINENUMBER = ?, CODE = ?, "
				+ "DESCRIPTION = ?, BILLEDQTY = ?, PRICE = ?, AMOUNT = ?, DISCOUNTPERCENTAGE = ?, EXTEND = ?, GENERATED = ?, SUBJECTTOMINIMUM = ?, "
				+ "ADJUSTMENTREASON_ID = ?, ADJUSTEDAMOUNT = ?, ADJUSTMENTBILLEDQTY = ?, ADJUSTEDPRICE = ?, TURNOVERGROUP_ID = ?, TAXGROUP_ID = ?, "
				+ "TAXGROUPCODE = ?, TAXTYPE = ?, PROCESSINGBUSINESSUNIT_ID = ?, CREDITINVOICELINE_ID = ?, COSTCENTER_ID = ?, BUDGETCODE = ?, REMARK = ?, "
				+ "DELIVERYDATE = ?, PNREFERENCE = ?, TYPEOFMERCHANDISE = ?, SERVICE = ?, ORIGINALAMOUNT = ?, REPAIRPRICEPERMINUTE = ?, LOSSWEEKSTOGO = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID = ?";
		REMOVE = "delete from INVOICELINE where INVOICELINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINE where INVOICELINE_ID = ? for update";
	}

	// ------------------------------------------------------------------ reading

	private static long idOrNull(ResultSet rs, int idx) throws SQLException {
		// -1 marks SQL NULL so callers can tell it from a real ID. Most callers treat only
		// negatives as missing, but the wearer employment reads also treat 0 as missing.
		long id = rs.getLong(idx);
		return rs.wasNull() ? -1 : id;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLine po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID po already holds.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
		// The sub row is read only after the base result set is closed, and a plain InvoiceLine
		// reads nothing more.
		readSubTypeRow(po);
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLine po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the INVOICELINE columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLine po, int idx) throws SQLException {
		// Each link goes through idOrNull, so a NULL column gives a null object rather than one
		// with ID 0.
		long id = idOrNull(rs, idx++);
		po.setInvoiceHeader(id < 0 ? null : new InvoiceHeader(id));
		id = idOrNull(rs, idx++);
		po.setInvoiceLineType(id < 0 ? null : new InvoiceLineType(id));
		po.setInvoiceLineSubType(rs.getLong(idx++));
		po.setLineNumber(rs.getInt(idx++));
		po.setCode(rs.getString(idx++));
		po.setDescription(rs.getString(idx++));
		po.setBilledQty(rs.getDouble(idx++));
		po.setPrice(rs.getDouble(idx++));
		po.setAmount(rs.getDouble(idx++));
		po.setDiscountPercentage(rs.getDouble(idx++));
		po.setExtend("Y".equals(rs.getString(idx++)));
		po.setGenerated("Y".equals(rs.getString(idx++)));
		po.setSubjectToMinimum("Y".equals(rs.getString(idx++)));
		id = idOrNull(rs, idx++);
		po.setAdjustmentReason(id < 0 ? null : new ReasonCode(id));
		po.setAdjustmentAmount(rs.getDouble(idx++));
		po.setAdjustmentBilledQty(rs.getDouble(idx++));
		po.setAdjustmentPrice(rs.getDouble(idx++));
		id = idOrNull(rs, idx++);
		po.setTurnoverGroup(id < 0 ? null : new TurnoverGroup(id));
		id = idOrNull(rs, idx++);
		// The tax group code is always read so the column position stays right, but it is kept
		// only when the tax group ID is present; otherwise the line gets no tax group and the code
		// is dropped.
		String taxGroupCode = rs.getString(idx++);
		if (id >= 0) {
			po.setTaxGroup(new TaxGroup(id));
			po.getTaxGroup().setCode(taxGroupCode);
		} else {
			po.setTaxGroup(null);
		}
		// TAXTYPE and the other primitive columns read NULL as 0 or 0.0.
		po.setTaxType(rs.getInt(idx++));
		id = idOrNull(rs, idx++);
		po.setProcessingBusinessUnit(id < 0 ? null : new BusinessUnit(id));
		id = idOrNull(rs, idx++);
		po.setCreditedInvoiceLine(id < 0 ? null : new InvoiceLine(id));
		id = idOrNull(rs, idx++);
		po.setCostCenter(id < 0 ? null : new CostCenter(id));
		po.setBudgetCode(rs.getString(idx++));
		po.setRemark(rs.getString(idx++));
		po.setDeliveryDate(rs.getDate(idx++));
		po.setPnReference(rs.getString(idx++));
		po.setTypeOfMerchandise(rs.getInt(idx++));
		po.setService(rs.getInt(idx++));
		po.setOriginalAmount(rs.getDouble(idx++));
		po.setRepairPricePerMinute(rs.getDouble(idx++));
		po.setLossWeeksToGo(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Reads the product or various part of the line, as its class says. */
	private void readSubTypeRow(InvoiceLine po) throws ServerArchipelException {
		// The class of po decides which sub table is read. When no sub row exists, the sub fields
		// keep the values they had.
		if (po instanceof InvoiceLineProduct) {
			InvoiceLineProduct ilp = (InvoiceLineProduct) po;
			BillingSql.first("select " + PRODUCT_FIELDS + " from INVOICELINEPRODUCT where INVOICELINE_ID = ?", rs -> {
				int idx = 1;
				long id = idOrNull(rs, idx++);
				ilp.setProduct(id < 0 ? null : new Product(id));
				id = idOrNull(rs, idx++);
				ilp.setSizeDefinition(id < 0 ? null : new SizeDefinition(id));
				id = idOrNull(rs, idx++);
				ilp.setFinishingMethod(id < 0 ? null : new FinishingMethod(id));
				id = idOrNull(rs, idx++);
				// A wearer employment ID of 0 counts as no wearer here, while the other links are
				// null only on SQL NULL.
				ilp.setWearerEmployment(id <= 0 ? null : new WearerEmployment(id));
				id = idOrNull(rs, idx++);
				ilp.setProductListPerCustomer(id < 0 ? null : new ProductListPerCustomer(id));
				id = idOrNull(rs, idx++);
				ilp.setWeighingCategory(id < 0 ? null : new WeighingCategory(id));
				ilp.setBillingMethod(rs.getInt(idx++));
				ilp.setDeliveredQty(rs.getDouble(idx++));
				ilp.setInventoryQty(rs.getDouble(idx++));
				ilp.setDeliverySchemeCode(rs.getString(idx++));
				ilp.setRelatedProduct(rs.getInt(idx++));
				ilp.setInvoiceQtyColumn(rs.getLong(idx++));
				ilp.setMinQuantity(rs.getLong(idx++));
				ilp.setMinPercentage(rs.getDouble(idx++));
				ilp.setSoilCountMethod(rs.getInt(idx++));
				ilp.setStartdate(rs.getDate(idx++));
				ilp.setEnddate(rs.getDate(idx++));
				ilp.setReplacementPrice(rs.getDouble(idx++));
				ilp.setPriceFactor(rs.getInt(idx++));
				// The lambda fills ilp in place, and the value first returns is not used.
				return ilp;
			}, po.getID());
		} else if (po instanceof InvoiceLineVarious) {
			InvoiceLineVarious ilv = (InvoiceLineVarious) po;
			BillingSql.first("select " + VARIOUS_FIELDS + " from INVOICELINEVARIOUS where INVOICELINE_ID = ?", rs -> {
				int idx = 1;
				ilv.setPercentage(rs.getDouble(idx++));
				ilv.setOverAmount(rs.getDouble(idx++));
				ilv.setMinimumAmount(rs.getDouble(idx++));
				ilv.setMaximumAmount(rs.getDouble(idx++));
				long id = idOrNull(rs, idx++);
				ilv.setSpecialCharge(id < 0 ? null : new SpecialCharge(id));
				ilv.setTransactionDate(rs.getDate(idx++));
				ilv.setTransactionType(rs.getInt(idx++));
				ilv.setTaxAuthorityType(rs.getInt(idx++));
				return ilv;
			}, po.getID());
		}
	}

	/** Reads lines (base columns first, then the product and various IDs) into the class each row calls for. */
	private ArrayList<InvoiceLine> readLines(String whereAndOrder, Object... params) throws ServerArchipelException {
		// The base columns come first, followed by the product and various IDs. Both joins are
		// outer, so a missing sub row gives NULL, which getLong reads as 0.
		ArrayList<InvoiceLine> lines = BillingSql.list("select " + getTableFields("IL") + ", ILP.INVOICELINE_ID, ILV.INVOICELINE_ID from INVOICELINE IL "
				+ "left outer join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
				+ "left outer join INVOICELINEVARIOUS ILV on ILV.INVOICELINE_ID = IL.INVOICELINE_ID " + whereAndOrder, rs -> {
					int count = getTableFieldsCount();
					long id = rs.getLong(1);
					InvoiceLine line;
					// Example: a row whose INVOICELINEPRODUCT ID is 500 becomes an
					// InvoiceLineProduct, and a line with neither sub row stays a plain
					// InvoiceLine. When both sub rows exist, the product row wins.
					if (rs.getLong(count + 1) > 0) {
						line = new InvoiceLineProduct(id);
					} else if (rs.getLong(count + 2) > 0) {
						line = new InvoiceLineVarious(id);
					} else {
						line = new InvoiceLine(id);
					}
					// Reading starts at column 2 and covers only the base columns, so the two
					// extra IDs are not read into the line.
					readDataIntoObject(rs, line, 2);
					return line;
				}, params);
		// Sub rows are read after the list query has finished, one extra query per product or
		// various line.
		for (InvoiceLine line : lines) {
			readSubTypeRow(line);
		}
		return lines;
	}

	private ArrayList<InvoiceLine> readLines(SelectionCriteria sc, String order) throws ServerArchipelException {
		// A null criteria object, or one that yields no where clause, selects every line.
		String where = sc == null ? null : getSQLWhere(sc);
		ArrayList<InvoiceLine> lines = new ArrayList<>();
		// This pass only collects IDs in the requested order, and the loop below loads each line
		// with its joins and sub row. n lines therefore cost 1 + n queries plus the sub-row reads.
		String sql = "select IL.INVOICELINE_ID from INVOICELINE IL" + (where == null ? "" : " where " + where) + " order by " + order;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> ids = new ArrayList<>();
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Walking the ID list keeps the order of the first query.
		for (Long id : ids) {
			lines.addAll(readLines("where IL.INVOICELINE_ID = ?", id));
		}
		return lines;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Columns carry the IL alias used by the queries of this class; "invoiceLineType" and
		// "invoiceLineType_id" both map to the type column, and unknown names give null.
		switch (property) {
		case "invoiceHeader":
			return "IL.INVOICEHEADER_ID";
		case "invoiceLineType":
		case "invoiceLineType_id":
			return "IL.INVOICELINETYPE_ID";
		case "invoiceLineSubType":
			return "IL.INVOICELINESUBTYPE";
		case "code":
			return "IL.CODE";
		case "taxGroup":
			return "IL.TAXGROUP_ID";
		case "costCenter":
			return "IL.COSTCENTER_ID";
		case "subjectToMinimum":
			return "IL.SUBJECTTOMINIMUM";
		default:
			return null;
		}
	}

	@Override
	public ArrayList<InvoiceLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Lines come in line number order, with no children loaded.
		return readLines(sc, "IL.LINENUMBER");
	}

	/** The lines with the children asked for: cost center invoice lines, cost center report lines, additions, currency amounts. */
	public ArrayList<InvoiceLine> getCollection(SelectionCriteria sc, boolean loadCostCenterInvoiceLines, boolean loadCostCenterReportLines,
			boolean loadAdditions, boolean loadCurrencies) throws ServerArchipelException {
		// The flags not given are false, so products, line types, extra info and taxes stay
		// unloaded.
		return getCollection(sc, loadCostCenterInvoiceLines, loadCostCenterReportLines, loadAdditions, loadCurrencies, false, false, false, false);
	}

	/** As above, with the products of the product lines when asked. */
	public ArrayList<InvoiceLine> getCollection(SelectionCriteria sc, boolean loadCostCenterInvoiceLines, boolean loadCostCenterReportLines,
			boolean loadAdditions, boolean loadCurrencies, boolean loadProducts) throws ServerArchipelException {
		// Line types, extra info and taxes stay unloaded.
		return getCollection(sc, loadCostCenterInvoiceLines, loadCostCenterReportLines, loadAdditions, loadCurrencies, loadProducts, false, false, false);
	}

	/**
	 * The lines matching the criteria, in line number order, with the children asked for: cost
	 * center invoice lines, cost center report lines, additions, currency amounts, the product of
	 * product lines (fully loaded), the line type, the extra info and the tax lines.
	 */
	public ArrayList<InvoiceLine> getCollection(SelectionCriteria sc, boolean loadCostCenterInvoiceLines, boolean loadCostCenterReportLines,
			boolean loadAdditions, boolean loadCurrencies, boolean loadProducts, boolean loadLineType, boolean loadExtraInfo, boolean loadTaxes)
			throws ServerArchipelException {
		ArrayList<InvoiceLine> lines = readLines(sc, "IL.LINENUMBER");
		// Each flag adds its own queries for every line, so loading everything for n lines costs
		// several queries per line on top of readLines.
		for (InvoiceLine line : lines) {
			if (loadCostCenterInvoiceLines) {
				line.setAllCostCenterInvoiceLines(getCostCenterInvoiceLines(line.getID()));
			}
			if (loadCostCenterReportLines) {
				line.setAllCostCenterReportLines(getCostCenterReportLines(line.getID()));
			}
			if (loadAdditions) {
				line.setAllInvoiceLineAdditions(getInvoiceLinesAddition(line.getID()));
			}
			if (loadCurrencies) {
				// The currency flag fills both the line's currency rows and its various currency
				// rows.
				line.setAllInvoiceLineCurrency(getInvoiceLineCurrencies(line.getID()));
				line.setAllInvoiceLineVariousCurrency(getInvoiceLineVariousCurrencies(line.getID()));
			}
			// Only product lines that have a product get it loaded; other lines are skipped.
			if (loadProducts && line instanceof InvoiceLineProduct && ((InvoiceLineProduct) line).getProduct() != null) {
				genericLoadInfo(((InvoiceLineProduct) line).getProduct());
			}
			if (loadLineType && line.getInvoiceLineType() != null) {
				genericLoadInfo(line.getInvoiceLineType());
			}
			if (loadExtraInfo) {
				// The extra info and the tax rows come from the PDInvoiceLineExtraInfo and
				// PDInvoiceLineTax beans fetched through Main.getBean.
				line.setInvoiceLineExtraInfo(Main.getBean(PDInvoiceLineExtraInfo.class).getForInvoiceLine(line.getID()));
			}
			if (loadTaxes) {
				line.setInvoiceLineTaxes(Main.getBean(PDInvoiceLineTax.class).loadAll(line.getID()));
			}
		}
		return lines;
	}

	// ------------------------------------------------------------------ writing

	private long createOrStore(PreparedStatement stmt, InvoiceLine po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The ID is drawn from getTableNextID and set on po before binding; writeSubTypeRow
			// later keys the sub row with it.
			id = getTableNextID(Transaction.getConnection(), "INVOICELINE");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// A missing object becomes -1, which setId writes as SQL NULL, mirroring idOrNull on
		// reading.
		idx = setId(stmt, idx, po.getInvoiceHeader() == null ? -1 : po.getInvoiceHeader().getID());
		idx = setId(stmt, idx, po.getInvoiceLineType() == null ? -1 : po.getInvoiceLineType().getID());
		stmt.setLong(idx++, po.getInvoiceLineSubType());
		stmt.setInt(idx++, po.getLineNumber());
		stmt.setString(idx++, po.getCode());
		stmt.setString(idx++, po.getDescription());
		stmt.setDouble(idx++, po.getBilledQty());
		stmt.setDouble(idx++, po.getPrice());
		stmt.setDouble(idx++, po.getAmount());
		stmt.setDouble(idx++, po.getDiscountPercentage());
		stmt.setString(idx++, po.isExtend() ? "Y" : "N");
		stmt.setString(idx++, po.isGenerated() ? "Y" : "N");
		stmt.setString(idx++, po.isSubjectToMinimum() ? "Y" : "N");
		idx = setId(stmt, idx, po.getAdjustmentReason() == null ? -1 : po.getAdjustmentReason().getID());
		stmt.setDouble(idx++, po.getAdjustmentAmount());
		stmt.setDouble(idx++, po.getAdjustmentBilledQty());
		stmt.setDouble(idx++, po.getAdjustmentPrice());
		idx = setId(stmt, idx, po.getTurnoverGroup() == null ? -1 : po.getTurnoverGroup().getID());
		idx = setId(stmt, idx, po.getTaxGroup() == null ? -1 : po.getTaxGroup().getID());
		// The code is stored next to the tax group ID, and the tax queries below filter and group
		// on TAXGROUPCODE. It is NULL when the line has no tax group.
		stmt.setString(idx++, po.getTaxGroup() == null ? null : po.getTaxGroup().getCode());
		stmt.setInt(idx++, po.getTaxType());
		idx = setId(stmt, idx, po.getProcessingBusinessUnit() == null ? -1 : po.getProcessingBusinessUnit().getID());
		idx = setId(stmt, idx, po.getCreditedInvoiceLine() == null ? -1 : po.getCreditedInvoiceLine().getID());
		idx = setId(stmt, idx, po.getCostCenter() == null ? -1 : po.getCostCenter().getID());
		stmt.setString(idx++, po.getBudgetCode());
		stmt.setString(idx++, po.getRemark());
		stmt.setDate(idx++, po.getDeliveryDate());
		stmt.setString(idx++, po.getPnReference());
		stmt.setInt(idx++, po.getTypeOfMerchandise());
		stmt.setInt(idx++, po.getService());
		stmt.setDouble(idx++, po.getOriginalAmount());
		stmt.setDouble(idx++, po.getRepairPricePerMinute());
		stmt.setInt(idx++, po.getLossWeeksToGo());
		stmt.setLong(idx++, sysUserID);
		// The current time is written, not po's timestamp.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			// An update that changes no row raises the same vendor-coded exception as loadInfo,
			// and the sub row is left untouched.
			throw new SQLException("", "", 1403);
		}
		// The sub row is written only once the base row is in place, and only for product and
		// various lines.
		writeSubTypeRow(po, createOperation);
		return id;
	}

	private static int setId(PreparedStatement stmt, int idx, long id) throws SQLException {
		// Negative IDs are written as SQL NULL, while 0 and above are written as given, so an ID
		// of 0 is stored, not nulled.
		if (id < 0) {
			stmt.setNull(idx, Types.NUMERIC);
		} else {
			stmt.setLong(idx, id);
		}
		return idx + 1;
	}

	private static Object id(Object po) {
		// Returns the boxed ID, or null, for BillingSql binding; the argument must be a
		// PersistentObject, or the cast fails.
		return po == null ? null : ((obvatia.bl.PersistentObject) po).getID();
	}

	private void writeSubTypeRow(InvoiceLine po, boolean createOperation) throws ServerArchipelException {
		if (po instanceof InvoiceLineProduct) {
			InvoiceLineProduct ilp = (InvoiceLineProduct) po;
			// On store the old sub row is deleted and a fresh one inserted, so a line that had no
			// sub row gets one; on create there is nothing to delete.
			if (!createOperation) {
				BillingSql.update("delete from INVOICELINEPRODUCT where INVOICELINE_ID = ?", po.getID());
			}
			// The 20 values follow the line ID and then PRODUCT_FIELDS order, and a missing link
			// is bound as null through id(...).
			BillingSql.update("insert into INVOICELINEPRODUCT (INVOICELINE_ID, " + PRODUCT_FIELDS + ") values (" + getParams(20) + ")", po.getID(),
					id(ilp.getProduct()), id(ilp.getSizeDefinition()), id(ilp.getFinishingMethod()), id(ilp.getWearerEmployment()),
					id(ilp.getProductListPerCustomer()), id(ilp.getWeighingCategory()), ilp.getBillingMethod(), ilp.getDeliveredQty(), ilp.getInventoryQty(),
					ilp.getDeliverySchemeCode(), ilp.getRelatedProduct(), ilp.getInvoiceQtyColumn(), ilp.getMinQuantity(), ilp.getMinPercentage(),
					ilp.getSoilCountMethod(), ilp.getStartdate(), ilp.getEnddate(), ilp.getReplacementPrice(), ilp.getPriceFactor());
		} else if (po instanceof InvoiceLineVarious) {
			InvoiceLineVarious ilv = (InvoiceLineVarious) po;
			if (!createOperation) {
				BillingSql.update("delete from INVOICELINEVARIOUS where INVOICELINE_ID = ?", po.getID());
			}
			BillingSql.update("insert into INVOICELINEVARIOUS (INVOICELINE_ID, " + VARIOUS_FIELDS + ") values (" + getParams(9) + ")", po.getID(),
					ilv.getPercentage(), ilv.getOverAmount(), ilv.getMinimumAmount(), ilv.getMaximumAmount(), id(ilv.getSpecialCharge()),
					ilv.getTransactionDate(), ilv.getTransactionType(), ilv.getTaxAuthorityType());
		}
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLine po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLine po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// Children go before the base row: the cost center split and weekly report through
		// deleteCostCenterInfo, then additions, currency amounts, extra cost report rows, special
		// charge links and both sub rows.
		deleteCostCenterInfo(id);
		for (String table : new String[] { "INVOICELINEADDITION", "INVOICELINECURRENCY", "INVOICELINEVARIOUSCURRENCY", "COSTREPORTEXTRAINFO",
				"INVOICELINESPECIALCHARGE", "INVOICELINEPRODUCT", "INVOICELINEVARIOUS" }) {
			BillingSql.update("delete from " + table + " where INVOICELINE_ID = ?", id);
		}
	}

	// ------------------------------------------------------------------ single lines

	/** @return the line as a product, various or plain line, as it was saved; null when it does not exist */
	public InvoiceLine getInvoiceLine(long invoiceLineID) throws ServerArchipelException {
		ArrayList<InvoiceLine> lines = readLines("where IL.INVOICELINE_ID = ?", invoiceLineID);
		return lines.isEmpty() ? null : lines.get(0);
	}

	public InvoiceLineProduct getInvoiceLineProductForAdjustInSettlement(long invoiceLineID) throws ServerArchipelException {
		InvoiceLine line = getInvoiceLine(invoiceLineID);
		// Null both when the line does not exist and when it is not a product line.
		return line instanceof InvoiceLineProduct ? (InvoiceLineProduct) line : null;
	}

	/** @return the description of the line's sub type in the session language, else its factory description */
	public String getInvoiceLineSubTypeDescription(long invoiceLineID) throws ServerArchipelException {
		// The inner join means a line whose type and sub type pair has no INVOICELINESUBTYPE row
		// gives no row at all.
		return BillingSql.stringValue("select coalesce(D.DESCRIPTION, S.FACTORYDESCRIPTION) from INVOICELINE IL "
				+ "join INVOICELINESUBTYPE S on S.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID and S.SUBTYPE = IL.INVOICELINESUBTYPE "
				+ "left outer join INVOICELINESUBTYPE_DESC D on D.INVOICELINESUBTYPE_ID = S.INVOICELINESUBTYPE_ID and D.LANGUAGE_ID = ? "
				+ "where IL.INVOICELINE_ID = ?", getSession().getCurrentLanguage().getID(), invoiceLineID);
	}

	public CostCenter getCostCenter(long invoiceLineID) throws ServerArchipelException {
		// The not-null filter makes a line without a cost center return no row, hence null.
		Long id = BillingSql.first("select COSTCENTER_ID from INVOICELINE where INVOICELINE_ID = ? and COSTCENTER_ID is not null",
				rs -> rs.getLong(1), invoiceLineID);
		return id == null ? null : new CostCenter(id);
	}

	public boolean isInvoiceLineCredited(long invoiceLineID) throws ServerArchipelException {
		// True only when the line exists and points to a credit line; an unknown ID gives false.
		return BillingSql.exists("select 1 from INVOICELINE where INVOICELINE_ID = ? and CREDITINVOICELINE_ID is not null", invoiceLineID);
	}

	/** Links the original line to the credit line that credits it. */
	public void updateCreditInvoiceLine(long originalInvoiceLineID, long creditInvoiceLineID) throws ServerArchipelException {
		// The credit line's ID is written on the original line, not the other way round, so the
		// parameter order matters.
		BillingSql.update("update INVOICELINE set CREDITINVOICELINE_ID = ? where INVOICELINE_ID = ?", creditInvoiceLineID, originalInvoiceLineID);
	}

	/** Frees the original lines credited by the lines of the (cancelled) credit invoice. */
	public void removeCreditInvoiceLineIDFromOriginalLines(long creditInvoiceHeaderID) throws ServerArchipelException {
		// Every line that points to any line of the credit invoice is freed, whatever invoice that
		// line belongs to.
		BillingSql.update("update INVOICELINE set CREDITINVOICELINE_ID = null where CREDITINVOICELINE_ID in "
				+ "(select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ?)", creditInvoiceHeaderID);
	}

	public void updateAmount(long invoiceLineID, double amount) throws ServerArchipelException {
		BillingSql.update("update INVOICELINE set AMOUNT = ? where INVOICELINE_ID = ?", amount, invoiceLineID);
	}

	public void updateInvoiceLineReasonCode(Map<Long, Long> reasonCodePerInvoiceLine) throws ServerArchipelException {
		// One update per entry: the key is the line ID and the value the reason code ID.
		for (Map.Entry<Long, Long> entry : reasonCodePerInvoiceLine.entrySet()) {
			BillingSql.update("update INVOICELINE set ADJUSTMENTREASON_ID = ? where INVOICELINE_ID = ?", entry.getValue(), entry.getKey());
		}
	}

	/** Takes every adjustment off the lines of the invoice. */
	public void rejectAllInvoiceLineAdjustments(long invoiceHeaderID) throws ServerArchipelException {
		// The three adjusted values and the reason are cleared on every line of the invoice in one
		// statement.
		BillingSql.update("update INVOICELINE set ADJUSTEDAMOUNT = 0, ADJUSTMENTBILLEDQTY = 0, ADJUSTEDPRICE = 0, ADJUSTMENTREASON_ID = null "
				+ "where INVOICEHEADER_ID = ?", invoiceHeaderID);
	}

	public void storeTaxGroupAndType(InvoiceLine invoiceLine) throws ServerArchipelException {
		// id(...) binds null for a line without a tax group, and the code is then null as well.
		BillingSql.update("update INVOICELINE set TAXGROUP_ID = ?, TAXGROUPCODE = ?, TAXTYPE = ? where INVOICELINE_ID = ?", id(invoiceLine.getTaxGroup()),
				invoiceLine.getTaxGroup() == null ? null : invoiceLine.getTaxGroup().getCode(), invoiceLine.getTaxType(), invoiceLine.getID());
	}

	public void updateTurnoverGroupForOneInvoiceLine(long turnoverGroupID, long invoiceLineID) throws ServerArchipelException {
		BillingSql.update("update INVOICELINE set TURNOVERGROUP_ID = ? where INVOICELINE_ID = ?", turnoverGroupID, invoiceLineID);
	}

	public void updateTurnoverGroupForInvoiceLines(Long turnoverGroupID, List<Long> invoiceLineIDs) throws ServerArchipelException {
		// Null and empty lists do nothing, since an empty in list would not be valid SQL.
		if (invoiceLineIDs != null && !invoiceLineIDs.isEmpty()) {
			BillingSql.update("update INVOICELINE set TURNOVERGROUP_ID = ? where INVOICELINE_ID in (" + BillingSql.marks(invoiceLineIDs) + ")",
					BillingSql.params(invoiceLineIDs, turnoverGroupID));
		}
	}

	public List<Long> getInvoiceLineIDsByType(long invoiceHeaderID, long invoiceLineTypeID) throws ServerArchipelException {
		// Matches on the line type ID column directly, not on the line type's TYPE column.
		return BillingSql.list("select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ? and INVOICELINETYPE_ID = ?", rs -> rs.getLong(1),
				invoiceHeaderID, invoiceLineTypeID);
	}

	public void deleteInvoiceLinesById(List<Long> invoiceLineIDs) throws ServerArchipelException {
		for (Long id : invoiceLineIDs) {
			// Lines are removed one by one through remove, one call per ID.
			remove(id);
		}
	}

	/** Removes the tax lines of the invoice. */
	public void deleteTaxLinesForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException {
		// Tax lines are the lines whose line type ID is TAX_LINE_TYPE.
		deleteInvoiceLinesById(getInvoiceLineIDsByType(invoiceHeaderID, TAX_LINE_TYPE));
	}

	/** @return the next line number of the invoice within the range: one above the highest used, or above the range's start when none is used */
	public int getMaxLineNumber(long invoiceHeaderID, int minLineNumber, int maxLineNumber) throws ServerArchipelException {
		Integer max = BillingSql.first("select max(LINENUMBER) from INVOICELINE where INVOICEHEADER_ID = ? and LINENUMBER between ? and ? "
				+ "having count(*) > 0", rs -> rs.getInt(1), invoiceHeaderID, minLineNumber, maxLineNumber);
		return (max == null ? minLineNumber : max) + 1;
	}

	/** @return code and description of the item of the line (product, special charge or repair type), in the customer's or else the plant's language */
	public List<String> getInvoiceLineCodeAndDescription(int type, long itemID, long plpcID, long customerLanguageID, long plantLanguageID)
			throws ServerArchipelException {
		// Type 4 reads special charges, 6 repair types and anything else products. The table name
		// is spliced into the SQL from these three constants, and each must have a matching _DESC
		// table.
		String table = type == 4 ? "SPECIALCHARGE" : type == 6 ? "REPAIRTYPE" : "PRODUCT";
		// The description falls back from the customer's language to the plant's and then to the
		// code itself.
		List<String> result = BillingSql.first("select T.CODE, coalesce(DC.DESCRIPTION, DP.DESCRIPTION, T.CODE) from " + table + " T "
				+ "left outer join " + table + "_DESC DC on DC." + table + "_ID = T." + table + "_ID and DC.LANGUAGE_ID = ? "
				+ "left outer join " + table + "_DESC DP on DP." + table + "_ID = T." + table + "_ID and DP.LANGUAGE_ID = ? "
				+ "where T." + table + "_ID = ?", rs -> {
					List<String> codeAndDescription = new ArrayList<>();
					codeAndDescription.add(rs.getString(1));
					codeAndDescription.add(rs.getString(2));
					return codeAndDescription;
				}, customerLanguageID, plantLanguageID, itemID);
		// A customer product list entry with a non-blank CUSTOMCODE replaces the code, while the
		// description is kept.
		if (result != null && plpcID > 0) {
			String customCode = BillingSql.stringValue("select CUSTOMCODE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
			if (customCode != null && !customCode.trim().isEmpty()) {
				result.set(0, customCode);
			}
		}
		// An unknown item gives an empty list, never null.
		return result == null ? new ArrayList<>() : result;
	}

	// ------------------------------------------------------------------ special charges and taxes

	/** @return the special charge line of the invoice with that code, or null */
	public InvoiceLineVarious getSpecialChargeInvoiceLine(String code, long invoiceHeaderID) throws ServerArchipelException {
		// Only lines whose various row carries a special charge match, and the first match is cast
		// to InvoiceLineVarious.
		ArrayList<InvoiceLine> lines = readLines("where IL.INVOICEHEADER_ID = ? and IL.CODE = ? and ILV.SPECIALCHARGE_ID is not null", invoiceHeaderID, code);
		return lines.isEmpty() ? null : (InvoiceLineVarious) lines.get(0);
	}

	public boolean hasSpecialChargePerInvoiceLine(long invoiceLineID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from INVOICELINESPECIALCHARGE where INVOICELINE_ID = ?", invoiceLineID);
	}

	/** Unlinks the special charge with that code from the lines of the invoice it was applied to. */
	public void deleteSpecialChargePerInvoiceLine(long invoiceHeaderID, String specialChargeCode) throws ServerArchipelException {
		// The charge is matched by code, so every special charge with that code is unlinked,
		// limited to lines of the given invoice.
		BillingSql.update("delete from INVOICELINESPECIALCHARGE where SPECIALCHARGE_ID in (select SPECIALCHARGE_ID from SPECIALCHARGE where CODE = ?) "
				+ "and INVOICELINE_ID in (select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ?)", specialChargeCode, invoiceHeaderID);
	}

	public void removePercentageOnInvoiceVariousLine(long invoiceLineID) throws ServerArchipelException {
		// The percentage is cleared only in the database; any loaded line keeps its value.
		BillingSql.update("update INVOICELINEVARIOUS set PERCENTAGE = 0 where INVOICELINE_ID = ?", invoiceLineID);
	}

	/** @return the amount the percentage special charge with that code is taken over on the invoice */
	public double getOverAmountForInvAmtDependentSpecialCharge(long invoiceHeaderID, String code) throws ServerArchipelException {
		// The inner join leaves out lines without a various row.
		return BillingSql.doubleValue("select sum(ILV.OVERAMOUNT) from INVOICELINE IL join INVOICELINEVARIOUS ILV on ILV.INVOICELINE_ID = IL.INVOICELINE_ID "
				+ "where IL.INVOICEHEADER_ID = ? and IL.CODE = ?", invoiceHeaderID, code);
	}

	public void updateAmountForSpecialChargeInvoiceLine(InvoiceLineVarious invoiceLine, SpecialCharge specialCharge, int roundTotalAmntInvoice,
			GenericSpecialChargePrice currentPrice, long processBusinessUnitID, boolean isPartlyCredited) throws ServerArchipelException {
		// Delegates to updateSpecialChargeAmount, as the CustomerSpecialCharge overload below
		// does.
		updateSpecialChargeAmount(invoiceLine, currentPrice, processBusinessUnitID, isPartlyCredited);
	}

	public void updateAmountForSpecialChargeInvoiceLine(InvoiceLineVarious invoiceLine, CustomerSpecialCharge specialCharge, int roundTotalAmntInvoice,
			GenericSpecialChargePrice currentPrice, long processBusinessUnitID, boolean isPartlyCredited) throws ServerArchipelException {
		updateSpecialChargeAmount(invoiceLine, currentPrice, processBusinessUnitID, isPartlyCredited);
	}

	/**
	 * Recalculates a special charge line at the current price: a percentage charge on the amount it
	 * is taken over, any other charge per billed quantity. A partly credited line keeps its amount.
	 */
	private void updateSpecialChargeAmount(InvoiceLineVarious invoiceLine, GenericSpecialChargePrice currentPrice, long processBusinessUnitID,
			boolean isPartlyCredited) throws ServerArchipelException {
		// A partly credited line, or a missing current price, leaves both the line and its row
		// unchanged.
		if (isPartlyCredited || currentPrice == null) {
			return;
		}
		// The number of decimals comes from the invoice currency; without a loaded header or
		// currency, two are used.
		int decimals = invoiceLine.getInvoiceHeader() != null && invoiceLine.getInvoiceHeader().getCurrency() != null
				? invoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals() : 2;
		double price = currentPrice.getPrice();
		// Example: a percentage of 5 over 200.00 gives 10.00, and with percentage 0 a price of 2.5
		// times a billed quantity of 4 gives 10.00. The price is stored in both cases.
		double amount = invoiceLine.getPercentage() != 0
				? ABSNumberUtils.round(invoiceLine.getOverAmount() * invoiceLine.getPercentage() / 100, decimals)
				: ABSNumberUtils.round(price * invoiceLine.getBilledQty(), decimals);
		// The line object is updated as well as its row.
		invoiceLine.setPrice(price);
		invoiceLine.setAmount(amount);
		BillingSql.update("update INVOICELINE set PRICE = ?, AMOUNT = ?, PROCESSINGBUSINESSUNIT_ID = ? where INVOICELINE_ID = ?", price, amount,
				processBusinessUnitID > 0 ? processBusinessUnitID : null, invoiceLine.getID());
	}

	/** @return the sum over the matching lines of their adjusted amount where they are adjusted, else their amount */
	public double getSumOfAmountsOrAdjustments(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// On each line the adjusted amount replaces the amount when it is non-zero. Example:
		// amounts 100 and 50 with adjustments 80 and 0 sum to 130.
		String sql = "select sum(case when IL.ADJUSTEDAMOUNT <> 0 then IL.ADJUSTEDAMOUNT else IL.AMOUNT end) from INVOICELINE IL"
				+ (where == null ? "" : " where " + where);
		Object value = selectOneColumnGeneric(sql, sc);
		// No matching line gives SQL NULL, returned as 0.
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	/**
	 * Shared fragment for the taxable sums: lines of one invoice other than tax lines, joined to
	 * their line type so callers can filter on its TAXTYPE. Its first marker is the invoice header
	 * ID.
	 */
	private static final String TAXABLE = " from INVOICELINE IL join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
			+ "where IL.INVOICEHEADER_ID = ? and IL.INVOICELINETYPE_ID <> " + TAX_LINE_TYPE;

	/** @return [amount, adjusted amount] of the invoice's taxable lines of that tax type and tax group */
	public ArrayList<Double> getAmountForTax(long invoiceHeaderID, int taxType, String taxGroupCode) throws ServerArchipelException {
		// The tax type filter uses the line type's TAXTYPE, while the group filter uses the line's
		// own TAXGROUPCODE; coalesce keeps zeros when nothing matches.
		ArrayList<Double> amounts = BillingSql.first("select coalesce(sum(IL.AMOUNT), 0), coalesce(sum(IL.ADJUSTEDAMOUNT), 0)" + TAXABLE
				+ " and ILT.TAXTYPE = ? and IL.TAXGROUPCODE = ?", rs -> {
					ArrayList<Double> list = new ArrayList<>();
					list.add(rs.getDouble(1));
					list.add(rs.getDouble(2));
					return list;
				}, invoiceHeaderID, taxType, taxGroupCode);
		// If first yields null, the result is still a two-element list of zeros.
		if (amounts == null) {
			amounts = new ArrayList<>();
			amounts.add(0.0);
			amounts.add(0.0);
		}
		return amounts;
	}

	public double getRoundedAmount(double percentage, double amount, int decimals) {
		// Example: 21 percent of 100.00 with 2 decimals gives 21.00.
		return ABSNumberUtils.round(amount * percentage / 100, decimals);
	}

	/** Stores the recalculated tax line and returns its ID. */
	public long updateAmountForTaxInvoiceLine(long taxInvoiceLineID, double amount, double overAmount, double overAmountTotal) throws ServerArchipelException {
		// The tax amount goes on the INVOICELINE row, and the taxed total goes on its
		// INVOICELINEVARIOUS row as OVERAMOUNT.
		BillingSql.update("update INVOICELINE set AMOUNT = ? where INVOICELINE_ID = ?", amount, taxInvoiceLineID);
		BillingSql.update("update INVOICELINEVARIOUS set OVERAMOUNT = ? where INVOICELINE_ID = ?", overAmountTotal, taxInvoiceLineID);
		return taxInvoiceLineID;
	}

	/** @return the taxable amount of the invoice's lines in that tax group and tax type, for a customer in that state */
	public double getAmountForStatesForTaxUS(long invoiceHeaderID, int taxType, long taxGroupID, long statesID) throws ServerArchipelException {
		// Unlike getSumOfAmountsOrAdjustments, this adds the adjustment to the amount. The state
		// is that of the invoice's delivery customer.
		return BillingSql.doubleValue("select sum(IL.AMOUNT + IL.ADJUSTEDAMOUNT)" + TAXABLE + " and ILT.TAXTYPE = ? and IL.TAXGROUP_ID = ? "
				+ "and exists (select 1 from INVOICEHEADER IH join CUSTOMER C on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID "
				+ "where IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID and C.STATES_ID = ?)", invoiceHeaderID, taxType, taxGroupID, statesID);
	}

	public double getAmountForStatesForTaxEU(long invoiceHeaderID, String taxGroupCode) throws ServerArchipelException {
		// The same sum over all taxable lines with the tax group code, with no tax type or state
		// filter.
		return BillingSql.doubleValue("select sum(IL.AMOUNT + IL.ADJUSTEDAMOUNT)" + TAXABLE + " and IL.TAXGROUPCODE = ?", invoiceHeaderID, taxGroupCode);
	}

	public long updateAmountForStatesTaxInvoiceLine(InvoiceLineVarious taxInvoiceLine, double overAmount) throws ServerArchipelException {
		int decimals = taxInvoiceLine.getInvoiceHeader() != null && taxInvoiceLine.getInvoiceHeader().getCurrency() != null
				? taxInvoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals() : 2;
		// Example: a percentage of 8 over 250.00 with 2 decimals gives a tax of 20.00.
		return updateAmountForStatesTaxInvoiceLine(taxInvoiceLine, overAmount, getRoundedAmount(taxInvoiceLine.getPercentage(), overAmount, decimals));
	}

	/**
	 * Stores the state tax line with its amount; a line left without a taxable amount is removed
	 * and -1 returned, else its ID.
	 */
	public long updateAmountForStatesTaxInvoiceLine(InvoiceLineVarious taxInvoiceLine, double overAmount, double taxAmount) throws ServerArchipelException {
		// A line with neither taxable amount nor tax is deleted, and -1 tells the caller it is
		// gone.
		if (overAmount == 0 && taxAmount == 0) {
			remove(taxInvoiceLine.getID());
			return -1;
		}
		taxInvoiceLine.setOverAmount(overAmount);
		taxInvoiceLine.setAmount(taxAmount);
		// The line object is updated before its rows, and OVERAMOUNT receives overAmount.
		return updateAmountForTaxInvoiceLine(taxInvoiceLine.getID(), taxAmount, overAmount, overAmount);
	}

	/** @return the tax total of the invoice, or of the grouped invoices when an ID list is given */
	public double getSumOfTaxAmounts(long invoiceHeaderID, List<Long> invoiceHeaderIDs) throws ServerArchipelException {
		if (invoiceHeaderIDs != null && !invoiceHeaderIDs.isEmpty()) {
			// A non-empty list replaces the single ID, with one marker per ID.
			return BillingSql.doubleValue("select sum(AMOUNT) from INVOICELINE where INVOICELINETYPE_ID = " + TAX_LINE_TYPE + " and INVOICEHEADER_ID in ("
					+ BillingSql.marks(invoiceHeaderIDs) + ")", invoiceHeaderIDs.toArray());
		}
		return BillingSql.doubleValue("select sum(AMOUNT) from INVOICELINE where INVOICELINETYPE_ID = " + TAX_LINE_TYPE + " and INVOICEHEADER_ID = ?",
				invoiceHeaderID);
	}

	/** @return the amount of the statement's invoices per tax group code */
	public Map<String, Double> getSumInvoiceLinesAmountPerTaxGroupForStatement(long statementID) throws ServerArchipelException {
		// LinkedHashMap keeps the SQL order by tax group code, and lines without a code are left
		// out.
		Map<String, Double> result = new LinkedHashMap<>();
		for (Object[] row : BillingSql.list("select IL.TAXGROUPCODE, sum(IL.AMOUNT + IL.ADJUSTEDAMOUNT) from INVOICELINE IL "
				+ "where IL.INVOICELINETYPE_ID <> " + TAX_LINE_TYPE + " and IL.TAXGROUPCODE is not null and IL.INVOICEHEADER_ID in "
				+ "(select SL.INVOICEHEADER_ID from STATEMENTLINE SL join ARTRANSACTION AR on AR.ARTRANSACTION_ID = SL.ARTRANSACTION_ID "
				+ "where AR.INVOICEHEADER_ID = ?) group by IL.TAXGROUPCODE order by IL.TAXGROUPCODE",
				rs -> new Object[] { rs.getString(1), rs.getDouble(2) }, statementID)) {
			result.put((String) row[0], (Double) row[1]);
		}
		return result;
	}

	/** @return the tax line of the invoice for that tax group code (any tax line when the code is null), or null */
	public InvoiceLineVarious getInvoiceLineVariousForTeapps(long invoiceHeaderID, String taxGroupCode) throws ServerArchipelException {
		ArrayList<InvoiceLine> lines = readLines("where IL.INVOICEHEADER_ID = ? and IL.INVOICELINETYPE_ID = " + TAX_LINE_TYPE
				+ " and (? is null or IL.TAXGROUPCODE = ?) order by IL.LINENUMBER", invoiceHeaderID, taxGroupCode, taxGroupCode);
		return lines.isEmpty() || !(lines.get(0) instanceof InvoiceLineVarious) ? null : (InvoiceLineVarious) lines.get(0);
	}

	/** @return the invoice's lines other than tax lines, with their header */
	public List<InvoiceLine> getInvoiceLinesForTeapps(long invoiceHeaderID) throws ServerArchipelException {
		ArrayList<InvoiceLine> lines = readLines("where IL.INVOICEHEADER_ID = ? and IL.INVOICELINETYPE_ID <> " + TAX_LINE_TYPE + " order by IL.LINENUMBER",
				invoiceHeaderID);
		for (InvoiceLine line : lines) {
			if (line.getTaxGroup() != null) {
				// Each tax group's own row is loaded, so callers get more than its ID and code.
				genericLoadInfo(line.getTaxGroup());
			}
		}
		return lines;
	}

	/** Adds one item per line of the invoice (or of the grouped invoices) to the payment request, tax lines left out. */
	public void loadFreedompayInvoiceItems(long invoiceHeaderID, List<Item> items, boolean grouped, List<Long> groupedInvoiceHeaderIDs)
			throws ServerArchipelException {
		List<Long> headers = new ArrayList<>();
		// Grouping without an ID list falls back to the single invoice.
		if (grouped && groupedInvoiceHeaderIDs != null) {
			headers.addAll(groupedInvoiceHeaderIDs);
		} else {
			headers.add(invoiceHeaderID);
		}
		for (Long headerID : headers) {
			for (InvoiceLine line : readLines("where IL.INVOICEHEADER_ID = ? and IL.INVOICELINETYPE_ID <> " + TAX_LINE_TYPE + " order by IL.LINENUMBER",
					headerID)) {
				Item item = new Item();
				item.setProductCode(line.getCode());
				item.setProductDescription(line.getDescription());
				// Quantity and total include the adjustments and go out as Java double text; for
				// example, 3 billed plus 0 adjusted becomes "3.0". The unit price is not adjusted.
				item.setQuantity(String.valueOf(line.getBilledQty() + line.getAdjustmentBilledQty()));
				item.setUnitPrice(String.valueOf(line.getPrice()));
				item.setTotalAmount(String.valueOf(line.getAmount() + line.getAdjustmentAmount()));
				// Items are appended to the caller's list in invoice and line number order.
				items.add(item);
			}
		}
	}

	// ------------------------------------------------------------------ cost center split and other children

	public void createCostCenterInvoiceLines(long invoiceLineID, List costCenterInvoiceLines) throws ServerArchipelException {
		// A null list does nothing, and each element must be a CostCenterInvoiceLine.
		if (costCenterInvoiceLines != null) {
			for (Object o : costCenterInvoiceLines) {
				CostCenterInvoiceLine ccil = (CostCenterInvoiceLine) o;
				BillingSql.update("insert into COSTCENTERINVOICELINE (INVOICELINE_ID, COSTCENTER_LINK_ID, QUANTITY, DELIVEREDQUANTITY, AMOUNT) values (?, ?, ?, ?, ?)",
						invoiceLineID, id(ccil.getCostCenter()), ccil.getQuantity(), ccil.getDeliveredQuantity(), ccil.getAmount());
			}
		}
	}

	public ArrayList<CostCenterInvoiceLine> getCostCenterInvoiceLines(long invoiceLineID) throws ServerArchipelException {
		return BillingSql.list("select COSTCENTER_LINK_ID, QUANTITY, DELIVEREDQUANTITY, AMOUNT from COSTCENTERINVOICELINE where INVOICELINE_ID = ?",
				PDInvoiceLine::readCostCenterInvoiceLine, invoiceLineID);
	}

	private static CostCenterInvoiceLine readCostCenterInvoiceLine(ResultSet rs) throws SQLException {
		CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
		// readCostCenterInvoiceLine serves both queries that read this table, so their column
		// lists must stay in the same order.
		ccil.setCostCenter(new CostCenter(rs.getLong(1)));
		ccil.setQuantity(rs.getDouble(2));
		ccil.setDeliveredQuantity(rs.getInt(3));
		ccil.setAmount(rs.getDouble(4));
		return ccil;
	}

	/** @return the line's split for that cost center, or null */
	public CostCenterInvoiceLine getCostCenterInvoiceLine(long invoiceLineID, long costCenterID) throws ServerArchipelException {
		return BillingSql.first("select COSTCENTER_LINK_ID, QUANTITY, DELIVEREDQUANTITY, AMOUNT from COSTCENTERINVOICELINE where INVOICELINE_ID = ? "
				+ "and COSTCENTER_LINK_ID = ?", PDInvoiceLine::readCostCenterInvoiceLine, invoiceLineID, costCenterID);
	}

	/**
	 * Writes to COSTCENTERREPORT or COSTREPORTEXTRAINFO, which share the same columns; the table
	 * name comes from the callers in this class.
	 */
	private void createReportRows(String table, long invoiceLineID, List lines) throws ServerArchipelException {
		if (lines != null) {
			for (Object o : lines) {
				CostCenterReport ccr = (CostCenterReport) o;
				BillingSql.update("insert into " + table + " (INVOICELINE_ID, COSTCENTER_LINK_ID, YEAR, WEEK, QUANTITY, DELIVEREDQTY, AMOUNT) "
						+ "values (?, ?, ?, ?, ?, ?, ?)", invoiceLineID, id(ccr.getCostCenter()), ccr.getYear(), ccr.getWeek(), ccr.getQuantity(),
						ccr.getDeliveredQty(), ccr.getAmount());
			}
		}
	}

	private ArrayList<CostCenterReport> readReportRows(String table, long invoiceLineID) throws ServerArchipelException {
		// Rows come ordered by year and then week.
		return BillingSql.list("select COSTCENTER_LINK_ID, YEAR, WEEK, QUANTITY, DELIVEREDQTY, AMOUNT from " + table + " where INVOICELINE_ID = ? "
				+ "order by YEAR, WEEK", rs -> {
					CostCenterReport ccr = new CostCenterReport();
					ccr.setCostCenter(new CostCenter(rs.getLong(1)));
					ccr.setYear(rs.getInt(2));
					ccr.setWeek(rs.getInt(3));
					ccr.setQuantity(rs.getDouble(4));
					ccr.setDeliveredQty(rs.getDouble(5));
					ccr.setAmount(rs.getDouble(6));
					return ccr;
				}, invoiceLineID);
	}

	/** Saves the weekly cost center split of the line. */
	public void createCostCenterReport(long invoiceLineID, List costCenterReportLines) throws ServerArchipelException {
		createReportRows("COSTCENTERREPORT", invoiceLineID, costCenterReportLines);
	}

	public ArrayList<CostCenterReport> getCostCenterReportLines(long invoiceLineID) throws ServerArchipelException {
		return readReportRows("COSTCENTERREPORT", invoiceLineID);
	}

	/** Saves the extra weekly cost report lines of the line (same shape as the cost center report). */
	public void createCostReportExtraInfo(long invoiceLineID, ArrayList costReportExtraInfoLines) throws ServerArchipelException {
		createReportRows("COSTREPORTEXTRAINFO", invoiceLineID, costReportExtraInfoLines);
	}

	public ArrayList<CostCenterReport> getCostReportExtraInfoLines(long invoiceLineID) throws ServerArchipelException {
		return readReportRows("COSTREPORTEXTRAINFO", invoiceLineID);
	}

	public void deleteCostCenterInfo(long invoiceLineID) throws ServerArchipelException {
		// Removes both the per-cost-center split and the weekly report, while COSTREPORTEXTRAINFO
		// rows are kept.
		BillingSql.update("delete from COSTCENTERINVOICELINE where INVOICELINE_ID = ?", invoiceLineID);
		BillingSql.update("delete from COSTCENTERREPORT where INVOICELINE_ID = ?", invoiceLineID);
	}

	public void deleteCostCenterInfo(long invoiceLineID, long costCenterID) throws ServerArchipelException {
		// Same as above, limited to one cost center.
		BillingSql.update("delete from COSTCENTERINVOICELINE where INVOICELINE_ID = ? and COSTCENTER_LINK_ID = ?", invoiceLineID, costCenterID);
		BillingSql.update("delete from COSTCENTERREPORT where INVOICELINE_ID = ? and COSTCENTER_LINK_ID = ?", invoiceLineID, costCenterID);
	}

	/**
	 * @return [amount, quantity] of the cost center's split of the invoice's lines in that tax group
	 *         (not tax lines), or null when it has none
	 */
	public ArrayList<Object> getSumAmountAndQtyForTaxAndCostCenter(long invoiceHeaderID, String taxGroupCode, long costCenterID) throws ServerArchipelException {
		// The having clause makes a cost center with no split rows return no row, so the result is
		// null rather than two zeros.
		return BillingSql.first("select sum(CC.AMOUNT), sum(CC.QUANTITY) from COSTCENTERINVOICELINE CC join INVOICELINE IL on IL.INVOICELINE_ID = CC.INVOICELINE_ID "
				+ "where IL.INVOICEHEADER_ID = ? and IL.TAXGROUPCODE = ? and IL.INVOICELINETYPE_ID <> " + TAX_LINE_TYPE + " and CC.COSTCENTER_LINK_ID = ? "
				+ "having count(*) > 0", PDInvoiceLine::amountAndQuantity, invoiceHeaderID, taxGroupCode, costCenterID);
	}

	/** Same as above for one week of the weekly split. */
	public ArrayList<Object> getSumAmountAndQtyForTaxAndCostCenter(long invoiceHeaderID, String taxGroupCode, long costCenterID, int year, int week)
			throws ServerArchipelException {
		return BillingSql.first("select sum(CC.AMOUNT), sum(CC.QUANTITY) from COSTCENTERREPORT CC join INVOICELINE IL on IL.INVOICELINE_ID = CC.INVOICELINE_ID "
				+ "where IL.INVOICEHEADER_ID = ? and IL.TAXGROUPCODE = ? and IL.INVOICELINETYPE_ID <> " + TAX_LINE_TYPE + " and CC.COSTCENTER_LINK_ID = ? "
				+ "and CC.YEAR = ? and CC.WEEK = ? having count(*) > 0", PDInvoiceLine::amountAndQuantity, invoiceHeaderID, taxGroupCode, costCenterID, year, week);
	}

	private static ArrayList<Object> amountAndQuantity(ResultSet rs) throws SQLException {
		ArrayList<Object> values = new ArrayList<>();
		values.add(rs.getDouble(1));
		values.add(rs.getDouble(2));
		return values;
	}

	public void createInvoiceLineAddition(long invoiceLineID, List<InvoiceLineAddition> additions) throws ServerArchipelException {
		if (additions != null) {
			for (InvoiceLineAddition addition : additions) {
				BillingSql.update("insert into INVOICELINEADDITION (INVOICELINE_ID, WEAREREMPLOYMENT_LINK_ID, YEAR, WEEK, QUANTITY, SEQUENCENUMBER) "
						+ "values (?, ?, ?, ?, ?, ?)", invoiceLineID, id(addition.getWearerEmployment()), addition.getYear(), addition.getWeek(),
						addition.getQuantity(), addition.getSequenceNumber());
			}
		}
	}

	public List<InvoiceLineAddition> getInvoiceLinesAddition(long invoiceLineID) throws ServerArchipelException {
		// Ordered by year, week and sequence number, and a wearer employment of 0 or NULL gives no
		// wearer.
		return BillingSql.list("select WEAREREMPLOYMENT_LINK_ID, YEAR, WEEK, QUANTITY, SEQUENCENUMBER from INVOICELINEADDITION where INVOICELINE_ID = ? "
				+ "order by YEAR, WEEK, SEQUENCENUMBER", rs -> {
					InvoiceLineAddition addition = new InvoiceLineAddition();
					long id = idOrNull(rs, 1);
					addition.setWearerEmployment(id <= 0 ? null : new WearerEmployment(id));
					addition.setYear(rs.getInt(2));
					addition.setWeek(rs.getInt(3));
					addition.setQuantity(rs.getDouble(4));
					addition.setSequenceNumber(rs.getInt(5));
					return addition;
				}, invoiceLineID);
	}

	public void createInvoiceLineCurrency(long invoiceLineID, List<InvoiceLineCurrency> currencies) throws ServerArchipelException {
		if (currencies != null) {
			for (InvoiceLineCurrency ilc : currencies) {
				BillingSql.update("insert into INVOICELINECURRENCY (INVOICELINE_ID, CURRENCY_ID, INVOICECURRENCYTYPE, AMOUNT, PRICE, REPAIRPRICEPERMINUTE) "
						+ "values (?, ?, ?, ?, ?, ?)", invoiceLineID, id(ilc.getCurrency()), ilc.getInvoiceCurrencyType(), ilc.getAmount(), ilc.getPrice(),
						ilc.getRepairPricePerMinute());
			}
		}
	}

	private List<InvoiceLineCurrency> getInvoiceLineCurrencies(long invoiceLineID) throws ServerArchipelException {
		return BillingSql.list("select CURRENCY_ID, INVOICECURRENCYTYPE, AMOUNT, PRICE, REPAIRPRICEPERMINUTE from INVOICELINECURRENCY where INVOICELINE_ID = ?",
				rs -> {
					InvoiceLineCurrency ilc = new InvoiceLineCurrency();
					ilc.setCurrency(new Currency(rs.getLong(1)));
					ilc.setInvoiceCurrencyType(rs.getInt(2));
					ilc.setAmount(rs.getDouble(3));
					ilc.setPrice(rs.getDouble(4));
					ilc.setRepairPricePerMinute(rs.getDouble(5));
					return ilc;
				}, invoiceLineID);
	}

	public void createInvoiceLineVariousCurrency(long invoiceLineID, List<InvoiceLineVariousCurrency> currencies) throws ServerArchipelException {
		if (currencies != null) {
			for (InvoiceLineVariousCurrency ilvc : currencies) {
				BillingSql.update("insert into INVOICELINEVARIOUSCURRENCY (INVOICELINE_ID, CURRENCY_ID, INVOICECURRENCYTYPE, OVERAMOUNT, PRICE, VATAMOUNT) "
						+ "values (?, ?, ?, ?, ?, ?)", invoiceLineID, id(ilvc.getCurrency()), ilvc.getInvoiceCurrencyType(), ilvc.getOverAmount(),
						ilvc.getPrice(), ilvc.getVatAmount());
			}
		}
	}

	private List<InvoiceLineVariousCurrency> getInvoiceLineVariousCurrencies(long invoiceLineID) throws ServerArchipelException {
		return BillingSql.list("select CURRENCY_ID, INVOICECURRENCYTYPE, OVERAMOUNT, PRICE, VATAMOUNT from INVOICELINEVARIOUSCURRENCY where INVOICELINE_ID = ?",
				rs -> {
					InvoiceLineVariousCurrency ilvc = new InvoiceLineVariousCurrency();
					ilvc.setCurrency(new Currency(rs.getLong(1)));
					ilvc.setInvoiceCurrencyType(rs.getInt(2));
					ilvc.setOverAmount(rs.getDouble(3));
					ilvc.setPrice(rs.getDouble(4));
					ilvc.setVatAmount(rs.getDouble(5));
					return ilvc;
				}, invoiceLineID);
	}

	// ------------------------------------------------------------------ rebilling of adjustments

	private static final String REBILL_PENDING = " from INVOICELINE IL join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "
			+ "join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
			+ "where IH.ROUTE_ID = ? and IH.DELTOCUSTOMER_LINK_ID = ? and ILT.REBILLADJUSTMENT = 'Y' and IL.ADJUSTEDAMOUNT <> 0 "
			+ "and coalesce(IL.REBILLED, 'N') = 'N'";

	/** @return per line type, one entry for each adjusted line of the route and customer still to be billed again */
	public Map<Integer, List<InvoiceLine.RebillInvoiceLineEntities>> getReBillEntities(long routeID, long customerID) throws ServerArchipelException {
		Map<Integer, List<InvoiceLine.RebillInvoiceLineEntities>> result = new HashMap<>();
		// Pending lines are adjusted lines of a rebillable line type, on invoices of the route and
		// delivery customer, whose REBILLED is not 'Y' (NULL counts as 'N'). Each gets one empty
		// entity under its line type's TYPE; for example, three pending lines of type 1 and one of
		// type 2 give {1: three entries, 2: one}.
		for (Integer type : BillingSql.list("select ILT.TYPE" + REBILL_PENDING, rs -> rs.getInt(1), routeID, customerID)) {
			result.computeIfAbsent(type, t -> new ArrayList<>()).add(new InvoiceLine.RebillInvoiceLineEntities());
		}
		return result;
	}

	/** @return the adjusted lines of that line type to bill again, marked as billed again */
	public List<InvoiceLine> getReBillAdjustmentLines(long routeID, long customerID, int invoiceLineType, List<InvoiceLine.RebillInvoiceLineEntities> entities)
			throws ServerArchipelException {
		// Lines of the asked type come in ID order.
		List<Long> ids = BillingSql.list("select IL.INVOICELINE_ID" + REBILL_PENDING + " and ILT.TYPE = ? order by IL.INVOICELINE_ID", rs -> rs.getLong(1),
				routeID, customerID, invoiceLineType);
		List<InvoiceLine> lines = new ArrayList<>();
		for (Long id : ids) {
			InvoiceLine line = getInvoiceLine(id);
			if (line != null) {
				lines.add(line);
				// Each line is marked REBILLED = 'Y' once loaded, so a second call finds none
				// until resetReBillAdjustmentLinesForCancelInvoice sets it back; a line that
				// cannot be loaded stays unmarked.
				BillingSql.update("update INVOICELINE set REBILLED = 'Y' where INVOICELINE_ID = ?", id);
			}
		}
		return lines;
	}

	/** The adjusted lines of the cancelled invoice's route and customer can be billed again. */
	public void resetReBillAdjustmentLinesForCancelInvoice(long invoiceHeaderID) throws ServerArchipelException {
		// Only invoices of the same route and delivery customer dated before the cancelled one are
		// reset.
		BillingSql.update("update INVOICELINE set REBILLED = 'N' where REBILLED = 'Y' and INVOICEHEADER_ID in (select IH.INVOICEHEADER_ID from INVOICEHEADER IH, "
				+ "INVOICEHEADER CANCELLED where CANCELLED.INVOICEHEADER_ID = ? and IH.ROUTE_ID = CANCELLED.ROUTE_ID "
				+ "and IH.DELTOCUSTOMER_LINK_ID = CANCELLED.DELTOCUSTOMER_LINK_ID and IH.INVOICEDATE < CANCELLED.INVOICEDATE)", invoiceHeaderID);
	}

	// ------------------------------------------------------------------ loss of garments

	/**
	 * @return the customer's wearer inventories with garments out longer than the warning weeks
	 *         before the date and not charged for loss yet
	 */
	public ArrayList<WearerInventory> processPossibleLossInvoiceLine(long customerID, Date invoiceDate, int garmentInsurance, int weeksWarnLossCharge,
			boolean processLossInSettlement) throws ServerArchipelException {
		// Example: 4 warning weeks move the limit 28 days before the invoice date; the L suffix
		// keeps the millisecond product in long arithmetic.
		Date limit = new Date(invoiceDate.getTime() - weeksWarnLossCharge * 7L * 24 * 3600 * 1000);
		// distinct is needed because one wearer inventory can join several unique items. The
		// customer is bound twice, once for the distribution point and once for the item's related
		// customer.
		return BillingSql.list("select distinct WI.WEARERINVENTORY_ID, WI.WEAREREMPLOYMENT_ID, WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID "
				+ "from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
				+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID "
				+ "join UNIQUEITEM UI on UI.LASTWEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID and UI.PRODUCT_ID = WI.PRODUCT_ID "
				+ "and UI.SIZEDEFINITION_ID = WI.SIZEDEFINITION_ID "
				+ "where DP.CUSTOMER_ID = ? and WI.LOSSCHARGEDATE is null and UI.LASTOUTSCANDATE <= ? and UI.RELATEDCUSTOMER_ID = ?", rs -> {
					WearerInventory wi = new WearerInventory(rs.getLong(1));
					wi.setWearerEmployment(new WearerEmployment(rs.getLong(2)));
					wi.setProduct(new Product(rs.getLong(3)));
					wi.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
					wi.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
					return wi;
				}, customerID, limit, customerID);
	}

	/**
	 * Books the loss charged on the invoice line on the wearer inventories of the wearer (or, without
	 * a wearer, of the customer) with that product, size and finishing method that are not charged
	 * yet, at most as many as the charged quantity.
	 *
	 * @return the IDs of the wearer inventories booked
	 */
	public List<Long> processLossInvoiceLine(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long wearerEmploymentID,
			Date invoiceDate, double quantity, long invoiceLineSubType, int relatedProduct, String referenceNumber, int processLossInSettlement,
			boolean gracePeriod, long invoiceLineID, boolean updatePLPC) throws ServerArchipelException {
		// A wearer employment ID of 0 or below matches any wearer of the customer, which is why
		// that ID is bound twice. Candidates come oldest first by ID, and only those not yet
		// charged qualify.
		List<Long> ids = BillingSql.list("select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
				+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID where DP.CUSTOMER_ID = ? and WI.PRODUCT_ID = ? "
				+ "and WI.SIZEDEFINITION_ID = ? and WI.FINISHINGMETHOD_ID = ? and (? <= 0 or WI.WEAREREMPLOYMENT_ID = ?) and WI.LOSSCHARGEDATE is null "
				+ "order by WI.WEARERINVENTORY_ID", rs -> rs.getLong(1), customerID, productID, sizeDefinitionID, finishingMethodID, wearerEmploymentID,
				wearerEmploymentID);
		// Example: a quantity of -2.5 books at most 3 inventories, and with only 2 candidates both
		// are booked.
		int max = (int) Math.ceil(Math.abs(quantity));
		List<Long> booked = new ArrayList<>(ids.subList(0, Math.min(max, ids.size())));
		for (Long id : booked) {
			// Stamping the date takes these inventories out of later searches, since they all
			// require LOSSCHARGEDATE to be null.
			BillingSql.update("update WEARERINVENTORY set LOSSCHARGEDATE = ?, INVOICELINE_ID = ? where WEARERINVENTORY_ID = ?", invoiceDate, invoiceLineID, id);
		}
		// The product list entry is stamped only when at least one inventory was booked.
		if (updatePLPC && !booked.isEmpty()) {
			BillingSql.update("update PRODUCTLISTPERCUSTOMER set LOSSCHARGEDATE = ? where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
					+ "and FINISHINGMETHOD_ID = ?", invoiceDate, customerID, productID, sizeDefinitionID, finishingMethodID);
		}
		return booked;
	}

	// ------------------------------------------------------------------ invoice print and period figures

	private String headerFilter(long invoiceHeaderID, long parentInvoiceHeaderID, int lineTypeFilter) {
		// The caller binds four values: the header ID twice, then the parent ID twice. A header ID
		// above 0 selects that invoice and a parent ID above 0 its children. The filter -18 drops
		// tax lines, 9 keeps only loss lines, and 0 adds no filter.
		return "where ((? > 0 and IL.INVOICEHEADER_ID = ?) or (? > 0 and IL.INVOICEHEADER_ID in "
				+ "(select INVOICEHEADER_ID from INVOICEHEADER where PARENTINVOICEHEADER_ID = ?))) "
				+ (lineTypeFilter < 0 ? "and IL.INVOICELINETYPE_ID <> " + (-lineTypeFilter) : lineTypeFilter > 0 ? "and IL.INVOICELINETYPE_ID = " + lineTypeFilter : "");
	}

	public ArrayList<InvoiceLine> getAllInvoiceLinesForStralforsExport(long invoiceHeaderID, long parentInvoiceHeaderID, boolean consolidateLayout2,
			int lineTypeFilter, Language language, boolean loadCostReportLines) throws ServerArchipelException {
		// Delegates without ordering by delivery customer.
		return getAllInvoiceLinesForStralforsExport(invoiceHeaderID, parentInvoiceHeaderID, consolidateLayout2, lineTypeFilter, language,
				loadCostReportLines, false);
	}

	/**
	 * The lines of one invoice, or of all children of a consolidated invoice, for the printed
	 * invoice: a negative type filter leaves that line type out, a positive one keeps only it. The
	 * consolidated layout 2 orders by line code, otherwise by invoice and line number; the last
	 * flag orders the children by delivery customer first.
	 */
	public ArrayList<InvoiceLine> getAllInvoiceLinesForStralforsExport(long invoiceHeaderID, long parentInvoiceHeaderID, boolean consolidateLayout2,
			int lineTypeFilter, Language language, boolean loadCostReportLines, boolean orderByDeliveryCustomer) throws ServerArchipelException {
		// Consolidated layout 2 takes precedence; otherwise delivery customer order when asked,
		// else invoice and line number.
		String order = consolidateLayout2 ? "IL.CODE, IL.INVOICEHEADER_ID, IL.LINENUMBER"
				: orderByDeliveryCustomer ? "(select DELTOCUSTOMER_LINK_ID from INVOICEHEADER H where H.INVOICEHEADER_ID = IL.INVOICEHEADER_ID), IL.LINENUMBER"
						: "IL.INVOICEHEADER_ID, IL.LINENUMBER";
		ArrayList<InvoiceLine> lines = readLines(headerFilter(invoiceHeaderID, parentInvoiceHeaderID, lineTypeFilter) + " order by " + order,
				invoiceHeaderID, invoiceHeaderID, parentInvoiceHeaderID, parentInvoiceHeaderID);
		for (InvoiceLine line : lines) {
			// Costs one query per line when asked.
			if (loadCostReportLines) {
				line.setAllCostCenterReportLines(getCostCenterReportLines(line.getID()));
			}
		}
		return lines;
	}

	/** @return the weekly cost center split of the invoice's (or consolidated children's) lines, each with its line */
	public ArrayList<CostCenterReport> getAllInvoiceLinesForStralforsExportCostReport(long invoiceHeaderID, long parentInvoiceHeaderID, Language language)
			throws ServerArchipelException {
		ArrayList<CostCenterReport> result = new ArrayList<>();
		// Tax lines are left out, report rows are loaded and children come by delivery customer;
		// each report row gets its line set on it.
		for (InvoiceLine line : getAllInvoiceLinesForStralforsExport(invoiceHeaderID, parentInvoiceHeaderID, false, -TAX_LINE_TYPE, language, true, true)) {
			for (CostCenterReport ccr : line.getAllCostCenterReportLines()) {
				ccr.setInvoiceLine(line);
				result.add(ccr);
			}
		}
		return result;
	}

	/** @return the rent lines (type 1) already invoiced to the customer in the week of the date, summed per product and size */
	public ArrayList<InvoiceLineProduct> getCummulatedInvoiceLineInfo(long customerID, Date date) throws ServerArchipelException {
		Date first = obvatia.util.ABSDateUtils.getDateFirstDayOfWeek(date);
		Date last = obvatia.util.ABSDateUtils.getDateLastDayOfWeek(date);
		// The rows carry no line ID, only the product, the size and the summed billed plus
		// adjusted quantity. The week runs from ABSDateUtils's first to last day of the date's
		// week.
		return BillingSql.list("select ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, sum(IL.BILLEDQTY + IL.ADJUSTMENTBILLEDQTY) from INVOICELINE IL "
				+ "join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "
				+ "join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
				+ "where IH.DELTOCUSTOMER_LINK_ID = ? and IH.INVOICEDATE between ? and ? and ILT.TYPE = 1 "
				+ "group by ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID", rs -> {
					InvoiceLineProduct ilp = new InvoiceLineProduct();
					ilp.setProduct(new Product(rs.getLong(1)));
					ilp.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
					ilp.setBilledQty(rs.getDouble(3));
					return ilp;
				}, customerID, first, last);
	}

	/**
	 * @return the quantity delivered of the product already billed on wash lines (type 2) of the
	 *         customer's earlier invoices in the same week; sub type 1 are the customer-owned
	 *         (COG) wash lines and 0 the others
	 */
	public double sumOfDeliveredQtysForGarmentWash(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date invoiceDate,
			int cogSubType) throws ServerArchipelException {
		// The window runs from the first day of the week to one day before the invoice date, so
		// the invoice's own day is left out and an invoice on the first day finds nothing.
		return BillingSql.doubleValue("select sum(ILP.DELIVEREDQTY) from INVOICELINE IL join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
				+ "join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
				+ "where IH.DELTOCUSTOMER_LINK_ID = ? and ILP.PRODUCT_LINK_ID = ? and ILP.SIZEDEFINITION_LINK_ID = ? and ILP.FINISHINGMETHOD_ID = ? "
				+ "and ILT.TYPE = 2 and IL.INVOICELINESUBTYPE = ? and IH.INVOICEDATE between ? and ?", customerID, productID, sizeDefinitionID,
				finishingMethodID, cogSubType, obvatia.util.ABSDateUtils.getDateFirstDayOfWeek(invoiceDate),
				new Date(invoiceDate.getTime() - 24L * 3600 * 1000));
	}

	/** @return whether an image care line (type 11) was invoiced for the product between the dates */
	public boolean isPlpcAlreadyInvoicedForImageCareInSameWeek(Date minDate, Date maxDate, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException {
		// Both dates are inclusive.
		return BillingSql.exists("select 1 from INVOICELINE IL join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
				+ "join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
				+ "where IH.DELTOCUSTOMER_LINK_ID = ? and ILP.PRODUCT_LINK_ID = ? and ILP.SIZEDEFINITION_LINK_ID = ? and ILP.FINISHINGMETHOD_ID = ? "
				+ "and ILT.TYPE = 11 and IH.INVOICEDATE between ? and ?", customerID, productID, sizeDefinitionID, finishingMethodID, minDate, maxDate);
	}

	/**
	 * @return the rent quantity billed to the customer for the product, size and finishing method on invoices of this week dated from
	 *         day startDayOfWeek to endDayOfWeek (1 Monday); with onlyGenerated only on invoices not finalized yet
	 */
	public int getBilledAmountRentGenerated(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int startDayOfWeek,
			int endDayOfWeek, boolean onlyGenerated) throws ServerArchipelException {
		// The week is taken from today's date, not from an invoice date. Example: days 1 to 5
		// cover this week's Monday to Friday. The sum is cast to int.
		java.time.LocalDate monday = java.time.LocalDate.now().with(java.time.DayOfWeek.MONDAY);
		return (int) BillingSql.longValue("select sum(IL.BILLEDQTY) from INVOICELINE IL join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
				+ "join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID where IH.DELTOCUSTOMER_LINK_ID = ? and IL.INVOICELINETYPE_ID = 1 "
				+ "and ILP.PRODUCT_ID = ? and ILP.SIZEDEFINITION_ID = ? and ILP.FINISHINGMETHOD_ID = ? and IH.INVOICEDATE between ? and ? "
				+ "and (? = 'N' or IH.STATUS_ID = (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'IN' and S.CODE = '1'))", customerID, productID,
				sizeDefinitionID, finishingMethodID, Date.valueOf(monday.plusDays(startDayOfWeek - 1L)), Date.valueOf(monday.plusDays(endDayOfWeek - 1L)),
				onlyGenerated);
	}

	/** @return per down payment of the customer invoiced but not credited yet: its line ID, the invoiced amount, code and description */
	public List<Object[]> getDownPaymentLinesToCredit(long customerID) throws ServerArchipelException {
		// A down payment counts as pending while its CREDITINVOICELINE_ID is NULL; each row holds
		// a Long ID, a Double amount and the code and description as Strings.
		return BillingSql.list("select CDPIL.CUSTOMERDOWNPAYMENTINVLINE_ID, IL.AMOUNT, IL.CODE, IL.DESCRIPTION from CUSTOMERDOWNPAYMENTINVLINE CDPIL "
				+ "join INVOICELINE IL on IL.INVOICELINE_ID = CDPIL.INVOICELINE_ID join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "
				+ "where IH.DELTOCUSTOMER_LINK_ID = ? and CDPIL.CREDITINVOICELINE_ID is null", rs -> new Object[] { rs.getLong(1), rs.getDouble(2),
						rs.getString(3), rs.getString(4) }, customerID);
	}

	// ---------------------------------------------------------------- CSV appendix exports

	/** Rows (line number, code, description, billed quantity, price, amount) of the lines of the invoice, in line order. */
	public List<Object[]> getLinesForCSVExport(long invoiceHeaderID) throws ServerArchipelException {
		return BillingSql.list("select IL.LINENUMBER, IL.CODE, IL.DESCRIPTION, IL.BILLEDQTY, IL.PRICE, IL.AMOUNT from INVOICELINE IL "
				+ "where IL.INVOICEHEADER_ID = ? order by IL.LINENUMBER", rs -> new Object[] { rs.getInt(1), rs.getString(2), rs.getString(3),
						rs.getDouble(4), rs.getDouble(5), rs.getDouble(6) }, invoiceHeaderID);
	}

	/** Rows (client number, client name, room number, code, description, billed quantity, price, amount) of a client invoice. */
	public List<Object[]> getClientLinesForCSVExport(long invoiceHeaderID) throws ServerArchipelException {
		// The outer join to CLIENT keeps lines without a client, whose number getLong reads as 0.
		return BillingSql.list("select CL.CLIENTNUMBER, IHC.NAME, IHC.ROOMNUMBER, IL.CODE, IL.DESCRIPTION, IL.BILLEDQTY, IL.PRICE, IL.AMOUNT "
				+ "  from INVOICELINE IL join INVOICEHEADERCLIENT IHC on IHC.INVOICEHEADER_ID = IL.INVOICEHEADER_ID "
				+ "  left outer join CLIENT CL on CL.CLIENT_ID = IHC.CLIENT_LINK_ID "
				+ " where IL.INVOICEHEADER_ID = ? order by IL.LINENUMBER", rs -> new Object[] { rs.getLong(1), rs.getString(2), rs.getString(3),
						rs.getString(4), rs.getString(5), rs.getDouble(6), rs.getDouble(7), rs.getDouble(8) }, invoiceHeaderID);
	}

	/** Rows (wearer number, wearer name, locker, code, description, delivered quantity, amount) of the wearer lines of the invoice. */
	public List<Object[]> getWearerLinesForCSVExport(long invoiceHeaderID) throws ServerArchipelException {
		// Only lines with a wearer employment, ordered by wearer number and then line number.
		return BillingSql.list("select ILP.WEARERNUMBER, ILP.WEARERNAME, ILP.WEARERLOCKER, IL.CODE, IL.DESCRIPTION, ILP.DELIVEREDQTY, IL.AMOUNT "
				+ "  from INVOICELINE IL join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
				+ " where IL.INVOICEHEADER_ID = ? and ILP.WEAREREMPLOYMENT_LINK_ID is not null "
				+ " order by ILP.WEARERNUMBER, IL.LINENUMBER", rs -> new Object[] { rs.getString(1), rs.getString(2), rs.getString(3),
						rs.getString(4), rs.getString(5), rs.getDouble(6), rs.getDouble(7) }, invoiceHeaderID);
	}

	/** Rows (client number, client name, room number, amount) of the client invoices made under the invoice, per client. */
	public List<Object[]> getClientWashCostsForCSVExport(long invoiceHeaderID) throws ServerArchipelException {
		// Covers the child invoices of the parent, leaving out the parent itself, with amounts
		// summed per client.
		return BillingSql.list("select CL.CLIENTNUMBER, IHC.NAME, IHC.ROOMNUMBER, sum(IL.AMOUNT) "
				+ "  from INVOICEHEADER IH join INVOICEHEADERCLIENT IHC on IHC.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
				+ "  left outer join CLIENT CL on CL.CLIENT_ID = IHC.CLIENT_LINK_ID "
				+ "  join INVOICELINE IL on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID "
				+ " where IH.PARENTINVOICEHEADER_ID = ? and IH.INVOICEHEADER_ID <> IH.PARENTINVOICEHEADER_ID "
				+ " group by CL.CLIENTNUMBER, IHC.NAME, IHC.ROOMNUMBER order by CL.CLIENTNUMBER", rs -> new Object[] { rs.getLong(1),
						rs.getString(2), rs.getString(3), rs.getDouble(4) }, invoiceHeaderID);
	}

	// ---------------------------------------------------------------- route assistant

	/** The lines of the invoices of the route control, by invoice and line number. */
	public List<InvoiceLine> getInvoiceLinesByRouteControlForRA(long routeControlID, long languageID) throws ServerArchipelException {
		// All lines are loaded fully, sub rows included, in a single readLines call.
		return readLines("where IL.INVOICEHEADER_ID in (select IH.INVOICEHEADER_ID from INVOICEHEADER IH where IH.ROUTECONTROL_ID = ?)"
				+ " order by IL.INVOICEHEADER_ID, IL.LINENUMBER", routeControlID);
	}

	/** The loss charge lines of the invoices with the wearer inventory each charges for. */
	public List<DTOWearerInventoryForInvoiceLine> getWearerInventoryIDForInvoiceLineTypeLoss(List<Long> invoiceHeaderIDs) throws ServerArchipelException {
		// A null or empty list returns at once, since an empty in list would not be valid SQL.
		if (invoiceHeaderIDs == null || invoiceHeaderIDs.isEmpty()) {
			return new ArrayList<>();
		}
		return BillingSql.list("select WI.WEARERINVENTORY_ID, IL.INVOICEHEADER_ID, IL.INVOICELINE_ID from INVOICELINE IL"
				+ " join WEARERINVENTORY WI on WI.LOSSCHARGEINVOICELINE_ID = IL.INVOICELINE_ID"
				+ " where IL.INVOICELINETYPE_ID = ? and IL.INVOICEHEADER_ID in (" + BillingSql.marks(invoiceHeaderIDs) + ")", rs -> {
					DTOWearerInventoryForInvoiceLine dto = new DTOWearerInventoryForInvoiceLine();
					dto.setWearerInventoryID(rs.getLong(1));
					dto.setInvoiceHeaderID(rs.getLong(2));
					dto.setInvoiceLineID(rs.getLong(3));
					return dto;
				}, BillingSql.params(invoiceHeaderIDs, LOSS_LINE_TYPE));
	}

	/** Invoice line type of loss charges. */
	private static final int LOSS_LINE_TYPE = 9;

	/**
	 * The special charge lines charged as a percentage on invoices that have loss charges: line ID
	 * to invoice header ID.
	 */
	public Map<Long, Long> getInvoiceLineIDsWithSpecialChargeLinePercForLoss(List<Long> invoiceHeaderIDs) throws ServerArchipelException {
		Map<Long, Long> result = new HashMap<>();
		if (invoiceHeaderIDs == null || invoiceHeaderIDs.isEmpty()) {
			return result;
		}
		// Percentage-based special charge lines on invoices that have at least one loss line; the
		// map goes from line ID to header ID and has no order.
		for (long[] row : BillingSql.list("select IL.INVOICELINE_ID, IL.INVOICEHEADER_ID from INVOICELINE IL join INVOICELINEVARIOUS ILV on ILV.INVOICELINE_ID = IL.INVOICELINE_ID"
				+ " where ILV.SPECIALCHARGE_ID is not null and ILV.PERCENTAGE <> 0"
				+ " and exists (select 1 from INVOICELINE L where L.INVOICEHEADER_ID = IL.INVOICEHEADER_ID and L.INVOICELINETYPE_ID = ?)"
				+ " and IL.INVOICEHEADER_ID in (" + BillingSql.marks(invoiceHeaderIDs) + ")", rs -> new long[] { rs.getLong(1), rs.getLong(2) },
				BillingSql.params(invoiceHeaderIDs, LOSS_LINE_TYPE))) {
			result.put(row[0], row[1]);
		}
		return result;
	}

	/** The special charge code of each special charge line of the invoices. */
	public List<DTOSpecialChargeCodeForInvoiceLine> getSpecialChargeCodesForInvoiceHeaderList(List<Long> invoiceHeaderIDs) throws ServerArchipelException {
		if (invoiceHeaderIDs == null || invoiceHeaderIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// The inner joins keep only lines whose various row names a special charge.
		return BillingSql.list("select IL.INVOICEHEADER_ID, IL.INVOICELINE_ID, SC.CODE from INVOICELINE IL join INVOICELINEVARIOUS ILV on ILV.INVOICELINE_ID = IL.INVOICELINE_ID"
				+ " join SPECIALCHARGE SC on SC.SPECIALCHARGE_ID = ILV.SPECIALCHARGE_ID where IL.INVOICEHEADER_ID in (" + BillingSql.marks(invoiceHeaderIDs) + ")", rs -> {
					DTOSpecialChargeCodeForInvoiceLine dto = new DTOSpecialChargeCodeForInvoiceLine();
					dto.setInvoiceHeaderID(rs.getLong(1));
					dto.setInvoiceLineID(rs.getLong(2));
					dto.setSpecialChargeCode(rs.getString(3));
					return dto;
				}, invoiceHeaderIDs.toArray());
	}

	/** The extra information (taxes, price list) of the lines of the invoice. */
	public List<InvoiceLineExtraInfo> getInvoiceLineExtraInfoListForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException {
		return BillingSql.list("select E.INVOICELINE_ID, E.GENERALPRICELIST_ID, E.PRICELISTTYPE, E.TOTALTAX, E.TOTALTAXPERCENTAGE from INVOICELINEEXTRAINFO E"
				+ " join INVOICELINE IL on IL.INVOICELINE_ID = E.INVOICELINE_ID where IL.INVOICEHEADER_ID = ?", rs -> {
					// Each info object is keyed by its line's ID.
					InvoiceLineExtraInfo info = new InvoiceLineExtraInfo(rs.getLong(1));
					info.setGeneralPriceListId(rs.getLong(2));
					info.setPriceListType(rs.getInt(3));
					info.setTotalTax(rs.getDouble(4));
					info.setTotalTaxPercentage(rs.getDouble(5));
					return info;
				}, invoiceHeaderID);
	}
}
