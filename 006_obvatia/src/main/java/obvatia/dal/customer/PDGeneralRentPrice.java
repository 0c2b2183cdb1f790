package obvatia.dal.customer;

import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralRentPrice extends PersistenceDelegate<GeneralRentPrice> {

	public PDGeneralRentPrice() {
		TABLE_FIELDS = "GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CHANGESPERWEEK, TYPEOFRENT, INVOICEFREQUENCYNUMBER, SIZEBILLINGGROUP_ID, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from GENERALRENTPRICE where GENERALRENTPRICE_ID = ?";
		CREATE = "insert into GENERALRENTPRICE (" + TABLE_FIELDS + ") values (" + getParams(16) + ")";
		STORE = "update GENERALRENTPRICE set GENERALPRICELIST_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, CHANGESPERWEEK = ?, TYPEOFRENT = ?, INVOICEFREQUENCYNUMBER = ?, SIZEBILLINGGROUP_ID = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALRENTPRICE_ID = ?";
		REMOVE = "delete from GENERALRENTPRICE where GENERALRENTPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALRENTPRICE where GENERALRENTPRICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, GeneralRentPrice obj, long sysUserID) throws Exception {
		// The key is set on obj before it is bound, so obj carries its ID once the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "GENERALRENTPRICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GeneralRentPrice obj, long sysUserID) throws Exception {
		// Fifteen values fill placeholders 1 to 15 and the key takes 16; if no row has it, an
		// SQLException with vendor code 1403 follows.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, GeneralRentPrice obj, long sysUserID, int idx) throws SQLException {
		if (obj.getGeneralPriceList() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getGeneralPriceList().getID());
		}
		if (obj.getProduct() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProduct().getID());
		}
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSizeDefinition().getID());
		}
		if (obj.getFinishingMethod() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getFinishingMethod().getID());
		}
		// Changes per week, rent type and invoice frequency are ints; a NULL in any of them reads
		// back as 0.
		stmt.setInt(idx++, obj.getChangesPerWeek());
		stmt.setInt(idx++, obj.getTypeOfRent());
		stmt.setInt(idx++, obj.getInvoiceFrequencyNumber());
		// The size billing group sits between the int columns and PRICE, so its NULL-or-ID branch
		// must still advance idx by exactly one.
		if (obj.getSizeBillingGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSizeBillingGroup().getID());
		}
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP always takes the clock at bind time, overwriting whatever the object held.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralRentPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 held the key used in the where clause, so readDataIntoObject starts at 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, GeneralRentPrice obj, int idx) throws SQLException {
		long generalPriceListID = rs.getLong(idx++);
		obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
		long productID = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long finishingMethodID = rs.getLong(idx++);
		obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
		obj.setChangesPerWeek(rs.getInt(idx++));
		obj.setTypeOfRent(rs.getInt(idx++));
		obj.setInvoiceFrequencyNumber(rs.getInt(idx++));
		// As with the other links, a NULL column becomes a null reference and any value becomes a
		// SizeBillingGroup that carries only the ID.
		long sizeBillingGroupID = rs.getLong(idx++);
		obj.setSizeBillingGroup(rs.wasNull() ? null : new SizeBillingGroup(sizeBillingGroupID));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setCreationUserID(rs.getLong(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setRatificationStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Fifteen columns read from 2 give 17.
		return idx;
	}

	/**
	 * Reads one full row whose first column is GENERALRENTPRICE_ID.
	 */
	private GeneralRentPrice readRow(ResultSet rs) throws SQLException {
		// Correct only when the select list is TABLE_FIELDS, as in both queries below.
		GeneralRentPrice obj = new GeneralRentPrice(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The prices of the general price list for the product, size and finishing method of the customer product line, newest first.
	 */
	public List<GeneralRentPrice> getGeneralRentPriceList(GeneralPriceList priceList, ProductListPerCustomer plpc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<GeneralRentPrice> result = new ArrayList<>();
		try {
			// Equality tests never match NULL, so rows with no size definition or finishing method
			// are not returned.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? order by STARTDATE desc");
			stmt.setLong(1, priceList.getID());
			// A product line without a product, size or finishing method throws a
			// NullPointerException here, which the catch passes to ExceptionHandlerServer.handle.
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			// If the handler returns, the caller gets the rows read before the failure, possibly
			// none.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The prices the same general price list sets for the other sizes of the product from the same start date, shown next to the given price.
	 */
	public ArrayList<GeneralRentPrice> getSizeSpecialRentPricesForToolTip(GeneralRentPrice price) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<GeneralRentPrice> result = new ArrayList<>();
		try {
			// The <> test drops the price's own size and also any row whose size is NULL; rows are
			// ordered by size definition ID.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from GENERALRENTPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and STARTDATE = ? and SIZEDEFINITION_ID <> ? and FINISHINGMETHOD_ID = ? order by SIZEDEFINITION_ID");
			stmt.setLong(1, price.getGeneralPriceList().getID());
			stmt.setLong(2, price.getProduct().getID());
			// The start date must match exactly, so prices for other sizes that start on another
			// day are left out.
			stmt.setDate(3, price.getStartDate());
			stmt.setLong(4, price.getSizeDefinition().getID());
			stmt.setLong(5, price.getFinishingMethod().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
