/*
 * Maps soil counts to SOILCOUNT for the generic persistence base. Each count has a count date, a
 * last delivery date and four optional links: process business unit, distribution point, bag tag
 * and stop. The constructor supplies the SQL texts, readDataIntoObject and createOrStore map and
 * bind the columns in TABLE_FIELDS order, and after each create or store the count's lines are
 * saved with it. Two further reads give the active sizes of a product and a count reloaded with
 * its lines from PDSoilCountLine.
 */
package obvatia.dal.billing;

import obvatia.bl.Main;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductSize;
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

import org.springframework.stereotype.Repository;

@Repository
public class PDSoilCount extends PersistenceDelegate<SoilCount> {

	public PDSoilCount() {
		// CREATE has nine markers, one per column; the distribution point lives in
		// DISTRIBUTIONPOINT_LINK_ID.
		TABLE_FIELDS = "SOILCOUNT_ID, COUNTDATE, LASTDELIVERYDATE, PROCESSBUSINESSUNIT_ID, DISTRIBUTIONPOINT_LINK_ID, BAGTAG_ID, STOP_ID, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "SOILCOUNT";
		TABLENAME_ID = "SOILCOUNT_ID";
		LOAD = "select " + TABLE_FIELDS + " from SOILCOUNT where SOILCOUNT_ID = ?";
		CREATE = "insert into SOILCOUNT (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update SOILCOUNT set COUNTDATE = ?, LASTDELIVERYDATE = ?, PROCESSBUSINESSUNIT_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, BAGTAG_ID = ?, STOP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILCOUNT_ID = ?";
		REMOVE = "delete from SOILCOUNT where SOILCOUNT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SOILCOUNT where SOILCOUNT_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoilCount po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID raises vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID, which po already holds.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SoilCount po, int idx, boolean loadAll) throws SQLException {
		// Every column is always read, whatever loadAll says.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, SoilCount po, int idx) throws SQLException {
		// The two dates come first, then the four links, each checked with wasNull because getLong
		// gives 0 for NULL.
		po.setCountDate(rs.getDate(idx++));
		po.setLastDeliveryDate(rs.getDate(idx++));
		long processBusinessUnitID = rs.getLong(idx++);
		po.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(processBusinessUnitID));
		long distributionPointID = rs.getLong(idx++);
		// The link column is read into a DistributionPoint stub holding only its ID.
		po.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
		long bagTagID = rs.getLong(idx++);
		po.setBagTag(rs.wasNull() ? null : new BagTag(bagTagID));
		long stopID = rs.getLong(idx++);
		po.setStop(rs.wasNull() ? null : new Stop(stopID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, SoilCount po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID is set on po before the insert, so po and the line saving that follows
			// both see it.
			id = getTableNextID(Transaction.getConnection(), "SOILCOUNT");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// Bind order on a store: count date 1, last delivery 2, business unit 3, distribution
		// point 4, bag tag 5, stop 6, user 7, time 8, ID 9, matching STORE; on a create each
		// shifts up one behind the ID at 1.
		stmt.setDate(idx++, po.getCountDate());
		stmt.setDate(idx++, po.getLastDeliveryDate());
		if (po.getProcessBusinessUnit() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getProcessBusinessUnit().getID());
		}
		if (po.getDistributionPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getDistributionPoint().getID());
		}
		if (po.getBagTag() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getBagTag().getID());
		}
		if (po.getStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getStop().getID());
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			// A store that updates no row fails with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "countDate":
			return "COUNTDATE";
		case "lastDeliveryDate":
			return "LASTDELIVERYDATE";
		case "processBusinessUnit":
			return "PROCESSBUSINESSUNIT_ID";
		case "distributionPoint":
		// Both property names map to the same column, so criteria may use either.
		case "distributionPointLink":
			return "DISTRIBUTIONPOINT_LINK_ID";
		case "bagTag":
			return "BAGTAG_ID";
		case "stop":
			return "STOP_ID";
		default:
			return null;
		}
	}

	@Override
	public ArrayList<SoilCount> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Without criteria every count is listed, ordered by ID.
		String sql = "select " + TABLE_FIELDS + " from SOILCOUNT" + (where == null ? "" : " where " + where) + " order by SOILCOUNT_ID";
		ArrayList<SoilCount> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SoilCount po = new SoilCount(rs.getLong(1));
				readDataIntoObject(rs, po, 2);
				result.add(po);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the list holds only the rows read before
			// the error.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public long create(PreparedStatement stmt, SoilCount po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, SoilCount po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	protected void actionsAfterCreatePO(SoilCount po) throws ServerArchipelException {
		// Create and store share the same follow-up, so the lines are saved after either one.
		actionsAfterStorePO(po);
	}

	/** The count's lines are stored with it, each as its flag says. */
	@Override
	protected void actionsAfterStorePO(SoilCount po) throws ServerArchipelException {
		// po.getID() is the parent ID under which every line is saved; after a create it is the ID
		// createOrStore set on po.
		genericStoreAll(po.getID(), po.getAllSoilLines(), SoilCountLine.class);
	}

	/** @return the active sizes of the product, in their sequence, that a size breakdown of the count spreads over */
	public ArrayList<ProductSize> getSizeRatioLines(SoilCount soilCount, long productID) throws ServerArchipelException {
		return BillingSql.list("select SD.SIZEDEFINITION_ID, SD.CODE from PRODUCTSIZE PS join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID "
				+ "where PS.PRODUCT_ID = ? and coalesce(PS.ACTIVE, 'Y') = 'Y' order by PS.SEQUENCENUMBER", rs -> {
					// The ProductSize carries the size definition's ID and code, not an ID of the
					// PRODUCTSIZE row.
					ProductSize size = new ProductSize(rs.getLong(1));
					size.setCode(rs.getString(2));
					return size;
				}, productID);
	}

	/** Loads the soil count with its lines for the customer's distribution point. */
	public SoilCount getSoilLinesSizeRatio(SoilCount soilCount, long customerID) throws ServerArchipelException {
		// The header is loaded first from the count's ID; its lines are then set to those
		// PDSoilCountLine loads for that ID.
		load(soilCount);
		soilCount.setAllSoilLines(Main.getBean(PDSoilCountLine.class).loadAll(soilCount.getID()));
		// The same object that was passed in is returned, now filled.
		return soilCount;
	}
}
