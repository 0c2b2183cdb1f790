/*
 * Tests the date checks that ContactRestService applies in modifyContact and addContact, using
 * mocked collaborators. setUp stubs the common methods to return customer 1 and business unit 2,
 * lets the real validateDate run, and makes pdContact hand out one shared contact created on 1
 * March 2024 for call number 55 in unit 2. It also opens a static mock of HelperService that maps
 * call number 55 to 3; tearDown closes it after each test. Each modify test builds a one-contact
 * request through modify, then checks either the stored contact or, through assertRefused, the
 * error code and that nothing was stored.
 */
package obvatia.rest.gateway.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.AddContactRequestDTO;
import obvatia.rest.gateway.dtos.AddContactTypeDTO;
import obvatia.rest.gateway.dtos.ContactClosingTypeDTO;
import obvatia.rest.gateway.dtos.ContactCreationTypeDTO;
import obvatia.rest.gateway.dtos.ContactFollowUpTypeDTO;
import obvatia.rest.gateway.dtos.ContactInProgressTypeDTO;
import obvatia.rest.gateway.dtos.ModifyContactRequestDTO;
import obvatia.rest.gateway.dtos.ModifyContactTypeDTO;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

/**
 * The dates of a contact: each is a yyyyMMdd day, the creation date is required, and no later
 * step may lie before the creation.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class ContactRestServiceTest {

	/**
	 * validateDate on this mock runs the real method, so the yyyyMMdd parsing under test is the
	 * production code and not a stub.
	 */
	@Mock
	private RestServicesCommonMethods common;
	@Mock
	private PDContact pdContact;
	@InjectMocks
	private ContactRestService service;

	/**
	 * pdContact returns this same instance, so after modifyContact the assertions read the close
	 * date and status that the service wrote onto it.
	 */
	private final Contact contact = new Contact(3);
	/**
	 * The static mock is bound to the test thread and must be closed after each test, because
	 * opening a second one for HelperService on the same thread fails.
	 */
	private MockedStatic<HelperService> helper;

	@BeforeEach
	void setUp() throws Exception {
		Customer customer = new Customer();
		customer.setID(1);
		BusinessUnit businessUnit = new BusinessUnit();
		businessUnit.setID(2);
		// Strictness is lenient for the class, so a test such as the addContact one can leave
		// these stubs unused without failing.
		when(common.retrieveCustomerFromRequest(anyLong())).thenReturn(customer);
		when(common.retrieveBusinessUnitFromRequest(anyString(), anyLong(), anyBoolean(), anyBoolean())).thenReturn(businessUnit);
		when(common.validateDate(anyLong())).thenCallRealMethod();
		// The creation date anchors the step checks: 5 March lies after it and is accepted, 29
		// February lies one day before it and is refused.
		contact.setNewDate(Timestamp.valueOf("2024-03-01 00:00:00"));
		when(pdContact.getContactForCallNumberAndBusinessUnit(55, 2)).thenReturn(contact);
		helper = Mockito.mockStatic(HelperService.class);
		helper.when(() -> HelperService.getIDByCode(eq("CONTACT"), eq("CALLNUMBER"), eq("CONTACT_ID"), eq(55L))).thenReturn(3L);
	}

	@AfterEach
	void tearDown() {
		helper.close();
	}

	/**
	 * Customer 100, unit "BU" and call number 55 are the values the setUp stubs resolve to the
	 * shared contact; a section passed as null is set to null on the change.
	 */
	private static ModifyContactRequestDTO modify(ContactInProgressTypeDTO inProgress, ContactFollowUpTypeDTO followUp, ContactClosingTypeDTO closing) {
		ModifyContactTypeDTO change = new ModifyContactTypeDTO();
		change.setCustomerNumber(100);
		change.setBusinessUnitCode("BU");
		change.setCallNumber(55L);
		change.setContactInProgress(inProgress);
		change.setContactFollowUp(followUp);
		change.setContactClosing(closing);
		ModifyContactRequestDTO request = new ModifyContactRequestDTO();
		request.setContacts(List.of(change));
		return request;
	}

	/**
	 * Checks the exception's code and verifies that store was never called, so a refused request
	 * leaves the contact unsaved.
	 */
	private void assertRefused(String code, ModifyContactRequestDTO request) throws Exception {
		assertEquals(code, assertThrows(RestWebServicesException.class, () -> service.modifyContact(request)).getErrorCode());
		verify(pdContact, never()).store(contact);
	}

	@Test
	void closingAfterTheCreationClosesTheContact() throws Exception {
		ContactClosingTypeDTO closing = new ContactClosingTypeDTO();
		// 20240305 is read as 5 March 2024, four days after the creation date.
		closing.setClosingDate(20240305L);

		assertEquals("OK", service.modifyContact(modify(null, null, closing)).getErrorCode());

		verify(pdContact).store(contact);
		assertThat(contact.getCloseDate()).isEqualTo(Timestamp.valueOf("2024-03-05 00:00:00"));
		// The closing date becomes the close date at midnight, and the status the service sets on
		// closing is expected to be 6.
		assertEquals(6, contact.getStatus());
	}

	@Test
	void stepBeforeTheCreationIsRefused() throws Exception {
		ContactInProgressTypeDTO inProgress = new ContactInProgressTypeDTO();
		// 2024 is a leap year, so 20240229 is a valid date; it is refused with CTC043 only because
		// it falls one day before the creation date.
		inProgress.setInProgressDate(20240229L);
		assertRefused("CTC043", modify(inProgress, null, null));
	}

	@Test
	void unreadableDateIsRefusedAsInvalid() throws Exception {
		ContactFollowUpTypeDTO followUp = new ContactFollowUpTypeDTO();
		// Month 13 and day 40 cannot form a yyyyMMdd date, so the refusal is the invalid-date code
		// CTC039 rather than an ordering code.
		followUp.setFollowUpDate(20241340L);
		assertRefused("CTC039", modify(null, followUp, null));
	}

	@Test
	void newContactNeedsItsCreationDate() {
		// The creation section carries only a username and no creation date, which yields CTC045
		// even though customer, unit and notes are filled.
		ContactCreationTypeDTO creation = new ContactCreationTypeDTO();
		creation.setUsername("clerk");
		AddContactTypeDTO add = new AddContactTypeDTO();
		add.setCustomerNumber(100);
		add.setBusinessUnitCode("BU");
		add.setContactCreation(creation);
		add.setContactNotes("Call back about the lockers");
		AddContactRequestDTO request = new AddContactRequestDTO();
		request.setContacts(List.of(add));

		assertEquals("CTC045", assertThrows(RestWebServicesException.class, () -> service.addContact(request)).getErrorCode());
	}
}
