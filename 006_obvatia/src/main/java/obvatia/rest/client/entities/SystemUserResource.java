package obvatia.rest.client.entities;

import obvatia.bl.applicationaccess.SysUserProfile;

/**
 * Client-side data holder for a SysUserProfile.
 */
public class SystemUserResource extends PersistentResource<SysUserProfile> {
}
