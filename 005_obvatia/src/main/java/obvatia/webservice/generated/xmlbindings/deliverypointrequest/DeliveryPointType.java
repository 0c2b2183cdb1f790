/*
 * Describes one delivery point: the owning customer number, code, description, activity flag, sort
 * address, postal address, a list of business hours and one break window. The active flag is boxed
 * so that null stays apart from false. The hours list is created on first access, so callers get a
 * list to add to rather than null.
 */
package obvatia.webservice.generated.xmlbindings.deliverypointrequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.AddressType;

/**
 * One delivery point of a delivery point request.
 */
public class DeliveryPointType {

	/**
	 * Primitive long, so an unset customer number reads as 0.
	 */
	private long customerNumber;
	private String deliveryPointCode;
	private String description;
	private Boolean active;
	private String sortAddress;
	private AddressType deliveryAddress;
	private List<BusinessHoursType> businessHours;
	/**
	 * The break window is two separate dates with no check on their order.
	 */
	private Date breakStartTime;
	private Date breakEndTime;

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long value) {
		this.customerNumber = value;
	}

	public String getDeliveryPointCode() {
		return deliveryPointCode;
	}

	public void setDeliveryPointCode(String value) {
		this.deliveryPointCode = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Reads an unset flag as false; isSetActive tells that case apart from an explicit false.
	 */
	public boolean isActive() {
		return active != null && active;
	}

	public void setActive(Boolean value) {
		this.active = value;
	}

	public boolean isSetActive() {
		return active != null;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String value) {
		this.sortAddress = value;
	}

	public AddressType getDeliveryAddress() {
		return deliveryAddress;
	}

	public void setDeliveryAddress(AddressType value) {
		this.deliveryAddress = value;
	}

	/**
	 * Returns the held list itself, created empty on the first call; with no setter, entries are
	 * added through the returned list.
	 */
	public List<BusinessHoursType> getBusinessHours() {
		if (businessHours == null) {
			businessHours = new ArrayList<>();
		}
		return businessHours;
	}

	public Date getBreakStartTime() {
		return breakStartTime;
	}

	public void setBreakStartTime(Date value) {
		this.breakStartTime = value;
	}

	public Date getBreakEndTime() {
		return breakEndTime;
	}

	public void setBreakEndTime(Date value) {
		this.breakEndTime = value;
	}
}
