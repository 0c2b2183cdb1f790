/*
 * Gets a PDF link for a packing note and always answers with a PrinterResponseDTO rather than
 * throwing. The note number is checked first and must parse as a long. Only then is printingApiMgr
 * asked for the URL. Any exception from that call goes through calculateResponse. That method
 * turns a ServerArchipelException whose message names a PrintingStatusCode into a specific error
 * code, and hands every other exception to the interface's default mapping.
 */
package obvatia.bl.printing;

import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSECAPackingNoteDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

@Service
public class ECAPackingNotePrinting implements IPrintingBasics<LPSECAPackingNoteDTO> {

    private PrintingApiMgr printingApiMgr;

    @Override
    public PrinterResponseDTO getPDF(LPSECAPackingNoteDTO ecaPnDTO) {
        // validateDTO returns null for a usable note number, so a non-null value here is already
        // the error answer and the API is never called.
        PrinterResponseDTO response = validateDTO(ecaPnDTO);
        if (response != null) return response;

        String pdfURL;
        try {
            pdfURL = printingApiMgr.getPdfUrlForECANoteNr(ecaPnDTO);
        } catch (Exception ex) {
            // The catch covers every exception type, including runtime ones, so callers get an
            // error response instead of an exception.
            return calculateResponse(ex);
        }
        return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, pdfURL);
    }

    @Override
    public PrinterResponseDTO calculateResponse(Exception ex) {
        if (ex instanceof ServerArchipelException) {
            // A null result means the message named no status code that this class maps, so the
            // default mapping below still applies.
            PrinterResponseDTO response = getErrorCodeFromExceptionMessage(ex);
            if (response != null) {
                return response;
            }
        }
        return IPrintingBasics.super.calculateResponse(ex);
    }

    /**
     * Maps the status code named by the exception message to a response that carries the original
     * message as detail. For example, the message "INVALIPNNR" gives NOTENRNOTFOUND and
     * "NOLANGUAGE" gives NOLANGUAGE. Any other constant, or a message that names no constant,
     * gives null.
     */
    private PrinterResponseDTO getErrorCodeFromExceptionMessage(Exception ex) {
        PrinterResponseDTO response = new PrinterResponseDTO();
        response.setDetailMessage(((ServerArchipelException) ex).getOriginalMessage());
        try {
            // valueOf throws IllegalArgumentException when the message is not an exact constant
            // name, which the catch below turns into null.
            switch (PrintingStatusCode.valueOf(ex.getMessage())) {
                case INVALIPNNR -> {
                    response.setErrorCode(PrinterResponseDTO.ErrorCode.NOTENRNOTFOUND);
                    return response;
                }
                // This case does not return inside the switch; it falls out to the return after
                // the try block.
                case NOLANGUAGE -> response.setErrorCode(PrinterResponseDTO.ErrorCode.NOLANGUAGE);
                default -> {
                    return null;
                }
            }
        } catch (IllegalArgumentException iae) {
            return null;
        }
        return response;
    }

    @Override
    public PrinterResponseDTO validateDTO(LPSECAPackingNoteDTO pnDTO) {
        // The note number is parsed only to test it and the value is dropped. Long.parseLong also
        // rejects null, so a missing number gives INVALIDNOTENR as well; for example "12A" gives
        // that code with "12A" in the detail.
        try {
            //noinspection ResultOfMethodCallIgnored
            Long.parseLong(pnDTO.getNoteNr());
        } catch (NumberFormatException ex) {
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALIDNOTENR, "Note number could not be converted to a long value: " + pnDTO.getNoteNr());
        }
        return null;
    }
}
