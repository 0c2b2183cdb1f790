package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.dto.contract.DTOContractInfoForPLPC;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {
    private PDPLPCBM6 pdPLPCbm6;

    public long existsPlpcForContractProduct(long contractProductID, long customerID, Date dateActive)
            throws ServerArchipelException  {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Returns the id of the first list row for this customer that matches the contract
            // product's product, size and finishing method and is active on the given date.
            // Returns -1 when nothing matches and also when the query fails, so callers cannot
            // tell the two apart.
            String sqlStatement = "" +
                "select PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
                "  from PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCT CP\r\n" +
                " where PLPC.CUSTOMER_ID = ?\r\n" +
                "   and CP.CONTRACTPRODUCT_ID = ?\r\n" +
                "   and CP.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" +
                "   and (CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID or\r\n" +
                "       PLPC.SIZEDEFINITION_ID =\r\n" +
                "       (select SD.SIZEDEFINITION_ID\r\n" +
                "           from SIZEDEFINITION SD\r\n" +
                "          where SD.CODE = '*'))" +
                "   and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\r\n" +
                "   and PLPC.DATEACTIVE <= ?\r\n" +
                "   and PLPC.DATEINACTIVE > ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The bind order follows the placeholders in the SQL (customer, then contract
            // product), which is the reverse of the parameter order of this method.
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, contractProductID);
            stmt.setDate(index++, dateActive);
            stmt.setDate(index++, dateActive);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads the full list row for plpcID only if it is active on dateActive, using the same
     * half-open window as above. Returns null when the row is missing or inactive, and also when
     * the query fails.
     */
    public ProductListPerCustomer getPLPCIfActive(long plpcID, Date dateActive) throws ServerArchipelException  {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductListPerCustomer plpc = null;
        // Decided once per call so that the select list, the join and the reading of the result
        // all agree on whether the extra BM6 column is present.
        boolean hasBillingMethod6 = hasBillingMethod6();
        try {
            String sqlStatement =
                    " select " +
                    "\t PLPC.PRODUCTLISTPERCUSTOMER_ID," +
                    "\t PLPC.PRODUCT_ID," +
                    "\t PLPC.SIZEDEFINITION_ID," +
                    "\t PLPC.FINISHINGMETHOD_ID," +
                    "\t PLPC.BILLINGMETHOD," +
                    "\t PLPC.CUSTOMER_ID," +
                    "\t (select C.CUSTOMERNUMBER\r\n" +
                    "     from CUSTOMER C\r\n" +
                    "    where C.CUSTOMER_ID = PLPC.CUSTOMER_ID),\r\n" +
                    "\t PLPC.CHANGESPERWEEK," +
                    "\t PLPC.RENTPRICEPERFREQUENCY," +
                    "\t PLPC.PRICEUSAGE, " +
                    " PLPC.DATEACTIVE, " +
                    " PLPC.AUTOMATICSALES, " +
                    " PLPC.MINIMUMTURNAROUND, " +
                    " PLPC.SRCMETHOD, " +
                    " PLPC.SRCPERCENTAGESOILCOUNT, " +
                    " PLPC.SRCPERCENTAGEINVENTORY, " +
                    " PLPC.SRCPERCENTAGEBILLEDQTY, " +
                    " PLPC.LOCATION, " +
                    " PLPC.SEASONTYPE_ID, " +
                    " PLPC.DATEINACTIVE,  " +
                    " PLPC.GAINREASON_ID,  " +
                    " PLPC.CHARGEWASHESONLYFORCOG " +
                    ( hasBillingMethod6 ? "  ,BM6.PRODUCTLISTPERCUSTOMER_ID " : "" ) +
                    " from PRODUCTLISTPERCUSTOMER PLPC " +
                    ( hasBillingMethod6 ? " left outer join PLPCBM6 BM6 on BM6.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " : "" ) +
                    " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, plpcID);
            stmt.setDate(index++, dateActive);
            stmt.setDate(index++, dateActive);

            rs = stmt.executeQuery();

            // Columns are read strictly by position, so any column added to the select must be
            // read here at the same position.
            if (rs.next()) {
                index = 1;
                plpc = new ProductListPerCustomer(rs.getLong(index++));
                plpc.setProduct(new Product(rs.getLong(index++)));
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                plpc.setBillingMethod(rs.getInt(index++));
                plpc.setCustomer(new Customer(rs.getLong(index++)));
                plpc.getCustomer().setNumber(rs.getLong(index++));
                // These flags are stored as text, and only "Y" counts as true; null or any other
                // value gives false.
                plpc.setChangesPerWeek("Y".equals(rs.getString(index++)));
                plpc.setRentPriceFrequency("Y".equals(rs.getString(index++)));
                plpc.setPriceUsage(rs.getInt(index++));
                plpc.setDateActive(rs.getDate(index++));
                plpc.setAutomaticSales("Y".equals(rs.getString(index++)));
                plpc.setMinimumTurnAround(rs.getDouble(index++));
                plpc.setSrcMethod(rs.getInt(index++));
                plpc.setSrcPercentageSoilCount(rs.getFloat(index++));
                plpc.setSrcPercentageInventory(rs.getFloat(index++));
                plpc.setSrcPercentageBilledQty(rs.getFloat(index++));
                plpc.setLocation(rs.getString(index++));
                // getLong returns 0 for a SQL null, so wasNull is checked to keep a missing season
                // or gain reason as null instead of an object with id 0.
                long seasonID = rs.getLong(index++);
                if (rs.wasNull()) {
                    plpc.setSeasonType(null);
                } else {
                    plpc.setSeasonType(new SeasonType(seasonID));
                }
                plpc.setDateInactive(rs.getDate(index++));
                long gainLostReasonID = rs.getLong(index++);
                if(rs.wasNull()){
                    plpc.setGainReason(null);
                } else {
                    plpc.setGainReason(new GainLostReason(gainLostReasonID));
                }
                plpc.setChargeWashesOnlyForCOG(rs.getInt(index++) );
                // The BM6 column comes from a left outer join, so it is null when the row has no
                // PLPCBM6 record. Only then is plpcBM6 left null; otherwise the BM6 data is loaded
                // through pdPLPCbm6.
                if( hasBillingMethod6){
                    int plpcBM6Id = rs.getInt(index++);
                    if(rs.wasNull()){
                        plpc.setPlpcBM6(null);
                    } else {
                        plpc.setPlpcBM6(new PLPCBM6(plpcBM6Id));
                        pdPLPCbm6.load(plpc.getPlpcBM6());
                    }
                }
            }

        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return plpc;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return plpc;
    }

    public void updatePLPCForModifyBillingTransaction(ProductListPerCustomer plpc) throws ServerArchipelException  {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            // Only these pricing and date fields are rewritten, together with the audit user and
            // timestamp. Product, size, finishing method and the inactive date stay unchanged.
            sqlStatement = "update PRODUCTLISTPERCUSTOMER PLPC " +
                    " set PLPC.DATEACTIVE             = ?," +
                    "     PLPC.MINIMUMTURNAROUND      = ?," +
                    "     PLPC.SRCPERCENTAGESOILCOUNT = ?," +
                    "     PLPC.SRCPERCENTAGEINVENTORY = ?," +
                    "     PLPC.SRCPERCENTAGEBILLEDQTY = ?," +
                    "     PLPC.GAINREASON_ID          = ?," +
                    "     PLPC.SYSTEMUSER_ID          = ?," +
                    "     PLPC.TIMESTAMP              = ?" +
                    " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setDate(index++, plpc.getDateActive());
            stmt.setDouble(index++, plpc.getMinimumTurnAround());
            stmt.setFloat(index++, plpc.getSrcPercentageSoilCount());
            stmt.setFloat(index++, plpc.getSrcPercentageInventory());
            stmt.setFloat(index++, plpc.getSrcPercentageBilledQty());
            // A missing gain reason is written as SQL NULL rather than 0, which keeps the value
            // that getPLPCIfActive turns back into null.
            if (plpc.getGainReason() != null) {
                stmt.setLong(index++, plpc.getGainReason().getID());
            } else {
                stmt.setNull(index++, java.sql.Types.NUMERIC);
            }
            stmt.setLong(index++, getSysUserID());
            // The audit timestamp is the server's local clock at the time of the update, not a
            // value taken from the database.
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, plpc.getID());

            stmt.executeUpdate();
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Unlike existsPlpcForContractProduct, this lookup needs the sizes to be exactly equal, so a
     * '*' size row is not found here. Only the columns needed by callers are loaded, and the
     * customer is set from the argument.
     */
    public ProductListPerCustomer getPlpcForContractProduct(long contractProductID, long customerID, Date dateActive)
            throws ServerArchipelException  {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductListPerCustomer plpc = null;
        boolean hasBillingMethod6 = hasBillingMethod6();
        try {
            String sqlStatement = " select PLPC.PRODUCTLISTPERCUSTOMER_ID," +
                    " PLPC.PRODUCT_ID," +
                    " PLPC.SIZEDEFINITION_ID," +
                    " PLPC.FINISHINGMETHOD_ID," +
                    " PLPC.LOCATION," +
                    " PLPC.SEASONTYPE_ID," +
                    " PLPC.DATEINACTIVE " +
                    ( hasBillingMethod6 ? "  ,BM6.PRODUCTLISTPERCUSTOMER_ID " : "" ) +
                    " from CONTRACTPRODUCT CP, PRODUCTLISTPERCUSTOMER PLPC" +
                    ( hasBillingMethod6 ? " left outer join PLPCBM6 BM6 on BM6.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " : "" ) +
                    " where CP.CONTRACTPRODUCT_ID = ? and CP.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" +
                    " and CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\r\n" +
                    " and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\r\n" +
                    " and PLPC.CUSTOMER_ID = ? and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ?";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The contract product id comes first here, in the opposite order from
            // existsPlpcForContractProduct, because the placeholders appear in a different order
            // in this SQL.
            stmt.setLong(index++, contractProductID);
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, dateActive);
            stmt.setDate(index++, dateActive);
            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;
                plpc = new ProductListPerCustomer(rs.getLong(index++));
                plpc.setProduct(new Product(rs.getLong(index++)));
                plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                plpc.setLocation(rs.getString(index++));

                long seasonID = rs.getLong(index++);
                if (rs.wasNull()) {
                    plpc.setSeasonType(null);
                } else {
                    plpc.setSeasonType(new SeasonType(seasonID));
                }
                plpc.setDateInactive(rs.getDate(index++));

                if( hasBillingMethod6){
                    // The BM6 column is the last column read, so index is not advanced any
                    // further.
                    int plpcBM6Id = rs.getInt(index);
                    if(rs.wasNull()){
                        plpc.setPlpcBM6(null);
                    } else {
                        plpc.setPlpcBM6(new PLPCBM6(plpcBM6Id));
                        pdPLPCbm6.load(plpc.getPlpcBM6());
                    }
                }
                plpc.setCustomer(new Customer(customerID));
            }

        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return plpc;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return plpc;
    }

    public void inactivatePLPCForRouteTransaction(Date dateInactive, long reasonCodeID, long plpcID)
            throws ServerArchipelException  {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // Ends the list row by setting its inactive date and lost reason. Because the active
        // checks use DATEINACTIVE > date, the row stops being active on dateInactive itself.
        String sqlStatement =
                " UPDATE PRODUCTLISTPERCUSTOMER PLPC SET " +
                        "PLPC.DATEINACTIVE  = ?, " +
                        "     PLPC.LOSTREASON_ID = ?, " +
                        "     PLPC.SYSTEMUSER_ID = ?, " +
                        "     PLPC.TIMESTAMP \t\t = ?" +
                        " WHERE PLPC.PRODUCTLISTPERCUSTOMER_ID = ? ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, dateInactive);
            stmt.setLong(index++, reasonCodeID);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, plpcID);
            stmt.executeUpdate();

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Stores the delayed even-exchange value unchanged and stamps the audit user and time.
     */
    public void updateReturnScheduleForRouteTransaction(int delayedEvenExchange, long plpcID)
            throws ServerArchipelException  {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        String sqlStatement =
                " UPDATE PRODUCTLISTPERCUSTOMER PLPC SET " +
                        "PLPC.DELAYEDEVENEXCHANGE  = ?, " +
                        "     PLPC.SYSTEMUSER_ID = ?, " +
                        "     PLPC.TIMESTAMP \t\t = ?" +
                        " WHERE PLPC.PRODUCTLISTPERCUSTOMER_ID = ? ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, delayedEvenExchange);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, plpcID);
            stmt.executeUpdate();

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public DTOContractInfoForPLPC getContractInfoForPLPC(long plpcID)
            throws ServerArchipelException  {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Follows the row through CONTRACTPRODUCTPLPC to its contract. If several contract
            // products link to the same row, only the first row returned is used, and no order is
            // set.
            String sql =  "select CT.CODE, CT.STARTDATE, CT.ENDDATE\n" +
                    "  from CONTRACT CT, CONTRACTPRODUCT CP, CONTRACTPRODUCTPLPC CPLPC\n" +
                    " where CT.CONTRACT_ID = CP.CONTRACT_ID\n" +
                    "   and CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID\n" +
                    "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = ?";

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, plpcID);

            rs = stmt.executeQuery();
            // Returns null when no contract is linked and also when the query fails.
            if (!rs.next()) {
                return null;
            }
            int index = 1;
            DTOContractInfoForPLPC dto = new DTOContractInfoForPLPC();
            dto.setContractCode(rs.getString(index++));
            dto.setContractStartDate(rs.getDate(index++));
            dto.setContractEndDate(rs.getDate(index));
            return dto;
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds unsaved ContractProduct objects for list rows that the contract does not yet cover.
     * The ids are list-row ids, not contract product ids, and the start and end dates are the list
     * row's own active dates.
     */
    public ArrayList<ContractProduct> getDummyContractProductsFromPLPC(long customerID, long contractID, boolean allActive)
            throws ServerArchipelException  {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractProduct> al = null;
        try {

            String sqlStatement = "select DISTINCT PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, PRODUCT.PRODUCT_ID, PRODUCT.CODE, " +
                    getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") +
                    ",       PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, \r\n" +
                    "      PRODUCTLISTPERCUSTOMER.DATEACTIVE, PRODUCTLISTPERCUSTOMER.DATEINACTIVE, PRODUCTLISTPERCUSTOMER.BILLINGMETHOD \r\n" +
                    " from PRODUCTLISTPERCUSTOMER, SIZEDEFINITION, FINISHINGMETHOD, PRODUCT  where PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID   and PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID   and PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ?   and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
                    ( allActive ? " and PRODUCTLISTPERCUSTOMER.DATEINACTIVE > ? " : "" ) +
                    "  and PRODUCTLISTPERCUSTOMER.DATEACTIVE <= (select C.ENDDATE from CONTRACT C where C.CONTRACT_ID = ?)";


            // Excludes rows whose product, size and finishing method already exist as a contract
            // product on the same contract.
            sqlStatement += "  and not exists" +
                    "        (select 1" +
                    "           from CONTRACTPRODUCT CP" +
                    "          where CP.CONTRACT_ID = ?" +
                    "            and CP.PRODUCT_ID = PRODUCT.PRODUCT_ID" +
                    "            and CP.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID" +
                    "            and CP.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID)";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // the first parameter belongs to the description sub-select
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, customerID);
            if(allActive) {
                stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            }
            stmt.setLong(index++, contractID);
            stmt.setLong(index, contractID);

            rs = stmt.executeQuery();
            // The fetch size is used only as an initial capacity and does not limit how many rows
            // are read.
            al = new ArrayList<ContractProduct>(rs.getFetchSize());
            while (rs.next()) {
                index = 1;
                ContractProduct cp = new ContractProduct(rs.getLong(index++));
                cp.setProduct(new Product(rs.getLong(index++)));
                cp.getProduct().setCode(rs.getString(index++));

                // The description comes from the subselect and is tagged with the session's
                // current language, which is the same language bound as the first parameter.
                DescriptionObject descObj = new DescriptionObject();
                descObj.setLanguage(getSession().getCurrentLanguage());
                descObj.setDescription(rs.getString(index++));
                cp.getProduct().addDescription(descObj);
                cp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
                cp.getSizeDefinition().setCode(rs.getString(index++));
                cp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
                cp.getFinishingMethod().setCode(rs.getString(index++));
                cp.setStartDate(rs.getDate(index++));
                cp.setEndDate(rs.getDate(index++));
                cp.setContractProductBilling(new ContractProductBilling(cp.getID()));
                cp.getContractProductBilling().setBillingMethod(rs.getInt(index++));

                // Duplicates are dropped using ContractProduct equality on top of the DISTINCT in
                // the SQL.
                if (!al.contains(cp)) {
                    al.add(cp);
                }

            }

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            // When the query fails, an empty list is returned instead of null.
            return new ArrayList<ContractProduct>();
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    /**
     * True only when the row is delivered on more than one distinct day. Repeated entries for the
     * same day count once, and no deliveries gives false.
     */
    public boolean existMultipleProductDeliveryDays(long plpcID) throws ServerArchipelException  {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean existsMultiplePDD = false;
        String sqlStatement;

        try {
            sqlStatement = "select count(distinct pdd.DAY_ID) \n" +
                "from PRODUCTDELIVERYDAY pdd \n" +
                "where pdd.PRODUCTLISTPERCUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            rs = stmt.executeQuery();
            if(rs.next()) {
                existsMultiplePDD = rs.getInt(1) > 1;
            }

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            // The result set is closed before its statement. A failure while closing is passed to
            // the handler without changing the result.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }

            } catch (SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
        return existsMultiplePDD;
    }
}
