/*
 * Rent data needed for invoicing: the rent's ID from the base class, a first charge date and a
 * return date. buildContainerRentDetails counts each rent week from the first charge date.
 */
package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class ContainerRentInfoForInvoiceDTO extends PersistentObject {

	public ContainerRentInfoForInvoiceDTO() {
		this(-1);
	}

	public ContainerRentInfoForInvoiceDTO(long id) {
		super(id);
	}

	private Date firstChargeDate;
	private Date returnDate;

	public Date getFirstChargeDate() {
		return firstChargeDate;
	}

	public void setFirstChargeDate(Date firstChargeDate) {
		this.firstChargeDate = firstChargeDate;
	}

	public Date getReturnDate() {
		return returnDate;
	}

	public void setReturnDate(Date returnDate) {
		this.returnDate = returnDate;
	}
}
