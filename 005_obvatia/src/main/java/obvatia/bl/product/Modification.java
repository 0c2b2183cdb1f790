/*
 * A described modification record with an inactive date, a code, a web-visibility switch, a
 * standard-size stock switch and three related records held as raw long ids.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

import java.sql.Date;

public class Modification extends PersistentObjectDesc {

    /**
     * A java.sql.Date that is null until set; nothing here compares it with the current date, so
     * setting it does not by itself change any other field.
     */
    private Date dateInactive;
    private boolean stockWithStandardSize;
    private String code;
    /**
     * These three ids are plain longs that default to 0, with no check that the referenced group,
     * repair type or flag exists.
     */
    private long modificationGroupID;
    private long repairTypeID;
    private long flagID;
    private boolean showOnWeb;

    public Modification() {
        this(-1);
    }

    public Modification(long id) {
        super(id);
    }

    public Date getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }

    public boolean isStockWithStandardSize() {
        return stockWithStandardSize;
    }

    public void setStockWithStandardSize(boolean stockWithStandardSize) {
        this.stockWithStandardSize = stockWithStandardSize;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getModificationGroupID() {
        return modificationGroupID;
    }

    public void setModificationGroupID(long modificationGroupID) {
        this.modificationGroupID = modificationGroupID;
    }

    public long getRepairTypeID() {
        return repairTypeID;
    }

    public void setRepairTypeID(long repairTypeID) {
        this.repairTypeID = repairTypeID;
    }

    public long getFlagID() {
        return flagID;
    }

    public void setFlagID(long flagID) {
        this.flagID = flagID;
    }

    public boolean isShowOnWeb() {
        return showOnWeb;
    }

    public void setShowOnWeb(boolean showOnWeb) {
        this.showOnWeb = showOnWeb;
    }
}
