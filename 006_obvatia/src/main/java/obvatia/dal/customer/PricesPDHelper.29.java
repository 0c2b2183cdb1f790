package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.serviceevent.CustomerServiceEventPrice;
import obvatia.bl.customer.serviceevent.GeneralServiceEventPrice;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Hashtable;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {
	
	private PDProductSize pdProductSize;
	private PDSizeBillingGroup pdSizeBillingGroup;
	private boolean hasChargeSpecialSize;
	
	
	/**
	 * Asserts if a general emblem sales price exists for a particular {@link EmblemTemplateLine}
	 * and a particular {@link GeneralPriceList} and from a particular {@link Date}
	 * 
	 * @param generalPriceList The {@link GeneralPriceList}
	 * @param etl The {@link EmblemTemplateLine}
	 * @param date The date
	 * @return <li> <code>false</code> If nothing was found 
	 * <li> <code>true</code> If something was found
	 * @throws ServerArchipelException
	 */
	public boolean existsGeneralEmblemSalesPrice(GeneralPriceList generalPriceList, EmblemTemplateLine etl, Date date) throws ServerArchipelException{
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try {
			stmt = selectGeneralEmblemSalesPrice(generalPriceList, etl, date);
			if(stmt == null)
				return false;
			
			rs = stmt.executeQuery();
			
			return rs.next();
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs, stmt);
		}	
	}
	
	/**
	 * Picks rent prices by size billing group in a fixed fallback order and returns the first
	 * non-empty result. When special sizes are charged for this customer: the product size's own
	 * group, then the standard group if it differs and is positive, then no group (-1). Otherwise:
	 * no group first, then the standard group if positive. An empty list means nothing matched at
	 * any step.
	 */
	private ArrayList<GeneralRentPrice> findAllGeneralChangesPerWeekWPriceByStartDate(DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter dtoParameter, Date date, int priority, long customerID) throws ServerArchipelException {
		// -1 stands for no standard size billing group; any id not above 0 skips the
		// standard-group attempts.
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup()!=null? pdSizeBillingGroup.getStandardSizeBillingGroup().getID():-1;
		long sizeDefinitionID =  dtoParameter.getSizeDefinitionID();
		long finishingMethodID = dtoParameter.getFinishingMethodID();
		
		// special sizes are charged: try the size billing group of the product size first,
		// then the standard size billing group, then prices without a size billing group
		if (hasChargeSpecialSize() && shouldChargeSpecialRentPrice(customerID)) {
		    long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(dtoParameter.getProductID(),
                    dtoParameter.getSizeDefinitionID());
			dtoParameter.setSizeBillingGroupID(sizeBillingGroupID);
			ArrayList<GeneralRentPrice> generalRentPrices = findAllGeneralChangesPerWeekRentPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
			if(!generalRentPrices.isEmpty()){
				return generalRentPrices;
			}
			if ((sizeBillingGroupID != standardSizeBillingGroupID) && (standardSizeBillingGroupID>0)) {
				// Size definition and finishing method are reset before each retry because the
				// lookup changes them on the DTO.
				dtoParameter.setSizeDefinitionID(sizeDefinitionID);
				dtoParameter.setFinishingMethodID(finishingMethodID);
				dtoParameter.setSizeBillingGroupID(standardSizeBillingGroupID);
				generalRentPrices = findAllGeneralChangesPerWeekRentPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
				if(!generalRentPrices.isEmpty()){
					return generalRentPrices;
				}
			}
			dtoParameter.setSizeBillingGroupID(-1);
			dtoParameter.setSizeDefinitionID(sizeDefinitionID);
			dtoParameter.setFinishingMethodID(finishingMethodID);
			return findAllGeneralChangesPerWeekRentPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
		}
		// first try prices without a size billing group, then the standard size billing group
		dtoParameter.setSizeBillingGroupID(-1);
		ArrayList<GeneralRentPrice> generalRentPrices = findAllGeneralChangesPerWeekRentPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
		if(!generalRentPrices.isEmpty()){
			return generalRentPrices;
		}
		if (standardSizeBillingGroupID > 0) {
			dtoParameter.setSizeDefinitionID(sizeDefinitionID);
			dtoParameter.setFinishingMethodID(finishingMethodID);
			dtoParameter.setSizeBillingGroupID(standardSizeBillingGroupID);
			return findAllGeneralChangesPerWeekRentPriceByStartDateAndSizeBillingGroup(dtoParameter, date, priority);
		}
		return generalRentPrices;
	}
	
	
	
	/**
	 * Builds four union-all branches with slots 1 to 4 and binds the same parameter block four
	 * times: exact size and finishing method, special size with the given finishing method, given
	 * size with the special finishing method, then special size and special finishing method. The
	 * bind order below must match the branch order, or parameters shift into the wrong branch.
	 */
	private ArrayList<GeneralRentPrice> findAllGeneralChangesPerWeekRentPriceByStartDateAndSizeBillingGroup(DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter parameterObject, Date date, int priority) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		ArrayList<GeneralRentPrice> prices = new ArrayList<>();
		
		try {
			sqlStatement = getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(), parameterObject.isUseSysSettingSetPricePerChange(), 1, parameterObject.getSizeBillingGroupID()) 
					    + "union all \n"
						+ getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(), parameterObject.isUseSysSettingSetPricePerChange(), 2, parameterObject.getSizeBillingGroupID())					   	  
					    + "union all \n"
						+ getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(), parameterObject.isUseSysSettingSetPricePerChange(), 3, parameterObject.getSizeBillingGroupID()) 
					    + "union all \n"
						+ getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(), parameterObject.isUseSysSettingSetPricePerChange(), 4, parameterObject.getSizeBillingGroupID());

			
					// Order by column 7, then start date (column 3) and column 6; when neither
					// flag holds, no order is appended and row order is whatever the union yields,
					// which also affects where the loop below stops.
					if(!parameterObject.isFindBestFitPriceForGivenNoOfChanges()){
						if(parameterObject.isUseSysSettingSetPricePerChange()){
							sqlStatement += " order by 7 asc, 3 " + (parameterObject.isOrderStartDateDesc() ? "desc " : "asc ") 
												 + ", 6 desc";
						}
					}else{
						sqlStatement += "order by 7 asc, 6 desc,  3 " + (parameterObject.isOrderStartDateDesc() ? "desc " : "asc ");
					}

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			long sizeDefinitionID = parameterObject.getSizeDefinitionID();
			// The date filter is kept only when ordering by start date descending or matching the
			// start date exactly; otherwise it is cleared to null before binding, so the date is
			// no longer passed as a bound parameter.
			parameterObject.setDate(parameterObject.isOrderStartDateDesc() || parameterObject.isExactMatchStartDate() ? parameterObject.getDate() : null);
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(stmt, index, parameterObject);
			// The size definition and finishing method are overwritten per branch and only the
			// size is restored afterwards, so the caller's DTO leaves this method with the special
			// finishing method set. Callers that retry must reset the finishing method themselves.
			parameterObject.setSizeDefinitionID(getSpecialSizeStarID());
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(stmt, index, parameterObject);
			parameterObject.setSizeDefinitionID(sizeDefinitionID);
			parameterObject.setFinishingMethodID(getSpecialFinishingMethodID());
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(stmt, index, parameterObject);
			parameterObject.setSizeDefinitionID(getSpecialSizeStarID());
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(stmt, index, parameterObject);
			rs = stmt.executeQuery();
			GeneralRentPrice grp;
			boolean found = false;
			
			// Rows arrive in the requested order; every row is kept until the first one whose
			// start date lies before the given date, which is added and ends the loop. With no
			// such row, every row is returned.
			while(rs.next() && !found){
			    index = 1;
				grp = new GeneralRentPrice(rs.getLong(index++));
				
				grp.setPrice(rs.getDouble(index++));
				grp.setStartDate(rs.getDate(index++));
				
				grp.setProduct(new Product(parameterObject.getProductID()));
				// Product, size and finishing method come from the DTO, not from the row, so after
				// the rebinding above a price found through a special size or special finishing
				// method still carries the special values last set on the DTO.
				grp.setSizeDefinition(new SizeDefinition(parameterObject.getSizeDefinitionID()));
				grp.setFinishingMethod(new FinishingMethod(parameterObject.getFinishingMethodID()));
				
				grp.setGeneralPriceList(parameterObject.getPriceList());
				
				grp.setSystemUserID(rs.getLong(index++));				
				grp.setTimestamp(rs.getTimestamp(index++));
				grp.setChangesPerWeek(rs.getInt(index++));
				if (parameterObject.getSizeBillingGroupID()>0) {
					grp.setSizeBillingGroup(new SizeBillingGroup(parameterObject.getSizeBillingGroupID()));
				}
				
				grp.setPriority(priority);
				prices.add(grp);
				// stop after the first price starting before the given date
				if(ABSDateUtils.compareSQLDates(grp.getStartDate(), date) < 0){
					found = true;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return prices;
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		return prices;
	}
	
	/**
	 * Finds a {@link GeneralServiceEventPrice}
	 * 
	 * @param serviceEvent The {@link GeneralServiceEventPrice}
	 * @param date The date
	 * @return The {@link GeneralServiceEventPrice}
	 * @throws ServerArchipelException
	 */
	public GeneralServiceEventPrice findGeneralServiceEventPrice(GeneralServiceEventPrice serviceEvent, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		int index;
		
		// Takes the latest price starting on or before the date; null when none exists or the
		// query fails.
		sqlStatement = "select GENERALSERVICEEVENTPRICE_ID," + '\n'  
			   		 + "       PRICE," + '\n'
			   		 + "       STARTDATE," + '\n'
			   		 + "       SYSTEMUSER_ID," + '\n'
			   		 + "       TIMESTAMP" + '\n'
			   		 + "  from GENERALSERVICEEVENTPRICE" + '\n'
			   		 + " where GENERALPRICELIST_ID = ?" + '\n'
			   		 + "   and TYPE = ?" + '\n'
			   		 + "   and STARTDATE <= ?" + '\n'
			   		 + " order by STARTDATE desc" + '\n'
			   		 + " fetch first row only";
			
		try{
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			stmt.setLong(index++, serviceEvent.getGeneralPriceList().getID());
			stmt.setInt(index++, serviceEvent.getType());
			stmt.setDate(index, date);
			rs = stmt.executeQuery();
			
			if(!rs.next()) {
				return null;
			}
			index = 1;
			GeneralServiceEventPrice generalServiceEventPrice = new GeneralServiceEventPrice(rs.getLong(index++));
			generalServiceEventPrice.setPrice(rs.getDouble(index++));
			generalServiceEventPrice.setStartDate(rs.getDate(index++));
			generalServiceEventPrice.setSystemUserID(rs.getLong(index++));
			generalServiceEventPrice.setTimestamp(rs.getTimestamp(index));
			generalServiceEventPrice.setType(serviceEvent.getType());
			generalServiceEventPrice.setGeneralPriceList(serviceEvent.getGeneralPriceList());
			
			return generalServiceEventPrice;
			
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
	
	/**
	 * Finds a {@link CustomerServiceEventPrice}
	 * 
	 * @param serviceEvent The {@link CustomerServiceEventPrice}
	 * @param customer The {@link Customer}
	 * @param date The date
	 * @return The {@link CustomerServiceEventPrice}
	 * @throws ServerArchipelException
	 */
	public CustomerServiceEventPrice findCustomerServiceEventPrice(CustomerServiceEventPrice serviceEvent, Customer customer, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		
		try{
			Connection con = Transaction.getConnection();
			sqlStatement = "select CUSTOMERSERVICEEVENTPRICE_ID," + '\n' 
					     + "       PRICE," + '\n'
					     + "       STARTDATE," + '\n'
					     + "       SYSTEMUSER_ID," + '\n'
					     + "       TIMESTAMP" + '\n'
					     + "  from CUSTOMERSERVICEEVENTPRICE" + '\n'
					     + " where CUSTOMER_ID = ?" + '\n'
					     + "   and TYPE = ?" + '\n'
					     + "   and STARTDATE <= ?" + '\n'
					     + " order by STARTDATE desc" + '\n'
					     + " fetch first row only";
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, customer.getID());
			stmt.setInt(index++, serviceEvent.getType());
			stmt.setDate(index, date);
			rs = stmt.executeQuery();
			
			
			if(!rs.next()) {
				return null;
			}
			index = 1;
			CustomerServiceEventPrice customerServiceEventPrice = new CustomerServiceEventPrice(rs.getLong(index++));
			customerServiceEventPrice.setPrice(rs.getDouble(index++));
			customerServiceEventPrice.setStartDate(rs.getDate(index++));
			customerServiceEventPrice.setSystemUserID(rs.getLong(index++));
			customerServiceEventPrice.setTimestamp(rs.getTimestamp(index));
			customerServiceEventPrice.setType(serviceEvent.getType());
			customerServiceEventPrice.setCustomerID(customer.getID());
			
			return customerServiceEventPrice;
			
		}catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}finally{
			DbUtils.close(rs, stmt);
		}
		
		return null;
	}
	
	/**
	 * Finds the discounts of price types 2 and 1
	 * for the given {@link ProductListPerCustomer} at the current date
	 * 
	 * @param plpc The {@link ProductListPerCustomer}
	 * @return The {@link Hashtable} with the discounts, keyed by price type
	 * @throws ServerArchipelException
	 */
	public Hashtable getAllProductListPerCustomerDiscounts(ProductListPerCustomer plpc) throws ServerArchipelException {
		// Discounts are keyed by price type; a type without a discount on today's date is absent
		// rather than null.
		Hashtable allDiscounts = new Hashtable<Integer, GenericDiscount>(2);
		Date currDate = Date.valueOf(LocalDate.now());
		
		GenericDiscount gd = findDiscount(2, plpc, currDate);
		
		if (gd != null)
			allDiscounts.put(2, gd);
		
		gd = findDiscount(1, plpc, currDate);
		if (gd != null)
			allDiscounts.put(1, gd);
		
		return allDiscounts;
	}
	
	/**
	 * Asserts if the {@link SizeBillingGroup} is standard
	 * 
	 * @param priceType The type of the price: 2 rent, 3 replacement, 4 sales
	 * 
	 * @param price The {@link GenericPrice}
	 * @return <li><code>true</code> If the {@link SizeBillingGroup} is standard
	 * <li><code>false</code> If the {@link SizeBillingGroup} is not standard
	 * @throws ServerArchipelException
	 */
	public boolean checkSizeBillingGroupStandard(int priceType, GenericPrice price) throws ServerArchipelException {
		// Defaults to true, so an unknown price type counts as standard. A missing size billing
		// group on the row also reads as standard through nvl. If the price row itself does not
		// exist, rs.getString fails and the SQLException path returns false.
		boolean result = true;
		String priceEntity = getPriceEntity(priceType, price);
		
		if(ABSStringUtils.isEmpty(priceEntity))  {
			return result;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// The table name is concatenated from getPriceEntity, which returns only fixed names,
			// and the id column is that table name plus _ID, such as GENERALRENTPRICE_ID.
			String sqlStatement = "select nvl(sbg.STANDARD, 'Y') isSbgStandard" 
								+ "  from " + priceEntity + " gp"
				                + "  left outer join SIZEBILLINGGROUP sbg on sbg.SIZEBILLINGGROUP_ID = gp.SIZEBILLINGGROUP_ID"
                 				+ " where gp." + priceEntity + "_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, price.getID());
			rs = stmt.executeQuery();
			rs.next();
		    result = "Y".equals(rs.getString(1));
				
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			result = false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return result;
	}
	
	/**
	 * Delete all prices with not-standard {@link SizeBillingGroup}
	 * for the same owner, {@link Product}, {@link SizeDefinition} and start date as the given price
	 * 
	 * @param priceType The type of the price: 2 rent, 3 replacement, 4 sales
	 * 
	 * @param price The {@link GenericPrice}
	 * @throws ServerArchipelException
	 */
	public void deleteNotStandardSizeBillingGroupPrices(int priceType, GenericPrice price) throws ServerArchipelException {
		String priceEntity = getPriceEntity(priceType, price);
		
		if(ABSStringUtils.isEmpty(priceEntity))  {
			return;
		}

		boolean isCustomerRentPrice = (price instanceof CustomerRentPrice);
		// Only general rent prices are keyed by finishing method; customer rent prices are keyed
		// by the product list per customer alone, so product and size conditions are left out for
		// them.
		String sqlCondGeneralRentPriceFinishingMethod 
			= (!isCustomerRentPrice && priceType == 2  
			? " and FINISHINGMETHOD_ID = ?"
			: "");
		String idColumn = "";
		long idValue = -1;
		
		if (isCustomerRentPrice) {
			idColumn = "PRODUCTLISTPERCUSTOMER_ID";
			idValue = ((CustomerRentPrice)price).getProductListPerCustomer().getID();
		} else if(price instanceof CustomerReplacementPrice) {
			idColumn = "CUSTOMER_ID";
			idValue = ((CustomerReplacementPrice)price).getCustomerID();
		} else if(price instanceof CustomerSalesPrice) {
			idColumn = "CUSTOMER_ID";
			idValue = ((CustomerSalesPrice)price).getCustomerID();
		} else {
			idColumn = "GENERALPRICELIST_ID";
			idValue = price.getGeneralPriceList().getID();
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// Removes only rows whose group is marked STANDARD = 'N'; rows with no size billing
			// group do not match the IN subquery and are kept. The placeholders are owner id, then
			// product, size and finishing method when present, then start date, bound in that
			// order below.
			String sqlStatement = "    delete from " + priceEntity
			                    + "                       where " + idColumn + " = ?"
			                    + (!isCustomerRentPrice
			                    ? " and PRODUCT_ID = ?"
			                    + "                         and SIZEDEFINITION_ID = ?"
			                    + sqlCondGeneralRentPriceFinishingMethod
			                    : "")
			                    + "                         and STARTDATE = ?"
			                    + "                         and (SIZEBILLINGGROUP_ID in"
			                    + " (select SIZEBILLINGGROUP_ID"
			                    + "                                                         from SIZEBILLINGGROUP"
			                    + "                                                        where STANDARD = 'N'))";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, idValue);
			if (!isCustomerRentPrice) {
				idx = doBindPriceEntityStatement(priceType, price, stmt, idx);
			}
			stmt.setDate(idx, price.getStartDate());// insert the start date
			stmt.executeUpdate();
			
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Maps the price type to its table: 2 rent, 3 replacement, 4 sales, with a CUSTOMER or GENERAL
	 * prefix by class, e.g. type 3 with a GeneralReplacementPrice gives GENERALREPLACEMENTPRICE.
	 * Any other type gives an empty string, which callers treat as nothing to do.
	 */
	private static String getPriceEntity(int priceType, GenericPrice price) {
		switch (priceType) {
		case 2 :	
			return (price instanceof CustomerRentPrice ? "CUSTOMER" : "GENERAL") + "RENTPRICE";
		case 3 :
			return (price instanceof CustomerReplacementPrice ? "CUSTOMER" : "GENERAL") + "REPLACEMENTPRICE";
		case 4 :
			return (price instanceof CustomerSalesPrice ? "CUSTOMER" : "GENERAL") + "SALESPRICE";	
		}
		return "";
	}
	
	/**
	 * Binds product and size, plus finishing method for type 2, and returns the next free index.
	 * Type 2 casts to GeneralRentPrice, so it must not be reached with a customer rent price; the
	 * caller skips this method for those.
	 */
	private static int doBindPriceEntityStatement(int priceType, GenericPrice price, PreparedStatement stmt, int idx) throws SQLException {	
		if(priceType == 2) {
			GeneralRentPrice grp = (GeneralRentPrice) price;
			stmt.setLong(idx++, grp.getProduct().getID());
			stmt.setLong(idx++, grp.getSizeDefinition().getID());
			stmt.setLong(idx++, grp.getFinishingMethod().getID());
			
		} else {	
			stmt.setLong(idx++, getProduct(priceType, price).getID());
			stmt.setLong(idx++, getSizeDefinition(priceType, price).getID());
		}
		return idx;
	}
	
	private static Product getProduct(int priceType, GenericPrice price) {
		switch (priceType) {
		case 3 :
			return price instanceof CustomerReplacementPrice ? ((CustomerReplacementPrice)price).getProduct() : ((GeneralReplacementPrice)price).getProduct();
		case 4 :
			return price instanceof CustomerSalesPrice ? ((CustomerSalesPrice)price).getProduct() : ((GeneralSalesPrice)price).getProduct();
		}
		// Types other than 3 and 4 give a placeholder with id -1.
		return new Product(-1);
	}
	
	private static SizeDefinition getSizeDefinition(int priceType, GenericPrice price) {
		switch (priceType) {
		case 3 :
			return price instanceof CustomerReplacementPrice ? ((CustomerReplacementPrice)price).getSizeDefinition() : ((GeneralReplacementPrice)price).getSizeDefinition();
		case 4 :
			return price instanceof CustomerSalesPrice ? ((CustomerSalesPrice)price).getSizeDefinition() : ((GeneralSalesPrice)price).getSizeDefinition();
		}
		return new SizeDefinition(-1);
	}
	
	
}
