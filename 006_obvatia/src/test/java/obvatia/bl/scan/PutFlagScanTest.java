/*
 * Tests the scan procedures' item lookup for scan mode 12 using Mockito mocks of the data access
 * objects and system settings, which are injected into a real ScanProcedures. Before each test, a
 * Spring context holding a mocked PricesPDHelper is set on Main, and a server session is started
 * for business unit 3 in English. The session is ended after each test. itemInStatus stubs the
 * item lookup so that item ID0077 comes back with a chosen status ID. The status list stub maps
 * IDs 1 to 4 to UI codes 10 to 40, so each test picks the laundry case through the ID it passes.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDFlagOptions;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Put flag scan (scan mode 12): the item of the scanned ID code is looked up in the business unit,
 * rags refused, and accepted only while it is in the laundry (status 20 or 30).
 */
@ExtendWith(MockitoExtension.class)
class PutFlagScanTest {

	/**
	 * Scan mode, passed as the third argument of getUniqueItemForScan.
	 */
	private static final int PUT_FLAG_SCAN = 12;

	@Mock
	private PDUniqueItem pdUniqueItem;

	@Mock
	private PDStatus pdStatus;

	@Mock
	private PDFlagOptions pdFlagOptions;

	@Mock
	private PDAutomaticFlag pdAutomaticFlag;

	@Mock
	private PDUniqueORPack pdUniqueORPack;

	@Mock
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@InjectMocks
	private ScanProcedures scanProcedures;

	@BeforeEach
	void initializedInSession() throws Exception {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(PricesPDHelper.class, () -> mock(PricesPDHelper.class));
		context.refresh();
		Main.setContext(context);
		// Business unit 3 must match the business unit in the lookup stub of itemInStatus, or the
		// stubbed item is never returned.
		Session session = new Session(1, new SysUserProfile(5), false, new Workstation(1), "localhost", 0);
		session.setBusinessUnit(new BusinessUnit(3));
		Language english = new Language(1);
		english.setCode("EN");
		session.setCurrentLanguage(english);
		ServerSessionMgr.startSession(session);
		// Runs after the mocks are injected and the session is started.
		scanProcedures.initialize(null);
		List<Status> scanStatuses = new ArrayList<>();
		for (String code : new String[] { "10", "20", "30", "40" }) {
			// The ID is the code divided by ten: "10" becomes 1, "20" becomes 2, "30" becomes 3
			// and "40" becomes 4, all of status type UI.
			scanStatuses.add(new Status(Long.parseLong(code) / 10, "UI", code));
		}
		// Each call gets a new list holding the same four statuses.
		when(pdStatus.getCollection(any())).thenReturn(new ArrayList<>(scanStatuses));
	}

	@AfterEach
	void endSession() {
		ServerSessionMgr.endSession();
	}

	/**
	 * Builds pool item 77 with primary ID ID0077 and the given status ID, then stubs both lookups
	 * the scan makes. Under MockitoExtension's strict stubs, a stub the scan never calls fails the
	 * test.
	 */
	private UniqueItem itemInStatus(long statusID) throws Exception {
		UniqueItem item = new UniqueItemPool(77);
		item.setPrimaryID("ID0077");
		item.setStatus(new Status(statusID));
		// looked up in the given business unit with the rag check
		when(pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(3, "ID0077", true, false, false, false)).thenReturn(item);
		// the item is no content of a pack
		when(pdUniqueORPack.validateUIStatusIfUIIsPackContent(anyLong())).thenReturn(true);
		return item;
	}

	@Test
	void itemInTheLaundryIsFound() throws Exception {
		// Status ID 2 is code 20, which is inside the accepted 20 to 30 band.
		UniqueItem item = itemInStatus(2);

		assertSame(item, scanProcedures.getUniqueItemForScan("ID0077", 3, PUT_FLAG_SCAN));
	}

	@Test
	void itemOutOfTheLaundryIsRefused() throws Exception {
		// Status ID 4 is code 40, which is outside 20 and 30.
		itemInStatus(4);

		ScanException refused = assertThrows(ScanException.class, () -> scanProcedures.getUniqueItemForScan("ID0077", 3, PUT_FLAG_SCAN));
		// The expected text comes from the same resource bundle the scan procedures use, so the
		// assertion does not depend on the session language.
		assertEquals(scanProcedures.res.getString("msgItem_is_not_in"), refused.getMessage());
	}
}
