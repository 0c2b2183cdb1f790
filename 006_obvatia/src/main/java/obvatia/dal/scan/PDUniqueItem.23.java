package obvatia.dal.scan;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem>  {
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	// Reads the unique items of the given status and plant that are neither customer owned nor leased,
	// determines the customer their price list applies to and passes each one to the internal value
	// calculation process
	public void processAllUniqueItemsForInternalValue(OutputStreamWriter logProcessing, Status status, long plantID, 
			ArrayList<CostPriceListPerPlant> priceLists, InternalValueCalculationProcess internalValueCalculationProcess) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmtUI = null;
		ResultSet rsUI = null;
		String sql;
		Status statusInCirc;
		Status statusStock;

		try {
			statusInCirc = new Status(getStatusInCirculationID());
			statusStock = new Status(getStatusInStockID());

			conn = Transaction.getConnection();
			// The price list join picks the customer with a CASE whose branches must stay in the
			// same order as detCustomerForPLPC, so both resolve the same customer. Every '?' in
			// the CASE is bound by position below, so adding or moving a branch means renumbering
			// the bindings. The DATEINACTIVE filter keeps only the price list row with the latest
			// inactive date per product, size, finishing method and customer, where a null date
			// compares as 1900. The '*' size row lets a price list for all sizes match as well as
			// one for the exact size.
			sql = "select distinct(UI.UNIQUEITEM_ID),\r\n" + 
		    		"       UI.PRIMARYID,\r\n" + 
					"       UI.POOLITEM,\r\n" + 
		    		"       UINP_CUST.CUSTOMER_ID,\r\n" + 
		    		"       W1.CUSTOMER_ID,\r\n" + 
		    		"       DEP2.CUSTOMER_ID,\r\n" + 
		    		"       DEP1.CUSTOMER_ID,\r\n" + 
					"       UI.RELATEDCUSTOMER_ID,\r\n" + 
		    		"       UI.PRODUCT_ID,\r\n" + 
		    		"       UI.SIZEDEFINITION_ID,\r\n" + 
					"       UI.FINISHINGMETHOD_ID,\r\n" + 
					"       UIFI.FIRSTISSUEDATE,\r\n" + 
			    	"       UIFI.LASTONSTOCKDATE,\r\n" + 
		    		"       UIFI.DAYSINCIRCPREVISSUE,\r\n" + 
			    	"       UIFI.DAYSINSTOCKPREVIOUS,\r\n" + 
			    	"       UIFI.QUALITYGRADE_ID,\r\n" + 
			    	"       QG.INTERNALVALUEPERCENTAGE,\r\n" + 
			    	"       QG.NEWGARMENT,\r\n" + 
		    		"       P.CODE,\r\n" + 
					"       S.CODE,\r\n" + 
					"       UIFI.LASTISSUEDATE,\r\n" +
					"       UI.WASHESTOTAL,\r\n" +
					"       RVS.RESIDUALVALUESCHEME_ID,\r\n" +
					"       RVS.CALCULATIONBASIS,\r\n" +
					"       RVS.INTERNALVALUEMAXWEEKS,\r\n" +
					"       CUST.CUSTOMERNUMBER,\r\n" + 
					"       CUST.NAME\r\n" +
				    "  from UNIQUEITEM UI\r\n" + 
			    	"  join STATUS ST\r\n" + 
				    "    on ST.STATUS_ID = UI.STATUS_ID\r\n" +
				    "  left outer join WEARERINVENTORY WINV1\r\n" + 
					"    on UI.LASTWEAREREMPLOYMENT_LINK_ID = WINV1.WEAREREMPLOYMENT_ID\r\n" +
					"   and WINV1.PRODUCT_ID = UI.PRODUCT_ID\r\n" +
					"   and WINV1.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID\r\n" +
			    	"  left outer join(WEAREREMPLOYMENT WEMP1\r\n" +
				    "  left outer join WEARER W1\r\n" + 
				    "    on WEMP1.WEARER_ID = W1.WEARER_ID) on UI.LASTWEAREREMPLOYMENT_LINK_ID = WEMP1.WEAREREMPLOYMENT_ID\r\n" +
				    "  left outer join(DISTRIBUTIONPOINT DIP1\r\n" + 
				    "  left outer join DEPARTMENT DEP1\r\n" + 
				    "    on DIP1.DEPARTMENT_ID = DEP1.DEPARTMENT_ID) on UI.LASTDISTRIBUTIONPOINT_LINK_ID = DIP1.DISTRIBUTIONPOINT_ID\r\n" + 
				    "  left outer join(DISTRIBUTIONPOINT DIP2\r\n" + 
				    "  left outer join DEPARTMENT DEP2\r\n" + 
				    "    on DIP2.DEPARTMENT_ID = DEP2.DEPARTMENT_ID) on UI.DISTRIBUTIONPOINT_ID = DIP2.DISTRIBUTIONPOINT_ID\r\n" + 
				    "  left outer join (select W.CUSTOMER_ID, UINP.UNIQUEITEM_ID\r\n" +
				    "                     from UNIQUEITEMNONPOOL UINP,\r\n" + 
				    "                          WEAREREMPLOYMENT  WEMP,\r\n" + 
				    "                          WEARER            W\r\n" + 
				    "                    where UINP.WEAREREMPLOYMENT_ID =\r\n" +
				    "                          WEMP.WEAREREMPLOYMENT_ID\r\n" + 
				    "                      and WEMP.WEARER_ID = W.WEARER_ID) UINP_CUST\r\n" + 
				    "    on UINP_CUST.UNIQUEITEM_ID = UI.UNIQUEITEM_ID\r\n" +
				    "  left outer join(PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
				    "  join SIZEDEFINITION SDSTAR\r\n" + 
				    "    on SDSTAR.CODE = '*'\r\n" +
				    "  join CUSTOMER CUST\r\n" + 
					"    on CUST.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" + 
					"  left outer join RESIDUALVALUESCHEME RVS\r\n" +
					"    on PLPC.RESIDUALVALUESCHEME_ID = RVS.RESIDUALVALUESCHEME_ID) on PLPC.PRODUCT_ID = UI.PRODUCT_ID and PLPC.CUSTOMER_ID =case\r\n" +
		            "  when NVL(UINP_CUST.CUSTOMER_ID, 0) <> 0 then\r\n" +
			   	    "   UINP_CUST.CUSTOMER_ID\r\n" +
		            "  when NVL(W1.CUSTOMER_ID, 0) <> 0 then\r\n" +
		            "   W1.CUSTOMER_ID\r\n" +
				    "  when UI.POOLITEM = ? and NVL(DEP2.CUSTOMER_ID, 0) <> 0 then\r\n" + 
		            "   DEP2.CUSTOMER_ID\r\n" +
				    "  when UI.POOLITEM = ? and NVL(DEP2.CUSTOMER_ID, 0) = 0 and\r\n" + 
		            "       ST.CODE = ? and ST.STATUSTYPE = ? and\r\n" + 
				    "       NVL(UI.RELATEDCUSTOMER_ID, 0) = 0 then\r\n" + 
		            "   DEP2.CUSTOMER_ID\r\n" +
			        "  when UI.POOLITEM = ? and NVL(DEP2.CUSTOMER_ID, 0) = 0 and\r\n" + 
			        "       NVL(UI.RELATEDCUSTOMER_ID, 0) <> 0 then\r\n" + 
			        "   UI.RELATEDCUSTOMER_ID\r\n" +
				    "  when ST.CODE = ? and ST.STATUSTYPE = ? and\r\n" + 
				    "       NVL(W1.CUSTOMER_ID, 0) = 0 and\r\n" +
				    "       NVL(UI.RELATEDCUSTOMER_ID, 0) = 0 and\r\n" + 
				    "       NVL(DEP1.CUSTOMER_ID, 0) <> 0 then\r\n" + 
		            "   DEP1.CUSTOMER_ID\r\n" +
				    "  when ST.CODE = ? and ST.STATUSTYPE = ? and\r\n" + 
				    "       NVL(W1.CUSTOMER_ID, 0) = 0 and\r\n" +
				    "       NVL(UI.RELATEDCUSTOMER_ID, 0) <> 0 and\r\n" + 
				    "       NVL(DEP1.CUSTOMER_ID, 0) <> 0 then\r\n" + 
		            "   UI.RELATEDCUSTOMER_ID\r\n" +
					"end and PLPC.PRODUCT_ID = UI.PRODUCT_ID and PLPC.SIZEDEFINITION_ID in(UI.SIZEDEFINITION_ID,\r\n" +
		            "                                                                      SDSTAR.SIZEDEFINITION_ID) and (PLPC.FINISHINGMETHOD_ID = NVL(UI.FINISHINGMETHOD_ID, WINV1.FINISHINGMETHOD_ID) or (UI.FINISHINGMETHOD_ID is null and WINV1.FINISHINGMETHOD_ID is null)), UNIQUEITEMFIXEDINFO UIFI\r\n" +
				    "  left outer join QUALITYGRADE QG\r\n" + 
				    "    on UIFI.QUALITYGRADE_ID = QG.QUALITYGRADE_ID, PRODUCT P, SIZEDEFINITION S,\r\n" +
				    " BUSINESSUNIT BU\r\n" +
				    " where UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID\r\n" +
				    "   and UI.STATUS_ID = ?\r\n" + 
				    "   and UI.CUSTOMEROWNED = 'N'\r\n" + 
				    "   and NVL(UI.LEASEWEEKS, 0) = 0\r\n" + 
					"   and UI.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"   and UI.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID\r\n" +
				    "   and UI.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" +
					"   and BU.PLANT_ID = ?\r\n" +
					"   and NVL(PLPC.DATEINACTIVE, TO_DATE('01-01-1900', 'dd-mm-yyyy')) =\n" +
					"       NVL((select max(PLPC1.DATEINACTIVE)\n" +
					"             from PRODUCTLISTPERCUSTOMER PLPC1\n" +
					"            where PLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
					"              and PLPC1.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
					"              and PLPC1.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
					"              and PLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID),\n" +
					"           TO_DATE('01-01-1900', 'dd-mm-yyyy'))\n" +
					" order by UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID";

			stmtUI = conn.prepareStatement(sql);
			int idxx = 1;
			// These bindings follow the order of the '?' in the CASE: pool flag, then pool flag
			// with status code and type, then pool flag alone, then two pairs of status code and
			// type. The status ids passed to detCustomerForPLPC come from getStatusInCirculationID
			// and getStatusInStockID, not from these literal codes.
			stmtUI.setLong(idxx++, 1L);             // Pool Item?
			stmtUI.setLong(idxx++, 1L);             // Pool Item?
			stmtUI.setString(idxx++, "20");	// status code
			stmtUI.setString(idxx++, "UI");	// status type
			stmtUI.setLong(idxx++, 1L);             // Pool Item?
			stmtUI.setString(idxx++, "10");	// status code
			stmtUI.setString(idxx++, "UI");	// status type
			stmtUI.setString(idxx++, "10");	// status code
			stmtUI.setString(idxx++, "UI");	// status type
			// The last two parameters restrict the rows to the status being processed and to
			// business units of the given plant.
			stmtUI.setLong(idxx++, status.getID());                      // Status in calculation process
			stmtUI.setLong(idxx++, plantID);
			rsUI = stmtUI.executeQuery();
			while (rsUI.next()) {
            	UniqueItemPool ui = new UniqueItemPool(rsUI.getLong(1));
            	ui.setPrimaryID(rsUI.getString(2));
            	ui.setPoolItem(rsUI.getInt(3));
            	long cust1ID; 
            	long cust2ID;
            	long cust3ID;
            	long cust4ID;

            	// getLong returns 0 for SQL null, so wasNull is checked right after each read and
            	// null is mapped to -1, the marker detCustomerForPLPC tests for.
            	long id = rsUI.getLong(4);
            	cust1ID =  rsUI.wasNull() ? -1 : id;
            	id = rsUI.getLong(5);
            	cust2ID = rsUI.wasNull() ? -1 : id;
            	id = rsUI.getLong(6);
            	cust3ID = rsUI.wasNull() ? -1 : id;
            	id = rsUI.getLong(7);
            	cust4ID = rsUI.wasNull() ? -1 : id;

	            id = rsUI.getLong(8);
	            ui.setDTORelatedCustomer(rsUI.wasNull() ? null : new DTONumber(id));
	            // The product and size codes come from columns 19 and 20, which are read out of
	            // order on purpose.
	            ui.setDTOProd(new DTOCodeDesc(rsUI.getLong(9), rsUI.getString(19)));
	            ui.setDTOSize(new DTOCodeDesc(rsUI.getLong(10), rsUI.getString(20)));            
				long id2 = rsUI.getLong(11);
				ui.setDTOFM(rsUI.wasNull() ? null : new DTOCodeDesc(id2, ""));
	            ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
	            ui.getUniqueItemFixedInfo().setFirstIssueDate(rsUI.getDate(12));
	            ui.getUniqueItemFixedInfo().setLastOnStockDate(rsUI.getDate(13));
	            ui.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rsUI.getInt(14));
	            ui.getUniqueItemFixedInfo().setDaysInStockPrevious(rsUI.getInt(15));
				long id3 = rsUI.getLong(16);
				ui.getUniqueItemFixedInfo().setQualityGrade(rsUI.wasNull() ? null
						: new QualityGrade(id3));
				if (ui.getUniqueItemFixedInfo().getQualityGrade() != null) {
					ui.getUniqueItemFixedInfo().getQualityGrade().setInternalValuePercentage(rsUI.getDouble(17));
					ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment("Y".equals(rsUI.getString(18)));
				}
				ui.getUniqueItemFixedInfo().setLastIssueDate(rsUI.getDate(21));
				ui.setWashesTotal(rsUI.getInt(22));
				// The status must be set before detCustomerForPLPC runs, because that method
				// compares it with the circulation and stock status ids.
				ui.setStatus(status);
				try {
					ui.setDebtOrMasterAccntRelatedCustID(detCustomerForPLPC(ui, cust1ID, cust2ID, cust3ID, cust4ID, statusInCirc.getID(), statusStock.getID()));				
					// The batch number holds the message from a failed customer lookup and is
					// cleared when the lookup succeeds, so the item still goes to the calculation
					// process either way.
					ui.setBatchNumber(null);
				} catch (Exception ex) {
					ui.setBatchNumber(ex.getMessage());
				}	
	            id = rsUI.getLong(23);
	            if (!rsUI.wasNull()) {
		            ui.setResidualValueScheme(new ResidualValueScheme(id));
		            ui.getResidualValueScheme().setCalculationBasis(rsUI.getInt(24));
		            ui.getResidualValueScheme().setInternalValueMaxWeeks(rsUI.getInt(25));
	            }
	            // Column 26 is read with getLong, so a missing customer number arrives as 0.
	            ui.setDebtOrMasterAccntRelatedCustNumber(rsUI.getLong(26));
	            // Calculate the internal value of this unique item
	            internalValueCalculationProcess.processUniqueItem(logProcessing, ui, priceLists);
			} // for each unique item found
		} catch (SQLException | IOException ex) {
			// Only SQL and IO errors are caught here. A runtime exception thrown by the
			// calculation process is not caught and leaves the method after the finally block.
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Only the result set and statement are closed. The connection comes from Transaction
			// and is not closed here.
			DbUtils.close(rsUI, stmtUI);
		}
	}
    
    /**
     * Picks the customer whose product price list applies to the item, in the same order as the
     * CASE in the query. The four ids are -1 when their column was null: custID1 comes from the
     * non-pool wearer link, custID2 from the last wearer, custID3 from the current distribution
     * point's department and custID4 from the last distribution point's department. A pool item in
     * circulation with no department customer and no related customer yields -1, as does an item
     * in stock with only a last department customer. Any combination not covered throws, and the
     * caller records that message on the item instead of failing the run.
     */
    private long detCustomerForPLPC(UniqueItem ui, long custID1, long custID2, long custID3, long custID4, 
    		long statusInCirc, long statusStock) {
    	if (custID1 != -1) {
    		return custID1;
    	} else if (custID2 != -1) {
    		return custID2;
    	} else if (ui.getPoolItem() == 1 && custID3 != -1) {
    		return custID3;
		} else if (ui.getPoolItem() == 1 && custID3 == -1 && 
				   ui.getStatus().getID() == statusInCirc && 
				   ui.getDTORelatedCustomer() == null) {
			return -1;
		} else if (ui.getPoolItem() == 1 && custID3 == -1 && 
				   ui.getDTORelatedCustomer() != null) {
			return ui.getDTORelatedCustomer().getID();
		} else if (ui.getStatus().getID() == statusStock && 
				   custID2 == -1 && 
				   ui.getDTORelatedCustomer() == null && 
				   custID4 != -1) {
			return -1;
		} else if (ui.getStatus().getID() == statusStock && 
				   custID2 == -1 && 
				   ui.getDTORelatedCustomer() != null && 
				   custID4 != -1) {
			return ui.getDTORelatedCustomer().getID();
    	} else {
    		throw new RuntimeException("Cannot determine any valid situation for " + ui.getPrimaryID());
    	}
    }

    // Removes the automatic temporary rent stop flag from the plant's unique items whose wearer inventory
    // is outside its rent stop period, and puts it on those within the period that do not have it yet
	public void temporaryWearerInventoryRentStop(PlantProcess plantprocess) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ScheduledProcessLogFile logOk = null;
		Flag flag;
		String sqlStatement;
		long plantID = plantprocess.getPlant().getID();
		int removed = 0;
		int put = 0;
		int systemSettingEnableLogging = -1;
		try {
			// Get system setting 'LOGDESTINATION'
			try {
				// If the setting cannot be read, logging falls back to -1 and the process still
				// runs.
				systemSettingEnableLogging = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "LOGDESTINATION");
		   	} catch (Exception ex) {
		   		ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting LOGDESTINATION");
		   		systemSettingEnableLogging = -1; 		
		   	}
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
			         	                 		    ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), 
			         	                 		    "_Ok", 0, plantprocess.getAbsLogProcessJob().getID(), systemSettingEnableLogging);
			logOk.addMessageLine("");
			// automatic flag for temporary wearer inventory rent stop
			flag = getAutoFlag(15);
			if (flag == null) {
				logOk.addMessageLine(getResourceBundle().getString("msgAutomaticFlagForTempWiRentStop"));
				return;
			}
			// Only remove the flag where no rent stop period is set or today is outside of it
			sqlStatement = "delete from uniqueitemflag where flag_id = ? and uniqueitem_id in (select a.uniqueitem_id from uniqueitemnonpool a, " +
			               "wearerinventory b, uniqueitem c, businessunit d " +
			               "where a.wearerinventory_id = b.wearerinventory_id and a.uniqueitem_id = c.uniqueitem_id and " +
			               "c.businessunit_id = d.businessunit_id and d.plant_id = ? and " +
			               "((nvl(b.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and " +
		                   "nvl(b.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')) or " +
	                       "(b.temporaryrentstopstartdate> ? or b.temporaryrentstopenddate< ?)))";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, flag.getID());
			stmt.setLong(2, plantID);
			// Both date parameters are today, so a period that starts or ends today still counts
			// as active.
			stmt.setDate(3, java.sql.Date.valueOf(java.time.LocalDate.now()));
			stmt.setDate(4, java.sql.Date.valueOf(java.time.LocalDate.now()));
			removed = stmt.executeUpdate();
			// The first statement is closed before the variable is reused. The finally block only
			// closes the last statement.
			stmt.close();
			// Only items that have both dates set and whose period covers today get the flag. The
			// not-exists check stops a second flag row being added for the same item.
			sqlStatement = "select a.uniqueitem_id from uniqueitem a, uniqueitemnonpool b, wearerinventory c, businessunit d " +
			               "where a.businessunit_id = d.businessunit_id and d.plant_id = ? and " +
			               "a.uniqueitem_id = b.uniqueitem_id and b.wearerinventory_id = c.wearerinventory_id and " +
			               "c.temporaryrentstopstartdate <= ? and c.temporaryrentstopenddate >= ? " +
			               "and not exists (select * from uniqueitemflag e where e.uniqueitem_id = a.uniqueitem_id and " +
			                 "e.flag_id = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			stmt.setDate(2, java.sql.Date.valueOf(java.time.LocalDate.now()));
			stmt.setDate(3, java.sql.Date.valueOf(java.time.LocalDate.now()));
			stmt.setLong(4, flag.getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
            	UniqueItemFlag uif = new UniqueItemFlag(flag.getID());
            	uif.setUniqueItemID(rs.getLong(1));
            	uif.setStartDate(java.sql.Date.valueOf(java.time.LocalDate.now()));
            	// Each flag row is created one at a time inside the loop, while the select's
            	// result set is still open.
            	genericCreate(uif);
            	put++;
			}
			logOk.addMessageLine(ABSStringUtils.rightPad(getResourceBundle().getString("msgNumberFlagsPut"), 50, ' ') + ": " + put);
			logOk.addMessageLine(ABSStringUtils.rightPad(getResourceBundle().getString("msgNumberFlagsRemoved"), 50, ' ') + ": " + removed);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
			// The log file is ended even after a failure, and an error while ending it is handled
			// separately so that it does not hide the first one.
			try {
				if (logOk != null) {
					logOk.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

}
