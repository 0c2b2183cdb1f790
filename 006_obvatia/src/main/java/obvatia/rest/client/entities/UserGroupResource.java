/*
 * Read-only group name and description for the client. The constructor also sets the inherited ID,
 * and with no setters the name and description are fixed at creation.
 */
package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.UserGroup;

/**
 * Client-side data holder for a UserGroup.
 */
public class UserGroupResource extends PersistentResource<UserGroup> {

	private String groupName;
	private String description;

	public String getGroupName() {
		return groupName;
	}

	public String getDescription() {
		return description;
	}

	public UserGroupResource(long id, String groupName, String description) {
		setId(id);
		this.groupName = groupName;
		this.description = description;
	}
}
