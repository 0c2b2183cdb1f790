package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.bl.contract.ContractComponentGrmCharges;
import obvatia.bl.contract.ContractComponentNonGrmCharges;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import org.springframework.stereotype.Repository;

@Repository
public class PDContract extends PersistenceDelegate<Contract> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDDialogFlexFieldHelper<Contract> dialogFlexFieldPDHelper;

    /**
     * True when the customer is linked, right now, to at least one contract with status code 20 or
     * 30 that has ALLOWNONCONTRACTEMBTEMP = 'N'. The link, the contract period and the termination
     * date must all cover SYSDATE. A handled error leaves the count at 0 and returns false.
     */
    public boolean isContractNotAllowNonContractEmbTemp(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int result = 0;

        try {
            String sqlStatement = "    select count(1) \n                      from CONTRACTCUSTOMER CC   \n                              join CONTRACT C   \n                                on CC.CONTRACT_ID = C.CONTRACT_ID   \n                             where CC.CUSTOMER_LINK_ID = ? \n                               and C.ALLOWNONCONTRACTEMBTEMP = 'N'  \n \t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand SYSDATE between CC.STARTDATE and CC.ENDDATE\n                               and SYSDATE between C.STARTDATE and C.ENDDATE\n                               and SYSDATE < C.TERMINATIONDATE\n                               and C.STATUS_ID in \n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (20, 30))";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                result = rs.getInt(1);
            }

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return (result > 0);
    }

	/**
	 * Returns the compliancy rule that the contract's template sets for contract attribute 180. It
	 * returns 0 when there is no such line or when an error is handled.
	 */
	public int getCompliancyAttributeRuleForContractEmblemTemplate(long id) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		int result = 0;

		try {
			try {

				String sqlStatement = "    select CTL.COMPLIANCYRULE\n" + "from COMPLIANCYTEMPLATELINE CTL, COMPLIANCYTEMPLATE CT, CONTRACT C\n"
						+ "where CTL.CONTRACTATTRIBUTE_ID = ? \n" + "and CTL.COMPLIANCYTEMPLATE_ID = CT.COMPLIANCYTEMPLATE_ID\n"
						+ "and CT.COMPLIANCYTEMPLATE_ID = C.COMPLIANCYTEMPLATE_ID\n" + "and C.CONTRACT_ID = ? ";

				stmt = con.prepareStatement(sqlStatement);

				// contract attribute of the emblem template
				stmt.setInt(1, 180);
				stmt.setLong(2, id);

				rs = stmt.executeQuery();

				if (rs.next()) {
					// If several lines match, only the first row is used.
					result = rs.getInt(1);
				}

			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}

		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;

	}

  /**
   * Same check as isContractNotAllowNonContractEmbTemp, using the ALLOWNONCONTRACTWEARERFUNC flag.
   */
  public boolean isContractNotAllowNonContractWearerFunc(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    int result = 0;

    try {
      String sqlStatement = "    select count(1) \n                      from CONTRACTCUSTOMER CC   \n                              join CONTRACT C   \n                                on CC.CONTRACT_ID = C.CONTRACT_ID   \n                             where CC.CUSTOMER_LINK_ID = ? \n                               and C.ALLOWNONCONTRACTWEARERFUNC = 'N'  \n \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and SYSDATE between CC.STARTDATE and CC.ENDDATE\n                               and SYSDATE between C.STARTDATE and C.ENDDATE\n                               and SYSDATE < C.TERMINATIONDATE\n                               and C.STATUS_ID in \n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (20, 30))";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, customerID);

      rs = stmt.executeQuery();

      if (rs.next())
        result = rs.getInt(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return (result > 0);
  }


  public void updateContractForWearerFunctions(long contractID, boolean allowNonContractWearerFunction) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;

    try {
      sqlStatement = "update CONTRACT C    set C.ALLOWNONCONTRACTWEARERFUNC = ?, C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ?  where C.CONTRACT_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      // The flag is stored as 'Y'/'N'; the audit user and timestamp are written together with it.
      stmt.setString(index++, allowNonContractWearerFunction ? "Y" : "N");
      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setLong(index++, contractID);

      stmt.executeUpdate();
    }
    catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(stmt);
      }
      catch (Exception e2) {
        ExceptionHandlerServer.handle(e2);
      }
    }
  } // updateContractForWearerFunctions




   public boolean isCommentFromContractCompliancyRuleBased(long customerId, long contractAttributeId, int customerBillingCommentType) throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement ps = null;
    ResultSet rs = null;

    // users of the contract's maintenance group are only bound by mandatory rules
    boolean isSameUserGroup = false;
    // Without an active billing or all-inclusive contract, the user counts as outside the
    // maintenance group and is checked against both rules.
    Contract contract = getActiveBillingOrAllInclusiveContractIDForCustomer(customerId);
    if (contract != null) {
      long contractID = contract.getID();
      long systemUserID = ServerSessionMgr.getCurrentSysUserID();
      isSameUserGroup = isSystemUserInMaintenanceGroup(contractID, systemUserID);
    }

    try {
      final String query = "select 1   from CONTRACT               C,        CONTRACTCOMPLIANCY     CC,        CUSTOMER               CUST  left join CUSTOMERBILLINGCOMMENT CBC on CBC.CUSTOMER_ID = CUST.CUSTOMER_ID and CBC.TYPE =  ?,       CONTRACTCUSTOMER       CCUST  where CC.CONTRACT_ID = C.CONTRACT_ID    and C.CONTRACT_ID = CCUST.CONTRACT_ID    and CCUST.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID    and CC.CONTRACTATTRIBUTE_ID = ?    and ( CC.COMPLIANCYRULE = ? "
                           + (isSameUserGroup ? " ) " : " or CC.COMPLIANCYRULE = ? ) ") + "   and CUST.CUSTOMER_ID = ?";

      ps = con.prepareStatement(query);

      int index = 1;

      ps.setInt(index++, customerBillingCommentType);
      ps.setLong(index++, contractAttributeId);
      ps.setInt(index++, 2);
      if (!isSameUserGroup) {
        ps.setInt(index++, 1);
      }
      // The index is not advanced after the last parameter, because its position depends on
      // whether rule 1 was bound.
      ps.setLong(index, customerId);

      rs = ps.executeQuery();

      // Any row is enough; the query selects a constant, so only whether a row exists matters.
      return rs.next();
    }
    catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, ps);
    }
    // Reached only after a handled SQLException, which then counts as "not rule based".
    return false;
  }

  /**
   * Counts other customers on the same contract that already have an install date; the given
   * contract customer row is excluded.
   */
  public boolean hasOtherCustomersWithInstallDate(long contractCustomerID, long contractID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    int result = 0;

    try {
      String sqlStatement =   "select count(CC.CONTRACTCUSTOMER_ID)\n" +
                              "     from CONTRACT CO\n" +
                              "     join CONTRACTCUSTOMER CC\n" +
                              "       on CC.CONTRACT_ID = CO.CONTRACT_ID\n" +
                              "    where CC.CONTRACTCUSTOMER_ID <> ?\n" +
                              "      and CO.CONTRACT_ID = ?\n" +
                              "      and CC.INSTALLDATE is not null\n";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, contractCustomerID);
      stmt.setLong(2, contractID);

      rs = stmt.executeQuery();

      if (rs.next())
        result = rs.getInt(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return (result > 0);
  }

 /**
  * Builds the SET list from the flags, and binds parameters in the same order, so the SQL text and
  * the setX calls must change together. Calling with both updateStartDate and
  * updateEndRenegotiationDates false still updates only the audit columns.
  */
 public void updateContractDates(ContractDTO contract, long firstInvoiceDateLong, boolean updateStartDate, boolean updateEndRenegotiationDates) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    // The renewal date is only written alongside the end date, and only with the UNFCUSTOM module.
    boolean updateRenewalDate = (updateEndRenegotiationDates && systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM));

    try {
      sqlStatement = " update CONTRACT CO set \n" +
                     (updateStartDate ?
                     " CO.STARTDATE = ?\n" : "") +
                     ((updateStartDate && updateEndRenegotiationDates) ? ",\n" : "") +
                     (updateEndRenegotiationDates ?
                     " CO.ENDDATE = ?, CO.RENEGOTIATIONDATE = ?\n" : "") +
                     (updateRenewalDate ?
                     ", CO.RENEWALDATE = ?\n" : "") +
                     ", CO.SYSTEMUSER_ID = ?, CO.TIMESTAMP = ? \n" +
                     "where CO.CONTRACT_ID = ?";
      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      if (updateStartDate)
        stmt.setDate(index++, ABSDateUtils.fromLongToDate(firstInvoiceDateLong));
      // The new end date is the first invoice date plus the contract duration in months, e.g. a
      // first invoice on 1 March with a 24-month duration gives 1 March two years later.
      Date newEndDate = ABSDateUtils.getDatePlusMonths(ABSDateUtils.fromLongToDate(firstInvoiceDateLong), contract.getDuration());
      if (updateEndRenegotiationDates) {
        stmt.setDate(index++, newEndDate);
        // Keeps the same gap between renegotiation date and end date as the stored contract. If
        // the old end date was 90 days after the renegotiation date, the new renegotiation date is
        // 90 days before newEndDate.
        stmt.setDate(index++, ABSDateUtils.getDatePlusDays(newEndDate, -ABSDateUtils.getDaysBetween(contract.getEndDate(), contract.getRenegotiationDate())));
      }
      if (updateRenewalDate)
        stmt.setDate(index++, newEndDate);

      stmt.setLong(index++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setLong(index++, contract.getID());
      stmt.executeUpdate();
    }
    catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(stmt);
      }
      catch (Exception e2) {
        ExceptionHandlerServer.handle(e2);
      }
    }
  } // updateContractDates

  /**
   * Only category 3 contracts get the charge components; flex fields and user groups are stored
   * for every contract.
   */
  @Override
  protected void actionsAfterCreatePO(Contract contract) throws ServerArchipelException{
	// garment contracts get default charge components
	if (contract.getCategory() == 3) {
	  ContractComponentGrmCharges cgc = new ContractComponentGrmCharges(contract.getID());
      // The settlement setting decides the garment rent specification, 1 when active and 4
      // otherwise.
      if (systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE"))
        cgc.setGarmentRentSpecification(1);
      else
        cgc.setGarmentRentSpecification(4);
      cgc.setSpecialSizeCharge(systemSettingsAndModulesMgr.hasModule(ABSModules.ONEOFFSPECIALSIZECHARGE));
	  cgc.setMerchandiseBuyoutCharge(systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE));
      cgc.setUseProdSizeSurchargePricing(systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE));
      cgc.setChargeExchangeCharge(systemSettingsAndModulesMgr.hasModule(ABSModules.GARMENTEXCHANGECHARGE) &&
          (systemSettingsAndModulesMgr.getIntSettingValue("GARMENTEXCHANGECHARGE") == 1));
      // Budget protection reads cgc.isMerchandiseBuyoutCharge(), so it must run after
      // setMerchandiseBuyoutCharge.
      if (systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION))
        initializeDefaultBudgetProtection(cgc);
      cgc.setNoPrepCharge1stInvoice(systemSettingsAndModulesMgr.getIntSettingValue("NOPREPCHARGE1STINVOICE") == 1);
      cgc.setNoEmblemCharge1stInvoice(systemSettingsAndModulesMgr.getIntSettingValue("NOEMBLEMCHARGE1STINVOICE") == 1);
      cgc.setChargeResidualValue(systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGERESIDUALVALUE"));
      cgc.setChargeLossCharge(systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGELOSSCHARGE"));
      cgc.setChargeRentForLoss(systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGERENTFORLOSS"));
	  // Creating the charges also persists the budget protection component attached above.
	  genericCreate(cgc);

      // create contractComponentNonGrmCharges
      createContractComponentNonGrmCharges(contract.getID());
	}

    dialogFlexFieldPDHelper.storeFlexFields(contract, "Contract");
    storeContractUserGroup(contract);
  }

  private void createContractComponentNonGrmCharges(long contractID) throws ServerArchipelException {
    ContractComponentNonGrmCharges nonGarmentCharges = new ContractComponentNonGrmCharges(contractID);
    nonGarmentCharges.setChargeResidualValue(systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGERESIDUALVALUENONGRM"));
    nonGarmentCharges.setChargeLossCharge(systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGELOSSCHARGENONGRM"));
    genericCreate(nonGarmentCharges);
  }

	/**
	 * A null or empty user group list is skipped, so nothing is stored for it.
	 */
	private void storeContractUserGroup(Contract contract) throws ServerArchipelException {
		if(contract.getContractUserGroup() != null && ! contract.getContractUserGroup().isEmpty())
			genericStoreAll(contract.getID(), contract.getContractUserGroup());
	}

  /**
   * Creates a budget protection component only if BUDGETPROTECTIONDEFAULT contains at least one
   * 'Y'. The character positions are 0 material maintenance, 1 setup, 2 maintenance, 3 loss, 4
   * repair, 5 emblem, 6 buyout and 7 material loss. Positions up to 5 are always read, and 6 or 7
   * only with their modules, so the setting must be long enough for the characters that are read.
   */
  private void initializeDefaultBudgetProtection(ContractComponentGrmCharges cgc) throws ServerArchipelException {
    ContractComponentBgProtection componentBgProtection = null;
    // each position of the setting holds a 'Y'/'N' default for one protection type
    String ssBudgetProtectionDefault = systemSettingsAndModulesMgr.getStringSettingValue("BUDGETPROTECTIONDEFAULT");
    if (ssBudgetProtectionDefault.contains("Y")) {
      int ssBUDGETPROTECTIONGLPPERC = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
      componentBgProtection = new ContractComponentBgProtection(cgc.getID());
      componentBgProtection.setMaterialMaintenancePercentage(
        ((ssBudgetProtectionDefault.charAt(0) == 'Y' ? systemSettingsAndModulesMgr.getFloatSettingValue("DEFAULTMMPPERCENTAGE") : 0.0f))
      );
      componentBgProtection.setGarmentSetup(ssBudgetProtectionDefault.charAt(1) == 'Y');
      componentBgProtection.setGarmentMaintenance(ssBudgetProtectionDefault.charAt(2) == 'Y');
      componentBgProtection.setGarmentLoss(ssBudgetProtectionDefault.charAt(3) == 'Y');
      componentBgProtection.setGarmentRepair(ssBudgetProtectionDefault.charAt(4) == 'Y');
      componentBgProtection.setGarmentEmblem((ssBudgetProtectionDefault.charAt(5) == 'Y') && systemSettingsAndModulesMgr.getBooleanSettingValue("BPGARMENTEMBLEMPROTECTION"));
      // Loss percentage falls back to 100 when garment loss is off or BUDGETPROTECTIONGLPPERC is
      // not positive.
      componentBgProtection.setGarmentLossPercentage((ssBudgetProtectionDefault.charAt(3) == 'Y' && ssBUDGETPROTECTIONGLPPERC > 0) ? ssBUDGETPROTECTIONGLPPERC : 100.0);
      // The buyout percentage is only set when buyout charging is active on this component, which
      // the caller sets before this runs.
      if (systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) && cgc.isMerchandiseBuyoutCharge()) {
        componentBgProtection.setMBYOPercentage((ssBudgetProtectionDefault.charAt(6) == 'Y' ? systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTMBYOPPERCENTAGE") : 0.0));
      }
      if (systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTIONMLP)) {
        componentBgProtection.setMaterialLossPercentage(
          (ssBudgetProtectionDefault.charAt(7) == 'Y' ? systemSettingsAndModulesMgr.getFloatSettingValue("DEFAULTMLPPERCENTAGE") : 0.0f)
        );
      }
      // 'I' marks the component for insert when the parent charges component is created.
      componentBgProtection.setDbFlag('I');
      cgc.setBudgetProtectionComponent(componentBgProtection);
    }
  }

  @Override
  protected void actionsAfterStorePO(Contract contract) throws ServerArchipelException{
    dialogFlexFieldPDHelper.storeFlexFields(contract, "Contract");
    storeContractUserGroup(contract);
  }



  /**
   * True when the customer owns at least one contract that also has a contract customer other than
   * itself. The same id is bound to both placeholders.
   */
  public boolean isCustomerContractOwner(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    int index = 1;

    try {
        String sqlStatement = "select 1\r\n" +
                "  from CONTRACT C\r\n" +
                " where C.CUSTOMER_LINK_ID = ?\r\n" +
                "   and exists (select 1\r\n" +
                "          from CONTRACTCUSTOMER CC\r\n" +
                "         where CC.CONTRACT_ID = C.CONTRACT_ID\r\n" +
                "           and CC.CUSTOMER_LINK_ID <> ?)";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(index++, customerID);
      stmt.setLong(index++, customerID);

      rs = stmt.executeQuery();

      if (!rs.next())
          return false;
      else
          return true;
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }

    return false;
  }

}
