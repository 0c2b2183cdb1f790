/*
 * Answers a print server request for a consignment note. A note number that is not a long is
 * refused before any lookup; otherwise the printing manager's PDF URL comes back with code OK, and
 * a thrown failure is mapped by calculateResponse.
 */
package obvatia.bl.printing;

import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.rest.printing.dtos.LPSConsignmentNoteDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * The PDF of a consignment note.
 */
@Service
public class ConsignmentNotePrinting implements IPrintingBasics<LPSConsignmentNoteDTO> {

    private PrintingApiMgr printingApiMgr;

    @Override
    public PrinterResponseDTO getPDF(LPSConsignmentNoteDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) return response;
        try {
            // The note number was already parsed once in validateDTO, so here it is only
            // converted.
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, printingApiMgr.getPDFURLForConsignmentNote(Long.parseLong(dto.getNoteNr()), dto.getBuCode(), dto.getWsCode()));
        } catch (Exception ex) {
            return calculateResponse(ex);
        }
    }

    @Override
    public PrinterResponseDTO validateDTO(LPSConsignmentNoteDTO dto) {
        return validateNoteNr(dto.getNoteNr());
    }
}
