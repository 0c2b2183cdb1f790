/*
 * Forwards each mobile app call to one of four web service classes (BulkPackingAssistantMobileWS,
 * ExchangeCartAssistantMobileWS, RouteAssistantMobileWS or TruckLoadAssistantMobileWS), obtained
 * through getBean on every call. Request objects pass to the web service as received, and its
 * result is returned unchanged. Checked failures are declared as Exception, so they reach the
 * caller. The class has no fields, so calls share no state here. The string-based Route Assistant
 * calls take version, operation, user, plant and device as separate arguments, and two of them add
 * a fresh empty list. processWebServiceRequest never returns a response.
 */
package obvatia.bl.webservices;

import obvatia.bl.GenericManager;
import obvatia.bl.webservice.WebServiceRequest;
import obvatia.bl.webservice.WebServiceResponse;
import obvatia.bl.webservices.bpa.BulkPackingAssistantMobileWS;
import obvatia.bl.webservices.eca.ExchangeCartAssistantMobileWS;
import obvatia.bl.webservices.ra.RouteAssistantMobileWS;
import obvatia.bl.webservices.tla.TruckLoadAssistantMobileWS;
import obvatia.dal.AbsTransactional;
import obvatia.dto.bpa.request.BPAAddReplacementMatRequestDTO;
import obvatia.dto.bpa.request.BPABulkPackingRequestDTO;
import obvatia.dto.bpa.request.BPACompletePackingRequestDTO;
import obvatia.dto.bpa.request.BPADeliveryDayRequestDTO;
import obvatia.dto.bpa.request.BPAFullyPackProductRequestDTO;
import obvatia.dto.bpa.request.BPAProcessScanMatForPack2RequestDTO;
import obvatia.dto.bpa.request.BPAReturnItemsRequestDTO;
import obvatia.dto.bpa.request.BPAReturnQtyProductRequestDTO;
import obvatia.dto.bpa.request.BPARouteControlContainerRequestDTO;
import obvatia.dto.bpa.request.BPARouteControlRequestDTO;
import obvatia.dto.bpa.request.BPAScanCustomerLogoMatRequestDTO;
import obvatia.dto.bpa.request.BPAScanHiveLocationRequestDTO;
import obvatia.dto.bpa.request.BPAScanMatRequestDTO;
import obvatia.dto.bpa.request.BPAScanMatsForPack2RequestDTO;
import obvatia.dto.bpa.request.BPAShortPack2RequestDTO;
import obvatia.dto.bpa.request.BPAShortageRequestDTO;
import obvatia.dto.bpa.request.BPAStoreMatRequestDTO;
import obvatia.dto.bpa.request.BPASystemUserRequestDTO;
import obvatia.dto.bpa.request.BPAUndoMatScanRequestDTO;
import obvatia.dto.bpa.response.BPAAddReplacementMatResponseDTO;
import obvatia.dto.bpa.response.BPABulkPackingLineReponseDTO;
import obvatia.dto.bpa.response.BPACompletePackingResponseDTO;
import obvatia.dto.bpa.response.BPADeliveryDaysResponseDTO;
import obvatia.dto.bpa.response.BPAFullyPackProductResponseDTO;
import obvatia.dto.bpa.response.BPAProcessScanMatForPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAReturnItemsResponseDTO;
import obvatia.dto.bpa.response.BPAReturnQtyProductResponseDTO;
import obvatia.dto.bpa.response.BPARouteControlContainerResponseDTO;
import obvatia.dto.bpa.response.BPARouteControlsResponseDTO;
import obvatia.dto.bpa.response.BPAScanCustomerLogoMatResponseDTO;
import obvatia.dto.bpa.response.BPAScanHiveLocationResponsetDTO;
import obvatia.dto.bpa.response.BPAScanMatResponseDTO;
import obvatia.dto.bpa.response.BPAScanMatsForPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAShortPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAShortageResponseDTO;
import obvatia.dto.bpa.response.BPAStoreMatResponseDTO;
import obvatia.dto.bpa.response.BPASystemUserResponseDTO;
import obvatia.dto.bpa.response.BPAUndoMatScanResponseDTO;
import obvatia.dto.eca.request.ECALoginRequestDTO;
import obvatia.dto.eca.request.ECAProcessCountsRequestDTO;
import obvatia.dto.eca.request.ECAScanContainerRequestDTO;
import obvatia.dto.eca.response.ECALoginResponseDTO;
import obvatia.dto.eca.response.ECAProcessCountsResponseDTO;
import obvatia.dto.eca.response.ECAScanContainerResponseDTO;
import obvatia.dto.ra.ContactDataSyncRequest;
import obvatia.dto.ra.ContactDataSyncResponse;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeRequest;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeResponse;
import obvatia.dto.ra.LoadMCUAsExtraUnitResponse;
import obvatia.dto.ra.LoadMatCarryUnitAsExtraUnitRequest;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.RouteDownloadedDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.dto.tla.request.TLAFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAIdentifyRouteRequestDTO;
import obvatia.dto.tla.request.TLALoginRequestDTO;
import obvatia.dto.tla.request.TLAMarkReadyForTransferRequestDTO;
import obvatia.dto.tla.request.TLAMergeContainersRequestDTO;
import obvatia.dto.tla.request.TLAProcessScanRequestDTO;
import obvatia.dto.tla.request.TLARouteInfoRequestDTO;
import obvatia.dto.tla.request.TLAScanIDRequestDTO;
import obvatia.dto.tla.request.TLAStopDetailsRequestDTO;
import obvatia.dto.tla.request.TLATruckIdentificationRequestDTO;
import obvatia.dto.tla.request.TLATruckLoadingInfoRequestDTO;
import obvatia.dto.tla.request.TLAUnprocessIDCodeForTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAValidateFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.response.TLAFinishTruckLoadingResponseDTO;
import obvatia.dto.tla.response.TLAIdentifyRouteResponseDTO;
import obvatia.dto.tla.response.TLALoginResponseDTO;
import obvatia.dto.tla.response.TLAMarkReadyForTransferResponseDTO;
import obvatia.dto.tla.response.TLAMergeContainersResponseDTO;
import obvatia.dto.tla.response.TLAProcessScanResponseDTO;
import obvatia.dto.tla.response.TLARouteInfoResponseDTO;
import obvatia.dto.tla.response.TLAScanIDResponseDTO;
import obvatia.dto.tla.response.TLAStopDetailsResponseDTO;
import obvatia.dto.tla.response.TLATruckIdentificationResponseDTO;
import obvatia.dto.tla.response.TLATruckLoadingInfoResponseDTO;
import obvatia.dto.tla.response.TLAUnprocessIDCodeForTruckLoadingResponseDTO;
import obvatia.dto.tla.response.TLAValidateFinishTruckLoadingResponseDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Entry of the mobile apps' web services (bulk packing, exchange cart, route and truck load
 * assistant): each call is served by a new instance of the app's web service class and committed
 * when it returns.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional(doCommit = true)
public class WebservicesMgr extends GenericManager implements IWebservicesMgr {

	/**
	 * Web service requests reach the server through the REST services of the apps only.
	 */
	@Override
	public WebServiceResponse processWebServiceRequest(WebServiceRequest webServiceRequest) throws ServerArchipelException {
		// Thrown for every request whatever its content, so callers of this interface method must
		// expect ServerArchipelException.
		throw new ServerArchipelException("Web service requests are served through the REST services of the mobile apps");
	}

	/**
	 * The login DTO is handed to BulkPackingAssistantMobileWS.login as received, and its response
	 * is returned as is.
	 */
	public BPASystemUserResponseDTO loginBPAUserAndRetrieveData(BPASystemUserRequestDTO bpaSystemUserRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).login(bpaSystemUserRequestDTO);
	}

	/**
	 * Delegates to getDeliveryDaysForBPA. It shares request and response types with the step
	 * packing variant below; only the target method differs.
	 */
	public BPADeliveryDaysResponseDTO getDeliveryDays(BPADeliveryDayRequestDTO deliveryDayRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).getDeliveryDaysForBPA(deliveryDayRequestDTO);
	}

	/**
	 * Same DTOs as getDeliveryDays, but routed to the web service's getDeliveryDaysForStepPacking.
	 */
	public BPADeliveryDaysResponseDTO getDeliveryDaysForStepPacking(BPADeliveryDayRequestDTO deliveryDayRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).getDeliveryDaysForStepPacking(deliveryDayRequestDTO);
	}

	/**
	 * The route control request goes through unchanged. A null DTO is passed on without any check
	 * here.
	 */
	public BPARouteControlsResponseDTO getRouteControls(BPARouteControlRequestDTO routeControlRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).getRouteControls(routeControlRequestDTO);
	}

	/**
	 * Step packing counterpart of getRouteControls, with identical argument and result types.
	 */
	public BPARouteControlsResponseDTO getRouteControlsForStepPacking(BPARouteControlRequestDTO routeControlRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).getRouteControlsForStepPacking(routeControlRequestDTO);
	}

	/**
	 * First of three calls that share BPABulkPackingRequestDTO and BPABulkPackingLineReponseDTO;
	 * the target method name is the only difference between them.
	 */
	public BPABulkPackingLineReponseDTO getBulkPackingLines(BPABulkPackingRequestDTO bulkPackingRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).getBulkPackingLines(bulkPackingRequestDTO);
	}

	/**
	 * Same request and response as getBulkPackingLines, routed to getBulkPackingLinesForBPA2.
	 */
	public BPABulkPackingLineReponseDTO getBulkPackingLinesForBPA2(BPABulkPackingRequestDTO bulkPackingRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).getBulkPackingLinesForBPA2(bulkPackingRequestDTO);
	}

	/**
	 * Routed to getBulkPackingLogoMats with the bulk packing request unchanged.
	 */
	public BPABulkPackingLineReponseDTO getBulkPackingLogoMats(BPABulkPackingRequestDTO bulkPackingRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).getBulkPackingLogoMats(bulkPackingRequestDTO);
	}

	/**
	 * The mat scan is forwarded as is; this manager does no validation before the web service sees
	 * it.
	 */
	public BPAScanMatResponseDTO scanMat(BPAScanMatRequestDTO scanMatRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).scanMat(scanMatRequestDTO);
	}

	/**
	 * Shares its DTO types with updateCustomerLogoMatRecords further down, but calls
	 * scanCustomerLogoMat on the web service.
	 */
	public BPAScanCustomerLogoMatResponseDTO scanCustomerLogoMat(BPAScanCustomerLogoMatRequestDTO bpaScanCustomerLogoMatRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).scanCustomerLogoMat(bpaScanCustomerLogoMatRequestDTO);
	}

	/**
	 * Scans several mats for Pack2. Its result type differs from the one returned by
	 * processScanMatForPack2 near the end of the class.
	 */
	public BPAScanMatsForPack2ResponseDTO scanMatsForPack2(BPAScanMatsForPack2RequestDTO bpaScanMatsForPack2RequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).scanMatsForPack2(bpaScanMatsForPack2RequestDTO);
	}

	/**
	 * Container scan for a route control, forwarded to scanRouteControlContainer.
	 */
	public BPARouteControlContainerResponseDTO scanRouteControlContainer(BPARouteControlContainerRequestDTO routeControlContainerRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).scanRouteControlContainer(routeControlContainerRequestDTO);
	}

	/**
	 * Stock location scan. unlinkMatFromStockLocation below takes the same hive location DTO and
	 * returns the same response type.
	 */
	public BPAScanHiveLocationResponsetDTO scanActiveStockLocation(BPAScanHiveLocationRequestDTO scanHiveLocationRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).scanActiveStockLocation(scanHiveLocationRequestDTO);
	}

	/**
	 * Same DTOs as scanActiveStockLocation; only the web service method called changes.
	 */
	public BPAScanHiveLocationResponsetDTO unlinkMatFromStockLocation(BPAScanHiveLocationRequestDTO scanHiveLocationRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).unlinkMatFromStockLocation(scanHiveLocationRequestDTO);
	}

	/**
	 * Shortage request forwarded to shortProduct. The Pack2 shortage below uses separate request
	 * and response types.
	 */
	public BPAShortageResponseDTO shortProduct(BPAShortageRequestDTO shortageRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).shortProduct(shortageRequestDTO);
	}

	/**
	 * Pack2 shortage: BPAShortPack2RequestDTO goes in and BPAShortPack2ResponseDTO comes out, via
	 * shortProductForPack2.
	 */
	public BPAShortPack2ResponseDTO shortProductForPack2(BPAShortPack2RequestDTO shortageRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).shortProductForPack2(shortageRequestDTO);
	}

	/**
	 * The store mat request is handed straight to storeMat.
	 */
	public BPAStoreMatResponseDTO storeMat(BPAStoreMatRequestDTO storeMatRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).storeMat(storeMatRequestDTO);
	}

	/**
	 * Reuses the logo mat scan request and response types, but calls updateCustomerLogoMatRecords.
	 */
	public BPAScanCustomerLogoMatResponseDTO updateCustomerLogoMatRecords(BPAScanCustomerLogoMatRequestDTO bpaScanCustomerLogoMatRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).updateCustomerLogoMatRecords(bpaScanCustomerLogoMatRequestDTO);
	}

	/**
	 * The fully pack request is forwarded to fullyPackProduct, and the response comes back
	 * unmodified.
	 */
	public BPAFullyPackProductResponseDTO fullyPackProduct(BPAFullyPackProductRequestDTO bpaFullyPackProductRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).fullyPackProduct(bpaFullyPackProductRequestDTO);
	}

	/**
	 * Takes the return items DTO and calls getProductsForStockRoomLocation, so the request type
	 * name and the target method name differ.
	 */
	public BPAReturnItemsResponseDTO getProductsForStockRoomLocation(BPAReturnItemsRequestDTO returnMatRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).getProductsForStockRoomLocation(returnMatRequestDTO);
	}

	/**
	 * The complete packing request is passed to completePacking as received.
	 */
	public BPACompletePackingResponseDTO completePacking(BPACompletePackingRequestDTO bpaCompletePackingRequest) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).completePacking(bpaCompletePackingRequest);
	}

	/**
	 * Return quantity request forwarded to returnQtyProduct.
	 */
	public BPAReturnQtyProductResponseDTO returnQtyProduct(BPAReturnQtyProductRequestDTO returnQtyProductRequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).returnQtyProduct(returnQtyProductRequestDTO);
	}

	/**
	 * Replacement mat request forwarded to addReplacementMat.
	 */
	public BPAAddReplacementMatResponseDTO addReplacementMat(BPAAddReplacementMatRequestDTO addMatReplacementRequest) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).addReplacementMat(addMatReplacementRequest);
	}

	/**
	 * Forwarded to undoMatScan. This manager keeps no record of earlier scans, so whatever is
	 * undone is decided by the web service.
	 */
	public BPAUndoMatScanResponseDTO undoMatScan(BPAUndoMatScanRequestDTO undoMatScanRequest) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).undoMatScan(undoMatScanRequest);
	}

	/**
	 * Pack2 processing of one scanned mat via processScanMatForPack2; this is the last of the
	 * BulkPackingAssistantMobileWS calls.
	 */
	public BPAProcessScanMatForPack2ResponseDTO processScanMatForPack2(BPAProcessScanMatForPack2RequestDTO bpaProcessScanMatForPack2RequestDTO) throws Exception {
		return getBean(BulkPackingAssistantMobileWS.class).processScanMatForPack2(bpaProcessScanMatForPack2RequestDTO);
	}

	/**
	 * This call and the next two go to ExchangeCartAssistantMobileWS, each to the method of the
	 * same name.
	 */
	public ECALoginResponseDTO loginECAUserAndRetrieveData(ECALoginRequestDTO request) throws Exception {
		return getBean(ExchangeCartAssistantMobileWS.class).loginECAUserAndRetrieveData(request);
	}

	/**
	 * Container scan forwarded to the exchange cart web service's scanContainer.
	 */
	public ECAScanContainerResponseDTO scanContainer(ECAScanContainerRequestDTO request) throws Exception {
		return getBean(ExchangeCartAssistantMobileWS.class).scanContainer(request);
	}

	/**
	 * Counts request forwarded to processCounts.
	 */
	public ECAProcessCountsResponseDTO processCounts(ECAProcessCountsRequestDTO request) throws Exception {
		return getBean(ExchangeCartAssistantMobileWS.class).processCounts(request);
	}

	/**
	 * The five strings pass in order, and a new empty ArrayList is added as the last argument, so
	 * no list object is reused between calls.
	 */
	public MobileDeviceDataDTO downloadAllData(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode) throws Exception {
		return getBean(RouteAssistantMobileWS.class).downloadAllData(appVersion, operationName, mobileUser, plantCode, mobileDeviceCode, new ArrayList<>());
	}

	/**
	 * Passes the transaction list as received, plus a fresh empty list as the final argument, as
	 * downloadAllData does.
	 */
	public String uploadRouteData(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode, List<TransactionDTO> transactionList) throws Exception {
		return getBean(RouteAssistantMobileWS.class).uploadRouteData(appVersion, operationName, mobileUser, plantCode, mobileDeviceCode, transactionList, new ArrayList<>());
	}

	/**
	 * Unlike download and upload, no extra list is added; the routes list goes through as the
	 * sixth argument.
	 */
	public String markRoutesAsExportedToPDA(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode, List<RouteDownloadedDTO> routesList) throws Exception {
		return getBean(RouteAssistantMobileWS.class).markRoutesAsExportedToPDA(appVersion, operationName, mobileUser, plantCode, mobileDeviceCode, routesList);
	}

	/**
	 * Same arguments as markRoutesAsExportedToPDA followed by the token string, forwarded to
	 * sendFirebaseTokenFromRA.
	 */
	public String sendFirebaseTokenFromRA(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode, List<RouteDownloadedDTO> routesList, String token) throws Exception {
		return getBean(RouteAssistantMobileWS.class).sendFirebaseTokenFromRA(appVersion, operationName, mobileUser, plantCode, mobileDeviceCode, routesList, token);
	}

	/**
	 * Takes a single request object instead of the loose strings used by the Route Assistant calls
	 * above.
	 */
	public DeliveryPointImagesSynchronizeResponse synchronizeDeliveryPointImages(DeliveryPointImagesSynchronizeRequest deliveryPointImagesSynchronizeRequest) throws Exception {
		return getBean(RouteAssistantMobileWS.class).synchronizeDeliveryPointImages(deliveryPointImagesSynchronizeRequest);
	}

	/**
	 * The extra unit load request is forwarded to loadMatCarryUnitAsExtraUnit, and its
	 * LoadMCUAsExtraUnitResponse is returned unchanged.
	 */
	public LoadMCUAsExtraUnitResponse loadMatCarryUnitAsExtraUnit(LoadMatCarryUnitAsExtraUnitRequest loadMatCarryUnitAsExtraUnitRequest) throws Exception {
		return getBean(RouteAssistantMobileWS.class).loadMatCarryUnitAsExtraUnit(loadMatCarryUnitAsExtraUnitRequest);
	}

	/**
	 * Arguments come in the order request, operation name, then app version, the reverse of the
	 * version-first order of the string-based calls above. They are forwarded in that same order.
	 */
	public ContactDataSyncResponse synchronizeContactData(ContactDataSyncRequest contactDataRequest, String operationName, String appVersion) throws Exception {
		return getBean(RouteAssistantMobileWS.class).synchronizeContactData(contactDataRequest, operationName, appVersion);
	}

	/**
	 * Calls from here to the end go to TruckLoadAssistantMobileWS, each to the method of the same
	 * name.
	 */
	public TLALoginResponseDTO loginTLAUserAndRetrieveData(TLALoginRequestDTO tlaLoginRequestDTO) throws Exception {
		return getBean(TruckLoadAssistantMobileWS.class).loginTLAUserAndRetrieveData(tlaLoginRequestDTO);
	}

	/**
	 * Route identification scan forwarded to scanIdentifyRoute.
	 */
	public TLAIdentifyRouteResponseDTO scanIdentifyRoute(TLAIdentifyRouteRequestDTO tlaIdentifyRouteRequestDTO) throws Exception {
		return getBean(TruckLoadAssistantMobileWS.class).scanIdentifyRoute(tlaIdentifyRouteRequestDTO);
	}

	/**
	 * Route info request forwarded to getRouteInfo.
	 */
	public TLARouteInfoResponseDTO getRouteInfo(TLARouteInfoRequestDTO tlaRouteInfoRequestDTO) throws Exception {
		return getBean(TruckLoadAssistantMobileWS.class).getRouteInfo(tlaRouteInfoRequestDTO);
	}

	/**
	 * Loading info request forwarded to getTruckLoadingInfo.
	 */
	public TLATruckLoadingInfoResponseDTO getTruckLoadingInfo(TLATruckLoadingInfoRequestDTO tlaTruckLoadingInfoRequestDTO) throws Exception {
		return getBean(TruckLoadAssistantMobileWS.class).getTruckLoadingInfo(tlaTruckLoadingInfoRequestDTO);
	}

	/**
	 * ID code scan forwarded to scanIDCodeForTruckLoading. Processing the code is the separate
	 * processIDCodeForTruckLoading call below.
	 */
	public TLAScanIDResponseDTO scanIDCodeForTruckLoading(TLAScanIDRequestDTO tlaScanIDRequestDTO) throws Exception {
		return getBean(TruckLoadAssistantMobileWS.class).scanIDCodeForTruckLoading(tlaScanIDRequestDTO);
	}

	/**
	 * Forwarded to processIDCodeForTruckLoading. unprocessIDCodeForTruckLoading at the end of the
	 * class has its own request and response types.
	 */
	public TLAProcessScanResponseDTO processIDCodeForTruckLoading(TLAProcessScanRequestDTO processScanRequestDTO) throws Exception {
		return getBean(TruckLoadAssistantMobileWS.class).processIDCodeForTruckLoading(processScanRequestDTO);
	}

	/**
	 * Merge request forwarded to mergeContainers.
	 */
	public TLAMergeContainersResponseDTO mergeContainers(TLAMergeContainersRequestDTO mergeContainersRequestDTO) throws Exception {
		return getBean(TruckLoadAssistantMobileWS.class).mergeContainers(mergeContainersRequestDTO);
	}

	/**
	 * Stop details request forwarded to getStopDetails.
	 */
	public TLAStopDetailsResponseDTO getStopDetails(TLAStopDetailsRequestDTO tlaDetailsRequestDTO) throws Exception {
		return getBean(TruckLoadAssistantMobileWS.class).getStopDetails(tlaDetailsRequestDTO);
	}

	/**
	 * Forwarded to finishTruckLoading. validateFinishTruckLoading below is a separate call with
	 * its own DTOs, and this method does not invoke it.
	 */
	public TLAFinishTruckLoadingResponseDTO finishTruckLoading(TLAFinishTruckLoadingRequestDTO finishTruckLoadingRequestDTO) throws Exception {
		return getBean(TruckLoadAssistantMobileWS.class).finishTruckLoading(finishTruckLoadingRequestDTO);
	}

	/**
	 * Truck barcode scan forwarded to scanTruckIdentificationBarcode.
	 */
	public TLATruckIdentificationResponseDTO scanTruckIdentificationBarcode(TLATruckIdentificationRequestDTO tlaTruckIdentificationRequestDTO) throws Exception {
		return getBean(TruckLoadAssistantMobileWS.class).scanTruckIdentificationBarcode(tlaTruckIdentificationRequestDTO);
	}

	/**
	 * Ready-for-transfer request forwarded to markReadyForTransfer.
	 */
	public TLAMarkReadyForTransferResponseDTO markReadyForTransfer(TLAMarkReadyForTransferRequestDTO tlaMarkReadyForTransferRequestDTO) throws Exception {
		return getBean(TruckLoadAssistantMobileWS.class).markReadyForTransfer(tlaMarkReadyForTransferRequestDTO);
	}

	/**
	 * Forwarded to validateFinishTruckLoading with the request unchanged.
	 */
	public TLAValidateFinishTruckLoadingResponseDTO validateFinishTruckLoading(TLAValidateFinishTruckLoadingRequestDTO request) throws Exception {
		return getBean(TruckLoadAssistantMobileWS.class).validateFinishTruckLoading(request);
	}

	/**
	 * Forwarded to unprocessIDCodeForTruckLoading, the last delegation of the class.
	 */
	public TLAUnprocessIDCodeForTruckLoadingResponseDTO unprocessIDCodeForTruckLoading(TLAUnprocessIDCodeForTruckLoadingRequestDTO request) throws Exception {
		return getBean(TruckLoadAssistantMobileWS.class).unprocessIDCodeForTruckLoading(request);
	}
}
