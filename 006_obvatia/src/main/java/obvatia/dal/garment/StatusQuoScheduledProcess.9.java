package obvatia.dal.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.SQWearer;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject {

	/****************************************************************************/
	//Object Variables

	private PDSQWearer pdSQWearer;
	private boolean checkInvoicedBU = true;

	/****************************************************************************/
	//Private Methods
	

	private PreparedStatement prepareVariationSQCurrent(Connection conn) throws Exception {
		return conn.prepareStatement("select newsq.sqitemincirculation_id, " +
				"				newsq.maxinv, newsq.totalcircinv, " +
				"				newsq.changesperweek, newsq.maxfreeinv, " +
				"				newsq.qtyrentedperpiece, newsq.qtyrentedother, " +
				"				newsq.freeissuedcircinv, newsq.cogcircinv, " +
				"				newsq.freeseasoncircinv, newsq.beyondlifetimecirc," +
				"        newsq.qtycustomerrentstop, newsq.qtyrentstop, newsq.qtyrentemblem," +
				"        newsq.qtyreplacement, newsq.qtyassigned, newsq.qtyrenteddepositstock," +
				"        newsq.qtysubstitute, newsq.qtyrentedperpiecepool, newsq.qtyrentedreturnrent, newsq.qtyrentedminrent " +
				"	from sqitemincirculation newsq " +
				"	where newsq.statusquoheader_id = ? and  " +
				"				0 = (select count(oldsq.sqitemincirculation_id) from sqitemincirculation oldsq  " +
				"						where	oldsq.statusquoheader_id = ? and " +
				"									newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  " +
				"									nvl(newsq.weareremployment_link_id, 0) = nvl(oldsq.weareremployment_link_id, 0) and  " +
				"									newsq.product_link_id = oldsq.product_link_id and  " +
				"									newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and  " +
				"									newsq.finishingmethod_id = oldsq.finishingmethod_id)");
	}
	

	/**
	 * Writes variation columns on sqwearer rows of sqHeader against the most recent other header
	 * with the same process BU, invoice BU and status quo type. Rows matched on distribution point
	 * and wearer function get the difference, rows only in the old header get a new row with
	 * negated quantities, and rows only in the new header get their full quantities. Without an
	 * older header, every row's variation equals its own quantities. Errors go to
	 * ExceptionHandlerServer and are not rethrown from here.
	 */
	private void updateVariationSQWearer(StatusQuoHeader sqHeader) throws ServerArchipelException {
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
		SQWearer sq = new SQWearer();
		boolean oldSQHeaderFound;
		long oldSQHeaderID = 0;
		
		
		
		try{
			//Variation update
			stmtUpd = conn.prepareStatement("update sqwearer " +
					"	set variationactivewearers = ?,  " +
					"			variationactivewearerswithgarm  = ?,   " +
					"			variationinactivewearers  = ?,   " +
					"			variationactiveemployments  = ?,  " +
					"			variationactiveemploywithgarm  = ?,   " +
					"			variationinactiveemployments  = ?,   " +
					"			variationlockersinuse  = ?,      variationactivewearerswithfunc = ?,      systemuser_id = ?, timestamp = ? " +
					"	where sqwearer_id = ?");

			// Ordered by statusquodate descending, so the first row is the latest earlier header.
			// The current header is excluded by ID, so it is never compared with itself.
			stmt = conn.prepareStatement("select x.statusquoheader_id from statusquoheader x " +
					"	where x.statusquoheader_id != ? and " +
					"				x.processbusinessunit_id = ? and  " +
					"                x.invoicebusinessunit_id = ? and  " +
					"				x.statusquotype = ? " +
					"	order by x.statusquodate desc");
			stmt.setLong(1, sqHeader.getID());
			stmt.setLong(2, sqHeader.getProcessBusinessUnit().getID());
			stmt.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setInt(4, sqHeader.getStatusQuoType());
			rs = stmt.executeQuery();
			//Try to Find Previous SQHeader (First Record)
			oldSQHeaderFound = false;
			// An empty result raises ExhaustedResultSetException, which is caught right away and
			// means "no previous header". Any other error goes to the handler and oldSQHeaderFound
			// stays false, so the first-header branch runs.
			try {
				if(rs.next()){
					oldSQHeaderID = rs.getLong(1);
					oldSQHeaderFound = true;
				}
				else throw new ExhaustedResultSetException("No Old SQHeader Found");
			}
			catch (ExhaustedResultSetException e) {
				oldSQHeaderFound = false;
			}
			catch(Exception erse) { ExceptionHandlerServer.handle(erse); }

			if(oldSQHeaderFound) {
				stmtCurrAndPrev = prepareVariationSQWearerCurrentAndPrevious(conn);
				stmtPrev = prepareVariationSQWearerPrevious(conn);
				stmtCurr = prepareVariationSQWearerCurrent(conn);
				//	Add Difference as Variation (Current & Previous)
				stmtCurrAndPrev.setLong(1, sqHeader.getID());
				// Parameter order matters: the first is the new header (alias a), the second the
				// old one (b). The selected columns are a minus b, so swapping them flips the sign
				// of every variation.
				stmtCurrAndPrev.setLong(2, oldSQHeaderID);
				rsCurrAndPrev = stmtCurrAndPrev.executeQuery();
				try {
					while(rsCurrAndPrev.next()){
						// Result columns 2 to 9 map in order onto the eight variation
						// placeholders. Column 1 is the sqwearer_id for the where clause in
						// placeholder 11.
						stmtUpd.setLong(1, rsCurrAndPrev.getLong(2));
						stmtUpd.setLong(2, rsCurrAndPrev.getLong(3));
						stmtUpd.setLong(3, rsCurrAndPrev.getLong(4));
						stmtUpd.setLong(4, rsCurrAndPrev.getLong(5));
						stmtUpd.setLong(5, rsCurrAndPrev.getLong(6));
						stmtUpd.setLong(6, rsCurrAndPrev.getLong(7));
						stmtUpd.setLong(7, rsCurrAndPrev.getLong(8));
						stmtUpd.setLong(8, rsCurrAndPrev.getLong(9));
	                	stmtUpd.setLong(9, getSysUserID());
	                	stmtUpd.setTimestamp(10, Timestamp.valueOf(LocalDateTime.now()));
						stmtUpd.setLong(11, rsCurrAndPrev.getLong(1));
						stmtUpd.executeUpdate();
					}
				}
				catch(Exception erse) { ExceptionHandlerServer.handle(erse); }
				//	Add Negative Variation for Previous SQHeader Records(not Used Anymore)
				stmtPrev.setLong(1, oldSQHeaderID);
				// Reversed order from the other two queries: the old header is the outer set and
				// the new header is the one checked for absence.
				stmtPrev.setLong(2, sqHeader.getID());
				rsPrev = stmtPrev.executeQuery();
				try {				
					while(rsPrev.next()){
						// One SQWearer instance is reused for every row. loadInfo refills it from
						// the stored row before each use, so no values carry over from the
						// previous row.
						sq.setID(rsPrev.getLong(1));
						pdSQWearer.loadInfo(sq);
						// The copy is reassigned to the new header, so createInfo stores it as a
						// row of sqHeader. The old header's row is left unchanged.
						sq.setStatusQuoHeader(sqHeader);
						// Example: an old row with 5 active wearers and no match in the new header
						// gets a variation of -5 and a quantity of 0. This way the sum of the
						// variations reflects the drop.
						sq.setVariationActiveWearers(-1 * sq.getActiveWearers());
						sq.setVariationActiveWearersWithGarments(-1 * sq.getActiveWearersWithGarments());
						sq.setVariationInactiveWearers(-1 * sq.getInactiveWearers());
						sq.setVariationActiveEmployments(-1 * sq.getActiveEmployments());
						sq.setVariationActiveEmploymentsWithGarments(-1 * sq.getActiveEmploymentsWithGarments());
						sq.setVariationInactiveEmployments(-1 * sq.getInactiveEmployments());
						sq.setVariationLockersInUse(-1 * sq.getLockersInUse());
						sq.setVariationActiveWearersWithFunction(-1 * sq.getActiveWearersWithFunction());
						//Nullify original Quantities
						sq.setActiveWearers(0);
						sq.setActiveWearersWithGarments(0);
						sq.setInactiveWearers(0);
						sq.setActiveEmployments(0);
						sq.setActiveEmploymentsWithGarments(0);
						sq.setInactiveEmployments(0);
						sq.setLockersInUse(0);
						sq.setActiveWearersWithFunction(0);
						// Runs after stmtCurr's select is prepared but before it executes. These
						// inserted rows now exist under sqHeader with an old match, so the
						// "current only" query below excludes them.
						pdSQWearer.createInfo(sq);
					}
				}
				catch (ExhaustedResultSetException e) {	}
				catch(Exception erse) { ExceptionHandlerServer.handle(erse); }
				//Set Current Quantities as Variation
				stmtCurr.setLong(1, sqHeader.getID());
				// Same order as the difference query: new header first, then old. It selects new
				// rows with no old row on distribution point plus wearer function.
				stmtCurr.setLong(2, oldSQHeaderID);
				rsCurr = stmtCurr.executeQuery();
				try {
					while(rsCurr.next()){
						stmtUpd.setLong(1, rsCurr.getLong(2));
						stmtUpd.setLong(2, rsCurr.getLong(3));
						stmtUpd.setLong(3, rsCurr.getLong(4));
						stmtUpd.setLong(4, rsCurr.getLong(5));
						stmtUpd.setLong(5, rsCurr.getLong(6));
						stmtUpd.setLong(6, rsCurr.getLong(7));
						stmtUpd.setLong(7, rsCurr.getLong(8));
						stmtUpd.setLong(8, rsCurr.getLong(9));
	                	stmtUpd.setLong(9, getSysUserID());
	                	stmtUpd.setTimestamp(10, Timestamp.valueOf(LocalDateTime.now()));
						stmtUpd.setLong(11, rsCurr.getLong(1));
						stmtUpd.executeUpdate();
					}
				}
				catch(Exception erse) { ExceptionHandlerServer.handle(erse); }
			}
			else {
				//First SQHeader - Current Quantities are the Variation
				stmtCurr = conn.prepareStatement("update sqwearer set " +
						"     variationactivewearers = activewearers, " +
						"     variationactivewearerswithgarm = activewearerswithgarm, " +
						"     variationinactivewearers = inactivewearers, " +
						"     variationactiveemployments = activeemployments, " +
						"     variationactiveemploywithgarm = activeemploymentswithgarm, " +
						"     variationinactiveemployments = inactiveemployments, " +
						"     variationlockersinuse = lockersinuse, " +
						"     variationactivewearerswithfunc = activewearerswithfunction, " +
						"     systemuser_id = ?, timestamp = ?  where statusquoheader_id = ?");
            	stmtCurr.setLong(1, getSysUserID());
            	stmtCurr.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
				stmtCurr.setLong(3, sqHeader.getID());
				stmtCurr.executeUpdate();
			}
		}
		catch (Exception ex) { ExceptionHandlerServer.handle(ex); }
		finally {
			// Every handle is closed even if a step failed partway. Close errors are ignored so
			// one failed close does not skip the rest.
			try {
				DbUtils.close(rs);
				if (rsCurrAndPrev != null)   rsCurrAndPrev.close();
				if (rsPrev != null)   rsPrev.close();
				if (rsCurr != null)   rsCurr.close();
				DbUtils.close(stmt);
				if (stmtUpd != null)   stmtUpd.close();
				if (stmtCurrAndPrev != null)   stmtCurrAndPrev.close();
				if (stmtPrev != null)   stmtPrev.close();
				if (stmtCurr != null)   stmtCurr.close();
			} catch (Exception e1) {}}
	}
	
	/**
	 * The pairing key is the distribution point plus the wearer function, with a null function
	 * treated as 0, so two null functions match each other. If the key gives more than one pair
	 * for a row, that row is updated once per pair and the last one wins.
	 */
	private PreparedStatement prepareVariationSQWearerCurrentAndPrevious(Connection conn) throws Exception {
		return conn.prepareStatement("select a.sqwearer_id, " +
				"				a.activewearers - b.activewearers, " +
				"				a.activewearerswithgarm - b.activewearerswithgarm, " +
				"				a.inactivewearers - b.inactivewearers, " +
				"				a.activeemployments - b.activeemployments, " +
				"				a.activeemploymentswithgarm - b.activeemploymentswithgarm, " +
				"				a.inactiveemployments - b.inactiveemployments, " +
				"				a.lockersinuse - b.lockersinuse," +
				"        a.activewearerswithfunction - b.activewearerswithfunction " +
				"	from sqwearer a, sqwearer b " +
				"	where a.statusquoheader_id = ? and b.statusquoheader_id = ? and " +
				"				a.distributionpoint_link_id = b.distributionpoint_link_id and" +
				"        nvl(a.wearerfunction_id, 0) = nvl(b.wearerfunction_id, 0)");
	}
	
	/**
	 * Only old rows with at least one nonzero quantity are chosen. A row that is already all zero
	 * would only produce an all-zero negative variation.
	 */
	private PreparedStatement prepareVariationSQWearerPrevious(Connection conn) throws Exception {
		return conn.prepareStatement("select oldsq.sqwearer_id " +
				"	from sqwearer oldsq " +
				"	where oldsq.statusquoheader_id = ? and  " +
				"				( oldsq.activewearers != 0 or oldsq.activewearerswithgarm != 0 or oldsq.inactivewearers != 0 or " +
				"				  oldsq.activeemployments != 0 or oldsq.activeemploymentswithgarm != 0 or " +
                "          oldsq.inactiveemployments != 0 or oldsq.lockersinuse != 0 or " +
                "          oldsq.activewearerswithfunction != 0) and " +
				"				0 = (select count(newsq.sqwearer_id) from sqwearer newsq  " +
				"						where newsq.statusquoheader_id = ? and " +
				"									newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and " +
                "                          nvl(newsq.wearerfunction_id, 0) = nvl(oldsq.wearerfunction_id, 0))");
	}
	
	/**
	 * The inverse of the previous query: new rows with no old row on the same key. Their variation
	 * is the full quantity, meaning growth from zero.
	 */
	private PreparedStatement prepareVariationSQWearerCurrent(Connection conn) throws Exception {
		return conn.prepareStatement("select newsq.sqwearer_id, " +
				"				newsq.activewearers, newsq.activewearerswithgarm, newsq.inactivewearers, " +
				"				newsq.activeemployments, newsq.activeemploymentswithgarm, newsq.inactiveemployments, " +
				"				newsq.lockersinuse, newsq.activewearerswithfunction " +
				"	from sqwearer newsq " +
				"	where newsq.statusquoheader_id = ? and  " +
				"				0 = (select count(oldsq.sqwearer_id) from sqwearer oldsq  " +
				"						where	oldsq.statusquoheader_id = ? and " +
				"									newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and " +
                "                         nvl(newsq.wearerfunction_id, 0) = nvl(oldsq.wearerfunction_id, 0))");
	}
	
	/**
	 * The key for set rows is customer, department, distribution point, product, size, finishing
	 * method and changes per week. When sqSetOnWearerLevel is true the wearer employment must also
	 * match exactly. When it is false both sides must have a null or 0 employment, so wearer-level
	 * rows are left out entirely.
	 */
	private PreparedStatement prepareVariationSQSetsCurrentAndPrevious(Connection conn, boolean sqSetOnWearerLevel) throws Exception {
		return conn.prepareStatement("select a.sqsetincirculation_id, " +
				"				a.NUMBEREMPLOYMENTSCHARGE - b.NUMBEREMPLOYMENTSCHARGE, a.NUMBEREMPLOYMENTSFREE - b.NUMBEREMPLOYMENTSFREE, " +
				"				a.MAXINV - b.MAXINV, a.TOTALCIRCINV - b.TOTALCIRCINV, " +
				"				a.FREEMAXINV - b.FREEMAXINV , a.FREECIRCINV - b.FREECIRCINV," +
				"        a.numberemplcustrentstop - b.numberemplcustrentstop," +
				"        a.numberemploymentsrentstop - b.numberemploymentsrentstop " +
				"	from sqsetincirculation a, sqsetincirculation b " +
				"	where a.statusquoheader_id = ? and b.statusquoheader_id = ? and " +
				"				a.CUSTOMER_LINK_ID = b.CUSTOMER_LINK_ID and " +
				"				a.department_link_id = b.department_link_id and " +
				"				a.distributionpoint_link_id = b.distributionpoint_link_id and  " + 
				(sqSetOnWearerLevel ? " a.weareremployment_link_id = b.weareremployment_link_id and " : " nvl(a.weareremployment_link_id, 0) = 0 and nvl(b.weareremployment_link_id, 0) = 0 and ") +
				"				a.product_link_id = b.product_link_id and " +
				"				a.sizedefinition_link_id = b.sizedefinition_link_id and " +
				"				a.finishingmethod_id = b.finishingmethod_id and " +
				"				a.changesperweek = b.changesperweek");
	}
	
	/**
	 * Same key and nonzero filter as the wearer version, applied to sqsetincirculation. Parameter
	 * 1 is the old header and parameter 2 is the new one.
	 */
	private PreparedStatement prepareVariationSQSetsPrevious(Connection conn, boolean sqSetOnWearerLevel) throws Exception {
		return conn.prepareStatement("select oldsq.sqsetincirculation_id " +
				"	from sqsetincirculation oldsq " +
				"	where oldsq.statusquoheader_id = ? and  " +
				"				( oldsq.NUMBEREMPLOYMENTSCHARGE != 0 or oldsq.NUMBEREMPLOYMENTSFREE != 0 or oldsq.MAXINV != 0 or " +
				"				  oldsq.TOTALCIRCINV != 0 or oldsq.FREEMAXINV != 0 or oldsq.FREECIRCINV != 0 or " +
				"          oldsq.numberemplcustrentstop != 0 or oldsq.numberemploymentsrentstop != 0) and " +
				"				0 = (select count(newsq.sqsetincirculation_id) from sqsetincirculation newsq  " +
				"						where newsq.statusquoheader_id = ? and " +
				"					          newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and " +
				"					          newsq.department_link_id = oldsq.department_link_id and " +
				"					          newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  " +
				(sqSetOnWearerLevel ? " newsq.weareremployment_link_id = oldsq.weareremployment_link_id and " : " nvl(newsq.weareremployment_link_id, 0) = 0 and nvl(oldsq.weareremployment_link_id, 0) = 0 and ") +
				"					          newsq.product_link_id = oldsq.product_link_id and " +
				"					          newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and " +
				"					          newsq.finishingmethod_id = oldsq.finishingmethod_id and " +
				"					          newsq.changesperweek = oldsq.changesperweek)");
	}

	/**
	 * Parameter 1 is the new header and parameter 2 is the old one. It returns set rows with no
	 * counterpart in the old header.
	 */
	private PreparedStatement prepareVariationSQSetsCurrent(Connection conn, boolean sqSetOnWearerLevel) throws Exception {
		return conn.prepareStatement("select newsq.SQSETINCIRCULATION_ID, " +
				"				newsq.NUMBEREMPLOYMENTSCHARGE, newsq.NUMBEREMPLOYMENTSFREE, " +
				"				newsq.MAXINV, newsq.TOTALCIRCINV, " +
				"				newsq.FREEMAXINV, newsq.FREECIRCINV," +
				"        newsq.numberemplcustrentstop, newsq.numberemploymentsrentstop " +
				"	from SQSETINCIRCULATION newsq " +
				"	where newsq.statusquoheader_id = ? and  " +
				"				0 = (select count(oldsq.SQSETINCIRCULATION_ID) from SQSETINCIRCULATION oldsq  " +
				"						where	oldsq.statusquoheader_id = ? and " +
				"					          newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and " +
				"					          newsq.department_link_id = oldsq.department_link_id and " +
				"					          newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and  " +
				(sqSetOnWearerLevel ? " newsq.weareremployment_link_id = oldsq.weareremployment_link_id and " : " nvl(newsq.weareremployment_link_id, 0) = 0 and nvl(oldsq.weareremployment_link_id, 0) = 0 and ") +
				"					          newsq.product_link_id = oldsq.product_link_id and " +
				"					          newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and " +
				"					          newsq.finishingmethod_id = oldsq.finishingmethod_id and " +
				"					          newsq.changesperweek = oldsq.changesperweek)");
	}
	

	/**
	 * Returns the timestamp of the latest header for the given BUs and type, or null when there is
	 * none or on a handled error. When checkInvoicedBU is false, the invoice BU is left out of
	 * both the SQL and the binding.
	 */
	private Timestamp getPreviousSQRun(long processBU_id, long invoiceBU_id, int sqType) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT timestamp FROM statusquoheader WHERE processbusinessunit_id = ? and " + (
					(this.checkInvoicedBU)? " invoicebusinessunit_id = ? and ":"" ) +
					" statusquotype = ? order by timestamp desc ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, processBU_id);

			// Placeholder indexes move with the optional invoice clause. Without it, sqType binds
			// at index 2, not 3.
			int idx = 2;
			if (this.checkInvoicedBU)
				stmt.setLong(idx++, invoiceBU_id);
			stmt.setInt(idx++, sqType);

			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getTimestamp(1);
			else
				return null;
		}
		catch(Exception e) { ExceptionHandlerServer.handle(e); }
		finally {DbUtils.close(rs, stmt);}
		return null;
	}

	private long getQuantityIssueHistory(long stockDefinitionID, boolean used, boolean unique,
										 Timestamp prevRun) throws ServerArchipelException {
		// Passes null as the last argument to the five-argument overload.
		return getQuantityIssueHistory(stockDefinitionID, used, unique, prevRun, null);
	}
}
