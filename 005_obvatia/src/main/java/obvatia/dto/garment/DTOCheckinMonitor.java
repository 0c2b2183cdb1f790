package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Timestamp;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class DTOCheckinMonitor implements Serializable {

    private QualityGrade grade;
    private Product product;
    private int quantityInCheckIn;
    private int quantityToIssue;
    private int quantityToPutAway;
    private SizeDefinition size;
    private long stockReservationPerGradeID;
    private long systemUserID;
    private Timestamp timestamp;
    private int typeOfMerchandise;

    public QualityGrade getGrade() {
        return grade;
    }

    public void setGrade(QualityGrade grade) {
        this.grade = grade;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQuantityInCheckIn() {
        return quantityInCheckIn;
    }

    public void setQuantityInCheckIn(int quantityInCheckIn) {
        this.quantityInCheckIn = quantityInCheckIn;
    }

    public int getQuantityToIssue() {
        return quantityToIssue;
    }

    public void setQuantityToIssue(int quantityToIssue) {
        this.quantityToIssue = quantityToIssue;
    }

    public int getQuantityToPutAway() {
        return quantityToPutAway;
    }

    public void setQuantityToPutAway(int quantityToPutAway) {
        this.quantityToPutAway = quantityToPutAway;
    }

    public SizeDefinition getSize() {
        return size;
    }

    public void setSize(SizeDefinition size) {
        this.size = size;
    }

    public long getStockReservationPerGradeID() {
        return stockReservationPerGradeID;
    }

    public void setStockReservationPerGradeID(long stockReservationPerGradeID) {
        this.stockReservationPerGradeID = stockReservationPerGradeID;
    }

    public long getSystemUserID() {
        return systemUserID;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public int getTypeOfMerchandise() {
        return typeOfMerchandise;
    }

    public void setTypeOfMerchandise(int typeOfMerchandise) {
        this.typeOfMerchandise = typeOfMerchandise;
    }
}
