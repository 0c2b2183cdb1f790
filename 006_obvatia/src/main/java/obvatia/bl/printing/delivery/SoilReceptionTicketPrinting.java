/*
 * Answers a print server request for a soil reception ticket, identified by a weighing transaction
 * ID. A positive ID is passed to the processing service for the PDF URL, and any thrown failure
 * becomes an error code through calculateResponse.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.printing.IPrintingBasics;
import obvatia.rest.printing.dtos.LPSSoilReceptionTicketDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * The PDF of the soil reception ticket of a weighing transaction.
 */
@Service
public class SoilReceptionTicketPrinting implements IPrintingBasics<LPSSoilReceptionTicketDTO> {

    private SoilReceptionTicketPrintingProcessing soilReceptionTicketPrintingProcessing;

    @Override
    public PrinterResponseDTO getPDF(LPSSoilReceptionTicketDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) return response;
        try {
            // The whole request goes to the processing service, which builds the URL; this class
            // only validates and wraps the result.
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, soilReceptionTicketPrintingProcessing.getPDFForSoilReceptionTicket(dto));
        } catch (Exception ex) {
            return calculateResponse(ex);
        }
    }

    @Override
    public PrinterResponseDTO validateDTO(LPSSoilReceptionTicketDTO dto) {
        // Zero or negative transaction IDs are refused with INVALIDNOTENR before any processing.
        // For example, ID 0 yields "Invalid weighing transaction: 0".
        if (dto.getWeighingTransactionID() <= 0) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALIDNOTENR, "Invalid weighing transaction: " + dto.getWeighingTransactionID());
        }
        return null;
    }
}
