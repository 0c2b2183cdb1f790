/*
 * Pairs an int appendix type with a UserDefinedReport as a persistent entity. Both constructors
 * pass the id on, then reset the type to 0 and the report to null.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserDefinedReport;

public class InvoiceAppendixDefinition extends PersistentObject {
    /**
     * An int type code like the one InvoiceAppendix holds; this class has no reference to
     * InvoiceAppendix.
     */
    private int invoiceAppendixType;
    private UserDefinedReport userDefinedReport;

    public InvoiceAppendixDefinition() {
        this(-1);
    }

    public InvoiceAppendixDefinition(long id) {
        super(id);
        fillDefaultValues();
    }

    public int getInvoiceAppendixType() {
        return invoiceAppendixType;
    }

    public void setInvoiceAppendixType(int invoiceAppendixType) {
        this.invoiceAppendixType = invoiceAppendixType;
    }

    public UserDefinedReport getUserDefinedReport() {
        return userDefinedReport;
    }

    public void setUserDefinedReport(UserDefinedReport userDefinedReport) {
        this.userDefinedReport = userDefinedReport;
    }

    /**
     * This method is public, so calling it later drops the report reference and zeroes the type.
     */
    public void fillDefaultValues() {
        invoiceAppendixType = 0;
        userDefinedReport = null;
    }
}
