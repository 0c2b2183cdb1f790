/*
 * Persists general budget protection prices, each one a price for a general price list, product
 * and size from a start date, and reads the prices that apply to a customer. create, store and
 * loadInfo use the base class's SQL strings and share bind and readDataIntoObject, whose
 * twelve-column order must match TABLE_FIELDS. priceAlreadyExists checks whether the same list,
 * product, size, start date and price component is already present. getCollectionExtended
 * separates the customer condition, which picks price lists through PRICELISTPERCUSTOMER, from the
 * remaining criteria.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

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
public class PDGeneralBgProtectionPrice extends PersistenceDelegate<GeneralBgProtectionPrice> {

	public PDGeneralBgProtectionPrice() {
		TABLE_FIELDS = "GENERALBGPROTECTIONPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICECOMPONENT, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from GENERALBGPROTECTIONPRICE where GENERALBGPROTECTIONPRICE_ID = ?";
		CREATE = "insert into GENERALBGPROTECTIONPRICE (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		STORE = "update GENERALBGPROTECTIONPRICE set GENERALPRICELIST_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, PRICECOMPONENT = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALBGPROTECTIONPRICE_ID = ?";
		REMOVE = "delete from GENERALBGPROTECTIONPRICE where GENERALBGPROTECTIONPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALBGPROTECTIONPRICE where GENERALBGPROTECTIONPRICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, GeneralBgProtectionPrice obj, long sysUserID) throws Exception {
		// The id fills parameter 1 and bind fills 2 to 12.
		long id = getTableNextID(Transaction.getConnection(), "GENERALBGPROTECTIONPRICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GeneralBgProtectionPrice obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 11 and returns 12 for the id in the where clause; when no row
		// is updated, an SQLException with vendor code 1403 is raised.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, GeneralBgProtectionPrice obj, long sysUserID, int idx) throws SQLException {
		// Each missing reference is written as a NUMERIC null, which readDataIntoObject turns back
		// into a null reference.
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
		stmt.setInt(idx++, obj.getPriceComponent());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		// The creation user and timestamp are written from the object on every store, while
		// SYSTEMUSER_ID and TIMESTAMP come from the caller and the clock.
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralBgProtectionPrice obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, GeneralBgProtectionPrice obj, int idx) throws SQLException {
		// wasNull after each getLong tells an SQL NULL apart from id 0, since getLong returns 0
		// for both; the referenced objects get only their ids.
		long generalPriceListID = rs.getLong(idx++);
		obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
		long productID = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		obj.setPriceComponent(rs.getInt(idx++));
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
	 * Reads one full row whose first column is GENERALBGPROTECTIONPRICE_ID.
	 */
	private GeneralBgProtectionPrice readRow(ResultSet rs) throws SQLException {
		GeneralBgProtectionPrice obj = new GeneralBgProtectionPrice(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * True when the general price list already has a price for the product and size from the same start date.
	 */
	public boolean priceAlreadyExists(GeneralBgProtectionPrice price) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select 1 from GENERALBGPROTECTIONPRICE where GENERALPRICELIST_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and STARTDATE = ? and PRICECOMPONENT = ?");
			// All three references must be set, since their ids are read directly. The price
			// component is also part of the match, so the same list, product, size and date with a
			// different component does not count as a duplicate.
			stmt.setLong(1, price.getGeneralPriceList().getID());
			stmt.setLong(2, price.getProduct().getID());
			stmt.setLong(3, price.getSizeDefinition().getID());
			stmt.setDate(4, price.getStartDate());
			stmt.setInt(5, price.getPriceComponent());
			rs = stmt.executeQuery();
			// Any row means a match; the row's content is not read.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * The budget protection prices of the general price lists the customer (condition
	 * CUSTOMER_ID) uses for budget protection (price type 9), narrowed by the other conditions
	 * (PRODUCT_ID, SIZEDEFINITION_ID ...), each with its product and size loaded.
	 */
	public List<GeneralBgProtectionPrice> getCollectionExtended(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<GeneralBgProtectionPrice> result = new ArrayList<>();
		try {
			SelectionCriteria.ConditionObject customer = sc.getConditionForField("CUSTOMER_ID");
			// Without a CUSTOMER_ID condition, the subquery is bound to -1 instead, so only the
			// price lists of a customer with that id would match.
			long customerID = customer == null ? -1 : ((Number) customer.getValue()).longValue();
			SelectionCriteria rest = new SelectionCriteria();
			// The other conditions are copied into new criteria so that getSQLWhere and
			// doBindVariables leave out the customer, which is bound separately in the subquery.
			for (int i = 0; i < sc.getNoConditions(); i++) {
				if (!"CUSTOMER_ID".equals(sc.getField(i))) {
					rest.addCondition(sc.getField(i), sc.getRelOperator(i), sc.getValue(i), 9);
				}
			}
			String sqlWhere = getSQLWhere(rest);
			stmt = con.prepareStatement("select " + getTableFields("GBP") + " from GENERALBGPROTECTIONPRICE GBP "
					+ " where GBP.GENERALPRICELIST_ID in (select PLC.GENERALPRICELIST_ID from PRICELISTPERCUSTOMER PLC "
					+ " where PLC.CUSTOMER_ID = ? and PLC.PRICETYPE = 9)"
					+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by GBP.STARTDATE desc");
			// The customer fills parameter 1 in the subquery, so the other conditions bind from
			// parameter 2.
			stmt.setLong(1, customerID);
			if (sqlWhere != null) {
				doBindVariables(2, stmt, rest);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				GeneralBgProtectionPrice price = readRow(rs);
				// Each row triggers two further loads, one for its product and one for its size,
				// which readRow created with their ids only.
				genericLoadInfo(price.getProduct());
				genericLoadInfo(price.getSizeDefinition());
				result.add(price);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
