/*
 * Holds the stored definition of an SQL script. It covers identifying code and description, a
 * usage code, the script text and active and history flags, an already-executed flag, and
 * output-file settings: name prefix, extension, a store-location code and a specific location. All
 * members are plain accessors, so validation and execution happen elsewhere.
 */
package obvatia.bl.database;

import obvatia.bl.PersistentObject;

/**
 * An SQL script stored in the database that a plant process runs before, as or after its scheduled
 * work. The script's output can be written to a file (prefix, extension, store location).
 */
public class DatabaseScript extends PersistentObject {

	private String code;
	private String description;
	/**
	 * An int code; no values are defined or checked here.
	 */
	private int usage;
	/**
	 * Mutable text. getScript returns this builder itself, so a caller's appends change the stored
	 * script.
	 */
	private StringBuilder script;
	private boolean active;
	private boolean executionHistory;
	/**
	 * Set by callers and not updated by anything in this class.
	 */
	private boolean alreadyExecuted;
	private String fileNamePrefix;
	private String fileNameExtension;
	/**
	 * An int code that sits beside specificLocation. Nothing here ties the two together or
	 * requires specificLocation for any code.
	 */
	private int storeLocation;
	private String specificLocation;
	private String remark;
	/**
	 * The same pair of fields appears on DatabaseScriptExecution.
	 */
	private String reference;
	private String comment;

	public DatabaseScript() {
		this(-1);
	}

	public DatabaseScript(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getUsage() {
		return usage;
	}

	public void setUsage(int usage) {
		this.usage = usage;
	}

	public StringBuilder getScript() {
		return script;
	}

	/**
	 * Stores the caller's builder, not a copy, so later edits to it change this script.
	 */
	public void setScript(StringBuilder script) {
		this.script = script;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isExecutionHistory() {
		return executionHistory;
	}

	public void setExecutionHistory(boolean executionHistory) {
		this.executionHistory = executionHistory;
	}

	public boolean isAlreadyExecuted() {
		return alreadyExecuted;
	}

	public void setAlreadyExecuted(boolean alreadyExecuted) {
		this.alreadyExecuted = alreadyExecuted;
	}

	public String getFileNamePrefix() {
		return fileNamePrefix;
	}

	public void setFileNamePrefix(String fileNamePrefix) {
		this.fileNamePrefix = fileNamePrefix;
	}

	public String getFileNameExtension() {
		return fileNameExtension;
	}

	public void setFileNameExtension(String fileNameExtension) {
		this.fileNameExtension = fileNameExtension;
	}

	public int getStoreLocation() {
		return storeLocation;
	}

	public void setStoreLocation(int storeLocation) {
		this.storeLocation = storeLocation;
	}

	public String getSpecificLocation() {
		return specificLocation;
	}

	public void setSpecificLocation(String specificLocation) {
		this.specificLocation = specificLocation;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
