/*
 * Tests PwbService with mocked persistence and a static mock of the session manager. The static
 * mock is opened before and closed after each test, so every call sees a session of business unit
 * BU1 with an English locale. One test derives an ID code from a sequence named after the unit and
 * the package type, padded to the configured length. The other two check when the box numbers of a
 * batch's delivery notes may be updated, once from a stubbed count and once before any query is
 * made.
 */
package obvatia.bl.pwb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.math.BigDecimal;
import java.util.Locale;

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
 * Residential items and batches: the ID codes of new unique residential items, and when the box
 * numbers of a batch's delivery notes may still be set.
 */
@ExtendWith(MockitoExtension.class)
class PwbServiceTest {

	@Mock private PDUniqueResidentialItem pdUniqueResidentialItem;
	@Mock private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	@Mock private PDBatch pdBatch;

	@InjectMocks
	private PwbService service;

	private MockedStatic<ServerSessionMgr> sessions;

	/**
	 * Lenient stubs, because not every test reads the unit or the locale, and strict stubbing
	 * would fail the tests that don't.
	 */
	@BeforeEach
	void sessionOfBusinessUnitBU1() {
		Session session = mock(Session.class, Answers.RETURNS_DEEP_STUBS);
		Mockito.lenient().when(session.getCurrentBusinessUnit().getCode()).thenReturn("BU1");
		Mockito.lenient().when(session.getLocale()).thenReturn(Locale.ENGLISH);
		// A static mock holds for the current thread until it is closed, so endSession must run
		// after each test.
		sessions = Mockito.mockStatic(ServerSessionMgr.class);
		sessions.when(ServerSessionMgr::getCurrentSession).thenReturn(session);
	}

	@AfterEach
	void endSession() {
		sessions.close();
	}

	@Test
	void idCodesComeFromTheSequenceOfBusinessUnitAndPackageTypePaddedToTheConfiguredLength() throws Exception {
		UniqueIdConfiguration configuration = new UniqueIdConfiguration(1);
		configuration.setLength(6);
		when(pdUniqueIdConfiguration.getGenerateConfiguration(5)).thenReturn(configuration);
		// The sequence name joins the unit code and the package type: BU1 and 5 give
		// SEQ_UNIQUEITEM_BU1_5.
		when(pdUniqueResidentialItem.getStringSequenceNextVal("SEQ_UNIQUEITEM_BU1_5")).thenReturn("42");

		// The sequence value 42 is padded with leading zeros to the configured length of 6.
		assertEquals("000042", service.generateIdCode(5));

		// a package type without a generate configuration is refused
		assertEquals("Configuration not exist", assertThrows(ServerArchipelException.class, () -> service.generateIdCode(6)).getMessage());
	}

	@Test
	void boxNumbersOnlyForPresortCustomersWhoseBatchHasNoBoxedNoteYet() throws Exception {
		// The first query counts 0 boxed notes and the second counts 1.
		when(pdBatch.selectOneColumnGeneric(anyString(), any(SelectionCriteria.class))).thenReturn(BigDecimal.ZERO, BigDecimal.ONE);

		// With a count of 0 the update is allowed; the same call with a count of 1 is refused.
		assertTrue(service.checkIfCanUpdateBoxNumbers(7, 3, true, 2));
		assertFalse(service.checkIfCanUpdateBoxNumbers(7, 3, true, 2));
	}

	@Test
	void boxNumbersNeverWithoutCustomerPresortOrPresortNumber() throws Exception {
		// A customer of -1, no presort, or a presort number of 0 each refuse the update; the batch
		// is never queried.
		assertFalse(service.checkIfCanUpdateBoxNumbers(7, -1, true, 2));
		assertFalse(service.checkIfCanUpdateBoxNumbers(7, 3, false, 2));
		assertFalse(service.checkIfCanUpdateBoxNumbers(7, 3, true, 0));
		verifyNoInteractions(pdBatch);
	}
}
