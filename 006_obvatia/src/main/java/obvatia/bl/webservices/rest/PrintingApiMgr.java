/*
 * Spring service that answers printing API requests by delegating each one. Every method except
 * actionsAfterPrintingLabels fetches a PrintingApiProcessing bean on each call, passes its
 * arguments on unchanged and returns the result as is. actionsAfterPrintingLabels goes to
 * LabelPrintersManager instead. The class carries AbsTransactional, and three methods add doCommit
 * = true: getPdfUrlForNoteNr, getPdfUrlForMatShipmentListNumber and actionsAfterPrintingLabels.
 */
package obvatia.bl.webservices.rest;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.LabelPrintersManager;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.dal.AbsTransactional;
import obvatia.dto.DTOCodeDescription;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.printing.dtos.LPSECAPackingNoteDTO;
import obvatia.rest.printing.dtos.LPSPackingNoteDTO;
import obvatia.spring.IABSInjectable;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Printing API requests manager
 *
 * @see RestApiMgr
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PrintingApiMgr extends RestApiMgr implements IPrintingApiMgr, IABSInjectable {

	/**
	 * Resolves the configuration from the local print server code; the processing bean decides
	 * what happens for an unknown code.
	 */
	@Override
	public DTOListFormPrintConfiguration getListFormPrintConfiguration(String localPrintServerCode)
			throws ServerArchipelException {
		// The bean is looked up on each call instead of being kept in a field, so its own scope
		// decides whether calls share state.
		PrintingApiProcessing printingProcessing = Main.getBean(PrintingApiProcessing.class);
		return printingProcessing.getListFormPrintConfiguration(localPrintServerCode);

	}

	/**
	 * Same lookup as the previous method, keyed by workstation ID instead of print server code.
	 */
	@Override
	public DTOListFormPrintConfiguration getListFormPrintConfigurationForWS(long wsID) throws ServerArchipelException {
		PrintingApiProcessing printingProcessing = Main.getBean(PrintingApiProcessing.class);
		return printingProcessing.getListFormPrintConfigurationForWS(wsID);
	}

	/**
	 * Marked doCommit = true, unlike most methods here, so the processing call runs with a commit
	 * requested.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public String getPdfUrlForNoteNr(LPSPackingNoteDTO lpsNoteDTO) throws ServerArchipelException {
		PrintingApiProcessing printingProcessing = Main.getBean(PrintingApiProcessing.class);
		return printingProcessing.getPdfUrlForNoteNr(lpsNoteDTO);
	}

	/**
	 * The operation code, language ID and CDN ID are forwarded in the same order.
	 */
	@Override
	public String setReportURLForCDN(int operation, long languageID, long cdnID) throws ServerArchipelException {
		PrintingApiProcessing printingProcessing = Main.getBean(PrintingApiProcessing.class);
		return printingProcessing.setReportURLForCDN(operation, languageID, cdnID);
	}

	@Override
	public String getLPSPrintUrl(long workstationID) throws ServerArchipelException {
		PrintingApiProcessing printingProcessing = Main.getBean(PrintingApiProcessing.class);
		return printingProcessing.getLPSPrintUrl(workstationID);
	}

	@Override
	public String getPdfUrlForWorkOrderNr(long woNr, String buCode, String wsCode) throws ServerArchipelException {
		PrintingApiProcessing printingProcessing = Main.getBean(PrintingApiProcessing.class);
		return printingProcessing.getPdfUrlForWorkOrderNr(woNr, buCode, wsCode);
	}

	/**
	 * Also marked doCommit = true. It forwards to getPdfUrlForMatShipmentList, which has a
	 * different method name, with all five arguments in the same order.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public String getPdfUrlForMatShipmentListNumber(long matShipmentListID, String buCode, String sysUser,
			String wsCode, String printerName) throws ServerArchipelException {
		PrintingApiProcessing printingProcessing = Main.getBean(PrintingApiProcessing.class);
		return printingProcessing.getPdfUrlForMatShipmentList(matShipmentListID, buCode, sysUser, wsCode, printerName);
	}

	/**
	 * Returns the processing bean's code and description pair for the queued print job.
	 */
	@Override
	public DTOCodeDescription getlabelPrintJob(long printQueueID) throws ServerArchipelException {
		PrintingApiProcessing printingProcessing = Main.getBean(PrintingApiProcessing.class);
		return printingProcessing.getlabelPrintJob(printQueueID);
	}

	/**
	 * Builds a PrintQueue from the ID alone and passes it on with the print outcome; the call is
	 * marked for commit.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void actionsAfterPrintingLabels(long printQueueID, boolean isPrintedOK) throws ServerArchipelException {
		LabelPrintersManager labelPrintersMgr = Main.getBean(LabelPrintersManager.class);
		labelPrintersMgr.actionsAfterPrintLabelDirectly(new PrintQueue(printQueueID), isPrintedOK);
	}

	@Override
	public String getCDNprintURL(long cdnNr, String buCode, String wsCode) throws ServerArchipelException {
		PrintingApiProcessing printingProcessing = Main.getBean(PrintingApiProcessing.class);
		return printingProcessing.getCDNprintURL(cdnNr, buCode, wsCode);
	}

	/**
	 * The five sticker arguments, including the container count, are forwarded in their declared
	 * order.
	 */
	@Override
	public String getPDFURLForContainerSticker(long noteNumber, int sequenceNumber, String businessUnitCode,
			String workstationCode, int numberOfContainersOnNote) throws ServerArchipelException {
		PrintingApiProcessing printingProcessing = Main.getBean(PrintingApiProcessing.class);

		return printingProcessing.getPDFURLForContainerSticker(noteNumber, sequenceNumber, businessUnitCode,
				workstationCode, numberOfContainersOnNote);
	}

	@Override
	public String getPDFURLForConsignmentNote(long consignmentNoteNumber, String businessUnitCode,
			String workstationCode) throws ServerArchipelException {
		PrintingApiProcessing printingProcessing = Main.getBean(PrintingApiProcessing.class);
		return printingProcessing.getPDFURLForConsignmentNote(consignmentNoteNumber, businessUnitCode, workstationCode);
	}
	
	/**
	 * The ECA packing-note DTO is passed through unchanged, just as getPdfUrlForNoteNr does for
	 * the plain note DTO.
	 */
	@Override
	public String getPdfUrlForECANoteNr(LPSECAPackingNoteDTO lpsECANoteDTO) throws ServerArchipelException {
		PrintingApiProcessing printingProcessing = Main.getBean(PrintingApiProcessing.class);
		return printingProcessing.getPdfUrlForECANoteNr(lpsECANoteDTO);
	}

}
