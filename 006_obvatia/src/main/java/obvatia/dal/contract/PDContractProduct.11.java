package obvatia.dal.contract;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.webservices.ra.RAMobileContractHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTODeliveryCompliancyStatus;
import obvatia.dto.ra.RSContractProdInsPDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractProduct extends PersistenceDelegate<ContractProduct> {
	/**
	 * Builds one compliancy row per active standard delivery line of the given contract and
	 * customer. A row is marked compliant when the delivery scheme frequency matches the contract
	 * product's allowed frequencies.
	 */
	public List<DTODeliveryCompliancyStatus> getProductDeliveryFrequencyCompliancyStatus (long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTODeliveryCompliancyStatus> result = new ArrayList<DTODeliveryCompliancyStatus> ();
		try {
			String sqlStatement = "select CP.CONTRACTPRODUCT_ID,\r\n" + 
					"       PLPD.DISTRIBUTIONPOINT_ID,\r\n" + 
					"       (select DP.DESCRIPTION\r\n" + 
					"          from DISTRIBUTIONPOINT DP\r\n" + 
					"         where DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID),\r\n" + 
					"       CP.PRODUCT_ID,\r\n" + 
					"       (select P.CODE from PRODUCT P where P.PRODUCT_ID = CP.PRODUCT_ID),\r\n" + 
					"       (select PD.DESCRIPTION\r\n" + 
					"          from PRODUCT_DESC PD\r\n" + 
					"         where PD.PRODUCT_ID = CP.PRODUCT_ID\r\n" + 
					"           and PD.LANGUAGE_ID = ?),\r\n" + 
					"       CP.SIZEDEFINITION_ID,\r\n" + 
					"       (select SD.CODE\r\n" + 
					"          from SIZEDEFINITION SD\r\n" + 
					"         where SD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID),\r\n" + 
					"       (select SDD.DESCRIPTION\r\n" + 
					"          from SIZEDEFINITION_DESC SDD\r\n" + 
					"         where SDD.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\r\n" + 
					"           and SDD.LANGUAGE_ID = ?),\r\n" + 
					"       CP.FINISHINGMETHOD_ID,\r\n" + 
					"       (select FM.CODE\r\n" + 
					"          from FINISHINGMETHOD FM\r\n" + 
					"         where FM.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID),\r\n" + 
					"       (select FMD.DESCRIPTION\r\n" + 
					"          from FINISHINGMETHOD_DESC FMD\r\n" + 
					"         where FMD.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\r\n" + 
					"           and FMD.LANGUAGE_ID = ?),\r\n" + 
					"       DS.DELIVERYSCHEME_ID,\r\n" + 
					"       DS.CODE,\r\n" + 
					"       (select DSD.DESCRIPTION\r\n" + 
					"          from DELIVERYSCHEME_DESC DSD\r\n" + 
					"         where DSD.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" + 
					"           and DSD.LANGUAGE_ID = ?),\r\n" + 
					"       DS.FREQUENCY,\r\n" + 
					"       S.SEASON_ID,\r\n" + 
					"       S.CODE,\r\n" + 
					"       ST.SEASONTYPE_ID,\r\n" + 
					"       ST.CODE,\r\n" + 
					"       (select STD.DESCRIPTION\r\n" + 
					"          from SEASONTYPE_DESC STD\r\n" + 
					"         where STD.SEASONTYPE_ID = ST.SEASONTYPE_ID\r\n" + 
					"           and STD.LANGUAGE_ID = ?),\r\n" + 
					"       SDL.STANDARDDELIVERYLINE_ID,\r\n" + 
					"       SDL.SYSTEMUSER_ID,\r\n" + 
					"       SDL.TIMESTAMP,\r\n" + 
					"       SDL.DATEACTIVE,\r\n" + 
					"       SDL.DATEINACTIVE,\r\n" + 
					"       CP.SYSTEMUSER_ID,\r\n" + 
					"       CP.TIMESTAMP,\r\n" + 
					"       CP.STARTDATE,\r\n" + 
					"       CP.ENDDATE,\r\n" + 
					"       PLPC.BILLINGMETHOD, \r\n" + 
					"       PLPC.PRODUCTLISTPERCUSTOMER_ID, \r\n" + 
					"       (DS.FREQUENCY || '/' ||\r\n" + 
					"       (select LISTAGG(CPDF.DELIVERYFREQUENCY, ',') WITHIN group(order by CPDF.DELIVERYFREQUENCY)\r\n" + 
					"           from CONTRACTPRODUCTDELFREQ CPDF\r\n" + 
					"          where CPDF.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID)) DELIVERY_FREQUENCY\r\n" + 
					"  from CONTRACTCUSTOMER   CC,\r\n" + 
					"       CONTRACTPRODUCT    CP\r\n" + 
					"  left outer join CONTRACTPRODUCTDELFREQ CPDF\r\n" + 
					"    on CP.CONTRACTPRODUCT_ID = CPDF.CONTRACTPRODUCT_ID,\r\n" +
					" PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC,\r\n" + 
					" STANDARDDELIVERYLINE SDL\r\n" + 
					"  left outer join SEASON S\r\n" + 
					"    on SDL.SEASON_ID = S.SEASON_ID\r\n" + 
					"  left outer join SEASONTYPE ST\r\n" + 
					"    on S.SEASONTYPE_ID = ST.SEASONTYPE_ID\r\n" + 
					"  left outer join DELIVERYSCHEME DS\r\n" + 
					"    on SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" + 
					"  left outer join PRODUCTLISTPERDISTRIBPOINT PLPD\r\n" + 
					"    on PLPD.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" + 
					"       SDL.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" + 
					" where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\r\n" + 
					"   and CP.CONTRACT_ID = CC.CONTRACT_ID\r\n" +
					"   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
					"   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\r\n" +
					"   and SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
					"   and CC.CONTRACT_ID = ?\r\n" + 
					"   and CC.CUSTOMER_LINK_ID = ?\r\n" + 
					"   and SDL.DATEINACTIVE >= ?\r\n" + 
					" group by CP.CONTRACTPRODUCT_ID,\r\n" + 
					"          CP.CONTRACTPRODUCT_ID,\r\n" + 
					"          PLPD.DISTRIBUTIONPOINT_ID,\r\n" + 
					"          CP.PRODUCT_ID,\r\n" + 
					"          CP.SIZEDEFINITION_ID,\r\n" + 
					"          CP.FINISHINGMETHOD_ID,\r\n" + 
					"          DS.DELIVERYSCHEME_ID,\r\n" + 
					"          DS.CODE,\r\n" + 
					"          DS.FREQUENCY,\r\n" + 
					"          S.SEASON_ID,\r\n" + 
					"          S.CODE,\r\n" + 
					"          ST.SEASONTYPE_ID,\r\n" + 
					"          ST.CODE,\r\n" + 
					"          SDL.STANDARDDELIVERYLINE_ID,\r\n" + 
					"          SDL.SYSTEMUSER_ID,\r\n" + 
					"          SDL.TIMESTAMP,\r\n" + 
					"          SDL.DATEACTIVE,\r\n" + 
					"          SDL.DATEINACTIVE,\r\n" + 
					"          CP.SYSTEMUSER_ID,\r\n" + 
					"          CP.TIMESTAMP,\r\n" + 
					"          CP.STARTDATE,\r\n" + 
					"          CP.ENDDATE,\r\n" + 
					"          PLPC.BILLINGMETHOD,\r\n" + 
					"          PLPC.PRODUCTLISTPERCUSTOMER_ID \r\n";
			stmt = con.prepareStatement (sqlStatement);
			int index = 1;
			long languageID = getSession().getCurrentLanguage().getID();
			// Placeholders 1 to 5 are the language of the five description subqueries, in the
			// order they appear in the select list. Inserting or removing a localized column
			// shifts every later index.
			stmt.setLong (index++, languageID);//1
			stmt.setLong (index++, languageID);//2
			stmt.setLong (index++, languageID);//3
			stmt.setLong (index++, languageID);//4
			stmt.setLong (index++, languageID);//5
			stmt.setLong (index++, contractID);//6
			stmt.setLong (index++, customerID);//7
			// Only delivery lines whose DATEINACTIVE is today or later are returned. The date is
			// taken from the server clock at call time.
			stmt.setDate (index, Date.valueOf(LocalDate.now ()));//8
			rs = stmt.executeQuery ();
			while (rs.next ()) {
				// The read order must match the select list exactly; the columns are read by
				// position, not by name.
				index = 1;
				DTODeliveryCompliancyStatus dto = new DTODeliveryCompliancyStatus ();
				dto.setContractProductID(rs.getLong(index++));
				// getLong and getInt return 0 for SQL NULL. Rows with no matching distribution
				// point, season or delivery scheme from the outer joins therefore carry 0 IDs, not
				// null.
				dto.setDistributionPointID(rs.getLong(index++));
				dto.setDistributionPointDesc(rs.getString(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));
				dto.setDeliverySchemeID(rs.getLong(index++));
				dto.setDeliverySchemeCode(rs.getString(index++));
				dto.setDeliverySchemeDesc(rs.getString(index++));
				dto.setDeliverySchemeFrequency(rs.getInt(index++));
				dto.setSeasonID(rs.getLong(index++));
				dto.setSeasonCode(rs.getString(index++));
				dto.setSeasonTypeID(rs.getLong(index++));
				dto.setSeasonTypeCode(rs.getString(index++));
				dto.setSeasonTypeDesc(rs.getString(index++));
				dto.setSdlID(rs.getLong(index++));
				dto.setSdlSystemUser(rs.getLong(index++));
				dto.setSdlTimestamp(rs.getTimestamp(index++));
				dto.setSdlStartDate(rs.getDate(index++));
				dto.setSdlEndDate(rs.getDate(index++));
				dto.setContractProductSystemUser(rs.getLong(index++));
				dto.setContractProductTimestamp(rs.getTimestamp(index++));
				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setBillingMethod(rs.getInt(index++));
				dto.setProductListPerCustomerId(rs.getLong(index++));
				String attributeValues =  rs.getString(index);
				// The column is FREQUENCY + '/' + the sorted, comma-joined CONTRACTPRODUCTDELFREQ
				// values, so a scheme frequency of 4 with contract frequencies 2 and 4 arrives as
				// "4/2,4". With no contract frequencies it arrives as "4/", and split drops the
				// trailing empty part, giving one element.
				String [] values = attributeValues.split("/");
				// A missing part becomes "" so the compliancy check always gets two non-null
				// strings.
				String plpcValue = (values.length == 0 ? "" :values[0]);
				String contractValue = (values.length <= 1 ? "" :values[1]);
				dto.setCompliant(isSDLValueInContractValueList(plpcValue, contractValue));
				// The row identity is the standard delivery line, not the contract product. One
				// contract product can produce several rows, one per active delivery line.
				dto.setID(dto.getSdlID());
				result.add(dto);
			}
		}catch (Exception e) {
			// Failures go to the central handler. If it returns, the rows read so far are still
			// returned.
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close (rs, stmt);
		}
		return result;
	}

	/**
	 * get Insurance Info for ImageCare
	 * 
	 * @param rsContractProdIDs - the rent service contract product IDs
	 * @param routeDate - route date
	 * 
	 * @return List<RSContractProdInsPDTO> - the rent service contract product insurance
	 * 
	 * @throws ServerArchipelException
	 */
	private List<RSContractProdInsPDTO> getRSContractProdInsuranceForImageCare (List<Long> rsContractProdIDs, Date routeDate) throws ServerArchipelException {
		// An empty list returns early because an IN condition with zero placeholders would be
		// invalid SQL.
		if (rsContractProdIDs == null || rsContractProdIDs.isEmpty ()) {
			return new ArrayList<RSContractProdInsPDTO> ();
		}

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<RSContractProdInsPDTO> rsContractProdInsPDTOs = new ArrayList<RSContractProdInsPDTO> ();

		try {
			// The inner query is ordered by start date descending but not reduced. Every price row
			// with a start date up to the route date is returned, newest first.
			String sqlStatement = "select CONTRACTPRODUCT_ID,\n" +
							"       IMAGECARE as INSURANCETYPE,\n" +
							"       PRICE,\n" +
							"       null as PERCENTAGE\n" +
							"  from (select CP.CONTRACTPRODUCT_ID, GIP.PRICE, CPIC.IMAGECARE\n" +
							"          from GENERALINSURANCEPRICE GIP,\n" +
							"               CONTRACTPRODUCT CP,\n" +
							"               CONTRACTPRODUCTIMAGECARE CPIC,\n" + 
							"               CONTRACTPRICELIST        CPL\r\n" + 
							"         where CP.PRODUCT_ID = GIP.PRODUCT_ID\n" +
							"           and CP.SIZEDEFINITION_ID = GIP.SIZEDEFINITION_ID\n" +
							"           and CP.FINISHINGMETHOD_ID = GIP.FINISHINGMETHOD_ID\n" +
							"           and CPIC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
							"           and CPL.GENERALPRICELIST_ID = GIP.GENERALPRICELIST_ID\r\n" + 
							"           and CPL.CONTRACT_ID = CP.CONTRACT_ID\r\n" +
							"\t\t\t\t\t  and " + prepareConditionsForSqlInSplitted ("CP.CONTRACTPRODUCT_ID", rsContractProdIDs.size()) + "\n" +
							"           and GIP.STARTDATE <= ?\n" +
							"         order by GIP.STARTDATE desc)\n";

			stmt = con.prepareStatement (sqlStatement);

			int index = 1;
			// The ID placeholders come before the route date here, since the IN condition precedes
			// the STARTDATE filter in this query text.
			for (int i = 0; i < rsContractProdIDs.size(); i++) {
				stmt.setLong (index++, rsContractProdIDs.get(i));
			}		
			stmt.setDate (index, routeDate);
			
			rs = stmt.executeQuery ();

			parsingDataForInsurance (rs, rsContractProdInsPDTOs, false);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close (rs, stmt);
		}

		return rsContractProdInsPDTOs;
	}

	/**
	 * Extract data get for insurance
	 * 
	 * @param rs
	 * @param rsContractProdInsPDTOs
	 * @param hasBudgetProtection
	 * @throws SQLException 
	 */
	private static void parsingDataForInsurance (ResultSet rs, List<RSContractProdInsPDTO> rsContractProdInsPDTOs, boolean hasBudgetProtection) throws SQLException {
		// The columns are read by position: ID, insurance type, price, percentage. Every query
		// passed here must select them in that order.
		while (rs.next()) {
			int index = 1;
			RSContractProdInsPDTO rsContractProdInsPDTO = new RSContractProdInsPDTO ();
			rsContractProdInsPDTO.setId (rs.getLong(index++));
			// The raw type code from the database is translated by a helper, which differs for
			// budget protection and ImageCare rows.
			int insuranceTypeCode = rs.getInt(index++);
			if (hasBudgetProtection) {
				rsContractProdInsPDTO.setInsuranceTypeCode (RAMobileContractHelper.getInsuranceTypeCodeForBudgetProtection(insuranceTypeCode));
			} else {
				rsContractProdInsPDTO.setInsuranceTypeCode (RAMobileContractHelper.getInsuranceTypeCodeForImageCare(insuranceTypeCode));
			}
			rsContractProdInsPDTO.setPrice (rs.getDouble (index++));
			// getDouble returns 0 for NULL, so wasNull is needed to tell a missing price from a
			// zero price. Linen rows always select a null price.
			if(rs.wasNull()) {
				rsContractProdInsPDTO.setPrice (null);
			}
			// No wasNull check is made here, so a NULL percentage is stored as 0. ImageCare and
			// garment rows always select a null percentage.
			rsContractProdInsPDTO.setPercentage (rs.getDouble (index));

			rsContractProdInsPDTOs.add (rsContractProdInsPDTO);
		}
	}

	/**
	 * Get insurances 
	 * @param garmentIDs - garment is from CONTRACTPRODUCT,
	 * @param linenIDs - is from CONTRACTPRODUCTBGPROTECTION,
	 * @param routeDate
	 * @param hasBudgetProtectionMLP
	 * @return
	 * @throws ServerArchipelException
	 */
	private List<RSContractProdInsPDTO> getRSContractProdInsuranceForBudgetProtectionList (List<Long> garmentIDs, List<Long> linenIDs, Date routeDate, boolean hasBudgetProtectionMLP) throws ServerArchipelException {
		// Garment rows come first, followed by linen rows. Each source returns an empty list for a
		// null or empty ID list, so either side may contribute nothing.
		List <RSContractProdInsPDTO> rsContractProdInsPDTOs = null;
		List <RSContractProdInsPDTO> insuranceListGarments = getBudgetProtectionInsuranceForGarments (garmentIDs, routeDate);
		List <RSContractProdInsPDTO> insuranceListLinen = getBudgetProtectionInsuranceForLinen (linenIDs, routeDate, hasBudgetProtectionMLP);
		rsContractProdInsPDTOs = Stream.concat(insuranceListGarments.stream(), insuranceListLinen.stream())
				.collect(Collectors.toList());
		return rsContractProdInsPDTOs;
	}

	private List<RSContractProdInsPDTO> getBudgetProtectionInsuranceForGarments (List<Long>garmentIDs, Date routeDate) throws ServerArchipelException {
		// An empty list returns early because the IN condition cannot be built for zero IDs.
		if (garmentIDs == null || garmentIDs.isEmpty ()) {
			return new ArrayList<RSContractProdInsPDTO> ();
		}

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<RSContractProdInsPDTO> rsContractProdInsPDTOs = new ArrayList<RSContractProdInsPDTO> ();

		try {
			String sqlStatement = "select CONTRACTPRODUCT_ID,\n" + 
					"       PRICECOMPONENT     as INSURANCETYPE,\n" + 
					"       PRICE,\n" + 
					"       null               as PRICEPERCENTAGE\n" + 
					"  from (select CP.CONTRACTPRODUCT_ID,\n" + 
					"               GBP.PRICECOMPONENT,\n" + 
					"               GBP.PRICE,\n" + 
					"               RANK() OVER(partition by GBP.PRICECOMPONENT order by GBP.STARTDATE desc) ROWNUMBER\n" + 
					"          from GENERALBGPROTECTIONPRICE    GBP,\n" + 
					"               CONTRACTPRODUCT             CP,\n" + 
					"               CONTRACTPRODUCTBGPROTECTION CPBP,\n" + 
					"               CONTRACTPRICELIST           CPL\n" + 
					"         where GBP.PRODUCT_ID = CP.PRODUCT_ID\n" + 
					"           and GBP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" + 
					"           and CPBP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
					"           and CPL.CONTRACT_ID = CP.CONTRACT_ID\n" + 
					"           and CPL.GENERALPRICELIST_ID = GBP.GENERALPRICELIST_ID\n" + 
					"           and ((GBP.PRICECOMPONENT = ? and CPBP.GARMENTMAINTENANCE = ?) or\n" + 
					"               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTSETUP = ?) or\n" + 
					"               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTLOSS = ?) or\n" + 
					"               (GBP.PRICECOMPONENT = ? and CPBP.GARMENTREPAIR = ?))\n" + 
					"           and GBP.STARTDATE <= ?\n" + 
					"\t\t\t\t\t and " + prepareConditionsForSqlInSplitted ("CP.CONTRACTPRODUCT_ID", garmentIDs.size()) + ")\n" +
					" where ROWNUMBER = 1";

			stmt = con.prepareStatement (sqlStatement);

			int index = 1;

			// The parameters go in the order of the placeholders in the SQL: four pairs of price
			// component 1 to 4 and the flag "Y", then the route date, then the IDs. The IDs come
			// last here because the IN condition follows the date in this query.
			stmt.setInt (index++, 1);
			stmt.setString(index++, "Y");
			stmt.setInt (index++, 2);
			stmt.setString(index++, "Y");
			stmt.setInt (index++, 3);
			stmt.setString(index++, "Y");
			stmt.setInt (index++, 4);
			stmt.setString(index++, "Y");
			stmt.setDate (index++, routeDate);

			for (int i = 0; i < garmentIDs.size(); i++) {
				stmt.setLong (index++, garmentIDs.get(i));
			}		

			rs = stmt.executeQuery ();

			parsingDataForInsurance (rs, rsContractProdInsPDTOs, true);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close (rs, stmt);
		}
		return rsContractProdInsPDTOs;
	}

	private List<RSContractProdInsPDTO> getBudgetProtectionInsuranceForLinen (List<Long>linenIDs, Date routeDate, boolean hasBudgetProtectionMLP) throws ServerArchipelException {
		// An empty list returns early because the IN condition cannot be built for zero IDs.
		if (linenIDs == null || linenIDs.isEmpty ()) {
			return new ArrayList<RSContractProdInsPDTO> ();
		}

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<RSContractProdInsPDTO> rsContractProdInsPDTOs = new ArrayList<RSContractProdInsPDTO> ();

		try {
			String sqlStatement = "select CPBG.CONTRACTPRODUCT_ID,\n" + 
					"       ?                          as INSURANCETYPE,\n" + 
					"       null                       as PRICE,\n" + 
					"       CPBG.MMPSPECIFICPERCENTAGE as PRICEPERCENTAGE\n" + 
					"  from CONTRACTPRODUCTBGPROTECTION CPBG\n" + 
					" where " + prepareConditionsForSqlInSplitted ("CPBG.CONTRACTPRODUCT_ID", linenIDs.size()) + "\n" +
					"   and CPBG.MMPSPECIFICPERCENTAGE > 0";
			// The union branch adds a second placeholder for the type and a second IN list. The
			// binding below depends on this same flag to match them.
			if(hasBudgetProtectionMLP){
				sqlStatement += " union all \n" +
					" select CPBG.CONTRACTPRODUCT_ID,\r\n" + 
					"      ?                          as INSURANCETYPE,\n" + 
					"      null                       as PRICE,\n" + 
					"      CPBG.MLPSPECIFICPERCENTAGE as PRICEPERCENTAGE\n" + 
					"  from CONTRACTPRODUCTBGPROTECTION CPBG\n" + 
					" where " + prepareConditionsForSqlInSplitted ("CPBG.CONTRACTPRODUCT_ID", linenIDs.size()) + "\n" +
					"  and CPBG.MLPSPECIFICPERCENTAGE > 0";
			}
			stmt = con.prepareStatement (sqlStatement);

			int index = 1;
			// This binds the INSURANCETYPE placeholder of the first select, which comes before its
			// IN list. The MLP branch repeats this pattern with 7 and a second full copy of the
			// IDs, so the bind order must follow the order in which the SQL text was appended.
			stmt.setInt (index++, 0);

			for (int i = 0; i < linenIDs.size(); i++) {
				stmt.setLong (index++, linenIDs.get(i));
			}		
			if(hasBudgetProtectionMLP){
				stmt.setInt (index++, 7);
	
				for (int i = 0; i < linenIDs.size(); i++) {
					stmt.setLong (index++, linenIDs.get(i));
				}
			}

			rs = stmt.executeQuery ();

			parsingDataForInsurance (rs, rsContractProdInsPDTOs, true);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close (rs, stmt);
		}

		return rsContractProdInsPDTOs;
	}

	/**
	 * Get ProductID for contractProduct ID.
	 * 
	 * @param contractProductID
	 * @return productID
	 * @throws ServerArchipelException
	 */
	public long getProductIDForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The method returns -1 when no contract product has the given ID, or when the handler
		// returns after a failure.
		long productID = -1;


		try {
			String sqlStatement = " select CP.PRODUCT_ID" +
							"   from CONTRACTPRODUCT CP" +
							"  where CP.CONTRACTPRODUCT_ID = ? ";

			stmt = con.prepareStatement (sqlStatement);
			stmt.setLong (1, contractProductID);

			rs = stmt.executeQuery ();

			// Only the first row is used; the lookup is by the contract product key.
			if (rs.next ()) {
				productID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close (rs, stmt);
		}

		return productID;
	}
}
