package obvatia.proxy;

/**
 * The Angular web applications that log in to the application server.
 */
public enum AngularAppCode {
    /** Repair registration. */
    RERE
}
