package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class MobileDevice extends PersistentObject {

    private String IPAddress;
    private boolean loadOffCycleCustomers;
    private Plant plant;
    private boolean previewRoute;
    private double raDoubleVersion;

    public MobileDevice() {
        this(-1);
    }

    public MobileDevice(long id) {
        super(id);
    }

    public String getIPAddress() {
        return IPAddress;
    }

    public boolean isLoadOffCycleCustomers() {
        return loadOffCycleCustomers;
    }

    public Plant getPlant() {
        return plant;
    }

    public boolean isPreviewRoute() {
        return previewRoute;
    }

    public double getRaDoubleVersion() {
        return raDoubleVersion;
    }
}
