package obvatia.x.model.billing;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.Route;
import obvatia.util.SelectionCriteria;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericTableForm;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The route check-in page: the route chosen ("currentObject"), the next route previewed
 * ("previewObject") and the tab counts are kept in the conversation under this class.
 */
@Named
@ViewScoped
public class RouteCheckInForm extends GenericTableForm<RouteCheckinTableObject> {

	private static final long serialVersionUID = 1L;

	private Date drivingDate;

	/**
	 * Loads the route controls of the plant for the driving date (today unless one was chosen).
	 */
	@Override
	public void initForm() {
		// A date already chosen is kept across reloads; only a missing date falls back to today.
		if (drivingDate == null) {
			// The start of today in the server's default time zone, so the day is the local
			// calendar day, not the UTC one.
			drivingDate = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("drivingDate", 1, new java.sql.Date(drivingDate.getTime()), 9);
		sc.addCondition("plant", 1, Utils.getCurrentPlantId(), 9);
		sc.addCondition("loadExtraInfo", 1, true, 9);
		try {
			List<RouteControl> routeControls = Utils.getProxy().getBillingMgr().genericGetAll(sc, RouteControl.class);
			// PDRouteControl.getCollection reads no route code: the plant's routes give it to the pages that
			// read getRoute().getRouteCode() (tab counts, next-route preview).
			Map<Long, Route> routes = ((List<Route>) Utils.getProxy().getDeliveryMgr().getAllRoutesForCombo(Utils.getCurrentPlantId(), null, false))
					.stream().collect(Collectors.toMap(Route::getID, route -> route));
			// A route missing from the plant's list keeps its own route code, since the fallback
			// is the route itself.
			routeControls.forEach(rc -> rc.getRoute().setRouteCode(routes.getOrDefault(rc.getRoute().getID(), rc.getRoute()).getRouteCode()));
			loadTableRecords(routeControls.stream().map(RouteCheckinTableObject::new).collect(Collectors.toList()));
		} catch (Exception e) {
			ExceptionHandler.handleException(e.getMessage(), e);
		}
	}

	public Date getDrivingDate() {
		return drivingDate;
	}

	public void setDrivingDate(Date drivingDate) {
		this.drivingDate = drivingDate;
	}

	@Override
	public String getTableFormTitle() {
		return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.grid.title");
	}

	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}
}
