/*
 * Links one Subcontractor to one TreatmentType as a separate persistent record with its own id.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class TreatmentsPerSubcontractor extends PersistentObject {
    /**
     * Object references rather than ids, so the linked Subcontractor and TreatmentType are reached
     * directly through the getters.
     */
    private Subcontractor subcontractor;
    private TreatmentType treatmentType;

    public TreatmentsPerSubcontractor() {
        this(-1);
    }

    public TreatmentsPerSubcontractor(long id) {
        super(id);
    }

    public Subcontractor getSubcontractor() {
        return subcontractor;
    }

    public void setSubcontractor(Subcontractor subcontractor) {
        this.subcontractor = subcontractor;
    }

    public TreatmentType getTreatmentType() {
        return treatmentType;
    }

    public void setTreatmentType(TreatmentType treatmentType) {
        this.treatmentType = treatmentType;
    }
}
