/*
 * Gives pages and other controllers stateless helpers: navigation outcome strings, version and
 * version-warning flags from servlet context attributes, and the display locale. It also exposes
 * login, admin and plant flags from session attributes, checks of the current view, list copies of
 * the session's workstations and buffers, and whether BI content may be shown. Each call reads the
 * current FacesContext or HTTP session afresh. The only field is a static logger, so the single
 * application-scoped instance holds no per-user data.
 */
package obvatia.uhfmonitor.controller;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ProductionProcessBuffer;
import obvatia.dto.uhf.ReaderViewWorkstationGraphValueDTO;
import obvatia.uhfmonitor.util.UhfMonitorLogger;
import obvatia.uhfmonitor.util.Utils;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.faces.application.ProjectStage;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Named;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

@Named
@ApplicationScoped
public class UtilsController implements Serializable
{
    private static final UhfMonitorLogger logger = new UhfMonitorLogger(UtilsController.class );
        
    public boolean isDevelopmentMode()
    {
        return FacesContext.getCurrentInstance().isProjectStage(ProjectStage.Development);
    }
    
    /**
     * Returns page unchanged; the call only logs the session ID and target at warn level.
     */
    public static String navigate(String page)
    {
        HttpSession session = Utils.getHttpSession();
        logger.warn(session.getId() + " navigate to " + page);
        return page;
    }
    
    public static String navigateRedirect(String page)
    {
        HttpSession session = Utils.getHttpSession();
        setSessionPageAttribute(session, page);
        // Adding faces-redirect=true makes JSF answer with a redirect, so "/pages/readerview"
        // becomes "/pages/readerview?faces-redirect=true".
        String newPage = page + "?faces-redirect=true";
        logger.warn(session.getId() + " navigate to " + newPage);
        return newPage;
    }
    
    /**
     * Only the two dashboard pages are remembered under "dashboard", and any other page leaves the
     * previous value in place.
     */
    private static void setSessionPageAttribute(HttpSession session, String page)
    {
        if ("/pages/readerview".equals(page) || "/pages/bufferview".equals(page))
        {
            session.setAttribute("dashboard", page);
        }
    }

    public String getVersion()
    {
        String version = null;
        try
        {
            ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
            ServletContext servletContext = (ServletContext) context.getContext();
            version = (String)servletContext.getAttribute("versionFull");
        }
        catch (Exception e)
        {
            // Any failure, such as a missing FacesContext or a non-String attribute, is logged and
            // yields null.
            logger.error("", e);
        }
        return version; 
    }
    
    public boolean isVersionRed()
    {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        ServletContext servletContext = (ServletContext)context.getContext();
        String invalidVersionMsg = (String)servletContext.getAttribute("invalidVersionFound");
        // The version shows as red when it is missing or when the invalidVersionFound attribute is
        // set to anything.
        return ((getVersion() == null) || (invalidVersionMsg != null));
    }
    
    /**
     * Prefers the system user's language from the session, falling back to the browser's. It
     * returns the first JVM locale with that language whose message bundle really is in that
     * language, and otherwise the request locale. For a user language of "de", a German locale is
     * accepted only when getBundle finds a German bundle for it.
     */
    public Locale getRequestLocale()
    {
        Locale requestLocale = FacesContext.getCurrentInstance().getExternalContext().getRequestLocale();
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale l : locales)
        {
            String languageUsed = getSystemUserLanguage();
            if (languageUsed == null)
            {
                languageUsed = requestLocale.getLanguage();
            }

            if (l.getLanguage().equalsIgnoreCase(languageUsed))
            {
                try
                {
                    ResourceBundle bundle = ResourceBundle.getBundle(
                            FacesContext.getCurrentInstance().getApplication().getMessageBundle(), l);
                    // getBundle falls back to the default or base bundle when none exists for the
                    // locale, so comparing the bundle's own language rejects those fallbacks.
                    if (bundle != null && bundle.getLocale().getLanguage().equalsIgnoreCase(languageUsed))
                    {
                        return l;
                    }
                }
                catch (MissingResourceException e)
                {
                    // A locale whose bundle cannot be loaded is skipped and the search goes on.
                    continue;
                }
            }
        }
        return requestLocale;
    }

    /**
     * Returns null when no user is logged in or no language was stored at login, which makes the
     * caller use the request language.
     */
    private String getSystemUserLanguage()
    {
        if (isSystemUserLoggedIn())
        {
            HttpSession session = Utils.getHttpSession();
            Language systemUserLanguage = (Language)session.getAttribute("systemuserlanguage");
            if (systemUserLanguage != null)
            {
                return systemUserLanguage.getLocaleCountry();
            }
        }
        return null;
    }    
    
    public boolean isConsoleLinkAvailableForSystemUser()
    {
        return isSystemUserLoggedIn() && isSystemUserAdmin();
    }

    public boolean isPlantSelected()
    {
        return Utils.getSelectedPlant() != null;
    }

    public boolean hasUhfBuffer()
    {
        return Utils.hasUhfBuffer();
    }

    public boolean isMultiplePlants()
    {
        HttpSession session = Utils.getHttpSession();
        // Any non-null value counts; LoginController stores "Y" when it did not pick a plant
        // automatically.
        return session.getAttribute("multiplePlants") != null;
    }

    public boolean isSystemUserLoggedIn()
    {
        HttpSession session = Utils.getHttpSession();
        return session.getAttribute("systemuser") != null;
    }
    
    public boolean isReaderView()
    {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        HttpServletRequest request = (HttpServletRequest)context.getRequest();
        // This is a substring test, so the context path and any path suffix do not matter.
        return request.getRequestURI().contains("/pages/readerview");
    }
    
    public boolean hasProductionProcessBuffersPerPlant()
    {
        return Utils.hasProductionProcessBuffersPerPlant();
    }
    
    public boolean hasReaderViewWorkstations()
    {
        return Utils.hasReaderViewWorkstations();
    }

    public List<Map.Entry<Workstation, List<ReaderViewWorkstationGraphValueDTO>>> getReaderViewWorkstations()
    {
        return new ArrayList<>(Utils.getReaderViewWorkstations().entrySet());
    }

    public List<ProductionProcessBuffer> getProductionProcessBuffers()
    {
        return new ArrayList<>(Utils.getProductionProcessBuffersPerPlant().values());
    }
    
    public boolean isBufferDetailsOrBIView()
    {
        // View IDs include the .xhtml extension, unlike the outcomes built by navigateRedirect.
        return "/pages/biview.xhtml".equals(FacesContext.getCurrentInstance().getViewRoot().getViewId()) || "/pages/bufferdetailsview.xhtml".equals((FacesContext.getCurrentInstance().getViewRoot().getViewId()));
    }
    
    public static boolean isBufferDetailsView()
    {
        // It is static so BIController can call it while deciding whether to update its cookie.
        return FacesContext.getCurrentInstance().getViewRoot().getViewId().equals("/pages/bufferdetailsview.xhtml");
    }
    
    public boolean isSystemUserAdmin() 
    {
        HttpSession session = Utils.getHttpSession();        
        Boolean isSystemUserAdmin = (Boolean)session.getAttribute("systemuseradmin");
        // A missing attribute reads as null, which Boolean.TRUE.equals turns into false.
        return Boolean.TRUE.equals(isSystemUserAdmin);
    }
        
    public boolean showBIContent()
    {
        Plant plant = Utils.getSelectedPlant();
        boolean hasModuleBUSINESSINTELLIGENCE = false;
        try
        {
            // If no plant is selected, plant.getCode() throws here. The exception is logged like a
            // failed module read, leaving the flag false.
            hasModuleBUSINESSINTELLIGENCE = Utils.getProxy().hasModule(plant.getCode(), ABSModules.BUSINESSINTELLIGENCE);
        }
        catch (Exception e)
        {
            logger.error("Module " + ABSModules.BUSINESSINTELLIGENCE + " cannot be read", e);
        }
        // The && skips the UHFMONITORSHOWBICONTENT setting unless the module check succeeded.
        return hasModuleBUSINESSINTELLIGENCE && Utils.getProxy().getBooleanSettingValue(plant, "UHFMONITORSHOWBICONTENT");
    }
}
