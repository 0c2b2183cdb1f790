package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.DeliveryJobData.Reply;
import obvatia.bl.product.Activity;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.DTOUniqueItemServiceCreateHelper;
import obvatia.bl.scan.IScanMgr;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemService;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Packing notes generated through the client's delivery manager from the delivery variations of two
 * distribution points, then handled over REST as the packing client does: locked to the workstation
 * and unlocked, a line's delivered amount changed, parked, packed and processed, the other one
 * cancelled; the gateway reads a note back with its lines and lists the customer's notes of a delivery date, also when
 * the customer has a second department. Processed notes are
 * exported by the delivery note export. The gateway adds notes only after the customer's cut-off date, and makes no route
 * control for them while route control creation is off.
 */
class PackingNoteJobTest {

	private JobServer server;

	/** The note with its lines, as the client sends it back. */
	private String note(PackingNote note) throws Exception {
		ObjectNode resource = (ObjectNode) DeliveryJobData.rest(server, "GET", "/client/packingNotes/number:" + note.getNoteNumber(), null).body();
		resource.set("packingNoteLines", DeliveryJobData.rest(server, "GET", "/client/packingNoteLines?packingNoteID=" + note.getID(), null).body());
		return resource.toString();
	}

	private int post(PackingNote note, String action, String body) throws Exception {
		return DeliveryJobData.rest(server, "POST", "/client/packingNotes/" + note.getID() + "/" + action, body).status();
	}

	@Test
	void generatedNotesAreParkedPackedProcessedAndCancelled() throws Exception {
		server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		Date date = Date.valueOf("2030-03-05");
		data.variations(server, date, "R" + data.number);

		server.client().getDeliveryMgr(null).generatePackingNotesFromDeliveryVariationsForm(new CallbackObject(), new ArrayList<>(data.points),
				ABSDateUtils.fromDateToLong(date), 0, "R" + data.number, "pack remark", "delivery remark", false, false, 0, false);

		List<PackingNote> notes = data.notes(server);
		assertThat(notes).extracting(note -> note.getStatus().getCode()).containsExactly("10", "10");
		PackingNote first = notes.get(0);
		Reply lines = DeliveryJobData.rest(server, "GET", "/client/packingNoteLines?packingNoteID=" + first.getID(), null);
		assertThat(lines.body().findValuesAsText("toBeDeliveredAmount")).containsExactly("3", "4");

		assertThat(post(first, "lock", null)).isEqualTo(200);
		Reply locked = DeliveryJobData.rest(server, "GET", "/client/packingNotes/number:" + first.getNoteNumber(), null);
		assertThat(locked.body().get("inProcessAtWorkstation").get("code").asText()).isEqualTo("WS1");
		assertThat(post(first, "unlock", null)).isEqualTo(200);
		assertThat(DeliveryJobData.rest(server, "GET", "/client/packingNotes/number:" + first.getNoteNumber(), null).body().get("inProcessAtWorkstation").isNull()).isTrue();

		((ObjectNode) lines.body().get(0)).put("deliveredAmount", 2);
		assertThat(DeliveryJobData.rest(server, "POST", "/client/packingNoteLines/updateDeliveredAmount?packingNoteID=" + first.getID(), lines.body().toString()).status())
				.isEqualTo(200);
		List<String> statuses = new ArrayList<>();
		for (String action : new String[] { "park", "pack", "process" }) {
			assertThat(post(first, action, note(first))).isEqualTo(200);
			statuses.add(data.notes(server).get(0).getStatus().getCode());
		}
		List<UniqueItem> items = outScanTwoItems(data, notes.get(1).getID());
		String outScanned = rows(items, notes.get(1));
		assertThat(post(notes.get(1), "cancel", null)).isEqualTo(200);

		assertThat(statuses).containsExactly("20", "25", "30");
		assertThat(data.notes(server)).extracting(note -> note.getStatus().getCode()).containsExactly("30", "40");
		long atCustomer = server.bean(AppServerCache.class).getStayID(1, 20, Locale.getDefault());
		String stays = atCustomer + "/" + atCustomer + "/";
		long cancelled = notes.get(1).getNoteNumber();
		assertThat(outScanned).isEqualTo(items.get(0).getPrimaryID() + ": " + stays + cancelled + " 2 1;" + items.get(1).getPrimaryID() + ": " + stays + cancelled + " 2 1;");
		assertThat(rows(items, notes.get(1))).isEqualTo(items.get(0).getPrimaryID() + ": " + stays + " 0 0;" + items.get(1).getPrimaryID() + ": " + stays + " 0 0;");
		Reply gateway = DeliveryJobData.rest(server, "GET", "/gateway/packingNotes/" + first.getNoteNumber(), null);
		assertThat(gateway.body().findValuesAsText("prodDescription")).containsExactly("Product 1", "Product 2");
		assertThat(gateway.body().findValuesAsText("qtyToBeDelivered")).containsExactly("3", "4");
		assertThat(gateway.body().findValuesAsText("quantity")).containsExactly("2", "4");
		String list = "/gateway/packingNotes?customerNumber=" + data.number + "&deliveryDate=";
		assertThat(DeliveryJobData.rest(server, "GET", list + "2030-03-05", null).body().get("resourceList").findValuesAsText("deliveryPointCode")).hasSize(2);
		assertThat(DeliveryJobData.rest(server, "GET", list + "2030-03-04", null).body().get("resourceList")).isEmpty();
		// one line a page: a page holds a whole note and offers the next, and so do the lines of a note
		List<String> paged = new ArrayList<>();
		for (String path : new String[] { "/gateway/packingNotes?customerNumber=" + data.number, "/gateway/packingNotes/packingNoteLines?noteNumber=" + first.getNoteNumber() }) {
			JsonNode page = DeliveryJobData.rest(server, "GET", path + "&limit=1", null).body();
			JsonNode next = DeliveryJobData.rest(server, "GET", path + "&limit=1&cursor=" + page.get("lastCursor") + "&sinceTimestamp=" + page.get("lastTimestamp").asText(), null).body();
			for (JsonNode listed : List.of(page, next)) {
				paged.add(listed.get("resourceList").findValuesAsText("distributionPointNumber") + " " + new TreeSet<>(listed.get("resourceList").findValuesAsText("prodDescription")));
			}
		}
		assertThat(paged).containsExactlyInAnyOrder("[1] [Product 1, Product 2]", "[2] [Product 1, Product 2]", "[] [Product 1]", "[] [Product 2]");
	}

	/**
	 * Of a customer with a second department, the gateway reads a note back with each line once and with the department of
	 * its distribution point, and lists no note for the other department.
	 */
	@Test
	void gatewayReadsANoteOfACustomerWithTwoDepartmentsWithItsOwnDepartment() throws Exception {
		server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		Date date = Date.valueOf("2030-03-07");
		data.variations(server, date, "D" + data.number);
		server.client().getDeliveryMgr(null).generatePackingNotesFromDeliveryVariationsForm(new CallbackObject(), new ArrayList<>(data.points),
				ABSDateUtils.fromDateToLong(date), 0, "D" + data.number, "pack remark", "delivery remark", false, false, 0, false);
		server.inServerSession(mgr -> {
			Department other = new Department();
			other.setNumber(2);
			other.setDescription("Department 2 of " + data.number);
			other.setActive(true);
			other.setCostCenter(data.department.getCostCenter());
			other.setCustomer(data.customer);
			return mgr.genericCreate(other);
		});

		JsonNode read = DeliveryJobData.rest(server, "GET", "/gateway/packingNotes/" + data.notes(server).get(0).getNoteNumber(), null).body();
		assertThat(read.findValuesAsText("prodDescription")).containsExactly("Product 1", "Product 2");
		assertThat(read.get("departmentNumber").asLong()).isEqualTo(1);
		assertThat(DeliveryJobData.rest(server, "GET", "/gateway/packingNotes?customerNumber=" + data.number + "&departmentNumber=2", null).body().get("resourceList"))
				.isEmpty();
	}

	/**
	 * The delivery note export (plant process 68, started by the process runner) writes the processed notes of the plant not
	 * exported yet, here the customer's two notes of two products each, one line per note and product, to a file in the plant's
	 * EXPORTDELIVERYNOTESPATH folder, and marks them exported.
	 */
	@Test
	void processedNotesAreExportedAndMarked() throws Exception {
		server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		Date date = Date.valueOf("2030-03-06");
		data.variations(server, date, "E" + data.number);
		server.client().getDeliveryMgr(null).generatePackingNotesFromDeliveryVariationsForm(new CallbackObject(), new ArrayList<>(data.points),
				ABSDateUtils.fromDateToLong(date), 0, "E" + data.number, "pack remark", "delivery remark", false, false, 0, false);
		for (PackingNote note : data.notes(server)) {
			for (String action : new String[] { "park", "pack", "process" }) {
				assertThat(post(note, action, note(note))).isEqualTo(200);
			}
		}
		Path folder = Files.createTempDirectory("delnotes");
		server.inServerSession(mgr -> {
			SystemSetting setting = new SystemSetting();
			setting.setName("EXPORTDELIVERYNOTESPATH");
			setting.setValue(folder.toString());
			setting.setPlant(server.plant);
			return mgr.genericCreate(setting);
		});
		new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();

		server.runProcess(server.plant, 68);

		Path export;
		try (var files = Files.list(folder)) {
			export = files.filter(file -> file.toString().endsWith(".txt")).findFirst().orElseThrow();
		}
		List<String> lines = Files.readAllLines(export).stream().filter(line -> line.contains(";" + data.number + ";")).collect(Collectors.toList());
		assertThat(lines).extracting(line -> line.substring(line.lastIndexOf(';') + 1)).containsExactlyInAnyOrder("3.0", "4.0", "5.0", "6.0");
		assertThat(lines).allSatisfy(line -> assertThat(line).startsWith("20300306;" + data.number + ";"));
		assertThat(data.notes(server)).extracting(PackingNote::isExported).containsExactly(true, true);
	}

	/** The gateway adds a customer's note for a delivery date after its cut-off date and refuses one on that date. */
	@Test
	void gatewayAddsNotesOnlyAfterTheCutOffDate() throws Exception {
		server = JobServer.get();
		DeliveryJobData.masterData(server);
		CustomerJobTest.days(server);
		server.inServerSession(mgr -> {
			Activity activity = new Activity();
			activity.setCode("A9480");
			activity.setActive(true);
			mgr.genericCreate(activity);
			CustomerActivities activities = new CustomerActivities();
			activities.setCustomer(CustomerJobTest.customer(mgr, server, 9480, 1));
			activities.setActivity(activity);
			activities.setProcessBusinessUnit(server.businessUnit);
			activities.setInvoiceBusinessUnit(server.businessUnit);
			activities.setCutOffDate(Date.valueOf("2030-03-31"));
			return mgr.genericCreate(activities);
		});
		String note = "{\"customerNumber\":9480,\"deliveryPointCode\":\"DP9480\",\"businessUnitCode\":\"" + server.businessUnit.getCode()
				+ "\",\"plantDepartmentCode\":\"" + server.plantDepartment.getCode() + "\",\"deliveryDate\":";

		Reply onCutOff = DeliveryJobData.rest(server, "POST", "/gateway/packingNotes", note + Date.valueOf("2030-03-31").getTime() + "}");
		Reply after = DeliveryJobData.rest(server, "POST", "/gateway/packingNotes", note + Date.valueOf("2030-04-01").getTime() + "}");

		assertThat(onCutOff.status()).isEqualTo(412);
		assertThat(onCutOff.body().get("errorCode").asText()).isEqualTo("PNT007");
		assertThat(after.status()).as(String.valueOf(after.body())).isEqualTo(201);
	}

	/**
	 * With route control creation off (ROUTECONTROLCREATION 1) the gateway adds a note of a customer on a route driven on
	 * the delivery date without making a route control for that date.
	 */
	@Test
	void gatewayMakesNoRouteControlWhenTheirCreationIsOff() throws Exception {
		server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		RouteControl weekBefore = data.route(server, Date.valueOf("2030-03-11"));
		long setting = server.inServerTransaction(mgr -> {
			BillingSql.update("update CUSTOMER set DATEACTIVE = ? where CUSTOMER_ID = ?", Date.valueOf("2020-01-01"), data.customer.getID());
			Activity activity = new Activity();
			activity.setCode("N" + data.number);
			activity.setActive(true);
			mgr.genericCreate(activity);
			CustomerActivities activities = new CustomerActivities();
			activities.setCustomer(data.customer);
			activities.setActivity(activity);
			activities.setProcessBusinessUnit(server.businessUnit);
			activities.setInvoiceBusinessUnit(server.businessUnit);
			mgr.genericCreate(activities);
			SystemSetting off = new SystemSetting();
			off.setName("ROUTECONTROLCREATION");
			off.setValue("1");
			off.setPlant(server.plant);
			return mgr.genericCreate(off);
		});
		new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		Reply added;
		try {
			added = DeliveryJobData.rest(server, "POST", "/gateway/packingNotes", "{\"customerNumber\":" + data.number + ",\"deliveryPointCode\":\"DP" + data.number
					+ "\",\"businessUnitCode\":\"" + server.businessUnit.getCode() + "\",\"plantDepartmentCode\":\"" + server.plantDepartment.getCode()
					+ "\",\"deliveryDate\":" + Date.valueOf("2030-03-18").getTime() + "}");
		} finally {
			server.inServerSession(mgr -> {
				mgr.genericDelete(setting, SystemSetting.class);
				return null;
			});
			new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		}
		assertThat(added.status()).as(String.valueOf(added.body())).isEqualTo(201);
		assertThat(server.<Long>inServerTransaction(mgr -> BillingSql.longValue("select count(*) from ROUTECONTROL where ROUTE_ID = ?", weekBefore.getRoute().getID())))
				.isEqualTo(1L);
	}

	/**
	 * Clean counts for a note without lines: two of the same product and size go on one new line with both quantities, one of
	 * another product on a new line of its own.
	 */
	@Test
	void cleanCountsGoOnOneNewLinePerArticle() throws Exception {
		List<CleanCountDelivery> counts = new ArrayList<>();
		for (int quantity : new int[] { 2, 3, 4 }) {
			CleanCountDelivery count = new CleanCountDelivery();
			count.setProduct(new Product(quantity < 4 ? 9471 : 9473));
			count.setSizeDefinition(new SizeDefinition(9472));
			count.setQuantity(quantity);
			counts.add(count);
		}
		List<PackingNoteLine> lines = JobServer.get().bean(PackingNoteLineCreator.class).createOrUpdateLinesForCCD(new PackingNote(), counts, null);
		assertThat(lines).extracting(PackingNoteLine::getDeliveredAmount).containsExactly(5, 4);
	}

	/** Two pool items of the first product, out-scanned onto the note as the packing client does (item validated, then scanned on the note's line). */
	private List<UniqueItem> outScanTwoItems(DeliveryJobData data, long noteID) throws Exception {
		DeliveryJobData.stays(server, 1, 20);
		server.inServerSession(mgr -> {
			if (server.bean(SystemSettingsAndModulesMgr.class).getSettingValue(server.plant, "COUNTWASHESAT") == null) {
				SystemSetting setting = new SystemSetting();
				setting.setName("COUNTWASHESAT");
				setting.setValue("I");
				setting.setPlant(server.plant);
				mgr.genericCreate(setting);
			}
			return null;
		});
		new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		List<UniqueItem> items = server.inServerTransaction(mgr -> {
			UniqueItemService service = server.bean(UniqueItemService.class);
			List<UniqueItem> made = new ArrayList<>();
			for (int i = 1; i <= 2; i++) {
				DTOUniqueItemServiceCreateHelper helper = new DTOUniqueItemServiceCreateHelper();
				helper.setPrimaryIdCode("C" + data.number + "-" + i);
				helper.setBusinessUnit(server.businessUnit);
				helper.setProduct(data.products.get(0));
				helper.setSizeDefinition(data.size);
				made.add(service.createUniqueItem(helper, service.buildUniqueItemFixedInfo(helper)));
			}
			return made;
		});
		IScanMgr scans = server.client().getScanMgr(null);
		for (UniqueItem item : items) {
			PackingNote note = server.client().getDeliveryMgr(null).getPackingNote(noteID, false, false, false);
			PackingNoteLine line = note.getAllPackingNoteLines().stream().filter(l -> l.getProduct().getID() == data.products.get(0).getID()).findFirst().orElseThrow();
			line.setPackingNote(note);
			scans.validateDeliveryNote_UniqueItem(item.getPrimaryID(), null, note, 46);
			scans.processOutScanOnDeliveryNote(item.getID(), new ArrayList<>(), true, data.customer.getID(), line, false, note.getID(), false);
		}
		// the client logs in again, as the scan procedures of its session keep the flag options of the scan dialogs read at its first scan
		server.client().logout();
		server.client().login(JobServer.USER, JobServer.PASSWORD, false, server.workstation.getCode(), 4100, false, false);
		return items;
	}

	/** Per item: its stay, previous stay and last delivery note number, its scans' types with the note number, its delivery scans on the note. */
	private String rows(List<UniqueItem> items, PackingNote note) throws Exception {
		StringBuilder rows = new StringBuilder();
		for (UniqueItem item : items) {
			rows.append(item.getPrimaryID()).append(':')
					.append(read("select cast(STAY_ID as bigint) || '/' || cast(PREVSTAY_ID as bigint) || '/' || cast(LASTDELIVERYNOTENUMBER as bigint) from UNIQUEITEM where UNIQUEITEM_ID = ?", item.getID()))
					.append(read("select TRANSACTIONTYPE_ID from SCAN where UNIQUEITEM_LINK_ID = ? and DELIVERYNOTENUMBER = ?", item.getID(), note.getNoteNumber()))
					.append(read("select count(*) from DELIVERYSCAN where UNIQUEITEM_LINK_ID = ? and PACKINGNOTE_ID = ?", item.getID(), note.getID())).append(';');
		}
		return rows.toString();
	}

	private String read(String sql, long... values) throws Exception {
		return server.inServerTransaction(mgr -> {
			StringBuilder read = new StringBuilder();
			try (PreparedStatement statement = Transaction.getConnection().prepareStatement(sql)) {
				for (int i = 0; i < values.length; i++) {
					statement.setLong(i + 1, values[i]);
				}
				try (ResultSet result = statement.executeQuery()) {
					while (result.next()) {
						read.append(' ').append(result.getString(1));
					}
				}
			}
			return read.toString();
		});
	}
}
