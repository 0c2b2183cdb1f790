/*
 * Carries six card payment figures as doubles: total, minimum payment, open credits, payment
 * discount, surcharge percentage and maximum surcharge amount. It computes nothing: each getter
 * returns what its setter last stored, and every figure reads zero until set.
 */
package obvatia.bl.billing;

import java.io.Serializable;

public class DTOCardPaymentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private double maxSurchargeAmount;
    /**
     * Accepts any double, negatives included, with no check against totalAmount.
     */
    private double minPayAmount;
    private double openCredits;
    private double paymentDiscount;
    /**
     * Nothing here relates the percentage to maxSurchargeAmount or totalAmount, so no surcharge or
     * cap is applied in this class.
     */
    private double surchargePercentage;
    private double totalAmount;

    public DTOCardPaymentInfo() {
    }

    public double getMaxSurchargeAmount() {
        return maxSurchargeAmount;
    }

    public void setMaxSurchargeAmount(double maxSurchargeAmount) {
        this.maxSurchargeAmount = maxSurchargeAmount;
    }

    public double getMinPayAmount() {
        return minPayAmount;
    }

    public void setMinPayAmount(double minPayAmount) {
        this.minPayAmount = minPayAmount;
    }

    public double getOpenCredits() {
        return openCredits;
    }

    public void setOpenCredits(double openCredits) {
        this.openCredits = openCredits;
    }

    public double getPaymentDiscount() {
        return paymentDiscount;
    }

    public void setPaymentDiscount(double paymentDiscount) {
        this.paymentDiscount = paymentDiscount;
    }

    public double getSurchargePercentage() {
        return surchargePercentage;
    }

    public void setSurchargePercentage(double surchargePercentage) {
        this.surchargePercentage = surchargePercentage;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }
}
