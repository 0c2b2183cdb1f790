/*
 * Holds one weighing record: its gross and tare weights, the customer, department, distribution
 * point, container and route it relates to, who created or cancelled it, and the
 * WeighingTicketLine and optional parent WeighingTransaction it hangs from. Both constructors run
 * fillDefaultValues, so a new instance starts as a soil weighing that was captured electronically,
 * with transfer status 0. Java serialization is customised because the three java.sql.Date fields
 * are transient: writeObject and readObject append and consume them as longs in a fixed order
 * after the default fields.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.WeighingCategory;
import obvatia.util.ABSDateUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * A single weighing with its weights, origin and the WeighingTicketLine it belongs to.
 */
public class WeighingTransaction extends PersistentObject {

	/**
	 * Values for weighingTransactionType; setWeighingTransactionType stores any int without
	 * checking it against these three.
	 */
	public static final int WEIGHINGTRANSACTIONTYPE_SOIL       = 1;
	public static final int WEIGHINGTRANSACTIONTYPE_CREDIT     = 2;
	public static final int WEIGHINGTRANSACTIONTYPE_EXTRACTION = 3;

	/**
	 * Values for origin; fillDefaultValues picks ORIGIN_ELECTRONICALLY_CAPTURED, so a manual entry
	 * must be set explicitly with setOrigin.
	 */
	public static final int ORIGIN_ELECTRONICALLY_CAPTURED = 1;
	public static final int ORIGIN_MANUALLY_ENTERED        = 2;

	/**
	 * Values for transferStatus; fillDefaultValues does not touch that field, so a new instance
	 * holds the int default 0, which equals TRANSFERSTATUS_CREATED.
	 */
	public static final int TRANSFERSTATUS_CREATED         = 0;
	public static final int TRANSFERSTATUS_TRANSFFERED     = 1;


	/**
	 * Transient, so default serialization skips it; its value travels only through the extra long
	 * written in writeObject.
	 */
	private transient Date                weighingDate;
	private BusinessUnit                  businessUnit;
	private Container                     container;
	private ContainerType                 containerType;
	private Customer                      customer;
	private Department                    department;
	private DistributionPoint             distributionPoint;
	private WeighingCategory              weighingCategory;
	/**
	 * Gross and tare are kept apart and no net value is derived here; for gross 1250.5 and tare
	 * 230.0 a caller computes the 1020.5 itself.
	 */
	private double                        grossWeight;
	private double                        tareWeight;
	/**
	 * Only stored alongside the weights; nothing in this class rounds grossWeight or tareWeight to
	 * this many places.
	 */
	private int                           weightDecimals;
	private String                        weighingSequenceNr;
	private Employee                      employee;
	private int                           weighingTransactionType;
	private int                           origin;
	private String                        creationWorkstation;
	private String                        brandType;
	private transient Date                lastInDate;
	/**
	 * Unlike lastInDate, the route is not transient and is serialized with the default fields.
	 */
	private Route                         lastInRoute;
	private transient Date 				  deliveryDate;
	private Timestamp                     creationTimestamp;
	private SysUserProfile                creationUser;
	private SysUserProfile                cancellationUser;
	private Timestamp                     cancellationTimestamp;
	private WeighingTicketLine            weighingTicketLine;
	private int                           transferStatus;
	/**
	 * Self-referencing link; being non-transient, the parent chain is written by
	 * defaultWriteObject, and Java serialization writes an object reached twice only once and
	 * refers back to it.
	 */
	private WeighingTransaction			  parentWeighingTransaction;


	/**
	 * Delegates with ID -1, so the ID-taking constructor and its defaults run for every new
	 * instance.
	 */
	public WeighingTransaction() {
		this(-1);
	}


	public WeighingTransaction(long ID) {
		super(ID);
		fillDefaultValues();
	}

	/**
	 * Called from the constructor, so it runs before any setter; it sets only type and origin and
	 * leaves every other field at its Java default.
	 */
	@Override
	public void fillDefaultValues() {
		weighingTransactionType = WEIGHINGTRANSACTIONTYPE_SOIL;
		origin = ORIGIN_ELECTRONICALLY_CAPTURED;
	}

	/**
	 * Only the ID is shown, so building the text touches none of the referenced objects.
	 */
	public String toString() {
		return "WeighingTransaction: ID=" +getID() ;
	}

	/** The transient dates are written as long values after the default fields. */
	private void writeObject(ObjectOutputStream s) throws IOException {
		// Must stay first: readObject calls defaultReadObject before reading the longs, so the
		// default fields have to precede them in the stream.
		s.defaultWriteObject();
		// The three longs are written in the order weighingDate, lastInDate, deliveryDate;
		// readObject reads them back by position, so adding or reordering a transient date means
		// changing both methods the same way, and streams written before such a change no longer
		// read correctly.
		s.writeLong(ABSDateUtils.fromDateToLong(weighingDate));
		s.writeLong(ABSDateUtils.fromDateToLong(lastInDate));
		s.writeLong(ABSDateUtils.fromDateToLong(deliveryDate));
	}
   /** Reads the transient dates back in the order writeObject wrote them. */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// Each long is turned back into a Date by ABSDateUtils and assigned to the field that was
		// written in the same position.
		weighingDate = ABSDateUtils.fromLongToDate(s.readLong());
		lastInDate = ABSDateUtils.fromLongToDate(s.readLong());
		deliveryDate = ABSDateUtils.fromLongToDate(s.readLong());
	}

	public Date getWeighingDate() {
		return weighingDate;
	}
	public void setWeighingDate(Date weighingDate) {
		this.weighingDate = weighingDate;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}
	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Container getContainer() {
		return container;
	}
	public void setContainer(Container container) {
		this.container = container;
	}

	public ContainerType getContainerType() {
		return containerType;
	}
	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	public Customer getCustomer() {
		return customer;
	}
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Department getDepartment() {
		return department;
	}
	public void setDepartment(Department department) {
		this.department = department;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}
	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}
	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public double getGrossWeight() {
		return grossWeight;
	}
	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public double getTareWeight() {
		return tareWeight;
	}
	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public int getWeightDecimals() {
		return weightDecimals;
	}
	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}

	public String getWeighingSequencenr() {
		return weighingSequenceNr;
	}
	public void setWeighingSequenceNr(String weighingSequenceNr) {
		this.weighingSequenceNr = weighingSequenceNr;
	}

	public Employee getEmployee() {
		return employee;
	}
	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public int getWeighingTransactionType() {
		return weighingTransactionType;
	}
	/**
	 * Accepts any int, including values outside the three WEIGHINGTRANSACTIONTYPE constants.
	 */
	public void setWeighingTransactionType(int weighingTransactionType) {
		this.weighingTransactionType = weighingTransactionType;
	}

	public int getOrigin() {
		return origin;
	}
	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public String getCreationWorkstation() {
		return creationWorkstation;
	}
	public void setCreationWorkstation(String creationWorkstation) {
		this.creationWorkstation = creationWorkstation;
	}

	public String getBrandType() {
		return brandType;
	}
	public void setBrandType(String brandType) {
		this.brandType = brandType;
	}

	public Date getLastInDate() {
		return lastInDate;
	}
	public void setLastInDate(Date lastInDate) {
		this.lastInDate = lastInDate;
	}

	public Route getLastInRoute() {
		return lastInRoute;
	}
	public void setLastInRoute(Route lastInRoute) {
		this.lastInRoute = lastInRoute;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}
	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}
	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public SysUserProfile getCreationUser() {
		return creationUser;
	}
	public void setCreationUser(SysUserProfile creationUser) {
		this.creationUser = creationUser;
	}

	public SysUserProfile getCancellationUser() {
		return cancellationUser;
	}
	public void setCancellationUser(SysUserProfile cancellationUser) {
		this.cancellationUser = cancellationUser;
	}

	public Timestamp getCancellationTimestamp() {
		return cancellationTimestamp;
	}
	public void setCancellationTimestamp(Timestamp cancellationTimestamp) {
		this.cancellationTimestamp = cancellationTimestamp;
	}

	public WeighingTicketLine getWeighingTicketLine() {
		return weighingTicketLine;
	}
	public void setWeighingTicketLine(WeighingTicketLine weighingTicketLine) {
		this.weighingTicketLine = weighingTicketLine;
	}


	public int getTransferStatus() {
		return transferStatus;
	}
	/**
	 * Accepts any int; the TRANSFERSTATUS constants define only 0 and 1.
	 */
	public void setTransferStatus(int transferStatus) {
		this.transferStatus = transferStatus;
	}

	public WeighingTransaction getParentWeighingTransaction() {
		return parentWeighingTransaction;
	}
	/**
	 * Stores the link as given; nothing here checks the parent against this object or its own
	 * children.
	 */
	public void setParentWeighingTransaction(
			WeighingTransaction parentWeighingTransaction) {
		this.parentWeighingTransaction = parentWeighingTransaction;
	}

}
