package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for product lists per customer.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

	/**
	 * Sums the fixed rent quantity over the customer's standard delivery lines for one product,
	 * size and finishing method that are active on the given date. Returns 0 when nothing matches
	 * or when the SQL error is handled without throwing.
	 */
	public int getFixedRentQuantity(java.sql.Date date, long customerID, long productID, long sizeID, long finMethodID, boolean checkAlsoForDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select coalesce(sum(SDL.FIXEDRENTQUANTITY), 0) " +
				 " from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, STANDARDDELIVERY SD, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
				 "where SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID " +
					  "and SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
					  "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
					  "and SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
					  "and DEP.CUSTOMER_ID = ? " +
					  "and PLPDP.PRODUCT_ID = ? " +
					  "and PLPDP.SIZEDEFINITION_ID = ? " +
					  "and PLPDP.FINISHINGMETHOD_ID = ? " +
					  "and SDL.DATEACTIVE <= ? " +
					  "and SDL.DATEINACTIVE >= ? " +
					  "and (nvl(SDL.SEASON_ID, 0) = 0 or exists (select 1 from SEASONWEEK SW where SW.SEASON_ID = SDL.SEASON_ID and SW.WEEKNUMBER = ?)) " +
					  "and not exists (select 1 from temporarydeliverystop ws " +
            "            where ws.standarddeliveryline_id = sdl.standarddeliveryline_id and " +
            "                  ws.tempstoprentforweek = 'Y' and " +
            "                  ((ws.temporarystopstartweek <= ws.temporarystopendweek and " +
            "                   ? between ws.temporarystopstartweek and ws.temporarystopendweek) or " +
            "                  (ws.temporarystopstartweek > ws.temporarystopendweek and " +
            "                   (? > ws.temporarystopstartweek or ? < ws.temporarystopendweek)))) " +
            "and not exists (select 1 from temporarydeliverystop yws " +
            "            where yws.standarddeliveryline_id = sdl.standarddeliveryline_id and " +
            "                  yws.tempstoprentforyearweek = 'Y' and " +
            "                  ((? = yws.temporarystopstartyear and ? >= yws.tempstopstartweekforyear) or ? > yws.temporarystopstartyear) and " +
            "                  ((? = yws.temporarystopendyear and ? <= yws.tempstopendweekforyear) or ? < yws.temporarystopendyear))";
      // The date-range stop check is appended only when asked for, so the statement then has two
      // more placeholders. They must stay last, because they are bound as 17 and 18.
      if (checkAlsoForDate) {
        sqlStatement += "and not exists (select 1 from temporarydeliverystop ws " +
            "            where ws.standarddeliveryline_id = sdl.standarddeliveryline_id " +
            "              and ws.tempstoprentfordate = 'Y' " +
            "              and ws.startdate <= ? " +
            "              and ws.enddate >= ? ) ";
      }
			// Placeholders are bound strictly in the order they appear in the text. Week numbers
			// fill 7 to 10, the year-week pairs fill 11 to 16, and the date check fills 17 and 18.
			// Reordering any clause shifts every index after it.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finMethodID);
			stmt.setDate(5, date);
			stmt.setDate(6, date);
			// The same week is bound four times: for the season week and for the three week tests
			// in the first stop clause. For a stop from week 50 to week 3 (start greater than
			// end), week 52 and week 1 are stopped and week 10 is not.
			stmt.setInt(7, ABSDateUtils.getWeekNumber(date));
			stmt.setInt(8, ABSDateUtils.getWeekNumber(date));
			stmt.setInt(9, ABSDateUtils.getWeekNumber(date));
			stmt.setInt(10, ABSDateUtils.getWeekNumber(date));
			// A year-week stop applies only when the date lies on or after the start year and week
			// and on or before the end year and week.
			stmt.setInt(11, ABSDateUtils.getYearNumberOfWeek(date));
			stmt.setInt(12, ABSDateUtils.getWeekNumber(date));
			stmt.setInt(13, ABSDateUtils.getYearNumberOfWeek(date));
			stmt.setInt(14, ABSDateUtils.getYearNumberOfWeek(date));
			stmt.setInt(15, ABSDateUtils.getWeekNumber(date));
			stmt.setInt(16, ABSDateUtils.getYearNumberOfWeek(date));
      if (checkAlsoForDate) {
        stmt.setDate(17, date);
        stmt.setDate(18, date);
      }
			rs = stmt.executeQuery();
			// An aggregate with coalesce always yields exactly one row, so next() is not checked
			// here.
			rs.next();
			int fixedQty = rs.getInt(1);
			return fixedQty;
		}
		catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Returns false only when the matching customer product line has a season type with a season
	 * containing weekNo, and that season's charge-rent-in-inactive-season flag is 'Y'. Every other
	 * outcome, including a handled SQL error, yields true.
	 */
	public boolean isProductInActiveSeasonChargedWashings(java.sql.Date date, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int weekNo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			try {
				String sqlStatement = "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? " + 
															"and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and DATEACTIVE <= ? and DATEINACTIVE >= ? ";
				// A finishing method of 0 or less means any finishing method. Otherwise the query
				// is rewritten: substring(7) drops the leading "select " to insert the index hint,
				// and a sixth placeholder is appended.
				if (finishingMethodID > 0) {
					sqlStatement = "select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ " + sqlStatement.substring(7) + " and FINISHINGMETHOD_ID = ? ";
				}
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				stmt.setLong(3, sizeDefinitionID);
				stmt.setDate(4, date);
				stmt.setDate(5, date);
				if (finishingMethodID > 0) {
					stmt.setLong(6, finishingMethodID);
				}
				rs = stmt.executeQuery();
				// When no line exists for the exact size, the same statement is run again with the
				// special size ID as a fallback. Only the size binding differs; the others are
				// rebound unchanged.
				if (!rs.next()) {
					stmt.setLong(1, customerID);
					stmt.setLong(2, productID);
					stmt.setLong(3, getSpecialSizeID());
					stmt.setDate(4, date);
					stmt.setDate(5, date);
					if (finishingMethodID > 0) {
						stmt.setLong(6, finishingMethodID);
					}
					DbUtils.close(rs);
					rs = stmt.executeQuery();
					if (!rs.next()) {
						return true;
					}
				}
				// If several lines match, only the first row returned is used.
				long id = rs.getLong(1);
				sqlStatement = "select p.chargerentinactiveseason from PRODUCTLISTPERCUSTOMER p, seasontype t, season s, seasonweek w " + 
											 "where p.productlistpercustomer_id = ? " + 
												 "and p.seasontype_id = t.seasontype_id " + 
												 "and s.seasontype_id = t.seasontype_id " + 
												 "and w.season_id = s.season_id " + 
												 "and w.weeknumber = ? ";
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, id);
				stmt.setInt(2, weekNo);
				DbUtils.close(rs);
				rs = stmt.executeQuery();
				if (!rs.next()) {
					return true;
				}
				else {
					if (!"Y".equals(rs.getString(1))) {
						return true;
					}
					else {
						return false;
					}
				}
			}
			catch (SQLException sqle) {
				ExceptionHandlerServer.handle(sqle);
			}
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return true;
	}

	/**
	 * Adds qty to the minimum quantity of lines active on dt, but only for billing method 2 and
	 * only where the minimum quantity is already non-zero. A negative qty lowers it. Zero matching
	 * rows is not treated as an error.
	 */
	public void updateMinQtyInProductListPerCustomer(long customerID, long productID, long sizeID, long finishingID, int qty, java.sql.Date dt) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update productlistpercustomer " +
																			"  set minimumquantity = minimumquantity + ?, systemuser_id = ?, timestamp = ? " +
																			"  where customer_id = ? " +
																			"    and product_id = ? " +
																			"    and sizedefinition_id = ? " +
																			"    and finishingmethod_id = ? " +
																			"    and ? between dateactive and dateinactive " +
																			"    and minimumquantity != 0 " +
																			"    and billingmethod = 2 ");
			stmt.setInt(1, qty);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, customerID);
			stmt.setLong(5, productID);
			stmt.setLong(6, sizeID);
			stmt.setLong(7, finishingID);
			stmt.setDate(8, dt);
			stmt.executeUpdate();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Fills in display texts for a manual invoice. Each text prefers the customer's language and
	 * falls back to the plant language. The product group code and description prefer the
	 * customer-specific product group. Customer, product, size definition and finishing method
	 * must be non-null.
	 */
	public void loadAdditionalInfoForManualInvoice(ProductListPerCustomer plpc, long plantLanguageID) throws ServerArchipelException {
		String productGroupDescription = null;
		String fmDescr = null;
		String sdDescr = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		long customerLanguageID = plpc.getCustomer().getLanguage().getID();
		if (plpc.getProduct() != null) {
			// Makes sure a product group exists so that the setters below can be called on it.
			if (plpc.getProduct().getProductGroup() == null) {
				plpc.getProduct().setProductGroup(new ProductGroup());
			}
		}
		try {
			sqlStatement = "select PRODUCT.CODE, " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(customerLanguageID)) + ", " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT", String.valueOf(plantLanguageID)) + ",  " +
						 "PRODUCT.SHORTDESCRIPTION,  " +
						 "PRODUCT.RENTTURNOVERGROUP_ID, PRODUCT.WASHTURNOVERGROUP_ID,  " +
						 "PRODUCT.REPLACEMENTTURNOVERGROUP_ID, PRODUCT.SALESTURNOVERGROUP_ID,  " +
						 "PRODUCT.PRODUCTGROUP_ID, PRODUCTGROUP.CODE, " + getCFsDescriptionSubSelect("PRODUCTGROUP.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(customerLanguageID)) + ", " + getCFsDescriptionSubSelect("PRODUCTGROUP.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(plantLanguageID)) + ", " +
						 getCFsDescriptionSubSelect("?", "FINISHINGMETHOD", String.valueOf(customerLanguageID)) + ", " + getCFsDescriptionSubSelect("?", "FINISHINGMETHOD", String.valueOf(plantLanguageID)) + ", " + 
						 getCFsDescriptionSubSelect("?", "SIZEDEFINITION", String.valueOf(customerLanguageID)) + ", " + getCFsDescriptionSubSelect("?", "SIZEDEFINITION", String.valueOf(plantLanguageID)) + ",  " + 
						 "PRODUCT.PRODUCTGROUP_ID, PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID,  " +
						 "PRODUCTGROUPPERCUSTOMER.CUSTOMCODE, PRODUCTGROUPPERCUSTOMER.CUSTOMDESCRITPION  " +
						 "from PRODUCTGROUP, " +
						 "PRODUCT  left join PRODUCTGROUPPERCUSTOMER on PRODUCTGROUPPERCUSTOMER.CUSTOMER_ID = ? " +
																											"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and PRODUCTGROUPPERCUSTOMER.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID " +
						 " where PRODUCT.PRODUCT_ID = ? AND " +
						 " PRODUCTGROUP.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID ";
			stmt = con.prepareStatement(sqlStatement);
			// The "?" passed to the description subselects become placeholders 1 to 4, ahead of
			// the customer and product IDs, in the order the subselects appear.
			stmt.setLong(1, plpc.getFinishingMethod().getID());
			stmt.setLong(2, plpc.getFinishingMethod().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setLong(4, plpc.getSizeDefinition().getID());
			stmt.setLong(5, plpc.getCustomer().getID());
			stmt.setLong(6, plpc.getProduct().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// only read to check for a matching customer-specific product group
				rs.getLong(18);
				// A null here means the left join found no customer-specific group. Then the code
				// and description stay unset and are filled from the general product group below.
				if (!rs.wasNull()) {
					plpc.getProduct().getProductGroup().setCode(rs.getString(19));
					productGroupDescription = rs.getString(20);
				}
				// Existing custom code and description are kept. Only blank values are filled in,
				// first from the customer language and then from the plant language.
				if (plpc.getCustomCode() == null || "".equals(plpc.getCustomCode().trim())) {
					plpc.setCustomCode(rs.getString(1));
				}
				if (plpc.getCustomDescription() == null || "".equals(plpc.getCustomDescription().trim())) {
					plpc.setCustomDescription(rs.getString(2));
				}
				if (plpc.getCustomDescription() == null || "".equals(plpc.getCustomDescription().trim())) {
					plpc.setCustomDescription(rs.getString(3));
				}
				// Uses a single space when neither language has a description, so the value is
				// never left empty. This check does not trim.
				if (plpc.getCustomDescription() == null || "".equals(plpc.getCustomDescription())) {
					plpc.setCustomDescription(" ");
				}
				plpc.getProduct().setShortDescription(rs.getString(4));
				if (plpc.getProduct().getProductGroup().getCode() == null || "".equals(plpc.getProduct().getProductGroup().getCode().trim())) {
					plpc.getProduct().getProductGroup().setCode(rs.getString(10));
				}
				if (productGroupDescription == null || "".equals(productGroupDescription.trim())) {
					productGroupDescription = rs.getString(11);
				}
				if (productGroupDescription == null || "".equals(productGroupDescription.trim())) {
					productGroupDescription = rs.getString(12);
				}
				fmDescr = rs.getString(13);
				if (fmDescr == null || "".equals(fmDescr.trim())) {
					fmDescr = rs.getString(14);
				}
				sdDescr = rs.getString(15);
				if (sdDescr == null || "".equals(sdDescr.trim())) {
					sdDescr = rs.getString(16);
				}
				plpc.getProduct().getProductGroup().setID(rs.getLong(17));
				rs.close();
				stmt.close();
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		// These run even when no row or an error occurred, and then add descriptions holding null.
		plpc.getProduct().getProductGroup().addDescription(new DescriptionObject(' ', null, productGroupDescription));
		plpc.getSizeDefinition().addDescription(new DescriptionObject(' ', null, sdDescr));
		plpc.getFinishingMethod().addDescription(new DescriptionObject(' ', null, fmDescr));
	}

	public ProductListPerCustomer getFirstActiveProductListPerCustomer(long customerID, long productID, int billingMethod, long sizeDefinitonID, long fmID) throws ServerArchipelException {
		return getFirstActiveProductListPerCustomer(customerID, productID, billingMethod, sizeDefinitonID, fmID, null);
	}

	/**
	 * The invoiceDate argument is not passed on; null is used instead.
	 */
	public ProductListPerCustomer getFirstActiveProductListPerCustomer(long customerID, long productID, int billingMethod, long sizeDefinitonID, long fmID, Date invoiceDate) throws ServerArchipelException {
		return getFirstActiveProductListPerCustomer(customerID, productID, billingMethod, sizeDefinitonID, fmID, null, false);
	}

}
