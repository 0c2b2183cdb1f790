package obvatia.bl.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.Language;
import obvatia.dal.AbsTransactional;
import obvatia.dal.PDSelectionCriteria;
import obvatia.dal.applicationaccess.PDAccessRightsList;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDGrid;
import obvatia.dal.applicationaccess.PDGridColumn;
import obvatia.dal.applicationaccess.PDGridView;
import obvatia.dal.applicationaccess.PDLastUsedGridView;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDUserAccessRightsList;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.applicationaccess.PDUserGroupPerWorkflow;
import obvatia.dal.applicationaccess.PDViewColumn;
import obvatia.dal.applicationaccess.PDViewFilter;
import obvatia.dal.applicationaccess.PDViewMiscFilter;
import obvatia.dal.applicationaccess.PDWebUserSearchSettings;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCondition;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {
	
	private PDSysUserProfile pdSysUserProfile;
	private PDUserGroup pdUserGroup;
	private PDWebUserSearchSettings pdWebUserSearchSettings;
	private PDGrid pdGrid;
	private PDGridColumn pdGridColumn;
	private PDGridView pdGridView;
	private PDViewColumn pdViewColumn;
	private PDViewFilter pdViewFilter;
	private PDViewMiscFilter pdViewMiscFilter;
	private PDSelectionCriteria pdSelectionCriteria;
	private PDLastUsedGridView pdLastUsedGridView;
	private PDAppServerCluster pdAppServerCluster;
	private PDAccessRightsList pdAccessRightsList;
	private PDUserAccessRightsList pdUserAccessRightsList;
	private PDUserGroupPerWorkflow pdUserGroupPerWorkflow;
	
	
	
	
	/**
	 * save search criteria for web session variables
	 * @param propertiesToBeSaved
	 */
	@AbsTransactional(doCommit=true)
	public void saveWebUserSearchSettings(List<WebUserSearchSettings> propertiesToBeSaved) throws ServerArchipelException{
		for (WebUserSearchSettings wuss : propertiesToBeSaved){
			applicationAccessService.saveWebUserSearchSettings(wuss.getWebUser().getID(), wuss.getPage(), wuss.getProperty(), wuss.getValue());
		}
	}
	
	public ArrayList<WebUserSearchSettings> getSearchSettingsForPage(long webUserID, String page) throws ServerArchipelException {
		return pdWebUserSearchSettings.getSearchSettingsForPage(webUserID, page);
	}	
	
	public GridView getLastGridView(long gridId) throws ServerArchipelException {
		return this.pdGridView.getLastGridView(gridId);
	}
	
	public ArrayList<GridView> getAllGridViewsForGrid(long gridId) throws ServerArchipelException {
		return this.pdGridView.getAllGridViewsForGrid(gridId);
	}
	
	@AbsTransactional(doCommit=true)
	public long createGridView(GridView gridView) throws ServerArchipelException {
		return this.pdGridView.create(gridView); 
	}
	
	@AbsTransactional(doCommit=true)
	public void storeGridView(GridView gridView) throws ServerArchipelException {
		this.pdGridView.store(gridView);
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteGridView(long  gridViewId) throws ServerArchipelException {
		// A view that any user still has as last used cannot be deleted. The call then throws with
		// the "msgGvInUse" message and nothing is removed.
		if (!this.pdLastUsedGridView.existsLastUsedGridView(gridViewId)) {
			genericDelete(gridViewId, GridView.class);
		} else {
			throw new ServerArchipelException(getResourceBundle().getString("msgGvInUse"));
		}
	}
	
	
	
	@AbsTransactional(doCommit=true)
	public void updateLastUsedGridView(long gridId, long gridViewId) throws ServerArchipelException {
		// from the session get user that creates/edits the view
		long systemUserId = getSession().getSysUserProfile().getID();
		GridView gridView = new GridView(gridViewId);

		// get the last used grid view record on this grid for this user
		LastUsedGridView lastUsedGridView = pdLastUsedGridView.getLastUsedGridViewForGrid(gridId, systemUserId);
		// At most one record is kept per grid and user. An existing record is repointed to the new
		// view rather than a second one being created.
		if (lastUsedGridView != null) {
			lastUsedGridView.setView(gridView);
			genericUpdate(lastUsedGridView);
		} else {
			lastUsedGridView = new LastUsedGridView();
			lastUsedGridView.setGrid(new Grid(gridId));
			lastUsedGridView.setView(gridView);
			lastUsedGridView.setSystemUserID(systemUserId);
			genericCreate(lastUsedGridView);	
		}
		
		
	}
	
	/**
	 * This method will create a grid, its columns, it's default view and it's default view's columns if the grid is not in the database.
	 * If the grid exists the method will check for new columns and it's view and will create the new record if needed.
	 * When a new grid is created, the selection criterias defined for it are turned into grid views.
	 *  
	 * @param gridName
	 * @param columnNames
	 * @param visibleColumns
	 * @param headerInfo
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void storeGridAndRelatedData(String gridName, ArrayList<String> columnNames, ArrayList<ViewColumn> visibleColumns, HashMap headerInfo) throws ServerArchipelException {
		Grid grid = this.pdGrid.findGridByName(gridName);
		
		SelectionCriteria selectionCriteria = new SelectionCriteria();
        // Only languages that pass this condition get a description, so each new view is labelled
        // once per language in that set.
        selectionCriteria.addCondition("translatedescription", 1, true, 9);
		List<Language> allLanguages = genericGetAll(selectionCriteria, Language.class);
		
		// A first call for a grid name builds the grid, its columns, the shared "All" view and one
		// view per stored selection criteria. Later calls only add what is new.
		if (grid == null) {
			 // grid has not been created
			 grid = new Grid();
			 grid.setName(gridName);
			 if (columnNames != null) {
				 GridColumn col = null;
				 //create the grid and it's columns
				 for (String column : columnNames) {
					 col = new GridColumn();
					 col.setName(column);
					 col.setGrid(grid);
					 // The 'I' flag marks each column for insert, so the single genericCreate on
					 // the grid also writes these columns.
					 col.setDbFlag('I');
					 grid.addColumn(col);
				 }
			 }
			 // save grid and it's collection of columns in db
			 grid.setID(genericCreate(grid));
			 
			 //create view All
			 GridView sharedViewAll = new GridView();
			 sharedViewAll.setShared(true);
			 sharedViewAll.setGrid(grid);
			 // A shared view has no owner. Views taken from non-global selection criteria are
			 // given one below.
			 sharedViewAll.setOwnerUser(null); 
			 for (Language lang: allLanguages) {
				 sharedViewAll.addDescription(new DescriptionObject('I', lang, getResourceBundle().getString("All")));
			 }
			 
			 //create the viewColumns for view All
			 if (visibleColumns != null && !visibleColumns.isEmpty()) {
				 for (int i = 0; i < visibleColumns.size(); i ++) {
					 ViewColumn gridViewColumn = visibleColumns.get(i);
					 // The same ViewColumn objects from visibleColumns are reused for every view
					 // this method creates. Each loop resets their view and grid column before
					 // adding them, so one instance ends up in several views' column lists.
					 gridViewColumn.setGridView(sharedViewAll);
					 // have to find the grid column 
					 GridColumn gridCol = grid.getGridColumnByName(gridViewColumn.getGridColumn().getName()); 
					 if (gridCol == null) {
						 System.out.println("SEARCH FAILED for "+gridViewColumn.getGridColumn().getName());
					 }
					 gridViewColumn.setGridColumn(gridCol);
					 gridViewColumn.setDbFlag('I');
					 sharedViewAll.addViewColumn(gridViewColumn);
				 } 
			}	
			if (headerInfo != null) {
				Set<String> compNames = headerInfo.keySet();
				for (String cn : compNames) {
					ViewMiscFilter vmf = new ViewMiscFilter();
					vmf.setDbFlag('I');
					vmf.setComponentName(cn);
					vmf.setGridView(sharedViewAll);
					// The header value is stored as text. A null value becomes the string "null".
					vmf.setValue(String.valueOf(headerInfo.get(cn)));
					sharedViewAll.addViewMiscFilter(vmf);	
				}
					
			}
			//create the sharedView for View All
			 sharedViewAll.setID(genericCreate(sharedViewAll));
			
			 //update the grid's default view id	 
			 pdGrid.updateDefaultGridView(grid.getID(), sharedViewAll.getID());
			 
			 // search in the database for the selection criterias that are defined for the grid
			 // and make them grid views
    		 List<SelectionCriteria> gridSelectionCriterias = pdSelectionCriteria.getSelectionCriteriasForGrid(gridName);
    		 if (gridSelectionCriterias != null) {
    			GridView sharedViewSC = null; 
    			for (SelectionCriteria sc : gridSelectionCriterias) {
   					//create view for each selection criteria
   					sharedViewSC = new GridView();
   					// Only an isGlobal of "Y", in any case, makes the view shared. Any other
   					// value, null included, gives a private view owned by the criteria's system
   					// user.
   					sharedViewSC.setShared("Y".equalsIgnoreCase(sc.getIsGlobal()));
	   				sharedViewSC.setGrid(grid);
	   				if (sharedViewSC.isShared()) {
	   					sharedViewSC.setOwnerUser(null);
	   				} else {
	   					sharedViewSC.setOwnerUser(new SysUserProfile(sc.getSystemUserID())); 
	   				}
	   				for (Language lang : allLanguages) {
	   					// Every language gets the criteria's name unchanged, because selection
	   					// criteria carry only one name.
	   					sharedViewSC.addDescription(new DescriptionObject('I', lang, sc.getName())); 
	   				}
	   				//get the view filter criterias
	   				List<SelectionCondition> selectionConditionList = pdSelectionCriteria.getSelectionConditionsForSelectionCriteriaByID(sc.getID());
	   				if (selectionConditionList != null) {
	   					ViewFilter vf = null;
	   					for (SelectionCondition scc : selectionConditionList) {
	   						vf = new ViewFilter();
	   						vf.setGridView(sharedViewSC);
	   						vf.setOperator(scc.getOperator());
	   						vf.setValue(scc.getValue());
	   						// need the gridColumn
	   						GridColumn gridCol = grid.getGridColumnByName(scc.getField());
	   						// A condition on a field that is not a column of this grid is dropped
	   						// and gets no filter. The rest of the criteria is still converted.
	   						if (gridCol == null) {
	   							    continue;
	   							} 
	   						vf.setGridColumn(gridCol);
	   						vf.setDbFlag('I');
	   						sharedViewSC.addViewFilter(vf);
	   					}
	   				}
	   				
	   				//create the viewColumns for this view
					if (visibleColumns != null && !visibleColumns.isEmpty()) {
						for (int i = 0; i < visibleColumns.size(); i ++) {
							ViewColumn gridViewColumn = visibleColumns.get(i);
							gridViewColumn.setGridView(sharedViewSC);
							// have to find the grid column 
							GridColumn gridCol = grid.getGridColumnByName(gridViewColumn.getGridColumn().getName()); 
							if (gridCol == null) {
								System.out.println("SEARCH FAILED for "+gridViewColumn.getGridColumn().getName());
							}
							gridViewColumn.setGridColumn(gridCol);
							gridViewColumn.setDbFlag('I');
							sharedViewSC.addViewColumn(gridViewColumn);
						}
					}
					if (headerInfo != null) {
						// create the view misc filters
						Set<String> compNames = headerInfo.keySet();
						for (String cn : compNames) {
							ViewMiscFilter vmf = new ViewMiscFilter();
							vmf.setDbFlag('I');
							vmf.setComponentName(cn);
							vmf.setGridView(sharedViewSC);
							vmf.setValue(String.valueOf(headerInfo.get(cn)));
							sharedViewSC.addViewMiscFilter(vmf);	
						}
					}
					sharedViewSC.setID(genericCreate(sharedViewSC));
					
					// Each criteria is marked as converted right after its view is created, inside
					// the same transaction, so one criteria is not turned into a view twice.
					pdSelectionCriteria.convertSelectionCriteria(sc.getID());
    			}
    		 }	
		 } else {
			// grid exist in database, now check if there are new columns and insert them
			List<GridColumn> gridColumns = this.pdGridColumn.loadAll(grid.getID());
			grid.setGridColumns(gridColumns);
			if (columnNames != null) {
				 GridColumn col = null;
				//create the missing columns of the grid
				 for  (String column : columnNames) {
					 boolean columnExists  = false;
					 if (gridColumns != null) {
						for (GridColumn gc : gridColumns) {
							// A match is by exact, case-sensitive name. A name that differs only
							// in case is created as a new column.
							if (gc.getName().equals(column)) {
								columnExists = true;
							}
						}
					 }
					 if (!columnExists) {// create the new column
						 col = new GridColumn();
						 col.setName(column);
						 col.setGrid(grid);
						 grid.addColumn(col);
						 // Unlike the new-grid branch, a column added here is saved by itself,
						 // with no 'I' flag.
						 col.setID(genericCreate(col));
					 }	 		 
				 }
				if (visibleColumns != null && !visibleColumns.isEmpty()) {
					//get the default view for this grid from system and it's columns. If there is a new column that is visible for the view All,
					// create the record in the database.
					GridView defaultGridView = grid.getDefaultGridView();
					// An ID of 0 or less means the grid has no stored default view, and the
					// visible columns are then ignored.
					if (defaultGridView != null && defaultGridView.getID() > 0) {
						this.pdGridView.load(defaultGridView);
						boolean shouldUpdateDefaultGridView = false;
						// The default view's columns are rebuilt only when loading it gave a null
						// column list. A view that already has columns, even empty ones, is left
						// unchanged.
						if (defaultGridView.getViewColumns() == null) {
							shouldUpdateDefaultGridView = true;
						}
						
						if (shouldUpdateDefaultGridView) {
							// The old columns are removed before the new ones are created, so the
							// view does not end up holding both sets.
							this.pdViewColumn.removeAll(defaultGridView.getID(), false);
							for (int i = 0; i < visibleColumns.size(); i ++) {
								ViewColumn gridViewColumn = visibleColumns.get(i);
								// set the view ID
								gridViewColumn.setGridView(defaultGridView);
								// have to find the grid column 
								GridColumn gridCol = this.pdGridColumn.getGridColumnByName(gridViewColumn.getGridColumn().getName(), grid.getID());
								gridViewColumn.setGridColumn(gridCol);
								genericCreate(gridViewColumn);
							}
						}
					}
			    }
			}
		    if (headerInfo != null && !headerInfo.isEmpty()) {
		    	ArrayList<ViewMiscFilter> miscFilters = this.pdViewMiscFilter.getViewMiscFiltersForGrid(grid.getID());
		    	// Passing -1 as the user argument fetches the grid views that later receive each
		    	// new misc filter.
		    	ArrayList<GridView> gridViews = this.pdGridView.getGridViewsForGrid(grid.getID(), -1);
		    	Set<String> compNames = headerInfo.keySet();
		    	for (String cn : compNames) {
		    		boolean exists = false;
		    		for (ViewMiscFilter vmf : miscFilters) {
		    			// The name is cut to 30 characters before it is compared, so a long header
		    			// key matches the cut-down name it was stored under. The cut-down name is
		    			// also what gets stored.
		    			if (cn.length() > 30) {
		    				cn = cn.substring(0, 30);
		    			}
		    			if (vmf.getComponentName().equals(cn)) {
		    				exists = true;
		    			}
		    		}
		    		ViewMiscFilter vmf = null;
		    		// A component name missing from every misc filter of the grid is added to each
		    		// view of the grid, with the same value in all of them.
		    		if (!exists && gridViews != null && !gridViews.isEmpty()) {
		    			// create a new miscFilter
		    			for (GridView gv : gridViews) {
		    				vmf = new ViewMiscFilter();
			    			vmf.setComponentName(cn);
			    			vmf.setGridView(gv);
			    			vmf.setValue(String.valueOf(headerInfo.get(cn)));
			    			genericCreate(vmf);
		    			}
		    			
		    		}
		    	}
		    }		
		 }
	}
	
	@AbsTransactional(doCommit=true)
	public void storeGridAndRelatedDataFromFile(String gridName, ArrayList<ViewColumn> visibleColumnsFromFile, HashMap headerInfo, String lastUsedSelectionCriteria) throws ServerArchipelException {		
		Grid grid = null;
		LastUsedGridView lastUsedGridView = null;
		
		SelectionCriteria selectionCriteria = new SelectionCriteria();
        selectionCriteria.addCondition("translatedescription", 1, true, 9);
		List<Language> allLanguages = genericGetAll(selectionCriteria, Language.class);
		

		grid = this.pdGrid.findGridByName(gridName);
		// The grid must already exist. If no grid has this name, grid is null and this line throws
		// before anything is written.
		lastUsedGridView = this.pdLastUsedGridView.getLastUsedGridViewForGrid(grid.getID(), getSession().getSysUserProfile().getID());
				
		GridView gridViewAll = null;
		if (lastUsedGridView == null) {			 
			 	  
			 ArrayList<GridView> gridViewsForGrid = pdGridView.getGridViewsForGrid(grid.getID(), getSession().getSysUserProfile().getID());
			 for (GridView gv : gridViewsForGrid) {
				 // The user's "All" view is found by its description in the session user's
				 // language. If more than one matches, the last one in the list is used.
				 if (gv.getDescription(getSession().getSysUserProfile().getLanguage()) != null &&
					 gv.getDescription(getSession().getSysUserProfile().getLanguage()).toString().equals(getResourceBundle().getString("All"))) {
					 gridViewAll = gv;
				 }
			 }

			 if (gridViewAll == null) {
				 gridViewAll = new GridView();
				 // An "All" view created here is private to the session user, unlike the shared
				 // one made in storeGridAndRelatedData.
				 gridViewAll.setShared(false);
				 gridViewAll.setGrid(grid);
				 gridViewAll.setOwnerUser(getSession().getSysUserProfile()); 
				 for (Language lang: allLanguages) {
					 gridViewAll.addDescription(new DescriptionObject('I', lang, getResourceBundle().getString("All")));
				 }
				 gridViewAll.setID(genericCreate(gridViewAll));
			 }

			 ArrayList<GridView> personalNonSharedGridViews = this.pdGridView.getPersonalNonSharedGridViews(grid.getID(), getSession().getSysUserProfile().getID());

			 if (personalNonSharedGridViews != null){
				 // The columns and misc filters of every personal view are deleted before any are
				 // recreated, so each view ends up with just the file's set.
				 for (GridView gv : personalNonSharedGridViews){
					 this.pdViewColumn.deleteViewColumnsForGridView(gv.getID());
					 this.pdViewMiscFilter.deleteViewMiscFiltersForGridView(gv.getID());
				 }
				 for (GridView gv : personalNonSharedGridViews){
					 if (visibleColumnsFromFile != null && !visibleColumnsFromFile.isEmpty()) {
						 for (ViewColumn vc : visibleColumnsFromFile) {
							 // One set of ViewColumn objects is created again for each personal
							 // view, after the view reference on each is changed.
							 vc.setGridView(gv);
							 GridColumn gridCol = this.pdGridColumn.getGridColumnByName(vc.getGridColumn().getName(), grid.getID());
							 vc.setGridColumn(gridCol);
							 genericCreate(vc);
						 }
					 }
					 if (headerInfo != null && !headerInfo.isEmpty()) {
						 Set<String> compNames = headerInfo.keySet();
						 ViewMiscFilter vmf=null;
						 for (String cn : compNames) {
							 vmf = new ViewMiscFilter();
			    			 vmf.setComponentName(cn);
			    			 vmf.setGridView(gv);
			    			 vmf.setValue(String.valueOf(headerInfo.get(cn)));
			    			 genericCreate(vmf);
			    		 }
			    	 }
				 }
			 }
		
			 //create the last used grid view record
			 long lastUsedGridViewID = gridViewAll.getID();
			 // The last-used record points to the "All" view unless lastUsedSelectionCriteria
			 // equals the "All" label. In that case the view is looked up by that name instead.
			 if (lastUsedSelectionCriteria != null && lastUsedSelectionCriteria.equals(getResourceBundle().getString("All"))) {
				 GridView gv = this.pdGridView.findGridViewByName(lastUsedSelectionCriteria, grid.getID());
				 lastUsedGridViewID = gv.getID();
			 }
			 LastUsedGridView lugv = new LastUsedGridView();
			 lugv.setGrid(grid);
			 lugv.setView(new GridView(lastUsedGridViewID));
			 // No system user is set on this record, unlike in updateLastUsedGridView.
			 genericCreate(lugv);
								 
		}
				
		
	}
	
	public Grid findGridByName(String gridName) throws ServerArchipelException {
		return this.pdGrid.findGridByName(gridName);
	}
	
	public LastUsedGridView getLastUsedGridViewForGrid(long gridID) throws ServerArchipelException {
		LastUsedGridView data = this.pdLastUsedGridView.getLastUsedGridViewForGrid(gridID, getSession().getSysUserProfile().getID());
		if (data != null) {
			// The view's details are loaded only when a record exists. A null result is passed
			// back as it is.
			this.pdGridView.loadInfo(data.getView());
		}
		return data;
	}

	public List<ViewColumn> getViewColumnsForGridView(long gridViewId) throws ServerArchipelException{
		return this.pdViewColumn.loadAll(gridViewId);
	}
	
	public List<ViewFilter> getViewFiltersForGridView(long gridViewId) throws ServerArchipelException {
		return this.pdViewFilter.loadAll(gridViewId);
	}
	
	@AbsTransactional(doCommit=true)
	public long createViewFilter(ViewFilter viewFilter) throws ServerArchipelException {
		return this.pdViewFilter.create(viewFilter); 
	}
	
	@AbsTransactional(doCommit=true)
	public void storeViewFilter(ViewFilter viewFilter) throws ServerArchipelException {
		this.pdViewFilter.store(viewFilter);
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteViewFilter(long viewFilterId) throws ServerArchipelException {
		this.pdViewFilter.remove(viewFilterId);
	}
	
	public List<ViewMiscFilter> getViewMiscFiltersForGridView(long gridViewId) throws ServerArchipelException {
		return this.pdViewMiscFilter.loadAll(gridViewId);
	}
	
	@Override
	public HashMap<String, Integer> getFormControls(long userId, String dialogCode) throws ServerArchipelException {
		return pdUserAccessRightsList.getAccessRights(userId, dialogCode);
	}
	
	public ArrayList<UserAccessRightsList> getGeneralAccessRightListForUserGroup(long userGroupId) throws ServerArchipelException {
		return pdAccessRightsList.getAllForUserGroup(userGroupId);
	}
	
	public Timestamp getServerShutDownTime(long applicationServerId) throws ServerArchipelException {
		return this.pdAppServerCluster.getClusterShutDownTimeForServer(applicationServerId);
	}
		
	public boolean isClusterUp(long appServerClusterID) throws ServerArchipelException {
		return this.pdAppServerCluster.isClusterUp(appServerClusterID);
	}
	
	public List<String> getAllABSUsersThatDontHaveDomainUsers() throws ServerArchipelException {
		return this.pdSysUserProfile.getAllABSUsersThatDontHaveDomainUsers();
	}
	
	public Set<String> getDomainUsersThatHaveABSUsers(Set<String> allDomainUsers) throws ServerArchipelException {
		return this.pdSysUserProfile.getDomainUsersThatHaveABSUsers(allDomainUsers);
	}

	/**
	 * Checks if bundle sortlabel layout is defined for a businessUnit
	 * 
	 * @param businessUnitID
	 *            the businessUnitID
	 * @return true if defined
	 * @throws ServerArchipelException
	 *             if fails
	 */
	public boolean isBundleSortLabelLayoutDefined(long businessUnitID) throws ServerArchipelException {
		// The query returns a single column for the business unit. A missing row or a value that
		// cannot be read as a number becomes -1, which means no layout is defined.
		return -1 != ABSNumberUtils.toInt(pdSysUserProfile
				.selectOneColumnGeneric("SELECT bundlesortlabellayout_id FROM BUSINESSUNIT WHERE BUSINESSUNIT_ID = "
						+ businessUnitID), -1);
	}

	/**
	 * This method returns a list of all user groups for a workflow
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<UserGroup> getUserGroupsForWorkflow() throws ServerArchipelException {
		return this.pdUserGroup.getUserGroupsForWorkflow();
	}
	
	/**
	 * This method removes the user group for a workflow
	 * @param workflowID
	 * @param userGroupID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void removeUserGroupPerWorkflow(long workflowID, long userGroupID) throws ServerArchipelException {
		this.pdUserGroupPerWorkflow.removeUserGroupPerWorkflow(workflowID, userGroupID);
	}
	
	public boolean isWorkflowDialogLicensedForPlant(String dialogCode, long plantID) {
		return applicationAccessService.isWorkflowDialogLicensedForPlant(dialogCode, plantID);
	}

}
