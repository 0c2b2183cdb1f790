/*
 * Holds one container's entry on a packing note: the container and its type, weights, price and
 * amount, scan and weighing timestamps, and links to weighing, invoice and history records. It
 * refers to its note only through packingNoteID, while PackingNote keeps these objects in its
 * container list, so the two sides have to be set separately. It also meets IPOChild through the
 * dbFlag accessors, which store a single char without checking it.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.WeightOverride;

import java.sql.Timestamp;

public class PackingNoteContainer extends PersistentObject implements IPOChild {

	/**
	 * Starts as the char zero value until setDbFlag runs; its values are not interpreted in this
	 * class.
	 */
	private char dbFlag;
	private double amount;
	private String bagLabelIDCode;
	private Container container;
	private ContainerType containerType;
	/**
	 * Three separate timestamps, each set by its own setter; none is derived from another.
	 */
	private Timestamp cutainScanTimestamp;
	private Timestamp deliveryScanTimestamp;
	/**
	 * Gross and tare are stored apart and no net weight is computed here; for example, gross 12.5
	 * and tare 2.0 give a net of 10.5 only if the caller subtracts them.
	 */
	private double grossWeight;
	private InvoiceHeader invoiceHeader;
	/**
	 * A raw id back to the owning note; PackingNote.addPackingNoteContainer does not fill it, so
	 * whoever adds the container sets it too.
	 */
	private long packingNoteID;
	/**
	 * Price and amount are separate doubles set from outside; amount is not computed from price
	 * here.
	 */
	private double price;
	/**
	 * A short, so values above 32767 do not fit.
	 */
	private short sequenceNumber;
	private double soilPortion;
	private int specialLength;
	private int specialQuantity;
	private int specialWidth;
	private double tareWeight;
	private String taxGroupCode;
	private UniqueCurtain uniqueCurtain;
	private WeighingCategory weighingCategory;
	/**
	 * Kept as text, unlike the numeric sequenceNumber above.
	 */
	private String weighingSequencenr;
	private WeighingTicketLine weighingTicketLine;
	private Timestamp weighingTimestamp;
	private WeightBasedDelHistory weightBasedDelHistory;
	/**
	 * Stored only; nothing in this class rounds grossWeight or tareWeight to this many decimals.
	 */
	private int weightDecimals;
	private WeightOverride weightOverride;
	/**
	 * Both flags start false until set.
	 */
	private boolean createContainerScanAfterStore;
	private boolean referenceWeighing;

	public PackingNoteContainer() {
		// Chains to the id constructor with -1.
		this(-1);
	}

	public PackingNoteContainer(long id) {
		super(id);
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getBagLabelIDCode() {
		return bagLabelIDCode;
	}

	public void setBagLabelIDCode(String bagLabelIDCode) {
		this.bagLabelIDCode = bagLabelIDCode;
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

	public Timestamp getCutainScanTimestamp() {
		return cutainScanTimestamp;
	}

	public void setCutainScanTimestamp(Timestamp cutainScanTimestamp) {
		this.cutainScanTimestamp = cutainScanTimestamp;
	}

	public Timestamp getDeliveryScanTimestamp() {
		return deliveryScanTimestamp;
	}

	public void setDeliveryScanTimestamp(Timestamp deliveryScanTimestamp) {
		this.deliveryScanTimestamp = deliveryScanTimestamp;
	}

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public double getSoilPortion() {
		return soilPortion;
	}

	public void setSoilPortion(double soilPortion) {
		this.soilPortion = soilPortion;
	}

	public int getSpecialLength() {
		return specialLength;
	}

	public void setSpecialLength(int specialLength) {
		this.specialLength = specialLength;
	}

	public int getSpecialQuantity() {
		return specialQuantity;
	}

	public void setSpecialQuantity(int specialQuantity) {
		this.specialQuantity = specialQuantity;
	}

	public int getSpecialWidth() {
		return specialWidth;
	}

	public void setSpecialWidth(int specialWidth) {
		this.specialWidth = specialWidth;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public String getTaxGroupCode() {
		return taxGroupCode;
	}

	public void setTaxGroupCode(String taxGroupCode) {
		this.taxGroupCode = taxGroupCode;
	}

	public UniqueCurtain getUniqueCurtain() {
		return uniqueCurtain;
	}

	public void setUniqueCurtain(UniqueCurtain uniqueCurtain) {
		this.uniqueCurtain = uniqueCurtain;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	public String getWeighingSequencenr() {
		return weighingSequencenr;
	}

	public void setWeighingSequencenr(String weighingSequencenr) {
		this.weighingSequencenr = weighingSequencenr;
	}

	public WeighingTicketLine getWeighingTicketLine() {
		return weighingTicketLine;
	}

	public void setWeighingTicketLine(WeighingTicketLine weighingTicketLine) {
		this.weighingTicketLine = weighingTicketLine;
	}

	public Timestamp getWeighingTimestamp() {
		return weighingTimestamp;
	}

	public void setWeighingTimestamp(Timestamp weighingTimestamp) {
		this.weighingTimestamp = weighingTimestamp;
	}

	public WeightBasedDelHistory getWeightBasedDelHistory() {
		return weightBasedDelHistory;
	}

	public void setWeightBasedDelHistory(WeightBasedDelHistory weightBasedDelHistory) {
		this.weightBasedDelHistory = weightBasedDelHistory;
	}

	public int getWeightDecimals() {
		return weightDecimals;
	}

	public void setWeightDecimals(int weightDecimals) {
		this.weightDecimals = weightDecimals;
	}

	public WeightOverride getWeightOverride() {
		return weightOverride;
	}

	public void setWeightOverride(WeightOverride weightOverride) {
		this.weightOverride = weightOverride;
	}

	public boolean isCreateContainerScanAfterStore() {
		return createContainerScanAfterStore;
	}

	public void setCreateContainerScanAfterStore(boolean createContainerScanAfterStore) {
		this.createContainerScanAfterStore = createContainerScanAfterStore;
	}

	public boolean isReferenceWeighing() {
		return referenceWeighing;
	}

	public void setReferenceWeighing(boolean referenceWeighing) {
		this.referenceWeighing = referenceWeighing;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
