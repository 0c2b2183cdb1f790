package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.rest.client.dtos.peripheralagent.PeripheralAgentDTO;

import java.util.List;

/**
 * Client-side transfer shape of a Workstation's settings; it extends PersistentResource bound to
 * Workstation, so a mapper can build a Workstation from it. Most fields are plain flags or int
 * codes copied one to one, with no checks of their own.
 */
public class WorkstationResource extends PersistentResource<Workstation>{
	private String code;
	private String description;	
	private boolean touchscreen;//if it's a touchscreen machine or not(mobile device)
	private BusinessUnitResource businessUnit;
	private PlantDepartmentResource plantDepartment;
	private boolean confirmClosingClient;
	/**
	 * Kept as an int code, not a boolean, so it can hold more than two settings; no range is
	 * enforced in this class.
	 */
	private int delNoteHistoryConsult;
	/**
	 * Int code like delNoteHistoryConsult; any value set here is stored unchanged.
	 */
	private int delNoteAllPlantDepartments;
	private boolean allowScanContainers;
	private boolean delNoteRecordWeight;
	private boolean multiReadUHFDeviceAttached;
	/**
	 * Int code, not a flag; this class puts no limit on its values.
	 */
	private int delNoteAllowAddProducts;
	private boolean printParkNote;
	/**
	 * Int code; nothing in this class ties it to printParkNote or localPrintServer.
	 */
	private int delNotePrintAndProcess;
	private LocalPrintServerResource localPrintServer;
	/**
	 * May be null when nothing has been set; callers should not assume an empty list.
	 */
	private List<FormPrintConfigurationResource> formPrintConfigurationList;
	/**
	 * Int code, stored unchecked; it sits apart from printContainerSticker, so one can be set
	 * without the other.
	 */
	private int containerStickerPrintMoment;
	private boolean printContainerSticker;//should the general RFID indentification ticket be printed when processes are finished???
	private int weightCaptureMoment;//if/when should the program try to capture a weight reading???
	private int containerScanMoment;//if/when should the container tag have to automatically be scanned???
	/**
	 * Zero is the default for an unset long, so zero here cannot be told apart from never set.
	 */
	private long plantDepartmentMachineID;//the ID of the machine attached to the plantdept(if explicitly asked to be used)
	private boolean keyboardScannerAttached;
	private boolean printSoilReceptionTicket;
	private boolean weightSoil;//if the is set, weighing will be done according to preset params, otherwise weighing is done according to delivery note or other document def parms
	private boolean autoConfCaptureWeight;//if the weight has to be confirmed automaticly
	private boolean autoConfCustChange;//if the existence of a customer change is automatically defined as a weight (multi-container) reading!
	/**
	 * Only 0, 1 and 2 are listed, but the setter accepts any int; values outside that range pass
	 * through unchanged.
	 */
	private int defaultSoilWeighingType;//0: stuknetto,1:stuk, 2:netto
	/**
	 * Holds PeripheralAgentDTO objects rather than resources, so no resource mapper in this
	 * package converts these entries.
	 */
	private List<PeripheralAgentDTO> peripheralAgents;
	/**
	 * The same tag scanned three times counts 1 under mode 0 and 3 under mode 1.
	 */
	private int soilCountMethod;//0: calculated by unique tags/barcodes (default), 1: calculated by total amount of times a tag/barcode has been scanned
	private int multiReadOperationMode;//0: by bundles, 1: by manual scan operations
	/**
	 * In seconds, so 60 means a tag is not validated again within one minute; zero leaves no
	 * waiting time.
	 */
	private long tagValidationInterval;//time interval to wait before validating a tag/barcode again (in seconds)
	/**
	 * A long although it is a count; the setter takes zero or negative values unchecked.
	 */
	private long tagValidationMaxBatchSize;//maximum amount ob tags/barcodes to be executed at a time during batch tag/barcode validation (update)
	private boolean confirmMultiReadScans;//if the user should have to confirm every multiread scan (if any other collaboratingscans are set: these should have the same confirm parameter as the master multiread scans)
	/**
	 * In seconds, e.g. 2 means a tag must stay in view for two seconds before it counts as
	 * scanned.
	 */
	private long minimumTimeStableTagCount;//the count of the seconds that a tag should occur on a screen/station to be counted as scanned (instead of simply passing by) (applies only to multitag/multibarcode scanning)
	/**
	 * The unit is not stated here, unlike the two seconds-based fields above.
	 */
	private int uhfClearScreenDelayTime;//the waiting time before the screen should be clear up from the fmcg scan-results
	private int outscanPoolItems;
	private boolean delNoteReqEmployeeNumber;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isTouchscreen() {
		return touchscreen;
	}

	public void setTouchscreen(boolean touchscreen) {
		this.touchscreen = touchscreen;
	}

	public BusinessUnitResource getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnitResource businessUnit) {
		this.businessUnit = businessUnit;
	}

	public PlantDepartmentResource getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartmentResource plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public boolean isConfirmClosingClient() {
		return confirmClosingClient;
	}

	public void setConfirmClosingClient(boolean confirmClosingClient) {
		this.confirmClosingClient = confirmClosingClient;
	}

	public int getDelNoteHistoryConsult() {
		return delNoteHistoryConsult;
	}

	public void setDelNoteHistoryConsult(int delNoteHistoryConsult) {
		this.delNoteHistoryConsult = delNoteHistoryConsult;
	}

	public int getDelNoteAllPlantDepartments() {
		return delNoteAllPlantDepartments;
	}

	public void setDelNoteAllPlantDepartments(int delNoteAllPlantDepartments) {
		this.delNoteAllPlantDepartments = delNoteAllPlantDepartments;
	}

	public boolean isAllowScanContainers() {
		return allowScanContainers;
	}

	public void setAllowScanContainers(boolean allowScanContainers) {
		this.allowScanContainers = allowScanContainers;
	}

	public boolean isDelNoteRecordWeight() {
		return delNoteRecordWeight;
	}

	public void setDelNoteRecordWeight(boolean delNoteRecordWeight) {
		this.delNoteRecordWeight = delNoteRecordWeight;
	}

	public boolean isMultiReadUHFDeviceAttached() {
		return multiReadUHFDeviceAttached;
	}

	public void setMultiReadUHFDeviceAttached(boolean multiReadUHFDeviceAttached) {
		this.multiReadUHFDeviceAttached = multiReadUHFDeviceAttached;
	}

	public int getDelNoteAllowAddProducts() {
		return delNoteAllowAddProducts;
	}

	public void setDelNoteAllowAddProducts(int delNoteAllowAddProducts) {
		this.delNoteAllowAddProducts = delNoteAllowAddProducts;
	}

	public boolean isPrintParkNote() {
		return printParkNote;
	}

	public void setPrintParkNote(boolean printParkNote) {
		this.printParkNote = printParkNote;
	}

	public LocalPrintServerResource getLocalPrintServer() {
		return localPrintServer;
	}

	public int getDelNotePrintAndProcess() {
		return delNotePrintAndProcess;
	}

	public void setDelNotePrintAndProcess(int delNotePrintAndProcess) {
		this.delNotePrintAndProcess = delNotePrintAndProcess;
	}

	public void setLocalPrintServer(LocalPrintServerResource localPrintServer) {
		this.localPrintServer = localPrintServer;
	}

	public List<FormPrintConfigurationResource> getFormPrintConfigurationList() {
		return formPrintConfigurationList;
	}

	public void setFormPrintConfigurationList(List<FormPrintConfigurationResource> formPrintConfigurationList) {
		this.formPrintConfigurationList = formPrintConfigurationList;
	}

	public int getContainerStickerPrintMoment() {
		return containerStickerPrintMoment;
	}

	public void setContainerStickerPrintMoment(int containerStickerPrintMoment) {
		this.containerStickerPrintMoment = containerStickerPrintMoment;
	}

	public boolean isPrintContainerSticker() {
		return printContainerSticker;
	}

	public void setPrintContainerSticker(boolean printContainerSticker) {
		this.printContainerSticker = printContainerSticker;
	}

	public int getWeightCaptureMoment() {
		return weightCaptureMoment;
	}

	public void setWeightCaptureMoment(int weightCaptureMoment) {
		this.weightCaptureMoment = weightCaptureMoment;
	}

	public int getContainerScanMoment() {
		return containerScanMoment;
	}

	public void setContainerScanMoment(int containerScanMoment) {
		this.containerScanMoment = containerScanMoment;
	}

	public long getPlantDepartmentMachineID() {
		return plantDepartmentMachineID;
	}

	public void setPlantDepartmentMachineID(long plantDepartmentMachineID) {
		this.plantDepartmentMachineID = plantDepartmentMachineID;
	}

	public boolean isKeyboardScannerAttached() {
		return keyboardScannerAttached;
	}

	public void setKeyboardScannerAttached(boolean keyboardScannerAttached) {
		this.keyboardScannerAttached = keyboardScannerAttached;
	}

	public boolean isPrintSoilReceptionTicket() {
		return printSoilReceptionTicket;
	}

	public void setPrintSoilReceptionTicket(boolean printSoilReceptionTicket) {
		this.printSoilReceptionTicket = printSoilReceptionTicket;
	}

	public boolean isWeightSoil() {
		return weightSoil;
	}

	public void setWeightSoil(boolean weightSoil) {
		this.weightSoil = weightSoil;
	}

	public boolean isAutoConfCustChange() {
		return autoConfCustChange;
	}

	public void setAutoConfCustChange(boolean autoConfCustChange) {
		this.autoConfCustChange = autoConfCustChange;
	}

	public boolean isAutoConfCaptureWeight() {
		return autoConfCaptureWeight;
	}

	public void setAutoConfCaptureWeight(boolean autoConfCaptureWeight) {
		this.autoConfCaptureWeight = autoConfCaptureWeight;
	}

	public List<PeripheralAgentDTO> getPeripheralAgents() {
		return peripheralAgents;
	}

	public void setPeripheralAgents(List<PeripheralAgentDTO> peripheralAgents) {
		this.peripheralAgents = peripheralAgents;
	}

	public int getDefaultSoilWeighingType() {
		return defaultSoilWeighingType;
	}

	public void setDefaultSoilWeighingType(int defaultSoilWeighingType) {
		this.defaultSoilWeighingType = defaultSoilWeighingType;
	}

	public int getSoilCountMethod() {
		return soilCountMethod;
	}

	public void setSoilCountMethod(int soilCountMethod) {
		this.soilCountMethod = soilCountMethod;
	}

	public int getMultiReadOperationMode() {
		return multiReadOperationMode;
	}

	public void setMultiReadOperationMode(int multiReadOperationMode) {
		this.multiReadOperationMode = multiReadOperationMode;
	}

	public long getTagValidationInterval() {
		return tagValidationInterval;
	}

	public void setTagValidationInterval(long tagValidationInterval) {
		this.tagValidationInterval = tagValidationInterval;
	}

	public long getTagValidationMaxBatchSize() {
		return tagValidationMaxBatchSize;
	}

	public void setTagValidationMaxBatchSize(long tagValidationMaxBatchSize) {
		this.tagValidationMaxBatchSize = tagValidationMaxBatchSize;
	}

	public boolean isConfirmMultiReadScans() {
		return confirmMultiReadScans;
	}

	public void setConfirmMultiReadScans(boolean confirmMultiReadScans) {
		this.confirmMultiReadScans = confirmMultiReadScans;
	}

	public long getMinimumTimeStableTagCount() {
		return minimumTimeStableTagCount;
	}

	public void setMinimumTimeStableTagCount(long minimumTimeStableTagCount) {
		this.minimumTimeStableTagCount = minimumTimeStableTagCount;
	}

	public int getUhfClearScreenDelayTime() {
		return uhfClearScreenDelayTime;
	}

	public void setUhfClearScreenDelayTime(int uhfClearScreenDelayTime) {
		this.uhfClearScreenDelayTime = uhfClearScreenDelayTime;
	}
	
	public boolean isDelNoteReqEmployeeNumber() {
		return delNoteReqEmployeeNumber;
	}

	public void setDelNoteReqEmployeeNumber(boolean delNoteReqEmployeeNumber) {
		this.delNoteReqEmployeeNumber = delNoteReqEmployeeNumber;
	}

	public int getOutscanPoolItems() {
		return outscanPoolItems;
	}

	public void setOutscanPoolItems(int outscanPoolItems) {
		this.outscanPoolItems = outscanPoolItems;
	}
}
