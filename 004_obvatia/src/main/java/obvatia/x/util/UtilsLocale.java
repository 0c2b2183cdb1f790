package obvatia.x.util;

import jakarta.faces.context.FacesContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Locale and date formats of the current user.
 */
public final class UtilsLocale {

    private UtilsLocale() {
    }

    /**
     * The locale of the current view, or the default locale outside a request.
     */
    public static Locale getLocale() {
        FacesContext context = FacesContext.getCurrentInstance();
        // Outside a faces request, or before the view root exists, the JVM's default locale is
        // used.
        if (context != null && context.getViewRoot() != null) {
            return context.getViewRoot().getLocale();
        }
        return Locale.getDefault();
    }

    /**
     * The short date format of the locale, with a four-digit year.
     */
    public static SimpleDateFormat getDateFormat(Locale locale) {
        // A new instance on every call; SimpleDateFormat is not thread-safe, so callers should not
        // share it.
        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale);
        // Any run of y becomes four, so "M/d/yy" turns into "M/d/yyyy", and "yyyy" stays as it is.
        format.applyPattern(format.toPattern().replaceAll("y+", "yyyy"));
        return format;
    }

    /**
     * The short date format of the locale followed by its short time format.
     */
    public static SimpleDateFormat getDateTimeFormat(Locale locale) {
        SimpleDateFormat time = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        // Separated by one space, and the date part keeps its four-digit year.
        return new SimpleDateFormat(getDateFormat(locale).toPattern() + " " + time.toPattern(), locale);
    }
}
