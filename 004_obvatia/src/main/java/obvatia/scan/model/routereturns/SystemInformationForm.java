/*
 * View-scoped bean that supplies system details for a page: this machine's host name, the
 * session's current business unit as code and description, the application server host name from
 * the Utils proxy, and a constant dialog.
 */
package obvatia.scan.model.routereturns;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.bl.plant.BusinessUnit;
import obvatia.scan.menu.WebDialog;
import obvatia.x.model.GenericForm;
import obvatia.x.util.Utils;

import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Named
@ViewScoped
public class SystemInformationForm extends GenericForm<PersistentObject> {

    private static final Logger log = LogManager.getLogger();

    public SystemInformationForm() {
        super();
    }

    public String getHostname() {
        String hostname;
        try {
            // Looks up the name of the machine running this code. On UnknownHostException both
            // loggers record it and the method returns "".
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.info(e.getMessage());
            log.error("", e);
            hostname = "";
        }
        return hostname;
    }

    public String getBuCodeAndDesc(){
        FacesContext facesContext = FacesContext.getCurrentInstance();
        // Requires a BusinessUnit stored in the session under "currentBusinessUnit"; with code
        // "B1" and description "North" the result is "B1 - North".
        BusinessUnit businessUnit = (BusinessUnit) facesContext.getExternalContext().getSessionMap().get("currentBusinessUnit");
        return businessUnit.getCode() + " - " + businessUnit.getDescription();
    }

    public String getApplicationServerMachineName() {
        return Utils.getProxy().getApplicationAccessMgr().getApplicationServerHostname();
    }

    public IWebDialog getLicenseDialogCode() {
        return WebDialog.Full_Access_Dialog;
    }
}
