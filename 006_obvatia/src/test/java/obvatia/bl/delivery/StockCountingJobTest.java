/*
 * Drives the server's stock counting manager in two ways: through its client interface, and, for
 * methods that interface lacks, by reflection sent as a RemoteInvocation in the client's session.
 * Each test builds its fixtures in a server session, either a stock count schedule with one
 * schedule dist per point of the test data, or a web order with its lines. It then calls the
 * manager and reads the results back through the delivery manager or with plain JDBC on
 * INTERNETORDER. The helpers requested and variations flatten rows into slash-joined strings, so
 * assertions compare whole rows in order.
 */
package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.Transaction;
import obvatia.proxy.ProxyAppServer;
import obvatia.proxy.RemoteInvocation;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Stock counting through the client's stock counting manager: the orders of a count date are made
 * for the points of a stock count schedule, counted and confirmed, and processing turns the shortage
 * against the minimum stock of each confirmed line into a delivery variation; an order that is
 * only counted stays unprocessed. The mobile device counting a schedule is asked for the orders of
 * its points; a processed web order replaces the open variations of its articles, and reset it
 * takes its own variations back.
 */
class StockCountingJobTest {

	@Test
	void confirmedCountsBecomeDeliveryVariationsOfTheShortage() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		StockCountSchedule schedule = new StockCountSchedule();
		schedule.setCustomer(data.customer);
		schedule.setCode("SC" + data.number);
		ArrayList<StockCountScheduleDist> counted = new ArrayList<>();
		for (DistributionPoint point : data.points) {
			StockCountScheduleDist dist = new StockCountScheduleDist();
			dist.setDistributionPoint(point);
			// Each child carries dbFlag 'I' before the schedule is created along with its children
			// in one genericCreate.
			dist.setDbFlag('I');
			counted.add(dist);
		}
		schedule.setAllStockCountScheduleDist(counted);
		server.inServerSession(mgr -> mgr.genericCreate(schedule));
		IStockCountingMgr stockCounting = server.client().getStockCountingMgr(null);
		// The manager takes dates as longs, so the count date is converted once with
		// fromDateToLong and reused for processing.
		long countDate = ABSDateUtils.fromDateToLong(Date.valueOf("2030-03-04"));

		// One order comes back per point, in the order of the data's points, as the next assertion
		// checks.
		List<InternetOrder> orders = stockCounting.generateAndGetAllInternetOrders(countDate, data.customer.getID(), schedule.getID(), -1, -1, -1);
		assertThat(orders).extracting(order -> order.getDistributionPoint().getID()).containsExactly(data.points.get(0).getID(), data.points.get(1).getID());
		for (int i = 0; i < 2; i++) {
			InternetOrder order = stockCounting.genericLoad(orders.get(i).getID(), InternetOrder.class);
			assertThat(order.getInternetOrderLines()).hasSize(2);
			for (InternetOrderLine line : order.getInternetOrderLines()) {
				// Every line has minimum 10; product 0 is counted 4, a shortage of 6, and the
				// other product is counted 12, which is above the minimum.
				line.setMinStock(10);
				line.setQuantity(line.getProduct().getID() == data.products.get(0).getID() ? 4 : 12);
			}
			// The first order gets status 3 and the second status 2; processing returns only the
			// first.
			order.setStatus(i == 0 ? 3 : 2);
			stockCounting.updateInternetOrder(order);
		}
		// Orders are selected by customer, by the schedule code "SC" plus the data number, and by
		// the same count date.
		List<InternetOrder> processed = stockCounting.processInternetOrders(null, data.customer.getID(), "SC" + data.number, -1, false, null, countDate);

		assertThat(processed).extracting(InternetOrder::getID).containsExactly(orders.get(0).getID());
		List<String> variations = new ArrayList<>();
		for (DistributionPoint point : data.points) {
			SelectionCriteria criteria = new SelectionCriteria();
			criteria.addEqualCondition("distributionpoint_id", point.getID());
			// The second point's lines add no row, because its order was not processed.
			for (DeliveryVariations dv : server.client().getDeliveryMgr(null).genericGetAll(criteria, DeliveryVariations.class)) {
				variations.add(point.getID() + "/" + dv.getProduct().getID() + "/" + dv.getAmount());
			}
		}
		// 10 minimum less 4 counted; the line counted above its minimum gives nothing
		assertThat(variations).containsExactly(data.points.get(0).getID() + "/" + data.products.get(0).getID() + "/6");
	}

	@Test
	void theCountingDeviceIsAskedForTheOrdersOfItsSchedule() throws Throwable {
		JobServer server = JobServer.get();
		// Called before the schedule day is built, which refers to a Day by the ABS day-of-week
		// number of the count date.
		CustomerJobTest.days(server);
		DeliveryJobData data = DeliveryJobData.make(server);
		Date countDate = Date.valueOf("2030-03-05");
		List<MobileDevice> devices = new ArrayList<>();
		StockCountSchedule schedule = new StockCountSchedule();
		schedule.setCustomer(data.customer);
		schedule.setCode("SD" + data.number);
		ArrayList<StockCountScheduleDist> counted = new ArrayList<>();
		for (DistributionPoint point : data.points) {
			StockCountScheduleDist dist = new StockCountScheduleDist();
			dist.setDistributionPoint(point);
			dist.setDbFlag('I');
			counted.add(dist);
		}
		schedule.setAllStockCountScheduleDist(counted);
		StockCountScheduleDay day = new StockCountScheduleDay();
		day.setDay(new Day(ABSDateUtils.getABSDayOfWeek(countDate)));
		// The count day and the delivery day are the same weekday as 2030-03-05.
		day.setDeliveryDay(day.getDay());
		schedule.setAllStockCountScheduleDays(new ArrayList<>(List.of(day)));
		server.inServerSession(mgr -> {
			ArrayList<StockCountScheduleMobileDevice> scheduleDevices = new ArrayList<>();
			// Two devices, with codes ending in A and B, are created and both linked to the
			// schedule, so the same orders can be requested by either.
			for (String code : new String[] { "A", "B" }) {
				MobileDevice device = new MobileDevice();
				device.setCode("SD" + data.number + code);
				device.setPlant(server.plant);
				mgr.genericCreate(device);
				devices.add(device);
				StockCountScheduleMobileDevice scheduleDevice = new StockCountScheduleMobileDevice(device.getID());
				scheduleDevice.setDbFlag('I');
				scheduleDevices.add(scheduleDevice);
			}
			schedule.setAllStockCountScheduleDevices(scheduleDevices);
			return mgr.genericCreate(schedule);
		});
		// Device A asks by its code at the plant for the count date.
		stockCounting(server, "updateOrdersPendingRequest", server.plant.getID(), devices.get(0).getCode(), ABSDateUtils.fromDateToLong(countDate));
		// The full rows, order IDs included, are kept so the second request can be compared
		// against the same orders.
		List<String> requested = requested(server, data, countDate);
		// a new order per point: in progress (1), to be exported (2) to the device
		assertThat(requested).extracting(row -> row.substring(row.indexOf('/') + 1))
				.containsExactly(data.points.get(0).getID() + "/1/2/" + devices.get(0).getID(), data.points.get(1).getID() + "/1/2/" + devices.get(0).getID());

		// Rewriting only the trailing device ID of the first rows shows that the second request
		// reuses the same orders and points, with unchanged statuses, instead of making new ones.
		stockCounting(server, "updateOrdersPendingRequest", server.plant.getID(), devices.get(1).getCode(), ABSDateUtils.fromDateToLong(countDate));
		// the same orders, now asked of the other device
		assertThat(requested(server, data, countDate)).containsExactly(requested.get(0).replaceAll("/[0-9]+$", "/" + devices.get(1).getID()),
				requested.get(1).replaceAll("/[0-9]+$", "/" + devices.get(1).getID()));
	}

	@Test
	void aWebOrderReplacesTheOpenVariationsOfItsArticlesUntilItIsReset() throws Throwable {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		Date deliveryDate = Date.valueOf("2030-04-02");
		WebOrder order = new WebOrder();
		server.inServerSession(mgr -> {
			// An existing variation on point 0 and product 0, with amount 5 and origin 5, for the
			// same delivery date as the order.
			DeliveryVariations counted = new DeliveryVariations();
			counted.setDistributionPoint(data.points.get(0));
			counted.setProduct(data.products.get(0));
			counted.setSizeDefinition(data.size);
			counted.setFinishingMethod(data.finishing);
			counted.setDeliveryDate(deliveryDate);
			counted.setAmount(5);
			counted.setOrigin(5);
			mgr.genericCreate(counted);
			WEBUser webUser = new WEBUser();
			order.setCustomer(data.customer);
			order.setProcessingBusinessUnit(server.businessUnit);
			order.setDeliveryDate(deliveryDate);
			order.setOrderEntryDate(deliveryDate);
			order.setCreationWebUser(webUser);
			order.setWebUser(webUser);
			mgr.genericCreate(order);
			ArrayList<WebOrderLine> lines = new ArrayList<>();
			// Line i goes to point i and product i with quantity 2 + i, so 2 and 3.
			for (int i = 0; i < 2; i++) {
				WebOrderLine line = new WebOrderLine();
				line.setWebOrder(order);
				line.setDistributionPoint(data.points.get(i));
				line.setProduct(data.products.get(i));
				line.setSizeDefinition(data.size);
				line.setFinishingMethod(data.finishing);
				line.setQuantityOrdered(2 + i);
				mgr.genericCreate(line);
				lines.add(line);
			}
			// The created lines are set on the in-memory order, so processWebOrders receives them
			// and the assertions can read their IDs.
			order.setWebOrderLines(lines);
			return null;
		});
		stockCounting(server, "processWebOrders", data.customer.getID(), order.getWebUser().getID(), new ArrayList<>(List.of(order)));
		// the counted variation is processed (no longer open); each line is an open variation of origin 6 linked to it
		assertThat(variations(server, data)).containsExactly(data.points.get(0).getID() + "/6/2/" + order.getWebOrderLines().get(0).getID(),
				data.points.get(1).getID() + "/6/3/" + order.getWebOrderLines().get(1).getID());

		// After the reset, neither the line variations nor the earlier origin-5 variation are
		// listed, and the reloaded order has status 0.
		stockCounting(server, "resetWebOrder", order.getID());
		assertThat(variations(server, data)).isEmpty();
		assertThat(server.client().getStockCountingMgr(null).genericLoad(order.getID(), WebOrder.class).getStatus()).isZero();
	}

	@Test
	void aConfirmedWebOrderWithALineOnAPackingNoteIsNotRevoked() throws Throwable {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		Date deliveryDate = Date.valueOf("2030-04-09");
		WebOrder order = new WebOrder();
		server.inServerSession(mgr -> {
			WEBUser webUser = new WEBUser();
			order.setCustomer(data.customer);
			order.setProcessingBusinessUnit(server.businessUnit);
			order.setDeliveryDate(deliveryDate);
			order.setOrderEntryDate(deliveryDate);
			order.setCreationWebUser(webUser);
			order.setWebUser(webUser);
			// The order is created with status 1 from the start.
			order.setStatus(1);
			mgr.genericCreate(order);
			WebOrderLine line = new WebOrderLine();
			line.setWebOrder(order);
			line.setDistributionPoint(data.points.get(0));
			line.setProduct(data.products.get(0));
			line.setSizeDefinition(data.size);
			line.setFinishingMethod(data.finishing);
			line.setQuantityOrdered(2);
			mgr.genericCreate(line);
			PackingNote note = new PackingNote();
			note.setDistributionPoint(data.points.get(0));
			note.setDeliveryPoint(data.points.get(0).getDeliveryPoint());
			note.setDeliveryDate(deliveryDate);
			// The packing note status is the Status row of type "PN" and code "10"; get() throws
			// if no such row exists.
			note.setStatus(mgr.genericGetAll(null, Status.class).stream().filter(s -> "PN".equals(s.getStatusType()) && "10".equals(s.getCode())).findFirst().get());
			note.setProcessBU(server.businessUnit);
			note.setInvoiceBU(server.businessUnit);
			note.setPlantDepartment(server.plantDepartment);
			note.setTransportArticle(data.standards.get(0).getTransportArticle());
			mgr.genericCreate(note);
			DeliveryVariations packed = new DeliveryVariations();
			packed.setDistributionPoint(data.points.get(0));
			packed.setProduct(data.products.get(0));
			packed.setSizeDefinition(data.size);
			packed.setFinishingMethod(data.finishing);
			packed.setDeliveryDate(deliveryDate);
			packed.setAmount(2);
			// The variation is tied both to the web order line and to the packing note, with
			// origin 6 and amount 2.
			packed.setOrigin(6);
			packed.setWebOrderLine(line);
			packed.setPackingNote(note);
			return mgr.genericCreate(packed);
		});

		// Unlike processWebOrders, this method takes the order list first and the web user ID
		// second.
		List<?> failed = (List<?>) stockCounting(server, "revokeConfirmationPerWebOrders", new ArrayList<>(List.of(order)), order.getWebUser().getID());
		// the line is packed on a packing note of origin 0: the order stays confirmed
		assertThat(failed).hasSize(1);
		assertThat(server.client().getStockCountingMgr(null).genericLoad(order.getID(), WebOrder.class).getStatus()).isEqualTo(1);
	}

	/**
	 * Calls a method of the server's stock counting manager that its client interface does not
	 * declare, over the RMI bridge in the session of the job tests' client, as the client calls it.
	 */
	private static Object stockCounting(JobServer server, String name, Object... args) throws Throwable {
		// The first public method with that name is taken, inherited ones included; getMethods
		// gives no fixed order, so the name must be unique, and an unknown name throws
		// NoSuchElementException.
		Method method = Arrays.stream(StockCountingMgr.class.getMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
		ProxyAppServer client = server.client();
		// recreate() is applied to the result of invoke to get the returned object; the helper
		// declares Throwable so whatever that raises reaches the test.
		return client.invoke(new RemoteInvocation(StockCountingMgr.class, method, args, client.getLocalSessionUUID(), null)).recreate();
	}

	/** The internet orders of the points on the date: "ID/point/status/PDA export status/mobile device". */
	private static List<String> requested(JobServer server, DeliveryJobData data, Date date) throws Exception {
		return server.inServerTransaction(mgr -> {
			List<String> rows = new ArrayList<>();
			// Plain JDBC on the transaction's connection; ordering by point ID keeps the rows in
			// the order of the data's two points, bound as parameters 2 and 3.
			try (PreparedStatement statement = Transaction.getConnection().prepareStatement("select INTERNETORDER_ID, DISTRIBUTIONPOINT_LINK_ID, STATUS,"
					+ " PDAEXPORTSTATUS, MOBILEDEVICE_ID from INTERNETORDER where ORDERDATE = ? and DISTRIBUTIONPOINT_LINK_ID in (?, ?) order by DISTRIBUTIONPOINT_LINK_ID")) {
				statement.setDate(1, date);
				statement.setLong(2, data.points.get(0).getID());
				statement.setLong(3, data.points.get(1).getID());
				try (ResultSet result = statement.executeQuery()) {
					while (result.next()) {
						// A null MOBILEDEVICE_ID is read as 0 by getLong, so an order not asked of
						// any device ends in "/0".
						rows.add(result.getLong(1) + "/" + result.getLong(2) + "/" + result.getInt(3) + "/" + result.getInt(4) + "/" + result.getLong(5));
					}
				}
			}
			return rows;
		});
	}

	/** The open delivery variations of the points: "point/origin/amount/web order line". */
	private static List<String> variations(JobServer server, DeliveryJobData data) throws Exception {
		List<String> variations = new ArrayList<>();
		for (DistributionPoint point : data.points) {
			SelectionCriteria criteria = new SelectionCriteria();
			criteria.addEqualCondition("distributionpoint_id", point.getID());
			for (DeliveryVariations dv : server.client().getDeliveryMgr(null).genericGetAll(criteria, DeliveryVariations.class)) {
				// A variation without a web order line is written with 0 as its last field, for
				// example "point/5/5/0".
				variations.add(point.getID() + "/" + dv.getOrigin() + "/" + dv.getAmount() + "/" + (dv.getWebOrderLine() == null ? 0 : dv.getWebOrderLine().getID()));
			}
		}
		return variations;
	}
}
