package obvatia.x.controller.billing.routecheckin;

import obvatia.x.controller.AbstractBasicController;
import obvatia.x.model.billing.routecheckin.RouteCheckInDetailsForm;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

/**
 * The tabs of the route check-in details page: the open tab comes from the request parameter
 * tabIndexID and is kept in the conversation, so the detail pages can return to it.
 */
@Named
@ViewScoped
public class RouteCheckInDetailsController extends AbstractBasicController {

	private static final long serialVersionUID = 1L;

	private int tabIndex;

	@PostConstruct
	public void postConstruct() {
		super.init();
		String param = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("tabIndexID");
		Object stored = conversationBean.get(RouteCheckInDetailsForm.class, "tabIndexID");
		// A numeric request parameter wins and goes through setTabIndex, so the conversation keeps
		// it for the pages that come back to this one.
		if (param != null && param.matches("\\d+")) {
			setTabIndex(Integer.parseInt(param));
		} else if (stored != null && String.valueOf(stored).matches("\\d+")) {
			// Without a numeric parameter the stored tab is used, assigned directly because
			// writing it back would change nothing. With neither, the tab stays 0.
			tabIndex = Integer.parseInt(String.valueOf(stored));
		}
	}

	public int getTabIndex() {
		return tabIndex;
	}

	public void setTabIndex(int tabIndex) {
		this.tabIndex = tabIndex;
		conversationBean.set(RouteCheckInDetailsForm.class, "tabIndexID", tabIndex);
	}
}
