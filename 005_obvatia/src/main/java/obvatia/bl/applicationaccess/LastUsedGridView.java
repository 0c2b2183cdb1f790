package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class LastUsedGridView implements Serializable {

	private GridView view;
	private Grid grid;
	private long systemUserID;

	public GridView getView() {
		return view;
	}

	public void setView(GridView view) {
		this.view = view;
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}
}
