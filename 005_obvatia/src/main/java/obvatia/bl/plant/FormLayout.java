/*
 * Holds a code and a reference to a form layout statement. The statement has both a getter and a
 * setter, while code can be set but not read back in this class.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class FormLayout extends PersistentObject {

	private FormLayoutStatement formLayoutStatement;
	private String code;
	public FormLayout() {
		this(-1);
	}

	public FormLayout(long id) {
		super(id);
	}

	public FormLayoutStatement getFormLayoutStatement() {
		return formLayoutStatement;
	}

	public void setFormLayoutStatement(FormLayoutStatement formLayoutStatement) {
		this.formLayoutStatement = formLayoutStatement;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
