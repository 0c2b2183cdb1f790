/*
 * Collects status values for one route's control: invoice generation, packing, pocket PC and tax
 * status as ints, soil ticket flags and status, and printed soil ticket text. Each value is set
 * and read on its own, and no method links or derives one from another.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class RouteControlStatusDTO extends PersistentObject {

	/**
	 * The int statuses default to 0 until set, and no range is enforced on any of them.
	 */
	private int invoicesGenerated;
	private int packingStatus;
	private int pocketPcStatus;
	private String soilTicketPrinted;
	private int taxStatus;
	/**
	 * Both soil ticket flags default to false.
	 */
	private boolean existSoilTicket;
	private boolean pastSoilTicket;
	/**
	 * Has a setter but no getter, so it can only be written.
	 */
	private int soilTicketStatus;
	private String soilTicketsPrinted;

	public RouteControlStatusDTO() {
		this(-1);
	}

	public RouteControlStatusDTO(long id) {
		super(id);
	}

	public int getInvoicesGenerated() {
		return invoicesGenerated;
	}

	public void setInvoicesGenerated(int invoicesGenerated) {
		this.invoicesGenerated = invoicesGenerated;
	}

	public int getPackingStatus() {
		return packingStatus;
	}

	public void setPackingStatus(int packingStatus) {
		this.packingStatus = packingStatus;
	}

	public int getPocketPcStatus() {
		return pocketPcStatus;
	}

	public void setPocketPcStatus(int pocketPcStatus) {
		this.pocketPcStatus = pocketPcStatus;
	}

	public String getSoilTicketPrinted() {
		return soilTicketsPrinted;
	}

	public int getTaxStatus() {
		return taxStatus;
	}

	public void setTaxStatus(int taxStatus) {
		this.taxStatus = taxStatus;
	}

	public boolean isExistSoilTicket() {
		return existSoilTicket;
	}

	public void setExistSoilTicket(boolean existSoilTicket) {
		this.existSoilTicket = existSoilTicket;
	}

	public boolean isPastSoilTicket() {
		return pastSoilTicket;
	}

	public void setPastSoilTicket(boolean pastSoilTicket) {
		this.pastSoilTicket = pastSoilTicket;
	}

	public void setSoilTicketStatus(int soilTicketStatus) {
		this.soilTicketStatus = soilTicketStatus;
	}

	public void setSoilTicketsPrinted(String soilTicketsPrinted) {
		this.soilTicketsPrinted = soilTicketsPrinted;
	}
}
