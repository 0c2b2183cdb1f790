/*
 * Read-only options for a commission report: which employee groups to show, whether to total per
 * employee, a language code, a route range and a show level. The class has getters only.
 */
package obvatia.bl.message;

import java.io.Serializable;

public class DTOCommisionReportInfo implements Serializable {

	private boolean showDrivers;
	private boolean showSalesPersons;
	private boolean showAccountManagers;
	private boolean showTotalsPerEmployee;
	private String langCode;
	/**
	 * minRoute and maxRoute are plain ints. Nothing here checks that the minimum does not exceed
	 * the maximum.
	 */
	private int minRoute;
	private int maxRoute;
	private int showLevel;

	public boolean isShowDrivers() {
		return showDrivers;
	}

	public boolean isShowSalesPersons() {
		return showSalesPersons;
	}

	public boolean isShowAccountManagers() {
		return showAccountManagers;
	}

	public boolean isShowTotalsPerEmployee() {
		return showTotalsPerEmployee;
	}

	public String getLangCode() {
		return langCode;
	}

	public int getMinRoute() {
		return minRoute;
	}

	public int getMaxRoute() {
		return maxRoute;
	}

	public int getShowLevel() {
		return showLevel;
	}
}
