/*
 * Exposes label and document printing operations as REST endpoints under /printing. Each document
 * endpoint takes a JSON request body, hands it unchanged to the getPDF of one injected printing
 * bean and returns that bean's PrinterResponseDTO as the response body. The controller keeps no
 * state between calls. Two endpoints share one RestLabelPrinting bean: one returns a label print
 * job, the other passes a DTOActive to actionsAfterPrintLabels. The form print configuration is
 * looked up separately through PrintingApiMgr.
 */
package obvatia.rest.printing.controllers;

import obvatia.bl.printing.ClientDeliveryNotePrinting;
import obvatia.bl.printing.ConsignmentNotePrinting;
import obvatia.bl.printing.ContainerStickerPrinting;
import obvatia.bl.printing.ECAPackingNotePrinting;
import obvatia.bl.printing.MatShipmentListPrinting;
import obvatia.bl.printing.PackingNotePrinting;
import obvatia.bl.printing.RestLabelPrinting;
import obvatia.bl.printing.WorkOrderPrinting;
import obvatia.bl.printing.delivery.BillOfLadingPrinting;
import obvatia.bl.printing.delivery.BufferContainerContentPrinting;
import obvatia.bl.printing.delivery.BundleStickerPrinting;
import obvatia.bl.printing.delivery.CorrectionNotePrinting;
import obvatia.bl.printing.delivery.SoilReceptionTicketPrinting;
import obvatia.bl.printing.delivery.TestReportForLPSPrinting;
import obvatia.bl.webservices.rest.PrintingApiMgr;
import obvatia.dal.AbsTransactional;
import obvatia.dto.DTOActive;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;
import obvatia.rest.printing.dtos.LPSBasicDTO;
import obvatia.rest.printing.dtos.LPSBillOfLadingDTO;
import obvatia.rest.printing.dtos.LPSBufferContainerContentDTO;
import obvatia.rest.printing.dtos.LPSBundleStickerDTO;
import obvatia.rest.printing.dtos.LPSClientDeliveryNoteDTO;
import obvatia.rest.printing.dtos.LPSConsignmentNoteDTO;
import obvatia.rest.printing.dtos.LPSContainerStickerDTO;
import obvatia.rest.printing.dtos.LPSCorrectionNoteDTO;
import obvatia.rest.printing.dtos.LPSECAPackingNoteDTO;
import obvatia.rest.printing.dtos.LPSMatShipmentListDTO;
import obvatia.rest.printing.dtos.LPSPackingNoteDTO;
import obvatia.rest.printing.dtos.LPSSoilReceptionTicketDTO;
import obvatia.rest.printing.dtos.LabelPrintJobDTO;
import obvatia.rest.printing.dtos.LabelPrinterResponseDTO;
import obvatia.rest.printing.dtos.PrinterResponseDTO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler only delegates, so request validation, PDF rendering and error reporting come from
 * the injected beans, and no handler catches what those beans throw.
 */
@RestController
@RequestMapping(path = "/printing")
@AbsTransactional
public class PrintingController implements GenericController {

	@Autowired
	private PackingNotePrinting packingNotePrinting;

	@Autowired
	private WorkOrderPrinting workOrderNotePrinting;

	@Autowired
	private MatShipmentListPrinting matShipmentListPrinting;

	@Autowired
	private RestLabelPrinting restLabelPrinting;

	@Autowired
	private ClientDeliveryNotePrinting clientDeliveryNotePrintitng;

	@Autowired
	private ContainerStickerPrinting containerStickerPrinting;

	@Autowired
	private ConsignmentNotePrinting consignmentNotePrinting;

	@Autowired
	private BundleStickerPrinting bundleStickerPrinting;

	@Autowired
	private CorrectionNotePrinting correctionNotePrinting;

	@Autowired
	private BufferContainerContentPrinting bufferContainerContentPrinting;

	@Autowired
	private BillOfLadingPrinting billOfLadingPrinting;

	@Autowired
	private SoilReceptionTicketPrinting soilReceptionTicketPrinting;

	@Autowired
	private TestReportForLPSPrinting testReportForLPSPrinting;

	@Autowired
	private ECAPackingNotePrinting ecaPackingNotePrinting;

	/**
	 * Used only by getListFormPrintConfiguration. Of the other fields, restLabelPrinting backs two
	 * endpoints and each of the rest backs exactly one.
	 */
	@Autowired
	private PrintingApiMgr printingApiMgr;

	/**
	 * Uses PUT, with the server code as a required query parameter rather than a body. Spring
	 * rejects a request that lacks LocalPrintServerCode before this method runs.
	 */
	@PutMapping(path = "/GetListFormPrintConfiguration")
	public ResponseEntity<DTOListFormPrintConfiguration> getListFormPrintConfiguration(
			@RequestParam(value = "LocalPrintServerCode", required = true) String localPrintServerCode)
			throws ServerArchipelException {

		DTOListFormPrintConfiguration response = printingApiMgr.getListFormPrintConfiguration(localPrintServerCode);

		// A null result from the manager is returned as 404 with an empty body, and any other
		// result as 200 with the configuration as the body.
		if (response == null) {
			return new ResponseEntity<>(response, HttpStatus.NOT_FOUND);
		} else {
			return new ResponseEntity<>(response, HttpStatus.OK);
		}
	}

	/**
	 * Returns 200 with an empty string and calls no bean, so a caller can reach it without
	 * triggering any printing logic.
	 */
	@PutMapping(path = "/Test")
	public ResponseEntity<String> test() {
		return new ResponseEntity<>("", HttpStatus.OK);
	}

	/**
	 * The PDF endpoints from here down share one shape: Spring deserializes the posted DTO, getPDF
	 * builds the result, and that result is serialized back with status 200 unless an exception
	 * escapes.
	 */
	@PostMapping(path = "/getPackingNotePDF")
	public PrinterResponseDTO getPackingNotePDF(@RequestBody LPSPackingNoteDTO pnDTO) {
		return packingNotePrinting.getPDF(pnDTO);
	}

	@PostMapping(path = "/getCdnPDF")
	public PrinterResponseDTO getCDNPDF(@RequestBody LPSClientDeliveryNoteDTO cdnDTO) {
		return clientDeliveryNotePrintitng.getPDF(cdnDTO);
	}

	/**
	 * Takes the generic LPSBasicDTO rather than a document-specific type, as
	 * getTestReportForLPSPDF also does, so both accept the same request shape.
	 */
	@PostMapping(path = "/getWorkOrderPDF")
	public PrinterResponseDTO getWorkOrderPDF(@RequestBody LPSBasicDTO woDTO) {
		return this.workOrderNotePrinting.getPDF(woDTO);
	}

	/**
	 * Unlike the PDF endpoints, this one returns a LabelPrinterResponseDTO.
	 */
	@PostMapping(path = "/getlabelPrintJob")
	public LabelPrinterResponseDTO getlabelPrintJob(@RequestBody LabelPrintJobDTO labelPrintDTO) {
		return restLabelPrinting.getlabelPrintJob(labelPrintDTO);
	}

	/**
	 * The URL path isPrintedOK differs from the Java method name, and clients must call the path.
	 * The posted DTOActive goes straight to actionsAfterPrintLabels.
	 */
	@PostMapping(path = "/isPrintedOK")
	public PrinterResponseDTO actionsAfterPrintLabels(@RequestBody DTOActive printOK) {
		return restLabelPrinting.actionsAfterPrintLabels(printOK);
	}

	@PostMapping(path = "/getMatShipmentListPDF")
	public PrinterResponseDTO getMatShipmentListPDF(@RequestBody LPSMatShipmentListDTO msl) {
		return matShipmentListPrinting.getPDF(msl);
	}

	@PostMapping(path = "/getContainerStickerPDF")
	public PrinterResponseDTO getContainerStickerPDF(@RequestBody LPSContainerStickerDTO containerSticker) {
		return containerStickerPrinting.getPDF(containerSticker);
	}

	@PostMapping(path = "/getConsignmentNotePDF")
	public PrinterResponseDTO getConsignmentNotePDF(@RequestBody LPSConsignmentNoteDTO consignmentNote) {
		return consignmentNotePrinting.getPDF(consignmentNote);
	}

	@PostMapping(path = "/getBundleStickerPDF")
	public PrinterResponseDTO getBundleStickerPDF(@RequestBody LPSBundleStickerDTO bundleStickerDTO) {
		return this.bundleStickerPrinting.getPDF(bundleStickerDTO);
	}

	@PostMapping(path = "/getCorrectionNotePDF")
	public PrinterResponseDTO getCorrectionNotePDF(@RequestBody LPSCorrectionNoteDTO correctionNoteDTO) {
		return this.correctionNotePrinting.getPDF(correctionNoteDTO);
	}

	/**
	 * The parameter is wrapped onto a second line, but the handler is the same single delegation
	 * as its neighbours.
	 */
	@PostMapping(path = "/getBufferContainerContentPDF")
	public PrinterResponseDTO getBufferContainerContentPDF(
			@RequestBody LPSBufferContainerContentDTO bufferContainerContentDTO) {
		return this.bufferContainerContentPrinting.getPDF(bufferContainerContentDTO);
	}

	@PostMapping(path = "/getBillOfLadingPDF")
	public PrinterResponseDTO getBillOfLadingPDF(@RequestBody LPSBillOfLadingDTO billOfLading) {
		return this.billOfLadingPrinting.getPDF(billOfLading);
	}

	@PostMapping(path = "/getSoilReceptionTicketPDF")
	public PrinterResponseDTO getSoilReceptionTicketPDF(
			@RequestBody LPSSoilReceptionTicketDTO soilReceptionTicketDTO) {
		return this.soilReceptionTicketPrinting.getPDF(soilReceptionTicketDTO);
	}

	@PostMapping(path = "/getTestReportForLPSPDF")
	public PrinterResponseDTO getTestReportForLPSPDF(@RequestBody LPSBasicDTO lpsBasicDTO) {
		return this.testReportForLPSPrinting.getPDF(lpsBasicDTO);
	}

	/**
	 * Kept apart from getPackingNotePDF: it takes LPSECAPackingNoteDTO and uses a different bean,
	 * so changes to one packing note endpoint do not reach the other.
	 */
	@PostMapping(path = "/getECAPackingNotePDF")
	public PrinterResponseDTO getECAPackingNotePDF(@RequestBody LPSECAPackingNoteDTO pnDTO) {
		return ecaPackingNotePrinting.getPDF(pnDTO);
	}

}
