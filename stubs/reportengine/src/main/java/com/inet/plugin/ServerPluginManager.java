// Stand-in for the report engine API: loads server plug-ins and keeps their extensions.
package com.inet.plugin;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads plug-ins the way the engine does and keeps the extensions they register, by type.
 */
public class ServerPluginManager {

    private static final ServerPluginManager INSTANCE = new ServerPluginManager();

    private static final Logger LOGGER = LogManager.getLogger( "PluginManager" );

    private final Map<Class<?>, List<Object>> extensions = new ConcurrentHashMap<>();

    private final Map<String, ServerPlugin> plugins = new ConcurrentHashMap<>();

    private final HelpProviderContainer help = new HelpProviderContainer();

    private ServerPluginManager() {
    }

    public static ServerPluginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Loads a plug-in: reads its {@link PluginInfo}, creates it and calls registerHelp,
     * registerExtension and init.
     *
     * @param className the class of the plug-in
     * @return the started plug-in
     * @throws ReflectiveOperationException if the class cannot be found or created
     * @throws IllegalArgumentException if the class is no plug-in or one of this id is loaded
     */
    public ServerPlugin load( String className ) throws ReflectiveOperationException {
        Class<?> type = Class.forName( className );
        PluginInfo info = type.getAnnotation( PluginInfo.class );
        if( info == null || !ServerPlugin.class.isAssignableFrom( type ) ) {
            throw new IllegalArgumentException( className + " is no server plug-in with a @PluginInfo" );
        }
        if( plugins.containsKey( info.id() ) ) {
            throw new IllegalArgumentException( "A plug-in with the id " + info.id() + " is already loaded" );
        }
        ServerPlugin plugin = (ServerPlugin)type.getDeclaredConstructor().newInstance();
        plugin.registerHelp( help );
        plugin.registerExtension( this );
        plugin.init( this );
        plugins.put( info.id(), plugin );
        LOGGER.info( "Plug-in " + info.id() + " " + info.version() + " started" );
        return plugin;
    }

    /**
     * @param type the type the extension is offered as
     * @param extension the extension
     * @param <T> the type
     */
    public <T> void register( Class<T> type, T extension ) {
        extensions.computeIfAbsent( type, t -> new CopyOnWriteArrayList<>() ).add( extension );
    }

    /**
     * @param type the type of the extensions
     * @param <T> the type
     * @return the registered extensions of the type in order of registration, empty if none
     */
    public <T> List<T> get( Class<T> type ) {
        List<T> result = new ArrayList<>();
        for( Object extension : extensions.getOrDefault( type, List.of() ) ) {
            result.add( type.cast( extension ) );
        }
        return result;
    }

    /**
     * @param type the type of the extension
     * @param <T> the type
     * @return the first registered extension of the type, or null if there is none
     */
    public <T> T getOptionalInstance( Class<T> type ) {
        List<T> all = get( type );
        return all.isEmpty() ? null : all.get( 0 );
    }
}
