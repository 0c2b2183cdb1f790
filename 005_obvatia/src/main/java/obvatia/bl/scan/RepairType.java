/*
 * Describes a repair type by a code, a category and two integer defaults, defaultFor and
 * defaultTime, on top of what PersistentObjectDesc holds. The getters return exactly what the
 * setters stored, and the integers read 0 until set.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;

public class RepairType extends PersistentObjectDesc {

	private int defaultFor;
	private int defaultTime;
	private String code;

	private int category;
	public RepairType() {
		this(-1);
	}

	public RepairType(long id) {
		super(id);
	}

	public int getDefaultFor() {
		return defaultFor;
	}

	public int getDefaultTime() {
		return defaultTime;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDefaultFor(int defaultFor) {
		this.defaultFor = defaultFor;
	}

	public void setDefaultTime(int defaultTime) {
		this.defaultTime = defaultTime;
	}

	public String getCode() {
		return code;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}
}
