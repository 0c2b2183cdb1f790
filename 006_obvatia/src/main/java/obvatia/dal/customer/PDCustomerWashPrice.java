/*
 * Maps customer wash prices to and from CUSTOMERWASHPRICE for the generic PersistenceDelegate
 * machinery, with create, store, bind and readDataIntoObject all following the column order of
 * TABLE_FIELDS. It also works out which wash price types apply to a customer product line today.
 * getApplicableWashPriceTypes first collects the line's own started price types and falls back to
 * general price list types only when there are none. The two public checks test that list for one
 * type or for type 2 alone.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerWashPrice extends PersistenceDelegate<CustomerWashPrice> {

	public PDCustomerWashPrice() {
		TABLE_FIELDS = "CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ?";
		// Ten placeholders for the ten TABLE_FIELDS columns; create binds the ID at 1 and bind
		// fills 2 to 10.
		CREATE = "insert into CUSTOMERWASHPRICE (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		STORE = "update CUSTOMERWASHPRICE set PRODUCTLISTPERCUSTOMER_ID = ?, PRICETYPE = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERWASHPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerWashPrice obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERWASHPRICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerWashPrice obj, long sysUserID) throws Exception {
		// bind returns 10 here, the index of the where-clause ID, and an update that touches no
		// row raises an SQLException.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the nine non-ID columns; a null product line becomes SQL NULL, and the last two
	 * columns always get sysUserID and the current time.
	 */
	private int bind(PreparedStatement stmt, CustomerWashPrice obj, long sysUserID, int idx) throws SQLException {
		if (obj.getProductListPerCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		}
		stmt.setInt(idx++, obj.getPriceType());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerWashPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerWashPrice obj, int idx) throws SQLException {
		long productListPerCustomerID = rs.getLong(idx++);
		// getLong yields 0 for NULL, so wasNull gives a null product line rather than one with ID
		// 0.
		obj.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
		obj.setPriceType(rs.getInt(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setCreationUserID(rs.getLong(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setRatificationStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Copies all wash prices of one customer product line to another.
	 */
	public void copyCustomerWashPrice(long fromPlpcID, long toPlpcID) throws ServerArchipelException {
		// PRICETYPE is among the copied columns, so each copied row keeps its type.
		PricePDSupport.copyRows("CUSTOMERWASHPRICE", "PRODUCTLISTPERCUSTOMER_ID", "PRICE, STARTDATE, PRICETYPE", fromPlpcID, toPlpcID);
	}

	/**
	 * The price types of the wash prices that apply to the customer product line today: its own
	 * customer wash prices (per type the latest one started), or when it has none, the wash
	 * prices of the product, size and finishing method in the general price lists the customer
	 * uses today.
	 */
	private List<Integer> getApplicableWashPriceTypes(long plpcID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Integer> types = new ArrayList<>();
		// today comes from the server clock and is bound for every date below, so both queries
		// compare against the same day.
		Date today = new Date(System.currentTimeMillis());
		try {
			// distinct lists each type once, even when several prices of that type have started.
			stmt = con.prepareStatement("select distinct PRICETYPE from CUSTOMERWASHPRICE where PRODUCTLISTPERCUSTOMER_ID = ? and STARTDATE <= ?");
			stmt.setLong(1, plpcID);
			stmt.setDate(2, today);
			rs = stmt.executeQuery();
			while (rs.next()) {
				types.add(rs.getInt(1));
			}
			// The first pair is closed before stmt and rs are reassigned so that the first
			// statement is not left open; finally closes whichever pair is current.
			DbUtils.close(rs, stmt);
			if (types.isEmpty()) {
				// The fallback joins the customer's price list links with PRICETYPE 1 that are
				// active today (both bounds inclusive) to the general wash prices for the same
				// product, size and finishing method that have already started.
				stmt = con.prepareStatement("select distinct GWP.PRICETYPE from GENERALWASHPRICE GWP "
						+ " join PRICELISTPERCUSTOMER PLC on PLC.GENERALPRICELIST_ID = GWP.GENERALPRICELIST_ID "
						+ " join PRODUCTLISTPERCUSTOMER PLPC on PLPC.CUSTOMER_ID = PLC.CUSTOMER_ID "
						+ " where PLPC.PRODUCTLISTPERCUSTOMER_ID = ? and PLC.PRICETYPE = 1 "
						+ " and PLC.DATEACTIVE <= ? and PLC.DATEINACTIVE >= ? "
						+ " and GWP.PRODUCT_ID = ? and GWP.SIZEDEFINITION_ID = ? and GWP.FINISHINGMETHOD_ID = ? and GWP.STARTDATE <= ?");
				int idx = 1;
				stmt.setLong(idx++, plpcID);
				stmt.setDate(idx++, today);
				stmt.setDate(idx++, today);
				stmt.setLong(idx++, productID);
				stmt.setLong(idx++, sizeID);
				stmt.setLong(idx++, finishingMethodID);
				stmt.setDate(idx, today);
				rs = stmt.executeQuery();
				while (rs.next()) {
					types.add(rs.getInt(1));
				}
			}
		} catch (Exception e) {
			// If the handler returns, the types gathered so far are returned, possibly none.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return types;
	}

	/**
	 * True when a wash price of the given type applies to the customer product line.
	 */
	public boolean isWashPriceType(long plpcID, int priceType, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		// contains boxes priceType, and Integer equality compares values, so the match is exact.
		return getApplicableWashPriceTypes(plpcID, productID, sizeID, finishingMethodID).contains(priceType);
	}

	/**
	 * True when wash prices apply to the customer product line and all of them are prices for
	 * charged-on-garment washes (price type 2).
	 */
	public boolean isOnlyCOGWashPrice(long plpcID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		List<Integer> types = getApplicableWashPriceTypes(plpcID, productID, sizeID, finishingMethodID);
		// An empty list gives false rather than the vacuous true of allMatch: [2] gives true,
		// while [1, 2] and [] give false.
		return !types.isEmpty() && types.stream().allMatch(t -> t == 2);
	}
}
