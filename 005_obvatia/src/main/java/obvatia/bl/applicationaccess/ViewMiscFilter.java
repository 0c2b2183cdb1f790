/*
 * Holds a filter on a grid view that is keyed by a component name instead of a GridColumn; it
 * keeps the value as text beside a one-character dbFlag, and the accessors neither check nor copy
 * anything.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class ViewMiscFilter extends PersistentObject {

	private char dbFlag;
	private String componentName;
	private GridView gridView;
	private String value;

	public ViewMiscFilter() {
		this(-1);
	}

	public ViewMiscFilter(long id) {
		super(id);
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public GridView getGridView() {
		return gridView;
	}

	public String getValue() {
		return value;
	}

	public char getDbFlag() {
		return dbFlag;
	}
}
