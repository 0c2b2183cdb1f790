/*
 * Records a quantity adjustment over a start-to-end date range with a reason code, and implements
 * IPOChild. The fields are accessed directly through getters and setters. The id constructor calls
 * fillDefaultValues, which clears the dates and reason code, zeroes the quantity and sets dbFlag
 * to 'I'.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;

import java.sql.Date;

public class InvoiceLineAdjust extends PersistentObject implements IPOChild {
    /**
     * endDate and startDate are independent java.sql.Date values; no check keeps start before end,
     * and both may be null.
     */
    private Date endDate;
    private double quantity;
    private ReasonCode reasonCode;
    private Date startDate;
    private char dbFlag;

    public InvoiceLineAdjust() {
        this(-1);
    }

    public InvoiceLineAdjust(long id) {
        super(id);
        fillDefaultValues();
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public void fillDefaultValues() {
        endDate = null;
        quantity = 0;
        reasonCode = null;
        startDate = null;
        // dbFlag is the only field here given a non-zero default, and setDbFlag accepts any char
        // without checking.
        dbFlag = 'I';
    }
}
