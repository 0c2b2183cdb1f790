/*
 * Three tests log in, create routes and stops on the server, and drive the route check-in list and
 * details pages through their beans, using the conversation's current object to carry the chosen
 * route between them. The third installs a licence that adds the preview module for the plant and
 * resets the proxies' module cache. It then settles each route twice around the preview page. A
 * finally block restores the licence and cache, so later tests run with the licence they started
 * with.
 */
package obvatia.x.controller.billing.routecheckin;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.WebSession;
import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Module;
import obvatia.bl.PersistentObject;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlAD;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.garment.ReasonCode;
import obvatia.license.LicInfo;
import obvatia.proxy.ProxyUtils;
import obvatia.x.controller.LicenseMenus;
import obvatia.x.helper.OverviewTableObject;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.util.ConversationBean;
import obvatia.x.util.Utils;

import java.lang.reflect.Field;
import java.sql.Date;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.primefaces.component.datatable.DataTable;

/**
 * Route check-in as its user works it: the routes of the day listed from the server, one opened on
 * the details page with its stops, a stop's visit status changed; with the next-route preview
 * licensed, two routes settled after their next route is previewed and left with "Previous route",
 * a settled route not settled again.
 */
class RouteCheckInJobTest {

	@Test
	void routesOfTheDayOpenOnTheirStops() throws Exception {
		WebSession web = WebSession.login("/x");
		RouteControl first = web.routeControl("RCI1");
		RouteControl second = web.routeControl("RCI2");
		web.stop(second, 1);
		web.stop(second, 2);
		LicenseMenus menus = web.bean(LicenseMenus.class);
		menus.retrieveAllWorkSpotsAndMenuItemsForUserGroup(); // the plant has no menus
		// With no menus, the user's workspot list holds a single entry whose ID is -1.
		assertThat(menus.getAllWorkSpotsForSysUserGroup()).extracting(PersistentObject::getID).containsExactly(-1L);

		RouteCheckInForm form = web.view("/routeCheckIn.xhtml").bean(RouteCheckInController.class).getForm();
		assertThat(form.getObjectsList()).extracting(PersistentObject::getID).contains(first.getID(), second.getID());
		RouteCheckinTableObject row = form.getObjectsList().stream().filter(r -> r.getID() == second.getID()).findFirst().get();
		// The list form gets a DataTable and a selected row before operationPerformed. MODIFY both
		// returns the details outcome and puts that same row object, not a copy, into the
		// conversation.
		form.setDataTable(new DataTable());
		form.setSelectedObject(row);
		assertThat(form.operationPerformed("MODIFY")).startsWith("/routeCheckInDetails.xhtml");
		assertThat(web.bean(ConversationBean.class).get(RouteCheckInForm.class, "currentObject")).isSameAs(row);

		StopsController stops = web.view("/routeCheckInDetails.xhtml").bean(StopsController.class);
		// Stops come back ordered by number, and all start as To be visited.
		assertThat(stops.getForm().getObjectsList()).extracting(s -> s.getSt().getStopNumber()).containsExactly(1, 2);
		assertThat(stops.getForm().getObjectsList()).extracting(OverviewTableObject::getVisitStatus).containsOnly("To be visited");
	}

	@Test
	void stopMadeUndeliverable() throws Exception {
		WebSession web = WebSession.login("/x");
		RouteControl rc = web.routeControl("RCI3");
		web.stop(rc, 1);
		web.stop(rc, 2);
		// The reason code is created in a server session and returned, so the dialog's reason list
		// can be matched by its ID.
		ReasonCode closed = web.server.inServerSession(mgr -> {
			ReasonCode reason = new ReasonCode();
			reason.setCode("RCI3");
			reason.setInvoiceAdjustment(1);
			reason.addDescription(new DescriptionObject('I', web.server.user.getLanguage(), "Customer closed"));
			mgr.genericCreate(reason);
			return reason;
		});
		web.bean(ConversationBean.class).set(RouteCheckInForm.class, "currentObject", new RouteCheckinTableObject(rc));

		StopsController stops = web.view("/routeCheckInDetails.xhtml").bean(StopsController.class);
		stops.getForm().setDataTable(new DataTable());
		stops.getForm().setSelectedObject(stops.getForm().getObjectsList().get(1));
		assertThat(stops.isChangeVisitStatusBtnEnabled()).isTrue();
		// Opening the dialog shows it through a PrimeFaces script; the controller bean is then
		// read for its reasons.
		stops.openChangeVisitStatusDialog();
		assertThat(web.scripts()).contains("PF('idChangeVisitStatusDialog').show();");
		ChangeVisitStatusController visit = web.bean(ChangeVisitStatusController.class);
		assertThat(visit.getReasonCodeList()).extracting(PersistentObject::getID).contains(closed.getID());
		visit.getForm().setUnableToDeliver(true);
		visit.getForm().setReasonCode(closed);
		assertThat(visit.save()).startsWith("/routeCheckInDetails.xhtml");

		// The list the stops controller already holds is checked without a new view, and only the
		// second stop has changed.
		assertThat(stops.getForm().getObjectsList()).extracting(OverviewTableObject::getVisitStatus).containsExactly("To be visited", "Undeliverable");
	}

	@Test
	void routesSettledAfterTheirNextRouteIsPreviewed() throws Exception {
		WebSession web = WebSession.login("/x");
		ServerMgr serverMgr = web.server.bean(ServerMgr.class);
		// The licence in force is kept so the finally block can put it back under the same key.
		LicInfo licensed = serverMgr.getLatestLicInfo();
		PlantInfo plant = new PlantInfo(web.server.plant.getCode(), web.server.plant.getName(), List.of(new Module(ABSModules.UNFCUSTOM.name(), "Y",
				List.of()), new Module(ABSModules.WEBRCINEXTROUTEPREVIEW.name(), "Y", List.of())));
		plant.setID(web.server.plant.getID());
		LicInfo withPreview = new LicInfo();
		withPreview.getPlants().add(plant);
		serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), withPreview);
		// Called after every licence change, here and in the finally block.
		webAppStarted();
		try {
			web.statuses("WO", "3");
			web.statuses("IN", "1", "2", "3", "4");
			web.statuses("PN", "10", "20", "30", "40", "50", "60");
			ConversationBean conversation = web.bean(ConversationBean.class);
			Map<RouteControl, RouteControl> nextRoutes = new LinkedHashMap<>();
			for (String code : List.of("RCP1", "RCP2")) {
				RouteControl rc = web.routeControl(code);
				// Each route gets, in one transaction, a changed pocket PC status, a reviewed
				// start-of-day record and a route for the next day with its own extra info. The
				// map keeps that next route for each route, in insertion order.
				nextRoutes.put(rc, web.server.inServerTransaction(mgr -> {
					// uploaded from the route assistant, its start of day reviewed
					RouteControl uploaded = mgr.genericLoad(rc.getID(), RouteControl.class);
					uploaded.setPocketPCStatus(2);
					mgr.genericUpdate(uploaded);
					RouteControlAD startOfDay = new RouteControlAD(rc.getID());
					startOfDay.setReview(true);
					mgr.genericCreate(startOfDay);
					RouteControl tomorrow = new RouteControl();
					tomorrow.setRoute(rc.getRoute());
					tomorrow.setPlant(web.server.plant);
					tomorrow.setSettlementstatus(1);
					tomorrow.setDrivingDate(Date.valueOf(LocalDate.now().plusDays(1)));
					mgr.genericCreate(tomorrow);
					mgr.genericCreate(new RouteControlExtraInfo(tomorrow.getID()));
					return tomorrow;
				}));
			}
			RouteCheckInForm list = web.view("/routeCheckIn.xhtml").bean(RouteCheckInController.class).getForm();
			assertThat(list.getObjectsList()).extracting(PersistentObject::getID).contains(nextRoutes.keySet().stream().map(PersistentObject::getID).toArray(Long[]::new));
			for (Map.Entry<RouteControl, RouteControl> route : nextRoutes.entrySet()) {
				RouteControl rc = route.getKey();
				RouteControl next = route.getValue();
				// the route opened from the route check-in list
				list = web.view("/routeCheckIn.xhtml").bean(RouteCheckInController.class).getForm();
				list.setDataTable(new DataTable());
				list.setSelectedObject(list.getObjectsList().stream().filter(r -> r.getID() == rc.getID()).findFirst().get());
				assertThat(list.operationPerformed("MODIFY")).startsWith("/routeCheckInDetails.xhtml");
				// The orders tab is marked reviewed before the first settle.
				web.view("/routeCheckInDetails.xhtml").bean(OrdersTabController.class).markWearerMaintenanceReviewed();

				web.view("/routeCheckInDetails.xhtml").bean(StopsController.class).settleRoute(false);
				// The failure text lists the page messages, so a settle that did not redirect
				// shows why.
				assertThat(web.redirects).as(web.messages.stream().map(m -> m.getSummary()).toList().toString()).isNotEmpty();
				assertThat(web.redirects.get(web.redirects.size() - 1)).contains("/routeCheckInDetailsPreview.xhtml");
				// The first settle redirects to the preview page with the next route as the
				// conversation's preview object.
				assertThat(((RouteCheckinTableObject) conversation.get(RouteCheckInForm.class, "previewObject")).getID()).isEqualTo(next.getID());
				// the preview page's "Previous route"
				web.view("/routeCheckInDetailsPreview.xhtml").bean(StopsController.class).previousRoute();
				assertThat(web.redirects.get(web.redirects.size() - 1)).contains("/routeCheckInDetails.xhtml");
				// Leaving the preview through Previous route records on the server that the next
				// route was previewed.
				assertThat(Utils.getProxy().getBillingMgr().genericLoad(rc.getID(), RouteControlExtraInfo.class).isNextRoutePreview()).isTrue();

				// The second settle adds no redirect and leaves the settlement status at 3 or 4.
				int redirects = web.redirects.size();
				web.view("/routeCheckInDetails.xhtml").bean(StopsController.class).settleRoute(false);
				assertThat(web.redirects).hasSize(redirects);
				assertThat(Utils.getProxy().getBillingMgr().getRouteControlSettlementstatus(rc.getID())).isIn(3, 4);
			}
			// settled already
			web.view("/routeCheckInDetails.xhtml").bean(StopsController.class).settleRoute(false);
			assertThat(web.messages).isNotEmpty();
		} finally {
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
			webAppStarted();
		}
	}

	/** The web app started with the licence in force: its proxies read the licensed modules anew. */
	private static void webAppStarted() throws Exception {
		// The flag is private, hence setAccessible; setting it to false on the ProxyUtils instance
		// is the whole reset.
		Field loaded = ProxyUtils.class.getDeclaredField("moduleListsLoaded");
		loaded.setAccessible(true);
		loaded.setBoolean(ProxyUtils.getInstance(), false);
	}
}
