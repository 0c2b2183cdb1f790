/*
 * Declares everything a data-layer delegate offers for one PersistentObject type T: creating,
 * loading, storing and removing objects by ID, timestamp checks and locking with update info,
 * sequence access, reading result set rows into objects, and generic column updates, deletes and
 * single-value selects on named tables. Many overloads only add a boolean flag or a String to a
 * shorter form. Through IPersistenceDelegateBasic an implementation is also an IABSInjectable
 * bean.
 */
package obvatia.dal;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The data-layer delegate of one kind of business object (PersistenceDelegate): reads and writes
 * its rows in the transaction of the calling thread.
 */
public interface IPersistenceDelegate<T extends PersistentObject> extends IPersistenceDelegateBasic {

	/**
	 * Each create overload returns a long; one adds a flag named for logging unique-constraint
	 * failures, another puts the withExtraInfoSet flag ahead of the object.
	 */
	long create(T obj) throws ServerArchipelException;

	long create(T obj, boolean logUniqueConstrainedException) throws ServerArchipelException;

	long create(boolean withExtraInfoSet, T obj) throws ServerArchipelException;

	long createInfo(T obj) throws ServerArchipelException;

	/**
	 * The load and loadInfo overloads return nothing and fill the passed object; their flags are
	 * named for logging no-data-found failures and, in the widest loadInfo, for loading from a
	 * cache.
	 */
	void load(T obj) throws ServerArchipelException;

	void load(T obj, boolean logNoDataFound) throws ServerArchipelException;

	void loadInfo(T obj) throws ServerArchipelException;

	void loadInfo(T obj, boolean logNoDataFoundException) throws ServerArchipelException;

	void loadInfo(T obj, boolean logNoDataFoundException, boolean loadFromCache) throws ServerArchipelException;

	void loadDetails(T obj) throws ServerArchipelException;

	void store(T obj) throws ServerArchipelException;

	void store(T obj, boolean logUniqueConstrainedException) throws ServerArchipelException;

	void store(T obj, boolean logUniqueConstrainedException, boolean logNoDataFoundException) throws ServerArchipelException;

	void storeInfo(T obj) throws ServerArchipelException;

	void remove(long id) throws ServerArchipelException;

	void remove(long id, boolean logNoDataFoundException) throws ServerArchipelException;

	void remove(long id, boolean logNoDataFoundException, boolean executeActions) throws ServerArchipelException;

	/**
	 * The objects the criteria select; a delegate that lists none throws UnsupportedOperationException.
	 */
	default ArrayList<T> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The message names the implementing class through getClass(), so the exception tells
		// which delegate lacks this listing.
		throw new UnsupportedOperationException(getClass().getSimpleName() + " lists no objects by criteria");
	}

	void checkTimestamp(T obj) throws ServerArchipelException;

	/**
	 * waitForLock is a String here, not a number or a boolean, in both checkTimestamp and
	 * lockAndGetUpdateInfo.
	 */
	void checkTimestamp(T obj, String waitForLock) throws ServerArchipelException;

	POUpdateInfo lockAndGetUpdateInfo(T obj) throws ServerArchipelException;

	POUpdateInfo lockAndGetUpdateInfo(T obj, String waitForLock) throws ServerArchipelException;

	POUpdateInfo getPOUpdateInfo(long id) throws ServerArchipelException;

	int getTableFieldsCount();

	String getTableFields();

	String getTableFields(boolean all);

	String getTableFields(String alias);

	String getTableFields(String alias, boolean all);

	/**
	 * Unlike most members, these two readers and getSequenceNextNumber throw SQLException rather
	 * than ServerArchipelException, so callers handle the JDBC error themselves.
	 */
	int readDataIntoObject(ResultSet rs, T po, int idx) throws SQLException;

	int readDataIntoObject(ResultSet rs, T po, int idx, boolean loadAll) throws SQLException;

	long getSequenceNextVal(String seqName) throws ServerArchipelException;

	/**
	 * getSequenceNextVal returns a long, while this method returns a String for the same sequence
	 * name.
	 */
	String getSequenceNextNumber(String seqName) throws SQLException;

	boolean existsSequence(String seqName) throws ServerArchipelException;

	long getUnique(T po) throws ServerArchipelException;

	/**
	 * The dates are java.sql.Date, written fully qualified because the package is not imported
	 * whole; the extra where fields and values come as raw ArrayLists.
	 */
	boolean checkLifeSpan(long id, java.sql.Date startDate, java.sql.Date endDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues)
			throws ServerArchipelException;

	ArrayList loadRelatedChildren(String sqlStatement, long parentID, String childrenClassName) throws ServerArchipelException;

	/**
	 * The CREATE and REMOVE statement texts come from the caller, while PDPOSequence keeps its own
	 * in fields of the same names.
	 */
	void updateRelatedChildren(String CREATE, String REMOVE, long parentID, List objectList) throws ServerArchipelException;

	double getSumAmount(String amountColumn, String tableName, SelectionCriteria sc) throws ServerArchipelException;

	void updateStatus(String tableName, long id, long newStatusID) throws ServerArchipelException;

	void updateColumn(String tableName, String columnName, long id, Object value) throws ServerArchipelException;

	void updateColumn(String tableName, String columnName, long id, Object value, int sqlType) throws ServerArchipelException;

	/**
	 * This widest form selects the row by any column and value instead of an ID.
	 */
	void updateColumn(String tableName, String columnWhere, Object valueWhere, String columnToUpdate, Object value, int sqlType)
			throws ServerArchipelException;

	void updateByAddingToColumn(String tableName, String columnWhere, Object valueWhere, String columnToUpdate, Object value)
			throws ServerArchipelException;

	/**
	 * Rows can be matched by one column, by two columns, or by lists of columns and values.
	 */
	void removeRecords(String tableName, ArrayList columnsWhere, ArrayList valuesWhere) throws ServerArchipelException;

	void removeRecords(String tableName, String columnWhere, Object valueWhere) throws ServerArchipelException;

	void removeRecords(String tableName, String columnWhere, Object valueWhere, String columnWhere2, Object valueWhere2)
			throws ServerArchipelException;

	Object selectOneColumnGeneric(String sqlStatement) throws ServerArchipelException;

	Object selectOneColumnGeneric(String sqlStatement, SelectionCriteria sc) throws ServerArchipelException;

	Object selectOneColumnGeneric(String sqlStatement, SelectionCriteria sc, Class type) throws ServerArchipelException;
}
