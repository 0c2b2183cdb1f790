package obvatia.dal.contract;
import obvatia.bl.contract.Contract;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

@Repository
public class PDContract extends PersistenceDelegate<Contract> {

  /**
   * The trailing "where 0=0" is always true, so callers can append any number of "and ..."
   * conditions without checking whether a WHERE clause exists yet. This list selects fewer columns
   * than the single-record query, so any code that reads its rows must use this column set.
   */
  private static String getSQLSelectAll() {
    return
      "select CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID,  CONTRACTDOCUMENT, "
      + "SALESEMPLOYEE_ID, COMMISIONPAYABLESALES, ACCOUNTMANAGER_ID, "
      + "COMMISIONPAYABLEACCMGR, CUSTOMER_LINK_ID, OWNER, ADDRESS_ID, COUNTRY_ID,"
      + " CVRNUMBER, PHONENUMBER, SIGNDATE, STARTDATE, ENDDATE, DURATION, "
      + "TERMOFNOTICE, TERMINATIONDATE, RENEGOTIATIONDATE, WARNPRICEINCREASE, "
      + "WARNDAYSPRICEINCREASE, AUTEXTENSIONPERIOD, CONTACTPERSON_ID, "
      + "CONTACTPERSONNAME, GAINREASON_ID, GAINCOMPETITOR_ID, LOSTREASON_ID, "
      + "LOSTCOMPETITOR_ID, STARTDATEPRICEINCREASE, UPDATEEVERY, "
      + "PREVIOUSPRICEINCREASE, NEXTSCHEDULEPRICEINCREASE, AGREEDPRICEINDEX_ID, "
      + "NOTAGREEDPRICEINDEX_ID, ALLOWNOTAGREEDPRICELISTS, PURCHASEORDER, "
      + "PURCHASEORDERVALUE, PURCHASEORDEREXPIRATIONDATE, ESTIMATEDWEEKLYSALES, "
      + "REMARK, SYSTEMUSER_ID, TIMESTAMP, STATUS_ID, CATEGORY, MASTERAGREEMENT_ID,"
      + " CURRENCY_ID, EMAIL, "
      + "TRANSACTIONTYPE_ID,  COMPLIANCYTEMPLATE_ID, GARMENTSCONTRACT, "
      + "ALLOWNONCONTRACTPRODUCTS, USEPRODSIZESURCHARGEPRICING, "
      + "SALESLEADEMPLOYEE_ID,  SALESEMPLOYEE2_ID, SALESEMPLOYEE1PERCENTAGE, "
      + "SALESEMPLOYEE2PERCENTAGE, PURCHASEORDERTYPE, ALLOWNONCONTRACTEMBTEMP, "
      + "ALLOWNONCONTRACTWEARERFUNC,  BRANDED, QUANTITYMANAGEMENT, RENEWALDATE"
      + " from CONTRACT "
      + " where 0=0";
  }

  /**
   * Parameter 1 is the CONTRACT_ID. The column list is not in the same order as the insert or
   * update, so reading the result by position has to follow this list.
   */
  private static String getSQLSelectOneRecord() {
    return
      "select CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID, "
      + " CONTRACTDOCUMENT, SALESEMPLOYEE_ID, COMMISIONPAYABLESALES, ACCOUNTMANAGER_ID, "
      + "COMMISIONPAYABLEACCMGR, CUSTOMER_LINK_ID, OWNER, ADDRESS_ID, COUNTRY_ID,"
      + " CVRNUMBER, PHONENUMBER, SIGNDATE, STARTDATE, ENDDATE, DURATION, TERMOFNOTICE,"
      + " TERMINATIONDATE, RENEGOTIATIONDATE, WARNPRICEINCREASE, WARNDAYSPRICEINCREASE,"
      + " AUTEXTENSIONPERIOD, CONTACTPERSON_ID, CONTACTPERSONNAME, GAINREASON_ID, "
      + "GAINCOMPETITOR_ID, LOSTREASON_ID, LOSTCOMPETITOR_ID, STARTDATEPRICEINCREASE,"
      + " UPDATEEVERY, PREVIOUSPRICEINCREASE, NEXTSCHEDULEPRICEINCREASE, "
      + "AGREEDPRICEINDEX_ID, NOTAGREEDPRICEINDEX_ID, ALLOWNOTAGREEDPRICELISTS, "
      + "PURCHASEORDER, PURCHASEORDERVALUE, PURCHASEORDEREXPIRATIONDATE, "
      + "ESTIMATEDWEEKLYSALES, REMARK, SYSTEMUSER_ID, TIMESTAMP, STATUS_ID, CATEGORY,"
      + " MASTERAGREEMENT_ID, CURRENCY_ID, EMAIL, TRANSACTIONTYPE_ID,  "
      + "COMPLIANCYTEMPLATE_ID, GARMENTSCONTRACT, ALLOWNONCONTRACTPRODUCTS, "
      + "USEPRODSIZESURCHARGEPRICING, SALESLEADEMPLOYEE_ID,  SALESEMPLOYEE2_ID, "
      + "SALESEMPLOYEE1PERCENTAGE, SALESEMPLOYEE2PERCENTAGE, PURCHASEORDERTYPE, "
      + "ALLOWNONCONTRACTEMBTEMP, ALLOWNONCONTRACTWEARERFUNC,  BRANDED, "
      + "QUANTITYMANAGEMENT, CONTRACTDOCUMENTURL, RENEWALDATE, "
      + "ALLOWNONCONTRACTSPECCHRG from CONTRACT "
      + " where CONTRACT_ID = ?";
  }

  /**
   * The number passed to getParams must equal the number of columns listed, and values must be
   * bound in this column order. Adding or moving a column means changing the list, the count and
   * the binding code together.
   */
  private static String getSQLInsert() {
    return
    "insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION, CONTRACTTYPE_ID, "
    + "CONTRACTDOCUMENT, SALESEMPLOYEE_ID, COMMISIONPAYABLESALES, ACCOUNTMANAGER_ID, "
    + "COMMISIONPAYABLEACCMGR, CUSTOMER_LINK_ID, OWNER, ADDRESS_ID, COUNTRY_ID,"
    + " CVRNUMBER, PHONENUMBER, SIGNDATE, STARTDATE, ENDDATE, DURATION, "
    + "TERMOFNOTICE, TERMINATIONDATE, RENEGOTIATIONDATE, WARNPRICEINCREASE, "
    + "WARNDAYSPRICEINCREASE, AUTEXTENSIONPERIOD, CONTACTPERSON_ID, "
    + "CONTACTPERSONNAME, GAINREASON_ID, GAINCOMPETITOR_ID, LOSTREASON_ID, "
    + "LOSTCOMPETITOR_ID, STARTDATEPRICEINCREASE, UPDATEEVERY, "
    + "PREVIOUSPRICEINCREASE, NEXTSCHEDULEPRICEINCREASE, AGREEDPRICEINDEX_ID, "
    + "NOTAGREEDPRICEINDEX_ID, ALLOWNOTAGREEDPRICELISTS, PURCHASEORDER, "
    + "PURCHASEORDERVALUE, PURCHASEORDEREXPIRATIONDATE, ESTIMATEDWEEKLYSALES, "
    + "REMARK, SYSTEMUSER_ID, TIMESTAMP, STATUS_ID, CATEGORY, MASTERAGREEMENT_ID, "
    + " CURRENCY_ID, EMAIL, TRANSACTIONTYPE_ID, COMPLIANCYTEMPLATE_ID, "
    + "GARMENTSCONTRACT,  ALLOWNONCONTRACTPRODUCTS, USEPRODSIZESURCHARGEPRICING, "
    + "SALESLEADEMPLOYEE_ID, SALESEMPLOYEE2_ID, SALESEMPLOYEE1PERCENTAGE, "
    + "SALESEMPLOYEE2PERCENTAGE,  PURCHASEORDERTYPE, ALLOWNONCONTRACTEMBTEMP, "
    + "ALLOWNONCONTRACTWEARERFUNC, ALLOWNONCONTRACTSPECCHRG, BRANDED, "
    + "QUANTITYMANAGEMENT, CONTRACTDOCUMENTURL, RENEWALDATE) "
    + " values ( "
    + getParams(67) + " )";
  }

  /**
   * Fragment to append to a query whose WHERE clause is already open. It starts with "and", and
   * each subquery is correlated through CONTRACT.CONTRACT_ID, so the outer query must select from
   * CONTRACT under that exact name, not an alias. It matches a contract that has at least one row
   * in any of the seven listed tables.
   */
  public static String getSQLContractHasComponents() {
    return "and (exists\n"
      + "        (select 1\n"
      + "           from contractcomponentgrmcharges g\n"
      + "          where g.contract_id = CONTRACT.CONTRACT_ID) or exists\n"
      + "        (select 1\n"
      + "           from contractcomponentgrmsettings gs\n"
      + "          where gs.contract_id = CONTRACT.CONTRACT_ID) or exists\n"
      + "        (select 1\n"
      + "           from contractcomponentbilling b\n"
      + "          where b.contract_id = CONTRACT.CONTRACT_ID) or exists\n"
      + "        (select 1\n"
      + "           from contractcomponentpayment p\n"
      + "          where p.contract_id = CONTRACT.CONTRACT_ID) or exists\n"
      + "        (select 1\n"
      + "           from contractcomponentmisc m\n"
      + "          where m.contract_id = CONTRACT.CONTRACT_ID) or exists\n"
      + "        (select 1\n"
      + "           from contractcomponentbgprotection bg\n"
      + "          where bg.contract_id = CONTRACT.CONTRACT_ID) or exists\n"
      + "        (select 1\n"
      + "           from contractbillingcomments bc\n"
      + "          where bc.contract_id = CONTRACT.CONTRACT_ID)) ";
  }

  /**
   * Placeholders are bound in the order written: every SET column first, then CONTRACT_ID last for
   * the WHERE clause. Insert a new column before "where" and bump the id's parameter index to
   * match.
   */
  private static String getSQLUpdate() {
    return
    "update CONTRACT "
    + "set CODE = ?, DESCRIPTION = ?, CONTRACTTYPE_ID = ? , CONTRACTDOCUMENT = ?, "
    + "SALESEMPLOYEE_ID = ?, COMMISIONPAYABLESALES = ?, ACCOUNTMANAGER_ID = ?, "
    + "COMMISIONPAYABLEACCMGR = ?, CUSTOMER_LINK_ID = ?, OWNER = ?, ADDRESS_ID = ?,"
    + " COUNTRY_ID = ?, CVRNUMBER = ?, PHONENUMBER = ?, SIGNDATE = ?, STARTDATE = ?, "
    + "ENDDATE = ?, DURATION = ?, TERMOFNOTICE = ?, TERMINATIONDATE = ?, RENEGOTIATIONDATE = ?, "
    + "WARNPRICEINCREASE = ?, WARNDAYSPRICEINCREASE = ?, AUTEXTENSIONPERIOD = ?, CONTACTPERSON_ID = ?, "
    + "CONTACTPERSONNAME = ?, GAINREASON_ID = ?, GAINCOMPETITOR_ID = ?, LOSTREASON_ID = ?, "
    + "LOSTCOMPETITOR_ID = ?, STARTDATEPRICEINCREASE = ?, UPDATEEVERY = ?, PREVIOUSPRICEINCREASE = ?, "
    + "NEXTSCHEDULEPRICEINCREASE = ?, AGREEDPRICEINDEX_ID = ?, NOTAGREEDPRICEINDEX_ID = ?,"
    + " ALLOWNOTAGREEDPRICELISTS = ?, PURCHASEORDER = ?, PURCHASEORDERVALUE = ?, "
    + "PURCHASEORDEREXPIRATIONDATE = ?, ESTIMATEDWEEKLYSALES = ?, REMARK = ?, SYSTEMUSER_ID = ?, "
    + "TIMESTAMP = ?, STATUS_ID = ?, CATEGORY = ?, MASTERAGREEMENT_ID = ?, CURRENCY_ID = ?, "
    + "EMAIL = ?, TRANSACTIONTYPE_ID = ?,  COMPLIANCYTEMPLATE_ID = ?, GARMENTSCONTRACT = ?, "
    + "ALLOWNONCONTRACTPRODUCTS = ?, USEPRODSIZESURCHARGEPRICING = ?, SALESLEADEMPLOYEE_ID = ?,"
    + " SALESEMPLOYEE2_ID = ? , SALESEMPLOYEE1PERCENTAGE = ?, SALESEMPLOYEE2PERCENTAGE = ?, "
    + "PURCHASEORDERTYPE = ?, ALLOWNONCONTRACTEMBTEMP = ?,  ALLOWNONCONTRACTWEARERFUNC = ?, "
    + "ALLOWNONCONTRACTSPECCHRG = ?, BRANDED = ?, QUANTITYMANAGEMENT = ?, CONTRACTDOCUMENTURL = ?, "
    + "RENEWALDATE = ?  "
    + "where CONTRACT_ID = ? ";
  }

  /**
   * Only the CONTRACT row is removed here. Rows in the contractcomponent tables that point to this
   * contract are not touched by this statement.
   */
  private static String getSQLDelete() {
    return "delete from CONTRACT where CONTRACT_ID = ? ";
  }

  /**
   * "for update" locks the matching row until the surrounding transaction ends. It returns the
   * stored SYSTEMUSER_ID and TIMESTAMP while the row cannot change underneath the caller. Run it
   * inside the same transaction as the following update, or the lock is released before the write.
   * If the id matches no row, it yields an empty result.
   */
  private static String getLockAndGetUpdateInfo() {
    return
      "select SYSTEMUSER_ID, TIMESTAMP from CONTRACT where CONTRACT_ID = ? for update ";
  }
}
