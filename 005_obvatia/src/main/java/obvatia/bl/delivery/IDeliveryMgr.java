/*
 * Declares the delivery-side manager contract as an interface that extends IGenericManager. Its
 * operations create, load, generate, cancel, reprint, process and clean up packing and delivery
 * notes, and also cover routes and route stops, weighing tickets, containers, exchange carts,
 * consignment notes, bag tags and curtains. Many batch operations take a CallbackObject as their
 * first argument. Many selections are passed as pairs of minimum and maximum keys or as a
 * SelectionCriteria, and dates travel mostly as long values, with java.sql.Timestamp also in use.
 * Entities often come back as PersistentObject or in raw collections, so callers cast.
 * isDeliverySchemeActive and isMainRoute declare no checked exception; the other methods declare
 * ServerArchipelException.
 */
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
 * Every method below is implicitly public and abstract, so an implementing class must supply all
 * of them as well as whatever IGenericManager declares.
 */
public interface IDeliveryMgr extends IGenericManager {

    /**
     * The status is returned as a PersistentObject, so callers must cast it to the Status of the
     * given status type and code.
     */
    PersistentObject getStatus(String type, String code) throws ServerArchipelException;

    /**
     * Asks about lines by packing note id alone, so the caller does not need a loaded note object.
     */
    boolean hasPackingNoteLines(long idPackingNote) throws ServerArchipelException;

    /**
     * The packing department range is given as two strings. This overload takes
     * an explicit list of distribution points rather than a filter form.
     */
    void generatePackingNotesForCustomerOrders(CallbackObject callback,
                                               ArrayList<DistributionPoint> distributionPoints,
                                               long ldeliveryDate,
                                               long lproductionDate,
                                               long lpackDeadlineDate,
                                               int ssRestrictGeneratePN,
                                               int generatePackingNotesForRouteInProgress,
                                               String minPackingDepartmentCode,
                                               String maxPackingDepartmentCode,
                                               boolean generatePrePackingNotes,
                                               boolean isSplitByReference) throws ServerArchipelException;

    /**
     * Takes all generation options as one DTOGeneratePackingNote, whereas
     * generatePackingNotesForCustomerOrders and generatePackingNotesFromGeneratePNForm take them
     * as positional parameters.
     */
    void generatePackingNotes(CallbackObject callback, DTOGeneratePackingNote dtoGeneratePackingNote) throws ServerArchipelException;

    /**
     * Most parameters come in adjacent same-type minimum and maximum pairs, so a swapped pair
     * still compiles. Depot and packing department bounds are String, route bounds are int, and
     * customer, department and distribution point bounds are long. The three dates are not
     * adjacent: ldeliveryDate comes early, while lproductionDate and lpackDeadlineDate come after
     * the packing department codes.
     */
    void generatePackingNotesFromGeneratePNForm(CallbackObject callback,
                                                int selectionType,
                                                int sortingType,
                                                long plantId,
                                                long businessUnitId,
                                                long ldeliveryDate,
                                                boolean skipDepartments,
                                                boolean stdDelOnly,
                                                String minDepotCode,
                                                String maxDepotCode,
                                                int minRouteNumber,
                                                int maxRouteNumber,
                                                long minCustomerNumber,
                                                long maxCustomerNumber,
                                                long minDepartmentCode,
                                                long maxDepartmentCode,
                                                long minDistributionPointNo,
                                                long maxDistributionPointNo,
                                                String minPackingDepartmentCode,
                                                String maxPackingDepartmentCode,
                                                long lproductionDate,
                                                long lpackDeadlineDate,
                                                boolean includeHolidayUsageFactor,
                                                String dialogCode,
                                                int ssRestrictGeneratePN,
                                                boolean generatePrePackingNotes,
                                                boolean isSplitByReference) throws ServerArchipelException;

    /**
     * Takes two ids of the same type: the first is the note to load and the second is the one to
     * drop from the cache, so swapping them compiles without warning. Unlike getPackingNote, the
     * result is typed PersistentObject, so callers cast it.
     */
    PersistentObject getPNWithCacheAndRemovePrevPNFromCache(long idToBeLoaded,
                                                            long idToBeRemovedFromCache,
                                                            boolean fillInvoiceHeader,
                                                            boolean loadMaxCutoffDate) throws ServerArchipelException;

    /**
     * This takes three separate booleans in a row. Passing them in the wrong order
     * still compiles.
     */
    PackingNote getPackingNote(long packingNoteId, boolean fillInvoiceHeader, boolean loadMaxCutoffDate, boolean cachePNForScanning) throws
        ServerArchipelException;

    /**
     * Looks up by distribution point id only and returns a typed PackingNote.
     */
    PackingNote getLastPackingNote(long distributionPointID) throws ServerArchipelException;

    /**
     * Accepts any PersistentObject and returns a long. The overload
     * addPackingNote(PersistentObject, boolean) returns a PersistentObject instead, so the second
     * argument decides the result type.
     */
    long addPackingNote(PersistentObject packingNote) throws ServerArchipelException;

    /**
     * Returns a long like addPackingNote. The updateRouteControl flag is the only option the
     * caller can pass.
     */
    long updatePackingNote(PersistentObject packingNote,
                           boolean updateRouteControl) throws ServerArchipelException;

    /**
     * This is the filter-driven form of cancelPackingNotes. A second overload takes an explicit
     * List<DTOPackingNote> instead.
     */
    void cancelPackingNotes(CallbackObject callback,
                            int selectionOn,
                            long ldeliveryDate,
                            long lmaxDeliveryDate,
                            String minDepotCode,
                            String maxDepotCode,
                            long minRouteNo,
                            long maxRouteNo,
                            long minCustomerNo,
                            long maxCustomerNo,
                            long minDepartmentCode,
                            long maxDepartmentCode,
                            long minDistributionPointNo,
                            long maxDistributionPointNo,
                            long minNoteNo,
                            long maxNoteNo,
                            String minPackDepCode,
                            String maxPackDepCode,
                            boolean bStandardPN,
                            boolean bCleanReturnNotes,
                            boolean bDeliveryNotesInPrg,
                            boolean restoreDV,
                            long businessunitID) throws ServerArchipelException;

    /**
     * Uses the same selection parameters as the filter form of cancelPackingNotes, in the same
     * order up to maxPackDepCode. After that it takes alsoReprintInProgress and mentionReprint
     * instead of the cancel flags, then businessunitID, and it returns a raw ArrayList.
     */
    ArrayList reprintPackingNotes(CallbackObject callback,
                                  int selectionOn,
                                  long ldeliveryDate,
                                  long lmaxDeliveryDate,
                                  String minDepotCode,
                                  String maxDepotCode,
                                  long minRouteNo,
                                  long maxRouteNo,
                                  long minCustomerNo,
                                  long maxCustomerNo,
                                  long minDepartmentCode,
                                  long maxDepartmentCode,
                                  long minDistributionPointNo,
                                  long maxDistributionPointNo,
                                  long minNoteNo,
                                  long maxNoteNo,
                                  String minPackDepCode,
                                  String maxPackDepCode,
                                  boolean alsoReprintInProgress,
                                  boolean mentionReprint,
                                  long businessunitID) throws ServerArchipelException;

    /**
     * Takes the same three status flags and date as checkBeforeCleanUpDeliveryNotes, followed by
     * deleteBulk and deleteBin, and reports progress through the callback.
     */
    void cleanUpDeliveryNotes(CallbackObject callback,
                              boolean processed,
                              boolean inProgress,
                              boolean cancelled,
                              long ldeliveryDate,
                              boolean deleteBulk,
                              boolean deleteBin) throws ServerArchipelException;

    /**
     * Differs from cleanUpDeliveryNotes by a leading int origin, by having no callback and by
     * returning a boolean.
     */
    boolean checkBeforeCleanUpDeliveryNotes(int origin,
                                            boolean processed,
                                            boolean inProgress,
                                            boolean cancelled,
                                            long ldeliveryDate) throws ServerArchipelException;

    /**
     * Unlike reprintPackingNotes, this has no alsoReprintInProgress flag; the remaining parameters
     * appear in the same order.
     */
    ArrayList reprintDeliveryNotes(CallbackObject callback,
                                   int selectionOn,
                                   long ldeliveryDate,
                                   long lmaxDeliveryDate,
                                   String minDepotCode,
                                   String maxDepotCode,
                                   long minRouteNo,
                                   long maxRouteNo,
                                   long minCustomerNo,
                                   long maxCustomerNo,
                                   long minDepartmentCode,
                                   long maxDepartmentCode,
                                   long minDistributionPointNo,
                                   long maxDistributionPointNo,
                                   long minNoteNo,
                                   long maxNoteNo,
                                   String minPackDepCode,
                                   String maxPackDepCode,
                                   boolean mentionReprint,
                                   long businessunitID) throws ServerArchipelException;

    /**
     * Takes the note as PersistentObject. processCustomerDeliveryNote has the same parameters but
     * a typed PackingNote, and processDeliveryNotes handles a list with a callback.
     */
    void processDeliveryNote(PersistentObject pn,
                             Plant plant,
                             boolean correctionTicket,
                             boolean onSiteInventory) throws ServerArchipelException;

    /**
     * This overload takes typed lists for routeControls and distributionPoints. The other overload
     * takes raw ArrayLists for both and a different set of trailing parameters. deliveryScans is a
     * raw ArrayList in both. deliveryPointsPerCustomerId nests two levels: a Long key maps to a
     * map from Long to lists of Long.
     */
    ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject callback,
                                                     long employeeID,
                                                     List<RouteControl> routeControls,
                                                     List<CustomerLink> customers,
                                                     List<DepartmentLink> departments,
                                                     List<DistributionPointLink> distributionPoints,
                                                     long ldeliveryDate,
                                                     long plantDepartmentID,
                                                     ArrayList deliveryScans,
                                                     BatchJobContent batchJobContent,
                                                     String dialogCode,
                                                     long processingBusinessUnitId,
                                                     long internalBusinessUnitId,
                                                     long internalPlantDepartmentId,
                                                     HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
                                                     int deliveryDateSelectionMode,
                                                     boolean finalizePackingNotes,
                                                     int plantDepartmentSelection,
                                                     long deliveryScansReferenceDateL,
                                                     HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId,
                                                     int noOfColli,
                                                     long cleanroomBatchID) throws ServerArchipelException;

    /**
     * Takes five long parameters in a row (business unit, route, customer, date and delivery
     * point), so a misplaced argument is not caught by the compiler.
     */
    ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(long processingBusinessUnitId,
                                                               long routeId,
                                                               long customerId,
                                                               long dateL,
                                                               long deliverypointId) throws ServerArchipelException;

    /**
     * The routeControls and distributionPoints parameters are raw ArrayLists, so their element types are
     * unchecked at compile time.
     */
    ArrayList<PackingNote> getDeliveryNotesInProgressForCompletenessCheckScans(long deliveryDateL,
                                                                               ArrayList routeControls,
                                                                               List<CustomerLink> customers,
                                                                               List<DepartmentLink> departments,
                                                                               ArrayList distributionPoints,
                                                                               long processingBusinessUnitId,
                                                                               long internalBusinessUnitId,
                                                                               PlantDepartment plantDepartment,
                                                                               HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed) throws
        ServerArchipelException;

    /**
     * Returns a PersistentObject rather than a number, so callers cast it to read the result.
     */
    PersistentObject getNextNoteNumber(long noteNumber,
                                       long plantDepartmentID) throws ServerArchipelException;

    /**
     * Loads a single line by its id and returns a typed PackingNoteLine.
     */
    PackingNoteLine getPackingNoteLineFromDeliveryNoteDialog(long pnlID) throws ServerArchipelException;

    /**
     * addPackingNoteLine and deletePackingNoteLine take a PersistentObject, while
     * updatePackingNoteLine takes a typed PackingNoteLine. Adding returns a long.
     */
    long addPackingNoteLine(PersistentObject packingNoteLine) throws ServerArchipelException;

    void updatePackingNoteLine(PackingNoteLine packingNoteLine) throws ServerArchipelException;

    void deletePackingNoteLine(PersistentObject packingNoteLine) throws ServerArchipelException;

    /**
     * Mixes long ids with two ints (sequenceNumber and origin) and passes one date as
     * java.sql.Timestamp ts and another as long deliveryDate. Three booleans are spread among the
     * ids. The created lines come back as List<PackingNoteLine>.
     */
    List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID, long customerID,
                                                          long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, java.sql.Timestamp ts,
                                                          long deliveryDate, int origin, long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU,
                                                          boolean addRQA, long correctionReasonCodeID) throws ServerArchipelException;

    /**
     * Returns an int rather than a boolean, so callers must interpret the number.
     */
    int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException;

    /**
     * Takes the note id together with its reference string.
     */
    boolean existOtherPNNotCompleted(long packingNoteId,
                                     String pnReferenceNumber) throws ServerArchipelException;

    /**
     * This takes one long route id. The sibling generateConsignmentNoteForRoutes takes an int route
     * range instead.
     */
    List<ConsignmentNote> generateConsignmentNoteForRoute(CallbackObject callback,
                                                          long ldeliveryDate,
                                                          long routeID,
                                                          String externalOrderNumber) throws ServerArchipelException;

    /**
     * Keeps ldeliveryDate first and externalOrderNumber last, as generateConsignmentNoteForRoute
     * does, so the two differ only in the route parameters between them.
     */
    List<ConsignmentNote> generateConsignmentNoteForRoutes(CallbackObject callback,
                                                           long ldeliveryDate,
                                                           int fromRoute,
                                                           int toRoute,
                                                           String externalOrderNumber) throws ServerArchipelException;

    /**
     * Department bounds are long while delivery point bounds are String. onDeliveryDateOnly and
     * pnReference come after externalOrderNumber.
     */
    List<ConsignmentNote> generateConsignmentNoteForCustomer(CallbackObject callback,
                                                             long ldeliveryDate,
                                                             long customerID,
                                                             long minDepartmentNr,
                                                             long maxDepartmentNr,
                                                             String minDelPoint,
                                                             String maxDelPoint,
                                                             String externalOrderNumber,
                                                             boolean onDeliveryDateOnly,
                                                             String pnReference) throws ServerArchipelException;

    /**
     * This overload takes one long route id. The next overload takes an int route range
     * (fromRoute, toRoute) instead. An int literal in the second position selects
     * the five-argument form only when the argument count matches, so check the count when
     * calling.
     */
    List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate,
                                                             long routeID,
                                                             String minBU,
                                                             String maxBU) throws ServerArchipelException;

    /**
     * minBU and maxBU are String bounds here, as in the long-route overload.
     */
    List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate,
                                                             int fromRoute,
                                                             int toRoute,
                                                             String minBU,
                                                             String maxBU) throws ServerArchipelException;

    /**
     * Takes cnReference after the String business unit bounds.
     */
    List<ConsignmentNote> getConsignmentNotesForCustomerAndDate(long ldeliveryDate,
                                                                long customerID,
                                                                String minBU,
                                                                String maxBU,
                                                                String cnReference) throws ServerArchipelException;

    /**
     * Returns a long. checkLoan is the only flag, and customerId is passed separately from the
     * variations object.
     */
    long addDeliveryVariationsAndUnrelatedLoan(DeliveryVariations deliveryVariations,
                                               long customerId,
                                               boolean checkLoan) throws ServerArchipelException;

    /**
     * Has the same parameter shape as copyDeliveryStandard (callback, DTOStandardDelivery and a
     * dashboard flag), and both return List<DeliveryVariations>.
     */
    List<DeliveryVariations> addZeroLines(CallbackObject callback,
                                          DTOStandardDelivery dtoStandardDelivery,
                                          boolean isCalledFromDashboard) throws ServerArchipelException;

    /**
     * The DTO parameter is named standardDelivery here rather than dtoStandardDelivery as in
     * addZeroLines; the type is the same.
     */
    List<DeliveryVariations> copyDeliveryStandard(CallbackObject callback,
                                                  DTOStandardDelivery standardDelivery,
                                                  boolean isCalledFromDashboard) throws ServerArchipelException;

    /**
     * Takes two date ranges (delivery and creation) and three min/max pairs. These are followed by
     * int status, quantity and type, then eleven origin booleans (origin1 to origin10, then
     * origin14), an int action and three more booleans. Every origin flag is positional, so each
     * call must list all eleven in order.
     */
    void cleanUpDeliveryVariations(CallbackObject callback,
                                   long lfromDeliveryDate,
                                   long ltoDeliveryDate,
                                   long lfromCreationDate,
                                   long ltoCreationDate,
                                   long minCustomerNo,
                                   long maxCustomerNo,
                                   long minDepartmentCode,
                                   long maxDepartmentCode,
                                   long minDistributionPointNo,
                                   long maxDistributionPointNo,
                                   int status,
                                   int quantity,
                                   int type,
                                   boolean origin1,
                                   boolean origin2,
                                   boolean origin3,
                                   boolean origin4,
                                   boolean origin5,
                                   boolean origin6,
                                   boolean origin7,
                                   boolean origin8,
                                   boolean origin9,
                                   boolean origin10,
                                   boolean origin14,
                                   int action,
                                   boolean onlyCurrentBUForDataHistory,
                                   boolean onlyCurrentBUForCustomer,
                                   boolean excludeRental) throws ServerArchipelException;

    /**
     * Takes a typed WeighingTicket. processMultipleWeighingTickets takes ids instead.
     */
    void processWeighingTicket(WeighingTicket weighingTicket) throws ServerArchipelException;

    /**
     * Takes a primitive long[] of ticket ids instead of ticket objects.
     */
    void processMultipleWeighingTickets(long[] weighingTicketIds) throws ServerArchipelException;

    /**
     * Returns a long for the added ticket.
     */
    long addWeighingTicket(WeighingTicket weighingTicket) throws ServerArchipelException;

    /**
     * Checks a ticket by id and returns a boolean.
     */
    boolean isTransferTicket(long weighingTicketId) throws ServerArchipelException;

    /**
     * Both the argument possibleStatuses and the result are raw ArrayLists.
     */
    ArrayList getAllWeighingTicketsForTSSearchField(SelectionCriteria criteria,
                                                    ArrayList possibleStatuses) throws ServerArchipelException;

    /**
     * Five booleans in a row come before the single date, so a swapped flag still compiles.
     */
    void cleanUpWeighingTickets(CallbackObject callback,
                                boolean soil,
                                boolean clean,
                                boolean processed,
                                boolean inProgress,
                                boolean cancelled,
                                long ldate) throws ServerArchipelException;

    /**
     * A second cancelWeighingTickets overload takes only a long array.
     */
    void cancelWeighingTickets(CallbackObject callback,
                               boolean soil,
                               long lminDate,
                               long lmaxDate,
                               long minCustomerNr,
                               long maxCustomerNr,
                               long minTicketNr,
                               long maxTicketNr,
                               boolean onlyZeroWeights) throws ServerArchipelException;

    /**
     * Takes the same selection as the filter form of cancelWeighingTickets without
     * onlyZeroWeights, and returns a raw ArrayList.
     */
    ArrayList reprintWeighingTickets(CallbackObject callback,
                                     boolean soil,
                                     long lminDate,
                                     long lmaxDate,
                                     long minCustomerNr,
                                     long maxCustomerNr,
                                     long minTicketNr,
                                     long maxTicketNr) throws ServerArchipelException;

    /**
     * Returns a raw List keyed by the ticket id.
     */
    List getAllWeighingTicketLines(long weighingTicketId) throws ServerArchipelException;

    /**
     * exportPath, here and in updateWeighingTicketLineRetTimestamp, is the folder the weighing line
     * is exported to as CSV; null or empty exports nothing.
     */
    WeighingTicketLine addWeighingTicketLineRetObj(WeighingTicketLine weighingTicketLine,
                                                   String exportPath) throws ServerArchipelException;

    /**
     * Returns a java.sql.Timestamp, whereas addWeighingTicketLineRetObj returns the line object.
     */
    java.sql.Timestamp updateWeighingTicketLineRetTimestamp(WeighingTicketLine weighingTicketLine,
                                                            String exportPath) throws ServerArchipelException;

    /**
     * This overload takes only the id. The next one also takes exportPath, like the add and update
     * line methods.
     */
    void deleteWeighingTicketLine(long id) throws ServerArchipelException;

    /**
     * Differs from the single-argument form only by the trailing String exportPath.
     */
    void deleteWeighingTicketLine(long id,
                                  String exportPath) throws ServerArchipelException;

    /**
     * Takes four ids followed by an int populateShowOption, and returns a raw ArrayList.
     */
    ArrayList getFutureAdjustments(long distributionPointID,
                                   long productID,
                                   long sizeDefinitionID,
                                   long finishingMethodID,
                                   int populateShowOption) throws ServerArchipelException;

    /**
     * Filters by customer, with an outstandingOnly flag, a start date and a reference string.
     */
    ArrayList getAllUnrelatedLoans(long customerId,
                                   boolean outstandingOnly,
                                   long lfromDate,
                                   String reference) throws ServerArchipelException;

    /**
     * Takes a raw ArrayList, so element types are not checked. getAllUnrelatedLoans also returns a
     * raw ArrayList.
     */
    void saveAllUnrelatedLoans(ArrayList unrelatedLoans) throws ServerArchipelException;

    /**
     * Selects routes only through the SelectionCriteria and returns a raw ArrayList.
     */
    ArrayList getAllRoutesFromRouteControls(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Adds a typed list of delivery schemes to the criteria.
     */
    ArrayList getAllRoutesForSchemes(SelectionCriteria selectionCriteria,
                                     ArrayList<DeliveryScheme> dSchemes) throws ServerArchipelException;

    /**
     * Has the same six parameters, in the same order, as
     * getRoutesForCustomerAndDayAndNotClosedTruckLoad, and returns List<Route>.
     */
    List<Route> getAllRoutesForCustomerForDay(long customerId,
                                              long dayID,
                                              long plantID,
                                              long deliveryPointID,
                                              boolean isOrderByDayNo,
                                              long pnDrivingDate) throws ServerArchipelException;

    /**
     * Takes the first four parameters of getAllRoutesForCustomerForDay, then drivingDate, with no
     * ordering flag. It returns a raw ArrayList.
     */
    ArrayList getAllRouteStopsForCustomerForDay(long customerId,
                                                long dayID,
                                                long plantID,
                                                long deliveryPointID,
                                                long drivingDate) throws ServerArchipelException;

    /**
     * getAllRoutesForDay has three overloads. This one takes a day id and a String route activity
     * only.
     */
    ArrayList getAllRoutesForDay(long dayID,
                                 String activeRoute) throws ServerArchipelException;

    /**
     * Differs from the next overload only in the last parameter. A boolean fourth argument selects
     * this form, while an int or long literal selects the one with onlyDrivenRoutesAtDateL,
     * because an int widens to long.
     */
    ArrayList getAllRoutesForDay(long dayID,
                                 long plantID,
                                 String activeRoute,
                                 boolean isPackingDay) throws ServerArchipelException;

    /**
     * Takes a long date in the fourth position where the previous overload takes isPackingDay.
     */
    ArrayList getAllRoutesForDay(long dayID,
                                 long plantID,
                                 String activeRoute,
                                 long onlyDrivenRoutesAtDateL) throws ServerArchipelException;

    /**
     * Adds a system user id between the day id and the route activity string.
     */
    ArrayList getAllRoutesForDayAndSystemUser(long dayID,
                                              long sysUserID,
                                              String activeRoute) throws ServerArchipelException;

    /**
     * getAllActiveRoutesForTSPWB takes the same parameters without the leading plantID.
     */
    ArrayList getAllActiveRoutesForTS(long plantID,
                                      long dayID,
                                      long customerID,
                                      long date) throws ServerArchipelException;

    /**
     * Has the parameters of getAllActiveRoutesForTS minus plantID.
     */
    ArrayList getAllActiveRoutesForTSPWB(long dayID,
                                         long customerID,
                                         long date) throws ServerArchipelException;

    /**
     * distinctRouteNumbers is a flag here. getAllDistinctRouteNumbersForCombo has a separate
     * method with overloads for one plant id and for a list of them.
     */
    ArrayList getAllRoutesForCombo(long plantID,
                                   String activeRoute,
                                   boolean distinctRouteNumbers) throws ServerArchipelException;

    /**
     * Deletes by id only.
     */
    void deleteRouteStop(long id) throws ServerArchipelException;

    /**
     * getRouteStopForCustomerForDateBU adds a fourth long, processBuID, after these three.
     */
    RouteStop getRouteStopForCustomerForDate(long customerId,
                                             long ldate,
                                             long deliveryPointID) throws ServerArchipelException;

    /**
     * Has the same first three parameters as getRouteStopForCustomerForDate, plus processBuID.
     */
    RouteStop getRouteStopForCustomerForDateBU(long customerID,
                                               long ldate,
                                               long deliveryPointID,
                                               long processBuID) throws ServerArchipelException;

    /**
     * activeStop is a long here, whereas getRouteStopForCustRouteDelPoint takes a boolean active.
     */
    RouteStop getRouteStopForCustomerForRoute(long customerID,
                                              long routeID,
                                              long activeStop) throws ServerArchipelException;

    /**
     * Returns a boolean for a customer and route pair.
     */
    boolean hasRouteStopsForCustomerAndRoute(long customerID,
                                             long routeID) throws ServerArchipelException;

    /**
     * Returns a typed list. getContentsPerSortBatch takes the same batch id and returns a raw
     * ArrayList.
     */
    List<SortBatchDefinitionContentDTO> getAllSortBatchDefinitionsContents(long batchID) throws
        ServerArchipelException;

    /**
     * Uses the same batch id key as getAllSortBatchDefinitionsContents but returns a raw
     * ArrayList.
     */
    ArrayList getContentsPerSortBatch(long batchID) throws ServerArchipelException;

    /**
     * There are two overloads. This one returns a raw List. The two-argument form adds an
     * onlyActive flag and returns a raw ArrayList.
     */
    List getAllRouteStops(long routeID) throws ServerArchipelException;

    ArrayList getAllRouteStops(long routeID,
                               boolean onlyActive) throws ServerArchipelException;

    /**
     * Takes the stops as a raw List together with the owning route id.
     */
    void updateAllRouteStops(long routeID,
                             List routeStops) throws ServerArchipelException;

    /**
     * Passes route activity as a String, as the getAllRoutesForDay overloads do.
     */
    ArrayList getAllSoilCountRoutesFromRouteControls(long ldate,
                                                     long plantID,
                                                     String routeActive) throws ServerArchipelException;

    /**
     * Returns a long. The flag hasInternalCalcAndOverallUniqueID is the only option.
     */
    long addCorrectionPackingNote(PackingNote correctionPackingNote,
                                  boolean hasInternalCalcAndOverallUniqueID) throws ServerArchipelException;

    /**
     * Takes a typed PackingNote and returns nothing.
     */
    void cancelCorrectionTicket(PackingNote packingNote) throws ServerArchipelException;

    /**
     * dayID is an int while the surrounding ids are longs.
     */
    PersistentObject getMaxFreqDeliverySchemePerStopForDay(long customerID,
                                                           int dayID,
                                                           long routeStopID) throws ServerArchipelException;

    /**
     * Takes a list of route controls. getPackingNotesForRouteControl takes one, with the same
     * three trailing parameters.
     */
    ArrayList getPackingNotesForRouteControls(List<RouteControl> routes,
                                              String minPlantDep,
                                              String maxPlantDep,
                                              boolean showOnlyFromInternalBU) throws ServerArchipelException;

    /**
     * Has the single-route-control form of getPackingNotesForRouteControls, with the same plant
     * department bounds and flag.
     */
    ArrayList getPackingNotesForRouteControl(RouteControl routeControl,
                                             String minPlantDep,
                                             String maxPlantDep,
                                             boolean showOnlyFromInternalBU) throws ServerArchipelException;

    /**
     * This overload takes four arguments. The five-argument one adds checkOnPLPCEndDate; everything else
     * matches.
     */
    ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControlsArray,
                                         boolean onlySoilCounted,
                                         long stopId,
                                         long distributionPointId) throws ServerArchipelException;

    ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControlsArray,
                                         boolean onlySoilCounted,
                                         long stopId,
                                         long distributionPointId,
                                         boolean checkOnPLPCEndDate) throws ServerArchipelException;

    /**
     * updateAllDeliveriesAndPickUps and processDeliveriesAndPickUps take identical argument types,
     * and the list is raw in both.
     */
    void updateAllDeliveriesAndPickUps(RouteControlsArray routeControls,
                                       List allDeliveriesAndPickUps) throws ServerArchipelException;

    /**
     * Has the same parameters as updateAllDeliveriesAndPickUps.
     */
    void processDeliveriesAndPickUps(RouteControlsArray routeControls,
                                     List allDeliveriesAndPickUps) throws ServerArchipelException;

    /**
     * Takes a typed list of route controls, as relinkOutStandingDelScansForAllRoutes does.
     */
    void updateStraightEvenReturnRecordsForAllRoutes(List<RouteControl> routeControls) throws ServerArchipelException;

    /**
     * Returns an int count or code, not a boolean. orderedQty is an int between long parameters.
     */
    int checkQuantityOfDeliveryVariation(long customerID,
                                         long distributionPointID,
                                         long productID,
                                         long sizeID,
                                         long finishingID,
                                         long ldeliveryDate,
                                         int orderedQty,
                                         long id) throws ServerArchipelException;

    /**
     * Takes the status as a String code and the action as an int after the three min/max pairs.
     */
    void cleanUpPickUpQuantities(CallbackObject callback,
                                 long lfromPickUpDate,
                                 long ltoPickUpDate,
                                 long minCustomerNo,
                                 long maxCustomerNo,
                                 long minDepartmentNo,
                                 long maxDepartmentNo,
                                 long minDistributionPointNo,
                                 long maxDistributionPointNo,
                                 String statusCode,
                                 int action) throws ServerArchipelException;

    /**
     * Returns a typed ArrayList<DeliverySchemesPerStop> for one customer, with two booleans.
     */
    ArrayList<DeliverySchemesPerStop> geAllDeliverySchemesPerStop(long customerID,
                                                                  boolean activeTodayAndFuture,
                                                                  boolean isCallFromDashBoard) throws ServerArchipelException;

    /**
     * Returns an int rather than a boolean. stopNumber is an int among long parameters.
     */
    int isRouteStopDefined(long customerID,
                           long routeID,
                           int stopNumber,
                           long deliveryPointID,
                           long firstVisitDateL) throws ServerArchipelException;

    /**
     * Returns a boolean for a route id alone.
     */
    boolean isRouteStopDefinedForRoute(long routeID) throws ServerArchipelException;

    /**
     * canDeleteRouteStop, canDeleteDeliveryDay and canDeleteDeliveryScheme all return int rather
     * than boolean.
     */
    int canDeleteRouteStop(long customerID,
                           long routeStopID,
                           long dayID) throws ServerArchipelException;

    /**
     * Has the same parameter layout as canDeleteRouteStop, with a delivery scheme id in the
     * middle.
     */
    int canDeleteDeliveryDay(long customerID,
                             long deliverySchemeID,
                             long dayID) throws ServerArchipelException;

    /**
     * Drops the day id that canDeleteDeliveryDay takes.
     */
    int canDeleteDeliveryScheme(long customerID,
                                long deliverySchemeID) throws ServerArchipelException;

    /**
     * Three longs select this overload and four longs select the next. In the four-long form dayID
     * is third, which moves deliveryPointID to fourth.
     */
    void deleteDeliveryScheme(long customerID,
                              long deliverySchemeID,
                              long deliveryPointID) throws ServerArchipelException;

    /**
     * Adds dayID before deliveryPointID.
     */
    void deleteDeliveryScheme(long customerID,
                              long deliverySchemeID,
                              long dayID,
                              long deliveryPointID) throws ServerArchipelException;

    /**
     * printBundleTags and printGarmentBundleTags have identical parameters, and routes is a raw
     * ArrayList in both.
     */
    void printBundleTags(CallbackObject callback,
                         ArrayList routes,
                         String minPlantCode,
                         String maxPlantCode,
                         String dialogCode) throws ServerArchipelException;

    /**
     * Has the same parameter list as printBundleTags.
     */
    void printGarmentBundleTags(CallbackObject callback,
                                ArrayList routes,
                                String minPlantCode,
                                String maxPlantCode,
                                String dialogCode) throws ServerArchipelException;

    /**
     * Selects through a SelectionCriteria only and returns a raw ArrayList.
     */
    ArrayList getDetailsAllPackingAndDeliveryNotes(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * Takes the notes as List<?>, so any element type is accepted at compile time. It returns
     * ArrayList<ConsignmentNote>.
     */
    ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject callback,
                                                    List<?> packingNotes,
                                                    Plant plant,
                                                    boolean correctOnSiteInventory,
                                                    String dialogCode,
                                                    long employeeID) throws ServerArchipelException;

    /**
     * Takes the same List<?> and employee id that processDeliveryNotes receives.
     */
    void updateEmpWhenRequiredAtProcessDn(List<?> packingNotes,
                                          long employeeID) throws ServerArchipelException;

    /**
     * Checks one note by id with customer and date. havePackingnotesSoilCountProducts takes a list
     * of notes instead.
     */
    boolean hasPackingnoteSoilCountProducts(long packingNoteID,
                                            long customerID,
                                            long ldeliveryDate) throws ServerArchipelException;

    /**
     * Takes typed PackingNote objects rather than ids.
     */
    boolean havePackingnotesSoilCountProducts(List<PackingNote> packingnotes) throws ServerArchipelException;

    /**
     * Returns an int quantity for a PLPDP id at a date. getOnSiteInvQuantityPerPLPC does the same
     * for a PLPC id.
     */
    int getOnSiteInvQuantityPerPLPDP(long plpdpId,
                                     long ldate) throws ServerArchipelException;

    /**
     * Has the same shape as getOnSiteInvQuantityPerPLPDP with a different id kind.
     */
    int getOnSiteInvQuantityPerPLPC(long plpcID,
                                    long ldate) throws ServerArchipelException;

    /**
     * canDeletePLPDPcheckOnSiteInvOrRentalQuantity takes the same single id.
     */
    boolean canDeletePLPDPcheckOnSiteInv(long plpdpID) throws ServerArchipelException;

    /**
     * Takes the notes as List<DTOPackingNote> and shares restoreDV with the filter form. It adds a
     * dialogCode.
     */
    void cancelPackingNotes(CallbackObject callback,
                            List<DTOPackingNote> selectedPackingNotes,
                            boolean restoreDV,
                            String dialogCode) throws ServerArchipelException;

    /**
     * Takes a date first and the distribution point second, and returns a raw ArrayList.
     */
    ArrayList getAllOnSiteInventoryAdjustmentsPerDP(long ldate,
                                                    long distribPointID) throws ServerArchipelException;

    /**
     * Takes the lines as a raw ArrayList.
     */
    void updateOnSiteInventories(ArrayList lines) throws ServerArchipelException;

    /**
     * Two overloads exist: this one with two longs and the next with six. The argument count picks
     * the form.
     */
    boolean existsOutstandingStraightEvenReturns(long routeStopID,
                                                 long customerID) throws ServerArchipelException;

    /**
     * Takes six long ids in a row, so misplacing one still compiles.
     */
    boolean existsOutstandingStraightEvenReturns(long businessUnitID,
                                                 long dipID,
                                                 long productID,
                                                 long sizeID,
                                                 long finMethID,
                                                 long deliverySchemeID) throws ServerArchipelException;

    /**
     * Asks by route control id only.
     */
    boolean existsStraightEvenReturnsForRouteControl(long routeControlId) throws ServerArchipelException;

    /**
     * Asks by route control id and returns a boolean.
     */
    boolean existsMovedStopsForRouteControl(long routeControlID) throws ServerArchipelException;

    /**
     * tabNumber is an int. getNotAssignedCDNs has the same role for client delivery notes.
     */
    ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl,
                                                  int tabNumber) throws ServerArchipelException;

    /**
     * Takes the notes as a raw List. assignClientDeliveryNotesToRC takes a typed list.
     */
    void assignPackingNotesToRC(RouteControl routeControl,
                                List packingNotes) throws ServerArchipelException;

    /**
     * Weighing category bounds are String, while customer, department and date bounds are long.
     */
    List<ReportParam> getWeightsForReport(long minCust,
                                          long maxCust,
                                          long minDep,
                                          long maxDep,
                                          String minWCat,
                                          String maxWCat,
                                          long lminDate,
                                          long lmaxDate,
                                          boolean showDepartments) throws ServerArchipelException;

    /**
     * Returns a String for a route stop id.
     */
    String getRouteListInstructions(long routeStopID) throws ServerArchipelException;

    /**
     * Returns a boolean for a customer and department pair.
     */
    boolean existsBulkPackingNotes(long customerID,
                                   long departmentID) throws ServerArchipelException;

    /**
     * Returns nothing. checkOnSiteInvLimitCircInventory takes the identical six parameters in the
     * same order.
     */
    void checkOnSiteInvLimit(long customerID,
                             long productID,
                             long sizeID,
                             long finishingMethodID,
                             int qty,
                             long ldate) throws ServerArchipelException;

    /**
     * Selects through a SelectionCriteria and returns a raw ArrayList.
     */
    ArrayList getAllPackingNotesForCombo(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * Takes the bulk note id and returns a PersistentObject.
     */
    PersistentObject addBinDeliveryNote(long bulkNoteID) throws ServerArchipelException;

    /**
     * Cancels by packing note id.
     */
    void cancelBinPackingNote(long packingNoteId) throws ServerArchipelException;

    /**
     * Returns one ConsignmentNote. processBulkPackingNotes takes a List<Long> and returns a list
     * of them.
     */
    ConsignmentNote processBulkPackingNote(long packingNoteId,
                                           boolean consignmentNote) throws ServerArchipelException;

    /**
     * The list form of processBulkPackingNote, with the same consignmentNote flag.
     */
    List<ConsignmentNote> processBulkPackingNotes(List<Long> packingNoteIds,
                                                  boolean consignmentNote) throws ServerArchipelException;

    /**
     * Returns a long after adding the container.
     */
    long addContainer(Container container) throws ServerArchipelException;

    /**
     * Returns nothing. It takes the same typed Container as addContainer.
     */
    void updateContainer(Container container) throws ServerArchipelException;

    /**
     * Takes a PersistentObject rather than a typed Container.
     */
    void inactivateContainer(PersistentObject obj) throws ServerArchipelException;

    /**
     * This String-keyed overload returns PersistentObject, while getContainer(long) returns a
     * typed Container, so the argument type decides the result type.
     */
    PersistentObject getContainer(String idCode) throws ServerArchipelException;

    /**
     * Returns a long id resolved from a SelectionCriteria.
     */
    long getContainerID(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * Returns a long. addPackingNoteContainerAfterGenerateDeliveryNote takes the same parameter
     * type.
     */
    long addPackingNoteContainer(PackingNoteContainer packingNoteContainer) throws ServerArchipelException;

    /**
     * Passes deliveryDate and distributionPointID beside the container record.
     */
    void updatePackingNoteContainer(PackingNoteContainer packingNoteContainer,
                                    long deliveryDate,
                                    long distributionPointID) throws ServerArchipelException;

    /**
     * Returns a PersistentObject for an id.
     */
    PersistentObject getPackingNoteContainer(long id) throws ServerArchipelException;

    /**
     * Deletes by id.
     */
    void deletePackingNoteContainer(long id) throws ServerArchipelException;

    /**
     * Returns a raw List. getAllPackingNoteContainers also takes one long and returns a raw List.
     */
    List getAllPackingNoteContainerForPN(long id) throws ServerArchipelException;

    /**
     * isPrimary chooses which id code is changed. addContainerSecondaryID adds a secondary code
     * without it.
     */
    void changeContainerIDCode(Container container,
                               String newIDCode,
                               boolean isPrimary) throws ServerArchipelException;

    /**
     * Takes the container and one new code.
     */
    void addContainerSecondaryID(Container container,
                                 String newIDCode) throws ServerArchipelException;

    /**
     * The boolean primary chooses which stored code is returned.
     */
    String getContainerPrimaryOrSecondaryID(long containerId,
                                            boolean primary) throws ServerArchipelException;

    /**
     * Takes a WebLanguagesDTO among long ids and dates.
     */
    ArrayList getDeliveriesToAllocatePerDepartment(long custID,
                                                   WebLanguagesDTO languages,
                                                   long date,
                                                   long fromDipID,
                                                   long toDipID,
                                                   long replenishmentScheduleID) throws ServerArchipelException;

    /**
     * The bulk flag is the only option beside the criteria.
     */
    ArrayList getAllPackingDeliveryNotes(SelectionCriteria sc,
                                         boolean bulk) throws ServerArchipelException;

    /**
     * Returns an int. getNumberOfContainersPerDeliveryNoteWithDefault1 takes the same id.
     */
    int getNumberOfContainersPerDeliveryNote(long packingNoteId) throws ServerArchipelException;

    /**
     * One overload takes one plant id and another takes List<Long> plantIDs.
     */
    ArrayList getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException;

    /**
     * Returns a double. The boolean is named size.
     */
    double getTheoreticalWeightOfPackingNote(long packingnoteID,
                                             boolean size) throws
        ServerArchipelException;

    /**
     * Takes a raw List. storeAllPackingNoteLines (without the "s" in "Notes") takes a typed list
     * and no note id.
     */
    void storeAllPackingNotesLines(long packingNoteId,
                                   List lines) throws ServerArchipelException;

    /**
     * Asks by bulk note id.
     */
    boolean hasShortagesForReport(long bulkPackingnoteID) throws ServerArchipelException;

    /**
     * typeOfMerchandise is an int among long ids. The result is a raw ArrayList.
     */
    ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerID,
                                                          long ldate,
                                                          int typeOfMerchandise,
                                                          long deliveryPointID) throws ServerArchipelException;

    /**
     * Has the same parameters as checkOnSiteInvLimit.
     */
    void checkOnSiteInvLimitCircInventory(long customerID,
                                          long productID,
                                          long sizeID,
                                          long finishingMethodID,
                                          int qty,
                                          long ldate) throws ServerArchipelException;

    /**
     * Returns a boolean for a route stop and sort batch definition.
     */
    boolean isSortBatchSorted(long routeStopID,
                              long sortBatchDefinitionID) throws ServerArchipelException;

    /**
     * The batches list is a raw ArrayList.
     */
    void exportSortBatches(ArrayList batches,
                           SortBatch sortbatch,
                           boolean alternatesorting) throws ServerArchipelException;

    /**
     * Takes the batches as a raw ArrayList, like exportSortBatches.
     */
    void resetSortBatchExportData(ArrayList batches) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList for one sort batch id.
     */
    ArrayList getSortBatchContentsForLuumakiExport(long sortBatchID) throws ServerArchipelException;

    /**
     * Takes a callback and a long date range.
     */
    void exportDeliveryInfoToPassePartout(CallbackObject callback,
                                          long minDate,
                                          long maxDate) throws ServerArchipelException;

    /**
     * Returns a long count for a weighing category and tax id.
     */
    long getNoOfCustGDefTaxChangedForWeighingCategory(long weighingCategoryID,
                                                      long newTaxID) throws ServerArchipelException;

    /**
     * Returns a long business unit id for a customer and product.
     */
    long getInvoiceBUForSalesNote(long customerID,
                                  long productID) throws ServerArchipelException;

    /**
     * ids is a raw ArrayList. noOfCopies is an int and passNumbers is a boolean.
     */
    void printASCIIDeliveryNote(CallbackObject callback,
                                ArrayList ids,
                                int noOfCopies,
                                boolean passNumbers) throws ServerArchipelException;

    /**
     * Takes ten long parameters in a row, so a shifted argument still compiles.
     * addScansToDeliveryNote takes eight longs of a similar kind: without customerID, stopID and
     * deliveryDate, and with internalBUID.
     */
    boolean areDeliveryScansAvailable(long packingNoteID,
                                      long businessUnitID,
                                      long customerID,
                                      long distributionPointID,
                                      long deliveryPointID,
                                      long routeControlID,
                                      long stopID,
                                      long plantDepartmentID,
                                      long deliveryDate,
                                      long invoiceBUID) throws ServerArchipelException;

    /**
     * Shares the distribution point, date and four business unit and plant department ids with
     * getAllRecordsForCleanCountTable, which adds a leading fromCompletenessCheck flag.
     */
    List<CleanCountDelivery> getAllDeliveryVariationsAndCleanCounts(long distributionPointID,
                                                                    long deliveryDateL,
                                                                    long processingBusinessUnitId,
                                                                    long internalBusinessUnitId,
                                                                    long processingPlantDepartmentId,
                                                                    long internalPlantDepartmentId) throws ServerArchipelException;

    /**
     * Takes a PersistentObject and returns a long.
     */
    long addCleanCountDelivery(PersistentObject cleanCountDelivery) throws ServerArchipelException;

    /**
     * Returns a SortingColor. manualDeliveryDate is the only flag beside the list.
     */
    SortingColor updateCleanCountDeliveries(long deliveryDate,
                                            List<CleanCountDelivery> cleanCounts,
                                            boolean manualDeliveryDate) throws ServerArchipelException;

    /**
     * Both excludeContainers and the result are raw ArrayLists.
     */
    ArrayList getContainersDifferenceForDeliveryNote(long customerID,
                                                     ArrayList excludeContainers) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList after setting the flag on one note.
     */
    ArrayList updatePackingNoteForShowOnInvoiceAppendix(long packingNoteId,
                                                        boolean newShowOnInvoiceAppendix) throws ServerArchipelException;

    /**
     * Takes one WorkOrderForDeliveryNoteGeneration and returns List<PackingNote>.
     */
    List<PackingNote> generateDeliveryNotesFromWorkOrder(CallbackObject callback,
                                                         WorkOrderForDeliveryNoteGeneration wopo) throws
        ServerArchipelException;

    /**
     * Takes a plant id and a selected date.
     */
    ArrayList getAllOptimaHistoryPerDate(long plantID,
                                         long ldateSelected) throws ServerArchipelException;

    /**
     * Uses a day id where getAllOptimaHistoryPerDate uses a date.
     */
    ArrayList getAllOptimaNormOnDay(long plantID,
                                    long dayID) throws ServerArchipelException;

    /**
     * Asks by work order id.
     */
    boolean existsDeliveryScans(long workOrderID) throws ServerArchipelException;

    /**
     * Takes product, size and finishing method ids before the packing note id.
     */
    boolean existsDeliveryScansForProdSizeFmPN(long productID,
                                               long sizeDefID,
                                               long finMethID,
                                               long pnID) throws ServerArchipelException;

    /**
     * Takes a delivery note number rather than a note id.
     */
    boolean existsScanRecordProduct(long deliveryNoteNumber,
                                    long productLinkId,
                                    long sizeDefinitionLinkId) throws ServerArchipelException;

    /**
     * Returns a boolean for a note id.
     */
    boolean packingNoteContainsWiperBox(long packingNoteID) throws ServerArchipelException;

    /**
     * Both argument and result are raw ArrayLists.
     */
    ArrayList getPackingNotesForWiperSticker(ArrayList packingNoteIDs) throws ServerArchipelException;

    /**
     * Returns a BusinessUnit. getInvoiceBusinessUnitForRoute takes the same route id.
     */
    BusinessUnit getBusinessUnitForRoute(long routeID) throws ServerArchipelException;

    /**
     * Returns a long id rather than a BusinessUnit, using customer and driving date as well as the
     * route.
     */
    long getBusinessUnitIDForRouteCustomerAndDrivingDate(long routeID,
                                                         long customerID,
                                                         long drivingDate) throws ServerArchipelException;

    /**
     * Has the same shape as getBusinessUnitForRoute.
     */
    BusinessUnit getInvoiceBusinessUnitForRoute(long routeID) throws ServerArchipelException;

    /**
     * Takes the same typed route control list as updateStraightEvenReturnRecordsForAllRoutes.
     */
    void relinkOutStandingDelScansForAllRoutes(List<RouteControl> routeControls) throws ServerArchipelException;

    /**
     * Route bounds are int. allRoutes and testRun are separate booleans.
     */
    void exportToExternalRouteOptimization(CallbackObject pl,
                                           long lDrivingDate,
                                           int minRouteNumber,
                                           int maxRouteNumber,
                                           boolean allRoutes,
                                           boolean testRun) throws ServerArchipelException;

    /**
     * Takes only the callback and testRun.
     */
    void importRouteStopChangesFromExternalRouteOptimization(CallbackObject pl,
                                                             boolean testRun) throws ServerArchipelException;

    /**
     * Returns a legacy Hashtable, which rejects null keys and values. prodCode is passed
     * as a String here.
     */
    Hashtable getDeliveredAmountsPerWeek(long customerID,
                                         long deptID,
                                         String prodCode,
                                         String sizeCode,
                                         long distribPointID,
                                         int year) throws ServerArchipelException;

    /**
     * Asks by one note id.
     */
    boolean hasLinesWithPutup(long packingNotesID) throws ServerArchipelException;

    /**
     * Takes a typed list of route controls.
     */
    void automaticReplacementUnitex(List<RouteControl> rcList) throws ServerArchipelException;

    /**
     * getActiveDeliverySchemesForRouteStop takes the same single route stop id.
     */
    ArrayList getDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException;

    /**
     * Takes the scheme object rather than its id, with a dashboard flag and a customer id.
     */
    ArrayList getAllRoutesForDayAndScheme(long dayID,
                                          DeliveryScheme dScheme,
                                          boolean isCallFromDashBoard,
                                          long customerID) throws ServerArchipelException;

    /**
     * Returns a typed ArrayList<Route>. The route activity is again a String.
     */
    ArrayList<Route> getAllRoutesValidForDay(long dayID,
                                             long plantID,
                                             String activeRoute,
                                             long ldrivingDay) throws ServerArchipelException;

    /**
     * Takes the route status control ids as a raw ArrayList.
     */
    void linkOrdersToRouteStatusControl(CallbackObject pl,
                                        ArrayList routeStatusControlIDs,
                                        String dialogCode) throws ServerArchipelException;

    /**
     * Returns a boolean for one note id.
     */
    boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException;

    /**
     * Has the same single-id shape as hasLinesWithPutup.
     */
    boolean hasAnyLinesNotBulk(long packingNotesID) throws ServerArchipelException;

    /**
     * Takes no arguments.
     */
    boolean hasMoreBU() throws ServerArchipelException;

    /**
     * deleteNotVisitedStops and deleteNotVisitedStopsRO have identical parameters.
     */
    void deleteNotVisitedStops(CallbackObject pl,
                               ArrayList notVisitedStops) throws ServerArchipelException;

    /**
     * Has the same parameters as deleteNotVisitedStops.
     */
    void deleteNotVisitedStopsRO(CallbackObject pl,
                                 ArrayList notVisitedStops) throws ServerArchipelException;

    /**
     * Keyed by distribution point and returns a raw ArrayList.
     */
    ArrayList getAllContainersPerStopForGrid(long distributionPointID) throws ServerArchipelException;

    /**
     * getAllDeliveryVariationssLoadOpt takes the same two parameters plus filterPNnull and
     * filterProcessed.
     */
    ArrayList getAllDeliveryVariations(SelectionCriteria sc,
                                       boolean bIntcalculateAvgQty) throws ServerArchipelException;

    /**
     * Takes a typed PackingNote and a raw ArrayList named delVarID.
     */
    ArrayList addToDeliveryNote(PackingNote pn,
                                ArrayList delVarID) throws ServerArchipelException;

    /**
     * checkOnlyWeek is the only flag.
     */
    ArrayList getAllRoutesForCustomerAndDrivingDate(long customerID,
                                                    long drivingDate,
                                                    boolean checkOnlyWeek) throws ServerArchipelException;

    /**
     * Takes a typed List<ContainersPerStop>.
     */
    void printAllContainersPerStop(List<ContainersPerStop> ar) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList for the criteria.
     */
    ArrayList getAllScansByRoute(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * The active flag here is a boolean, unlike the long activeStop in
     * getRouteStopForCustomerForRoute.
     */
    RouteStop getRouteStopForCustRouteDelPoint(long customerID,
                                               long routeID,
                                               long delpID,
                                               boolean active) throws ServerArchipelException;

    /**
     * Two overloads exist, and the four-argument one adds a trailing boolean active.
     */
    ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate,
                                                          long customerID,
                                                          long delpID) throws ServerArchipelException;

    /**
     * Has the three-argument form's parameters plus active.
     */
    ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate,
                                                          long customerID,
                                                          long delpID,
                                                          boolean active) throws ServerArchipelException;

    /**
     * routeControlList is a raw ArrayList.
     */
    void exportPDS(CallbackObject pl,
                   ArrayList routeControlList) throws ServerArchipelException;

    /**
     * Returns an int count for a distribution point.
     */
    int getNoOfTransportArticlesForPrintingStickers(long distributionPointID) throws ServerArchipelException;

    /**
     * Both argument and result are raw ArrayLists.
     */
    ArrayList getPackingNotesForPrintingPackers(ArrayList packingNotes) throws ServerArchipelException;

    /**
     * Takes the criteria, a customer id and a route id, and returns ArrayList<RouteControl>.
     */
    ArrayList<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria criteria,
                                                                long custId,
                                                                long routeId) throws ServerArchipelException;

    /**
     * Returns a VStockRoomPerRoute for a route and date.
     */
    VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID,
                                                      long deliveryDate) throws ServerArchipelException;

    /**
     * District bounds are String and route manager bounds are long.
     */
    ArrayList getAllRoutesForDayDistrictRouteManager(long dayID,
                                                     long plantID,
                                                     String activeRoute,
                                                     long onlyDrivenRoutesAtDate,
                                                     String minDistrictCode,
                                                     String maxDistrictCode,
                                                     long minRouteMgrNo,
                                                     long maxRouteMgrNo) throws ServerArchipelException;

    /**
     * sortAsc chooses the ordering of the returned raw ArrayList.
     */
    ArrayList getDeliveryNotesPerRouteControl(long routeControlID,
                                              boolean sortAsc) throws ServerArchipelException;

    /**
     * Sets a printed flag for a route control id.
     */
    void updateRouteControlDeliveryNotesPrinted(long routeControlID,
                                                boolean delNotesPrinted) throws ServerArchipelException;

    /**
     * The date comes first here, but last in getStandardDeliveryProductAmountSum, so the same
     * argument list passed to both ends up in different slots.
     */
    int getAllDeliveryVariationsProductSum(long date,
                                           long customerId,
                                           long departmentId,
                                           long routeId,
                                           long productId) throws ServerArchipelException;

    /**
     * Takes the date as its fifth parameter.
     */
    int getStandardDeliveryProductAmountSum(long customerId,
                                            long departmentId,
                                            long routeId,
                                            long productId,
                                            long date) throws ServerArchipelException;

    /**
     * Takes a date and a department id and returns an int sum.
     */
    int getAllCleanCountSumForMakeDeliveryNote(long date,
                                               long departmentId) throws ServerArchipelException;

    /**
     * The second generateDeliveryNotesFromDeliveryScans overload: routeControls and
     * distributionPoints are raw ArrayLists. It adds fromBatchDeliveryNote and
     * showAllInOutscanSort and takes processBU, finalizePackingNotes and cleanroomBatchID in
     * different places from the typed overload.
     */
    ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject callback,
                                                     long employeeID,
                                                     ArrayList routeControls,
                                                     List<CustomerLink> customers,
                                                     List<DepartmentLink> departments,
                                                     ArrayList distributionPoints,
                                                     long ldeliveryDate,
                                                     long plantDepartmentID,
                                                     ArrayList deliveryScans,
                                                     BatchJobContent bjc,
                                                     boolean fromBatchDeliveryNote,
                                                     boolean showAllInOutscanSort,
                                                     String dialogCode,
                                                     long processBU,
                                                     boolean finalizePackingNotes,
                                                     long cleanroomBatchID,
                                                     long internalBusinessUnitId,
                                                     long internalPlantDepartmentId) throws ServerArchipelException;

    /**
     * Has the parameters of getAllDeliveryVariationsAndCleanCounts preceded by
     * fromCompletenessCheck.
     */
    List<CleanCountDelivery> getAllRecordsForCleanCountTable(boolean fromCompletenessCheck,
                                                             long distributionPointID,
                                                             long deliveryDateLong,
                                                             long processingBusinessUnitId,
                                                             long internalBusinessUnitId,
                                                             long processingPlantDepartmentId,
                                                             long internalPlantDepartmentId) throws ServerArchipelException;

    /**
     * Takes the date before the distribution id.
     */
    boolean existsCleanCountAndDeliveryNoteForDeliveryVar(long date,
                                                          long distributionId) throws ServerArchipelException;

    /**
     * Returns a Stop for a stop id.
     */
    Stop getStopMinInfoForSR(long stopID) throws ServerArchipelException;

    /**
     * Takes the route stop with active and inactive dates and a checkCustomer flag.
     */
    boolean isAllowedStopNumber(RouteStop routeStop,
                                long ldateActive,
                                long ldateInactive,
                                boolean checkCustomer) throws ServerArchipelException;

    /**
     * Takes a RouteStop object and returns a raw ArrayList.
     */
    ArrayList getFutureRouteStops(RouteStop routeStop) throws ServerArchipelException;

    /**
     * Returns List<RouteControl>. getImportedRouteControlInfo loads one of them by id.
     */
    List<RouteControl> getImportedRouteControls(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Returns one RouteControl by id.
     */
    RouteControl getImportedRouteControlInfo(long routecontrolId) throws ServerArchipelException;

    /**
     * Takes the ids as a raw ArrayList.
     */
    void cancelRouteAssistantTransactions(ArrayList ratIDs) throws ServerArchipelException;

    /**
     * The new status is an int.
     */
    void changeStatusOfRouteAssistantTransaction(long routeAssistantTransId,
                                                 int newRatStatus) throws ServerArchipelException;

    /**
     * The order here is batch, department, customer, while
     * calculateDeliveryDateForOutscanSortBatch takes batch, customer, department, so passing the
     * same three values in the same order to both mixes up customer and department.
     */
    long getPlannedDeliveryDate(long batchID,
                                long departmentID,
                                long customerID) throws ServerArchipelException;

    /**
     * The single-long overload takes a unique item id.
     */
    long getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException;

    /**
     * Differs from addPackingNote(PersistentObject) by the returnPO flag and returns a
     * PersistentObject instead of a long.
     */
    PersistentObject addPackingNote(PersistentObject packingNote,
                                    boolean returnPO) throws ServerArchipelException;

    /**
     * Returns an int for one packing note line id.
     */
    int getQuantity(long packingNoteLineID) throws ServerArchipelException;

    /**
     * Takes distribution point, product, size and finishing method ids and returns a raw
     * ArrayList.
     */
    ArrayList getDeliverySchemesThroughPLPDP(long distribPointID,
                                             long prodID,
                                             long sizeID,
                                             long fmID) throws ServerArchipelException;

    /**
     * Takes no arguments.
     */
    boolean existsSortBatchDefinitions() throws ServerArchipelException;

    /**
     * Returns an int for a customer, product, size and finishing method.
     */
    int getDelayedEvenExchangeFromPLPC(long customerID,
                                       long productID,
                                       long sizeDefinitionID,
                                       long finishingMethodID) throws ServerArchipelException;

    /**
     * priceType is an int among long parameters.
     */
    boolean isWashPriceType(long plpcID,
                            int priceType,
                            long productID,
                            long sizeID,
                            long finishingMethodID) throws ServerArchipelException;

    /**
     * Takes the note ids as List<Long>.
     */
    void exportDeliveryNotesToCSV(CallbackObject callback,
                                  List<Long> notes) throws ServerArchipelException;

    /**
     * Keyed by one packing note id.
     */
    void exportLCTTransactions(long packingNoteID) throws ServerArchipelException;

    /**
     * Takes the department before the distribution point.
     */
    boolean existsActiveSDLForDepartmentDistributionPoint(long departmentID,
                                                          long distributionPointID) throws ServerArchipelException;

    /**
     * sortbatches is a raw ArrayList.
     */
    void closeSortBatch(CallbackObject progress,
                        ArrayList sortbatches) throws ServerArchipelException;

    /**
     * Returns a long for a note number.
     */
    long getConsignmentStateFroNoteNumber(long noteNumber) throws ServerArchipelException;

    /**
     * Returns an int rather than nothing.
     */
    int cancelConsignmentNote(long id) throws ServerArchipelException;

    /**
     * Returns a typed PackingNoteLine for a line id.
     */
    PackingNoteLine loadAdditionalInfoPackingNoteLine(long pnlID) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList for a sort batch id.
     */
    ArrayList getWearerCountPerSortBatch(long sortBatchId) throws ServerArchipelException;

    /**
     * Takes a distribution point and a delivery date.
     */
    boolean existsNewPackingNoteforDistribPoint(long distributionID,
                                                long deliveryDate) throws ServerArchipelException;

    /**
     * Mixes long ids with an int typeOfMerchandise, a boolean and a trailing int addNrDays. It
     * returns a long date.
     */
    long getNeededDateForWOrkOrderGeneration(long lfutureDate,
                                             long customerID,
                                             long departmentID,
                                             int typeOfMerchandise,
                                             boolean checkNonBusinessDays,
                                             long wearerID,
                                             long stockRoomID,
                                             int addNrDays) throws ServerArchipelException;

    /**
     * deliveryNotes is a raw ArrayList.
     */
    void sendDeliveryNotesByMail(CallbackObject callback,
                                 ArrayList deliveryNotes) throws ServerArchipelException;

    /**
     * Both parameters are longs with near-identical names, so the declared order is the only
     * guide. The result is a PersistentObject.
     */
    PersistentObject updateInvoiceBUForPackingNote(long invoiceBUId,
                                                   long invBuID) throws ServerArchipelException;

    /**
     * Returns a double. The last parameter is a boolean.
     */
    double getPriceForDeliveryVariation(long customerID,
                                        long productID,
                                        long sizeID,
                                        long finishingMethodID,
                                        boolean shouldUseBM6OrderPrice) throws ServerArchipelException;

    /**
     * Takes a PLPC id, three item ids and a date, and returns a raw ArrayList.
     */
    ArrayList getPrices(long plpcID,
                        long productID,
                        long sizeID,
                        long finishingMethodID,
                        long date) throws ServerArchipelException;

    /**
     * The old and new values come in parallel groups: drivingDay and newDrivingDay are int,
     * routeNumber and newRouteNumber are long, stopNumber and newStopNumber are int, and delScheme
     * and newDelScheme are String. depotCode exists only on the old side. startDateL precedes
     * oldStartDateL, and sortSequence comes last.
     */
    void moveRouteStopProcedure(CallbackObject pl,
                                long startDateL,
                                long oldStartDateL,
                                long customerNumber,
                                String deliveryPointCode,
                                int drivingDay,
                                long routeNumber,
                                String depotCode,
                                int stopNumber,
                                String delScheme,
                                int newDrivingDay,
                                long newRouteNumber,
                                int newStopNumber,
                                String newDelScheme,
                                int sortSequence) throws ServerArchipelException;

    /**
     * Takes and returns a RouteStop.
     */
    RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException;

    /**
     * Takes a RouteStop object and a separate long route stop id.
     */
    void createRouteStopCopy(RouteStop routeStop,
                             long routeStopID) throws ServerArchipelException;

    /**
     * Looks up by note number rather than note id.
     */
    PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber) throws ServerArchipelException;

    /**
     * Takes ArrayList<Long> and returns ArrayList<String>.
     */
    ArrayList<String> existsWeighingCategoryForPackingNoteLines(ArrayList<Long> packingNotes) throws
        ServerArchipelException;

    /**
     * Takes and returns a WeighingTicketLine.
     */
    WeighingTicketLine updateContainerAndCreateWeighingTicketLine(WeighingTicketLine wtl) throws
        ServerArchipelException;

    /**
     * stockRoomLocations is a raw ArrayList between typed parameters.
     */
    void issueNonUniqueSalesItems(CallbackObject co,
                                  StockReservationPerGrade stockReservationPerGrade,
                                  ArrayList stockRoomLocations,
                                  PackingNoteLine packingNoteLine) throws ServerArchipelException;

    List addScansToDeliveryNote(long packingNoteId,
                                long businessUnitID,
                                long distributionPointID,
                                long deliveryPointID,
                                long routeControlID,
                                long plantDepartmentID,
                                long internalBUID,
                                long invoiceBUID) throws ServerArchipelException;

    /**
     * Takes six longs: date, customer, distribution point and three item ids.
     */
    boolean existsTemporaryDeliveryStop(long dateL,
                                        long customerID,
                                        long distributionPointId,
                                        long productID,
                                        long sizeDefinitionID,
                                        long finishingMethodID) throws ServerArchipelException;

    /**
     * Returns a long for one note.
     */
    long getOldestCutoffDate(long packingNoteID) throws ServerArchipelException;

    /**
     * Takes six long ids and returns one DeliveryHistory.
     */
    DeliveryHistory findLastDelivery(long customerID,
                                     long departmentID,
                                     long dipID,
                                     long productID,
                                     long sizeDefinitionID,
                                     long finishingMethodID) throws ServerArchipelException;

    /**
     * signed sets the value for all notes of the route control named by the id.
     */
    void setPackingNotesForRouteToSigned(long routeControlID,
                                         boolean signed) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList. getRouteControlForDeliveryDateAndCustomers takes the same parameter
     * types and returns ArrayList<RouteControl>.
     */
    ArrayList getRouteControlForSelectedDeliveryDate(long deliveryDate,
                                                     List<Long> customers) throws ServerArchipelException;

    /**
     * Takes customer, route and driving date. getStopForCustomerDeliveryPointDate uses a different
     * key set.
     */
    Stop getStopForCustomerForRoute(long customerID,
                                    long routeID,
                                    long drivingDate) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList for the criteria.
     */
    ArrayList getCollectionForSalesOrders(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList for a criteria.
     */
    ArrayList getAllShipmentTypes(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList for a criteria.
     */
    ArrayList getAllDeliveryTerms(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * stopNr is an int after three long ids.
     */
    DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(long customerID,
                                                                            long routeID,
                                                                            long dayId,
                                                                            int stopNr) throws
        ServerArchipelException;

    /**
     * Returns a long for a route stop id.
     */
    long getLastVisitedOnDate(long routeStopID) throws ServerArchipelException;

    /**
     * Looks up by a String primary id and returns a PersistentObject. getBagTagDetail takes a long
     * id.
     */
    PersistentObject getBagTag(String primaryId) throws ServerArchipelException;

    /**
     * Moves from a customer id to a distribution point id and returns an int.
     */
    int moveBagTags(long fromCustomerId,
                    long toDistributionPointId) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList.
     */
    ArrayList getAllForBagTagStatusControl(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Keyed by a long bag tag id.
     */
    PersistentObject getBagTagDetail(long bagTagId) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList for a criteria.
     */
    ArrayList getCollectionForPrint(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * Returns an int bundle size for a customer and item.
     */
    int getBundleSize(long customerId,
                      long productID,
                      long sizeID,
                      long finMethID) throws ServerArchipelException;

    /**
     * Takes a typed route control list and String plant department bounds, like
     * getPackingNotesForRouteControls without its flag.
     */
    ArrayList getBagTagsForRouteControls(List<RouteControl> routes,
                                         String minPlantDep,
                                         String maxPlantDep) throws ServerArchipelException;

    /**
     * packingNoteIDs is a raw ArrayList.
     */
    ArrayList getBagTagsForPackingNotes(ArrayList packingNoteIDs,
                                        boolean fromGeneration) throws ServerArchipelException;

    /**
     * Returns a DTOBagTag for the criteria.
     */
    DTOBagTag getLastBagTagForPrint(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * Returns an int. verifyCorrectedNote takes the same two leading ids without the flag.
     */
    int verifyCorrectedTicket(long correctionTicketId,
                              long correctedTicketId,
                              boolean isCorrectionForDeliveryNote) throws ServerArchipelException;

    /**
     * Returns an int for a correction and corrected note pair.
     */
    int verifyCorrectedNote(long correctionNoteId,
                            long correctedNoteId) throws ServerArchipelException;

    /**
     * Returns ArrayList<Long>.
     */
    ArrayList<Long> getAllStatusesNotIncluded(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Adds filterPNnull and filterProcessed to the parameters of getAllDeliveryVariations.
     */
    ArrayList getAllDeliveryVariationssLoadOpt(SelectionCriteria sc,
                                               boolean bIntcalculateAvgQty,
                                               boolean filterPNnull,
                                               boolean filterProcessed) throws ServerArchipelException;

    /**
     * Takes a ManualDeliveryVariation and returns List<DeliveryVariations>.
     */
    List<DeliveryVariations> addAverageOrders(CallbackObject callback,
                                              ManualDeliveryVariation dtoManualDV) throws ServerArchipelException;

    /**
     * Returns a long for a plant and delivery date.
     */
    long getOrderDeadLine(long plantID,
                          long ldeliveryDate) throws ServerArchipelException;

    /**
     * Takes the date first and returns a RouteStop.
     */
    RouteStop getRouteForCustomerAndDistributionPoint(long lDeliveryDate,
                                                      long customerID,
                                                      long deliveryPointID) throws ServerArchipelException;

    /**
     * updateAllDeliveryStandardLinesStartDate takes these five parameters in the same order.
     */
    boolean existsDeliveryStandardLinesStartDate(long customerId,
                                                 long routeStopID,
                                                 long drivingDayID,
                                                 long newActiveDate,
                                                 long prevDateActive) throws ServerArchipelException;

    /**
     * Has the same parameters as existsDeliveryStandardLinesStartDate and returns nothing.
     */
    void updateAllDeliveryStandardLinesStartDate(long customerID,
                                                 long routeStopID,
                                                 long drivingDayID,
                                                 long newActiveDate,
                                                 long prevDateActive) throws ServerArchipelException;

    /**
     * The two overloads differ by daysBefore and daysAfter, both int.
     */
    ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions) throws
        ServerArchipelException;

    /**
     * daysBefore and daysAfter are adjacent ints, so swapping them compiles.
     */
    ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions,
                                                                       int daysBefore,
                                                                       int daysAfter) throws
        ServerArchipelException;

    /**
     * Takes a BagTagScanInfo and returns List<ConsignmentNote>.
     */
    List<ConsignmentNote> confirmBagTagTransfer(BagTagScanInfo bagTagInfo) throws ServerArchipelException;

    /**
     * onlyWithReference and reference come after the distribution point and date.
     */
    void approveScrutiny(DistributionPoint distributionPoint,
                         long deliveryDate,
                         boolean onlyWithReference,
                         String reference) throws ServerArchipelException;

    /**
     * The DTONumber typeOfActionDTO gives the action type (2: the rental quantity adjustment with
     * its id is being changed).
     * sampleItem is a boxed Boolean, so null is a possible argument.
     */
    long checkCirculatingInvLimit(long distributionPointID,
                                  long productID,
                                  long sizeDefinitionID,
                                  long finishingMethodID,
                                  int qty,
                                  long lAdjustmentDate,
                                  long lDeliveryDate,
                                  boolean isRQA,
                                  DTONumber typeOfActionDTO,
                                  int typeOfFieldChecked,
                                  Boolean sampleItem) throws ServerArchipelException;

    /**
     * stopIds is a primitive long[]. The result is a long.
     */
    long processScrutiny(long[] stopIds,
                         long plantProcessId,
                         long dialogId,
                         boolean fromProcess) throws ServerArchipelException;

    /**
     * Returns a String. dayNo is passed as a long.
     */
    String findNotDeliveredDepartmentsOnDay(long dayNo,
                                            long customerID,
                                            long deliveryPointID) throws ServerArchipelException;

    /**
     * The flag is named other.
     */
    boolean existsDeliveryDayForMovedInRoute(long customerID,
                                             long ldeliveryDate,
                                             boolean other) throws ServerArchipelException;

    /**
     * The int amountToAdd comes first, before three longs.
     */
    void updateDeliveryVariationsForLoadOptimizer(int amountToAdd,
                                                  long deliveryDateL,
                                                  long deliverySchemeID,
                                                  long deliveryVariationsID) throws ServerArchipelException;

    /**
     * Takes and returns a PackingNote.
     */
    PackingNote updateStopAndRouteControl(PackingNote packingNote,
                                          long customerID,
                                          long ldeliveryDate) throws ServerArchipelException;

    /**
     * Takes a process and an internal business unit id and returns a boolean.
     */
    boolean checkBUForUserGroup(long processBU,
                                long internalBU) throws ServerArchipelException;

    /**
     * Returns a DTOArrayList2. routeControls is a raw ArrayList, while customerDepartments is
     * typed.
     */
    DTOArrayList2 generateDeliveryNotesFromDeliveryScansForGarmentBatch(CallbackObject callback,
                                                                        long employeeID,
                                                                        ArrayList routeControls,
                                                                        ArrayList<GarmentBatchCustDep> customerDepartments,
                                                                        long plantDepartmentID,
                                                                        BatchJobContent bjc,
                                                                        boolean showAllInOutscanSort,
                                                                        long processBU,
                                                                        long internalBusinessUnitID,
                                                                        long internalPlantDepartmentID) throws ServerArchipelException;

    /**
     * Returns a Route for a route stop id.
     */
    Route getRouteByRouteStop(long routeStopID) throws ServerArchipelException;

    /**
     * boxNumber is an int between the note id and the criteria.
     */
    ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteId,
                                                                          int boxNumber,
                                                                          SelectionCriteria conditions) throws
        ServerArchipelException;

    /**
     * Returns an int for one note.
     */
    int getNextBoxLabelNumber(long packingNoteID) throws ServerArchipelException;

    /**
     * The int coli comes first, followed by two long ids.
     */
    void createPackingNoteContainersBasedOnBagLabelID(int coli,
                                                      long packingNoteID,
                                                      long idPackingNoteContainer) throws ServerArchipelException;

    /**
     * Takes a PackingNote object and returns a raw List.
     */
    List getAllPackingNoteLinesCRBL(PackingNote pn) throws ServerArchipelException;

    /**
     * Returns an int for a note id.
     */
    int getNrOfBaglabelsColiForPackingNote(long packingNoteID) throws ServerArchipelException;

    /**
     * Looks up by note number.
     */
    PackingNote getPackingNoteByNumber(long noteNumber) throws ServerArchipelException;

    /**
     * Four-long overload. getRentAmountPerPLPDip(long) takes a single plpd id, and
     * getRentAmountForProduct adds a delivery date.
     */
    int getRentAmountPerPLPDip(long dipID,
                               long productId,
                               long sizeDefinitionID,
                               long finishingMethodID) throws ServerArchipelException;

    /**
     * exportOrderFormOnServer takes the same leading parameters without corrections, the String
     * delivery point bounds and externalOrderNr.
     */
    void exportConsignmentNoteOnServer(String pdfExportPath,
                                       long reportRunID,
                                       long noteNumber,
                                       long customerNumber,
                                       boolean corrections,
                                       String minBU,
                                       String maxBU,
                                       long minDep,
                                       long maxDep,
                                       String minDp,
                                       String maxDp,
                                       String externalOrderNr,
                                       String languageCode) throws ServerArchipelException;

    /**
     * Has the shorter parameter list of exportConsignmentNoteOnServer.
     */
    void exportOrderFormOnServer(String pdfExportPath,
                                 long reportRunID,
                                 long noteNumber,
                                 long customerNumber,
                                 String minBU,
                                 String maxBU,
                                 long minDep,
                                 long maxDep,
                                 String languageCode) throws ServerArchipelException;

    /**
     * Takes a workstation code as a String and a business unit id.
     */
    long getLatestPNForPackingTS(String workstationCode,
                                 long buID) throws ServerArchipelException;

    /**
     * Takes a note id and a language id and returns a raw ArrayList.
     */
    ArrayList getPNLforPackingTS(long pnID,
                                 long languageID) throws ServerArchipelException;

    /**
     * Takes the current note and two int settings.
     */
    PackingNote getPNForOldestDSnotOnPN(PackingNote currentPN,
                                        int sysSetting_TsPackingUsage,
                                        int sysSetting_ProcessDelNoteSortSystem) throws ServerArchipelException;

    /**
     * Has the parameters of the four-long getRentAmountPerPLPDip plus deliveryDate.
     */
    int getRentAmountForProduct(long dipID,
                                long productID,
                                long sizeDefinitionID,
                                long finishingMethodID,
                                long deliveryDate) throws ServerArchipelException;

    /**
     * typeOfMerchandise is an int before the date.
     */
    boolean checkRentAmount(long dipID,
                            long productID,
                            long sizeDefinitionID,
                            long finishingMethodID,
                            int typeOfMerchandise,
                            long lDeliveryDate) throws ServerArchipelException;

    /**
     * Takes one id.
     */
    void disconnectSERfromStop(long straightEvenReturnID) throws ServerArchipelException;

    /**
     * dvList is a raw ArrayList.
     */
    void addDeliveryVariationsToExistingPackingNote(CallbackObject callback,
                                                    ArrayList dvList,
                                                    long customerNumber,
                                                    long workstationID) throws ServerArchipelException;

    /**
     * uniqueItemID is a boxed Long and can therefore be null at the call site. undoMode is an
     * int here.
     */
    void disconnectORPack(DTONumber packingNoteLine,
                          Long uniqueItemID,
                          int undoMode,
                          String chargeNumber) throws ServerArchipelException;

    /**
     * uniqueItemID is a boxed Long. The last argument is a boolean.
     */
    void undoOutscan(DTONumber packingNoteLine,
                     Long uniqueItemID,
                     long packingNoteID,
                     boolean pnHasCustomerPNOrigin) throws ServerArchipelException;

    /**
     * loadInfo is the only parameter.
     */
    ReasonCode getReasonCodeForCancelORPacksForDN(boolean loadInfo) throws ServerArchipelException;

    /**
     * routeNumber is an int while the others are longs.
     */
    long getRouteIDByDateAndPlant(int routeNumber,
                                  long drivingDate,
                                  long plantID) throws ServerArchipelException;

    /**
     * Returns a Workstation. inProcess sets the state.
     */
    Workstation updateInProcessAtWorkstation(long pnID,
                                             long workstationID,
                                             boolean inProcess) throws ServerArchipelException;

    /**
     * Takes the note object with two long ids and a workstation code.
     */
    void moveClientDeliveryNote(ClientDeliveryNote clientDeliveryNote,
                                long toClientID,
                                long flagID,
                                String workstationCode) throws ServerArchipelException;

    /**
     * Keyed by one note id.
     */
    boolean isNegativeDeliveryVariationLinkedToPN(long packingNoteID) throws ServerArchipelException;

    /**
     * unlock is the only flag.
     */
    void updateRouteControlWorkstationLock(long rcID,
                                           boolean unlock) throws ServerArchipelException;

    /**
     * Returns ArrayList<ClientDeliveryNote>, paired with assignClientDeliveryNotesToRC.
     */
    ArrayList<ClientDeliveryNote> getNotAssignedCDNs(RouteControl rc) throws ServerArchipelException;

    /**
     * Takes a typed list, unlike assignPackingNotesToRC.
     */
    void assignClientDeliveryNotesToRC(RouteControl rc,
                                       List<ClientDeliveryNote> allCDNs) throws ServerArchipelException;

    /**
     * Takes five longs and returns a Stop.
     */
    Stop calculateStopForCDN(long routeID,
                             long deliveryDate,
                             long custID,
                             long plantID,
                             long deliveryPointID) throws ServerArchipelException;

    /**
     * Keyed by work order id.
     */
    boolean existsGarmentSalesHistory(long woId) throws ServerArchipelException;

    /**
     * Takes customer and delivery scheme ids.
     */
    boolean existsPLPCWithDeeSchemeDelivery(long customerID,
                                            long deliverySchemeID) throws ServerArchipelException;

    /**
     * The invoice business unit id comes before the work order id.
     */
    POUpdateInfo updateWorkOrderInvoiceBusinessUnit(long invoiceBusinessUnitID,
                                                    long woID) throws ServerArchipelException;

    /**
     * Returns ArrayList<PackingNote> for one note id.
     */
    ArrayList<PackingNote> getAllLinkedNotes(long noteID) throws ServerArchipelException;

    /**
     * Keyed by finishing method id.
     */
    boolean existsDHForFinMethod(long finMethodID) throws ServerArchipelException;

    /**
     * Has the same parameters as processDeliveryNote but takes a typed PackingNote.
     */
    void processCustomerDeliveryNote(PackingNote packingNote,
                                     Plant plant,
                                     boolean correctionTicket,
                                     boolean onSiteInventory) throws ServerArchipelException;

    /**
     * Returns a raw List, like getAllPackingNoteContainerForPN.
     */
    List getAllPackingNoteContainers(long packingnoteID) throws ServerArchipelException;

    /**
     * processed is passed as a String.
     */
    PackingNote getPackingNoteFromDeliveryVariations(long distributionPointID,
                                                     long productID,
                                                     long sizeDefinitionID,
                                                     long finishingMethodID,
                                                     long deliveryDate,
                                                     String processed) throws ServerArchipelException;

    /**
     * Returns ArrayList<DTOPackingNote>.
     */
    ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria sc) throws
        ServerArchipelException;

    /**
     * Takes note ids and criteria and returns typed quantities.
     */
    ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(ArrayList<Long> packingNotesIDs,
                                                                                  SelectionCriteria criteria) throws
        ServerArchipelException;

    /**
     * Takes the note ids and entered quantities and returns List<Long>.
     */
    List<Long> reduceQuantitiesForLinenSmoothener(CallbackObject callback,
                                                  List<Long> packingNotesIDs,
                                                  List<DTOLinenSmoothenerQuantities> enteredQuantities,
                                                  String dialogCode) throws ServerArchipelException;

    /**
     * Takes List<Long> note ids.
     */
    void processPackingNotesForLinenSmoothener(List<Long> packingNotesIDs) throws ServerArchipelException;

    /**
     * Receives the file contents as a String. factor and testRun are ints, whereas
     * exportToExternalRouteOptimization uses a boolean testRun.
     */
    long processReceiveIncidentalInventory(String fileContents,
                                           long customerID,
                                           long lInventoryDate,
                                           int factor,
                                           int testRun) throws ServerArchipelException;

    /**
     * Takes an Employee, an int sortOrder and a boolean exportToFolder.
     */
    long processSendIncidentalInventory(long fromCustomerNo,
                                        long toCustomerNo,
                                        Employee emailReceiver,
                                        int sortOrder,
                                        boolean exportToFolder) throws ServerArchipelException;

    /**
     * Maps bulk note ids to child note ids as List<Long>.
     */
    List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkNotesForSelectedRows) throws ServerArchipelException;

    /**
     * Takes selected notes and returns one PackingNote.
     */
    PackingNote createBulkPakingNoteForOutscanMultiReadShipment(List<PackingNote> selectedNotes) throws
        ServerArchipelException;

    /**
     * Takes the bulk note and a copyContainer flag.
     */
    void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote,
                                                     boolean copyContainer) throws ServerArchipelException;

    /**
     * Takes the bulk note and its linked notes.
     */
    void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote,
                                       List<PackingNote> linkedNotes) throws ServerArchipelException;

    /**
     * Takes one PackingNote.
     */
    void processSinglePackingNoteFromMultiReadOutscan(PackingNote packingNote) throws ServerArchipelException;

    /**
     * Returns an int for a product id.
     */
    int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException;

    /**
     * Returns lines for a list of notes.
     */
    List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes) throws
        ServerArchipelException;

    /**
     * Takes a typed line list, unlike storeAllPackingNotesLines.
     */
    void storeAllPackingNoteLines(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException;

    /**
     * The container is a long id, followed by the bulk note and a note list.
     */
    void updateContainersForMultiReadPackingNotes(long container,
                                                  PackingNote bulkPackingNote,
                                                  List<PackingNote> packingNotes) throws ServerArchipelException;

    /**
     * Takes a PackingNote object.
     */
    boolean hasScanProductsOnPackingNoteLines(PackingNote packingNote) throws ServerArchipelException;

    /**
     * Takes a typed note list.
     */
    void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> packingNotes) throws
        ServerArchipelException;

    /**
     * packingNoteLinesUpdated is a boolean after the note and its lines.
     */
    void storeAllPackingNoteLinesAndProcessPackingNote(PackingNote packingNote,
                                                       List<PackingNoteLine> packingNoteLines,
                                                       boolean packingNoteLinesUpdated) throws ServerArchipelException;

    /**
     * Takes a typed note list.
     */
    void updateStatusInProgressForPackingNotesMultiReadShipment(List<PackingNote> packingNotes) throws
        ServerArchipelException;

    /**
     * The int quantity comes before the line id.
     */
    void updateOrderedQuantitiesOnPNL(int quantity,
                                      long pnlID) throws ServerArchipelException;

    /**
     * Takes one long id.
     */
    boolean canDeleteStandardDeliveryLineCheckRentalQuantityAdjustment(long plpdpID) throws
        ServerArchipelException;

    /**
     * Returns List<Customer> for a route control.
     */
    List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException;

    /**
     * findPickedUpContainersForRouteControl has the same return type without the customer.
     */
    List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl routeControl,
                                                               Customer customer) throws
        ServerArchipelException;

    /**
     * Takes a route control only.
     */
    List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl routeControl) throws
        ServerArchipelException;

    /**
     * Returns a Stop for a route control and customer.
     */
    Stop getFirstStopForCustomerInRouteControl(RouteControl routeControl,
                                               Customer customer) throws ServerArchipelException;

    /**
     * quantity is an int.
     */
    void updatePickedUpContainersQuantity(PickedUpContainers pickedUpContainers,
                                          int quantity) throws ServerArchipelException;

    /**
     * Keyed by note id.
     */
    boolean canPrintPackingNote(long packingNoteID) throws ServerArchipelException;

    /**
     * Keyed by remark id.
     */
    boolean existsPackingNoteLinkedToDeliveryNoteRemark(long deliveryNoteRemarkID) throws ServerArchipelException;

    /**
     * existsOverlappingDeliveryNoteRemark takes a plant id and remark id with two dates.
     */
    void inactivateAllOtherDeliveryNoteRemarks(long plantID,
                                               long newDateInactive,
                                               long dnrID) throws ServerArchipelException;

    /**
     * Takes plantID, two dates and the remark id, in that order.
     */
    boolean existsOverlappingDeliveryNoteRemark(long plantID,
                                                long dateActive,
                                                long dateInactive,
                                                long dnrID) throws ServerArchipelException;

    /**
     * Takes List<Long>.
     */
    boolean arePrePackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException;

    /**
     * Takes one RouteControl.
     */
    void addContainerPickedUpsIfNeededAtInitialization(RouteControl routeControl) throws ServerArchipelException;

    /**
     * Returns List<DistributionPoint>.
     */
    List<DistributionPoint> getCollectionForDistributionPointSearchField(SelectionCriteria criteria) throws
        ServerArchipelException;

    /**
     * Takes a DTOCleanroomInfo and returns List<PackingNote>.
     */
    List<PackingNote> generateDeliveryNoteForCleanroomBatch(CallbackObject callback,
                                                            DTOCleanroomInfo dto) throws
        ServerArchipelException;

    /**
     * Returns an int. The date comes first.
     */
    int getPLPCChargeWashOnlyForCog(long date,
                                    long customerID,
                                    long productID,
                                    long sizeDefinitionID,
                                    long finishingMethodID) throws ServerArchipelException;

    /**
     * Returns List<ExchangeCart>.
     */
    List<ExchangeCart> getCollectionForExchangeCart(SelectionCriteria criteria) throws ServerArchipelException;

    /**
     * Keyed by customer id.
     */
    List<ExchangeCart> getExchangeCartsForCustomer(long customerId) throws ServerArchipelException;

    /**
     * Keyed by container id and returns List<ExchangeCartCycle>.
     */
    List<ExchangeCartCycle> getProductsLinkedToExchangeCart(long containerId) throws ServerArchipelException;

    /**
     * Takes no arguments.
     */
    boolean existsConfigurationForContainers() throws ServerArchipelException;

    /**
     * Keyed by container id.
     */
    boolean alreadyExistsExchangeCartForContainer(long containerID) throws ServerArchipelException;

    /**
     * Day id comes before customer id.
     */
    List<DeliveryScheme> getDeliverySchemesForExchangeCartDay(long dayID,
                                                              long customerID) throws ServerArchipelException;

    /**
     * Takes a PersistentObject.
     */
    void createDeliveryVariationFromCPL(PersistentObject deliveryVariation) throws ServerArchipelException;

    /**
     * Product group and product bounds are String. garments, nonGarments and sales are adjacent
     * booleans, followed by a ReasonCode, an int multiply, a reference and fixedQuantity.
     */
    void generateAverageDeliveryVariations(CallbackObject callback,
                                           long ldeliveryDate,
                                           long minCustomerNo,
                                           long maxCustomerNo,
                                           long minDepartmentNo,
                                           long maxDepartmentNo,
                                           long minDistributionPointNo,
                                           long maxDistributionPointNo,
                                           String minActivityCode,
                                           String maxActivityCode,
                                           String minProductGroupCode,
                                           String maxProductGroupCode,
                                           String minProductCode,
                                           String maxProductCode,
                                           boolean garments,
                                           boolean nonGarments,
                                           boolean sales,
                                           ReasonCode reasonCode,
                                           int multiply,
                                           String reference,
                                           boolean fixedQuantity) throws ServerArchipelException;

    /**
     * Returns a WorkstationPLCConfig for a workstation and work order.
     */
    WorkstationPLCConfig getPLCConfigForWorkorder(long workstationID,
                                                  long workorderID) throws ServerArchipelException;

    /**
     * Returns a DTODouble wrapper.
     */
    DTODouble getCleanReturnWeight(long containerID) throws ServerArchipelException;

    /**
     * Returns a long rather than a boolean.
     */
    long isContainerUsedAsReplacement(long containerID) throws ServerArchipelException;

    /**
     * exchangeCartAction is a long.
     */
    List<ExchangeCart> getExchangeCartsForCustomerAndDay(SelectionCriteria sc,
                                                         long exchangeCartAction) throws ServerArchipelException;

    /**
     * Returns a long for a container id.
     */
    long getContainerReplacement(long containerID) throws ServerArchipelException;

    /**
     * Takes a cart id and a date.
     */
    boolean existDeliveryStopsForExchangeCart(long exchangeCartID,
                                              long dateL) throws ServerArchipelException;

    /**
     * Returns a PackingNote. processExchangeCartForPacking takes the same parameter types.
     */
    PackingNote processExchangeCartAndGeneratePackingNote(long containerId,
                                                          ExchangeCart exchangeCart) throws ServerArchipelException;

    /**
     * exchangeCartStay is an int. The result is a DTONumber.
     */
    DTONumber getCountedInAndScannedInExchangeCartsForDistrPoint(long distrPointId,
                                                                 long pickupDate,
                                                                 int exchangeCartStay) throws ServerArchipelException;

    /**
     * Returns nothing. It takes a dialog name.
     */
    void validateExchangeCart(long containerID,
                              long dateLong,
                              String dialogName) throws ServerArchipelException;

    /**
     * Returns a DeliveryPoint. getDeliveryPointWithDeliveryAddressDetails takes the same id type.
     */
    DeliveryPoint getDeliveryPointGeneralWithAddress(long deliveryPointID) throws ServerArchipelException;

    /**
     * Returns ArrayList<PackingNoteLine>.
     */
    ArrayList<PackingNoteLine> getLinesForExchangeCartPacking(long packingNoteID) throws ServerArchipelException;

    /**
     * Returns a DTODouble, as getCleanReturnWeight does.
     */
    DTODouble getCalculatedWeightForExchangeCart(long containerID) throws ServerArchipelException;

    /**
     * exchangeCartAction is a long and dialogName is a String.
     */
    List<DTOCustomerPerExchangeCarts> getCustomersForDateExchangeCartDetails(SelectionCriteria sc,
                                                                             long exchangeCartAction,
                                                                             String dialogName) throws
        ServerArchipelException;

    /**
     * getSchedulesForExchangeCart returns the same element type for a cart id only.
     */
    List<ExchangeCartSchedule> getExchangeCartSchedulesCollection(long exchangeCartID,
                                                                  long customerID) throws ServerArchipelException;

    /**
     * routeControls is a typed ArrayList<RouteControl>.
     */
    void fillWearerAccountabilityHist(CallbackObject pl,
                                      ArrayList<RouteControl> routeControls) throws ServerArchipelException;

    /**
     * Takes one container id.
     */
    void validateExchangeCartForCleanReturn(long containerID) throws ServerArchipelException;

    /**
     * Takes container and customer ids.
     */
    List<MultiReadExchangeCartCleanReturn> getProductsForExchangeCartCleanReturn(long containerId,
                                                                                 long customerId) throws
        ServerArchipelException;

    /**
     * Takes a container id and a cart id.
     */
    void validateExchangeCartReplacement(long containerID,
                                         long exchangeCartID) throws ServerArchipelException;

    /**
     * Keyed by customer id.
     */
    List<WeighingCategoryPerCustomer> getWeighingCategoryPerCustomerForCleanWeigh(long customerId) throws
        ServerArchipelException;

    /**
     * The old container id comes before the new one, and both are longs.
     */
    void updateContainerForReplacement(long oldContainerId,
                                       long newContainerId,
                                       ExchangeCart exchangeCart) throws ServerArchipelException;

    /**
     * Has the same parameters as validateExchangeCartReplacement.
     */
    void validateExchangeCartForSwapBack(long containerID,
                                         long exchangeCartID) throws ServerArchipelException;

    /**
     * status is an int.
     */
    void updateContainerPackingStatus(ExchangeCart exchangeCart,
                                      int status) throws ServerArchipelException;

    /**
     * Has the same parameter types as processExchangeCartAndGeneratePackingNote.
     */
    PackingNote processExchangeCartForPacking(long containerID,
                                              ExchangeCart exchangeCart) throws ServerArchipelException;

    /**
     * Keyed by customer id.
     */
    List<WeighingCategory> getWeighingCategoryForExchangeCart(long customerId) throws ServerArchipelException;

    /**
     * Returns List<WeightInfo>.
     */
    List<WeightInfo> getWeightsForExchangeCart(long customerId) throws ServerArchipelException;

    /**
     * Returns a PersistentObject.
     */
    PersistentObject getExchangeCartOrReplacement(long containerID) throws ServerArchipelException;

    /**
     * Takes a double weight, an int number of decimals and a String sequence number after the
     * cart.
     */
    WeighingTicket processExchangeCartFromCleanReturn(List<MultiReadExchangeCartCleanReturn> products,
                                                      long containerId,
                                                      ExchangeCart exchangeCart,
                                                      double cleanReturnWeight,
                                                      int weightDecimals,
                                                      String weighingSequenceNo) throws ServerArchipelException;

    /**
     * Takes a container id and a cart.
     */
    void processExchangeCartFromCleanReturnSubstitute(long containerId,
                                                      ExchangeCart exchangeCart) throws ServerArchipelException;

    /**
     * Shares the weight, decimals and sequence parameters with processExchangeCartFromCleanReturn.
     */
    WeighingTicket createWeighingTicketAndWTLForSoilWeighing(Customer customer,
                                                             Department department,
                                                             long weighingCategoryId,
                                                             double cleanReturnWeight,
                                                             int weightDecimals,
                                                             String weighingSequenceNo) throws ServerArchipelException;

    /**
     * Returns a String for a cart id.
     */
    String getContainerReplacingExchangeCart(long exchangeCartID) throws ServerArchipelException;

    /**
     * Takes one cart id.
     */
    void disconnectExchangeCart(long exchangeCartID) throws ServerArchipelException;

    /**
     * This long-keyed overload returns a typed Container.
     */
    Container getContainer(long containerID) throws ServerArchipelException;

    /**
     * Takes an ExchangeCartDeliveryStop.
     */
    void withdrawExchangeCart(ExchangeCartDeliveryStop exchangeCartDeliveryStop) throws ServerArchipelException;

    /**
     * Returns a long.
     */
    long addExchangeCart(ExchangeCart obj) throws ServerArchipelException;

    /**
     * Returns an int.
     */
    int validateExchangeCartFromDeliveryNote(PackingNote packingNote,
                                             Container container) throws ServerArchipelException;

    /**
     * Returns a long for a note.
     */
    long getExchangeCartFromPackingNoteExchangeCart(PackingNote packingNote) throws ServerArchipelException;

    /**
     * processSubstituteBackContainer takes the same parameters.
     */
    void processSubstituteContainer(long substituteId,
                                    ExchangeCart exchangeCart) throws ServerArchipelException;

    /**
     * Has the same parameters as processSubstituteContainer.
     */
    void processSubstituteBackContainer(long substituteId,
                                        ExchangeCart exchangeCart) throws ServerArchipelException;

    /**
     * Scheme id comes before customer id.
     */
    boolean isDeliverySchemeInUseForExchangeCart(long deliverySchemeId,
                                                 long customerID) throws ServerArchipelException;

    /**
     * Takes only the criteria.
     */
    List<ExchangeCart> getExchangeCartsForCustomerAndDayCleanReturn(SelectionCriteria sc) throws
        ServerArchipelException;

    /**
     * Returns an int status for a stop id.
     */
    int getRouteControlExportedToPDAStatus(long stopID) throws ServerArchipelException;

    /**
     * Returns a PackingNote rather than a boolean.
     */
    PackingNote existsPackingnoteForPLPC(long customerID,
                                         long deliveryDate,
                                         long productID,
                                         long sizeID,
                                         long fmID) throws ServerArchipelException;

    /**
     * Keyed by note id.
     */
    boolean existsPackingNoteBox(long packingNoteID) throws ServerArchipelException;

    /**
     * Takes a primitive long[].
     */
    void cancelWeighingTickets(long[] weighingTickets) throws ServerArchipelException;

    /**
     * Takes List<Long>.
     */
    boolean doPackingNotesHaveDeliveryVariations(List<Long> pnIDs) throws ServerArchipelException;

    /**
     * Returns a WeighingTicket by id.
     */
    WeighingTicket getWeighingTicketExtraInfo(long wtID) throws ServerArchipelException;

    /**
     * Returns a UniqueItemRoute.
     */
    UniqueItemRoute getReturnRouteInfoForPickUpDateAndDistributionPoint(long plantID,
                                                                        long lastInDateLong,
                                                                        long distributionPointID) throws
        ServerArchipelException;

    /**
     * existsNotInvoicedDeliveryNote takes the identical parameters.
     */
    boolean existsNotInvoicedWeighingTicket(long customerId,
                                            long wcId,
                                            long endDateLong,
                                            int invoiceMethod) throws ServerArchipelException;

    /**
     * Has the same parameters as existsNotInvoicedWeighingTicket.
     */
    boolean existsNotInvoicedDeliveryNote(long customerId,
                                          long wcId,
                                          long endDateLong,
                                          int invoiceMethod) throws ServerArchipelException;

    /**
     * The flag comes before the note.
     */
    void checkForNegativeCircInventory(boolean isAllowDNLinesWithoutRQA,
                                       PackingNote pn) throws ServerArchipelException;

    /**
     * getDeliverySchemesForRouteStop takes the same single id.
     */
    ArrayList getActiveDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException;

    /**
     * Takes five longs.
     */
    int getTotalDelivered(long plpdID,
                          long dipID,
                          long productID,
                          long sizeDefintionID,
                          long finishingMethodID) throws ServerArchipelException;

    /**
     * Returns a String.
     */
    String getOpenCRBforPN(long pnID) throws ServerArchipelException;

    /**
     * Has the same parameter types as getAllWeighingTicketsForTSSearchField.
     */
    ArrayList getAllWeighingTicketsSearchFieldTable(SelectionCriteria criteria,
                                                    ArrayList possibleStatusCodes) throws ServerArchipelException;

    /**
     * Two raw ArrayList filters follow the criteria.
     */
    ArrayList getDynamicCollectionForSearchField(SelectionCriteria criteria,
                                                 ArrayList possibleStatuses,
                                                 ArrayList possibleOrigins) throws ServerArchipelException;

    /**
     * Takes a PackingNote.
     */
    void restoreDeliveryVariationsForCancelledPackingNote(PackingNote packingNote) throws ServerArchipelException;

    /**
     * Returns a short. The setting is an int.
     */
    short getFirstUniqueSequence(long routeID,
                                 int ssDeliverySortSequenceUsage) throws ServerArchipelException;

    /**
     * Takes no arguments and returns List<DTOCode>.
     */
    List<DTOCode> getRouteCodeMasterList() throws ServerArchipelException;

    /**
     * Returns ArrayList<RouteStop>.
     */
    ArrayList<RouteStop> getRouteStopsForRouteControlCreation(long routeID) throws ServerArchipelException;

    /**
     * Keyed by note id.
     */
    boolean existOutstandingLines(long packingNoteID) throws ServerArchipelException;

    /**
     * Takes a String searchName among long ids.
     */
    List<DTOPackingNoteStackCheck> getPackingNotesForStackCheck(SelectionCriteria sc,
                                                                String searchName,
                                                                long customerId,
                                                                long productID,
                                                                long selectedSizeId) throws ServerArchipelException;

    /**
     * printCNAction is an int.
     */
    List<String> getPnReferencesForCN(long customerID,
                                      long deliveryDate,
                                      int printCNAction) throws ServerArchipelException;

    /**
     * Returns a String.
     */
    String getCNExternalOrderNumber(long consignmentNoteNumber) throws ServerArchipelException;

    /**
     * A boolean second argument selects this overload and returns DTOTSRouteInfo. A long second
     * argument selects the customer form, which returns DTOTSRouteExtraInfo.
     */
    List<DTOTSRouteInfo> getRoutesForSelection(long date,
                                               boolean pendingNotes) throws ServerArchipelException;

    /**
     * Returns List<PackingNote>.
     */
    List<PackingNote> getPackingNoteListForOverview(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * noOfContainers is a long.
     */
    void generatePackingNotesFromInscan(CallbackObject callback,
                                        long customerID,
                                        long noOfContainers,
                                        long lproductionDate) throws ServerArchipelException;

    /**
     * Takes no arguments.
     */
    List<DTOCustomerInfo> getCustomerListForGeneratePNAtInscan() throws ServerArchipelException;

    /**
     * Returns a long count.
     */
    long getNrOfScannedContainersByCustomer(long customerId) throws ServerArchipelException;

    /**
     * Takes four longs.
     */
    void processDeliveryNotePackingNoteOverview(long packingNoteID,
                                                long deliveryDate,
                                                long noOfContainers,
                                                long employeeID) throws ServerArchipelException;

    /**
     * Takes a typed distribution point list, an int deliveriesType, three Strings, two booleans, a
     * long container count and a dashboard flag.
     */
    void generatePackingNotesFromDeliveryVariationsForm(CallbackObject callback,
                                                        ArrayList<DistributionPoint> distributionPoints,
                                                        long ldeliveryDate,
                                                        int deliveriesType,
                                                        String reference,
                                                        String pnRemark,
                                                        String dnRemark,
                                                        boolean generatePrePackingNotes,
                                                        boolean isSplitByReference,
                                                        long nrOfContainers,
                                                        boolean isCalledFromDashBoard) throws ServerArchipelException;

    /**
     * Returns ArrayList<Route>.
     */
    ArrayList<Route> getRoutesForReportMatBulkPutUpList(long plantId,
                                                        long drivingDate) throws ServerArchipelException;

    /**
     * Takes a StandardDeliveryLine.
     */
    void updateAmountPerDay(StandardDeliveryLine po) throws ServerArchipelException;

    /**
     * This overload takes List<Long> plantIDs.
     */
    ArrayList getAllDistinctRouteNumbersForCombo(List<Long> plantIDs) throws ServerArchipelException;

    /**
     * Keyed by distribution point.
     */
    List<DTOProductForConsNote> getProductsForConsignmentNote(long distrPoint) throws ServerArchipelException;

    /**
     * Returns List<DeliveryPoint>.
     */
    List<DeliveryPoint> getActiveDeliveryPointForDepartment(long departmentID) throws ServerArchipelException;

    /**
     * createAndGetConsignmentNote and storeAndGetConsignmentNote share the same parameter and
     * return types.
     */
    ConsignmentNote createAndGetConsignmentNote(ConsignmentNote consNote) throws ServerArchipelException;

    /**
     * Has the same parameter and return type as createAndGetConsignmentNote.
     */
    ConsignmentNote storeAndGetConsignmentNote(ConsignmentNote consNote) throws ServerArchipelException;

    /**
     * Returns a TransportArticle.
     */
    TransportArticle getTransportArticleForConsNote(long distribPoint) throws ServerArchipelException;

    /**
     * Keyed by consignment note id.
     */
    List<DTOProductForConsNote> getAllProductsOnConsignmentNote(long consNoteId) throws ServerArchipelException;

    /**
     * Takes a note, container, point, delivery point id and product list.
     */
    void addPackingNoteForConsignmentNote(ConsignmentNote consignmentNote,
                                          Container container,
                                          DistributionPoint distributionPoint,
                                          long deliveryPointID,
                                          List<DTOProductForConsNote> products) throws ServerArchipelException;

    /**
     * Returns typed route info.
     */
    List<DTORouteInfoForAssignToRoute> getRoutesForAssignToRoute(long customerId,
                                                                 long deliveryPointId,
                                                                 long deliveryDate) throws ServerArchipelException;

    /**
     * Takes a callback and two ids.
     */
    void printAndProcessConsignmentNote(CallbackObject callbackObject,
                                        long consignmentNoteId,
                                        long employeeId) throws ServerArchipelException;

    /**
     * The date comes first, and processBuID comes last.
     */
    Stop getStopForCustomerDeliveryPointDate(long deliveryDate,
                                             long customerID,
                                             long deliveryPointID,
                                             long processBuID) throws ServerArchipelException;

    /**
     * Looks up by a String code.
     */
    Truck getTruckByBarcode(String idCode) throws ServerArchipelException;

    /**
     * Takes a PackingNote. The overload with List<Long> and a long sets a count for several notes.
     */
    void storeNumberOfColli(PackingNote pn) throws ServerArchipelException;

    /**
     * Takes a long date and a WorkOrder.
     */
    RouteControl getRouteControlByDeliveryDateAndWorkOrder(long ldeliveryDate,
                                                           WorkOrder workOrder) throws ServerArchipelException;

    /**
     * Returns a long id for a String code.
     */
    long getCurtainIdByPrimaryID(String idCode) throws ServerArchipelException;

    /**
     * Returns a UniqueCurtain.
     */
    UniqueCurtain curtainScanned(long packingNoteID,
                                 long uniqueCurtainId) throws ServerArchipelException;

    /**
     * Takes customer and business unit ids.
     */
    List<WeighingCategory> getWeighingCategoriesForCurtains(long customerID,
                                                            long businessUnitID) throws ServerArchipelException;

    /**
     * Returns List<CurtainOutscanInfo>.
     */
    List<CurtainOutscanInfo> getCurtainOutscans(long uniqueCurtainID) throws ServerArchipelException;

    /**
     * rewash is a boolean.
     */
    void processRewashRepair(UniqueCurtain uniqueCurtain,
                             long packingNoteID,
                             boolean rewash) throws ServerArchipelException;

    /**
     * Looks up by a String code.
     */
    UniqueCurtain getCurtain(String idCode) throws ServerArchipelException;

    /**
     * Returns an int.
     */
    int getNumberOfScannedCurtainsPerCustomer(long customerID) throws ServerArchipelException;

    /**
     * Returns a UniqueCurtainDTO.
     */
    UniqueCurtainDTO getUniqueCurtainAndPNInfo(String idCode) throws ServerArchipelException;

    /**
     * Takes one DTO.
     */
    void undoOutscanPerCust(DTOUniqueItemForUndoOutScan dto) throws
        ServerArchipelException;

    /**
     * Returns List<DTORoute>.
     */
    List<DTORoute> getNewRoutesForMovingInvoiceInRouteCheckIn(long stopID,
                                                              long routeDate) throws ServerArchipelException;

    /**
     * Returns an int.
     */
    int getNumberOfContainersForRouteControl(long routeControlID) throws ServerArchipelException;

    /**
     * Declares no checked exception, unlike most methods here.
     */
    boolean isDeliverySchemeActive(DeliveryScheme ds,
                                   long date);

    /**
     * spareRoute is the last flag.
     */
    List<RouteControl> getAllRouteControlsForCreditInvoiceAutomatic(long plantId,
                                                                    long customerId,
                                                                    long date,
                                                                    boolean spareRoute) throws
        ServerArchipelException;

    /**
     * Takes the same three flags, in the same order, as getPackingNote's last three parameters,
     * but for a list of ids.
     */
    ArrayList<PackingNote> getAllPackingDeliveryNotesForProcess(ArrayList<Long> pnIds,
                                                                boolean fillInvoiceHeader,
                                                                boolean loadMaxCutoffDate,
                                                                boolean cachePNForScanning) throws ServerArchipelException;

    /**
     * Returns HashMap<Long, Status>.
     */
    HashMap<Long, Status> getActualStatus(List<Long> pnIds) throws ServerArchipelException;

    /**
     * Takes and returns ArrayList<PackingNote>.
     */
    ArrayList<PackingNote> checkConsignmentNotesForPrinting(ArrayList<PackingNote> pnList) throws
        ServerArchipelException;

    /**
     * Returns ArrayList<Route>.
     */
    ArrayList<Route> getAllActiveRoutesForPlant(long plantID) throws ServerArchipelException;

    /**
     * Keyed by container id.
     */
    boolean isPalletLoaded(long containerID) throws ServerArchipelException;

    /**
     * Returns a Map<String, BusinessUnit>.
     */
    Map<String, BusinessUnit> getBusinessUnitsForDV(long customerID,
                                                    long productID) throws ServerArchipelException;

    /**
     * Takes one DTO and returns a raw ArrayList.
     */
    ArrayList generateDeliveryNotesFromDeliveryScansForGarmentDeliveryNotes(DTODeliveryScansForGarmentDeliveryNotes dtoDeliveryScansForGarmentDeliveryNotes) throws
        ServerArchipelException;

    /**
     * Keyed by one id.
     */
    boolean existsContentForMatSortPosition(long matSortPositionID) throws ServerArchipelException;

    /**
     * Keyed by container id.
     */
    void deleteContainerRelatedRecordsForPallet(long containerID) throws ServerArchipelException;

    /**
     * Takes the same id as getNumberOfContainersPerDeliveryNote.
     */
    int getNumberOfContainersPerDeliveryNoteWithDefault1(long packingnoteID) throws ServerArchipelException;

    /**
     * Returns a typed list.
     */
    List<RouteControlContainerInfoDTO> getMatCarryUnitsForRouteControl(long routeControlID) throws
        ServerArchipelException;

    /**
     * The single-long overload takes a plpd id.
     */
    int getRentAmountPerPLPDip(long plpdId) throws ServerArchipelException;

    /**
     * Returns an int.
     */
    int getNoOfDeliverySchemes(long plpcID) throws ServerArchipelException;

    /**
     * isCPLDeliverySchemeSameAsPLPC takes a CPL id in the first position instead.
     */
    boolean isPLPCDeliverySchemeSameAsCPL(long plpcID,
                                          long deliverySchemeID) throws ServerArchipelException;

    /**
     * The parameter is named deliverSchemeID here.
     */
    boolean isCPLDeliverySchemeSameAsPLPC(long cplID,
                                          long deliverSchemeID) throws ServerArchipelException;

    /**
     * Takes plant, driving day and current route ids.
     */
    List<Route> getRoutesForLinkToPlant(long plantID,
                                        long drivingDayID,
                                        long currentRouteID) throws ServerArchipelException;

    /**
     * Declares no checked exception.
     */
    boolean isMainRoute(long routeControlID);

    /**
     * Takes and returns lists.
     */
    List<RouteControl> getNotFinishedVirtualRoutes(List<Long> selectedRouteControlIDs) throws ServerArchipelException;

    /**
     * Keyed by RouteControl objects, whereas getNumberZeroStopsRoute keys by Long id.
     */
    Map<RouteControl, Integer> getNumberZeroStopsForCombinedRoute(long mainRouteControlID) throws ServerArchipelException;

    /**
     * Returns a RouteControl.
     */
    RouteControl getMainRouteControlForRouteList(long routeControlID) throws ServerArchipelException;

    /**
     * Returns Map<Long, Integer>.
     */
    Map<Long, Integer> getNumberZeroStopsRoute(List<Long> routeControlIDs) throws ServerArchipelException;

    /**
     * Returns a String.
     */
    String getLocationFromSDLForPLPC(long plpcID) throws ServerArchipelException;

    /**
     * Takes criteria and a customer id.
     */
    List<Route> getAllRoutesFromRouteControlsAndCheckIsCustomerVisited(SelectionCriteria sc,
                                                                       long customerId) throws
        ServerArchipelException;

    /**
     * Returns List<String>.
     */
    List<String> getUnsettledInvoices(long routeStopID,
                                      long firstVisitedDate) throws ServerArchipelException;

    /**
     * Six longs select this overload, and a long plus a PackingNoteLine select the next. Both
     * return raw Lists.
     */
    List validatePNL(long noteNumber,
                     long noteID,
                     long pnlID,
                     long prodID,
                     long sizeDefID,
                     long fmID) throws ServerArchipelException;

    /**
     * Takes a note id and a line object.
     */
    List validatePNL(long noteID,
                     PackingNoteLine pnl) throws ServerArchipelException;

    /**
     * Takes one definition id.
     */
    void autoOrderSequenceNumberOnSortBatchDefinitionDetailRecordsForSortBatch(long sortBatchDefinitionID) throws
        ServerArchipelException;

    /**
     * Takes a callback and a typed list.
     */
    void generatePackingNotesFromSalesOrders(CallbackObject callback,
                                             List<DTOWorkOrderSalesNotesTable> selectedSalesOrdersDtoList) throws
        ServerArchipelException;

    /**
     * Returns a PackingNote.
     */
    PackingNote getTruckReplenishmentPackingNote(long routeControlID) throws ServerArchipelException;

    /**
     * Takes the same single id as canDeletePLPDPcheckOnSiteInv.
     */
    boolean canDeletePLPDPcheckOnSiteInvOrRentalQuantity(long plpdpID) throws ServerArchipelException;

    /**
     * Returns List<Long>.
     */
    List<Long> processStandardDeliveryLinesWithoutDeliveryDays(long sdID,
                                                               List<StandardDeliveryLine> sdlList) throws
        ServerArchipelException;

    /**
     * statusCode is a String.
     */
    POUpdateInfo updatePackingNoteStatusAndRetrieveUpdateInfo(long packingNoteId,
                                                              String statusCode) throws ServerArchipelException;

    /**
     * Returns a Workstation.
     */
    Workstation getWorkstationWhereWOIsInProcess(long woID) throws ServerArchipelException;

    /**
     * Takes List<Long>.
     */
    boolean existWOProcessedByOtherWorkstation(List<Long> woIDList) throws ServerArchipelException;

    /**
     * routeNumber is an int and plantCode is a String.
     */
    StartMyDayDTO getRouteControlForStartMyDay(String plantCode,
                                               int routeNumber,
                                               long drivingDate) throws ServerArchipelException;

    /**
     * The timestamp is a long, not a Timestamp.
     */
    void writeStartMyDayData(long routeControlId,
                             String username,
                             long timestamp) throws ServerArchipelException;

    /**
     * Returns a RouteControlAD.
     */
    RouteControlAD getStartMyDayInfo(long routeControlId) throws ServerArchipelException;

    /**
     * resetReview is the only flag.
     */
    void saveStartMyDayNotes(long routeControlId,
                             String notes,
                             boolean resetReview) throws ServerArchipelException;

    /**
     * reviewed sets the state.
     */
    void markStartMyDayReviewed(long routeControlId,
                                boolean reviewed) throws ServerArchipelException;

    /**
     * Returns a raw List.
     */
    List getAllBulkPackingStatusForRouteControl(long routeControlID) throws ServerArchipelException;

    /**
     * Keyed by route control id.
     */
    boolean bulkPackingStarted(long routeControlID) throws ServerArchipelException;

    /**
     * Returns List<Long>.
     */
    List<Long> getDeliveryPointsForCustomer(long customerID) throws ServerArchipelException;

    /**
     * Takes three longs.
     */
    boolean existsCustomerAndDeliveryPointForRouteControl(long routeControlId,
                                                          long customerId,
                                                          long deliveryPointID) throws ServerArchipelException;

    /**
     * Looks up by a String code.
     */
    UniqueCurtainDTOForOutscan outscanUniqueCurtain(String idCode) throws ServerArchipelException;

    /**
     * Takes String ids, a ContainerType and a Stay.
     */
    List<Container> addContainersInBatch(List<String> lstContainerIds,
                                         ContainerType containerType,
                                         Stay stay) throws ServerArchipelException;

    /**
     * Takes an ExchangeCart.
     */
    boolean existsCleanReturnWeighingTicket(ExchangeCart exchangeCart) throws ServerArchipelException;

    /**
     * Has the same parameters as getRouteControlForSelectedDeliveryDate but returns a typed list.
     */
    ArrayList<RouteControl> getRouteControlForDeliveryDateAndCustomers(long deliveryDate,
                                                                       List<Long> customers) throws
        ServerArchipelException;

    /**
     * Takes an exchange cart id, not a note id, and returns a DTONumber.
     */
    DTONumber checkOrLockPnOnWorkstation(long exchangeCartId) throws ServerArchipelException;

    /**
     * unlockPNsInProcessAtCurrentWS is the list form.
     */
    void unlockPNInProcessAtCurrentWS(long packingNoteId) throws ServerArchipelException;

    /**
     * Takes List<Long>.
     */
    void unlockPNsInProcessAtCurrentWS(List<Long> packingNoteIds) throws ServerArchipelException;

    /**
     * The date comes last.
     */
    List<ConsignmentNote> generateAllConsignmentNotesForCustomer(long customerID,
                                                                 long routeID,
                                                                 long ldeliveryDate) throws
        ServerArchipelException;

    /**
     * The long overload returns DTOTSRouteExtraInfo.
     */
    List<DTOTSRouteExtraInfo> getRoutesForSelection(long date,
                                                    long customerId) throws ServerArchipelException;

    /**
     * Returns a PlantDepartment.
     */
    PlantDepartment getPlantDepartment(PackingNote pn) throws ServerArchipelException;

    /**
     * Takes batch, customer and department, in that order.
     */
    long calculateDeliveryDateForOutscanSortBatch(long batchID,
                                                  long customerID,
                                                  long departmentID) throws ServerArchipelException;

    /**
     * Takes one info object.
     */
    void createBatchJobContentAndCPLFromMultiReadOutScanPool(PoolOutScanInfoForOutscanSortBatch poolOutScanInfo) throws
        ServerArchipelException;

    /**
     * Takes a status String and a RouteControl.
     */
    POUpdateInfo updatePackingNoteAndRouteControlStatusAndRetrieveUpdateInfo(long packingNoteID,
                                                                             String packingNoteStatusCode,
                                                                             RouteControl rc) throws
        ServerArchipelException;

    /**
     * Takes and returns a PackingNote.
     */
    PackingNote loadPackingNoteDeliveryDate(PackingNote pn) throws ServerArchipelException;

    /**
     * Has the same parameter type as addPackingNoteContainer.
     */
    long addPackingNoteContainerAfterGenerateDeliveryNote(PackingNoteContainer packingNoteContainer) throws
        ServerArchipelException;

    /**
     * Has the same parameters as getAllRoutesForCustomerForDay.
     */
    List<Route> getRoutesForCustomerAndDayAndNotClosedTruckLoad(long customerID,
                                                                long dayID,
                                                                long plantID,
                                                                long deliveryPointID,
                                                                boolean isOrderByDayNo,
                                                                long pnDrivingDate) throws ServerArchipelException;

    /**
     * Returns a DTOTwoIntegers.
     */
    DTOTwoIntegers getBulkPackingStatusDTOForRouteControl(long deliveryDate,
                                                          long customerID) throws ServerArchipelException;

    /**
     * status is an int after two dates.
     */
    List<Long> getStopsForCustomerRoute(long customerId,
                                        long routeID,
                                        long lMinDate,
                                        long lMaxDate,
                                        int status) throws ServerArchipelException;

    /**
     * Returns Map<Long, Boolean>.
     */
    Map<Long, Boolean> getPackingNoteLinesWithDeliveryScans(List<PackingNoteLine> packingNoteLines) throws
        ServerArchipelException;

    /**
     * Takes a ticket number and a customer id.
     */
    boolean isCorrectionForCleanWeighingTicket(long ticketNumber,
                                               long customerId) throws ServerArchipelException;

    /**
     * Takes a WorkOrder.
     */
    List<WorkOrderLine> getWOLForAddZeroLines(WorkOrder wo) throws ServerArchipelException;

    /**
     * Takes the same id type as getDeliveryPointGeneralWithAddress.
     */
    DeliveryPoint getDeliveryPointWithDeliveryAddressDetails(long deliveryPointID) throws ServerArchipelException;

    /**
     * Returns an int.
     */
    int getRouteBulkPackingStatus(long routeControlID) throws ServerArchipelException;

    /**
     * Takes route control and customer ids.
     */
    boolean isPackingNoteLinePutUpTypeBulkForRouteControlAndCustomer(long routeControlID,
                                                                     long customerId) throws
        ServerArchipelException;

    /**
     * updateBulkPackingStatusRO takes the same parameters.
     */
    void updateBulkPackingStatus(long routeControlID,
                                 int bulkPackingStatus) throws ServerArchipelException;

    /**
     * Has the same parameters as updateBulkPackingStatus.
     */
    void updateBulkPackingStatusRO(long routeControlID,
                                   int bulkPackingStatus) throws ServerArchipelException;

    /**
     * Takes List<Long>.
     */
    boolean isProductPutUpTypeBulk(List<Long> workOrderLines) throws ServerArchipelException;

    /**
     * Takes a Stop and two longs.
     */
    boolean shouldBlockUndeliverable(Stop stop,
                                     long drivingDateLong,
                                     long plantId) throws ServerArchipelException;

    /**
     * Keyed by one id.
     */
    boolean isPNLQtyALreadyScanned(long id) throws ServerArchipelException;

    /**
     * Keyed by one id.
     */
    boolean isPNLLinkedToVirtualBundle(long id) throws ServerArchipelException;

    /**
     * Returns an int. hasInternalCalc is the last parameter.
     */
    int outscanForVirtualBundles(CallbackObject progress,
                                 long pnID,
                                 long buID,
                                 long systemUserID,
                                 long wsID,
                                 boolean hasInternalCalc) throws ServerArchipelException;

    /**
     * Takes ids and a long count.
     */
    void storeNumberOfColli(List<Long> pnIdList,
                            long numberOfColli) throws ServerArchipelException;

    /**
     * Keyed by customer id.
     */
    boolean existLinenPerClientRoom(long customerID) throws ServerArchipelException;

    /**
     * Keyed by one id.
     */
    boolean existUniqueItemClientPool(long id) throws ServerArchipelException;

    /**
     * Takes List<Long>.
     */
    void unassignDeliveryNotes(List<Long> delNotesIds) throws ServerArchipelException;

    /**
     * Returns List<Byte>.
     */
    List<Byte> getStandardDeliveryDayList(long plpcID) throws ServerArchipelException;

    /**
     * Returns List<DeliveryDay>.
     */
    List<DeliveryDay> getProductListPerCustomerDeliveryDays(long plpcID) throws ServerArchipelException;

    /**
     * Takes only the cart id.
     */
    List<ExchangeCartSchedule> getSchedulesForExchangeCart(long exchangeCartID) throws ServerArchipelException;

    /**
     * Takes a PersistentObject.
     */
    void scanExchangeCart(PersistentObject obj) throws ServerArchipelException;

    /**
     * Keyed by consignment note id.
     */
    void updateConsignmentNoteStatus(long consignmentNoteId) throws ServerArchipelException;
}
