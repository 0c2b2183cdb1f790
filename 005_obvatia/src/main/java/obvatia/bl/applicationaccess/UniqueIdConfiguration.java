package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * A configured kind of ID code (barcode or tag) of a business unit: its format mask, length and
 * the range of codes handed out.
 * <p>
 * In the format mask '9' stands for a digit, 'A' for a letter and '*' for a letter or digit; any
 * other character must appear as it is.
 */
public class UniqueIdConfiguration extends PersistentObject {

	private String format;
	/**
	 * Stored apart from the mask. doesMatchConfiguration checks against the mask's own length, not
	 * this field.
	 */
	private int length;
	/**
	 * The range bounds are text, so they can hold codes with letters or leading zeros.
	 */
	private String minimumRange;
	private String maximumRange;
	private int type;
	private BusinessUnit businessUnit;
	private int packageType;
	private boolean generate;
	private boolean primaryId;
	private boolean externalPO;

	public UniqueIdConfiguration() {
		this(-1);
	}

	public UniqueIdConfiguration(long id) {
		super(id);
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getMinimumRange() {
		return minimumRange;
	}

	public void setMinimumRange(String minimumRange) {
		this.minimumRange = minimumRange;
	}

	public String getMaximumRange() {
		return maximumRange;
	}

	public void setMaximumRange(String maximumRange) {
		this.maximumRange = maximumRange;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	/**
	 * True when the code has the mask's length and every position fits the mask.
	 */
	public boolean doesMatchConfiguration(String format, String idCode) {
		// The check uses the format argument, not this object's format field. A null on either
		// side or unequal lengths fails, and two empty strings match. Example: mask "AA-999"
		// matches "KX-042" but not "KX042" or "KX-04B".
		if (format == null || idCode == null || format.length() != idCode.length()) {
			return false;
		}
		for (int i = 0; i < format.length(); i++) {
			char f = format.charAt(i);
			char c = idCode.charAt(i);
			boolean fits;
			switch (f) {
			case '9':
				// isDigit and isLetter accept any Unicode digit or letter, not only 0-9 and A-Z.
				fits = Character.isDigit(c);
				break;
			case 'A':
				fits = Character.isLetter(c);
				break;
			case '*':
				fits = Character.isLetterOrDigit(c);
				break;
			default:
				// Any other mask character must match exactly, case included, so a lowercase 'a'
				// in the mask is a literal.
				fits = f == c;
			}
			if (!fits) {
				return false;
			}
		}
		return true;
	}

	public int getPackageType() {
		return packageType;
	}

	public void setPackageType(int packageType) {
		this.packageType = packageType;
	}

	public boolean isGenerate() {
		return generate;
	}

	public void setGenerate(boolean generate) {
		this.generate = generate;
	}

	public boolean isPrimaryId() {
		return primaryId;
	}

	public void setPrimaryId(boolean primaryId) {
		this.primaryId = primaryId;
	}

	public boolean isExternalPO() {
		return externalPO;
	}

	public void setExternalPO(boolean externalPO) {
		this.externalPO = externalPO;
	}
}
