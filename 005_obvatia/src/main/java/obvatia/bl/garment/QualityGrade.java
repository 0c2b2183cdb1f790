package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

public class QualityGrade extends PersistentObjectDesc {

    private String code;
    private boolean defectItem;
    private String description;
    private boolean newGarment;
    private int priority;
    private int stockValuationMethod;

    public QualityGrade() {
        this(-1);
    }

    public QualityGrade(long id) {
        super(id);
    }

    public QualityGrade(long id, boolean useFillDefault) {
        super(id);
        if (useFillDefault) {
            fillDefaultValues();
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isDefectItem() {
        return defectItem;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isNewGarment() {
        return newGarment;
    }

    public void setNewGarment(boolean newGarment) {
        this.newGarment = newGarment;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getStockValuationMethod() {
        return stockValuationMethod;
    }
}
