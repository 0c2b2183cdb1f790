// Stand-in for the report engine API: translated messages of a resource bundle.
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of a resource bundle, loaded on first use through the class loader of the owner. A
 * bundle that does not exist reads as an empty bundle.
 */
public class I18nMessages {

    private final String bundleName;

    private final ClassLoader loader;

    private volatile ResourceBundle bundle;

    /**
     * @param bundleName the base name of the bundle; surrounding blanks are ignored
     * @param owner a class, or an object whose class, loads the bundle
     */
    public I18nMessages( String bundleName, Object owner ) {
        this.bundleName = bundleName.trim();
        Class<?> ownerClass = owner instanceof Class ? (Class<?>)owner : owner.getClass();
        this.loader = ownerClass.getClassLoader();
    }

    /**
     * @return the bundle of the default locale, empty if the bundle does not exist
     */
    public ResourceBundle getBundle() {
        ResourceBundle result = bundle;
        if( result == null ) {
            try {
                result = ResourceBundle.getBundle( bundleName, Locale.getDefault(), loader );
            } catch( MissingResourceException e ) {
                result = new ResourceBundle() {
                    @Override
                    protected Object handleGetObject( String key ) {
                        return null;
                    }

                    @Override
                    public Enumeration<String> getKeys() {
                        return Collections.emptyEnumeration();
                    }
                };
            }
            bundle = result;
        }
        return result;
    }

    /**
     * @param key the key of the message
     * @param args values for the placeholders {0}, {1}, ... of the message
     * @return the formatted message, or the key if the bundle has no such message
     */
    public String getMsg( String key, Object... args ) {
        ResourceBundle messages = getBundle();
        if( !messages.containsKey( key ) ) {
            return key;
        }
        String pattern = messages.getString( key );
        return args.length == 0 ? pattern : MessageFormat.format( pattern, args );
    }
}
