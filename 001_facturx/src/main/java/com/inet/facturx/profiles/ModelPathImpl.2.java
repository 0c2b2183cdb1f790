package com.inet.facturx.profiles;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.factur.model.FacturModelNode;
import com.inet.report.renderer.factur.model.ModelPath;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A representation of a dot separated location data within a tree. The last element of this path can be hashed to facilitate a unique identifier for the
 * node it represents.
 *
 *
 */
@InternalApi
public class ModelPathImpl implements ModelPath, Comparable<ModelPathImpl>
{

    private String path;

    private String noHashPath;

    /**
     * Only set until toString derives the path. After that the node reference is dropped and the
     * path stays fixed.
     */
    private transient FacturModelNode node;

    private ModelPathImpl()
    {
    }

    /**
     * Create a new node location.
     *
     * @param node The {@link FacturModelNode} this ModelPathImpl points to.
     */
    public ModelPathImpl( FacturModelNode node )
    {
        this.node = node;
    }

    /**
     * Create a new node location from a dot separated path.
     *
     * @param path the path this instance represents
     */
    public ModelPathImpl( String path )
    {
        // For example, "Invoice.Total" becomes "I.Total." followed by the absolute hashCode of
        // "Invoice.Total". A path whose last part is all digits is taken as already hashed and
        // kept unchanged.
        String[] parts = path.split( "\\." );
        if( parts.length > 0 && parts[parts.length - 1].matches( "\\d+" ) )
        {
            // the last element is taken as the hash code
            noHashPath = path;
            this.path = path;
        }
        else
        {
            StringBuilder p = new StringBuilder();
            for( int i = 0; i < parts.length; i++ )
            {
                if( p.length() > 0 )
                {
                    p.append( "." );
                }
                if( i != parts.length - 1 )
                { // do not change last name
                    parts[i] = stripLowerCase( parts[i] );
                }
                p.append( parts[i] );
            }
            noHashPath = p.toString();
            // the hash is computed from the original path
            this.path = noHashPath + "." + Math.abs( path.hashCode() );
        }
    }

    /**
     * Creates a new instance of this class for a path only known as String.
     * @param path The String representation of the path.
     * @return the new instance
     */
    public static ModelPathImpl createSearchPath( String path )
    {
        // The path is used as given, with no stripping or hash. noHashPath stays null, so
        // getNoHashName returns null.
        ModelPathImpl result = new ModelPathImpl();
        result.path = path;
        return result;
    }

    /**
     * Remove lower-case characters from text.
     * If the resulting text would be empty if all lower-case characters would be removed, the original text is returned instead.
     *
     * @param text the text
     * @return the text without lower-cases or the original
     */
    private String stripLowerCase( String text )
    {
        // For example, "InvoiceLine" becomes "IL", while "abc" stays "abc".
        String noLowerCase = text.replaceAll( "[a-z]", "" );
        return noLowerCase.length() == 0 ? text : noLowerCase;
    }

    @Override
    public String toString()
    {
        if( this.path == null && this.node != null )
        {
            LinkedList<String> names = new LinkedList<>(); // no lower case names
            LinkedList<String> hashNames = new LinkedList<>(); // original names, used for the hash
            // The walk goes from the node up to the root. Only the first name, the node's own,
            // keeps its lower-case letters, which matches the string constructor.
            for( FacturModelNode current = this.node; current != null; current = current.getParent() )
            {
                String name = current.getName();
                hashNames.addFirst( name );
                if( names.size() > 0 )
                {
                    // strip lower case chars from name
                    name = stripLowerCase( name );
                }
                names.addFirst( name );
            }

            this.node = null;
            this.noHashPath = joinPath( names );
            this.path = this.noHashPath + "." + Math.abs( joinPath( hashNames ).hashCode() );
        }

        return this.path;
    }

    public String getNoHashName()
    {
        this.toString(); // make sure the paths are calculated
        return noHashPath;
    }

    /**
     * Joins all elements of the list to a String suitable for this representation of a path.
     * @param names A list names that in proper order to create the path String.
     * @return The path String.
     */
    private String joinPath( List<String> names )
    {
        return names.stream().collect( Collectors.joining( "." ) );
    }

    @Override
    public int compareTo( ModelPathImpl o )
    {
        // Ordering and equality use the path string, which agrees with hashCode. Equality holds
        // only against other ModelPathImpl instances.
        return this.toString().compareTo( o.toString() );
    }

    @Override
    public int hashCode()
    {
        if( this.path == null )
        {
            this.toString();
        }
        return this.path.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof ModelPathImpl) )
        {
            return false;
        }

        return this.compareTo( (ModelPathImpl)obj ) == 0;
    }

}
