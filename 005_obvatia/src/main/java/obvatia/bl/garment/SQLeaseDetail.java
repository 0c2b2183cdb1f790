package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class SQLeaseDetail extends PersistentObject {

    private char dbFlag;
    private double residualValue;
    private SQLease SQLease;

    public SQLeaseDetail() {
        this(-1);
    }

    public SQLeaseDetail(long id) {
        super(id);
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public void setResidualValue(double residualValue) {
        this.residualValue = residualValue;
    }

    public void setSQLease(SQLease SQLease) {
        this.SQLease = SQLease;
    }
}
