package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerExtended;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueItem;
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
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	
	public int getBundleSize(long customerID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index;
		int bundleSize = 0;
		String sqlStatement = null; 
		boolean hadNext = false;
		try {
			sqlStatement = "SELECT PLPC.CUSTOMBUNDLESIZE FROM PRODUCTLISTPERCUSTOMER PLPC " +
			                   "WHERE PLPC.FINISHINGMETHOD_ID = ? AND PLPC.SIZEDEFINITION_ID = ? AND PLPC.PRODUCT_ID = ? AND PLPC.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, finMethID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			
			hadNext = rs.next();
			// Bundle size falls back in three steps: the customer's own CUSTOMBUNDLESIZE, then the
			// plant setting for the current business unit's plant, then the product size default.
			// A missing row and a stored 0 both count as "not set" and move on to the next level.
			if (!hadNext || rs.getInt(1) == 0) {
				rs.close();
				stmt.close();
				
				sqlStatement = "SELECT PPSS.PACKINGAMOUNT FROM PLANTPRODUCTSIZESETTINGS PPSS WHERE PPSS.SIZEDEFINITION_ID = ? AND PPSS.PRODUCT_ID = ? AND PPSS.PLANT_ID = ?";
				stmt = con.prepareStatement(sqlStatement);
				index = 1;
				stmt.setLong(index++, sizeID);
				stmt.setLong(index++, productID);
				// The plant level needs a session with a current business unit. Without one this
				// throws, the catch block handles it, and the method returns 0.
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());
				rs = stmt.executeQuery();
				
				hadNext = rs.next();
				if (!hadNext || rs.getInt(1) == 0) {
					rs.close();
					stmt.close();
					
					sqlStatement = "SELECT PS.PACKINGAMOUNT FROM PRODUCTSIZE PS WHERE PS.SIZEDEFINITION_ID = ? AND PS.PRODUCT_ID = ?";
					stmt = con.prepareStatement(sqlStatement);
					index = 1;
					stmt.setLong(index++, sizeID);
					stmt.setLong(index++, productID);
					rs = stmt.executeQuery();
					
					hadNext = rs.next();
				}
			}
			
			// rs here belongs to whichever query ran last, and hadNext says whether that query
			// found a row. When all three levels give nothing, the result is 0.
			bundleSize = (hadNext ? rs.getInt(1) : 0);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			
			// On any failure the method returns whatever bundleSize holds at that moment, which is
			// 0, because it is only assigned once the lookups finish.
			return bundleSize;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return bundleSize;
	}

	/**
	 * Returns null when no row matches or the query fails. Only the ID, the budget value and the
	 * three Y/N flags are filled in; any other value counts as false.
	 */
	public ProductListPerCustomer loadPLPForWeb(long productID, long sizeID, long fmID, long customerID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductListPerCustomer plpc=null;
        int idx;
        try {
        	String sqlStatement="select plpc.productlistpercustomer_id, plpc.wearergarmentsbudgetvalue,  plpc.allowmodificationsforsales, plpc.allowmodificationsforrent, plpc.automaticsales\n" +
					"from productlistpercustomer plpc\n" +
        			"where plpc.product_id = ?\n" +
        			"and( plpc.sizedefinition_id = ? or plpc.sizedefinition_id = ?)\n" +
        			"and plpc.finishingmethod_id = ? and plpc.customer_id = ? ";
            stmt=con.prepareStatement(sqlStatement);
            idx=1;
            stmt.setLong(idx++,productID);
            stmt.setLong(idx++,sizeID);
            // A row matches either the requested size or the size returned by getSpecialSizeID().
            // If both exist, only the first row the database returns is used, since there is no
            // ORDER BY.
            stmt.setLong(idx++,getSpecialSizeID());
            stmt.setLong(idx++,fmID);
            stmt.setLong(idx++,customerID);
            rs=stmt.executeQuery();
            if(rs.next()){
                idx=1;
                plpc=new ProductListPerCustomer(rs.getLong(idx++));
                plpc.setWearerGarmentsBudgetValue(rs.getInt(idx++));
                plpc.setAllowModificationsForSales(("Y").equals((rs.getString(idx++))));
                plpc.setAllowModificationsForRent(("Y").equals(rs.getString(idx++)));
                plpc.setAutomaticSales(("Y").equals((rs.getString(idx++))));
                
            }
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return plpc;
        }
        finally{
            DbUtils.close(rs, stmt);
        }
        return plpc;
    }
	
	private boolean hasTextileControlling() {
		// True when either the textile controlling module or the budget management invoicing
		// module is present.
		final boolean hasTextileControlling = systemSettingsAndModulesMgr.hasModule(ABSModules.TEXTILECONTROLLING);
		final boolean hasBUDGETMGMTINVOICING = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETMGMTINVOICING);
		return hasTextileControlling || hasBUDGETMGMTINVOICING;
	}
	
	private boolean hasBudgetBI() {
		final boolean hasBudgetControl = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETCONTROL);
		final boolean hasWebPortalBI = systemSettingsAndModulesMgr.hasModule(ABSModules.WEBPORTALBI);
		// Both modules must be present.
		return hasBudgetControl && hasWebPortalBI;
	}
	
	private boolean hasTrade() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);
	}
	
	
	public ArrayList<String> getCustomDescriptions(Date date, long customerID, long productID, long sizeID, long finishingID) throws ServerArchipelException
	{
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		try{

			String sqlStatement=" select plpc.customcode,plpc.customdescription from productlistpercustomer plpc\n"+
					"where plpc.customer_id=?\n"+
					"and plpc.product_id=?\n"+
					"and plpc.finishingmethod_id=?\n"+
					"and plpc.sizedefinition_id=?\n"+
					"and plpc.dateactive<=?\n"+
					"and plpc.dateinactive>?";
			stmt=con.prepareStatement(sqlStatement);
			int index=1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, finishingID);
			stmt.setLong(index++, sizeID);
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
			rs=stmt.executeQuery();

			// Only the first matching row is used. The result is empty when there is no row or
			// when both the code and the description are null. Otherwise it has exactly two
			// entries, code then description, and one of them may be null.
			if(rs.next()){
				ArrayList<String> list=new ArrayList<String>(2);
				String code=rs.getString(1);
				String desc=rs.getString(2);
				if(code==null && desc==null) return new ArrayList<String>();
				list.add(code);
				list.add(desc);
				return list;
			}
		}catch (SQLException sqle){
			ExceptionHandlerServer.handle(sqle);
		}finally {
			DbUtils.close(rs,stmt);
		}
		return new ArrayList<String>();
	}
	
	public ArrayList getDefaultValuesForStockTakeInsert(long customerID, long productID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int billingMet = -1;
		int minTurnAround = -1;
		int soilCountMeth = -1;
		int chargeExcess = -1;
		
		ArrayList resultArrayList = null;
		
		String sqlStatement = null;
		try {
			
			sqlStatement="select plpc.billingmethod, plpc.minimumturnaround, plpc.soilcountmethod, plpc.chargeexcess from productlistpercustomer plpc " +
					"where plpc.customer_id = ? and plpc.product_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			rs = stmt.executeQuery();
			// getFetchSize only sets the starting capacity. The list always ends up with exactly
			// four entries, in this order: billing method, minimum turnaround, soil count method,
			// charge excess.
			resultArrayList = new ArrayList(rs.getFetchSize());
			boolean firstTime = true;
			// The rows can differ per size or finishing method. A column keeps its value only when
			// every row agrees, and -1 marks a column where the rows disagree.
			while (rs.next()) {
				if (firstTime) {
					billingMet = rs.getInt(1);
					minTurnAround = rs.getInt(2);
					soilCountMeth = rs.getInt(3);
					chargeExcess = rs.getInt(4);
					firstTime = false;
				}
				else {
					if (billingMet != rs.getInt(1))
						billingMet = -1;
					if (minTurnAround != rs.getInt(2))
						minTurnAround = -1;
					if (soilCountMeth != rs.getInt(3))
						soilCountMeth = -1;
					if (chargeExcess != rs.getInt(4))
						chargeExcess = -1;
				}
			}
			// Columns where the rows disagree, and all columns when no row matches, get fixed
			// defaults: billing method 2, minimum turnaround 100, soil count method 1, charge
			// excess 0. A value really stored as -1 also gets the default.
			if (billingMet == -1)
				billingMet = 2;
			resultArrayList.add(billingMet);
			if (minTurnAround == -1)
				minTurnAround = 100;
			resultArrayList.add(minTurnAround);
			if (soilCountMeth == -1)
				soilCountMeth = 1;
			resultArrayList.add(soilCountMeth);
			if (chargeExcess == -1)
				chargeExcess = 0;
			resultArrayList.add(chargeExcess);
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure the list is empty instead of holding four values, so callers that read by
			// index have to check its size first.
			return new ArrayList();
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;
	}
	
	/**
	 * Orders by product code, then size code, then finishing method code. It uses plain String
	 * comparison, so it is case-sensitive, and a null code throws.
	 */
	private static class MyPLPCExtendedComparator implements Comparator {
		
		MyPLPCExtendedComparator() {}
		
		public int compare(Object o1, Object o2) {
			
			String productCode1 = ((ProductListPerCustomerExtended)o1).getProduct().getCode();
			String productCode2 = ((ProductListPerCustomerExtended)o2).getProduct().getCode();
			
			int val = productCode1.compareTo(productCode2);
			
			if(val!=0){
				return val;
			}
			String sizeCode1= ((ProductListPerCustomerExtended)o1).getSizeDefinition().getCode();
			String sizeCode2= ((ProductListPerCustomerExtended)o2).getSizeDefinition().getCode();
			val=sizeCode1.compareTo(sizeCode2);
			
			if (val != 0)
				return val;
			
			String FMCode1= ((ProductListPerCustomerExtended)o1).getFinishingMethod().getCode();
			String FMCode2= ((ProductListPerCustomerExtended)o2).getFinishingMethod().getCode();
			
			val=FMCode1.compareTo(FMCode2);
			
			return val;
		}
	}
	
	
	public boolean existsSDLForPLPC(long plpcID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean existsSDL = false;
		
		try {
			String sqlStatement ="select sda.amount\n" +
					"  from standarddeliveryline sdl, standarddeliveryamount sda\n" +
					" where sdl.standarddeliveryline_id = sda.standarddeliveryline_id\n" +
					"   and sdl.dateactive <= sysdate\n" +
					"   and sdl.dateinactive > sysdate\n" +
					"   and sdl.productlistpercustomer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			
			// This is true only when at least one currently active standard delivery line has an
			// amount above zero. Lines with a zero or negative amount do not count.
			while (rs.next()) {
				if (rs.getDouble(1) > 0)
					existsSDL = true;
			}
		}
		catch(SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
			return existsSDL;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return existsSDL;
	}
	
	
	public Timestamp getTimestampFromPLPC(long plpcID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp timestamp = null;
		
		try {
			String sqlStatement = "select plpc.timestamp from productlistpercustomer plpc where plpc.productlistpercustomer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);
			rs = stmt.executeQuery();
			
			// If several rows came back, the last one would win. With no row, or on an SQL error,
			// the result is null.
			while (rs.next()) {
				timestamp = rs.getTimestamp(1);
			}
		}
		catch(SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
			return timestamp;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return timestamp;
	}
	
	
	public List<Long> getPLPCForGDABSStandardInitialUpload(long customerID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
		
		try {
			
			String sqlStatement = " select plpc.productlistpercustomer_id\n" +
					"  from productlistpercustomer plpc, product p, sizedefinition sd, finishingmethod fm \n" +
					" where plpc.customer_id = ? \n" +
					"   and plpc.dateactive <= ? \n" +
					"   and plpc.dateinactive > ? \n" +
					"   and plpc.product_id = p.product_id \n" +
					"   and plpc.sizedefinition_id = sd.sizedefinition_id\n" +
					"   and plpc.finishingmethod_id = fm.finishingmethod_id \n" +
					"   and p.typeofmerchandise = ? "+
					" order by p.code, sd.code, fm.code";
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			// Only products whose typeofmerchandise is 2 are included. The IDs come back sorted by
			// product, size and finishing method code, and IDs of 0 or below are dropped.
			stmt.setInt(index++, 2);
			rs = stmt.executeQuery();
			ArrayList<Long> list=new ArrayList<Long>();
			while (rs.next()) {
				long plpcID = rs.getLong(1);
				
				if (plpcID > 0) {
					list.add(plpcID);
				}
			}
			return list;
		}
		catch(SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after an SQL error, which gives an empty list.
		return new ArrayList<Long>();
	}
	
	/**
	 * Moves every row of this customer whose rent business unit is fromBU over to toBU. Rows with
	 * any other rent business unit are left alone.
	 */
	public void updateRentBUFromPLPC(long customerID, long fromBU, long toBU)throws ServerArchipelException{
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		
		try {
			String sqlStatement="update productlistpercustomer plpc\n"+
					"   set plpc.rentbusinessunit_id = ?\n"+
					" where plpc.customer_id = ?\n"+
					"   and plpc.rentbusinessunit_id = ?";
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(1, toBU);
			stmt.setLong(2,customerID);
			stmt.setLong(3, fromBU);
			stmt.executeUpdate();
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	
	public ProductListPerCustomer getPLPCRentBU(long customerID, long productID,  long sizeID, long finishingmethodID, Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ProductListPerCustomer plpc = null;
		try {
			String sqlStatement = "   select plpc.productlistpercustomer_id, plpc.rentbusinessunit_id\n" +
					"   from productlistpercustomer plpc\n" +
					"   where plpc.product_id = ?\n" +
					"   and plpc.sizedefinition_id = ?\n" +
					"   and plpc.finishingmethod_id = ?\n" +
					"   and plpc.customer_id = ?\n"+
					"   and ? between DATEACTIVE AND DATEINACTIVE ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeID);
			stmt.setLong(3, finishingmethodID);
			stmt.setLong(4, customerID);
			// A null delivery date means today.
			stmt.setDate(5, (deliveryDate!=null)?deliveryDate:java.sql.Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			// If several rows match, the last one wins. A rent business unit ID of 0 or below
			// leaves the rent business unit unset.
			while (rs.next()) {
				plpc = new ProductListPerCustomer(rs.getLong(1));
				long rentBuID = rs.getLong(2);
				if (rentBuID > 0)
					plpc.setRentBusinessUnit(new BusinessUnit(rentBuID));
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
			return plpc;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return plpc;
	}
	
	public void updatePLPCRentBusinessUnitForRQA(long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "update productlistpercustomer plpc \n" +
					"   set plpc.rentbusinessunit_id = ? \n" +
					" where plpc.customer_id = ? \n" +
					"   and plpc.product_id = ? \n" +
					"   and plpc.sizedefinition_id = ? \n" +
					"   and plpc.finishingmethod_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			// The rent business unit is set to the current session's business unit for every
			// matching row, whatever its date range.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, finishingmethodID);
			stmt.executeUpdate();
		}
		catch(SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
			return;
		}
		finally {
			DbUtils.close(stmt);
		}
	}
	
	
	public int getPLPCSelfPayment(long customerID, long productID,  long sizeID, long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT SELFPAYMENT FROM PRODUCTLISTPERCUSTOMER WHERE "
					+ " CUSTOMER_ID = ? AND PRODUCT_ID = ? AND SIZEDEFINITION_ID = ? "
					+ "AND FINISHINGMETHOD_ID = ? AND "+" ? between DATEACTIVE AND DATEINACTIVE ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finishingMethodID);
			stmt.setDate(5, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			// Returns the first matching row's SELFPAYMENT. No row or an SQL error both give 0, so
			// a stored 0 looks the same as "not found".
			while (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	
	
	public ProductListPerCustomer getProductListPerCustomerForUniqueItemLoadInfo(Date date, UniqueItem uniqueItem) throws ServerArchipelException {
		// This variant passes billing method -1 and only useSizeStar set to true. bLoadInfo is
		// false, unlike the two-argument variant, which passes true.
		return getProductListPerCustomerForUniqueItem(date, uniqueItem, -1, false, true, false, false);
	}
	
	
	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Date date, UniqueItem uniqueItem) throws ServerArchipelException {
		return getProductListPerCustomerForUniqueItem(date, uniqueItem, -1);
	}
	
	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Date date, UniqueItem uniqueItem, int billingMethod) throws ServerArchipelException {
		return getProductListPerCustomerForUniqueItem(date, uniqueItem, billingMethod, true, true);
	}
	
	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Date date, UniqueItem uniqueItem, int billingMethod, boolean bLoadInfo) throws ServerArchipelException {
		return getProductListPerCustomerForUniqueItem(date, uniqueItem, billingMethod, bLoadInfo, false);
	}
	
	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Date date, UniqueItem uniqueItem, int billingMethod, boolean bLoadInfo, boolean useSizeStar) throws ServerArchipelException {
		return getProductListPerCustomerForUniqueItem(date, uniqueItem, billingMethod, bLoadInfo, useSizeStar, false);
	}
	
	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Date date, UniqueItem uniqueItem, int billingMethod, boolean bLoadInfo, boolean useSizeStar, boolean exactMatchOnStartDate) throws ServerArchipelException {
		return getProductListPerCustomerForUniqueItem(date, uniqueItem, billingMethod, bLoadInfo, useSizeStar, exactMatchOnStartDate, false);
	}
	
	
	public ProductListPerCustomer getProductListPerCustomerForUniqueItem(Date date, UniqueItem uniqueItem, int billingMethod, boolean bLoadInfo, 
			boolean useSizeStar, boolean exactMatchOnStartDate, boolean checkFutureActive) throws ServerArchipelException {
		
		// A missing finishing method is passed on as -1.
		long finishingMethodID = uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1;
		ProductListPerCustomer plpc = null;
		
		if (uniqueItem.getCustomer() != null) {
			// Product and size definition must not be null once a customer is set. With no
			// customer, the result is always null.
			plpc = getProductListPerCustomer(date, uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), 
					uniqueItem.getSizeDefinition().getID(), finishingMethodID, billingMethod, bLoadInfo, useSizeStar, exactMatchOnStartDate, checkFutureActive);
		}
		
		// The substitute product and size are tried only when the item's own product finds
		// nothing. The same date, finishing method and flags are used for this second lookup.
		if (plpc == null && uniqueItem.getCustomer() != null && uniqueItem.getSubstituteProduct() != null && uniqueItem.getSubstituteSizeDefinition() != null) {
			plpc = getProductListPerCustomer(date, uniqueItem.getCustomer().getID(), uniqueItem.getSubstituteProduct().getID(), 
					uniqueItem.getSubstituteSizeDefinition().getID(), finishingMethodID, billingMethod, bLoadInfo, useSizeStar, exactMatchOnStartDate, checkFutureActive);
		}
		
		return plpc;
	}
}
