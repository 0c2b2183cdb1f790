/*
 * Holds one split invoice's share of the customer's processed records, one list per kind of
 * record, behind plain getters and setters. No field is initialized, so each getter returns null
 * until its setter has been called. As a prototype-scoped Spring bean, each request to the
 * container for one returns a new, empty holder.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.customer.containerbilling.ContainerCharge;
import obvatia.bl.customer.containerbilling.ContainerRentDetails;
import obvatia.bl.invgen.DTONotChargedPeriodicalInvoiceLine;
import obvatia.bl.invgen.line.serviceevent.SECRentalQtyAdjustmentForInvoiceDTO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The lines of one split invoice (one cost center or activity group) taken out of the customer's
 * processed collections while its invoice is built.
 */
@Service
@Scope("prototype")
public class ProcessCustomerSplitCollection {
	/**
	 * Raw ArrayList fields: element types are not checked, so a reader must cast each element to
	 * whatever type the caller stored.
	 */
	private ArrayList ccDN;
	private ArrayList ccprintQueue;
	private ArrayList ccSHL;
	private ArrayList ccRL;
	private ArrayList ccOL;
	private ArrayList ccRSL;
	private ArrayList ccIL;
	private ArrayList ccEL;
	private ArrayList ccLEASE;
	private ArrayList ccWinvCredits;
	private ArrayList ccLOSSPOOL;
	private ArrayList ccLOSSCREDIT;
	private ArrayList ccOveruseHistory;
	/**
	 * The last four fields are typed Lists, so the compiler checks what their setters accept.
	 */
	private List<ContainerRentDetails> ccContainerRentDetails;
	private List<ContainerCharge> ccContainerCharge;
	private List<SECRentalQtyAdjustmentForInvoiceDTO> ccSECRentalQuantityAdjustmentForInvoice;
	private List<DTONotChargedPeriodicalInvoiceLine> ccNotChargedInvoiceLineList;

	/**
	 * Getters return the stored list itself, so a caller's edits change this holder's contents.
	 */
	public ArrayList getCcDN() {
		return ccDN;
	}

	/**
	 * Setters keep the passed reference without copying; later changes to the passed list show
	 * through the getter, and passing null makes the getter return null.
	 */
	public void setCcDN(ArrayList ccDN) {
		this.ccDN = ccDN;
	}

	public ArrayList getCcprintQueue() {
		return ccprintQueue;
	}

	public void setCcprintQueue(ArrayList ccprintQueue) {
		this.ccprintQueue = ccprintQueue;
	}

	public ArrayList getCcSHL() {
		return ccSHL;
	}

	public void setCcSHL(ArrayList ccSHL) {
		this.ccSHL = ccSHL;
	}

	public ArrayList getCcRL() {
		return ccRL;
	}

	public void setCcRL(ArrayList ccRL) {
		this.ccRL = ccRL;
	}

	public ArrayList getCcOL() {
		return ccOL;
	}

	public void setCcOL(ArrayList ccOL) {
		this.ccOL = ccOL;
	}

	public ArrayList getCcRSL() {
		return ccRSL;
	}

	public void setCcRSL(ArrayList ccRSL) {
		this.ccRSL = ccRSL;
	}

	public ArrayList getCcIL() {
		return ccIL;
	}

	public void setCcIL(ArrayList ccIL) {
		this.ccIL = ccIL;
	}

	public ArrayList getCcEL() {
		return ccEL;
	}

	public void setCcEL(ArrayList ccEL) {
		this.ccEL = ccEL;
	}

	public ArrayList getCcLEASE() {
		return ccLEASE;
	}

	public void setCcLEASE(ArrayList ccLEASE) {
		this.ccLEASE = ccLEASE;
	}

	/**
	 * Like every field here, stays null until its setter is called; there is no empty default.
	 */
	public ArrayList getCcWinvCredits() {
		return ccWinvCredits;
	}

	public void setCcWinvCredits(ArrayList ccWinvCredits) {
		this.ccWinvCredits = ccWinvCredits;
	}

	public ArrayList getCcLOSSPOOL() {
		return ccLOSSPOOL;
	}

	public void setCcLOSSPOOL(ArrayList ccLOSSPOOL) {
		this.ccLOSSPOOL = ccLOSSPOOL;
	}

	public ArrayList getCcLOSSCREDIT() {
		return ccLOSSCREDIT;
	}

	public void setCcLOSSCREDIT(ArrayList ccLOSSCREDIT) {
		this.ccLOSSCREDIT = ccLOSSCREDIT;
	}

	public ArrayList getCcOveruseHistory() {
		return ccOveruseHistory;
	}

	public void setCcOveruseHistory(ArrayList ccOveruseHistory) {
		this.ccOveruseHistory = ccOveruseHistory;
	}

	public List<ContainerRentDetails> getCcContainerRentDetails() {
		return ccContainerRentDetails;
	}

	public void setCcContainerRentDetails(List<ContainerRentDetails> ccContainerRentDetails) {
		this.ccContainerRentDetails = ccContainerRentDetails;
	}

	public List<ContainerCharge> getCcContainerCharge() {
		return ccContainerCharge;
	}

	public void setCcContainerCharge(List<ContainerCharge> ccContainerCharge) {
		this.ccContainerCharge = ccContainerCharge;
	}

	public List<SECRentalQtyAdjustmentForInvoiceDTO> getCcSECRentalQuantityAdjustmentForInvoice() {
		return ccSECRentalQuantityAdjustmentForInvoice;
	}

	public void setCcSECRentalQuantityAdjustmentForInvoice(List<SECRentalQtyAdjustmentForInvoiceDTO> ccSECRentalQuantityAdjustmentForInvoice) {
		this.ccSECRentalQuantityAdjustmentForInvoice = ccSECRentalQuantityAdjustmentForInvoice;
	}

	/**
	 * Typed list of not-charged periodical line DTOs, the same element type as the customer-wide
	 * processed list.
	 */
	public List<DTONotChargedPeriodicalInvoiceLine> getCcNotChargedInvoiceLineList() {
		return ccNotChargedInvoiceLineList;
	}

	public void setCcNotChargedInvoiceLineList(List<DTONotChargedPeriodicalInvoiceLine> ccNotChargedInvoiceLineList) {
		this.ccNotChargedInvoiceLineList = ccNotChargedInvoiceLineList;
	}
}
