/*
 * Read-only options for a web order report: switches for counts, orders, a page per ConsPoint, web
 * order totals, description-only product output and all departments, plus a count date and a show
 * level. The class has getters only.
 */
package obvatia.bl.message;

import java.io.Serializable;
import java.util.Date;

public class DTOReportWebOrderInfo implements Serializable {

	private boolean showCounts;
	private boolean showOrders;
	/**
	 * Held as a long rather than a Date, and this class does no conversion to or from a date type.
	 */
	private long countDate;
	private boolean pagePerConsPoint;
	private boolean showWebOrderTotals;
	private boolean productDescriptionOnly;
	private boolean allDepartments;
	private int showLevelInt;

	public boolean isShowCounts() {
		return showCounts;
	}

	public boolean isShowOrders() {
		return showOrders;
	}

	public long getCountDate() {
		return countDate;
	}

	public boolean isPagePerConsPoint() {
		return pagePerConsPoint;
	}

	public boolean isShowWebOrderTotals() {
		return showWebOrderTotals;
	}

	public boolean isProductDescriptionOnly() {
		return productDescriptionOnly;
	}

	public boolean isAllDepartments() {
		return allDepartments;
	}

	public int getShowLevelInt() {
		return showLevelInt;
	}
}
