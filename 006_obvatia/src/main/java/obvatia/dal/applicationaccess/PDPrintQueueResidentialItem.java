/*
 * Maps residential-item labels between PRINTQUEUERESIDENTIALITEM and PrintQueueResidentialItem
 * objects for the persistence base class. It also adds the queries that price labels, make them
 * chargeable, attach them to client delivery notes and invoice them. read and bind share one
 * column order, and readID and setID turn SQL NULL into -1 so that an absent reference reads as
 * null. The billing methods all work on the same rows: updateClientDeliveryNote fills
 * CLIENTDELIVERYNOTE_ID, the two updateAllPrintQueueResidentialItem methods set AMOUNT and
 * CHARGEABLE, and a label appears in getLinesToInvoice only while INVOICELINE_ID is null, which
 * setLinesToInvoiced fills.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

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
 * The labels of residential items (with the patch sewn on them) waiting to be printed; a chargeable label is
 * invoiced to the client with its client delivery note.
 */
@Repository
public class PDPrintQueueResidentialItem extends PersistenceDelegate<PrintQueueResidentialItem> {

	/**
	 * Column 1 is the ID and columns 2 to 21 are read in this order, so CREATE, STORE, read and
	 * bind must keep the same sequence.
	 */
	private static final String SELECT = "select PRINTQUEUERESIDENTIALITEM_ID, LABELPRINTER_ID, LABELLAYOUT_ID, PROCESSED, CREATIONDATE, STATIONNUMBER, QUANTITY, UNIQUERESIDENTIALITEM_ID, CLIENT_ID, CLIENTDELIVERYNOTE_ID, CHARGEABLE, PATCHING, PREPRINTED, AMOUNT, BUSINESSUNIT_ID, INVOICEDBUSINESSUNIT_ID, COSTCENTER_ID, INVOICELINE_ID, PATCHINVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP from PRINTQUEUERESIDENTIALITEM";

	/**
	 * CREATE takes 21 placeholders, the ID plus the 20 columns bind fills, and STORE carries the
	 * ID as its 21st parameter.
	 */
	public PDPrintQueueResidentialItem() {
		CREATE = "insert into PRINTQUEUERESIDENTIALITEM (PRINTQUEUERESIDENTIALITEM_ID, LABELPRINTER_ID, LABELLAYOUT_ID, PROCESSED, CREATIONDATE, STATIONNUMBER, QUANTITY, UNIQUERESIDENTIALITEM_ID, CLIENT_ID, CLIENTDELIVERYNOTE_ID, CHARGEABLE, PATCHING, PREPRINTED, AMOUNT, BUSINESSUNIT_ID, INVOICEDBUSINESSUNIT_ID, COSTCENTER_ID, INVOICELINE_ID, PATCHINVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(21) + ")";
		STORE = "update PRINTQUEUERESIDENTIALITEM set LABELPRINTER_ID = ?, LABELLAYOUT_ID = ?, PROCESSED = ?, CREATIONDATE = ?, STATIONNUMBER = ?, QUANTITY = ?, UNIQUERESIDENTIALITEM_ID = ?, CLIENT_ID = ?, CLIENTDELIVERYNOTE_ID = ?, CHARGEABLE = ?, PATCHING = ?, PREPRINTED = ?, AMOUNT = ?, BUSINESSUNIT_ID = ?, INVOICEDBUSINESSUNIT_ID = ?, COSTCENTER_ID = ?, INVOICELINE_ID = ?, PATCHINVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRINTQUEUERESIDENTIALITEM_ID = ?";
		LOAD = SELECT + " where PRINTQUEUERESIDENTIALITEM_ID = ?";
		REMOVE = "delete from PRINTQUEUERESIDENTIALITEM where PRINTQUEUERESIDENTIALITEM_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PrintQueueResidentialItem obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, PrintQueueResidentialItem obj) throws SQLException {
		// Column 1, the ID, is already on the object, so reading starts at 2.
		int index = 2;
		// NULL or a non-positive ID gives null; otherwise the column is read again and wrapped in
		// a holder that carries only the ID.
		obj.setLabelPrinter(readID(rs, index++) > 0 ? new LabelPrinter(rs.getLong(index - 1)) : null);
		obj.setLabelLayout(readID(rs, index++) > 0 ? new LabelLayout(rs.getLong(index - 1)) : null);
		obj.setProcessed("Y".equals(rs.getString(index++)));
		obj.setCreationDate(rs.getTimestamp(index++));
		obj.setStationNumber(rs.getString(index++));
		obj.setQuantity(rs.getInt(index++));
		obj.setUniqueResidentialItem(readID(rs, index++) > 0 ? new UniqueResidentialItem(rs.getLong(index - 1)) : null);
		obj.setClient(readID(rs, index++) > 0 ? new Client(rs.getLong(index - 1)) : null);
		obj.setClientDeliveryNote(readID(rs, index++) > 0 ? new ClientDeliveryNote(rs.getLong(index - 1)) : null);
		// Only "Y" reads as true; NULL or any other value gives false, and PREPRINTED is read the
		// same way.
		obj.setChargeable("Y".equals(rs.getString(index++)));
		// PATCHING is kept as a number, and the pricing update treats any value above 0 as
		// patched.
		obj.setPatching(rs.getInt(index++));
		obj.setPreprinted("Y".equals(rs.getString(index++)));
		obj.setAmount(rs.getDouble(index++));
		obj.setBusinessUnit(readID(rs, index++) > 0 ? new BusinessUnit(rs.getLong(index - 1)) : null);
		obj.setInvoicedBusinessUnit(readID(rs, index++) > 0 ? new BusinessUnit(rs.getLong(index - 1)) : null);
		obj.setCostCenter(readID(rs, index++) > 0 ? new CostCenter(rs.getLong(index - 1)) : null);
		obj.setInvoiceLine(readID(rs, index++) > 0 ? new InvoiceLine(rs.getLong(index - 1)) : null);
		obj.setPatchInvoiceLine(readID(rs, index++) > 0 ? new InvoiceLine(rs.getLong(index - 1)) : null);
		obj.setSystemUserID(rs.getLong(index++));
		// index is 21 here, the TIMESTAMP column, so it is not incremented.
		obj.setTimestamp(rs.getTimestamp(index));
	}

	/**
	 * Returns -1 for SQL NULL, because getLong alone would return 0.
	 */
	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	/**
	 * Any ID of 0 or less, including the -1 that bind passes for a null reference, is written as
	 * NULL.
	 */
	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(PrintQueueResidentialItem obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, PrintQueueResidentialItem obj, long sysUserID) throws Exception {
		// Takes the next ID from getTableNextID and sets it on the object before the insert. It is
		// bound as parameter 1 with the columns from 2 on, and returned to the caller.
		long id = getTableNextID(Transaction.getConnection(), "PRINTQUEUERESIDENTIALITEM");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PrintQueueResidentialItem obj, long sysUserID) throws Exception {
		// bind returns 21, the position of the WHERE ID; an update that matches no row raises
		// vendor code 1403.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the 20 data columns starting at index and returns the next index: 22 after create's
	 * start of 2, and 21 after store's start of 1. The user comes from the argument and TIMESTAMP
	 * from the clock.
	 */
	private static int bind(PreparedStatement stmt, PrintQueueResidentialItem obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getLabelPrinter() == null ? -1 : obj.getLabelPrinter().getID());
		setID(stmt, index++, obj.getLabelLayout() == null ? -1 : obj.getLabelLayout().getID());
		stmt.setString(index++, obj.isProcessed() ? "Y" : "N");
		// A null creation date is bound as a null Timestamp.
		stmt.setTimestamp(index++, obj.getCreationDate() == null ? null : new Timestamp(obj.getCreationDate().getTime()));
		stmt.setString(index++, obj.getStationNumber());
		stmt.setInt(index++, obj.getQuantity());
		setID(stmt, index++, obj.getUniqueResidentialItem() == null ? -1 : obj.getUniqueResidentialItem().getID());
		setID(stmt, index++, obj.getClient() == null ? -1 : obj.getClient().getID());
		setID(stmt, index++, obj.getClientDeliveryNote() == null ? -1 : obj.getClientDeliveryNote().getID());
		stmt.setString(index++, obj.isChargeable() ? "Y" : "N");
		stmt.setInt(index++, obj.getPatching());
		stmt.setString(index++, obj.isPreprinted() ? "Y" : "N");
		// AMOUNT is written from the object as it stands; the pricing update sets the same column
		// directly in SQL.
		stmt.setDouble(index++, obj.getAmount());
		setID(stmt, index++, obj.getBusinessUnit() == null ? -1 : obj.getBusinessUnit().getID());
		setID(stmt, index++, obj.getInvoicedBusinessUnit() == null ? -1 : obj.getInvoicedBusinessUnit().getID());
		setID(stmt, index++, obj.getCostCenter() == null ? -1 : obj.getCostCenter().getID());
		setID(stmt, index++, obj.getInvoiceLine() == null ? -1 : obj.getInvoiceLine().getID());
		setID(stmt, index++, obj.getPatchInvoiceLine() == null ? -1 : obj.getPatchInvoiceLine().getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<PrintQueueResidentialItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// All rows matching the criteria, ordered by ID.
		return query(sc, "PRINTQUEUERESIDENTIALITEM_ID");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<PrintQueueResidentialItem> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<PrintQueueResidentialItem> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// When getSQLWhere gives null, neither a WHERE clause nor bind variables are added.
			String where = getSQLWhere(sc);
			// orderBy goes into the SQL text, so callers pass a column name.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PrintQueueResidentialItem obj = new PrintQueueResidentialItem(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle; if it returns, the rows read so far
			// are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Row mapper for the SqlRunner queries: it builds the object from the ID in column 1 and reads
	 * the other columns into it.
	 */
	private static PrintQueueResidentialItem readItem(ResultSet rs) throws SQLException {
		PrintQueueResidentialItem item = new PrintQueueResidentialItem(rs.getLong(1));
		read(rs, item);
		return item;
	}

	/**
	 * The rows of the criteria, read without their related objects.
	 */
	public ArrayList<PrintQueueResidentialItem> getDTOCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/**
	 * The chargeable labels of the client delivery notes that are not invoiced yet, only those of
	 * the invoiced business unit when one is given. A forecast reads them the same way.
	 */
	public ArrayList<PrintQueueResidentialItem> getLinesToInvoice(BusinessUnit invoicedBusinessUnit, List<?> clientDeliveryNotes, boolean forecast)
			throws ServerArchipelException {
		// Runs one query per delivery note and appends the results in the order of the list.
		// Within a note, the rows come in no set order, since the queries have no ORDER BY.
		ArrayList<PrintQueueResidentialItem> lines = new ArrayList<>();
		for (Object note : clientDeliveryNotes) {
			// Each element must be a ClientDeliveryNote, or the cast throws.
			long noteID = ((ClientDeliveryNote) note).getID();
			// Without a business unit, labels of every invoiced business unit are taken;
			// INVOICELINE_ID is null only for labels not yet invoiced.
			if (invoicedBusinessUnit == null) {
				lines.addAll(SqlRunner.list(SELECT + " where CLIENTDELIVERYNOTE_ID = ? and CHARGEABLE = 'Y' and INVOICELINE_ID is null",
						PDPrintQueueResidentialItem::readItem, noteID));
			} else {
				lines.addAll(SqlRunner.list(SELECT + " where CLIENTDELIVERYNOTE_ID = ? and CHARGEABLE = 'Y' and INVOICELINE_ID is null "
						+ "and INVOICEDBUSINESSUNIT_ID = ?", PDPrintQueueResidentialItem::readItem, noteID, invoicedBusinessUnit.getID()));
			}
		}
		return lines;
	}

	/**
	 * The labels are linked to the invoice lines they are charged on.
	 */
	public void setLinesToInvoiced(List<?> lines) throws ServerArchipelException {
		// Writes the invoice line and patch invoice line IDs the objects already hold, null where
		// a line is absent, together with the current user and time. Each label gets its own
		// update.
		for (Object line : lines) {
			PrintQueueResidentialItem item = (PrintQueueResidentialItem) line;
			SqlRunner.update("update PRINTQUEUERESIDENTIALITEM set INVOICELINE_ID = ?, PATCHINVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where PRINTQUEUERESIDENTIALITEM_ID = ?", item.getInvoiceLine() == null ? null : item.getInvoiceLine().getID(),
					item.getPatchInvoiceLine() == null ? null : item.getPatchInvoiceLine().getID(), getSysUserID(),
					Timestamp.valueOf(LocalDateTime.now()), item.getID());
		}
	}

	/**
	 * The labels of the client on the client delivery note get their price: the patch price for
	 * patched labels, else the label price.
	 */
	public void updateAllPrintQueueResidentialItem(long clientDeliveryNoteID, long clientID, double price, double patchPrice)
			throws ServerArchipelException {
		// The first placeholder is patchPrice (the THEN branch) and the second is price. For
		// example, PATCHING 1, QUANTITY 3 and patchPrice 2.50 give AMOUNT 7.50, while PATCHING 0,
		// QUANTITY 3 and price 1.20 give 3.60. Every label of the client on the note is priced,
		// chargeable or not.
		SqlRunner.update("update PRINTQUEUERESIDENTIALITEM set AMOUNT = case when PATCHING > 0 then ? else ? end * QUANTITY "
				+ "where CLIENTDELIVERYNOTE_ID = ? and CLIENT_ID = ?", patchPrice, price, clientDeliveryNoteID, clientID);
	}

	/**
	 * The labels of the clients that are not invoiced yet become chargeable or not.
	 */
	public void updateAllPrintQueueResidentialItem(List<?> clientIDs, boolean charge) throws ServerArchipelException {
		// Runs one update per client: true writes 'Y' and false writes 'N'. Labels that already
		// have an invoice line keep their CHARGEABLE value.
		for (Object clientID : clientIDs) {
			SqlRunner.update("update PRINTQUEUERESIDENTIALITEM set CHARGEABLE = ? where CLIENT_ID = ? and INVOICELINE_ID is null", charge ? "Y" : "N",
					clientID);
		}
	}

	/**
	 * Sums AMOUNT over the note's chargeable labels only, and returns 0 when the query yields
	 * null.
	 */
	public double getAmountForClientDeliveryNote(long clientDeliveryNoteID) throws ServerArchipelException {
		Double amount = SqlRunner.first("select sum(AMOUNT) from PRINTQUEUERESIDENTIALITEM where CLIENTDELIVERYNOTE_ID = ? and CHARGEABLE = 'Y'",
				rs -> rs.getDouble(1), clientDeliveryNoteID);
		return amount == null ? 0 : amount;
	}

	/**
	 * Labels of the client created at or after fromDate, oldest first.
	 */
	public ArrayList<PrintQueueResidentialItem> getPrintQueueResidentialItemsPerClient(long clientID, Date fromDate) throws ServerArchipelException {
		return new ArrayList<>(SqlRunner.list(SELECT + " where CLIENT_ID = ? and CREATIONDATE >= ? order by CREATIONDATE", PDPrintQueueResidentialItem::readItem,
				clientID, fromDate));
	}

	/**
	 * Removes every label of the residential item, whatever its printed, note or invoice state.
	 */
	public void deletePrintQueueResidentialItemForItemID(long uniqueResidentialItemID) throws ServerArchipelException {
		SqlRunner.update("delete from PRINTQUEUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ?", uniqueResidentialItemID);
	}

	/**
	 * The label of the residential item that is on no client delivery note yet, -1 when there is
	 * none.
	 */
	public long getPerURI(long uniqueResidentialItemID) throws ServerArchipelException {
		// When several such labels exist, min takes the lowest ID.
		return SqlRunner.firstLong("select min(PRINTQUEUERESIDENTIALITEM_ID) from PRINTQUEUERESIDENTIALITEM where UNIQUERESIDENTIALITEM_ID = ? "
				+ "and CLIENTDELIVERYNOTE_ID is null", -1, uniqueResidentialItemID);
	}

	/**
	 * The labels of the residential item that are on no client delivery note yet go on this one.
	 */
	public void updateClientDeliveryNote(long uniqueResidentialItemID, long clientDeliveryNoteID) throws ServerArchipelException {
		// Labels already on a delivery note keep the note they have.
		SqlRunner.update("update PRINTQUEUERESIDENTIALITEM set CLIENTDELIVERYNOTE_ID = ? where UNIQUERESIDENTIALITEM_ID = ? and CLIENTDELIVERYNOTE_ID is null",
				clientDeliveryNoteID, uniqueResidentialItemID);
	}

	/**
	 * Loads the residential item and the client the label text is made of.
	 */
	public void loadAdditionalPrintInformation(PrintQueueResidentialItem item) throws ServerArchipelException {
		// Each reference that is set is filled by genericLoadInfo; a null one is skipped.
		if (item.getUniqueResidentialItem() != null) {
			genericLoadInfo(item.getUniqueResidentialItem());
		}
		if (item.getClient() != null) {
			genericLoadInfo(item.getClient());
		}
	}

}
