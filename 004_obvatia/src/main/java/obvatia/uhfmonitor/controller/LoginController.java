/*
 * Keeps one user's login state for the session. actionLogin validates the entered name and
 * password and logs in through a new WebClientProxyAppServer built on the AppClient singleton. It
 * then stores the proxy and user details as session attributes and routes to the dashboard or to
 * plant selection. logoffAction logs out and invalidates the session, and actionSelectPlant
 * records a plant chosen on the selection page. getLastSeenNumberOfHours caches a per-plant graph
 * time window for the life of this session bean.
 */
package obvatia.uhfmonitor.controller;

import obvatia.bl.plant.Plant;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.proxy.WebClientProxyAppServer;
import obvatia.uhfmonitor.AppClient;
import obvatia.uhfmonitor.model.ServletInitParams;
import obvatia.uhfmonitor.servlet.MainServlet;
import obvatia.uhfmonitor.util.UhfMonitorLogger;
import obvatia.uhfmonitor.util.Utils;

import jakarta.enterprise.context.SessionScoped;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.omnifaces.util.Faces;

@Named
@SessionScoped
public class LoginController implements Serializable
{
    private transient UhfMonitorLogger logger = new UhfMonitorLogger(this.getClass());
    private String loginName;
    /**
     * This is bound from the login form and cleared once loginABSWeb returns without an exception.
     */
    private String password;
    /**
     * Maps plant ID to hours and is filled lazily by getLastSeenNumberOfHours. Only put is used,
     * so an entry keeps its first fetched value.
     */
    private ConcurrentHashMap<Long, Integer> uhfMonitorGraphTimeWindowMap = new ConcurrentHashMap<Long, Integer>();

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        logger = new UhfMonitorLogger(this.getClass());
    }
    
    public String getLoginName()
    {
        return loginName;
    }

    public void setLoginName(String loginName)
    {
        this.loginName = loginName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Returning null keeps the login page and its queued messages, while each successful path
     * returns a redirect outcome.
     */
    public String actionLogin()
    {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        HttpServletRequest request = (HttpServletRequest)context.getRequest();
        HttpSession session = request.getSession();
        // The name is checked first, so a form with both fields blank shows only the user name
        // message.
        if (loginName != null && !loginName.trim().isEmpty())
        {
            if (password != null && !password.trim().isEmpty())
            {
                try
                {
                    ServletInitParams servletInitParams = ServletInitParams.getInstance();
                    // This normalizes, for example, " abc " to "ABC". The normalized name is the
                    // one sent to the server and stored as systemuser.
                    loginName = loginName.trim().toUpperCase();
                    password = password.trim();
                    WebClientProxyAppServer proxy = new WebClientProxyAppServer(AppClient.getInstance(), true);
                    proxy.loginABSWeb(loginName, password, servletInitParams.getStationNumber(), 1234);
                    password = null;
                    session.setAttribute("KEY_PROXYAPPSERVER", proxy);
                    // The admin flag and language are looked up through Utils.getProxy() using the
                    // normalized name.
                    session.setAttribute("systemuseradmin", Utils.getProxy().getUhfMonitorMgr().isSysUserAdmin(loginName));
                    session.setAttribute("systemuserlanguage", Utils.getProxy().getUhfMonitorMgr().getSystemUserLanguage(loginName));
                    session.setAttribute("systemuser", loginName);
                }
                catch (InvalidSysUserException erse)
                {
                    this.logExceptionAndDispayErrorMessage(erse, "error.login.invalid" );
                    return null;
                }
                catch (Exception ex)
                {
                    this.logExceptionAndDispayErrorMessage(ex, "error.appserver.fatalerror" );
                    return null;
                }
                
                List<Plant> plants;
                try
                {
                    plants = Utils.getProxy(session).getUhfMonitorMgr().findAllPlantsForUhfMonitorDisplay();
                }
                catch (Exception e)
                {
                    // A failed plant load is reported, but login continues with an empty list,
                    // which leads to plant selection because its size is not 1.
                    Utils.handleException( "Exception on loading plants " , e, Faces.getContext(), FacesMessage.SEVERITY_FATAL);
                    plants = new ArrayList<Plant>();
                }
                // Exactly one plant is selected automatically. Zero or several set the
                // multiplePlants flag that UtilsController.isMultiplePlants reads.
                if ( plants.size() == 1 )
                {
                    session.setAttribute("selectedPlantObject", plants.get(0));
                    return MainServlet.navigateRedirect(Utils.getMainDashboard());
                }
                session.setAttribute("multiplePlants", "Y");
                return MainServlet.navigateRedirect("/plantselection");
            }
            else
            {
                displayErrorMessageLogin("error.login.password.required");
                return null;
            }
        }
        else
        {
            displayErrorMessageLogin("error.login.userName.required");
            return null;
        }
    }

    private void logExceptionAndDispayErrorMessage(Exception ex, String errorMessageKey)
    {
        // Unlike displayErrorMessageLogin, this logs the exception and forces fatal severity on
        // the message.
        logger.error("", ex);
        FacesMessage message = Utils.getMessageFromResourceFile(errorMessageKey);
        message.setSeverity(FacesMessage.SEVERITY_FATAL);
        FacesContext.getCurrentInstance().addMessage(null, message);
    } 
    
    private void displayErrorMessageLogin( String messageKey )
    {
        FacesMessage message = Utils.getMessageFromResourceFile( messageKey );
        FacesContext.getCurrentInstance().addMessage( null, message );                    
    }

    public String logoffAction()
    {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        HttpServletRequest request = (HttpServletRequest)context.getRequest();
        HttpSession session = request.getSession();
        FacesContext facesContext = FacesContext.getCurrentInstance(); 
        try
        {
            // A failed server logout is only logged, and the session is invalidated regardless.
            Utils.getProxy().logout();
            logger.debug("Log-out from ABSSolute Server");
        }
        catch (Exception e)
        {
            logger.error("cannot log-out from ABSSolute Server", e);
        }                    
        session.setAttribute("systemuser", null);
        session.invalidate();            
        FacesMessage message = Utils.getMessageFromResourceFile("error.login.loggoff");
        message.setSeverity(FacesMessage.SEVERITY_INFO);
        facesContext.addMessage("loggedoff", message);                
        // Keeping the message in the flash lets the logoff notice survive the redirect to /login.
        context.getFlash().setKeepMessages(true);
        return MainServlet.navigateRedirect("/login");
    }
    
    /**
     * The plants the user chooses from when the login found several.
     */
    public List<Plant> getPlants() throws Exception
    {
        // This queries the manager on every call; nothing is cached here.
        return Utils.getProxy().getUhfMonitorMgr().findAllPlantsForUhfMonitorDisplay();
    }

    public String actionSelectPlant(Plant plant)
    {
        Utils.getHttpSession().setAttribute("selectedPlantObject", plant);
        return MainServlet.navigateRedirect(Utils.getMainDashboard());
    }

    public int getLastSeenNumberOfHours(long plantID)
    {
        // On a miss the value is fetched through the session-less proxy and cached. If plant 7
        // returns 24, later calls give 24 without a remote call.
        Integer value = uhfMonitorGraphTimeWindowMap.get(plantID);
        if(value == null)
        {
            try
            {
                value = Utils.getWebClientProxyNoSession().getUhfMgrWihtoutSession().getNumberOfHoursForGraphDisplay(plantID);
                addLastSeenNumberOfHours(plantID, value);
            }
            catch (Exception ex)
            {
                // After a failure nothing is cached, so the next call retries, and this call
                // returns 0.
                Utils.handleException( "Error for getLastSeenNumberOfHours " , ex, Faces.getContext(), FacesMessage.SEVERITY_FATAL);
                value = null;
            }
        }      
        return value != null ? value : 0;
    }
    
    private void addLastSeenNumberOfHours(long plantID, int settingValue)
    {
        uhfMonitorGraphTimeWindowMap.put(plantID, settingValue);
    }    
}
