/*
 * Holds what sits in one location of a sort session: client, delivery note, location and a set of
 * customer, department and room values kept as plain text and numbers. Statements from the
 * constructor serve the base PersistenceDelegate. create, store and readDataIntoObject all follow
 * the thirteen-column order of TABLE_FIELDS. offLoadGetLocationsForSortDeviceScan lists the
 * contents of a session's filled locations in sort order.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.LTXSortSessionLocContents;
import obvatia.bl.pwb.LTXSortSessionLocation;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDLTXSortSessionLocContents extends PersistenceDelegate<LTXSortSessionLocContents> {

	public PDLTXSortSessionLocContents() {
		// Thirteen columns. The bind lists in create and store and the reads in readDataIntoObject
		// must keep this exact order.
		TABLE_FIELDS = "LTXSORTSESSIONLOCCONTENTS_ID, CLIENT_ID, CLIENTDELIVERYNOTE_ID, CUSTOMERNAME, DELIVERYPOINTCODE, DEPARTMENTDESCRIPTION, LTXSORTSESSIONLOCATION_ID, ROOM, CLIENTNUMBER, CLIENTSEARCHNAME, DEPARTMENTNUMBER, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into LTXSORTSESSIONLOCCONTENTS (" + TABLE_FIELDS + ") values (" + getParams(13) + ")";
		LOAD = "select " + TABLE_FIELDS + " from LTXSORTSESSIONLOCCONTENTS where LTXSORTSESSIONLOCCONTENTS_ID = ?";
		STORE = "update LTXSORTSESSIONLOCCONTENTS set CLIENT_ID = ?, CLIENTDELIVERYNOTE_ID = ?, CUSTOMERNAME = ?, DELIVERYPOINTCODE = ?, DEPARTMENTDESCRIPTION = ?, LTXSORTSESSIONLOCATION_ID = ?, ROOM = ?, CLIENTNUMBER = ?, CLIENTSEARCHNAME = ?, DEPARTMENTNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTSESSIONLOCCONTENTS_ID = ?";
		REMOVE = "delete from LTXSORTSESSIONLOCCONTENTS where LTXSORTSESSIONLOCCONTENTS_ID = ?";
		TABLENAME = "LTXSORTSESSIONLOCCONTENTS";
	}

	@Override
	public long create(PreparedStatement stmt, LTXSortSessionLocContents obj, long sysUserID) throws Exception {
		// The ID is set on obj before binding, so the object carries its new ID after the insert.
		obj.setID(getTableNextID(Transaction.getConnection(), "LTXSORTSESSIONLOCCONTENTS"));
		// Client, delivery note and location go in as IDs; customer name, delivery point,
		// department, room and client search name are stored as copied values.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getClient()), PDRowSupport.id(obj.getClientDeliveryNote()), obj.getCustomerName(), obj.getDeliveryPointCode(), obj.getDepartmentDescription(), PDRowSupport.id(obj.getLtxSortSessionLocation()), obj.getRoom(), obj.getClientNumber(), obj.getClientSearchName(), obj.getDepartmentNumber(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, LTXSortSessionLocContents obj, long sysUserID) throws Exception {
		// Same order as the insert without the leading ID, which moves to the end for the WHERE
		// clause. Zero updated rows raise vendor code 1403.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getClient()), PDRowSupport.id(obj.getClientDeliveryNote()), obj.getCustomerName(), obj.getDeliveryPointCode(), obj.getDepartmentDescription(), PDRowSupport.id(obj.getLtxSortSessionLocation()), obj.getRoom(), obj.getClientNumber(), obj.getClientSearchName(), obj.getDepartmentNumber(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LTXSortSessionLocContents obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, LTXSortSessionLocContents obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// The three references hold only their IDs; the text and number columns are read directly
		// into the object.
		obj.setClient(PDRowSupport.ref(rs, idx++, Client::new));
		obj.setClientDeliveryNote(PDRowSupport.ref(rs, idx++, ClientDeliveryNote::new));
		obj.setCustomerName(rs.getString(idx++));
		obj.setDeliveryPointCode(rs.getString(idx++));
		obj.setDepartmentDescription(rs.getString(idx++));
		obj.setLtxSortSessionLocation(PDRowSupport.ref(rs, idx++, LTXSortSessionLocation::new));
		obj.setRoom(rs.getString(idx++));
		// Client number and department number are numeric columns, read as longs.
		obj.setClientNumber(rs.getLong(idx++));
		obj.setClientSearchName(rs.getString(idx++));
		obj.setDepartmentNumber(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The contents of the session's locations that hold items, to unload them, in sort order. */
	public ArrayList<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException {
		// The column list is built for alias C, so readDataIntoObject reads from column 1 exactly
		// as in a plain load. Locations with no items are filtered out through ITEMSINLOCATION >
		// 0. The rows follow the location's sort string, which is not itself selected.
		return BillingSql.list("select " + getTableFields("C") + " from LTXSORTSESSIONLOCCONTENTS C join LTXSORTSESSIONLOCATION SSL"
				+ " on SSL.LTXSORTSESSIONLOCATION_ID = C.LTXSORTSESSIONLOCATION_ID where SSL.LTXSORTSESSION_ID = ? and SSL.ITEMSINLOCATION > 0 order by SSL.SORTSTRING", rs -> {
					LTXSortSessionLocContents contents = new LTXSortSessionLocContents();
					// Each row is read into a fresh object; the location reference holds only its
					// ID, not the sort data used for ordering.
					readDataIntoObject(rs, contents, 1);
					return contents;
				}, ltxSortSessionID);
	}
}
