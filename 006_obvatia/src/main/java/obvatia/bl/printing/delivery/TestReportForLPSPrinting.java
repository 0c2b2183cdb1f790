/*
 * Answers a print server's request for its test report. The only check is that a workstation code
 * is given; the processing service returns the URL, and calculateResponse maps failures.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.printing.IPrintingBasics;
import obvatia.rest.printing.dtos.LPSBasicDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * The PDF of the test report a local print server prints to check its set-up.
 */
@Service
public class TestReportForLPSPrinting implements IPrintingBasics<LPSBasicDTO> {

    private TestReportForLPSPrintingProcessing testReportForLPSPrintingProcessing;

    @Override
    public PrinterResponseDTO getPDF(LPSBasicDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) return response;
        try {
            // The processing service receives the whole request and returns the URL wrapped with
            // code OK.
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, testReportForLPSPrintingProcessing.getPDFForTestReportForLPS(dto));
        } catch (Exception ex) {
            return calculateResponse(ex);
        }
    }

    @Override
    public PrinterResponseDTO validateDTO(LPSBasicDTO dto) {
        // A null, empty or whitespace-only workstation code is refused with the general ERROR code
        // rather than INVALIDNOTENR, since this request carries no note.
        if (dto.getWsCode() == null || dto.getWsCode().isBlank()) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.ERROR, "No workstation code");
        }
        return null;
    }
}
