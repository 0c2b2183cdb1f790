package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Department;
import obvatia.bl.product.Product;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDDepartment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {

	private PDDepartment pdDepartment;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Returns Product objects for the customer's product list: models that are not their own
	 * parent, plus top-level non-models with no active model of their own. Every bound value below
	 * must follow the exact order of the '?' markers in the assembled SQL, so any new condition
	 * needs its binding added at the matching spot.
	 */
	protected ArrayList getGarmentsAndNonGarmentsPerCustomer(long CustomerID, boolean PoolItem,
			boolean codeUniquely, boolean onlyCleanCount, boolean excludeGarments, long processingBusinessUnitId,
			long internalBusinessUnitId, long distrPointID, Date delDate, int filterForSalesOnly)
			throws ServerArchipelException {
		// The connection belongs to Transaction; only the result set and statement are closed
		// here.
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList resultArrayList = null;

		String sqlStatement = null;
		boolean hasInternalCalc = systemSettingsAndModulesMgr
				.hasModule(ABSModules.INTERNALCALC);
		boolean hasBatchJob = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
		try {
			// Stays -1 unless both modules are active, and it is only bound in the
			// plant-department branch, which needs the same two modules.
			long departmentID = -1;
			if (hasInternalCalc && hasBatchJob) {
				Department department = pdDepartment
						.getDepartmentForDistributionPointId(distrPointID);
				departmentID = department.getID();
			}
			long currentPlantDepartmentID = getSession().getCurrentPlantDepartmentID();
			long currentBusinessUnitID = getSession().getCurrentBusinessUnit().getID();

			/* Get Models */
			sqlStatement = "select distinct PRODUCT.PRODUCT_ID \n" +
					"from PRODUCTLISTPERCUSTOMER, PRODUCT \n" +
					"where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? \n" +
					"      and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
					"      and PRODUCT.MODEL = 'Y' \n" +
					"      and (" +
					((excludeGarments == false) ? " (PRODUCT.TYPEOFMERCHANDISE = 2) or " : " ") +
					" (PRODUCT.TYPEOFMERCHANDISE = 1)) \n" +
					"      and PRODUCT.PRODUCT_ID != PRODUCT.PARENTPRODUCT_ID \n" +
					"      and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE \n";

			if (codeUniquely) {
				sqlStatement += "      and PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y' \n";
			}

			if (PoolItem) {
				sqlStatement += "      and PRODUCT.UNIQUEPOOLITEM = 'Y' \n";
			}

			if (onlyCleanCount) {
				sqlStatement += " AND PRODUCTLISTPERCUSTOMER.CLEANCOUNT = 'Y' \n";
			}

			// A positive processing business unit replaces the plant-department check, so the two
			// filters never apply together.
			if (processingBusinessUnitId > 0) {
				sqlStatement += "" +
						"      AND EXISTS (SELECT 1 " +
						"FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG " +
						"WHERE CA.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n" +
						"                  AND CA.ACTIVITY_ID = PG.ACTIVITY_ID \n" +
						"                  AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n" +
						"                  AND CA.PROCESSBUSINESSUNIT_ID = ? ";
				if (hasInternalCalc) {
					sqlStatement += "\n                  AND CA.INTERNALPROCESSINGBU_ID = ? ";
				}
				sqlStatement += ") \n";
			} else if (hasInternalCalc && hasBatchJob) {
				sqlStatement += getSqlForPlantDepartmentValidation();
			}

			// A value of 0 keeps only SALESONLY = 'N'. A value of 1 also admits billing method 4.
			// Any other value adds no sales filter, and no values are bound for it.
			if (filterForSalesOnly == 0) {
				sqlStatement += " and PRODUCT.SALESONLY = ? ";
			} else if (filterForSalesOnly == 1) {
				sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) ";
			}

			/* Get non-models that have no active model of their own */
			sqlStatement += " \n union all \n" +
					" select distinct PRODUCT.PRODUCT_ID \n" +
					" from PRODUCTLISTPERCUSTOMER, PRODUCT \n" +
					" where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? \n" +
					"       and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
					"       and PRODUCT.MODEL != 'Y' \n" +
					"       and (" +
					((excludeGarments == false) ? " (PRODUCT.TYPEOFMERCHANDISE = 2) or " : " ") +
					" (PRODUCT.TYPEOFMERCHANDISE = 1)) \n" +
					"       and PRODUCT.PRODUCT_ID = PRODUCT.PARENTPRODUCT_ID \n" +
					"       and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE \n" +
					"       and not exists (SELECT B.PRODUCT_ID from PRODUCTLISTPERCUSTOMER A, PRODUCT B \n" +
					"                       where A.CUSTOMER_ID = ? \n" +
					"                             and A.PRODUCT_ID = B.PRODUCT_ID \n" +
					"                             and B.MODEL = 'Y' \n" +
					"                             and B.TYPEOFMERCHANDISE = PRODUCT.TYPEOFMERCHANDISE \n" +
					"                             and B.PARENTPRODUCT_ID = PRODUCT.PRODUCT_ID \n" +
					"                             and ? between A.DATEACTIVE and A.DATEINACTIVE ) \n";

			if (codeUniquely) {
				sqlStatement += "      and PRODUCTLISTPERCUSTOMER.CODEUNIQUELY = 'Y' \n";
			}

			if (PoolItem) {
				sqlStatement += "      and PRODUCT.UNIQUEPOOLITEM = 'Y' \n";
			}

			if (onlyCleanCount) {
				sqlStatement += "       and PRODUCTLISTPERCUSTOMER.CLEANCOUNT = 'Y' \n";
			}

			if (processingBusinessUnitId > 0) {
				sqlStatement += "" +
						"      AND EXISTS (SELECT 1 " +
						"FROM CUSTOMERACTIVITIES CA, PRODUCTGROUP PG " +
						"WHERE CA.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID \n" +
						"                  AND CA.ACTIVITY_ID = PG.ACTIVITY_ID \n" +
						"                  AND PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID \n" +
						"                  AND CA.PROCESSBUSINESSUNIT_ID = ? ";
				if (hasInternalCalc) {
					sqlStatement += "\n                  AND CA.INTERNALPROCESSINGBU_ID = ? ";
				}
				sqlStatement += ") \n";
			} else if (hasInternalCalc && hasBatchJob) {
				sqlStatement += getSqlForPlantDepartmentValidation();
			}

			// The distribution-point filter is appended only to this second half of the union,
			// after the business-unit conditions, so its three values are bound after them.
			if (distrPointID > 0) {
				sqlStatement += "      AND exists (SELECT 1\r\n" +
						"          FROM ProductListPerDistribPoint PLDP, StandardDeliveryLine SDL \r\n" +
						"         Where PLDP.DistributionPoint_ID = ? \r\n" +
						"           And PLDP.Product_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID \r\n" +
						"           And PLDP.SizeDefinition_ID = PRODUCTLISTPERCUSTOMER.SizeDefinition_ID \r\n" +
						"           And PLDP.FinishingMethod_ID = PRODUCTLISTPERCUSTOMER.FinishingMethod_ID \r\n" +
						"           And SDL.ProductListPerDistribPoint_ID = \r\n" +
						"               PLDP.ProductListPerDistribPoint_ID \r\n" +
						"           And SDL.DateActive <= ? \r\n" +
						"           And SDL.DateInactive > ?) ";
			}

			if (filterForSalesOnly == 0) {
				sqlStatement += " and PRODUCT.SALESONLY = ? ";
			} else if (filterForSalesOnly == 1) {
				sqlStatement += " and (PRODUCT.SALESONLY = ? or PRODUCTLISTPERCUSTOMER.BILLINGMETHOD = ?) ";
			}

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			// Product-list validity is checked against today's date, while the delivery lines
			// below use delDate.
			Date sysDate = Date.valueOf(LocalDate.now());

			stmt.setLong(idx++, CustomerID);
			stmt.setDate(idx++, sysDate);
			if (processingBusinessUnitId > 0) {
				stmt.setLong(idx++, processingBusinessUnitId);
				if (hasInternalCalc) {
					stmt.setLong(idx++, internalBusinessUnitId);
				}
			} else if (hasInternalCalc && hasBatchJob) {
				// Part 1 covers the '= ?' branch: customer, three business-unit values,
				// department, then plant department compared against the subselect result.
				stmt.setLong(idx++, CustomerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				// part 2
				stmt.setLong(idx++, CustomerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				// part 3
				stmt.setLong(idx++, CustomerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
			}

			if (filterForSalesOnly == 0) {
				stmt.setString(idx++, "N");
			} else if (filterForSalesOnly == 1) {
				stmt.setString(idx++, "N");
				stmt.setInt(idx++, 4);
			}

			// The second half starts with customer and date for the outer query, then customer and
			// date again for the NOT EXISTS subquery.
			stmt.setLong(idx++, CustomerID);
			stmt.setDate(idx++, sysDate);
			stmt.setLong(idx++, CustomerID);
			stmt.setDate(idx++, sysDate);

			if (processingBusinessUnitId > 0) {
				stmt.setLong(idx++, processingBusinessUnitId);
				if (hasInternalCalc) {
					stmt.setLong(idx++, internalBusinessUnitId);
				}
			} else if (hasInternalCalc && hasBatchJob) {
				stmt.setLong(idx++, CustomerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				// part 2
				stmt.setLong(idx++, CustomerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, departmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				stmt.setLong(idx++, currentPlantDepartmentID);
				// part 3
				stmt.setLong(idx++, CustomerID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
				stmt.setLong(idx++, currentBusinessUnitID);
			}

			if (distrPointID > 0) {
				stmt.setLong(idx++, distrPointID);
				// delDate is bound twice, so a delivery line matches when DateActive <= delDate <
				// DateInactive.
				stmt.setDate(idx++, delDate);
				stmt.setDate(idx++, delDate);
			}
			if (filterForSalesOnly == 0) {
				stmt.setString(idx++, "N");
			} else if (filterForSalesOnly == 1) {
				stmt.setString(idx++, "N");
				stmt.setInt(idx++, 4);
			}

			rs = stmt.executeQuery();

			// The fetch size only sets the initial capacity. The list still grows to fit every
			// row.
			resultArrayList = new ArrayList(rs.getFetchSize());
			Product product = null;
			while (rs.next()) {
				product = new Product(rs.getLong(1));
				// Each row triggers further loads, so the number of queries grows with the number
				// of products.
				loadInfo(product);
				product.setAllModificationGroups(loadAllModificationGroups(product.getID()));
				resultArrayList.add(product);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the method returns null when the failure
			// came before the list was created, or a partly filled list when it came after.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}

	/**
	 * Keeps a row when the CASE yields 1. That happens when the department-specific plant
	 * department equals the current one. If it exists but differs, the row is rejected. If no
	 * department-specific row exists, the row is kept when the current plant department is among
	 * the activity-level ones.
	 */
	private String getSqlForPlantDepartmentValidation() {
		return " and  (select (case\r\n" + 
				"                 when (" + getSqlSubselectPlantDepartmentID() + " = ?) then\r\n" + 
				"                  1\r\n" + 
				"                 when (" + getSqlSubselectPlantDepartmentID() + "<> ?) then\r\n" + 
				"                  0\r\n" + 
				"                 when (? in " + getSqlSubselectPlantDeptID() + " ) then\r\n" + 
				"                  1\r\n" + 
				"                 else\r\n" + 
				"                  0\r\n" + 
				"               end)\r\n" + 
				"          from DUAL) = 1 \r\n";
	}

	/**
	 * Five markers, in order: customer, internal BU, PDCAD internal BU, internal BU for the
	 * INTERNALBUACTIVITIES test, department. It references PRODUCT and PRODUCTLISTPERCUSTOMER from
	 * the outer query, so it only works inside that query.
	 */
	private String getSqlSubselectPlantDepartmentID() {
		// Used as a scalar in '=' and '<>', so more than one matching row makes the database raise
		// an error.
		return "(select PLANTDEPARTMENT_ID\r\n" + 
				"  from PLANTDEPTPERCUSTACTDEPT PDCAD\r\n" + 
				"  join PRODUCTGROUP PG\r\n" + 
				"    on PG.ACTIVITY_ID = PDCAD.ACTIVITY_ID\r\n" + 
				"   and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID\r\n" + 
				"   and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\r\n" + 
				"  join CUSTOMERACTIVITIES CA\r\n" + 
				"    on CA.ACTIVITY_ID = PDCAD.ACTIVITY_ID\r\n" + 
				"   and CA.CUSTOMER_ID = PDCAD.CUSTOMER_ID\r\n" + 
				"   and CA.PROCESSBUSINESSUNIT_ID = PDCAD.PROCESSBUSINESSUNIT_ID\r\n" + 
				" where PDCAD.CUSTOMER_ID = ?\r\n" + 
				"   and ((CA.INTERNALPROCESSINGBU_ID = PDCAD.INTERNALPROCESSINGBU_ID\r\n" + 
				"\t\tand CA.INTERNALPROCESSINGBU_ID = ?)\r\n" + 
				"" + 
				" \t\tor (PDCAD.INTERNALPROCESSINGBU_ID <> CA.INTERNALPROCESSINGBU_ID\r\n" + 
				"\t\t\t\t\tand PDCAD.INTERNALPROCESSINGBU_ID = ?\r\n" + 
				"   \t\t\tand (CA.ALLOWALLINTERNALBU = 'Y'\r\n" + 
				"       \tand ? in (select IBUA.INTERNALPROCESSINGBU_ID\r\n" + 
				"                 from INTERNALBUACTIVITIES IBUA\r\n" + 
				"                where IBUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n" + 
				"                  and IBUA.ACTIVITY_ID = CA.ACTIVITY_ID))\r\n" + 
				"" + 
				" \t\t))\r\n" + 
				"" + 
				"\t\t\t\t\tand PDCAD.DEPARTMENT_ID = ? )\r\n" + 
				"";
	}

	/**
	 * Four markers, in order: customer, internal BU, PDCA internal BU, internal BU for the
	 * INTERNALBUACTIVITIES test. There is no department condition.
	 */
	private String getSqlSubselectPlantDeptID() {
		return "(select PLANTDEPARTMENT_ID\r\n" + 
				"  from PLANTDEPTPERCUSTACT PDCA\r\n" + 
				"  join PRODUCTGROUP PG\r\n" + 
				"    on PG.ACTIVITY_ID = PDCA.ACTIVITY_ID\r\n" + 
				"   and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID\r\n" + 
				"   and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\r\n" + 
				"  join CUSTOMERACTIVITIES CA\r\n" + 
				"    on CA.ACTIVITY_ID = PDCA.ACTIVITY_ID\r\n" + 
				"   and CA.CUSTOMER_ID = PDCA.CUSTOMER_ID\r\n" + 
				"   and PDCA.PROCESSBUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n" + 
				" where PDCA.CUSTOMER_ID = ?\r\n" + 
				"   and ((CA.INTERNALPROCESSINGBU_ID = PDCA.INTERNALPROCESSINGBU_ID\r\n" + 
				"\t\tand CA.INTERNALPROCESSINGBU_ID = ?) " + 
				" \t\tor (PDCA.INTERNALPROCESSINGBU_ID <> CA.INTERNALPROCESSINGBU_ID\r\n" + 
				"\t\t\t\t\tand PDCA.INTERNALPROCESSINGBU_ID = ?\r\n" + 
				"   \t\t\tand (CA.ALLOWALLINTERNALBU = 'Y'\r\n" + 
				"       \tand ? in (select IBUA.INTERNALPROCESSINGBU_ID\r\n" + 
				"                 from INTERNALBUACTIVITIES IBUA\r\n" + 
				"                where IBUA.BUSINESSUNIT_ID = CA.PROCESSBUSINESSUNIT_ID\r\n" + 
				"                  and IBUA.ACTIVITY_ID = CA.ACTIVITY_ID))\r\n" + 
				" ))\r\n" + 
				")\r\n";
	}

	/**
	 * Returns null when the product does not exist or has no matching supplier. Only the currency
	 * ID is set on the Currency.
	 */
	public Supplier getSupplierInfo(long productID) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = Transaction.getConnection();

			String sqlStatement = "SELECT SUPPLIER.SUPPLIER_ID,\n"
					+ "       SUPPLIER.CURRENCY_ID,\n"
					+ "       SUPPLIER.SUPPLIERNUMBER,\n" + "       SUPPLIER.NAME,\n"
					+ "       SUPPLIER.SUPPLIERTYPE,\n" + "       SUPPLIER.DATEACTIVE,\n"
					+ "       SUPPLIER.DATEINACTIVE\n" + "  FROM PRODUCT, SUPPLIER\n"
					+ " WHERE SUPPLIER.SUPPLIER_ID = PRODUCT.SUPPLIER_ID\n"
					+ "   AND PRODUCT.PRODUCT_ID = ? ";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);

			Supplier supplier;
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}

			supplier = new Supplier(rs.getLong(1));
			supplier.setCurrency(new Currency(rs.getLong(2)));
			supplier.setSupplierNumber(rs.getInt(3));
			supplier.setName(rs.getString(4));
			supplier.setSupplierType(rs.getInt(5));
			supplier.setDateactive(rs.getDate(6));
			supplier.setDateinactive(rs.getDate(7));

			return supplier;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns -1 when the product is not found. A SQL NULL SUPPLIER_ID comes back as 0 through
	 * getLong.
	 */
	public long getSupplierID(long product_id) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long supplierID = -1;
		try {
			conn = Transaction.getConnection();

			String sqlStatement = "select SUPPLIER_ID   from PRODUCT  where PRODUCT_ID = ? ";

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, product_id);

			rs = stmt.executeQuery();
			if (rs.next()) {
				supplierID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return supplierID;
	}

	/**
	 * Returns -1 when the product is not found, and 0 when PARENTPRODUCT_ID is NULL. A top-level
	 * product returns its own ID, as the PRODUCT_ID = PARENTPRODUCT_ID test above relies on.
	 */
	public long getParentProductId(long product_id) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long result = -1;
		String sqlStatement = null;

		try {
			sqlStatement = "select parentproduct_id  from product where product_id = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, product_id);

			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

}
