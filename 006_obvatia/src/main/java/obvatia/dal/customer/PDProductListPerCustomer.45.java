package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.ra.CustomerProductDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDSizeDefinition pdSizeDefinition;


	/****************************************************************************************/
	/**                                   Sql functions                                    **/
	/****************************************************************************************/

	// Select column with the highest image care price id found for the customer or its general insurance price list (0 if none)
	private String getImageCareQuerry(){
		return ", (" +
				"select max(IMAGECAREPRICE.IMAGECAREID)\r\n" +
				"          from ((select NVL(min(CUSTOMERIMAGECAREPRICE_ID), 0) as IMAGECAREID\r\n" +
				"                           from CUSTOMERIMAGECAREPRICE CIP\r\n" +
				"                          where CIP.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
				"                            and CIP.PRODUCT_ID = P.PRODUCT_ID\r\n" +
				"                            and CIP.SIZEDEFINITION_ID = P.SIZEDEFINITION_ID\r\n" +
				"                            and CIP.STARTDATE < sysdate) union all\r\n" +
				"                        (select NVL(min(GIP.GENERALINSURANCEPRICE_ID), 0) as IMAGECAREID\r\n" +
				"                           from PRICELISTPERCUSTOMER PRPC\r\n" +
				"                           join GENERALINSURANCEPRICE GIP\r\n" +
				"                             on GIP.GENERALPRICELIST_ID =\r\n" +
				"                                PRPC.GENERALPRICELIST_ID\r\n" +
				"                          where PRPC.PRICETYPE = 9\r\n" +
				"                            and PRPC.CUSTOMER_ID = P.CUSTOMER_ID\r\n" +
				"                            and PRPC.GENERALPRICELIST_ID is not null\r\n" +
				"                            and PRPC.DATEACTIVE < sysdate\r\n" +
				"                            and GIP.STARTDATE < sysdate\r\n" +
				"                            and GIP.PRODUCT_ID = P.PRODUCT_ID\r\n" +
				"                            and GIP.SIZEDEFINITION_ID = P.SIZEDEFINITION_ID)) IMAGECAREPRICE) as IMAGECAREDAMAGEINSURANCE \r\n";
	}

	/**
	 * Reads columns starting at index in a fixed order, whose width depends on the active modules.
	 * Nothing is read unless bill damage or loss replacement is allowed. Later blocks overwrite
	 * the flags set by earlier ones.
	 */
	private void populateCustProdDTOWithDamageAndLossInsuranceDataForRA(ResultSet rs,
																		CustomerProductDTO cpDTO,
																		int index,
																		Date minRouteDate) throws SQLException{
		boolean hasImageCareModule = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
		boolean hasRouteAssistantBillDamageModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTBILLDAMAGE);
		boolean hasBudgetProtectionModule = hasBudgetProtection();
		if(hasRouteAssistantBillDamageModule || isAllowRAReplaceLossGarment()) {
			int customerGarmentInsurance = rs.getInt(index++); //ImageCareInsurance
			Date customerGarmentInsuranceDate = rs.getDate(index++); //ImageCareInsuranceDate

			// The insurance code counts only once its date is on or before minRouteDate; codes 4,
			// 5 and 7 give damage cover.
			cpDTO.setDamageInsurance((customerGarmentInsurance==4 ||
									 customerGarmentInsurance==5 ||
									 customerGarmentInsurance==7)
						&&
						ABSDateUtils.compareSQLDates(customerGarmentInsuranceDate, minRouteDate) <=0 ? 1:0);

			// Codes 2, 3, 6 and 7 give loss cover, so code 7 sets both damage and loss.
			cpDTO.setLossInsurance((customerGarmentInsurance==2 ||
								   customerGarmentInsurance==3 ||
								   customerGarmentInsurance==6 ||
								   customerGarmentInsurance==7)
					&&
					ABSDateUtils.compareSQLDates(customerGarmentInsuranceDate, minRouteDate) <=0 ? 1:0);
			
			// When budget protection is active it overrides the insurance-code result, and it
			// reads two more columns, so the column order in the query must match this read order.
			if(hasBudgetProtectionModule) {
				if(cpDTO.getBudgetProtection() == null) {
					cpDTO.setBudgetProtection(new PLPCBudgetProtection(cpDTO.getPlpc_id()));
				}
				cpDTO.getBudgetProtection().setGarmentMaintenance("Y".equals(rs.getString(index++)));
				cpDTO.getBudgetProtection().setGarmentLossPercentage(rs.getDouble(index++));
				cpDTO.setDamageInsurance(cpDTO.getBudgetProtection().isGarmentMaintenance()? 1:0);
				// Loss counts only when garment loss is on and the percentage is exactly 100; a
				// partial percentage gives 0.
				cpDTO.setLossInsurance(cpDTO.getBudgetProtection().isGarmentLoss() &&
									   cpDTO.getBudgetProtection().getGarmentLossPercentage() == 100 ? 1:0);
			}
			
			// Image care is applied last and overrides both earlier results. It reads the column
			// at index without advancing, so that column must be the last one read.
			if(hasImageCareModule){
				int customerImageCareID = rs.getInt(index);
				cpDTO.setDamageInsurance(customerImageCareID > 0? 1:0);
				cpDTO.setLossInsurance(customerImageCareID > 0 && (cpDTO.getImageCare()==2 ||
																  cpDTO.getImageCare()==3 ||
																  cpDTO.getImageCare()==6 ||
																  cpDTO.getImageCare()==7) ? 1:0);
			}
		} 
	}

	/**
	* This method returns true or false if the product from the customer has free clean
	* change. If no line exists for the given size, the special size is tried.
	*/
	public boolean isFreeCleanChange(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean free = false;

		try {
			String sqlStatement = "select FREECLEANCHANGE from PRODUCTLISTPERCUSTOMER "
				+ "where CUSTOMER_ID = ? "
				+ "and PRODUCT_ID = ? "
				+ "and SIZEDEFINITION_ID = ? "
				+ "and DATEACTIVE <= ? "
				+ "and DATEINACTIVE >= ? ";
			// With a finishing method, "select " (7 characters) is cut off and replaced by a
			// hinted select, and a sixth parameter is added. Both branches below must set
			// parameter 6 under the same condition.
			if(finishingMethodID > 0) {
				sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ "
							+ sqlStatement.substring(7) 
							+ " and FINISHINGMETHOD_ID = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setDate(4, date);
			stmt.setDate(5, date);
			if(finishingMethodID > 0) {
				stmt.setLong(6, finishingMethodID);				
			}
			rs = stmt.executeQuery();

			// No line for the exact size, so the same statement is run again with the star size.
			// Returns false when neither size has an active line.
			if (!rs.next()) {
				// try it out with the special size
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				stmt.setLong(3, getSpecialSizeID());
				stmt.setDate(4, date);
				stmt.setDate(5, date);
				if(finishingMethodID > 0) {
					stmt.setLong(6, finishingMethodID);				
				}
				// The first result set is closed before the statement is run again.
				DbUtils.close(rs);
				rs = stmt.executeQuery();
				if (!rs.next()) {
					return false;
				} else {
					free = "Y".equals(rs.getString(1));
				}
			} else {
				free = "Y".equals(rs.getString(1));
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return free;
	}

	/**
	 * Keeps the product lines that, for the distribution point and date, have a standard delivery line
	 * without delivery scheme or whose delivery schemes include the date.
	 *  
	* @param allPLPC
	* @param dipID
	* @param date
	* @return
	* @throws ServerArchipelException
	 */
	public List<ProductListPerCustomer> getSoilCountFilteredOnDeliveryScheme(List<ProductListPerCustomer> allPLPC, long dipID, Date date) throws ServerArchipelException {
		List<ProductListPerCustomer> filteredPLPC = new ArrayList<ProductListPerCustomer>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DeliverySchemeProcedures dsp = Main.getBean(DeliverySchemeProcedures.class);

		try {
			String sqlStatement = "SELECT DISTINCT sdl.deliveryscheme_id, ds.code, ds.defaultdeliveryscheme, ds.frequency, ds.offsetweek, ds.systemuser_id, ds.timestamp \n" +
									"  FROM PRODUCTLISTPERDISTRIBPOINT plpdp, standarddeliveryline sdl\n" +
									"  LEFT OUTER JOIN deliveryscheme ds\n" +
									"    ON ds.deliveryscheme_id = sdl.deliveryscheme_id\n" +
									" WHERE plpdp.productlistperdistribpoint_id = sdl.productlistperdistribpoint_id\n" +
									"   AND plpdp.distributionpoint_id = ?\n" +
									"   AND plpdp.product_id = ?\n" +
									"   AND plpdp.sizedefinition_id = ?\n" +
									"   AND plpdp.finishingmethod_id = ?\n" +
									"   AND sdl.dateactive <= ? \n" +
									"   AND ? < sdl.dateinactive \n" +
									"ORDER BY sdl.deliveryscheme_id NULLS FIRST ";
			stmt = con.prepareStatement(sqlStatement);
			DeliveryScheme ds = null;
			ProductListPerCustomer plpc = null;
			ArrayList<DeliveryScheme> listDS = null;
			boolean okToAdd = false;
			Iterator<ProductListPerCustomer> it = allPLPC.iterator();
			// One prepared statement is reused for every product line. Parameters are cleared and
			// bound again each time, and each product line needs getProduct, getSizeDefinition and
			// getFinishingMethod to be non-null.
			while (it.hasNext()) {
				plpc = it.next();
				okToAdd = false;
				stmt.clearParameters();
				int index = 1;
				stmt.setLong(index++, dipID);
				stmt.setLong(index++, plpc.getProduct().getID());
				stmt.setLong(index++, plpc.getSizeDefinition().getID());
				stmt.setLong(index++, plpc.getFinishingMethod().getID());
				stmt.setDate(index++, date);
				stmt.setDate(index++, date);
				// Each new execution replaces rs. Only the last result set is closed in finally.
				rs = stmt.executeQuery();
				listDS = new ArrayList<DeliveryScheme>();
				while (rs.next()) {
					index = 1;
					long id = rs.getLong(index++);
					if (rs.wasNull()) {
						// there's a standarddeliverline for this plpc for date & dipID without any deliveryscheme
						okToAdd = true;
						break;
					}
					ds = new DeliveryScheme(id);
					ds.setCode(rs.getString(index++));
					ds.setDefault("Y".equals(rs.getString(index++)));
					ds.setFrequency(rs.getInt(index++));
					ds.setOffsetWeek(rs.getInt(index++));
					ds.setSystemUserID(rs.getLong(index++));
					ds.setTimestamp(rs.getTimestamp(index++));
					listDS.add(ds);
				}
				// A product line with no standard delivery line at all gives an empty list and is
				// left out.
				if (!okToAdd && !listDS.isEmpty()) {
					okToAdd = dsp.isDateInDelSchemeList(date, listDS);
				}
				if (okToAdd) {
					filteredPLPC.add(plpc);
				}
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return filteredPLPC;
	}
	
	/**
	 * Returns the PLPC active today for the customer number, matching the product code (legacy code first)
	 * and the size code (legacy code first, or the '*' size).
	 * 
	 * @param customerNumber
	 * @param productCode
	 * @param sizeCode
	 * @return
	 * @throws ServerArchipelException
	 */
	public ProductListPerCustomer getProductListPerCustomerForGD(long customerNumber, String productCode, String sizeCode) throws ServerArchipelException{
		Connection conn = Transaction.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try{
			String queryString = "SELECT PLPC.PRODUCTLISTPERCUSTOMER_ID, P.PRODUCT_ID, SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID\n" +
								 "  FROM PRODUCTLISTPERCUSTOMER PLPC,\n" +
								 "       CUSTOMER               C,\n" +
								 "       PRODUCT                P,\n" +
								 "       SIZEDEFINITION         SD,\n" +
								 "       FINISHINGMETHOD        FM\n" +
								 " WHERE PLPC.PRODUCT_ID = P.PRODUCT_ID\n" +
								 "   AND PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n" +
								 "   AND PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" +
								 "   AND PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\n" +
								 "   AND PLPC.DATEACTIVE <= ?\n" +
								 "   AND PLPC.DATEINACTIVE > ?\n" +
								 "   AND nvl(P.LEGACYPRODUCTCODE, P.CODE) = ?\n" +
								 "   AND (nvl(SD.LEGACYSIZECODE, SD.CODE) = ?  OR nvl(SD.LEGACYSIZECODE, SD.CODE) = '*')\n" +
								 "   AND C.CUSTOMERNUMBER = ?\n"+
								 " ORDER BY PLPC.GDIMPORTRELEVANT DESC, FM.CODE";

			ps = conn.prepareStatement(queryString);
			
			int index = 1;
			// Both date parameters are today, so the line must be active today: DATEACTIVE is
			// inclusive and DATEINACTIVE is exclusive.
			ps.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			ps.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			ps.setString(index++, productCode);
			ps.setString(index++, sizeCode);
			ps.setLong(index++, customerNumber);
			rs = ps.executeQuery();
			
			// Only the first row is used; returns null when nothing matches.
			if(rs.next()){
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
				plpc.setProduct(new Product(rs.getLong(2)));
				plpc.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
				plpc.getSizeDefinition().setCode(rs.getString(4));
				plpc.setFinishingMethod(new FinishingMethod(rs.getLong(5)));
				return plpc;
			}else
				return null;
			
		}catch(Exception sqle){
			ExceptionHandlerServer.handle(sqle);
		}finally{
			try{
				DbUtils.close(rs, ps);
			}catch(Exception sqle){
				ExceptionHandlerServer.handle(sqle);
			}
		}
		return null;
	}
	
	/**
	 * Returns the scheme of the line with the given size or the star size, or -1 when there is
	 * none. No date filter is applied, and if several rows match, the first one returned by the
	 * database is used.
	 */
	public long getResidualValueSchemeID(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try{
			sqlStatement = "SELECT PLPC.RESIDUALVALUESCHEME_ID "+
						   "FROM PRODUCTLISTPERCUSTOMER PLPC "+
						   "WHERE PLPC.FINISHINGMETHOD_ID = ? "+
						   "AND (PLPC.SIZEDEFINITION_ID = ? or  PLPC.SIZEDEFINITION_ID = ? ) "+
						   "AND PLPC.PRODUCT_ID = ? "+
						   "AND PLPC.CUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, finMethID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, getSpecialSizeID());
			stmt.setLong(index++, productID);
			stmt.setLong(index++, customerID);
			
			rs = stmt.executeQuery();
			if(!rs.next())
				return -1;
			else
				return rs.getLong(1);
			
		}catch(Exception sqle){
			ExceptionHandlerServer.handle(sqle);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Sets ALLOWPREWASH on the customer's lines that are not yet inactive, but only for products
	 * whose ALLOWPREWASH is 2.
	 */
	public void updatePLPCPreWashFromCustomer(long customerID, int preWash) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = 
					" UPDATE PRODUCTLISTPERCUSTOMER PLPC "
					+ " SET PLPC.ALLOWPREWASH = ? "
					+ " WHERE PLPC.DATEINACTIVE > ? "
					+ " AND PLPC.CUSTOMER_ID = ? "
					+ " AND PLPC.PRODUCT_ID IN (SELECT P.PRODUCT_ID FROM PRODUCT P "
					+ " WHERE P.PRODUCT_ID = PLPC.PRODUCT_ID "
					+ " AND P.ALLOWPREWASH = ?) "
					;

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// The prewash value is bound with setLong even though it is an int.
			stmt.setLong(index++, preWash);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, customerID);
			stmt.setInt(index++, 2);
			
			stmt.executeUpdate();

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Parameters are bound in the same order the clauses are appended. The preWash and filterPLPC
	 * conditions here must stay in step with the string-building conditions above.
	 */
	public void updatePLPCPreWashFromProduct(long productID, boolean filterPLPC, int preWash) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement =
					" UPDATE PRODUCTLISTPERCUSTOMER PLPC "
					+ " SET PLPC.ALLOWPREWASH = ? "
					+ " WHERE PLPC.DATEINACTIVE > ? "
					+ " AND PLPC.PRODUCT_ID = ? "
					;
			// For preWash 1, only lines of customers with PREWASHFORGARMENTS = 1 are changed. With
			// filterPLPC, only lines whose ALLOWPREWASH is currently 0 are changed.
			if(preWash == 1){
				sqlStatement += " AND PLPC.CUSTOMER_ID IN (SELECT C.CUSTOMER_ID FROM CUSTOMER C "
						+ " WHERE PLPC.CUSTOMER_ID = C.CUSTOMER_ID "
						+ " AND C.PREWASHFORGARMENTS = ?) ";
				if (filterPLPC) {
					sqlStatement += " AND PLPC.ALLOWPREWASH = ? ";
				}						
			}
			// For preWash 0 with filterPLPC, only lines whose ALLOWPREWASH is above 0 are reset.
			// Any other preWash value updates every active line of the product.
			if(preWash == 0 && filterPLPC){
				sqlStatement += " AND PLPC.ALLOWPREWASH > ? ";
			}

			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, preWash);
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, productID);
			if(preWash == 1){
				stmt.setByte(index++, (byte) 1); // 1 = yes, 0 = no
				if(filterPLPC)
					stmt.setInt(index++, 0);
			}
			if(preWash == 0 && filterPLPC)
				stmt.setInt(index++, 0);
			
			stmt.executeUpdate();

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Checks whether the customer has at least one active line. It can also require the product's
	 * ALLOWPREWASH to be 2 and the line's ALLOWPREWASH to be above 0. ROWNUM < 2 stops after the
	 * first row.
	 */
	public boolean existsPLPCForAllowPreWashCustomer(long customerID,
			boolean filterProduct,
			boolean filterPLPC) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try{
			
			sqlStatement = " SELECT 1 "
					+ " FROM PRODUCTLISTPERCUSTOMER PLPC "
					+ " INNER JOIN CUSTOMER C ON PLPC.CUSTOMER_ID = C.CUSTOMER_ID ";
			if(filterProduct)
				sqlStatement += " INNER JOIN PRODUCT P ON PLPC.PRODUCT_ID = P.PRODUCT_ID ";
			
			sqlStatement += " WHERE PLPC.DATEINACTIVE > ? "
					+ " AND C.CUSTOMER_ID = ? ";
			
			if(filterProduct)
				sqlStatement += " AND P.ALLOWPREWASH = ? ";
			if(filterPLPC)
				sqlStatement += " AND PLPC.ALLOWPREWASH > ? ";
			
			sqlStatement += " AND ROWNUM < 2 ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, customerID);
			if(filterProduct)
				stmt.setInt(index++, 2);
			if(filterPLPC)
				stmt.setInt(index++, 0);
			
			rs = stmt.executeQuery();
			
			if(!rs.next())
				return false;
			else
				return true;
			
		}catch(Exception sqle){
			ExceptionHandlerServer.handle(sqle);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public boolean existsPLPCForAllowPreWashProduct(long productID,
			boolean filterCustomer,
			boolean filterPLPC,
			boolean plpcWithPreWash) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try{
			
			sqlStatement = " SELECT 1 "
					+ " FROM PRODUCTLISTPERCUSTOMER PLPC "
					+ " INNER JOIN PRODUCT P ON PLPC.PRODUCT_ID = P.PRODUCT_ID ";
			if(filterCustomer)
				sqlStatement += " INNER JOIN CUSTOMER C ON PLPC.CUSTOMER_ID = C.CUSTOMER_ID ";
			
			sqlStatement += " WHERE PLPC.DATEINACTIVE > ? "
					+ " AND P.PRODUCT_ID = ? ";
			
			if(filterCustomer)
				sqlStatement += " AND C.PREWASHFORGARMENTS = ? ";
			// Either branch adds exactly one placeholder, and the single bind of 0 below covers
			// both of them: above 0 means prewash, and equal to 0 means none.
			if(filterPLPC && plpcWithPreWash)
				sqlStatement += " AND PLPC.ALLOWPREWASH > ? ";
			if(filterPLPC && !plpcWithPreWash)
				sqlStatement += " AND PLPC.ALLOWPREWASH = ? ";
			
			sqlStatement += " AND ROWNUM < 2 ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, productID);
			if(filterCustomer)
				stmt.setByte(index++, (byte) 1); // 1 = yes, 0 = no
			if(filterPLPC)
				stmt.setInt(index++, 0);
			
			rs = stmt.executeQuery();
			
			if(!rs.next())
				return false;
			else
				return true;
			
		}catch(Exception sqle){
			ExceptionHandlerServer.handle(sqle);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * The star size is the one used as a fallback when no line exists for the requested size.
	 */
	public long getSpecialSizeID() throws ServerArchipelException{
	    return pdSizeDefinition.getSizeStarID();
	}
}
