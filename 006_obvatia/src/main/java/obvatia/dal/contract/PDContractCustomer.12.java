package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractDeliveryFrequencyCompliancy;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Repository for contract customer rows. Every method takes its connection from the current
 * Transaction and closes only its own statement and result set, never the connection.
 */
@Repository
public class PDContractCustomer extends PDPOChild<ContractCustomer> {

    private PDContract pdContract;

    /**
     * Returns true if at least one active customer on the contract, still within its contract end
     * date, has no emblem template yet for the given contract emblem template. For a branded
     * contract, only customers whose brand is linked to that template count.
     */
    public boolean existAvailableContractCustomersForAddingEmblemTemplate(long contractID, long contractEmblemTemplateID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // This is read before the SQL is built, because it decides whether the brand joins are
        // added. The brand joins add one extra leading placeholder.
        boolean isContractBranded = pdContract.isContractBranded(contractID);
        java.sql.Date currentDate = Date.valueOf(LocalDate.now());

        try {
            // The fragment starts at "from", so any select list can be put in front of it.
            String sqlStatement = "select 1 " +
                    getPartialSQLForAddEmblemTemplateToCust(isContractBranded);

            // Only get the first contract customer
            sqlStatement += " and rownum < 2";

            // Binding order follows the placeholders: the template id for the brand join (branded
            // only), then the contract id, today for CC.ENDDATE, today for C.DATEINACTIVE, and
            // finally the template id in the not-exists subquery.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            if (isContractBranded) {
                stmt.setLong(index++, contractEmblemTemplateID);
            }

            stmt.setLong(index++, contractID);
            stmt.setDate(index++, currentDate);
            stmt.setDate(index++, currentDate);

            // This is the last placeholder, so the index is not advanced.
            stmt.setLong(index, contractEmblemTemplateID);

            rs = stmt.executeQuery();

            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is reached only if the exception handler returns instead of throwing. No customer
        // is then reported as available.
        return false;
    }

    /**
     * Builds the shared "from ... where" part, ending inside the where clause so callers can
     * append more conditions. The brand joins are ANSI joins, while CUSTOMER is added with a comma
     * join. The customer must be active, with a DATEINACTIVE and contract ENDDATE after the bound
     * date. The not-exists excludes customers that already own an emblem template under this
     * contract template.
     */
    private String getPartialSQLForAddEmblemTemplateToCust(boolean isContractBranded) {
        String sqlStatement = "  from CONTRACTCUSTOMER CC\n";

        if (isContractBranded) {
            sqlStatement +=
                "  join CONTRACTCUSTOMERBRAND CCB\n" +
                "    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
                "  join CONTRACTEMBTEMPBRAND CETB\n" +
                "    on CETB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID and CETB.CONTRACTEMBTEMP_ID = ?\n";
        }
        sqlStatement +=
                ", CUSTOMER C" +
                " where" +
                " CC.CONTRACT_ID = ?\n" +
                "   and CC.ENDDATE > ?\n" +
                "   and C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID" +
                "    and C.DATEINACTIVE > ?" +
                "    and C.ACTIVE = 'Y'" +
                "    and not exists\n" +
                " (select 1\n" +
                "          from CONTRACTEMBTEMPCUST CETC,\n" +
                "               CONTRACTEMBTEMP     CET,\n" +
                "               EMBLEMTEMPLATE      ET\n" +
                "         where CETC.CONTRACTEMBTEMP_ID = CET.CONTRACTEMBTEMP_ID\n" +
                "           and CETC.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID\n" +
                "           and CET.CONTRACTEMBTEMP_ID = ?\n" +
                "           and ET.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)\n";

        return sqlStatement;
    }

    /**
     * Moves the end date of every contract customer whose end date still equals the contract's
     * current end date to newEndDate. Customers with a different end date, and customers in
     * excludedCustomers, keep theirs. A null or empty exclusion list excludes nobody.
     */
    public void changeEndDateOnReactivatedContract(Contract contract, long newEndDate, List<Long> excludedCustomers)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
                "update CONTRACTCUSTOMER CC\r\n" +
                "   set CC.ENDDATE = ?, \r\n" +
                "   CC.SYSTEMUSER_ID = ?, \r\n" +
                "   CC.TIMESTAMP = ?\r\n" +
                " where CC.ENDDATE = ?\r\n" +
                "   and CC.CONTRACT_ID = ?\r\n";

            // The NOT IN list is split into groups of at most 999 ids, which stays under Oracle's
            // limit of 1000 expressions per IN list. With 2500 exclusions the condition holds
            // three groups, but one placeholder is still bound per id.
            if (excludedCustomers != null && !excludedCustomers.isEmpty()) {
                sqlStatement +=
                    " AND " + prepareConditionsForSqlNotInSplitted("CC.CUSTOMER_LINK_ID", excludedCustomers.size(), 999);
            }

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(newEndDate));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            // This must be the contract's end date as it is before the change, since it selects
            // which rows to move.
            stmt.setDate(index++, contract.getEndDate());
            stmt.setLong(index++, contract.getID());
            // The ids are bound after the five fixed parameters, in list order, to match the
            // generated placeholders.
            if (excludedCustomers != null && !excludedCustomers.isEmpty()) {
                for (Long customerID : excludedCustomers) {
                    stmt.setLong(index++, customerID.longValue());
                }
            }

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Checks, per customer and contract product, whether the customer price list's service and
     * loss charge percentages match the contract product pricing. It returns one row per matching
     * customer and product pair, so a customer can appear more than once.
     */
    public List<DTOCustomerContractCompliancy> getCustomerContractProductPricingCompliancy(long contractID) 
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCustomerContractCompliancy> list = new ArrayList<>();

        try {
            // Each DECODE yields 1 when the contract percentage is null or equals the customer
            // percentage, and 0 otherwise. The sum is 2 only when both charges comply, for example
            // 1 + 1 = 2, but 1 + 0 = 1 is not compliant.
            String sqlStatement =
                " select CC.CUSTOMER_LINK_ID, \n" +
                "                 (select C.CUSTOMERNUMBER \n" +
                "                    from CUSTOMER C \n" +
                "                   where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" +
                "                 (select C.NAME \n" +
                "                    from CUSTOMER C \n" +
                "                   where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" +
                "                  DECODE(CPP.SRCHARGEPERCENTAGE, null, 1, PLCCP.SRCHARGEPERCENTAGE, 1, 0) + DECODE(CPP.LOSSCHARGEPERCENTAGE, null, 1, PLCCP.LOSSCHARGEPERCENTAGE, 1, 0)\n" +
                "            from CONTRACTCUSTOMER          CC,               \n" +
                "                 CONTRACTPRODUCT           CP \n" +
                "            left outer join CONTRACTPRODUCTPRICING CPP \n" +
                "              on CP.CONTRACTPRODUCT_ID = CPP.CONTRACTPRODUCT_ID, \n" +
                "           CONTRACTPRODUCTPLPC CPLPC, PRODUCTLISTPERCUSTOMER PLPC  \n" +
                "           left outer join PLPCCHARGEPERCENTAGE PLCCP on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLCCP.PRODUCTLISTPERCUSTOMER_ID \n" +
                "           where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID            \n" +
                "             and CP.CONTRACT_ID = CC.CONTRACT_ID \n" +
                "             and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" +
                "             and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" +
                "             and CC.CONTRACT_ID = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index, contractID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
                index = 1;
                dto.setID(rs.getLong(index++));
                dto.setNumber(rs.getLong(index++));
                dto.setName(rs.getString(index++));
                // The fourth column is the DECODE sum; only 2 means both percentages comply.
                dto.setPricingGroup(rs.getInt(index) == 2);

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
     * Same check as the contract-wide version, but for one contract product. It counts only
     * customer price lists and contract customers valid today.
     */
    public List<DTOCustomerContractCompliancy> getCustomerPricingCompliancyForContractProduct(long contractProductID) 
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCustomerContractCompliancy> list = new ArrayList<>();

        try {
            // Percentages are truncated to 4 decimals before comparing, so 0.12341 and 0.12349
            // both become 0.1234 and count as equal.
            String sqlStatement =
                " select CC.CUSTOMER_LINK_ID, " + 
                "      (select C.CUSTOMERNUMBER " + 
                "         from CUSTOMER C " + 
                "        where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
                "      (select C.NAME " + 
                "         from CUSTOMER C " + 
                "        where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, " + 
                "      DECODE(TRUNC(CPP.SRCHARGEPERCENTAGE, 4), null, 1, TRUNC(PLCCP.SRCHARGEPERCENTAGE, 4), 1, 0) + " + 
                "       DECODE(TRUNC(CPP.LOSSCHARGEPERCENTAGE, 4), null, 1, TRUNC(PLCCP.LOSSCHARGEPERCENTAGE, 4), 1, 0) " + 
                " from CONTRACTCUSTOMER CC, CONTRACTPRODUCT CP " +
                " left outer join CONTRACTPRODUCTPRICING CPP " +
            "   on CP.CONTRACTPRODUCT_ID = CPP.CONTRACTPRODUCT_ID, CONTRACTPRODUCTPLPC CPLPC, PRODUCTLISTPERCUSTOMER PLPC " +
            " left outer join PLPCCHARGEPERCENTAGE PLCCP on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLCCP.PRODUCTLISTPERCUSTOMER_ID " +
            "where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " +
            "  and CP.CONTRACT_ID = CC.CONTRACT_ID " +
            "  and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
            "  and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
            "  and PLPC.DATEACTIVE <= ? " +
            "  and PLPC.DATEINACTIVE > ? " +
            "  and CC.STARTDATE <= ? " +
            "  and CC.ENDDATE > ? " +
            "  and CP.CONTRACTPRODUCT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The four dates fill, in order, PLPC.DATEACTIVE, PLPC.DATEINACTIVE, CC.STARTDATE and
            // CC.ENDDATE, all with today. The product id comes last.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index, contractProductID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
                int i = 1;
                dto.setID(rs.getLong(i++));
                dto.setNumber(rs.getLong(i++));
                dto.setName(rs.getString(i++));
                dto.setPricingGroup(rs.getInt(i) == 2);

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
     * Returns true if at least one active, unexpired customer on the contract does not yet have
     * the given special charge under this contract.
     */
    public boolean existAvailableContractCustomersForAddingSpecialCharge(long contractID, long specialChargeID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        java.sql.Date currentDate = Date.valueOf(LocalDate.now());

        try {
            // Both flags are true, so the "not exists" subquery is added. Its two extra
            // parameters, the contract id and the special charge id, come after the three base
            // ones.
            String sqlStatement = "select 1" +
            getSqlStmtExistsContractCustomerSpecialCharge(true, true); // not exists

            // Only get the first contract customer
            sqlStatement += "  and rownum < 2";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, contractID);
            stmt.setDate(index++, currentDate);
            stmt.setDate(index++, currentDate);
            stmt.setLong(index++, contractID);
            stmt.setLong(index, specialChargeID);

            rs = stmt.executeQuery();

            return rs.next();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Builds the "from ... where" part over the contract's active, unexpired customers, ending
     * inside the where clause. When checkExists is false, no subquery is added and only three
     * placeholders remain. When it is true, notExists chooses between "not exists" and "exists",
     * and two more placeholders follow.
     */
    private static String getSqlStmtExistsContractCustomerSpecialCharge(boolean checkExists, boolean notExists) {
        String result = 
          "  from CONTRACTCUSTOMER cc " +
          "             join CUSTOMER C on C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " +
          "            where CC.CONTRACT_ID = ? " +
          "              and CC.ENDDATE > ? " +    
          "   \t\t\t\t\t\tand C.DATEINACTIVE > ? " +    
          "   \t\t\t\t\t\tand C.ACTIVE = 'Y' ";
        if (checkExists)
          result += "             and " + (notExists ? "not" : "") + " exists ( " +
                  "                  select 1 " +
                  "                    from CONTRACTSPECIALCHARGECUST CSCC " +
                  "                         join CONTRACTSPECIALCHARGE CSC on CSC.CONTRACT_ID = CSCC.CONTRACT_ID and CSC.SPECIALCHARGE_ID = CSCC.SPECIALCHARGE_ID " +
                  "                          join CUSTOMERSPECIALCHARGE CUSC on CUSC.CUSTOMER_ID = CSCC.CUSTOMER_ID and CUSC.SPECIALCHARGE_ID = CSCC.SPECIALCHARGE_ID " +
                  "                    where CSCC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " +
                  "                     and CSCC.CONTRACT_ID = ? " +
                  "                     and CSCC.SPECIALCHARGE_ID = ?)";
        return result;
    }

    /**
     * When selectedAll is true, it returns every active, unexpired contract customer. Otherwise it
     * returns only those that already have the given special charge under this contract. Results
     * are ordered by customer number.
     */
    public List<ContractCustomer> getAvailableContractCustomersForAddingOrRemovingSpecialCharges(
      boolean selectedAll, long contractID, long contractSpecialChargeID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ContractCustomer> contractCustomers = new ArrayList<>();

        java.sql.Date currentDate = Date.valueOf(LocalDate.now());

        try {
            String sqlStatement =
               "select CC.CONTRACTCUSTOMER_ID, " +
               "                        CC.CUSTOMER_LINK_ID, " +
               "                        C.CUSTOMERNUMBER, " +
               "                        C.NAME, " +
               "                        CC.ENDDATE, " +
               "                        CC.STARTDATE" +
               getSqlStmtExistsContractCustomerSpecialCharge(!selectedAll, false); // exists check only when not all are selected
            sqlStatement += " order by CUSTOMERNUMBER";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, contractID); 
            stmt.setDate(index++, currentDate);
            stmt.setDate(index++, currentDate);
            // The subquery parameters are bound only when the exists check was included, or the
            // statement's placeholder count would not match.
            if (!selectedAll) {
              stmt.setLong(index++, contractID);
              stmt.setLong(index, contractSpecialChargeID);
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
              index = 1;
              ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
              cc.setCustomer(new Customer(rs.getLong(index++)));
              cc.getCustomer().setNumber(rs.getLong(index++));
              cc.getCustomer().setName(rs.getString(index++));
              cc.setEndDateCustomerContract(rs.getDate(index++));
              cc.setStartDateCustomerContract(rs.getDate(index));
              contractCustomers.add(cc);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomers;
      }

    /**
     * Returns one row per customer of the contract, with a flag telling whether every price list
     * line for its contract products uses an allowed delivery frequency.
     */
    public List<DTOCustomerContractCompliancy> getCustomerContractProductDeliveryFrequencyCompliancy(long contractID) 
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCustomerContractCompliancy> list = new ArrayList<>();

        try {
            String sqlStatement =
            "select CC.CUSTOMER_LINK_ID, " +
            "       (select C.CUSTOMERNUMBER " + 
            "          from CUSTOMER C " + 
            "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
            "       (select C.NAME " + 
            "          from CUSTOMER C " + 
            "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, " + 
            "       sum(case " + 
            "             when exists " + 
            "              (select 1 " + 
            "                     from DELIVERYSCHEME DS, CONTRACTPRODUCTDELFREQ CPDF " + 
            "                    where DS.FREQUENCY = CPDF.DELIVERYFREQUENCY " + 
            "                      and CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID " + 
            "                      and DS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID) then " + 
            "              1 " + 
            "             when not exists " + 
            "              (select 1 " + 
            "                     from CONTRACTPRODUCTDELFREQ CPDF " + 
            "                    where CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID) then " + 
            "              1 " + 
            "             when SDL.DELIVERYSCHEME_ID is null then " + 
            "              1 " + 
            "             else " + 
            "              0 " + 
            "           end) COMPLIANT, " + 
            "       sum(1) " +
  
            "  from CONTRACTCUSTOMER CC " +
            "  left join COMPLIANCYGROUPATTRIBUTES CGA " +
            "    on CGA.CONTRACT_ID = CC.CONTRACT_ID " +
            "  left join CONTRACTATTRIBUTE CA " +
            "    on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID " +
            "   and CA.GROUPNUMBER = ?, " +
  
            " CONTRACTPRODUCT CP, " +
            " PRODUCTLISTPERCUSTOMER PLPC, " +
            " CONTRACTPRODUCTPLPC CPLPC " +
            "  left join STANDARDDELIVERYLINE SDL " +
            "    on CPLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID " +
            "   and SDL.DATEINACTIVE >= ? " +
  
            " where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " +
            "   and CP.CONTRACT_ID = CC.CONTRACT_ID " +
            "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
            "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
            "   and CP.CONTRACT_ID = ? " +
            " group by CC.CUSTOMER_LINK_ID ";

            stmt = con.prepareStatement(sqlStatement);
            // Binding order is CA.GROUPNUMBER, SDL.DATEINACTIVE, and then the contract id.
            int index = 1;
            // compliancy group number
            stmt.setInt(index++, 18);  
            stmt.setDate(index++, Date.valueOf(LocalDate.now())); 
            stmt.setLong(index, contractID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
                int idx = 1;
                dto.setID(rs.getLong(idx++));
                dto.setNumber(rs.getLong(idx++));
                dto.setName(rs.getString(idx++));
                int sumCGA = rs.getInt(idx++);
                int countCA = rs.getInt(idx++);
                // The customer is flagged compliant when every counted line complied or no line
                // was counted.
                dto.setDeliveryFrequencyGroup(sumCGA == countCA || countCA == 0);

                list.add(dto);
            }
            return list;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is reached only if the exception handler returns instead of throwing. An empty list
        // is returned rather than any rows read before the failure.
        return new ArrayList<>();
    }

    /**
     * Lists, for one contract product, each customer's standard delivery lines with their delivery
     * scheme, season and compliance flag.
     */
    public List<DTOCustomerContractCompliancy> getCustomerDeliveryFrequencyForContractProduct(long contractProductID) 
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCustomerContractCompliancy> list = new ArrayList<>();

        try {
            String sqlStatement = getCustomerDeliveryFrequencyForContractProductQuery();
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Parameter order must match the placeholders of the query text: the current session
            // language id, the contract product id, and then today.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID()); 
            stmt.setLong(index++, contractProductID);
            stmt.setDate(index, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
                long customerID = rs.getLong(index++);
                dto.setNumber(rs.getLong(index++));
                dto.setName(rs.getString(index++));
                dto.setEndDateCustomerContract(rs.getDate(index++));
                DTOContractDeliveryFrequencyCompliancy dtoContractDeliveryFrequencyCompliancy = new DTOContractDeliveryFrequencyCompliancy(contractProductID);

                dtoContractDeliveryFrequencyCompliancy.setCustomerID(customerID);

                dtoContractDeliveryFrequencyCompliancy.setConsumptionPointNumber(rs.getLong(index++));
                dtoContractDeliveryFrequencyCompliancy.setConsumptionPointDesc(rs.getString(index++));
                dtoContractDeliveryFrequencyCompliancy.setDeliverySchemeCode(rs.getString(index++));
                dtoContractDeliveryFrequencyCompliancy.setDeliverySchemeDesc(rs.getString(index++));
                dtoContractDeliveryFrequencyCompliancy.setSeasonCode(rs.getString(index++));
   
                dtoContractDeliveryFrequencyCompliancy.setStandardDeliveryLineID(rs.getLong(index++));
                // Only the exact value "Y" marks the line compliant; null or any other value is
                // false.
                dtoContractDeliveryFrequencyCompliancy.setCompliant("Y".equals(rs.getString(index++)));
                dto.setDeliveryFrequencyCompliancy(dtoContractDeliveryFrequencyCompliancy);
                // The DTO id is the standard delivery line id, not the customer id, so a customer
                // with several lines gives several entries with distinct ids.
                dto.setID(dtoContractDeliveryFrequencyCompliancy.getStandardDeliveryLineID());
                list.add(dto);
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

}
