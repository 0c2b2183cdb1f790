package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.contract.Contract;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import org.springframework.stereotype.Repository;

/**
 * Repository that applies scheduled price-index increases to contracts and to the price lists
 * attached to them.
 */
@Repository
public class PDContract extends PersistenceDelegate<Contract> {
	
    /**
     * Used here only to check whether the budget protection module is active, which decides how
     * insurance prices are updated.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Raises the prices of every contract whose next scheduled increase is due today or earlier
	 * and writes one log line per price-list update. Errors are passed to ExceptionHandlerServer
	 * and never rethrown, so the caller cannot see a failure.
	 */
	public void updateContractPrices(PlantProcess process) throws ServerArchipelException  {
		ABSResourceBundle resP = getResourceBundle("Prices_Res");
		ABSResourceBundle resContract = getResourceBundle("Contract_Res");
		Connection con = Transaction.getConnection();
		
		ScheduledProcessLogFile logOk = null;
		PreparedStatement stmt = null, stmtUpd = null, st = null,
						  stmtWash = null, stmtRent = null, stmtRepl =  null,
						  stmtSales = null, stmtWeight = null, stmtRepair = null,
						  stmtEmblem = null, stmtInsurance = null, stmtSpecial = null, stmtSpecialSizeCharge = null,
						  stmtBudgetProtection = null,
						  stmtContractEmbTempPrice = null,  // Contract Emblem Template Rent Price
		                  stmtContractEmbTempLinePrice = null; // Contract Emblem Template Line Price
		ResultSet rs = null;
		Date today = Date.valueOf(LocalDate.now());
		// Starts at -1 so the first result row always counts as a new contract.
		long prevContractID = -1, sysUserID = getSession().getSysUserProfile().getID(); 			
		int rowsUpd = 0, contractUpd = 0, priceListUpd = 0, contractSkipped = 0; 
		// Slot i holds the percentage for sub-pass i of the current row. Only slots below maxIndex
		// are used, and a slot holding 0 is skipped.
		double[] percentage = {0, 0, 0};
		// Wash sub-passes: i=0 is LOG (1) with percwashlog, i=1 is split price (4) also with
		// percwashlog, and i=2 is COG (2) with percwashcog.
		int[] washCOGorLOG = {1, 4, 2}; // LOG = 1, COG = 2, split price = 4
		String[] washTypeMsg = {"", "", ""};
		String[] emblemTypeMsg = {"", "", ""};
		boolean hasBudgetProtection = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
	
		AbsLogProcessJob absLogProcessJob = process.getAbsLogProcessJob();
		long absLogProcessJobID = -1;
		// Stays 1 when the process has no log job. With a job it becomes 2 if the log is also
		// written to a file, otherwise 0.
		int systemSettingLogDestination = 1;
		
		try {
			if(absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			    systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
			}
			
			logOk = new ScheduledProcessLogFile(process.getProcess().getLogFileName(), 
					                            ABSStringUtils.getTimestampToString(process.getLastRun()), null, 
							                    3,
							                    absLogProcessJobID, // from application access
							                    systemSettingLogDestination); // from application access
			
			logOk.addMessageLinePlusNewLine("");
			logOk.addMessageLinePlusNewLine(getHeaderUpdateContractPrices());
			logOk.addMessageLinePlusNewLine(getLineUpdateContractPrices());

			// Подготвяне на DB заявките
			stmtUpd = con.prepareStatement("update contract\n" +
		                                   "set previouspriceincrease = ?, nextschedulepriceincrease = ?, systemuser_id = ?, timestamp = ?\n" +
		                                   "where contract_id = ?");
			
			stmtWash = prepareWashUpdateContractPrices(con);
			stmtRent = prepareRentUpdateContractPrices(con);
			stmtRepl = prepareReplacementUpdateContractPrices(con); 
			stmtSales = prepareSalesUpdateContractPrices(con); 
			stmtWeight = prepareWeightUpdateContractPrices(con); 
			stmtRepair = prepareRepairUpdateContractPrices(con); 
			stmtEmblem = prepareEmblemUpdateContractPrices(con); 
			stmtContractEmbTempPrice = prepareContractEmbTempPrices(con);
			stmtContractEmbTempLinePrice = prepareContractEmbTempLinePrices(con);
			stmtInsurance = prepareInsuranceUpdateContractPrices(con);
			stmtSpecial = prepareSpecialUpdateContractPrices(con);
			stmtSpecialSizeCharge = prepareSpecialSizeChargeUpdateContractPrices(con);
			// Without the module this statement stays null. Insurance then uses stmtInsurance
			// instead.
			if(hasBudgetProtection) {
			    stmtBudgetProtection = prepareBudgetProtectionUpdateContractPrices(con); 
			}
	
			// Two halves joined by union all. The first uses the agreed price index for agreed
			// price lists and the second uses the not-agreed index for not-agreed ones. Each half
			// takes 6 parameters, in the order bound below. Ordering by contract code keeps the
			// rows of one contract adjacent, which the prevContractID check relies on.
			stmt = con.prepareStatement("select c.contract_id, c.code, c.updateevery, cpl.agreed, \n" +
					                    "       gpl.generalpricelist_id, gpl.code, gpl.pricetype, currency.decimals,\n" +
					                    "       pih.priceindex_id, pih.percwashlog, pih.percwashcog, pih.percrent, pih.percreplace, \n" +
                                        "       pih.percsales, pih.percweight, pih.percrepair, pih.percemblem, 0, pih.percinsurance, \n" +
                                        "       pih.percspecialcharge, pih.percspecialsizecharge\n" +
					                    "from contract c left outer join priceindexhistory pih on c.agreedpriceindex_id = pih.priceindex_id, \n" +
                                        "       contractpricelist cpl, generalpricelist gpl, currency\n" +
					                    "where c.nextschedulepriceincrease <= ? and\n" +
					                    "      c.updateevery != 0 and \n" +
					                    "      ((c.terminationdate = ?) or\n" +
					                    "       (c.terminationdate != ? and c.enddate > ?)) and\n" +
					                    "      pih.startdate = (select max(startdate) from priceindexhistory pih2 \n" + 
					                    "                       where pih.priceindex_id = pih2.priceindex_id and pih2.startdate <= ?) and\n" +
					                    "      c.contract_id = cpl.contract_id and\n" +
					                    "      cpl.generalpricelist_id = gpl.generalpricelist_id and\n" +
					                    "      gpl.currency_id = currency.currency_id and \n" +
					                    "      gpl.usage = 1 and\n" +
					                    "      gpl.active = 'Y' and\n" +
					                    "      ? between cpl.startdate and cpl.enddate and\n" +
					                    "      cpl.agreed = 'Y' \n" + 
					                    "union all \n" +
					                    "select c.contract_id, c.code, c.updateevery, cpl.agreed, \n" +
				                        "       gpl.generalpricelist_id, gpl.code, gpl.pricetype, currency.decimals,\n" +
				                        "       pih.priceindex_id, pih.percwashlog, pih.percwashcog, pih.percrent, pih.percreplace, \n" +
   		                                "       pih.percsales, pih.percweight, pih.percrepair, pih.percemblem, 0, pih.percinsurance,\n" +
   		                                "       pih.percspecialcharge, pih.percspecialsizecharge\n" +
				                        "from contract c left outer join priceindexhistory pih on c.notagreedpriceindex_id = pih.priceindex_id, \n" +
   		                                "       contractpricelist cpl, generalpricelist gpl, currency\n" +
				                        "where c.nextschedulepriceincrease <= ? and\n" +
				                        "      c.updateevery != 0 and \n" +
				                        "      ((c.terminationdate = ?) or\n" +
				                        "       (c.terminationdate != ? and c.enddate > ?)) and\n" +
				                        "      pih.startdate = (select max(startdate) from priceindexhistory pih2 \n" + 
				                        "                       where pih.priceindex_id = pih2.priceindex_id and pih2.startdate <= ?) and\n" +
				                        "      c.contract_id = cpl.contract_id and\n" +
				                        "      cpl.generalpricelist_id = gpl.generalpricelist_id and\n" +
				                        "      gpl.currency_id = currency.currency_id and \n" +
				                        "      gpl.usage = 1 and\n" +
				                        "      gpl.active = 'Y' and\n" +
				                        "      ? between cpl.startdate and cpl.enddate and\n" +
				                        "      cpl.agreed = 'N' \n" +
				                        "order by 2, 6, 7 ");
			// Parameters 1-6 and 7-12 follow the same pattern for each half: due date, open
			// termination (max date) twice, end date after today, index history in force today,
			// and price list valid today.
			stmt.setDate(1, today);
			stmt.setDate(2, ABSDateUtils.getABSMaxDate());
			stmt.setDate(3, ABSDateUtils.getABSMaxDate());
			stmt.setDate(4, today);
			stmt.setDate(5, today);
			stmt.setDate(6, today);
			stmt.setDate(7, today);
			stmt.setDate(8, ABSDateUtils.getABSMaxDate());
			stmt.setDate(9, ABSDateUtils.getABSMaxDate());
			stmt.setDate(10, today);
			stmt.setDate(11, today);
			stmt.setDate(12, today);
			rs = stmt.executeQuery();
	
			// Обхождане на РС-а 
			String msgPriceType = "", msg = "";
			// roundFactor is derived from the currency's decimals (column 8) and is bound twice in
			// each update.
			int i, maxIndex = 1, roundFactor;
			long contractID; 
			Date nextScheduledDate;
			long gplID;   
			int priceType;
			int delta;
			
		    while(rs.next()) {
		    	msgPriceType = ""; // priceType description
		    	msg = ""; // log line
		    	
		    	// Ако няма коигурирани проценти за usage-a на cenovata
		    	if(rs.getObject(9) == null) {
		    		msg = getMessageUpdateContractPrices(rs.getString(2), null, null, 0.0, 0, null, "");
		    		logOk.addMessageLinePlusNewLine(msg);
		    		contractSkipped++;
		    	} else { // Ако има конфигурирани проценти за usage-а на cenovata 
			    	contractID = rs.getLong(1);
			    	// The next increase is set updateevery months after today. For example,
			    	// updateevery = 12 moves the date one year ahead.
			    	nextScheduledDate = ABSDateUtils.getDatePlusMonths(today, rs.getInt(3));
			    	gplID = rs.getLong(5); 
			    	priceType = rs.getInt(7);
			    	roundFactor = getRoundFactor(rs.getInt(8));
			    			    	
			    	// A contract can return several rows, one per price list and price type. Its
			    	// schedule dates are updated only once, on its first row.
			    	if(contractID != prevContractID) {
			    		// Актуализация на договора
				    	stmtUpd.setDate(1, today); // previouspriceincrease
				    	stmtUpd.setDate(2, nextScheduledDate); // nextschedulepriceincrease  			    	
				    	stmtUpd.setLong(3, sysUserID);
				    	stmtUpd.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
				    	stmtUpd.setLong(5, contractID); // contract_id	    	
				    	stmtUpd.executeUpdate();
				    	contractUpd++;
			    	}
			    	prevContractID = contractID;
			    	    	
			    	// Актуализация на рекордите (цени) от ценовите листи на договора 
			    	maxIndex = 1;
			    	// Column for the percentage = delta + priceType, matching the select list.
			    	// Rent (2) reads column 12 percrent, and insurance (9) reads column 19
			    	// percinsurance.
			    	delta = 10; // percentage column in the query = delta + priceType
			    	switch(priceType) {
			    	    case 1: // wash
			    		        st = stmtWash;
			    		        // Wash reads column 10 percwashlog for both LOG and split price,
			    		        // and column 11 percwashcog for COG.
			    		        percentage[0] = rs.getDouble(delta - 1 + priceType);
	  		    		        percentage[1] = rs.getDouble(delta - 1 + priceType);
			    		        percentage[2] = rs.getDouble(delta + priceType);
  						        washTypeMsg[0] = resP.getString("WASH_LOG");
  						        washTypeMsg[1] = resP.getString("SPLIT_PRICE");
  						        washTypeMsg[2] = resP.getString("WASH_COG");
  						        maxIndex = 3;
			    		        break;
			    	    case 2: // rent
	    		                st = stmtRent;	    		  
	    		                percentage[0] = rs.getDouble(delta + priceType);
	    		                percentage[1] = 0;
	    		                percentage[2] = 0;
				                msgPriceType = resP.getString("RENT");
			    		        break;
			    	    case 3: // replacement
				                st = stmtRepl;
		  		                percentage[0] = rs.getDouble(delta + priceType);
		  		                percentage[1] = 0;
		  		                percentage[2] = 0;
		  		                msgPriceType = resP.getString("REPLACEMENT");
			    		        break;
			    	    case 4: // sales
			    		        st = stmtSales;
			    		        percentage[0] = rs.getDouble(delta + priceType);
			    		        percentage[1] = 0;
			    		        percentage[2] = 0;
			    		        msgPriceType = resP.getString("SALES");
			    		        break;
			    	    case 5: // weight
			    		        st = stmtWeight;
			    		        percentage[0] = rs.getDouble(delta + priceType);
	    		                percentage[1] = 0;
	    		                percentage[2] = 0;
			    		        msgPriceType = resP.getString("WEIGHT");
			    		        break;
			    	    case 6: // repair
		    		            st = stmtRepair;
		    		            percentage[0] = rs.getDouble(delta + priceType);
			    		        percentage[1] = 0;
			    		        percentage[2] = 0;
		    		            msgPriceType = resP.getString("REPAIR");
		    		            break;   
			    	    case 7: // emblem
			    		        // Contract Template Price (=1) and Contract Template Line Price (=2) 
			    		        // are updated with their own statements
			    		        st = stmtEmblem;
	  		    		        // Emblem reads column 17. The same percentage is applied to the
	  		    		        // emblem price and to both emblem template tables.
	  		    		        percentage[0] = rs.getDouble(delta + priceType);
	  		    		        percentage[1] = percentage[0];
	  		    		        percentage[2] = percentage[0];
  						        emblemTypeMsg[0] = resP.getString("EMBLEM");
  						        emblemTypeMsg[1] = resP.getString("emblemTemplateRent");
  						        emblemTypeMsg[2] = resP.getString("emblemTemplateLine");
			    		        maxIndex = 3;
	  		    		        break;   
			    	    case 8:
			    		        // Column 18 is the constant 0 in the query, so the loop below
			    		        // finds a zero percentage for this type and skips it.
			    		        percentage[0] = rs.getDouble(delta + priceType);
			    		        percentage[1] = 0;
			    		        percentage[2] = 0;
			    		        break;
			    	    case 9: // insurance
			    	            st = hasBudgetProtection ? stmtBudgetProtection : stmtInsurance;
			    	            percentage[0] = rs.getDouble(delta + priceType);
			    		        percentage[1] = 0;
			    		        percentage[2] = 0;
			    	            msgPriceType = resP.getString("INSURANCE");
			    	            break;   			    	    	
			    	    case 10: // special charge
			    		        st = stmtSpecial;
			    		        percentage[0] = rs.getDouble(delta + priceType);
			    		        percentage[1] = 0;
			    		        percentage[2] = 0;
			    		        msgPriceType = resP.getString("SPECIALCHARGE"); 
			    		        break;    
			    	    case 12: // special size charge, read from column percspecialsizecharge
			    		        st = stmtSpecialSizeCharge;
			    		        // Column 11 of the select list is already used by COG wash, so
			    		        // this type reads column 21 percspecialsizecharge via delta - 1.
			    		        percentage[0] = rs.getDouble(delta - 1 + priceType);
			    		        percentage[1] = 0;
			    		        percentage[2] = 0;
			    		        msgPriceType = resP.getString("SPECIALSIZECHARGE"); 
	    		                break;
			    	    // Unknown types leave maxIndex at 1 and keep the previous row's
			    	    // percentages and statement.
			    	    default: msgPriceType = "not specified - " + priceType; 
			    	}
			    	
			    	// Each non-zero slot runs one update. Wash runs up to 3 updates (LOG, split,
			    	// COG), emblem up to 3 (emblem, template rent, template line), and all other
			    	// types at most 1.
			    	for(i = 0; i < maxIndex; i++) {   
				    	if(percentage[i] != 0) {
					    	rowsUpd = 0;
					    	// Statements are reused across rows, so earlier bindings must be
					    	// cleared before each new set.
					    	st.clearParameters();
				    	    try {
				    	    	// For emblem, the sub-pass index decides which table is updated.
				    	    	if(priceType == 7) {
				    	    		msgPriceType = emblemTypeMsg[i];
			    	    	    	if(i == 1) {
			    	    	    		st = stmtContractEmbTempPrice;
			    	    	    	} else if (i == 2) {
			    	    	    		st = stmtContractEmbTempLinePrice; 
			    	    	    	} else { 
			    	    	    		st = stmtEmblem;
			    	    	    	}
				    	    	}
				    	    	
				    	    	// Bind order must match the placeholders of the prepared statement
				    	    	// chosen above: percentage, round factor twice, date, then
				    	    	// type-specific values, user, timestamp, date and the where key.
				    	    	int idx = 1;    	    	
					    		
				    	    	st.setDouble(idx++, percentage[i]);
				    	    		    	    	    
				    	        st.setInt(idx++, roundFactor);
				    	        st.setInt(idx++, roundFactor);
			
				    	        st.setDate(idx++, today);
			    		    		    	        
				    	        // The repair statement applies the percentage to a second price,
				    	        // with its own rounding pair.
				    	        if(priceType == 6) {  // repair		    	    
				    	            st.setDouble(idx++, percentage[i]);
				    	    		    
							        st.setInt(idx++, roundFactor);
							        st.setInt(idx++, roundFactor);   
					    		        
				    	        }
			    	    	 	    	        
				            	if(priceType == 1) {
				            		st.setInt(idx++, washCOGorLOG[i]);
				        	        msgPriceType = washTypeMsg[i];
				            	}
				        	    
				        	    st.setLong(idx++, sysUserID);
				        	    st.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			
				        	    st.setDate(idx++, today);
			    	        
				            	// Where condition
				        	    if(priceType == 7 && i > 0) { // contract_id
			    		            st.setLong(idx++, contractID);
			    		            if(i == 1) {
			    		            	st.setString(idx++, "Y"); // agreed = 'Y'
			    		            }
			    	            } else { 
			        	 	        st.setLong(idx++, gplID); // generalpricelist_id
			    	            }
			    	    			        	    
			        	    	if(priceType == 1) { // wash type is bound once more at parameter 10
							        st.setInt(10, washCOGorLOG[i]);
			            		}
			            	    
				                rowsUpd = st.executeUpdate();
				                // Counts executed updates, even those that change 0 rows.
				                priceListUpd++;
				                msg = getMessageUpdateContractPrices(rs.getString(2), rs.getString(6), msgPriceType, percentage[i], 
				                		                             rowsUpd, nextScheduledDate, rs.getString(4));
								logOk.addMessageLinePlusNewLine(msg);
				    	    } catch(SQLException sqle) {
				                // Error code 1 is the unique constraint violation on Oracle. That
				                // case is logged as a duplicate and processing continues with the
				                // next sub-pass. Any other SQL error ends the run.
				                if(sqle.getErrorCode() != 1) {  
									ExceptionHandlerServer.addToLogOnly("msgPriceType = " + msgPriceType);
									DbUtils.close(rs);
									if (st != null) st.close();
									DbUtils.close(stmt);
									if (stmtUpd != null) stmtUpd.close();
									if (stmtWash != null) stmtWash.close();		
									if (stmtRent != null) stmtRent.close();	
									if (stmtRepl != null) stmtRepl.close();	
									if (stmtSales != null) stmtSales.close();	
									if (stmtWeight != null) stmtWeight.close();
									if (stmtRepair != null) stmtRepair.close();
									if (stmtEmblem != null) stmtEmblem.close();
									if (stmtInsurance != null) stmtInsurance.close();
									if (stmtSpecial != null) stmtSpecial.close();
									throw sqle; 
								}
			            	    // Duplicate-key conflicts do not stop the process. Only this log
			            	    // line records them.
			            	    msg = getMessageDuplicateIndex(rs.getString(2), rs.getString(6), msgPriceType);
								logOk.addMessageLinePlusNewLine(msg);
				            }
				    	}
				    }
		    	} // if(rs.getObject(9) != null)
			} // end while 
		    
			logOk.addMessageLinePlusNewLine(getLineUpdateContractPrices());
			// Summary counts are padded to 35 characters so the values line up in the log.
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(resContract.getString("msgNumber_of_contracts_updated") + ":", 35, ' ') + contractUpd);
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(resContract.getString("msgNumber_of_price_lists_updated") + ":", 35, ' ') + priceListUpd);
			logOk.addMessageLinePlusNewLine(ABSStringUtils.rightPad(resContract.getString("msgNumber_of_contracts_skipped") + ":", 35, ' ') + contractSkipped);
			
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				// Ending the log writes it even when the run failed. If creating the log failed,
				// logOk is null here and the exception is handled by the inner catch.
				logOk.end();
				DbUtils.close(rs);
				if (st != null) st.close();
				DbUtils.close(stmt);
				if (stmtUpd != null) stmtUpd.close();
				if (stmtWash != null) stmtWash.close();		
				if (stmtRent != null) stmtRent.close();	
				if (stmtRepl != null) stmtRepl.close();	
				if (stmtSales != null) stmtSales.close();	
				if (stmtWeight != null) stmtWeight.close();
				if (stmtRepair != null) stmtRepair.close();
				if (stmtEmblem != null) stmtEmblem.close();
				if (stmtInsurance != null) stmtInsurance.close();
				if (stmtSpecial != null) stmtSpecial.close();
				DbUtils.close(stmtSpecialSizeCharge);
				DbUtils.close(stmtBudgetProtection);
				DbUtils.close(stmtContractEmbTempPrice);
				DbUtils.close(stmtContractEmbTempLinePrice);
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e);
		    }
		}
	}

}
