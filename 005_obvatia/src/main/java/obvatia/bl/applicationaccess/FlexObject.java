/*
 * Serializable holder of an untyped value and an int datatype code; the code can be set, but this
 * class has no getter for it.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class FlexObject implements Serializable {

	private Object value;
	private int datatype;

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setDatatype(int datatype) {
		this.datatype = datatype;
	}
}
