/*
 * Identifies a model node by a dotted string: its ancestors' names with lowercase letters removed,
 * the node's own name, and the absolute hash of the full dotted names. A path can be computed
 * lazily from a node at its first toString, built at once from a dotted string, or taken verbatim
 * as a search string. Ordering, equality and hashCode all go through the string form, so paths
 * built in different ways match when their strings agree.
 */
package com.inet.facturx.profiles;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.ModelPath;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Cluster a model path to a string reperesentation and a cached hashed number
 */
@InternalApi
public class ModelPathImpl implements ModelPath, Comparable<ModelPathImpl>
{
    /**
     * Full path with the hash suffix; stays null for a node-based path until toString computes it.
     */
    private String path;

    /**
     * Path without the hash suffix; it is never set for a path from createSearchPath.
     */
    private String noHashPath;

    /**
     * Source node of a lazily computed path, cleared once the string has been built.
     */
    private transient FacturModelNode node;

    private ModelPathImpl()
    {
    }

    public ModelPathImpl( FacturModelNode node )
    {
        this.node = node;
    }

    /**
     * "Invoice.Party.Name" becomes "I.P.Name" plus "." and the absolute hash code of the original
     * string "Invoice.Party.Name".
     */
    public ModelPathImpl( String path )
    {
        String[] names = path.split( "\\." );
        // A string whose last segment is all digits, such as "I.P.Name.123", is taken as a
        // finished path and kept unchanged.
        if( names.length > 0 && names[names.length - 1].matches( "\\d+" ) )
        {
            // already ends with a number, keep as it is
            noHashPath = path;
            this.path = path;
        }
        else
        {
            StringBuilder pathBuilder = new StringBuilder();
            for( int i = 0; i < names.length; i++ )
            {
                if( pathBuilder.length() > 0 )
                {
                    pathBuilder.append( "." );
                }
                if( i != names.length - 1 )
                {
                    names[i] = stripLowerCase( names[i] );
                }
                pathBuilder.append( names[i] );
            }
            noHashPath = pathBuilder.toString();
            this.path = noHashPath + "." + Math.abs( path.hashCode() );
        }
    }

    /**
     * Create a path for searching that uses the given string as it is.
     * 
     * @param path the search path
     * @return the new {@link ModelPathImpl}
     */
    public static ModelPathImpl createSearchPath( String path )
    {
        // Used as given, with no stripping and no hash; getNoHashName returns null for such a
        // path.
        ModelPathImpl modelPath = new ModelPathImpl();
        modelPath.path = path;
        return modelPath;
    }

    // remove lower case letters, keep the name if nothing remains
    private String stripLowerCase( String name )
    {
        // "invoiceID" gives "ID", while an all-lowercase name such as "amount" is kept whole
        // because nothing would remain.
        String strip = name.replaceAll( "[a-z]", "" );
        return strip.length() == 0 ? name : strip;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Walks up to the root: the hash covers the unchanged names, and only ancestors are
        // stripped, since noHash is still empty when the node's own name is added.
        if( path == null && node != null )
        {
            LinkedList<String> noHash = new LinkedList<>();
            LinkedList<String> hashPath = new LinkedList<>();
            FacturModelNode current = node;
            while( current != null )
            {
                String name = current.getName();
                hashPath.addFirst( name );
                if( noHash.size() > 0 )
                {
                    name = stripLowerCase( name );
                }
                noHash.addFirst( name );
                current = current.getParent();
            }
            // Dropping the node means the path is built only once.
            node = null;
            noHashPath = joinPath( noHash );
            path = noHashPath + "." + Math.abs( joinPath( hashPath ).hashCode() );
        }
        return path;
    }

    /**
     * toString runs first so that a node-based path has noHashPath filled in.
     */
    public String getNoHashName()
    {
        toString();
        return noHashPath;
    }

    private String joinPath( List<String> elements )
    {
        return elements.stream().collect( Collectors.joining( "." ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( ModelPathImpl o )
    {
        // Plain string comparison of the full paths, including the hash suffix.
        return toString().compareTo( o.toString() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        if( path == null )
        {
            toString();
        }
        return path.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof ModelPathImpl ) )
        {
            return false;
        }
        return compareTo( (ModelPathImpl)obj ) == 0;
    }

}
