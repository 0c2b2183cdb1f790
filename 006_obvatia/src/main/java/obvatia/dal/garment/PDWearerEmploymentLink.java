/*
 * Maps WEAREREMPLOYMENT_LINK rows, which keep the wearer's name, number, search name, distribution
 * point and sequence number for an employment, to WearerEmploymentLink objects and back. Create,
 * store and loadInfo run on statements prepared from the SQL texts set in the constructor, and
 * every read goes through readDataIntoObject. Two helpers fill data for callers: one reloads a
 * link on a given connection, the other copies the wearer data of an employment's latest link onto
 * its Wearer for invoice lines.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The links of wearer employments (WEAREREMPLOYMENT_LINK): what items keep of a wearer after the employment ends.
 */
@Repository
public class PDWearerEmploymentLink extends PersistenceDelegate<WearerEmploymentLink> {

	public PDWearerEmploymentLink() {
		// One column list serves both insert and select, so create binds and readDataIntoObject
		// reads in this same order; a new column means changing getParams(9), create, store and
		// readDataIntoObject together.
		TABLE_FIELDS = "WEAREREMPLOYMENT_LINK_ID, WEARERNAME, WEARERNUMBER, WEARERSEARCHNAME, DISTRIBUTIONPOINT_LINK_ID, SEQUENCENUMBER, WEAREREMPLOYMENT_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into WEAREREMPLOYMENT_LINK (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		LOAD = "select " + TABLE_FIELDS + " from WEAREREMPLOYMENT_LINK where WEAREREMPLOYMENT_LINK_ID = ?";
		STORE = "update WEAREREMPLOYMENT_LINK set WEARERNAME = ?, WEARERNUMBER = ?, WEARERSEARCHNAME = ?, DISTRIBUTIONPOINT_LINK_ID = ?, SEQUENCENUMBER = ?, WEAREREMPLOYMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPLOYMENT_LINK_ID = ?";
		REMOVE = "delete from WEAREREMPLOYMENT_LINK where WEAREREMPLOYMENT_LINK_ID = ?";
		TABLENAME = "WEAREREMPLOYMENT_LINK";
	}

	@Override
	public long create(PreparedStatement stmt, WearerEmploymentLink obj, long sysUserID) throws Exception {
		// The ID is put on obj before binding, so the object and the returned value agree.
		obj.setID(getTableNextID(Transaction.getConnection(), "WEAREREMPLOYMENT_LINK"));
		BillingSql.bind(stmt, obj.getID(), obj.getWearerName(), obj.getWearerNumber(), obj.getWearerSearchName(), PDRowSupport.id(obj.getDistributionPoint()), obj.getSequenceNumber(), PDRowSupport.id(obj.getWearerEmployment()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WearerEmploymentLink obj, long sysUserID) throws Exception {
		// Binds every column but the ID, then the ID for the where clause; zero rows changed
		// raises an SQLException with vendor code 1403.
		BillingSql.bind(stmt, obj.getWearerName(), obj.getWearerNumber(), obj.getWearerSearchName(), PDRowSupport.id(obj.getDistributionPoint()), obj.getSequenceNumber(), PDRowSupport.id(obj.getWearerEmployment()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerEmploymentLink obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// Unlike loadRelatedInfo, a missing row here is an error.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, WearerEmploymentLink obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setWearerName(rs.getString(idx++));
		obj.setWearerNumber(rs.getLong(idx++));
		obj.setWearerSearchName(rs.getString(idx++));
		obj.setDistributionPoint(PDRowSupport.ref(rs, idx++, DistributionPointLink::new));
		obj.setSequenceNumber(rs.getLong(idx++));
		obj.setWearerEmployment(PDRowSupport.ref(rs, idx++, WearerEmployment::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Fills the link's wearer number, name and distribution point on the connection. */
	public void loadRelatedInfo(Connection con, WearerEmploymentLink link) throws ServerArchipelException {
		// A null link is ignored rather than failing.
		if (link == null) {
			return;
		}
		// Runs on the connection passed in, not the Transaction's; a missing row leaves the link
		// as it was, and errors go to ExceptionHandlerServer.
		try (PreparedStatement stmt = con.prepareStatement(LOAD)) {
			stmt.setLong(1, link.getID());
			try (ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					readDataIntoObject(rs, link, 1);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/** Fills number, name and search name of the wearer of the employment, for invoice lines. */
	public void loadRelatedInfoForInvoice(WearerEmployment wearerEmployment) throws ServerArchipelException {
		if (wearerEmployment == null) {
			return;
		}
		// The link with the highest SEQUENCENUMBER wins. The employment's Wearer is reused when
		// present, else a new one is created and set on the employment; with no link row the
		// employment is left untouched. The lambda's return value is not used.
		BillingSql.first("select WEARERNUMBER, WEARERNAME, WEARERSEARCHNAME from WEAREREMPLOYMENT_LINK where WEAREREMPLOYMENT_ID = ? order by SEQUENCENUMBER desc", rs -> {
			Wearer wearer = wearerEmployment.getWearer() == null ? new Wearer() : wearerEmployment.getWearer();
			wearer.setWearerNumber(rs.getLong(1));
			wearer.setFullName(rs.getString(2));
			wearer.setSearchName(rs.getString(3));
			wearerEmployment.setWearer(wearer);
			return wearer;
		}, wearerEmployment.getID());
	}
}
