package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class StatusQuoScheduledProcess implements MethodObject {

	ABSResourceBundle res = null;
	private Session session            = null;

	private PDSizeDefinition pdSizeDefinition = null;
	private PDProductListPerCustomer pdProductListPerCustomer = null;
	private PDSQStockCharge pdSQStockCharge = null;
	private PDCustomer pdCustomer = null;
	private String plantCode = "";
	private String absBEGIN = "abs(";
	private String absEND = ")";

	private boolean checkInvoicedBU = true;

	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


	
	/**
	 * Builds the lease selection as three unions (wearer items, pool items whose last distribution
	 * point is set but current one is empty, pool items with a current distribution point) plus
	 * two link-table branches when stock items are included. Every branch repeats the same
	 * placeholders: the status, the process business unit, the invoice business unit only if
	 * checkInvoicedBU, the two period dates, and the customer only when customerID is above -1.
	 * The first and fourth branches also take a leading placeholder for the selected value in
	 * column 16, so callers must bind in exactly this order.
	 */
	private PreparedStatement prepareSQLease(Connection conn, boolean justZeroLeaseWeeks, boolean selectStockItems, long customerID) throws Exception {
		
        String sqlStatement = "select dep.customer_id, null, we.weareremployment_id, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "
			+ "				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks,   "
			+ "             ui.customerowned, ui.status_id, ui.primaryid, p.code, ? "
			+ "	from uniqueitem ui, uniqueitemnonpool uinp, weareremployment we, distributionpoint dip, department dep, "
			+ "				customeractivities ca, productgroup pg, product p "
			+ "	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks? " = 0 " : " is not null ")
			+ " and "
			+ "				ui.uniqueitem_id = uinp.uniqueitem_id and   "
			+ "             uinp.weareremployment_id is not null and "
			+ "				uinp.weareremployment_id = we.weareremployment_id and "
			+ "				we.distributionpoint_id = dip.distributionpoint_id and "
			+ "				dip.department_id = dep.department_id and "
			+ "				dep.customer_id = ca.customer_id and "
			+ "				ui.product_id = p.product_id and "
			+ "				p.productgroup_id = pg.productgroup_id and "
			+ "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND
			+ "	and "
			+ "				ca.processbusinessunit_id = ? and "
			+ (checkInvoicedBU? " ca.invoicebusinessunit_id = ? and " : "")
			+ "       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) "	
			+ (customerID > -1? " and dep.customer_id = ? " : "")
			+ "union all select dep.customer_id, dip.distributionpoint_id, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "
			+ "				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks,   "
			+ "             ui.customerowned, ui.status_id, ui.primaryid, p.code, ui.sizedefinition_id "
			+ "	from uniqueitem ui, distributionpoint dip, department dep, "
			+ "				customeractivities ca, productgroup pg, product p "
			+ "	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks? " = 0 " : " is not null ") 
			+ " and "
			+ "				ui.poolitem = 1 and "
			+ "				nvl(ui.distributionpoint_id, 0) = 0 and   "
			+ "             ui.lastdistributionpoint_link_id is not null and "
			+ "             ui.lastdistributionpoint_link_id = dip.distributionpoint_id and "
			+ "				dip.department_id = dep.department_id and "
			+ "				dep.customer_id = ca.customer_id and "
			+ "				ui.product_id = p.product_id and "
			+ "				p.productgroup_id = pg.productgroup_id and "
			+ "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND
			+ "	and "
			+ "				ca.processbusinessunit_id = ? and "
			+ (checkInvoicedBU? "	ca.invoicebusinessunit_id = ? and " : "" )
			+ "       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) "	
			+ (customerID > -1? " and dep.customer_id = ? " : "")
			+ "union all select dep.customer_id, dip.distributionpoint_id, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "
			+ "				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks,   "
			+ "             ui.customerowned, ui.status_id, ui.primaryid, p.code, ui.sizedefinition_id "
			+ "	from uniqueitem ui, distributionpoint dip, department dep, "
			+ "				customeractivities ca, productgroup pg, product p "
			+ "	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks? " = 0 " : " is not null ") 
			+ " and "
			+ "				ui.poolitem = 1 and "
			+ "				ui.distributionpoint_id is not null and   "
			+ "             ui.distributionpoint_id = dip.distributionpoint_id and "
			+ "				dip.department_id = dep.department_id and "
			+ "				dep.customer_id = ca.customer_id and "
			+ "				ui.product_id = p.product_id and "
			+ "				p.productgroup_id = pg.productgroup_id and "
			+ "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND
			+ "	and "
			+ "				ca.processbusinessunit_id = ? and "
			+ (checkInvoicedBU? " ca.invoicebusinessunit_id = ? and " : "" )
			+ "       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) "	
			+ (customerID > -1? " and dep.customer_id = ? " : "");

		if (selectStockItems) {
			sqlStatement += "union all select dep.customer_link_id, null, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id,  "
			+ "				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks,    "
			+ "             ui.customerowned, ui.status_id, ui.primaryid, p.code, ?  "
			+ "	from uniqueitem ui, weareremployment_link we, distributionpoint_link dip, department_link dep,  "
			+ "				customeractivities ca, productgroup pg, product p  "
			+ "	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks? " = 0 " : " is not null ") 
			+ " and "
			+ "				ui.lastweareremployment_link_id is not null and   "
			+ "             ui.lastweareremployment_link_id = we.weareremployment_link_id and "
			+ "				we.distributionpoint_link_id = dip.distributionpoint_link_id and "
			+ "				dip.department_link_id = dep.department_link_id and  "
			+ "				dep.customer_link_id = ca.customer_id and  "
			+ "				ui.product_id = p.product_id and  "
			+ "				p.productgroup_id = pg.productgroup_id and  "
			+ "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND
			+ "	and "
			+ "				ca.processbusinessunit_id = ? and "
			+ (checkInvoicedBU? " ca.invoicebusinessunit_id = ? and " : "" )
			+ "       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) "	
			+ (customerID > -1? " and dep.customer_id = ? " : "")
			+ "union all select dep.customer_link_id, dip.distributionpoint_link_id, null, ui.product_id, ui.sizedefinition_id, ui.poolitem, ui.uniqueitem_id, "
			+ "				ui.residualvalue, ui.residualvalueamount, ui.replacementprice, ui.leaseweeks,   "
			+ "             ui.customerowned, ui.status_id, ui.primaryid, p.code, ui.sizedefinition_id "
			+ "	from uniqueitem ui, distributionpoint_link dip, department_link dep, "
			+ "				customeractivities ca, productgroup pg, product p "
			+ "	where ui.status_id = ? and ui.leaseweeks " + (justZeroLeaseWeeks? " = 0 " : " is not null ") 
			+ " and "
			+ "				ui.lastdistributionpoint_link_id is not null and   "
			+ "             ui.lastdistributionpoint_link_id = dip.distributionpoint_link_id and "
			+ "				dip.department_link_id = dep.department_link_id and "
			+ "				dep.customer_link_id = ca.customer_id and "
			+ "				ui.product_id = p.product_id and "
			+ "				p.productgroup_id = pg.productgroup_id and "
			+ "				" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND
			+ "	and "
			+ "				ca.processbusinessunit_id = ? and "
			+ (checkInvoicedBU? "	ca.invoicebusinessunit_id = ? and " : "" )
			+ "       (nvl(ui.lastsqleasedate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or not (lastsqleasedate between ? and ?)) "	
			+ (customerID > -1? " and dep.customer_id = ? " : "");
		}
		// Ordering by the leading key columns keeps the rows of one customer, location and product
		// together for callers that group consecutive rows.
		sqlStatement += "order by 1, 2, 3, 4, 5, 6";
        return conn.prepareStatement(sqlStatement);
	}

	private void writeLogSQLease(ScheduledProcessLogFile logOk, long countSQLeaseCirc, long countSQLeaseStock, long countSQLeaseChangedCO, long countSQLeasePrice)
		throws ServerArchipelException {
		logOk.addLineSQ(res.getString("msgSQ_106"), String.valueOf(countSQLeaseCirc), "");
		logOk.addLineSQ(res.getString("msgSQ_107"), String.valueOf(countSQLeaseStock), "");
		logOk.addLineSQ(res.getString("msgSQ_108"), String.valueOf(countSQLeaseChangedCO), "");
		logOk.addLineSQ(res.getString("msgSQ_109"), String.valueOf(countSQLeasePrice), "");
	}
	
	/**
	 * Loads the customer and size so that their number and code can appear in the log line.
	 */
	private void writeMsgPriceNotFound(ScheduledProcessLogFile log, Customer customer, String productCode, SizeDefinition size) throws Exception {
		pdCustomer.loadInfo(customer);
		pdSizeDefinition.loadInfo(size);
		log.addMessageLine(res.getString("msgSQ_110") + " " + customer.getNumber() + "/" + productCode + "/" + size.getCode() );		
	}

	/**
	 * Aggregates stock items per customer, product and size into SQStockCharge records under the
	 * given header. The returned array holds four quantity totals by stock category; without rent
	 * on stock only the first two are filled, split by the fifth column being 1 or not. Errors are
	 * passed to the server exception handler rather than thrown, so a failure returns the totals
	 * gathered up to that point.
	 */
	private long[] createSQStockCharge(StatusQuoHeader sqHeader) throws ServerArchipelException {

		long[] totResult   = {0,0,0,0};
		long[] result = {0,0,0,0,0,0,0,0};
		SQStockCharge sq = new SQStockCharge();
		SQStockCharge sqCopy   = null;
		sq.setStatusQuoHeader(sqHeader);

		long statusUIStock = appServerCache.getStatusID("UI", "10", session.getLocale()); //on stock
		boolean noLines = true;
		int stockChargeType = -1; 

		Connection conn = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		boolean hasRentOnStock = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.RENTONSTOCK);
	
		try {
			stmt = hasRentOnStock?
					prepareSQStockCharge(conn) : prepareSQStockChargeWithoutRentOnStock(conn);
			// Parameter order must match the placeholder order of the SQL built by
			// prepareSQStockCharge or prepareSQStockChargeWithoutRentOnStock: each union branch
			// takes the stock status, the process business unit and, only when checkInvoicedBU is
			// set, the invoice business unit. Adding or removing a branch or a condition there
			// means changing this sequence too.
			int i=1;
			stmt.setLong(i++, statusUIStock);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setLong(i++, statusUIStock);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setLong(i++, statusUIStock);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setLong(i++, statusUIStock);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setLong(i++, statusUIStock);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setLong(i++, statusUIStock);
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			// The extra branch is bound only with the rent-on-stock module, so the rent-on-stock
			// statement has one more status/business-unit group than the other statement.
			if (hasRentOnStock) {
				stmt.setLong(i++, statusUIStock);
				stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
				if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			// The trailing parameters are all the invoice business unit; with checkInvoicedBU set
			// there are four of them, otherwise two.
			stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			if (checkInvoicedBU) stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

				try {

					noLines = true;
					rs = stmt.executeQuery();
					while(rs.next()) {
						noLines = false;

						if (!hasRentOnStock) {
							Customer customer = new Customer(rs.getLong(1));
							sq.setCustomer(customer);

							Product product = new Product(rs.getLong(2));
							sq.setProduct(product);

							SizeDefinition size = new SizeDefinition(rs.getLong(3));
							sq.setSizeDefinition(size);

							long qty = rs.getLong(4);
							if (rs.getInt(5) == 1) {
								totResult[0] = totResult[0] + qty;
							}
							else {
								totResult[1] = totResult[1] + qty;
							}

							// Rows arrive grouped by customer, product and size, so a key change
							// means the previous group is complete: it is written from the copy,
							// and the running quantity restarts at zero before this row is added.
							if (sqCopy != null && !sqCopy.isEqual(sq)) {
								pdSQStockCharge.create(sqCopy);
								sq.setQuantity(0);
							}

							sq.setQuantity(sq.getQuantity() + qty);
							// The copy holds the key and quantity of the group so far; sq itself
							// is reused and overwritten by the next row.
							sqCopy   = (SQStockCharge) sq.makeCopy();
						}
						else {
							Customer customer = new Customer(rs.getLong(1));
							sq.setCustomer(customer);

							stockChargeType = rs.getInt(2);

							Product product = new Product(rs.getLong(3));
							sq.setProduct(product);

							SizeDefinition size = new SizeDefinition(rs.getLong(4));
							sq.setSizeDefinition(size);

							long qty= rs.getLong(5);
							int stockType = rs.getInt(6);
							String newGarment = rs.getString(7);

							// The total counters are kept per stock type for the return value:
							// types 1 and 5 go to slot 0, 2 and 6 to slot 1, 3 to slot 2, 4 to
							// slot 3. Other types count toward the group quantity but toward no
							// total.
							switch (stockType) {
								case 1:
								case 5:
									totResult[0] = totResult[0] + qty;
									break;
								case 2:
								case 6:
									totResult[1] = totResult[1] + qty;
									break;
								case 3:
									totResult[2] = totResult[2] + qty;
									break;
								case 4:
									totResult[3] = totResult[3] + qty;
									break;
								default:
									break;
							}

							// In the rent-on-stock path the per-category counters in result belong
							// to the finished group, so they are copied onto sqCopy before it is
							// written and then reset for the new group.
							if (sqCopy != null && !sqCopy.isEqual(sq)) {
								sqCopy.setQtyCustomerOwnedNew(result[0]);
								sqCopy.setQtyCustomerOwnedUsed(result[1]);
								sqCopy.setQtyCustomerRelatedNew(result[2]);
								sqCopy.setQtyCustomerRelatedUsed(result[3]);
								sqCopy.setQtyGeneralStockNew(result[4]);
								sqCopy.setQtyGeneralStockUsed(result[5]);
								sqCopy.setQtyLeasedStockNew(result[6]);
								sqCopy.setQtyLeasedStockUsed(result[7]);

								// A stock charge type of 0 writes the group unconditionally; any
								// other type writes it only when the customer's product list
								// allows a stock charge for that product and size.
								if (stockChargeType == 0 ||
								pdProductListPerCustomer.checkProductListPerCustomerForStockCharge(sqCopy.getCustomer().getID(), sqCopy.getProduct().getID(), sqCopy.getSizeDefinition().getID())) {
									pdSQStockCharge.create(sqCopy);
								}

								sq.setQuantity(0);
								result = new long[] {0, 0, 0, 0, 0, 0, 0, 0};
							}

							sq.setQuantity(sq.getQuantity() + qty);

							// The per-group counters split each stock-type bucket by new ("Y")
							// versus used garments, in pairs: 0/1, 2/3, 4/5, 6/7. Any value other
							// than "Y", null included, counts as used.
							switch (stockType) {
								case 1:
								case 5:
									if ("Y".equals(newGarment))
										result[0] = result[0] + qty;
									else
										result[1] = result[1] + qty;
									break;
								case 2:
								case 6:
									if ("Y".equals(newGarment))
										result[2] = result[2] + qty;
									else
										result[3] = result[3] + qty;
									break;
								case 3:
									if ("Y".equals(newGarment))
										result[4] = result[4] + qty;
									else
										result[5] = result[5] + qty;
									break;
								case 4:
									if ("Y".equals(newGarment))
										result[6] = result[6] + qty;
									else
										result[7] = result[7] + qty;
									break;
							}
							sqCopy   = (SQStockCharge) sq.makeCopy();

						}
					}
					// The last group is never followed by a key change, so it is written here
					// after the loop; noLines prevents writing an empty charge when the query
					// returned nothing.
					if (!noLines) {
						// Without rent on stock, stockChargeType stays -1, so the short-circuit on
						// hasRentOnStock keeps the product-list check from running in that path.
						// With rent on stock the check uses the stock charge type of the last row
						// read.
						if (!hasRentOnStock || stockChargeType == 0 ||
								pdProductListPerCustomer.checkProductListPerCustomerForStockCharge(sq.getCustomer().getID(), sq.getProduct().getID(), sq.getSizeDefinition().getID())) {
							sq.setQtyCustomerOwnedNew(result[0]);
							sq.setQtyCustomerOwnedUsed(result[1]);
							sq.setQtyCustomerRelatedNew(result[2]);
							sq.setQtyCustomerRelatedUsed(result[3]);
							sq.setQtyGeneralStockNew(result[4]);
							sq.setQtyGeneralStockUsed(result[5]);
							sq.setQtyLeasedStockNew(result[6]);
							sq.setQtyLeasedStockUsed(result[7]);
							pdSQStockCharge.create(sq);
						}
					}
				}
				catch (ExhaustedResultSetException e) {
				}
				catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			// Closing errors are ignored so that they cannot hide the totals or an earlier handled
			// error.
			try {DbUtils.close(rs, stmt); } catch (Exception e) {}
		}

		return totResult;
	}
	
}
