/*
 * Serializable grouping of an activity with two business units, one stored as the business unit
 * and one as the invoiced-by unit. It declares no constructor, so all three references start null.
 */
package obvatia.bl.plant;

import java.io.Serializable;
import obvatia.bl.product.Activity;

public class BusinessUnitActivities implements Serializable {

    private BusinessUnit invoicedbyBussinesUnit;
    private BusinessUnit businessUnit;
    private Activity activity;

    public BusinessUnit getInvoicedbyBussinesUnit() {
        return invoicedbyBussinesUnit;
    }

    public void setInvoicedbyBussinesUnit(BusinessUnit invoicedbyBussinesUnit) {
        this.invoicedbyBussinesUnit = invoicedbyBussinesUnit;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
