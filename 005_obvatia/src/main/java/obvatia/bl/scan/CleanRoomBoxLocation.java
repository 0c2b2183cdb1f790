/*
 * Records where a product sits in a clean-room box: the container, a numbered location in it, the
 * product and its quantity, and the workstation and packing note involved. All values are stored
 * as given. Location and quantity are plain ints with no range check, so 0 is both their default
 * and a value a caller can set.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.product.Product;

public class CleanRoomBoxLocation extends PersistentObject {

	private Container container;
	/**
	 * A numbered position within the container; this class does not check it against the
	 * container.
	 */
	private int location;
	private Product product;
	/**
	 * The count of the product at this location; any int, including a negative one, is accepted.
	 */
	private int quantity;
	private Workstation workstation;
	private PackingNote packingNote;

	public CleanRoomBoxLocation() {
		this(-1);
	}

	public CleanRoomBoxLocation(long id) {
		super(id);
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public int getLocation() {
		return location;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQuantity() {
		return quantity;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}
}
