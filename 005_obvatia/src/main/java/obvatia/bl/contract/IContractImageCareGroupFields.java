package obvatia.bl.contract;

import obvatia.util.ABSResourceBundle;

import java.util.EnumMap;
import java.util.Map;

/**
 * Fields of the image care group of a contract product. The image care value (0 to 7) holds one
 * bit per component.
 */
public interface IContractImageCareGroupFields {

	/**
	 * Each component owns one bit of the image care value, and getComponentValues walks the
	 * components in this declaration order.
	 */
	enum FIELDS {
		/**
		 * Bits must be distinct powers of two. A fourth component would take 8 and widen the
		 * value's range to 0 to 15.
		 */
		DAMAGE_INSURANCE(1), LOSS_INSURANCE(2), WEAR_INSURANCE(4);

		private final int bit;

		FIELDS(int bit) {
			this.bit = bit;
		}

		public int getBit() {
			return bit;
		}

		/**
		 * @return the field name: the constant in camel case, e.g. damageInsurance
		 */
		public String getName() {
			StringBuilder sb = new StringBuilder();
			for (String part : name().toLowerCase().split("_")) {
				// This is the same camel-case rule as the contract fields, e.g. WEAR_INSURANCE
				// gives wearInsurance.
				sb.append(sb.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
			}
			return sb.toString();
		}
	}

	/**
	 * @return "Y" or "N" per component, as set in the image care value
	 */
	static Map<FIELDS, String> getComponentValues(int imageCare) {
		// An EnumMap keeps declaration order, so callers iterating the result see damage, then
		// loss, then wear.
		Map<FIELDS, String> values = new EnumMap<>(FIELDS.class);
		for (FIELDS field : FIELDS.values()) {
			// Every component gets an entry. Example: 5 is binary 101, giving damage Y, loss N and
			// wear Y. Bits above 4 are ignored, and -1 has every bit set, so it gives Y for all
			// three.
			values.put(field, (imageCare & field.getBit()) != 0 ? "Y" : "N");
		}
		return values;
	}

	/**
	 * @return the label of the contract field, from the contract resources
	 */
	static String getFieldLabel(String fieldName) {
		// The label comes from the same Contract_Res bundle the other groups read, keyed by the
		// field name alone.
		return ABSResourceBundle.getBundle("Contract_Res").getString(fieldName);
	}
}
