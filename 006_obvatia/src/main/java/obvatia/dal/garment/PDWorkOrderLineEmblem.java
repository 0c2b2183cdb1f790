/*
 * Reads and writes WorkOrderLineEmblem rows in WORKORDERLINEEMBLEM as children of a work order
 * line, using the insert, update and delete SQL handed to the PDPOChild superclass together with
 * LOAD and REMOVE_ALL. The parent WORKORDERLINE_ID is written by create from its parentID argument
 * but is not among the FIELDS columns, so readDataIntoObject never sets the work order line. Every
 * loading method maps rows through readDataIntoObject, including the joined query that uses the
 * WOLE-prefixed copy of FIELDS. Further queries check for direct embroidery emblems and fetch the
 * work order of an emblem line.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Placement;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Emblems ordered on a work order line (WORKORDERLINEEMBLEM).
 */
@Repository
public class PDWorkOrderLineEmblem extends PDPOChild<WorkOrderLineEmblem> {

	/**
	 * The 15 columns read by readDataIntoObject, in its order; WORKORDERLINE_ID is left out
	 * because the parent ID comes from the caller, and prefixed builds the aliased form of this
	 * list from it.
	 */
	private static final String FIELDS = "WORKORDERLINEEMBLEM_ID, EMBLEMTEMPLATELINE_ID, EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, PLACEMENT_ID, PRODUCT_ID, QTYISSUED, QTYREQUESTED, SALESPRICE, SIZEDEFINITION_ID, ATTACHMENTBY, EMBROIDERYLETTERING, SYSTEMUSER_ID, TIMESTAMP";

	public PDWorkOrderLineEmblem() {
		// The insert has 16 columns, the FIELDS columns plus WORKORDERLINE_ID in second place,
		// while the update leaves the parent out and matches on the emblem ID as its last
		// placeholder.
		super("insert into WORKORDERLINEEMBLEM (WORKORDERLINEEMBLEM_ID, WORKORDERLINE_ID, EMBLEMTEMPLATELINE_ID, EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, PLACEMENT_ID, PRODUCT_ID, QTYISSUED, QTYREQUESTED, SALESPRICE, SIZEDEFINITION_ID, ATTACHMENTBY, EMBROIDERYLETTERING, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(16) + ")",
				"update WORKORDERLINEEMBLEM set EMBLEMTEMPLATELINE_ID = ?, EMBROIDERYLETTERINGLINE1 = ?, EMBROIDERYLETTERINGLINE2 = ?, EMBROIDERYLETTERINGLINE3 = ?, PLACEMENT_ID = ?, PRODUCT_ID = ?, QTYISSUED = ?, QTYREQUESTED = ?, SALESPRICE = ?, SIZEDEFINITION_ID = ?, ATTACHMENTBY = ?, EMBROIDERYLETTERING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERLINEEMBLEM_ID = ?",
				"delete from WORKORDERLINEEMBLEM where WORKORDERLINEEMBLEM_ID = ?");
		LOAD = "select " + FIELDS + " from WORKORDERLINEEMBLEM where WORKORDERLINEEMBLEM_ID = ?";
		// Deletes every emblem of one work order line, keyed by the parent ID.
		REMOVE_ALL = "delete from WORKORDERLINEEMBLEM where WORKORDERLINE_ID = ?";
		TABLENAME = "WORKORDERLINEEMBLEM";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WorkOrderLineEmblem obj, long sysUserID) throws Exception {
		// The new ID is only returned here, not set on the object, so callers must store it
		// themselves.
		long id = getTableNextID(Transaction.getConnection(), "WORKORDERLINEEMBLEM");
		// parentID is bound second, matching WORKORDERLINE_ID in the insert column list.
		BillingSql.bind(stmt, id, parentID, PDRowSupport.id(obj.getEmblemTemplateLine()), obj.getEmbroideryLetteringLine1(), obj.getEmbroideryLetteringLine2(), obj.getEmbroideryLetteringLine3(), PDRowSupport.id(obj.getPlacement()), PDRowSupport.id(obj.getProduct()), obj.getQtyIssued(), obj.getQtyRequested(), obj.getSalesPrice(), PDRowSupport.id(obj.getSizeDefinition()), obj.getAttachmentBy(), obj.isEmbroideryLettering(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WorkOrderLineEmblem obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getEmblemTemplateLine()), obj.getEmbroideryLetteringLine1(), obj.getEmbroideryLetteringLine2(), obj.getEmbroideryLetteringLine3(), PDRowSupport.id(obj.getPlacement()), PDRowSupport.id(obj.getProduct()), obj.getQtyIssued(), obj.getQtyRequested(), obj.getSalesPrice(), PDRowSupport.id(obj.getSizeDefinition()), obj.getAttachmentBy(), obj.isEmbroideryLettering(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means the emblem ID no longer exists; this is thrown as an SQLException
		// with vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void load(WorkOrderLineEmblem obj) throws ServerArchipelException {
		// The statement uses the connection of the current Transaction and is closed in finally
		// whether or not loading failed; any exception, including a missing row, goes to
		// ExceptionHandlerServer.handle.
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

	private void loadRow(PreparedStatement stmt, WorkOrderLineEmblem obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row is reported as an SQLException with vendor code 1403.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public ArrayList<WorkOrderLineEmblem> loadAll(long parentID) throws ServerArchipelException {
		// Emblems of the line come back in ascending ID order.
		return BillingSql.list("select " + FIELDS + " from WORKORDERLINEEMBLEM where WORKORDERLINE_ID = ? order by WORKORDERLINEEMBLEM_ID", rs -> {
			WorkOrderLineEmblem obj = new WorkOrderLineEmblem();
			readDataIntoObject(rs, obj, 1);
			return obj;
		}, parentID);
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Casts to WorkOrderLineEmblem and reads the ID from its work order line, so an emblem
		// without a work order line fails here with a NullPointerException.
		return ((WorkOrderLineEmblem) po).getWorkOrderLine().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// For example an emblem with ID 42 gives WorkOrderLineEmblem 42.
		return "WorkOrderLineEmblem " + po.getID();
	}

	@Override
	public int readDataIntoObject(ResultSet rs, WorkOrderLineEmblem obj, int idx) throws SQLException {
		// Reads fifteen columns from idx in FIELDS order and returns the next index, e.g. 16 when
		// starting at 1.
		obj.setID(rs.getLong(idx++));
		obj.setEmblemTemplateLine(PDRowSupport.ref(rs, idx++, EmblemTemplateLine::new));
		obj.setEmbroideryLetteringLine1(rs.getString(idx++));
		obj.setEmbroideryLetteringLine2(rs.getString(idx++));
		obj.setEmbroideryLetteringLine3(rs.getString(idx++));
		obj.setPlacement(PDRowSupport.ref(rs, idx++, Placement::new));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setQtyIssued(rs.getInt(idx++));
		obj.setQtyRequested(rs.getInt(idx++));
		obj.setSalesPrice(rs.getDouble(idx++));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setAttachmentBy(rs.getInt(idx++));
		// Only the exact string Y counts as true; null or any other value gives false.
		obj.setEmbroideryLettering("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Emblem attached by direct embroidery on the garment. */
	public static final int ATTACHMENT_DIRECT_EMBROIDERY = 2;

	public List<WorkOrderLineEmblem> loadAllWO(long workOrderID) throws ServerArchipelException {
		// Joining WORKORDERLINE narrows the emblems to the lines of one work order; the order by
		// groups them per line, each in ascending emblem ID.
		return BillingSql.list("select " + prefixed("WOLE") + " from WORKORDERLINEEMBLEM WOLE join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID"
				+ " where WOL.WORKORDER_ID = ? order by WOLE.WORKORDERLINE_ID, WOLE.WORKORDERLINEEMBLEM_ID", rs -> {
					WorkOrderLineEmblem wole = new WorkOrderLineEmblem();
					readDataIntoObject(rs, wole, 1);
					return wole;
				}, workOrderID);
	}

	/** The work order of the emblem line with its origin and processing stock room. */
	public WorkOrder getWorkOrderOriginAndStockRoom(long workOrderLineEmblemID) throws ServerArchipelException {
		// Returns a partial WorkOrder with only its ID, origin and processing stock room set, or
		// null when no emblem has this ID.
		return BillingSql.first("select WO.WORKORDER_ID, WO.ORIGIN, WO.PROCESSINGSTOCKROOM_ID from WORKORDER WO join WORKORDERLINE WOL on WOL.WORKORDER_ID = WO.WORKORDER_ID"
				+ " join WORKORDERLINEEMBLEM WOLE on WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID where WOLE.WORKORDERLINEEMBLEM_ID = ?", rs -> {
					WorkOrder wo = new WorkOrder(rs.getLong(1));
					wo.setOrigin(rs.getInt(2));
					wo.setProcessingStockRoom(PDRowSupport.ref(rs, 3, StockRoom::new));
					return wo;
				}, workOrderLineEmblemID);
	}

	public boolean existsEmblemsDirectEmbroidery(long workOrderLineID) throws ServerArchipelException {
		// True if at least one emblem of the line has ATTACHMENTBY equal to
		// ATTACHMENT_DIRECT_EMBROIDERY.
		return BillingSql.exists("select 1 from WORKORDERLINEEMBLEM where WORKORDERLINE_ID = ? and ATTACHMENTBY = ?", workOrderLineID, ATTACHMENT_DIRECT_EMBROIDERY);
	}

	/** Creates the emblems of every line (of a newly created work order). */
	public void createAllLines(List<WorkOrderLine> workOrderLines) throws ServerArchipelException {
		// A null list, or a line whose emblems are null, creates nothing.
		if (workOrderLines == null) {
			return;
		}
		for (WorkOrderLine wol : workOrderLines) {
			if (wol.getAllEmblems() != null) {
				for (WorkOrderLineEmblem wole : wol.getAllEmblems()) {
					// The work order line is set before create because getParentID takes the
					// parent ID from it.
					wole.setWorkOrderLine(wol);
					// The ID returned by create is stored on the emblem, since the create method
					// above does not set it.
					wole.setID(create(wole));
				}
			}
		}
	}

	private static String prefixed(String alias) {
		// Prefixes the first column and the one after each comma separator, e.g. alias WOLE turns
		// A, B into WOLE.A, WOLE.B; this relies on FIELDS using exactly a comma and one space
		// between names.
		return alias + "." + FIELDS.replace(", ", ", " + alias + ".");
	}
}
