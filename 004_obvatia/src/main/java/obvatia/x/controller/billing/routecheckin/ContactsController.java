/*
 * Backs the contacts tab of route check-in. On creation it restores the 'show for all routes' flag
 * from the HTTP session. It then loads the contacts of the conversation's current route control
 * from the contact manager and wraps each one in a ContactsTableObject for the form's table.
 * Opening a contact only returns the redirect to the details page.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.billing.RouteControl;
import obvatia.exceptions.ServerArchipelException;
import obvatia.x.controller.AbstractController;
import obvatia.x.helper.ContactsTableObject;
import obvatia.x.menu.WebXPage;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.stream.Collectors;

/**
 * The contacts tab of route check-in: the contacts of the current route (of all routes with
 * 'show for all routes'); opening one shows its details page.
 */
@Named
@ViewScoped
public class ContactsController extends AbstractController<ContactsTableObject, ContactsForm> {

	private static final long serialVersionUID = 1L;

	@Inject
	private ContactsForm form;

	@PostConstruct
	public void postConstruct() {
		super.init();
		// Read under this exact session key. The stored value must be a Boolean; when it is
		// absent, the form keeps its own default.
		Object showForAllRoutes = FacesContext.getCurrentInstance().getExternalContext().getSessionMap().get("showForAllRooutes");
		if (showForAllRoutes != null) {
			form.setShowForAllRoutes((boolean) showForAllRoutes);
		}
		// Loads after the flag is restored, so the first query already uses it.
		loadTableRecords();
	}

	/**
	 * Reads the contacts again from the server; nothing without a current route.
	 */
	public void loadTableRecords() {
		RouteControl rc = RouteCheckInUtils.getCurrentRouteControl(conversationBean);
		if (rc == null) {
			return;
		}
		// The reviewed flag is set from the route control before the server call, so it is updated
		// even if that call fails.
		form.setReviewed(rc.getRouteControlExtraInfo().isContactsReview());
		try {
			// The flag decides whether the contacts of all routes or only of this route are
			// requested.
			form.loadTableRecords(Utils.getProxy().getContactMgr().getContactsForRouteCheckIn(rc.getID(), form.isShowForAllRoutes()).stream()
					.map(ContactsTableObject::new).collect(Collectors.toList()));
		} catch (ServerArchipelException ex) {
			// On a server error the table keeps its previous rows and the message goes to
			// ExceptionHandler.
			ExceptionHandler.handleException(ex.getMessage(), ex);
		}
	}

	@Override
	public String modifyAction(ContactsTableObject selectedObject) {
		// The selected row is not used here; only the redirect outcome is returned.
		return WebXPage.ROUTE_CHECK_IN_CONTACT_DETAILS.getNameRedirect();
	}

	@Override
	public ContactsForm getForm() {
		return form;
	}

	@Override
	public void setForm(ContactsForm form) {
		this.form = form;
	}
}
