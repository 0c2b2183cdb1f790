package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.RSCPerCustomerDTO;
import obvatia.dto.ra.RSContractsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.springframework.stereotype.Repository;

@Repository
public class PDContract extends PersistenceDelegate<Contract> {

  public void updateTerminatedContract( 
                             long contractID,
                             long contractStartDateLong,
                             long lostReasonCodeID,
                             long lostCompetitorID,
                             long newTerminationDateLong ) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      int index = 1;
      Date newTerminationDate = ABSDateUtils.fromLongToDate(newTerminationDateLong);
      Date startDate = ABSDateUtils.fromLongToDate(contractStartDateLong);
      
      // Status and transaction type are fixed by the caller, not taken from input. Every call
      // marks the contract with the status of code "50" in category "CO" for the default locale,
      // and with transaction type 704.
      long terminatedStatusID = appServerCache.getStatusID("CO", "50", Locale.getDefault());
      long transactionTypeTerminationID = 704L;      
 
      sqlStatement =
      "\tupdate contract c " + 
      " \tset c.terminationdate = ?, " + 
      "c.enddate = ?, " + 
      "c.status_id = ?, " + 
      "c.transactiontype_id = ?, " + 
      "c.lostreason_id = ?, " + 
      "c.lostcompetitor_id = ?, " + 
      "c.systemuser_id = ?, " + 
      "c.timestamp = ? " + 
      " where c.contract_id = ? ";
      
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(index++, newTerminationDate);
      // the end date never lies before the start date
      stmt.setDate(index++, ABSDateUtils.compareSQLDates(newTerminationDate, startDate) >= 0 ?  newTerminationDate : startDate);

      stmt.setLong(index++, terminatedStatusID);
      stmt.setLong(index++, transactionTypeTerminationID);
      // IDs of zero or below mean "none" and are written as SQL NULL instead of 0. The index still
      // advances on both branches so later placeholders keep their positions.
      if (lostReasonCodeID > 0) stmt.setLong(index++, lostReasonCodeID); else stmt.setNull(index++, java.sql.Types.NUMERIC);
      if (lostCompetitorID > 0) stmt.setLong(index++, lostCompetitorID); else stmt.setNull(index++, java.sql.Types.NUMERIC);
      // Every update stamps the acting session user and the current server time. The time comes
      // from LocalDateTime.now(), not from the database clock.
      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setLong(index++, contractID);

      // The affected-row count is ignored, so an unknown contractID updates nothing and raises no
      // error.
      stmt.executeUpdate();
    } catch (SQLException e) {
      // SQL errors go to ExceptionHandlerServer instead of propagating directly; whether the
      // method then throws depends on that handler. The connection belongs to Transaction and is
      // not closed here, only the statement.
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(stmt);
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      }
    }
  }

	
	public void updateContractForComponentsProducts( 
                             long contractID,
                             boolean allowNonContractProducts ) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
		
    try {
      int index = 1;
			sqlStatement = 
			"\tupdate contract c " + 
			" \tset c.allownoncontractproducts = ?, " +
      "c.systemuser_id = ?, " + 
      "c.timestamp = ? " + 
			" where c.contract_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// The flag is stored as the strings "Y"/"N" in the allownoncontractproducts column.
			stmt.setString(index++, allowNonContractProducts ? "Y" : "N");
      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, contractID);
			stmt.executeUpdate();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(stmt);
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      }
    }
	}
	
	public void updateContractForEmblemTemplate( 
                             long contractID,
                             boolean allowNonContractEmbTemp ) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
		
    try {
			sqlStatement = 
			"update CONTRACT C " + 
			"   set C.ALLOWNONCONTRACTEMBTEMP = ?, " +
      "C.SYSTEMUSER_ID = ?, " + 
      "C.TIMESTAMP = ? " +
			" where C.CONTRACT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
      int index = 1;
			// Same pattern as updateContractForComponentsProducts, but for the
			// ALLOWNONCONTRACTEMBTEMP column.
			stmt.setString(index++, allowNonContractEmbTemp ? "Y" : "N");
      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, contractID);
			stmt.executeUpdate();
    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        DbUtils.close(stmt);
      } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
      }
    }
	}


	/**
	 * Returns true if the user's user group is one of the contract's user groups. Returns false if
	 * no row matches, or if handle() returns without throwing after an error.
	 */
	public boolean isSystemUserInMaintenanceGroup( long contractID, 
									               long systemUserID ) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "";

		try {
		
			sqlStatement = 
			"select 1"
			+ "\r\n"
			+ "  from CONTRACTUSERGROUP CUG"
			+ "\r\n"
			+ "  join CONTRACT CON"
			+ "\r\n"
			+ "    on CUG.CONTRACT_ID = CON.CONTRACT_ID"
			+ "\r\n"
			+ "  join SYSTEMUSER SU"
			+ "\r\n"
			+ "    on SU.USERGROUP_ID = CUG.USERGROUP_ID"
			+ "\r\n"
			+ " where CON.CONTRACT_ID = ?"
			+ "\r\n"
			+ "   and SU.SYSTEMUSER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			stmt.setLong(2, systemUserID);
			
		    rs = stmt.executeQuery();
		    // Only whether a row exists matters, so the loop returns on the first row.
		    while(rs.next()) 
		    {
				return true;
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
		    DbUtils.close(rs, stmt);
		}
		return false;
	}
	
  /**
   * Returns the first contract linked to the customer whose link has started by the later of now
   * and the customer's dateactive, and has not yet ended. A future dateactive therefore admits
   * links that start before it. When several links match, which one comes back depends on row
   * order, since there is no ORDER BY.
   */
  public Contract getActiveBillingOrAllInclusiveContractIDForCustomer(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "";

    try {
      
      sqlStatement =
      "select c.contract_id, c.code, c.description " + 
      "  from contract c, contractcustomer cc " +
      " where cc.customer_link_id = ? " +  
      "   and cc.startdate <= (select greatest(sysdate, c2.dateactive) " + 
      "                          from customer c2 " + 
      "                         where c2.customer_id = ?) " + 
      "   and cc.enddate > sysdate " + 
      "   and cc.contract_id = c.contract_id ";
      
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      // Binds customerID twice: once for the link and once for the customer subquery that supplies
      // dateactive.
      stmt.setLong(index++, customerID);
      stmt.setLong(index++, customerID);
  
      rs = stmt.executeQuery();
      if (rs.next()) {
        
        Contract contract = new Contract(rs.getLong(1));
        contract.setCode(rs.getString(2));
        contract.setDescription(rs.getString(3));
        return contract;
      }
      return null;
    } catch(ProcessCancelledException pce) {
    } catch(Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }
  
  /**
   * Gets for the given customers the contracts that are not route service contracts and
   * that hold at least one product outside the customer's product list, valid on routeDate,
   * followed by the route service contracts awarded from plant plantID.
   */
  public List<RSContractsDTO> getAllRSContractsForRA(final List<Long> customerIDList, Date routeDate, long plantID) throws ServerArchipelException{
    
    Connection con = Transaction.getConnection();
    String sqlStatement1 = "";
    PreparedStatement stmt = null;
    ResultSet rs = null;

    List<RSContractsDTO> rsAllContractsList = new ArrayList<RSContractsDTO>();

    try {
      // The customer filter is spliced into the SQL text by prepareConditionsForSqlInSplitted, not
      // bound, so the placeholder count stays fixed at six whatever the list size. How an empty
      // list is rendered depends on that helper.
      sqlStatement1 =

              "select CT.CONTRACT_ID,\n"
              + "       CT.CODE,\n"
              + "       CT.DESCRIPTION,\n"
              + "       (case\n"
              + "         when CT.CATEGORY = ? then\n"
              + "          'Y'\n"
              + "         else\n"
              + "          'N'\n"
              + "       end) as ROUTESERVICECONTRACT,\n"
              + "       (case\n"
              + "         when not exists (select 1\n"
              + "                 from CONTRACTCOMPLIANCY CPL\n"
              + "                where CPL.CONTRACT_ID = CT.CONTRACT_ID\n"
              + "                  and CPL.CONTRACTATTRIBUTE_ID = 101\n"
              + "                  and CPL.COMPLIANCYRULE = '2') then\n"
              + "          'Y'\n"
              + "         else\n"
              + "          'N'\n"
              + "       end) as BILLINGCANBEEDITED,\n"
              + "       (case\n"
              + "         when not exists (select 1\n"
              + "                 from CONTRACTCOMPLIANCY CPL\n"
              + "                where CPL.CONTRACT_ID = CT.CONTRACT_ID\n"
              + "                  and CPL.CONTRACTATTRIBUTE_ID = 102\n"
              + "                  and CPL.COMPLIANCYRULE = '2') then\n"
              + "          'Y'\n"
              + "         else\n"
              + "          'N'\n"
              + "       end) as LOGISTICSCANBEEDITED,\n"
              + "       (case "
		      + "         when not exists (select 1 "
		      + "                 from CONTRACTCOMPLIANCY CPL "
		      + "                where CPL.CONTRACT_ID = CT.CONTRACT_ID "
		      + "                  and (CPL.CONTRACTATTRIBUTE_ID = 101 or "
		      + "                       CPL.CONTRACTATTRIBUTE_ID = 106 or "
		      + "                       CPL.CONTRACTATTRIBUTE_ID = 174) "
		      + "                  and CPL.COMPLIANCYRULE = '2') then "
		      + "           'Y' "
              + "         else "
              + "\t\t\t\t\t 'N' "
              + "       end) as INSURANCECANBEEDITED, "
              + "\t\t\t\tCC.CUSTOMER_LINK_ID\n"
              + "  from CONTRACT CT, STATUS S, CONTRACTCUSTOMER CC\n"
              + " where CT.STARTDATE <= ?\n"
              + "   and CT.ENDDATE >= ?\n"
      		  + "   and CC.STARTDATE <= ?\n"
      		  + "   and CC.ENDDATE >= ?\n"
              + "   and CT.STATUS_ID = S.STATUS_ID\n"
      		  + "   and CC.CONTRACT_ID = CT.CONTRACT_ID\n"
              + "   and (CT.CATEGORY <> ? and exists\n"
              + "        (select 1\n"
              + "           from CONTRACTPRODUCT CP\n"
              + "          where CP.CONTRACT_ID = CT.CONTRACT_ID\n"
              + "            and CP.PRODUCT_ID not in\n"
              + "                (select CP2.PRODUCT_ID\n"
              + "                   from CONTRACTPRODUCT CP2, PRODUCTLISTPERCUSTOMER PLPC\n"
              + "                  where CP2.CONTRACT_ID = CT.CONTRACT_ID\n"
              + "                    and PLPC.CUSTOMER_ID = CT.CUSTOMER_LINK_ID\n"
              + "                    and CP2.PRODUCT_ID = PLPC.PRODUCT_ID\n"
              + "                    and CP2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
              + "                    and (CP2.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or\n"
              + "                        PLPC.SIZEDEFINITION_ID =\n"
              + "                        (select SIZEDEFINITION_ID\n"
              + "                            from SIZEDEFINITION\n"
              + "                           where CODE = '*')))) and\n"
              + prepareConditionsForSqlInSplitted("CC.CUSTOMER_LINK_ID", customerIDList, customerIDList.size()) + ") \n"
              + "   and S.CODE in (20, 30)\n";       
      
      stmt = con.prepareStatement(sqlStatement1);
      int index = 1;

      // Binds the first placeholder, the category tested in the ROUTESERVICECONTRACT case. The
      // second bind of 4 further down is for the CATEGORY <> filter; both must stay equal, or rows
      // would be labelled inconsistently with the filter.
      stmt.setInt(index++, 4); // 4: route service contract category

      // Four date binds in this order: contract start <= routeDate, contract end >= routeDate,
      // then the same pair for the contract-customer link. Both ranges are inclusive, so a
      // contract ending on routeDate still counts.
      stmt.setDate(index++, routeDate);
      stmt.setDate(index++, routeDate);
      stmt.setDate(index++, routeDate);
      stmt.setDate(index++, routeDate);

      stmt.setInt(index++, 4); // 4: route service contract category

      rs = stmt.executeQuery();

      while (rs.next()) {
        index = 1;
        RSContractsDTO rsContract = new RSContractsDTO();
        rsContract.setContract_id(rs.getLong(index++));
        rsContract.setCode(rs.getString(index++));
        rsContract.setDescription(rs.getString(index++));
        // Column order here differs from getRSContractsFromPlantForRA: CUSTOMER_LINK_ID is the
        // last column in this query but the fourth in that one. Reads are positional, so the
        // select list and these getters must change together.
        rsContract.setRouteServiceContract("Y".equals(rs.getString(index++)));
        rsContract.setBillingCanBeEdited("Y".equals(rs.getString(index++)));
        rsContract.setLogisticsCanBeEdited("Y".equals(rs.getString(index++)));
        rsContract.setInsuranceCanBeEdited("Y".equals(rs.getString(index++)));
        rsContract.setCustomerID(rs.getLong(index++));
        
        // Each row gets a one-element per-customer list holding just its own contract and customer
        // IDs. A contract linked to several of the given customers therefore appears once per
        // customer, not merged.
        List<RSCPerCustomerDTO> rscPerCustomer = new ArrayList<RSCPerCustomerDTO>();
        RSCPerCustomerDTO rscPerCustomerDTO = new RSCPerCustomerDTO();
        rscPerCustomerDTO.setRsContractsDto_id(rsContract.getContract_id());
        rscPerCustomerDTO.setCustomer_id(rsContract.getCustomerID());
        rscPerCustomer.add(rscPerCustomerDTO);
        rsContract.setRscPerCustomerList(rscPerCustomer);
	    
	    rsAllContractsList.add(rsContract);
        
      }

      // all RS contracts whose RS is awarded from plant plantID
      rsAllContractsList.addAll(getRSContractsFromPlantForRA(routeDate, plantID));
    } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally {
    	DbUtils.close(rs, stmt);
    }
    return rsAllContractsList;
  }
  
  /**
   * Gets the route service contracts with status code 20 or 30 that are valid on routeDate,
   * are awarded from plant plantID and hold products of the activities invoiced by the plant's
   * business units.
   */
  public List<RSContractsDTO> getRSContractsFromPlantForRA(final Date routeDate, long plantID) throws ServerArchipelException{
    
    Connection con = Transaction.getConnection();
    String sqlStatement = "";
    PreparedStatement stmt = null;
    ResultSet rs = null;

    List<RSContractsDTO> rsContractsDTOs = new ArrayList<RSContractsDTO>();

    try {
      sqlStatement =

              "select CT.CONTRACT_ID, "
              + "       CT.CODE, "
              + "       CT.DESCRIPTION,  "
              + "\t\t\tCT.CUSTOMER_LINK_ID, "
              + "       (case "
              + "         when CT.CATEGORY = ? then "
              + "          'Y' "
              + "         else "
              + "          'N' "
              + "       end) as ROUTESERVICECONTRACT, "
              + "       (case "
              + "         when not exists (select 1 "
              + "                 from CONTRACTCOMPLIANCY CPL "
              + "                where CPL.CONTRACT_ID = CT.CONTRACT_ID "
              + "                  and CPL.CONTRACTATTRIBUTE_ID = 101 "
              + "                  and CPL.COMPLIANCYRULE = '2') then "
              + "          'Y' "
              + "         else "
              + "          'N' "
              + "       end) as BILLINGCANBEEDITED, "
              + "       (case "
              + "         when not exists (select 1 "
              + "                 from CONTRACTCOMPLIANCY CPL "
              + "                where CPL.CONTRACT_ID = CT.CONTRACT_ID "
              + "                  and CPL.CONTRACTATTRIBUTE_ID = 10 "
              + "                  and CPL.COMPLIANCYRULE = '2') then "
              + "          'Y' "
              + "         else "
              + "          'N' "
              + "       end) as LOGISTICSCANBEEDITED, "
              + "       (case "
		      + "         when not exists (select 1 "
		      + "                 from CONTRACTCOMPLIANCY CPL "
		      + "                where CPL.CONTRACT_ID = CT.CONTRACT_ID "
		      + "                  and (CPL.CONTRACTATTRIBUTE_ID = 101 or "
		      + "                       CPL.CONTRACTATTRIBUTE_ID = 106 or "
		      + "                       CPL.CONTRACTATTRIBUTE_ID = 174) "
		      + "                  and CPL.COMPLIANCYRULE = '2') then "
		      + "           'Y' "
              + "         else "
              + "\t\t\t\t\t 'N' "
              + "       end) as INSURANCECANBEEDITED  "      		  
              + "  from CONTRACT CT, STATUS S "
              + " where CT.STARTDATE <= ? "
              + "   and CT.ENDDATE >= ? "
              + "   and CT.STATUS_ID = S.STATUS_ID "
              + "   and (CT.CATEGORY = ? and exists "
              + "        (select 1 "
              + "           from PLANTSPERRSCONTRACT PRS "
              + "          where PRS.CONTRACT_ID = CT.CONTRACT_ID "
              + "            and PRS.PLANT_ID = ?) and exists "
              + "        (select 1 "
              + "           from PRODUCT P "
              + "           left outer join PLANTPRODUCT PP "
              + "             on P.PRODUCT_ID = PP.PRODUCT_ID "
              + "          where (P.PRODUCT_ID is not null or not exists "
              + "                 (select 1 from PLANTPRODUCT PP2 where PP2.PLANT_ID = ?)) "
              + "            and exists "
              + "          (select 1 "
              + "                   from PRODUCTGROUP PG "
              + "                  where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
              + "                    and PG.ACTIVITY_ID in "
              + "                        (select CA.ACTIVITY_ID "
              + "                           from CUSTOMERACTIVITIES CA, BUSINESSUNIT BU "
              + "                          where CA.INVOICEBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
              + "                            and BU.PLANT_ID = ?)) "
              + "            and P.PRODUCT_ID in "
              + "                (select CP3.PRODUCT_ID "
              + "                   from CONTRACTPRODUCT CP3 "
              + "                  where CP3.CONTRACT_ID = CT.CONTRACT_ID))) "
              + "   and S.CODE in (20, 30) ";        
      
      // The LOGISTICSCANBEEDITED case here tests attribute 10, while the same flag in
      // getAllRSContractsForRA tests 102. A row's flag therefore depends on which query produced
      // it.
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;

      // Seven binds in placeholder order: category for the label, routeDate twice for the validity
      // range, category again for the filter, then plantID for PLANTSPERRSCONTRACT, for the
      // PLANTPRODUCT existence check and for BUSINESSUNIT.
      stmt.setInt(index++, 4); // 4: route service contract category

      stmt.setDate(index++, routeDate);
      stmt.setDate(index++, routeDate);
      
      stmt.setInt(index++, 4); // 4: route service contract category
      stmt.setLong(index++, plantID);
      stmt.setLong(index++, plantID);
      stmt.setLong(index++, plantID);
      
      rs = stmt.executeQuery();

      while (rs.next()) {
        index = 1;
        RSContractsDTO rsContract = new RSContractsDTO();
        rsContract.setContract_id(rs.getLong(index++));
        rsContract.setCode(rs.getString(index++));
        rsContract.setDescription(rs.getString(index++));
        // CUSTOMER_LINK_ID is read fourth to match this select list. Unlike the rows of
        // getAllRSContractsForRA, no per-customer list is attached here.
        rsContract.setCustomerID(rs.getLong(index++));
        rsContract.setRouteServiceContract("Y".equals(rs.getString(index++)));
        rsContract.setBillingCanBeEdited("Y".equals(rs.getString(index++)));
        rsContract.setLogisticsCanBeEdited("Y".equals(rs.getString(index++)));
        rsContract.setInsuranceCanBeEdited("Y".equals(rs.getString(index++)));
        rsContractsDTOs.add(rsContract);
      }
    } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
    } finally {
    	DbUtils.close(rs, stmt);
    }
    return rsContractsDTOs;
  }
  
  /**
   * Returns "" both when no contract product matches and after a handled SQL error. A matching
   * contract whose description is NULL returns null instead.
   */
  public String getContractDescriptionFromProductContractID(long contractProductID) throws ServerArchipelException {
	 Connection con = Transaction.getConnection();
	 PreparedStatement stmt = null;
	 ResultSet rs = null;
	 
	 try {
		String sql = "select c.description from contractproduct cp, contract c where cp.contract_id = c.contract_id and cp.contractproduct_id = ?";
		stmt = con.prepareStatement(sql);
		stmt.setLong(1, contractProductID);
		rs = stmt.executeQuery();
		if (!rs.next()) return "";
		return rs.getString(1);
	} catch (SQLException sqe) {
        ExceptionHandlerServer.handle(sqe);
    } finally {
    	DbUtils.close(rs, stmt);
    }
	 return "";
  }
  
}
