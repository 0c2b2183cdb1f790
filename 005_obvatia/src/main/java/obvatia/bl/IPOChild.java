package obvatia.bl;

/**
 * A business object stored as a child row of a parent object. The database flag tells the data
 * layer what to do with the row when the children are stored: 'I' insert, 'U' update, 'D' delete;
 * any other flag (' ' for a freshly loaded row, 'X') leaves the row unchanged.
 */
public interface IPOChild {

	/**
	 * The data layer reads this flag to choose insert, update, delete or nothing for the row.
	 */
	char getDbFlag();

	void setDbFlag(char dbFlag);
}
