/*
 * Ties one dialog to a customer-specific user instruction and a general one; the three references
 * start null and are stored as given.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class UserInstructionPerScreen extends PersistentObject {

	private Dialogs dialog;
	/**
	 * Nothing here makes the two instruction kinds exclusive, so readers must handle both being
	 * set, one being set or neither.
	 */
	private CustomerUserInstruction customerUserInstruction;
	private GeneralUserInstruction generalUserInstruction;

	public UserInstructionPerScreen() {
		this(-1);
	}

	public UserInstructionPerScreen(long id) {
		super(id);
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public CustomerUserInstruction getCustomerUserInstruction() {
		return customerUserInstruction;
	}

	public void setCustomerUserInstruction(CustomerUserInstruction customerUserInstruction) {
		this.customerUserInstruction = customerUserInstruction;
	}

	public GeneralUserInstruction getGeneralUserInstruction() {
		return generalUserInstruction;
	}

	public void setGeneralUserInstruction(GeneralUserInstruction generalUserInstruction) {
		this.generalUserInstruction = generalUserInstruction;
	}

}
