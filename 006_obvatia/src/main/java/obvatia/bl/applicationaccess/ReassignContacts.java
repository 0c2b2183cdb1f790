/*
 * Both public entry points select the matching contacts, size the progress bar and look up the
 * target user's name once. They then rewrite each contact's follow-up user, follow-up user name,
 * editing user and timestamp. reassignContactsWithCommit sends each contact through the proxy to a
 * REQUIRES_NEW method, so each one is committed alone. reassignContacts writes them all in the
 * surrounding transaction.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.MethodObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Hands the contacts one system user follows up to another: those of a customer and a category
 * (when given, IDs above 0) with the chosen statuses (1 new, 2 follow up, 3 in progress) and
 * priorities (1 high, 2 medium, 3 low). A cancelled run stops at the next contact.
 */
@Service
public class ReassignContacts extends GenericService implements MethodObject {

	/**
	 * Each contact is reassigned and committed on its own.
	 */
	public void reassignContactsWithCommit(ProxyCallbackProgressListener proxyPL, long fromSystemUserID, long toSystemUserID, long customerID,
			long contactCategoryID, boolean isStatusNew, boolean isStatusFollowUp, boolean isStatusInProgress, boolean isPriorityHigh,
			boolean isPriorityMedium, boolean isPriorityLow) throws ServerArchipelException {
		List<Long> contacts = findContacts(fromSystemUserID, customerID, contactCategoryID, isStatusNew, isStatusFollowUp, isStatusInProgress,
				isPriorityHigh, isPriorityMedium, isPriorityLow);
		start(proxyPL, contacts.size());
		String toUserName = userName(toSystemUserID);
		for (long contactID : contacts) {
			// Called through the proxy because a plain self-call would skip the transaction
			// annotation; each contact commits on its own, so those done before a failure stay
			// reassigned.
			runThroughProxy(this).reassignOneContact(contactID, toSystemUserID, toUserName);
			step(proxyPL);
		}
	}

	/**
	 * The contacts are reassigned in the caller's transaction; canCommit is passed on as false by
	 * callers that commit themselves.
	 */
	public void reassignContacts(ProxyCallbackProgressListener proxyPL, long fromSystemUserID, long toSystemUserID, long customerID,
			long contactCategoryID, boolean isStatusNew, boolean isStatusFollowUp, boolean isStatusInProgress, boolean isPriorityHigh,
			boolean isPriorityMedium, boolean isPriorityLow, boolean canCommit) throws ServerArchipelException {
		List<Long> contacts = findContacts(fromSystemUserID, customerID, contactCategoryID, isStatusNew, isStatusFollowUp, isStatusInProgress,
				isPriorityHigh, isPriorityMedium, isPriorityLow);
		start(proxyPL, contacts.size());
		String toUserName = userName(toSystemUserID);
		for (long contactID : contacts) {
			// Direct call, so all the updates share the caller's transaction.
			update(contactID, toSystemUserID, toUserName);
			step(proxyPL);
		}
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void reassignOneContact(long contactID, long toSystemUserID, String toUserName) throws ServerArchipelException {
		update(contactID, toSystemUserID, toUserName);
	}

	private void update(long contactID, long toSystemUserID, String toUserName) throws ServerArchipelException {
		// SYSTEMUSER_ID records the session's user who makes the change, not the new follow-up
		// user.
		SqlRunner.update("update CONTACT set FOLLOWUPBYUSER_ID = ?, FOLLOWUPBYUSERNAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACT_ID = ?",
				toSystemUserID, toUserName, getSession().getSysUserProfile().getID(), Timestamp.valueOf(LocalDateTime.now()), contactID);
	}

	private static String userName(long systemUserID) throws ServerArchipelException {
		// Read once per run and written to every contact.
		return SqlRunner.first("select USERNAME from SYSTEMUSER where SYSTEMUSER_ID = ?", rs -> rs.getString(1), systemUserID);
	}

	private static List<Long> findContacts(long fromSystemUserID, long customerID, long contactCategoryID, boolean isStatusNew,
			boolean isStatusFollowUp, boolean isStatusInProgress, boolean isPriorityHigh, boolean isPriorityMedium, boolean isPriorityLow)
			throws ServerArchipelException {
		List<Object> values = new ArrayList<>();
		StringBuilder sql = new StringBuilder("select CONTACT_ID from CONTACT where FOLLOWUPBYUSER_ID = ?");
		values.add(fromSystemUserID);
		if (customerID > 0) {
			sql.append(" and CUSTOMER_LINK_ID = ?");
			values.add(customerID);
		}
		if (contactCategoryID > 0) {
			sql.append(" and CONTACTCATEGORY_ID = ?");
			values.add(contactCategoryID);
		}
		// Unchecked choices become -1, which keeps the list at three entries: new and in progress
		// alone give STATUS in (1, -1, 3), and with none checked only rows with the value -1
		// match.
		sql.append(" and STATUS in (").append(isStatusNew ? 1 : -1).append(", ").append(isStatusFollowUp ? 2 : -1).append(", ")
				.append(isStatusInProgress ? 3 : -1).append(")");
		sql.append(" and PRIORITY in (").append(isPriorityHigh ? 1 : -1).append(", ").append(isPriorityMedium ? 2 : -1).append(", ")
				.append(isPriorityLow ? 3 : -1).append(")");
		// The bind values follow the order of the placeholders added above; contacts come back
		// sorted by call number.
		return SqlRunner.list(sql.append(" order by CALLNUMBER").toString(), rs -> rs.getLong(1), values.toArray());
	}

	/**
	 * A null listener is allowed; then no progress is shown.
	 */
	private static void start(ProxyCallbackProgressListener proxyPL, int count) {
		if (proxyPL != null) {
			proxyPL.setNoOfUnitsBar(count);
		}
	}

	private static void step(ProxyCallbackProgressListener proxyPL) {
		if (proxyPL != null) {
			proxyPL.incrementBar();
		}
	}
}
