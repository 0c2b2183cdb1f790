/*
 * Persistent record of one scan of a residential item: what was scanned, by which business unit
 * and station, when, and under which transaction type. Both item constructors, one for a unique
 * item product with a route and one for a ragged item reached through
 * RaggedResidentialItem.makeScan, first run the private constructor. That constructor stamps the
 * transaction type, the session's business unit and workstation code, the current time and the ISO
 * year, week and weekday; item data is then copied on top. Batch, delivery-note, room, employee
 * and flag fields are filled only through setters.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.UserSession;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.WeekFields;
import java.util.List;

public class ResidentialItemScan extends PersistentObject {

    /**
     * Raw List held by reference: setAllFlags stores the caller's list and getAllFlags returns
     * that same object. No constructor fills it, so it is null until set.
     */
    private List allFlags;
    private Batch batch;
    /**
     * batchNumber and clientDeliveryNoteNumber are boxed Longs that stay null until set, unlike
     * the primitive employeeNumber, which reads 0. Unboxing a null one into a long throws
     * NullPointerException.
     */
    private Long batchNumber;
    private Client client;
    private ClientDeliveryNoteLine clientDeliveryNoteLine;
    private Long clientDeliveryNoteNumber;
    private DepartmentRoom departmentRoom;
    private long employeeNumber;
    private Product product;
    private Route route;
    private String scanStation;
    private Timestamp scanTimestamp;
    private Stay stay;
    private UniqueResidentialItem uniqueResidentialItem;
    private BusinessUnit businessUnit;
    private Customer customer;
    /**
     * dayNo, week and year are filled by the private constructor from today's date; the
     * no-argument and id constructors leave them 0.
     */
    private int dayNo;
    private FinishingMethod finishingMethod;
    private String primaryID;
    private SizeDefinition sizeDefinition;
    private Status status;
    private TransactionType transactionType;
    private int week;
    private int year;

    /**
     * Leaves every field at its default, including scanTimestamp and transactionType; only the
     * item constructors stamp time and session data.
     */
    public ResidentialItemScan() {
        this(-1);
    }

    public ResidentialItemScan(long id) {
        super(id);
    }

    public List getAllFlags() {
        return allFlags;
    }

    public void setAllFlags(List allFlags) {
        this.allFlags = allFlags;
    }

    public Batch getBatch() {
        return batch;
    }

    public void setBatch(Batch batch) {
        this.batch = batch;
    }

    public Long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(Long batchNumber) {
        this.batchNumber = batchNumber;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public ClientDeliveryNoteLine getClientDeliveryNoteLine() {
        return clientDeliveryNoteLine;
    }

    public void setClientDeliveryNoteLine(ClientDeliveryNoteLine clientDeliveryNoteLine) {
        this.clientDeliveryNoteLine = clientDeliveryNoteLine;
    }

    public Long getClientDeliveryNoteNumber() {
        return clientDeliveryNoteNumber;
    }

    public void setClientDeliveryNoteNumber(Long clientDeliveryNoteNumber) {
        this.clientDeliveryNoteNumber = clientDeliveryNoteNumber;
    }

    public DepartmentRoom getDepartmentRoom() {
        return departmentRoom;
    }

    public void setDepartmentRoom(DepartmentRoom departmentRoom) {
        this.departmentRoom = departmentRoom;
    }

    public long getEmployeeNumber() {
        return employeeNumber;
    }

    public void setEmployeeNumber(long employeeNumber) {
        this.employeeNumber = employeeNumber;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public String getScanStation() {
        return scanStation;
    }

    public void setScanStation(String scanStation) {
        this.scanStation = scanStation;
    }

    public Timestamp getScanTimestamp() {
        return scanTimestamp;
    }

    public void setScanTimestamp(Timestamp scanTimestamp) {
        this.scanTimestamp = scanTimestamp;
    }

    public Stay getStay() {
        return stay;
    }

    public void setStay(Stay stay) {
        this.stay = stay;
    }

    public UniqueResidentialItem getUniqueResidentialItem() {
        return uniqueResidentialItem;
    }

    public void setUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) {
        this.uniqueResidentialItem = uniqueResidentialItem;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public int getDayNo() {
        return dayNo;
    }

    public void setDayNo(int dayNo) {
        this.dayNo = dayNo;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * A scan of the item now, by the session's business unit and workstation, on the given route
     * (may be null) and of the given transaction type.
     */
    public ResidentialItemScan(UserSession session, UniqueResidentialItemProduct item, Route route, TransactionType transactionType) {
        // Session, time and week fields come from the shared private constructor; the assignments
        // below add only item data and touch none of those fields.
        this(session, transactionType);
        this.uniqueResidentialItem = item;
        // item is dereferenced here, so it must not be null. session may be null because the
        // private constructor checks it.
        this.primaryID = item.getPrimaryid();
        this.product = item.getProduct();
        this.sizeDefinition = item.getSizeDefinition();
        this.finishingMethod = item.getFinishingMethod();
        this.client = item.getClient();
        // The customer is read through the item's client; with no client, both client and customer
        // end up null instead of throwing.
        this.customer = item.getClient() == null ? null : item.getClient().getCustomer();
        this.stay = item.getStay();
        this.status = item.getStatus();
        this.route = route;
    }

    /**
     * A scan of a ragged item now: product, client and customer of the ragged item.
     */
    ResidentialItemScan(UserSession session, RaggedResidentialItem item, TransactionType transactionType) {
        // Same shared stamping as the other item constructor; this package-private one is reached
        // through RaggedResidentialItem.makeScan.
        this(session, transactionType);
        // Only product, client, customer and status come from the ragged item. Its primary and
        // secondary IDs, business units and image count are not copied, so primaryID,
        // uniqueResidentialItem and route stay null.
        this.product = item.getProduct();
        this.client = item.getClient();
        // A ragged item without a client gives a null customer rather than an exception.
        this.customer = item.getClient() == null ? null : item.getClient().getCustomer();
        this.status = item.getStatus();
    }

    /**
     * Shared base for both item constructors. transactionType is stored as given, and session is
     * null-checked, so either may be null.
     */
    private ResidentialItemScan(UserSession session, TransactionType transactionType) {
        // Passes -1 to the id constructor before any scan fields are stamped.
        this(-1);
        this.transactionType = transactionType;
        // With a null session, businessUnit and scanStation stay null while the time fields are
        // still set.
        if (session != null) {
            this.businessUnit = session.getBusinessUnit();
            // Keeps only the workstation's code string, not the Workstation object; a session
            // without a workstation gives null.
            this.scanStation = session.getWorkstation() == null ? null : session.getWorkstation().getCode();
        }
        // Reads the system clock in milliseconds. LocalDate.now() below is a separate read in the
        // default time zone, so near midnight the timestamp and the day fields can reflect
        // different moments.
        this.scanTimestamp = new Timestamp(System.currentTimeMillis());
        // year, week and dayNo all come from this one LocalDate, so they always agree with each
        // other.
        LocalDate today = LocalDate.now();
        // This is the week-based year, not the calendar year. A Saturday early in January whose
        // Monday-based week has its Thursday in the previous December gets a year one less than
        // the calendar year, week 52 or 53, and dayNo 6.
        this.year = today.get(WeekFields.ISO.weekBasedYear());
        this.week = today.get(WeekFields.ISO.weekOfWeekBasedYear());
        // ISO numbering: Monday gives 1 and Sunday gives 7.
        this.dayNo = today.getDayOfWeek().getValue();
    }
}
