package obvatia.bl.billing;

/** One line of the result of an e-mail run: what happened to one mail, and whether it failed. */
public class MailMessage {
    private final String message;
    private final boolean error;

    /**
     * error is true when the mail this message describes failed.
     */
    public MailMessage(String message, boolean error) {
        this.message = message;
        this.error = error;
    }
}
