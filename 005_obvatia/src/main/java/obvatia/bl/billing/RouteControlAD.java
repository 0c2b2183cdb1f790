/*
 * Holds a single review flag for a persistent record; both constructors end in fillDefaultValues,
 * so every new instance starts with review false.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class RouteControlAD extends PersistentObject {
    private boolean review;

    public RouteControlAD() {
        this(-1);
    }

    public RouteControlAD(long id) {
        super(id);
        fillDefaultValues();
    }

    public boolean isReview() {
        return review;
    }

    public void setReview(boolean review) {
        this.review = review;
    }

    public void fillDefaultValues() {
        review = false;
    }
}
