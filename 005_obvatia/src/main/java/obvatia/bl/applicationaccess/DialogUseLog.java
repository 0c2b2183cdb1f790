package obvatia.bl.applicationaccess;

import java.util.Date;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * One use of a dialog: which user opened it, on which plant and workstation, and when it was
 * opened and closed.
 */
public class DialogUseLog extends PersistentObject {

	private Plant plant;
	private Workstation workstation;
	private Dialogs dialog;
	private Date openTimestamp;
	private Date loggedDate;
	private Date closeTimestamp;

	public DialogUseLog() {
		this(-1);
	}

	public DialogUseLog(long id) {
		super(id);
	}

	/**
	 * Starts with ID -1; the open, logged and close dates stay null until set.
	 */
	public DialogUseLog(Plant plant, Workstation workstation, Dialogs dialog) {
		this(-1);
		this.plant = plant;
		this.workstation = workstation;
		this.dialog = dialog;
	}

	/**
	 * The key under which the open uses of the same dialog by the same user on the same plant and
	 * workstation are kept together.
	 */
	public DialogUseLogKey toDialogUseLogKey() {
		// A missing plant, workstation or dialog becomes -1, so logs that lack the same part still
		// share one key. For example, plant 3 with no workstation gives the key (3, -1, dialog ID,
		// user ID). The user ID comes from getSystemUserID.
		return new DialogUseLogKey(plant == null ? -1 : plant.getID(), workstation == null ? -1 : workstation.getID(),
				dialog == null ? -1 : dialog.getID(), getSystemUserID());
	}

	public void setOpenTimestamp(Date openTimestamp) {
		this.openTimestamp = openTimestamp;
	}

	public void setLoggedDate(Date loggedDate) {
		this.loggedDate = loggedDate;
	}

	public void setCloseTimestamp(Date closeTimestamp) {
		this.closeTimestamp = closeTimestamp;
	}

	@Override
	public String toString() {
		// Missing parts print as "null", so toString also works on a log that is not fully filled
		// in.
		return "DialogUseLog: ID=" + getID() + ",dialog=" + (dialog == null ? "null" : dialog.getCode())
				+ ",plant=" + (plant == null ? "null" : String.valueOf(plant.getID()))
				+ ",workstation=" + (workstation == null ? "null" : String.valueOf(workstation.getID()))
				+ ",systemUser=" + getSystemUserID();
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public Date getOpenTimestamp() {
		return openTimestamp;
	}

	public Date getLoggedDate() {
		return loggedDate;
	}

	public Date getCloseTimestamp() {
		return closeTimestamp;
	}
}
