/*
 * Holds a client delivery note over PersistentObject. It links a batch, client, customer, route
 * and stop, and several business units and invoice data. It carries address fields, dates and
 * timestamps for creation, closing, scanning and weighing, weights and prices, and its own list of
 * ClientDeliveryNoteLine entries. Accessors store and return fields unchanged. The one method with
 * logic, addClientDeliveryNoteLine, creates the line list on first use and appends to it. Two
 * fields, additionalToNote and correctionClientDelNote, point at other notes of the same type.
 * Some numeric fields use wrapper types, so they can be null where the primitive fields cannot.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ClientDeliveryNote extends PersistentObject {

    /**
     * Both self-references accept any note, including null; nothing here keeps the other note's
     * fields in step with this one.
     */
    private ClientDeliveryNote additionalToNote;
    private Batch batch;
    private int boxNumber;
    private String city;
    /**
     * client and customer are held separately; this class does not check that the client belongs
     * to the customer.
     */
    private Client client;
    /**
     * Starts null. It becomes a list either through the setter, which keeps the caller's list, or
     * through addClientDeliveryNoteLine, which creates an ArrayList. Until one of these runs,
     * getClientDeliveryNoteLines returns null.
     */
    private List<ClientDeliveryNoteLine> clientDeliveryNoteLines;
    private Timestamp closingDate;
    /**
     * A Long rather than a long, so it can hold null, while creationUserID is a primitive that
     * defaults to 0. Unboxing a null value into a long throws NullPointerException.
     */
    private Long closingUserID;
    private ClientDeliveryNote correctionClientDelNote;
    private CostCenter costCenter;
    private Timestamp creationDate;
    private long creationUserID;
    private Customer customer;
    private Date deliveryDate;
    private DeliveryPoint deliveryPoint;
    private int emptied;
    /**
     * grossWeight, tareWeight and invoiceWeight are stored separately. No method here subtracts
     * tare from gross or derives the invoice weight, so changing one leaves the others as they
     * were.
     */
    private double grossWeight;
    private BusinessUnit internalProcessingBU;
    private BusinessUnit invoiceBU;
    private InvoiceLine invoiceLine;
    /**
     * A single String; this class does not set how several invoice numbers are joined inside it.
     */
    private String invoiceNumbers;
    private double invoiceWeight;
    private Date movedDate;
    private ClientLink movedFromClient;
    private String name;
    private long noteNumber;
    private long numberOfLabels;
    private int origin;
    /**
     * Held apart from deliveryDate; setting deliveryDate does not touch it.
     */
    private Date originalDeliveryDate;
    private PackingNote packingNote;
    /**
     * presortNumber, stopNumber and taxAmount are wrappers and start null, whereas primitive
     * fields such as boxNumber and sequenceNumber start at 0. Assigning a null one to an int or
     * double variable throws NullPointerException.
     */
    private Integer presortNumber;
    private BusinessUnit processBU;
    private String remark;
    private String roomNumber;
    private Route route;
    private RouteControl routeControl;
    private int sequenceNumber;
    private Timestamp startInscan;
    private Timestamp startOutscan;
    /**
     * state is a String and status an int; they are separate fields and neither is derived from
     * the other.
     */
    private String state;
    private int status;
    /**
     * stop and stopNumber are separate; setting the Stop does not update stopNumber.
     */
    private Stop stop;
    private Integer stopNumber;
    private String street;
    private double tareWeight;
    private Double taxAmount;
    private WeighingCategory weighingCategory;
    private Timestamp weighingTimestamp;
    /**
     * Stored only; no method here uses it to round the weights.
     */
    private int weightDecimals;
    private double weightPrice;
    /**
     * A String, so leading zeros and non-digits are kept as given.
     */
    private String weightSequenceNumber;
    /**
     * zipCode and zipCodeNotNull are set separately. Neither setter fills the other, and both
     * accept null.
     */
    private String zipCode;
    private String zipCodeNotNull;

    /**
     * Delegates with id -1; every field keeps its default.
     */
    public ClientDeliveryNote() {
        this(-1);
    }

    public ClientDeliveryNote(long id) {
        super(id);
    }

    public ClientDeliveryNote getAdditionalToNote() {
        return additionalToNote;
    }

    public void setAdditionalToNote(ClientDeliveryNote additionalToNote) {
        this.additionalToNote = additionalToNote;
    }

    public Batch getBatch() {
        return batch;
    }

    public void setBatch(Batch batch) {
        this.batch = batch;
    }

    public int getBoxNumber() {
        return boxNumber;
    }

    public void setBoxNumber(int boxNumber) {
        this.boxNumber = boxNumber;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public List<ClientDeliveryNoteLine> getClientDeliveryNoteLines() {
        return clientDeliveryNoteLines;
    }

    /**
     * Replaces the list by reference. Later addClientDeliveryNoteLine calls append to that same
     * list, so the caller who passed it sees the additions, and an unmodifiable list would make
     * those calls throw.
     */
    public void setClientDeliveryNoteLines(List<ClientDeliveryNoteLine> clientDeliveryNoteLines) {
        this.clientDeliveryNoteLines = clientDeliveryNoteLines;
    }

    public Timestamp getClosingDate() {
        return closingDate;
    }

    public void setClosingDate(Timestamp closingDate) {
        this.closingDate = closingDate;
    }

    public Long getClosingUserID() {
        return closingUserID;
    }

    public void setClosingUserID(Long closingUserID) {
        this.closingUserID = closingUserID;
    }

    public ClientDeliveryNote getCorrectionClientDelNote() {
        return correctionClientDelNote;
    }

    public void setCorrectionClientDelNote(ClientDeliveryNote correctionClientDelNote) {
        this.correctionClientDelNote = correctionClientDelNote;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public Timestamp getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Timestamp creationDate) {
        this.creationDate = creationDate;
    }

    public long getCreationUserID() {
        return creationUserID;
    }

    public void setCreationUserID(long creationUserID) {
        this.creationUserID = creationUserID;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public int getEmptied() {
        return emptied;
    }

    public void setEmptied(int emptied) {
        this.emptied = emptied;
    }

    public double getGrossWeight() {
        return grossWeight;
    }

    public void setGrossWeight(double grossWeight) {
        this.grossWeight = grossWeight;
    }

    public BusinessUnit getInternalProcessingBU() {
        return internalProcessingBU;
    }

    public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
        this.internalProcessingBU = internalProcessingBU;
    }

    public BusinessUnit getInvoiceBU() {
        return invoiceBU;
    }

    public void setInvoiceBU(BusinessUnit invoiceBU) {
        this.invoiceBU = invoiceBU;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public String getInvoiceNumbers() {
        return invoiceNumbers;
    }

    public void setInvoiceNumbers(String invoiceNumbers) {
        this.invoiceNumbers = invoiceNumbers;
    }

    public double getInvoiceWeight() {
        return invoiceWeight;
    }

    public void setInvoiceWeight(double invoiceWeight) {
        this.invoiceWeight = invoiceWeight;
    }

    public Date getMovedDate() {
        return movedDate;
    }

    public void setMovedDate(Date movedDate) {
        this.movedDate = movedDate;
    }

    public ClientLink getMovedFromClient() {
        return movedFromClient;
    }

    public void setMovedFromClient(ClientLink movedFromClient) {
        this.movedFromClient = movedFromClient;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public long getNumberOfLabels() {
        return numberOfLabels;
    }

    public void setNumberOfLabels(long numberOfLabels) {
        this.numberOfLabels = numberOfLabels;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public Date getOriginalDeliveryDate() {
        return originalDeliveryDate;
    }

    public void setOriginalDeliveryDate(Date originalDeliveryDate) {
        this.originalDeliveryDate = originalDeliveryDate;
    }

    public PackingNote getPackingNote() {
        return packingNote;
    }

    public void setPackingNote(PackingNote packingNote) {
        this.packingNote = packingNote;
    }

    public Integer getPresortNumber() {
        return presortNumber;
    }

    public void setPresortNumber(Integer presortNumber) {
        this.presortNumber = presortNumber;
    }

    public BusinessUnit getProcessBU() {
        return processBU;
    }

    public void setProcessBU(BusinessUnit processBU) {
        this.processBU = processBU;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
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

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public Timestamp getStartInscan() {
        return startInscan;
    }

    public void setStartInscan(Timestamp startInscan) {
        this.startInscan = startInscan;
    }

    public Timestamp getStartOutscan() {
        return startOutscan;
    }

    public void setStartOutscan(Timestamp startOutscan) {
        this.startOutscan = startOutscan;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public Integer getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(Integer stopNumber) {
        this.stopNumber = stopNumber;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public double getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(double tareWeight) {
        this.tareWeight = tareWeight;
    }

    public Double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(Double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public WeighingCategory getWeighingCategory() {
        return weighingCategory;
    }

    public void setWeighingCategory(WeighingCategory weighingCategory) {
        this.weighingCategory = weighingCategory;
    }

    public Timestamp getWeighingTimestamp() {
        return weighingTimestamp;
    }

    public void setWeighingTimestamp(Timestamp weighingTimestamp) {
        this.weighingTimestamp = weighingTimestamp;
    }

    public int getWeightDecimals() {
        return weightDecimals;
    }

    public void setWeightDecimals(int weightDecimals) {
        this.weightDecimals = weightDecimals;
    }

    public double getWeightPrice() {
        return weightPrice;
    }

    public void setWeightPrice(double weightPrice) {
        this.weightPrice = weightPrice;
    }

    public String getWeightSequenceNumber() {
        return weightSequenceNumber;
    }

    public void setWeightSequenceNumber(String weightSequenceNumber) {
        this.weightSequenceNumber = weightSequenceNumber;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getZipCodeNotNull() {
        return zipCodeNotNull;
    }

    public void setZipCodeNotNull(String zipCodeNotNull) {
        this.zipCodeNotNull = zipCodeNotNull;
    }

    /**
     * Creates the ArrayList only while the field is still null, so a list installed by the setter
     * is kept and appended to. The line is added as given: null and duplicates are not rejected,
     * and the line's own fields are not changed to point back at this note.
     */
    public void addClientDeliveryNoteLine(ClientDeliveryNoteLine line) {
        if (clientDeliveryNoteLines == null) {
            clientDeliveryNoteLines = new ArrayList<>();
        }
        clientDeliveryNoteLines.add(line);
    }
}
