/*
 * Serves the requests of the mobile bulk packing app. Each public method takes a request DTO
 * carrying device info, such as plant code, business unit code, app version and device uuid, and
 * returns a response DTO whose error code is "OK" or the code of the first check that failed. The
 * data access objects in the fields do all reads and writes. The methods choose among them by
 * plant settings from systemSettingsAndModulesMgr: BPAPACKBYSTOP picks route bulk packing rows or
 * per-stop rows, BPAPACKBYDEPARTMENT adds a department filter and status, and BPASHOW2STEPPACK
 * enables the container (pack-2) flow. Responses hand back IDs, such as unique item, location and
 * line IDs, that later requests send in again.
 */
package obvatia.bl.webservices.bpa;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.Version;
import obvatia.bl.applicationaccess.ConfigurationService;
import obvatia.bl.applicationaccess.HiveLog;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControlBulkPackStop;
import obvatia.bl.billing.RouteControlBulkPacking;
import obvatia.bl.billing.RouteControlContainer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.PLPCExtraInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.FacilityServicePNProcessor;
import obvatia.bl.delivery.MatCarryUnit;
import obvatia.bl.delivery.MatCarryUnitContents;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PlantProductSizeSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanMgr;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.LogAppPerMobileDeviceService;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDHiveLog;
import obvatia.dal.applicationaccess.PDSystemUserAppDefaults;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlBPPackDept;
import obvatia.dal.billing.PDRouteControlBulkPackStop;
import obvatia.dal.billing.PDRouteControlBulkPacking;
import obvatia.dal.billing.PDRouteControlContainer;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDPLPCExtraInfo;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDMatCarryUnit;
import obvatia.dal.delivery.PDMatCarryUnitContents;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDPackingNoteLinePerDelScheme;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDStandardLocationPerProduct;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDPlantProductSizeSettings;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.scan.PDActiveStockLocation;
import obvatia.dal.scan.PDActiveStockLocationReserve;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemProcessor;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.bpa.HiveLogParametersDTO;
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
import obvatia.dto.bpa.response.BPADeliveryDayDTO;
import obvatia.dto.bpa.response.BPADeliveryDaysResponseDTO;
import obvatia.dto.bpa.response.BPAFullyPackProductResponseDTO;
import obvatia.dto.bpa.response.BPAProcessScanMatForPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAReturnItemsResponseDTO;
import obvatia.dto.bpa.response.BPAReturnProductDTO;
import obvatia.dto.bpa.response.BPAReturnQtyProductResponseDTO;
import obvatia.dto.bpa.response.BPARouteControlBulkPackInfoDTO;
import obvatia.dto.bpa.response.BPARouteControlContainerResponseDTO;
import obvatia.dto.bpa.response.BPARouteControlDTO;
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
import obvatia.dto.rest.RestMobileDeviceInfoDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import obvatia.util.SessionCache;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance each time the bean is requested. The instance
 * holds only data access and service references and no per-request state, so each public method
 * depends only on its request DTO and what the database holds.
 */
@Service
@Scope("prototype")
public class BulkPackingAssistantMobileWS implements MethodObject {

	/**
	 * Required length of the BPAGROUPSEQ setting. isBPAGroupSeqSystemSettingValid also requires
	 * this many distinct characters, so "ABCD" passes while "ABC" and "ABCA" fail.
	 */
	public static final int BPA_GROUP_SEQ_LENGTH = 4;

	public final static int PACKING_STEP_1 = 1;

	/**
	 * Supplies the unique ID configurations that isInValidRange and isInValidRangeContainer match
	 * scanned codes against.
	 */
	private ConfigurationService configurationService;

	private PDSystemUserAppDefaults pdSystemUserAppDefaults;

	private PDPlant pdPlant;

	private PDPackingNote pdPackingNote;

	private PDRouteControl pdRouteControl;

	/**
	 * Route-wide bulk packing rows, used where BPAPACKBYSTOP is 0. pdRouteControlBulkPackStop
	 * below takes the same calls when the setting is not 0, and it alone backs the pack-2
	 * container flow.
	 */
	private PDRouteControlBulkPacking pdRouteControlBulkPacking;

	private PDRouteControlBulkPackStop pdRouteControlBulkPackStop;

	private PDUniqueItem pdUniqueItem;

	private PDContainer pdContainer;

	private PDUniqueItemRoute pdUniqueItemRoute;

	private PDActiveStockLocation pdActiveStockLocation;

	private PDPackingNoteLine pdPackingNoteLine;

	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;

	private PDActiveStockLocationReserve pdActiveStockLocationReserve;

	private PDScan pdScan;

	private PDStockRoomLocation pdStockRoomLocation;

	private PDReasonCode pdReasonCode;

	private PDProduct pdProduct;

	private PDStockTransaction pdStockTransaction;

	private PDStockQuantity pdStockQuantity;

	private PDCustomer pdCustomer;

	private PDRouteControlExtraInfo pdRouteControlExtraInfo;

	private PDHiveLog pdHiveLog;

	private PDStockReservationPerGrade pdStockReservationPerGrade;

	private PDStockDefinitionPerItem pdStockDefinitionPerItem;

	private PDQualityGrade pdQualityGrade;

	private PDBusinessUnit pdBusinessUnit;

	private PDStandardLocationPerProduct pdStandardLocationPerProduct;

	private PDMatCarryUnit pdMatCarryUnit;

	private PDRouteControlContainer pdRouteControlContainer;

	private PDMatCarryUnitContents pdMatCarryUnitContents;

	private PDProductListPerCustomer pdProductListPerCustomer;

	private PDPlantProductSizeSettings pdPlantProductSizeSettings;

	private PDProductSize pdproductSize;

	private PDPLPCExtraInfo pdPLPCExtraInfo;

	private PDContainerScan pdContainerScan;

	private PDUniqueIdConfiguration pdUniqueIdConfiguration;

	private PDPackingNoteLinePerDelScheme pdPackingNoteLinePerDelScheme;

	private PDRouteStop pdRouteStop;

	private PDPlantDepartment pdPlantDepartment;

	/**
	 * Packing status per plant department. It is used only where BPAPACKBYDEPARTMENT is positive
	 * and the request carries a positive department ID.
	 */
	private PDRouteControlBPPackDept pdRouteControlBPPackDept;

	private PDStockRoom pdStockRoom;

	/**
	 * Used only by createPackingNoteLine, to create the delivery scheme rows of a new packing note
	 * line.
	 */
	private DeliveryService deliveryService;

	/**
	 * Set through setFacilityServicesProcessor and called by updatePackingNoteLineForPackByStop
	 * for type 4 lines.
	 */
	private FacilityServicePNProcessor facilityServicesProcessor;

	/**
	 * Used only by updateStockQuantityForType4, to find the stock reservation per grade and to
	 * link the stock transaction to the packing note line.
	 */
	private StockRoomService stockRoomService;

	/**
	 * Used only by updateCustomerLogoMatRecords, to find the mat of a bulk packing line when the
	 * request has an empty code.
	 */
	private PDUniqueItemProcessor pdUniqueItemProcessor;

	/**
	 * Turns stay numbers into stay IDs for setUniqueItemStay, updateContainerStay and storeMat.
	 */
	private AppServerCache appServerCache;

	private ServerVersionCheckMgr serverVersionCheckMgr;

	/**
	 * Source of every plant setting and module flag that chooses between code paths. Some calls
	 * pass the plant and others read the setting without one.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Delegates to Version. login calls it with MobileAppCode.BPA and the app version the device
	 * reports.
	 */
	public boolean isAndroidAppVersionCompatible(MobileAppCode appCode, String appAndroidVersion) {
		return Version.isAndroidAppVersionCompatible(appCode, appAndroidVersion);
	}

	/**
	 * Runs the login checks in a fixed order and returns at the first failure: app version
	 * ("998"), bulk packing assistant module for the plant (ERR_LOGIN_008), BPAGROUPSEQ format
	 * (ERR_LOGIN_016), business unit (ERR_LOGIN_017), and department packing combined with
	 * two-step packing (ERR_LOGIN_018). The user's stored defaults, plant settings, departments
	 * and server version are added only on the way to "OK".
	 */
	public BPASystemUserResponseDTO login(BPASystemUserRequestDTO bpaSystemUserRequestDTO)
			throws ServerArchipelException, WebServicesException {
		BPASystemUserResponseDTO response = new BPASystemUserResponseDTO();
		if (!isAndroidAppVersionCompatible(MobileAppCode.BPA,
				bpaSystemUserRequestDTO.getRestMobileDeviceInfoDTO().getAppVersion())) {
			response.setErrorCode("998");
			return response;
		}
		// getPlant runs before the module check. An unresolvable plant code therefore ends the
		// call with a WebServicesException carrying ERR_LOGIN_002, not with an error code in the
		// response.
		Plant plant = getPlant(bpaSystemUserRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		if (!systemSettingsAndModulesMgr
				.hasModuleForPlant(bpaSystemUserRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode(),
						ABSModules.BULKPACKINGASSISTANT)) {
			response.setErrorCode("ERR_LOGIN_008");
			return response;
		}
		if (!isBPAGroupSeqSystemSettingValid(plant)) {
			response.setErrorCode("ERR_LOGIN_016");
			return response;
		}
		BusinessUnit businessUnit = getBusinessUnit(
				bpaSystemUserRequestDTO.getRestMobileDeviceInfoDTO().getBusinessUnitCode());
		// The business unit is required only when the company short name is not the UNF code and
		// the app version is 1.05 or above. Example: an app reporting "1.04" logs in without a
		// business unit. getBPAVersion maps an unparsable version to 1.0, so such apps skip this
		// check too.
		boolean customerUNF = CustomerCode.UNF.getCode().equalsIgnoreCase(getCompanyShortName());
		if (!customerUNF && (businessUnit == null)
				&& (getBPAVersion(bpaSystemUserRequestDTO.getRestMobileDeviceInfoDTO().getAppVersion()) >= 1.05)) {
			response.setErrorCode("ERR_LOGIN_017");
			return response;
		}

		// The stored defaults replace the response built at the top. When the user has no
		// defaults, a fresh response echoes the request's user name and password and turns
		// left-handed operation off.
		response = pdSystemUserAppDefaults
				.getBPASystemUserInfo(bpaSystemUserRequestDTO.getRestMobileDeviceInfoDTO().getSystemUser());
		if (response == null) {
			response = new BPASystemUserResponseDTO();
			response.setSystemUser(bpaSystemUserRequestDTO.getRestMobileDeviceInfoDTO().getSystemUser());
			response.setPassword(bpaSystemUserRequestDTO.getRestMobileDeviceInfoDTO().getPassword());
			response.setLeftHandedOperation(false);
		}
		// Settings are added before the department check below, because that check reads them back
		// from the response map.
		addResponseSystemSettings(response, plant);

		// addResponseSystemSettings stored BPAPACKBYDEPARTMENT with Integer.toString, so parseInt
		// gets a valid number here. BPASHOW2STEPPACK is the raw string setting, and parseBoolean
		// treats anything other than "true", ignoring case, as false.
		if (Integer.parseInt(response.getSystemSettings().get("BPAPACKBYDEPARTMENT")) > 0) {
			if (Boolean.parseBoolean(response.getSystemSettings().get("BPASHOW2STEPPACK"))) {
				response.setErrorCode("ERR_LOGIN_018");
				return response;
			}
			// Departments are sent only when department packing is on and two-step packing is off.
			response.setPlantDepartments(pdPlantDepartment.getAllPlantDepartmentsForBPA(plant.getID()));
		}
		response.setCustomerUNF(customerUNF);
		response.setAbssoluteVersion(serverVersionCheckMgr.getServerVersion(false, false));
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Accepts BPAGROUPSEQ only when it has exactly BPA_GROUP_SEQ_LENGTH characters and the count
	 * of distinct characters equals the same number. Example: "AABC" has length 4 but only 3
	 * distinct characters, so it is refused.
	 */
	private boolean isBPAGroupSeqSystemSettingValid(Plant plant) throws ServerArchipelException {
		String settingsBPAGroupSEQ = systemSettingsAndModulesMgr.getStringSettingValue(plant, "BPAGROUPSEQ");
		return settingsBPAGroupSEQ.length() == BPA_GROUP_SEQ_LENGTH
				&& settingsBPAGroupSEQ.chars().distinct().mapToObj(e -> (char) e).collect(Collectors.toList())
						.size() == BPA_GROUP_SEQ_LENGTH;
	}

	/**
	 * Copies the settings the app needs into a map keyed by setting name, with every value as a
	 * string. Integer settings go through Integer.toString, and module flags are stored as "true"
	 * or "false" under the module's toString name.
	 */
	private void addResponseSystemSettings(BPASystemUserResponseDTO response, Plant plant)
			throws ServerArchipelException {
		Map<String, String> settings = new HashMap<>();
		settings.put("SETTINGSPASSWORDBPA",
				systemSettingsAndModulesMgr.getStringSettingValue(plant, "SETTINGSPASSWORDBPA"));
		settings.put("BPASHOWSTORE",
				systemSettingsAndModulesMgr.getStringSettingValue(plant, "BPASHOWSTORE"));
		settings.put("BPASHOWRETURN",
				systemSettingsAndModulesMgr.getStringSettingValue(plant, "BPASHOWRETURN"));
		settings.put("BPASHOW2STEPPACK",
				systemSettingsAndModulesMgr.getStringSettingValue(plant, "BPASHOW2STEPPACK"));
		settings.put("BPASTOREFLOW",
				Integer.toString(systemSettingsAndModulesMgr.getIntSettingValue(plant, "BPASTOREFLOW")));
		settings.put(ABSModules.MATTRANSPORT.toString(), Boolean.toString(systemSettingsAndModulesMgr
				.hasModuleForPlant(plant.getCode(), ABSModules.MATTRANSPORT)));

		settings.put("BPAPACKBYSTOP",
				Integer.toString(systemSettingsAndModulesMgr.getIntSettingValue(plant, "BPAPACKBYSTOP")));

		settings.put(ABSModules.FACILITYSERVICE.toString(), Boolean.toString(
				systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.FACILITYSERVICE)));

		settings.put("BPAPACKBYDEPARTMENT", Integer.toString(
				systemSettingsAndModulesMgr.getIntSettingValue(plant, "BPAPACKBYDEPARTMENT")));
		settings.put("BPASTOREOPTIONS",
				Integer.toString(systemSettingsAndModulesMgr.getIntSettingValue(plant, "BPASTOREOPTIONS")));
		response.setSystemSettings(settings);
	}

	/**
	 * Any exception while resolving the code or building the business unit is logged and turned
	 * into null. login and scanActiveStockLocation report null as ERR_LOGIN_017;
	 * createContainerScan puts it on its session as is.
	 */
	private BusinessUnit getBusinessUnit(String businessUnitCode) {
		try {
			return new BusinessUnit(getIDByCode("BUSINESSUNIT", "CODE", "BUSINESSUNIT_ID", businessUnitCode));
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return null;
	}

	/**
	 * Resolves the plant code to an ID, loads the plant's details and wraps any exception in a
	 * WebServicesException with ERR_LOGIN_002. Every public method that begins with getPlant
	 * therefore fails the same way for a bad plant code.
	 */
	private Plant getPlant(String plantCode) throws WebServicesException {
		try {
			long plantId = getIDByCode("PLANT", "CODE", "PLANT_ID", plantCode);
			Plant plant = new Plant(plantId);
			pdPlant.loadInfo(plant);
			return plant;
		} catch (Exception e) {
			throw new WebServicesException("ERR_LOGIN_002", e);
		}
	}

	public BPADeliveryDaysResponseDTO getDeliveryDaysForBPA(BPADeliveryDayRequestDTO deliveryDayRequestDTO)
			throws ServerArchipelException, WebServicesException {
		BPADeliveryDaysResponseDTO paResponse = new BPADeliveryDaysResponseDTO();

		Plant plant = getPlant(deliveryDayRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		// The department filter is the request's department only when BPAPACKBYDEPARTMENT is
		// positive; otherwise -1 is passed in its place. The same rule recurs in getRouteControls,
		// getBulkPackingLines, completePacking and updatePlantDepartmentPackingStatusInProgress.
		long plantDepartmentID = systemSettingsAndModulesMgr.getIntSettingValue(plant,
				"BPAPACKBYDEPARTMENT") > 0 ? deliveryDayRequestDTO.getPlantDepartmentID() : -1;
		List<BPADeliveryDayDTO> deliveryDaysList;
		// BPAPACKBYSTOP equal to 0 selects the route-wide query, and any other value selects the
		// per-stop query.
		if (0 == systemSettingsAndModulesMgr.getIntSettingValue(plant, "BPAPACKBYSTOP")) {
			deliveryDaysList = pdPackingNote.getDeliveryDaysForBPA(
					deliveryDayRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode(), plantDepartmentID);
		} else {
			deliveryDaysList = pdPackingNote.getDeliveryDaysForPackingByStop(
					deliveryDayRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode(), plantDepartmentID);
		}
		paResponse.setDeliveryDayList(deliveryDaysList);
		paResponse.setErrorCode("OK");
		return paResponse;
	}

	/**
	 * Unlike getDeliveryDaysForBPA, ignores the stop and department settings and filters by the
	 * requested packing step. The plant code is resolved to an ID without loading the plant, so
	 * this path never raises ERR_LOGIN_002.
	 */
	public BPADeliveryDaysResponseDTO getDeliveryDaysForStepPacking(BPADeliveryDayRequestDTO deliveryDayRequestDTO)
			throws ServerArchipelException {
		BPADeliveryDaysResponseDTO paResponse = new BPADeliveryDaysResponseDTO();
		long plantId = getIDByCode("PLANT", "CODE", "PLANT_ID",
				deliveryDayRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());

		List<BPADeliveryDayDTO> deliveryDaysList = pdPackingNote.getDeliveryDaysForStepPacking(plantId,
				deliveryDayRequestDTO.getPackingStep());

		paResponse.setDeliveryDayList(deliveryDaysList);
		paResponse.setErrorCode("OK");
		return paResponse;
	}

	/**
	 * Lists the route controls of one date for the plant, using the same setting-driven choice as
	 * the delivery days.
	 */
	public BPARouteControlsResponseDTO getRouteControls(BPARouteControlRequestDTO routeControlRequestDTO)
			throws ServerArchipelException, WebServicesException {
		BPARouteControlsResponseDTO response = new BPARouteControlsResponseDTO();
		Plant plant = getPlant(routeControlRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		long plantDepartmentID = systemSettingsAndModulesMgr.getIntSettingValue(plant,
				"BPAPACKBYDEPARTMENT") > 0 ? routeControlRequestDTO.getPlantDepartmentID() : -1;

		List<BPARouteControlDTO> routeControlsList;
		if (0 == systemSettingsAndModulesMgr.getIntSettingValue(plant, "BPAPACKBYSTOP")) {
			routeControlsList = pdRouteControl.getRouteControlsForBPA(plant.getID(),
					routeControlRequestDTO.getRouteControlDate(), plantDepartmentID);
		} else {
			routeControlsList = pdRouteControl.getRouteControlsForBPAPackByStop(plant.getID(),
					routeControlRequestDTO.getRouteControlDate(), plantDepartmentID);
		}
		response.setRouteControlsList(routeControlsList);
		// The device is recorded through LogAppPerMobileDeviceService only after the list is
		// built, so a failing query leaves no device record.
		getBean(LogAppPerMobileDeviceService.class)
				.createOrUpdateRecordForAppPerMobileDevice(routeControlRequestDTO.getRestMobileDeviceInfoDTO());
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Step-packing variant: filters by date and packing step, with no stop or department choice,
	 * and records the device the same way.
	 */
	public BPARouteControlsResponseDTO getRouteControlsForStepPacking(BPARouteControlRequestDTO routeControlRequestDTO)
			throws ServerArchipelException {
		BPARouteControlsResponseDTO response = new BPARouteControlsResponseDTO();
		long plantId = getIDByCode("PLANT", "CODE", "PLANT_ID",
				routeControlRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());

		List<BPARouteControlDTO> routeControlsList = pdRouteControl.getRouteControlsForStepPacking(plantId,
				routeControlRequestDTO.getRouteControlDate(), routeControlRequestDTO.getPackingStep());
		response.setRouteControlsList(routeControlsList);
		getBean(LogAppPerMobileDeviceService.class)
				.createOrUpdateRecordForAppPerMobileDevice(routeControlRequestDTO.getRestMobileDeviceInfoDTO());
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Prepares the route's rows and then reads them from the table BPAPACKBYSTOP selects, so the
	 * app gets the prepared state. BPASORTWITHINGROUP is passed only in route-wide mode.
	 */
	public BPABulkPackingLineReponseDTO getBulkPackingLines(BPABulkPackingRequestDTO bulkPackingRequestDTO)
			throws ServerArchipelException, WebServicesException {
		Plant plant = getPlant(bulkPackingRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		long plantDepartmentID = systemSettingsAndModulesMgr.getIntSettingValue(plant,
				"BPAPACKBYDEPARTMENT") > 0 ? bulkPackingRequestDTO.getPlantDepartmentID() : -1;

		if (0 == systemSettingsAndModulesMgr.getIntSettingValue(plant, "BPAPACKBYSTOP")) {
			pdRouteControlBulkPacking.prepareRouteForBulkPacking(bulkPackingRequestDTO.getRouteControlId(),
					plantDepartmentID);
		} else {
			pdRouteControlBulkPackStop.prepareRouteForBulkPacking(bulkPackingRequestDTO.getRouteControlId(),
					plantDepartmentID);
		}
		BPABulkPackingLineReponseDTO response = new BPABulkPackingLineReponseDTO();
		if (0 == systemSettingsAndModulesMgr.getIntSettingValue(plant, "BPAPACKBYSTOP")) {
			response.setRcBulkPackingList(pdRouteControlBulkPacking.getBulkPackingProducts(
					bulkPackingRequestDTO.getRouteControlId(), plantDepartmentID,
					systemSettingsAndModulesMgr.getStringSettingValue(plant, "BPASORTWITHINGROUP")));
		} else {
			response.setRcBulkPackingList(pdRouteControlBulkPackStop
					.getBulkPackingProducts(bulkPackingRequestDTO.getRouteControlId(), plantDepartmentID));
		}
		// The route counts as finished when the bulk packing status is 3. With a department filter
		// the department's status is read; without one the route's own status is read.
		if (plantDepartmentID > 0) {
			response.setRouteFinished(pdRouteControlBPPackDept.getBulkPackingStatus(
					bulkPackingRequestDTO.getRouteControlId(), plantDepartmentID) == 3);
		} else {
			response.setRouteFinished(pdRouteControlExtraInfo.getRouteBulkPackingStatus(
					bulkPackingRequestDTO.getRouteControlId()) == 3);
		}
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Logo mat variant. Preparation, with no department filter (-1), runs only while the route's
	 * bulk packing status is not 3, so a finished route's rows are read as they stand. Finished
	 * here comes from isPack1Finished, not from the status.
	 */
	public BPABulkPackingLineReponseDTO getBulkPackingLogoMats(BPABulkPackingRequestDTO bulkPackingRequestDTO)
			throws ServerArchipelException {
		int routeStatus = pdRouteControlExtraInfo.getRouteBulkPackingStatus(bulkPackingRequestDTO.getRouteControlId());
		if (routeStatus != 3) {
			pdRouteControlBulkPacking.prepareRouteForBulkPacking(bulkPackingRequestDTO.getRouteControlId(), -1L);
		}

		BPABulkPackingLineReponseDTO response = new BPABulkPackingLineReponseDTO();
		response.setRcBulkPackingList(
				pdRouteControlBulkPacking.getBulkPackingLogoMats(bulkPackingRequestDTO.getRouteControlId()));
		response.setRouteFinished(pdRouteControlBulkPacking.isPack1Finished(bulkPackingRequestDTO.getRouteControlId()));
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * For the pack-2 flow, creates the route's stop rows the first time they are asked for and
	 * reuses them on later calls. The route counts as finished at status 3.
	 */
	public BPABulkPackingLineReponseDTO getBulkPackingLinesForBPA2(BPABulkPackingRequestDTO bulkPackingRequestDTO)
			throws ServerArchipelException {
		if (!pdRouteControlBulkPackStop
				.existsRecordsForSelectedRoute(bulkPackingRequestDTO.getRouteControlId())) {
			pdRouteControlBulkPackStop.insertDataForRouteControlBulkPackStop(bulkPackingRequestDTO.getRouteControlId());
		}

		BPABulkPackingLineReponseDTO response = new BPABulkPackingLineReponseDTO();
		response.setRcBulkPackingList(pdRouteControlBulkPackStop
				.getBulkPackingProductsForBPA2(bulkPackingRequestDTO.getRouteControlId()));
		response.setRouteFinished(pdRouteControlExtraInfo
				.getRouteBulkPackingStatus(bulkPackingRequestDTO.getRouteControlId()) == 3);
		response.setErrorCode("OK");
		return response;
	}

	public BPAScanMatResponseDTO scanMat(BPAScanMatRequestDTO scanMatRequestDTO)
			throws ServerArchipelException, WebServicesException {
		// The second argument false distinguishes this lookup from storeMat's call with true. A
		// null result is not handled here; scanMatType1 reports it as ERR_SCAN_002.
		UniqueItemPool uip = pdUniqueItem.getUniqueItemForScanMatStorage(scanMatRequestDTO.getIdCode(), false);
		BPAScanMatResponseDTO bpaScanMatResponseDTO = null;
		// Two-step packing takes the scan only when the setting is on, the request is not a
		// location check and the mat is of type 2 or 3. Every other scan, including an unknown
		// code, goes through scanMatType1.
		if (systemSettingsAndModulesMgr.getBooleanSettingValue("BPASHOW2STEPPACK")
				&& !scanMatRequestDTO.isLocationCheck() && isMatType2Or3(uip)) {
			bpaScanMatResponseDTO = scanMatForStepPacking(uip);
		} else {
			bpaScanMatResponseDTO = scanMatType1(scanMatRequestDTO, uip);
		}

		getBean(LogAppPerMobileDeviceService.class)
				.createOrUpdateRecordForAppPerMobileDevice(scanMatRequestDTO.getRestMobileDeviceInfoDTO());
		return bpaScanMatResponseDTO;
	}

	/**
	 * Validates the mat, works out its planned out route, finds or reserves a hive location for
	 * that route, and fills the response with the location and the first route short of this
	 * product.
	 */
	private BPAScanMatResponseDTO scanMatType1(BPAScanMatRequestDTO scanMatRequestDTO, UniqueItemPool uip)
			throws ServerArchipelException, WebServicesException {
		BPAScanMatResponseDTO response = new BPAScanMatResponseDTO();
		// validateIdCode leaves the error code null when every check passes, so any code here ends
		// the scan. Item, customer and product are still returned when the mat exists, so the app
		// can show them with the error.
		validateIdCode(uip, response, scanMatRequestDTO.isLocationCheck());
		if (response.getErrorCode() != null) {
			if (uip != null) {
				response.setUniqueItemId(uip.getID());
				response.setCustomer(uip.getPlpc().getCustomer().getName());
				response.setProduct(uip.getProduct().getDescription());
			}
			return response;
		}
		Plant plant = getPlant(scanMatRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		Date currentDate = Date.valueOf(LocalDate.now());
		// The route is determined for today's date.
		UniqueItemRoute uir = getUniqueItemRoute(uip, currentDate, plant);

		// Without a planned out route the customer's route from the route stops is used. Without
		// either, the scan fails with ERR_SCAN_020, since every later step needs the route ID.
		if (uir.getPlannedOutRoute() == null) {
			Route customerRoute = pdRouteStop.getCustomerRoute(uip.getPlpc().getCustomer().getID());
			if (customerRoute == null) {
				response.setErrorCode("ERR_SCAN_020");
				return response;
			}
			uir.setPlannedOutRoute(customerRoute);
		}

		ActiveStockLocation reservedLocation = null;
		// A location already reserved for the route is looked up only for normal scans; location
		// checks start without one.
		if (!scanMatRequestDTO.isLocationCheck()) {
			reservedLocation = pdActiveStockLocation
					.getReservedLocationForRetourRoute(uir.getPlannedOutRoute().getID());
		}

		// Reservation runs for normal scans and for location checks of products whose bulk packing
		// active stock type is 2.
		if (!scanMatRequestDTO.isLocationCheck() || (scanMatRequestDTO.isLocationCheck()
				&& uip.getProduct().getBulkPackingActiveStockType() == 2)) {
			if (reservedLocation == null) {
				// Locations are reserved for the mats still expected beyond those already in the
				// hive, but at least one. Example: 5 expected and 2 in the hive reserves 3; 2
				// expected and 4 in the hive reserves 1. With no planned route control, 0 is
				// passed as its ID.
				int qtyNeededTotal = pdActiveStockLocation.determineTheExpectedMatsToBePutAway(
						uir.getPlannedRouteControl() != null ? uir.getPlannedRouteControl().getID() : 0);
				int qtyAlreadyInHive = pdActiveStockLocation
						.determineTheMatsAlreadyInHive(uir.getPlannedOutRoute().getID());
				int qtyToReserve = qtyNeededTotal - qtyAlreadyInHive;
				qtyToReserve = qtyToReserve <= 0 ? 1 : qtyToReserve;
				pdActiveStockLocation.reserveStockLocations(uir.getPlannedOutRoute().getID(), qtyToReserve);
				// Read again after reserving; null at this point means the reservation yielded no
				// location.
				reservedLocation = pdActiveStockLocation
						.getReservedLocationForRetourRoute(uir.getPlannedOutRoute().getID());
			}
		}
		// Only normal scans fail for lack of a location. A location check goes on and reports the
		// mat's current location instead.
		if (reservedLocation == null && !scanMatRequestDTO.isLocationCheck()) {
			response.setErrorCode("ERR_SCAN_012");
			return response;
		}

		response.setUniqueItemId(uip.getID());

		// -1 is sent when the item has no planned out route control.
		response.setCurrentRouteControlID(
				uir.getPlannedOutRouteControl() != null ? uir.getPlannedOutRouteControl().getID() : -1L);
		// A normal scan returns the reserved location. A location check returns ID 0 together with
		// the section and location the mat already has, if any.
		if (reservedLocation != null && !scanMatRequestDTO.isLocationCheck()) {
			response.setActiveStockLocationId(reservedLocation.getID());
			response.setSection(reservedLocation.getSection());
			response.setLocation(reservedLocation.getLocation());
		} else if (scanMatRequestDTO.isLocationCheck()) {
			response.setActiveStockLocationId(0L);
			if (uip.getActiveStockLocation() != null) {
				response.setSection(uip.getActiveStockLocation().getSection());
				response.setLocation(uip.getActiveStockLocation().getLocation());
			}
		}
		// The first route control short of this type 1 product is taken from the table
		// BPAPACKBYSTOP selects.
		BPARouteControlBulkPackInfoDTO routeControlBulkPackInfo = null;
		if (0 == systemSettingsAndModulesMgr.getIntSettingValue("BPAPACKBYSTOP")) {
			routeControlBulkPackInfo = pdRouteControlBulkPacking.getFirstRouteForShortedProductType1(uip,
					plant.getID());
		} else {
			routeControlBulkPackInfo = pdRouteControlBulkPackStop.getFirstRouteForShortedProductType1(uip,
					plant.getID());
		}
		response.setRouteControlBulkPackInfo(routeControlBulkPackInfo);
		response.setCustomer(uip.getPlpc().getCustomer().getName());
		response.setProduct(uip.getProduct().getDescription());
		if (!scanMatRequestDTO.isLocationCheck() || response.getErrorCode() == null) {
			response.setErrorCode("OK");
		}
		return response;
	}

	/**
	 * True when the product's active stock type is 3, when the customer's extra info sets specific
	 * type 2, or when the specific type is 0 and the product type is 2. Example: specific 1 with
	 * product type 3 gives true, and specific 1 with product type 2 gives false. Missing extra
	 * info gives false even for product type 3.
	 */
	private boolean isMatType2Or3(UniqueItemPool uip) {
		if (uip != null) {
			PLPCExtraInfo plpcExtraInfo = uip.getPlpc().getPlpcExtraInfo();
			return plpcExtraInfo != null
					&& (((plpcExtraInfo.getSpecificBulkPackingType() == 0
							&& (uip.getProduct().getBulkPackingActiveStockType() == 2))
							|| plpcExtraInfo.getSpecificBulkPackingType() == 2)
							|| uip.getProduct().getBulkPackingActiveStockType() == 3);
		}
		return false;
	}

	/**
	 * Two-step scan of a pool mat. The code must match a configured ID range, a location must be
	 * found for the mat, and the mat must not already be stored there. The response is marked as a
	 * pool item on every outcome, errors included.
	 */
	private BPAScanMatResponseDTO scanMatForStepPacking(UniqueItemPool uip) throws ServerArchipelException {
		BPAScanMatResponseDTO response = new BPAScanMatResponseDTO();
		String idCode = uip.getPrimaryID();
		response.setScanPoolItem(true);
		if (!isInValidRange(idCode)) {
			response.setErrorCode("ERR_SCAN_001");
			return response;
		}
		ActiveStockLocation activeStockLocation = pdActiveStockLocation
				.getActiveStockLocationsForPoolMat(uip.getID());
		if (activeStockLocation != null) {
			// An already stored mat returns ERR_SCAN_004 together with its current location, so
			// the app can show where it is.
			if (pdUniqueItem.isUniqueItemStoredInActiveStockLocation(uip.getID())) {
				fillActiveStockLocationInfo(uip, response);
				response.setErrorCode("ERR_SCAN_004");
				return response;
			}
			response.setUniqueItemId(uip.getID());
			response.setActiveStockLocationId(activeStockLocation.getID());
			response.setLocation(activeStockLocation.getLocation());
			response.setSection(activeStockLocation.getSection());
			// The customer name is empty when the PLPC has no customer.
			response.setCustomer(uip.getPlpc().getCustomer() != null ? uip.getPlpc().getCustomer().getName() : "");
			response.setProduct(uip.getProduct().getDescription());
			response.setErrorCode("OK");
		} else {
			response.setErrorCode("ERR_SCAN_012");
		}
		return response;
	}

	/**
	 * Passes the item's plant, customer, delivery point, department, type of merchandise, PLPC and
	 * distribution point with the date, and "N" as the last argument. The planned out route of the
	 * result may be null, and both callers then fall back to the customer's route.
	 */
	private UniqueItemRoute getUniqueItemRoute(UniqueItemPool uip, Date currentDate, Plant plant)
			throws ServerArchipelException {
		UniqueItemRoute uir;
		uir = pdUniqueItemRoute.determineDeliveryDateRouteSoil(plant.getID(), uip.getPlpc().getCustomer().getID(),
				uip.getDistributionPoint().getDeliveryPoint().getID(), uip.getDepartment().getID(),
				uip.getProduct().getTypeOfMerchandise(), currentDate, uip.getPlpc().getID(),
				uip.getDistributionPointID(), "N");
		return uir;
	}

	/**
	 * Sets only the first failing code and leaves it null when every check passes. The order is:
	 * found, ID range, related customer, the location-check branch for type 2 mats, product type
	 * 1, no location yet, logo mat not quit, and status code 20 or 30.
	 */
	private void validateIdCode(UniqueItemPool uip, BPAScanMatResponseDTO response, boolean locationOccupiedWs)
			throws ServerArchipelException {
		if (uip == null) {
			response.setErrorCode("ERR_SCAN_002");
		} else {
			String idCode = uip.getPrimaryID();
			PLPCExtraInfo plpcExtraInfo = uip.getPlpc().getPlpcExtraInfo();
			if (!isInValidRange(idCode)) {
				response.setErrorCode("ERR_SCAN_001");
			} else if (uip.getRelatedCustomer() == null) {
				response.setErrorCode("ERR_SCAN_013");
			} else if (locationOccupiedWs && (((uip.getProduct().getBulkPackingActiveStockType() == 2)
					&& (plpcExtraInfo == null || plpcExtraInfo.getSpecificBulkPackingType() == 0))
					|| (plpcExtraInfo != null && plpcExtraInfo.getSpecificBulkPackingType() == 2))) {
				// LOC_CHECK_001 comes with the mat's current location; LOC_CHECK_002 means it has
				// none.
				if (uip.getActiveStockLocation() != null) {
					fillActiveStockLocationInfo(uip, response);
					response.setErrorCode("LOC_CHECK_001");
				} else {
					response.setErrorCode("LOC_CHECK_002");
				}
			} else if (uip.getProduct().getBulkPackingActiveStockType() != 1) {
				response.setErrorCode("ERR_SCAN_003");
			} else if (uip.getActiveStockLocation() != null) {
				fillActiveStockLocationInfo(uip, response);
				response.setErrorCode("ERR_SCAN_004");
			} else if (pdUniqueItem.isLogoMatQuit(idCode)) {
				response.setErrorCode("ERR_SCAN_005");
			} else if (!"20".equals(uip.getStatus().getCode()) && !"30".equals(uip.getStatus().getCode())) {
				response.setLogoMatStatusDesc(uip.getStatus().getDescription());
				response.setErrorCode("ERR_SCAN_006");
			}
		}
	}

	/**
	 * Reads section and location by the item's location ID. The caller must first check that the
	 * item has a location.
	 */
	private void fillActiveStockLocationInfo(UniqueItemPool uip, BPAScanMatResponseDTO response)
			throws ServerArchipelException {
		ActiveStockLocation ac = pdActiveStockLocation.getSectionAndLocation(uip.getActiveStockLocation().getID());
		response.setActiveStockLocationId(ac.getID());
		response.setSection(ac.getSection());
		response.setLocation(ac.getLocation());
	}

	/**
	 * True when the code matches the format of any unique ID configuration selected with
	 * packageType 1. No configurations, or a null list, gives false.
	 */
	private boolean isInValidRange(String idCode) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("packageType", 1, Integer.valueOf(1), 9);
		List<UniqueIdConfiguration> idCodeRanges = configurationService.getAllUniqueIdConfigurations(sc);
		if (idCodeRanges == null || idCodeRanges.isEmpty()) {
			return false;
		}
		return idCodeRanges.stream()
				.anyMatch(uiConf -> uiConf.doesMatchConfiguration(uiConf.getFormat(), idCode));
	}

	/**
	 * Same as isInValidRange, but selects configurations with packageType 3 and is used for
	 * container codes.
	 */
	private boolean isInValidRangeContainer(String idCode) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("packageType", 1, Integer.valueOf(3), 9);
		List<UniqueIdConfiguration> idCodeRanges = configurationService.getAllUniqueIdConfigurations(sc);
		if (idCodeRanges == null || idCodeRanges.isEmpty()) {
			return false;
		}
		return idCodeRanges.stream()
				.anyMatch(uiConf -> uiConf.doesMatchConfiguration(uiConf.getFormat(), idCode));
	}

	/**
	 * The scanned code may belong to a hive location. If it resolves to one, the mat stored there
	 * is used and scan type 104 is returned; otherwise the code itself is the mat code and scan
	 * type 8 is returned. The mat is then compared with the line in the table BPAPACKBYSTOP
	 * selects.
	 */
	public BPAScanCustomerLogoMatResponseDTO scanCustomerLogoMat(
			BPAScanCustomerLogoMatRequestDTO bpaScanCustomerLogoMatRequestDTO) throws ServerArchipelException {
		BPAScanCustomerLogoMatResponseDTO response = new BPAScanCustomerLogoMatResponseDTO();
		UniqueItemPool ui = null;
		ActiveStockLocation activeStockLocation = pdActiveStockLocation
				.getActiveStockLocationByUniqueID(bpaScanCustomerLogoMatRequestDTO.getIdCode());

		if (activeStockLocation != null) {
			ui = pdUniqueItem.getUniqueItemStoredInActiveStockLocation(activeStockLocation.getID());
		}
		String idCode = ui != null ? ui.getPrimaryID() : bpaScanCustomerLogoMatRequestDTO.getIdCode();
		response.setScanType(ui != null ? 104L : 8L);
		response.setMatIdCode(idCode);
		// A matching mat gives OK and a different mat for the line gives ERR_SCAN_007. When
		// neither query matches, the code stays null for the fallback below.
		if (0 == systemSettingsAndModulesMgr.getIntSettingValue("BPAPACKBYSTOP")) {
			if (pdRouteControlBulkPacking.isCorrectScannedIDCodeForRouteControlBulkPacking(idCode,
					bpaScanCustomerLogoMatRequestDTO.getBulkPackingLineID())) {
				response.setErrorCode("OK");
			} else if (pdRouteControlBulkPacking.isDifferentScannedIDCodeForRouteControlBulkPacking(idCode,
					bpaScanCustomerLogoMatRequestDTO.getBulkPackingLineID())) {
				response.setErrorCode("ERR_SCAN_007");
			}
		} else {
			if (pdRouteControlBulkPackStop.isCorrectScannedIDCodeForRouteControlBulkPacking(idCode,
					bpaScanCustomerLogoMatRequestDTO.getBulkPackingLineID())) {
				response.setErrorCode("OK");
			} else if (pdRouteControlBulkPackStop.isDifferentScannedIDCodeForRouteControlBulkPacking(idCode,
					bpaScanCustomerLogoMatRequestDTO.getBulkPackingLineID())) {
				response.setErrorCode("ERR_SCAN_007");
			}
		}
		// Neither comparison matched: ERR_SCAN_011 when the assistant has already scanned the mat,
		// ERR_SCAN_008 otherwise.
		if (response.getErrorCode() == null) {
			if (pdUniqueItem.isIDCodeAlreadyScannedForBPA(idCode)) {
				response.setErrorCode("ERR_SCAN_011");
			} else {
				response.setErrorCode("ERR_SCAN_008");
			}
		}
		return response;
	}

	/**
	 * Checks a mat scanned for a pack-2 stop line before it goes into a container. An expected mat
	 * that is not yet in a container gives OK and its ID. Other cases go to undo, previous-line or
	 * replacement checks, each with its own error code.
	 */
	public BPAScanMatsForPack2ResponseDTO scanMatsForPack2(
			BPAScanMatsForPack2RequestDTO bpaScanMatsForPack2RequestDTO) throws ServerArchipelException,
			WebServicesException {
		BPAScanMatsForPack2ResponseDTO response = new BPAScanMatsForPack2ResponseDTO();
		// The plant is not used afterwards. The call makes the method fail with ERR_LOGIN_002 when
		// the plant code cannot be resolved.
		getPlant(bpaScanMatsForPack2RequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		RouteControlBulkPackStop routeControlBulkPackStop = pdRouteControlBulkPackStop
				.getRouteControlBulkPackingStopByID(bpaScanMatsForPack2RequestDTO.getBulkPackingLineID());
		if (!isInValidRange(bpaScanMatsForPack2RequestDTO.getIdCode())) {
			response.setErrorCode("ERR_SCAN_001");
			return response;
		}
		// Looked up by code with -1 as unique item ID. processScanMatForPack2 and undoMatScan use
		// the reverse form: an empty code and a known ID.
		UniqueItem uip = pdUniqueItem.getUniqueItemForCurrentBulkPackStop(
				bpaScanMatsForPack2RequestDTO.getIdCode(), -1L, routeControlBulkPackStop);
		if (uip != null) {
			if (pdMatCarryUnitContents.existsMatCarryUnitContentsForUniqueItemID(uip.getID())) {
				// A mat already in a container gets ERR_SCAN_015 with its ID when its scan can
				// still be undone on this line. Otherwise a positive previous line ID sends it to
				// the previous-line check, and without one it is ERR_SCAN_011.
				if (pdRouteControlBulkPackStop.canUndoMatScan(uip.getID(),
						bpaScanMatsForPack2RequestDTO.getBulkPackingLineID())) {
					response.setErrorCode("ERR_SCAN_015");
					response.setUniqueItemID(uip.getID());
				} else if (bpaScanMatsForPack2RequestDTO.getPreviousBulkPackingLineID() > 0) {
					response = scanMatsForPack2CheckUndoLastLine(bpaScanMatsForPack2RequestDTO);
				} else {
					response.setErrorCode("ERR_SCAN_011");
				}
			} else {
				response.setErrorCode("OK");
				response.setUniqueItemID(uip.getID());
			}
		} else if (bpaScanMatsForPack2RequestDTO.getPreviousBulkPackingLineID() > 0) {
			response = scanMatsForPack2CheckUndoLastLine(bpaScanMatsForPack2RequestDTO);

		} else {
			response = scanMatsForPack2Replacement(bpaScanMatsForPack2RequestDTO, routeControlBulkPackStop);
		}
		return response;
	}

	/**
	 * Commits an accepted pack-2 scan. It links the mat to the container and stop line, raises the
	 * line's packed count, moves the mat to stay 47, writes a scan with transaction type 105 and
	 * the container code as batch number, adds one to the matching packing note line and clears
	 * the mat's hive location.
	 */
	public BPAProcessScanMatForPack2ResponseDTO processScanMatForPack2(
			BPAProcessScanMatForPack2RequestDTO bpaProcessScanMatForPack2RequestDTO)
			throws ServerArchipelException, WebServicesException {
		BPAProcessScanMatForPack2ResponseDTO response = new BPAProcessScanMatForPack2ResponseDTO();
		getPlant(bpaProcessScanMatForPack2RequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		Container container = pdContainer
				.getContainerByIDCodeForBPA(bpaProcessScanMatForPack2RequestDTO.getContainerIDCode());
		RouteControlBulkPackStop routeControlBulkPackStop = pdRouteControlBulkPackStop
				.getRouteControlBulkPackingStopByID(bpaProcessScanMatForPack2RequestDTO.getRouteControlBulkPackLineID());
		// Read again by ID for the same stop line, so the mat must still be one expected for that
		// line.
		UniqueItem uip = pdUniqueItem.getUniqueItemForCurrentBulkPackStop("",
				bpaProcessScanMatForPack2RequestDTO.getUniqueItemID(), routeControlBulkPackStop);
		MatCarryUnitContents matCarryUnitContents = new MatCarryUnitContents();
		matCarryUnitContents.setUniqueItemLink(new UniqueItemLink(uip.getID()));
		matCarryUnitContents.setMatCarryUnit(new MatCarryUnit(container.getID()));
		matCarryUnitContents.setMatIdCode(uip.getPrimaryID());
		matCarryUnitContents.setStop(routeControlBulkPackStop.getStop());
		matCarryUnitContents.setRouteControlBulkPackStop(routeControlBulkPackStop);
		pdMatCarryUnitContents.create(matCarryUnitContents);
		// QUANTITYPACKED is written as the value loaded at the start of this call plus one, not
		// incremented in SQL.
		pdRouteControlBulkPackStop.updateColumn("ROUTECONTROLBULKPACKSTOP",
				"ROUTECONTROLBULKPACKSTOP_ID", Long.valueOf(routeControlBulkPackStop.getID()), "QUANTITYPACKED",
				Integer.valueOf(routeControlBulkPackStop.getQuantityPacked() + 1), Types.NUMERIC);
		// The stay changes before the scan record is built, because createScanRecordForScanMat
		// copies the item's current and previous stay.
		setUniqueItemStay(uip, 47);
		createScanRecordForScanMat(uip, container.getPrimaryID(), 105L,
				bpaProcessScanMatForPack2RequestDTO.getRestMobileDeviceInfoDTO());
		setQuantityToPackingNoteLine(routeControlBulkPackStop, 1);
		// The item row's hive location link is cleared once the mat sits in a container.
		pdUniqueItem.updateColumn("UNIQUEITEM", "ACTIVESTOCKLOCATION_ID", uip.getID(), null, Types.NUMERIC);
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Handles a scan while a previous line is still open. A mat packed on that line gives
	 * ERR_SCAN_018 with its ID, so the app can undo it. A plant mat already in a container gives
	 * ERR_SCAN_011. Anything else is checked as a replacement for the current line, or gives
	 * ERR_SCAN_002 when that line is not found.
	 */
	private BPAScanMatsForPack2ResponseDTO scanMatsForPack2CheckUndoLastLine(
			BPAScanMatsForPack2RequestDTO bpaScanMatsForPack2RequestDTO)
			throws ServerArchipelException, WebServicesException {
		BPAScanMatsForPack2ResponseDTO response = new BPAScanMatsForPack2ResponseDTO();
		Plant plant = getPlant(bpaScanMatsForPack2RequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		RouteControlBulkPackStop routeControlBulkPackStop = pdRouteControlBulkPackStop
				.getRouteControlBulkPackingStopByID(bpaScanMatsForPack2RequestDTO.getPreviousBulkPackingLineID());
		UniqueItem uip = pdMatCarryUnitContents.getUniqueItemForBPALine(
				bpaScanMatsForPack2RequestDTO.getIdCode(), routeControlBulkPackStop.getID());

		if (uip != null) {
			response.setErrorCode("ERR_SCAN_018");
			response.setUniqueItemID(uip.getID());
		} else {
			// The plant lookup is filtered by the previous line's ID.
			uip = getUniqueItemFromBusinessUnit(bpaScanMatsForPack2RequestDTO.getIdCode(),
					bpaScanMatsForPack2RequestDTO.getPreviousBulkPackingLineID(), plant);
			if (uip != null && pdMatCarryUnitContents
					.existsMatCarryUnitContentsForUniqueItemID(uip.getID())) {
				response.setErrorCode("ERR_SCAN_011");

			} else {
				RouteControlBulkPackStop originalRouteControlBulkPackStop = pdRouteControlBulkPackStop
						.getRouteControlBulkPackingStopByID(bpaScanMatsForPack2RequestDTO.getBulkPackingLineID());
				if (originalRouteControlBulkPackStop != null) {

					response = scanMatsForPack2Replacement(bpaScanMatsForPack2RequestDTO,
							originalRouteControlBulkPackStop);
				} else {
					response.setErrorCode("ERR_SCAN_002");
				}
			}
		}
		return response;
	}

	/**
	 * Checks whether an unexpected mat can replace one on the given stop line. The mat must exist
	 * in the plant (ERR_SCAN_002). A mat already in a container gives ERR_SCAN_015 when undoable
	 * and ERR_SCAN_011 otherwise. It must be on the stop customer's product list for today with
	 * its product, size and finishing (ERR_SCAN_016). Only then does getErrorCodeForReplacementMat
	 * decide.
	 */
	private BPAScanMatsForPack2ResponseDTO scanMatsForPack2Replacement(
			BPAScanMatsForPack2RequestDTO bpaScanMatsForPack2RequestDTO,
			RouteControlBulkPackStop routeControlBulkPackStop)
			throws ServerArchipelException, WebServicesException {

		BPAScanMatsForPack2ResponseDTO response = new BPAScanMatsForPack2ResponseDTO();
		Plant plant = getPlant(bpaScanMatsForPack2RequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		UniqueItem uip = pdUniqueItem.getUniqueItemByCodeForBPA(bpaScanMatsForPack2RequestDTO.getIdCode(),
				plant.getID());
		if (uip != null) {
			if (pdMatCarryUnitContents.existsMatCarryUnitContentsForUniqueItemID(uip.getID())) {
				if (pdRouteControlBulkPackStop.canUndoMatScan(uip.getID(),
						bpaScanMatsForPack2RequestDTO.getBulkPackingLineID())) {
					response.setErrorCode("ERR_SCAN_015");
					response.setUniqueItemID(uip.getID());
				} else {
					response.setErrorCode("ERR_SCAN_011");
				}
			} else {
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForIssue(
						Date.valueOf(LocalDate.now()), routeControlBulkPackStop.getStop().getCustomer().getID(),
						uip.getProduct().getID(), uip.getSizeDefinition().getID(), uip.getFinishingMethod().getID());
				if (plpc != null) {
					response.setUniqueItemID(uip.getID());
					response.setErrorCode(getErrorCodeForReplacementMat(plpc, routeControlBulkPackStop, uip));
				} else {
					response.setErrorCode("ERR_SCAN_016");
				}
			}
		} else {
			response.setErrorCode("ERR_SCAN_002");
		}
		return response;
	}

	/**
	 * Starts from ERR_SCAN_017 and switches to ERR_SCAN_014 when the mat's type fits the stop
	 * line's type. A line already packed to its target overrides everything with ERR_SCAN_019; for
	 * example 5 to pack and 5 packed.
	 */
	private String getErrorCodeForReplacementMat(ProductListPerCustomer plpc,
			RouteControlBulkPackStop routeControlBulkPackStop, UniqueItem uip) throws ServerArchipelException {
		String errorCode = "ERR_SCAN_017";
		// The PLPC is completed with its extra info and the product's active stock type, both
		// loaded separately, because the isMatType checks read both values.
		plpc.setPlpcExtraInfo(new PLPCExtraInfo(plpc.getID()));
		plpc.getProduct()
				.setBulkPackingActiveStockType(pdProduct.getBulkPackingActiveStockType(plpc.getProduct().getID()));
		plpc.getPlpcExtraInfo()
				.setSpecificBulkPackingType(pdPLPCExtraInfo.getSpecificBulkPackingType(plpc.getID()));

		// A type 3 line takes only type 3 mats. A type 2 line takes type 2 mats of the same
		// related customer, or any type 3 mat. Any other line takes type 1 or 2 mats of the same
		// related customer, or any type 3 mat.
		if (routeControlBulkPackStop.getType() == 3) {
			if (isMatType3(plpc)) {
				errorCode = "ERR_SCAN_014";
			}
		} else if (routeControlBulkPackStop.getType() == 2) {
			Customer relatedCustomer = pdCustomer
					.getCustomerRelatedInfo(routeControlBulkPackStop.getStop().getCustomer().getID());
			// The related customer of the stop's customer must match the mat's related customer;
			// when the stop's customer has none, only type 3 mats fit.
			if ((isMatType2(plpc) && (relatedCustomer != null)
					&& (relatedCustomer.getID() == uip.getRelatedCustomer().getID())) || isMatType3(plpc)) {
				errorCode = "ERR_SCAN_014";
			}
		} else {
			Customer relatedCustomer = pdCustomer
					.getCustomerRelatedInfo(routeControlBulkPackStop.getStop().getCustomer().getID());
			if (((isMatType1(plpc) || isMatType2(plpc)) && (relatedCustomer != null)
					&& (relatedCustomer.getID() == uip.getRelatedCustomer().getID())) || isMatType3(plpc)) {
				errorCode = "ERR_SCAN_014";
			}
		}
		if (routeControlBulkPackStop.getQuantityToBePacked() <= routeControlBulkPackStop.getQuantityPacked()) {
			errorCode = "ERR_SCAN_019";
		}
		return errorCode;
	}

	/**
	 * Specific types 0 and -1 both let the product's active stock type decide. So specific -1 with
	 * product type 3 is type 3, while specific 2 with product type 3 is not, unlike in
	 * isMatType2Or3.
	 */
	private boolean isMatType3(ProductListPerCustomer plpc) {
		return (plpc.getPlpcExtraInfo().getSpecificBulkPackingType() == 0
				|| plpc.getPlpcExtraInfo().getSpecificBulkPackingType() == -1)
				&& plpc.getProduct().getBulkPackingActiveStockType() == 3;
	}

	/**
	 * Specific type 2 decides on its own; otherwise specific 0 or -1 with product type 2 is
	 * required.
	 */
	private boolean isMatType2(ProductListPerCustomer plpc) {
		return plpc.getPlpcExtraInfo().getSpecificBulkPackingType() == 2
				|| ((plpc.getPlpcExtraInfo().getSpecificBulkPackingType() == 0
						|| plpc.getPlpcExtraInfo().getSpecificBulkPackingType() == -1)
						&& plpc.getProduct().getBulkPackingActiveStockType() == 2);
	}

	/**
	 * Specific type 1 decides on its own; otherwise specific 0 or -1 with product type 1 is
	 * required.
	 */
	private boolean isMatType1(ProductListPerCustomer plpc) {
		return plpc.getPlpcExtraInfo().getSpecificBulkPackingType() == 1
				|| ((plpc.getPlpcExtraInfo().getSpecificBulkPackingType() == 0
						|| plpc.getPlpcExtraInfo().getSpecificBulkPackingType() == -1)
						&& plpc.getProduct().getBulkPackingActiveStockType() == 1);
	}

	/**
	 * Looks up the stay ID for the stay number, with 1 as first argument and the default locale.
	 * It writes that ID to the item row and then mirrors it in memory, keeping the old stay as
	 * previous stay for the scan record that follows.
	 */
	private void setUniqueItemStay(UniqueItem ui, int stayNumber) throws ServerArchipelException {
		long stayID = appServerCache.getStayID(1, stayNumber, Locale.getDefault());
		pdUniqueItem.updateStayStatus(ui.getID(), stayID, true);
		ui.setPrevStay(ui.getStay());
		ui.setStay(new Stay(stayID));
	}

	/**
	 * Picks one of the stop's packing note lines for the stop line's product, size and finishing
	 * to take the quantity: 1 for a pack, -1 for an undo. The first line found is replaced by a
	 * later one only while the current pick is fully delivered. Example: note A at 3 of 3 and note
	 * B at 1 of 4 pick B; A at 1 of 4 keeps A. No line means no change.
	 */
	private void setQuantityToPackingNoteLine(RouteControlBulkPackStop routeControlBulkPackStop, int quantity)
			throws ServerArchipelException {
		PackingNoteLine foundPackingNoteLine = null;
		PackingNoteLine possiblePackingNoteLine = null;
		for (PackingNote p : pdPackingNote.getPackingNotesForStop(routeControlBulkPackStop.getStop())) {
			possiblePackingNoteLine = pdPackingNoteLine.getPackingNoteLineForBPA(p.getID(),
					routeControlBulkPackStop.getProductLink().getID(),
					routeControlBulkPackStop.getSizeDefinitionLink().getID(),
					routeControlBulkPackStop.getFinishingMethod().getID());
			if (foundPackingNoteLine == null && possiblePackingNoteLine != null) {
				// The owning note is set on the chosen line, which arrives without it.
				possiblePackingNoteLine.setPackingNote(p);
				foundPackingNoteLine = possiblePackingNoteLine;
			} else if (possiblePackingNoteLine != null && (foundPackingNoteLine
					.getDeliveredAmount() >= foundPackingNoteLine.getToBeDeliveredAmount())) {
				possiblePackingNoteLine.setPackingNote(p);
				foundPackingNoteLine = possiblePackingNoteLine;
			}
		}
		if (foundPackingNoteLine != null) {
			processScanExactMat(foundPackingNoteLine, quantity);
		}
	}

	/**
	 * Adds the quantity to the delivered amount, and also to the target when FILLDELIVEREDAMOUNT
	 * is 3 or the line is already fully delivered. Setting not 3: 2 of 5 plus 1 gives 3 of 5, and
	 * 5 of 5 plus 1 gives 6 of 6; an undo takes 5 of 5 to 4 of 4. Setting 3: 2 of 5 plus 1 gives 3
	 * of 6.
	 */
	private void processScanExactMat(PackingNoteLine packingNoteLine, int quantity) throws ServerArchipelException {
		int deliveredAmount = packingNoteLine.getDeliveredAmount();
		int toBeDeliveredAmount = packingNoteLine.getToBeDeliveredAmount();
		if (systemSettingsAndModulesMgr.getIntSettingValue("FILLDELIVEREDAMOUNT") != 3) {
			if (deliveredAmount < toBeDeliveredAmount) {
				deliveredAmount += quantity;
			} else {
				deliveredAmount += quantity;
				toBeDeliveredAmount += quantity;
			}
		} else {
			deliveredAmount += quantity;
			toBeDeliveredAmount += quantity;
		}
		pdPackingNoteLine.updatePackingNoteLineQuantitiesForBPA(packingNoteLine.getID(), toBeDeliveredAmount,
				deliveredAmount);
		// The new delivered amount is then spread over the line's delivery schemes.
		adjustPackingNoteLinePerDeliveryScheme(packingNoteLine, deliveredAmount);
	}

	/*
	 * Suppose we scanned 4 pcs and we have pnl with 2 deliveryschemes, 1st with
	 * tobedelivered 2, 2nd with tobedeliverd 3 for DS1 we set deliveredAMount 2,
	 * for DS2 we set deliveredAmount 2
	 */
	private void adjustPackingNoteLinePerDeliveryScheme(PackingNoteLine packingNoteLine, int deliveredAmount)
			throws ServerArchipelException {
		// No schemes, or a null list, leaves the schemes untouched. A single scheme takes the
		// whole delivered amount, whatever its own target.
		if ((packingNoteLine.getAllDeliverySchemes() != null) && !packingNoteLine.getAllDeliverySchemes().isEmpty()) {
			if (packingNoteLine.getAllDeliverySchemes().size() == 1) {
				pdPackingNoteLinePerDelScheme.updatePackingNoteLinePerDeliverySchemeForBPADelivery(
						packingNoteLine.getID(),
						(packingNoteLine.getAllDeliverySchemes().get(0))
								.getDeliveryScheme().getID(), deliveredAmount);
			} else {
				// Several schemes are filled in list order up to each one's target, and any excess
				// goes to the last one. Example: delivered 7 over targets 2 and 3 writes 2, then
				// 3, and then the last again as 3 plus the remaining 2, giving 5.
				int remainingQty = deliveredAmount;
				Iterator<?> iterator = packingNoteLine.getAllDeliverySchemes().iterator();
				PackingNoteLinePerDelScheme pnlpds = null;
				while (iterator.hasNext()) {
					pnlpds = (PackingNoteLinePerDelScheme) iterator.next();
					// Once remainingQty reaches 0, each later scheme is written with 0. Example:
					// delivered 2 over targets 2 and 3 writes 2 and 0.
					if (pnlpds.getToBeDeliveredQty() < remainingQty) {
						pdPackingNoteLinePerDelScheme.updatePackingNoteLinePerDeliverySchemeForBPADelivery(
								packingNoteLine.getID(), pnlpds.getDeliveryScheme().getID(),
								pnlpds.getToBeDeliveredQty());
						remainingQty -= pnlpds.getToBeDeliveredQty();
					} else {
						pdPackingNoteLinePerDelScheme.updatePackingNoteLinePerDeliverySchemeForBPADelivery(
								packingNoteLine.getID(), pnlpds.getDeliveryScheme().getID(), remainingQty);
						remainingQty = 0;
					}
				}
				// Runs only when the delivered amount exceeds the sum of all targets. It rewrites
				// the last scheme with its target plus the excess.
				if (remainingQty > 0 && pnlpds != null) {
					pdPackingNoteLinePerDelScheme.updatePackingNoteLinePerDeliverySchemeForBPADelivery(
							packingNoteLine.getID(), pnlpds.getDeliveryScheme().getID(),
							pnlpds.getToBeDeliveredQty() + remainingQty);
				}
			}
		}

	}

	/**
	 * Builds a Scan from the item's current state, with the given transaction type and the
	 * container code as batch number. The item's fixed info must be loaded, since issue date and
	 * quality grade come from it. Year, week and day number are derived from the scan timestamp.
	 */
	private void createScanRecordForScanMat(UniqueItem uniqueItem, String matCarryUnitPrimaryIDCode, long transactionType,
			RestMobileDeviceInfoDTO restMobileDeviceInfoDTO) throws ServerArchipelException {
		Scan scan = new Scan();
		scan.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		scan.setBusinessUnit(new BusinessUnit(uniqueItem.getBusinessUnit().getID()));
		scan.setPrimaryID(uniqueItem.getPrimaryID());
		scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
		// A customer link is set only when the item has a related customer with a positive ID.
		if (uniqueItem.getRelatedCustomer() != null && uniqueItem.getRelatedCustomer().getID() > 0) {
			scan.setCustomerLink(new CustomerLink(uniqueItem.getRelatedCustomer().getID()));
		}
		String uuid = restMobileDeviceInfoDTO.getUuid();
		// The scan station is the last 12 characters of the device uuid, so the uuid must be at
		// least 12 characters long. The same value serves as workstation code and station in the
		// other scans.
		scan.setScanStation(uuid.substring(uuid.length() - 12, uuid.length()));
		scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
		scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
		scan.setStay(uniqueItem.getStay());
		scan.setPrevStay(uniqueItem.getPrevStay());
		scan.setStatus(uniqueItem.getStatus());
		scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate());
		scan.setTransactionType(new TransactionType(transactionType));
		scan.setCustomerOwned(uniqueItem.isCustomerOwned());
		scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
		scan.setYear(ABSDateUtils.getYearNumber(scan.getScanTimestamp()));
		scan.setWeek(ABSDateUtils.getWeekNumber(scan.getScanTimestamp()));
		scan.setDayNo(ABSDateUtils.getABSDayOfWeek(scan.getScanTimestamp()));
		scan.setBatchnumber(matCarryUnitPrimaryIDCode);
		pdScan.create(scan);
	}

	/**
	 * Sets the first failing code or leaves it null. No container gives ERR_CONTAINER_002. A
	 * container owned by a business unit other than the session's, and not usable by other units,
	 * gives ERR_CONTAINER_003. A container whose active date is after today, or whose inactive
	 * date is today or earlier, gives ERR_CONTAINER_004.
	 */
	private void validateContainerIdCode(Container container, BPARouteControlContainerResponseDTO response) {
		if (container == null) {
			response.setErrorCode("ERR_CONTAINER_002");
		} else if ((container.getOwnerBusinessUnit() != null
				&& container.getOwnerBusinessUnit().getID() != ServerSessionMgr.getCurrentSession()
						.getCurrentBusinessUnit().getID())
				&& !container.isUsedByOtherBU()) {
			response.setErrorCode("ERR_CONTAINER_003");
		} else if (ABSDateUtils.compareSQLDates(container.getDateActive(), Date.valueOf(LocalDate.now())) > 0
				|| ABSDateUtils.compareSQLDates(container.getDateInactive(), Date.valueOf(LocalDate.now())) <= 0) {
			response.setErrorCode("ERR_CONTAINER_004");
		}
	}

	/**
	 * Binds a scanned container to a route control. It checks the code range (packageType 3), the
	 * container itself and its carry unit, claims the unit for this use, links it to the route
	 * control once, moves the container to stay 65 and writes a container scan.
	 */
	public BPARouteControlContainerResponseDTO scanRouteControlContainer(
			BPARouteControlContainerRequestDTO routeControlContainerRequestDTO) throws ServerArchipelException {
		BPARouteControlContainerResponseDTO response = new BPARouteControlContainerResponseDTO();
		if (!isInValidRangeContainer(routeControlContainerRequestDTO.getIdCode())) {
			response.setErrorCode("ERR_CONTAINER_001");
			return response;
		}

		Container container = pdContainer.getContainerByIDCodeForBPA(routeControlContainerRequestDTO.getIdCode());

		validateContainerIdCode(container, response);
		if (response.getErrorCode() != null) {
			return response;
		}
		long routeControlID = routeControlContainerRequestDTO.getRouteControlID();
		// Read before the checks, so that after them the link is created only when this route
		// control and container have none yet.
		RouteControlContainer routeControlContainer = pdRouteControlContainer.getRouteControlContainer(routeControlID,
				container.getID());

		MatCarryUnit matCarryUnit = pdMatCarryUnit.getMatCarryUnitBasedOnContainerID(container.getID());
		// Carry unit checks in order: missing (ERR_CONTAINER_005), already linked to another route
		// control (ERR_CONTAINER_006), USEDBYAPP other than 0 or 2 (ERR_CONTAINER_007), and
		// holding contents while USAGE is 2 (ERR_CONTAINER_008).
		if (matCarryUnit == null) {
			response.setErrorCode("ERR_CONTAINER_005");
		} else if (pdRouteControlContainer.existsRouteControlContainerForOtherRouteControl(container.getID(),
				routeControlID)) {
			response.setErrorCode("ERR_CONTAINER_006");
		} else if ((matCarryUnit.getUsedByApp() != 0) && (matCarryUnit.getUsedByApp() != 2)) {
			response.setErrorCode("ERR_CONTAINER_007");
		} else if (pdMatCarryUnitContents.existsContentsForMatCarryUnit(container.getID())
				&& (matCarryUnit.getUsage() == 2)) {
			response.setErrorCode("ERR_CONTAINER_008");
		} else if ((matCarryUnit.getUsedByApp() != 2) || (matCarryUnit.getUsage() != 1)) {
			pdMatCarryUnit.updateColumn("MATCARRYUNIT", "CONTAINER_ID", Long.valueOf(matCarryUnit.getID()),
					"USEDBYAPP", Integer.valueOf(2), Types.NUMERIC);
			pdMatCarryUnit.updateColumn("MATCARRYUNIT", "CONTAINER_ID", Long.valueOf(matCarryUnit.getID()), "USAGE",
					Integer.valueOf(1), Types.NUMERIC);
		}
		if (response.getErrorCode() != null) {
			return response;
		}
		// A repeated scan of a linked container does not create a second link with status 0, but
		// still moves the stay and adds a container scan.
		if (routeControlContainer == null) {
			routeControlContainer = new RouteControlContainer(routeControlID);
			routeControlContainer.setContainer(new Container(container.getID()));
			routeControlContainer.setStatus(0);
			pdRouteControlContainer.create(routeControlContainer);
		}
		updateContainerStay(container);
		createContainerScan(routeControlContainerRequestDTO.getRestMobileDeviceInfoDTO(), container);
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Writes stay number 65 with the current time to the container row, then mirrors it in memory
	 * with the old stay kept as previous. The in-memory stay ID comes from the cache with 2 as
	 * first argument.
	 */
	private void updateContainerStay(Container container) throws ServerArchipelException {
		long currentStayID = container.getStay().getID();
		long newStayID = appServerCache.getStayID(2, 65, Locale.getDefault());

		pdContainer.updateContainerStay(container.getID(), 65, Timestamp.valueOf(LocalDateTime.now()));
		container.setStay(new Stay(newStayID));
		container.setPrevStay(new Stay(currentStayID));
	}

	/**
	 * A throwaway session carrying only the device's business unit is handed to makeScan, together
	 * with the value 582. The business unit may be null when its code could not be resolved.
	 */
	private void createContainerScan(RestMobileDeviceInfoDTO restMobileDeviceInfoDTO, Container container)
			throws ServerArchipelException {
		BusinessUnit businessUnit = getBusinessUnit(restMobileDeviceInfoDTO.getBusinessUnitCode());
		UserSession session = new UserSession();
		session.setBusinessUnit(businessUnit);
		ContainerScan containerScan = container.makeScan(session, 582L);
		String uuid = restMobileDeviceInfoDTO.getUuid();
		containerScan.setScanStation(uuid.substring(uuid.length() - 12, uuid.length()));
		pdContainerScan.create(containerScan);
	}

	/**
	 * Marks a bulk packing line as short. In stop mode the packing note line first takes the
	 * packed quantity with the short flag set; in route mode, type 4 lines that
	 * shouldUpdateStockQuantities accepts first take stock. Then route and department move to in
	 * progress and the line is shorted in its table. Type 1 lines also get a hive log entry and
	 * lose their hive location.
	 */
	public BPAShortageResponseDTO shortProduct(BPAShortageRequestDTO shortageRequestDTO)
			throws ServerArchipelException, WebServicesException {
		Plant plant = getPlant(shortageRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		boolean isBPAPackByStop = systemSettingsAndModulesMgr.getIntSettingValue(plant, "BPAPACKBYSTOP") > 0;
		String ssBPASORTWITHINGROUP = systemSettingsAndModulesMgr.getStringSettingValue(plant,
				"BPASORTWITHINGROUP");

		if (isBPAPackByStop) {
			updatePackingNoteLineForPackByStop(shortageRequestDTO.getRouteControlBulkPackingID(),
					shortageRequestDTO.getType(), shortageRequestDTO.getQuantityPacked(), true);
		} else if (shouldUpdateStockQuantities(shortageRequestDTO.getType(),
				shortageRequestDTO.getRouteControlBulkPackingID(), plant)) {
			updateStockQuantityForType4(shortageRequestDTO.getRouteControlBulkPackingID(),
					shortageRequestDTO.getQuantityPacked());
		}

		BPAShortageResponseDTO response = new BPAShortageResponseDTO();
		pdRouteControlExtraInfo.updatePackingStatusInProgress(shortageRequestDTO.getRouteControlBulkPackingID());
		updatePlantDepartmentPackingStatusInProgress(shortageRequestDTO.getRouteControlBulkPackingID(),
				shortageRequestDTO.getPlantDepartmentID(), plant);
		if (!isBPAPackByStop) {
			HashMap<Long, Integer> routeControlBulkPackingList = pdRouteControlBulkPacking
					.getAllRouteControlBulkPackingIDsForType4(shortageRequestDTO.getRouteControlBulkPackingID());
			// In route mode, when BPASORTWITHINGROUP has 'B' as its fourth character and more than
			// one type 4 row shares this line, the short is spread over those rows by
			// shortProductType4B. The setting must then have at least four characters.
			if ((ssBPASORTWITHINGROUP.charAt(3) == 'B') && (routeControlBulkPackingList.size() > 1)) {
				pdRouteControlBulkPacking.shortProductType4B(shortageRequestDTO.getQuantityPacked(),
						routeControlBulkPackingList);
			} else {
				pdRouteControlBulkPacking.shortProduct(shortageRequestDTO);
			}
		} else {
			pdRouteControlBulkPackStop.shortProduct(shortageRequestDTO);
		}

		if (shortageRequestDTO.getType() == 1) {
			// Route control ID -1 makes createHiveLogEntry find the route through the bulk packing
			// line. With no unique item ID, the storing user also comes from the line.
			HiveLogParametersDTO hiveLogParametersDTO = new HiveLogParametersDTO();
			hiveLogParametersDTO.setRouteControlID(-1L);
			hiveLogParametersDTO.setRouteControlBulkPackingID(shortageRequestDTO.getRouteControlBulkPackingID());
			hiveLogParametersDTO.setPlantCode(shortageRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
			hiveLogParametersDTO.setType(4);
			createHiveLogEntry(hiveLogParametersDTO);

			removeActiveStockLocation(shortageRequestDTO, isBPAPackByStop);
		}
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Reads the line's hive location ID before clearing it on the line, because the ID is gone
	 * once the column is nulled. That ID is then used to unlink the items and to free the location
	 * from its route.
	 */
	private void removeActiveStockLocation(BPAShortageRequestDTO shortageRequestDTO, boolean isBPAPackByStop)
			throws ServerArchipelException {
		long activeStockLocationID;
		if (isBPAPackByStop) {
			activeStockLocationID = getIDByCode("ROUTECONTROLBULKPACKSTOP", "ROUTECONTROLBULKPACKSTOP_ID",
					"ACTIVESTOCKLOCATION_ID", Long.valueOf(shortageRequestDTO.getRouteControlBulkPackingID()));
			pdRouteControlBulkPackStop.updateColumn("ROUTECONTROLBULKPACKSTOP", "ROUTECONTROLBULKPACKSTOP_ID",
					Long.valueOf(shortageRequestDTO.getRouteControlBulkPackingID()), "ACTIVESTOCKLOCATION_ID", null,
					Types.NULL);
		} else {
			activeStockLocationID = getIDByCode("ROUTECONTROLBULKPACKING", "ROUTECONTROLBULKPACKING_ID",
					"ACTIVESTOCKLOCATION_ID", Long.valueOf(shortageRequestDTO.getRouteControlBulkPackingID()));
			pdRouteControlBulkPacking.updateColumn("ROUTECONTROLBULKPACKING", "ROUTECONTROLBULKPACKING_ID",
					Long.valueOf(shortageRequestDTO.getRouteControlBulkPackingID()), "ACTIVESTOCKLOCATION_ID", null,
					Types.NULL);
		}
		// Keyed by the location ID, not an item ID, so it clears the link on the item rows that
		// point at this location.
		pdUniqueItem.updateColumn("UNIQUEITEM", "ACTIVESTOCKLOCATION_ID", Long.valueOf(activeStockLocationID),
				"ACTIVESTOCKLOCATION_ID", null, Types.NULL);
		pdActiveStockLocation.updateColumn("ACTIVESTOCKLOCATION", "ACTIVESTOCKLOCATION_ID",
				Long.valueOf(activeStockLocationID), "OCCUPIEDBYROUTE_ID", null, Types.NULL);
	}

	/**
	 * Checks a scanned hive location in order: business unit known (ERR_LOGIN_017), code matches a
	 * configuration of type 2 for the unit (ERR_LOCATION_001), location exists in the unit
	 * (ERR_LOCATION_002), active (ERR_LOCATION_003), not reserved unless it is the suggested one
	 * (ERR_LOCATION_004), multiple storage not allowed (ERR_LOCATION_005) and empty
	 * (ERR_LOCATION_006).
	 */
	public BPAScanHiveLocationResponsetDTO scanActiveStockLocation(
			BPAScanHiveLocationRequestDTO scanHiveLocationRequestDTO) throws ServerArchipelException {
		BusinessUnit businessUnit = getBusinessUnit(
				scanHiveLocationRequestDTO.getRestMobileDeviceInfoDTO().getBusinessUnitCode());
		BPAScanHiveLocationResponsetDTO response = new BPAScanHiveLocationResponsetDTO();
		if (businessUnit == null) {
			response.setErrorCode("ERR_LOGIN_017");
		} else if (pdUniqueIdConfiguration.getMatchedConfigurationForIDCode(businessUnit.getID(), 2,
				scanHiveLocationRequestDTO.getScannedActiveStockLocationIdCode()) == null) {
			response.setErrorCode("ERR_LOCATION_001");
		} else {
			ActiveStockLocation activeStockLocation = pdActiveStockLocation
					.getActiveStockLocationByUniqueIDForCurrentBU(
							scanHiveLocationRequestDTO.getScannedActiveStockLocationIdCode(), businessUnit.getID());
			if (activeStockLocation == null) {
				response.setErrorCode("ERR_LOCATION_002");
			} else {
				// The location ID is returned as soon as the location is found, even when a later
				// check fails.
				response.setActiveStockLocationId(activeStockLocation.getID());
				if (!activeStockLocation.isActive()) {
					response.setErrorCode("ERR_LOCATION_003");

				} else if (pdActiveStockLocationReserve.existsReservationForSelectedStockLocation(activeStockLocation.getID())
						&& activeStockLocation.getID() != scanHiveLocationRequestDTO.getSuggestedStockLocationId()) {
					response.setErrorCode("ERR_LOCATION_004");

				} else if (activeStockLocation.isMultipleStorageAllowed()) {
					response.setErrorCode("ERR_LOCATION_005");
				} else if (pdUniqueItem
						.getUniqueItemLinkedToSelectedActiveStockLocation(activeStockLocation.getID()) != null) {
					response.setErrorCode("ERR_LOCATION_006");
				} else {
					// The device is recorded only when the location passes every check.
					getBean(LogAppPerMobileDeviceService.class).createOrUpdateRecordForAppPerMobileDevice(
							scanHiveLocationRequestDTO.getRestMobileDeviceInfoDTO());
					response.setErrorCode("OK");
				}
			}
		}
		return response;
	}

	/**
	 * Unlinks the mat at the given location and echoes the location ID with "OK".
	 */
	public BPAScanHiveLocationResponsetDTO unlinkMatFromStockLocation(
			BPAScanHiveLocationRequestDTO scanHiveLocationRequestDTO) throws ServerArchipelException {
		BPAScanHiveLocationResponsetDTO response = new BPAScanHiveLocationResponsetDTO();
		pdUniqueItem.unlinkUniqueItemFromActiveStockLocation(
				scanHiveLocationRequestDTO.getScannedActiveStockLocationId());
		response.setErrorCode("OK");
		response.setActiveStockLocationId(scanHiveLocationRequestDTO.getScannedActiveStockLocationId());
		return response;
	}

	/**
	 * Takes the short quantity off the stop's packing note lines and sets the stop line's packed
	 * count to its target minus the short. Example: target 6 with 2 short stores 4.
	 */
	public BPAShortPack2ResponseDTO shortProductForPack2(BPAShortPack2RequestDTO shortageRequestDTO)
			throws ServerArchipelException {
		BPAShortPack2ResponseDTO response = new BPAShortPack2ResponseDTO();
		RouteControlBulkPackStop rcbps = pdRouteControlBulkPackStop
				.getRouteControlBulkPackingStopByID(shortageRequestDTO.getRouteControlBulkPackingStopID());
		// Notes are walked from the highest note number down, so the short lands on the
		// highest-numbered notes first.
		List<PackingNote> pnList = pdPackingNote.getPackingNotesForStop(rcbps.getStop()).stream()
				.sorted((p1, p2) -> Long.compare(p2.getNoteNumber(), p1.getNoteNumber())).collect(Collectors.toList());
		int quantityToBeShortFromPn = shortageRequestDTO.getQuantityShort();
		for (PackingNote pn : pnList) {
			PackingNoteLine pnl = pdPackingNoteLine.getPackingNoteLineForBPA(pn.getID(),
					rcbps.getProductLink().getID(),
					rcbps.getSizeDefinitionLink().getID(),
					rcbps.getFinishingMethod().getID());
			// Lines that are missing or already fully delivered are skipped and keep their
			// amounts.
			if (pnl == null || pnl.getDeliveredAmount() >= pnl.getToBeDeliveredAmount()) {
				continue;
			}
			// A line whose target exceeds what is still to short keeps the target minus the short
			// and ends the loop. Otherwise it is zeroed and its target is deducted from what is
			// left. Example: short 5 over targets 3 and then 4 zeroes the first (2 left) and sets
			// the second to 2.
			if (pnl.getToBeDeliveredAmount() - quantityToBeShortFromPn > 0) {
				// With FILLDELIVEREDAMOUNT 3 the delivered amount follows the new target;
				// otherwise it keeps its current value.
				int deliveredAmount = systemSettingsAndModulesMgr.getIntSettingValue("FILLDELIVEREDAMOUNT") == 3
						? pnl.getToBeDeliveredAmount() - quantityToBeShortFromPn
						: pnl.getDeliveredAmount();
				pdPackingNoteLine.updatePackingNoteLineQuantitiesForBPA(pnl.getID(),
						pnl.getToBeDeliveredAmount() - quantityToBeShortFromPn, deliveredAmount);
				adjustPackingNoteLinePerDeliveryScheme(pnl, deliveredAmount);
				break;
			} else {
				quantityToBeShortFromPn = quantityToBeShortFromPn - pnl.getToBeDeliveredAmount();
				pdPackingNoteLine.updatePackingNoteLineQuantitiesForBPA(pnl.getID(), 0,0);
				adjustPackingNoteLinePerDeliveryScheme(pnl, 0);
			}
		}
		pdRouteControlBulkPackStop.updateColumn("ROUTECONTROLBULKPACKSTOP",
				"ROUTECONTROLBULKPACKSTOP_ID", Long.valueOf(rcbps.getID()), "QUANTITYPACKED",
				Integer.valueOf(rcbps.getQuantityToBePacked() - shortageRequestDTO.getQuantityShort()), Types.NUMERIC);

		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Fills a hive log. The route comes from the route control when its ID is positive, else from
	 * the bulk packing line. The storing user is the last user who marked the item as sorted when
	 * a unique item ID is given, else the one for the line. A shorted customer is set only for a
	 * line ID other than -1. Plant and today's date are added.
	 */
	private void createHiveLogEntry(HiveLogParametersDTO hiveLogParametersDTO) throws ServerArchipelException {
		HiveLog hiveLog = new HiveLog();

		if (hiveLogParametersDTO.getRouteControlID() > 0) {
			hiveLog.setRoute(
					new Route(pdRouteControl.getRouteIDForRouteControl(hiveLogParametersDTO.getRouteControlID())));
		} else {
			hiveLog.setRoute(new Route(pdRouteControl
					.getRouteIDForRouteControlBulkPackingID(hiveLogParametersDTO.getRouteControlBulkPackingID())));
		}
		hiveLog.setType(hiveLogParametersDTO.getType());
		if (hiveLogParametersDTO.getUniqueItemID() > 0) {
			hiveLog.setStoredByUser(new SysUserProfile(pdScan
					.getLastSystemUserIDThatMarkedAnUniqueItemAsSortedByUniqueID(hiveLogParametersDTO.getUniqueItemID())));
		} else {
			hiveLog.setStoredByUser(new SysUserProfile(pdScan
					.getLastSystemUserIDThatMarkedAnUniqueItemAsSortedByRouteControlBulkPackingID(hiveLogParametersDTO.getRouteControlBulkPackingID())));
		}
		if (hiveLogParametersDTO.getRouteControlBulkPackingID() != -1L) {
			hiveLog.setShortedCustomer(new Customer(pdCustomer.getCustomerIDForRouteControlBulkPackingID(
					hiveLogParametersDTO.getRouteControlBulkPackingID())));
		}
		hiveLog.setPlant(pdPlant.getPlantByCode(hiveLogParametersDTO.getPlantCode()));
		hiveLog.setLoggedDate(Date.valueOf(LocalDate.now()));
		pdHiveLog.create(hiveLog);
	}

	/**
	 * Finds the mat for a logo mat line. An empty code reads the mat from the line, two-step
	 * packing looks the code up in the plant for the line, and otherwise each business unit of the
	 * plant is tried. A mat not found gives ERR_SCAN_011. A location check on a mat without a hive
	 * location gives ERR_SCAN_010. Otherwise the scan is processed and packing status moves to in
	 * progress.
	 */
	public BPAScanCustomerLogoMatResponseDTO updateCustomerLogoMatRecords(
			BPAScanCustomerLogoMatRequestDTO bpaScanCustomerLogoMatRequestDTO)
			throws ServerArchipelException, WebServicesException {
		BPAScanCustomerLogoMatResponseDTO response = new BPAScanCustomerLogoMatResponseDTO();
		Plant plant = getPlant(bpaScanCustomerLogoMatRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		UniqueItem uniqueItemPool;
		if (bpaScanCustomerLogoMatRequestDTO.getIdCode().isEmpty()) { // looks for it in the RouteControlBulkPacking
																			// table
			uniqueItemPool = pdUniqueItemProcessor
					.getUniqueItemForRouteControlBulkPacking(bpaScanCustomerLogoMatRequestDTO.getBulkPackingLineID());
		} else if (systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "BPASHOW2STEPPACK")) {
			uniqueItemPool = getUniqueItemFromBusinessUnit(bpaScanCustomerLogoMatRequestDTO.getIdCode(),
					bpaScanCustomerLogoMatRequestDTO.getBulkPackingLineID(), plant);
		} else {
			uniqueItemPool = getUniqueItemFromBusinessUnitsOfPlant(bpaScanCustomerLogoMatRequestDTO);
		}
		if (uniqueItemPool == null) {
			response.setErrorCode("ERR_SCAN_011");
			return response;

		}
		// Loaded outside the try, so a failure here propagates instead of becoming ERR_SCAN_009.
		pdUniqueItem.loadInfo(uniqueItemPool);
		try {
			if (bpaScanCustomerLogoMatRequestDTO.isLocationCheck() && uniqueItemPool.getActiveStockLocation() == null) {
				response.setErrorCode("ERR_SCAN_010");
			} else {
				processUniqueItemScan(bpaScanCustomerLogoMatRequestDTO, uniqueItemPool);
				pdRouteControlExtraInfo
						.updatePackingStatusInProgress(bpaScanCustomerLogoMatRequestDTO.getBulkPackingLineID());
				updatePlantDepartmentPackingStatusInProgress(bpaScanCustomerLogoMatRequestDTO.getBulkPackingLineID(),
						bpaScanCustomerLogoMatRequestDTO.getPlantDepartmentID(), plant);
				response.setErrorCode("OK");
			}
		} catch (Exception e) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			response.setErrorCode("ERR_SCAN_009");
		}
		return response;
	}

	/**
	 * Tries the plant's business units in list order and returns the first item with a positive
	 * ID. A ServerArchipelException for one unit is taken as not found there, and the next unit is
	 * tried. No match gives null.
	 */
	private UniqueItem getUniqueItemFromBusinessUnitsOfPlant(
			BPAScanCustomerLogoMatRequestDTO bpaScanCustomerLogoMatRequestDTO)
			throws WebServicesException, ServerArchipelException {
		UniqueItem uniqueItemPool = null;
		Plant plant = getPlant(bpaScanCustomerLogoMatRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		List<BusinessUnit> businessUnitList = pdBusinessUnit.getCollectionPerSystemUserAndPlant(plant.getID());
		for (BusinessUnit bu : businessUnitList) {
			try {
				uniqueItemPool = new UniqueItemPool(pdUniqueItem.getUniqueItemByIDCode(bu.getID(),
						bpaScanCustomerLogoMatRequestDTO.getIdCode()));
				if (uniqueItemPool.getID() > 0) {
					return uniqueItemPool;
				}
			} catch (ServerArchipelException e) {
				// do nothing - it means the code is not found in this BU
			}
		}
		return null;
	}

	/**
	 * Looks the code up in the plant, filtered by the line ID. The result is returned as it is,
	 * null when nothing matches.
	 */
	private UniqueItem getUniqueItemFromBusinessUnit(String idCode, long bulkPackingLineID, Plant plant)
			throws ServerArchipelException {
		UniqueItem uniqueItemPool = null;
		uniqueItemPool = pdUniqueItem.getUniqueItemByCodeForPlant(idCode, plant.getID(), bulkPackingLineID);
		if (uniqueItemPool != null) {
			return uniqueItemPool;
		}
		return null;
	}

	/**
	 * Runs the logo mat out-scan. It loads the fixed info, resets the item's planned out route and
	 * date, frees its hive location from the route, marks the line packed and puts the device on
	 * the session as workstation. It then initializes ScanProcedures with the session's plant
	 * process and posts the out scan on the line's packing note.
	 */
	private void processUniqueItemScan(BPAScanCustomerLogoMatRequestDTO bpaScanCustomerLogoMatRequestDTO,
			UniqueItem uniqueItemPool) throws ServerArchipelException, ScanException {
		uniqueItemPool.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItemPool.getID()));
		pdUniqueItemFixedInfo.load(uniqueItemPool.getUniqueItemFixedInfo());
		updateUniqueItemRouteCustomerLogoMat(uniqueItemPool);
		if (uniqueItemPool.getActiveStockLocation() != null) {
			updateActiveStockLocationCustomerLogoMat(uniqueItemPool);
		}
		updateRouteControlBulkPacking(bpaScanCustomerLogoMatRequestDTO.getBulkPackingLineID());
		setDummyWorkstationOnSession(bpaScanCustomerLogoMatRequestDTO.getRestMobileDeviceInfoDTO());
		PackingNoteLine packingNoteLine = pdPackingNoteLine
				.getPackingNoteLineForCustomerLogoMatScan(bpaScanCustomerLogoMatRequestDTO.getBulkPackingLineID());
		ScanProcedures scanProcedures = getBean(ScanProcedures.class);
		// The plant process is read from SessionCache under ScanMgr's key, so it must be set on
		// the session before this runs.
		scanProcedures.initialize((PlantProcess) SessionCache.getSessionVariable(ScanMgr.class, "plantProcess"));
		scanProcedures.addUI(uniqueItemPool);
		// The out scan updates the packing note line only when two-step packing is off.
		boolean updatePackingNoteLine = !systemSettingsAndModulesMgr.getBooleanSettingValue("BPASHOW2STEPPACK");
		scanProcedures.processOutScanOnDeliveryNote(uniqueItemPool.getID(), new ArrayList(), true,
				uniqueItemPool.getCustomer().getID(), packingNoteLine, false,
				bpaScanCustomerLogoMatRequestDTO.getScanType(), updatePackingNoteLine, null, null, null, null,
				packingNoteLine.getPackingNote().getID(), true, false);

		// In stop mode the packing note line also gets the logo mat update after the out scan.
		if (systemSettingsAndModulesMgr.getIntSettingValue("BPAPACKBYSTOP") != 0) {
			pdPackingNoteLine.updateCustomerLogoMatPNLRecord(packingNoteLine.getID());
		}
	}

	/**
	 * The workstation code is the last 12 characters of the device uuid; the uuid must be at least
	 * that long.
	 */
	private void setDummyWorkstationOnSession(RestMobileDeviceInfoDTO restMobileDeviceInfoDTO) {
		Workstation dummy = new Workstation();
		String uuid = restMobileDeviceInfoDTO.getUuid();
		dummy.setCode(uuid.substring(uuid.length() - 12, uuid.length()));
		ServerSessionMgr.getCurrentSession().setWorkstation(dummy);
	}

	/**
	 * Writes 1 to QUANTITYPACKED of the line in the table BPAPACKBYSTOP selects. In route mode,
	 * swapSequences also runs for the line.
	 */
	private void updateRouteControlBulkPacking(long routeControlBulkPackingID) throws ServerArchipelException {
		if (0 == systemSettingsAndModulesMgr.getIntSettingValue("BPAPACKBYSTOP")) {
			pdRouteControlBulkPacking.updateColumn("ROUTECONTROLBULKPACKING", "QUANTITYPACKED",
					routeControlBulkPackingID, Integer.valueOf(1));
			pdRouteControlBulkPacking.swapSequences(routeControlBulkPackingID);
		} else {
			pdRouteControlBulkPackStop.updateColumn("ROUTECONTROLBULKPACKSTOP", "QUANTITYPACKED",
					routeControlBulkPackingID, Integer.valueOf(1));
		}
	}

	/**
	 * Clears OCCUPIEDBYROUTE_ID of the item's hive location, so the location no longer holds a
	 * route.
	 */
	private void updateActiveStockLocationCustomerLogoMat(UniqueItem uniqueItemPool)
			throws ServerArchipelException {
		pdActiveStockLocation.updateColumn("ACTIVESTOCKLOCATION", "OCCUPIEDBYROUTE_ID",
				uniqueItemPool.getActiveStockLocation().getID(), null, Types.NUMERIC);
	}

	private void updateUniqueItemRouteCustomerLogoMat(UniqueItem uniqueItemPool)
			throws ServerArchipelException {
		pdUniqueItemRoute.updatePlannedOutRouteAndDate(uniqueItemPool);
	}

	/**
	 * Stores a mat in the hive location the app chose, with stay 34. For two-step type 2 or 3
	 * mats, only the item, a scan record without route and the container link change. Otherwise it
	 * also sets the location's route, drops the reservation, saves the item's route, writes the
	 * scan, unlinks the container in two-step mode and logs a hive entry.
	 */
	public BPAStoreMatResponseDTO storeMat(BPAStoreMatRequestDTO storeMatRequestDTO)
			throws ServerArchipelException, WebServicesException {
		BPAStoreMatResponseDTO response = new BPAStoreMatResponseDTO();
		Plant plant = getPlant(storeMatRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		Timestamp currentTs = Timestamp.valueOf(LocalDateTime.now());
		Date currentDate = Date.valueOf(LocalDate.now());
		Stay stay = new Stay(appServerCache.getStayID(1, 34, Locale.getDefault()));
		UniqueItemPool uip = new UniqueItemPool(storeMatRequestDTO.getUniqueItemId());
		pdUniqueItem.loadInfo(uip);
		// uip, loaded by ID, is the copy that gets updated and stored. dummyUip, loaded by code
		// through scanMat's lookup with true as second argument, feeds the type check, the route
		// lookup and the scan record.
		UniqueItemPool dummyUip = pdUniqueItem.getUniqueItemForScanMatStorage(uip.getPrimaryID(), true);
		if (systemSettingsAndModulesMgr.getBooleanSettingValue("BPASHOW2STEPPACK")
				&& isMatType2Or3(dummyUip)) {
			updateUniqueItem(storeMatRequestDTO, uip, currentTs, stay);
			createScanRecord(storeMatRequestDTO, dummyUip, currentTs, currentDate, null, stay);
			unlinkMatFromContainer(uip.getID());
		} else {
			if (uip.getActiveStockLocation() != null) {
				pdActiveStockLocation.loadInfo(uip.getActiveStockLocation());
			}
			UniqueItemRoute uir = getUniqueItemRoute(dummyUip, currentDate, plant);

			// Falls back to the customer's route when no planned out route is found; the route may
			// stay null when neither exists.
			if (uir.getPlannedOutRoute() == null) {
				Route customerRoute = pdRouteStop.getCustomerRoute(dummyUip.getPlpc().getCustomer().getID());
				if (customerRoute != null) {
					uir.setPlannedOutRoute(customerRoute);
				}
			}

			// A mat moving to a different location passes the route occupying its old location on
			// to the new one, if there is one. With no old location, or the same one, the new
			// location takes the planned out route.
			if ((uip.getActiveStockLocation() != null)
					&& (uip.getActiveStockLocation().getID() != storeMatRequestDTO.getActiveStockLocationId())) {
				if (uip.getActiveStockLocation().getOccupiedByRoute() != null) {
					updateStockLocationRoute(storeMatRequestDTO,
							uip.getActiveStockLocation().getOccupiedByRoute().getID());
				}
			} else {
				updateStockLocationRoute(storeMatRequestDTO, uir.getPlannedOutRoute().getID());
			}
			updateUniqueItem(storeMatRequestDTO, uip, currentTs, stay);
			// Unless BPASTOREOPTIONS is 1, the reservation is dropped: for the suggested location
			// when one was sent, else for the location stored into.
			if (systemSettingsAndModulesMgr.getIntSettingValue("BPASTOREOPTIONS") != 1) {
				if (storeMatRequestDTO.getSuggestedStockLocationId() > 0) {
					removeReservedStockLocation(storeMatRequestDTO.getSuggestedStockLocationId());
				} else {
					removeReservedStockLocation(storeMatRequestDTO.getActiveStockLocationId());
				}
			}
			// The item route row is keyed by the item's ID, so uir takes it before being created
			// or stored.
			uir.setID(uip.getID());
			createUniqueItemRoute(uir);
			createScanRecord(storeMatRequestDTO, dummyUip, currentTs, currentDate, uir, stay);

			if (systemSettingsAndModulesMgr.getBooleanSettingValue("BPASHOW2STEPPACK")) {
				unlinkMatFromContainer(uip.getID());
			}

			// Type 3 entry with the route control from scanMat and the item's ID, so the storing
			// user comes from the item. Line ID -1 leaves the shorted customer empty.
			HiveLogParametersDTO hiveLogParametersDTO = new HiveLogParametersDTO();
			hiveLogParametersDTO.setRouteControlID(storeMatRequestDTO.getCurrentRouteControlID());
			hiveLogParametersDTO.setRouteControlBulkPackingID(-1L);
			hiveLogParametersDTO.setPlantCode(storeMatRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
			hiveLogParametersDTO.setType(3);
			hiveLogParametersDTO.setUniqueItemID(storeMatRequestDTO.getUniqueItemId());
			createHiveLogEntry(hiveLogParametersDTO);
		}
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Removes the mat from its container, when it has one, and passes 0 and 0 to
	 * changeUsageAndUsedByAppWhenEmpty for that container.
	 */
	private void unlinkMatFromContainer(long uniqueItemID) throws ServerArchipelException {
		Container container = pdMatCarryUnitContents.getMatCarryUnitForUniqueItemID(uniqueItemID);
		if (container != null) {
			pdMatCarryUnitContents.removeMatFromMatCarryUnit(container.getID(), uniqueItemID);
			pdMatCarryUnit.changeUsageAndUsedByAppWhenEmpty(container.getID(), 0, 0);
		}
	}

	/**
	 * Marks a line fully packed. Its quantity and stock steps mirror shortProduct, with the short
	 * flag false for the stop-mode update. Then route and department move to in progress and the
	 * line is fully packed in the table BPAPACKBYSTOP selects.
	 */
	public BPAFullyPackProductResponseDTO fullyPackProduct(
			BPAFullyPackProductRequestDTO bpaFullyPackProductRequestDTO)
			throws ServerArchipelException, WebServicesException {
		BPAFullyPackProductResponseDTO response = new BPAFullyPackProductResponseDTO();
		Plant plant = getPlant(bpaFullyPackProductRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());

		if (systemSettingsAndModulesMgr.getIntSettingValue(plant, "BPAPACKBYSTOP") > 0) {
			updatePackingNoteLineForPackByStop(bpaFullyPackProductRequestDTO.getRouteControlBulkPackingID(),
					bpaFullyPackProductRequestDTO.getType(), bpaFullyPackProductRequestDTO.getQuantityPacked(), false);
		} else if (shouldUpdateStockQuantities(bpaFullyPackProductRequestDTO.getType(),
				bpaFullyPackProductRequestDTO.getRouteControlBulkPackingID(), plant)) {
			updateStockQuantityForType4(bpaFullyPackProductRequestDTO.getRouteControlBulkPackingID(),
					bpaFullyPackProductRequestDTO.getQuantityPacked());
		}

		pdRouteControlExtraInfo.updatePackingStatusInProgress(bpaFullyPackProductRequestDTO.getRouteControlBulkPackingID());
		updatePlantDepartmentPackingStatusInProgress(bpaFullyPackProductRequestDTO.getRouteControlBulkPackingID(),
				bpaFullyPackProductRequestDTO.getPlantDepartmentID(), plant);
		if (0 == systemSettingsAndModulesMgr.getIntSettingValue("BPAPACKBYSTOP")) {
			pdRouteControlBulkPacking.fullyPackProduct(bpaFullyPackProductRequestDTO.getRouteControlBulkPackingID());
		} else {
			pdRouteControlBulkPackStop.fullyPackProduct(bpaFullyPackProductRequestDTO.getRouteControlBulkPackingID());
		}

		response.setErrorCode("OK");
		return response;
	}

	/**
	 * True only for line type 4 when the plant has the UNF custom module and the line's product
	 * has type of merchandise 1; any other case leaves stock alone.
	 */
	private boolean shouldUpdateStockQuantities(int lineType, long routeControlBulkPackingID, Plant plant)
			throws ServerArchipelException {
		if ((lineType == 4)
				&& (systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.UNFCUSTOM))) {
			return pdRouteControlBulkPacking.getProductTypeOfMerchandise(routeControlBulkPackingID) == 1;
		}
		return false;
	}

	/**
	 * Takes stock from the line's passive stock location for the packed quantity beyond what the
	 * line already recorded, capped by the stock counted there. Example: 8 packed over 5 recorded
	 * with 2 on stock takes 2; with 10 on stock it takes 3. Nothing happens without a passive
	 * location, without a reservation per grade for product and size, or when the difference is
	 * not positive.
	 */
	public void updateStockQuantityForType4(long routeControlBulkPackingID, int packedQuantity)
			throws ServerArchipelException {
		PackingNoteLine pnl = pdPackingNoteLine.getPackingNoteLineForCustomerOneTimeProduct(routeControlBulkPackingID);
		RouteControlBulkPacking rcbp = new RouteControlBulkPacking(routeControlBulkPackingID);
		pdRouteControlBulkPacking.loadInfo(rcbp);
		if (rcbp.getPassiveStockLocation() != null) {
			StockRoomLocation stockRoomLocation = new StockRoomLocation(rcbp.getPassiveStockLocation().getID());
			pdStockRoomLocation.loadInfo(stockRoomLocation);

			// Stock is counted from the location's actual stock rather than a stored count, and
			// that count sets the cap below.
			long actualItemsOnStock = pdStockRoom.getActualStockPerStandardLocation(stockRoomLocation.getID(), -1L,
					false, -1L);
			stockRoomLocation.setNoOfItemsStocked(actualItemsOnStock);

			StockReservationPerGrade srpg = stockRoomService.findStockReservationPerGrade(
					stockRoomLocation.getStockRoom().getID(), rcbp.getProduct().getID(),
					rcbp.getSizeDefinition().getID(), -1L, false);

			if (srpg != null) {
				int qtyToPick = packedQuantity - rcbp.getQuantityPacked();
				StockRoomLocation srl = stockRoomLocation;

				int qtyOnStock = (int) srl.getNoOfItemsStocked();
				int qtyToReduce = 0;
				if (qtyToPick > 0) {
					if (qtyOnStock > qtyToPick) {
						pdStockQuantity.decreaseQtyUniqueOrNotUnique(srpg.getID(), srl.getID(), qtyToPick, false);
						qtyToReduce = qtyToPick;
					} else {
						pdStockQuantity.decreaseQtyUniqueOrNotUnique(srpg.getID(), srl.getID(), qtyOnStock, false);
						qtyToReduce = qtyOnStock;
					}

					// The transaction records the negative quantity with the delivery note reason
					// code. It is then updated with the line ID and linked to the packing note
					// line. With no stock on hand the recorded quantity is 0.
					long time = System.currentTimeMillis();
					ReasonCode reasonCodeForDN = pdReasonCode.getReasonCodeForDeliveryNote();
					long soldFromStockID = 50L;
					StockTransaction stockTransaction = new StockTransaction(srpg.getID(), new Date(time),
							reasonCodeForDN.getID(), soldFromStockID, false, new Timestamp(time),
							srl.getID(), -1L, -qtyToReduce);
					long stockTransID = pdStockTransaction.create(stockTransaction);
					pdStockTransaction.updateStockTransaction(stockTransID, -999L, srpg.getID(),
							routeControlBulkPackingID, 13);
					stockRoomService.createPackingNoteStockTrans(stockTransID, pnl, -qtyToReduce);
				}
			}
		}
	}

	/**
	 * Does nothing unless BPAPACKBYDEPARTMENT is positive and the request has a positive
	 * department ID. It tells the department update whether packing is by stop.
	 */
	private void updatePlantDepartmentPackingStatusInProgress(long routeControlBulkPackID,
			long requestPlantDepartmentID, Plant plant) throws ServerArchipelException {
		long plantDepartmentID = systemSettingsAndModulesMgr.getIntSettingValue(plant,
				"BPAPACKBYDEPARTMENT") > 0 ? requestPlantDepartmentID : -1;

		if (plantDepartmentID > 0) {
			pdRouteControlBPPackDept.updatePackingStatusInProgress(routeControlBulkPackID, plantDepartmentID,
					systemSettingsAndModulesMgr.getIntSettingValue(plant, "BPAPACKBYSTOP") > 0);
		}
	}

	/**
	 * For the stop line's packing note line, if any: type 1 lines get the logo mat update. Other
	 * lines keep their target and take the packed quantity as delivered, floored at 0, so -2
	 * becomes 0. Type 4 lines also go to the facility services processor with the unfloored
	 * quantity and the short flag.
	 */
	private void updatePackingNoteLineForPackByStop(long routeControlBulkPackStopID, int lineType, int quantityPacked,
			boolean shorted) throws ServerArchipelException {
		PackingNoteLine pnl = pdPackingNoteLine.getPackingNoteLineForBPAStop(routeControlBulkPackStopID);
		if (pnl != null) {
			if (lineType == 1) {
				pdPackingNoteLine.updateCustomerLogoMatPNLRecord(pnl.getID());
			} else { // not for Logo Mat
				pdPackingNoteLine.updatePackingNoteLineQuantitiesForBPA(pnl.getID(), pnl.getToBeDeliveredAmount(),
						Math.max(0, quantityPacked));
				if (lineType == 4) {
					facilityServicesProcessor.processForBPA(pnl, routeControlBulkPackStopID, quantityPacked, shorted);
				}
			}
		}
	}

	/**
	 * Builds the storage scan with transaction type 7 and the new stay. The route is uir's last in
	 * route, null on the two-step path. Issue date is the last issue date, where
	 * createScanRecordForScanMat uses the first. Year comes from getYearNumberOfWeek of today's
	 * date.
	 */
	private void createScanRecord(BPAStoreMatRequestDTO storeMatRequestDTO, UniqueItemPool uip, Timestamp currentTs,
			Date currentDate, UniqueItemRoute uir, Stay stay) throws ServerArchipelException {
		Scan scan = new Scan();
		scan.setBusinessUnit(uip.getBusinessUnit());
		scan.setPrimaryID(uip.getPrimaryID());
		scan.setUniqueItemLink(new UniqueItemLink(uip.getID()));
		scan.setSecondaryID(uip.getSecondaryID());
		scan.setCustomerLink(uip.getRelatedCustomer() != null ? new CustomerLink(uip.getRelatedCustomer().getID()) : null);
		scan.setProductLink(new ProductLink(uip.getProduct().getID()));
		scan.setSizeDefinitionLink(new SizeDefinitionLink(uip.getSizeDefinition().getID()));
		scan.setStay(stay);
		scan.setPrevStay(uip.getPrevStay());
		String uuid = storeMatRequestDTO.getRestMobileDeviceInfoDTO().getUuid();
		scan.setScanStation(uuid.substring(uuid.length() - 12, uuid.length()));
		scan.setStatus(uip.getStatus());
		scan.setIssueDate(uip.getUniqueItemFixedInfo().getLastIssueDate());
		scan.setTransactionType(new TransactionType(7L));
		scan.setRoute(uir != null ? uir.getLastInRoute() : null);
		scan.setCustomerOwned(uip.isCustomerOwned());
		scan.setQualityGrade(uip.getUniqueItemFixedInfo().getQualityGrade());
		scan.setYear(ABSDateUtils.getYearNumberOfWeek(currentDate));
		scan.setWeek(ABSDateUtils.getWeekNumber(currentDate));
		scan.setDayNo(ABSDateUtils.getABSDayOfWeek(currentDate));
		ActiveStockLocation activeStockLocation = pdActiveStockLocation
				.getSectionAndLocation(storeMatRequestDTO.getActiveStockLocationId());
		if (activeStockLocation != null) {
			// The batch number is section and location joined with no separator, for example "A"
			// and "12" give "A12". It is left unset when the location is not found.
			scan.setBatchnumber(activeStockLocation.getSection() + activeStockLocation.getLocation());
		}
		scan.setScanTimestamp(currentTs);
		pdScan.create(scan);
	}

	/**
	 * Stores the route row when the item already has one and creates it otherwise.
	 */
	private void createUniqueItemRoute(UniqueItemRoute uir) throws ServerArchipelException {
		if (pdUniqueItemRoute.existsUniqueItemRouteForUI(uir.getID())) {
			pdUniqueItemRoute.store(uir);
		} else {
			pdUniqueItemRoute.create(uir);
		}
	}

	/**
	 * Sets the chosen location's occupying route to the given route ID.
	 */
	private void updateStockLocationRoute(BPAStoreMatRequestDTO storeMatRequestDTO, long lastInRouteID)
			throws ServerArchipelException {
		pdActiveStockLocation.updateColumn("ACTIVESTOCKLOCATION", "OCCUPIEDBYROUTE_ID",
				storeMatRequestDTO.getActiveStockLocationId(), Long.valueOf(lastInRouteID));
	}

	private void removeReservedStockLocation(long activeStockLocationId) throws ServerArchipelException {
		pdActiveStockLocationReserve.remove(activeStockLocationId);
	}

	/**
	 * Moves the item into the chosen location and stay, keeping the old stay as previous and
	 * stamping both dates. A current distribution point becomes the last distribution point link
	 * and is then cleared. The item is then saved.
	 */
	private void updateUniqueItem(BPAStoreMatRequestDTO storeMatRequestDTO, UniqueItemPool uip, Timestamp currentTs,
			Stay stay) throws ServerArchipelException {
		uip.setActiveStockLocation(new ActiveStockLocation(storeMatRequestDTO.getActiveStockLocationId()));
		uip.setLastScanDate(currentTs);
		uip.setPrevStay(uip.getStay());
		uip.setStay(stay);
		uip.setStayChangeDate(currentTs);
		if (uip.getDistributionPoint() != null) {
			uip.setLastDistributionPointLink(new DistributionPointLink(uip.getDistributionPoint().getID()));
			uip.setDistributionPoint(null);
		}
		pdUniqueItem.storeInfo(uip);
	}

	/**
	 * Lists the products that may be returned to a scanned stock room location, after checking:
	 * reason code configured (ERR_RETURN_001), exactly one location found (ERR_RETURN_002 for
	 * none, ERR_RETURN_007 for several), location type 4 (ERR_RETURN_003), not make-empty
	 * (ERR_RETURN_004), not customer related or owned (ERR_RETURN_006) and at least one product
	 * (ERR_RETURN_005).
	 */
	public BPAReturnItemsResponseDTO getProductsForStockRoomLocation(
			BPAReturnItemsRequestDTO returnMatRequestDTO) throws ServerArchipelException, WebServicesException {
		BPAReturnItemsResponseDTO response = new BPAReturnItemsResponseDTO();
		ReasonCode reasonCode = getReasonCode(returnMatRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		if (reasonCode == null) {
			response.setErrorCode("ERR_RETURN_001");
			return response;
		}
		List<StockRoomLocation> stockRoomLocationList;
		// With the UNF custom module the location is looked up by plant code; otherwise by
		// business unit code.
		if (systemSettingsAndModulesMgr.hasModuleForPlant(
				returnMatRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode(), ABSModules.UNFCUSTOM)) {
			stockRoomLocationList = pdStockRoomLocation.checkStockRoomLocationUniqueID(
					returnMatRequestDTO.getIdCode(), returnMatRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		} else {
			stockRoomLocationList = pdStockRoomLocation.checkStockRoomLocationUniqueIDForBusinessUnitCode(
					returnMatRequestDTO.getIdCode(),
					returnMatRequestDTO.getRestMobileDeviceInfoDTO().getBusinessUnitCode());
		}
		boolean isCustomerRelatedOrCustomerOwned = false;
		List<BPAReturnProductDTO> returnProductList = null;
		StockRoomLocation stockRoomLocation = null;
		// Only a single match is used. With zero or several, stockRoomLocation stays null and no
		// product lookup runs.
		if (stockRoomLocationList.size() == 1) {
			stockRoomLocation = stockRoomLocationList.get(0);
		}
		if (stockRoomLocation != null) {
			if (systemSettingsAndModulesMgr.hasModuleForPlant(
					returnMatRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode(), ABSModules.UNFCUSTOM)) {
				isCustomerRelatedOrCustomerOwned = pdStandardLocationPerProduct.isCustomerRelatedOrCustomerOwned(
						returnMatRequestDTO.getIdCode(),
						returnMatRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
				returnProductList = pdProduct.getProductsForReturn(returnMatRequestDTO.getIdCode(),
						returnMatRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
			} else {
				isCustomerRelatedOrCustomerOwned = pdStandardLocationPerProduct.isCustomerRelatedOrCustomerOwnedForBUCode(
						returnMatRequestDTO.getIdCode(),
						returnMatRequestDTO.getRestMobileDeviceInfoDTO().getBusinessUnitCode());
				returnProductList = pdProduct.getProductsForReturn(returnMatRequestDTO.getIdCode(),
						returnMatRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode(),
						returnMatRequestDTO.getRestMobileDeviceInfoDTO().getBusinessUnitCode());
			}
		}
		if (stockRoomLocation == null) {
			response.setErrorCode("ERR_RETURN_002");
			if (stockRoomLocationList.size() > 1) {
				response.setErrorCode("ERR_RETURN_007");
			}
		} else if (stockRoomLocation.getLocationType().getID() != 4L) {
			response.setErrorCode("ERR_RETURN_003");
		} else if (stockRoomLocation.isMakeEmpty()) {
			response.setErrorCode("ERR_RETURN_004");
		} else if (isCustomerRelatedOrCustomerOwned) {
			response.setErrorCode("ERR_RETURN_006");
		} else if (returnProductList.isEmpty()) {
			response.setErrorCode("ERR_RETURN_005");
		} else {
			// The location label is row code, a dash and location code, such as "R1-05".
			response.setLocation(stockRoomLocation.getRowCode() + "-" + stockRoomLocation.getLocationCode());
			response.setReturnProducts(returnProductList);
			response.setStockRoomLocationId(stockRoomLocation.getID());
			response.setStockRoomId(stockRoomLocation.getStockRoom().getID());
			response.setErrorCode("OK");
		}
		return response;
	}

	/**
	 * With a department filter, only that department is completed, and the route follows once all
	 * departments are done. Otherwise the route is completed directly and, unless completed short,
	 * BULKPUTUPROUTECOMPLETED is set to "Y".
	 */
	public BPACompletePackingResponseDTO completePacking(BPACompletePackingRequestDTO bpaCompletePackingRequest)
			throws ServerArchipelException, WebServicesException {
		BPACompletePackingResponseDTO reponse = new BPACompletePackingResponseDTO();
		Plant plant = getPlant(bpaCompletePackingRequest.getRestMobileDeviceInfoDTO().getPlantCode());

		long plantDepartmentID = systemSettingsAndModulesMgr.getIntSettingValue(plant,
				"BPAPACKBYDEPARTMENT") > 0 ? bpaCompletePackingRequest.getPlantDepartmentID() : -1;
		if (plantDepartmentID > 0) {
			completePackingForPlantDepartment(bpaCompletePackingRequest.getRouteControlID(), plantDepartmentID,
					bpaCompletePackingRequest.isCompletedShort());
		} else {
			pdRouteControlExtraInfo.completePacking(bpaCompletePackingRequest.getRouteControlID(),
					bpaCompletePackingRequest.isCompletedShort());
			if (!bpaCompletePackingRequest.isCompletedShort()) {
				pdRouteControl.updateColumn("ROUTECONTROL", "BULKPUTUPROUTECOMPLETED",
						bpaCompletePackingRequest.getRouteControlID(), "Y");
			}
		}
		reponse.setErrorCode("OK");
		return reponse;
	}

	/**
	 * The route is completed only when the combined department status is 3 or more. Status 4 is
	 * passed on as completed short. Status 3 completes the route and also sets
	 * BULKPUTUPROUTECOMPLETED to "Y". Below 3 the route stays open.
	 */
	private void completePackingForPlantDepartment(long routeControlID, long plantDepartmentID, boolean completedShort)
			throws ServerArchipelException {
		pdRouteControlBPPackDept.completePacking(routeControlID, plantDepartmentID, completedShort);
		int packStatus = pdRouteControlBPPackDept.getAllPlantDepartmentsPackStatus(routeControlID);
		if (packStatus >= 3) {
			pdRouteControlExtraInfo.completePacking(routeControlID, (packStatus == 4));
			if (packStatus == 3) {
				pdRouteControl.updateColumn("ROUTECONTROL", "BULKPUTUPROUTECOMPLETED", routeControlID, "Y");
			}
		}
	}

	/**
	 * Puts a returned, non-unique quantity back into stock at the given location under the grade
	 * from getQualityGradeForHighPriority. A positive stock transaction with the configured return
	 * reason code is then recorded. The stock definition, the reservation per grade and the reason
	 * code must all exist; none is checked here.
	 */
	public BPAReturnQtyProductResponseDTO returnQtyProduct(
			BPAReturnQtyProductRequestDTO returnQtyProductRequestDTO) throws ServerArchipelException, WebServicesException {
		BPAReturnQtyProductResponseDTO response = new BPAReturnQtyProductResponseDTO();
		long stockRoomLocationId = returnQtyProductRequestDTO.getStockLocationId();
		long qualityGradeID = pdQualityGrade.getQualityGradeForHighPriority(true, false).getID();
		StockDefinitionPerItem stockDefinitionPerItem = (StockDefinitionPerItem) pdStockDefinitionPerItem
				.getStockDefinitionPerItem(returnQtyProductRequestDTO.getStockRoomId(),
						returnQtyProductRequestDTO.getProductId(), returnQtyProductRequestDTO.getSizeDefinitionId(),
						false, -1L);
		StockReservationPerGrade stockReservationPerGrade = (StockReservationPerGrade) pdStockReservationPerGrade
				.getStockReservationPerGrade(stockDefinitionPerItem.getID(), qualityGradeID);
		long stockReservationPerGradeID = stockReservationPerGrade.getID();

		pdStockQuantity.updateQtyNONUniqueSQ(stockReservationPerGradeID,
				returnQtyProductRequestDTO.getQuantityReturned(), stockRoomLocationId, true);
		ReasonCode reasonCode = getReasonCode(returnQtyProductRequestDTO.getRestMobileDeviceInfoDTO().getPlantCode());
		long time = System.currentTimeMillis();
		StockTransaction stockTransaction = new StockTransaction(stockReservationPerGradeID, new Date(time),
				reasonCode.getID(), 15L, false, new Timestamp(time), -1L,
				stockRoomLocationId, returnQtyProductRequestDTO.getQuantityReturned());
		long stockTransID = pdStockTransaction.create(stockTransaction);
		pdStockTransaction.updateStockTransaction(stockTransID, 15L, stockReservationPerGradeID, 0L, 13);
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Reads the code from the plant's REASONCODEFORBPSTOCKRETRN setting and looks it up.
	 * getProductsForStockRoomLocation turns null into ERR_RETURN_001.
	 */
	private ReasonCode getReasonCode(String plantCode) throws WebServicesException, ServerArchipelException {
		Plant plant = getPlant(plantCode);
		return pdReasonCode.getReasonCodeForCode(systemSettingsAndModulesMgr.getStringSettingValue(plant, "REASONCODEFORBPSTOCKRETRN"));
	}

	/**
	 * Uses the first of the stop's packing notes with a line for the stop line's product, size and
	 * finishing. That line gives up one unit, the replacement mat goes into the container and onto
	 * its own line, and the stop line's packed count rises by one in SQL. With no such line
	 * nothing changes, yet the answer is still "OK".
	 */
	public BPAAddReplacementMatResponseDTO addReplacementMat(
			BPAAddReplacementMatRequestDTO addMatReplacementRequest)
			throws ServerArchipelException, WebServicesException {
		BPAAddReplacementMatResponseDTO response = new BPAAddReplacementMatResponseDTO();
		RouteControlBulkPackStop rcbps = pdRouteControlBulkPackStop
				.getRouteControlBulkPackingStopByID(addMatReplacementRequest.getRouteControlBulkPackStopID());
		Container container = pdContainer.getContainerByIDCodeForBPA(addMatReplacementRequest.getContainerIDCode());
		for (PackingNote p : pdPackingNote.getPackingNotesForStop(rcbps.getStop())) {
			PackingNoteLine pnl = pdPackingNoteLine.getPackingNoteLineForBPA(p.getID(),
					rcbps.getProductLink().getID(),
					rcbps.getSizeDefinitionLink().getID(),
					rcbps.getFinishingMethod().getID());
			if (pnl != null) {
				pnl.setPackingNote(p);
				updatePNLQuantityForReplacement(pnl, -1);
				createOrUpdatePackingNoteLineForScannedProduct(rcbps, addMatReplacementRequest.getUniqueItemID(), pnl,
						container, addMatReplacementRequest.getRestMobileDeviceInfoDTO());
				pdRouteControlBulkPackStop.updateByAddingToColumn("ROUTECONTROLBULKPACKSTOP",
						"ROUTECONTROLBULKPACKSTOP_ID", rcbps.getID(), "QUANTITYPACKED", 1);
				break;
			}
		}
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Puts the replacement mat into the container for the stop line. On the same packing note, the
	 * mat's own product line gains one unit, or a new line of one unit is created. The mat then
	 * gets stay 47 and a transaction 105 scan, as in processScanMatForPack2.
	 */
	private void createOrUpdatePackingNoteLineForScannedProduct(RouteControlBulkPackStop rcbps, long uniqueItemID,
			PackingNoteLine existingPackingNoteLine, Container container,
			RestMobileDeviceInfoDTO restMobileDeviceInfoDTO) throws ServerArchipelException, WebServicesException {
		UniqueItemPool uniqueItemPool = new UniqueItemPool(uniqueItemID);
		pdUniqueItem.loadInfo(uniqueItemPool);
		uniqueItemPool.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItemID));
		pdUniqueItemFixedInfo.loadInfo(uniqueItemPool.getUniqueItemFixedInfo());
		MatCarryUnitContents matCarryUnitContents = new MatCarryUnitContents();
		matCarryUnitContents.setUniqueItemLink(new UniqueItemLink(uniqueItemPool.getID()));
		matCarryUnitContents.setMatCarryUnit(new MatCarryUnit(container.getID()));
		matCarryUnitContents.setMatIdCode(uniqueItemPool.getPrimaryID());
		matCarryUnitContents.setStop(rcbps.getStop());
		matCarryUnitContents.setRouteControlBulkPackStop(rcbps);
		pdMatCarryUnitContents.create(matCarryUnitContents);

		PackingNoteLine pnl = pdPackingNoteLine.getPackingNoteLineForBPA(
				existingPackingNoteLine.getPackingNote().getID(), uniqueItemPool.getProduct().getID(),
				uniqueItemPool.getSizeDefinition().getID(), uniqueItemPool.getFinishingMethod().getID());
		if (pnl != null) {
			updatePNLQuantityForReplacement(pnl, 1);
		} else {
			Plant plant = getPlant(restMobileDeviceInfoDTO.getPlantCode());
			createPackingNoteLine(rcbps, existingPackingNoteLine.getPackingNote(), uniqueItemPool,
					existingPackingNoteLine, plant);
		}
		setUniqueItemStay(uniqueItemPool, 47);
		createScanRecordForScanMat(uniqueItemPool, container.getPrimaryID(), 105L, restMobileDeviceInfoDTO);
		// The hive location link is cleared only when the stop line's type is not 1.
		if (rcbps.getType() != 1) {
			pdUniqueItem.updateColumn("UNIQUEITEM", "ACTIVESTOCKLOCATION_ID", uniqueItemPool.getID(), null, Types.NUMERIC);
		}
	}

	/**
	 * Only the sign of the quantity matters. A positive one adds one to target and delivered.
	 * Otherwise one is taken from the target, but only while the line is not fully delivered.
	 * Example with FILLDELIVEREDAMOUNT not 3: 2 of 4 becomes 2 of 3, while 4 of 4 stays. With the
	 * setting at 3, delivered follows the target. Both are floored at 0.
	 */
	private void updatePNLQuantityForReplacement(PackingNoteLine pnl, int quantity) throws ServerArchipelException {
		int toBeDeliveredAmount = pnl.getToBeDeliveredAmount();
		int deliveredAmount = pnl.getDeliveredAmount();
		if (quantity > 0) {
			toBeDeliveredAmount++;
			deliveredAmount++;
		} else {
			if (pnl.getDeliveredAmount() < pnl.getToBeDeliveredAmount()) {
				toBeDeliveredAmount--;
			}
		}
		if (systemSettingsAndModulesMgr.getIntSettingValue("FILLDELIVEREDAMOUNT") == 3) {
			deliveredAmount = toBeDeliveredAmount;
		}
		pdPackingNoteLine.updatePackingNoteLineQuantitiesForBPA(pnl.getID(), Math.max(0, toBeDeliveredAmount),
				Math.max(0, deliveredAmount));
		adjustPackingNoteLinePerDeliveryScheme(pnl, Math.max(0, deliveredAmount));
	}

	/**
	 * Creates a line of one delivered out of one, with origin 2, the product's packing sequence
	 * and the original line's put-up type. The customer's PLPC must exist for today;
	 * scanMatsForPack2Replacement checked that when the mat was accepted.
	 */
	private PackingNoteLine createPackingNoteLine(RouteControlBulkPackStop rcbps, PackingNote pn,
			UniqueItemPool uniqueItemPool, PackingNoteLine existingPackingNoteLine, Plant plant)
			throws ServerArchipelException {
		PackingNoteLine pnl = new PackingNoteLine();
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForIssue(
				Date.valueOf(LocalDate.now()), rcbps.getStop().getCustomer().getID(),
				uniqueItemPool.getProduct().getID(), uniqueItemPool.getSizeDefinition().getID(),
				uniqueItemPool.getFinishingMethod().getID());
		PlantProductSizeSettings ppss = pdPlantProductSizeSettings.getUnique(plant.getID(),
				uniqueItemPool.getProduct().getID(), uniqueItemPool.getSizeDefinition().getID());
		ProductSize ps = pdproductSize.getProductSize(uniqueItemPool.getProduct().getID(),
				uniqueItemPool.getSizeDefinition().getID());
		pnl.setProduct(new Product(uniqueItemPool.getProduct().getID()));
		pnl.setSizeDefinition(new SizeDefinition(uniqueItemPool.getSizeDefinition().getID()));
		pnl.setFinishingMethod(new FinishingMethod(uniqueItemPool.getFinishingMethod().getID()));
		pnl.setDeliveredAmount(1);
		pnl.setPackingSequence(pdProduct.getPackingSequence(uniqueItemPool.getProduct().getID()));
		pnl.setPackingNote(pn);
		pnl.setToBeDeliveredAmount(1);
		pnl.setOrigin(2);
		// Bundle size priority: the customer's custom bundle size when positive, then the plant
		// product size settings, then the product size packing amount when positive, then the
		// product's packing amount.
		if (plpc.getCustomBundleSize() > 0) {
			pnl.setBundleQty(plpc.getCustomBundleSize());
		} else if (ppss != null) {
			pnl.setBundleQty(ppss.getPackingAmount().intValue());
		} else if ((ps != null) && (ps.getPackingAmount() > 0)) {
			pnl.setBundleQty((int) ps.getPackingAmount());
		} else {
			pnl.setBundleQty(pdProduct.getPackingAmount(uniqueItemPool.getProduct().getID()));
		}
		pnl.setPutUpType(existingPackingNoteLine.getPutUpType());
		// Delivery scheme rows are created before the line's own row is inserted and gets its ID.
		deliveryService.createPackingNoteLinePerDeliveryScheme(plpc, pnl, pn);
		deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(true, plpc, pnl, pnl.getPackingNote());
		pnl.setID(pdPackingNoteLine.create(pnl));
		return pnl;
	}

	/**
	 * Undoes a pack-2 scan. In both branches the stop line's packed count drops, the mat returns
	 * to stay 40, leaves its container and gets a scan with transaction type 0. The mat must be in
	 * a container, since the container's ID is used without a check.
	 */
	public BPAUndoMatScanResponseDTO undoMatScan(BPAUndoMatScanRequestDTO undoMatScanRequest)
			throws ServerArchipelException, WebServicesException {
		BPAUndoMatScanResponseDTO response = new BPAUndoMatScanResponseDTO();
		getPlant(undoMatScanRequest.getRestMobileDeviceInfoDTO().getPlantCode());
		RouteControlBulkPackStop routeControlBulkPackStop = pdRouteControlBulkPackStop
				.getRouteControlBulkPackingStopByID(undoMatScanRequest.getRouteControlBulkPackStopID());
		UniqueItem uip = pdUniqueItem.getUniqueItemForCurrentBulkPackStop("",
				undoMatScanRequest.getUniqueItemID(), routeControlBulkPackStop);
		Container container = pdMatCarryUnitContents
				.getMatCarryUnitForUniqueItemID(undoMatScanRequest.getUniqueItemID());
		// Not expected for this stop line, so the mat was a replacement. On the first note with
		// the stop's line, the original line gets its unit back and the replacement line loses
		// one.
		if (uip == null) {
			uip = new UniqueItemPool(undoMatScanRequest.getUniqueItemID());
			pdUniqueItem.loadInfo(uip);
			uip.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uip.getID()));
			pdUniqueItemFixedInfo.loadInfo(uip.getUniqueItemFixedInfo());

			for (PackingNote p : pdPackingNote.getPackingNotesForStop(routeControlBulkPackStop.getStop())) {
				PackingNoteLine pnl = pdPackingNoteLine.getPackingNoteLineForBPA(p.getID(),
						routeControlBulkPackStop.getProductLink().getID(),
						routeControlBulkPackStop.getSizeDefinitionLink().getID(),
						routeControlBulkPackStop.getFinishingMethod().getID());
				if (pnl != null) {
					pnl.setPackingNote(p);
					updateRouteControlBulkPackStopQuantityPacked(routeControlBulkPackStop);
					updatePNLQuantityForUndoReplacement(pnl, 1);
					PackingNoteLine replacementLine = pdPackingNoteLine.getPackingNoteLineForBPA(
							pnl.getPackingNote().getID(), uip.getProduct().getID(), uip.getSizeDefinition().getID(),
							uip.getFinishingMethod().getID());
					updatePNLQuantityForUndoReplacement(replacementLine, -1);
					setUniqueItemStay(uip, 40);
					pdMatCarryUnitContents.removeMatFromMatCarryUnit(container.getID(), uip.getID());
					createScanRecordForScanMat(uip, container.getPrimaryID(), 0L,
							undoMatScanRequest.getRestMobileDeviceInfoDTO());
					// replacementLine holds the amounts read before the decrement. A target of 1
					// or less therefore reaches 0 here, and the line is deleted unless it is
					// linked to the stop.
					if (((replacementLine.getToBeDeliveredAmount() <= 1)
							&& (!pdRouteControlBulkPackStop.isPackingNoteLineLinkedToRouteControlBulkPackStop(
									replacementLine.getID(), routeControlBulkPackStop.getStop().getID())))) {
						pdPackingNoteLine.remove(replacementLine.getID());
					}
					break;
				}
			}

		} else {
			updateRouteControlBulkPackStopQuantityPacked(routeControlBulkPackStop);
			setUniqueItemStay(uip, 40);
			pdMatCarryUnitContents.removeMatFromMatCarryUnit(container.getID(), uip.getID());
			createScanRecordForScanMat(uip, container.getPrimaryID(), 0L,
					undoMatScanRequest.getRestMobileDeviceInfoDTO());
			// An expected mat instead has one taken off the packing note line that
			// setQuantityToPackingNoteLine picks.
			setQuantityToPackingNoteLine(routeControlBulkPackStop, -1);
		}

		response.setErrorCode("OK");
		return response;
	}

	/**
	 * Mirror of updatePNLQuantityForReplacement. A negative quantity takes one from both target
	 * and delivered, so 1 of 1 becomes 0 of 0. Otherwise one is added to the target only while the
	 * line is not fully delivered, so 2 of 3 becomes 2 of 4 and 3 of 3 stays. FILLDELIVEREDAMOUNT
	 * 3 and the floor at 0 apply as there.
	 */
	private void updatePNLQuantityForUndoReplacement(PackingNoteLine pnl, int quantity)
			throws ServerArchipelException {
		int toBeDeliveredAmount = pnl.getToBeDeliveredAmount();
		int deliveredAmount = pnl.getDeliveredAmount();
		if (quantity < 0) {
			toBeDeliveredAmount--;
			deliveredAmount--;
		} else {
			if (deliveredAmount < toBeDeliveredAmount) {
				toBeDeliveredAmount++;
			}
		}
		if (systemSettingsAndModulesMgr.getIntSettingValue("FILLDELIVEREDAMOUNT") == 3) {
			deliveredAmount = toBeDeliveredAmount;
		}
		pdPackingNoteLine.updatePackingNoteLineQuantitiesForBPA(pnl.getID(), Math.max(0, toBeDeliveredAmount),
				Math.max(0, deliveredAmount));
		adjustPackingNoteLinePerDeliveryScheme(pnl, Math.max(0, deliveredAmount));
	}

	/**
	 * Writes the loaded packed count minus one, or NULL when that would be 0 or less. Example: 3
	 * becomes 2, and 1 becomes NULL.
	 */
	private void updateRouteControlBulkPackStopQuantityPacked(RouteControlBulkPackStop routeControlBulkPackStop)
			throws ServerArchipelException {
		int quantity = routeControlBulkPackStop.getQuantityPacked() - 1;
		pdRouteControlBulkPackStop.updateColumn("ROUTECONTROLBULKPACKSTOP", "ROUTECONTROLBULKPACKSTOP_ID",
				Long.valueOf(routeControlBulkPackStop.getID()), "QUANTITYPACKED",
				(quantity > 0 ? Integer.valueOf(quantity) : null), Types.NUMERIC);
	}

	/**
	 * Parses the version as a decimal number, so "1.05" gives 1.05. A string that is not a number,
	 * such as "1.2.3", is logged and counts as 1.0.
	 */
	private double getBPAVersion(String version) {
		try {
			return Double.parseDouble(version);
		} catch (NumberFormatException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Wrong format of BPA version:" + version);
			return 1.0;
		}
	}

	/**
	 * Setter for the processor that updatePackingNoteLineForPackByStop calls for type 4 lines.
	 */
	public void setFacilityServicesProcessor(FacilityServicePNProcessor facilityServicesProcessor) {
		this.facilityServicesProcessor = facilityServicesProcessor;
	}

}
