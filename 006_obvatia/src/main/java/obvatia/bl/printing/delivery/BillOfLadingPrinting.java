/*
 * Gets the URL of the BillOfLading.rpt report for a note through LPSReportURLProcessing. The note
 * number is validated first, and a thrown failure becomes an error code through calculateResponse.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.printing.IPrintingBasics;
import obvatia.rest.printing.dtos.LPSBillOfLadingDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * The PDF of the bill of lading of a delivery note.
 */
@Service
public class BillOfLadingPrinting implements IPrintingBasics<LPSBillOfLadingDTO> {

    private LPSReportURLProcessing lpsReportURLProcessing;

    @Override
    public PrinterResponseDTO getPDF(LPSBillOfLadingDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) return response;
        try {
            // The parsed note number is the single report parameter. A missing language or a
            // failed cluster or report server step arrives as a ServerArchipelException that
            // calculateResponse maps.
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, lpsReportURLProcessing.getReportURL("BillOfLading.rpt", dto.getBuCode(), dto.getWsCode(),
                    new ReportParam(Long.parseLong(dto.getNoteNr()))));
        } catch (Exception ex) {
            return calculateResponse(ex);
        }
    }

    @Override
    public PrinterResponseDTO validateDTO(LPSBillOfLadingDTO dto) {
        return validateNoteNr(dto.getNoteNr());
    }
}
