package com.inet.facturx.profiles;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.factur.model.Namespace;

/**
 * An Implementation of {@link Namespace}
 *
 *
 */
@InternalApi
public class NamespaceImpl implements Namespace
{

    /**
     * Every instance reports the XML Schema namespace URI, since no constructor or setter changes
     * it.
     */
    private String namespaceURI = "http://www.w3.org/2001/XMLSchema";

    private String qualifiedName;

    private String identifier;

    /**
     * Creates a new instance
     *
     * @param qualifiedName The qualifiedName of this namespace
     * @param identifier The identifier used for this namespace
     */
    public NamespaceImpl( String qualifiedName, String identifier )
    {
        this.qualifiedName = qualifiedName;
        this.identifier = identifier;
    }

    public String getNamespaceURI()
    {
        return namespaceURI;
    }

    @Override
    public String getQualifiedName()
    {
        return qualifiedName;
    }

    @Override
    public String getIdentifier()
    {
        return identifier;
    }

    @Override
    public String toString()
    {
        // For example, "xs" and "id1" give "xs = id1".
        return qualifiedName + " = " + identifier;
    }
}
