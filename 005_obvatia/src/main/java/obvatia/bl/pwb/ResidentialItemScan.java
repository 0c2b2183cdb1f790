package obvatia.bl.pwb;

import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.Product;

public class ResidentialItemScan extends PersistentObject {

    private ArrayList allFlags;
    private Batch batch;
    private long batchNumber;
    private Client client;
    private ClientDeliveryNoteLine clientDeliveryNoteLine;
    private long clientDeliveryNoteNumber;
    private DepartmentRoom departmentRoom;
    private long employeeNumber;
    private Product product;
    private Route route;
    private String scanStation;
    private Timestamp scanTimestamp;
    private Stay stay;
    private UniqueResidentialItem uniqueResidentialItem;

    public ResidentialItemScan() {
        this(-1);
    }

    public ResidentialItemScan(long id) {
        super(id);
    }

    public void setAllFlags(ArrayList allFlags) {
        this.allFlags = allFlags;
    }

    public void setBatch(Batch batch) {
        this.batch = batch;
    }

    public void setBatchNumber(long batchNumber) {
        this.batchNumber = batchNumber;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public void setClientDeliveryNoteLine(ClientDeliveryNoteLine clientDeliveryNoteLine) {
        this.clientDeliveryNoteLine = clientDeliveryNoteLine;
    }

    public void setClientDeliveryNoteNumber(long clientDeliveryNoteNumber) {
        this.clientDeliveryNoteNumber = clientDeliveryNoteNumber;
    }

    public DepartmentRoom getDepartmentRoom() {
        return departmentRoom;
    }

    public void setEmployeeNumber(long employeeNumber) {
        this.employeeNumber = employeeNumber;
    }

    public Product getProduct() {
        return product;
    }

    public void setRoute(Route route) {
        this.route = route;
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

    public void setUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) {
        this.uniqueResidentialItem = uniqueResidentialItem;
    }
}
