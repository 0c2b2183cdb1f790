package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.Image;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {

	/**
	 * Method get the packing sequence for a given product by
	 * first checking if there is a packing sequence defined on plant level
	 * if that does not exist use the packing sequence defined on product level  
	 * @param productID
	 * @return
	 * @throws ServerArchipelException
	 */
	public int getPackingSequence(long productID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select (CASE WHEN pps.packingsequence is null THEN p.PACKINGSEQUENCE ELSE pps.packingsequence END) seq\n" + 
                    "from product p\n" + 
                    "left outer join plantproductsettings pps\n" + 
                    "on pps.product_id = p.product_id and pps.plant_id = ? \n" + 
                    "where p.product_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			// The plant of the session's current business unit selects the plant level override.
			// The left join keeps the product row when no override exists.
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			// Returns 0 for an unknown product as well as on failure, so 0 cannot tell "no
			// sequence" from an error.
			if (!rs.next()) return 0;
			return rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Method to get the packing sequences for multiple products for a given plant
	 * by first checking if there is a packing sequence defined on plant level
	 * if that does not exist use the packing sequence defined on product level
	 * @param packingNoteLines
	 * @return
	 * @throws ServerArchipelException
	 */
	public Map<Long, Integer> getPackingSequencesFromPNLs(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		Map<Long, Integer> productPackingSequences = new HashMap<Long, Integer>();
		// Calls getProduct() on every line, so a line without a product fails here, outside the
		// try block. Duplicate product IDs are passed through unchanged.
		List<Long> productIDs = packingNoteLines.stream().map(packingNoteLine -> packingNoteLine.getProduct().getID()).collect(Collectors.toList());
		// An empty list returns at once, so an empty IN condition is never built.
		if (productIDs.isEmpty()) return productPackingSequences;
		try {
			String sqlStatement = "select P.PRODUCT_ID,\r\n" + 
                    "       (case\r\n" + 
                    "         when PPS.PACKINGSEQUENCE is null then\r\n" + 
                    "          P.PACKINGSEQUENCE\r\n" + 
                    "         else\r\n" + 
                    "          PPS.PACKINGSEQUENCE\r\n" + 
                    "       end) SEQ\r\n" + 
                    "  from PRODUCT P\r\n" + 
                    "  left outer join PLANTPRODUCTSETTINGS PPS\r\n" + 
                    "    on PPS.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
                    "   and PPS.PLANT_ID = ?\r\n" + 
                    " where " + prepareConditionsForSqlInSplitted("P.PRODUCT_ID", productIDs, productIDs.size());
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Products with no row in PRODUCT are missing from the map, and callers must
				// handle an absent key.
				productPackingSequences.put(rs.getLong(1), rs.getInt(2));
			}
		} catch (Exception e) {
			// On failure, whatever entries were read so far are still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return productPackingSequences;
	}

	/**
	 * Method load light objects for the touchscreen search
	 * @param sc
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllProductsForTouchScreenSearch(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		PreparedStatement stmt = null;

		// Stays null when the query fails, so callers get null rather than an empty list after an
		// SQLException.
		ArrayList result = null;	
		int idx;

		Language language = getSession().getSysUserProfile().getLanguage();
		long languageID = language.getID();
		try {
			String sqlStatement =
				"SELECT PRODUCT.PRODUCT_ID," +
				"\nPRODUCT.CODE," + 
				"\n"+getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT")+"," +
				"\n"+getCFsDescriptionSubSelect("PRODUCT.COLOR_ID", "COLOR")+"," +
				"\n"+getCFsDescriptionSubSelect("PRODUCT.FABRIC_ID", "FABRIC")+"," +
				"\nPRODUCTGROUP.CODE," +
				"\nPRODUCT.SIZEBREAKDOWN" +
				"\nFROM PRODUCT," +
				"\nPRODUCTGROUP" +
				"\nWHERE PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID";
			String sqlWhere = null;
			if (sc!=null) sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement += " AND " + sqlWhere;
			// Sorts on the third select column, the product description, so the column order in
			// the select list must not change.
			sqlStatement = sqlStatement.concat(" order by 3 asc");

			stmt = con.prepareStatement(sqlStatement);

			// The three language binds must come first because the description subselects appear
			// in the select list before any WHERE condition; doBindVariables then continues
			// numbering from idx = 4.
			idx = 1;
			//bind variables for subselects
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);

			if (sqlWhere != null)
				doBindVariables(idx, stmt, sc);

			rs = stmt.executeQuery();

			result = new ArrayList();
			while (rs.next()) {
				idx = 1;
				Product product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));

				product.addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));		
				product.setColor(new Color());
				product.getColor().addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setFabric(new Fabric());
				product.getFabric().addDescription(new DescriptionObject(' ', language, rs.getString(idx++)));
				product.setProductGroup(new ProductGroup());
				product.getProductGroup().setCode(rs.getString(idx++));
				// Size breakdown is stored as a flag string; anything other than "Y", including
				// null, maps to false.
				product.setSizeBreakDown("Y".equals(rs.getString(idx++)));

				result.add(product);
			}

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}	

	/** 
	 * load the product sizes and product finishing methods
	 * @param product
	 */
	public Product loadProdSizesAndProdFM(Product product) throws ServerArchipelException{
		// Returns null for a missing or unsaved product (ID <= 0) instead of loading anything.
		if(product == null || product.getID() <= 0) return null;
		product.setAllProductSizes(genericLoadAll(product.getID(),ProductSize.class));
		product.setAllProductFinishingMethods(genericLoadAll(product.getID(),ProductFinishingMethod.class));
		// Reads SIZEBREAKDOWN with a separate lookup; only the exact value "Y" sets the flag.
		String sizeBreakDown = (String)HelperService.getObjectByCode("PRODUCT", "SIZEBREAKDOWN", 1, new String[]{"PRODUCT_ID"}, new Object[]{Long.valueOf(product.getID())});
		product.setSizeBreakDown("Y".equals(sizeBreakDown));
		return product;
	}

	/**
	 * get the processbusinessunit based on the productgroup for the given customer
	 * IF defaultBusinessUnitID != -1 then the default BU will be returned if exist
	 * because the datasource can have multiple PROCESSBUSINESSUNIT_ID !
	 * @param productID
	 * @param customerID
	 * @throws ServerArchipelException
	 */
	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID) throws ServerArchipelException {
		//Default BU will be ignored!
		return getProcessingBUByProductGroup(productID, customerID, -1, true);
	}

	public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID, long defaultBusinessUnitID, boolean loadInfoBU) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// Rows are ordered by business unit code, so "first record" means the processing
			// business unit with the lowest code for the product group's activity.
			String sqlStatement =
				"select CA.PROCESSBUSINESSUNIT_ID," +
				"\n       (select BU.CODE" +
				"\n          from BUSINESSUNIT BU" +
				"\n         where BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID)" +
				"\n  from CUSTOMERACTIVITIES CA" +
				"\n where CA.ACTIVITY_ID = (select PG.ACTIVITY_ID" +
				"\n                           from PRODUCTGROUP PG, PRODUCT P" +
				"\n                          where PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID" +
				"\n                            and P.PRODUCT_ID = ?)" +
				"\n   and CA.CUSTOMER_ID = ?" +
				"\n order by 2 asc";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++,productID); 
			stmt.setLong(index++,customerID); 
			rs = stmt.executeQuery();
			if(rs.next()){
				//As a lookup return the first record!
				index = 1;
				// Only the first row is turned into the candidate; its ID is then compared with
				// the default, so a default that is not first is found only by the scan below.
				BusinessUnit bu = new BusinessUnit(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				
				if(defaultBusinessUnitID != -1){
					if(bu.getID() == defaultBusinessUnitID){
						if(loadInfoBU) {
							genericLoad(bu);		
						}
						//if default BU found, return it else scan next or return null
						return bu;
					}else{
						// Scans the remaining rows for the default business unit. A match found
						// here is returned without genericLoad, even when loadInfoBU is true, so
						// it only carries ID and code.
						while(rs.next()){
							index = 1;
							long businessUnitID = rs.getLong(index++);
							if(businessUnitID == defaultBusinessUnitID){
								bu = new BusinessUnit(businessUnitID);
								bu.setCode(rs.getString(index++));
								
								return bu;
							}
						}	
						// A default was requested but no row matched it, so null is returned even
						// though other processing business units exist for this customer and
						// activity.
						return null;
					}	
				}
				// Reached only when no default was given (-1); the first row, ordered by business
				// unit code, is used as the lookup result.
				if(loadInfoBU) {
					genericLoad(bu);		
				}
				return bu;
			}else{		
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
	 * Method to load the product fabric info via a dedicated sqlstatement 
	 * @param productID
	 * @return product
	 * @throws ServerArchipelException
	 */
	public Product getProductFabricInfo(long productID, long languageID)throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"select  p.remarkforweb, \n "+
				getCFsDescriptionSubSelect("P.COLOR_ID", "COLOR",String.valueOf(languageID))+",  "+
				getCFsDescriptionSubSelect("P.FABRIC_ID", "FABRIC",String.valueOf(languageID))+", p.image_id   from product p \n where p.product_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (!rs.next()) return null;
			Product product = new Product(productID);
			// The remark is read as a character stream, so it is read first, in select-list order,
			// before the other columns.
			product.setRemarkForWeb(saveReader(rs.getCharacterStream(idx++)));

			Color color = new Color();	
			ArrayList descrColor = new ArrayList(1);
			DescriptionObject dobColor = new DescriptionObject();
			dobColor.setLanguage(new Language(languageID));
			dobColor.setDescription(rs.getString(idx++));
			descrColor.add(dobColor );	
			color.setAllDescriptions(descrColor);				
			product.setColor(color);

			Fabric fabric = new Fabric();	
			ArrayList descrFabric = new ArrayList(1);
			DescriptionObject dobF = new DescriptionObject();
			dobF.setLanguage(new Language(languageID));
			dobF.setDescription(rs.getString(idx++));
			descrFabric.add(dobF );	
			fabric.setAllDescriptions(descrFabric);			
			product.setFabric(fabric);

			product.setImage(new Image(rs.getLong(idx++)));


			return product;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;			
		}finally {
			DbUtils.close(rs, stmt);
		}

		
	}


	/**
	 * Method to load the product fabric info via a dedicated sqlstatement 
	 * @param productID
	 * @return product
	 * @throws ServerArchipelException
	 */
	public Product getProductFabricInfoForWeb(long productID, WebLanguagesDTO languages)throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement =
				"select  p.remarkforweb, \n"+
				getCFsDescriptionSubSelectForWeb("P.COLOR_ID", "COLOR")+", "+
				getCFsDescriptionSubSelectForWeb("P.FABRIC_ID", "FABRIC")+", p.image_id   from product p \n where p.product_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Bind order follows the two web subselects: each takes the user language and then the
			// plant language, and the product ID is bound last at position 5.
			stmt.setLong(idx++,languages.getWebUserLanguageID());
			stmt.setLong(idx++,languages.getWebUserPlantLanguageID());
			stmt.setLong(idx++,languages.getWebUserLanguageID());
			stmt.setLong(idx++,languages.getWebUserPlantLanguageID());
			stmt.setLong(idx,productID);
			rs = stmt.executeQuery();
			idx = 1;
			if (!rs.next()) return null;
			Product product = new Product(productID);
			product.setRemarkForWeb(saveReader(rs.getCharacterStream(idx++)));

			Color color = new Color();	
			ArrayList descrColor = new ArrayList(1);
			DescriptionObject dobColor = new DescriptionObject();
			// Both descriptions are tagged with the web user language even when the text may come
			// from the plant language.
			dobColor.setLanguage(new Language(languages.getWebUserLanguageID()));
			dobColor.setDescription(rs.getString(idx++));
			descrColor.add(dobColor );	
			color.setAllDescriptions(descrColor);				
			product.setColor(color);

			Fabric fabric = new Fabric();	
			ArrayList descrFabric = new ArrayList(1);
			DescriptionObject dobF = new DescriptionObject();
			dobF.setLanguage(new Language(languages.getWebUserLanguageID()));
			dobF.setDescription(rs.getString(idx++));
			descrFabric.add(dobF );	
			fabric.setAllDescriptions(descrFabric);			
			product.setFabric(fabric);

			product.setImage(new Image(rs.getLong(idx++)));


			return product;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;			
		}finally {
			DbUtils.close(rs, stmt);
		}

	}

	public QualityGrade getGetDefaultSalesGrade(long productID) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select DEFAULTSALESGRADE_ID \n" +
			"from product p\n" +
			"where p.product_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);	

			rs = stmt.executeQuery();
			// Returns null for an unknown product. A NULL DEFAULTSALESGRADE_ID is read by getLong
			// as 0, which gives a grade with ID 0.
			if (!rs.next()) return null;
			return new QualityGrade(rs.getLong(1));
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}finally {
			DbUtils.close(rs, stmt);
		}
	}

	public List<Product> getAllProductsFromDeliveryHistory(List<Long> customerIDs, WebLanguagesDTO languages, boolean showLongDesc) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> result = null;		
		try {			
			String sqlStatement ="select distinct WINV.PRODUCT_ID, " + getProductCodeDescriptionSql(showLongDesc) +
			"\t\t\t\t\tfrom WEARERINVENTORY WINV, PRODUCT P, WEAREREMPLOYMENT WEMP, WEARER W \n" +
			"\t\t\t\t\twhere WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID \n" +
			"\t\t\t\t\t      and WEMP.WEARER_ID = W.WEARER_ID " +
			"\n\t\t\t\t\t\t\t\tand WINV.PRODUCT_ID = P.PRODUCT_ID " +
			"\n and W.CUSTOMER_ID in ("+getParams(customerIDs.size())+") " +
			"\nand exists (select 1 \n" +
            "          from DELIVERYHISTORY DH \n" + 
            "           where dh.product_link_id = p.product_id  \n" + 
			"           and DH.CUSTOMER_LINK_ID in ("+getParams(customerIDs.size())+")) \n" +
            " order by PCODE ";				
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			// The long description columns add two extra language binds that must come before the
			// code or description binds. Their order must match getProductCodeDescriptionSql.
			if(showLongDesc){
				stmt.setLong(index++, languages.getWebUserLanguageID()); 
				stmt.setLong(index++, languages.getWebUserPlantLanguageID());
			}

			stmt.setLong(index++,languages.getWebUserLanguageID());
			stmt.setLong(index++,languages.getWebUserPlantLanguageID());	

			// The customer IDs are bound twice, once for the wearer IN list and once for the
			// delivery history IN list, both of size customerIDs.size().
			for (Long l : customerIDs) {
				stmt.setLong(index++, l);
			}
			
			for (Long l : customerIDs) {
				stmt.setLong(index++, l);
			}

			rs = stmt.executeQuery();
			result = new ArrayList<Product>();	
			Product p = null;
			while (rs.next()) {
				index = 1;
				p = new Product(rs.getLong(index++));
				p.setCode(rs.getString(index++));
				p.addDescription(new DescriptionObject('X', null, rs.getString(index++)));
				// Deduplicates on top of select distinct, relying on Product equality; contains
				// makes this quadratic in the number of products.
				if(!result.contains(p)){
					result.add(p);
				}
			}
		} catch (Exception e) {
			// Null instead of a partial list signals failure to callers.
			result = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
