/*
 * Gets the URL of the BundleSticker.rpt report for one bundle through LPSReportURLProcessing. Only
 * a positive bundle ID reaches the report step, and any failure there is turned into an error code
 * by calculateResponse.
 */
package obvatia.bl.printing.delivery;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.printing.IPrintingBasics;
import obvatia.rest.printing.dtos.LPSBundleStickerDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * The PDF of the sticker of a bundle.
 */
@Service
public class BundleStickerPrinting implements IPrintingBasics<LPSBundleStickerDTO> {

    private LPSReportURLProcessing lpsReportURLProcessing;

    @Override
    public PrinterResponseDTO getPDF(LPSBundleStickerDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) return response;
        try {
            // The bundle ID goes on unchanged as the report's only parameter.
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, lpsReportURLProcessing.getReportURL("BundleSticker.rpt", dto.getBuCode(), dto.getWsCode(), new ReportParam(dto.getBundleID())));
        } catch (Exception ex) {
            return calculateResponse(ex);
        }
    }

    @Override
    public PrinterResponseDTO validateDTO(LPSBundleStickerDTO dto) {
        // Non-positive bundle IDs are refused before any lookup, using INVALIDNOTENR, as
        // note-based documents do. For example, ID 0 gives "Invalid bundle: 0".
        if (dto.getBundleID() <= 0) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALIDNOTENR, "Invalid bundle: " + dto.getBundleID());
        }
        return null;
    }
}
