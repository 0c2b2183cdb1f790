/*
 * Result row of an extended wearer inventory search. It wraps one WearerInventory and also holds
 * an ExtendedWearerSearch, a display Language and a detailed switch. fillFromWearerInventory
 * copies the inventory's id onto this row and sets three of the four fields in one call.
 * extendedWearerSearch is left for its own setter, and is untouched by the fill.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;

public class ExtendedWearerInventorySearch extends PersistentObject {

    private ExtendedWearerSearch extendedWearerSearch;
    private WearerInventory wearerInventory;
    private Language language;
    private boolean detailed;

    public ExtendedWearerInventorySearch() {
        this(-1);
    }

    public ExtendedWearerInventorySearch(long id) {
        super(id);
    }

    public ExtendedWearerSearch getExtendedWearerSearch() {
        return extendedWearerSearch;
    }

    public void setExtendedWearerSearch(ExtendedWearerSearch extendedWearerSearch) {
        this.extendedWearerSearch = extendedWearerSearch;
    }

    public WearerInventory getWearerInventory() {
        return wearerInventory;
    }

    public void setWearerInventory(WearerInventory wearerInventory) {
        this.wearerInventory = wearerInventory;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public boolean isDetailed() {
        return detailed;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

    /**
     * Takes the row from the wearer inventory: same ID, the inventory itself, the language the
     * descriptions are shown in and whether the row is a detailed one.
     */
    public void fillFromWearerInventory(WearerInventory wearerInventory, Language language, boolean detailed) {
        // The id is read first, so a null inventory throws NullPointerException before any field
        // changes.
        setID(wearerInventory.getID());
        // Kept by reference, so later changes to the inventory object show through this row.
        this.wearerInventory = wearerInventory;
        this.language = language;
        // A false argument overwrites an earlier true; the flag is not combined with its old
        // value.
        this.detailed = detailed;
    }
}
