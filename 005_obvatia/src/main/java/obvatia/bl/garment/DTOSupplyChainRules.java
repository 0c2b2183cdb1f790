/*
 * Carries the supply-chain choices for an item: a preferred external supplier id, a preferred
 * internal supplier id and an int grade category, each behind a plain getter and setter.
 */
package obvatia.bl.garment;

import java.io.Serializable;

public class DTOSupplyChainRules implements Serializable {

    /**
     * The two supplier ids are separate longs that read 0 until set, and nothing in the class
     * chooses between them.
     */
    private long preferredExternalSupplierID;
    private long preferredInternalSupplierID;
    private int gradeCategory;

    public long getPreferredExternalSupplierID() {
        return preferredExternalSupplierID;
    }

    public void setPreferredExternalSupplierID(long preferredExternalSupplierID) {
        this.preferredExternalSupplierID = preferredExternalSupplierID;
    }

    public long getPreferredInternalSupplierID() {
        return preferredInternalSupplierID;
    }

    public void setPreferredInternalSupplierID(long preferredInternalSupplierID) {
        this.preferredInternalSupplierID = preferredInternalSupplierID;
    }

    public int getGradeCategory() {
        return gradeCategory;
    }

    public void setGradeCategory(int gradeCategory) {
        this.gradeCategory = gradeCategory;
    }
}
