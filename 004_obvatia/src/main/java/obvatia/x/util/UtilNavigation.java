/*
 * Builds a redirect URL from the request's context path and a view id, adds an optional
 * conversation id and URL-encoded parameters, and sends the browser there. The public entry points
 * all pass through the private redirect method. The page overloads send no cid and no parameters,
 * while the CID variant first strips the faces-redirect suffix from the outcome. Faces messages
 * are kept across the redirect, and the response is marked complete so the current view is not
 * rendered.
 */
package obvatia.x.util;

import obvatia.scan.menu.WebPage;
import obvatia.x.menu.WebXPage;

import jakarta.faces.context.ExternalContext;
import jakarta.faces.context.FacesContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Redirects the browser to a page of the web client from an action or listener.
 */
public final class UtilNavigation {

    private UtilNavigation() {
    }

    public static void navigateToPageRedirect(WebXPage page) {
        redirect(page.getXhtmlName(), null, null);
    }

    public static void navigateToPageRedirect(WebPage page) {
        redirect(page.getXhtmlName(), null, null);
    }

    /**
     * Redirects to the outcome of a page (its name with "?faces-redirect=true"), passing the
     * conversation id (when there is one) and the parameters.
     */
    public static void navigateToPageRedirectWithCIDAndParams(String nameRedirect, String cid, Map<String, String> params) {
        // Turns an outcome into a plain view id, so "/orders.xhtml?faces-redirect=true" becomes
        // "/orders.xhtml".
        redirect(nameRedirect.replace("?faces-redirect=true", ""), cid, params);
    }

    private static void redirect(String viewId, String cid, Map<String, String> params) {
        FacesContext context = FacesContext.getCurrentInstance();
        ExternalContext externalContext = context.getExternalContext();
        StringBuilder url = new StringBuilder(externalContext.getRequestContextPath()).append(viewId);
        // If the view id already has a query string, the first added pair joins with '&'. For
        // example, "/p.xhtml" with cid "3" and params {a=b} gives "/ctx/p.xhtml?cid=3&a=b".
        char separator = viewId.contains("?") ? '&' : '?';
        if (cid != null) {
            url.append(separator).append("cid=").append(encode(cid));
            separator = '&';
        }
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
                separator = '&';
            }
        }
        try {
            // Messages added before the redirect stay in the flash so the next page can show them.
            externalContext.getFlash().setKeepMessages(true);
            externalContext.redirect(url.toString());
            // Ends the faces lifecycle here, so the current view is not rendered after the
            // redirect.
            context.responseComplete();
        } catch (IOException e) {
            // Wrapped as unchecked so that action methods calling this need not declare
            // IOException.
            throw new UncheckedIOException(e);
        }
    }

    private static String encode(String value) {
        // A null key or value is encoded as the empty string, so a null value gives "key=" and
        // does not throw.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
