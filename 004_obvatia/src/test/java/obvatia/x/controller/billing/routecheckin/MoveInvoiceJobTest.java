/*
 * Creates two routes, two stops on the first and the status lists the pages read, then opens the
 * first route's details. It hands the second stop to the move invoice dialog through the
 * conversation before MoveInvoiceController is started.
 */
package obvatia.x.controller.billing.routecheckin;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.WebSession;
import obvatia.bl.billing.RouteControl;
import obvatia.dto.delivery.DTORoute;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.model.billing.routecheckin.MoveInvoiceForm;
import obvatia.x.util.ConversationBean;

import jakarta.faces.application.FacesMessage;

import org.junit.jupiter.api.Test;
import org.primefaces.component.datatable.DataTable;

/**
 * The move invoice dialog of a stop: the other routes driven that day offered, one chosen and the
 * move approved.
 */
class MoveInvoiceJobTest {

	@Test
	void invoiceMovedToAnotherRouteOfTheDay() throws Exception {
		WebSession web = WebSession.login("/x");
		RouteControl from = web.routeControl("RCM1");
		RouteControl to = web.routeControl("RCM2");
		web.stop(from, 1);
		web.stop(from, 2);
		web.statuses("WO", "3");
		web.statuses("PN", "10", "20", "30", "40", "50", "60");
		ConversationBean conversation = web.bean(ConversationBean.class);
		conversation.set(RouteCheckInForm.class, "currentObject", new RouteCheckinTableObject(from));

		StopsController stops = web.view("/routeCheckInDetails.xhtml").bean(StopsController.class);
		stops.getForm().setDataTable(new DataTable());
		stops.setConversationForChangeInvoice(stops.getForm().getObjectsList().get(1));
		MoveInvoiceController move = web.bean(MoveInvoiceController.class);
		move.initController();
		// initController is called by hand after the stop is set; its route list then holds the
		// target by ID but not the source route.
		assertThat(move.getDtoRouteList()).extracting(DTORoute::getRouteControlId).contains(to.getID()).doesNotContain(from.getID());
		DTORoute target = move.getDtoRouteList().stream().filter(r -> r.getRouteControlId() == to.getID()).findFirst().get();
		assertThat(target.getRouteCode()).isEqualTo("RCM2");
		move.getForm().setRouteSelected(target);

		// Approval returns a redirect back to the details page with tab index 1, adds no messages
		// and sets the conversation's showMessageDeliveryReprint flag to true.
		assertThat(move.approveRejectAction(true)).isEqualTo("/routeCheckInDetails.xhtml?faces-redirect=true&tabIndexID=1");
		assertThat(web.messages).extracting(FacesMessage::getSummary).isEmpty();
		assertThat(conversation.get(MoveInvoiceForm.class, "showMessageDeliveryReprint")).isEqualTo(true);
	}
}
