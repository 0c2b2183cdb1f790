package obvatia.x.menu;

import org.primefaces.component.panelmenu.PanelMenu;

/**
 * The side menu of the route check-in web client (workspots and their menu items), a panel menu
 * built from a menu model.
 */
public class UltimaMenu extends PanelMenu {
}
