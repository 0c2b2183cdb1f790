/*
 * Holds the per-stop money and flag values that a StopDTO carries in its stopData field: payment
 * amounts and the last payment, aging buckets and open credit, and switches such as emergency,
 * signature and soil scan. All fields are set through setters and none has a getter, so values
 * leave the object only through Jackson's field access or Java serialization.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;
import obvatia.bl.customer.CustomerRanking;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class StopDataDTO implements Serializable {

    private double payThisAmount;
    private double totalCashCollected;
    /**
     * The last payment date is a long, not a Date, and is stored without conversion.
     */
    private long lastPaymentDate;
    private String lastPaymentNumber;
    private double lastPaymentAmount;
    private String customerRanking;
    private boolean emergency;
    private boolean signatureRequired;
    private boolean onSiteSoilScanAllowed;
    private int paymentMethod;
    /**
     * The aging amounts are five separate buckets; no total is kept here, and none is checked
     * against openCredit.
     */
    private double agingCurent;
    private double aging30;
    private double aging60;
    private double aging90;
    private double aging120;
    private double openCredit;
    private boolean lockerManagement;
    private int stopType;
    /**
     * The only boxed flag: the other booleans stay false when unset, but this one stays null until
     * set and is then written to JSON as null under Jackson's defaults, so readers must handle
     * three states.
     */
    private Boolean deliveryNote;
    private boolean satisfactionSurvey;

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public void setTotalCashCollected(double totalCashCollected) {
        this.totalCashCollected = totalCashCollected;
    }

    public void setLastPaymentDate(long lastPaymentDate) {
        this.lastPaymentDate = lastPaymentDate;
    }

    public void setLastPaymentNumber(String lastPaymentNumber) {
        this.lastPaymentNumber = lastPaymentNumber;
    }

    public void setLastPaymentAmount(double lastPaymentAmount) {
        this.lastPaymentAmount = lastPaymentAmount;
    }

    public void setCustomerRanking(String customerRanking) {
        this.customerRanking = customerRanking;
    }

    public void setEmergency(boolean emergency) {
        this.emergency = emergency;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    public void setOnSiteSoilScanAllowed(boolean onSiteSoilScanAllowed) {
        this.onSiteSoilScanAllowed = onSiteSoilScanAllowed;
    }

    public void setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setAgingCurent(double agingCurent) {
        this.agingCurent = agingCurent;
    }

    public void setAging30(double aging30) {
        this.aging30 = aging30;
    }

    public void setAging60(double aging60) {
        this.aging60 = aging60;
    }

    public void setAging90(double aging90) {
        this.aging90 = aging90;
    }

    public void setAging120(double aging120) {
        this.aging120 = aging120;
    }

    public void setOpenCredit(double openCredit) {
        this.openCredit = openCredit;
    }

    public void setLockerManagement(boolean lockerManagement) {
        this.lockerManagement = lockerManagement;
    }

    public void setStopType(int stopType) {
        this.stopType = stopType;
    }


    public void setSatisfactionSurvey(boolean satisfactionSurvey) {
        this.satisfactionSurvey = satisfactionSurvey;
    }

    /**
     * Accepts null, which puts the flag back into its unset state.
     */
    public void setdeliveryNote(Boolean deliveryNote) {
        this.deliveryNote = deliveryNote;
    }
}
