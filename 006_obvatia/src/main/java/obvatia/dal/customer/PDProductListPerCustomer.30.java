package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {
	/**
	 * Used to read the plant-level week count for the cleanup.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Sets the soil count method to 0 for every product of the plant's customers that has had
	 * no soil count and no soil ticket within the configured number of weeks, and logs each one.
	 */
	public void disableSoilCountPerProduct(PlantProcess plantprocess) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ScheduledProcessLogFile logOk = null;			
		try {
			// Log entries are written to a file named after the process and its last run, with the
			// "_Ok" suffix and the plant's configured log destination.
			logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), 
					ABSStringUtils.getTimestampToString(plantprocess.getLastRun()),
					"_Ok", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
			logOk.addMessageLine(ABSStringUtils.rightPad("-", 128, '-'));
			// Header widths 54, 44, 14 and 16 add up to the 128-character separator line.
			logOk.addMessageLine(ABSStringUtils.rightPad(getResourceBundle().getString("msgPDPLPC1"), 54, ' ') +
					ABSStringUtils.rightPad(getResourceBundle().getString("msgPDPLPC2"), 44, ' ') +
					ABSStringUtils.rightPad(getResourceBundle().getString("msgPDPLPC3"), 14, ' ') +
					ABSStringUtils.rightPad(getResourceBundle().getString("msgPDPLPC4"), 16, ' '));
			logOk.addMessageLine(ABSStringUtils.rightPad("-", 128, '-'));
			int cleanUpWeeks = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "CLEANUPWEEKSNOSOILCOUNT");
			// Cutoff is today minus the configured weeks, e.g. 4 weeks on the 29th gives the 1st;
			// only counts and tickets dated strictly after it keep a product active.
			java.sql.Date referenceDate = ABSDateUtils.getDatePlusWeeks(Date.valueOf(LocalDate.now()), -1 * cleanUpWeeks);
			conn = Transaction.getConnection();
			// First part: regular sizes (matched on size); second part: the special size (size not matched)
			stmt = conn.prepareStatement("select plpc.productlistpercustomer_id, c.customernumber, c.name, " +
					" 				p.code, "+ getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") + ", " +
					"        s.code, f.code, plpc.dateactive " +
					" 				from productlistpercustomer plpc, customer c, product p, sizedefinition s, finishingmethod f, " +
					" 				productgroup pg, customeractivities ca, businessunit b " +
					" 				where plpc.customer_id = c.customer_id and " +
					" 				plpc.product_id = p.product_id and " +
					" 				plpc.sizedefinition_id = s.sizedefinition_id and " +
					" 				plpc.finishingmethod_id = f.finishingmethod_id and " +
					" 				p.productgroup_id = pg.productgroup_id and " +
					" 				pg.activity_id = ca.activity_id and " +
					" 				plpc.customer_id = ca.customer_id and " +
					" 				ca.processbusinessunit_id = b.businessunit_id and " +
					" 				b.plant_id = ? and " +
					" 				plpc.soilcountmethod > 0 and " +
					" 				plpc.sizedefinition_id != ? and " +
					" 				not exists (select sc.soilcount_id from soilcount sc, soilcountline scl, distributionpoint  dip, department dep " +
					" 									where sc.soilcount_id = scl.soilcount_id and " +
					" 											sc.distributionpoint_link_id = dip.distributionpoint_id and " +
					" 											dip.department_id = dep.department_id and " +
					" 											dep.customer_id = plpc.customer_id and " +
					" 											scl.product_link_id = plpc.product_id and " +
					" 											scl.product_link_id = plpc.product_id and " +
					" 											scl.sizedefinition_link_id = plpc.sizedefinition_id and " +
					" 											scl.finishingmethod_id = plpc.finishingmethod_id and " +
					" 											sc.countdate > ?) and " +
							" 				not exists (select st.soilticket_id from soilticket st, soilticketline stl " +
									" 									where st.soilticket_id = stl.soilticket_id and " +
									" 											st.customer_id = plpc.customer_id and " +
									" 											stl.product_id = plpc.product_id and " +
									" 											stl.sizedefinition_id = plpc.sizedefinition_id and " +
									" 											stl.finishingmethod_id = plpc.finishingmethod_id and " +
									" 											st.countdate > ?)  " +
					" union all " +
					" select plpc.productlistpercustomer_id, c.customernumber, c.name, " +
					" 				p.code, "+ getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") + ", " +
					"        s.code, f.code, plpc.dateactive " +
					" 				from productlistpercustomer plpc, customer c, product p, sizedefinition s, finishingmethod f, " +
					" 				productgroup pg, customeractivities ca, businessunit b " +
					" 				where plpc.customer_id = c.customer_id and " +
					" 				plpc.product_id = p.product_id and " +
					" 				plpc.sizedefinition_id = s.sizedefinition_id and " +
					" 				plpc.finishingmethod_id = f.finishingmethod_id and " +
					" 				p.productgroup_id = pg.productgroup_id and " +
					" 				pg.activity_id = ca.activity_id and " +
					" 				plpc.customer_id = ca.customer_id and " +
					" 				ca.processbusinessunit_id = b.businessunit_id and " +
					" 				b.plant_id = ? and " +
					" 				plpc.soilcountmethod > 0 and " +
					" 				plpc.sizedefinition_id = ? and " +
					" 				not exists (select sc.soilcount_id from soilcount sc, soilcountline scl, distributionpoint  dip, department dep " +
					" 									where sc.soilcount_id = scl.soilcount_id and " +
					" 											sc.distributionpoint_link_id = dip.distributionpoint_id and " +
					" 											dip.department_id = dep.department_id and " +
					" 											dep.customer_id = plpc.customer_id and " +
					" 											scl.product_link_id = plpc.product_id and " +
					" 											scl.finishingmethod_id = plpc.finishingmethod_id and " +
					" 											sc.countdate > ?) and " +
							" 				not exists (select st.soilticket_id from soilticket st, soilticketline stl " +
									" 									where st.soilticket_id = stl.soilticket_id and " +
									" 											st.customer_id = plpc.customer_id and " +
									" 											stl.product_id = plpc.product_id and " +
									" 											stl.finishingmethod_id = plpc.finishingmethod_id and " +
									" 											st.countdate > ?)  " +
					" order by 2, 4, 5, 6, 7");
			// The ten placeholders run in text order: language ID for the description sub-select,
			// plant, special size, two reference dates, then the same five again for the second
			// part of the union; reordering the SQL means reordering these.
			int i = 1;
			stmt.setLong(i++, plantprocess.getPlant().getLanguage().getID());
			stmt.setLong(i++, plantprocess.getPlant().getID());
			// The special size is excluded here and selected alone in the second part, where the
			// count and ticket checks ignore size so any size of that product and finishing counts
			// as activity.
			stmt.setLong(i++, getSpecialSizeID());
			stmt.setDate(i++, referenceDate);
			stmt.setDate(i++, referenceDate);
			stmt.setLong(i++, plantprocess.getPlant().getLanguage().getID());
			stmt.setLong(i++, plantprocess.getPlant().getID());
			stmt.setLong(i++, getSpecialSizeID());
			stmt.setDate(i++, referenceDate);
			stmt.setDate(i++, referenceDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each matching row is switched off one at a time by its productlistpercustomer
				// ID; the whole row is still logged even though only the ID is needed for the
				// update.
				updateColumn ("PRODUCTLISTPERCUSTOMER", "SOILCOUNTMETHOD", rs.getLong(1), "0");
				// Column widths match the header: 12 + 1 + 40 + 1 = 54, 12 + 1 + 30 + 1 = 44, then
				// 14 and 16.
				logOk.addMessageLine(ABSStringUtils.rightPad(String.valueOf(rs.getLong(2)), 12, ' ') + " "+ 
						ABSStringUtils.rightPad(rs.getString(3), 40, ' ') + " "+ 
						ABSStringUtils.rightPad(rs.getString(4), 12, ' ') + " "+ 
						ABSStringUtils.rightPad(rs.getString(5), 30, ' ') + " "+ 
						ABSStringUtils.rightPad(rs.getString(6), 14, ' ') +
						ABSStringUtils.rightPad(rs.getString(7), 16, ' '));			
			}
		} catch (Exception ex) {
			// Errors are passed to the handler rather than rethrown here, so rows already set to 0
			// before a failure stay changed as far as this method is concerned.
			ExceptionHandlerServer.handle(ex);
		} finally {
			// The log is ended before the statement is closed; both sit in one try, so a failure
			// in ending the log skips closing the result set and statement.
			try {
				if (logOk != null) {
					logOk.end();
				}
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}		

	/**
	 * Returns one Product per distinct product with finishing code 'T' active today for the
	 * customer, carrying the custom code or description when set, otherwise the product's own;
	 * returns null, not an empty list, when nothing matches or a query error is handled.
	 */
	public ArrayList getAllProductsForASCIIOrderForm(long customer_id, long languageID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = null;
		String sqlStatement = null;
		java.sql.Date cDate;
		try {
			// Today's date is bound both as the activation upper bound and the deactivation lower
			// bound, so entries active or ending today are included.
			cDate = Date.valueOf(LocalDate.now());
			sqlStatement = 
					"select DISTINCT p.product_id, " +
							"       (case when plpc.customcode is null then p.code else plpc.customcode end) pCode, " +
							"       (case when plpc.customdescription is null then " +
							"             (select pd.description from product_desc pd " +
							"                    where pd.product_id = p.product_id and pd.language_id = ?) " +
							"         else plpc.customdescription end) prod_desc from productlistpercustomer plpc, product p, finishingmethod f where plpc.customer_id = ? " +
							"      and plpc.dateactive <= ? and plpc.dateinactive >= ? " +
							"      and plpc.product_id = p.product_id " +
							"      and plpc.finishingmethod_id = f.finishingmethod_id " +
							"      and f.code = 'T' order by 2 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.setLong(2, customer_id);
			stmt.setDate(3, cDate);
			stmt.setDate(4, cDate);
			Product pr = null;
			int index = 1;
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The list is only created on the first row, so callers must handle a null result.
				if (list == null) {
					list = new ArrayList();
				}
				index = 1;
				pr = new Product(rs.getLong(index++));
				pr.setCode(rs.getString(index++));
				// The description is built from whichever text the query chose, tagged with the
				// requested language.
				pr.addDescription(new DescriptionObject('X', new Language(languageID), rs.getString(index++)));
				list.add(pr);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

}
