/*
 * Holds the state of the contact detail page. This state includes the contact, its note dates, the
 * follow-up settings and the users available for choosing. The contact must be set before init is
 * called, because init copies its follow-up date, route flag and user into the page's editable
 * fields. init also names the contacts form as the parent list the page steps through.
 */
package obvatia.x.model.billing.routecheckin;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.dto.billing.DTOContactNotesDates;
import obvatia.x.controller.billing.routecheckin.ContactsForm;
import obvatia.x.helper.ContactsTableObject;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericForm;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The contact detail page of route check-in: the contact, its note dates and who follows it up
 * (the route or a user) and when.
 */
@Named
@ViewScoped
public class ContactDetailsForm extends GenericForm<ContactsTableObject> {

	private static final long serialVersionUID = 1L;

	private Contact contact;
	private DTOContactNotesDates contactNotesDatesDTO;
	private Date followUpDate;
	private boolean followUpByRoute;
	private SysUserProfile followUpByUser;
	/**
	 * This list starts empty, so the getter returns an empty list and not null until a list is
	 * set.
	 */
	private List<SysUserProfile> systemUserList = new ArrayList<>();

	/**
	 * Takes the follow-up fields from the contact loaded before; the contacts table is the list the
	 * page steps through.
	 */
	public void init() {
		// This step runs even when no contact is set, so the parent form is always named
		// regardless of what follows.
		setParentFormClass(ContactsForm.class);
		// With no contact, the follow-up fields keep their earlier values and are not cleared.
		// Calling init before setContact therefore leaves the page showing the previous or default
		// follow-up settings.
		if (contact != null) {
			followUpDate = contact.getFollowUpDate();
			followUpByRoute = contact.isFollowUpByRoute();
			followUpByUser = contact.getFollowUpByUser();
		}
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public DTOContactNotesDates getContactNotesDatesDTO() {
		return contactNotesDatesDTO;
	}

	public void setContactNotesDatesDTO(DTOContactNotesDates contactNotesDatesDTO) {
		this.contactNotesDatesDTO = contactNotesDatesDTO;
	}

	public Date getFollowUpDate() {
		return followUpDate;
	}

	public void setFollowUpDate(Date followUpDate) {
		this.followUpDate = followUpDate;
	}

	public boolean isFollowUpByRoute() {
		return followUpByRoute;
	}

	public void setFollowUpByRoute(boolean followUpByRoute) {
		this.followUpByRoute = followUpByRoute;
	}

	public SysUserProfile getFollowUpByUser() {
		return followUpByUser;
	}

	public void setFollowUpByUser(SysUserProfile followUpByUser) {
		this.followUpByUser = followUpByUser;
	}

	public List<SysUserProfile> getSystemUserList() {
		return systemUserList;
	}

	public void setSystemUserList(List<SysUserProfile> systemUserList) {
		this.systemUserList = systemUserList;
	}

	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}
}
