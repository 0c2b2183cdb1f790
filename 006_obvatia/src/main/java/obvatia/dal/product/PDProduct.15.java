package obvatia.dal.product;
import obvatia.bl.customer.Language;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {

	/**
	 * Gets the BusinessUnit which will be considered for issuing the invoice.
	 * First we check in the CustomerActivities table, then we take the default
	 * InvoiceBusinessUnit from the Customer table and last we check in the
	 * BusinessActivities table. Returns null if nothing is found.
	 *
	 * @param customerID
	 * @return BusinessUnit
	 * @throws ServerArchipelException
	 */
	public BusinessUnit getInvoiceBusinessUnit(long customerID, long productID,
			boolean excludeFilterForCurrentBUCustomerActivities, boolean excludeFilterForCurrentBUBusinessActivities,
			boolean checkInternalBU) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			// We check for the customeractivities
			if (customerID > -1) {
				sqlStatement = "select CA.INVOICEBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION "
						+ " from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P, BUSINESSUNIT BU"
						+ " where CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID = PG.ACTIVITY_ID and  P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID"
						+ " and  BU.BUSINESSUNIT_ID = CA.INVOICEBUSINESSUNIT_ID and P.PRODUCT_ID = ? ";
				// The current business unit filter is optional. With checkInternalBU it also
				// matches customer activities where the current unit is only the internal
				// processing unit. The same id is then bound to both placeholders.
				if (!excludeFilterForCurrentBUCustomerActivities) {
					sqlStatement += "AND (CA.PROCESSBUSINESSUNIT_ID = ? ";
					if (checkInternalBU) {
						sqlStatement += " OR CA.INTERNALPROCESSINGBU_ID = ?";
					}
					sqlStatement += ")";
				}
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				if (!excludeFilterForCurrentBUCustomerActivities) {
					// This needs a session with a current business unit whenever a current-unit
					// filter is applied.
					stmt.setLong(3, this.getSession().getCurrentBusinessUnit().getID());
					if (checkInternalBU) {
						stmt.setLong(4, this.getSession().getCurrentBusinessUnit().getID());
					}
				}
				rs = stmt.executeQuery();
				if (rs.next()) {
					BusinessUnit bu = new BusinessUnit(rs.getLong(1));
					bu.setCode(rs.getString(2));
					bu.setDescription(rs.getString(3));
					return bu;
				}
				rs.close();
				stmt.close();

				// Then we check for the defaultInvoiceBusinessUnit from
				// the customer table.
				sqlStatement = "select C.DEFAULTINVOICEBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION from CUSTOMER C, BUSINESSUNIT BU where C.CUSTOMER_ID = ?  "
						+ "and BU.BUSINESSUNIT_ID = C.DEFAULTINVOICEBUSINESSUNIT_ID ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					BusinessUnit bu = new BusinessUnit(rs.getLong(1));
					bu.setCode(rs.getString(2));
					bu.setDescription(rs.getString(3));
					return bu;
				}
				rs.close();
				stmt.close();
			}

			// We check in the business activities
			sqlStatement = "select BA.INVOICEDBYBUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION "
					+ "from BUSINESSUNITACTIVITIES BA, PRODUCTGROUP PG, PRODUCT P, BUSINESSUNIT BU "
					+ "where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and PG.ACTIVITY_ID = BA.ACTIVITY_ID and P.PRODUCT_ID = ? "
					+ " and BU.BUSINESSUNIT_ID = BA.INVOICEDBYBUSINESSUNIT_ID "
					+ (excludeFilterForCurrentBUBusinessActivities ? "" : " AND BA.BUSINESSUNIT_ID = ?");

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);

			if (!excludeFilterForCurrentBUBusinessActivities) {
				stmt.setLong(2, this.getSession().getCurrentBusinessUnit().getID());
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				BusinessUnit bu = new BusinessUnit(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				return bu;
			}
			// Null when no level yields a business unit. A handled exception also ends in null.
			return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	/**
	 * Get the receiver internal Business unit by the initial Business unit is assigning processing for him
	 * @param processBusinessUnitId
	 * @param customerID
	 * @param productID
	 * @return
	 * @throws ServerArchipelException
	 */
	
	public BusinessUnit getInternalProcessingBusinessUnitForProduct(long processBusinessUnitId, long customerID, long productID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		BusinessUnit internalBu = null;
		try {
			sqlStatement = "SELECT ca.internalprocessingbu_id \n" + 
					"FROM customeractivities ca, productgroup pg, product p \n" + 
					"WHERE ca.customer_id = ? \n" + 
					"      AND ca.activity_id = pg.activity_id \n" + 
					"      AND pg.productgroup_id = p.productgroup_id \n" + 
					"      AND p.product_id = ? \n" + 
					"      AND ca.processbusinessunit_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, processBusinessUnitId);
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The column is read once so that wasNull can report whether
				// internalprocessingbu_id is NULL. Without this, getLong would return 0 and build
				// a business unit with id 0.
				rs.getLong(1);
				if(!rs.wasNull()) {
					internalBu = new BusinessUnit(rs.getLong(1));
				}else {
					internalBu = null;
				}
			}
		} catch (Exception e) {
			internalBu = null;
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return internalBu;
	}

	/**
	 * get the Business Unit where the processing of this material will happen.
	 * First the processing activities check is looked
	 * especially for the current plant of the user, if nothing is found, general
	 * looking is made in all the plants.
	 * 
	 * @param customerID
	 * @return BusinessUnit
	 * @throws ServerArchipelException
	 */
	public BusinessUnit getProcessBusinessUnit(long customerID, long productID) throws ServerArchipelException {
		// Falls back to -1 (all plants) when there is no session, current business unit or plant.
		// In that case both lookups below run the same unfiltered query.
		long plantID = (this.getSession() != null && this.getSession().getCurrentBusinessUnit() != null
				&& this.getSession().getCurrentBusinessUnit().getPlant() != null)
						? this.getSession().getCurrentBusinessUnit().getPlant().getID()
						: -1;
		BusinessUnit bu = getProcessBusinessUnit(customerID, productID, plantID);
		if (bu != null) {
			return bu;
		}
		// Second pass without the plant filter, used when the user's own plant has no processing
		// unit for this customer and product.
		return getProcessBusinessUnit(customerID, productID, -1);
	}

	/**
	 * get the Business Unit where the processing of this material will happen
	 * 
	 * @param customerID
	 * @return BusinessUnit
	 * @throws ServerArchipelException
	 */
	public BusinessUnit getProcessBusinessUnit(long customerID, long productID, long plantID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		BusinessUnit bu = null;
		try {
			sqlStatement = "select CA.PROCESSBUSINESSUNIT_ID , BU.PLANT_ID, PL.LANGUAGE_ID, BU.CODE , PL.CODE"
					+ "   from CUSTOMERACTIVITIES CA , PRODUCTGROUP PG, PRODUCT P, \n" + "        BUSINESSUNIT BU, PLANT PL \n"
					+ " \t\t\t\twhere CA.CUSTOMER_ID = ? and  \n" + "\t\t\t\t\t\t\tCA.ACTIVITY_ID = PG.ACTIVITY_ID and  \n"
					+ "\t\t\t\t\t\t\tP.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and  \n"
					+ "\t\t\t\t \t\t  P.PRODUCT_ID = ?  AND \n" 
					+ "              BU.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID AND "
					+ "\t\t\t\t\tPL.PLANT_ID = BU.PLANT_ID "
					+ (plantID > -1 ? " AND PL.PLANT_ID = ? " : "");
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			// The plant placeholder exists only when plantID is not negative; -1 disables the
			// filter.
			if (plantID > -1)
				stmt.setLong(3, plantID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				bu = new BusinessUnit(rs.getLong(1));
				bu.setPlant(new Plant(rs.getLong(2)));
				bu.getPlant().setLanguage(new Language(rs.getLong(3)));
				// Column 5 is the plant code and column 4 the business unit code, matching the
				// select list order rather than the order of these setters.
				bu.getPlant().setCode(rs.getString(5));
				bu.setCode(rs.getString(4));
				return bu;
			}
			rs.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return bu;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;
	}

	/**
	 * Get info of a specific product -- non cross table
	 * 
	 * @param productID
	 * @return
	 * @throws ServerArchipelException
	 */
	public Product getInfoProduct(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		Product product = null;
		try {
			sqlStatement = "select code, pack, parentproduct_id, TYPEOFMERCHANDISE, active, theoreticalweight from PRODUCT "
					+ " where PRODUCT_ID =  ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (rs.next()) {
				// Null is returned when no row has this id or when the query fails.
				product = new Product(productID);
				product.setCode(rs.getString(idx++));
				// Flags are stored as 'Y'; any other value, including NULL, reads as false.
				product.setPack("Y".equals(rs.getString(idx++)));
				// A NULL parent id reads as 0, so a parent product object is always set, with id 0
				// in that case.
				product.setParentProduct(new Product(rs.getLong(idx++)));
				product.setTypeOfMerchandise(rs.getInt(idx++));
				product.setActive("Y".equals(rs.getString(idx++)));
				product.setTheoreticalWeight(rs.getDouble(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return product;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return product;
	}

	public TreatmentCheckScheme getTreatmentCheckScheme(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		TreatmentCheckScheme tcs = null;
		try {
			sqlStatement = "select TREATMENTCHECKSCHEME_ID from PRODUCT "
					+ " where PRODUCT_ID =  ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (rs.next()) {
				// A NULL scheme id reads as 0 and still produces a scheme object; null is returned
				// only when the product row is missing or the query fails.
				tcs = new TreatmentCheckScheme(rs.getLong(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return tcs;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return tcs;
	}
	
	public boolean checkForActiveLines(String tableName, long productID, long finishingMethodID,
			long sizeDefinitionID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean found = false;
		String sqlStatement;
		try {

			con = Transaction.getConnection();
			sqlStatement = "";
			
			if (("PRODUCTLISTPERDISTRIBPOINT").equals(tableName)) {
				sqlStatement = "select count(*) \n"
						+ "from productlistperdistribpoint a , standarddeliveryline b \n"
						+ "where a.productlistperdistribpoint_id = b.productlistperdistribpoint_id \n"
						+ " and ? between b.dateactive and b.dateinactive \n"
						+ " and product_id = ?";
			} else if (("STANDARDLOCATIONPERPRODUCT").equals(tableName)) {
				sqlStatement = "select count(*) \n"
						+ "  from STANDARDLOCATIONPERPRODUCT SLP \n"
						+ "  join STANDARDLOCATIONPERSIZE SLS \n"
						+ "    on SLP.STANDARDLOCATIONPERPRODUCT_ID = SLS.STANDARDLOCATIONPERPRODUCT_ID \n"
						+ " where SLP.PRODUCT_ID = ? \n";
			} else {
				// Any other table name is placed directly into the SQL. The table must have a
				// PRODUCT_ID column, and the optional FINISHINGMETHOD_ID and SIZEDEFINITION_ID
				// filters also need those columns.
				sqlStatement = "SELECT COUNT(*) FROM " + tableName
						+ " WHERE PRODUCT_ID = ? ";
			}
			
			if (("PRODUCTLISTPERCUSTOMER").equals(tableName)) {
				sqlStatement = sqlStatement.concat(" AND ? between DATEACTIVE AND DATEINACTIVE ");
			}
			
			if (finishingMethodID != -1) {
				sqlStatement += " AND FINISHINGMETHOD_ID = ? ";
			}
			
			// In the location query the size filter must name the SLS alias, because the size
			// definition lives in the joined per-size table.
			if (("STANDARDLOCATIONPERPRODUCT").equals(tableName)) {
				if (sizeDefinitionID != -1) {
					sqlStatement += " and SLS.SIZEDEFINITION_ID = ? ";
				}
			} else {
				if (sizeDefinitionID != -1) {
					sqlStatement += " AND SIZEDEFINITION_ID = ? ";
				}
			}

			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// For the distribution-point query the date placeholder comes before the product id.
			// For the customer product list it comes after, because there the date clause is
			// appended after the product condition.
			if (("PRODUCTLISTPERDISTRIBPOINT").equals(tableName)) {
				stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			}
			stmt.setLong(idx++, productID);
			
			if (("PRODUCTLISTPERCUSTOMER").equals(tableName)) {
				stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			}
			
			// The binds follow the appended clauses: finishing method first, then size definition.
			// Each one is bound only when it is not -1, so -1 means "no filter".
			if (finishingMethodID != -1) {
				stmt.setLong(idx++, finishingMethodID);
				if (sizeDefinitionID != -1) {
					stmt.setLong(idx++, sizeDefinitionID);
				}
			} else {
				if (sizeDefinitionID != -1) {
					stmt.setLong(idx++, sizeDefinitionID);
				}
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				// True when at least one matching row exists. If the query fails the error is
				// handled and false is returned.
				if (rs.getLong(1) > 0) {
					found = true;
				}
			}
		} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			DbUtils.close(rs, stmt);
		}
		return found;
	}

	/**
	 * Gets all the Merchandise Garments from PLPC cross table.
	 * 
	 * @param customerID
	 * @return ArrayList whose each element is a Product
	 * @throws ServerArchipelException
	 */
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod) throws ServerArchipelException {
		return getMerchandiseGarmentsPerCustomer(customerID, billingMethod, false);
	}


	/**
	 * Gets all the Merchandise Garments from PLPC cross table.
	 * 
	 * @param customerID
	 * @return ArrayList whose each element is a Product
	 * @throws ServerArchipelException
	 */
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, boolean excludeConvertedPlpc) throws ServerArchipelException {
		// Billing method 0 disables the billing method filter, since it is applied only when
		// positive.
		return getMerchandiseGarmentsPerCustomer(customerID, 0, excludeConvertedPlpc);
	}


	/**
	 * Gets all the Merchandise Garments from PLPC cross table.
	 * 
	 * @param customerID
	 * @return ArrayList whose each element is a Product
	 * @throws ServerArchipelException
	 */
	
	public ArrayList getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod, boolean excludeConvertedPlpc)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			// 1st case, add the model products based on the plpc rule
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID from PRODUCTLISTPERCUSTOMER, PRODUCT"
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and"
					+ " PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and PRODUCT.MODEL = 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2"
					+ " and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID  and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ";

			if (billingMethod > 0) {
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ? ";
			}

			// The same conversion filter is appended to each side of the UNION ALL, since a
			// condition added after the union applies only to the last select.
			if (excludeConvertedPlpc) {
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n" + 
						"                 WHERE pc.productconversion_id = pcl.productconversion_id \n" + 
						"                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n" + 
						"                       AND pc.status = ? AND pc.startdate <= ?) ";
			}

			// The second branch returns non-model products that are their own parent, unless the
			// customer already has an active model product whose parent is that product. A product
			// is thus listed either through its model or on its own, not both.
			sqlStatement += " union all "
					+ " select distinct PRODUCT.PRODUCT_ID  from PRODUCTLISTPERCUSTOMER, PRODUCT "
					+ " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and  "
					+ " PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and  PRODUCT.MODEL != 'Y' and PRODUCT.TYPEOFMERCHANDISE = 2 "
					+ "and  PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID  and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE  ";

			if (billingMethod > 0) {
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ? ";
			}
			
			sqlStatement += " and not exists (SELECT B.PRODUCT_ID from PRODUCTLISTPERCUSTOMER A, PRODUCT B"
					+ " where A.CUSTOMER_ID = ? and A.PRODUCT_ID = B.PRODUCT_ID and B.MODEL = 'Y' and B.TYPEOFMERCHANDISE = 2 and"
					+ " B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID  and ? between A.DATEACTIVE and A.DATEINACTIVE  ";

			if (billingMethod > 0) {
				sqlStatement += " AND A.BILLINGMETHOD = ? ";
			}

			sqlStatement += ")";
			
			if (excludeConvertedPlpc) {
				sqlStatement += " AND NOT EXISTS (SELECT 1 FROM productconversionline pcl, productconversion pc \n" + 
						"                 WHERE pc.productconversion_id = pcl.productconversion_id \n" + 
						"                       AND pcl.sourceplpc_id = PRODUCTLISTPERCUSTOMER.productlistpercustomer_id \n" + 
						"                       AND pc.status = ? AND pc.startdate <= ?) ";				
			}			
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound in the order they appear in the SQL text: model branch
			// (customer, date, billing method, conversion status and date), then the non-model
			// branch, then its NOT EXISTS subquery, then the trailing conversion filter. Moving
			// any clause requires reordering these binds.
			int index = 1;
			Date sysDate = Date.valueOf(LocalDate.now());
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate);
			if (billingMethod > 0) {
				stmt.setInt(index++, billingMethod);
			}
			
			if (excludeConvertedPlpc) {
				// Status 1 is the only conversion status bound here. Only conversions with this
				// status that have already started (start date on or before today) exclude a line.
				stmt.setInt(index++, 1);
				stmt.setDate(index++, sysDate);
			}			
			
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate);
			if (billingMethod > 0) {
				stmt.setInt(index++, billingMethod);
			}
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, sysDate); 
			if (billingMethod > 0) {
				stmt.setInt(index++, billingMethod);
			}

			if (excludeConvertedPlpc) {
				stmt.setInt(index++, 1);
				stmt.setDate(index++, sysDate);
			}

			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity; the list still grows for any number
			// of rows. An empty result gives an empty list, while any failure returns null
			// instead.
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				// Each row runs further loads for the product, so the cost grows with the number
				// of products found.
				this.loadInfo(product);
				this.loadProductDefined(product, customerID);
				product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
				resultArrayList.add(product);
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
	 * Gets all the Merchandise Garments from PLPC cross table with minimal info,
	 * without excluding converted PLPC lines.
	 * 
	 * @param customerID
	 * @return ArrayList whose each element is a Product
	 * @throws ServerArchipelException
	 */
	public ArrayList getMerchandiseGarmentsPerCustomerMinimalInfo(long customerID) throws ServerArchipelException {
		return getMerchandiseGarmentsPerCustomerMinimalInfo(customerID, false);
	}
}
