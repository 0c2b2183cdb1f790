package obvatia.dal.contract;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.IContractBgProtectionGroupFields;
import obvatia.bl.contract.IContractBillingGroupFields;
import obvatia.bl.contract.IContractLogisticsGroupFields;
import obvatia.bl.contract.IContractMiscellaneousGroupFields;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOProductAttributeCompliancyStatus;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access for contract products. It reads product compliancy against the customer's product
 * list, and looks up a product's contract, its contract category and its release flag.
 */
@Repository
public class PDContractProduct extends PersistenceDelegate<ContractProduct> {

  /**
   * Builds one status row per contract product in the miscellaneous attribute group (13). Each
   * attribute column holds "plpcValue/contractValue", and the status records which attributes
   * differ. Errors go to ExceptionHandlerServer, and whatever rows were already read are returned.
   */
  public List<DTOProductCompliancyStatus> getProductMiscellaneousCompliancyStatus(
      long contractID,
      long customerID) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<DTOProductCompliancyStatus> list = new ArrayList<>();

    try {
      // The max(DECODE(...)) columns pivot the attribute rows into one column per attribute name.
      // Only the row whose INTERNALNAME matches yields a value, and the group by collapses the
      // rest. The aliases must match the labels known to IContractMiscellaneousGroupFields,
      // because the column name is used as the lookup key.
      String sqlStatement =
          getProductCompliancyStatusSelectFields() +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'txtCode',\n" +
              "                    PLPC.CUSTOMCODE || '/' || CPM.CUSTOMCODE, '')) txtCode,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'txtDescription',\n" +
              "                    PLPC.CUSTOMDESCRIPTION || '/' || CPM.CUSTOMDESCRIPTION, '')) txtDescription,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'dfEANNumber',\n" +
              "                    nvl(PLPC.EANNUMBER, 0) || '/' || nvl(CPM.EANNUMBER, 0), '')) dfEANNumber,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'txtNANNumber',\n" +
              "                    nvl(PLPC.NANNUMBER, 0) || '/' || nvl(CPM.NANNUMBER, 0), '')) txtNANNumber,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'srfSalesPerson',\n" +
              "                    PLPC.SALESEMPLOYEE_ID || '/' || CPM.SALESEMPLOYEE_ID, '')) srfSalesPerson,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'srfSalesEmployee2',\n" +
              "                    PLPC.SALESEMPLOYEE2_ID || '/' || CPM.SALESEMPLOYEE2_ID, '')) srfSalesEmployee2,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'cbCommissionPayable',\n" +
              "                    PLPC.COMMISSIONPAYABLE || '/' || CPM.COMMISSIONPAYABLE, '')) cbCommissionPayable,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'cmbPurchaseOrderNumber',\n" +
              "                    PLPC.CONTRACTPURCHASEORDER_ID || '/' || CPM.CONTRACTPURCHASEORDER_ID, '')) cmbPurchaseOrderNumber,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'cmbPurchaseOrderLine',\n" +
              "                    PLPC.CONTRACTPURCHASEORDERLINE_ID || '/' || CPM.CONTRACTPURCHASEORDERLINE_ID, '')) cmbPurchaseOrderLine,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'cmbGainReason',\n" +
              "                    PLPC.GAINREASON_ID || '/' || CPM.GAINREASON_ID, '')) cmbGainReason,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'cmbGainCompetitor',\n" +
              "                    PLPC.GAINCOMPETITOR_ID || '/' || CPM.GAINCOMPETITOR_ID, '')) cmbGainCompetitor,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'cmbLostReason',\n" +
              "                    PLPC.LOSTREASON_ID || '/' || CPM.LOSTREASON_ID, '')) cmbLostReason,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'cmbLostCompetitor',\n" +
              "                    PLPC.LOSTCOMPETITOR_ID || '/' || CPM.LOSTCOMPETITOR_ID, '')) cmbLostCompetitor,\n" +
              "         max(DECODE(CA.INTERNALNAME,\n" +
              "                    'txtRemark',\n" +
              "                    PLPC.REMARK || '/' || CPM.REMARK, '')) txtRemark" +
              "      from CONTRACTCUSTOMER          CC,\n" +
              "         COMPLIANCYGROUPATTRIBUTES CGA,\n" +
              "         CONTRACTATTRIBUTE         CA,\n" +
              "         CONTRACTPRODUCT           CP\n" +
              "    left outer join CONTRACTPRODUCTMISCELLANEOUS CPM\n" +
              "      on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID,\n" +
              "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n" +
              "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
              "     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n" +
              "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" +
              "     and CP.CONTRACT_ID = CC.CONTRACT_ID\n" +
              "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
              "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
              "     and PLPC.DATEINACTIVE >= ?\n" +
              "     and CA.GROUPNUMBER = ?\n" +
              "     and CC.CONTRACT_ID = ?\n" +
              "     and CC.CUSTOMER_LINK_ID = ?\n" +
              "   group by CP.CONTRACTPRODUCT_ID, \n" +
              "            CP.PRODUCT_ID,\n" +
              "            CP.SIZEDEFINITION_ID,\n" +
              "            CP.FINISHINGMETHOD_ID,\n" +
              "            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
              "            PLPC.DATEACTIVE,\n" +
              "            PLPC.DATEINACTIVE,\n" +
              "            PLPC.SYSTEMUSER_ID,\n" +
              "            PLPC.TIMESTAMP,\n" +
              "            CP.STARTDATE,\n" +
              "            CP.ENDDATE,\n" +
              "            CP.SYSTEMUSER_ID,\n" +
              "            CP.TIMESTAMP ";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;

      // The first three placeholders come before the date, so the select-field prefix must hold
      // exactly three language placeholders. Adding one there shifts every later binding.
      long languageID = getSession().getCurrentLanguage().getID();
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      // Only product list entries with DATEINACTIVE on or after today are included.
      stmt.setDate(index++, Date.valueOf(LocalDate.now()));
      // Must match the groupNumber passed to processProductAttributesCompliancyStatus, or the
      // labels come from the wrong field group.
      stmt.setInt(index++, 13);
      stmt.setLong(index++, contractID);
      stmt.setLong(index++, customerID);

      rs = stmt.executeQuery();

      while (rs.next()) {
        // These reads follow the column order of the select-field prefix: IDs first, then codes
        // and descriptions. The other query in this class uses a different order.
        index = 1;

        DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
        dto.setContractProductID(rs.getLong(index++));
        dto.setProductID(rs.getLong(index++));
        dto.setSizeID(rs.getLong(index++));
        dto.setFmID(rs.getLong(index++));

        dto.setProductCode(rs.getString(index++));
        dto.setProductDescription(rs.getString(index++));
        dto.setSizeCode(rs.getString(index++));
        dto.setSizeDescription(rs.getString(index++));
        dto.setFmCode(rs.getString(index++));
        dto.setFmDescription(rs.getString(index++));
        dto.setID(rs.getLong(index++));
        dto.setPlpcStartDate(rs.getDate(index++));
        dto.setPlpcEndDate(rs.getDate(index++));
        dto.setPlpcSystemUser(rs.getLong(index++));
        dto.setPlpcTimestamp(rs.getTimestamp(index++));
        dto.setContractProductStartDate(rs.getDate(index++));
        dto.setContractProductEndDate(rs.getDate(index++));
        dto.setSystemUserID(rs.getLong(index++));
        dto.setTimestamp(rs.getTimestamp(index++));

        // Each entry is appended with a leading comma. The substring below drops that first comma,
        // so ",A,B" becomes "A,B".
        StringBuilder nonCompliantAttributes = new StringBuilder("");
        processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 13);

        dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ?
            nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());

        list.add(dto);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return list;
  }

  /**
   * Walks every column from index to the last one, treating each as an attribute pair. Any column
   * added after the pivot columns would be read as an attribute too.
   */
  private void processProductAttributesCompliancyStatus(
      ResultSet rs,
      int index,
      DTOProductCompliancyStatus dto,
      StringBuilder nonCompliantAttributes,
      int groupNumber) throws SQLException {

    // The index passed in must point at the first attribute column. Every column before it is
    // skipped.
    for (; index <= rs.getMetaData().getColumnCount(); index++) {
      String attributeValues = rs.getString(index);
      String attributeName = rs.getMetaData().getColumnName(index);
      String attributeDescription = "";

      switch (groupNumber) {
        case 10: // Group Billing
          // The label lookup uses the full field name, while the column is reported under an
          // upper-case full name. Presumably the column alias itself is shorter.
          if ("cbInvoiceFreqRelatedRentPrice".equalsIgnoreCase(attributeName)) {
            attributeName = "CBINVOICEFREQUENCYRELATEDRENTPRICE";
            attributeDescription = IContractBillingGroupFields
                .getFieldLabel("cbInvoiceFrequencyRelatedRentPrice");
          } else {
            attributeDescription = IContractBillingGroupFields
                .getFieldLabel(attributeName);
          }

          break;
        case 12: // Group Logistics
          attributeDescription = IContractLogisticsGroupFields
              .getFieldLabel(attributeName);
          break;
        case 13: // Group Miscellaneous
          attributeDescription = IContractMiscellaneousGroupFields
              .getFieldLabel(attributeName);
          break;
        case 14: // Group BG Protection
          attributeDescription = IContractBgProtectionGroupFields
              .getFieldLabel(attributeName);
          break;
      }

      // A null or empty value means this attribute did not apply to the row, so no entry is added.
      if (attributeValues != null && !"".equals(attributeValues)) {
        // String.split drops trailing empty strings. "ABC/" gives ["ABC"], so the contract value
        // is "" and the attribute counts as compliant. "/" alone gives an empty array, so both
        // values become "". With "0/5", the plpc value is "0" and the contract value is "5", which
        // is flagged non-compliant.
        String[] values = attributeValues.split("/");
        String plpcValue = values.length == 0 ? "" : values[0];
        String contractValue = values.length <= 1 ? "" : values[1];

        DTOProductAttributeCompliancyStatus attributeCompliancyStatus =
            new DTOProductAttributeCompliancyStatus();
        attributeCompliancyStatus.setAttribute(attributeName);
        attributeCompliancyStatus.setAttributeDescription(attributeDescription);
        attributeCompliancyStatus.setPlpcValue(plpcValue);
        attributeCompliancyStatus.setContractValue(contractValue);

        dto.getAttributes()
            .add(attributeCompliancyStatus);

        // An empty contract value means the contract sets no requirement, so any plpc value is
        // accepted.
        if (!contractValue.isEmpty() && !plpcValue.equals(contractValue)) {
          nonCompliantAttributes.append("," + attributeDescription);
          // This only ever clears the compliant flag. Its starting value is whatever
          // DTOProductCompliancyStatus sets.
          dto.setCompliant(false);
        }
      }
    }
  }

  /**
   * Returns true when plpcValue is one of the comma-separated contract values, or when
   * contractValue is exactly "". For example, "B" is found in "A,B,C". A null contractValue goes
   * to split and throws a NullPointerException.
   */
  public boolean isSDLValueInContractValueList(String plpcValue,
      String contractValue) {
    if ("".equals(contractValue)) {
      return true;
    }

    // A match must be exact, with no trimming. "A, B" holds " B", which does not equal "B".
    String[] contractValues = contractValue.split(",");
    for (String cv : contractValues) {
      if (cv.equals(plpcValue)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns -1 when no contract product has that ID, or when an exception was handled.
   */
  public long getContractIDForContractProduct(
      long contractProductID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long contractID = -1;

    try {
      String sqlStatement =
          " select CP.CONTRACT_ID" +
              "   from CONTRACTPRODUCT CP" +
              "  where CP.CONTRACTPRODUCT_ID = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractProductID);

      rs = stmt.executeQuery();

      if (rs.next()) {
        contractID = rs.getLong(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return contractID;
  }

  /**
   * Lists the contract's products that are linked to the customer's still-active product list
   * entries, without any attribute comparison. Errors are handled, and the rows read so far are
   * returned.
   */
  public List<DTOProductCompliancyStatus> getAllContractProductsForCompliancyStatus(
      long contractID,
      long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<DTOProductCompliancyStatus> list = new ArrayList<>();

    try {
      String sqlStatement =
          "  select CP.CONTRACTPRODUCT_ID,\n" +
              "         CP.PRODUCT_ID,\n" +
              "         (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\n" +
              "         (select PD.DESCRIPTION from PRODUCT_DESC PD\n" +
              "           where PD.PRODUCT_ID = CP.PRODUCT_ID and PD.LANGUAGE_ID = ?),\n" +
              "         CP.SIZEDEFINITION_ID,\n" +
              "         (select SD.CODE from SIZEDEFINITION SD\n" +
              "           where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\n" +
              "         (select SDD.DESCRIPTION from SIZEDEFINITION_DESC SDD\n" +
              "           where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID and SDD.LANGUAGE_ID = ?),\n" +
              "         CP.FINISHINGMETHOD_ID,\n" +
              "         (select FM.CODE from FINISHINGMETHOD FM\n" +
              "           where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\n" +
              "         (select FMD.DESCRIPTION from FINISHINGMETHOD_DESC FMD\n" +
              "           where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID and FMD.LANGUAGE_ID = ?),\n" +
              "         PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
              "         PLPC.DATEACTIVE,\n" +
              "         PLPC.DATEINACTIVE,\n" +
              "         PLPC.SYSTEMUSER_ID,\n" +
              "         PLPC.TIMESTAMP,\n" +
              "         CP.STARTDATE,\n" +
              "         CP.ENDDATE,\n" +
              "         CP.SYSTEMUSER_ID,\n" +
              "         CP.TIMESTAMP \n" +
              " from CONTRACTPRODUCT CP, PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPPLPC\n" +
              " where  CPPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
              "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
              "   and PLPC.DATEINACTIVE >= ?\n" +
              "   and CP.CONTRACT_ID = ? \n" +
              "   and PLPC.CUSTOMER_ID = ?\n";

      // Binding order follows the placeholders: three language IDs for the description subqueries,
      // then the date, contract and customer.
      stmt = con.prepareStatement(sqlStatement);
      int index = 1;

      long languageID = getSession().getCurrentLanguage().getID();
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      stmt.setLong(index++, languageID);
      // This uses the same cutoff as the miscellaneous query, keeping only entries with
      // DATEINACTIVE on or after today.
      stmt.setDate(index++, Date.valueOf(LocalDate.now()));
      stmt.setLong(index++, contractID);
      stmt.setLong(index++, customerID);

      rs = stmt.executeQuery();

      while (rs.next()) {
        // Here the code and description follow each ID directly, so the read order differs from
        // getProductMiscellaneousCompliancyStatus.
        index = 1;

        DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();

        dto.setContractProductID(rs.getLong(index++));
        dto.setProductID(rs.getLong(index++));
        dto.setProductCode(rs.getString(index++));
        dto.setProductDescription(rs.getString(index++));
        dto.setSizeID(rs.getLong(index++));
        dto.setSizeCode(rs.getString(index++));
        dto.setSizeDescription(rs.getString(index++));
        dto.setFmID(rs.getLong(index++));
        dto.setFmCode(rs.getString(index++));
        dto.setFmDescription(rs.getString(index++));
        dto.setID(rs.getLong(index++));
        dto.setPlpcStartDate(rs.getDate(index++));
        dto.setPlpcEndDate(rs.getDate(index++));
        dto.setPlpcSystemUser(rs.getLong(index++));
        dto.setPlpcTimestamp(rs.getTimestamp(index++));
        dto.setContractProductStartDate(rs.getDate(index++));
        dto.setContractProductEndDate(rs.getDate(index++));
        dto.setSystemUserID(rs.getLong(index++));
        dto.setTimestamp(rs.getTimestamp(index++));

        list.add(dto);

      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return list;
  }

  /**
   * Returns -1 when the contract product is not found, or after a handled SQLException. Other
   * exception types are not caught here.
   */
  public int getContractCategory(long contractProductID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
          " select C.CATEGORY" +
              "  from CONTRACT C, CONTRACTPRODUCT CP" +
              "  where C.CONTRACT_ID = CP.CONTRACT_ID" +
              "  and CP.CONTRACTPRODUCT_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractProductID);

      rs = stmt.executeQuery();

      if (!rs.next()) {
        return -1;
      } else {
        return rs.getInt(1);
      }

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return -1;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }


  /**
   * A product counts as released only when RELEASED is exactly "Y". Any other value, NULL, a
   * missing row or a handled SQLException all give false.
   */
  public boolean isReleased(long contractProductID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =
          " select CP.RELEASED" +
              "  from CONTRACTPRODUCT CP" +
              "  where CP.CONTRACTPRODUCT_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, contractProductID);

      rs = stmt.executeQuery();

      if (!rs.next()) {
        return false;
      } else {
        return "Y".equals(rs.getString(1));
      }

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return false;
    } finally {
      DbUtils.close(rs, stmt);
    }

  }

}
