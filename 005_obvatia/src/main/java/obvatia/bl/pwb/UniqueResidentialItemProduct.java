package obvatia.bl.pwb;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;

public class UniqueResidentialItemProduct extends PersistentObject {

    private ArrayList<UniqueResidentialItemFlag> allUniqueResidentialItemFlags;
    private Date assignDate;
    private BusinessUnit businessunit;
    private Client client;
    private ClientDeliveryNoteLineScan clientDeliveryNoteLineScan;
    private FinishingMethod finishingMethod;
    private Date lastChangeDate;
    private Timestamp lastInScanDate;
    private Timestamp lastOutScanDate;
    private Date lastRepairDate;
    private Date lastRewashDate;
    private Status lastStatus;
    private Stay lastStay;
    private Timestamp lastStayDate;
    private int numberOfRepairs;
    private int numberOfRewashes;
    private int numberOfWashes;
    private double price;
    private String primaryid;
    private Date printDate;
    private Product product;
    private String remark;
    private int sequenceNumber;
    private SizeDefinition sizeDefinition;
    private Color specificColor;
    private WashingProcess specificWashingProcess;
    private Status status;
    private Timestamp statusChangeDate;
    private Stay stay;

    public UniqueResidentialItemProduct() {
        this(-1);
    }

    public UniqueResidentialItemProduct(long id) {
        super(id);
    }

    public void setAllUniqueResidentialItemFlags(ArrayList<UniqueResidentialItemFlag> allUniqueResidentialItemFlags) {
        this.allUniqueResidentialItemFlags = allUniqueResidentialItemFlags;
    }

    public void setAssignDate(Date assignDate) {
        this.assignDate = assignDate;
    }

    public BusinessUnit getBusinessunit() {
        return businessunit;
    }

    public void setBusinessunit(BusinessUnit businessunit) {
        this.businessunit = businessunit;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public void setClientDeliveryNoteLineScan(ClientDeliveryNoteLineScan clientDeliveryNoteLineScan) {
        this.clientDeliveryNoteLineScan = clientDeliveryNoteLineScan;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public void setLastChangeDate(Date lastChangeDate) {
        this.lastChangeDate = lastChangeDate;
    }

    public void setLastInScanDate(Timestamp lastInScanDate) {
        this.lastInScanDate = lastInScanDate;
    }

    public void setLastOutScanDate(Timestamp lastOutScanDate) {
        this.lastOutScanDate = lastOutScanDate;
    }

    public void setLastRepairDate(Date lastRepairDate) {
        this.lastRepairDate = lastRepairDate;
    }

    public void setLastRewashDate(Date lastRewashDate) {
        this.lastRewashDate = lastRewashDate;
    }

    public void setLastStatus(Status lastStatus) {
        this.lastStatus = lastStatus;
    }

    public void setLastStay(Stay lastStay) {
        this.lastStay = lastStay;
    }

    public void setLastStayDate(Timestamp lastStayDate) {
        this.lastStayDate = lastStayDate;
    }

    public void setNumberOfRepairs(int numberOfRepairs) {
        this.numberOfRepairs = numberOfRepairs;
    }

    public void setNumberOfRewashes(int numberOfRewashes) {
        this.numberOfRewashes = numberOfRewashes;
    }

    public int getNumberOfWashes() {
        return numberOfWashes;
    }

    public void setNumberOfWashes(int numberOfWashes) {
        this.numberOfWashes = numberOfWashes;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getPrimaryid() {
        return primaryid;
    }

    public void setPrimaryid(String primaryid) {
        this.primaryid = primaryid;
    }

    public void setPrintDate(Date printDate) {
        this.printDate = printDate;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public void setSpecificColor(Color specificColor) {
        this.specificColor = specificColor;
    }

    public WashingProcess getSpecificWashingProcess() {
        return specificWashingProcess;
    }

    public void setSpecificWashingProcess(WashingProcess specificWashingProcess) {
        this.specificWashingProcess = specificWashingProcess;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setStatusChangeDate(Timestamp statusChangeDate) {
        this.statusChangeDate = statusChangeDate;
    }

    public Stay getStay() {
        return stay;
    }

    public void setStay(Stay stay) {
        this.stay = stay;
    }
}
