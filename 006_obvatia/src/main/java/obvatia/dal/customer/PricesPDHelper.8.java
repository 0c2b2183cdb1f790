package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements MethodObject{

	private PDProductSize pdProductSize;
	private PDSizeBillingGroup pdSizeBillingGroup;

	private boolean washCOGPriceSeparate = false;
	private boolean washCOGPrice = false;

	private boolean hasPriceRatification;

	private boolean hasChargeSpecialSize;

	/**
	 * @return an ArrayList of GeneralWashPrice or GeneralWashDiscount objects
	 */
	private ArrayList findGeneralWashPriceDiscount(PersistentObject priceDiscountList, ProductListPerCustomer plpc, Date date, boolean createList, Date endDate, boolean forContractProduct) throws ServerArchipelException {
		// for COG products no general price is retrieved, except for billing methods 1 and 4 and for billing method 3 with price usage 1
		if (createList && plpc.isCOGEnabled(hasSsCogEnabled()) && plpc.getBillingMethod() != 1 && plpc.getBillingMethod() != 4) {
			if (plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 1) {
				return null;
			} 
		}

		ResultSet rs = null;
		PreparedStatement stmt = null;
		int priceType = 1;
		// Price type 2 is for COG-only products. Price usage 1 overrides this with type 4, so the
		// order of these two checks matters.
		if (plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled()) {
			priceType = 2;
		}
		if (plpc.getPriceUsage() == 1) {
			priceType = 4;
		}
		try {
			stmt = selectGeneralWashPriceDiscount(priceDiscountList, plpc, endDate, createList, priceType);
			rs = stmt.executeQuery();
			PersistentObject po = null;
			HashSet result = new HashSet();
			boolean found = false;
			Date dt = null;
			// Rows are read until found is set. The row that sets found is still added, so the
			// result holds every later-dated row plus the first one dated before date.
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				if (createList) {
					GeneralWashPrice gwp = new GeneralWashPrice(
						rs.getLong(1), 
						rs.getDouble(2), 
						dt, 
						plpc.getProduct(), 
						new SizeDefinition(rs.getLong(6)),
						new FinishingMethod(rs.getLong(7)),
						(GeneralPriceList) priceDiscountList
					);
					gwp.setCreationTimestamp(rs.getTimestamp(9));
					gwp.setCreationUserID(rs.getLong(10));
					gwp.setPriceType(rs.getInt(11));
					//retrieve single value instead of date range
					if (ABSDateUtils.compareSQLDates(dt, date) < 0 && !forContractProduct) found = true;
					gwp.setEditable(!forContractProduct || checkIsSameSizeAndFinishingMethod(plpc, gwp.getSizeDefinition().getID(), gwp.getFinishingMethod().getID()));
					po = gwp;
				} else {
					// Without a contract product only the first discount row is kept.
					if (!forContractProduct) found = true;
					po = new GeneralWashDiscount(
						rs.getLong(1), 
						rs.getDouble(2), 
						dt, 
						plpc.getProduct(), 
						plpc.getSizeDefinition(),
						plpc.getFinishingMethod(),
						(GeneralDiscountList) priceDiscountList
					);
					((GeneralWashDiscount)po).setCreationTimestamp(rs.getTimestamp(9));
					((GeneralWashDiscount)po).setCreationUserID(rs.getLong(10));
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
			}
			// A HashSet removes duplicate objects before the list is built, which means the row
			// order from the query is not kept.
			return new ArrayList(result);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	
	public boolean existsGeneralWashPriceForReleaseContractProduct(PersistentObject priceList, ProductListPerCustomer plpc) throws ServerArchipelException {
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectGeneralWashPriceDiscount(priceList, plpc, null, true, getWashPriceType(plpc) );
			rs = stmt.executeQuery();			
			
			// A single matching row is enough. A handled exception is reported as false.
			if (rs.next()) return true;
			return false;
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs, stmt);
		}
	}

	
	public int getWashPriceType(ProductListPerCustomer plpc){
		// Type 2 applies when COG washes are charged through the plpc setting (value 3) and not
		// separately, or when washCOGPrice is set. Otherwise price usage 1 gives type 4 and
		// anything else gives type 1.
		if(((!washCOGPriceSeparate && (plpc.getChargeWashesOnlyForCOG() == 3)) || washCOGPrice)){
			return 2;
		}
		if (plpc.getPriceUsage() == 1) {
			return 4;
		} else {
			return 1;
		}		
	}
	
	private ArrayList getAllCustomerWashPriceDiscounts(ProductListPerCustomer plpc, boolean createList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// The same table naming scheme serves both prices and discounts. Only the price table has
		// a PRICETYPE column, so it is selected only for prices.
		final String text = (createList ? "PRICE" : "DISCOUNT");
		final String textPriceType = createList ? ", PRICETYPE " : "";
		try {
			String sqlStatement =
			"select CUSTOMERWASH" + text + "_ID, " + text + ", STARTDATE, SYSTEMUSER_ID, TIMESTAMP " + textPriceType
			+ " , CREATIONUSER_ID \n"
			+ " , CREATIONTIMESTAMP \n"
			+ (hasPriceRatification() ? " , RATIFICATIONSTARTDATE, RATIFICATIONUSER_ID, RATIFICATIONTIMESTAMP " : "")
			+ "from CUSTOMERWASH"+ text + " where PRODUCTLISTPERCUSTOMER_ID = ? ";
			// Price type stays 0, meaning no filter, when washes are charged only for COG (value
			// 1) and the product is not COG-only.
			int priceType = 0;
			if(plpc.isCOGEnabled(hasSsCogEnabled()) && !plpc.isLOGEnabled()){
				priceType = 2;
			} else if (plpc.getChargeWashesOnlyForCOG() != 1) {
				priceType = 1;
			}
			if(priceType != 0 && createList){
				sqlStatement = sqlStatement +" and PRICETYPE = " + priceType ;
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpc.getID());
			rs = stmt.executeQuery();
			// getFetchSize is only a capacity hint, and the list grows as needed.
			al = new ArrayList(rs.getFetchSize());
			PersistentObject po = null;
			while (rs.next()) {
				if (createList) {
					if (hasPriceRatification()) {
						// Column positions shift by one between prices and discounts because of
						// the extra PRICETYPE column. Prices read the creation fields at 7–8 and
						// ratification at 9–11; discounts read creation at 6–7 and ratification at
						// 8–10.
						po = new CustomerWashPrice(
							rs.getLong(1), 
							rs.getDouble(2), 
							rs.getDate(3), 
							plpc,
							rs.getLong(7),
							rs.getTimestamp(8),
							rs.getDate(9),
							rs.getLong(10),
							rs.getTimestamp(11)
						);
					} else {
						po = new CustomerWashPrice(
								rs.getLong(1), 
								rs.getDouble(2), 
								rs.getDate(3), 
								plpc,
								rs.getLong(7),
								rs.getTimestamp(8)
							);
					}
					((CustomerWashPrice)po).setPriceType(rs.getInt(6));
				} else {
					if (hasPriceRatification()) {
						po = new CustomerWashDiscount(
								rs.getLong(1), 
								rs.getDouble(2), 
								rs.getDate(3), 
								plpc,
								rs.getLong(6),
								rs.getTimestamp(7),
								rs.getDate(8),
								rs.getLong(9),
								rs.getTimestamp(10)
							);
					} else {
						po = new CustomerWashDiscount(
								rs.getLong(1), 
								rs.getDouble(2), 
								rs.getDate(3), 
								plpc,
								rs.getLong(6),
								rs.getTimestamp(7)
							);
					}
				}
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				al.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returns null, not an empty list, when an exception was handled before the list was
		// created.
		return al;
	}
		
	private ArrayList findCustomerImageCarePrice(ProductListPerCustomer plpc, Date date, boolean createList, boolean regular, Date endDate) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		ArrayList result = new ArrayList();
		try {
			stmt = selectCustomerImageCarePrice(plpc, endDate, createList, regular);
			// A null statement means the query could not be built, and it is treated as no prices.
			if(stmt == null) return result;
			rs = stmt.executeQuery();
			GenericPrice po = null;
			boolean found = false;
			Date dt = null;
			while (rs.next() && !found) {
				dt = rs.getDate(3);
				CustomerImageCarePrice cip = new CustomerImageCarePrice(rs.getLong(1));
				cip.setPrice(rs.getDouble(2));
				cip.setStartDate(dt);
				cip.setCustomer(plpc.getCustomer());
				cip.setProduct(plpc.getProduct());
				cip.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				po = cip;
				po.setSystemUserID(rs.getLong(4));
				po.setTimestamp(rs.getTimestamp(5));
				result.add(po);
				// The row valid on date ends the scan after it is added. Later rows from the
				// special-size union part are then never read.
				if (ABSDateUtils.compareSQLDates(dt, date) < 0) found = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returns null on error, while an unbuildable statement returns an empty list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	private PreparedStatement selectCustomerImageCarePrice(ProductListPerCustomer plpc, Date date, boolean createList, boolean regular) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		final String text = "IMAGECARE" ;
		try {
			String sqlStatement =
				"select CUSTOMER"+ text +"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 1 "
				+ " from CUSTOMER"+ text +"PRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ";
				 
			if(createList){
				sqlStatement += "and STARTDATE <= ? ";
			}
			
			// additionally fetch the prices of the special size
			if (regular) {
				sqlStatement += " UNION ALL select CUSTOMER"+ text +"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 2 "
					+ " from CUSTOMER"+ text +"PRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ";
				if (createList) {
					sqlStatement += "and STARTDATE <= ? ";
				}
				// Sorting by the literal in column 7 puts regular-size rows (1) before
				// special-size rows (2), and STARTDATE desc puts the newest first within each.
				sqlStatement += "order by 7 asc, 3 desc";
			} else {
				sqlStatement += "order by STARTDATE desc"; 
			}
	
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());
			// The date is bound only when the STARTDATE filter was appended, so the placeholder
			// count matches the SQL.
			if(createList ) stmt.setDate(index++, date);
			if (regular) {
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				// The second branch queries the special size instead of the product list's own
				// size.
				stmt.setLong(index++, getSpecialSizeStarID());
				if(createList ) stmt.setDate(index++, date);
			}
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		// Returns null after a handled exception. Callers check for null before executing.
		return null;
	}

	/**
	 * Fetches the image care price for a customer/product/size combination of a ProductListPerCustomer object.
	 * 
	 * @param plpc
	 * @param createList
	 * @return CustomerImageCarePrice object, or null if none is found
	 */
	public GenericPrice findCustomerImageCarePrice(ProductListPerCustomer plpc, Date date, boolean createList, boolean regular) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectCustomerImageCarePrice(plpc, date, createList, regular);
			if(stmt == null) return null;
			rs = stmt.executeQuery();			
			// Only the first row of the ordered result is used. With regular set, the regular size
			// wins over the special size.
			if (!rs.next()) return null;
			GenericPrice po = null;
			CustomerImageCarePrice cicp = new CustomerImageCarePrice(rs.getLong(1));
			cicp.setPrice(rs.getDouble(2));
			cicp.setStartDate(rs.getDate(3));
			cicp.setCustomer(plpc.getCustomer());
			cicp.setProduct(plpc.getProduct());
			cicp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
			po = cicp;
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	
	/**
	 * Builds the replacement or sales price query for one size billing group. Placeholder order
	 * must match the SQL text: customer, product, size, the start date only when createList is
	 * set, then the group only when sizeBillingGroupID > 0; the special-size branch repeats that
	 * pattern. A value of zero or below filters on a null SIZEBILLINGGROUP_ID and binds nothing.
	 */
	private PreparedStatement selectCustomerReplacementSalesPrice(ProductListPerCustomer plpc, Date date, boolean replacement, boolean createList, boolean regular, long sizeBillingGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		final String text = (replacement ? "REPLACEMENT" : "SALES");

		try {

			String sqlStatement =
			"select CUSTOMER"+ text +"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 1 "
			+ "from CUSTOMER"+ text +"PRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ";

			if(createList) {
				sqlStatement += "and STARTDATE <= ? ";
			}

			if (sizeBillingGroupID > 0) {
				sqlStatement += "and SIZEBILLINGGROUP_ID = ? ";
			} else{
				sqlStatement += "and SIZEBILLINGGROUP_ID is null ";
			}

			if (regular) {
				sqlStatement += " UNION ALL select CUSTOMER"+ text +"PRICE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP, SIZEDEFINITION_ID, 2 "
				+ "from CUSTOMER"+ text +"PRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? ";

				if (createList) {
					sqlStatement += "and STARTDATE <= ? ";
				}

				if (sizeBillingGroupID > 0) {
					sqlStatement += " and SIZEBILLINGGROUP_ID = ? ";
				} else {
					sqlStatement += " and SIZEBILLINGGROUP_ID is null ";
				}
			}
			// ATTENTION: The order by clause must be here!
			sqlStatement += "order by 7 asc, 3 desc ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, plpc.getCustomerID());
			stmt.setLong(index++, plpc.getProduct().getID());
			stmt.setLong(index++, plpc.getSizeDefinition().getID());

			if(createList ) {
				stmt.setDate(index++, date);
			}
			if (sizeBillingGroupID > 0) {
				stmt.setLong(index++, sizeBillingGroupID);
			}
			if (regular) {
				stmt.setLong(index++, plpc.getCustomerID());
				stmt.setLong(index++, plpc.getProduct().getID());
				stmt.setLong(index++, getSpecialSizeStarID());

				if(createList) {
					stmt.setDate(index++, date);
				}
				if (sizeBillingGroupID > 0) {
				stmt.setLong(index++, sizeBillingGroupID);
				}
			}
			
			return stmt;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	
	/**
	 * Tries size billing groups in a fixed order and returns the first price found, or null. With
	 * special-size charging on for this customer the order is: the group of the product size, then
	 * the standard group, then no group. Otherwise it tries no group first and the standard group
	 * second. A missing standard group is passed as -1, which selects the no-group rows.
	 */
	public GenericPrice findCustomerReplacementSalesPrice(ProductListPerCustomer plpc, Date date, boolean replacement, boolean createList, boolean regular) throws ServerArchipelException {
		GenericPrice price = null;
		long standardSizeBillingGroupID = pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1;

		// First try the size billing group of the product size, then the standard size billing group and then the price without size billing group.
		if (hasChargeSpecialSize() && shouldChargeSpecialReplacementPrice(plpc.getCustomer().getID())) {
			long sizeBillingGroupID = pdProductSize.getSizeBillingGroupForProductSize(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
			price = findCustomerReplacementSalesPriceBySizeBillingGroup(plpc, date, replacement, createList, regular, sizeBillingGroupID);
			if (price == null) {
				price = findCustomerReplacementSalesPriceBySizeBillingGroup(plpc, date, replacement, createList, regular, standardSizeBillingGroupID);
			}
			if (price == null) {
				price = findCustomerReplacementSalesPriceBySizeBillingGroup(plpc, date, replacement, createList, regular, -1);
			}
			return price;
		} else {
			price = findCustomerReplacementSalesPriceBySizeBillingGroup(plpc, date, replacement, createList, regular, -1);
			if (price == null) {
				price = findCustomerReplacementSalesPriceBySizeBillingGroup(plpc, date, replacement, createList, regular, standardSizeBillingGroupID);
			}
			return price;
		}
	}

	private GenericPrice findCustomerReplacementSalesPriceBySizeBillingGroup(ProductListPerCustomer plpc, Date date, boolean replacement, boolean createList, boolean regular, long sizeBillingGroupID) throws ServerArchipelException {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = selectCustomerReplacementSalesPrice(plpc, date, replacement, createList, regular, sizeBillingGroupID);
			rs = stmt.executeQuery();			
			// Only the first row is read: the regular-size price with the latest start date,
			// falling back to the special size only when no regular row exists.
			if (!rs.next()) return null;
			GenericPrice po = null;
			if (replacement) {
				CustomerReplacementPrice crp = new CustomerReplacementPrice(rs.getLong(1));
				crp.setPrice(rs.getDouble(2));
				crp.setStartDate(rs.getDate(3));
				crp.setCustomerID(plpc.getCustomerID());
				crp.setProduct(plpc.getProduct());
				crp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				if (sizeBillingGroupID > 0) {
					crp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
				}
				po = crp;
			} else {
				CustomerSalesPrice csp = new CustomerSalesPrice(rs.getLong(1));
				csp.setPrice(rs.getDouble(2));
				csp.setStartDate(rs.getDate(3));
				csp.setCustomerID(plpc.getCustomerID());
				csp.setProduct(plpc.getProduct());
				csp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
				if (sizeBillingGroupID > 0) {
					csp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
				}
				po = csp;
			}
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
			return po;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

}
