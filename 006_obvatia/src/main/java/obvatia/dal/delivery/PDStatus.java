/*
 * Maps Status objects to rows of STATUS, and their translated descriptions to a helper bound to
 * STATUS_DESC. The constructor builds the inherited CREATE, STORE, LOAD and REMOVE statements,
 * which create, store and loadInfo receive as prepared statements. Those three methods bind and
 * read columns through bindRow and readRow, so both follow the order of COLUMNS. Each write stores
 * the row first and then the descriptions under the same ID, and each read attaches descriptions
 * per status. Further lookups work by the type and code pair, by a type-to-code-to-ID map, and by
 * the complement of selection criteria.
 */
package obvatia.dal.delivery;

import java.util.List;
import obvatia.bl.plant.Plant;
import obvatia.bl.delivery.Status;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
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
import jakarta.annotation.PostConstruct;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

@Repository
public class PDStatus extends PersistenceDelegate<Status> {

	/**
	 * Shared order of every statement, readRow and bindRow; adding a column means changing all of
	 * them and the spelled-out STORE.
	 */
	private static final String COLUMNS = "CODE, FACTORYDESCRIPTION, LEGACYSTATUSCODE, STATUSTYPE, SYSTEMUSER_ID, TIMESTAMP";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDStatus(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		// Seven placeholders: STATUS_ID first, then the six of COLUMNS.
		CREATE = "insert into STATUS (STATUS_ID, " + COLUMNS + ") values (" + getParams(7) + ")";
		// bindRow fills placeholders 1 to 6 and returns 7, where store binds STATUS_ID.
		STORE = "update STATUS set CODE = ?, FACTORYDESCRIPTION = ?, LEGACYSTATUSCODE = ?, STATUSTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STATUS_ID = ?";
		// LOAD leaves out STATUS_ID, so loadInfo reads from column 1.
		LOAD = "select " + COLUMNS + " from STATUS where STATUS_ID = ?";
		REMOVE = "delete from STATUS where STATUS_ID = ?";
	}

	@PostConstruct
	public void postConstruct() {
		// Ties the description helper to STATUS_DESC after injection, before any load or store
		// uses it.
		pdDescriptionObject.initialize("STATUS_DESC");
	}

	@Override
	public ArrayList<Status> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Status> list = new ArrayList<>();
		try {
			// "0 = 0" lets a criteria clause be appended with " and " whether or not one exists;
			// without one every status is read.
			String sqlStatement = "select STATUS_ID, " + COLUMNS + " from STATUS where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by STATUS_ID");
			if (sqlWhere != null) {
				// Placeholders exist only when a clause was appended, so binding is skipped
				// otherwise.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Status obj = new Status(rs.getLong(1));
				// Column 1 holds STATUS_ID, so the COLUMNS values begin at 2.
				readRow(rs, obj, 2);
				// One description query per status.
				obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
				list.add(obj);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, the caller gets the statuses read before the
			// failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "STATUS_ID";
		}
		// "type" is the one property whose column breaks the upper-case rule; "legacyStatusCode",
		// for example, maps to LEGACYSTATUSCODE.
		if ("type".equals(property)) {
			return "STATUSTYPE";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Status obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, Status obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setFactoryDescription(rs.getString(idx++));
		obj.setLegacyStatusCode(rs.getString(idx++));
		obj.setStatusType(rs.getString(idx++));
		// getLong gives 0 for an SQL NULL user.
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next free column: called with 2 from getCollection, it returns 2 + 6 = 8.
		return idx;
	}

	private int bindRow(PreparedStatement stmt, Status obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getFactoryDescription());
		stmt.setString(idx++, obj.getLegacyStatusCode());
		stmt.setString(idx++, obj.getStatusType());
		// The user comes from the caller and TIMESTAMP is the write time; the values held on obj
		// are not written.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, Status obj, long sysUserID) throws Exception {
		// The ID is taken before the insert so the descriptions can be stored under it.
		long id = getTableNextID(Transaction.getConnection(), "STATUS");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		// Descriptions are written only after the row exists.
		pdDescriptionObject.storeDescriptions(id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Status obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no status has that ID; the descriptions are then left as they
		// were.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	/** Fills the status known by its type and code (the unique index) with its ID and the rest. */
	public void loadByUniqueIndex(Status status) throws ServerArchipelException {
		// A null result means no status has this type and code.
		Long id = BillingSql.first("select STATUS_ID from STATUS where STATUSTYPE = ? and CODE = ?", rs -> rs.getLong(1), status.getStatusType(), status.getCode());
		if (id == null) {
			ExceptionHandlerServer.handle(new SQLException("No status " + status.getStatusType() + "/" + status.getCode(), "", 1403));
			// When handle returns, the status keeps its previous ID and fields.
			return;
		}
		status.setID(id);
		// With the ID set, the inherited loadInfo fills in the rest.
		loadInfo(status);
	}

	/** All status IDs per status type and code, for the application server's cache. */
	public ConcurrentMap<String, ConcurrentMap<String, Long>> getInnitialCollection() throws ServerArchipelException {
		ConcurrentMap<String, ConcurrentMap<String, Long>> statuses = new ConcurrentHashMap<>();
		// The outer key is STATUSTYPE and the inner key is CODE, so a row SR, 10, 42 ends up as
		// statuses.get("SR").get("10") == 42. computeIfAbsent creates the inner map on a type's
		// first row, and a repeated pair keeps the last ID read.
		BillingSql.list("select STATUSTYPE, CODE, STATUS_ID from STATUS", rs -> statuses.computeIfAbsent(rs.getString(1), type -> new ConcurrentHashMap<>()).put(rs.getString(2), rs.getLong(3)));
		return statuses;
	}

	/** The statuses not matching the criteria. */
	public ArrayList<Long> getAllStatusesNotIncluded(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<>();
		try {
			String sqlWhere = getSQLWhere(sc);
			// With no criteria every status matches, so "where 1 = 0" gives an empty list;
			// otherwise the whole clause is negated inside brackets.
			stmt = con.prepareStatement("select STATUS_ID from STATUS" + (sqlWhere != null ? " where not (" + sqlWhere + ")" : " where 1 = 0") + " order by STATUS_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ids;
	}

	/**
	 * The statuses with their descriptions, for the plant's Route Assistants.
	 */
	public List<Status> retrieveStatusListForRA(Plant plant) throws ServerArchipelException {
		return BillingSql.list("select STATUS_ID, " + COLUMNS + " from STATUS order by STATUS_ID", rs -> {
			Status obj = new Status(rs.getLong(1));
			readRow(rs, obj, 2);
			// One description query per status here as well.
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(obj.getID()));
			return obj;
		});
	}
}
