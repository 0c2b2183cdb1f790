/*
 * Checks when an emblem belongs to a template line, given product, size, text and emblem type.
 */
package obvatia.bl.scan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import org.junit.jupiter.api.Test;

/**
 * An emblem on an item matches the template line with its product, size, text and type.
 */
class UniqueItemEmblemTest {

	@Test
	void emblemWithoutProductMatchesOnTextAndType() {
		UniqueItemEmblem emblem = new UniqueItemEmblem(1);
		emblem.setDescription("LOGO");
		emblem.setEmblemType(2);

		// With no product set on the emblem, product and size play no part; only the description
		// and the emblem type must agree.
		assertTrue(emblem.belongsTo(new Product(10), new SizeDefinition(20), "LOGO", 2));
		assertFalse(emblem.belongsTo(new Product(10), new SizeDefinition(20), "LOGO", 3));
		assertFalse(emblem.belongsTo(new Product(10), new SizeDefinition(20), "NAME", 2));
	}

	@Test
	void emblemWithProductNeedsTheSameProduct() {
		UniqueItemEmblem emblem = new UniqueItemEmblem(1);
		emblem.setDescription("LOGO");
		emblem.setEmblemType(2);
		emblem.setProduct(new Product(10));

		// Products are compared by ID: a new Product(10) is a different object yet matches, while
		// product 11 or no product does not.
		assertTrue(emblem.belongsTo(new Product(10), null, "LOGO", 2));
		assertFalse(emblem.belongsTo(new Product(11), null, "LOGO", 2));
		assertFalse(emblem.belongsTo(null, null, "LOGO", 2));
	}
}
