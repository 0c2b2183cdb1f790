/*
 * Carries one consumption-point product record for JSON. It holds the consumption point, customer
 * product and plpd ids, the billing quantity and circulating inventory, a delivery frequency, two
 * future-change flags, a season id and a maximum circulating inventory. It also carries a list of
 * per-day delivery entries.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Because Jackson may read private fields, fields that have a setter but no getter, such as
 * billingQuantity and seasonID, still appear in the output.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ConsumpPointProdDTO implements Serializable {

    /**
     * Underscore names are kept as they stand, and with default naming the JSON keys match them.
     */
    private long consumptionPoint_id;
    private long customerProduct_id;
    private long plpd_id;
    private int billingQuantity;
    private int circulatingInventory;
    private int deliveryFrequency;
    /**
     * Both flags are plain booleans set by the caller; nothing here derives them from the
     * quantities.
     */
    private boolean futureCIChange;
    private boolean futureBQChange;
    private long seasonID;
    private int maxCircInventory;

    public void setConsumptionPoint_id(long consumptionPoint_id) {
        this.consumptionPoint_id = consumptionPoint_id;
    }

    public void setCustomerProduct_id(long customerProduct_id) {
        this.customerProduct_id = customerProduct_id;
    }

    public long getPlpd_id() {
        return plpd_id;
    }

    public void setPlpd_id(long plpd_id) {
        this.plpd_id = plpd_id;
    }

    public void setBillingQuantity(int billingQuantity) {
        this.billingQuantity = billingQuantity;
    }

    public int getCirculatingInventory() {
        return circulatingInventory;
    }

    public void setCirculatingInventory(int circulatingInventory) {
        this.circulatingInventory = circulatingInventory;
    }

    public int getDeliveryFrequency() {
        return deliveryFrequency;
    }

    public void setDeliveryFrequency(int deliveryFrequency) {
        this.deliveryFrequency = deliveryFrequency;
    }

    public void setFutureCIChange(boolean futureCIChange) {
        this.futureCIChange = futureCIChange;
    }

    public void setFutureBQChange(boolean futureBQChange) {
        this.futureBQChange = futureBQChange;
    }

    public void setSeasonID(long seasonID) {
        this.seasonID = seasonID;
    }

    public void setMaxCircInventory(int maxCircInventory) {
        this.maxCircInventory = maxCircInventory;
    }

    /**
     * Final and created empty, so the getter never returns null; callers add
     * ConsumpPointProdDelDTO entries to this same list, which can be changed but not replaced.
     */
    private final List<ConsumpPointProdDelDTO> consumpPointProdDelList = new ArrayList<>();

    public List<ConsumpPointProdDelDTO> getConsumpPointProdDelList() {
    	return consumpPointProdDelList;
    }

    public long getCustomerProduct_id() {
        return customerProduct_id;
    }
}
