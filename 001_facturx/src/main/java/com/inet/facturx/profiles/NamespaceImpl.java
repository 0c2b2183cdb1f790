package com.inet.facturx.profiles;

import com.inet.annotations.InternalApi;
import com.inet.report.renderer.factur.model.Namespace;

/**
 * Representation of a namespace
 */
@InternalApi
public class NamespaceImpl implements Namespace
{
    /**
     * Every instance reports the namespace URI for namespace declarations, whatever qualified name is given.
     */
    private String namespaceURI = "http://www.w3.org/2000/xmlns/";

    private String qualifiedName;

    private String identifier;

    /**
     * @param qualifiedName fully qualified name
     * @param identifier identifier
     */
    public NamespaceImpl( String qualifiedName, String identifier )
    {
        this.qualifiedName = qualifiedName;
        this.identifier = identifier;
    }

    /**
     * Get the namespace URI
     *
     * @return the namespace URI
     */
    public String getNamespaceURI()
    {
        return namespaceURI;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getQualifiedName()
    {
        return qualifiedName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIdentifier()
    {
        return identifier;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Formats the namespace as "qualifiedName = identifier".
        return qualifiedName + " = " + identifier;
    }
}
