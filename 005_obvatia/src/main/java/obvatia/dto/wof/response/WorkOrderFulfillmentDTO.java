package obvatia.dto.wof.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WorkOrderFulfillmentDTO implements Serializable {

    /**
     * An int code that this class stores without checking its value.
     */
    private int issueFrom;
    private String qualityGradeDescription;
    private int toDoQuantity;
    private long stockReservationPerGradeID;
    private int stockType;
    /**
     * An int here, while the modification DTO in this package holds its sequence number as a
     * short.
     */
    private int sequenceNumber;
    private long receiveInStockHistoryID;

    public void setIssueFrom(int issueFrom) {
        this.issueFrom = issueFrom;
    }

    public void setQualityGradeDescription(String qualityGradeDescription) {
        this.qualityGradeDescription = qualityGradeDescription;
    }

    public void setToDoQuantity(int toDoQuantity) {
        this.toDoQuantity = toDoQuantity;
    }

    public void setStockReservationPerGradeID(long stockReservationPerGradeID) {
        this.stockReservationPerGradeID = stockReservationPerGradeID;
    }

    public void setStockType(int stockType) {
        this.stockType = stockType;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setReceiveInStockHistoryID(long receiveInStockHistoryID) {
        this.receiveInStockHistoryID = receiveInStockHistoryID;
    }

    public int getToDoQuantity() {
        return toDoQuantity;
    }
}
