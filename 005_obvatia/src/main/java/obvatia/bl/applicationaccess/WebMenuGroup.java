package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

public class WebMenuGroup extends PersistentObjectDesc {

	private ArrayList<WebMenuDialog> allMenuDialogs;
	private String factoryDescription;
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

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
