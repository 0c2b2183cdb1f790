/*
 * Maps UniqueBundle objects to rows of UNIQUEBUNDLE and back, and runs bulk updates that tie
 * bundles to containers, delivery note numbers, stays and statuses. The constructor sets the four
 * statements over the nineteen COLUMNS, and readRow and bindRow walk those columns in the same
 * order for loading, listing, create and store. The five update methods select bundles by
 * container, note number or bundle ID through BillingSql. Each stamps SYSTEMUSER_ID with
 * getSysUserID and TIMESTAMP with the current time, as bindRow does. getBundleStickerInfo joins
 * each bundle to its product, size, customer and distribution point to build sticker lines.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueBundle;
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
import java.util.List;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;
import java.util.Locale;

@Repository
public class PDUniqueBundle extends PersistenceDelegate<UniqueBundle> {

	/**
	 * Nineteen columns in the order STORE, readRow and bindRow share; PACKINGNOTE_ID is not among
	 * them, so in this class only unlinkUniqueBundleFromPackingNote writes it.
	 */
	private static final String COLUMNS = "CONTENTSTYPE, OUTSCANDATE, PRIMARYID, PRODUCT_LINK_ID, QUANTITY, BUSINESSUNIT_ID, CREATIONDATE, CUSTOMER_LINK_ID, CUSTOMEROWNED, DELIVERYNOTENUMBER, DISTRIBUTIONPOINT_LINK_ID, FINISHINGMETHOD_ID, MAXQUANTITY, NEWITEM, SIZEDEFINITION_LINK_ID, STATUS_ID, STAY_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueBundle() {
		// getParams(20) covers the ID plus the nineteen columns; in STORE the ID is the twentieth
		// parameter, the index bindRow returns when started at 1.
		CREATE = "insert into UNIQUEBUNDLE (UNIQUEBUNDLE_ID, " + COLUMNS + ") values (" + getParams(20) + ")";
		STORE = "update UNIQUEBUNDLE set CONTENTSTYPE = ?, OUTSCANDATE = ?, PRIMARYID = ?, PRODUCT_LINK_ID = ?, QUANTITY = ?, BUSINESSUNIT_ID = ?, CREATIONDATE = ?, CUSTOMER_LINK_ID = ?, CUSTOMEROWNED = ?, DELIVERYNOTENUMBER = ?, DISTRIBUTIONPOINT_LINK_ID = ?, FINISHINGMETHOD_ID = ?, MAXQUANTITY = ?, NEWITEM = ?, SIZEDEFINITION_LINK_ID = ?, STATUS_ID = ?, STAY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEBUNDLE_ID = ?";
		LOAD = "select " + COLUMNS + " from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = ?";
		REMOVE = "delete from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = ?";
	}

	@Override
	public ArrayList<UniqueBundle> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueBundle> list = new ArrayList<>();
		try {
			String sqlStatement = "select UNIQUEBUNDLE_ID, " + COLUMNS + " from UNIQUEBUNDLE where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			// Ordering by ID makes repeated listings return bundles in the same order.
			stmt = con.prepareStatement(sqlStatement + " order by UNIQUEBUNDLE_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueBundle obj = new UniqueBundle(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "UNIQUEBUNDLE_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueBundle obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing ID raises SQLException with vendor code 1403; readRow below starts at
				// 1 because LOAD selects COLUMNS without the ID.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, UniqueBundle obj, int idx) throws SQLException {
		obj.setContentsType(rs.getString(idx++));
		// getDate gives null for an empty date column, while getInt and getLong give 0, so a NULL
		// QUANTITY, MAXQUANTITY or DELIVERYNOTENUMBER reads as 0.
		obj.setOutscanDate(rs.getDate(idx++));
		obj.setPrimaryID(rs.getString(idx++));
		// Each link column becomes a reference object even when it is NULL, in which case it
		// carries ID 0.
		obj.setProduct(new Product(rs.getLong(idx++)));
		obj.setQuantity(rs.getInt(idx++));
		obj.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setCreationDate(rs.getDate(idx++));
		obj.setCustomer(new Customer(rs.getLong(idx++)));
		// Only an exact "Y" is true; "N", NULL or any other text reads as false.
		obj.setCustomerOwned("Y".equals(rs.getString(idx++)));
		obj.setDeliveryNoteNumber(rs.getLong(idx++));
		obj.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
		obj.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
		obj.setMaxQuantity(rs.getInt(idx++));
		obj.setNewItem("Y".equals(rs.getString(idx++)));
		obj.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
		obj.setStatus(new Status(rs.getLong(idx++)));
		obj.setStay(new Stay(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, UniqueBundle obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getContentsType());
		stmt.setDate(idx++, obj.getOutscanDate());
		stmt.setString(idx++, obj.getPrimaryID());
		// A missing reference binds SQL NULL typed NUMERIC instead of an ID.
		stmt.setObject(idx++, obj.getProduct() != null ? (Object) obj.getProduct().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setObject(idx++, obj.getBusinessUnit() != null ? (Object) obj.getBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getCreationDate());
		stmt.setObject(idx++, obj.getCustomer() != null ? (Object) obj.getCustomer().getID() : null, Types.NUMERIC);
		// Booleans are written back as "Y" or "N", never as NULL.
		stmt.setString(idx++, obj.getCustomerOwned() ? "Y" : "N");
		// setLong cannot bind NULL, so a note number read as 0 from an empty column is stored as
		// 0; after unlinkUniqueBundleFromPackingNote empties it, a load and store of the bundle
		// writes 0.
		stmt.setLong(idx++, obj.getDeliveryNoteNumber());
		stmt.setObject(idx++, obj.getDistributionPoint() != null ? (Object) obj.getDistributionPoint().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getFinishingMethod() != null ? (Object) obj.getFinishingMethod().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getMaxQuantity());
		stmt.setString(idx++, obj.getNewItem() ? "Y" : "N");
		stmt.setObject(idx++, obj.getSizeDefinition() != null ? (Object) obj.getSizeDefinition().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getStatus() != null ? (Object) obj.getStatus().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getStay() != null ? (Object) obj.getStay().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// Stamped with the time of binding, whatever TIMESTAMP obj was loaded with.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, UniqueBundle obj, long sysUserID) throws Exception {
		// The new ID is bound at 1, and bindRow fills 2 to 20.
		long id = getTableNextID(Transaction.getConnection(), "UNIQUEBUNDLE");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueBundle obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero rows updated means no bundle with this ID; it is raised with the same 1403 code as
		// loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** Puts the bundles in the container on the delivery note. */
	public void connectBundlesToPN(long containerID, long noteNumber) throws ServerArchipelException {
		// Every bundle listed in CONTAINERCONTENTBUNDLE for the container gets the note number;
		// bundles of other containers are left as they are.
		BillingSql.update("update UNIQUEBUNDLE set DELIVERYNOTENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEBUNDLE_ID in"
				+ " (select C.UNIQUEBUNDLE_ID from CONTAINERCONTENTBUNDLE C where C.CONTAINER_ID = ?)", noteNumber, getSysUserID(), new Timestamp(System.currentTimeMillis()), containerID);
	}

	/** The day the last bundle was put in the container, or null when it holds none. */
	public Date getDateOfLastBundleAddedOnContainer(long containerID) throws ServerArchipelException {
		// max over no rows still yields one row holding NULL, so an empty container comes out as
		// null below.
		Timestamp last = BillingSql.first("select max(CREATIONTIMESTAMP) from CONTAINERCONTENTBUNDLE where CONTAINER_ID = ?", rs -> rs.getTimestamp(1), containerID);
		// toLocalDateTime uses the JVM's default time zone, and the time of day is dropped,
		// leaving only the calendar day.
		return last != null ? Date.valueOf(last.toLocalDateTime().toLocalDate()) : null;
	}

	/** The bundle of the business unit with the ID code, or null. */
	public UniqueBundle getUniqueBundleIDCode(long businessUnitID, String idCode) throws ServerArchipelException {
		// Column 1 is the ID, so readRow starts at 2; with no order by, when the business unit
		// holds the ID code twice, the database decides which row comes first.
		return BillingSql.first("select UNIQUEBUNDLE_ID, " + COLUMNS + " from UNIQUEBUNDLE where BUSINESSUNIT_ID = ? and PRIMARYID = ?", rs -> {
			UniqueBundle ub = new UniqueBundle(rs.getLong(1));
			readRow(rs, ub, 2);
			return ub;
		}, businessUnitID, idCode);
	}

	/**
	 * Clears both the packing note link and the note number, so readRow then sees
	 * DELIVERYNOTENUMBER as 0.
	 */
	public void unlinkUniqueBundleFromPackingNote(long uniqueBundleID) throws ServerArchipelException {
		BillingSql.update("update UNIQUEBUNDLE set PACKINGNOTE_ID = null, DELIVERYNOTENUMBER = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEBUNDLE_ID = ?",
				getSysUserID(), new Timestamp(System.currentTimeMillis()), uniqueBundleID);
	}

	/** Moves the bundles of one delivery note number to another. */
	public void updateDeliveryNoteNumberOnUniqueBundles(long oldNoteNumber, long newNoteNumber) throws ServerArchipelException {
		// Matches on the note number alone, across all business units and containers; equal old
		// and new numbers change only the stamp columns.
		BillingSql.update("update UNIQUEBUNDLE set DELIVERYNOTENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYNOTENUMBER = ?",
				newNoteNumber, getSysUserID(), new Timestamp(System.currentTimeMillis()), oldNoteNumber);
	}

	/** Sets the item stay with the number on the bundles in the container. */
	public void updateStayForUniqueBundlesLinkedToContainer(long containerID, int stayNumber) throws ServerArchipelException {
		// The stay ID is looked up through appServerCache from the stay number with the default
		// locale; the subquery limits the update to bundles listed for the container.
		BillingSql.update("update UNIQUEBUNDLE set STAY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEBUNDLE_ID in (select C.UNIQUEBUNDLE_ID from CONTAINERCONTENTBUNDLE C where C.CONTAINER_ID = ?)",
				appServerCache.getStayID(1, stayNumber, Locale.getDefault()), getSysUserID(), new Timestamp(System.currentTimeMillis()), containerID);
	}

	/** The bundles on the processed delivery note are delivered: their status becomes the delivered bundle status (UB 30). */
	public void updateUniqueBundlesOnProcessedDeliveryNote(long noteNumber) throws ServerArchipelException {
		// coalesce keeps an outscan date that is already set and fills the current date only when
		// it is empty, so processing a note again leaves it unchanged; the Date and the Timestamp
		// come from two separate clock reads.
		BillingSql.update("update UNIQUEBUNDLE set STATUS_ID = ?, OUTSCANDATE = coalesce(OUTSCANDATE, ?), SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYNOTENUMBER = ?",
				appServerCache.getStatusID("UB", "30", Locale.getDefault()), new Date(System.currentTimeMillis()), getSysUserID(), new Timestamp(System.currentTimeMillis()), noteNumber);
	}

	/**
	 * The sticker lines of the bundles of the business unit among the IDs, in their order: ID
	 * code, quantity, product code, size code, customer number and name, distribution point
	 * number and description.
	 */
	public List<String[]> getBundleStickerInfo(List<Long> uniqueBundleIDs, long businessUnitID) throws ServerArchipelException {
		// An empty list would produce "in ()", which is not valid SQL, so an empty result is
		// returned without a query.
		if (uniqueBundleIDs == null || uniqueBundleIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// Left joins keep a bundle whose product, size, customer or distribution point is missing,
		// with null in those cells; IDs outside the business unit are dropped, and a NULL QUANTITY
		// becomes "0" through getInt. Example: three IDs, one of them in another unit, give two
		// lines sorted by ID code.
		return BillingSql.list("select B.PRIMARYID, B.QUANTITY, P.CODE, S.CODE, C.CUSTOMERNUMBER, C.NAME, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION from UNIQUEBUNDLE B"
				+ " left join PRODUCT P on P.PRODUCT_ID = B.PRODUCT_LINK_ID left join SIZEDEFINITION S on S.SIZEDEFINITION_ID = B.SIZEDEFINITION_LINK_ID"
				+ " left join CUSTOMER C on C.CUSTOMER_ID = B.CUSTOMER_LINK_ID left join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = B.DISTRIBUTIONPOINT_LINK_ID"
				+ " where B.BUSINESSUNIT_ID = ? and B.UNIQUEBUNDLE_ID in (" + BillingSql.marks(uniqueBundleIDs) + ") order by B.PRIMARYID",
				rs -> new String[] { rs.getString(1), String.valueOf(rs.getInt(2)), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8) },
				BillingSql.params(uniqueBundleIDs, businessUnitID));
	}
}
