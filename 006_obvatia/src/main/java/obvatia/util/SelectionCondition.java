package obvatia.util;

/**
 * One condition of a saved filter (a SelectionCriteria stored for a grid): the field, the
 * relational operator (see SelectionCriteria) and the value as text.
 */
public class SelectionCondition {

	private String field;
	/**
	 * One of the operator codes SelectionCriteria defines; 0 until set. The value stays text
	 * whatever the field's type.
	 */
	private int operator;
	private String value;

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
