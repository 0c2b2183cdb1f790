package obvatia.dal.product;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.bpa.response.BPAReturnProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {

	private PDProductListPerCustomer pdProductListPerCustomer;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Delivery days of merchandise type 1 for the customer, returned only when the
	 * customer has no delivery days of merchandise type 2.
	 */
	public List<DeliveryDay> getLinenDeliveryDays(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DeliveryDay> linenDeliveryDays = new ArrayList<>();

		try {
			String sqlStatement = " select CDD.DAY_ID, CDD.DELIVERYTYPE"
					+ " from CUSTOMERDELIVERYDAY CDD"
					+ " where CDD.TYPEOFMERCHADISE ="
					+ " ? and CDD.CUSTOMER_ID = ?" + " and not exists (select 1"
					+ " from CUSTOMERDELIVERYDAY CDD2" + "  where CDD2.TYPEOFMERCHADISE = ?"
					+ " and CDD2.CUSTOMER_ID = ?" + ")";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 1);
			stmt.setLong(2, customerID);
			stmt.setInt(3, 2);
			stmt.setLong(4, customerID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryDay deliveryDay = new DeliveryDay(new Day(rs.getLong(1)));
				// Only the first character of DELIVERYTYPE is kept.
				deliveryDay.setDeliveryType(rs.getString(2).charAt(0));
				linenDeliveryDays.add(deliveryDay);
			}
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return linenDeliveryDays;
	}

	/**
	 * Returns 0 when the product-list entry or its product is not found, or when the query fails.
	 */
	public int getTypeOfMerchandiseForPLPC(long currentPLPCID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = " select P.TYPEOFMERCHANDISE" + " from PRODUCT P"
					+ "  where P.PRODUCT_ID = (select PLPC.PRODUCT_ID" + " from PRODUCTLISTPERCUSTOMER PLPC"
					+ " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?)";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, currentPLPCID);

			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException sqe) {
			ExceptionHandlerServer.handle(sqe);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return 0;
	}

	/**
	 * Lists the released type-2 products whose contract line is valid today, each loaded through
	 * loadInfo. Returns null on any exception, and an empty list when nothing matches.
	 */
	public ArrayList<Product> getAvailableMerchandiseGarmentsForContract(long contractID,
			int contractGarmentRentSpecification) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Product> resultArrayList = null;
		String sqlStatement = null;
		try {
			sqlStatement = "\tselect distinct CONTRACTPRODUCT.PRODUCT_ID" + "\n  \tfrom CONTRACT" + "\n  \tjoin CONTRACTPRODUCT"
					+ "\n    \ton CONTRACT.CONTRACT_ID = CONTRACTPRODUCT.CONTRACT_ID" + "\n  \tjoin PRODUCT"
					+ "\n    \ton CONTRACTPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID" + "\n";

			// Specification 6 adds the billing join here and the billing-method filter below. The
			// two blocks must be kept together.
			if (contractGarmentRentSpecification == 6) {
				sqlStatement = sqlStatement
						+ " join CONTRACTPRODUCTBILLING"
						+ "\n \t\t\ton CONTRACTPRODUCTBILLING.CONTRACTPRODUCT_ID = CONTRACTPRODUCT.CONTRACTPRODUCT_ID"
						+ "\n";
			}

			sqlStatement = sqlStatement
					+ "  where CONTRACT.CONTRACT_ID = ?"
					+ "\n    and CONTRACTPRODUCT.Released = 'Y'"
					+ "     and sysdate between CONTRACTPRODUCT.STARTDATE and CONTRACTPRODUCT.ENDDATE"
					+ "\n    and PRODUCT.TYPEOFMERCHANDISE = 2"
					+ "\n";

			if (contractGarmentRentSpecification == 6) {
				sqlStatement = sqlStatement
						+ "  and CONTRACTPRODUCTBILLING.BILLINGMETHOD = 3"
						+ "\n";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity and does not limit the rows read.
			resultArrayList = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				Product cp = new Product(rs.getLong(1));
				loadInfo(cp);
				resultArrayList.add(cp);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return resultArrayList;
	}

	/**
	 * Reports whether at least one PRODUCT row matches the merchandise-type filter and the
	 * optional business-unit or customer condition; -1 for either ID means "do not filter on it".
	 * Returns false when nothing matches or the query fails.
	 */
	public boolean existsProductForSearchField(long processedBUID, long processedCustomerID, List allowedTypesOfMerchandize)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean existsProductForSearchField = false;

		try {
			// "0=0" lets every later condition start with "and" whatever combination of filters is
			// added.
			sqlStatement = "select 1" + " from PRODUCT" + " where 0=0 ";

			// Five or more allowed types add no type condition at all, so every type matches.
			if (allowedTypesOfMerchandize != null && allowedTypesOfMerchandize.size() < 5) {
				if (allowedTypesOfMerchandize.size() == 1) {
					sqlStatement += " and PRODUCT.TYPEOFMERCHANDISE = ? ";
				} else if (allowedTypesOfMerchandize.size() == 4) {
					// With four allowed types the query excludes the one type that is not in the
					// list, so a single placeholder is enough.
					sqlStatement += " and PRODUCT.TYPEOFMERCHANDISE <> ? ";
				} else {
					sqlStatement += " and PRODUCT.TYPEOFMERCHANDISE IN (";

					StringBuilder result = new StringBuilder(sqlStatement);

					// One "?, " per type except the last, then a closing "?". For example, types
					// [1, 2] give "IN (?, ?)".
					for (int i = 0; i < allowedTypesOfMerchandize.size() - 1; i++) {
						ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { "?, " });
					}
					sqlStatement = result.toString();

					sqlStatement += "?" + ") ";
				}
			}

			// The business-unit and customer checks are joined by "or", so a product passes when
			// either one holds.
			if (processedBUID != -1 || processedCustomerID != -1) {
				sqlStatement += "and (exists" + "\n";
				if (processedBUID != -1) {
					sqlStatement += "(select 1" + "\n           from BUSINESSUNITACTIVITIES, PRODUCTGROUP PG"
							+ "\n          where BUSINESSUNIT_ID = ?" + "\n            and BUSINESSUNITACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID"
							+ "\n            and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID)" + "\n";

					if (processedCustomerID != -1) {
						sqlStatement += " or exists" + "\n";
					}
				}

				if (processedCustomerID != -1) {
					sqlStatement += "(select 1" + "\n           from CUSTOMER C"
							+ "\n          where C.CUSTOMER_ID = ?" + "\n            and C.CUSTOMERTYPE > 0)"
							+ "\n";
				}
				sqlStatement += ")" + "\n";
			}

			// Only existence matters, so Oracle stops after the first matching row.
			sqlStatement += " and ROWNUM < 2" + "\n";
			stmt = con.prepareStatement(sqlStatement);

			// Placeholders are bound in the same order the SQL was built: merchandise types first,
			// then the business unit, then the customer. Changing the order of the SQL blocks
			// means changing this order too.
			int numberOfConditions = 0;

			if (allowedTypesOfMerchandize != null && allowedTypesOfMerchandize.size() < 5) {
					// four types allowed: the "<>" condition gets the type that is missing
					if (allowedTypesOfMerchandize.size() == 4) {
					// The types are checked in the order 3, 1, 2, 4, 5, and the first one missing
					// from the list is bound to the "<>" placeholder.
					if (!allowedTypesOfMerchandize.contains(3)) {
							numberOfConditions++;
							stmt.setInt(numberOfConditions, 3);
					} else if (! allowedTypesOfMerchandize.contains(1)) {
							numberOfConditions++;
							stmt.setInt(numberOfConditions, 1);
					} else if (! allowedTypesOfMerchandize.contains(2)) {
							numberOfConditions++;
							stmt.setInt(numberOfConditions, 2);
					} else if (! allowedTypesOfMerchandize.contains(4)) {
							numberOfConditions++;
							stmt.setInt(numberOfConditions, 4);
					} else if (! allowedTypesOfMerchandize.contains(5)) {
						numberOfConditions++;
						stmt.setInt(numberOfConditions, 5);
					}
				} else {
					for (Object obj : allowedTypesOfMerchandize) {
						numberOfConditions += 1;
						stmt.setInt(numberOfConditions, (int)obj);
					}
				}
			}


			if (processedBUID != -1) {
				numberOfConditions++;
				stmt.setLong(numberOfConditions, processedBUID);
			}

			if (processedCustomerID != -1) {
				numberOfConditions++;
				stmt.setLong(numberOfConditions, processedCustomerID);
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				existsProductForSearchField = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return existsProductForSearchField;
	}

	public List<BPAReturnProductDTO> getProductsForReturn(String idCode, String plantCode)
			throws ServerArchipelException {
		return getProductsForReturn(idCode, plantCode, null);
	}

	/**
	 * Lists the products stocked at the stockroom location with the given unique ID in the given
	 * plant, with one entry per size. When buCode is not null, the results are also limited to
	 * that business unit.
	 */
	public List<BPAReturnProductDTO> getProductsForReturn(String idCode, String plantCode,
			String buCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BPAReturnProductDTO> returnProductList = new ArrayList<>();
		int idx = 1;

		try {
			Connection con = Transaction.getConnection();
			// The optional business-unit condition adds one placeholder, which shifts every later
			// index.
			String sqlStatement = getProductsForReturnQuery(buCode != null);
			stmt = con.prepareStatement(sqlStatement);

			// The four language placeholders belong to the description subqueries in the select
			// list, which come before all where-clause placeholders.
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);

			stmt.setString(idx++, plantCode);
			if (buCode != null) {
				stmt.setString(idx++, buCode);
			}
			stmt.setString(idx++, "Y");
			stmt.setString(idx++, idCode);
			// These fill "TYPEOFMERCHANDISE in (?, ?)" with the types 1 and 3.
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 3);
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				BPAReturnProductDTO returnProduct = new BPAReturnProductDTO();
				returnProduct.setProductId(rs.getLong(idx++));
				returnProduct.setProductCode(rs.getString(idx++));
				returnProduct.setProductDescription(rs.getString(idx++));
				returnProduct.setProductColor(rs.getString(idx++));

				// getLong returns 0 for SQL NULL. A location without a size row in the outer join
				// therefore falls through to the branch that lists every size of the product. The
				// size columns 6 and 7 are read only when a size is present.
				long sizeDefinitionId = rs.getLong(idx++);
				if (sizeDefinitionId > 0) {
					returnProduct.setSizeDefinitionId(sizeDefinitionId);
					returnProduct.setProductSizeCode(rs.getString(idx++));
					returnProduct.setProductSizeDescription(rs.getString(idx++));
					returnProductList.add(returnProduct);
				} else {
					// This adds one entry per size of the product, each carrying the same code,
					// description and color.
					List<BPAReturnProductDTO> returnProductsWithAllSizes = getAllSizeDefinitionForProduct(Long.valueOf(returnProduct.getProductId()),
							returnProduct.getProductCode(), returnProduct.getProductDescription(),
							returnProduct.getProductColor());

					returnProductList.addAll(returnProductsWithAllSizes);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return returnProductList;
	}

	/**
	 * The placeholders are, in order: four language IDs, plant code, the optional BU code, the
	 * active flag, the location unique ID and two merchandise types.
	 */
	private String getProductsForReturnQuery(boolean filterByBu) {
		String query = "select P.PRODUCT_ID," + "\n"
				+ "       P.CODE," + "\n"
				+ "       (select PD.DESCRIPTION" + "\n"
				+ "          from PRODUCT_DESC PD" + "\n"
				+ "         where PD.PRODUCT_ID = P.PRODUCT_ID" + "\n"
				+ "           and PD.LANGUAGE_ID = ?) PRODDESC," + "\n"
				+ "       (select CD.DESCRIPTION" + "\n"
				+ "          from COLOR_DESC CD" + "\n"
				+ "         where CD.COLOR_ID = P.COLOR_ID" + "\n"
				+ "           and CD.LANGUAGE_ID = ?) COLORDESC," + "\n"
				+ "       SDLS.SIZEDEFINITION_ID," + "\n"
				+ "       (select SD.CODE" + "\r\n"
				+ "          from SIZEDEFINITION_DESC SDD, SIZEDEFINITION SD" + "\n"
				+ "         where SDD.SIZEDEFINITION_ID = SDLS.SIZEDEFINITION_ID" + "\n"
				+ "           and SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID" + "\n"
				+ "           and SDD.LANGUAGE_ID = ?) SIZECODE," + "\n"
				+ "       (select SDD.DESCRIPTION" + "\n"
				+ "          from SIZEDEFINITION_DESC SDD" + "\n"
				+ "         where SDD.SIZEDEFINITION_ID = SDLS.SIZEDEFINITION_ID" + "\n"
				+ "           and SDD.LANGUAGE_ID = ?) SIZEDESC" + "\n"
				+ "  from STOCKROOM S, BUSINESSUNIT BU, PLANT PLT, STOCKROOMLOCATION SRL, STANDARDLOCATIONPERPRODUCT SLPP" + "\n"
				+ "  left outer join STANDARDLOCATIONPERSIZE SDLS" + "\n"
				+ "    on SDLS.STANDARDLOCATIONPERPRODUCT_ID =" + "\n"
				+ "       SLPP.STANDARDLOCATIONPERPRODUCT_ID, PRODUCT P" + "\n"
				+ " where SRL.STOCKROOMLOCATION_ID = SLPP.STOCKROOMLOCATION_ID" + "\n"
				+ "   and SLPP.PRODUCT_ID = P.PRODUCT_ID" + "\n"
				+ "   and SRL.STOCKROOM_ID = S.STOCKROOM_ID" + "\n"
				+ "   and S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID" + "\n"
				+ "   and BU.PLANT_ID = PLT.PLANT_ID" + "\n"
				+ "   and PLT.CODE = ?" + "\n"
				+ (filterByBu ? " and BU.CODE = ?" + "\n" : "") // optional
				+ "   and SLPP.ACTIVE = ?" + "\n"
				+ "   and SRL.UNIQUEID = ?" + "\n"
				+ "   and P.TYPEOFMERCHANDISE in (?, ?)" + "\n";
		return query;
	}

	/**
	 * Expands a product into one entry per size defined in PRODUCTSIZE, with the size description
	 * in the session language. A product with no sizes yields an empty list, so it drops out of
	 * the return list.
	 */
	private List<BPAReturnProductDTO> getAllSizeDefinitionForProduct(Long productId,
			String productCode, String productDescription, String productColor) throws ServerArchipelException {

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<BPAReturnProductDTO> returnProductList = new ArrayList<>();
		int idx = 1;
		try {
			Connection con = Transaction.getConnection();
			String sqlStatement = "select PS.SIZEDEFINITION_ID, SD.CODE, SDD.DESCRIPTION" + "\r\n"
					+ "  from PRODUCTSIZE PS, SIZEDEFINITION_DESC SDD, SIZEDEFINITION SD" + "\r\n"
					+ " where PS.SIZEDEFINITION_ID = SDD.SIZEDEFINITION_ID" + "\r\n"
					+ "   and SDD.LANGUAGE_ID = ?" + "\r\n"
					+ "   and PS.PRODUCT_ID = ?" + "\r\n"
					+ "   and SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID";
			stmt = con.prepareStatement(sqlStatement);

			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, productId);

			rs = stmt.executeQuery();

			while (rs.next()) {
				idx = 1;
				BPAReturnProductDTO returnProduct = new BPAReturnProductDTO();
				returnProduct.setProductId(productId);
				returnProduct.setProductCode(productCode);
				returnProduct.setProductDescription(productDescription);
				returnProduct.setProductColor(productColor);
				returnProduct.setSizeDefinitionId(rs.getLong(idx++));
				returnProduct.setProductSizeCode(rs.getString(idx++));
				returnProduct.setProductSizeDescription(rs.getString(idx++));
				returnProductList.add(returnProduct);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return returnProductList;
	}

	//Parent Product (name/code) is fetched for WEB
	public Product loadParentWithCodeAndDescriptionForWeb(long longDate,
			long customerId, long sizeDefinitionId, long finishingMethodId,
			Product product, WebLanguagesDTO languages) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The setting decides whether the query contains the four extra long-description
			// placeholders. The binding below must follow the same flag.
			boolean showLong = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
			long parentProductId = getParentProductId(product.getID());

			// The customer's product-list entry for the parent product, at the given date,
			// supplies the custom code and description.
			long plpcParentId = pdProductListPerCustomer.getPlpcId(customerId,
					parentProductId, sizeDefinitionId, finishingMethodId,
					ABSDateUtils.fromLongToDate(longDate));

			String sqlStatement = getProductCodeDescriptionWebSqlQuery(showLong);

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The first two placeholders are the PLPC IDs for the custom code and custom
			// description subqueries.
			stmt.setLong(idx++, plpcParentId);


			stmt.setLong(idx++, plpcParentId);


			if (showLong) {
				stmt.setLong(idx++, parentProductId);
				stmt.setLong(idx++, languages.getWebUserLanguageID());


				stmt.setLong(idx++, parentProductId);
				stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
			}

			stmt.setLong(idx++, parentProductId);
			stmt.setLong(idx++, languages.getWebUserLanguageID());

			stmt.setLong(idx++, parentProductId);
			stmt.setLong(idx++, languages.getWebUserPlantLanguageID());

			// The last two placeholders are the fallback custom code and the parent product ID in
			// the from clause. That makes 9 parameters in all, or 13 when showLong is set.
			stmt.setLong(idx++, plpcParentId);


			stmt.setLong(idx, parentProductId);


			rs = stmt.executeQuery();
			// If several rows come back, the last one sets the parent product.
			while (rs.next()) {
				idx = 1;
				long parentProductID = rs.getLong(idx++);
				String parentProductCode = rs.getString(idx++);
				String parentProductDesc = rs.getString(idx);
				Product parentProduct = new Product(parentProductID, parentProductCode,
						new DescriptionObject('X', null, parentProductDesc));
				product.setParentProduct(parentProduct);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return product;
	}

	//Product code and description for WEB
	public Product setProductCodeDescriptionWeb(Product product, long plpcId, boolean showLong,
			WebLanguagesDTO languages)throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = getProductCodeDescriptionWebSqlQuery(showLong);

			stmt = con.prepareStatement(sqlStatement);
			long productId = product.getID();
			int idx = 1;
			stmt.setLong(idx++, plpcId);


			stmt.setLong(idx++, plpcId);


			if (showLong) {
				stmt.setLong(idx++, productId);
				stmt.setLong(idx++, languages.getWebUserLanguageID());

				stmt.setLong(idx++, productId);
				stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
			}


			stmt.setLong(idx++, productId);
			stmt.setLong(idx++, languages.getWebUserLanguageID());


			stmt.setLong(idx++, productId);
			stmt.setLong(idx++, languages.getWebUserPlantLanguageID());

			stmt.setLong(idx++, plpcId);


			stmt.setLong(idx, productId);

			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the parent product ID, which is not needed here, so reading starts
				// at column 2.
				idx = 2;

				String productCode = rs.getString(idx++);
				String productDesc = rs.getString(idx);
				product.setCode(productCode);
				product.setDescription(productDesc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return product;
	}

	/**
	 * The description is the first non-null value in this order: custom description, long
	 * description in the user language, then in the plant language (only when showLong), short
	 * description in the user language, then in the plant language, custom code, and finally the
	 * product code. The code column falls back from the custom code to the product code.
	 */
	private static String getProductCodeDescriptionWebSqlQuery(boolean showLong){
		String sqlStatement = " select distinct PRODUCT.PARENTPRODUCT_ID, " + "\n"
				+ "                 COALESCE((select PLPC.CUSTOMCODE " + "\n"
				+ "                            from PRODUCTLISTPERCUSTOMER PLPC " + "\n"
				+ "                           where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? " + "\n"
				+ "                             and PLPC.DATEACTIVE <= sysdate " + "\n"
				+ "                             and PLPC.DATEINACTIVE > sysdate), " + "\n"
				+ "                          P.CODE) PCODE, " + "\n"
				+ "                 COALESCE((select PLPC.CUSTOMDESCRIPTION " + "\n"
				+ "                            from PRODUCTLISTPERCUSTOMER PLPC " + "\n"
				+ "                           where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? " + "\n"
				+ "                             and PLPC.DATEACTIVE <= sysdate " + "\n"
				+ "                             and PLPC.DATEINACTIVE > sysdate), " + "\n"
				+ (showLong ? "             (select LONGDESCRIPTION " + "\n"
				+ "                             from PRODUCT_DESC " + "\n"
				+ "                            where PRODUCT_DESC.PRODUCT_ID = ? " + "\n"
				+ "                              and PRODUCT_DESC.LANGUAGE_ID = ?), " + "\n"
				+ "                          (select LONGDESCRIPTION " + "\n"
				+ "                             from PRODUCT_DESC " + "\n"
				+ "                            where PRODUCT_DESC.PRODUCT_ID = ? " + "\n"
				+ "                              and PRODUCT_DESC.LANGUAGE_ID = ?), " + "\n"
				: "")
				+ "                          (select DESCRIPTION " + "\n"
				+ "                             from PRODUCT_DESC " + "\n"
				+ "                            where PRODUCT_DESC.PRODUCT_ID = ? " + "\n"
				+ "                              and PRODUCT_DESC.LANGUAGE_ID = ?), " + "\n"
				+ "                          (select DESCRIPTION " + "\n"
				+ "                             from PRODUCT_DESC " + "\n"
				+ "                            where PRODUCT_DESC.PRODUCT_ID = ? " + "\n"
				+ "                              and PRODUCT_DESC.LANGUAGE_ID = ?), " + "\n"
				+ "                          (select PLPC.CUSTOMCODE " + "\n"
				+ "                             from PRODUCTLISTPERCUSTOMER PLPC " + "\n"
				+ "                            where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? " + "\n"
				+ "                              and PLPC.DATEACTIVE <= sysdate " + "\n"
				+ "                              and PLPC.DATEINACTIVE > sysdate), " + "\n"
				+ "                          P.CODE) " + "\n"
				+ "   from PRODUCT, PRODUCT P, PRODUCTLISTPERCUSTOMER PLPC " + "\n"
				+ "  where PRODUCT.PARENTPRODUCT_ID = P.PRODUCT_ID " + "\n"
				+ "    and PLPC.PRODUCT_ID = P.PRODUCT_ID " + "\n"
				+ "    and P.PRODUCT_ID = ?";
		return sqlStatement;
	}
}
