/*
 * Gives the start-my-day tab a review of the route control held in the conversation. It does this
 * once, when the view-scoped bean is built. postConstruct converts that route control and stores
 * it as the current object of the injected form, which getForm hands to the shared controller
 * base.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlAD;
import obvatia.exceptions.ServerArchipelException;
import obvatia.x.controller.AbstractController;
import obvatia.x.model.billing.routecheckin.StartMyDayTabForm;
import obvatia.x.util.ExceptionHandler;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

/**
 * The start-my-day tab of route check-in: loads the start-of-day review of the current route.
 */
@Named
@ViewScoped
public class StartMyDayTabController extends AbstractController<RouteControlAD, StartMyDayTabForm> {

	private static final long serialVersionUID = 1L;

	@Inject
	private StartMyDayTabForm form;

	@PostConstruct
	public void postConstruct() {
		super.init();
		// A null result means no route has been chosen, so the form is left as it was and nothing
		// is converted.
		RouteControl rc = RouteCheckInUtils.getCurrentRouteControl(conversationBean);
		if (rc == null) {
			return;
		}
		try {
			form.setCurrentObject(RouteCheckInUtils.getRouteControlADDTO(rc));
		} catch (ServerArchipelException e) {
			ExceptionHandler.handleException(e);
		}
	}

	@Override
	public StartMyDayTabForm getForm() {
		return form;
	}

	@Override
	public void setForm(StartMyDayTabForm form) {
		this.form = form;
	}
}
