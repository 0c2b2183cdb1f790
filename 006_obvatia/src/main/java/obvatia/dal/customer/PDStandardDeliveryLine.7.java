package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.CPLTransition;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.customer.TemporaryRentStop;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> {

	private PDWEBUser pdWEBUser;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public void storeStandardDeliveryLine(StandardDeliveryLine sdl, Date today, boolean checkLifeSpan) throws ServerArchipelException {
		// A line entered through a web user takes the settings of that user's plant; otherwise the
		// plant of the session's current business unit is used.
		Plant plant = sdl.getWebUser() != null ? pdWEBUser.getWEBUserPlant(sdl.getWebUser().getID()) : getSession().getCurrentBusinessUnit().getPlant();
		boolean deliveryStdHistory = systemSettingsAndModulesMgr.getIntSettingValue(plant, "DELIVERYSTDHISTORY") == 2;
		//Can we renew the standard delivery line (= change it historically) or do we store it as is? 
		if(deliveryStdHistory && ABSDateUtils.compareSQLDates(today, sdl.getDateInactive()) < 0 && 
							     ABSDateUtils.compareSQLDates(today, sdl.getDateActive()) > 0 && 
							     ((sdl.getChangeFlags() & 2) != 0)) {
			// The old line is closed the day before the new one starts so the two never overlap on
			// today.
			Date yesterday = ABSDateUtils.getDatePlusDays(today, -1);
			//Set inactive the standarddelivery
			updateDateInactive(sdl.getID(), sdl.getDateActive(), yesterday);
			//Get the already created temporary customer stops for the standard delivery
			List deliveryStops = genericLoadAll(sdl.getID(), TemporaryDeliveryStop.class);
			List rentStops = genericLoadAll(sdl.getID(), TemporaryRentStop.class);
			long oldID = sdl.getID();
			// An ID of -1 makes create() insert a new row instead of updating the old one; oldID
			// keeps the previous key for the transition record.
			sdl.setID(-1);
			sdl.setRenewal(true);
			sdl.setRenewalStartDate(sdl.getDateActive());
			sdl.setRenewalEndDate(sdl.getDateInactive());
			sdl.setDateActive(today);
			// The copy keeps the old line's date inactive and starts today, so old and new lines
			// meet without a gap: the old one ends yesterday. Example: active 01-03, inactive
			// 31-12, today 15-06 gives old 01-03..14-06 and new 15-06..31-12.
			if (checkLifeSpan && !allowDuplCPL()) {
				checkLifespan(sdl);
			}
			long newID = create(sdl);
			
			//Re create the temporary stops for the new delivery
			for (Iterator deliveryStopIt = deliveryStops.iterator();deliveryStopIt.hasNext();) {
				TemporaryDeliveryStop tStop = (TemporaryDeliveryStop) deliveryStopIt.next();
				// Each stop is relinked to sdl, which now carries the new ID from create(), and
				// reset to -1 so it is inserted as a copy; the originals stay on the old line.
				tStop.setStandardDeliveryLine(sdl);
				tStop.setID(-1);
				genericCreate(tStop);
			}
			for (Iterator rentStopIt = rentStops.iterator();rentStopIt.hasNext();) {
				TemporaryRentStop tStop = (TemporaryRentStop) rentStopIt.next();
				tStop.setStandardDeliveryLine(sdl);
				tStop.setID(-1);
				genericCreate(tStop);
			}
			// The transition record links old and new line only when the route optimisation module
			// is present.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEOPTTCS)) {
				CPLTransition cplt = new CPLTransition();
				cplt.setOldStandardDeliveryLine(new StandardDeliveryLine(oldID));
				cplt.setNewStandardDeliveryLine(new StandardDeliveryLine(newID));
				cplt.setSystemUserID(getSysUserID());
				cplt.setTimestamp(Timestamp.valueOf(java.time.LocalDateTime.now()));
				genericCreate(cplt);
			}
		} else {
			super.store(sdl);
		}
	}
	
	/**
	 * Besides closing the line, this clears the renewal dates and sets RENEWAL to N, so the closed
	 * line no longer counts as a renewal.
	 */
	private void updateDateInactive(long ID, Date dateActive, Date dateInactive) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update STANDARDDELIVERYLINE set DATEACTIVE = ?, "
								   +"DATEINACTIVE = ?, "
								   +"RENEWALSTARTDATE = ?, "
								   +"RENEWALENDDATE = ?, "
								   +"RENEWAL = ?, "
								   +"SYSTEMUSER_ID = ?, "
								   +"TIMESTAMP = ? "
								   +"where STANDARDDELIVERYLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			byte index = 1;
			stmt.setDate(index++, dateActive);
			stmt.setDate(index++, dateInactive);
			stmt.setNull(index++, java.sql.Types.DATE);
			stmt.setNull(index++, java.sql.Types.DATE);
			stmt.setString(index++, "N");
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(java.time.LocalDateTime.now()));
			stmt.setLong(index++, ID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * The query has two parameters (date, customer) and a third for the activity only when
	 * activity is not null; callers must bind them in that order. Only lines starting strictly
	 * after the date are matched.
	 */
	private String getSqlForFutureSDLofCustomer(Activity activity) {
		StringBuffer result = new StringBuffer("select sdl.standarddeliveryline_id "
												+ "  from standarddeliveryline sdl "
												+ " where sdl.dateactive > ? "
												+ "   and sdl.productlistpercustomer_id in "
												+ "       (select productlistpercustomer_id "
												+ "          from productlistpercustomer "
												+ "         where customer_id = ? ");
		if(activity != null) {
			result.append(" and product_id in (select p.product_id from product p, productgroup pg where "
							 +" p.productgroup_id = pg.productgroup_id and "
							 +" pg.activity_id = ?)");
		}
		result.append(")");
		return result.toString();
	}
	
	/**
	 * Children are deleted before the lines themselves, since their rows point to the lines
	 * through standarddeliveryline_id; the line delete must stay last.
	 */
	public void deleteFutureSDLofCustomer(long customerID, Date selectedDate, Activity activity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = "";
		try {
			//Delete the temporary delivery stops
			sqlStatement = " delete "
						  + "   from temporarydeliverystop tds "
						  + "  where tds.standarddeliveryline_id in ( "
						  + getSqlForFutureSDLofCustomer(activity)
						  + ")";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, selectedDate);
			stmt.setLong(2, customerID);
			if(activity != null) {
				stmt.setLong(3, activity.getID());
			}
			stmt.executeUpdate();
			stmt.close();

			//Delete the standard delivery amounts.
			sqlStatement = " delete "
						  + "   from standarddeliveryamount sda "
						  + "  where sda.standarddeliveryline_id in ( "
						  + getSqlForFutureSDLofCustomer(activity)
						  + ")";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, selectedDate);
			stmt.setLong(2, customerID);
			if(activity != null) {
				stmt.setLong(3, activity.getID());
			}
			stmt.executeUpdate();
			stmt.close();

			//Delete the standard delivery lines.
			sqlStatement = " delete "
						  + "   from standarddeliveryline "
						  + "  where standarddeliveryline_id in ( "
						  + getSqlForFutureSDLofCustomer(activity)
						  + ")";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, selectedDate);
			stmt.setLong(2, customerID);
			if(activity != null) {
				stmt.setLong(3, activity.getID());
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Closes every line of the customer that is active on selectedDate (date active on or before
	 * it, date inactive after it) by setting its date inactive to selectedDate. A null activity
	 * means all activities.
	 */
	public void updateStandardDeliveryLineEndDate(long customerID, Date selectedDate, Activity activity) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update STANDARDDELIVERYLINE sdl "
								  + "set DATEINACTIVE = ?, "
								  + "    SYSTEMUSER_ID = ?, "
								  + "    TIMESTAMP = ? "
								  + "where sdl.dateactive <= ? "
								  + "and sdl.dateinactive > ? "
								  + "and sdl.productlistpercustomer_id in ( "
								  + "     select productlistpercustomer_id "
								  + "     from productlistpercustomer "
								  + "     where customer_id = ?";
			if(activity != null) {
				sqlStatement += " and product_id in (select p.product_id from product p, productgroup pg where "
						 +" p.productgroup_id = pg.productgroup_id and "
						 +" pg.activity_id = ?)";
			}
			sqlStatement +=")";
						  
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setDate(idx++, selectedDate);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(java.time.LocalDateTime.now()));
			stmt.setDate(idx++, selectedDate);
			stmt.setDate(idx++, selectedDate);
			stmt.setLong(idx++, customerID);
			if(activity != null) {
				stmt.setLong(idx++, activity.getID());
			}

			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Changes the active lifespan of the standard delivery lines of a product list per customer.
	 * 
	 * A null start or end date leaves that date unchanged.
	 */
	public void updateSDLLifespan(long plpcID, Date startDate, Date endDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp timestamp = Timestamp.valueOf(java.time.LocalDateTime.now());
		String sqlStatement = "";
		try {
			//update if the active date is indicated
			if (startDate != null) {
				sqlStatement = "update STANDARDDELIVERYLINE set DATEACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where PRODUCTLISTPERCUSTOMER_ID = ? and DATEACTIVE < ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setDate(1, startDate);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, plpcID);
				stmt.setDate(5, startDate);
				stmt.executeUpdate();
				stmt.close();
			}

			//update if the inactive date is indicated
			if (endDate != null) {
				sqlStatement = "update STANDARDDELIVERYLINE\r\n"
						+ " set DATEINACTIVE = ?,\r\n"
						+ " SYSTEMUSER_ID = ?,\r\n"
						+ " TIMESTAMP = ?\r\n"
						+ " where PRODUCTLISTPERCUSTOMER_ID = ?\r\n"
						+ " and DATEINACTIVE > ? \r\n";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setDate(1, endDate);
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, plpcID);
				stmt.setDate(5, endDate);
				stmt.executeUpdate();
				stmt.close();
			}
	
			//Remove lines whose date active now lies after their date inactive
			if(startDate != null && endDate != null) {
				sqlStatement = "select STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ? "
								 + "  and  DATEACTIVE > DATEINACTIVE "
								 + " for update OF STANDARDDELIVERYLINE_ID NOWAIT";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, plpcID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					//There is still an "invalid" standard delivery line left - delete.
					DbUtils.close(stmt);
					sqlStatement = "delete from STANDARDDELIVERYLINE "
									+ "where PRODUCTLISTPERCUSTOMER_ID = ? and DATEACTIVE > DATEINACTIVE ";
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, plpcID);
					stmt.executeUpdate();
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Only lines whose location equals oldLocation are changed; with a null oldLocation the
	 * equality test matches no rows.
	 */
	public void updateStandardDeliveryLineLocation(long plpcID, String location, String oldLocation) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update STANDARDDELIVERYLINE sdl "
								  + "set LOCATION = ?, "
								  + "    SYSTEMUSER_ID = ?, "
								  + "    TIMESTAMP = ? "
								  + "where sdl.productlistpercustomer_id = ? "
								  + "and sdl.location = ?";
						  
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, location);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(java.time.LocalDateTime.now()));
			stmt.setLong(idx++, plpcID);
			stmt.setString(idx++, oldLocation);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Loads all DeliverySchemes and the current DeliveryScheme data. Doesn't load the standard deliveries
	 * @param plpcID
	 * @return Collection of StandardDeliveryLine objects. Each StandardDeliveryLine hold the date active and the id of the deliveryScheme
	 *         And the deliveryScheme object.
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDeliverySchemes(long plpcID) throws ServerArchipelException {
		return getAllDeliverySchemes(plpcID, null);
	}
		
	/**
	 * Loads all DeliverySchemes and the current DeliveryScheme data. Doesn't load the standard deliveries
	 * @param plpcID
	 * @param drivingDate
	 * @return Collection of StandardDeliveryLine objects. Each StandardDeliveryLine hold the date active and the id of the deliveryScheme
	 *         And the deliveryScheme object.
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDeliverySchemes(long plpcID, Date drivingDate) throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			String sqlStatement = null;
			ArrayList all = null;
			try{
				sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID,"+
										"SDL.DELIVERYSCHEME_ID," +
										"SDL.DATEACTIVE, " +
										"SDL.DATEINACTIVE" +
										" from STANDARDDELIVERYLINE SDL,DELIVERYSCHEME where SDL.PRODUCTLISTPERCUSTOMER_ID = ?" +
										" AND DELIVERYSCHEME.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID "+
										(drivingDate != null ? "AND SDL.DATEINACTIVE >= ? ":"") +
										"ORDER BY DELIVERYSCHEME.FREQUENCY ";
				
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, plpcID);
				if(drivingDate != null)
					stmt.setDate(2, drivingDate);
				rs = stmt.executeQuery();
				while(rs.next()){
					long id = rs.getLong(1);
					StandardDeliveryLine sdl = new StandardDeliveryLine(id);
					CustomerDeliverySchemePerWeek ds = new CustomerDeliverySchemePerWeek(rs.getLong(2));
					genericLoadInfo(ds, DeliveryScheme.class);
					sdl.setDateActive(rs.getDate(3));
					sdl.setDeliveryScheme(ds);
					if(all == null)
						all = new ArrayList();
					all.add(sdl);
				}
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			} finally {
				DbUtils.close(rs,stmt);
			}
			return all;
		}
	
	/**
	 * Looks only at lines still active today. A delivery point ID of -1 means any delivery point.
	 * rownum < 2 stops after the first match.
	 */
	public boolean existsStandardDeliveryForDeliveryScheme(long customerID,long deliverySchemeID,long deliveryPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try{
			sqlStatement = 	"select 1 from standarddeliveryline a, productlistpercustomer b " +
							"where a.deliveryscheme_id = ? and " +
							"a.productlistpercustomer_id = b.productlistpercustomer_id and b.customer_id = ? and a.dateinactive >= ? ";
		
			if (deliveryPointID != -1) {
				//Restrict to standard deliveries on the given delivery point
				sqlStatement += "and exists (select 1 from standarddelivery s, distributionpoint d where s.standarddelivery_id = a.standarddelivery_id and " +
					"s.distributionpoint_id = d.distributionpoint_id and d.deliverypoint_id = ?)";
			}
			sqlStatement += " and rownum < 2";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, deliverySchemeID);
			stmt.setLong(2, customerID);
			stmt.setDate(3, java.sql.Date.valueOf(java.time.LocalDate.now()));
			if (deliveryPointID != -1) 
				stmt.setLong(4, deliveryPointID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return false;
	}

	/**
	 * Same as the check above, but also needs an amount above zero on the given day.
	 */
	public boolean existsStandardDeliveryForDeliverySchemeAndDay(long customerID, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try{
			sqlStatement = 	"select 1 from standarddeliveryline a,productlistpercustomer b,standarddeliveryamount c where " +
							"a.deliveryscheme_id = ? and " +
							"c.day_id = ? and " +
							"c.amount > 0 and " +
							"c.standarddeliveryline_id = a.standarddeliveryline_id and " +
							"a.productlistpercustomer_id = b.productlistpercustomer_id and b.customer_id = ? and a.dateinactive >= ? ";
		
			if (deliveryPointID != -1) {
				sqlStatement += "and exists (select 1 from standarddelivery s, distributionpoint d where s.standarddelivery_id = a.standarddelivery_id and " +
					"s.distributionpoint_id = d.distributionpoint_id and d.deliverypoint_id = ?)";
			}
			sqlStatement += " and rownum < 2";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, deliverySchemeID);
			stmt.setLong(2, dayID);
			stmt.setLong(3, customerID);
			stmt.setDate(4, java.sql.Date.valueOf(java.time.LocalDate.now()));
			if (deliveryPointID != -1) 
				stmt.setLong(5, deliveryPointID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return false;
	}

	/**
	 * Checks if the standarddelivery contains this day.
	 */
	public boolean existsStandardDeliveryForStandardDeliveryLine(long dayID, long sdLineID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try{
			sqlStatement = 	"select 1 from standarddeliveryamount c where " +
							"c.day_id = ? and " +
							"c.standarddeliveryline_id = ? and rownum < 2";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, dayID);
			stmt.setLong(2, sdLineID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return false;
	}
	
	/**
	 * Matches on product, size and finishing method of the product list entry; amounts of zero
	 * count as well.
	 */
	public boolean existsStandardDeliveryForDeliverySchemeAndDayAndProduct(long customerID, long deliverySchemeID, long dayID, long productID, long sizeID, long fmID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try{
			sqlStatement = 	"select 1 from standarddeliveryline a,productlistpercustomer b,standarddeliveryamount c where " +
							"a.deliveryscheme_id = ? and " +
							"c.day_id = ? and " +
							" c.standarddeliveryline_id = a.standarddeliveryline_id and " +
							"a.productlistpercustomer_id = b.productlistpercustomer_id and b.customer_id = ? and a.dateinactive >= ? and "+
							"b.product_id = ? and "+
							"b.sizedefinition_id = ? and "+
							"b.finishingmethod_id = ? and rownum < 2";			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, deliverySchemeID);
			stmt.setLong(2, dayID);
			stmt.setLong(3, customerID);
			stmt.setDate(4, java.sql.Date.valueOf(java.time.LocalDate.now()));
			stmt.setLong(5, productID);
			stmt.setLong(6, sizeID);
			stmt.setLong(7, fmID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs,stmt);
		}
		return false;
	}
	
}
