package obvatia.x.util;

import obvatia.util.ABSResourceBundle;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.FacesContext;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Texts of the web clients' resource bundles in the locale of the current view.
 */
public final class UtilResources {

    private UtilResources() {
    }

    private static Locale currentLocale() {
        FacesContext context = FacesContext.getCurrentInstance();
        if (context != null && context.getViewRoot() != null) {
            return context.getViewRoot().getLocale();
        }
        // Outside a faces request the JVM's default locale is used.
        return Locale.getDefault();
    }

    public static String translate(String bundleName, String key) {
        return ABSResourceBundle.getBundle(bundleName, currentLocale()).getString(key);
    }

    /**
     * The text of the key filled with the parameters (none when null).
     */
    public static String getMessageResourceString(String bundleName, String key, Object[] params, Locale locale) {
        String text = ABSResourceBundle.getBundle(bundleName, locale).getString(key);
        // Without parameters the text is returned as written, so apostrophes stay. With
        // parameters, MessageFormat treats a single quote as quoting, and it must be doubled.
        if (params == null || params.length == 0) {
            return text;
        }
        // The locale formats the numbers and dates in the parameters.
        return new MessageFormat(text, locale).format(params);
    }

    /**
     * An info message whose summary is the text of the key filled with the parameters.
     */
    public static FacesMessage getMessageFromResourceFile(String bundleName, String key, Object... params) {
        // Called without parameters, params is an empty array and the raw text is used.
        String text = getMessageResourceString(bundleName, key, params, currentLocale());
        return new FacesMessage(FacesMessage.SEVERITY_INFO, text, null);
    }
}
