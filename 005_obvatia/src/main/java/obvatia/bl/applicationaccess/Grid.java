package obvatia.bl.applicationaccess;

import java.util.List;
import obvatia.bl.PersistentObject;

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
}
