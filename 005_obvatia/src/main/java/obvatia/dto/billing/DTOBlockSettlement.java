package obvatia.dto.billing;

import java.io.Serializable;

public class DTOBlockSettlement implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean hasFirstAidTransactionsNotApproved;
    private boolean hasInvoiceAdjustmentsNotApproved;
    private boolean hasOpenTransactionsForContract;
    private boolean hasRoutesAlreadySettled;

    public DTOBlockSettlement() {
    }

    public void setHasFirstAidTransactionsNotApproved(boolean hasFirstAidTransactionsNotApproved) {
        this.hasFirstAidTransactionsNotApproved = hasFirstAidTransactionsNotApproved;
    }

    public void setHasInvoiceAdjustmentsNotApproved(boolean hasInvoiceAdjustmentsNotApproved) {
        this.hasInvoiceAdjustmentsNotApproved = hasInvoiceAdjustmentsNotApproved;
    }

    public void setHasOpenTransactionsForContract(boolean hasOpenTransactionsForContract) {
        this.hasOpenTransactionsForContract = hasOpenTransactionsForContract;
    }

    public void setHasRoutesAlreadySettled(boolean hasRoutesAlreadySettled) {
        this.hasRoutesAlreadySettled = hasRoutesAlreadySettled;
    }
}
