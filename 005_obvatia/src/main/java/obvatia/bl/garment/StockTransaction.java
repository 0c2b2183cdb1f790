package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.scan.TransactionType;

public class StockTransaction extends PersistentObject {

    private Boolean delayed;
    private StockRoomLocation fromStockRoomLocation;
    private String remark;
    private CustomerLink returnCustomerLink;
    private StockReservationPerGrade stockReservationPerGrade;
    private Date transactionDate;
    private TransactionType transactionType;

    public StockTransaction() {
        this(-1);
    }

    public StockTransaction(long id) {
        super(id);
    }

    public void setDelayed(Boolean delayed) {
        this.delayed = delayed;
    }

    public void setFromStockRoomLocation(StockRoomLocation fromStockRoomLocation) {
        this.fromStockRoomLocation = fromStockRoomLocation;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setReturnCustomerLink(CustomerLink returnCustomerLink) {
        this.returnCustomerLink = returnCustomerLink;
    }

    public StockReservationPerGrade getStockReservationPerGrade() {
        return stockReservationPerGrade;
    }

    public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
        this.stockReservationPerGrade = stockReservationPerGrade;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }
}
