package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WearerEmploymentLink extends PersistentObject {

    private String wearerName;
    private long wearerNumber;
    private String wearerSearchName;

    public WearerEmploymentLink() {
        this(-1);
    }

    public WearerEmploymentLink(long id) {
        super(id);
    }

    public String getWearerName() {
        return wearerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public String getWearerSearchName() {
        return wearerSearchName;
    }
}
