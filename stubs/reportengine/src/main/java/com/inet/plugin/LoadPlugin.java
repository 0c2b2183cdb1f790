// Stand-in for the report engine API: smallest example of the engine loading plug-ins.
package com.inet.plugin;

/**
 * Loads the plug-ins named by their class names, as the engine does at start.
 * Example: {@code LoadPlugin com.inet.imageio.ext.ImageIoExtServerPlugin}
 */
public class LoadPlugin {

    public static void main( String[] args ) throws ReflectiveOperationException {
        for( String className : args ) {
            ServerPluginManager.getInstance().load( className );
        }
    }
}
