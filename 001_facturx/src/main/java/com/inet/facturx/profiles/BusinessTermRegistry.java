package com.inet.facturx.profiles;

import com.inet.classloader.I18nMessages;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Translations and valid values of the business terms
 */
public class BusinessTermRegistry
{
    private Map<String, I18nMessages> bundles = Collections.synchronizedMap( new HashMap<>() );

    private Map<String, List<String>> validValueLists = Collections.synchronizedMap( new HashMap<>() );

    /**
     * CTOR
     */
    public BusinessTermRegistry()
    {
        // preload the known business terms
        load( "BT-102" );
        load( "BT-105" );
        load( "BT-118" );
        load( "BT-121" );
        load( "BT-125-1" );
        load( "BT-128-1" );
        load( "BT-130" );
        load( "BT-140" );
        load( "BT-145" );
        load( "BT-150" );
        load( "BT-158-1" );
        load( "BT-159" );
        load( "BT-18-1" );
        load( "BT-2-0" );
        load( "BT-21" );
        load( "BT-26" );
        load( "BT-29" );
        load( "BT-3" );
        load( "BT-30" );
        load( "BT-34-1" );
        load( "BT-40" );
        load( "BT-46" );
        load( "BT-47" );
        load( "BT-48" );
        load( "BT-49-1" );
        load( "BT-55" );
        load( "BT-60" );
        load( "BT-61" );
        load( "BT-63" );
        load( "BT-69" );
        load( "BT-71" );
        load( "BT-8" );
        load( "BT-80" );
        load( "BT-81" );
        load( "BT-97" );
        load( "BT-98" );
    }

    /**
     * Get the translation
     * 
     * @param businessTerm the id of the business term for a translation
     * @return the translation/bundle
     */
    public I18nMessages getBundle( String businessTerm )
    {
        // The check outside the lock reads the synchronized map; load only runs under the lock.
        if( !this.bundles.containsKey( businessTerm ) )
        {
            synchronized( this )
            {
                if( !this.bundles.containsKey( businessTerm ) )
                {
                    load( businessTerm );
                }
            }
        }

        // Null is returned when the term has no resource file or reading it failed.
        return this.bundles.get( businessTerm );
    }

    /**
     * Get the valid values
     * 
     * @param businessTerm the id of the business term
     * @return the list of valid values s
     */
    public List<String> getValidValues( String businessTerm )
    {
        if( !this.validValueLists.containsKey( businessTerm ) )
        {
            synchronized( this )
            {
                if( !this.validValueLists.containsKey( businessTerm ) )
                {
                    load( businessTerm );
                }
            }
        }

        return this.validValueLists.get( businessTerm );
    }

    private void load( String businessTerm )
    {
        I18nMessages bt = null;
        List<String> validValues = null;

        try (InputStream stream = getClass().getResourceAsStream( "businessterms/" + businessTerm + ".properties" ))
        {
            if( stream != null )
            {
                Properties p = new Properties();
                p.load( stream );

                // Valid values are the property keys, in no fixed order.
                validValues = new ArrayList<>( p.stringPropertyNames() );

                String name = getClass().getPackage().getName() + ".businessterms." + businessTerm;
                bt = new I18nMessages( name, this );
            }
        }
        catch( Exception e )
        {
            // ignored, store what could be read
        }
        // Null is stored even on failure, so a term that is missing or unreadable is never loaded
        // again.
        this.validValueLists.put( businessTerm, validValues );
        this.bundles.put( businessTerm, bt );
    }
}
