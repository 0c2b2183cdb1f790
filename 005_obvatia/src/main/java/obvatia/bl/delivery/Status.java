package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;

import java.util.Arrays;
import java.util.List;

/**
 * A status with a type and a code. The code is a string, so "05" and "5" are different codes.
 */
public class Status extends PersistentObjectDesc {

	private String code;
	private String factoryDescription;
	private String description;
	private String legacyStatusCode;
	private String statusType;

	public Status() {
		this(-1);
	}

	public Status(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLegacyStatusCode(String legacyStatusCode) {
		this.legacyStatusCode = legacyStatusCode;
	}

	public void setStatusType(String statusType) {
		this.statusType = statusType;
	}

	public String getStatusType() {
		return statusType;
	}

	/**
	 * Work order status codes of a new work order: waiting for approval (05) and new (10).
	 */
	public static List<String> usedForNewWorkOrder() {
		// Arrays.asList gives a fixed-size list, so add or remove throws
		// UnsupportedOperationException. A new list is built on each call.
		return Arrays.asList("05", "10");
	}

	/**
	 * Work order status codes of a work order in progress: picked (15), in progress (20) and in
	 * progress with priority (25).
	 */
	public static List<String> usedForInProgressWorkOrder() {
		return Arrays.asList("15", "20", "25");
	}

	/**
	 * Leaves both descriptions and the legacy code null.
	 */
	public Status(long id, String statusType, String code) {
		this(id);
		this.statusType = statusType;
		this.code = code;
	}

	public String getLegacyStatusCode() {
		return legacyStatusCode;
	}
}
