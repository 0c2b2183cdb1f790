/*
 * Holds one group of a customer's credit card transactions charged together: their ids, the
 * group's charge and tax amounts, and a count of approved transactions. It only carries data, with
 * no logic.
 */
package obvatia.ws.freedompay.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of credit card transactions of one customer charged together, with the group's charge and total amounts.
 */
public class FreedomPayCCTransactionsInfo {
    /**
     * Starts empty and has no setter, so ids are added through the list that the getter returns.
     */
    private List<Long> creditCardTransactionIds = new ArrayList<>();
    private double amount;
    private double taxAmount;
    private int approvedTransactions;

    /**
     * Returns the held list itself, so anything the caller adds to it shows in this object.
     */
    public List<Long> getCreditCardTransactionIds() {
        return creditCardTransactionIds;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public int getApprovedTransactions() {
        return approvedTransactions;
    }

    public void setApprovedTransactions(int approvedTransactions) {
        this.approvedTransactions = approvedTransactions;
    }
}
