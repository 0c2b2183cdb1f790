/*
 * A serialisable pair of an activity description and its count, with no logic; the description is
 * null and the count zero until set.
 */
package obvatia.bl.billing;

import java.io.Serializable;

public class DTOActivityPerInvoice implements Serializable {
    /**
     * Declared so the stream version stays 1 instead of one computed from the class's shape.
     */
    private static final long serialVersionUID = 1L;

    private String activityDesc;
    private int numberOfActivities;

    public DTOActivityPerInvoice() {
    }

    public String getActivityDesc() {
        return activityDesc;
    }

    public void setActivityDesc(String activityDesc) {
        this.activityDesc = activityDesc;
    }

    public int getNumberOfActivities() {
        return numberOfActivities;
    }

    public void setNumberOfActivities(int numberOfActivities) {
        this.numberOfActivities = numberOfActivities;
    }
}
