package obvatia.bl.billing;

import obvatia.bl.delivery.BagTag;

import java.util.List;

public class SoilCount extends SoilHeader {
    private List<SoilCountLine> allSoilLines;
    private BagTag bagTag;
    private Stop stop;

    public SoilCount() {
        this(-1);
    }

    public SoilCount(long id) {
        super(id);
        fillDefaultValues();
    }

    public List<SoilCountLine> getAllSoilLines() {
        return allSoilLines;
    }

    public void setAllSoilLines(List<SoilCountLine> allSoilLines) {
        this.allSoilLines = allSoilLines;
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
}
