package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    /*
    * Returns a list of all DISTINCT products per Standard Delivery Line that belong to the given
    * Distribution Point ID and to the given Department ID
    */
    public List<Product> getAllProductsPerDistributionPoint(long customerID, long distribPointID, long departmentID, Date deliveryDate, boolean onlySER, boolean isORPack, boolean isFromDV)
                                                        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Read once up front because the same flag decides both the SQL text and the extra binds
        // below; reading it twice could let the two disagree.
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        long currentBuID = getSession().getCurrentBusinessUnit().getID();

        try {
            // Placeholder order is customer, distribution point, department, then the delivery
            // date twice (active-from and active-until), then, only when internal calc applies and
            // the call comes from DV, the business-unit binds; the optional SQL fragments must
            // stay after the fixed ones so the indexes keep matching.
            String sqlStatement = "select distinct P.PRODUCT_ID \n\t\t\t" +
                                                    " from  STANDARDDELIVERYLINE SDL\t\n             " +
                                                    "left outer join deliveryscheme ds on ds.deliveryscheme_id = sdl.deliveryscheme_id ,\n             STANDARDDELIVERY SD, \n             standarddeliveryamount sda, \n\t\t\t        DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, PRODUCTLISTPERDISTRIBPOINT PLPD ,\n             PRODUCT P , SIZEDEFINITION SZ, FINISHINGMETHOD FM, DAY D \t\n\t\t\t where \n\t\t\t       SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID AND  \n\t\t\t       DIP.ACTIVE = 'Y' AND  \n\t\t\t       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND \n\t\t\t       DEP.ACTIVE = 'Y' AND       \n\t\t\t       DEP.CUSTOMER_ID = ? AND " +
                                                    "SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID AND  \n\t\t\t       SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID AND \n\t\t\t       PLPD.DISTRIBUTIONPOINT_ID = " +
                                                    "SD.DISTRIBUTIONPOINT_ID AND   \t\t\n\t\t\t       DIP.DISTRIBUTIONPOINT_ID = ? and \n            " +
                                                    "DEP.DEPARTMENT_ID = ? and \n            " +
                                                    "SDL.DATEACTIVE <= ? AND SDL.DATEINACTIVE > ? AND \n            " +
                                                    "PLPD.PRODUCT_ID = P.PRODUCT_ID AND \n            " +
                                                    "P.TYPEOFMERCHANDISE <> 5 AND \n            " +
                                                    "PLPD.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID AND\n            " +
                                                    "PLPD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID AND \n            " +
                                                    "sda.standarddeliveryline_id = sdl.standarddeliveryline_id and \n            " +
                                                    "sda.day_id = D.DAY_ID \n" +
                                                    (onlySER ? "and exists (select 1 from productlistpercustomer plpc " +
                                                               "            where plpc.productlistpercustomer_id = sdl.productlistpercustomer_id " +
                                                               "              and plpc.straightevenexchange = 'Y')" : "") +
                                                    (isORPack ? "and P.PACKTYPE = 2" : "") +
                                                    (hasInternalCalc && isFromDV ? " and exists\r\n" 
                                                                                 + " (select 1\r\n          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n         "
                                                                                 + "where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n           and CA.CUSTOMER_ID = DEP.CUSTOMER_ID\r\n           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n"
                                                                                 + "           and (CA.PROCESSBUSINESSUNIT_ID = ? or \r\n"
                                                                                 + PDCustomerActivities.getInternalCalcFilterForAllowedSql()
                                                                                 + "))" : "") + 
                                                    "            group by  SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SD.DISTRIBUTIONPOINT_ID, \n\t\t " +
                                                      "\t       SDL.SEASON_ID, P.PRODUCT_ID, P.CODE,  \n\t\t\t       SZ.SIZEDEFINITION_ID, SZ.CODE,  \n\t\t\t       FM.FINISHINGMETHOD_ID, FM.CODE, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK\n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, distribPointID);
            stmt.setLong(idx++, departmentID);
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);
            // The internal-calc subquery adds one placeholder of its own plus whatever the shared
            // allowed-filter SQL contributes; three binds of the current business unit are made
            // here, so the placeholder count in that filter text must stay in step with these
            // calls or execution fails with a missing or extra parameter.
            if (hasInternalCalc && isFromDV) {
                stmt.setLong(idx++, currentBuID);
                stmt.setLong(idx++, currentBuID);
                stmt.setLong(idx, currentBuID);
            }

            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint for the list, not a row count.
            List<Product> resultArrayList = new ArrayList<Product>(rs.getFetchSize());
            while (rs.next()) {
                Product product = new Product(rs.getLong(1));
                // Each row triggers a separate load of the full product, so the cost grows with
                // the number of matching products.
                loadInfo(product);
                resultArrayList.add(product);
            }

            return resultArrayList;
        } catch (Exception e) {
			// On any failure the handler is called and, if it returns, an empty list is given back
			// instead of null.
			ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and statement only; the connection belongs to the surrounding
            // transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        return Collections.emptyList();
    }

    /*
    * Returns a list of all products per Treatment Check Scheme that belong to the given
    * Treatment Check Scheme ID
    */

    @SuppressWarnings("unchecked")
    public ArrayList getAllProductsPerTreatmentCheckScheme(long treatmentCheckSchemeID, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList products = null;
        String sqlStatement = null;
        try {
            // The four language placeholders come first in column order, then the scheme id, then
            // any selection-criteria binds starting at index 6.
            sqlStatement = "select product.code,\n" +
                    "       (select pd.description\n" +
                    "          from product_desc pd\n" +
                    "         where pd.product_id = product.product_id\n" +
                    "           and pd.language_id = ?),\n" +
                    "       (select pg.code\n" +
                    "          from productgroup pg\n" +
                    "         where pg.productgroup_id = product.productgroup_id),\n" +
                    "       (select f.code from fabric f where f.fabric_id = product.fabric_id),\n" +
                    "       (select wp.code\n" +
                    "          from washingprocess wp\n" +
                    "         where wp.washingprocess_id = product.washingprocess_id),\n" +
                    "       (select pgd.description\n" +
                    "          from productgroup_desc pgd\n" +
                    "         where pgd.productgroup_id =\n" +
                    "               (select pg.productgroup_id\n" +
                    "                  from productgroup pg\n" +
                    "                 where pg.productgroup_id = product.productgroup_id)\n" +
                    "           and pgd.language_id = ?),\n" +
                    "       (select fd.description\n" +
                    "          from fabric_desc fd\n" +
                    "         where fd.fabric_id =\n" +
                    "               (select f.fabric_id\n" +
                    "                  from fabric f\n" +
                    "                 where f.fabric_id = product.fabric_id)\n" +
                    "           and fd.language_id = ?),\n" +
                    "       (select wpd.description\n" +
                    "          from washingprocess_desc wpd\n" +
                    "         where wpd.washingprocess_id =\n" +
                    "               (select wp.washingprocess_id\n" +
                    "                  from washingprocess wp\n" +
                    "                 where wp.washingprocess_id = product.washingprocess_id)\n" +
                    "           and wpd.language_id = ?),\n" +
                    "       product.typeofmerchandise,\n" +
                    "       (select s.suppliernumber\n" +
                    "          from supplier s\n" +
                    "         where s.supplier_id = product.supplier_id),\n" +
                    "       (select s.name from supplier s where s.supplier_id = product.supplier_id),\n" +
                    "       product.systemuser_id,\n" +
					"\t\t\t\tproduct.timestamp\n" +
                    "  from product where product.treatmentcheckscheme_id = ?\n";

            // The criteria clause is appended with "and" after the scheme filter, so the column
            // names it uses must come from getDBColumnByProperty below and refer to the product
            // table as written here.
            String whereClause = getSQLWhere(sc);
            if (whereClause != null)
                sqlStatement = sqlStatement + " and " + whereClause;

            stmt = con.prepareStatement(sqlStatement);
            long languageID = getSession().getCurrentLanguage().getID();
            // All four description subselects use the session language, so rows show descriptions
            // in the current user's language or null where none exists.
            stmt.setLong(1, languageID); stmt.setLong(2, languageID); stmt.setLong(3, languageID); stmt.setLong(4, languageID);
            stmt.setLong(5, treatmentCheckSchemeID);
            if (whereClause != null)
                doBindVariables(6, stmt, sc);

            rs = stmt.executeQuery();

            Product product;
            products = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                product = new Product();
                product.setCode(rs.getString(1));
                product.setShortDescription(rs.getString(2));
                product.setProductGroup(new ProductGroup());
                product.getProductGroup().setCode(rs.getString(3));
                product.setFabric(new Fabric());
                product.getFabric().setCode(rs.getString(4));
                product.setWashingProcess(new WashingProcess());
                product.getWashingProcess().setCode(rs.getString(5));
                // Columns 6 to 8 hold the product-group, fabric and washing-process descriptions
                // but are stored in the ABC code, legacy code and sort address fields; callers
                // reading those fields get descriptions.
                product.setABCCode(rs.getString(6));
                product.setLegacyProductCode(rs.getString(7));
                product.setSortAddress(rs.getString(8));
                product.setTypeOfMerchandise(rs.getInt(9));
                product.setSupplier(new Supplier());
                // A null supplier number reads as 0 through getInt.
                product.getSupplier().setSupplierNumber(rs.getInt(10));
                product.getSupplier().setName(rs.getString(11));
                product.setSystemUserID(rs.getLong(12));
				product.setTimestamp(rs.getTimestamp(13));
                products.add(product);
            }
        } catch (Exception e) {
			// Unlike the distribution-point query, this method returns null on failure, so callers
			// must check for it.
			ExceptionHandlerServer.handle(e);
			return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return products;
    }


    /**
     * Maps a property name from selection criteria or sorting to the SQL expression for it; an
     * unknown name throws IllegalArgumentException rather than returning null.
     */
    public String getDBColumnByPropertyName(String property) {
        if (property.equals("description")) {
            // "description" and "longDescription" resolve to the same language-dependent
            // subselect.
            return getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT",
                    String.valueOf(getSession().getCurrentLanguage().getID()));
        } else if (property.equals("code")) {
            return "PRODUCT.CODE";
        } else if (property.equals("longDescription")) {
            return getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT",
                    String.valueOf(getSession().getCurrentLanguage().getID()));
        } else if (property.equals("shortDescription")) {
            return "PRODUCT.SHORTDESCRIPTION";
        } else if (property.equals("autoReplacement")) {
            return "PRODUCT.AUTOREPLACEMENT";
        } else if (property.equals("garmentSet")) {
            return "PRODUCT.GARMENTSET";
        } else if (property.equals("active")) {
            return "PRODUCT.ACTIVE";
        } else if (property.equals("legacyProductCode")) {
            return "PRODUCT.LEGACYPRODUCTCODE";
        } else if (property.equals("minimumTurnAround")) {
            return "PRODUCT.MINIMUMTURNAROUND";
        } else if (property.equals("model")) {
            return "PRODUCT.MODEL";
        } else if (property.equals("occupancyRelated")) {
            return "PRODUCT.OCCUPANCYRELATED";
        } else if (property.equals("pack")) {
            return "PRODUCT.PACK";
        } else if (property.equals("packingAmount")) {
            return "PRODUCT.PACKINGAMOUNT";
        } else if (property.equals("packingSequence")) {
            return "PRODUCT.PACKINGSEQUENCE";
        } else if (property.equals("recordPassiveStock")) {
            return "PRODUCT.RECORDPASSIVESTOCK";
        } else if (property.equals("soilCountMethod")) {
            return "PRODUCT.SOILCOUNTMETHOD";
        } else if (property.equals("specialSize")) {
            return "PRODUCT.SPECIALSIZE";
        } else if (property.equals("theoreticalWeight")) {
            return "PRODUCT.THEORETICALWEIGHT";
        } else if (property.equals("typeOfMerchandise")) {
            return "PRODUCT.TYPEOFMERCHANDISE";
        } else if (property.equals("volumeUnits")) {
            return "PRODUCT.VOLUMEUNITS";
        } else if (property.equals("parentProduct.code")) {
            // Columns with prefixes such as "a.", "pdm.", "PARENTPRODUCT." or other tables only
            // work in queries that join those tables under exactly these aliases.
            return "a.CODE";
        } else if (property.equals("parentProduct")) {
            return "PRODUCT.PARENTPRODUCT_ID";
        } else if (property.equals("invoiceColumn")) {
            return "PRODUCT.INVOICECOLUMN";
        } else if (property.equals("maxWashes")) {
            return "PRODUCT.MAXWASHES";
        } else if (property.equals("exchangeMethod")) {
            return "PRODUCT.EXCHANGEMETHOD";
        } else if (property.equals("squareMeters")) {
            return "PRODUCT.SQUAREMETERS";
        } else if ("language_id".equals(property)) {
            return "PRODUCT_DESC.LANGUAGE_ID";
        } else if ("businessunit_id".equals(property)) {
            return "BUSINESSUNITACTIVITIES.BUSINESSUNIT_ID";
        } else if (property.equals("RANKING")) {
            return "PRODUCTRANKING.RANKING";
        } else if (property.equals("productGroup")) {
            return "PRODUCT.PRODUCTGROUP_ID";
        } else if ("parentproductgroup_id".equals(property)) {
            return "PARENTPRODUCT.PRODUCTGROUP_ID";
        } else if ("product_id".equals(property)) {
            return "PRODUCT.PRODUCT_ID";
        } else if (property.equals("uniquePoolItem")) {
            return "PRODUCT.UNIQUEPOOLITEM";
        } else if (property.equals("putUpType")) {
            return "PRODUCT.PUTUPTYPE";
        } else if (property.equals("finishingcode")) {
            return "FINISHINGCODE.FINISHINGCODE";
        } else if (property.equals("fulfillmentgroup")) {
            return "PRODUCT.FULFILLMENTGROUP";
        } else if (property.equals("misproduct")) {
            return "MISPRODUCT.CODE";
        } else if (property.equals("benchmarkrelevant")) {
            return "PRODUCT.BENCHMARKRELEVANT";
        } else if (property.equals("storageLine")) {
            return "pdm.STORAGELINE";
        } else if (property.equals("overFlowLine")) {
            return "pdm.OVERFLOWLINE";
        } else if (property.equals("overFlowLine2")) {
            return "pdm.OVERFLOWLINE2";
        } else if (property.equals("cleanLine")) {
            return "pdm.CLEANLINE";
        } else if (property.equals("amberWeight")) {
            return "pdm.AMBERWEIGHT";
        } else if (property.equals("redWeight")) {
            return "pdm.REDWEIGHT";
        } else if (property.equals("overWeight")) {
            return "pdm.OVERWEIGHT";
        } else if (property.equals("dryProgram")) {
            return "pdm.DRYPROGRAM";
        } else if (property.equals("maxcartqty")) {
            return "PRODUCT.MAXCARTQTY";
        } else if (property.equals("optimafactor")) {
            return "PRODUCT.OPTIMAFACTOR";
        } else if (property.equals("packType")) {
            return "PRODUCT.PACKTYPE";
        } else if (property.equals("productGroupCode")) {
            // These subselects refer to the table as "product" and match the shape of the
            // treatment-check-scheme query, so they can be used in its where clause.
            return "       (select pg.code\n" +
                    "          from productgroup pg\n" +
                    "         where pg.productgroup_id = product.productgroup_id)";
        } else if (property.equals("fabricCode")) {
            return "(select f.code from fabric f where f.fabric_id = product.fabric_id)";
        } else if (property.equals("washingProcessCode")) {
            return "       (select wp.code\n" +
                    "          from washingprocess wp\n" +
                    "         where wp.washingprocess_id = product.washingprocess_id)";
        } else if (property.equals("productGroupDesc")) {
            return "       (select pgd.description\n" +
                    "          from productgroup_desc pgd\n" +
                    "         where pgd.productgroup_id =\n" +
                    "               (select pg.productgroup_id\n" +
                    "                  from productgroup pg\n" +
                    "                 where pg.productgroup_id = product.productgroup_id)\n" +
                    "           and pgd.language_id = " + getSession().getCurrentLanguage().getID() + ")";
        } else if (property.equals("fabricDesc")) {
            return "       (select fd.description\n" +
                    "          from fabric_desc fd\n" +
                    "         where fd.fabric_id =\n" +
                    "               (select f.fabric_id\n" +
                    "                  from fabric f\n" +
                    "                 where f.fabric_id = product.fabric_id)\n" +
                    "           and fd.language_id = " + getSession().getCurrentLanguage().getID() + ")";
        } else if (property.equals("washingProcessDesc")) {
            return "       (select wpd.description\n" +
                    "          from washingprocess_desc wpd\n" +
                    "         where wpd.washingprocess_id =\n" +
                    "               (select wp.washingprocess_id\n" +
                    "                  from washingprocess wp\n" +
                    "                 where wp.washingprocess_id = product.washingprocess_id)\n" +
                    "           and wpd.language_id = " + getSession().getCurrentLanguage().getID() + ")";
        } else if (property.equals("supplierNumber")) {
            return "       (select s.suppliernumber\n" +
                    "          from supplier s\n" +
                    "         where s.supplier_id = product.supplier_id)";
        } else if (property.equals("supplierName")) {
            return "(select s.name from supplier s where s.supplier_id = product.supplier_id)";
        } else if (property.equals("productranking_id")) {
            return "PRODUCT.PRODUCTRANKING_ID";
        } else if (property.equals("lotnumberrequired")) {
            return "PRODUCT.LOTNUMBERREQUIRED";
        } else if (property.equals("minApprovalQty")) {
            return "PRODUCT.MINAPPROVALQTY";
        } else if (property.equals("totalPackWeight")) {
            return "PRODUCT.TOTALPACKWEIGHT";
        } else if (property.equals("packVolumeUnits")) {
            return "PRODUCT.PACKVOLUMTEUNITS";
        } else if (property.equals("materialMaintenanceProtection")) {
            // Turns the numeric flag into 'Y' when it equals 1 and 'N' for any other value,
            // including null.
            return "(case PRODUCT.MATERIALMAINTENANCEPROTECTION\r\n" + "         when 1 then\r\n" + "          'Y'\r\n"
                    + "         else\r\n" + "          'N'\r\n" + "       END)";
        } else if (property.equals("customGarmentCharge")) {
            return "PRODUCT.CUSTOMGARMENTCHARGE";
        } else if (property.equals("cleanRoomBatchPairScan")) {
            return "PRODUCT.CLEANROOMBATCHPAIRSCAN";
        } else if (property.equals("uhfTagged")) {
            return "PRODUCT.UHFTAGGED";
        } else if (property.equals("bulkPackingActiveStockType")) {
            return "PRODUCT.BULKPACKINGACTIVESTOCKTYPE";
        } else {
            throw new IllegalArgumentException("Wrong column property " + property); 
        }
    }

    @Override
    public String getDBColumnByProperty(String property) {
        if (property.startsWith("supplier.")) {
            return PDSupplier.getDBColumnByPropertyName(property.substring(property.indexOf("supplier.") + "supplier.".length()));
        } else if (property.startsWith("color.")) {
            return "COLOR.CODE";
        } else if (property.startsWith("fabric.")) {
            return "FABRIC.CODE";
        } else if (property.startsWith("productGroup.")) {
            return PDProductGroup.getDBColumnByPropertyName(property.substring(property.indexOf("productGroup.") + "productGroup.".length()));
        } else if (property.startsWith("sizeType.")) {
            return PDSizeType.getDBColumnByPropertyName(property.substring(property.indexOf("sizeType.") + "sizeType.".length()));
        } else if (property.startsWith("washingProcess.")) {
            return PDWashingProcess.getDBColumnByPropertyName(property.substring(property.indexOf("washingProcess.") + "washingProcess.".length()));
        } else if (property.startsWith("weighingCategory.")) {
            return PDWeighingCategory.getDBColumnByPropertyName(property.substring(property.indexOf("weighingCategory.") + "weighingCategory.".length()));
        } else if (property.startsWith("taxgroup.")) {
            return PDTaxGroup.getDBColumnByPropertyName(property.substring(property.indexOf("taxgroup.") + "taxgroup.".length()));
        } else {
            // Anything without a known prefix falls through to the product mapper, which throws
            // for unknown names.
            return getDBColumnByPropertyName(property);
        }
    }

    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID) throws ServerArchipelException {
    	 return getInvoiceBusinessUnit(customerID, productID, false);
    }

    /**
     * With no current business unit in the session, both current-business-unit filters are
     * excluded; otherwise both are applied.
     */
    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID, boolean checkInternalBU) throws ServerArchipelException {
        return getInvoiceBusinessUnit(customerID, productID, getSession().getCurrentBusinessUnit() == null,
                                      getSession().getCurrentBusinessUnit() == null, checkInternalBU);
    }

    public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID,
                                               boolean excludeFilterForCurrentBUCustomerActivities,
                                               boolean excludeFilterForCurrentBUBusinessActivities) throws ServerArchipelException {
        // Internal business units are not checked unless the caller asks for it.
        return getInvoiceBusinessUnit(customerID, productID, excludeFilterForCurrentBUCustomerActivities, excludeFilterForCurrentBUBusinessActivities, false);
    }

}
