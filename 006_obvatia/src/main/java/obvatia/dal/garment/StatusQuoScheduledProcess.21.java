package obvatia.dal.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.SQCostsPBA;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject {
	
	// <editor-fold defaultstate="collapsed" desc=" Global Variables ">
	
	ABSResourceBundle res;
	private Session session;
	
	private String[] descriptionSQ = new String[18];
	
	/**
	 * Returns true if at least one cost price list exists for the plant of the header's process
	 * business unit, for the given price type, with the status quo date inside its start/end
	 * range. A query error is passed to ExceptionHandlerServer and the method returns false.
	 */
	private boolean existsCostPriceListsPerPlant(StatusQuoHeader sqHeader, int priceType) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existsList = false;
		
		try {
			stmt = conn.prepareStatement(
					"select cpp.costpricelist_id " +
					"\tfrom costpricelistperplant cpp, businessunit b " +
					"\twhere cpp.plant_id = b.plant_id and " +
					"\t\t\t\tb.businessunit_id = ? and " +
					"\t\t\t\tcpp.pricetype = ? and " +
					"\t\t\t\t? between cpp.startdate and cpp.enddate");
			
			stmt.setLong(1, sqHeader.getProcessBusinessUnit().getID());
			stmt.setInt(2, priceType);
			stmt.setDate(3, sqHeader.getStatusQuoDate());
			
			rs = stmt.executeQuery();
			if(!rs.next()) {
				// Es existiert kein Preis-Verzeichniss fuer diese Eigenfertigungsstelle
				// und den Preistyp
				existsList = false;
			}else{
				existsList = true;
			}
			
		}catch(Exception ex) {
			// StackTrace anzeigen
			ExceptionHandlerServer.handle(ex);
		}finally {
			try {DbUtils.close(rs, stmt);} catch(Exception nex) {}
		}
		
		return existsList;
	}
	
	/**
	 * The type selects which column pair gets accumulated. For a type other than 0 to 3, sqlSet
	 * stays empty, and only systemuser_id and timestamp are updated.
	 */
	private PreparedStatement prepareUpdateSQCostsPBA(Connection conn, int type) throws Exception {
		String sqlSet = "";
		if(type == 0) sqlSet = "circulatinginventory = circulatinginventory + ?, merchandisecostprice = ?,";
		if(type == 1) sqlSet = "processedqty = processedqty + ?, processingcostprice = ?,";
		if(type == 2) sqlSet = "soldqty = soldqty + ?, purchasecostprice = ?,";
		if(type == 3) sqlSet = "residualvalue = residualvalue + ?,";
		
		String sql =
				"update sqcostspba set " + sqlSet +
				" systemuser_id = ?, timestamp = ? where statusquoheader_id = ? and " +
				"\t\t\tcustomer_link_id = ? and " +
				"\t\t\tproduct_link_id = ? and " +
				"\t\t\tsizedefinition_link_id = ? and " +
				"\t\t\tfinishingmethod_id = ?";
		
		return conn.prepareStatement(sql);
	}
	
	/**
	 * Parameters are bound with a running index, so the order must match the SET clause built by
	 * prepareUpdateSQCostsPBA for the same type. Types 0 to 2 bind two values and type 3 binds
	 * one. Any other type binds only the user, timestamp and key columns.
	 */
	private void updateSQCostsPBA(PreparedStatement stmt, SQCostsPBA sq, int type) throws SQLException {
		int i = 1;
		// The quantities are added onto the stored values (column = column + ?), while the cost
		// prices overwrite the stored ones.
		if(type == 0) {
			stmt.setLong(i++, sq.getCirculatingInventory());
			stmt.setDouble(i++, sq.getMerchandiseCostPrice());
		}
		if(type == 1) {
			stmt.setLong(i++, sq.getProcessedQty());
			stmt.setDouble(i++, sq.getProcessingCostPrice());
		}
		if(type == 2) {
			stmt.setLong(i++, sq.getSoldQty());
			stmt.setDouble(i++, sq.getPurchaseCostPrice());
		}
		if(type == 3) {
			stmt.setDouble(i++, sq.getResidualValue());
		}
		
		stmt.setLong(i++, session.getSysUserProfile().getID());
		stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(i++, sq.getStatusQuoHeader().getID());
		stmt.setLong(i++, sq.getCustomer().getID());
		stmt.setLong(i++, sq.getProduct().getID());
		stmt.setLong(i++, sq.getSizeDefinition().getID());
		stmt.setLong(i++, sq.getFinishingMethod().getID());
		int rows = stmt.executeUpdate();
		
		// If no row matches the key, executeUpdate returns 0 and an SQLException with vendor code
		// 1403 is thrown. The caller can then insert the row instead of updating it.
		if(rows == 0) throw new SQLException("", "", 1403);
	}
	
	/**
	 * Writes four plant-wide totals for one status quo type and date to the OK log. The index i
	 * has to follow the column order of the select: processed, circulating, sold, residual.
	 */
	private void writeLogSQCostsPBA(long plantID, int sqType, Date sqDate, ScheduledProcessLogFile logOk) 
		throws ServerArchipelException
	{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = conn.prepareStatement(
					"select sum(b.processedqty), sum(b.circulatinginventory), sum(b.soldqty), sum(b.residualvalue) " +
					"from statusquoheader a, sqcostspba b, businessunit c  " +
					"where a.statusquoheader_id = b.statusquoheader_id and  " +
					"a.processbusinessunit_id = c.businessunit_id and  " +
					"c.plant_id = ? and a.statusquotype = ? and a.statusquodate = ? ");
			
			stmt.setLong(1, plantID);
			stmt.setInt(2, sqType);
			stmt.setDate(3, sqDate);
			
			rs = stmt.executeQuery();
			// An aggregate without GROUP BY always returns exactly one row. When nothing matches,
			// the sums are SQL NULL, and getLong/getDouble then return 0.
			rs.next();
			int i = 1;
			logOk.addLineSQ(res.getString("msgSQPBA_13"), String.valueOf(rs.getLong(i++)), "");	
			logOk.addLineSQ(res.getString("msgSQPBA_14"), String.valueOf(rs.getLong(i++)), "");
			logOk.addLineSQ(res.getString("msgSQPBA_15"), String.valueOf(rs.getLong(i++)), "");
			logOk.addLineSQ(res.getString("msgSQPBA_16"), String.valueOf(rs.getDouble(i++)), "");
			
		}catch(Exception ex) {
			// StackTrace anzeigen
			ExceptionHandlerServer.handle(ex);
		}finally {
			try {DbUtils.close(rs, stmt);} catch(Exception nex) {}
		}
	}
	
	/**
	 * Compacts the per-wearer status quo rows (item rows for sqType 1, set rows otherwise) into
	 * one row per key and week, with a null weareremployment_link_id, for every week up to the
	 * cutoff. sqType also indexes descriptionSQ, so it must be below 18.
	 */
	private void compressSQItemsAndSetsInCirculation(int sqType, ScheduledProcessLogFile logOk,
				ScheduledProcessLogFile logFailed, int keepDetailedSQInfo) 
		throws ServerArchipelException
	{
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null,
				stmtDel = null, stmtIns = null, stmtUpd = null, stmtAfterCompress = null, stmtBeforeCompress = null;
		ResultSet rs = null, rsAfterCompress = null, rsBeforeCompress = null;
		long sysUserID = -1;
		long countAfterCompress = 0;
		long countBeforeCompress = 0;
		// The cutoff is the first day of the week keepDetailedSQInfo weeks ago. With 0, the
		// current week is compacted too. Detailed rows are only kept for weeks after the cutoff
		// week.
		Date compactFromDate =
				ABSDateUtils.getDateFirstDayOfWeek(Date.valueOf(LocalDate.now().minusWeeks(keepDetailedSQInfo)));
		
		try {
			
			// Audit-Info: Bis zu welchem Datum wurden die Daten kompakt gemacht
			logOk.addMessageLinePlusNewLine(
					res.getString("msgSQ_41") + " " + compactFromDate);
			
			sysUserID = getSysUserID();
			
			stmtIns = prepareStmtInsert(conn, sqType);
			stmtAfterCompress = prepareStmtCountInsert(conn, sqType);
			stmtDel = prepareStmtDelete(conn, sqType);
			stmtBeforeCompress = prepareStmtCountDelete(conn, sqType);
			stmtUpd = prepareStmtUpdate(conn, sqType);
			
			// alle Wochen lesen und aufbereiten
			stmt = prepareStmtCompress(conn, sqType);
			// The year number is bound twice, once as "year = ? and week <= ?" and once as "year <
			// ?". So every week up to and including the cutoff week of the cutoff's week-year is
			// selected, plus all earlier years.
			stmt.setInt(1, ABSDateUtils.getYearNumberOfWeek(compactFromDate));
			stmt.setInt(2, ABSDateUtils.getWeekNumber(compactFromDate));
			stmt.setInt(3, ABSDateUtils.getYearNumberOfWeek(compactFromDate));
			rs = stmt.executeQuery();
			
			// fuer die einzelnen Wochen SQ_itemincirculation/sqsetincirculation kompakt machen
			// Compression wird mit neuem Record der Woche bei wearableemployment = null geleistet
			// Alle Records der Woche mit wearableemployment ungleich null werden geloescht.
			// Update statusquoheader nur, wenn Record geloescht wurde = neuer compacted record            
			int year, week, month;
			int i;
			logOk.addMessageLinePlusNewLine("");
			logOk.addMessageLinePlusNewLine(descriptionSQ[sqType]);
			
			// Rows arrive newest week first, because the compress query orders by year*100 + week
			// descending. Each week is handled on its own: a failure is logged to both logs, and
			// the loop moves on to the next week.
			while(rs.next()) {
				year = rs.getInt(1);
				week = rs.getInt(2);
				month = rs.getInt(3);
				
				String line = "    " + res.getString("msgSQ_43") + " = " + year + " "
						  + res.getString("msgSQ_44") + " " + (week < 10 ? "0" + week : "" + week) + " "
						  + res.getString("msgSQ_45") + " " + (month < 10 ? "0" + month : "" + month);
				// The steps run in this order: insert, header update, count, delete. The insert
				// has to come before the delete, because it reads the view while the per-wearer
				// rows still exist. The header update also needs those rows present, since it only
				// touches headers whose rows have a non-null weareremployment_link_id.
				try {
					i = 1;
					// Only the item insert (sqType 1) has the extra chargeafterdepreciation
					// parameter in front. This shifts the user, timestamp, year and week
					// parameters one place to the right compared with the set insert.
					if(sqType == 1) stmtIns.setString(i++, "N");
					stmtIns.setLong(i++, sysUserID);
					stmtIns.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
					stmtIns.setInt(i++, year);
					stmtIns.setInt(i++, week);
					stmtIns.executeUpdate();
					
					stmtUpd.setLong(1, sysUserID);
					stmtUpd.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
					stmtUpd.setInt(3, year);
					stmtUpd.setInt(4, week);
					stmtUpd.executeUpdate();
					
					// Anzahl der Positionen fuer das Audit der Verarbeitung
					stmtAfterCompress.setInt(1, year);
					stmtAfterCompress.setInt(2, week);
					rsAfterCompress = stmtAfterCompress.executeQuery();
					rsAfterCompress.next();
					countAfterCompress = countAfterCompress + rsAfterCompress.getLong(1);
					
					// Anzahl der Positionen fuer das Audit der Verarbeitung
					stmtBeforeCompress.setInt(1, year);
					stmtBeforeCompress.setInt(2, week);
					rsBeforeCompress = stmtBeforeCompress.executeQuery();
					rsBeforeCompress.next();
					countBeforeCompress = countBeforeCompress + rsBeforeCompress.getLong(1);
					
					stmtDel.setInt(1, year);
					stmtDel.setInt(2, week);
					stmtDel.executeUpdate();
					// Audit-Information schreiben
					logOk.addMessageLinePlusNewLine(line + " " + res.getString("msgSQ_42"));
				}
				catch(Exception ex) {
					// Wir schreiben nur den Cause in den Server-Log, akzeptieren
					// die gesamte Exception aber nur als zusaetzliche Information im Job-Ready-Log
					// Auf diese Art bekommen wir alles so knapp wie moeglich
					ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgSQ_46") + " " + descriptionSQ[sqType]);
					logOk.addMessageLinePlusNewLine(res.getString("msgSQ_46") + " " + descriptionSQ[sqType] + line, 3);
					logFailed.addMessageLinePlusNewLine(res.getString("msgSQ_46") + " " + descriptionSQ[sqType] + line, 3);
				}
			}
			
			logOk.addMessageLinePlusNewLine(
					res.getString("msgSQ_48") + " " + countBeforeCompress + " " + res.getString("msgSQ_49") + " " +
						res.getString("msgSQ_50") + " " + countAfterCompress + " " + res.getString("msgSQ_49") + ".");
			logOk.addMessageLinePlusNewLine(
					String.valueOf((countBeforeCompress - countAfterCompress)) + " " + res.getString("msgSQ_51") + ".");
			logOk.addMessageLinePlusNewLine("");
			
		}catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}finally {
			try {
				// The result sets and statements reused inside the loop are closed here once. Any
				// exception while closing is handled and not rethrown.
				DbUtils.close(rs, stmt);
				if(stmtDel != null) stmtDel.close();
				if(stmtIns != null) stmtIns.close();
				if(stmtUpd != null) stmtUpd.close();
				if(rsBeforeCompress != null) rsBeforeCompress.close();
				if(rsAfterCompress != null) rsAfterCompress.close();
				if(stmtBeforeCompress != null) stmtBeforeCompress.close();
				if(stmtAfterCompress != null) stmtAfterCompress.close();
			} catch(Exception nex) {
				ExceptionHandlerServer.handle(nex, " ");
			}
		}
	}
	
	/**
	 * The inserted rows take their values from the compression view. Their
	 * weareremployment_link_id is set to null, and for items the emblemtemplate_id is null as
	 * well, which marks them as compacted. Because the delete only removes non-null rows, these
	 * compacted rows are kept.
	 */
	private PreparedStatement prepareStmtInsert(Connection conn, int sqType) throws Exception {
		if(sqType == 1) {
			return conn.prepareStatement(
					"insert into sqitemincirculation( " +
					"\t\t\tsqitemincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
					" \t\t\tproduct_link_id, sizedefinition_link_id, finishingmethod_id, weareremployment_link_id, emblemtemplate_id, " +
					"\t\t\tbeyondlifetimecirc, changesperweek, cogcircinv, " +
					" \t\t\tfreeissuedcircinv, freeseasoncircinv, maxfreeinv, maxinv, qtyassigned, " +
					" \t\t\tqtycustomerrentstop, qtyrenteddepositstock, qtyrentedother, qtyrentedperpiece, " +
					" \t\t\tqtyrentemblem, qtyrentstop, qtyreplacement, qtysubstitute, totalcircinv, " +
					" \t\t\tvariationbeyondlifetimecirc, variationchangesperweek, variationcogcircinv, variationfreeissuedcircinv, " +
					" \t\t\tvariationfreeseasoncircinv, variationmaxfreeinv, variationmaxinv, variationqtyassigned, " +
					" \t\t\tvariationqtycustomerrentstop, variationqtyrentemblem, variationqtyrentstop, " +
					" \t\t\tvariationqtyreplacement, variationqtysubstitute, variationrenteddepositstock, " +
					" \t\t\tvariationrentedother, variationrentedperpiece, variationtotalcircinv, " +
					" \t\t\tchargeafterdepreciation, systemuser_id, timestamp) " +
					" select seq_sqitemincirculation.nextval, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
					"       product_link_id, sizedefinition_link_id, finishingmethod_id, null, null, " +
					"\t\t\t\tbeyondlifetimecirc, changesperweek, cogcircinv, " +
					" \t\t\t\tfreeissuedcircinv, freeseasoncircinv, maxfreeinv, maxinv, qtyassigned, " +
					" \t\t\t\tqtycustomerrentstop, qtyrenteddepositstock, qtyrentedother, qtyrentedperpiece, " +
					" \t\t\t\tqtyrentemblem, qtyrentstop, qtyreplacement, qtysubstitute, totalcircinv, " +
					" \t\t\t\tvariationbeyondlifetimecirc, variationchangesperweek, variationcogcircinv, variationfreeissuedcircinv, " +
					" \t\t\t\tvariationfreeseasoncircinv, variationmaxfreeinv, variationmaxinv, variationqtyassigned, " +
					" \t\t\t\tvariationqtycustomerrentstop, variationqtyrentemblem, variationqtyrentstop, " +
					" \t\t\t\tvariationqtyreplacement, variationqtysubstitute, variationrenteddepositstock, " +
					" \t\t\t\tvariationrentedother, variationrentedperpiece, variationtotalcircinv, " +
					"\t\t\t\t?, ?, ? " +
					"\tfrom V_COMPRESS_SQITEMINCIRCULATION " +
					"\twhere year = ? and week = ?");
		}
		
		return conn.prepareStatement(
				"insert into sqsetincirculation( " +
				"\t\t\tsqsetincirculation_id, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
				" \t\t\tproduct_link_id, sizedefinition_link_id, finishingmethod_id, weareremployment_link_id, " +
				"\t\t\tchangesperweek, freecircinv, freemaxinv, maxinv, numberemplcustrentstop, " +
				"\t\t\tnumberemploymentscharge, numberemploymentsfree, numberemploymentsrentstop, totalcircinv, " +
				"\t\t\tvariationemplcustrentstop, variationemploymentscharge, variationemploymentsfree, " +
				"\t\t\tvariationemploymentsrentstop, variationfreecircinv, variationfreemaxinv, " +
				"\t\t\tvariationmaxinv, variationtotalcircinv, systemuser_id, timestamp) " +
				" select seq_sqsetincirculation.nextval, statusquoheader_id, customer_link_id, department_link_id, distributionpoint_link_id, " +
				"       product_link_id, sizedefinition_link_id, finishingmethod_id, null, " +
				"\t\t\t  changesperweek, freecircinv, freemaxinv, maxinv, numberemplcustrentstop, " +
				"\t\t\t  numberemploymentscharge, numberemploymentsfree, numberemploymentsrentstop, totalcircinv, " +
				"\t\t\t  variationemplcustrentstop, variationemploymentscharge, variationemploymentsfree, " +
				"\t\t\t  variationemploymentsrentstop, variationfreecircinv, variationfreemaxinv, " +
				"\t\t\t  variationmaxinv, variationtotalcircinv, ?, ? " +
				"\tfrom V_COMPRESS_SQSETINCIRCULATION " +
				"\twhere year = ? and week = ?");
	}
	
	private PreparedStatement prepareStmtCountInsert(Connection conn, int sqType) throws Exception {
		if(sqType == 1) {
			return conn.prepareStatement(
					"select count(statusquoheader_id) " +
					"\tfrom V_COMPRESS_SQITEMINCIRCULATION " +
					"\twhere year = ? and week = ?");
		}
		
		return conn.prepareStatement(
				"select count(statusquoheader_id) " +
				"\tfrom V_COMPRESS_SQSETINCIRCULATION " +
				"\twhere year = ? and week = ?");
	}
	
	private PreparedStatement prepareStmtDelete(Connection conn, int sqType) throws Exception {
		if(sqType == 1) {
			return conn.prepareStatement(
					"delete from sqitemincirculation " + 
					" where weareremployment_link_id is not null and " +
					"       exists (select s.statusquoheader_id from statusquoheader s \t " +
					" \t\t\t\t\t\twhere s.statusquoheader_id = sqitemincirculation.statusquoheader_id and " +
					"                      s.year = ? and s.week = ?)");
		}
		
		return conn.prepareStatement(
				"delete from sqsetincirculation " + 
				" where weareremployment_link_id is not null and " +
				"       exists (select s.statusquoheader_id from statusquoheader s \t " +
				" \t\t\t\t\t\twhere s.statusquoheader_id = sqsetincirculation.statusquoheader_id and " +
				"                      s.year = ? and s.week = ?)");
	}
	
	private PreparedStatement prepareStmtCountDelete(Connection conn, int sqType) throws Exception {
		if(sqType == 1) {
			return conn.prepareStatement(
					"select count(sqitemincirculation_id) from sqitemincirculation " + 
					" where weareremployment_link_id is not null and " +
					"       exists (select s.statusquoheader_id from statusquoheader s \t " +
					" \t\t\t\t\t\twhere s.statusquoheader_id = sqitemincirculation.statusquoheader_id and " +
					"                      s.year = ? and s.week = ?)");
		}
		
		return conn.prepareStatement(
				"select count(sqsetincirculation_id) from sqsetincirculation " + 
				" where weareremployment_link_id is not null and " +
				"       exists (select s.statusquoheader_id from statusquoheader s \t " +
				" \t\t\t\t\t\twhere s.statusquoheader_id = sqsetincirculation.statusquoheader_id and " +
				"                      s.year = ? and s.week = ?)");
	}
	
	/**
	 * The update only stamps the user and time on headers of the week that still have per-wearer
	 * rows. It runs before the delete, so exactly the headers being compacted get stamped.
	 */
	private PreparedStatement prepareStmtUpdate(Connection conn, int sqType) throws Exception {
		if(sqType == 1) {
			return conn.prepareStatement(
					"update statusquoheader set systemuser_id = ?, timestamp = ? " + 
					" where year = ? and week = ? and " +
					"       exists (select sqi.statusquoheader_id from sqitemincirculation sqi " +
					"       \t\t\t\twhere sqi.statusquoheader_id = statusquoheader.statusquoheader_id and " + 
					"                      sqi.weareremployment_link_id is not null)");
		}
		
		return conn.prepareStatement(
				"update statusquoheader set systemuser_id = ?, timestamp = ? " + 
				" where year = ? and week = ? and " +
				"       exists (select sqs.statusquoheader_id from sqsetincirculation sqs " +
				"       \t\t\t\twhere sqs.statusquoheader_id = statusquoheader.statusquoheader_id and " + 
				"                      sqs.weareremployment_link_id is not null)");
	}
	
	/**
	 * The fourth column, year*100 + week, is only selected so that the DISTINCT query can order by
	 * it; for example 2023 week 7 gives 202307. Only weeks that still hold per-wearer rows are
	 * returned, so weeks that are already compacted are not processed again.
	 */
	private PreparedStatement prepareStmtCompress(Connection conn, int sqType) throws Exception {
		if(sqType == 1) {
			return conn.prepareStatement(
					"select distinct s.year, s.week, s.month, s.year*100 + s.week " +
					"\tfrom statusquoheader s " +
					"\twhere ((s.year = ? and s.week <= ?) or s.year < ?) and " +
					"\t\t\t\texists (select sqi.statusquoheader_id from sqitemincirculation sqi " +
					"\t\t\t\t\t\t\t\t\twhere sqi.statusquoheader_id = s.statusquoheader_id and  " +
					"\t\t\t\t\t\t\t\t\t\t\t\tsqi.weareremployment_link_id is not null) " +
					"\torder by s.year*100 + s.week desc");
		}
		
		return conn.prepareStatement(
				"select distinct s.year, s.week, s.month, s.year*100 + s.week " +
				"\tfrom statusquoheader s " +
				"\twhere ((s.year = ? and s.week <= ?) or s.year < ?) and " +
				"\t\t\t\texists (select sqs.statusquoheader_id from sqsetincirculation sqs " +
				"\t\t\t\t\t\t\t\t\twhere sqs.statusquoheader_id = s.statusquoheader_id and  " +
				"\t\t\t\t\t\t\t\t\t\t\t\tsqs.weareremployment_link_id is not null) " +
				"\torder by s.year*100 + s.week desc");
	}
	

}
