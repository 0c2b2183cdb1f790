/*
 * Holds five invoice header values: language code, customer id, debtor number, date and number,
 * each with a getter and a setter. Construction passes the id to PersistentObject and then fills
 * defaults.
 */
package obvatia.dto.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOInvoiceHeaderForPrint extends PersistentObject {
    private String custLanguageCode;
    private long customerId;
    private long debtorNumber;
    private Date invoiceDate;
    private long invoiceNumber;

    public DTOInvoiceHeaderForPrint() {
        this(-1);
    }

    public DTOInvoiceHeaderForPrint(long id) {
        super(id);
        fillDefaultValues();
    }

    public String getCustLanguageCode() {
        return custLanguageCode;
    }

    public void setCustLanguageCode(String custLanguageCode) {
        this.custLanguageCode = custLanguageCode;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public long getDebtorNumber() {
        return debtorNumber;
    }

    public void setDebtorNumber(long debtorNumber) {
        this.debtorNumber = debtorNumber;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    /**
     * Leaves invoiceDate null but sets the language code to an empty string, so the code reads as
     * non-null until a setter stores null.
     */
    public void fillDefaultValues() {
        custLanguageCode = "";
        customerId = 0;
        debtorNumber = 0;
        invoiceDate = null;
        invoiceNumber = 0;
    }
}
