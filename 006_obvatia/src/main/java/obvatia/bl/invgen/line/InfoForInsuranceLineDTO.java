package obvatia.bl.invgen.line;

/** The sub type and description of the insurance (or budget protection, image care) line of a customer. */
public class InfoForInsuranceLineDTO {
	private int invLineSubType;
	private String description;

	/**
	 * Both values are stored as given, and the setters can replace them later, so the object can
	 * change after construction.
	 */
	public InfoForInsuranceLineDTO(int invLineSubType, String description) {
		this.invLineSubType = invLineSubType;
		this.description = description;
	}

	public int getInvLineSubType() {
		return invLineSubType;
	}

	public void setInvLineSubType(int invLineSubType) {
		this.invLineSubType = invLineSubType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
