/*
 * Carries the shipped, accepted and rejected quantities of one transfer line with its
 * QualityGrade. The three counts are independent, so accepted plus rejected is not forced to equal
 * shipped; shipped 10, accepted 7 and rejected 1 is stored as is. No field points to a
 * StockTransferHeader; that link appears in StockTransferUniqueItem.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StockTransferLine extends PersistentObject {

    private long qtyAccepted;
    private long qtyRejected;
    private long qtyShipped;
    private QualityGrade qualityGrade;

    public StockTransferLine() {
        this(-1);
    }

    public StockTransferLine(long id) {
        super(id);
    }

    public long getQtyAccepted() {
        return qtyAccepted;
    }

    public void setQtyAccepted(long qtyAccepted) {
        this.qtyAccepted = qtyAccepted;
    }

    public long getQtyRejected() {
        return qtyRejected;
    }

    public void setQtyRejected(long qtyRejected) {
        this.qtyRejected = qtyRejected;
    }

    public long getQtyShipped() {
        return qtyShipped;
    }

    public void setQtyShipped(long qtyShipped) {
        this.qtyShipped = qtyShipped;
    }

    public QualityGrade getQualityGrade() {
        return qualityGrade;
    }

    public void setQualityGrade(QualityGrade qualityGrade) {
        this.qualityGrade = qualityGrade;
    }
}
