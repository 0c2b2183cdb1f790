package obvatia.dal.customer;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> {

	/**
	 * Loaded for each line in getAllSDLsFromPLPCMinimal; it must be set before that method is
	 * called.
	 */
	private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	
	/**
	 * Creates a standard delivery line for the given PLPD when it has none yet.
	 */
	public void createNotExistingSDL(long plpdID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
					"select plpd.productlistperdistribpoint_id , std.standarddelivery_id,\n" + 
					" nvl((select  min(r.adjustmentdate) \n" + 
					"from rentalqtyadjustment r\n" + 
					"where r.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id), sysdate), plpc.productlistpercustomer_id, plpc.dateinactive, cu.customer_id,\n" + 
					"(select cds.deliveryscheme_id\n" + 
					"      from customerdeliveryscheme cds, deliveryscheme d\n" + 
					"      where cds.deliveryscheme_id = d.deliveryscheme_id\n" + 
					"      and cds.customer_id = dep.customer_id\n" + 
					"      and d.frequency =(select min( d.frequency)\n" + 
					"                        from customerdeliveryscheme cds1, deliveryscheme d1\n" + 
					"                        where cds1.deliveryscheme_id = d1.deliveryscheme_id\n" + 
					"                        and cds1.customer_id = cds.customer_id\n" +
					"                        )\n" + 
					"                        and rownum = 1) \n" + 
					"  from productlistperdistribpoint plpd\n" + 
					"  left outer join standarddeliveryline sdl\n" + 
					"    on plpd.productlistperdistribpoint_id =  sdl.productlistperdistribpoint_id, \n" + 
					" productlistpercustomer plpc, distributionpoint dp, department dep,\n" + 
					" customer cu, product pr, sizedefinition sz, standarddelivery std\n" + 
					" where sdl.standarddeliveryline_id is null\n" + 
					"   and plpd.product_id = plpc.product_id\n" + 
					"   and (plpd.sizedefinition_id = plpc.sizedefinition_id or plpc.sizedefinition_id = (select sz.sizedefinition_id from sizedefinition sz where sz.code = '*'))\n" + 
					"   and plpd.finishingmethod_id = plpc.finishingmethod_id\n" + 
					"   and plpd.distributionpoint_id = dp.distributionpoint_id\n" + 
					"   and dp.department_id = dep.department_id\n" + 
					"   and dep.customer_id = cu.customer_id\n" + 
					"   and plpc.customer_id = cu.customer_id\n" + 
					"   and plpc.product_id = pr.product_id\n" + 
					"   and plpd.sizedefinition_id = sz.sizedefinition_id\n" + 
					"   and dp.distributionpoint_id = std.distributionpoint_id\n" + 
					"   and plpd.productlistperdistribpoint_id = ?\n" + 
					"   and pr.product_id = ?\n" + 
					"   and sz.sizedefinition_id = ?\n" + 
					"   and plpd.finishingmethod_id = ?\n" + 
					"   group by plpd.productlistperdistribpoint_id , std.standarddelivery_id,\n" + 
					"         plpc.productlistpercustomer_id, plpc.dateinactive, cu.customer_id , dep.customer_id ";
			stmt = con.prepareStatement(sqlStatement);

			// The four values must follow the order of the placeholders: PLPD, product, size
			// definition, finishing method.
			int idx = 1;
			stmt.setLong(idx++, plpdID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx++, finishingMethodID);
			rs = stmt.executeQuery();
			// Only the first row is used; the query can return one row per standard delivery of
			// the distribution point, and later rows are ignored.
			if (rs.next()) {
				// The ID -1 marks a line that is not yet stored, so create inserts it as new.
				StandardDeliveryLine sdl = new StandardDeliveryLine(-1L);
				sdl.setStandardDelivery(new StandardDelivery(rs.getLong(2)));
				sdl.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(4)));
				sdl.setProductListPerCustomerID(rs.getLong(4));
				sdl.setFixedRentQuantity(0);
				// The start date is the earliest rental quantity adjustment of the PLPD, or the
				// database date when there is none.
				sdl.setDateActive(rs.getDate(3));
				sdl.setDateInactive(rs.getDate(5));
				// Column 7 is the customer's delivery scheme with the lowest frequency; when the
				// customer has none, getLong returns 0 and the scheme gets ID 0.
				sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(rs.getLong(7)));
				// Empty amount lists go in so that create finds lists and not null; the new line
				// starts with no day amounts.
				sdl.setAllAmounts(new ArrayList<>());
				sdl.setAllAmountsDetails(new ArrayList<>());
				sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(plpdID)); 
				create(sdl);
			}
		} catch (Exception sqle) {
			ExceptionHandlerServer.addToLog(sqle.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}		
	}

	public DeliveryScheme getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(long productID,
			long sizeDefinitionID, long finishingMethodID,
			long distributionPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DeliveryScheme deliveryScheme = null;
		try {
			String sqlStatement = 
				"select sdl.deliveryscheme_id\n" + 
				"  from standarddeliveryline sdl\n" + 
				"  join productlistpercustomer plpc\n" + 
				"    on sdl.productlistpercustomer_id = plpc.productlistpercustomer_id\n" + 
				"  join product p\n" + 
				"    on plpc.product_id = p.product_id\n" + 
				"  join sizedefinition sd\n" + 
				"    on plpc.sizedefinition_id = sd.sizedefinition_id\n" + 
				"  join finishingmethod fm\n" + 
				"    on plpc.finishingmethod_id = fm.finishingmethod_id\n" + 
				"  join customer c\n" + 
				"    on plpc.customer_id = c.customer_id\n" + 
				"  join department d\n" + 
				"    on d.customer_id = c.customer_id\n" + 
				"  join distributionpoint dp\n" + 
				"    on dp.department_id = d.department_id\n" + 
				" where p.product_id = ?\n" + 
				"   and sd.sizedefinition_id = ?\n" + 
				"   and fm.finishingmethod_id = ?\n" + 
				"   and dp.distributionpoint_id = ?\n" + 
				"   and plpc.dateactive <= ?\n" + 
				"   and plpc.dateinactive > ?\n" + 
				"   and sdl.dateactive <= ?\n" + 
				"   and sdl.dateinactive > ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx++, finishingMethodID);
			stmt.setLong(idx++, distributionPointID);
			// The same current date is bound four times, so both the PLPC and the line must be
			// active today: started on or before today and ending after it.
			Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx++, currentDate);

			
			rs = stmt.executeQuery();
			// Only the first matching line's scheme is loaded; when nothing matches, null is
			// returned.
			if (rs.next()) {
				deliveryScheme = new DeliveryScheme(rs.getLong(1));
				genericLoad(deliveryScheme);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return deliveryScheme;
	}
	
	public long getAllSDLAmountInInterval(long distributionPointID, long productID, long sizeDefinitionID, 
			long finishingMethodID, Date fromDate, Date toDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long amount = 0L;
		try {
			String sqlStatement = 
				"select SDL.STANDARDDELIVERYLINE_ID, SDA.DAY_ID, SDA.AMOUNT \n" + 
				"  from STANDARDDELIVERYLINE SDL, STANDARDDELIVERYAMOUNT SDA, PRODUCTLISTPERDISTRIBPOINT PLPDP \n" + 
				" where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID \n" + 
				"   and SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID \n" + 
				"   and PLPDP.DISTRIBUTIONPOINT_ID = ? \n" + 
				"   and PLPDP.PRODUCT_ID = ? \n" + 
				"   and PLPDP.SIZEDEFINITION_ID = ? \n" + 
				"   and PLPDP.FINISHINGMETHOD_ID = ? \n" + 
				"   and SDL.DATEACTIVE <= ? \n" + 
				"   and SDL.DATEINACTIVE >= ? \n";	
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, distributionPointID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			// The dates are bound crosswise on purpose: a line counts if it starts on or before
			// toDate and ends on or after fromDate, so any overlap with the interval qualifies.
			stmt.setDate(index++, toDate);
			stmt.setDate(index++, fromDate);
			rs = stmt.executeQuery();
			StandardDeliveryAmntDetails sda = null;
			while (rs.next()) {
				// Each row is one weekday amount of one line, so the running total sums over every
				// line and every day that overlaps the interval.
				index = 1;
				sda = new StandardDeliveryAmntDetails(rs.getLong(index++));
				sda.setDayID(rs.getLong(index++));
				sda.setQuantity(rs.getInt(index++));
				// Day amount times the number of times that weekday occurs from fromDate up to the day before toDate
				amount += (long) (sda.getQuantity() 
						* ABSServerUtils.getWeekDayOccurrencesInInterval(
								fromDate, ABSDateUtils.getDatePlusDays(toDate, -1), 
								ABSDateUtils.fromABSToJavaDayOfWeek((int) sda.getDayID())).size());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return amount;
	}
	
	public ArrayList<StandardDeliveryLine> getAllSDLsFromPLPCMinimal(long plpcID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StandardDeliveryLine> sdls = new ArrayList<StandardDeliveryLine>();
		try {
			String sqlStatement = 
				"SELECT sdl.standarddeliveryline_id,\n" + 
				"       sdl.standarddelivery_id,\n" + 
				"       (select distributionpoint_id\n" + 
				"          from standarddelivery sd\n" + 
				"         where standarddelivery_id = sdl.standarddelivery_id) as DistrPoint\n" + 
				"  FROM standarddeliveryline sdl\n" + 
				" WHERE sdl.productlistpercustomer_id = ? \n" + 
				"   AND SDL.DATEACTIVE <= ? \n" + 
				"   AND SDL.DATEINACTIVE >= ? \n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plpcID);
			stmt.setDate(idx++, date);
			// The same date is bound to both bounds, so only lines active on that date, with both
			// ends inclusive, are returned.
			stmt.setDate(idx, date);
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(idx++));
				StandardDelivery sd = new StandardDelivery(rs.getLong(idx++));
				sd.setDistributionPoint(new DistributionPoint(rs.getLong(idx)));
				sdl.setStandardDelivery(sd);
				// Each line fires a separate query for its temporary delivery stops, one per row.
				sdl.setTemporaryDeliveryStops(pdTemporaryDeliveryStop.loadAll(sdl.getID()));
				sdls.add(sdl);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);			
		} finally {
			DbUtils.close(rs, stmt);
		}
		return sdls;
	}
	
	public int getAmountSumPerCustomerExclCurrentSDL (
			DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = 
				"with PLPDS as\n" + 
				" (select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" + 
				"    from DISTRIBUTIONPOINT          DP,\n" + 
				"         DEPARTMENT                 DT,\n" + 
				"         PRODUCTLISTPERDISTRIBPOINT PLPD\n" + 
				"   where DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" + 
				"     and PLPD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" + 
				"     and PLPD.PRODUCT_ID = ?\n" + 
				"     and PLPD.SIZEDEFINITION_ID = ?\n" + 
				"     and PLPD.FINISHINGMETHOD_ID = ?\n" + 
				"     and DT.CUSTOMER_ID = ?)\n" + 
				"select sum(SDA.AMOUNT)\n" + 
				"  from STANDARDDELIVERYLINE SDL\n" + 
				"  join PLPDS\n" + 
				"    on SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n" + 
				"       PLPDS.PRODUCTLISTPERDISTRIBPOINT_ID, STANDARDDELIVERYAMOUNT SDA\n" + 
				" where SDL.STANDARDDELIVERYLINE_ID = SDA.STANDARDDELIVERYLINE_ID\n" +
				//Exclude the given current SDLs
				(currentSdlIds != null && !currentSdlIds.isEmpty() ?
				"and SDL.STANDARDDELIVERYLINE_ID not in " + addMarksInSQLStatement(currentSdlIds.size())
				: "")
				+
				"   and SDL.DATEINACTIVE > ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, dtoPlpc.getProductID());
			stmt.setLong(idx++, dtoPlpc.getSizeDefinitionID());
			stmt.setLong(idx++, dtoPlpc.getFinishingMethodID());
			stmt.setLong(idx++, dtoPlpc.getCustomerID());
			if (currentSdlIds != null && !currentSdlIds.isEmpty()) {
				for (long currentSdlId : currentSdlIds) {
					stmt.setLong(idx++, currentSdlId);
				}
			}
			// The parameter index after the exclusion list depends on how many IDs were bound, so
			// the date always takes the last slot; with no IDs it is the fifth parameter.
			stmt.setDate(idx, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			// An aggregate always returns one row, and a SUM over no rows is SQL NULL, which
			// getInt reads as 0.
			if (!rs.next()) return 0;
			// The sum is narrowed to int by getInt.
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after the handler returns without throwing; the result is then 0.
		return 0;
	}
	
	public int getBillQtySumPerCustomerExclCurrentSDL (
			DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
					"with PLPDS as \n" + 
					" (select PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n" + 
					"    from DISTRIBUTIONPOINT          DP,\n" + 
					"         DEPARTMENT                 DT,\n" + 
					"         PRODUCTLISTPERDISTRIBPOINT PLPD\n" + 
					"   where DP.DEPARTMENT_ID = DT.DEPARTMENT_ID\n" + 
					"     and PLPD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" + 
					"     and PLPD.PRODUCT_ID = ?\n" + 
					"     and PLPD.SIZEDEFINITION_ID = ?\n" + 
					"     and PLPD.FINISHINGMETHOD_ID = ?\n" + 
					"     and DT.CUSTOMER_ID = ?)\n" + 
					"select  sum(SDL.FIXEDRENTQUANTITY)\n" + 
					"  from STANDARDDELIVERYLINE SDL\n" + 
					"  join PLPDS\n" + 
					"    on SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n" + 
					"       PLPDS.PRODUCTLISTPERDISTRIBPOINT_ID\n" + 
					(!currentSdlIds.isEmpty() ? " where  SDL.STANDARDDELIVERYLINE_ID not in " + addMarksInSQLStatement(currentSdlIds.size()) : "") +
					"   and SDL.DATEINACTIVE > ?"
					;
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, dtoPlpc.getProductID());
			stmt.setLong(idx++, dtoPlpc.getSizeDefinitionID());
			stmt.setLong(idx++, dtoPlpc.getFinishingMethodID());
			stmt.setLong(idx++, dtoPlpc.getCustomerID());
			// An empty list adds no placeholders here and binds nothing, so the date still lands
			// right after the four key values.
			for (long currentSdlId : currentSdlIds) {
				stmt.setLong(idx++, currentSdlId);
			}
			stmt.setDate(idx, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			if (!rs.next()) return 0;
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	/**
	 * Lines come back newest start date first, so the first element is the most recently started
	 * active line.
	 */
	public List<StandardDeliveryLine> getStandardDeliveryLineList(
			long plpdID, Date date, long seasonID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StandardDeliveryLine> sdlList = new ArrayList<StandardDeliveryLine>();
		try {
			String sqlStatement = 
				" select SDL.STANDARDDELIVERYLINE_ID, PLDP.BILLINGPERCENTAGE, PLDP.DELIVERYPERCENTAGE \n" + 
				"  from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLDP \n" + 
				" where SDL.productlistperdistribpoint_id = PLDP.productlistperdistribpoint_id \n" + 
				"   and PLDP.productlistperdistribpoint_id = ?\n" + 
				(seasonID > 0 ? "   and SDL.SEASON_ID = ?\n" : "") + 
				"   and SDL.dateinactive >= ?\n" +
				"   and SDL.dateactive <= ?\n" + 
				" order by sdl.dateactive desc"
			;
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plpdID);
			if (seasonID > 0) {
				stmt.setLong(idx++, seasonID);
			}
			stmt.setDate(idx++, date);
			stmt.setDate(idx, date);
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				StandardDeliveryLine sdl = new StandardDeliveryLine(rs.getLong(idx++));
				// load fills the line before the percentages are set, so the PLPD values from this
				// query overwrite what load put in.
				load(sdl);
				sdl.getProductListPerDistrPoint().setBillingPercentage(rs.getInt(idx++));
				sdl.getProductListPerDistrPoint().setDeliveryPercentage(rs.getInt(idx));
				sdlList.add(sdl);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return sdlList;
	}

	/**
	 * Updates all SDLs related to cancelled PLPC
	 * 
	 * @param dateInactive : 			ProductListPerCustomer inactive date
	 * @param plpcID : 					ProductListPerCustomer ID
	 */
	public void updateSDLsForQuitPLPC(Date dateInactive, long plpcID) throws ServerArchipelException {
		// Lines are ended on the inactive date of the PLPC, and the user and timestamp are stamped
		// for the audit columns.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = 
				" update STANDARDDELIVERYLINE SDL1 "
				+ " set SDL1.DATEINACTIVE = ?, "
				+ "\t\t\tSDL1.SYSTEMUSER_ID = ?,"
				+ "\t\t\tSDL1.TIMESTAMP = ? "
				+ " where SDL1.STANDARDDELIVERYLINE_ID in "
				+ "    (select SDL.STANDARDDELIVERYLINE_ID"
				+ "        from PRODUCTLISTPERDISTRIBPOINT PLPD,"
				+ "             STANDARDDELIVERYLINE       SDL,"
				+ "             DEPARTMENT                 D,"
				+ "             DISTRIBUTIONPOINT          DP,"
				+ "             PRODUCTLISTPERCUSTOMER     PLPC"
				+ "     where PLPC.CUSTOMER_ID = D.CUSTOMER_ID"
				+ "        and DP.DEPARTMENT_ID = D.DEPARTMENT_ID"
				+ "        and DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID"
				//Get the PLPDs by Prod, SizeDef and FM
				+ "        and PLPD.PRODUCT_ID = PLPC.PRODUCT_ID"
				+ "        and PLPD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID"
				+ "        and PLPD.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID"
				//Update SDL related to these PLPDs
				+ "        and SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID"
				//Consider only active SDL
				+ "        and SDL.DATEINACTIVE > ?"
				//Current cancelled PLPC
				+ "         and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?)";
		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setDate(index++, dateInactive);
			// The current session's user is recorded as the one who changed the rows.
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setDate(index++, dateInactive);
			stmt.setLong(index++, plpcID);
			stmt.executeUpdate();
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			// Only the statement is closed; the connection belongs to the transaction and stays
			// open.
			DbUtils.close(stmt);
		}
	}
}
