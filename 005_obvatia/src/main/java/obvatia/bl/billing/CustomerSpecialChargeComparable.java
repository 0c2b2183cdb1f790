package obvatia.bl.billing;

import java.io.Serializable;
import java.sql.Date;

public class CustomerSpecialChargeComparable implements Serializable {
    private static final long serialVersionUID = 1L;

    private String code;
    private boolean fixedAmount;
    private boolean hasMaxim;
    private boolean hasMinim;
    private double maximumAmount;
    private double minimumAmount;
    private double newAmount;
    private double newPercentage;
    private double oldAmount;
    private double oldPercentage;
    private Date startDate;

    public CustomerSpecialChargeComparable() {
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setFixedAmount(boolean fixedAmount) {
        this.fixedAmount = fixedAmount;
    }

    public void setHasMaxim(boolean hasMaxim) {
        this.hasMaxim = hasMaxim;
    }

    public void setHasMinim(boolean hasMinim) {
        this.hasMinim = hasMinim;
    }

    public void setMaximumAmount(double maximumAmount) {
        this.maximumAmount = maximumAmount;
    }

    public void setMinimumAmount(double minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    public void setNewAmount(double newAmount) {
        this.newAmount = newAmount;
    }

    public void setNewPercentage(double newPercentage) {
        this.newPercentage = newPercentage;
    }

    public void setOldAmount(double oldAmount) {
        this.oldAmount = oldAmount;
    }

    public void setOldPercentage(double oldPercentage) {
        this.oldPercentage = oldPercentage;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
