/*
 * Each test builds its own fixture with DeliveryJobData, seeds unprocessed delivery variations
 * through the variation helper, starts one plant process with JobServer.runProcess and then reads
 * the results back through the client's delivery manager or a server transaction. The import test
 * first stores a TVNOIMPORTPATH setting pointing at a temporary folder and links the customer and
 * the first product's group to the category's activity. It then runs the system setting task and
 * writes an order file into that folder, and only after that starts the process.
 */
package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.delivery.PDDeliveryVariations;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * Plant processes on delivery variations, started by the process runner: the TVNO order import (66) closes the open
 * variations of each imported article before it adds the order's variation; the clean-up (170) deletes the unprocessed
 * negative variations of deliveries up to yesterday.
 */
class DeliveryVariationJobTest {

	/**
	 * Two open variations are seeded for tomorrow; the imported file orders the same two articles
	 * for that date.
	 */
	@Test
	void importedOrdersCloseTheOpenVariationsOfTheirArticles() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		DistributionPoint point = data.points.get(0);
		// Tomorrow is used both in the order file and in the unique index lookup, so the imported
		// variation is found under the same delivery date.
		Date date = Date.valueOf(LocalDate.now().plusDays(1));
		// One variation for each of the two products, each with origin 2 and amount 2; both must
		// come out processed after the import.
		long[] open = { variation(server, data, point, 0, date, 2, 2), variation(server, data, point, 1, date, 2, 2) };
		Path folder = Files.createTempDirectory("tvno");
		// The setting, the customer activity and the product group update are committed together,
		// before the settings task runs.
		server.inServerTransaction(mgr -> {
			SystemSetting setting = new SystemSetting();
			setting.setName("TVNOIMPORTPATH");
			setting.setValue(folder.toString());
			setting.setPlant(server.plant);
			mgr.genericCreate(setting);
			CustomerActivities activities = new CustomerActivities();
			activities.setCustomer(data.customer);
			activities.setActivity(data.category.getActivity());
			activities.setProcessBusinessUnit(server.businessUnit);
			activities.setInvoiceBusinessUnit(server.businessUnit);
			mgr.genericCreate(activities);
			ProductGroup group = mgr.genericLoad(data.products.get(0).getProductGroup().getID(), ProductGroup.class);
			group.setActivity(data.category.getActivity());
			mgr.genericUpdate(group);
			return null;
		});
		// The settings task runs for the plant after the transaction so the new import path is in
		// place before process 66 starts.
		new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		StringBuilder lines = new StringBuilder();
		// Each line reads customer number;point number;product code;size code;amount;date. With i
		// = 0 and 1 the amounts are 7 and 8, and the date prints as yyyy-mm-dd.
		for (int i = 0; i < 2; i++) {
			lines.append(data.customer.getNumber()).append(';').append(point.getDistributionPointNumber()).append(';').append(data.products.get(i).getCode())
					.append(';').append(data.size.getCode()).append(';').append(7 + i).append(';').append(date).append('\n');
		}
		// The file name is also passed as a lookup key at the unique index search, so both must
		// stay the same.
		String file = "orders" + data.number + ".txt";
		Files.writeString(folder.resolve(file), lines);

		server.runProcess(server.plant, 66);

		// For product i, the seeded variation must be processed and a variation with amount 7 + i
		// must exist under the file name.
		for (int i = 0; i < 2; i++) {
			assertThat(server.client().getDeliveryMgr(null).genericLoad(open[i], DeliveryVariations.class).isProcessed()).isTrue();
			long product = data.products.get(i).getID();
			DeliveryVariations imported = server.inServerTransaction(mgr -> mgr.getBean(PDDeliveryVariations.class).getDeliveryVariationsByUniqueIndex(
					point.getID(), product, data.size.getID(), data.finishing.getID(), 0, false, date, 13, 0, false, -1, file, 0, 0, 0, 0));
			assertThat(imported.getAmount()).isEqualTo(7 + i);
		}
	}

	/**
	 * Variations dated yesterday are deleted, while the one dated today is left untouched.
	 */
	@Test
	void unprocessedNegativeVariationsOfPastDeliveriesAreDeleted() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		Date yesterday = Date.valueOf(LocalDate.now().minusDays(1));
		DistributionPoint point = data.points.get(0);
		// The past variations have amounts -2 and -3 with origins 2 and 13. Today's variation of
		// -4 is the control that must survive.
		long[] past = { variation(server, data, point, 0, yesterday, 2, -2), variation(server, data, point, 1, yesterday, 13, -3) };
		long today = variation(server, data, point, 1, Date.valueOf(LocalDate.now()), 2, -4);

		server.runProcess(server.plant, 170);

		IDeliveryMgr deliveryMgr = server.client().getDeliveryMgr(null);
		// Loading a deleted ID must throw; assertThatThrownBy fails the test when no exception
		// comes.
		for (long id : past) {
			assertThatThrownBy(() -> deliveryMgr.genericLoad(id, DeliveryVariations.class)).isNotNull();
		}
		assertThat(deliveryMgr.genericLoad(today, DeliveryVariations.class).getAmount()).isEqualTo(-4);
	}

	/** An unprocessed variation of the point's product i; answers its ID. */
	private static long variation(JobServer server, DeliveryJobData data, DistributionPoint point, int i, Date date, int origin, int amount) throws Exception {
		// The processed flag is never set, so the variation keeps its default state.
		DeliveryVariations variation = new DeliveryVariations();
		variation.setDistributionPoint(point);
		variation.setProduct(data.products.get(i));
		variation.setSizeDefinition(data.size);
		variation.setFinishingMethod(data.finishing);
		variation.setDeliveryDate(date);
		variation.setAmount(amount);
		variation.setOrigin(origin);
		variation.setProcessingBusinessUnit(server.businessUnit);
		variation.setInternalBusinessUnit(server.businessUnit);
		// genericCreate's answer, the new ID, is returned from the session and from this method.
		return server.inServerSession(mgr -> mgr.genericCreate(variation));
	}
}
