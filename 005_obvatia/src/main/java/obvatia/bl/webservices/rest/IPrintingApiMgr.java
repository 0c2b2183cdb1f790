/*
 * Declares the printing operations of a REST API manager, on top of IRestApiMgr. They read form
 * print configurations by local print server code or by workstation id, and produce PDF or print
 * URLs for packing notes, work orders, material shipment lists, CDNs, container stickers and
 * consignment notes. They also fetch and close out a queued label print job. Every method reports
 * failure only through the checked ServerArchipelException, so callers handle one exception type.
 */
package obvatia.bl.webservices.rest;

import obvatia.dto.DTOCodeDescription;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSECAPackingNoteDTO;
import obvatia.rest.printing.dtos.LPSPackingNoteDTO;

public interface IPrintingApiMgr extends IRestApiMgr {
    DTOListFormPrintConfiguration getListFormPrintConfiguration(String localPrintServerCode) throws ServerArchipelException;
    /**
     * Takes a whole packing note DTO rather than separate number, business unit and workstation
     * codes as most other URL methods do; getPdfUrlForECANoteNr is its counterpart for the ECA
     * note DTO.
     */
    String getPdfUrlForNoteNr(LPSPackingNoteDTO lpsPackingNoteDTO) throws ServerArchipelException;
    /**
     * Named as a setter, yet declared to return a String like the URL getters.
     */
    String setReportURLForCDN(int operation, long languageID, long cdnID) throws ServerArchipelException;
    DTOListFormPrintConfiguration getListFormPrintConfigurationForWS(long wsID) throws ServerArchipelException;
    String getLPSPrintUrl(long workstationID) throws ServerArchipelException;
    String getPdfUrlForWorkOrderNr(long woNr, String buCode, String wsCode)  throws ServerArchipelException;
    String getPdfUrlForMatShipmentListNumber(long matShipmentListID, String buCode, String sysUser, String wsCode, String printerName) throws ServerArchipelException;
    DTOCodeDescription getlabelPrintJob(long printQueueID) throws ServerArchipelException;
    /**
     * Takes the same print queue id as getlabelPrintJob, plus whether printing actually succeeded.
     */
    void actionsAfterPrintingLabels(long printQueueID, boolean isPrintedOK) throws ServerArchipelException;
    String getCDNprintURL(long cdnNr, String buCode, String wsCode) throws ServerArchipelException;
    String getPDFURLForContainerSticker(long noteNumber, int sequenceNumber, String businessUnitCode, String workstationCode, int numberOfContainersOnNote) throws ServerArchipelException;
    String getPDFURLForConsignmentNote(long consignmentNoteNumber, String businessUnitCode, String workstationCode) throws ServerArchipelException;
    String getPdfUrlForECANoteNr(LPSECAPackingNoteDTO lpsecaPackingNoteDTO) throws ServerArchipelException;
}
