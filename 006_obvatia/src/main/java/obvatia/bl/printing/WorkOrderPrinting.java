/*
 * Answers a print server request for a work order PDF. The work order number must parse as a long;
 * the printing manager then gives the URL, and failures are mapped by calculateResponse.
 */
package obvatia.bl.printing;

import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.rest.printing.dtos.LPSBasicDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * The PDF of a work order; the note number is the work order number.
 */
@Service
public class WorkOrderPrinting implements IPrintingBasics<LPSBasicDTO> {

    private PrintingApiMgr printingApiMgr;

    @Override
    public PrinterResponseDTO getPDF(LPSBasicDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) return response;
        try {
            // The parse repeats the one in validateDTO, which has already accepted this string, so
            // it only converts the number.
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, printingApiMgr.getPdfUrlForWorkOrderNr(Long.parseLong(dto.getNoteNr()), dto.getBuCode(), dto.getWsCode()));
        } catch (Exception ex) {
            return calculateResponse(ex);
        }
    }

    @Override
    public PrinterResponseDTO validateDTO(LPSBasicDTO dto) {
        return validateNoteNr(dto.getNoteNr());
    }
}
