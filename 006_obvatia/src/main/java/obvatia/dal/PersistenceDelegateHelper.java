package obvatia.dal;

import obvatia.util.SelectionCriteria;
import obvatia.util.SessionCache;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Builds the SQL of the grids from selection criteria: the WHERE conditions with their bind
 * variables, and the select of the visible columns with order and row window. A row window
 * select ends with two placeholders, end row then begin row (PersistenceDelegate
 * .doBindRowLoadVariables); a count select (begin row 0) has none.
 * <p>
 * Relational operators as in SelectionCriteria: 1 =, 2 &lt;&gt;, 3 &gt;, 4 &gt;=, 5 &lt;=, 6 &lt;,
 * 7/8/15 LIKE, 11/12/16 upper-case LIKE, 13 IS NULL, 14 IS NOT NULL, 17 IN; boolean operators
 * 9 AND, 10 OR (joining a condition to the next one).
 */
public class PersistenceDelegateHelper {

	/** Session variables of PersistenceDelegate. */
	private static final String ADDITIONAL_COLUMNS = "additionalColumnsByRowNum";
	private static final String DUPLICATE_COLUMNS = "duplicateColumnsByRowNum";

	private static final int OR = 10;
	private static final int IN = 17;

	private final Class<?> owner;

	public PersistenceDelegateHelper(Class<?> owner) {
		this.owner = owner;
	}

	/**
	 * The additional columns the owner set for the current session (the same session variable
	 * PersistenceDelegate reads); none when it set none.
	 */
	public Object[][] getAdditionalColumnsByRowNumOverride() {
		return SessionCache.getSessionVariable(owner, ADDITIONAL_COLUMNS, new Object[0][]);
	}

	/**
	 * Sets the additional columns of the class for the current session.
	 */
	public void setAdditionalColumnsByRowNumOverride(Object[][] additionalColumns, Class<?> forClass) {
		SessionCache.setSessionVariable(forClass, ADDITIONAL_COLUMNS, additionalColumns);
	}

	/** The duplicate columns the owner set for the current session; none when it set none. */
	public int[][] getDuplicateColumnsByRowNumOverride() {
		return SessionCache.getSessionVariable(owner, DUPLICATE_COLUMNS, new int[0][]);
	}

	/**
	 * Per row of the additional columns, whether one of its column indexes is visible.
	 */
	public boolean[] getVisibleAdditionalColumns(SelectionCriteria sc, IDynamicSqlHelper helper) {
		Object[][] additional = helper.getAdditionalColumnsByRowNumOverride();
		boolean[] result = new boolean[additional == null ? 0 : additional.length];
		TreeSet<Integer> visible = visibleWithoutDuplicates(sc, helper);
		for (int i = 0; i < result.length; i++) {
			for (int j = 0; j < additional[i].length - 1; j++) {
				if (visible.contains(additional[i][j])) {
					result[i] = true;
				}
			}
		}
		return result;
	}

	/**
	 * Flags of the visible column indexes below maxCol.
	 */
	public boolean[] getVisibleColumns(SelectionCriteria sc, int maxCol) {
		boolean[] result = new boolean[maxCol];
		for (Integer idx : sc.getVisibleColumns()) {
			if (idx != null && idx >= 0 && idx < maxCol) {
				result[idx] = true;
			}
		}
		return result;
	}

	/*
	 * Conditions.
	 */

	public String getOneWhereClause(String fieldName, String propertyName, int relOperator, String value, boolean buildValue) {
		String v = buildValue ? literal(value) : value;
		switch (relOperator) {
			case 1:
				return fieldName + " = " + v;
			case 2:
				return fieldName + " <> " + v;
			case 3:
				return fieldName + " > " + v;
			case 4:
				return fieldName + " >= " + v;
			case 5:
				return fieldName + " <= " + v;
			case 6:
				return fieldName + " < " + v;
			case 7:
			case 8:
			case 15:
				return fieldName + " LIKE " + v;
			case 11:
			case 12:
			case 16:
				return "UPPER(" + fieldName + ") LIKE " + v;
			case 13:
				return fieldName + " IS NULL";
			case 14:
				return fieldName + " IS NOT NULL";
			case IN:
				return fieldName + " IN (" + v + ")";
			default:
				throw new IllegalArgumentException("Wrong relational operator " + relOperator + " for " + propertyName + " in " + owner.getSimpleName());
		}
	}

	/**
	 * The condition on the column for the property with a bound value ("?"); note the order: the
	 * property first, then the column (as the product list callers pass them).
	 */
	public String getOneWhereClause(String propertyName, String fieldName, int relOperator) {
		return getOneWhereClause(fieldName, propertyName, relOperator, "?", false);
	}

		private static String literal(String value) {
		return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
	}

	/**
	 * The conditions of the criteria, in parentheses and without WHERE; null when there are none.
	 */
	public String getSQLWhere(SelectionCriteria sc, IDynamicSqlHelper helper) {
		if (sc == null || sc.getNoConditions() == 0) {
			return null;
		}
		StringBuilder where = new StringBuilder("(");
		for (int i = 0; i < sc.getNoConditions(); i++) {
			if (i > 0) {
				where.append(sc.getBoolOperator(i - 1) == OR ? " OR " : " AND ");
			}
			String property = sc.getField(i);
			String column = helper.getDBColumnByProperty(property);
			String placeholder = sc.getRelOperator(i) == IN ? placeholders(sc.getValue(i)) : "?";
			where.append(getOneWhereClause(column == null ? property : column, property, sc.getRelOperator(i), placeholder, false));
		}
		return where.append(')').toString();
	}

	private static String placeholders(Object values) {
		int count = values instanceof Collection ? ((Collection<?>) values).size() : 1;
		StringBuilder text = new StringBuilder("?");
		for (int i = 1; i < count; i++) {
			text.append(", ?");
		}
		return text.toString();
	}

	/**
	 * Binds the values of the conditions from the position on, in the order of getSQLWhere.
	 * @return the next free position
	 */
	public int doBindVariables(int startBindingFrom, PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
		int position = startBindingFrom;
		for (int i = 0; i < sc.getNoConditions(); i++) {
			int relOperator = sc.getRelOperator(i);
			if (relOperator == 13 || relOperator == 14) {
				continue;
			}
			Object value = sc.getValue(i);
			if (relOperator == IN && value instanceof Collection) {
				for (Object element : (Collection<?>) value) {
					stmt.setObject(position++, bindable(element));
				}
			} else {
				stmt.setObject(position++, binding(relOperator, bindable(value)));
			}
		}
		return position;
	}

	/** The value to bind for condition i of the criteria (wildcards and upper case as the operator needs). */
	public Object getBinding(int i, SelectionCriteria sc) {
		return binding(sc.getRelOperator(i), bindable(sc.getValue(i)));
	}

		private static Object bindable(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "Y" : "N";
		}
		return value;
	}

	private static Object binding(int relOperator, Object value) {
		if (value == null) {
			return null;
		}
		String text = value.toString();
		switch (relOperator) {
			case 7:
				return "%" + text + "%";
			case 8:
				return text + "%";
			case 15:
				return "%" + text;
			case 11:
				return text.toUpperCase(Locale.ROOT) + "%";
			case 12:
				return "%" + text.toUpperCase(Locale.ROOT) + "%";
			case 16:
				return text.toUpperCase(Locale.ROOT);
			default:
				return value;
		}
	}

	/*
	 * Selects.
	 */

	public String prepareDynamicSql(SelectionCriteria sc, String fromWhere, String fixedColumns, String idColumn, IDynamicSqlHelper helper) {
		return prepareDynamicSql(sc, fromWhere, fixedColumns, idColumn, helper, null, null);
	}

	/**
	 * @param sqlStatement the whole select (columns and fromWhere) to window, instead of one built
	 *                     from the visible columns
	 */
	public String prepareDynamicSql(SelectionCriteria sc, String fromWhere, String fixedColumns, String idColumn, IDynamicSqlHelper helper,
			String sqlStatement) {
		return prepareDynamicSql(sc, fromWhere, fixedColumns, idColumn, helper, sqlStatement, null);
	}

	/**
	 * @param sqlHint an optimizer hint put after SELECT
	 */
	public String prepareDynamicSql(SelectionCriteria sc, String fromWhere, String fixedColumns, String idColumn, IDynamicSqlHelper helper,
			String sqlStatement, String sqlHint) {
		return build(sc, fromWhere, fixedColumns, idColumn, helper, sqlStatement, sqlHint, false);
	}

	/**
	 * Like prepareDynamicSql, the visible columns selected under the aliases C&lt;index&gt; and ordered
	 * by them (for selects with DISTINCT).
	 */
	public String prepareDynamicSqlWithOrderByAliases(SelectionCriteria sc, String fromWhere, String fixedColumns, String idColumn,
			String sqlStatement, String sqlHint, int maxColumn, IDynamicSqlHelper helper) {
		return build(sc, fromWhere, fixedColumns, idColumn, helper, sqlStatement, sqlHint, true);
	}

	private String build(SelectionCriteria sc, String fromWhere, String fixedColumns, String idColumn, IDynamicSqlHelper helper, String sqlStatement,
			String sqlHint, boolean aliases) {
		String select = "select " + (sqlHint == null ? "" : sqlHint + " ");
		if (sc.getBeginRow() == 0) {
			return select + "count(*) " + fromWhere;
		}
		String query;
		if (sqlStatement != null) {
			query = sqlStatement.trim().toLowerCase(Locale.ROOT).startsWith("select") ? sqlStatement : "select " + sqlStatement;
		} else {
			query = select + columns(sc, fixedColumns, helper, aliases) + " " + fromWhere;
		}
		if (!query.toLowerCase(Locale.ROOT).contains("order by")) {
			query = query + orderBy(sc, idColumn, helper, aliases);
		}
		return "select * from (select q_.*, rownum rnum_ from (" + query + ") q_ where rownum <= ?) where rnum_ >= ?";
	}

	/**
	 * The fixed columns, then the additional columns of the visible ones, then the visible
	 * columns in index order (duplicates left out).
	 */
	/**
	 * The columns of the visible grid column indexes (Integer), comma separated, each under the
	 * alias C&lt;index&gt; so that a column selected twice (a fixed one too) keeps a name of its own
	 * in the wrapping selects, preceded by the additional columns of the helper that one of them
	 * needs when withAdditional.
	 */
	public String getNeededColumnNames(List<?> visibleColumns, boolean withAdditional, IDynamicSqlHelper helper) {
		TreeSet<Integer> visible = new TreeSet<>();
		if (visibleColumns != null) {
			for (Object o : visibleColumns) {
				visible.add(((Number) o).intValue());
			}
		}
		List<String> columns = new ArrayList<>();
		Object[][] additional = withAdditional ? helper.getAdditionalColumnsByRowNumOverride() : null;
		if (additional != null) {
			for (Object[] row : additional) {
				for (int j = 0; j < row.length - 1; j++) {
					if (visible.contains(row[j])) {
						columns.add((String) row[row.length - 1]);
						break;
					}
				}
			}
		}
		for (Integer idx : visible) {
			String column = helper.getDBColumnNameByIndex(idx);
			if (column != null && !column.trim().isEmpty()) {
				columns.add(column + " C" + idx);
			}
		}
		return String.join(", ", columns);
	}

		private String columns(SelectionCriteria sc, String fixedColumns, IDynamicSqlHelper helper, boolean aliases) {
		List<String> columns = new ArrayList<>();
		if (fixedColumns != null && !fixedColumns.trim().isEmpty()) {
			columns.add(fixedColumns);
		}
		TreeSet<Integer> visible = visibleWithoutDuplicates(sc, helper);
		Object[][] additional = helper.getAdditionalColumnsByRowNumOverride();
		if (additional != null) {
			for (Object[] row : additional) {
				for (int j = 0; j < row.length - 1; j++) {
					if (visible.contains(row[j])) {
						columns.add((String) row[row.length - 1]);
						break;
					}
				}
			}
		}
		for (Integer idx : visible) {
			String column = helper.getDBColumnNameByIndex(idx);
			if (column != null && !column.trim().isEmpty()) {
				columns.add(aliases ? column + " C" + idx : column);
			}
		}
		return String.join(", ", columns);
	}

	private static TreeSet<Integer> visibleWithoutDuplicates(SelectionCriteria sc, IDynamicSqlHelper helper) {
		TreeSet<Integer> visible = new TreeSet<>(sc.getVisibleColumns());
		int[][] duplicates = helper.getDuplicateColumnsByRowNumOverride();
		if (duplicates != null) {
			for (int[] row : duplicates) {
				if (row.length > 0 && visible.contains(row[0])) {
					for (int j = 1; j < row.length; j++) {
						visible.remove(row[j]);
					}
				}
			}
		}
		return visible;
	}

	/**
	 * The ordered columns (offset by one, negative for descending), then the ID column so the
	 * row window is stable.
	 */
	private static String orderBy(SelectionCriteria sc, String idColumn, IDynamicSqlHelper helper, boolean aliases) {
		List<String> order = new ArrayList<>();
		TreeSet<Integer> selected = aliases ? visibleWithoutDuplicates(sc, helper) : null;
		for (Integer ordered : sc.getOrderedColumns()) {
			if (ordered == null || ordered == 0) {
				continue;
			}
			int idx = Math.abs(ordered) - 1;
			String column = aliases ? selectedAlias(selected, idx, helper) : helper.getDBColumnNameByIndexOrderBy(idx);
			if (column != null && !column.trim().isEmpty()) {
				order.add(column + (ordered < 0 ? " DESC" : ""));
			}
		}
		if (idColumn != null && !idColumn.trim().isEmpty()) {
			order.add(idColumn);
		}
		return order.isEmpty() ? "" : " order by " + String.join(", ", order);
	}

	/** The alias of the column when the select has it; null otherwise. */
	private static String selectedAlias(TreeSet<Integer> selected, int idx, IDynamicSqlHelper helper) {
		String column = helper.getDBColumnNameByIndex(idx);
		return selected.contains(idx) && column != null && !column.trim().isEmpty() ? "C" + idx : null;
	}
}
