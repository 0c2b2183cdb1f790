/*
 * Tests WearerService's quit-request conversion, its quit validation and its reactivation check
 * against a mocked PDWearer. All dates are offsets from today through day, so each case keeps its
 * meaning whichever day the tests run. storedWearer makes pdWearer.load write the active and
 * inactive dates onto the wearer the service loads. The quit tests mock HelperService.getIDByCode
 * in try-with-resources, so the static mock is released when the call returns.
 * validateWearerQuitWearer reads the incoming wearer and fills the second one for the update.
 */
package obvatia.rest.gateway.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.dal.garment.PDWearer;
import obvatia.rest.exception.RestWebServicesException;
import obvatia.rest.gateway.dtos.QuitWearerRequestDTO;

import java.sql.Date;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Quitting and reactivating a wearer: the release-locker choice is required with a quit date,
 * only a wearer active today can quit, not before its active date, and only an ended wearer can
 * be reactivated.
 */
@ExtendWith(MockitoExtension.class)
class WearerServiceTest {

	@Mock
	private PDWearer pdWearer;
	@InjectMocks
	private WearerService service;

	/**
	 * Two calls with the same offset on the same day give equal dates, which the equality check on
	 * the update's inactive date relies on.
	 */
	private static Date day(int offset) {
		return Date.valueOf(LocalDate.now().plusDays(offset));
	}

	/** The stored wearer pdWearer loads: active from activeOffset to inactiveOffset days from today. */
	private void storedWearer(int activeOffset, int inactiveOffset) throws Exception {
		// load returns nothing, so the answer mutates its argument. Calling storedWearer again
		// replaces the stub, which the reactivation test uses to change the stored dates between
		// calls.
		doAnswer(call -> {
			Wearer stored = call.getArgument(0);
			stored.setDateActive(day(activeOffset));
			stored.setDateInactive(day(inactiveOffset));
			return null;
		}).when(pdWearer).load(any(Wearer.class));
	}

	/**
	 * The quit date is carried as the wearer's inactive date; passing null gives a wearer without
	 * one.
	 */
	private static Wearer quitting(Date quitDate) {
		Wearer wearer = new Wearer();
		wearer.setCustomer(new Customer());
		wearer.setWearerNumber(7);
		wearer.setDateInactive(quitDate);
		return wearer;
	}

	private String quitRefusal(Wearer wearer) {
		try (MockedStatic<HelperService> helper = Mockito.mockStatic(HelperService.class)) {
			// The array matchers match the String[] and Object[] arguments of this getIDByCode
			// overload, whatever they hold.
			helper.when(() -> HelperService.getIDByCode(eq("WEARER"), eq("WEARER_ID"), anyInt(), any(String[].class), any(Object[].class))).thenReturn(9L);
			return assertThrows(RestWebServicesException.class, () -> service.validateWearerQuitWearer(wearer, new Wearer())).getErrorCode();
		}
	}

	@Test
	void quitDateWithoutReleaseLockerChoiceIsRefused() {
		QuitWearerRequestDTO request = new QuitWearerRequestDTO();
		request.setWearerNumber(7);
		// A quit date of 20300101 with no release-locker choice set is already refused during
		// conversion, with WRR061.
		request.setDateInactive(20300101L);
		assertEquals("WRR061", assertThrows(RestWebServicesException.class, () -> service.convertQuitWearerRequestToWearer(request)).getErrorCode());
	}

	@Test
	void activeWearerQuitsOnTheGivenDate() throws Exception {
		// Active since ten days ago and inactive in 400 days, so the wearer is active today.
		storedWearer(-10, 400);
		Wearer toUpdate = new Wearer();
		try (MockedStatic<HelperService> helper = Mockito.mockStatic(HelperService.class)) {
			helper.when(() -> HelperService.getIDByCode(eq("WEARER"), eq("WEARER_ID"), anyInt(), any(String[].class), any(Object[].class))).thenReturn(9L);
			service.validateWearerQuitWearer(quitting(day(5)), toUpdate);
		}
		// The update gets ID 9 from the mocked lookup and, as its inactive date, the quit date
		// five days ahead.
		assertEquals(9, toUpdate.getID());
		assertEquals(day(5), toUpdate.getDateInactive());
	}

	@Test
	void wearerAlreadyEndedCannotQuit() throws Exception {
		// The wearer ended yesterday, so it is not active today.
		storedWearer(-10, -1);
		assertEquals("WRR019", quitRefusal(quitting(day(5))));
	}

	@Test
	void wearerStartingLaterCannotQuit() throws Exception {
		// The wearer starts in three days, so it is not active today either and gets the same code
		// as an ended wearer.
		storedWearer(3, 400);
		assertEquals("WRR019", quitRefusal(quitting(day(5))));
	}

	@Test
	void quitDateBeforeTheActiveDateIsRefused() throws Exception {
		storedWearer(-10, 400);
		// A quit date eleven days ago lies one day before the active date ten days ago, so WRR020
		// is expected.
		assertEquals("WRR020", quitRefusal(quitting(day(-11))));
	}

	@Test
	void onlyAnEndedWearerIsReactivated() throws Exception {
		// An inactive date of today does not count as ended, so WRR076 is expected. Moving it to
		// yesterday makes the same wearer eligible for REACTIVATE.
		storedWearer(-10, 0);
		Wearer wearer = quitting(null);
		assertEquals("WRR076", assertThrows(RestWebServicesException.class, () -> service.validateAndGetWearerReactivateWearer(wearer)).getErrorCode());

		storedWearer(-10, -1);
		assertEquals(Wearer.ActivateAction.REACTIVATE, service.validateAndGetWearerReactivateWearer(wearer).getActivateAction());
	}
}
