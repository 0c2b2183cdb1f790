/*
 * Tests how ContainerScanProcessing shares a container's weight out over packing notes, with
 * persistence mocked. Before each test, a Spring context holding a mocked settings manager is set
 * as Main's context. Packing note lines are served per packing note ID from a map. Every packing
 * note container row created is captured and checked for its note, sequence, weighing category and
 * gross weight.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import obvatia.bl.Main;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dto.delivery.DTOContainerWeightInfo;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Container shipping scan: the weighed weight of a container is shared out over its packing notes
 * per weighing category, one packing note container row each.
 */
@ExtendWith(MockitoExtension.class)
class ContainerScanProcessingTest {

	@Mock
	private PDPackingNoteLine pdPackingNoteLine;

	@Mock
	private PDPackingNoteContainer pdPackingNoteContainer;

	@InjectMocks
	private ContainerScanProcessing processing;

	@Captor
	private ArgumentCaptor<PackingNoteContainer> created;

	@BeforeEach
	void twoWeightDecimals() throws Exception {
		SystemSettingsAndModulesMgr settings = mock(SystemSettingsAndModulesMgr.class);
		// The weight decimals setting answers 2.
		when(settings.getIntSettingValue("WEIGHTDECIMALSMANUALINPUT")).thenReturn(2);
		GenericApplicationContext context = new GenericApplicationContext();
		// Registered through a supplier, so the context hands out this very mock.
		context.registerBean(SystemSettingsAndModulesMgr.class, () -> settings);
		// The context must be refreshed before beans can be fetched from it.
		context.refresh();
		Main.setContext(context);
	}

	/**
	 * The product ID is the category times ten, so lines of one category share a product.
	 */
	private static PackingNoteLine line(long weighingCategoryID, int delivered, double weight) {
		Product product = new Product(weighingCategoryID * 10);
		product.setWeighingCategory(new WeighingCategory(weighingCategoryID));
		PackingNoteLine line = new PackingNoteLine();
		line.setProduct(product);
		line.setDeliveredAmount(delivered);
		line.setAmount(weight);
		return line;
	}

	@Test
	void weightIsScaledPerCategoryAndTheSurplusComesOffTheHeaviestRow() throws Exception {
		// Line weight is the delivered amount times the line weight: note 1 has 30 in category 1
		// and 20 in category 2; note 2 has 50 and 10, both category 1, together 60.
		Map<Long, List<PackingNoteLine>> lines = Map.of(
				1L, List.of(line(1, 10, 3.0), line(2, 5, 4.0)),
				2L, List.of(line(1, 25, 2.0), line(1, 5, 2.0)));
		// Answers with the lines of the packing note whose ID is passed.
		when(pdPackingNoteLine.loadLinesForContainerShipping(anyLong(), anyBoolean()))
				.thenAnswer(call -> lines.get(call.getArgument(0, Long.class)));
		DTOContainerWeightInfo weightInfo = new DTOContainerWeightInfo();
		// the lines weigh 110, though 100 was calculated: scaled to the real 120 they come to 132
		weightInfo.setCalculatedWeight(100);
		weightInfo.setRealWeight(120);

		processing.createOrStorePackingNoteContainersForAllPNs(List.of(new PackingNote(1), new PackingNote(2)), new Container(3), weightInfo);

		// Three rows: note 2's two lines share a category and make one row.
		verify(pdPackingNoteContainer, times(3)).onlyCreate(created.capture());
		List<String> rows = created.getAllValues().stream().map(row -> row.getPackingNoteID() + "/" + row.getSequenceNumber()
				+ "/" + row.getWeighingCategory().getID() + "=" + row.getGrossWeight()).toList();
		// Scaled by 120/100, the rows come to 36, 24 and 72, together 132. The 12 over the real
		// 120 comes off the heaviest row, 72, leaving 60.
		assertEquals(List.of("1/1/1=36.0", "1/2/2=24.0", "2/1/1=60.0"), rows);
	}
}
