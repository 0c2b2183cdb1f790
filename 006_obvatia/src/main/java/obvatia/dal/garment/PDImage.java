/*
 * Stores and loads IMAGE rows, each holding image bytes, their size and a code, through the
 * inherited create, store and loadInfo statements built in the constructor; loadInfo fills the
 * object through readDataIntoObject in the column order of TABLE_FIELDS. A single lookup finds an
 * image's code through the product that references it.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.Image;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDImage extends PersistenceDelegate<Image> {

	public PDImage() {
		// The order of these six columns fixes the binding in create and the reads in
		// readDataIntoObject.
		TABLE_FIELDS = "IMAGE_ID, IMAGE, IMAGESIZE, CODE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into IMAGE (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from IMAGE where IMAGE_ID = ?";
		STORE = "update IMAGE set IMAGE = ?, IMAGESIZE = ?, CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where IMAGE_ID = ?";
		REMOVE = "delete from IMAGE where IMAGE_ID = ?";
		TABLENAME = "IMAGE";
	}

	@Override
	public long create(PreparedStatement stmt, Image obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "IMAGE"));
		// The new ID is set on the object before binding and also returned.
		BillingSql.bind(stmt, obj.getID(), obj.getInternalImageData(), obj.getInternalImageSize(), obj.getCode(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Image obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getInternalImageData(), obj.getInternalImageSize(), obj.getCode(), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that touches no row means the image ID no longer exists and is raised as an
		// SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Image obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Image obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// The image is read whole into a byte array.
		obj.setInternalImageData(rs.getBytes(idx++));
		obj.setInternalImageSize(rs.getInt(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Starting at 1, six columns are read and 7 is returned.
		return idx;
	}

	/** The code of the image of the product with the code, or null. */
	public String getImageCodeForProduct(String productCode) throws ServerArchipelException {
		// The image is found through the IMAGE_ID held on the product row, matched by product
		// code.
		return BillingSql.stringValue("select I.CODE from IMAGE I join PRODUCT P on P.IMAGE_ID = I.IMAGE_ID where P.CODE = ?", productCode);
	}
}
