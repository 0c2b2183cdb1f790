/*
 * Wraps an approval status for a service route transaction as a PersistentObject keyed by id. The
 * no-arg constructor passes -1, and both constructors reset the status to 0 through
 * fillDefaultValues.
 */
package obvatia.dto.billing;

import obvatia.bl.PersistentObject;

public class DTOServiceRouteTransaction extends PersistentObject {
    private int approvalStatus;

    public DTOServiceRouteTransaction() {
        this(-1);
    }

    public DTOServiceRouteTransaction(long id) {
        super(id);
        fillDefaultValues();
    }

    public int getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(int approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public void fillDefaultValues() {
        approvalStatus = 0;
    }
}
