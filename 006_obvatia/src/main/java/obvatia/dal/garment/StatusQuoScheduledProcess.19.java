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
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSDateUtils;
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
	
	ABSResourceBundle res;
	
	private PDSQCostsPBA pdSQCostsPBA;
	private PDBusinessUnit pdBusinessUnit;
	private PDPlant pdPlant;
	
	// ConstantString property values
	private String absBEGIN = "abs(";
	private String absEND = ")";
	// Variable to determine if process filters with InvoiceBU field.
	private boolean checkInvoicedBU = true;

	private AppServerCache appServerCache;
	
	
	/**
	 * Creates SQCostsPBA rows with the circulating inventory (minus the beyond lifetime quantity)
	 *   of the StatusQuoHeader and the rental quantity adjustments up to the StatusQuoHeader date.
	 * @throws ServerArchipelException 
	 */
	private void createSQCostsPBAMerchandise (StatusQuoHeader sqHeader, long sizeStarID, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null, stmtUpd = null;
		ResultSet rs = null;
		Customer customer = new Customer();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		SQCostsPBA sq = new SQCostsPBA();
		boolean existsCostPriceListsPerPlant = false;
		int i 				= 0;
		int updateType = 0;
		
		try { 
			// Check that the status quo has items in circulation
			stmt = conn.prepareStatement(
					"select count(sq.sqitemincirculation_id) " +
					"from statusquoheader s, sqitemincirculation sq " +
					"where s.statusquoheader_id = sq.statusquoheader_id and " +
					"			s.statusquotype = ? and s.year = ? and s.week = ? and " +
					"			s.processbusinessunit_id = ?  " +
					(checkInvoicedBU ?
					"	and	s.invoicebusinessunit_id = ?" : "")
					);
			stmt.setInt(1, 1);
			stmt.setInt(2, sqHeader.getYear());
			stmt.setInt(3, sqHeader.getWeek());
			stmt.setLong(4, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(5, sqHeader.getInvoiceBusinessUnit().getID());
			}
			rs = stmt.executeQuery();
			// An aggregate count with no GROUP BY returns one row even when nothing matches, so
			// next() is not checked.
			rs.next(); // Always return at least 1 row.
			boolean sqExists = (rs.getInt(1) > 0);
			rs.close();
			stmt.close();
			// With no items in circulation for this header's type 1, year, week and units, nothing
			// is written and the process stops after logging to both logs.
			if (!sqExists) {
				logOk.addMessageLinePlusNewLine(res.getString ("msgSQPBA_1")
						+ " "  + sqHeader.getProcessBusinessUnit().getCode() + "/" 
						+ sqHeader.getInvoiceBusinessUnit().getCode(), 3);
				logFailed.addMessageLinePlusNewLine(res.getString ("msgSQPBA_1")
						+ " "  + sqHeader.getProcessBusinessUnit().getCode() + "/" 
						+ sqHeader.getInvoiceBusinessUnit().getCode(), 3);
				return;
			}
			
			// A missing cost price list per plant is only logged; rows are still created, and the
			// per-row negative-price warning below is then turned off.
			existsCostPriceListsPerPlant = existsCostPriceListsPerPlant(sqHeader, 1);
			if (!existsCostPriceListsPerPlant) {
				logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_2") + " "
						+ sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". "
						+ res.getString("msgSQPBA_3"), 3);
				logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_2") + " "
						+ sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". "
						+ res.getString("msgSQPBA_3"), 3);
			}

			// Update type 0 is passed both to the prepare and to every update call, so the
			// statement and the values bound to it stay matched; the processing step uses type 1.
			stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);
			
			// Two row sources joined by UNION ALL must return the same eleven columns in the same
			// order, because the read loop takes them by position. Circulating inventory less the
			// beyond-lifetime quantity, plus the sum of rental adjustments, can both give a row
			// for the same customer, product, size and finishing method; the second such row
			// reaches createInfo as a duplicate and goes to the update path.
			String sqlStatement = 
				"select sq.customer_link_id, sq.product_link_id, sq.sizedefinition_link_id, sq.finishingmethod_id, \n" + 
				"		sum(sq.totalcircinv - sq.beyondlifetimecirc),  \n" + 
				"		f_costprice(s.processbusinessunit_id, ?, sq.product_link_id,  \n" + 
				"										sq.sizedefinition_link_id, ?, sq.finishingmethod_id, ?), \n" +
				" c.customernumber, p.code, sz.code, f.code, f.pricefactor \n" +
				"	from statusquoheader s, sqitemincirculation sq, product_link p, sizedefinition_link sz, finishingmethod f, customer_link c \n" + 
				"	where s.statusquoheader_id = sq.statusquoheader_id and \n" + 
				"		sq.product_link_id = p.product_link_id and \n" + 
				"		sq.sizedefinition_link_id = sz.sizedefinition_link_id and \n" + 
				"		sq.finishingmethod_id = f.finishingmethod_id and \n" + 
				"		sq.customer_link_id = c.customer_link_id and \n" + 
				"		s.statusquotype = ? and s.year = ? and s.week = ? and \n" + 
				"		s.processbusinessunit_id = ?   \n" +
				(checkInvoicedBU ?
				"	and s.invoicebusinessunit_id = ?  " : "") +
				"\n" +
				"	group by sq.customer_link_id, sq.product_link_id, sq.sizedefinition_link_id, sq.finishingmethod_id, \n" +
				"            s.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor \n" + 
				"union all \n" +
				"select dep.customer_id, pldip.product_id, pldip.sizedefinition_id, pldip.finishingmethod_id, \n" + 
				"		sum(r.quantity),  \n" + 
				"		f_costprice(ca.processbusinessunit_id, ?, pldip.product_id, \n" + 
				"										pldip.sizedefinition_id, ?, pldip.finishingmethod_id, ?), \n" +
				"        c.customernumber, p.code, sz.code, f.code, f.pricefactor \n" +
				"	from rentalqtyadjustment r, productlistperdistribpoint pldip, distributionpoint dip, department dep, \n" + 
				"		product p, productgroup pg, customeractivities ca, sizedefinition sz, finishingmethod f, customer c \n" + 
				"	where r.productlistperdistribpoint_id = pldip.productlistperdistribpoint_id and \n" + 
				"		pldip.distributionpoint_id = dip.distributionpoint_id and \n" + 
				"		dip.department_id = dep.department_id and \n" + 
				"		pldip.product_id = p.product_id and \n" +
				"		pldip.sizedefinition_id = sz.sizedefinition_id and \n" +
				"		pldip.finishingmethod_id = f.finishingmethod_id and \n" +
				"		dep.customer_id = c.customer_id and \n" +
				"		p.productgroup_id = pg.productgroup_id and \n" +
				"		" + absBEGIN + "pg.activity_id" + absEND + " = " + absBEGIN + "ca.activity_id" + absEND + " and \n" + 
				"		ca.customer_id = dep.customer_id and \n" +
				"		r.adjustmentdate <= ? and \n" +
				"		ca.processbusinessunit_id = ? \n" +
				(checkInvoicedBU ?
				" and	ca.invoicebusinessunit_id = ? " : "") +
				"\n" +
				"	group by dep.customer_id, pldip.product_id, pldip.sizedefinition_id, pldip.finishingmethod_id, \n" +
				"					ca.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor \n" +
				"order by 7, 8, 9, 10";
				
			// Placeholders are bound in text order: eight for the first select (seven without the
			// invoice unit) and six for the second (five without). Changing checkInvoicedBU or the
			// SQL text shifts every later index.
			stmt = conn.prepareStatement(sqlStatement);
			// Example with checkInvoicedBU true: indexes 1 to 8 belong to the circulation select
			// and 9 to 14 to the adjustment select.
			i = 1;
			// for Status Quo items in circulation
			stmt.setInt(i++, 1); // Price Type
			stmt.setLong(i++, sizeStarID); // StarID of Item Code
			stmt.setDate(i++, sqHeader.getStatusQuoDate()); //Price Date: Status Quo Date
			stmt.setInt(i++, 1);
			stmt.setInt(i++, sqHeader.getYear());
			stmt.setInt(i++, sqHeader.getWeek());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			// for Rental Quantities Adjustments
			stmt.setInt(i++, 1); // Price Type
			stmt.setLong(i++, sizeStarID); // StarID of Item Code
			stmt.setDate(i++, sqHeader.getStatusQuoDate()); //Price Date: Status Quo Date
			stmt.setDate(i++, sqHeader.getStatusQuoDate()); // Last adjustment date
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			
			rs = stmt.executeQuery();
			try {
			    while (rs.next()) {
				// The same SQCostsPBA and entity objects are reused for every row, so defaults are
				// reset first to keep values from the previous row from leaking in.
				sq.fillDefaultValues(); // Set default values.
				i = 1; // Initialize index
				sq.setStatusQuoHeader(sqHeader);
				customer.setID(rs.getLong(i++));
				sq.setCustomer (customer);
				product.setID(rs.getLong(i++));
				sq.setProduct (product);
				size.setID(rs.getLong(i++));
				sq.setSizeDefinition(size);
				finMeth.setID(rs.getLong(i++));
				sq.setFinishingMethod (finMeth);
				sq.setCirculatingInventory(rs.getLong(i++));
				// A negative price is stored as 0. The raw value is kept so the warning below can
				// still see that it was negative.
				double price = rs.getDouble(i++);
				sq.setMerchandiseCostPrice(
						(price < 0 ? 0 : price));
				customer.setNumber(rs.getLong(i++));
				product.setCode(rs.getString(i++));
				size.setCode(rs.getString(i++));
				finMeth.setCode(rs.getString(i++));
				sq.setPriceFactor(rs.getInt(i++));
				try {
					pdSQCostsPBA.createInfo(sq);
				} catch (UniqueConstrainedException uce) {
					// A unique-constraint hit means a row for this key already exists, so the same
					// values are written through the prepared update instead. The row's key and
					// data must therefore be fully set before createInfo is tried.
					updateSQCostsPBA(stmtUpd, sq, updateType);
				}
				// Log information
				if (existsCostPriceListsPerPlant && price < 0) { 
					logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " "
							+ product.getCode() + ", "
							+ res.getString("msgSQPBA_5") + " "
							+ size.getCode() + ", "
							+ res.getString("msgSQPBA_6") + " "
							+ finMeth.getCode() + ": " 
							+ res.getString("msgSQPBA_7"), 3);
					logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " "
							+ product.getCode() + ", "
							+ res.getString("msgSQPBA_5") + " "
							+ size.getCode() + ", "
							+ res.getString("msgSQPBA_6") + " "
							+ finMeth.getCode() + ": " 
							+ res.getString("msgSQPBA_7"), 3);
				} // if 
			    } // while
			} catch (SQLException sqle) {
			    // Only SQLException error code 17011 raised while reading rows is swallowed: the
			    // loop stops early and the rows already written stay, with no log line. Any other
			    // code is rethrown to the outer handler.
			    if (sqle.getErrorCode() == 17011) { 
			        // Error 17011 ends the loop without failing.
			    } else {
			        throw sqle;
			    }
			}
		} catch (Exception ex) {
			// Any failure, including one from the count query, is passed to the server exception
			// handler and not rethrown, so the caller continues.
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Both statements are closed even when the method returned early or failed; stmtUpd
			// may still be null here.
			try {
				DbUtils.close(rs, stmt);
				if (stmtUpd != null) stmtUpd.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ");
			}
		}
		
	}
	
	/**
	 * Creates SQCostsPBA rows with Processed Quantities (PackingNotes) from the first day
	 *   of the Week of the StatusQuoHeader date to the StatusQuoHeader date.
	 * @throws ServerArchipelException 
	 */
	private void createSQCostsPBAProcessing (StatusQuoHeader sqHeader, long sizeStarID, ScheduledProcessLogFile logOk, ScheduledProcessLogFile logFailed) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null, stmtUpd = null;
		ResultSet rs = null;
		Customer customer = new Customer();
		Product product = new Product();
		SizeDefinition size = new SizeDefinition();
		FinishingMethod finMeth = new FinishingMethod();
		SQCostsPBA sq = new SQCostsPBA();
		boolean existsCostPriceListsPerPlant = false;
		// The processing window runs from the first day of the status quo week up to the status
		// quo date, both ends included through BETWEEN.
		Date startDayOfWeek = ABSDateUtils.getDateFirstDayOfWeek(sqHeader.getStatusQuoDate());
		int updateType = 1;
		int i 				= 0;
		
		try { 
			
			existsCostPriceListsPerPlant = existsCostPriceListsPerPlant(sqHeader, 1);
			if (!existsCostPriceListsPerPlant) {
				// Plant and its code may not be loaded on the header's business unit, so they are
				// loaded before the code goes into the log text.
				if (sqHeader.getProcessBusinessUnit().getPlant() == null) {
					pdBusinessUnit.loadInfo(sqHeader.getProcessBusinessUnit());
				}
				if (sqHeader.getProcessBusinessUnit().getPlant().getCode() == null) {
					pdPlant.loadInfo (sqHeader.getProcessBusinessUnit().getPlant());
				}
				logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_8") + " "
						+ sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". " 
						+ res.getString("msgSQPBA_9"), 3);
				logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_8") + " "
						+ sqHeader.getProcessBusinessUnit().getPlant().getCode() + ". " 
						+ res.getString("msgSQPBA_9"), 3);
			}
			
			stmtUpd = prepareUpdateSQCostsPBA(conn, updateType);
			
			// Only packing notes that have an invoice header on the line and whose product type of
			// merchandise is not 3 are counted. When checkInvoicedBU is false the invoice unit
			// clause drops out together with its trailing "and", leaving the query valid.
			String sqlStatement = 
				"select dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, \n" + 
				"		sum(pnl.deliveredamount), \n" + 
				"		f_costprice(pn.processbusinessunit_id, ?, pnl.product_id, \n" + 
				"										pnl.sizedefinition_id, ?, pnl.finishingmethod_id, ?), \n" + 
				"		c.customernumber, p.code, sz.code, f.code, f.pricefactor \n" +
				"	from packingnote pn, packingnoteline pnl, product p, sizedefinition sz, finishingmethod f, \n" + 
				"		distributionpoint dip, department dep, customer c \n" + 
				"	where pn.packingnote_id = pnl.packingnote_id and \n" + 
				"		pnl.product_id = p.product_id and \n" + 
				"		pnl.sizedefinition_id = sz.sizedefinition_id and \n" +
				"		pnl.finishingmethod_id = f.finishingmethod_id and \n" + 
				"		pn.distributionpoint_id = dip.distributionpoint_id and \n" + 
				"		dip.department_id = dep.department_id and \n" + 
				"		dep.customer_id = c.customer_id and \n" +
				"		pn.status_id = ? and \n" + 
				"		pn.deliverydate between ? and ? and \n" +
				"		pn.processbusinessunit_id = ? and \n" + 
				(checkInvoicedBU ?
				"	pn.invoicebusinessunit_id = ? and " : "") +
				"\n" + 
				"		pnl.invoiceheader_id is not null and \n" + 
				"		p.typeofmerchandise != ? \n" + 
				"	group by dep.customer_id, pnl.product_id, pnl.sizedefinition_id, pnl.finishingmethod_id, \n" +
				"					pn.processbusinessunit_id, c.customernumber, p.code, sz.code, f.code, f.pricefactor \n" +
				"	order by 7, 8, 9, 10";
			// Bind order with the invoice unit: price type, size star ID, price date, status,
			// window start, window end, process unit, invoice unit, excluded merchandise type;
			// nine placeholders, eight without the invoice unit.
			stmt = conn.prepareStatement(sqlStatement);
			i = 1;
			stmt.setInt(i++, 2); // Price Type
			stmt.setLong(i++, sizeStarID); // StarID of Item Code
			stmt.setDate(i++, sqHeader.getStatusQuoDate()); //Price Date: Status Quo Date
			// The packing note status is read from the application cache for code "PN"/"30" in the
			// default locale.
			stmt.setLong(i++, appServerCache.getStatusID ("PN", "30", Locale.getDefault())); // Status of the Package Note
			stmt.setDate(i++, startDayOfWeek); 
			stmt.setDate(i++, sqHeader.getStatusQuoDate());
			stmt.setLong(i++, sqHeader.getProcessBusinessUnit().getID());
			if (checkInvoicedBU) {
				stmt.setLong(i++, sqHeader.getInvoiceBusinessUnit().getID());
			}
			stmt.setInt(i++, 3); // Type of merchandise to exclude
			rs = stmt.executeQuery();
			try {
			    while (rs.next()) {
				sq.fillDefaultValues(); // Set default values.
				i = 1; // Initialize index
				sq.setStatusQuoHeader(sqHeader);
				customer.setID(rs.getLong(i++));
				sq.setCustomer (customer);
				product.setID(rs.getLong(i++));
				sq.setProduct (product);
				size.setID(rs.getLong(i++));
				sq.setSizeDefinition(size);
				finMeth.setID(rs.getLong(i++));
				sq.setFinishingMethod (finMeth);
				sq.setProcessedQty(rs.getLong(i++));
				double price = rs.getDouble(i++);
				sq.setProcessingCostPrice(
						(price < 0 ? 0 : price));
				customer.setNumber(rs.getLong(i++));
				product.setCode(rs.getString(i++));
				size.setCode(rs.getString(i++));
				finMeth.setCode(rs.getString(i++));
				sq.setPriceFactor(rs.getInt(i++));
				try {
					// Here the order is the reverse of the merchandise step: update first, and
					// only SQL error 1403 from the update leads to a create. Any other
					// SQLException closes the select and is rethrown.
					updateSQCostsPBA(stmtUpd, sq, updateType);
				} catch (SQLException sqle) {
					if (sqle.getErrorCode() == 1403) {
						// No line exists, so create it.
						pdSQCostsPBA.createInfo(sq);
					} else { // raise any other error
						// The select is closed before the rethrow; the finally block closes it
						// again through DbUtils.
						DbUtils.close(stmt);
						throw sqle;
					}
				}
				// Log information
				if (existsCostPriceListsPerPlant && price < 0) { 
					logOk.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " "
							+ product.getCode() + ", "
							+ res.getString("msgSQPBA_5") + " "
							+ size.getCode() + ", "
							+ res.getString("msgSQPBA_6") + " "
							+ finMeth.getCode() + ": " 
							+ res.getString("msgSQPBA_10"), 3);
					logFailed.addMessageLinePlusNewLine(res.getString("msgSQPBA_4") + " "
							+ product.getCode() + ", "
							+ res.getString("msgSQPBA_5") + " "
							+ size.getCode() + ", "
							+ res.getString("msgSQPBA_6") + " "
							+ finMeth.getCode() + ": " 
							+ res.getString("msgSQPBA_10"), 3);
				} // if 
			    } // while
			} catch (SQLException sqle) {
			    if (sqle.getErrorCode() == 17011) { 
			        // Error 17011 ends the loop without failing.
			    } else {
			        throw sqle;
			    }
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);			
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if (stmtUpd != null) stmtUpd.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, " ");
			}
		}
		
	}
	
		
}
