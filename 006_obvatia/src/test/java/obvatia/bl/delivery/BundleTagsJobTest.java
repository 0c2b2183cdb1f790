package obvatia.bl.delivery;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;

import java.io.File;
import java.nio.file.Files;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Flatware bundle tags printed over RMI as the desktop's dialog asks for them: the notes of two
 * distribution points, made from the day's delivery variations of bundled articles, are loaded on
 * a route whose tags are printed, and the tags land in a text file of the plant's print jobs.
 */
class BundleTagsJobTest {

	@Test
	void bundleLinesOfTheRouteNotesArePrintedToATextFile() throws Exception {
		JobServer server = JobServer.get();
		DeliveryJobData data = DeliveryJobData.make(server);
		// The route at 283 and the variations at 296 both use this date, so the notes and the
		// route control meet on the same day.
		Date date = Date.valueOf(LocalDate.now().plusDays(5));
		RouteControl routeControl = data.route(server, date);
		server.inServerTransaction(mgr -> {
			for (Product product : data.products) {
				// Each product's customer list line valid on the date is switched to put-up type 3
				// before any notes are generated from the variations.
				long listed = mgr.getBean(PDProductListPerCustomer.class).getProductListPerCustomer(date, data.customer.getID(), product.getID()).getID();
				ProductListPerCustomer bundled = mgr.genericLoad(listed, ProductListPerCustomer.class);
				bundled.setSpecificPutUpType(3);
				mgr.genericUpdate(bundled);
			}
			Route route = mgr.genericLoad(routeControl.getRoute().getID(), Route.class);
			// The flatware bundle tag flag matches the BUNDLETAGS_FLATWARE file prefix looked for
			// below.
			route.setBundleTagsFlatw(1);
			mgr.genericUpdate(route);
			return null;
		});
		data.variations(server, date, "B" + data.number);
		IDeliveryMgr deliveries = server.client().getDeliveryMgr(null);
		deliveries.generatePackingNotesFromDeliveryVariationsForm(new CallbackObject(), new ArrayList<>(data.points), ABSDateUtils.fromDateToLong(date), 0,
				"B" + data.number, null, null, false, false, 0, false);
		for (PackingNote note : data.notes(server)) {
			DeliveryJobData.rest(server, "POST", "/client/truckLoad/linkNoteToRoute?packingNoteID=" + note.getID() + "&routeControlID=" + routeControl.getID(), null);
		}
		// The route control is reloaded after the notes are linked so the print call gets it with
		// its notes.
		RouteControl loaded = deliveries.genericLoad(routeControl.getID(), RouteControl.class);
		String department = server.plantDepartment.getCode();
		File folder = new File(ABSFolders.getInstance().getPrintJobsFolder(server.plant.getCode()));
		// The folder is created up front, because listFiles returns null for a missing folder and
		// the stream at 311 would then fail.
		folder.mkdirs();

		deliveries.printBundleTags(new CallbackObject(), new ArrayList<>(List.of(loaded)), department, department, "PrintBundleTags");

		File[] printed = folder.listFiles((dir, name) -> name.startsWith("BUNDLETAGS_FLATWARE"));
		// The newest file is taken because the folder may hold tags from earlier runs. orElseThrow
		// fails the test if nothing was printed.
		File newest = Arrays.stream(printed).max(Comparator.comparingLong(File::lastModified)).orElseThrow();
		String tags = Files.readString(newest.toPath());
		// one tag per article of the stop's customer, each with the amount of both notes
		assertThat(tags).contains("Customer " + data.number, "City " + data.number, "1/2", "2/2");
		// 8 is 3 on the first note plus 5 on the second, and 10 is 4 plus 6.
		assertThat(tags).containsPattern("Product 1 +W +8 ").containsPattern("Product 2 +W +10 ");
	}
}
