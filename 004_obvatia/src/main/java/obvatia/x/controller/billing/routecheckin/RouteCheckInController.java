/*
 * Backs the route check-in list. When a route is opened, modifyAction prepares the conversation
 * for the details view: it clears the preview entry, refreshes the counts, records whether start
 * my day was reviewed, and then redirects to the overview tab.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.exceptions.ServerArchipelException;
import obvatia.x.controller.AbstractController;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.menu.WebXPage;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.util.ExceptionHandler;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

/**
 * The route check-in page: the routes of the chosen driving date; opening one (the form's MODIFY
 * action, which keeps it as "currentObject") shows its details on the overview tab.
 */
@Named
@ViewScoped
public class RouteCheckInController extends AbstractController<RouteCheckinTableObject, RouteCheckInForm> {

	private static final long serialVersionUID = 1L;

	@Inject
	private RouteCheckInForm form;

	@PostConstruct
	public void postConstruct() {
		super.init();
		// The form is initialised only after the base class has been set up.
		form.initForm();
	}

	@Override
	public String modifyAction(RouteCheckinTableObject selectedObject) {
		// Removes the form's "previewObject" entry from the conversation before the counts are
		// refreshed.
		conversationBean.set(RouteCheckInForm.class, "previewObject", null);
		RouteCheckInUtils.refreshCounts(conversationBean);
		try {
			// The review flag comes from the selected route control's ADDTO. If that lookup fails,
			// ExceptionHandler reports the error and the redirect below still happens.
			RouteCheckInUtils.setStartMyDayReviewed(conversationBean,
					RouteCheckInUtils.getRouteControlADDTO(selectedObject.getRc()).isReview());
		} catch (ServerArchipelException e) {
			ExceptionHandler.handleException(e);
		}
		// The outcome is the page's redirect name followed by "&tabIndexID=1", which passes tab
		// index 1 to the details page.
		return WebXPage.ROUTE_CHECK_IN_DETAILS_OVERVIEW.getNameRedirect() + "&tabIndexID=1";
	}

	@Override
	public RouteCheckInForm getForm() {
		return form;
	}

	@Override
	public void setForm(RouteCheckInForm form) {
		this.form = form;
	}
}
