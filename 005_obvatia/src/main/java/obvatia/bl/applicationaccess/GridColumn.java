package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class GridColumn extends PersistentObject {

	private String name;
	private Grid grid;

	public GridColumn() {
		this(-1);
	}

	public GridColumn(long id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
	}
}
