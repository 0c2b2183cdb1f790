package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {

    private PDSizeBillingGroup pdSizeBillingGroup;
	
	private boolean hasUnderUse;
	
	/**
	 * Prepares the select of the general rent prices by size billing group, including the
	 * star size and star finishing method variants.
	 * @return the prepared statement, or null if an error occurred
	 * @throws ServerArchipelException
	 */
	private PreparedStatement selectGeneralRentPriceBySizeBillingGroup(long priceListID, ProductListPerCustomer plpc, 
			Date date, int typeOfRent, boolean orderStartDateDesc,
			boolean exactMatchStartDate, long sizeBillingGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			long specialFinishingMethodID = getSpecialFinishingMethodID();
			// The star finishing method variants (3 and 4) are only added when a special finishing
			// method ID exists. The parameter binding below must follow the same condition, or the
			// placeholder count will not match.
			String sqlStatement = getSqlStatementGeneralRentPrice(1, exactMatchStartDate, sizeBillingGroupID) +
					"union all \n" + getSqlStatementGeneralRentPrice(2, exactMatchStartDate, sizeBillingGroupID) +
					(specialFinishingMethodID > 0 ?
					 "union all \n" + getSqlStatementGeneralRentPrice(3, exactMatchStartDate, sizeBillingGroupID) +
					 "union all \n" + getSqlStatementGeneralRentPrice(4, exactMatchStartDate, sizeBillingGroupID) :
					 "") + 
					" order by 8 asc, 3 " + (orderStartDateDesc ? "desc " : "asc ");
			// columns = GENERALRENTPRICE_ID, price, startdate, systemUser_id, timestamp, sizedefinition_id,
			// finishingmethod_id, query number
			stmt = con.prepareStatement(sqlStatement);
			long productID = plpc.getProduct() != null ? plpc.getProduct().getID() :
										   plpc.getDTOProduct().getID();
			long sizeDefinitionID = getSizeFromPlpcOrDto(plpc);
			long finishingMethodID = plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getID() :
				 										  			  plpc.getDTOFinMethod().getID();
			// -1 as the invoice frequency leaves that parameter unbound, matching these
			// sub-selects, which have no invoice frequency condition.
			int index = setGeneralRentPriceSqlStatementParams(stmt, 1, priceListID, productID, sizeDefinitionID, 
					finishingMethodID, typeOfRent, date, -1, sizeBillingGroupID);
			index = setGeneralRentPriceSqlStatementParams(stmt, index, priceListID, productID, getSpecialSizeStarID(), 
					finishingMethodID, typeOfRent, date, -1, sizeBillingGroupID);
			if (specialFinishingMethodID > 0) {
				index = setGeneralRentPriceSqlStatementParams(stmt, index, priceListID, productID, sizeDefinitionID, 
						specialFinishingMethodID, typeOfRent, date, -1, sizeBillingGroupID);
				index = setGeneralRentPriceSqlStatementParams(stmt, index, priceListID, productID, getSpecialSizeStarID(), 
						specialFinishingMethodID, typeOfRent, date, -1, sizeBillingGroupID);
			}
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Callers get null after any failure and must check for it before executing.
			return null;
		}
	}
	
	/**
	 * @param index After 4 iterations: <br>
	 *  1. product +	size +	fin.met +    - 1 <br>
	 *  2. product +	*Size +	fin.met +   - 2<br>
	 *  3. product +	size +	*Fin.Met +   - 3<br>
	 *  4. product +	*Size +	*Fin.Met +   - 4<br>
	 */
	private String getSqlStatementGeneralRentPrice(int index, boolean exactMatchStartDate, 
											   long sizeBillingGroupID) {
		String sqlStatement = " select GENERALRENTPRICE_ID, \n" + 
				  "       PRICE, \n" +
				  "       STARTDATE, \n" +
	 			  "       SYSTEMUSER_ID, \n" +
				  "       TIMESTAMP, \n" +
				  "       SIZEDEFINITION_ID, \n" +
  				  "       FINISHINGMETHOD_ID, \n" +
				  index + " \n" +
				  "  from GENERALRENTPRICE GRP \n" +
				  " where GRP.GENERALPRICELIST_ID = ? \n" +
				  "   and GRP.PRODUCT_ID = ? \n" +
				  "   and GRP.SIZEDEFINITION_ID = ? \n" +
				  "   and GRP.FINISHINGMETHOD_ID = ? \n" +
				  "   and GRP.TYPEOFRENT = ? \n" +
				  "   and STARTDATE "+ (exactMatchStartDate ? "=" : "<=") +" ? \n";
		
		// A size billing group ID of zero or less means prices without a group; the binding method
		// skips the ID under the same condition, so both must stay in step.
		if (sizeBillingGroupID > 0) {
			sqlStatement += " and GRP.SIZEBILLINGGROUP_ID = ?\n";
		} else {
			sqlStatement += " and GRP.SIZEBILLINGGROUP_ID is null\n";
		}
		
		return sqlStatement;
	}
	
	/*
	 * Tries exact match, star size, star finishing method and star size + star finishing method in this order
	 * and returns the first non-empty result.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesBySizeBillingGroupForPLPC(GeneralPriceList priceList, ProductListPerCustomer plpc, Date date, 
			int priority, int customerInvoiceFrequency, long sizeBillingGroupID) throws ServerArchipelException {
		// Each step runs only if the one before it found nothing, so a more specific price always
		// hides a less specific one.
		ArrayList<GeneralRentPrice> result = findGeneralChangesPerWeekRentPricesExactMatch(priceList, plpc, date,
				priority, customerInvoiceFrequency, sizeBillingGroupID);
		if (!result.isEmpty()) {
			return result;
		}
		result = findGeneralChangesPerWeekRentPricesSizeStar(priceList, plpc, date,
				priority, customerInvoiceFrequency, sizeBillingGroupID);
		if (!result.isEmpty()) {
			return result;
		}
		result = findGeneralChangesPerWeekRentPricesFinishingMethodStar(priceList, plpc, date,
				priority, customerInvoiceFrequency, sizeBillingGroupID);
		if (!result.isEmpty()) {
			return result;
		}
		result = findGeneralChangesPerWeekRentPricesNotExactMatch(priceList, plpc, date,
				priority, customerInvoiceFrequency, sizeBillingGroupID);

		return result;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesExactMatch(GeneralPriceList priceList, ProductListPerCustomer plpc, Date date, 
			int priority, int customerInvoiceFrequency, long sizeBillingGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
		try {
			// irregular prices (changes per week = -1) are only included when prices are set per change
			// for a changes-per-week billing
			boolean definedChangesPerWeek = (!isSetPricePerChange() || plpc.getBillingMethod() != 1 || 
											!plpc.isChangesPerWeek());
			String sqlStatement = getSqlStatementGeneralChangesPerWeekRentPrice(definedChangesPerWeek, 
					customerInvoiceFrequency, sizeBillingGroupID);
			// columns = GENERALRENTPRICE_ID, price, changes_per_week, maxinventory, date, systemUser_id, timestamp,
			// typeofrent, invoicefrequencynumber
			stmt = con.prepareStatement(sqlStatement);
			// The exact match requires the product, size definition and finishing method objects
			// on plpc. Unlike the union select above, there is no fallback to the DTO variants
			// here.
			setGeneralRentPriceSqlStatementParams(stmt, 1, priceList.getID(), plpc.getProduct().getID(), 
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 
					plpc.getRentType(hasUnderUse()), date, customerInvoiceFrequency, sizeBillingGroupID);
			rs = stmt.executeQuery();
			// After an exception the handler is called and an empty list is returned, so the
			// caller moves on to the next fallback.
			result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/** 
	 * Finds the prices defined for the product with star size and the given finishing method.
	 * @param priceList
	 * @param plpc
	 * @param date
	 * @param priority
	 * @param customerInvoiceFrequency
	 * @param sizeBillingGroupID
	 * @return the found prices, empty if none
	 * @throws ServerArchipelException
	 */
	private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesSizeStar(GeneralPriceList priceList, ProductListPerCustomer plpc, Date date, 
			int priority, int customerInvoiceFrequency, long sizeBillingGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
		try {
			// irregular prices (changes per week = -1) are only included when prices are set per change
			// for a changes-per-week billing
			boolean definedChangesPerWeek = (!isSetPricePerChange() || plpc.getBillingMethod() != 1 || 
											!plpc.isChangesPerWeek());
			String sqlStatement = getSqlStatementGeneralChangesPerWeekRentPrice(definedChangesPerWeek, 
					customerInvoiceFrequency, sizeBillingGroupID);
			// columns = GENERALRENTPRICE_ID, price, changes_per_week, maxinventory, date, systemUser_id, timestamp,
			// typeofrent, invoicefrequencynumber
			stmt = con.prepareStatement(sqlStatement);
			setGeneralRentPriceSqlStatementParams(stmt, 1, priceList.getID(), plpc.getProduct().getID(), 
					getSpecialSizeStarID(), plpc.getFinishingMethod().getID(), 
					plpc.getRentType(hasUnderUse()), date, customerInvoiceFrequency, sizeBillingGroupID);
			rs = stmt.executeQuery();
			result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesFinishingMethodStar(GeneralPriceList priceList, ProductListPerCustomer plpc, Date date, int priority, 
			int customerInvoiceFrequency, long sizeBillingGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
		try {
		// irregular prices (changes per week = -1) are only included when prices are set per change
		// for a changes-per-week billing
		boolean definedChangesPerWeek = (!isSetPricePerChange() || plpc.getBillingMethod() != 1 || 
										!plpc.isChangesPerWeek());
		String sqlStatement = getSqlStatementGeneralChangesPerWeekRentPrice(definedChangesPerWeek, 
				customerInvoiceFrequency, sizeBillingGroupID);
		// columns = GENERALRENTPRICE_ID, price, changes_per_week, maxinventory, date, systemUser_id, timestamp,
		// typeofrent, invoicefrequencynumber
		stmt = con.prepareStatement(sqlStatement);
		setGeneralRentPriceSqlStatementParams(stmt, 1, priceList.getID(), plpc.getProduct().getID(), 
				plpc.getSizeDefinition().getID(), getSpecialFinishingMethodID(), 
				plpc.getRentType(hasUnderUse()), date, customerInvoiceFrequency, sizeBillingGroupID);
		rs = stmt.executeQuery();
		result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesNotExactMatch(GeneralPriceList priceList, ProductListPerCustomer plpc, Date date, int priority, int customerInvoiceFrequency, long sizeBillingGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
		try {
		// irregular prices (changes per week = -1) are only included when prices are set per change
		// for a changes-per-week billing
		boolean definedChangesPerWeek = (!isSetPricePerChange() || plpc.getBillingMethod() != 1 || 
										!plpc.isChangesPerWeek());
		String sqlStatement = getSqlStatementGeneralChangesPerWeekRentPrice(definedChangesPerWeek, 
				customerInvoiceFrequency, sizeBillingGroupID);
		// columns = GENERALRENTPRICE_ID, price, changes_per_week, maxinventory, date, systemUser_id, timestamp,
		// typeofrent, invoicefrequencynumber
		stmt = con.prepareStatement(sqlStatement);
		setGeneralRentPriceSqlStatementParams(stmt, 1, priceList.getID(), plpc.getProduct().getID(), 
				getSpecialSizeStarID(), getSpecialFinishingMethodID(), 
				plpc.getRentType(hasUnderUse()), date, customerInvoiceFrequency, sizeBillingGroupID);
		rs = stmt.executeQuery();
		result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	private String getSqlStatementGeneralChangesPerWeekRentPrice(boolean definedChangesPerWeek, int customerInvoiceFrequency, 
			   long sizeBillingGroupID) {
		return "select GENERALRENTPRICE_ID, \n" + 
		     "       PRICE, \n" +
		     "       CHANGESPERWEEK, \n" +
			 "       MAXINVENTORY, \n" +
		     "       STARTDATE, \n" +
		     "       SYSTEMUSER_ID, \n" +
		     "       TIMESTAMP, \n" +
		     "\t\t\t\tTYPEOFRENT, \n" +
		     "\t\t\t\tINVOICEFREQUENCYNUMBER\n" +
		     "  from GENERALRENTPRICE \n" +
		     " where GENERALPRICELIST_ID = ? \n" +
		     "   and PRODUCT_ID = ? \n" +
		     "   and SIZEDEFINITION_ID = ? \n" +
		     "   and FINISHINGMETHOD_ID = ? \n" +
		     "   and TYPEOFRENT = ? \n" +
		     "   and STARTDATE <= ? \n" +
		     // if the invoice frequency number is larger than zero, it is considered, otherwise
		     // it is ignored.
		     (customerInvoiceFrequency > 0 ? "  and INVOICEFREQUENCYNUMBER = ? " : " ") +
		     (sizeBillingGroupID > 0 ? " and SIZEBILLINGGROUP_ID = ? \n"  :
		    	                       " and SIZEBILLINGGROUP_ID is null\n") +
		     // prices with irregular changes per week (-1) are excluded when definedChangesPerWeek is set
		     (definedChangesPerWeek ? " and CHANGESPERWEEK <> -1 " : "") +
		     " order by STARTDATE desc \n";
	}
	
	/**
	 * 
	 * @param stmt
	 * @param index from where the statement should set the data (prior to invoking this method, it is assumed that the index points
	 * to the first value that should be set).
	 * @param priceListID
	 * @param productID
	 * @param sizeDefinitionID
	 * @param finishingMethodID
	 * @param typeOfRent
	 * @param date
	 * @param customerInvoiceFrequency only set if larger than zero
	 * @param sizeBillingGroupID only set if larger than zero
	 * @return an int, which is the next index to be used in the SqlStatement
	 * @throws SQLException
	 */
	private int setGeneralRentPriceSqlStatementParams(PreparedStatement stmt, int index, 
			  long priceListID, long productID, long sizeDefinitionID,
			  long finishingMethodID, int typeOfRent,
			  Date date, int customerInvoiceFrequency,
			  long sizeBillingGroupID) throws SQLException {
		// The binding order must follow the placeholder order of the select builders: the six
		// fixed values, then the optional invoice frequency, then the optional size billing group.
		stmt.setLong(index++, priceListID);
		stmt.setLong(index++, productID);
		stmt.setLong(index++, sizeDefinitionID);
		stmt.setLong(index++, finishingMethodID);
		stmt.setInt(index++, typeOfRent);
		stmt.setDate(index++, date);
		if (customerInvoiceFrequency > 0) {
			stmt.setInt(index++, customerInvoiceFrequency);
		}
		if (sizeBillingGroupID > 0) {
			stmt.setLong(index++, sizeBillingGroupID);
		}
		return index;
	}
	
	/**
	 * 
	 * @param stmt
	 * @param index
	 * @param parameterObject holds the price list, product, size definition, finishing method, type of rent,
	 * date, size billing group and number of changes
	 * @return An int, which is the next index to be used for the Prepared Statement (prior to the Invokation of this method, it
	 * is assumed that the index points to the value from wich the statement has to pick up the statement (the first
	 * value that is set).
	 * @throws SQLException
	 */
	private int setGeneralChangePerWeekRentPriceSqlStatementParams(PreparedStatement stmt, int index, 
			DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter parameterObject) throws SQLException {
		// The invoice frequency is passed as -1 so it is never bound here; the number of changes
		// then takes the placeholder right after the size billing group, matching the
		// CHANGESPERWEEK condition that follows it in each sub-select.
		int newIndex = setGeneralRentPriceSqlStatementParams(stmt, index, parameterObject.getPriceList().getID(),
				parameterObject.getProductID(), parameterObject.getSizeDefinitionID(), parameterObject.getFinishingMethodID(),
				parameterObject.getTypeOfRent(), parameterObject.getDate(), -1, parameterObject.getSizeBillingGroupID());
		stmt.setInt(newIndex++, parameterObject.getNoOfChanges());
		return newIndex;
	}
	
	@SuppressWarnings("unchecked")
	private ArrayList<GeneralRentPrice> processFromResultSetGeneralRentPrices(GeneralPriceList priceList, ProductListPerCustomer plpc, int priority, 
																 ResultSet rs, long sizeBillingGroupID) throws Exception {
		ArrayList<GeneralRentPrice> rentPrices = new ArrayList<GeneralRentPrice>();
		while (rs.next()) {
			int index = 1;
			GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(index++));
			grp.setPrice(rs.getDouble(index++));
			grp.setChangesPerWeek(rs.getInt(index++));
			grp.setMaxInventory(rs.getInt(index++));
			grp.setStartDate(rs.getDate(index++));
			grp.setProduct(plpc.getProduct());
			grp.setSizeDefinition(plpc.getSizeDefinition());
			grp.setFinishingMethod(plpc.getFinishingMethod());
			grp.setGeneralPriceList(priceList);
			grp.setSystemUserID(rs.getLong(index++));
			grp.setTimestamp(rs.getTimestamp(index++));
			grp.setTypeOfRent(rs.getInt(index++));
			grp.setInvoiceFrequencyNumber(rs.getInt(index));
			if (sizeBillingGroupID > 0) {
				setGRPSizeBillingGroup(sizeBillingGroupID, grp);
			}
			// A row is only added if no equal changes-per-week price is already in the list. With
			// rows ordered by start date descending, the newest price per changes per week wins.
			if (!isChangesPerWeekPriceFound(grp, rentPrices, false)) {
				grp.setPriority(priority);
				rentPrices.add(grp);
			}
		}
		return rentPrices;
	}
	
	/**
	 * Loads the group details for each row, which means one extra lookup per result row.
	 */
	private void setGRPSizeBillingGroup(long sizeBillingGroupID, GeneralRentPrice grp) throws ServerArchipelException {
		grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
		pdSizeBillingGroup.loadInfo(grp.getSizeBillingGroup());
	}
	
	private GeneralRentPrice findGeneralChangesPerWeekRentPriceBySizeBillingGroup(
			DTOGeneralChangesPerWeekRentPriceBySizeBillingGroupParameter parameterObject) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		GeneralRentPrice price = null;
		GeneralRentPrice firstFoundPrice = null;
		
		try {
			String sqlStatement = getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(),
					parameterObject.isUseSysSettingSetPricePerChange(), 1, parameterObject.getSizeBillingGroupID())//specific size + specific fin. method
					+ "union all \n" +
					getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(),
							parameterObject.isUseSysSettingSetPricePerChange(), 2, parameterObject.getSizeBillingGroupID())//star size + specific fin. method
					+ "union all \n" +
					getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(),
							parameterObject.isUseSysSettingSetPricePerChange(), 3, parameterObject.getSizeBillingGroupID())//specific size + star fin. method
					+ "union all \n" +
					getSqlStatementGeneralChargesPerWeekRentPrice(parameterObject.isFindBestFitPriceForGivenNoOfChanges(),
							parameterObject.isUseSysSettingSetPricePerChange(), 4, parameterObject.getSizeBillingGroupID());//star size + star fin. method
			if (!parameterObject.isFindBestFitPriceForGivenNoOfChanges()) {
				// Column 7 is the query number, so the more specific variants sort first; column 3
				// is the start date and column 6 the changes per week.
				sqlStatement += " order by 7 asc, 3 " + (parameterObject.isOrderStartDateDesc() ? "desc " : "asc ") +
				(parameterObject.isUseSysSettingSetPricePerChange() ? ", 6 desc" : "");
			} else {
				// Best fit orders by query number, then changes per week descending, so the
				// highest CHANGESPERWEEK not above the requested number comes first within each
				// variant.
				sqlStatement += "order by 7 asc, 6 desc,  3 " + (parameterObject.isOrderStartDateDesc() ? "desc " : "asc ");
			}
			// columns = 
			// GENERALRENTPRICE_ID,
			// price,
			// start_date,
			// systemUser_id,
			// timestamp,
			// changes_per_week,
			// query number
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// if the boolean parameter orderStartDateDesc is false, theoretically there cannot
			// be another record with exactly the same start date (because the start date is part
			// of the pk)
			long sizeDefinitionID = parameterObject.getSizeDefinitionID();
			// When the start date is neither ordered descending nor matched exactly, the date is
			// cleared to null, so STARTDATE <= ? compares against null and the sub-selects return
			// no rows.
			parameterObject.setDate(parameterObject.isOrderStartDateDesc() || 
	                				       parameterObject.isExactMatchStartDate() ? 
	                				       parameterObject.getDate() : null);
			// The parameter object is mutated between the four bindings; the order must match the
			// four sub-selects (1 specific/specific, 2 star size, 3 star finishing method, 4 both
			// star), and the size definition is restored before the third binding.
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(
					stmt, index, parameterObject);//by product + specific size + specific fin. method
			parameterObject.setSizeDefinitionID(getSpecialSizeStarID());
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(
					stmt, index, parameterObject);// by product + star size + specific fin. method
			// Restores the real size definition before binding the third sub-select. The object is
			// left holding the star size and star finishing method when the query runs.
			parameterObject.setSizeDefinitionID(sizeDefinitionID);
			parameterObject.setFinishingMethodID(getSpecialFinishingMethodID());
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(
					stmt, index, parameterObject);//by product + specific size + star fin. method
			parameterObject.setSizeDefinitionID(getSpecialSizeStarID());
			index = setGeneralChangePerWeekRentPriceSqlStatementParams(
					stmt, index, parameterObject);//by product + star size + star fin. method
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(index++));//generalRentPrice_id
				grp.setPrice(rs.getDouble(index++));									 //price	
				grp.setStartDate(rs.getDate(index++));									 //start date
				grp.setProduct(new Product(parameterObject.getProductID()));
				// The size definition and finishing method come from the parameter object after
				// the bindings, so every row gets the star size and star finishing method IDs,
				// whichever sub-select it came from.
				grp.setSizeDefinition(new SizeDefinition(parameterObject.getSizeDefinitionID()));
				grp.setFinishingMethod(new FinishingMethod(parameterObject.getFinishingMethodID()));
				grp.setGeneralPriceList(parameterObject.getPriceList());
				grp.setSystemUserID(rs.getLong(index++));
				grp.setTimestamp(rs.getTimestamp(index++));
				grp.setChangesPerWeek(rs.getInt(index++));
				if (parameterObject.getSizeBillingGroupID() > 0) {
					grp.setSizeBillingGroup(new SizeBillingGroup(parameterObject.getSizeBillingGroupID()));
				}
				// The first row in sort order is kept as the fallback when no row has the
				// requested number of changes or -1.
				if (firstFoundPrice == null) {
					firstFoundPrice = grp;
					if (!parameterObject.isFindBestFitPriceForGivenNoOfChanges() &&
							parameterObject.isUseSysSettingSetPricePerChange()) {
						// the first record found is used
						break;
					}
				}
				// A price defined for -1 changes per week counts as a match for any requested
				// number of changes.
				if (parameterObject.getNoOfChanges() == grp.getChangesPerWeek() ||
					grp.getChangesPerWeek() == -1) {
					price = grp;
					break;
				}
			}
			if (price == null) {
				price = firstFoundPrice;
			}
			return price;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after an exception was handled.
		return null;
	}
	
	private String getSqlStatementGeneralChargesPerWeekRentPrice(boolean findBestFitPriceForGivenNoOfChanges, 
									 boolean useSysSettingSetPricePerChange, int index, long sizeBillingGroupID) {
		String sqlStatement = "select GENERALRENTPRICE_ID, \n" +
				"       PRICE, \n" +
				"       STARTDATE, \n" +
				"       SYSTEMUSER_ID, \n" +
				"       TIMESTAMP, \n" +
				"       CHANGESPERWEEK, \n" +
				index + " \n" +
				"  from GENERALRENTPRICE \n" +
				" where GENERALPRICELIST_ID = ? \n" +
				"   and PRODUCT_ID = ? \n" +
				"   and SIZEDEFINITION_ID = ? \n" +
				"   and FINISHINGMETHOD_ID = ? \n" +
				"   and TYPEOFRENT = ? \n" +
				"   and STARTDATE <= ? \n" +
				(sizeBillingGroupID > 0 ? " and SIZEBILLINGGROUP_ID = ? \n" : " and SIZEBILLINGGROUP_ID is null\n");
		if (!findBestFitPriceForGivenNoOfChanges) {
			// prices defined with -1 also match
			if (useSysSettingSetPricePerChange) {
				// With the system setting for prices per change, a -1 price is accepted next to
				// the exact number of changes.
				sqlStatement += "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1)\n";
			} else {
				sqlStatement += "   and CHANGESPERWEEK = ?\n";
			}
		} else {
			// For best fit, every price up to the requested number of changes is returned, and the
			// ordering picks the nearest one.
			sqlStatement += "   and CHANGESPERWEEK <= ?\n";
		}
		return sqlStatement;
	}
	
}
