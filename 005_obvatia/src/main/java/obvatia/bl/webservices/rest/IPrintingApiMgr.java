package obvatia.bl.webservices.rest;

import obvatia.dto.DTOCodeDescription;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSECAPackingNoteDTO;
import obvatia.rest.printing.dtos.LPSPackingNoteDTO;

/**
 * Printing operations that resolve print configurations and build URLs for printed documents.
 * Every method can throw ServerArchipelException.
 */
public interface IPrintingApiMgr extends IRestApiMgr {
    DTOListFormPrintConfiguration getListFormPrintConfiguration(String listFormType) throws ServerArchipelException;
    String getPdfUrlForNoteNr(LPSPackingNoteDTO lpsPackingNoteDTO) throws ServerArchipelException;
    String setReportURLForCDN(int cdnReportType, long fileId, long lpsPrintId) throws ServerArchipelException;
    DTOListFormPrintConfiguration getListFormPrintConfigurationForWS(long reportConfigID) throws ServerArchipelException;
    String getLPSPrintUrl(long idLPSPrint) throws ServerArchipelException;
    String getPdfUrlForWorkOrderNr(long wwoWorkOrderId, String wwoWorkOrderNr, String orderNumberText)  throws ServerArchipelException;
    String getPdfUrlForMatShipmentListNumber(long lpsId, String lpsListNumber, String customerIdentifier, String lpsListDescription, String listDescriptionForUrl) throws ServerArchipelException;
    DTOCodeDescription getlabelPrintJob(long loggedUserID) throws ServerArchipelException;
    /**
     * Takes the same print id as getLPSPrintUrl, plus whether printing actually succeeded.
     */
    void actionsAfterPrintingLabels(long idLPSPrint, boolean printedYn) throws ServerArchipelException;
    String getCDNprintURL(long id, String reportTypeMapping, String repExt) throws ServerArchipelException;
    String getPDFURLForContainerSticker(long containerId, int driverContainerSerialNumber, String truckLicencePlate, String trailerLicencePlate, int customTypeOfMerchandiseId) throws ServerArchipelException;
    String getPDFURLForConsignmentNote(long consignmentID, String consignmentFieldReportName, String consignmentReportName) throws ServerArchipelException;
    String getPdfUrlForECANoteNr(LPSECAPackingNoteDTO lpsecaPackingNoteDTO) throws ServerArchipelException;
}
