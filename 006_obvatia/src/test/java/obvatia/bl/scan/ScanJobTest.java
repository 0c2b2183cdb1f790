/*
 * Drives the scan manager through the shared JobServer's client. ScanData builds the items,
 * product and size for a code prefix, and its scanMgr helper calls the manager by method name with
 * the given arguments. The main test sets a flag on items with a put flag scan, scans them in
 * while answering that flag, and then finds the out-scan refused for pool items. The other tests
 * read back, through the manager or the persistence beans, what scans and stored records left
 * behind.
 */
package obvatia.bl.scan;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.scan.PDBundleSortBox;
import obvatia.dal.scan.PDDeliveryLoadDetailScan;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Scanning unique items through the scan manager over RMI as the desktop scan dialogs do: a flag is
 * put on the items at the customer (put flag scan), then they are scanned in with the flag's
 * answer, which moves them into the laundry and records the scans.
 */
class ScanJobTest {

	/**
	 * Scan type codes passed as the scan type argument to the manager.
	 */
	private static final int INSCAN = 1;
	private static final int OUTSCAN = 2;
	private static final int PUT_FLAG = 12;

	@Test
	void itemsGetAFlagAndAreScannedIn() throws Throwable {
		ScanData data = new ScanData("SCN", 2);
		IScanMgr scanMgr = data.server.client().getScanMgr(null);
		// The flag is selectable and is created in the same session as its in-scan dialog link.
		Flag torn = data.server.inServerSession(mgr -> {
			Flag flag = new Flag();
			flag.setCode("SCNTORN");
			flag.setSelectable(true);
			mgr.genericCreate(flag);
			// the in-scan dialog shows the flag and takes it off when answered
			Dialogs inScan = new Dialogs();
			inScan.setCode("InScan");
			inScan.setActive(true);
			mgr.genericCreate(inScan);
			// Links the flag to the InScan dialog with remove set, so that scanning the item in
			// with an answer takes the flag off.
			FlagOptions shown = new FlagOptions();
			shown.setDialogID(inScan.getID());
			shown.setFlagID(flag.getID());
			shown.setRemove(true);
			mgr.genericCreate(shown);
			return flag;
		});
		for (UniqueItem item : data.items) {
			// A put flag scan runs for each item before the flag is assigned to all of them in one
			// call.
			data.scanMgr("getUniqueItemForScan", item.getPrimaryID(), PUT_FLAG);
		}
		// Assigns the flag with the text "torn sleeve" to a copy of the item list.
		scanMgr.processAssignFlag(torn, "torn sleeve", new ArrayList<>(data.items), null);

		for (UniqueItem item : data.items) {
			UniqueItemScanInfo info = (UniqueItemScanInfo) data.scanMgr("getUniqueItemInfoForScan", item.getPrimaryID(), INSCAN);
			// Before the in-scan, the flag must be the item's only flag.
			assertThat(info.getFlags()).extracting(UniqueItemFlag::getID).containsExactly(torn.getID());
			// Answers "Y" for the flag during the in-scan.
			process(data, item, INSCAN, new ArrayList<>(List.of(new ScanFlagVO(torn.getID(), "Y"))));
			UniqueItem scanned = scanMgr.getUniqueItemByIDCode(data.server.businessUnit.getID(), item.getPrimaryID());
			// After the in-scan, the item's stay must match ScanData's stayID(1, 30).
			assertEquals(data.stayID(1, 30), scanned.getStay().getID());
			assertThat(scanned.getLastInScanDate()).isNotNull();
		}
		// pool items leave the laundry on a delivery note, not by the garment outscan
		ScanException refused = assertThrows(ScanException.class, () -> data.scanMgr("getUniqueItemInfoForScan", data.items.get(0).getPrimaryID(), OUTSCAN));
		assertThat(refused.getMessage()).isNotBlank();
	}

	@Test
	void itemsWithoutCustomerStayInOneBundleSortBoxAfterItIsStored() throws Throwable {
		ScanData data = new ScanData("BSB", 2);
		List<Long> boxes = data.server.inServerTransaction(mgr -> {
			PDBundleSortBox sortBoxes = mgr.getBean(PDBundleSortBox.class);
			BundleSortBox first = sortBoxes.getBundleSortBoxForScan(data.items.get(0), -1);
			// The first box is stored before the second item asks for one, and the second item
			// must be given the same box ID.
			mgr.genericUpdate(first);
			return List.of(first.getID(), sortBoxes.getBundleSortBoxForScan(data.items.get(1), -1).getID());
		});
		assertEquals(boxes.get(0), boxes.get(1));
	}

	@Test
	void treatmentScanDetailsShowTheScannedProductAndSize() throws Throwable {
		// another product made before the one of the scanned item
		new ScanData("TRO", 0);
		// A single item is made under the TRS prefix; its product and size are what the details
		// must show.
		ScanData data = new ScanData("TRS", 1);
		UniqueItem item = data.items.get(0);
		TreatmentScan treatment = new TreatmentScan();
		treatment.setTreatmentType(data.server.inServerSession(mgr -> {
			TreatmentType type = new TreatmentType();
			type.setCode("TRST");
			mgr.genericCreate(type);
			return type;
		}));
		// Reads the item's in-scan info before the treatment scan is processed.
		data.scanMgr("getUniqueItemInfoForScan", item.getPrimaryID(), INSCAN);
		// Processes one treatment scan for the item, dated today in the long form of ABSDateUtils.
		data.scanMgr("processTreatmentScan", item.getID(), true, new ArrayList<>(), new ArrayList<>(List.of(treatment)), null,
				ABSDateUtils.fromLocalDateToLong(LocalDate.now()));
		// the client logs in again, as the scan procedures of its session keep the flag options of the scan dialogs read at its first scan
		data.server.client().logout();
		data.server.client().login(JobServer.USER, JobServer.PASSWORD, false, data.server.workstation.getCode(), 4100, false, false);

		IScanMgr scanMgr = data.server.client().getScanMgr(null);
		// Takes the first treatment scan returned for empty criteria with the argument 1.
		TreatmentScan made = (TreatmentScan) scanMgr.getAllTreatmentScansForMaintainTreatmentScan(new SelectionCriteria(), 1).get(0);
		Scan scan = ((TreatmentScan) scanMgr.getTreatmentScanDeatils(made.getID())).getScan();
		assertEquals(data.product.getCode(), scan.getProductLink().getCode());
		assertEquals(data.size.getCode(), scan.getSizeDefinitionLink().getCode());
	}

	@Test
	void secondaryIdRangeIsFoundByBusinessUnit() throws Throwable {
		JobServer server = JobServer.get();
		server.inServerSession(mgr -> {
			UniqueIdConfiguration range = new UniqueIdConfiguration();
			// Configures a secondary ID range for package type 7 in the server's business unit,
			// with format SCNQ and length 4.
			range.setBusinessUnit(server.businessUnit);
			range.setPackageType(7);
			range.setFormat("SCNQ");
			range.setLength(4);
			return mgr.genericCreate(range);
		});
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("businessUnit", 1, Long.valueOf(server.businessUnit.getID()), 9);
		// The configured package type 7 must be found under the business unit condition.
		assertThat(server.client().getScanMgr(null).isSecondaryIdCodeConfigured(7, sc)).isTrue();
	}

	@Test
	void deliveryLoadDetailScanIsLoadedWithItsItem() throws Throwable {
		ScanData data = new ScanData("DLS", 1);
		DeliveryLoadDetailScan loaded = data.server.inServerTransaction(mgr -> {
			DeliveryLoadDetailScan scan = new DeliveryLoadDetailScan();
			scan.setUniqueItem(data.items.get(0));
			scan.setScanTimestamp(System.currentTimeMillis());
			PDDeliveryLoadDetailScan scans = mgr.getBean(PDDeliveryLoadDetailScan.class);
			// A new object carrying only the created ID is filled by load, so the check below sees
			// what load read back.
			DeliveryLoadDetailScan read = new DeliveryLoadDetailScan(scans.create(scan));
			scans.load(read);
			return read;
		});
		assertThat(loaded.getUniqueItem()).isNotNull();
		assertEquals(data.items.get(0).getID(), loaded.getUniqueItem().getID());
	}

	/**
	 * Uses today as a long for all three date arguments and -1L for the unused IDs.
	 */
	private static void process(ScanData data, UniqueItem item, int scanType, ArrayList<ScanFlagVO> flags) throws Throwable {
		long today = ABSDateUtils.fromLocalDateToLong(LocalDate.now());
		data.scanMgr("processScan", item.getID(), flags, scanType, true, null, today, -1L, -1L, today, -1L, today, -1L, null, null, 0d, 0L, -1L, -1L);
	}
}
