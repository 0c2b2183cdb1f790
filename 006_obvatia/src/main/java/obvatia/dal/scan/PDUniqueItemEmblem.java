/*
 * Persists the emblems on a unique item by mapping UniqueItemEmblem objects to UNIQUEITEMEMBLEM
 * rows across 24 non-key columns. The constructor builds the CREATE, STORE, LOAD and REMOVE texts
 * from COLUMNS, create, store and loadInfo fill statements made from them, and getCollection runs
 * an optional criteria query. readRow and bindRow share one column order and pass back the next
 * index, so the key can come first (insert, collection query) or last (update). Flags are kept as
 * Y/N strings and references as numeric IDs.
 */
package obvatia.dal.scan;

import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Placement;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemEmblem;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDRowSupport;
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

@Repository
public class PDUniqueItemEmblem extends PersistenceDelegate<UniqueItemEmblem> {

	/**
	 * Twenty-four columns in a fixed order that readRow, bindRow and STORE all share, so all four
	 * must change together.
	 */
	private static final String COLUMNS = "ATTACHEDBEFOREQTY, DESCRIPTION, EMBLEMTEMPLATELINE_ID, EMBLEMTYPE, PRODUCT_ID, QUANTITY, REQUESTEDQTY, RETURNSTOCKROOM_ID, SIZEDEFINITION_ID, STOCKROOMLOCATION_ID, WOEMBLEMLINE_ID, FROMSTOCK, ATTACHDATE, DETACH, EMBROIDERYLETTERING, EMBROIDERYLETTERINGLINE1, EMBROIDERYLETTERINGLINE2, EMBROIDERYLETTERINGLINE3, PLACEMENT_ID, RETURNREASON_ID, RETURNTOSTOCK, UNIQUEITEM_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueItemEmblem() {
		// 25 placeholders: the key plus the 24 columns.
		CREATE = "insert into UNIQUEITEMEMBLEM (UNIQUEITEMEMBLEM_ID, " + COLUMNS + ") values (" + getParams(25) + ")";
		STORE = "update UNIQUEITEMEMBLEM set ATTACHEDBEFOREQTY = ?, DESCRIPTION = ?, EMBLEMTEMPLATELINE_ID = ?, EMBLEMTYPE = ?, PRODUCT_ID = ?, QUANTITY = ?, REQUESTEDQTY = ?, RETURNSTOCKROOM_ID = ?, SIZEDEFINITION_ID = ?, STOCKROOMLOCATION_ID = ?, WOEMBLEMLINE_ID = ?, FROMSTOCK = ?, ATTACHDATE = ?, DETACH = ?, EMBROIDERYLETTERING = ?, EMBROIDERYLETTERINGLINE1 = ?, EMBROIDERYLETTERINGLINE2 = ?, EMBROIDERYLETTERINGLINE3 = ?, PLACEMENT_ID = ?, RETURNREASON_ID = ?, RETURNTOSTOCK = ?, UNIQUEITEM_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEMEMBLEM_ID = ?";
		LOAD = "select " + COLUMNS + " from UNIQUEITEMEMBLEM where UNIQUEITEMEMBLEM_ID = ?";
		REMOVE = "delete from UNIQUEITEMEMBLEM where UNIQUEITEMEMBLEM_ID = ?";
	}

	@Override
	public ArrayList<UniqueItemEmblem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueItemEmblem> list = new ArrayList<>();
		try {
			// The constant true condition gives any later criteria a clause to join with " and ".
			String sqlStatement = "select UNIQUEITEMEMBLEM_ID, " + COLUMNS + " from UNIQUEITEMEMBLEM where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by UNIQUEITEMEMBLEM_ID");
			// Values are bound only when a clause exists, because without one the query has no
			// placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemEmblem obj = new UniqueItemEmblem(rs.getLong(1));
				// Index 1 holds UNIQUEITEMEMBLEM_ID, so the emblem columns are read from index 2.
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns rather than throwing, the partial list is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// The connection belongs to the current transaction and stays open; only the result
			// set and statement are closed.
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// "id" maps to the key column; "quantity" gives QUANTITY and "product.id" gives
		// PRODUCT_ID.
		if ("id".equals(property)) {
			return "UNIQUEITEMEMBLEM_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemEmblem obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises a SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			// LOAD's select list has no key column, so the fields start at index 1.
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, UniqueItemEmblem obj, int idx) throws SQLException {
		// Numeric columns read through getLong or getInt give 0 for NULL.
		obj.setAttachedBeforeQty(rs.getLong(idx++));
		obj.setDescription(rs.getString(idx++));
		// Each reference column goes through PDRowSupport.ref with the matching constructor.
		obj.setEmblemTemplateLine(PDRowSupport.ref(rs, idx++, EmblemTemplateLine::new));
		obj.setEmblemType(rs.getInt(idx++));
		obj.setProduct(PDRowSupport.ref(rs, idx++, Product::new));
		obj.setQuantity(rs.getLong(idx++));
		obj.setRequestedQty(rs.getInt(idx++));
		obj.setReturnStockRoom(PDRowSupport.ref(rs, idx++, StockRoom::new));
		obj.setSizeDefinition(PDRowSupport.ref(rs, idx++, SizeDefinition::new));
		obj.setStockRoomLocation(PDRowSupport.ref(rs, idx++, StockRoomLocation::new));
		obj.setWOEmblemLineID(rs.getInt(idx++));
		// Only an exact "Y" counts as true; "N", NULL or any other text reads as false.
		obj.setFromStock("Y".equals(rs.getString(idx++)));
		obj.setAttachDate(rs.getDate(idx++));
		obj.setDetach("Y".equals(rs.getString(idx++)));
		obj.setEmbroideryLettering("Y".equals(rs.getString(idx++)));
		obj.setEmbroideryLetteringLine1(rs.getString(idx++));
		obj.setEmbroideryLetteringLine2(rs.getString(idx++));
		obj.setEmbroideryLetteringLine3(rs.getString(idx++));
		obj.setPlacement(PDRowSupport.ref(rs, idx++, Placement::new));
		obj.setReturnReason(PDRowSupport.ref(rs, idx++, ReasonCode::new));
		obj.setReturnToStock("Y".equals(rs.getString(idx++)));
		obj.setUniqueItemLink(PDRowSupport.ref(rs, idx++, UniqueItemLink::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, UniqueItemEmblem obj, long sysUserID, int idx) throws SQLException {
		// This writes the same 24 columns as readRow in the same order, and the last two are audit
		// values taken from the caller and the clock.
		stmt.setLong(idx++, obj.getAttachedBeforeQty());
		stmt.setString(idx++, obj.getDescription());
		// Each optional reference binds its ID, or SQL NULL typed NUMERIC when the object is
		// absent.
		stmt.setObject(idx++, obj.getEmblemTemplateLine() != null ? (Object) obj.getEmblemTemplateLine().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getEmblemType());
		stmt.setObject(idx++, obj.getProduct() != null ? (Object) obj.getProduct().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, obj.getQuantity());
		stmt.setInt(idx++, obj.getRequestedQty());
		stmt.setObject(idx++, obj.getReturnStockRoom() != null ? (Object) obj.getReturnStockRoom().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getSizeDefinition() != null ? (Object) obj.getSizeDefinition().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getStockRoomLocation() != null ? (Object) obj.getStockRoomLocation().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getWOEmblemLineID());
		// Booleans are written as Y or N, which readRow turns back into the same values.
		stmt.setString(idx++, obj.isFromStock() ? "Y" : "N");
		stmt.setDate(idx++, obj.getAttachDate());
		stmt.setString(idx++, obj.isDetach() ? "Y" : "N");
		stmt.setString(idx++, obj.isEmbroideryLettering() ? "Y" : "N");
		stmt.setString(idx++, obj.getEmbroideryLetteringLine1());
		stmt.setString(idx++, obj.getEmbroideryLetteringLine2());
		stmt.setString(idx++, obj.getEmbroideryLetteringLine3());
		stmt.setObject(idx++, obj.getPlacement() != null ? (Object) obj.getPlacement().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getReturnReason() != null ? (Object) obj.getReturnReason().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.isReturnToStock() ? "Y" : "N");
		stmt.setObject(idx++, obj.getUniqueItemLink() != null ? (Object) obj.getUniqueItemLink().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is the time of this write, not obj's timestamp.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemEmblem obj, long sysUserID) throws Exception {
		// The key is taken from getTableNextID on the transaction's connection and returned to the
		// caller.
		long id = getTableNextID(Transaction.getConnection(), "UNIQUEITEMEMBLEM");
		stmt.setLong(1, id);
		// bindRow fills positions 2 to 25 after the key.
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemEmblem obj, long sysUserID) throws Exception {
		// bindRow fills positions 1 to 24 and returns 25, the key's position in STORE's where
		// clause.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that touches no row raises the same 1403 error as a failed load.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The emblems of the unique item(s) matching the criteria, in the order they were attached. */
	public ArrayList getCollectionForUI(SelectionCriteria sc) throws ServerArchipelException {
		// getCollection returns the rows in key order, and this sort reorders them by attach date.
		ArrayList<UniqueItemEmblem> emblems = getCollection(sc);
		// When either emblem has no attach date, the pair falls back to key order: emblem 7 with
		// no date sorts before emblem 9 that has a date, because 7 < 9. Two emblems that both have
		// dates compare by date alone.
		emblems.sort((a, b) -> a.getAttachDate() == null || b.getAttachDate() == null ? Long.compare(a.getID(), b.getID()) : a.getAttachDate().compareTo(b.getAttachDate()));
		return emblems;
	}
}
