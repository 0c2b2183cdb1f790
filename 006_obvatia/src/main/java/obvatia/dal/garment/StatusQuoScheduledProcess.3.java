package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.SQWearer;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
public class StatusQuoScheduledProcess implements MethodObject {
	
	ABSResourceBundle res;

	// data access objects
	private PDStatusQuoHeader pdStatusQuoHeader;

	// if this boolean variable is true, the header is billed to the given
	// invoice BusinessUnit; otherwise to the process BusinessUnit.
	private boolean checkInvoicedBU = true;

	/**
	 * Creates all necessary Status Quo Header.
	 * 
	 * @param plantprocess The Plant Process that is running this process.
	 * @param logOk The Scheduled Process log file.
	 * @param sqDate The Date to use for the Status Quo.
	 * @param sqType The Status Quo Type to use.
	 * @param sqHeader The Status Quo Header to use.
	 * @param processBU The Process Business Unit.
	 * @param invoiceBU The Invoice Business Unit.
	 * @throws ServerArchipelException General exception.
	 * @throws SQLException Thrown by sql jobs.
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public StatusQuoHeader createSQAndFillSQARAGING(PlantProcess plantprocess, 
			ScheduledProcessLogFile logOk, Date sqDate, int sqType, 
			StatusQuoHeader sqHeader, BusinessUnit processBU, BusinessUnit invoiceBU)
			throws ServerArchipelException, SQLException {
		
		long sqHeaderID;
		
		// A header that already exists for this key surfaces as a unique-constraint violation. The
		// run is then logged as already done, and the caller's sqHeader is returned unchanged.
		try{
			sqHeader = createSQHeader(processBU, invoiceBU, sqType, sqDate, true,
					plantprocess.getAbsLogProcessJob());
		}catch (UniqueConstrainedException uce){
			logOk.addMessageLinePlusNewLine(res.getString("msgStatusQuo_was_run"));
			return sqHeader;
		}
		// Read after creation because createInfo is expected to replace the -1 placeholder ID with
		// the stored key.
		sqHeaderID = sqHeader.getID();
		
		// An ID still at the -1 placeholder, or any non-positive ID, means no stored header, so no
		// aging lines are filled.
		if (sqHeaderID > 0){
			// nog te boek stellen StatusQuoARAging
			pdStatusQuoHeader.fillSQARAging(sqHeaderID, plantprocess.getAbsLogProcessJob().getID());
		}
		return sqHeader;
	}

	/**
	 * Handles the creation of Status Quo Header.
	 * 
	 * @param processBU The Process Business Unit.
	 * @param invoiceBU The Invoice Business Unit.
	 * @param sqType The Status Quo Type to use.
	 * @param sqDate The Date to use for the Status Quo.
	 * @param save Whether to save the new Status Quo header.
	 * @param absLogProcessJob The log process job.
	 * @return A Status Quo header.
	 * @throws ServerArchipelException General exception.
	 */
	private StatusQuoHeader createSQHeader(BusinessUnit processBU, BusinessUnit invoiceBU, 
			int sqType, Date sqDate, boolean save, AbsLogProcessJob absLogProcessJob)
			throws ServerArchipelException {
		
		// -1 marks a header that has not been stored yet.
		StatusQuoHeader sqHeader = new StatusQuoHeader(-1);
		
		sqHeader.setSubType(0);
		// The incoming type code is remapped before it is stored, and the order of these checks
		// matters. 14 becomes type 1 with sub type 1. 15 becomes type 7 with sub type 1. 17
		// becomes 14. Because the 17 check runs last, a 17 ends as 14 and is not turned into 1.
		// Moving it above the 14 check would store 17 as type 1, sub type 1.
		if (sqType == 14){
			sqHeader.setSubType(1);
			sqType = 1;
		}
		if (sqType == 15){
			sqHeader.setSubType(1);
			sqType = 7;
		}
		if( sqType == 17){
			sqType = 14;
		}
		sqHeader.setProcessBusinessUnit(processBU);
		if (checkInvoicedBU){
			sqHeader.setInvoiceBusinessUnit(invoiceBU);
		} else {
			sqHeader.setInvoiceBusinessUnit(processBU);
		}
		sqHeader.setStatusQuoDate(sqDate);
		sqHeader.setStatusQuoType(sqType);
		// The total starts at 0; updateSQHeader adds line sums onto it.
		sqHeader.setTotalQuantity(0);
		// The year comes from the week numbering, not the calendar date. This keeps it in step
		// with the week number around the turn of the year.
		sqHeader.setYear(ABSDateUtils.getYearNumberOfWeek(sqDate));
		sqHeader.setMonth(ABSDateUtils.getMonthNumber(sqDate));
		sqHeader.setWeek(ABSDateUtils.getWeekNumber(sqDate));
		sqHeader.setAbsLogProcessJob(absLogProcessJob);
		// When save is false, the header is built only in memory and keeps the -1 ID.
		if (save) {
			pdStatusQuoHeader.createInfo(sqHeader);
		}

		return sqHeader;
	}

	/**
	 * Handles the deletion of Status Quo Header.
	 * 
	 * @param sqHeader The Status Quo Header to use.
	 * @return True or false, depending on success.
	 * @throws ServerArchipelException General exception.
	 */
	private boolean deleteSQHeader(StatusQuoHeader sqHeader)
			throws ServerArchipelException {

		Connection conn;
		PreparedStatement stmt = null;
		String table = null;
		boolean result = false;

		conn = Transaction.getConnection();

		try {
			// Only these types have a line table. Any other type, including the remapped 14,
			// leaves table null, so nothing is deleted and false is returned.
			switch (sqHeader.getStatusQuoType()) {
			case 1:
				table = "sqitemincirculation";
				break;
			case 2:
				table = "SQSETINCIRCULATION";
				break;
			case 3:
				table = "sqwearer";
				break;
			case 4:
				table = "sqstockquantity";
				break;
			case 5:
				table = "sqlease";
				break;
			case 6:
				table = "SQSTOCKCHARGE";
				break;
			case 7:
				table = "SQMATINCIRCULATION";
				break;
			case 8:
				table = "SQONSITEINVENTORY";
				break;
			case 9:
				table = "SQCOSTSPBA";
				break;
			case 12:
				table = "SQCOMMISSION";
				break;
			case 16:
				table = "SQWEARERINVENTORY";
				break;
			}

			if (table != null) {
				// The header is removed only when it has no lines left in its type's table, so a
				// header with data is never deleted here. The table name comes only from the fixed
				// switch values above; the header ID is bound as a parameter.
				stmt = conn.prepareStatement("delete from statusquoheader "
						+ "where statusquoheader_id = ? and "
						+ "\t\t\tnot exists "
						+ "(select line.statusquoheader_id"
						+ "                  from " + table
						+ " line "
						+ "\t\t\t\t\t\t\t\t\twhere line.statusquoheader_id = "
						+ "statusquoheader.statusquoheader_id"
						+ ")");
				
				stmt.setLong(1, sqHeader.getID());
				result = stmt.executeUpdate() > 0;
			}

		} catch (Exception ex) {
			// Errors are passed to the handler, and result stays false unless the delete already
			// ran.
			ExceptionHandlerServer.handle(ex);

		} finally {
			// Close PreparedStatement
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
			} // Don't care about DbUtils.close failure!
		}

		return result;

	}

	/**
	 * Updates the Status Quo Header Quantity.
	 * 
	 * @param sqHeader The Status Quo Header to use.
	 * @throws ServerArchipelException General exception.
	 */
	private void updateSQHeader(StatusQuoHeader sqHeader)
			throws ServerArchipelException {

		Connection conn;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		conn = Transaction.getConnection();

		try {
			// Each type sums its own quantity columns. Types without a case return before any
			// query, leaving the header unchanged.
			switch (sqHeader.getStatusQuoType()) {
			case 3:
				stmt = conn
						.prepareStatement("select sum(activewearers) from sqwearer where statusquoheader_id = ?");
				break;
			case 4:
				stmt = conn.prepareStatement("select sum(qtyonstock) from sqstockquantity where statusquoheader_id = ?");
				break;
			case 2:
				stmt = conn.prepareStatement("select sum(TOTALCIRCINV)+ sum(FREECIRCINV) from SQSETINCIRCULATION where statusquoheader_id = ?");
				break;
			case 5:
				stmt = conn.prepareStatement("select sum(quantity) from SQLEASE where statusquoheader_id = ?");
				break;
			case 6:
				stmt = conn.prepareStatement("select sum(quantity) from SQSTOCKCHARGE where statusquoheader_id = ?");
				break;
			case 7:
				stmt = conn.prepareStatement("select sum(qtyRented)+sum(qtyFreeSeason)+sum(qtyRentStop) from SQMATINCIRCULATION where statusquoheader_id = ?");
				break;
			case 8:
				stmt = conn.prepareStatement("select sum(averageinventoryqty) from SQONSITEINVENTORY where statusquoheader_id = ?");
				break;
			case 9:
				stmt = conn.prepareStatement("select sum(processedqty) + sum(circulatinginventory) + sum(soldqty) from SQCOSTSPBA where statusquoheader_id = ?");
				break;
			case 16:
				stmt = conn.prepareStatement("select sum(SQWI.maxinventory) from "
						+ "SQWEARERINVENTORY SQWI where SQWI.STATUSQUOHEADER_ID = ?");
				break;
			default:
				return;
			}

			stmt.setLong(1, sqHeader.getID());
			rs = stmt.executeQuery();
			// An aggregate query always yields one row. This check therefore guards only against a
			// driver returning none.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(res.getString("No_data_found"));
			}

			// The sum is added to the current total, so a second call on the same header counts
			// the lines twice. With no lines, SUM is SQL NULL and getInt reads it as 0. For a sum
			// of sums such as type 7, one all-NULL column makes the whole expression NULL, so 0 is
			// added.
			sqHeader.setTotalQuantity(sqHeader.getTotalQuantity()
					+ rs.getInt(1));
			pdStatusQuoHeader.storeInfo(sqHeader);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Close PreparedStatement and ResultSet
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
			} // Don't care about DbUtils.close failure!
		}
	}
	
	/**
	 * Orders wearers by distribution point ID, then by wearer function ID. A missing distribution
	 * point or function sorts before any present one.
	 */
	private static class SQWearerComparator implements Comparator{

		public int compare(Object obj1, Object obj2) {
			SQWearer sq1 = (SQWearer)obj1;
			SQWearer sq2 = (SQWearer)obj2;
			
			if (sq1.getDistributionPoint() == null && sq2.getDistributionPoint() == null){return 0;}
			if (sq1.getDistributionPoint() == null){return -1;}
			if (sq2.getDistributionPoint() == null){return 1;}
			
			if (sq1.getDistributionPoint().getID()>sq2.getDistributionPoint().getID()){return 1;}
			if (sq1.getDistributionPoint().getID()<sq2.getDistributionPoint().getID()){return -1;}
			//Equal so far
			if (sq1.getDistributionPoint().getID() == sq2.getDistributionPoint().getID()){
				// Wearer function
				if (sq1.getWearerFunction() == null && sq2.getWearerFunction() == null){return 0;}
				if (sq1.getWearerFunction() == null && sq2.getWearerFunction() != null){return -1;}
				if (sq1.getWearerFunction() != null && sq2.getWearerFunction() == null){return 1;}
				if (sq1.getWearerFunction().getID() == sq2.getWearerFunction().getID()){return 0;}
				if (sq1.getWearerFunction().getID()>sq2.getWearerFunction().getID()){return 1;}
				if (sq1.getWearerFunction().getID()<sq2.getWearerFunction().getID()){return -1;}
			}
			return 1;
		}
	}
}
