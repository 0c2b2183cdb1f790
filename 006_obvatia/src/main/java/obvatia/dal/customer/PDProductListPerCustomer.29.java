package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.DTOGetActivePLPCListPerDate;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private CustomerService customerService;

	/**
	 * Returns the customer entry for the product and size with the lowest finishing method code.
	 * When none exists it falls back to the special size. Returns null if neither exists.
	 */
	public ProductListPerCustomer getPLPCWithFirstFinishingMethod(long customerID, long productID, long sizeDefinitionID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		ProductListPerCustomer plpc = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select plpc.PRODUCTLISTPERCUSTOMER_ID " + "from " + "PRODUCTLISTPERCUSTOMER plpc, "
					+ "FINISHINGMETHOD fm " + "where " + "plpc.CUSTOMER_ID = ? " + "and plpc.PRODUCT_ID = ? "
					+ "and plpc.SIZEDEFINITION_ID = ? " + "and plpc.FINISHINGMETHOD_ID = fm.FINISHINGMETHOD_ID "
					+ "order by fm.CODE ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				plpc = new ProductListPerCustomer(rs.getLong(1));
			} else {
				// fall back to the special size plpc
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				stmt.setLong(3, getSpecialSizeID());
				rs = stmt.executeQuery();
				if (rs.next()) {
					plpc = new ProductListPerCustomer(rs.getLong(1));
				} else {
					return null;
				}
			}
			loadInfo(plpc);
		} catch (SQLException sqle) {
			// A database error yields null, just like a missing entry, so callers cannot tell the
			// two apart.
			ExceptionHandlerServer.handle(sqle);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return plpc;
	}

	public ArrayList<ProductListPerCustomer> getAllActiveProductListPerCustomerPerDate(DTOGetActivePLPCListPerDate dtoPlpc,
			boolean isCalledFromDashboard) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc;
		ArrayList<ProductListPerCustomer> resultArrayList = new ArrayList<>();
		long languageID = getSession().getCurrentLanguage().getID();
		boolean calculateAvgQty = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWAVGDELQTY");
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

		try {
			String sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID, P.CODE , PLPC.BILLINGMETHOD, "
					+ getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") + ", PLPC.SIZEDEFINITION_ID, SD.CODE, "
					+ getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", PLPC.FINISHINGMETHOD_ID, FM.CODE, "
					+ getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", "
					+ "(select PS.SEQUENCENUMBER from PRODUCTSIZE PS\n" + "   where  PS.PRODUCT_ID = PLPC.PRODUCT_ID\n"
					+ "     and PS.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID) , "
					+ "PLPC.SRCMETHOD, PLPC.SRCQUANTITY, PLPC.SRCPERCENTAGESOILCOUNT, PLPC.SRCPERCENTAGEINVENTORY, PLPC.SRCFREQUENCY, PLPC.SPECIFICPUTUPTYPE ";
			if (calculateAvgQty) {
				// Both history sub-selects cover the 24 * 7 = 168 days up to the active date,
				// counting back from that date; date minus number is database date arithmetic.
				sqlStatement += ",(select /*+index( a XAK1DELIVERYHISTORY)*/ "
						+ " sum(A.AMOUNTDELIVERED)           from DELIVERYHISTORY A"
						+ "          where A.DISTRIBUTIONPOINT_LINK_ID = ?"
						+ "            and A.DELIVERYDATE >= ? - 24 * 7" + "            and A.DELIVERYDATE <= ?"
						+ "            and A.PRODUCT_LINK_ID = PLPC.PRODUCT_ID"
						+ "            and A.SIZEDEFINITION_LINK_ID = PLPC.SIZEDEFINITION_ID"
						+ "            and A.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID" + "           and A.CUSTOMER_LINK_ID = ?) DELQTY , "
						+ "(select /*+index(b XSPEEDDELIVERYHISTORY)*/ count(distinct B.DELIVERYDATE)"
						+ "           from DELIVERYHISTORY B" + "          where B.DISTRIBUTIONPOINT_LINK_ID = ?"
						+ "            and B.DELIVERYDATE >= ? - 24 * 7" + "            and B.DELIVERYDATE <= ?) NODELIVERIES";
			}
			// Frequency 2 counts delivery days before the active weekday, every other frequency
			// counts days after it. Both placeholders get the same weekday number.
			sqlStatement += ", case PLPC.SRCFREQUENCY when 2 then (select count(PD.DAY_ID)\n"
					+ "                                           from PRODUCTDELIVERYDAY PD\n"
					+ "                                           where PD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "                                           and PD.DAY_ID < ?)\n"
					+ "                              else (select count(PD.DAY_ID)\n"
					+ "                                           from PRODUCTDELIVERYDAY PD\n"
					+ "                                           where PD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
					+ "                                           and PD.DAY_ID > ?) \n"
					+ "   end USESRCQTY , (select PLPD.COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT PLPD" + "   where PLPD.PRODUCT_ID = PLPC.PRODUCT_ID     "
					+ "and PLPD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID     "
					+ "and PLPD.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID      "
					+ "and PLPD.DISTRIBUTIONPOINT_ID = ? ) ";
			if (dtoPlpc.isAddRQA()) {
				sqlStatement += ", (select (coalesce(sum(R.QUANTITY), 0))\n" + "          from RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD\n"
						+ "         where R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n"
						+ "           and PLPD.DISTRIBUTIONPOINT_ID = ?\n" + "           and PLPD.PRODUCT_ID = PLPC.PRODUCT_ID\n"
						+ "           and PLPD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
						+ "           and PLPD.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
						+ "           and R.ADJUSTMENTDATE <= ?) CIRCINVENTORY ";
			}
			sqlStatement += ", coalesce((select PPS.PACKINGSEQUENCE from PLANTPRODUCTSETTINGS PPS where PPS.PRODUCT_ID = P.PRODUCT_ID and PPS.PLANT_ID = ?), P.PACKINGSEQUENCE) PACKINGPRODUCTSEQUENCE ";
			sqlStatement += " from PRODUCTLISTPERCUSTOMER PLPC, " + "PRODUCT P, " + "SIZEDEFINITION SD, " + "FINISHINGMETHOD FM "
					+ "where PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID " + "and PLPC.CUSTOMER_ID = ? "
					+ " and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID " + " and P.PRODUCT_ID = PLPC.PRODUCT_ID " + " and SD.CODE <> '*' "
					+ " and PLPC.DATEACTIVE <= ? " + " and PLPC.DATEINACTIVE >= ? ";

			if (!isCalledFromDashboard) {
				sqlStatement += " and exists (select 1\r\n"
						+ "          from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n"
						+ "         where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\r\n"
						+ "           and CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n"
						+ "           and CA.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" + "           and (CA.PROCESSBUSINESSUNIT_ID = ? "
						+ (hasInternalCalc ? " or " + PDCustomerActivities.getInternalCalcFilterForAllowedSql() : "") + " )) ";
			}

			if (dtoPlpc.isIncludeTOM3()) {
				sqlStatement += " and P.TYPEOFMERCHANDISE =  3";
			} else if (dtoPlpc.getExcludeTOM() != null && !dtoPlpc.getExcludeTOM().isEmpty()) {
				sqlStatement += " and P.TYPEOFMERCHANDISE not in (" + ABSStringUtils.getStringForInClause(dtoPlpc.getExcludeTOM()) + ") ";
			}

			if (dtoPlpc.getPlpcToBeSkipped() != -1) {
				sqlStatement += " and PLPC.BM4ALLOWSALES" + (dtoPlpc.getPlpcToBeSkipped() == 0 ? " <> ?" : " = ?");
			}

			stmt = con.prepareStatement(sqlStatement);
			// Placeholders 1-3 are the language ids of the three description sub-selects; every
			// bind after them must follow the order in which the optional SQL fragments were
			// appended, or values shift onto the wrong placeholder.
			for (int i = 1; i <= 3; i++) {
				stmt.setLong(i, languageID);
			}
			int idx = 4;
			// Seven binds, in the order of the two history sub-selects: distribution point, window
			// start, window end and customer for DELQTY, then distribution point, start and end
			// for NODELIVERIES.
			if (calculateAvgQty) {
				stmt.setLong(idx++, dtoPlpc.getDistributionPointID());
				stmt.setDate(idx++, dtoPlpc.getDateActive());
				stmt.setDate(idx++, dtoPlpc.getDateActive());
				stmt.setLong(idx++, dtoPlpc.getCustomerID());
				stmt.setLong(idx++, dtoPlpc.getDistributionPointID());
				stmt.setDate(idx++, dtoPlpc.getDateActive());
				stmt.setDate(idx++, dtoPlpc.getDateActive());

			}
			// These two binds fill the two USESRCQTY branches, and the next one fills the
			// COUNTSEQUENCE sub-select.
			stmt.setLong(idx++, ABSDateUtils.getABSDayOfWeek(dtoPlpc.getDateActive()));
			stmt.setLong(idx++, ABSDateUtils.getABSDayOfWeek(dtoPlpc.getDateActive()));
			stmt.setLong(idx++, dtoPlpc.getDistributionPointID());
			if (dtoPlpc.isAddRQA()) {
				stmt.setLong(idx++, dtoPlpc.getDistributionPointID());
				stmt.setDate(idx++, dtoPlpc.getDateActive());
			}
			// The plant of the session's business unit picks a plant-specific packing sequence.
			// The product's own sequence is used when there is none.
			stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(idx++, dtoPlpc.getCustomerID());
			stmt.setDate(idx++, dtoPlpc.getDateActive());
			stmt.setDate(idx++, dtoPlpc.getDateActive());
			// These binds exist only when the activity filter was appended: the filter's business
			// unit, then two ids for the internal calculation filter when that module is active.
			if (!isCalledFromDashboard) {
				stmt.setLong(idx++, dtoPlpc.getBusinessUnitID());
				if (hasInternalCalc) {
					stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
					stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
				}
			}
			// The single bind completes either "<> ?" or "= ?", so a skip value of 0 excludes rows
			// with BM4ALLOWSALES = 1 and any other value except -1 keeps only those rows.
			if (dtoPlpc.getPlpcToBeSkipped() != -1) {
				stmt.setInt(idx++, 1);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				plpc = new ProductListPerCustomer(rs.getLong(index++));
				plpc.setProduct(new Product(rs.getLong(index++)));
				plpc.getProduct().setCode(rs.getString(index++));
				plpc.setBillingMethod(rs.getInt(index++));
				plpc.getProduct().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				plpc.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
				plpc.getSizeDefinition().setCode(rs.getString(index++));
				plpc.getSizeDefinition().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				plpc.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
				plpc.getFinishingMethod().setCode(rs.getString(index++));
				plpc.getFinishingMethod()
						.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				plpc.setCustomBundleSize(rs.getInt(index++));
				plpc.setSrcMethod(rs.getInt(index++));
				plpc.setSrcQuantity(rs.getInt(index++));
				plpc.setSrcPercentageSoilCount(rs.getFloat(index++));
				plpc.setSrcPercentageInventory(rs.getFloat(index++));
				plpc.setSrcFrequency(rs.getInt(index++));
				plpc.setSpecificPutUpType(rs.getInt(index++));

				if (calculateAvgQty) {
					int delQty = rs.getInt(index++);
					int nrDeliv = rs.getInt(index++);
					// Integer division of the delivered sum by the number of distinct delivery
					// dates, e.g. 50 / 7 = 7. With no deliveries in the window the value is left
					// unset instead of dividing by zero.
					if (nrDeliv > 0) {
						plpc.setWearerGarmentsBudgetValue(delQty / nrDeliv);
					}
				}
				// A packing note is created when no delivery day matched the USESRCQTY count, or
				// when the frequency is neither 2 nor 3. Otherwise the source quantity and
				// percentages are zeroed so they are not used.
				boolean isCreatePackingNote = rs.getLong(index++) == 0 || plpc.getSrcFrequency() != 2 && plpc.getSrcFrequency() != 3;
				plpc.setCreatePackingNote(isCreatePackingNote);
				if (!isCreatePackingNote) {
					plpc.setSrcQuantity(0);
					plpc.setSrcPercentageSoilCount(0f);
					plpc.setSrcPercentageInventory(0f);
				}
				plpc.setLastPLPDP(new ProductListPerDistributionPoint());
				plpc.getLastPLPDP().setCountSequence(rs.getShort(index++));
				if (dtoPlpc.isAddRQA()) {
					plpc.setTotalInCirculation(rs.getInt(index++));
				}
				// The last column is read without advancing, because PACKINGPRODUCTSEQUENCE is
				// always the final selected column.
				plpc.getProduct().setPackingSequence(rs.getInt(index));
				resultArrayList.add(plpc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}

	/**
	 * Copies every product, size and finishing method of the general price list into the
	 * customer's list, active from the start date to the maximum date. Errors are handled without
	 * being rethrown.
	 */
	public void copyPLPCFromPriceList(long customerID, long generalPriceListID, Date startDate) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// One object is reused for every row. The id is reset to -1 before each create so that
		// each create makes a new entry and not an update of the previous one.
		ProductListPerCustomer plpc = new ProductListPerCustomer(-1L);
		plpc.fillDefaultValuesResidential();
		plpc.setCodeUniquely(true);
		plpc.setCustomer(new Customer(customerID));
		plpc.setCustomerID(customerID);
		plpc.setDateActive(startDate);
		plpc.setDateInactive(ABSDateUtils.getABSMaxDate());
		try {
			genericLoadInfo(plpc.getCustomer());
			boolean excludeSpecialScansProduct = false;
			// Exclude special scan products when the customer invoices special scans
			if (hasSpecialResidentialScansWithINV() && plpc.getCustomer().getCustomerResidentialSettings() != null
					&& plpc.getCustomer().getCustomerResidentialSettings().getInvoiceSpecialScans() == 1) {
				excludeSpecialScansProduct = true;
			}
			conn = Transaction.getConnection();
			String sqlSelect = "select distinct W.PRODUCT_ID, W.SIZEDEFINITION_ID, W.FINISHINGMETHOD_ID\n" + "  from GENERALWASHPRICE W, PRODUCT P\t\n"
					+ " where W.GENERALPRICELIST_ID = ?\t\t\t\n" + "   and W.PRODUCT_ID = P.PRODUCT_ID\t\t\n"
					+ "   and P.TYPEOFMERCHANDISE = ?";
			if (excludeSpecialScansProduct) {
				sqlSelect += "   and not exists\n"
						+ " (select 1\n"
						+ "          from BUSINESSUNITSPECIALSCAN BUSS,\t\t\t\t\t\t\n"
						+ "               PRODUCTGROUP            PG,\t\t\t\t\t\t\t\n"
						+ "               CUSTOMERACTIVITIES      CUS\t\t\t\t\t\t\t\n"
						+ "         where BUSS.PRODUCT_ID = W.PRODUCT_ID\t\t\t\t\t\n"
						+ "           and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\t\n"
						+ "           and CUS.ACTIVITY_ID = PG.ACTIVITY_ID\t\t\t\t\n"
						+ "           and CUS.PROCESSBUSINESSUNIT_ID = BUSS.BUSINESSUNIT_ID\n"
						+ "           and CUS.CUSTOMER_ID = ?)";
			}
			stmt = conn.prepareStatement(sqlSelect);
			int i = 1;
			stmt.setLong(i++, generalPriceListID);
			// Only price entries whose product has merchandise type 5 are copied.
			stmt.setInt(i++, 5);
			if (excludeSpecialScansProduct) {
				stmt.setLong(i++, customerID);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				plpc.setID(-1L);
				plpc.setProduct(new Product(rs.getLong(1)));
				plpc.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
				plpc.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
				// A row that fails the lifespan check or creation is skipped without stopping the
				// copy. The product group and activities are still created for it.
				try {
					checkLifespan(plpc);
					createInfo(plpc);
				} catch (ServerArchipelException e) {
					// entries that fail the lifespan check or cannot be created are skipped
				}
				genericLoadInfo(plpc.getProduct());
				customerService.createPgpcAndCustomerActivities(plpc.getProduct(), plpc.getCustomer());

			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public boolean isMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select MERCHANDISEBUYOUTCHARGE from CUSTOMEREXTRAINFO C where C.CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Only the exact value "Y" counts as true. A missing customer row or an error
				// gives false.
				return "Y".equals(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

}
