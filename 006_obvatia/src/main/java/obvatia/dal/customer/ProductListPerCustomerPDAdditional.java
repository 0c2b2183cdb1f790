/*
 * Supports copying product-list entries from one customer to others: it finds the target
 * customers, reads the source customer's active entries with optional filters, and copies billing
 * delivery days, prices and discounts onto new entries or customers. Every method takes its
 * connection from Transaction.getConnection(), binds placeholders by position in the same order
 * the SQL text was built, passes caught exceptions to ExceptionHandlerServer.handle and closes its
 * statement and result set in finally. Inserted rows carry the current system user's ID and a
 * timestamp taken when the method runs. The price and discount copies need both the source entry
 * ID and the new entry ID.
 */
package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDActivity;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductGroup;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class ProductListPerCustomerPDAdditional  implements MethodObject {
	/**
	 * Loaders that fill in the customers, business units, entries, delivery schemes, products,
	 * product groups and activities read by the query methods below.
	 */
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDCustomer pdCustomer;
	private PDProduct pdProduct;
	private PDDeliveryScheme pdDeliveryScheme;
	private PDActivity pdActivity;
	private PDBusinessUnit pdBusinessUnit;
	private PDProductGroup pdProductGroup;
	
	/**
	 * Supplies the SYSTEMUSER_ID written on every row this class inserts.
	 */
	private long getSysUserID() {
		return getCurrentSystemUser().getID();
	}
	
	/**
	 * Returns customers with a number in the inclusive range min..max, other than fromCustomerID,
	 * flagged active and active today. The optional chain, market segment and business unit
	 * filters are added when their flags are set. The result is always limited to the business
	 * units of the current user's group. Each customer is returned with its own info and its
	 * default business unit loaded.
	 */
	public ArrayList getAllCustomersForCopyPLPC(long fromCustomerID,
			long minCustomerNumber, long maxCustomerNumber,
			boolean onlyChain, long chainID,
			boolean onlyMarketSegment, long marketSegmentID,
			boolean onlyBU, long businessUnitID) throws ServerArchipelException {
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// The same date is bound to both bounds, so a customer qualifies only if today lies inside
		// its DATEACTIVE..DATEINACTIVE span, ends included.
		Date currentDate = Date.valueOf(LocalDate.now());
		
        try {
          Connection con = Transaction.getConnection();

          String sqlStatement = "select CUSTOMER.CUSTOMER_ID"
    	  		+ " from CUSTOMER"
				+ " where CUSTOMER.CUSTOMERNUMBER >= ?"
				+ " and CUSTOMER.CUSTOMERNUMBER <= ?"
			 	+ " and CUSTOMER.CUSTOMER_ID <> ?" 
			 	+ " and CUSTOMER.ACTIVE = 'Y'"
			 	+ " and  CUSTOMER.DATEACTIVE <= ?" 
			 	+ " and CUSTOMER.DATEINACTIVE >= ? ";

    	  	// The optional filters are appended in the same order as they are bound below;
    	  	// changing one order without the other shifts every later placeholder.
    	  	if(onlyChain) {
    	  		sqlStatement += " and CUSTOMER.CHAIN_ID = ?";
    	  	}
    	  	if(onlyMarketSegment) {
    	  		sqlStatement += " and CUSTOMER.MARKETSEGMENT_ID = ?";
    	  	}
    	  	if(onlyBU) {
    	  		sqlStatement += " and CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?";
    	  	}
    	  	// restrict to business units of the current user's group
    	  	sqlStatement += " AND (CUSTOMER.DEFAULTBUSINESSUNIT_ID IN "
	                  + " (SELECT BUUG.BUSINESSUNIT_ID "
	              		+ " FROM BUSINESSUNITSPERUSERGROUP BUUG " 
	              		+ " WHERE BUUG.USERGROUP_ID = ?)" 
	              		+ ") ";
    	    
          	stmt = con.prepareStatement(sqlStatement);
          	stmt.setLong(1, minCustomerNumber);
    	  	stmt.setLong(2, maxCustomerNumber);
    	  	stmt.setLong(3, fromCustomerID);
    	  	stmt.setDate(4, currentDate);
    	  	stmt.setDate(5, currentDate);
    	  	
    	   	// Optional placeholders start after the five fixed ones. For example, with only the
    	   	// market segment and business unit flags set, the segment goes to 6, the business unit
    	   	// to 7 and the user group to 8.
    	   	int idx = 6;
    	  	if(onlyChain) {
    	  		stmt.setLong(idx++, chainID);
    	  	}
    	  	if(onlyMarketSegment) {
    	  		stmt.setLong(idx++, marketSegmentID);
    	  	}
    	  	if(onlyBU) {
    	  		stmt.setLong(idx++, businessUnitID);
    	  	}
    		// The user-group subquery is always last, so it takes whatever index remains after the
    		// optional filters.
    		stmt.setLong(idx, this.getCurrentSystemUser().getUserGroup().getID());
          	rs = stmt.executeQuery();
          	// The fetch size only sets the initial capacity; the list grows as rows are added.
          	al = new ArrayList(rs.getFetchSize());
          	while(rs.next()) {
        	  	Customer cust = new Customer(rs.getLong(1));
        	  	this.pdCustomer.loadInfo(cust);
        	  	// The business unit object is read from the customer only after the customer's
        	  	// info has been loaded, then filled in turn.
        	  	this.pdBusinessUnit.loadInfo(cust.getDefaultBU());
        	  	al.add(cust);
          	}
        } catch (Exception e) {
          ExceptionHandlerServer.handle(e);
          // Returns null if the failure came before the list was created, otherwise the customers
          // gathered up to that point.
          return al;
        } finally {
          DbUtils.close(rs, stmt);
        }
        return al;
	}
	
	
	/**
	 * Returns the customer's product-list entries that are active today, optionally limited to one
	 * product group, an inclusive product-code range and a set of types of merchandise. Each entry
	 * is loaded with its delivery scheme when one is set, its product, and the product's group and
	 * activity. Returns null when an exception is handled.
	 */
	public ArrayList getAllActivePLPCforCopy(long customerID, 
											long fromProductGroupID,
											boolean allProductGroups,
											boolean allProducts,
											String fromProductCode,
											String toProductCode,
											ArrayList allowedTypesOfMerchandize) throws ServerArchipelException {

		Logger logger = LogManager.getLogger();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;
		StringBuilder sqlStatement = null;
		Date currentDate = Date.valueOf(LocalDate.now());
		
		try {
			sqlStatement = new StringBuilder("select PLPC.PRODUCTLISTPERCUSTOMER_ID"
					+ " from PRODUCTLISTPERCUSTOMER PLPC");
			// PRODUCT is joined only when some filter needs it. This condition must match the one
			// guarding the join predicate below; otherwise PRODUCT is either unjoined or
			// referenced without being in the from list.
			if(!allProductGroups 
					|| !allProducts 
					|| (allowedTypesOfMerchandize != null && !allowedTypesOfMerchandize.isEmpty())) {
				sqlStatement.append(", PRODUCT P");
			}
			sqlStatement.append(" where PLPC.CUSTOMER_ID = ?" 
					+ " and PLPC.DATEACTIVE <= ?"
					+ " and PLPC.DATEINACTIVE >= ? ");
			if(!allProductGroups 
					|| !allProducts 
					|| (allowedTypesOfMerchandize != null && !allowedTypesOfMerchandize.isEmpty())) {
				sqlStatement.append(" and P.PRODUCT_ID = PLPC.PRODUCT_ID");
			}
			if(!allProductGroups) {
				sqlStatement.append(" and P.PRODUCTGROUP_ID = ?");
			}
			if(!allProducts) {
				// Codes are compared as strings by the database, so the range follows its text
				// ordering, not numeric order.
				sqlStatement.append(" and P.CODE >= ?");
				sqlStatement.append(" and P.CODE <= ?");
			}
			if(allowedTypesOfMerchandize != null && !allowedTypesOfMerchandize.isEmpty()) {
				sqlStatement.append(" and P.TYPEOFMERCHANDISE IN ( ");
				// For a list of n values, the loop writes n-1 "?, " and the final "?" closes the
				// list. For example, three values give "IN ( ?, ?, ?) ".
				if(allowedTypesOfMerchandize.size() > 1) {
					for (int i = 0; i < allowedTypesOfMerchandize.size() - 1; i++) {
						sqlStatement.append("?, ");
					}
				}
				sqlStatement.append("?) ");
			}
			logger.debug("sqlStatement = {}", sqlStatement);
				
			stmt = con.prepareStatement(sqlStatement.toString());
			stmt.setLong(1, customerID);
			stmt.setDate(2, currentDate);
			stmt.setDate(3, currentDate);
			
			int index = 4;
			if(!allProductGroups) {
				logger.debug("param {} = {}", index, fromProductGroupID);
				stmt.setLong(index++, fromProductGroupID);
			}
			if(!allProducts) {
				stmt.setString(index++, fromProductCode);
				stmt.setString(index++, toProductCode);
			}
			// Values are bound in the fixed order 1 to 5, whatever the list order. The number
			// bound must equal the number of placeholders, which is the list size. The list is
			// therefore expected to hold distinct Integer values from 1 to 5. For example, [3, 1]
			// builds IN (?, ?) and binds 1 then 3.
			if(allowedTypesOfMerchandize != null){
				if(allowedTypesOfMerchandize.contains(1)) {
					stmt.setInt(index++, 1);
				}
				if(allowedTypesOfMerchandize.contains(2)) {
					stmt.setInt(index++, 2);
				}
				if(allowedTypesOfMerchandize.contains(3)) {
					stmt.setInt(index++, 3);
				}
				if(allowedTypesOfMerchandize.contains(4)) {
					stmt.setInt(index++, 4);
				}
				if(allowedTypesOfMerchandize.contains(5)) {
					stmt.setInt(index++, 5);
				}
			}
			rs = stmt.executeQuery();
			
			resultArrayList = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
				// Loads the full entry first, because the delivery scheme and product objects read
				// next come from it.
				pdProductListPerCustomer.load(plpc);
				// A missing scheme or an ID of zero or less means no delivery scheme, so nothing
				// is loaded for it.
				if(plpc.getDeeDeliveryScheme() != null && plpc.getDeeDeliveryScheme().getID() > 0) {
					this.pdDeliveryScheme.loadInfo(plpc.getDeeDeliveryScheme());
				}
				this.pdProduct.loadInfo(plpc.getProduct());
				if(plpc.getProduct().getProductGroup() != null && plpc.getProduct().getProductGroup().getID() > 0) {
					// A fresh group with the same ID is loaded with its activity and then replaces
					// the product's group reference.
					ProductGroup productGroup = new ProductGroup(plpc.getProduct().getProductGroup().getID());
					this.pdProductGroup.loadInfo(productGroup);
					this.pdActivity.loadInfo(productGroup.getActivity());
					plpc.getProduct().setProductGroup(productGroup);
				}
				resultArrayList.add(plpc);
			}
			
			return resultArrayList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Returns true when at least one row links the customer to the delivery scheme. A database
	 * error is handled and also yields false, so false does not separate "absent" from "failed".
	 */
	public boolean existsCustomerDeliveryScheme(long customerID, long deliverySchemeID) 
			throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select 1"
					+ " from CUSTOMERDELIVERYSCHEME CDS"
					+ " where CDS.CUSTOMER_ID = ?"
					+ " and CDS.DELIVERYSCHEME_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, deliverySchemeID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				return true;
			}
			return false;
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	/**
	 * Replaces the billing delivery days of a product list entry, taken from the customer's
	 * delivery scheme, or from the customer's delivery days for the type of merchandise
	 * when no delivery scheme is given.
	 *
	 * @param plpcID the product list entry to save the days for
	 */
	public void createProductDeliveryDay(long customerID, long plpcID, long delschemeID, int typeOfMerchandise) throws ServerArchipelException {
		// Existing rows for the entry are deleted regardless of delivery type, but only type 'B'
		// rows are inserted. Calling again therefore replaces the billing days rather than adding
		// to them.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		// One timestamp is taken for the call and written on every inserted day.
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		
		try {
			//First delete
			stmt = con.prepareStatement("delete from PRODUCTDELIVERYDAY where PRODUCTLISTPERCUSTOMER_ID = ?");
			stmt.setLong(1, plpcID);
			stmt.executeUpdate();
			// The delete statement is closed here because the same variable is reused for the
			// insert.
			DbUtils.close(stmt);
			
			String sqlStatement = "";
			// A positive scheme ID copies that scheme's days for the customer. Zero or less, such
			// as the -1 returned by getDEEDeliverySchemeID when nothing is found, falls back to
			// the customer's delivery days for the given type of merchandise.
			if (delschemeID > 0){
				sqlStatement =	"insert into PRODUCTDELIVERYDAY(PRODUCTLISTPERCUSTOMER_ID, DAY_ID, DELIVERYTYPE, SYSTEMUSER_ID, TIMESTAMP)"
						+ " select ?, CDS.DAY_ID, 'B', ?, ?"
						+ " from CUSTOMERDELIVERYSCHEME CDS"
						+ " where CDS.CUSTOMER_ID = ?"
						+ " and CDS.DELIVERYSCHEME_ID = ? ";
			} else {
				sqlStatement =	"insert into PRODUCTDELIVERYDAY(PRODUCTLISTPERCUSTOMER_ID, DAY_ID, DELIVERYTYPE, SYSTEMUSER_ID, TIMESTAMP)"
						+ " select ?, CDD.DAY_ID, 'B', ?, ?"
						+ " from CUSTOMERDELIVERYDAY CDD"
						+ " where CDD.CUSTOMER_ID = ?"
						+ " and CDD.TYPEOFMERCHADISE = ? ";	
			}
			stmt = con.prepareStatement(sqlStatement);
			// Both insert forms share the first four placeholders; only the fifth, the scheme ID
			// or the type of merchandise, differs.
			stmt.setLong(1, plpcID);
			stmt.setLong(2, this.getSysUserID());
			stmt.setTimestamp(3, timestamp);		
			stmt.setLong(4, customerID);
			if (delschemeID > 0) {
				stmt.setLong(5, delschemeID);
			} else {
				stmt.setInt(5, typeOfMerchandise);
			}
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	/**
	 * Copies the wash prices of entry plpcID onto newPlpcID. It takes the rows at the latest start
	 * date not after now, which is the current price, plus every row starting later. Copied rows
	 * that started on or before today get customerDateActive as their start; future rows keep
	 * theirs. For example, one price running since last year and one starting next month become
	 * one starting at customerDateActive and one still starting next month.
	 */
	private void createCustomerWashPrice(long plpcID, long newPlpcID, Date customerDateActive) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement =	"insert into CUSTOMERWASHPRICE (customerwashprice_id,"
					+ " productlistpercustomer_id, price, startdate,"
					+ "  PRICETYPE, systemuser_id, timestamp)"
					+ "  select SEQ_CUSTOMERWASHPRICE.nextval, ?, price,"
					+ "  Case"
					+ "   when startdate <= ? then ?"
					+ "  else startdate"
					+ "  end startdate, PRICETYPE, ?, ?"
					+ "  from CUSTOMERWASHPRICE where productlistpercustomer_id = ?"
					+ "      and (startdate = (select max(startdate)"
					+ "                         from CUSTOMERWASHPRICE"
					+ "                        where productlistpercustomer_id = ?"
					+ "                          and startdate <= ?) or startdate > ?)";

			stmt = con.prepareStatement(sqlStatement);

			Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
			int index = 1;
			stmt.setLong(index++, newPlpcID);
			// Today's date drives the CASE that moves past start dates, while the current
			// timestamp bound below selects which rows are copied.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, customerDateActive);
			stmt.setLong(index++, this.getSysUserID());
			stmt.setTimestamp(index++, timestamp);
			
			//where
			stmt.setLong(index++, plpcID);
			// The source entry is bound twice: once for the outer filter and once for the subquery
			// that finds the current start date.
			stmt.setLong(index++, plpcID);
			stmt.setTimestamp(index++, timestamp);
			// The same timestamp splits the rows, with "<=" for the current price and ">" for
			// future ones, so no row falls into both groups or between them.
			stmt.setTimestamp(index, timestamp);
			
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Copies rent prices from plpcID to newPlpcID in the same way as wash prices, also carrying
	 * changes per week, type of rent and invoice frequency. The latest start date is taken over
	 * all of the entry's rent rows, not per type of rent.
	 */
	private void createCustomerRentPrice(long plpcID, long newPlpcID, Date customerDateActive)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement =	"insert into CUSTOMERRENTPRICE (customerrentprice_id,"
					+ " productlistpercustomer_id, price,"
					+ " startdate,"
					+ " changesperweek,"
					+ " typeofrent,"
					+ "systemuser_id, timestamp, invoicefrequencynumber)"
					+ "  select SEQ_CUSTOMERRENTPRICE.nextval, ?, price,"
					+ "  Case"
					+ "   when startdate <= ? then ?"
					+ "\t else startdate"
					+ "  end startdate, changesperweek, typeofrent, ?, ?, invoicefrequencynumber"
					+ "  from CUSTOMERRENTPRICE where productlistpercustomer_id = ?"
					+ "      and (startdate = (select max(startdate)"
					+ "                         from CUSTOMERRENTPRICE"
					+ "                        where productlistpercustomer_id = ?"
					+ "                          and startdate <= ?) or startdate > ?)";

			stmt = con.prepareStatement(sqlStatement);

			Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
			int index = 1;
			stmt.setLong(index++, newPlpcID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, customerDateActive);
			stmt.setLong(index++, this.getSysUserID());
			stmt.setTimestamp(index++, timestamp);
			
			//where
			stmt.setLong(index++, plpcID);
			stmt.setLong(index++, plpcID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setTimestamp(index, timestamp);
			
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Copies one product and size's sales price from fromCustomerID to customerID; these prices
	 * are keyed by customer, not by entry. Only rows at the source's latest start date, past or
	 * future, are taken. Nothing is inserted if the target customer already has any sales price
	 * for that product and size, so existing prices are kept and a repeated call adds nothing.
	 */
	private void createCustomerSalesPrice(long productID, long sizeID, long fromCustomerID, long customerID, Date customerDateActive)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement =	"insert into CUSTOMERSALESPRICE (customersalesprice_id,"
					+ " product_id, sizedefinition_id,"
					+ " price, startdate, customer_id,"
					+ " systemuser_id, timestamp)"
					+ "  select SEQ_CUSTOMERSALESPRICE.nextval, product_id, sizedefinition_id, price,"
					+ "  Case"
					+ "   when startdate <= ? then ?"
					+ "  else startdate"
					+ "  end startdt, ?, ?, ?"
					+ "  from CUSTOMERSALESPRICE where product_id = ?"
					+ " and sizedefinition_id = ?"
					+ " and customer_id = ?"
					+ " and startdate =\n"
					+ "  (SELECT MAX(startdate)\n" + 
					"  FROM customersalesprice\n" + 
					"  WHERE product_id      = ?\n" + 
					"  AND sizedefinition_id = ?\n" + 
					"  AND customer_id       = ?\n" + 
					"  )\n"
					+ " and not exists (select 1 from CUSTOMERSALESPRICE"
					+ " \twhere product_id = ? and sizedefinition_id = ? and customer_id = ?)";

			stmt = con.prepareStatement(sqlStatement);

			Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
			int index = 1;
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, customerDateActive);
			// Bindings follow the select list: today, the replacement start date, the target
			// customer, the user and the timestamp. The filters come after them.
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, this.getSysUserID());
			stmt.setTimestamp(index++, timestamp);
			
			//where
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, fromCustomerID);
			
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, fromCustomerID);
			
			//not exists select
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index, customerID);
			
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Copies replacement prices between customers with the same rules as sales prices. The target
	 * customer is bound first here because customer_id comes before startdate in this insert's
	 * column list.
	 */
	private void createCustomerReplacementPrice(long productID, long sizeID, long fromCustomerID, long customerID, Date customerDateActive)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement =	"insert into CUSTOMERREPLACEMENTPRICE (customerreplacementprice_id,"
					+ " product_id, sizedefinition_id,"
					+ " customer_id, startdate, price,"
					+ " systemuser_id, timestamp)"
					+ " \tselect SEQ_CUSTOMERREPLACEMENTPRICE.nextval,"
					+ " product_id, sizedefinition_id,"
					+ " ?,"
					+ "  Case"
					+ "   when startdate <= ? then ?"
					+ "  else startdate"
					+ "  end startdt, price, ?, ?"
					+ " \tfrom CUSTOMERREPLACEMENTPRICE where product_id = ?"
					+ " and sizedefinition_id = ?"
					+ " and customer_id = ?"
					+ " and startdate =\n"
					+ "  (SELECT MAX(startdate)\n" + 
					"  FROM CUSTOMERREPLACEMENTPRICE\n" + 
					"  WHERE product_id      = ?\n" + 
					"  AND sizedefinition_id = ?\n" + 
					"  AND customer_id       = ?\n" + 
					"  )\n"
					+ " and not exists (select 1 from CUSTOMERREPLACEMENTPRICE"
					+ "  where product_id = ? and sizedefinition_id = ? and customer_id = ?)";

			stmt = con.prepareStatement(sqlStatement);

			Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, customerDateActive);
			stmt.setLong(index++, this.getSysUserID());
			stmt.setTimestamp(index++, timestamp);
			
			//where
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, fromCustomerID);
			
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, fromCustomerID);
			
			//not exists select
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index, customerID);
			
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Copies wash discounts from plpcID to newPlpcID with the same current-plus-future selection
	 * and start-date shift as the wash prices.
	 */
	private void createCustomerWashDiscount(long plpcID, long newPlpcID, Date customerDateActive)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement =	"insert into CUSTOMERWASHDISCOUNT (customerwashdiscount_id,"
					+ " productlistpercustomer_id, discount, startdate,"
					+ " systemuser_id, timestamp)"
					+ "  select SEQ_CUSTOMERWASHDISCOUNT.nextval, ?, discount,"
					+ "  Case"
					+ "   when startdate <= ? then ?"
					+ "  else startdate"
					+ "  end startdt, ?, ?"
					+ "  from CUSTOMERWASHDISCOUNT where productlistpercustomer_id = ?"
					+ "      and (startdate = (select max(startdate)"
					+ "                         from CUSTOMERWASHDISCOUNT"
					+ "                        where productlistpercustomer_id = ?"
					+ "                          and startdate <= ?) or startdate > ?)";

			stmt = con.prepareStatement(sqlStatement);

			Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
			int index = 1;
			stmt.setLong(index++, newPlpcID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, customerDateActive);
			stmt.setLong(index++, this.getSysUserID());
			stmt.setTimestamp(index++, timestamp);
			
			//where
			stmt.setLong(index++, plpcID);
			stmt.setLong(index++, plpcID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setTimestamp(index, timestamp);
			
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Copies rent discounts from plpcID to newPlpcID, keeping each row's type of rent. As with
	 * rent prices, the current start date is the latest over all types of rent.
	 */
	private void createCustomerRentDiscount(long plpcID, long newPlpcID, Date customerDateActive) 
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement =	"insert into CUSTOMERRENTDISCOUNT (customerrentdiscount_id,"
					+ " productlistpercustomer_id, discount,"
					+ " startdate, typeofrent, "
					+ "systemuser_id,"
					+ "\ttimestamp)"
					+ "  select SEQ_CUSTOMERRENTDISCOUNT.nextval, ?, discount,"
					+ "  Case"
					+ "   when startdate <= ? then ?"
					+ "  else startdate"
					+ "  end startdate, typeofrent, ?, ?"
					+ "  from CUSTOMERRENTDISCOUNT where productlistpercustomer_id = ?"
					+ "      and (startdate = (select max(startdate)"
					+ "                         from CUSTOMERRENTDISCOUNT"
					+ "                        where productlistpercustomer_id = ?"
					+ "                          and startdate <= ?) or startdate > ?)";

			stmt = con.prepareStatement(sqlStatement);

			Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
			int index = 1;
			stmt.setLong(index++, newPlpcID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, customerDateActive);
			stmt.setLong(index++, this.getSysUserID());
			stmt.setTimestamp(index++, timestamp);
			
			//where
			stmt.setLong(index++, plpcID);
			stmt.setLong(index++, plpcID);
			stmt.setTimestamp(index++, timestamp);
			stmt.setTimestamp(index, timestamp);
			
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Runs the six copies in a fixed order. Wash and rent prices and discounts move from the old
	 * entry to the new one. Sales and replacement prices move between customers for the given
	 * product and size. Each copy handles its own exceptions.
	 */
	public void createCustomerSpecificPriceAndDiscount(long plpcID, long newPlpcID, long productID, long sizeID, long fromCustomerID, 
			long customerID, Date customerDateActive) throws ServerArchipelException{
		
		createCustomerWashPrice(plpcID, newPlpcID, customerDateActive);
		createCustomerRentPrice(plpcID, newPlpcID, customerDateActive);
		createCustomerSalesPrice(productID, sizeID, fromCustomerID, customerID, customerDateActive);
		createCustomerReplacementPrice(productID, sizeID, fromCustomerID, customerID, customerDateActive);
		createCustomerWashDiscount(plpcID, newPlpcID, customerDateActive);
		createCustomerRentDiscount(plpcID, newPlpcID, customerDateActive);
	}
	
	/**
	 * Returns a delivery scheme linked to the customer with exactly the requested frequency if
	 * there is one. Otherwise it returns the linked scheme with the lowest frequency, or -1 when
	 * the customer has none or a database error is handled. For example, with linked frequencies 2
	 * and 4, a request for 4 returns the scheme with frequency 4, and a request for 3 returns the
	 * one with frequency 2.
	 */
	public long getDEEDeliverySchemeID(long customerID, int deliveryFrequency) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			// schemes with the requested frequency come first, then the others by frequency
			String sqlStatement =	"select CDS.DELIVERYSCHEME_ID, DS.FREQUENCY, 0 ORD"
					+ " from CUSTOMERDELIVERYSCHEME CDS, DELIVERYSCHEME DS"
					+ " where CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID"
					+ " and CDS.CUSTOMER_ID = ?"
					+ " and DS.FREQUENCY = ?" 

					+ " union all"
					+ " select CDS.DELIVERYSCHEME_ID, DS.FREQUENCY, 1 ORD"
					+ " from CUSTOMERDELIVERYSCHEME CDS, DELIVERYSCHEME DS"
					+ " where CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID"
					+ " and CDS.CUSTOMER_ID = ?"
					+ " and DS.FREQUENCY <> ?"
					
					+ " order by ORD, FREQUENCY";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			// The int frequency is widened to long for binding. Placeholders 3 and 4 repeat 1 and
			// 2 for the second branch of the union.
			stmt.setLong(2, deliveryFrequency);
			stmt.setLong(3, customerID);
			stmt.setLong(4, deliveryFrequency);
			rs = stmt.executeQuery();

			if(!rs.next()) {
			    return -1;
			}
			return rs.getLong(1);
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Lists the entry's billing ('B') day IDs in ascending order, leaving out the given day. For
	 * example, days 1, 3 and 5 with day 3 give [1, 5]. The list is empty when there are no matches
	 * or a handled exception occurs before any row is read.
	 */
	public List<Integer> getPLPCBillingDaysExceptDay(long plpcID, int day) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Integer> dayIDList = new ArrayList<Integer>();

		try {
			String sqlStatement =	" select PDD.DAY_ID\n"
					+ "  from productdeliveryday PDD\n"
					+ " where PDD.PRODUCTLISTPERCUSTOMER_ID = ?\n"
					+ "   and PDD.DELIVERYTYPE = ?\n"
					+ "\t\tand PDD.DAY_ID <> ?\n"
					+ "   order by PDD.DAY_ID";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, plpcID);
			stmt.setString(idx++, "B");
			stmt.setInt(idx++, day);
			rs = stmt.executeQuery();

			while (rs.next()) {
				dayIDList.add(rs.getInt(1));
			}			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dayIDList;		
	}	
}
