/*
 * Answers a print server request for a client delivery note with a PrinterResponseDTO. The note
 * number is checked first, then the printing manager gives the PDF URL with code OK, and any
 * thrown failure becomes an error code through calculateResponse.
 */
package obvatia.bl.printing;

import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.rest.printing.dtos.LPSClientDeliveryNoteDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * The PDF of a client delivery note.
 */
@Service
public class ClientDeliveryNotePrinting implements IPrintingBasics<LPSClientDeliveryNoteDTO> {

    private PrintingApiMgr printingApiMgr;

    @Override
    public PrinterResponseDTO getPDF(LPSClientDeliveryNoteDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) return response;
        try {
            // This parse cannot fail, because validateDTO has already accepted the same note
            // number string.
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, printingApiMgr.getCDNprintURL(Long.parseLong(dto.getNoteNr()), dto.getBuCode(), dto.getWsCode()));
        } catch (Exception ex) {
            return calculateResponse(ex);
        }
    }

    @Override
    public PrinterResponseDTO validateDTO(LPSClientDeliveryNoteDTO dto) {
        return validateNoteNr(dto.getNoteNr());
    }
}
