/*
 * Describes one filter on a grid view: the GridView and GridColumn it applies to, an int operator
 * code, the comparison value as text and a one-character dbFlag, all kept exactly as the setters
 * receive them.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class ViewFilter extends PersistentObject {

	private GridView gridView;
	private GridColumn gridColumn;
	private char dbFlag;

	/**
	 * Until setOperator and setValue run, a new filter reports operator 0 and a null value, so it
	 * has no operator or value of its own yet.
	 */
	private int operator;
	private String value;
	public ViewFilter() {
		this(-1);
	}

	public ViewFilter(long id) {
		super(id);
	}

	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}

	public void setGridColumn(GridColumn gridColumn) {
		this.gridColumn = gridColumn;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public GridView getGridView() {
		return gridView;
	}

	public GridColumn getGridColumn() {
		return gridColumn;
	}

	public int getOperator() {
		return operator;
	}

	public String getValue() {
		return value;
	}

	public char getDbFlag() {
		return dbFlag;
	}
}
