/*
 * Persists the distribution point lines of a product conversion in PRODUCTCONVERSIONCPL. Each line
 * points to an optional product list per distribution point line and carries a new rental quantity
 * and a remark. The parent-child base class gets the insert, update and delete statements; create
 * and store bind the parent ID and the ID themselves around the shared bind, and readRow with
 * readDataIntoObject map result rows. Beyond plain loading, the class answers phase-out questions
 * by joining product conversions, PHASEOUTCPL and distribution point lines. It also checks whether
 * rental quantity adjustments or standard delivery amounts exist for the lines a conversion phases
 * in.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionCPL;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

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
public class PDProductConversionCPL extends PDPOChild<ProductConversionCPL> {

	/**
	 * Column order shared by every statement here and by bind and readDataIntoObject.
	 */
	private static final String FIELDS = "PRODUCTCONVERSIONCPL_ID, PRODUCTCONVERSION_ID, PRODUCTLISTPERDISTRIBPOINT_ID, NEWRENTALQUANTITY, REMARK, SYSTEMUSER_ID, TIMESTAMP";

	public PDProductConversionCPL() {
		super("insert into PRODUCTCONVERSIONCPL (" + FIELDS + ") values (" + getParams(7) + ")",
				"update PRODUCTCONVERSIONCPL set PRODUCTCONVERSION_ID = ?, PRODUCTLISTPERDISTRIBPOINT_ID = ?, NEWRENTALQUANTITY = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTCONVERSIONCPL_ID = ?",
				"delete from PRODUCTCONVERSIONCPL where PRODUCTCONVERSIONCPL_ID = ?");
		TABLE_FIELDS = FIELDS;
		LOAD = "select " + FIELDS + " from PRODUCTCONVERSIONCPL where PRODUCTCONVERSIONCPL_ID = ?";
		REMOVE_ALL = "delete from PRODUCTCONVERSIONCPL where PRODUCTCONVERSION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSIONCPL where PRODUCTCONVERSIONCPL_ID = ? for update";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ProductConversionCPL obj, long sysUserID) throws Exception {
		// Placeholders 1 and 2 take the new ID and the parent ID, and bind fills 3 to 7.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTCONVERSIONCPL");
		int idx = 1;
		stmt.setLong(idx++, id);
		stmt.setLong(idx++, parentID);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ProductConversionCPL obj, long sysUserID) throws Exception {
		// In the update the parent ID is placeholder 1; bind fills 2 to 6 and returns 7, which
		// takes the ID of the where clause.
		stmt.setLong(1, parentID);
		int idx = bind(stmt, obj, sysUserID, 2);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds distribution point line, new rental quantity, remark, user and current time from idx
	 * and returns the next index; with no distribution point line the column is written as NULL.
	 */
	private int bind(PreparedStatement stmt, ProductConversionCPL obj, long sysUserID, int idx) throws SQLException {
		if (obj.getProductListPerDistributionPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProductListPerDistributionPoint().getID());
		}
		stmt.setInt(idx++, obj.getNewRentalQuantity());
		stmt.setString(idx++, obj.getRemark());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void load(ProductConversionCPL obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Starting at 2 points to the parent ID column, which readDataIntoObject skips.
			readDataIntoObject(rs, obj, 2);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList<ProductConversionCPL> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductConversionCPL> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + FIELDS + " from PRODUCTCONVERSIONCPL where PRODUCTCONVERSION_ID = ? order by PRODUCTCONVERSIONCPL_ID");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ProductConversionCPL obj, int idx) throws SQLException {
		// The parent ID column at idx is skipped, so the object's product conversion is not set
		// here; loadAllForPCCPLGrid and getPhaseOutCPLForDIP set it themselves. From idx 2 this
		// reads columns 3 to 7 and returns 8.
		idx++;
		long productListPerDistributionPointID = rs.getLong(idx++);
		// wasNull right after getLong separates a NULL line from an ID of 0.
		obj.setProductListPerDistributionPoint(rs.wasNull() ? null : new ProductListPerDistributionPoint(productListPerDistributionPointID));
		obj.setNewRentalQuantity(rs.getInt(idx++));
		obj.setRemark(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is PRODUCTCONVERSIONCPL_ID and second the parent id.
	 */
	private ProductConversionCPL readRow(ResultSet rs) throws SQLException {
		ProductConversionCPL obj = new ProductConversionCPL(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ProductConversionCPL obj = (ProductConversionCPL) po;
		// -1 stands for a line with no product conversion attached.
		return obj.getProductConversion() == null ? -1 : obj.getProductConversion().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po.toString();
	}

	/**
	 * The distribution point lines of the product conversion, each with its product conversion
	 * and line loaded, for the grid of the conversion dialog.
	 */
	public ArrayList<ProductConversionCPL> loadAllForPCCPLGrid(ProductConversion productConversion) throws ServerArchipelException {
		// Each line gets the given conversion object, and its distribution point line is loaded
		// through genericLoadInfo, one extra load per line that has one.
		ArrayList<ProductConversionCPL> lines = loadAll(productConversion.getID());
		for (ProductConversionCPL line : lines) {
			line.setProductConversion(productConversion);
			if (line.getProductListPerDistributionPoint() != null) {
				genericLoadInfo(line.getProductListPerDistributionPoint());
			}
		}
		return lines;
	}

	/**
	 * The line of the product conversion for the distribution point line, or null.
	 */
	public ProductConversionCPL getUnique(long productConversionID, long plpdID) throws ServerArchipelException {
		// Loads every line of the conversion and scans them in ID order, returning the first whose
		// distribution point line has the ID; lines without one never match.
		for (ProductConversionCPL line : loadAll(productConversionID)) {
			if (line.getProductListPerDistributionPoint() != null && line.getProductListPerDistributionPoint().getID() == plpdID) {
				return line;
			}
		}
		return null;
	}

	/**
	 * The conversion lines that phase the distribution point line out.
	 */
	public ArrayList<ProductConversionCPL> getPhaseOutCPLForDIP(long plpdID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductConversionCPL> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + FIELDS + " from PRODUCTCONVERSIONCPL where PRODUCTLISTPERDISTRIBPOINT_ID = ? order by PRODUCTCONVERSIONCPL_ID");
			stmt.setLong(1, plpdID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProductConversionCPL line = readRow(rs);
				// readRow skips the parent column, so the conversion is set here from column 2 as
				// an ID-only object.
				line.setProductConversion(new ProductConversion(rs.getLong(2)));
				result.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The product being phased out into the product, size and finishing method at the
	 * distribution point by a conversion started on the date; -1 when there is none.
	 */
	public long getPhaseOutConversionProduct(long productID, long sizeDefinitionID, long finishingMethodID, long distributionPointID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// With start dates in descending order, the first row is the most recent conversion
			// that started on or before the date, and only its source product is returned.
			// Example: conversions starting on the 1st and the 10th, with a date of the 15th, give
			// the source product of the one from the 10th.
			stmt = con.prepareStatement("select PC.SOURCEPRODUCT_ID from PRODUCTCONVERSION PC join PHASEOUTCPL POC on POC.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID "
					+ " join PRODUCTLISTPERDISTRIBPOINT PLPD on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = POC.PHASEINPLDP_ID "
					+ " where PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? and PLPD.DISTRIBUTIONPOINT_ID = ? "
					+ " and PC.STARTDATE <= ? order by PC.STARTDATE desc");
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeDefinitionID);
			stmt.setLong(3, finishingMethodID);
			stmt.setLong(4, distributionPointID);
			stmt.setDate(5, date);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * True when rental quantity adjustments exist for the distribution point lines the product
	 * conversion phases in.
	 */
	public boolean existsRQAForPhaseInProducts(long productConversionID) throws ServerArchipelException {
		// A single adjustment on any phase-in line makes this true.
		return exists("select 1 from RENTALQTYADJUSTMENT RQA where RQA.PRODUCTLISTPERDISTRIBPOINT_ID in " + "(select POC.PHASEINPLDP_ID from PHASEOUTCPL POC where POC.PRODUCTCONVERSION_ID = ?)", productConversionID);
	}

	/**
	 * True when standard delivery amounts are set for the distribution point lines the product
	 * conversion phases in.
	 */
	public boolean existsSDLAmountForPhaseInProducts(long productConversionID) throws ServerArchipelException {
		// Only amounts above zero count; rows with an amount of 0 do not make this true.
		return exists("select 1 from STANDARDDELIVERYAMOUNT SDA join STANDARDDELIVERYLINE SDL on SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID "
				+ " where SDA.AMOUNT > 0 and SDL.PRODUCTLISTPERDISTRIBPOINT_ID in " + "(select POC.PHASEINPLDP_ID from PHASEOUTCPL POC where POC.PRODUCTCONVERSION_ID = ?)", productConversionID);
	}

	/**
	 * Binds id to the only placeholder and reports whether at least one row comes back; if the
	 * exception handler returns, the result is false.
	 */
	private boolean exists(String sql, long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
