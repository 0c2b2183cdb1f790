/*
 * Persistent named column that keeps a reference to its owning Grid and, as an IPOChild, a char
 * dbFlag. Grid.addColumn sets the grid reference; setGrid can also set it directly.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class GridColumn extends PersistentObject implements IPOChild {

	private char dbFlag;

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

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Grid getGrid() {
		return grid;
	}
}
