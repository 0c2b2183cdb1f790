package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Reads which products and sizes a customer may receive for the soil count, either from the
 * customer product list or from the general wash price table.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Retourne une liste de produits ayant leur production à 100%, qui peuvent être vendus au client pour le
	 * soil count
	 */
	@SuppressWarnings("unchecked")
	public List<Product> getProductsForSoilCount(long customerID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> result = new ArrayList<>();

		try {
			String sqlStatement = null;
			boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
			// The price helper is taken from the container and given the session plant process
			// before any price is looked up.
			PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
			pdPrices.setPlantProcess(getSessionVariable("plantProcess", null));

			// search in product list per customer
			sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID, P.CODE, \n"
					+ getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + " from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P \n"
					+ "where PLPC.CUSTOMER_ID = ? \n"
					+ "      and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ? \n"
					+ "      and (PLPC.BILLINGMETHOD = ? or PLPC.BILLINGMETHOD = ?) \n" 
					+ "      and PLPC.PRODUCT_ID = P.PRODUCT_ID "
					+ "      and P.TYPEOFMERCHANDISE in (?, ?) and P.ACTIVE = 'Y' ";
			if (hasInternalCalc)
				sqlStatement += "and exists (select 1\r\n"
					+ "  from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n"
					+ " where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n"
					+ "   and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n"
					+ "   and CA.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n"
					+ "   and " + PDCustomerActivities.getInternalCalcFilterForAllowedSql() + ")\n";
			sqlStatement += " order by p.code ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The first parameter is the language of the description subselect, which comes before
			// the WHERE clause; the bind order must follow the textual order of the placeholders.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, customerID); // PLPC.CUSTOMER_ID = ?
			stmt.setDate(idx++, date); // PLPC.DATEACTIVE <= ?
			stmt.setDate(idx++, date); // PLPC.DATEINACTIVE > ?
			stmt.setInt(idx++, 3); // PLPC.BILLINGMETHOD = ?
			stmt.setInt(idx++, 4); // PLPC.BILLINGMETHOD = ?
			stmt.setInt(idx++, 1); // P.TYPEOFMERCHANDISE in (?, ?)
			stmt.setInt(idx++, 2); // P.TYPEOFMERCHANDISE in (?, ?)
			// The internal calc filter text is appended after all other conditions, so its two
			// business unit parameters are bound last; changing the SQL text order would shift
			// these indexes.
			if (hasInternalCalc) {
				// business unit parameters of the internal calc filter
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(idx++));
				Product product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx)));

				// A product can appear in several PLPC rows (for example one per size), and it is
				// priced only for its first row that is reached; a later row for the same product
				// is skipped even if the first one had no price.
				if (!result.contains(product)) {
					loadInfo(plpc);
					plpc.setProduct(product);
					// Only products with a price found for a 100 production are kept; the last
					// argument and the percentage are passed exactly as the soil count expects.
					GenericPrice price = pdPrices.findPrice(100, plpc, date, true);
					if (price != null) {
						result.add(product);
					}
				}
			}
		} catch (Exception e) {
			// Errors are passed to the handler and the list built so far is returned; the caller
			// may receive a partial result if the handler does not rethrow.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes only the result set and statement; the connection belongs to the transaction
			// and stays open.
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Retourne un ArrayList de tailles ayant leur production à 100%, qui peuvent être vendues au client pour le
	 * soil count
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getSizesForSoilCount(long customerID, Date date, long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();

		try {
			String sqlStatement = null;
			ProductListPerCustomer plpc = null;
			GenericPrice price = null;
			SizeDefinition size = null;
			PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
			pdPrices.setPlantProcess(getSessionVariable("plantProcess", null));

			// check if size "*" is defined for the product
			boolean sizeStarPLPCDefined = false;
			// Billing methods 3 and 4 are written as literals here, whereas the product query
			// binds the same values as parameters; both must stay in step.
			sqlStatement = "select plpc.productlistpercustomer_id \n" + "from productlistpercustomer plpc, sizedefinition s \n"
					+ "where plpc.customer_id = ? \n" + "      and plpc.product_id = ? \n"
					+ "      and plpc.sizedefinition_id = s.sizedefinition_id \n" + "      and s.code = '*' \n"
					+ "      and plpc.dateactive <= ? and plpc.dateinactive > ? \n"
					+ "      and (plpc.billingmethod = 3 or plpc.billingmethod = 4) ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID); // plpc.customer_id = ?
			stmt.setLong(idx++, productID); // plpc.product_id = ?
			stmt.setDate(idx++, date); // plpc.dateactive <= ?
			stmt.setDate(idx++, date); // plpc.dateinactive > ?
			rs = stmt.executeQuery();
			// Only the first matching "*" row is checked; if it has no price, other "*" rows of
			// the same product are not tried and the per size branch is used.
			if (rs.next()) {
				idx = 1;
				plpc = new ProductListPerCustomer(rs.getLong(idx++));
				loadInfo(plpc);
				price = pdPrices.findPrice(100, plpc, date, true);
				if (price != null) {
					sizeStarPLPCDefined = true;
				}
			}
			// The statement is closed here because the same variables are reassigned to the next
			// query; without it the first cursor would stay open.
			DbUtils.close(rs, stmt);

			// With a priced "*" entry, every size of the product except "*" itself is returned,
			// ordered by the product's size sequence, without checking prices per size.
			if (sizeStarPLPCDefined) { // if size "*" is defined, then all sizes defined for the product are ok
				sqlStatement = "select s.sizedefinition_id, s.code, \n"
						+ "       (select sd.description from sizedefinition_desc sd \n"
						+ "       where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?) \n"
						+ "from productsize ps, sizedefinition s \n" + "where ps.product_id = ? \n"
						+ "      and ps.sizedefinition_id = s.sizedefinition_id \n" + "      and s.code <> '*' \n"
						+ "order by ps.sequencenumber, s.code ";
				idx = 1;
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
				stmt.setLong(idx++, productID); // ps.product_id = ?
				rs = stmt.executeQuery();
				while (rs.next()) {
					size = new SizeDefinition(rs.getLong(1));
					size.setCode(rs.getString(2));
					size.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
					result.add(size);
				}
			} else { // else, keep only the sizes that have a price
				sqlStatement = "select plpc.productlistpercustomer_id, \n" +
						"       s.sizedefinition_id, s.code, \n" +
						"       (select sd.description from sizedefinition_desc sd \n" +
						"        where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?) \n" +
						"from productlistpercustomer plpc, sizedefinition s, productsize ps \n" +
						"where plpc.customer_id = ? \n" +
						"      and plpc.product_id = ? \n" +
						"      and plpc.sizedefinition_id = s.sizedefinition_id \n" +
						"      and plpc.dateactive <= ? and plpc.dateinactive > ? \n" +
						"      and (plpc.billingmethod = 3 or plpc.billingmethod = 4) \n" +
						"      and ps.product_id = plpc.product_id \n" +
						"      and ps.sizedefinition_id = s.sizedefinition_id \n" +
						"order by ps.sequencenumber, s.code ";
				idx = 1;
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, productID);
				stmt.setDate(idx++, date); // plpc.dateactive <= ?
				stmt.setDate(idx++, date); // plpc.dateinactive > ?
				rs = stmt.executeQuery();
				while (rs.next()) {
					plpc = new ProductListPerCustomer(rs.getLong(1));
					size = new SizeDefinition(rs.getLong(2));
					size.setCode(rs.getString(3));
					size.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(4)));

					if (!result.contains(size)) {
						loadInfo(plpc);
						price = pdPrices.findPrice(100, plpc, date, true);
						if (price != null) {
							result.add(size);
						}
					}
				}
			}
		} catch (Exception e) {
			// As in the other methods, the connection is left to the transaction and only the
			// current cursor is closed.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Retourne une liste de produits ayant leur production à 100%, qui peuvent être vendus au client pour le
	 * soil count. <br>
	 * Ces produits sont définis dans la table des prix lavage, alors qu'ils ne sont pas définis dans la table
	 * productlistpercustomer.
	 */
	@SuppressWarnings("unchecked")
	public List<Product> getProductsForSoilCountFromWashPriceTable(long customerID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Product> result = new ArrayList<>();

		try {
			String sqlStatement = null;
			boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

			// Products already in PRODUCTLISTPERCUSTOMER for this date are excluded, so this list
			// complements getProductsForSoilCount rather than overlapping it; distinct removes
			// duplicates from several price rows.
			sqlStatement = "select distinct P.PRODUCT_ID, P.CODE, "
					+ getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + " from GENERALWASHPRICE GW, PRICELISTPERCUSTOMER PLC, PRODUCT P \n"
					+ "where GW.PRICETYPE = 2 \n" + "      and GW.STARTDATE <= ? \n"
					+ "      and GW.GENERALPRICELIST_ID = PLC.GENERALPRICELIST_ID \n" + "      and PLC.CUSTOMER_ID = ? \n"
					+ "      and GW.PRODUCT_ID = P.PRODUCT_ID \n" + "      and not exists (select PLPC.PRODUCTLISTPERCUSTOMER_ID FROM PRODUCTLISTPERCUSTOMER PLPC \n"
					+ "                      where PLPC.CUSTOMER_ID = PLC.CUSTOMER_ID and PLPC.PRODUCT_ID = GW.PRODUCT_ID "
					+ "                            and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ? )\n";
			if (hasInternalCalc)
				sqlStatement += " and exists (select 1\r\n"
					+ "  from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n"
					+ " where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n"
					+ "   and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n"
					+ "   and CA.CUSTOMER_ID = PLC.CUSTOMER_ID\r\n"
					+ "   and " + PDCustomerActivities.getInternalCalcFilterForAllowedSql() + ")\n";

			sqlStatement += " order by P.CODE ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setDate(idx++, date); // GW.STARTDATE <= ?
			stmt.setLong(idx++, customerID); // PLC.CUSTOMER_ID = ?
			stmt.setDate(idx++, date); // PLPC.DATEACTIVE <= ?
			stmt.setDate(idx++, date); // PLPC.DATEINACTIVE > ?

			if (hasInternalCalc) {
				// business unit parameters of the internal calc filter
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				Product product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx)));

				// No price lookup is done here, unlike the PLPC based query; any matching wash
				// price row with price type 2 is enough.
				result.add(product);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Récupère les tailles de produit pouvant avoir un soil count à 100%. <br>
	 * Prend en compte celles définies dans la table des prix lavage.<br>
	 * 
	 */
	@SuppressWarnings("unchecked")
	public ArrayList getSizesForSoilCountFromWashPriceTable(long customerID, Date date, long productID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();

		try {
			String sqlStatement = null;
			SizeDefinition size = null;

			// Unlike the product query, this one does not exclude sizes already present in
			// PRODUCTLISTPERCUSTOMER and does not apply the internal calc filter.
			sqlStatement = "select s.sizedefinition_id, s.code, \n" +
					"       (select sd.description from sizedefinition_desc sd \n" +
					"       where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?) \n" +
					"from generalwashprice gw, pricelistpercustomer plc, sizedefinition s, productsize ps \n" +
					"where gw.pricetype = 2 \n" +
					"      and gw.startdate <= ? \n" +
					"      and gw.generalpricelist_id = plc.generalpricelist_id \n" +
					"      and plc.customer_id = ? \n" +
					"      and gw.product_id = ? \n" +
					"      and gw.sizedefinition_id = s.sizedefinition_id \n" +
					"      and ps.product_id = gw.product_id \n" +
					"      and ps.sizedefinition_id = s.sizedefinition_id \n" +
					"order by ps.sequencenumber, s.code ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setDate(idx++, date); // gw.startdate <= ?
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID); // gw.product_id = ?
			rs = stmt.executeQuery();
			// check if size "*" is defined for the product
			boolean sizeStarFound = false;
			// The loop stops on the first "*" row, so rows collected before it are partial; they
			// are discarded below when "*" is found.
			while (rs.next() && !sizeStarFound) {
				idx = 1;
				size = new SizeDefinition(rs.getLong(idx++));
				size.setCode(rs.getString(idx++));
				size.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				sizeStarFound = "*".equalsIgnoreCase(size.getCode());
				// The same size can come from several wash price rows or price lists, so it is
				// added only once.
				if (!result.contains(size)) {
					result.add(size);
				}
			}

			if (sizeStarFound) { // if size "*" is defined, then all sizes defined for the product are ok
				DbUtils.close(rs, stmt);
				// Sizes gathered before the "*" row are dropped because "*" means every size
				// defined for the product in PRODUCTSIZE is allowed, and that list replaces them.
				result.clear();
				sqlStatement = "select s.sizedefinition_id, s.code, \n"
						+ "       (select sd.description from sizedefinition_desc sd \n"
						+ "       where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?) \n"
						+ "from productsize ps, sizedefinition s \n" + "where ps.product_id = ? \n"
						+ "      and ps.sizedefinition_id = s.sizedefinition_id \n" + "      and s.code <> '*' \n"
						+ "order by ps.sequencenumber, s.code ";
				idx = 1;
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
				stmt.setLong(idx++, productID); // ps.product_id = ?
				rs = stmt.executeQuery();
				while (rs.next()) {
					size = new SizeDefinition(rs.getLong(1));
					size.setCode(rs.getString(2));
					size.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
					result.add(size);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
