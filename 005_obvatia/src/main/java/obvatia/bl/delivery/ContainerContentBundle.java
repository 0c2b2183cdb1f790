/*
 * Links one UniqueBundle to the Container it sits in, along with the time and user profile that
 * recorded the link. Fields are set and read directly, and the creation timestamp and user stay
 * null until a caller sets them.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.scan.UniqueBundle;

import java.sql.Timestamp;

public class ContainerContentBundle extends PersistentObject {

	/**
	 * Setting this does not add the bundle to Container.getContainerContentBundles.
	 */
	private Container container;
	private Timestamp creationTimestamp;
	private SysUserProfile creationUser;
	private UniqueBundle uniqueBundle;

	public ContainerContentBundle() {
		// Passes -1 as the id to PersistentObject.
		this(-1);
	}

	public ContainerContentBundle(long id) {
		super(id);
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public SysUserProfile getCreationUser() {
		return creationUser;
	}

	public void setCreationUser(SysUserProfile creationUser) {
		this.creationUser = creationUser;
	}

	public UniqueBundle getUniqueBundle() {
		return uniqueBundle;
	}

	public void setUniqueBundle(UniqueBundle uniqueBundle) {
		this.uniqueBundle = uniqueBundle;
	}
}
