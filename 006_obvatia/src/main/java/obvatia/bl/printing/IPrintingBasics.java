package obvatia.bl.printing;

import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

/**
 * A document the local print server asks for: the request is checked, then the URL of the
 * document's PDF is returned, or an error code with the reason.
 *
 * @param <T> the request
 */
public interface IPrintingBasics<T> {

	PrinterResponseDTO getPDF(T dto);

	/**
	 * @return the error response for a bad request, null for a good one
	 */
	PrinterResponseDTO validateDTO(T dto);

	/**
	 * Maps a failure to an error code: the PrintingStatusCode name a ServerArchipelException
	 * carries as its message tells which; any other failure is a general error.
	 */
	default PrinterResponseDTO calculateResponse(Exception ex) {
		// Stays a general error unless the message names a mapped status code.
		PrinterResponseDTO.ErrorCode errorCode = PrinterResponseDTO.ErrorCode.ERROR;
		String detailMessage = ex.getMessage();
		if (ex instanceof ServerArchipelException serverException) {
			// The detail prefers the original message to the code name.
			if (serverException.getOriginalMessage() != null) {
				detailMessage = serverException.getOriginalMessage();
			}
			for (PrintingStatusCode statusCode : PrintingStatusCode.values()) {
				// The exception's message, not the original one, is compared with the code names.
				// Codes not listed below give ERROR.
				if (statusCode.name().equals(ex.getMessage())) {
					errorCode = switch (statusCode) {
						case INVALICDNNR, INVALIDCNNR, INVALIPNNR, INVALIWONR -> PrinterResponseDTO.ErrorCode.NOTENRNOTFOUND;
						case NOLANGUAGE -> PrinterResponseDTO.ErrorCode.NOLANGUAGE;
						default -> PrinterResponseDTO.ErrorCode.ERROR;
					};
				}
			}
		}
		return new PrinterResponseDTO(errorCode, detailMessage);
	}

	/**
	 * @return the error response when the note number is no number, null when it is one
	 */
	default PrinterResponseDTO validateNoteNr(String noteNr) {
		try {
			// Long.parseLong throws NumberFormatException for null too, so a missing number also
			// gets INVALIDNOTENR. Surrounding spaces fail; a leading sign passes.
			Long.parseLong(noteNr);
			return null;
		} catch (NumberFormatException ex) {
			return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.INVALIDNOTENR, "Note number could not be converted to a long value: " + noteNr);
		}
	}
}
