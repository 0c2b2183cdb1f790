/*
 * Holds a route transaction type on top of the description-bearing persistent base: two
 * manual-approval flags, a description and a factory description. Both constructors end in
 * fillDefaultValues, so a new instance starts with both flags false and both strings empty, not
 * null.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

public class RouteTransactionType extends PersistentObjectDesc {
    private boolean allowManualApproval_YN;
    private boolean approveManually_YN;
    private String description;
    private String factoryDescription;

    public RouteTransactionType() {
        this(-1);
    }

    /**
     * The no-argument constructor passes -1 here; the base gets the id before the defaults below
     * are applied.
     */
    public RouteTransactionType(long id) {
        super(id);
        fillDefaultValues();
    }

    public boolean isAllowManualApproval_YN() {
        return allowManualApproval_YN;
    }

    public void setAllowManualApproval_YN(boolean allowManualApproval_YN) {
        this.allowManualApproval_YN = allowManualApproval_YN;
    }

    public boolean isApproveManually_YN() {
        return approveManually_YN;
    }

    public void setApproveManually_YN(boolean approveManually_YN) {
        this.approveManually_YN = approveManually_YN;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    /**
     * Calls the base version first so inherited fields are reset too, then clears the four fields
     * declared here.
     */
    public void fillDefaultValues() {
        super.fillDefaultValues();
        allowManualApproval_YN = false;
        approveManually_YN = false;
        description = "";
        factoryDescription = "";
    }
}
