package obvatia.dto;

import obvatia.bl.DescriptionObject;

/**
 * ID, code and description of a finishing method with its colour.
 */
public class DTOFinishingMethodCodeDesc extends DTOCodeDesc {

	private static final long serialVersionUID = 1L;

	private String color;

	public DTOFinishingMethodCodeDesc(long id, String code, DescriptionObject description, String color) {
		// A null description leaves the description unset, as in DTOCodeDesc.
		super(id, code, description);
		this.color = color;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
