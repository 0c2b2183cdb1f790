/*
 * Maps StandardDelivery objects to STANDARDDELIVERY rows and answers the lookups other code needs
 * about them. The constructor fills the inherited SQL strings. create and store share bind, which
 * sets the 22 non-key columns in TABLE_FIELDS order. loadInfo, readRow and select share
 * readDataIntoObject, which reads those columns back in the same order, so TABLE_FIELDS, STORE,
 * bind and readDataIntoObject must change together. The query methods run on the connection from
 * Transaction and pass exceptions to ExceptionHandlerServer; when that call returns, they fall
 * back to an empty list, null or a default value.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.DTOGetStandardDelivery;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.DeliveryScan;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDelivery extends PersistenceDelegate<StandardDelivery> {

	public PDStandardDelivery() {
		// Column order here is positional: CREATE binds these 23 columns in this order, and
		// readDataIntoObject reads them from the second column on.
		TABLE_FIELDS = "STANDARDDELIVERY_ID, DISTRIBUTIONPOINT_ID, SEQUENCENUMBER, TRANSPORTARTICLE_ID, PLANTDEPARTMENT_ID, GENERATINGZEROLINES, NUMBEROFTRANSPORTARTICLES, LASTPACKINGDATE, CORRECTSHORTAGES, CORRECTOVERDELIVERIES, TRUCKLOADPOSITION, LINENREDUCTION, WEIGHINGCATEGORY_ID, DELIVERSTERILE, CLEANRETURN, MAXDAYSBEFORETOGENPACKN, COMBINEDTRANSPORTATIONNR, ALLOWRECALCPLANNEDDATA, RECALCULATEMINSTOCKQTY, RECALCULATESTDDELIVERYQTY, CONSUMPTIONDAYS, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from STANDARDDELIVERY where STANDARDDELIVERY_ID = ?";
		// getParams(23) must give one placeholder per TABLE_FIELDS column, so adding a column
		// means changing this count, STORE, bind and readDataIntoObject together.
		CREATE = "insert into STANDARDDELIVERY (" + TABLE_FIELDS + ") values (" + getParams(23) + ")";
		// These are the same 22 columns bind sets, in the same order, with the key as the 23rd
		// placeholder, which store sets.
		STORE = "update STANDARDDELIVERY set DISTRIBUTIONPOINT_ID = ?, SEQUENCENUMBER = ?, TRANSPORTARTICLE_ID = ?, PLANTDEPARTMENT_ID = ?, GENERATINGZEROLINES = ?, NUMBEROFTRANSPORTARTICLES = ?, LASTPACKINGDATE = ?, CORRECTSHORTAGES = ?, CORRECTOVERDELIVERIES = ?, TRUCKLOADPOSITION = ?, LINENREDUCTION = ?, WEIGHINGCATEGORY_ID = ?, DELIVERSTERILE = ?, CLEANRETURN = ?, MAXDAYSBEFORETOGENPACKN = ?, COMBINEDTRANSPORTATIONNR = ?, ALLOWRECALCPLANNEDDATA = ?, RECALCULATEMINSTOCKQTY = ?, RECALCULATESTDDELIVERYQTY = ?, CONSUMPTIONDAYS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STANDARDDELIVERY_ID = ?";
		REMOVE = "delete from STANDARDDELIVERY where STANDARDDELIVERY_ID = ?";
		// Locks the row with for update and returns who changed it last and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STANDARDDELIVERY where STANDARDDELIVERY_ID = ? for update";
	}

	/**
	 * The next key comes from getTableNextID and is written back to obj before the insert. It is
	 * bound as parameter 1, and bind fills parameters 2 to 23.
	 */
	@Override
	public long create(PreparedStatement stmt, StandardDelivery obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "STANDARDDELIVERY");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	/**
	 * Binding from 1 makes bind return 23, the index of the where-clause key. An update that
	 * touches no row is raised as an SQLException, so an unknown or deleted ID does not pass
	 * silently.
	 */
	@Override
	public void store(PreparedStatement stmt, StandardDelivery obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Sets the 22 non-key columns from idx on, in TABLE_FIELDS order, and returns the next free
	 * index: from 2 it returns 24, from 1 it returns 23. Missing links become SQL NULL and
	 * booleans become 'Y' or 'N'. The audit columns take sysUserID and the current time, not
	 * values held by obj.
	 */
	private int bind(PreparedStatement stmt, StandardDelivery obj, long sysUserID, int idx) throws SQLException {
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDistributionPoint().getID());
		}
		stmt.setByte(idx++, obj.getSequenceNumber());
		if (obj.getTransportArticle() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getTransportArticle().getID());
		}
		if (obj.getPlantDepartment() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getPlantDepartment().getID());
		}
		stmt.setString(idx++, obj.isGeneratingZeroLines() ? "Y" : "N");
		stmt.setByte(idx++, obj.getNumberOfTransportArticles());
		stmt.setDate(idx++, obj.getLastPackingDate());
		stmt.setString(idx++, obj.isCorrectShortages() ? "Y" : "N");
		stmt.setString(idx++, obj.isCorrectOverDeliveries() ? "Y" : "N");
		stmt.setString(idx++, obj.getTruckLoadPosition());
		stmt.setInt(idx++, obj.getLinenReduction());
		if (obj.getWeighingCategory() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getWeighingCategory().getID());
		}
		stmt.setString(idx++, obj.isDeliverSterile() ? "Y" : "N");
		stmt.setString(idx++, obj.isCleanReturn() ? "Y" : "N");
		stmt.setInt(idx++, obj.getMaxDaysBeforeToGenPackN());
		stmt.setInt(idx++, obj.getCombinedTransportationNr());
		stmt.setInt(idx++, obj.getAllowRecalcPlannedData());
		stmt.setString(idx++, obj.isRecalculateMinStockQty() ? "Y" : "N");
		stmt.setString(idx++, obj.isRecalculateStdDeliveryQty() ? "Y" : "N");
		stmt.setInt(idx++, obj.getConsumptionDays());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * Looks the row up by obj's ID. Reading starts at column 2 because column 1 is the key obj
	 * already holds. No row raises an SQLException.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, StandardDelivery obj) throws Exception {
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
	}

	/**
	 * Reads the 22 non-key columns from idx on and returns the next index. getLong gives 0 for
	 * NULL, so for each nullable link wasNull, not the value, decides between null and a stub
	 * object holding only the ID. Any flag other than 'Y', NULL included, reads as false.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, StandardDelivery obj, int idx) throws SQLException {
		long distributionPointID = rs.getLong(idx++);
		obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
		obj.setSequenceNumber(rs.getByte(idx++));
		long transportArticleID = rs.getLong(idx++);
		obj.setTransportArticle(rs.wasNull() ? null : new TransportArticle(transportArticleID));
		long plantDepartmentID = rs.getLong(idx++);
		obj.setPlantDepartment(rs.wasNull() ? null : new PlantDepartment(plantDepartmentID));
		obj.setGeneratingZeroLines("Y".equals(rs.getString(idx++)));
		obj.setNumberOfTransportArticles(rs.getByte(idx++));
		obj.setLastPackingDate(rs.getDate(idx++));
		obj.setCorrectShortages("Y".equals(rs.getString(idx++)));
		obj.setCorrectOverDeliveries("Y".equals(rs.getString(idx++)));
		obj.setTruckLoadPosition(rs.getString(idx++));
		obj.setLinenReduction(rs.getInt(idx++));
		long weighingCategoryID = rs.getLong(idx++);
		obj.setWeighingCategory(rs.wasNull() ? null : new WeighingCategory(weighingCategoryID));
		obj.setDeliverSterile("Y".equals(rs.getString(idx++)));
		obj.setCleanReturn("Y".equals(rs.getString(idx++)));
		obj.setMaxDaysBeforeToGenPackN(rs.getInt(idx++));
		obj.setCombinedTransportationNr(rs.getInt(idx++));
		obj.setAllowRecalcPlannedData(rs.getInt(idx++));
		obj.setRecalculateMinStockQty("Y".equals(rs.getString(idx++)));
		obj.setRecalculateStdDeliveryQty("Y".equals(rs.getString(idx++)));
		obj.setConsumptionDays(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is STANDARDDELIVERY_ID.
	 */
	private StandardDelivery readRow(ResultSet rs) throws SQLException {
		StandardDelivery obj = new StandardDelivery(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * Runs a query over STANDARDDELIVERY aliased SD with the given where, join or order clause
	 * appended, binds values in order with setObject and maps each row through readRow. The column
	 * list must start with STANDARDDELIVERY_ID, followed by the other columns in TABLE_FIELDS
	 * order, because readRow reads by position. The list is empty when nothing matches, or when an
	 * exception is handled without being rethrown.
	 */
	private ArrayList<StandardDelivery> select(String where, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StandardDelivery> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + getTableFields("SD") + " from STANDARDDELIVERY SD " + where);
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
	 * Returns the first column of the first row as a long. Three cases give defaultValue: no row,
	 * a NULL value, and an exception that ExceptionHandlerServer.handle does not rethrow. For
	 * example, min over no matching rows still yields one row holding NULL, so the caller gets
	 * defaultValue rather than 0.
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
	 * The standard delivery of the distribution point with the sequence number, or null.
	 */
	public StandardDelivery getDeliveryStandard(long distributionPointID, int sequenceNumber) throws ServerArchipelException {
		// The query has no order by, so when several rows share the distribution point and
		// sequence number, the first row the database returns is taken.
		List<StandardDelivery> deliveries = select("where SD.DISTRIBUTIONPOINT_ID = ? and SD.SEQUENCENUMBER = ?", distributionPointID, sequenceNumber);
		return deliveries.isEmpty() ? null : deliveries.get(0);
	}

	/**
	 * As getDeliveryStandard, with the details of the standard delivery loaded when asked.
	 */
	public StandardDelivery getDeliveryStandard(long distributionPointID, int sequenceNumber, boolean withDetails) throws ServerArchipelException {
		// Details are loaded only for a delivery that was found. With withDetails false, this is
		// the same as the two-argument lookup.
		StandardDelivery delivery = getDeliveryStandard(distributionPointID, sequenceNumber);
		if (delivery != null && withDetails) {
			loadDetails(delivery);
		}
		return delivery;
	}

	/**
	 * The id of the first standard delivery of the distribution point, or -1.
	 */
	public long getDeliveryStandardForDistributionPoint(long distributionPointID) throws ServerArchipelException {
		// min over no rows gives a single NULL row, which selectLong turns into -1. The lowest ID
		// is taken, not the lowest sequence number.
		return selectLong("select min(STANDARDDELIVERY_ID) from STANDARDDELIVERY where DISTRIBUTIONPOINT_ID = ?", -1, distributionPointID);
	}

	/**
	 * The first standard delivery of the distribution point, or null.
	 */
	public StandardDelivery getStandardDeliveryDetailsForECA(long distributionPointID) throws ServerArchipelException {
		// Ordering by sequence number returns the delivery with the lowest sequence number,
		// although every row of the distribution point is still read.
		List<StandardDelivery> deliveries = select("where SD.DISTRIBUTIONPOINT_ID = ? order by SD.SEQUENCENUMBER", distributionPointID);
		return deliveries.isEmpty() ? null : deliveries.get(0);
	}

	/**
	 * Gives the distribution point its first standard delivery (sequence number 1) when it has
	 * none.
	 */
	public void createStandarDeliveryForDP(DistributionPoint distributionPoint) throws ServerArchipelException {
		// An existing delivery gives an ID above 0 and ends the method here; an empty result gives
		// -1 and lets creation go ahead.
		if (getDeliveryStandardForDistributionPoint(distributionPoint.getID()) > 0) {
			return;
		}
		StandardDelivery delivery = new StandardDelivery();
		delivery.setDistributionPoint(distributionPoint);
		// Only the distribution point and sequence number 1 are set; every other field keeps
		// whatever a new StandardDelivery holds.
		delivery.setSequenceNumber((byte) 1);
		create(delivery);
	}

	/**
	 * The product of the first standard delivery line of the standard delivery, or -1.
	 */
	public long getFirstProductOfDeliveryStandard(long distributionPointID, int sequenceNumber) throws ServerArchipelException {
		// Lines are taken in STANDARDDELIVERYLINE_ID order, so the product of the lowest-keyed
		// line is returned. A delivery without lines, or no matching delivery, gives -1.
		return selectLong("select PLPD.PRODUCT_ID from STANDARDDELIVERYLINE SDL join STANDARDDELIVERY SD on SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID "
				+ " join PRODUCTLISTPERDISTRIBPOINT PLPD on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ " where SD.DISTRIBUTIONPOINT_ID = ? and SD.SEQUENCENUMBER = ? order by SDL.STANDARDDELIVERYLINE_ID", -1, distributionPointID, sequenceNumber);
	}

	/**
	 * Distribution point number and sequence number of the standard delivery, for a log line.
	 */
	public ArrayList<Long> getInfoForLog(long standardDeliveryID) throws ServerArchipelException {
		// The result holds the distribution point number, then the sequence number. It is empty
		// when the ID matches no row, or when the inner join drops a row that has no distribution
		// point.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select DIP.DISTRIBUTIONPOINTNUMBER, SD.SEQUENCENUMBER from STANDARDDELIVERY SD join DISTRIBUTIONPOINT DIP "
					+ " on DIP.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID where SD.STANDARDDELIVERY_ID = ?");
			stmt.setLong(1, standardDeliveryID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result.add(rs.getLong(1));
				result.add(rs.getLong(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The linen reduction of the standard delivery of the distribution point with the sequence
	 * number; 0 when there is none.
	 */
	public int getLinenReduction(long distributionPointID, int sequenceNumber) throws ServerArchipelException {
		// No matching row and a NULL column both give 0. The long is narrowed to int.
		return (int) selectLong("select LINENREDUCTION from STANDARDDELIVERY where DISTRIBUTIONPOINT_ID = ? and SEQUENCENUMBER = ?", 0, distributionPointID, sequenceNumber);
	}

	/**
	 * The number of transport articles of the standard deliveries of the distribution point.
	 */
	public int getNoOfTransportArticlesForPrintingStickers(long distributionPointID) throws ServerArchipelException {
		// nvl turns a sum over no rows into 0, so the default is reached only after a handled
		// exception. For example, deliveries with 2 and 3 transport articles give 5.
		return (int) selectLong("select nvl(sum(NUMBEROFTRANSPORTARTICLES), 0) from STANDARDDELIVERY where DISTRIBUTIONPOINT_ID = ?", 0, distributionPointID);
	}

	/**
	 * The transport article of the first standard delivery of the distribution point, or null.
	 */
	public TransportArticle getTransportArticleForConsNote(long distributionPointID) throws ServerArchipelException {
		// Reuses the lowest-sequence lookup. A missing delivery, or one without a transport
		// article, gives null without any load.
		StandardDelivery delivery = getStandardDeliveryDetailsForECA(distributionPointID);
		if (delivery == null || delivery.getTransportArticle() == null) {
			return null;
		}
		// The delivery holds only a stub article with its ID, so the article is loaded before it
		// is returned.
		genericLoadInfo(delivery.getTransportArticle());
		return delivery.getTransportArticle();
	}

	/**
	 * The code of the transport article the product, size and finishing method is delivered in at
	 * the distribution point, or null.
	 */
	public String getTransportArticleForLuumakiExport(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// The joins run from the delivery through its lines to the product list entry, so only
		// deliveries carrying this product with this size and finishing method count; among
		// several, the lowest sequence number wins. Deliveries without a transport article drop
		// out of the inner join.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select TA.CODE from STANDARDDELIVERY SD join TRANSPORTARTICLE TA on TA.TRANSPORTARTICLE_ID = SD.TRANSPORTARTICLE_ID "
					+ " join STANDARDDELIVERYLINE SDL on SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID "
					+ " join PRODUCTLISTPERDISTRIBPOINT PLPD on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
					+ " where SD.DISTRIBUTIONPOINT_ID = ? and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? order by SD.SEQUENCENUMBER");
			stmt.setLong(1, distributionPointID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, finishingMethodID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The total standard amount of the product for the week day of the date on the running
	 * standard delivery lines of the customer (department, route when given).
	 */
	public int getStandardDelProductAmountSum(long customerID, long departmentID, long routeID, long productID, Date date) throws ServerArchipelException {
		// getValue numbers week days 1 for Monday to 7 for Sunday, matched against DAY.DAYNUMBER;
		// a Wednesday gives 3.
		int dayOfWeek = date.toLocalDate().getDayOfWeek().getValue();
		// There are nine parameters. Department and route are each bound twice so that 0 or less
		// disables that filter. The date is bound twice for the active window, which includes
		// lines that start or end on that date and lines with no end. For example, departmentID 0
		// with routeID 12 sums over all the customer's departments, provided route 12 has a stop
		// for the customer.
		return (int) selectLong("select nvl(sum(SDA.AMOUNT), 0) from STANDARDDELIVERYAMOUNT SDA join DAY D on D.DAY_ID = SDA.DAY_ID "
				+ " join STANDARDDELIVERYLINE SDL on SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID "
				+ " join PRODUCTLISTPERDISTRIBPOINT PLPD on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ " join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID join DEPARTMENT DEP on DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID "
				+ " where DEP.CUSTOMER_ID = ? and (? <= 0 or DEP.DEPARTMENT_ID = ?) and PLPD.PRODUCT_ID = ? and D.DAYNUMBER = ? "
				+ " and (? <= 0 or exists (select 1 from ROUTESTOP RS where RS.ROUTE_ID = ? and RS.CUSTOMER_ID = DEP.CUSTOMER_ID)) "
				+ " and SDL.DATEACTIVE <= ? and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?)", 0,
				customerID, departmentID, departmentID, productID, dayOfWeek, routeID, routeID, date, date);
	}

	/**
	 * The standard deliveries of the customer to generate packing notes for: of its distribution
	 * points within the department and distribution point number ranges (and the delivery point
	 * when given), clean return ones only when asked for, in truck load or number order.
	 */
	public ArrayList<StandardDelivery> getStandardDeliveries(DTOGetStandardDelivery parameters) throws ServerArchipelException {
		// There are twelve parameters. Each range bound and the delivery point are bound twice so
		// that 0 or less leaves that condition out; the clean return flag comes last, and nvl
		// counts a NULL CLEANRETURN as 'N'. Only active departments and distribution points are
		// read. The truck load sort adds TRUCKLOADPOSITION ahead of the number order.
		return select("join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID join DEPARTMENT DEP on DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID "
				+ " where DEP.CUSTOMER_ID = ? and DIP.ACTIVE = 'Y' and DEP.ACTIVE = 'Y' "
				+ " and (? <= 0 or DEP.DEPARTMENTNUMBER >= ?) and (? <= 0 or DEP.DEPARTMENTNUMBER <= ?) "
				+ " and (? <= 0 or DIP.DISTRIBUTIONPOINTNUMBER >= ?) and (? <= 0 or DIP.DISTRIBUTIONPOINTNUMBER <= ?) "
				+ " and (? <= 0 or DIP.DELIVERYPOINT_ID = ?) and nvl(SD.CLEANRETURN, 'N') = ? "
				+ (parameters.isTruckLoadSort() ? " order by SD.TRUCKLOADPOSITION, DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, SD.SEQUENCENUMBER"
						: " order by DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, SD.SEQUENCENUMBER"),
				parameters.getCustomerID(), parameters.getMinDepartmentNo(), parameters.getMinDepartmentNo(), parameters.getMaxDepartmentNo(), parameters.getMaxDepartmentNo(),
				parameters.getMinDipNo(), parameters.getMinDipNo(), parameters.getMaxDipNo(), parameters.getMaxDipNo(),
				parameters.getDeliveryPointID(), parameters.getDeliveryPointID(), parameters.isCleanReturn() ? "Y" : "N");
	}

	/**
	 * The standard amounts for the week day of the delivery date on the running standard delivery
	 * lines of the customer (department when given) as delivery scans for the outscan sort.
	 */
	public List<DeliveryScan> getAllStandardDeliveryScansForOutscanSort(Date deliveryDate, long customerID, long departmentID, long plantDepartmentID, boolean fromOSB,
			long processingBusinessUnitID, long internalBusinessUnitID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliveryScan> result = new ArrayList<>();
		try {
			// Only amounts above 0 on lines active on the delivery date are read, in department
			// and distribution point number order.
			stmt = con.prepareStatement("select DEP.CUSTOMER_ID, DEP.DEPARTMENT_ID, DIP.DISTRIBUTIONPOINT_ID, DIP.DELIVERYPOINT_ID, PLPD.PRODUCT_ID, PLPD.SIZEDEFINITION_ID, "
					+ " PLPD.FINISHINGMETHOD_ID, SDA.AMOUNT from STANDARDDELIVERYAMOUNT SDA join DAY D on D.DAY_ID = SDA.DAY_ID "
					+ " join STANDARDDELIVERYLINE SDL on SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID "
					+ " join STANDARDDELIVERY SD on SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID "
					+ " join PRODUCTLISTPERDISTRIBPOINT PLPD on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
					+ " join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID join DEPARTMENT DEP on DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID "
					+ " where D.DAYNUMBER = ? and SDA.AMOUNT > 0 and SDL.DATEACTIVE <= ? and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?) "
					+ " and (? <= 0 or DEP.CUSTOMER_ID = ?) and (? <= 0 or DEP.DEPARTMENT_ID = ?) and (? <= 0 or SD.PLANTDEPARTMENT_ID = ?) "
					+ " order by DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER");
			// Parameters 1 to 3 are the week day, then the date twice for the active window.
			int idx = 1;
			stmt.setInt(idx++, deliveryDate.toLocalDate().getDayOfWeek().getValue());
			stmt.setDate(idx++, deliveryDate);
			stmt.setDate(idx++, deliveryDate);
			// Parameters 4 to 9 bind each filter twice to fit the "? <= 0 or column = ?" pattern,
			// so a value of 0 or less leaves that filter out.
			for (long filter : new long[] { customerID, departmentID, plantDepartmentID }) {
				stmt.setLong(idx++, filter);
				stmt.setLong(idx++, filter);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryScan scan = new DeliveryScan();
				scan.setCustomerLink(new CustomerLink(rs.getLong(1)));
				scan.setDepartmentLink(new DepartmentLink(rs.getLong(2)));
				scan.setDistributionPointLink(new DistributionPointLink(rs.getLong(3)));
				// DELIVERYPOINT_ID may be NULL; the link is then left unset instead of pointing at
				// ID 0.
				long deliveryPointID = rs.getLong(4);
				if (!rs.wasNull()) {
					scan.setDeliveryPointLink(new DeliveryPointLink(deliveryPointID));
				}
				scan.setProductLink(new ProductLink(rs.getLong(5)));
				scan.setSizeDefinitionLink(new SizeDefinitionLink(rs.getLong(6)));
				scan.setFinishingMethod(new FinishingMethod(rs.getLong(7)));
				scan.setTotalNumberOfPieces(rs.getInt(8));
				scan.setPlannedDeliveryDate(deliveryDate);
				// Business units and plant department come from the arguments, not from the row,
				// so every scan of one call carries the same ones. The optional ones are set only
				// when above 0.
				scan.setBusinessUnit(new BusinessUnit(processingBusinessUnitID));
				if (internalBusinessUnitID > 0) {
					scan.setInternalProcessingBU(new BusinessUnit(internalBusinessUnitID));
				}
				if (plantDepartmentID > 0) {
					scan.setPlantDepartment(new PlantDepartment(plantDepartmentID));
				}
				result.add(scan);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Sets the plant department of all standard deliveries of the customer's distribution points; a
	 * plant department ID of 0 or less clears it.
	 */
	public void updateStandardDeliveryPlantDepartmentForCustomer(long customerID, long plantDepartmentID) throws ServerArchipelException {
		// One statement updates every standard delivery of every distribution point in the
		// customer's departments and stamps it with the current user and time. A customer without
		// any such delivery changes no row, and no error is raised.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update STANDARDDELIVERY set PLANTDEPARTMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DISTRIBUTIONPOINT_ID in "
					+ "(select DIP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DIP join DEPARTMENT D on D.DEPARTMENT_ID = DIP.DEPARTMENT_ID where D.CUSTOMER_ID = ?)");
			if (plantDepartmentID > 0) {
				stmt.setLong(1, plantDepartmentID);
			} else {
				stmt.setNull(1, Types.NUMERIC);
			}
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The transport article of the first standard delivery of the pool item's distribution point, loaded, or null. */
	public TransportArticle getTransportArticleForOutscanPool(long uniqueItemID) throws ServerArchipelException {
		// The query skips deliveries without a transport article and orders by sequence number, so
		// selectLong takes the first delivery that has one. When there is none, the -1 default
		// becomes null in loadedTransportArticle.
		return loadedTransportArticle(selectLong("select SD.TRANSPORTARTICLE_ID from STANDARDDELIVERY SD join UNIQUEITEM UI on UI.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID"
				+ " where UI.UNIQUEITEM_ID = ? and SD.TRANSPORTARTICLE_ID is not null order by SD.SEQUENCENUMBER", -1, uniqueItemID));
	}

	/**
	 * The transport article of the first standard delivery of the item's distribution point (the
	 * wearer's for a personal item, the item's own for a pool item), loaded, or null.
	 */
	public TransportArticle getTransportArticleForOutscanScreen(long uniqueItemID) throws ServerArchipelException {
		// The outer joins keep pool items, which have no UNIQUEITEMNONPOOL or employment row, and
		// coalesce then falls back to the item's own distribution point. A personal item with a
		// wearer employment uses the employment's distribution point.
		return loadedTransportArticle(selectLong("select SD.TRANSPORTARTICLE_ID from UNIQUEITEM UI left outer join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " left outer join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID"
				+ " join STANDARDDELIVERY SD on SD.DISTRIBUTIONPOINT_ID = coalesce(WE.DISTRIBUTIONPOINT_ID, UI.DISTRIBUTIONPOINT_ID)"
				+ " where UI.UNIQUEITEM_ID = ? and SD.TRANSPORTARTICLE_ID is not null order by SD.SEQUENCENUMBER", -1, uniqueItemID));
	}

	/**
	 * An ID of 0 or less, such as the -1 default from selectLong, gives null. Any other ID loads
	 * the full article through the transport article delegate.
	 */
	private TransportArticle loadedTransportArticle(long transportArticleID) throws ServerArchipelException {
		if (transportArticleID <= 0) {
			return null;
		}
		TransportArticle transportArticle = new TransportArticle(transportArticleID);
		getPD(PDTransportArticle.class).loadInfo(transportArticle);
		return transportArticle;
	}
}
