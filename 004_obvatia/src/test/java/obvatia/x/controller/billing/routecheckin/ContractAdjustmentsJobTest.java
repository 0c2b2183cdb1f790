/*
 * Seeds one stop of a route with a cost centre, a delivery point, a department holding one
 * distribution point, a gain and a lost reason, and two route transactions, all in one server
 * session. It then puts the route into the conversation as the current object. The details page's
 * ContractAdjustmentsController is read for its billing and delivery sub-controllers, whose lists
 * are checked, approved together and saved. The billing form then opens its details page, read as
 * a fresh view.
 */
package obvatia.x.controller.billing.routecheckin;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.WebSession;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GainLostReason;
import obvatia.x.helper.ContractAdjustmentsTableObject;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.model.billing.routecheckin.ContractAdjustmentsBillingForm;
import obvatia.x.model.billing.routecheckin.ContractAdjustmentsHelper;
import obvatia.x.util.ConversationBean;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.primefaces.component.datatable.DataTable;

/**
 * The contract adjustments tab of an opened route: the billing adjustment (500) with the quantities of
 * its delivery adjustment (505) at a distribution point, both approved at once and saved on the server;
 * the billing adjustment opened on its details page with the gain reasons.
 */
class ContractAdjustmentsJobTest {

	@Test
	void adjustmentsListedAndApproved() throws Exception {
		WebSession web = WebSession.login("/x");
		RouteControl rc = web.routeControl("RCI7");
		Stop stop = web.stop(rc, 1);
		web.server.inServerSession(mgr -> {
			CostCenter costCenter = new CostCenter();
			// Codes end in the route's ID, which ties each seeded record to this route.
			costCenter.setCode("CA" + rc.getID());
			costCenter.setCustomer(stop.getCustomer());
			mgr.genericCreate(costCenter);
			DeliveryPoint deliveryPoint = new DeliveryPoint();
			deliveryPoint.setCode("CA" + rc.getID());
			deliveryPoint.setCustomer(stop.getCustomer());
			mgr.genericCreate(deliveryPoint);
			DistributionPoint point = new DistributionPoint();
			point.setDistributionPointNumber(1);
			point.setDeliveryPoint(deliveryPoint);
			point.setCostCenter(costCenter);
			point.setDbFlag('I');
			Department department = new Department();
			department.setNumber(1);
			department.setDescription("Kitchen");
			department.setCustomer(stop.getCustomer());
			department.setCostCenter(costCenter);
			// The point is linked to the department both ways but is not passed to genericCreate
			// itself; only the department is.
			department.setDistributionPoints(new ArrayList<>(List.of(point)));
			point.setDepartment(department);
			mgr.genericCreate(department);
			// One reason is gain only and the other lost only, so the details page's gain list can
			// be checked to hold the first and not the second.
			for (boolean gain : new boolean[] { true, false }) {
				GainLostReason reason = new GainLostReason();
				reason.setCode((gain ? "G" : "L") + rc.getID());
				reason.setGainReason(gain);
				reason.setLostReason(!gain);
				mgr.genericCreate(reason);
			}
			for (long type : new long[] { 500, 505 }) {
				RouteTransaction rt = new RouteTransaction();
				rt.setRouteTransactionType(new RouteTransactionType(type));
				rt.setRouteControl(rc);
				rt.setStop(stop);
				rt.setCustomerLink(new CustomerLink(stop.getCustomer().getID()));
				// Both transactions share the distribution point's ID, the value 77 and the
				// quantities 4 and 6. With these, the billing row is expected to show a change of
				// 2 and the delivery row the department Kitchen.
				rt.setNumberValue2(point.getID());
				rt.setNumberValue3(77);
				rt.setNumberValue12(4);
				rt.setNumberValue13(6);
				rt.setDateValue1(LocalDateTime.now());
				mgr.genericCreate(rt);
			}
			return null;
		});
		// Set before the view is opened, since the tab's lists are then checked for this route.
		web.bean(ConversationBean.class).set(RouteCheckInForm.class, "currentObject", new RouteCheckinTableObject(rc));

		ContractAdjustmentsController adjustments = web.view("/routeCheckInDetails.xhtml").bean(ContractAdjustmentsController.class);
		List<ContractAdjustmentsTableObject> billing = adjustments.getBillingController().getForm().getObjectsList();
		assertThat(billing).extracting(o -> o.getRt().getRouteTransactionType().getID()).containsExactly(500L);
		assertThat(billing.get(0).getChangeInBillingQuantity()).isEqualTo(2);
		assertThat(adjustments.getDeliveryController().getForm().getObjectsList()).extracting(o -> ContractAdjustmentsHelper.getDepartmentDesc(o.getRt())).containsExactly("Kitchen");

		// The status is set once on the billing form, spread by statusChangedForAll and only then
		// saved. Both lists must show 1 afterwards, the delivery row included, though only the
		// billing form was changed.
		adjustments.getBillingController().getForm().setStatusApprovedForAll(1);
		adjustments.statusChangedForAll();
		adjustments.saveRouteTransactions();
		assertThat(adjustments.getBillingController().getForm().getObjectsList()).extracting(o -> o.getRt().getApprovalStatus()).containsExactly(1);
		assertThat(adjustments.getDeliveryController().getForm().getObjectsList()).extracting(o -> o.getRt().getApprovalStatus()).containsExactly(1);

		ContractAdjustmentsBillingForm billingForm = adjustments.getBillingController().getForm();
		billingForm.setDataTable(new DataTable());
		billingForm.setSelectedObject(billingForm.getObjectsList().get(0));
		// The form needs a DataTable and a selected row before operationPerformed. MODIFY returns
		// the outcome of the billing details page, which is then opened as a fresh view.
		assertThat(billingForm.operationPerformed("MODIFY")).startsWith("/contractAdjustmentDetailsBilling.xhtml");
		ContractAdjustmentsBillingDetailsController details = web.view("/contractAdjustmentDetailsBilling.xhtml").bean(ContractAdjustmentsBillingDetailsController.class);
		assertThat(details.getForm().getGainReasonList()).extracting(GainLostReason::getCode).contains("G" + rc.getID()).doesNotContain("L" + rc.getID());
		assertThat(web.messages).isEmpty();
	}
}
