// Stand-in for the report engine API: the content type of a Factur-X model node.
package com.inet.report.renderer.factur.model;

import java.util.List;

/**
 * The type of the value of a Factur-X model node.
 */
public interface ContentType {

    /**
     * @return the name of the type, e.g. "decimal"
     */
    String getName();

    /**
     * @return the values allowed, or null if any value is
     */
    List<String> getValidValues();
}
