/*
 * Maps EMBLEMHISTORY rows to EmblemHistory objects; each row is an emblem charge tied to a
 * customer, a product, a wearer employment and an invoicing business unit. readRow and bindRow
 * hold the 28-column order shared by the CREATE, STORE, LOAD and REMOVE statements. For billing,
 * the class reads lines still uninvoiced, meaning INVOICEHEADER_ID is null or 0, and then stamps
 * them with an invoice header, either line by line or for every line of a set of garment sales
 * history records. The export method reads invoiced lines from V_EMBLEMHISTORY in one language and
 * attaches header details fetched through PDInvoiceHeader, one lookup per invoice.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.scan.VEmblemHistory;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.billing.PDInvoiceHeader;
import java.util.List;

@Repository
public class PDEmblemHistory extends PersistenceDelegate<EmblemHistory> {

	/**
	 * The column order fixes the indexes of readRow and bindRow and the SET order of STORE.
	 * Several reference columns end in _LINK_ID, which getDBColumnByProperty checks for.
	 */
	private static final String COLUMNS = "DISTRIBUTIONPOINT_LINK_ID, GARMENTSALESHISTORY_ID, CUSTOMER_LINK_ID, PRODUCT_LINK_ID, CURRENCY_ID, ISSUEDAY, EMBLEMCHARGE, EMBLEMPRODUCT_ID, EMBLEMTEMPLATELINE_ID, EMBLEMTYPE, INVOICEHEADER_ID, ISSUEDATE, ISSUEHISTORY_ID, PRIMARYID, QUANTITY, REASONCODE_ID, SIZEDEFINITION_LINK_ID, STATUS, STOCKROOM_ID, UNIQUEITEM_LINK_ID, WEAREREMPLOYMENT_LINK_ID, ISSUEWEEK, ISSUEYEAR, BUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, WORKSTATIONCODE, SYSTEMUSER_ID, TIMESTAMP";

	public PDEmblemHistory() {
		// 29 placeholders: the new EMBLEMHISTORY_ID plus the 28 columns.
		CREATE = "insert into EMBLEMHISTORY (EMBLEMHISTORY_ID, " + COLUMNS + ") values (" + getParams(29) + ")";
		// bindRow from 1 ends at 29, the marker of the WHERE key.
		STORE = "update EMBLEMHISTORY set DISTRIBUTIONPOINT_LINK_ID = ?, GARMENTSALESHISTORY_ID = ?, CUSTOMER_LINK_ID = ?, PRODUCT_LINK_ID = ?, CURRENCY_ID = ?, ISSUEDAY = ?, EMBLEMCHARGE = ?, EMBLEMPRODUCT_ID = ?, EMBLEMTEMPLATELINE_ID = ?, EMBLEMTYPE = ?, INVOICEHEADER_ID = ?, ISSUEDATE = ?, ISSUEHISTORY_ID = ?, PRIMARYID = ?, QUANTITY = ?, REASONCODE_ID = ?, SIZEDEFINITION_LINK_ID = ?, STATUS = ?, STOCKROOM_ID = ?, UNIQUEITEM_LINK_ID = ?, WEAREREMPLOYMENT_LINK_ID = ?, ISSUEWEEK = ?, ISSUEYEAR = ?, BUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, WORKSTATIONCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMHISTORY_ID = ?";
		LOAD = "select " + COLUMNS + " from EMBLEMHISTORY where EMBLEMHISTORY_ID = ?";
		REMOVE = "delete from EMBLEMHISTORY where EMBLEMHISTORY_ID = ?";
	}

	@Override
	public ArrayList<EmblemHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<EmblemHistory> list = new ArrayList<>();
		try {
			// 0 = 0 lets a criteria clause follow with " and "; the ID is column 1, so readRow
			// starts at 2.
			String sqlStatement = "select EMBLEMHISTORY_ID, " + COLUMNS + " from EMBLEMHISTORY where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by EMBLEMHISTORY_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				EmblemHistory obj = new EmblemHistory(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Statement resources are closed; the Transaction connection is not.
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The bare id maps to the key; it lacks the ".id" suffix and would otherwise give ID.
		if ("id".equals(property)) {
			return "EMBLEMHISTORY_ID";
		}
		// "customer.id" and the like name the reference column, CUSTOMER_LINK_ID where the table has a link column, else CUSTOMER_ID
		if (property.endsWith(".id")) {
			String ref = property.substring(0, property.length() - 3).toUpperCase();
			// The column list is wrapped in ", " and "," so the first and last columns also match
			// and only a whole name counts. For example, customer.id finds ", CUSTOMER_LINK_ID,"
			// and gives CUSTOMER_LINK_ID, while currency.id finds no CURRENCY_LINK_ID and gives
			// CURRENCY_ID.
			return (", " + COLUMNS + ",").contains(", " + ref + "_LINK_ID,") ? ref + "_LINK_ID" : ref + "_ID";
		}
		// Plain properties map by upper-casing, e.g. status to STATUS.
		return property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmblemHistory obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// No row for the ID raises an SQLException.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, EmblemHistory obj, int idx) throws SQLException {
		// Every reference is built from getLong, so a NULL reference column reads as ID 0 rather
		// than null.
		obj.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
		obj.setGarmentSalesHistory(new GarmentSalesHistory(rs.getLong(idx++)));
		obj.setCustomer(new Customer(rs.getLong(idx++)));
		obj.setProduct(new Product(rs.getLong(idx++)));
		obj.setCurrency(new Currency(rs.getLong(idx++)));
		obj.setDay(rs.getInt(idx++));
		obj.setEmblemCharge(rs.getDouble(idx++));
		obj.setEmblemProduct(new EmblemProduct(rs.getLong(idx++)));
		obj.setEmblemTemplateLine(new EmblemTemplateLine(rs.getLong(idx++)));
		obj.setEmblemType(rs.getInt(idx++));
		// A NULL INVOICEHEADER_ID is read as 0, matching the coalesce(..., 0) = 0 test that
		// getLinesToInvoice uses for uninvoiced lines.
		obj.setInvoiceHeaderID(rs.getLong(idx++));
		obj.setIssueDate(rs.getDate(idx++));
		obj.setIssueHistory(new IssueHistory(rs.getLong(idx++)));
		obj.setPrimaryID(rs.getString(idx++));
		obj.setQuantity(rs.getLong(idx++));
		obj.setReasonCode(new ReasonCode(rs.getLong(idx++)));
		obj.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		obj.setStatus(rs.getInt(idx++));
		obj.setStockRoom(new StockRoom(rs.getLong(idx++)));
		obj.setUniqueItemID(rs.getLong(idx++));
		obj.setWearerEmployment(new WearerEmployment(rs.getLong(idx++)));
		obj.setWeek(rs.getInt(idx++));
		obj.setYear(rs.getInt(idx++));
		obj.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setInvoicedBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setWorkstationCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Null references bind SQL NULL via setObject with Types.NUMERIC, while plain numbers such as
	 * INVOICEHEADER_ID and UNIQUEITEM_LINK_ID go through setLong and are always written as
	 * numbers. TIMESTAMP is always now.
	 */
	private int bindRow(PreparedStatement stmt, EmblemHistory obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getDistributionPoint() != null ? (Object) obj.getDistributionPoint().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getGarmentSalesHistory() != null ? (Object) obj.getGarmentSalesHistory().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getCustomer() != null ? (Object) obj.getCustomer().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getProduct() != null ? (Object) obj.getProduct().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getCurrency() != null ? (Object) obj.getCurrency().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getDay());
		stmt.setDouble(idx++, obj.getEmblemCharge());
		stmt.setObject(idx++, obj.getEmblemProduct() != null ? (Object) obj.getEmblemProduct().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getEmblemTemplateLine() != null ? (Object) obj.getEmblemTemplateLine().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getEmblemType());
		stmt.setLong(idx++, obj.getInvoiceHeaderID());
		stmt.setDate(idx++, obj.getIssueDate());
		stmt.setObject(idx++, obj.getIssueHistory() != null ? (Object) obj.getIssueHistory().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.getPrimaryID());
		stmt.setLong(idx++, obj.getQuantity());
		stmt.setObject(idx++, obj.getReasonCode() != null ? (Object) obj.getReasonCode().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSizeDefinition() != null ? (Object) obj.getSizeDefinition().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getStatus());
		stmt.setObject(idx++, obj.getStockRoom() != null ? (Object) obj.getStockRoom().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, obj.getUniqueItemID());
		stmt.setObject(idx++, obj.getWearerEmployment() != null ? (Object) obj.getWearerEmployment().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getWeek());
		stmt.setInt(idx++, obj.getYear());
		stmt.setObject(idx++, obj.getBusinessUnit() != null ? (Object) obj.getBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getInvoicedBusinessUnit() != null ? (Object) obj.getInvoicedBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.getWorkstationCode());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, EmblemHistory obj, long sysUserID) throws Exception {
		// The new key fills marker 1 and is returned; bindRow fills markers 2 to 29.
		long id = getTableNextID(Transaction.getConnection(), "EMBLEMHISTORY");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, EmblemHistory obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the ID does not exist.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Used by the export method to fetch each invoice header's details.
	 */
	private PDInvoiceHeader pdInvoiceHeader;

	/**
	 * Maps a row of EMBLEMHISTORY_ID followed by COLUMNS, as getLinesToInvoice selects it.
	 */
	private EmblemHistory readWithID(ResultSet rs) throws SQLException {
		EmblemHistory eh = new EmblemHistory(rs.getLong(1));
		readRow(rs, eh, 2);
		return eh;
	}

	public ArrayList<EmblemHistory> getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date invoiceDate) throws ServerArchipelException {
		// No start date and no activity filter, so every uninvoiced line up to invoiceDate is
		// returned; a null invoiceBU also drops the business unit filter.
		return getLinesToInvoice(invoiceBU, customer, null, invoiceDate, null);
	}

	/** Emblem lines of the customer not invoiced yet, up to the end date (from the start date when given), for the invoicing unit and activities when given. */
	public ArrayList<EmblemHistory> getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date startDate, Date endDate, ArrayList<CustomerActivities> activities) throws ServerArchipelException {
		// params grows in step with the SQL: each fragment appended below adds its values right
		// after, so marker order and value order stay aligned.
		List<Object> params = new ArrayList<>();
		// The inner joins to PRODUCT and PRODUCTGROUP feed the activity filter, and they also
		// leave out any line whose product has no product group row. Lines linked to a garment
		// sales history are excluded; setLinesToInvoicedForSalesOrder marks those.
		StringBuilder sql = new StringBuilder("select EH.EMBLEMHISTORY_ID, EH." + COLUMNS.replace(", ", ", EH.") + " from EMBLEMHISTORY EH, PRODUCT P, PRODUCTGROUP PG"
				+ " where P.PRODUCT_ID = EH.PRODUCT_LINK_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and EH.CUSTOMER_LINK_ID = ? and EH.ISSUEDATE <= ?"
				+ " and coalesce(EH.INVOICEHEADER_ID, 0) = 0 and EH.GARMENTSALESHISTORY_ID is null");
		// customer must not be null. Its ID binds the first marker and endDate the second, with
		// ISSUEDATE <= endDate inclusive.
		params.add(customer.getID());
		params.add(endDate);
		if (startDate != null) {
			sql.append(" and EH.ISSUEDATE >= ?");
			params.add(startDate);
		}
		if (invoiceBU != null) {
			sql.append(" and EH.INVOICEBUSINESSUNIT_ID = ?");
			params.add(invoiceBU.getID());
		}
		// An empty activity list is treated like null, so no activity filter is applied rather
		// than an in-list that matches nothing.
		if (activities != null && !activities.isEmpty()) {
			sql.append(" and PG.ACTIVITY_ID in (").append(BillingSql.marks(activities)).append(")");
			for (CustomerActivities activity : activities) {
				// One ID is added per activity, so BillingSql.marks must yield as many markers as
				// the list has entries.
				params.add(activity.getActivity().getID());
			}
		}
		// Sorted by the line's business unit, then by ID.
		sql.append(" order by EH.BUSINESSUNIT_ID, EH.EMBLEMHISTORY_ID");
		return BillingSql.list(sql.toString(), this::readWithID, params.toArray());
	}

	public void setLinesToInvoiced(ArrayList<EmblemHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A null list changes nothing.
		if (lines == null) {
			return;
		}
		for (EmblemHistory line : lines) {
			// One update per line by key; the header is set whatever the line's current
			// INVOICEHEADER_ID.
			BillingSql.update("update EMBLEMHISTORY set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMHISTORY_ID = ?",
					invoiceHeader.getID(), getSysUserID(), new Timestamp(System.currentTimeMillis()), line.getID());
		}
	}

	/** Marks the emblem lines of the invoiced sales order lines (garment sales history) as invoiced. */
	public void setLinesToInvoicedForSalesOrder(ArrayList<DTOGarmentSalesHistory> salesLines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (salesLines == null) {
			return;
		}
		for (DTOGarmentSalesHistory sales : salesLines) {
			// Marks every still-uninvoiced emblem line of the sales record. Lines already carrying
			// a header keep it, so a repeated call does not move them to a new invoice.
			BillingSql.update("update EMBLEMHISTORY set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTSALESHISTORY_ID = ? and coalesce(INVOICEHEADER_ID, 0) = 0",
					invoiceHeader.getID(), getSysUserID(), new Timestamp(System.currentTimeMillis()), sales.getID());
		}
	}

	/** The emblem lines of the invoice (or of the invoices under the parent invoice), in the debtor's language, for the Stralfors appendix. */
	public ArrayList getLinesStralforsExport_EmblemHistory(long invoiceHeaderID, long parentHeaderID, Language language) throws ServerArchipelException {
		// A positive parentHeaderID selects the lines of all invoices whose PARENTINVOICEHEADER_ID
		// is that parent; otherwise only invoiceHeaderID is used. The same choice picks the value
		// bound to the first marker.
		ArrayList<VEmblemHistory> lines = BillingSql.list("select V.AMOUNT, V.CUSTOMERNUMBER, V.DEPARTMENTNUMBER, V.DISTRIBPOINTDESC, V.DISTRIBPOINTNUMBER, V.EMBLEMSPECIFICATION,"
				+ " V.EMBLEMTEMPLATECODE, V.EMBLEMTEMPLATEDESC, V.EMBLEMTEMPLATELINEDESC, V.PRODUCTCODE, V.PRODUCTDESC, V.QUANTITY, V.SIZECODE, V.WEARERNAME, V.WEARERNUMBER,"
				+ " V.ISSUEYEAR, V.ISSUEWEEK, V.DEPARTMENTDESC, V.INVOICEHEADER_ID from V_EMBLEMHISTORY V where "
				+ (parentHeaderID > 0 ? "V.INVOICEHEADER_ID in (select H.INVOICEHEADER_ID from INVOICEHEADER H where H.PARENTINVOICEHEADER_ID = ?)" : "V.INVOICEHEADER_ID = ?")
				+ " and V.LANGUAGE_ID = ? order by V.INVOICEHEADER_ID", rs -> {
					// Column 19, INVOICEHEADER_ID, goes into the row's ID; columns 1 to 18 are
					// read in order through i.
					VEmblemHistory v = new VEmblemHistory(rs.getLong(19));
					int i = 1;
					v.setAmount(rs.getDouble(i++));
					v.setCustomerNumber(rs.getLong(i++));
					v.setDepartmentNumber(rs.getLong(i++));
					v.setDistribPointDesc(rs.getString(i++));
					v.setDistribPointNumber(rs.getLong(i++));
					v.setEmblemSpecification(rs.getLong(i++));
					v.setEmblemTemplateCode(rs.getString(i++));
					v.setEmblemTemplateDesc(rs.getString(i++));
					v.setEmblemTemplateLineDesc(rs.getString(i++));
					v.setProductCode(rs.getString(i++));
					v.setProductDesc(rs.getString(i++));
					v.setQuantity(rs.getInt(i++));
					v.setSizeCode(rs.getString(i++));
					v.setWearerName(rs.getString(i++));
					v.setWearerNumber(rs.getLong(i++));
					v.setYear(rs.getInt(i++));
					v.setWeek(rs.getInt(i++));
					v.setDepartmentDesc(rs.getString(i));
					return v;
				}, parentHeaderID > 0 ? parentHeaderID : invoiceHeaderID, language.getID());
		// the row's ID carries its invoice header until the header itself is attached; rows come ordered by header
		InvoiceHeader header = null;
		// -1 forces a lookup on the first row.
		long headerID = -1;
		for (VEmblemHistory v : lines) {
			// Rows come ordered by header, so one lookup serves each run of equal IDs; for
			// example, headers 5, 5, 7 need two lookups.
			if (v.getID() != headerID) {
				headerID = v.getID();
				header = pdInvoiceHeader.getInvoiceHeaderInfoForStralfors(headerID, language);
			}
			v.setInvoiceHeader(header);
			// Every returned row ends with ID -1 and its header in invoiceHeader, so callers read
			// the invoice from there.
			v.setID(-1);
		}
		return lines;
	}
}
