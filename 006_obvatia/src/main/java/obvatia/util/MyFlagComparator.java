package obvatia.util;

import java.util.Comparator;
import java.util.List;

/**
 * Orders flags as they stand in the list of flags allowed at the scan station; flags that are
 * not in the list (or all flags, without a list) come after them in their own order.
 */
public class MyFlagComparator implements Comparator<Object> {

	private final List<?> allowedFlags;

	public MyFlagComparator(List<?> allowedFlags) {
		this.allowedFlags = allowedFlags;
	}

	@Override
	public int compare(Object flag1, Object flag2) {
		// Integer.compare is used because subtracting positions of Integer.MAX_VALUE could
		// overflow.
		return Integer.compare(position(flag1), position(flag2));
	}

	private int position(Object flag) {
		int index = allowedFlags == null ? -1 : allowedFlags.indexOf(flag);
		// indexOf compares with equals. Unlisted flags all get MAX_VALUE and compare equal, so a
		// stable sort keeps their order.
		return index < 0 ? Integer.MAX_VALUE : index;
	}
}
