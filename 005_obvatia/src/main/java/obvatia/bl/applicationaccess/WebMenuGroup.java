package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

public class WebMenuGroup extends PersistentObject {

	private ArrayList<WebMenuDialog> allMenuDialogs;
	private String factoryDescription;
	private String strDescription;
	private String remark;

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

	public String getStrDescription() {
		return strDescription;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
