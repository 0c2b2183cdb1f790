// Stand-in for the report engine API: the help pages of a plug-in.
package com.inet.plugin.help;

import com.inet.permissions.Permission;

/**
 * The help of a plug-in: its id, its number in the help index and the permission needed to read it.
 */
public class HelpProviderImpl {

    private final String id;

    private final int helpIndex;

    private final Permission permission;

    /**
     * @param id the help id
     * @param helpIndex the number of the help in the help index
     * @param permission the permission needed to read the help
     */
    public HelpProviderImpl( String id, int helpIndex, Permission permission ) {
        this.id = id;
        this.helpIndex = helpIndex;
        this.permission = permission;
    }

    public String getId() {
        return id;
    }
}
