/*
 * Builds PrimeFaces menu nodes with ids from the current JSF view root, so callers need an active
 * FacesContext, and turns menu groups and items into labels with a fallback marker when no first
 * description exists.
 */
package obvatia.x.util;

import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.x.menu.WebXDialog;

import jakarta.faces.context.FacesContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.primefaces.model.menu.DefaultMenuItem;
import org.primefaces.model.menu.DefaultSubMenu;

public class MenuHelper {
    public static DefaultSubMenu buildSimpleHtmlSubMenu(String name, String icon) {
        DefaultSubMenu submenu = DefaultSubMenu.builder().label(name).build();
        // Drawing ids from the view root keeps each node unique within the view.
        submenu.setId(FacesContext.getCurrentInstance().getViewRoot().createUniqueId());
        submenu.setIcon(icon);

        return submenu;
    }

    public static DefaultMenuItem buildSimpleHtmlMenuItem(String name, String icon) {
        DefaultMenuItem menuItem = DefaultMenuItem.builder().value(name).build();
        menuItem.setIcon(icon);
        // With ajax off, clicking the item sends a full request.
        menuItem.setAjax(false);
        menuItem.setId(FacesContext.getCurrentInstance().getViewRoot().createUniqueId());
        return menuItem;
    }
    
    public static String extractMenuGroupDescription(MenuGroup mg) {
        return mg.getFirstDescription() != null ? mg.getFirstDescription().getDescription() : "????????";
    }
    
    public static String extractMenuItemDescription(MenuItem mi) {
        // A null item gives an empty label, not the fallback marker.
        if (mi != null) {
            return mi.getFirstDescription() != null ? mi.getFirstDescription().getDescription() : "????????";
        }
        else
            return "";
    }

    /**
     * Lists every WebXDialog constant in declaration order; changes throw
     * UnsupportedOperationException.
     */
    public static final List<WebXDialog> implementedWebDialogs = Collections.unmodifiableList(Arrays.asList(WebXDialog.values()));
}
