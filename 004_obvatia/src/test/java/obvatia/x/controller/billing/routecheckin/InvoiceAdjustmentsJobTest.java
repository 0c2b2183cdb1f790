/*
 * Each test seeds route transactions for one stop through the adjustment helper inside a server
 * session or transaction, puts the route into the conversation as the current object, and opens
 * the details page to read InvoiceAdjustmentsController. Approval statuses are changed on the
 * rows' transactions, passed to the form with updateApproveReject and written by saveAction. A new
 * view of the same page then reloads the controller, so the checks see what the server kept rather
 * than the edited objects.
 */
package obvatia.x.controller.billing.routecheckin;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.WebSession;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.x.helper.InvoiceAdjustmentsTableObject;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.util.ConversationBean;

import org.junit.jupiter.api.Test;

/**
 * The invoice adjustments tab of an opened route: of its two adjustments (each row keyed by its
 * transaction) one approved and saved, the tab marked reviewed on the server.
 */
class InvoiceAdjustmentsJobTest {

	@Test
	void adjustmentApprovedAndTabMarkedReviewed() throws Exception {
		WebSession web = WebSession.login("/x");
		RouteControl rc = web.routeControl("RCI4");
		// This second route serves only as a contrast: after the review, its extra info must still
		// read false.
		web.routeControl("RCI5");
		Stop stop = web.stop(rc, 1);
		web.server.inServerSession(mgr -> {
			for (int i = 1; i <= 2; i++) {
				// Amounts are -10 and -20, one per pass.
				RouteTransaction rt = adjustment(rc, stop, 701, -10 * i);
				rt.setNumberValue10(1); // the invoice line type of an adjustment without invoice line
				mgr.genericCreate(rt);
			}
			return null;
		});
		web.bean(ConversationBean.class).set(RouteCheckInForm.class, "currentObject", new RouteCheckinTableObject(rc));

		InvoiceAdjustmentsController adjustments = web.view("/routeCheckInDetails.xhtml").bean(InvoiceAdjustmentsController.class);
		// The second row is edited; the first keeps status 0, which the reloaded list shows first.
		InvoiceAdjustmentsTableObject row = adjustments.getForm().getObjectsList().get(1);
		// The row's approve/reject controls are expected to be enabled before its status is set.
		assertThat(adjustments.isApproveRejectSatusDisabled(row)).isFalse();
		assertThat(row.getID()).isEqualTo(row.getRt().getID()); // the row's key on the page
		row.getRt().setApprovalStatus(1);
		// The row is passed to updateApproveReject after its transaction's status changes and
		// before saveAction.
		adjustments.getForm().updateApproveReject(row);
		adjustments.saveAction();
		adjustments = web.view("/routeCheckInDetails.xhtml").bean(InvoiceAdjustmentsController.class);
		assertThat(adjustments.getForm().getObjectsList()).extracting(o -> o.getRt().getApprovalStatus()).containsExactly(0, 1);
		assertThat(web.messages).isEmpty();

		assertThat(adjustments.getForm().isReviewed()).isFalse();
		// The review flag is read from the form right away, then from the route list page, which
		// shows the server's value for each route.
		adjustments.markInvoiceAdjustmentsReviewed();
		assertThat(adjustments.getForm().isReviewed()).isTrue();

		RouteCheckInForm routes = web.view("/routeCheckIn.xhtml").bean(RouteCheckInController.class).getForm();
		assertThat(routes.getObjectsList()).filteredOn(r -> r.getID() == rc.getID())
				.extracting(r -> r.getRc().getRouteControlExtraInfo().isInvoiceAdjustmentReview()).containsExactly(true);
		assertThat(routes.getObjectsList()).filteredOn(r -> r.getRc().getRoute().getDescription().equals("Route RCI5"))
				.extracting(r -> r.getRc().getRouteControlExtraInfo().isInvoiceAdjustmentReview()).containsExactly(false);
	}

	@Test
	void approvedReturnSavedBesideAnUnrelatedRejection() throws Exception {
		WebSession web = WebSession.login("/x");
		RouteControl rc = web.routeControl("RCI6");
		Stop stop = web.stop(rc, 1);
		web.server.inServerSession(mgr -> {
			// Types 704 and 701 get statuses 1 and 2; the order of the reloaded rows is not relied
			// on.
			for (long type : new long[] { 704, 701 }) {
				RouteTransaction rt = adjustment(rc, stop, type, -10);
				rt.setNumberValue10(1);
				mgr.genericCreate(rt);
			}
			return null;
		});
		web.bean(ConversationBean.class).set(RouteCheckInForm.class, "currentObject", new RouteCheckinTableObject(rc));

		InvoiceAdjustmentsController adjustments = web.view("/routeCheckInDetails.xhtml").bean(InvoiceAdjustmentsController.class);
		for (InvoiceAdjustmentsTableObject row : adjustments.getForm().getObjectsList()) {
			row.getRt().setApprovalStatus(row.getRt().getRouteTransactionType().getID() == 704 ? 1 : 2);
			adjustments.getForm().updateApproveReject(row);
		}
		adjustments.saveAction();
		assertThat(web.messages).isEmpty();
		adjustments = web.view("/routeCheckInDetails.xhtml").bean(InvoiceAdjustmentsController.class);
		assertThat(adjustments.getForm().getObjectsList()).extracting(o -> o.getRt().getApprovalStatus()).containsExactlyInAnyOrder(1, 2);
	}

	@Test
	void newAmountOfALineNotExtendedCountsItsAdjustment() throws Exception {
		WebSession web = WebSession.login("/x");
		RouteControl rc = web.routeControl("RCI7");
		Stop stop = web.stop(rc, 1);
		// A transaction rather than a session holds the header, line and adjustment, and the line
		// is created through PDInvoiceLine instead of genericCreate.
		web.server.inServerTransaction(mgr -> {
			InvoiceHeader invoice = new InvoiceHeader();
			invoice.setCustomer(stop.getCustomer());
			invoice.setCurrency(stop.getCustomer().getCurrency());
			invoice.setStop(stop);
			invoice.setRouteControl(rc);
			invoice.setInvoiceType(1);
			mgr.genericCreate(invoice);
			InvoiceLineVarious line = new InvoiceLineVarious();
			line.setInvoiceHeader(invoice);
			line.setInvoiceLineType(new InvoiceLineType(2));
			line.setBilledQty(1);
			line.setPrice(100);
			line.setAmount(100);
			web.server.bean(PDInvoiceLine.class).create(line);
			RouteTransaction rt = adjustment(rc, stop, 701, -20);
			rt.setInvoiceHeader(invoice);
			rt.setInvoiceLine(line);
			mgr.genericCreate(rt);
			return null;
		});
		web.bean(ConversationBean.class).set(RouteCheckInForm.class, "currentObject", new RouteCheckinTableObject(rc));

		InvoiceAdjustmentsController adjustments = web.view("/routeCheckInDetails.xhtml").bean(InvoiceAdjustmentsController.class);
		// The line's amount of 100 and the adjustment's -20 are what the expected adjusted amount
		// of 80.0 is checked against.
		assertThat(adjustments.getForm().getObjectsList()).extracting(InvoiceAdjustmentsTableObject::getAdjustedAmt).containsExactly(80.0);
	}

	/** An adjustment of the given route transaction type and amount at the stop's customer. */
	private static RouteTransaction adjustment(RouteControl rc, Stop stop, long type, double amount) {
		RouteTransaction rt = new RouteTransaction();
		rt.setRouteTransactionType(new RouteTransactionType(type));
		rt.setRouteControl(rc);
		rt.setStop(stop);
		rt.setCustomerLink(new CustomerLink(stop.getCustomer().getID()));
		// The amount goes into doubleValue1; every caller here passes a negative value.
		rt.setDoubleValue1(amount);
		return rt;
	}
}
