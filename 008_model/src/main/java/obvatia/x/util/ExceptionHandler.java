package obvatia.x.util;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.FacesContext;

/**
 * Reports an error of a web page: it is logged and shown to the user as an error message.
 */
public final class ExceptionHandler {

    private static final WebClientLogger logger = new WebClientLogger(ExceptionHandler.class);

    private ExceptionHandler() {
    }

    public static void handleException(Exception e) {
        // A null message falls back in the other overload.
        handleException(e.getMessage(), e);
    }

    /**
     * An empty message shows the exception's own message (or its class name when it has none).
     */
    public static void handleException(String message, Exception e) {
        String text = message;
        if (text == null || text.isEmpty()) {
            // E.g. a NullPointerException without a message shows "NullPointerException".
            text = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }
        logger.error(text, e);
        FacesContext context = FacesContext.getCurrentInstance();
        // Outside a faces request the error is only logged.
        if (context != null) {
            context.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, text, null));
        }
    }
}
