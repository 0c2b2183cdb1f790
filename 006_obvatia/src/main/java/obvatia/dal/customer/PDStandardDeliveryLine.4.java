package obvatia.dal.customer;
import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.customer.TemporaryRentStop;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> {

	/** Data Processor objects */
	private PDSeason pdSeason;
	private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private PDTemporaryRentStop pdTemporaryRentStop;
	private PDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
	private PDStandardDeliveryAmntDetails pdStandardDeliveryAmntDetails;

	/**
	 * Fill all information for the temporary delivery stops using technique similar to filling all amounts
	 */
	private void fillTmpDeliveryStop(ArrayList<StandardDeliveryLine> resultArrayList, long id, boolean line, java.sql.Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlTmpDeliveryStop;
		try {
			sqlTmpDeliveryStop = "select " + getGenericTableFields(TemporaryDeliveryStop.class) + "from TEMPORARYDELIVERYSTOP "
					+ "where STANDARDDELIVERYLINE_ID in  (" + getSDLSelectIn(line, date) + ")";

			stmt = con.prepareStatement(sqlTmpDeliveryStop);
			stmt.setLong(1, id);
			// getSDLSelectIn takes the id as its first parameter and, when a date is given, the
			// same date twice as the second and third; the binding here must match that order.
			if (date != null) {
				stmt.setDate(2, date);
				stmt.setDate(3, date);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 2 is STANDARDDELIVERYLINE_ID in the generic field list; column 1 is
				// handed to readDataIntoObject as the start index.
				if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(2)))) {
					StandardDeliveryLine sdl = resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(2))));
					if (sdl != null) {
						TemporaryDeliveryStop temporarydeliverystop = new TemporaryDeliveryStop();
						pdTemporaryDeliveryStop.readDataIntoObject(rs, temporarydeliverystop, 1);
						sdl.getTemporaryDeliveryStops().add(temporarydeliverystop);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/*
	 * Fill all information for the temporary rent stops using technique similar to filling all amounts
	 */
	private void fillTmpRentStop(ArrayList<StandardDeliveryLine> resultArrayList, long id, boolean line, java.sql.Date date) throws SQLException,
			ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlTmpRentStop;
		try {
			sqlTmpRentStop = "select  " + getGenericTableFields(TemporaryRentStop.class) + "from TEMPORARYRENTSTOP "
					+ "where STANDARDDELIVERYLINE_ID in (" + getSDLSelectIn(line, date) + ")";
			stmt = con.prepareStatement(sqlTmpRentStop);
			stmt.setLong(1, id);
			if (date != null) {
				stmt.setDate(2, date);
				stmt.setDate(3, date);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(2)))) {
					StandardDeliveryLine sdl = resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(2))));
					if (sdl != null) {
						TemporaryRentStop temporaryRentStop = new TemporaryRentStop();
						pdTemporaryRentStop.readDataIntoObject(rs, temporaryRentStop, 1);
						sdl.getTemporaryRentStops().add(temporaryRentStop);
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fill all amounts per week into StandardDeliveryLine objects of the resultArrayList collection
	 * @param resultArrayList
	 * @param ID
	 * @throws SQLException
	 */
	public void fillAllAmounts(List<StandardDeliveryLine> resultArrayList, long ID) throws SQLException {
		Connection con = Transaction.getConnection();

		String sqlStatement = getSqlDelAmount("?");
		PreparedStatement stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, ID);
		ResultSet rs = stmt.executeQuery();

		fillAllAmounts(resultArrayList, con, rs, stmt, sqlStatement, ID, null);
	}

	/**
	 * Fill all amounts per week into StandardDeliveryLine objects of the resultArrayList collection
	 * @param resultArrayList
	 * @param con
	 * @param rs
	 * @param stmt
	 * @param sql
	 * @param ID
	 * @param date
	 * @throws SQLException
	 */
	private void fillAllAmounts(List<StandardDeliveryLine> resultArrayList, Connection con, ResultSet rs, PreparedStatement stmt, String sql, long ID,
			java.sql.Date date) throws SQLException {
		// The statement and result set passed in are closed and replaced, so anything the caller
		// opened on them is released before the query runs again.
		DbUtils.close(rs, stmt);
		// No catch here: SQL errors reach the caller, unlike the other fill methods that pass them
		// to the exception handler.
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, ID);
			if (date != null) {
				stmt.setDate(2, date);
				stmt.setDate(3, date);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Lookup relies on StandardDeliveryLine equality by id; rows whose line is not in
				// the list are skipped.
				if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(1)))) {
					StandardDeliveryLine sdl = resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(1))));
					if (sdl != null) {
						AmountPerDay amountPerDay = new AmountPerDay(new Day(rs.getLong(2)), rs.getInt(4));
						// Columns here are line id, day id, day number, amount and previous
						// amount; a null previous amount becomes 0, which is why wasNull is
						// checked right after getInt.
						amountPerDay.setDayNumber(rs.getByte(3));
						int prevAmount = rs.getInt(5);
						amountPerDay.setPreviousAmount(rs.wasNull() ? 0 : prevAmount);
						if (sdl.getAllAmounts() == null) {
							sdl.setAllAmounts(new java.util.ArrayList<AmountPerDay>());
						}
						sdl.getAllAmounts().add(amountPerDay);
					}
				}
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fill all StandardDeliveryAmntDetails to StandardDeliveryLines
	 * use techique from similar fillTmpDeliveryStop
	 * @param resultArrayList
	 * @throws ServerArchipelException
	 */
	private void fillStandardDeliveryAmntDetails(ArrayList<StandardDeliveryLine> resultArrayList, long ID, boolean line, java.sql.Date date)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlAllAmountsDetails;
		try {
			sqlAllAmountsDetails = "select STANDARDDELIVERYAMNTDETAILS_ID,STANDARDDELIVERYLINE_ID," + "  ITEMNUMBER, QUANTITY, INSTRUCTIONS, "
					+ "DAY_ID, SYSTEMUSER_ID, TIMESTAMP " + "   from STANDARDDELIVERYAMNTDETAILS " + "where STANDARDDELIVERYLINE_ID in ("
					+ getSDLSelectIn(line, date) + ")";
			stmt = con.prepareStatement(sqlAllAmountsDetails);
			stmt.setLong(1, ID);
			if (date != null) {
				stmt.setDate(2, date);
				stmt.setDate(3, date);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Unlike the stop loaders there is no null check on the found line, since indexOf
				// cannot miss after contains succeeds.
				if (resultArrayList.contains(new StandardDeliveryLine(rs.getLong(2)))) {
					StandardDeliveryLine sdl = resultArrayList.get(resultArrayList.indexOf(new StandardDeliveryLine(rs.getLong(2))));

					StandardDeliveryAmntDetails standardDeliveryAmntDetails = new StandardDeliveryAmntDetails(rs.getLong(1));
					pdStandardDeliveryAmntDetails.readDataIntoObject(rs, standardDeliveryAmntDetails, 1);
					if (sdl.getAllAmountsDetails() == null) {
						sdl.setAllAmountsDetails(new java.util.ArrayList<StandardDeliveryAmntDetails>());
					}
					sdl.getAllAmountsDetails().add(standardDeliveryAmntDetails);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fill the phase-in/phase-out product codes and the conversion start date of the given line
	 * @throws ServerArchipelException
	 */
	private void fillPhaseInOutInfo(StandardDeliveryLine sdl) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlPhaseInOut;
		try {
			sqlPhaseInOut = "SELECT (SELECT P.CODE\n" + "          FROM PRODUCT P\n" + "         WHERE P.PRODUCT_ID = PC.DESTINATIONPRODUCT_ID),\n"
					+ "       PC.STARTDATE,\n" + "       (SELECT P.CODE\n" + "          FROM PRODUCT P\n" + "         WHERE P.PRODUCT_ID = PC.SOURCEPRODUCT_ID)\n"
					+ "  FROM PRODUCTCONVERSION PC, PRODUCTCONVERSIONCPL PCCPL\n"
					+ " WHERE PC.PRODUCTCONVERSION_ID = PCCPL.PRODUCTCONVERSION_ID\n" + "   AND PC.STATUS = ?\n"
					+ "   AND PCCPL.PRODUCTLISTPERDISTRIB" + "POINT_ID = ?";

			stmt = con.prepareStatement(sqlPhaseInOut);
			int idx = 1;
			// Only conversions with STATUS 1 are read; if several match, only the first row is
			// used and the line keeps its old values when none match.
			stmt.setInt(idx++, 1);
			stmt.setLong(idx, sdl.getProductListPerDistrPoint().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				idx = 1;
				sdl.setPhaseInProductCode(rs.getString(idx++));
				sdl.setProdConversionStartDate(rs.getDate(idx++));
				sdl.setPhaseOutProductCode(rs.getString(idx));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** 
	 * Get the StandardDeliveryLines of the given PLPD and standard delivery, optionally restricted to a
	 * delivery scheme and a season (-1 means no restriction), with their temporary delivery and rent stops.
	 */
	public ArrayList getAllOverlapSDL(long plpdID, long sdID, long dsID, long sID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Get the StandardDeliveryLine - One TO MANY
			String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID \n" + "        from STANDARDDELIVERYLINE SDL \n"
					+ "        where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ? and \n" + "             SDL.STANDARDDELIVERY_ID = ? \n";

			// Each -1 filter both drops its clause and its bind, so the optional parameters stay
			// in step: with dsID -1 and a season given, the season binds at index 3.
			if (dsID != -1) {
				sqlStatement += "  and SDL.DELIVERYSCHEME_ID = ? ";
			}
			if (sID != -1) {
				sqlStatement += " and SDL.SEASON_ID = ?";
			}

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, plpdID);
			stmt.setLong(idx++, sdID);

			if (dsID != -1) {
				stmt.setLong(idx++, dsID);
			}
			if (sID != -1) {
				stmt.setLong(idx, sID);
			}
			rs = stmt.executeQuery();

			ArrayList result = new ArrayList();
			while (rs.next()) {
				idx = 1;

				StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(idx));
				/* Get the list of temporary deliveryStops */
				sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));

				/* Get the list of temporary rentStops */
				sdl.setTemporaryRentStops(genericLoadAll(sdl.getID(), TemporaryRentStop.class));

				result.add(sdl);
			}
			// On error the handler is called and null is returned instead of a list.
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Get all ACTIVE StandardDeliveryLine objects (with some key attributes)
	 * for the given PLPC.ID, DS.ID, DP.ID.
	 * @param plpcID
	 * @param date
	 * @return ArrayList
	 * @throws ServerArchipelException
	 * @see obvatia.bl.customer.StandardDeliveryLine
	 */
	public ArrayList getMatchingSDL(long plpcID, long delSchemeID, long distrPointID, java.sql.Date date) throws ServerArchipelException {
		return getMatchingSDL(plpcID, delSchemeID, distrPointID, date, false);
	}

	public ArrayList getMatchingSDL(long plpcID, long delSchemeID, long distrPointID, java.sql.Date date, boolean isDifferentDelScheme)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, SDL.PRODUCTLISTPERDISTRIBPOINT_ID, " + "PLPDP.DISTRIBUTIONPOINT_ID, "
					+ "DIP.COSTCENTER_ID, " + "PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, "
					+ "PLPDP.FINISHINGMETHOD_ID, SDL.FIXEDRENTQUANTITY, SDL.DELIVERYSCHEME_ID, DS.FREQUENCY, " + "DS.OFFSETWEEK, DS.CODE, SDL.DATEACTIVE, "
					+ "SDL.DATEINACTIVE, SDL.SEASON_ID, SDL.QTYFREEOFCHARGE, SDL.FREEQTYFREQUENCY, "
					+ "(select plpc.invoicefreqrelatedrentprice\n"
					+ " from productlistpercustomer plpc\n"
					+ " where sdl.productlistpercustomer_id = plpc.productlistpercustomer_id), 0 \n"
					+ "from STANDARDDELIVERYLINE SDL, DELIVERYSCHEME DS, PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP "
					+ "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID and "
					+ "PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and SDL.PRODUCTLISTPERCUSTOMER_ID = ? and SDL.DATEACTIVE <= ? and "
					+ "SDL.DATEINACTIVE >= ? and DIP.DISTRIBUTIONPOINT_ID = ? " + (!isDifferentDelScheme ? "and DS.DELIVERYSCHEME_ID = ? " : "and DS.DELIVERYSCHEME_ID != ? ");

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plpcID);
			// The date is bound twice because a line matches only when DATEACTIVE is on or before
			// it and DATEINACTIVE on or after it.
			stmt.setDate(idx++, date);
			stmt.setDate(idx++, date);
			stmt.setLong(idx++, distrPointID);
			stmt.setLong(idx, delSchemeID);

			rs = stmt.executeQuery();

			// Passing no week statement makes season weeks load one query per line.
			return getStandardDeliveryLinesFromRS(rs, (PreparedStatement) null);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	protected ArrayList getStandardDeliveryLinesFromRS(ResultSet rs, PreparedStatement stmtLoadAllSeasonWeeks) throws SQLException,
			ServerArchipelException {
		return getStandardDeliveryLinesFromRS(rs, stmtLoadAllSeasonWeeks, null, null, null, -1);
	}

	/**
	 * Reads rows positionally, so the select feeding it must list columns in this exact order:
	 * line, PLPD, distribution point, cost center, product, size, finishing method, fixed rent
	 * quantity, scheme id, frequency, offset week, code, active date, inactive date, season, free
	 * quantity, free frequency, invoice-frequency flag, return-to-stock. Each row also runs two
	 * extra loads for its delivery and rent stops.
	 */
	protected ArrayList getStandardDeliveryLinesFromRS(ResultSet rs, PreparedStatement stmtLoadAllSeasonWeeks,
			PreparedStatement stmtLoadAllFreeOfChargeAdjustmentLine, java.sql.Date startDate, java.sql.Date endDate, int invoiceFrequencyID)
			throws SQLException, ServerArchipelException {
		ArrayList result = new ArrayList();
		while (rs.next()) {
			int index = 1;
			StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(index++));
			sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(rs.getLong(index++)));
			sdl.getProductListPerDistrPoint().setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
			sdl.getProductListPerDistrPoint().getDistributionPoint().setCostCenter(new CostCenter(rs.getLong(index++)));
			sdl.getProductListPerDistrPoint().setProduct(new Product(rs.getLong(index++)));
			sdl.getProductListPerDistrPoint().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
			sdl.getProductListPerDistrPoint().setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
			sdl.setFixedRentQuantity(rs.getInt(index++));
			long dsID = rs.getLong(index++);
			if (rs.wasNull()) {
				sdl.setDeliveryScheme(null);
				// A null scheme id skips FREQUENCY, OFFSETWEEK and CODE so the season,
				// free-of-charge and customer columns stay aligned; the select must keep these
				// three right after DELIVERYSCHEME_ID.
				index += 3;
			} else {
				sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(dsID));
				sdl.getDeliveryScheme().setFrequency(rs.getInt(index++));
				sdl.getDeliveryScheme().setOffsetWeek(rs.getInt(index++));
				sdl.getDeliveryScheme().setCode(rs.getString(index++));
			}
			sdl.setDateActive(rs.getDate(index++));
			sdl.setDateInactive(rs.getDate(index++));
			long idSeason = rs.getLong(index++);
			if (rs.wasNull()) {
				sdl.setSeason(null);
			} else {
				sdl.setSeason(new Season(idSeason));
				// Without a prepared week statement the season weeks are loaded per line; with
				// one, the caller's statement is reused and weeks come back as ints.
				if (stmtLoadAllSeasonWeeks == null) {
					sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeks(sdl.getSeason().getID()));
				} else {
					sdl.getSeason().setAllWeeks(pdSeason.loadAllSeasonWeeksAsInts(stmtLoadAllSeasonWeeks, sdl.getSeason().getID()));
				}
			}
			sdl.setQtyFreeOfCharge(rs.getInt(index++));
			sdl.setFreeQtyFrequency(rs.getInt(index++));
			sdl.getProductListPerDistrPoint().setFreeQtyFrequencyFromCustomerActivities(invoiceFrequencyID);
			sdl.setProductListPerCustomer(new ProductListPerCustomer());
			// Only the exact string "Y" counts as true; null or any other value gives false.
			sdl.getProductListPerCustomer().setInvoiceFreqRelatedRentPrice("Y".equals(rs.getString(index++)));
			sdl.getProductListPerCustomer().setAllowReturnToStock(rs.getInt(index++));

			/* Fill in the list of temporary-delivery-stops */
			sdl.setTemporaryDeliveryStops(genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class));

			/* Fill in the list of rent-stops */
			sdl.setTemporaryRentStops(genericLoadAll(sdl.getID(), TemporaryRentStop.class));

			/* Fill in the list of free-of-charge adjustments */
			if (stmtLoadAllFreeOfChargeAdjustmentLine != null) {
				sdl.getProductListPerDistrPoint().setAllFreeOfChargeAdjustmentsPerWeeks(
						pdFreeOfChargeAdjustment.loadAllFreeOfChargeAdjustmentsPerWeeks(stmtLoadAllFreeOfChargeAdjustmentLine,
								sdl.getProductListPerDistrPoint().getID(), startDate, endDate));
			}
			result.add(sdl);
		}
		return result;
	}

	public ArrayList getSDLToInvoice(long plpcID, java.sql.Date startDate, java.sql.Date endDate) throws ServerArchipelException {
		// Defaults to no flag and 0 for the last two arguments.
		return getSDLToInvoice(plpcID, startDate, endDate, false, 0);
	}


}
