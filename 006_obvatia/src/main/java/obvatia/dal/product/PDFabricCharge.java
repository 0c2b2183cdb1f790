/*
 * Updates and loads the consumed state of fabric charges, and lists the charges of a fabric in a
 * stockroom. create here always throws, and the constructor sets no CREATE statement.
 */
package obvatia.dal.product;

import obvatia.bl.product.FabricCharge;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The charges (lots) of a fabric in a stockroom (FABRICCHARGE); a charge is consumed (1) once it
 * is used up.
 */
@Repository
public class PDFabricCharge extends PersistenceDelegate<FabricCharge> {

	public PDFabricCharge() {
		LOAD = "select CONSUMED, SYSTEMUSER_ID, TIMESTAMP from FABRICCHARGE where FABRICCHARGE_ID = ?";
		STORE = "update FABRICCHARGE set CONSUMED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FABRICCHARGE_ID = ?";
		REMOVE = "delete from FABRICCHARGE where FABRICCHARGE_ID = ?";
		TABLENAME = "FABRICCHARGE";
	}

	@Override
	public long create(PreparedStatement stmt, FabricCharge obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException("Fabric charges are created with their fabric and stockroom when the fabric is received");
	}

	@Override
	public void store(PreparedStatement stmt, FabricCharge obj, long sysUserID) throws Exception {
		// Only CONSUMED is written, along with the user and a timestamp from the system clock; a
		// missing row throws the SQLException with code 1403.
		BillingSql.bind(stmt, obj.getConsumed(), sysUserID, new java.sql.Timestamp(System.currentTimeMillis()), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FabricCharge obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// LOAD returns no ID column, so obj keeps the ID it came with and only these three
			// columns are read.
			obj.setConsumed(rs.getInt(1));
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		}
	}

	/** The charges of the fabric in the stockroom, the open ones first, each group in the order they were made. */
	public List<FabricCharge> getFabricCharges(long fabricID, long stockroomID) throws ServerArchipelException {
		// Sorting by CONSUMED and then ID puts open charges first, so charge 5 consumed, 7 open
		// and 3 open come back as 3, 7, 5. Only the ID and consumed state are filled.
		return BillingSql.list("select FABRICCHARGE_ID, CONSUMED from FABRICCHARGE where FABRIC_ID = ? and STOCKROOM_ID = ? order by CONSUMED, FABRICCHARGE_ID", rs -> {
			FabricCharge charge = new FabricCharge(rs.getLong(1));
			charge.setConsumed(rs.getInt(2));
			return charge;
		}, fabricID, stockroomID);
	}
}
