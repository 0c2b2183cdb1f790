/*
 * Answers a print server request for a packing note. The note number is checked as a long, the
 * printing manager returns the PDF URL with code OK, and failures go through calculateResponse.
 */
package obvatia.bl.printing;

import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.rest.printing.dtos.LPSPackingNoteDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * The PDF of a delivery (packing) note.
 */
@Service
public class PackingNotePrinting implements IPrintingBasics<LPSPackingNoteDTO> {

    private PrintingApiMgr printingApiMgr;

    @Override
    public PrinterResponseDTO getPDF(LPSPackingNoteDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) return response;
        try {
            // The whole request is handed to the printing manager rather than a parsed note number
            // and codes.
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, printingApiMgr.getPdfUrlForNoteNr(dto));
        } catch (Exception ex) {
            return calculateResponse(ex);
        }
    }

    @Override
    public PrinterResponseDTO validateDTO(LPSPackingNoteDTO dto) {
        return validateNoteNr(dto.getNoteNr());
    }
}
