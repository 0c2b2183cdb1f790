package obvatia.bl.printing;

import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.dto.DTOActive;
import obvatia.dto.DTOCodeDescription;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.rest.printing.dtos.LabelPrintJobDTO;
import obvatia.rest.printing.dtos.LabelPrinterResponseDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.stereotype.Service;

/**
 * Label printing through the local print server: the label job of a print queue entry, and
 * what follows once the labels were printed (or not).
 */
@Service
public class RestLabelPrinting {

    private PrintingApiMgr printingApiMgr;

    public LabelPrinterResponseDTO getlabelPrintJob(LabelPrintJobDTO labelPrintDTO) {
        try {
            // The job's code, description and file name are passed on into the response as they
            // come.
            DTOCodeDescription job = printingApiMgr.getlabelPrintJob(labelPrintDTO.getPrintQueueID());
            return new LabelPrinterResponseDTO(job.getCode(), job.getDescription(), job.getFileName());
        } catch (Exception ex) {
            // Failure is logged, not rethrown: the caller gets an otherwise empty response whose
            // detail message holds the exception message.
            ExceptionHandlerServer.handleWithLogOnly(ex, "No label print job for print queue entry " + labelPrintDTO.getPrintQueueID());
            LabelPrinterResponseDTO response = new LabelPrinterResponseDTO();
            response.setDetailMessage(ex.getMessage());
            return response;
        }
    }

    /**
     * @param printOK the print queue entry (its ID) and whether its labels were printed
     */
    public PrinterResponseDTO actionsAfterPrintLabels(DTOActive printOK) {
        try {
            // isActive tells whether the labels were printed, so an unprinted job also reaches the
            // printing API for its follow-up actions.
            printingApiMgr.actionsAfterPrintingLabels(printOK.getID(), printOK.isActive());
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OK, null);
        } catch (Exception ex) {
            // Errors are logged and returned as ERROR with the exception message, never thrown to
            // the caller.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Print queue entry " + printOK.getID() + " not updated");
            return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.ERROR, ex.getMessage());
        }
    }
}
