/*
 * Builds, once per view, the address of an embedded analytics dashboard filtered to one production
 * process buffer, and publishes it as the flash attribute biUrl. postConstruct first records the
 * BI view in the last-used-view cookie, then loads the buffer ID from the session, and only then
 * builds the URL, because the URL embeds that ID. The server, credentials and dashboard path are
 * plant-specific settings read through the proxy from Utils. getBIIFrameStyle sizes the frame from
 * servlet init parameters.
 */
package obvatia.uhfmonitor.controller;

import obvatia.bl.plant.Plant;
import obvatia.proxy.WebClientProxyAppServer;
import obvatia.uhfmonitor.model.ServletInitParams;
import obvatia.uhfmonitor.util.UhfMonitorLogger;
import obvatia.uhfmonitor.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.omnifaces.util.Faces;

@Named
@ViewScoped
public class BIController implements Serializable 
{
    private static final String ANALYTICS_DLL = "/analytics/saw.dll";
    private transient UhfMonitorLogger logger = new UhfMonitorLogger(this.getClass());
    private long productionProcessBufferID;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        logger = new UhfMonitorLogger(this.getClass());
    }
    
    @PostConstruct
    public void postConstruct()
    {
        saveLastUsedViewInCookie();
        // This must run before createBiUrlPath below; otherwise P3 would carry the field's default
        // of 0.
        productionProcessBufferID = (long) Utils.getAndSetSessionAttribute("productionProcessBufferID");
        Faces.setFlashAttribute("biUrl", createBiUrlPath());
    }
    
    /**
     * On the buffer details view the cookie is left alone, because the && skips the helper
     * entirely. Elsewhere a new cookie is added only when the helper found none to update.
     */
    private static void saveLastUsedViewInCookie()
    {
        if (!UtilsController.isBufferDetailsView() && !cookieExistsAndChangeValueToBIView())
        {
            ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
            HttpServletResponse response = (HttpServletResponse) context.getResponse();
            Cookie c = new Cookie("lastViewUsed_BufferDetails_Or_BI", "/pages/biview");
            response.addCookie(c);
        }
    }
    
    private static boolean cookieExistsAndChangeValueToBIView()
    {
        ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        HttpServletRequest request = (HttpServletRequest) context.getRequest();
        Cookie[] cookies = request.getCookies();
        // getCookies returns null, not an empty array, when the request carries no cookies.
        if (cookies == null)
        {
            return false;
        }
        for (Cookie c : cookies)
        {
            if ("lastViewUsed_BufferDetails_Or_BI".equals(c.getName()))
            {
                // Only the first matching cookie is rewritten, and it is re-added to the response
                // because changing the request's copy alone would not reach the browser.
                c.setValue("/pages/biview");
                ((HttpServletResponse)context.getResponse()).addCookie(c);
                return true;
            }
        }            
        return false;
    }

    public String createBiUrlPath()
    {
        WebClientProxyAppServer proxy = Utils.getProxy();
        Plant plant = Utils.getSelectedPlant();
        boolean biViaSecureHttp = proxy.getBooleanSettingValue(plant, "BIVIASECUREHTTP");
        String serverName = proxy.getStringSettingValue(plant, "BISERVERNAME");
        int serverPort = proxy.getIntegerSettingValue(plant, "BISERVERPORT");
        String biUserName = proxy.getStringSettingValue(plant, "BIUSERNAME");
        String biPassword = proxy.getStringSettingValue(plant, "BIPASSWORD");
        String biUhfMonitorPath = proxy.getStringSettingValue(plant, "BIUHFMONITORDASHBOARDPATH");
        String path = ANALYTICS_DLL;
        // Parameters are concatenated raw. The multi-argument URI constructor below quotes
        // characters that are illegal in a query, such as the spaces and double quotes in P2.
        String query = "dashboard&NQUser=" + biUserName +
                "&NQPassword=" + biPassword + 
                "&PortalPath=/" + biUhfMonitorPath +
                "&Action=Navigate" + 
                "&P0=1" +
                "&P1=eq" +
                "&P2=\"Production Process Buffer\".\"ID\"" +
                "&P3=" + Long.toString(productionProcessBufferID) +
                "&Options=r" +
                "&hideMainBar=true";
        URI uri = null;
        // On a URISyntaxException or MalformedURLException the error is logged and this empty
        // string is returned instead of null.
        String url = "";
        try
        {
            // The BIVIASECUREHTTP setting picks https or http, and a port of -1 would leave the
            // port out of the URL.
            uri = new URI(biViaSecureHttp ? "https" : "http", null, serverName, serverPort, path, query, null);
            url = uri.toURL().toString();
        }
        catch (URISyntaxException | MalformedURLException e)
        {
            logger.error(e.getMessage(), e);
        }
        return url;
    }
    
    public String getBIIFrameStyle()
    {
        // With a configured height of 600 this yields "border: 0;width:100%; height: 600px;".
        return "border: 0;width:100%; height: " + ServletInitParams.getInstance().getBiContentHeight() + "px;";
    }
    
    public long getProductionProcessBufferID()
    {
        return productionProcessBufferID;
    }
    
    public void setProductionProcessBufferID(long productionProcessBufferID)
    {
        this.productionProcessBufferID = productionProcessBufferID;
    }
}
