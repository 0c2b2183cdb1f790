package obvatia.dal.customer;

import obvatia.bl.customer.GeneralEmblemPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDGeneralEmblemPrice extends PersistenceDelegate<GeneralEmblemPrice> {

	public PDGeneralEmblemPrice() {
		TABLE_FIELDS = "GENERALEMBLEMPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from GENERALEMBLEMPRICE where GENERALEMBLEMPRICE_ID = ?";
		CREATE = "insert into GENERALEMBLEMPRICE (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		STORE = "update GENERALEMBLEMPRICE set GENERALPRICELIST_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GENERALEMBLEMPRICE_ID = ?";
		REMOVE = "delete from GENERALEMBLEMPRICE where GENERALEMBLEMPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from GENERALEMBLEMPRICE where GENERALEMBLEMPRICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, GeneralEmblemPrice obj, long sysUserID) throws Exception {
		// The new key is put on the object and bound at index 1, and bind then starts at 2,
		// matching the column order of CREATE.
		long id = getTableNextID(Transaction.getConnection(), "GENERALEMBLEMPRICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GeneralEmblemPrice obj, long sysUserID) throws Exception {
		// bind covers the ten set columns and returns 11, the index of the where-clause key. If no
		// row has that key, the update counts zero and an SQLException with vendor code 1403 is
		// thrown.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, GeneralEmblemPrice obj, long sysUserID, int idx) throws SQLException {
		// A missing link is bound as SQL NULL of type NUMERIC rather than as an ID.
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
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		// Creation user and timestamp are copied from the object, so an update keeps them as
		// loaded; only the last pair is stamped from sysUserID and the clock.
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GeneralEmblemPrice obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, GeneralEmblemPrice obj, int idx) throws SQLException {
		// getLong gives 0 for NULL, so wasNull decides between a null link and an object made from
		// the ID alone.
		long generalPriceListID = rs.getLong(idx++);
		obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
		long productID = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setCreationUserID(rs.getLong(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setRatificationStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
