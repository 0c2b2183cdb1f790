/*
 * Describes one unique item by its primary ID, the date and note number of its last delivery, and
 * five coded attributes. Values enter only through the setters, and the no-argument constructor
 * gives the id -1.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCode;
import java.sql.Date;

public class DTOUniqueItemClientPool extends PersistentObject {

	public DTOUniqueItemClientPool() {
		this(-1);
	}

	public DTOUniqueItemClientPool(long id) {
		super(id);
	}

	private String uiPrimaryID;
	private Date lastDeliveryDate;
	private long lastDeliveryNoteNumber;
	/**
	 * Product, size, finishing method, status and stay each arrive as a DTOCode; the class does
	 * not check them, so any of them may stay null.
	 */
	private DTOCode product;
	private DTOCode size;
	private DTOCode finishingMethod;
	private DTOCode status;
	private DTOCode stay;

	public void setUiPrimaryID(String uiPrimaryID) {
		this.uiPrimaryID = uiPrimaryID;
	}

	public void setLastDeliveryDate(Date lastDeliveryDate) {
		this.lastDeliveryDate = lastDeliveryDate;
	}

	public void setLastDeliveryNoteNumber(long lastDeliveryNoteNumber) {
		this.lastDeliveryNoteNumber = lastDeliveryNoteNumber;
	}

	public void setProduct(DTOCode product) {
		this.product = product;
	}

	public void setSize(DTOCode size) {
		this.size = size;
	}

	public void setFinishingMethod(DTOCode finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setStatus(DTOCode status) {
		this.status = status;
	}

	public void setStay(DTOCode stay) {
		this.stay = stay;
	}
}
