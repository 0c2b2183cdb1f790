/*
 * Unit-tests how the delivered amounts of a bulk packing note are shared out over the packing
 * notes packed in the same container, with the line DAO mocked. The mocked load call fills the
 * bulk note and both target notes with their lines. The method under test then shares the amounts,
 * and the captured update call shows which lines are stored and in what order.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.verify;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.delivery.PDPackingNoteLine;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Container packing: what was delivered on the bulk packing note of a container is shared out
 * over the packing notes packed in it.
 */
@ExtendWith(MockitoExtension.class)
class ContainerPackingProcessesTest {

	/**
	 * Its load call fills the notes' lines and its update call is captured; Mockito injects it
	 * into the processes under test.
	 */
	@Mock
	private PDPackingNoteLine pdPackingNoteLine;

	@InjectMocks
	private ContainerPackingProcesses processes;

	@Captor
	private ArgumentCaptor<List<PackingNoteLine>> stored;

	/**
	 * Every line gets size definition 2 and finishing method 3, so lines differ only in product
	 * and amounts.
	 */
	private static PackingNoteLine line(long productID, int toBeDelivered, int delivered) {
		PackingNoteLine line = new PackingNoteLine();
		line.setProduct(new Product(productID));
		line.setSizeDefinition(new SizeDefinition(2));
		line.setFinishingMethod(new FinishingMethod(3));
		line.setToBeDeliveredAmount(toBeDelivered);
		line.setDeliveredAmount(delivered);
		return line;
	}

	@Test
	void bulkQuantitiesGoToTheLowestNoteFirstAndTheSurplusToTheLastLine() throws Exception {
		PackingNote bulk = new PackingNote(100);
		PackingNote note12 = new PackingNote(12);
		PackingNote note11 = new PackingNote(11);
		PackingNoteLine shirts12 = line(1, 3, 0);
		PackingNoteLine shirts11 = line(1, 4, 0);
		PackingNoteLine towels12 = line(6, 3, 0);
		PackingNoteLine towels11 = line(6, 4, 0);
		// Answers the load call by filling the notes, so lines appear only once the method under
		// test asks for them; the bulk note also gets 8 of product 9, which no note carries.
		doAnswer(call -> {
			bulk.getAllPackingNoteLines().addAll(List.of(line(1, 0, 10), line(6, 0, 5), line(9, 0, 8)));
			note12.getAllPackingNoteLines().addAll(List.of(shirts12, towels12));
			note11.getAllPackingNoteLines().addAll(List.of(shirts11, towels11));
			return null;
		}).when(pdPackingNoteLine).loadPackingNoteLinesForQuantityDistribution(any(), anyList());

		// The notes are handed over as 12 then 11, yet the assertions show note 11 is served
		// first.
		processes.updatePackingNotesLinesQuantities(bulk, new ArrayList<>(List.of(note12, note11)));

		// 10 shirts: note 11 takes its 4, note 12 its 3, and the 3 over go to the last line
		assertEquals(4, shirts11.getDeliveredAmount());
		assertEquals(6, shirts12.getDeliveredAmount());
		// 5 towels: note 11 is served in full, note 12 gets what is left
		assertEquals(4, towels11.getDeliveredAmount());
		assertEquals(1, towels12.getDeliveredAmount());
		verify(pdPackingNoteLine).updateDeliveredQuantities(stored.capture());
		// Note 11's lines are stored before note 12's, each in product order, and no line for
		// product 9 is stored.
		assertEquals(List.of(shirts11, towels11, shirts12, towels12), stored.getValue());
	}
}
