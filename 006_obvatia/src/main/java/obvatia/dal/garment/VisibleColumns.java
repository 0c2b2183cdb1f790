package obvatia.dal.garment;

/**
 * The optional columns of the work order selection that are shown: "," shows every column, else
 * the names of the shown columns between commas (",ORDERPRIORITY,PICKLISTACT,").
 */
public class VisibleColumns {

	private final String columns;

	public VisibleColumns(String columns) {
		// A null column list shows every column.
		this.columns = columns == null ? "," : columns;
	}

	public boolean isShowColumnOrderPriority() {
		return isShown("ORDERPRIORITY");
	}

	public boolean isShowColumnPickListAct() {
		return isShown("PICKLISTACT");
	}

	public boolean isShowColumnPickListHist() {
		return isShown("PICKLISTHIST");
	}

	private boolean isShown(String column) {
		// The commas around the name keep it from matching inside a longer name, so the list must
		// start and end with a comma.
		return ",".equals(columns) || columns.contains("," + column + ",");
	}
}
