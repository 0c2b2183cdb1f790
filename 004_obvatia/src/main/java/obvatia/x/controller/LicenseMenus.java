package obvatia.x.controller;

import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.webX.AccessLevel;
import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.x.util.Utils;

import jakarta.enterprise.context.SessionScoped;
import jakarta.inject.Named;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the user's licence and user group open in the web client: the workspots with their menu
 * items, and the access level to the dialogs.
 */
@Named
@SessionScoped
public class LicenseMenus implements Serializable {

    private static final long serialVersionUID = 1L;

    private AccessLevel accessLevel;

    /**
     * Empty only before retrieveAllWorkSpotsAndMenuItemsForUserGroup has run. After that it holds
     * at least one menu.
     */
    private List<Menu> allWorkSpotsForSysUserGroup = new ArrayList<>();

    public void setAccessLevel(AccessLevel accessLevel) {
        this.accessLevel = accessLevel;
    }

    /**
     * The access level of the web client's dialogs, set at login from the user group.
     */
    public AccessLevel getAccessLevel(IWebDialog dialog) {
        return accessLevel;
    }

    /**
     * The workspots of the user's group; when there are none, the list holds one menu with ID -1.
     */
    public List<Menu> getAllWorkSpotsForSysUserGroup() {
        return allWorkSpotsForSysUserGroup;
    }

    /**
     * Loads the workspots (with menu groups and items) of the user's group in the plant of the
     * business unit chosen at login.
     */
    public void retrieveAllWorkSpotsAndMenuItemsForUserGroup() throws ServerArchipelException {
        long userGroupID = Utils.getProxy().getSysUserProfile().getUserGroup().getID();
        BusinessUnit bu = (BusinessUnit) Utils.getHttpSessionAttr("currentBusinessUnit");
        // -1 stands for no plant when the session holds no business unit, or one without a plant.
        long plantID = bu != null && bu.getPlant() != null ? bu.getPlant().getID() : -1L;
        List<Menu> menus = Utils.getProxy().getApplicationAccessMgr().getMenuCollectionPerSystemUser(userGroupID, plantID);
        // A new list instead of clearing the old one, so a caller still holding the previous list
        // sees it unchanged.
        allWorkSpotsForSysUserGroup = new ArrayList<>();
        if (menus == null || menus.isEmpty()) {
            // A placeholder when the server returns null or nothing, keeping the list non-empty.
            allWorkSpotsForSysUserGroup.add(new Menu(-1));
        } else {
            allWorkSpotsForSysUserGroup.addAll(menus);
        }
    }
}
