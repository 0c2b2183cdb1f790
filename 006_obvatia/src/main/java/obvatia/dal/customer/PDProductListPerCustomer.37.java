package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {
	private static final String ADD_DELIVERYDAY = "insert " + "into PRODUCTDELIVERYDAY( PRODUCTLISTPERCUSTOMER_ID, " + "DAY_ID, " + "DELIVERYTYPE, " + "SYSTEMUSER_ID, " + "TIMESTAMP) values (" + PersistenceDelegate.getParams(5) + ")";

	/**
	 * Copies the Customer's Delivery Days to the Products in the customer's product lists
	 * that do not have that delivery day yet.
	 */
	public void copyProductDeliveryDaysFromCustomer(long custID, int tom) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtCreate = null;
		ResultSet rs = null;
		
		try {
			// One timestamp is taken before the loop, so every row inserted in this call carries
			// the same TIMESTAMP.
			Timestamp sysDate = Timestamp.valueOf(LocalDateTime.now());
			stmtCreate = con.prepareStatement(ADD_DELIVERYDAY);
			
			String sqlStatement =
				"select DISTINCT plpc.productlistpercustomer_id, cdd.day_id, cdd.deliverytype \n" +  
				"from CUSTOMERDELIVERYDAY cdd, productlistpercustomer plpc, product p \n" +
				"where cdd.customer_id = ? \n" +
				"      and plpc.customer_id = cdd.customer_id \n" +
				"      and plpc.product_id = p.product_id \n" +
				"      AND ( (p.typeofmerchandise = 2 and cdd.typeofmerchadise = p.typeofmerchandise) \n" +
				"            or \n" +
				"            (p.typeofmerchandise <> 2 and cdd.typeofmerchadise = 1) )\n" +
				"      and not exists (select plpc.productlistpercustomer_id from productdeliveryday pdd \n" +
				"                      where pdd.productlistpercustomer_id = plpc.productlistpercustomer_id \n" +
				"                            and pdd.day_id = cdd.day_id) \n" +
				"      and cdd.typeofmerchadise = ? \n" + 
				" order by plpc.productlistpercustomer_id, cdd.day_id ";
				
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong(1, custID);
			stmt.setInt(2, tom);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Only the first character of DELIVERYTYPE is stored or matched.
				char delType = rs.getString(3).charAt(0);
				
				stmtCreate.setLong(1, rs.getLong(1));
				stmtCreate.setLong(2, rs.getByte(2)); 
				stmtCreate.setString(3, String.valueOf(delType));
				stmtCreate.setLong(4, getSysUserID());
				stmtCreate.setTimestamp(5, sysDate);
	
				stmtCreate.executeUpdate();
			}
		}
		catch (Exception e) {
			// Errors are passed to the handler instead of being rethrown here. Rows inserted
			// before the failure stay in the current transaction.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtCreate);
		}
	}
	
	/**
	 * Removes all Product's Delivery Days that are not defined as a delivery day for the customer.
	 */
	public void removeProductDeliveryDaysWhenNotInCustomerDeliveryDays(long custID, int tom) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtRemove = null;
		ResultSet rs = null;
		
		try {
			stmtRemove = con.prepareStatement("delete from PRODUCTDELIVERYDAY "
						+ " where PRODUCTLISTPERCUSTOMER_ID = ?"
						+ " and DAY_ID = ?"
						+ " and DELIVERYTYPE = ?");
			
			// This selects product delivery days whose day has no customer delivery day of the
			// same merchandise type for the same customer. Only products of merchandise type tom
			// are considered.
			String sqlStatement =
				"select " + " PDD.PRODUCTLISTPERCUSTOMER_ID,\r\n" + 
				"                PDD.DAY_ID,\r\n" + 
				"                PDD.DELIVERYTYPE\r\n" + 
				"  from PRODUCTDELIVERYDAY PDD, PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P\r\n" + 
				" where PLPC.PRODUCTLISTPERCUSTOMER_ID = PDD.PRODUCTLISTPERCUSTOMER_ID\r\n" + 
				"   and PLPC.CUSTOMER_ID = ?\r\n" + 
				"   and P.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" + 
				"   and P.TYPEOFMERCHANDISE = ?\r\n" + 
				"   and not exists (select CDD.DAY_ID\r\n" + 
				"          from CUSTOMERDELIVERYDAY CDD\r\n" + 
				"         where CDD.TYPEOFMERCHADISE = P.TYPEOFMERCHANDISE\r\n" + 
				"           and CDD.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" + 
				"           and CDD.DAY_ID = PDD.DAY_ID)";
				
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong(1, custID);
			stmt.setInt(2, tom);
			rs = stmt.executeQuery();
			while (rs.next()) {
				char delType = rs.getString(3).charAt(0);
				stmtRemove.setLong(1, rs.getLong(1));
				stmtRemove.setLong(2, rs.getByte(2)); 
				stmtRemove.setString(3, String.valueOf(delType));
				// Each delete uses the full key read from the row: PLPC, day and delivery type.
				stmtRemove.executeUpdate();
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
			DbUtils.close(stmtRemove);
		}
	}

	/**
	 * Returns true if there is another Product List Per Customer of the given  Customer,
	 * Product ID, Size Definition ID where the indication for InvWash based on Soil 
	 * is set to true but Finishing Method ID is not equal to the given input Finishing 
	 * Method ID.
	 */
	public boolean existsAnotherFinMethodForInvWashBasedOnSoil(
			long custID, long prodID, long sizeID, long finMethID, 
			Date startDate, Date endDate, long plpcID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean exists = false; 
		
		try {
			// check the DATEACTIVE and DATEINACTIVE field data of PLPC
			sqlStatement =
				 "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ plpc.productlistpercustomer_id \n" +
				 "from productlistpercustomer plpc \n" +
				 "where plpc.customer_id = ? \n" +
				 "      and plpc.product_id = ? \n" + 
				 "      and plpc.sizedefinition_id = ? \n" +
				 "      and plpc.finishingmethod_id <> ? \n" + 
				 "      and plpc.dateactive < ? \n" +  
				 "      and plpc.dateinactive > ? \n" +
				 "      and plpc.productlistpercustomer_id <> ? \n" +
				 "      and plpc.invwashbasedonsoil = 'Y' ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, custID);
			stmt.setLong(idx++, prodID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, finMethID);
			// The overlap test pairs the dates crosswise. The end date bounds DATEACTIVE and the
			// start date bounds DATEINACTIVE, so a row matches when its period starts before the
			// given end and ends after the given start. For example, the period 01-03 to 31-03
			// matches a row running from 15-03 to 30-04. Both bounds are strict, so periods that
			// only touch do not count.
			stmt.setDate(idx++, endDate);
			stmt.setDate(idx++, startDate);
			stmt.setLong(idx++, plpcID);
			
			rs = stmt.executeQuery();
			exists = rs.next();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return exists;
	}

	/**
	 * Returns CUSTOMERRELATED field data from PRODUCTLISTPERCUSTOMER for the given pameters. if it does not find any 
	 * information then it returns false 
	 * @throws ServerArchipelException 
	 */
	public boolean getPLPCCustomerRelated(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean custRel = false; 
		try {
			sqlStatement = "SELECT /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ PLPC.CUSTOMERRELATED , SZ.CODE "
						+ "FROM PRODUCTLISTPERCUSTOMER PLPC, SIZEDEFINITION SZ "
						+ "WHERE PLPC.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID " 
						+ "AND PLPC.CUSTOMER_ID = ? "
						+ "AND PLPC.PRODUCT_ID = ? "
						+ "AND PLPC.FINISHINGMETHOD_ID = ? "
						+ "AND (SZ.SIZEDEFINITION_ID = ? OR SZ.CODE = '*') "
						+ "AND PLPC.DATEACTIVE<= SYSDATE "
						+ "AND PLPC.DATEINACTIVE > SYSDATE ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, finishingMethodID);
			stmt.setLong(4, sizeDefinitionID);
			
			rs = stmt.executeQuery();
			
			// a row for the specific size takes precedence over the '*' size
			while (rs.next()) {
				custRel = "Y".equals(rs.getString(1));
				String sizeCode = rs.getString(2);
				// A row with a specific size code stops the loop and keeps its flag. '*' rows keep
				// being overwritten, so the specific row wins whichever order the rows arrive in.
				// If only '*' rows exist, the last one read decides.
				if (!"*".equals(sizeCode))	
					break;
	
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally {
			DbUtils.close(rs, stmt);
		}		
		return custRel;
	}
	
	/**
	 * Returns the sort address of the specified Product for the specified customer
	 */
	public String getSortAddressPerCustProdSizeFmForOutscanScreen(
			long businessUnitID, long customerID, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String ret = null;
		try {
			String sqlStatement = " select sapc.sortaddress\n" + 
					"  from sortaddressperprodpercust sapc,\n" + 
					"      businessunit bu,\n" + 
					" (select sd.sizedefinition_id sizestarID from sizedefinition sd where sd.code = '*')\n" + 
					" where sapc.productlistpercustomer_id = F_GetIDColumnFromActivePLPC(?, ?, ?, ?, sizestarID, ?, 0)\n" + 
					"       and bu.plant_id = sapc.plant_id\n" + 
					"       and bu.businessunit_id= ?\n";
			
			stmt = con.prepareStatement( sqlStatement );
			
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx++, finishingMethodID);
			// The lookup always uses today's date, not a caller-supplied one.
			stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
			stmt.setLong(idx++, businessUnitID);

			rs = stmt.executeQuery();
			// Only the first sort address is returned; null if none is found for the business
			// unit's plant.
			if(rs.next()) 
				ret = rs.getString(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ret;
	}

	/**
	 * Returns the CODEUNIQUELY flag of the PLPC active on the specified date,
	 * false if no PLPC was found
	 * @throws ServerArchipelException 
	 */
	public boolean isPLPCCodeUniquely(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isCodeUniquely = false;
		
		try {
			// Both bounds are inclusive here, so a PLPC whose DATEINACTIVE equals the date still
			// counts as active.
			String sqlStatement = "SELECT /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ CODEUNIQUELY FROM PRODUCTLISTPERCUSTOMER WHERE CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ? AND FINISHINGMETHOD_ID = ? AND DATEACTIVE <= ? AND DATEINACTIVE >= ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, finishingMethodID);
			stmt.setDate(5, date);
			stmt.setDate(6, date);

			rs = stmt.executeQuery();
			// Only the first matching row is read, and no ordering is applied.
			if(rs.next()) {
				isCodeUniquely = "Y".equals(rs.getString(1));
			}
		}
		catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return isCodeUniquely;
	}

	/**
	 * @return if no plpc was found, use the putup type of the product. Otherwise use the personalized putup type from PLPC
	 * @throws ServerArchipelException
	 */
	public int  getSpecificPutUpTypeByPLPC(Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		ProductListPerCustomer plpc = getProductListPerCustomerLoadInfo(date, customerID, productID, sizeDefinitionID, finishingMethodID);
		return getSpecificPutUpTypeByPLPC(plpc, productID);
	}
	
	/**
	 * @return if no plpc was found, use the putup type of the product. Otherwise use the personalized putup type from PLPC
	 * @throws ServerArchipelException
	 */
	public int getSpecificPutUpTypeByPLPC(ProductListPerCustomer plpc, long productID) throws ServerArchipelException {
		// A put-up type of 0 on the PLPC means it is not personalized, so the product or plant
		// value is used instead.
		if(plpc == null || plpc.getSpecificPutUpType() == 0) 
			return getSpecificPutUpTypeByProductID(productID);
			
		return plpc.getSpecificPutUpType(); 
	}
	
	/**
	 * @param productID
	 * @return the putuptype of plantproductsetting for the current plant and given productid, or if null or 0, it returns product attribute putuptype
	 * @throws ServerArchipelException
	 */
	public int getSpecificPutUpTypeByProductID(long productID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PlantProductSettings ps = null;
		
		int putUpType = 0;
		
		try {
			String sqlStatement = "select PS.PUTUPTYPE, P.PUTUPTYPE\r\n" + 
					"  from PRODUCT P\r\n" + 
					"  left outer join PLANTPRODUCTSETTINGS PS\r\n" + 
					"    on PS.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
					"   and PS.PLANT_ID = ?\r\n" + 
					" where P.PRODUCT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			// The plant comes from the current session's business unit, so the result depends on
			// where the caller is logged in.
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
			stmt.setLong(2, productID);
			
			rs = stmt.executeQuery();
			if(!rs.next()) {
				// An unknown product ID gives 0, the same value callers treat as "no specific
				// put-up type".
				return 0;
			}
			putUpType = rs.getInt(1);
			
			// wasNull still refers to column 1 here, since no other column has been read. A NULL
			// plant setting therefore falls into the branch below and is replaced by the product's
			// own put-up type. The -1 never survives to the return.
			if(rs.wasNull()) {
				putUpType = -1;
			}
			
			// A plant setting of 0 also counts as "not set" and falls back to PRODUCT.PUTUPTYPE.
			if(rs.wasNull() || putUpType == 0) {
				putUpType = rs.getInt(2);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return putUpType;
	}
	
	public ProductListPerCustomer getProductListPerCustomerWithMaxImageCare(Date date,
		long customerID,
		long productID,
		long sizeDefinitionID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isPlpcSizeStar = false;
		// when set, the PLPC is searched without the DATEINACTIVE check as a fallback
		boolean checkForInactivePLPC = false;
		
		try {
			// There are at most two passes. The first requires the PLPC to be active on the date.
			// The second drops the DATEINACTIVE check so that an end-dated PLPC can still be
			// found. Within each pass, the exact size is tried first and then the '*' size.
			for(int j = 0; j < 2; j++) {
				isPlpcSizeStar = false;
				String sqlStatement = getSqlStatementForPLPCWithMaxImageCare(checkForInactivePLPC);

				stmt = con.prepareStatement( sqlStatement );
				stmt = bindDataIntoStatement(date, customerID, productID, sizeDefinitionID, stmt, checkForInactivePLPC);
				rs = stmt.executeQuery();

				boolean hasNext = rs.next();
				if(!hasNext) {
					isPlpcSizeStar = true;
					DbUtils.close(rs, stmt);
					stmt = con.prepareStatement( sqlStatement );
					stmt = bindDataIntoStatement(date, customerID, productID, getSpecialSizeID(), stmt, checkForInactivePLPC);
					rs = stmt.executeQuery();
				}
					
				
				// hasNext short-circuits the check, so rs.next() is only called on the '*' size
				// query. When the loop breaks, rs is positioned on the row read below.
				if(hasNext || rs.next()) {
					break;
				}
				
				// Both passes have found nothing for either size, so no PLPC exists at all.
				if(checkForInactivePLPC) 
					return null;
				else {
					checkForInactivePLPC = true;
					DbUtils.close(rs, stmt);
				}
			}
			int i = 1;
			// Columns are read by position: ID, image care, then finishing method, following the
			// SELECT list.
			ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(i++));
			plpc.setImageCare(rs.getInt(i++));
			plpc.setFinishingMethod(new FinishingMethod(rs.getLong(i)));
			plpc.setCustomerID(customerID);
			plpc.setCustomer(new Customer(customerID));
			plpc.setProduct(new Product(productID));
			// The size on the result reflects the row actually found, which is either the
			// requested size or the '*' size. The delivery days below are loaded for that same
			// size.
			plpc.setSizeDefinition(new SizeDefinition(isPlpcSizeStar ? getSpecialSizeID() : sizeDefinitionID));
			plpc.setDeliveryDays(loadActiveDeliveryDays(Transaction.getConnection(), plpc.getID(), date, customerID, productID, plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()));
			return plpc;

		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	private PreparedStatement bindDataIntoStatement(Date date, long customerID, long productID, long sizeDefinitionID, PreparedStatement stmt, boolean checkForInactivePLPC)
			throws SQLException {
		int index = 1;
		// The outer query and the MAX(IMAGECARE) subquery take the same parameter set, so it is
		// bound twice. That is 5 parameters per block (10 in total) when DATEINACTIVE is checked,
		// and 4 per block (8 in total) when it is not. The order must match
		// getSqlStatementForPLPCWithMaxImageCare.
		for(int i = 0; i < 2; i++) {
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, date);
			if(!checkForInactivePLPC) 
				stmt.setDate(index++, date);
		}
		return stmt;
	}

	private String getSqlStatementForPLPCWithMaxImageCare(boolean isPLPCEndDatedAsCustomerInactive) {
		String sqlStatement =
			" SELECT PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.IMAGECARE, PLPC.FINISHINGMETHOD_ID\n" +
			"FROM PRODUCTLISTPERCUSTOMER PLPC\n" + 
			"WHERE PLPC.PRODUCT_ID = ? \n" +
			"AND PLPC.SIZEDEFINITION_ID = ? \n" +
			"AND PLPC.CUSTOMER_ID = ? \n" +
			"AND PLPC.DATEACTIVE <= ?  \n" 
			+ (isPLPCEndDatedAsCustomerInactive ? "" : "AND PLPC.DATEINACTIVE >= ?  \n") + 
			"AND PLPC.IMAGECARE = (SELECT MAX(PLPC2.IMAGECARE)\n" +
			"                      FROM PRODUCTLISTPERCUSTOMER PLPC2\n" +
			"                      WHERE PLPC2.PRODUCT_ID = ? \n" +
			"                      AND PLPC2.SIZEDEFINITION_ID = ? \n" +
			"                      AND PLPC2.CUSTOMER_ID = ? \n" +
			"                      AND PLPC2.DATEACTIVE <= ?  \n" + (isPLPCEndDatedAsCustomerInactive ? "" : " AND PLPC2.DATEINACTIVE >= ? ")+
			") ";
		// Several rows can share the maximum image care. The most recently started one comes first
		// and is the one read.
		sqlStatement += " ORDER BY DATEACTIVE desc";
		return sqlStatement;
	}

	/**
	 * Finds the Product List per Customer active today for the wearer's customer of the given
	 * unique item and the given product, size definition and finishing method
	 * 
	 * @return productlistperCustomer if found null when not found 
	 * @throws ServerArchipelException
	 */
	public PersistentObject getPLPCForNonPoolItem(long uiID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc = null;
		long ret = 0;

		try {
			String sqlStatement = "SELECT plpc.productlistpercustomer_id, plpc.treatmentcheckscheme_id "
 					+ "FROM uniqueitemnonpool uinp, productlistpercustomer plpc, wearer w, weareremployment we "
 					+ "WHERE plpc.customer_id = w.customer_id "
 					+ "AND w.wearer_id = we.wearer_id "
 					+ "AND we.weareremployment_id = uinp.weareremployment_id "
 					+ "AND uinp.uniqueitem_id = ? "
 					+ "AND plpc.product_id = ? "
 					+ "AND plpc.sizedefinition_id = ? "
 					+ "AND plpc.finishingmethod_id = ? "
 					+ "AND plpc.dateactive <= ? "
 					+ "AND ? <= plpc.dateinactive order by plpc.dateactive desc";
 

			stmt = con.prepareStatement(sqlStatement);
			// Today's date is taken once, so both date bounds and the retry use the same value.
			Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setLong(1, uiID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, finishingMethodID);
			stmt.setDate(5, currentDate);
			stmt.setDate(6, currentDate);
			rs = stmt.executeQuery();
			// Without an exact size match, the same statement is rebound with the special size ID
			// and run again. The result set is closed first because the statement is reused.
			if(!rs.next()) {
				rs.close();
				stmt.setLong(1, uiID);
				stmt.setLong(2, productID);
				stmt.setLong(3, getSpecialSizeID());
				stmt.setLong(4, finishingMethodID);
				stmt.setDate(5, currentDate);
				stmt.setDate(6, currentDate);
				rs = stmt.executeQuery();
				if(rs.next()) {
					plpc = new ProductListPerCustomer(rs.getLong(1));
					long treatmentCheckSchemeID = rs.getLong(2);
					// A NULL treatment check scheme reads as 0. wasNull keeps it from becoming a
					// scheme with ID 0.
					if(!rs.wasNull()) {
						plpc.setTreatmentCheckScheme(new TreatmentCheckScheme(treatmentCheckSchemeID));
					}
					
				}
			} else {
				plpc = new ProductListPerCustomer(rs.getLong(1));
				long treatmentCheckSchemeID = rs.getLong(2);
				if(!rs.wasNull()) {
					plpc.setTreatmentCheckScheme(new TreatmentCheckScheme(treatmentCheckSchemeID));
				}
			}
		}
		catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		}
		finally {
			DbUtils.close(rs, stmt);
		}

		return plpc;
	}
	
	/**
	 * Finds first available date of the upcoming contract based on provided date.
	 * 
	 * @return date
	 * @throws ServerArchipelException
	 */
	public Date getStartDateForNextActivePlpc(long customerID, long productID, long sizeDefinitionID, long finishingMethodId, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date minDateActive = null;
		
		try {
			String sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ "
								+ "\t\t\t\tmin(PLPC.DATEACTIVE) "
								+ "\t from PRODUCTLISTPERCUSTOMER PLPC "
								+ " where PLPC.CUSTOMER_ID = ? "
								+ "\t \tand PLPC.PRODUCT_ID = ? "
								+ "\t\tand PLPC.SIZEDEFINITION_ID = ? "
								+ "\t\tand PLPC.FINISHINGMETHOD_ID = ? "
								+ "\t\tand PLPC.DATEACTIVE > ? ";
			
			stmt = con.prepareStatement( sqlStatement );
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setLong(idx++, finishingMethodId);
			stmt.setDate(idx++, date);
			
			rs = stmt.executeQuery();
			
			// MIN always returns one row. When no later contract exists, the value is NULL and
			// getDate returns null.
			if(rs.next()) {
				minDateActive = rs.getDate(1);
			}
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return minDateActive;
	}

}
