/*
 * Persistent, described view of a Grid, flagged as shared or not, owned by a SysUserProfile, with
 * lists of view columns, filters and misc filters. Each add method creates its list on first use
 * and appends, so duplicates are kept in insertion order. The setters replace a whole list, and
 * each getter returns null until its list has been set or added to.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;
import java.util.ArrayList;
import java.util.List;

public class GridView extends PersistentObjectDesc {

	private boolean shared;
	private Grid grid;
	private SysUserProfile ownerUser;

	public GridView() {
		this(-1);
	}

	public GridView(long id) {
		super(id);
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
	}

	public void setOwnerUser(SysUserProfile ownerUser) {
		this.ownerUser = ownerUser;
	}

	/**
	 * All three lists start null; addViewColumn, addViewFilter and addViewMiscFilter create them
	 * on first use.
	 */
	private List<ViewColumn> viewColumns;
	private List<ViewFilter> viewFilters;
	private List<ViewMiscFilter> viewMiscFilters;

	public List<ViewColumn> getViewColumns() {
		return viewColumns;
	}

	public void addViewColumn(ViewColumn viewColumn) {
		if (viewColumns == null) {
			viewColumns = new ArrayList<>();
		}
		// Unlike Grid.addColumn, this sets no back reference on the item, and a null item is
		// accepted and stored.
		viewColumns.add(viewColumn);
	}

	public void addViewFilter(ViewFilter viewFilter) {
		if (viewFilters == null) {
			viewFilters = new ArrayList<>();
		}
		viewFilters.add(viewFilter);
	}

	public void addViewMiscFilter(ViewMiscFilter viewMiscFilter) {
		if (viewMiscFilters == null) {
			viewMiscFilters = new ArrayList<>();
		}
		viewMiscFilters.add(viewMiscFilter);
	}

	public Grid getGrid() {
		return grid;
	}

	public SysUserProfile getOwnerUser() {
		return ownerUser;
	}

	public void setViewColumns(List<ViewColumn> viewColumns) {
		this.viewColumns = viewColumns;
	}

	public List<ViewFilter> getViewFilters() {
		return viewFilters;
	}

	public void setViewFilters(List<ViewFilter> viewFilters) {
		this.viewFilters = viewFilters;
	}

	public List<ViewMiscFilter> getViewMiscFilters() {
		return viewMiscFilters;
	}

	public void setViewMiscFilters(List<ViewMiscFilter> viewMiscFilters) {
		this.viewMiscFilters = viewMiscFilters;
	}
}
