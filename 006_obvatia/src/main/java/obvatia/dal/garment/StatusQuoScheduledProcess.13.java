package obvatia.dal.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class StatusQuoScheduledProcess implements MethodObject {

	private PDSQMatInCirculation pdSQMatsInCirculation;
	/**
	 * This prefix and suffix wrap both activity ids in abs() so that the two ids are compared by
	 * absolute value.
	 */
	private String absBEGIN = "abs(";
	private String absEND = ")";
	/**
	 * If true, both SQL queries add a filter on the invoice business unit and bind one extra
	 * parameter. The bind index must follow it.
	 */
	private boolean checkInvoicedBU=true;
	
	private String getSQMatsInCirculationOracle() {
		return
		"       sum(coalesce( \n" +
		"             (select y.fixedrentquantity from standarddeliveryline y \n" + 
		"             where y.standarddeliveryline_id = sdl.standarddeliveryline_id and \n" + 
		"                   exists (select tds.standarddeliveryline_id from temporarydeliverystop tds \n" + 
		"                               where tds.standarddeliveryline_id = y.standarddeliveryline_id and \n" + 
		"                                     ((tds.tempstoprentforweek = 'Y' and  \n" + 
		"                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or \n" + 
		"                                       (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53)))) or \n" + 
		"                                      (tds.tempstoprentforyearweek = 'Y' and  \n" + 
		"                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  \n" + 
		"                                                               ?, ?,  \n" + 
		"                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1))) \n" + 
		"              ) \n" + 
		"       , 0)) + " +
		"       sum(coalesce( \n" + 
		"            (select y.fixedrentquantity * F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) / 7 " +
		"             from standarddeliveryline y, temporarydeliverystop tds \n" + 
		"             where rownum = 1 and  y.standarddeliveryline_id = sdl.standarddeliveryline_id and  tds.standarddeliveryline_id = y.standarddeliveryline_id and \n" + 
		" tds.tempstoprentfordate = 'Y' and   F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) > 0 \n" +
		"              and \n" + 
		"                   not exists (select tds.standarddeliveryline_id from temporarydeliverystop tds \n" + 
		"                               where tds.standarddeliveryline_id = y.standarddeliveryline_id and \n" + 
		"                                     ((tds.tempstoprentforweek = 'Y' and  \n" + 
		"                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or "+
		"               (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53)))) or \n" + 
		"                                      (tds.tempstoprentforyearweek = 'Y' and  \n" + 
		"                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  \n" + 
		"                                                               ?, ?,  \n" + 
		"                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1))) \n" + 
		"              ) \n" + 
		"       , 0)) rentStop, \n" + 
		"       sum(coalesce( \n" + 
		"             (select  x.fixedrentquantity\n" + 
		"  from standarddeliveryline x, seasontype a, season s\n" + 
		" where x.standarddeliveryline_id =  sdl.standarddeliveryline_id\n" + 
		"  and x.season_id = s.season_id\n" + 
		"  and s.seasontype_id = a.seasontype_id \n" + 
		"  and a.seasontype_id =  plpc.seasontype_id\n" + 
		"  and a.active = 'Y'\n" + 
		"  and not exists\n" + 
		"  (select * from seasonweek sw\n" + 
		"           where sw.season_id = s.season_id\n" + 
		"           and sw.weeknumber = ? ) "+
		"                 and  not exists (select tds.standarddeliveryline_id from temporarydeliverystop tds \n" + 
		"                               where tds.standarddeliveryline_id = x.standarddeliveryline_id and \n" + 
		"                                     ((tds.tempstoprentforweek = 'Y' and  \n" + 
		"                                       (? between tds.temporarystopstartweek and tds.temporarystopendweek) or "+
		"              (tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ? ) or (temporarystopstartweek <= ? and ? <= 53))) ) or \n" + 
		"                                      (tds.tempstoprentforyearweek = 'Y' and  \n" + 
		"                                       f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear,  \n" + 
		"                                                               ?, ?,  \n" + 
		"                                                               tds.temporarystopendyear, tds.tempstopendweekforyear) = 1) or" +
		"                                        (tds.tempstoprentfordate = 'Y' and \n" +
		"                                        F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) > 0 )) \n" + 
		"             )) \n" + 
		"       , 0)) freeSeason ";
	}

	// Binds the placeholders of getSQMatsInCirculationOracle() in order, starting at paramAux
	private int getBindSQMatsInCirculationOracle(PreparedStatement stmt,int paramAux, StatusQuoHeader sqHeader) throws SQLException {
		// The order of binds must match the placeholder order in getSQMatsInCirculationOracle()
		// exactly; there are 28 placeholders, so the returned index is paramAux + 28.
		int param=paramAux;
		// The first day of the week comes from the calendar settings, so the date overlap follows
		// the same week start as the rest of the application.
		java.sql.Date firstDayOfSQWeek = ABSDateUtils.getDateFromYearWeekDayClear(sqHeader.getYear(), 
				sqHeader.getWeek(), 
				ABSCalendar.getInstance().getFirstDayOfWeek());
		// The week spans seven days, so it ends six days after the first day; for example, a
		// Monday start gives a Sunday end.
		java.sql.Date lastDayOfSQWeek = ABSDateUtils.getDatePlusDays(firstDayOfSQWeek, 6);
		// First rent-stop block: four week binds for the plain and wrapping week range, one more
		// for the "? <= 53" check, then year and week for f_isinyearweeklifespan.
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getYear());
		stmt.setInt(param++, sqHeader.getWeek());
		// Date-based rent stop: the same week span is bound twice because F_GetNoDaysOverlap
		// appears both in the select list and in the filter.
		stmt.setDate(param++, firstDayOfSQWeek);
		stmt.setDate(param++, lastDayOfSQWeek);
		stmt.setDate(param++, firstDayOfSQWeek);
		stmt.setDate(param++, lastDayOfSQWeek);
		// Same seven week/year binds as above, for the not-exists subquery of the date-based rent
		// stop.
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getYear());
		stmt.setInt(param++, sqHeader.getWeek());
		// freeSeason block: one week for the seasonweek check, then seven week/year binds for the
		// rent-stop exclusion, and finally the date span for its F_GetNoDaysOverlap.
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setInt(param++, sqHeader.getYear());
		stmt.setInt(param++, sqHeader.getWeek());
		stmt.setDate(param++, firstDayOfSQWeek);
		stmt.setDate(param++, lastDayOfSQWeek);
		return param;
	}


	/**
	 * Binds in order: status quo header id, origin twice, billing method, merchandise type twice,
	 * adjustment date, process business unit, invoice business unit when checkInvoicedBU is true,
	 * then active and inactive dates when inactivePLPC is 2. Only the latest
	 * productlistpercustomer row per customer/product/size/finishing is kept.
	 */
	private PreparedStatement prepareSQMatsInCirculationBillingMethod3(Connection conn,int inactivePLPC) throws Exception {
		String sqlStatement = 
				"select dep.customer_id, dep.department_id, plpdp.distributionpoint_id,  \n" + 
				"       plpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id, \n" + 
				"       sum( (case when rqa.sampleitem = 'N' then rqa.quantity else 0 end) ) qtyrented,  \n" +
				"				sum( (case when rqa.sampleitem = 'Y' then rqa.quantity else 0 end) ) qtysample,  \n" +
				"        (select x.sqmatincirculation_id   \n" + 
				"                 from sqmatincirculation x \n" + 
				"                 where x.statusquoheader_id = ? and   \n" + 
				"                       x.distributionpoint_link_id = plpdp.distributionpoint_id and   \n" + 
				"                       x.product_link_id = plpdp.product_id and   \n" + 
				"                       x.sizedefinition_link_id = plpdp.sizedefinition_id and   \n" + 
				"                       x.finishingmethod_id = plpdp.finishingmethod_id), \n" + 
				"       sum( (case when rqa.origin <> ? and rqa.sampleitem = 'N' then rqa.quantity else 0 end) ) qtyrchargeablestock,  \n" + 
				"       sum( (case when rqa.origin <> ? and rqa.sampleitem = 'Y' then rqa.quantity else 0 end) ) qtyfreeofcharge  \n" + 
				"  from productlistpercustomer plpc, department dep, distributionpoint dip,  \n" + 
				"       productlistperdistribpoint plpdp, rentalqtyadjustment rqa, \n" + 
				"       product p, productgroup pg, customeractivities ca \n" +
				" where plpc.customer_id = dep.customer_id and \n" + 
				"       dep.department_id = dip.department_id and \n" + 
				"       dip.distributionpoint_id = plpdp.distributionpoint_id and \n" + 
				"       plpc.product_id = plpdp.product_id and \n" + 
				"       plpc.sizedefinition_id = plpdp.sizedefinition_id and \n" + 
				"       plpc.finishingmethod_id = plpdp.finishingmethod_id and \n" + 
				"       plpdp.productlistperdistribpoint_id = rqa.productlistperdistribpoint_id and \n" + 
				"       plpdp.product_id = p.product_id and  \n" + 
				"       p.productgroup_id = pg.productgroup_id and  \n" + 
				"       plpc.customer_id = ca.customer_id and \n" + 
				"       " + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN +  "ca.activity_id" + absEND + " and  \n" + 
				"       plpc.billingmethod = ? and  \n" + 
				"       plpc.inventorybillingtype = 0 and  \n" + 
				"       (p.typeofmerchandise = ? or p.typeofmerchandise = ?) and  \n" + 
				"       rqa.adjustmentdate <= ? and \n" +
				"       ca.processbusinessunit_id = ?  \n" +
				(checkInvoicedBU ? "  and ca.invoicebusinessunit_id = ?   " : "") +
				"\n" + 
				((inactivePLPC == 2) ? " and plpc.dateactive <= ? and plpc.dateinactive >= ? " : "") +
				"\n" +
				"and plpc.dateinactive = (select max(plpc1.dateinactive) from productlistpercustomer plpc1 \n" + 
				"                   where plpc1.customer_id = plpc.customer_id\n" + 
				"                   and plpc1.product_id = plpc.product_id\n" + 
				"                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n" + 
				"                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n" + 
				"                   and plpc1.billingmethod = plpc.billingmethod)\n" + 
				"                   and not exists (select 1 from productlistpercustomer plpc1 \n" + 
				"                   where plpc1.customer_id = plpc.customer_id\n" + 
				"                   and plpc1.product_id = plpc.product_id\n" + 
				"                   and plpc1.sizedefinition_id = plpc.sizedefinition_id\n" + 
				"                   and plpc1.finishingmethod_id = plpc.finishingmethod_id\n" + 
				"                   and plpc1.dateinactive > plpc.dateinactive)\n"  +
				" group by dep.customer_id, dep.department_id, plpdp.distributionpoint_id,  \n" + 
				"       plpdp.product_id, plpdp.sizedefinition_id, plpdp.finishingmethod_id  "
						;
		return conn.prepareStatement(sqlStatement);
	}

	
	
	/**
	 * Fills the variation quantities of this status quo from the most recent other header of the
	 * same type and business units. Rows present in both get the difference, rows only in the old
	 * one are added here with negated quantities and zeroed current quantities, and rows only in
	 * the new one are updated from the current query. With no earlier header, each variation
	 * equals its own quantity.
	 */
	private void updateVariationSQMatsInCirculation(
			StatusQuoHeader sqHeader)
			throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtCurrAndPrev = null;
		PreparedStatement stmtPrev = null;
		PreparedStatement stmtCurr = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		ResultSet rsCurrAndPrev = null;
		ResultSet rsPrev = null;
		ResultSet rsCurr = null;
		SQMatInCirculation sq = new SQMatInCirculation();
		boolean oldSQHeaderFound = false;
		long oldSQHeaderID = 0;
		try {
			stmtUpd = conn.prepareStatement(
					"update SQMATINCIRCULATION " +
					"	set  VARIATIONQTYRENTED = ?,  " + 
					"			 VARIATIONQTYFREESEASON = ?,   " + 
					"			 VARIATIONQTYRENTSTOP = ? ,       " + 
							"VARIATIONQTYSAMPLE = ? ,       systemuser_id = ?, timestamp = ? " + 
					"	where SQMATINCIRCULATION_ID = ?");
			stmt = conn
					.prepareStatement(
							"select x.statusquoheader_id from statusquoheader x " +
							"	where x.statusquoheader_id != ? and " +
							"				x.processbusinessunit_id = ? and  "+
							(checkInvoicedBU ? " x.invoicebusinessunit_id = ? and  " :"")+
							"				x.statusquotype = ? " +
							"	order by x.statusquodate desc");
			stmt.setLong(1, sqHeader.getID());
			stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
			int idx=3;
			if (checkInvoicedBU) {
				stmt.setLong(idx++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			// idx is 4 or 3 here depending on checkInvoicedBU, so the type always lands on the
			// last placeholder.
			stmt.setInt(idx++, sqHeader.getStatusQuoType());
			
			
			rs = stmt.executeQuery();
			oldSQHeaderFound = false;
			try {
				if (rs.next()) {
					oldSQHeaderID = rs.getLong(1);
					oldSQHeaderFound = true;
				} else {
					// Running out of rows only marks that no earlier header exists, so the catch
					// below ignores it on purpose.
					throw new ExhaustedResultSetException("No Old SQHeader Found");
				}
			} catch (ExhaustedResultSetException erse) {
			} catch (Exception erse) {
				ExceptionHandlerServer.handle(erse);
			}

			if (oldSQHeaderFound) {
				
				/*
				 * updating existing
				 */
				stmtCurrAndPrev = prepareVariationSQMatsCurrentAndPrevious(
						conn);
				stmtPrev = prepareVariationSQMatsPrevious(
						conn);
				stmtCurr = prepareVariationSQMatsCurrent(
						conn);

				// Current header first and old header second, so each difference reads as current
				// minus previous.
				stmtCurrAndPrev.setLong(1, sqHeader.getID());
				stmtCurrAndPrev.setLong(2, oldSQHeaderID);
				rsCurrAndPrev = stmtCurrAndPrev.executeQuery();
				try {
					while (rsCurrAndPrev.next()) {
						stmtUpd.setLong(1, rsCurrAndPrev.getLong(2));
						stmtUpd.setLong(2, rsCurrAndPrev.getLong(3));
						stmtUpd.setLong(3, rsCurrAndPrev.getLong(4));
						stmtUpd.setLong(4, rsCurrAndPrev.getLong(5));
						// Every update records the system user and the current time.
						stmtUpd.setLong(5, getSysUserID());
						stmtUpd.setTimestamp(6, java.sql.Timestamp.valueOf(LocalDateTime.now()));
						stmtUpd.setLong(7, rsCurrAndPrev.getLong(1));
						stmtUpd.executeUpdate();
					}
				} catch (Exception erse) {
					ExceptionHandlerServer.handle(erse);
				}
				
				// Here the binds are reversed: the old header is the source and the current one is
				// used for exclusion.
				stmtPrev.setLong(1, oldSQHeaderID);
				stmtPrev.setLong(2, sqHeader.getID());
				rsPrev = stmtPrev.executeQuery();
				try {
					while (rsPrev.next()) {
						sq.setID(rsPrev.getLong(1));
						// The same sq object is reused on each pass, so loadInfo must overwrite
						// every field before the header is switched to the current one.
						pdSQMatsInCirculation.loadInfo(sq);
						sq.setStatusQuoHeader(sqHeader);
						// The variation is read before the quantity is zeroed; swapping these two
						// lines would always give a variation of 0.
						sq.setVariationQtyRented(-sq.getQtyRented());								
						sq.setQtyRented(0);
						sq.setVariationQtyFreeSeason(-sq.getQtyFreeSeason());								
						sq.setQtyFreeSeason(0);
						sq.setVariationQtyRentStop(-sq.getQtyRentStop());								
						sq.setQtyRentStop(0);
						sq.setVariationQtySample(-sq.getQtySample());								
						sq.setQtySample(0);
						try {
							pdSQMatsInCirculation.createInfo(sq);
						} catch (UniqueConstrainedException e) {
							// If a row for this key already exists under the current header, that
							// row is loaded and given the same negated values, then updated in
							// place.
							sq = pdSQMatsInCirculation.getDuplicateRecord(sq);
							sq.setStatusQuoHeader(sqHeader);
							sq.setVariationQtyRented(-sq.getQtyRented());								
							sq.setQtyRented(0);
							sq.setVariationQtyFreeSeason(-sq.getQtyFreeSeason());								
							sq.setQtyFreeSeason(0);
							sq.setVariationQtyRentStop(-sq.getQtyRentStop());								
							sq.setQtyRentStop(0);
							sq.setVariationQtySample(-sq.getQtySample());								
							sq.setQtySample(0);
							pdSQMatsInCirculation.storeInfo(sq);
						}
					}
				} catch (ExhaustedResultSetException erse) {
				} catch (Exception erse) {
					ExceptionHandlerServer.handle(erse);
				}

	
				// Current header first, old header second, matching prepareVariationSQMatsCurrent.
				stmtCurr.setLong(1, sqHeader.getID());
				stmtCurr.setLong(2, oldSQHeaderID);
				rsCurr = stmtCurr.executeQuery();
				try {
					while (rsCurr.next()) {
						stmtUpd.setLong(1, rsCurr.getLong(2));
						stmtUpd.setLong(2, rsCurr.getLong(3));
						stmtUpd.setLong(3, rsCurr.getLong(4));
						stmtUpd.setLong(4, rsCurr.getLong(5));
						stmtUpd.setLong(5, getSysUserID());
						stmtUpd.setTimestamp(6, java.sql.Timestamp.valueOf(LocalDateTime.now()));
						stmtUpd.setLong(7, rsCurr.getLong(1));
						stmtUpd.executeUpdate();
					}
				} catch (Exception erse) {
					ExceptionHandlerServer.handle(erse);
				}
			} else {
				stmtCurr = conn.prepareStatement("select sqmatincirculation_id from sqmatincirculation " +
						" where statusquoheader_id = ?");
				stmtCurr.setLong(1, sqHeader.getID());
				rsCurr = stmtCurr.executeQuery();
				try {
					while (rsCurr.next()) {
						sq.setID(rsCurr.getLong(1));
						pdSQMatsInCirculation.loadInfo(sq);
						// Without an earlier header, the whole quantity counts as the variation.
						sq.setVariationQtyRented(sq.getQtyRented());								
						sq.setVariationQtyFreeSeason(sq.getQtyFreeSeason());								
						sq.setVariationQtyRentStop(sq.getQtyRentStop());								
						sq.setVariationQtySample(sq.getQtySample());								
							pdSQMatsInCirculation.storeInfo(sq);
					}
				} catch (ExhaustedResultSetException erse) {
				} catch (Exception erse) {
					ExceptionHandlerServer.handle(erse);
				}

			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Close errors are ignored so that one failing close does not stop the remaining
			// resources from being closed.
			try {
				DbUtils.close(rs);
				if (rsCurrAndPrev!=null) {
					rsCurrAndPrev.close();
				}
				if (rsPrev!=null) {
					rsPrev.close();
				}
				if (rsCurr!=null) {
					rsCurr.close();
				}
				DbUtils.close(stmt);
				if (stmtUpd!=null) {
					stmtUpd.close();
				}
				if (stmtCurrAndPrev!=null) {
					stmtCurrAndPrev.close();
				}
				if (stmtPrev!=null) {
					stmtPrev.close();
				}
				if (stmtCurr!=null) {
					stmtCurr.close();
				}
			} catch (Exception ex2) {
			}
		}
	}

	/**
	 * An inner join on the full customer/department/distribution point/product/size/finishing key;
	 * rows present in only one header are left out.
	 */
	private PreparedStatement prepareVariationSQMatsCurrentAndPrevious(
			Connection conn) throws Exception {
		return conn.prepareStatement(
				"select a.sqmatincirculation_id, " + 
				"				a.qtyrented - b.qtyrented, " + 
				"				a.qtyfreeseason - b.qtyfreeseason, " + 
				"				a.qtyrentstop - b.qtyrentstop, " + 
				"				a.qtySample - b.qtySample " + 
				"	from sqmatincirculation a, sqmatincirculation b " + 
				"	where a.statusquoheader_id = ? and b.statusquoheader_id = ? and " + 
				"				a.CUSTOMER_LINK_ID = b.CUSTOMER_LINK_ID and " + 
				"				a.department_link_id = b.department_link_id and " + 
				"				a.distributionpoint_link_id = b.distributionpoint_link_id and  " + 
				"				a.product_link_id = b.product_link_id and " + 
				"				a.sizedefinition_link_id = b.sizedefinition_link_id and " + 
				"				a.finishingmethod_id = b.finishingmethod_id"
				);
	}

}
