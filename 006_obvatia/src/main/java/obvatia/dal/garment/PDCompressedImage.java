/*
 * Maps CompressedImage objects to rows of COMPRESSEDIMAGE, which links a compressed copy to an
 * IMAGE_ID. It also finds images that have no such row yet. create, store and loadInfo follow the
 * column order of the constructor's SQL, and readDataIntoObject reads a row in that order.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.CompressedImage;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Compressed copies of product images (COMPRESSEDIMAGE per IMAGE_ID).
 */
@Repository
public class PDCompressedImage extends PersistenceDelegate<CompressedImage> {

	public PDCompressedImage() {
		TABLE_FIELDS = "COMPRESSEDIMAGE_ID, IMAGE_ID, SYSTEMUSER_ID, TIMESTAMP";
		// Four placeholders for the four columns of TABLE_FIELDS.
		CREATE = "insert into COMPRESSEDIMAGE (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		LOAD = "select " + TABLE_FIELDS + " from COMPRESSEDIMAGE where COMPRESSEDIMAGE_ID = ?";
		STORE = "update COMPRESSEDIMAGE set IMAGE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COMPRESSEDIMAGE_ID = ?";
		REMOVE = "delete from COMPRESSEDIMAGE where COMPRESSEDIMAGE_ID = ?";
		TABLENAME = "COMPRESSEDIMAGE";
	}

	@Override
	public long create(PreparedStatement stmt, CompressedImage obj, long sysUserID) throws Exception {
		// The ID is drawn before binding and set on the object, so the inserted key and the object
		// agree.
		obj.setID(getTableNextID(Transaction.getConnection(), "COMPRESSEDIMAGE"));
		BillingSql.bind(stmt, obj.getID(), obj.getImageID(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CompressedImage obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getImageID(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means no row had this ID, reported as the code 1403 SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CompressedImage obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CompressedImage obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setImageID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** At most batchSize images that have no compressed copy yet (as new compressed images). */
	public List<CompressedImage> getImagesToCompress(int batchSize) throws ServerArchipelException {
		// The not exists subquery keeps only images without a compressed row, lowest image ID
		// first. With batchSize 50 and 120 such images, the first 50 come back; once they are
		// created, the next call starts at the 51st.
		return BillingSql.list("select I.IMAGE_ID from IMAGE I where not exists (select 1 from COMPRESSEDIMAGE C where C.IMAGE_ID = I.IMAGE_ID)"
				+ " order by I.IMAGE_ID fetch first ? rows only", rs -> {
					CompressedImage image = new CompressedImage();
					// Only the image ID is set; the object has no ID of its own until it is passed
					// to create.
					image.setImageID(rs.getLong(1));
					return image;
				}, batchSize);
	}
}
