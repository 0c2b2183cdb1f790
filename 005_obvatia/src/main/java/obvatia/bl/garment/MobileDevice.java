/*
 * Describes a mobile device as a PersistentObject bean. It holds the device's code, description
 * and IP address, the Plant it belongs to, a packing assistant Workstation, two version fields,
 * the time its last load started, and flags for route assistance, route preview, off-cycle
 * customers and a required initial load. Accessors only store and return values.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;
import java.sql.Timestamp;
import obvatia.bl.applicationaccess.Workstation;

public class MobileDevice extends PersistentObject {

    /**
     * Kept as a String in whatever form setIPAddress receives, with no check on address format.
     */
    private String IPAddress;
    /**
     * All five flags start false from either constructor and change only through their setters.
     */
    private boolean loadOffCycleCustomers;
    private Plant plant;
    private boolean previewRoute;
    /**
     * Two version fields are kept, raDoubleVersion as a double and routeAssistantVersion as a
     * String; nothing here converts one into the other or keeps them equal.
     */
    private double raDoubleVersion;
    private String code;
    private String description;
    /**
     * Stays null until set, and as a java.sql.Timestamp it holds time down to nanoseconds.
     */
    private Timestamp lastLoadStartTimestamp;
    private Workstation packingAssistantWorkstation;
    private String routeAssistantVersion;
    private boolean routeAssistant;
    private boolean initialLoadRequired;

    /**
     * Chains to this(-1), so -1 is the id passed to PersistentObject(long).
     */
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

    public Workstation getPackingAssistantWorkstation() {
        return packingAssistantWorkstation;
    }

    public void setPackingAssistantWorkstation(Workstation packingAssistantWorkstation) {
        this.packingAssistantWorkstation = packingAssistantWorkstation;
    }

    public String getRouteAssistantVersion() {
        return routeAssistantVersion;
    }

    public void setRouteAssistantVersion(String routeAssistantVersion) {
        this.routeAssistantVersion = routeAssistantVersion;
    }

    public boolean isRouteAssistant() {
        return routeAssistant;
    }

    public void setRouteAssistant(boolean routeAssistant) {
        this.routeAssistant = routeAssistant;
    }

    public boolean isInitialLoadRequired() {
        return initialLoadRequired;
    }

    public void setInitialLoadRequired(boolean initialLoadRequired) {
        this.initialLoadRequired = initialLoadRequired;
    }
}
