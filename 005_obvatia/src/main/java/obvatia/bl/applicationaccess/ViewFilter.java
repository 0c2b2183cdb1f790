package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class ViewFilter implements Serializable {

	private GridView gridView;
	private GridColumn gridColumn;
	private char dbFlag;

	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}

	public void setGridColumn(GridColumn gridColumn) {
		this.gridColumn = gridColumn;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
