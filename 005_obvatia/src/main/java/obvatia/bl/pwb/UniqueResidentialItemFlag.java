package obvatia.bl.pwb;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class UniqueResidentialItemFlag extends PersistentObject {

    private String code;
    private char dbFlag;
    private String description;
    private String freeText;
    private Date startDate;
    private long uniqueResidentialItemID;

    public UniqueResidentialItemFlag() {
        this(-1);
    }

    public UniqueResidentialItemFlag(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public String getDescription() {
        return description;
    }

    public void setFreeText(String freeText) {
        this.freeText = freeText;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setUniqueResidentialItemID(long uniqueResidentialItemID) {
        this.uniqueResidentialItemID = uniqueResidentialItemID;
    }
}
