package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerWeightDiscount;
import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSpecialChargePrice;
import obvatia.bl.customer.GeneralWeightDiscount;
import obvatia.bl.customer.GeneralWeightPrice;
import obvatia.bl.customer.PriceDiscountListPerCustomer;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject {
	
	private PDGeneralPriceList pdGeneralPriceList;
	private PDGeneralDiscountList pdGeneralDiscountList;
	private boolean hasPriceRatification;

	public <T extends PriceDiscountListPerCustomer> List<T> getAllActivePriceLists(Customer customer, int priceType, Date date, Class<T> classToBeReturned) 
	throws ServerArchipelException {
		if (customer == null){
			return null;
		}
		// Only price or discount list classes are accepted; any other class returns null instead
		// of an empty list.
		if (!PriceListPerCustomer.class.isAssignableFrom(classToBeReturned) && !DiscountListPerCustomer.class.isAssignableFrom(classToBeReturned)) {
			return null;
		}
		// Price type 100 is queried as type 1, because the search by date needs a concrete
		// PRICETYPE.
		if (priceType == 100){
			priceType = 1; //need to specify a priceType in order to search for dates
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null; 
		List<T> resultArrayList = null;
		String sqlStatement = null;
		// One method serves both tables: "PRICE" or "DISCOUNT" is spliced into the table and
		// column names, e.g. PRICELISTPERCUSTOMER with GENERALPRICELIST_ID.
		boolean price = PriceListPerCustomer.class.isAssignableFrom(classToBeReturned);		
		String text = price ? "PRICE":"DISCOUNT"; 
		try {
			//lean queries - do not load customers
			sqlStatement = "select "+text+"LISTPERCUSTOMER_ID, PRIORITY, DATEACTIVE, DATEINACTIVE, GENERAL"+text+"LIST_ID from "+text+"LISTPERCUSTOMER "+
			"where CUSTOMER_ID = ? and PRICETYPE = ? and DATEACTIVE <= ? and DATEINACTIVE >= ? order by PRIORITY asc";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customer.getID());
			stmt.setInt(2, priceType);
			stmt.setDate(3, date);
			stmt.setDate(4, date);				
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList<T>(rs.getFetchSize());
			while (rs.next()) {
				if (price){					
					addPriceToResultList(customer, priceType, rs, resultArrayList);
				} else {
					addDiscountToResultList(customer, priceType, rs, resultArrayList);
				}
			} // end of while				
		} catch (Exception e) {
			// On an exception the handler is called and the list built so far is returned, which
			// stays null if the failure came before it was created.
			ExceptionHandlerServer.handle(e);
		} // end of catch
		finally {
			DbUtils.close(rs, stmt);
		} // end of finally		
		return resultArrayList;
	} // end of getAllActivePriceLists

	@SuppressWarnings("unchecked")
	private <T extends PriceDiscountListPerCustomer> void addDiscountToResultList(Customer customer, int priceType, ResultSet rs, List<T> resultArrayList) 
	throws SQLException, ServerArchipelException {
		DiscountListPerCustomer discountList = new DiscountListPerCustomer(rs.getLong(1), (short)priceType, rs.getShort(2), rs.getDate(3), rs.getDate(4), customer);
		long generalListID = rs.getLong(5);
		// wasNull() must follow getLong(5) directly; a null general list id reads as 0 and adds
		// the customer list without a general list.
		if (!rs.wasNull()){				
			discountList.setGeneralDiscountList(new GeneralDiscountList(generalListID));
			// A customer list linked to a general list is kept only if that general list is active
			// after loading it.
			pdGeneralDiscountList.loadInfo(discountList.getGeneralDiscountList());
			if (discountList.getGeneralDiscountList().isActive()){
				resultArrayList.add((T)discountList);
			}
		} else {
			resultArrayList.add((T)discountList);
		}
	}	

	@SuppressWarnings("unchecked")
	private <T extends PriceDiscountListPerCustomer> void addPriceToResultList(Customer customer, int priceType, ResultSet rs, List<T> resultArrayList)
	throws SQLException, ServerArchipelException {
		PriceListPerCustomer priceList = new PriceListPerCustomer(rs.getLong(1), (short)priceType, rs.getShort(2), rs.getDate(3), rs.getDate(4), customer);
		long generalListID = rs.getLong(5);
		// Unlike discounts, an id of 0 or less is also treated as no general list.
		if (!rs.wasNull() && generalListID > 0){				
			priceList.setGeneralPriceList(new GeneralPriceList(generalListID));
			pdGeneralPriceList.loadInfo(priceList.getGeneralPriceList());
			if (priceList.getGeneralPriceList().isActive()){
				resultArrayList.add((T)priceList);
			}
		} else {
			resultArrayList.add((T)priceList);
		}									
	}

	public ArrayList getAllActiveGeneralPriceLists(String code, int priceType) 
	throws ServerArchipelException {
		if (code == null){
			// A null code gives an empty list rather than null.
			return new ArrayList();
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null; 
		ArrayList resultArrayList = null;
		GeneralPriceList generalpriceList = null;
		String sqlStatement = null;
		try {
			// Only lists flagged ACTIVE = 'Y' are returned, each loaded in full before being
			// added.
			sqlStatement = "select GENERALPRICELIST_ID from GENERALPRICELIST where CODE = ? and PRICETYPE = ? and ACTIVE = 'Y' ";
			int index = 1;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(index++, code);
			stmt.setInt(index, priceType);
			rs = stmt.executeQuery();
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				generalpriceList = new GeneralPriceList(rs.getLong(1));
				pdGeneralPriceList.loadInfo(generalpriceList);
				resultArrayList.add(generalpriceList);
			} // end of while				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} // end of catch
		finally {
			DbUtils.close(rs, stmt);
		} // end of finally		
		return resultArrayList;
	} // end of getAllActiveGeneralPriceLists

	//searches general price lists of a contract
	public GeneralSpecialChargePrice getContractGeneralSpecialChargelPrice(String contractCode, SpecialCharge specialCharge, boolean addToCustomer) 
	throws ServerArchipelException {
		GeneralSpecialChargePrice gp = null;
		Date currentDate = Date.valueOf(LocalDate.now());
		// Price type 10 is used for contract general price lists.
		ArrayList priceLists = getAllActiveGeneralPriceLists(contractCode, 10);
		// The first list holding a price for the charge wins. With addToCustomer, a miss leaves an
		// empty price bound to the list just checked, so after a full miss it points at the last
		// list, or stays null if there are no lists.
		for (GeneralPriceList generalPriceList : (ArrayList<GeneralPriceList>) priceLists) {
			gp = findGeneralSpecialChargePrice(generalPriceList, specialCharge, currentDate);
			if (gp != null) {
				break;
			}
			if (addToCustomer){
				gp = new GeneralSpecialChargePrice();
				gp.setGeneralPriceList(generalPriceList);
			}
		}// end of for
		return gp;
	}

	private ArrayList findCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, Date endDate) throws ServerArchipelException {
		return findCustomerWeightPriceDiscount(weighCategPerCustomer, date, price, true, endDate);
	}	

	@SuppressWarnings("unused")
	private PersistentObject findCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price) throws ServerArchipelException {
		return findCustomerWeightPriceDiscount(weighCategPerCustomer, date, price, true);
	}
	
	private PreparedStatement selectCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, boolean searchPriorTo, boolean soil) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		String text = price?"PRICE":"DISCOUNT";		
		try {
			// The ratification columns are appended only when hasPriceRatification() is true; the
			// readers below must test the same flag, or getDate(8) to getTimestamp(10) would fail
			// on a missing column.
			String sqlStatement = "select CUSTOMERWEIGHT"+text+"_ID, "+text+", STARTDATE, SYSTEMUSER_ID, TIMESTAMP  , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n" +
					(hasPriceRatification()?
							" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP ":"")+
			"from CUSTOMERWEIGHT"+text+" where WEIGHINGCATEGPERCUSTOMER_ID = ? ";
			// The STARTDATE placeholder is added before SOIL, so the bind order below must follow
			// the same condition.
			if (searchPriorTo){
				sqlStatement += "and STARTDATE <= ? ";	
			}
			sqlStatement += "and SOIL = ? ";
			sqlStatement += "order by STARTDATE desc ";
			stmt = con.prepareStatement(sqlStatement);
			int i=1;
			stmt.setLong(i++, weighCategPerCustomer.getID());
			if (searchPriorTo){
				stmt.setDate(i++, date);
			}
			stmt.setString(i++, soil?"Y":"N");
		}// end of try
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} // end of catch
		return stmt;		
	}

	public PersistentObject findCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, boolean searchPriorTo) 
	throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		// Invoice methods 2 and 4 select the SOIL = 'Y' rows; every other method reads the 'N'
		// rows, so both kinds never mix in one result.
		boolean soil = weighCategPerCustomer.getInvoiceMethod() == 2 || weighCategPerCustomer.getInvoiceMethod() == 4;
		try {
			stmt = selectCustomerWeightPriceDiscount(weighCategPerCustomer, date, price, searchPriorTo, soil);
			if (stmt == null){
				return null;
			}
			rs = stmt.executeQuery();
			// Only the first row is read; ordered by STARTDATE desc it is the newest entry, and
			// with searchPriorTo the newest one starting on or before date.
			if (!rs.next()){ //one-row select expected
				return null;
			}
			PersistentObject po = null;
			if (price){
				if (hasPriceRatification()){					
					po = new CustomerWeightPrice(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7), rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));					
				} else {
					po = new CustomerWeightPrice(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7));
				}
			} else {				
				if (hasPriceRatification()){
					po = new CustomerWeightDiscount(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7), rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));					
				} else {
					po = new CustomerWeightDiscount(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7));
				}
			}
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
			return po;
		}// end of try
		catch (Exception e) { ExceptionHandlerServer.handle(e);		} // end of catch
		finally {DbUtils.close(rs, stmt);} // end of try-catch
		return null;
	}
	
	public ArrayList findCustomerWeightPriceDiscount(WeighingCategoryPerCustomer weighCategPerCustomer, Date date, boolean price, boolean searchPriorTo, Date endDate)
	throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		boolean soil = weighCategPerCustomer.getInvoiceMethod() == 2 || weighCategPerCustomer.getInvoiceMethod() == 4;
		try {
			// The statement is bound with endDate, not date, so the STARTDATE cut-off is the end
			// of the period; date is used only to stop the loop.
			stmt = selectCustomerWeightPriceDiscount(weighCategPerCustomer, endDate, price, searchPriorTo, soil);
			if (stmt == null){
				return new ArrayList();
			}
			rs = stmt.executeQuery();
			PersistentObject po = null;
			ArrayList al = new ArrayList();
			boolean found = false;
			Date dt = null;
			// Rows come newest first; every row is added until one starting strictly before date
			// is reached, and that row is kept too. For prices this yields all entries in effect
			// between date and endDate plus the one in force at date; for discounts only the
			// newest row is returned.
			while (rs.next() && !found){
				dt = rs.getDate(3);
				if (price){
					if (hasPriceRatification()){
						po = new CustomerWeightPrice(rs.getLong(1) ,rs.getDouble(2), dt, weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7), rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));					
					} else {
						po = new CustomerWeightPrice(rs.getLong(1) ,rs.getDouble(2), dt, weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7));
					}
					//date reached
					if (ABSDateUtils.compareSQLDates(dt, date) < 0){
						found = true;
					}
					
				} else {				
					found = true;
					if (hasPriceRatification()){						
						po = new CustomerWeightDiscount(rs.getLong(1) ,rs.getDouble(2), dt, weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7), rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));
					} else {
						po = new CustomerWeightDiscount(rs.getLong(1) ,rs.getDouble(2), dt, weighCategPerCustomer, soil, rs.getLong(6), rs.getTimestamp(7));
					}					
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}// end of while			
			return al;
		}// end of try
		catch (Exception e) { ExceptionHandlerServer.handle(e);		} // end of catch
		finally {DbUtils.close(rs, stmt);} // end of try-catch
		// Reached only after an exception, so callers get null here but an empty list when the
		// statement could not be prepared.
		return null;
	}	

	private PersistentObject findGeneralWeightPriceDiscount(PersistentObject priceDiscountList, WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price) throws ServerArchipelException {
		return findGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, date, price, true);
	}
	
	private ArrayList findGeneralWeightPriceDiscount(PersistentObject priceDiscountList, WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, Date endDate) 
	throws ServerArchipelException {
		// Passes searchPriorTo as false, unlike the single-result overloads, so all rows up to the
		// loop stop are read without a STARTDATE bound.
		return findGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, date, price, false, endDate);
	}
	
	private PreparedStatement selectGeneralWeightPriceDiscount(PersistentObject priceDiscountList, WeighingCategoryPerCustomer weighCategPerCust, 
			Date date, boolean price, boolean searchPriorTo, boolean soil) throws ServerArchipelException {		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String text = price?"PRICE":"DISCOUNT";		
		try {
			// Here SOIL is bound before the optional STARTDATE, the reverse of the customer
			// statement, so the bind order must match this text.
			String sqlStatement = "select GENERALWEIGHT"+text+"_ID, "+text+", STARTDATE, SYSTEMUSER_ID, TIMESTAMP from GENERALWEIGHT"+text+" where GENERAL"+
			text+"LIST_ID = ? and WEIGHINGCATEGORY_ID = ? and SOIL = ? ";
			if (searchPriorTo){
				sqlStatement += "and STARTDATE <= ? ";
			}			
			sqlStatement += "order by STARTDATE desc";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, priceDiscountList.getID());
			stmt.setLong(index++, weighCategPerCust.getWeighingCategory().getID());
			stmt.setString(index++, soil?"Y":"N");			
			if (searchPriorTo){
				stmt.setDate(index++, date);
			}
		}// end of try
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} // end of catch
		return stmt;
	}
		
	public PersistentObject findGeneralWeightPriceDiscount(PersistentObject priceDiscountList, WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, boolean searchPriorTo) 
	throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		boolean soil = weighCategPerCust.getInvoiceMethod() == 2 || weighCategPerCust.getInvoiceMethod() == 4;
		try {
			stmt = selectGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, date, price, searchPriorTo, soil);
			if (stmt == null){
				return null;
			}
			rs = stmt.executeQuery();
			// Only the first row is read; ordered by STARTDATE desc it is the newest entry, and
			// with searchPriorTo the newest one starting on or before date.
			if (!rs.next()){ //one-row select expected
				return null;
			}
			PersistentObject po = null;
			if (price){
				po = new GeneralWeightPrice(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), weighCategPerCust.getWeighingCategory(), soil, (GeneralPriceList)priceDiscountList);
			} else {
				po = new GeneralWeightDiscount(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), weighCategPerCust.getWeighingCategory(), soil, (GeneralDiscountList)priceDiscountList);	
			}
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
			return po;
		}// end of try
		catch (Exception e) { ExceptionHandlerServer.handle(e);		} // end of catch
		finally {DbUtils.close(rs, stmt);} // end of try-catch
		return null;
	}
	
	public ArrayList findGeneralWeightPriceDiscount(PersistentObject priceDiscountList, WeighingCategoryPerCustomer weighCategPerCust, Date date, boolean price, boolean searchPriorTo, Date endDate) 
	throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		boolean soil = weighCategPerCust.getInvoiceMethod() == 2 || weighCategPerCust.getInvoiceMethod() == 4;
		try {
			// The statement is bound with endDate, not date, so the STARTDATE cut-off is the end
			// of the period; date is used only to stop the loop.
			stmt = selectGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, endDate, price, searchPriorTo, soil);
			if (stmt == null){
				return new ArrayList();
			}
			rs = stmt.executeQuery();
			PersistentObject po = null;		
			ArrayList al = new ArrayList();
			boolean found = false;
			Date dt = null;
			// Same walk as the customer variant: price rows are collected newest first up to and
			// including the first one starting before date; discounts stop after the first row.
			while (rs.next() && !found){
				dt = rs.getDate(3);
				if (price){
					po = new GeneralWeightPrice(rs.getLong(1) ,rs.getDouble(2), dt, weighCategPerCust.getWeighingCategory(), soil, (GeneralPriceList)priceDiscountList);
					//date reached
					if (ABSDateUtils.compareSQLDates(dt, date) < 0){
						found = true;
					}					
				} else {
					found = true;
					po = new GeneralWeightDiscount(rs.getLong(1) ,rs.getDouble(2), dt, weighCategPerCust.getWeighingCategory(), soil, (GeneralDiscountList)priceDiscountList);	
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}// end of while			
			return al;
		}// end of try
		catch (Exception e) { ExceptionHandlerServer.handle(e);		} // end of catch
		finally {DbUtils.close(rs, stmt);} // end of try-catch
		return null;
	}
	
	private ArrayList getAllCustomerWeighPriceDiscounts(WeighingCategoryPerCustomer wCatPerCust, boolean price) 
	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		String text = price?"PRICE":"DISCOUNT";
		// Rows of the other SOIL value are left out; the order of rows is whatever the database
		// returns.
		boolean soil = wCatPerCust.getInvoiceMethod() == 2 || wCatPerCust.getInvoiceMethod() == 4;
		try {
			String sqlStatement = "select CUSTOMERWEIGHT"+text+"_ID, "+text+", STARTDATE, SYSTEMUSER_ID, TIMESTAMP  , CREATIONUSER_ID \n , CREATIONTIMESTAMP \n" +
					(hasPriceRatification()?
							" , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP ":"") +					
			"from CUSTOMERWEIGHT"+text+" where WEIGHINGCATEGPERCUSTOMER_ID = ? and SOIL = ? ";			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wCatPerCust.getID());
			stmt.setString(2, soil?"Y":"N");
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()){
				PersistentObject po = null;
				if (price){
					if (hasPriceRatification()){
						po = new CustomerWeightPrice(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), wCatPerCust, soil, rs.getLong(6), rs.getTimestamp(7), rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));
					} else {
						po = new CustomerWeightPrice(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), wCatPerCust, soil, rs.getLong(6), rs.getTimestamp(7));
					}
				} else {
					if (hasPriceRatification()){
						po = new CustomerWeightDiscount(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), wCatPerCust, soil, rs.getLong(6), rs.getTimestamp(7), rs.getDate(8), rs.getLong(9), rs.getTimestamp(10));	
					} else {
						po = new CustomerWeightDiscount(rs.getLong(1) ,rs.getDouble(2), rs.getDate(3), wCatPerCust, soil, rs.getLong(6), rs.getTimestamp(7));
					}

				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}// end of while		
		}// end of try
		catch (Exception e) { ExceptionHandlerServer.handle(e);		} // end of catch
		finally {DbUtils.close(rs, stmt);} // end of try-catch
		// Null if the connection failed before the list was made; otherwise the rows read before
		// any error.
		return al;
	}

	private PersistentObject findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, int priceType) 
	throws ServerArchipelException  {
		return findCustomerWashPriceDiscount(plpc, date, price, true, true, priceType);	
	}
	
	public ArrayList findCustomerWashPriceDiscount(ProductListPerCustomer plpc, Date date, boolean price, int priceType, Date endDate) 
	throws ServerArchipelException {
		return findCustomerWashPriceDiscount(plpc, date, price, true, true, priceType, endDate);
	}

} // end of PricesPDHelper
