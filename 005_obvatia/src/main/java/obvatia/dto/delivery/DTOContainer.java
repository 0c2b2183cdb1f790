/*
 * Flattens a Container entity into a table row with its two IDs, its tare weight and a description
 * of its type in one language. The static factory is the only way to fill the fields.
 */
package obvatia.dto.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;

public class DTOContainer extends PersistentObject {

	private String primaryID;
	private String secondaryID;
	private String containerTypeDescription;
	private double tareWeight;

	public DTOContainer() {
		this(-1);
	}

	public DTOContainer(long id) {
		super(id);
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public String getContainerTypeDescription() {
		return containerTypeDescription;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	/**
	 * The container as a table row: its codes, tare weight and the type's description in the
	 * given language.
	 */
	public static DTOContainer fromContainerToDTO(Container container, Language language) {
		// container must not be null. Each value is read from it once and written straight to the
		// fields, since this class has no setters.
		DTOContainer dto = new DTOContainer(container.getID());
		dto.primaryID = container.getPrimaryID();
		dto.secondaryID = container.getSecondaryID();
		dto.tareWeight = container.getTareWeight();
		ContainerType containerType = container.getContainerType();
		// A container with no type, or a type with no description in the given language, leaves
		// containerTypeDescription null rather than failing.
		if (containerType != null) {
			DescriptionObject description = containerType.getDescription(language);
			dto.containerTypeDescription = description == null ? null : description.getDescription();
		}
		return dto;
	}
}
