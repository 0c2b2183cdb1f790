/*
 * Each test stubs the mocked truck-load data access's two counting queries for route control 12.
 * It then passes a mocked request to validateFinishTruckLoading and checks the error code it
 * returns. The note and container counts are read by reflection from the response's fields.
 */
package obvatia.bl.webservices.tla;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import obvatia.bl.delivery.NumberOfNotesAndContainersDTO;
import obvatia.dal.delivery.PDTruckLoad;
import obvatia.dto.tla.request.TLAValidateFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.response.TLAValidateFinishTruckLoadingResponseDTO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Before a truck loading is finished: partly loaded notes give 001, notes or containers not loaded give 002, both
 * together 003; the counts of what is not loaded go back to the device.
 */
class TruckLoadFinishValidationTest {

	private final TruckLoadAssistantMobileWS ws = new TruckLoadAssistantMobileWS();
	private final PDTruckLoad pdTruckLoad = mock(PDTruckLoad.class);
	private final TLAValidateFinishTruckLoadingRequestDTO request = mock(TLAValidateFinishTruckLoadingRequestDTO.class);

	@BeforeEach
	void setUp() {
		ReflectionTestUtils.setField(ws, "pdTruckLoad", pdTruckLoad);
		// The stubs in validate are keyed on ID 12, so any other ID would reach unstubbed calls,
		// which Mockito answers with 0 or null.
		when(request.getRouteControlID()).thenReturn(12L);
	}

	/**
	 * The three counts choose the code; for example, (1, 0, 2) has partly loaded notes and
	 * unloaded containers together and gives 003.
	 */
	private TLAValidateFinishTruckLoadingResponseDTO validate(int partlyLoaded, int notes, int containers) throws Exception {
		// The stubs are set again on each call, so every test fixes its own counts.
		when(pdTruckLoad.getNumberOfPartiallyLoadedNotes(12L)).thenReturn(partlyLoaded);
		when(pdTruckLoad.getNumberOfNotLoadedNotesOrContainers(12L)).thenReturn(new NumberOfNotesAndContainersDTO(notes, containers));
		return ws.validateFinishTruckLoading(request);
	}

	@Test
	void everythingLoadedIsOk() throws Exception {
		assertThat(validate(0, 0, 0).getErrorCode()).isEqualTo("OK");
	}

	@Test
	void partlyLoadedNotesAloneGive001() throws Exception {
		// Two partly loaded notes with nothing unloaded give 001; the count itself is not checked.
		assertThat(validate(2, 0, 0).getErrorCode()).isEqualTo("ERR_TLA_FINISH_LOADING_001");
	}

	@Test
	void notLoadedContainersGive002WithTheCounts() throws Exception {
		TLAValidateFinishTruckLoadingResponseDTO response = validate(0, 1, 3);

		assertThat(response.getErrorCode()).isEqualTo("ERR_TLA_FINISH_LOADING_002");
		// One unloaded note and three unloaded containers must come back in the response as the
		// counts 1 and 3.
		assertThat(ReflectionTestUtils.getField(response, "notesNumber")).isEqualTo(1);
		assertThat(ReflectionTestUtils.getField(response, "containersNumber")).isEqualTo(3);
	}

	@Test
	void partlyLoadedAndNotLoadedTogetherGive003() throws Exception {
		// One partly loaded note plus two unloaded containers gives 003, not 001 or 002.
		assertThat(validate(1, 0, 2).getErrorCode()).isEqualTo("ERR_TLA_FINISH_LOADING_003");
	}
}
