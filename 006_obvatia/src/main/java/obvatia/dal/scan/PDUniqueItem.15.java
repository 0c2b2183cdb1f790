package obvatia.dal.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDProduct;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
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

/**
 * Here the UniqueItems are created
 */
@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDProduct pdProduct;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Adds flagID to every item of the wearer inventory that has the given status. The not-exists
     * clause skips items that already carry this flag, so calling it again adds no duplicate rows.
     * flagID is bound twice, once as the inserted value and once in that check.
     */
    public void putFlagForWInvInCirculationGarments(long wInvID, long statusID, long flagID, Date startDate) throws
            ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement = "insert into UNIQUEITEMFLAG (UNIQUEITEM_ID, FLAG_ID, STARTDATE, FREETEXTITEM, " +
                    "SYSTEMUSER_ID, TIMESTAMP) " +
                    "select UI.UNIQUEITEM_ID, ?, ?, null, ?, ? " +
                    "from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP " +
                    "where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and " +
                    "UINP.WEARERINVENTORY_ID = ? and " +
                    "UI.STATUS_ID = ? and " +
                    "not exists (select * from UNIQUEITEMFLAG UIF where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and " +
                    "UIF.FLAG_ID = ?) ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setLong(idx++, flagID);
            stmt.setDate(idx++, startDate);
            stmt.setLong(idx++, getSysUserID());
            // Each row is stamped with the application server's clock, not the database clock.
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, wInvID);
            stmt.setLong(idx++, statusID);
            stmt.setLong(idx++, flagID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * If updateOnlyFutureDate is  true: then only these uniqueitemflag records are updated for which the startdate is in the future
     * compared to the new date = param 4
     *
     * startdate for a group of unique items are updated at once
     *
     * @param wInvID
     * @param statusID
     * @param flagID
     * @param startDate The new startdate
     * @param updateOnlyFutureDate
     * @throws ServerArchipelException
     */
    public void updateFlagForWInvInCirculationGarments(long wInvID, long statusID, long flagID, Date startDate,
                                                       boolean updateOnlyFutureDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        //Only update existing flags
        try {
            // Only rows already holding a different start date are updated, because of the final
            // STARTDATE <> ? clause. With updateOnlyFutureDate, an item qualifies only if some
            // flag on it (of any flag id, since UIF is not filtered by flag) starts after the new
            // date.
            String sqlStatement = "update UNIQUEITEMFLAG UF " +
                    "set UF.STARTDATE = ?, UF.SYSTEMUSER_ID = ?, UF.TIMESTAMP = ?  " +
                    "where UF.UNIQUEITEM_ID IN " +
                    " (select UI.UNIQUEITEM_ID " +
                    "          from UNIQUEITEM UI JOIN UNIQUEITEMNONPOOL UINP ON UI.UNIQUEITEM_ID " +
                    "= UINP.UNIQUEITEM_ID " + (updateOnlyFutureDate ?
                    "     JOIN UNIQUEITEMFLAG UIF ON UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID" : "") +
                    "         where UINP.WEARERINVENTORY_ID = ?            and UI.STATUS_ID = ? " +
                    (updateOnlyFutureDate ? " and UIF.STARTDATE > ?) " : ")") +
                    " and UF.FLAG_ID = ? " +
                    " and UF.STARTDATE <> ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            stmt.setDate(idx++, startDate);
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, wInvID);
            stmt.setLong(idx++, statusID);
            // This placeholder exists only when the future-date join is in the SQL. Leaving out
            // this bind, or adding it without the join, would shift the flag id and date binds.
            if (updateOnlyFutureDate) {
                stmt.setDate(idx++, startDate);
            }
            stmt.setLong(idx++, flagID);
            stmt.setDate(idx++, startDate);

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public UniqueItemNonPool getNonPoolGarmentForWEB(long uiID, WebLanguagesDTO languages) throws
            ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date today = Date.valueOf(LocalDate.now());
        int poolItem = getPoolItem(uiID);

        boolean showLongProductDescription = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");

        try {
            String sqlStatement = "";

            // poolItem 2 takes the non-pool branch: sequence number, per-issue counters and
            // free-extra flag come from UNIQUEITEMNONPOOL. Any other value takes the branch that
            // reads the item through its open temporary assignment and fills those columns with
            // constants.
            if (poolItem == 2) {
                sqlStatement = "select UI.PRIMARYID, UINP.GARMENTSEQUENCENUMBER, " +
                               "UI.PRODUCT_ID, P.CODE, " +
                                               " COALESCE ((select PLPC.CUSTOMDESCRIPTION " +
                                               "from PRODUCTLISTPERCUSTOMER PLPC " +
                                               "where  PLPC.PRODUCT_ID = UI.PRODUCT_ID and" +
                                               " PLPC.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID and" +
                                               " PLPC.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID and" +
                                               " PLPC.CUSTOMER_ID = WEARER.CUSTOMER_ID and" +
                                               " PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ?), " +
                                               pdProduct.getProductDescription(showLongProductDescription, "UI.PRODUCT_ID", "product") + "), " +
                               "UI.SIZEDEFINITION_ID, S.CODE, " +
                               getCFsDescriptionSubSelectForWeb("UI.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
                               "UINP.WEAREREMPLOYMENT_ID, WE.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, " +
                               "UIFI.QUALITYGRADE_ID, " +
                               getCFsDescriptionSubSelectForWeb("UIFI.QUALITYGRADE_ID", "QUALITYGRADE") + ", " +
                               "UIFI.LASTISSUEDATE, " +
                               "UI.STAY_ID, " +
                               getCFsDescriptionSubSelectForWeb("UI.STAY_ID", "STAY") + ", " +
                               "UINP.WASHESTHISISSUE, UI.WASHESTOTAL, UINP.REPAIRSTHISISSUE, UI.REPAIRSTOTAL, " +
                               "UINP.REWASHTHISISSUE, UI.REWASHTOTAL, UIFI.LASTISSUEDATE, UIFI.DAYSINCIRCPREVISSUE, " +
                               "UINP.FREEEXTRAGARMENT, UI.FINISHINGMETHOD_ID, WEARER.CUSTOMER_ID, P.IMAGE_ID , UI.LASTSCANDATE, " +
							   "SUI.SECONDARYID, ui.customerowned " +
                               "from UNIQUEITEM UI left outer join SECONDARYUNIQUEITEM SUI on UI.UNIQUEITEM_ID = SUI.UNIQUEITEM_ID," +
                               "UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE, WEARER, PRODUCT P, SIZEDEFINITION S, UNIQUEITEMFIXEDINFO " +
                               "UIFI " +
                               "where UI.UNIQUEITEM_ID = ? and " +
                               "UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and " +
                               "UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and " +
                               "UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and " +
                               "WE.WEARER_ID = WEARER.WEARER_ID and " +
                               "UI.PRODUCT_ID = P.PRODUCT_ID and " +
                               "UI.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID ";
            } else {
                // Must return the same columns in the same order as the query above, because the
                // result set is read by position. Here the sequence number is fixed at 1, the
                // per-issue counts at 0 and the free-extra flag at 'N'. Only assignments whose
                // RETURNFROMWEARERDATE is null count, so an item that has already been returned
                // finds no row.
                sqlStatement = "select UI.PRIMARYID, 1, " +
                               "UI.PRODUCT_ID, P.CODE, " +
                                               " COALESCE ((select PLPC.CUSTOMDESCRIPTION " +
                                               "from PRODUCTLISTPERCUSTOMER PLPC " +
                                               "where  PLPC.PRODUCT_ID = UI.PRODUCT_ID and" +
                                               " PLPC.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID and" +
                                               " PLPC.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID and" +
                                               " PLPC.CUSTOMER_ID = WEARER.CUSTOMER_ID and" +
                                               " PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ?), " +
                                               pdProduct.getProductDescription(showLongProductDescription, "UI.PRODUCT_ID", "product") + "), " +
                               "UI.SIZEDEFINITION_ID, S.CODE, " +
                               getCFsDescriptionSubSelectForWeb("UI.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +
                               "WTA.WEAREREMPLOYMENT_ID, WE.WEARER_ID, WEARER.WEARERNUMBER, WEARER.FULLNAME, " +
                               "UIFI.QUALITYGRADE_ID, " +
                               getCFsDescriptionSubSelectForWeb("UIFI.QUALITYGRADE_ID", "QUALITYGRADE") + ", " +
                               "UIFI.LASTISSUEDATE, " +
                               "UI.STAY_ID, " +
                               getCFsDescriptionSubSelectForWeb("UI.STAY_ID", "STAY") + ", " +
                               "0, UI.WASHESTOTAL, 0, UI.REPAIRSTOTAL, 0, UI.REWASHTOTAL, UIFI.LASTISSUEDATE, UIFI.DAYSINCIRCPREVISSUE, " +
                               "'N', UI.FINISHINGMETHOD_ID, WEARER.CUSTOMER_ID, P.IMAGE_ID , UI.LASTSCANDATE, SUI.SECONDARYID, ui.customerowned " +
                               "from UNIQUEITEM UI left outer join SECONDARYUNIQUEITEM SUI on UI.UNIQUEITEM_ID = SUI.UNIQUEITEM_ID," +
                               "WEARERTEMPASSIGNMENT WTA, WEAREREMPLOYMENT WE, WEARER, PRODUCT P, SIZEDEFINITION S, UNIQUEITEMFIXEDINFO " +
                               "UIFI " +
                               "where UI.UNIQUEITEM_ID = ? and " +
                               "WTA.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID and " +
                               "UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and " +
                               "WTA.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and " +
                               "WE.WEARER_ID = WEARER.WEARER_ID and " +
                               "UI.PRODUCT_ID = P.PRODUCT_ID and " +
                               "UI.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID and " +
                               " WTA.RETURNFROMWEARERDATE is null";
            }

            // The parameters are bound in the order their placeholders appear: two dates for the
            // custom-description subselect, then one user/plant language pair for each of the four
            // description subselects (product, size, quality grade, stay), then the item id. This
            // assumes each description fragment, the product one included, adds exactly two
            // placeholders. A change to any of these helpers shifts every later index.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, today);
            stmt.setDate(idx++, today);
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, uiID);
            rs = stmt.executeQuery();

            // When neither join finds a row, NoDataFoundException is thrown inside the try. It
            // goes to ExceptionHandlerServer, and if that handler returns, the method returns
            // null.
            if (!rs.next()) {
                throw new NoDataFoundException("", "");
            } else {
                UniqueItemNonPool uniqueitem = new UniqueItemNonPool(uiID);

                uniqueitem.setPrimaryID(rs.getString(1));
                uniqueitem.setGarmentSequenceNumber(rs.getInt(2));

                uniqueitem.setProduct(new Product(rs.getLong(3)));
                uniqueitem.getProduct().setCode(rs.getString(4));
                String description = rs.getString(5);
                uniqueitem.getProduct().addDescription(new DescriptionObject('X', null, description));

                uniqueitem.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                uniqueitem.getSizeDefinition().setCode(rs.getString(7));
                description = rs.getString(8);
                uniqueitem.getSizeDefinition().addDescription(new DescriptionObject('X', null, description));

                uniqueitem.setWearerEmployment(new WearerEmployment(rs.getLong(9)));
                uniqueitem.getWearerEmployment().setWearer(new Wearer(rs.getLong(10)));
                uniqueitem.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(11));
                uniqueitem.getWearerEmployment().getWearer().setFullName(rs.getString(12));

                uniqueitem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uiID));

                // The quality grade is optional. The object and its description are set only when
                // the id column is not SQL null, because getLong would return 0 for null.
                long id = rs.getLong(13);
                if (!rs.wasNull()) {
                    uniqueitem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(id));
                    description = rs.getString(14);
                    uniqueitem.getUniqueItemFixedInfo().getQualityGrade().addDescription(new DescriptionObject('X', null, description));
                }
                uniqueitem.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(15));

                uniqueitem.setStay(new Stay(rs.getLong(16)));
                uniqueitem.getStay().addDescription(new DescriptionObject('X', null, rs.getString(17)));

                uniqueitem.setWashesThisIssue(rs.getInt(18));
                uniqueitem.setWashesTotal(rs.getInt(19));
                uniqueitem.setRepairsThisIssue(rs.getInt(20));
                uniqueitem.setRepairsTotal(rs.getInt(21));
                uniqueitem.setRewashThisIssue(rs.getInt(22));
                uniqueitem.setRewashTotal(rs.getInt(23));

                // Overwrites the last issue date set from column 15. Both columns select
                // UIFI.LASTISSUEDATE, so the value is the same.
                uniqueitem.getUniqueItemFixedInfo().setLastIssueDate(rs.getDate(24));
                uniqueitem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(25));

                uniqueitem.setFreeExtraGarment("Y".equals(rs.getString(26)));
                uniqueitem.setFinishingMethod(new FinishingMethod(rs.getLong(27)));
                uniqueitem.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(28)));

                // special product description & code
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(today,
                                                                                                         uniqueitem.getWearerEmployment()
                                                                                                                 .getWearer()
                                                                                                                 .getCustomer()
                                                                                                                 .getID(),
                                                                                                         uniqueitem.getProduct()
                                                                                                                 .getID(),
                                                                                                         uniqueitem.getSizeDefinition()
                                                                                                                 .getID(),
                                                                                                         uniqueitem.getFinishingMethod()
                                                                                                                 .getID());

                // The customer product list can replace the code from PRODUCT. The description
                // computed in SQL is dropped below, only when a custom description exists, so the
                // product keeps exactly one description.
                if (plpc != null && plpc.getCustomCode() != null) {
                    uniqueitem.getProduct().setCode(plpc.getCustomCode());
                }

                if (plpc != null && plpc.getCustomDescription() != null) {
                    uniqueitem.getProduct().setAllDescriptions(new ArrayList<>());
                    uniqueitem.getProduct()
                            .addDescription(new DescriptionObject('X', null, plpc.getCustomDescription()));
                }

                // The image id can be null. Like the quality grade, it is checked with wasNull so
                // that no Image with id 0 is created.
                long imageid = rs.getLong(29);
                if (!rs.wasNull()) {
                    uniqueitem.getProduct().setImage(new Image(imageid));
                }
                
                // The last three columns are read with a running index starting at 30. A new
                // column put before them must move this start.
                int i = 30;
                
                uniqueitem.setLastScanDate(rs.getTimestamp(i++));
                
                uniqueitem.setSecondaryID(rs.getString(i++));
				
				// Unlike the free-extra flag, which needs an exact "Y", this flag is compared
				// case-insensitively.
				uniqueitem.setCustomerOwned("Y".equalsIgnoreCase(rs.getString(i++)));
                
                return uniqueitem;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("fullName")) {
            return "WEARER.FULLNAME";
        } else if (property.equals("customerEmployeeNumber")) {
            return "WEARER.CUSTOMEREMPLOYEENUMBER";
        } else if (property.equals("wearerNumber")) {
            return "WEARER.WEARERNUMBER";
        } else if (property.equals("wearer_ID")) {
            return "WEARER.WEARER_ID";
        } else if (property.equals("searchName")) {
            return "WEARER.SEARCHNAME";
        } else if (property.equals("primaryID")) {
            return "UNIQUEITEM.PRIMARYID";
        } else if (property.equals("code")) {
            return "PRODUCT.CODE";
        } else if (property.equals("activeStockLocation")) {
            return "UNIQUEITEM.ACTIVESTOCKLOCATION_ID";
        } else if (property.equals("finishingMethod")) {
            return "UNIQUEITEM.FINISHINGMETHOD_ID";
        } else if (property.equals("product")) {
            return "UNIQUEITEM.PRODUCT_ID";
        } else if (property.equals("sizeDefinition")) {
            return "UNIQUEITEM.SIZEDEFINITION_ID";
        } else if (property.equals("wearerEmployment")) {
            return "WEAREREMPLOYMENT.WEAREREMPLOYMENT_id";
        } else if (property.equals("freeExtraGarment")) {
            return "uniqueitemnonpool.freeextragarment";
        } else if (property.equals("pool")) {
            return "UNIQUEITEM.POOLITEM";
        }else if (property.equals("customerOwned")) {
            return "UNIQUEITEM.CUSTOMEROWNED";
        }
        else if (property.equals("UNIQUEITEM_ID")){
             return "UNIQUEITEM.UNIQUEITEM_ID";
        }
        else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    /**
     * @param activeStockLocationID Active stocklocation id
     * @return Arraylist of uniqueitems
     * @throws ServerArchipelException
     */
    public ArrayList getUniqueItemsForActiveStockLocation(long activeStockLocationID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            String sqlStatement = "select a.uniqueitem_id, a.relatedcustomer_id, a.product_id, a.sizedefinition_id " +
                                  "from uniqueitem a " +
                                  "where a.activestocklocation_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, activeStockLocationID);

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint, since the list grows as needed.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                long id = rs.getLong(1);
                UniqueItemPool obj = new UniqueItemPool(id);
                final long id2 = rs.getLong(2);
                if (!rs.wasNull()) {
                    obj.setRelatedCustomer(new Customer(id2));
                }
                obj.setProduct(new Product(rs.getLong(3)));
                obj.setSizeDefinition(new SizeDefinition(rs.getLong(4)));
                al.add(obj);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

}
