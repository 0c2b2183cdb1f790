/*
 * Builds a committed billing setup for a route that settles itself, runs the plant's settlement
 * processes and the route check-in settlement call on it, then reads back the route controls,
 * invoices, AR debits and one wearer's inventory and garments. The setup lambda returns, for each
 * route control, its ID followed by its two invoice IDs. The decrease array collects, as a side
 * effect, the other IDs the asserts need. The SETTLEMENTACTIVE system setting is created before
 * the processes run and deleted in the finally block, and the plant's task settings are run after
 * each change so the processes see the setting while it exists.
 */
package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.offset;
import static org.assertj.core.api.Assertions.tuple;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerJobTest;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentJobData;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.ScanMgr;
import obvatia.dal.billing.PDARTransaction;

import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * Settlement of three route controls of a route settled automatically, each with two stops and their invoices: the
 * first, back from the route (pocket PC status 2), by the automatic settlement (plant process 161); the second, driven
 * last week, by the settlement of the previous week (plant process 177); the third from the route check-in web app
 * (BillingMgr over RMI), which returns the lines of its own log. Each route control is read back settled, each invoice with
 * its AR debit. The third route brought back a decrease of a wearer's maximum (type 304, 3 to 1): its settlement applies
 * it to the wearer's inventory and, its product list line coded uniquely, puts the flag linked to the automatic decrease
 * flag (7) on the two oldest of its three non-unique garments in circulation.
 */
class SettlementJobTest {

	@Test
	void routeControlsAreSettledByTheProcessesAndTheRouteCheckIn() throws Exception {
		JobServer server = JobServer.get();
		// Monday of the current week moved back one week, so the second route control falls in the
		// previous week that process 177 settles, whatever weekday the test runs on.
		LocalDate lastWeek = LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(1);
		// Declared outside the setup lambda so the finally block can still delete it by its ID
		// after the lambda has run.
		SystemSetting settlementActive = new SystemSetting();
		// Slot 0 is the route transaction, 1 the wearer inventory, 2 the flag, and 3 to 5 the
		// three garments; slots are indexed by the loop values that fill them.
		long[] decrease = new long[6];
		long[][] ids = BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			BillingJobData.statuses(mgr, "PN", "10", "20", "30", "40", "50", "60");
			BillingJobData.statuses(mgr, "WO", "3");
			settlementActive.setName("SETTLEMENTACTIVE");
			settlementActive.setValue("Y");
			settlementActive.setPlant(server.plant);
			mgr.genericCreate(settlementActive);
			ARTransactionType debit = new ARTransactionType();
			debit.setCode("D83");
			debit.setTypeNumber(1);
			debit.setDebitCredit("D");
			mgr.genericCreate(debit);
			Currency euro = BillingJobData.currency(mgr, "E83");
			InvoiceLineType type = new InvoiceLineType();
			type.setDescription("Miscellaneous 83");
			type.setType(13);
			mgr.genericCreate(type);
			Day monday = new Day();
			monday.setDayNumber((byte) 1);
			mgr.genericCreate(monday);
			DeliveryScheme scheme = new DeliveryScheme();
			scheme.setCode("ST83");
			scheme.setFrequency(1);
			scheme.setActive(true);
			mgr.genericCreate(scheme);
			DistrictPlant district = new DistrictPlant();
			district.setPlant(server.plant);
			district.setCode("ST83");
			mgr.genericCreate(district);
			Route route = new Route();
			route.setDeliveryScheme(scheme);
			route.setDistrictPlant(district);
			route.setDrivingDay(monday);
			route.setPackingDay(monday);
			route.setRouteNumber(8300);
			route.setRouteCode("R8300");
			route.setPlant(server.plant);
			route.setActive(true);
			route.setAutoSettle(true);
			mgr.genericCreate(route);
			// Indexed by the route control number r, so the moving last-week date goes to the
			// second route control only.
			Date[] dates = { Date.valueOf("2026-03-02"), Date.valueOf(lastWeek), Date.valueOf("2026-03-09") };
			// Row r holds the route control ID in column 0 and the invoice IDs of stops 1 and 2 in
			// columns 1 and 2.
			long[][] result = new long[3][3];
			for (int r = 0; r < 3; r++) {
				RouteControl rc = new RouteControl();
				rc.setRoute(route);
				rc.setPlant(server.plant);
				rc.setDrivingDate(dates[r]);
				rc.setOriginalDrivingDate(dates[r]);
				rc.setSettlementstatus(1);
				// Only the first route control comes back from the route with status 2, which is
				// what process 161 picks up; the other two stay at 0.
				rc.setPocketPCStatus(r == 0 ? 2 : 0);
				mgr.genericCreate(rc);
				result[r][0] = rc.getID();
				for (int s = 1; s <= 2; s++) {
					Stop stop = new Stop();
					stop.setRouteControl(rc);
					stop.setStopNumber(s);
					// Customer numbers are 8300 + 10r + s, giving 8301, 8302, 8311, 8312, 8321 and
					// 8322, one distinct customer per stop.
					Customer customer = BillingJobData.billedCustomer(mgr, 8300 + 10 * r + s, euro);
					stop.setCustomer(customer);
					BillingJobData.distributionPoint(mgr, customer);
					mgr.genericCreate(stop);
					// The decrease setup is built once, on the first stop of the third route
					// control, the one settled through the check-in call.
					if (r == 2 && s == 1) {
						ProductListPerCustomer line = ProductListPerCustomerJobTest.line(mgr, "ST83");
						line.setCustomerID(customer.getID());
						line.setCodeUniquely(true);
						mgr.genericCreate(line);
						// Product, size and finishing method IDs in the order
						// GarmentJobData.wearer takes them; the first two also become the
						// transaction's number values 3 and 4.
						long[] productSize = { line.getProduct().getID(), line.getSizeDefinition().getID(), line.getFinishingMethod().getID() };
						Wearer wearer = GarmentJobData.wearer(mgr, customer, "Decreased wearer", productSize);
						// The wearer's first inventory line, loaded fresh and given 3 garments in
						// circulation, the count the decrease brings down to a maximum of 1.
						WearerInventory inventory = mgr.genericLoad(wearer.getWearerEmployments().get(0).getWearerInventories().get(0).getID(), WearerInventory.class);
						inventory.setCircInventory(3);
						mgr.genericUpdate(inventory);
						// i runs 3 to 5, so the day in the built date string stays one digit;
						// issue dates rise with i, making decrease[3] the oldest garment, and
						// sequence numbers run 1 to 3.
						for (int i = 3; i <= 5; i++) {
							NonUniqueItem garment = new NonUniqueItem();
							garment.setWearerInventory(inventory);
							garment.setIssueDate(Date.valueOf("2026-01-0" + i));
							garment.setSequenceNumber(i - 2);
							decrease[i] = mgr.genericCreate(garment);
						}
						Flag flag = new Flag();
						flag.setCode("ST83");
						decrease[2] = mgr.genericCreate(flag);
						// Links automatic flag 7 to the new flag, so the settlement has a flag to
						// put on the surplus garments.
						AutomaticFlag decreaseMax = new AutomaticFlag(7);
						decreaseMax.setFlag(flag);
						server.bean(ScanMgr.class).updateAutomaticFlag(decreaseMax);
						RouteTransaction rt = new RouteTransaction();
						rt.setRouteTransactionType(new RouteTransactionType(304));
						rt.setRouteControl(rc);
						rt.setStop(stop);
						rt.setWearer(wearer);
						rt.setWearerInventory(inventory);
						rt.setNumberValue1(1);
						rt.setNumberValue2(1);
						rt.setNumberValue3(productSize[0]);
						rt.setNumberValue4(productSize[1]);
						decrease[0] = mgr.genericCreate(rt);
						// The same ID as inventory.getID(), read through the transaction.
						decrease[1] = rt.getWearerInventory().getID();
					}
					// Each stop gets a manual invoice of 10 × s, so 10 for stop 1 and 20 for stop
					// 2, then tied to its route control and stop so settling that route control
					// bills it.
					InvoiceHeader invoice = mgr.genericLoad(BillingJobData.manualInvoice(customer, euro, type, 10 * s), InvoiceHeader.class);
					invoice.setRouteControl(rc);
					invoice.setStop(stop);
					mgr.genericUpdate(invoice);
					result[r][s] = invoice.getID();
				}
			}
			return result;
		});
		try {
			// Run after the setting is committed, so the plant's settings hold SETTLEMENTACTIVE
			// before any process starts.
			new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
			// 161 settles the first route control and 177 the one driven last week; the third is
			// left for the check-in call below.
			for (int process : new int[] { 161, 177 }) {
				server.runProcess(server.plant, process);
			}
			IBillingMgr billingMgr = server.client().getBillingMgr(null);
			// Settles the third route control by its ID, as the check-in web app does, and returns
			// the lines of its log.
			List<AbsLogProcessJobLine> log = billingMgr.completeSettlementForWebX(ids[2][0], "Settlement");
			// containsOnly also fails on an empty log, so the log must have lines and every line's
			// part must be named CompleteSettlement.
			assertThat(log).extracting(line -> billingMgr.genericLoad(line.getAbsLogProcessJobPart().getID(), AbsLogProcessJobPart.class)
					.getProcessName()).containsOnly("CompleteSettlement");

			assertThat(billingMgr.genericLoad(decrease[0], RouteTransaction.class).getProcessStatus()).isEqualTo(2);
			WearerInventory decreased = billingMgr.genericLoad(decrease[1], WearerInventory.class);
			assertThat(decreased.getMaxInventory()).isEqualTo(1);
			assertThat(decreased.getChangesPerWeek()).isEqualTo(1);
			// The maximum drops to 1 while the temporary maximum keeps the former 3.
			assertThat(decreased.getTemporaryMaxInv()).isEqualTo(3);
			// Garments are read in issue order, and a missing flag maps to 0 so the third compares
			// as 0L with a null start date; the two oldest carry the new flag from today, 3 − 1 =
			// 2 garments.
			assertThat(List.of(decrease[3], decrease[4], decrease[5])).extracting(id -> billingMgr.genericLoad(id, NonUniqueItem.class))
					.extracting(garment -> garment.getFlag() == null ? 0 : garment.getFlag().getID(), NonUniqueItem::getFlagStartDate)
					.containsExactly(tuple(decrease[2], Date.valueOf(LocalDate.now())), tuple(decrease[2], Date.valueOf(LocalDate.now())), tuple(0L, null));
			// counted as the garments flagged for the automatic decrease flag
			assertThat(BillingJobData.<Integer>committed(mgr -> server.bean(LossChargesService.class).getQtyOfFlaggedItems(decrease[1], 7))).isEqualTo(2);

			// Every route control must reach settlement status 3 whichever path settled it, and
			// each of its two invoices must have an AR debit.
			for (long[] rc : ids) {
				assertThat(billingMgr.genericLoad(rc[0], RouteControl.class).getSettlementstatus()).isEqualTo(3);
				for (int s = 1; s <= 2; s++) {
					long invoiceID = rc[s];
					// The debit is found by invoice header ID inside a committed session, then
					// loaded through the client.
					long debitID = BillingJobData.committed(mgr -> server.bean(PDARTransaction.class).getARTransactionIDByInvoiceHeaderId(invoiceID));
					ARTransaction debit = billingMgr.genericLoad(debitID, ARTransaction.class);
					assertThat(debit.getDebitCredit()).isEqualTo("D");
					// Invoice s was made for 10 × s, so the debit is 10 or 20, compared within
					// 1e-9 because the amount is a double.
					assertThat(debit.getAmount()).isCloseTo(10 * s, offset(1e-9));
				}
			}
		} finally {
			// Runs even when an assert fails, so the setting does not outlive this test.
			server.inServerSession(mgr -> {
				mgr.genericDelete(settlementActive.getID(), SystemSetting.class);
				return null;
			});
			// Run again after the delete, so the plant's settings no longer hold SETTLEMENTACTIVE.
			new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		}
	}

	/**
	 * A route control settled from the route check-in web app with a decrease of a wearer's maximum (type 304, 3 to 1)
	 * on an inventory line without finishing method: the settlement applies it to the line and marks the transaction
	 * processed.
	 */
	@Test
	void decreaseOfALineWithoutFinishingMethodIsApplied() throws Exception {
		JobServer server = JobServer.get();
		// Slot 0 is the route control, 1 the decrease transaction, 2 the inventory line.
		long[] decrease = new long[3];
		BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			BillingJobData.statuses(mgr, "PN", "10", "20", "30", "40", "50", "60");
			BillingJobData.statuses(mgr, "WO", "3");
			Day tuesday;
			// Loading by ID 2 relies on day IDs being day numbers; the day is created only when
			// that load throws, since another test may already have made it.
			try {
				tuesday = mgr.genericLoad(2, Day.class);
			} catch (Exception missing) {
				tuesday = new Day();
				tuesday.setDayNumber((byte) 2);
				mgr.genericCreate(tuesday);
			}
			Currency euro = BillingJobData.currency(mgr, "E84");
			DeliveryScheme scheme = new DeliveryScheme();
			scheme.setCode("ST84");
			scheme.setFrequency(1);
			scheme.setActive(true);
			mgr.genericCreate(scheme);
			DistrictPlant district = new DistrictPlant();
			district.setPlant(server.plant);
			district.setCode("ST84");
			mgr.genericCreate(district);
			Route route = new Route();
			route.setDeliveryScheme(scheme);
			route.setDistrictPlant(district);
			route.setDrivingDay(tuesday);
			route.setPackingDay(tuesday);
			route.setRouteNumber(8400);
			route.setRouteCode("R8400");
			route.setPlant(server.plant);
			route.setActive(true);
			// Unlike the first test, this route is not set to settle itself; the check-in call
			// below does the settling.
			mgr.genericCreate(route);
			RouteControl rc = new RouteControl();
			rc.setRoute(route);
			rc.setPlant(server.plant);
			rc.setDrivingDate(Date.valueOf("2026-03-10"));
			rc.setOriginalDrivingDate(Date.valueOf("2026-03-10"));
			rc.setSettlementstatus(1);
			mgr.genericCreate(rc);
			decrease[0] = rc.getID();
			Stop stop = new Stop();
			stop.setRouteControl(rc);
			stop.setStopNumber(1);
			Customer customer = BillingJobData.billedCustomer(mgr, 8401, euro);
			stop.setCustomer(customer);
			BillingJobData.distributionPoint(mgr, customer);
			mgr.genericCreate(stop);
			ProductListPerCustomer line = ProductListPerCustomerJobTest.line(mgr, "ST84");
			line.setCustomerID(customer.getID());
			line.setCodeUniquely(true);
			mgr.genericCreate(line);
			Wearer wearer = GarmentJobData.wearer(mgr, customer, "Wearer without finishing",
					new long[] { line.getProduct().getID(), line.getSizeDefinition().getID(), line.getFinishingMethod().getID() });
			WearerInventory inventory = mgr.genericLoad(wearer.getWearerEmployments().get(0).getWearerInventories().get(0).getID(), WearerInventory.class);
			// Only the wearer's inventory line loses its finishing method; the product list line
			// keeps its own.
			inventory.setFinishingMethod(null);
			mgr.genericUpdate(inventory);
			RouteTransaction rt = new RouteTransaction();
			rt.setRouteTransactionType(new RouteTransactionType(304));
			rt.setRouteControl(rc);
			rt.setStop(stop);
			rt.setWearer(wearer);
			rt.setWearerInventory(inventory);
			rt.setNumberValue1(1);
			rt.setNumberValue2(1);
			// Product and size only, as in the first test; no finishing method is passed to the
			// transaction.
			rt.setNumberValue3(line.getProduct().getID());
			rt.setNumberValue4(line.getSizeDefinition().getID());
			decrease[1] = mgr.genericCreate(rt);
			decrease[2] = inventory.getID();
			return null;
		});
		IBillingMgr billingMgr = server.client().getBillingMgr(null);

		billingMgr.completeSettlementForWebX(decrease[0], "Settlement");

		assertThat(billingMgr.genericLoad(decrease[1], RouteTransaction.class).getProcessStatus()).isEqualTo(2);
		WearerInventory decreased = billingMgr.genericLoad(decrease[2], WearerInventory.class);
		// The decrease must leave the line without a finishing method.
		assertThat(decreased.getFinishingMethod()).isNull();
		assertThat(decreased.getMaxInventory()).isEqualTo(1);
		assertThat(decreased.getChangesPerWeek()).isEqualTo(1);
	}
}
