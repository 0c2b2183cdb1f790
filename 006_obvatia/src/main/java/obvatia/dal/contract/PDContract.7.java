package obvatia.dal.contract;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractService;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Locale;
import org.springframework.stereotype.Repository;

@Repository()
public class PDContract extends PersistenceDelegate<Contract> {

	private ContractService contractService;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public void automaticExtendContracts(PlantProcess plantprocess) throws ServerArchipelException {
		ABSResourceBundle res = getResourceBundle("Contract_Res");
		Connection con = Transaction.getConnection();
		ScheduledProcessLogFile processLog = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date today = Date.valueOf(LocalDate.now());
        String msg = "";
        int contractsUpd = 0;
        AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
    	long absLogProcessJobID = -1;
    	int systemSettingLogDestination = 1;
    	try {
	    	if (absLogProcessJob != null) {
	    		absLogProcessJobID = absLogProcessJob.getID();
	    		// With no job the destination stays 1. A job gives 2 when it also writes to a
	    		// file, and 0 otherwise.
	    		systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
	    	}
			int ssCONTRACTAUTOEXTEND = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "CONTRACTAUTOEXTEND");
			int ssCONTRACTENDDATECONTROL = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "CONTRACTENDDATECONTROL");

        	processLog = new ScheduledProcessLogFile(
        			plantprocess.getProcess().getLogFileName(),
        			ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), null, 3, absLogProcessJobID, systemSettingLogDestination);

            processLog.addMessageLinePlusNewLine("");
            processLog.addMessageLinePlusNewLine(getHeaderAutomaticExtendContracts());
            processLog.addMessageLinePlusNewLine(getLineAutomaticExtendContracts());
            // The new end date moves ENDDATE forward in whole extension periods, enough for the
            // contract to fall outside its notice window again. An AUTEXTENSIONPERIOD of 0 counts
            // as one month.
            String sqlStatement = 
					"     select c.CONTRACT_ID, c.CODE, c.STARTDATE, c.DURATION, c.TERMOFNOTICE, c.AUTEXTENSIONPERIOD, c.ENDDATE, c.RENEGOTIATIONDATE, " +
					(ssCONTRACTENDDATECONTROL == 0 ? "     LAST_DAY(" : "") +
					"                         ADD_MONTHS(c.ENDDATE, " +
					"                                    (case c.AUTEXTENSIONPERIOD when 0 then 1 else c.AUTEXTENSIONPERIOD end) " +
					"                                    * TRUNC(1 + MONTHS_BETWEEN(ADD_MONTHS(?, c.TERMOFNOTICE) , c.ENDDATE) " +
					"                                   / (case c.AUTEXTENSIONPERIOD when 0 then 1 else c.AUTEXTENSIONPERIOD end))) " +
					(ssCONTRACTENDDATECONTROL == 0 ? "              )" : "") + " as NEW_ENDDATE " +
					"       from CONTRACT c " +
					"     where c.TERMINATIONDATE = ? " +
					"        and ADD_MONTHS(c.ENDDATE, -c.TERMOFNOTICE) <= ? " +
					(ssCONTRACTAUTOEXTEND == 2 ? " and c.AUTEXTENSIONPERIOD > 0 " : "") +
					"   order by c.CODE, c.STARTDATE";
					stmt = con.prepareStatement(sqlStatement);
	            int idx = 1;
	            // The bind order must match the placeholders: today in the NEW_ENDDATE formula,
	            // the max date in the termination test, then today in the notice test.
	            stmt.setDate(idx++, today);
	            stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
	            stmt.setDate(idx++, today);
	            rs = stmt.executeQuery();
	            while (rs.next()) {
	            	long contractID = rs.getLong(1);
	            	// The stored DURATION is passed on unchanged as the new duration and is also
	            	// printed in the log line.
	            	int newDuration = rs.getInt(4);
					Date currEndDate = rs.getDate(7);
	            	Date currRenegociationDate = rs.getDate(8);
					// Column 9 is the computed NEW_ENDDATE alias, not a stored column.
					Date newEndDate =  rs.getDate(9);
					// keeps the same distance between renegotiation date and end date
					Date newRenegotiatedDate = Date.valueOf(newEndDate.toLocalDate().minusDays(ChronoUnit.DAYS.between(currRenegociationDate.toLocalDate(), currEndDate.toLocalDate())));

					// At this stage, it should already be a bl object
					Contract contract = new Contract(contractID);
					genericLoadInfo(contract);
					contractService.extendContract(null, processLog, contract, ABSDateUtils.fromDateToLong(currEndDate),
							newDuration, ABSDateUtils.fromDateToLong(newEndDate), ABSDateUtils.fromDateToLong(newRenegotiatedDate));
					// The counter only goes up once extendContract has returned, so a failure
					// stops the loop before the count is raised.
					contractsUpd++;
	            	msg = getMessageAutomaticExtendContracts(rs.getString(2), rs.getDate(3), rs.getInt(4), rs.getInt(5),
	            			rs.getInt(6), newEndDate);
	                processLog.addMessageLinePlusNewLine(msg);
	            }
	            processLog.addMessageLinePlusNewLine(getLineAutomaticExtendContracts());
	            processLog.addMessageLinePlusNewLine(ABSStringUtils.rightPad(res.getString("msgNumber_of_contracts_updated") + ":", 35, ' ') + contractsUpd);
	        } catch (Exception e) {
	            // Any failure, including one partway through the loop, is passed to the handler
	            // and not rethrown. Contracts already extended by then stay extended.
	            ExceptionHandlerServer.handle(e);
	        } finally {
	            // The log is closed even after a failure, but only if it was created; setting
	            // lookups run before it exists.
	            if (processLog != null) {
	                processLog.end();
	            }
	            DbUtils.close(rs, stmt);
	        }
	}

    /**
     * The pad widths here must stay equal to those in the header so the columns line up under the
     * 90-dash rule.
     */
    private String getMessageAutomaticExtendContracts(String contractCode, Date startDate, int duration,
    		int termsOfNotice, int autExt, Date endDate) {
    	ABSResourceBundle res = getResourceBundle("Contract_Res");

    	return ABSStringUtils.rightPad(contractCode, 15, ' ') + " " +
               ABSStringUtils.rightPad( "" + startDate, 10, ' ') + " " +
               ABSStringUtils.LeftPad(duration + " " + res.getString("lblMonths"), 15, ' ') + " " +
               ABSStringUtils.LeftPad(termsOfNotice + " " + res.getString("lblMonths"), 15, ' ') + " " +
               ABSStringUtils.LeftPad(autExt + " " + res.getString("lblMonths"), 15, ' ') + " " +
               ABSStringUtils.LeftPad(""+ endDate, 15, ' ');
    }

    /**
     * The column widths 15, 10, 15, 15, 15 and 15 must match the ones used for each contract line.
     */
    private String getHeaderAutomaticExtendContracts() {
    	ABSResourceBundle res = getResourceBundle("Contract_Res");
    	return ABSStringUtils.rightPad(res.getString("msgContract"), 15, ' ') + " " +
    		   ABSStringUtils.rightPad(res.getString("lblStartDate"), 10, ' ') + " " +
               ABSStringUtils.LeftPad( res.getString("lblDuration"), 15, ' ') + " " +
    		   ABSStringUtils.LeftPad(res.getString("lblTermOfNotice"), 15, ' ') + " " +
    		   ABSStringUtils.LeftPad(res.getString("msgAutomatic_ext"), 15, ' ') + " " +
    		   ABSStringUtils.LeftPad(res.getString("msgNew_End_Date"), 15, ' ');
    }

    private String getLineAutomaticExtendContracts() {
    	return  ABSStringUtils.rightPad("-", 90, '-');
    }

    /**
	 * Ends the price lists of the contract at its termination date
	 */
	public void endContractPriceList(Contract contract) throws ServerArchipelException {
		// Only price lists still running after the termination date are cut back to it. Ones
		// already ending on or before it keep their end date.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement(
				"update CONTRACTPRICELIST " +
		        "set ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
		        "where CONTRACT_ID = ? and ENDDATE > ?");

		    stmt.setDate(1, contract.getTerminationDate());
		    stmt.setLong(2, sysUserID);
		    stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		    stmt.setLong(4, contract.getID());
		    stmt.setDate(5, contract.getTerminationDate());

		    stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(stmt);
		}
	}

	/**
	 * Touches the general price lists linked to the contract price lists still running after the termination date
	 */
	public void updateGeneralPriceListWhenContractPriceListEnded(Contract contract) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement(
					"update GENERALPRICELIST " +
					"set SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
					"where USAGE = ? and " +
					"      exists (select 1 from CONTRACTPRICELIST CP " +
					"              where CP.CONTRACT_ID = ? and " +
					"                    CP.ENDDATE > ? and " +
					"                    CP.GENERALPRICELIST_ID = GENERALPRICELIST.GENERALPRICELIST_ID)");

			stmt.setLong(1, sysUserID);
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			// Only general price lists with USAGE 1 are touched.
			stmt.setInt(3, 1);
		    stmt.setLong(4, contract.getID());
		    stmt.setDate(5, contract.getTerminationDate());

		    stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(stmt);
		}
	}

	/**
	 * Ends the customers of the contract at its termination date
	 */
	public void endContractCustomers(Contract contract) throws ServerArchipelException {
		// Only customer links still running after the termination date are cut back to it.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement(
				"update CONTRACTCUSTOMER " +
		        "set ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
		        "where CONTRACT_ID = ? and ENDDATE > ?");

		    stmt.setDate(1, contract.getTerminationDate());
		    stmt.setLong(2, sysUserID);
		    stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		    stmt.setLong(4, contract.getID());
		    stmt.setDate(5, contract.getTerminationDate());

		    stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(stmt);
		}
	}

	/**
	 * Ends the amendments of the contract at its termination date
	 */
	public void endContractAmendments(Contract contract) throws ServerArchipelException {
		// Only amendments inactive after the termination date are moved back to it.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
			stmt = conn.prepareStatement(
				"update CONTRACTAMENDMENT " +
		        "set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
		        "where CONTRACT_ID = ? and DATEINACTIVE > ?");

		    stmt.setDate(1, contract.getTerminationDate());
		    stmt.setLong(2, sysUserID);
		    stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		    stmt.setLong(4, contract.getID());
		    stmt.setDate(5, contract.getTerminationDate());

		    stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(stmt);
		}
	}

	/**
	 * Ends the customer price lists that come from the contract at its termination date
	 */
	public void endPriceListPerCustomers(Contract contract) throws ServerArchipelException {
		// This uses >= rather than >, so rows already inactive exactly at the termination date are
		// re-stamped with the current user and time too.
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = getSession().getSysUserProfile().getID();
		try {
		    stmt = conn.prepareStatement(
					"update PRICELISTPERCUSTOMER " +
					"set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
					"where DATEINACTIVE >= ? and " +
					"      exists (select 1 from CONTRACTPRICELIST CP, CONTRACTCUSTOMER CC " +
					"              where CP.CONTRACT_ID = ? and " +
					"                    CP.GENERALPRICELIST_ID = PRICELISTPERCUSTOMER.GENERALPRICELIST_ID and " +
					"                    CP.CONTRACT_ID = CC.CONTRACT_ID and " +
					"                    CC.CUSTOMER_LINK_ID = PRICELISTPERCUSTOMER.CUSTOMER_ID)");

			stmt.setDate(1, contract.getTerminationDate());
		    stmt.setLong(2, sysUserID);
		    stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		    // The placeholders here come in a different order from the sibling methods: the date
		    // is fourth and the contract id is fifth.
		    stmt.setDate(4, contract.getTerminationDate());
			stmt.setLong(5, contract.getID());

		    stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns a list of contract containing the sales commission to calculate
	 * @param customerID sale customer
	 * @param artDate current date
	 * @return contract list of contract
	 */
	public ArrayList getContractsForCommissionExtension(long customerID, Date artDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList contractsList = new ArrayList();
		try {
			// A customer link counts at artDate when startdate <= artDate < enddate. Only
			// contracts flagged 'Y' for commission on sales are returned.
			String sqlStatement = "select con.contract_id\n" +
					"  from contract con, contractcustomer cc\n" +
					" where cc.customer_link_id = ?\n" +
					"   and cc.contract_id = con.contract_id\n" +
					"   and cc.startdate <= ?\n" +
					"   and cc.enddate > ?\n" +
					"   and con.commisionpayablesales = 'Y'";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, artDate);
			stmt.setDate(3, artDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// objects should be loaded
				Contract contract = new Contract(rs.getLong(1));
				// Each contract is fully loaded, so every row costs an extra load.
				load(contract);
				contractsList.add(contract);
			}
		} catch (ProcessCancelledException pce) {
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractsList;
	}

	/**
     * Replaces the contact person of the contracts by another contact person
     */
    public void updateContractForReplacedPerson(long contactPersonID, long replaceContactPersonID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // The stored contact name is copied from the replacement person. If no such person
            // exists, the subquery gives no value and the name column is set to null.
            sqlStatement = "update contract c\n" +
                    "   set c.contactperson_id  = ?,\n" +
                    "       c.contactpersonname = (select cp.name\n" +
                    "                                from contactperson cp\n" +
                    "                               where cp.contactperson_ID = ?)\n" +
                    " where c.contactperson_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, replaceContactPersonID);
            stmt.setLong(2, replaceContactPersonID);
            stmt.setLong(3, contactPersonID);
            stmt.executeUpdate();
    	} catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

	/**
	 * Verify if there is some contract linked to the master agreement and with old scheduled end date.
	 */
    public boolean existsContractsWithOldScheduledEndDate(long masterAgreementID, long oldScheduledEndDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The end date must match exactly, not fall on or before it. The method returns false
			// both when nothing matches and after a handled exception.
			String sqlStatement = " select 1 " +
								  " from contract c " +
								  " where c.masteragreement_id = ? " +
								  " and c.enddate = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, masterAgreementID);
			stmt.setDate(2, ABSDateUtils.fromLongToDate(oldScheduledEndDateLong));
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Verify if there is some contract still active linked to the master agreement
	 */
    public boolean existsActiveContractsWithOldScheduledEndDate(long masterAgreementID, long oldScheduledEndDateLong) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	try {
    		// The name notwithstanding, this tests for any linked contract ending after the given
    		// date, not one ending on it. Failures also give false.
    		String sqlStatement = " select 1 " +
							      " from contract c " +
							      " where c.masteragreement_id = ? " +
							      " and c.enddate > ? ";
    		stmt = con.prepareStatement(sqlStatement);
    		stmt.setLong(1, masterAgreementID);
    		stmt.setDate(2, ABSDateUtils.fromLongToDate(oldScheduledEndDateLong));
    		rs = stmt.executeQuery();
    		if (rs.next()) {
    			return true;
    		} else {
    			return false;
    		}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Updates all contracts linked to a master agreement with old scheduled end date
	 */
    public void updateContractsWithNewScheduledEndDate(long masterAgreementID, Date oldScheduledEndDate, Date scheduledEndDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // Only contracts whose end date equals the old date exactly are moved; contracts with
            // other end dates are left unchanged.
            sqlStatement = " update contract c " +
            			   " set c.enddate = ? " +
            			   " where c.masteragreement_id = ? " +
            			   " and c.enddate = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, scheduledEndDate);
            stmt.setLong(2, masterAgreementID);
            stmt.setDate(3, oldScheduledEndDate);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
		}
	}    

	/**
	 * Updates the end date and duration of the contract
	 */
	public void updateExtendedContract(long contractID, long contractStartDateLong, int newDuration, long newEndDateLong, long renegotiatedDateLong) throws ServerArchipelException{
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      String sqlStatement = null;
      try {
          int index = 1;
          Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
          Date startDate = ABSDateUtils.fromLongToDate(contractStartDateLong);
          Date renegotiatedDate = ABSDateUtils.fromLongToDate(renegotiatedDateLong);
          // The status and transaction type written here mark the contract as extended. Their ids
          // are looked up or fixed, not passed in.
          long extendedStatusID = appServerCache.getStatusID("CO", "30", Locale.getDefault());
          long transactionTypeExtensionID = 705;
          sqlStatement = 
        	  "\tupdate contract c  " + 
        	  "\tset c.enddate = ?, c.duration = ?, c.status_id = ?, c.transactiontype_id = ?, c.systemuser_id = ?, c.timestamp = ?, c.renegotiationdate = ? " +
        	  " where c.contract_id = ? ";
          stmt = con.prepareStatement(sqlStatement);
          // the end date never goes before the start date
          stmt.setDate(index++, ABSDateUtils.compareSQLDates(newEndDate, startDate) >= 0 ? newEndDate : startDate);
          stmt.setInt(index++, newDuration);
          stmt.setLong(index++, extendedStatusID);
          stmt.setLong(index++, transactionTypeExtensionID);
          stmt.setLong(index++, getSession().getSysUserProfile().getID());
          stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
          stmt.setDate(index++, renegotiatedDate);
          stmt.setLong(index++, contractID);
          stmt.executeUpdate();
      } catch (SQLException e) {
          ExceptionHandlerServer.handle(e);
      } finally {
          // A failure while closing is also handed to the handler, so it cannot replace an
          // exception already handled above.
          try {DbUtils.close(stmt);} catch(Exception e) {ExceptionHandlerServer.handle(e);}
    	}			
	}	
}
