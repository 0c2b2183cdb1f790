/*
 * Holds the configuration of one workstation: code and description, its place (business unit,
 * plant, department, stock room), attached hardware and peripherals, and its printing, weighing,
 * delivery-note, scanning and batch settings. It also holds network endpoints. Every accessor
 * stores or returns values and references directly, without checks or copies. Reference and list
 * fields start null, except workstationExtraInfo, which begins as a new WorkstationExtraInfo, and
 * preferenceOpenLastUsed, which begins as NEVER. Primitive numbers start at 0 and booleans at
 * false.
 */
package obvatia.bl.applicationaccess;

import java.util.Date;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.peripheralagent.PeripheralAgent;
import obvatia.bl.peripheralagent.RemotePeripheralAgentUse;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.bl.scan.SignalLightsSet;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.WorkstationSpecialScans;
import obvatia.bl.uhf.HFReaderConfiguration;
import obvatia.bl.uhf.UHFConcentrator;
import obvatia.bl.uhf.WorkstationUHFReader;
import obvatia.dto.DTOCode;

/**
 * The persistent id comes from PersistentObject, is set only through the constructors, and is
 * distinct from the workstationID field below.
 */
public class Workstation extends PersistentObject {

	/**
	 * Code and description are free text with no length or null check, and a new workstation has
	 * both null.
	 */
	private String code;
	private String description;
	/**
	 * Hardware presence switches such as touchScreenConnected, keyboardScannerAttached and
	 * multiReadScannerAttached are independent booleans, all false until set, and none is tied to
	 * the device lists held further down.
	 */
	private boolean touchScreenConnected;
	/**
	 * Business unit, plant department and, further down, plant and stock room are separate
	 * references; no setter keeps them consistent, so moving a workstation means setting each one.
	 */
	private BusinessUnit businessUnit;
	private PlantDepartment plantDepartment;
	private boolean confirmClosingClient;
	/**
	 * Delivery-note settings mix int codes (history consult, all plant departments, allow add
	 * products, print and processing) with booleans; the codes are stored exactly as passed and
	 * read 0 on an unconfigured workstation.
	 */
	private int delNoteHistoryConsult;
	private int delNoteAllPlantDepartments;
	private boolean allowScanContainers;
	private boolean delNoteRecordWeight;
	private int delNoteAllowAddProducts;
	private boolean printParkNote;
	private int delNotePrintAndProcessing;
	/**
	 * A single print server reference, held beside the formPrintConfigurations and printer lists,
	 * not derived from them.
	 */
	private LocalPrintServer localPrintServer;
	/**
	 * This and the other list fields are replaced as a whole by their setters, never appended to
	 * here, so code reading them before configuration must handle null.
	 */
	private List<FormPrintConfiguration> formPrintConfigurations;
	/**
	 * The sticker print moment, container scan moment and weight capture moment are int codes
	 * stored apart from the printContainerSticker switch, so turning printing off leaves the
	 * moment value untouched.
	 */
	private int containerStickerPrintMoment;
	private boolean printContainerSticker;
	private int containerScanMoment;
	private int weightCaptureMoment;
	/**
	 * The only object field created at construction, so getWorkstationExtraInfo on a new
	 * workstation returns an empty WorkstationExtraInfo instead of null; passing null to the
	 * setter removes that guarantee.
	 */
	private WorkstationExtraInfo workstationExtraInfo = new WorkstationExtraInfo();
	private boolean keyboardScannerAttached;
	/**
	 * Soil reception settings: the ticket, weighing and auto-confirm switches are booleans, while
	 * defaultSoilWeighingType and soilCountMethod are int codes that read 0 until set.
	 */
	private boolean printSoilReceptionTicket;
	private boolean weightSoil;
	private boolean autoConfCaptureWeight;
	private boolean autoConfCustChange;
	private int defaultSoilWeighingType;
	private int soilCountMethod;
	/**
	 * Multi-read settings: the operation mode is an int code; the validation interval, batch size
	 * and stable-tag time are longs; and the clear-screen delay is an int. No unit is fixed here,
	 * and zero or negative values are stored without complaint.
	 */
	private int multiReadOperationMode;
	private long tagValidationInterval;
	private long tagValidationMaxBatchSize;
	private boolean confirmMultiReadScans;
	private long minimumTimeStableTagCount;
	private int uhfClearScreenDelayTime;
	private int outscanPoolItems;
	private boolean delNoteReqEmployeeNumber;
	private Plant plant;
	/**
	 * Label printers are WorkstationPrinter objects, a different type from the
	 * PrinterPerWorkstation list declared below, and the two lists are set and read independently.
	 */
	private List<WorkstationPrinter> workstationLabelPrinters;
	private boolean createDelScanAtInscan;
	private ReportServerCluster reportServerCluster;
	private boolean delNoteAllowAllProducts;
	/**
	 * A long separate from the inherited id and read through getWorkstationID; the class declares
	 * no setter and never assigns it, so on an instance built here it stays 0.
	 */
	private long workstationID;
	private List<ComportConfiguration> comportConfigurations;
	private List<WorkstationUHFReader> workstationUHFReaders;
	private List<PrinterPerWorkstation> printerPerWorkstation;
	private List<WorkstationSpecialScans> workstationSpecialScans;
	private List<RemotePeripheralAgentUse> remotePeripheralAgentUseList;
	private WorkstationOutClBatch workstationOutClBatch;
	/**
	 * The time zone is free text; nothing here parses or validates the name.
	 */
	private String timezone;
	/**
	 * Fully qualified because the import of java.util.Date makes the simple name Date mean that
	 * class. The accessors take and return java.sql.Date, so a java.util.Date d must be converted
	 * first, for example with new java.sql.Date(d.getTime()).
	 */
	private java.sql.Date dateLastUsed;
	/**
	 * The delivery-note and weighing switches from here to weightRecEmployeeNo are independent
	 * booleans; each reads false on a new workstation, and setting one never changes another.
	 */
	private boolean delNoteAllowDeliveryVariations;
	private boolean delNoteAddForCounting;
	private boolean delNoteAddFromDelStd;
	private boolean weightChangePast;
	private boolean weightChangeDate;
	private boolean weightCreateInPastWeek;
	private boolean weightOnlyProcessing;
	private boolean weightRecEmployeeNo;
	private boolean automaticAddPrefix;
	private boolean startClientMaximized;
	/**
	 * addOutscans and printOrderForm are int codes rather than booleans, so they can carry more
	 * than two states; both read 0 until set.
	 */
	private int addOutscans;
	private int printOrderForm;
	private boolean allowFreeOfChargeDeliv;
	private boolean multiReadScannerAttached;
	/**
	 * A plain long department number kept apart from the plantDepartment reference; changing one
	 * does not update the other.
	 */
	private long defaultDeptNo;
	private String defaultWeighingCategCode;
	private boolean printCrSticker;
	/**
	 * Signal lights, image size and webcam names describe peripherals as a reference, an int and
	 * two free-text names, with no check that the named device exists.
	 */
	private SignalLightsSet signalLightsSet;
	private int imageSize;
	private String webCamDeviceName;
	private String webCamDriverName;
	/**
	 * The unattended UHF switch is independent of both unattended transaction types (this one and
	 * unattendedScanTransactTypeKnt below); setting the switch neither fills nor clears them.
	 */
	private boolean unattendedUHFScanStation;
	private TransactionType unattendedScanTransactType;
	private boolean showAtUHFMonitor;
	private ProductionProcessBuffer productionProcessBuffer;
	private boolean autoCloseReportScr;
	private String operatingSystem;
	private int osArchitecture;
	private long maxMemory;
	private String printerPerWorkstationName;
	private DTOCode labelPrinterCodeDesc;
	/**
	 * The batch number is text and the batch weight a double. Doubles carry binary rounding, so
	 * adding 0.1 and 0.2 gives 0.30000000000000004, and weight comparisons should use a tolerance
	 * rather than ==.
	 */
	private String currentBatchNo;
	private double currentBatchWeight;
	private boolean finalizingPackingNotes;
	private StockRoom stockRoom;
	private int putUpDocuments;
	/**
	 * The IP address is free text and the port a plain int; neither is checked, so a port outside
	 * 0 to 65535 or a malformed address is stored as given.
	 */
	private String iPAddress;
	private int portNumber;
	private int outscanORPacks;
	private boolean allowCopyDeliveryNote;
	/**
	 * A reference to the last used special scan, next to specialScanStartup, an int code; the two
	 * are set separately.
	 */
	private SpecialScan lastUsedSpecialScan;
	private int specialScanStartup;
	/**
	 * Port, card and channel numbers for digital output are ints that read 0 until set, so a
	 * stored 0 looks the same as one never set.
	 */
	private int digitalOutputPortNumber;
	private int digitalOutputCardNumber;
	private int digitalOutputChannelNumber;
	/**
	 * Protocol and garment batch scan mode are int codes stored unchanged.
	 */
	private int socketProtocol;
	private int garmentBatchScan;
	/**
	 * Stored as bytes, so only -128 to 127 fit, and a value cast as (byte) 130 reads back as -126.
	 */
	private byte closeBatch;
	private byte allowCreateBatch;
	/**
	 * The print settings for sort list, client delivery note, compiled delivery list and customer
	 * sticker are int codes, unlike the boolean printContainerSticker and printCrSticker.
	 */
	private int printSortList;
	private int printClientDeliveryNote;
	private int printCompiledDelList;
	private int printCustomerSticker;
	private boolean delProductFromCPL;
	private boolean delCirculatingInventories;
	private UHFConcentrator uhfConcentrator;
	private TransactionType unattendedScanTransactTypeKnt;
	/**
	 * The rsSorting numbers are Integer wrappers that start null. Unboxing one, as in int port =
	 * getRsSortingPortNumber(), throws NullPointerException until a value is set.
	 */
	private String rsSortingIPAddress;
	private Integer rsSortingPortNumber;
	private Integer rsSortingRackNumber;
	private Integer rsSortingErrorBoxNumber;
	private String plcIPAddress;
	/**
	 * A primitive int, unlike the rsSorting port, so an unset PLC port reads 0 rather than null.
	 */
	private int plcPortNumber;
	/**
	 * Three independent booleans for the MPDN cancel, email and assign buttons, all false on a new
	 * workstation.
	 */
	private boolean hideMPDNCancelButton;
	private boolean hideMPDNEmailButton;
	private boolean hideMPDNAssignlButton;
	private boolean autoPrintCntSticker;
	private boolean printStrapLabel;
	private PeripheralAgent peripheralAgent;

	/**
	 * Given NEVER at construction, so the preference is not null on a new workstation;
	 * setPreferenceOpenLastUsed performs no check and replaces it with whatever it receives, null
	 * included.
	 */
	private PreferenceReopenLastUsedEnum preferenceOpenLastUsed = PreferenceReopenLastUsedEnum.NEVER;
	private HFReaderConfiguration hfReaderConfiguration;
	/**
	 * Delegates with -1 as the id so both constructors share the inherited initialisation; the
	 * field initialisers run in either case.
	 */
	public Workstation() {
		this(-1);
	}

	public Workstation(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	/**
	 * Stores the string as given; null, empty and duplicate codes are all accepted here.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isTouchScreenConnected() {
		return touchScreenConnected;
	}

	public void setTouchScreenConnected(boolean touchScreenConnected) {
		this.touchScreenConnected = touchScreenConnected;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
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

	public int getDelNoteAllowAddProducts() {
		return delNoteAllowAddProducts;
	}

	/**
	 * An int code, although the related delNoteAllowAllProducts is a boolean; they are separate
	 * fields, and setting one leaves the other alone.
	 */
	public void setDelNoteAllowAddProducts(int delNoteAllowAddProducts) {
		this.delNoteAllowAddProducts = delNoteAllowAddProducts;
	}

	public boolean isPrintParkNote() {
		return printParkNote;
	}

	public void setPrintParkNote(boolean printParkNote) {
		this.printParkNote = printParkNote;
	}

	public int getDelNotePrintAndProcessing() {
		return delNotePrintAndProcessing;
	}

	public void setDelNotePrintAndProcessing(int delNotePrintAndProcessing) {
		this.delNotePrintAndProcessing = delNotePrintAndProcessing;
	}

	public LocalPrintServer getLocalPrintServer() {
		return localPrintServer;
	}

	public void setLocalPrintServer(LocalPrintServer localPrintServer) {
		this.localPrintServer = localPrintServer;
	}

	/**
	 * Hands back the held list itself, not a copy, so adding an entry through it changes this
	 * workstation without a setter call.
	 */
	public List<FormPrintConfiguration> getFormPrintConfigurations() {
		return formPrintConfigurations;
	}

	/**
	 * Keeps the passed list itself, so later changes the caller makes to that list show through
	 * getFormPrintConfigurations.
	 */
	public void setFormPrintConfigurations(List<FormPrintConfiguration> formPrintConfigurations) {
		this.formPrintConfigurations = formPrintConfigurations;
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

	public int getContainerScanMoment() {
		return containerScanMoment;
	}

	public void setContainerScanMoment(int containerScanMoment) {
		this.containerScanMoment = containerScanMoment;
	}

	public int getWeightCaptureMoment() {
		return weightCaptureMoment;
	}

	public void setWeightCaptureMoment(int weightCaptureMoment) {
		this.weightCaptureMoment = weightCaptureMoment;
	}

	/**
	 * Returns null only after setWorkstationExtraInfo(null); otherwise it returns the object
	 * created at construction or one set later.
	 */
	public WorkstationExtraInfo getWorkstationExtraInfo() {
		return workstationExtraInfo;
	}

	/**
	 * Replaces the reference outright; the previous WorkstationExtraInfo is not merged or copied
	 * into the new one.
	 */
	public void setWorkstationExtraInfo(WorkstationExtraInfo workstationExtraInfo) {
		this.workstationExtraInfo = workstationExtraInfo;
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

	public boolean isAutoConfCaptureWeight() {
		return autoConfCaptureWeight;
	}

	public void setAutoConfCaptureWeight(boolean autoConfCaptureWeight) {
		this.autoConfCaptureWeight = autoConfCaptureWeight;
	}

	public boolean isAutoConfCustChange() {
		return autoConfCustChange;
	}

	public void setAutoConfCustChange(boolean autoConfCustChange) {
		this.autoConfCustChange = autoConfCustChange;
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

	/**
	 * Returned unchanged as a long, with no unit conversion here.
	 */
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

	public int getOutscanPoolItems() {
		return outscanPoolItems;
	}

	public void setOutscanPoolItems(int outscanPoolItems) {
		this.outscanPoolItems = outscanPoolItems;
	}

	public boolean isDelNoteReqEmployeeNumber() {
		return delNoteReqEmployeeNumber;
	}

	public void setDelNoteReqEmployeeNumber(boolean delNoteReqEmployeeNumber) {
		this.delNoteReqEmployeeNumber = delNoteReqEmployeeNumber;
	}

	public Plant getPlant() {
		return plant;
	}

	/**
	 * Sets only the plant; businessUnit, plantDepartment and defaultDeptNo keep their values.
	 */
	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	/**
	 * Null until setWorkstationLabelPrinters runs; after that, the stored list itself.
	 */
	public List<WorkstationPrinter> getWorkstationLabelPrinters() {
		return workstationLabelPrinters;
	}

	public void setWorkstationLabelPrinters(List<WorkstationPrinter> workstationLabelPrinters) {
		this.workstationLabelPrinters = workstationLabelPrinters;
	}

	public boolean isCreateDelScanAtInscan() {
		return createDelScanAtInscan;
	}

	public void setCreateDelScanAtInscan(boolean createDelScanAtInscan) {
		this.createDelScanAtInscan = createDelScanAtInscan;
	}

	public ReportServerCluster getReportServerCluster() {
		return reportServerCluster;
	}

	public void setReportServerCluster(ReportServerCluster reportServerCluster) {
		this.reportServerCluster = reportServerCluster;
	}

	public boolean isDelNoteAllowAllProducts() {
		return delNoteAllowAllProducts;
	}

	public void setDelNoteAllowAllProducts(boolean delNoteAllowAllProducts) {
		this.delNoteAllowAllProducts = delNoteAllowAllProducts;
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public List<ComportConfiguration> getComportConfigurations() {
		return comportConfigurations;
	}

	public void setComportConfigurations(List<ComportConfiguration> comportConfigurations) {
		this.comportConfigurations = comportConfigurations;
	}

	public List<WorkstationUHFReader> getWorkstationUHFReaders() {
		return workstationUHFReaders;
	}

	/**
	 * Replaces the whole reader list; entries are not merged with the previous list, and passing
	 * null drops all of them.
	 */
	public void setWorkstationUHFReaders(List<WorkstationUHFReader> workstationUHFReaders) {
		this.workstationUHFReaders = workstationUHFReaders;
	}

	public List<PrinterPerWorkstation> getPrinterPerWorkstation() {
		return printerPerWorkstation;
	}

	public void setPrinterPerWorkstation(List<PrinterPerWorkstation> printerPerWorkstation) {
		this.printerPerWorkstation = printerPerWorkstation;
	}

	public List<WorkstationSpecialScans> getWorkstationSpecialScans() {
		return workstationSpecialScans;
	}

	public void setWorkstationSpecialScans(List<WorkstationSpecialScans> workstationSpecialScans) {
		this.workstationSpecialScans = workstationSpecialScans;
	}

	public List<RemotePeripheralAgentUse> getRemotePeripheralAgentUseList() {
		return remotePeripheralAgentUseList;
	}

	public void setRemotePeripheralAgentUseList(List<RemotePeripheralAgentUse> remotePeripheralAgentUseList) {
		this.remotePeripheralAgentUseList = remotePeripheralAgentUseList;
	}

	public WorkstationOutClBatch getWorkstationOutClBatch() {
		return workstationOutClBatch;
	}

	public void setWorkstationOutClBatch(WorkstationOutClBatch workstationOutClBatch) {
		this.workstationOutClBatch = workstationOutClBatch;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	/**
	 * Returns the stored java.sql.Date object itself, which is mutable through setTime, so
	 * changing the returned value changes this workstation's date.
	 */
	public java.sql.Date getDateLastUsed() {
		return dateLastUsed;
	}

	public void setDateLastUsed(java.sql.Date dateLastUsed) {
		this.dateLastUsed = dateLastUsed;
	}

	public boolean isDelNoteAllowDeliveryVariations() {
		return delNoteAllowDeliveryVariations;
	}

	public void setDelNoteAllowDeliveryVariations(boolean delNoteAllowDeliveryVariations) {
		this.delNoteAllowDeliveryVariations = delNoteAllowDeliveryVariations;
	}

	public boolean isDelNoteAddForCounting() {
		return delNoteAddForCounting;
	}

	public void setDelNoteAddForCounting(boolean delNoteAddForCounting) {
		this.delNoteAddForCounting = delNoteAddForCounting;
	}

	public boolean isDelNoteAddFromDelStd() {
		return delNoteAddFromDelStd;
	}

	public void setDelNoteAddFromDelStd(boolean delNoteAddFromDelStd) {
		this.delNoteAddFromDelStd = delNoteAddFromDelStd;
	}

	public boolean isWeightChangePast() {
		return weightChangePast;
	}

	public void setWeightChangePast(boolean weightChangePast) {
		this.weightChangePast = weightChangePast;
	}

	public boolean isWeightChangeDate() {
		return weightChangeDate;
	}

	public void setWeightChangeDate(boolean weightChangeDate) {
		this.weightChangeDate = weightChangeDate;
	}

	public boolean isWeightCreateInPastWeek() {
		return weightCreateInPastWeek;
	}

	public void setWeightCreateInPastWeek(boolean weightCreateInPastWeek) {
		this.weightCreateInPastWeek = weightCreateInPastWeek;
	}

	public boolean isWeightOnlyProcessing() {
		return weightOnlyProcessing;
	}

	public void setWeightOnlyProcessing(boolean weightOnlyProcessing) {
		this.weightOnlyProcessing = weightOnlyProcessing;
	}

	public boolean isWeightRecEmployeeNo() {
		return weightRecEmployeeNo;
	}

	public void setWeightRecEmployeeNo(boolean weightRecEmployeeNo) {
		this.weightRecEmployeeNo = weightRecEmployeeNo;
	}

	public boolean isAutomaticAddPrefix() {
		return automaticAddPrefix;
	}

	public void setAutomaticAddPrefix(boolean automaticAddPrefix) {
		this.automaticAddPrefix = automaticAddPrefix;
	}

	public boolean isStartClientMaximized() {
		return startClientMaximized;
	}

	public void setStartClientMaximized(boolean startClientMaximized) {
		this.startClientMaximized = startClientMaximized;
	}

	public int getAddOutscans() {
		return addOutscans;
	}

	public void setAddOutscans(int addOutscans) {
		this.addOutscans = addOutscans;
	}

	public int getPrintOrderForm() {
		return printOrderForm;
	}

	public void setPrintOrderForm(int printOrderForm) {
		this.printOrderForm = printOrderForm;
	}

	public boolean isAllowFreeOfChargeDeliv() {
		return allowFreeOfChargeDeliv;
	}

	public void setAllowFreeOfChargeDeliv(boolean allowFreeOfChargeDeliv) {
		this.allowFreeOfChargeDeliv = allowFreeOfChargeDeliv;
	}

	public boolean isMultiReadScannerAttached() {
		return multiReadScannerAttached;
	}

	public void setMultiReadScannerAttached(boolean multiReadScannerAttached) {
		this.multiReadScannerAttached = multiReadScannerAttached;
	}

	public long getDefaultDeptNo() {
		return defaultDeptNo;
	}

	public void setDefaultDeptNo(long defaultDeptNo) {
		this.defaultDeptNo = defaultDeptNo;
	}

	public String getDefaultWeighingCategCode() {
		return defaultWeighingCategCode;
	}

	public void setDefaultWeighingCategCode(String defaultWeighingCategCode) {
		this.defaultWeighingCategCode = defaultWeighingCategCode;
	}

	public boolean isPrintCrSticker() {
		return printCrSticker;
	}

	public void setPrintCrSticker(boolean printCrSticker) {
		this.printCrSticker = printCrSticker;
	}

	public SignalLightsSet getSignalLightsSet() {
		return signalLightsSet;
	}

	public void setSignalLightsSet(SignalLightsSet signalLightsSet) {
		this.signalLightsSet = signalLightsSet;
	}

	public int getImageSize() {
		return imageSize;
	}

	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	public String getWebCamDeviceName() {
		return webCamDeviceName;
	}

	public void setWebCamDeviceName(String webCamDeviceName) {
		this.webCamDeviceName = webCamDeviceName;
	}

	public String getWebCamDriverName() {
		return webCamDriverName;
	}

	public void setWebCamDriverName(String webCamDriverName) {
		this.webCamDriverName = webCamDriverName;
	}

	public boolean isUnattendedUHFScanStation() {
		return unattendedUHFScanStation;
	}

	public void setUnattendedUHFScanStation(boolean unattendedUHFScanStation) {
		this.unattendedUHFScanStation = unattendedUHFScanStation;
	}

	public TransactionType getUnattendedScanTransactType() {
		return unattendedScanTransactType;
	}

	public void setUnattendedScanTransactType(TransactionType unattendedScanTransactType) {
		this.unattendedScanTransactType = unattendedScanTransactType;
	}

	public boolean isShowAtUHFMonitor() {
		return showAtUHFMonitor;
	}

	public void setShowAtUHFMonitor(boolean showAtUHFMonitor) {
		this.showAtUHFMonitor = showAtUHFMonitor;
	}

	public ProductionProcessBuffer getProductionProcessBuffer() {
		return productionProcessBuffer;
	}

	public void setProductionProcessBuffer(ProductionProcessBuffer productionProcessBuffer) {
		this.productionProcessBuffer = productionProcessBuffer;
	}

	public boolean isAutoCloseReportScr() {
		return autoCloseReportScr;
	}

	public void setAutoCloseReportScr(boolean autoCloseReportScr) {
		this.autoCloseReportScr = autoCloseReportScr;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	/**
	 * Takes the architecture as an int code rather than text, unlike the operating system name set
	 * just above.
	 */
	public void setOsArchitecture(int osArchitecture) {
		this.osArchitecture = osArchitecture;
	}

	/**
	 * A long, so values beyond 2147483647, the int maximum, fit.
	 */
	public void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}

	public void setPrinterPerWorkstationName(String printerPerWorkstationName) {
		this.printerPerWorkstationName = printerPerWorkstationName;
	}

	/**
	 * Keeps the DTOCode reference as given; it is a separate field from the
	 * workstationLabelPrinters list.
	 */
	public void setLabelPrinterCodeDesc(DTOCode labelPrinterCodeDesc) {
		this.labelPrinterCodeDesc = labelPrinterCodeDesc;
	}

	public String getCurrentBatchNo() {
		return currentBatchNo;
	}

	/**
	 * The batch number and weight are set by separate calls, so a read between the two calls sees
	 * the new number with the old weight.
	 */
	public void setCurrentBatchNo(String currentBatchNo) {
		this.currentBatchNo = currentBatchNo;
	}

	public double getCurrentBatchWeight() {
		return currentBatchWeight;
	}

	public void setCurrentBatchWeight(double currentBatchWeight) {
		this.currentBatchWeight = currentBatchWeight;
	}

	/**
	 * Uses get instead of is for a boolean; JavaBeans introspection accepts either prefix for
	 * booleans, but calls in code must use this exact name.
	 */
	public boolean getFinalizingPackingNotes() {
		return finalizingPackingNotes;
	}

	public void setFinalizingPackingNotes(boolean finalizingPackingNotes) {
		this.finalizingPackingNotes = finalizingPackingNotes;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public int getPutUpDocuments() {
		return putUpDocuments;
	}

	public void setPutUpDocuments(int putUpDocuments) {
		this.putUpDocuments = putUpDocuments;
	}

	public String getIPAddress() {
		return iPAddress;
	}

	/**
	 * No format check; a host name or an IPv6 literal is stored just as it arrives.
	 */
	public void setIPAddress(String iPAddress) {
		this.iPAddress = iPAddress;
	}

	public int getPortNumber() {
		return portNumber;
	}

	/**
	 * Values such as 70000 or -1 are stored without complaint.
	 */
	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public int getOutscanORPacks() {
		return outscanORPacks;
	}

	public void setOutscanORPacks(int outscanORPacks) {
		this.outscanORPacks = outscanORPacks;
	}

	public boolean isAllowCopyDeliveryNote() {
		return allowCopyDeliveryNote;
	}

	public void setAllowCopyDeliveryNote(boolean allowCopyDeliveryNote) {
		this.allowCopyDeliveryNote = allowCopyDeliveryNote;
	}

	public SpecialScan getLastUsedSpecialScan() {
		return lastUsedSpecialScan;
	}

	public void setLastUsedSpecialScan(SpecialScan lastUsedSpecialScan) {
		this.lastUsedSpecialScan = lastUsedSpecialScan;
	}

	public int getSpecialScanStartup() {
		return specialScanStartup;
	}

	public void setSpecialScanStartup(int specialScanStartup) {
		this.specialScanStartup = specialScanStartup;
	}

	public int getDigitalOutputPortNumber() {
		return digitalOutputPortNumber;
	}

	public void setDigitalOutputPortNumber(int digitalOutputPortNumber) {
		this.digitalOutputPortNumber = digitalOutputPortNumber;
	}

	public int getDigitalOutputCardNumber() {
		return digitalOutputCardNumber;
	}

	public void setDigitalOutputCardNumber(int digitalOutputCardNumber) {
		this.digitalOutputCardNumber = digitalOutputCardNumber;
	}

	public int getDigitalOutputChannelNumber() {
		return digitalOutputChannelNumber;
	}

	public void setDigitalOutputChannelNumber(int digitalOutputChannelNumber) {
		this.digitalOutputChannelNumber = digitalOutputChannelNumber;
	}

	public int getSocketProtocol() {
		return socketProtocol;
	}

	public void setSocketProtocol(int socketProtocol) {
		this.socketProtocol = socketProtocol;
	}

	public int getGarmentBatchScan() {
		return garmentBatchScan;
	}

	public void setGarmentBatchScan(int garmentBatchScan) {
		this.garmentBatchScan = garmentBatchScan;
	}

	public byte getCloseBatch() {
		return closeBatch;
	}

	/**
	 * Even a literal needs a cast: setCloseBatch(1) does not compile but setCloseBatch((byte) 1)
	 * does, because method calls do not narrow int constants.
	 */
	public void setCloseBatch(byte closeBatch) {
		this.closeBatch = closeBatch;
	}

	public byte getAllowCreateBatch() {
		return allowCreateBatch;
	}

	public void setAllowCreateBatch(byte allowCreateBatch) {
		this.allowCreateBatch = allowCreateBatch;
	}

	public int getPrintSortList() {
		return printSortList;
	}

	public void setPrintSortList(int printSortList) {
		this.printSortList = printSortList;
	}

	public int getPrintClientDeliveryNote() {
		return printClientDeliveryNote;
	}

	public void setPrintClientDeliveryNote(int printClientDeliveryNote) {
		this.printClientDeliveryNote = printClientDeliveryNote;
	}

	public int getPrintCompiledDelList() {
		return printCompiledDelList;
	}

	public void setPrintCompiledDelList(int printCompiledDelList) {
		this.printCompiledDelList = printCompiledDelList;
	}

	public int getPrintCustomerSticker() {
		return printCustomerSticker;
	}

	public void setPrintCustomerSticker(int printCustomerSticker) {
		this.printCustomerSticker = printCustomerSticker;
	}

	public boolean isDelProductFromCPL() {
		return delProductFromCPL;
	}

	public void setDelProductFromCPL(boolean delProductFromCPL) {
		this.delProductFromCPL = delProductFromCPL;
	}

	public boolean isDelCirculatingInventories() {
		return delCirculatingInventories;
	}

	public void setDelCirculatingInventories(boolean delCirculatingInventories) {
		this.delCirculatingInventories = delCirculatingInventories;
	}

	public UHFConcentrator getUhfConcentrator() {
		return uhfConcentrator;
	}

	public void setUhfConcentrator(UHFConcentrator uhfConcentrator) {
		this.uhfConcentrator = uhfConcentrator;
	}

	public TransactionType getUnattendedScanTransactTypeKnt() {
		return unattendedScanTransactTypeKnt;
	}

	public void setUnattendedScanTransactTypeKnt(TransactionType unattendedScanTransactTypeKnt) {
		this.unattendedScanTransactTypeKnt = unattendedScanTransactTypeKnt;
	}

	public String getRsSortingIPAddress() {
		return rsSortingIPAddress;
	}

	public void setRsSortingIPAddress(String rsSortingIPAddress) {
		this.rsSortingIPAddress = rsSortingIPAddress;
	}

	/**
	 * Returns the wrapper itself, which may be null.
	 */
	public Integer getRsSortingPortNumber() {
		return rsSortingPortNumber;
	}

	/**
	 * Accepts null, which clears the value; an int argument is boxed automatically.
	 */
	public void setRsSortingPortNumber(Integer rsSortingPortNumber) {
		this.rsSortingPortNumber = rsSortingPortNumber;
	}

	public Integer getRsSortingRackNumber() {
		return rsSortingRackNumber;
	}

	public void setRsSortingRackNumber(Integer rsSortingRackNumber) {
		this.rsSortingRackNumber = rsSortingRackNumber;
	}

	public Integer getRsSortingErrorBoxNumber() {
		return rsSortingErrorBoxNumber;
	}

	public void setRsSortingErrorBoxNumber(Integer rsSortingErrorBoxNumber) {
		this.rsSortingErrorBoxNumber = rsSortingErrorBoxNumber;
	}

	public String getPlcIPAddress() {
		return plcIPAddress;
	}

	public void setPlcIPAddress(String plcIPAddress) {
		this.plcIPAddress = plcIPAddress;
	}

	public int getPlcPortNumber() {
		return plcPortNumber;
	}

	public void setPlcPortNumber(int plcPortNumber) {
		this.plcPortNumber = plcPortNumber;
	}

	public boolean isHideMPDNCancelButton() {
		return hideMPDNCancelButton;
	}

	public void setHideMPDNCancelButton(boolean hideMPDNCancelButton) {
		this.hideMPDNCancelButton = hideMPDNCancelButton;
	}

	public boolean isHideMPDNEmailButton() {
		return hideMPDNEmailButton;
	}

	public void setHideMPDNEmailButton(boolean hideMPDNEmailButton) {
		this.hideMPDNEmailButton = hideMPDNEmailButton;
	}

	public boolean isHideMPDNAssignlButton() {
		return hideMPDNAssignlButton;
	}

	public void setHideMPDNAssignlButton(boolean hideMPDNAssignlButton) {
		this.hideMPDNAssignlButton = hideMPDNAssignlButton;
	}

	public boolean isAutoPrintCntSticker() {
		return autoPrintCntSticker;
	}

	public void setAutoPrintCntSticker(boolean autoPrintCntSticker) {
		this.autoPrintCntSticker = autoPrintCntSticker;
	}

	public boolean isPrintStrapLabel() {
		return printStrapLabel;
	}

	public void setPrintStrapLabel(boolean printStrapLabel) {
		this.printStrapLabel = printStrapLabel;
	}

	public PeripheralAgent getPeripheralAgent() {
		return peripheralAgent;
	}

	/**
	 * Sets the single agent reference; remotePeripheralAgentUseList is held separately and is not
	 * touched.
	 */
	public void setPeripheralAgent(PeripheralAgent peripheralAgent) {
		this.peripheralAgent = peripheralAgent;
	}

	/**
	 * Not null unless null was passed to setPreferenceOpenLastUsed.
	 */
	public PreferenceReopenLastUsedEnum getPreferenceOpenLastUsed() {
		return preferenceOpenLastUsed;
	}

	public HFReaderConfiguration getHfReaderConfiguration() {
		return hfReaderConfiguration;
	}

	/**
	 * Stores the HF reader configuration apart from the UHF readers and the concentrator, which
	 * have their own fields.
	 */
	public void setHfReaderConfiguration(HFReaderConfiguration hfReaderConfiguration) {
		this.hfReaderConfiguration = hfReaderConfiguration;
	}

	public void setPreferenceOpenLastUsed(PreferenceReopenLastUsedEnum preferenceOpenLastUsed) {
		this.preferenceOpenLastUsed = preferenceOpenLastUsed;
	}
}
