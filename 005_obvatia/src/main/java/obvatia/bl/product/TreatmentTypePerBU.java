/*
 * Links one TreatmentType to one BusinessUnit as its own persistent record, so each pairing has an
 * id of its own.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class TreatmentTypePerBU extends PersistentObject {
    private TreatmentType treatmentType;
    private BusinessUnit businessUnit;

    /**
     * Delegates with id -1; both references stay null until their setters run.
     */
    public TreatmentTypePerBU() {
        this(-1);
    }

    public TreatmentTypePerBU(long id) {
        super(id);
    }

    public TreatmentType getTreatmentType() {
        return treatmentType;
    }

    public void setTreatmentType(TreatmentType treatmentType) {
        this.treatmentType = treatmentType;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }
}
