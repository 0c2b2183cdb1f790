// Stand-in for the report engine API: the life cycle of a server plug-in.
package com.inet.plugin;

/**
 * A plug-in of the server. The {@link ServerPluginManager} calls registerHelp, registerExtension
 * and init in this order when it loads the plug-in.
 */
public interface ServerPlugin {

    /**
     * @param container takes the plug-in's help pages
     */
    void registerHelp( HelpProviderContainer container );

    /**
     * @param spm takes the extensions the plug-in offers
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * Called after all extensions are registered.
     *
     * @param spm the plug-in manager
     */
    void init( ServerPluginManager spm );

    /**
     * Called when the server configuration is reset.
     */
    void reset();

    /**
     * Called when the server restarts.
     */
    void restart();
}
