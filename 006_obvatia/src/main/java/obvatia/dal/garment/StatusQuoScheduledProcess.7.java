package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * A prototype-scoped Spring service, so each process run gets its own instance and its own
 * checkInvoicedBU value.
 */
@Service
@Scope(value = "prototype")
public class StatusQuoScheduledProcess implements MethodObject {
	
	/**
	 * Wraps both sides of the activity join in abs(). This makes a negative activity_id on either
	 * table match its positive counterpart.
	 */
	private String absBEGIN = "abs(";
	private String absEND = ")";

	/**
	 * When true, the call passes the invoice business unit as parameter 3 and sends flag 1, and
	 * the inventory query also filters on g.invoicebusinessunit_id. When false, the process
	 * business unit is used in both places and the invoice filter is dropped.
	 */
	private boolean checkInvoicedBU = true;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Runs the stored procedure that builds the status quo items in circulation and stores the new
	 * header ID on sqHeader. Returns false if the call fails; in that case the error text goes to
	 * both logs.
	 */
	private boolean createSQItemsInCirculation(StatusQuoHeader sqHeader,
						ScheduledProcessLogFile logOk,
						ScheduledProcessLogFile logFailed,
						boolean sqOnWearerLevel,
						boolean invoiceReplacements,
						boolean invoiceSubstitutes,
						Plant plant) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		CallableStatement statement = null;
		// Each plant setting below is read on its own. A failed read is only logged and leaves its
		// default (0 or false), so one missing setting never stops the run.
		int inactivePLPC = 0;
		try {
			inactivePLPC = systemSettingsAndModulesMgr.getIntSettingValue(plant, "SQINACTIVEPLPC");
		} catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
		}
		boolean useRentBasedOnReturnWeeks = false;
		try {
			useRentBasedOnReturnWeeks = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.RENTBASEDONRETURNWEEKS);
		} catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
		}
		boolean settlementActive = false;
		try {
			settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
		} catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
		}
		
		boolean chargeReplacedProduct = false;
		try {
			chargeReplacedProduct = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "CHARGEREPLACEDPRODUCT");
		} catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting CHARGEREPLACEDPRODUCT");
		}
		
		boolean returnValue = true;
		try {
			// The procedure takes 20 parameters in a fixed order, and the set calls below must
			// follow it. Parameter 1 is the OUT parameter that returns the new header ID.
			statement = con.prepareCall("{call PACK_SQItemsInCirculation.createSQItemsInCirculation(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
		    statement.registerOutParameter(1, Types.INTEGER);
		    statement.setLong(2, sqHeader.getProcessBusinessUnit().getID());
		    if(!checkInvoicedBU)
		    	statement.setLong(3, sqHeader.getProcessBusinessUnit().getID());
		    else
		    	statement.setLong(3, sqHeader.getInvoiceBusinessUnit().getID());
		    statement.setDate(4, sqHeader.getStatusQuoDate());
		    statement.setInt(5, sqHeader.getYear());
		    statement.setInt(6, sqHeader.getWeek());
		    statement.setInt(7, sqHeader.getMonth());
		    statement.setInt(8, sqHeader.getSubType());
		    statement.setLong(9, getSysUserID());
		    statement.setInt(10, checkInvoicedBU ? 1 : 0);
		    // Parameter 11 is always sent as 0 from here.
		    statement.setInt(11, 0);
		    statement.setInt(12, inactivePLPC);
		    statement.setLong(13, plant.getID());
		    // The booleans are passed as numeric 1/0 flags, not as SQL booleans.
		    statement.setLong(14, (invoiceReplacements ? 1 : 0));
		    statement.setLong(15, (invoiceSubstitutes ? 1 : 0));
		    statement.setLong(16, (sqOnWearerLevel ? 1 : 0));
		    statement.setLong(17, (useRentBasedOnReturnWeeks ? 1 : 0));
		    statement.setLong(18, (settlementActive ? 1 : 0));
		    statement.setLong(19, (chargeReplacedProduct ? 1 : 0));
		    // With no log process job, 0 is sent instead of an ID.
		    statement.setLong(20, (sqHeader.getAbsLogProcessJob() != null ? sqHeader.getAbsLogProcessJob().getID() : 0));
		    statement.execute();
		    // The header ID is written only after execute succeeds, so on failure sqHeader keeps
		    // its previous ID.
		    sqHeader.setID(statement.getLong(1));
		} catch(Exception e) {
			returnValue = false;
			// Logged to both the ok and the failed log, at the same level 3.
			logOk.addMessageLinePlusNewLine(e.getMessage(), 3);
			logFailed.addMessageLinePlusNewLine(e.getMessage(), 3);
			ExceptionHandlerServer.handle(e);
		} finally {
			// The statement is closed here, but the connection is not. It belongs to the
			// surrounding Transaction.
			DbUtils.close(statement);
		}
		return returnValue;
	}
	
	// Without wearer level the quantities are summed per group.
	private PreparedStatement prepareSQItemInCircOnWearerInventory(Connection con,
					boolean sqOnWearerLevel) throws Exception {
		// Without wearer level, every quantity column is wrapped in sum(...) and the query gets a
		// group by. With wearer level, each wearerinventory row stays separate and the wearer and
		// emblem columns are filled.
		String sumOpen = sqOnWearerLevel ? "" : "sum(";
		String sumClose = sqOnWearerLevel ? "" : ")";
		String sqlStatement =
			"select d.department_id, c.distributionpoint_id, " + (sqOnWearerLevel ? "b.weareremployment_id, " : "null, ") + "\n" + 
			"\t\ta.product_id, a.sizedefinition_id, a.finishingmethod_id, \n" +
			"\t\td.customer_id, i.customernumber, e.code, j.code, k.code, \n" +
			(sqOnWearerLevel ? "a.emblemtemplate_id, " : "null, ") + "\n" + 
			getSQItemInCircOnWearerInventoryOracleMaxInventory(sumOpen, sumClose) + 
			"\t\t" + sumOpen + "a.changesperweek" + sumClose + ", " + sumOpen + "a.maxfreeofcharge" + sumClose + ", \n" +
			getSQItemInCircOnWearerInventoryOracle(sumOpen, sumClose) + " from wearerinventory a, weareremployment b, distributionpoint c, department d, \n" +
			"\t\tproduct e, productgroup f, customeractivities g, customer i, sizedefinition j, finishingmethod k \n" +
			" where a.weareremployment_id = b.weareremployment_id and \n    " +
			"\t\tb.distributionpoint_id = c.distributionpoint_id and \n" +
			"\t\t\t\tc.department_id = d.department_id and \n" +
			"\t\t\t\ta.product_id = e.product_id and \n" +
			"\t\t\t\te.productgroup_id = f.productgroup_id and \n" +
			"\t\t\t\t" + absBEGIN + "f.activity_id" + absEND + " = " + absBEGIN + "g.activity_id" + absEND + " and \n" +
			"\t\t\t\td.customer_id = g.customer_id and \n" +
			"\t\t\t\td.customer_id = i.customer_id and \n" +
			"\t\t\t\ta.sizedefinition_id = j.sizedefinition_id and \n" +
			"\t\t\t\ta.finishingmethod_id = k.finishingmethod_id and \n" +
			"\t\t\t\tg.processbusinessunit_id = ? " + (checkInvoicedBU ? "\tand\tg.invoicebusinessunit_id = ? " : "") + 
			"\n" + 
			(sqOnWearerLevel ? "" : 
			"group by d.customer_id, c.distributionpoint_id, \n" +
			"a.product_id, a.sizedefinition_id, a.finishingmethod_id, \n" +
			"d.department_id, i.customernumber, e.code, j.code, k.code");

		// Placeholder order in the finished SQL: the 24 date/week/flag binds from the select list
		// come first. They are followed by processbusinessunit_id and, only when checkInvoicedBU,
		// invoicebusinessunit_id. The caller owns and must close the statement.
		PreparedStatement statement = con.prepareStatement(sqlStatement);
		return	statement;	
	}
	
	/**
	 * Gives the max inventory, or 0 when no matching row is found. A row counts only if
	 * circinventory > 0 and both the inventory row and its wearer are active on the status quo
	 * date. Adds two date placeholders, which come first in the bind order.
	 */
	private String getSQItemInCircOnWearerInventoryOracleMaxInventory(String sumOpen, String sumClose) {
		String where = "\t\t" + sumOpen +
		"coalesce((select wi.maxinventory " +
        "        from wearerinventory wi, weareremployment we, wearer w " +
		"\t\t\t\twhere a.wearerinventory_id = wi.wearerinventory_id and " +
		"\t\t\t\t\t\t\twi.weareremployment_id = we.weareremployment_id and " +
		"\t\t\t\t\t\t\twe.wearer_id = w.wearer_id and " +
        "              wi.circinventory > 0 and " +
		"\t\t\t\t\t\t\t? between wi.dateactive and wi.dateinactive and " +
		"\t\t\t\t\t\t\t? between w.dateactive and w.dateinactive), 0)" + sumClose + " maxInv, \n";
        
		return where;
	}
	/**
	 * Builds the quantity columns, from qtyTotal to qtySubstitute. They add 22 placeholders in
	 * this order: qtyAssigned 1, qtyFree 1, qtyCustRentStop 2 (year, week), qtyRentStop 2,
	 * qtyFreeSeason 4, qtyReplacement 6, qtySubstitute 6.
	 */
	private String getSQItemInCircOnWearerInventoryOracle(String sumOpen, String sumClose) {
		String where =
		
			"\t\t" + sumOpen + "(select count(x.wearerinventory_id) from nonuniqueitem x where x.wearerinventory_id = a.wearerinventory_id)" + sumClose + " qtyTotal, \n" +
		
		"\t\t" + sumOpen + "(select count(x.wearerinventory_id) from nonuniqueitem x \n" + 
        "  \t\t\t\t\t\twhere x.wearerinventory_id = a.wearerinventory_id and x.startrentdate > ?)" + sumClose + " qtyAssigned, \n" +
                    
  		"  \t" + sumOpen + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x \n" + 
  		"  \t\t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and \n" +
  		"                    x.startrentdate <= ? and \n" +
		"\t\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and x.freeitem = 'Y')" + sumClose + " qtyFree, \n" +
  		 
        "  \t" + sumOpen + "(select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t \n" + 
        "  \t\t\t\t\twhere t.customer_id = i.customer_id and \n" +
		"\t\t\t\t\t\t\t\t\tf_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1)" + sumClose + " qtyCustRentStop, \n" +
  		 
        "  \t" + sumOpen + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x \n" + 
        "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and \n" +
		"\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and \n" +
        "                  x.startrentdate <= ? and \n" + 
		"\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and \n" +
		"\t\t\t\t\t\t\t\t\t? between wi.temporaryrentstopstartdate and wi.temporaryrentstopenddate)" + sumClose + " qtyRentStop, \n" +
                    
        "  \t" + sumOpen + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x \n" + 
        "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and \n" +
		"\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and \n" +
        "                  x.startrentdate <= ? and \n" + 
        "\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and \n" +
        "\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? > temporaryrentstopenddate) or \n" +
        "\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n" +
        "\t\t\t\t\t\t\t\t\twi.season_id is not null and \n" +
        "\t\t\t\t\t\t\t\t\tnot exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?))" + sumClose + " qtyFreeSeason, \n" + 
                    
        "  \t" + sumOpen + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x  \n" + 
        "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and  \n" +
		"\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and  \n"+
        "                  x.startrentdate <= ? and \n" + 
        "\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and  \n" +
        "\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? > temporaryrentstopenddate) or  \n" +
        "\t\t\t\t\t\t\t\t\t(nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and  \n" +
        "                  (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and  \n" +
        "\t\t\t\t\t\t\t\t\tx.flag_id = ? and x.flagstartdate <= ?)" + sumClose + " qtyReplacement, \n" + 

        "  \t" + sumOpen + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x  \n" + 
        "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and  \n" +
		"\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and  \n" +
        "                  x.startrentdate <= ? and \n" + 
        "\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and  \n" +
        "\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? > temporaryrentstopenddate) or  \n" +
        "\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and  \n" +
        "                  (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and  \n" +
        "\t\t\t\t\t\t\t\t\tx.flag_id = ? and x.flagstartdate <= ?)" + sumClose + " qtySubstitute \n";
		
		return where;
	}

	/**
	 * Binds the select-list placeholders of both column builders and returns the next free index.
	 * Example: with startIndex 1, binds 1 to 24 are set and 25 is returned for
	 * processbusinessunit_id. Any change to the SQL fragments must be mirrored here in the same
	 * order.
	 */
	private int getBindSQItemInCircOnWearerInventoryOracle(
			PreparedStatement statement, int startIndex, StatusQuoHeader sqHeader, 
			long flagReplacementID, long flagSubstituteID) throws SQLException {

		int param = startIndex;
		// The first two dates belong to maxInv; the next two belong to qtyAssigned and qtyFree.
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		// Year and week for f_isinyearweeklifespan in qtyCustRentStop.
		statement.setInt(param++, sqHeader.getYear());
		statement.setInt(param++, sqHeader.getWeek());
		// Two dates for qtyRentStop, then three dates and a week for qtyFreeSeason (start rent
		// date, the two rent-stop bounds, season week).
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setInt(param++, sqHeader.getWeek());
		// qtyReplacement takes start rent date, the two rent-stop bounds, season week, replacement
		// flag, and flag start date.
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setInt(param++, sqHeader.getWeek());
		statement.setLong(param++, flagReplacementID);
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		// qtySubstitute takes the same six binds as qtyReplacement, but with the substitute flag.
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setDate(param++, sqHeader.getStatusQuoDate());
		statement.setInt(param++, sqHeader.getWeek());
		statement.setLong(param++, flagSubstituteID);
		statement.setDate(param++, sqHeader.getStatusQuoDate());

		return param;
	}
}
