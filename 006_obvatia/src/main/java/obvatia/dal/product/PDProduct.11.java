package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.CodeTapePlacement;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.MISProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.ProvisionGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.garment.PDSortAddressProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ITableRowHelper;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for products. The collection query assembles the SQL from optional
 * pieces, binds its parameters, and maps each result row onto a Product, optionally passing
 * it to a row helper.
 */
@Repository
public class PDProduct
    extends PersistenceDelegate<Product>
{

    private PDSortAddressProduct pdSortAddressProduct;
    private PDCountry            pdCountry;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Builds and runs one query over products and returns a list with one entry per row: either
     * the Product itself or whatever the row helper maps it to. Returns null if a SQLException
     * occurs. A business unit id of -1 means no business-unit filter.
     */
    public ArrayList getCollection(SelectionCriteria sc,
                                   long              aBusinessUnitId,
                                   ITableRowHelper   aTableRowHelper)
        throws ServerArchipelException
    {
        Connection         con   = Transaction.getConnection();
        PreparedStatement  stmt  = null;
        ResultSet          rs    = null;
        ArrayList          al    = null;
        Product            p     = new Product();

        Language crtLanguage = getSession().getCurrentLanguage();
        long languageID = crtLanguage.getID();
        String crtLanguageID = String.valueOf(languageID);

        boolean onlyForCurrentPlant = false;
        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(getSession());
	    // With US tax definition, the taxable country follows the plant of the current business
	    // unit. Otherwise the default taxable country is used. A null country drops the tax join,
	    // and the tax group columns become nulls.
	    Country country = (isTaxDefinitionUS ? pdCountry.getTaxableCountry(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID(),false) : pdCountry.getTaxableCountry());

	    boolean hasMicross = false;
	    boolean hasBDE = false;

        // A failure to read the setting is logged and treated as 0, so the min/max columns are
        // simply left out rather than failing the whole query.
        int minMaxQtyToDeliverSetting = 0;
        try {
        	minMaxQtyToDeliverSetting = systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER");
        } catch (Exception e) {
        	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        	minMaxQtyToDeliverSetting = 0;
        }
        
        // The plant marker is taken out of the criteria before getSQLWhere sees it, so it is not
        // rendered as an ordinary condition. It is applied instead as a join to
        // PLANTPRODUCTSETTINGS and an extra bound plant id.
        if (sc != null && sc.getConditionForField("selectOnlyForPlant") != null) {
        	onlyForCurrentPlant = true;
        	sc.removeCondition("selectOnlyForPlant", 1, "Y", 9);
        }
        boolean bcentralStockRoomCondition= false;
        // Like the plant marker, this condition is removed before the where clause is built. It
        // only switches on the extra stockroom columns and join.
        if (sc != null && sc.getConditionForField("forCentralStockRoom") != null) {
        	bcentralStockRoomCondition = true;
        	sc.removeCondition(sc.getConditionForField("forCentralStockRoom"));
        }
        
        hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
        hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
        boolean hasAmtSort = systemSettingsAndModulesMgr.hasModule(ABSModules.AMTSORT);
        try
        {
        	String sqlColumns = 
 	            " SELECT PRODUCT.PRODUCT_ID, PRODUCT.CODE, PRODUCT.PACKINGSEQUENCE,  " +
	            " PRODUCT.PACKINGAMOUNT, PRODUCT.ACTIVE, PRODUCT.GARMENTSET, PRODUCT.PACK, " + 
	            " PRODUCT.MODEL,  PRODUCT.OCCUPANCYRELATED, PRODUCT.SPECIALSIZE, PRODUCT.VOLUMEUNITS, " + 
	            " PRODUCT.THEORETICALWEIGHT,  PRODUCT.LEGACYPRODUCTCODE,  " + 
	            " PRODUCT.SOILCOUNTMETHOD, PRODUCT.RECORDPASSIVESTOCK,  " + 
	            " PRODUCT.TYPEOFMERCHANDISE, PRODUCT.MINIMUMTURNAROUND,  " + 
	            " PRODUCT.AUTOREPLACEMENT, PRODUCT.SHORTDESCRIPTION, PRODUCT.ALLOWONEOFFORDERINGONRA, " + 
	            " PRODUCT.CODETAPEPLACEMENT_ID, " + 
    		    getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + ", " +
    		    getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + 
                ",  PRODUCT.FABRIC_ID, FABRIC.CODE, " + 
    		    getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC", crtLanguageID) +
    		    ",  PRODUCT.COLOR_ID, COLOR.CODE, " + 
    		    getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR", crtLanguageID) +
    		    ",  PRODUCT.SUPPLIER_ID, SUPPLIER.SUPPLIERNUMBER, SUPPLIER.NAME, " + 
    		    " PRODUCT.SIZETYPE_ID, SIZETYPE.CODE, " +
    		    getCFsDescriptionSubSelect("PRODUCT.SIZETYPE_ID", "SIZETYPE", crtLanguageID) + 
        	    ",  PRODUCT.WASHINGPROCESS_ID, WASHINGPROCESS.CODE, " + 
        	    getCFsDescriptionSubSelect("PRODUCT.WASHINGPROCESS_ID", "WASHINGPROCESS", crtLanguageID) + 
        	    ",  PRODUCT.PRODUCTGROUP_ID, PRODUCTGROUP.CODE, " + 
        	    getCFsDescriptionSubSelect("PRODUCT.PRODUCTGROUP_ID", "PRODUCTGROUP", crtLanguageID) + 
            	",  PRODUCT.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORY.CODE, " + 
            	getCFsDescriptionSubSelect("PRODUCT.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", crtLanguageID) + 
            	",  PRODUCT.PARENTPRODUCT_ID, a.CODE, " + 
            	getCFsDescriptionSubSelect("PRODUCT.PARENTPRODUCT_ID", "PRODUCT", crtLanguageID) + 
            	",  PRODUCT.REGISTRATIONUNIT_ID, REGISTRATIONUNIT.CODE, "+ 
            	getCFsDescriptionSubSelect("PRODUCT.REGISTRATIONUNIT_ID", "REGISTRATIONUNIT", crtLanguageID) +
            	",  PRODUCT.SYSTEMUSER_ID, PRODUCT.TIMESTAMP, " +  
            	" a.PRODUCTGROUP_ID, PRODUCTGROUPa.CODE, " + 
            	getCFsDescriptionSubSelect("a.PRODUCTGROUP_ID", "PRODUCTGROUP", crtLanguageID) + 
            	", " +
            	" a.WEIGHINGCATEGORY_ID, WEIGHINGCATEGORYa.CODE, " + 
            	getCFsDescriptionSubSelect("a.WEIGHINGCATEGORY_ID", "WEIGHINGCATEGORY", crtLanguageID) + 
            	", " +
            	" PRODUCT.INVOICECOLUMN, " + 
            	" PRODUCT.RENTTURNOVERGROUP_ID, PRODUCT.WASHTURNOVERGROUP_ID, " + 
            	" PRODUCT.REPLACEMENTTURNOVERGROUP_ID, PRODUCT.SALESTURNOVERGROUP_ID, " +
				" PRODUCT.LOSSTURNOVERGROUP_ID, " + 
            	" PRODUCT.MAXWASHES, PRODUCT.UNIQUEPOOLITEM, PRODUCT.PUTUPTYPE, PRODUCT.EXCHANGEMETHOD, " + 
            	" PRODUCT.EANNUMBER, " + 
            	" PRODUCT.FINISHINGCODE_ID, FINISHINGCODE.FINISHINGCODE, PRODUCT.FULFILLMENTGROUP, " +
            	" PRODUCT.STOREACTIVESTOCKLOCATION, " + 
            	" PRODUCT.MISPRODUCT_ID, MISPRODUCT.CODE, PRODUCT.BENCHMARKRELEVANT, PRODUCT.EXPORTDATE, " +
            	" PRODUCT.SQUAREMETERS, ";
            
            // The Micross part always adds nine columns, real or literal. The reader skips the
            // same nine (idx += 9) when the module is off, so the count here and there must stay
            // equal.
            if (hasMicross) {
            	sqlColumns = sqlColumns +
            	" pdm.PRODUCT_ID, pdm.STORAGELINE, pdm.OVERFLOWLINE, pdm.OVERFLOWLINE2, pdm.CLEANLINE, " + 
            	" pdm.AMBERWEIGHT, pdm.REDWEIGHT, pdm.OVERWEIGHT, pdm.DRYPROGRAM ";
            } else {
            	// placeholders keep the column positions when the module is absent
            	sqlColumns = sqlColumns +
            	" 0, 0, 0, 0, 0, 0, 0, 0, 0 ";
            }
            
            sqlColumns = sqlColumns +
            ", PRODUCT.MAXCARTQTY, " + 
            "  PRODUCT.ADVANCETURNOVERGROUP_ID , PRODUCT.CORRECTIONSTURNOVERGROUP_ID, PRODUCT.OPTIMAFACTOR, " + 
            "  PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID, RESIDUALVALUESCHEME.CODE, " +
            	getCFsDescriptionSubSelect("PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID", "RESIDUALVALUESCHEME", crtLanguageID) + 
            " , PRODUCT.ABCCODE, null, "; 
            
            // Exactly one column is added in either branch, so the positions of the columns after
            // it are the same with and without BDE.
            if (hasBDE) {
            	sqlColumns = sqlColumns +
            " provgr.PROVISIONGROUP_ID";
            } else {
            	sqlColumns = sqlColumns +
            " 0 ";
            	
            } 
            
            sqlColumns = sqlColumns +
            " , PRODUCT.MOUNTINGPRODUCT, PRODUCT.SHOWONMOUNTINGORDER, PRODUCT.SHOWONDISMOUNTINGORDER, PRODUCT.SHOWONPICKLISTRSC, PRODUCT.USEGRADECATEGORYDEFECT, PRODUCT.DEFAULTRETURNGRADE_ID ";
            sqlColumns = sqlColumns +
            " , PRODUCT.PERCENTAGEFIRSTDELIVERY, PRODUCT.DEFAULTSALESGRADE_ID, PRODUCT.DEFAULTMOUNTINGGRADE_ID ";
            sqlColumns = sqlColumns + " , PRODUCT.DELIVERFROMONPICKLISTRSC ";
    		sqlColumns = sqlColumns + " , PRODUCT.ALTERNATIVESIZERESERVATION ";
            // Three columns are added either way, matching the three-column step on the read side
            // (the tax group id plus two skipped or read columns).
            if (country != null) {
            	sqlColumns = sqlColumns +
            ", TAXGROUP.TAXGROUP_ID, TAXGROUP.CODE,TAXGROUP.DESCRIPTION ";
            } else {
            	sqlColumns = sqlColumns +
            ", null, null, null ";
            }
            sqlColumns = sqlColumns +
            ", PRODUCT.REMARK, PRODUCT.REMARKFORWEB " + 
            ", PRODUCT.PRODUCTRANKING_ID, PRODUCTRANKING.RANKING ";
            // These four columns exist only when the central stockroom condition was given. The
            // reader reads them under the same flag, so the two checks must stay in step.
            if(bcentralStockRoomCondition)
               sqlColumns = sqlColumns +", PRODUCT.DEFAULTSTOCKROOM_ID, PRODUCT.FIXEDSTOCKROOM, S.CODE, S.NAME ";
            // These two columns are selected only for setting values 1 and 2. The reader tests the
            // same two values before reading them.
            if (minMaxQtyToDeliverSetting == 1 || minMaxQtyToDeliverSetting == 2) 
            	sqlColumns = sqlColumns + ", PRODUCT.MINQTYTODELIVER, PRODUCT.MAXQTYTODELIVER ";
            sqlColumns = sqlColumns +
            ", PRODUCT.LOANTURNOVERGROUP_ID, PRODUCT.EXTRABAG, PRODUCT.SALESONLY, PRODUCT.BULKPACKINGACTIVESTOCKTYPE, PRODUCT.MMPDEFAULTPERCENTAGE, PRODUCT.AUTOSOIL, PRODUCT.MATERIALLOSSPROTECTION ";

            String sqlTables =   " from PRODUCT left outer join PRODUCTGROUP on PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID " + 
            	" left outer join WEIGHINGCATEGORY on PRODUCT.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORY.WEIGHINGCATEGORY_ID " + 
                " left outer join FINISHINGCODE on PRODUCT.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID " + 
                " left outer join RESIDUALVALUESCHEME on PRODUCT.DEFAULTRESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID " + 
                " left outer join MISPRODUCT on PRODUCT.MISPRODUCT_ID = MISPRODUCT.MISPRODUCT_ID " +
                " left outer join PRODUCTRANKING on PRODUCT.PRODUCTRANKING_ID = PRODUCTRANKING.PRODUCTRANKING_ID ";

            // The country id is written into the SQL text rather than bound as a parameter, so it
            // does not change the parameter numbering below.
            if (country != null) {
            	sqlTables = sqlTables + 
                "left outer join (PRODUCTTAX join TAXGROUP on " + 
                "									PRODUCTTAX.TAXGROUP_ID = TAXGROUP.TAXGROUP_ID and " +
            	"									PRODUCTTAX.COUNTRY_ID = " + country.getID() + ") " + 
                " on PRODUCTTAX.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
            }
            if (hasMicross) {
            	sqlTables = sqlTables +
            " left outer join PRODUCTDETAILMICROSS pdm on PRODUCT.PRODUCT_ID = pdm.PRODUCT_ID ";
            }
            if(bcentralStockRoomCondition){
            	sqlTables = sqlTables +  " left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID ";  
            }
            // Comma-joined tables after the outer joins are restricted through the where clause
            // that follows. A product with no matching row in any of them, or in its parent
            // product, is not returned.
            sqlTables = sqlTables + " , FABRIC, COLOR, SUPPLIER, SIZETYPE, WASHINGPROCESS, REGISTRATIONUNIT, " + 
            (onlyForCurrentPlant ? " PLANTPRODUCTSETTINGS PPS, " : "") +   
            " 	PRODUCT a left outer join PRODUCTGROUP PRODUCTGROUPa on a.PRODUCTGROUP_ID = PRODUCTGROUPa.PRODUCTGROUP_ID  " + 
            "		left outer join WEIGHINGCATEGORY WEIGHINGCATEGORYa on a.WEIGHINGCATEGORY_ID = WEIGHINGCATEGORYa.WEIGHINGCATEGORY_ID ";
            // The provision group is joined through the parent product alias a, not the product
            // itself.
            if (hasBDE) {
            	sqlTables = sqlTables + 
            "left outer join PROVISIONGROUP provgr on a.DEFAULTPROVISIONGROUP_ID = provgr.PROVISIONGROUP_ID " ;
            } 
         
            String sqlWhere = 		
            " where  PRODUCT.SIZETYPE_ID = SIZETYPE.SIZETYPE_ID and " + 
            " PRODUCT.PARENTPRODUCT_ID = a.PRODUCT_ID and " + 
            " PRODUCT.SUPPLIER_ID = SUPPLIER.SUPPLIER_ID and " + 
            " PRODUCT.COLOR_ID = COLOR.COLOR_ID and " + 
            " PRODUCT.FABRIC_ID = FABRIC.FABRIC_ID and " + 
            " PRODUCT.REGISTRATIONUNIT_ID = REGISTRATIONUNIT.REGISTRATIONUNIT_ID and " + 
            " PRODUCT.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID ";
            
            String whereClause = getSQLWhere(sc);
            if (whereClause != null) {
            	sqlWhere = sqlWhere + " and " + whereClause;
            }

            // This subquery's placeholder comes after those of the selection criteria in the SQL
            // text, and it is bound in that same order below.
            if (aBusinessUnitId != -1) {
                sqlWhere += " and exists " +
                            "(select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg " +
                             " where BUSINESSUNIT_ID = ? and " +
                             " BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and " +
                             " pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
            }

            // The plant placeholder is the last one in the text, so it is bound after the business
            // unit id.
            sqlWhere += (onlyForCurrentPlant ? " and PRODUCT.PRODUCT_ID = PPS.PRODUCT_ID AND " +
                                "									PPS.PLANT_ID = ? " : "");
                         
            String sqlStatement = sqlColumns + sqlTables + sqlWhere;
            
            stmt = con.prepareStatement(sqlStatement);
            // Holds the index of the last bound parameter. The criteria take positions 1..n, and
            // the optional business unit and plant ids follow. For example, with 2 conditions plus
            // both options, they bind at 3 and 4.
            int numberOfConditions = 0;
            
            // Criteria parameters are bound only when a where clause was produced, which keeps the
            // count at 0 otherwise.
            if (whereClause != null) {
            	doBindVariables(stmt, sc);
            	if (sc != null) {
            		numberOfConditions = sc.getNoConditions();
            	}
            }
            
            // further parameters follow those bound from the selection criteria
            if (aBusinessUnitId != -1) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, aBusinessUnitId); 
             }
            if (onlyForCurrentPlant) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, getSession().getCurrentBusinessUnit().getPlant().getID()); 
            }

            rs = stmt.executeQuery();
             
            al = new ArrayList();
            while (rs.next()) {
            	
               // Columns are read strictly by position, so idx must advance past every selected
               // column, including those skipped for null ids. Otherwise every later read shifts
               // onto the wrong column.
               int idx = 1;
               long id = rs.getLong(idx++);
               
               p = new Product( id, false );
               p.setCode(rs.getString(idx++));
               p.setPackingSequence(rs.getInt(idx++));
               p.setPackingAmount(rs.getShort(idx++));
               p.setActive("Y".equals(rs.getString(idx++)));
               p.setGarmentSet("Y".equals(rs.getString(idx++)));
               p.setPack("Y".equals(rs.getString(idx++)));
               p.setModel("Y".equals(rs.getString(idx++)));
               p.setOccupancyRelated("Y".equals(rs.getString(idx++)));
               p.setSpecialSize("Y".equals(rs.getString(idx++)));
               p.setVolumeUnits(rs.getFloat(idx++));
               p.setTheoreticalWeight(rs.getDouble(idx++));
               p.setLegacyProductCode(rs.getString(idx++));
               p.setSoilCountMethod(rs.getInt(idx++));
               p.setRecordPassiveStock("Y".equals(rs.getString(idx++)));
               p.setTypeOfMerchandise(rs.getInt(idx++));
               p.setMinimumTurnAround(rs.getDouble(idx++));
               p.setAutoReplacement(rs.getDouble(idx++));
               p.setShortDescription(rs.getString(idx++));
               p.setAllowOrderingOnRA("Y".equals(rs.getString(idx++)));
               // The placement id column is nullable. Only a non-null value creates a
               // CodeTapePlacement.
               long codeTempPlacementID = rs.getLong(idx++);
               if (!rs.wasNull())
            	   p.setCodeTapePlacement(new CodeTapePlacement(codeTempPlacementID));
               
               // Both description columns come from the same subselect, keyed by the product id in
               // the current language.
               p.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
               p.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString(idx++)));

               p.setFabric(new Fabric(rs.getLong(idx++),
            		              rs.getString(idx++),
                                  new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
                		  
               p.setColor(new Color(rs.getLong(idx++),
  	                           rs.getString(idx++),
                               new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
                		  
               p.setSupplier(new Supplier(rs.getLong(idx++),
                               		      false,
    	                                  rs.getInt(idx++),
                                          rs.getString(idx++)));
                		  
               p.setSizeType(new SizeType(rs.getLong(idx++),
    	                                 rs.getString(idx++),
                                         new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
    
               p.setWashingProcess(new WashingProcess(rs.getLong(idx++),
	                                                  rs.getString(idx++),
                                                      new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
                		  
               // For a null product group, its code and description columns are skipped so the
               // following reads stay aligned.
               long idProductGroup = rs.getLong(idx++);
               if (rs.wasNull()) {
                  p.setProductGroup(null);
                  // skip code and description
                  idx++;
    	     	  idx++;
               } else {
                     p.setProductGroup(new ProductGroup(idProductGroup,
                                                           rs.getString(idx++),
                                                           new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
               }
    	        	  
               long idWeighingCategory = rs.getLong(idx++);
               if (rs.wasNull()) {
                  p.setWeighingCategory(null);
                  idx++;
    	     	  idx++;
               } else {
                  p.setWeighingCategory(new WeighingCategory(idWeighingCategory, 
                		                                        rs.getString(idx++),
                                                                new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
               }
    	        	  
               // The parent is always present because the where clause requires
               // PRODUCT.PARENTPRODUCT_ID = a.PRODUCT_ID.
               Product parentProduct = new Product(rs.getLong(idx++),
                                                   rs.getString(idx++),
                                                   new DescriptionObject('X', crtLanguage, rs.getString(idx++)));
               
               p.setRegistrationUnit(new RegistrationUnit(rs.getLong(idx++),
            		                                         rs.getString(idx++),
                                                             new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
               p.setSystemUserID(rs.getLong(idx++));
               p.setTimestamp(rs.getTimestamp(idx++));

               // These columns describe the parent product's group and weighing category from the
               // a alias joins, and are read in the same skip-on-null pattern.
               idProductGroup = rs.getLong(idx++);
               if (rs.wasNull()) {
                  parentProduct.setProductGroup(null);
                  idx++;
    	     	  idx++;
               } else {
                     parentProduct.setProductGroup(new ProductGroup(idProductGroup,
                                                           rs.getString(idx++),
                                                           new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
               }
    	        	  
               idWeighingCategory = rs.getLong(idx++);
               if (rs.wasNull()) {
                  parentProduct.setWeighingCategory(null);
                  idx++;
    	     	  idx++;
               } else {
                  parentProduct.setWeighingCategory(new WeighingCategory(idWeighingCategory, 
                		                                        rs.getString(idx++),
                                                                new DescriptionObject('X', crtLanguage, rs.getString(idx++))));
               }
    	        	  
               p.setParentProduct(parentProduct);
               p.setInvoiceColumn(rs.getInt(idx++));
               
               // Each turnover group id is nullable. A null leaves that group unset on the product
               // instead of creating one with id 0.
               long tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
             	  p.setRentTurnoverGroup(new TurnoverGroup(tgID));
               }
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
             	  p.setWashTurnoverGroup(new TurnoverGroup(tgID));
               }
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
             	  p.setReplacementTurnoverGroup(new TurnoverGroup(tgID));
               }
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
             	  p.setSalesTurnoverGroup(new TurnoverGroup(tgID));
               }
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
            	  p.setLossTurnoverGroup(new TurnoverGroup(tgID));
               }
               p.setMaxWashes(rs.getInt(idx++));
               p.setUniquePoolItem("Y".equals(rs.getString(idx++)));
               p.setPutUpType(rs.getInt(idx++));
               p.setExchangeMethod(rs.getInt(idx++));
               // getLong returns 0 for SQL NULL, so -999 is stored to tell a missing EAN apart
               // from a real value.
               p.setEANNumber(rs.getLong(idx++));
               if (rs.wasNull())
            	   p.setEANNumber(-999L);

               // A null finishing code skips its one code column.
               long finishingCodeID = rs.getLong(idx++);
               if (rs.wasNull()) {
                  p.setFinishingCode(null);
            	  idx++;
               } else {
                  p.setFinishingCode(new FinishingCode(finishingCodeID, 
                	                                      rs.getString(idx++)));
               }
               p.setFulFillmentGroup(rs.getInt(idx++));
               p.setStoreActiveStockLocation("Y".equals(rs.getString(idx++)));
               // A null MIS product skips its one code column.
               long misProductID = rs.getLong(idx++);
               if (rs.wasNull()) {
            	   p.setMISProduct(null);
            	   idx++;
               } else {
            	   p.setMISProduct(new MISProduct(misProductID, rs.getString(idx++)));
               }
               p.setBenchmarkRelevant("Y".equals(rs.getString(idx++)));
               Timestamp exportDate = rs.getTimestamp(idx++);
               p.setExportDate(rs.wasNull() ? null : exportDate);
               
               p.setSquareMeters(rs.getDouble(idx++));
               
               // The first Micross column is the detail's own product id, and it is null when no
               // detail row joins. In that case the remaining eight columns are skipped, but the
               // product still gets an empty ProductDetailMicross.
               if (hasMicross) {
            	   p.setProductDetailMicross(new ProductDetailMicross());
            	   rs.getLong(idx++);
            	   if (!rs.wasNull()) {
            		   // 4 int fields, 3 double fields, 1 int field
            		   p.getProductDetailMicross().fillValues(p.getID(), 
   	                    rs.getInt(idx++), rs.getInt(idx++), rs.getInt(idx++), rs.getInt(idx++),
   	                    rs.getDouble(idx++), rs.getDouble(idx++), rs.getDouble(idx++), rs.getInt(idx++));
            	   } else {
            		   idx += 8;
            	   }
               } else {
            	   // Skips the nine literal placeholders selected when Micross is absent.
            	   idx += 9;
               }
               p.setMaxCartQty(rs.getInt(idx++));
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
             	  p.setAdvanceTurnoverGroup(new TurnoverGroup(tgID));
               }
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
             	  p.setCorrectionsTurnoverGroup(new TurnoverGroup(tgID));
               }
               p.setOptimaFactor(rs.getInt(idx++));
               // The sort address comes from a separate lookup per row and does not read from this
               // result set.
               if (hasAmtSort) {
            	   p.setSortAddress(pdSortAddressProduct.getSortAddress(id));
               }
               // When a residual value scheme is present, its code and description columns follow.
               // Otherwise both are skipped.
               long rvsID = rs.getLong(idx++);
               if (!rs.wasNull()) {
            	   p.setDefaultResidualValueScheme(new ResidualValueScheme(rvsID));
            	   p.getDefaultResidualValueScheme().setCode(rs.getString(idx++)); 
            	   p.getDefaultResidualValueScheme().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(),rs.getString(idx++)));
               } else {
            	   idx++; idx++;
               }
               // The column after the ABC code is selected as a literal null.
               p.setABCCode(rs.getString(idx++));
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
            	   p.setWashCOGTurnoverGroup(new TurnoverGroup(tgID));
               }
               // This column is the provision group id with BDE, or the literal 0 without it. A
               // literal 0 is not SQL NULL, so it still produces a ProvisionGroup.
               long provisionGroup_ID = rs.getLong(idx++);
               if (!rs.wasNull()) 
                  p.setDefaultProvisionGroup(new ProvisionGroup(provisionGroup_ID));
	           else 
	        	  p.setDefaultProvisionGroup(null);
	           p.setMountingProduct("Y".equals(rs.getString(idx++)));
	           p.setShowOnMountingOrder("Y".equals(rs.getString(idx++)));
	           p.setShowOnDisMountingOrder("Y".equals(rs.getString(idx++)));
	           p.setShowOnPickListRsc("Y".equals(rs.getString(idx++)));
	           p.setUseGradeCategoryDefect("Y".equals(rs.getString(idx++)));
	           // A null grade id leaves the default quality grade null rather than creating a
	           // grade with id 0.
	           long idGrade = rs.getLong(idx++);
	           if (rs.wasNull()) 
	        	   p.setDefaultQualityGrade(null);
	           else 
	        	   p.setDefaultQualityGrade(new QualityGrade(idGrade, false));
	           p.setPercentageFirstDelivery(rs.getInt(idx++));
	           idGrade = rs.getLong(idx++);
               if (rs.wasNull()) 
            	   p.setDefaultSalesGrade(null);
               else 
            	   p.setDefaultSalesGrade(new QualityGrade(idGrade, false));
               idGrade = rs.getLong(idx++);
               if (rs.wasNull()) 
            	   p.setDefaultMountingGrade(null);
               else 
            	   p.setDefaultMountingGrade(new QualityGrade(idGrade, false));
               p.setDeliverFromOnPickListRSC(rs.getInt(idx++));
               p.setAlternativeSizeReservation("Y".equals(rs.getString(idx++)));
   		       // Consumes the three tax columns in every case. This means reading id, code and
   		       // description when a tax group matched, and skipping two or three columns
   		       // otherwise.
   		       if (country != null) {
	        	   		long idTaxGroup = rs.getLong(idx++);
	        	   		if (!rs.wasNull()) {
	        	   			p.setTaxGroup(new TaxGroup(idTaxGroup, rs.getString(idx++), rs.getString(idx++), country));
	        	   		} else {
	        	   			idx++;idx++;
	        	   		}
	           } else {
	        	   idx += 3;
	           }
               // The remark columns are read as character streams, so large text values are also
               // handled.
               p.setRemark(saveReader(rs.getCharacterStream(idx++)));
               p.setRemarkForWeb(saveReader(rs.getCharacterStream(idx++)));

	           // A null ranking id skips the ranking text column.
	           long idRanking = rs.getLong(idx++);
	           if (!rs.wasNull()) {
	        	   p.setProductRanking(new ProductRanking(idRanking));
	        	   p.getProductRanking().setRanking(rs.getString(idx++));
	           } else {
	        	   p.setProductRanking(null);
	        	   idx++;
	           }
	          // When there is no default stockroom, its fixed flag, code and name columns are
	          // skipped.
	          if (bcentralStockRoomCondition){
	        	   long defaultStockRoomID = rs.getLong(idx++);
	        		   if (!rs.wasNull()) {
	        		   		p.setDefaultStockroom(new StockRoom (defaultStockRoomID));
	        		   		p.setFixedStockRoom("Y".equals(rs.getString(idx++)));
	        		   		p.getDefaultStockroom().setCode(rs.getString(idx++));
	        		   		p.getDefaultStockroom().setName(rs.getString(idx++));	        		   		
        		   } else {
        			   idx++;idx++;idx++;
        			}
	          }
	           
               if (minMaxQtyToDeliverSetting == 1 ||minMaxQtyToDeliverSetting == 2) {
            	  if (!rs.wasNull()) {
                      p.setMinQtyToDeliver(rs.getInt(idx++));
                      p.setMaxQtyToDeliver(rs.getInt(idx++));
               	  } else {
               		  idx++;idx++;
               	  }
               }
               tgID = rs.getLong(idx++);
               if (!rs.wasNull()) {
             	  p.setLoanTurnoverGroup(new TurnoverGroup(tgID));
               } 
               p.setExtraBag("Y".equals(rs.getString(idx++)));
               p.setSalesOnly("Y".equals(rs.getString(idx++)));
               p.setBulkPackingActiveStockType(rs.getInt(idx++));
               p.setMMPDefaultPercentage(rs.getDouble(idx++));
               p.setAutoSoil("Y".equals(rs.getString(idx++)));
               // This is the last selected column, so idx is not advanced after it.
               p.setMaterialLossProtection(rs.getInt(idx));
               
               boolean added = false;
     		   // With a row helper, the list holds the helper's mapped objects instead of
     		   // products. The product reference is dropped after mapping.
     		   if( aTableRowHelper != null ) {
                        Object obj = aTableRowHelper.mapObjectToRow( p );
                        added = al.add(obj);
                        
                        p = null;
               } else {
                      added = al.add(p);
               }
               
            // Reading stops as soon as the list refuses an element.
            if (!added) break; 
            
            }
           
        }
        catch (SQLException e)
        {
            // The error goes to the server exception handler, and the method then returns null
            // instead of a partial list.
            ExceptionHandlerServer.handle(e);
            al = null;
        }
        finally
        {
            // The result set and statement are closed whether or not the query succeeded. The
            // connection belongs to the transaction and is not closed here.
            DbUtils.close(rs, stmt);
        }
        return al;

    }
}
