/*
 * Links a wearer employment to display data: the wearer's name, search name and number, a
 * distribution point link and a sequence number. The wearer fields are stored on their own beside
 * the wearerEmployment reference, and nothing here keeps them in step with it.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPointLink;

public class WearerEmploymentLink extends PersistentObject {

    private String wearerName;
    private long wearerNumber;
    private String wearerSearchName;
    /**
     * The field is named distributionPoint but holds a DistributionPointLink.
     */
    private DistributionPointLink distributionPoint;
    /**
     * Long value with no uniqueness or ordering check here.
     */
    private long sequenceNumber;
    private WearerEmployment wearerEmployment;

    /**
     * Delegates with -1.
     */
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

    public void setWearerSearchName(String wearerSearchName) {
        this.wearerSearchName = wearerSearchName;
    }

    public DistributionPointLink getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPointLink distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }
}
