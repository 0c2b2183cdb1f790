/*
 * Holds one bulk-packing stop as a persistent record: customer, product, size and finishing links,
 * an active and a passive stock location, a plant department, a packing note line, a stop and the
 * owning route control, plus packing quantities and ordering numbers. Each getter and setter reads
 * or stores one field as given, with no checks or side effects. Both constructors go through the
 * id constructor, which calls fillDefaultValues after super(id), so every new instance starts from
 * the same defaults.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.ActiveStockLocation;

public class RouteControlBulkPackStop extends PersistentObject {
    private boolean active;
    /**
     * The active location is an ActiveStockLocation and the passive one a StockRoomLocation, so
     * they are separate types that are set independently, and either may stay null.
     */
    private ActiveStockLocation activeStockLocation;
    private int bundleSize;
    private String customProductCode;
    private String customProductDescription;
    private CustomerLink customerLink;
    private FinishingMethod finishingMethod;
    private PackingNoteLine packingNoteLine;
    private StockRoomLocation passiveStockLocation;
    private PlantDepartment plantDepartment;
    private ProductLink productLink;
    /**
     * quantityPacked and quantityToBePacked are independent ints, both starting at 0; no setter
     * ties one to the other or limits their range, so any relation between them has to be kept by
     * callers.
     */
    private int quantityPacked;
    private int quantityToBePacked;
    private RouteControl routeControl;
    /**
     * sequenceNumber and stopNumber are separate ints, both 0 by default; neither setter derives
     * or updates the other.
     */
    private int sequenceNumber;
    private SizeDefinitionLink sizeDefinitionLink;
    private Stop stop;
    private int stopNumber;
    /**
     * type is a plain int code defaulting to 0; this class gives it no meaning and accepts any
     * value.
     */
    private int type;

    /**
     * Delegates with id -1, so a no-arg instance runs the same super call and default filling as
     * one built with an explicit id.
     */
    public RouteControlBulkPackStop() {
        this(-1);
    }

    /**
     * Java requires super(id) first, so fillDefaultValues runs only after the superclass has
     * received the id unchanged.
     */
    public RouteControlBulkPackStop(long id) {
        super(id);
        fillDefaultValues();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ActiveStockLocation getActiveStockLocation() {
        return activeStockLocation;
    }

    public void setActiveStockLocation(ActiveStockLocation activeStockLocation) {
        this.activeStockLocation = activeStockLocation;
    }

    public int getBundleSize() {
        return bundleSize;
    }

    public void setBundleSize(int bundleSize) {
        this.bundleSize = bundleSize;
    }

    public String getCustomProductCode() {
        return customProductCode;
    }

    public void setCustomProductCode(String customProductCode) {
        this.customProductCode = customProductCode;
    }

    public String getCustomProductDescription() {
        return customProductDescription;
    }

    public void setCustomProductDescription(String customProductDescription) {
        this.customProductDescription = customProductDescription;
    }

    public CustomerLink getCustomerLink() {
        return customerLink;
    }

    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public PackingNoteLine getPackingNoteLine() {
        return packingNoteLine;
    }

    public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
        this.packingNoteLine = packingNoteLine;
    }

    public StockRoomLocation getPassiveStockLocation() {
        return passiveStockLocation;
    }

    public void setPassiveStockLocation(StockRoomLocation passiveStockLocation) {
        this.passiveStockLocation = passiveStockLocation;
    }

    public PlantDepartment getPlantDepartment() {
        return plantDepartment;
    }

    public void setPlantDepartment(PlantDepartment plantDepartment) {
        this.plantDepartment = plantDepartment;
    }

    public ProductLink getProductLink() {
        return productLink;
    }

    public void setProductLink(ProductLink productLink) {
        this.productLink = productLink;
    }

    public int getQuantityPacked() {
        return quantityPacked;
    }

    public void setQuantityPacked(int quantityPacked) {
        this.quantityPacked = quantityPacked;
    }

    public int getQuantityToBePacked() {
        return quantityToBePacked;
    }

    public void setQuantityToBePacked(int quantityToBePacked) {
        this.quantityToBePacked = quantityToBePacked;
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

    public SizeDefinitionLink getSizeDefinitionLink() {
        return sizeDefinitionLink;
    }

    public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
        this.sizeDefinitionLink = sizeDefinitionLink;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Resets every field this class declares, including the routeControl and stop links, but not
     * the id handed to super; calling it on a populated object therefore clears its content while
     * leaving that id in place.
     */
    public void fillDefaultValues() {
        active = false;
        activeStockLocation = null;
        bundleSize = 0;
        // The two strings default to "" rather than null, so their getters return non-null until a
        // setter stores null.
        customProductCode = "";
        customProductDescription = "";
        customerLink = null;
        finishingMethod = null;
        packingNoteLine = null;
        passiveStockLocation = null;
        plantDepartment = null;
        productLink = null;
        quantityPacked = 0;
        quantityToBePacked = 0;
        routeControl = null;
        sequenceNumber = 0;
        sizeDefinitionLink = null;
        stop = null;
        stopNumber = 0;
        type = 0;
    }
}
