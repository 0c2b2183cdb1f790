/*
 * Three tests and one helper check the invoice generation around route controls. One test calls
 * PDOutOfCirculationHistory.getLinesToInvoice directly for a new customer. The finalization test
 * builds a route control with two customers' stops, delivery notes and manual invoices, then runs
 * plant process 181 while a license with the VERTEXTAX module is swapped in, and checks the
 * cancelled invoice, the reset route control and its extra info. The third test calls
 * InvoiceGeneratorDirectUS.doGenerate for a route control whose invoice belongs to another
 * business unit. The data of each test is committed through BillingJobData.committed before the
 * code under test reads it, and invoiceLineTypes adds the plant's line types 1 and 2 only when the
 * plant has none.
 */
package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.ABSModules;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.DeliveryJobData;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.InvoiceGeneratorDirectUS;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Activity;
import obvatia.dal.billing.PDPlantInvoiceLineType;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.PDOutOfCirculationHistory;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.license.LicInfo;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The route finalization (plant process 181, started by the process runner) takes the settled route control whose tax is
 * done, with delivery notes of two customers invoiced directly on its stops, cancels the invoice generated for the first
 * customer's stop on the driving date (the route control is set back by PDRouteControl.updateRouteControlAfterCancelInvoice:
 * route list not printed, soil count status 1), resets its invoice status, runs the direct invoice generation of its stops
 * (InvoiceGeneratorDirectUS, CustomerInvoiceGeneratorRouteControlUS) with the Vertex taxes (module VERTEXTAX): the second
 * customer's invoice of the route, without a taxable line, gets tax status 2
 * (PDInvoiceHeader.updateIHExtraInfoForInvoicesWithNoExtendedLines), so no invoice waits for taxes and the route control
 * is marked finalized. The generated invoices themselves are not asserted: on the H2 stand-in the route control customer
 * generator stops at the given SQL of the repair lines (PDRepairHistory.getLinesToInvoice, column INVOICEBUSINESSUNIT_ID,
 * which REPAIRHISTORY lacks).
 */
class RouteFinalizationInvoiceJobTest {

	/**
	 * A customer created just now has no out-of-circulation history, so the query for 2026-03-04
	 * returns an empty list; the test shows that the query runs for the business unit without
	 * error.
	 */
	@Test
	void restockingLinesAreSelectedForInvoicing() throws Exception {
		JobServer server = JobServer.get();
		// The customer is created in the same committed callback that runs the query.
		List<?> lines = BillingJobData.committed(mgr -> server.bean(PDOutOfCirculationHistory.class).getLinesToInvoice(server.businessUnit,
				BillingJobData.billedCustomer(mgr, 8191, BillingJobData.currency(mgr, "E82")), Date.valueOf("2026-03-04"), 1, false));
		assertThat(lines).isEmpty();
	}

	@Test
	void routeFinalizationFinalizesTheSettledRouteControl() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData.masterData(server);
		Date date = Date.valueOf("2026-03-04");
		// Day numbers 1 to 7; a load that throws is taken to mean that the day is missing, and
		// only then is the day created in a server session.
		for (byte number = 1; number <= 7; number++) {
			try {
				server.client().getCustomerMgr(null).genericLoad(number, Day.class);
			} catch (Exception missing) {
				Day day = new Day();
				day.setDayNumber(number);
				server.inServerSession(mgr -> mgr.genericCreate(day));
			}
		}
		long[] ids = BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			server.bean(PDBusinessUnit.class).createSequence("SEQ_INVOICE", server.businessUnit.getCode(), 1, 999999999);
			Currency currency = BillingJobData.currency(mgr, "E81");
			Plant plant = mgr.genericLoad(server.plant.getID(), Plant.class);
			if (plant.getCountry() == null) {
				Country country = new Country();
				country.setCode("C81");
				country.setDefaultCurrency(currency);
				mgr.genericCreate(country);
				plant.setCountry(country);
				mgr.genericUpdate(plant);
			}
			// Driving day taken from the driving date's day of the week, so the route, the
			// customers' delivery days and the schemes all match 2026-03-04.
			Day day = new Day(ABSDateUtils.getABSDayOfWeek(date));
			invoiceLineTypes(mgr, server);
			Activity activity = new Activity();
			activity.setCode("A81");
			activity.setActive(true);
			mgr.genericCreate(activity);
			DeliveryScheme weekly = new DeliveryScheme(0, "W81", 1, 0);
			weekly.setActive(true);
			mgr.genericCreate(weekly);
			DistrictPlant district = new DistrictPlant();
			district.setPlant(server.plant);
			district.setCode("D81");
			mgr.genericCreate(district);
			Route route = new Route();
			route.setPlant(server.plant);
			route.setDeliveryScheme(weekly);
			route.setDistrictPlant(district);
			route.setDrivingDay(day);
			route.setRouteNumber(8181);
			route.setRouteCode("R81");
			route.setActive(true);
			mgr.genericCreate(route);
			RouteControl routeControl = new RouteControl();
			routeControl.setRoute(route);
			routeControl.setDrivingDate(date);
			routeControl.setOriginalDrivingDate(date);
			routeControl.setPlant(server.plant);
			// Starting state: invoices generated status 3, settlement status 1, route list printed
			// and soil count status 3; the assertions expect the route list to be not printed and
			// the soil count status to be 1 after the run.
			routeControl.setInvoicesGenStatus(3);
			routeControl.setSettlementstatus(1);
			routeControl.setRouteListPrinted(true);
			routeControl.setSoilcountstatus(3);
			mgr.genericCreate(routeControl);
			// Extra info uses the route control's ID as its key, so it is loaded back later with
			// ids[2]; its tax status starts at 2.
			RouteControlExtraInfo extraInfo = new RouteControlExtraInfo(routeControl.getID());
			extraInfo.setTaxStatus(2);
			mgr.genericCreate(extraInfo);
			TransportArticle article = new TransportArticle();
			article.setCode("A81");
			mgr.genericCreate(article);
			// Line type 13 for the manual invoices; the first customer's invoice gets a line of
			// amount 20 of this type.
			InvoiceLineType miscellaneous = new InvoiceLineType();
			miscellaneous.setDescription("Miscellaneous 81");
			miscellaneous.setType(13);
			mgr.genericCreate(miscellaneous);
			// Layout: indexes 0 and 1 hold the customers, 2 holds the route control, and 3 and 4
			// hold the invoices of the first and second customer.
			long[] result = new long[5];
			result[2] = routeControl.getID();
			for (int i = 0; i < 2; i++) {
				Customer customer = BillingJobData.billedCustomer(mgr, 8101 + i, currency);
				customer.setInvoiceFrequency(new InvoiceFrequency(0));
				customer.setLanguage(server.user.getLanguage());
				// Minimum invoice amounts of 30 and 31.
				customer.setMinimumInvoiceAmount(30 + i);
				// A mutable list, because the customer may change its delivery days after setting
				// them.
				customer.setLinenDeliveryDays(new ArrayList<>(List.of(new DeliveryDay(day))));
				mgr.genericUpdate(customer);
				CustomerDeliveryScheme scheme = new CustomerDeliveryScheme(weekly.getID());
				scheme.setCustomerID(customer.getID());
				scheme.setActive(true);
				scheme.setDay(day);
				mgr.genericCreate(scheme);
				CustomerActivities customerActivity = new CustomerActivities();
				customerActivity.setCustomer(customer);
				customerActivity.setActivity(activity);
				customerActivity.setInvoiceBusinessUnit(server.businessUnit);
				customerActivity.setProcessBusinessUnit(server.businessUnit);
				mgr.genericCreate(customerActivity);
				DeliveryPoint deliveryPoint = new DeliveryPoint();
				deliveryPoint.setCode("DP" + i);
				deliveryPoint.setActive(true);
				deliveryPoint.setCustomer(customer);
				mgr.genericCreate(deliveryPoint);
				CostCenter costCenter = new CostCenter();
				costCenter.setCode("CC" + i);
				costCenter.setCustomer(customer);
				mgr.genericCreate(costCenter);
				Department department = new Department();
				department.setCostCenter(costCenter);
				department.setNumber(1);
				department.setActive(true);
				department.setCustomer(customer);
				mgr.genericCreate(department);
				// The distribution point joins the customer's department, delivery point and cost
				// center, and the delivery note hangs on it.
				DistributionPoint point = new DistributionPoint();
				point.setDistributionPointNumber(1);
				point.setActive(true);
				point.setDepartment(department);
				point.setDeliveryPoint(deliveryPoint);
				point.setCostCenter(costCenter);
				mgr.genericCreate(point);
				// The route serves as both the route and the return route; stop numbers are 1 and
				// 2.
				RouteStop routeStop = new RouteStop();
				routeStop.setRoute(route);
				routeStop.setReturnRoute(route);
				routeStop.setStopNumber(i + 1);
				routeStop.setCustomer(customer);
				routeStop.setDeliveryPoint(deliveryPoint);
				mgr.genericCreate(routeStop);
				Stop stop = new Stop();
				stop.setRouteControl(routeControl);
				stop.setRouteStop(routeStop);
				stop.setStopNumber(i + 1);
				stop.setCustomer(customer);
				stop.setDeliveryPoint(deliveryPoint);
				mgr.genericCreate(stop);
				PackingNote note = new PackingNote();
				note.setNoteNumber(810 + i);
				note.setDistributionPoint(point);
				note.setDeliveryPoint(deliveryPoint);
				note.setDeliveryDate(date);
				// findFirst().get() throws NoSuchElementException when no PN status with code 30
				// exists, so that status row must already be present.
				note.setStatus(mgr.genericGetAll(null, Status.class).stream().filter(s -> "PN".equals(s.getStatusType()) && "30".equals(s.getCode())).findFirst().get());
				note.setProcessBU(server.businessUnit);
				note.setInvoiceBU(server.businessUnit);
				note.setPlantDepartment(server.plantDepartment);
				note.setTransportArticle(article);
				mgr.genericCreate(note);
				result[i] = customer.getID();
				// generated for the stop before: on the driving date (cancelled, as the customer has a delivery note), and a day before
				// without lines (kept)
				InvoiceHeader invoice = mgr.genericLoad(i == 0 ? BillingJobData.manualInvoice(customer, currency, miscellaneous, 20)
						: BillingJobData.manualInvoice(customer, currency, miscellaneous), InvoiceHeader.class);
				invoice.setInvoiceType(1);
				invoice.setInvoiceDate(i == 0 ? date : Date.valueOf("2026-03-03"));
				invoice.setRouteControl(routeControl);
				invoice.setStop(stop);
				// The second invoice starts with tax status 0, the value that the assertion on
				// ids[4] expects to become 2.
				invoice.setTaxStatus(i == 0 ? 2 : 0);
				mgr.genericUpdate(invoice);
				result[3 + i] = invoice.getID();
			}
			return result;
		});
		// License swap as in the repair test: VERTEXTAX is enabled for this plant only during the
		// run, and the saved license is restored in the finally block.
		ServerMgr serverMgr = server.bean(ServerMgr.class);
		LicInfo licensed = serverMgr.getLatestLicInfo();
		PlantInfo vertexPlant = new PlantInfo(server.plant.getCode(), server.plant.getName(), List.of(new Module(ABSModules.VERTEXTAX.name(), "Y", List.of())));
		vertexPlant.setID(server.plant.getID());
		LicInfo withVertex = new LicInfo();
		withVertex.getPlants().add(vertexPlant);
		serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), withVertex);
		try {
			server.runProcess(server.plant, 181);
		} finally {
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
		}

		IBillingMgr billingMgr = server.client().getBillingMgr(null);
		InvoiceHeader cancelled = billingMgr.genericLoad(ids[3], InvoiceHeader.class);
		// The invoice on the driving date now carries the IN status with code 3.
		assertThat(billingMgr.genericLoad(cancelled.getStatus().getID(), Status.class).getCode()).isEqualTo("3");
		RouteControl reset = billingMgr.genericLoad(ids[2], RouteControl.class);
		assertThat(reset.isRouteListPrinted()).isFalse();
		assertThat(reset.getSoilcountstatus()).isEqualTo(1);
		// The second invoice, which has no lines, moved from tax status 0 to 2.
		assertThat(billingMgr.genericLoad(ids[4], InvoiceHeader.class).getTaxStatus()).isEqualTo(2);
		RouteControlExtraInfo extraInfo = billingMgr.genericLoad(ids[2], RouteControlExtraInfo.class);
		// Finalization status 2 marks the route control as finalized.
		assertThat(extraInfo.getFinalizationStatus()).isEqualTo(2);
	}

	/** The direct invoice generation asked for invoices leaves alone a route control that already has an invoice of another business unit. */
	@Test
	void routeControlWithAnInvoiceOfAnotherBusinessUnitIsNotInvoiced() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData.masterData(server);
		// Makes sure the day rows exist before the routes refer to Day(1).
		CustomerJobTest.days(server);
		RouteControl routeControl = BillingJobData.committed(mgr -> {
			invoiceLineTypes(mgr, server);
			// Second business unit of the same plant, used only as the invoice's business unit.
			BusinessUnit other = new BusinessUnit();
			other.setCode("B8192");
			other.setPlant(server.plant);
			mgr.genericCreate(other);
			Currency currency = BillingJobData.currency(mgr, "E84");
			DeliveryScheme scheme = new DeliveryScheme(0, "W82", 1, 0);
			mgr.genericCreate(scheme);
			DistrictPlant district = new DistrictPlant();
			district.setPlant(server.plant);
			district.setCode("D82");
			mgr.genericCreate(district);
			Route route = new Route();
			route.setDeliveryScheme(scheme);
			route.setDistrictPlant(district);
			route.setPlant(server.plant);
			route.setRouteNumber(8192);
			route.setRouteCode("R8192");
			route.setDrivingDay(new Day(1));
			route.setPackingDay(new Day(1));
			mgr.genericCreate(route);
			RouteControl rc = new RouteControl();
			rc.setRoute(route);
			rc.setPlant(server.plant);
			rc.setDrivingDate(Date.valueOf("2026-03-04"));
			rc.setOriginalDrivingDate(Date.valueOf("2026-03-04"));
			// Route control with no statuses set; only its invoice of the other business unit
			// matters.
			mgr.genericCreate(rc);
			// A manual invoice without a line type for customer 8192, moved to the route control
			// and to the other business unit.
			InvoiceHeader invoice = mgr.genericLoad(BillingJobData.manualInvoice(BillingJobData.billedCustomer(mgr, 8192, currency), currency, null), InvoiceHeader.class);
			invoice.setRouteControl(rc);
			invoice.setInvoiceBusinessUnit(other);
			mgr.genericUpdate(invoice);
			return rc;
		});
		// Asks for invoices, sort type 1, for this single route control.
		InvoiceParametersForDirectDTO param = new InvoiceParametersForDirectDTO();
		param.setInvoices(true);
		param.setSorttype(1);
		param.setRouteControls(List.of(routeControl));
		// Runs inside committed, so its changes are committed before the client reads the route
		// control.
		BillingJobData.committed(mgr -> server.bean(InvoiceGeneratorDirectUS.class).doGenerate(param.getRouteControls(), param));
		// Invoices generated status stays 0: the route control was left alone.
		assertThat(server.client().getBillingMgr(null).genericLoad(routeControl.getID(), RouteControl.class).getInvoicesGenStatus()).isZero();
	}

	/** The plant's invoice line types 1 and 2, made once for the tests of this class. */
	private static void invoiceLineTypes(ApplicationAccessMgr mgr, JobServer server) throws Exception {
		// Starts at 1 when the plant has no invoice line types and at 3 otherwise, so the loop
		// either creates types 1 and 2 or creates nothing at all.
		for (int type = server.bean(PDPlantInvoiceLineType.class).getPlantInvoiceLineTypes(server.plant.getID()).isEmpty() ? 1 : 3; type < 3; type++) {
			PlantInvoiceLineType lineType = new PlantInvoiceLineType();
			lineType.setPlant(server.plant);
			lineType.setInvoiceLineType(new InvoiceLineType(type));
			lineType.setSequenceNumber(type);
			mgr.genericCreate(lineType);
		}
	}
}
