/*
 * Pairs one ARTransaction with one StatusQuoHeader as a persisted record; both references start
 * null and change only through the setters.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StatusQuoHeader;

public class SQCommission extends PersistentObject {
    private ARTransaction arTransaction;
    private StatusQuoHeader statusQuoHeader;

    public SQCommission() {
        this(-1);
    }

    public SQCommission(long id) {
        super(id);
        fillDefaultValues();
    }

    public ARTransaction getARTransaction() {
        return arTransaction;
    }

    public void setARTransaction(ARTransaction arTransaction) {
        this.arTransaction = arTransaction;
    }

    public StatusQuoHeader getStatusQuoHeader() {
        return statusQuoHeader;
    }

    public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
        this.statusQuoHeader = statusQuoHeader;
    }

    /**
     * Clears only the two references declared here; it does not call any base version.
     */
    public void fillDefaultValues() {
        arTransaction = null;
        statusQuoHeader = null;
    }
}
