/*
 * Billing method 6 factors of a contract product, adding a list of per-delivery-days rows to the
 * base values.
 */
package obvatia.bl.billing.bm6;

import java.util.List;

public class ContractProductBM6 extends BasicPersistentObjectBM6 {
    private List<ContractProductBM6DelDays> delDaysPerWeek;

    public ContractProductBM6() {
        this(-1);
    }

    public ContractProductBM6(long id) {
        super(id);
        // Second run of the override, which the superclass constructor already called once; both
        // runs set the same values.
        fillDefaultValues();
    }

    public List<ContractProductBM6DelDays> getDelDaysPerWeek() {
        return delDaysPerWeek;
    }

    public void setDelDaysPerWeek(List<ContractProductBM6DelDays> delDaysPerWeek) {
        this.delDaysPerWeek = delDaysPerWeek;
    }

    public void fillDefaultValues() {
        super.fillDefaultValues();
        delDaysPerWeek = null;
    }
}
