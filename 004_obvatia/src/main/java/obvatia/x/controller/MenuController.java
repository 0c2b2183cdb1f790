package obvatia.x.controller;

import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.x.menu.UltimaMenu;
import obvatia.x.menu.WebXDialog;
import obvatia.x.util.MenuHelper;
import obvatia.x.util.SearchMenuItem;
import obvatia.x.util.UtilNavigation;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;
import obvatia.x.util.WebClientLogger;
import obvatia.x.view.GuestPreferences;

import jakarta.annotation.PostConstruct;
import jakarta.faces.event.ActionEvent;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.primefaces.event.MenuActionEvent;
import org.primefaces.model.menu.DefaultMenuItem;
import org.primefaces.model.menu.DefaultMenuModel;
import org.primefaces.model.menu.DefaultSubMenu;
import org.primefaces.model.menu.MenuModel;

/**
 * View-scoped bean that holds two menu models: the workspot list and the groups and items of the
 * selected workspot.
 */
@Named
@ViewScoped
public class MenuController implements Serializable {
	
	
	private WebClientLogger logger = new WebClientLogger(this.getClass());

	@Inject
	private GuestPreferences guestPreferences;

	@Inject 
	private LicenseMenus licenseMenus;
	
	private transient UltimaMenu workspotHtmlMenu;
	
	private transient UltimaMenu menuItemsPerWorkspotHtmlMenu;
	
	//reference for menu items group on workspots menu 
	private DefaultSubMenu panelMenuGroupWorkSpots;
	
	//work spot menu
    private Menu currentWorkspot;
	
	//menu items for current / selected workspot
	private List<MenuItem> menuItemsForCurrentWorkspot= new ArrayList<MenuItem>(); 

	//flag to determine if user changed the workspot
	private boolean worskpotHasBeenChanged;

	//current menu item for search textfield autocomple
	private SearchMenuItem currentSearchMenuItem;
	
	@PostConstruct
    public void postConstruct() {
		// The models must exist before rebuildMenus, because the rebuild methods read getModel()
		// on both menus.
		initializeMenusAndModel();	
		rebuildMenus();
	}
	
	/**
	 * only create htmlmodels for UltimaMenus (both  menus "workspot & its menuitems"
	 */
	private void initializeMenusAndModel() {
		workspotHtmlMenu = new UltimaMenu();
		workspotHtmlMenu.setModel(new DefaultMenuModel());
		menuItemsPerWorkspotHtmlMenu = new UltimaMenu();
		menuItemsPerWorkspotHtmlMenu.setModel(new DefaultMenuModel());
	}
	
	/**
	 * the menus are components and cannot be serialized, so their models are written in their place
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(workspotHtmlMenu.getModel());
		out.writeObject(menuItemsPerWorkspotHtmlMenu.getModel());
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		initializeMenusAndModel();
		workspotHtmlMenu.setModel((MenuModel) in.readObject());
		menuItemsPerWorkspotHtmlMenu.setModel((MenuModel) in.readObject());
	}
	
	/**
	 * main method, it can be called from other beans to rebuild menus
	 */
	public void rebuildMenus() {
		//remove old ones
		rebuildWorkspotsMenu();
		// Clears menuItemsForCurrentWorkspot as well, so a click handled after a rebuild only
		// finds items of the new workspot.
		rebuildMenuItemsPerWorkspotMenu();
		
		//check if menu's defined
		if( licenseMenus.getAllWorkSpotsForSysUserGroup() != null && !licenseMenus.getAllWorkSpotsForSysUserGroup().isEmpty()
				&& licenseMenus.getAllWorkSpotsForSysUserGroup().get(0).getID() != -1) {
			//define default workspot
			determineDefaultWorkSpot();
			//fill the workspots menu (left side) and the menu items of the current workspot
			fillWorkSpotsMenu();
		} else {
			// A list whose first entry has ID -1 counts as having no menus, the same as a null or
			// empty list.
			Utils.addGeneralWarningMessage("WebClientX_General_Res", "msg.nomenudefined");
		}
	}
	
	/**
	 * remove 'old' workspots menu from the model
	 */
	private void rebuildWorkspotsMenu() {
		// Cleared first so that a missing preference or default leaves no workspot from the
		// previous build.
		currentWorkspot=null;
		panelMenuGroupWorkSpots = null;
		if (workspotHtmlMenu.getModel() != null) {
			workspotHtmlMenu.getModel().getElements().clear();
			workspotHtmlMenu.setModel(null);
			workspotHtmlMenu.setModel(new DefaultMenuModel());
		}
	}
	
	/**
	 * remove 'old' menu items of the workspot from the model
	 */
	private void rebuildMenuItemsPerWorkspotMenu() {
		menuItemsForCurrentWorkspot.clear();
		if (menuItemsPerWorkspotHtmlMenu.getModel() != null) {
			//the menu items which were present are not actual as changed the workspot
			menuItemsPerWorkspotHtmlMenu.getModel().getElements().clear();
			menuItemsPerWorkspotHtmlMenu.setModel(null);
			menuItemsPerWorkspotHtmlMenu.setModel(new DefaultMenuModel());
		}
	}
	
	/**
	 * fill the workposts menu, on the left side of the page; vertical menu
	 * fill first the panel menu 
	 */
	private void fillWorkSpotsMenu() {		
		// When the list is null, nothing is built and the panel stays null, so reloadMenu would
		// fail on setLabel.
		if(licenseMenus.getAllWorkSpotsForSysUserGroup()!=null) {
			if(licenseMenus.getAllWorkSpotsForSysUserGroup().size()==1) {
			if(licenseMenus.getAllWorkSpotsForSysUserGroup().get(0).getID()==-1) {
	    	  return;// empty panel menu if no menu (first workspot);
			}}
		
		//add the subgroup (panel)
		String defaultWorkspotDesc = getDefaultWorkspotDesc();
		// The panel label shows the current workspot, which is why determineDefaultWorkSpot must
		// run before this.
		panelMenuGroupWorkSpots = MenuHelper.buildSimpleHtmlSubMenu(defaultWorkspotDesc,"work");
		panelMenuGroupWorkSpots.setExpanded(false);//not extended because menu items will appear if a clicking happend on menuitem item
		
		panelMenuGroupWorkSpots.setStyle("font-weight:bold;border-bottom: 1px solid #d6d5d5; padding-top:20px;padding-bottom:20px");
		
		//fill the menuitems (workspots)
		fillWorkspotsMenuItems(panelMenuGroupWorkSpots);
		
		//now rebuild the rest
		rebuildMenuGroupAndMenuItemsForWorkSpot(currentWorkspot);
		}
	}

	/**
	 * @return the description of the current workspot, or the generic label if there is none
	 */
	private String getDefaultWorkspotDesc() {
		// A workspot with no first description is shown as "????????"; with no current workspot
		// the generic label is used.
		String defaultWorkspotDesc = UtilResources.translate("WebClientX_General_Res", "btnMenuWorkSpot");
		if(currentWorkspot!=null) {
			defaultWorkspotDesc =  currentWorkspot.getFirstDescription()!=null? currentWorkspot.getFirstDescription().getDescription():"????????";
		}
		return defaultWorkspotDesc;
	}
	
	private void fillWorkspotsMenuItems(DefaultSubMenu panelMenuGroupWorkSpots) {
        //work spots or menu model
		for (Menu workspot : licenseMenus.getAllWorkSpotsForSysUserGroup()) {
			//work spot is a menuitem;
			DefaultMenuItem workspotMenuItem = MenuHelper.buildSimpleHtmlMenuItem(workspot.getFirstDescription()!=null? workspot.getFirstDescription().getDescription():"????????" , "");
			  //command implement click on menuitem  
		        workspotMenuItem.setCommand("#{menuController.actionWorkspotChanged}");
		        // The ID comes back as a string in a list, which actionWorkspotChanged parses with
		        // Long.valueOf.
		        workspotMenuItem.setParam("selectedWorkSpotID", workspot.getID()); 
		        workspotMenuItem.setStyle("font-weight:normal");
			
		   //add it to the "work spot" panel subgroup (here under subgroup declared)		        
	       panelMenuGroupWorkSpots.getElements().add(workspotMenuItem);
		}
	 	//finally the panel (group) will be added to the "html model"
		workspotHtmlMenu.getModel().getElements().add(panelMenuGroupWorkSpots);
	}

	/**
	 * @return the workspot ID stored in the user's preferences, or -1 if none
	 */
	private long determineDefaultWorkSpot() {
		// The returned ID stays -1 unless the preference held a value, even when a default or
		// first workspot is chosen.
		long currentWorkspotID = -1;
		//for user's settings
		SystemUserPreference currentWorkspotPreference = guestPreferences.getSettingsMap().get("CURRENT_WORKSPOT");
				//if we have preferences column "CURRENT_WORKSPOT" filled,
				//then the user changed the workspot by selection and then logout and login so "new selected work spot" is the default one
				if(currentWorkspotPreference !=null && currentWorkspotPreference.getValue()!=null && !"".equals(currentWorkspotPreference.getValue())) { 
					// Throws NumberFormatException if the stored preference is not a number.
					currentWorkspotID= Long.parseLong(currentWorkspotPreference.getValue());
					 // An unknown ID falls back to the first workspot inside getCurrentWorkpot.
					 currentWorkspot = getCurrentWorkpot(currentWorkspotID);
				} else {//use the workspot which is default in the menu licnece belonging to this client
				Menu defaultWorkpot = getDefaultWorkspotFromMenuLicense();
					if (defaultWorkpot != null  ) {
						currentWorkspot = defaultWorkpot;
						} else  
							if (!licenseMenus.getAllWorkSpotsForSysUserGroup().isEmpty() && licenseMenus.getAllWorkSpotsForSysUserGroup().get(0).getID()!=-1 ) {
								// If every fallback fails, currentWorkspot stays null and the
								// later rebuild of its groups would throw.
								currentWorkspot = licenseMenus.getAllWorkSpotsForSysUserGroup().get(0);  //take the first one for selection
							}
				}
		// set the session variable 
		Utils.setHttpSessionAttr("current_workspot", currentWorkspot);
		// store the current workspot as preference for this user
		guestPreferences.saveCurrentWorkspot();
		//load the guest preferencies
		guestPreferences.loadSettingsForUser();
		
		// Callers currently ignore this value; the chosen workspot is in currentWorkspot.
		return currentWorkspotID;
	}
	
	/**
	 * look for the default workspot in the menu licence
	 */
	public Menu getDefaultWorkspotFromMenuLicense() {
		// Returns the first workspot flagged as default, so with several flagged the list order
		// decides.
		for (Menu workspot  : licenseMenus.getAllWorkSpotsForSysUserGroup()) {
			if (workspot.isDefaultMenu() ) {
				return  workspot;
					}
				}
		return null;
	}
	
	/**
	 * create the menu group and menuitems dynamicaly
	 */
	private void  rebuildMenuGroupAndMenuItemsForWorkSpot(Menu workspot){
		
		// Items are appended to menuItemsForCurrentWorkspot, so the list must be cleared before a
		// rebuild or clicks may match stale items.
		for (MenuGroup menugroup : workspot.getMenuGroups() ) {
		    DefaultSubMenu panelMenuGroup =  MenuHelper.buildSimpleHtmlSubMenu(MenuHelper.extractMenuGroupDescription(menugroup),"subject");
		
			for (MenuItem menuItem : menugroup.getMenuItems()) {
				menuItemsForCurrentWorkspot.add(menuItem);
				DefaultMenuItem panelmenuItem = MenuHelper.buildSimpleHtmlMenuItem(MenuHelper.extractMenuItemDescription(menuItem), "computer");
			    //define action
		        panelmenuItem.setCommand("#{menuController.actionMenuItemChanged}");
		        panelmenuItem.setParam("selectedMenuItemID", menuItem.getID()); 
		        // getDialogs() must not be null; the code is read again by
		        // actionSearchMenuItemNavigate.
		        panelmenuItem.setParam("dialogCode", menuItem.getDialogs().getCode());

			    //add menuitem to the Menugroup 		        
			    panelMenuGroup.getElements().add(panelmenuItem);
			}
		    //add menu group to the panel
			menuItemsPerWorkspotHtmlMenu.getModel().getElements().add(panelMenuGroup);
		}
	}
	
	public void actionWorkspotChanged(ActionEvent event) {
		if(event instanceof MenuActionEvent) {
			org.primefaces.model.menu.MenuItem menuItem = ((MenuActionEvent) event).getMenuItem();
			//extract the Workspot ID that was clicked
			Long selectedWorkspotID = Long.valueOf((String) ((List<?>) menuItem.getParams().get("selectedWorkSpotID")).get(0));
			//reload workspots
			rebuildMenuItemsPerWorkspotMenu();
			// Old items are cleared first because reloadMenu only appends.
			reloadMenu(selectedWorkspotID);
			changeSidebarAppereance();
		}
	}

	private void changeSidebarAppereance() {
		// Set even when reloadMenu finds no workspot.
		worskpotHasBeenChanged=true;
		//modification of side bar in any case will be done (if "finally" clicked a workspot
		guestPreferences.setSidebarVisibleInOverlayMode(true);
	}

	/**
	 *rebuilds in details Menugroups and menuitems for example "ProdPlan, WareHouse etc. "
	 * @param selectedWorkspotID
	 */
	private void reloadMenu(Long selectedWorkspotID) {
		//change the current workspor
		currentWorkspot = getCurrentWorkpot(selectedWorkspotID);
		// getCurrentWorkpot returns null only on an exception, so an unknown ID still lands here
		// with the first workspot.
		if (currentWorkspot != null) {
			// set the session variable, in order to be used in other autowired
			// Controllers (actually GuestPreferences class)
			Utils.setHttpSessionAttr("current_workspot", currentWorkspot);
			// and to be in the responsibility of setting the preference for this user
			guestPreferences.saveCurrentWorkspot();
			// load the guest preferencies
			guestPreferences.loadSettingsForUser();
			// change label for workspot (vertical side menu on the left)
			String defaultWorkspotDesc = getDefaultWorkspotDesc();
			// Requires the panel built by fillWorkSpotsMenu; it is null when no menus exist.
			panelMenuGroupWorkSpots.setLabel(defaultWorkspotDesc);
			rebuildMenuGroupAndMenuItemsForWorkSpot(currentWorkspot);
		}
	}

	/**
	 *look for our workspot in the menu licence
	 * @param selectedWorkspotID
	 */
	private Menu getCurrentWorkpot(Long selectedWorkspotID) {
		try {
		  // The compare is between a long and a Long, so the Long is unboxed and the test is by
		  // value.
		  List<Menu> workspots =  licenseMenus.getAllWorkSpotsForSysUserGroup().parallelStream()
											.filter(w -> w.getID() == selectedWorkspotID)
											.collect(Collectors.toList());
		  	// Falls back to the first workspot; an empty list throws here and is turned into null
		  	// below.
		  	if(!workspots.isEmpty()) {
				//just take the first one
		  		return workspots.get(0);
	  		} else {
	  		//just somehow initial one
	  			return licenseMenus.getAllWorkSpotsForSysUserGroup().get(0);
	  		}
		} catch (Exception ex) {
			// Any exception, including a null list, yields null and the caller skips the reload.
			logger.error(ex);
			return null;
		}
	}
	
	  public void actionMenuItemChanged(ActionEvent event) {
		  if(event instanceof MenuActionEvent) {
			org.primefaces.model.menu.MenuItem menuItem = ((MenuActionEvent) event).getMenuItem();
			//extract the menu item ID that was clicked
			long selectedMenuItemID =Long.parseLong( (String) ((List<?>) menuItem.getParams().get("selectedMenuItemID")).get(0));
			
			//hide the sidebar
			guestPreferences.setSidebarVisibleInOverlayMode(false);
			// Found by ID among the items of the current workspot, so IDs from another workspot
			// are ignored silently.
			Optional<MenuItem> firstMenuItem = menuItemsForCurrentWorkspot.parallelStream()
																	.filter(mi -> mi.getID() == selectedMenuItemID)
																	.findFirst();
			if(firstMenuItem.isPresent()) { 
				MenuItem mi = firstMenuItem.get();
					actionMenuItemNavigate(mi);
				}
			}
	  }


	public void actionMenuItemNavigate(MenuItem menuItem ) {
		String dialogCode = menuItem.getDialogs().getCode();
		navigateByDialogCode(dialogCode);	
	}
	
	/**
	 * @param dialogCode
	 */
	private static void navigateByDialogCode(String dialogCode) {
		// The dialog codes come from the menu data; a code with no implemented page shows a
		// warning instead of navigating.
		WebXDialog webXDialog = null;
		//receive first/only dialog
		Optional<WebXDialog> result = MenuHelper.implementedWebDialogs.parallelStream()
				   .filter(w -> w.getCode().equals(dialogCode)).findFirst();
		
		if(result.isPresent()) {
			webXDialog = result.get();
		}
		if(webXDialog!=null)
			UtilNavigation.navigateToPageRedirect(webXDialog.getXhtmlPage());
		else {
			Utils.addGeneralWarningMessage("WebClientX_General_Res", "msg.Dialog.not.implemented");
		}
	}
	
	/**
	 * Matching is a case-insensitive substring test; a label equal to the selected title wins,
	 * otherwise the first label that contains it.
	 */
	public void actionSearchMenuItemNavigate() {
		//try to receive  DialogCode by selected "SearchMenuItem.Title"
		menuItemsPerWorkspotHtmlMenu.getModel().getElements().stream()
					.filter(menuElement -> menuElement instanceof DefaultSubMenu)
					.map(menuElement -> (DefaultSubMenu) menuElement)
					.flatMap(defaultSubMenu -> defaultSubMenu.getElements().stream())
					.filter(menuElement -> menuElement instanceof DefaultMenuItem)
					.map(menuElement -> (DefaultMenuItem) menuElement)
					.filter(defaultMenuItem -> match(currentSearchMenuItem.getTitle(), defaultMenuItem.getValue().toString()))
					.min(Comparator.comparing((DefaultMenuItem defaultMenuItem) -> !defaultMenuItem.getValue().toString().equals(currentSearchMenuItem.getTitle())))
					.map(defaultMenuItem -> (String)(((List<?>) defaultMenuItem.getParams().get("dialogCode")).get(0)))
					.ifPresent(MenuController::navigateByDialogCode);
	}
	
	//main search items for autocomplete search text; first char or more 
	public List<SearchMenuItem> searchMenuAutoComplete(String query) {
	    // An empty query returns nothing here, although match() would accept every item.
	    if (query==null||query.trim().isEmpty()) {
	        return new ArrayList<>();
	    }
	    // remove duplicated menuitems with same title
	    Set<SearchMenuItem> results= new LinkedHashSet<>(); 
	    // The set removes repeated titles in sorted order, provided SearchMenuItem equality is
	    // based on the title.
	    List<SearchMenuItem> list= new ArrayList<>(); 
		List<DefaultMenuItem> listMenuItemsFound = menuItemsPerWorkspotHtmlMenu.getModel().getElements().stream()
													.filter(DefaultSubMenu.class::isInstance)
													.map(DefaultSubMenu.class::cast)
													.flatMap(defaultSubMenu -> defaultSubMenu.getElements().stream())
													.filter(DefaultMenuItem.class::isInstance)
													.map(DefaultMenuItem.class::cast)
													.filter(defaultMenuItem -> match(query, defaultMenuItem.getValue().toString()))
													.collect(Collectors.toList());
		//sort them
		Collections.sort(listMenuItemsFound, (mi1, mi2) -> (mi1.getValue().toString().compareTo(mi2.getValue().toString())));
		        // Sorted by label with String.compareTo, so upper case sorts before lower case,
		        // for example "Zone" before "apple".
		        SearchMenuItem si = null; 
				for (DefaultMenuItem mi : listMenuItemsFound) { 
				si = new SearchMenuItem();
				si.setTitle(mi.getValue().toString()); 
					results.add(si); 
		        }
				list.addAll(results);
	    return list;
	}

	private boolean match(String searchText , String value ) {
	    // A blank search text matches every value.
	    if (searchText==null||searchText.trim().isEmpty()) {
	        return true;
	    }
		// Case-insensitive substring test: "ware" matches "WareHouse".
		return value!=null && value.toLowerCase().contains(searchText.toLowerCase());
	}

	/**
	 * @return the worskpotHasBeenChanged
	 */
	public boolean isWorskpotHasBeenChanged() {
		return worskpotHasBeenChanged;
	}

	/**
	 * @param worskpotHasBeenChanged the worskpotHasBeenChanged to set
	 */
	public void setWorskpotHasBeenChanged(boolean worskpotHasBeenChanged) {
		this.worskpotHasBeenChanged = worskpotHasBeenChanged;
	}

	/**
	 * @return the menuItemsPerWorkspotHtmlMenu
	 */
	public UltimaMenu getMenuItemsPerWorkspotHtmlMenu() {
		return menuItemsPerWorkspotHtmlMenu;
	}

	/**
	 * @param menuItemsPerWorkspotHtmlMenu the menuItemsPerWorkspotHtmlMenu to set
	 */
	public void setMenuItemsPerWorkspotHtmlMenu(UltimaMenu menuItemsPerWorkspotHtmlMenu) {
		this.menuItemsPerWorkspotHtmlMenu = menuItemsPerWorkspotHtmlMenu;
	}

	/**
	 * @return the workspotHtmlMenu
	 */
	public UltimaMenu getWorkspotHtmlMenu() {
		return workspotHtmlMenu;
	}

	/**
	 * @param menu the menu to set
	 */
	public void setWorkspotHtmlMenu(UltimaMenu menu) {
		this.workspotHtmlMenu = menu;
	}

	/**
	 * @return the currentSearchMenuItem
	 */
	public SearchMenuItem getCurrentSearchMenuItem() {
		return currentSearchMenuItem;
	}

	/**
	 * @param currentSearchMenuItem the currentSearchMenuItem to set
	 */
	public void setCurrentSearchMenuItem(SearchMenuItem currentSearchMenuItem) {
		this.currentSearchMenuItem = currentSearchMenuItem;
	}

	
	
}
