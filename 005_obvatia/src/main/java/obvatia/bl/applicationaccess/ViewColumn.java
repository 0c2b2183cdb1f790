/*
 * Links a GridView to one GridColumn and carries a one-character dbFlag; the accessors store and
 * return both references as given, with no checks and no copies.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class ViewColumn extends PersistentObject {

	private GridView gridView;
	private GridColumn gridColumn;
	private char dbFlag;

	public ViewColumn() {
		this(-1);
	}

	public ViewColumn(long id) {
		super(id);
	}

	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}

	public GridColumn getGridColumn() {
		return gridColumn;
	}

	public void setGridColumn(GridColumn gridColumn) {
		this.gridColumn = gridColumn;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public GridView getGridView() {
		return gridView;
	}

	public char getDbFlag() {
		return dbFlag;
	}
}
