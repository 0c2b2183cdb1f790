package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.plant.DTOEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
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

@Repository
public class PDContract extends PersistenceDelegate<Contract> {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Given a PLPC_ID, this function returns the contract description for the product.
     *
     * @param plpcID
     * @return The contract description for that contract product.
     */
    public String getContractDescriptionFromProductPLPC_ID(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT c.description\n" +
                "  FROM contractproductplpc cpplpc, contractproduct cp, contract c\n" +
                " WHERE cpplpc.contractproduct_id = cp.contractproduct_id\n" +
                "   AND cp.contract_id = c.contract_id\n" +
                "   AND cpplpc.productlistpercustomer_id = ?\n"; // 1

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plpcID);

            rs = stmt.executeQuery();
            // Returns an empty string both when no contract is linked and after a handled SQL
            // error, so callers cannot tell those apart.
            if (rs.next())
                return rs.getString(1);
            else
                return "";
        } catch (SQLException sqe) {
          ExceptionHandlerServer.handle(sqe);
            return "";
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets a List<Boolean> for the 3 fields on Contract Adjustment.
     * <p>
     * First boolean will tell if the A field is editable.
     * Second boolean will tell if the B field is editable.
     * Third boolean will tell if the Insurance field can be edited.  (True if not disabled because of a module)
     * <p>
     * This is for the Contract contract adjustment.
     *
     * @param contract_ID
     * @return The al with 3 booleans.
     */
    public ArrayList<Boolean> getEditableValuesFromContractForContractAdjustmentOnRouteCheckIn(long contract_ID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Boolean> al = new ArrayList<>();

        try {
            // Selecting from dual with every join as a LEFT OUTER JOIN always yields exactly one
            // row, even when no rule row exists for the id; missing rules come back as NULL and so
            // read as editable.
            String sql = "SELECT cpb.compliancyrulepricing, \n" +
                "                 cpd.compliancyrule, \n" +
                "                 cpp.compliancyrule, \n" +
                "                 cpi.compliancyrule \n" +
                "            FROM dual \n" +
                "            LEFT OUTER JOIN contractproductbilling cpb \n" +
                "              on cpb.contractproduct_id = ? \n" +
                "            LEFT OUTER JOIN contractproductorderdelivery cpd \n" +
                "              on cpd.contractproduct_id = ? \n" +
                "            LEFT OUTER JOIN contractproductimagecare cpi \n" +
                "              on cpi.contractproduct_id = ?\n" +
                "            LEFT OUTER JOIN Contractproductbgprotection cpp \n" +
                "              on cpp.contractproduct_id = ? "; // 4 params...

            stmt = con.prepareStatement(sql);
            // The same id binds all four placeholders, one per joined table; it is matched against
            // contractproduct_id columns, so callers must pass a contract product id here.
            stmt.setLong(1, contract_ID);
            stmt.setLong(2, contract_ID);
            stmt.setLong(3, contract_ID);
            stmt.setLong(4, contract_ID);

            rs = stmt.executeQuery();
            // When the query returns no row the list stays empty, so callers must not assume three
            // entries.
            if (rs.next()) {
                // Column 1 is the billing pricing rule and column 2 the order delivery rule; a
                // value of 2 locks the field.
                al.add(rs.getInt(1) != 2);
                al.add(rs.getInt(2) != 2);
                // Column order must stay billing, delivery, bgprotection (3), imagecare (4); the
                // insurance helper reads columns 3 and 4 by position.
                al.add(getInsuranceEditableValueFromResultSet(rs));
            }
            return al;
        } catch (SQLException sqe) {
            // On SQL failure the handler is called and whatever was collected so far is returned,
            // which may be an empty or partial list.
            ExceptionHandlerServer.handle(sqe);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets a List<Boolean> for the 3 fields on Contract Adjustment.
     * <p>
     * First boolean will tell if the A field is editable.
     * Second boolean will tell if the B field is editable.
     * Third boolean will tell if the Insurance field can be edited.  (True if not disabled because of a module)
     * <p>
     * This is for the PLPC contract adjustment.
     *
     * @param plpc_id
     * @return The al with 3 booleans.
     */
    public ArrayList<Boolean> getEditableValuesFromPLPCForContractAdjustmentOnRouteCheckIn(long plpc_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Boolean> al = new ArrayList<>();

        try {
            // Unlike the contract variant, this query has FROM contractproductplpc, so an unlinked
            // PLPC returns no row and an empty list.
            String sql = "SELECT cpb.compliancyrulepricing,\n" +
                "       cpd.compliancyrule,\n" +
                "       cpp.compliancyrule,\n" +
                "       cpi.compliancyrule\n" +
                "  FROM contractproductplpc        cp\n" +
                "  LEFT OUTER JOIN contractproductbilling cpb\n" +
                "    ON cpb.contractproduct_id = cp.contractproduct_id\n" +
                "  LEFT OUTER JOIN contractproductorderdelivery cpd\n" +
                "    ON cpd.contractproduct_id = cp.contractproduct_id\n" +
                "  LEFT OUTER JOIN Contractproductimagecare cpi\n" +
                "    ON cpi.contractproduct_id = cp.contractproduct_id\n" +
                "  LEFT OUTER JOIN Contractproductbgprotection cpp\n" +
                "    ON cpp.contractproduct_id = cp.contractproduct_id\n" +
                "WHERE cp.productlistpercustomer_id = ?\n"; // 1 param...

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plpc_id);

            rs = stmt.executeQuery();
            // Only the first matching contract product row is used; if the PLPC is linked to
            // several, which one is read depends on the database row order.
            if (rs.next()) {
                al.add(rs.getInt(1) != 2);
                al.add(rs.getInt(2) != 2);
                al.add(getInsuranceEditableValueFromResultSet(rs));
            }
            return al;
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Gets a List<Boolean> for the 3 fields on Contract Adjustment.
     * <p>
     * First boolean will tell if the A field is editable.
     * Second boolean will tell if the B field is editable.
     * Third boolean will tell if the Insurance field can be edited.  (True if not disabled because of a module)
     * <p>
     * This is for the PLDP contract adjustment.
     *
     * @param pldp_id
     * @return The al with 3 booleans.
     */
    public ArrayList<Boolean> getEditableValuesFromPLDPForContractAdjustmentOnRouteCheckIn(long pldp_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Boolean> al = new ArrayList<>();

        try {
            // Resolves the PLDP to its customer product list entry by matching customer, product,
            // size definition and finishing method through distribution point and department, then
            // reads that entry's contract product rules.
            String sql = "SELECT cpb.compliancyrulepricing,\n" +
                "       cpd.compliancyrule,\n" +
                "       cpp.compliancyrule,\n" +
                "       cpi.compliancyrule\n" +
                "  FROM productlistpercustomer     plpc,\n" +
                "       distributionpoint          dp,\n" +
                "       department                 d,\n" +
                "       productlistperdistribpoint pldp,\n" +
                "       contractproductplpc        cp\n" +
                "  LEFT OUTER JOIN contractproductbilling cpb\n" +
                "    ON cpb.contractproduct_id = cp.contractproduct_id\n" +
                "  LEFT OUTER JOIN contractproductorderdelivery cpd\n" +
                "    ON cpd.contractproduct_id = cp.contractproduct_id\n" +
                "  LEFT OUTER JOIN Contractproductimagecare cpi\n" +
                "    ON cpi.contractproduct_id = cp.contractproduct_id\n" +
                "  LEFT OUTER JOIN Contractproductbgprotection cpp\n" +
                "    ON cpp.contractproduct_id = cp.contractproduct_id\n" +
                " WHERE pldp.distributionpoint_id = dp.distributionpoint_id\n" +
                "   AND dp.department_id = d.department_id\n" +
                "   AND d.customer_id = plpc.customer_id\n" +
                "   AND plpc.product_id = pldp.product_id\n" +
                "   AND plpc.sizedefinition_id = pldp.sizedefinition_id\n" +
                "   AND plpc.finishingmethod_id = pldp.finishingmethod_id\n" +
                "   AND cp.productlistpercustomer_id = plpc.productlistpercustomer_id\n" +
                "   AND pldp.productlistperdistribpoint_id = ?\n"; // 1

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, pldp_id);

            rs = stmt.executeQuery();
            // An empty list means no PLPC matched the PLDP's product, size and finishing method
            // for that customer.
            if (rs.next()) {
                al.add(rs.getInt(1) != 2);
                al.add(rs.getInt(2) != 2);
                al.add(getInsuranceEditableValueFromResultSet(rs));
            }
            return al;
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Picks the third (insurance) flag by installed module: IMAGECARE reads column 3, else
     * BUDGETPROTECTION reads column 4, else the billing pricing rule in column 1. A rule value of
     * 2 means not editable; anything else, including SQL NULL (read as 0 by getInt), counts as
     * editable. With both modules installed the IMAGECARE branch is taken first.
     */
    private Boolean getInsuranceEditableValueFromResultSet(ResultSet rs) throws SQLException {
        boolean hasIMAGECARE = false;
        boolean hasBUDGETPROTECTION = false;

        hasIMAGECARE = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
        hasBUDGETPROTECTION = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);

        // The order of these checks decides the result when both modules are present, so
        // reordering them changes which column wins.
        if (hasIMAGECARE)
            return rs.getInt(3) != 2;
        else if (hasBUDGETPROTECTION)
            return rs.getInt(4) != 2;
        else if (!hasIMAGECARE && !hasBUDGETPROTECTION)
            return rs.getInt(1) != 2;
        else {
            // Has both bg & IC
            return rs.getInt(3) != 2 && rs.getInt(4) != 2;
        }
    }

    public boolean isContractAllowNotContractProductsForPLPC(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean allow = false;

        try {
            // True when the customer has any contract row that allows non-contract products, is
            // currently active on both the contract and the customer link dates, is not yet
            // terminated, and has a status code of 20, 30 or 50.
            String sql = "select 1" +
                "    from CONTRACT CO " +
                "\t\tjoin CONTRACTCUSTOMER CC " +
                "ON CC.CONTRACT_ID = CO.CONTRACT_ID " +
                " where CO.ALLOWNONCONTRACTPRODUCTS = ?  " + // 1
                "\t and SYSDATE between CC.STARTDATE and CC.ENDDATE " +
                "    and SYSDATE between CO.STARTDATE and CO.ENDDATE " +
                "    and SYSDATE < CO.TERMINATIONDATE " +
                "    and CO.STATUS_ID in " +
                "\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?, ?)) " + // 2, 3, 4
                "    and CC.CUSTOMER_LINK_ID = ? "; // 5

            stmt = con.prepareStatement(sql);
            // The status codes are bound as strings because S.CODE is compared as text.
            stmt.setString(1, "Y");
            stmt.setString(2, "20");
            stmt.setString(3, "30");
            stmt.setString(4, "50");
            stmt.setLong(5, customerID);

            rs = stmt.executeQuery();
            allow = rs.next();
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return allow;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return allow;
    }

    public boolean customerHasBrandedContract(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            // Same activity rules as the non-contract products check, but only status codes 20 and
            // 30 qualify here.
            String sql = "select 1" +
                "    from CONTRACT CO " +
                "\t\tjoin CONTRACTCUSTOMER CC " +
                "ON CC.CONTRACT_ID = CO.CONTRACT_ID " +
                " where CO.BRANDED = ?  " + // 1
                "\t and SYSDATE between CC.STARTDATE and CC.ENDDATE " +
                "    and SYSDATE between CO.STARTDATE and CO.ENDDATE " +
                "    and SYSDATE < CO.TERMINATIONDATE " +
                "    and CO.STATUS_ID in " +
                "\t\t\t\t\t (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (?, ?)) " + // 2, 3
                "    and CC.CUSTOMER_LINK_ID = ? "; // 4

            stmt = con.prepareStatement(sql);
            stmt.setString(1, "Y");
            stmt.setString(2, "20");
            stmt.setString(3, "30");
            stmt.setLong(4, customerID);

            rs = stmt.executeQuery();
            result = rs.next();
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public int getContractCategory(long contractID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "select C.CATEGORY from CONTRACT C where C.CONTRACT_ID = ?";
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();
            // Returns -1 both when the contract does not exist and after a handled SQL error; a
            // stored NULL category reads as 0.
            if (rs.next())
                return rs.getInt(1);
            return -1;
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ContractDTO getContractMinimalInfo(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = " select CONTRACT.CODE,\n" +
                "          CONTRACT.DESCRIPTION,\n" +
                "          CONTRACT.STARTDATE,\n" +
                "          CONTRACT.ENDDATE,\n" +
                "          CONTRACT.DURATION,\n" +
                "          CONTRACT.RENEGOTIATIONDATE,\n" +
                "          CONTRACT.SYSTEMUSER_ID,\n" +
                "          CONTRACT.TIMESTAMP\n" +
                "     from CONTRACT\n" +
                "    where CONTRACT.CONTRACT_ID = ?";
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // Null means no contract with this id, or a handled SQL error.
            if (!rs.next())
                return null;

            // The index must follow the SELECT column order exactly; adding a column requires
            // inserting its getter at the matching position.
            int index = 1;
            ContractDTO c = new ContractDTO();
            c.setID(id);
            c.setCode(rs.getString(index++));
            c.setDescription(rs.getString(index++));
            c.setStartDate(rs.getDate(index++));
            c.setEndDate(rs.getDate(index++));
            c.setDuration(rs.getShort(index++));
            c.setRenegotiationDate(rs.getDate(index++));
            // A NULL SYSTEMUSER_ID or DURATION comes back as 0 from the primitive getters.
            c.setSystemUserID(rs.getLong(index++));
            c.setTimestamp(rs.getTimestamp(index++));
            return c;
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList<DTOEmployee> getSalesLeadsForContract(long contractID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOEmployee> result = new ArrayList<>();
        try {
            String sqlStatement = "select E.EMPLOYEE_ID, " +
                "       E.EMPLOYEENUMBER, " +
                "       E.NAME, " +
                "       (select EF.DESCRIPTION " +
                "          from EMPLOYEEFUNCTION EF " +
                "         where EF.EMPLOYEEFUNCTION_ID = E.EMPLOYEEFUNCTION_ID), " +
                "       (select P.NAME from PLANT P where P.PLANT_ID = E.PLANT_ID) " +
                "  from EMPLOYEE E " +
                "  join CONTRACTSALESLEADS CSL " +
                "    on CSL.EMPLOYEE_ID = E.EMPLOYEE_ID " +
                " where CSL.CONTRACT_ID = ? "; // 1

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                // Reads columns in SELECT order: id, number, name, function description, plant
                // name; the two last are scalar subqueries and are null when no function or plant
                // is linked.
                DTOEmployee employee = new DTOEmployee(rs.getLong(index++));
                employee.setNumber(rs.getLong(index++));
                employee.setName(rs.getString(index++));
                employee.setFunctionDesc(rs.getString(index++));
                employee.setPlantName(rs.getString(index++));
                result.add(employee);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public void deleteSalesLeads(long contractID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            // Removes every sales lead for the contract; paired with addSalesLeads this replaces
            // the whole list.
            String sqlStatement = "delete from CONTRACTSALESLEADS CSL " +
                " where CSL.CONTRACT_ID = ? "; // 1

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void addSalesLeads(long contractID, List<DTOEmployee> employeeList) throws ServerArchipelException {
        // A null or empty list does nothing, so no connection work is done.
        if (ABSCollectionsUtils.isEmpty(employeeList))
            return;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = " insert into CONTRACTSALESLEADS " +
                " (CONTRACT_ID, EMPLOYEE_ID, SYSTEMUSER_ID, TIMESTAMP) " +
                " values ( " + getParams(4) + " )";

            int index = 1;
            for (DTOEmployee employee : employeeList) {
                // A new statement is prepared and closed for each employee; the finally block
                // closes the last one again if an insert failed midway.
                stmt = con.prepareStatement(sqlStatement);
                index = 1;
                stmt.setLong(index++, contractID);
                stmt.setLong(index++, employee.getID());
                stmt.setLong(index++, getSysUserID());
                // Each row gets its own current time, so timestamps within one call can differ
                // slightly.
                stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
                stmt.executeUpdate();
                DbUtils.close(stmt);
            }
        } catch (SQLException e) {
            // A failure stops the loop, and rows already inserted are kept unless the surrounding
            // transaction is rolled back.
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    public int getPurchaseOrderTypeForCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;
        try {
            // Takes the highest purchase order type across all contracts linked to the customer on
            // today's date; with no match MAX yields NULL, which reads as 0.
            String sqlStatement = "select max(C.PURCHASEORDERTYPE) " +
                "  from CONTRACTCUSTOMER CC " +
                "  join CONTRACT C " +
                "    on CC.CONTRACT_ID = C.CONTRACT_ID " +
                " where CC.CUSTOMER_LINK_ID = ? " + // 1
                "   and ? between CC.STARTDATE and CC.ENDDATE "; // 2

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // Today's date is bound from the application clock, unlike the SYSDATE checks
            // elsewhere in this class.
            stmt.setDate(2, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();
            if (rs.next())
                result = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    public boolean isContractUsingSurchargePricing(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = "";
        try {
            // The parameter is compared with C.CUSTOMERNUMBER, so the value passed must be a
            // customer number. PLPC, CL and CON are not tied to the customer row, so only the
            // first row found by rownum is read.
            String sqlStatement = "select CON.USEPRODSIZESURCHARGEPRICING\n" +
                "from CUSTOMER C,\n" +
                "CUSTOMER_LINK CL,\n" +
                "CONTRACT CON,\n" +
                "PRODUCTLISTPERCUSTOMER PLPC\n" +
                "where CON.OWNER = CL.NAME\n" +
                "and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                "and C.CUSTOMERNUMBER = ?\n" + // 1
                "and rownum <= 1";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Only an exact "Y" gives true; NULL, no row or a handled error give false.
        if ("Y".equals(result))
            return true;
        else
            return false;
    }

    public boolean isContractAllowNonContractProducts(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String result = "";
        try {
            // The query filters on 'Y' itself, so any returned row already means true; only the
            // customer link dates are checked, not contract status or termination.
            String sqlStatement = "    select c.allownoncontractproducts\n" +
                "                      from CONTRACTCUSTOMER CC   \n" +
                "                              join CONTRACT C   \n" +
                "                                on CC.CONTRACT_ID = C.CONTRACT_ID   \n" +
                "                             where CC.CUSTOMER_LINK_ID = ? \n" + // 1
                "                               and c.allownoncontractproducts = 'Y'  \n" +
                "                               and sysdate between CC.STARTDATE and CC.ENDDATE ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next())
                result = rs.getString(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        if ("Y".equals(result))
            return true;
        else
            return false;
    }

}
