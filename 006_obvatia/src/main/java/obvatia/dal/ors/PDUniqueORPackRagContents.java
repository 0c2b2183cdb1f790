/*
 * Maps UNIQUEORPACKRAGCONTENTS rows to UniqueORPackRagContents objects for the PersistenceDelegate
 * base class, which runs the SQL strings set in the constructor. create inserts with the ID the
 * object already carries, store rewrites every column but the key, and loadInfo reads a row back
 * into the object. On load, the two references come back as objects that hold only an ID. Each
 * write records the acting user and the current time.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.UniqueORPackRagContents;
import obvatia.bl.scan.RaggedItem;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The contents of OR packs that were ragged (UNIQUEORPACKRAGCONTENTS): a row keeps the ID of the
 * unique content row it replaces, so the contents can go back to a unique item made from the rag.
 */
@Repository
public class PDUniqueORPackRagContents extends PersistenceDelegate<UniqueORPackRagContents> {

	public PDUniqueORPackRagContents() {
		// getParams(5) gives one placeholder for each of the five columns, so the values bound in
		// create must follow this column order.
		CREATE = "insert into UNIQUEORPACKRAGCONTENTS (UNIQUEORPACKRAGCONTENTS_ID, UNIQUEORPACKCONTENTS_ID, RAGGEDITEM_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select UNIQUEORPACKCONTENTS_ID, RAGGEDITEM_ID, SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACKRAGCONTENTS where UNIQUEORPACKRAGCONTENTS_ID = ?";
		STORE = "update UNIQUEORPACKRAGCONTENTS set UNIQUEORPACKCONTENTS_ID = ?, RAGGEDITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEORPACKRAGCONTENTS_ID = ?";
		REMOVE = "delete from UNIQUEORPACKRAGCONTENTS where UNIQUEORPACKRAGCONTENTS_ID = ?";
		TABLENAME = "UNIQUEORPACKRAGCONTENTS";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueORPackRagContents obj, long sysUserID) throws Exception {
		// The row ID comes from the object itself, so it must be set before create runs; the
		// method returns that same ID.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getUniqueORPackContents()), PDRowSupport.id(obj.getRaggedItem()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueORPackRagContents obj, long sysUserID) throws Exception {
		// Values follow the STORE order: the four set columns first, then the key for the where
		// clause.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getUniqueORPackContents()), PDRowSupport.id(obj.getRaggedItem()), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that matches no row means the ID is not in the table; this raises an
		// SQLException with vendor code 1403, the same code loadInfo uses when no row is found.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueORPackRagContents obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// Column positions follow the LOAD select list. The content line is rebuilt as a
			// ContentsLine, which holds only an ID, and the ragged item is built through its ID
			// constructor.
			obj.setUniqueORPackContents(PDRowSupport.ref(rs, 1, PDUniqueORPackUniqueContents.ContentsLine::new));
			obj.setRaggedItem(PDRowSupport.ref(rs, 2, RaggedItem::new));
			obj.setSystemUserID(rs.getLong(3));
			obj.setTimestamp(rs.getTimestamp(4));
		}
	}
}
