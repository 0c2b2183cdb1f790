/*
 * A soil header that also ties the count to a BagTag and a Stop.
 */
package obvatia.bl.billing;

import obvatia.bl.delivery.BagTag;

public class SoilCount extends SoilHeader {
    private BagTag bagTag;
    private Stop stop;

    public SoilCount() {
        this(-1);
    }

    public SoilCount(long id) {
        super(id);
        fillDefaultValues();
    }

    public BagTag getBagTag() {
        return bagTag;
    }

    public void setBagTag(BagTag bagTag) {
        this.bagTag = bagTag;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    /**
     * Chains to SoilHeader first, because SoilHeader's own constructor never applies its defaults.
     */
    public void fillDefaultValues() {
        super.fillDefaultValues();
        bagTag = null;
        stop = null;
    }
}
