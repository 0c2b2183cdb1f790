package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PDPOChild;
import obvatia.dal.product.PDProduct;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> {

	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDDistributionPoint pdDistributionPoint;
	private PDDepartment pdDepartment;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDProduct pdProduct;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private String getSqlStatementForLoadAll(DTOStandardDeliveryLineLoadParameters sdlLoadDTO, boolean isFreeOfChargeInCplPerDate, boolean showLongProductDescription)
			throws ServerArchipelException {

		// Column positions in this select depend on the enabled modules and the DTO flags, so a
		// reader must walk the result set with the same flags used here, or every later index
		// shifts.
		String sqlStatement = "select SDL.STANDARDDELIVERYLINE_ID, "
				+ "SDL.DATEACTIVE, "
				+ "SDL.DATEINACTIVE, "
				+ "SDL.SYSTEMUSER_ID, "
				+ "SDL.TIMESTAMP, "
				+ "SDL.DELIVERYSCHEME_ID, "
				+ "DS.CODE, "
				+ getCFsDescriptionSubSelectForWeb("SDL.DELIVERYSCHEME_ID", "DELIVERYSCHEME")
				+ ", SDL.LOCATION, "
				+ "SDL.REMARKFORPACKINGINSTRUCTIONS, "
				+ "SDL.SEASON_ID, "
				+ "SEASON.CODE, "
				+ "SDL.FIXEDRENTQUANTITY, " 
				+ "SDL.PRODUCTLISTPERDISTRIBPOINT_ID, "
				+ "PLPDP.COUNTSEQUENCE, "
				+ "PLPDP.HOLIDAYUSAGEFACTOR, "
				+ "PLPDP.ORDERINGMETHOD, "
				+ "PLPDP.PRODUCT_ID, "
				+ "PROD.CODE, " + pdProduct.getProductDescription(showLongProductDescription, "PLPDP.PRODUCT_ID", "PRODUCT") + ", "
				+ "PROD.PACKINGSEQUENCE, "
				+ "PROD.PACKINGAMOUNT, "
				+ "PROD.OCCUPANCYRELATED, "
				+ "PROD.PACK, "
				+ "PROD.UNIQUEPOOLITEM, "
				+ "PROD.PRODUCTGROUP_ID, "
				+ "PROD.PACKTYPE, "
				// packing department of the product group, else the plant's default department
				+ "coalesce((select PLANTDEPARTMENT_ID from PACKINGDEPARTMENTDEFINITION              where PRODUCTGROUP_ID = PROD.PRODUCTGROUP_ID and                    PLANT_ID = ?), "
				+ "           (select PLANTDEPARTMENT_ID from PLANTDEPARTMENT              where DEFAULTPLANTDEPARTMENT = 'Y' and                    PLANT_ID = ? )) PLANTDEP, "
				+ "PLPDP.SIZEDEFINITION_ID, "
				+ "(select SDEF.CODE from SIZEDEFINITION SDEF where SDEF.SIZEDEFINITION_ID = PLPDP.SIZEDEFINITION_ID), "
				+ getCFsDescriptionSubSelectForWeb("PLPDP.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", "
				+ "PLPDP.FINISHINGMETHOD_ID, "
				+ "FINMET.CODE, "
				+ getCFsDescriptionSubSelectForWeb("PLPDP.FINISHINGMETHOD_ID","FINISHINGMETHOD") + ", "
				+ (systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING) 
				?  "(select /*+ index (DV XPKDELIVERYVARIATIONS)*/"
				+ "   nvl(sum(RQA.QUANTITY), 0)"
				+ "    from RENTALQTYADJUSTMENT RQA"
				+ "    left outer join DELIVERYVARIATIONS DV"
				+ "      on RQA.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID"
				+ "   where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID"
				+ "   and (decode(nvl(RQA.DELIVERYVARIATIONS_ID, 0), 0, RQA.ADJUSTMENTDATE, DV.DELIVERYDATE) <= ?))"
				: "(select nvl(sum(RQA.QUANTITY), 0)"
				+ "             from RENTALQTYADJUSTMENT RQA"
				+ "             left outer join DELIVERYVARIATIONS DV"
				+ "               on RQA.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID"
				+ "           where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID"
				+ "             and RQA.ADJUSTMENTDATE <= ?)"
				) + ", "
				+ "PLPDP.DISTRIBUTIONPOINT_ID, "
				+ "SDL.STANDARDDELIVERY_ID, "
				+ "SDL.PRODUCTLISTPERCUSTOMER_ID, "
				+ "DS.OFFSETWEEK, "
				+ "DS.FREQUENCY, "
				+ "SEASON.SEASONTYPE_ID, "
				+ "(select CODE FROM SEASONTYPE where SEASONTYPE.SEASONTYPE_ID = SEASON.SEASONTYPE_ID), "
				+ "PROD.PUTUPTYPE, "
				+ "(select sum(ONSI.QUANTITY) from ONSITEINVENTORYADJUSTMENT ONSI "
				+ "    where ONSI.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "      and ONSI.INVENTORYDATE <= ?) ONSIQUANTITY, "
				+ "PROD.MAXCARTQTY, "
				+ "SDL.QTYFREEOFCHARGE, "
				+ "SDL.FREEQTYFREQUENCY, "
				+ "SDL.AVERAGEBASEDSTANDARD, "
				+ "PROD.TYPEOFMERCHANDISE, "
				+ "SDL.RENEWAL, "
				+ "SDL.RENEWALSTARTDATE, "
				+ "SDL.RENEWALENDDATE, "
				+ "SDL.RENEWALSTDDELIVERYLINE_ID, "
				+ sqlAditionalInfo("SDL.PRODUCTLISTPERDISTRIBPOINT_ID", sdlLoadDTO.isLoadAditional() && isFreeOfChargeInCplPerDate) + ", "
				+ "PLPDP.FREEQTYFREQUENCY, "
				+ "PLPDP.CONTRACTPERIOD, "
				+ "PLPDP.PROLONGATIONPERIOD, "
				+ "PLPDP.CANCELADVANCEPERIOD , "
				+ "(case when exists (select 1 from STANDARDDELIVERYLINE SDL2 where SDL2.RENEWALSTDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID) then 'Y' else 'N' end) , "
				+ "PROD.ACTIVE, "
				+ "FINMET.ACTIVE, "
				+ "(select sum(SDLD.QUANTITY) from STANDARDDELIVERYAMNTDETAILS SDLD where SDLD.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID), "
				+ "PG.CODE, "
				+ getCFsDescriptionSubSelectForWeb("PG.PRODUCTGROUP_ID","PRODUCTGROUP") + ", "
				+ "PROD.PACKINGGROUP, "
				+ "PROD.PACKINGPRODUCTTYPE "
				+ (systemSettingsAndModulesMgr.hasModule(ABSModules.WEBPLANNEDDATA)
						? ", PLPDP.DELQTYPREVYEAR, PLPDP.PREVYEAR, PLPDP.PLANNEDDELQTYCURRENTYEAR" : "")
				+ (systemSettingsAndModulesMgr.hasModule(ABSModules.AVERAGEBASEDSTANDARDS) ? ", SDL.RECALCULATESTDDELIVERYQTY " : "")
				+ (systemSettingsAndModulesMgr.hasModule(ABSModules.AVERAGEBASEDNORMSTOCK) ? ", SDL.RECALCULATEMINSTOCKQTY, SDL.MINSTOCKQTY, SDL.MAXSTOCKQTY" : "") + ", "
				+ "SDL.WEBUSER_ID, " 
				+ "(select WU.LOGINNAME from WEBUSER WU where WU.WEBUSER_ID = SDL.WEBUSER_ID), "
				+ "(select nvl(sum(RQA.QUANTITYFIRSTDELIVERY), 0)"
	            + "             from RENTALQTYADJUSTMENT RQA"
	            + "           where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID"
	            + "             and RQA.ADJUSTMENTDATE <= ?) " +
	            ", PLPDP.BILLINGPERCENTAGE, PLPDP.DELIVERYPERCENTAGE " 
	            + " , (select count('A') from TEMPORARYDELIVERYSTOP TDS where TDS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID) COUNT_TEM_DEL_STOP "
	            + (!sdlLoadDTO.isLoadPLPC() ? ", PLPC.BM4ALLOWSALES, "
                			+ "PLPCSD.SIZEDEFINITION_ID PLPCSIZEID, "
                			+ "PLPCSD.CODE PLPCSIZECODE, "
                			+ "PLPC.BILLINGMETHOD, "
                			+ "PLPC.CHANGESPERWEEK" 
				:"")
				+ sqlInvoiceFrequencyForPLPC(!sdlLoadDTO.isLoadPLPC() && (!sdlLoadDTO.isLoadAditional() || !isFreeOfChargeInCplPerDate))
				+ " from STANDARDDELIVERYLINE SDL "
				+ " left outer join SEASON " 
				+ " on SDL.SEASON_ID = SEASON.SEASON_ID "
				+ " left outer join DELIVERYSCHEME DS on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID "
				+ (!sdlLoadDTO.isLoadPLPC() ? " left outer join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID "
						+ "join SIZEDEFINITION PLPCSD on PLPCSD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " : "" )
				+ ", PRODUCTLISTPERDISTRIBPOINT PLPDP "
				+ ", PRODUCT PROD "
				+ ", PRODUCTGROUP PG "
				+ ", FINISHINGMETHOD FINMET ";

		// The where clause binds after every select-list placeholder, so the parameter order is:
		// two plant IDs, the rental-adjustment date, the on-site inventory date, any placeholders
		// added by sqlAditionalInfo and sqlInvoiceFrequencyForPLPC, the first-delivery date, then
		// the where parameters.
		sqlStatement += getSqlWhereForLoadAll(sdlLoadDTO);
		// Rows for one distribution point product line come out together, with lines that have
		// temporary delivery stops ahead of those without.
		sqlStatement += " order by SDL.PRODUCTLISTPERDISTRIBPOINT_ID, COUNT_TEM_DEL_STOP desc ";

		return sqlStatement;
	}

	/**
	 * isLine picks the filter on product list per customer over standard delivery; both bind one
	 * parameter.
	 */
	private String getSqlWhereForLoadAll(DTOStandardDeliveryLineLoadParameters sdlLoadDTO) {
		String sqlWhere = "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "and PLPDP.PRODUCT_ID = PROD.PRODUCT_ID "
				+ "and PLPDP.FINISHINGMETHOD_ID = FINMET.FINISHINGMETHOD_ID "
				+ "and PG.PRODUCTGROUP_ID = PROD.PRODUCTGROUP_ID "
				+ (!sdlLoadDTO.isLine() ? "and SDL.STANDARDDELIVERY_ID = ? " : "and SDL.PRODUCTLISTPERCUSTOMER_ID = ? ")
				+ (sdlLoadDTO.getDate() != null
						? "and SDL.DATEACTIVE <= ? " + "and SDL.DATEINACTIVE >= ? "
								+ "and SDL.PRODUCTLISTPERCUSTOMER_ID is NOT NULL "
						: "")
				+ (sdlLoadDTO.isFromWeb() ? " and PROD.ACTIVE = 'Y' " : "");
		// The customer activity filter binds the customer ID, then one or more business unit IDs,
		// in the order they are added below.
		if (sdlLoadDTO.isOnlyForProcBU() || sdlLoadDTO.isForInternalBU() || sdlLoadDTO.isCalledFromDelVarDlg()) {
			sqlWhere += " and exists (select 1 from CUSTOMERACTIVITIES CA where"
					+ " CA.CUSTOMER_ID = ? and CA.ACTIVITY_ID = PG.ACTIVITY_ID ";
			if (sdlLoadDTO.isCalledFromDelVarDlg()) {
				// With internal calculation, the delivery variation dialog filters on the internal
				// processing unit only.
				if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)) {
					sqlWhere += " and CA.INTERNALPROCESSINGBU_ID = ? ";
				} else {
					sqlWhere += " and (CA.PROCESSBUSINESSUNIT_ID = ?"
							+ (sdlLoadDTO.isEndPLPC() ? " or CA.INVOICEBUSINESSUNIT_ID = ? " : "") + ")";
				}
			} else {
				// The parentheses group the process unit test with the optional internal unit
				// test, so the invoice unit alternative is ORed against both of them together.
				sqlWhere += " and (CA.PROCESSBUSINESSUNIT_ID = ? "
						+ (sdlLoadDTO.isForInternalBU() ? " and CA.INTERNALPROCESSINGBU_ID = ? " : "")
						+ (sdlLoadDTO.isEndPLPC() ? " or CA.INVOICEBUSINESSUNIT_ID = ?" : "") + ")";
			}
			sqlWhere += ") ";
		}
		// This adds one more placeholder at the very end of the parameter list.
		if (sdlLoadDTO.isOnlyActiveSDL()) {
			sqlWhere += " and SDL.DATEINACTIVE >= ? ";
		}
		return sqlWhere;
	}

	private void loadDeliveryDaysOnSDL(Date date, long webUserLanguageID, long customerID,
			StandardDeliveryLine sdl, HashMap<Long, ArrayList<Day>> sdlDeliveryDaysHM,
			HashMap<Long, Boolean> activeDeliverySchemeHM) throws ServerArchipelException {
		// Delivery days are loaded when no reference date is given, or when a web user language is
		// set. They are cached per delivery scheme ID, so each scheme is queried once per load.
		if (date == null || webUserLanguageID > 0) {
			Long key = sdl.getDeliveryScheme().getID();
			ArrayList<Day> delDays = sdlDeliveryDaysHM.get(key);
			if (delDays == null) {
				delDays = pdCustomerDeliveryScheme.loadAllDeliveryDays(customerID, sdl.getDeliveryScheme().getID());
				sdlDeliveryDaysHM.put(key, delDays);
			}
			// A scheme with no delivery days stays inactive and is not recorded in
			// activeDeliverySchemeHM, so a missing key there means the scheme had no days at all.
			Boolean active = false;
			if (delDays != null && !delDays.isEmpty()) {
				active = delDays.stream().anyMatch(day -> day.isActiveCustomerDeliveryDay());
				activeDeliverySchemeHM.put(key, active);
			}
			sdl.getDeliveryScheme().setActive(active);
			sdl.getDeliveryScheme().setAllDays(delDays);
		}
	}

	private void loadPLPDExtraInfo(boolean line, ResultSet rs, ProductListPerDistributionPoint plpdp,
			StandardDelivery sd, HashMap<Long, ArrayList<Day>> sdlDeliveryDaysHM,
			HashMap<Long, ArrayList<Day>> plpdDeliveryDaysHM, int index) throws SQLException, ServerArchipelException {
		// Only a load by product list per customer, the line case, fills the distribution point,
		// and it caches department delivery days by department ID.
		if (line) {
			plpdp.setDistributionPoint(new DistributionPoint(rs.getLong(index)));
			pdDistributionPoint.loadRelatedInfo(plpdp.getDistributionPoint());
			Long key = plpdp.getDistributionPoint().getDepartment().getID();
			ArrayList<Day> delDaysPLPD = plpdDeliveryDaysHM.get(key);
			if (delDaysPLPD == null) {
				delDaysPLPD = pdDepartment
						.loadDeliveryDays(plpdp.getDistributionPoint().getDepartment().getID());
				plpdDeliveryDaysHM.put(key, delDaysPLPD);
			}
			plpdp.getDistributionPoint().getDepartment().setAllDeliveryDays(delDaysPLPD);
			sd.setDistributionPoint(plpdp.getDistributionPoint());
		}
	}

	private ProductListPerDistributionPoint createPLPD(ResultSet rs, Language lang, long newPLPDpID, int index)
			throws SQLException {
		ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(newPLPDpID);
		plpdp.setCountSequence(rs.getShort(index++));
		plpdp.setHolydayUsageFactor(rs.getInt(index++));
		plpdp.setOrderingMethod(rs.getByte(index++));
		plpdp.setProduct(new Product(rs.getLong(index++)));
		plpdp.getProduct().setCode(rs.getString(index++));
		plpdp.getProduct().addDescription(new DescriptionObject('X', lang, rs.getString(index++)));
		plpdp.getProduct().setPackingSequence(rs.getInt(index++));
		plpdp.getProduct().setPackingAmount(rs.getShort(index++));
		plpdp.getProduct().setOccupancyRelated("Y".equals(rs.getString(index++)));
		plpdp.getProduct().setPack("Y".equals(rs.getString(index++)));
		plpdp.getProduct().setUniquePoolItem("Y".equals(rs.getString(index++)));
		plpdp.getProduct().setProductGroup(new ProductGroup(rs.getLong(index++)));
		plpdp.getProduct().setPackType(rs.getInt(index++));
		// A null means neither the product group's packing department nor a default department
		// exists for the plant, and the product group then keeps no plant department.
		long pdID = rs.getLong(index++);
		if (!rs.wasNull()) {
			plpdp.getProduct().getProductGroup().setPlantDepartment(new PlantDepartment(pdID));
		}
		plpdp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
		plpdp.getSizeDefinition().setCode(rs.getString(index++));
		plpdp.getSizeDefinition().addDescription(new DescriptionObject('X', lang, rs.getString(index++)));
		plpdp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
		plpdp.getFinishingMethod().setCode(rs.getString(index++));
		plpdp.getFinishingMethod().addDescription(new DescriptionObject('X', lang, rs.getString(index++)));
		// The size definition code, the size description, the finishing method and its code and
		// description follow in fixed order, ending on the rental quantity; index is not advanced
		// past that last column.
		plpdp.setRentalQuantity(rs.getInt(index));
		return plpdp;
	}

	private void loadPLPCInfoForSDL(boolean loadAditional, boolean loadPLPC, ResultSet rs,
			boolean isFreeOfChargeInCplPerDate, StandardDeliveryLine sdl, int index) throws SQLException, ServerArchipelException {
		// These columns exist only when the PLPC columns were added to the select, which is when
		// isLoadPLPC is false. The first increment skips the column just before BM4ALLOWSALES.
		if (!loadPLPC && sdl.getProductListPerCustomer() != null) {
			index++;
			sdl.getProductListPerCustomer().setAllowSales(rs.getInt(index++));
			sdl.getProductListPerCustomer().setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
			sdl.getProductListPerCustomer().getSizeDefinition().setCode(rs.getString(index++));
			sdl.getProductListPerCustomer().setBillingMethod(rs.getInt(index++));
			sdl.getProductListPerCustomer().setChangesPerWeek(rs.getBoolean(index++));
			// Mirrors the condition under which sqlInvoiceFrequencyForPLPC adds its column, so the
			// invoice frequency is read only when it was selected.
			if (!loadAditional || !isFreeOfChargeInCplPerDate) {
				sdl.setInvFreqNo(rs.getInt(index));
			}
		}
		// When PLPC info is not part of the select, it is loaded separately through the product
		// list per customer instead.
		if (loadPLPC) {
			pdProductListPerCustomer.loadInfo(sdl.getProductListPerCustomer());
		}
	}

	/**
	 * This builds the same filter as getSqlWhereForLoadAll without the customer activity checks,
	 * but also requires a size definition row to exist.
	 */
	private String getSDLSelectIn(boolean line, Date date) {
		return " select SDL.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, PRODUCT PROD, SIZEDEFINITION SDEF, FINISHINGMETHOD FINMET "
				+ "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "and PLPDP.PRODUCT_ID = PROD.PRODUCT_ID "
				+ "and PLPDP.SIZEDEFINITION_ID = SDEF.SIZEDEFINITION_ID "
				+ "and PLPDP.FINISHINGMETHOD_ID = FINMET.FINISHINGMETHOD_ID "
				+ (!line ? "and SDL.STANDARDDELIVERY_ID = ? " : "and SDL.PRODUCTLISTPERCUSTOMER_ID = ? ")
				+ (date != null
						? "and SDL.DATEACTIVE <= ? " + "and SDL.DATEINACTIVE >= ? "
								+ "and SDL.PRODUCTLISTPERCUSTOMER_ID is NOT NULL  "
						: "");
	}

}
