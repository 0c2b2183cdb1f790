package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

public class Stay extends PersistentObjectDesc {

    private int stayNr;

    public Stay() {
        this(-1);
    }

    public Stay(long id) {
        super(id);
    }

    public int getStayNr() {
        return stayNr;
    }

    public void setStayNr(int stayNr) {
        this.stayNr = stayNr;
    }
}
