/*
 * Records which GridView was last used on a given Grid, as a persistent record holding just those
 * two references.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class LastUsedGridView extends PersistentObject {

	private GridView view;
	private Grid grid;

	public LastUsedGridView() {
		this(-1);
	}

	public LastUsedGridView(long id) {
		super(id);
	}

	public GridView getView() {
		return view;
	}

	public void setView(GridView view) {
		this.view = view;
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
	}

	public Grid getGrid() {
		return grid;
	}
}
