package obvatia.bl.garment;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

public class DTOWorkOrderLineApproval implements Serializable {

    private int availableQty;
    private int cancelledQty;
    private long commonCustomerId;
    private long customerId;
    private String customerOwned;
    private int ipoPriorityCategory;
    private String ipoPriorityCode;
    private String ipoPriorityColor;
    private String ipoPriorityDescription;
    private short ipoPrioritySequenceNumber;
    private String modification1Description;
    private String modification2Description;
    private String modification3Description;
    private String orderingStockroomCode;
    private String orderingStockroomName;
    private int origin;
    private long otherCustomerId;
    private int pickableQty;
    private int pickableQtyWithModifications;
    private String pohDeliveryPointCode;
    private String pohDeliveryPointDescription;
    private int pohShipTo;
    private String pohShipToCustomerName;
    private long pohShipToCustomerNumber;
    private String pohShipToStockroomCode;
    private String pohShipToStockroomName;
    private String productCode;
    private String productDescription;
    private long productFinishingMethodId;
    private long productID;
    private long purchaseOrderID;
    private long purchaseOrderNumber;
    private String qualityGradeCode;
    private String qualityGradeDescription;
    private long qualityGradeID;
    private int qualityGradePriority;
    private String reasonCode;
    private String reasonCodeDescription;
    private int requestedQty;
    private String sdoPriorityCode;
    private String sdoPriorityColor;
    private String sdoPriorityDescription;
    private short sdoPrioritySequenceNumber;
    private String sizeCode;
    private String sizeDescription;
    private String sizeGroupCode;
    private String sizeGroupDescription;
    private long sizeID;
    private long systemUserID;
    private Timestamp timestamp;
    private int typeOfMerchandise;
    private int wearerEmploymentLinkId;
    private Date woEntryDate;
    private Date woExpectedCompleteDate;
    private Date woInternalShippingDate;
    private Date woNeededDate;
    private Date woRequestDate;
    private boolean wolCodeUniquely;
    private long wolID;
    private boolean wolPrewash;
    private long workOrderID;
    private long workOrderNumber;

    public void setAvailableQty(int availableQty) {
        this.availableQty = availableQty;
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

    public void setIpoPriorityCategory(int ipoPriorityCategory) {
        this.ipoPriorityCategory = ipoPriorityCategory;
    }

    public void setIpoPriorityCode(String ipoPriorityCode) {
        this.ipoPriorityCode = ipoPriorityCode;
    }

    public void setIpoPriorityColor(String ipoPriorityColor) {
        this.ipoPriorityColor = ipoPriorityColor;
    }

    public void setIpoPriorityDescription(String ipoPriorityDescription) {
        this.ipoPriorityDescription = ipoPriorityDescription;
    }

    public void setIpoPrioritySequenceNumber(short ipoPrioritySequenceNumber) {
        this.ipoPrioritySequenceNumber = ipoPrioritySequenceNumber;
    }

    public void setModification1Description(String modification1Description) {
        this.modification1Description = modification1Description;
    }

    public void setModification2Description(String modification2Description) {
        this.modification2Description = modification2Description;
    }

    public void setModification3Description(String modification3Description) {
        this.modification3Description = modification3Description;
    }

    public void setOrderingStockroomCode(String orderingStockroomCode) {
        this.orderingStockroomCode = orderingStockroomCode;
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

    public void setPickableQty(int pickableQty) {
        this.pickableQty = pickableQty;
    }

    public void setPickableQtyWithModifications(int pickableQtyWithModifications) {
        this.pickableQtyWithModifications = pickableQtyWithModifications;
    }

    public void setPohDeliveryPointCode(String pohDeliveryPointCode) {
        this.pohDeliveryPointCode = pohDeliveryPointCode;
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

    public void setPohShipToCustomerName(String pohShipToCustomerName) {
        this.pohShipToCustomerName = pohShipToCustomerName;
    }

    public void setPohShipToCustomerNumber(long pohShipToCustomerNumber) {
        this.pohShipToCustomerNumber = pohShipToCustomerNumber;
    }

    public void setPohShipToStockroomCode(String pohShipToStockroomCode) {
        this.pohShipToStockroomCode = pohShipToStockroomCode;
    }

    public void setPohShipToStockroomName(String pohShipToStockroomName) {
        this.pohShipToStockroomName = pohShipToStockroomName;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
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

    public void setPurchaseOrderID(long purchaseOrderID) {
        this.purchaseOrderID = purchaseOrderID;
    }

    public void setPurchaseOrderNumber(long purchaseOrderNumber) {
        this.purchaseOrderNumber = purchaseOrderNumber;
    }

    public void setQualityGradeCode(String qualityGradeCode) {
        this.qualityGradeCode = qualityGradeCode;
    }

    public void setQualityGradeDescription(String qualityGradeDescription) {
        this.qualityGradeDescription = qualityGradeDescription;
    }

    public void setQualityGradeID(long qualityGradeID) {
        this.qualityGradeID = qualityGradeID;
    }

    public int getQualityGradePriority() {
        return qualityGradePriority;
    }

    public void setQualityGradePriority(int qualityGradePriority) {
        this.qualityGradePriority = qualityGradePriority;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public void setReasonCodeDescription(String reasonCodeDescription) {
        this.reasonCodeDescription = reasonCodeDescription;
    }

    public void setRequestedQty(int requestedQty) {
        this.requestedQty = requestedQty;
    }

    public void setSdoPriorityCode(String sdoPriorityCode) {
        this.sdoPriorityCode = sdoPriorityCode;
    }

    public void setSdoPriorityColor(String sdoPriorityColor) {
        this.sdoPriorityColor = sdoPriorityColor;
    }

    public void setSdoPriorityDescription(String sdoPriorityDescription) {
        this.sdoPriorityDescription = sdoPriorityDescription;
    }

    public void setSdoPrioritySequenceNumber(short sdoPrioritySequenceNumber) {
        this.sdoPrioritySequenceNumber = sdoPrioritySequenceNumber;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public void setSizeGroupCode(String sizeGroupCode) {
        this.sizeGroupCode = sizeGroupCode;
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

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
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

    public void setWoEntryDate(Date woEntryDate) {
        this.woEntryDate = woEntryDate;
    }

    public void setWoExpectedCompleteDate(Date woExpectedCompleteDate) {
        this.woExpectedCompleteDate = woExpectedCompleteDate;
    }

    public void setWoInternalShippingDate(Date woInternalShippingDate) {
        this.woInternalShippingDate = woInternalShippingDate;
    }

    public void setWoNeededDate(Date woNeededDate) {
        this.woNeededDate = woNeededDate;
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

    public void setWolPrewash(boolean wolPrewash) {
        this.wolPrewash = wolPrewash;
    }

    public void setWorkOrderID(long workOrderID) {
        this.workOrderID = workOrderID;
    }

    public void setWorkOrderNumber(long workOrderNumber) {
        this.workOrderNumber = workOrderNumber;
    }
}
