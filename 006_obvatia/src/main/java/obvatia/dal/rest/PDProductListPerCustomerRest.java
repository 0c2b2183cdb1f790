/*
 * Reads one customer's product list entries page by page for a REST response, filling each result
 * row's DTO with flags, codes, dates, discounts and the latest rent, wash, sales and replacement
 * prices. getProductListPerCustomer runs one large joined query and walks its rows in
 * timestamp-then-id order. For every row it calls the four price lookups, which run their own
 * one-row queries on the same connection from Transaction.getConnection while the main result set
 * is still open. Paging uses a keyset: the caller passes the last timestamp and id it saw, and the
 * returned list carries the id and timestamp to pass on the next call.
 */
package obvatia.dal.rest;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.gateway.dtos.MatColorTypeDTO;
import obvatia.rest.gateway.dtos.PaginableList;
import obvatia.rest.gateway.dtos.PaginationRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductDeliveryDayTypeDTO;
import obvatia.rest.gateway.dtos.ProductListPerCustomerRequestParamDTO;
import obvatia.rest.gateway.dtos.ProductListPerCustomerResponseDTO;
import obvatia.rest.gateway.dtos.RentDiscountTypeDTO;
import obvatia.rest.gateway.dtos.RentPriceTypeDTO;
import obvatia.rest.gateway.dtos.ReplacementPriceTypeDTO;
import obvatia.rest.gateway.dtos.SalesPriceTypeDTO;
import obvatia.rest.gateway.dtos.WashDiscountTypeDTO;
import obvatia.rest.gateway.dtos.WashPriceTypeDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Extends PersistenceDelegate so that getSession() supplies the current language, which the
 * description sub-selects of the main query take as parameters.
 */
@Repository
public class PDProductListPerCustomerRest extends PersistenceDelegate<ProductListPerCustomer>
{
	@Override
	public ArrayList<ProductListPerCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		return null;
	}

	@Override
	public long create(PreparedStatement stmt, ProductListPerCustomer obj, long sysUserID) throws Exception
	{
		return 0;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductListPerCustomer obj) throws Exception
	{

	}

	@Override
	public void store(PreparedStatement stmt, ProductListPerCustomer obj, long sysUserID) throws Exception
	{

	}

	//@formatter:off
	public PaginableList<ProductListPerCustomerResponseDTO> getProductListPerCustomer(ProductListPerCustomerRequestParamDTO productListPerCustomerRequestParamDTO, PaginationRequestParamDTO paginationInfo) throws ServerArchipelException
	{
		// The same connection also serves the four price lookups called inside the loop. The
		// finally block closes only the result set and statement, never this connection.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductListPerCustomerResponseDTO> plpcList = new ArrayList<>();
		// Holds the id of the last row read, both to see when a new entry begins and as the next
		// cursor. Starting at 0 makes the first row count as a new entry whenever its id is
		// nonzero.
		long plpcID = 0;
		// These three ids, read from columns 3 to 5, are never put on the DTO; they only key the
		// replacement and sales price lookups.
		long customerID = 0;
		long productID = 0;
		long sizeDefinitionID = 0;
		// Timestamp of the last row read, kept as LocalDateTime text for the returned cursor; it
		// stays null when the query gives no row.
		String timestamp = null;
		boolean hasNextPage = false;

		try
		{
			// The order of the select list fixes the column index each read in the loop uses, so a
			// new column must be read at the matching position. Entries are filtered by customer
			// number, optionally by type of merchandise, and optionally by being active today:
			// DATEACTIVE is inclusive and DATEINACTIVE exclusive, and a null DATEINACTIVE fails
			// that test under SQL comparison rules. The last two conditions with the order by form
			// a keyset: only rows strictly after the pair (last timestamp, cursor) come back, and
			// equal timestamps are ordered by id, so no row is skipped or repeated.
			String sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" +
								"       PLPC.TIMESTAMP,\r\n" +
								"       PLPC.CUSTOMER_ID,\r\n" +
								"       PLPC.PRODUCT_ID,\r\n" +
								"       PLPC.SIZEDEFINITION_ID,\r\n" +
								"       PLPC.AUTOREPLAFTERLIFETIME,\r\n" +
								"       PLPC.AUTOREPLACEMENTDIFFERENCE,\r\n" +
								"       PLPC.AUTOMATICSALES,\r\n" +
								"       PLPC.BILLINGMETHOD,\r\n" +
								"       PLPC.BUDGETRELEVANT,\r\n" +
								"       PLPC.CHANGESPERWEEK,\r\n" +
								"       PLPC.CHARGEOVERUSE,\r\n" +
								"       PLPC.CHARGERENTINACTIVESEASON,\r\n" +
								"       PLPC.CHARGERESVALUENEWONLY,\r\n" +
								"       PLPC.CHARGEWASHESONLYFORCOG,\r\n" +
								"       PLPC.CHARGEWASHESPACK,\r\n" +
								"       PLPC.CLEANCOUNT,\r\n" +
								"       PLPC.CODEUNIQUELY,\r\n" +
								"       PLPC.CUSTOMBUNDLESIZE,\r\n" +
								"       PLPC.CUSTOMCODE,\r\n" +
								"       PLPC.CUSTOMDESCRIPTION,\r\n" +
								"       PLPC.CUSTOMERRELATED,\r\n" +
								"       DS.CODE,\r\n" + //deeDeliveryScheme
								"       PLPC.DATEACTIVE,\r\n" +
								"       PLPC.DATEINACTIVE,\r\n" +
								"       PLPC.DELAYEDEVENEXCHANGE,\r\n" +
								"       PLPC.DELIVERREPLACEMENTQTY,\r\n" +
								"       PLPC.DEPOSITSTOCKALLOWED,\r\n" +
								"       PLPC.DEPOSITSTOCKCHARGEPERCENTAGE,\r\n" +
								"       PLPC.DEPOSITSTOCKLOCATION,\r\n" +
								"       PLPC.EANNUMBER,\r\n" +
								"       ET.CODE,\r\n" + //emblemTemplate
								"       FC.FINISHINGCODE,\r\n" +
								"       FM.CODE,\r\n" + //finishingMethodCode
								"       (select FMD.DESCRIPTION\r\n" + //finishingMethodDesc
								"          from FINISHINGMETHOD_DESC FMD\r\n" +
								"         where FMD.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\r\n" +
								"           and FMD.LANGUAGE_ID = ?)," +
								"        PLPC.FREEQTYFREQUENCY,\r\n" +
								"       (select C.CODE\r\n" + //gainCompetitor
								"          from COMPETITOR C\r\n" +
								"         where PLPC.GAINCOMPETITOR_ID = C.COMPETITOR_ID),\r\n" +
								"       (select RC.CODE\r\n" + //gainReason
								"          from REASONCODE RC\r\n" +
								"         where PLPC.GAINREASON_ID = RC.REASONCODE_ID),\r\n" +
								"       PLPC.IMAGECARE,\r\n" +
								"       CICP.PRICE,\r\n" + //imageCarePrice
								"       PLPC.INVWASHBASEDONSOIL,\r\n" +
								"       PLPC.INVENTORYBILLINGTYPE,\r\n" +
								"       PLPC.INVOICEFREQRELATEDRENTPRICE,\r\n" +
								"       PLPC.LOCATION,\r\n" +
								"       (select C.CODE\r\n" + //lossCompetitor
								"          from COMPETITOR C\r\n" +
								"         where PLPC.LOSTCOMPETITOR_ID = C.COMPETITOR_ID),\r\n" +
								"       (select RC.CODE\r\n" + //lossReason
								"          from REASONCODE RC\r\n" +
								"         where PLPC.LOSTREASON_ID = RC.REASONCODE_ID),\r\n" +
								"       MOI.ACTUALLENGTH,\r\n" + //matActualLength
								"       MOI.ACTUALWIDTH,\r\n" + //matActualWidth
								"       MOI.BACKING,\r\n" + //matBacking
								"       MOI.BORDERMATERIAL,\r\n" + //matBorderMaterial
								"       MOI.BORDERWIDTH,\r\n" + //matBorderWidth
								"       MOI.COLORPALETTEBACKGROUND,\r\n" + //matColorPaletteBackground
								"       MOI.COLORPALETTELOGO,\r\n" + //matColorPaletteLogo
								"       (select CO.CODE from COLOR CO where MC.COLOR_ID = CO.COLOR_ID),\r\n" + //colorCode
								"       (select MCO.MATCOLORTYPE\r\n" + //matColorType
								"          from MATCOLOR MCO\r\n" +
								"         where MC.MATCOLOR_ID = MCO.MATCOLOR_ID),\r\n" +
								"       MC.SEQUENCENUMBER,\r\n" + //sequenceNumber
								"       MOI.CUSTOMIZATIONREASON,\r\n" + //matCustomizationReason
								"       MOI.DIRECTION,\r\n" + //matDirection
								"       (select QG.CODE\r\n" + //matGradeCode
								"          from QUALITYGRADE QG\r\n" +
								"         where QG.QUALITYGRADE_ID = MOI.QUALITYGRADE_ID),\r\n" +
								"       MOI.LOGOFILEPATHORIGINAL,\r\n" + //matLogoFilePathOriginal
								"       MOI.LOGOFILEPATHPRODUCTION,\r\n" + //matLogoFilePathProduction
								"       MOI.MATORDERINGINFOTYPE,\r\n" + //matOrderingInfoType
								"       MOI.SHAPE,\r\n" + //matShape
								"       (select S.SUPPLIERNUMBER\r\n" + //matSupplierNumber
								"          from SUPPLIER S\r\n" +
								"         where S.SUPPLIER_ID = MOI.SUPPLIER_ID),\r\n" +
								"       MOI.THICKNESS,\r\n" + //matThickness
								"       PLPC.MAXWASHES,\r\n" +
								"       PLPC.MINIMUMTURNAROUND,\r\n" +
								"       PLPC.MINIMUMFREQUENCY,\r\n" +
								"       PLPC.MINIMUMQUANTITY,\r\n" +
								"       PLPC.NUMBERWASHESSPECIALTREATMENT,\r\n" +
								"       PLPC.ONSITEINVENTORYCOUNT,\r\n" +
								"       PLPC.PERCENTAGEAFTERDEPRECIATION,\r\n" +
								"       PLPC.PRICEUSAGE,\r\n" +
								"       P.CODE,\r\n" + //productCode
								"\t\t\t\t(select PD.DESCRIPTION\r\n" + //productDesc
								"          from PRODUCT_DESC PD\r\n" +
								"         where PD.PRODUCT_ID = P.PRODUCT_ID\r\n" +
								"           and PD.LANGUAGE_ID = ?),\r\n" +
								"       PDD.DAY_ID,\r\n" + //dayNumber
								"       PDD.DELIVERYTYPE,\r\n" + //deliveryType
								"       PLPC.QTYFREEOFCHARGE,\r\n" +
								"       PLPC.REMARK,\r\n" +
								"       CRD.DISCOUNT,\r\n" + //rentDiscount
								"       CRD.STARTDATE,\r\n" + //rentDiscountStartDate
								"       PLPC.RENTPRICEPERFREQUENCY,\r\n" +
								"       RVS.CODE,\r\n" + //residualValueScheme
								"       PLPC.RETURNSTOCKALLOWED,\r\n" +
								"       PLPC.SRCCHARGERENT,\r\n" +
								"       PLPC.SRCFREQUENCY,\r\n" +
								"       PLPC.SRCMETHOD,\r\n" +
								"       PLPC.SRCPERCENTAGEINVENTORY,\r\n" +
								"       PLPC.SRCPERCENTAGESOILCOUNT,\r\n" +
								"       PLPC.SRCQUANTITY,\r\n" +
								"       E.EMPLOYEENUMBER,\r\n" + //salesEmployeeNumber
								"       ST.CODE,\r\n" + //seasonTypeCode
								"       PLPC.SEASONALRENT,\r\n" +
								"       SD.CODE,\r\n" + //sizeDefinitionCode
								"       (select SDD.DESCRIPTION\r\n" + //sizeDefinitionDesc
								"          from SIZEDEFINITION_DESC SDD\r\n" +
								"         where SDD.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" +
								"           and SDD.LANGUAGE_ID = ?),\r\n" +
								"       PLPC.SOILCOUNTMETHOD,\r\n" +
								"       PLPC.SOILWEIGHT,\r\n" +
								"       PLPC.SPECIFICPUTUPTYPE,\r\n" +
								"       PLPC.STRAIGHTEVENEXCHANGE,\r\n" +
								"       CWD.DISCOUNT,\r\n" + //washDiscount
								"       CWD.STARTDATE,\r\n" + //washDiscountStartDate
								"       WP.CODE,\r\n" + //washingProcessCode
								"       PLPC.WEARERGARMENTSBUDGETVALUE,\r\n" +
								"       BM6.WEEKLYUSAGE,\r\n" + //weeklyUsage
								"       P.TYPEOFMERCHANDISE\r\n" + //typeOfMerchandise
								"  from PRODUCTLISTPERCUSTOMER PLPC\r\n" +
								"  left outer join CUSTOMER C\r\n" +
								"    on (PLPC.CUSTOMER_ID = C.CUSTOMER_ID)\r\n" +
								"  left outer join DELIVERYSCHEME DS\r\n" +
								"    on (PLPC.DEEDELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID)\r\n" +
								"  left outer join EMBLEMTEMPLATE ET\r\n" +
								"    on (PLPC.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID)\r\n" +
								"  left outer join FINISHINGCODE FC\r\n" +
								"    on (PLPC.FINISHINGCODE_ID = FC.FINISHINGCODE_ID)\r\n" +
								"  left outer join FINISHINGMETHOD FM\r\n" +
								"    on (PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID)\r\n" +
								"  left outer join MATORDERINGINFO MOI\r\n" +
								"    on (PLPC.PRODUCTLISTPERCUSTOMER_ID = MOI.PRODUCTLISTPERCUSTOMER_ID)\r\n" +
								"  left outer join MATCOLOR MC\r\n" +
								"    on (PLPC.PRODUCTLISTPERCUSTOMER_ID = MC.PRODUCTLISTPERCUSTOMER_ID)\r\n" +
								"  left outer join PRODUCT P\r\n" +
								"    on (PLPC.PRODUCT_ID = P.PRODUCT_ID)\r\n" +
								"  left outer join SIZEDEFINITION SD\r\n" +
								"    on (PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID)\r\n" +
								"  left outer join PRODUCTDELIVERYDAY PDD\r\n" +
								"    on (PLPC.PRODUCTLISTPERCUSTOMER_ID = PDD.PRODUCTLISTPERCUSTOMER_ID)\r\n" +
								"  left outer join CUSTOMERRENTDISCOUNT CRD\r\n" +
								"    on (PLPC.PRODUCTLISTPERCUSTOMER_ID = CRD.PRODUCTLISTPERCUSTOMER_ID)\r\n" +
								"  left outer join RESIDUALVALUESCHEME RVS\r\n" +
								"    on (PLPC.RESIDUALVALUESCHEME_ID = RVS.RESIDUALVALUESCHEME_ID)\r\n" +
								"  left outer join EMPLOYEE E\r\n" +
								"    on (PLPC.SALESEMPLOYEE_ID = E.EMPLOYEE_ID)\r\n" +
								"  left outer join SEASONTYPE ST\r\n" +
								"    on (PLPC.SEASONTYPE_ID = ST.SEASONTYPE_ID)\r\n" +
								"  left outer join CUSTOMERWASHDISCOUNT CWD\r\n" +
								"    on (CWD.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID)\r\n" +
								"  left outer join WASHINGPROCESS WP\r\n" +
								"    on (PLPC.WASHINGPROCESS_ID = WP.WASHINGPROCESS_ID)\r\n" +
								"  left outer join PLPCBM6 BM6\r\n" +
								"    on (PLPC.PRODUCTLISTPERCUSTOMER_ID = BM6.PRODUCTLISTPERCUSTOMER_ID)\r\n" +
								"  left outer join CUSTOMERIMAGECAREPRICE CICP\r\n" +
								"    on (CICP.PRODUCT_ID = PLPC.PRODUCT_ID and\r\n" +
								"       CICP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID and\r\n" +
								"       CICP.CUSTOMER_ID = PLPC.CUSTOMER_ID)\r\n" +
								" where C.CUSTOMERNUMBER = ?\r\n" +
								(productListPerCustomerRequestParamDTO.getTypeOfMerchandise() != null ? "   and P.TYPEOFMERCHANDISE = ?\r\n" : "") +
								(productListPerCustomerRequestParamDTO.isActiveOnly() ? "   and PLPC.DATEACTIVE <= ?\r\n   and PLPC.DATEINACTIVE > ?\r\n" : "") +
								"   and (PLPC.TIMESTAMP > ? or\r\n" +
								"       (PLPC.TIMESTAMP = ? and PLPC.PRODUCTLISTPERCUSTOMER_ID > ?))\r\n" +
								" order by PLPC.TIMESTAMP, PLPC.PRODUCTLISTPERCUSTOMER_ID asc";
			
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound by a running index in text order, so each if below must test
			// the same condition that added its clause to the string. With both optional filters
			// on there are 10 placeholders; with neither there are 7.
			int index = 1;
			// The three language ids feed the finishing method, product and size definition
			// description sub-selects, which come in that order in the select list.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// The customer number is matched against CUSTOMER through its left outer join, so
			// entries without a matching customer row never come back.
			stmt.setLong(index++, productListPerCustomerRequestParamDTO.getCustomerNumber());
			if (productListPerCustomerRequestParamDTO.getTypeOfMerchandise() != null)
			{
				stmt.setInt(index++, productListPerCustomerRequestParamDTO.getTypeOfMerchandise());
			}
			if (productListPerCustomerRequestParamDTO.isActiveOnly())
			{
				// Both bind today's server date, one for DATEACTIVE <= ? and one for DATEINACTIVE
				// > ?. An entry that becomes active today is included; one that becomes inactive
				// today is not.
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			}
			// The last timestamp is bound twice, once for the strictly-later test and once for the
			// equal-timestamp test, and the cursor id breaks the tie. Example: timestamp T with
			// cursor 42 returns rows after T, plus rows at T whose id is above 42.
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setTimestamp(index++, paginationInfo.getLastTimestamp());
			stmt.setLong(index++, paginationInfo.getCursor());

			rs = stmt.executeQuery();

			// An entry gives a row for each of its mat colors, delivery days and discounts. These
			// rows follow each other and all go on one page, as the next page starts after the
			// entry's id. The page size counts entries, and a row of one entry more only signals
			// that another page exists.
			int entries = 0;
			while (rs.next())
			{
				// The && short-circuits, so the counter rises only on a new id. Example with a
				// page size of 2 and rows with ids 5, 5, 7, 9: id 5 counts 1, its second row is
				// not counted, id 7 counts 2, and id 9 counts 3 and stops the loop. Both rows of 5
				// and the row of 7 are returned.
				if (rs.getLong(1) != plpcID && ++entries > paginationInfo.getNrRecords())
				{
					// The break comes before any field is read, so plpcID and timestamp still
					// belong to the last entry on the page, and the return hands that entry back
					// as the next cursor.
					hasNextPage = true;
					break;
				}
				index = 1;
				// A new DTO is made for each row, not each entry. An entry with several mat colors
				// or delivery days therefore appears as several DTOs that differ in those nested
				// parts, and the list can hold more DTOs than the page size.
				ProductListPerCustomerResponseDTO response = new ProductListPerCustomerResponseDTO();

				plpcID = rs.getLong(index++);
				timestamp = rs.getTimestamp(index++).toLocalDateTime().toString();
				customerID = rs.getLong(index++);
				productID = rs.getLong(index++);
				sizeDefinitionID = rs.getLong(index++);

				response.setProductListPerCustomerID(plpcID);
				// Flag columns become true only for the exact string Y; null or any other value
				// gives false.
				response.setAutoReplAfterLifeTime("Y".equals(rs.getString(index++)));
				response.setAutoReplacementDifference("Y".equals(rs.getString(index++)));
				response.setAutomaticSales("Y".equals(rs.getString(index++)));
				// getInt and getFloat return 0 for SQL NULL, so a missing value and a stored 0
				// look the same on the DTO.
				response.setBillingMethod(rs.getInt(index++));
				response.setBudgetRelevant("Y".equals(rs.getString(index++)));
				response.setChangesPerWeek("Y".equals(rs.getString(index++)));
				response.setChargeOveruse("Y".equals(rs.getString(index++)));
				response.setChargeRentInActiveSeason("Y".equals(rs.getString(index++)));
				response.setChargeResValueNewOnly("Y".equals(rs.getString(index++)));
				response.setChargeWashOnlyForCOG(rs.getInt(index++));
				response.setChargeWashesPack(rs.getInt(index++));
				response.setCleanCount("Y".equals(rs.getString(index++)));
				response.setCodeUniquely("Y".equals(rs.getString(index++)));
				response.setCustomBundleQuantity(rs.getInt(index++));
				response.setCustomCode(rs.getString(index++));
				response.setCustomDescription(rs.getString(index++));
				response.setCustomerRelated("Y".equals(rs.getString(index++)));
				// This and the other code columns come from left outer joins or sub-selects and
				// are null when the referenced row is missing.
				response.setDeeDeliverySchemeCode(rs.getString(index++));

				// A date stays unset on the DTO when its column is null; otherwise it is converted
				// through ABSDateUtils.fromLocalDateToLong.
				Date startDate = rs.getDate(index++);
				if (startDate != null)
				{
					response.setDateActive(ABSDateUtils.fromLocalDateToLong(startDate.toLocalDate()));
				}

				Date endDate = rs.getDate(index++);
				if (endDate != null)
				{
					response.setDateInactive(ABSDateUtils.fromLocalDateToLong(endDate.toLocalDate()));
				}

				response.setDelayedEvenExchange(rs.getInt(index++));
				response.setDeliverReplacementQty("Y".equals(rs.getString(index++)));
				response.setDepositStockAllowed("Y".equals(rs.getString(index++)));
				response.setDepositStockChargePercentage(rs.getInt(index++));
				response.setDepositStockLocation(rs.getString(index++));
				// Read as a long, so a null EAN arrives as 0.
				response.setEanNumber(rs.getLong(index++));
				response.setEmblemTemplateCode(rs.getString(index++));
				response.setFinishingCode(rs.getString(index++));
				response.setFinishingMethodCode(rs.getString(index++));
				// The description in the session language; null when no description row exists for
				// that language.
				response.setFinishingMethodDesc(rs.getString(index++));
				response.setFreeQtyFrequency(rs.getInt(index++));
				response.setGainCompetitorCode(rs.getString(index++));
				response.setGainReasonCode(rs.getString(index++));
				response.setImageCare(rs.getInt(index++));
				// From CUSTOMERIMAGECAREPRICE, matched on the entry's product, size definition and
				// customer together.
				response.setImageCarePrice(rs.getFloat(index++));
				response.setInvWashOnSoilCount("Y".equals(rs.getString(index++)));
				response.setInventoryBillingType(rs.getInt(index++));
				response.setInvoiceFrequencyRelatedRentPrice("Y".equals(rs.getString(index++)));
				response.setLocation(rs.getString(index++));
				response.setLossCompetitorCode(rs.getString(index++));
				response.setLossReasonCode(rs.getString(index++));
				response.setMatActualLength(rs.getInt(index++));
				response.setMatActualWidth(rs.getInt(index++));
				response.setMatBacking(rs.getInt(index++));
				response.setMatBorderMaterial(rs.getString(index++));
				response.setMatBorderWidth(rs.getInt(index++));
				response.setMatColorPaletteBackground(rs.getString(index++));
				response.setMatColorPaletteLogo(rs.getString(index++));
				
				// Color code, color type and sequence number come from the single MATCOLOR row
				// joined to this result row. The entry's other colors arrive on their own rows.
				MatColorTypeDTO matColorType = new MatColorTypeDTO();
				matColorType.setColorCode(rs.getString(index++));
				matColorType.setMatColor(rs.getInt(index++));
				matColorType.setSequenceNumber(rs.getInt(index++));
				response.setMatColorType(matColorType);
				
				response.setMatCustomizationReason(rs.getInt(index++));
				response.setMatDirection(rs.getInt(index++));
				response.setMatGradeCode(rs.getString(index++));
				response.setMatLogoFilePathOriginal(rs.getString(index++));
				response.setMatLogoFilePathProduction(rs.getString(index++));
				response.setMatOrderingInfoType(rs.getInt(index++));
				response.setMatShape(rs.getInt(index++));
				// Supplier number from a sub-select; it reads 0 when the mat ordering info has no
				// supplier.
				response.setMatSupplierNumber(rs.getLong(index++));
				response.setMatThickness(rs.getInt(index++));
				response.setMaxWashes(rs.getInt(index++));
				response.setMinTurnAround(rs.getInt(index++));
				response.setMinimumFrequency(rs.getInt(index++));
				response.setMinimumQuantity(rs.getInt(index++));
				response.setNumberWashesSpecialTreatment(rs.getInt(index++));
				response.setOnSiteInventoryCount("Y".equals(rs.getString(index++)));
				response.setPercAfterDepreciation(rs.getInt(index++));
				response.setPriceUsage(rs.getInt(index++));
				response.setProductCode(rs.getString(index++));
				response.setProductDesc(rs.getString(index++));
				
				// Day and delivery type come from the one PRODUCTDELIVERYDAY row on this result
				// row, in the same way as the mat color.
				ProductDeliveryDayTypeDTO productDeliveryDayType = new ProductDeliveryDayTypeDTO();
				productDeliveryDayType.setDayNumber(rs.getInt(index++));
				productDeliveryDayType.setDeliveryType(rs.getString(index++));
				response.setProductDeliveryDayType(productDeliveryDayType);
				
				response.setQtyFreeOfCharge(rs.getInt(index++));
				response.setRemark(rs.getString(index++));
				
				// Discount and start date come from the CUSTOMERRENTDISCOUNT row joined here, not
				// from a newest-first pick; each discount row of an entry gives its own result
				// row.
				RentDiscountTypeDTO rentDiscountType = new RentDiscountTypeDTO();
				rentDiscountType.setRentDiscount(rs.getFloat(index++));
				Date rentDiscountStartDate = rs.getDate(index++);
				if (rentDiscountStartDate != null)
				{
					rentDiscountType.setStartDate(ABSDateUtils.fromLocalDateToLong(rentDiscountStartDate.toLocalDate()));
				}
				response.setRentDiscountType(rentDiscountType);
				
				response.setRentPricePerFrequency("Y".equals(rs.getString(index++)));
				
				// The price lookups read no column, so index is not advanced around them. Each
				// lookup runs its own query for every result row, including the extra rows of the
				// same entry, and returns null when it finds no price row.
				RentPriceTypeDTO rentPriceType = getRentPriceType(plpcID);
				response.setRentPriceType(rentPriceType);
				
				// Keyed on product, customer and size definition rather than on the entry id, so
				// entries that share those three ids get the same replacement price.
				ReplacementPriceTypeDTO replacementPriceType = getReplacementPriceType(productID, customerID, sizeDefinitionID);
				response.setReplacementPriceType(replacementPriceType);
				
				response.setResidualValueSchemeCode(rs.getString(index++));
				response.setReturnStockAllowed("Y".equals(rs.getString(index++)));
				response.setSrcChargeRent(rs.getInt(index++));
				response.setSrcFrequency(rs.getInt(index++));
				response.setSrcMethod(rs.getInt(index++));
				response.setSrcPercInventory(rs.getFloat(index++));
				response.setSrcPercSoilCount(rs.getFloat(index++));
				response.setSrcQuantity(rs.getInt(index++));
				response.setSalesEmployeeNumber(rs.getLong(index++));
				
				// Keyed the same way as the replacement price, on product, customer and size
				// definition.
				SalesPriceTypeDTO salesPriceType = getSalesPriceType(productID, customerID, sizeDefinitionID);
				response.setSalesPriceType(salesPriceType);
				
				response.setSeasonTypeCode(rs.getString(index++));
				response.setSeasonalRent(rs.getInt(index++));
				response.setSizeDefinitionCode(rs.getString(index++));
				response.setSizeDefinitionDesc(rs.getString(index++));
				response.setSoilCountMethod(rs.getInt(index++));
				response.setSoilWeight(rs.getFloat(index++));
				response.setSpecificPutUpType(rs.getInt(index++));
				response.setStraightEvenExchange("Y".equals(rs.getString(index++)));
				
				// Taken from the CUSTOMERWASHDISCOUNT row joined to this result row, like the rent
				// discount above.
				WashDiscountTypeDTO washDiscountType = new WashDiscountTypeDTO();
				washDiscountType.setWashDiscount(rs.getFloat(index++));
				Date washDiscountStartDate = rs.getDate(index++);
				if (washDiscountStartDate != null)
				{
					washDiscountType.setStartDate(ABSDateUtils.fromLocalDateToLong(washDiscountStartDate.toLocalDate()));
				}
				
				response.setWashDiscountType(washDiscountType);
				
				// Keyed on the entry id, like the rent price.
				WashPriceTypeDTO washPriceType = getWashPriceType(plpcID);
				response.setWashPriceType(washPriceType);
				
				response.setWashingProcessCode(rs.getString(index++));
				response.setWearerGarmentsBudgetValue(rs.getInt(index++));
				response.setWeeklyUsage(rs.getInt(index++));
				// This is the last column, so it is read without advancing index.
				response.setTypeOfMerchandise(rs.getInt(index));
				
				plpcList.add(response);
			}
		}
		catch (Exception e)
		{
			// Errors go to the handler, as in the price lookups below.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closes this method's result set and statement only; the connection is left open.
			DbUtils.close(rs, stmt);
		}

		// The next cursor is the id of the last entry on the page only when another page exists,
		// and 0 otherwise. Continuing the example above, the cursor is 7, paired with the
		// timestamp of id 7. For an empty result the timestamp is null.
		return new PaginableList<ProductListPerCustomerResponseDTO>(plpcList, hasNextPage ? plpcID : 0, timestamp);
	}
	
	/**
	 * Returns the CUSTOMERREPLACEMENTPRICE row with the latest start date for the product,
	 * customer and size definition, or null when none matches. The query applies no date bound, so
	 * a price starting after today wins over the current one.
	 */
	public ReplacementPriceTypeDTO getReplacementPriceType(long productID, long customerID, long sizeDefinitionID) throws ServerArchipelException
	{
		ReplacementPriceTypeDTO replacementPriceType = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			// With fetch first 1 rows only, just the newest row comes back; when two rows share a
			// start date, the database picks which one.
			String sqlStatement = "select CREP.PRICE, CREP.STARTDATE\r\n" +
								"  from CUSTOMERREPLACEMENTPRICE CREP\r\n" +
								" where CREP.PRODUCT_ID = ?\r\n" +
								"   and CREP.CUSTOMER_ID = ?\r\n" +
								"   and CREP.SIZEDEFINITION_ID = ?\r\n" +
								" order by CREP.STARTDATE desc\r\n" +
								" fetch first 1 rows only";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, productID);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, sizeDefinitionID);

			rs = stmt.executeQuery();

			if (rs.next())
			{
				index = 1;
				replacementPriceType = new ReplacementPriceTypeDTO();
				
				replacementPriceType.setReplacementPrice(rs.getFloat(index++));
				
				Date replacementPriceStartDate = rs.getDate(index++);
				if (replacementPriceStartDate != null)
				{
					replacementPriceType.setStartDate(ABSDateUtils.fromLocalDateToLong(replacementPriceStartDate.toLocalDate()));
				}
			}
		}
		catch (Exception e)
		{
			// If the handler returns instead of throwing, the value built so far is returned. That
			// is null, or a DTO with its price set but no start date if the failure came after the
			// price read.
			ExceptionHandlerServer.handle(e);
			return replacementPriceType;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return replacementPriceType;
	}
	
	/**
	 * Returns the newest CUSTOMERRENTPRICE row for the entry id, with changes per week, invoice
	 * frequency number, price, type of rent and start date. It returns null when the entry has no
	 * rent price; no date bound is applied.
	 */
	public RentPriceTypeDTO getRentPriceType(long plpcID) throws ServerArchipelException
	{
		RentPriceTypeDTO rentPriceType = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "select CRP.CHANGESPERWEEK,\r\n" +
								"       CRP.INVOICEFREQUENCYNUMBER,\r\n" +
								"       CRP.PRICE,\r\n" +
								"       CRP.TYPEOFRENT,\r\n" +
								"       CRP.STARTDATE\r\n" +
								"  from CUSTOMERRENTPRICE CRP\r\n" +
								" where CRP.PRODUCTLISTPERCUSTOMER_ID = ?\r\n" +
								" order by CRP.STARTDATE desc\r\n" +
								" fetch first 1 rows only";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpcID);

			rs = stmt.executeQuery();

			if (rs.next())
			{
				index = 1;
				rentPriceType = new RentPriceTypeDTO();
			
				rentPriceType.setChangesPerWeek(rs.getInt(index++));
				rentPriceType.setInvoiceFrequencyNumber(rs.getInt(index++));
				rentPriceType.setRentPrice(rs.getFloat(index++));
				rentPriceType.setTypeOfRent(rs.getInt(index++));
				
				Date rentPriceStartDate = rs.getDate(index++);
				if (rentPriceStartDate != null)
				{
					rentPriceType.setStartDate(ABSDateUtils.fromLocalDateToLong(rentPriceStartDate.toLocalDate()));
				}
			}
		}
		catch (Exception e)
		{
			// As in the replacement lookup, a handler that returns leaves null or a partly filled
			// DTO as the result.
			ExceptionHandlerServer.handle(e);
			return rentPriceType;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return rentPriceType;
	}
	
	/**
	 * Returns the newest CUSTOMERSALESPRICE row for the product, customer and size definition, or
	 * null when none exists. It follows the same newest-start-date rule with no date bound.
	 */
	public SalesPriceTypeDTO getSalesPriceType(long productID, long customerID, long sizeDefinitionID) throws ServerArchipelException
	{
		SalesPriceTypeDTO salesPriceType = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "select CSP.PRICE, CSP.STARTDATE\r\n" +
								"  from CUSTOMERSALESPRICE CSP\r\n" +
								" where CSP.PRODUCT_ID = ?\r\n" +
								"   and CSP.CUSTOMER_ID = ?\r\n" +
								"   and CSP.SIZEDEFINITION_ID = ?\r\n" +
								" order by CSP.STARTDATE desc\r\n" +
								" fetch first 1 rows only";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, productID);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, sizeDefinitionID);

			rs = stmt.executeQuery();

			if (rs.next())
			{
				index = 1;
				salesPriceType = new SalesPriceTypeDTO();
				
				salesPriceType.setSalesPrice(rs.getFloat(index++));
				
				Date salesPriceStartDate = rs.getDate(index++);
				if (salesPriceStartDate != null)
				{
					salesPriceType.setStartDate(ABSDateUtils.fromLocalDateToLong(salesPriceStartDate.toLocalDate()));
				}
			}
		}
		catch (Exception e)
		{
			// On a handler that returns, the caller gets null or a DTO whose start date is unset.
			ExceptionHandlerServer.handle(e);
			return salesPriceType;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return salesPriceType;
	}
	
	/**
	 * Returns the newest CUSTOMERWASHPRICE row for the entry id, or null when the entry has none.
	 */
	public WashPriceTypeDTO getWashPriceType(long plpcID) throws ServerArchipelException
	{
		WashPriceTypeDTO washPriceType = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			String sqlStatement = "select CWP.PRICETYPE, CWP.PRICE, CWP.STARTDATE\r\n" +
								"  from CUSTOMERWASHPRICE CWP\r\n" +
								" where CWP.PRODUCTLISTPERCUSTOMER_ID = ?\r\n" +
								" order by CWP.STARTDATE desc\r\n" +
								" fetch first 1 rows only";
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpcID);

			rs = stmt.executeQuery();

			if (rs.next())
			{
				index = 1;
				washPriceType = new WashPriceTypeDTO();
				
				// The PRICETYPE column is stored as the DTO's type of wash.
				washPriceType.setTypeOfWash(rs.getInt(index++));
				washPriceType.setWashPrice(rs.getFloat(index++));
				
				Date washPriceStartDate = rs.getDate(index++);
				if (washPriceStartDate != null)
				{
					washPriceType.setStartDate(ABSDateUtils.fromLocalDateToLong(washPriceStartDate.toLocalDate()));
				}
			}
		}
		catch (Exception e)
		{
			// As in the other lookups, a handler that returns leaves null or a partly filled DTO
			// as the result.
			ExceptionHandlerServer.handle(e);
			return washPriceType;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return washPriceType;
	}

	// @formatter:ON
}
