package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.PersistenceDelegate;
import obvatia.util.SelectionCriteria;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for products.
 */
@Repository
public class PDProduct extends PersistenceDelegate<Product> {

    /**
     * Appends one line, each starting with "\n -  ", for every reason why the row in rs was
     * excluded by the selection. The existing errorMsg is kept, so callers can accumulate
     * messages.
     */
    protected String buildErrorMsg_Part1(SelectionCriteria sc,
            long productGroupIDFromSelCriteria,
            int productType,
            List<Object> allowedTypesOfMerchandize,
            ResultSet rs,
            String productGroupIDs,
            long filterForProductPrefferedSupplierID,
            String errorMsg,
            int noOfCond,
            int saveIndexProductCode,
            int realMerchandizeType,
            long realProductGroupID,
            int posToTakeObject) throws SQLException {
        // Column 2 holds the Y/N flag that is compared against the requested product type.
        if (productType == 80) {
            if ("Y".equals(rs.getObject(2))) {
                errorMsg += "\n -  "
                        + getResourceBundle().getString("msgPDProduct1");
            }
        }

        if (productType == 77) {
            if ("N".equals(rs.getObject(2))) {
                errorMsg += "\n -  "
                        + getResourceBundle().getString("msgPDProduct2");
            }
        }

        if (productGroupIDFromSelCriteria != -1) {
            if (productGroupIDFromSelCriteria != realProductGroupID) {
                errorMsg += "\n -  "
                        + getResourceBundle().getString("msgPDProduct3");
            }
        }

        if (productGroupIDs != null && productGroupIDs.length() > 0) {
            // This is a substring test on the id list, so a group id that occurs inside a longer
            // id in the list also counts as found; for example 12 is found in "112,130".
            if (productGroupIDs.indexOf(String.valueOf(realProductGroupID)) < 0) {
                errorMsg += "\n -  "
                        + getResourceBundle().getString(
                                "msgPDProductProductGroupsMultiple");
            }
        }

        if (filterForProductPrefferedSupplierID > 0) {
            // The preferred supplier column is read only when this filter is active, and the read
            // advances posToTakeObject. Later condition columns therefore shift by one depending
            // on this filter.
            if (filterForProductPrefferedSupplierID != rs.getLong(posToTakeObject++)) {
                errorMsg += "\n -  "
                        + getResourceBundle().getString(
                                "msgPDProductPrefferedSupplier");
            }
        }

        if (allowedTypesOfMerchandize != null) {
            if (!allowedTypesOfMerchandize.contains(realMerchandizeType)) {
                if (realMerchandizeType == 2) {
                    errorMsg += "\n -  "
                            + getResourceBundle().getString("msgPDProduct6");
                } else if (realMerchandizeType == 1) {
                    errorMsg += "\n -  "
                            + getResourceBundle().getString("msgPDProduct7");
                } else if (realMerchandizeType == 3) {
                    errorMsg += "\n -  "
                            + getResourceBundle().getString("msgPDProduct8");
                } else if (realMerchandizeType == 4) {
                    errorMsg += "\n -  "
                            + getResourceBundle().getString("msgPDProduct9");
                } else if (realMerchandizeType == 5) {
                    errorMsg += "\n -  "
                            + getResourceBundle().getString("msgPDProduct26");
                }
            }
        }

        // Each condition except the product code one owns exactly one result column, taken in
        // condition order starting at posToTakeObject. The column order of the query must match
        // the order of the conditions.
        for (int i = 0; i < noOfCond; i++) {
            if (saveIndexProductCode != i) {
                if (sc.getField(i).equals("pack")) {
                    // The requested value is cast to String, so a pack condition must carry a
                    // String value.
                    if (!((String) sc.getValue(i)).equals(rs.getString(posToTakeObject))) {
                        if ("Y".equals(sc.getValue(i))) {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct4");
                        } else {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct5");
                        }
                    }
                } else if (sc.getField(i).equals("typeOfMerchandise")) {
                    int realTOM = rs.getInt(posToTakeObject);
                    int fixedTOM = (Integer) sc.getValue(i);

                    // Operator 1 reports when the types differ and operator 2 when they are equal.
                    // Type 5 has no message here, although the allowed-types check above has one.
                    if ((realTOM == fixedTOM && sc.getRelOperator(i) == 2)
                            || (realTOM != fixedTOM && sc.getRelOperator(i) == 1)) {
                        if (realTOM == 2) {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct6");
                        } else if (realTOM == 1) {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct7");
                        } else if (realTOM == 3) {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct8");
                        } else if (realTOM == 4) {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct9");
                        }
                    }
                } else if (sc.getField(i).equals("active")) {
                    if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), (String) rs.getString(posToTakeObject))) {
                        if ("Y".equals(sc.getValue(i))) {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct10");
                        } else {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct11");
                        }
                    }
                } else if (sc.getField(i).equals("code")) {
                } else if ("product_id".equals(sc.getField(i))) {
                    // The value is cast and unboxed, so a product_id condition must carry a
                    // non-null Long.
                    long filteredProductID = (Long) sc.getValue(i);
                    if (filteredProductID != rs.getLong(posToTakeObject) && (sc.getRelOperator(i) == 1) || (filteredProductID == rs.getLong(posToTakeObject) && sc.getRelOperator(i) == 2)) {
                        errorMsg += "\n -  "
                                + getResourceBundle().getString("msgPDProduct12");
                    }
                } else if (sc.getField(i).equals("recordPassiveStock")) {
                    if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), (String) rs.getString(posToTakeObject))) {
                        if ("Y".equals(sc.getValue(i))) {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct22");
                        } else {
                            errorMsg += "\n -  "
                                    + getResourceBundle().getString("msgPDProduct21");
                        }
                    }
                } else {
                    // Fields without their own message are reported generically as the column name
                    // followed by the value found in the row.
                    errorMsg += "\n -  "
                            + getResourceBundle().getString("msgPDProduct13")
                            + " "
                            + getDBColumnByPropertyName(sc.getField(i))
                            + ":"
                            + rs.getObject(posToTakeObject);
                }
                // The position advances for every non-code condition, even where no message was
                // added, so the next condition reads its own column.
                posToTakeObject++;
            }
        }

        if (allowedTypesOfMerchandize != null) {
            if (allowedTypesOfMerchandize.size() < 5) {
            }
        }
        return errorMsg;
    }

    /**
     * Maps one row into a Product, or into a ProductORPack when the pack type is 2 or 3. Columns
     * are read strictly in order through idx, so any change to the select list must be made in the
     * same place here.
     */
    private Product setProductFields(int orderByCondition,
            ResultSet rs,
            long filterForInternalBusinessUnitId,
            long filterForProcessingBusinessUnitId,
            long invoiceBuID, long id) throws SQLException {
        // Reading starts at column 2; column 1 is not read here.
        int idx = 2;

        PersistentObject object = null;
        int packType = rs.getInt(idx++);
        if (packType == 2
                || packType == 3) {
            object = new ProductORPack(id);
        } else {
            object = new Product(id);
        }
        ((Product) object).setPackType(packType);
        ((Product) object).setCode(rs.getString(idx++));
        ((Product) object).setTypeOfMerchandise(rs.getInt(idx++));
        Color color = new Color();
        color.addDescription(new DescriptionObject('X',
                getSession().getCurrentLanguage(), rs.getString(idx++)));
        ((Product) object).setColor(color);
        Fabric fabric = new Fabric();
        fabric.addDescription(new DescriptionObject('X',
                getSession().getCurrentLanguage(), rs.getString(idx++)));
        ((Product) object).setFabric(fabric);

        ((Product) object).setModel("Y".equals(rs.getString(idx++)));

        // Ordering 2 puts the long description in the second of the two description columns.
        // Either way, both columns are consumed, so idx stays aligned.
        if (orderByCondition == 2) {
            idx++; // skip the column not used for this ordering
            ((Product) object).addLongDescription(new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(), rs.getString(idx++)));
        } else {
            ((Product) object).addDescription(new DescriptionObject(
                    'X',
                    getSession().getCurrentLanguage(), rs.getString(idx++)));
            idx++; // skip the column not used for this ordering
        }

        ((Product) object).setSizeType(
                new SizeType(rs.getLong(idx++)));
        ((Product) object).getSizeType().setCode(rs.getString(idx++));
        ((Product) object).getSizeType().setDescription(rs.getString(idx++));
        ((Product) object).setSoilCountMethod(rs.getInt(idx++));
            long wpID = rs.getLong(idx++);
            ((Product) object).setWashingProcess(rs.wasNull()
                    ? null
                    : new WashingProcess(wpID));
            ((Product) object).setPutUpType(rs.getInt(idx++));
        ((Product) object).setRecordPassiveStock(
                "Y".equals(rs.getString(idx++)));
        ((Product) object).setActive("Y".equals(rs.getString(idx++)));
        ((Product) object).setStoreActiveStockLocation(
                "Y".equals(rs.getString(idx++)));

        ((Product) object).setBenchmarkRelevant("Y".equals(rs.getString(idx++)));
        Timestamp exportDate = rs.getTimestamp(idx++);
            ((Product) object).setExportDate(rs.wasNull()
                    ? null
                    : exportDate);
        ((Product) object).setSquareMeters(rs.getDouble(idx++));
        // Two columns are skipped here; they must stay in the select list to keep the following
        // positions.
        idx += 2;

        ((Product) object).setMountingProduct("Y".equals(rs.getString(idx++)));
        ((Product) object).setShowOnMountingOrder(
                "Y".equals(rs.getString(idx++)));
        ((Product) object).setShowOnDisMountingOrder(
                "Y".equals(rs.getString(idx++)));
        ((Product) object).setShowOnPickListRsc(
                "Y".equals(rs.getString(idx++)));

        ((Product) object).setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
        
        // The default quality, sales and mounting grades treat both SQL NULL and 0 as "no grade".
        // The residual value scheme treats only NULL that way.
        long idGrade = rs.getLong(idx++);
        ((Product) object).setDefaultQualityGrade(!rs.wasNull() && idGrade!=0L ? new QualityGrade(idGrade) : null);
        ((Product) object).setPercentageFirstDelivery(rs.getInt(idx++));
        
        long idResidualValue = rs.getLong(idx++);
        ((Product) object).setDefaultResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(idResidualValue));
        
        idGrade = rs.getLong(idx++);
        ((Product) object).setDefaultSalesGrade(!rs.wasNull() && idGrade!=0L ? new QualityGrade(idGrade) : null);

        idGrade = rs.getLong(idx++);
        ((Product) object).setDefaultMountingGrade(!rs.wasNull() && idGrade!=0L ? new QualityGrade(idGrade) : null);        
        
        
        ((Product) object).setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
        
        int sterile = rs.getInt(idx++);
        // A sterile value is stored only on OR packs, but its column is always consumed.
        if (!rs.wasNull() && object instanceof ProductORPack){
          ((ProductORPack)object).setSterile(sterile);
        }
        
        ((Product) object).setLotNumberRequired("Y".equalsIgnoreCase(rs.getString(idx++)));

        ((Product) object).setUniquePoolItem("Y".equals(rs.getString(idx++)));
        ((Product) object).setOrPackContentsAllowed(rs.getInt(idx++));
        // A NULL min or max delivery quantity becomes 0.
        int res = rs.getInt(idx++);
        ((Product) object).setMinQtyToDeliver(rs.wasNull() ? 0 : res);
        res = rs.getInt(idx++);
        ((Product) object).setMaxQtyToDeliver(rs.wasNull() ? 0 : res);
        long mrpCodeID = rs.getLong(idx++);
        ((Product) object).setMrpCode(rs.wasNull()?null:new MRPCode(mrpCodeID));
        ((Product) object).setProductGroup(new ProductGroup(rs.getLong(idx++)));
        ((Product) object).getProductGroup().setCode(rs.getString(idx++));
        ((Product) object).getProductGroup().setFixedStockroom(
                "Y".equals(rs.getString(idx++)));
        ((Product) object).getProductGroup().setDescription(rs.getString(idx++));
        ((Product) object).getProductGroup().setActivity(
                new Activity(rs.getLong(idx++)));
        ((Product) object).getProductGroup().getActivity().setCode(rs.getString(idx++));
        ((Product) object).getProductGroup().getActivity().setDescription(
                rs.getString(idx++));
        long defaultStockroomID = rs.getLong(idx++);
        // Without a stockroom, its code and name columns are skipped so the next columns line up.
        if (rs.wasNull()) {
            ((Product) object).setDefaultStockroom(null);
            idx += 2;
        } else {
            ((Product) object).setDefaultStockroom(new StockRoom(defaultStockroomID));
            ((Product) object).getDefaultStockroom().setCode(rs.getString(idx++));
                ((Product) object).getDefaultStockroom().setName(
                        rs.getString(idx++));
        }
                ((Product) object).setChargeLossForPool(
                        "Y".equalsIgnoreCase(rs.getString(idx++)));
                
                ((Product) object).setAllowPreWash(rs.getInt(idx++));
                
                ((Product) object).setSalesOnly("Y".equals(rs.getString(idx)));
                
                // Only when both business unit filters are set is the legacy group code
                // overwritten, with the form "processing*internal*invoice"; for example 4*7*9.
                if (filterForInternalBusinessUnitId != -1 && 
                        filterForProcessingBusinessUnitId != -1){
                    
                ((Product) object).getProductGroup().setLegacyProductGroupCode(
                        filterForProcessingBusinessUnitId+"*"+
                        filterForInternalBusinessUnitId+"*"+
                        invoiceBuID
                 );
                
        }

        return (Product) object;
    }

    /**
     * Returns the value of the condition for filterName and removes that condition from sc, so the
     * later matching does not see it again. Returns null when sc is null or has no such condition.
     */
    protected Object calculateFilterValue(SelectionCriteria sc, String filterName) {
        SelectionCriteria.ConditionObject co = null;
        Object filterValue = null;

        if (sc != null) {
            co = sc.getConditionForField(filterName);
        }
        if (co != null) {
            filterValue = (Object) co.getValue();
            sc.removeCondition(co);
        }

        return filterValue;
    }
}
