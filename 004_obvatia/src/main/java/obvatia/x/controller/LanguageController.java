package obvatia.x.controller;

import jakarta.enterprise.context.SessionScoped;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.Locale;

/**
 * The language of the user's pages, set from the user's language at login.
 */
@Named
@SessionScoped
public class LanguageController implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The server default until setLanguage gets a non-blank code.
     */
    private Locale locale = Locale.getDefault();

    public Locale getLocale() {
        return locale;
    }

    /**
     * Sets the locale of the language code (e.g. "EN") for this and the following pages.
     */
    public void setLanguage(String languageCode) {
        // A null or blank code leaves the current locale as it is.
        if (languageCode == null || languageCode.isBlank()) {
            return;
        }
        // Lower-cased before building the tag: "EN" becomes the locale "en".
        locale = Locale.forLanguageTag(languageCode.trim().toLowerCase());
        FacesContext context = FacesContext.getCurrentInstance();
        // Outside a Faces request, or before the view exists, only the stored locale changes.
        if (context != null && context.getViewRoot() != null) {
            context.getViewRoot().setLocale(locale);
        }
    }

    public String getLanguage() {
        return locale.getLanguage();
    }
}
