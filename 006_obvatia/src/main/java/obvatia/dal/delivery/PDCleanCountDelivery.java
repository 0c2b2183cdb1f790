/*
 * Stores clean counts per delivery in CLEANCOUNTDELIVERY and answers the queries used to put them
 * on delivery notes. The base-class CRUD path uses the constructor's SQL strings with readRow and
 * bindRow, both in the order of COLUMNS. select and the other queries go through BillingSql. A
 * count is treated as still to pack while its PACKINGNOTE_ID is NULL, and updateCleanCounts writes
 * that link once counts are on a note.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.dal.billing.BillingSql;
import obvatia.dto.ors.DTOCleanCountsForPackingNote;
import java.util.List;

@Repository
public class PDCleanCountDelivery extends PersistenceDelegate<CleanCountDelivery> {

	/**
	 * There are eleven columns, so CREATE has 12 placeholders: these plus the ID. STORE's SET list
	 * and bindRow follow the same order.
	 */
	private static final String COLUMNS = "CLEANROOMBATCH_ID, DELIVERYDATE, DISTRIBUTIONPOINT_ID, FINISHINGMETHOD_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY, QUANTITYCOG, PACKINGNOTE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDCleanCountDelivery() {
		CREATE = "insert into CLEANCOUNTDELIVERY (CLEANCOUNTDELIVERY_ID, " + COLUMNS + ") values (" + getParams(12) + ")";
		STORE = "update CLEANCOUNTDELIVERY set CLEANROOMBATCH_ID = ?, DELIVERYDATE = ?, DISTRIBUTIONPOINT_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, QUANTITY = ?, QUANTITYCOG = ?, PACKINGNOTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANCOUNTDELIVERY_ID = ?";
		LOAD = "select " + COLUMNS + " from CLEANCOUNTDELIVERY where CLEANCOUNTDELIVERY_ID = ?";
		REMOVE = "delete from CLEANCOUNTDELIVERY where CLEANCOUNTDELIVERY_ID = ?";
	}

	@Override
	public ArrayList<CleanCountDelivery> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CleanCountDelivery> list = new ArrayList<>();
		try {
			// The "0 = 0" lets optional criteria be appended with " and ". Variables are bound
			// only when a clause exists.
			String sqlStatement = "select CLEANCOUNTDELIVERY_ID, " + COLUMNS + " from CLEANCOUNTDELIVERY where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by CLEANCOUNTDELIVERY_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CleanCountDelivery obj = new CleanCountDelivery(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns, the list holds the rows read before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// For example, "product.id" gives PRODUCT_ID and "quantity" gives QUANTITY.
		if ("id".equals(property)) {
			return "CLEANCOUNTDELIVERY_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanCountDelivery obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, CleanCountDelivery obj, int idx) throws SQLException {
		// Only PACKINGNOTE_ID is checked with wasNull. For the other references, a NULL column
		// yields an object with ID 0, because getLong returns 0 for NULL.
		obj.setCleanroomBatch(new CleanroomBatch(rs.getLong(idx++)));
		obj.setDeliveryDate(rs.getDate(idx++));
		obj.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
		obj.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
		obj.setProduct(new Product(rs.getLong(idx++)));
		obj.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		obj.setQuantity(rs.getInt(idx++));
		obj.setQuantityCOG(rs.getInt(idx++));
		long packingNoteID = rs.getLong(idx++);
		obj.setPackingNote(rs.wasNull() ? null : new PackingNote(packingNoteID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, CleanCountDelivery obj, long sysUserID, int idx) throws SQLException {
		// Writes in readRow's order. Null references bind a NUMERIC NULL, and TIMESTAMP always
		// gets the current time.
		stmt.setObject(idx++, obj.getCleanroomBatch() != null ? (Object) obj.getCleanroomBatch().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getDeliveryDate());
		stmt.setObject(idx++, obj.getDistributionPoint() != null ? (Object) obj.getDistributionPoint().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getFinishingMethod() != null ? (Object) obj.getFinishingMethod().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getProduct() != null ? (Object) obj.getProduct().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSizeDefinition() != null ? (Object) obj.getSizeDefinition().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setInt(idx++, obj.getQuantityCOG());
		stmt.setObject(idx++, obj.getPackingNote() != null ? (Object) obj.getPackingNote().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, CleanCountDelivery obj, long sysUserID) throws Exception {
		// The ID is drawn from the table counter before the insert and returned to the caller.
		long id = getTableNextID(Transaction.getConnection(), "CLEANCOUNTDELIVERY");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CleanCountDelivery obj, long sysUserID) throws Exception {
		// bindRow fills parameters 1 to 11, so the WHERE ID goes at 12.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private ArrayList<CleanCountDelivery> select(String where, Object... params) throws ServerArchipelException {
		// The replace adds the alias to every column after the first, and the literal "CCD."
		// covers the first. For example, "CLEANROOMBATCH_ID, DELIVERYDATE" becomes
		// "CCD.CLEANROOMBATCH_ID, CCD.DELIVERYDATE". Nothing is appended after the where text, so
		// a caller that needs ordering puts it in that text.
		return BillingSql.list("select CCD.CLEANCOUNTDELIVERY_ID, CCD." + COLUMNS.replace(", ", ", CCD.") + " from CLEANCOUNTDELIVERY CCD where " + where, rs -> {
			CleanCountDelivery ccd = new CleanCountDelivery(rs.getLong(1));
			readRow(rs, ccd, 2);
			return ccd;
		}, params);
	}

	/** The clean count (normal and COG) of the department's distribution points for the date that has no delivery note yet. */
	public int getAllCleanCountSumForMakeDeliveryNote(Date date, long departmentID) throws ServerArchipelException {
		// coalesce turns a sum over no rows into 0 instead of NULL, and the result is narrowed to
		// int.
		return (int) BillingSql.longValue("select coalesce(sum(CCD.QUANTITY + CCD.QUANTITYCOG), 0) from CLEANCOUNTDELIVERY CCD, DISTRIBUTIONPOINT DP"
				+ " where DP.DISTRIBUTIONPOINT_ID = CCD.DISTRIBUTIONPOINT_ID and DP.DEPARTMENT_ID = ? and CCD.DELIVERYDATE = ? and CCD.PACKINGNOTE_ID is null", departmentID, date);
	}

	/** True when the distribution point has clean counts for the date that are already on a delivery note. */
	public boolean existsCleanCountAndDeliveryNoteForDeliveryVar(Date date, long distributionPointID) throws ServerArchipelException {
		// A single clean count already on a note for that point and date is enough to give true.
		return BillingSql.exists("select 1 from CLEANCOUNTDELIVERY where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and PACKINGNOTE_ID is not null", distributionPointID, date);
	}

	/** The clean counts of the cleanroom batch for the distribution point (-1: any) and date not on a delivery note yet. */
	public List<CleanCountDelivery> getCleanCountDeliveriesForCleanroomBatch(long distributionPointID, long cleanroomBatchID, Date deliveryDate) throws ServerArchipelException {
		// The distribution point is bound twice so that -1 turns its test off. Any other value, 0
		// included, must match exactly.
		return select("(? = -1 or CCD.DISTRIBUTIONPOINT_ID = ?) and CCD.CLEANROOMBATCH_ID = ? and CCD.DELIVERYDATE = ? and CCD.PACKINGNOTE_ID is null order by CCD.CLEANCOUNTDELIVERY_ID",
				distributionPointID, distributionPointID, cleanroomBatchID, deliveryDate);
	}

	/** One line per distribution point (with its customer and delivery point) of the batch's clean counts still to pack; the distribution point link narrows it when > 0. */
	public List<DTOCleanCountsForPackingNote> getCleanCountsForPackingNotes(long distributionPointID, long cleanroomBatchID, Date deliveryDate) throws ServerArchipelException {
		// Here the test is "<= 0", so 0 and every negative value mean any distribution point. The
		// parameters follow placeholder order: batch, date, then the distribution point twice.
		// distinct gives one line per distribution point.
		return BillingSql.list("select distinct DP.DISTRIBUTIONPOINT_ID, D.CUSTOMER_ID, DP.DELIVERYPOINT_ID from CLEANCOUNTDELIVERY CCD, DISTRIBUTIONPOINT DP, DEPARTMENT D"
				+ " where DP.DISTRIBUTIONPOINT_ID = CCD.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and CCD.CLEANROOMBATCH_ID = ? and CCD.DELIVERYDATE = ?"
				+ " and CCD.PACKINGNOTE_ID is null and (? <= 0 or CCD.DISTRIBUTIONPOINT_ID = ?) order by DP.DISTRIBUTIONPOINT_ID", rs -> {
					// The distribution point ID serves both as the DTO's own ID and as its
					// distribution point.
					DTOCleanCountsForPackingNote dto = new DTOCleanCountsForPackingNote(rs.getLong(1));
					dto.setDistributionPoint(new DistributionPoint(rs.getLong(1)));
					dto.setCustomer(new Customer(rs.getLong(2)));
					dto.setDeliveryPoint(new DeliveryPoint(rs.getLong(3)));
					return dto;
				}, cleanroomBatchID, deliveryDate, distributionPointID, distributionPointID);
	}

	/** Stores the delivery note the clean counts were put on. */
	public void updateCleanCounts(List<CleanCountDelivery> cleanCounts) throws ServerArchipelException {
		// A null list does nothing, and an empty one runs no update.
		if (cleanCounts == null) {
			return;
		}
		for (CleanCountDelivery ccd : cleanCounts) {
			// Runs one update per count, each with its own time. A count without a note has its
			// link cleared to NULL.
			BillingSql.update("update CLEANCOUNTDELIVERY set PACKINGNOTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANCOUNTDELIVERY_ID = ?",
					ccd.getPackingNote() != null ? ccd.getPackingNote().getID() : null, getSysUserID(), new Timestamp(System.currentTimeMillis()), ccd.getID());
		}
	}
}
