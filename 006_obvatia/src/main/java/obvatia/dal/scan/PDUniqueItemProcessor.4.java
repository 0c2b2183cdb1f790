package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.dto.scan.DTOUniqueItemForAutoReplacementFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemProcessor implements IPersistenceDelegateBasic {

    private PDUniqueItem pdUniqueItem;

    protected AppServerCache appServerCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public int getIntValueForSystemSetting(String settingName) {
        try {
            return systemSettingsAndModulesMgr.getIntSettingValue(settingName);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting " + settingName);
            // A failed read yields 0, which callers cannot tell apart from a setting that really
            // is 0.
            return 0;
        }
    }

    private long getStayLateID() {
        try {
            return appServerCache.getStayID(1, 36, ServerSessionMgr.getCurrentSession().getLocale());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Stay ID not found!");
            // On failure 0 is returned and is then bound as the stay ID in the query.
            return 0;
        }
    }



    private void countNoOfProductsPerWantedStay(ResultSet rs, Hashtable expectedProducts, int crtStay,
                                                int numberOfWantedStays) throws SQLException {
        while (rs.next()) {
            Product product = new Product(rs.getLong(1));
            product.setCode(rs.getString(2));
            product.addDescription(new DescriptionObject(' ',
                    ServerSessionMgr.getCurrentSession().getCurrentLanguage(), rs.getString(3)));
            int nrItems = rs.getInt(4);
            int[] nrsOfItems;
            // Rows for a product already present add to its existing array, so counts from several
            // stays accumulate per product.
            if (expectedProducts.containsKey(product)) {
                nrsOfItems = (int[]) expectedProducts.get(product);
            } else {
                // A new product gets one zeroed slot per wanted stay.
                nrsOfItems = new int[numberOfWantedStays];
                for (int j = 0; j < numberOfWantedStays; j++) {
                    nrsOfItems[j] = 0;
                }
            }
            // crtStay must lie between 0 and numberOfWantedStays - 1. For example, with 3 stays,
            // crtStay 1 and 5 items, a new product becomes {0, 5, 0}.
            nrsOfItems[crtStay] += nrItems;
            // The put is needed for newly created arrays. For an existing key it stores the same
            // array again.
            expectedProducts.put(product, nrsOfItems);
        }
    }

    /**
     * Counts, per product, the items scanned out without delivery in the current business unit
     * and adds them to the slot crtStay of expectedProducts. A departmentID of -1 means no
     * department filter.
     */
    private void getNoDeliveryCount(PreparedStatement stmt, Connection con, ResultSet rs, long departmentID,
                                    Hashtable expectedProducts, int numberOfWantedStays, int crtStay,
                                    int outscanNoDelivery) throws SQLException {
        // The caller's statement is closed before the variable is reused. The incoming rs is
        // likewise overwritten by the new query.
        stmt.close();
        String sqlColumns =
                "PRODUCT.PRODUCT_ID, "
                        + "PRODUCT.CODE,   "
                        + "(SELECT PRODUCT_DESC.DESCRIPTION      " + "FROM PRODUCT_DESC     "
                        + "WHERE PRODUCT_DESC.PRODUCT_ID = PRODUCT.PRODUCT_ID      "
                        + " AND PRODUCT_DESC.LANGUAGE_ID = "
                        + ServerSessionMgr.getCurrentSession().getCurrentLanguage().getID()
                        + "  " + ") "
                        + "PRODUCT_DESC_DESCRIPTION,  "
                        + "COUNT(distinct UNIQUEITEM.UNIQUEITEM_ID) ";
        String sqlTables = "FROM PRODUCT , UNIQUEITEM, DELIVERYSCAN ";
        String sqlWhere =
                " WHERE PRODUCT.PRODUCT_ID = UNIQUEITEM.PRODUCT_ID" + " AND UNIQUEITEM.STATUS_ID = ?" + " AND "
                        + (outscanNoDelivery == 4
                        ? " UNIQUEITEM.STAY_ID = ? " : " UNIQUEITEM.STAY_ID = UNIQUEITEM.PREVSTAY_ID ")
                        + " AND DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID"
                        + " AND DELIVERYSCAN.BUSINESSUNIT_ID = ? AND NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) = 0 ";
        if (departmentID != -1) {
            // optimizer hint for the department filtered query
            sqlColumns = "SELECT --+index(deliveryscan XSP2DELIVERYSCAN) \n" + sqlColumns;
            sqlTables += ", UNIQUEITEMNONPOOL, " + "WEAREREMPLOYMENT, "
                    + "DISTRIBUTIONPOINT ";
            sqlWhere += " AND UNIQUEITEMNONPOOL.UNIQUEITEM_ID = UNIQUEITEM.UNIQUEITEM_ID "
                    + "AND   UNIQUEITEMNONPOOL.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID "
                    + "AND  WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
                    + "AND  DISTRIBUTIONPOINT.DEPARTMENT_ID = ? "
                    + "AND  DELIVERYSCAN.UNIQUEITEM_LINK_ID = UNIQUEITEM.UNIQUEITEM_ID "
                    + "AND  DELIVERYSCAN.WEAREREMPLOYMENT_LINK_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID "
                    + "   AND DELIVERYSCAN.OUTSCANNODELIVERY = ?   "
                    + " AND DELIVERYSCAN.UNIQUEITEM_LINK_ID NOT IN "
                    + "      (SELECT D.UNIQUEITEM_LINK_ID         "
                    + " FROM DELIVERYSCAN D         WHERE D.TIMESTAMP > DELIVERYSCAN.TIMESTAMP "
                    + "          AND D.OUTSCANNODELIVERY <> ?           AND D.BUSINESSUNIT_ID = DELIVERYSCAN.BUSINESSUNIT_ID)";
        } else {
            sqlColumns = "SELECT " + sqlColumns;
        }
        String sqlStatement = sqlColumns + sqlTables + sqlWhere + " GROUP BY PRODUCT.PRODUCT_ID, PRODUCT.CODE ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in placeholder order: status, then the late stay only when
            // outscanNoDelivery is 4, then business unit, then the department filter values.
            // Changing the SQL text means changing this sequence too.
            int indexN = 1;
            stmt.setLong(indexN++, getStatusInCirculationID());
            if (outscanNoDelivery == 4) {
                stmt.setLong(indexN++, getStayLateID());
            }
            stmt.setLong(indexN++, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
            if (departmentID != -1) {
                stmt.setLong(indexN++, departmentID);
                // outscanNoDelivery is bound twice: once for the scan itself and once for the
                // later-scan subquery.
                stmt.setInt(indexN++, outscanNoDelivery);
                stmt.setInt(indexN++, outscanNoDelivery);
            }
            rs = stmt.executeQuery();
            countNoOfProductsPerWantedStay(rs, expectedProducts, crtStay, numberOfWantedStays);
        } finally {
            // Both the new result set and statement are closed even when binding or execution
            // throws.
            DbUtils.close(rs, stmt);
        }
    }

    /*
     * Selects, for the plant of the given process, the customer product lines that are
     * marked for auto-replacement after lifetime.
     */
    public List<DTOUniqueItemForAutoReplacementFlag> getItemsForPutAutoReplacementFlag(PlantProcess plantProcess)
            throws ServerArchipelException {

        List<DTOUniqueItemForAutoReplacementFlag> result = new ArrayList<>();
        // declaration section
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select distinct B.CUSTOMER_ID, "
                    + "                                 B.CUSTOMERNUMBER, "
                    + "                                 B.NAME, "
                    + "                                 A.PRODUCT_ID, "
                    + "                                 A.SIZEDEFINITION_ID, "
                    + "                                 D.CALCULATIONWEEKS, "
                    + "                                 E.CODE, "
                    + "                                 F.CODE, "
                    + "                                 A.FINISHINGMETHOD_ID, "
                    + "                                 D.FLAGDELAY\t"
                    + "                   from PRODUCTLISTPERCUSTOMER A,\t"
                    + "                        CUSTOMER B,\t"
                    + "                        BUSINESSUNIT C,\t"
                    + "                        RESIDUALVALUESCHEME D,\t"
                    + "                        PRODUCT E,\t"
                    + "                        SIZEDEFINITION F\t"
                    + "                  where A.AUTOREPLAFTERLIFETIME = 'Y'"
                    + "\t\t                  and A.CUSTOMER_ID = B.CUSTOMER_ID"
                    + "\t\t                  and B.DEFAULTBUSINESSUNIT_ID = C.BUSINESSUNIT_ID"
                    + "\t\t                  and A.RESIDUALVALUESCHEME_ID = D.RESIDUALVALUESCHEME_ID"
                    + "\t\t                  and A.PRODUCT_ID = E.PRODUCT_ID"
                    + "\t\t                  and A.SIZEDEFINITION_ID = F.SIZEDEFINITION_ID"
                    + "\t\t                  and C.PLANT_ID = ?"
                    + "\t\t                order by 1, 4, 5 desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantProcess.getPlant().getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each row is mapped by the DTO constructor, which reads the columns in the order
                // selected above.
                result.add(new DTOUniqueItemForAutoReplacementFlag(rs));
            }
        } catch (SQLException ex) {
            // A SQL error is handed to the exception handler. Whatever was collected so far is
            // still returned, possibly an empty list.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Selects the items that must be put in delay automatically.
     *
     * @param dtoUniqueItemForAutoReplacementFlag customer product line to check
     * @param checkForSizeDefinition whether the size definition is part of the filter
     * @return the IDs of the matching items
     * @throws ServerArchipelException
     */
    public List<Long> getItemsForFlagDelay(DTOUniqueItemForAutoReplacementFlag dtoUniqueItemForAutoReplacementFlag
            , boolean checkForSizeDefinition)
            throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        // declaration section
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(PDUniqueItemHelper.getSqlForUi(checkForSizeDefinition));
            int idx = 1;
            stmt.setLong(idx++, dtoUniqueItemForAutoReplacementFlag.getCustomerID());
            stmt.setLong(idx++, pdUniqueItem.getStatusInCirculationID());
            stmt.setLong(idx++, dtoUniqueItemForAutoReplacementFlag.getProductID());
            if (checkForSizeDefinition) {
                stmt.setLong(idx++, dtoUniqueItemForAutoReplacementFlag.getSizeID());
            } else {
                // Without the size filter the index is still advanced, so the later values keep
                // the same positions whichever way the flag is set.
                idx++;
            }
            stmt.setLong(idx++, dtoUniqueItemForAutoReplacementFlag.getFmID());
            stmt.setInt(idx++, dtoUniqueItemForAutoReplacementFlag.getFlagDelay());
            // The comparison date is today on the server, taken at call time.
            stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            // idx is not incremented after the last parameter.
            stmt.setInt(idx, dtoUniqueItemForAutoReplacementFlag.getCalcWeeks());
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (SQLException ex) {
            // On a SQL error the partial result is returned after handling.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    /**
     * Selects the items that must be put in delay automatically, based on the auto-replacement percentage.
     *
     * @param dtoUniqueItemForAutoReplacementFlag customer product line to check
     * @param checkForSizeDefinition whether the size definition is part of the filter
     * @return the IDs of the matching items
     * @throws ServerArchipelException
     */
    public List<Long> getItemsForFlagWithDelayAutoReplacePerc(DTOUniqueItemForAutoReplacementFlag dtoUniqueItemForAutoReplacementFlag
            , boolean checkForSizeDefinition)
            throws ServerArchipelException {
        List<Long> result = new ArrayList<>();
        // declaration section
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(PDUniqueItemHelper.getSqlForUiAndAutoReplacePerc(checkForSizeDefinition));
            int idx = 1;
            stmt.setLong(idx++, dtoUniqueItemForAutoReplacementFlag.getCustomerID());
            stmt.setLong(idx++, dtoUniqueItemForAutoReplacementFlag.getProductID());
            if (checkForSizeDefinition) {
                stmt.setLong(idx++, dtoUniqueItemForAutoReplacementFlag.getSizeID());
            } else {
                // The index is skipped here as well, so the flag-delay value always lands at the
                // same position.
                idx++;
            }
            stmt.setInt(idx++, dtoUniqueItemForAutoReplacementFlag.getFlagDelay());
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getLong(1));
            }
        } catch (SQLException ex) {
            // On a SQL error the partial result is returned after handling.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }
}
