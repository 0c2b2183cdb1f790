/*
 * Persists the mat ordering info of a customer product line in MATORDERINGINFO, one row per line
 * keyed by PRODUCTLISTPERCUSTOMER_ID rather than by an id of its own. The column order in
 * TABLE_FIELDS is followed by bind for writing and by readDataIntoObject for reading. create puts
 * the key in front of what bind sets and store puts it after. getMatOrderingInfo can either
 * tolerate or report a missing row, and isLogoMat builds on it.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDMatOrderingInfo extends PersistenceDelegate<MatOrderingInfo> {

	public PDMatOrderingInfo() {
		// 19 columns: the product line id, sixteen data columns, then SYSTEMUSER_ID and TIMESTAMP.
		TABLE_FIELDS = "PRODUCTLISTPERCUSTOMER_ID, MATORDERINGINFOTYPE, CUSTOMIZATIONREASON, BACKING, BORDERWIDTH, QUALITYGRADE_ID, SUPPLIER_ID, BORDERMATERIAL, THICKNESS, ACTUALWIDTH, ACTUALLENGTH, SHAPE, LOGOFILEPATHORIGINAL, LOGOFILEPATHPRODUCTION, DIRECTION, COLORPALETTELOGO, COLORPALETTEBACKGROUND, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from MATORDERINGINFO where PRODUCTLISTPERCUSTOMER_ID = ?";
		CREATE = "insert into MATORDERINGINFO (" + TABLE_FIELDS + ") values (" + getParams(19) + ")";
		STORE = "update MATORDERINGINFO set MATORDERINGINFOTYPE = ?, CUSTOMIZATIONREASON = ?, BACKING = ?, BORDERWIDTH = ?, QUALITYGRADE_ID = ?, SUPPLIER_ID = ?, BORDERMATERIAL = ?, THICKNESS = ?, ACTUALWIDTH = ?, ACTUALLENGTH = ?, SHAPE = ?, LOGOFILEPATHORIGINAL = ?, LOGOFILEPATHPRODUCTION = ?, DIRECTION = ?, COLORPALETTELOGO = ?, COLORPALETTEBACKGROUND = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?";
		REMOVE = "delete from MATORDERINGINFO where PRODUCTLISTPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MATORDERINGINFO where PRODUCTLISTPERCUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, MatOrderingInfo obj, long sysUserID) throws Exception {
		// No new id is generated: the object must already carry the id of its product line, which
		// becomes the key of the row.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		// bind fills parameters 2 to 19.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MatOrderingInfo obj, long sysUserID) throws Exception {
		// bind fills 1 to 18 and returns 19, the placeholder of PRODUCTLISTPERCUSTOMER_ID.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, MatOrderingInfo obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getMatOrderingInfoType());
		stmt.setInt(idx++, obj.getCustomizationReason());
		stmt.setInt(idx++, obj.getBacking());
		stmt.setInt(idx++, obj.getBorderWidth());
		// A missing quality grade or supplier is stored as NULL, and readDataIntoObject turns NULL
		// back into null through wasNull.
		if (obj.getQualityGrade() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getQualityGrade().getID());
		}
		if (obj.getSupplier() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSupplier().getID());
		}
		stmt.setString(idx++, obj.getBorderMaterial());
		stmt.setInt(idx++, obj.getThickness());
		// Width and length are the only columns bound as double; the other numeric data fields are
		// bound as int.
		stmt.setDouble(idx++, obj.getActualWidth());
		stmt.setDouble(idx++, obj.getActualLength());
		stmt.setInt(idx++, obj.getShape());
		stmt.setString(idx++, obj.getLogoFilePathOriginal());
		stmt.setString(idx++, obj.getLogoFilePathProduction());
		stmt.setInt(idx++, obj.getDirection());
		stmt.setString(idx++, obj.getColorPaletteLogo());
		stmt.setString(idx++, obj.getColorPaletteBackground());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MatOrderingInfo obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the product line id the object already has.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, MatOrderingInfo obj, int idx) throws SQLException {
		obj.setMatOrderingInfoType(rs.getInt(idx++));
		obj.setCustomizationReason(rs.getInt(idx++));
		obj.setBacking(rs.getInt(idx++));
		obj.setBorderWidth(rs.getInt(idx++));
		long qualityGradeID = rs.getLong(idx++);
		// Linked objects are built from their ids alone.
		obj.setQualityGrade(rs.wasNull() ? null : new QualityGrade(qualityGradeID));
		long supplierID = rs.getLong(idx++);
		obj.setSupplier(rs.wasNull() ? null : new Supplier(supplierID));
		obj.setBorderMaterial(rs.getString(idx++));
		obj.setThickness(rs.getInt(idx++));
		obj.setActualWidth(rs.getDouble(idx++));
		obj.setActualLength(rs.getDouble(idx++));
		obj.setShape(rs.getInt(idx++));
		obj.setLogoFilePathOriginal(rs.getString(idx++));
		obj.setLogoFilePathProduction(rs.getString(idx++));
		obj.setDirection(rs.getInt(idx++));
		obj.setColorPaletteLogo(rs.getString(idx++));
		obj.setColorPaletteBackground(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is PRODUCTLISTPERCUSTOMER_ID.
	 */
	private MatOrderingInfo readRow(ResultSet rs) throws SQLException {
		MatOrderingInfo obj = new MatOrderingInfo(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The mat ordering info of the customer product line, or null; logNotFound has a missing
	 * row reported as an error instead.
	 */
	public MatOrderingInfo getMatOrderingInfo(long plpcID, boolean logNotFound) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The same select as LOAD, run here on a statement of its own so a missing row can be
			// handled as logNotFound says.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from MATORDERINGINFO where PRODUCTLISTPERCUSTOMER_ID = ?");
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				MatOrderingInfo info = readRow(rs);
				// The row holds no product line object, so one is built from the id that was asked
				// for.
				info.setProductListPerCustomer(new ProductListPerCustomer(plpcID));
				return info;
			}
			// With logNotFound false a missing row gives null; with true the SQLException goes to
			// ExceptionHandlerServer like any other failure.
			if (logNotFound) {
				throw new SQLException("", "", 1403);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * True when the mat of the customer product line carries a logo.
	 */
	public boolean isLogoMat(long plpcID) throws ServerArchipelException {
		MatOrderingInfo info = getMatOrderingInfo(plpcID, false);
		// A line without ordering info, or one with a null or empty original logo path, is no logo
		// mat; the production path is not checked.
		return info != null && info.getLogoFilePathOriginal() != null && !info.getLogoFilePathOriginal().isEmpty();
	}
}
