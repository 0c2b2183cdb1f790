package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;
import obvatia.bl.garment.Image;

public class DeliveryPointImage extends PersistentObject {

	public DeliveryPointImage() {
		this(-1);
	}

	public DeliveryPointImage(long id) {
		super(id);
	}

	private DeliveryPoint deliveryPoint;
	private Image image;
	private boolean active;
	private String imageName;
	private String description;
	private Employee employee;

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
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
}
