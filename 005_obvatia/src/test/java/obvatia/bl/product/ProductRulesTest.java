/*
 * Checks three product rules: which prices a special size charge option applies to, how a size
 * type lists its sizes with or without the "*" size, and how a product finds a modification group.
 */
package obvatia.bl.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Product rules: special size charge options, size types with the "*" size, modification groups.
 */
class ProductRulesTest {

	@Test
	void specialSizeChargeOptionsAreBits() {
		assertTrue(PriceTypeBySSChargeSpecialSize.isForRentPrice(1));
		assertFalse(PriceTypeBySSChargeSpecialSize.isForReplacementPrice(1));
		// The option values combine: 1 applies to rent but not to replacement, 6 applies to both
		// replacement and sales, and 3 does not apply to sales.
		assertTrue(PriceTypeBySSChargeSpecialSize.isForReplacementPrice(6));
		assertTrue(PriceTypeBySSChargeSpecialSize.isForSalesPrice(6));
		assertFalse(PriceTypeBySSChargeSpecialSize.isForSalesPrice(3));
	}

	@Test
	void sizeTypeWithoutStarLeavesOutTheStarSize() {
		SizeTypeSizeDefinition star = new SizeTypeSizeDefinition(1);
		star.setCode("*");
		SizeTypeSizeDefinition m = new SizeTypeSizeDefinition(2);
		m.setCode("M");
		List<SizeTypeSizeDefinition> sizes = new ArrayList<>();
		sizes.add(star);
		sizes.add(m);
		SizeType st = new SizeType(3);
		st.setSizeDefinitions(sizes);
		// With false every size is returned, the "*" one too; with true the "*" size is left out
		// and only M remains.
		assertEquals(2, st.getSizeDefinitions(false).size());
		assertEquals(List.of(m), st.getSizeDefinitions(true));
	}

	@Test
	void modificationGroupIsFoundBySequence() {
		ProductModificationGroup second = new ProductModificationGroup(5);
		second.setSequenceNumber((short) 2);
		Product product = new Product(1);
		product.setAllModificationGroups(new ArrayList<>(List.of(second)));
		// The group is found by its sequence number, not by its ID 5 or its place in the list; a
		// sequence with no group gives null.
		assertSame(second, product.getModificationGroup((short) 2));
		assertNull(product.getModificationGroup((short) 1));
	}
}
