/*
 * Maps print-queue labels between the PRINTQUEUE table and PrintQueue objects for the persistence
 * base class. It also adds the billing queries that pick up printed labels and stamp them with an
 * invoice number. Reading goes through read, which fills every column after the ID, and writing
 * goes through bind, which binds the same columns in the same order for both insert and update.
 * readID and setID turn SQL NULL into -1 and back, so an absent reference reads as null.
 * getLinesToInvoice and setLinesToInvoiced share one rule: a label counts as uninvoiced while
 * INVOICENUMBER is 0, and it leaves the former's result once the latter has written a number.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The labels waiting to be printed (or printed) on the label printers; a printed label may be charged to the
 * customer, and is then marked with the invoice number.
 */
@Repository
public class PDPrintQueue extends PersistenceDelegate<PrintQueue> {

	/**
	 * Column 1 is the ID and columns 2 to 26 are read in this order by read, so a new column must
	 * go in the same place in CREATE, STORE, read and bind.
	 */
	private static final String SELECT = "select PRINTQUEUE_ID, LABELPRINTER_ID, LABELLAYOUT_ID, LABELTYPE, PRINTQUEUETYPE, STATUS, PROCESSED, CREATIONDATE, ISSUEDATE, STATIONNUMBER, QUANTITY, UNIQUEITEM_ID, UNIQUECURTAIN_ID, WEAREREMPLOYMENT_ID, GARMENTSEQUENCENUMBER, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, REASONCODE_ID, CUSTOMEROWNED, BUSINESSUNIT_ID, INVOICEDBUSINESSUNIT_ID, CUSTOMER_ID, INVOICENUMBER, SYSTEMUSER_ID, TIMESTAMP from PRINTQUEUE";

	/**
	 * The base class runs these statements. CREATE takes 26 placeholders, the ID plus the 25
	 * columns bind fills, and STORE carries the ID as its 26th parameter.
	 */
	public PDPrintQueue() {
		CREATE = "insert into PRINTQUEUE (PRINTQUEUE_ID, LABELPRINTER_ID, LABELLAYOUT_ID, LABELTYPE, PRINTQUEUETYPE, STATUS, PROCESSED, CREATIONDATE, ISSUEDATE, STATIONNUMBER, QUANTITY, UNIQUEITEM_ID, UNIQUECURTAIN_ID, WEAREREMPLOYMENT_ID, GARMENTSEQUENCENUMBER, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, REASONCODE_ID, CUSTOMEROWNED, BUSINESSUNIT_ID, INVOICEDBUSINESSUNIT_ID, CUSTOMER_ID, INVOICENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(26) + ")";
		STORE = "update PRINTQUEUE set LABELPRINTER_ID = ?, LABELLAYOUT_ID = ?, LABELTYPE = ?, PRINTQUEUETYPE = ?, STATUS = ?, PROCESSED = ?, CREATIONDATE = ?, ISSUEDATE = ?, STATIONNUMBER = ?, QUANTITY = ?, UNIQUEITEM_ID = ?, UNIQUECURTAIN_ID = ?, WEAREREMPLOYMENT_ID = ?, GARMENTSEQUENCENUMBER = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, REASONCODE_ID = ?, CUSTOMEROWNED = ?, BUSINESSUNIT_ID = ?, INVOICEDBUSINESSUNIT_ID = ?, CUSTOMER_ID = ?, INVOICENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRINTQUEUE_ID = ?";
		LOAD = SELECT + " where PRINTQUEUE_ID = ?";
		REMOVE = "delete from PRINTQUEUE where PRINTQUEUE_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PrintQueue obj) throws Exception {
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
	static void read(ResultSet rs, PrintQueue obj) throws SQLException {
		// Starts at 2 because column 1, the ID, is already on the object: loadInfo's object
		// carries it, and query builds each object from it.
		int index = 2;
		// Each reference column goes through readID, so NULL or any value of 0 or less gives null.
		// Otherwise the column is read again and wrapped in a holder that carries only the ID.
		obj.setLabelPrinter(readID(rs, index++) > 0 ? new LabelPrinter(rs.getLong(index - 1)) : null);
		obj.setLabelLayout(readID(rs, index++) > 0 ? new LabelLayout(rs.getLong(index - 1)) : null);
		obj.setLabelType(rs.getInt(index++));
		obj.setPrintQueueType(rs.getInt(index++));
		obj.setStatus(rs.getInt(index++));
		// Only "Y" reads as true; NULL or any other value gives false, and CUSTOMEROWNED is read
		// the same way.
		obj.setProcessed("Y".equals(rs.getString(index++)));
		obj.setCreationDate(rs.getTimestamp(index++));
		obj.setIssueDate(rs.getTimestamp(index++));
		obj.setStationNumber(rs.getString(index++));
		obj.setQuantity(rs.getInt(index++));
		obj.setUniqueItem(readID(rs, index++) > 0 ? new UniqueItemPool(rs.getLong(index - 1)) : null);
		obj.setUniqueCurtain(readID(rs, index++) > 0 ? new UniqueCurtain(rs.getLong(index - 1)) : null);
		obj.setWearerEmployment(readID(rs, index++) > 0 ? new WearerEmployment(rs.getLong(index - 1)) : null);
		obj.setGarmentSequenceNumber(rs.getInt(index++));
		obj.setProduct(readID(rs, index++) > 0 ? new Product(rs.getLong(index - 1)) : null);
		obj.setSizeDefinition(readID(rs, index++) > 0 ? new SizeDefinition(rs.getLong(index - 1)) : null);
		obj.setFinishingMethod(readID(rs, index++) > 0 ? new FinishingMethod(rs.getLong(index - 1)) : null);
		obj.setReasonCode(readID(rs, index++) > 0 ? new ReasonCode(rs.getLong(index - 1)) : null);
		obj.setCustomerOwned("Y".equals(rs.getString(index++)));
		obj.setBusinessUnit(readID(rs, index++) > 0 ? new BusinessUnit(rs.getLong(index - 1)) : null);
		obj.setInvoicedBusinessUnit(readID(rs, index++) > 0 ? new BusinessUnit(rs.getLong(index - 1)) : null);
		obj.setCustomer(readID(rs, index++) > 0 ? new Customer(rs.getLong(index - 1)) : null);
		obj.setInvoiceNumber(rs.getLong(index++));
		obj.setSystemUserID(rs.getLong(index++));
		// index is 26 here, the TIMESTAMP column, so it is not incremented.
		obj.setTimestamp(rs.getTimestamp(index));
	}

	/**
	 * Returns -1 when the column is SQL NULL, because getLong alone would return 0 and hide the
	 * difference.
	 */
	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	/**
	 * Counterpart of readID: any ID of 0 or less, including the -1 that bind passes for a null
	 * reference, is written as NULL. For example, a label with no customer binds -1 for
	 * CUSTOMER_ID, which is stored as NULL and read back as null.
	 */
	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(PrintQueue obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, PrintQueue obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PRINTQUEUE");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PrintQueue obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 25 and returns 26, the position of the WHERE ID.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		// An update that matches no row is raised with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the 25 data columns starting at index and returns the next free index, so create
	 * (start 2) ends at 27 and store (start 1) at 26. The user comes from the sysUserID argument
	 * and TIMESTAMP from the clock, not from the object.
	 */
	private static int bind(PreparedStatement stmt, PrintQueue obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getLabelPrinter() == null ? -1 : obj.getLabelPrinter().getID());
		setID(stmt, index++, obj.getLabelLayout() == null ? -1 : obj.getLabelLayout().getID());
		stmt.setInt(index++, obj.getLabelType());
		stmt.setInt(index++, obj.getPrintQueueType());
		stmt.setInt(index++, obj.getStatus());
		stmt.setString(index++, obj.isProcessed() ? "Y" : "N");
		// A null date is bound as a null Timestamp; otherwise it is copied from its millisecond
		// value, and the issue date below follows the same rule.
		stmt.setTimestamp(index++, obj.getCreationDate() == null ? null : new Timestamp(obj.getCreationDate().getTime()));
		stmt.setTimestamp(index++, obj.getIssueDate() == null ? null : new Timestamp(obj.getIssueDate().getTime()));
		stmt.setString(index++, obj.getStationNumber());
		stmt.setInt(index++, obj.getQuantity());
		setID(stmt, index++, obj.getUniqueItem() == null ? -1 : obj.getUniqueItem().getID());
		setID(stmt, index++, obj.getUniqueCurtain() == null ? -1 : obj.getUniqueCurtain().getID());
		setID(stmt, index++, obj.getWearerEmployment() == null ? -1 : obj.getWearerEmployment().getID());
		stmt.setInt(index++, obj.getGarmentSequenceNumber());
		setID(stmt, index++, obj.getProduct() == null ? -1 : obj.getProduct().getID());
		setID(stmt, index++, obj.getSizeDefinition() == null ? -1 : obj.getSizeDefinition().getID());
		setID(stmt, index++, obj.getFinishingMethod() == null ? -1 : obj.getFinishingMethod().getID());
		setID(stmt, index++, obj.getReasonCode() == null ? -1 : obj.getReasonCode().getID());
		stmt.setString(index++, obj.isCustomerOwned() ? "Y" : "N");
		setID(stmt, index++, obj.getBusinessUnit() == null ? -1 : obj.getBusinessUnit().getID());
		setID(stmt, index++, obj.getInvoicedBusinessUnit() == null ? -1 : obj.getInvoicedBusinessUnit().getID());
		setID(stmt, index++, obj.getCustomer() == null ? -1 : obj.getCustomer().getID());
		// Written as it stands, so a value of 0 keeps the label in the uninvoiced set that
		// getLinesToInvoice reads.
		stmt.setLong(index++, obj.getInvoiceNumber());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<PrintQueue> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// All rows matching the criteria, ordered by ID.
		return query(sc, "PRINTQUEUE_ID");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<PrintQueue> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<PrintQueue> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// When getSQLWhere gives null, neither a WHERE clause nor bind variables are added.
			String where = getSQLWhere(sc);
			// orderBy is concatenated into the SQL text, so callers pass a column name.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PrintQueue obj = new PrintQueue(rs.getLong(1));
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
	 * The rows of the criteria, read without their related objects.
	 */
	public ArrayList<PrintQueue> getDTOCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/**
	 * The printed labels of the customer created in the period that are not invoiced yet, only
	 * those of the invoiced business unit when one is given; with their wearer employment.
	 */
	public ArrayList<PrintQueue> getLinesToInvoice(BusinessUnit invoicedBusinessUnit, Customer customer, Date startDate, Date endDate)
			throws ServerArchipelException {
		// Both CREATIONDATE bounds are inclusive. INVOICENUMBER = 0 marks a label not yet
		// invoiced, and PROCESSED = 'Y' marks one already printed.
		String sql = SELECT + " where CUSTOMER_ID = ? and PROCESSED = 'Y' and INVOICENUMBER = 0 and CREATIONDATE >= ? and CREATIONDATE <= ?";
		// The values follow the placeholder order. With a business unit, the array is rebuilt with
		// its ID as the fourth value to match the added condition.
		Object[] values = { customer.getID(), startDate, endDate };
		if (invoicedBusinessUnit != null) {
			sql += " and INVOICEDBUSINESSUNIT_ID = ?";
			values = new Object[] { customer.getID(), startDate, endDate, invoicedBusinessUnit.getID() };
		}
		ArrayList<PrintQueue> lines = new ArrayList<>(SqlRunner.list(sql + " order by PRINTQUEUE_ID", rs -> {
			PrintQueue line = new PrintQueue(rs.getLong(1));
			read(rs, line);
			return line;
		}, values));
		// Each wearer employment is loaded in full by its own genericLoad, so there is one extra
		// round trip per line that has one.
		for (PrintQueue line : lines) {
			if (line.getWearerEmployment() != null) {
				genericLoad(line.getWearerEmployment());
			}
		}
		return lines;
	}

	/**
	 * The labels get the number of the invoice they are charged on.
	 */
	public void setLinesToInvoiced(List<?> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Each element must be a PrintQueue, or the cast throws. Each label gets its own update
		// with the invoice number, the user from getSysUserID and the current time, and every
		// other column is left as it is.
		for (Object line : lines) {
			SqlRunner.update("update PRINTQUEUE set INVOICENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRINTQUEUE_ID = ?",
					invoiceHeader.getInvoiceNumber(), getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), ((PrintQueue) line).getID());
		}
	}

	/**
	 * Whether labels of the customer are waiting in the business unit's print queue.
	 */
	public boolean existNotPrintedLabels(long customerID, long businessUnitID) throws ServerArchipelException {
		// coalesce makes a NULL PROCESSED count as not printed, so a label is counted unless
		// PROCESSED is exactly 'Y'.
		return SqlRunner.exists("select 1 from PRINTQUEUE where CUSTOMER_ID = ? and BUSINESSUNIT_ID = ? and coalesce(PROCESSED, 'N') <> 'Y'",
				customerID, businessUnitID);
	}
}
