package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.UserGroup;

/**
 * Client-side data holder for a UserGroup.
 */
public class UserGroupResource extends PersistentResource<UserGroup> {
}
