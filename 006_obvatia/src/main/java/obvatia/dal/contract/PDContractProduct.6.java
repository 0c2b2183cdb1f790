package obvatia.dal.contract;
import obvatia.bl.contract.ContractProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.dto.ra.RSContractProdChngDTO;
import obvatia.dto.ra.RSContractProdDelFDTO;
import obvatia.dto.ra.RSContractProdInsPDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractProduct extends PersistenceDelegate<ContractProduct>  {
	
	
	/**
	 * Returns the current regular-rent price and changes per week for each given contract product,
	 * using price rows that start on or before routeDate.
	 */
	public List<RSContractProdChngDTO> getAllRSContractProdChngForRA(List<Long> rsContractProdIDs, Date routeDate) throws ServerArchipelException {
		// With no ids there is nothing to bind to the id condition, so an empty list is returned
		// and no query runs.
		if (rsContractProdIDs == null || rsContractProdIDs.isEmpty()) return new ArrayList<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RSContractProdChngDTO> rsContractProdChngDTOs = new ArrayList<RSContractProdChngDTO>();
		try {
			// RANK() gives rank 1 to every row that shares the latest STARTDATE in a partition.
			// Two price rows starting on the same day therefore both come back, and the caller can
			// get more than one row per product and changes-per-week value. Only rows in a
			// standard size billing group, or with no size billing group, are considered.
			String sqlStatement = "select CONTRACTPRODUCT_ID, CHANGESPERWEEK, PRICE\n" +
					"  from (select CP.CONTRACTPRODUCT_ID,\n" +
					"               GRP.CHANGESPERWEEK,\n" +
					"               GRP.PRICE,\n" +
					"               RANK() OVER(partition by GRP.CHANGESPERWEEK order by GRP.STARTDATE desc) ROWNUMBER\n" +
					"          from CONTRACTPRODUCT CP\n" +
					"          join CONTRACTPRICELIST CPL\n" +
					"            on CP.CONTRACT_ID = CPL.CONTRACT_ID\n" +
					"          join GENERALRENTPRICE GRP\n" +
					"            on CPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n" +
					"          left outer join SIZEBILLINGGROUP SB\n" +
					"            on SB.SIZEBILLINGGROUP_ID = GRP.SIZEBILLINGGROUP_ID\n" +
					"         where CP.PRODUCT_ID = GRP.PRODUCT_ID\n" +
					"           and GRP.TYPEOFRENT = ?\n" +
					"           and GRP.STARTDATE <= ?\n" +
					"           and ((GRP.SIZEBILLINGGROUP_ID is not null and SB.STANDARD = 'Y') or\n" +
					"               GRP.SIZEBILLINGGROUP_ID is null)\n" +
					" \t \t\t\t\tand " +
					prepareConditionsForSqlInSplitted("CP.CONTRACTPRODUCT_ID", rsContractProdIDs.size()) + ") where ROWNUMBER = 1";

			stmt = con.prepareStatement(sqlStatement);

			// Placeholders are bound in the order they appear in the text: type of rent, then the
			// date, then one value per id in the generated id condition.
			int index = 1;

			final int TOR_REGULAR = 2;

			// Picks only GENERALRENTPRICE rows of this type of rent.
			stmt.setInt(index++, TOR_REGULAR);
			stmt.setDate(index++, routeDate);
			// One placeholder was generated per id, so this loop has to bind exactly
			// rsContractProdIDs.size() values in list order.
			for (int i = 0;i < rsContractProdIDs.size(); i++){
				stmt.setLong(index++, rsContractProdIDs.get(i));
			}


			rs = stmt.executeQuery();

			while (rs.next()) {
				// Column positions follow the outer select list: id, changes per week, price.
				index = 1;
				RSContractProdChngDTO rsContractProdChng = new RSContractProdChngDTO();
				rsContractProdChng.setRsContractProdDto_id(rs.getLong(index++));
				rsContractProdChng.setChanges(rs.getInt(index++));
				rsContractProdChng.setRentPrice(rs.getDouble(index++));
				// getDouble returns 0 for SQL NULL. wasNull lets a missing price stay null instead
				// of turning into 0.
				if (rs.wasNull()) rsContractProdChng.setRentPrice(null);

				rsContractProdChngDTOs.add(rsContractProdChng);
			}
		} catch (Exception e) {
			// Any failure, including SQL errors, goes to the server exception handler. Rows read
			// before the failure are still returned unless the handler throws.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes only the result set and statement. The connection belongs to the surrounding
			// transaction and stays open.
			DbUtils.close(rs, stmt);
		}
		return rsContractProdChngDTOs;
	}

	/**
	 * Same lookup as the changes-per-week query, for the frequency-change type of rent. Price rows
	 * must also match the product's size and finishing method. Ranking is done per delivery
	 * frequency and contract product, so each product keeps its own latest price for each
	 * frequency.
	 */
	public List<RSContractProdDelFDTO> getAllRSContractProdDelForRA(List<Long> rsContractProdIDs, Date routeDate) throws ServerArchipelException {
		// With no ids there is nothing to bind to the id condition, so an empty list is returned
		// and no query runs.
		if (rsContractProdIDs == null || rsContractProdIDs.isEmpty()) return new ArrayList<>();

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RSContractProdDelFDTO> rsContractProdDelFDTOs = new ArrayList<RSContractProdDelFDTO>();
		try {
			String sqlStatement = "  select CONTRACTPRODUCT_ID, CHANGESPERWEEK, PRICE\n" +
					"   from (select CP.CONTRACTPRODUCT_ID,\n" +
					"                GRP.CHANGESPERWEEK,\n" +
					"                GRP.PRICE,\n" +
					"                RANK() OVER(partition by GRP.CHANGESPERWEEK, CP.CONTRACTPRODUCT_ID order by GRP.STARTDATE desc) ROWNUMBER\n" +
					"           from CONTRACTPRODUCT CP\n" +
					"           join CONTRACTPRICELIST CPL\n" +
					"             on CP.CONTRACT_ID = CPL.CONTRACT_ID\n" +
					"           join GENERALRENTPRICE GRP\n" +
					"             on CPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n" +
					"           and GRP.PRODUCT_ID = CP.PRODUCT_ID\n" +
					"           and GRP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
					"           and GRP.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n" +
					"          where CP.PRODUCT_ID = GRP.PRODUCT_ID\n" +
					"            and GRP.TYPEOFRENT = ?\n" +
					"            and GRP.STARTDATE <= ?\n" +
					" \t \t\t\t\t and " +
					prepareConditionsForSqlInSplitted("CP.CONTRACTPRODUCT_ID", rsContractProdIDs.size()) + ")  where ROWNUMBER = 1";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;

			final int TOR_FREQ_CHANGE = 4;

			// Picks only GENERALRENTPRICE rows of this type of rent.
			stmt.setInt(index++, TOR_FREQ_CHANGE);
			stmt.setDate(index++, routeDate);
			// One placeholder was generated per id, so this loop has to bind exactly
			// rsContractProdIDs.size() values in list order.
			for (int i = 0;i < rsContractProdIDs.size(); i++){
				stmt.setLong(index++, rsContractProdIDs.get(i));
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				RSContractProdDelFDTO rsContractProdDel = new RSContractProdDelFDTO();
				rsContractProdDel.setRsContractProdDto_id(rs.getLong(index++));
				// The CHANGESPERWEEK column is read here as the delivery frequency.
				rsContractProdDel.setDeliveryFrequency(rs.getInt(index++));
				rsContractProdDel.setRentPrice(rs.getDouble(index++));
				// getDouble returns 0 for SQL NULL. wasNull keeps a missing price as null.
				if (rs.wasNull()) rsContractProdDel.setRentPrice(null);

				rsContractProdDelFDTOs.add(rsContractProdDel);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rsContractProdDelFDTOs;
	}

	/**
	 * Image care takes priority: when hasImageCare is true, the budget protection flags and the
	 * garment and linen ids are ignored. hasBudgetProtection is not read here.
	 */
	public List<RSContractProdInsPDTO> getRSContractProdInsuranceForImageCareOrBudgetProtection(List<Long> rsContractProdIDs, List<Long> garmentIDs, List<Long> linenIDs, Date routeDate, boolean hasBudgetProtection, boolean hasImageCare, boolean hasBudgetProtectionMLP) throws ServerArchipelException {
		return hasImageCare ? getRSContractProdInsuranceForImageCare(rsContractProdIDs, routeDate) :
				getRSContractProdInsuranceForBudgetProtectionList(garmentIDs, linenIDs, routeDate, hasBudgetProtectionMLP);

	}

	/**
	 * Builds one row per contract product with its billing method and, for each billing attribute
	 * in compliancy group 10, a "customer value/contract value" pair. Only customer product list
	 * entries that are still active today are included.
	 */
	public List<DTOProductCompliancyStatus> getProductBillingCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOProductCompliancyStatus> list = new ArrayList<DTOProductCompliancyStatus>();
		try {
			// Each max(DECODE(...)) keeps the pair for the one attribute whose INTERNALNAME
			// matches and an empty value for every other attribute. Within each group this
			// collapses the attribute rows into one column per attribute. Null inventory billing
			// types and residual value schemes are shown as 0 so the pair stays comparable.
			String sqlStatement =
											getProductCompliancyStatusSelectFields() +
											"\t\t\t\t  CPB.BILLINGMETHOD, \n" +
											"          max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cmbBillingMethod',\n" +
											"                    PLPC.BILLINGMETHOD || '/' || CPB.BILLINGMETHOD, '')) cmbBillingMethod,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'rbChangesPerWeek',\n" +
											"                    PLPC.CHANGESPERWEEK || '/' || CPB.CHANGESPERWEEK,'')) rbChangesPerWeek,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbChargeOveruse1',\n" +
											"                    PLPC.CHARGEOVERUSE || '/' || CPB.CHARGEOVERUSE, '')) cbChargeOveruse1,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbDelFreqRelatedPricing',\n" +
											"                    PLPC.RENTPRICEPERFREQUENCY || '/' || CPB.RENTPRICEPERFREQUENCY, '')) cbDelFreqRelatedPricing,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbChargeWashesOnlyCOG',\n" +
											"                    PLPC.CHARGEWASHESONLYFORCOG || '/' || CPB.CHARGEWASHESONLYFORCOG, '')) cbChargeWashesOnlyCOG,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'btnGroupInvBillingType',\n" +
											"                    PLPC.INVENTORYBILLINGTYPE || '/' || nvl(CPB.INVENTORYBILLINGTYPE, 0), '')) btnGroupInvBillingType,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'rbMinTurnArround',\n" +
											"                    PLPC.MINIMUMTURNAROUND || '/' || CPB.MINIMUMTURNAROUND, '')) rbMinTurnArround,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cmbCalcRentEvery',\n" +
											"                    PLPC.MINIMUMFREQUENCY || '/' || CPB.MINIMUMFREQUENCY, '')) cmbCalcRentEvery,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbChargeLossForPool',\n" +
											"                    PLPC.CHARGELOSSFORPOOL || '/' || CPB.CHARGELOSSFORPOOL_YN, '')) cbChargeLossForPool,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'spAfterDays',\n" +
											"                    PLPC.CHARGELOSSUNIQUEPOOLDAYS || '/' || CPB.CHARGELOSSUNIQUEPOOLDAYS, '')) spAfterDays,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'rbPriceUsage',\n" +
											"                    PLPC.PRICEUSAGE || '/' || CPB.PRICEUSAGE, '')) rbPriceUsage,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'spAfterWeeks',\n" +
											"                    PLPC.CHARGERENTNORETURNPOOLAFTERWKS || '/' || CPB.CHARGERENTNORETURNPOOLAFTERWKS, '')) spAfterWeeks,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cmbChargeRentNotReturned',\n" +
											"                    PLPC.CHARGERENTNOTRETURNED || '/' || CPB.CHARGERENTNOTRETURNED, '')) cmbChargeRentNotReturned,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'spAfterDeprecCharge',\n" +
											"                    PLPC.PERCENTAGEAFTERDEPRECIATION || '/' || CPB.PERCENTAGEAFTERDEPRECIATION, '')) spAfterDeprecCharge,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbInvoiceFrequencyRelatedRentPrice',\n" +
											"                    PLPC.INVOICEFREQRELATEDRENTPRICE || '/' || CPB.INVOICEFREQRELATEDRENTPRICE, '')) cbInvoiceFreqRelatedRentPrice,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbInvWashBasedOnSoil',\n" +
											"                    PLPC.INVWASHBASEDONSOIL || '/' || CPB.INVWASHBASEDONSOILCOUNT, '')) cbInvWashBasedOnSoil,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cmbChargeWashesFor4',\n" +
											"                    PLPC.CHARGEWASHESPACK || '/' || CPB.CHARGEWASHESPACK, '')) cmbChargeWashesFor4,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbReturnStockAllowed5',\n" +
											"                    PLPC.RETURNSTOCKALLOWED || '/' || CPB.RETURNSTOCKALLOWED, '')) cbReturnStockAllowed5,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cmbSeasonType',\n" +
											"                    PLPC.SEASONTYPE_ID || '/' || CPBA.SEASONTYPE_ID, '')) cmbSeasonType,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cmbSeasonalRent',\n" +
											"                    PLPC.SEASONALRENT || '/' || CPBA.SEASONALRENT, '')) cmbSeasonalRent,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbrbSystematicReplacement',\n" +
											"                    PLPC.SRCMETHOD || '/' || CPBA.SRCMETHOD, '')) cbrbSystematicReplacement,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'dfPercOfSoilCount',\n" +
											"                    PLPC.SRCPERCENTAGESOILCOUNT || '/' || CPBA.SRCPERCENTAGESOILCOUNT, '')) dfPercOfSoilCount,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'dfPercOfCircInv',\n" +
											"                    PLPC.SRCPERCENTAGEINVENTORY || '/' || CPBA.SRCPERCENTAGEINVENTORY, '')) dfPercOfCircInv,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'dfPercOfBilledQty',\n" +
											"                    PLPC.SRCPERCENTAGEBILLEDQTY || '/' || CPBA.SRCPERCENTAGEBILLEDQTY, '')) dfPercOfBilledQty,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cmbCalculateEvery',\n" +
											"                    PLPC.SRCFREQUENCY || '/' || CPBA.SRCFREQUENCY, '')) cmbCalculateEvery,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbSRCChargeRent',\n" +
											"                    PLPC.SRCCHARGERENT || '/' || CPBA.SRCCHARGERENT, '')) cbSRCChargeRent,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbShowFOCInv',\n" +
											"                    PLPC.SHOWFOCRENTONINVOICE || '/' || CPBA.SHOWFOCRENTONINVOICE, '')) cbShowFOCInv,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbResetRvUponReissue',\n" +
											"                    PLPC.RESETRVUPONREISSUE || '/' || CPBA.RESETRVUPONREISSUE, '')) cbResetRvUponReissue,\n" +
											"         max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbDeliverReplaceQty',\n" +
											"                    PLPC.DELIVERREPLACEMENTQTY || '/' || CPBA.DELIVERREPLACEMENTQTY, '')) cbDeliverReplaceQty,\n" +
											"          max(DECODE(CA.INTERNALNAME,\n" +
											"                    'cbChargeRentInactive',\n" +
											"\t\t\t\t\t\t\t\t\t\t\tPLPC.CHARGERENTINACTIVESEASON || '/' || CPBA.CHARGEWASHINACTIVESEASON, '')) cbChargeRentInactive,\n" +
											"\t\t\t\t\tmax(DECODE(CA.INTERNALNAME,\n" +
											"\t\t\t\t\t\t\t\t\t\t'cmbResidualValueScheme',\n" +
											"             \t\t  NVL(PLPC.RESIDUALVALUESCHEME_ID, 0)|| '/' || NVL(CPBA.RESIDUALVALUESCHEME_ID, 0), '')) cmbResidualValueScheme\n" +
											"     from CONTRACTCUSTOMER          CC,\n" +
											"         COMPLIANCYGROUPATTRIBUTES CGA,\n" +
											"         CONTRACTATTRIBUTE         CA,\n" +
											"         CONTRACTPRODUCT           CP\n" +
											"    left outer join CONTRACTPRODUCTBILLING CPB\n" +
											"      on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID\n" +
											"    left outer join CONTRACTPRODUCTADDBILLING CPBA\n" +
											"      on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID,\n" +
											"   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n" +
											"   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
											"     and CGA.CONTRACT_ID = CC.CONTRACT_ID\n" +
											"     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" +
											"     and CP.CONTRACT_ID = CC.CONTRACT_ID\n" +
											"     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
											"     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
											"     and PLPC.DATEINACTIVE >= ?\n" +
											"     and CA.GROUPNUMBER = ?\n" +
											"     and CC.CONTRACT_ID = ?\n" +
											"     and CC.CUSTOMER_LINK_ID = ?\n"  +
											"   group by CP.CONTRACTPRODUCT_ID, \n" +
											"            CP.PRODUCT_ID,\n" +
											"            CP.SIZEDEFINITION_ID,\n" +
											"            CP.FINISHINGMETHOD_ID,\n" +
											"            PLPC.PRODUCTLISTPERCUSTOMER_ID,\n" +
											"            PLPC.DATEACTIVE,\n" +
											"            PLPC.DATEINACTIVE,\n" +
											"            PLPC.SYSTEMUSER_ID,\n" +
											"            PLPC.TIMESTAMP,\n" +
											"            CP.STARTDATE,\n" +
											"            CP.ENDDATE,\n" +
											"            CP.SYSTEMUSER_ID,\n" +
											"            CP.TIMESTAMP,\n" +
											"             CPB.BILLINGMETHOD ";
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The first three placeholders come before the where clause, so they are bound first,
			// each with the current language id.
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			// Entries whose DATEINACTIVE is before today are excluded.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			// compliancy group number of the billing attributes
			stmt.setInt(index++, 10);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();
			while (rs.next()) {
				// Result columns are read by position. The fixed fields come first, and the
				// per-attribute pair columns start at the index handed on below.
				index = 1;

				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				dto.setID(rs.getLong(index++));
				dto.setPlpcStartDate(rs.getDate(index++));
				dto.setPlpcEndDate(rs.getDate(index++));
				dto.setPlpcSystemUser(rs.getLong(index++));
				dto.setPlpcTimestamp(rs.getTimestamp(index++));
				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				dto.setContractProductBillingMethod(rs.getInt(index++));

				StringBuilder nonCompliantAttributes = new StringBuilder("");
				// Reads the attribute pair columns from index onward and appends non-compliant
				// attribute names to the builder.
				processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 10);
				// Drops the first character only when the builder holds more than one. An empty or
				// single-character result is stored unchanged.
				dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());
				list.add(dto);
			}
		} catch (Exception e) {
			// On failure the rows collected so far are returned, unless the handler throws.
			ExceptionHandlerServer.handle(e);
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
