/*
 * Holds one non-garment record with an invoice line, a charge-after date, a protection flag under
 * the MBYO name, a quantity, and two related records kept only as long ids: plpcID and
 * rentalQtyAdjustmentID. The accessors store and return values unchanged. A null date or invoice
 * line and a zero or negative quantity are all kept as given.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;

import java.sql.Date;

public class NonGarmentMBYO extends PersistentObject {

	private InvoiceLine invoiceLine;
	private Date chargeAfterDate;
	private boolean MBYOProtection;
	private long plpcID;
	private int quantity;
	private long rentalQtyAdjustmentID;

	public NonGarmentMBYO() {
		this(-1);
	}

	public NonGarmentMBYO(long id) {
		super(id);
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setChargeAfterDate(Date chargeAfterDate) {
		this.chargeAfterDate = chargeAfterDate;
	}

	public void setMBYOProtection(boolean MBYOProtection) {
		this.MBYOProtection = MBYOProtection;
	}

	public void setPlpcID(long plpcID) {
		this.plpcID = plpcID;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setRentalQtyAdjustmentID(long rentalQtyAdjustmentID) {
		this.rentalQtyAdjustmentID = rentalQtyAdjustmentID;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public Date getChargeAfterDate() {
		return chargeAfterDate;
	}

	public boolean isMBYOProtection() {
		return MBYOProtection;
	}

	public long getPlpcID() {
		return plpcID;
	}

	public int getQuantity() {
		return quantity;
	}

	public long getRentalQtyAdjustmentID() {
		return rentalQtyAdjustmentID;
	}
}
