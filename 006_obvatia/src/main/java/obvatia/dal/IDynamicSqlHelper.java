package obvatia.dal;

/**
 * What the dynamic SQL of a grid (PersistenceDelegateHelper) needs to know of a table: the
 * database columns of the grid's column indexes and properties, the additional columns to select
 * for some visible columns (rows of column indexes ending with the column to select), and the
 * column indexes that duplicate another one (rows starting with the kept index).
 */
public interface IDynamicSqlHelper {

	/** The column to select for the grid column index; "" for none. */
	default String getDBColumnNameByIndex(int index) {
		// An empty string, not null, means the index has no column of its own.
		return "";
	}

	/** The column to order by for the grid column index; the selected one unless told otherwise. */
	default String getDBColumnNameByIndexOrderBy(int index) {
		return getDBColumnNameByIndex(index);
	}

	/** The column of the property a condition names; null to use the property name itself. */
	default String getDBColumnByProperty(String property) {
		return null;
	}

	/**
	 * Object rows, since each mixes int column indexes with the trailing column name.
	 */
	Object[][] getAdditionalColumnsByRowNumOverride();

	/**
	 * The first index of each row is the one kept; the following ones duplicate it.
	 */
	int[][] getDuplicateColumnsByRowNumOverride();
}
