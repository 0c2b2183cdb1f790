/*
 * Answers a print server request for a mat shipment list by its numeric ID rather than a note
 * number. A positive ID goes to the printing manager for the PDF URL, and failures are mapped by
 * calculateResponse.
 */
package obvatia.bl.printing;

import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.rest.printing.dtos.LPSMatShipmentListDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * The PDF of a mat shipment list.
 */
@Service
public class MatShipmentListPrinting implements IPrintingBasics<LPSMatShipmentListDTO> {

    private PrintingApiMgr printingApiMgr;

    @Override
    public PrinterResponseDTO getPDF(LPSMatShipmentListDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) return response;
        try {
            // The ID is already a number, so nothing is parsed. The request's system user and
            // printer name travel with it.
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, printingApiMgr.getPdfUrlForMatShipmentListNumber(dto.getMatShipmentListID(),
                    dto.getBuCode(), dto.getSysUser(), dto.getWsCode(), dto.getPrinterName()));
        } catch (Exception ex) {
            return calculateResponse(ex);
        }
    }

    @Override
    public PrinterResponseDTO validateDTO(LPSMatShipmentListDTO dto) {
        // Zero and negative IDs are refused with the same INVALIDNOTENR code that the note-based
        // documents use. For example, ID 0 gives "Invalid mat shipment list: 0".
        if (dto.getMatShipmentListID() <= 0) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALIDNOTENR, "Invalid mat shipment list: " + dto.getMatShipmentListID());
        }
        return null;
    }
}
