package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortingStationLocation extends PersistentObject {

    private int position;
    private int row;

    public LTXSortingStationLocation() {
        this(-1);
    }

    public LTXSortingStationLocation(long id) {
        super(id);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }
}
