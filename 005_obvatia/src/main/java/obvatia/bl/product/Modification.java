package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

import java.sql.Date;

public class Modification extends PersistentObjectDesc {

    private Date dateInactive;
    private boolean stockWithStandardSize;
    private String code;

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
}
