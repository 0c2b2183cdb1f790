/*
 * Maps contract wearer functions to and from the CONTRACTWEARERFUNCTION table as a Spring
 * repository built on the shared persistence delegate. The constructor hands the base class its
 * insert, update, delete, single-row select and lock statements. getCollection and loadInfo read
 * rows column by column into objects, and createOrStore binds an object's fields back in the same
 * column order for both create and store. Nullable foreign keys become null references, and the
 * nullable EAN and compliancy columns become the sentinels -999 and 999, which createOrStore turns
 * back into SQL NULL. The after-create and after-store hooks then write default inventories and
 * wearer prices under the function's ID.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractDefWearerPrice;
import obvatia.bl.contract.ContractStdInventory;
import obvatia.bl.contract.ContractWearerFunction;
import obvatia.bl.contract.IContractFields;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractWearerFunction extends PersistenceDelegate<ContractWearerFunction> 
{
    /**
     * Supplies the available-customers flag set on each function read by getCollection and
     * loadInfo.
     */
    private PDContractCustomer pdContractCustomer;
    
    /**
     * Used only by createOrStore to turn a function's compliancy rule into the value written to
     * COMPLIANCYRULE; it is not called when the rule is the 999 sentinel.
     */
    private PDContractCompliancy pdContractCompliancy;

    /**
     * Registers the statement texts the base class runs. LOAD's column order must match what
     * loadInfo reads, and the CREATE and STORE placeholders must match the order in which
     * createOrStore binds.
     */
    public PDContractWearerFunction() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }
    
    @Override
    public ArrayList<ContractWearerFunction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractWearerFunction> al = null;
        
        try {
            
            // Starts from the 19-column select. Its trailing "where 0 = 0" lets every further
            // condition be appended with a leading AND.
            String sqlStatement = getSQLSelectAll();
            long contractCustomerID = -1;
            
            //getAndRemove the property from selection criteria
            SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("FILTERFORCONTRACTCUSTOMERBRAND");
            // The brand filter is taken out of the criteria before getSQLWhere runs, so it is
            // never rendered as a plain column condition. A null or non-positive value leaves the
            // query unfiltered. The value must be a Long, since the cast from Object to long fails
            // for any other boxed type.
            if (co != null && co.getValue() != null) {                
                contractCustomerID = (long) co.getValue();
                if (contractCustomerID > 0) {
                    //Filter criteria on the customer
                    sqlStatement = sqlStatement + " and exists\n" +
                            "        (select 1\n" +
                            "           from CONTRACTWEARERFUNCBRAND CWFB\n" +
                            "           join CONTRACTCUSTOMERBRAND CCBRAND\n" +
                            "             on CWFB.CONTRACTBRAND_ID = CCBRAND.CONTRACTBRAND_ID\n" +
                            "          where CWFB.CONTRACTWEARERFUNCTION_ID = CWF.CONTRACTWEARERFUNCTION_ID\n" +
                            "            and CCBRAND.CONTRACTCUSTOMER_ID = ?)"; //only functions with a brand of this contract customer
                }
            }
            
            // Remaining criteria are appended after the brand subquery, and this fixes the bind
            // order below.
            String sqlWhere = getSQLWhere(sc);            
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);            
            
            stmt = con.prepareStatement(sqlStatement);

            // Placeholders are numbered in text order. When the EXISTS clause is present, the
            // customer ID takes position 1 and criteria binds start at 2; otherwise criteria binds
            // start at 1.
            int index = 1;
            //for the contract customer filter
            if (contractCustomerID > 0) 
                stmt.setLong(index++, contractCustomerID);
        
            if (sqlWhere != null)
                doBindVariables(index++, stmt, sc); //bind the where clause

            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity hint; the list grows as rows are added.
            al = new ArrayList<ContractWearerFunction>(rs.getFetchSize());
            
            //to move the collection inside a list
            while (rs.next()) {
                //before we move to the next record we reset the index
                index = 1;
                // Reads the 19 columns by position in getSQLSelectAll order, so adding or moving a
                // column means changing both places. For example, EANNUMBER is column 11,
                // COMPLIANCYRULE column 17 and TIMESTAMP column 19.
                ContractWearerFunction contractwearerfunction = new ContractWearerFunction(rs.getLong(index++));
                contractwearerfunction.setContractID(rs.getLong(index++));
                contractwearerfunction.setCode(rs.getString(index++));
                contractwearerfunction.setDescription(rs.getString(index++));
                contractwearerfunction.setDefaultDispenseCredit(rs.getInt(index++));

                // getLong returns 0 for SQL NULL, so wasNull decides between no reference and a
                // QualityGrade built from the ID. In the second case the grade is also passed to
                // genericLoadInfo.
                long minGradeID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contractwearerfunction.setSpecialMinimumGrade(null);
                } else {
                    contractwearerfunction.setSpecialMinimumGrade(new QualityGrade(minGradeID));
                    genericLoadInfo(contractwearerfunction.getSpecialMinimumGrade());
                }

                long maxGradeID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contractwearerfunction.setSpecialMaximumGrade(null);
                } else {
                    contractwearerfunction.setSpecialMaximumGrade(new QualityGrade(maxGradeID));
                    genericLoadInfo(contractwearerfunction.getSpecialMaximumGrade());
                }

                // Same NULL-versus-ID pattern for the code and name label layouts, each passed to
                // genericLoadInfo when present.
                long codeLayoutID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contractwearerfunction.setCodeLabelLayout(null);
                } else {
                    contractwearerfunction.setCodeLabelLayout(new LabelLayout(codeLayoutID));
                    genericLoadInfo(contractwearerfunction.getCodeLabelLayout());
                }

                long nameLayoutID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contractwearerfunction.setNameLabelLayout(null);
                } else {
                    contractwearerfunction.setNameLabelLayout(new LabelLayout(nameLayoutID));
                    genericLoadInfo(contractwearerfunction.getNameLabelLayout());
                }
                
                contractwearerfunction.setExportGDCode(rs.getString(index++));
                // A NULL EAN arrives as 0 with wasNull true and becomes -999. createOrStore writes
                // -999 back as NULL, so the round trip keeps NULL as NULL.
                long eanNumber = rs.getLong(index++);
                if (!rs.wasNull()) {
                    contractwearerfunction.setEANNumber(eanNumber);
                } else {
                    contractwearerfunction.setEANNumber(-999);
                }

                // The dummy pool wearer follows the same pattern: a null reference for NULL,
                // otherwise a Wearer from the ID passed to genericLoadInfo.
                long dummyWearerID = rs.getLong(index++);
                if (rs.wasNull()) {
                    contractwearerfunction.setDummyForPoolWearer(null);
                } else {
                    contractwearerfunction.setDummyForPoolWearer(new Wearer(dummyWearerID));
                    genericLoadInfo(contractwearerfunction.getDummyForPoolWearer());
                }
                
                contractwearerfunction.setInitialWearerBudget(rs.getInt(index++));
                contractwearerfunction.setAnnualWearerBudget(rs.getInt(index++));
                contractwearerfunction.setAddAnnualBudget(rs.getInt(index++));
                // Only the exact string "Y" reads as true; "N", NULL or any other text reads as
                // false.
                contractwearerfunction.setKeepWearerBudget("Y".equals(rs.getString(index++)));
                // A NULL rule becomes 999, the same sentinel createOrStore writes back as NULL.
                int compliancyRule = rs.getInt(index++);
                if (rs.wasNull())
                    compliancyRule = 999;
                contractwearerfunction.setCompliancyRule(compliancyRule);
                contractwearerfunction.setSystemUserID(rs.getLong(index++));
                contractwearerfunction.setTimestamp(rs.getTimestamp(index++));

                // Makes one pdContractCustomer call per row, passing the row's contract and
                // function IDs, and stores the result on the object.
                contractwearerfunction.setExistAvailableCustomers(pdContractCustomer.existAvailableContractCustomersForAddingWearerFunction(contractwearerfunction.getContractID(),contractwearerfunction.getID()));
                
                al.add(contractwearerfunction);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set and statement are closed here; the connection obtained from
            // Transaction is left open.
            DbUtils.close(rs, stmt);
        }

        return al;
    }
    
    @Override
    public void loadInfo(PreparedStatement stmt, ContractWearerFunction contractwearerfunction) throws ServerArchipelException {
        int index = 1;
        ResultSet rs = null;
        try {
            // Expects a statement prepared from the LOAD text, whose only placeholder is the ID.
            stmt.setLong(1, contractwearerfunction.getID());
            rs = stmt.executeQuery();
            // A missing row raises an SQLException carrying vendor code 1403, the same code
            // createOrStore uses when an update touches no row. It is then routed through the
            // handler below.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // we skip the ID field
            index = 2;
            // Column 1 is the ID already on the object, so reading starts at column 2; the rest
            // follows getSQLSelectOneRecord order.
            contractwearerfunction.setContractID(rs.getLong(index++));
            contractwearerfunction.setCode(rs.getString(index++));
            contractwearerfunction.setDescription(rs.getString(index++));
            contractwearerfunction.setDefaultDispenseCredit(rs.getInt(index++));
            
            // Unlike getCollection, the grades, layouts and dummy wearer built here carry only
            // their ID; genericLoadInfo is not called for them.
            long minGradeID = rs.getLong(index++);
            if (rs.wasNull()) {
                contractwearerfunction.setSpecialMinimumGrade(null);
            } else {
                contractwearerfunction.setSpecialMinimumGrade(new QualityGrade(minGradeID));
            }
            
            long maxGradeID = rs.getLong(index++);
            if (rs.wasNull()) {
                contractwearerfunction.setSpecialMaximumGrade(null);
            } else {
                contractwearerfunction.setSpecialMaximumGrade(new QualityGrade(maxGradeID));
            }
            
            long codeLayoutID = rs.getLong(index++);
            if (rs.wasNull()) {
                contractwearerfunction.setCodeLabelLayout(null);
            } else {
                contractwearerfunction.setCodeLabelLayout(new LabelLayout(codeLayoutID));
            }
            
            long nameLayoutID = rs.getLong(index++);
            if (rs.wasNull()) {
                contractwearerfunction.setNameLabelLayout(null);
            } else {
                contractwearerfunction.setNameLabelLayout(new LabelLayout(nameLayoutID));
            }
            
            contractwearerfunction.setExportGDCode(rs.getString(index++));
            // Sets the raw value first, which is 0 for NULL, then replaces it with -999 when the
            // column was NULL.
            contractwearerfunction.setEANNumber(rs.getLong(index++));
            if (rs.wasNull()) {
                contractwearerfunction.setEANNumber(-999);
            } 
            
            long dummyWearerID = rs.getLong(index++);
            if (rs.wasNull()) {
                contractwearerfunction.setDummyForPoolWearer(null);
            } else {
                contractwearerfunction.setDummyForPoolWearer(new Wearer(dummyWearerID));
            }
            
            contractwearerfunction.setInitialWearerBudget(rs.getInt(index++));
            contractwearerfunction.setAnnualWearerBudget(rs.getInt(index++));
            contractwearerfunction.setAddAnnualBudget(rs.getInt(index++));
            contractwearerfunction.setKeepWearerBudget("Y".equals(rs.getString(index++)));
            
            int compliancyRule = rs.getInt(index++);
            if (rs.wasNull())
                compliancyRule = 999;
            contractwearerfunction.setCompliancyRule(compliancyRule);
            
            contractwearerfunction.setSystemUserID(rs.getLong(index++));
            contractwearerfunction.setTimestamp(rs.getTimestamp(index++));
            
            // Sets the same available-customers flag that getCollection sets, using this
            // function's contract and ID.
            contractwearerfunction.setExistAvailableCustomers(pdContractCustomer.existAvailableContractCustomersForAddingWearerFunction(contractwearerfunction.getContractID(),contractwearerfunction.getID()));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the result set is closed; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }
    
    @Override
    public void loadDetails(ContractWearerFunction contractWearerFunction) throws ServerArchipelException {
        // Loads default inventories with this function's ID as parent key. Wearer prices are
        // loaded separately through loadPrices, not as part of loadDetails.
        contractWearerFunction.setDefaultInventories(genericLoadAll(contractWearerFunction.getID(), ContractStdInventory.class));        
    }

    public void loadPrices(ContractWearerFunction contractWearerFunction) throws ServerArchipelException {
        contractWearerFunction.setWearerPrices(genericLoadAll(contractWearerFunction.getID(), ContractDefWearerPrice.class));        
    }
    
    /**
     * Binds all fields in the column order of the insert and update texts, then runs the
     * statement. With createOperation true, a new ID from getTableNextID is set on the object,
     * bound first and returned. With false, the ID is bound last for the update's WHERE, 0 is
     * returned, and zero affected rows raise SQLException with code 1403. Example: on store,
     * CONTRACT_ID goes to position 1 and the ID to 19; on create, the ID goes to 1 and CONTRACT_ID
     * to 2.
     */
    public long createOrStore(PreparedStatement stmt, ContractWearerFunction contractwearerfunction, long sysUserID, boolean createOperation) throws SQLException {
        long id = 0;
        int index = 1;
        if (createOperation) {
            try {
                // A failure to get the next ID is rewrapped as an SQLException with the localized
                // message, matching the method's declared exception type.
                id = getTableNextID("CONTRACTWEARERFUNCTION");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            contractwearerfunction.setID(id);
            stmt.setLong(index++, contractwearerfunction.getID());
        }

        stmt.setLong(index++, contractwearerfunction.getContractID());
        stmt.setString(index++, contractwearerfunction.getCode());
        stmt.setString(index++, contractwearerfunction.getDescription());
        stmt.setInt(index++, contractwearerfunction.getDefaultDispenseCredit());

        // Null references are bound as NUMERIC NULL; otherwise the referenced object's ID is
        // written.
        if (contractwearerfunction.getSpecialMinimumGrade() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, contractwearerfunction.getSpecialMinimumGrade().getID());
        }

        if (contractwearerfunction.getSpecialMaximumGrade() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, contractwearerfunction.getSpecialMaximumGrade().getID());
        }

        if (contractwearerfunction.getCodeLabelLayout() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, contractwearerfunction.getCodeLabelLayout().getID());
        }
        
        if (contractwearerfunction.getNameLabelLayout() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, contractwearerfunction.getNameLabelLayout().getID());
        }

        stmt.setString(index++, contractwearerfunction.getExportGDCode());

        // -999 is the "no EAN" sentinel set on load and is written back as NULL.
        if (contractwearerfunction.getEANNumber() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, contractwearerfunction.getEANNumber());
        }       
        
        if (contractwearerfunction.getDummyForPoolWearer() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, contractwearerfunction.getDummyForPoolWearer().getID());
        }

        stmt.setInt(index++, contractwearerfunction.getInitialWearerBudget());
        stmt.setInt(index++, contractwearerfunction.getAnnualWearerBudget());
        stmt.setInt(index++, contractwearerfunction.getAddAnnualBudget());
        // Booleans are stored as "Y" or "N", the inverse of the read. After this, a compliancy
        // rule of 999 writes NULL. Any other rule is replaced by what
        // pdContractCompliancy.getCompliancy returns for this contract and the
        // wearer-function-group field, so the stored number can differ from the object's rule.
        stmt.setString(index++, contractwearerfunction.isKeepWearerBudget() == true ? "Y" : "N");

        //compliancy rule of the wearer function group
        if (contractwearerfunction.getCompliancyRule() == 999)
            stmt.setNull(index++, Types.NUMERIC);
        else
            stmt.setInt(index++, pdContractCompliancy.getCompliancy(contractwearerfunction.getContractID(), contractwearerfunction.getCompliancyRule(), IContractFields.FIELDS.WEARER_FUNCTION_GROUP.getName()));

        // The audit columns take the caller's sysUserID and the current server time, not the user
        // and timestamp already on the object.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        // The update's WHERE placeholder follows the 18 SET values, so the ID is bound last, at
        // position 19.
        if (!createOperation) {
            stmt.setLong(index++, contractwearerfunction.getID());
        }
        int rows = stmt.executeUpdate();
        // Only an update is checked for zero rows; an insert that affects no row returns the new
        // ID without error.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }    
    
     @Override
    public long create(PreparedStatement stmt, ContractWearerFunction contractwearerfunction, long sysUserID) throws SQLException {
        // Returns the new ID, which createOrStore has already set on the object.
        return createOrStore(stmt, contractwearerfunction, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, ContractWearerFunction contractwearerfunction, long sysUserID) throws SQLException {
        // The ID returned by createOrStore, 0 for an update, is discarded.
        createOrStore(stmt, contractwearerfunction, sysUserID, false);
    }
    
     private static String getSQLSelectAll() {
        // The column order here defines the positions getCollection reads. The CWF alias is
        // required by the brand EXISTS subquery and by the CWF.CONTRACT_ID column from
        // getDBColumnByProperty.
        return  " select CWF.CONTRACTWEARERFUNCTION_ID," +
                " CWF.CONTRACT_ID," +
                " CWF.CODE," +
                " CWF.DESCRIPTION," +
                " CWF.DEFAULTDISPENSECREDIT," +
                " CWF.SPECIALMINIMUMGRADE_ID," +
                " CWF.SPECIALMAXIMUMGRADE_ID," +
                " CWF.CODELABELLAYOUT_ID," +
                " CWF.NAMELABELLAYOUT_ID," +
                " CWF.EXPORTGDCODE," +
                " CWF.EANNUMBER," +
                " CWF.DUMMYFORPOOLWEARER_ID," +
                " CWF.INITIALWEARERBUDGET," +
                " CWF.ANNUALWEARERBUDGET," +
                " CWF.ADDANNUALBUDGET," +
                " CWF.KEEPWEARERBUDGET," +
                " CWF.COMPLIANCYRULE," +
                " CWF.SYSTEMUSER_ID," +
                " CWF.TIMESTAMP " +
                " from CONTRACTWEARERFUNCTION CWF " +
                " where 0 = 0 ";
    }
    
    private static String getSQLSelectOneRecord() {
        // Carries no alias because it is never extended with criteria. Its one ID parameter is
        // bound in loadInfo, and its column order must match the positions loadInfo reads from
        // column 2 on.
        return " select CONTRACTWEARERFUNCTION_ID," +
                " CONTRACT_ID," +
                " CODE," +
                " DESCRIPTION," +
                " DEFAULTDISPENSECREDIT," +
                " SPECIALMINIMUMGRADE_ID," +
                " SPECIALMAXIMUMGRADE_ID," +
                " CODELABELLAYOUT_ID," +
                " NAMELABELLAYOUT_ID," +
                " EXPORTGDCODE," +
                " EANNUMBER," +
                " DUMMYFORPOOLWEARER_ID," +
                " INITIALWEARERBUDGET," +
                " ANNUALWEARERBUDGET," +
                " ADDANNUALBUDGET," +
                " KEEPWEARERBUDGET," +
                " COMPLIANCYRULE," +
                " SYSTEMUSER_ID," +
                " TIMESTAMP " +
                " from CONTRACTWEARERFUNCTION "
                + " where CONTRACTWEARERFUNCTION_ID = ? ";
    }

    private static String getSQLInsert() {
        // getParams(19) supplies the values list. Its count must equal the 19 listed columns and
        // the 19 binds createOrStore makes on create.
        return " insert into CONTRACTWEARERFUNCTION " +
                " (CONTRACTWEARERFUNCTION_ID," +
                " CONTRACT_ID," +
                " CODE," +
                " DESCRIPTION," +
                " DEFAULTDISPENSECREDIT," +
                " SPECIALMINIMUMGRADE_ID," +
                " SPECIALMAXIMUMGRADE_ID," +
                " CODELABELLAYOUT_ID," +
                " NAMELABELLAYOUT_ID," +
                " EXPORTGDCODE," +
                " EANNUMBER," +
                " DUMMYFORPOOLWEARER_ID," +
                " INITIALWEARERBUDGET," +
                " ANNUALWEARERBUDGET," +
                " ADDANNUALBUDGET," +
                " KEEPWEARERBUDGET," +
                " COMPLIANCYRULE," +
                " SYSTEMUSER_ID," +
                " TIMESTAMP )" +
                " values ( " + getParams(19) + " )";
    }

    private static String getSQLUpdate() {
        // Eighteen SET placeholders followed by the WHERE ID, matching createOrStore's store-order
        // binds.
        return " update CONTRACTWEARERFUNCTION " +
                " set " +
                " CONTRACT_ID = ?," +
                " CODE = ?," +
                " DESCRIPTION = ?," +
                " DEFAULTDISPENSECREDIT = ?," +
                " SPECIALMINIMUMGRADE_ID = ?," +
                " SPECIALMAXIMUMGRADE_ID = ?," +
                " CODELABELLAYOUT_ID = ?," +
                " NAMELABELLAYOUT_ID = ?," +
                " EXPORTGDCODE = ?," +
                " EANNUMBER = ?," +
                " DUMMYFORPOOLWEARER_ID = ?," +
                " INITIALWEARERBUDGET = ?," +
                " ANNUALWEARERBUDGET = ?," +
                " ADDANNUALBUDGET = ?," +
                " KEEPWEARERBUDGET = ?," +
                " COMPLIANCYRULE = ?," +
                " SYSTEMUSER_ID = ?," +
                " TIMESTAMP = ? " +
                " where CONTRACTWEARERFUNCTION_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from CONTRACTWEARERFUNCTION where CONTRACTWEARERFUNCTION_ID = ? ";
    }
    
    private static String getLockAndGetUpdateInfo() {
        // FOR UPDATE locks the row until the transaction ends and returns its last user and
        // timestamp.
        return " select SYSTEMUSER_ID, TIMESTAMP" +
                " from CONTRACTWEARERFUNCTION" +
                " where CONTRACTWEARERFUNCTION_ID = ?" +
                " for update ";
    }    

    @Override
    public String getDBColumnByProperty(String property) {
        // Only the CONTRACT property maps to a column, qualified with the CWF alias of
        // getSQLSelectAll. Any other name throws IllegalArgumentException, and a null property
        // throws NullPointerException.
        if (property.equals("CONTRACT")) 
            return "CWF.CONTRACT_ID";

        throw new IllegalArgumentException("Wrong property : " + property);
    }
    
    @Override
    protected void actionsAfterCreatePO(ContractWearerFunction obj) throws ServerArchipelException {
        // Runs after the insert, when createOrStore has already put the new ID on the object.
        // Inventories and prices are therefore written with that ID as parent.
        ContractWearerFunction wf = obj;

        //Standard inventories
        this.genericStoreAll(wf.getID(), wf.getDefaultInventories());

        //Special wearer prices
        this.genericStoreAll(wf.getID(), wf.getWearerPrices());
    }

    @Override
    protected void actionsAfterStorePO(ContractWearerFunction obj) throws ServerArchipelException {
        WearerFunction wf = (WearerFunction) obj;

        //Standard inventories
        this.genericStoreAll(wf.getID(), wf.getDefaultInventories());

        //Special wearer prices
        this.genericStoreAll(wf.getID(), wf.getWearerPrices());        
    }
    
    /**
     * Builds a light list of every function of the given contract with only ID, code and
     * description set. The contract ID comes from the argument, other fields keep their defaults,
     * and no available-customers flag is computed.
     */
    public ArrayList<ContractWearerFunction> getAvailableContractWearerFunctions(long contractID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractWearerFunction> contractWearerFunctionList = null;

        try {

            String sqlStatement = "select CWF.CONTRACTWEARERFUNCTION_ID, "
                    + "\t\t\t\tCWF.CODE, "
                    + "\t\t\t\tCWF.DESCRIPTION " //id; code; description
                    + "  from CONTRACTWEARERFUNCTION CWF "
                    + " where CWF.CONTRACT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, contractID);

            rs = stmt.executeQuery();
            contractWearerFunctionList = new ArrayList<ContractWearerFunction>(rs.getFetchSize());
            while (rs.next()) {
                index = 1;
                ContractWearerFunction contractWearerFunction = new ContractWearerFunction(rs.getLong(index++));
                contractWearerFunction.setContractID(contractID);
                contractWearerFunction.setCode(rs.getString(index++));
                contractWearerFunction.setDescription(rs.getString(index++));
                contractWearerFunctionList.add(contractWearerFunction);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return contractWearerFunctionList;

    }
    
    /**
     * Inserts one link row between a contract wearer function and a wearer function, stamped with
     * a user and the current time. Only SQLException is caught; runtime exceptions, such as one
     * from the session lookup, propagate.
     */
    public void createContractWearerFunctionCust(long contractWearerFunctionID, long wearerFunctionID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        
        try {

            sqlStatement = " insert into CONTRACTWEARERFUNCCUST  CWFC "
                    + "(CWFC.CONTRACTWEARERFUNCTION_ID, WEARERFUNCTION_ID, SYSTEMUSER_ID, TIMESTAMP) "
                    + " values ( " + getParams(4) + " )";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setLong(index++, contractWearerFunctionID);
            stmt.setLong(index++, wearerFunctionID);
            // The user comes from the session here, whereas createOrStore receives sysUserID as a
            // parameter.
            stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }        
    }

}
