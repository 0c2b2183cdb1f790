/*
 * Models a contact record as a PersistentObject: whom it concerns (customer link, contact person,
 * department link, business unit, stop), how it is classed (category, cause, resolution, priority,
 * status) and who moved it through each stage, with a user profile, a user name and a date per
 * stage. Follow-up notes are held as a list of ContactFollowUpNote, and
 * generateNewFollowUpNotesString turns that list into one text, newest first. Everything else is
 * plain state set and read by callers; no method here changes status or dates on its own.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.plant.BusinessUnit;
import java.text.SimpleDateFormat;
import java.util.Comparator;

public class Contact extends PersistentObject {

	private BusinessUnit businessUnit;
	/**
	 * newDate, inProgressDate, closeDate, completedDate and reviewedDate are java.util.Date, while
	 * followUpDate is a java.sql.Timestamp; callers must pass the matching type.
	 */
	private Date newDate;
	/**
	 * Each stage keeps both a SysUserProfile field and a user name string; the setters are
	 * independent, so nothing here keeps a name in step with its profile.
	 */
	private String createdByUserName;
	private String inProgressByUserName;
	private Date inProgressDate;
	private String closedByUserName;
	private Date closeDate;
	private CustomerLink customerLink;
	private ContactPerson contactPerson;
	private DepartmentLink departmentLink;
	private ContactCategory contactCategory;
	private long callNumber;
	private int priority;
	private String contactNotes;
	private boolean showOnRouteAssistant;
	/**
	 * An int whose values are not interpreted in this class; no transitions between them are
	 * checked.
	 */
	private int status;
	private Stop stop;
	private String followUpByUserName;
	private java.sql.Timestamp followUpDate;
	/**
	 * Null until setFollowUpNotesList is called; getFollowUpNotesList returns this list itself, so
	 * changes made through it show in the contact and in later calls to
	 * generateNewFollowUpNotesString.
	 */
	private List<ContactFollowUpNote> followUpNotesList;
	private SysUserProfile createdByUser;
	private String contactPersonName;
	private SysUserProfile followUpByUser;
	private SysUserProfile inProgressByUser;
	private SysUserProfile closedByUser;
	private ContactResolution contactResolution;
	/**
	 * Like newFollowUpNoteAdded and followUpByRoute, this flag is only set by callers; nothing in
	 * this class sets or resets it.
	 */
	private boolean defaultFollowUpDateChanged;
	private Date completedDate;
	private SysUserProfile completedByUser;
	private String completedByUserName;
	private boolean newFollowUpNoteAdded;
	private boolean followUpByRoute;
	private ContactCause contactCause;
	/**
	 * An untyped ArrayList, so the element type is not fixed by this class.
	 */
	private ArrayList linkContactCustomerList;
	private String contactEmail;
	private SysUserProfile reviewedByUser;
	private String reviewedByUserName;
	private Date reviewedDate;

	private ContactTeleservices contactTeleservices;
	private String attachment;
	/**
	 * A plain text field separate from followUpNotesList; generateNewFollowUpNotesString does not
	 * write it, so a caller that wants the joined text stored must pass the result to
	 * setFollowUpNotes.
	 */
	private String followUpNotes;
	/**
	 * blockDepartureOnStop and checkBeforeRouteStart are ints, not booleans; their values are not
	 * interpreted here.
	 */
	private int blockDepartureOnStop;
	private int checkBeforeRouteStart;
	private String title;
	private String contactPhone;
	/**
	 * Passes id -1 to the id constructor; all other fields start at Java defaults: null objects,
	 * zero numbers and false flags.
	 */
	public Contact() {
		this(-1);
	}

	public Contact(long id) {
		super(id);
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Date getNewDate() {
		return newDate;
	}

	public void setNewDate(Date newDate) {
		this.newDate = newDate;
	}

	public void setCreatedByUserName(String createdByUserName) {
		this.createdByUserName = createdByUserName;
	}

	public void setInProgressByUserName(String inProgressByUserName) {
		this.inProgressByUserName = inProgressByUserName;
	}

	public void setInProgressDate(Date inProgressDate) {
		this.inProgressDate = inProgressDate;
	}

	public void setClosedByUserName(String closedByUserName) {
		this.closedByUserName = closedByUserName;
	}

	public void setCloseDate(Date closeDate) {
		this.closeDate = closeDate;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public void setContactCategory(ContactCategory contactCategory) {
		this.contactCategory = contactCategory;
	}

	public long getCallNumber() {
		return callNumber;
	}

	public void setCallNumber(long callNumber) {
		this.callNumber = callNumber;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setContactNotes(String contactNotes) {
		this.contactNotes = contactNotes;
	}

	public void setShowOnRouteAssistant(boolean showOnRouteAssistant) {
		this.showOnRouteAssistant = showOnRouteAssistant;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public void setFollowUpByUserName(String followUpByUserName) {
		this.followUpByUserName = followUpByUserName;
	}

	public java.sql.Timestamp getFollowUpDate() {
		return followUpDate;
	}

	public void setFollowUpDate(java.sql.Timestamp followUpDate) {
		this.followUpDate = followUpDate;
	}

	public List<ContactFollowUpNote> getFollowUpNotesList() {
		return followUpNotesList;
	}

	public void setFollowUpNotesList(List<ContactFollowUpNote> followUpNotesList) {
		this.followUpNotesList = followUpNotesList;
	}

	public SysUserProfile getCreatedByUser() {
		return createdByUser;
	}

	public void setCreatedByUser(SysUserProfile createdByUser) {
		this.createdByUser = createdByUser;
	}

	public void setContactPersonName(String contactPersonName) {
		this.contactPersonName = contactPersonName;
	}

	public SysUserProfile getFollowUpByUser() {
		return followUpByUser;
	}

	public void setFollowUpByUser(SysUserProfile followUpByUser) {
		this.followUpByUser = followUpByUser;
	}

	public void setInProgressByUser(SysUserProfile inProgressByUser) {
		this.inProgressByUser = inProgressByUser;
	}

	public void setClosedByUser(SysUserProfile closedByUser) {
		this.closedByUser = closedByUser;
	}

	public ContactResolution getContactResolution() {
		return contactResolution;
	}

	public void setContactResolution(ContactResolution contactResolution) {
		this.contactResolution = contactResolution;
	}

	public boolean isDefaultFollowUpDateChanged() {
		return defaultFollowUpDateChanged;
	}

	public void setDefaultFollowUpDateChanged(boolean defaultFollowUpDateChanged) {
		this.defaultFollowUpDateChanged = defaultFollowUpDateChanged;
	}

	public void setCompletedDate(Date completedDate) {
		this.completedDate = completedDate;
	}

	public void setCompletedByUser(SysUserProfile completedByUser) {
		this.completedByUser = completedByUser;
	}

	public void setCompletedByUserName(String completedByUserName) {
		this.completedByUserName = completedByUserName;
	}

	public void setNewFollowUpNoteAdded(boolean newFollowUpNoteAdded) {
		this.newFollowUpNoteAdded = newFollowUpNoteAdded;
	}

	public boolean isFollowUpByRoute() {
		return followUpByRoute;
	}

	public void setFollowUpByRoute(boolean followUpByRoute) {
		this.followUpByRoute = followUpByRoute;
	}

	public void setContactCause(ContactCause contactCause) {
		this.contactCause = contactCause;
	}

	public void setLinkContactCustomerList(ArrayList linkContactCustomerList) {
		this.linkContactCustomerList = linkContactCustomerList;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public void setReviewedByUser(SysUserProfile reviewedByUser) {
		this.reviewedByUser = reviewedByUser;
	}

	public void setReviewedByUserName(String reviewedByUserName) {
		this.reviewedByUserName = reviewedByUserName;
	}

	public void setReviewedDate(Date reviewedDate) {
		this.reviewedDate = reviewedDate;
	}

	/**
	 * All follow-up notes as one text, newest first, each as "date user: note" on its own line.
	 */
	public String generateNewFollowUpNotesString() {
		// A null or empty list gives the empty string, not null, so callers can append the result
		// without a check.
		if (followUpNotesList == null || followUpNotesList.isEmpty()) {
			return "";
		}
		// Sorts a copy so the stored list keeps the order it was given in.
		List<ContactFollowUpNote> notes = new ArrayList<>(followUpNotesList);
		// Orders by creationTimestamp, latest first, with null timestamps at the end. Example:
		// notes stamped 09:00, null and 14:30 on the same day come out as 14:30, 09:00, then the
		// null one.
		notes.sort(Comparator.comparing(ContactFollowUpNote::getCreationTimestamp, Comparator.nullsLast(Comparator.reverseOrder())));
		StringBuilder sb = new StringBuilder();
		// A new SimpleDateFormat per call, since that class is not thread-safe and must not be
		// shared across threads; the pattern keeps minutes and drops seconds.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (ContactFollowUpNote note : notes) {
			// Puts the platform line separator between entries only, so the text has no leading or
			// trailing line break.
			if (sb.length() > 0) {
				sb.append(System.lineSeparator());
			}
			// Each null part becomes the empty string, but the separators stay: a note stamped at
			// 14:30 by user u1 with text 'call back' yields its date followed by ' 14:30 u1: call
			// back', while one with a null timestamp and a null user yields ' : call back' with a
			// leading space.
			sb.append(note.getCreationTimestamp() == null ? "" : format.format(note.getCreationTimestamp())).append(" ")
					.append(note.getCreatedByUserName() == null ? "" : note.getCreatedByUserName()).append(": ")
					.append(note.getNote() == null ? "" : note.getNote());
		}
		return sb.toString();
	}

	public String getContactPersonName() {
		return contactPersonName;
	}

	public String getContactNotes() {
		return contactNotes;
	}

	public ContactTeleservices getContactTeleservices() {
		return contactTeleservices;
	}

	public void setContactTeleservices(ContactTeleservices contactTeleservices) {
		this.contactTeleservices = contactTeleservices;
	}

	/**
	 * A single string; its content is not interpreted in this class.
	 */
	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public void setFollowUpNotes(String followUpNotes) {
		this.followUpNotes = followUpNotes;
	}

	public int getBlockDepartureOnStop() {
		return blockDepartureOnStop;
	}

	public void setBlockDepartureOnStop(int blockDepartureOnStop) {
		this.blockDepartureOnStop = blockDepartureOnStop;
	}

	public int getCheckBeforeRouteStart() {
		return checkBeforeRouteStart;
	}

	public void setCheckBeforeRouteStart(int checkBeforeRouteStart) {
		this.checkBeforeRouteStart = checkBeforeRouteStart;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public String getInProgressByUserName() {
		return inProgressByUserName;
	}

	public Date getInProgressDate() {
		return inProgressDate;
	}

	public String getClosedByUserName() {
		return closedByUserName;
	}

	public Date getCloseDate() {
		return closeDate;
	}

	public DepartmentLink getDepartmentLink() {
		return departmentLink;
	}

	public ContactCategory getContactCategory() {
		return contactCategory;
	}

	public boolean isShowOnRouteAssistant() {
		return showOnRouteAssistant;
	}

	public Stop getStop() {
		return stop;
	}

	public String getFollowUpByUserName() {
		return followUpByUserName;
	}

	public SysUserProfile getInProgressByUser() {
		return inProgressByUser;
	}

	public SysUserProfile getClosedByUser() {
		return closedByUser;
	}

	public Date getCompletedDate() {
		return completedDate;
	}

	public SysUserProfile getCompletedByUser() {
		return completedByUser;
	}

	public String getCompletedByUserName() {
		return completedByUserName;
	}

	public ContactCause getContactCause() {
		return contactCause;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public SysUserProfile getReviewedByUser() {
		return reviewedByUser;
	}

	public String getReviewedByUserName() {
		return reviewedByUserName;
	}

	public Date getReviewedDate() {
		return reviewedDate;
	}

	public String getFollowUpNotes() {
		return followUpNotes;
	}

	public String getCreatedByUserName() {
		return createdByUserName;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}
}
