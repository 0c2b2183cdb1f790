/*
 * Carries four yes-or-no answers about unapproved transactions and adjustments, open contract
 * transactions and already settled routes for a settlement check. Nothing here combines them, so
 * deciding what they block is up to the code that reads them.
 */
package obvatia.dto.billing;

import java.io.Serializable;

public class DTOBlockSettlement implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The getters use the get prefix for these booleans, so anything binding by property name sees
     * properties such as hasFirstAidTransactionsNotApproved.
     */
    private boolean hasFirstAidTransactionsNotApproved;
    private boolean hasInvoiceAdjustmentsNotApproved;
    private boolean hasOpenTransactionsForContract;
    private boolean hasRoutesAlreadySettled;

    /**
     * All four flags start false and are set one by one through the setters.
     */
    public DTOBlockSettlement() {
    }

    public boolean getHasFirstAidTransactionsNotApproved() {
        return hasFirstAidTransactionsNotApproved;
    }

    public void setHasFirstAidTransactionsNotApproved(boolean hasFirstAidTransactionsNotApproved) {
        this.hasFirstAidTransactionsNotApproved = hasFirstAidTransactionsNotApproved;
    }

    public boolean getHasInvoiceAdjustmentsNotApproved() {
        return hasInvoiceAdjustmentsNotApproved;
    }

    public void setHasInvoiceAdjustmentsNotApproved(boolean hasInvoiceAdjustmentsNotApproved) {
        this.hasInvoiceAdjustmentsNotApproved = hasInvoiceAdjustmentsNotApproved;
    }

    public boolean getHasOpenTransactionsForContract() {
        return hasOpenTransactionsForContract;
    }

    public void setHasOpenTransactionsForContract(boolean hasOpenTransactionsForContract) {
        this.hasOpenTransactionsForContract = hasOpenTransactionsForContract;
    }

    public boolean getHasRoutesAlreadySettled() {
        return hasRoutesAlreadySettled;
    }

    public void setHasRoutesAlreadySettled(boolean hasRoutesAlreadySettled) {
        this.hasRoutesAlreadySettled = hasRoutesAlreadySettled;
    }
}
