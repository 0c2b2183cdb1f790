/*
 * Serializable holder of per-database settings, filled through setters and read through getters,
 * with no validation and no derived values. Strings stay null, ints stay 0 and booleans stay false
 * until set. A caller reading an instance that was never filled gets those defaults rather than an
 * error.
 */
package obvatia.bl.session;

import java.io.Serializable;

/**
 * The settings stored with the database itself: which environment and company it belongs to, its
 * tablespaces, the reference week and year, and the database-wide switches.
 */
public class DatabaseSettings implements Serializable {

	/**
	 * Fixed value, so serialization checks compatibility against this number rather than a
	 * computed one, and adding or removing fields does not change it.
	 */
	private static final long serialVersionUID = 1L;

	private String environmentName;
	private String environmentStage;
	private String companyShortName;
	private String databaseCode;
	/**
	 * Week and year are separate ints with no range check, and setting one never adjusts the
	 * other.
	 */
	private int referenceWeek;
	private int referenceYear;
	/**
	 * The four database-wide switches are independent booleans, each false until its setter is
	 * called.
	 */
	private boolean scansExtraloggingEnabled;
	private boolean overAllUniqueGarmentID;
	private boolean overAllUniqueResidentialID;
	private boolean useWebServices;
	/**
	 * Two separate tablespace names are kept, tablespaceName and dataTablespaceName, each null
	 * until set and neither derived from the other.
	 */
	private String tablespaceName;
	private String dataTablespaceName;

	public String getEnvironmentName() {
		return environmentName;
	}

	public void setEnvironmentName(String environmentName) {
		this.environmentName = environmentName;
	}

	public String getEnvironmentStage() {
		return environmentStage;
	}

	public void setEnvironmentStage(String environmentStage) {
		this.environmentStage = environmentStage;
	}

	public String getCompanyShortName() {
		return companyShortName;
	}

	public void setCompanyShortName(String companyShortName) {
		this.companyShortName = companyShortName;
	}

	public String getDatabaseCode() {
		return databaseCode;
	}

	public void setDatabaseCode(String databaseCode) {
		this.databaseCode = databaseCode;
	}

	public int getReferenceWeek() {
		return referenceWeek;
	}

	public void setReferenceWeek(int referenceWeek) {
		this.referenceWeek = referenceWeek;
	}

	public int getReferenceYear() {
		return referenceYear;
	}

	public void setReferenceYear(int referenceYear) {
		this.referenceYear = referenceYear;
	}

	public boolean isScansExtraloggingEnabled() {
		return scansExtraloggingEnabled;
	}

	public void setScansExtraloggingEnabled(boolean scansExtraloggingEnabled) {
		this.scansExtraloggingEnabled = scansExtraloggingEnabled;
	}

	public boolean isOverAllUniqueGarmentID() {
		return overAllUniqueGarmentID;
	}

	public void setOverAllUniqueGarmentID(boolean overAllUniqueGarmentID) {
		this.overAllUniqueGarmentID = overAllUniqueGarmentID;
	}

	public boolean isOverAllUniqueResidentialID() {
		return overAllUniqueResidentialID;
	}

	public void setOverAllUniqueResidentialID(boolean overAllUniqueResidentialID) {
		this.overAllUniqueResidentialID = overAllUniqueResidentialID;
	}

	public boolean isUseWebServices() {
		return useWebServices;
	}

	public void setUseWebServices(boolean useWebServices) {
		this.useWebServices = useWebServices;
	}

	public String getTablespaceName() {
		return tablespaceName;
	}

	public void setTablespaceName(String tablespaceName) {
		this.tablespaceName = tablespaceName;
	}

	public String getDataTablespaceName() {
		return dataTablespaceName;
	}

	public void setDataTablespaceName(String dataTablespaceName) {
		this.dataTablespaceName = dataTablespaceName;
	}
}
