/*
 * Carries the filter for a missing-items query: minimum and maximum bounds for chain, customer,
 * department, finishing, product, size, stay and wearer, plus a not-scanned-after date and a
 * status code. Only getters are declared here. An object built with either constructor therefore
 * returns null for every code and for the date, and 0 for every number.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOMissingItemsParameters extends PersistentObject {

	/**
	 * Each max field pairs with a min field of the same name further down; whether a bound is
	 * inclusive is not fixed here.
	 */
	private String maxChainCode;
	/**
	 * Number bounds are longs while code bounds are Strings, so a range such as customers 100 to
	 * 199 sits beside a text range such as "A" to "C".
	 */
	private long maxCustomerNo;
	private long maxDepartmentNo;
	private String maxFinCode;
	private String maxProductCode;
	private String maxSizeCode;
	private String maxStayCode;
	private long maxWearerNo;
	private String minChainCode;
	private long minCustomerNo;
	private long minDepartmentNo;
	private String minFinCode;
	private String minProductCode;
	private String minSizeCode;
	private String minStayCode;
	private long minWearerNo;
	/**
	 * A java.sql.Date, so the cut-off carries no time of day.
	 */
	private Date notScannedAfter;
	private String statusCode;

	public DTOMissingItemsParameters() {
		this(-1);
	}

	public DTOMissingItemsParameters(long id) {
		super(id);
	}

	public String getMaxChainCode() {
		return maxChainCode;
	}

	public long getMaxCustomerNo() {
		return maxCustomerNo;
	}

	public long getMaxDepartmentNo() {
		return maxDepartmentNo;
	}

	public String getMaxFinCode() {
		return maxFinCode;
	}

	public String getMaxProductCode() {
		return maxProductCode;
	}

	public String getMaxSizeCode() {
		return maxSizeCode;
	}

	public String getMaxStayCode() {
		return maxStayCode;
	}

	public long getMaxWearerNo() {
		return maxWearerNo;
	}

	public String getMinChainCode() {
		return minChainCode;
	}

	public long getMinCustomerNo() {
		return minCustomerNo;
	}

	public long getMinDepartmentNo() {
		return minDepartmentNo;
	}

	public String getMinFinCode() {
		return minFinCode;
	}

	public String getMinProductCode() {
		return minProductCode;
	}

	public String getMinSizeCode() {
		return minSizeCode;
	}

	public String getMinStayCode() {
		return minStayCode;
	}

	public long getMinWearerNo() {
		return minWearerNo;
	}

	public Date getNotScannedAfter() {
		return notScannedAfter;
	}

	public String getStatusCode() {
		return statusCode;
	}
}
