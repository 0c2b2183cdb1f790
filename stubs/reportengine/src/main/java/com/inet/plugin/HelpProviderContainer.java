// Stand-in for the report engine API: collects the help pages of the plug-ins.
package com.inet.plugin;

import com.inet.plugin.help.HelpProviderImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the help providers of the loaded plug-ins, one per help id.
 */
public class HelpProviderContainer {

    private final Map<String, HelpProviderImpl> providers = new ConcurrentHashMap<>();

    /**
     * @param provider the help of a plug-in; it replaces an earlier one of the same id
     * @param topics the help topics the provider adds, none for its own pages only
     */
    public void add( HelpProviderImpl provider, String[] topics ) {
        providers.put( provider.getId(), provider );
    }
}
