/*
 * Checks PersistentObject's identity and list helpers through two minimal subclasses: equality and
 * hash code follow class plus ID, makeCopy keeps the ID and system user but clears the cached
 * flag, and union and intersect match items by ID and accept a null list.
 */
package obvatia.bl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Identity of business objects by class and ID, copies, and merging lists of them by ID.
 */
class PersistentObjectTest {

	static class Item extends PersistentObject {
		Item(long id) {
			super(id);
		}
	}

	static class OtherItem extends PersistentObject {
		OtherItem(long id) {
			super(id);
		}
	}

	@Test
	void equalByClassAndID() {
		assertEquals(new Item(5), new Item(5));
		assertEquals(new Item(5).hashCode(), new Item(5).hashCode());
		assertNotEquals(new Item(5), new Item(6));
		// Same ID but a different subclass, so the two objects must not be equal.
		assertNotEquals(new Item(5), new OtherItem(5));
	}

	@Test
	void copyKeepsIDAndUpdateInfoButIsNotCached() {
		Item item = new Item(7);
		item.setSystemUserID(3);
		item.setCached(true);
		// The original is cached on purpose, so the assertion on the copy shows the flag is reset,
		// not carried over.
		Item copy = (Item) item.makeCopy();
		assertNotSame(item, copy);
		assertEquals(7, copy.getID());
		assertEquals(3, copy.getSystemUserID());
		assertTrue(!copy.isCached());
	}

	@Test
	void unionAddsOnlyUnknownIDsAndIntersectKeepsCommonOnes() {
		List<Item> first = new ArrayList<>(List.of(new Item(1), new Item(2)));
		List<Item> second = List.of(new Item(2), new Item(3));
		// Item 2 is in both lists; union keeps the first list's order and appends only the unknown
		// ID 3, giving 1, 2, 3.
		List<Item> union = PersistentObject.union(first, second);
		assertEquals(List.of(1L, 2L, 3L), union.stream().map(PersistentObject::getID).toList());
		assertEquals(List.of(2L), PersistentObject.intersect(first, second).stream().map(PersistentObject::getID).toList());
		// A null list counts as empty: union with it returns the other list's two items, and
		// intersect with it returns nothing.
		assertEquals(2, PersistentObject.union(null, first).size());
		assertTrue(PersistentObject.intersect(first, null).isEmpty());
	}
}
