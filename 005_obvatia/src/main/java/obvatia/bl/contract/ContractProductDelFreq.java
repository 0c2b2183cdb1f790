/*
 * Links one ContractProduct to an int delivery frequency and a selected flag, as a
 * PersistentObject subclass; the no-argument constructor passes -1 as the id to the superclass
 * constructor.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractProductDelFreq extends PersistentObject {

	public ContractProductDelFreq() {
		this(-1);
	}

	public ContractProductDelFreq(long id) {
		super(id);
	}

	private ContractProduct contractProduct;
	/**
	 * An int, so it is 0 until set; the class puts no range on it.
	 */
	private int deliveryFrequency;
	private boolean selected;

	public ContractProduct getContractProduct() {
		return contractProduct;
	}

	public void setContractProduct(ContractProduct contractProduct) {
		this.contractProduct = contractProduct;
	}

	public int getDeliveryFrequency() {
		return deliveryFrequency;
	}

	public void setDeliveryFrequency(int deliveryFrequency) {
		this.deliveryFrequency = deliveryFrequency;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
