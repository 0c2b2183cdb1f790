/*
 * Reads and writes touch screen pages (TOUCHSCREENPAGE) and lists them with their buttons. The
 * constructor sets the column list and the statements that the base class prepares for create,
 * store and loadInfo. readDataIntoObject maps a row in that column order, and every query here
 * that returns pages uses it. getPagesAndTSB loads the matching pages by page number, then queries
 * each page's buttons and splices them in right after their page. Callers get back one flat list
 * of pages, each followed by its buttons.
 */
package obvatia.dal.pwb;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.TouchScreenButton;
import obvatia.bl.pwb.TouchScreenPage;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Pages of touch screen buttons per application (and customer) for entering products.
 */
@Repository
public class PDTouchScreenPage extends PersistenceDelegate<TouchScreenPage> {

	/** The application of the bag tag soil count pages. */
	public static final int BAGTAG_SOILCOUNT = 5;

	/**
	 * TABLE_FIELDS order is both create's bind order and readDataIntoObject's read order. STORE
	 * sets the same columns without the ID, which it binds last for its where clause.
	 */
	public PDTouchScreenPage() {
		TABLE_FIELDS = "TOUCHSCREENPAGE_ID, APPLICATION_ID, PAGENUMBER, DESCRIPTION, CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into TOUCHSCREENPAGE (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		LOAD = "select " + TABLE_FIELDS + " from TOUCHSCREENPAGE where TOUCHSCREENPAGE_ID = ?";
		STORE = "update TOUCHSCREENPAGE set APPLICATION_ID = ?, PAGENUMBER = ?, DESCRIPTION = ?, CUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TOUCHSCREENPAGE_ID = ?";
		REMOVE = "delete from TOUCHSCREENPAGE where TOUCHSCREENPAGE_ID = ?";
		TABLENAME = "TOUCHSCREENPAGE";
	}

	@Override
	public long create(PreparedStatement stmt, TouchScreenPage obj, long sysUserID) throws Exception {
		// The next ID is taken before binding, so it fills the first placeholder and stays on the
		// object; the caller also gets it back as the return value.
		obj.setID(getTableNextID(Transaction.getConnection(), "TOUCHSCREENPAGE"));
		BillingSql.bind(stmt, obj.getID(), obj.getApplication(), obj.getPageNumber(), obj.getDescription(), obj.getCustomerID(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, TouchScreenPage obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getApplication(), obj.getPageNumber(), obj.getDescription(), obj.getCustomerID(), sysUserID, PDRowSupport.now(), obj.getID());
		// An update of no row means no page has this ID. That case is raised as an SQLException
		// with vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TouchScreenPage obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, TouchScreenPage obj, int idx) throws SQLException {
		// Reads seven columns starting at idx and returns the index after them, so a call starting
		// at 1 returns 8.
		obj.setID(rs.getLong(idx++));
		obj.setApplication(rs.getInt(idx++));
		obj.setPageNumber(rs.getInt(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setCustomerID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	public int getMaxPageNumber(int application) throws ServerArchipelException {
		return (int) BillingSql.longValue("select max(PAGENUMBER) from TOUCHSCREENPAGE where APPLICATION_ID = ?", application);
	}

	public boolean existsTouchScreenPageForApplication(int application) throws ServerArchipelException {
		return BillingSql.exists("select 1 from TOUCHSCREENPAGE where APPLICATION_ID = ?", application);
	}

	/**
	 * The pages of the customer (or general pages) the criteria select, each followed by its
	 * buttons' product, size and finishing method (TOUCHSCREENBUTTON), leaving out sales products
	 * when excludeSales; with allProductsSetting the buttons of all products, else only of the
	 * customer's products; mode is the application.
	 */
	public ArrayList<Object> getPagesAndTSB(SelectionCriteria sc, long customerID, boolean excludeSales, boolean allProductsSetting, int mode) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		ArrayList<Object> result = new ArrayList<>();
		Connection con = Transaction.getConnection();
		try (PreparedStatement stmt = con.prepareStatement("select " + TABLE_FIELDS + " from TOUCHSCREENPAGE where APPLICATION_ID = ? and (CUSTOMER_ID = ? or CUSTOMER_ID is null)"
				+ (where == null ? "" : " and " + where) + " order by PAGENUMBER")) {
			// Pages without a customer are general pages and match any customer, next to the
			// customer's own pages. Criteria values are bound from placeholder 3 on.
			stmt.setInt(1, mode);
			stmt.setLong(2, customerID);
			if (where != null)
				doBindVariables(3, stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					TouchScreenPage page = new TouchScreenPage();
					readDataIntoObject(rs, page, 1);
					result.add(page);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		// Walks the pages from last to first, so inserting buttons after a page never shifts the
		// pages still to be visited. Example: with [A, B], at i = 1 b1 goes to index 2, giving [A,
		// B, b1]; at i = 0 a1 and a2 go to index 1, giving [A, a1, a2, B, b1].
		for (int i = result.size() - 1; i >= 0; i--) {
			TouchScreenPage page = (TouchScreenPage) result.get(i);
			// PRODUCT is inner joined to test the sales flag, so a button whose product row is
			// missing is dropped. Buttons come back in POSITION order.
			List<TouchScreenButton> buttons = BillingSql.list("select TSB.TOUCHSCREENBUTTON_ID, TSB.PRODUCT_ID, TSB.SIZEDEFINITION_ID, TSB.FINISHINGMETHOD_ID"
					+ " from TOUCHSCREENBUTTON TSB join PRODUCT P on P.PRODUCT_ID = TSB.PRODUCT_ID where TSB.TOUCHSCREENPAGE_ID = ?"
					+ (excludeSales ? " and P.SALES = 'N'" : "")
					+ (allProductsSetting ? "" : " and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = TSB.PRODUCT_ID)")
					+ " order by TSB.POSITION", rs -> {
						TouchScreenButton button = new TouchScreenButton(rs.getLong(1));
						button.setProduct(new Product(rs.getLong(2)));
						button.setSizeDefinition(PDRowSupport.ref(rs, 3, SizeDefinition::new));
						button.setFinishingMethod(PDRowSupport.ref(rs, 4, FinishingMethod::new));
						return button;
					}, allProductsSetting ? new Object[] { page.getID() } : new Object[] { page.getID(), customerID });
			result.addAll(i + 1, buttons);
		}
		return result;
	}

	/** The pages used for bag tag soil counts of the customer (of the distribution point when given). */
	public ArrayList<TouchScreenPage> getAllForBagTagSoilCount(long customerID, long distributionPointID) throws ServerArchipelException {
		// A distribution point ID of zero or less turns that filter off. Otherwise pages without a
		// distribution point still match along with that point's own pages, which is why the ID is
		// bound twice.
		return BillingSql.list("select " + TABLE_FIELDS + " from TOUCHSCREENPAGE where APPLICATION_ID = ? and (CUSTOMER_ID = ? or CUSTOMER_ID is null)"
				+ " and (? <= 0 or DISTRIBUTIONPOINT_ID is null or DISTRIBUTIONPOINT_ID = ?) order by PAGENUMBER", rs -> {
					TouchScreenPage page = new TouchScreenPage();
					readDataIntoObject(rs, page, 1);
					return page;
				}, BAGTAG_SOILCOUNT, customerID, distributionPointID, distributionPointID);
	}
}
