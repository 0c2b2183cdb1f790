/*
 * Product group record holding only a list of per-delivery-days factor rows. It extends
 * PersistentObject directly, so it has none of the Double factors.
 */
package obvatia.bl.billing.bm6;

import java.util.List;

import obvatia.bl.PersistentObject;

public class ProductGroupBM6 extends PersistentObject {
    private List<BasicPersistentObjectBM6DelDays> delDaysPerWeek;

    public ProductGroupBM6() {
        this(-1);
    }

    public ProductGroupBM6(long id) {
        super(id);
        fillDefaultValues();
    }

    public List<BasicPersistentObjectBM6DelDays> getDelDaysPerWeek() {
        return delDaysPerWeek;
    }

    public void setDelDaysPerWeek(List<BasicPersistentObjectBM6DelDays> delDaysPerWeek) {
        this.delDaysPerWeek = delDaysPerWeek;
    }

    /**
     * Empty, so the list stays at its Java default of null after construction.
     */
    public void fillDefaultValues() {
    }
}
