package obvatia.proxy;

/**
 * The mobile (Android) applications that connect to the application server, with the code each
 * one sends in its device information.
 */
public enum MobileAppCode {
    /**
     * Each code equals its constant's name, but the two are stored separately.
     */
    LA("LA"),
    RA("RA"),
    GA("GA"),
    PA("PA"),
    BPA("BPA"),
    TLA("TLA"),
    ECA("ECA");

    private final String code;

    MobileAppCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
