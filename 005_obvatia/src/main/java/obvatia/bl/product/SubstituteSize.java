/*
 * Holds, for one size and quality grade, two quantities: one for unique items and one for
 * non-unique items.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;

public class SubstituteSize extends PersistentObject {

    /**
     * Both counts are primitive longs, so they read 0 rather than null until set, and the setters
     * accept negatives.
     */
    private long qtyNonUnique;
    private long qtyUnique;
    private QualityGrade qualityGrade;
    private SizeDefinition size;

    /**
     * Delegates with id -1; qualityGrade and size stay null until set.
     */
    public SubstituteSize() {
        this(-1);
    }

    public SubstituteSize(long id) {
        super(id);
    }

    public long getQtyNonUnique() {
        return qtyNonUnique;
    }

    public void setQtyNonUnique(long qtyNonUnique) {
        this.qtyNonUnique = qtyNonUnique;
    }

    public long getQtyUnique() {
        return qtyUnique;
    }

    public void setQtyUnique(long qtyUnique) {
        this.qtyUnique = qtyUnique;
    }

    public QualityGrade getQualityGrade() {
        return qualityGrade;
    }

    public void setQualityGrade(QualityGrade qualityGrade) {
        this.qualityGrade = qualityGrade;
    }

    public SizeDefinition getSize() {
        return size;
    }

    public void setSize(SizeDefinition size) {
        this.size = size;
    }
}
