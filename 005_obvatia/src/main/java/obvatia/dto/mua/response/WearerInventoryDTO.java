/*
 * Summarizes one product in a wearer's inventory: product and size IDs and descriptions, an image,
 * changes per week and several item counts by state. Each count is an independent int stored as
 * given, and this class derives none of them from the others, so keeping them consistent is up to
 * the code that fills it. Jackson writes all fields through field access, including those without
 * getters.
 */
package obvatia.dto.mua.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WearerInventoryDTO implements Serializable {

    private long productID;
    /**
     * All the int counts default to 0, so in the JSON an unset count cannot be told apart from a
     * real zero.
     */
    private int activeGarmentsPerWearerInv;
    /**
     * itemsInLaundry, itemsOnOrder, changesPerWeek, productDescription and sizeDescription have no
     * getter. Other code cannot read them from an instance; they only reach the JSON.
     */
    private int itemsInLaundry;
    private long wearerInventoryID;
    private String productDescription;
    private long sizeID;
    private String sizeDescription;
    private int changesPerWeek;
    private int itemsOnOrder;
    private String productImage;
    /**
     * nrOfAvailableItems is set directly rather than computed from the other counts. For example,
     * 5 active garments with 2 in the laundry does not by itself make this 3.
     */
    private int nrOfAvailableItems;
    private int itemsWaitingForRepair;
    private int itemsRequestedForRepair;
    private int itemsWaitingForReplacement;

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public int getActiveGarmentsPerWearerInv() {
        return activeGarmentsPerWearerInv;
    }

    public void setActiveGarmentsPerWearerInv(int activeGarmentsPerWearerInv) {
        this.activeGarmentsPerWearerInv = activeGarmentsPerWearerInv;
    }

    public void setItemsInLaundry(int itemsInLaundry) {
        this.itemsInLaundry = itemsInLaundry;
    }

    public long getWearerInventoryID() {
        return wearerInventoryID;
    }

    public void setWearerInventoryID(long wearerInventoryID) {
        this.wearerInventoryID = wearerInventoryID;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public long getSizeID() {
        return sizeID;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public void setChangesPerWeek(int changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public void setItemsOnOrder(int itemsOnOrder) {
        this.itemsOnOrder = itemsOnOrder;
    }

    public String getProductImage() {
        return productImage;
    }

    public void setProductImage(String productImage) {
        this.productImage = productImage;
    }

    public int getNrOfAvailableItems() {
        return nrOfAvailableItems;
    }

    public void setNrOfAvailableItems(int nrOfAvailableItems) {
        this.nrOfAvailableItems = nrOfAvailableItems;
    }

    public int getItemsWaitingForRepair() {
        return itemsWaitingForRepair;
    }

    public void setItemsWaitingForRepair(int itemsWaitingForRepair) {
        this.itemsWaitingForRepair = itemsWaitingForRepair;
    }

    public int getItemsRequestedForRepair() {
        return itemsRequestedForRepair;
    }

    public void setItemsRequestedForRepair(int itemsRequestedForRepair) {
        this.itemsRequestedForRepair = itemsRequestedForRepair;
    }

    public int getItemsWaitingForReplacement() {
        return itemsWaitingForReplacement;
    }

    public void setItemsWaitingForReplacement(int itemsWaitingForReplacement) {
        this.itemsWaitingForReplacement = itemsWaitingForReplacement;
    }
}
