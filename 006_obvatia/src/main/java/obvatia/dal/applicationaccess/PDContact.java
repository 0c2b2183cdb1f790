/*
 * Reads and writes CONTACT rows for the contact manager and runs the targeted queries and updates
 * around them. Full rows always pass through SELECT and read, and are written through bind, which
 * create and store share; all three keep one fixed column order. Optional references are stored as
 * NULL when absent and read back as null objects, and flags are stored as Y or N. Besides the
 * base-class load, create and store, the class finds single contacts with their follow-up notes,
 * lists contacts for route check-in, the route assistant and closing, changes status, closes
 * contacts and creates rebill contacts for invoices.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.ContactDetailsForUpdate;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;
import obvatia.dto.ra.ContactDTO;
import obvatia.dto.ra.ContactFollowUpNoteDTO;

/**
 * The contacts of the contact manager: calls, complaints and requests of customers, with their follow-up.
 */
@Repository
public class PDContact extends PersistenceDelegate<Contact> {

	/**
	 * Column positions must match read, which expects CONTACT_ID at 1 and the other 40 columns
	 * from 2 on in this order, the same order bind writes for CREATE and STORE.
	 */
	private static final String SELECT = "select CONTACT_ID, BUSINESSUNIT_ID, CALLNUMBER, NEWDATE, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, CONTACTPERSON_ID, CONTACTPERSONNAME, CONTACTCATEGORY_ID, CONTACTCAUSE_ID, CONTACTRESOLUTION_ID, PRIORITY, STATUS, CONTACTNOTES, SHOWONROUTEASSISTANT, STOP_ID, CREATEDBYUSER_ID, CREATEDBYUSERNAME, INPROGRESSBYUSER_ID, INPROGRESSBYUSERNAME, INPROGRESSDATE, CLOSEDBYUSER_ID, CLOSEDBYUSERNAME, CLOSEDATE, FOLLOWUPBYUSER_ID, FOLLOWUPBYUSERNAME, FOLLOWUPDATE, FOLLOWUPBYROUTE, FOLLOWUPNOTES, COMPLETEDBYUSER_ID, COMPLETEDBYUSERNAME, COMPLETEDDATE, REVIEWEDBYUSER_ID, REVIEWEDBYUSERNAME, REVIEWEDDATE, CONTACTEMAIL, ATTACHMENT, BLOCKDEPARTUREONSTOP, CHECKBEFOREROUTESTART, SYSTEMUSER_ID, TIMESTAMP from CONTACT";

	public PDContact() {
		// 41 placeholders: the new ID first, then the 40 columns bind writes from index 2.
		CREATE = "insert into CONTACT (CONTACT_ID, BUSINESSUNIT_ID, CALLNUMBER, NEWDATE, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, CONTACTPERSON_ID, CONTACTPERSONNAME, CONTACTCATEGORY_ID, CONTACTCAUSE_ID, CONTACTRESOLUTION_ID, PRIORITY, STATUS, CONTACTNOTES, SHOWONROUTEASSISTANT, STOP_ID, CREATEDBYUSER_ID, CREATEDBYUSERNAME, INPROGRESSBYUSER_ID, INPROGRESSBYUSERNAME, INPROGRESSDATE, CLOSEDBYUSER_ID, CLOSEDBYUSERNAME, CLOSEDATE, FOLLOWUPBYUSER_ID, FOLLOWUPBYUSERNAME, FOLLOWUPDATE, FOLLOWUPBYROUTE, FOLLOWUPNOTES, COMPLETEDBYUSER_ID, COMPLETEDBYUSERNAME, COMPLETEDDATE, REVIEWEDBYUSER_ID, REVIEWEDBYUSERNAME, REVIEWEDDATE, CONTACTEMAIL, ATTACHMENT, BLOCKDEPARTUREONSTOP, CHECKBEFOREROUTESTART, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(41) + ")";
		// The 40 SET placeholders are filled by bind from index 1, leaving the 41st for CONTACT_ID
		// in the WHERE clause.
		STORE = "update CONTACT set BUSINESSUNIT_ID = ?, CALLNUMBER = ?, NEWDATE = ?, CUSTOMER_LINK_ID = ?, DEPARTMENT_LINK_ID = ?, CONTACTPERSON_ID = ?, CONTACTPERSONNAME = ?, CONTACTCATEGORY_ID = ?, CONTACTCAUSE_ID = ?, CONTACTRESOLUTION_ID = ?, PRIORITY = ?, STATUS = ?, CONTACTNOTES = ?, SHOWONROUTEASSISTANT = ?, STOP_ID = ?, CREATEDBYUSER_ID = ?, CREATEDBYUSERNAME = ?, INPROGRESSBYUSER_ID = ?, INPROGRESSBYUSERNAME = ?, INPROGRESSDATE = ?, CLOSEDBYUSER_ID = ?, CLOSEDBYUSERNAME = ?, CLOSEDATE = ?, FOLLOWUPBYUSER_ID = ?, FOLLOWUPBYUSERNAME = ?, FOLLOWUPDATE = ?, FOLLOWUPBYROUTE = ?, FOLLOWUPNOTES = ?, COMPLETEDBYUSER_ID = ?, COMPLETEDBYUSERNAME = ?, COMPLETEDDATE = ?, REVIEWEDBYUSER_ID = ?, REVIEWEDBYUSERNAME = ?, REVIEWEDDATE = ?, CONTACTEMAIL = ?, ATTACHMENT = ?, BLOCKDEPARTUREONSTOP = ?, CHECKBEFOREROUTESTART = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACT_ID = ?";
		LOAD = SELECT + " where CONTACT_ID = ?";
		REMOVE = "delete from CONTACT where CONTACT_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Contact obj) throws Exception {
		// Binds the ID into the LOAD statement; with no matching row it throws an SQLException
		// with vendor code 1403, and the finally block closes result set and statement whether
		// reading succeeded or not.
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, Contact obj) throws SQLException {
		// Starts at 2 because column 1, CONTACT_ID, is already set by whoever built the Contact.
		// Each reference calls readID at index, which advances it, and then re-reads index - 1:
		// for BUSINESSUNIT_ID, readID reads column 2, index becomes 3, and getLong(2) gives the
		// unit's ID.
		int index = 2;
		obj.setBusinessUnit(readID(rs, index++) > 0 ? new BusinessUnit(rs.getLong(index - 1)) : null);
		obj.setCallNumber(rs.getLong(index++));
		obj.setNewDate(rs.getTimestamp(index++));
		obj.setCustomerLink(readID(rs, index++) > 0 ? new CustomerLink(rs.getLong(index - 1)) : null);
		obj.setDepartmentLink(readID(rs, index++) > 0 ? new DepartmentLink(rs.getLong(index - 1)) : null);
		obj.setContactPerson(readID(rs, index++) > 0 ? new ContactPerson(rs.getLong(index - 1)) : null);
		obj.setContactPersonName(rs.getString(index++));
		obj.setContactCategory(readID(rs, index++) > 0 ? new ContactCategory(rs.getLong(index - 1)) : null);
		obj.setContactCause(readID(rs, index++) > 0 ? new ContactCause(rs.getLong(index - 1)) : null);
		obj.setContactResolution(readID(rs, index++) > 0 ? new ContactResolution(rs.getLong(index - 1)) : null);
		obj.setPriority(rs.getInt(index++));
		obj.setStatus(rs.getInt(index++));
		obj.setContactNotes(rs.getString(index++));
		// Only the exact value "Y" reads as true; NULL or any other text reads as false.
		obj.setShowOnRouteAssistant("Y".equals(rs.getString(index++)));
		obj.setStop(readID(rs, index++) > 0 ? new Stop(rs.getLong(index - 1)) : null);
		obj.setCreatedByUser(readID(rs, index++) > 0 ? new SysUserProfile(rs.getLong(index - 1)) : null);
		obj.setCreatedByUserName(rs.getString(index++));
		obj.setInProgressByUser(readID(rs, index++) > 0 ? new SysUserProfile(rs.getLong(index - 1)) : null);
		obj.setInProgressByUserName(rs.getString(index++));
		obj.setInProgressDate(rs.getTimestamp(index++));
		obj.setClosedByUser(readID(rs, index++) > 0 ? new SysUserProfile(rs.getLong(index - 1)) : null);
		obj.setClosedByUserName(rs.getString(index++));
		obj.setCloseDate(rs.getTimestamp(index++));
		obj.setFollowUpByUser(readID(rs, index++) > 0 ? new SysUserProfile(rs.getLong(index - 1)) : null);
		obj.setFollowUpByUserName(rs.getString(index++));
		obj.setFollowUpDate(rs.getTimestamp(index++));
		obj.setFollowUpByRoute("Y".equals(rs.getString(index++)));
		obj.setFollowUpNotes(rs.getString(index++));
		obj.setCompletedByUser(readID(rs, index++) > 0 ? new SysUserProfile(rs.getLong(index - 1)) : null);
		obj.setCompletedByUserName(rs.getString(index++));
		obj.setCompletedDate(rs.getTimestamp(index++));
		obj.setReviewedByUser(readID(rs, index++) > 0 ? new SysUserProfile(rs.getLong(index - 1)) : null);
		obj.setReviewedByUserName(rs.getString(index++));
		obj.setReviewedDate(rs.getTimestamp(index++));
		obj.setContactEmail(rs.getString(index++));
		obj.setAttachment(rs.getString(index++));
		obj.setBlockDepartureOnStop(rs.getInt(index++));
		obj.setCheckBeforeRouteStart(rs.getInt(index++));
		obj.setSystemUserID(rs.getLong(index++));
		// The last column, TIMESTAMP at 41, is read without advancing the index.
		obj.setTimestamp(rs.getTimestamp(index));
	}

	/**
	 * Returns -1 for SQL NULL, since getLong alone would give 0; callers treat anything not above
	 * 0 as absent, so a stored 0 also becomes a null reference.
	 */
	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	/**
	 * The counterpart of readID: any ID of 0 or less, including the -1 bind passes for a null
	 * reference, is stored as NULL.
	 */
	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public long create(PreparedStatement stmt, Contact obj, long sysUserID) throws Exception {
		// The ID comes from the table counter on the transaction's connection and is set on the
		// object before binding, so the caller sees it after the insert.
		long id = getTableNextID(Transaction.getConnection(), "CONTACT");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Contact obj, long sysUserID) throws Exception {
		// bind fills the 40 SET placeholders from 1 and returns 41, where the contact's ID goes
		// for the WHERE clause.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			// No updated row means the ID is not in CONTACT, reported as an SQLException with
			// vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes the 40 columns in the order of CREATE and STORE from the given index and returns the
	 * index after the last one, so create (start 2) and store (start 1) share it.
	 */
	private static int bind(PreparedStatement stmt, Contact obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getBusinessUnit() == null ? -1 : obj.getBusinessUnit().getID());
		stmt.setLong(index++, obj.getCallNumber());
		// Dates are copied into a Timestamp through their milliseconds; a null date is bound as
		// NULL.
		stmt.setTimestamp(index++, obj.getNewDate() == null ? null : new Timestamp(obj.getNewDate().getTime()));
		setID(stmt, index++, obj.getCustomerLink() == null ? -1 : obj.getCustomerLink().getID());
		setID(stmt, index++, obj.getDepartmentLink() == null ? -1 : obj.getDepartmentLink().getID());
		setID(stmt, index++, obj.getContactPerson() == null ? -1 : obj.getContactPerson().getID());
		stmt.setString(index++, obj.getContactPersonName());
		setID(stmt, index++, obj.getContactCategory() == null ? -1 : obj.getContactCategory().getID());
		setID(stmt, index++, obj.getContactCause() == null ? -1 : obj.getContactCause().getID());
		setID(stmt, index++, obj.getContactResolution() == null ? -1 : obj.getContactResolution().getID());
		stmt.setInt(index++, obj.getPriority());
		stmt.setInt(index++, obj.getStatus());
		stmt.setString(index++, obj.getContactNotes());
		stmt.setString(index++, obj.isShowOnRouteAssistant() ? "Y" : "N");
		setID(stmt, index++, obj.getStop() == null ? -1 : obj.getStop().getID());
		setID(stmt, index++, obj.getCreatedByUser() == null ? -1 : obj.getCreatedByUser().getID());
		stmt.setString(index++, obj.getCreatedByUserName());
		setID(stmt, index++, obj.getInProgressByUser() == null ? -1 : obj.getInProgressByUser().getID());
		stmt.setString(index++, obj.getInProgressByUserName());
		stmt.setTimestamp(index++, obj.getInProgressDate() == null ? null : new Timestamp(obj.getInProgressDate().getTime()));
		setID(stmt, index++, obj.getClosedByUser() == null ? -1 : obj.getClosedByUser().getID());
		stmt.setString(index++, obj.getClosedByUserName());
		stmt.setTimestamp(index++, obj.getCloseDate() == null ? null : new Timestamp(obj.getCloseDate().getTime()));
		setID(stmt, index++, obj.getFollowUpByUser() == null ? -1 : obj.getFollowUpByUser().getID());
		stmt.setString(index++, obj.getFollowUpByUserName());
		stmt.setTimestamp(index++, obj.getFollowUpDate() == null ? null : new Timestamp(obj.getFollowUpDate().getTime()));
		stmt.setString(index++, obj.isFollowUpByRoute() ? "Y" : "N");
		stmt.setString(index++, obj.getFollowUpNotes());
		setID(stmt, index++, obj.getCompletedByUser() == null ? -1 : obj.getCompletedByUser().getID());
		stmt.setString(index++, obj.getCompletedByUserName());
		stmt.setTimestamp(index++, obj.getCompletedDate() == null ? null : new Timestamp(obj.getCompletedDate().getTime()));
		setID(stmt, index++, obj.getReviewedByUser() == null ? -1 : obj.getReviewedByUser().getID());
		stmt.setString(index++, obj.getReviewedByUserName());
		stmt.setTimestamp(index++, obj.getReviewedDate() == null ? null : new Timestamp(obj.getReviewedDate().getTime()));
		stmt.setString(index++, obj.getContactEmail());
		stmt.setString(index++, obj.getAttachment());
		stmt.setInt(index++, obj.getBlockDepartureOnStop());
		stmt.setInt(index++, obj.getCheckBeforeRouteStart());
		// SYSTEMUSER_ID is the saving user passed in and TIMESTAMP is the current time, so the
		// object's own values for these two are not written.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<Contact> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without other ordering, contacts are listed by call number.
		return query(sc, "CALLNUMBER");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<Contact> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<Contact> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// A null condition from getSQLWhere means no filter, and only then are no bind
			// variables set. orderBy is concatenated into the SQL, so only column names chosen in
			// this class reach it.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Contact obj = new Contact(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Any failure, SQL or otherwise, goes to the exception handler.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Reads the follow-up notes; loadDetails is its only use here.
	 */
	private PDContactFollowUpNote pdContactFollowUpNote;

	@Override
	public void loadDetails(Contact contact) throws ServerArchipelException {
		// Notes are loaded by the contact's ID and replace the contact's follow-up note list.
		contact.setFollowUpNotesList(pdContactFollowUpNote.loadAll(contact.getID()));
	}

	/**
	 * Appends the caller's condition to SELECT, uses only the first row and loads follow-up notes
	 * only when a contact was found.
	 */
	private Contact first(String where, Object... values) throws ServerArchipelException {
		Contact contact = SqlRunner.first(SELECT + " where " + where, rs -> {
			Contact found = new Contact(rs.getLong(1));
			read(rs, found);
			return found;
		}, values);
		if (contact != null) {
			loadDetails(contact);
		}
		return contact;
	}

	/**
	 * The contact of the business unit with this call number, null when there is none.
	 */
	public Contact getContactForCallNumberAndBusinessUnit(long callNumber, long businessUnitID) throws ServerArchipelException {
		return first("CALLNUMBER = ? and BUSINESSUNIT_ID = ?", callNumber, businessUnitID);
	}

	/**
	 * The contact made for a task of the teleservices system, null when there is none.
	 */
	public Contact getContactForTeleservices(long taskID) throws ServerArchipelException {
		// The teleservices task is matched through the CONTACTTELESERVICES link table.
		return first("CONTACT_ID in (select CONTACT_ID from CONTACTTELESERVICES where TASK_ID = ?)", taskID);
	}

	/**
	 * The contacts made at the stops of the route control (at a stop of any route with allRoutes), by call number.
	 */
	public List<Contact> getContactsForRouteCheckIn(long routeControlID, boolean allRoutes) throws ServerArchipelException {
		// With allRoutes every contact tied to any stop is returned and no parameter is passed, so
		// routeControlID is not used.
		return SqlRunner.list(SELECT + (allRoutes ? " where STOP_ID is not null" : " where STOP_ID in (select STOP_ID from STOP where ROUTECONTROL_ID = ?)")
				+ " order by CALLNUMBER", rs -> {
					Contact contact = new Contact(rs.getLong(1));
					read(rs, contact);
					return contact;
				}, allRoutes ? new Object[0] : new Object[] { routeControlID });
	}

	/**
	 * Whether the employee of the system user is the manager of the route or the driver of the route control.
	 */
	public boolean isUserManagerOrDriverOfRoute(long routeID, long routeControlID, long sysUserID) throws ServerArchipelException {
		// The user must have an employee; a manager matches by employee ID on ROUTE, a driver by
		// employee number on ROUTECONTROL.
		return SqlRunner.exists("select 1 from SYSTEMUSER SU join EMPLOYEE E on E.EMPLOYEE_ID = SU.EMPLOYEE_ID where SU.SYSTEMUSER_ID = ?"
				+ " and (exists (select 1 from ROUTE R where R.ROUTE_ID = ? and R.ROUTEMANAGER_ID = E.EMPLOYEE_ID)"
				+ " or exists (select 1 from ROUTECONTROL RC where RC.ROUTECONTROL_ID = ? and RC.DRIVERNUMBER = E.EMPLOYEENUMBER))",
				sysUserID, routeID, routeControlID);
	}

	public void updateContactStatusAndUser(Contact contact, SysUserProfile user) throws ServerArchipelException {
		// Only status, user and timestamp change, with the status taken from the object; all other
		// columns keep their stored values.
		SqlRunner.update("update CONTACT set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACT_ID = ?", contact.getStatus(), user.getID(),
				Timestamp.valueOf(LocalDateTime.now()), contact.getID());
	}

	/**
	 * The completed contacts (status 4) of the plant, which the close process closes.
	 */
	public List<ContactDetailsForUpdate> getContactsThatWillBeMarkedAsClosed(long plantID) throws ServerArchipelException {
		// Only contacts of business units in the plant qualify; customer, department and
		// resolution are outer joined, so their names are null when a reference is absent.
		return SqlRunner.list("select C.CONTACT_ID, C.CALLNUMBER, CU.NAME, D.NAME, C.CONTACTRESOLUTION_ID, R.DESCRIPTION from CONTACT C "
				+ "join BUSINESSUNIT B on B.BUSINESSUNIT_ID = C.BUSINESSUNIT_ID "
				+ "left outer join CUSTOMER CU on CU.CUSTOMER_ID = C.CUSTOMER_LINK_ID "
				+ "left outer join DEPARTMENT D on D.DEPARTMENT_ID = C.DEPARTMENT_LINK_ID "
				+ "left outer join CONTACTRESOLUTION R on R.CONTACTRESOLUTION_ID = C.CONTACTRESOLUTION_ID "
				+ "where B.PLANT_ID = ? and C.STATUS = 4 order by C.CALLNUMBER", rs -> {
					ContactDetailsForUpdate details = new ContactDetailsForUpdate();
					details.setContactID(rs.getLong(1));
					details.setCallNumber(rs.getLong(2));
					details.setCustomerName(rs.getString(3));
					details.setDepartmentName(rs.getString(4));
					// A NULL resolution reads as 0 here, which processAutoCloseContact turns back
					// into NULL.
					details.setContactResolutionID(rs.getLong(5));
					details.setContactResolutionDescription(rs.getString(6));
					return details;
				}, plantID);
	}

	/**
	 * Closes the contact (status 6) with its resolution, in the name of the given user.
	 */
	public void processAutoCloseContact(ContactDetailsForUpdate contact) throws ServerArchipelException {
		// One timestamp is used for both CLOSEDATE and TIMESTAMP so the two agree.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		// A resolution ID of 0 or less is bound as null; the given user is written both as closer
		// and as SYSTEMUSER_ID.
		SqlRunner.update("update CONTACT set STATUS = 6, CONTACTRESOLUTION_ID = ?, CLOSEDBYUSER_ID = ?, CLOSEDBYUSERNAME = ?, CLOSEDATE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACT_ID = ?", contact.getContactResolutionID() > 0 ? contact.getContactResolutionID() : null,
				contact.getSystemUserID(), contact.getSystemUserName(), now, contact.getSystemUserID(), now, contact.getContactID());
	}

	/**
	 * A contact to rebill a generated or manual invoice.
	 */
	public void generateContactForReBillInvoiceGeneratedOrManual(InvoiceHeader invoice, ProxyCallbackProgressListener proxyPL)
			throws ServerArchipelException {
		// The notes name the invoice number and become the contact's notes and the progress
		// message.
		createReBillContact(invoice, "Invoice " + invoice.getInvoiceNumber() + " has to be rebilled.", proxyPL);
	}

	/**
	 * A contact to rebill an additional invoice.
	 */
	public void generateContactForReBillInvoiceAdditional(InvoiceHeader invoice, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		createReBillContact(invoice, "Additional invoice " + invoice.getInvoiceNumber() + " has to be rebilled.", proxyPL);
	}

	/**
	 * An open contact of the invoice's business unit and customer, followed up by the unit's
	 * follow-up user, with the notes given.
	 */
	private void createReBillContact(InvoiceHeader invoice, String notes, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
		BusinessUnit bu = invoice.getInvoiceBusinessUnit();
		Contact contact = new Contact();
		// Call numbers come from one sequence per business unit: unit code BU1 uses
		// SEQ_CONTACTMGR_BU1, so numbers count up separately per unit.
		contact.setCallNumber(getSequenceNextVal("SEQ_CONTACTMGR_" + bu.getCode()));
		contact.setBusinessUnit(bu);
		contact.setCustomerLink(new CustomerLink(invoice.getCustomer().getID()));
		contact.setContactCategory(bu.getContactCategory());
		// Creator and creator name both come from the session's user profile.
		contact.setCreatedByUser(getSession().getSysUserProfile());
		contact.setCreatedByUserName(getSession().getSysUserProfile().getName());
		contact.setFollowUpByUser(bu.getFollowUpUser());
		contact.setNewDate(Timestamp.valueOf(LocalDateTime.now()));
		// Follow-up, in-progress and close dates get the value from
		// ABSDateUtils.getABSMaxTimestamp instead of staying null.
		contact.setFollowUpDate(ABSDateUtils.getABSMaxTimestamp());
		contact.setInProgressDate(ABSDateUtils.getABSMaxTimestamp());
		contact.setCloseDate(ABSDateUtils.getABSMaxTimestamp());
		contact.setStatus(2);
		contact.setPriority(2);
		contact.setContactNotes(notes);
		// The contact is stored before the message is sent, so the reported call number is one
		// that was saved.
		create(contact);
		// The progress listener is optional.
		if (proxyPL != null) {
			proxyPL.setMessage("Contact " + contact.getCallNumber() + ": " + notes);
		}
	}

	/**
	 * The open contacts (new, in progress or to follow up) shown on the route assistant of the
	 * customers, of the stops of the route controls or to be followed up by the user, with their
	 * follow-up notes.
	 */
	public List<ContactDTO> getContactsForRA(List<Long> customerIDs, long sysUserID, double raVersion, List<Long> routeControlIDs)
			throws ServerArchipelException {
		List<Object> values = new ArrayList<>();
		// The follow-up clause is always present, so the OR group is never empty; customer and
		// route-control clauses are added as alternatives inside it. With two customers and one
		// route control the condition reads (FOLLOWUPBYUSER_ID = ? or CUSTOMER_LINK_ID in (?, ?)
		// or STOP_ID in (... ROUTECONTROL_ID in (?))).
		StringBuilder where = new StringBuilder("STATUS in (1, 2, 3) and SHOWONROUTEASSISTANT = 'Y' and (FOLLOWUPBYUSER_ID = ?");
		values.add(sysUserID);
		if (customerIDs != null && !customerIDs.isEmpty()) {
			where.append(" or CUSTOMER_LINK_ID in (").append(placeholders(customerIDs.size())).append(")");
			// Values are added in the order of their placeholders: the user first, then customers,
			// then route controls.
			values.addAll(customerIDs);
		}
		if (routeControlIDs != null && !routeControlIDs.isEmpty()) {
			where.append(" or STOP_ID in (select STOP_ID from STOP where ROUTECONTROL_ID in (").append(placeholders(routeControlIDs.size())).append("))");
			values.addAll(routeControlIDs);
		}
		where.append(")");
		return contactDTOs(where.toString(), values);
	}

	/**
	 * The open contacts shown on the route assistant of the customers that were not made by the
	 * user of the device, with their follow-up notes.
	 */
	public List<ContactDTO> getNewContacts(List<Long> customerIDs, double raVersion, long sysUserID) throws ServerArchipelException {
		// With no customers the result is empty without a query, since "in ()" is not valid SQL.
		if (customerIDs == null || customerIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// Customer IDs come first and the user ID last, matching the placeholders in the
		// condition.
		List<Object> values = new ArrayList<>(customerIDs);
		values.add(sysUserID);
		// Contacts without a creator count as made by someone else.
		return contactDTOs("STATUS in (1, 2, 3) and SHOWONROUTEASSISTANT = 'Y' and CUSTOMER_LINK_ID in (" + placeholders(customerIDs.size())
				+ ") and (CREATEDBYUSER_ID is null or CREATEDBYUSER_ID <> ?)", values);
	}

	/**
	 * The contacts of the customers completed or closed in the last days.
	 */
	public List<Long> getClosedContactsIDs(int days, List<Long> customerIDs) throws ServerArchipelException {
		if (customerIDs == null || customerIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// The cutoff is now minus the given days, e.g. 7 days back; it is bound twice, once for
		// CLOSEDATE and once for COMPLETEDDATE.
		Timestamp since = Timestamp.valueOf(LocalDateTime.now().minusDays(days));
		List<Object> values = new ArrayList<>(customerIDs);
		values.add(since);
		values.add(since);
		return SqlRunner.list("select CONTACT_ID from CONTACT where CUSTOMER_LINK_ID in (" + placeholders(customerIDs.size()) + ") and STATUS in (4, 6) "
				+ "and (CLOSEDATE >= ? or COMPLETEDDATE >= ?)", rs -> rs.getLong(1), values.toArray());
	}

	/**
	 * The contacts of a contact person that was replaced move to the new one.
	 */
	public void updateContactForReplacedPerson(long replacedContactPersonID, long newContactPersonID) throws ServerArchipelException {
		SqlRunner.update("update CONTACT set CONTACTPERSON_ID = ? where CONTACTPERSON_ID = ?", newContactPersonID, replacedContactPersonID);
	}

	/**
	 * Only IDs are read: contactID and originalID both get CONTACT_ID. One further query per
	 * contact then collects its follow-up note IDs in ID order.
	 */
	private List<ContactDTO> contactDTOs(String where, List<Object> values) throws ServerArchipelException {
		List<ContactDTO> contacts = SqlRunner.list("select CONTACT_ID from CONTACT where " + where + " order by CONTACT_ID", rs -> {
			ContactDTO dto = new ContactDTO();
			dto.setContactID(rs.getLong(1));
			dto.setOriginalID(rs.getLong(1));
			return dto;
		}, values.toArray());
		for (ContactDTO contact : contacts) {
			contact.setFollowUpNotesList(SqlRunner.list("select CONTACTFOLLOWUPNOTE_ID from CONTACTFOLLOWUPNOTE where CONTACT_ID = ? "
					+ "order by CONTACTFOLLOWUPNOTE_ID", rs -> {
						ContactFollowUpNoteDTO note = new ContactFollowUpNoteDTO();
						note.setContactFollowUpNoteID(rs.getLong(1));
						return note;
					}, contact.getContactID()));
		}
		return contacts;
	}

	/**
	 * Builds comma-separated placeholders, e.g. 3 gives "?, ?, ?"; callers skip the query when the
	 * count would be 0.
	 */
	private static String placeholders(int count) {
		return String.join(", ", java.util.Collections.nCopies(count, "?"));
	}
}
