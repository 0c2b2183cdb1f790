/*
 * Holds one shared instance of the web application's context parameters. The instance reads them
 * from the servlet context the first time getInstance runs inside a request that has a
 * FacesContext.
 */
package obvatia.x.model;

import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;

import java.io.Serializable;

/**
 * Initialisation parameters of the route check-in web application (context parameters of its
 * web.xml), read on first use during a request.
 */
public class ServletInitParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ServletInitParams instance = new ServletInitParams();

    private boolean loaded;

    private String captchaPrivateKey;

    private ServletInitParams() {
    }

    public static ServletInitParams getInstance() {
        synchronized (instance) {
            FacesContext context = FacesContext.getCurrentInstance();
            // Outside a request, FacesContext is null, so nothing is read and loaded stays false,
            // and a later call made inside a request loads the values. Once loaded is set, the
            // values are never read again, even when the parameter was absent and its value is
            // null.
            if (!instance.loaded && context != null) {
                ExternalContext externalContext = context.getExternalContext();
                instance.captchaPrivateKey = externalContext.getInitParameter("captchaPrivateKey");
                instance.loaded = true;
            }
        }
        return instance;
    }

    public String getCaptchaPrivateKey() {
        return captchaPrivateKey;
    }
}
