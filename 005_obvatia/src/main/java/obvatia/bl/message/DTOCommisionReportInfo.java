package obvatia.bl.message;

import java.io.Serializable;

public class DTOCommisionReportInfo implements Serializable {

	private boolean showDrivers;
	private boolean showSalesPersons;
	private boolean showAccountManagers;
	private boolean showTotalsPerEmployee;
	private String langCode;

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
}
