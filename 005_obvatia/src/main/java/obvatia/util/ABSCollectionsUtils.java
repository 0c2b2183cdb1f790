package obvatia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Collection utilities of the application.
 */
public final class ABSCollectionsUtils {

	private ABSCollectionsUtils() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}

	/**
	 * A new list with the same elements.
	 */
	public static <T> List<T> cloneList(List<T> list) {
		// Never returns null; a null list gives an empty list, and the elements themselves are
		// shared, not copied.
		return list == null ? new ArrayList<>() : new ArrayList<>(list);
	}

	/**
	 * A new list with the elements of the list in their order, each one once.
	 */
	public static <T> List<T> removeDuplicates(List<T> list) {
		// LinkedHashSet keeps the first occurrence of each element, judged by equals and hashCode,
		// in list order.
		return list == null ? new ArrayList<>() : new ArrayList<>(new LinkedHashSet<>(list));
	}

	/**
	 * Adds to the target the elements of the source that it does not hold yet.
	 */
	public static <T> void addNoDuplicates(Collection<? extends T> source, Collection<T> target) {
		if (source == null) {
			return;
		}
		for (T element : source) {
			// The target must not be null. Duplicates within the source are added only once,
			// because earlier additions are already in the target.
			if (!target.contains(element)) {
				target.add(element);
			}
		}
	}
}
