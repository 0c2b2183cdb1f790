package obvatia.cache;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The caches of one transaction, used while the transaction caches (Transaction.startCaching). The
 * caches are numbered by their use: 0 objects loaded with their info only, 1 fully loaded objects,
 * 3 loaded child objects, 4 and 5 values stored under keys the data layer builds. Business objects
 * are cached only when their class is one of the cacheable classes; keyed values always are.
 */
public class CacheManager {

	/**
	 * Reference data read again and again by most processes.
	 */
	public static final List<Class<?>> OBJECTS = List.of(Product.class, ProductGroup.class, SizeDefinition.class,
			FinishingMethod.class, BusinessUnit.class, Plant.class, Language.class);

	/**
	 * What generating the delivery notes of a batch reads again and again.
	 */
	public static final List<Class<?>> BATCHDELIVERYNOTES = List.of(Customer.class, Department.class,
			DistributionPoint.class, Product.class, ProductGroup.class, SizeDefinition.class, FinishingMethod.class,
			BusinessUnit.class, Plant.class, Language.class);

	/**
	 * What the invoice job process reads again and again: plant, business units and languages.
	 */
	public static final List<Class<?>> PROC_INVOICE_JOB = List.of(Plant.class, BusinessUnit.class, Language.class);

	/**
	 * What loading the contact persons of a customer reads again and again.
	 */
	public static final List<Class<?>> CONTACTPERSON = List.of(ContactPerson.class, ContactPersonFunction.class);

	/**
	 * The calls that started caching in a transaction; code that caches only for some calls asks
	 * for them (Transaction.isCaching(List)).
	 */
	public enum WHEN_CALL {
		GENERATE_BATCH_DELIVERYNOTES
	}

	/**
	 * Caches by number; a number gets its cache on first use, never before.
	 */
	private final Map<Integer, Cache> caches = new HashMap<>();
	/**
	 * Matched by exact class, so a subclass of a listed class is not cacheable unless listed
	 * itself.
	 */
	private final Set<Class<?>> cacheableObjects = new HashSet<>();
	/**
	 * False until setEnabled(true); while false nothing is stored and every lookup misses.
	 */
	private boolean enabled;

	/**
	 * @return the cache with that number, created empty on first use
	 */
	public synchronized Cache getCache(int index) {
		return caches.computeIfAbsent(index, i -> new Cache());
	}

	/**
	 * Makes the given classes cacheable, in addition to those that are.
	 */
	public synchronized void setCacheableObjects(List<Class<?>> classes) {
		if (classes != null) {
			cacheableObjects.addAll(classes);
		}
	}

	/**
	 * Ends caching of the given classes and drops their cached objects.
	 */
	public synchronized void removeCacheableObjects(List<Class<?>> classes) {
		if (classes == null) {
			return;
		}
		// Entries are dropped from every cache as well, so enabling the class again cannot return
		// old objects. Keyed values stay.
		cacheableObjects.removeAll(classes);
		for (Cache cache : caches.values()) {
			cache.removeClasses(classes);
		}
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Drops the object from every cache, e.g. before it is stored with other values.
	 */
	public synchronized void removeFromCaches(PersistentObject po) {
		for (Cache cache : caches.values()) {
			cache.removeFromCache(po);
		}
		// Marked uncached even when no cache held it.
		po.setCached(false);
	}

	/**
	 * Empties all caches.
	 */
	public synchronized void clear() {
		// Cacheable classes and the enabled state stay. A Cache fetched earlier keeps its entries,
		// but getCache then hands out a new empty one.
		caches.clear();
	}

	synchronized boolean isCacheable(Object o) {
		// Keys are cacheable whenever caching is on; business objects only when their exact class
		// is listed.
		return enabled && (!(o instanceof PersistentObject) || cacheableObjects.contains(o.getClass()));
	}

	synchronized boolean isEnabled() {
		return enabled;
	}

	/**
	 * One cache: business objects by class and ID, other values by their key.
	 */
	public class Cache {

		private final Map<Object, Object> entries = new HashMap<>();

		/**
		 * @param o a business object (looked up by class and ID) or a key
		 */
		public boolean isCached(Object o) {
			// All caches lock the manager, so they share one lock with enabling and class changes.
			synchronized (CacheManager.this) {
				return isCacheable(o) && entries.containsKey(keyOf(o));
			}
		}

		/**
		 * @param o a business object (looked up by class and ID) or a key
		 * @return the cached object or value, null when none is cached
		 */
		public Object get(Object o) {
			synchronized (CacheManager.this) {
				return isCacheable(o) ? entries.get(keyOf(o)) : null;
			}
		}

		/**
		 * Caches the business object, when its class is cacheable.
		 */
		public void addToCache(PersistentObject po) {
			synchronized (CacheManager.this) {
				if (isCacheable(po)) {
					entries.put(keyOf(po), po);
					po.setCached(true);
				}
			}
		}

		/**
		 * Caches the value under the key.
		 */
		public void addToCache(Object key, Object value) {
			synchronized (CacheManager.this) {
				// Keyed values ignore the cacheable classes; only the enabled state counts.
				if (isEnabled()) {
					entries.put(key, value);
				}
			}
		}

		/**
		 * @param o a business object (removed by class and ID) or a key
		 */
		public void removeFromCache(Object o) {
			synchronized (CacheManager.this) {
				// Removal works even while caching is off.
				entries.remove(keyOf(o));
			}
		}

		/**
		 * Gives the object the values of the cached object of its class with the given ID, as a
		 * load from the database would.
		 */
		public void copyValues(PersistentObject target, long id) {
			synchronized (CacheManager.this) {
				Object cached = entries.get(new PoKey(target.getClass(), id));
				// Nothing to copy when no object is cached, or when the cached object is the
				// target itself.
				if (cached == null || cached == target) {
					return;
				}
				// Walks up the superclasses so inherited fields are copied too; static fields
				// belong to no object.
				for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
					for (Field field : c.getDeclaredFields()) {
						if (Modifier.isStatic(field.getModifiers())) {
							continue;
						}
						try {
							field.setAccessible(true);
							field.set(target, field.get(cached));
						} catch (IllegalAccessException | RuntimeException e) {
							// Fields copied before the failure keep their new values.
							throw new IllegalStateException("Cannot copy field " + field + " from the cache", e);
						}
					}
				}
			}
		}

		void removeClasses(Collection<Class<?>> classes) {
			// Keys are copied first, because removing while iterating the key set would throw
			// ConcurrentModificationException.
			List<Object> keys = new ArrayList<>(entries.keySet());
			for (Object key : keys) {
				if (key instanceof PoKey && classes.contains(((PoKey) key).type)) {
					entries.remove(key);
				}
			}
		}
	}

	private static Object keyOf(Object o) {
		if (o instanceof PersistentObject) {
			// Exact class plus ID, e.g. a Product with ID 7 gives PoKey(Product.class, 7). Two
			// instances with the same class and ID share one entry.
			return new PoKey(o.getClass(), ((PersistentObject) o).getID());
		}
		// Any other value is its own key, so it needs fitting equals and hashCode.
		return o;
	}

	/**
	 * The key of a cached business object.
	 */
	private record PoKey(Class<?> type, long id) {
	}
}
