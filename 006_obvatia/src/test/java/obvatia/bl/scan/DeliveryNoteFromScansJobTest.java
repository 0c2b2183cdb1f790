package obvatia.bl.scan;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.DeliveryJobData;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * Delivery notes generated over RMI from delivery scans, as the out-scan dialog asks for them: the
 * out-scans of two garments of a wearer are recorded as delivery scans through the manager (the
 * out-scan itself reaches a work order check whose given SQL, <> ALL, H2 does not parse), then the
 * notes of the wearer's customer are generated and finalised from those scans, which then are on
 * the note: a second generation makes none.
 */
class DeliveryNoteFromScansJobTest {

	@Test
	void outScannedGarmentsMakeOneDeliveryNote() throws Throwable {
		ScanData data = new ScanData("DNS", 0);
		DeliveryJobData.masterData(data.server);
		SmartBarcodeWearer wearer = new SmartBarcodeWearer(data, 9812, 783);
		List<UniqueItemNonPool> garments = List.of(wearer.garment(1), wearer.garment(2));
		DistributionPoint point = data.server.client().getCustomerMgr(null)
				.genericLoad(garments.get(0).getDistributionPoint().getID(), DistributionPoint.class);
		// The customer is reached through the distribution point's department.
		long customerID = data.server.client().getCustomerMgr(null).genericLoad(point.getDepartment().getID(), Department.class).getCustomer().getID();
		Date today = Date.valueOf(LocalDate.now());
		data.server.inServerTransaction(mgr -> {
			FinishingMethod folded = new FinishingMethod();
			folded.setCode("DNSM");
			folded.setActive(true);
			mgr.genericCreate(folded);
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
			// scan times have milliseconds, which the scan table (an Oracle DATE) does not keep
			long time = System.currentTimeMillis() / 1000 * 1000 + 600;
			// Both scans share one timestamp and one planned date, so they fall into the same
			// note.
			for (UniqueItemNonPool garment : garments) {
				DeliveryScan scan = new DeliveryScan();
				scan.setBusinessUnit(data.server.businessUnit);
				scan.setScanTimeStamp(new Timestamp(time));
				scan.setUniqueItemLink(new UniqueItemLink(garment.getID()));
				scan.setCustomerLink(new CustomerLink(customerID));
				scan.setWearerEmploymentLink(new WearerEmploymentLink(garment.getWearerEmployment().getID()));
				scan.setDistributionPointLink(new DistributionPointLink(point.getID()));
				scan.setDeliveryPointLink(new DeliveryPointLink(point.getDeliveryPoint().getID()));
				scan.setProductLink(new ProductLink(data.product.getID()));
				scan.setSizeDefinitionLink(new SizeDefinitionLink(data.size.getID()));
				scan.setFinishingMethod(folded);
				scan.setPlantDepartment(data.server.plantDepartment);
				// Today is passed as both the from day and the to day of the generation below.
				scan.setPlannedDeliveryDate(today);
				mgr.genericCreate(scan);
			}
			return null;
		});
		DistributionPointLink pointLink = new DistributionPointLink(point.getID());
		pointLink.setDepartmentLink(new DepartmentLink(point.getDepartment().getID()));
		long day = ABSDateUtils.fromDateToLong(today);

		// This is a Callable so that the identical call can be repeated to show the scans are used
		// up.
		Callable<ArrayList<?>> generate = () -> data.server.client().getDeliveryMgr(null).generateDeliveryNotesFromDeliveryScans(null, -1L,
				new ArrayList<>(List.of(new RouteControl(-1))), new ArrayList<>(List.of(new CustomerLink(customerID))), new ArrayList<>(List.of(new DepartmentLink(-1))),
				new ArrayList<>(List.of(pointLink)), day, data.server.plantDepartment.getID(), null, null, "OutScan", data.server.businessUnit.getID(), -1L, -1L, null, 1,
				true, 0, day, null, 1, -1L);
		ArrayList<?> generated = generate.call();

		assertThat(generated).hasSize(1);
		// the scans are on the note: generating again makes none
		assertThat(generate.call()).isEmpty();
		PackingNote note = data.server.client().getDeliveryMgr(null).getPackingNote(((PackingNote) generated.get(0)).getID(), false, false, false);
		assertThat(note.getDistributionPoint().getID()).isEqualTo(point.getID());
		// both scans land on one line of the garments' article
		assertThat(note.getAllPackingNoteLines()).extracting(line -> line.getProduct().getID() + "/" + line.getSizeDefinition().getID() + "/" + line.getDeliveredAmount())
				.containsExactly(data.product.getID() + "/" + data.size.getID() + "/2");
	}
}
