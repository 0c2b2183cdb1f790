package obvatia.dto.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNotePod;

/**
 * Builds the packing note lists' DTOs from loaded packing notes.
 */
public final class DTOPackingNoteAssembler {

	private DTOPackingNoteAssembler() {
	}

	/** The list line of the note: number, date, customer, department, distribution and delivery point, route and stop. */
	public static DTOPackingNote createDTOPackingNote(PackingNote pn, long languageID) {
		DTOPackingNote dto = new DTOPackingNote(pn.getID());
		dto.setNoteNumber(pn.getNoteNumber());
		dto.setCorrectedNoteNumber(pn.getCorrectedNoteNumber());
		dto.setDeliveryDate(pn.getDeliveryDate());
		dto.setStopNumber(pn.getStopNumber());
		// Each related object may be missing. Its fields then stay unset on the DTO.
		if (pn.getCustomer() != null) {
			dto.setCustomerNumber(pn.getCustomer().getNumber());
			dto.setCustomerName(pn.getCustomer().getName());
		}
		if (pn.getDepartment() != null) {
			dto.setDepartmentNumber(pn.getDepartment().getNumber());
			dto.setDepartmentDescription(pn.getDepartment().getDescription());
		}
		if (pn.getDistributionPoint() != null) {
			dto.setDistributionPointDescription(pn.getDistributionPoint().getDescription());
		}
		if (pn.getDeliveryPoint() != null) {
			dto.setDeliveryPointCode(pn.getDeliveryPoint().getCode());
			dto.setDeliveryPointDescription(pn.getDeliveryPoint().getDescription());
		}
		if (pn.getRoute() != null) {
			dto.setRouteNumber(pn.getRoute().getRouteNumber());
		}
		if (pn.getFreeOfChargeReason() != null) {
			dto.setFreeOfChargeReasonCode(pn.getFreeOfChargeReason().getCode());
		}
		return dto;
	}

	/** As createDTOPackingNote, with the e-mail status of the note's proof of delivery when there is one. */
	public static DTOPackingNote createDTOPackingNote(PackingNote pn, long languageID, PackingNotePod pod, boolean withProofOfDelivery) {
		// The list line is built first, then the e-mail status is added to it.
		DTOPackingNote dto = createDTOPackingNote(pn, languageID);
		// The status is set only when it is asked for and a proof of delivery exists. Otherwise it
		// stays unset.
		if (withProofOfDelivery && pod != null) {
			dto.setConsNoteEmailStatus(pod.getEmailStatus());
		}
		return dto;
	}

	/** What the printing of a generated garment delivery note needs: the note's identity and where it goes. */
	public static DTOPackingNote createDTOPackingNoteInfoForPrinting(PackingNote pn) {
		// Printing gets the same fields as the list line.
		return createDTOPackingNote(pn, -1);
	}
}
