/*
 * Holds one tax entry of a packing note: the tax group code and description, the percentage and
 * the amount, linked to the note by its ID.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class PackingNoteTax extends PersistentObject {

	/**
	 * The amount is stored as given and is not worked out from taxPercentage here, so a caller
	 * that changes one must set the other itself.
	 */
	private double amount;
	private long packingnoteID;
	private String taxGroupCode;
	private String taxGroupDescription;
	private double taxPercentage;

	public PackingNoteTax() {
		this(-1);
	}

	public PackingNoteTax(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public long getPackingnoteID() {
		return packingnoteID;
	}

	public void setPackingnoteID(long packingnoteID) {
		this.packingnoteID = packingnoteID;
	}

	public String getTaxGroupCode() {
		return taxGroupCode;
	}

	public void setTaxGroupCode(String taxGroupCode) {
		this.taxGroupCode = taxGroupCode;
	}

	public String getTaxGroupDescription() {
		return taxGroupDescription;
	}

	public void setTaxGroupDescription(String taxGroupDescription) {
		this.taxGroupDescription = taxGroupDescription;
	}

	public double getTaxPercentage() {
		return taxPercentage;
	}

	public void setTaxPercentage(double taxPercentage) {
		this.taxPercentage = taxPercentage;
	}
}
