// Stand-in for the report engine API: an XML namespace of a Factur-X model.
package com.inet.report.renderer.factur.model;

/**
 * An XML namespace with its prefix.
 */
public interface Namespace {

    /**
     * @return the prefix, e.g. "ram"
     */
    String getQualifiedName();

    /**
     * @return the namespace URI
     */
    String getIdentifier();
}
