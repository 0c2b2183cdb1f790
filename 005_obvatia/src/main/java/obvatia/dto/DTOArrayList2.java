/*
 * Holds two raw Lists under one ID. The constructor and setters keep the references as given, so
 * later changes to those lists show through the getters.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

import java.util.List;

/**
 * Two lists returned together.
 */
public class DTOArrayList2 extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private List list;
	private List list2;

	public DTOArrayList2(long id, List list, List list2) {
		super(id);
		this.list = list;
		this.list2 = list2;
	}

	public List getList() {
		return list;
	}

	public void setList(List list) {
		this.list = list;
	}

	public List getList2() {
		return list2;
	}

	public void setList2(List list2) {
		this.list2 = list2;
	}
}
