/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package obvatia.bl.billing;

public class ClientNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public ClientNotFoundException(String message) {
        super(message);
    }
}
