/*
 * Persistent grid with a name, a list of columns and a default GridView. addColumn creates the
 * list on first use and points the column back at this grid before adding it. setGridColumns
 * stores a list as given and sets no back references.
 */
package obvatia.bl.applicationaccess;

import java.util.List;
import obvatia.bl.PersistentObject;
import java.util.ArrayList;

public class Grid extends PersistentObject {

	private String name;
	private List<GridColumn> gridColumns;
	private GridView defaultGridView;

	public Grid() {
		this(-1);
	}

	public Grid(long id) {
		super(id);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGridColumns(List<GridColumn> gridColumns) {
		this.gridColumns = gridColumns;
	}

	public GridView getDefaultGridView() {
		return defaultGridView;
	}

	public void addColumn(GridColumn column) {
		if (gridColumns == null) {
			gridColumns = new ArrayList<>();
		}
		// column must not be null; setting the back reference first means the column already knows
		// its grid once it is in the list.
		column.setGrid(this);
		gridColumns.add(column);
	}

	/**
	 * The column with the given name, null when the grid has none.
	 */
	public GridColumn getGridColumnByName(String name) {
		if (gridColumns == null || name == null) {
			return null;
		}
		for (GridColumn column : gridColumns) {
			// The match is exact and case-sensitive, and the first column with the name is
			// returned; a column with a null name never matches.
			if (name.equals(column.getName())) {
				return column;
			}
		}
		return null;
	}

	public List<GridColumn> getGridColumns() {
		return gridColumns;
	}

	public void setDefaultGridView(GridView defaultGridView) {
		this.defaultGridView = defaultGridView;
	}

	public String getName() {
		return name;
	}
}
