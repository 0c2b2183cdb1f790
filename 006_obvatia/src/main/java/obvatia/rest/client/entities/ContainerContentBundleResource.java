/*
 * Pairs a bundle's unique ID with the Timestamp of its creation, on top of what PersistentResource
 * holds.
 */
package obvatia.rest.client.entities;

import java.sql.Timestamp;
import obvatia.bl.delivery.ContainerContentBundle;

/**
 * Client-side data holder for a bundle scanned into a container.
 */
public class ContainerContentBundleResource extends PersistentResource<ContainerContentBundle> {

	private long uniqueBundleID;
	/**
	 * A java.sql.Timestamp kept by reference; the getter returns the same object the setter
	 * stored, so later changes to it show through.
	 */
	private Timestamp creationTimestamp;

	public long getUniqueBundleID() {
		return uniqueBundleID;
	}

	public void setUniqueBundleID(long uniqueBundleID) {
		this.uniqueBundleID = uniqueBundleID;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}
}
