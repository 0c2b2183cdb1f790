package obvatia.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import obvatia.bl.PersistentObject;

/**
 * The filter of a query, built by the client and turned into SQL by the data layer: a list of
 * conditions (field, relational operator, value, boolean operator), the columns to show, the
 * columns to order by and the range of rows to read.
 * <p>
 * Relational operators: 1 =, 2 &lt;&gt;, 3 &gt;, 4 &gt;=, 5 &lt;=, 6 &lt;, 7 LIKE '%v%', 8 LIKE
 * 'v%', 11 prefix LIKE, 12 contains LIKE, 13 IS NULL, 14 IS NOT NULL, 15 LIKE '%v', 16 upper-case
 * LIKE, 17 IN (list of values). Boolean operators: 9 AND, 10 OR.
 * <p>
 * A begin row of 0 asks for the number of rows instead of the rows.
 * <p>
 * A filter can be saved for a grid under a name, for its owner or for everybody (global "Y").
 */
public class SelectionCriteria extends PersistentObject {

	private ArrayList<ConditionObject> conditions = new ArrayList<>();
	private ArrayList<Integer> visibleColumns = new ArrayList<>();
	private ArrayList<Integer> orderedColumns = new ArrayList<>();
	private long beginRow;
	private long endRow;
	private String name;
	private String isGlobal;

	/**
	 * One condition of the filter.
	 */
	public static class ConditionObject implements Serializable {

		private String field;
		private int relOperator;
		private Object value;
		/**
		 * A condition made with the empty constructor is joined with AND (9).
		 */
		private int boolOperator = 9;

		public ConditionObject() {
		}

		public ConditionObject(String field, int relOperator, Object value, int boolOperator) {
			this.field = field;
			this.relOperator = relOperator;
			this.value = value;
			this.boolOperator = boolOperator;
		}

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}

		public int getRelOperator() {
			return relOperator;
		}

		public void setRelOperator(int relOperator) {
			this.relOperator = relOperator;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public int getBoolOperator() {
			return boolOperator;
		}

		@Override
		public String toString() {
			return field + " " + relOperator + " " + value + " " + boolOperator;
		}
	}

	public void addCondition(String field, int relOperator, Object value, int boolOperator) {
		conditions.add(new ConditionObject(field, relOperator, value, boolOperator));
	}

	/**
	 * Inserts the condition at the index; a negative index or one past the end adds it at the end.
	 */
	public void addCondition(String field, int relOperator, Object value, int boolOperator, int index) {
		ConditionObject condition = new ConditionObject(field, relOperator, value, boolOperator);
		if (index < 0 || index >= conditions.size()) {
			conditions.add(condition);
		} else {
			conditions.add(index, condition);
		}
	}

	public void addCondition(ConditionObject condition) {
		conditions.add(condition);
	}

	/**
	 * Replaces the conditions on the field by this one.
	 */
	public void addConditionWithDeletePrevious(String field, int relOperator, Object value, int boolOperator) {
		// The field is compared without case. A null field matches no condition, so nothing is
		// removed then.
		conditions.removeIf(condition -> condition.getField() != null && condition.getField().equalsIgnoreCase(field));
		addCondition(field, relOperator, value, boolOperator);
	}

	/**
	 * Adds "field = value" joined with AND.
	 */
	public void addEqualCondition(String field, Object value) {
		addCondition(field, 1, value, 9);
	}

	public ArrayList<ConditionObject> getConditions() {
		// This is the live list: changes made through it change this filter.
		return conditions;
	}

	public int getNoConditions() {
		return conditions.size();
	}

	/**
	 * The first condition on the field (compared without case), or null.
	 */
	public ConditionObject getConditionForField(String field) {
		for (ConditionObject condition : conditions) {
			if (condition.getField() != null && condition.getField().equalsIgnoreCase(field)) {
				return condition;
			}
		}
		return null;
	}

	/**
	 * Every condition on the field (compared without case).
	 */
	public List<ConditionObject> getConditionsForField(String field) {
		List<ConditionObject> result = new ArrayList<>();
		for (ConditionObject condition : conditions) {
			if (condition.getField() != null && condition.getField().equalsIgnoreCase(field)) {
				result.add(condition);
			}
		}
		return result;
	}

	/**
	 * The index of the first condition on the field (compared without case), or -1.
	 */
	public int getIndexForField(String field) {
		for (int i = 0; i < conditions.size(); i++) {
			if (conditions.get(i).getField() != null && conditions.get(i).getField().equalsIgnoreCase(field)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Removes the first condition on the field and returns it, or returns null.
	 */
	public ConditionObject getAndRemoveCondition(String field) {
		ConditionObject condition = getConditionForField(field);
		if (condition != null) {
			// Removes that exact object. ConditionObject has no equals of its own, so removal is
			// by identity.
			conditions.remove(condition);
		}
		return condition;
	}

	/**
	 * Removes every condition on the field and returns their values; the value of a condition
	 * holding a collection gives each of its elements.
	 */
	public List<Object> getValuesForFieldAndDelete(String field) {
		List<Object> values = new ArrayList<>();
		// The iterator removes while looping, which a for-each loop cannot do without a
		// ConcurrentModificationException.
		Iterator<ConditionObject> it = conditions.iterator();
		while (it.hasNext()) {
			ConditionObject condition = it.next();
			if (condition.getField() != null && condition.getField().equalsIgnoreCase(field)) {
				// A condition with the value "A" and one with the list [B, C] give [A, B, C]. A
				// null value is added as null.
				if (condition.getValue() instanceof Collection) {
					values.addAll((Collection<?>) condition.getValue());
				} else {
					values.add(condition.getValue());
				}
				it.remove();
			}
		}
		return values;
	}

	/** @return whether the condition was there */
	public boolean removeCondition(ConditionObject condition) {
		// Matches by identity, since ConditionObject does not override equals.
		return conditions.remove(condition);
	}

	/**
	 * Removes the conditions with this field (compared without case), operator, value and
	 * boolean operator.
	 */
	public void removeCondition(String field, int relOperator, Object value, int boolOperator) {
		// Objects.equals lets a null value match a condition whose value is null.
		conditions.removeIf(condition -> condition.getField() != null && condition.getField().equalsIgnoreCase(field)
				&& condition.getRelOperator() == relOperator && java.util.Objects.equals(condition.getValue(), value)
				&& condition.getBoolOperator() == boolOperator);
	}

	public void resetConditions() {
		conditions.clear();
	}

	public String getField(int index) {
		// The index getters throw IndexOutOfBoundsException for an index outside the conditions.
		return conditions.get(index).getField();
	}

	public int getRelOperator(int index) {
		return conditions.get(index).getRelOperator();
	}

	public Object getValue(int index) {
		return conditions.get(index).getValue();
	}

	public int getBoolOperator(int index) {
		return conditions.get(index).getBoolOperator();
	}

	/**
	 * The number of values the conditions bind: one per condition, none for IS NULL (13) and IS
	 * NOT NULL (14).
	 */
	public int getNoOfConditionsUsedToBindVariables() {
		int count = 0;
		for (ConditionObject condition : conditions) {
			// Example: the conditions =, LIKE and IS NULL bind 2 values.
			if (condition.getRelOperator() != 13 && condition.getRelOperator() != 14) {
				count++;
			}
		}
		return count;
	}

	public ArrayList<Integer> getVisibleColumns() {
		// This is the live list; callers fill in the column indexes through it.
		return visibleColumns;
	}

	public ArrayList<Integer> getOrderedColumns() {
		return orderedColumns;
	}

	/**
	 * Column indexes to order by, offset by one; a negative index orders descending. Null means
	 * no order.
	 */
	public void setOrderedColumns(ArrayList<Integer> orderedColumns) {
		// Null becomes an empty list, so the getter never returns null. A given list is kept, not
		// copied. Example: ascending on column 0 and descending on column 2 is [1, -3].
		this.orderedColumns = orderedColumns == null ? new ArrayList<>() : orderedColumns;
	}

	public long getBeginRow() {
		return beginRow;
	}

	public void setBeginRow(long beginRow) {
		this.beginRow = beginRow;
	}

	public long getEndRow() {
		return endRow;
	}

	public void setEndRow(long endRow) {
		this.endRow = endRow;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * "Y" when the saved filter is for everybody.
	 */
	public String getIsGlobal() {
		return isGlobal;
	}

	public void setIsGlobal(String isGlobal) {
		this.isGlobal = isGlobal;
	}

	/**
	 * A copy whose conditions and column lists can be changed without touching this one.
	 */
	@Override
	public PersistentObject makeCopy() {
		SelectionCriteria copy = (SelectionCriteria) super.makeCopy();
		// New lists and new condition objects, so edits on the copy leave this filter alone. The
		// condition values themselves are shared.
		copy.conditions = new ArrayList<>();
		for (ConditionObject condition : conditions) {
			copy.conditions.add(new ConditionObject(condition.getField(), condition.getRelOperator(), condition.getValue(),
					condition.getBoolOperator()));
		}
		// Integer elements cannot change, so copying the lists is enough.
		copy.visibleColumns = new ArrayList<>(visibleColumns);
		copy.orderedColumns = new ArrayList<>(orderedColumns);
		return copy;
	}
}
