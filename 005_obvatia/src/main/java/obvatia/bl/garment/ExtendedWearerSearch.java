package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class ExtendedWearerSearch extends PersistentObject {

    private boolean changeAllowed;
    private long noOfWorkOrdersPerWearer;
    private long wearerID;

    public ExtendedWearerSearch() {
        this(-1);
    }

    public ExtendedWearerSearch(long id) {
        super(id);
    }

    public boolean isChangeAllowed() {
        return changeAllowed;
    }

    public void setChangeAllowed(boolean changeAllowed) {
        this.changeAllowed = changeAllowed;
    }

    public long getNoOfWorkOrdersPerWearer() {
        return noOfWorkOrdersPerWearer;
    }

    public void setNoOfWorkOrdersPerWearer(long noOfWorkOrdersPerWearer) {
        this.noOfWorkOrdersPerWearer = noOfWorkOrdersPerWearer;
    }

    public long getWearerID() {
        return wearerID;
    }

    public void setWearerID(long wearerID) {
        this.wearerID = wearerID;
    }
}
