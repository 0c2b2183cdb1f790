package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class ViewMiscFilter implements Serializable {

	private char dbFlag;
	private String componentName;
	private GridView gridView;
	private String value;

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
}
