package obvatia.scan.controller.routereturns;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.WebSession;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.Depot;
import obvatia.scan.converters.SelectDepotConvertor;
import obvatia.x.util.Utils;

import org.junit.jupiter.api.Test;

/**
 * Route returns as its user works it: the routes of the day of a depot chosen, one of them taken
 * and completed on the server.
 */
class RouteReturnsJobTest {

	@Test
	void routeOfADepotChosenAndCompleted() throws Exception {
		WebSession web = WebSession.login("/scan");
		RouteControl first = web.routeControl("RRD1");
		RouteControl second = web.routeControl("RRD2");
		// These are the statuses the route returns jobs read; each one is created only once per
		// JVM.
		web.statuses("UI", "70");
		web.statuses("PN", "10", "20", "30", "40", "50", "60");

		RouteReturnsController returns = web.view("/routeReturns.xhtml").bean(RouteReturnsController.class);
		returns.selectDay();
		RouteControlView select = web.bean(RouteControlView.class);
		assertThat(select.getDepotList()).extracting(Depot::getCode).contains("RRD1", "RRD2");
		// the depot chosen in the dialog, as its converter gives it (the ID only)
		long depotID = select.getDepotList().stream().filter(d -> "RRD2".equals(d.getCode())).findFirst().get().getID();
		// The converter gives a depot holding only the ID, as the dialog does, so loading the
		// route controls must work from the ID alone.
		select.setDepot((Depot) new SelectDepotConvertor().getAsObject(null, null, String.valueOf(depotID)));
		select.loadRouteControlList();
		// Only the control of the RRD2 depot is listed; the RRD1 control is left out.
		assertThat(select.getRouteControlList()).extracting(PersistentObject::getID).containsExactly(second.getID());
		returns.setCurrentObjectRoute();
		assertThat(returns.getForm().getCurrentObject().getID()).isEqualTo(second.getID());

		returns.completeRoute();
		// No script means no error dialog; if it fails, the form's message is shown.
		assertThat(web.scripts()).as(String.valueOf(returns.getForm().getMessage())).isEmpty();
		assertThat(returns.getForm().getCurrentObject()).isNull();
		// Only the completed route control changes its return status; the other one stays at 0.
		assertThat(Utils.getProxy().getHelperMgr().genericLoad(second.getID(), RouteControl.class).getReturnStatus()).isEqualTo(3);
		assertThat(Utils.getProxy().getHelperMgr().genericLoad(first.getID(), RouteControl.class).getReturnStatus()).isZero();
	}
}
