package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.la.LAProductDTO;
import obvatia.dto.ra.ProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {
	
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	
	 /**
	  * Runs the populate_gacustomerproduct procedure for one customer. Any failure is passed to
	  * the handler and then the transaction is rolled back, so work done earlier in the same
	  * transaction is discarded as well.
	  */
	 private void populateLastCustomerProductGA(long customerID) throws ServerArchipelException{
		 CallableStatement stmt = null;
		 try {
			 Connection conn = Transaction.getConnection();
			 stmt = conn.prepareCall("{call populate_gacustomerproduct(?)}");
			 if (stmt == null) return;
			 int i=1;
			 stmt.setLong(i++, customerID);
			 stmt.execute();
		 }
		 catch (Exception thr) {
			 ExceptionHandlerServer.handle(thr);
			 Transaction.rollback();
		 }
		 finally {
			 DbUtils.close(stmt);
		 }		 
		 return;
	 }
	
		/**
		 * Builds the product list for RA as a union of up to four sources: the customer product
		 * lists (plus packing note lines when given), products held in wearer inventory but not in
		 * those lists, unrelated loans, and, when given, the rsContracts product ids. Returns null
		 * when customerIDList is null or empty. If the query fails, the SQLException goes to the
		 * handler and the method also returns null.
		 */
		public List<ProductDTO> getAllProductsForRA(List<Long> customerIDList
				                                    , List<Long> rsContractsProdIds
				                                    , List<Long> packingNoteList) throws ServerArchipelException {
			if(customerIDList!=null &&!customerIDList.isEmpty()) {
				Connection con = Transaction.getConnection();
				PreparedStatement stmt = null;			
				ResultSet rs = null;	
				List<ProductDTO> list = null;
				String sqlStatement=null;
				boolean hasSmartBarcodes=systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES);
				try {					
					// The id lists are written into the SQL text by
					// prepareConditionsForSqlInSplitted rather than bound. The only bind
					// parameters are the language ids, one per union branch, so there are 3 or 4
					// placeholders in total.
					sqlStatement = "select p.product_id,\n" + 
							"       p.code,\n" + 
							"       nvl((select pd.description\n" + 
							"              from product_desc pd\n" + 
							"              where pd.product_id = p.product_id\n" + 
							"              and pd.language_id = ?),p.code) description,\n" + 
							"       p.productgroup_id,\n" + 
							"       p.typeofmerchandise,\n" + 
							"       p.active,\n" + 
							"				p.allowoneofforderingonra\n" + 
							(hasSmartBarcodes?", (select psg.code\n" +
			          			"							from productsortgroup psg\n" +
			        			"							 where psg.productsortgroup_id = p.productsortgroup_id)\n":"")+ 							
					" from product p\n where p.typeofmerchandise <= 3\n and p.product_id in ((select pl.product_id\n" + 
							"                          from productlistpercustomer pl\n" + 
							"                         where " + prepareConditionsForSqlInSplitted("PL.CUSTOMER_ID", customerIDList, customerIDList.size()) + ") \n" +  
					  (packingNoteList!=null&&!packingNoteList.isEmpty()? "                      union 							"
								                                          + "                                     (select distinct PNL.PRODUCT_ID\r\n" + 
  								                                          "  									     from PACKINGNOTELINE PNL\r\n" + 
  								                                          " 									     where " + prepareConditionsForSqlInSplitted("PNL.PACKINGNOTE_ID", packingNoteList, packingNoteList.size())
  								                                          + ")" : " ") +
							" ) \n union\n select p.product_id,\n" + 
							"       p.code,\n" + 
							"       nvl((select pd.description\n" + 
							" 						from product_desc pd\n" + 
							"						  where pd.product_id = p.product_id\n" + 
							" 						and pd.language_id = ?),p.code) description,\n" + 
							"       p.productgroup_id,\n" + 
							"       p.typeofmerchandise,\n" + 
							"       p.active,\n" + 
									"				p.allowoneofforderingonra\n" + 
									(hasSmartBarcodes?", (select psg.code\n" +
					          			"							from productsortgroup psg\n" +
					        			"							 where psg.productsortgroup_id = p.productsortgroup_id)\n":"")+
							" from product p\n" + 
							" where p.typeofmerchandise <= 3\n" + 
							" and p.product_id in (select wi.product_id\n" + 
							"						   from wearerinventory wi, wearer w, weareremployment we\n" + 
							" 						where wi.weareremployment_id = we.weareremployment_id\n" + 
							" 						and w.wearer_id = we.wearer_id\n" +
							" and "+ prepareConditionsForSqlInSplitted("W.CUSTOMER_ID", customerIDList, customerIDList.size()) + ") " + 
	                        " and p.product_id not in (select pl.product_id\n" + 
							"                          from productlistpercustomer pl\n" + 
	                        "                         where  "+ prepareConditionsForSqlInSplitted("PL.CUSTOMER_ID", customerIDList, customerIDList.size()) + ") " + 
	                        " union\n" + 	 						
	 						"	select p.product_id,\n" + 
	 						"       p.code,\n" + 
	 						"       nvl((select pd.description\n" + 
	 						"             from product_desc pd\n" + 
	 						"            where pd.product_id = p.product_id\n" + 
	 						"              and pd.language_id = ?),\n" + 
	 						"           p.code) description,\n" + 
	 						"       p.productgroup_id,\n" + 
	 						"       p.typeofmerchandise,\n" + 
	 						"       p.active,\n" + 
	 						"				p.allowoneofforderingonra\n" + 
	 						(hasSmartBarcodes?", (select psg.code\n" +
				          			"							from productsortgroup psg\n" +
				        			"							 where psg.productsortgroup_id = p.productsortgroup_id)\n":"")+
	 						" from unrelatedloan u, product p" + 
	 						" where u.product_id = p.product_id" + 
	 						" and "+ prepareConditionsForSqlInSplitted("U.CUSTOMER_ID", customerIDList, customerIDList.size()) +
	 						(rsContractsProdIds!=null&&!rsContractsProdIds.isEmpty()
	 						  ? " union\n" +
                                "	select p.product_id,\n" + 
                                "       p.code,\n" + 
                                "       nvl((select pd.description\n" + 
                                "             from product_desc pd\n" + 
                                "            where pd.product_id = p.product_id\n" + 
                                "              and pd.language_id = ?),\n" + 
                                "           p.code) description,\n" + 
                                "       p.productgroup_id,\n" + 
                                "       p.typeofmerchandise,\n" + 
                                "       p.active,\n" +
                                "				p.allowoneofforderingonra\n" + 
                                (hasSmartBarcodes?", (select psg.code\n" +
 			          			"							from productsortgroup psg\n" +
 			        			"							 where psg.productsortgroup_id = p.productsortgroup_id)\n":"")+
                                " from product p\n" + 
	 						    " where "+ prepareConditionsForSqlInSplitted("P.PRODUCT_ID", rsContractsProdIds, rsContractsProdIds.size()):"");
					
					// Bind order must match the branch order. Placeholders 1 to 3 belong to the
					// three fixed branches, and 4 exists only when rsContractsProdIds is
					// non-empty, mirroring the condition used while building the SQL.
					stmt = con.prepareStatement(sqlStatement);
					stmt.setLong(1, getSession().getCurrentLanguage().getID());
					stmt.setLong(2, getSession().getCurrentLanguage().getID());
					stmt.setLong(3, getSession().getCurrentLanguage().getID());
					if(rsContractsProdIds!=null&&!rsContractsProdIds.isEmpty()) {
						stmt.setLong(4, getSession().getCurrentLanguage().getID());
					}
					rs = stmt.executeQuery();
					
					// The fetch size is only a starting capacity. The list still grows as rows are
					// added.
					list = new ArrayList<ProductDTO>(rs.getFetchSize());
					
					while (rs.next()) {
						ProductDTO prodDTO = new ProductDTO();
						// Column positions are fixed. There are seven columns, plus an eighth
						// holding the product sort group code when the SMARTBARCODES module is
						// active.
						int index=1;
						prodDTO.setId(rs.getLong(index++));
						prodDTO.setProductCode(rs.getString(index++));
						prodDTO.setProductDesc(rs.getString(index++));
						prodDTO.setProductGroupID(rs.getLong(index++));	
						prodDTO.setTypeOfMerchandise(rs.getInt(index++));
						// Only "Y" counts as true. Null or any other value gives false.
						prodDTO.setActiveYN("Y".equals(rs.getString(index++)) ? true : false);
						prodDTO.setAllowOneOffOrderingOnRA("Y".equals(rs.getString(index++)) ? true:false);
						// After the seventh read, index is 8, which is the sort group column.
						// Without the module, the field is set to an empty string instead of being
						// read.
						prodDTO.setProductSortGroup(hasSmartBarcodes?rs.getString(index):"");
						
						list.add(prodDTO);
					}
					
				} catch (SQLException sqle) {
					ExceptionHandlerServer.handle(sqle);
				} finally {
					DbUtils.close(rs, stmt);
				}
				return list;
			}
			return null;
		}
		/**
		 * Returns the long description in the session language, or null when there is no row for
		 * that product and language, or when the query fails.
		 */
		public String getProductDescriptionForProduct(long productID) throws ServerArchipelException{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;			
			ResultSet rs = null;	
			
			String sqlStatement = null;
			String result = null;
			
			try {
				
				sqlStatement = "SELECT PD.LONGDESCRIPTION\n" + 
						"  FROM PRODUCT_DESC PD\n" + 
						" WHERE PD.PRODUCT_ID = ?\n" + 
						"   AND PD.LANGUAGE_ID = ?";
				
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, productID);
				stmt.setLong(2, getSession().getCurrentLanguage().getID());
				
				rs = stmt.executeQuery();
				
				if (rs.next()) {
					result = rs.getString(1);
				}
				
			} catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
				return result;
			} finally {
				DbUtils.close(rs, stmt);
			}
			return result;
		}
		
		public Product getProductMinimalInfo(long productID) throws ServerArchipelException {
			return getProductMinimalInfo(productID, getSession().getCurrentLanguage().getID());
		}

		/**
		 * Although the result is a Product, the query reads product_link, and productID is matched
		 * against product_link_id. Placeholder 1 is the language used inside the description
		 * subselect, and placeholder 2 is the id. Returns null when no row is found or on error.
		 */
		public Product getProductMinimalInfo(long productID, long languageID) throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try {
				String sqlStatement = "select p.code, \n" + 
						getCFsDescriptionSubSelect("p.product_link_id","PRODUCT_LINK",String.valueOf("?")) + 
						"  from product_link p\n" + 
				        " where p.product_link_id = ?";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, languageID);
				stmt.setLong(2, productID);
				rs = stmt.executeQuery();

				int idx = 1;
				if (!rs.next()) {
					return null;
				}

				Product product = new Product(productID);
				product.setCode(rs.getString(idx++));

				// The single description is stored under the requested language, not the session
				// language.
				ArrayList descrProd = new ArrayList(1);
				DescriptionObject dobProd = new DescriptionObject();
				dobProd.setLanguage(new Language(languageID));
				dobProd.setDescription(rs.getString(idx++));
				descrProd.add(dobProd);
				product.setAllDescriptions(descrProd);
			      
				return product;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return null;
		}
		
		/**
		 * Returns products on active distribution points of active departments of the given
		 * customers that have a standard delivery line not inactive before the cutoff date.
		 * Duplicates are removed by distinct. A null or empty customer list gives an empty list,
		 * not null.
		 */
		public List<Product> getAllProductsForWebReport(List<Long> customerIDs,WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {

			if(customerIDs != null && !customerIDs.isEmpty()) {
				PreparedStatement stmt = null;			
				ResultSet rs = null;
				ArrayList al = new ArrayList();			
				Product p = null;

				try {
					Connection con = Transaction.getConnection();
					String sqlStatement = "select distinct p.product_id, p.code,\n" +
							              getCFsDescriptionSubSelectForWeb("p.product_id", "product") +
							              "  from product                    p\n" +
									      "	 join productlistperdistribpoint plpd on plpd.product_id = p.product_id\r\n"+
									      "  join  distributionpoint          dip on plpd.distributionpoint_id = dip.distributionpoint_id and dip.active='Y'\r\n"+
									      "  join  department                 dep on dip.department_id = dep.department_id and dep.active='Y'\r\n"+
									      "  and dep.customer_id in (" + getParams(customerIDs.size()) + ")\n" +
									      "  join  standarddeliveryline       sdl on sdl.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id and sdl.dateinactive >= ?\n";

					int idx = 1;
					// The cutoff is January 1 of the previous year. For example, when run during
					// 2024, the cutoff is 2023-01-01.
					java.sql.Date dateSQL = Date.valueOf(LocalDate.of(LocalDate.now().getYear()-1, Month.JANUARY, 1));
					stmt = con.prepareStatement(sqlStatement);
					
					// Bind order is: web user language, plant language (both used by the
					// description subselect), one placeholder per customer id, and then the cutoff
					// date.
					stmt.setLong(idx++, webLanguagesDTO.getWebUserLanguageID());
					stmt.setLong(idx++, webLanguagesDTO.getWebUserPlantLanguageID());

					for (Long customerID : customerIDs) {
						stmt.setLong(idx++, customerID);
					}
					stmt.setDate(idx++, dateSQL);	
					rs = stmt.executeQuery();

					while(rs.next()){
						p = new Product(rs.getLong(1));
						p.setCode(rs.getString(2));
						String desc = rs.getString(3);						
						// The description is stored under the language marker 'X' because it is
						// not tied to a single language id.
						p.addDescription(new DescriptionObject('X',null,desc));//we put descr languageID=X
						p.setDescription(desc);//we put desc too
						
						al.add(p);			
					}			
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				} finally {
					DbUtils.close(rs, stmt);
				}
	
				return al;
			}else {
				return new ArrayList<>();
			}
		}
		
		
		
		/**
		 * Insert a new record into or update an existing record in this table.
		 */
		public void createOrStoreProductInfo(Connection conn, PersistentObject obj, long sysUserID, boolean createOrStore) throws Exception {
			ProductInfo pi = (ProductInfo)obj;
			
			PreparedStatement stmt = null;
			int index = 1;
			try {
				stmt = conn.prepareStatement(createOrStore ?
						"insert into PRODUCTINFO(PRODUCT_ID, DOCUMENTTYPE, FILENAME, INFO, SYSTEMUSER_ID, TIMESTAMP) " +
						" values (?, ?, ?, empty_blob(), ?, ?)" :
						"update PRODUCTINFO " +
						" set FILENAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
						" where PRODUCT_ID = ? and DOCUMENTTYPE = ?");
				
				// The key columns come first for the insert but last for the update, so the bind
				// order depends on the mode.
				if(createOrStore) {
					stmt.setLong(index++, pi.getID());
					stmt.setLong(index++, pi.getDocumentType());
				}
				stmt.setString(index++, pi.getFileName());
				stmt.setLong(index++, sysUserID);
				// The timestamp is taken from the application server clock at the moment of the
				// call, not from the database.
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				if(!createOrStore) {
					stmt.setLong(index++, pi.getID());
					stmt.setLong(index++, pi.getDocumentType());
				}
				
				stmt.executeUpdate();
			}
			finally {
				DbUtils.close(stmt);
			}
		}
		
		/**
		 * Deletes an existing record
		 */
		public void removeProductInfo(Connection conn, long productID, int docType) throws Exception {
			PreparedStatement stmt = null;
			try {
	  	    	// Removes every row for the product and document type pair. Deleting zero rows is
	  	    	// not an error.
	  	    	stmt = conn.prepareStatement("delete from PRODUCTINFO where PRODUCT_ID = ? and DOCUMENTTYPE = ?");
	  	    	stmt.setLong(1, productID);
	  	    	stmt.setLong(2, docType);
	  	    	stmt.executeUpdate();
	  	    	stmt.close();
			}
			finally {
				DbUtils.close(stmt);
			}
		}
		
		/**
		 * Loads all existing ProductInfo objects for this Product AKA the Documents
		 */
		public void loadProductInfo(Connection conn, PersistentObject obj) throws Exception {
			Product p = (Product)obj;
			
			ResultSet rs = null;
			PreparedStatement stmt = null;
			ProductInfo pi = null;
			try {				
		  	    stmt = conn.prepareStatement("select PRODUCT_ID, DOCUMENTTYPE, FILENAME, SYSTEMUSER_ID, TIMESTAMP " +
		  	    		" from PRODUCTINFO where PRODUCT_ID = ?");
		  	    stmt.setLong(1, p.getID());
		  	    rs = stmt.executeQuery();  

		  	    while(rs.next()) {
		  	    	pi = new ProductInfo(p.getID());
		  	    	int docType = rs.getInt(2);
		  	    	pi.setFileName(rs.getString(3));
		  	    	pi.setSystemUserID(rs.getLong(4));
		  	    	pi.setTimestamp(rs.getTimestamp(5));
		  	    	
		  	    	// setDocumentType is called only for the known types, so an ignored row never
		  	    	// gets a type set.
		  	    	switch(docType) {
		  	    		case 0:
		  	    			pi.setDocumentType(docType);
			  	    		p.setProductInfo(pi);
			  	    		break;
		  	    		case 1:
		  	    			pi.setDocumentType(docType);
			  	    		p.setProdInfoTechnicalSketches(pi);
			  	    		break;
		  	    		case 2:
		  	    			pi.setDocumentType(docType);
			  	    		p.setProdInfoCertificates(pi);
			  	    		break;
		  	    		case 3:
		  	    			pi.setDocumentType(docType);
			  	    		p.setProdInfoProductDataSheetIntern(pi);
			  	    		break;
		  	    		case 4:
		  	    			pi.setDocumentType(docType);
			  	    		p.setProdInfoProductDataSheetExtern(pi);
			  	    		break;
		  	    		case 5:
		  	    			pi.setDocumentType(docType);
			  	    		p.setProdInfoInternalMeasurementTable(pi);
			  	    		break;
		  	    		case 6:
		  	    			pi.setDocumentType(docType);
			  	    		p.setProdInfoMiscellaneous(pi);
			  	    		break;
		  	    		default:
		  	    			break;
		  	    	}
		  	    }  			
		  	} catch (Exception e) {
		  		ExceptionHandlerServer.handle(e);
		  	} finally {
		  		DbUtils.close(rs, stmt);
		  	}
		}
		
		
		public LAProductDTO getProductForLACustomerProduct(long laCustomerProductID) throws ServerArchipelException{
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;			
			ResultSet rs = null;						
			String sql = "SELECT LACP.PRODUCT_ID,LACP.SIZEDEFINITION_ID,LACP.Finishingmethod_Id "+
						 " FROM LACUSTOMERPRODUCT LACP "+
						 "WHERE LACP.LACUSTOMERPRODUCT_ID = ?";		
			LAProductDTO product = null;		
			try {
				stmt = con.prepareStatement(sql);	
				stmt.setLong(1, laCustomerProductID);
				rs = stmt.executeQuery();
				if(!rs.next()) return null;				
				product = new LAProductDTO();
				product.setProductID(rs.getLong(1));
				product.setSizeDefinitionID(rs.getLong(2));
				product.setFinishingMethodID(rs.getLong(3));				
				return product;
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}finally {
				DbUtils.close(rs, stmt);
			}
			return null;
		}
		
		/**
		 * fetches all the Active products for the given CustomerID,Languageid and Date
		 * @param customerId
		 * @param languageId
		 * @param date : Date(DateActive <= date)and(dateInactive >= date)	 		
		 * @param productIDs products to leave out of the result
		 */
		public ArrayList<Product> getAllActiveProducts(long customerId, long languageId, Date date,ArrayList<Long> productIDs) throws ServerArchipelException
		{
			PreparedStatement stmt = null;
			ResultSet rs = null;
			ArrayList<Product> al = new ArrayList<>();
			int idx=1;
			try {
				Connection con = Transaction.getConnection();
				// The first placeholder is the language for the description subselect. The date is
				// bound twice, once for each end of the active range, both inclusive.
				String sqlStatement = "select distinct plpc.product_id, p.code, \n "+ getCFsDescriptionSubSelect("p.product_id","PRODUCT",String.valueOf("?")) +
						 " from product                    p,     productlistpercustomer       plpc "
						+" where p.product_id = plpc.product_id   "
						+ " and p.active = 'Y' "+
						"   and p.typeofmerchandise in (1, 2, 3) "+
						"   and plpc.dateactive <= ? "+
						"   and plpc.dateinactive >= ? "+
						"   and plpc.customer_id = ?";
				//products which were already added are excluded from this set
				if(!productIDs.isEmpty()) {
					sqlStatement+="		and plpc.product_id not in ( "+getParams(productIDs.size())+" )";
				}
				stmt = con.prepareStatement(sqlStatement);					
				stmt.setLong(idx++, languageId);	
				stmt.setDate(idx++, date);
				stmt.setDate(idx++, date);
				stmt.setLong(idx++, customerId);	
				// One placeholder is bound per excluded id, in list order, after the customer id.
				for(Long l:productIDs) {
					stmt.setLong(idx++, l);
				}					
				rs = stmt.executeQuery();			

				while(rs.next()){
					Product p = new Product(rs.getLong(1));
					p.setCode(rs.getString(2));					
					ArrayList descrProd = new ArrayList(1);
					DescriptionObject descObjProd = new DescriptionObject();
					descObjProd.setLanguage(new Language(languageId));
					descObjProd.setDescription(rs.getString(3));
					descrProd.add(descObjProd);					
					p.setAllDescriptions(descrProd);					
					p.setDescription(rs.getString(3));
					al.add(p);			
				}			
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return al;	

		}
		public boolean isAlternativeSizeReservation(long productID)throws ServerArchipelException {
			// The condition 0 = 0 is always true, so it filters nothing. The product id condition
			// comes from the SelectionCriteria.
			String sqlStatement = "SELECT PRODUCT.ALTERNATIVESIZERESERVATION "+
					 "FROM PRODUCT "+
					 "WHERE 0 = 0 ";
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PRODUCT.PRODUCT_ID", 1, Long.valueOf(productID), 9);
		
			String s= (String)selectOneColumnGeneric(Transaction.getConnection(),sqlStatement,sc);
			// Returns true only for "Y". Null or any other value, including a missing product,
			// gives false.
			return "Y".equals(s);
		}
		/**
		 * Lists products linked to sizes of the given aggregate supplier product. Products of
		 * merchandise type 5 are excluded. loadInfo is called for each returned product, so each
		 * row triggers further loading.
		 */
		public List<Product> getAllProductsForProdSizeAggSupplProduct(long aggSupplierProductID) throws ServerArchipelException {			
			PreparedStatement stmt = null;		
			ResultSet rs = null;
			List<Product> al = new ArrayList<>();
			int idx=1;
			try {
				Connection con = Transaction.getConnection();				
				String sqlStatement =
				"SELECT P.PRODUCT_ID,\n" +				
				getCFsDescriptionSubSelect("p.product_id","PRODUCT",String.valueOf("?"))+ 
				"  FROM PRODUCT P\n" + 
				" WHERE P.TYPEOFMERCHANDISE <> ?\n" + 
				"   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n" + 
				"          FROM PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCT ASP, AGGSUPPLIERPRODUCTSIZE ASPS\n" + 
				"         WHERE PSA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID\n" + 
				"         AND ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\n" + 
				"           AND PSA.PRODUCT_ID = P.PRODUCT_ID\n" + 
				"         AND ASP.AGGSUPPLIERPRODUCT_ID = ?) ";					
				stmt = con.prepareStatement(sqlStatement);					
				// Bind order is: session language for the description, the excluded merchandise
				// type 5, and then the aggregate supplier product id.
				stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
				stmt.setLong(idx++, 5L);
				stmt.setLong(idx++, aggSupplierProductID);									
				rs = stmt.executeQuery();							
				while(rs.next()){
					Product p = new Product(rs.getLong(1));					
					loadInfo(p);					
					
					ArrayList descrProd = new ArrayList(1);
					DescriptionObject descObjProd = new DescriptionObject();
					descObjProd.setLanguage(new Language(getSession().getCurrentLanguage().getID()));
					descObjProd.setDescription(rs.getString(2));
					descrProd.add(descObjProd);					
					p.setAllDescriptions(descrProd);					
					p.setDescription(rs.getString(2));
					al.add(p);			
				}			
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}	
			return al;
		}
		
		


}
