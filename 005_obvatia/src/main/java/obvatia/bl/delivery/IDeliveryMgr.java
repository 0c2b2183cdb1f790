package obvatia.bl.delivery;

import obvatia.bl.IGenericManager;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlAD;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.DTOCleanroomInfo;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.SortingColor;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.bl.scan.PoolOutScanInfoForOutscanSortBatch;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTOArrayList2;
import obvatia.dto.DTOCode;
import obvatia.dto.DTODouble;
import obvatia.dto.DTONumber;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.delivery.DTOCustomerPerExchangeCarts;
import obvatia.dto.delivery.DTODeliveryScansForGarmentDeliveryNotes;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.delivery.DTORouteInfoForAssignToRoute;
import obvatia.dto.delivery.DTOTSRouteExtraInfo;
import obvatia.dto.delivery.DTOTSRouteInfo;
import obvatia.dto.product.DTOProductForConsNote;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.dto.stackcheck.DTOPackingNoteStackCheck;
import obvatia.dto.unf.StartMyDayDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Every operation declared here throws the checked ServerArchipelException except
 * isDeliverySchemeActive and isMainRoute, so callers must handle that exception for all other
 * calls. Members inherited from IGenericManager are not redeclared here.
 */
public interface IDeliveryMgr extends IGenericManager {

    /**
     * The status is returned as a PersistentObject, so callers must cast it to the concrete status
     * type they expect for the given class name.
     */
    PersistentObject getStatus(String classname, String statusCode) throws ServerArchipelException;

    boolean hasPackingNoteLines(long pnid) throws ServerArchipelException;

    /**
     * The stop range is given as two ints and the date range as two strings. This overload takes
     * an explicit list of distribution points rather than a filter form.
     */
    void generatePackingNotesForCustomerOrders(CallbackObject callback,
                                               ArrayList<DistributionPoint> distributionPoints,
                                               long plantDepartmentId,
                                               long pwbId,
                                               long routeId,
                                               int stopNrFrom,
                                               int stopNrTo,
                                               String dateString,
                                               String dateStringTo,
                                               boolean applyDateRangeToOrders,
                                               boolean printAfter) throws ServerArchipelException;

    /**
     * All generation parameters are bundled in one DTOGeneratePackingNote instead of passed
     * individually.
     */
    void generatePackingNotes(CallbackObject callback, DTOGeneratePackingNote params) throws ServerArchipelException;

    /**
     * Overload resolution relies on this long positional list: a swapped pair of same-typed
     * arguments (for example two longs or two ints) still compiles, so keep the argument order
     * exactly as declared.
     */
    void generatePackingNotesFromGeneratePNForm(CallbackObject callback,
                                                int mode,
                                                int sortOrder,
                                                long plantId,
                                                long businessUnitId,
                                                long routeId,
                                                boolean usePnOrder,
                                                boolean withoutDate,
                                                String dateFrom,
                                                String dateTo,
                                                int stopNrFrom,
                                                int stopNrTo,
                                                long customerId,
                                                long departmentId,
                                                long distributionPointId,
                                                long deliveryDayId,
                                                long contractId,
                                                long workOrderId,
                                                String email,
                                                String remark,
                                                long schemeId,
                                                long productId,
                                                boolean eDeliveryNote,
                                                String reference,
                                                int packingNoteNrFrom,
                                                boolean transferOrder,
                                                boolean recalculate) throws ServerArchipelException;

    /**
     * Both packing note ids are longs and are passed side by side, so swapping them compiles
     * silently.
     */
    PersistentObject getPNWithCacheAndRemovePrevPNFromCache(long packingNoteId,
                                                            long packingNoteIdPrev,
                                                            boolean fromCache,
                                                            boolean addToCache) throws ServerArchipelException;

    /**
     * This takes three separate cache-related booleans in a row. Passing them in the wrong order
     * still compiles.
     */
    PackingNote getPackingNote(long packingNoteId, boolean fromCache, boolean decachable, boolean useCache) throws
        ServerArchipelException;

    PackingNote getLastPackingNote(long customerId) throws ServerArchipelException;

    /**
     * This overload returns a long. The two-argument addPackingNote further down returns a
     * PersistentObject instead, so callers needing the stored object must use that one.
     */
    long addPackingNote(PersistentObject packingNote) throws ServerArchipelException;

    long updatePackingNote(PersistentObject packingNote,
                           boolean checkArchived) throws ServerArchipelException;

    /**
     * This is the filter-driven form of cancelPackingNotes. A second overload takes an explicit
     * List<DTOPackingNote> instead. Dates appear both as dateString/dateStringTo and as
     * dateFrom/dateTo, all strings, so callers must pass them in the same text form the other
     * string dates use.
     */
    void cancelPackingNotes(CallbackObject callback,
                            int reportMode,
                            long plantId,
                            long plantDepartmentId,
                            String dateString,
                            String dateStringTo,
                            long routeType,
                            long routeNr,
                            long customerId,
                            long productId,
                            long productSizeId,
                            long stopNumber,
                            long cleaningPeriod,
                            long deliveryDirectionId,
                            long contractId,
                            long containerId,
                            String dateFrom,
                            String dateTo,
                            boolean checkAllRoutes,
                            boolean isMultiRead,
                            boolean justCache,
                            boolean printAfter,
                            long functionRightId) throws ServerArchipelException;

    /**
     * The result is a raw ArrayList, so element types are unchecked and callers must cast each
     * element.
     */
    ArrayList reprintPackingNotes(CallbackObject callback,
                                  int reportMode,
                                  long plantId,
                                  long plantDepartmentId,
                                  String dateString,
                                  String dateStringTo,
                                  long routeType,
                                  long routeNr,
                                  long customerId,
                                  long productId,
                                  long productSizeId,
                                  long stopNumber,
                                  long cleaningPeriod,
                                  long deliveryDirectionId,
                                  long contractId,
                                  long containerId,
                                  String dateFrom,
                                  String dateTo,
                                  boolean checkCancelledRoutes,
                                  boolean justCache,
                                  long functionRightId) throws ServerArchipelException;

    /**
     * The flags are positional booleans of the same type, so misordered arguments still compile.
     */
    void cleanUpDeliveryNotes(CallbackObject callback,
                              boolean useReportMode,
                              boolean useDeliveryNotesList,
                              boolean useWeighingTicketsRecord,
                              long param1,
                              boolean deleteViewRecords,
                              boolean filterPlantDepartment) throws ServerArchipelException;

    /**
     * The result is only a boolean; callers get no detail on why a clean-up would be refused.
     */
    boolean checkBeforeCleanUpDeliveryNotes(int countOfAllRecords,
                                            boolean checkAgainstPlantDepartments,
                                            boolean activeRecords,
                                            boolean exactRecord,
                                            long functionRightId) throws ServerArchipelException;

    /**
     * Unlike reprintPackingNotes, this has no checkCancelledRoutes flag; the remaining parameters
     * appear in the same order.
     */
    ArrayList reprintDeliveryNotes(CallbackObject callback,
                                   int reportMode,
                                   long plantId,
                                   long plantDepartmentId,
                                   String dateString,
                                   String dateStringTo,
                                   long routeType,
                                   long routeNr,
                                   long customerId,
                                   long productId,
                                   long productSizeId,
                                   long stopNumber,
                                   long cleaningPeriod,
                                   long deliveryDirectionId,
                                   long contractId,
                                   long containerId,
                                   String dateFrom,
                                   String dateTo,
                                   boolean justCache,
                                   long functionRightId) throws ServerArchipelException;

    /**
     * This processes a single note. processDeliveryNotes further down takes a list and returns the
     * resulting consignment notes.
     */
    void processDeliveryNote(PersistentObject packingNote,
                             Plant plant,
                             boolean calcDefaultPacking,
                             boolean access) throws ServerArchipelException;

    /**
     * This is one of two overloads with the same name and very different parameter lists. Both
     * return a raw ArrayList, and the nested HashMap arguments are keyed by Long ids.
     */
    ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject callback,
                                                     long plantDepartmentId,
                                                     List<RouteControl> routeTypes,
                                                     List<CustomerLink> customerTypes,
                                                     List<DepartmentLink> departmentTypes,
                                                     List<DistributionPointLink> dpTypes,
                                                     long routeNumber,
                                                     long stop,
                                                     ArrayList packingNoteTypes,
                                                     BatchJobContent batchJobContent,
                                                     String reference,
                                                     long antigermsFunctionRight,
                                                     long antigermsId,
                                                     long functionRightId,
                                                     HashMap<Long, ArrayList<DeliveryPoint>> patientTypes,
                                                     int reportMode,
                                                     boolean immobilised,
                                                     int routeStopNumber,
                                                     long cleaningPeriodId,
                                                     HashMap<Long, HashMap<Long, ArrayList<Long>>> contractTypes,
                                                     int delnoteCount,
                                                     long defaultVisitsAtHomeCount) throws ServerArchipelException;

    /**
     * The report mode is a long here, while several other methods take it as an int.
     */
    ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(long deliveryNoteType,
                                                               long customerId,
                                                               long patientId,
                                                               long deliveryDayId,
                                                               long reportMode) throws ServerArchipelException;

    /**
     * The customerId and routeStatusId parameters are raw ArrayLists, so their element types are
     * unchecked at compile time.
     */
    ArrayList<PackingNote> getDeliveryNotesInProgressForCompletenessCheckScans(long internalNumber,
                                                                               ArrayList customerId,
                                                                               List<CustomerLink> responseList,
                                                                               List<DepartmentLink> patientTypes,
                                                                               ArrayList routeStatusId,
                                                                               long cleaningPeriodId,
                                                                               long routeViewId,
                                                                               PlantDepartment plantDepartment,
                                                                               HashMap<Long, ArrayList<DeliveryPoint>> patientIdHashMap) throws
        ServerArchipelException;

    /**
     * The next number comes back as a PersistentObject and has to be cast by the caller.
     */
    PersistentObject getNextNoteNumber(long countryId,
                                       long noteType) throws ServerArchipelException;

    PackingNoteLine getPackingNoteLineFromDeliveryNoteDialog(long packingNoteId) throws ServerArchipelException;

    long addPackingNoteLine(PersistentObject packingNoteLine) throws ServerArchipelException;

    void updatePackingNoteLine(PackingNoteLine packingNoteLine) throws ServerArchipelException;

    void deletePackingNoteLine(PersistentObject packingNoteLine) throws ServerArchipelException;

    List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID, long customerID,
                                                          long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, java.sql.Timestamp ts,
                                                          long deliveryDate, int origin, long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU,
                                                          boolean addRQA, long correctionReasonCodeID) throws ServerArchipelException;

    /**
     * The result is an int rather than a boolean, so callers can tell more than two outcomes
     * apart.
     */
    int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteId) throws ServerArchipelException;

    boolean existOtherPNNotCompleted(long packingNoteId,
                                     String statusCode) throws ServerArchipelException;

    /**
     * The report mode is a long here. The sibling generateConsignmentNoteForRoutes takes int route
     * ids instead.
     */
    List<ConsignmentNote> generateConsignmentNoteForRoute(CallbackObject callback,
                                                          long reportMode,
                                                          long plantDepartmentId,
                                                          String dateString) throws ServerArchipelException;

    List<ConsignmentNote> generateConsignmentNoteForRoutes(CallbackObject callback,
                                                           long executionNumber,
                                                           int routeInstructionId,
                                                           int routeControlId,
                                                           String dateString) throws ServerArchipelException;

    List<ConsignmentNote> generateConsignmentNoteForCustomer(CallbackObject callback,
                                                             long distributionPointId,
                                                             long departmentId,
                                                             long plantDepartmentId,
                                                             long distributionPointSDLId,
                                                             String dateString,
                                                             String dateString1,
                                                             String reference,
                                                             boolean includeBilledNotes,
                                                             String enumerationId) throws ServerArchipelException;

    /**
     * This overload takes long route ids and one date. The next overload takes an extra
     * executionNumber, int route ids and two dates. An int literal in the second position selects
     * the five-argument form only when the argument count matches, so check the count when
     * calling.
     */
    List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long routeInstructionId,
                                                             long routeControlId,
                                                             String dateString,
                                                             String behandelcode) throws ServerArchipelException;

    List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long executionNumber,
                                                             int routeInstructionId,
                                                             int routeControlId,
                                                             String dateString,
                                                             String dateString1) throws ServerArchipelException;

    List<ConsignmentNote> getConsignmentNotesForCustomerAndDate(long customerId,
                                                                long departmentId,
                                                                String dateFrom,
                                                                String dateTo,
                                                                String reference) throws ServerArchipelException;

    long addDeliveryVariationsAndUnrelatedLoan(DeliveryVariations deliveryVariations,
                                               long korstChargeFunctionRight,
                                               boolean casualDelivery) throws ServerArchipelException;

    /**
     * Returns the created variations as a typed list. The DTOStandardDelivery carries the
     * standard-delivery selection.
     */
    List<DeliveryVariations> addZeroLines(CallbackObject callback,
                                          DTOStandardDelivery standardDeliveryParam,
                                          boolean calSaturdayDeliveryScheme) throws ServerArchipelException;

    List<DeliveryVariations> copyDeliveryStandard(CallbackObject callback,
                                                  DTOStandardDelivery standardDelivery,
                                                  boolean removeCircInv) throws ServerArchipelException;

    /**
     * About thirty positional parameters, many of them booleans in a row. Any reordering of the
     * booleans still compiles, so match the declaration exactly.
     */
    void cleanUpDeliveryVariations(CallbackObject callback,
                                   long plantDepartmentId,
                                   long customerId,
                                   long stopNumber,
                                   long cleaningPeriodId,
                                   long deliveryDirectionId,
                                   long contractId,
                                   long locationId,
                                   long productId,
                                   long productSizeId,
                                   long routeId,
                                   int stopNrFrom,
                                   int stopNrTo,
                                   int reportMode,
                                   boolean updateCostKey,
                                   boolean useInKdfNumber,
                                   boolean customerRestrictionsOnScanning,
                                   boolean equipmentNumberInKdf,
                                   boolean strengthExemption,
                                   boolean isMultiRead,
                                   boolean deleteUnrelatedRecords,
                                   boolean deleteVoucher,
                                   boolean deleteDelNoteLines,
                                   boolean deleteScanRecords,
                                   boolean deleteReturnRecords,
                                   int cleanUpMode,
                                   boolean deleteAdjustmentRecords,
                                   boolean removeViewRecords,
                                   boolean cleanUpDeliveryVariations) throws ServerArchipelException;

    void processWeighingTicket(WeighingTicket weighingTicket) throws ServerArchipelException;

    /**
     * This takes a batch of ticket ids as a primitive long array. An empty array is legal at the
     * type level.
     */
    void processMultipleWeighingTickets(long[] weighingTicketIds) throws ServerArchipelException;

    long addWeighingTicket(WeighingTicket weighingTicket) throws ServerArchipelException;

    boolean isTransferTicket(long weighingTicketId) throws ServerArchipelException;

    /**
     * Both the argument ad and the result are raw ArrayLists.
     */
    ArrayList getAllWeighingTicketsForTSSearchField(SelectionCriteria criteria,
                                                    ArrayList ad) throws ServerArchipelException;

    void cleanUpWeighingTickets(CallbackObject callback,
                                boolean deleteStay,
                                boolean deleteLinkedDelNoteLines,
                                boolean correctWeight,
                                boolean deleteActive,
                                boolean onlyViewRecords,
                                long plantDepartmentId) throws ServerArchipelException;

    /**
     * The dates here are longs, unlike the string dates used by most other cancel and reprint
     * methods. A second cancelWeighingTickets overload takes only a long array.
     */
    void cancelWeighingTickets(CallbackObject callback,
                               boolean cleanWeighing,
                               long plantDepartmentId,
                               long customerId,
                               long departmentId,
                               long dateFrom,
                               long dateTo,
                               long functionRightId,
                               boolean updateViewTables) throws ServerArchipelException;

    ArrayList reprintWeighingTickets(CallbackObject callback,
                                     boolean nummer,
                                     long plantDepartmentId,
                                     long behandelcodesCsc,
                                     long invoiceId,
                                     long contractId,
                                     long ifNumberIsOn,
                                     long pwbId) throws ServerArchipelException;

    List getAllWeighingTicketLines(long weighingTicketId) throws ServerArchipelException;

    /**
     * pwbId is a String here and in updateWeighingTicketLineRetTimestamp, while other methods take
     * pwbId as a long.
     */
    WeighingTicketLine addWeighingTicketLineRetObj(WeighingTicketLine weighingTicketLine,
                                                   String pwbId) throws ServerArchipelException;

    /**
     * Returns a java.sql.Timestamp instead of the updated line.
     */
    java.sql.Timestamp updateWeighingTicketLineRetTimestamp(WeighingTicketLine weighingTicketLine,
                                                            String pwbId) throws ServerArchipelException;

    /**
     * This deletes a weighing ticket line by id. The two-argument overload below takes a long and
     * a String and is selected only when a second String argument is passed.
     */
    void deleteWeighingTicketLine(long id) throws ServerArchipelException;

    void deleteWeighingTicketLine(long dateString,
                                  String dateStringTo) throws ServerArchipelException;

    ArrayList getFutureAdjustments(long customerId,
                                   long costCenterId,
                                   long productId,
                                   long productSizeId,
                                   int actualWeightId) throws ServerArchipelException;

    ArrayList getAllUnrelatedLoans(long customerId,
                                   boolean includeClosed,
                                   long countryId,
                                   String dateString) throws ServerArchipelException;

    void saveAllUnrelatedLoans(ArrayList unrelatedLoans) throws ServerArchipelException;

    ArrayList getAllRoutesFromRouteControls(SelectionCriteria dateString) throws ServerArchipelException;

    ArrayList getAllRoutesForSchemes(SelectionCriteria selectionCriteria,
                                     ArrayList<DeliveryScheme> schemes) throws ServerArchipelException;

    /**
     * Returns a typed List<Route>. The similarly named getAllRoutesForDay overloads return raw
     * ArrayLists.
     */
    List<Route> getAllRoutesForCustomerForDay(long customerId,
                                              long deliveryDayId,
                                              long routeSelector,
                                              long natnr,
                                              boolean onlyValidRoutes,
                                              long activeRecordNumber) throws ServerArchipelException;

    ArrayList getAllRouteStopsForCustomerForDay(long customerId,
                                                long deliveryDayId,
                                                long planning,
                                                long deliverId,
                                                long activeRecordNumber) throws ServerArchipelException;

    /**
     * There are three getAllRoutesForDay overloads. This one takes two arguments. The two
     * four-argument forms differ only in their last parameter: boolean in one, long in the other.
     * A boolean argument picks the first and a numeric argument picks the second.
     */
    ArrayList getAllRoutesForDay(long deliveryDayId,
                                 String reference) throws ServerArchipelException;

    ArrayList getAllRoutesForDay(long customerId,
                                 long deliveryDayId,
                                 String loadOptimizerId,
                                 boolean onlyValidRoutes) throws ServerArchipelException;

    ArrayList getAllRoutesForDay(long customerId,
                                 long deliveryDayId,
                                 String dateLastVisitedScheme,
                                 long planning) throws ServerArchipelException;

    ArrayList getAllRoutesForDayAndSystemUser(long customerId,
                                              long deliveryDayId,
                                              String userCSC) throws ServerArchipelException;

    ArrayList getAllActiveRoutesForTS(long plantDepartmentId,
                                      long packingNoteId,
                                      long behandelcodesIdx,
                                      long patientId) throws ServerArchipelException;

    ArrayList getAllActiveRoutesForTSPWB(long plantDepartmentId,
                                         long activeRecordNumber,
                                         long customerId) throws ServerArchipelException;

    ArrayList getAllRoutesForCombo(long plantDepartmentId,
                                   String activeRecordNumber,
                                   boolean newMaterialTier) throws ServerArchipelException;

    void deleteRouteStop(long customerId) throws ServerArchipelException;

    /**
     * Despite the name, no date parameter is taken: only a customer id, route type and route
     * number.
     */
    RouteStop getRouteStopForCustomerForDate(long customerId,
                                             long routeType,
                                             long routeNr) throws ServerArchipelException;

    RouteStop getRouteStopForCustomerForDateBU(long behandelcodesIdx,
                                               long customerId,
                                               long planning1Id,
                                               long planning2) throws ServerArchipelException;

    RouteStop getRouteStopForCustomerForRoute(long routeType,
                                              long routeNr,
                                              long customerId) throws ServerArchipelException;

    /**
     * The name mentions a customer, but only the route type and number are passed.
     */
    boolean hasRouteStopsForCustomerAndRoute(long routeType,
                                             long routeNr) throws ServerArchipelException;

    List<SortBatchDefinitionContentDTO> getAllSortBatchDefinitionsContents(long activeRecordNumber) throws
        ServerArchipelException;

    ArrayList getContentsPerSortBatch(long internalNumber) throws ServerArchipelException;

    /**
     * There are two overloads. This one returns a raw List. The two-argument form adds a
     * loadWeights flag and returns a raw ArrayList.
     */
    List getAllRouteStops(long customerId) throws ServerArchipelException;

    ArrayList getAllRouteStops(long customerId,
                               boolean loadWeights) throws ServerArchipelException;

    void updateAllRouteStops(long reportMode,
                             List routeInstructionStops) throws ServerArchipelException;

    ArrayList getAllSoilCountRoutesFromRouteControls(long answerId,
                                                     long customerId,
                                                     String nummer) throws ServerArchipelException;

    long addCorrectionPackingNote(PackingNote correctionPackingNote,
                                  boolean calcAdjustment) throws ServerArchipelException;

    void cancelCorrectionTicket(PackingNote packingNote) throws ServerArchipelException;

    /**
     * plantId is an int while the surrounding ids are longs.
     */
    PersistentObject getMaxFreqDeliverySchemePerStopForDay(long stopNumber,
                                                           int plantId,
                                                           long actualWeightId) throws ServerArchipelException;

    ArrayList getPackingNotesForRouteControls(List<RouteControl> routeControls,
                                              String fromRoute,
                                              String toRoute,
                                              boolean increase) throws ServerArchipelException;

    ArrayList getPackingNotesForRouteControl(RouteControl routeControl,
                                             String uncheckedParameter,
                                             String classname,
                                             boolean autoPrint) throws ServerArchipelException;

    /**
     * This overload takes four arguments. The five-argument one adds preLoadData; everything else
     * matches.
     */
    ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControlsArray,
                                         boolean condition,
                                         long delNoteEmployeeId,
                                         long grandTotalPresentId) throws ServerArchipelException;

    ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControlsArray,
                                         boolean condition,
                                         long delNoteEmployeeId,
                                         long grandTotalPresentId,
                                         boolean preLoadData) throws ServerArchipelException;

    void updateAllDeliveriesAndPickUps(RouteControlsArray startRouteControls,
                                       List deliveries) throws ServerArchipelException;

    void processDeliveriesAndPickUps(RouteControlsArray oldRoutes,
                                     List deliveries) throws ServerArchipelException;

    void updateStraightEvenReturnRecordsForAllRoutes(List<RouteControl> movedStops) throws ServerArchipelException;

    /**
     * Returns an int count or code, not a boolean. plantId is an int between long parameters.
     */
    int checkQuantityOfDeliveryVariation(long classname,
                                         long autoVillesapp,
                                         long fixedIntervalLocationId,
                                         long costCenterId,
                                         long deliverVia,
                                         long countryId,
                                         int plantId,
                                         long packingNoteId) throws ServerArchipelException;

    void cleanUpPickUpQuantities(CallbackObject callback,
                                 long priceType,
                                 long age,
                                 long stopNumber,
                                 long cleaningPeriodId,
                                 long productId,
                                 long routeStartDate1,
                                 long routeStartBSN,
                                 long routeStartDate2,
                                 String extraUnreturnedQuantity,
                                 int reportMode) throws ServerArchipelException;

    /**
     * The method name is spelled "ge" and callers must use it exactly as declared.
     */
    ArrayList<DeliverySchemesPerStop> geAllDeliverySchemesPerStop(long priceGroupId,
                                                                  boolean loadSchemesOnly,
                                                                  boolean scannable) throws ServerArchipelException;

    int isRouteStopDefined(long priceType,
                           long age,
                           int stopNumber,
                           long deliveryDayId,
                           long packingNoteId) throws ServerArchipelException;

    boolean isRouteStopDefinedForRoute(long activeRecordNumber) throws ServerArchipelException;

    int canDeleteRouteStop(long plantDepartmentId,
                           long deliveryDayId,
                           long weighingTicketLineId) throws ServerArchipelException;

    int canDeleteDeliveryDay(long packingNoteId,
                             long renterId,
                             long pwbId) throws ServerArchipelException;

    int canDeleteDeliveryScheme(long priceType,
                                long age) throws ServerArchipelException;

    /**
     * There are two deleteDeliveryScheme overloads, with three and four long parameters. The
     * argument count alone selects between them.
     */
    void deleteDeliveryScheme(long nummer,
                              long packingNoteId,
                              long internalNumber) throws ServerArchipelException;

    void deleteDeliveryScheme(long delNoteEmployeeId,
                              long grandTotalPresentId,
                              long delNoteEmployeeId1,
                              long grandTotalPresentId1) throws ServerArchipelException;

    void printBundleTags(CallbackObject callback,
                         ArrayList packingNoteTypes,
                         String printBundleTagsRequest,
                         String scanType,
                         String newRoute) throws ServerArchipelException;

    void printGarmentBundleTags(CallbackObject callback,
                                ArrayList packingNoteTypes,
                                String dateString,
                                String printer,
                                String dateString1) throws ServerArchipelException;

    ArrayList getDetailsAllPackingAndDeliveryNotes(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * Accepts List<?> so any element type compiles. Returns the consignment notes produced.
     */
    ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject callback,
                                                    List<?> packingNoteTypes,
                                                    Plant plant,
                                                    boolean delvarEmployeeId,
                                                    String delvarDeliveryEmployeeId,
                                                    long delvarDeliveryEmployeeId1) throws ServerArchipelException;

    void updateEmpWhenRequiredAtProcessDn(List<?> packingNoteTypes,
                                          long autoVillesapp) throws ServerArchipelException;

    boolean hasPackingnoteSoilCountProducts(long pnid,
                                            long fixEmpPackages,
                                            long behandelcodesCsc) throws ServerArchipelException;

    boolean havePackingnotesSoilCountProducts(List<PackingNote> packingNoteTypes) throws ServerArchipelException;

    int getOnSiteInvQuantityPerPLPDP(long plpdpId,
                                     long productId) throws ServerArchipelException;

    int getOnSiteInvQuantityPerPLPC(long pkgsize,
                                    long deliveryPointId) throws ServerArchipelException;

    boolean canDeletePLPDPcheckOnSiteInv(long weekday) throws ServerArchipelException;

    /**
     * This overload takes explicit DTOPackingNote entries instead of the long filter list of the
     * other cancelPackingNotes.
     */
    void cancelPackingNotes(CallbackObject callback,
                            List<DTOPackingNote> packingNoteParams,
                            boolean currentUserIndicator,
                            String reportCode) throws ServerArchipelException;

    ArrayList getAllOnSiteInventoryAdjustmentsPerDP(long priceGroupId,
                                                    long packingNoteId) throws ServerArchipelException;

    void updateOnSiteInventories(ArrayList onSiteInventories) throws ServerArchipelException;

    /**
     * There are two overloads of existsOutstandingStraightEvenReturns, with two and six long
     * parameters. They are selected by argument count only.
     */
    boolean existsOutstandingStraightEvenReturns(long routeControlId,
                                                 long departmentId) throws ServerArchipelException;

    boolean existsOutstandingStraightEvenReturns(long fixedIntervalLocationId,
                                                 long locationId,
                                                 long pullLocationId,
                                                 long spareServicemanId,
                                                 long activeRecordNumber,
                                                 long priority) throws ServerArchipelException;

    boolean existsStraightEvenReturnsForRouteControl(long routeControlId) throws ServerArchipelException;

    boolean existsMovedStopsForRouteControl(long locationId) throws ServerArchipelException;

    ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl,
                                                  int updateOpenItemAccount) throws ServerArchipelException;

    void assignPackingNotesToRC(RouteControl routeControl,
                                List packingNoteTypes) throws ServerArchipelException;

    List<ReportParam> getWeightsForReport(long reportMode,
                                          long customerId,
                                          long natnr,
                                          long teltnr,
                                          String clientCode,
                                          String phone,
                                          long processReturn,
                                          long connectOrder,
                                          boolean customerNr) throws ServerArchipelException;

    String getRouteListInstructions(long routeInstructionId) throws ServerArchipelException;

    boolean existsBulkPackingNotes(long routeControlId,
                                   long plant) throws ServerArchipelException;

    void checkOnSiteInvLimit(long routeInstructionId,
                             long telnrId,
                             long natnr,
                             long availableTumbler,
                             int attachWeightToProduct,
                             long packingNoteId) throws ServerArchipelException;

    ArrayList getAllPackingNotesForCombo(SelectionCriteria criteria) throws ServerArchipelException;

    PersistentObject addBinDeliveryNote(long internalNumber) throws ServerArchipelException;

    void cancelBinPackingNote(long packingNoteId) throws ServerArchipelException;

    /**
     * Works on a single note. processBulkPackingNotes does the same for a list of ids and returns
     * one consignment note per processed entry as a list.
     */
    ConsignmentNote processBulkPackingNote(long packingNoteId,
                                           boolean recalculatePrices) throws ServerArchipelException;

    List<ConsignmentNote> processBulkPackingNotes(List<Long> packingNoteIds,
                                                  boolean recalculatePrices) throws ServerArchipelException;

    long addContainer(Container container) throws ServerArchipelException;

    void updateContainer(Container container) throws ServerArchipelException;

    void inactivateContainer(PersistentObject history) throws ServerArchipelException;

    /**
     * This getContainer takes a String and returns a PersistentObject. The overload taking a long
     * returns a Container. The argument's static type decides which one is called.
     */
    PersistentObject getContainer(String reportMode) throws ServerArchipelException;

    /**
     * Returns the id as a primitive long, so "no match" must be signalled by a value or an
     * exception, never by null.
     */
    long getContainerID(SelectionCriteria criteria) throws ServerArchipelException;

    long addPackingNoteContainer(PackingNoteContainer packingNoteContainer) throws ServerArchipelException;

    /**
     * The first parameter is a PackingNoteContainer object, not an id.
     */
    void updatePackingNoteContainer(PackingNoteContainer nummer,
                                    long packingNoteId,
                                    long functionRightScanned) throws ServerArchipelException;

    PersistentObject getPackingNoteContainer(long scannable) throws ServerArchipelException;

    void deletePackingNoteContainer(long scannable) throws ServerArchipelException;

    List getAllPackingNoteContainerForPN(long scannable) throws ServerArchipelException;

    void changeContainerIDCode(Container container,
                               String webSite,
                               boolean ignoreMarkedForDeletion) throws ServerArchipelException;

    void addContainerSecondaryID(Container container,
                                 String reference) throws ServerArchipelException;

    /**
     * The boolean selects between two id forms, and the result is always a String.
     */
    String getContainerPrimaryOrSecondaryID(long containerId,
                                            boolean containerNumber) throws ServerArchipelException;

    ArrayList getDeliveriesToAllocatePerDepartment(long plantDepartmentId,
                                                   WebLanguagesDTO moment,
                                                   long routeType,
                                                   long routeNr,
                                                   long delNoteEmployeeId,
                                                   long height) throws ServerArchipelException;

    ArrayList getAllPackingDeliveryNotes(SelectionCriteria packingNoteId,
                                         boolean height) throws ServerArchipelException;

    /**
     * See also getNumberOfContainersPerDeliveryNoteWithDefault1, a separate method whose name
     * signals a default of 1.
     */
    int getNumberOfContainersPerDeliveryNote(long packingNoteId) throws ServerArchipelException;

    /**
     * There are two overloads: one takes a single long and the other a List<Long>. The argument
     * type selects the variant.
     */
    ArrayList getAllDistinctRouteNumbersForCombo(long activeRecordNumber) throws ServerArchipelException;

    double getTheoreticalWeightOfPackingNote(long plantDepartmentId,
                                             boolean excludeDeviceWithMarkForInactivity) throws
        ServerArchipelException;

    void storeAllPackingNotesLines(long packingNoteId,
                                   List packingNoteDetailses) throws ServerArchipelException;

    boolean hasShortagesForReport(long packingNoteId) throws ServerArchipelException;

    ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long activateColumn,
                                                          long behandelcode,
                                                          int contractId,
                                                          long selectedControlKeys) throws ServerArchipelException;

    void checkOnSiteInvLimitCircInventory(long routeInstructionId,
                                          long cleaningPeriodId,
                                          long operatorAgency,
                                          long availableTumbler,
                                          int attachWeightToProduct,
                                          long packingNoteId) throws ServerArchipelException;

    boolean isSortBatchSorted(long packingNoteId,
                              long behandelcodesIdx) throws ServerArchipelException;

    /**
     * The sortBatchIds list is a raw ArrayList.
     */
    void exportSortBatches(ArrayList sortBatchIds,
                           SortBatch behandelcode,
                           boolean operatorAgency) throws ServerArchipelException;

    void resetSortBatchExportData(ArrayList sortBatchIds) throws ServerArchipelException;

    ArrayList getSortBatchContentsForLuumakiExport(long userRightsPwb) throws ServerArchipelException;

    void exportDeliveryInfoToPassePartout(CallbackObject callback,
                                          long requestType,
                                          long deliveryDateProcessId) throws ServerArchipelException;

    long getNoOfCustGDefTaxChangedForWeighingCategory(long pnid,
                                                      long fromJobNo) throws ServerArchipelException;

    long getInvoiceBUForSalesNote(long plantDepartmentId,
                                  long delNoteEmployeeId) throws ServerArchipelException;

    void printASCIIDeliveryNote(CallbackObject callback,
                                ArrayList packingNoteIds,
                                int behandelcodesId,
                                boolean workCategory) throws ServerArchipelException;

    /**
     * Ten long parameters in a row. Any swap compiles, so keep them in declaration order.
     */
    boolean areDeliveryScansAvailable(long plantDepartmentId,
                                      long behandelcode,
                                      long jobNumberInt,
                                      long routeInstructionId,
                                      long routeControlId,
                                      long pnid,
                                      long mailTatus,
                                      long viewKey,
                                      long packingNoteId,
                                      long customerId) throws ServerArchipelException;

    List<CleanCountDelivery> getAllDeliveryVariationsAndCleanCounts(long packingNoteId,
                                                                    long costCenterId,
                                                                    long productId,
                                                                    long productSizeId,
                                                                    long strengthDepartmentId,
                                                                    long costKeyId) throws ServerArchipelException;

    long addCleanCountDelivery(PersistentObject cleanCountDelivery) throws ServerArchipelException;

    /**
     * The return type is a SortingColor, not the updated deliveries.
     */
    SortingColor updateCleanCountDeliveries(long departmentId,
                                            List<CleanCountDelivery> garmentDeliveries,
                                            boolean noEmployeeId) throws ServerArchipelException;

    ArrayList getContainersDifferenceForDeliveryNote(long dateString,
                                                     ArrayList pcCupboardIds) throws ServerArchipelException;

    ArrayList updatePackingNoteForShowOnInvoiceAppendix(long packingNoteId,
                                                        boolean showOnInvoiceAppendix) throws ServerArchipelException;

    List<PackingNote> generateDeliveryNotesFromWorkOrder(CallbackObject callback,
                                                         WorkOrderForDeliveryNoteGeneration autoVillesapp) throws
        ServerArchipelException;

    ArrayList getAllOptimaHistoryPerDate(long internalNumber,
                                         long plant) throws ServerArchipelException;

    ArrayList getAllOptimaNormOnDay(long hundredsFactor,
                                    long deliveryDate) throws ServerArchipelException;

    boolean existsDeliveryScans(long existsDeliveryScans) throws ServerArchipelException;

    boolean existsDeliveryScansForProdSizeFmPN(long affectedArticleId,
                                               long behandelcode,
                                               long productId,
                                               long articleId) throws ServerArchipelException;

    boolean existsScanRecordProduct(long packingNoteId,
                                    long numberKey,
                                    long nummerKey) throws ServerArchipelException;

    boolean packingNoteContainsWiperBox(long invoiceFromId) throws ServerArchipelException;

    ArrayList getPackingNotesForWiperSticker(ArrayList invoiceTypes) throws ServerArchipelException;

    BusinessUnit getBusinessUnitForRoute(long routeInstructionId) throws ServerArchipelException;

    long getBusinessUnitIDForRouteCustomerAndDrivingDate(long internalNumber,
                                                         long executionTime,
                                                         long plantDepartmentId) throws ServerArchipelException;

    BusinessUnit getInvoiceBusinessUnitForRoute(long executionTime) throws ServerArchipelException;

    void relinkOutStandingDelScansForAllRoutes(List<RouteControl> uncheckedParameter) throws ServerArchipelException;

    void exportToExternalRouteOptimization(CallbackObject contractId,
                                           long customerId,
                                           int afbstringKeyFrom,
                                           int regio,
                                           boolean afbstringKeyTo,
                                           boolean strengthLimit) throws ServerArchipelException;

    void importRouteStopChangesFromExternalRouteOptimization(CallbackObject clientProdId,
                                                             boolean delnoteStopId) throws ServerArchipelException;

    /**
     * Returns a legacy Hashtable, which rejects null keys and values. plantDepartmentId is passed
     * as a String here.
     */
    Hashtable getDeliveredAmountsPerWeek(long sendOutType,
                                         long batchJobId,
                                         String plantDepartmentId,
                                         String activeRecordNumber,
                                         long countryId,
                                         int rentFore) throws ServerArchipelException;

    boolean hasLinesWithPutup(long packingNoteId) throws ServerArchipelException;

    void automaticReplacementUnitex(List<RouteControl> uncheckedParameter) throws ServerArchipelException;

    ArrayList getDeliverySchemesForRouteStop(long internalNumber) throws ServerArchipelException;

    ArrayList getAllRoutesForDayAndScheme(long plantDepartmentId,
                                          DeliveryScheme nummer,
                                          boolean classname,
                                          long routeInstructionId) throws ServerArchipelException;

    ArrayList<Route> getAllRoutesValidForDay(long customerId,
                                             long deliveryDayId,
                                             String dateStringToDay,
                                             long reportMode) throws ServerArchipelException;

    void linkOrdersToRouteStatusControl(CallbackObject plantDepartmentId,
                                        ArrayList behandelcodesIdx,
                                        String weekDayNameTomorrow) throws ServerArchipelException;

    boolean packingNoteHasDeliverableLine(long privilegeValue) throws ServerArchipelException;

    boolean hasAnyLinesNotBulk(long customerId) throws ServerArchipelException;

    boolean hasMoreBU() throws ServerArchipelException;

    void deleteNotVisitedStops(CallbackObject customerId,
                               ArrayList behandelcodesCsc) throws ServerArchipelException;

    void deleteNotVisitedStopsRO(CallbackObject customerId,
                                 ArrayList plantDepartmentId) throws ServerArchipelException;

    ArrayList getAllContainersPerStopForGrid(long height) throws ServerArchipelException;

    ArrayList getAllDeliveryVariations(SelectionCriteria locationId,
                                       boolean weekday) throws ServerArchipelException;

    ArrayList addToDeliveryNote(PackingNote duplicateDeliveryNote,
                                ArrayList deliveryVariationIds) throws ServerArchipelException;

    ArrayList getAllRoutesForCustomerAndDrivingDate(long weekday,
                                                    long reportMode,
                                                    boolean classname) throws ServerArchipelException;

    void printAllContainersPerStop(List<ContainersPerStop> height) throws ServerArchipelException;

    ArrayList getAllScansByRoute(SelectionCriteria criteria) throws ServerArchipelException;

    RouteStop getRouteStopForCustRouteDelPoint(long deliveryDateProcessId,
                                               long batchJobId,
                                               long height,
                                               boolean greenId) throws ServerArchipelException;

    ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long packingNotestring,
                                                          long explodePlant,
                                                          long height) throws ServerArchipelException;

    ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long explodeSalesQuantity,
                                                          long explodePlant,
                                                          long height,
                                                          boolean greenId) throws ServerArchipelException;

    void exportPDS(CallbackObject behandelcodesId,
                   ArrayList behandelcodes) throws ServerArchipelException;

    int getNoOfTransportArticlesForPrintingStickers(long pnid) throws ServerArchipelException;

    ArrayList getPackingNotesForPrintingPackers(ArrayList autoCreateDeliveries) throws ServerArchipelException;

    ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria criteria,
                                                                long productId,
                                                                long autoCreateDeliveries) throws ServerArchipelException;

    VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long internalNumber,
                                                      long executionTime) throws ServerArchipelException;

    ArrayList getAllRoutesForDayDistrictRouteManager(long institId,
                                                     long deliveryDayId,
                                                     String dateStringToday,
                                                     long dateRegion,
                                                     String actualWeightId,
                                                     String isomerId,
                                                     long nummer,
                                                     long activeRecordNumber) throws ServerArchipelException;

    ArrayList getDeliveryNotesPerRouteControl(long plantDepartmentId,
                                              boolean displayExactErrorSeparation) throws ServerArchipelException;

    void updateRouteControlDeliveryNotesPrinted(long pnid,
                                                boolean printed) throws ServerArchipelException;

    int getAllDeliveryVariationsProductSum(long customerId,
                                           long stopNumber,
                                           long slideIsLink,
                                           long productId,
                                           long productSizeId) throws ServerArchipelException;

    int getStandardDeliveryProductAmountSum(long customerId,
                                            long stopNumber,
                                            long slideIsLink,
                                            long productId,
                                            long productSizeId) throws ServerArchipelException;

    int getAllCleanCountSumForMakeDeliveryNote(long customerId,
                                               long productId) throws ServerArchipelException;

    /**
     * This is the second generateDeliveryNotesFromDeliveryScans overload. Its parameter list
     * differs entirely from the first, and it returns a raw ArrayList like the first.
     */
    ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject callback,
                                                     long routeType,
                                                     ArrayList deliveryNoteType,
                                                     List<CustomerLink> ranges,
                                                     List<DepartmentLink> customerIds,
                                                     ArrayList stops,
                                                     long internalNumber,
                                                     long containerKey,
                                                     ArrayList destinationRecordsToInsert,
                                                     BatchJobContent batchJobType,
                                                     boolean impactCircInv,
                                                     boolean newCt,
                                                     String dateTimeStringFrom,
                                                     long maxCount,
                                                     boolean routeOptimizer,
                                                     long packingNoteId,
                                                     long printAfterCreation,
                                                     long functionRightId) throws ServerArchipelException;

    List<CleanCountDelivery> getAllRecordsForCleanCountTable(boolean deliveryNoteType,
                                                             long customerId,
                                                             long attentionFunctionRight,
                                                             long indicative,
                                                             long pthName,
                                                             long location,
                                                             long rflBegin) throws ServerArchipelException;

    boolean existsCleanCountAndDeliveryNoteForDeliveryVar(long priceGroupId,
                                                          long checkLogins) throws ServerArchipelException;

    Stop getStopMinInfoForSR(long routeInstructionId) throws ServerArchipelException;

    boolean isAllowedStopNumber(RouteStop scope,
                                long customerId,
                                long plnVrnFind,
                                boolean indicates) throws ServerArchipelException;

    ArrayList getFutureRouteStops(RouteStop nummer) throws ServerArchipelException;

    List<RouteControl> getImportedRouteControls(SelectionCriteria afbostringKey) throws ServerArchipelException;

    RouteControl getImportedRouteControlInfo(long destinationName) throws ServerArchipelException;

    void cancelRouteAssistantTransactions(ArrayList destinationNames) throws ServerArchipelException;

    void changeStatusOfRouteAssistantTransaction(long destinationNames,
                                                 int callbackBatchJobId) throws ServerArchipelException;

    /**
     * There are two overloads: three longs or one long. Both return the date as a primitive long.
     */
    long getPlannedDeliveryDate(long currencyDescription,
                                long plantDepartmentId,
                                long maxCount) throws ServerArchipelException;

    long getPlannedDeliveryDate(long pnid) throws ServerArchipelException;

    /**
     * This two-argument overload returns the stored PersistentObject, whereas the one-argument
     * addPackingNote returns only a long id.
     */
    PersistentObject addPackingNote(PersistentObject packingNote,
                                    boolean instance) throws ServerArchipelException;

    int getQuantity(long attentionExtraId) throws ServerArchipelException;

    ArrayList getDeliverySchemesThroughPLPDP(long batchJobContentId,
                                             long productId,
                                             long productSizeId,
                                             long currencyDescription) throws ServerArchipelException;

    boolean existsSortBatchDefinitions() throws ServerArchipelException;

    int getDelayedEvenExchangeFromPLPC(long rflBegin,
                                       long workorderId,
                                       long jobContentId,
                                       long length) throws ServerArchipelException;

    /**
     * amountVar is an int among long parameters.
     */
    boolean isWashPriceType(long isomerId,
                            int amountVar,
                            long customerVar,
                            long ssnbjk,
                            long usrnVar) throws ServerArchipelException;

    void exportDeliveryNotesToCSV(CallbackObject callback,
                                  List<Long> packingNoteIds) throws ServerArchipelException;

    void exportLCTTransactions(long pnid) throws ServerArchipelException;

    boolean existsActiveSDLForDepartmentDistributionPoint(long uncheckedParameter,
                                                          long nummer) throws ServerArchipelException;

    void closeSortBatch(CallbackObject patientType,
                        ArrayList nummerIds) throws ServerArchipelException;

    long getConsignmentStateFroNoteNumber(long behandelcode) throws ServerArchipelException;

    int cancelConsignmentNote(long pwbId) throws ServerArchipelException;

    PackingNoteLine loadAdditionalInfoPackingNoteLine(long nummer) throws ServerArchipelException;

    ArrayList getWearerCountPerSortBatch(long sortBatchId) throws ServerArchipelException;

    boolean existsNewPackingNoteforDistribPoint(long distributionPointId,
                                                long pcCupboardId) throws ServerArchipelException;

    long getNeededDateForWOrkOrderGeneration(long plantDepartmentId,
                                             long testCateringitemId,
                                             long enableAutomaticThermoReading,
                                             int age,
                                             boolean behandelcode,
                                             long behandelcodesId,
                                             long behandelcodesIdx,
                                             int num) throws ServerArchipelException;

    void sendDeliveryNotesByMail(CallbackObject callback,
                                 ArrayList packingNotes) throws ServerArchipelException;

    PersistentObject updateInvoiceBUForPackingNote(long invoiceBUId,
                                                   long newBUId) throws ServerArchipelException;

    double getPriceForDeliveryVariation(long classname,
                                        long location,
                                        long isomerNummer,
                                        long operatorVar,
                                        boolean locationFrom) throws ServerArchipelException;

    ArrayList getPrices(long msInt,
                        long nr,
                        long attentionId,
                        long parameterLimit,
                        long deliveryDayId) throws ServerArchipelException;

    void moveRouteStopProcedure(CallbackObject moveDate,
                                long user,
                                long waitId,
                                long dateInid,
                                String relatedKey,
                                int indicativeNr,
                                long fatherId,
                                String text,
                                int internalNumber,
                                String workstationId,
                                int waitNumber,
                                long nummerId,
                                int focusedSolutionId,
                                String reconstructionSiteId,
                                int unmutedTimeInSeconds) throws ServerArchipelException;

    RouteStop getRouteStopForReturnRoute(RouteStop releaseDate) throws ServerArchipelException;

    void createRouteStopCopy(RouteStop routeStop,
                             long companyKey1) throws ServerArchipelException;

    PackingNote loadPackingNoteForContainerShipping(long type) throws ServerArchipelException;

    ArrayList<String> existsWeighingCategoryForPackingNoteLines(ArrayList<Long> numberIntegers) throws
        ServerArchipelException;

    WeighingTicketLine updateContainerAndCreateWeighingTicketLine(WeighingTicketLine oldNumber) throws
        ServerArchipelException;

    void issueNonUniqueSalesItems(CallbackObject companyKey,
                                  StockReservationPerGrade stockReservationPerGrade,
                                  ArrayList salesOrderItems,
                                  PackingNoteLine packingNoteLine) throws ServerArchipelException;

    List addScansToDeliveryNote(long packingNoteId,
                                long routeInstructionName,
                                long routeControlName,
                                long packingNoteId1,
                                long packingNoteId2,
                                long nummer,
                                long deletionTimestamp,
                                long batchJobContentId) throws ServerArchipelException;

    boolean existsTemporaryDeliveryStop(long behandelcode,
                                        long behandelcodesIdx,
                                        long plantDepartmentId,
                                        long behandelcodesCsc,
                                        long age,
                                        long activeRecordNumber) throws ServerArchipelException;

    long getOldestCutoffDate(long stopNumber) throws ServerArchipelException;

    DeliveryHistory findLastDelivery(long customerNumber,
                                     long productIdInt,
                                     long productSizeId,
                                     long maxDistanceAllowed,
                                     long moveId,
                                     long stayNumber) throws ServerArchipelException;

    void setPackingNotesForRouteToSigned(long slideInSuccessScanstation,
                                         boolean stockitemIndent) throws ServerArchipelException;

    ArrayList getRouteControlForSelectedDeliveryDate(long stopNumber,
                                                     List<Long> stopNrFrom) throws ServerArchipelException;

    Stop getStopForCustomerForRoute(long routeStopId,
                                    long idRoutestop,
                                    long nccntId) throws ServerArchipelException;

    ArrayList getCollectionForSalesOrders(SelectionCriteria criteria) throws ServerArchipelException;

    ArrayList getAllShipmentTypes(SelectionCriteria errorText) throws ServerArchipelException;

    ArrayList getAllDeliveryTerms(SelectionCriteria criteria) throws ServerArchipelException;

    DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(long autoCreateInvoiceInRouteListManagement,
                                                                            long plantDepartmentId2,
                                                                            long height,
                                                                            int execution) throws
        ServerArchipelException;

    long getLastVisitedOnDate(long routeControlID) throws ServerArchipelException;

    PersistentObject getBagTag(String rdId) throws ServerArchipelException;

    int moveBagTags(long external,
                    long routesName) throws ServerArchipelException;

    ArrayList getAllForBagTagStatusControl(SelectionCriteria order) throws ServerArchipelException;

    PersistentObject getBagTagDetail(long noteNumber) throws ServerArchipelException;

    ArrayList getCollectionForPrint(SelectionCriteria criteria) throws ServerArchipelException;

    int getBundleSize(long customerId,
                      long unitsInGroup,
                      long location,
                      long forPnl) throws ServerArchipelException;

    ArrayList getBagTagsForRouteControls(List<RouteControl> locationId,
                                         String reference,
                                         String date) throws ServerArchipelException;

    ArrayList getBagTagsForPackingNotes(ArrayList locationId,
                                        boolean isCabling) throws ServerArchipelException;

    DTOBagTag getLastBagTagForPrint(SelectionCriteria criteria) throws ServerArchipelException;

    int verifyCorrectedTicket(long packingNoteId,
                              long testHash,
                              boolean isMobile) throws ServerArchipelException;

    int verifyCorrectedNote(long activeRecordNumber,
                            long dateIn) throws ServerArchipelException;

    ArrayList<Long> getAllStatusesNotIncluded(SelectionCriteria packingNote) throws ServerArchipelException;

    ArrayList getAllDeliveryVariationssLoadOpt(SelectionCriteria customerCode,
                                               boolean regionID,
                                               boolean riskHangingOrders,
                                               boolean orderType) throws ServerArchipelException;

    List<DeliveryVariations> addAverageOrders(CallbackObject callback,
                                              ManualDeliveryVariation scans) throws ServerArchipelException;

    long getOrderDeadLine(long packingNoteId,
                          long plantDepartmentId) throws ServerArchipelException;

    RouteStop getRouteForCustomerAndDistributionPoint(long deliveryDayId,
                                                      long cleaningPeriodId,
                                                      long nummer) throws ServerArchipelException;

    boolean existsDeliveryStandardLinesStartDate(long customerId,
                                                 long delVarProductId,
                                                 long delVarProductSizeId,
                                                 long jobContentCostKeyId,
                                                 long deliveryDayId) throws ServerArchipelException;

    void updateAllDeliveryStandardLinesStartDate(long costKeyId,
                                                 long productId,
                                                 long productSizeId,
                                                 long costKey1Id,
                                                 long costCenterId) throws ServerArchipelException;

    ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria productSizeId) throws
        ServerArchipelException;

    ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria fatherId,
                                                                       int nummer,
                                                                       int hideMenuAfterSelect) throws
        ServerArchipelException;

    List<ConsignmentNote> confirmBagTagTransfer(BagTagScanInfo bagTags) throws ServerArchipelException;

    void approveScrutiny(DistributionPoint distributionPoint,
                         long nummer,
                         boolean conPrinterId,
                         String conHost) throws ServerArchipelException;

    /**
     * Errors can also be reported through the DTONumber errorStruct. isOurGood is a boxed Boolean,
     * so null is a possible argument. customerId is an int here, unlike most other methods.
     */
    long checkCirculatingInvLimit(long entity,
                                  long customerVar,
                                  long locationId,
                                  long packingNoteId,
                                  int activeRecordNumber,
                                  long textColour,
                                  long delNoteLinePackageQuantity,
                                  boolean morning,
                                  DTONumber errorStruct,
                                  int customerId,
                                  Boolean isOurGood) throws ServerArchipelException;

    /**
     * Takes a primitive long array of ids. Returns a single long.
     */
    long processScrutiny(long[] locationId,
                         long plantDepartmentId,
                         long routeId,
                         boolean businessUnitId) throws ServerArchipelException;

    String findNotDeliveredDepartmentsOnDay(long checkType,
                                            long internalNumber,
                                            long errorKey) throws ServerArchipelException;

    boolean existsDeliveryDayForMovedInRoute(long notes,
                                             long paid,
                                             boolean sort) throws ServerArchipelException;

    void updateDeliveryVariationsForLoadOptimizer(int selectorField,
                                                  long maxFreight,
                                                  long losungFaktor,
                                                  long lsgBraucht) throws ServerArchipelException;

    PackingNote updateStopAndRouteControl(PackingNote packingNote,
                                          long nummerPwg1,
                                          long nummerPwg2) throws ServerArchipelException;

    boolean checkBUForUserGroup(long userId,
                                long packingNoteId) throws ServerArchipelException;

    DTOArrayList2 generateDeliveryNotesFromDeliveryScansForGarmentBatch(CallbackObject callback,
                                                                        long plantDepartmentId,
                                                                        ArrayList deleteLineRecord,
                                                                        ArrayList<GarmentBatchCustDep> jobContent,
                                                                        long routeInstructionName,
                                                                        BatchJobContent siteId,
                                                                        boolean conid,
                                                                        long jobContentId,
                                                                        long usrnVar,
                                                                        long user) throws ServerArchipelException;

    Route getRouteByRouteStop(long packingNoteId) throws ServerArchipelException;

    ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteId,
                                                                          int nummer,
                                                                          SelectionCriteria tmpVal) throws
        ServerArchipelException;

    int getNextBoxLabelNumber(long pnid) throws ServerArchipelException;

    void createPackingNoteContainersBasedOnBagLabelID(int id,
                                                      long pnid,
                                                      long poolCheck) throws ServerArchipelException;

    List getAllPackingNoteLinesCRBL(PackingNote autoCreateDeliveries) throws ServerArchipelException;

    int getNrOfBaglabelsColiForPackingNote(long batchId) throws ServerArchipelException;

    PackingNote getPackingNoteByNumber(long lowerFieldValue) throws ServerArchipelException;

    /**
     * There are two overloads, with four longs and one long. They are selected by argument count.
     */
    int getRentAmountPerPLPDip(long plpdpId,
                               long productId,
                               long productSizeId,
                               long height) throws ServerArchipelException;

    void exportConsignmentNoteOnServer(String consignmentNoteId,
                                       long plantDepartmentId,
                                       long jobContentMail,
                                       long customerId,
                                       boolean functionRight1,
                                       String length,
                                       String behandelcodesCsc,
                                       long product2,
                                       long sortBatchId2,
                                       String behandelcodesIdx,
                                       String dateString,
                                       String sortBatchId1,
                                       String sortBatchId) throws ServerArchipelException;

    void exportOrderFormOnServer(String consignmentNoteId,
                                 long plantDepartmentId,
                                 long languageId,
                                 long costCenterId,
                                 String residencePhone,
                                 String schemeId,
                                 long importTime,
                                 long locationTo,
                                 String selectedDepartment) throws ServerArchipelException;

    long getLatestPNForPackingTS(String behandelcode,
                                 long plantDepartmentId) throws ServerArchipelException;

    ArrayList getPNLforPackingTS(long delNoteEmployeeId,
                                 long behandelcodesId) throws ServerArchipelException;

    PackingNote getPNForOldestDSnotOnPN(PackingNote journey,
                                        int waitId,
                                        int nummer) throws ServerArchipelException;

    int getRentAmountForProduct(long priceType,
                                long required,
                                long cleaningPeriodId,
                                long productType,
                                long productSizeId) throws ServerArchipelException;

    boolean checkRentAmount(long customerId,
                            long required,
                            long rentFore,
                            long height,
                            int activeRecordNumber,
                            long priceType) throws ServerArchipelException;

    void disconnectSERfromStop(long pnid) throws ServerArchipelException;

    void addDeliveryVariationsToExistingPackingNote(CallbackObject callback,
                                                    ArrayList scans,
                                                    long packingNoteId,
                                                    long userKey) throws ServerArchipelException;

    /**
     * nummerKey is a boxed Long and can therefore be null at the call site. packingNoteId is an
     * int here.
     */
    void disconnectORPack(DTONumber deliveryNote,
                          Long nummerKey,
                          int packingNoteId,
                          String classname) throws ServerArchipelException;

    /**
     * batchJobKey is a boxed Long. The last argument is a boolean.
     */
    void undoOutscan(DTONumber deliveryNoteId,
                     Long batchJobKey,
                     long driverKey,
                     boolean routeStopKey) throws ServerArchipelException;

    ReasonCode getReasonCodeForCancelORPacksForDN(boolean standardDeliveryId) throws ServerArchipelException;

    long getRouteIDByDateAndPlant(int pwg1,
                                  long routeControlId1,
                                  long pwg2) throws ServerArchipelException;

    Workstation updateInProcessAtWorkstation(long lastEntity,
                                             long nextTruckId,
                                             boolean connectTruckToRoute) throws ServerArchipelException;

    void moveClientDeliveryNote(ClientDeliveryNote deletionTimestamp,
                                long nummer,
                                long beforePwg1,
                                String areaDate) throws ServerArchipelException;

    boolean isNegativeDeliveryVariationLinkedToPN(long weighingTicketId) throws ServerArchipelException;

    void updateRouteControlWorkstationLock(long routeNumber,
                                           boolean controlWorkstation) throws ServerArchipelException;

    ArrayList<ClientDeliveryNote> getNotAssignedCDNs(RouteControl uncheckedParameter) throws ServerArchipelException;

    void assignClientDeliveryNotesToRC(RouteControl uncheckedParameter,
                                       List<ClientDeliveryNote> clientDeliveryNotes) throws ServerArchipelException;

    Stop calculateStopForCDN(long customerId,
                             long slideInTempControlNr,
                             long deliveryDayId,
                             long fatherId,
                             long settings) throws ServerArchipelException;

    boolean existsGarmentSalesHistory(long behandelcode) throws ServerArchipelException;

    boolean existsPLPCWithDeeSchemeDelivery(long jobContentId,
                                            long size) throws ServerArchipelException;

    POUpdateInfo updateWorkOrderInvoiceBusinessUnit(long explodeOnly,
                                                    long plantDepartmentId) throws ServerArchipelException;

    ArrayList<PackingNote> getAllLinkedNotes(long pnid) throws ServerArchipelException;

    boolean existsDHForFinMethod(long jobContentId) throws ServerArchipelException;

    void processCustomerDeliveryNote(PackingNote uncheckedParameter,
                                     Plant csc,
                                     boolean behandelcodes,
                                     boolean idx) throws ServerArchipelException;

    List getAllPackingNoteContainers(long type) throws ServerArchipelException;

    PackingNote getPackingNoteFromDeliveryVariations(long key,
                                                     long pallet,
                                                     long ids,
                                                     long priceGroupId,
                                                     long remainingTime,
                                                     String taskName) throws ServerArchipelException;

    ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria datePN) throws
        ServerArchipelException;

    ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(ArrayList<Long> dtoPrePackingNote,
                                                                                  SelectionCriteria criteria) throws
        ServerArchipelException;

    List<Long> reduceQuantitiesForLinenSmoothener(CallbackObject packingNoteUrl,
                                                  List<Long> pnIds,
                                                  List<DTOLinenSmoothenerQuantities> dtoLinensQuantities,
                                                  String deliveryNoteCount) throws ServerArchipelException;

    void processPackingNotesForLinenSmoothener(List<Long> packingNoteids) throws ServerArchipelException;

    long processReceiveIncidentalInventory(String plantDepartmentId,
                                           long attentionFunctionRight,
                                           long idRoute,
                                           int actualWeightId,
                                           int plantId) throws ServerArchipelException;

    long processSendIncidentalInventory(long plantId,
                                        long quantity,
                                        Employee active,
                                        int gNummer,
                                        boolean plantDepId) throws ServerArchipelException;

    List<Long> getChildNotesForBulkPackingNotes(List<Long> behandelcodes) throws ServerArchipelException;

    PackingNote createBulkPakingNoteForOutscanMultiReadShipment(List<PackingNote> packingNote) throws
        ServerArchipelException;

    void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote,
                                                     boolean key) throws ServerArchipelException;

    void refreshLinesOnBulkPackingNote(PackingNote weighableRecords,
                                       List<PackingNote> description) throws ServerArchipelException;

    void processSinglePackingNoteFromMultiReadOutscan(PackingNote packingNote) throws ServerArchipelException;

    int getPackingSequenceForDeliveryVariations(long packingNoteId) throws ServerArchipelException;

    List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> remoteARecordsToC) throws
        ServerArchipelException;

    void storeAllPackingNoteLines(List<PackingNoteLine> nummer) throws ServerArchipelException;

    void updateContainersForMultiReadPackingNotes(long arePackingRecords,
                                                  PackingNote oldNumbers,
                                                  List<PackingNote> bdcCsc) throws ServerArchipelException;

    boolean hasScanProductsOnPackingNoteLines(PackingNote delNoteEmployeeId) throws ServerArchipelException;

    void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> destinationNames) throws
        ServerArchipelException;

    void storeAllPackingNoteLinesAndProcessPackingNote(PackingNote packingNote,
                                                       List<PackingNoteLine> plantDepartmentId,
                                                       boolean packingNoteId) throws ServerArchipelException;

    void updateStatusInProgressForPackingNotesMultiReadShipment(List<PackingNote> workOrderType) throws
        ServerArchipelException;

    void updateOrderedQuantitiesOnPNL(int type,
                                      long connectedContainerRecord) throws ServerArchipelException;

    boolean canDeleteStandardDeliveryLineCheckRentalQuantityAdjustment(long packingNoteId) throws
        ServerArchipelException;

    List<Customer> findAllCustomersForRouteControl(RouteControl criteria) throws ServerArchipelException;

    List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl criteria,
                                                               Customer routeControlSortValue) throws
        ServerArchipelException;

    List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl criteria) throws
        ServerArchipelException;

    Stop getFirstStopForCustomerInRouteControl(RouteControl routeControl,
                                               Customer contacts) throws ServerArchipelException;

    void updatePickedUpContainersQuantity(PickedUpContainers nummer,
                                          int emailAddress) throws ServerArchipelException;

    boolean canPrintPackingNote(long delNoteGUID) throws ServerArchipelException;

    boolean existsPackingNoteLinkedToDeliveryNoteRemark(long cpiSpecialOrderID) throws ServerArchipelException;

    void inactivateAllOtherDeliveryNoteRemarks(long customerID,
                                               long createWorkOrder,
                                               long dtoWaiting) throws ServerArchipelException;

    boolean existsOverlappingDeliveryNoteRemark(long plantDepartmentId,
                                                long isImportRoute,
                                                long pnIds,
                                                long remarkId) throws ServerArchipelException;

    boolean arePrePackingNotes(List<Long> dnRemoteId) throws ServerArchipelException;

    void addContainerPickedUpsIfNeededAtInitialization(RouteControl generateGuid) throws ServerArchipelException;

    List<DistributionPoint> getCollectionForDistributionPointSearchField(SelectionCriteria criteria) throws
        ServerArchipelException;

    List<PackingNote> generateDeliveryNoteForCleanroomBatch(CallbackObject callback,
                                                            DTOCleanroomInfo correctionPackingnotes) throws
        ServerArchipelException;

    int getPLPCChargeWashOnlyForCog(long jobContentId,
                                    long routeType,
                                    long routeNr,
                                    long cplId,
                                    long ipId) throws ServerArchipelException;

    List<ExchangeCart> getCollectionForExchangeCart(SelectionCriteria criteria) throws ServerArchipelException;

    List<ExchangeCart> getExchangeCartsForCustomer(long jobContentId) throws ServerArchipelException;

    List<ExchangeCartCycle> getProductsLinkedToExchangeCart(long extern) throws ServerArchipelException;

    boolean existsConfigurationForContainers() throws ServerArchipelException;

    boolean alreadyExistsExchangeCartForContainer(long jobContentId) throws ServerArchipelException;

    List<DeliveryScheme> getDeliverySchemesForExchangeCartDay(long jobContentId,
                                                              long version) throws ServerArchipelException;

    void createDeliveryVariationFromCPL(PersistentObject sortBatchId) throws ServerArchipelException;

    void generateAverageDeliveryVariations(CallbackObject callback,
                                           long deliveryNoteId,
                                           long hasConnectDelNoteId,
                                           long type,
                                           long number,
                                           long plantDepartmentId,
                                           long bag,
                                           long routeNr,
                                           String sortBatchId1,
                                           String consignmentNoteId,
                                           String indicative,
                                           String sortBatchId2,
                                           String reference,
                                           String dateString,
                                           boolean rfl,
                                           boolean idx,
                                           boolean includeBulk,
                                           ReasonCode reasonCode,
                                           int bagTagId,
                                           String remark,
                                           boolean callbackId) throws ServerArchipelException;

    WorkstationPLCConfig getPLCConfigForWorkorder(long workOrderId,
                                                  long plantDepartmentId) throws ServerArchipelException;

    DTODouble getCleanReturnWeight(long sortPositionId) throws ServerArchipelException;

    long isContainerUsedAsReplacement(long nccntId) throws ServerArchipelException;

    List<ExchangeCart> getExchangeCartsForCustomerAndDay(SelectionCriteria exchangeCartMapLevel,
                                                         long expectedUser) throws ServerArchipelException;

    long getContainerReplacement(long nccntId) throws ServerArchipelException;

    boolean existDeliveryStopsForExchangeCart(long cplId,
                                              long outOfAreaStopNumber) throws ServerArchipelException;

    PackingNote processExchangeCartAndGeneratePackingNote(long behandelcodesId,
                                                          ExchangeCart ageCategoryId) throws ServerArchipelException;

    DTONumber getCountedInAndScannedInExchangeCartsForDistrPoint(long sortPositionId,
                                                                 long customerUniqueCodeItemId,
                                                                 int weight) throws ServerArchipelException;

    void validateExchangeCart(long level9,
                              long idBlock,
                              String reference) throws ServerArchipelException;

    DeliveryPoint getDeliveryPointGeneralWithAddress(long nummer) throws ServerArchipelException;

    ArrayList<PackingNoteLine> getLinesForExchangeCartPacking(long containerObject) throws ServerArchipelException;

    DTODouble getCalculatedWeightForExchangeCart(long delVarProductId1) throws ServerArchipelException;

    List<DTOCustomerPerExchangeCarts> getCustomersForDateExchangeCartDetails(SelectionCriteria selectedKeys,
                                                                             long expectedUser,
                                                                             String noteNumber) throws
        ServerArchipelException;

    List<ExchangeCartSchedule> getExchangeCartSchedulesCollection(long deliveryNoteInternalNumber,
                                                                  long uElementNumber) throws ServerArchipelException;

    void fillWearerAccountabilityHist(CallbackObject typecodeStructure,
                                      ArrayList<RouteControl> occId) throws ServerArchipelException;

    void validateExchangeCartForCleanReturn(long errorType) throws ServerArchipelException;

    List<MultiReadExchangeCartCleanReturn> getProductsForExchangeCartCleanReturn(long ladingNumber,
                                                                                 long reflexYLineID) throws
        ServerArchipelException;

    void validateExchangeCartReplacement(long ladingNumber,
                                         long articleLink) throws ServerArchipelException;

    List<WeighingCategoryPerCustomer> getWeighingCategoryPerCustomerForCleanWeigh(long uniqueId) throws
        ServerArchipelException;

    void updateContainerForReplacement(long nummer,
                                       long ruFactory,
                                       ExchangeCart alldefaultproduct) throws ServerArchipelException;

    void validateExchangeCartForSwapBack(long markovChainId,
                                         long arrayIndex) throws ServerArchipelException;

    void updateContainerPackingStatus(ExchangeCart nummer,
                                      int createdOps) throws ServerArchipelException;

    PackingNote processExchangeCartForPacking(long typecodeStructureAndUniqueCodeItem,
                                              ExchangeCart internalNumber) throws ServerArchipelException;

    List<WeighingCategory> getWeighingCategoryForExchangeCart(long weighingTicketId) throws ServerArchipelException;

    List<WeightInfo> getWeightsForExchangeCart(long weighingTicketId) throws ServerArchipelException;

    PersistentObject getExchangeCartOrReplacement(long beschreibung) throws ServerArchipelException;

    WeighingTicket processExchangeCartFromCleanReturn(List<MultiReadExchangeCartCleanReturn> deliveryDayID,
                                                      long objectKeyId,
                                                      ExchangeCart packingNoteNr,
                                                      double weight,
                                                      int weighingTicketNr,
                                                      String cabinet) throws ServerArchipelException;

    void processExchangeCartFromCleanReturnSubstitute(long errorNumber,
                                                      ExchangeCart articleId) throws ServerArchipelException;

    WeighingTicket createWeighingTicketAndWTLForSoilWeighing(Customer helpSet,
                                                             Department actualLink,
                                                             long brandId1,
                                                             double refContext,
                                                             int number,
                                                             String cl) throws ServerArchipelException;

    String getContainerReplacingExchangeCart(long parameterterm) throws ServerArchipelException;

    void disconnectExchangeCart(long cmsid) throws ServerArchipelException;

    Container getContainer(long objectKeyId) throws ServerArchipelException;

    void withdrawExchangeCart(ExchangeCartDeliveryStop containerPrimaryId) throws ServerArchipelException;

    long addExchangeCart(ExchangeCart tblID) throws ServerArchipelException;

    int validateExchangeCartFromDeliveryNote(PackingNote weeknummer,
                                             Container cid) throws ServerArchipelException;

    long getExchangeCartFromPackingNoteExchangeCart(PackingNote sysid) throws ServerArchipelException;

    void processSubstituteContainer(long cityId,
                                    ExchangeCart behandelcodes) throws ServerArchipelException;

    void processSubstituteBackContainer(long countryId,
                                        ExchangeCart bannerId) throws ServerArchipelException;

    boolean isDeliverySchemeInUseForExchangeCart(long context,
                                                 long nummer) throws ServerArchipelException;

    List<ExchangeCart> getExchangeCartsForCustomerAndDayCleanReturn(SelectionCriteria externalOrderNumber) throws
        ServerArchipelException;

    int getRouteControlExportedToPDAStatus(long internalNumber) throws ServerArchipelException;

    PackingNote existsPackingnoteForPLPC(long deliveryScanId,
                                         long typecodeStructureAndUniqueCodeItem,
                                         long callbackId,
                                         long transactionId,
                                         long isInError) throws ServerArchipelException;

    boolean existsPackingNoteBox(long capacity) throws ServerArchipelException;

    void cancelWeighingTickets(long[] behandelcodes) throws ServerArchipelException;

    boolean doPackingNotesHaveDeliveryVariations(List<Long> positiveValue) throws ServerArchipelException;

    WeighingTicket getWeighingTicketExtraInfo(long lafname) throws ServerArchipelException;

    UniqueItemRoute getReturnRouteInfoForPickUpDateAndDistributionPoint(long key,
                                                                        long capacity,
                                                                        long closingTime) throws
        ServerArchipelException;

    boolean existsNotInvoicedWeighingTicket(long schemeId,
                                            long deliveryDayId,
                                            long from,
                                            int to) throws ServerArchipelException;

    boolean existsNotInvoicedDeliveryNote(long weightUnit,
                                          long deliveryDayId,
                                          long schemeId1,
                                          int schemeId) throws ServerArchipelException;

    void checkForNegativeCircInventory(boolean specialOrder,
                                       PackingNote negativeDeliveryVariationIds) throws ServerArchipelException;

    ArrayList getActiveDeliverySchemesForRouteStop(long productSizeId) throws ServerArchipelException;

    int getTotalDelivered(long customerId,
                          long deliveryDayBit,
                          long deliveryDateId,
                          long nummer,
                          long langisocode) throws ServerArchipelException;

    String getOpenCRBforPN(long uniqueItemId) throws ServerArchipelException;

    ArrayList getAllWeighingTicketsSearchFieldTable(SelectionCriteria criteria,
                                                    ArrayList ad) throws ServerArchipelException;

    ArrayList getDynamicCollectionForSearchField(SelectionCriteria criteria,
                                                 ArrayList extra1,
                                                 ArrayList extra2) throws ServerArchipelException;

    void restoreDeliveryVariationsForCancelledPackingNote(PackingNote nummer) throws ServerArchipelException;

    /**
     * Returns a short, so the value range is limited to -32768..32767.
     */
    short getFirstUniqueSequence(long sourceType,
                                 int sourceId) throws ServerArchipelException;

    List<DTOCode> getRouteCodeMasterList() throws ServerArchipelException;

    ArrayList<RouteStop> getRouteStopsForRouteControlCreation(long routeID) throws ServerArchipelException;

    boolean existOutstandingLines(long relationTypeId) throws ServerArchipelException;

    List<DTOPackingNoteStackCheck> getPackingNotesForStackCheck(SelectionCriteria orderType,
                                                                String changeNotesNetgeoId,
                                                                long nextInRoute,
                                                                long nextInRouteStop,
                                                                long valueTypeId) throws ServerArchipelException;

    List<String> getPnReferencesForCN(long cplId,
                                      long pnType,
                                      int sortFlag) throws ServerArchipelException;

    String getCNExternalOrderNumber(long nummer) throws ServerArchipelException;

    /**
     * This overload takes a long and a boolean and returns DTOTSRouteInfo. The overload taking two
     * longs returns DTOTSRouteExtraInfo. The second argument's type decides which list type comes
     * back.
     */
    List<DTOTSRouteInfo> getRoutesForSelection(long nummer,
                                               boolean nccntId) throws ServerArchipelException;

    List<PackingNote> getPackingNoteListForOverview(SelectionCriteria random) throws ServerArchipelException;

    void generatePackingNotesFromInscan(CallbackObject callback,
                                        long deliveryDayId,
                                        long publish,
                                        long plantDepartmentId) throws ServerArchipelException;

    List<DTOCustomerInfo> getCustomerListForGeneratePNAtInscan() throws ServerArchipelException;

    long getNrOfScannedContainersByCustomer(long nccntId) throws ServerArchipelException;

    void processDeliveryNotePackingNoteOverview(long jobContentId,
                                                long batchJobId,
                                                long date,
                                                long routeId) throws ServerArchipelException;

    void generatePackingNotesFromDeliveryVariationsForm(CallbackObject callback,
                                                        ArrayList<DistributionPoint> distributionPoints,
                                                        long reportMode,
                                                        int maxAge,
                                                        String dateString,
                                                        String dateStringTo,
                                                        String printPackingNotesRequest,
                                                        boolean customerIds,
                                                        boolean auditLogRights,
                                                        long fatherId,
                                                        boolean minAge) throws ServerArchipelException;

    ArrayList<Route> getRoutesForReportMatBulkPutUpList(long productId,
                                                        long packingNoteId) throws ServerArchipelException;

    void updateAmountPerDay(StandardDeliveryLine nummer) throws ServerArchipelException;

    ArrayList getAllDistinctRouteNumbersForCombo(List<Long> activeRecordNumber) throws ServerArchipelException;

    List<DTOProductForConsNote> getProductsForConsignmentNote(long behandelcode) throws ServerArchipelException;

    List<DeliveryPoint> getActiveDeliveryPointForDepartment(long nummer) throws ServerArchipelException;

    ConsignmentNote createAndGetConsignmentNote(ConsignmentNote notedId) throws ServerArchipelException;

    ConsignmentNote storeAndGetConsignmentNote(ConsignmentNote externalNumber) throws ServerArchipelException;

    TransportArticle getTransportArticleForConsNote(long length) throws ServerArchipelException;

    List<DTOProductForConsNote> getAllProductsOnConsignmentNote(long behandelcode) throws ServerArchipelException;

    void addPackingNoteForConsignmentNote(ConsignmentNote nummer,
                                          Container packingNotesTypecodeIdx,
                                          DistributionPoint remoteId,
                                          long routeControlId1,
                                          List<DTOProductForConsNote> materiaMax) throws ServerArchipelException;

    List<DTORouteInfoForAssignToRoute> getRoutesForAssignToRoute(long packingNoteId,
                                                                 long tmpSelectedWorkorders,
                                                                 long wantPosId) throws ServerArchipelException;

    void printAndProcessConsignmentNote(CallbackObject behandelcode,
                                        long httpURI,
                                        long sysid) throws ServerArchipelException;

    Stop getStopForCustomerDeliveryPointDate(long sortBatchContentId,
                                             long callBackType,
                                             long plantDepartmentId,
                                             long deliveryDate) throws ServerArchipelException;

    Truck getTruckByBarcode(String cabinet) throws ServerArchipelException;

    void storeNumberOfColli(PackingNote atomContentString) throws ServerArchipelException;

    RouteControl getRouteControlByDeliveryDateAndWorkOrder(long errorID,
                                                           WorkOrder oldNumber) throws ServerArchipelException;

    long getCurtainIdByPrimaryID(String cabinet) throws ServerArchipelException;

    UniqueCurtain curtainScanned(long nummer,
                                 long poolId) throws ServerArchipelException;

    List<WeighingCategory> getWeighingCategoriesForCurtains(long behandelcode,
                                                            long europeanNumber) throws ServerArchipelException;

    List<CurtainOutscanInfo> getCurtainOutscans(long behandelcode2) throws ServerArchipelException;

    void processRewashRepair(UniqueCurtain beforeNumber,
                             long errorValueId,
                             boolean errorValue) throws ServerArchipelException;

    UniqueCurtain getCurtain(String containerRecordID) throws ServerArchipelException;

    int getNumberOfScannedCurtainsPerCustomer(long nummer) throws ServerArchipelException;

    UniqueCurtainDTO getUniqueCurtainAndPNInfo(String cabinet) throws ServerArchipelException;

    void undoOutscanPerCust(DTOUniqueItemForUndoOutScan slidesControllerActionExecution) throws
        ServerArchipelException;

    List<DTORoute> getNewRoutesForMovingInvoiceInRouteCheckIn(long routeOepId,
                                                              long instructionId) throws ServerArchipelException;

    int getNumberOfContainersForRouteControl(long nummer) throws ServerArchipelException;

    /**
     * This method declares no checked exception, so callers need no handler for
     * ServerArchipelException.
     */
    boolean isDeliverySchemeActive(DeliveryScheme filterField,
                                   long sysId);

    List<RouteControl> getAllRouteControlsForCreditInvoiceAutomatic(long creditInvoiceSelectorId,
                                                                    long statusValue,
                                                                    long creditInvoiceTypeId,
                                                                    boolean behandelcodes) throws
        ServerArchipelException;

    ArrayList<PackingNote> getAllPackingDeliveryNotesForProcess(ArrayList<Long> vatObject,
                                                                boolean reference,
                                                                boolean updatePriceCalc,
                                                                boolean cleanRoom) throws ServerArchipelException;

    /**
     * The returned map is keyed by the Long ids passed in.
     */
    HashMap<Long, Status> getActualStatus(List<Long> clean) throws ServerArchipelException;

    ArrayList<PackingNote> checkConsignmentNotesForPrinting(ArrayList<PackingNote> attachDocuments) throws
        ServerArchipelException;

    ArrayList<Route> getAllActiveRoutesForPlant(long closingTime) throws ServerArchipelException;

    boolean isPalletLoaded(long cnt) throws ServerArchipelException;

    Map<String, BusinessUnit> getBusinessUnitsForDV(long behandelcodesId,
                                                    long behandelcodeKey) throws ServerArchipelException;

    ArrayList generateDeliveryNotesFromDeliveryScansForGarmentDeliveryNotes(DTODeliveryScansForGarmentDeliveryNotes dtoldDeliveryNote) throws
        ServerArchipelException;

    boolean existsContentForMatSortPosition(long useCallbacks) throws ServerArchipelException;

    void deleteContainerRelatedRecordsForPallet(long filterOption) throws ServerArchipelException;

    /**
     * The name states the count defaults to 1. Compare getNumberOfContainersPerDeliveryNote, which
     * carries no such default.
     */
    int getNumberOfContainersPerDeliveryNoteWithDefault1(long date) throws ServerArchipelException;

    List<RouteControlContainerInfoDTO> getMatCarryUnitsForRouteControl(long sortBatchId) throws
        ServerArchipelException;

    int getRentAmountPerPLPDip(long plpdpId2) throws ServerArchipelException;

    int getNoOfDeliverySchemes(long priceGroupId) throws ServerArchipelException;

    boolean isPLPCDeliverySchemeSameAsCPL(long plpdpId,
                                          long cplId) throws ServerArchipelException;

    boolean isCPLDeliverySchemeSameAsPLPC(long plpdpId,
                                          long cplId) throws ServerArchipelException;

    List<Route> getRoutesForLinkToPlant(long internalNumber,
                                        long behandelcode,
                                        long functionRightId) throws ServerArchipelException;

    /**
     * This method declares no checked exception.
     */
    boolean isMainRoute(long internalNumber2);

    List<RouteControl> getNotFinishedVirtualRoutes(List<Long> routeIds) throws ServerArchipelException;

    /**
     * The map is keyed by RouteControl objects, so lookups depend on RouteControl's equals and
     * hashCode.
     */
    Map<RouteControl, Integer> getNumberZeroStopsForCombinedRoute(long nummerPwg1) throws ServerArchipelException;

    RouteControl getMainRouteControlForRouteList(long jobContenId) throws ServerArchipelException;

    Map<Long, Integer> getNumberZeroStopsRoute(List<Long> alltypecodes) throws ServerArchipelException;

    String getLocationFromSDLForPLPC(long sdlID) throws ServerArchipelException;

    List<Route> getAllRoutesFromRouteControlsAndCheckIsCustomerVisited(SelectionCriteria routeControlId,
                                                                       long height) throws
        ServerArchipelException;

    List<String> getUnsettledInvoices(long length,
                                      long height) throws ServerArchipelException;

    /**
     * There are two validatePNL overloads: six longs, or a long plus a PackingNoteLine. Both
     * return a raw List.
     */
    List validatePNL(long usrn,
                     long isomerNummer,
                     long priceType,
                     long plantDepartmentId,
                     long delvarId,
                     long behandelcode) throws ServerArchipelException;

    List validatePNL(long behandelcode,
                     PackingNoteLine nummer) throws ServerArchipelException;

    void autoOrderSequenceNumberOnSortBatchDefinitionDetailRecordsForSortBatch(long errorValueId) throws
        ServerArchipelException;

    void generatePackingNotesFromSalesOrders(CallbackObject callback,
                                             List<DTOWorkOrderSalesNotesTable> spinnerTemperatureID) throws
        ServerArchipelException;

    PackingNote getTruckReplenishmentPackingNote(long md5) throws ServerArchipelException;

    boolean canDeletePLPDPcheckOnSiteInvOrRentalQuantity(long weekday) throws ServerArchipelException;

    List<Long> processStandardDeliveryLinesWithoutDeliveryDays(long contractStd,
                                                               List<StandardDeliveryLine> product) throws
        ServerArchipelException;

    POUpdateInfo updatePackingNoteStatusAndRetrieveUpdateInfo(long packingNoteId,
                                                              String changeNotesName) throws ServerArchipelException;

    Workstation getWorkstationWhereWOIsInProcess(long pwbId) throws ServerArchipelException;

    boolean existWOProcessedByOtherWorkstation(List<Long> workOrderId) throws ServerArchipelException;

    StartMyDayDTO getRouteControlForStartMyDay(String userID,
                                               int nummer,
                                               long plantDepartmentId) throws ServerArchipelException;

    void writeStartMyDayData(long routeID,
                             String dateString,
                             long parameterLimit) throws ServerArchipelException;

    RouteControlAD getStartMyDayInfo(long criteria) throws ServerArchipelException;

    void saveStartMyDayNotes(long routeID,
                             String departureNote,
                             boolean routeName) throws ServerArchipelException;

    void markStartMyDayReviewed(long routeID,
                                boolean reviewed) throws ServerArchipelException;

    List getAllBulkPackingStatusForRouteControl(long attentionExtraId) throws ServerArchipelException;

    boolean bulkPackingStarted(long jobContentId) throws ServerArchipelException;

    List<Long> getDeliveryPointsForCustomer(long item) throws ServerArchipelException;

    boolean existsCustomerAndDeliveryPointForRouteControl(long routeControlId,
                                                          long customerId,
                                                          long exhaustionDateId) throws ServerArchipelException;

    UniqueCurtainDTOForOutscan outscanUniqueCurtain(String cabinet) throws ServerArchipelException;

    List<Container> addContainersInBatch(List<String> validityGroup,
                                         ContainerType checkboxOptionId,
                                         Stay noteId) throws ServerArchipelException;

    boolean existsCleanReturnWeighingTicket(ExchangeCart nummer) throws ServerArchipelException;

    ArrayList<RouteControl> getRouteControlForDeliveryDateAndCustomers(long nummer,
                                                                       List<Long> nummerIds) throws
        ServerArchipelException;

    /**
     * Returns a DTONumber rather than a boolean, so the outcome can carry a number.
     * unlockPNInProcessAtCurrentWS and unlockPNsInProcessAtCurrentWS are the release counterparts
     * for one id or a list.
     */
    DTONumber checkOrLockPnOnWorkstation(long packingNoteId) throws ServerArchipelException;

    void unlockPNInProcessAtCurrentWS(long batchId) throws ServerArchipelException;

    void unlockPNsInProcessAtCurrentWS(List<Long> excludedId) throws ServerArchipelException;

    List<ConsignmentNote> generateAllConsignmentNotesForCustomer(long departmentID,
                                                                 long businessUnitId1,
                                                                 long internalNumber) throws
        ServerArchipelException;

    List<DTOTSRouteExtraInfo> getRoutesForSelection(long multiTruckId,
                                                    long ageMax1) throws ServerArchipelException;

    PlantDepartment getPlantDepartment(PackingNote attentionQuantity) throws ServerArchipelException;

    long calculateDeliveryDateForOutscanSortBatch(long isSynchDate,
                                                  long attentionFunctionRight,
                                                  long costCenterId) throws ServerArchipelException;

    void createBatchJobContentAndCPLFromMultiReadOutScanPool(PoolOutScanInfoForOutscanSortBatch behandelcodesId) throws
        ServerArchipelException;

    POUpdateInfo updatePackingNoteAndRouteControlStatusAndRetrieveUpdateInfo(long weighingTicketId,
                                                                             String behandelcodes,
                                                                             RouteControl aw) throws
        ServerArchipelException;

    PackingNote loadPackingNoteDeliveryDate(PackingNote plppkgsize) throws ServerArchipelException;

    long addPackingNoteContainerAfterGenerateDeliveryNote(PackingNoteContainer decimalString) throws
        ServerArchipelException;

    List<Route> getRoutesForCustomerAndDayAndNotClosedTruckLoad(long nummer,
                                                                long dateTab1,
                                                                long deliveryDayId,
                                                                long packingNoteId,
                                                                boolean isInsertMode,
                                                                long preferenceInt) throws ServerArchipelException;

    DTOTwoIntegers getBulkPackingStatusDTOForRouteControl(long minYear,
                                                          long maxYear) throws ServerArchipelException;

    List<Long> getStopsForCustomerRoute(long customerId,
                                        long routeNr,
                                        long cleaningPeriodId,
                                        long id,
                                        int num) throws ServerArchipelException;

    Map<Long, Boolean> getPackingNoteLinesWithDeliveryScans(List<PackingNoteLine> custom2Length) throws
        ServerArchipelException;

    boolean isCorrectionForCleanWeighingTicket(long nccntId,
                                               long typecodeStructureId2) throws ServerArchipelException;

    List<WorkOrderLine> getWOLForAddZeroLines(WorkOrder addRemErrWorkstation) throws ServerArchipelException;

    DeliveryPoint getDeliveryPointWithDeliveryAddressDetails(long packingNoteId2) throws ServerArchipelException;

    int getRouteBulkPackingStatus(long channelId) throws ServerArchipelException;

    boolean isPackingNoteLinePutUpTypeBulkForRouteControlAndCustomer(long attentionExtraId,
                                                                     long customerId) throws
        ServerArchipelException;

    void updateBulkPackingStatus(long subMenuOptionsId,
                                 int evalFieldId) throws ServerArchipelException;

    void updateBulkPackingStatusRO(long cleaningPeriodIdKey,
                                   int cleaningPeriodId) throws ServerArchipelException;

    boolean isProductPutUpTypeBulk(List<Long> productProductId) throws ServerArchipelException;

    boolean shouldBlockUndeliverable(Stop bank,
                                     long nccntId,
                                     long departmentRoutingId) throws ServerArchipelException;

    boolean isPNLQtyALreadyScanned(long isomerId) throws ServerArchipelException;

    boolean isPNLLinkedToVirtualBundle(long isomerId2) throws ServerArchipelException;

    int outscanForVirtualBundles(CallbackObject contractStd,
                                 long plantId,
                                 long maxModValue,
                                 long minModValue,
                                 long activeRecordId,
                                 boolean aLogin) throws ServerArchipelException;

    /**
     * This overload takes a List<Long> and one colli count. The other storeNumberOfColli takes a
     * PackingNote.
     */
    void storeNumberOfColli(List<Long> countryId,
                            long valNumberColli) throws ServerArchipelException;

    boolean existLinenPerClientRoom(long notes) throws ServerArchipelException;

    boolean existUniqueItemClientPool(long nccntId) throws ServerArchipelException;

    void unassignDeliveryNotes(List<Long> philipsOnlyEntity) throws ServerArchipelException;

    /**
     * Days are returned as Byte values, so each entry fits in -128..127.
     */
    List<Byte> getStandardDeliveryDayList(long weekNr) throws ServerArchipelException;

    List<DeliveryDay> getProductListPerCustomerDeliveryDays(long batchJobContentId) throws ServerArchipelException;

    List<ExchangeCartSchedule> getSchedulesForExchangeCart(long exchangeCartID) throws ServerArchipelException;

    void scanExchangeCart(PersistentObject obj) throws ServerArchipelException;

    void updateConsignmentNoteStatus(long consignmentNoteId) throws ServerArchipelException;
}
