package obvatia.dal.contract;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.contract.ContractProduct;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * Data access for contract products. Every method uses the connection of the current Transaction
 * and closes only its own statement and result set, never the connection.
 */
@Repository
public class PDContractProduct extends PersistenceDelegate<ContractProduct> {
	
	
	/**
	 * Finds a released, currently active contract product for the PLPC's customer, product, size
	 * and finishing method. Returns -1 when there is none.
	 */
	public long getContractProductActiveForChangeFinishingMethodPLPC(ProductListPerCustomer plpc) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long contractProductID = -1;
		Date currentDate = Date.valueOf(LocalDate.now());
		
		try {
			
			// Date ranges are half-open: a row is active when its start date is on or before today
			// and its end date is after today. A record ending today is therefore already
			// inactive.
			String sqlStatement = 
					" select CP.CONTRACTPRODUCT_ID "
					+ "from CONTRACTPRODUCT CP, CONTRACTCUSTOMER CC "+
					"where CC.CONTRACT_ID = CP.CONTRACT_ID "+
					"and CC.CUSTOMER_LINK_ID = ? "+ //1
					"and CP.PRODUCT_ID = ? "+ // 2
					"and CP.SIZEDEFINITION_ID = ? "+ // 3
					"and CP.FINISHINGMETHOD_ID = ? "+ // 4
					"and CP.RELEASED = 'Y' "+
					"and CP.STARTDATE <= ? "+ // 5
					"and CP.ENDDATE > ? "+ // 6
					"and CC.STARTDATE <= ? "+ // 7
					"and CC.ENDDATE > ? "+ // 8
					"and not exists (select 1 "+
							"         from CONTRACTPRODUCTPLPC CPP "+
							"        where CPP.PRODUCTLISTPERCUSTOMER_ID = ? "+ // 9
							"          and CPP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID)";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpc.getCustomer().getID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			stmt.setLong(index++, plpc.getFinishingMethod().getID());
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, plpc.getID());
			
			rs = stmt.executeQuery();
				
			// Only the first row is taken; -1 means no candidate was found.
			if (rs.next()) {
				contractProductID = rs.getLong(1);
			}
			
		}  catch (SQLException e) {
			// If the handler returns instead of throwing, the method falls through and returns -1.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractProductID;
		
	}
	

	/**
	 * Returns null when no price list matches.
	 */
	public ContractPriceList getContractPriceListForContractAndPriceType(ContractProduct contractProduct, Date startDate, long priceType) throws ServerArchipelException {

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			
			// Price lists that are also assigned per customer are left out. If several rows match,
			// the first one returned by the database is used.
			String sqlStatement = 
					" select CPL.CONTRACTPRICELIST_ID "+
					" from GENERALSALESPRICE GSP, CONTRACTPRICELIST CPL "+
					" where CPL.CONTRACT_ID = ? "+ // 1
					" and CPL.PRICETYPE = ? "+ // 2
					" and CPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID "+
					" and GSP.PRODUCT_ID = ? "+ // 3
					" and GSP.SIZEDEFINITION_ID = ? "+ // 4
					" and GSP.STARTDATE <= ? "+ // 5
					" and not exists " +
					" (select 1 " +
					" from PRICELISTPERCUSTOMER PLPC " +
					" where PLPC.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID) ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractProduct.getContract().getID()); //1
			stmt.setLong(index++, priceType); //2
			stmt.setLong(index++, contractProduct.getProduct().getID());//3
			stmt.setLong(index++, contractProduct.getSizeDefinition().getID());//4
			stmt.setDate(index++, startDate);//5
			
			rs = stmt.executeQuery();
				
			if (rs.next()) {
				
				ContractPriceList contractPriceList = new ContractPriceList (rs.getLong(1));
				genericLoadInfo(contractPriceList);
				return contractPriceList;
				
			} else {
				
				return null;
				
			}
			
		} catch (Exception e) {
			// If the handler returns instead of throwing, the method returns null.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
		
	}
	
	
	/**
	 * Returns null when no general sales price matches.
	 */
	public GeneralSalesPrice getGeneralSalesPriceForContractProduct(ContractProduct contractProduct, Date startDate) throws ServerArchipelException {

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			
			String sqlStatement = 
					" select GSP.GENERALSALESPRICE_ID " +
					" from GENERALSALESPRICE GSP, CONTRACTPRICELIST CPL " +
					" where CPL.CONTRACT_ID = ? " +  // 1
					" and CPL.PRICETYPE = ? " +   // 2
					" and CPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID " +
					" and GSP.PRODUCT_ID = ? " +   // 3
					" and GSP.SIZEDEFINITION_ID = ? " +  // 4
					" and GSP.STARTDATE <= ? " +   // 5
					" and (GSP.SIZEBILLINGGROUP_ID is null " +
					"or      GSP.SIZEBILLINGGROUP_ID = " +
					"     (select SBG.SIZEBILLINGGROUP_ID "+
					"        from PRODUCTSIZE PS, SIZEBILLINGGROUP SBG "+
					"       where PS.PRODUCT_ID = GSP.PRODUCT_ID "+
					"        and PS.SIZEDEFINITION_ID = GSP.SIZEDEFINITION_ID "+
					"        and PS.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID "+
					"        and SBG.STANDARD = ?))"; // 6

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractProduct.getContract().getID());//1 contractID
			// Price type 4 is fixed here, so this lookup does not take a price type from the
			// caller.
			stmt.setLong(index++, 4L);//2 priceType
			stmt.setLong(index++, contractProduct.getProduct().getID());//3 productID
			stmt.setLong(index++, contractProduct.getSizeDefinition().getID());//4 sizeDefinitionID
			stmt.setDate(index++, startDate);//5 startDate
			// Selects the standard size billing group in the subquery. That subquery must return
			// at most one row, or the statement fails.
			stmt.setString(index++, "Y");//6 sizeBillingGroupStandard
			
			rs = stmt.executeQuery();
				
			if (rs.next()) {
				
				GeneralSalesPrice generalSalesPrice = new GeneralSalesPrice (rs.getLong(1));
				genericLoadInfo(generalSalesPrice);
				return generalSalesPrice;
				
			} else {
				
				return null;
				
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return null;
		
	}
	
	
	public void updateRelease (long contractproductID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {

			sqlStatement =	" update CONTRACTPRODUCT CPR "
			  	    	+	"   set CPR.RELEASED = ? , "
			  	    	+   "CPR.SYSTEMUSER_ID = ?," 
			  	    	+	" CPR.TIMESTAMP = ? "
			  	    	+	" where CPR.CONTRACTPRODUCT_ID = ? ";
			
			int index = 1; 
			stmt = con.prepareStatement(sqlStatement);
			// Releasing also stamps the current system user and the time of the change on the row.
			stmt.setString(index++,"Y");
			stmt.setLong(index++,getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++,contractproductID);
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		
	}


	public boolean isProductNotDefinedForAllCustomers(ContractProduct contractProduct) throws ServerArchipelException {

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		Date currentDate = Date.valueOf(LocalDate.now());

		try {

			// Looks for an active customer of the contract who has no product list line for this
			// product, size and finishing method linked to the contract product. rownum = 1 stops
			// at the first such customer.
			String sqlStatement = 
					" select 1 "+
					" from CONTRACTCUSTOMER CC" +
					" where CC.CONTRACT_ID = ?  " +  //1
					" and CC.STARTDATE <= ?"+ //2
					" and CC.ENDDATE > ?   " + //3
					" and not exists (" +
					"              select 1 " +
					"              from CONTRACTPRODUCTPLPC CPLPC" +
					"              where CPLPC.CONTRACTPRODUCT_ID = ?" + //4
					"                and CPLPC.PRODUCTLISTPERCUSTOMER_ID = any (" +
					"                       select PLPC.PRODUCTLISTPERCUSTOMER_ID" +
					"                        from PRODUCTLISTPERCUSTOMER PLPC" +
					"                       where PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID" +
					"                         and PLPC.PRODUCT_ID = ?" + //5
					"                         and PLPC.SIZEDEFINITION_ID = ?" + //6
					"                         and PLPC.FINISHINGMETHOD_ID = ?))" + //7
					"and rownum = 1";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, contractProduct.getContract().getID());
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx++, currentDate);
			stmt.setLong(idx++, contractProduct.getID());
			stmt.setLong(idx++, contractProduct.getProduct().getID());
			stmt.setLong(idx++, contractProduct.getSizeDefinition().getID());
			stmt.setLong(idx++, contractProduct.getFinishingMethod().getID());
			
			rs = stmt.executeQuery();
			// True when at least one active customer still lacks the link.
			result = (rs.next());

		} catch (Exception e) {
			// If the handler returns instead of throwing, the method returns false.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
        
		return result;
		
	}

	
	public ContractProduct getActiveContractForPLPC(long productListPerCustomerID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ContractProduct contractProduct = null;

		try {

			// The customer's contract must already have started by the later of today and the
			// customer's DATEACTIVE. For example, with today 2024-03-01 and DATEACTIVE 2024-04-01,
			// a contract customer starting 2024-03-15 still qualifies.
			String sqlStatement = "select CP.CONTRACTPRODUCT_ID, C.CONTRACT_ID, C.CODE, C.DESCRIPTION\n" + 
					"  from CONTRACT               C,\n" + 
					"       CONTRACTCUSTOMER       CC,\n" + 
					"       PRODUCTLISTPERCUSTOMER PLPC,\n" + 
					"       CONTRACTPRODUCT        CP,\n" + 
					"       CONTRACTPRODUCTPLPC    CPL\n" + 
					" where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" + 
					"   and CC.STARTDATE <= (select GREATEST(?, C2.DATEACTIVE)\n" + 
					"          from CUSTOMER C2\n" + 
					"         where C2.CUSTOMER_ID = PLPC.CUSTOMER_ID)\n" + //1
					"   and CC.ENDDATE > ?\n" + //2
					"   and CC.CONTRACT_ID = C.CONTRACT_ID\n" + 
					"   and CP.CONTRACTPRODUCT_ID = CPL.CONTRACTPRODUCT_ID\n" + 
					"   and CP.CONTRACT_ID = C.CONTRACT_ID\n" + 
					"   and CPL.PRODUCTLISTPERCUSTOMER_ID = ?\n" + //3
					"   and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?\n"; //4
			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Parameters 1 and 2 are both today. Parameters 3 and 4 are the same PLPC ID, bound
			// once in the link table and once in the customer product list.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, productListPerCustomerID);
			stmt.setLong(index++, productListPerCustomerID);
			
			rs = stmt.executeQuery();
			// Only the first matching row is used. The returned contract carries just its ID, code
			// and description.
			if (rs.next()) {
				index = 1;
				contractProduct = new ContractProduct(rs.getLong(index++));
				contractProduct.setContract(new Contract(rs.getLong(index++)));
				contractProduct.getContract().setCode(rs.getString(index++));
				contractProduct.getContract().setDescription(rs.getString(index));
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractProduct;

	}

	
	/**
	 * Returns the ID of the contract product of the given contract for the product, size and
	 * finishing method, preferring an exact size over the wildcard size "*"; -1 if none is found.
	 */
	public long getContractProductForContractAndPLPC(long contractID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long contractProductID = -1L;

		try {		

			// The first branch matches the exact size and is tagged 1. The second matches the
			// wildcard size code "*" and is tagged 2. Both can return rows, so the tags must keep
			// these values for the ordering to put the exact size first.
			String sqlStatement = " select CP.CONTRACTPRODUCT_ID, 1\n" + 
								  "  from CONTRACTPRODUCT CP\n" + 
								  " where CP.CONTRACT_ID = ?\n" + // 1
 								  "   and CP.PRODUCT_ID = ?\n" + // 2   
 								  "   and CP.SIZEDEFINITION_ID = ?\n" + // 3
 								  "   and CP.FINISHINGMETHOD_ID = ?\n" + // 4 
 								  "union all\n" + 
 								  "select CP.CONTRACTPRODUCT_ID, 2\n" + 
 								  "  from CONTRACTPRODUCT CP, SIZEDEFINITION SD\n" + 
 								  " where CP.CONTRACT_ID = ?\n" + // 5
 								  "   and CP.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\n" + 
 								  "   and CP.PRODUCT_ID = ?\n" + // 6
 								  "   and SD.CODE = ?\n" + // 7
 								  "   and CP.FINISHINGMETHOD_ID = ?\n" + // 8
 								  " order by 2 asc\n";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, productID);
			stmt.setString(index++, "*");
			stmt.setLong(index++, finishingMethodID);

			rs = stmt.executeQuery();
			
			// Only the first row is read. If several contract products share the same tag, which
			// one is returned is not defined.
			if (rs.next()) {
				contractProductID = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractProductID;

	}


	public boolean isContractProductNotUsed (ContractProduct contractProduct)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection ();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {

			String sqlStatement = 
				" select 1\n" + 
				"  from CONTRACTPRODUCT CP\n" + 
				"  where not exists\n" + 
				" (select 1\n" + 
				"          from CONTRACTPRODUCTPLPC CPLPC\n" + 
				"         where CPLPC.CONTRACTPRODUCT_ID = ?)\n" + 
				" and rownum = 1";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProduct.getID());
			rs = stmt.executeQuery();
						
			result = (rs.next());

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
        
		return result;

	}


	public void updateContractProductsEndDates (ContractDTO contract, long firstInvoiceDateLong, boolean updateEndDates) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {

			sqlStatement =		
				" update CONTRACTPRODUCT CP\n" + 
				"   set CP.ENDDATE = ?, CP.SYSTEMUSER_ID = ?, CP.TIMESTAMP = ?\n" + //1,2,3
				" where CP.CONTRACT_ID = ?\n" + // 4 contractID
				"   and CP.ENDDATE = ?\n"; // 5 contractEndDate
			
			stmt = con.prepareStatement(sqlStatement);	
			int index = 1;
			
			// The new end date is the first invoice date plus the contract duration in months. For
			// example, a first invoice on 2024-01-15 with a duration of 12 gives 2025-01-15.
			stmt.setDate (index++, ABSDateUtils.getDatePlusMonths(ABSDateUtils.fromLongToDate(firstInvoiceDateLong), contract.getDuration()));
			stmt.setLong (index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp (index++, Timestamp.valueOf(LocalDateTime.now()));								
			stmt.setLong(index++, contract.getID());
			// Only products still ending on the contract's old end date are updated, so read it
			// before the contract is saved with new dates.
			stmt.setDate(index++, contract.getEndDate()); // Contract old end date
						
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing has its own handler, so a failure while closing goes through the same
			// handling as the update.
			try {
				DbUtils.close (stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}


	public void updateContractProductsForReactivatedContract(Contract contract, long newContractEndDate) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {

			// Only products whose end date still equals the contract's current end date are moved.
			// Products given a manual end date keep it.
			sqlStatement =		
				" update CONTRACTPRODUCT CPR\r\n" + 
				"   set CPR.ENDDATE = ?, \tCPR.SYSTEMUSER_ID = ?, \tCPR.TIMESTAMP = ?\r\n" + 
				" where CPR.CONTRACT_ID = ?\r\n" + // contractID
				"   and CPR.ENDDATE = ?\r\n"; // For not updating products with manual endDates
			
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);	
			
			stmt.setDate (index++, ABSDateUtils.fromLongToDate(newContractEndDate));
			stmt.setLong (index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp (index++, Timestamp.valueOf(LocalDateTime.now()));	
			stmt.setLong(index++, contract.getID());
			// This must be the end date stored before the contract itself is changed. If the new
			// date were passed here, no rows would match.
			stmt.setDate(index++, contract.getEndDate());
						
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}
}
