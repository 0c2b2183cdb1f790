// Stand-in for the report engine API: the permissions a user can have.
package com.inet.permissions;

/**
 * Permissions that guard parts of the server.
 */
public enum Permission {
    /** May change the server configuration. */
    CONFIGURATION
}
