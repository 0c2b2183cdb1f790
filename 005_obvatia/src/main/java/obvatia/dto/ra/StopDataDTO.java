package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;
import obvatia.bl.customer.CustomerRanking;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class StopDataDTO implements Serializable {

    private double payThisAmount;
    private double totalCashCollected;
    private Date lastPaymentDate;
    private String lastPaymentNumber;
    private double lastPaymentAmount;
    private CustomerRanking customerRanking;
    private boolean emergency;

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public void setTotalCashCollected(double totalCashCollected) {
        this.totalCashCollected = totalCashCollected;
    }

    public void setLastPaymentDate(Date lastPaymentDate) {
        this.lastPaymentDate = lastPaymentDate;
    }

    public void setLastPaymentNumber(String lastPaymentNumber) {
        this.lastPaymentNumber = lastPaymentNumber;
    }

    public void setLastPaymentAmount(double lastPaymentAmount) {
        this.lastPaymentAmount = lastPaymentAmount;
    }

    public void setCustomerRanking(CustomerRanking customerRanking) {
        this.customerRanking = customerRanking;
    }

    public void setEmergency(boolean emergency) {
        this.emergency = emergency;
    }
}
