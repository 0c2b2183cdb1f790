package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductUniqueItemService;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {

    private PDProductGroup pdProductGroup;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * When we search for the product in the search field, we have to show the one through PRODUCT_LINK also
     *
     * @param productCode            String describing product code
     * @param searchForNotExisting   boolean
     * @return the product found, or null if none is found
     * @throws ServerArchipelException
     */
    public Product loadProdForSearchField(String productCode, boolean searchForNotExisting) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PersistentObject object = null;
        // This flag decides both the extra PUIS.TYPE column and its join, and the matching null in
        // the PRODUCT_LINK branch; all three must stay in step.
        boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
        long languageID = getSession().getCurrentLanguage().getID();
        try {
            //fill in regular columns
            String sqlColumns = " select distinct PRODUCT.PRODUCT_ID, POP.STERILE, PRODUCT.CODE, "
                    + " PRODUCT.TYPEOFMERCHANDISE, "
                    + getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", String.valueOf(1))
                    + ", "
                    + getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", String.valueOf(languageID))
                    + ", "
                    + " PRODUCT.MODEL, "
                    + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + ", "
                    + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))
                    + ", "
                    + " PRODUCT.SIZETYPE_ID, PRODUCT.SOILCOUNTMETHOD, PRODUCT.WASHINGPROCESS_ID, PRODUCT.PUTUPTYPE, "
                    + " PRODUCT.RECORDPASSIVESTOCK, PRODUCT.ACTIVE, PRODUCT.STOREACTIVESTOCKLOCATION, PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, "
                    + "PRODUCT.SQUAREMETERS, PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC, "
                    + "PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID , PRODUCT.PERCENTAGEFIRSTDELIVERY, "
                    + "PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID, PRODUCT.LOTNUMBERREQUIRED , PRODUCT.PACKTYPE, "
                    + "PRODUCT.UNIQUEPOOLITEM, PRODUCT.ORPACKCONTENTSALLOWED, PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER, PRODUCT.MRPCODE_ID , "
                    + "PG.PRODUCTGROUP_ID, PG.CODE, PG.FIXEDSTOCKROOM, "
                    + " UPPER(" + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(languageID)) + " ) pgdesc, "
                    + " A.ACTIVITY_ID, A.CODE, "
                    + " UPPER(" + getCFsDescriptionSubSelect("A.ACTIVITY_ID", "ACTIVITY", String.valueOf(languageID)) + " ) actdesc, "
                    + " PRODUCT.DEFAULTSTOCKROOM_ID, S.CODE, S.NAME "
                    + ", PRODUCT.PACK, PRODUCT.CHARGELOSSFORPOOL, PRODUCT.ALLOWPREWASH, PRODUCT.BULKPACKINGACTIVESTOCKTYPE "
                    + (hasUniqueItemServiceModule ? ", PUIS.TYPE" : "");
            //fill in the tables
            String sqlTables = " from PRODUCT "
                    + "left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                    + " left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID "
                    + " left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID "
                    + " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID"
                    + (hasUniqueItemServiceModule ? " left outer join PRODUCTUNIQUEITEMSERVICE PUIS on PRODUCT.PRODUCT_ID = PUIS.PRODUCT_ID " : " ");
            //fill in the WHERE statement
            String sqlStatement = sqlColumns + sqlTables + " where PRODUCT.CODE = ?";
            if (searchForNotExisting) {
                // The PRODUCT_LINK branch must yield the same number of columns, in the same order
                // and compatible types, as the PRODUCT select above, including the optional unique
                // item service column; adding or moving a column in one part without the other
                // breaks the UNION or shifts every later index.
                sqlStatement += " UNION ALL "
                        + "select distinct 0, null, PRODUCT_LINK.CODE, "
                        + " 1, " + " '', " + " '', " + " 'N', "
                        + getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", "
                        + getCFsDescriptionSubSelect("PRODUCT_LINK.PRODUCT_LINK_ID", "PRODUCT_LINK", String.valueOf(languageID)) + ", "
                        + " 0, 0, 0, 0, "
                        + " 'N', 'N', 'N', 'N', null, 0 ,"
                        + "'N', 'N', 'N', 'N', 'N', 0 , 100, "
                        + "null, null, 'N', 0, null, 0, 0, 0, "
                        + "null, null, null, 'N', "
                        + "null, null, null, null, null, null, null, "
                        + "'N', 'N', 0, 0 "
                        + (hasUniqueItemServiceModule ? ", null " : "")
                        + " from PRODUCT_LINK "
                        + " where PRODUCT_LINK.CODE NOT IN (SELECT PRODUCT.CODE from PRODUCT)";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, productCode);
            rs = stmt.executeQuery();
            // Only the first row is read; if the joins give more than one row for the code, the
            // rest are ignored, and the result depends on the database's row order.
            if (rs.next()) {
                // Columns are read strictly by position, so every read below must advance idx
                // exactly once in the order of sqlColumns, even when the value is discarded.
                int idx = 1;
                long id = rs.getLong(idx++);
                // The UNION branch always returns 0 as its first column, so an id of 0 with
                // searchForNotExisting set marks a row that came from PRODUCT_LINK, not from
                // PRODUCT.
                if (!(searchForNotExisting && id == 0)) {
                    // POP.STERILE comes from a left outer join, so a NULL here means the product
                    // has no PRODUCTORPACK row and is built as a plain Product; any value,
                    // including 0, makes it a ProductORPack.
                    int sterile = rs.getInt(idx++);
                    if (rs.wasNull()) {
                        object = new Product(id);
                    } else {
                        object = new ProductORPack(id);
                        ((ProductORPack) object).setSterile(sterile);
                    }
                } else {//search in the PRODUCT_LINK table
                    // The first statement and result set are closed before reuse, because both
                    // variables are reassigned here and the finally block only closes the last
                    // ones.
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement("select PRODUCT_LINK_ID from PRODUCT_LINK where CODE = ?");
                    stmt.setString(1, productCode);
                    DbUtils.close(rs);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        // A product found only through PRODUCT_LINK carries nothing but the link
                        // id; none of the other fields are filled in.
                        object = new Product(rs.getLong(1));
                        return (Product) object;
                    } else {
                        return null;
                    }
                }
                ((Product) object).setCode(rs.getString(idx++));
                ((Product) object).setTypeOfMerchandise(rs.getInt(idx++));
                // Color and fabric are built without an id and carry only the description in the
                // current session language.
                Color color = new Color();
                color.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                ((Product) object).setColor(color);
                Fabric fabric = new Fabric();
                fabric.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                ((Product) object).setFabric(fabric);
                ((Product) object).setModel("Y".equals(rs.getString(idx++)));
                ((Product) object).addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                ((Product) object).addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                ((Product) object).setSizeType(new SizeType(rs.getLong(idx++)));
                ((Product) object).setSoilCountMethod(rs.getInt(idx++));
                // A NULL washing process id leaves the washing process unset rather than creating
                // one with id 0.
                long wpID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setWashingProcess(null);
                } else {
                    ((Product) object).setWashingProcess(new WashingProcess(wpID));
                }
                ((Product) object).setPutUpType(rs.getInt(idx++));
                ((Product) object).setRecordPassiveStock("Y".equals(rs.getString(idx++)));
                ((Product) object).setActive("Y".equals(rs.getString(idx++)));
                ((Product) object).setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
                ((Product) object).setBenchmarkRelevant("Y".equals(rs.getString(idx++)));
                // The timestamp is kept only when the column was not NULL, so an unset export date
                // stays null.
                Timestamp exportDate = rs.getTimestamp(idx++);
                ((Product) object).setExportDate(rs.wasNull() ? null : exportDate);
                ((Product) object).setSquareMeters(rs.getDouble(idx++));
                ((Product) object).setMountingProduct("Y".equals(rs.getString(idx++)));
                ((Product) object).setShowOnMountingOrder("Y".equals(rs.getString(idx++)));
                ((Product) object).setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));
                ((Product) object).setShowOnPickListRsc("Y".equals(rs.getString(idx++)));
                ((Product) object).setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
                // A default grade id of 0 is treated the same as NULL and leaves the grade unset.
                long idGrade = rs.getLong(idx++);
                if (rs.wasNull() || idGrade == 0) {
                    ((Product) object).setDefaultQualityGrade(null);
                } else {
                    ((Product) object).setDefaultQualityGrade(new QualityGrade(idGrade));
                }
                ((Product) object).setPercentageFirstDelivery(rs.getInt(idx++));
                idGrade = rs.getLong(idx++);
                if (rs.wasNull() || idGrade == 0) {
                    ((Product) object).setDefaultSalesGrade(null);
                } else {
                    ((Product) object).setDefaultSalesGrade(new QualityGrade(idGrade));
                }
                idGrade = rs.getLong(idx++);
                if (rs.wasNull() || idGrade == 0) {
                    ((Product) object).setDefaultMountingGrade(null);
                } else {
                    ((Product) object).setDefaultMountingGrade(new QualityGrade(idGrade));
                }
                ((Product) object).setLotNumberRequired("Y".equalsIgnoreCase(rs.getString(idx++)));
                ((Product) object).setPackType(rs.getInt(idx++));
                ((Product) object).setUniquePoolItem("Y".equals(rs.getString(idx++)));
                ((Product) object).setOrPackContentsAllowed(rs.getInt(idx++));
                // A NULL minimum or maximum quantity is stored as 0.
                int res = rs.getInt(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setMinQtyToDeliver(0);
                } else {
                    ((Product) object).setMinQtyToDeliver(res);
                }
                res = rs.getInt(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setMaxQtyToDeliver(0);
                } else {
                    ((Product) object).setMaxQtyToDeliver(res);
                }
                // A NULL MRP code id leaves the MRP code unset.
                long mrpCodeID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setMrpCode(null);
                } else {
                    ((Product) object).setMrpCode(new MRPCode(mrpCodeID));
                }
                ((Product) object).setProductGroup(new ProductGroup(rs.getLong(idx++)));
                ((Product) object).getProductGroup().setCode(rs.getString(idx++));
                ((Product) object).getProductGroup().setFixedStockroom("Y".equals(rs.getString(idx++)));
                ((Product) object).getProductGroup().setDescription(rs.getString(idx++));
                ((Product) object).getProductGroup().setAllDescriptions(pdProductGroup.getAllDescriptions(((Product) object).getProductGroup().getID()));

                ((Product) object).getProductGroup().setActivity(new Activity(rs.getLong(idx++)));
                ((Product) object).getProductGroup().getActivity().setCode(rs.getString(idx++));
                ((Product) object).getProductGroup().getActivity().setDescription(rs.getString(idx++));

                // The stockroom code and name come from the same left join, so when the id is NULL
                // they are skipped by advancing idx twice to keep the later columns aligned.
                long defaultStockroomID = rs.getLong(idx++);
                if (rs.wasNull()) {
                    ((Product) object).setDefaultStockroom(null);
                    // Both increments are needed: one for S.CODE and one for S.NAME.
                    idx++;
                    idx++;
                } else {
                    ((Product) object).setDefaultStockroom(new StockRoom(defaultStockroomID));
                    ((Product) object).getDefaultStockroom().setCode(rs.getString(idx++));
                    ((Product) object).getDefaultStockroom().setName(rs.getString(idx++));
                }
                ((Product) object).setPack("Y".equals(rs.getString(idx++)));
                ((Product) object).setChargeLossForPool("Y".equalsIgnoreCase(rs.getString(idx++)));
                ((Product) object).setAllowPreWash(rs.getInt(idx++));
                ((Product) object).setBulkPackingActiveStockType(rs.getInt(idx++));
                // The unique item service type is the last column and only exists when the module
                // is active; idx is not advanced because nothing is read after it.
                if (hasUniqueItemServiceModule) {
                    ((Product) object).setUniqueItemService(new ProductUniqueItemService(((Product) object).getID()));
                    ((Product) object).getUniqueItemService().setType(rs.getInt(idx));
                }
                ((Product) object).setAllModificationGroups(loadAllModificationGroups(((Product) object).getID()));
            }
        } catch (Exception e) {
            // Any failure, including SQL errors, is passed to the exception handler, and the
            // method then falls through to return whatever object had been built so far.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing here covers both the first query and the PRODUCT_LINK lookup, since rs and
            // stmt always point to the last opened ones.
            DbUtils.close(rs, stmt);
        }
        return (Product) object;
    }

    /**
     * finds and returns all products according to the provided criteria
     *
     * @param sc selection criteria
     * @return ArrayList all elements that are found
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // The value -1L is passed as the second argument to the two-argument overload.
        return getCollection(sc, -1L);
    }

}
