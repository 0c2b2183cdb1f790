package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.garment.PDBackOrderAllocationWOL;
import obvatia.dal.garment.PDBackOrderAllocationWOLE;
import obvatia.dal.garment.PDBackOrderWOL;
import obvatia.dal.garment.PDBackOrderWOLE;
import obvatia.dal.garment.PDPickListLine;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.dal.garment.PDStockValueFifo;
import obvatia.dal.garment.PDWorkOrderLineEmblemReservation;
import obvatia.dal.garment.PDWorkOrderLineReservation;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product>  {

	private PDBackOrderAllocationWOL pdBackOrderAllocationWOL;
	private PDBackOrderAllocationWOLE pdBackOrderAllocationWOLE;
	private PDBackOrderWOL pdBackOrderWOL;
	private PDBackOrderWOLE pdBackOrderWOLE;
	private PDOutOfServiceProduct pdOutOfServiceProduct;
	private PDPickListLine pdPickListLine;
	private PDStockTransaction pdStockTransaction;
	private PDStockValueFifo pdStockValueFifo;
	private PDWorkOrderLineEmblemReservation pdWOrderLineEmblemReservation;
	private PDWorkOrderLineReservation pdWorkOrderLineReservation;
	private PDStockReservationPerGrade pdStockReservationPerGrade;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Builds a subquery that yields one "process*internal*invoice" business unit key for the
	 * product group of the outer row. It binds six placeholders in pairs of customer and business
	 * unit: process BU, then internal processing BU, then invoice BU. A match on process BU wins
	 * over internal, and internal wins over invoice, through PRIORITY and ROWNUM = 1. When
	 * productAlias is null or empty, PRODUCTGROUP_ID is left unqualified and resolves against
	 * whatever table the outer query puts in scope.
	 */
	private String getLegacyProductGroupCodeSQL(String productAlias) {
		return
			"select BUID.PROCESSBUSINESSUNIT_ID || '*' || BUID.INTERNALPROCESSINGBU_ID || '*' ||\r\n" + 
			"       BUID.INVOICEBUSINESSUNIT_ID\r\n" + 
			"  from (select 1 PRIORITY,\r\n" + 
			"               CA.PROCESSBUSINESSUNIT_ID,\r\n" + 
			"               CA.INTERNALPROCESSINGBU_ID,\r\n" + 
			"               CA.INVOICEBUSINESSUNIT_ID,\r\n" + 
			"               PG.PRODUCTGROUP_ID\r\n" + 
			"          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" + 
			"         where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + 
			"           and CA.CUSTOMER_ID = ?\r\n" + 
			"           and CA.PROCESSBUSINESSUNIT_ID = ?\r\n" + 
			"        union all\r\n" + 
			"        select 2 PRIORITY,\r\n" + 
			"               CA.PROCESSBUSINESSUNIT_ID,\r\n" + 
			"               CA.INTERNALPROCESSINGBU_ID,\r\n" + 
			"               CA.INVOICEBUSINESSUNIT_ID,\r\n" + 
			"               PG.PRODUCTGROUP_ID\r\n" + 
			"          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" + 
			"         where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + 
			"           and CA.CUSTOMER_ID = ?\r\n" +
			"\t\t\t\t\t\tand CA.INTERNALPROCESSINGBU_ID = ?" +
			"        union all\r\n" + 
			"        select 3 PRIORITY,\r\n" + 
			"               CA.PROCESSBUSINESSUNIT_ID,\r\n" + 
			"               CA.INTERNALPROCESSINGBU_ID,\r\n" + 
			"               CA.INVOICEBUSINESSUNIT_ID,\r\n" + 
			"               PG.PRODUCTGROUP_ID\r\n" + 
			"          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n" + 
			"         where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + 
			"           and CA.CUSTOMER_ID = ?\r\n" + 
			"           and CA.INVOICEBUSINESSUNIT_ID = ?\r\n" + 
			"         order by PRIORITY) BUID\r\n" + 
			" where BUID.PRODUCTGROUP_ID = " + (productAlias != null && !"".equals(productAlias) ? productAlias + "." : "") + "PRODUCTGROUP_ID\r\n" + 
			"   and ROWNUM = 1\r\n";
	}

	/***
	 * Method checks is vertex tax only relation exist on product
	 * 
	 * @param productID
	 * @return
	 */

	public boolean existsVertexTaxOnlyProductForProductID(long productID) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = 
				"select 1 from PRODUCTVERTEXTAXONLY PVTO where PVTO.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, productID);

			rs = stmt.executeQuery();

			// True when at least one PRODUCTVERTEXTAXONLY row exists. An error returns false, the
			// same as no row.
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public void loadMaterialBudgetProtectionInfo(Product product) throws ServerArchipelException  {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select P.MATERIALMAINTENANCEPROTECTION,\n" + 
					"       P.MMPDEFAULTPERCENTAGE,\n" + 
					"       P.MATERIALLOSSPROTECTION\n" + 
					"  from PRODUCT P\n" + 
					" where P.PRODUCT_ID = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, product.getID());
			rs = stmt.executeQuery();
			// When the product does not exist, its fields are left unchanged. SQL nulls read as 0.
			if (rs.next()) {
				int index = 1;
				product.setMaterialMaintenanceProtection(rs.getInt(index++));
				product.setMMPDefaultPercentage(rs.getInt(index++));
				product.setMaterialLossProtection(rs.getInt(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

	}
	
	/**
	 * Method return all products that are in pack contents of products from Cabinet for selected Customer (delivery Location - Wearer)
	 * 
	 * @param customerID
	 * @return
	 */
	
	public List<Product> getAllProductContentForCabinetService(long customerID) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> resultArrayList = new ArrayList<Product>();
		String sqlStatement = null;
		// With the INTERNALCALC module, results are limited to products whose product group
		// activity is linked to the customer. The link must go through the current business unit,
		// either as process BU or through the allowed internal-calc filter.
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		long currentBuID = getSession().getCurrentBusinessUnit().getID();
		
		try {					
			// Returns content products of packs held as unique items by the customer. The pack
			// must have a cabinet service of type 1 and the content product one of type 2.
			// DISTINCT keeps a content product shared by several packs from appearing twice.
			sqlStatement =
				"select distinct PC.PRODUCT_ID \r\n" + 
				"  from UNIQUEITEM               UI,\r\n" + 
				"       PACKCONTENTS             PC,\r\n" + 
				"       PRODUCTUNIQUEITEMSERVICE PACKCABINET,\r\n" + 
				"       PRODUCTUNIQUEITEMSERVICE CONTENTCABINET\r\n" + 
				" where UI.RELATEDCUSTOMER_ID = ? \r\n" + 
				"   and UI.PRODUCT_ID = PC.PACK_ID\r\n" + 
				"   and PACKCABINET.PRODUCT_ID = PC.PACK_ID\r\n" + 
				"   and PACKCABINET.TYPE = 1\r\n" + 
				"   and CONTENTCABINET.PRODUCT_ID = PC.PRODUCT_ID\r\n" + 
				"   and CONTENTCABINET.TYPE = 2\r\n" +
				(hasInternalCalc ? "   and exists\r\n" + 
				" (select 1\r\n" + 
				"          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P\r\n" + 
				"         where P.PRODUCT_ID = PC.PRODUCT_ID\r\n" + 
				"           and P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n" + 
				"           and CA.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID\r\n" + 
				"           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n" + 
				"           and (CA.PROCESSBUSINESSUNIT_ID = ? or\r\n" +
					PDCustomerActivities.getInternalCalcFilterForAllowedSql() + "))" : "");
			stmt = con.prepareStatement(sqlStatement);		    
			int idx = 1;
			stmt.setLong(idx++, customerID);
			// The filter adds three placeholders, all bound to the current business unit. The
			// first is the process BU test, and the other two are assumed to be the placeholders
			// inside getInternalCalcFilterForAllowedSql. If that filter's placeholder count
			// changes, this binding must change with it.
			if (hasInternalCalc) {
				stmt.setLong(idx++, currentBuID);
				stmt.setLong(idx++, currentBuID);
				stmt.setLong(idx, currentBuID);
			}
	
		    rs = stmt.executeQuery();
		    while (rs.next()) {
		    	Product product = new Product(rs.getLong(1));
		    	// loadInfo runs once per row, so each product costs one extra round trip.
		    	loadInfo(product);
		    	resultArrayList.add(product);
		    }
		  } catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		  } finally {
		    DbUtils.close(rs, stmt);
		  }
		  return resultArrayList;
	}
	
	/**
	 * Method returns the packing amount of the product, or 0 when the product is not found
	 * 
	 * @param productID
	 * @return
	 */
	
	public int getPackingAmount(long productID) throws ServerArchipelException  { 

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select PACKINGAMOUNT from PRODUCT where PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, productID);

			rs = stmt.executeQuery();

			// Returns 0 for a missing product, an SQL null, or an error, so callers cannot tell
			// these cases apart.
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				return 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public int getBulkPackingActiveStockType(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "select P.BULKPACKINGACTIVESTOCKTYPE from PRODUCT P where P.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			// Returns 0 for a missing product, null or error, the same as stored type 0.
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				return 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	public double getAutoReplacementPercentage(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			sqlStatement = "select P.AUTOREPLACEMENT from PRODUCT P where P.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			// Returns 0 for a missing product, null or error. The stored value is returned as is,
			// without scaling.
			if (rs.next()) {
				return rs.getDouble(1);
			} else {
				return 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	public List<Product> getProductsWithNoRentBM1CPWMax(long customerID) throws ServerArchipelException  {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> resultArrayList = new ArrayList<Product>();
		
		try {					
			// Only rows active today count, with both date bounds inclusive. The same LocalDate
			// value is used for both sides.
			String sqlStatement =
				"select distinct PLPC.PRODUCT_ID\n" + 
				"  from PRODUCTLISTPERCUSTOMER PLPC\n" + 
				" where PLPC.CUSTOMER_ID = ?\n" + 
				"   and PLPC.BM1RENTCPWMAX = 0\n" + 
				"   and PLPC.DATEACTIVE <= ?\n" + 
				"   and PLPC.DATEINACTIVE >= ?";
			stmt = con.prepareStatement(sqlStatement);		    
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setDate(idx, Date.valueOf(LocalDate.now()));
	
		    rs = stmt.executeQuery();
		    while (rs.next()) {
		    	Product product = new Product(rs.getLong(1));
		    	loadInfo(product);
		    	resultArrayList.add(product);
		    }
		  } catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		  } finally {
		    DbUtils.close(rs, stmt);
		  }
		  return resultArrayList;
	}
	
	/**
	 * Load fabrics info for product
	 * 
	 * @param productID
	 * @param languageID
	 * @return
	 */
	public Fabric getFabricInfoForProduct(long productID, long languageID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement =
				"select F.FABRIC_ID,\r\n" + 
				"\t\t\t\tF.CODE,\r\n" + 
				"\t\t\t\tF.DISPLAYBGCOLOR,\r\n" + getCFsDescriptionSubSelect("F.FABRIC_ID", "FABRIC", String.valueOf(languageID)) +
				"  from PRODUCT P, FABRIC F\r\n" + 
				" where P.FABRIC_ID = F.FABRIC_ID\r\n" + 
				"   and P.PRODUCT_ID = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, productID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;
				Fabric fabric = new Fabric(rs.getLong(idx++));
				fabric.setCode(rs.getString(idx++));
				fabric.setDisplayBackground(rs.getString(idx++));		
				// Only the requested language's description is set, and it replaces any other
				// descriptions on the fabric.
				List<DescriptionObject> descrFabric = new ArrayList<>();
				DescriptionObject dobF = new DescriptionObject();
				dobF.setLanguage(new Language(languageID));
				dobF.setDescription(rs.getString(idx));
				descrFabric.add(dobF);
				fabric.setAllDescriptions(descrFabric);
				return fabric;
			} else {
				// Null means the product has no fabric or does not exist. Errors also yield null
				// after being handled.
				return null;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
    
    /**
     * Load exchange method and ToM for contract product
     * 
     * @param contractProductID
     * @return DTONumber 
     */
    public DTONumber getProductExchangeMethodAndTomForContractProduct(long contractProductID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        DTONumber dtoNumber = null;

        try {
            sqlStatement =
                    	" select P.EXCHANGEMETHOD, P.TYPEOFMERCHANDISE\r\n" + 
                    	"   from CONTRACTPRODUCT CP\r\n" + 
                    	"   join PRODUCT P\r\n" + 
                    	"     on P.PRODUCT_ID = CP.PRODUCT_ID\r\n" + 
                    	"  where CP.CONTRACTPRODUCT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, contractProductID);
            rs = stmt.executeQuery();

            // EXCHANGEMETHOD is carried in the ID field and TYPEOFMERCHANDISE in the Number field.
            // The result is null when the contract product is not found.
            if (rs.next()) {
            	dtoNumber = new DTONumber();
            	dtoNumber.setID(rs.getLong(1));
            	dtoNumber.setNumber(rs.getLong(2));
            }
            return dtoNumber;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return dtoNumber;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
	
	/***
	 * load productCode and description from productTable and ProductDesc in the customer's or the current plant's language
	 */
	public Product getProductCodeDescriptionInfo(long productID, long customerID) throws ServerArchipelException {
	
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    String sqlStatement = null;
	    Product product = null;
	    
	    try {			  	
		   	sqlStatement =
		   		"select PRODUCT.CODE, PD.DESCRIPTION\r\n" + 
		   		"  from PRODUCT, PRODUCT_DESC PD, CUSTOMER C, PLANT P\r\n" + 
		   		" where PRODUCT.PRODUCT_ID = PD.PRODUCT_ID\r\n" + 
		   		"   and (PD.LANGUAGE_ID = C.LANGUAGE_ID or PD.LANGUAGE_ID = P.LANGUAGE_ID)\r\n" + 
		   		"   and PRODUCT.PRODUCT_ID = ?\r\n" + 
		   		"   and C.CUSTOMER_ID = ?\r\n" + 
		   		"   and P.PLANT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			  stmt.setLong(index++, productID);
			  stmt.setLong(index++, customerID);
			  stmt.setLong(index, getSession().getCurrentPlantID());					      		    
		    rs = stmt.executeQuery();
		    if (rs.next()){
		    	index = 1;
		    	product = new Product(productID);
		    	product.setCode(rs.getString(index++));
		    	product.setDescription(rs.getString(index));
		    }		    
		  } catch (Exception e) {
		    ExceptionHandlerServer.handle(e);
		  } finally {
		    DbUtils.close(rs, stmt);
		  }
		  return product;
	  }
	
	/**
	 * Method checks that no product from received list has a record in PRODUCT table with RECORDPASSIVESTOCK = 'Y' value.
	 * 
	 * @param productsId
	 * @return
	 */
	public boolean productsHaveRecordPassiveStockN(Set<Long> productsId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try {
			// The IN list is built with one placeholder per id, so bind order follows the set's
			// iteration order.
			sqlStatement =
				"select 1\n" + 
				"  from PRODUCT P\n" + 
				" where " + prepareConditionsForSqlInSplitted("P.PRODUCT_ID", productsId.size()) +
				"   and P.RECORDPASSIVESTOCK = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			
			int i = 1;
			for (long id : productsId) {
				stmt.setLong(i++, id);	
			}
			rs = stmt.executeQuery();
			// True only when no listed product has RECORDPASSIVESTOCK = 'Y'. An empty set still
			// builds the condition with zero ids. Any error returns false.
			return !rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Deleting routine of the stock related information
	 * of the product
	 * 
	 * @param productId
	 */
	private void deleteStockInfo(long productId) {
		// Both id lists are read before anything is deleted. Both queries filter on the same
		// reservation rows, so deleting first would leave the second lookup with nothing to find.
		List<Long> stockReservationPerGradeIds = getStockReservationPerGradeIds(productId);
		List<Long> stockDefinitionPerItemIds = getStockDefinitionPerItemIds(productId);
		
		deleteStockReservationPerGradeRelatedRecords(stockReservationPerGradeIds);
		deleteStockDefinitionPerItem(stockDefinitionPerItemIds);
	}

	private List<Long> getStockReservationPerGradeIds(long productId) {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<Long> stockReservationPerGradeIds = new ArrayList<Long>();

		// Selects the grade reservations of item definitions for this product that are completely
		// empty. Unique plus modified plus non-unique stock, ordered quantities and reserved
		// quantities must all sum to zero. A definition with any non-zero grade row still counts
		// through its other grade rows, because the outer query takes every grade row of the
		// qualifying definitions.
		String sqlStatement = 
			"select distinct SRG.STOCKRESERVATIONPERGRADE_ID\n" + 
			"  from STOCKRESERVATIONPERGRADE SRG\n" + 
			" where SRG.STOCKDEFINITIONPERITEM_ID in\n" + 
			"       (select distinct A.STOCKDEFINITIONPERITEM_ID\n" + 
			"          from STOCKDEFINITIONPERITEM   A,\n" + 
			"               STOCKRESERVATIONPERGRADE B,\n" + 
			"               STOCKQUANTITY            C\n" + 
			"         where PRODUCT_ID = ?\n" + 
			"           and A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID\n" + 
			"           and B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID\n" + 
			"           and (C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE = 0 and\n" + 
			"               B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED = 0 and\n" + 
			"               B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED = 0))\n";

		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, productId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// idx is still 1 here, so this reads the first column. Failures are only logged,
				// and a partial or empty list is returned.
				stockReservationPerGradeIds.add(rs.getLong(idx));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stockReservationPerGradeIds;
	}

	private List<Long> getStockDefinitionPerItemIds(long productId) {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<Long> stockReservationPerGradeIds = new ArrayList<Long>();

		// Uses the same emptiness filter as getStockReservationPerGradeIds, but returns the
		// distinct item definition ids instead of the grade reservation ids.
		String sqlStatement = 
			"select distinct SRG.STOCKDEFINITIONPERITEM_ID\n" + 
			"  from STOCKRESERVATIONPERGRADE SRG\n" + 
			" where SRG.STOCKDEFINITIONPERITEM_ID in\n" + 
			"       (select distinct A.STOCKDEFINITIONPERITEM_ID\n" + 
			"          from STOCKDEFINITIONPERITEM   A,\n" + 
			"               STOCKRESERVATIONPERGRADE B,\n" + 
			"               STOCKQUANTITY            C\n" + 
			"         where PRODUCT_ID = ?\n" + 
			"           and A.STOCKDEFINITIONPERITEM_ID = B.STOCKDEFINITIONPERITEM_ID\n" + 
			"           and B.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID\n" + 
			"           and (C.QTYUNIQUE + C.QTYUNIQUEWITHMODIFICATIONS + B.QTYNONUNIQUE = 0 and\n" + 
			"               B.QTYUNIQUEORDERED + B.QTYNONUNIQUEORDERED = 0 and\n" + 
			"               B.QTYUNIQUERESERVED + B.QTYNONUNIQUERESERVED = 0))\n";

		try {
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx, productId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				stockReservationPerGradeIds.add(rs.getLong(idx));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stockReservationPerGradeIds;
	}

	private void deleteStockReservationPerGradeRelatedRecords(List<Long> stockReservationPerGradeIds) {
		// A null or empty list leaves everything untouched, so callers may pass the result of a
		// failed lookup straight in.
		if (stockReservationPerGradeIds == null || stockReservationPerGradeIds.isEmpty()) {
			return;
		}
		// For each grade reservation, the dependent rows in the other tables are removed first and
		// the STOCKRESERVATIONPERGRADE row itself last. Keep that order when adding tables, so no
		// remaining row still refers to the deleted reservation.
		stockReservationPerGradeIds.forEach(e -> {
			// The AUJ tables are only touched when the AUJCUSTOM module is active. The module
			// check runs again for every id.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM)) {
				deleteRecordsFromAUJADJWORESERVATIONS(e);
				deleteRecordsFromAUJCHECKERORDERQTY(e);
			}
			pdBackOrderAllocationWOL.deleteBackOrderAllocationWOLForStockReservationPerGradeId(e);
			pdBackOrderAllocationWOLE.deleteBackOrderAllocationWOLEForStockReservationPerGradeId(e);
			pdBackOrderWOL.deleteBackOrderWOLForStockReservationPerGradeId(e);
			pdBackOrderWOLE.deleteBackOrderWOLEForStockReservationPerGradeId(e);
			pdOutOfServiceProduct.deleteOutOfServiceProductForStockReservationPerGradeId(e);
			pdPickListLine.deletePickListLineForStockReservationPerGradeId(e);
			pdStockTransaction.deleteStockTransactionForStockReservationPerGradeId(e);
			pdStockValueFifo.deleteStockValueFifoForStockReservationPerGradeId(e);
			pdWOrderLineEmblemReservation.deleteWorkOrderLineEmblemReservationForStockReservationPerGradeId(e);
			pdWorkOrderLineReservation.deleteWorkOrderLineReservationForStockReservationPerGradeId(e);
			pdStockReservationPerGrade.deleteStockReservationPerGrade(e);	
		});
	}
}
