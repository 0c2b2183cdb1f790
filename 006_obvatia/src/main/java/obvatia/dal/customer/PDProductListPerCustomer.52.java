package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>{
	
	private PDSizeDefinition pdSizeDefinition;
	
	public boolean isFirstPLPCForCustomerAndProductUniquelyCoded(long customerID, long productID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The clause rownum <= 1 makes the database stop after one matching active row. When
			// several rows match, which one is read is not fixed.
			String sqlStatement = "select PLPC.CODEUNIQUELY \n" + 
					"from PRODUCTLISTPERCUSTOMER PLPC\n" + 
					"where PLPC.PRODUCT_ID = ?\n" + 
					"and ? between PLPC.DATEACTIVE and PLPC.DATEINACTIVE\n" + 
					"and PLPC.CUSTOMER_ID = ? and rownum <= 1";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int i = 1; 
			stmt.setLong(i++, productID);
			// The active check uses the truncated system date, so a row whose DATEINACTIVE is
			// today still counts, because between is inclusive.
			stmt.setDate(i++, ABSDateUtils.getTruncSysdate());
			stmt.setLong(i, customerID);
			
			rs = stmt.executeQuery();
			
			// Any value other than "Y", null included, counts as not uniquely coded. No active
			// row, or an error, also gives false.
			if (rs.next())
				return "Y".equals(rs.getString(1));
			
			return false;
					
		} catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return false;
		}finally{
			DbUtils.close(rs, stmt);
		}		
	}
	
	public List<ProductListPerCustomer> getPLPCShortInfoForIDs(List<Long> plpcIDs) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ProductListPerCustomer> productListPerCustomers = new ArrayList<ProductListPerCustomer>();
		
		try {
			// The three description sub-selects each contain one ? for the language, and they come
			// before the IN list in the text. This is why the language is bound first, three
			// times, at indexes 1 to 3. Any new parameter placed earlier in the SELECT shifts
			// these indexes.
			String sqlStatement = 
"select PLPC.PRODUCTLISTPERCUSTOMER_ID,\r\n" + 
"       PLPC.DATEACTIVE,\r\n" + 
"       PLPC.DATEINACTIVE,\r\n" + 
"\t\t\t\tPLPC.ALLOWRETURNTOSTOCK,\r\n" + 
"\t\t\t\tPLPC.BUDGETUSAGE,\r\n" +
"       P.PRODUCT_ID,\r\n" +
"       P.CODE,\r\n" +
"       P.ACTIVE,\r\n" + 
"       P.TYPEOFMERCHANDISE,\r\n" +
getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") + ",        SD.SIZEDEFINITION_ID,\r\n" +
"       SD.CODE,\r\n" + 
getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION") + ",        FM.FINISHINGMETHOD_ID,\r\n" +
"       FM.ACTIVE,\r\n" + 
"       FM.CODE,\r\n" + 
getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ",        C.CUSTOMER_ID,\r\n" +
"       C.CUSTOMERNUMBER,\r\n" + 
"       C.NAME,\r\n" + 
"       C.INVOICEFREQUENCY_ID,\r\n" + 
"       C.ACTIVE,\r\n" + 
"\t\t\t\tC.DATEACTIVE,\r\n" + 
"       C.DATEINACTIVE,\r\n" + 
"  \t\t\tC.CUSTOMERRELATED,\r\n" + 
"       C.DEBTOR_ID,\r\n" + 
"       C.MASTERACCOUNT_ID,\r\n" + 
"       C.COMMONCUSTOMER_ID,\r\n" + 
"       C.OTHERCUSTOMER_ID," + 
"       CU.CURRENCY_ID,\r\n" + 
"       CU.CODE,\r\n" + 
"       CU.DESCRIPTION,\r\n" + 
"       CU.DECIMALS\r\n" + 
"  from PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
"  join PRODUCT P\r\n" + 
"    on PLPC.PRODUCT_ID = P.PRODUCT_ID\r\n" + 
"  join SIZEDEFINITION SD\r\n" + 
"    on PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" + 
"  join FINISHINGMETHOD FM\r\n" + 
"    on PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID\r\n" + 
"  join CUSTOMER C\r\n" + 
"    on PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" + 
"  join CURRENCY CU\r\n" + 
"    on C.CURRENCY_ID = CU.CURRENCY_ID" + 
"      where " + prepareConditionsForSqlInSplitted("PLPC.PRODUCTLISTPERCUSTOMER_ID", plpcIDs, plpcIDs.size());
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			
			//set the language parameters for sub-selects
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			
			rs = stmt.executeQuery();

			while (rs.next()){
				// Columns are read by position. Every setter below must follow the SELECT column
				// order exactly, with the three description columns placed right after each
				// entity's code columns.
				idx = 1; 
				
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(idx++));
				plpc.setDateActive(rs.getDate(idx++));
				plpc.setDateInactive(rs.getDate(idx++));
				plpc.setAllowReturnToStock(rs.getInt(idx++));
				plpc.setBudgetUsage(rs.getInt(idx++));
				// Budget usage 2 triggers an extra load of the distribution points with no budget
				// for each such row, one query per row inside the result loop.
				if (plpc.getBudgetUsage() == 2) {
					// fetch PLPCDistribPointNoBudget
					plpc.setAllPLPCDistribPointNoBudget(genericLoadAll(plpc.getID(), PLPCDistribPointNoBudget.class));
				}
								
				plpc.setProduct(new Product(rs.getLong(idx++)));
				plpc.getProduct().setCode(rs.getString(idx++));
				plpc.getProduct().setActive("Y".equals(rs.getString(idx++)));
				plpc.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
				
				// description
				plpc.getProduct().setDescription(rs.getString(idx++));
				plpc.getProduct().setAllDescriptions(new ArrayList<DescriptionObject>());
				// Only the current-language description is loaded, so the description list holds
				// just this one entry, tagged 'X'.
				plpc.getProduct().getAllDescriptions().add(new DescriptionObject('X', getSession().getCurrentLanguage(),plpc.getProduct().getDescription()));
				
				
				plpc.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				plpc.getSizeDefinition().setCode(rs.getString(idx++));
				
				// description
				plpc.getSizeDefinition().setDescription(rs.getString(idx++));
				plpc.getSizeDefinition().setAllDescriptions(new ArrayList<DescriptionObject>());
				plpc.getSizeDefinition().getAllDescriptions().add(new DescriptionObject('X', getSession().getCurrentLanguage(),plpc.getSizeDefinition().getDescription()));
				
				plpc.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				plpc.getFinishingMethod().setActive("Y".equals(rs.getString(idx++)));
				plpc.getFinishingMethod().setCode(rs.getString(idx++));
				
				// description
				plpc.getFinishingMethod().setDescription(rs.getString(idx++));
				plpc.getFinishingMethod().setAllDescriptions(new ArrayList<DescriptionObject>());
				plpc.getFinishingMethod().getAllDescriptions().add(new DescriptionObject('X', getSession().getCurrentLanguage(),plpc.getFinishingMethod().getDescription()));
				
				// customer
				plpc.setCustomer(new Customer(rs.getLong(idx++)));
				
				// customer number
				plpc.getCustomer().setNumber(rs.getLong(idx++));
				plpc.getCustomer().setName(rs.getString(idx++));
				plpc.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
				plpc.getCustomer().setActive("Y".equals(rs.getString(idx++)));
				plpc.getCustomer().setDateActive(rs.getDate(idx++));
				plpc.getCustomer().setDateInactive(rs.getDate(idx++));
				plpc.getCustomer().setCustomerRelated(rs.getInt(idx++));
				
				// The wasNull checks keep the optional references null when the column is null,
				// instead of building an object with ID 0.
				long debtorID = rs.getLong(idx++);
				if (!rs.wasNull())
					plpc.getCustomer().setDebtor(new Debtor(debtorID));
				
				long masterAccountID = rs.getLong(idx++);
				if (!rs.wasNull())
					plpc.getCustomer().setMasterAccount(new MasterAccount(masterAccountID));
				
				long commonCustomerID = rs.getLong(idx++);
				if (!rs.wasNull())
					plpc.getCustomer().setCommonCustomer(new Customer(commonCustomerID));
				
				long otherCustomerID = rs.getLong(idx++);
				if (!rs.wasNull())
					plpc.getCustomer().setOtherCustomer(new Customer(otherCustomerID));
								
				plpc.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
				plpc.getCustomer().getCurrency().setCode(rs.getString(idx++));
				plpc.getCustomer().getCurrency().setDescription(rs.getString(idx++));
				// The last column is read with idx unchanged, because it is the final column.
				plpc.getCustomer().getCurrency().setDecimals(rs.getInt(idx));
				
				//add the object to the list
				productListPerCustomers.add(plpc);
			}
					
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return productListPerCustomers;
		} finally {
			DbUtils.close(rs, stmt);
		}	
		return productListPerCustomers;
		
	}
	
	public void updateDateActiveAndDateInactiveForPLPC(long plpcID, Date dateActive, Date dateInactive) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
"update PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
"   set PLPC.DATEACTIVE    = ?,\r\n" + 
"       PLPC.DATEINACTIVE  = ?,\r\n" + 
"       PLPC.SYSTEMUSER_ID = ?,\r\n" + 
"       PLPC.TIMESTAMP     = ?\r\n" + 
" where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?" ;	
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setDate(index++, dateActive);
			stmt.setDate(index++, dateInactive);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			// Audit columns are set to the session user and the application server's current time,
			// not to the database time.
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, plpcID);
			
			stmt.executeUpdate();
			
					
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}	
	}
	
	public void increaseQuantityReturnedWith(long plpcID, int qtyToAdd) throws ServerArchipelException {

		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
"update PRODUCTLISTPERCUSTOMER PLPC\r\n" + 
"   set PLPC.QUANTITYRETURNED = QUANTITYRETURNED + ?,\r\n" + 
"       PLPC.SYSTEMUSER_ID = ?,\r\n" + 
"       PLPC.TIMESTAMP     = ?\r\n" + 
" where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, qtyToAdd);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, plpcID);
			
			stmt.executeUpdate();
			
					
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}	
	}
	
	public List<Long> getAllSizesFromActivePlpcBM1RentForCustomerProduct(long customerID, long productID, Date date) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		List<Long> sizeList = new ArrayList<Long>();
		
		try {
			String sqlStatement = "select PLPC.SIZEDEFINITION_ID\n" + 
					"from PRODUCTLISTPERCUSTOMER PLPC\n" + 
					"where PLPC.CUSTOMER_ID = ?\n" + 
					"and PLPC.PRODUCT_ID = ?\n" + 
					"and PLPC.DATEINACTIVE > ?\n" + 
					"and PLPC.DATEACTIVE <= ?\n" + 
					"and PLPC.BILLINGMETHOD = 1\n" + 
					"and PLPC.BM1RENTCPWMAX > 0";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setDate(index++, date);
			// The same date is bound to both bounds.
			stmt.setDate(index, date);
			
			rs = stmt.executeQuery();

			while (rs.next())
				sizeList.add(rs.getLong(1));
			
					
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return sizeList;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return sizeList;
	}
	
	public boolean existActivePLPCLinesWithRentBM1CPWMax(long customerID) throws ServerArchipelException{

		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select 1\n" + 
					"from PRODUCTLISTPERCUSTOMER PLPC\n" + 
					"where PLPC.CUSTOMER_ID = ?\n" + 
					"and PLPC.DATEINACTIVE > ?\n" + 
					"and PLPC.BM1RENTCPWMAX > 0";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index, Date.valueOf(LocalDate.now()));
			
			rs = stmt.executeQuery();

			return rs.next();		
					
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}
	
	public void updateSRCMethod(long plpcID, int srcMethod) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// Only SRCMETHOD changes; the audit columns are left untouched, unlike the other
			// updates.
			String sqlStatement = "update PRODUCTLISTPERCUSTOMER PLPC" + 
					"   set PLPC.SRCMETHOD = ?" + 
					" where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setInt(index++, srcMethod);
			stmt.setLong(index, plpcID);
			
			stmt.executeUpdate();
			
					
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		
		
	}
	
	public boolean existActivePLPC(long customerID, long productID, long sizeDefinitionID, Date deliveryDate) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
					  "select 1\n" 
					+ "from PRODUCTLISTPERCUSTOMER PLPC\n"
					+ "where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
					+ " and ? between DATEACTIVE and DATEINACTIVE ";
		
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setDate(index, deliveryDate);
			
			rs = stmt.executeQuery();
			
			return rs.next();
					
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}
	
	public boolean existActivePLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID ) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The star size ID is read before the try block, so a failure here is not passed to the
		// exception handler and escapes to the caller.
		long sizeStarID = pdSizeDefinition.getSizeStarID();

		try {

			String sqlStatement = 
					  "select 1\n" 
					+ "from PRODUCTLISTPERCUSTOMER PLPC \n"
					+ "where CUSTOMER_ID = ? and PRODUCT_ID = ? and FINISHINGMETHOD_ID = ? \n" 
					+ " and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID = " + sizeStarID + ") \n"
					+ " and ? between DATEACTIVE and DATEINACTIVE ";
		
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, sizeDefinitionID);
			// This overload always checks against today, while the other one uses the delivery
			// date given by the caller.
			stmt.setDate(index, Date.valueOf(LocalDate.now()));
			
			rs = stmt.executeQuery();
			
			return rs.next();
					
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	public boolean existsPLPCWithChargeRentStock(long customerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = 
					  "select PRODUCTLISTPERCUSTOMER_ID\r\n" + 
					  "  from PRODUCTLISTPERCUSTOMER\r\n" + 
					  " where CUSTOMER_ID = ?\r\n" + 
					  "   and CHARGERENTONSTOCK = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setString(index, "Y");
			
			rs = stmt.executeQuery();
			
			return rs.next();
					
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
	}
	
	public double getBM6InventoryMaintPercFactor(long plpcID) throws ServerArchipelException {
		
		double invMaint = 0d;
		
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = " select PACK_BM6.GETCURRENTFACTORS(?) as FACTORS from DUAL ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, plpcID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				// The database function returns a structured object; only attribute index 1 (the
				// second attribute) is read here as the inventory maintenance factor. A null
				// attribute gives 0.
				Struct jdbcStruct = (Struct) rs.getObject(1);
				Object[] obj = jdbcStruct.getAttributes();
				// The attribute goes through toString, so a numeric type the driver chooses, such
				// as BigDecimal, is parsed as text.
				invMaint = (obj[1] != null) ? Double.parseDouble(obj[1].toString()) : 0d;
			}
			
					
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return invMaint;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return invMaint;
		
	}
	
	public double getSoilWeightFromPLPCorProductSize(Date date, long customerId, long productId, long sizeId, long finishingMethId) throws ServerArchipelException{

		// order by 2 asc, the first SOILWEIGHT bigger than zero is taken
		String sqlStatement ="\tselect PLPC.SOILWEIGHT, 1\r\n" 
						    +"  from PRODUCTLISTPERCUSTOMER PLPC\r\n" 
						    +"where PLPC.PRODUCT_ID = ?\r\n" 
						    +"   and PLPC.SIZEDEFINITION_ID = ?\r\n" 
						    +"   and PLPC.FINISHINGMETHOD_ID = ?\r\n" 
						    +"   and PLPC.CUSTOMER_ID = ?\r\n"  
						    +"   and PLPC.DATEACTIVE <= ?\r\n" 
						    +"   and PLPC.DATEINACTIVE > ?\r\n" 
						    +"union all\r\n" 
						    +"select PLPC.SOILWEIGHT, 2\r\n" 
						    +"  from PRODUCTLISTPERCUSTOMER PLPC\r\n" 
						    +"where PLPC.PRODUCT_ID = ?\r\n" 
						    +"   and PLPC.SIZEDEFINITION_ID = ?\r\n" 
						    +"   and PLPC.FINISHINGMETHOD_ID = ?\r\n"  
						    +"   and PLPC.CUSTOMER_ID = ?\r\n" 
						    +"   and PLPC.DATEACTIVE <= ?\r\n" 
						    +"   and PLPC.DATEINACTIVE > ?\r\n" 
						    +"union all\r\n" 
						    +"select PS.THEORETICALWEIGHT, 3\r\n"
						    +"  from PRODUCTSIZE PS\r\n" 
						    +"where PS.PRODUCT_ID = ?\r\n"  
						    +"   and PS.SIZEDEFINITION_ID = ?\r\n"
						    +"order by 2 asc\r\n";   				    
						    								
		PreparedStatement stmt = null;
		ResultSet rs = null;
        Connection con = Transaction.getConnection();		
		try {
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setLong(index++, productId);
			stmt.setLong(index++, sizeId);
			stmt.setLong(index++, finishingMethId); 
														
			stmt.setLong(index++, customerId);
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			
// here the marking - special size
															
			stmt.setLong(index++, productId);
			// The second branch takes the special size instead of the requested one. Its bind
			// order matches the first branch, so the twelve parameters before the last two must
			// stay in this sequence.
			stmt.setLong(index++, getSpecialSizeID());
			stmt.setLong(index++, finishingMethId); 
																				
			stmt.setLong(index++, customerId);
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			
// here the original size requested

			stmt.setLong(index++, productId);
			stmt.setLong(index++, sizeId);
															
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				// rs.getDouble turns SQL null into 0, so a null weight is skipped like a zero one.
				if (rs.getDouble(1) > 0d) {
					return rs.getDouble(1);
				}
			}				
		} catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return 0d;
	}
	
	
}
