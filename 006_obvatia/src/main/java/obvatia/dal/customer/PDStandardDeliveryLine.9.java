package obvatia.dal.customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.AmountPerDayPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> {

	private PDSeason pdSeason;

	public StandardDeliveryLine getStandardDeliveryLine(long productListPerDistributionPointID, Date date, boolean checkAlsoDateActive, long seasonID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Placeholder order follows the text: the point id, the date for dateinactive, the
			// date for dateactive only when checkAlsoDateActive is set, then the season only when
			// seasonID is above zero. The binding below must add parameters in that same order.
			String sqlStatement = "select sdl.standarddeliveryline_id\n" +
					"  from standarddeliveryline sdl\n" +
					getSQLWhereForProductConversionProcessing(checkAlsoDateActive) +
					((seasonID > 0) ? "   and SDL.SEASON_ID = ?\r\n" : "") +
					" order by sdl.dateactive desc";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, productListPerDistributionPointID);
			stmt.setDate(idx++, date);
			if (checkAlsoDateActive)
				stmt.setDate(idx++, date);
			if (seasonID > 0)
				stmt.setLong(idx++, seasonID);
			rs = stmt.executeQuery();
			// No matching line gives null. When several lines match, only the first is loaded and
			// the rest are ignored.
			if (!rs.next())
				return null;
			StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
			load(sdl);
			return sdl;
		}
		catch (Exception e) {
			// A failure is passed to the handler and the caller gets null, the same as when
			// nothing is found.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Same filter as getStandardDeliveryLine but without the season, and every matching line is
	 * loaded, newest dateactive first. Returns an empty list when nothing matches or when the
	 * query fails.
	 */
	public List<StandardDeliveryLine> getStandardDeliveryLineForPLPD(long productListPerDistributionPointID, Date date, boolean checkAlsoDateActive) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StandardDeliveryLine> sdlList = new ArrayList<>();
		try {
			String sqlStatement = "select sdl.standarddeliveryline_id\n" +
					"  from standarddeliveryline sdl\n" +
					getSQLWhereForProductConversionProcessing(checkAlsoDateActive) +
					" order by sdl.dateactive desc";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, productListPerDistributionPointID);
			stmt.setDate(idx++, date);
			if (checkAlsoDateActive)
				stmt.setDate(idx++, date);
			rs = stmt.executeQuery();
			while (rs.next()) {
				StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(1));
				load(sdl);
				sdlList.add(sdl);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return sdlList;
	}

	/**
	 * Shared WHERE clause for the select and update methods. dateinactive is compared strictly, so
	 * a line whose dateinactive equals the date does not count. Callers must bind the point id,
	 * then the date, then the date again only when checkAlsoDateActive is set.
	 */
	private String getSQLWhereForProductConversionProcessing(boolean checkAlsoDateActive) {

		return " where sdl.productlistperdistribpoint_id = ?\n" +
				"   and sdl.dateinactive > ?\n" +
				((checkAlsoDateActive) ? "   and sdl.dateactive <= ?\n" : "");
	}

	/**
	 * Closes every line the shared WHERE clause selects by setting its dateinactive. The SET
	 * parameters come first in the SQL text, so they are bound before the WHERE parameters.
	 */
	public void updateDateInactiveOnStandardDeliveryLines(long productListPerDistributionPointID, Date dateForCheck, boolean checkAlsoDateActive, Date dateInactiveForUpdate) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update standarddeliveryline sdl\n" +
					"   set sdl.dateinactive = ?,\n" +
					"       sdl.systemuser_id = ?,\n" +
					"       sdl.timestamp = ?\n" +
					getSQLWhereForProductConversionProcessing(checkAlsoDateActive);

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, dateInactiveForUpdate);					// new DateInactive
			stmt.setLong(idx++, getSysUserID());						// SystemUser id
			// The stored timestamp comes from the application server clock, not the database
			// clock.
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));			// current time
			stmt.setLong(idx++, productListPerDistributionPointID);
			stmt.setDate(idx++, dateForCheck);							// used as 'dateInactive'
			if (checkAlsoDateActive)
				stmt.setDate(idx++, dateForCheck);						// used to check also dateActive

			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns, for a given product/size/finishing method combination and distribution point, the
	 * Standard Delivery Lines with a quantity free of charge bigger than zero (Qty free of charge > 0)
	 * Next to that, all these selected Standard Delivery Lines must have a DateActive smaller than,
	 * or equal to the given endDate and a DateInactive bigger than or equal to the given endDate.
	 * 
	 * @param productID				Specifies the product ID belonging to the given Standard Delivery Lines
	 * @param sizeDefID				Specifies the size definition ID belonging to the given Standard Delivery Lines
	 * @param finishingMethodID		Specifies the finishing method ID belonging to the given Standard Delivery Lines
	 * @param costCenterID			Specifies the cost center ID of the distribution point belonging to the given Standard Delivery Lines
	 * @param distributionPointID	Specifies the distribution point ID belonging to the given Standard Delivery Lines
	 * @param endDate				Specifies the date on which the selected Standard Delivery Lines should be active
	 * @param invoiceFrequencyID	Specifies the invoice frequency ID used when reading the selected Standard Delivery Lines
	 * @return						ArrayList containing StandardDeliveryLine objects that are active on the given endDate, with quantity free
	 * 								of charge bigger than zero (Qty free of charge > 0)
	 * @throws ServerArchipelException
	 */
	public ArrayList getSDLinesWithFreeOfCharge(long productID, long sizeDefID, long finishingMethodID, long costCenterID, long distributionPointID, Date endDate, int invoiceFrequencyID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Unlike the shared WHERE clause, both date bounds here are inclusive, so a line that
			// ends on endDate still qualifies. Rows are ordered by FREEQTYFREQUENCY.
			String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, SDL.PRODUCTLISTPERDISTRIBPOINT_ID, PLPDP.DISTRIBUTIONPOINT_ID, " +
					"DIP.COSTCENTER_ID, PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, PLPDP.FINISHINGMETHOD_ID, SDL.FIXEDRENTQUANTITY, " +
					"SDL.DELIVERYSCHEME_ID, DS.FREQUENCY, DS.OFFSETWEEK, DS.CODE, SDL.DATEACTIVE, SDL.DATEINACTIVE, SDL.SEASON_ID, SDL.QTYFREEOFCHARGE, " +
					"SDL.FREEQTYFREQUENCY, (select plpc.invoicefreqrelatedrentprice\n" +
					"  from productlistpercustomer plpc\n" +
					"       where sdl.productlistpercustomer_id = plpc.productlistpercustomer_id) , 0\n" +
					"from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS , PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP " +
					"where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
					"and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID " +
					"and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
					"and PLPDP.PRODUCT_ID = ? " +														// 1
					"and PLPDP.SIZEDEFINITION_ID = ? " +												// 2
					"and PLPDP.FINISHINGMETHOD_ID = ? " +												// 3
					"and SDL.DATEACTIVE <= ? " +														// 4
					"and SDL.DATEINACTIVE >= ? " +														// 5
					"and DIP.COSTCENTER_ID = ? " +														// 6
					"and DIP.DISTRIBUTIONPOINT_ID = ? " +												// 7
					"and SDL.QTYFREEOFCHARGE > 0 " +
					"order by SDL.FREEQTYFREQUENCY";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);				// table "PLPDP"	column "PRODUCT_ID"
			stmt.setLong(2, sizeDefID);				// table "PLPDP"	column "SIZEDEFINITION_ID"
			stmt.setLong(3, finishingMethodID);		// table "PLPDP"	column "FINISHINGMETHOD_ID"
			stmt.setDate(4, endDate);				// table "SDL"		column "DATEACTIVE"
			stmt.setDate(5, endDate);				// table "SDL"		column "DATEINACTIVE"
			stmt.setLong(6, costCenterID);			// table "DIP"		column "COSTCENTER_ID"
			stmt.setLong(7, distributionPointID);	// table "DIP"		column "DISTRIBUTIONPOINT_ID"
			rs = stmt.executeQuery();

			// Reading the columns is left to getStandardDeliveryLinesFromRS. Its column order must
			// match this select list, including the trailing constant 0.
			return getStandardDeliveryLinesFromRS(rs, null, null, null, null, invoiceFrequencyID);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Sums FIXEDRENTQUANTITY per product, product code and size over all distribution points of
	 * all departments of the customer. A line counts when dateactive <= lostDate < dateinactive.
	 * Lines with a zero quantity are left out.
	 */
	public ArrayList getLinesToRecordLostCustomer(long customerID, Date lostDate) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList lines = new ArrayList();
		try {
			String sqlStatement = "select PLPDP.PRODUCT_ID, PRODUCT.CODE, PLPDP.SIZEDEFINITION_ID, SUM(SDL.FIXEDRENTQUANTITY) " +
					"from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, DEPARTMENT, PRODUCT " +
					"where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
					"and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
					"and SDL.DATEACTIVE <= ? " +
					"and SDL.DATEINACTIVE > ? " +
					"and DIP.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
					"and DEPARTMENT.CUSTOMER_ID = ? " +
					"and PRODUCT.PRODUCT_ID = PLPDP.PRODUCT_ID " +
					"and SDL.FIXEDRENTQUANTITY != 0 " +
					"group by PLPDP.PRODUCT_ID, PRODUCT.CODE, PLPDP.SIZEDEFINITION_ID " +
					"order by PRODUCT.CODE";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, lostDate);
			stmt.setDate(2, lostDate);
			stmt.setLong(3, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each result is a bare line that only carries product id and code, size
				// definition and the summed quantity. It has no id and is not loaded from the
				// database.
				StandardDeliveryLine standardDeliveryLine = new StandardDeliveryLine();
				standardDeliveryLine.setProductListPerDistrPoint(new ProductListPerDistributionPoint());
				standardDeliveryLine.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(1)));
				standardDeliveryLine.getProductListPerDistrPoint().getProduct().setCode(rs.getString(2));
				standardDeliveryLine.getProductListPerDistrPoint().setSizeDefinition(new SizeDefinition(rs.getLong(3)));
				standardDeliveryLine.setFixedRentQuantity(rs.getInt(4));
				lines.add(standardDeliveryLine);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure the caller gets null, but when nothing matches it gets an empty list.
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return lines;
	}

	/**
	 * Sets for the STANDARDDELIVERYAMOUNT table the AMOUNT attribute to 'amnt' for the standard delivery lines that comply to the parameters.
	 * The statement finds out to which standard delivery lines the STANDARDDELIVERYAMOUNT records have to be updated. It does this by
	 * checking the standard delivery lines that are active on the given date and belong to the given distribution point, product,
	 * size definition and finishing method, and the input dayID (if -1 is given, ALL weekdays will be assumed).
	 * 
	 * @param dipID		Specifies the distribution point ID to which the Standard Delivery Amounts belong
	 * @param prodID	Specifies the product ID to which the Standard Delivery Amounts belong
	 * @param sizeID	Specifies the size definition ID to which the Standard Delivery Amounts belong
	 * @param fmID		Specifies the finishing method ID to which the Standard Delivery Amounts belong
	 * @param dayID		Specifies the day ID to which the Standard Delivery Amounts belong
	 * @param amnt		Specifies the new value of the STANDARDDELIVERYAMOUNT.AMOUNT field
	 * @param date		Specifies the date for which the STANDARDDELIVERYLINE table has to be searched for the DateActive and DateInactive fields
	 * 
	 * @return the number of records that were updated.
	 */
	public int updateStdDelAmntForAvgCalculation(long dipID, long prodID, long sizeID, long fmID, int dayID, int amnt, Date date) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update standarddeliveryamount set " +
					"standarddeliveryamount.amount        = ?, " +
					"standarddeliveryamount.systemuser_id = ?, " +
					"standarddeliveryamount.timestamp     = ? " +
					"where " + ((dayID != -1) ? " standarddeliveryamount.day_id = ? and " : " ") +
					" exists (select standarddeliveryline.standarddeliveryline_id " +
					"from standarddeliveryline, productlistperdistribpoint " +
					"where standarddeliveryline.standarddeliveryline_id = standarddeliveryamount.standarddeliveryline_id " +
					"and standarddeliveryline.productlistperdistribpoint_id = productlistperdistribpoint.productlistperdistribpoint_id " +
					"and standarddeliveryline.dateinactive >= ? " +
					"and standarddeliveryline.dateactive <= ? " +
					"and productlistperdistribpoint.distributionpoint_id = ? " +
					"and productlistperdistribpoint.product_id = ? " +
					"and productlistperdistribpoint.sizedefinition_id = ? " +
					"and productlistperdistribpoint.finishingmethod_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setInt(index++, amnt);							// SET AMOUNT
			stmt.setLong(index++, getSysUserID());					// SET SYSTEMUSER_ID
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

			if (dayID != -1)
				stmt.setInt(index++, dayID);						// WHERE Delivery day							(STANDARDDELIVERYAMOUNT.DAY_ID = ?)
			stmt.setDate(index++, date);							// 	and DATEINACTIVE >= Given date				(STANDARDDELIVERYLINE.DATEINACTIVE >= <date>)
			stmt.setDate(index++, date);							// 		and DATEACTIVE <= Given date			(STANDARDDELIVERYLINE.DATEACTIVE <= <date>)
			stmt.setLong(index++, dipID);							// 			and DIP.ID = Given DIP ID			(SDL.PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = <DIP ID>)
			stmt.setLong(index++, prodID);						// 				and PRODUCT.ID = Given product ID		(SDL.PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = <Prod ID>)
			stmt.setLong(index++, sizeID);						// 					and SIZEDEF.ID = Given so def ID	(SDL.PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = <SOD ID>)
			stmt.setLong(index, fmID);							// 						and FINISHINGMETHOD.ID = Given fm ID(SDL.PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = <FM ID>)
			// The update count is returned. A failure also returns 0, so an error looks the same
			// as no match.
			return stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns null for a null array. Parameters must be bound in this order: one string per code,
	 * then the customer id, then four dates. The date condition takes lines active on the first
	 * date, or lines starting between the third and fourth dates.
	 */
	public PreparedStatement prepareStatementRouteStopsForRouteInfoExport(String[] legacyCodes) throws SQLException {

		if (legacyCodes == null)
			return null;

		// Create string with "?'s" to be used for the 'IN' clause
		String strIn = " (";

		StringBuffer sbIN = new StringBuffer(strIn);
		// For three codes this builds " (?, ?, ? ) ".
		for (int i = 1; i <= legacyCodes.length; i++)
			sbIN.append("?" + ((i < legacyCodes.length) ? ", " : " "));
		sbIN.append(") ");
		strIn = sbIN.toString();

		String sqlStatement = "select pg.legacyproductgroupcode, SDL.STANDARDDELIVERYLINE_ID, SDL.DELIVERYSCHEME_ID, DS.CODE, DS.OFFSETWEEK, DS.FREQUENCY, \n" +
				"        SDL.SEASON_ID, SEASON.CODE, \n" +
				"        PLPD.HOLIDAYUSAGEFACTOR \n" +
				"        , plpd.product_id, p.code, p.productgroup_id, pg.code \n" +
				"        , SDL.DATEACTIVE, SDL.DATEINACTIVE \n" +
				" from standarddeliveryline sdl \n" +
				"        left outer join SEASON  on SDL.SEASON_ID = SEASON.SEASON_ID \n" +
				"        left outer join DELIVERYSCHEME DS on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID \n" +
				"      , productlistperdistribpoint plpd, product p, productgroup pg, finishingmethod fm \n" +
				"      , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP \n" +
				" where sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id \n" +
				"       and plpd.product_id = p.product_id \n" +
				"       and p.productgroup_id = pg.productgroup_id \n" +
				"       and pg.legacyproductgroupcode IN " + strIn + " \n" +
				"       and plpd.finishingmethod_id = fm.finishingmethod_id \n" +
				"       and plpd.distributionpoint_id = dip.distributionpoint_id \n" +
				"       and dip.department_id = dep.department_id \n" +
				"       and dep.customer_id = ? \n" +
				"       and ((sdl.dateactive <= ? and sdl.dateinactive >= ?) \n" +
				"           or \n" +
				"            (sdl.dateactive >= ? and sdl.dateactive <= ?) \n" +
				"           )  order by pg.legacyproductgroupcode, sdl.standarddeliveryline_id ";

		// The caller owns the returned statement and must close it.
		return Transaction.getConnection().prepareStatement(sqlStatement);
	}

	public ArrayList[] getLinesForRouteInfoExport(long customerID, Date minDate, Date maxDate, String[] legacyCodes) throws ServerArchipelException {

		if (legacyCodes == null)
			return null;

		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		int noOfCodes = legacyCodes.length;
		// Slot i collects the lines whose legacy group code equals legacyCodes[i]. A slot stays
		// null when no line has that code.
		ArrayList[] pgList = new ArrayList[noOfCodes];

		// Only loadAll is used here. Its select returns the amounts ordered by day number.
		AmountPerDayPDHelper pdDeliverAmount = new AmountPerDayPDHelper(
				"insert into STANDARDDELIVERYAMOUNT( STANDARDDELIVERYLINE_ID," +
						"DAY_ID,AMOUNT,PREVIOUSAMOUNT,SYSTEMUSER_ID,TIMESTAMP) values (" + getParams(6) + ")",
				"delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ? ",
				"select STANDARDDELIVERYAMOUNT.DAY_ID, DAY.DAYNUMBER, " +
						"STANDARDDELIVERYAMOUNT.AMOUNT, STANDARDDELIVERYAMOUNT.PREVIOUSAMOUNT, " +
						"STANDARDDELIVERYAMOUNT.SYSTEMUSER_ID, STANDARDDELIVERYAMOUNT.TIMESTAMP " +
						"from STANDARDDELIVERYAMOUNT, DAY " +
						"where STANDARDDELIVERYAMOUNT.STANDARDDELIVERYLINE_ID = ? " +
						"and STANDARDDELIVERYAMOUNT.DAY_ID = DAY.DAY_ID " +
						" order by DAY.DAYNUMBER ",
				getSession());

		PreparedStatement stmtRouteStopsForRouteInfoExport = null;
		try {
			stmtRouteStopsForRouteInfoExport = prepareStatementRouteStopsForRouteInfoExport(legacyCodes);
			int idx = 1;
			for (int i = 1; i <= noOfCodes; i++)
				stmtRouteStopsForRouteInfoExport.setString(idx++, legacyCodes[i - 1]);
			stmtRouteStopsForRouteInfoExport.setLong(idx++, customerID);
			// minDate is bound three times: as both bounds of the "active on minDate" test and as
			// the lower bound of the start-date range. maxDate is the upper bound.
			stmtRouteStopsForRouteInfoExport.setDate(idx++, minDate);
			stmtRouteStopsForRouteInfoExport.setDate(idx++, minDate);
			stmtRouteStopsForRouteInfoExport.setDate(idx++, minDate);
			stmtRouteStopsForRouteInfoExport.setDate(idx++, maxDate);

			rs = stmtRouteStopsForRouteInfoExport.executeQuery();
			StandardDeliveryLine sdl = null;
			long idds = -1;
			long idSeason = -1;

			String legacyProductGroup = "";

			while (rs.next()) {
				idx = 1;
				legacyProductGroup = rs.getString(idx++);
				sdl = new StandardDeliveryLine(rs.getLong(idx++));
				idds = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so wasNull is the only way to detect a line
				// without a delivery scheme.
				if (!rs.wasNull()) {
					sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(idds));
					sdl.getDeliveryScheme().setCode(rs.getString(idx++));
					sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(idx++));
					sdl.getDeliveryScheme().setFrequency(rs.getInt(idx++));
					// For route export these properties aren't needed
					sdl.setDeliveryScheme(null);
				}
				else {
					// Skips the scheme code, offset week and frequency columns so the later
					// columns stay aligned.
					idx += 3;
				}
				idSeason = rs.getLong(idx++);
				if (!rs.wasNull()) {
					sdl.setSeason(new Season(idSeason));
					sdl.getSeason().setCode(rs.getString(idx++));
					// Each line with a season triggers a separate query for that season's weeks.
					sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(sdl.getSeason().getID()));
				}
				else
					idx++;

				// -1 marks a point object that only carries the holiday usage factor and product
				// data, not a loaded record.
				sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(-1));
				sdl.getProductListPerDistrPoint().setHolydayUsageFactor(rs.getInt(idx++));
				// Stops are loaded per line, so each row adds further queries besides the amount
				// load below.
				sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));

				// Fields needed for route export
				sdl.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(idx++)));
				sdl.getProductListPerDistrPoint().getProduct().setCode(rs.getString(idx++));
				sdl.getProductListPerDistrPoint().getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
				sdl.getProductListPerDistrPoint().getProduct().getProductGroup().setCode(rs.getString(idx++));
				sdl.getProductListPerDistrPoint().getProduct().getProductGroup().setLegacyProductGroupCode(legacyProductGroup);

				sdl.setDateActive(rs.getDate(idx++));
				sdl.setDateInactive(rs.getDate(idx++));

				// Compensate for nullable dateInactive
				if (sdl.getDateInactive() == null)
					sdl.setDateInactive(ABSDateUtils.getABSMaxDate());

				// Load the amounts per delivery day
				sdl.setAllAmounts(pdDeliverAmount.loadAll(con, sdl.getID()));

				// Add this sdl to the appropriate entry of the pgList
				String lpgc = "";
				for (int counter = 1; counter <= noOfCodes; counter++) {
					lpgc = legacyCodes[counter - 1];
					// Two null codes count as equal. The break adds a line only to the first
					// matching slot, so when a code appears twice the later slot stays null.
					if ((lpgc == null) && (legacyProductGroup == null) || ((lpgc != null) && (lpgc.equals(legacyProductGroup)))) {
						if (pgList[counter - 1] == null)
							pgList[counter - 1] = new ArrayList();
						pgList[counter - 1].add(sdl);
						break;
					}
				}
			}
		}
		catch (SQLException e) {
			// Only SQLException is caught here. After a failure the partly filled array is still
			// returned.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmtRouteStopsForRouteInfoExport);
		}

		return pgList;
	}

}
