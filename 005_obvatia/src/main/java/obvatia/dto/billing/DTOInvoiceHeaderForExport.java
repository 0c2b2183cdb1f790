/*
 * Holds the header of one invoice, with its customer and debtor contacts and the billing-info
 * flags, as flat private fields that each have a getter and a setter. Both constructors pass the
 * id to PersistentObject and then run fillDefaultValues. A new object therefore starts with every
 * String empty, every number 0, every boolean false and invoiceDate null. No setter checks or
 * converts its input, and no field is derived from another, so each getter returns exactly what
 * was last set.
 */
package obvatia.dto.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOInvoiceHeaderForExport extends PersistentObject {
    /**
     * Five email fields are kept apart: contact person, customer, customer contact person, debtor
     * and debtor contact person. Nothing here chooses among them or falls back from one to
     * another, so an empty one stays empty.
     */
    private String contactPersonEmail;
    private boolean custBillingInfoAttachInvoiceCopies;
    /**
     * An int code whose values are not defined here; it is 0 after fillDefaultValues, and the
     * setter accepts any int.
     */
    private int custBillingInfoEmailDirectInvoiceTo;
    private boolean custBillingInfoMergePDF;
    private String customerContactPersonEmail;
    private String customerEmail;
    private long customerId;
    private long customerNumber;
    private String debtorContactPersonEmail;
    private String debtorEmail;
    private long debtorId;
    private String debtorName;
    private long debtorNumber;
    /**
     * Also an int code; it defaults to 0 and no range is checked.
     */
    private int documentType;
    private long ihClientNumber;
    /**
     * The only field that fillDefaultValues leaves null, so readers must handle a null date,
     * unlike the String fields, which start as empty strings.
     */
    private Date invoiceDate;
    private long invoiceNumber;
    private String invoicePdfTemplate;
    /**
     * Defaults to 0, like customerId and debtorId, so a 0 here reads the same as a header never
     * given a parent id.
     */
    private long parentInvoiceHeaderID;

    public DTOInvoiceHeaderForExport() {
        // Delegates with id -1, so the no-argument form goes through the same default-filling path
        // as the id constructor.
        this(-1);
    }

    public DTOInvoiceHeaderForExport(long id) {
        super(id);
        // Without this call every String field would start null rather than empty.
        fillDefaultValues();
    }

    public String getContactPersonEmail() {
        return contactPersonEmail;
    }

    public void setContactPersonEmail(String contactPersonEmail) {
        this.contactPersonEmail = contactPersonEmail;
    }

    public boolean isCustBillingInfoAttachInvoiceCopies() {
        return custBillingInfoAttachInvoiceCopies;
    }

    public void setCustBillingInfoAttachInvoiceCopies(boolean custBillingInfoAttachInvoiceCopies) {
        this.custBillingInfoAttachInvoiceCopies = custBillingInfoAttachInvoiceCopies;
    }

    public int getCustBillingInfoEmailDirectInvoiceTo() {
        return custBillingInfoEmailDirectInvoiceTo;
    }

    public void setCustBillingInfoEmailDirectInvoiceTo(int custBillingInfoEmailDirectInvoiceTo) {
        this.custBillingInfoEmailDirectInvoiceTo = custBillingInfoEmailDirectInvoiceTo;
    }

    public boolean isCustBillingInfoMergePDF() {
        return custBillingInfoMergePDF;
    }

    public void setCustBillingInfoMergePDF(boolean custBillingInfoMergePDF) {
        this.custBillingInfoMergePDF = custBillingInfoMergePDF;
    }

    public String getCustomerContactPersonEmail() {
        return customerContactPersonEmail;
    }

    public void setCustomerContactPersonEmail(String customerContactPersonEmail) {
        this.customerContactPersonEmail = customerContactPersonEmail;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public String getDebtorContactPersonEmail() {
        return debtorContactPersonEmail;
    }

    public void setDebtorContactPersonEmail(String debtorContactPersonEmail) {
        this.debtorContactPersonEmail = debtorContactPersonEmail;
    }

    public String getDebtorEmail() {
        return debtorEmail;
    }

    public void setDebtorEmail(String debtorEmail) {
        this.debtorEmail = debtorEmail;
    }

    public long getDebtorId() {
        return debtorId;
    }

    public void setDebtorId(long debtorId) {
        this.debtorId = debtorId;
    }

    public String getDebtorName() {
        return debtorName;
    }

    public void setDebtorName(String debtorName) {
        this.debtorName = debtorName;
    }

    public long getDebtorNumber() {
        return debtorNumber;
    }

    public void setDebtorNumber(long debtorNumber) {
        this.debtorNumber = debtorNumber;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public long getIhClientNumber() {
        return ihClientNumber;
    }

    public void setIhClientNumber(long ihClientNumber) {
        this.ihClientNumber = ihClientNumber;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * Stores the given reference as is, null included; getInvoiceDate returns that same object, so
     * later setTime calls on it change the value read back.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getInvoicePdfTemplate() {
        return invoicePdfTemplate;
    }

    public void setInvoicePdfTemplate(String invoicePdfTemplate) {
        this.invoicePdfTemplate = invoicePdfTemplate;
    }

    public long getParentInvoiceHeaderID() {
        return parentInvoiceHeaderID;
    }

    public void setParentInvoiceHeaderID(long parentInvoiceHeaderID) {
        this.parentInvoiceHeaderID = parentInvoiceHeaderID;
    }

    /**
     * Public, so it can also reset an object already in use: it overwrites every field listed here
     * and makes no call into PersistentObject.
     */
    public void fillDefaultValues() {
        contactPersonEmail = "";
        custBillingInfoAttachInvoiceCopies = false;
        custBillingInfoEmailDirectInvoiceTo = 0;
        custBillingInfoMergePDF = false;
        customerContactPersonEmail = "";
        customerEmail = "";
        customerId = 0;
        customerNumber = 0;
        debtorContactPersonEmail = "";
        debtorEmail = "";
        debtorId = 0;
        debtorName = "";
        debtorNumber = 0;
        documentType = 0;
        ihClientNumber = 0;
        invoiceDate = null;
        invoiceNumber = 0;
        invoicePdfTemplate = "";
        parentInvoiceHeaderID = 0;
    }
}
