package obvatia.dal.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SQCostsPBA;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject {

	/**
	 * Writes purchase cost and sold quantity per customer, product, size and finishing method for
	 * the header's business units and week, taken from sales history and delivered, invoiced
	 * packing notes.
	 */
	private void createSQCostsPBAPurchase (StatusQuoHeader sqHeader, long sizeStarID,
			ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		String sqlStatement;
		Customer customer = new Customer();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		SQCostsPBA sq = new SQCostsPBA();
		boolean existsCostPriceListsPerPlant = false;
		// Start of the week containing the status quo date; sales from then up to the status quo
		// date are counted.
		Date startDayOfWeek = ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate());
		int updateType = 2;// purchase
		
		try {			
			stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);
			
			// qty from sales begin in the week this record is generated is not possible to 
			// synchronize with garments understood, so get the qty from the beginning of that week
			// however for purchase costs, in all cases uses the dialog date (statusquodate), not the
			// first day of the week
			sqlStatement = 
				"select g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, ui.finishingmethod_id, " +
				"		sum(g.quantity), f_purchaseprice(p.supplier_id, g.product_link_id, g.sizedefinition_link_id, ?), " +
				"		c.customernumber, p.code, s.code, f.code, f.pricefactor " +
				"from garmentsaleshistory g, customer_link c, product p, sizedefinition s, uniqueitem ui, finishingmethod f " +
				"where g.customer_link_id = c.customer_link_id and " +
				"		g.product_link_id = p.product_id and " +
				"		g.sizedefinition_link_id = s.sizedefinition_id and " +
				"		g.uniqueitem_link_id = ui.uniqueitem_id and " +
				"		ui.finishingmethod_id = f.finishingmethod_id and " +
				"		g.processbusinessunit_id = ? and " + (checkInvoicedBU ? " g.invoicebusinessunit_id = ? and " : "") +
				"		g.salesdate between ? and ? " +
				"group by g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, ui.finishingmethod_id,  " +
				"				p.supplier_id, c.customernumber, p.code, s.code, f.code, f.pricefactor " +
				"union all " +
				"select g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, -1,  " +
				"		sum(g.quantity), f_purchaseprice(p.supplier_id, g.product_link_id, g.sizedefinition_link_id, ?), " +
				"		c.customernumber, p.code, s.code, getminfinishingmethod(g.product_link_id), 1 " +
				"from garmentsaleshistory g, customer_link c, product p, sizedefinition s, uniqueitem ui " +
				"where g.customer_link_id = c.customer_link_id and " +
				"		g.product_link_id = p.product_id and " +
				"		g.sizedefinition_link_id = s.sizedefinition_id and " +
				"		g.uniqueitem_link_id = ui.uniqueitem_id and " +
				"		nvl(ui.finishingmethod_id, 0) = 0 and " +
				"		g.processbusinessunit_id = ? and " + (checkInvoicedBU ? "  g.invoicebusinessunit_id = ? and " : "") +
				"		g.salesdate between ? and ? " +
				"group by g.customer_link_id, g.product_link_id, g.sizedefinition_link_id,  " +
				"				p.supplier_id, c.customernumber, p.code, s.code " +
				"union all " +
				"select g.customer_link_id, g.product_link_id, g.sizedefinition_link_id, -1, " +
				"		sum(g.quantity), f_purchaseprice(p.supplier_id, g.product_link_id, g.sizedefinition_link_id, ?), " +
				"		c.customernumber, p.code, s.code, getminfinishingmethod(g.product_link_id), 1 " +
				"from garmentsaleshistory g, customer_link c, product p, sizedefinition s " +
				"where g.customer_link_id = c.customer_link_id and " +
				"		g.product_link_id = p.product_id and " +
				"		g.sizedefinition_link_id = s.sizedefinition_id and " +
				"		nvl(g.uniqueitem_link_id, 0) = 0 and " +
				"		g.processbusinessunit_id = ? and " + (checkInvoicedBU ? "	g.invoicebusinessunit_id = ? and " : "") +
				"		g.salesdate between ? and ? " +
				"group by g.customer_link_id, g.product_link_id, g.sizedefinition_link_id,  " +
				"				p.supplier_id, c.customernumber, p.code, s.code " +
				"union all " +
				"select dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, " + 
				"		sum(pnl.deliveredamount),  " + 
				"		f_costprice(pn.processbusinessunit_id, ?, pnl.product_id,  " + 
				"										pnl.sizedefinition_id, ?, pnl.finishingmethod_id, ?), " +
				"		c.customernumber, p.code, sz.code, f.code, f.pricefactor " +
				"from packingnote pn, packingnoteline pnl, product p, sizedefinition sz, finishingmethod f,  " + 
				"		distributionpoint dip, department dep, customer c " + 
				"where pn.packingnote_id = pnl.packingnote_id and " + 
				"		pnl.product_id = p.product_id and " + 
				"		pnl.sizedefinition_id = sz.sizedefinition_id and " + 
				"		pnl.finishingmethod_id = f.finishingmethod_id and " + 
				"		pn.distributionpoint_id = dip.distributionpoint_id and " + 
				"		dip.department_id = dep.department_id and " + 
				"		dep.customer_id = c.customer_id and " + 
				"		pn.status_id = ? and " + 
				"		pn.deliverydate between ? and ? and " + 
				"		pn.processbusinessunit_id = ? and " + (checkInvoicedBU ? "  pn.invoicebusinessunit_id = ? and " : "") +
				"		pn.invoiceStatus =  2 and " + 
				"		p.typeofmerchandise = ? " +
				"group by dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, " + 
				"				pn.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor " +
				"order by 7, 8, 9, 10";

			stmt = conn.prepareStatement(sqlStatement);
			// Parameters are bound by position across four union branches; each optional invoiced
			// business unit parameter shifts every later index, so add or remove binds in the same
			// order as the placeholders.
			int i = 1;
			// Purchase price uses the status quo date itself, while the sales date range starts at
			// the first day of that week, as the comment on the query explains.
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			// First three parameters of f_costprice for the packing note branch: the type 2
			// (purchase), the size star id and the status quo date.
			stmt.setInt(i++, 2);
			stmt.setLong(i++, sizeStarID);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			// Packing notes are only counted with status "30" of the PN status set.
			stmt.setLong(i++, appServerCache.getStatusID("PN", "30", Locale.getDefault()));
			stmt.setDate(i++, startDayOfWeek);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			// Only merchandise of type 3 is counted from delivered packing notes.
			stmt.setInt(i++, 3);

			rs = stmt.executeQuery();
			try {
				while (rs.next()) {
					// The same customer, product, size and finishing method objects are reused for
					// every row, so every field must be reset and set again on each pass.
					sq.fillDefaultValues();
					i = 1;
					sq.setStatusQuoHeader(sqHeader);
					//customer
					customer.setID(rs.getLong(i++));
					sq.setCustomer(customer);
					// product
					product.setID(rs.getLong(i++));
					sq.setProduct(product);
					// size
					size.setID(rs.getLong(i++));
					sq.setSizeDefinition(size);
					// finishing method
					finMeth.setID(rs.getLong(i++));
					sq.setFinishingMethod(finMeth);
					// sales qty
					sq.setSoldQty(rs.getLong(i++));
					// purchase cost price
					double price = rs.getDouble(i++);
					// A negative price from the database function is stored as 0; the negative
					// value is kept in price so the log below can still report it.
					sq.setPurchaseCostPrice(price < 0 ? 0 :  price);
					// extra information for error logging
					customer.setNumber(rs.getLong(i++));
					product.setCode(rs.getString(i++));
					size.setCode(rs.getString(i++));
					String fmCode = rs.getString(i++);
					int priceFactor = rs.getInt(i++);
					// some logic for the harcoded -1, explained on the function code 
					if (finMeth.getID() == -1) {
						// The -1 rows carry getminfinishingmethod(product) in the finishing-method
						// code column, read here as fixed slices: chars 0-6 code, 6-12 price
						// factor, 12 onward the finishing method id. A shorter string throws and
						// ends the whole run through the outer catch.
						finMeth.setCode(fmCode.substring(0, 6).trim());
						priceFactor = Integer.parseInt(fmCode.substring(6, 12).trim());
						finMeth.setID(Long.parseLong(fmCode.substring(12)));
						sq.setPriceFactor(priceFactor);
					} else {
						finMeth.setCode(fmCode);
						sq.setPriceFactor(priceFactor);						
					}
					
					// Tries an update first; Oracle error 1403 means no row matched, and then the
					// record is inserted instead.
					try {
						updateSQCostsPBA(stmtUpd, sq, updateType);						
					} catch (SQLException sqle) {
						// 1403: no data found
						if (sqle.getErrorCode() == 1403) {
							pdSQCostsPBA.createInfo(sq);
						}
						else {
							// Closing here and again in finally relies on close being harmless on
							// an already closed statement.
							DbUtils.close(stmt);
							if (stmtUpd != null) stmtUpd.close();
							throw sqle;
						}
					}
					
					// existsCostPriceListsPerPlant is never set true in this method, so this
					// logging branch does not run as written.
					if (existsCostPriceListsPerPlant && price < 0) {
						logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() + ", " +
								res.getString("msgSQPBA_5") + " " + size.getCode() + ", " + 
								res.getString("msgSQPBA_6") + " " + finMeth.getCode() + ": " +
								res.getString("msgSQPBA_11"), 3);
						logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " " + product.getCode() + ", " +
								res.getString("msgSQPBA_5") + " " + size.getCode() + ", " + 
								res.getString("msgSQPBA_6") + " " + finMeth.getCode() + ": " +
								res.getString("msgSQPBA_11"), 3);
					}
				}
			} catch (SQLException sqle) {
				// 17011: exhausted result set
				if (sqle.getErrorCode() != 17011)
					throw sqle;
			}
		} catch (Exception e) {
			// Every failure is passed to the handler instead of propagating, so the caller can't
			// tell a failed run from an empty one.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Runs on success and failure; the update statement is closed separately since
			// DbUtils.close only receives the result set and select statement.
			try {
				DbUtils.close(rs, stmt);
				if (stmtUpd != null) stmtUpd.close();
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e," ");
			}
		}
	}
	
	/**
	 * Writes residual value per customer, product, size and finishing method from the internal
	 * value history of the header's year and week.
	 */
	private void createSQCostsPBAResidualValue (StatusQuoHeader sqHeader, long sizeStarID,
			ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUpd = null;
		ResultSet rs = null;
		String sqlStatement;
		Customer customer = new Customer();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		SQCostsPBA sq = new SQCostsPBA();
		long qty;
		double price;
		Date startDayOfWeek = ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate());
		int updateType = 3;// residual value
		int roundingDecimals;
		boolean ivhExists;
		
		// Residual values are rounded to the invoice decimals of the plant country's default
		// currency, e.g. 2 decimals.
		roundingDecimals = sqHeader.getProcessBusinessUnit()
				.getPlant()
				.getCountry()
				.getDefaultCurrency()
				.getInvoiceAmountDecimals();
		try {			
			
			// internal value history record of year, week must exist
			sqlStatement = 
				"select count(ivh.internalvaluehistory_id) " +
				"	from internalvaluehistory ivh " +
				"	where ivh.year = ? and ivh.week = ?";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setInt(1, sqHeader.getYear());
			stmt.setInt(2, sqHeader.getWeek());
			rs = stmt.executeQuery();
			// A count query always returns exactly one row, so next() is not checked.
			rs.next();
			ivhExists = rs.getInt(1) > 0;
			rs.close();
			stmt.close();
			// A missing history week is only logged; processing continues and the query below then
			// simply finds no rows.
			if (!ivhExists) {
				logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_12"), 2);
				logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_12"), 2);
			}
			
			stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);
			
			sqlStatement = 
			"select c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, " +
			"		sum(ivh.percentage), " +
			"		f_costprice(ca.processbusinessunit_id, ?, p.product_id, " +
			"										s.sizedefinition_id, ?, f.finishingmethod_id, ?), " +
			"		c.customernumber, p.code, s.code, f.code, f.pricefactor " +
			"from internalvaluehistory ivh, uniqueitem ui, uniqueitemnonpool uinp, " +
			"		customer c, product p, sizedefinition s, finishingmethod f, weareremployment we, wearer w, " +
			"		productgroup pg, customeractivities ca " +
			"where ivh.uniqueitem_id = ui.uniqueitem_id and " +
			"		ui.uniqueitem_id = uinp.uniqueitem_id and " +
			"		uinp.weareremployment_id = we.weareremployment_id and " +
			"		we.wearer_id = w.wearer_id and " +
			"		w.customer_id = c.customer_id and " +
			"		ui.product_id = p.product_id and " +
			"		ui.sizedefinition_id = s.sizedefinition_id and " +
			"		ui.finishingmethod_id = f.finishingmethod_id and " +
			"		p.productgroup_id = pg.productgroup_id and " +
			"		pg.activity_id = ca.activity_id and " +
			"		c.customer_id = ca.customer_id and " +
			"		ivh.year = ? and " +
			"		ivh.week = ? and " +
			"		ca.processbusinessunit_id = ? " +
			(checkInvoicedBU ? " and ca.invoicebusinessunit_id = ? " : "") +
			"	group by c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, " +
			"					ca.processbusinessunit_id, c.customernumber, p.code, s.code, f.code, f.pricefactor " +
			"union all " +
			"select c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, " +
			"		sum(ivh.percentage), " +
			"		f_costprice(ca.processbusinessunit_id, ?, p.product_id, " +
			"										s.sizedefinition_id, ?, f.finishingmethod_id, ?), " +
			"		c.customernumber, p.code, s.code, f.code, f.pricefactor " +
			"from internalvaluehistory ivh, nonuniqueitem nui, wearerinventory wi, " +
			"		customer c, product p, sizedefinition s, finishingmethod f, weareremployment we, wearer w, " +
			"		productgroup pg, customeractivities ca " +
			"where ivh.nonuniqueitem_id = nui.nonuniqueitem_id and " +
			"		nui.wearerinventory_id = wi.wearerinventory_id and " +
			"		wi.weareremployment_id = we.weareremployment_id and " +
			"		we.wearer_id = w.wearer_id and " +
			"		w.customer_id = c.customer_id and " +
			"		wi.product_id = p.product_id and " +
			"		wi.sizedefinition_id = s.sizedefinition_id and " +
			"		wi.finishingmethod_id = f.finishingmethod_id and " +
			"		p.productgroup_id = pg.productgroup_id and " +
			"		pg.activity_id = ca.activity_id and " +
			"		c.customer_id = ca.customer_id and " +
			"		ivh.year = ? and " +
			"		ivh.week = ? and " +
			"		ca.processbusinessunit_id = ? " +
			(checkInvoicedBU ? " and ca.invoicebusinessunit_id = ? " : "") +
			"	group by c.customer_id, p.product_id, s.sizedefinition_id, f.finishingmethod_id, " +
			"					ca.processbusinessunit_id, c.customernumber, p.code, s.code, f.code, f.pricefactor";
			stmt = conn.prepareStatement(sqlStatement);
			int i = 1;
			// Type 1 selects the residual value price in f_costprice; both union branches bind the
			// same seven or six parameters in the same order.
			stmt.setInt(i++, 1);// residual value
			stmt.setLong(i++, sizeStarID);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setInt(i++, sqHeader.getYear());
			stmt.setInt(i++, sqHeader.getWeek());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			stmt.setInt(i++, 1);// residual value
			stmt.setLong(i++, sizeStarID);
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setInt(i++, sqHeader.getYear());
			stmt.setInt(i++, sqHeader.getWeek());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU)
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());

			rs = stmt.executeQuery();
			try {
				while (rs.next()) {
					sq.fillDefaultValues();
					i = 1;
					sq.setStatusQuoHeader(sqHeader);
					//customer
					customer.setID(rs.getLong(i++));
					sq.setCustomer(customer);
					// product
					product.setID(rs.getLong(i++));
					sq.setProduct(product);
					// size
					size.setID(rs.getLong(i++));
					sq.setSizeDefinition(size);
					// finishing method
					finMeth.setID(rs.getLong(i++));
					sq.setFinishingMethod(finMeth);
					// residual value
					qty = rs.getLong(i++);
					price = rs.getDouble(i++);
					price = price < 0 ? 0 : price;
					// Residual value is percentage times price divided by 100, e.g. 250 * 12.40 /
					// 100 = 31.00.
					sq.setResidualValue(ABSNumberUtils.round((qty * price) / 100, roundingDecimals));
					// extra information for error logging
					customer.setNumber(rs.getLong(i++));
					product.setCode(rs.getString(i++));
					size.setCode(rs.getString(i++));
					// The finishing method code column is read only to keep the column index in
					// step.
					rs.getString(i++);
					sq.setPriceFactor(rs.getInt(i++));
					
					try {
						updateSQCostsPBA(stmtUpd, sq, updateType);						
					} catch (SQLException sqle) {
						// 1403: no data found
						if (sqle.getErrorCode() == 1403)
							pdSQCostsPBA.createInfo(sq);
						else throw sqle;
					}
				}
			} catch (SQLException sqle) {
				// 17011: exhausted result set
				if (sqle.getErrorCode() != 17011)
					throw sqle;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmtUpd != null) stmtUpd.close();
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e," ");
			}
		}
	}
	

	private PDSQCostsPBA pdSQCostsPBA;

	/**
	 * When true, every query also filters on the invoice business unit and binds one extra
	 * parameter per branch.
	 */
	private boolean checkInvoicedBU = true;
	ABSResourceBundle res;

	private AppServerCache appServerCache;
}
