package obvatia.dal.product;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.product.ProductUniqueItemService;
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
import java.time.LocalDate;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDProduct extends PersistenceDelegate<Product> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	protected ArrayList getProductListPerCustomer( long customerID, long businessUnitID, long invoiceBusinessUnitID, Boolean onlyActive,
												   ArrayList allowedMerchandizeTypes, ArrayList allowedBillingMethods, String uniquePoolProducts, Boolean onlyActiveProducts, boolean filterInternalProcessingCurrentBU, boolean checkInvoiceBU, boolean isCalledFromORS, long internalBuID, boolean checkCleanCount, Date deliveryDate, boolean isAllowedProdUniqueItemService, boolean isOnlyNonBM6)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
		boolean hasMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
		boolean hasBillingMethod6Module = systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);

		long languageID = getSession().getCurrentLanguage().getID();
		try {
			sqlStatement = " select " + getTableFields("P") +
					(allowedMerchandizeTypes != null && allowedMerchandizeTypes.contains(Integer.valueOf(4))
							? "	, EP.PRODUCT_ID, EP.EMBLEMTYPE, EP.EMBLEMFONT_ID,   " +
							" (select EF.DESCRIPTION from EMBLEMFONT EF    " +
							" where  EP.EMBLEMFONT_ID = EF.EMBLEMFONT_ID) DESCRIPTION," +
							" EP.TEXTCOLOR_ID, EP.BORDERCOLOR_ID, EP.SYSTEMUSER_ID, EP.TIMESTAMP "
							:
							"") +
					(hasMicross
							? "	, PDM.PRODUCT_ID, PDM.STORAGELINE, PDM.OVERFLOWLINE, PDM.OVERFLOWLINE2, PDM.CLEANLINE, " +
							"	PDM.AMBERWEIGHT, PDM.REDWEIGHT, PDM.OVERWEIGHT, PDM.DRYPROGRAM, PDM.SYSTEMUSER_ID, " +
							"PDM.TIMESTAMP"
							: "") +
					", " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + "\r\n" +
					", " + getCFsLongDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(languageID)) + "\r\n" +
					(filterInternalProcessingCurrentBU ? ", ( " + getLegacyProductGroupCodeSQL("P") + " ) " : "") +
					(hasUniqueItemServiceModule ? ", PUIS2.TYPE " : " ") +
					"   from PRODUCT P "+
					(hasUniqueItemServiceModule ? "left outer join PRODUCTUNIQUEITEMSERVICE PUIS2 on P.PRODUCT_ID = PUIS2.PRODUCT_ID " : " ") +
					(allowedMerchandizeTypes != null && allowedMerchandizeTypes.contains(Integer.valueOf(4)) ? "	left outer join EMBLEMPRODUCT EP on EP.PRODUCT_ID = P.PRODUCT_ID " : "") +
					(hasMicross ? " left outer join PRODUCTDETAILMICROSS PDM on PDM.PRODUCT_ID = P.PRODUCT_ID " : "") +
					"  where ";
			// Placeholders for the merchandise types come first in the where clause. Their values
			// are bound right after the legacy group code values.
			if (allowedMerchandizeTypes != null && !allowedMerchandizeTypes.isEmpty()) {
				sqlStatement +=  prepareConditionsForSqlInSplitted("P.TYPEOFMERCHANDISE", allowedMerchandizeTypes.size());
				sqlStatement = sqlStatement + " and ";
			}
			// Each of these filters ends with "and" because the exists clause on
			// PRODUCTLISTPERCUSTOMER always follows.
			if (uniquePoolProducts != null)
				sqlStatement += " P.UNIQUEPOOLITEM = ? and";
			if (onlyActiveProducts != null)
				sqlStatement += " P.ACTIVE = ? and";

			// Crea uno statement SQL per aggiungere solo i prodotti specifici
			// alla lista
			sqlStatement += " exists ( select 1 from PRODUCTLISTPERCUSTOMER ";
			sqlStatement += " where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? ";
			sqlStatement += "  and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = P.PRODUCT_ID ";

			if (isCalledFromORS) {
				sqlStatement += " and P.PACKTYPE = 2";
			}

			if (checkCleanCount) {
				sqlStatement += " and PRODUCTLISTPERCUSTOMER.CLEANCOUNT = ? ";
			}

			if (allowedBillingMethods != null && !allowedBillingMethods.isEmpty())
				sqlStatement +=  " and " + prepareConditionsForSqlInSplitted("PRODUCTLISTPERCUSTOMER.BILLINGMETHOD", allowedBillingMethods.size());

			// Aggiunge il filtro per product group
			if (businessUnitID > 0) {
				sqlStatement += "and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where "+
						"CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID AND " + (hasInternalCalc && internalBuID > 0 ? " CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? " : " CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? ") +
						(checkInvoiceBU ? " OR CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " : " ") +
						(isCalledFromORS ? " AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID IN (SELECT ORBU.DELIVERTOBUSINESSUNIT_ID FROM ORDELIVERBUSINESSUNIT ORBU WHERE ORBU.ORBUSINESSUNIT_ID = ?) \n" : " ") +
						"AND CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID "+
						"and PRODUCTGROUP.PRODUCTGROUP_ID " +
						"in (select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID " +
						"union all "+
						"select PROD.PRODUCTGROUP_ID from PRODUCT PROD, PRODUCT MODEL where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID and MODEL.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)) ";
			}

			// Aggiunge il filtro per invoiceBusinessUnit
			if (invoiceBusinessUnitID > 0) {
				sqlStatement+= "and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where "+
						"CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID "+
						"and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? "+
						"and CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID "+
						"and PRODUCTGROUP.PRODUCTGROUP_ID " +
						"in  (select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID " +
						"union all "+
						"select PROD.PRODUCTGROUP_ID from PRODUCT PROD, PRODUCT MODEL where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID and MODEL.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)) ";
			}

			if (filterInternalProcessingCurrentBU) {
				sqlStatement+= "and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where "+
						"CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and "+
						" (CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? " +
						(checkInvoiceBU ? " OR CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " : "")+
						" OR CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?) "+
						" and  CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID "+
						"and PRODUCTGROUP.PRODUCTGROUP_ID " +
						"in (select PRODUCTGROUP_ID from PRODUCT where PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID " +
						"union all "+
						"select PROD.PRODUCTGROUP_ID from PRODUCT PROD, PRODUCT MODEL where PROD.PRODUCT_ID = MODEL.PARENTPRODUCT_ID and MODEL.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID)) ";
			}

			// Null skips date filtering. True keeps rows active on the date. False keeps rows not
			// yet expired on the date.
			if (onlyActive != null) {
				if (onlyActive.booleanValue()) {
					// Aggiunge il filtro per data
					sqlStatement = sqlStatement.concat(" and ? " +
							"between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
				} else {
					sqlStatement = sqlStatement.concat(" and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? ");
				}
			}

			// Without permission, products whose unique item service type is 1 are left out. Other
			// types and products without a row still pass.
			if (hasUniqueItemServiceModule && !isAllowedProdUniqueItemService) {
				sqlStatement = sqlStatement.concat(" and not exists (select 1 \r\n" + 
						"                  from PRODUCTUNIQUEITEMSERVICE PUIS \r\n" + 
						"                 where PUIS.PRODUCT_ID = P.PRODUCT_ID \r\n" + 
						"                   and PUIS.TYPE = 1 )");
			}

			if (hasBillingMethod6Module && isOnlyNonBM6) {
				sqlStatement = sqlStatement.concat("and productlistpercustomer.billingmethod <> ") + "6";
			}

			// Chiude la sottoquery (exists)
			sqlStatement += ")";

			stmt = con.prepareStatement(sqlStatement);
			int pos = 1;

			// These six values are bound first because the legacy product group code sub-select
			// sits in the select list, ahead of every placeholder in the where clause. They
			// alternate customer and current business unit.
			if (filterInternalProcessingCurrentBU) {
				stmt.setLong(pos++, customerID);
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(pos++, customerID);
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(pos++, customerID);
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
			}
			// Values are bound even for an empty list, but no placeholders were added for it, so
			// an empty list binds nothing.
			if (allowedMerchandizeTypes != null) {
				for (int i = 0; i < allowedMerchandizeTypes.size(); i++)
					stmt.setInt(pos++, ((Integer) allowedMerchandizeTypes.get(i)).intValue());
			}
			if (uniquePoolProducts != null)
				stmt.setString(pos++, "Y".equals(uniquePoolProducts)?uniquePoolProducts:"N");

			if (onlyActiveProducts != null)
				stmt.setString(pos++, onlyActiveProducts.booleanValue() ? "Y" : "N");

			stmt.setLong(pos++, customerID);

			if (checkCleanCount) {
				stmt.setString(pos++, "Y");
			}

			if (allowedBillingMethods != null) {
				for (int i = 0; i < allowedBillingMethods.size(); i++)
					stmt.setInt(pos++, ((Integer) allowedBillingMethods.get(i)).intValue());
			}
			// Bind values in the same order as the business unit sub-select: the processing or
			// internal unit, then the optional invoice unit, then the optional ORS unit.
			if (businessUnitID > 0) {
				if(hasInternalCalc && internalBuID > 0)
					stmt.setLong(pos++, internalBuID);
				else
					stmt.setLong(pos++, businessUnitID);
				if(checkInvoiceBU)
					stmt.setLong(pos++, businessUnitID);
				if(isCalledFromORS) {
					if(hasInternalCalc && internalBuID > 0)
						stmt.setLong(pos++, internalBuID);
					else
						stmt.setLong(pos++, businessUnitID);
				}
			}
			if (invoiceBusinessUnitID > 0) {
				stmt.setLong(pos++, invoiceBusinessUnitID);
			}
			if (filterInternalProcessingCurrentBU) {
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
				if(checkInvoiceBU)
					stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(pos++, getSession().getCurrentBusinessUnit().getID());
			}
			if (onlyActive != null) {
				if (deliveryDate != null) {
					// The date is always the last placeholder, so pos is not advanced.
					stmt.setDate(pos, deliveryDate);
				} else {
					stmt.setDate(pos, Date.valueOf(LocalDate.now()));
				}
			}
			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint for the list.
			resultArrayList = new ArrayList<Product>(rs.getFetchSize());
			while (rs.next()) {
				int idx = 1;
				Product product = new Product(rs.getLong(idx++));
				idx = readDataIntoObject(rs, product, idx);

				// The emblem columns are selected only when type 4 is allowed, so the reader must
				// skip exactly the same condition to keep idx aligned with the select list.
				if (allowedMerchandizeTypes != null && allowedMerchandizeTypes.contains(4)) {
					if (product.getTypeOfMerchandise() == 4) {
						long id = rs.getLong(idx++);
						if (!rs.wasNull()) {
							product.setEmblemProduct(new EmblemProduct(id));
							idx = readDataIntoObjectEmblem(rs, product.getEmblemProduct(), idx);
						} else {
							// No emblem row was joined. Skip the seven remaining emblem columns
							// (type, font, font description, two colours, user, timestamp) after
							// the PRODUCT_ID that was just read.
							idx += 7;
						}
					} else {
						// Products of another type still carry the eight emblem columns from the
						// outer join, so all eight are skipped.
						idx += 8;
					}
				}
				if (hasMicross) {
					long id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						product.setProductDetailMicross(new ProductDetailMicross(id));
						idx = readDataIntoObjectMicross(rs, product.getProductDetailMicross(), idx);
					} else {
						// No Micross row was joined. Skip its ten remaining columns after
						// PDM.PRODUCT_ID, from STORAGELINE through TIMESTAMP.
						idx += 10;
					}
				}

				product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
				product.addLongDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));

				// The column is read only if it was selected and the product has a group. If a
				// product has no group, idx is not advanced past this column, so the unique item
				// service TYPE read below depends on this order.
				if(filterInternalProcessingCurrentBU && product.getProductGroup() != null) {
					String buIds = rs.getString(idx++);
					if(rs.wasNull()) {
						// A null code falls back to the current business unit three times, joined
						// by '*', for example 12*12*12 for unit 12.
						buIds = getSession().getCurrentBusinessUnit().getID() + "*" +
								getSession().getCurrentBusinessUnit().getID() + "*" +
								getSession().getCurrentBusinessUnit().getID();
					}
					product.getProductGroup().setLegacyProductGroupCode(buIds);
				}
				if (hasUniqueItemServiceModule) {
					product.setUniqueItemService(new ProductUniqueItemService(product.getID()));
					// TYPE is the last selected column, so idx is not advanced. A missing
					// PRODUCTUNIQUEITEMSERVICE row reads as 0.
					product.getUniqueItemService().setType(rs.getInt(idx));
				}
				resultArrayList.add(product);
			}
			// A query failure is passed to ExceptionHandlerServer. If that returns normally, the
			// method returns null rather than an empty list.
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close result set and statement
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns the distinct product IDs of the customer whose activity belongs to the given
	 * business unit, as processing or invoice unit. Each product is then loaded through loadInfo.
	 */
	public ArrayList getProductListPerCustomer(long customerID, long businessUnitID, long invoiceBusinessUnitID,boolean onlyActive, boolean checkCleanCount, Date deliveryDate)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID "+
					"from PRODUCTLISTPERCUSTOMER, PRODUCT, PRODUCTGROUP "+
					"where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "+
					"and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID "+
					"and PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID "+
					"and exists (select 1 from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and (PROCESSBUSINESSUNIT_ID = ? or INVOICEBUSINESSUNIT_ID = ?) and ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID)  " +
					(invoiceBusinessUnitID != -1  ? " and exists (select 1 from CUSTOMERACTIVITIES where CUSTOMER_ID = ? and INVOICEBUSINESSUNIT_ID = ? and ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID) " : "");

			if (onlyActive) {
				sqlStatement = sqlStatement.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
			}
			if (checkCleanCount) {
				sqlStatement += " and PRODUCTLISTPERCUSTOMER.CLEANCOUNT = ? ";
			}

			// The excluded merchandise type is always bound as 5 below.
			sqlStatement += " and PRODUCT.TYPEOFMERCHANDISE <> ? ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, businessUnitID);
			stmt.setLong(idx++, businessUnitID);
			if (invoiceBusinessUnitID != -1) {
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, invoiceBusinessUnitID);
			}
			if (onlyActive) {
				if (deliveryDate != null) {
					stmt.setDate(idx++, deliveryDate);
				} else {
					stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
				}
			}
			if (checkCleanCount) {
				stmt.setString(idx++, "Y");
			}
			// Merchandise type 5 is always excluded from this list.
			stmt.setInt(idx++, 5);
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList<Product>(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				// One loadInfo call is made per product row, so the work grows with the list size.
				loadInfo(product);
				resultArrayList.add(product);
			}
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close result set and statement
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Lists customer-related products that record passive stock. The business unit filter applies
	 * only when its ID is positive.
	 */
	public ArrayList getAllProductsPerCustomerForStock(long businessUnitID, long customerID,boolean onlyActive)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID "+
					"from PRODUCTLISTPERCUSTOMER, PRODUCT "+
					"where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? "+
					" and PRODUCT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID AND  PRODUCT.RECORDPASSIVESTOCK ='Y' AND PRODUCTLISTPERCUSTOMER.CUSTOMERRELATED ='Y' ";

			if (businessUnitID > 0) {
				// Aggiunge il filtro per product group
				sqlStatement += "and exists (select 1 from CUSTOMERACTIVITIES, PRODUCTGROUP where CUSTOMERACTIVITIES.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? and CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID and PRODUCTGROUP.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID) ";
			}

			// Both branches add exactly one date placeholder, so today's date is always bound
			// last.
			if (onlyActive) {
				sqlStatement = sqlStatement.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
			} else {
				sqlStatement = sqlStatement.concat(" and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? ");
			}

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);

			if (businessUnitID > 0) {
				stmt.setLong(idx++, businessUnitID);
			}
			// Stock lists always use today's date. There is no delivery date parameter here.
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList<Product>(rs.getFetchSize());
			while (rs.next()) {
				Product product = new Product(rs.getLong(1));
				loadInfo(product);
				resultArrayList.add(product);
			}
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close result set and statement
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
