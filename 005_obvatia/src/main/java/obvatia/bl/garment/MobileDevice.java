package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import java.sql.Timestamp;

public class MobileDevice extends PersistentObject {

    private String IPAddress;
    private boolean loadOffCycleCustomers;
    private Plant plant;
    private boolean previewRoute;
    private double raDoubleVersion;
    private String code;
    private String description;
    private Timestamp lastLoadStartTimestamp;

    public MobileDevice() {
        this(-1);
    }

    public MobileDevice(long id) {
        super(id);
    }

    public String getIPAddress() {
        return IPAddress;
    }

    public void setIPAddress(String IPAddress) {
        this.IPAddress = IPAddress;
    }

    public boolean isLoadOffCycleCustomers() {
        return loadOffCycleCustomers;
    }

    public void setLoadOffCycleCustomers(boolean loadOffCycleCustomers) {
        this.loadOffCycleCustomers = loadOffCycleCustomers;
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }

    public boolean isPreviewRoute() {
        return previewRoute;
    }

    public void setPreviewRoute(boolean previewRoute) {
        this.previewRoute = previewRoute;
    }

    public double getRaDoubleVersion() {
        return raDoubleVersion;
    }

    public void setRaDoubleVersion(double raDoubleVersion) {
        this.raDoubleVersion = raDoubleVersion;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Timestamp getLastLoadStartTimestamp() {
        return lastLoadStartTimestamp;
    }

    public void setLastLoadStartTimestamp(Timestamp lastLoadStartTimestamp) {
        this.lastLoadStartTimestamp = lastLoadStartTimestamp;
    }
}
