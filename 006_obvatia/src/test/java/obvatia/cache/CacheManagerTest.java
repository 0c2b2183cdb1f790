/*
 * Tests CacheManager with a small cacheable class and one that is never registered. The first test
 * fills a transaction's cache, loads a second instance from it and then removes the entry. The
 * second test shows that keyed values are ignored until the manager is enabled.
 */
package obvatia.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import obvatia.bl.PersistentObject;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Objects of cacheable classes are cached per transaction and loaded from the cache by ID.
 */
class CacheManagerTest {

	/**
	 * The only class registered as cacheable; its name field shows which values copyValues carries
	 * over.
	 */
	static class Item extends PersistentObject {
		String name;

		Item(long id) {
			super(id);
		}
	}

	/**
	 * Never registered, so addToCache drops it and isCached answers false for it.
	 */
	static class NotCacheable extends PersistentObject {
		NotCacheable(long id) {
			super(id);
		}
	}

	@Test
	void cachedObjectFillsAnotherInstanceWithTheSameID() {
		CacheManager manager = new CacheManager();
		manager.setCacheableObjects(List.of(Item.class));
		manager.setEnabled(true);
		Item loaded = new Item(4);
		loaded.name = "shirt";
		// Caches are looked up by transaction number, so every call here must use 1 to reach the
		// same cache.
		manager.getCache(1).addToCache(loaded);
		manager.getCache(1).addToCache(new NotCacheable(4));

		Item wanted = new Item(4);
		assertTrue(manager.getCache(1).isCached(wanted));
		assertFalse(manager.getCache(1).isCached(new NotCacheable(4)));
		manager.getCache(1).copyValues(wanted, 4);
		assertEquals("shirt", wanted.name);
		assertTrue(loaded.isCached());

		// Removal clears both the cache entry and the cached flag on the stored object itself.
		manager.removeFromCaches(loaded);
		assertFalse(manager.getCache(1).isCached(wanted));
		assertFalse(loaded.isCached());
	}

	@Test
	void keyedValuesOnlyWhileEnabled() {
		CacheManager manager = new CacheManager();
		// The manager starts disabled, so this first add leaves nothing behind.
		manager.getCache(5).addToCache("k", 1);
		assertFalse(manager.getCache(5).isCached("k"));
		manager.setEnabled(true);
		manager.getCache(5).addToCache("k", 1);
		assertEquals(1, manager.getCache(5).get("k"));
	}
}
