package obvatia.proxy;

/**
 * Thrown when none of the configured application servers accepts a connection.
 */
public class AppServerNotFoundException extends Exception {

    /**
     * This is a checked exception, so every caller that connects must catch or declare it.
     */
    private static final long serialVersionUID = 1L;

    public AppServerNotFoundException(String message) {
        super(message);
    }
}
