/*
 * Attaches one image to a delivery point, with an image name, a description, an active flag and a
 * linked employee. It is a plain holder with a setter and a getter per field, and the image object
 * is stored and returned as the same reference.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;
import obvatia.util.InternalImage;

public class DeliveryPointImage extends PersistentObject {

	public DeliveryPointImage() {
		this(-1);
	}

	public DeliveryPointImage(long id) {
		super(id);
	}

	private DeliveryPoint deliveryPoint;
	/**
	 * No link is kept between the image and imageName; changing one leaves the other as it was.
	 */
	private InternalImage image;
	private boolean active;
	private String imageName;
	private String description;
	private Employee employee;

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public InternalImage getImage() {
		return image;
	}

	public void setImage(InternalImage image) {
		this.image = image;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public boolean isActive() {
		return active;
	}

	public String getImageName() {
		return imageName;
	}

	public String getDescription() {
		return description;
	}

	public Employee getEmployee() {
		return employee;
	}
}
