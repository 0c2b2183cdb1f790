/*
 * Tests the soil count import by writing semicolon-separated count files into the import/soilcount
 * folder under the log folder, then running plant process 18 on the job server. After a run, a
 * file with the same path plus ".done" must exist; each test deletes it, which both checks for it
 * and cleans up. The first test sets up a plant setting, a customer activity, the product group's
 * activity and the soil count method of the customer's product list in one server transaction, and
 * reloads the plant's settings. It then checks the delivery variations and the soil history rows
 * the import left.
 */
package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.billing.SoilHistory;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.billing.PDSoilHistory;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.nio.file.Files;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * Soil count import (plant process 18, as the process runner runs it in a session of the plant): a file counts the two
 * products of a customer's distribution point (soil products taken from the customer's product list, DEFAULTSOILPRODUCTS
 * 2); the soil count is completed: each counted line is booked as soil of the day and, its product being returned
 * immediately (delayed even exchange 0), writes no soil delivery variation.
 */
class SoilCountDeliveryVariationJobTest {

	@Test
	void importedSoilCountIsBookedAsSoilAndImmediateReturnsWriteNoVariation() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		// The ISO date string (yyyy-MM-dd) goes both into the file lines and, through
		// Date.valueOf, into the product list and soil history lookups, so the file and the
		// assertions name the same day.
		String date = LocalDate.now().toString();
		server.inServerTransaction(mgr -> {
			SystemSetting setting = new SystemSetting();
			setting.setName("DEFAULTSOILPRODUCTS");
			setting.setValue("2");
			setting.setPlant(server.plant);
			mgr.genericCreate(setting);
			CustomerActivities activities = new CustomerActivities();
			activities.setCustomer(data.customer);
			activities.setActivity(data.category.getActivity());
			activities.setProcessBusinessUnit(server.businessUnit);
			activities.setInvoiceBusinessUnit(server.businessUnit);
			mgr.genericCreate(activities);
			// The group is reloaded before it is changed, so the update writes its stored state
			// with only the activity replaced, matching the activity of the customer activity
			// above.
			ProductGroup group = mgr.genericLoad(data.products.get(0).getProductGroup().getID(), ProductGroup.class);
			group.setActivity(data.category.getActivity());
			mgr.genericUpdate(group);
			// Every product list line of the customer valid on the date gets soil count method 1
			// before the file is imported.
			for (Object line : mgr.getBean(PDProductListPerCustomer.class).getCollection(new SelectionCriteria(), data.customer.getID(), true, false,
					false, false, Date.valueOf(date))) {
				((ProductListPerCustomer) line).setSoilCountMethod(1);
				mgr.genericUpdate((ProductListPerCustomer) line);
			}
			return null;
		});
		// The settings task is run directly on this thread, after the transaction holding the new
		// setting has ended, with a fresh map and a latch of one.
		new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		File folder = new File(ABSFolders.getInstance().getLogFolder(), "import" + File.separator + "soilcount");
		folder.mkdirs();
		StringBuilder lines = new StringBuilder();
		// Each line reads customer number; point ID; date; product code; size code; quantity, so
		// product 0 is counted 3 and product 1 is counted 4.
		for (int i = 0; i < 2; i++) {
			lines.append(data.customer.getNumber()).append(';').append(data.points.get(0).getID()).append(';').append(date).append(';')
					.append(data.products.get(i).getCode()).append(';').append(data.size.getCode()).append(';').append(3 + i).append('\n');
		}
		// The file name carries the data number, so files from separate runs do not share a name.
		File file = new File(folder, "count" + data.number + ".csv");
		Files.writeString(file.toPath(), lines);
		server.runProcess(server.plant, 18);
		assertThat(new File(file.getPath() + ".done").delete()).isTrue();
		SelectionCriteria ofPoint = new SelectionCriteria();
		ofPoint.addEqualCondition("distributionpoint_id", data.points.get(0).getID());
		// An empty result means the import wrote no delivery variation for the point.
		assertThat(server.client().getDeliveryMgr(null).genericGetAll(ofPoint, DeliveryVariations.class)).isEmpty();
		// Each soil history row is found by its full key: customer, product, size, point, year of
		// the ISO week, week number and ABS day number of the date.
		for (int i = 0; i < 2; i++) {
			SoilHistory soil = new SoilHistory();
			soil.setCustomerLink(new CustomerLink(data.customer.getID()));
			soil.setProductLink(new ProductLink(data.products.get(i).getID()));
			soil.setSizeDefinitionLink(new SizeDefinitionLink(data.size.getID()));
			soil.setDistributionPoint(data.points.get(0));
			soil.setYear(ABSDateUtils.getYearNumberOfWeek(Date.valueOf(date)));
			soil.setWeek(ABSDateUtils.getWeekNumber(Date.valueOf(date)));
			soil.setDayNumber(ABSDateUtils.getABSDayOfWeek(Date.valueOf(date)));
			assertThat(server.inServerTransaction(mgr -> mgr.getBean(PDSoilHistory.class).getUnique(soil, true)).getQuantitySoil()).isEqualTo(3 + i);
		}
	}

	/** A line of a soil count file without a counted quantity is left out; the import goes on and the file is marked done. */
	@Test
	void lineWithoutQuantityIsLeftOutAndTheFileIsDone() throws Exception {
		JobServer server = JobServer.get();
		File folder = new File(ABSFolders.getInstance().getLogFolder(), "import" + File.separator + "soilcount");
		folder.mkdirs();
		File file = new File(folder, "countwithoutquantity.csv");
		// A single line with customer 1, point 1, today, product P, size S and an empty last
		// field.
		Files.writeString(file.toPath(), "1;1;" + LocalDate.now() + ";P;S;\n");
		try {
			server.runProcess(server.plant, 18);
			assertThat(new File(file.getPath() + ".done").delete()).isTrue();
		} finally {
			// The finally block removes the csv itself even if the assertion fails.
			file.delete();
		}
	}
}
