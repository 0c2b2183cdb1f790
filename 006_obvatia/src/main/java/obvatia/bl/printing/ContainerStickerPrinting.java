/*
 * Answers a print server request for one container sticker of a note. The note number is validated
 * first, then the printing manager builds the PDF URL, and a thrown failure is mapped to an error
 * code by calculateResponse.
 */
package obvatia.bl.printing;

import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.rest.printing.dtos.LPSContainerStickerDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * The PDF of a container sticker of a delivery note.
 */
@Service
public class ContainerStickerPrinting implements IPrintingBasics<LPSContainerStickerDTO> {

    private PrintingApiMgr printingApiMgr;

    @Override
    public PrinterResponseDTO getPDF(LPSContainerStickerDTO dto) {
        PrinterResponseDTO response = validateDTO(dto);
        if (response != null) return response;
        try {
            // The sticker's sequence number and the count of containers on the note are passed on
            // unchecked; only the note number is validated beforehand.
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, printingApiMgr.getPDFURLForContainerSticker(Long.parseLong(dto.getNoteNr()), dto.getSequenceNumber(), dto.getBuCode(), dto.getWsCode(),
                    dto.getNumberOfContainersOnNote()));
        } catch (Exception ex) {
            return calculateResponse(ex);
        }
    }

    @Override
    public PrinterResponseDTO validateDTO(LPSContainerStickerDTO dto) {
        return validateNoteNr(dto.getNoteNr());
    }
}
