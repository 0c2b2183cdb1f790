/*
 * Stores and queries client delivery note lines, one row per product, size and finishing method on
 * a note. Each row carries scanned and counted in/out quantities, a price and invoicing links.
 * Single-row writes use the statements set in the constructor, which the PersistenceDelegate base
 * prepares for create, store and loadInfo. Quantity bookings go through updateLine, which either
 * adds to an existing line in one update or creates the line; scan bookings reach it through
 * updateCDNLineAndLineScan. Invoicing queries join the note through NOT_INVOICED and read its
 * client, date and number with readWithNote, and setLinesToInvoiced writes the invoice line and
 * price back.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The product lines of client delivery notes (parent column CLIENTDELIVERINOTE_ID) with their scanned and counted quantities.
 */
@Repository
public class PDClientDeliveryNoteLine extends PersistenceDelegate<ClientDeliveryNoteLine> {

	public PDClientDeliveryNoteLine() {
		// create binds and readDataIntoObject reads these 19 columns in this order. NOT_INVOICED
		// repeats them in the same order, which lets readWithNote find the note columns after
		// them.
		TABLE_FIELDS = "CLIENTDELIVERYNOTELINE_ID, CLIENTDELIVERINOTE_ID, COSTCENTER_ID, FINISHINGMETHOD_ID, INVOICELINE_ID, NODEPARTMENTBUDGET, ORIGIN, PRICE, PRICEONDELNOTE, PRODUCT_LINK_ID, QTYCOUNTEDIN, QTYCOUNTEDOUT, QTYSCANNEDIN, QTYSCANNEDOUT, SELFPAYMENT, SIZEDEFINITION_LINK_ID, INVOICEBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into CLIENTDELIVERYNOTELINE (" + TABLE_FIELDS + ") values (" + getParams(19) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = ?";
		STORE = "update CLIENTDELIVERYNOTELINE set CLIENTDELIVERINOTE_ID = ?, COSTCENTER_ID = ?, FINISHINGMETHOD_ID = ?, INVOICELINE_ID = ?, NODEPARTMENTBUDGET = ?, ORIGIN = ?, PRICE = ?, PRICEONDELNOTE = ?, PRODUCT_LINK_ID = ?, QTYCOUNTEDIN = ?, QTYCOUNTEDOUT = ?, QTYSCANNEDIN = ?, QTYSCANNEDOUT = ?, SELFPAYMENT = ?, SIZEDEFINITION_LINK_ID = ?, INVOICEBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTELINE_ID = ?";
		REMOVE = "delete from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = ?";
		TABLENAME = "CLIENTDELIVERYNOTELINE";
		// Selects the update stamp of one line and locks the row (for update).
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTELINE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ClientDeliveryNoteLine obj, long sysUserID) throws Exception {
		// The ID is set on obj first, so the returned value and the object agree.
		obj.setID(getTableNextID(Transaction.getConnection(), "CLIENTDELIVERYNOTELINE"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getClientDeliveryNote()), PDRowSupport.id(obj.getCostCenter()), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getInvoiceLine()), obj.isNoDepartmentBudget(), obj.getOrigin(), obj.getPrice(), obj.getPriceOnDelNote(), PDRowSupport.id(obj.getProduct()), obj.getQtyCountedIn(), obj.getQtyCountedOut(), obj.getQtyScannedIn(), obj.getQtyScannedOut(), obj.getSelfPayment(), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getInvoiceBusinessUnit()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ClientDeliveryNoteLine obj, long sysUserID) throws Exception {
		// Binds the same values as create without the leading ID, which goes last to fill the
		// where clause.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getClientDeliveryNote()), PDRowSupport.id(obj.getCostCenter()), PDRowSupport.id(obj.getFinishingMethod()), PDRowSupport.id(obj.getInvoiceLine()), obj.isNoDepartmentBudget(), obj.getOrigin(), obj.getPrice(), obj.getPriceOnDelNote(), PDRowSupport.id(obj.getProduct()), obj.getQtyCountedIn(), obj.getQtyCountedOut(), obj.getQtyScannedIn(), obj.getQtyScannedOut(), obj.getSelfPayment(), PDRowSupport.id(obj.getSizeDefinition()), PDRowSupport.id(obj.getInvoiceBusinessUnit()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientDeliveryNoteLine obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ClientDeliveryNoteLine obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setClientDeliveryNote(PDRowSupport.ref(rs, idx++, ClientDeliveryNote::new));
		obj.setCostCenter(PDRowSupport.ref(rs, idx++, CostCenter::new));
		obj.setFinishingMethod(PDRowSupport.ref(rs, idx++, FinishingMethod::new));
		obj.setInvoiceLine(PDRowSupport.ref(rs, idx++, InvoiceLine::new));
		// Only "Y" reads as true; any other value, including NULL, reads as false.
		obj.setNoDepartmentBudget("Y".equals(rs.getString(idx++)));
		obj.setOrigin(rs.getInt(idx++));
		// wasNull keeps a SQL NULL price as a null price, which getNotInvoicedLinesForCappedClient
		// relies on; PRICEONDELNOTE on the next line turns NULL into 0 through getDouble.
		double price = rs.getDouble(idx++);
		obj.setPrice(rs.wasNull() ? null : price);
		obj.setPriceOnDelNote(rs.getDouble(idx++));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setQtyCountedIn(rs.getInt(idx++));
		obj.setQtyCountedOut(rs.getInt(idx++));
		obj.setQtyScannedIn(rs.getInt(idx++));
		obj.setQtyScannedOut(rs.getInt(idx++));
		obj.setSelfPayment(rs.getInt(idx++));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setInvoiceBusinessUnit(PDRowSupport.ref(rs, idx++, BusinessUnit::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Joins each line to its note and appends three note columns (client, delivery date, note
	 * number) after the line columns. It filters nothing by itself; each caller adds its own where
	 * clause.
	 */
	private static final String NOT_INVOICED = "select " + "CDNL.CLIENTDELIVERYNOTELINE_ID, CDNL.CLIENTDELIVERINOTE_ID, CDNL.COSTCENTER_ID, CDNL.FINISHINGMETHOD_ID,"
			+ " CDNL.INVOICELINE_ID, CDNL.NODEPARTMENTBUDGET, CDNL.ORIGIN, CDNL.PRICE, CDNL.PRICEONDELNOTE, CDNL.PRODUCT_LINK_ID, CDNL.QTYCOUNTEDIN,"
			+ " CDNL.QTYCOUNTEDOUT, CDNL.QTYSCANNEDIN, CDNL.QTYSCANNEDOUT, CDNL.SELFPAYMENT, CDNL.SIZEDEFINITION_LINK_ID, CDNL.INVOICEBUSINESSUNIT_ID,"
			+ " CDNL.SYSTEMUSER_ID, CDNL.TIMESTAMP, CDN.CLIENT_LINK_ID, CDN.DELIVERYDATE, CDN.CLIENTDELIVERYNOTENUMBER"
			+ " from CLIENTDELIVERYNOTELINE CDNL join CLIENTDELIVERYNOTE CDN on CDN.CLIENTDELIVERYNOTE_ID = CDNL.CLIENTDELIVERINOTE_ID";

	public ArrayList<ClientDeliveryNoteLine> loadAll(long clientDeliveryNoteID) throws ServerArchipelException {
		return loadAll(clientDeliveryNoteID, true);
	}

	public void remove(ClientDeliveryNoteLine line) throws ServerArchipelException {
		remove(line.getID());
	}

	/**
	 * The lines of the note; withEmptyLines false leaves out lines without any quantity.
	 */
	public ArrayList<ClientDeliveryNoteLine> loadAll(long clientDeliveryNoteID, boolean withEmptyLines) throws ServerArchipelException {
		// With withEmptyLines false, a line is kept when its four quantities sum to non-zero: a
		// line with 2 scanned in and nothing else stays, and a line with all zeros is dropped.
		return BillingSql.list("select " + TABLE_FIELDS + " from CLIENTDELIVERYNOTELINE where CLIENTDELIVERINOTE_ID = ?"
				+ (withEmptyLines ? "" : " and QTYSCANNEDIN + QTYCOUNTEDIN + QTYSCANNEDOUT + QTYCOUNTEDOUT <> 0")
				+ " order by CLIENTDELIVERYNOTELINE_ID", this::read, clientDeliveryNoteID);
	}

	/**
	 * Creates the new lines (no ID yet) and stores the others, all under the note.
	 */
	public void storeAll(long clientDeliveryNoteID, List<ClientDeliveryNoteLine> lines) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		for (ClientDeliveryNoteLine line : lines) {
			// Every line is pointed at the given note before writing, so a line taken from another
			// note is stored under this one.
			line.setClientDeliveryNote(new ClientDeliveryNote(clientDeliveryNoteID));
			// An ID above zero means the row exists and is updated; any other ID leads to an
			// insert, which is what happens to the lines built by
			// addClientDeliveryNoteLinesForCounting.
			if (line.getID() > 0) {
				store(line);
			} else {
				create(line);
			}
		}
	}

	/** @return the line of the note for product, size and finishing method, -1 when there is none */
	public long getUniqueClientDeliveryNoteLine(long clientDeliveryNoteID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		long id = BillingSql.longValue("select CLIENTDELIVERYNOTELINE_ID from CLIENTDELIVERYNOTELINE where CLIENTDELIVERINOTE_ID = ? and PRODUCT_LINK_ID = ?"
				+ " and SIZEDEFINITION_LINK_ID = ? and FINISHINGMETHOD_ID = ?", clientDeliveryNoteID, productID, sizeDefinitionID, finishingMethodID);
		// Any result not above zero is reported as -1, so callers test id > 0.
		return id > 0 ? id : -1;
	}

	/** The line of the note for product, size and finishing method, or null. */
	public ClientDeliveryNoteLine getClientDeliveryNoteLine(long clientDeliveryNoteID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return BillingSql.first("select " + TABLE_FIELDS + " from CLIENTDELIVERYNOTELINE where CLIENTDELIVERINOTE_ID = ? and PRODUCT_LINK_ID = ?"
				+ " and SIZEDEFINITION_LINK_ID = ? and FINISHINGMETHOD_ID = ?", this::read, clientDeliveryNoteID, productID, sizeDefinitionID, finishingMethodID);
	}

	/**
	 * Adds the quantities to the note's line for product, size and finishing method, creating the
	 * line (with the origin) when there is none.
	 *
	 * @return the ID of the line
	 */
	public long updateLine(long clientDeliveryNoteID, long productID, long sizeDefinitionID, long finishingMethodID, int qtyScannedIn, int qtyCountedIn,
			int qtyScannedOut, int qtyCountedOut) throws ServerArchipelException {
		// For an existing line the quantities are added inside SQL, so the old values need not be
		// read first; a line at 3 scanned in that receives 1 ends at 4.
		long id = getUniqueClientDeliveryNoteLine(clientDeliveryNoteID, productID, sizeDefinitionID, finishingMethodID);
		if (id > 0) {
			BillingSql.update("update CLIENTDELIVERYNOTELINE set QTYSCANNEDIN = QTYSCANNEDIN + ?, QTYCOUNTEDIN = QTYCOUNTEDIN + ?, QTYSCANNEDOUT = QTYSCANNEDOUT + ?,"
					+ " QTYCOUNTEDOUT = QTYCOUNTEDOUT + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTELINE_ID = ?",
					qtyScannedIn, qtyCountedIn, qtyScannedOut, qtyCountedOut, getSysUserID(), PDRowSupport.now(), id);
			return id;
		}
		// When no line exists, a new one is created with only the note, product, size, finishing
		// method and the given quantities set, and create returns its ID.
		ClientDeliveryNoteLine line = new ClientDeliveryNoteLine();
		line.setClientDeliveryNote(new ClientDeliveryNote(clientDeliveryNoteID));
		line.setProduct(new Product(productID));
		line.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		line.setFinishingMethod(new FinishingMethod(finishingMethodID));
		line.setQtyScannedIn(qtyScannedIn);
		line.setQtyCountedIn(qtyCountedIn);
		line.setQtyScannedOut(qtyScannedOut);
		line.setQtyCountedOut(qtyCountedOut);
		return create(line);
	}

	/**
	 * Books one scan of the item on its last open delivery note line (in-scan when scanType is 1,
	 * out-scan otherwise), creating the line when needed.
	 *
	 * @return the line, or null when the item is on no open delivery note
	 */
	public ClientDeliveryNoteLine updateCDNLineAndLineScan(UniqueResidentialItem item, int scanType) throws ServerArchipelException {
		// The open note is the client's note with the highest ID that has no closing date.
		long cdnID = BillingSql.longValue("select max(CDN.CLIENTDELIVERYNOTE_ID) from CLIENTDELIVERYNOTE CDN where CDN.CLIENT_LINK_ID = ? and CDN.CLOSINGDATE is null",
				PDRowSupport.id(item.getClient()));
		// Returns null when the client has no open note or the item is not a
		// UniqueResidentialItemProduct, because only that type carries product, size and finishing
		// method.
		if (cdnID <= 0 || !(item instanceof UniqueResidentialItemProduct)) {
			return null;
		}
		UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) item;
		long lineID = updateLine(cdnID, urip.getProduct().getID(), urip.getSizeDefinition().getID(), urip.getFinishingMethod().getID(),
				scanType == 1 ? 1 : 0, 0, scanType == 1 ? 0 : 1, 0);
		ClientDeliveryNoteLine line = new ClientDeliveryNoteLine(lineID);
		// The line is reloaded so the caller sees the quantities after the addition.
		loadInfo(line);
		return line;
	}

	/**
	 * The lines with items delayed for the client (in-scanned but not out-scanned yet when
	 * onlyOutstanding).
	 */
	public ArrayList<ClientDeliveryNoteLine> getDelayedProducts(long clientID, boolean onlyOutstanding) throws ServerArchipelException {
		// A line qualifies when some scan record was in-scanned on it with DELAYED 'Y';
		// onlyOutstanding also requires that record to have no out-scan line. The oldest delivery
		// dates come first.
		return BillingSql.list(NOT_INVOICED + " where CDN.CLIENT_LINK_ID = ? and exists (select 1 from CLIENTDELNOTELINESCAN S"
				+ " where S.INSCANCLIENTDELNOTELINE_ID = CDNL.CLIENTDELIVERYNOTELINE_ID and S.DELAYED = 'Y'"
				+ (onlyOutstanding ? " and S.OUTSCANCLIENTDELNOTELINE_ID is null" : "") + ") order by CDN.DELIVERYDATE", this::readWithNote, clientID);
	}

	/**
	 * Lines of the batch (and presort number; of the client when clientID > 0) with fewer items
	 * out than in.
	 */
	public ArrayList<ClientDeliveryNoteLine> getMissingProducts(long batchID, long clientID, int presortNumber) throws ServerArchipelException {
		// clientID is bound twice, so a value of 0 or less turns off the client test. A line
		// counts as missing when its out total (scanned plus counted) is below its in total, for
		// example 5 in and 3 out.
		return BillingSql.list(NOT_INVOICED + " where CDN.BATCH_ID = ? and CDN.PRESORTNUMBER = ? and (? <= 0 or CDN.CLIENT_LINK_ID = ?)"
				+ " and CDNL.QTYSCANNEDOUT + CDNL.QTYCOUNTEDOUT < CDNL.QTYSCANNEDIN + CDNL.QTYCOUNTEDIN order by CDN.CLIENTDELIVERYNOTENUMBER",
				this::readWithNote, batchID, presortNumber, clientID, clientID);
	}

	/** The notes (IDs) of the batch and presort number that still miss items. */
	public ArrayList<Long> getIncompleteDeliveryNotes(long batchID, int presortNumber) throws ServerArchipelException {
		// distinct lists each note once, even when several of its lines are short.
		return BillingSql.list("select distinct CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN join CLIENTDELIVERYNOTELINE CDNL"
				+ " on CDNL.CLIENTDELIVERINOTE_ID = CDN.CLIENTDELIVERYNOTE_ID where CDN.BATCH_ID = ? and CDN.PRESORTNUMBER = ?"
				+ " and CDNL.QTYSCANNEDOUT + CDNL.QTYCOUNTEDOUT < CDNL.QTYSCANNEDIN + CDNL.QTYCOUNTEDIN", rs -> rs.getLong(1), batchID, presortNumber);
	}

	/** The counted lines of the batch and presort number not counted out completely. */
	public int countDeliveryNoteLineNotCountedOut(long batchID, int presortNumber) throws ServerArchipelException {
		// Only the counted quantities are compared here; scanned quantities play no part. The
		// count is narrowed to int.
		return (int) BillingSql.longValue("select count(*) from CLIENTDELIVERYNOTELINE CDNL join CLIENTDELIVERYNOTE CDN on CDN.CLIENTDELIVERYNOTE_ID = CDNL.CLIENTDELIVERINOTE_ID"
				+ " where CDN.BATCH_ID = ? and CDN.PRESORTNUMBER = ? and CDNL.QTYCOUNTEDIN > CDNL.QTYCOUNTEDOUT", batchID, presortNumber);
	}

	/**
	 * The lines to count on the note: one per product, size and finishing method of the customer's
	 * residential rent (or of the client's earlier notes), with what the note already holds.
	 */
	public ArrayList<ClientDeliveryNoteLine> addClientDeliveryNoteLinesForCounting(long customerID, long clientID, long clientDeliveryNoteID, Date deliveryDate)
			throws ServerArchipelException {
		// Starts from every line already on the note, empty ones included.
		ArrayList<ClientDeliveryNoteLine> lines = loadAll(clientDeliveryNoteID, true);
		// Selects rent rows active on the delivery date: DATEACTIVE unset or on or before that
		// date, and DATEINACTIVE unset or after it. A rent ending on the delivery date is
		// therefore excluded.
		List<long[]> products = BillingSql.list("select distinct PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID from RESIDENTIALRENT where CUSTOMER_ID = ?"
				+ " and (DATEACTIVE is null or DATEACTIVE <= ?) and (DATEINACTIVE is null or DATEINACTIVE > ?)",
				rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) }, customerID, deliveryDate, deliveryDate);
		for (long[] p : products) {
			boolean present = false;
			for (ClientDeliveryNoteLine line : lines) {
				// A combination counts as present only when product, size and finishing method all
				// match one existing line.
				present |= line.getProduct().getID() == p[0] && line.getSizeDefinition().getID() == p[1] && line.getFinishingMethod().getID() == p[2];
			}
			if (!present) {
				// Missing combinations are added only to the returned list, without an ID; nothing
				// is written to the database here.
				ClientDeliveryNoteLine line = new ClientDeliveryNoteLine();
				line.setClientDeliveryNote(new ClientDeliveryNote(clientDeliveryNoteID));
				line.setProduct(new Product(p[0]));
				line.setSizeDefinition(new SizeDefinition(p[1]));
				line.setFinishingMethod(new FinishingMethod(p[2]));
				lines.add(line);
			}
		}
		return lines;
	}

	/** The not invoiced lines of the given notes (IDs or notes). */
	public List<ClientDeliveryNoteLine> getNotInvoicedLinesDirect(List<?> clientDeliveryNotes, boolean tgForecastGen) throws ServerArchipelException {
		List<Long> ids = new ArrayList<>();
		for (Object note : clientDeliveryNotes) {
			// Each element is either a PersistentObject, whose ID is used, or a Number; any other
			// type fails the cast.
			ids.add(note instanceof PersistentObject ? ((PersistentObject) note).getID() : ((Number) note).longValue());
		}
		// Returning early avoids building an in () clause with no placeholders.
		if (ids.isEmpty()) {
			return new ArrayList<>();
		}
		// With tgForecastGen true the invoice line test is dropped, so lines that are already
		// invoiced are returned too.
		return BillingSql.list(NOT_INVOICED + " where CDN.CLIENTDELIVERYNOTE_ID in (" + BillingSql.marks(ids) + ")"
				+ (tgForecastGen ? "" : " and CDNL.INVOICELINE_ID is null") + " order by CDN.DELIVERYDATE", this::readWithNote, ids.toArray());
	}

	/**
	 * The not invoiced lines of the customer's closed notes (of the client when clientID is not -1,
	 * of the invoice business unit when buID > 0) delivered, or batched when
	 * clientInvoicedBasedOn is 1, in the period.
	 */
	public List<ClientDeliveryNoteLine> getNotInvoicedLines(long businessUnitID, long customerID, long clientID, Date startDate, Date endDate,
			boolean tgForecastGen, int clientInvoicedBasedOn) throws ServerArchipelException {
		// clientInvoicedBasedOn 1 filters on the date of the note's batch; any other value filters
		// on the delivery date. Both ends of the period are inclusive through between.
		String dateColumn = clientInvoicedBasedOn == 1 ? "(select B.BATCHDATE from BATCH B where B.BATCH_ID = CDN.BATCH_ID)" : "CDN.DELIVERYDATE";
		// Values are bound in placeholder order: customer, start, end, business unit twice, client
		// twice. A business unit of 0 or less skips the unit test, and lines with no invoice
		// business unit match any unit. A clientID of -1 skips the client test.
		return BillingSql.list(NOT_INVOICED + " where CDN.CUSTOMER_LINK_ID = ? and CDN.CLOSINGDATE is not null and " + dateColumn + " between ? and ?"
				+ " and (? <= 0 or CDNL.INVOICEBUSINESSUNIT_ID = ? or CDNL.INVOICEBUSINESSUNIT_ID is null) and (? = -1 or CDN.CLIENT_LINK_ID = ?)"
				+ (tgForecastGen ? "" : " and CDNL.INVOICELINE_ID is null") + " order by CDN.CLIENT_LINK_ID, CDN.DELIVERYDATE", this::readWithNote,
				customerID, startDate, endDate, businessUnitID, businessUnitID, clientID, clientID);
	}

	/**
	 * Like getNotInvoicedLines, for clients whose invoice is capped: only lines with a price, so
	 * that the cap applies to what is charged.
	 */
	public List<ClientDeliveryNoteLine> getNotInvoicedLinesForCappedClient(long businessUnitID, long customerID, long clientID, Date startDate, Date endDate,
			boolean tgForecastGen, int clientInvoicedBasedOn) throws ServerArchipelException {
		List<ClientDeliveryNoteLine> lines = getNotInvoicedLines(businessUnitID, customerID, clientID, startDate, endDate, tgForecastGen, clientInvoicedBasedOn);
		// Lines with a null price are dropped after loading, so only priced lines reach the capped
		// invoice.
		lines.removeIf(line -> line.getPrice() == null);
		return lines;
	}

	/** Stores the invoice line of each line (none when its invoice line has ID -1). */
	public void setLinesToInvoiced(List<?> lines) throws ServerArchipelException {
		if (lines == null) {
			return;
		}
		for (Object o : lines) {
			ClientDeliveryNoteLine line = (ClientDeliveryNoteLine) o;
			// Only lines that carry an invoice line are written. The update sets the invoice line,
			// the price and the stamp, and leaves the quantities as they are.
			if (line.getInvoiceLine() != null) {
				BillingSql.update("update CLIENTDELIVERYNOTELINE set INVOICELINE_ID = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTELINE_ID = ?",
						PDRowSupport.id(line.getInvoiceLine()), line.getPrice(), getSysUserID(), PDRowSupport.now(), line.getID());
			}
		}
	}

	private ClientDeliveryNoteLine read(ResultSet rs) throws SQLException {
		ClientDeliveryNoteLine line = new ClientDeliveryNoteLine();
		readDataIntoObject(rs, line, 1);
		return line;
	}

	private ClientDeliveryNoteLine readWithNote(ResultSet rs) throws SQLException {
		ClientDeliveryNoteLine line = read(rs);
		// NOT_INVOICED lists the 19 line columns first, so when getTableFieldsCount reports those
		// 19, the client, delivery date and note number sit at positions 20, 21 and 22.
		int idx = getTableFieldsCount() + 1;
		// A new note object holding only the line's note ID receives the three joined values and
		// replaces the bare reference.
		ClientDeliveryNote note = new ClientDeliveryNote(line.getClientDeliveryNote().getID());
		note.setClient(new Client(rs.getLong(idx++)));
		note.setDeliveryDate(rs.getDate(idx++));
		note.setNoteNumber(rs.getLong(idx++));
		line.setClientDeliveryNote(note);
		return line;
	}
}
