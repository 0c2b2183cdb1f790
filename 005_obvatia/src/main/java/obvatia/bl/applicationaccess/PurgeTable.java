/*
 * Persistent record naming a database table and giving its description; PurgePlantConfig refers to
 * records of this type.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class PurgeTable extends PersistentObject {
	private String tableName;
	private String description;

	public PurgeTable() {
		this(-1);
	}

	public PurgeTable(long id) {
		super(id);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
