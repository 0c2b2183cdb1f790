/*
 * Describes one storage place inside a stockroom as a mutable record: its codes (area, row,
 * location, unique id), capacity and fill figures, standard-location and overflow flags, picking
 * order, and the StockRoom it belongs to. Every member is a plain getter or setter, so no figure
 * is derived from another; empty, noOfItemsStocked, howManyItemsWouldFit and emptyVolumeAvailable
 * are each stored as given and may disagree unless the caller keeps them in step. The location
 * reaches its stockroom through the stockRoom field, while StockRoom holds no list of its
 * locations, so the link is navigable from this side only.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.util.List;

public class StockRoomLocation extends PersistentObject {

    /**
     * Null until set; the setter keeps the caller's list, so adding to it elsewhere also changes
     * this location's product list.
     */
    private List<StandardLocationPerProduct> allProducts;
    private String areaCode;
    private String cycleCountGroup;
    /**
     * Null until set, so a new location has no date of a last inventory check.
     */
    private Date dateLastInvCheck;
    /**
     * Stored flag, not computed: setting noOfItemsStocked to 0 leaves this false, and setting it
     * to 5 leaves an earlier true value in place.
     */
    private boolean empty;
    /**
     * A long, while volume below is an int; a volume of 100 and an emptyVolumeAvailable of 40 can
     * be stored together, but nothing here subtracts or checks them against each other.
     */
    private long emptyVolumeAvailable;
    /**
     * Held as a byte, so a value passed to the setter must fit in -128 to 127; the class does not
     * interpret it.
     */
    private byte exportToStorageSystem;
    private long howManyItemsWouldFit;
    private String locationCode;
    private LocationType locationType;
    private boolean makeEmpty;
    private long noOfItemsStocked;
    private boolean overflowLocation;
    /**
     * pickingSequence and priority are separate ints that default to 0; nothing in this class
     * orders locations by them.
     */
    private int pickingSequence;
    private int priority;
    private String productCodeToDisplay;
    private String rowCode;
    private boolean standardCheckinLocation;
    private boolean standardEmblemLocation;
    private boolean standardLocation;
    private boolean standardPrewashLocation;
    private boolean standardWMSOverflowLocation;
    /**
     * Back-reference to the owning stockroom; null for a location built by either constructor
     * until setStockRoom is called.
     */
    private StockRoom stockRoom;
    private String uniqueID;
    private int volume;

    /**
     * Delegates with -1 as the id, so both constructors reach PersistentObject the same way and
     * leave every other field at its Java default of null, 0 or false.
     */
    public StockRoomLocation() {
        this(-1);
    }

    public StockRoomLocation(long id) {
        super(id);
    }

    /**
     * Returns the held list itself, so callers see and make changes in place.
     */
    public List<StandardLocationPerProduct> getAllProducts() {
        return allProducts;
    }

    public void setAllProducts(List<StandardLocationPerProduct> allProducts) {
        this.allProducts = allProducts;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getCycleCountGroup() {
        return cycleCountGroup;
    }

    public void setCycleCountGroup(String cycleCountGroup) {
        this.cycleCountGroup = cycleCountGroup;
    }

    public Date getDateLastInvCheck() {
        return dateLastInvCheck;
    }

    public void setDateLastInvCheck(Date dateLastInvCheck) {
        this.dateLastInvCheck = dateLastInvCheck;
    }

    /**
     * Reads only the stored flag; see the field for why it can differ from the stock count.
     */
    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public long getEmptyVolumeAvailable() {
        return emptyVolumeAvailable;
    }

    public void setEmptyVolumeAvailable(long emptyVolumeAvailable) {
        this.emptyVolumeAvailable = emptyVolumeAvailable;
    }

    public byte getExportToStorageSystem() {
        return exportToStorageSystem;
    }

    public void setExportToStorageSystem(byte exportToStorageSystem) {
        this.exportToStorageSystem = exportToStorageSystem;
    }

    public long getHowManyItemsWouldFit() {
        return howManyItemsWouldFit;
    }

    public void setHowManyItemsWouldFit(long howManyItemsWouldFit) {
        this.howManyItemsWouldFit = howManyItemsWouldFit;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public LocationType getLocationType() {
        return locationType;
    }

    public void setLocationType(LocationType locationType) {
        this.locationType = locationType;
    }

    public boolean isMakeEmpty() {
        return makeEmpty;
    }

    public void setMakeEmpty(boolean makeEmpty) {
        this.makeEmpty = makeEmpty;
    }

    public long getNoOfItemsStocked() {
        return noOfItemsStocked;
    }

    public void setNoOfItemsStocked(long noOfItemsStocked) {
        this.noOfItemsStocked = noOfItemsStocked;
    }

    public boolean isOverflowLocation() {
        return overflowLocation;
    }

    public void setOverflowLocation(boolean overflowLocation) {
        this.overflowLocation = overflowLocation;
    }

    public int getPickingSequence() {
        return pickingSequence;
    }

    public void setPickingSequence(int pickingSequence) {
        this.pickingSequence = pickingSequence;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getProductCodeToDisplay() {
        return productCodeToDisplay;
    }

    public void setProductCodeToDisplay(String productCodeToDisplay) {
        this.productCodeToDisplay = productCodeToDisplay;
    }

    public String getRowCode() {
        return rowCode;
    }

    public void setRowCode(String rowCode) {
        this.rowCode = rowCode;
    }

    public boolean isStandardCheckinLocation() {
        return standardCheckinLocation;
    }

    public void setStandardCheckinLocation(boolean standardCheckinLocation) {
        this.standardCheckinLocation = standardCheckinLocation;
    }

    public boolean isStandardEmblemLocation() {
        return standardEmblemLocation;
    }

    public void setStandardEmblemLocation(boolean standardEmblemLocation) {
        this.standardEmblemLocation = standardEmblemLocation;
    }

    public boolean isStandardLocation() {
        return standardLocation;
    }

    public void setStandardLocation(boolean standardLocation) {
        this.standardLocation = standardLocation;
    }

    public boolean isStandardPrewashLocation() {
        return standardPrewashLocation;
    }

    public void setStandardPrewashLocation(boolean standardPrewashLocation) {
        this.standardPrewashLocation = standardPrewashLocation;
    }

    public boolean isStandardWMSOverflowLocation() {
        return standardWMSOverflowLocation;
    }

    public void setStandardWMSOverflowLocation(boolean standardWMSOverflowLocation) {
        this.standardWMSOverflowLocation = standardWMSOverflowLocation;
    }

    public StockRoom getStockRoom() {
        return stockRoom;
    }

    public void setStockRoom(StockRoom stockRoom) {
        this.stockRoom = stockRoom;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
