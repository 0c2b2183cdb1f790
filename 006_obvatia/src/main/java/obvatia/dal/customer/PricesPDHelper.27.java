package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
public class PricesPDHelper implements MethodObject {

	private PDProductSize pdProductSize;
	
	private PDSizeBillingGroup pdSizeBillingGroup;
	
	private boolean hasChargeSpecialSize;
	
//B. Outgoing Rent Price
	
	public CustomerRentPrice calculateCustomerChangesPerWeekRentPrice(DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter) throws ServerArchipelException {
		
		CustomerRentPrice customerRentPrice = null;
		
		// Lookup order when special sizes are charged: the product size's own billing group first,
		// then the standard group, then rows with no billing group. Otherwise the order is rows
		// with no billing group first, then the standard group. The DTO is changed in place, so
		// afterwards the caller sees the last billing group that was tried.
		if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(dtoParameter.getCustomerID())) {
			
			long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(dtoParameter.getProductID(), dtoParameter.getSizeDefinitionID());
			dtoParameter.setSizeBillingGroupID(sizeBillingGroupID);
			
			customerRentPrice = findCustomerChangesPerWeekRentPriceBySizeBillingGroup(dtoParameter);
			if (customerRentPrice != null) return customerRentPrice;
			
			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
			
			// The standard group is queried again only if it differs from the group just tried and
			// actually exists (ID > 0).
			if (sizeBillingGroupID != standardSizeBillingGroupID && standardSizeBillingGroupID > 0) {
				
				dtoParameter.setSizeBillingGroupID(standardSizeBillingGroupID);
				customerRentPrice = findCustomerChangesPerWeekRentPriceBySizeBillingGroup(dtoParameter);
			}
			if (customerRentPrice != null) return customerRentPrice;
			
			dtoParameter.setSizeBillingGroupID(-1);
			
			return findCustomerChangesPerWeekRentPriceBySizeBillingGroup(dtoParameter);
		}
		else {
			dtoParameter.setSizeBillingGroupID(-1);
			customerRentPrice = findCustomerChangesPerWeekRentPriceBySizeBillingGroup(dtoParameter);
			if (customerRentPrice != null) return customerRentPrice;
			
			long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
			
			// If no standard group exists this passes -1, which repeats the billing-group-null
			// query just run.
			dtoParameter.setSizeBillingGroupID(standardSizeBillingGroupID);
			return findCustomerChangesPerWeekRentPriceBySizeBillingGroup(dtoParameter);
		}
	}
	
	private CustomerRentPrice findCustomerChangesPerWeekRentPriceBySizeBillingGroup(DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter dtoParameter) throws ServerArchipelException {
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try {
			stmt = selectCustomerChangesPerWeekPriceBySizeBillingGroup(dtoParameter);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				
				int idx = 1;
			
				CustomerRentPrice crp = new CustomerRentPrice(rs.getLong(idx++));
				crp.setPrice(rs.getDouble(idx++));
				crp.setStartDate(rs.getDate(idx++));
				crp.setTypeOfRent(dtoParameter.getTypeOfRent());
				crp.setSystemUserID(rs.getLong(idx++));
				crp.setTimestamp(rs.getTimestamp(idx++));
				crp.setProductListPerCustomer(new ProductListPerCustomer(rs.getLong(idx++)));
				crp.setChangesPerWeek(rs.getInt(idx++));
				crp.setCoefficient(rs.getDouble(idx));
				// The billing group is only attached when the query filtered on one. A value of -1
				// or 0 means the row was matched on SIZEBILLINGGROUP_ID is null.
				if (dtoParameter.getSizeBillingGroupID() > 0)
					crp.setSizeBillingGroup(new SizeBillingGroup(dtoParameter.getSizeBillingGroupID()));
				
				return crp;
			}
		} catch (Exception e) {	
			// Errors are handed to ExceptionHandlerServer. If that returns without throwing, this
			// method falls through and reports "no price" as null.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
	
	private PreparedStatement selectCustomerChangesPerWeekPriceBySizeBillingGroup(DTOCustomerChangesPerWeekPriceBySizeBillingGroupParameter parameterDTO) throws ServerArchipelException {
		
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		try {			
			// Every branch is built with the same flags, so every branch has the same number of
			// placeholders. Only the branch number and the bound size or rent values differ.
			String sqlStatement = getSqlStatementCustomerChangesPerWeekPrice(1, parameterDTO.getDate(), 
					parameterDTO.isFindBestFitPriceForGivenNoOfChanges(), parameterDTO.getSizeBillingGroupID() > 0, parameterDTO.isSearchPriorTo(), parameterDTO.isExactMatchStartDate());
			
			if (parameterDTO.isUseSysSettingSetPricePerChange()) {
				
				sqlStatement +=  " union all \n" +
					getSqlStatementCustomerChangesPerWeekPrice(2, parameterDTO.getDate(), 
							parameterDTO.isFindBestFitPriceForGivenNoOfChanges(), parameterDTO.getSizeBillingGroupID() > 0, parameterDTO.isSearchPriorTo(), parameterDTO.isExactMatchStartDate());
			}
			
			if (parameterDTO.isSearchAny()) {
				
				sqlStatement += " union all \n" + 
					getSqlStatementCustomerChangesPerWeekPrice(3, parameterDTO.getDate(), 
							parameterDTO.isFindBestFitPriceForGivenNoOfChanges(), parameterDTO.getSizeBillingGroupID() > 0, parameterDTO.isSearchPriorTo(), parameterDTO.isExactMatchStartDate());
				
				if (parameterDTO.isUseSysSettingSetPricePerChange()) {
					sqlStatement += " union all \n" + 
						getSqlStatementCustomerChangesPerWeekPrice(4, parameterDTO.getDate(), 
								parameterDTO.isFindBestFitPriceForGivenNoOfChanges(), parameterDTO.getSizeBillingGroupID() > 0, parameterDTO.isSearchPriorTo(), parameterDTO.isExactMatchStartDate());
				}
			}

			if (parameterDTO.isFindBestFitPriceForGivenNoOfChanges()) {
				
				// Column 9 is the literal branch number (1 to 4) each select emits, so rows from
				// the first branch sort first and the first row read wins. Column 7 descending
				// then picks the highest CHANGESPERWEEK that is still within the requested count,
				// and column 3 (STARTDATE) breaks ties.
				sqlStatement += "order by 9 asc, 7 desc, 3 " + (parameterDTO.isOrderStartDateDesc() ? " desc " : " asc ");
			}
			else {
				sqlStatement += "order by 9 asc, 3 " + (parameterDTO.isOrderStartDateDesc() ? " desc " : " asc ");
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			// Bind order must follow the SQL text exactly. Each union branch is bound in the same
			// order it was appended, and the returned index carries on into the next branch, so
			// adding or reordering a branch means changing both blocks together.
			int index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, 1,
					parameterDTO.getCustomerID(), 
					parameterDTO.getProductID(), 
					parameterDTO.getSizeDefinitionID(), 
					parameterDTO.getFinishingMethodID(), 
					parameterDTO.getTypeOfRent(), 
					parameterDTO.getNoOfChanges(), 
					parameterDTO.getDate(), 
					parameterDTO.getSizeBillingGroupID(), 
					parameterDTO.isSearchPriorTo());

			if (parameterDTO.isUseSysSettingSetPricePerChange()) {
				
				// The second branch always binds typeOfRent 2 and noOfChanges -1, whatever the
				// request holds. With best fit, -1 turns the filter into CHANGESPERWEEK <= -1;
				// without it, the filter becomes CHANGESPERWEEK = -1.
				index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, index, 
						parameterDTO.getCustomerID(), 
						parameterDTO.getProductID(), 
						parameterDTO.getSizeDefinitionID(), 
						parameterDTO.getFinishingMethodID(), 
						2, 
						-1, 
						parameterDTO.getDate(), 
						parameterDTO.getSizeBillingGroupID(), 
						parameterDTO.isSearchPriorTo());
			}
			
			if (parameterDTO.isSearchAny()) {
				
				index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, index, 
						parameterDTO.getCustomerID(), 
						parameterDTO.getProductID(), 
						getSpecialSizeStarID(), 
						parameterDTO.getFinishingMethodID(), 
						parameterDTO.getTypeOfRent(), 
						parameterDTO.getNoOfChanges(), 
						parameterDTO.getDate(), 
						parameterDTO.getSizeBillingGroupID(), 
						parameterDTO.isSearchPriorTo());
				
				if (parameterDTO.isUseSysSettingSetPricePerChange()) {
					
					index = setCustomerChangesPerWeekRentPriceSqlStatementParams(stmt, index, 
							parameterDTO.getCustomerID(), 
							parameterDTO.getProductID(), 
							getSpecialSizeStarID(), 
							parameterDTO.getFinishingMethodID(), 
							2, 
							-1, 
							parameterDTO.getDate(), 
							parameterDTO.getSizeBillingGroupID(), 
							parameterDTO.isSearchPriorTo());
//TODO - THINK OF CLOSING THE DB RESOURCES IN CASE OF EXCEPTION!!!
				}
			}
			return stmt;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}
	
	private String getSqlStatementCustomerChangesPerWeekPrice(int index,  
														  Date date, boolean findBestFitPriceForGivenNoOfChanges, boolean withSizeBillingGroup, boolean searchPriorTo, boolean exactMatchStartDate) {
		
		String sqlStatement = " select CRP.CUSTOMERRENTPRICE_ID, \n" + 
							       "       CRP.PRICE, \n" + 
							       "       CRP.STARTDATE, \n" + 
							       "       CRP.SYSTEMUSER_ID, \n" + 
							       "       CRP.TIMESTAMP,\r\n" + 
							       "       PLPC.PRODUCTLISTPERCUSTOMER_ID, \n" + 
							       "       CRP.CHANGESPERWEEK, \n" + 
							       "       CRP.CONTRACTCOEFFICIENT, \n" + 
							       index + " \n" + 
							 "  from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMERRENTPRICE CRP \n" +
							 " where PLPC.CUSTOMER_ID = ? \n" +
							   "   and PLPC.PRODUCT_ID = ? \n" +
							   "   and PLPC.SIZEDEFINITION_ID = ? \n" +
							   "   and PLPC.FINISHINGMETHOD_ID = ? \n";
		
		// When date is null, both DATEACTIVE and DATEINACTIVE are left out. The binder skips their
		// two parameters under the same condition.
		if (date != null)
			
			sqlStatement += " and PLPC.DATEACTIVE <= ? \n" +
							   "  and PLPC.DATEINACTIVE >= ? \n";
		
		sqlStatement += " and PLPC.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID \n" +
							   " and CRP.TYPEOFRENT = ? \n";
		
		if (findBestFitPriceForGivenNoOfChanges)
			sqlStatement += " and CRP.CHANGESPERWEEK <= ? ";
		
		else
			sqlStatement += " and CRP.CHANGESPERWEEK = ? ";
		
		// A billing group ID > 0 adds a placeholder. Anything else matches rows whose group is
		// null, and no value is bound for it.
		sqlStatement +=	(withSizeBillingGroup ? (" and CRP.SIZEBILLINGGROUP_ID = ? \n") :
								   				" and CRP.SIZEBILLINGGROUP_ID is null\n");
		// The flag for this filter must agree with the one the binder uses. Note that a null date
		// together with searchPriorTo binds null here.
		if (searchPriorTo) {
			
			// exactMatchStartDate only matters when searchPriorTo is set.
			sqlStatement += "and CRP.STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? ";
		}
		
		return sqlStatement;
	}
	
	private int setCustomerChangesPerWeekRentPriceSqlStatementParams(PreparedStatement stmt, int index,  
															 	 long customerID,
															 	 long productID,
															 	 long sizeDefinitionID,
															 	 long finishingMethodID,
															 	 int typeOfRent,
															 	 int noOfChanges, 
															 	 Date date,
															 	 long sizeBillingGroupID
															 	 ,boolean searchPriorTo) throws SQLException {
		
		stmt.setLong(index++, customerID);
		stmt.setLong(index++, productID);
		stmt.setLong(index++, sizeDefinitionID);
		stmt.setLong(index++, finishingMethodID);
		
		if (date != null) {
			stmt.setDate(index++, date);
			stmt.setDate(index++, date);
		}
		
		stmt.setInt(index++, typeOfRent);
		
		stmt.setInt(index++, noOfChanges);
		
		if (sizeBillingGroupID > 0)
			stmt.setLong(index++, sizeBillingGroupID);
		
		if (searchPriorTo)
			stmt.setDate(index++, date);
		
		return index;
	}

	
	/**
	 * Returns the single latest price for the given billing group as of date, -1 when more than
	 * one matching row exists, or 0.0 when none does.
	 */
	private double getCustomerChangesPerWeekRentPricesBySizeBillingGroup(long plpcID, Date date,
			long sizeBillingGroupID) throws ServerArchipelException {
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		double price = 0.0;
		int count = 0;
		
		String sqlStatement = "select count(1), max(CRP.PRICE)\n" +
							   "  from CUSTOMERRENTPRICE CRP, PRODUCTLISTPERCUSTOMER PLPC\n" +
							   " where CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
							   "   and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?\n" +
							   "   and CRP.SIZEBILLINGGROUP_ID = ?\n" +
							   "   and CRP.STARTDATE =\n" +
							   "       (select max(C.STARTDATE)\n" +
							   "          from CUSTOMERRENTPRICE C\n" +
							   "         where C.PRODUCTLISTPERCUSTOMER_ID = CRP.PRODUCTLISTPERCUSTOMER_ID\n" +
							   "           and C.SIZEBILLINGGROUP_ID = CRP.SIZEBILLINGGROUP_ID\n" +
							   "           and C.TYPEOFRENT = CRP.TYPEOFRENT\n" +
								   "\t\t\t\t\t\tand C.CHANGESPERWEEK = CRP.CHANGESPERWEEK\n" +
							   "           and C.INVOICEFREQUENCYNUMBER = CRP.INVOICEFREQUENCYNUMBER\n" +
							   "           and C.STARTDATE < = ?)\n" +
							   " group by CRP.TYPEOFRENT, CRP.CHANGESPERWEEK, CRP.INVOICEFREQUENCYNUMBER";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, plpcID);
			stmt.setLong(index++, sizeBillingGroupID);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				
				count += rs.getInt(1);
				// Counts are summed across groups. For example, one group with count 1 plus a
				// second group with count 1 gives 2, which returns -1 because there is no unique
				// price.
				if (count > 1) return -1;
				price = rs.getDouble(2);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return price;
	}
	
	public boolean isSpecialPrice(final ProductListPerCustomer plpc, final Date date, final double price, final int priceType) throws ServerArchipelException {
		return isSpecialPrice(plpc, date, price, priceType, null);
	}
	
	public boolean isSpecialPrice(final ProductListPerCustomer plpc, final Date date, final double price, final int priceType, List<PriceListPerCustomer> priceLists) throws ServerArchipelException {
		
		if (plpc == null) return false;
		
		// A null size definition skips the size lookup. Any -1 result, whether from that skip or
		// from the lookup itself, then falls back to the standard billing group.
		long sizeBillingGroupID = plpc.getSizeDefinition() != null ? pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc.getSizeDefinition().getID()) : -1;
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;
		
		sizeBillingGroupID = sizeBillingGroupID != -1 ? sizeBillingGroupID : standardSizeBillingGroupID;
		
		boolean isSpecialPrice = false;
		
		if (priceLists == null) {
			
			// When no price lists are given, all active lists for the customer, price type and
			// date are fetched.
			priceLists = getAllActivePriceLists(plpc.getCustomer(), priceType, date, PriceListPerCustomer.class);
		}
		
		// The first list that reports a special price ends the loop. If no list matches, or the
		// list is empty, the result is false.
		for (PriceListPerCustomer priceList : priceLists) {
			
			if (priceList.getGeneralPriceList() == null) { //it's customer specific price
				
				// Price type 2 is rent and uses the billing-group-aware rent check. Every other
				// type goes to the sales/replacement check, which uses the sales table only for 4.
				if (priceType == 2)
					isSpecialPrice = isSpecialPriceForCustomerRent(plpc.getID(), date, price, sizeBillingGroupID);
				else {
					isSpecialPrice = isSpecialPriceForCustomerSalesOrReplacement(plpc, date, price, priceType);
				}
			}
			else { //the price list per customer is assigned to a general price list - we need to check if the price equals one of the prices in the general pricing list
				
				isSpecialPrice = isSpecialPriceForGeneralList(priceList.getGeneralPriceList().getID(), plpc, date, price, priceType, sizeBillingGroupID);
			}
			
			if (isSpecialPrice) {
				return isSpecialPrice;
			}
		}
		
		return isSpecialPrice;
	}
	
	private boolean isSpecialPriceForCustomerRent(long plpcID, Date date, double price, long sizeBillingGroupID) throws ServerArchipelException {
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		String sqlStatement = " select SBG.STANDARD" + 
						"    from CUSTOMERRENTPRICE CRP," + 
						" SIZEBILLINGGROUP SBG" + 
						"  " +
						" where CRP.PRODUCTLISTPERCUSTOMER_ID = ?" + 
						"     and CRP.PRICE = ?" + 
						"     and CRP.STARTDATE <= ?" + 
						"     and CRP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID " + 
						(sizeBillingGroupID > 0 ? " and SBG.SIZEBILLINGGROUP_ID = ? " : "") +
						"  order by CRP.STARTDATE desc";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, plpcID);
			stmt.setDouble(index++, price);
			stmt.setDate(index++, date);
			
			if (sizeBillingGroupID > 0)
				stmt.setLong(index++, sizeBillingGroupID);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) return false;
			// A price counts as special when the most recent matching row belongs to a billing
			// group whose STANDARD flag is "N".
			return "N".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}
	
	private boolean isSpecialPriceForCustomerSalesOrReplacement(ProductListPerCustomer plpc, Date date,
			double price, int priceType) throws ServerArchipelException {
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		String sqlStatement = priceType == 4 ? getSQLStatementForCustomerSales(plpc.getSizeDefinition()) :
										  								    getSQLStatementForCustomerReplacement(plpc.getSizeDefinition());
									   
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, plpc.getProduct().getID());
			
			// Passing the same size definition here decides whether the "in (?, ?)" clause exists.
			// The pair binds the row's own size and the special-size star ID.
			if (plpc.getSizeDefinition() != null) {
				stmt.setLong(index++, plpc.getSizeDefinition().getID());
				stmt.setLong(index++, getSpecialSizeStarID());
			}
			
			stmt.setLong(index++, plpc.getCustomer().getID());
			stmt.setDouble(index++, price);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) return false;
			return "N".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}
	
	private String getSQLStatementForCustomerReplacement(SizeDefinition sizeDefinition) {
		
		return "  select SBG.STANDARD" + 
		"   from CUSTOMERREPLACEMENTPRICE CRP," + 
		"       SIZEBILLINGGROUP SBG" + 
		" " +
		" where CRP.PRODUCT_ID = ?" +
		(sizeDefinition != null ? " and CRP.SIZEDEFINITION_ID in (?, ?)" : "") +
		"       and CRP.CUSTOMER_ID = ? " +
					"\t\t\tand CRP.PRICE = ?" + 
		"       and CRP.STARTDATE <= ?" + 
		"       and CRP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID" + 
		"    \t order by CRP.STARTDATE desc";

	}
	
	private String getSQLStatementForCustomerSales(SizeDefinition sizeDefinition) {
		
		return "  select SBG.STANDARD" + 
		"   from CUSTOMERSALESPRICE CSP," + 
		"       SIZEBILLINGGROUP   SBG" + 
		" " +
		" where CSP.PRODUCT_ID = ?" +
		(sizeDefinition != null ? " and CSP.SIZEDEFINITION_ID in (?, ?)" : "") +
		"       and CSP.CUSTOMER_ID = ?" + 
		"       and CSP.PRICE = ?" + 
		"       and CSP.STARTDATE <= ?" + 
		"       and CSP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID" + 
		"    \t order by CSP.STARTDATE desc";
	}
	
	/**
	 * Any other price type returns null, and that null would be concatenated into the table name.
	 */
	private String getGeneralTableNameForPriceType(int priceType) {
		
		switch (priceType) {
		case 4: return "GENERALSALESPRICE";
		case 3: return "GENERALREPLACEMENTPRICE";
		case 2: return "GENERALRENTPRICE";
		}
		
		return null;
	}
	
	private boolean isSpecialPriceForGeneralList(long generalPriceListID, ProductListPerCustomer plpc, Date date, double priceToCheck, 
			int priceType, long sizeBillingGroupID) throws ServerArchipelException {
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		
		String sqlStatement = " select SBG.STANDARD" +
						    " from " + getGeneralTableNameForPriceType(priceType) + " GP," +
						    " SIZEBILLINGGROUP SBG" +
						    " where GP.GENERALPRICELIST_ID = ?" +
						    " and GP.PRODUCT_ID = ?" +
						    (sizeBillingGroupID > 0 ? " and SBG.SIZEBILLINGGROUP_ID = ? " : "") + 
						    (plpc.getSizeDefinition() != null ? " and GP.SIZEDEFINITION_ID in (?, ?)" : "") +
						    " and GP.PRICE = ?" +
						    " and GP.STARTDATE <= ?" +
						    " and GP.SIZEBILLINGGROUP_ID = SBG.SIZEBILLINGGROUP_ID" +
						    " order by GP.STARTDATE desc";
		
		try {
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			stmt.setLong(index++, generalPriceListID);
			stmt.setLong(index++, plpc.getProduct().getID());
			
			if (sizeBillingGroupID > 0)
				stmt.setLong(index++, sizeBillingGroupID);
			
			if (plpc.getSizeDefinition() != null) {
			
				stmt.setLong(index++, plpc.getSizeDefinition().getID());
				stmt.setLong(index++, getSpecialSizeStarID());
			}
			
			stmt.setDouble(index++, priceToCheck);
			stmt.setDate(index++, date);
			
			rs = stmt.executeQuery();
			
			if (!rs.next()) return false; //cannot find a price list where one of the prices equals the priceToCheck
			return "N".equals(rs.getString(1));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return false;
	}

	
}
