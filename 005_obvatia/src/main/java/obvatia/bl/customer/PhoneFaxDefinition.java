package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.util.List;

/**
 * National and international phone and fax masks of one country, plus the check of a number
 * against them.
 */
public class PhoneFaxDefinition extends PersistentObject {

	private Country country;

	public PhoneFaxDefinition() {
		this(-1);
	}

	public PhoneFaxDefinition(long id) {
		super(id);
	}

	private String nationalMask;
	private String internationalMask;

	public String getNationalMask() {
		return nationalMask;
	}

	public void setNationalMask(String nationalMask) {
		this.nationalMask = nationalMask;
	}

	public String getInternationalMask() {
		return internationalMask;
	}

	public void setInternationalMask(String internationalMask) {
		this.internationalMask = internationalMask;
	}

	/** Result of checkIfValidPhoneFax: the number fits a mask. */
	public static final int VALID = 0;
	/** Result of checkIfValidPhoneFax: there is no mask to check against. */
	public static final int NO_DEFINITION = 1;
	/** Result of checkIfValidPhoneFax: the number fits none of the masks. */
	public static final int INVALID = 2;

	/**
	 * Checks a phone or fax number against the national or international masks of the definitions.
	 * In a mask '#' stands for a digit; every other character must appear as it is.
	 *
	 * @param allowEmpty true to accept an empty number
	 * @return VALID, NO_DEFINITION or INVALID
	 */
	public static int checkIfValidPhoneFax(List<PhoneFaxDefinition> definitions, boolean useNationalMask, String number,
			boolean allowEmpty) {
		// An empty number is decided before any mask is read, so allowEmpty decides even when no
		// definition exists.
		if (number == null || number.isEmpty()) {
			return allowEmpty ? VALID : INVALID;
		}
		boolean anyMask = false;
		if (definitions != null) {
			for (PhoneFaxDefinition definition : definitions) {
				String mask = useNationalMask ? definition.getNationalMask() : definition.getInternationalMask();
				// Definitions without a mask of the chosen kind are skipped and do not count. A
				// list holding only blank masks therefore gives NO_DEFINITION, not INVALID.
				if (mask == null || mask.isEmpty()) {
					continue;
				}
				anyMask = true;
				// The first fitting mask wins. The order of the definitions does not change the
				// result.
				if (fitsMask(number, mask)) {
					return VALID;
				}
			}
		}
		return anyMask ? INVALID : NO_DEFINITION;
	}

	/**
	 * Lengths must match exactly. Mask "###-####" accepts "555-1234" but rejects "5551234" and
	 * "555-12345". Character.isDigit also accepts non-ASCII Unicode digits.
	 */
	private static boolean fitsMask(String number, String mask) {
		if (number.length() != mask.length()) {
			return false;
		}
		for (int i = 0; i < mask.length(); i++) {
			char m = mask.charAt(i);
			char c = number.charAt(i);
			if (m == '#' ? !Character.isDigit(c) : m != c) {
				return false;
			}
		}
		return true;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}
}
