package obvatia.bl.contract;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Shared pieces of the contract compliancy checks, which compare a customer's own entities (wearer
 * functions, emblem templates and their lines and prices) column by column with the contract
 * entities they were copied from. Each entity row is a map from column name to a ContractPair
 * holding the customer value and the contract value; the key entries (WEARERFUNCTION,
 * STANDARDINVENTORY, EMBLEMTEMPLATE, EMBLEMTEMPLATELINE) hold the two row IDs, -1 for a side that has
 * no row.
 */
public final class ContractCompliancyHelper {

	public static final String WEARERFUNCTION = "WEARERFUNCTION";
	public static final String STANDARDINVENTORY = "STANDARDINVENTORY";
	public static final String EMBLEMTEMPLATE = "EMBLEMTEMPLATE";
	public static final String EMBLEMTEMPLATELINE = "EMBLEMTEMPLATELINE";

	/**
	 * Entries that hold the two row IDs rather than a column value. The IDs come from the customer
	 * table and the contract table, so they are not compared as column values.
	 */
	private static final Set<String> KEY_ENTRIES = Set.of(WEARERFUNCTION, STANDARDINVENTORY, EMBLEMTEMPLATE, EMBLEMTEMPLATELINE);
	/**
	 * Audit columns. The name is upper-cased before the lookup, so they never count as a
	 * difference.
	 */
	private static final Set<String> TECHNICAL_COLUMNS = Set.of("SYSTEMUSER_ID", "TIMESTAMP", "DBFLAG");
	/**
	 * Longest alias synonimAsContract returns.
	 */
	private static final int MAX_IDENTIFIER_LENGTH = 30;

	private ContractCompliancyHelper() {
	}

	/**
	 * Customer value and contract value of one column (or the two row IDs of a key entry; for
	 * prices the two lists of values ordered by start date).
	 */
	public static class ContractPair<T, U> {

		private final T value;
		private final U contractValue;

		public ContractPair(T value, U contractValue) {
			this.value = value;
			this.contractValue = contractValue;
		}

		public T getValue() {
			return value;
		}

		public U getContractValue() {
			return contractValue;
		}

		/** the customer value equals the contract value */
		public boolean isSymetric() {
			// Objects.equals, so two nulls match and null against a value does not. Both values
			// must already be in one form (see castColumnValue), because an Integer 5 and a Long 5
			// are not equal.
			return Objects.equals(value, contractValue);
		}

		@Override
		public String toString() {
			return value + " / " + contractValue;
		}
	}

	/**
	 * The group of entities a check belongs to, with the key entries that tie a row to its parent
	 * (e.g. a standard inventory line to its wearer function).
	 */
	public enum ComponentGroup {
		WF(WEARERFUNCTION, STANDARDINVENTORY),
		ET(EMBLEMTEMPLATE, EMBLEMTEMPLATELINE);

		private final String parentKey;
		private final String lineKey;

		ComponentGroup(String parentKey, String lineKey) {
			this.parentKey = parentKey;
			this.lineKey = lineKey;
		}

		public String getParentKey() {
			return parentKey;
		}

		public String getLineKey() {
			return lineKey;
		}
	}

	/**
	 * Customer-side tables with the contract table holding the same columns.
	 */
	public enum Entity {
		WEARERFUNCTION("CONTRACTWEARERFUNCTION"),
		DEFAULTWEARERPRICE("CONTRACTDEFWEARERPRICE"),
		STANDARDINVENTORY("CONTRACTSTDINVENTORY"),
		DEFAULTWEARERINVPRICE("CONTRACTDEFWEARINVPRICE"),
		EMBLEMTEMPLATE("CONTRACTEMBTEMP"),
		EMBLEMTEMPLATEPRICE("CONTRACTEMBTEMPPRICE"),
		EMBLEMTEMPLATELINE("CONTRACTEMBTEMPLINE"),
		EMBLEMTEMPLATELINEPRICE("CONTRACTEMBTEMPLINEPRICE"),
		EMBROIDERYCOLOR("CONTRACTEMBROIDERYCOLOR");

		private final String contractEntity;

		Entity(String contractEntity) {
			this.contractEntity = contractEntity;
		}

		public String getContractEntity() {
			return contractEntity;
		}
	}

	/**
	 * Alias of the contract copy of a column in a select that holds both: "C_" plus the column,
	 * where an "ID" ending is dropped (EMBTEMP_ID gives C_EMBTEMP_), cut to the 30 characters an
	 * identifier may have.
	 */
	public static String synonimAsContract(String columnName) {
		// Only a trailing "ID" is dropped, whether or not an underscore comes before it, so
		// EMBTEMP_ID gives C_EMBTEMP_. The cut then keeps the first 30 characters: a 30-character
		// column not ending in ID gives a 32-character alias and loses its last two characters.
		String base = columnName.endsWith("ID") ? columnName.substring(0, columnName.length() - 2) : columnName;
		String alias = "C_" + base;
		return alias.length() > MAX_IDENTIFIER_LENGTH ? alias.substring(0, MAX_IDENTIFIER_LENGTH) : alias;
	}

	/**
	 * Drops the separator after the last item of a generated column or SET list.
	 */
	public static String removeLastCharSqlStatement(String sqlStatement) {
		if (sqlStatement == null) {
			return null;
		}
		// Trailing whitespace is stripped first, so a comma followed by spaces or a line break is
		// still found. At most one comma is removed.
		String trimmed = sqlStatement.replaceAll("\\s+$", "");
		if (trimmed.endsWith(",")) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		// One space is always appended so the next clause can be concatenated directly. Null input
		// gives null.
		return trimmed + " ";
	}

	/**
	 * True for columns left out of the comparison: keys and references (_ID), audit columns and
	 * large objects.
	 */
	public static boolean filterQueryColumns(String columnName, int sqlType) {
		// Upper-cased so that lower- or mixed-case metadata names still match "_ID" and the audit
		// columns.
		String name = columnName.toUpperCase();
		if (name.endsWith("_ID") || TECHNICAL_COLUMNS.contains(name)) {
			return true;
		}
		switch (sqlType) {
		case Types.BLOB:
		case Types.CLOB:
		case Types.NCLOB:
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.LONGVARCHAR:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Brings a JDBC value into the form both sides are compared in: numbers of _ID columns as Long,
	 * other numbers as Double, dates as java.sql.Date, everything else unchanged.
	 */
	public static Object castColumnValue(String columnName, Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			Number number = (Number) value;
			// _ID columns become Long so IDs compare exactly. Every other number becomes Double,
			// so an Integer 5 on one side and a BigDecimal 5 on the other both give 5.0 and
			// compare equal.
			if (columnName != null && columnName.toUpperCase().endsWith("_ID")) {
				return number.longValue();
			}
			return value instanceof BigDecimal ? ((BigDecimal) value).doubleValue() : number.doubleValue();
		}
		// Timestamp extends java.util.Date, so it has to be caught before the general date branch.
		// The millisecond value is kept.
		if (value instanceof Timestamp) {
			return new Date(((Timestamp) value).getTime());
		}
		// java.sql.Date passes unchanged. Other java.util.Date values are wrapped so that both
		// sides have the same class for equals.
		if (value instanceof java.util.Date && !(value instanceof Date)) {
			return new Date(((java.util.Date) value).getTime());
		}
		return value;
	}

	/**
	 * Copies the parent's key entry (wearer function or emblem template) into a child row.
	 */
	public static void linkToParentEntity(ComponentGroup group, Map<String, ContractPair> childMap, Map<String, ContractPair> parentMap) {
		// The same ContractPair instance ends up in both maps. If the parent has no key entry, the
		// child is left unchanged. childMap must not be null.
		if (parentMap != null && parentMap.containsKey(group.getParentKey())) {
			childMap.put(group.getParentKey(), parentMap.get(group.getParentKey()));
		}
	}

	/**
	 * Copies the line's key entry (standard inventory or emblem template line) and, when present,
	 * the parent's key entry into a row that belongs to the line.
	 */
	public static void linkToParentEntityLine(ComponentGroup group, Map<String, ContractPair> childMap, Map<String, ContractPair> lineMap) {
		if (lineMap == null) {
			return;
		}
		// The parent key is read from lineMap too, so lineMap must already have been linked to its
		// parent for the child to receive it.
		if (lineMap.containsKey(group.getLineKey())) {
			childMap.put(group.getLineKey(), lineMap.get(group.getLineKey()));
		}
		linkToParentEntity(group, childMap, lineMap);
	}

	/**
	 * True when every row exists on both sides and all its columns are equal; otherwise the first
	 * difference is written to the output and false is returned. No rows count as compliant.
	 */
	public static boolean isCompliant(List<Map<String, ContractPair>> entityList, ComponentGroup group, StringBuilder output) {
		if (entityList == null) {
			return true;
		}
		for (Map<String, ContractPair> row : entityList) {
			// A row missing on either side is reported before any column is compared. After that,
			// only the first unequal column is reported.
			String missing = missingSide(row, group);
			if (missing != null) {
				output.append(missing);
				return false;
			}
			for (Map.Entry<String, ContractPair> entry : row.entrySet()) {
				// ID entries are skipped here because missingSide has already judged them.
				if (KEY_ENTRIES.contains(entry.getKey())) {
					continue;
				}
				if (!entry.getValue().isSymetric()) {
					output.append(describe(row, group)).append(' ').append(entry.getKey()).append(": ").append(entry.getValue().getValue())
							.append(" <> ").append(entry.getValue().getContractValue());
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * For price rows (lists of values ordered by STARTDATE): true when the prices in effect today
	 * agree on both sides, or neither side has one; otherwise the difference is written to the
	 * output.
	 */
	public static boolean isPriceCompliant(List<Map<String, ContractPair>> priceList, ComponentGroup group, StringBuilder output) {
		if (priceList == null) {
			return true;
		}
		for (Map<String, ContractPair> row : priceList) {
			// A row without STARTDATE holds no price lists and falls back to the plain column
			// comparison.
			ContractPair startDates = row.get("STARTDATE");
			if (startDates == null) {
				if (!isCompliant(List.of(row), group, output)) {
					return false;
				}
				continue;
			}
			// Each side gets its own index, because the two lists may differ in length and dates.
			// Example: customer start dates [last year, last month] and contract [last month] give
			// idx 1 and contractIdx 0, and each column is compared at those two positions.
			int idx = findCurrentDateIndex(asDateList(startDates.getValue()));
			int contractIdx = findCurrentDateIndex(asDateList(startDates.getContractValue()));
			if (idx == -1 && contractIdx == -1) {
				continue;
			}
			// Exactly one side has a price in effect today.
			if (idx == -1 || contractIdx == -1) {
				output.append(describe(row, group)).append(idx == -1 ? " no current price, contract has one" : " current price not in contract");
				return false;
			}
			for (Map.Entry<String, ContractPair> entry : row.entrySet()) {
				if (KEY_ENTRIES.contains(entry.getKey()) || "STARTDATE".equals(entry.getKey())) {
					continue;
				}
				// Column entries that are not lists are compared as they are.
				Object value = elementAt(entry.getValue().getValue(), idx);
				Object contractValue = elementAt(entry.getValue().getContractValue(), contractIdx);
				if (!Objects.equals(value, contractValue)) {
					output.append(describe(row, group)).append(' ').append(entry.getKey()).append(": ").append(value).append(" <> ").append(contractValue);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Index of the start date in effect today (the last one not after today) in a list ordered by
	 * date; -1 when there is none.
	 */
	public static int findCurrentDateIndex(List<Date> startDates) {
		if (startDates == null) {
			return -1;
		}
		long now = System.currentTimeMillis();
		int found = -1;
		// The whole list is scanned and the last qualifying index kept, so the result is the
		// current price only when the list is ascending. Null dates are skipped. Example: start
		// dates last year, last month and next month give 1.
		for (int i = 0; i < startDates.size(); i++) {
			Date date = startDates.get(i);
			if (date != null && date.getTime() <= now) {
				found = i;
			}
		}
		return found;
	}

	/**
	 * Readable dump of the rows, for debug logging.
	 */
	public static String outputEntityList(String title, List<Map<String, ContractPair>> entityList) {
		StringBuilder sb = new StringBuilder(title).append(':');
		if (entityList == null) {
			return sb.append(" none").toString();
		}
		int i = 0;
		for (Map<String, ContractPair> row : entityList) {
			sb.append("\n  [").append(i++).append(']');
			for (Map.Entry<String, ContractPair> entry : row.entrySet()) {
				sb.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
			}
		}
		return sb.toString();
	}

	private static String missingSide(Map<String, ContractPair> row, ComponentGroup group) {
		// The line key is checked first. Whichever key is found first decides alone, and the other
		// key is then not checked.
		for (String key : new String[] { group.getLineKey(), group.getParentKey() }) {
			ContractPair ids = row.get(key);
			if (ids == null) {
				continue;
			}
			if (isMissing(ids.getValue())) {
				return key + " " + ids.getContractValue() + " of the contract is missing";
			}
			if (isMissing(ids.getContractValue())) {
				return key + " " + ids.getValue() + " is not in the contract";
			}
			return null;
		}
		return null;
	}

	private static boolean isMissing(Object id) {
		// -1 marks a side with no row. Null and any ID of zero or below also count as missing.
		return id == null || (id instanceof Number && ((Number) id).longValue() <= 0);
	}

	private static String describe(Map<String, ContractPair> row, ComponentGroup group) {
		// Line rows are named by their line ID and other rows by their parent ID. A row with
		// neither is named by the group (WF or ET).
		ContractPair ids = row.containsKey(group.getLineKey()) ? row.get(group.getLineKey()) : row.get(group.getParentKey());
		String key = row.containsKey(group.getLineKey()) ? group.getLineKey() : group.getParentKey();
		return ids == null ? group.name() : key + " " + ids.getValue();
	}

	@SuppressWarnings("unchecked")
	private static List<Date> asDateList(Object value) {
		return value instanceof List ? (List<Date>) value : null;
	}

	private static Object elementAt(Object list, int idx) {
		if (!(list instanceof List)) {
			return list;
		}
		List<?> values = (List<?>) list;
		// An index outside the list, including -1, gives null.
		return idx >= 0 && idx < values.size() ? values.get(idx) : null;
	}
}
