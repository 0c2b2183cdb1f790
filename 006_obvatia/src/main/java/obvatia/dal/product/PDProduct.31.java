package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {
	
	
	private DatabaseSettingsCache databaseSettingsCache;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Gets the all bundle products per customer.
	 *
	 * @param sc the <code>SelectionCriteria</code> object
	 * @return an <code>ArrayList</code> of <code>Product</code> objects
	 * @throws ServerArchipelException if error
	 */
	public ArrayList dynamicGetBundleProductsCollectionForCustomer(SelectionCriteria sc, long customerID, String shortDesc, boolean distinct) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = new ArrayList();
		String sqlStatement = null;
		int uniqueBundleSingleProductSystemSetting = 1;
		try {
			uniqueBundleSingleProductSystemSetting = systemSettingsAndModulesMgr.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
		} catch (Exception exception) {
			ExceptionHandlerServer.handleWithLogOnly(exception, exception.getMessage());
			uniqueBundleSingleProductSystemSetting = 1;
		}
		try {
			long sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE","SIZEDEFINITION_ID", "*") ;
			int defaultBundleQuantity = uniqueBundleSingleProductSystemSetting==2 ? 1:2; // modify the settings of query to retrieve also the products with single quantity

			String fromWhere = " from product a ,productsize b, sizedefinition d, finishingmethod e  , productlistpercustomer plpc "+
			 				   " where a.active = 'Y'"+
							   " and a.product_id = b.product_id "+
							   " and b.sizedefinition_id = d.sizedefinition_id "+
							   " and ((a.pack = 'Y') or (b.packingamount >= "+defaultBundleQuantity+" or plpc.custombundlesize >= "+defaultBundleQuantity+")) "+
							   " and a.uniquepoolitem = 'Y'"+
							   " and b.sizedefinition_id <> ? "+
							   " and plpc.customer_id = ?"+
							   " and plpc.product_id = a.product_id "+
							   " and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?) "+
							   " and plpc.finishingmethod_id = e.finishingmethod_id"+
							   " and plpc.dateactive <= ?"+ 
							   " and plpc.dateinactive >= ? ";
			if(shortDesc != null && !"".equals(shortDesc))
				sqlStatement += " and UPPER(a.shortdescription) like UPPER('"+shortDesc+"%')";
			sqlStatement =  " select a.product_id "+
							", a.code prodcode"+	
							",  d.sizedefinition_id "+
							",d.code sizecode"+
							", e.finishingmethod_id "+
							",e.code fmcode "+
							", b.packingamount, " + 
							getCFsDescriptionSubSelect("a.product_id", "product", ""+getSession().getCurrentLanguage().getID())+","+
							getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod", ""+ getSession().getCurrentLanguage().getID()) + 
							" fin_descr, a.pack "+
							" ,a.shortdescription ,plpc.custombundlesize "+
							fromWhere;
			
			if(shortDesc!=null)
				sqlStatement += " order by a.shortdescription ";
			else sqlStatement += " order by a.code, b.sequencenumber, d.code, fin_descr";
			
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, fromWhere, null, "a.product_id", this,  sqlStatement);

			stmt = con.prepareStatement(sqlToExecute);
		        
			stmt.setLong(1, sizeStarID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, sizeStarID);
			stmt.setDate(4, Date.valueOf(LocalDate.now()));
			stmt.setDate(5, Date.valueOf(LocalDate.now()));
			doBindRowLoadVariables(stmt,sc);
			rs = stmt.executeQuery();

			all = new ArrayList();
			if (isCountSelect(sc)) {
				if(rs.next()){
					all.add(rs.getLong(1));																	
					return all;			
				}
			}

			while (rs.next()) {
				BundleProduct product = new BundleProduct(rs.getLong(1));
				product.setCode(rs.getString(2));
				
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(8)));
				ProductSize ps = new ProductSize(rs.getLong(3));
				ps.setCode(rs.getString(4));
				ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(5));
				pfm.setCode(rs.getString(6));
				pfm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(9)));	
				ps.setPackingAmount(rs.getLong(7));
				product.setPack("Y".equals(rs.getString(10)));
				product.setShortDescription(rs.getString(11));
				if(rs.getLong(12)>1)
					ps.setPackingAmount(rs.getLong(12));
				product.addProductSize(ps);
				product.addProductFinishingMethod(pfm);
				if(!distinct || (distinct && !all.contains(product))){
					if(!all.add(product))
						return all;
				}	
			}
			return all;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return all;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	
	/**
	 * Gets the all bundle products per customer.
	 * @param customerID the id of the <code>Customer</code> object
	 * @param shortDesc the short description of <code>Product</code>
	 * @param distinct 
	 * @return an <code>ArrayList</code> of <code>Product</code> objects
	 * @throws ServerArchipelException if error
	 */
	public List<BundleProduct> getBundleProductsCollectionForCustomer(long customerID, String shortDesc, boolean distinct) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BundleProduct> all = new ArrayList<>();
		String sqlStatement = null;
		int uniqueBundleSingleProductSystemSetting = 1;
		try {
			uniqueBundleSingleProductSystemSetting = systemSettingsAndModulesMgr.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
		} catch (Exception exception) {
			ExceptionHandlerServer.handleWithLogOnly(exception, exception.getMessage());
			uniqueBundleSingleProductSystemSetting = 1;
		}
		try {
			long sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE","SIZEDEFINITION_ID", "*") ;
			int defaultBundleQuantity = uniqueBundleSingleProductSystemSetting==2 ? 1:2; // modify the settings of query to retrieve also the products with single quantity

			sqlStatement =  " select a.product_id "+
							", a.code "+	
							",  d.sizedefinition_id "+
							",d.code "+
							", e.finishingmethod_id "+
							",e.code "+
							", b.packingamount, " + 
							getCFsDescriptionSubSelect("a.product_id", "product", ""+getSession().getCurrentLanguage().getID())+","+
							getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod", ""+ getSession().getCurrentLanguage().getID()) + 
							" fin_descr, a.pack "+
							" ,a.shortdescription ,plpc.custombundlesize "+
							" from product a ,productsize b, sizedefinition d, finishingmethod e  , productlistpercustomer plpc "+
			 				" where a.active = 'Y'"+
							" and a.product_id = b.product_id "+
							" and b.sizedefinition_id = d.sizedefinition_id "+
							" and ((a.pack = 'Y') or (b.packingamount >= "+defaultBundleQuantity+" or plpc.custombundlesize >= "+defaultBundleQuantity+")) "+
							" and a.uniquepoolitem = 'Y'"+
							" and b.sizedefinition_id <> ? "+
							" and plpc.customer_id = ?"+
							" and plpc.product_id = a.product_id "+
							" and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?) "+
							" and plpc.finishingmethod_id = e.finishingmethod_id"+
							" and plpc.dateactive <= ?"+ 
							" and plpc.dateinactive >= ? ";
			boolean filterByShortDesc = shortDesc != null && !"".equals(shortDesc);
			if(filterByShortDesc)
				sqlStatement += " and UPPER(a.shortdescription) like UPPER(?)";
			
			if(shortDesc!=null)
				sqlStatement += " order by a.shortdescription ";
			else sqlStatement += " order by a.code, b.sequencenumber, d.code, fin_descr";

			stmt = con.prepareStatement(sqlStatement);
		        
			stmt.setLong(1, sizeStarID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, sizeStarID);
			stmt.setDate(4, Date.valueOf(LocalDate.now()));
			stmt.setDate(5, Date.valueOf(LocalDate.now()));
			if(filterByShortDesc)
				stmt.setString(6, shortDesc + "%");
			
			rs = stmt.executeQuery();

			all = new ArrayList<>();

			while (rs.next()) {
				BundleProduct product = new BundleProduct(rs.getLong(1));
				product.setCode(rs.getString(2));
				
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(8)));
				ProductSize ps = new ProductSize(rs.getLong(3));
				ps.setCode(rs.getString(4));
				ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(5));
				pfm.setCode(rs.getString(6));
				pfm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(9)));	
				ps.setPackingAmount(rs.getLong(7));
				product.setPack("Y".equals(rs.getString(10)));
				product.setShortDescription(rs.getString(11));
				if(rs.getLong(12)>1)
					ps.setPackingAmount(rs.getLong(12));
				product.addProductSize(ps);
				product.addProductFinishingMethod(pfm);
				if(!distinct || (distinct && !all.contains(product))){
					if(!all.add(product))
						return all;
				}	
			}
			return all;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return all;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Loads the code and pack type of the product, by id
	 *
	 * @param product the <code>Product</code> object
	 * @return a <code>Product</code> object
	 * @throws ServerArchipelException if error
	 */
	public Product loadPackType(Product product) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select p.code, p.packtype \n"
					+ "  from product p\n "
					+ "where p.product_id = ?";
			 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, product.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				product.setCode(rs.getString(1));
				product.setPackType(rs.getInt(2));
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return product;
	}

	/**
	 * Is product scan cleanroom pair.
	 *
	 * @param productID the product id
	 * @return true, if successful
	 * @throws ServerArchipelException if error
	 */
	public boolean isProductScanCleanroomPair(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		String sqlStatement = null;
		try {

			sqlStatement = "select P.CLEANROOMBATCHPAIRSCAN" 
					+ " from PRODUCT P" 
					+ " where P.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				result = "Y".equals(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}	
	
	/**
	 * check if any record exist to print in Order Form Report. 
	 *
	 * @param reportParamRunID
	 *            the id of the <code>ReportParamRunID</code> object
	 * @param customerID
	 *            the id of the <code>Customer</code> object
	 * @param distributionPointID        
	 * @return true if exists rows to print
	 * @throws ServerArchipelException if error
	 */
	public boolean hasRecordsToPrintingOrderFormReport(long reportParamRunID, long customerID, long distributionPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean hasRecordsToPrintingOrderFormReport = true;
		try {

			sqlStatement = "select count(1) from V_ORDERFORM_SUM_"+databaseSettingsCache.getCompanyShortName()+" VOFS where VOFS.REPORTPARAM_ID = ? and VOFS.CUSTOMER_ID = ? and VOFS.DISTRIBUTIONPOINT_ID = ?";
			
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, reportParamRunID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, distributionPointID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long count = rs.getLong(1);
				if (!rs.wasNull()){
					hasRecordsToPrintingOrderFormReport = count > 0;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return hasRecordsToPrintingOrderFormReport;
	}	
	
	/**
	 * Gets the product id by code
	 *
	 * @param productCode the <code>String</code> object
	 * @return long product id
	 * @throws ServerArchipelException if error
	 */
	public long getProductByCode(String productCode) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long productID=-1;
		try {
			String sqlStatement = "select P.PRODUCT_ID from PRODUCT P where P.CODE = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, productCode);
			rs = stmt.executeQuery();
			if(rs.next()){
				productID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return productID;
	}		
	
	/**
	 * Gets the all products per customer for Residential items.
	 *
	 * @param customerID the id of the <code>Customer</code> object
	 * @return an <code>ArrayList</code> of <code>Product</code> objects
	 * @throws ServerArchipelException if error
	 */
	public ArrayList getAllProductsPerCustomerForResidentialItems(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement="";
		ArrayList all = new ArrayList();
		try {
			final Date today = Date.valueOf(LocalDate.now());
			sqlStatement = "select distinct P.PRODUCT_ID,\n"
							+ "                P.CODE,\n"
							+ "                (select PD.DESCRIPTION\n"
							+ "                   from PRODUCT_DESC PD\n"
							+ "                  where PD.PRODUCT_ID = P.PRODUCT_ID\n"
							+ "                    and PD.LANGUAGE_ID = ?)\n"
							+ "  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, CUSTOMERRESIDENTIALSETTINGS C\n"
							+ " where PLPC.PRODUCT_ID = P.PRODUCT_ID\n"
							+ "   and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n"
							+ "   and PLPC.CUSTOMER_ID = ?\n"
							+ "   and PLPC.DATEACTIVE <= ?\n"
							+ "   and PLPC.DATEINACTIVE > ?\n"
							+ "   and PLPC.CODEUNIQUELY = ?\n"
							+ "   and PLPC.PRODUCT_ID = P.PRODUCT_ID\n"
							+ "   and P.TYPEOFMERCHANDISE = ?\n"
							+ "\t\tand (C.CLIENTFILTERASSIGNPRODUCT <> ?\n"
							+ "\t\t\t\t\tor exists(select 1 from PRODUCTLISTPERCUSTOMER PLPC1 where\n"
							+ "\t\t\t\t\t\t\t\tPLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID and\n"
							+ "\t\t\t\t\t\t\t\tPLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n"
							+ "   \t\t\t\t\t\tand ? between PLPC1.DATEACTIVE and PLPC1.DATEINACTIVE\n"
							+ "   \t\t\t\t\t\tand PLPC1.CLIENTFILTERSTANDARD = ?))\n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, today);
			stmt.setDate(idx++, today);
			stmt.setString(idx++, "Y");
			stmt.setInt(idx++, 5); // type of merchandise
			stmt.setInt(idx++, 2); // client filter assign product
			stmt.setDate(idx++,today);
			stmt.setInt(idx++, 1); // client filter standard
			rs = stmt.executeQuery();
			while(rs.next()) {
				Product p = new Product(rs.getLong(1));
				p.setCode(rs.getString(2));
				p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(),rs.getString(3)));
				all.add(p);
			}
			return all;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Loads the code and the description of the product into the <code>ProductORPack</code>
	 * @param po the <code>ProductORPack</code> object
	 * @throws ServerArchipelException if error
	 */
	@SuppressWarnings("unchecked")
	public void loadProductORPackCode(ProductORPack po) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select P.CODE, "  
					+ getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID()))
					+ "  from PRODUCT P "
					+ " where P.PRODUCT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if(rs.next()){
				po.setCode(rs.getString(1));
				ArrayList descr = new ArrayList(1);
				DescriptionObject dob = new DescriptionObject();
				dob.setLanguage(getSession().getCurrentLanguage());
				dob.setDescription(rs.getString(2));
				descr.add(dob);
				po.setAllDescriptions(descr);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public long[] getFabricIDsForProduct(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long[] fabrics = new long[3];
		try {
			String sqlStatement = "select P.FABRIC_ID, "
								+ "P.FABRIC2_ID, "
								+ "P.FABRIC3_ID "
								+ "  from PRODUCT P "
								+ " where P.PRODUCT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				fabrics[0] = rs.getLong(1);
				long id = rs.getLong(2);
				if (!rs.wasNull()) { 
					fabrics[1] = id;
				}
				id = rs.getLong(3);
				if (!rs.wasNull()) { 
					fabrics[2] = id;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return fabrics;		
	}
	
	/**
	 * 
	 * @param productID
	 * @return DTOCodeDesc arrays with a max lenght of 3:
	 * 1st - Fabric
	 * 2nd - Fabric2
	 * 3rd - Fabric3
	 */
	public DTOCodeDesc[] getFabricsForProduct(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTOCodeDesc[] fabrics = new DTOCodeDesc[3];
		try {
			String sqlStatement = "select P.FABRIC_ID, "
							+ "       (select F1.CODE from FABRIC F1 where F1.FABRIC_ID = P.FABRIC_ID), "
							+ getCFsDescriptionSubSelect("P.FABRIC_ID", "FABRIC")
							+ ", "
							+ "       P.FABRIC2_ID, "
							+ "       (select F2.CODE from FABRIC F2 where F2.FABRIC_ID = P.FABRIC2_ID), "
							+ getCFsDescriptionSubSelect("P.FABRIC2_ID", "FABRIC")
							+ ", "
							+ "       P.FABRIC3_ID, "
							+ "       (select F3.CODE from FABRIC F3 where F3.FABRIC_ID = P.FABRIC3_ID), "
							+ getCFsDescriptionSubSelect("P.FABRIC3_ID", "FABRIC")
							+ "  from PRODUCT P "
							+ " where P.PRODUCT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(1, languageID);
			stmt.setLong(2, languageID);
			stmt.setLong(3, languageID);
			stmt.setLong(4, productID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				int idx = 1;
				DTOCodeDesc dto = new DTOCodeDesc(rs.getLong(idx++));
				dto.setCode(rs.getString(idx++));
				dto.setDescription(rs.getString(idx++));
				fabrics[0] = dto;
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) { 
					dto = new DTOCodeDesc(id);
					dto.setCode(rs.getString(idx++));
					dto.setDescription(rs.getString(idx++));					
					fabrics[1] = dto;
				} else {
					// skip the code and description columns of the missing second fabric
					idx += 2;
				}
				id = rs.getLong(idx++);
				if (!rs.wasNull()) { 
					dto = new DTOCodeDesc(id);
					dto.setCode(rs.getString(idx++));
					dto.setDescription(rs.getString(idx++));					
					fabrics[2] = dto;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return fabrics;		
	}
	
	/**
	 * Loads the type of merchandise for <code>ContractProduct</code>
	 * @param contractProductID the id of <code>ContractProduct</code> object
	 * @return int the type of merchandise
	 * @throws ServerArchipelException if error
	 */
	public int getTypeOfMerchandiseForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int typeOfMerchandise = 0;
		try {
			String sqlStatement = "select P.TYPEOFMERCHANDISE\n"
								+ "  from CONTRACTPRODUCT CP, PRODUCT P\n"
								+ " where CP.PRODUCT_ID = P.PRODUCT_ID\n"
								+ "   and CP.CONTRACTPRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				typeOfMerchandise = rs.getInt(1);
			}
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return typeOfMerchandise;
	}
}
