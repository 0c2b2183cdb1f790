package obvatia.x.model.billing.routecheckin;

import obvatia.bl.billing.RouteControlAD;
import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericForm;
import obvatia.x.util.Utils;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

/**
 * The start-my-day tab of route check-in: the start-of-day review of the route.
 */
@Named
@ViewScoped
public class StartMyDayTabForm extends GenericForm<RouteControlAD> {

	private static final long serialVersionUID = 1L;

	/**
	 * True when the start of the day was reviewed by the logged-in user.
	 */
	public boolean isStartMyDaySameUser() {
		RouteControlAD startMyDay = getCurrentObject();
		// The record must be marked reviewed. An unreviewed one gives false even when the user IDs
		// match.
		return startMyDay != null && startMyDay.isReview()
				&& startMyDay.getSystemUserID() == Utils.getProxy().getSysUserProfile().getID();
	}

	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}
}
