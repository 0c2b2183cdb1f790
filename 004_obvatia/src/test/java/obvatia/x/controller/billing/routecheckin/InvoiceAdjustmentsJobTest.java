package obvatia.x.controller.billing.routecheckin;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.WebSession;
import obvatia.bl.billing.RouteControl;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.util.ConversationBean;

import org.junit.jupiter.api.Test;

/**
 * The invoice adjustments tab of an opened route: its adjustments listed and the tab marked
 * reviewed on the server.
 */
class InvoiceAdjustmentsJobTest {

	@Test
	void adjustmentsMarkedReviewed() throws Exception {
		WebSession web = WebSession.login("/x");
		RouteControl rc = web.routeControl("RCI4");
		web.routeControl("RCI5");
		web.bean(ConversationBean.class).set(RouteCheckInForm.class, "currentObject", new RouteCheckinTableObject(rc));

		InvoiceAdjustmentsController adjustments = web.view("/routeCheckInDetails.xhtml").bean(InvoiceAdjustmentsController.class);
		assertThat(adjustments.getForm().getObjectsList()).isEmpty();
		assertThat(adjustments.getForm().isReviewed()).isFalse();
		adjustments.markInvoiceAdjustmentsReviewed();
		assertThat(adjustments.getForm().isReviewed()).isTrue();

		RouteCheckInForm routes = web.view("/routeCheckIn.xhtml").bean(RouteCheckInController.class).getForm();
		assertThat(routes.getObjectsList()).filteredOn(r -> r.getID() == rc.getID())
				.extracting(r -> r.getRc().getRouteControlExtraInfo().isInvoiceAdjustmentReview()).containsExactly(true);
		assertThat(routes.getObjectsList()).filteredOn(r -> r.getRc().getRoute().getDescription().equals("Route RCI5"))
				.extracting(r -> r.getRc().getRouteControlExtraInfo().isInvoiceAdjustmentReview()).containsExactly(false);
	}
}
