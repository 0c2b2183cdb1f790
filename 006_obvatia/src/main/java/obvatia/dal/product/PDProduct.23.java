package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.RegistrationUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDLanguage;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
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

@Repository
public class PDProduct extends PersistenceDelegate<Product> {

	private PDLanguage pdLanguage;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Used with isDoudouble true, a comma or dot decimal separator becomes a dot. In every other
	 * case the separator is removed, for example "1,5" with "," gives "15". A null input gives an
	 * empty string.
	 */
	private String fmtForWeeklyExport(String s, String decimalSep, boolean isDoudouble) {
		if (s == null) {
			return "";
		}
		else if (isDoudouble) {
			if (",".equals(decimalSep)) {
				return s.trim().replace(decimalSep, ".");
			}	
			else if (".".equals(decimalSep)) {
				return s.trim().replace(decimalSep, ".");
			}
		}
		return s.trim().replace(decimalSep, "");
	}

	/**
	 * Both statements must already have parameters 1 and 2 bound (the excluded size definition and
	 * the price date); only the product id at index 3 is set here. On an exception the list may
	 * hold fewer than three entries.
	 */
	public ArrayList getPricesPerProduct(PreparedStatement stmtPrice, PreparedStatement stmtPrice1, long id) throws ServerArchipelException {
		ResultSet rs = null;
		ArrayList pricePerProduct = new ArrayList();
		try {
			stmtPrice.setLong(3, id);
			rs = stmtPrice.executeQuery();
			if (rs.next()) {
				pricePerProduct.add(rs.getDouble(1));
			}
			else {
				pricePerProduct.add(0.0);
			}
			stmtPrice1.setLong(3, id);
			// The first result set is closed before the second query runs; the finally block then
			// closes only the second one.
			DbUtils.close(rs);
			rs = stmtPrice1.executeQuery();
			int i = 0;
			// The counter is checked after rs.next(), so the cursor can move one row past the last
			// price taken; that row is never read.
			while (rs.next() && i < 2) {
				i++;
				pricePerProduct.add(rs.getDouble(1));
			}
			// Pads so that exactly two other-supplier prices are always returned. For example, one
			// matching row gives [main, p1, 0.0].
			while (i < 2) {
				i++;
				pricePerProduct.add(0.0);
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			try {
				DbUtils.close(rs);
			}
			catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return pricePerProduct;
	}

	public ArrayList getProductsForProteusExport(String fromProduct, String toProduct, int select, boolean onlyActive) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PreparedStatement stmtPrice = null;
		PreparedStatement stmtPrice1 = null;
		ArrayList products = null;
		try {
			//sizestar_id = Current SizeDefinition with code = '*'
			Date today = Date.valueOf(LocalDate.now());
			// The size definition with code '*' is excluded from both price queries.
			long sizestar_id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
			Language languageFIN = pdLanguage.getLanguageForCode("FI_FI");
			Language languageSVE = pdLanguage.getLanguageForCode("SV_SE");
			String fromDescription = null;
			String toDescription = null;
			long currentLanguageId = this.getSession().getCurrentBusinessUnit().getPlant().getLanguage().getID();
			Language currentLanguage = new Language();
			currentLanguage.setID(currentLanguageId);
			genericLoadInfo(currentLanguage);

			con = Transaction.getConnection();
			String sqldef = " select p.product_id, p.code, ";

			if (languageFIN != null) { // we got the description
				sqldef = sqldef + getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageFIN.getID())) + ", ";
			}
			else { // there is no such language, use an empty description
				fromDescription = "";
			}
			// now the second language
			if (languageSVE != null) { // we got the description
				sqldef = sqldef + getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageSVE.getID())) + ", ";
			}
			else { // there is no such language, use an empty description
				toDescription = "";
			}
			// now the language from current BU
			sqldef = sqldef + "       (select pd.description from product_desc pd where pd.product_id = p.product_id and pd.language_id = "
					+ currentLanguageId + " ), " + "     p.exportdate, p.active, ru.code, p.theoreticalweight, p.eannumber, pg.code, wc.code,  "
					+ "   coalesce((select t.code from turnovergroup t where t.turnovergroup_id = p.washturnovergroup_id), "
					+ "              (select t.code from turnovergroup t where t.turnovergroup_id = pg.washturnovergroup_id )),   " + "      pr.code  "
					+ "          ,  (select tg.taxrate " + " from producttax pt , taxgroup tg " + " where pt.product_id = p.product_id "
					+ " and pt.country_id = ? "// Plant's country_id
					+ " and tg.taxgroup_id = pt.taxgroup_id) " + "  ,  (select tg.taxrate " + " from productgrouptax pgt , taxgroup tg "
					+ " where pgt.productgroup_id = p.productgroup_id " + " and pgt.country_id = ? "// Plant's country_id
					+ " and tg.taxgroup_id = pgt.taxgroup_id) "
					+ " from product p left outer join " + " weighingcategory wc on p.weighingcategory_id = wc.weighingcategory_id " + ", product pr , registrationunit ru"
					+ ", productgroup pg " + " where p.parentproduct_id = pr.product_id and " + "        p.registrationunit_id = ru.registrationunit_id and "
					+ "        p.productgroup_id = pg.productgroup_id and "
					+ "        p.typeofmerchandise in (1,2,3)";
			// The code range is applied only when both bounds are given; one bound alone is
			// ignored.
			if (fromProduct != null && toProduct != null) {
				sqldef = sqldef + " and p.code >= ? and p.code <= ? ";
			}
			// select 2 keeps only products never exported (null or the 0001-01-01 placeholder
			// date). select 3 also keeps products changed after their last export. Any other value
			// adds no export filter.
			if (select == 2) {
				sqldef = sqldef + " and nvl(p.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
			}
			else if (select == 3) {
				sqldef = sqldef + " and ( nvl(p.exportdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') " + "  or p.exportdate < p.timestamp) ";
			}
			if (onlyActive) {
				sqldef = sqldef + " and p.active = 'Y' ";
			}
			stmt = con.prepareStatement(sqldef);
			// Parameters 1 and 2 are the plant country for the product tax and product group tax
			// sub-selects; the optional code range therefore starts at index 3.
			stmt.setLong(1, this.getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());
			stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());
			int i = 3;
			if (fromProduct != null && toProduct != null) {
				stmt.setString(i++, fromProduct);
				stmt.setString(i++, toProduct);
			}
			rs = stmt.executeQuery();
			stmtPrice = con.prepareStatement(" select spp.purchaseprice from \n" + "      product p, supplier s, supplierproduct sp, sizedefinition sd,  "
					+ "   productsize ps ," + "\n      supplierproductprice spp,  productsizepersupproduct pspsp " + "  where \n"
					+ "      p.supplier_id = s.supplier_id and sp.supplier_id = s.supplier_id " + "  and \n" + "      pspsp.supplierproduct_id = sp.supplierproduct_id and "
					+ "  \n" + "      pspsp.product_id = p.product_id and "
					+ "  \n" + "      pspsp.sizedefinition_id = ps.sizedefinition_id and " + "      "
					+ "  ps.sizedefinition_id = sd.sizedefinition_id and \n" + "      ps.product_id = p.product_id and \n" + "      sd.sizedefinition_id <> ? and spp.startdate <= ? and \n"
					+ "      spp.supplierproduct_id = sp.supplierproduct_id  and \n" +

					"      p.product_id = ?  and spp.purchaseprice <> 0   \n" + "       order by ps.sequencenumber asc ");

			stmtPrice1 = con
					.prepareStatement(
							" select spp.purchaseprice from " + "       "
									+ "product p, supplierproduct sp, sizedefinition sd,  productsize ps ,\n"
									+ "       supplierproductprice spp,  productsizepersupproduct pspsp   where \n"
									+ "       ps.sizedefinition_id = sd.sizedefinition_id and \n"
									+ "       pspsp.supplierproduct_id = sp.supplierproduct_id and "
									+ " \n       pspsp.product_id = p.product_id and "
									+ "  \n       pspsp.sizedefinition_id = ps.sizedefinition_id and " + "  "
									+ "       ps.product_id = p.product_id and sp.supplier_id <> p.supplier_id and\n"
									+ "       sd.sizedefinition_id <> ? and spp.startdate <= ?  and \n"
									+ "       spp.supplierproduct_id = sp.supplierproduct_id and p.product_id = ? and spp.purchaseprice <> 0  ");
			stmtPrice.setLong(1, sizestar_id);
			stmtPrice.setDate(2, today);
			stmtPrice1.setLong(1, sizestar_id);
			stmtPrice1.setDate(2, today);
			products = new ArrayList();
			Product cur_object = null;
			while (rs.next()) {
				i = 1;
				cur_object = new Product(rs.getLong(i++));
				cur_object.setCode(rs.getString(i++));
				if (fromDescription == null) {
					cur_object.addDescription(new DescriptionObject('X', languageFIN, rs.getString(i++)));
				}
				else {
					cur_object.addDescription(new DescriptionObject('X', languageFIN, fromDescription));
				}
				if (toDescription == null) {
					cur_object.addDescription(new DescriptionObject('X', languageSVE, rs.getString(i++)));
				}
				else {
					cur_object.addDescription(new DescriptionObject('X', languageSVE, toDescription));
				}
				cur_object.addDescription(new DescriptionObject('X', currentLanguage, rs.getString(i++))); // descriere din BU language
				Timestamp ts = rs.getTimestamp(i++);
				cur_object.setExportDate(rs.wasNull() ? null : ts);
				cur_object.setActive("Y".equals(rs.getString(i++)));
				cur_object.setRegistrationUnit(new RegistrationUnit());
				cur_object.getRegistrationUnit().setCode(rs.getString(i++));
				cur_object.setTheoreticalWeight(rs.getDouble(i++));
				// The EAN column is tested as a string first because getLong returns 0 for SQL
				// NULL, which could not be told apart from a stored zero.
				int colidx = i++;
				if (rs.getString(colidx) != null) {
					cur_object.setEANNumber(rs.getLong(colidx));
				}
				else {
					cur_object.setEANNumber(1111111);
				}
				cur_object.setProductGroup(new ProductGroup());
				cur_object.getProductGroup().setCode(rs.getString(i++));
				cur_object.setWeighingCategory(new WeighingCategory());
				cur_object.getWeighingCategory().setCode(rs.getString(i++));
				cur_object.setWashTurnoverGroup(new TurnoverGroup());
				cur_object.getWashTurnoverGroup().setCode(rs.getString(i++));

				cur_object.setParentProduct(new Product());
				String parentProdCode = rs.getString(i++);
				// A product whose parent is itself gets no parent code in the export. The inner
				// join on the parent product means parentProdCode is never null here.
				if (parentProdCode.equals(cur_object.getCode())) {
					cur_object.getParentProduct().setCode(null);
				}
				else {
					cur_object.getParentProduct().setCode(parentProdCode);
				}

				// Exchange method takes the product's own tax rate first and falls back to the
				// product group's rate only when the first is SQL NULL; the second column is read
				// only in that case, so the index advances once or twice. With neither rate
				// present the value is 0.
				int val = rs.getInt(i++);
				if (!rs.wasNull()) {
					cur_object.setExchangeMethod(val);
				}
				else {
					// Reached only when the product-level rate column was NULL, so this reads the
					// group-level rate column that follows it.
					val = rs.getInt(i++);
					if (!rs.wasNull()) {
						cur_object.setExchangeMethod(val);
					}
					else {
						cur_object.setExchangeMethod(0);
					}
				}
				// The price statements are prepared once, before the loop, and rebound per
				// product. The list always holds exactly three prices: the main supplier's first
				// price, then two prices from other suppliers, padded with 0.0.
				cur_object.setAllModificationGroups(getPricesPerProduct(stmtPrice, stmtPrice1, cur_object.getID()));
				products.add(cur_object);
			}
		}
		catch (SQLException ex1) {
			ExceptionHandlerServer.handle(ex1);
		}
		finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmtPrice != null) {
					stmtPrice.close();
				}
				if (stmtPrice1 != null) {
					stmtPrice1.close();
				}
			}
			catch (Exception ex1) {
				ExceptionHandlerServer.handle(ex1);
			}
		}
		return products;
	}

	public void updateExportDate(long pID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		long sysUserID = this.getSession().getSysUserProfile().getID();
		Timestamp timeStamp = Timestamp.valueOf(LocalDateTime.now());
		try {
			// The same timestamp is written to exportdate and TIMESTAMP. That keeps exportdate <
			// timestamp false, so the product is not picked up again by the select 3 filter of the
			// export query.
			String update = "UPDATE product SET exportdate = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE PRODUCT_ID = ? ";
			stmt = con.prepareStatement(update);
			int index = 1;
			stmt.setTimestamp(index++, timeStamp);
			stmt.setLong(index++, sysUserID);
			stmt.setTimestamp(index++, timeStamp);
			stmt.setLong(index++, pID);
			stmt.executeUpdate();
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	public ArrayList getProductsForExportToIndaut(long languageId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		Product pr = null;
		ProductGroup productgroup = null;
		RegistrationUnit ru = null;
		try {
			Connection con = Transaction.getConnection();

			String sqlStatement = "select pr.product_id, pr.code , ( select product_desc.description \n"
					+ "	                                                     from product_desc " + "	                                                    where product_desc.language_id= ? and"
					+ "		                                               " + "	 " + "		pr.product_id=product_desc.product_id ) " + "\n,						 pg.code, pr.packingsequence,"
					+ "\n	" + "     	 			pr.occupancyrelated, r.code, pr.theoreticalweight" + "\n	" + "			from product pr , productgroup pg, registrationunit r "
					+ "\n	" + "		where pr.productgroup_id=pg.productgroup_id" + "\n				and" + "				r.registrationunit_id=pr.registrationunit_id";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, languageId);

			rs = stmt.executeQuery();

			while (rs.next()) {
				int index = 1;

				pr = new Product(rs.getLong(index++));

				pr.setCode(rs.getString(index++));

				pr.setShortDescription(rs.getString(index++));
				// A missing description becomes a single space, not null.
				if (rs.wasNull()) {
					pr.setShortDescription(" ");
				}
				productgroup = new ProductGroup();
				productgroup.setCode(rs.getString(index++));
				pr.setProductGroup(productgroup);

				pr.setPackingSequence(rs.getInt(index++));

				pr.setOccupancyRelated("Y".equals(rs.getString(index++)));

				ru = new RegistrationUnit();
				ru.setCode(rs.getString(index++));
				pr.setRegistrationUnit(ru);

				pr.setTheoreticalWeight(rs.getDouble(index++));
				al.add(pr);

			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return al;

	}

	public ArrayList getAllProductsMinimalInfo(SelectionCriteria sc) throws ServerArchipelException {
		return getAllProductsMinimalInfo(sc, -1);
	}

	public ArrayList getAllProductsMinimalInfo(SelectionCriteria sc, long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Product p = new Product();
		Language crtLanguage = this.getSession().getCurrentLanguage();
		long languageID = crtLanguage.getID();
		String crtLanguageID = String.valueOf(languageID);
		WeighingCategory wc = null;
		ProductGroup pg = null;

		try {
			String sqlStatement = " SELECT PRODUCT.PRODUCT_ID, "
					+ " PRODUCT.CODE, PRODUCT.TYPEOFMERCHANDISE, " + " PRODUCT.UNIQUEPOOLITEM, "
					+ getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID) + ", " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", crtLanguageID)
					+ " ,PRODUCT.RECORDPASSIVESTOCK " + "FROM PRODUCT ";
			String sqlWhere = " WHERE 0 = 0 ";

			String where = getSQLWhere(sc);
			if (where != null) { // there is a condition
				sqlWhere += " and " + where;
			}
			// -1 means no business unit filter. Otherwise only products whose product group's
			// activity belongs to that business unit are kept.
			if (buID != -1) {
				sqlWhere += " and exists " + "(select 1 from BUSINESSUNITACTIVITIES, PRODUCTGROUP pg  where BUSINESSUNIT_ID = ? and  BUSINESSUNITACTIVITIES.ACTIVITY_ID = pg.ACTIVITY_ID and  pg.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ) ";
			}

			sqlStatement = sqlStatement + sqlWhere;
			sqlStatement = sqlStatement.concat(" ORDER BY PRODUCT.CODE "); // this is a code not an id
			stmt = con.prepareStatement(sqlStatement);
			// Bind variables from the selection criteria take the first positions, so the business
			// unit id goes at getNoConditions() + 1.
			int index = 0;
			if (where != null) { // there is a condition
				doBindVariables(stmt, sc);
				if (sc != null) {
					index = sc.getNoConditions();
				}
			}
			if (buID != -1) {
				stmt.setLong(++index, buID);
			}
			rs = stmt.executeQuery();
			// The fetch size is only used as an initial capacity hint; it is not the row count.
			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				int i = 1;
				long id = rs.getLong(i++);
				p = new Product(id);
				p.setCode(rs.getString(i++));
				p.setTypeOfMerchandise(rs.getInt(i++));
				p.setUniquePoolItem("Y".equals(rs.getString(i++)));
				p.addDescription(new DescriptionObject('X', crtLanguage, rs.getString(i++)));
				p.addLongDescription(new DescriptionObject('X', crtLanguage, rs.getString(i++)));
				p.setRecordPassiveStock("Y".equals(rs.getString(i++)));

				al.add(p);
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// On failure this overload returns null instead of a partial list, unlike the other
			// methods here.
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	public ArrayList<Product> getAllCustomerProductsForWeb(long customerID , int productType ,WebLanguagesDTO languages) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> al = null;
		Product product = null;
		boolean showLongProductDesc = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
		try {
			String sqlStatement = " SELECT distinct p.product_id, p.code, \n" + 
									" COALESCE(plpc.customdescription,  " + getProductDescription(showLongProductDesc, "P.PRODUCT_ID", "PRODUCT") +") descr" + 
									" FROM product p, productlistpercustomer plpc " + 
									" WHERE p.product_id = plpc.product_id " + 
									"       AND p.typeofmerchandise = ? " + 
									"       AND plpc.customer_id = ? " + 
									" ORDER BY descr";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The first two parameters are placeholders inside the description sub-select from
			// getProductDescription: the web user's language, then the plant's language. The type
			// and customer parameters follow them.
			stmt.setLong(idx++, languages.getWebUserLanguageID());
			stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
			stmt.setInt(idx++, productType);
			stmt.setLong(idx++, customerID);
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				idx = 1;
				product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				// The description is added without a language.
				product.addDescription(new DescriptionObject('X', null,rs.getString(idx++)) );
				al.add(product);
			}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
}
