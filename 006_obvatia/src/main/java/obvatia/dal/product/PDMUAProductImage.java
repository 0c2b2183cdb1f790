/*
 * Reads and writes the one picture row per product in MUAPRODUCTIMAGE. The row is keyed by the
 * product's own ID rather than a newly drawn one. The constructor sets the inherited CREATE, LOAD,
 * STORE and REMOVE strings, whose placeholders create, store and loadInfo fill; readDataIntoObject
 * maps a row back in TABLE_FIELDS order. loadDetails and getImage fetch only the image bytes and
 * size, the first into the persistent object and the second into an InternalImage.
 */
package obvatia.dal.product;

import obvatia.bl.product.MUAProductImage;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The picture of a product shown in the uniform assistant (one per PRODUCT_ID).
 */
@Repository
public class PDMUAProductImage extends PersistenceDelegate<MUAProductImage> {

	public PDMUAProductImage() {
		TABLE_FIELDS = "PRODUCT_ID, IMAGEDATA, IMAGESIZE, SYSTEMUSER_ID, TIMESTAMP";
		// getParams(5) matches the five TABLE_FIELDS columns, and the values bound in create must
		// follow the same order.
		CREATE = "insert into MUAPRODUCTIMAGE (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from MUAPRODUCTIMAGE where PRODUCT_ID = ?";
		STORE = "update MUAPRODUCTIMAGE set IMAGEDATA = ?, IMAGESIZE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?";
		REMOVE = "delete from MUAPRODUCTIMAGE where PRODUCT_ID = ?";
		TABLENAME = "MUAPRODUCTIMAGE";
	}

	@Override
	public long create(PreparedStatement stmt, MUAProductImage obj, long sysUserID) throws Exception {
		// The row takes the ID of the object it belongs to.
		BillingSql.bind(stmt, obj.getID(), obj.getData(), obj.getSize(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, MUAProductImage obj, long sysUserID) throws Exception {
		// The key comes last because PRODUCT_ID is the final placeholder of STORE, after the four
		// set columns.
		BillingSql.bind(stmt, obj.getData(), obj.getSize(), sysUserID, PDRowSupport.now(), obj.getID());
		// When no row was updated, no picture row exists for the ID, and the call fails with
		// vendor code 1403 instead of inserting one.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MUAProductImage obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, MUAProductImage obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setData(rs.getBytes(idx++));
		obj.setSize(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next unread column index, so a caller can go on reading columns that follow
		// these five.
		return idx;
	}

	/** Fills the picture; an object without picture keeps size 0. */
	@Override
	public void loadDetails(MUAProductImage obj) throws ServerArchipelException {
		BillingSql.first("select IMAGEDATA, IMAGESIZE from MUAPRODUCTIMAGE where PRODUCT_ID = ?", rs -> {
			obj.setData(rs.getBytes(1));
			obj.setSize(rs.getLong(2));
			return obj;
		}, obj.getID());
	}

	/** The picture of the product, or null. */
	public InternalImage getImage(long productID) throws ServerArchipelException {
		return BillingSql.first("select IMAGEDATA, IMAGESIZE from MUAPRODUCTIMAGE where PRODUCT_ID = ?", rs -> {
			InternalImage image = new InternalImage();
			image.setInternalImageData(rs.getBytes(1));
			// Size is read as int here, while loadDetails reads the same column as long.
			image.setInternalImageSize(rs.getInt(2));
			return image;
		}, productID);
	}
}
