/*
 * Holds one line of a statement: its ARTransaction and ARTransactionType, an amount and a
 * percentage, a debit/credit marker, the delToCustomer link, the InvoiceLineType and the
 * InvoiceHeader it belongs to. It has no logic beyond its accessors, and both constructors end in
 * fillDefaultValues.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;

import java.sql.Date;

public class StatementLine extends PersistentObject {
    /**
     * arTransaction holds the ARTransaction object, while transaction holds only an
     * ARTransactionType; the accessors getARTransaction and getTransaction keep the two apart.
     */
    private ARTransaction arTransaction;
    private double amount;
    /**
     * A string rather than a boolean or enum; it defaults to empty text, and this class never
     * checks its value.
     */
    private String debitCredit;
    private CustomerLink delToCustomer;
    private InvoiceLineType invoiceLineType;
    /**
     * amount and percentage are both stored and both default to 0; nothing here picks one of them
     * or derives one from the other.
     */
    private double percentage;
    /**
     * Typed InvoiceHeader despite the field name, so the setter takes an InvoiceHeader instance.
     */
    private InvoiceHeader statementHeader;
    private ARTransactionType transaction;
    private Date transactionDate;
    private String transactionReference;

    public StatementLine() {
        this(-1);
    }

    public StatementLine(long id) {
        super(id);
        fillDefaultValues();
    }

    public ARTransaction getARTransaction() {
        return arTransaction;
    }

    public void setARTransaction(ARTransaction arTransaction) {
        this.arTransaction = arTransaction;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getDebitCredit() {
        return debitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    public CustomerLink getDelToCustomer() {
        return delToCustomer;
    }

    public void setDelToCustomer(CustomerLink delToCustomer) {
        this.delToCustomer = delToCustomer;
    }

    public InvoiceLineType getInvoiceLineType() {
        return invoiceLineType;
    }

    public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public InvoiceHeader getStatementHeader() {
        return statementHeader;
    }

    public void setStatementHeader(InvoiceHeader statementHeader) {
        this.statementHeader = statementHeader;
    }

    public ARTransactionType getTransaction() {
        return transaction;
    }

    public void setTransaction(ARTransactionType transaction) {
        this.transaction = transaction;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTransactionReference() {
        return transactionReference;
    }

    public void setTransactionReference(String transactionReference) {
        this.transactionReference = transactionReference;
    }

    /**
     * Resets only this class's fields and, unlike SpecialCharge, does not call
     * super.fillDefaultValues. Strings become empty text, references null and numbers 0.
     */
    public void fillDefaultValues() {
        arTransaction = null;
        amount = 0;
        debitCredit = "";
        delToCustomer = null;
        invoiceLineType = null;
        percentage = 0;
        statementHeader = null;
        transaction = null;
        transactionDate = null;
        transactionReference = "";
    }
}
