/*
 * Maps ProductListPerDistributionPoint objects to PRODUCTLISTPERDISTRIBPOINT rows. Each row is one
 * line per distribution point, product, size and finishing method, carrying a count sequence,
 * quantities, percentages and periods. The create, store and loadInfo paths share bind and
 * readDataIntoObject, which follow TABLE_FIELDS order, and loadInfo also loads the line's product
 * afterwards. Lookups go through two private helpers on the current Transaction connection: select
 * reads whole lines via readRow, and selectLong reads a single number with a caller-chosen
 * default. On these sit queries per customer, per product conversion and per exchange cart count,
 * plus count-sequence shifting and a finishing-method move that skips lines whose new combination
 * already exists.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.eca.ECACountLineDTO;
import obvatia.dto.product.DTOProductForConsNote;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerDistributionPoint extends PersistenceDelegate<ProductListPerDistributionPoint> {

	public PDProductListPerDistributionPoint() {
		// There are twenty columns: the ID, four references, thirteen numbers, the user and the
		// timestamp. bind covers the nineteen after the ID, so create binds 1 plus 2..20 and store
		// binds 1..19 with the ID at 20. readRow relies on the ID being first.
		TABLE_FIELDS = "PRODUCTLISTPERDISTRIBPOINT_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE, HOLIDAYUSAGEFACTOR, ORDERINGMETHOD, RENTALQUANTITY, FREEQTYFREQUENCY, BILLINGPERCENTAGE, DELIVERYPERCENTAGE, CONTRACTPERIOD, PROLONGATIONPERIOD, CANCELADVANCEPERIOD, DELQTYPREVYEAR, PREVYEAR, PLANNEDDELQTYCURRENTYEAR, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
		CREATE = "insert into PRODUCTLISTPERDISTRIBPOINT (" + TABLE_FIELDS + ") values (" + getParams(20) + ")";
		STORE = "update PRODUCTLISTPERDISTRIBPOINT set DISTRIBUTIONPOINT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, COUNTSEQUENCE = ?, HOLIDAYUSAGEFACTOR = ?, ORDERINGMETHOD = ?, RENTALQUANTITY = ?, FREEQTYFREQUENCY = ?, BILLINGPERCENTAGE = ?, DELIVERYPERCENTAGE = ?, CONTRACTPERIOD = ?, PROLONGATIONPERIOD = ?, CANCELADVANCEPERIOD = ?, DELQTYPREVYEAR = ?, PREVYEAR = ?, PLANNEDDELQTYCURRENTYEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
		REMOVE = "delete from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ProductListPerDistributionPoint obj, long sysUserID) throws Exception {
		// The ID is set on obj before the insert, so the caller sees it on return.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTLISTPERDISTRIBPOINT");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductListPerDistributionPoint obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row is reported with vendor code 1403, as in loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the nineteen non-key columns starting at idx and returns the next index, so it returns
	 * 20 from 1. A missing reference becomes NULL, and the timestamp is always the current time.
	 */
	private int bind(PreparedStatement stmt, ProductListPerDistributionPoint obj, long sysUserID, int idx) throws SQLException {
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDistributionPoint().getID());
		}
		if (obj.getProduct() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProduct().getID());
		}
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSizeDefinition().getID());
		}
		if (obj.getFinishingMethod() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getFinishingMethod().getID());
		}
		// The count sequence is bound as a short and the twelve numbers after it as ints, in the
		// order of TABLE_FIELDS.
		stmt.setShort(idx++, obj.getCountSequence());
		stmt.setInt(idx++, obj.getHolydayUsageFactor());
		stmt.setInt(idx++, obj.getOrderingMethod());
		stmt.setInt(idx++, obj.getRentalQuantity());
		stmt.setInt(idx++, obj.getFreeQtyFrequency());
		stmt.setInt(idx++, obj.getBillingPercentage());
		stmt.setInt(idx++, obj.getDeliveryPercentage());
		stmt.setInt(idx++, obj.getContractPeriod());
		stmt.setInt(idx++, obj.getProlongationPeriod());
		stmt.setInt(idx++, obj.getCancelAdvancePeriod());
		stmt.setInt(idx++, obj.getDelQtyPrevYear());
		stmt.setInt(idx++, obj.getPrevYear());
		stmt.setInt(idx++, obj.getPlannedDelQtyCurrentYear());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductListPerDistributionPoint obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
		// This runs only after the result set is closed, and a line without a product skips
		// genericLoadInfo.
		if (obj.getProduct() != null) {
			genericLoadInfo(obj.getProduct());
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ProductListPerDistributionPoint obj, int idx) throws SQLException {
		// getLong returns 0 for NULL, so wasNull decides between null and an ID-only stub for each
		// of the four references.
		long distributionPointID = rs.getLong(idx++);
		obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
		long productID = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long finishingMethodID = rs.getLong(idx++);
		obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
		// The numeric columns are read with getShort and getInt, so a NULL arrives as 0.
		obj.setCountSequence(rs.getShort(idx++));
		obj.setHolydayUsageFactor(rs.getInt(idx++));
		obj.setOrderingMethod(rs.getInt(idx++));
		obj.setRentalQuantity(rs.getInt(idx++));
		obj.setFreeQtyFrequency(rs.getInt(idx++));
		obj.setBillingPercentage(rs.getInt(idx++));
		obj.setDeliveryPercentage(rs.getInt(idx++));
		obj.setContractPeriod(rs.getInt(idx++));
		obj.setProlongationPeriod(rs.getInt(idx++));
		obj.setCancelAdvancePeriod(rs.getInt(idx++));
		obj.setDelQtyPrevYear(rs.getInt(idx++));
		obj.setPrevYear(rs.getInt(idx++));
		obj.setPlannedDelQtyCurrentYear(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is PRODUCTLISTPERDISTRIBPOINT_ID.
	 */
	private ProductListPerDistributionPoint readRow(ResultSet rs) throws SQLException {
		ProductListPerDistributionPoint obj = new ProductListPerDistributionPoint(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The where argument is appended after the aliased table, so it may start with joins and must
	 * carry its own where keyword. The field list from getTableFields must begin with the ID,
	 * because readRow reads column 1 as the ID. Values are bound with setObject in order. If the
	 * handler returns after a failure, the lines read so far are returned.
	 */
	private ArrayList<ProductListPerDistributionPoint> select(String where, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductListPerDistributionPoint> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + getTableFields("PLPD") + " from PRODUCTLISTPERDISTRIBPOINT PLPD " + where);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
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

	/**
	 * Reads column 1 of the first row. No row, a NULL value or a handled failure all give
	 * defaultValue. Example: max() over no matching rows yields one NULL row, so the caller's
	 * default comes back.
	 */
	private long selectLong(String sql, long defaultValue, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				long value = rs.getLong(1);
				return rs.wasNull() ? defaultValue : value;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return defaultValue;
	}

	/**
	 * The line of the product, size and finishing method at the distribution point, or null.
	 */
	public ProductListPerDistributionPoint getPLPD(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// Nothing orders the rows, so with several matches the first row the database returns
		// wins.
		List<ProductListPerDistributionPoint> lines = select("where PLPD.DISTRIBUTIONPOINT_ID = ? and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ?",
				distributionPointID, productID, sizeDefinitionID, finishingMethodID);
		return lines.isEmpty() ? null : lines.get(0);
	}

	public ProductListPerDistributionPoint getUnique(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		return getPLPD(distributionPointID, productID, sizeDefinitionID, finishingMethodID);
	}

	/**
	 * The id of the line with the distribution point, product, size and finishing method of the
	 * given one, or -1.
	 */
	@Override
	public long getUnique(ProductListPerDistributionPoint plpd) throws ServerArchipelException {
		// All four references must be set, or this fails on a null before the query runs.
		return getPLPDPID(plpd.getDistributionPoint().getID(), plpd.getProduct().getID(), plpd.getSizeDefinition().getID(), plpd.getFinishingMethod().getID());
	}

	public long getPLPDPID(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// Returns -1 when nothing matches, which changeFinishingMethod tells apart from a real ID
		// by testing for a value above 0.
		return selectLong("select PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?", -1, distributionPointID, productID, sizeDefinitionID, finishingMethodID);
	}

	/**
	 * The ordering method of the line (with its id), or null.
	 */
	public ProductListPerDistributionPoint loadOrderingMethodForPLPD(long plpdID) throws ServerArchipelException {
		// Using Long.MIN_VALUE as the default separates a missing row or NULL from any real
		// ordering method, 0 included. The returned line holds only its ID and ordering method.
		long orderingMethod = selectLong("select ORDERINGMETHOD from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", Long.MIN_VALUE, plpdID);
		if (orderingMethod == Long.MIN_VALUE) {
			return null;
		}
		ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint(plpdID);
		plpd.setOrderingMethod((int) orderingMethod);
		return plpd;
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPointForECA(long plpdID) throws ServerArchipelException {
		List<ProductListPerDistributionPoint> lines = select("where PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = ?", plpdID);
		return lines.isEmpty() ? null : lines.get(0);
	}

	/**
	 * The lines of the customer's distribution points for the product, size and finishing method.
	 */
	public ArrayList<ProductListPerDistributionPoint> getAllPLPDP(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// Lines reach the customer through their distribution point's department and are sorted by
		// distribution point.
		return select("join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DIP.DEPARTMENT_ID "
				+ " where D.CUSTOMER_ID = ? and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? order by PLPD.DISTRIBUTIONPOINT_ID",
				customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	/**
	 * The lines of the customer for the source product, size and finishing method of a product
	 * conversion that are not converted by it yet.
	 */
	public ArrayList<ProductListPerDistributionPoint> loadAllForProductConversion(long productConversionID, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException {
		// Lines already linked to the conversion in PRODUCTCONVERSIONCPL are excluded. The
		// conversion ID is bound fifth to match the placeholder order in the SQL, not its position
		// in the method's parameters.
		return select("join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DIP.DEPARTMENT_ID "
				+ " where D.CUSTOMER_ID = ? and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? "
				+ " and not exists (select 1 from PRODUCTCONVERSIONCPL PCC where PCC.PRODUCTCONVERSION_ID = ? and PCC.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID) "
				+ " order by PLPD.DISTRIBUTIONPOINT_ID", customerID, productID, sizeDefinitionID, finishingMethodID, productConversionID);
	}

	/**
	 * The highest count sequence used at the distribution point (0 when none).
	 */
	public int getMaxCountSequence(long distributionPointID) throws ServerArchipelException {
		// max() returns one row even when the point has no lines, and its NULL becomes 0 through
		// selectLong.
		return (int) selectLong("select max(COUNTSEQUENCE) from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ?", 0, distributionPointID);
	}

	/**
	 * This delegates to getMaxCountSequence, so both give the same value.
	 */
	public int getMaxSequenceForDistributionPoint(long distributionPointID) throws ServerArchipelException {
		return getMaxCountSequence(distributionPointID);
	}

	/**
	 * Shifts the count sequences of the distribution point in the range by the step.
	 */
	public void changeCountSequenceForDistribPoint(long distributionPointID, int fromSequence, int toSequence, int step) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = COUNTSEQUENCE + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ " where DISTRIBUTIONPOINT_ID = ? and COUNTSEQUENCE between ? and ?");
			stmt.setInt(1, step);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, distributionPointID);
			// min and max make the argument order irrelevant, and between includes both ends.
			// Example: from 5 to 3 with step 1 turns sequences 3, 4 and 5 into 4, 5 and 6, and
			// leaves every other line of the point unchanged.
			stmt.setInt(5, Math.min(fromSequence, toSequence));
			stmt.setInt(6, Math.max(fromSequence, toSequence));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updatePLPDForBillingAndDeliveryPercentage(long plpdID, int billingPercentage, int deliveryPercentage) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Only the two percentages and the audit columns change. An unknown ID updates nothing
			// and raises no error.
			stmt = con.prepareStatement("update PRODUCTLISTPERDISTRIBPOINT set BILLINGPERCENTAGE = ?, DELIVERYPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?");
			stmt.setInt(1, billingPercentage);
			stmt.setInt(2, deliveryPercentage);
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(5, plpdID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The number of standard delivery lines of the distribution point line.
	 */
	public int getNoOfDependentSDL(long plpdID) throws ServerArchipelException {
		// count(*) always returns one row, so the default of 0 is used only after a handled
		// failure.
		return (int) selectLong("select count(*) from STANDARDDELIVERYLINE where PRODUCTLISTPERDISTRIBPOINT_ID = ?", 0, plpdID);
	}

	/**
	 * The standard amount for the week day (1 Monday .. 7 Sunday) of the running standard
	 * delivery lines of the product, size and finishing method at the distribution point.
	 */
	public int getNormStockAmount(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int dayOfWeek) throws ServerArchipelException {
		// Today's date is bound twice. A standard delivery line counts when it became active on or
		// before today and either has no inactive date or one on or after today.
		Date today = new Date(System.currentTimeMillis());
		// nvl turns a day without any amounts into 0 instead of NULL.
		return (int) selectLong("select nvl(sum(SDA.AMOUNT), 0) from STANDARDDELIVERYAMOUNT SDA join STANDARDDELIVERYLINE SDL on SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID "
				+ " join PRODUCTLISTPERDISTRIBPOINT PLPD on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID join DAY D on D.DAY_ID = SDA.DAY_ID "
				+ " where PLPD.DISTRIBUTIONPOINT_ID = ? and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? and D.DAYNUMBER = ? "
				+ " and SDL.DATEACTIVE <= ? and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?)", 0,
				distributionPointID, productID, sizeDefinitionID, finishingMethodID, dayOfWeek, today, today);
	}

	/**
	 * Per size of the product at the distribution point, the id of its line there.
	 */
	public Map<Long, Long> getProductAllSizesListPerDistributionPoint(long productID, long distributionPointID) throws ServerArchipelException {
		Map<Long, Long> result = new LinkedHashMap<>();
		// The LinkedHashMap keeps the query's size order. If a size has lines under several
		// finishing methods, the later line's ID replaces the earlier one for that size. Every
		// line must have a size set.
		for (ProductListPerDistributionPoint plpd : select("where PLPD.PRODUCT_ID = ? and PLPD.DISTRIBUTIONPOINT_ID = ? order by PLPD.SIZEDEFINITION_ID", productID, distributionPointID)) {
			result.put(plpd.getSizeDefinition().getID(), plpd.getID());
		}
		return result;
	}

	/**
	 * The products delivered at the distribution point, for a consignment note.
	 */
	public List<DTOProductForConsNote> getProductsForConsignmentNote(long distributionPointID) throws ServerArchipelException {
		List<DTOProductForConsNote> result = new ArrayList<>();
		// Adds one entry per line in count-sequence order, so a product with several sizes or
		// finishing methods appears several times. Every line must have a product.
		for (ProductListPerDistributionPoint plpd : select("where PLPD.DISTRIBUTIONPOINT_ID = ? order by PLPD.COUNTSEQUENCE", distributionPointID)) {
			result.add(new DTOProductForConsNote(plpd.getProduct().getID()));
		}
		return result;
	}

	/**
	 * The count lines of the exchange cart at the distribution point for the day: per line its
	 * norm stock level (the standard amount of the count day, 0 for none), the standard amount of
	 * the day and nothing counted yet.
	 */
	public List<ECACountLineDTO> getCountLinesForECA(long distributionPointID, long dayID, int countDay, Date deliveryDate) throws ServerArchipelException {
		List<ECACountLineDTO> result = new ArrayList<>();
		// An unknown day ID gives 0, which is then passed as the day number to every
		// standard-amount lookup below.
		long dayOfWeek = selectLong("select DAYNUMBER from DAY where DAY_ID = ?", 0, dayID);
		for (ProductListPerDistributionPoint plpd : select("where PLPD.DISTRIBUTIONPOINT_ID = ? order by PLPD.COUNTSEQUENCE", distributionPointID)) {
			ECACountLineDTO line = new ECACountLineDTO();
			line.setPlpdID(plpd.getID());
			long productID = plpd.getProduct().getID();
			long sizeID = plpd.getSizeDefinition().getID();
			long fmID = plpd.getFinishingMethod().getID();
			// Each line needs its product, size and finishing method set, and costs up to two
			// extra queries.
			line.setStandardAmount(getNormStockAmount(distributionPointID, productID, sizeID, fmID, (int) dayOfWeek));
			// A countDay of 0 or below skips the query and sets the norm stock level to 0.
			line.setNormStockLevel(countDay > 0 ? getNormStockAmount(distributionPointID, productID, sizeID, fmID, countDay) : 0);
			result.add(line);
		}
		return result;
	}

	/**
	 * Moves the lines of the product (all sizes when the size is the * size) at the distribution
	 * point from the old to the new finishing method and customer product line; a line whose new
	 * combination already exists is left. Returns [lines moved, lines left].
	 */
	public ArrayList<Integer> changeFinishingMethod(long distributionPointID, long productID, long sizeDefinitionID, long oldFinishingMethodID, long newFinishingMethodID,
			String newFinishingMethodCode, long sizeStarID, long oldPLPCID, long newPLPCID, long reasonCodeID) throws ServerArchipelException {
		int moved = 0;
		int left = 0;
		// When the size equals sizeStarID, every size of the product under the old finishing
		// method is taken, otherwise only the one size. All lines are read before any update runs.
		List<ProductListPerDistributionPoint> lines = sizeDefinitionID == sizeStarID
				? select("where PLPD.DISTRIBUTIONPOINT_ID = ? and PLPD.PRODUCT_ID = ? and PLPD.FINISHINGMETHOD_ID = ?", distributionPointID, productID, oldFinishingMethodID)
				: select("where PLPD.DISTRIBUTIONPOINT_ID = ? and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ?", distributionPointID, productID, sizeDefinitionID, oldFinishingMethodID);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update PRODUCTLISTPERDISTRIBPOINT set FINISHINGMETHOD_ID = ?, PRODUCTLISTPERCUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ " where PRODUCTLISTPERDISTRIBPOINT_ID = ?");
			for (ProductListPerDistributionPoint line : lines) {
				// The check runs per line on the same connection, so it sees moves already made in
				// this loop. Example: lines exist in sizes 1 and 2, and size 2 already exists
				// under the new method. Size 1 moves and size 2 is left, giving [1, 1].
				if (getPLPDPID(distributionPointID, productID, line.getSizeDefinition().getID(), newFinishingMethodID) > 0) {
					left++;
					continue;
				}
				stmt.setLong(1, newFinishingMethodID);
				// PRODUCTLISTPERCUSTOMER_ID is not among TABLE_FIELDS, so the value written here
				// is never read back by readDataIntoObject.
				stmt.setLong(2, newPLPCID);
				stmt.setLong(3, getSysUserID());
				stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(5, line.getID());
				// The row count from executeUpdate is added, so a line removed since it was read
				// adds 0 and appears in neither total.
				moved += stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// Index 0 holds the moved count and index 1 the left count.
		ArrayList<Integer> result = new ArrayList<>();
		result.add(moved);
		result.add(left);
		return result;
	}
}
