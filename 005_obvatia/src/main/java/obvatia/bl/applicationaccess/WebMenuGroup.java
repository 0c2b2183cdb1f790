/*
 * Groups web menu dialogs in one entry with a factory description, a remark, an int sequence
 * number and an active switch. Its dialogs are an ArrayList set from outside. The getter returns
 * that same list, so callers adding or removing entries change the group directly.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

public class WebMenuGroup extends PersistentObjectDesc {

	private ArrayList<WebMenuDialog> allMenuDialogs;
	private String factoryDescription;
	private String remark;
	/**
	 * An int here, while WebMenuDialog keeps its sequence as a short, so copying a group value
	 * into a dialog needs a cast.
	 */
	private int sequenceNumber;
	private boolean active;

	public WebMenuGroup() {
		this(-1);
	}

	public WebMenuGroup(long id) {
		super(id);
	}

	public ArrayList<WebMenuDialog> getAllMenuDialogs() {
		return allMenuDialogs;
	}

	public void setAllMenuDialogs(ArrayList<WebMenuDialog> allMenuDialogs) {
		this.allMenuDialogs = allMenuDialogs;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public String getRemark() {
		return remark;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
