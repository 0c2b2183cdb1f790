package obvatia.bl.billing;

import java.io.Serializable;

public class DTOCardPaymentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private double maxSurchargeAmount;
    private double minPayAmount;
    private double openCredits;
    private double paymentDiscount;
    private double surchargePercentage;
    private double totalAmount;

    public DTOCardPaymentInfo() {
    }

    public void setMaxSurchargeAmount(double maxSurchargeAmount) {
        this.maxSurchargeAmount = maxSurchargeAmount;
    }

    public void setMinPayAmount(double minPayAmount) {
        this.minPayAmount = minPayAmount;
    }

    public void setOpenCredits(double openCredits) {
        this.openCredits = openCredits;
    }

    public void setPaymentDiscount(double paymentDiscount) {
        this.paymentDiscount = paymentDiscount;
    }

    public void setSurchargePercentage(double surchargePercentage) {
        this.surchargePercentage = surchargePercentage;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }
}
