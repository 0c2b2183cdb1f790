package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

public class GridView extends PersistentObjectDesc {

	private boolean shared;
	private Grid grid;
	private SysUserProfile ownerUser;

	public GridView() {
		this(-1);
	}

	public GridView(long id) {
		super(id);
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
	}

	public void setOwnerUser(SysUserProfile ownerUser) {
		this.ownerUser = ownerUser;
	}
}
