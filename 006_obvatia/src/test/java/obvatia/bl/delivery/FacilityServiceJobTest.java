/*
 * The test creates a sales order of two products, generates its delivery note through the client's
 * delivery manager, and links that note to a route over REST. It then rebuilds the note resource
 * as the client would send it and posts the process call. That call runs while a license with the
 * trade and facility service modules is installed for the first licensed plant. The license read
 * before the change is put back in a finally block, even when the call fails.
 */
package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.ABSModules;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.license.LicInfo;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Facility service: a sales order of two products for a distribution point gets its delivery note
 * over RMI, the note is linked to the route over REST and processed over REST as the packing client
 * does, for the plant licensed for trade and facility service; the sales order lines are filled with
 * the delivered quantities, completed today, and the sales order is completed.
 */
class FacilityServiceJobTest {

	/**
	 * Ordered quantities of 3 and 4 must come back as filled quantities, with today's completion
	 * date and status 30.
	 */
	@Test
	void processedNoteFillsAndCompletesItsSalesOrder() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		// The WO statuses 10, 20 and 30 are provided; the order starts at 10 and must end at 30.
		DeliveryJobData.statuses(server, "WO", "10", "20", "30");
		// Five days ahead serves as the route control date, the order's expected completion and
		// the selected row's date.
		Date date = Date.valueOf(LocalDate.now().plusDays(5));
		RouteControl routeControl = data.route(server, date);
		// The reason code and the new-garment grade use codes of the form F plus the data number,
		// and every line of the order shares them.
		long orderID = server.inServerSession(mgr -> {
			ReasonCode sold = new ReasonCode();
			sold.setCode("F" + data.number);
			mgr.genericCreate(sold);
			QualityGrade grade = new QualityGrade();
			grade.setCode("F" + data.number);
			grade.setNewGarment(true);
			mgr.genericCreate(grade);
			WorkOrder order = new WorkOrder();
			order.setReasonCode(sold);
			order.setOrigin(6);
			order.setBusinessUnit(server.businessUnit);
			order.setInvoiceBusinessUnit(server.businessUnit);
			order.setCustomer(data.customer);
			order.setDistributionPoint(data.points.get(0));
			order.setRoute(routeControl.getRoute());
			order.setStatus(new Status(server.bean(AppServerCache.class).getStatusID("WO", "10", Locale.getDefault())));
			order.setEntryDate(Date.valueOf(LocalDate.now()));
			order.setExpectedCompleteDate(date);
			ArrayList<WorkOrderLine> lines = new ArrayList<>();
			// The ordered counter gives 3 to the first product and 4 to the second; the filled
			// quantities checked at the end match these.
			int ordered = 3;
			for (Product product : data.products) {
				WorkOrderLine line = new WorkOrderLine();
				line.setProduct(product);
				line.setSizeDefinition(data.size);
				line.setFinishingMethod(data.finishing);
				line.setRequestedGrade(grade);
				line.setReasonCode(sold);
				line.setQuantityOrdered(ordered++);
				// Each line starts with the maximum date, so finding today's date afterwards shows
				// that processing set it.
				line.setCompletionDate(ABSDateUtils.getABSMaxDate());
				line.setDbFlag('I');
				lines.add(line);
			}
			order.setAllWorkOrderLines(lines);
			return mgr.genericCreate(order);
		});
		// The selected row carries the order ID and the same expected completion date used on the
		// order.
		DTOWorkOrderSalesNotesTable selected = new DTOWorkOrderSalesNotesTable(orderID);
		selected.setExpectedCompleteDate(date);
		IDeliveryMgr deliveries = server.client().getDeliveryMgr(null);
		deliveries.generatePackingNotesFromSalesOrders(new CallbackObject(), new ArrayList<>(List.of(selected)));
		PackingNote note = data.notes(server).get(0);
		// The route link must answer 200 before processing.
		assertThat(DeliveryJobData.rest(server, "POST", "/client/truckLoad/linkNoteToRoute?packingNoteID=" + note.getID() + "&routeControlID=" + routeControl.getID(), null)
				.status()).isEqualTo(200);
		// The note resource is read by note number, and its lines are added under
		// packingNoteLines; this JSON is the body of the process call.
		ObjectNode resource = (ObjectNode) DeliveryJobData.rest(server, "GET", "/client/packingNotes/number:" + note.getNoteNumber(), null).body();
		resource.set("packingNoteLines", DeliveryJobData.rest(server, "GET", "/client/packingNoteLines?packingNoteID=" + note.getID(), null).body());

		ServerMgr serverMgr = server.bean(ServerMgr.class);
		LicInfo licensed = serverMgr.getLatestLicInfo();
		PlantInfo plant = licensed.getPlants().get(0);
		// This copies the first licensed plant's code, name and ID, with only the TRADE and
		// FACILITYSERVICE modules switched on.
		PlantInfo facility = new PlantInfo(plant.getCode(), plant.getName(),
				List.of(new Module(ABSModules.TRADE.name(), "Y", List.of()), new Module(ABSModules.FACILITYSERVICE.name(), "Y", List.of())));
		facility.setID(plant.getID());
		LicInfo trade = new LicInfo();
		trade.getPlants().add(facility);
		serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), trade);
		int processed;
		try {
			processed = DeliveryJobData.rest(server, "POST", "/client/packingNotes/" + note.getID() + "/process", resource.toString()).status();
		} finally {
			// The license read before the change is restored here even if the process call throws,
			// so later tests run under it again.
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
		}

		assertThat(processed).isEqualTo(200);
		// The order is reloaded after processing, so the lines and status reflect what the process
		// wrote.
		WorkOrder order = deliveries.genericLoad(orderID, WorkOrder.class);
		assertThat(order.getAllWorkOrderLines()).extracting(WorkOrderLine::getQuantityFilled).containsExactlyInAnyOrder(3, 4);
		assertThat(order.getAllWorkOrderLines()).extracting(line -> line.getCompletionDate().toString()).containsOnly(LocalDate.now().toString());
		assertThat(deliveries.genericLoad(order.getStatus().getID(), Status.class).getCode()).isEqualTo("30");
	}
}
