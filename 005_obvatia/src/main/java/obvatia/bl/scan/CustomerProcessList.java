/*
 * Ties a SortingColor to a Workstation as one customer process list. CustomerProcessListDetail
 * rows point to it. Both references are null until set.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.product.SortingColor;

public class CustomerProcessList extends PersistentObject {

	private SortingColor sortingcolor;
	private Workstation workstation;

	public CustomerProcessList() {
		this(-1);
	}

	public CustomerProcessList(long id) {
		super(id);
	}

	public SortingColor getSortingcolor() {
		return sortingcolor;
	}

	public void setSortingcolor(SortingColor sortingcolor) {
		this.sortingcolor = sortingcolor;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}


	public Workstation getWorkstation() {
		return workstation;
	}
}
