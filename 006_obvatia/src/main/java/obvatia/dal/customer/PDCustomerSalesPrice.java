/*
 * Maps customer sales prices to and from CUSTOMERSALESPRICE for the generic PersistenceDelegate
 * machinery, which runs the SQL strings set in the constructor. Both write paths share bind, so
 * the column order in TABLE_FIELDS, STORE and bind must stay the same, and readDataIntoObject
 * mirrors it when reading. A separate query checks whether a matching price already exists for
 * customer, product, size, start date, volume and billing group.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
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

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerSalesPrice extends PersistenceDelegate<CustomerSalesPrice> {

	public PDCustomerSalesPrice() {
		TABLE_FIELDS = "CUSTOMERSALESPRICE_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SIZEBILLINGGROUP_ID, VOLUMEPRICE, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERSALESPRICE where CUSTOMERSALESPRICE_ID = ?";
		// getParams(13) must equal the 13 columns of TABLE_FIELDS, so adding a column means
		// changing the count, STORE, bind and readDataIntoObject together.
		CREATE = "insert into CUSTOMERSALESPRICE (" + TABLE_FIELDS + ") values (" + getParams(13) + ")";
		STORE = "update CUSTOMERSALESPRICE set CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SIZEBILLINGGROUP_ID = ?, VOLUMEPRICE = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERSALESPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERSALESPRICE where CUSTOMERSALESPRICE_ID = ?";
		// The for update keeps the selected row locked until the surrounding transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSALESPRICE where CUSTOMERSALESPRICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerSalesPrice obj, long sysUserID) throws Exception {
		// The new ID is set on the object and bound first because CUSTOMERSALESPRICE_ID leads
		// TABLE_FIELDS, so bind then fills placeholders 2 to 13.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERSALESPRICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerSalesPrice obj, long sysUserID) throws Exception {
		// Here bind fills placeholders 1 to 12 and returns 13, which is the where-clause ID
		// placeholder of STORE.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that matches no row raises an SQLException instead of passing silently, so an
		// unknown or deleted ID is reported.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the 12 non-ID columns from idx on and returns the next free index. A null product,
	 * size definition or billing group becomes SQL NULL, and the last two columns always take the
	 * caller's sysUserID and the current time rather than the object's fields.
	 */
	private int bind(PreparedStatement stmt, CustomerSalesPrice obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, obj.getCustomerID());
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
		if (obj.getSizeBillingGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSizeBillingGroup().getID());
		}
		stmt.setInt(idx++, obj.getVolume());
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
	public void loadInfo(PreparedStatement stmt, CustomerSalesPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Reading starts at column 2 because column 1 of LOAD is the ID that the object
			// already holds.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerSalesPrice obj, int idx) throws SQLException {
		obj.setCustomerID(rs.getLong(idx++));
		long productID = rs.getLong(idx++);
		// getLong returns 0 for NULL, so wasNull decides: a NULL PRODUCT_ID gives a null product,
		// not a Product with ID 0.
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long sizeBillingGroupID = rs.getLong(idx++);
		obj.setSizeBillingGroup(rs.wasNull() ? null : new SizeBillingGroup(sizeBillingGroupID));
		obj.setVolume(rs.getInt(idx++));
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
	 * True when the customer already has a sales price for the product, size, start date and
	 * volume (and size billing group, when given).
	 */
	public boolean existsCustomerSalesPrice(long customerID, long productID, long sizeDefinitionID, Date startDate, int volume,
			SizeBillingGroup sizeBillingGroup) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// nvl makes a NULL volume compare as 0 and a NULL billing group compare as -1.
			stmt = con.prepareStatement("select 1 from CUSTOMERSALESPRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
					+ " and STARTDATE = ? and nvl(VOLUMEPRICE, 0) = ? and nvl(SIZEBILLINGGROUP_ID, -1) = ?");
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeDefinitionID);
			stmt.setDate(idx++, startDate);
			stmt.setInt(idx++, volume);
			// A null group is bound as -1, so it matches only rows whose SIZEBILLINGGROUP_ID is
			// NULL; with group 7, only rows holding 7 match.
			stmt.setLong(idx, sizeBillingGroup == null ? -1 : sizeBillingGroup.getID());
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			// If the handler returns instead of throwing, the method falls through to false.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
