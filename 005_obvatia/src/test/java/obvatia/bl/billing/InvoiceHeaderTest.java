/*
 * Tests two parts of InvoiceHeader: getInvoiceLine finds a product line by product, size
 * definition, finishing method and delivery frequency, passing over lines of other kinds, and
 * makeCreditCopy gives a new header that points back to the original and holds its own copies of
 * the lines.
 */
package obvatia.bl.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Finding an invoice's product line and copying an invoice for its credit invoice.
 */
class InvoiceHeaderTest {

	/**
	 * Product line for the given product with size definition 2, no finishing method, and the
	 * changes per week as delivery frequency.
	 */
	private static InvoiceLineProduct productLine(long id, long productID, int changesPerWeek) {
		InvoiceLineProduct line = new InvoiceLineProduct(id);
		line.setProduct(new Product(productID));
		line.setSizeDefinition(new SizeDefinition(2));
		line.setFinishingMethod(null);
		line.setDeliverySchemeFrequency(changesPerWeek);
		return line;
	}

	@Test
	void productLineFoundByProductSizeFinishingAndFrequency() {
		InvoiceHeader ih = new InvoiceHeader(1);
		List<InvoiceLine> lines = new ArrayList<InvoiceLine>();
		// A various line sits first, so the search must pass over lines that are not product
		// lines.
		lines.add(new InvoiceLineVarious(9));
		lines.add(productLine(10, 5, 1));
		lines.add(productLine(11, 5, 2));
		ih.setInvoiceLines(lines);

		assertEquals(11L, ih.getInvoiceLine(new Product(5), new SizeDefinition(2), null, 2).getID());
		assertNull(ih.getInvoiceLine(new Product(5), new SizeDefinition(2), new FinishingMethod(3), 2));
		assertNull(ih.getInvoiceLine(new Product(6), new SizeDefinition(2), null, 1));
	}

	@Test
	void creditCopyPointsBackAndCopiesLines() {
		InvoiceHeader original = new InvoiceHeader(1);
		InvoiceLineProduct line = productLine(10, 5, 1);
		line.setInvoiceHeader(original);
		List<InvoiceLine> lines = new ArrayList<InvoiceLine>();
		lines.add(line);
		original.setInvoiceLines(lines);

		InvoiceHeader credit = (InvoiceHeader) original.makeCreditCopy();

		assertSame(original, credit.getCreditedInvoiceHeader());
		// List and line are new objects; the copy keeps ID 10 but belongs to the credit header,
		// while the original line still points to the original header.
		assertNotSame(original.getInvoiceLines(), credit.getInvoiceLines());
		InvoiceLine copy = credit.getInvoiceLines().get(0);
		assertNotSame(line, copy);
		assertEquals(10L, copy.getID());
		assertSame(credit, copy.getInvoiceHeader());
		assertSame(original, line.getInvoiceHeader());
	}
}
