/*
 * Gets the URL of the CorrectionTicket.rpt report for a note number through
 * LPSReportURLProcessing. The number must parse as a long before the report is built, and failures
 * become error codes via calculateResponse.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.printing.IPrintingBasics;
import obvatia.rest.printing.dtos.LPSCorrectionNoteDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * The PDF of a correction note (the correction ticket of a delivery note).
 */
@Service
public class CorrectionNotePrinting implements IPrintingBasics<LPSCorrectionNoteDTO> {

    private LPSReportURLProcessing lpsReportURLProcessing;

    @Override
    public PrinterResponseDTO getPDF(LPSCorrectionNoteDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) return response;
        try {
            // The report name differs from the document's class name. The note number, already
            // checked by validateDTO, is the single report parameter.
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, lpsReportURLProcessing.getReportURL("CorrectionTicket.rpt", dto.getBuCode(), dto.getWsCode(),
                    new ReportParam(Long.parseLong(dto.getNoteNr()))));
        } catch (Exception ex) {
            return calculateResponse(ex);
        }
    }

    @Override
    public PrinterResponseDTO validateDTO(LPSCorrectionNoteDTO dto) {
        return validateNoteNr(dto.getNoteNr());
    }
}
