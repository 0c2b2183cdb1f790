package obvatia.bl.scan;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.DeliveryJobData;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.util.ABSDateUtils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Delivery notes generated from delivery scans over RMI as the out-scan dialog asks for them: two
 * garments of a wearer are scanned in and out (each out-scan records a delivery scan), then the
 * notes of the wearer's customer are generated and finalised from those scans.
 */
class DeliveryNoteFromScansJobTest {

	@Test
	void outScannedGarmentsMakeOneDeliveryNote() throws Throwable {
		ScanData data = new ScanData("DNS", 0);
		DeliveryJobData.masterData(data.server);
		SmartBarcodeWearer wearer = new SmartBarcodeWearer(data, 9812, 783);
		data.server.inServerTransaction(mgr -> {
			FinishingMethod folded = new FinishingMethod();
			folded.setCode("DNSM");
			folded.setActive(true);
			mgr.genericCreate(folded);
			WearerInventory line = (WearerInventory) mgr.genericLoad(wearer.inventoryID, WearerInventory.class);
			line.setFinishingMethod(folded);
			mgr.genericUpdate(line);
			return null;
		});
		List<UniqueItem> garments = List.of(wearer.garment(1), wearer.garment(2));
		DistributionPoint point = (DistributionPoint) data.server.client().getCustomerMgr(null)
				.genericLoad(((UniqueItemNonPool) garments.get(0)).getDistributionPoint().getID(), DistributionPoint.class);
		data.server.inServerTransaction(mgr -> {
			TransportArticle article = new TransportArticle();
			article.setCode("DNSA");
			article.addDescription(new DescriptionObject('I', data.server.plant.getLanguage(), "Bag"));
			mgr.genericCreate(article);
			StandardDelivery standard = new StandardDelivery();
			standard.setDistributionPoint(point);
			standard.setSequenceNumber((byte) 1);
			standard.setPlantDepartment(data.server.plantDepartment);
			standard.setTransportArticle(article);
			mgr.genericCreate(standard);
			return null;
		});
		long today = ABSDateUtils.fromLocalDateToLong(LocalDate.now());
		for (UniqueItem item : garments) {
			for (int scanType = 1; scanType <= 2; scanType++) {
				data.scanMgr("getUniqueItemInfoForScan", item.getPrimaryID(), scanType);
				data.scanMgr("processScan", item.getID(), new ArrayList<>(), scanType, true, null, today, -1L, -1L, today, -1L, today, -1L, null, null, 0d, 0L, -1L, -1L);
			}
		}
		DistributionPointLink pointLink = new DistributionPointLink(point.getID());
		pointLink.setDepartmentLink(new DepartmentLink(point.getDepartment().getID()));
		long customerID = ((Department) data.server.client().getCustomerMgr(null).genericLoad(point.getDepartment().getID(), Department.class)).getCustomer().getID();

		ArrayList<?> generated = data.server.client().getDeliveryMgr(null).generateDeliveryNotesFromDeliveryScans(null, -1L, new ArrayList<>(List.of(new RouteControl(-1))),
				new ArrayList<>(List.of(new CustomerLink(customerID))), new ArrayList<>(List.of(new DepartmentLink(-1))), new ArrayList<>(List.of(pointLink)), today,
				data.server.plantDepartment.getID(), null, null, "OutScan", data.server.businessUnit.getID(), -1L, -1L, null, 1, true, 0, today, null, 1, -1L);

		assertThat(generated).hasSize(1);
		PackingNote note = data.server.client().getDeliveryMgr(null).getPackingNote(((PackingNote) generated.get(0)).getID(), false, false, false);
		assertThat(note.getDistributionPoint().getID()).isEqualTo(point.getID());
		// both scans land on the note's line of the garments' product
		assertThat(note.getAllPackingNoteLines()).first().satisfies(line -> {
			assertThat(line.getProduct().getID()).isEqualTo(data.product.getID());
			assertThat(line.getDeliveredAmount()).isEqualTo(2);
		});
	}
}
