/*
 * Tests how ProductRestService.getProductUpdate merges the three modification group codes of a
 * ProductTypeDTO into the groups stored for the product. setUp mocks HelperService.getIDByCode to
 * map code JACKET to 9 and mocks ServerSessionMgr.getCurrentSession to return a deep-stub session.
 * Both static mocks are closed in tearDown. pdProduct.load fills the product that the service
 * passes in with merchandise type 2 and with groups SLEEVE at sequence 1 and HEM at sequence 2.
 * change builds the request, where the first, second and third code stand for sequences 1 to 3.
 */
package obvatia.rest.gateway.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import obvatia.bl.HelperService;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductModificationGroup;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.product.PDProduct;
import obvatia.rest.gateway.dtos.ProductTypeDTO;
import obvatia.rest.gateway.exception.RestPreconditionFailedException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Answers;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * The modification groups of a changed garment product: a group sent for a stored sequence takes
 * the new code, one for a free sequence is added, and no code may stand at two sequences.
 */
@ExtendWith(MockitoExtension.class)
class ProductRestServiceTest {

	@Mock
	private PDProduct pdProduct;
	@Mock
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	@InjectMocks
	private ProductRestService service;

	private MockedStatic<HelperService> helper;
	private MockedStatic<ServerSessionMgr> sessions;

	/**
	 * Sequence numbers are shorts on the group, so the int is narrowed here; the tuple assertions
	 * compare against short values for the same reason.
	 */
	private static ProductModificationGroup group(int sequence, String code) {
		ProductModificationGroup group = new ProductModificationGroup();
		group.setSequenceNumber((short) sequence);
		group.setCode(code);
		return group;
	}

	@BeforeEach
	void setUp() throws Exception {
		helper = Mockito.mockStatic(HelperService.class);
		helper.when(() -> HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", "JACKET")).thenReturn(9L);
		sessions = Mockito.mockStatic(ServerSessionMgr.class);
		// Deep stubs make any chain of calls the service makes on the session return mocks instead
		// of null.
		sessions.when(ServerSessionMgr::getCurrentSession).thenReturn(mock(Session.class, Answers.RETURNS_DEEP_STUBS));
		// load returns nothing, so the answer writes onto the product argument. The list is an
		// ArrayList so the service can replace and add groups; a List.of list would reject
		// changes.
		doAnswer(load -> {
			Product product = load.getArgument(0);
			product.setTypeOfMerchandise(2);
			product.setAllModificationGroups(new ArrayList<>(List.of(group(1, "SLEEVE"), group(2, "HEM"))));
			return null;
		}).when(pdProduct).load(any(Product.class));
	}

	@AfterEach
	void tearDown() {
		// Each static mock must be closed so that the next test can open a new one on the same
		// thread.
		sessions.close();
		helper.close();
	}

	private static ProductTypeDTO change(String group1, String group2, String group3) {
		ProductTypeDTO request = new ProductTypeDTO();
		request.setCode("JACKET");
		request.setModificationGroup1Code(group1);
		request.setModificationGroup2Code(group2);
		request.setModificationGroup3Code(group3);
		return request;
	}

	@Test
	void storedSequenceTakesTheNewCodeAndAFreeOneIsAdded() throws Exception {
		// CUFF replaces SLEEVE at stored sequence 1, the null second code leaves HEM at 2, and
		// POCKET is added at the free sequence 3. containsExactly also checks this order.
		Product product = service.getProductUpdate(change("CUFF", null, "POCKET"));

		assertThat(product.getAllModificationGroups()).extracting(ProductModificationGroup::getSequenceNumber, ModificationGroup::getCode)
				.containsExactly(tuple((short) 1, "CUFF"), tuple((short) 2, "HEM"), tuple((short) 3, "POCKET"));
	}

	@Test
	void codeKeptAtAnotherSequenceIsRefused() {
		// SLEEVE is sent for sequence 3 while the null first code keeps it stored at sequence 1,
		// so one code would stand at two sequences; PRD268 is expected.
		assertEquals("PRD268", assertThrows(RestPreconditionFailedException.class, () -> service.getProductUpdate(change(null, null, "SLEEVE"))).getErrorCode());
	}
}
