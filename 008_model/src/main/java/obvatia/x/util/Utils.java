package obvatia.x.util;

import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.WebClientProxyAppServer;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.servlet.http.HttpSession;

import java.text.MessageFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Helpers of the web clients: the user's proxy to the application server (kept in the HTTP
 * session), session attributes, messages from the resource bundles and logging out.
 */
public final class Utils {

    /** Session attribute holding the logged-in user's proxy. */
    public static final String KEY_PROXYAPPSERVER = "KEY_PROXYAPPSERVER";

    private static final WebClientLogger logger = new WebClientLogger(Utils.class);

    /** Numbers the web clients' logins, so each gets its own client number on the server. */
    private static final AtomicInteger uniqueClient = new AtomicInteger(1);

    private Utils() {
    }

    /**
     * The proxy of the logged-in user, or null before login.
     */
    public static WebClientProxyAppServer getProxy() {
        return (WebClientProxyAppServer) getHttpSessionAttr(KEY_PROXYAPPSERVER);
    }

    public static Object getHttpSessionAttr(String name) {
        FacesContext context = FacesContext.getCurrentInstance();
        if (context == null) {
            return null;
        }
        return context.getExternalContext().getSessionMap().get(name);
    }

    public static void setHttpSessionAttr(String name, Object value) {
        // Unlike the getter, this needs a faces context and throws without one.
        FacesContext.getCurrentInstance().getExternalContext().getSessionMap().put(name, value);
    }

    /**
     * The plant of the business unit chosen at login.
     */
    public static long getCurrentPlantId() {
        BusinessUnit bu = (BusinessUnit) getHttpSessionAttr("currentBusinessUnit");
        // -1 when no business unit was chosen or it has no plant.
        return bu != null && bu.getPlant() != null ? bu.getPlant().getID() : -1L;
    }

    /**
     * The next client number; the first call gives 1.
     */
    public static int getUniqueClientAndIncrementAfter() {
        return uniqueClient.getAndIncrement();
    }

    /**
     * Keeps the first element for each key, e.g. stream.filter(distinctByKey(Row::getCode)).
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // Each call has its own set, so use one predicate for one stream only. The concurrent set
        // allows parallel streams.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * Adds the key's text, filled with the arguments when there are any, for the component (null
     * for a general message).
     */
    private static void addMessage(FacesMessage.Severity severity, String bundle, String key, String componentId, Object... args) {
        String text = UtilResources.translate(bundle, key);
        // MessageFormat runs only when there are arguments, so quotes in texts without arguments
        // are kept as written.
        if (args != null && args.length > 0) {
            text = MessageFormat.format(text, args);
        }
        // A null component id makes a general message. Without a faces context this throws
        // NullPointerException.
        FacesContext.getCurrentInstance().addMessage(componentId, new FacesMessage(severity, text, null));
    }

    public static void addErrorMessage(String bundle, String key, String componentId, Object... args) {
        addMessage(FacesMessage.SEVERITY_ERROR, bundle, key, componentId, args);
    }

    public static void addWarningMessage(String bundle, String key, String componentId) {
        addMessage(FacesMessage.SEVERITY_WARN, bundle, key, componentId);
    }

    public static void addInfoMessage(String bundle, String key, String componentId) {
        addMessage(FacesMessage.SEVERITY_INFO, bundle, key, componentId);
    }

    public static void addGeneralErrorMessage(String bundle, String key) {
        addMessage(FacesMessage.SEVERITY_ERROR, bundle, key, null);
    }

    public static void addGeneralWarningMessage(String bundle, String key) {
        addMessage(FacesMessage.SEVERITY_WARN, bundle, key, null);
    }

    public static void addGeneralInfoMessage(String bundle, String key) {
        addMessage(FacesMessage.SEVERITY_INFO, bundle, key, null);
    }

    /**
     * An error message whose text is the key's text filled with the arguments.
     */
    public static void addFormattedErrorMessage(String bundle, String key, String componentId, Object... args) {
        addErrorMessage(bundle, key, componentId, args);
    }

    /**
     * Logs the user out of the application server and ends the HTTP session of the current
     * request. Without a current request there is no session to end.
     */
    public static void logOutInvalidateSessionAndDestroyCachedObjects() {
        FacesContext context = FacesContext.getCurrentInstance();
        if (context == null) {
            return;
        }
        ExternalContext externalContext = context.getExternalContext();
        // false: no session is created just to end it.
        Object session = externalContext.getSession(false);
        if (session instanceof HttpSession) {
            logoutFromAbsServerAndEndConversation((HttpSession) session);
        }
        externalContext.invalidateSession();
    }

    /**
     * Logs the session's user out of the application server and drops the proxy from the session;
     * the session's beans end with the session.
     */
    public static void logoutFromAbsServerAndEndConversation(HttpSession session) {
        Object proxy = session.getAttribute(KEY_PROXYAPPSERVER);
        // The proxy is removed before the logout, so it is gone from the session even when the
        // logout fails.
        session.removeAttribute(KEY_PROXYAPPSERVER);
        if (proxy instanceof WebClientProxyAppServer) {
            try {
                ((WebClientProxyAppServer) proxy).logout();
            } catch (Exception e) {
                // The failure is only logged, so the caller still invalidates the session.
                logger.error("Logout from the application server failed", e);
            }
        }
    }
}
