/*
 * Persists the components of sorting rules, one row per rule and sort field, through the generic
 * load, create and store paths, plus a bulk delete over BillingSql. Rows have no ID of their own:
 * every statement addresses a row by SORTINGRULE_ID and SORTFIELD together, taking the rule from
 * the object's ID.
 */
package obvatia.dal.scan.tubsorting;

import obvatia.bl.scan.tubsorting.SortingRuleComponent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The fields a sorting rule sorts on (table SORTINGRULECOMPONENT). The object's ID is the
 * sorting rule; a row is known by sorting rule and sort field, and REFERENCEID names the
 * customer, product or the like the field must match.
 */
@Repository
public class PDSortingRuleComponent extends PersistenceDelegate<SortingRuleComponent> {

	public PDSortingRuleComponent() {
		// Five placeholders: rule, sort field, reference, user and time.
		CREATE = "insert into SORTINGRULECOMPONENT (SORTINGRULE_ID, SORTFIELD, REFERENCEID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update SORTINGRULECOMPONENT set REFERENCEID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTINGRULE_ID = ? and SORTFIELD = ?";
		LOAD = "select REFERENCEID, SYSTEMUSER_ID, TIMESTAMP from SORTINGRULECOMPONENT where SORTINGRULE_ID = ? and SORTFIELD = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortingRuleComponent obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			// Both key parts are bound, because the ID alone would match every component of the
			// rule.
			stmt.setInt(2, obj.getSortField());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			obj.setReferenceID(rs.getLong(1));
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, SortingRuleComponent obj, long sysUserID) throws Exception {
		// No new ID is drawn; the row reuses the rule's ID, which is also the return value, so
		// several components return the same number.
		stmt.setLong(1, obj.getID());
		stmt.setInt(2, obj.getSortField());
		stmt.setLong(3, obj.getReferenceID());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SortingRuleComponent obj, long sysUserID) throws Exception {
		stmt.setLong(1, obj.getReferenceID());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		// The compound key comes last, at positions 4 and 5, after the three values being set.
		stmt.setLong(4, obj.getID());
		stmt.setInt(5, obj.getSortField());
		// Zero updated rows is raised as an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** Removes the components of the sorting rule on the given sort fields. */
	public void deleteForSortRuleIDAndSortFieldsList(long sortingRuleID, List<Integer> sortFields) throws ServerArchipelException {
		// An empty list returns early, which keeps the statement from ending in an empty "in ()"
		// list.
		if (sortFields == null || sortFields.isEmpty()) {
			return;
		}
		BillingSql.update("delete from SORTINGRULECOMPONENT where SORTINGRULE_ID = ? and SORTFIELD in (" + BillingSql.marks(sortFields) + ")", BillingSql.params(sortFields, sortingRuleID));
	}
}
