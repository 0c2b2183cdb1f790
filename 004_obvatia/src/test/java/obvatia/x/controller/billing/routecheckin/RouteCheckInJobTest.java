package obvatia.x.controller.billing.routecheckin;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.WebSession;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.util.ConversationBean;

import org.junit.jupiter.api.Test;
import org.primefaces.component.datatable.DataTable;

/**
 * Route check-in as its user works it: the routes of the day listed from the server, one opened on
 * the details page with its stops.
 */
class RouteCheckInJobTest {

	@Test
	void routesOfTheDayOpenOnTheirStops() throws Exception {
		WebSession web = WebSession.login("/x");
		RouteControl first = web.routeControl("RCI1");
		RouteControl second = web.routeControl("RCI2");

		RouteCheckInForm form = web.view("/routeCheckIn.xhtml").bean(RouteCheckInController.class).getForm();
		assertThat(form.getObjectsList()).extracting(PersistentObject::getID).contains(first.getID(), second.getID());
		RouteCheckinTableObject row = form.getObjectsList().stream().filter(r -> r.getID() == second.getID()).findFirst().get();
		form.setDataTable(new DataTable());
		form.setSelectedObject(row);
		assertThat(form.operationPerformed("MODIFY")).startsWith("/routeCheckInDetails.xhtml");
		assertThat(web.bean(ConversationBean.class).get(RouteCheckInForm.class, "currentObject")).isSameAs(row);

		StopsController stops = web.view("/routeCheckInDetails.xhtml").bean(StopsController.class);
		assertThat(stops.getForm().getObjectsList()).isEmpty();
	}
}
