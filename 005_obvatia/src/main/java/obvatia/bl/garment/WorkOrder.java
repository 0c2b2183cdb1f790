/*
 * Carries the full state of one work order as a mutable bean: customer, delivery, routing,
 * picking, printing, approval, invoicing and web-order data, plus the list of its lines. Most
 * members only store and return a value with no validation or side effects, so any consistency
 * between related fields is kept by callers. Two static helpers turn the numeric origin code into
 * a message text or a work order type, and hasAnotherWorkOrderLineToCompleteID reads a stored line
 * ID. makeCopyWithoutLines builds on the superclass copy and then drops the line list.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.delivery.DTOReasonCode;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
import obvatia.dto.garment.DTOWearerEmployment;
import obvatia.dto.plant.DTOBusinessUnit;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Several things are held twice, once as an entity and once as a DTO summary (businessUnit and
 * DTOBusinessUnit, route and DTORoute, status and DTOStatus, truck and DTOTruck); setting one
 * never updates the other, so code that changes one must set its partner too.
 */
public class WorkOrder extends PersistentObject {

    /**
     * An int rather than a boolean, so it can hold codes other than 0 and 1; it starts at 0.
     */
    private int activateReplacementFlag;
    /**
     * Stored as given; this class neither parses nor splits it, and the same holds for
     * historyPickListNumbers.
     */
    private String activePickListNumbers;
    /**
     * Goes with addToPickingPoolUserID, but the setters are independent, so a timestamp can be set
     * without a user ID or the reverse.
     */
    private Timestamp addToPickingPoolTimeStamp;
    private long addToPickingPoolUserID;
    /**
     * An int starting at 0, kept apart from the picking pool timestamp and user ID fields around
     * it.
     */
    private int addedToItemPickingPool;
    /**
     * The same list object is returned and stored without copying, so changes made through
     * getAllWorkOrderLines alter this order's lines directly; it starts null, and
     * makeCopyWithoutLines sets it to null on the copy.
     */
    private ArrayList<WorkOrderLine> allWorkOrderLines;
    private boolean allowPartialInvoicing;
    private boolean allowPhasedDelivery;
    private boolean anyNewInProgressPNLinked;
    /**
     * approvalUser is a SysUserProfile while approvalUserEmployee is an Employee; they have
     * separate setters and are not derived from each other or from approvalTimestamp.
     */
    private Timestamp approvalTimestamp;
    private SysUserProfile approvalUser;
    /**
     * Boolean form of the approval; iApprovedByCustomer holds the int form, and neither setter
     * touches the other field, so a caller that changes one must set both to keep them matching.
     */
    private boolean approvedByCustomer;
    /**
     * An int code starting at 0, with availabilityTimestamp kept separately; no check ties the two
     * together.
     */
    private int availability;
    private Timestamp availabilityTimestamp;
    private String axaptaVKONr;
    private boolean billToCustomerRelated;
    private boolean blocked;
    /**
     * Independent of blocked: the order can be blocked for invoicing while blocked is false, since
     * nothing here links the two flags.
     */
    private boolean blockedForInvoicing;
    /**
     * One of three BusinessUnit references, with internalProcessingBU and invoiceBusinessUnit;
     * each has its own setter and may point to a different unit.
     */
    private BusinessUnit businessUnit;
    private String chainCode;
    private String chainName;
    private CommunicationMethod communicationMethod;
    /**
     * The completion, confirmation, expected completion, entry, needed, request and pick dates are
     * separate Date fields; no order between them is enforced, so a completion date earlier than
     * the entry date is accepted.
     */
    private Date completionDate;
    private Date confirmationDate;
    private Date confirmedDeliveryDateDummy;
    private ContactPerson contactPerson;
    private boolean createForReplacementNow;
    private String createdBy;
    /**
     * creationUserID is a long while createdBy is a String; both are stored and neither is filled
     * from the other.
     */
    private Timestamp creationTimestamp;
    private long creationUserID;
    /**
     * A link to another WorkOrder, like mountingOrder; nothing here prevents a loop, for example
     * an order set as its own creditWorkOrder, so code that follows these links should not assume
     * they end.
     */
    private WorkOrder creditWorkOrder;
    private Customer customer;
    private boolean customerOwned;
    /**
     * Named like the imported DTOBusinessUnit class but typed DTOCodeDesc; in an expression inside
     * this class the simple name DTOBusinessUnit means this field, so that class must be reached
     * by its full name there.
     */
    private DTOCodeDesc DTOBusinessUnit;
    /**
     * A DTONumber, not the imported DTOCustomer class; the same naming rule as for DTOBusinessUnit
     * applies.
     */
    private DTONumber DTOCustomer;
    private DTONumber DTODepartmentPerDistribPoint;
    private DTOCodeDesc DTODistributionPoint;
    private DTONumber DTODriverEmployee;
    private DTOCodeDesc DTOInvoiceBusinessUnit;
    private DTOCodeDesc DTOPlantDepartment;
    /**
     * DTOReasonCode, DTORoute and DTOWearerEmployment each share their name with their own type;
     * in expressions the simple name resolves to the field, so static members of those classes
     * need their qualified names in this class.
     */
    private DTOReasonCode DTOReasonCode;
    private DTORoute DTORoute;
    private DTOCodeDesc DTOServiceTeam;
    private DTOCodeDesc DTOStatus;
    private DTOCodeDesc DTOTruck;
    private DTOWearerEmployment DTOWearerEmployment;
    /**
     * A second Customer reference besides customer; both are set independently and may hold the
     * same or different customers.
     */
    private Customer debtor;
    private Timestamp delFromPickingPoolTimestamp;
    private long delFromPickingPoolUserID;
    /**
     * A long, while shipTo is an int, so a value above 2147483647 fits here but not in shipTo.
     */
    private long deliverFrom;
    private Address deliveryAddress;
    private DeliveryPointLink deliveryPointLink;
    private DeliveryTerm deliveryTerms;
    /**
     * department is a customer Department while plantDepartment is a plant PlantDepartment;
     * DTOPlantDepartment and DTODepartmentPerDistribPoint are summaries that are not filled from
     * either object here.
     */
    private Department department;
    private long dialogID;
    private boolean directInvoice;
    /**
     * Both percentage fields are doubles stored with no range check, so negative values or values
     * above 100 are accepted as given.
     */
    private double directSalesHandlingChargePerc;
    private double discountPercentage;
    /**
     * Set apart from DTODistributionPoint and deliveryPointLink; changing the object leaves the
     * summary and the link as they were.
     */
    private DistributionPoint distributionPoint;
    /**
     * driverEmployee, DTODriverEmployee and the driverSales flag each have their own setter and
     * are not kept in step.
     */
    private Employee driverEmployee;
    private boolean driverSales;
    /**
     * Written in lower case as dtoInternalPO, so its accessors are getDtoInternalPO and
     * setDtoInternalPO, unlike the DTO fields above whose accessors keep the capitals.
     */
    private DTOPurchaseOrderPriorityInfo dtoInternalPO;
    private boolean emblemPickListPrinted;
    private Date entryDate;
    private int executedBy;
    private boolean existPurchaseOrder;
    private boolean existSubstitutes;
    private Date expectedCompleteDate;
    /**
     * Separate from mountingDate; setting one leaves the other as it was.
     */
    private Date expectedMountingDate;
    private Date exportDate;
    /**
     * Not derived from exportDate: a date can be set while exported is still false, or the
     * reverse.
     */
    private boolean exported;
    private boolean expressOrder;
    private Timestamp externalPrintTimestamp;
    private String externalRemark;
    private boolean fixedStockRoom;
    private boolean hasEmblemTemplate;
    private boolean hasModifications;
    private String historyPickListNumbers;
    /**
     * inProcessAtWorkStation and inProcessStarted are set separately; clearing one does not clear
     * the other.
     */
    private Workstation inProcessAtWorkStation;
    private Timestamp inProcessStarted;
    private BusinessUnit internalProcessingBU;
    private Date internalShippingDate;
    private BusinessUnit invoiceBusinessUnit;
    private InvoiceHeader invoiceHeader;
    /**
     * An int starting at 0, stored apart from invoiceHeader and blockedForInvoicing; none is
     * updated when another changes.
     */
    private int invoiceStatus;
    private boolean labelsPrinted;
    /**
     * Printing is recorded in several independent fields: externalPrintTimestamp, lastPrintedDate,
     * lastPrintedSystemUserID and workOrderPrinted, each with its own setter.
     */
    private Date lastPrintedDate;
    private long lastPrintedSystemUserID;
    /**
     * A String, so leading zeros or non-digit text are kept exactly as given.
     */
    private String lineNumber;
    private Date mountingDate;
    private WorkOrder mountingOrder;
    private boolean mountingOrderSales;
    private long movedCustomerNumber;
    private WearerEmploymentLink movedWearerEmploymentLink;
    private Date neededDate;
    private boolean notCreatedBecauseOfGarmentBudget;
    private boolean offer;
    private String opportunity;
    private OrderPriority orderPriority;
    private boolean ordered;
    /**
     * The numeric origin code that the two static helpers at the end of the class take as input; 6
     * to 9 have named meanings there and any other value falls to their default branches.
     */
    private int origin;
    private boolean partiallyApproved;
    private boolean phasedDeliveryNotNull;
    private Date pickDate;
    /**
     * pickListPrinted, emblemPickListPrinted and labelsPrinted are separate flags, and
     * workOrderPicked, pickDate and pickUserID record picking on their own; no setter changes
     * another.
     */
    private boolean pickListPrinted;
    private long pickUserID;
    private PlantDepartment plantDepartment;
    /**
     * existPurchaseOrder is a stored flag, not computed from poh, so poh can be null while the
     * flag is true.
     */
    private PurchaseOrderHeader poh;
    private StockRoom processingStockRoom;
    /**
     * A plain String, while specialGrade is a QualityGrade object; the two are unrelated in this
     * class.
     */
    private String qualityGrades;
    private String ranking;
    private ReasonCode reasonCode;
    /**
     * A stored flag; setting it does not change reservationTimestamp, and nothing here
     * recalculates anything.
     */
    private boolean recalculateReservations;
    private String referenceNumber;
    private String remark;
    /**
     * replacement, createForReplacementNow and activateReplacementFlag are three independent
     * fields, two booleans and an int, with no rule linking them.
     */
    private boolean replacement;
    private Date requestDate;
    private Timestamp reservationTimestamp;
    private Employee respLaundryEmployee;
    /**
     * route, routeControl and routeStop are separate references with separate setters, and
     * DTORoute holds a route summary; none is filled from another here.
     */
    private Route route;
    private RouteControl routeControl;
    private RouteStop routeStop;
    /**
     * Starts with capitals, so its accessors are getSLADeliveryDate and setSLADeliveryDate.
     */
    private Date SLADeliveryDate;
    private Employee salesEmployee1;
    private Employee salesEmployee2;
    /**
     * An int rather than a boolean, starting at 0, like webSalesNote.
     */
    private int salesNoteReadyForInvoicing;
    private boolean salesPriceDefined;
    private boolean salesWearers;
    private int shipTo;
    private StockRoom shipToStockroom;
    private ShipmentType shipmentType;
    private QualityGrade specialGrade;
    /**
     * startRentDate is a Date while startRentFrom is an int code; they are set independently.
     */
    private Date startRentDate;
    private int startRentFrom;
    /**
     * The Status object and the DTOStatus summary are separate fields and are not kept in step.
     */
    private Status status;
    private Timestamp stockroomTransferTimeStamp;
    private Stop stop;
    /**
     * The only boxed Integer field, so it starts null rather than 0 and is not tied to the stop
     * object above.
     */
    private Integer stopNumber;
    private int subType;
    private double theoreticalWeight;
    private double totalNetAmount;
    private double transportCosts;
    private Truck truck;
    /**
     * wearerEmployment, DTOWearerEmployment and movedWearerEmploymentLink are separate fields; the
     * static type helper below takes its inputs as arguments and does not read any of them.
     */
    private WearerEmployment wearerEmployment;
    /**
     * Web approval and cancellation keep the user as a String name, unlike approvalUser, which is
     * a SysUserProfile.
     */
    private Timestamp webOrderApprovalDate;
    private String webOrderApprovalUser;
    private Timestamp webOrderCancelTimeStamp;
    private String webOrderCancelUser;
    private int webSalesNote;
    private String webUserName;
    /**
     * Starts at 0 like every long field here, which hasAnotherWorkOrderLineToCompleteID reads as
     * false, the same as -1; only a positive ID makes it true.
     */
    private long workOrderLineNotLastAndOnlyOneID;
    /**
     * A separate long from the id given to the constructor; neither is derived from the other
     * here.
     */
    private long workOrderNumber;
    private boolean workOrderPicked;
    private boolean workOrderPrinted;
    /**
     * A WorkOrderReferenceNumber object, separate from the String referenceNumber; setting one
     * does not change the other.
     */
    private WorkOrderReferenceNumber workOrderReferenceNumber;
    /**
     * Four more Employee references, independent of driverEmployee, respLaundryEmployee and the
     * two sales employees; any of them can hold the same employee.
     */
    private Employee approvalUserEmployee;
    private Employee employee;
    private Employee systemUserEmployee;
    private Employee webUserEmployee;

    /**
     * A new order gets id -1 through the long constructor, so both constructors reach the
     * superclass by the same path.
     */
    public WorkOrder() {
        this(-1);
    }

    /**
     * This constructor sets no field itself, so references start null, numbers 0 and flags false;
     * getAllWorkOrderLines returns null until a list is set.
     */
    public WorkOrder(long id) {
        super(id);
    }

    public int getActivateReplacementFlag() {
        return activateReplacementFlag;
    }

    public void setActivateReplacementFlag(int activateReplacementFlag) {
        this.activateReplacementFlag = activateReplacementFlag;
    }

    public String getActivePickListNumbers() {
        return activePickListNumbers;
    }

    public void setActivePickListNumbers(String activePickListNumbers) {
        this.activePickListNumbers = activePickListNumbers;
    }

    public Timestamp getAddToPickingPoolTimeStamp() {
        return addToPickingPoolTimeStamp;
    }

    public void setAddToPickingPoolTimeStamp(Timestamp addToPickingPoolTimeStamp) {
        this.addToPickingPoolTimeStamp = addToPickingPoolTimeStamp;
    }

    public long getAddToPickingPoolUserID() {
        return addToPickingPoolUserID;
    }

    public void setAddToPickingPoolUserID(long addToPickingPoolUserID) {
        this.addToPickingPoolUserID = addToPickingPoolUserID;
    }

    public int getAddedToItemPickingPool() {
        return addedToItemPickingPool;
    }

    public void setAddedToItemPickingPool(int addedToItemPickingPool) {
        this.addedToItemPickingPool = addedToItemPickingPool;
    }

    public ArrayList<WorkOrderLine> getAllWorkOrderLines() {
        return allWorkOrderLines;
    }

    /**
     * Stores the caller's list as is; the caller and this order then share one list, and passing
     * null clears it.
     */
    public void setAllWorkOrderLines(ArrayList<WorkOrderLine> allWorkOrderLines) {
        this.allWorkOrderLines = allWorkOrderLines;
    }

    public boolean isAllowPartialInvoicing() {
        return allowPartialInvoicing;
    }

    public void setAllowPartialInvoicing(boolean allowPartialInvoicing) {
        this.allowPartialInvoicing = allowPartialInvoicing;
    }

    public boolean isAllowPhasedDelivery() {
        return allowPhasedDelivery;
    }

    public void setAllowPhasedDelivery(boolean allowPhasedDelivery) {
        this.allowPhasedDelivery = allowPhasedDelivery;
    }

    public boolean isAnyNewInProgressPNLinked() {
        return anyNewInProgressPNLinked;
    }

    public void setAnyNewInProgressPNLinked(boolean anyNewInProgressPNLinked) {
        this.anyNewInProgressPNLinked = anyNewInProgressPNLinked;
    }

    public Timestamp getApprovalTimestamp() {
        return approvalTimestamp;
    }

    public void setApprovalTimestamp(Timestamp approvalTimestamp) {
        this.approvalTimestamp = approvalTimestamp;
    }

    public SysUserProfile getApprovalUser() {
        return approvalUser;
    }

    public void setApprovalUser(SysUserProfile approvalUser) {
        this.approvalUser = approvalUser;
    }

    public boolean isApprovedByCustomer() {
        return approvedByCustomer;
    }

    public void setApprovedByCustomer(boolean approvedByCustomer) {
        this.approvedByCustomer = approvedByCustomer;
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public Timestamp getAvailabilityTimestamp() {
        return availabilityTimestamp;
    }

    public void setAvailabilityTimestamp(Timestamp availabilityTimestamp) {
        this.availabilityTimestamp = availabilityTimestamp;
    }

    public String getAxaptaVKONr() {
        return axaptaVKONr;
    }

    public void setAxaptaVKONr(String axaptaVKONr) {
        this.axaptaVKONr = axaptaVKONr;
    }

    public boolean isBillToCustomerRelated() {
        return billToCustomerRelated;
    }

    public void setBillToCustomerRelated(boolean billToCustomerRelated) {
        this.billToCustomerRelated = billToCustomerRelated;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isBlockedForInvoicing() {
        return blockedForInvoicing;
    }

    public void setBlockedForInvoicing(boolean blockedForInvoicing) {
        this.blockedForInvoicing = blockedForInvoicing;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public String getChainCode() {
        return chainCode;
    }

    public void setChainCode(String chainCode) {
        this.chainCode = chainCode;
    }

    public String getChainName() {
        return chainName;
    }

    public void setChainName(String chainName) {
        this.chainName = chainName;
    }

    public CommunicationMethod getCommunicationMethod() {
        return communicationMethod;
    }

    public void setCommunicationMethod(CommunicationMethod communicationMethod) {
        this.communicationMethod = communicationMethod;
    }

    public Date getCompletionDate() {
        return completionDate;
    }

    public void setCompletionDate(Date completionDate) {
        this.completionDate = completionDate;
    }

    public Date getConfirmationDate() {
        return confirmationDate;
    }

    public void setConfirmationDate(Date confirmationDate) {
        this.confirmationDate = confirmationDate;
    }

    public Date getConfirmedDeliveryDateDummy() {
        return confirmedDeliveryDateDummy;
    }

    public void setConfirmedDeliveryDateDummy(Date confirmedDeliveryDateDummy) {
        this.confirmedDeliveryDateDummy = confirmedDeliveryDateDummy;
    }

    public ContactPerson getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(ContactPerson contactPerson) {
        this.contactPerson = contactPerson;
    }

    public boolean isCreateForReplacementNow() {
        return createForReplacementNow;
    }

    public void setCreateForReplacementNow(boolean createForReplacementNow) {
        this.createForReplacementNow = createForReplacementNow;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Timestamp getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Timestamp creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public long getCreationUserID() {
        return creationUserID;
    }

    public void setCreationUserID(long creationUserID) {
        this.creationUserID = creationUserID;
    }

    public WorkOrder getCreditWorkOrder() {
        return creditWorkOrder;
    }

    public void setCreditWorkOrder(WorkOrder creditWorkOrder) {
        this.creditWorkOrder = creditWorkOrder;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isCustomerOwned() {
        return customerOwned;
    }

    public void setCustomerOwned(boolean customerOwned) {
        this.customerOwned = customerOwned;
    }

    public DTOCodeDesc getDTOBusinessUnit() {
        return DTOBusinessUnit;
    }

    public void setDTOBusinessUnit(DTOCodeDesc DTOBusinessUnit) {
        this.DTOBusinessUnit = DTOBusinessUnit;
    }

    public DTONumber getDTOCustomer() {
        return DTOCustomer;
    }

    public void setDTOCustomer(DTONumber DTOCustomer) {
        this.DTOCustomer = DTOCustomer;
    }

    public DTONumber getDTODepartmentPerDistribPoint() {
        return DTODepartmentPerDistribPoint;
    }

    public void setDTODepartmentPerDistribPoint(DTONumber DTODepartmentPerDistribPoint) {
        this.DTODepartmentPerDistribPoint = DTODepartmentPerDistribPoint;
    }

    public DTOCodeDesc getDTODistributionPoint() {
        return DTODistributionPoint;
    }

    public void setDTODistributionPoint(DTOCodeDesc DTODistributionPoint) {
        this.DTODistributionPoint = DTODistributionPoint;
    }

    public DTONumber getDTODriverEmployee() {
        return DTODriverEmployee;
    }

    public void setDTODriverEmployee(DTONumber DTODriverEmployee) {
        this.DTODriverEmployee = DTODriverEmployee;
    }

    public DTOCodeDesc getDTOInvoiceBusinessUnit() {
        return DTOInvoiceBusinessUnit;
    }

    public void setDTOInvoiceBusinessUnit(DTOCodeDesc DTOInvoiceBusinessUnit) {
        this.DTOInvoiceBusinessUnit = DTOInvoiceBusinessUnit;
    }

    public DTOCodeDesc getDTOPlantDepartment() {
        return DTOPlantDepartment;
    }

    public void setDTOPlantDepartment(DTOCodeDesc DTOPlantDepartment) {
        this.DTOPlantDepartment = DTOPlantDepartment;
    }

    public DTOReasonCode getDTOReasonCode() {
        return DTOReasonCode;
    }

    public void setDTOReasonCode(DTOReasonCode DTOReasonCode) {
        this.DTOReasonCode = DTOReasonCode;
    }

    public DTORoute getDTORoute() {
        return DTORoute;
    }

    public void setDTORoute(DTORoute DTORoute) {
        this.DTORoute = DTORoute;
    }

    public DTOCodeDesc getDTOServiceTeam() {
        return DTOServiceTeam;
    }

    public void setDTOServiceTeam(DTOCodeDesc DTOServiceTeam) {
        this.DTOServiceTeam = DTOServiceTeam;
    }

    public DTOCodeDesc getDTOStatus() {
        return DTOStatus;
    }

    public void setDTOStatus(DTOCodeDesc DTOStatus) {
        this.DTOStatus = DTOStatus;
    }

    public DTOCodeDesc getDTOTruck() {
        return DTOTruck;
    }

    public void setDTOTruck(DTOCodeDesc DTOTruck) {
        this.DTOTruck = DTOTruck;
    }

    public DTOWearerEmployment getDTOWearerEmployment() {
        return DTOWearerEmployment;
    }

    public void setDTOWearerEmployment(DTOWearerEmployment DTOWearerEmployment) {
        this.DTOWearerEmployment = DTOWearerEmployment;
    }

    public Customer getDebtor() {
        return debtor;
    }

    public void setDebtor(Customer debtor) {
        this.debtor = debtor;
    }

    public Timestamp getDelFromPickingPoolTimestamp() {
        return delFromPickingPoolTimestamp;
    }

    public void setDelFromPickingPoolTimestamp(Timestamp delFromPickingPoolTimestamp) {
        this.delFromPickingPoolTimestamp = delFromPickingPoolTimestamp;
    }

    public long getDelFromPickingPoolUserID() {
        return delFromPickingPoolUserID;
    }

    public void setDelFromPickingPoolUserID(long delFromPickingPoolUserID) {
        this.delFromPickingPoolUserID = delFromPickingPoolUserID;
    }

    public long getDeliverFrom() {
        return deliverFrom;
    }

    public void setDeliverFrom(long deliverFrom) {
        this.deliverFrom = deliverFrom;
    }

    public Address getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(Address deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public DeliveryPointLink getDeliveryPointLink() {
        return deliveryPointLink;
    }

    public void setDeliveryPointLink(DeliveryPointLink deliveryPointLink) {
        this.deliveryPointLink = deliveryPointLink;
    }

    public DeliveryTerm getDeliveryTerms() {
        return deliveryTerms;
    }

    public void setDeliveryTerms(DeliveryTerm deliveryTerms) {
        this.deliveryTerms = deliveryTerms;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public long getDialogID() {
        return dialogID;
    }

    public void setDialogID(long dialogID) {
        this.dialogID = dialogID;
    }

    public boolean isDirectInvoice() {
        return directInvoice;
    }

    public void setDirectInvoice(boolean directInvoice) {
        this.directInvoice = directInvoice;
    }

    public double getDirectSalesHandlingChargePerc() {
        return directSalesHandlingChargePerc;
    }

    public void setDirectSalesHandlingChargePerc(double directSalesHandlingChargePerc) {
        this.directSalesHandlingChargePerc = directSalesHandlingChargePerc;
    }

    public double getDiscountPercentage() {
        return discountPercentage;
    }

    public void setDiscountPercentage(double discountPercentage) {
        this.discountPercentage = discountPercentage;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public Employee getDriverEmployee() {
        return driverEmployee;
    }

    public void setDriverEmployee(Employee driverEmployee) {
        this.driverEmployee = driverEmployee;
    }

    public boolean isDriverSales() {
        return driverSales;
    }

    public void setDriverSales(boolean driverSales) {
        this.driverSales = driverSales;
    }

    public DTOPurchaseOrderPriorityInfo getDtoInternalPO() {
        return dtoInternalPO;
    }

    public void setDtoInternalPO(DTOPurchaseOrderPriorityInfo dtoInternalPO) {
        this.dtoInternalPO = dtoInternalPO;
    }

    public boolean isEmblemPickListPrinted() {
        return emblemPickListPrinted;
    }

    public void setEmblemPickListPrinted(boolean emblemPickListPrinted) {
        this.emblemPickListPrinted = emblemPickListPrinted;
    }

    public Date getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(Date entryDate) {
        this.entryDate = entryDate;
    }

    public int getExecutedBy() {
        return executedBy;
    }

    public void setExecutedBy(int executedBy) {
        this.executedBy = executedBy;
    }

    public boolean isExistPurchaseOrder() {
        return existPurchaseOrder;
    }

    public void setExistPurchaseOrder(boolean existPurchaseOrder) {
        this.existPurchaseOrder = existPurchaseOrder;
    }

    public boolean isExistSubstitutes() {
        return existSubstitutes;
    }

    public void setExistSubstitutes(boolean existSubstitutes) {
        this.existSubstitutes = existSubstitutes;
    }

    public Date getExpectedCompleteDate() {
        return expectedCompleteDate;
    }

    public void setExpectedCompleteDate(Date expectedCompleteDate) {
        this.expectedCompleteDate = expectedCompleteDate;
    }

    public Date getExpectedMountingDate() {
        return expectedMountingDate;
    }

    public void setExpectedMountingDate(Date expectedMountingDate) {
        this.expectedMountingDate = expectedMountingDate;
    }

    public Date getExportDate() {
        return exportDate;
    }

    public void setExportDate(Date exportDate) {
        this.exportDate = exportDate;
    }

    public boolean isExported() {
        return exported;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public boolean isExpressOrder() {
        return expressOrder;
    }

    public void setExpressOrder(boolean expressOrder) {
        this.expressOrder = expressOrder;
    }

    public Timestamp getExternalPrintTimestamp() {
        return externalPrintTimestamp;
    }

    public void setExternalPrintTimestamp(Timestamp externalPrintTimestamp) {
        this.externalPrintTimestamp = externalPrintTimestamp;
    }

    public String getExternalRemark() {
        return externalRemark;
    }

    public void setExternalRemark(String externalRemark) {
        this.externalRemark = externalRemark;
    }

    public boolean isFixedStockRoom() {
        return fixedStockRoom;
    }

    public void setFixedStockRoom(boolean fixedStockRoom) {
        this.fixedStockRoom = fixedStockRoom;
    }

    public boolean isHasEmblemTemplate() {
        return hasEmblemTemplate;
    }

    public void setHasEmblemTemplate(boolean hasEmblemTemplate) {
        this.hasEmblemTemplate = hasEmblemTemplate;
    }

    public boolean isHasModifications() {
        return hasModifications;
    }

    public void setHasModifications(boolean hasModifications) {
        this.hasModifications = hasModifications;
    }

    public String getHistoryPickListNumbers() {
        return historyPickListNumbers;
    }

    public void setHistoryPickListNumbers(String historyPickListNumbers) {
        this.historyPickListNumbers = historyPickListNumbers;
    }

    public Workstation getInProcessAtWorkStation() {
        return inProcessAtWorkStation;
    }

    public void setInProcessAtWorkStation(Workstation inProcessAtWorkStation) {
        this.inProcessAtWorkStation = inProcessAtWorkStation;
    }

    public Timestamp getInProcessStarted() {
        return inProcessStarted;
    }

    public void setInProcessStarted(Timestamp inProcessStarted) {
        this.inProcessStarted = inProcessStarted;
    }

    public BusinessUnit getInternalProcessingBU() {
        return internalProcessingBU;
    }

    public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
        this.internalProcessingBU = internalProcessingBU;
    }

    public Date getInternalShippingDate() {
        return internalShippingDate;
    }

    public void setInternalShippingDate(Date internalShippingDate) {
        this.internalShippingDate = internalShippingDate;
    }

    public BusinessUnit getInvoiceBusinessUnit() {
        return invoiceBusinessUnit;
    }

    public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
        this.invoiceBusinessUnit = invoiceBusinessUnit;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public int getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(int invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public boolean isLabelsPrinted() {
        return labelsPrinted;
    }

    public void setLabelsPrinted(boolean labelsPrinted) {
        this.labelsPrinted = labelsPrinted;
    }

    public Date getLastPrintedDate() {
        return lastPrintedDate;
    }

    public void setLastPrintedDate(Date lastPrintedDate) {
        this.lastPrintedDate = lastPrintedDate;
    }

    public long getLastPrintedSystemUserID() {
        return lastPrintedSystemUserID;
    }

    public void setLastPrintedSystemUserID(long lastPrintedSystemUserID) {
        this.lastPrintedSystemUserID = lastPrintedSystemUserID;
    }

    public String getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }

    public Date getMountingDate() {
        return mountingDate;
    }

    public void setMountingDate(Date mountingDate) {
        this.mountingDate = mountingDate;
    }

    public WorkOrder getMountingOrder() {
        return mountingOrder;
    }

    public void setMountingOrder(WorkOrder mountingOrder) {
        this.mountingOrder = mountingOrder;
    }

    public boolean isMountingOrderSales() {
        return mountingOrderSales;
    }

    public void setMountingOrderSales(boolean mountingOrderSales) {
        this.mountingOrderSales = mountingOrderSales;
    }

    public long getMovedCustomerNumber() {
        return movedCustomerNumber;
    }

    public void setMovedCustomerNumber(long movedCustomerNumber) {
        this.movedCustomerNumber = movedCustomerNumber;
    }

    public WearerEmploymentLink getMovedWearerEmploymentLink() {
        return movedWearerEmploymentLink;
    }

    public void setMovedWearerEmploymentLink(WearerEmploymentLink movedWearerEmploymentLink) {
        this.movedWearerEmploymentLink = movedWearerEmploymentLink;
    }

    public Date getNeededDate() {
        return neededDate;
    }

    public void setNeededDate(Date neededDate) {
        this.neededDate = neededDate;
    }

    public boolean isNotCreatedBecauseOfGarmentBudget() {
        return notCreatedBecauseOfGarmentBudget;
    }

    public void setNotCreatedBecauseOfGarmentBudget(boolean notCreatedBecauseOfGarmentBudget) {
        this.notCreatedBecauseOfGarmentBudget = notCreatedBecauseOfGarmentBudget;
    }

    public boolean isOffer() {
        return offer;
    }

    public void setOffer(boolean offer) {
        this.offer = offer;
    }

    public String getOpportunity() {
        return opportunity;
    }

    public void setOpportunity(String opportunity) {
        this.opportunity = opportunity;
    }

    public OrderPriority getOrderPriority() {
        return orderPriority;
    }

    public void setOrderPriority(OrderPriority orderPriority) {
        this.orderPriority = orderPriority;
    }

    public boolean isOrdered() {
        return ordered;
    }

    public void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public boolean isPartiallyApproved() {
        return partiallyApproved;
    }

    public void setPartiallyApproved(boolean partiallyApproved) {
        this.partiallyApproved = partiallyApproved;
    }

    public boolean isPhasedDeliveryNotNull() {
        return phasedDeliveryNotNull;
    }

    public void setPhasedDeliveryNotNull(boolean phasedDeliveryNotNull) {
        this.phasedDeliveryNotNull = phasedDeliveryNotNull;
    }

    public Date getPickDate() {
        return pickDate;
    }

    public void setPickDate(Date pickDate) {
        this.pickDate = pickDate;
    }

    public boolean isPickListPrinted() {
        return pickListPrinted;
    }

    public void setPickListPrinted(boolean pickListPrinted) {
        this.pickListPrinted = pickListPrinted;
    }

    public long getPickUserID() {
        return pickUserID;
    }

    public void setPickUserID(long pickUserID) {
        this.pickUserID = pickUserID;
    }

    public PlantDepartment getPlantDepartment() {
        return plantDepartment;
    }

    public void setPlantDepartment(PlantDepartment plantDepartment) {
        this.plantDepartment = plantDepartment;
    }

    public PurchaseOrderHeader getPoh() {
        return poh;
    }

    public void setPoh(PurchaseOrderHeader poh) {
        this.poh = poh;
    }

    public StockRoom getProcessingStockRoom() {
        return processingStockRoom;
    }

    public void setProcessingStockRoom(StockRoom processingStockRoom) {
        this.processingStockRoom = processingStockRoom;
    }

    public String getQualityGrades() {
        return qualityGrades;
    }

    public void setQualityGrades(String qualityGrades) {
        this.qualityGrades = qualityGrades;
    }

    public String getRanking() {
        return ranking;
    }

    public void setRanking(String ranking) {
        this.ranking = ranking;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public boolean isRecalculateReservations() {
        return recalculateReservations;
    }

    public void setRecalculateReservations(boolean recalculateReservations) {
        this.recalculateReservations = recalculateReservations;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isReplacement() {
        return replacement;
    }

    public void setReplacement(boolean replacement) {
        this.replacement = replacement;
    }

    public Date getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    public Timestamp getReservationTimestamp() {
        return reservationTimestamp;
    }

    public void setReservationTimestamp(Timestamp reservationTimestamp) {
        this.reservationTimestamp = reservationTimestamp;
    }

    public Employee getRespLaundryEmployee() {
        return respLaundryEmployee;
    }

    public void setRespLaundryEmployee(Employee respLaundryEmployee) {
        this.respLaundryEmployee = respLaundryEmployee;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public RouteStop getRouteStop() {
        return routeStop;
    }

    public void setRouteStop(RouteStop routeStop) {
        this.routeStop = routeStop;
    }

    public Date getSLADeliveryDate() {
        return SLADeliveryDate;
    }

    public void setSLADeliveryDate(Date SLADeliveryDate) {
        this.SLADeliveryDate = SLADeliveryDate;
    }

    public Employee getSalesEmployee1() {
        return salesEmployee1;
    }

    public void setSalesEmployee1(Employee salesEmployee1) {
        this.salesEmployee1 = salesEmployee1;
    }

    public Employee getSalesEmployee2() {
        return salesEmployee2;
    }

    public void setSalesEmployee2(Employee salesEmployee2) {
        this.salesEmployee2 = salesEmployee2;
    }

    public int getSalesNoteReadyForInvoicing() {
        return salesNoteReadyForInvoicing;
    }

    public void setSalesNoteReadyForInvoicing(int salesNoteReadyForInvoicing) {
        this.salesNoteReadyForInvoicing = salesNoteReadyForInvoicing;
    }

    public boolean isSalesPriceDefined() {
        return salesPriceDefined;
    }

    public void setSalesPriceDefined(boolean salesPriceDefined) {
        this.salesPriceDefined = salesPriceDefined;
    }

    public boolean isSalesWearers() {
        return salesWearers;
    }

    public void setSalesWearers(boolean salesWearers) {
        this.salesWearers = salesWearers;
    }

    public int getShipTo() {
        return shipTo;
    }

    public void setShipTo(int shipTo) {
        this.shipTo = shipTo;
    }

    public StockRoom getShipToStockroom() {
        return shipToStockroom;
    }

    public void setShipToStockroom(StockRoom shipToStockroom) {
        this.shipToStockroom = shipToStockroom;
    }

    public ShipmentType getShipmentType() {
        return shipmentType;
    }

    public void setShipmentType(ShipmentType shipmentType) {
        this.shipmentType = shipmentType;
    }

    public QualityGrade getSpecialGrade() {
        return specialGrade;
    }

    public void setSpecialGrade(QualityGrade specialGrade) {
        this.specialGrade = specialGrade;
    }

    public Date getStartRentDate() {
        return startRentDate;
    }

    public void setStartRentDate(Date startRentDate) {
        this.startRentDate = startRentDate;
    }

    public int getStartRentFrom() {
        return startRentFrom;
    }

    public void setStartRentFrom(int startRentFrom) {
        this.startRentFrom = startRentFrom;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Timestamp getStockroomTransferTimeStamp() {
        return stockroomTransferTimeStamp;
    }

    public void setStockroomTransferTimeStamp(Timestamp stockroomTransferTimeStamp) {
        this.stockroomTransferTimeStamp = stockroomTransferTimeStamp;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    /**
     * May return null; assigning the result to an int unboxes it and throws NullPointerException
     * when no stop number was set.
     */
    public Integer getStopNumber() {
        return stopNumber;
    }

    /**
     * Accepts null, which clears the stop number; an int argument is boxed automatically.
     */
    public void setStopNumber(Integer stopNumber) {
        this.stopNumber = stopNumber;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public double getTheoreticalWeight() {
        return theoreticalWeight;
    }

    public void setTheoreticalWeight(double theoreticalWeight) {
        this.theoreticalWeight = theoreticalWeight;
    }

    public double getTotalNetAmount() {
        return totalNetAmount;
    }

    public void setTotalNetAmount(double totalNetAmount) {
        this.totalNetAmount = totalNetAmount;
    }

    public double getTransportCosts() {
        return transportCosts;
    }

    public void setTransportCosts(double transportCosts) {
        this.transportCosts = transportCosts;
    }

    public Truck getTruck() {
        return truck;
    }

    public void setTruck(Truck truck) {
        this.truck = truck;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }

    public Timestamp getWebOrderApprovalDate() {
        return webOrderApprovalDate;
    }

    public void setWebOrderApprovalDate(Timestamp webOrderApprovalDate) {
        this.webOrderApprovalDate = webOrderApprovalDate;
    }

    public String getWebOrderApprovalUser() {
        return webOrderApprovalUser;
    }

    public void setWebOrderApprovalUser(String webOrderApprovalUser) {
        this.webOrderApprovalUser = webOrderApprovalUser;
    }

    public Timestamp getWebOrderCancelTimeStamp() {
        return webOrderCancelTimeStamp;
    }

    public void setWebOrderCancelTimeStamp(Timestamp webOrderCancelTimeStamp) {
        this.webOrderCancelTimeStamp = webOrderCancelTimeStamp;
    }

    public String getWebOrderCancelUser() {
        return webOrderCancelUser;
    }

    public void setWebOrderCancelUser(String webOrderCancelUser) {
        this.webOrderCancelUser = webOrderCancelUser;
    }

    public int getWebSalesNote() {
        return webSalesNote;
    }

    public void setWebSalesNote(int webSalesNote) {
        this.webSalesNote = webSalesNote;
    }

    public String getWebUserName() {
        return webUserName;
    }

    public void setWebUserName(String webUserName) {
        this.webUserName = webUserName;
    }

    public long getWorkOrderLineNotLastAndOnlyOneID() {
        return workOrderLineNotLastAndOnlyOneID;
    }

    public void setWorkOrderLineNotLastAndOnlyOneID(long workOrderLineNotLastAndOnlyOneID) {
        this.workOrderLineNotLastAndOnlyOneID = workOrderLineNotLastAndOnlyOneID;
    }

    public long getWorkOrderNumber() {
        return workOrderNumber;
    }

    public void setWorkOrderNumber(long workOrderNumber) {
        this.workOrderNumber = workOrderNumber;
    }

    public boolean isWorkOrderPicked() {
        return workOrderPicked;
    }

    public void setWorkOrderPicked(boolean workOrderPicked) {
        this.workOrderPicked = workOrderPicked;
    }

    public boolean isWorkOrderPrinted() {
        return workOrderPrinted;
    }

    public void setWorkOrderPrinted(boolean workOrderPrinted) {
        this.workOrderPrinted = workOrderPrinted;
    }

    public WorkOrderReferenceNumber getWorkOrderReferenceNumber() {
        return workOrderReferenceNumber;
    }

    public void setWorkOrderReferenceNumber(WorkOrderReferenceNumber workOrderReferenceNumber) {
        this.workOrderReferenceNumber = workOrderReferenceNumber;
    }

    public Employee getApprovalUserEmployee() {
        return approvalUserEmployee;
    }

    public void setApprovalUserEmployee(Employee approvalUserEmployee) {
        this.approvalUserEmployee = approvalUserEmployee;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public Employee getSystemUserEmployee() {
        return systemUserEmployee;
    }

    public void setSystemUserEmployee(Employee systemUserEmployee) {
        this.systemUserEmployee = systemUserEmployee;
    }

    public Employee getWebUserEmployee() {
        return webUserEmployee;
    }

    public void setWebUserEmployee(Employee webUserEmployee) {
        this.webUserEmployee = webUserEmployee;
    }

    /**
     * Approval by the customer as stored: 0 not needed, 1 waiting, 2 approved.
     */
    private int iApprovedByCustomer;

    /**
     * The lower-case i after get follows the field name; the value is returned as stored, with no
     * check that it is one of the documented codes.
     */
    public int getiApprovedByCustomer() {
        return iApprovedByCustomer;
    }

    /**
     * Any int is accepted, including values outside the documented codes, and approvedByCustomer
     * is left unchanged.
     */
    public void setiApprovedByCustomer(int iApprovedByCustomer) {
        this.iApprovedByCustomer = iApprovedByCustomer;
    }

    /**
     * The name of a work order origin for messages: 6 sales, 7 credit note, 8 stock delivery, 9
     * internal purchase order; other origins by number.
     */
    public static String fromIntOriginToStringOrigin(int origin) {
        // Example: origin 8 returns "stock delivery"; origin 12 reaches the default branch and
        // returns "12", and -1 returns "-1".
        switch (origin) {
        case 6:
            return "sales";
        case 7:
            return "credit note";
        case 8:
            return "stock delivery";
        case 9:
            return "internal purchase order";
        default:
            // String.valueOf gives the decimal digits, so the result for an unlisted origin is
            // never null or empty.
            return String.valueOf(origin);
        }
    }

    /**
     * The type of a work order without wearer employment (type 1 is a wearer order): 2 sales, 3
     * credit note, 4 stock delivery, 5 internal purchase order, 6 other customer order, 0 other.
     */
    public static int getWorkOrderTypeNotLinkedToWearerEmployment(int origin, int subType, boolean hasCustomer) {
        // Switches on the same origin values as fromIntOriginToStringOrigin; a new origin added to
        // one switch is not seen by the other, so both must be changed together.
        switch (origin) {
        case 6:
            return 2;
        case 7:
            return 3;
        case 8:
            return 4;
        case 9:
            return 5;
        default:
            // hasCustomer matters only here: origin 3 gives 6 when it is true and 0 when it is
            // false, while origins 6 to 9 give 2 to 5 whatever hasCustomer is; for example origin
            // 7 gives 3.
            return hasCustomer ? 6 : 0;
        }
    }

    /**
     * True when the work order has another open line besides the line found for the inventory;
     * workOrderLineNotLastAndOnlyOneID then holds the ID of that found line (-1 otherwise).
     */
    public boolean hasAnotherWorkOrderLineToCompleteID() {
        // Strictly greater than zero: an ID of 42 gives true, while 0, the start value of the
        // field, and -1 both give false.
        return workOrderLineNotLastAndOnlyOneID > 0;
    }

    /**
     * A copy of the header that does not share the line list.
     */
    public PersistentObject makeCopyWithoutLines() {
        // The cast needs makeCopy to return a WorkOrder; any other type throws ClassCastException
        // here.
        WorkOrder copy = (WorkOrder) makeCopy();
        // Assigned straight on the field, which is allowed because copy is the same class;
        // afterwards copy.getAllWorkOrderLines() returns null while this order keeps its own list.
        copy.allWorkOrderLines = null;
        // Declared as PersistentObject, so callers cast back to WorkOrder to use the work order
        // accessors.
        return copy;
    }
}
