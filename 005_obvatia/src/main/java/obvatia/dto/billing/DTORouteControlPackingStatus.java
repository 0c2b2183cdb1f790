/*
 * Carries a packing status and five per-status counts of packing notes as a PersistentObject keyed
 * by id. Counters start at zero through fillDefaultValues and can only be replaced all together,
 * by updateCounters. hasCounters tests them, looking only at the statuses the caller selects.
 */
package obvatia.dto.billing;

import obvatia.bl.PersistentObject;

public class DTORouteControlPackingStatus extends PersistentObject {
    private int packingStatusAfterUpdate;
    private int countStatusNew;
    private int countStatusInProgress;
    private int countStatusPacked;
    private int countStatusProcessed;
    private int countStatusCancelled;

    public DTORouteControlPackingStatus() {
        // Delegates with id -1 so both constructors run the same initialisation.
        this(-1);
    }

    public DTORouteControlPackingStatus(long id) {
        super(id);
        // Runs after the superclass constructor, so the fields are zero before the object is
        // returned.
        fillDefaultValues();
    }

    public int getPackingStatusAfterUpdate() {
        return packingStatusAfterUpdate;
    }

    public void setPackingStatusAfterUpdate(int packingStatusAfterUpdate) {
        this.packingStatusAfterUpdate = packingStatusAfterUpdate;
    }

    public int getCountStatusNew() {
        return countStatusNew;
    }

    public int getCountStatusInProgress() {
        return countStatusInProgress;
    }

    public int getCountStatusPacked() {
        return countStatusPacked;
    }

    public int getCountStatusProcessed() {
        return countStatusProcessed;
    }

    public int getCountStatusCancelled() {
        return countStatusCancelled;
    }

    /**
     * Public, so callers can also reset an existing instance; it zeroes the status as well as all
     * five counters.
     */
    public void fillDefaultValues() {
        packingStatusAfterUpdate = 0;
        countStatusNew = 0;
        countStatusInProgress = 0;
        countStatusPacked = 0;
        countStatusProcessed = 0;
        countStatusCancelled = 0;
    }

    /**
     * Overwrites all five counters at once and leaves packingStatusAfterUpdate unchanged.
     */
    public void updateCounters(int countStatusNew, int countStatusInProgress, int countStatusPacked, int countStatusProcessed,
            int countStatusCancelled) {
        this.countStatusNew = countStatusNew;
        this.countStatusInProgress = countStatusInProgress;
        this.countStatusPacked = countStatusPacked;
        this.countStatusProcessed = countStatusProcessed;
        this.countStatusCancelled = countStatusCancelled;
    }

    /**
     * Whether any of the selected counters (new, in progress, packed, processed, cancelled packing
     * notes) is above zero.
     */
    public boolean hasCounters(boolean statusNew, boolean statusInProgress, boolean statusPacked, boolean statusProcessed,
            boolean statusCancelled) {
        // Example: with new=0 and packed=3, selecting only new returns false, while selecting new
        // and packed returns true. A negative count never counts as present.
        return (statusNew && countStatusNew > 0) || (statusInProgress && countStatusInProgress > 0)
                || (statusPacked && countStatusPacked > 0) || (statusProcessed && countStatusProcessed > 0)
                || (statusCancelled && countStatusCancelled > 0);
    }
}
