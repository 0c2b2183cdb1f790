package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Language;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.dto.id.ItemDispenseProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int packingSequence = -999;

		try {
			String sql = "SELECT PPS.PACKINGSEQUENCE FROM PLANTPRODUCTSETTINGS PPS "
					+ "WHERE PPS.PRODUCT_ID = ? AND PPS.PLANT_ID = ?";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, productID);
			stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				packingSequence = rs.getInt(1);
				if (rs.wasNull()) {
					packingSequence = -999;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return packingSequence;
	}
	
	public boolean convertProduct(long fromProductID, long fromSizeID, long intoProductID, long intoSizeID,
			long buID, boolean includePriceLists, boolean testRun, long abslogProcessJobPartID,
			boolean isCustomerSelected, long jobRunID)
			throws ServerArchipelException {

		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		int res = 0;

		try {

			if (systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM)) {
				stmt = conn.prepareCall("{call aus_productconversionwizard(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			} else {
				stmt = conn.prepareCall("{call productconversionwizard(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			}
			int index = 1;

			stmt.setLong(index++, fromProductID);

			if (fromSizeID == -1) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(index++, fromSizeID);
			}

			stmt.setLong(index++, intoProductID);

			if (intoSizeID == -1) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(index++, intoSizeID);
			}

			if (buID == -1) {
				stmt.setNull(index++, java.sql.Types.NUMERIC);
			} else {
				stmt.setLong(index++, buID);
			}

			if (includePriceLists) {
				stmt.setString(index++, "Y");
			} else {
				stmt.setString(index++, "N");
			}

			if (testRun) {
				stmt.setString(index++, "Y");
			} else {
				stmt.setString(index++, "N");
			}

			stmt.setLong(index++, this.getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setLong(index++, abslogProcessJobPartID);

			if (isCustomerSelected) {
				stmt.setString(index++, "Y");
			} else {
				stmt.setString(index++, "N");
			}

			stmt.setLong(index++, jobRunID);

			stmt.setNull(index, java.sql.Types.NUMERIC);
			stmt.registerOutParameter(index++, java.sql.Types.NUMERIC);
			stmt.setNull(index, java.sql.Types.VARCHAR);
			stmt.registerOutParameter(index, java.sql.Types.VARCHAR);
			
			stmt.execute();
			
			res = stmt.getInt((index - 1));

		} catch (java.sql.SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(stmt);
		}

		if (res == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public int getORPackContentsAllowed(long productID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;

		try {
			String sql = "SELECT PRODUCT.ORPACKCONTENTSALLOWED FROM PRODUCT WHERE PRODUCT.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
	
	public List<Product> getAllProductsForProdSizeAggSupplModel(long supplierModelID) throws 
	ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<Product> al = new ArrayList<Product>();

		int idx = 1;
		try {
			Connection con = Transaction.getConnection();

			String sqlStatement = "SELECT P.PRODUCT_ID,\n"
				+	getCFsDescriptionSubSelect("p.product_id", "PRODUCT", String.valueOf("?")) 
				+ "  FROM PRODUCT P\n"
				+ " WHERE P.TYPEOFMERCHANDISE <> ?\n"
				+ "   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n"
				+ "          FROM PRODSIZEAGGSUPPLPRODSIZE PSA, AGGSUPPLIERPRODUCT ASP, AGGSUPPLIERPRODUCTSIZE ASPS\n"
				+ "         WHERE PSA.AGGSUPPLIERPRODUCTSIZE_ID = ASPS.AGGSUPPLIERPRODUCTSIZE_ID\n"
				+ "         AND ASPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID\n"
				+ "           AND PSA.PRODUCT_ID = P.PRODUCT_ID\n"
				+ "         AND ASP.SUPPLIERMODEL_ID = ?) ";		

			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, 5L);
			stmt.setLong(idx++, supplierModelID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				Product p = new Product(rs.getLong(1));
				this.loadInfo(p);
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
	
	
	public List<Product> getAllProductsForProdSizeAggSupplProductSize(long aggSupplierProductSizeID) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<Product> al = new ArrayList<Product>();

		int idx = 1;
		try {
			Connection con = Transaction.getConnection();

			String sqlStatement = "SELECT P.PRODUCT_ID,\n"
				+	getCFsDescriptionSubSelect("p.product_id", "PRODUCT", String.valueOf("?")) 
				+ "  FROM PRODUCT P\n"
				+ " WHERE P.TYPEOFMERCHANDISE <> ?\n"
				+ "   AND EXISTS (SELECT PSA.PRODSIZEAGGSUPPLPRODSIZE_ID\n"
				+ "          FROM PRODSIZEAGGSUPPLPRODSIZE PSA\n"
				+ "         WHERE PSA.PRODUCT_ID = P.PRODUCT_ID\n"
				+ "           AND PSA.AGGSUPPLIERPRODUCTSIZE_ID = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, 5L);
			stmt.setLong(idx++, aggSupplierProductSizeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Product p = new Product(rs.getLong(1));
				this.loadInfo(p);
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
	
	
	public List<DTOCode> findAllProductsForProcessBuffer(long productGroupID, long plantID) throws ServerArchipelException {

		String sql = "SELECT DISTINCT p.product_id, pd.description || ' (' || p.code || ')' name \n" +
				"  FROM uniqueitembufferinfo ubi, product p \n" +
				"  LEFT OUTER JOIN product_desc pd \n" +
				"    ON pd.product_id = p.product_id \n" +
				" WHERE ubi.plant_id = ? \n" +
				"   AND p.product_id = ubi.product_link_id \n" +
				"   AND p.productgroup_id = ? \n" +
				"   AND pd.language_id = ? ";

		List<DTOCode> products = new ArrayList<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, plantID);
			stmt.setLong(2, productGroupID);
			stmt.setLong(3, this.getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			
			while(rs.next()) {
				DTOCode product = new DTOCode(rs.getLong(1), "", rs.getString(2));
				products.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return products;
	}
	
	public List<ItemDispenseProductDTO> getAllProducts(List<Long> productIDs, long languageID) throws ServerArchipelException {
	
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<ItemDispenseProductDTO> products = new ArrayList<ItemDispenseProductDTO>();

		try {
			String sqlStatement = "select P.PRODUCT_ID,\r\n" + 
					"       NVL((select PD.DESCRIPTION\r\n" + 
					"             from PRODUCT_DESC PD\r\n" + 
					"            where PD.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"              and PD.LANGUAGE_ID = ?),\r\n" + 
					"           P.CODE) DESCRIPTION,\r\n" + 
					"       (select I.IMAGE from IMAGE I where I.IMAGE_ID = P.IMAGE_ID),\r\n" + 
					"       P.PACKINGSEQUENCE\r\n" + 
					"  from PRODUCT P\r\n" + 
					" where " + prepareConditionsForSqlInSplitted("P.PRODUCT_ID", productIDs, productIDs.size());

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				ItemDispenseProductDTO product = new ItemDispenseProductDTO();

				product.setId(rs.getLong(1));
				product.setDescription(rs.getString(2));
				
				byte[] imageBytes = rs.getBytes(3);
				
				if(imageBytes != null)
					product.setImage(Base64.getEncoder().encodeToString(imageBytes));

				product.setPackingSequence(rs.getInt(4));
				
				products.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return products;
	}
	
	public int getProductPackingGroup(long productID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;

		try {
			String sql = "SELECT PRODUCT.PACKINGGROUP FROM PRODUCT WHERE PRODUCT.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
	
    public ArrayList dynamicGetBundleProductsCollection(SelectionCriteria sc, long productID, String shortDesc, boolean distinct) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList all = new ArrayList();
		String prefix = "a.";
		try {
			long sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
			String  fromWhere = " from product a ,productsize b,"+
								" sizedefinition d "+
								" where a.active = 'Y'"+
								" and a.product_id = b.product_id " +
								" and b.sizedefinition_id = d.sizedefinition_id " +
								(productID > 0 ? " and a.product_id = "+productID : "") +
								" and a.uniquepoolitem = 'Y'" +
								" and b.sizedefinition_id <> ? ";
			if (shortDesc != null && !"".equals(shortDesc))
				fromWhere += " and UPPER(a.shortdescription) like UPPER('"+shortDesc.replace("'", "''")+"%')";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				fromWhere = fromWhere.concat(" AND " + sqlWhere);
			}

			String SqlStr = "select a.product_id , a.code prodcode, "+
							" d.sizedefinition_id , d.code prodsizecode, b.packingamount, " +
							getCFsDescriptionSubSelect("a.product_id", "product", ""+getSession().getCurrentLanguage().getID()) +
							", a.pack ,a.shortdescription "+
							fromWhere;
			if(shortDesc != null)
			{
				SqlStr += " order by a.shortdescription ";
			}
			else
			{
				SqlStr += " order by a.code, b.sequencenumber, d.code";
			}

			// drop the criteria's ordering; the statement sets its own order
			sc.setOrderedColumns(null);	

			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, fromWhere, null, prefix + "product_id", this, SqlStr);

			stmt = con.prepareStatement(sqlToExecute);

			stmt.setLong(1, sizeStarID);
			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();
			all = new ArrayList();

			if (isCountSelect(sc)) {
				if (rs.next()) {
					all.add(Long.valueOf(rs.getLong(1)));
				} 
				return all;
			}
			while (rs.next()) {
				BundleProduct product = new BundleProduct(rs.getLong(1));
				product.setCode(rs.getString(2));
				ProductSize ps = new ProductSize(rs.getLong(3));
				ps.setCode(rs.getString(4));
				ps.setPackingAmount(rs.getLong(5));
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(6)));
				product.setPack("Y".equals(rs.getString(7)));
				product.setShortDescription(rs.getString(8));
				product.addProductSize(ps);
				all.add(product);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return all;
	}
	
	public List<BundleProduct> getBundleProductsCollection(long productID, String shortDesc, boolean distinct) throws
	ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<BundleProduct> all = new ArrayList();
		String sqlStatement = null;
		try {
			long sizeStarID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
			sqlStatement =   " select a.product_id , a.code ,  d.sizedefinition_id , d.code , b.packingamount, "+
							  getCFsDescriptionSubSelect("a.product_id", "product", ""+getSession().getCurrentLanguage().getID()) +
							  ", a.pack ,a.shortdescription "+
							 " from product a ,productsize b,"+
							 " sizedefinition d "+
							 " where a.active = 'Y'"+
							 " and a.product_id = b.product_id " +
							 " and b.sizedefinition_id = d.sizedefinition_id " +
							 (productID > 0 ? " and a.product_id = "+productID : "") +
							 " and a.uniquepoolitem = 'Y'" +
							 " and b.sizedefinition_id <> ? ";
			if (shortDesc != null && !"".equals(shortDesc))
				sqlStatement += " and UPPER(a.shortdescription) like UPPER('"+shortDesc.replace("'", "''")+"%')";

			if(shortDesc != null)
			{
				sqlStatement += " order by a.shortdescription ";
			}
			else
			{
				sqlStatement += " order by a.code, b.sequencenumber, d.code";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sizeStarID);
			rs = stmt.executeQuery();
			all = new ArrayList();
			while (rs.next()) {
				BundleProduct product = new BundleProduct(rs.getLong(1));
				product.setCode(rs.getString(2));
				ProductSize ps = new ProductSize(rs.getLong(3));
				ps.setCode(rs.getString(4));
				ps.setPackingAmount(rs.getLong(5));
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(6)));
				product.setPack("Y".equals(rs.getString(7)));
				product.setShortDescription(rs.getString(8));
				product.addProductSize(ps);
				all.add(product);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return all;
	}
}
