package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.contract.ContractProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.RSContractProdDTO;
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

@Repository
public class PDContractProduct extends PersistenceDelegate<ContractProduct> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Loads the released products of the given contracts that are valid on the route date,
	 * together with their current rent, wash, sales and replacement prices.
	 * Products without any price are skipped.
	 */
	public List<RSContractProdDTO> getAllRSContractProductsForRA(List<Long> contractIDs, Date routeDate, long plantID) throws ServerArchipelException {
		// A null or empty ID list returns an empty list without opening a statement, because the
		// CONTRACT_ID condition needs at least one placeholder.
		if (contractIDs == null || contractIDs.isEmpty()) {
			return new ArrayList<>();
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RSContractProdDTO> rsContractProdDTOs = new ArrayList<>();
		// Both flags are read once before the SQL is built. The same values shape the SQL text,
		// the binds and the column reads, so they must not change in between.
		boolean hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
		boolean isOnlyPlantActiveProductsRA = systemSettingsAndModulesMgr.getBooleanSettingValue("ONLYPLANTACTIVEPRODUCTSRA");
		try {

			// One CTE per price type picks the price with the latest start date on or before the
			// route date, from a price list whose contract validity covers that date. ROW_NUMBER
			// with NRCRT = 1 keeps a single row per key, so each left join adds at most one price
			// per contract product. Sales and replacement prices are partitioned and matched
			// without the finishing method, so one such price applies to every finishing method of
			// a product and size.
			String sqlStatement = " with CONTRACTPRODUCTINFO as\r\n"
					+ " (select CP.CONTRACTPRODUCT_ID,\r\n"
					+ "         CP.CONTRACT_ID,\r\n"
					+ "         CP.FINISHINGMETHOD_ID,\r\n"
					+ "         CP.SIZEDEFINITION_ID,\r\n"
					+ "         CP.PRODUCT_ID\r\n"
					+ "    from CONTRACTPRODUCT CP\r\n"
					+ "   where " + prepareConditionsForSqlInSplitted("CP.CONTRACT_ID", contractIDs.size()) + "),\r\n"
					+ "VIEWRENTPRICE as\r\n"
					+ " (select CONTRACT_ID,\r\n"
					+ "         PRODUCT_ID,\r\n"
					+ "         FINISHINGMETHOD_ID,\r\n"
					+ "         SIZEDEFINITION_ID,\r\n"
					+ "         PRICERENT\r\n"
					+ "    from (select CPINFO.CONTRACT_ID,\r\n"
					+ "                 CPINFO.PRODUCT_ID,\r\n"
					+ "                 CPINFO.FINISHINGMETHOD_ID,\r\n"
					+ "                 CPINFO.SIZEDEFINITION_ID,\r\n"
					+ "                 GRP.STARTDATE,\r\n"
					+ "                 FIRST_VALUE(GRP.PRICE) OVER(partition by CTPRL.CONTRACT_ID, GRP.PRODUCT_ID, GRP.FINISHINGMETHOD_ID, GRP.SIZEDEFINITION_ID order by GRP.STARTDATE desc) PRICERENT,\r\n"
					+ "                 ROW_NUMBER() OVER(partition by CTPRL.CONTRACT_ID, GRP.PRODUCT_ID, GRP.FINISHINGMETHOD_ID, GRP.SIZEDEFINITION_ID order by GRP.STARTDATE desc) NRCRT\r\n"
					+ "            from GENERALRENTPRICE    GRP,\r\n"
					+ "                 CONTRACTPRICELIST   CTPRL,\r\n"
					+ "                 CONTRACTPRODUCTINFO CPINFO\r\n"
					+ "           where GRP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\r\n"
					+ "             and CTPRL.CONTRACT_ID = CPINFO.CONTRACT_ID\r\n"
					+ "             and GRP.PRODUCT_ID = CPINFO.PRODUCT_ID\r\n"
					+ "             and GRP.FINISHINGMETHOD_ID = CPINFO.FINISHINGMETHOD_ID\r\n"
					+ "             and GRP.SIZEDEFINITION_ID = CPINFO.SIZEDEFINITION_ID\r\n"
					+ "             and GRP.STARTDATE <= ?\r\n"
					+ "             and CTPRL.STARTDATE <= ?\r\n"
					+ "             and CTPRL.ENDDATE >= ?\r\n"
					+ "           order by GRP.STARTDATE desc)\r\n"
					+ "   where NRCRT = 1),\r\n"
					+ "VIEWWASHPRICE as\r\n"
					+ " (select CONTRACT_ID,\r\n"
					+ "         PRODUCT_ID,\r\n"
					+ "         FINISHINGMETHOD_ID,\r\n"
					+ "         SIZEDEFINITION_ID,\r\n"
					+ "         PRICEWASH\r\n"
					+ "    from (select CPINFO.CONTRACT_ID,\r\n"
					+ "                 CPINFO.PRODUCT_ID,\r\n"
					+ "                 CPINFO.FINISHINGMETHOD_ID,\r\n"
					+ "                 CPINFO.SIZEDEFINITION_ID,\r\n"
					+ "                 GWP.STARTDATE,\r\n"
					+ "                 FIRST_VALUE(GWP.PRICE) OVER(partition by CTPRL.CONTRACT_ID, GWP.PRODUCT_ID, GWP.FINISHINGMETHOD_ID, GWP.SIZEDEFINITION_ID order by GWP.STARTDATE desc) PRICEWASH,\r\n"
					+ "                 ROW_NUMBER() OVER(partition by CTPRL.CONTRACT_ID, GWP.PRODUCT_ID, GWP.FINISHINGMETHOD_ID, GWP.SIZEDEFINITION_ID order by GWP.STARTDATE desc) NRCRT\r\n"
					+ "            from GENERALWASHPRICE    GWP,\r\n"
					+ "                 CONTRACTPRICELIST   CTPRL,\r\n"
					+ "                 CONTRACTPRODUCTINFO CPINFO\r\n"
					+ "           where GWP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\r\n"
					+ "             and CTPRL.CONTRACT_ID = CPINFO.CONTRACT_ID\r\n"
					+ "             and GWP.PRODUCT_ID = CPINFO.PRODUCT_ID\r\n"
					+ "             and GWP.FINISHINGMETHOD_ID = CPINFO.FINISHINGMETHOD_ID\r\n"
					+ "             and GWP.SIZEDEFINITION_ID = CPINFO.SIZEDEFINITION_ID\r\n"
					+ "             and GWP.STARTDATE <= ?\r\n"
					+ "             and CTPRL.STARTDATE <= ?\r\n"
					+ "             and CTPRL.ENDDATE >= ?\r\n"
					+ "           order by GWP.STARTDATE desc)\r\n"
					+ "   where NRCRT = 1),\r\n"
					+ "VIEWSALESPRICE as\r\n"
					+ " (select CONTRACT_ID,\r\n"
					+ "         PRODUCT_ID,\r\n"
					+ "         FINISHINGMETHOD_ID,\r\n"
					+ "         SIZEDEFINITION_ID,\r\n"
					+ "         PRICESALES\r\n"
					+ "    from (select CPINFO.CONTRACT_ID,\r\n"
					+ "                 CPINFO.PRODUCT_ID,\r\n"
					+ "                 CPINFO.FINISHINGMETHOD_ID,\r\n"
					+ "                 CPINFO.SIZEDEFINITION_ID,\r\n"
					+ "                 GSP.STARTDATE,\r\n"
					+ "                 FIRST_VALUE(GSP.PRICE) OVER(partition by CTPRL.CONTRACT_ID, GSP.PRODUCT_ID, GSP.SIZEDEFINITION_ID order by GSP.STARTDATE desc) PRICESALES,\r\n"
					+ "                 ROW_NUMBER() OVER(partition by CTPRL.CONTRACT_ID, GSP.PRODUCT_ID, GSP.SIZEDEFINITION_ID order by GSP.STARTDATE desc) NRCRT\r\n"
					+ "            from GENERALSALESPRICE   GSP,\r\n"
					+ "                 CONTRACTPRICELIST   CTPRL,\r\n"
					+ "                 CONTRACTPRODUCTINFO CPINFO\r\n"
					+ "           where GSP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\r\n"
					+ "             and CTPRL.CONTRACT_ID = CPINFO.CONTRACT_ID\r\n"
					+ "             and GSP.PRODUCT_ID = CPINFO.PRODUCT_ID\r\n"
					+ "             and GSP.SIZEDEFINITION_ID = CPINFO.SIZEDEFINITION_ID\r\n"
					+ "             and GSP.STARTDATE <= ?\r\n"
					+ "             and CTPRL.STARTDATE <= ?\r\n"
					+ "             and CTPRL.ENDDATE >= ?\r\n"
					+ "           order by GSP.STARTDATE desc)\r\n"
					+ "   where NRCRT = 1),\r\n"
					+ "VIEWREPLACEMENTPRICE as\r\n"
					+ " (select CONTRACT_ID,\r\n"
					+ "         PRODUCT_ID,\r\n"
					+ "         FINISHINGMETHOD_ID,\r\n"
					+ "         SIZEDEFINITION_ID,\r\n"
					+ "         PRICEREPLACEMENT\r\n"
					+ "    from (select CPINFO.CONTRACT_ID,\r\n"
					+ "                 CPINFO.PRODUCT_ID,\r\n"
					+ "                 CPINFO.FINISHINGMETHOD_ID,\r\n"
					+ "                 CPINFO.SIZEDEFINITION_ID,\r\n"
					+ "                 RP.STARTDATE,\r\n"
					+ "                 FIRST_VALUE(RP.PRICE) OVER(partition by CTPRL.CONTRACT_ID, RP.PRODUCT_ID, RP.SIZEDEFINITION_ID order by RP.STARTDATE desc) PRICEREPLACEMENT,\r\n"
					+ "                 ROW_NUMBER() OVER(partition by CTPRL.CONTRACT_ID, RP.PRODUCT_ID, RP.SIZEDEFINITION_ID order by RP.STARTDATE desc) NRCRT\r\n"
					+ "            from GENERALREPLACEMENTPRICE RP,\r\n"
					+ "                 CONTRACTPRICELIST       CTPRL,\r\n"
					+ "                 CONTRACTPRODUCTINFO     CPINFO\r\n"
					+ "           where RP.GENERALPRICELIST_ID = CTPRL.GENERALPRICELIST_ID\r\n"
					+ "             and CTPRL.CONTRACT_ID = CPINFO.CONTRACT_ID\r\n"
					+ "             and RP.PRODUCT_ID = CPINFO.PRODUCT_ID\r\n"
					+ "             and RP.SIZEDEFINITION_ID = CPINFO.SIZEDEFINITION_ID\r\n"
					+ "             and RP.STARTDATE <= ?\r\n"
					+ "             and CTPRL.STARTDATE <= ?\r\n"
					+ "             and CTPRL.ENDDATE >= ?\r\n"
					+ "           order by RP.STARTDATE desc)\r\n"
					+ "   where NRCRT = 1)\r\n"
					+ "select CP.CONTRACTPRODUCT_ID,\r\n"
					+ "       CP.PRODUCT_ID,\r\n"
					+ "       CP.FINISHINGMETHOD_ID,\r\n"
					+ "       CP.SIZEDEFINITION_ID,\r\n"
					+ "       (case\r\n"
					+ "         when CPM.CUSTOMDESCRIPTION is not null then\r\n"
					+ "          CPM.CUSTOMDESCRIPTION\r\n"
					+ "         else\r\n"
					+ "          NVL((select PD.DESCRIPTION\r\n"
					+ "                from PRODUCT_DESC PD\r\n"
					+ "               where PD.PRODUCT_ID = P.PRODUCT_ID\r\n"
					+ "                 and PD.LANGUAGE_ID = ?),\r\n"
					+ "              P.CODE)\r\n"
					+ "       end) as DESCRIPTION,\r\n"
					+ "       C.CONTRACT_ID,\r\n"
					+ "       CPB.MINIMUMTURNAROUND,\r\n"
					+ "       (case\r\n"
					+ "         when CPAB.SRCPERCENTAGESOILCOUNT > 0 then\r\n"
					+ "          CPAB.SRCPERCENTAGESOILCOUNT\r\n"
					+ "         when CPAB.SRCPERCENTAGEINVENTORY > 0 then\r\n"
					+ "          CPAB.SRCPERCENTAGEINVENTORY\r\n"
					+ "         when CPAB.SRCPERCENTAGEBILLEDQTY > 0 then\r\n"
					+ "          CPAB.SRCPERCENTAGEBILLEDQTY\r\n"
					+ "         else\r\n"
					+ "          null\r\n"
					+ "       end) as SRC,\r\n"
					+ "       VVRENT.PRICERENT RENTPRICE,\r\n"
					+ "       VVWASH.PRICEWASH WASHPRICE,\r\n"
					+ "       VVSALES.PRICESALES SALESPRICE,\r\n"
					+ "       VVREPLACEMNT.PRICEREPLACEMENT REPLACEMENTPRICE,\r\n"
					+ "       (case\r\n"
					+ "         when exists (select *\r\n"
					+ "                 from PRODUCTSIZE PS, SIZEBILLINGGROUP SBG\r\n"
					+ "                where PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID\r\n"
					+ "                  and CP.PRODUCT_ID = PS.PRODUCT_ID\r\n"
					+ "                  and CP.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID\r\n"
					+ "                  and SBG.STANDARD = 'N') then\r\n"
					+ "          'Y'\r\n"
					+ "         else\r\n"
					+ "          'N'\r\n"
					+ "       end) as SIZEBILLINGGROUP,\r\n"
					+ "       P.MOUNTINGPRODUCT,\r\n"
					+ "       CPOD.STRAIGHTEVENEXCHANGE,\r\n"
					+ "       CPOD.DELAYEDEVENEXCHANGE,\r\n"
					+ "       P.TYPEOFMERCHANDISE,\r\n"
					+ "       CPB.BILLINGMETHOD,\r\n"
					+ "       CPB.INVENTORYBILLINGTYPE,\r\n"
					+ "       CPB.CHANGESPERWEEK,\r\n"
					+ "       CPB.RENTPRICEPERFREQUENCY,\r\n"
					+ "       CPB.PRICEUSAGE,\r\n"
					+ "       CPB.CHARGEWASHESONLYFORCOG,\r\n"
					+ "       CPOD.CODEUNIQUELY,\r\n"
					+ "        CPAB.SEASONTYPE_ID\r\n"
					+ " " + (hasUniqueItemServiceModule ? "\t\t\t\t, PUIS.TYPE\n " : "")
					+ "  from PRODUCT P\r\n"
					+ "  join CONTRACTPRODUCT CP\r\n"
					+ "  join CONTRACTPRODUCTINFO CPI\r\n"
					+ "    on CPI.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\r\n"
					+ "   and CPI.CONTRACT_ID = CP.CONTRACT_ID\r\n"
					+ "   and CPI.PRODUCT_ID = CP.PRODUCT_ID\r\n"
					+ "   and CPI.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\r\n"
					+ "   and CPI.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\r\n"
					+ "     on P.PRODUCT_ID = CP.PRODUCT_ID\n"
					+ "   left join CONTRACTPRODUCTADDBILLING CPAB\n"
					+ "     on CPAB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "   join CONTRACT C\n"
					+ "     on C.CONTRACT_ID = CP.CONTRACT_ID\n"
					+ "   left join CONTRACTPRODUCTBILLING CPB\n"
					+ "     on CPB.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
					+ "   left join CONTRACTPRODUCTMISCELLANEOUS CPM\n"
					+ "     on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID\n"
					+ "   left join CONTRACTPRODUCTORDERDELIVERY CPOD\n"
					+ "     on CP.CONTRACTPRODUCT_ID = CPOD.CONTRACTPRODUCT_ID\n"
					+ (hasUniqueItemServiceModule ? "   left join PRODUCTUNIQUEITEMSERVICE PUIS on P.PRODUCT_ID = PUIS.PRODUCT_ID\r\n" :"")
					+ (isOnlyPlantActiveProductsRA ? "   left join PLANTPRODUCTSETTINGS PPS on PPS.PRODUCT_ID = P.PRODUCT_ID\r\n" :"")
					+ "   left join VIEWRENTPRICE VVRENT\r\n"
					+ "     on VVRENT.CONTRACT_ID = CP.CONTRACT_ID\r\n"
					+ "    and VVRENT.PRODUCT_ID = CP.PRODUCT_ID\r\n"
					+ "    and VVRENT.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\r\n"
					+ "    and VVRENT.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\r\n"
					+ "   left join VIEWWASHPRICE VVWASH\r\n"
					+ "     on VVWASH.CONTRACT_ID = CP.CONTRACT_ID\r\n"
					+ "    and VVWASH.PRODUCT_ID = CP.PRODUCT_ID\r\n"
					+ "    and VVWASH.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\r\n"
					+ "    and VVWASH.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\r\n"
					+ "   left join VIEWSALESPRICE VVSALES\r\n"
					+ "     on VVSALES.CONTRACT_ID = CP.CONTRACT_ID\r\n"
					+ "    and VVSALES.PRODUCT_ID = CP.PRODUCT_ID\r\n"
					+ "    and VVSALES.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\r\n"
					+ "    and VVSALES.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\r\n"
					+ "   left join VIEWREPLACEMENTPRICE VVREPLACEMNT\r\n"
					+ "     on VVREPLACEMNT.CONTRACT_ID = CP.CONTRACT_ID\r\n"
					+ "    and VVREPLACEMNT.PRODUCT_ID = CP.PRODUCT_ID\r\n"
					+ "    and VVREPLACEMNT.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\r\n"
					+ "    and VVREPLACEMNT.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID " 
					+ " where ((C.CATEGORY = ? and\r\n"
					+ "       (exists\r\n"
					+ "        (select 1\r\n"
					+ "             from PLANTPRODUCT PP\r\n"
					+ "            where PP.PLANT_ID = ?\r\n"
					+ "              and PP.PRODUCT_ID = P.PRODUCT_ID) or not exists\r\n"
					+ "        (select 1 from PLANTPRODUCT PP where PP.PLANT_ID = ?))) or\r\n"
					+ "       C.CATEGORY != ?)\r\n"
					+ "    and exists (select 1\n"
					+ "           from PRODUCTGROUP PG\n"
					+ "          where P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID\n"
					+ "            and PG.ACTIVITY_ID in\n"
					+ "                (select distinct ACT.ACTIVITY_ID\n"
					+ "                   from ACTIVITY ACT, CUSTOMERACTIVITIES CA, PLANT PL, BUSINESSUNIT BU\n"
					+ "                  where ACT.ACTIVITY_ID = CA.ACTIVITY_ID\n"
					+ "                    and CA.INVOICEBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n"
					+ "                    and PL.PLANT_ID = BU.PLANT_ID\n"
					+ "                    and PL.PLANT_ID = ?))\n"
					+ "    and CP.STARTDATE <= ?\n"
					+ "    and CP.ENDDATE >= ?\n"
					+ "    and CP.FINISHINGMETHOD_ID is not null\n"
					+ "    and CP.SIZEDEFINITION_ID is not null\n"
					+ "    and CPB.BILLINGMETHOD is not null\n"
					+ "    and CP.RELEASED = ?\n"
					+ (isOnlyPlantActiveProductsRA ? "\tand PPS.PRODUCT_ID is not null and PPS.ACTIVE = ? and PPS.PLANT_ID = ?\n" :"");


			// Placeholders are bound purely by position, so the binding order below must follow
			// the order the '?' marks appear in the SQL text. Any new condition or optional
			// fragment needs a matching bind in the same place.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The contract IDs come first because the CONTRACTPRODUCTINFO CTE is the first part of
			// the query, with one placeholder per ID.
			for (int i = 0; i < contractIDs.size(); i++) {
				stmt.setLong(index++, contractIDs.get(i).longValue());	
			}

			// three dates for each of the four price views
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);

			// This is the twelfth date, closing the four price views (4 x 3). The language
			// placeholder follows directly.
			stmt.setDate(index++, routeDate);
			// The description comes from the product text in the session language, and falls back
			// to the product code when no such text exists.
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// contract category 4 is limited to the plant's products, if the plant has any
			stmt.setInt(index++, 4);
			stmt.setLong(index++, plantID);
			stmt.setLong(index++, plantID);
			// The same category value is bound a second time for the "C.CATEGORY != ?" branch.
			// Contracts of any other category skip the plant product check.
			stmt.setInt(index++, 4);

			// Only products whose product group belongs to an activity invoiced through a business
			// unit of this plant are kept.
			stmt.setLong(index++, plantID);

			// The contract product must itself be valid on the route date (start <= date <= end).
			stmt.setDate(index++, routeDate);
			stmt.setDate(index++, routeDate);

			// Only released contract products are returned.
			stmt.setString(index++, "Y");
			// These two binds exist only when the setting added the PLANTPRODUCTSETTINGS join and
			// condition to the SQL. Binding them otherwise would shift past the last placeholder.
			if(isOnlyPlantActiveProductsRA) {
				stmt.setString(index++, "Y");
				stmt.setLong(index++, plantID);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				// Columns are also read by position, in the order of the select list. The optional
				// PUIS.TYPE column is last so the fixed positions never move.
				index = 1;				
				RSContractProdDTO rsContractProd = new RSContractProdDTO();
				rsContractProd.setContractProduct_id(rs.getLong(index++));
				rsContractProd.setProduct_id(rs.getLong(index++));
				rsContractProd.setFinishingMethod_id(rs.getLong(index++));
				rsContractProd.setSizeDefinition_id(rs.getLong(index++));
				rsContractProd.setProductDescription(rs.getString(index++));
				rsContractProd.setRsContract_id(rs.getLong(index++));
				// getInt and getDouble return 0 for SQL NULL, so a missing minimum turnaround or
				// SRC arrives as 0 here.
				rsContractProd.setMinimumTurnararound(rs.getInt(index++));
				// SRC is the first positive percentage out of soil count, inventory and billed
				// quantity. It is NULL, and therefore 0 here, when none is positive.
				rsContractProd.setSrc(rs.getDouble(index++));
				rsContractProd.setRentPrice(rs.getDouble(index++));
				// wasNull must be called right after the matching get, before any other column is
				// read. That turns a missing price into null instead of 0.0, and the emptiness
				// check below relies on this.
				if (rs.wasNull())
					rsContractProd.setRentPrice(null);
				rsContractProd.setWashPrice(rs.getDouble(index++));
				if(rs.wasNull())
					rsContractProd.setWashPrice(null);

				rsContractProd.setSalesPrice(rs.getDouble(index++));
				if(rs.wasNull())
					rsContractProd.setSalesPrice(null);

				rsContractProd.setReplacementPrice(rs.getDouble(index++));

				if(rs.wasNull())
					rsContractProd.setReplacementPrice(null);

				// A product with no rent, wash, sales or replacement price on the route date is
				// dropped before its remaining columns are read.
				if (rsContractProd.getRentPrice() == null && 
						rsContractProd.getWashPrice() == null && 
						rsContractProd.getSalesPrice() == null &&
						rsContractProd.getReplacementPrice() == null) {
					continue;
				}
				// Reading resumes at column 13, right after the replacement price. The skip above
				// does not disturb this because the index is reset for every row.
				rsContractProd.setSizeBillingGroup("Y".equals(rs.getString(index++)));
				rsContractProd.setMountedProduct("Y".equals(rs.getString(index++)));
				rsContractProd.setStraightEvenReturnYN("Y".equals(rs.getString(index++)));
				rsContractProd.setDelayedEvenExchange(rs.getInt(index++));
				rsContractProd.setTypeOfMerchandise(rs.getInt(index++));
				// Billing method and price usage are kept in locals because the price pruning
				// below needs them after all the billing columns are read.
				int billingMethod = rs.getInt(index++);
				rsContractProd.setBillingMethod(billingMethod);
				rsContractProd.setInventoryBillingType(rs.getInt(index++));
				rsContractProd.setChangesPerWeek("Y".equals(rs.getString(index++)));
				rsContractProd.setRentPriceFrequency("Y".equals(rs.getString(index++)));

				int priceUsage = rs.getInt(index++);
				rsContractProd.setPriceUsage(priceUsage);
	
				rsContractProd.setChargeWashesOnlyForCOG(rs.getInt(index++));
				// for billing method 3 the price usage decides whether the wash or the rent price is dropped
				if(billingMethod == 3 && priceUsage == 2) {
					// The wash price is nulled only after the emptiness check. A product can
					// therefore still be returned with just the rent price, or with no rent or
					// wash price at all.
					rsContractProd.setWashPrice(null);
				}else if(billingMethod == 3 && priceUsage == 3) {
					rsContractProd.setRentPrice(null);
				}
				
				rsContractProd.setUniquelyCoded("Y".equals(rs.getString(index++)));

				// The season type is set only when the column is not NULL, so the DTO keeps its
				// default for products without additional billing data.
				long seasonTypeID = rs.getLong(index++);
				if(!rs.wasNull()) {
					rsContractProd.setSeasonTypeID(seasonTypeID);
				}
				// The column exists only when the module added PUIS.TYPE to the select list. It is
				// read at the current index without advancing it because it is the last column.
				if(hasUniqueItemServiceModule) {
					rsContractProd.setUniqueItemServiceType(rs.getInt(index));					
				}
				
				rsContractProdDTOs.add(rsContractProd);

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After the handler runs, the rows collected before the failure are returned instead
			// of an exception being rethrown. Callers can receive a partial list.
			return rsContractProdDTOs;
		} finally {
			// The connection belongs to the surrounding transaction, so only the result set and
			// statement are closed here.
			DbUtils.close(rs, stmt);
		}
		
		return rsContractProdDTOs;
	}
  
}
