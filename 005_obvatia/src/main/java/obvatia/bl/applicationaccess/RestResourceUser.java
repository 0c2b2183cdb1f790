/*
 * Persistent grant of one REST resource to one system user, with separate retrieve, create, update
 * and delete permission values.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.rest.RestResource;

public class RestResourceUser extends PersistentObject {

	private RestResource restResource;
	/**
	 * The user is held as a SystemUserDTO rather than as a full SysUserProfile.
	 */
	private SystemUserDTO restSystemUser;
	/**
	 * The allow values are ints rather than booleans, and this class stores whatever int it is
	 * given without mapping it to yes or no.
	 */
	private int allowRetrieve;
	private int allowCreate;
	private int allowUpdate;
	private int allowDelete;

	public RestResourceUser() {
		this(-1);
	}

	public RestResourceUser(long id) {
		super(id);
	}

	public RestResource getRestResource() {
		return restResource;
	}

	public void setRestResource(RestResource restResource) {
		this.restResource = restResource;
	}

	public SystemUserDTO getRestSystemUser() {
		return restSystemUser;
	}

	public void setRestSystemUser(SystemUserDTO restSystemUser) {
		this.restSystemUser = restSystemUser;
	}

	public int getAllowRetrieve() {
		return allowRetrieve;
	}

	public void setAllowRetrieve(int allowRetrieve) {
		this.allowRetrieve = allowRetrieve;
	}

	public int getAllowCreate() {
		return allowCreate;
	}

	public void setAllowCreate(int allowCreate) {
		this.allowCreate = allowCreate;
	}

	public int getAllowUpdate() {
		return allowUpdate;
	}

	public void setAllowUpdate(int allowUpdate) {
		this.allowUpdate = allowUpdate;
	}

	public int getAllowDelete() {
		return allowDelete;
	}

	public void setAllowDelete(int allowDelete) {
		this.allowDelete = allowDelete;
	}

}
