/*
 * Splits one packing note line by delivery scheme: for a scheme and start date it records how many
 * items were delivered and how many are still to be delivered. It takes part in IPOChild handling
 * through the dbFlag accessors, which store and return the flag unchanged.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;

import java.sql.Date;

public class PnLinePerDelSchemeNonSee extends PersistentObject implements IPOChild {

	private int deliveredQty;
	private DeliveryScheme deliveryScheme;
	private PackingNoteLine packingNoteLine;
	private Date startDate;
	/**
	 * Kept apart from deliveredQty; neither setter adjusts the other, so a caller recording a
	 * delivery must update both.
	 */
	private int toBeDeliveredQty;
	private char dbFlag;

	public PnLinePerDelSchemeNonSee() {
		this(-1);
	}

	public PnLinePerDelSchemeNonSee(long id) {
		super(id);
	}

	public int getDeliveredQty() {
		return deliveredQty;
	}

	public void setDeliveredQty(int deliveredQty) {
		this.deliveredQty = deliveredQty;
	}

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getToBeDeliveredQty() {
		return toBeDeliveredQty;
	}

	public void setToBeDeliveredQty(int toBeDeliveredQty) {
		this.toBeDeliveredQty = toBeDeliveredQty;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
