/*
 * Pairs a CityCounty with a States record in one Serializable holder; both fields start null, and
 * the class has no logic besides its getters and setters.
 */
package obvatia.bl.billing;

import java.io.Serializable;

public class TaxAuthoritiesDTO implements Serializable {
    /**
     * Fixed version number, checked when an instance is deserialized.
     */
    private static final long serialVersionUID = 1L;

    private CityCounty county;
    private States state;

    public TaxAuthoritiesDTO() {
    }

    public CityCounty getCounty() {
        return county;
    }

    public void setCounty(CityCounty county) {
        this.county = county;
    }

    public States getState() {
        return state;
    }

    public void setState(States state) {
        this.state = state;
    }
}
