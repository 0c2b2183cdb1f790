package obvatia.x.controller.billing.routecheckin;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.WebSession;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.ReasonCode;
import obvatia.x.controller.LicenseMenus;
import obvatia.x.helper.OverviewTableObject;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.util.ConversationBean;

import org.junit.jupiter.api.Test;
import org.primefaces.component.datatable.DataTable;

/**
 * Route check-in as its user works it: the routes of the day listed from the server, one opened on
 * the details page with its stops, a stop's visit status changed.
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
		assertThat(menus.getAllWorkSpotsForSysUserGroup()).extracting(PersistentObject::getID).containsExactly(-1L);

		RouteCheckInForm form = web.view("/routeCheckIn.xhtml").bean(RouteCheckInController.class).getForm();
		assertThat(form.getObjectsList()).extracting(PersistentObject::getID).contains(first.getID(), second.getID());
		RouteCheckinTableObject row = form.getObjectsList().stream().filter(r -> r.getID() == second.getID()).findFirst().get();
		form.setDataTable(new DataTable());
		form.setSelectedObject(row);
		assertThat(form.operationPerformed("MODIFY")).startsWith("/routeCheckInDetails.xhtml");
		assertThat(web.bean(ConversationBean.class).get(RouteCheckInForm.class, "currentObject")).isSameAs(row);

		StopsController stops = web.view("/routeCheckInDetails.xhtml").bean(StopsController.class);
		assertThat(stops.getForm().getObjectsList()).extracting(s -> s.getSt().getStopNumber()).containsExactly(1, 2);
		assertThat(stops.getForm().getObjectsList()).extracting(OverviewTableObject::getVisitStatus).containsOnly("To be visited");
	}

	@Test
	void stopMadeUndeliverable() throws Exception {
		WebSession web = WebSession.login("/x");
		RouteControl rc = web.routeControl("RCI3");
		web.stop(rc, 1);
		web.stop(rc, 2);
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
		stops.openChangeVisitStatusDialog();
		assertThat(web.scripts()).contains("PF('idChangeVisitStatusDialog').show();");
		ChangeVisitStatusController visit = web.bean(ChangeVisitStatusController.class);
		assertThat(visit.getReasonCodeList()).extracting(PersistentObject::getID).contains(closed.getID());
		visit.getForm().setUnableToDeliver(true);
		visit.getForm().setReasonCode(closed);
		assertThat(visit.save()).startsWith("/routeCheckInDetails.xhtml");

		assertThat(stops.getForm().getObjectsList()).extracting(OverviewTableObject::getVisitStatus).containsExactly("To be visited", "Undeliverable");
	}
}
