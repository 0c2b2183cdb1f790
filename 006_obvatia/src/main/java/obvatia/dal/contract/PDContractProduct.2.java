package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.bl.contract.ContractComponentMisc;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.contract.ContractProductBgProtection;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.contract.ContractProductDelFreqCompl;
import obvatia.bl.contract.ContractProductImageCare;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.product.PDProduct;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence Delegate for Contract Product object.
 */
@Repository
public class PDContractProduct extends PersistenceDelegate<ContractProduct> {
  private PDContractCompliancy pdContractCompliancy;
  private PDContractCustomer pdContractCustomer;
  private PDApplicationServer pdApplicationServer;
  private PDContractComponentBgProtection pdContractComponentBgProtection;
  private PDProduct pdProduct;
  private PDContractProductBilling pdContractProductBilling;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  @Override
  public void loadInfo(PreparedStatement stmt, ContractProduct contractproduct) throws Exception {
    int index = 1;
    ResultSet rs = null;
    try {
      long languageID = getSession().getCurrentLanguage().getID();
      // The language ID is bound four times, once per language-dependent lookup in the select; the
      // contract product ID is always the fifth and last parameter.
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, contractproduct.getID());

      rs = stmt.executeQuery();
      if (!rs.next()) {
        // 1403: no record found
        throw new SQLException("", "", 1403);
      }

      // Column 1 of the result row is not read here; fields start at column 2, so adding or
      // reordering columns in the select shifts every read below.
      index = 2;
      // CONTRACT_ID
      contractproduct.setContract(new Contract(rs.getLong(index++)));
      // PRODUCT_ID
      contractproduct.setProduct(new Product(rs.getLong(index++)));
      // PRODUCTCODE
      contractproduct.getProduct().setCode(rs.getString(index++));
      // PRODUCTDESCRIPTION
      contractproduct.getProduct().setDescription(rs.getString(index++));
      // TYPEOFMERCHANDISE
      contractproduct.getProduct().setTypeOfMerchandise(rs.getInt(index++));
      // PACK
      contractproduct.getProduct().setPack("Y".equals(rs.getString(index++)));
      // PACKTYPE
      contractproduct.getProduct().setPackType(rs.getInt(index++));
      // CHARGELOSSFORPOOL
      contractproduct.getProduct().setChargeLossForPool("Y".equals(rs.getString(index++)));

      // SIZEDEFINITION_ID
      contractproduct.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
      // SIZEDEFINITIONCODE
      contractproduct.getSizeDefinition().setCode(rs.getString(index++));
      // SIZEDEFINITIONDESCRIPTION
      contractproduct.getSizeDefinition().setDescription(rs.getString(index++));

      // FINISHINGMETHOD_ID
      contractproduct.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
      // FINISHINGMETHODCODE
      contractproduct.getFinishingMethod().setCode(rs.getString(index++));
      // FINISHINGMETHODDESCRIPTION
      contractproduct.getFinishingMethod().setDescription(rs.getString(index++));

      // PRODUCTGROUP_ID
      ProductGroup pg = new ProductGroup(rs.getLong(index++));
      // PRODUCTGROUPCODE
      pg.setCode(rs.getString(index++));
      // PRODUCTGROUPPRICECHECK
      pg.setPriceCheck(rs.getInt(index++));
      // PRODUCTGROUPDESCRIPTION
      pg.setDescription(rs.getString(index++));
      contractproduct.getProduct().setProductGroup(pg);

      // Runs before the remaining columns are read, so the product's billing method 6 info is
      // loaded from its ID and does not depend on the dates or flags that follow.
      pdProduct.loadBillingMethod6Info(contractproduct.getProduct());
      // CONTRACTPRODUCTSTARTDATE
      contractproduct.setStartDate(rs.getDate(index++));
      // CONTRACTPRODUCTENDDATE
      contractproduct.setEndDate(rs.getDate(index++));
      // SYSTEMUSER_ID
      contractproduct.setSystemUserID(rs.getLong(index++));
      // TIMESTAMP
      contractproduct.setTimestamp(rs.getTimestamp(index++));
      // RELEASED
      contractproduct.setReleased("Y".equals(rs.getString(index++)));
      // MATERIALMAINTENANCEPROTECTION
      contractproduct.getProduct().setMaterialMaintenanceProtection(rs.getInt(index++));
      // NOTDEFINEDFORALLCUSTOMERS
      contractproduct.setNotDefinedForAllCustomers(isProductNotDefinedForAllCustomers(contractproduct));
      // NOTUSED
      contractproduct.setNotUsed(isContractProductNotUsed(contractproduct));
      // SALESONLY
      contractproduct.getProduct().setSalesOnly("Y".equals(rs.getString(index++)));
      // BRANDLESS
      contractproduct.setBrandless("Y".equals(rs.getString(index++)));
      // MMPDEFAULTPERCENTAGE
      contractproduct.getProduct().setMMPDefaultPercentage(rs.getDouble(index++));
      // AUTOSOIL
      contractproduct.getProduct().setAutoSoil("Y".equals(rs.getString(index++)));
      // MATERIALLOSSPROTECTION
      contractproduct.getProduct().setMaterialLossProtection(rs.getInt(index++));
      // AUTOREPLACEMENT
      contractproduct.getProduct().setAutoReplacement(rs.getDouble(index++));
      // billing method
      contractproduct.setContractProductBilling(new ContractProductBilling(contractproduct.getID()));
      // Last column of the row, read without incrementing index; a column appended after it needs
      // index++ here.
      contractproduct.getContractProductBilling().setBillingMethod(rs.getInt(index));

      // LOAD IF THERE EXISTS AVAILABLE CUSTOMERS TO ADD PRODUCT
      if (contractproduct.isReleased() && contractproduct.isNotDefinedForAllCustomers()) {
        // The brand module only narrows the customer check for branded products; without the
        // module, or for brandless products, brand is not considered.
        boolean hasContractManagementBrand = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENTBRAND);
        // Only released products not yet defined for every customer need this query; for all
        // others the flag keeps its default.
        contractproduct.setExistsAvailableCustomers(pdContractCustomer.existsAvailableContractCustomersForAddingProduct(contractproduct.getContract().getID(), contractproduct.getID(),
              hasContractManagementBrand && !contractproduct.isBrandless()));
      }

    } finally {
      // The result set is closed even when no row is found and the 1403 exception is thrown.
      DbUtils.close(rs);
    }
  }

  @Override
  public void loadDetails(ContractProduct contractproduct) throws ServerArchipelException {
    // LOAD CONTRACT INFO
    contractproduct.setDtoContractForContractProduct(getAllContractInfoForContractProduct(contractproduct.getContract().getID()));
    pdProduct.loadUniqueItemServiceInfo(contractproduct.getProduct());
  }

  /**
   * The parameter order differs by operation: on create the new ID is bound first, and on store
   * the same ID is bound last as the WHERE key. The SQL of each statement must match this.
   */
  public long createOrStore(PreparedStatement stmt, ContractProduct contractproduct, long sysUserID,
                               boolean createOperation) throws Exception {
    long id = 0;
    int index = 1;
    if (createOperation) {
      try {
        // The new ID is assigned to the object before the insert runs, so the object carries it
        // even if executeUpdate later fails.
        id = getTableNextID(Transaction.getConnection(), "CONTRACTPRODUCT");
      } catch (Exception ex) {
        throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
      }
      contractproduct.setID(id);
      stmt.setLong(index++, contractproduct.getID());
    }
    stmt.setLong(index++, contractproduct.getContract().getID());
    stmt.setLong(index++, contractproduct.getProduct().getID());
    stmt.setLong(index++, contractproduct.getSizeDefinition().getID());
    stmt.setLong(index++, contractproduct.getFinishingMethod().getID());
    stmt.setDate(index++, contractproduct.getStartDate());
    stmt.setDate(index++, contractproduct.getEndDate());
    stmt.setLong(index++, sysUserID);
    // The stored timestamp is always the server's current time, not the timestamp held by the
    // object.
    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
    stmt.setString(index++, contractproduct.isReleased() ? "Y" : "N");

    if (!createOperation) {
      stmt.setLong(index++, contractproduct.getID());
    }
    int rows = stmt.executeUpdate();
    // An update that touches no row means the record no longer exists; inserts skip this check.
    if (!createOperation && rows == 0) {
      // 1403: no record found
      throw new SQLException("", "", 1403);
    }
    // Returns 0 on store; only create returns the new ID.
    return id;
  }

  @Override
  public long create(PreparedStatement stmt, ContractProduct contractproduct, long sysUserID) throws Exception {
    return createOrStore(stmt, contractproduct, sysUserID, true);
  }

  @Override
  public void store(PreparedStatement stmt, ContractProduct contractproduct, long sysUserID) throws Exception {
    createOrStore(stmt, contractproduct, sysUserID, false);
  }

  @Override
  protected void actionsAfterCreatePO(ContractProduct obj) throws ServerArchipelException {
    boolean hasIMAGECARE = false;
    boolean hasBUDGETPROTECTION = false;
    boolean hasUNFCUSTOM = false;
    boolean hasUNIQUEITEMSERVICE = false;
    float ssAUTOSOILPERC = 0;
    try {
      // A failing read of AUTOSOILPERC is only logged; the auto soil percentage then stays 0 and
      // creation continues.
      ssAUTOSOILPERC = systemSettingsAndModulesMgr.getFloatSettingValue("AUTOSOILPERC");
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, " can not read system setting AUTOSOILPERC");
    }

    hasIMAGECARE = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
    hasBUDGETPROTECTION = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
    hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
    hasUNIQUEITEMSERVICE = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);

    // first load contract compliancies for product groups
    HashMap<Integer, Integer> compliancyRules = pdContractCompliancy.getCompliancyRulesForContractProductGroups(obj.getContract().getID());
    // Product Billing
    ContractProductBilling cpb = new ContractProductBilling(obj.getID());
    Integer ruleInteger = compliancyRules.get(10);
    int rule = (ruleInteger != null) ? ruleInteger.intValue() : 999;
    cpb.setCompliancyRule(rule);
    // copy Pricing compliancy rule
    ruleInteger = compliancyRules.get(11);
    rule = (ruleInteger != null) ? ruleInteger.intValue() : 999;
    cpb.setCompliancyRulePricing(rule);
    // set product and size definition
    cpb.setProduct(obj.getProduct());
    cpb.setSizeDefinition((obj.getSizeDefinition() != null) ? obj.getSizeDefinition() : null);
    if (cpb.getProduct().isSalesOnly()) {
      // Sales-only products always start with billing method 4.
      cpb.setBillingMethod(4);
    }

    // Billing is created before order delivery because setExchangeMethodOnCPOD reads the stored
    // billing info by the same ID.
    genericCreate(cpb, ContractProductBilling.class);
    // Additional Info Billing
    // initialize residual value scheme when only one is available
    ContractProductAddBilling cpab = new ContractProductAddBilling(obj.getID());
    List<ResidualValueScheme> possibleResidualValueSchemes = (List<ResidualValueScheme>) genericGetAll(null, ResidualValueScheme.class);
    // A residual value scheme is preset only when exactly one exists; with none or several it is
    // left unset.
    if (possibleResidualValueSchemes != null && possibleResidualValueSchemes.size() == 1) {
      cpab.setResidualValueScheme(possibleResidualValueSchemes.get(0));
    }
    genericCreate(cpab, ContractProductAddBilling.class);

    // order delivery
    ContractProductOrderDelivery cpod = new ContractProductOrderDelivery(obj.getID());
    // copy from contract level
    ruleInteger = compliancyRules.get(12);
    rule = (ruleInteger != null) ? ruleInteger.intValue() : 999;
    ContractComponentMisc cm = new ContractComponentMisc(obj.getContract().getID());
    try {
      // If the contract has no miscellaneous component yet, a default one is created and its
      // values are used for the flags below.
      genericLoad(cm, ContractComponentMisc.class);
    } catch (Exception e) {
      genericCreate(cm, ContractComponentMisc.class);
    }
    cpod.setSoilCountMethod((cm.isSoilCount() && !isProductUniqueItemServiceTypeItem(obj, hasUNIQUEITEMSERVICE)) ? obj.getProduct().getSoilCountMethod() : 0);
    cpod.setAutoSoilPercentage(obj.getProduct().isAutoSoil() ? ssAUTOSOILPERC : 0);
    cpod.setCompliancyRule(rule);
    // Garments, merchandise type 2, are always coded uniquely, and every product is when the
    // unique item service module is present.
    cpod.setCodeUniquely(hasUNIQUEITEMSERVICE || obj.getProduct().getTypeOfMerchandise() == 2);
    cpod.setAutomaticSales(obj.getProduct().getTypeOfMerchandise() == 3);
    cpod.setOrderViaWeb(obj.getProduct().getTypeOfMerchandise() == 2 && cm.isInternetOrdering());
    // set Exchange Method for Order Delivery
    setExchangeMethodOnCPOD(cpod);

    genericCreate(cpod, ContractProductOrderDelivery.class);

    // miscellaneous
    ContractProductMiscellaneous cpm = new ContractProductMiscellaneous(obj.getID());
    // copy from contract level
    ruleInteger = compliancyRules.get(13);
    rule = (ruleInteger != null) ? ruleInteger.intValue() : 999;
    cpm.setCompliancyRule(rule);
    // Brandless flag
    // initialized from contract.brand
    Contract contract = obj.getContract();
    // A product of a branded contract starts as not brandless, and vice versa.
    cpm.setBrandless(!contract.isBranded());

    genericCreate(cpm, ContractProductMiscellaneous.class);

    if (hasBUDGETPROTECTION) {
      // budget protection billing
      ContractProductBgProtection cpbg = new ContractProductBgProtection(obj.getID());
      // copy from contract level
      ruleInteger = compliancyRules.get(14);
      rule = (ruleInteger != null) ? ruleInteger.intValue() : 999;
      cpbg.setCompliancyRule(rule);
      // Default budget protection values are copied from the contract only without the UNFCUSTOM
      // module; otherwise the record keeps its defaults.
      if (!hasUNFCUSTOM) {
        setDefaultBudgetProtection(obj, cpbg, cpb);
      }

      genericCreate(cpbg, ContractProductBgProtection.class);
    }
    if (hasIMAGECARE) {
      // image care
      ContractProductImageCare cpim = new ContractProductImageCare(obj.getID());
      // copy from contract level
      ruleInteger = compliancyRules.get(15);
      rule = (ruleInteger != null) ? ruleInteger.intValue() : 999;
      cpim.setCompliancyRule(rule);

      genericCreate(cpim, ContractProductImageCare.class);
    }

    // delivery freq & compliancies
    ContractProductDelFreqCompl cpdfc = new ContractProductDelFreqCompl(obj.getID());
    // copy from contract level
    ruleInteger = compliancyRules.get(18);
    rule = (ruleInteger != null) ? ruleInteger.intValue() : 999;
    cpdfc.setCompliancyRule(rule);

    genericCreate(cpdfc, ContractProductDelFreqCompl.class);
  }

  private boolean isProductUniqueItemServiceTypeItem(ContractProduct obj, boolean hasUNIQUEITEMSERVICE) throws ServerArchipelException {
    if (!hasUNIQUEITEMSERVICE) return false;
    try {
      // Any lookup failure, including a product with no unique item service row, is treated as not
      // type 1.
      return ((int) HelperService.getIDByCode("PRODUCTUNIQUEITEMSERVICE", "PRODUCT_ID", "TYPE", obj.getProduct().getID())
              == 1);
    } catch (Exception ex) {
      return false;
    }
  }

  private void setExchangeMethodOnCPOD(ContractProductOrderDelivery contractProductOrderDelivery) throws ServerArchipelException {
    // The DTO returns the exchange method in its ID and the merchandise type in its number.
    DTONumber dtoExchangeTom = pdProduct.getProductExchangeMethodAndTomForContractProduct(contractProductOrderDelivery.getID());
    ContractProductBilling cpb = pdContractProductBilling.getMinimalInfo(contractProductOrderDelivery.getID());
    // Without exchange and merchandise data the order delivery flags keep their defaults.
    if (dtoExchangeTom != null) {
      int exchangeMethod = (int) dtoExchangeTom.getID();
      int typeOfMerch = (int) dtoExchangeTom.getNumber();
      // merchandise type 1 or 2 with exchange method 1 or 3: delayed even exchange
      if (((typeOfMerch == 1) || (typeOfMerch == 2))
              && ((exchangeMethod == 1) || (exchangeMethod == 3))) {
        contractProductOrderDelivery.setDelayedEvenExchange(1);
        contractProductOrderDelivery.setStraightEvenExchange(false);
      }
      // merchandise type 1 or 2 with exchange method 2: straight even exchange
      if (((typeOfMerch == 1) || (typeOfMerch == 2))
              && (exchangeMethod == 2)) {
        contractProductOrderDelivery.setStraightEvenExchange(true);
        contractProductOrderDelivery.setDelayedEvenExchange(0);
      }
      // merchandise type 3: no even exchange
      if (typeOfMerch == 3) {
        contractProductOrderDelivery.setDelayedEvenExchange(0);
        contractProductOrderDelivery.setStraightEvenExchange(false);
      }
      // Checked last on purpose: billing method 1 with changes per week always ends up as delayed
      // even exchange, overriding the merchandise-based choice above.
      if((cpb != null) && (cpb.getBillingMethod()== 1) && cpb.isChangesPerWeek()){
            contractProductOrderDelivery.setDelayedEvenExchange(1);
            contractProductOrderDelivery.setStraightEvenExchange(false);
      }

    }
  }

  private void setDefaultBudgetProtection(ContractProduct contractProduct, ContractProductBgProtection cpbg, ContractProductBilling cpb) throws ServerArchipelException {
    ContractComponentBgProtection ccbp = pdContractComponentBgProtection.getContractComponentBgProtectionByContractID(contractProduct.getContract().getID());
    // Without a contract-level budget protection component nothing is defaulted; merchandise types
    // other than 1 and 2 are also left alone.
    if (ccbp != null) {
      if (contractProduct.getProduct().getTypeOfMerchandise() == 1) {
        setDefaultBudgetProtectionForLinen(contractProduct, cpbg, ccbp);
      } else if (contractProduct.getProduct().getTypeOfMerchandise() == 2) {
        setDefaultBudgetProtectionForGarments(contractProduct, cpbg, cpb, ccbp);
      }
    }

  }

  private void setDefaultBudgetProtectionForLinen(ContractProduct contractProduct, ContractProductBgProtection cpbg, ContractComponentBgProtection ccbp) throws ServerArchipelException {
    boolean hasBPMMPEnhanced = systemSettingsAndModulesMgr.hasModule(ABSModules.BPMMPENHANCED);
    pdProduct.loadMaterialBudgetProtectionInfo(contractProduct.getProduct());
    if (contractProduct.getProduct().getMaterialMaintenanceProtection() == 1) {
      // With the enhanced module and a positive contract percentage, the product default is used
      // instead. For example, contract 5.0 and product default 3.0 give 3.0, while contract 0.0
      // gives 0.0.
      cpbg.setMmpSpecificPercentage((ccbp.getMaterialMaintenancePercentage() > 0.0) && (hasBPMMPEnhanced) ? contractProduct.getProduct().getMMPDefaultPercentage() :
              ccbp.getMaterialMaintenancePercentage());
    } else {
      cpbg.setMmpSpecificPercentage(0.0);
    }
    // Material loss percentage applies only when both the contract percentage is positive and the
    // product has material loss protection 1; otherwise it is 0.
    cpbg.setMLPSpecificPercentage(((ccbp.getMaterialLossPercentage() > 0.0) && (contractProduct.getProduct().getMaterialLossProtection() == 1))
            ? ccbp.getMaterialLossPercentage() : 0.0);
  }

  private void setDefaultBudgetProtectionForGarments(ContractProduct contractProduct, ContractProductBgProtection cpbg, ContractProductBilling cpb, ContractComponentBgProtection ccbp) throws ServerArchipelException {
    int allowedReturnToStock = pdApplicationServer.getObjectByCode("CONTRACTPRODUCTORDERDELIVERY",
            "ALLOWRETURNTOSTOCK",
            1, new String[]{"CONTRACTPRODUCT_ID"},
            new Object[]{contractProduct.getID()},
            Integer.class);
    // Return to stock value 4 marks a no-charge merchandise buy-out. It switches off maintenance
    // and loss and forces a loss percentage of 100.
    boolean isNoChargeMBYO = (allowedReturnToStock == 4) ? true : false;
    boolean merchandiseBuyOutCharge = "Y".equals(pdApplicationServer.getObjectByCode("CONTRACTCOMPONENTGRMCHARGES",
            "MERCHANDISEBUYOUTCHARGE",
            1,
            new String[]{"CONTRACT_ID"},
            new Object[]{contractProduct.getContract().getID()},
            String.class));
    boolean isSelectedBillMethod4ForCogOrSales = ((cpb.getBillingMethod() == 4)
            && ((cpb.getChargeWashesOnlyForCOG() == 3) || (cpb.getChargeWashesOnlyForCOG() == 4)));

    cpbg.setGarmentSetup(ccbp.isGarmentSetup());
    cpbg.setGarmentMaintenance(isNoChargeMBYO ? false : ccbp.isGarmentMaintenance());
    cpbg.setGarmentLoss(isNoChargeMBYO ? false : ccbp.isGarmentLoss());
    cpbg.setGarmentRepair(ccbp.isGarmentRepair());
    cpbg.setGarmentEmblem(ccbp.isGarmentEmblem());
    // Loss percentage defaults to 100 whenever loss protection is off at contract level.
    cpbg.setGarmentLossPercentage((isNoChargeMBYO ? 100.0 : (ccbp.isGarmentLoss() ? ccbp.getGarmentLossPercentage() : 100.0)));
    // The contract's buy-out percentage is copied only for a no-charge buy-out with a buy-out
    // charge on the contract, and not when billing method 4 charges washes only for COG or sales
    // (values 3 or 4).
    if (!cpbg.isGarmentLoss() && !cpbg.isGarmentMaintenance() && isNoChargeMBYO && merchandiseBuyOutCharge && !isSelectedBillMethod4ForCogOrSales) {
      cpbg.setMBYOPercentage(ccbp.getMBYOPercentage());
    }
  }


}
