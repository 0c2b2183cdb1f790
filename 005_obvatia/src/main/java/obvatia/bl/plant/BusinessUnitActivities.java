package obvatia.bl.plant;

import java.io.Serializable;

public class BusinessUnitActivities implements Serializable {

    private BusinessUnit invoicedbyBussinesUnit;

    public BusinessUnit getInvoicedbyBussinesUnit() {
        return invoicedbyBussinesUnit;
    }
}
