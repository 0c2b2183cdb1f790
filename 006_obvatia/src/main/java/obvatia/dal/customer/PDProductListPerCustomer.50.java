package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductAddBilling;
import obvatia.bl.contract.ContractProductBilling;
import obvatia.bl.contract.ContractProductImageCare;
import obvatia.bl.contract.ContractProductMiscellaneous;
import obvatia.bl.contract.ContractProductOrderDelivery;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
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
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private PDProduct pdProduct;
	private PDProductGroup pdProductGroup;
	private PDSizeDefinition pdSizeDefinition;
	private PDFinishingMethod pdFinishingMethod;

	/**
	 * Get the Inventory at the customer (PLPC) side
	 */
	public int getOnSiteInventory(long plpcID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		// This sums the quantities of all on-site adjustments up to today, over every distribution
		// point of the customer that carries the same product, size and finishing method as this
		// PLPC. COALESCE returns 0 when there are no rows, so the single row read below always
		// exists.
		String sqlStatement = "select COALESCE(sum(QUANTITY), 0)\n" + "  from ONSITEINVENTORYADJUSTMENT  OSIA,\n"
				+ "       PRODUCTLISTPERDISTRIBPOINT PLPDP,\n"
				+ "       DISTRIBUTIONPOINT          DIP,\n" + "       DEPARTMENT                 DEP,\n"
				+ "       PRODUCTLISTPERCUSTOMER     PLPC\n" + " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?\n"
				+ "   and OSIA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID\n"
				+ "   and OSIA.INVENTORYDATE <= ?\n" + "   and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"
				+ "   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" + "   and DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID\n"
				+ "   and PLPDP.PRODUCT_ID = PLPC.PRODUCT_ID\n"
				+ "   and PLPDP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
				+ "   and PLPDP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);
			stmt.setDate(2, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			// An aggregate without GROUP BY always returns exactly one row, so the result of
			// next() is not checked.
			rs.next();
			result = rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public boolean existsPlpcWithSpecificBulkPackingTypeUpdated(long productID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			final String sqlStatement = "select 1\r\n" + 
					"  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, PLPCEXTRAINFO PE\r\n" + 
					" where PLPC.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"   and PE.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
					"   and P.PRODUCT_ID = ?\r\n" + 
					"   and PE.SPECIFICBULKPACKINGTYPE > ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, productID);
			// "Updated" here means a SPECIFICBULKPACKINGTYPE greater than 0. Any such PLPC for the
			// product makes the result true.
			stmt.setInt(index, 0);

			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;

	}

	/**
	 * Check if charge wash is ON for a specific date
	 */
	public boolean isProductChargeWashForCogOnly(Date date, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// This setting adds a third OR branch and one more placeholder to the query. The
			// binding below must check the same flag, or the parameter count will not match.
			boolean cogChgWeek = systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK");
			String sqlStatement = "select 1\n"
					+ "  from PRODUCTLISTPERCUSTOMER PLPC\n" + "  join PRODUCT P\n"
					+ "    on P.PRODUCT_ID = PLPC.PRODUCT_ID\n" + " where PLPC.CUSTOMER_ID = ?\n"
					+ "   and PLPC.PRODUCT_ID = ?\n" + "   and PLPC.SIZEDEFINITION_ID = ?\n"
					+ (finishingMethodID > 0 ? " and PLPC.FINISHINGMETHOD_ID = ? " : "")
					+ "   and PLPC.DATEACTIVE <= ?\n" + "   and PLPC.DATEINACTIVE >= ?\n"
					+ "   and P.TYPEOFMERCHANDISE in (?, ?)\n"
					+ "   and ((PLPC.BILLINGMETHOD = ? and PLPC.CHARGEWASHESONLYFORCOG = ?) or\n"
					+ "       (PLPC.BILLINGMETHOD = ? and PLPC.CHARGEWASHESONLYFORCOG = ? and\n"
					+ "       PLPC.PRICEUSAGE <> ?)\n"
					+ (cogChgWeek ? " or (PLPC.BILLINGMETHOD = ? and PLPC.CHANGESPERWEEK = 'Y') " : "") + ")";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			if (finishingMethodID > 0) {
				stmt.setLong(index++, finishingMethodID);
			}

			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			// The values bound here follow the placeholder order. First the two merchandise types,
			// then billing method 4 with the COG flag 3, then billing method 3 with the COG flag 3
			// and a price usage other than 2. If the SQL order changes, these values must change
			// with it.
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 4);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 3);
			stmt.setInt(index++, 2);
			if (cogChgWeek) {
				// This binds the billing method for the optional changes-per-week branch. It is
				// only bound when that branch was added to the SQL.
				stmt.setInt(index++, 1);
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				// retry with the special size
				index = 1;
				stmt.setLong(index++, customerID);
				stmt.setLong(index++, productID);
				// Retry with the size from getSpecialSizeID() in place of the requested size.
				// Every other placeholder is bound again in the same order, so the statement is
				// reused without being prepared again.
				stmt.setLong(index++, getSpecialSizeID());
				if (finishingMethodID > 0) {
					stmt.setLong(index++, finishingMethodID);
				}

				stmt.setDate(index++, date);
				stmt.setDate(index++, date);
				stmt.setInt(index++, 1);
				stmt.setInt(index++, 2);
				stmt.setInt(index++, 4);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 3);
				stmt.setInt(index++, 2);
				if (cogChgWeek) {
					stmt.setInt(index++, 1);
				}
				rs = stmt.executeQuery();
				return rs.next();
			}

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Returns the id of the current product list per customer.
	 */
	public long getPlpcId(long customerId, long productid, long sizeDefinitionId, long finishingMethodId)
			throws ServerArchipelException {
		return getPlpcId(customerId, productid, sizeDefinitionId, finishingMethodId, Date.valueOf(LocalDate.now()));
	}

	/**
	 * Returns the id of the active product list per customer.
	 */
	public long getPlpcId(long customerId, long productid, long sizeDefinitionId, long finishingMethodId, Date date)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Returns -1 when no active row covers the date, or when the query fails after the handler
		// returns.
		long result = -1;
		try {
			String sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID "
					+ "from PRODUCTLISTPERCUSTOMER PLPC, SIZEDEFINITION SD " + " where PLPC.CUSTOMER_ID = ? "
					+ " and PLPC.PRODUCT_ID = ? "
					+ " and (PLPC.SIZEDEFINITION_ID = ? or PLPC.SIZEDEFINITION_ID = ?) "
					+ " and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID ";
			if (finishingMethodId > 0) {
				// This condition is unqualified, so it relies on FINISHINGMETHOD_ID being present
				// only in PLPC among the joined tables.
				sqlStatement = sqlStatement + " and FINISHINGMETHOD_ID = ? ";
			}
			sqlStatement = sqlStatement + " and PLPC.DATEACTIVE <= ? " + " and PLPC.DATEINACTIVE >= ? "
					+ " order by SD.CODE desc, PLPC.DATEACTIVE desc ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerId);
			stmt.setLong(index++, productid);
			stmt.setLong(index++, sizeDefinitionId);
			stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
			if (finishingMethodId > 0) {
				stmt.setLong(index++, finishingMethodId);
			}
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int resultIndex = 1;
				result = rs.getLong(resultIndex++);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Get all Products that need to get inventoried (if allowed) during LossPool
	 * AutoGeneration
	 */
	public List<ProductListPerCustomer> getPLPCToInvoiceLOSSPOOL(Customer cust, Date invoiceDate, long plantLanguageID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductListPerCustomer> resultArrayList = new ArrayList<ProductListPerCustomer>();
		try {

			String sqlStatement = "with PLPCMAXDATEINACTIVE as\n"
					+ " (select PLPC.PRODUCTLISTPERCUSTOMER_ID,\n"
					+ "         max(PLPC.DATEINACTIVE) OVER(partition by PLPC.PRODUCT_ID, PLPC.SIZEDEFINITION_ID, PLPC.CUSTOMER_ID) DATEINACTIVE\n"
					+ "    from PRODUCTLISTPERCUSTOMER PLPC\n" + "   where PLPC.CUSTOMER_ID = ? and PLPC.DATEACTIVE <= ? "
					+ "and PLPC.ALLOWRETURNTOSTOCK <> 4 and PLPC.IMAGECARE not in (2,3,6,7)\n"
					+ "	and not exists (select 1 from PLPCBUDGETPROTECTION PLPCBG, CUSTOMERBUDGETPROTECTION CBP\n"
					+ " where PLPCBG.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = CBP.CUSTOMER_ID\n"
					+ " and ((CBP.MATERIALLOSSPERCENTAGE > 0 and PLPCBG.MLPSPECIFICPERCENTAGE > 0) or (CBP.GARMENTLOSS = 'Y' and PLPCBG.GARMENTLOSS = 'Y'))\n"
					+ "))\n"
					+ "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.BILLINGMETHOD, PLPC.CONTRACTPURCHASEORDER_ID, PLPC.CUSTOMCODE, PLPC.CUSTOMDESCRIPTION\n"
					+ ", PLPC.PRODUCT_ID, PRODUCT.CODE, PRODUCT.SHORTDESCRIPTION, PRODUCT.TYPEOFMERCHANDISE, "
					+ getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") + ", PLPC.SIZEDEFINITION_ID, SD.CODE, "
					+ getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION")
					+ ", PLPC.FINISHINGMETHOD_ID, FM.CODE, "
					+ getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
					+ ", PRODUCT.PRODUCTGROUP_ID, coalesce(PGPC.CUSTOMCODE, PG.CODE) PRODGROUPCODE\n"
					+ ", coalesce(PGPC.CUSTOMDESCRITPION, "
					+ getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP") + ") PRODGROUPDESC\n"
					+ "from PRODUCTLISTPERCUSTOMER PLPC join PLPCMAXDATEINACTIVE PLPC1 on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC1.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "			 and PLPC.DATEINACTIVE = PLPC1.DATEINACTIVE,\n"
					+ "PRODUCT, SIZEDEFINITION SD, FINISHINGMETHOD FM, PRODUCTGROUPPERCUSTOMER PGPC, PRODUCTGROUP PG\n"
					+ "where PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID\n"
					+ "and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n"
					+ "and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n"
					+ "and PLPC.CUSTOMER_ID = PGPC.CUSTOMER_ID\n"
					+ "and PRODUCT.PRODUCTGROUP_ID = PGPC.PRODUCTGROUP_ID\n"
					+ "and PRODUCT.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n"
					+ "and exists (select 1 from CUSTOMERACTIVITIES\n"
					+ "where CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID\n"
					+ "and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?)\n"
					+ "and CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID) ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, cust.getID());
			stmt.setDate(idx++, invoiceDate);
			// There are four language binds, one for each description sub-select, in SELECT order:
			// product, size, finishing method and product group. This assumes each
			// getCFsDescriptionSubSelect adds exactly one placeholder.
			stmt.setLong(idx++, cust.getLanguage().getID());
			stmt.setLong(idx++, cust.getLanguage().getID());
			stmt.setLong(idx++, cust.getLanguage().getID());
			stmt.setLong(idx++, cust.getLanguage().getID());
			// The same business unit is bound three times. A customer activity matches whether the
			// unit invoices, processes or internally processes.
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(idx++));
				plpc.setBillingMethod(rs.getInt(idx++));
				// CONTRACTPURCHASEORDER_ID may be null. wasNull() must be called right after
				// getLong, before the next read, or the null check is lost.
				long contractPurchaseOrderId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					plpc.setContractPurchaseOrder(new ContractPurchaseOrder(contractPurchaseOrderId));
				}
				plpc.setCustomCode(rs.getString(idx++));
				plpc.setCustomDescription(rs.getString(idx++));
				plpc.setProduct(new Product(rs.getLong(idx++)));
				plpc.getProduct().setCode(rs.getString(idx++));
				plpc.getProduct().setShortDescription(rs.getString(idx++));
				plpc.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
				String productDesc = rs.getString(idx++);
				// A null sub-select result means there is no description in the customer language.
				// In that case the plant language description from the delegate is used.
				if (productDesc == null) {
					productDesc = pdProduct.getDescription(plpc.getProduct().getID(), plantLanguageID);
				}
				plpc.getProduct().addDescription(new DescriptionObject('X', null, productDesc));
				plpc.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				plpc.getSizeDefinition().setCode(rs.getString(idx++));
				String sizeDefinitionDesc = rs.getString(idx++);
				if (sizeDefinitionDesc == null) {
					sizeDefinitionDesc = pdSizeDefinition.getDescription(plpc.getSizeDefinition().getID(), plantLanguageID);
				}
				plpc.getSizeDefinition().addDescription(new DescriptionObject('X', null, sizeDefinitionDesc));
				plpc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				plpc.getFinishingMethod().setCode(rs.getString(idx++));
				String finishingMethodDesc = rs.getString(idx++);
				if (finishingMethodDesc == null) {
					finishingMethodDesc = pdFinishingMethod.getDescription(plpc.getFinishingMethod().getID(), plantLanguageID);
				}
				plpc.getFinishingMethod().addDescription(new DescriptionObject('X', null, finishingMethodDesc));
				plpc.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
				plpc.getProduct().getProductGroup().setCode(rs.getString(idx++));
				String productGroupDesc = rs.getString(idx++);
				if (productGroupDesc == null) {
					productGroupDesc = pdProductGroup.getDescription(plpc.getProduct().getProductGroup().getID(), plantLanguageID);
				}
				plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, productGroupDesc));

				// This runs a further query on the same connection for each row while rs is still
				// open. For large customers, this makes one query per PLPC.
				plpc.setDeliveryDays(loadActiveDeliveryDays(con, plpc.getID(), invoiceDate, cust.getID(),
						plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
				resultArrayList.add(plpc);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// On an SQL error the rows read so far are returned, provided the handler does not throw.
		return resultArrayList;
	}

	/**
	 * Check if Unique Item Service Module is available
	 */
	private boolean hasUniqueItemServiceModule() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
	}

	/**
	 * Get active PLPC id, DEE id and Billing Method For Contract product and
	 * customer
	 */
	public DTONumber2 getActivePlpcInfoForContractProductAndCustomer(long contractProductID, long customerID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DTONumber2 dto = null;
		try {
			final String sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DEEDELIVERYSCHEME_ID, PLPC.BILLINGMETHOD\r\n"
					+ "  from PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPPLPC\r\n"
					+ " where PLPC.PRODUCTLISTPERCUSTOMER_ID = CPPLPC.PRODUCTLISTPERCUSTOMER_ID\r\n"
					+ "   and CPPLPC.CONTRACTPRODUCT_ID = ?\r\n" + "   and PLPC.CUSTOMER_ID = ?\r\n"
					+ "   and PLPC.DATEINACTIVE > ?";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, contractProductID);
			stmt.setLong(2, customerID);
			stmt.setDate(3, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			if (rs.next()) {
				dto = new DTONumber2(rs.getLong(1), rs.getLong(2), rs.getLong(3));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dto;
	}

	/**
	 * Update PLPC for contract product
	 */
	public void updatePLPCForContractProduct(long plpcID, List<ContractProduct> contractProductParts,
			ContractCustomer cc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// The parts are read by position, with 0 for billing, 1 for additional billing, 2 for
		// order delivery, 3 for miscellaneous and 5 for image care. Index 4 is not used here. The
		// list must hold at least six entries, and each entry must have the type expected at its
		// index or the cast fails.
		final ContractProductBilling cpb = (ContractProductBilling) contractProductParts.get(0);
		final ContractProductAddBilling cpab = (ContractProductAddBilling) contractProductParts.get(1);
		final ContractProductOrderDelivery cpod = (ContractProductOrderDelivery) contractProductParts.get(2);
		final ContractProductMiscellaneous cpm = (ContractProductMiscellaneous) contractProductParts.get(3);
		final ContractProductImageCare cpim = (ContractProductImageCare) contractProductParts.get(5);
		try {
			String sqlStatement = "update PRODUCTLISTPERCUSTOMER PLPC\r\n" + "   set \r\n";
			// The billing fields are always written. Billing part 0 is not checked for null,
			// unlike the other parts.
			sqlStatement += addProductBillingFields();
			if (cpab != null) {
				sqlStatement += addProductAdditionalBillingFields();
			}
			if (cpod != null) {
				sqlStatement += addProductOrderDeliveryFields();
				// DEE delivery scheme is not updated for this delayed even exchange value
				if (cpod.getDelayedEvenExchange() != 7) {
					sqlStatement += "\r\n" + ", PLPC.DEEDELIVERYSCHEME_ID = ?";
				}
			}
			if (cpm != null) {
				sqlStatement += addProductMiscellaneousFields();
			}
			if (cpim != null) {
				sqlStatement += "\r\n" + ", PLPC.IMAGECARE = ?";
			}

			sqlStatement += "\r\n" + " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Each setter returns the next free index. The calls must run in the same order as the
			// SQL fragments were appended above.
			index = setBillingFieldsOnStatement(stmt, cpb, index);
			if (cpab != null) {
				index = setAdditionalBillingFieldsOnStatement(stmt, cpab, index);
			}
			if (cpod != null) {
				index = setOrderDeliveryFieldsOnStatement(stmt, cpod, index);
			}
			if (cpm != null) {
				index = setMiscellaneousFieldsOnStatement(stmt, cpm, index);
			}
			if (cpim != null) {
				stmt.setInt(index++, cpim.getImageCare());
			}
			// The PLPC id is always the last placeholder, after all optional SET fields.
			stmt.setLong(index, plpcID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

}
