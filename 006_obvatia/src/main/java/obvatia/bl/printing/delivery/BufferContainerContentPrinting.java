/*
 * Gets the URL of the BufferContainerContent.rpt report for one buffer container through
 * LPSReportURLProcessing. The container is identified by a numeric ID, not a note number, and
 * failures are mapped to error codes by calculateResponse.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.printing.IPrintingBasics;
import obvatia.rest.printing.dtos.LPSBufferContainerContentDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * The PDF of the content list of a buffer container.
 */
@Service
public class BufferContainerContentPrinting implements IPrintingBasics<LPSBufferContainerContentDTO> {

    private LPSReportURLProcessing lpsReportURLProcessing;

    @Override
    public PrinterResponseDTO getPDF(LPSBufferContainerContentDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) return response;
        try {
            // The container ID itself is the single report parameter; no parsing is needed.
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, lpsReportURLProcessing.getReportURL("BufferContainerContent.rpt", dto.getBuCode(), dto.getWsCode(),
                    new ReportParam(dto.getContainerID())));
        } catch (Exception ex) {
            return calculateResponse(ex);
        }
    }

    @Override
    public PrinterResponseDTO validateDTO(LPSBufferContainerContentDTO dto) {
        // Zero and negative container IDs are refused with INVALIDNOTENR, the same code a bad note
        // number gets. For example, ID -3 yields "Invalid container: -3" and no report call is
        // made.
        if (dto.getContainerID() <= 0) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALIDNOTENR, "Invalid container: " + dto.getContainerID());
        }
        return null;
    }
}
