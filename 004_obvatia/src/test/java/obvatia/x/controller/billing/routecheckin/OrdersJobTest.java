/*
 * Opens the details page for one of two new routes that have no orders, and marks the orders tab
 * reviewed through OrdersTabController. It then checks each route's extra info directly from the
 * server's helper manager.
 */
package obvatia.x.controller.billing.routecheckin;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.WebSession;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.util.ConversationBean;
import obvatia.x.util.Utils;

import org.junit.jupiter.api.Test;

/**
 * The wearer maintenance (orders) tab of an opened route: its orders read from the server and the
 * tab marked reviewed there, the other route left as it was.
 */
class OrdersJobTest {

	@Test
	void ordersMarkedReviewed() throws Exception {
		WebSession web = WebSession.login("/x");
		RouteControl rc = web.routeControl("RCO1");
		RouteControl other = web.routeControl("RCO2");
		web.statuses("WO", "3");
		web.bean(ConversationBean.class).set(RouteCheckInForm.class, "currentObject", new RouteCheckinTableObject(rc));

		OrdersTabController orders = web.view("/routeCheckInDetails.xhtml").bean(OrdersTabController.class);
		assertThat(orders.getForm().getObjectsList()).isEmpty();
		// The reviewed button is enabled even though the order list is empty.
		assertThat(orders.isBtnReviewedDisabled()).isFalse();
		orders.markWearerMaintenanceReviewed();
		assertThat(orders.getForm().isReviewed()).isTrue();
		assertThat(web.messages).isEmpty();

		// Loaded by ID through the proxy rather than the page, so the flag is what was stored; the
		// second route is the contrast that stays false.
		assertThat(Utils.getProxy().getHelperMgr().genericLoad(rc.getID(), RouteControlExtraInfo.class).isWearerMaintenanceReview()).isTrue();
		assertThat(Utils.getProxy().getHelperMgr().genericLoad(other.getID(), RouteControlExtraInfo.class).isWearerMaintenanceReview()).isFalse();
	}
}
