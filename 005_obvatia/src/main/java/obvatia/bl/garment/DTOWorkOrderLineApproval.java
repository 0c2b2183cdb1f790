/*
 * Flattens one work-order line awaiting approval into a single record. It holds the work order and
 * line ids and dates, product, size and quality-grade codes and descriptions, the requested,
 * available, pickable and cancelled quantities, two priority groups, up to three modifications,
 * ship-to and delivery-point details, and the linked purchase order. It extends PersistentObject,
 * so it also carries the inherited id that both constructors pass up. Each field has one getter
 * and one setter that read or write it directly, and no method computes one value from another.
 * Every figure, code and description is simply whatever the code that fills the record puts in.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOWorkOrderLineApproval extends PersistentObject {

    /**
     * The four quantities are independent ints: the class neither caps pickableQty at availableQty
     * nor subtracts cancelledQty from requestedQty. For example, requestedQty 10, cancelledQty 2
     * and pickableQty 12 can all be stored together, so any balance rule must be kept by the code
     * that fills the record.
     */
    private int availableQty;
    private int cancelledQty;
    /**
     * commonCustomerId, customerId and otherCustomerId are three separate longs, none of which
     * falls back on another. Each reads 0 until set.
     */
    private long commonCustomerId;
    private long customerId;
    /**
     * customerOwned is a String rather than a flag, and it is stored without any check on its
     * value.
     */
    private String customerOwned;
    /**
     * The ipo priority group has a category int, a code, a color string, a description and a short
     * sequence number. The sdo group further down has the same members except the category. Each
     * color is kept as an opaque String with no format check.
     */
    private int ipoPriorityCategory;
    private String ipoPriorityCode;
    private String ipoPriorityColor;
    private String ipoPriorityDescription;
    /**
     * Sequence numbers are shorts, so they range from -32768 to 32767, and a caller holding an int
     * must cast, as in setIpoPrioritySequenceNumber((short) 5). Casting 40000 wraps it to -25536.
     */
    private short ipoPrioritySequenceNumber;
    /**
     * Modifications come in three numbered slots. Each slot has a description here and a code at
     * the end of the field list. A slot's code and description are set separately, so one can be
     * filled while the other stays null.
     */
    private String modification1Description;
    private String modification2Description;
    private String modification3Description;
    /**
     * For the ordering stockroom the record keeps only the code and name, with no id.
     */
    private String orderingStockroomCode;
    private String orderingStockroomName;
    /**
     * origin and typeOfMerchandise are raw ints with no range check, stored and returned exactly
     * as passed.
     */
    private int origin;
    private long otherCustomerId;
    /**
     * pickableQtyWithModifications is a count separate from pickableQty. Neither is derived from
     * the other or from the modification slots.
     */
    private int pickableQty;
    private int pickableQtyWithModifications;
    /**
     * The poh fields hold the delivery point code and description, the int pohShipTo, the ship-to
     * customer name and number, and the ship-to stockroom code and name. Both ship-to sets can be
     * filled at once, and nothing here ties them to the value of pohShipTo.
     */
    private String pohDeliveryPointCode;
    private String pohDeliveryPointDescription;
    private int pohShipTo;
    private String pohShipToCustomerName;
    private long pohShipToCustomerNumber;
    private String pohShipToStockroomCode;
    private String pohShipToStockroomName;
    /**
     * Product code and description sit beside productID and productFinishingMethodId. The strings
     * are not looked up from the ids, so they match only if the filler sets them together.
     */
    private String productCode;
    private String productDescription;
    private long productFinishingMethodId;
    private long productID;
    /**
     * purchaseOrderID and purchaseOrderNumber are two longs, and both read 0 when no purchase
     * order has been set.
     */
    private long purchaseOrderID;
    private long purchaseOrderNumber;
    /**
     * The quality grade has a code, a description, a long id and an int priority, and each one is
     * filled on its own.
     */
    private String qualityGradeCode;
    private String qualityGradeDescription;
    private long qualityGradeID;
    private int qualityGradePriority;
    /**
     * reasonCode is a String, and reasonCodeDescription is kept beside it with no lookup between
     * the two.
     */
    private String reasonCode;
    private String reasonCodeDescription;
    private int requestedQty;
    private String sdoPriorityCode;
    private String sdoPriorityColor;
    private String sdoPriorityDescription;
    private short sdoPrioritySequenceNumber;
    /**
     * Size and size group each have a code and a description. sizeID, a long, is the only size id
     * kept, and the record holds no size group id.
     */
    private String sizeCode;
    private String sizeDescription;
    private String sizeGroupCode;
    private String sizeGroupDescription;
    private long sizeID;
    private int typeOfMerchandise;
    /**
     * wearerEmploymentLinkId is an int, unlike the long ids around it, so values above 2147483647
     * do not fit.
     */
    private int wearerEmploymentLinkId;
    /**
     * The five wo dates are java.sql.Date references stored as passed. Each is null until set, and
     * changes made to the same Date object elsewhere show through its getter.
     */
    private Date woEntryDate;
    private Date woExpectedCompleteDate;
    private Date woInternalShippingDate;
    private Date woNeededDate;
    private Date woRequestDate;
    /**
     * wolCodeUniquely and wolPrewash are the only booleans, and both default to false.
     */
    private boolean wolCodeUniquely;
    /**
     * wolID, workOrderID and workOrderNumber are longs held apart from the inherited
     * PersistentObject id. The constructors set only the inherited id, so these three stay 0 until
     * their setters run.
     */
    private long wolID;
    private boolean wolPrewash;
    private long workOrderID;
    private long workOrderNumber;
    /**
     * The three modification codes pair by number with the modification descriptions near the top
     * of the field list.
     */
    private String modification1Code;
    private String modification2Code;
    private String modification3Code;

    /**
     * Forwards -1 to the id constructor, so the inherited id is set through super(id) on both
     * paths. Every field below keeps its Java default of 0, false or null.
     */
    public DTOWorkOrderLineApproval() {
        this(-1);
    }

    public DTOWorkOrderLineApproval(long id) {
        super(id);
    }

    public int getAvailableQty() {
        return availableQty;
    }

    public void setAvailableQty(int availableQty) {
        this.availableQty = availableQty;
    }

    public int getCancelledQty() {
        return cancelledQty;
    }

    public void setCancelledQty(int cancelledQty) {
        this.cancelledQty = cancelledQty;
    }

    public long getCommonCustomerId() {
        return commonCustomerId;
    }

    public void setCommonCustomerId(long commonCustomerId) {
        this.commonCustomerId = commonCustomerId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerOwned() {
        return customerOwned;
    }

    public void setCustomerOwned(String customerOwned) {
        this.customerOwned = customerOwned;
    }

    public int getIpoPriorityCategory() {
        return ipoPriorityCategory;
    }

    public void setIpoPriorityCategory(int ipoPriorityCategory) {
        this.ipoPriorityCategory = ipoPriorityCategory;
    }

    public String getIpoPriorityCode() {
        return ipoPriorityCode;
    }

    public void setIpoPriorityCode(String ipoPriorityCode) {
        this.ipoPriorityCode = ipoPriorityCode;
    }

    public String getIpoPriorityColor() {
        return ipoPriorityColor;
    }

    public void setIpoPriorityColor(String ipoPriorityColor) {
        this.ipoPriorityColor = ipoPriorityColor;
    }

    public String getIpoPriorityDescription() {
        return ipoPriorityDescription;
    }

    public void setIpoPriorityDescription(String ipoPriorityDescription) {
        this.ipoPriorityDescription = ipoPriorityDescription;
    }

    public short getIpoPrioritySequenceNumber() {
        return ipoPrioritySequenceNumber;
    }

    public void setIpoPrioritySequenceNumber(short ipoPrioritySequenceNumber) {
        this.ipoPrioritySequenceNumber = ipoPrioritySequenceNumber;
    }

    public String getModification1Description() {
        return modification1Description;
    }

    public void setModification1Description(String modification1Description) {
        this.modification1Description = modification1Description;
    }

    public String getModification2Description() {
        return modification2Description;
    }

    public void setModification2Description(String modification2Description) {
        this.modification2Description = modification2Description;
    }

    public String getModification3Description() {
        return modification3Description;
    }

    public void setModification3Description(String modification3Description) {
        this.modification3Description = modification3Description;
    }

    public String getOrderingStockroomCode() {
        return orderingStockroomCode;
    }

    public void setOrderingStockroomCode(String orderingStockroomCode) {
        this.orderingStockroomCode = orderingStockroomCode;
    }

    public String getOrderingStockroomName() {
        return orderingStockroomName;
    }

    public void setOrderingStockroomName(String orderingStockroomName) {
        this.orderingStockroomName = orderingStockroomName;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public long getOtherCustomerId() {
        return otherCustomerId;
    }

    public void setOtherCustomerId(long otherCustomerId) {
        this.otherCustomerId = otherCustomerId;
    }

    public int getPickableQty() {
        return pickableQty;
    }

    public void setPickableQty(int pickableQty) {
        this.pickableQty = pickableQty;
    }

    public int getPickableQtyWithModifications() {
        return pickableQtyWithModifications;
    }

    public void setPickableQtyWithModifications(int pickableQtyWithModifications) {
        this.pickableQtyWithModifications = pickableQtyWithModifications;
    }

    public String getPohDeliveryPointCode() {
        return pohDeliveryPointCode;
    }

    public void setPohDeliveryPointCode(String pohDeliveryPointCode) {
        this.pohDeliveryPointCode = pohDeliveryPointCode;
    }

    public String getPohDeliveryPointDescription() {
        return pohDeliveryPointDescription;
    }

    public void setPohDeliveryPointDescription(String pohDeliveryPointDescription) {
        this.pohDeliveryPointDescription = pohDeliveryPointDescription;
    }

    public int getPohShipTo() {
        return pohShipTo;
    }

    public void setPohShipTo(int pohShipTo) {
        this.pohShipTo = pohShipTo;
    }

    public String getPohShipToCustomerName() {
        return pohShipToCustomerName;
    }

    public void setPohShipToCustomerName(String pohShipToCustomerName) {
        this.pohShipToCustomerName = pohShipToCustomerName;
    }

    public long getPohShipToCustomerNumber() {
        return pohShipToCustomerNumber;
    }

    public void setPohShipToCustomerNumber(long pohShipToCustomerNumber) {
        this.pohShipToCustomerNumber = pohShipToCustomerNumber;
    }

    public String getPohShipToStockroomCode() {
        return pohShipToStockroomCode;
    }

    public void setPohShipToStockroomCode(String pohShipToStockroomCode) {
        this.pohShipToStockroomCode = pohShipToStockroomCode;
    }

    public String getPohShipToStockroomName() {
        return pohShipToStockroomName;
    }

    public void setPohShipToStockroomName(String pohShipToStockroomName) {
        this.pohShipToStockroomName = pohShipToStockroomName;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public long getProductFinishingMethodId() {
        return productFinishingMethodId;
    }

    public void setProductFinishingMethodId(long productFinishingMethodId) {
        this.productFinishingMethodId = productFinishingMethodId;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getPurchaseOrderID() {
        return purchaseOrderID;
    }

    public void setPurchaseOrderID(long purchaseOrderID) {
        this.purchaseOrderID = purchaseOrderID;
    }

    public long getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public void setPurchaseOrderNumber(long purchaseOrderNumber) {
        this.purchaseOrderNumber = purchaseOrderNumber;
    }

    public String getQualityGradeCode() {
        return qualityGradeCode;
    }

    public void setQualityGradeCode(String qualityGradeCode) {
        this.qualityGradeCode = qualityGradeCode;
    }

    public String getQualityGradeDescription() {
        return qualityGradeDescription;
    }

    public void setQualityGradeDescription(String qualityGradeDescription) {
        this.qualityGradeDescription = qualityGradeDescription;
    }

    public long getQualityGradeID() {
        return qualityGradeID;
    }

    /**
     * The setter takes a long, so an int grade id, such as the one
     * DTOStockReservationPerGradeForStockQuantity holds, widens into it without a cast.
     */
    public void setQualityGradeID(long qualityGradeID) {
        this.qualityGradeID = qualityGradeID;
    }

    public int getQualityGradePriority() {
        return qualityGradePriority;
    }

    public void setQualityGradePriority(int qualityGradePriority) {
        this.qualityGradePriority = qualityGradePriority;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getReasonCodeDescription() {
        return reasonCodeDescription;
    }

    public void setReasonCodeDescription(String reasonCodeDescription) {
        this.reasonCodeDescription = reasonCodeDescription;
    }

    public int getRequestedQty() {
        return requestedQty;
    }

    public void setRequestedQty(int requestedQty) {
        this.requestedQty = requestedQty;
    }

    public String getSdoPriorityCode() {
        return sdoPriorityCode;
    }

    public void setSdoPriorityCode(String sdoPriorityCode) {
        this.sdoPriorityCode = sdoPriorityCode;
    }

    public String getSdoPriorityColor() {
        return sdoPriorityColor;
    }

    public void setSdoPriorityColor(String sdoPriorityColor) {
        this.sdoPriorityColor = sdoPriorityColor;
    }

    public String getSdoPriorityDescription() {
        return sdoPriorityDescription;
    }

    public void setSdoPriorityDescription(String sdoPriorityDescription) {
        this.sdoPriorityDescription = sdoPriorityDescription;
    }

    public short getSdoPrioritySequenceNumber() {
        return sdoPrioritySequenceNumber;
    }

    public void setSdoPrioritySequenceNumber(short sdoPrioritySequenceNumber) {
        this.sdoPrioritySequenceNumber = sdoPrioritySequenceNumber;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public String getSizeGroupCode() {
        return sizeGroupCode;
    }

    public void setSizeGroupCode(String sizeGroupCode) {
        this.sizeGroupCode = sizeGroupCode;
    }

    public String getSizeGroupDescription() {
        return sizeGroupDescription;
    }

    public void setSizeGroupDescription(String sizeGroupDescription) {
        this.sizeGroupDescription = sizeGroupDescription;
    }

    public long getSizeID() {
        return sizeID;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }

    public int getTypeOfMerchandise() {
        return typeOfMerchandise;
    }

    public void setTypeOfMerchandise(int typeOfMerchandise) {
        this.typeOfMerchandise = typeOfMerchandise;
    }

    public int getWearerEmploymentLinkId() {
        return wearerEmploymentLinkId;
    }

    public void setWearerEmploymentLinkId(int wearerEmploymentLinkId) {
        this.wearerEmploymentLinkId = wearerEmploymentLinkId;
    }

    public Date getWoEntryDate() {
        return woEntryDate;
    }

    public void setWoEntryDate(Date woEntryDate) {
        this.woEntryDate = woEntryDate;
    }

    public Date getWoExpectedCompleteDate() {
        return woExpectedCompleteDate;
    }

    public void setWoExpectedCompleteDate(Date woExpectedCompleteDate) {
        this.woExpectedCompleteDate = woExpectedCompleteDate;
    }

    public Date getWoInternalShippingDate() {
        return woInternalShippingDate;
    }

    public void setWoInternalShippingDate(Date woInternalShippingDate) {
        this.woInternalShippingDate = woInternalShippingDate;
    }

    public Date getWoNeededDate() {
        return woNeededDate;
    }

    public void setWoNeededDate(Date woNeededDate) {
        this.woNeededDate = woNeededDate;
    }

    public Date getWoRequestDate() {
        return woRequestDate;
    }

    public void setWoRequestDate(Date woRequestDate) {
        this.woRequestDate = woRequestDate;
    }

    public boolean isWolCodeUniquely() {
        return wolCodeUniquely;
    }

    public void setWolCodeUniquely(boolean wolCodeUniquely) {
        this.wolCodeUniquely = wolCodeUniquely;
    }

    public long getWolID() {
        return wolID;
    }

    public void setWolID(long wolID) {
        this.wolID = wolID;
    }

    public boolean isWolPrewash() {
        return wolPrewash;
    }

    public void setWolPrewash(boolean wolPrewash) {
        this.wolPrewash = wolPrewash;
    }

    public long getWorkOrderID() {
        return workOrderID;
    }

    public void setWorkOrderID(long workOrderID) {
        this.workOrderID = workOrderID;
    }

    public long getWorkOrderNumber() {
        return workOrderNumber;
    }

    public void setWorkOrderNumber(long workOrderNumber) {
        this.workOrderNumber = workOrderNumber;
    }

    public String getModification1Code() {
        return modification1Code;
    }

    public void setModification1Code(String modification1Code) {
        this.modification1Code = modification1Code;
    }

    public String getModification2Code() {
        return modification2Code;
    }

    public void setModification2Code(String modification2Code) {
        this.modification2Code = modification2Code;
    }

    public String getModification3Code() {
        return modification3Code;
    }

    public void setModification3Code(String modification3Code) {
        this.modification3Code = modification3Code;
    }
}
